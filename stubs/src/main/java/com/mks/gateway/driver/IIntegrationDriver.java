/*
 * Stand-in for the gateway toolkit's IIntegrationDriver: the callbacks that a mapper asks its
 * driver.
 */
package com.mks.gateway.driver;

import com.mks.api.response.ItemModificationException;
import com.mks.gateway.data.ExternalItem;
import com.mks.gateway.data.ITransformer;
import com.mks.gateway.mapper.ConflictDetectionException;
import com.mks.gateway.mapper.config.ItemMapperConfig;
import com.mks.gateway.mapper.merge.StructuralConflictLog;

public interface IIntegrationDriver {

    enum CallbackResponse { IGNORE, ABORT }

    enum StructuralResponse { OVERWRITE, ABORT }

    interface IGatewayDriver {
        ItemMapperConfig getMappingConfiguration();

        boolean enableStructuralMerging();

        String getIntegrationID();

        ITransformer getMappingTransformer();

        CallbackResponse handleConflict(ExternalItem ei, ConflictDetectionException cde);

        CallbackResponse handleError(ExternalItem ei, ItemModificationException ime);

        StructuralResponse handleStructuralConflict(StructuralConflictLog scl);

        boolean publishInteractively(ExternalItem ei);

        boolean useConflictDetection(ExternalItem ei);
    }
}
