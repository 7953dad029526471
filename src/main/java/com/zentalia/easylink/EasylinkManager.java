/*
 * Coordinates one Easylink provisioning run and reports the device that comes online. The
 * constructor starts a match-listening thread and configures an EasylinkSender. startEasylink
 * registers this object with the DeviceOnlineHandler singleton, starts a fresh stop-listening
 * thread and hands the password to the sender. Notifications then arrive through update: a stop
 * request halts the sender, and the first device-online notification ends the run and passes the
 * data to the callback that fits the static productType. release removes the registration and
 * stops the stop thread, the sender and the match thread.
 */
package com.zentalia.easylink;

import android.content.Context;

import com.zentalia.easylink.matcheasylink.probe.MatchReceiveThread;
import com.zentalia.easylink.matcheasylink.probe.ProductType;
import com.zentalia.easylink.matcheasylink.probe.ResponseParser;
import com.zentalia.easylink.stopeasylink.online.DeviceOnlineHandler;
import com.zentalia.easylink.stopeasylink.online.StopReceiveThread;
import com.wiimu.util.EZLink;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

public class EasylinkManager implements Observer {

    Context context;
    EasylinkSender sender;
    StopReceiveThread stopTask;
    MatchReceiveThread matchTask;
    /**
     * Static, so every manager shares it. Each constructor resets it to ALIBABA, overriding any
     * earlier setProductType.
     */
    public static ProductType productType;
    IMuzoEzlinkCallback muzoCallback = null;
    IProvisionCallback provisionCallback = null;
    /**
     * Lets only the first device-online notification of a run reach the callbacks; startEasylink
     * resets it.
     */
    AtomicBoolean notified = new AtomicBoolean(false);


    public EasylinkManager(Context context) {
        productType = ProductType.ALIBABA;
        this.context = context;
        // Started here, before any startEasylink, and only enabled once a run begins.
        matchTask = new MatchReceiveThread(context);
        matchTask.startListening(null);
        matchTask.start();

        setupSender();
    }


    private void setupSender() {
        sender = new EasylinkSender();
        // The sender raises values below its minimum of 8 to 8, so 200 passes unchanged.
        sender.setStepCount(200);

        sender.setListener(new OnLinkingListener() {
            @Override
            public void onStart() {
                EasylinkLog.logVerbose("easylink onStart");
            }

            @Override
            public void onSending(int elapsedMillis, int durationMillis) {
                EasylinkLog.logVerbose(elapsedMillis + "----" + durationMillis + " ,每次的时间：" + sender.getSendMillis());
            }

            @Override
            public void onLinkCompleted(String ssid, String uuid) {
                EasylinkLog.logVerbose("easylink onLinkCompleted" + ssid + " , " + uuid);
            }

            @Override
            public void onStop() {
                EasylinkLog.logVerbose("easylink onStop");
            }

            // A timeout stops the stop-listener and fails whichever of the two callbacks are set.
            @Override
            public void onTimeout() {
                EasylinkLog.logVerbose("easylink onTimeout");
                if (stopTask != null) {
                    stopTask.stopListening();
                }
                if (provisionCallback != null) {
                    provisionCallback.fail("easylink onTimeout");
                }
                if (muzoCallback != null) {
                    muzoCallback.failed(new Exception("easylink onTimeout"));
                }
            }

            @Override
            public void onSendFailure(Exception e) {
                EasylinkLog.logVerbose("easylink onSendFailure" + e.getMessage());
            }
        });
    }

    public void setMuzoCallback(IMuzoEzlinkCallback callback) {
        this.muzoCallback = callback;
    }

    /**
     * Ignored while productType is MAINMUZO, so set the product type first.
     */
    public void setProvisionCallback(IProvisionCallback callback) {
        if (isNotMainMuzo()) {
            this.provisionCallback = callback;
        }
    }

    public void setProductType(ProductType type) {
        EasylinkManager.productType = type;
    }

    /**
     * If Wi-Fi is not enabled, the sender throws IllegalArgumentException after this manager has
     * already registered and started the stop thread.
     */
    public void startEasylink(final String password) {
        DeviceOnlineHandler.getInstance().addObserver(this);
        stopTask = new StopReceiveThread(context);
        stopTask.startListening(null);
        stopTask.start();
        notified.set(false);

        matchTask.enable();
        sender.startEasylink(context, password);
    }



    public boolean isNotMainMuzo() {
        return productType != ProductType.MAINMUZO;
    }

    public void stopMatch() {
        if (matchTask != null) {
            matchTask.stopListening();
        }
    }

    public void stopSender() {
        if (sender != null) {
            sender.stop();
        }
    }

    public void stopStopTask() {
        if (stopTask != null) {
            stopTask.stopListening();
        }
    }



    /**
     * Call when finished, because the match thread started in the constructor keeps listening
     * until here or stopMatch.
     */
    public void release() {
        DeviceOnlineHandler.getInstance().deleteObserver(this);
        stopStopTask();
        stopSender();
        stopMatch();

        EZLink.a();
    }


    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof DeviceOnlineHandler.Notification) {
            DeviceOnlineHandler.Notification notification = (DeviceOnlineHandler.Notification) arg;
            DeviceOnlineHandler.NotifyType type = notification.getType();

            if (type == DeviceOnlineHandler.NotifyType.STOP_EASY_LINK) {
                if (sender != null) {
                    sender.stop();
                }

            } else if (type == DeviceOnlineHandler.NotifyType.DEVICE_ON_LINE) {
                // Unchecked cast: the notification's data must be a string-keyed map.
                Map<String, Object> data = (Map<String, Object>) notification.getData();

                if (notified.get()) {
                    return;
                }
                // Deregistering right after setting the flag keeps later notifications from
                // repeating the teardown.
                notified.set(true);

                DeviceOnlineHandler.getInstance().deleteObserver(this);

                if (sender != null) {
                    sender.stop();
                }

                if (stopTask != null) {
                    stopTask.stopListening();
                }

                // Non-MAINMUZO types receive the data as a JSON string, while MAINMUZO receives
                // the raw map.
                if (productType != ProductType.MAINMUZO) {
                    String json = ResponseParser.toJsonString(data);
                    EasylinkLog.logVerbose("received-- notify device online--" + json);
                    if (provisionCallback != null) {
                        provisionCallback.success(json);
                    }


                } else {
                    if (muzoCallback != null) {
                        muzoCallback.success(data);
                    }
                }

            }
        }
    }
}
