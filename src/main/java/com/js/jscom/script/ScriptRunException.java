/*
 * Unchecked exception that always carries a message and a cause.
 */
package com.js.jscom.script;

public class ScriptRunException extends RuntimeException{
	private static final long serialVersionUID = 1L;
	public ScriptRunException(String msg, Throwable t){
		super(msg,t);
	}
}
