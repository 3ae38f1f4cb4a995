package com.lorlevik.integrity.utils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Extends the BufferedWriter class with a writeLn method that
 * writes the OS specific line separator after the string is output.
 *
 */
public class BufferedFileWriter extends BufferedWriter
{
    /**
     * Read once when the class loads; a line.separator changed later is not picked up.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * @param out
     */
    public BufferedFileWriter(Writer out)
    {
        super(out);
    }

    /**
     * Write the specified string followed by the line separator.
     * @param line
     */
    public void writeLn(String line)
        throws IOException
    {
        super.write(line + NL);
    }
}
