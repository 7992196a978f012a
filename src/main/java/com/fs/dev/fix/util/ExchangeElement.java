package com.fs.dev.fix.util;

import java.io.Serializable;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * 导出/导入模型组.
 *
 * @param name 名称
 * @param title 标题
 * @param path (相对/绝对)路径或者存储方式
 * @param outpath 导出文件名称
 * @param items 配置数组
 * @param tagName 标识名称
 */
public class ExchangeElement extends DefinitionElement implements Cloneable,Serializable{
	/**
	  创建1个 ExchangeElement 节点

	  标签名称固定为 :exchange
	*/
        public ExchangeElement(){
		//设置标签名称
		super("exchange");
        }

	/**
	  从1个 Element 节点中构造 ExchangeElement 节点
	  标签名称固定为 :exchange
	*/
        public ExchangeElement(final Element root){
		//设置标签名称
		super("exchange",root);
        }

	/** 复制1份 ExchangeElement 对象
	*
	*/
	public Object clone(){
                ExchangeElement clone=(ExchangeElement)super.clone();
		if(this.items!=null) clone.items=(Vector)this.items.clone();
                return clone;
        }

}
