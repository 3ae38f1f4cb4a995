/*
 * Stand-in for the gateway toolkit's GatewayLogger: remembers the integration whose logging is on.
 */
package com.mks.gateway;

import com.mks.gateway.mapper.ItemMapperException;

public final class GatewayLogger {
    private static String activeIntegration;

    private GatewayLogger() {
    }

    public static synchronized void activate(String integrationID) throws ItemMapperException {
        if (integrationID == null) {
            throw new ItemMapperException("No integration to log for");
        }
        activeIntegration = integrationID;
    }
}
