/*
 * Listens through a StopUdpListener on port 5789 for a stop message that names this phone's IP,
 * and on a match halts EasyLink. The listener loop and one task per datagram share the same cached
 * pool. A synchronized handler with a running flag makes the stop act once, until enable() or
 * run() re-arms it.
 */
package com.zentalia.easylink.stopeasylink.online;

import android.content.Context;

import com.zentalia.easylink.EasylinkLog;
import com.wiimu.util.EZLink;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StopReceiveThread extends Thread {
    Context context;
    private boolean running = true;//控制发送回应代理线程的逻辑流向
    StopUdpListener listener;
    ExecutorService executor = Executors.newCachedThreadPool();

    public StopReceiveThread(Context context) {
        this.context = context;
    }

    private synchronized void handleStopRequest(String content) {
        if (!isRunning()) {
            return;
        }
        // Trimming removes the NUL characters from the unused part of the 640-byte buffer, since
        // getData returns the whole array.
        content = content.trim();
        EasylinkLog.logVerbose("received----for5789---" + content);
        if (content.startsWith("STOP_EZLINK")) {
            try {
                String[] argus = content.split(":");
                String ip = argus[1].trim();
                String myIp = IpHelper.getLocalIp(context);
                EasylinkLog.logVerbose("received-- to compare ip " + ip + "," + myIp);
                // Only a stop addressed to this device's own local IP acts. The flag is cleared
                // first so that queued packets return early; then the socket is closed,
                // EZLink.stop is called and observers are told.
                if (ip.equals(myIp)) {
                    //设置标志位
                    setRunning(false);
                    //停止5789端口监听
                    stopListening();
                    EZLink.stop();
                    //通知停止easyLink
                    DeviceOnlineHandler.getInstance().notifyStopEasyLink();
                    EasylinkLog.logVerbose("received--" + ip + "," + content);
                }
            } catch (Exception e) {
            }

        }
    }

    private ExecutorService getExecutor() {
        return executor;
    }

    public StopUdpListener getUdpListener() {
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
                handleStopRequest(content);
            }
        });
    }

    public void startListening(InetAddress host) {
        listener = new StopUdpListener();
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

    public void stopListening() {
        getUdpListener().stop();
    }

    @Override
    public void run() {
        super.run();
        enable();
    }

}
