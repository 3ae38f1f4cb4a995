/*
 * Stand-in for the client library's IntegrationPointFactory: makes the client and server kinds of
 * integration point to the in-process server stand-in (StandInServer).
 */
package com.mks.api;

import com.mks.api.response.APIException;

public class IntegrationPointFactory {
    private static final IntegrationPointFactory INSTANCE = new IntegrationPointFactory();

    public static IntegrationPointFactory getInstance() {
        return INSTANCE;
    }

    /** The client kind: its common session sends commands to the server that "connect" named. */
    public IntegrationPoint createLocalIntegrationPoint(int major, int minor) throws APIException {
        return new IntegrationPoint(null, 0);
    }

    /** The server kind: createSession connects to host and port. */
    public IntegrationPoint createIntegrationPoint(String host, int port, int major, int minor) throws APIException {
        return new IntegrationPoint(host, port);
    }

    /**
     * secure is ignored here. In the client library it asks for a secure connection.
     */
    public IntegrationPoint createIntegrationPoint(String host, int port, boolean secure, int major, int minor)
            throws APIException {
        return new IntegrationPoint(host, port);
    }
}
