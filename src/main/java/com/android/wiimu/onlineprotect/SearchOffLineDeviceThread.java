/*
 * While the app is in the foreground, every 10 s it reads a per-SSID history file of devices seen
 * before. It re-announces to the cling router those that neither the SSDP scan map nor the online
 * map knows, then writes the history back. The thread's run only starts a Timer, and each tick
 * hands a CheckIPThread to a bounded pool. CheckIPThread deletes the file and stops if any stored
 * IP lies outside the current network. Otherwise it filters and deduplicates by uuid, injects a
 * built SSDP response for each kept entry, and writes the kept entries plus the onlineDevMap
 * entries.
 */
package com.android.wiimu.onlineprotect;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.onlineprotect.entity.IPScanEntity;
import com.android.wiimu.onlineprotect.utils.IPScanUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.teleal.cling.model.message.IncomingDatagramMessage;
import org.teleal.cling.transport.Router;
import org.teleal.cling.transport.impl.DatagramProcessorImpl;
import org.teleal.cling.transport.spi.DatagramProcessor;

public class SearchOffLineDeviceThread extends Thread {

    private final String TAG = "WiimuSDK";
    private boolean isRunning = false;
    private Timer timer = null;
    /**
     * Replaced by each CheckIPThread run with that run's parsed list and then shrunk in place;
     * concurrent runs share this field.
     */
    private List<IPScanEntity> entityList = new ArrayList<IPScanEntity>();
    private Executor executorService;

    public SearchOffLineDeviceThread() {
        executorService = createDefaultExecutor();
    }

    /**
     * There are 8 core threads, and new tasks queue once all 8 are busy. Threads up to 16 are
     * added only when the 512-slot queue is full, and idle extra threads end after 5 s.
     */
    private Executor createDefaultExecutor() {
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
                8,
                16,
                5,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(512)
        ) {
            @Override
            protected void beforeExecute(Thread t, Runnable r) {
                super.beforeExecute(t, r);
                // Names each worker with its id and the active count at the moment it takes a
                // task.
                t.setName("Thread " + t.getId() + " (Active: " + getActiveCount() + ")");
            }
        };
        // Runs when the queue is full and 16 threads are busy: it empties the queue except for its
        // head, then the DiscardPolicy parent drops the new task. For example, 512 queued checks
        // shrink to 1 and the rejected one is lost.
        threadPool.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                // Read before clear so that the head task can be put back.
                Runnable oldestTask = executor.getQueue().peek();
                BlockingQueue<Runnable> queue = executor.getQueue();
                if (queue != null) {
                    queue.clear();
                    if (oldestTask != null) {
                        queue.add(oldestTask);
                    }
                }
                super.rejectedExecution(r, executor);
            }
        });
        return threadPool;
    }


    private void doWork() {
        WifiManager wifiManager = (WifiManager) ZentaliaManager.getInstance().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            String currentSSID = wifiManager.getConnectionInfo().getSSID().replaceAll("\"", "");//在此去掉SSID前后的引号，避免存储时存出错误的文件名
            // Converts the Wi-Fi integer address to text for the range check in CheckIPThread.
            String currentIP = IPScanUtils.int2Ip(wifiManager.getConnectionInfo().getIpAddress());
            // One history file per SSID, so each network keeps its own device list.
            File scanIPFile = IPScanUtils.getIPScanFile(currentSSID);
            if (executorService != null)
                executorService.execute(new CheckIPThread(scanIPFile, currentSSID, currentIP));
        }


    }

    private void startTimer() {
        timer = new Timer();
        // First tick after 1 s, then every 10 s, on the Timer's own thread.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // No scan runs while the app is in the background.
                if (ZentaliaManager.getInstance().isAppOnForeground()) {
                    doWork();
                }
            }
        }, 1000, 10000);
    }

    private void stopTimer() {
        if (timer != null) timer.cancel();
    }

    @Override
    public void run() {
        // Returns at once; the Timer thread keeps ticking until stopTimer.
        startTimer();
    }

    public void stopWork() {
        isRunning = false;
        stopTimer();
    }

    private class CheckIPThread implements Runnable {
        private File file;
        private String ssid;
        private String ip;

        public CheckIPThread(File file, String ssid, String ip) {
            this.file = file;
            this.ssid = ssid;
            this.ip = ip;
        }

        /**
         * Builds an SSDP search-response style message. LOCATION points to description.xml at the
         * entity IP on port 59152, MAC is added only when known, and USN joins the uuid with the
         * MediaRenderer type. The empty line ends the headers.
         */
        private String getDataPacket(IPScanEntity entity) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("HTTP/1.1 200 OK\r\n");
            buffer.append("CACHE-CONTROL: max-age=1800\r\n");
            buffer.append("LOCATION: http://" + entity.getIp() + ":59152/" + "description.xml\r\n");
            buffer.append("SERVER: Linux/2.6.21\r\n");
            buffer.append("ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n");
            if (!TextUtils.isEmpty(entity.getMac())) {
                buffer.append("MAC: " + entity.getMac().toUpperCase() + "\r\n");
            }
            buffer.append("USN: " + entity.getUuid() + "::urn:schemas-upnp-org:device:MediaRenderer:1\r\n");
            buffer.append("\r\n");

            return buffer.toString();
        }

        /**
         * Each line "a@b" becomes new IPScanEntity(a, b), and lines without @ are skipped. A line
         * such as "a@" throws on array[1] and is skipped by the inner catch. A missing file yields
         * an empty list.
         */
        private List<IPScanEntity> getIPScanList() {
            List<IPScanEntity> list = new ArrayList<IPScanEntity>();
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                while (true) {
                    String str = br.readLine();
                    if (str == null) break;
                    if (str.contains("@")) {
                        String[] array = str.split("@");
                        try {
                            IPScanEntity entity = new IPScanEntity(array[0], array[1]);
                            list.add(entity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        /**
         * Needs a uuid, a non-null ZentaliaManager.upnpservice and a router; otherwise nothing is
         * sent.
         */
        private void makeDeviceOnline(IPScanEntity entity) {
            if (TextUtils.isEmpty(entity.getUuid())) {
                return;
            }
            if (ZentaliaManager.upnpservice == null) {
                return;
            }
            Router router = ZentaliaManager.upnpservice.getRegistry().getUpnpService().getRouter();
            if (router == null)
                return;
            byte[] buf = getDataPacket(entity).getBytes();
            DatagramPacket datagramPacket;
            try {
                datagramPacket = new DatagramPacket(buf, buf.length);
                DatagramProcessor datagramProcessor = new DatagramProcessorImpl();
                datagramPacket.setAddress(InetAddress.getByName(entity.getIp()));
                // The entity IP is also the receive address, so the message appears to come from
                // that device.
                InetAddress receivedOn = InetAddress.getByName(entity.getIp());
                IncomingDatagramMessage idm = datagramProcessor.read(receivedOn, datagramPacket);
                // Passed to the router's receive path as if it had arrived from the network.
                // AssertionError is caught separately because it is not an Exception.
                router.received(idm);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (AssertionError e) {
                e.printStackTrace();
            }

        }

        @Override
        public void run() {
            List<IPScanEntity> list = getIPScanList();
            entityList = list;
            for (int i = 0; i < list.size(); i++) {
                IPScanEntity entity = list.get(i);
                // A single entry outside the current network deletes the SSID's history file and
                // ends the run without rewriting it.
                if (!IPScanUtils.isInRange(entity.getIp(), ip)) {//判断当前IP是不是在同一个网络里
                    IPScanUtils.removeLYQFileBySSID(ssid);
                    return;
                }
                if (!TextUtils.isEmpty(entity.getIp()) && !TextUtils.isEmpty(entity.getUuid())) {
                    OnlineDevcieManager.onlineDevMap.containsKey(entity.getIp());
                }
            }
            int listSize = entityList.size();
            StringBuffer sb = new StringBuffer();
            // Counts by uuid; online devices start at 1, so file entries with those uuids are
            // removed below.
            Map<String, Integer> _onlineIpMap = new HashMap<String, Integer>();
            StringBuffer onlineBuff = new StringBuffer();

            for (Map.Entry<String, String> entry : OnlineDevcieManager.onlineDevMap.entrySet()) {
                // Online entries are always written back, after the file entries.
                IPScanEntity _onDevEntity = new IPScanEntity(entry.getKey(), entry.getValue(), null);
                onlineBuff.append(_onDevEntity.toString() + "\r\n");
                _onlineIpMap.put(_onDevEntity.getUuid(), 1);
            }
            if (!entityList.isEmpty()) {
                // Walks backwards so that remove(i) does not shift entries not yet visited.
                for (int i = listSize - 1; i >= 0; i--) {
                    IPScanEntity entity = entityList.get(i);
                    int newFlag = 0;
                    Integer _o_num = _onlineIpMap.get(entity.getUuid());
                    if (_o_num == null) {
                        _o_num = 0;
                    }
                    // An entry is kept only if its uuid is neither in ssdpScanMap nor already
                    // counted. For example, if uuid U sits at indexes 0 and 2 and neither is
                    // known, index 2 is kept and counted, then index 0 is removed.
                    if (!IPScanUtils.ssdpScanMap.containsKey(entity.getUuid()) && _o_num <= 0) {
                        newFlag = 0;
                        _onlineIpMap.put(entity.getUuid(), ++_o_num);
                    } else {
                        newFlag = 1;
                    }
                    if (newFlag == 1) {
                        entityList.remove(i);
                        continue;
                    }
                    // Each kept entry is both written and re-announced.
                    if (!TextUtils.isEmpty(entity.getIp()) && !TextUtils.isEmpty(entity.getUuid())) {
                        sb.append(entity.toString() + "\r\n");
                        makeDeviceOnline(entity);
                    }

                }
            }
            sb.append(onlineBuff.toString());
            // Entries removed above, such as those known only to ssdpScanMap, are absent from this
            // text.
            IPScanUtils.writeHistoryData(sb.toString(), ssid);
        }
    }
}
