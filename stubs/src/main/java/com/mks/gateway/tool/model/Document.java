/*
 * Stand-in for the gateway toolkit's Document: the root item of a document to publish; its
 * children are the document's nodes.
 */
package com.mks.gateway.tool.model;

import com.mks.gateway.data.ExternalItem;

public class Document extends ExternalItem {
    public Document(String type) {
        super(type);
    }
}
