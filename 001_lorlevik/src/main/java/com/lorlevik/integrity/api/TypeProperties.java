/*
 * Reads one Integrity type's properties into a map once, at construction, and answers every later
 * lookup from that map. A name that is absent, or that is read as an integer but cannot be parsed,
 * raises TypePropertyException.
 */
package com.lorlevik.integrity.api;

import java.util.HashMap;

public class TypeProperties {
	
	private HashMap<String,String> typeProps;
	private String imType;
	
	protected TypeProperties(String imType) {
		this.imType=imType;
		this.typeProps = IntegrityAPI.getApi().readTypeProperties(imType);
	}
	
	public String getProperty(String name) throws TypePropertyException {
		String retVal = null;
		if(typeProps.containsKey(name)) {
			retVal = typeProps.get(name);
		} else {
			throw new TypePropertyException("Could not find property "+name+" in Integrity type "+imType);
		}
		return retVal;
	}
	
	public int getIntProperty(String name) throws TypePropertyException {
		int intVal=0;
		if(typeProps.containsKey(name)) {
			try {
				// Integer.parseInt rejects spaces and decimals, so a stored value such as "3 " or
				// "2.5" is reported as not an integer.
				intVal = Integer.parseInt(typeProps.get(name));
			} catch (NumberFormatException e) {
				throw new TypePropertyException("Attemt to access property"+name+" as an integer, but value is not an integer: "+typeProps.get(name));
			}
		} else {
			throw new TypePropertyException("Could not find property "+name+" in Integrity type "+imType);
		}
		return intVal;
	}
}
