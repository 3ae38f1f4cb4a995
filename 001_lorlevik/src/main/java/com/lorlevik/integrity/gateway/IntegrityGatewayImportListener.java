/*
 * Collects the IDs of items the Gateway mapper reports while an import publishes a document,
 * keeping each ID once and in arrival order. IntegrityGatewayAPI registers it in import mode. The
 * publish thread flushes and removes it after publishing, after which getItemsProcessed holds the
 * result.
 */
package com.lorlevik.integrity.gateway;

import com.mks.gateway.mapper.ItemMapperEvent;
import com.mks.gateway.mapper.ItemMapperEventListener;
import com.lorlevik.integrity.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class IntegrityGatewayImportListener extends ItemMapperEventListener
{

    private static Logger log = Logger.getInstance();
    /**
     * The synchronized wrapper makes each single add or read atomic across threads.
     */
    private List<String> itemsList = Collections.synchronizedList(new ArrayList<String>());
    private ConcurrentHashMap<String, HashMap<String, String>> syncHash;

    public IntegrityGatewayImportListener(String integrationId)
    {
        super(integrationId);
    }

    /**
     * @return the itemsList
     */
    public List<String> getItemsProcessed()
    {
        // Returns the live list, not a copy, so events that arrive later show up in it.
        return itemsList;
    }

    /**
     * @return the syncHash
     */
    public ConcurrentHashMap<String, HashMap<String, String>> getPublishedModel()
    {
        return syncHash;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.mks.gateway.mapper.ItemMapperEventListener#eventOccurred(com.mks.gateway
     * .mapper.ItemMapperEvent)
     */
    public void eventOccurred(ItemMapperEvent iEvent)
    {
        String eventID = iEvent.getId();
        ItemMapperEvent.EventType eventType = iEvent.getEventType();
        // Every event is logged, including those with a null or already recorded ID.
        log.debug(eventID + " " + eventType);
        // Record each item ID only once
        if (eventID != null && !itemsList.contains(eventID))
        {
            itemsList.add(eventID);
        }
    }
}
