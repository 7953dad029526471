/*
 * Sends rendering-control actions (volume, mute, channel, alarm queues, device info, multi-play
 * slave mask) to one UPnP device. Each action method looks up the device's rendering-control
 * service with WiimuServiceScanner and submits a cling action callback through
 * WiimuUpnpActionCaller.execute. The anonymous callback passes the response output map to the
 * caller's IWiimuActionCallback on success, and on failure passes a WiimuActionFailureException
 * built from the invocation, response and message. A null device or a missing service makes a
 * method return at once and the callback is never called, so callers cannot tell a skipped request
 * from one still in flight. The equalizer, preset and argument-less slave-mask methods throw a
 * no-action exception instead of sending anything.
 */
package com.android.wiimu.upnp.impl;

import com.android.wiimu.model.WiimuBoxChannel;
import com.android.wiimu.upnp.IWiimuActionCallback;
import com.android.wiimu.upnp.IWiimuRenderingControl;

import java.util.HashMap;
import java.util.Map;

import org.teleal.cling.model.action.ActionArgumentValue;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.renderingcontrol.callback.GetChannel;
import org.teleal.cling.support.renderingcontrol.callback.GetControlDeviceInfo;
import org.teleal.cling.support.renderingcontrol.callback.GetMute;
import org.teleal.cling.support.renderingcontrol.callback.GetVolume;
import org.teleal.cling.support.renderingcontrol.callback.MultiPlaySlaveMask;
import org.teleal.cling.support.renderingcontrol.callback.SetChannel;
import org.teleal.cling.support.renderingcontrol.callback.SetMute;
import org.teleal.cling.support.renderingcontrol.callback.SetVolume;
import org.teleal.cling.support.renderingcontrol.callback.alarm.DeleteAlarmQueue;
import org.teleal.cling.support.renderingcontrol.callback.alarm.GetAlarmQueue;
import org.teleal.cling.support.renderingcontrol.callback.alarm.SetAlarmQueue;

public class WiimuRenderingControlImpl implements IWiimuRenderingControl
{

	/**
	 * Time in milliseconds of the last setVolume call that was sent. It starts at 0, so the first
	 * call always passes the throttle, and it is held per instance, so separate instances throttle
	 * separately.
	 */
	long startSetVolume = 0;

    /**
     * The queue name goes to the DeleteAlarmQueue action unchanged. The result comes back only
     * through the callback, which may be null when the caller does not need it.
     */
    @Override
    public void deleteAlarmQueue(final String playQueueName, Device device,final IWiimuActionCallback callback)
    {
		if(device == null)
		{
			return;
		}
		Service service = WiimuServiceScanner.findRenderingControlService(device);
		if(service == null )
		{
			return;
		}
		// The request runs through WiimuUpnpActionCaller, and success or failure reaches the
		// caller's callback from inside the cling callback, not as a return value.
		WiimuUpnpActionCaller.execute(new DeleteAlarmQueue(service, playQueueName) {
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				if (callback != null) {
					callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
				}
			}

			@Override
			public void success(ActionInvocation invocation) {
				if (callback != null) {
					callback.success(invocation.getOutputMap());
				}
			}
		});
    }


    /**
     * Reads the named alarm queue; the caller receives the raw output map and must pick out the
     * arguments itself.
     */
    @Override
    public void getAlarmQueue(final String playQueueName, Device device,final IWiimuActionCallback callback)
    {
		if(device == null)
		{
			return;
		}
		Service service = WiimuServiceScanner.findRenderingControlService(device);
		if(service == null )
		{
			return;
		}
		WiimuUpnpActionCaller.execute(new GetAlarmQueue(service, playQueueName) {
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				if (callback != null) {
					callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
				}
			}

			@Override
			public void success(ActionInvocation invocation) {
				if (callback != null) {
					callback.success(invocation.getOutputMap());
				}
			}
		});
    }


    @Override
    public void getChannel(Device device,final IWiimuActionCallback callback)
    {
		if(device == null)
		{
			return;
		}
		Service service = WiimuServiceScanner.findRenderingControlService(device);
		if(service == null )
		{
			return;
		}
		WiimuUpnpActionCaller.execute(new GetChannel(service) {

			// Left empty: the value is read from the output map in success instead.
			@Override
			public void received(ActionInvocation invocation, int currentChannel) {

			}

			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				if (callback != null) {
					callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
				}
			}

			@Override
			public void success(ActionInvocation invocation) {
				// The GetChannel base class handles the response first, before the caller's
				// callback runs.
				super.success(invocation);
				if (callback != null) {
					Map<String, ActionArgumentValue> outputMap = invocation.getOutputMap();

					// The "CurrentChannel" string is parsed and used as an index into
					// WiimuBoxChannel.values(): "2" selects the third constant. A non-numeric
					// value throws NumberFormatException, and an out-of-range number throws
					// ArrayIndexOutOfBoundsException, before the callback runs.
					ActionArgumentValue currentChannelValue = outputMap.get("CurrentChannel");
					String currentChannel = currentChannelValue.getValue().toString();
					Integer intCurrentChannel = Integer.parseInt(currentChannel);
					Map<String, WiimuBoxChannel> results = new HashMap<String, WiimuBoxChannel>();
					results.put("CurrentChannel", WiimuBoxChannel.values()[intCurrentChannel]);

					// The callback still gets the raw output map, so the caller sees the number,
					// not a WiimuBoxChannel.
					callback.success(outputMap);
				}
			}
		});
    }


    @Override
    public void getControlDeviceInfo(Device device,final IWiimuActionCallback callback)
    {
		if(device == null)
		{
			return;
		}
		Service service = WiimuServiceScanner.findRenderingControlService(device);
		if(service == null )
		{
			return;
		}
		// The device's own UDN string is sent as an action argument alongside the service.
		WiimuUpnpActionCaller.execute(new GetControlDeviceInfo(service,device.getIdentity().getUdn().toString()) {
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				if (callback != null) {
					callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
				}
			}

			@Override
			public void success(ActionInvocation invocation) {
				if (callback != null) {
					callback.success(invocation.getOutputMap());
				}
			}

		});
    }


    /**
     * Needs an existing device and service, then always throws; with a null device or no service
     * it returns quietly instead, so the two outcomes differ.
     */
    @Override
    public void getEqualizer(Device device,final IWiimuActionCallback callback ) throws WiimuActionFailureException
    {
		if(device == null)
		{
			return;
		}
		Service service = WiimuServiceScanner.findRenderingControlService(device);
		if(service == null )
		{
			return;
		}

        throw WiimuActionFailureException.makeNoActionException(" getEqualizer  ", "");

    }


    @Override
    public void getMute(Device device,final IWiimuActionCallback callback )
    {
		if(device == null)
		{
			return;
		}
		Service service = WiimuServiceScanner.findRenderingControlService(device);
		if(service == null )
		{
			return;
		}

		WiimuUpnpActionCaller.execute(new GetMute(service) {
			// Left empty: the mute state reaches the caller only through the output map in
			// success.
			@Override
			public void received(ActionInvocation invocation, final String currentMute) {
			}

			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				if (callback != null) {
					callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
				}
			}

			@Override
			public void success(ActionInvocation invocation) {
				if (callback != null) {
					callback.success(invocation.getOutputMap());
				}
			}
		});
    }


    @Override
    public void getVolume(Device device,final IWiimuActionCallback callback )
    {
		if(device == null)
		{
			return;
		}
		Service service = WiimuServiceScanner.findRenderingControlService(device);
		if(service == null )
		{
			return;
		}
		WiimuUpnpActionCaller.execute(new GetVolume(service) {
			// Left empty, as in getMute; the volume is reported only through the output map.
			@Override
			public void received(ActionInvocation invocation, final int currentVolume) {
			}

			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				if (callback != null) {
					callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
				}
			}

			@Override
			public void success(ActionInvocation invocation) {
				if (callback != null) {
					callback.success(invocation.getOutputMap());
				}
			}

		});
    }


    /**
     * Sends nothing; with a device and service present it throws the no-action exception for
     * listPresets.
     */
    @Override
    public void listPresets(Device device,final IWiimuActionCallback callback ) throws WiimuActionFailureException
    {
		if(device == null)
		{
			return;
		}
		Service service = WiimuServiceScanner.findRenderingControlService(device);
		if(service == null )
		{
			return;
		}

        throw WiimuActionFailureException.makeNoActionException(" listPresets  ", "");

    }


    /**
     * Sends the given slaveMask integer to the device through the MultiPlaySlaveMask action; the
     * overload without a mask throws instead.
     */
    @Override
    public void multiPlaySlaveMask(Device device,int slaveMask,final IWiimuActionCallback callback )
    {
		if(device == null)
		{
			return;
		}
		Service service = WiimuServiceScanner.findRenderingControlService(device);
		if(service == null )
		{
			return;
		}
		WiimuUpnpActionCaller.execute(new MultiPlaySlaveMask(service,slaveMask) {
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				if (callback != null) {
					callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
				}
			}

			@Override
			public void success(ActionInvocation invocation) {
				if (callback != null) {
					callback.success(invocation.getOutputMap());
				}
			}

		});
    }


    /**
     * Overload without a mask: after the device and service checks it throws rather than sending
     * an action.
     */
    @Override
    public void multiPlaySlaveMask(Device device,final IWiimuActionCallback callback ) throws WiimuActionFailureException
    {
		if(device == null)
		{
			return;
		}
		Service service = WiimuServiceScanner.findRenderingControlService(device);
		if(service == null )
		{
			return;
		}

        throw WiimuActionFailureException.makeNoActionException(" multiPlaySlaveMask  ", "");

    }


    /**
     * Same pattern as listPresets: the lookups succeed, then the no-action exception is thrown.
     */
    @Override
    public void selectPreset(Device device,final IWiimuActionCallback callback ) throws WiimuActionFailureException
    {
		if(device == null)
		{
			return;
		}
		Service service = WiimuServiceScanner.findRenderingControlService(device);
		if(service == null )
		{
			return;
		}

        throw WiimuActionFailureException.makeNoActionException(" selectPreset  ", "");

    }


    /**
     * Counterpart of getAlarmQueue; only the queue name is passed to SetAlarmQueue, and any queue
     * contents must already be set on the device.
     */
    @Override
    public void setAlarmQueue(final String playQueueName, Device device,final IWiimuActionCallback callback)
    {
		if(device == null)
		{
			return;
		}
		Service service = WiimuServiceScanner.findRenderingControlService(device);
		if(service == null )
		{
			return;
		}
		WiimuUpnpActionCaller.execute(new SetAlarmQueue(service, playQueueName) {
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				if (callback != null) {
					callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
				}
			}

			@Override
			public void success(ActionInvocation invocation) {
				if (callback != null) {
					callback.success(invocation.getOutputMap());
				}
			}
		});
    }


    @Override
    public void setChannel(WiimuBoxChannel channel, Device device,final IWiimuActionCallback callback )
    {
		if(device == null)
		{
			return;
		}
		Service service = WiimuServiceScanner.findRenderingControlService(device);
		if(service == null )
		{
			return;
		}
		// The channel must be non-null; its toInt value is what goes on the wire.
		int intChannel = channel.toInt();
		WiimuUpnpActionCaller.execute(new SetChannel(service,intChannel) {
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				if (callback != null) {
					callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
				}
			}

			@Override
			public void success(ActionInvocation invocation) {
				if (callback != null) {
					callback.success(invocation.getOutputMap());
				}
			}

		});
    }


    @Override
    public void setEqualizer(String desiredEqualizer, Device device,final IWiimuActionCallback callback ) throws WiimuActionFailureException
    {
		// This method does not check for a null device, and the lookup result is not kept; the
		// exception is thrown whatever the lookup finds.
		WiimuServiceScanner.findRenderingControlService(device);

        throw WiimuActionFailureException.makeNoActionException(" setEqualizer ", " desiredEqualizer");

    }


    @Override
    public void setMute(boolean desiredMute, Device device,final IWiimuActionCallback callback )
    {
		if(device == null)
		{
			return;
		}
		Service service = WiimuServiceScanner.findRenderingControlService(device);
		if(service == null )
		{
			return;
		}
		// The boolean is passed straight to SetMute, and the callback is handled the same way as
		// in the other actions.
		WiimuUpnpActionCaller.execute(new SetMute(service,desiredMute) {
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				if (callback != null) {
					callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
				}
			}

			@Override
			public void success(ActionInvocation invocation) {
				if (callback != null) {
					callback.success(invocation.getOutputMap());
				}
			}

		});
    }


    @Override
    public void setVolume(int desiredVolume, Device device,final IWiimuActionCallback callback )
    {
		if(device == null)
		{
			return;
		}
		Service service = WiimuServiceScanner.findRenderingControlService(device);
		if(service == null )
		{
			return;
		}
		// ignore calls arriving within 150 ms of the previous one
		if(System.currentTimeMillis() - startSetVolume <= 150)
		{
			return;
		}
		// The timestamp is recorded before sending, so the 150 ms window counts from the last
		// accepted call, not from its completion. With calls at 0, 100 and 200 ms, the first is
		// sent, the second is dropped without calling its callback, and the third is sent because
		// 200 − 0 > 150.
		startSetVolume = System.currentTimeMillis();
		WiimuUpnpActionCaller.execute(new SetVolume(service,desiredVolume) {
			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMsg) {
				if (callback != null) {
					callback.failure(WiimuActionFailureException.makeActionException(invocation, operation, defaultMsg));
				}
			}

			@Override
			public void success(ActionInvocation invocation) {
				if (callback != null) {
					callback.success(invocation.getOutputMap());
				}
			}

		});
    }
}
