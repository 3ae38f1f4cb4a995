/*
 * Checked base exception, extended by IntegrityConfigurationException, that carries a message and
 * an optional cause.
 */
package com.lorlevik.integrity.api;

@SuppressWarnings("serial")
public class IntegrityFacadeException extends Exception {
	public IntegrityFacadeException(String mess){
		super(mess);
	}
	
	public IntegrityFacadeException(String mess, Exception cause){
		super(mess, cause);
	}
}
