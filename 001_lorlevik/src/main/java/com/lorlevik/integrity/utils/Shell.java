/*
 * Runs an external command on its own thread: args go straight to Runtime.exec, stderr and stdout
 * are each handed to a StreamReader thread, and the exit code is logged once the process ends. An
 * empty args array does nothing, and any Throwable is logged rather than thrown.
 */
package com.lorlevik.integrity.utils;

public class Shell
    extends Thread
{
    private static Logger log = Logger.getInstance();

    private String args[];

    public Shell(String[] args)
    {
        this.args = args;
    }

    @Override
    public void run()
    {
        if (args.length > 0)
        {
            try
            {
                Runtime rt = Runtime.getRuntime();
                Process proc = rt.exec(args);
                StreamReader stdErr = new StreamReader(proc.getErrorStream(), "ERROR");
                StreamReader stdOut = new StreamReader(proc.getInputStream(), "OUTPUT");

                // kick them off
                stdErr.start();
                // Both readers are started before waitFor, so the process's output is read while
                // the thread waits for it to end.
                stdOut.start();

                // wait for the process to finish
                int exitVal = proc.waitFor();
                log.debug("Command "+args[0]+" completed with exit code: "+exitVal);
            }
            catch (Throwable t)
            {
                log.exception(t);
            }
        }
    }
}
