/*
 * Stand-in for the gateway toolkit's ConfigRegistry: the mapping configurations named in the server
 * stand-in's store.
 */
package com.mks.gateway.mapper.config;

import com.mks.api.StandInServer;
import com.mks.gateway.mapper.ItemMapperException;
import com.mks.gateway.mapper.ItemMapperSession;

import java.util.ArrayList;
import java.util.Collection;

public final class ConfigRegistry {
    private static ItemMapperSession session;

    private ConfigRegistry() {
    }

    public static synchronized void initialize(ItemMapperSession mapperSession) {
        session = mapperSession;
    }

    public static synchronized Collection<String> getMappingConfigIds() throws ItemMapperException {
        if (session == null) {
            throw new ItemMapperException("The configuration registry is not initialized");
        }
        return new ArrayList<String>(StandInServer.mappings());
    }

    public static ItemMapperConfig getMappingConfig(String name) throws ItemMapperException {
        if (!getMappingConfigIds().contains(name)) {
            throw new ItemMapperException("Unknown mapping configuration: " + name);
        }
        return new ItemMapperConfig(name);
    }
}
