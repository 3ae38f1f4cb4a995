/*
 * Stand-in for the gateway toolkit's ItemMapperSession: a client session with the defaults that the
 * mapper's commands run with.
 */
package com.mks.gateway.mapper;

import com.mks.api.CmdRunner;
import com.mks.api.Session;
import com.mks.api.response.APIException;

public class ItemMapperSession {
    private final String integrationID;
    private final Session session;
    private String hostname;
    private int port;
    private String username;
    private String password;

    private ItemMapperSession(String integrationID, Session session) {
        this.integrationID = integrationID;
        this.session = session;
    }

    public static ItemMapperSession createSession(String integrationID, Session session) {
        return new ItemMapperSession(integrationID, session);
    }

    public void setDefaultHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setDefaultPort(int port) {
        this.port = port;
    }

    public void setDefaultUsername(String username) {
        this.username = username;
    }

    public void setDefaultPassword(String password) {
        this.password = password;
    }

    /** A runner of the session with this session's defaults. */
    public CmdRunner createCmdRunner() throws ItemMapperException {
        try {
            CmdRunner runner = session.createCmdRunner();
            runner.setDefaultHostname(hostname);
            runner.setDefaultPort(port);
            runner.setDefaultUsername(username);
            runner.setDefaultPassword(password);
            return runner;
        } catch (APIException e) {
            throw new ItemMapperException(integrationID + ": " + e.getMessage(), e);
        }
    }
}
