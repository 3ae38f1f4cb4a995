/*
 * Stand-in for the gateway toolkit's ItemMapperEventListener: told of the items that a mapper makes.
 */
package com.mks.gateway.mapper;

public abstract class ItemMapperEventListener {
    private final String integrationId;

    public ItemMapperEventListener(String integrationId) {
        this.integrationId = integrationId;
    }

    public abstract void eventOccurred(ItemMapperEvent event);
}
