package com.lorlevik.integrity.api;

import com.lorlevik.integrity.utils.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple Parameters used for the support of Test Cases sets running
 * through the Integrity Test Session Manager.
 *
 */
public class Parameter {

    /** constant for a parameter that has a string value */
    public static final String STRING_PARAMETER = "String";
    /** constant for a parameter that is selected from a list of pre-defined values */
    public static final String PICK_PARAMETER = "Pick List";

    private String name;
    private String value;
    private List<String> valueList;
    private String type;

    /**
     * Constructor for
     * create a parameter with a list of pre-defined values.
     * @param name parameter name
     * @param valueList list of pre-defined values
     */
    public Parameter(String name, List<String> valueList) {
        this.name = name;
        this.valueList = valueList;
        // Pick-list parameters start with an empty value; toString then writes "name=" with
        // nothing after it.
        value = "";
        type = PICK_PARAMETER;
    }

    /**
     * Constructor for
     * create a parameter with a string value.
     * @param name parameter name
     * @param value parameter value
     */
    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
        // String parameters get an empty list, so getValueList never returns null for them.
        this.valueList = new ArrayList<String>();
        type = STRING_PARAMETER;

    }

    /**
     * Returns this parameter type.
     * Allowed values:
     * PICK_PARAMETER = "Pick List";
     * STRING_PARAMETER = "String";
     *
     * @return the type of this parameter
     */
    public String getType() {
        return type;
    }

    /**
     * Returns the name of this parameter.
     * @return the name of this parameter
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the value assigned to this parameter.
     * @return the value assigned to this parameter
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns the list of Strings used to create
     * a pre-defined parameter.
     * @return the list of Strings used to create
     *         a pre-defined parameter
     */
    public List<String> getValueList() {
        return valueList;
    }

    /**
     * Returns the string representing this parameter
     * as value, locked and description lines.
     * @return the string representing this parameter
     */
    @Override
    public String toString() {

        // Writes three lines per parameter. With name "env" and value "qa": "env=qa",
        // "env;locked=true", "env;description=Set for automatic run", each ending in Constants.NL.
        StringBuilder sb = new StringBuilder();
        sb.append(name + "=");
        sb.append(value);
        sb.append(Constants.NL);
        sb.append(name + ";locked=true");
        sb.append(Constants.NL);
        sb.append(name + ";description=Set for automatic run");
        sb.append(Constants.NL);
        return sb.toString();
    }
}
