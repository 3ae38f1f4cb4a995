/*
 * Holds one item's numeric id together with two name-keyed maps of its fields: converted
 * IntegrityField values and the raw API Field objects. addAPIFieldsFromWorkItem fills both maps
 * from a WorkItem, converting each field through APIField.getFieldValue. The constructor and
 * addField fill only the converted map, and addAPIField fills only the raw one. A later entry with
 * an existing name replaces the earlier one in either map. A lookup by a missing name logs an
 * error and yields null.
 */
package com.lorlevik.integrity.api;

import com.mks.api.response.Field;
import com.mks.api.response.WorkItem;
import com.lorlevik.integrity.api.response.APIField;
import com.lorlevik.integrity.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class IntegrityItem 
{
    private int  id     = 0;
  
    private HashMap<String, IntegrityField> fields = new HashMap<String, IntegrityField>();  // key is the name
    private HashMap<String, Field> apiFields = new HashMap<String, Field>();  // key is the name

    private static Logger log = Logger.getInstance();
    
    public IntegrityItem(int id) 
    {
       setId(id);
    }

    public IntegrityItem(int id, List<IntegrityField> fields) 
    {
        setId(id);
        for(IntegrityField fld : fields){
            this.fields.put(fld.getName(), fld);
        }
    }
    
    public void addAPIField(Field apiField){
        apiFields.put(apiField.getName(), apiField);
    }
    
    public void addAPIFieldsFromWorkItem(WorkItem wi){
        for(Iterator<Field> apiFieldsIterator = wi.getFields(); apiFieldsIterator.hasNext();){
            Field apiField = apiFieldsIterator.next();
            
            // add the raw api field
            apiFields.put(apiField.getName(), apiField);
            
            // add an api equivalent to our internal field
            try{
                // When conversion throws, the failure is logged and the loop goes on, so the raw
                // field stays in apiFields while fields has no entry under that name.
                IntegrityField iFld = new IntegrityField(apiField.getName(), APIField.getFieldValue(apiField));
                fields.put(iFld.getName(), iFld);
            }catch(Exception e){
                log.exception(e);
            }
        }
    }
    
    public Field getAPIField(String name){
        if(!apiFields.containsKey(name)){
            log.error("Attempt to access an invalid api field " + name + " for item " + id);
        }
        
        return apiFields.get(name);
    }
    
    public void addField(IntegrityField fld){
        log.debug("Processing field " + fld.getName());
        // Either branch leaves the given field stored under its name and replaces any earlier
        // field with that name.
        if(!this.fields.containsKey(fld.getName())){
            this.fields.put(fld.getName(), fld);
        }else{
            this.fields.remove(fld.getName());
            this.fields.put(fld.getName(), fld);
        }
    }
    
    public String getField(String name) {
        if (!fields.containsKey(name)) {
            log.error("Attempt to access invalid field " + name);
            return null;
        }

        return fields.get(name).getFieldValue();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
