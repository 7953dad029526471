/*
 * Prepares a ConnectionManager "ConnectionComplete" invocation for the given connection ID.
 * Handling of the result is left to subclasses.
 */
package org.teleal.cling.support.connectionmanager.actions;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

public abstract class ConnectionCompleteCallback extends ActionCallback {
    public ConnectionCompleteCallback(Service service, int connectionId) {
        this(service, null, connectionId);
    }

    protected ConnectionCompleteCallback(Service service, ControlPoint controlPoint, int connectionId) {
        super(new ActionInvocation(service.getAction("ConnectionComplete")), controlPoint);
        // The ID is boxed to an Integer because setInput takes an object value.
        getActionInvocation().setInput("ConnectionID", Integer.valueOf(connectionId));
    }
}
