/*
 * Stand-in for the client library's ValueList: a field value that is a list of plain values.
 */
package com.mks.api.response;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class ValueList extends ArrayList<Object> {
}
