/*
 * Checked exception for configuration failures; it extends IntegrityFacadeException, so a catch of
 * that type also catches this one.
 */
package com.lorlevik.integrity.api;

@SuppressWarnings("serial")
public class IntegrityConfigurationException extends IntegrityFacadeException {
	public IntegrityConfigurationException(String mess){
		super(mess);
	}
	
	public IntegrityConfigurationException(String mess, Exception cause){
		super(mess, cause);
	}
}
