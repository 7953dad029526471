/*
 * Requests a device's supported protocols through GetProtocolInfo and hands the parsed sink and
 * source lists to onProtocolInfo. Success reads the two outputs and parses each into
 * ProtocolInfos. Any error is sent into the failure path instead.
 */
package org.teleal.cling.support.connectionmanager.actions;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.VariableValue;
import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.ErrorCode;
import org.teleal.cling.support.model.ProtocolInfos;

public abstract class ProtocolInfoCallback extends ActionCallback {
    public abstract void onProtocolInfo(ActionInvocation actionInvocation, ProtocolInfos sinkProtocolInfos, ProtocolInfos sourceProtocolInfos);

    public ProtocolInfoCallback(Service service) {
        this(service, null);
    }

    protected ProtocolInfoCallback(Service service, ControlPoint controlPoint) {
        super(new ActionInvocation(service.getAction("GetProtocolInfo")), controlPoint);
    }

    @Override
    public void success(ActionInvocation actionInvocation) {
        try {
            VariableValue sinkValue = actionInvocation.getOutput("Sink");
            VariableValue sourceValue = actionInvocation.getOutput("Source");
            // A missing output becomes null rather than an empty list, so onProtocolInfo must
            // accept null on either side.
            ProtocolInfos sinkProtocolInfos = sinkValue != null ? new ProtocolInfos(sinkValue.toString()) : null;
            ProtocolInfos sourceProtocolInfos = sourceValue != null ? new ProtocolInfos(sourceValue.toString()) : null;
            // Exceptions thrown by the subclass handler are also caught below and reported as
            // parse failures.
            onProtocolInfo(actionInvocation, sinkProtocolInfos, sourceProtocolInfos);
        } catch (Exception e) {
            // Marks the invocation failed with ACTION_FAILED, so failure can see a cause. No UPnP
            // response is passed because the device replied normally.
            actionInvocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, "Can't parse ProtocolInfo response: " + e, e));
            failure(actionInvocation, null);
        }
    }
}
