/*
 * Stand-in for the client library's WorkItemIterator.
 */
package com.mks.api.response;

import java.util.Iterator;
import java.util.List;

public class WorkItemIterator {
    private final Iterator<WorkItem> it;

    public WorkItemIterator(List<WorkItem> items) {
        this.it = items.iterator();
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    /**
     * Unlike the client library's iterator, whose next throws APIException when the next work item
     * carries an error, this next never throws and just returns the following item of the list.
     */
    public WorkItem next() throws APIException {
        return it.next();
    }
}
