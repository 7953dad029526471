package com.zentalia.bonjour.presenter;

import com.zentalia.bonjour.model.ZentaLiaService;

/**
 * Told of each service LPServiceManager removes.
 */
public interface LPServiceRemoveCallback {
    /**
     * Called only while its manager is started, after that manager's
     * LPServiceCallback.LPServiceRemove.
     */
    void LPServiceRemove(ZentaLiaService service);
}
