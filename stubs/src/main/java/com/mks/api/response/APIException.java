/*
 * Stand-in for the client library's APIException: a failed command, with a message that says why.
 */
package com.mks.api.response;

@SuppressWarnings("serial")
public class APIException extends Exception {
    public APIException(String message) {
        super(message);
    }
}
