/*
 * Holds an item's field values in a map keyed by lower-cased field name, with the id stored under
 * "id", plus a flag that callers set to mark the item, as the branch task does when a node has
 * trace links.
 */
package com.lorlevik.techsales;

import java.util.HashMap;
import java.util.Map;

public class IntegrityItem {
	
	//track internal fields for the item
	private Map<String,Object> _fieldValueMap;
	private boolean _flag = false;
	
	public String getId(){
		return  (String)this._fieldValueMap.get("id");
	}
	
	public Object getFieldValue(String field){
		// Lower-casing matches setFieldValue, so lookups ignore case; an unset field gives null.
		return  this._fieldValueMap.get(field.toLowerCase());
	}
	
	
	//id constructor
	public IntegrityItem(String id)
    {
        super();
        this._fieldValueMap = new HashMap<String,Object>();
        
        this.setFieldValue("id", id);
    }
	
    //setting field and value
	public IntegrityItem setFieldValue(String fieldName, Object fieldValue)
    {
		this._fieldValueMap.put(fieldName.toLowerCase(), fieldValue);
        return this;
    }

	//String representation of the _fieldValueMap
	@Override
	public String toString()
    {
		return this._fieldValueMap.toString();
    }
	
	public void setFlag(boolean f){
		this._flag = f;
	}
	
	public boolean getFlag(){
		return this._flag;
	}
	
}
