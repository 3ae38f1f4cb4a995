/*
 * Stand-in for the client library's CmdRunner: runs commands against the server stand-in, with
 * defaults used where a command has no hostname, port, user or password option.
 */
package com.mks.api;

import com.mks.api.response.APIException;
import com.mks.api.response.Response;

public class CmdRunner {
    private final Session session;
    private String hostname;
    private int port;
    private String username;
    private String password;

    CmdRunner(Session session) {
        this.session = session;
    }

    public Response execute(Command cmd) throws APIException {
        return StandInServer.execute(session, this, cmd);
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

    public String getDefaultHostname() {
        return hostname;
    }

    public int getDefaultPort() {
        return port;
    }

    public String getDefaultUsername() {
        return username;
    }

    /**
     * This does nothing, so execute still works afterwards. In the client library, release frees
     * the runner.
     */
    public void release() throws APIException {
    }
}
