/*
 * Stand-in for the gateway toolkit's GatewayToolConfigFactory. The stand-in has no parser
 * configurations, only the mapping configurations of ConfigRegistry.
 */
package com.mks.gateway.tool.config;

import com.mks.gateway.mapper.ItemMapperSession;

import java.util.ArrayList;
import java.util.List;

public final class GatewayToolConfigFactory {
    private GatewayToolConfigFactory() {
    }

    public static List<String> getParserConfigurations(ItemMapperSession session, String parserName) {
        return new ArrayList<String>();
    }
}
