package com.lorlevik.integrity.utils;

/**
 * Values shared by the API framework.
 */
public final class Constants
{
    /** The platform line separator. */
    public static final String NL = System.getProperty("line.separator");

    /** The API version that the integration points are created with. */
    public static final int API_MAJOR_VERSION = 4;
    /**
     * Changing either number changes the API version that every integration point is created with.
     */
    public static final int API_MINOR_VERSION = 16;

    /**
     * The field attributes that cacheFields asks "im fields" for; IntegrityField.setFieldAttributes
     * reads each of them.
     */
    public static final String[] FIELD_ATTRIBUTES = {
        "name", "id", "type", "pairedField", "backedBy", "richContent"
    };

    private Constants()
    {
        // Prevents instantiation.
    }
}
