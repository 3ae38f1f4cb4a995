/*
 * Stand-in for the client library's Session. A session with a user was connected by a server
 * integration point; the client's common session has none and relies on "connect".
 */
package com.mks.api;

import com.mks.api.response.APIException;

import java.io.IOException;

public class Session {
    private final String user;
    private final String password;
    private boolean released = false;

    Session(String user, String password) {
        this.user = user;
        this.password = password;
    }

    String getUser() {
        return user;
    }

    public CmdRunner createCmdRunner() throws APIException {
        if (released) {
            throw new APIException("The session was released");
        }
        CmdRunner runner = new CmdRunner(this);
        runner.setDefaultUsername(user);
        runner.setDefaultPassword(password);
        return runner;
    }

    public void release() throws IOException, APIException {
        released = true;
    }
}
