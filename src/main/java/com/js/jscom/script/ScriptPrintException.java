/*
 * Unchecked exception with a message, optionally wrapping a cause.
 */
package com.js.jscom.script;

public class ScriptPrintException extends RuntimeException{
	private static final long serialVersionUID = 1L;
	public ScriptPrintException(String msg, Throwable t){
		super(msg,t);
	}
	public ScriptPrintException(String msg){
		super(msg);
	}
}
