/*
 * General checked exception that carries a message and an optional cause, and extends Exception
 * directly.
 */
package com.lorlevik.integrity.api;

@SuppressWarnings("serial")
public class IntegrityException extends Exception {
	public IntegrityException(String mess){
		super(mess);
	}
	
	public IntegrityException(String mess, Exception cause){
		super(mess, cause);
	}
}
