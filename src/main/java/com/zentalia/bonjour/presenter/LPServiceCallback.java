package com.zentalia.bonjour.presenter;

import com.zentalia.bonjour.model.ZentaLiaService;

/**
 * What a discovery engine reports about the services it finds.
 */
public interface LPServiceCallback {
    void LPServiceAdd(ZentaLiaService item);

    /**
     * Ready and update have no separate callback interface; only this one hears them.
     */
    void LPServiceReady(ZentaLiaService item);

    void LPServiceUpdate(ZentaLiaService item);

    void LPServiceRemove(ZentaLiaService item);
}
