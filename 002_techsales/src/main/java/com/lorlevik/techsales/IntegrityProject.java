/*
 * Declares an empty class with no fields or methods.
 */
package com.lorlevik.techsales;

public class IntegrityProject {
	
}
