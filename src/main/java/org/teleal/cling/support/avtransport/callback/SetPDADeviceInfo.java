/*
 * Builds a UPnP "SetPDAClientCfg" action invocation that carries client credentials and host
 * settings to a device service. The caller then runs it through a control point. Both shortcut
 * public constructors funnel into the eight-argument constructor, which fills every input of the
 * action, and they use instance 0. Success does nothing here, and subclasses supply failure
 * handling.
 */
package org.teleal.cling.support.avtransport.callback;

import com.android.wiimu.model.pda.LWAAccountParam;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UnsignedIntegerFourBytes;

public abstract class SetPDADeviceInfo extends ActionCallback {
    /**
     * Wraps an invocation that is already prepared and sets no inputs, so the caller must have
     * filled them.
     */
    protected SetPDADeviceInfo(ActionInvocation actionInvocation) {
        super(actionInvocation);
    }

    protected SetPDADeviceInfo(ActionInvocation actionInvocation, ControlPoint controlPoint) {
        super(actionInvocation, controlPoint);
    }

    /**
     * Unpacks the account parameter object into the full constructor with instance 0. Its endpoint
     * becomes the "hostId" input.
     */
    public SetPDADeviceInfo(Service service, LWAAccountParam accountParam) {
        this(service, new UnsignedIntegerFourBytes(0L), accountParam.getClientId(), accountParam.getEndPoint(),
                accountParam.getCertificateCrt(), accountParam.getPrivateKey(), accountParam.getZentalia_account_info(),
                accountParam.getZentaliaHostInfo());
    }


    /**
     * Same as the full constructor with instance 0, but zentaliaHostInfo is sent as an empty
     * string.
     */
    public SetPDADeviceInfo(Service service, String clientId, String hostId, String certificateCrt, String privateKey, String zentaliaAccountInfo) {
        this(service, new UnsignedIntegerFourBytes(0L), clientId, hostId, certificateCrt, privateKey, zentaliaAccountInfo, "");
    }

    /**
     * The service must define a "SetPDAClientCfg" action. Each argument is set as one named input,
     * so zentaliaAccountInfo travels under the name "zentalia_account_info".
     */
    public SetPDADeviceInfo(Service service, UnsignedIntegerFourBytes instance, String clientId, String hostId, String certificateCrt, String privateKey, String zentaliaAccountInfo, String zentaliaHostInfo) {
        super(new ActionInvocation(service.getAction("SetPDAClientCfg")));
        getActionInvocation().setInput("InstanceID", instance);
        getActionInvocation().setInput("clientId", clientId);
        getActionInvocation().setInput("hostId", hostId);
        getActionInvocation().setInput("certificateCrt", certificateCrt);
        getActionInvocation().setInput("privateKey", privateKey);
        getActionInvocation().setInput("zentalia_account_info", zentaliaAccountInfo);
        getActionInvocation().setInput("zentaliaHostInfo", zentaliaHostInfo);
    }

    /**
     * Nothing is read back on success, so a subclass that needs confirmation must override this.
     */
    @Override
    public void success(ActionInvocation actionInvocation) {
    }
}
