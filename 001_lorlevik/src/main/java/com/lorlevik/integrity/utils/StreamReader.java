package com.lorlevik.integrity.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a stream of a running process to its end, logging each line with the stream's type.
 */
public class StreamReader
    extends Thread
{
    /**
     * Shared logger; every line of every stream goes to the same log.
     */
    private static Logger log = Logger.getInstance();

    private InputStream is;
    private String type;

    public StreamReader(InputStream is, String type)
    {
        this.is = is;
        this.type = type;
    }

    @Override
    public void run()
    {
        try
        {
            // Decodes with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = br.readLine()) != null)
            {
                // Type "ERR" and line "text" log as "ERR> text". A process can block if its output
                // is not read, so the loop runs until the stream ends.
                log.info(type + "> " + line);
            }
        }
        catch (IOException ioe)
        {
            // A read error is logged and ends the thread.
            log.exception(ioe);
        }
    }
}
