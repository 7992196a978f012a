package com.fs.dev.fix.util;

import java.io.Serializable;

/**
 * 参数
 */
public class Parameter extends com.fs.dev.template.Parameter implements Cloneable,Serializable{

}
