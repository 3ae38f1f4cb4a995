/*
 * Checked exception signalling a missing or non-integer type property, optionally carrying an
 * underlying cause.
 */
package com.lorlevik.integrity.api;

public class TypePropertyException extends Exception {
	private static final long serialVersionUID = -5550652470893355933L;
	
	public TypePropertyException(String mess) {
		super(mess);
	}
	
	public TypePropertyException(String mess, Exception cause) {
		super(mess, cause);
	}
}
