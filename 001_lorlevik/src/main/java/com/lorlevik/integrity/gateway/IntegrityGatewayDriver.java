/*
 * Supplies the Gateway item mapper with its callbacks: the mapping configuration named at
 * construction, the integration ID, and fixed answers to every conflict, error and publishing
 * question. The constructor looks the mapping up in ConfigRegistry and sets up an IIF transformer
 * bound to this driver, so the registry must already be initialized for the session. Conflicts and
 * errors are ignored and structural conflicts overwrite. Conflict detection, structural merging
 * and interactive publishing are all off. importMode is only stored and exposed.
 */
package com.lorlevik.integrity.gateway;

import com.mks.api.response.ItemModificationException;
import com.mks.gateway.data.ExternalItem;
import com.mks.gateway.data.ITransformer;
import com.mks.gateway.driver.IIntegrationDriver;
import com.mks.gateway.mapper.ConflictDetectionException;
import com.mks.gateway.mapper.ItemMapperException;
import com.mks.gateway.mapper.ItemMapperSession;
import com.mks.gateway.mapper.config.ConfigRegistry;
import com.mks.gateway.mapper.config.ItemMapperConfig;
import com.mks.gateway.mapper.merge.StructuralConflictLog;
import com.mks.gateway.tool.model.IIFTransformer;
import com.lorlevik.integrity.utils.Logger;

import java.util.Properties;

public class IntegrityGatewayDriver implements IIntegrationDriver.IGatewayDriver
{

    private String integrationID;
    private IIFTransformer transformer;
    private ItemMapperConfig cfg;
    private boolean importMode;
    private static Logger log = Logger.getInstance();
    
    public IntegrityGatewayDriver(String integrationID, ItemMapperSession session, String mappingName, boolean importMode)
        throws ItemMapperException
    {
        this.integrationID = integrationID;
        this.importMode = importMode;
        try
        {
            // If this lookup or the transformer setup throws, the exception is logged and handed
            // on, so no driver is made without its mapping configuration.
            this.cfg = ConfigRegistry.getMappingConfig(mappingName);
            this.transformer = new IIFTransformer();
            // An empty property set means the transformer is initialized with no extra arguments.
            Properties transformerArgs = new Properties();
            // The driver passed here already has cfg set, since the mapping lookup comes first.
            this.transformer.initializeTransformer(session, this, transformerArgs);
        }
        catch (ItemMapperException ex)
        {
            log.exception(ex);
            throw ex;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mks.gateway.driver.IIntegrationDriver.IGatewayDriver#
     * getMappingConfiguration()
     */
    @Override
    public ItemMapperConfig getMappingConfiguration()
    {
        // Fixed at construction and never changed afterwards.
        return cfg;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.mks.gateway.driver.IIntegrationDriver.IGatewayDriver#enableStructuralMerging
     * ()
     */
    @Override
    public boolean enableStructuralMerging()
    {
        // Structural merging is not requested from the mapper.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mks.gateway.driver.IIntegrationDriver.IGatewayDriver#
     * getIntegrationID()
     */
    @Override
    public String getIntegrationID()
    {
        return integrationID;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mks.gateway.driver.IIntegrationDriver.IGatewayDriver#
     * getMappingTransformer()
     */
    @Override
    public ITransformer getMappingTransformer()
    {
        // No mapping transformer is supplied to the mapper
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.mks.gateway.driver.IIntegrationDriver.IGatewayDriver#handleConflict(
     * com.mks.gateway.data.ExternalItem,
     * com.mks.gateway.mapper.ConflictDetectionException)
     */
    @Override
    public IIntegrationDriver.CallbackResponse handleConflict(ExternalItem ei, ConflictDetectionException cde)
    {
        // Every conflict the mapper reports is answered with IGNORE, whatever the item or
        // exception; nothing is logged here.
        return IIntegrationDriver.CallbackResponse.IGNORE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mks.gateway.driver.IIntegrationDriver.IGatewayDriver#
     * handleError(com.mks.gateway.data.ExternalItem,
     * com.mks.api.response.ItemModificationException)
     */
    @Override
    public IIntegrationDriver.CallbackResponse handleError(ExternalItem ei, ItemModificationException ime)
    {
        // Item modification errors are likewise answered with IGNORE for every item, and this
        // driver does not log them.
        return IIntegrationDriver.CallbackResponse.IGNORE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mks.gateway.driver.IIntegrationDriver.IGatewayDriver#
     * handleStructuralConflict
     * (com.mks.gateway.mapper.merge.StructuralConflictLog)
     */
    @Override
    public IIntegrationDriver.StructuralResponse handleStructuralConflict(StructuralConflictLog scl)
    {
        // Any structural conflict is resolved with OVERWRITE.
        return IIntegrationDriver.StructuralResponse.OVERWRITE;
    }

    /**
     * @return the importMode
     */
    public boolean isImportMode()
    {
        // Reflects the flag given to the constructor; the driver itself does not branch on it.
        return importMode;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mks.gateway.driver.IIntegrationDriver.IGatewayDriver#
     * publishInteractively(com.mks.gateway.data.ExternalItem)
     */
    @Override
    public boolean publishInteractively(ExternalItem ei)
    {
        // Publishing never asks for interactive confirmation.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mks.gateway.driver.IIntegrationDriver.IGatewayDriver#
     * useConflictDetection(com.mks.gateway.data.ExternalItem)
     */
    @Override
    public boolean useConflictDetection(ExternalItem ei)
    {
        // Conflict detection is turned off for every item.
        return false;
    }
}
