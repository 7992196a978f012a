/*
 * Models one configurable export/import definition that is read from a DOM element and written
 * back to one: a set of string attributes, an optional observer name, and an ordered Vector of
 * ItemElement children. The Element constructor calls init, which copies the attributes and then
 * builds one ItemElement per direct item child; createElement reverses this. When a request
 * arrives, observe marks which items were checked, and obtain resets every item before each item's
 * statement, precedent and poster read their values. getParameters, invalidateParameters and the
 * getParametersAs methods gather ParamElement objects from those same three statements, in that
 * order.
 */
package com.fs.dev.fix.util;

import com.jspsmart.upload.SmartUpload;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 导出/导入模型组.
 *
 * @param name 名称
 * @param title 标题
 * @param path (相对/绝对)路径或者存储方式
 * @param outpath 导出文件名称
 * @param items 配置数组
 * @param observer 勾选处理类
 * @param tagName 标识名称
 * @param group 所属分组ID
 * @param groupname 分组名称
 */
public class DefinitionElement implements Cloneable,Serializable{

	//配置数组
	protected Vector items=null;

        /**
         * These attribute fields stay null unless a non-empty attribute or a setter supplies them,
         * and createElement writes only the non-null ones.
         */
        private String name=null;
	private String title=null;
        private String path=null;
        private String outpath=null;
        private String observer=null;
        /**
         * Both constructors replace this default with whatever they are passed, so a null argument
         * leaves the tag name null.
         */
        private String tagName="definition";
        private String group=null;
        private String groupname=null;

	/**
	  创建1个 DefinitionElement 节点

	  tagName 为节点标签名称
	*/
        public DefinitionElement(final String tagName){
		super();
                //设置标签名称
                this.setTagName(tagName);
        }

	/**
	  从1个 Element 节点中构造 DefinitionElement 节点
	  tagName 为节点标签名称
	*/
        public DefinitionElement(final String tagName, final Element root){
		// Because init runs inside this constructor, a subclass override of init or initAttributes
		// would run before the subclass's own field initializers.
		super();
		//设置标签名称
		this.setTagName(tagName);
		//加载节点内容
                this.init(root);
        }

	//加载节点内容
        protected void init(final Element root){
		//初始化参数
                this.initAttributes(root);
		//遍历子元素
                final NodeList list=root.getChildNodes();
		// Only direct children are scanned. Elements named item become ItemElement entries in
		// document order, an observer element supplies its first child's text, and every other
		// node, whitespace text included, is ignored; with several observer elements the last
		// non-empty one wins.
		for(int i=0;i<list.getLength();i++){
			Node node=list.item(i);
			//处理组件子节点
			if(node.getNodeType()==Node.ELEMENT_NODE){
				//查找组件项目(itemElement)
				if(node.getNodeName().equals("item"))
					//增加1个 item 节点并初始化
					this.addElement(new ItemElement((Element)node));
                        	//查找观察者(observer)
				else if(node.getNodeName().equals("observer")){
					//预防观察者对象为空的现象
					if(node.getFirstChild()!=null)
						this.setObserver(node.getFirstChild().getNodeValue());
				}
			}
		}
        }

	//初始化属性
        protected void initAttributes(final Element root){
		//name
                String value=root.getAttribute("name");
                // DOM getAttribute returns an empty string for a missing attribute, so the
                // emptiness test keeps an absent or blank attribute from replacing the current
                // value.
                if(value!=null && !value.equals(""))
                        this.name=value;
		//title
                value=root.getAttribute("title");
                if(value!=null && !value.equals(""))
                        this.title=value;
		//path
                value=root.getAttribute("path");
                if(value!=null && !value.equals(""))
                        this.path=value;
		//outpath
                value=root.getAttribute("outpath");
                if(value!=null && !value.equals(""))
                        this.outpath=value;
		//group
                value=root.getAttribute("group");
                if(value!=null && !value.equals(""))
                        this.group=value;
		//groupname
                value=root.getAttribute("groupname");
                if(value!=null && !value.equals(""))
                        this.groupname=value;
        }

	/** 增加1个子组件项目(itemElement)
	*   @param item            组件项目
	*/
	public void addElement(final ItemElement item){
		//参数校验
		if(item==null) return;
		// The Vector is created lazily, so items stays null until the first non-null item arrives;
		// getParameters and invalidateParameters then return null rather than an empty list.
		if(this.items==null) this.items=new Vector();
		//设置分组名称
		item.setGroupname(this.getGroupname());
		// The group name is copied into the item at the moment it is added. In init, items are
		// added after initAttributes, so parsed items receive the parsed groupname, but a later
		// setGroupname does not reach items already stored.
		this.items.addElement(item);
        }

	/** 复制1份 DefinitionElement 对象
	*
	*/
	public Object clone(){
                try{
			final DefinitionElement clone=(DefinitionElement)super.clone();
			// Vector.clone is shallow: the copy gets its own Vector, so adding or removing items
			// on one side leaves the other alone, but both still hold the same ItemElement objects
			// and share their state.
			if(this.items!=null) clone.items=(Vector)this.items.clone();
                        return clone;
                }catch(CloneNotSupportedException ex){
                        // This cannot normally be reached because the class implements Cloneable;
                        // the trace is printed and null is returned.
                        ex.printStackTrace();
                        return null;
                }
        }

	/**
	* 将 DefinitionElement 输出为Document中的1个子节点, 标签为 tagName
	* return 返回输出的子节点
	*/
	public Element createElement(final Document doc) throws Exception{
		//参数校验
		if(doc==null) return null;
		//标签内容
		final Element target=doc.createElement(this.getTagName());
		//name
		if(this.name!=null)
			target.setAttribute("name",name);
		//title
		if(this.title!=null)
			target.setAttribute("title",this.title);
		//path
		if(this.path!=null)
			target.setAttribute("path",this.path);
		//outpath
		if(this.outpath!=null)
			target.setAttribute("outpath",this.outpath);
		//group
		if(this.group!=null)
			target.setAttribute("group",this.group);
		//groupname
		if(this.groupname!=null)
			target.setAttribute("groupname",this.groupname);
		//observer
		if(this.observer!=null){
			// The observer is written as a child element holding a text node, which matches how
			// init reads it back from the first child.
			final Element element=doc.createElement("observer");
			element.appendChild(doc.createTextNode(this.observer));
			target.appendChild(element);
		}

		//输出组件项目
		if(this.items!=null){
			// Null items, and items whose createElement returns null, are skipped, so the output
			// can hold fewer item children than the Vector.
			final int size=this.items.size();
			for(int i=0;i<size;i++){
				final ItemElement item=(ItemElement)this.items.elementAt(i);
				//排除空项目
				if(item==null) continue;
				//将组件项目输出的节点
				final Element child=item.createElement(doc);
				//排除空节点
				if(child==null) continue;
				target.appendChild(child);
			}
		}

		return target;
        }

	public String getGroup(){
		return this.group;
        }

	public String getGroupname(){
		return this.groupname;
        }

	/** 获得指定位置的组件项目
	*   @param pos             位置
	*/
	public ItemElement getItemAt(final int pos){
		// Returns null when there are no items or when pos is at or past the end; a null entry
		// stored at pos also comes back as null.
		return (this.items!=null && this.items.size()>pos?((ItemElement)this.items.elementAt(pos)):null);
        }

        public String getName(){
		return this.name;
        }

        public String getObserver(){
		return this.observer;
        }

	public String getOutpath(){
		return this.outpath;
        }

	/** 获得组件项目全部参数
	* return 参数集合
	*/
	public List<ParamElement> getParameters() throws Exception{
                // With no items this returns null, while items that have no parameters give an
                // empty Vector.
                if(this.items==null) return null;
		final Vector parameters=new Vector();
		final int size=this.items.size();
		for(int i=0;i<size;i++){
			final ItemElement item=(ItemElement)this.items.elementAt(i);
			if(item==null) continue;
			// Each item contributes parameters from its statement, then its precedent, then its
			// poster. For items A and B the list runs A.statement, A.precedent, A.poster,
			// B.statement and so on, and entries with the same name are all kept.
			StatementElement statement=item.statement;
                	if(statement!=null){
				final List<ParamElement> paramslist=statement.getParameters();
				//排除空参数集合
				if(paramslist!=null)
					parameters.addAll(paramslist);
			}

			statement=item.precedent;
                	if(statement!=null){
				final List<ParamElement> paramslist=statement.getParameters();
				//排除空参数集合
				if(paramslist!=null)
					parameters.addAll(paramslist);
			}

			statement=item.poster;
                	if(statement!=null){
				final List<ParamElement> paramslist=statement.getParameters();
				//排除空参数集合
				if(paramslist!=null)
					parameters.addAll(paramslist);
			}
		}

        	// The list holds the objects the statements' lists contained, with no copies made
        	// here.
        	return parameters;
        }

	/** 获得SQL参数全部节点信息(使用JSON的格式)
	*/
	public String getParametersAsJSON(){
        	return this.getParametersAsJSON(true);
        }

	/** 获得SQL参数全部节点信息(使用JSON的格式)
	*   @param construct       是否生成1级节点的JSON文本(增加{..})
	*/
	public String getParametersAsJSON(final boolean construct){
                // Builds one flat JSON object from every collected parameter. For parameters a=1
                // and b=2, construct true gives {"a":"1","b":"2"}, and construct false gives
                // "a":"1","b":"2" for embedding in a larger object.
                final StringBuilder buf=new StringBuilder();
		//1级节点
		buf.append(construct?"{":"");
		try{
			//参数列表
			final List<ParamElement> paramslist=this.getParameters();
			if(paramslist!=null){
				boolean first=true;//是否1段
				final Iterator<ParamElement> itor=paramslist.iterator();
				while(itor.hasNext()){
					final ParamElement param=itor.next();
					//排除空参数
					if(param==null) continue;
					// A comma goes before every entry except the first non-null one, so skipped
					// nulls never leave a leading or doubled comma.
					if(!first) buf.append(",");
					buf.append(param.toJSONData());
					if(first) first=false;//循环到下一段
				}
			}
		}catch(Exception ex){
			// A failure while collecting parameters is printed and swallowed, and the text built
			// so far is still closed and returned; a definition with no items yields just {}.
			ex.printStackTrace();
                }
		//1级节点
		buf.append(construct?"}":"");

		return buf.toString();
        }

	/** 获得SQL参数全部节点信息(使用XML的格式)
	*/
	public String getParametersAsXML(){
        	return this.getParametersAsXML("root");
        }

	/** 获得SQL参数全部节点信息(使用XML的格式)
	*   @param construct       1级节点的标签名称(增加<..></..>), 为空时不生成
	*/
	public String getParametersAsXML(final String construct){
                // Uses the same collection as the JSON form, but each parameter becomes an element
                // named after it. With the default wrapper, qty=5 and unit=box give
                // <root><qty>5</qty><unit>box</unit></root>; a null construct drops the wrapper.
                final StringBuilder buf=new StringBuilder();
		//1级节点
		buf.append((construct!=null?"<"+construct+">":""));
		try{
			//参数列表
			final List<ParamElement> paramslist=this.getParameters();
			if(paramslist!=null){
				final Iterator<ParamElement> itor=paramslist.iterator();
				while(itor.hasNext()){
					final ParamElement param=itor.next();
					//排除空参数
					if(param==null) continue;
					buf.append(param.toXMLData());
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
                }
		//1级节点
		buf.append((construct!=null?"</"+construct+">":""));

		return buf.toString();
        }

	public String getPath(){
		return this.path;
        }

	public String getTagName(){
		return this.tagName;
        }

	public String getTitle(){
		return this.title;
        }

	/** 是否存在上传
	* return true 存在文件上传  false 不存在文件上传
	*/
	public boolean hasUploaded(){
		// Returns true as soon as any non-null item reports isUpload; null items or an empty
		// Vector give false.
		if(this.items!=null){
			final int size=this.items.size();
			for(int i=0;i<size;i++){
				final ItemElement item=(ItemElement)this.items.elementAt(i);
				if(item==null) continue;
				if(item.isUpload())
					return true;
                	}
		}else return false;
		return false;
        }

	/** 获得组件项目全部参数
	*   @param except          是否排除固定参数
	* return 校验失败的参数集合
	*/
	public List<ParamElement> invalidateParameters(final boolean except){
        	// Defaults: blank checking off, validation ignored, duplicate names kept.
        	return this.invalidateParameters(except,false,true,false);
        }

	/** 获得组件项目全部参数
	*   @param except          是否排除固定参数
	*   @param ignoreValidate  是否忽略校验
	* return 校验失败的参数集合
	*/
	public List<ParamElement> invalidateParameters(final boolean except, final boolean ignoreValidate){
        	// Blank checking stays off and duplicate names are kept.
        	return this.invalidateParameters(except,false,ignoreValidate,false);
        }

	/** 获得组件项目全部参数
	*   @param except          是否排除固定参数
	*   @param ignoreValidate  是否忽略校验
	*   @param uniqued         结果参数集合中是否唯一
	* return 校验失败的参数集合
	*/
	public List<ParamElement> invalidateParameters(final boolean except, final boolean ignoreValidate, final boolean uniqued){
        	// Blank checking stays off.
        	return this.invalidateParameters(except,false,ignoreValidate,uniqued);
        }

	/** 获得组件项目全部参数
	*   @param except          是否排除固定参数
	*   @param blank           是否校验空串
	*   @param ignoreValidate  是否忽略校验
	*   @param uniqued         结果参数集合中是否唯一
	* return 校验失败的参数集合
	*/
	public List<ParamElement> invalidateParameters(final boolean except, final boolean blank, final boolean ignoreValidate, final boolean uniqued){
                // Returns null when there are no items. Otherwise it returns a Vector, possibly
                // empty, of failed parameters taken from each item's statement, precedent and
                // poster in that order.
                if(this.items==null) return null;
		final Vector parameters=new Vector();
		//记录参数名称
        	final Hashtable table=new Hashtable();
		// One name table spans all items and all three statements, so uniqueness is by parameter
		// name across the whole definition.
		final int size=this.items.size();
		for(int i=0;i<size;i++){
			final ItemElement item=(ItemElement)this.items.elementAt(i);
			if(item==null) continue;
			StatementElement statement=item.statement;
                	if(statement!=null){
				//获得校验失败的参数
				final ParamElement[] params=statement.invalidateParameters(except,blank,ignoreValidate);
				//排除空参数集合
				if(params!=null){
					//循环输出校验失败参数
					for(int j=0,jsize=params.length;j<jsize;j++){
						// With uniqued set, only the first failed parameter of each name is kept.
						// If item 0's statement and item 1's poster both return one named amount,
						// only the one from item 0 is added.
						if(uniqued){
							if(table.get(params[j].getName())==null)
								parameters.addElement(params[j]);
                                                }else parameters.addElement(params[j]);
						// The name is recorded whether or not the parameter was added; a later one
						// with the same name replaces the table entry but not the list entry.
						table.put(params[j].getName(),params[j]);
                                        }
				}
			}
			// The precedent statement is handled the same way and shares the name table with the
			// main statement.
			statement=item.precedent;
                	if(statement!=null){
				//获得校验失败的参数
				final ParamElement[] params=statement.invalidateParameters(except,blank,ignoreValidate);
				//排除空参数集合
				if(params!=null){
					//循环输出校验失败参数
					for(int j=0,jsize=params.length;j<jsize;j++){
						if(uniqued){
							if(table.get(params[j].getName())==null)
								parameters.addElement(params[j]);
                                                }else parameters.addElement(params[j]);
						table.put(params[j].getName(),params[j]);
                                        }
				}
			}
			// The poster statement comes last of the three and uses the same rules.
			statement=item.poster;
                	if(statement!=null){
				//获得校验失败的参数
				final ParamElement[] params=statement.invalidateParameters(except,blank,ignoreValidate);
				//排除空参数集合
				if(params!=null){
					//循环输出校验失败参数
					for(int j=0,jsize=params.length;j<jsize;j++){
						if(uniqued){
							if(table.get(params[j].getName())==null)
								parameters.addElement(params[j]);
                                                }else parameters.addElement(params[j]);
						table.put(params[j].getName(),params[j]);
                                        }
				}
			}
		}

        	return parameters;
        }

	/** 是否多选
	*/
	public boolean isMultiItems(){
		// Multi-select needs more than one item, and it reports true only while no non-null item
		// reports isConfirm; once observe has marked any item as checked, this returns false.
		if(this.items!=null && this.items.size()>1){
			final int size=this.items.size();
			for(int i=0;i<size;i++){
				final ItemElement item=(ItemElement)this.items.elementAt(i);
				if(item==null) continue;
				//存在某项已确认(confirm)
				if(item.isConfirm()) return false;
                        }
			return true;
		}else return false;
	}

	/** 返回每个组件项目
	* return 组件项目
	*/
	public Vector items(){
		// Returns the live Vector, not a copy, so changes made by the caller alter this
		// definition; it is null until an item is added.
		return this.items;
        }

	/** 是否有选中部分配置信息
	*   @param uploader        上传对象
	*/
	public void observe(final SmartUpload uploader){
        	// fsItem is the default field-name prefix, used by both observe variants.
        	this.observe(uploader,"fsItem");
        }

	/** 是否有选中部分配置信息
	*   @param uploader        上传对象
	*   @param name            多项选择的名称
	*/
	public void observe(final SmartUpload uploader, String name){
		// Field names are the prefix followed by the item index, so with three items fsItem0,
		// fsItem1 and fsItem2 are looked up. An item is confirmed when its field is present with
		// any value, even an empty one.
		if(uploader==null) return;
		//默认名称
		if(name==null) name="fsItem";
		//多选模式下对比
		if(this.items!=null && this.items.size()>1){
			//清除项目选中状态
			this.resetConfirm();
			//循环设置存在选中的项目
			final int size=this.items.size();
			// With zero or one item nothing changes, so a single item keeps its current confirm
			// state. With more items, all flags are cleared first so that items unchecked in this
			// request end up unconfirmed.
			for(int i=0;i<size;i++){
				final ItemElement item=(ItemElement)this.items.elementAt(i);
				if(item==null) continue;
				//判断是否存在
				final String value=uploader.getRequest().getParameter(name+i);
                                //设置被选中
				item.setConfirm((value!=null));
                        }
		}
        }

	/** 是否有选中部分配置信息
	*   @param request         请求对象
	*/
	public void observe(final HttpServletRequest request){
        	// Works like the upload variant but reads parameters directly from the servlet
        	// request.
        	this.observe(request,"fsItem");
        }

	/** 是否有选中部分配置信息
	*   @param request         请求对象
	*   @param name            多项选择的名称
	*/
	public void observe(final HttpServletRequest request, String name){
		//参数校验
		if(request==null) return;
                //默认名称
		if(name==null) name="fsItem";
		//多选模式下对比
		if(this.items!=null && this.items.size()>1){
			//清除项目选中状态
			this.resetConfirm();
			//循环设置存在选中的项目
			final int size=this.items.size();
			// The index i counts every slot, null items included, so the field number always
			// matches the item's position in the Vector.
			for(int i=0;i<size;i++){
				final ItemElement item=(ItemElement)this.items.elementAt(i);
				if(item==null) continue;
				//判断是否存在
				final String value=request.getParameter(name+i);
                                //设置被选中
				item.setConfirm((value!=null));
                        }
		}
        }

	/** 获取上传值
	*   @param uploader        上传对象
	*/
        public void obtain(final SmartUpload uploader){
                //参数校验
                if(uploader==null) return;
		//重置全部参数
		this.reset();
		//获取参数
		//遍历每个组件项目(itemElement)
                if(this.items!=null){
			// reset runs first so that values from an earlier request do not survive. Each
			// statement then reads its own values from the upload, in statement, precedent, poster
			// order.
			final int size=this.items.size();
			for(int i=0;i<size;i++){
				final ItemElement item=(ItemElement)this.items.elementAt(i);
				if(item==null) continue;
				StatementElement statement=item.statement;
				if(statement!=null)
					statement.obtain(uploader);
				statement=item.precedent;
				if(statement!=null)
					statement.obtain(uploader);
				statement=item.poster;
				if(statement!=null)
					statement.obtain(uploader);
                        }
		}
        }

	/** 获取上传值
	*   @param request         请求对象
	*/
        public void obtain(final HttpServletRequest request){
                //参数校验
                if(request==null) return;
		//重置全部参数
		this.reset();
		//获取参数
		//遍历每个组件项目(itemElement)
                if(this.items!=null){
			// Follows the same reset-then-read sequence as the upload variant, reading from the
			// servlet request.
			final int size=this.items.size();
			for(int i=0;i<size;i++){
				final ItemElement item=(ItemElement)this.items.elementAt(i);
				if(item==null) continue;
				StatementElement statement=item.statement;
				if(statement!=null)
					statement.obtain(request);
				statement=item.precedent;
				if(statement!=null)
					statement.obtain(request);
				statement=item.poster;
				if(statement!=null)
					statement.obtain(request);
                        }
		}
        }

	/** 抽取参数值
	*   @param parameter       参数对象
	*/
        public void obtain(final Parameter parameter)throws Exception{
                // Unlike the request variants, this one does not reset first, and it hands the
                // whole Parameter to each item rather than to its statements.
                if(this.items==null) return;
                final int size=this.items.size();
                for(int i=0;i<size;i++){
                        final ItemElement item=(ItemElement)this.items.elementAt(i);
			item.obtain(parameter);
		}
        }

	/** 重置上传值 */
	public void reset(){
		//遍历每个组件项目(itemElement)
		if(this.items!=null){
			// Each non-null item is restored; what gets restored is decided by ItemElement.reset.
			for(int i=0,size=this.items.size();i<size;i++){
				final ItemElement item=(ItemElement)this.items.elementAt(i);
				if(item!=null) item.reset();
			}
		}
        }

	/** 重置多选的全部选中信息
	*/
	public void resetConfirm(){
		//遍历每个组件项目(itemElement)
		if(this.items!=null){
			// Clears the confirm flag on every non-null item; observe calls this before applying a
			// request.
			final int size=this.items.size();
			for(int i=0;i<size;i++){
				final ItemElement item=(ItemElement)this.items.elementAt(i);
				if(item!=null) item.setConfirm(false);
			}
		}
        }

	/** 设置文件的分组
	*   @param group           组名
	*/
        public void setGroup(final String group){
		this.group=group;
        }

	/** 设置文件分组名称
	*   @param groupname       组名
	*/
        public void setGroupname(final String groupname){
		// Only items added after this call receive the new name, since addElement copies it at
		// that moment.
		this.groupname=groupname;
        }

	/** 设置名称
	*   @param name            名称
	*/
        public void setName(final String name){
		this.name=name;
        }

	/** 设置观察者
	*   @param observer        观察者名称
	*/
        public void setObserver(final String observer){
		this.observer=observer;
        }

	/** 设置输出文件名
	* <br>
	*   @param outpath         输出文件名
	* <br>
	*/
        public void setOutpath(final String outpath){
		this.outpath=outpath;
        }

	/** 设置目录
	* <br>
	*   @param path            目录
	* <br>
	*/
        public void setPath(final String path){
		this.path=path;
        }

	/** 设置标签名称
	*/
        public void setTagName(final String tagName){
		this.tagName=tagName;
        }

	/** 设置标题
	* <br>
	*   @param title           标题
	* <br>
	*/
        public void setTitle(final String title){
		this.title=title;
        }

	/** 将 DefinitionElement 转换为 Java 字符串
	*
	*/
	public String toString(){
		// Starts with Object.toString (class name and hash code), then adds name, title, path and
		// the Vector's own rendering of the items; outpath, group and observer are left out.
		final StringBuilder buf=new StringBuilder(super.toString());
		buf.append("{");
		buf.append("name=").append(this.name).append(",");
		buf.append("title=").append(this.title).append(",");
		buf.append("path=").append(this.path).append(",");
		buf.append(this.items).append("}");

		return buf.toString();
        }
}
