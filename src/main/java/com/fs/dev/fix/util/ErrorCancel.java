/*
 * Decides whether a SQLException should cancel an export or import by checking its vendor error
 * code against the code set held in the global variable ERROR_CANCELATION_CODE.
 */
package com.fs.dev.fix.util;

import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalVariable;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * 取消导出/导入异常的接口实现类.
 */
public class ErrorCancel implements CancelInterface,Serializable{
	/**
	* 检查异常是否需要取消执行
	*   @param ex       异常
	* return   false 不取消  true 取消执行
	*/
	public boolean isCancel(SQLException ex){
		Object codeset=GlobalVariable.getVariable("ERROR_CANCELATION_CODE");
		System.out.println("CANCEL ERROR CODE = "+ex.getErrorCode()+", "+ex.getMessage()+", ERROR_CANCELATION_CODE = "+codeset);

		final int code=ex.getErrorCode();
		// With no code set configured, every error is treated as non-cancelling.
		if(codeset!=null){
			// The int code is passed as a string, since the code set is compared in string form.
			BeanUtility util=new BeanUtility();
			//错误代码在配置的取消代码集合中时取消执行
			if(util.isInset(code+"",codeset.toString())) return true;
		}

		return false;
	}
}
