/*
 * Reads the properties of the Integrity solution type through the shared API instance.
 */
package com.lorlevik.integrity.api;

public class SolutionTypeProperties extends TypeProperties {

	public SolutionTypeProperties() {
		super(IntegrityAPI.getApi().getIntegritySolutionType());
	}

}
