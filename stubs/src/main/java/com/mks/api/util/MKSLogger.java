/*
 * Stand-in for the client library's MKSLogger: appends one line per message of a configured
 * category to its file.
 */
package com.mks.api.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class MKSLogger {
    private final File file;
    private final Set<String> categories = new HashSet<String>();

    public MKSLogger(File file) {
        this.file = file;
    }

    /** Messages of the category are written from now on; the levels are not told apart. */
    public synchronized void configure(String category, int messageLevel, int exceptionLevel) {
        categories.add(category);
    }

    public void message(String text) {
        message("GENERAL", text);
    }

    public void message(String category, String text) {
        message(category, 0, text);
    }

    public synchronized void message(String category, int level, String text) {
        if (categories.contains(category)) {
            write(category + ": " + text, null);
        }
    }

    public synchronized void exception(Throwable t) {
        if (categories.contains("ERROR")) {
            write("ERROR: " + t, t);
        }
    }

    private void write(String line, Throwable t) {
        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(file, true));
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + line);
            if (t != null) {
                t.printStackTrace(out);
            }
        } catch (IOException e) {
            System.err.println(line);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
