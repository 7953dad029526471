/*
 * Keeps one TCP client connection to a device on a pooled background thread, using a non-blocking
 * SocketChannel watched by a Selector. connectDevice starts initClient, which opens and registers
 * the channel and then loops on select, handing ready keys to selectedKeys to finish the connect
 * or read data. Each chunk read refreshes the heartbeat, is written back through sendCommand and
 * is passed to the IUartPresenter callback. A per-connection AtomicBoolean is shared by the loop,
 * the heartbeat timer task and close, and clearing it stops them; the selector and socketChannel
 * fields are shared across threads and released by closeSocket.
 */
package com.zentalia.bonjour.presenter;

import com.zentalia.bonjour.model.HeartBeat;
import com.zentalia.bonjour.utils.BonjourLog;
import com.zentalia.bonjour.utils.ThreadUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * desc: TCP协议解析
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "AlibabaAvoidManuallyCreateThread"})
public class UartPresenter{

    private static final String TAG = "UartPresenter";
    // Set in initClient and set back to null by closeSocket; sendCommand on caller threads and the
    // selector loop both read it.
    private SocketChannel socketChannel;
    private Selector selector;

    private String IP = "";
    private int PORT = 8899;
    // Replaced by a new flag on each connectDevice call, while the loop and timer hold the flag of
    // their own connection, so clearing an older flag does not stop a newer connection.
    private AtomicBoolean runFlag;

    // Pause in milliseconds when select yields nothing or no key set is available, so the loop
    // does not spin.
    private static final int SLEEP_TIME = 50;
    // Used both as the select timeout and as the heartbeat check period, in milliseconds.
    private static final int HEART_PRIOD = 2000;
    private static final int HEART_DELAY = 500;
    // Idle time in milliseconds since the last heartbeat stamp beyond which the timer closes the
    // connection.
    private static final int HEART_TIMEOUT = 15000;

    // May be null; every call site checks it before calling back.
    IUartPresenter iUartPresenter = null;
    Timer heartbeatTimer = null;
    HeartBeat heartBeat = new HeartBeat();

    // Static, so every instance shares one pool, created by the first constructor call.
    private static ExecutorService mCachedThreadPool;

    // Only stores the target and callback; nothing connects until connectDevice.
    public UartPresenter(String IP, int PORT, IUartPresenter iUartPresenter) {

        this.IP = IP;
        this.PORT = PORT;
        this.iUartPresenter = iUartPresenter;

        if (mCachedThreadPool == null) {
            // 创建一个可缓存的线程池，线程过多，创建新的来处理任务；否则就重用以前的。60秒的空闲线程终止并从缓存中删除  1,2,3无序
            mCachedThreadPool = Executors.newCachedThreadPool();
        }
    }

    // Returns at once; setup happens on a pool thread and its outcome reaches the caller only
    // through the callback.
    public void connectDevice() {
        // A null or empty IP is only logged, and no thread is started.
        if (IP == null || IP.length() <= 0) {
            BonjourLog.i(TAG, "IP不正确:" + null);
            return;
        }
        // The connections share the selector and channel fields, so a call while one is active
        // is ignored.
        if (runFlag != null && runFlag.get()) return;
        // The new flag is both stored in the field and captured by the task, so the thread keeps
        // its own flag even after a later call replaces the field.
        final AtomicBoolean flag = runFlag = new AtomicBoolean(true);
        mCachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                initClient(flag);
            }
        });
    }

    /**
     * 初始化Client端
     */
    private void initClient(final AtomicBoolean runFlag) {
        // Any failure during setup reports ERROR_INIT, closes whatever was opened and ends this
        // thread without entering the select loop.
        try {
            // 1.通道初始化
            socketChannel = SocketChannel.open();
            // 2.设置为非阻塞模式
            socketChannel.configureBlocking(false);
            // 3.连接指定的主机和端口
            InetSocketAddress address = new InetSocketAddress(IP, PORT);
            // Connecting to an unresolved address raises an unchecked exception that the
            // IOException handler would not catch; throwing UnknownHostException sends it through
            // the ERROR_INIT path instead.
            if (address.isUnresolved()) throw new java.net.UnknownHostException(IP);
            // A connect that completes at once raises no OP_CONNECT, so it is reported below.
            boolean connected = socketChannel.connect(address);
            // 4.获得选择器
            selector = Selector.open();
            // 5.把通道注册到选择器上，并设置为监听状态
            int ops = connected ? SelectionKey.OP_READ : SelectionKey.OP_CONNECT | SelectionKey.OP_READ;
            // Registration follows connect so OP_CONNECT is watched only while the connect is
            // still pending.
            socketChannel.register(selector, ops);
            if (connected) {
                BonjourLog.i(TAG, getUrl() + "  connectionSuccessful");
                if (iUartPresenter != null) {
                    iUartPresenter.connectionSuccessful(this);
                }
                startTimer(runFlag);
            }
        } catch (IOException e) {
            e.printStackTrace();
            BonjourLog.i(TAG, getUrl() + "  initClient IOException: " + e.getLocalizedMessage());
            if (iUartPresenter != null) {
                iUartPresenter.onException(e, ERROR_INIT);
            }
            close(runFlag);
            reConnectDevice(runFlag);
            return;
        }

        // Runs until the flag is cleared by close, a read error, end of stream, a failed
        // finishConnect or the heartbeat timer.
        while (runFlag.get()) {
            if (!runFlag.get() || selector == null || !selector.isOpen()) {
                BonjourLog.i(TAG, getUrl() + "  1111111111111111111, break.");
                break;
            }

            // A count of 0 also results from the 2000 ms timeout or a closed selector, so the loop
            // sleeps 50 ms and checks the flag again.
            int number = select(runFlag);
            if (number <= 0) {
                ThreadUtils.sleep(SLEEP_TIME);
                continue;
            }

            Set<SelectionKey> selectionKeys = selectionKeys(runFlag);
            if (selectionKeys == null) {
                ThreadUtils.sleep(SLEEP_TIME);
                continue;
            }

            selectedKeys(runFlag, selectionKeys);
        }
        BonjourLog.i(TAG, getUrl() + "  TCP finished. " + runFlag.get());
    }

    /**
     * Try to select the connections
     */
    private int select(AtomicBoolean runFlag) {
        int count = 0;
        // Not synchronized, so sendCommand and close are not held up while it waits; close()
        // may close the selector meanwhile, which ends the loop on its next check.
        Selector selector = this.selector;
        try {
            if (runFlag.get() && selector != null) {
                // Blocks up to HEART_PRIOD ms and returns the number of keys made ready by this
                // call.
                count = selector.select(HEART_PRIOD);
            }
        } catch (java.nio.channels.ClosedSelectorException e) {
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            BonjourLog.i(TAG, getUrl() + "  select() IOException:" + e.getLocalizedMessage());
            if (iUartPresenter != null) {
                iUartPresenter.onException(e, ERROR_SELECT);
            }
            reConnectDevice(runFlag);
        }
        return count;
    }

    /**
     * connect or read
     */
    private synchronized void selectedKeys(AtomicBoolean runFlag, Set<SelectionKey> selectionKeys) {
        // 6.遍历
        Iterator<SelectionKey> iterator = selectionKeys.iterator();

        // Stops mid-set once the flag is cleared, for example by a close triggered by an earlier
        // key in the same pass.
        while (runFlag.get() && iterator.hasNext()) {
            SelectionKey selectionKey = iterator.next();
            iterator.remove(); //删除，避免继续遍历
            SocketChannel channel = (SocketChannel) selectionKey.channel();

            if (runFlag.get() && selectionKey.isConnectable()) {
                // When a connectable key shows no pending connect there is nothing to finish, so
                // it only sleeps.
                if (channel.isConnectionPending()) {
                    try {
                        channel.finishConnect();
                        // Once connected only reads are watched; a lasting OP_CONNECT would take
                        // every later wake-up (a reset included) in this branch.
                        selectionKey.interestOps(SelectionKey.OP_READ);
                        BonjourLog.i(TAG, getUrl() + "  connectionSuccessful");
                        if (iUartPresenter != null) {
                            iUartPresenter.connectionSuccessful(this);
                        }
                        // 心跳超时检测
                        startTimer(runFlag);
                    } catch (IOException e) {
                        if (iUartPresenter != null) {
                            iUartPresenter.onException(e, ERROR_FINISH_CONNECT);
                        }
                        BonjourLog.i(TAG, getUrl() + "  finishConnect IOException:" + e.getLocalizedMessage());
                        // The flag is cleared here, so the outer loop ends on its next check.
                        close(runFlag);
                    }
                } else {
                    ThreadUtils.sleep(SLEEP_TIME);
                }
            } else if (runFlag.get() && selectionKey.isReadable()) {
                // At most 256 bytes per readable event; a longer message arrives over several
                // passes, and each part is handled as its own string.
                byte[] data = new byte[256];
                ByteBuffer buffer = ByteBuffer.wrap(data);
                int actual;
                try {
                    actual = channel.read(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                    BonjourLog.i(TAG, getUrl() + "  read() IOException:" + e.getLocalizedMessage());
                    if (iUartPresenter != null) {
                        iUartPresenter.onException(e, ERROR_READ);
                    }
                    close(runFlag);
                    reConnectDevice(runFlag);
                    return;
                }
                // End of stream (-1): the device closed its side, which ends the connection as a
                // read failure does. A return of 0 is ignored.
                if (actual < 0) {
                    if (iUartPresenter != null) {
                        iUartPresenter.onException(new IOException("end of stream"), ERROR_READ);
                    }
                    close(runFlag);
                    return;
                }
                if (actual > 0) {
                    // Decoded with the platform default charset, as sendCommand encodes.
                    // sendCommand below takes the monitor this method already holds, which is
                    // allowed because Java monitors are reentrant.
                    String str = new String(data, 0, actual);

                    // 更新心跳时间
                    setHeartBeat(str, System.currentTimeMillis());
                    // 将收到的数据回发给设备
                    sendCommand(str);
                    String date = new SimpleDateFormat("HH:mm:ss").format(System.currentTimeMillis());
                    BonjourLog.i(TAG, getUrl() + "  " + str + "  " + date);
                    if (iUartPresenter != null) {
                        iUartPresenter.receivedMessage(str);
                    }
                }
                ((Buffer) buffer).clear();
            }
        }
    }

    /**
     * 返回所有事件集合
     */
    private synchronized Set<SelectionKey> selectionKeys(AtomicBoolean runFlag) {
        // Returns the selector's live selected-key set, so iterator removals in selectedKeys clear
        // keys from it; null makes the loop sleep and retry.
        if (runFlag.get() && selector != null) {
            return selector.selectedKeys();
        }
        return null;
    }

    /**
     * Send command to device
     */
    public synchronized void sendCommand(String command){
        // Encodes with the platform default charset before checking whether a channel exists.
        byte[] data = command.getBytes();
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, data.length);

        if (socketChannel == null) return;

        // Writes only while the connection flag is set and the channel is open and connected;
        // otherwise the command is dropped without notice.
        if(runFlag.get() && socketChannel.isOpen() && socketChannel.isConnected()) {
            try {
                socketChannel.write(buffer);
            } catch (IOException e) {
                e.printStackTrace();
                // Write failures are only logged; they neither close the connection nor reach the
                // callback.
                BonjourLog.i(TAG, "sendCommand IOException:" + e.getLocalizedMessage());
            }
            ((Buffer) buffer).clear();
        }
    }

    private void reConnectDevice(final AtomicBoolean runFlag) {
    }

    // 关闭TCP连接，终止线程
    public synchronized void close(){
        // Acts on the flag of the latest connection; before any connectDevice call the field is
        // null and the private overload skips it.
        close(runFlag);
    }

    private synchronized void close(AtomicBoolean runFlag) {
        if (runFlag != null) {
            // compareAndSet leaves an already cleared flag as is, so repeated closes only repeat
            // the timer and socket cleanup, which check for null.
            runFlag.compareAndSet(true, false);
        }
        cancelTimer();
        closeSocket();
    }

    // Called with the instance monitor held, from close and from startTimer via the selector
    // thread.
    private void cancelTimer() {
        // 终止定时器
        if (heartbeatTimer != null) {
            // Cancelling stops future checks; a check already running still finishes.
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }

    /**
     * 关闭Socket
     */
    private void closeSocket() {
        // Closes the selector first so a select blocked in the loop thread returns and the loop
        // sees the closed selector.
        BonjourLog.i(TAG, getUrl() + "  closeSocket");
        try {
            // 关闭Socket
            if (selector != null) {
                selector.close();
                selector = null;
            }
            if (socketChannel != null) {
                // Input and output of a connected socket are shut down before the socket and the
                // channel are closed; an unconnected one cannot be shut down.
                Socket s = socketChannel.socket();
                if (s != null && s.isConnected() && !s.isClosed()) {
                    if (!s.isInputShutdown()) {
                        s.shutdownInput();
                    }
                    if (!s.isOutputShutdown()) {
                        s.shutdownOutput();
                    }
                    s.close();
                }
                socketChannel.close();
                socketChannel = null;
            }
        } catch (IOException ex) {
            BonjourLog.i(TAG, getUrl() + "  closeSocket IOException:" + ex.getLocalizedMessage());
        } finally {
            // The finally block repeats the cleanup for whichever field an exception in the try
            // left non-null.
            System.gc();
            if (selector != null) {
                try {
                    selector.close();
                    selector = null;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    BonjourLog.i(TAG, getUrl() + "  finally selector.close() IOException:" + ex.getLocalizedMessage());
                }
            }
            if (socketChannel != null) {
                try {
                    Socket s = socketChannel.socket();
                    if (s != null && s.isConnected() && !s.isClosed()) {
                        if (!s.isInputShutdown()) {
                            s.shutdownInput();
                        }
                        if (!s.isOutputShutdown()) {
                            s.shutdownOutput();
                        }
                        if (!s.isClosed()) {
                            s.close();
                        }
                    }
                    socketChannel.close();
                    socketChannel = null;
                } catch (IOException ex) {
                    BonjourLog.i(TAG, getUrl() + "  finally socketChannel.close() IOException:" + ex.getLocalizedMessage());
                }
            }
        }
    }

    private String getUrl() {
        // Used only as a log prefix in host:port form.
        return IP + ":" + PORT;
    }

    // Heart beat ****************************************************************************************************************

    private HeartBeat getHeartBeat() {
        return heartBeat;
    }

    // Called from the selector thread while the timer thread reads the same object through
    // getHeartBeat.
    private void setHeartBeat(String heart, long time) {
        if (heartBeat == null) {
            heartBeat = new HeartBeat().setHeart(heart).setTime(time);
        }
        heartBeat.setHeart(heart).setTime(time);
    }

    // The first check runs after 500 ms and then every 2000 ms. Each connection starts with a
    // fresh heartbeat stamped at connect, so a stale one from an earlier connection cannot close
    // it. For example, if the last data (or the connect) was at time t, the first check after
    // t + 15000 ms closes the connection, which is up to about 17 s later.
    private void startTimer(final AtomicBoolean runFlag) {
        // Replacing the object before scheduling means the first check sees only data from this
        // connection.
        heartBeat = new HeartBeat();
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        // 定时检查
        heartbeatTimer = new Timer();
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // 心跳超时
                HeartBeat beat = getHeartBeat();
                // Fires only when the stored heartbeat has non-empty text and is older than 15000
                // ms, then closes this connection and notifies the callback.
                if (beat != null && beat.getHeart().length() > 0
                        && (System.currentTimeMillis() - beat.getTime()) > HEART_TIMEOUT) {
                    BonjourLog.i(TAG, getUrl() + "  heartbeatTimeout");
                    // close takes the instance monitor, so the timer thread waits for any
                    // selectedKeys pass in progress before tearing down.
                    close(runFlag);
                    if (iUartPresenter != null) {
                        iUartPresenter.heartbeatTimeout();
                    }
                }
            }
        }, HEART_DELAY, HEART_PRIOD);
    }

    // MARK: - Error

    private static final int ERROR_INIT = 1;
    // Codes passed to onException: 1 setup, 2 select, 3 finishConnect, 4 read failure or end of
    // stream.
    private static final int ERROR_SELECT = ERROR_INIT+1;
    private static final int ERROR_FINISH_CONNECT = ERROR_INIT+2;
    private static final int ERROR_READ = ERROR_INIT+3;
}
