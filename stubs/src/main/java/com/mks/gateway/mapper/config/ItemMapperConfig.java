/*
 * Stand-in for the gateway toolkit's ItemMapperConfig: a mapping configuration by name.
 */
package com.mks.gateway.mapper.config;

public class ItemMapperConfig {
    private final String id;

    ItemMapperConfig(String id) {
        this.id = id;
    }
}
