/*
 * Stand-in for the gateway toolkit's ItemMapper: reads a document from the server stand-in into an
 * ExternalItem tree, and publishes a Document as new server items, telling the registered
 * listeners of each item made.
 */
package com.mks.gateway.mapper;

import com.mks.api.CmdRunner;
import com.mks.api.Command;
import com.mks.api.Option;
import com.mks.api.response.APIException;
import com.mks.api.response.Field;
import com.mks.api.response.Response;
import com.mks.api.response.WorkItem;
import com.mks.api.response.WorkItemIterator;
import com.mks.gateway.data.ExternalItem;
import com.mks.gateway.driver.IIntegrationDriver;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ItemMapper {
    private static final List<ItemMapperEventListener> LISTENERS = new CopyOnWriteArrayList<ItemMapperEventListener>();

    private final ItemMapperSession session;
    private final IIntegrationDriver.IGatewayDriver driver;

    public ItemMapper(ItemMapperSession session, IIntegrationDriver.IGatewayDriver driver) {
        this.session = session;
        this.driver = driver;
    }

    public static void registerItemEventListener(ItemMapperEventListener listener) {
        LISTENERS.add(listener);
    }

    /** Events are delivered as they are sent, so none wait for a flush. */
    public static void flushMessagesForItemEventListener(ItemMapperEventListener listener) {
    }

    public static void removeItemEventListener(ItemMapperEventListener listener) {
        LISTENERS.remove(listener);
    }

    /** The document with its fields, and its nodes (all fields) as children by Contained By. */
    public ExternalItem retrieveDocument(int docID, boolean includeRelated, boolean includeContent, Date asOf)
            throws ItemMapperException {
        CmdRunner runner = session.createCmdRunner();
        try {
            Command view = new Command("im", "viewissue");
            view.addSelection(String.valueOf(docID));
            Map<String, ExternalItem> byId = new LinkedHashMap<String, ExternalItem>();
            ExternalItem doc = toExternal(runner.execute(view).getWorkItems().next());
            byId.put(doc.getInternalId(), doc);
            Command segment = new Command("im", "viewsegment");
            segment.addSelection(String.valueOf(docID));
            for (WorkItemIterator wit = runner.execute(segment).getWorkItems(); wit.hasNext();) {
                WorkItem wi = wit.next();
                ExternalItem node = toExternal(wi);
                byId.put(node.getInternalId(), node);
                byId.get(wi.getField("Contained By").getValueAsString().split(",")[0]).addChild(node);
            }
            return doc;
        } catch (APIException e) {
            throw new ItemMapperException("Cannot read document " + docID + ": " + e.getMessage(), e);
        }
    }

    private static ExternalItem toExternal(WorkItem wi) {
        ExternalItem item = new ExternalItem(wi.getField("Type").getValueAsString());
        item.setInternalId(wi.getId());
        ExternalItem.cacheID(wi.getId());
        for (Iterator<Field> it = wi.getFields(); it.hasNext();) {
            Field f = it.next();
            if (f.getValue() != null) {
                item.setField(f.getName(), f.getValueAsString());
            }
        }
        return item;
    }

    /** Creates the document and its nodes; the returned item holds the new document id. */
    public ExternalItem publishItem(ExternalItem doc, boolean overwrite, boolean createNew) throws ItemMapperException {
        CmdRunner runner = session.createCmdRunner();
        create(runner, doc, null);
        return doc;
    }

    private void create(CmdRunner runner, ExternalItem item, String parentId) throws ItemMapperException {
        Command cmd = new Command("im", parentId == null ? "createsegment" : "createcontent");
        cmd.addOption(new Option("type", item.getType()));
        if (parentId != null) {
            cmd.addOption(new Option("parentID", parentId));
        }
        for (Map.Entry<String, String> f : item.getFields().entrySet()) {
            cmd.addOption(new Option("field", f.getKey() + "=" + f.getValue()));
        }
        try {
            Response res = runner.execute(cmd);
            item.setInternalId(res.getResult().getField("resultant").getItem().getId());
        } catch (APIException e) {
            throw new ItemMapperException(driver.getIntegrationID() + ": " + e.getMessage(), e);
        }
        ExternalItem.cacheID(item.getInternalId());
        for (ItemMapperEventListener listener : LISTENERS) {
            listener.eventOccurred(new ItemMapperEvent(item.getInternalId(), ItemMapperEvent.EventType.CREATED));
        }
        for (ExternalItem child : item.getChildren()) {
            create(runner, child, item.getInternalId());
        }
    }
}
