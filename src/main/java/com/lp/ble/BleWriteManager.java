/*
 * Serializes writes to one characteristic of one device so that each command is sent only after
 * the previous one finishes. enqueueWrite posts the data to a private HandlerThread, which appends
 * it to a queue and starts sending when the queue was empty. The command stays at the head while
 * FastBle writes it in packets. When the last packet succeeds or any packet fails, the callback
 * posts a finished message; the handler then removes the head and sends the next command.
 * Per-command listeners are kept in a map until their command finishes, and release stops the
 * thread.
 */
package com.lp.ble;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.exception.OtherException;
import com.lp.ble.utils.BLEHexUtils;
import com.lp.ble.utils.BLELog;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 请求串行化管理类.
 */
public class BleWriteManager {
    private static final String TAG = "RequestManger";

    private BleDevice device;
    private String serviceUuid = "";
    private String characteristicUuid = "";
    /**
     * The head is the command in flight; only the handler thread removes it, and only after that
     * command finishes.
     */
    private Queue<byte[]> pendingWrites;
    /**
     * The listener of each queued command, keyed by the queued array itself (arrays compare by identity).
     */
    private final Map<byte[], BLEWriteListener> writeListeners = new ConcurrentHashMap<>();
    private final static int MSG_WRITE_FINISHED = 51;
    private final static int MSG_WRITE_DATA = 52;

    private int writeCount;
    private final static int WRITE_RETRY_LIMIT = 5;


    private Handler handler;
    private HandlerThread handlerThread;

    public BleWriteManager(BleDevice device, String serviceUUID, String characteristicUUID) {
        this.device = device;
        this.serviceUuid = serviceUUID;
        this.characteristicUuid = characteristicUUID;

        pendingWrites = new ConcurrentLinkedQueue<>();

        // The queue changes on this one thread; the write callbacks read it from the library's thread.
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Both message kinds run on handlerThread, so queue changes happen one at a time
                // and in order.
                if (msg.what == MSG_WRITE_FINISHED) {
                    // 移除写完的队首数据，处理下一个发送
                    pendingWrites.poll();
                    processNextWrite();
                } else if (msg.what == MSG_WRITE_DATA) {
                    byte[] data = (byte[]) msg.obj;
                    // 写入数据
                    if (pendingWrites.size() == 0) {
                        pendingWrites.offer(data);
                        processNextWrite();
                    } else {
                        pendingWrites.offer(data);
                    }
                }
            }
        };
    }

    private String getTag() {
        if (device == null) {
            return TAG;
        } else {
            // The MAC in the tag separates the log lines of managers for different devices.
            return TAG + " [" + device.getMac() + "] ";
        }
    }

    private void processNextWrite() {
        if (pendingWrites == null) {
            return;
        }

        BLELog.logInfo(getTag(), "writeRequest:   " + pendingWrites);

        // peek rather than poll: the head stays queued while it is written, so new data queues
        // behind it instead of being sent at once.
        byte[] data = pendingWrites.peek();

        if (data == null) {
            BLELog.logError(getTag(), "writeRequest data is empty");
            return;
        }

        writeCharacteristic(data, true, false, BLEManager.getInstance().getTimeout(), new BleWriteCallback() {
            private void onWriteFinished() {
                // 写完后（最后一包成功或失败）由 handler 线程移除队首数据，并处理下一个
                writeListeners.remove(data);

                BLELog.logInfo(getTag(), "onWriteFinished:" + pendingWrites);

                // The head is removed on the handler thread, not on the library's callback thread,
                // which keeps every queue change on one thread.
                handler.sendMessage(handler.obtainMessage(MSG_WRITE_FINISHED));
            }

            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                BLELog.logInfo(getTag(), data + " onWriteSuccess current:" + current + "  total:" + total + "  justWrite:" + BLEHexUtils.toHexString(justWrite));
                // Looked up before onWriteFinished removes the map entry, so the last success or a
                // failure still reaches the listener.
                BLEWriteListener listener = writeListeners.get(data);
                // For a three-packet write, current 1 and 2 only notify the listener; current 3
                // finishes the command and moves the queue on.
                if (current >= total) {
                    onWriteFinished();
                }
                if (listener != null) {
                    listener.onWriteSuccess(current, total, justWrite);
                }
            }

            @Override
            public void onWriteFailure(BleException exception) {
                BLELog.logError(getTag(), data + " onWriteFailure:" + exception.getDescription());
                BLEWriteListener listener = writeListeners.get(data);
                // A failure on any packet finishes the whole command, and the next command is sent
                // without retrying this one.
                onWriteFinished();
                if (listener != null) {
                    listener.onWriteFailure(new Exception(exception.getDescription()));
                }
            }
        });
    }

    /**
     * 把发送的数据通过handler消息通道串行化
     */
    public void enqueueWrite(byte[] data, BLEWriteListener listener) {

        BLELog.logInfo(getTag(), "write: " + data);
        // Without a listener the data is still queued, only with no per-command callback. The same
        // array queued twice shares one map entry, which the first finish removes.
        if (data != null && listener != null) {
            writeListeners.put(data, listener);
        }

        Message msg = handler.obtainMessage(MSG_WRITE_DATA);
        msg.obj = data;
        handler.sendMessage(msg);
    }

    /**
     * 向下主要发送数据
     *
     * @param data     数据源
     * @param split    是否分包
     * @param sendNext 是否发送下一包
     * @param timeOut  超时时长
     * @param callback 回调
     */
    private void writeCharacteristic(byte[] data, boolean split, boolean sendNext, long timeOut, BleWriteCallback callback) {
        // When the device or either UUID is missing, the method returns without calling the
        // callback, so no finished message is sent and the head stays queued.
        if (device == null || TextUtils.isEmpty(serviceUuid) || TextUtils.isEmpty(characteristicUuid)) {
            BLELog.logError(getTag(), "writeCharacteristic return" );
            return;
        }

        if (callback == null) {
            throw new IllegalArgumentException("BleWriteCallback can not be Null!");
        }
        if (data == null) {
            BLELog.logError(getTag(), "data is Null!" );
            callback.onWriteFailure(new OtherException("data is Null!"));
            return;
        }

        BleManager.getInstance().write(device, serviceUuid, characteristicUuid, data, split, sendNext, timeOut, callback);
    }

    public void release() {
        // Messages still pending are dropped, so queued commands that were not sent yet are
        // discarded.
        handlerThread.quit();
        handler.removeCallbacksAndMessages(null);
    }
}
