package com.lorlevik.integrity.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Static text helpers; the class cannot be instantiated.
 */
public final class StringUtils
{
    /**
     * Splits text on the delimiter into trimmed values. Empty values are left out, so "a,,b" with
     * "," gives [a, b] and an empty text gives an empty list.
     */
    public static final List<String> convertStringToList(String text, String delimiter)
    {
        List<String> values = new ArrayList<String>();
        // Null text gives an empty list, not null.
        if (text != null)
        {
            // Each character of the delimiter is a separator of its own, so ";," splits on either
            // one.
            StringTokenizer tokens = new StringTokenizer(text, delimiter);
            while (tokens.hasMoreTokens())
            {
                String token = tokens.nextToken().trim();
                // Tokens that are only whitespace are dropped here, after trimming.
                if (token.length() > 0)
                {
                    values.add(token);
                }
            }
        }
        return values;
    }

    private StringUtils()
    {
        // Prevents instantiation.
    }
}
