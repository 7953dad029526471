/*
 * Static wrappers that drive play-queue actions on a device through the shared play-queue helper,
 * with one composite flow that creates a queue, starts it and adds tracks. Most methods forward
 * their arguments and callback, and they report any exception thrown during the call through
 * reportError. Some methods also print the stack trace first. The composite flow chains calls
 * through anonymous callbacks: the next steps start only after the device confirms that the queue
 * exists.
 */
package com.zentalia.player.playqueue;

import com.android.wiimu.model.WiimuQueueLoopMode;
import com.android.wiimu.upnp.IWiimuActionCallback;
import com.android.wiimu.upnp.impl.WiimuUpnpActionCaller;
import com.zentalia.player.action.DlnaDevicePlayer;

import java.util.Map;

import org.teleal.cling.model.meta.Device;

public class PlayQueueCommands extends DlnaDevicePlayer {
    public static void setQueueLoopMode(WiimuQueueLoopMode loopMode, Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getPlayQueueHelper().setQueueLoopMode(loopMode, device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);

        }
    }

    /**
     * Unlike appendTracksInQueue, this also passes a queue id and an insert position to the
     * helper. Neither value is checked here.
     */
    public static void appendTracksInQueueEx(String metaData, int queueId, int position, Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getPlayQueueHelper().appendTracksInQueueEx(metaData, queueId, position, device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }

    /**
     * The parameters are final only because of the Java rules for anonymous classes. This method
     * uses none itself.
     */
    public static void playQueueWithIndex(final String queueName, final int startIndex, final Device device, final IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getPlayQueueHelper().playQueueWithIndex(queueName, startIndex, device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }

    public static void appendTracksInQueue(String metaData, Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getPlayQueueHelper().appendTracksInQueue(metaData, device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }

    public static void browseQueueUsbDisk(Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getPlayQueueHelper().browseQueueUSBDisk(device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }

    /**
     * The public order is device then queueId, while the helper takes queueId first.
     */
    public static void browseQueue(Device device, String queueId, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getPlayQueueHelper().browseQueue(queueId, device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }

    /**
     * Nothing after createQueue runs until its callback fires. The listener hears about the
     * creation only when it fails; otherwise it gets the outcome of the play step.
     */
    public static void createQueueAndAppend(final Device device, final String queueName, final String metaData, final String accountId, final int startIndex, final IWiimuActionCallback listener) {
        try {
            WiimuUpnpActionCaller.getPlayQueueHelper().createQueue(queueName, device, new IWiimuActionCallback() {
                @Override
                public void success(Map actionParam) {
                    // Play is requested before append, and append does not wait for play to
                    // finish. The two requests may be handled in either order. The value passed as
                    // accountId is the queue name given to playQueueWithIndex.
                    playQueueWithIndexForwarding(device, accountId, startIndex, listener);
                    // Append results are discarded, so the listener never learns whether the
                    // tracks were added.
                    appendTracksSilently(device, metaData);
                }

                @Override
                public void failure(Exception e) {
                    // If creation fails, neither play nor append is attempted.
                    if (listener != null) {
                        listener.failure(e);
                    }
                }
            });
        } catch (Exception e) {
            // A synchronous exception from createQueue is only printed here, and the listener is
            // not called on this path.
            e.printStackTrace();
        }

    }

    public static void getUserFavorites(Device device, String userName, String serviceId,String uniqueId, IWiimuActionCallback wiimuActionCallback) {
        try {
            WiimuUpnpActionCaller.getPlayQueueHelper().getUserFavorites(device, userName,serviceId,uniqueId, wiimuActionCallback);
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e, wiimuActionCallback);
        }
    }

    /**
     * The password is passed straight to the helper. It is not logged or kept here.
     */
    public static void getUserLogin(Device device, String userName, String password, String serviceId, String region, IWiimuActionCallback wiimuActionCallback) {
        try {
            WiimuUpnpActionCaller.getPlayQueueHelper().getUserLogin(device, userName, password, serviceId, region, wiimuActionCallback);
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e, wiimuActionCallback);
        }

    }

    /**
     * The start index and track count are forwarded without range checks, so the device decides
     * what happens with out-of-range or zero values.
     */
    public static void removeTracksInQueue(String queueId, int startIndex, int tracksCount, Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getPlayQueueHelper().removeTracksInQueue(queueId, startIndex, tracksCount, device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }

    }

    public static void backupQueue(String queueName, Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getPlayQueueHelper().backupQueue(queueName, device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }

    public static void getQueueLoopMode(Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getPlayQueueHelper().getQueueLoopMode(device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }

    /**
     * append tracks in queue without callback
     */
    private static void appendTracksSilently(Device device, String metaData) {
        // Both callbacks are empty. appendTracksInQueue already catches helper exceptions and
        // reports them to this no-op callback, so the outer catch sees only what escapes that.
        try {
            appendTracksInQueue(metaData, device, new IWiimuActionCallback() {
                @Override
                public void success(Map actionParam) {
                }

                @Override
                public void failure(Exception e) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * play queue and forward the callback
     */
    private static void playQueueWithIndexForwarding(Device device, String queueId, int startIndex, final IWiimuActionCallback listener) {
        // The wrapper adds a null check on listener, so the callers and playQueueWithIndex can
        // always pass a non-null callback. Helper exceptions reach the wrapper's failure through
        // reportError, so failure is reported once whichever path it takes.
        try {
            playQueueWithIndex(queueId, startIndex, device, new IWiimuActionCallback() {
                @Override
                public void success(Map actionParam) {
                    if (listener != null) {
                        listener.success(actionParam);
                    }
                }

                @Override
                public void failure(Exception e) {
                    if (listener != null) {
                        listener.failure(e);
                    }
                }
            });
        } catch (Exception e) {
            // This catch handles only exceptions thrown outside playQueueWithIndex's own try
            // block.
            if (listener != null) {
                listener.failure(e);
            }
        }
    }

    public static void getUserInfo(Device device, String serviceId, IWiimuActionCallback wiimuActionCallback) {
        try {
            WiimuUpnpActionCaller.getPlayQueueHelper().getUserInfo(device, serviceId, wiimuActionCallback);
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e, wiimuActionCallback);
        }
    }

    public static void createQueue(String queueName, Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getPlayQueueHelper().createQueue(queueName, device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }

    public static void getUserLogout(Device device, String queueId, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getPlayQueueHelper().getUserLogout(device, queueId, actionCallback);
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e, actionCallback);
        }
    }

    /**
     * Deletion goes by queue name, the same key that createQueue and backupQueue take.
     */
    public static void deleteQueue(String queueName, Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getPlayQueueHelper().deleteQueue(queueName, device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }

    /**
     * The policy string comes first in the helper call, unlike in this method's signature.
     */
    public static void setQueuePolicy(Device device, String keyMapPolicy, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getPlayQueueHelper().setQueuePolicy(keyMapPolicy, device, actionCallback);
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e, actionCallback);
        }
    }

    /**
     * The helper takes the device before the queue name, which is the reverse of this method's
     * order.
     */
    public static void getQueueIndex(String queueName, Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getPlayQueueHelper().getQueueIndex(device, queueName, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }
    }

    /**
     * The queue id is forwarded as given. Its format is decided by the helper and the device.
     */
    public static void replaceQueue(String queueId, Device device, IWiimuActionCallback actionCallback) {
        try {
            WiimuUpnpActionCaller.getPlayQueueHelper().replaceQueue(queueId, device, actionCallback);
        } catch (Exception e) {
            reportError(e, actionCallback);
        }

    }
}
