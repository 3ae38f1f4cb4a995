/*
 * Wraps the MKS Gateway item mapper so a caller can export an Integrity document as an
 * ExternalItem, save it to an IIF file, or publish a parsed document back. The constructor opens a
 * mapper session for the integration ID, fills its default host, port, user and password from the
 * API's runner connection, and initializes the config registry. initGatewayDriver must then build
 * the driver and mapper before exportDocument or publishDocument is used. In import mode a
 * listener is registered to collect published item IDs, and the publish thread unregisters it when
 * done. The static helpers need no instance.
 */
package com.lorlevik.integrity.gateway;

import com.mks.gateway.GatewayLogger;
import com.mks.gateway.data.ExternalItem;
import com.mks.gateway.data.xml.ItemXMLWriter;
import com.mks.gateway.mapper.ItemMapper;
import com.mks.gateway.mapper.ItemMapperException;
import com.mks.gateway.mapper.ItemMapperSession;
import com.mks.gateway.mapper.config.ConfigRegistry;
import com.mks.gateway.tool.config.GatewayToolConfigFactory;
import com.mks.gateway.tool.model.Document;
import com.lorlevik.integrity.api.IntegrityAPI;
import com.lorlevik.integrity.api.IntegrityConfigurationException;
import com.lorlevik.integrity.api.IntegrityConnection;
import com.lorlevik.integrity.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class IntegrityGatewayAPI
{

    private String integrationID;
    /**
     * Null until initGatewayDriver runs; both export and publish call through it.
     */
    private ItemMapper mapper;
    private ItemMapperSession mapperSession;
    /**
     * Stays null unless initGatewayDriver ran in import mode; it is then handed to each publish
     * thread.
     */
    private IntegrityGatewayImportListener listener;
    private IntegrityGatewayDriver driver;
    private static Logger log = Logger.getInstance();
    
    public IntegrityGatewayAPI(IntegrityAPI api, String integrationID)
    {
        this.integrationID = integrationID;
        mapper = null;
        mapperSession = null;
        listener = null;
        IntegrityConnection conn = api.getRunnerDefaultFromConnection();
        mapperSession = ItemMapperSession.createSession(integrationID, api.getSession());
        log.info("Creating Gateway API...");
        try
        {
            // A failure to activate Gateway logging is only logged, and construction goes on.
            GatewayLogger.activate(integrationID);
        }
        catch (ItemMapperException e)
        {
            log.exception(e);
        }
        // These defaults make the mapper session use the host, port and credentials of the runner
        // connection rather than separate settings.
        mapperSession.setDefaultHostname(conn.getHost());
        mapperSession.setDefaultPort(conn.getPort());
        mapperSession.setDefaultUsername(conn.getUser());
        mapperSession.setDefaultPassword(conn.getPassword());
        // The driver later looks its mapping config up by name in this registry, so the registry
        // must be initialized before initGatewayDriver.
        ConfigRegistry.initialize(mapperSession);
        log.info("Created Gateway API");
    }

    /**
     * Must be called before exportDocument or publishDocument, since both use the mapper created
     * here. An unknown mapping name throws ItemMapperException.
     */
    public void initGatewayDriver(String mappingName, boolean importMode) throws ItemMapperException
    {
        driver = new IntegrityGatewayDriver(integrationID, mapperSession, mappingName, importMode);
        mapper = new ItemMapper(mapperSession, driver);
        // Registration is a static call on ItemMapper, so the listener stays registered until the
        // publish thread removes it.
        if (importMode)
        {
            // Configure Item Event Listener for collecting the IDs of
            // items published during an import
            listener = new IntegrityGatewayImportListener(integrationID);
            // Register our listener with the API
            ItemMapper.registerItemEventListener(listener);
        }
    }
    
    /**
     * Returns the document tree for docID, or null when the mapper throws; the exception is
     * logged.
     */
    public ExternalItem exportDocument(int docID)
    {
        Date now = new Date();
        try
        {
            return mapper.retrieveDocument(docID, false, true, now);
        }
        catch (ItemMapperException e)
        {
            log.exception(e);
            return null;
        }
        finally
        {
            // Runs on both the success and the failure path, so no cached IDs remain after the
            // call returns.
            ExternalItem.clearIDCache();
        }
    }

    public void publishDocument(Document docRoot) throws IntegrityConfigurationException
    {
        // Create Gateway Mapping Publish Thread
        IntegrityGatewayPublishThread pubThread = new IntegrityGatewayPublishThread(
            mapper, docRoot, listener);
        // Publishing runs on its own thread, so this returns at once; the outcome shows only in
        // the log and, in import mode, in the listener's collected IDs.
        pubThread.start();
    }

    /**
     * Sets the transformer classes, logging categories, log level and client options that the
     * Gateway toolkit reads from system properties; every value is passed as a string.
     */
    public static void setSystemProperties()
    {
        /**
         * Set System Properties for Gateway Tool-Kit
         */
        setSystemProperty("mks.gateway.tool.transformer.IIF",
            "com.mks.gateway.tool.model.IIFTransformer");
        setSystemProperty("mks.gateway.data.XHTML",
            "com.mks.gateway.data.XHTMLTransformer");
        setSystemProperty(
            "mks.gateway.logging.message.includeCategory.DEBUG", "10");
        setSystemProperty(
            "mks.gateway.logging.exception.includeCategory.WARNING", "10");
        setSystemProperty(
            "mks.gateway.logging.exception.includeCategory.ERROR", "10");
        setSystemProperty(
            "mks.gateway.logging.message.includeCategory.GATEWAY", "10");
        setSystemProperty("mks.gateway.loglevel", "10");
        setSystemProperty("mks.gateway.useClientIP", "true");
        setSystemProperty("mks.install", "client");
        setSystemProperty(
            "mks.gateway.logging.message.includeCategory.DEBUG", "10");
        setSystemProperty("mks.gateway.log.DEBUG", "10");
    }

    /**
     * When the config IDs cannot be read, the exception is logged and nothing is listed.
     */
    public static void dumpMapperConfigs(ItemMapperSession mapperSession)
    {
        // First kick off the Parser config reading
        GatewayToolConfigFactory.getParserConfigurations(mapperSession,
            null);

        // Stays null only if the lookup throws, and that path returns before configs is read.
        Collection<String> configs = null;
        try
        {
            configs = ConfigRegistry.getMappingConfigIds();
        }
        catch (ItemMapperException e)
        {
            log.exception(e);
            return;
        }
        log.debug("Found " + configs.size() + " Gateway configurations.");
        for (Iterator<String> i = configs.iterator(); i.hasNext();)
        {
            log.debug("Config ID: " + i.next());
        }
    }

    /**
     * Thin wrapper over System.setProperty, so an existing value of the same name is replaced.
     */
    public static void setSystemProperty(String name, String value)
    {
        System.setProperty(name, value);
    }
    
    /**
     * Returns false when the file could not be written; the failure is logged.
     */
    public static boolean saveToIIF(ExternalItem doc, File iifFile)
    {
        // Declared outside the try so the finally block can close the stream whenever it was
        // opened.
        FileOutputStream fos = null;
        
        // Create a list to hold this one doc.
        List<ExternalItem> list = new ArrayList<ExternalItem>();
        // ItemXMLWriter.write takes a list, so the single document is wrapped in one.
        list.add(doc);
        try
        {
            // Opening the stream creates or truncates iifFile; if it cannot be opened,
            // FileNotFoundException is thrown and the method returns false.
            fos = new FileOutputStream(iifFile);

            ItemXMLWriter writer;

            // Create a file to which to write
            writer = new ItemXMLWriter(fos,
                iifFile.getParentFile(), "1.0");

            // Write the file
            writer.write(list, true, "Errors");
            // The finally block still closes the stream before this true reaches the caller.
            return true;
        }
        catch (ItemXMLWriter.ItemXMLWriterException e1)
        {
            log.exception(e1);
        }
        catch (FileNotFoundException e)
        {
            log.exception(e);
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    // A close failure is only logged and does not change the returned result.
                    log.exception(e);
                }
            }
        }
        // Reached only after one of the two caught exceptions.
        return false;
    }
}
