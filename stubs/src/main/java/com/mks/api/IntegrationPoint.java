/*
 * Stand-in for the client library's IntegrationPoint. A local one (no host) hands out the common
 * client session; a server one connects a session per createSession.
 */
package com.mks.api;

import com.mks.api.response.APIException;

public class IntegrationPoint {
    private final String host;
    private final int port;
    private boolean autoStart = false;

    IntegrationPoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * The flag is kept but never read here. In the client library it makes the local point start
     * the client when it is not running.
     */
    public void setAutoStartIntegrityClient(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Session getCommonSession() throws APIException {
        if (host != null) {
            throw new APIException("A server integration point has no common session");
        }
        return new Session(null, null);
    }

    /** Connects to the server stand-in; another host or port than the store's fails. */
    public Session createSession(String user, String password) throws APIException {
        StandInServer.checkServer(host, port);
        return new Session(user, password);
    }

    public void release() {
        autoStart = false;
    }
}
