/*
 * Checked exception for connection failures; it extends Exception directly, so catching
 * IntegrityFacadeException does not catch it.
 */
package com.lorlevik.integrity.api;

@SuppressWarnings("serial")
public class IntegrityConnectionException extends Exception {
	public IntegrityConnectionException(String mess){
		super(mess);
	}
	
	public IntegrityConnectionException(String mess, Exception cause){
		super(mess, cause);
	}
}
