package org.teleal.cling.support.avtransport.callback;

import com.android.wiimu.model.pda.LWAAccountParam;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UnsignedIntegerFourBytes;

/**
 * Action callback for the SetPDAClientCfg action. It only fills in the inputs, and its success
 * handler does nothing.
 */
public abstract class SetPDADeviceInfo extends ActionCallback {
    protected SetPDADeviceInfo(ActionInvocation actionInvocation) {
        super(actionInvocation);
    }

    protected SetPDADeviceInfo(ActionInvocation actionInvocation, ControlPoint controlPoint) {
        super(actionInvocation, controlPoint);
    }

    /**
     * Copies the account fields into the action inputs. The end point is sent as "hostId", and the
     * instance is always 0.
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
    public SetPDADeviceInfo(Service service, String str, String str2, String str3, String str4, String str5) {
        this(service, new UnsignedIntegerFourBytes(0L), str, str2, str3, str4, str5, "");
    }

    public SetPDADeviceInfo(Service service, UnsignedIntegerFourBytes instance, String str, String str2, String str3, String str4, String str5, String str6) {
        // The service must declare SetPDAClientCfg. Every input below is set on that action's
        // invocation.
        super(new ActionInvocation(service.getAction("SetPDAClientCfg")));
        getActionInvocation().setInput("InstanceID", instance);
        getActionInvocation().setInput("clientId", str);
        getActionInvocation().setInput("hostId", str2);
        getActionInvocation().setInput("certificateCrt", str3);
        getActionInvocation().setInput("privateKey", str4);
        getActionInvocation().setInput("zentalia_account_info", str5);
        getActionInvocation().setInput("zentaliaHostInfo", str6);
    }

    @Override
    public void success(ActionInvocation actionInvocation) {
    }
}
