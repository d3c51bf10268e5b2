/*
 * Logging hooks whose bodies are all empty, so any call does nothing.
 */
package com.belritro.privilegeplus;

public class Logger {
    
	public static void protectedError(String tag, String string) {
	}
	
	public static void protectedWarning(String tag, String string) {
	}
	
	public static void protectedLog(String tag, String string) {
    }
}
