package com.lorlevik.integrity.api;

import com.mks.api.response.APIException;

/**
 * Checked exception that wraps an API failure with a message saying what was being done.
 */
@SuppressWarnings("serial")
public class IntegrityAPIExceptionEx extends Exception {

	/**
	 * The text of an API failure as it is shown to the user.
	 */
	public static class InterpretedApiException {
		public String message;

		InterpretedApiException(String message) {
			this.message = message;
		}
	}

	public IntegrityAPIExceptionEx(String mess, Exception cause) {
		super(mess, cause);
	}

	/**
	 * The message is the given text followed by the cause's own message.
	 */
	public static IntegrityAPIExceptionEx create(String mess, Exception cause) {
		// With a null cause the message is the text alone; otherwise create("Login failed", a
		// cause saying "Refused") gives "Login failed: Refused".
		return new IntegrityAPIExceptionEx(mess + (cause == null ? "" : ": " + cause.getMessage()), cause);
	}

	public static InterpretedApiException interpretApiException(APIException aex) {
		String message = aex.getMessage();
		// A null message falls back to the exception's class name, so the user always gets some
		// text.
		return new InterpretedApiException(message == null ? aex.getClass().getName() : message);
	}
}
