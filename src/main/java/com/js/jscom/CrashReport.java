/*
 * postCatchedException takes a throwable and returns at once without using it.
 */
package com.js.jscom;

public class CrashReport {
	
	public static void postCatchedException(Throwable th){
		return;
	}
	
}
