package com.zentalia.bonjour.presenter;

import com.zentalia.bonjour.model.ZentaLiaService;

/**
 * Told of each service LPServiceManager adds.
 */
public interface LPServiceAddCallback {
    /**
     * Called only while its manager is started, after that manager's
     * LPServiceCallback.LPServiceAdd.
     */
    void LPServiceAdd(ZentaLiaService service);
}
