/*
 * Stand-in for the client library's ItemList: a field value that is a list of items.
 */
package com.mks.api.response;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class ItemList extends ArrayList<Item> {
}
