/*
 * Holds one param definition: its attribute metadata, its current value, and a private snapshot
 * taken at parse time so that reset can undo values gathered later. Parsing copies the attributes
 * first, then lets value and default child elements or bare text override them. createElement,
 * toXML, toXMLData and toJSONData each render the current state in a different shape, and all of
 * them turn the value into text through getValueText.
 */
package com.fs.dev.fix.util;

import com.fs.bean.gener.BeanField;
import com.fs.bean.gener.BeanFieldInterface;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.JSONUtility;

import java.io.Serializable;
import java.sql.Types;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 导入/导出数组元素. 一个<param>标记的参数.
 *
 * @param name            参数名称
 * @param caption         参数标题
 * @param picture         参数格式/日期格式
 * @param decimal         小数位数
 * @param skip            数据导入时的代表不加载
 * @param type            参数数据类型(integer/date/timestamp...)
 * @param array           数组(@param 替换为数组格式, 如: (5000e,9000e))
 * @param delimiter       参数为数组时的分隔符
 * @param defaultValue    参数默认值
 * @param value           参数值
 * @param control         控件信息, 信息存储结构如: "控件类型的区分标识::控件的属性1,控件的属性2,控件的属性3,..."
 * @param original        自复制组件(用于重置为原有内容)
 */
public class ParamElement  implements Cloneable,Serializable{
        private String name=null;
        private String type=null;
        /**
         * Declared as Object so that a String array can be stored for array parameters; parsing
         * itself only stores Strings.
         */
        private Object value=null;
        private String caption=null;
        private String picture=null;
        private int decimal=0;
        /**
         * Parsed with Boolean.valueOf, so only "true" in any letter case turns this on; any other
         * text leaves it false.
         */
        private boolean array=false;
        private String delimiter=null;
	private int skip=0;
        private String defaultValue=null;
	private String control=null;
	private String controlValue=null;

	/**
	 * A snapshot built from the same element during construction. It is null for the no-argument
	 * constructor and inside the snapshot itself, which makes reset a no-op in both cases.
	 */
	private ParamElement original=null;

	//创建指定结构节点的 parameter 对象
	protected ParamElement(final Element root,final boolean auto){
		// The snapshot is parsed with auto false, so it holds no snapshot of its own and the
		// recursion stops after one level.
		super();
		//初始化参数
		this.init(root);
		//自复制
		if(auto)
			original=new ParamElement(root,false);
        }

	/** 创建1个<param>元素 */
	public ParamElement(){
		// No snapshot is taken here, so reset leaves an instance built this way unchanged.
		super();
	}

	/**  从 Element 中构造参数 */
        public ParamElement(final Element root){
		this(root,true);
        }

	//初始化参数子节点
	protected void init(final Element root){
		//初始化属性
                this.initAttributes(root);
		//初始化数值
                final NodeList list=root.getChildNodes();
                // Children are handled in document order and each match overwrites the field. The
                // last value child or non-blank text node therefore wins over the value attribute,
                // and a default child likewise overrides the default attribute.
                for(int i=0;i<list.getLength();i++){
			Node node=list.item(i);
			//标签节点
			if(node.getNodeType()==Node.ELEMENT_NODE){
				//查找参数(value)
				if(node.getNodeName().equals("value")){
					//检索数值
					if(node.getFirstChild()!=null)
						this.setValue(node.getFirstChild().getNodeValue());
                                }
				//查找参数(default)
				if(node.getNodeName().equals("default")){
					//检索默认参数
					if(node.getFirstChild()!=null)
						this.setDefaultValue(node.getFirstChild().getNodeValue());
                                }
                        }
			//文本节点
			else if(node.getNodeType()==Node.TEXT_NODE && node.getNodeValue().trim().length()>0){
				// Text directly inside param counts as the value only when it contains
				// non-whitespace characters, and it is stored untrimmed.
				this.setValue(node.getNodeValue());
                        }
		}
        }

	//初始化属性
        protected void initAttributes(final Element root){
		//name
                String value=root.getAttribute("name");
                if(value!=null && !value.equals(""))
                        this.name=value;
		//type
                value=root.getAttribute("type");
                if(value!=null && !value.equals(""))
                        this.type=value;
		//value
                value=root.getAttribute("value");
                if(value!=null && !value.equals(""))
                        this.value=value;
		//caption
                value=root.getAttribute("caption");
                if(value!=null && !value.equals(""))
                        this.caption=value;
		//picture
                value=root.getAttribute("picture");
                if(value!=null && !value.equals(""))
                        this.picture=value;
		//array
                value=root.getAttribute("array");
                if(value!=null && !value.equals(""))
                        this.array=Boolean.valueOf(value).booleanValue();
		//delimiter
                value=root.getAttribute("delimiter");
                if(value!=null && !value.equals(""))
                        this.delimiter=value;
		//小数位数
                value=root.getAttribute("decimal");
                if(value!=null && !value.equals("")){
                        try{
                        	// Text that is not an integer is ignored and decimal keeps its
                        	// previous value, which is 0 for a fresh element.
                        	this.decimal=Integer.parseInt(value);
                        }catch(Exception ex){
                        }
                }
		//skip
                value=root.getAttribute("skip");
                if(value!=null && !value.equals("")){
			try{
                        	// skip follows the same rule: "2" sets 2, while "x" leaves 0.
                        	this.skip=Integer.parseInt(value);
                        }catch(Exception ex){
                        }
                }
		//default
                value=root.getAttribute("default");
                if(value!=null && !value.equals(""))
                        this.defaultValue=value;
		//控件信息
                value=root.getAttribute("control");
                if(value!=null && !value.equals(""))
                        this.control=value;
		//控件内容
                value=root.getAttribute("controlValue");
                if(value!=null && !value.equals(""))
                        this.controlValue=value;
        }

	/** 复制1份 parameter 对象
	*
	*/
	public Object clone(){
                try{
                        // Object.clone copies fields only, so the clone shares the snapshot, and
                        // any array held in value, with this object.
                        return super.clone();
                }catch(CloneNotSupportedException ex){
                        ex.printStackTrace();
                        return null;
                }
        }

	/**
	* 将 parameter 输出为Document中的1个<param>子节点
	* return 返回输出的<param></param>
	*/
	public Element createElement(final Document doc)throws Exception{
		//参数校验
		if(doc==null) return null;
		//标签内容
		final Element target=doc.createElement("param");
		//name
		target.setAttribute("name",this.name);
		//type
		target.setAttribute("type",this.type);
		//control
		if(this.control!=null)
			target.setAttribute("control",this.control);
		//caption
		if(this.caption!=null)
			target.setAttribute("caption",this.caption);
		//picture
		if(this.picture!=null)
			target.setAttribute("picture",this.picture);
		//小数位数
		target.setAttribute("decimal",this.decimal+"");
		//skip
		target.setAttribute("skip",this.skip+"");
		//array
		if(this.array)
			target.setAttribute("array","true");
		//delimiter
		if(this.delimiter!=null)
			target.setAttribute("delimiter",this.delimiter);
		//value
		if(this.value!=null)
			target.setAttribute("value",this.getValueText());
		//默认值
		if(this.defaultValue!=null)
			target.setAttribute("default",this.defaultValue+"");
		//控件值
		if(this.controlValue!=null)
			target.setAttribute("controlValue",this.controlValue+"");

		// Unlike toXML, this writes decimal and skip always, array only when true, and a delimiter
		// whenever it is non-null, even if blank.
		return target;
        }

	/** 获得控件信息
	* 结构为: "类型::控件属性1,控件属性2,控件属性3,..."
	*/
        public String getControl(){
		return this.control;
        }

	/** 获得控件值
	*/
        public String getControlValue(){
		return this.controlValue;
        }

	/** 获得导出/导入参数标题 */
        public String getCaption(){
		return this.caption;
        }

	/** 获得小数位数 */
        public int getDecimal(){
		return this.decimal;
        }

	/** 获得默认值 */
	public String getDefaultValue(){
        	return this.defaultValue;
        }

	/** 获得分隔符 */
        public String getDelimiter(){
                return this.delimiter;
        }

	/**
	* 生成 XLabel 控件默认处理的 BeanFieldInterface
	*/
	public BeanFieldInterface getFieldMetaData(){
		// The type string is mapped through parseType and the caption becomes the label; picture,
		// decimal and value are not carried over.
		BeanField field=new BeanField(this.name);
		field.setType(parseType(this.type));
		field.setLabel(this.caption);
                return field;
        }

	/** 获得参数名称 */
        public String getName(){
                return this.name;
        }

	/** 获得格式 */
	public String getPicture(){
		return this.picture;
        }

	/** 获得Skip */
	public int getSkip(){
        	return this.skip;
        }

	/** 获得数据类型 */
        public String getType(){
                return this.type;
        }

	/** 获得数值 */
	public Object getValue(){
		return this.value;
        }

	/** 是否为数组 */
	public boolean isArray(){
		return this.array;
        }

	/** 转换为 Types 数据类型 */
	public int parseType(final String type){
		// Matching ignores case: "Date" gives Types.DATE, null gives Types.CHAR, and an
		// unrecognised name such as "string" falls through to Types.VARCHAR.
		if(type==null) return Types.CHAR;
		if("integer".equalsIgnoreCase(type)){
			return Types.INTEGER;
		}else if("decimal".equalsIgnoreCase(type)){
			return Types.DECIMAL;
                }else if("date".equalsIgnoreCase(type)){
			return Types.DATE;
                }else if("time".equalsIgnoreCase(type)){
			return Types.TIME;
                }else if("timestamp".equalsIgnoreCase(type)){
			return Types.TIMESTAMP;
                }else return Types.VARCHAR;
        }

	/** 重置全部数据为初始内容 */
	public void reset(){
        	// Every field, name and type included, is copied back from the parse-time snapshot, so
        	// values set by setValue or gathered from a request are discarded.
        	if(original==null) return;
		this.setCaption(this.original.getCaption());
		this.setDecimal(this.original.getDecimal());
		this.setName(this.original.getName());
		this.setPicture(this.original.getPicture());
		this.setType(this.original.getType());
		this.setValue(this.original.getValue());
		this.setDefaultValue(this.original.getDefaultValue());
		this.setSkip(this.original.getSkip());
		this.setArray(this.original.isArray());
		this.setDelimiter(this.original.getDelimiter());
		this.setControl(this.original.getControl());
		this.setControlValue(this.original.getControlValue());
        }

	/** 设置是否为数组 */
        public void setArray(final boolean array){
                this.array=array;
        }

	/** 设置控件信息 */
	public void setControl(final String control){
		this.control=control;
        }

	/** 设置控件值 */
        public void setControlValue(final String controlValue){
                this.controlValue=controlValue;
        }

	/** 设置标题 */
	public void setCaption(final String caption){
		this.caption=caption;
        }

	/** 设置小数位数 */
        public void setDecimal(final int decimal){
                this.decimal=decimal;
        }

	/** 设置默认值 */
	public void setDefaultValue(final String defaultValue){
        	this.defaultValue=defaultValue;
        }

	/** 设置分隔符 */
	public void setDelimiter(final String delimiter){
        	this.delimiter=delimiter;
        }

        public void setName(final String name){
                this.name=name;
        }

	/** 设置格式 */
	public void setPicture(final String picture){
        	this.picture=picture;
        }

	/** 设置Skip */
        public void setSkip(final int skip){
                this.skip=skip;
        }

	/** 设置数据类型 */
        public void setType(final String type){
                this.type=type;
        }

	/** 设置初始值 */
        public void setValue(Object value){
                // Any object is accepted: a String array is later rendered joined by getValueText,
                // and any other object through its toString.
                this.value=value;
        }

	/** 将 ParamElement 转换为 JSON 格式的字符串
	*/
	public String toJSONData(){
                // Produces one JSON member, not a whole object. Name and value text both pass
                // through JSONUtility.parseJSONString before being quoted, and the value is always
                // written as a JSON string, so a value 5 for qty becomes "qty":"5".
                final StringBuilder buf=new StringBuilder();
		//格式: "参数名称":"参数值"
		buf.append("\"").append(JSONUtility.parseJSONString(this.name)).append("\":");
		buf.append("\"").append(JSONUtility.parseJSONString(this.getValueText())).append("\"");

		return buf.toString();
	}

	//数值文本: 数组以分隔符(默认逗号)连接
	private String getValueText(){
		// An array value is joined with the delimiter, or with a comma when none is set:
		// {"5000","9000"} becomes 5000,9000, or 5000;9000 with delimiter ";".
		if(this.value instanceof String[])
			return String.join(this.delimiter==null?",":this.delimiter,(String[])this.value);
		// Null becomes the empty string, so a param without a value renders as "" in JSON and as
		// <name></name> in toXMLData; other objects use their toString.
		return this.value==null?"":this.value.toString();
	}

	/** 将 parameter 转换为 Java 字符串
	*/
	public String toString(){
                // An array value prints here through Object.toString as the array's identity, not
                // its elements, unlike the getValueText-based renderings.
                final StringBuilder buf=new StringBuilder(super.toString());
		buf.append("{");
		buf.append("name=").append(this.name).append(",");
		buf.append("type=").append(this.type).append(",");
		buf.append("array=").append(this.array).append(",");
		buf.append("delimiter=").append(this.delimiter).append(",");
		buf.append("value=").append(this.value).append(",");
		buf.append("control=").append(this.control).append(",");
		buf.append("default=").append(this.defaultValue).append("}");

		return buf.toString();
        }

	/**
	  将 Parameter 转换为XML格式
	*/
	public String toXML(){
		// Builds a self-closing param tag as text. Control, caption, picture, delimiter, value,
		// default and controlValue are passed through BeanUtility.preserveXML before being quoted.
		final StringBuffer buf=new StringBuffer();
		buf.append("<param name=\""+this.name+"\"");
		//type
		buf.append(" type=\""+this.type+"\"");
		//control
		if(this.control!=null)
			buf.append(" control=\""+BeanUtility.preserveXML(this.control)+"\"");
		//caption
		if(this.caption!=null)
			buf.append(" caption=\""+BeanUtility.preserveXML(this.caption)+"\"");
		//picture
		if(this.picture!=null)
			buf.append(" picture=\""+BeanUtility.preserveXML(this.picture)+"\"");
		//小数位数
		buf.append(" decimal=\""+this.decimal+"\"");
		//skip
		buf.append(" skip=\""+this.skip+"\"");
		//array
		buf.append(" array=\""+this.array+"\"");
		//delimiter
		if(this.delimiter!=null && this.delimiter.trim().length()>0)
			buf.append(" delimiter=\""+BeanUtility.preserveXML(this.delimiter)+"\"");
		//value
		if(this.value!=null)
			buf.append(" value=\""+BeanUtility.preserveXML(this.getValueText())+"\"");
		//默认值
		if(this.defaultValue!=null)
			buf.append(" default=\""+BeanUtility.preserveXML(this.defaultValue)+"\"");
		//控件值
		if(this.controlValue!=null)
			buf.append(" controlValue=\""+BeanUtility.preserveXML(this.controlValue)+"\"");

		//结束标签
		buf.append("/>");

		// Differs from createElement in that array is always written as true or false, and a
		// delimiter appears only when it has non-whitespace text.
		return buf.toString();
        }

	/** 将 ParamElement 转换为 XML 格式的字符串
	*/
	public String toXMLData(){
                // The element is named after the param itself, so qty with value 5 gives
                // <qty>5</qty>; only the value passes through BeanUtility.preserveXML.
                final StringBuilder buf=new StringBuilder();
		//格式: <参数名称>参数值</参数名称>
		buf.append("<").append(this.name).append(">");

		//处理XML特殊字符
		buf.append(BeanUtility.preserveXML(this.getValueText()));
		buf.append("</").append(this.name).append(">");

		return buf.toString();
	}
}
