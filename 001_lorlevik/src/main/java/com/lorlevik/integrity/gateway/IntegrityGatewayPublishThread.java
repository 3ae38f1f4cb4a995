/*
 * Runs one Gateway publish of a document on its own thread. run asks the mapper to publish the
 * document and logs either the published item's internal ID or the mapper exception. In every case
 * it then flushes pending events to the import listener, removes the listener and clears the
 * ExternalItem ID cache.
 */
package com.lorlevik.integrity.gateway;

import com.mks.gateway.data.ExternalItem;
import com.mks.gateway.mapper.ItemMapper;
import com.mks.gateway.mapper.ItemMapperException;
import com.mks.gateway.tool.model.Document;
import com.lorlevik.integrity.api.IntegrityAPI;
import com.lorlevik.integrity.api.IntegrityConfigurationException;
import com.lorlevik.integrity.utils.Logger;

public class IntegrityGatewayPublishThread extends Thread
{

    private ItemMapper mapper;
    private Document doc;
    private IntegrityGatewayImportListener listener;
    IntegrityAPI api;
    private static Logger log = Logger.getInstance();

    public IntegrityGatewayPublishThread(ItemMapper mapper, Document doc,
        IntegrityGatewayImportListener listener)
        throws IntegrityConfigurationException
    {
        this.mapper = mapper;
        this.doc = doc;
        this.listener = listener;
        this.api = IntegrityAPI.getInstance();
    }

    @Override
    public void run()
    {
        ExternalItem pubDoc = null;
        String publishedID = null;
        try
        {
            pubDoc = mapper.publishItem(doc, true, true);
            publishedID = pubDoc.getInternalId();
            log.info("Published document: " + publishedID);
        }
        catch (ItemMapperException e)
        {
            log.exception(e);
        }
        finally
        {
            // Flushing comes before removal, so events still queued reach the listener before it
            // is unregistered.
            ItemMapper.flushMessagesForItemEventListener(listener);
            ItemMapper.removeItemEventListener(listener);
            ExternalItem.clearIDCache();
        }
    }
}
