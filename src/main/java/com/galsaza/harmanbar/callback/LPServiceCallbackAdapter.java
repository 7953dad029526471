/*
 * Gives every LPServiceCallback method an empty body, so a subclass overrides only the events it
 * needs, as MainApplication does for add and remove.
 */
package com.galsaza.harmanbar.callback;

import com.zentalia.bonjour.model.ZentaLiaService;
import com.zentalia.bonjour.presenter.LPServiceCallback;

/**
 * 空实现LPServiceCallback的所有接口
 *
 */

public abstract class LPServiceCallbackAdapter implements LPServiceCallback {
    @Override
    public void LPServiceAdd(ZentaLiaService item) {

    }

    @Override
    public void LPServiceReady(ZentaLiaService item) {

    }

    @Override
    public void LPServiceUpdate(ZentaLiaService item) {

    }

    @Override
    public void LPServiceRemove(ZentaLiaService item) {

    }
}
