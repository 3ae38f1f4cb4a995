package com.lorlevik.integrity.api;

import com.mks.api.response.Field;
import com.mks.api.response.WorkItem;

import java.util.List;

/**
 * A field by name, with its value and the attributes that "im fields" reports for it. Two fields
 * with the same name are equal.
 */
public class IntegrityField {

	/**
	 * Orders fields by name.
	 */
	public static class Comparator implements java.util.Comparator<IntegrityField> {
		/**
		 * Throws NullPointerException if either name is null.
		 */
		public int compare(IntegrityField f1, IntegrityField f2) {
			return f1.getName().compareTo(f2.getName());
		}
	}

	private String name;
	private String fieldValue = null;
	private int id = 0;
	private IntegrityFieldType fieldType = IntegrityFieldType.UNDEFINED;
	private String pairedField = null;
	private String backedByFieldName = null;
	/**
	 * Held as text because it is copied straight from the attribute string.
	 */
	private String richContent = "false";

	public IntegrityField(String name) {
		this.name = name;
	}

	public IntegrityField(String name, String value) {
		this.name = name;
		this.fieldValue = value;
	}

	/**
	 * Reads the attributes of Constants.FIELD_ATTRIBUTES from one work item of "im fields".
	 */
	public void setFieldAttributes(WorkItem wi) {
		String value = attribute(wi, "name");
		if (value != null) {
			name = value;
		}
		value = attribute(wi, "id");
		if (value != null) {
			// A non-numeric id throws NumberFormatException.
			id = Integer.parseInt(value);
		}
		value = attribute(wi, "type");
		// If no constant's text matches, including when the attribute is absent, the type keeps
		// its previous value (UNDEFINED at first).
		for (IntegrityFieldType t : IntegrityFieldType.values()) {
			if (t.toString().equals(value)) {
				fieldType = t;
			}
		}
		// These two are overwritten even with null when the attribute is absent, unlike name, id
		// and richContent, which keep their previous value.
		pairedField = attribute(wi, "pairedField");
		backedByFieldName = attribute(wi, "backedBy");
		value = attribute(wi, "richContent");
		if (value != null) {
			richContent = value;
		}
	}

	private static String attribute(WorkItem wi, String attribute) {
		Field fld = wi.getField(attribute);
		return fld == null ? null : fld.getValueAsString();
	}

	/**
	 * The names joined by commas, as a fields option takes them.
	 */
	public static String getNameString(List<IntegrityField> fields) {
		StringBuilder names = new StringBuilder();
		for (IntegrityField field : fields) {
			// Comma before every name but the first: [A, B] gives "A,B"; an empty list gives "".
			names.append(names.length() > 0 ? "," : "").append(field.getName());
		}
		return names.toString();
	}

	public String getName() {
		return name;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public int getID() {
		return id;
	}

	public IntegrityFieldType getFieldType() {
		return fieldType;
	}

	public String getPairedField() {
		return pairedField;
	}

	public String getBackedByFieldName() {
		return backedByFieldName;
	}

	public String getRichContent() {
		return richContent;
	}

	@Override
	public boolean equals(Object o) {
		// Only the name counts, so value and attributes are ignored; a null name makes equals and
		// hashCode throw.
		return o instanceof IntegrityField && name.equals(((IntegrityField) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
