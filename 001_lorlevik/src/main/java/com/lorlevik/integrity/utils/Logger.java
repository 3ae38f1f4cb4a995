package com.lorlevik.integrity.utils;

import com.mks.api.util.MKSLogger;

import java.io.File;

/**
 * This class outputs log messages to LOG_FILE. All output must be done via
 * this Logger class to ensure the same logging logic is implemented.
 */
public class Logger extends MKSLogger {
	/**
	 * The default log path is the temp directory plus IntegrityAPIFramework.log.
	 */
	private static final String tmpDir = System.getProperty("java.io.tmpdir");
	private static final String fs = System.getProperty("file.separator");
	private static final File DEFAULT_LOG_FILE = new File(tmpDir + fs + "IntegrityAPIFramework.log" );
	/**
	 * Can override the location & name of the log file by specifying system
	 * property API_LOG_FILE on command-line startup.
	 */
	public static final File LOG_FILE = 
		(System.getProperty("API_LOG_FILE") == null) ? 
			DEFAULT_LOG_FILE : 
				new File(System.getProperty("API_LOG_FILE"));
	private static Logger instance = null;

	private boolean traceEnabled = false;

	private Logger() {
		super(LOG_FILE);
		// GENERAL, ERROR and WARNING are enabled from the start; DEBUG stays off until
		// enableDebugLogging is called.
		configure("GENERAL", 1, 10);
		configure("ERROR", 1, 10);
		configure("WARNING", 1, 10);
	}

	/**
	 * Will return a {@link Logger} instance. Only one instance will be created and an
	 * "Initialized PTC Integrity Logger" INFO message will be logged upon instantiation
	 * of this instance.
	 * @return instance A static {@link Logger} instance
	 */
	public static synchronized Logger getInstance() {
		if (instance == null) {
			instance = new Logger();
			instance.info("Initialized PTC Integrity Logger");
		}
		return instance;
	}

	/**
	 * Call this method to configure the Logger instance to output DEBUG level messages
	 * to the LOG_FILE. This method is thread-safe.
	 */
	public synchronized void enableDebugLogging() {
		configure("DEBUG", 1, 10);
	}

	/**
	 * This method allows setting the trace flag that will determine if TRACE
	 * method arguments are to be output to the log. By default, trace is disabled.
	 * Set this to true to enable tracing. Keep in mind that logging should be disabled
	 * on a production system and tracing may output sensitive information. This method
	 * is thread-safe. 
	 * @param traceEnabled If trace is enabled, set this to true; false otherwise
	 */
	public synchronized void setTraceEnabled(boolean traceEnabled) {
		this.traceEnabled = traceEnabled;
	}

	/**
	 * Only log the specified message if tracing has been enabled; otherwise ignore the request to log.
	 * Trace messages will be output to the log file with a DEBUG level. If debug messages are not being
	 * written to the log, then the trace messages will not be written as well. The boolean traceEnabled
	 * is a prerequisite so it also must be set to true to enable the tracing.
	 * 
	 * @param msg The messages to trace.
	 * @see debug
	 */
	public synchronized void trace(String msg) {
		// Is tracing enabled, then write debug message
		if (traceEnabled) {
			// Trace output goes through debug, so it appears only if DEBUG is also enabled.
			debug(msg==null ? "null" : msg);
		}
	}

	/**
	 * Call this to log a DEBUG level message; only done if this has been enabled via a call to
	 * enableDebugLogging earlier in the app lifecycle. This method is thread-safe.
	 * @param debugMsg The message to log; replaced with a null if the passed in value is null.
	 */
	public synchronized void debug(String debugMsg) {
		message("DEBUG", 0, (debugMsg == null) ? "null" : debugMsg);
	}

	/**
	 * Call this to log an ERROR level message to the LOG_FILE. This method is thread-safe.
	 * @param errMsg The message to log; replaced with a null if the passed in value is null.
	 */
	public synchronized void error(String errMsg) {
		message("ERROR", 0, (errMsg == null ? "null" : errMsg));
	}

	/**
	 * Call this method to log a WARNING level message. This method is thread-safe.
	 * @param warnMsg The message to log; replaced with a null if the passed in value is null.
	 */
	public synchronized void warn(String warnMsg) {
		// Warnings are logged at level 5, while debug and error are logged at level 0.
		message("WARNING", 5, (warnMsg == null ? "null" : warnMsg));
	}

	/**
	 * Call this method to log an INFO level message. This method is thread-safe.
	 * @param msg The message to log; replaced with a null if the passed in value is null.
	 */
	public synchronized void info(String msg) {
		message(msg==null ? "null" : msg);
	}

}
