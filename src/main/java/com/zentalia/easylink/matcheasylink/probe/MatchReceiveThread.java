/*
 * Receives pairing replies from a MatchUdpListener and reports the first valid one. startListening
 * binds the listener and runs its receive loop on the cached pool. The loop hands each datagram to
 * dispatchPacket, which decodes it on another pool thread for handleResponse. There ResponseParser
 * checks the text, and the first accepted map clears the running flag, sends the stop request to
 * that device and notifies DeviceOnlineHandler observers; later packets are dropped until enable()
 * or run() sets the flag again.
 */
package com.zentalia.easylink.matcheasylink.probe;

import android.content.Context;

import com.zentalia.easylink.EasylinkLog;
import com.zentalia.easylink.stopeasylink.online.DeviceOnlineHandler;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 配对easyLink 接收消息
 */

public class MatchReceiveThread extends Thread {
    private boolean running = true;//控制发送回应代理线程的逻辑流向
    MatchUdpListener listener;
    Context context;
    ExecutorService executor = Executors.newCachedThreadPool();

    public MatchReceiveThread(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that packets decoded in parallel are judged one at a time; the first
     * accepted reply turns the flag off before another can pass the check, so a device is reported
     * once. The UDP listener keeps running; only stopListening closes it.
     */
    private synchronized void handleResponse(String content) {
        if (!isRunning()) {
            return;
        }
        EasylinkLog.logVerbose("received--" + content);
        Map<String, Object> map = ResponseParser.parseResponse(content);
        EasylinkLog.logVerbose("received-- bufs: " + map);
        if (map != null) {
            setRunning(false);
            EasyLinkStopSender.sendStopRequest(map.get("IP").toString(), map.get("SECURITY_MODE").toString());
            DeviceOnlineHandler.getInstance().notifyDeviceOnline(map);
        }
    }

    private ExecutorService getExecutor() {
        return executor;
    }

    public MatchUdpListener getUdpListener() {
        return listener;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public void dispatchPacket(final DatagramPacket packet) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String content = new String(packet.getData());
                handleResponse(content);
            }
        });
    }

    public void startListening(InetAddress host) {
        listener = new MatchUdpListener();
        try {
            listener.bindSocket(host, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getExecutor().execute(listener);
    }

    public synchronized void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return this.running;
    }

    public void enable() {
        setRunning(true);
    }

    /**
     * Must follow startListening, since the listener is created only there.
     */
    public void stopListening() {
        getUdpListener().stop();
    }

    @Override
    public void run() {
        super.run();
        enable();
    }


}
