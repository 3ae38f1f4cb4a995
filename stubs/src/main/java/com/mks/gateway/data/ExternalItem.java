/*
 * Stand-in for the gateway toolkit's ExternalItem: an item outside the server, as a type, fields
 * and child items, with the id it has on the server once retrieved or published.
 */
package com.mks.gateway.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExternalItem {
    /** Server ids handled since the last clearIDCache, so that each item is mapped once. */
    private static final Set<String> ID_CACHE = new HashSet<String>();

    private final String type;
    private String internalId;
    private final Map<String, String> fields = new LinkedHashMap<String, String>();
    private final List<ExternalItem> children = new ArrayList<ExternalItem>();

    public ExternalItem(String type) {
        this.type = type;
    }

    public static synchronized boolean cacheID(String id) {
        return ID_CACHE.add(id);
    }

    public static synchronized void clearIDCache() {
        ID_CACHE.clear();
    }

    public String getType() {
        return type;
    }

    public String getInternalId() {
        return internalId;
    }

    public void setInternalId(String internalId) {
        this.internalId = internalId;
    }

    public void setField(String name, String value) {
        fields.put(name, value);
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public void addChild(ExternalItem child) {
        children.add(child);
    }

    public List<ExternalItem> getChildren() {
        return children;
    }
}
