/*
 * Stand-in for the gateway toolkit's IIFTransformer: transforms items for the interchange file
 * format; it keeps the session, driver and arguments it is set up with.
 */
package com.mks.gateway.tool.model;

import com.mks.gateway.data.ITransformer;
import com.mks.gateway.driver.IIntegrationDriver;
import com.mks.gateway.mapper.ItemMapperException;
import com.mks.gateway.mapper.ItemMapperSession;

import java.util.Properties;

public class IIFTransformer implements ITransformer {
    private ItemMapperSession session;
    private IIntegrationDriver.IGatewayDriver driver;
    private Properties args;

    public void initializeTransformer(ItemMapperSession session, IIntegrationDriver.IGatewayDriver driver,
            Properties args) throws ItemMapperException {
        if (session == null) {
            throw new ItemMapperException("No session for the transformer");
        }
        this.session = session;
        this.driver = driver;
        this.args = args;
    }
}
