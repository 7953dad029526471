/*
 * Checks whether a TCP connection to one IP and port can be opened, without sending or reading any
 * data. connectDevice starts a run on a shared thread pool, and initClient opens a non-blocking
 * channel, starts the connect and polls a selector until the outcome is known. The outcome goes to
 * the ILinkTest listener, through connectionSuccessful or through onException with an error code.
 * close then clears the run's flag and tears down the selector and channel, which ends the polling
 * loop. The synchronized helpers lock on the presenter.
 */
package com.zentalia.bonjour.presenter;

import com.zentalia.bonjour.utils.BonjourLog;
import com.zentalia.bonjour.utils.ThreadUtils;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class LinkTestPresenter {
    private static final String TAG = "LinkTestPresenter";

    /**
     * Passed as onException's second argument to tell where a failure happened: setup, select or
     * finishConnect.
     */
    private static final int ERROR_INIT = 1;// 监听错误
    private static final int ERROR_SELECT = 2;// select()
    // 错误
    private static final int ERROR_FINISH_CONNECT = 3;// finishConnect错误
    private static final int ERROR_READ = 4;// read()错误
    private static final int SLEEP_TIME = 50;
    /**
     * Created by the first constructor call and static, so every presenter submits its runs to
     * this one pool, which reuses idle threads.
     */
    private static ExecutorService mCachedThreadPool;

    private String IP = "";
    private int PORT = 8899;

    ILinkTest iLinkTest = null;

    private Selector selector;
    private SocketChannel socketChannel;
    /**
     * Flag of the latest run; the run keeps polling while it is true, and close sets it false.
     */
    private AtomicBoolean runFlag;

    public LinkTestPresenter(String ip, int port, ILinkTest iLinkTest) {
        IP = ip;
        PORT = port;
        this.iLinkTest = iLinkTest;
        if (mCachedThreadPool == null) {
            mCachedThreadPool = Executors.newCachedThreadPool();
        }
    }

    /**
     * 客户端connect()连接和select()监听函数
     */
    private void initClient(AtomicBoolean runFlag) {
        try {
            socketChannel = SocketChannel.open(); // 打开Socket通道
            socketChannel.configureBlocking(false); // 设置为非阻塞模式
            InetSocketAddress address = new InetSocketAddress(IP, PORT);
            // Building the address tries a name lookup; when that fails connect would throw the
            // unchecked UnresolvedAddressException, which this catch misses, so an
            // UnknownHostException routes the failure to ERROR_INIT instead.
            if (address.isUnresolved()) throw new java.net.UnknownHostException(IP);
            // In non-blocking mode connect usually returns before the handshake ends, and
            // completion is reported through OP_CONNECT; a connect that completes at once is
            // reported here.
            if (socketChannel.connect(address)) {
                BonjourLog.i(TAG, getUrl() + "  connectionSuccessful");
                if (iLinkTest != null) {
                    iLinkTest.connectionSuccessful(this);
                }
                close(runFlag);
                return;
            }
            selector = Selector.open(); // 打开选择器
            socketChannel.register(selector, SelectionKey.OP_CONNECT
                    | SelectionKey.OP_READ); // 为" 读"、"连接" 事件向选择器注册
        } catch (java.io.IOException e) {
            e.printStackTrace();
            BonjourLog.i(TAG, getUrl() + "  initClient IOException: " + e.getLocalizedMessage());
            if (iLinkTest != null) {
                iLinkTest.onException(e, ERROR_INIT);
            }
            close(runFlag);
            return;
        }

        while (runFlag.get()) {
            // Also stops once close has nulled the selector, as happens after a failed select.
            if (!runFlag.get() || selector == null || !selector.isOpen()) {
                BonjourLog.i(TAG, getUrl() + "  1111111111111111111, break.");
                break;
            }

            // 轮询扫描，取出选择器中当前可用的二级通道
            if (select(runFlag) <= 0) {
                // Reached on a 2-second timeout; the loop pauses 50 ms and polls again until the
                // connect completes or fails.
                ThreadUtils.sleep(SLEEP_TIME);
                continue;
            }

            Set<SelectionKey> set = selectionKeys(runFlag);
            if (set == null) {
                ThreadUtils.sleep(SLEEP_TIME);
                continue;
            }
            selectedKeys(runFlag, set);
        }

        BonjourLog.i(TAG, getUrl() + "  TCP finished. " + runFlag.get());
    }

    private String getUrl() {
        return IP + ":" + PORT;
    }

    /**
     * 选择事件选择函数
     *
     * @return 选择通道数量
     */
    private synchronized int select(AtomicBoolean flag) {
        // Returns 0 without selecting once the run has stopped. On failure the listener gets
        // ERROR_SELECT, close nulls the selector, 0 comes back, and the loop sleeps once and then
        // breaks on the null selector.
        int ret = 0;
        try {
            if (flag.get() && selector != null) {
                ret = selector.select(2000);// 轮询扫描，取出选择器中当前可用的二级通道
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
            BonjourLog.i(TAG, getUrl() + "  select() IOException:" + e.getLocalizedMessage());
            if (iLinkTest != null) {
                iLinkTest.onException(e, ERROR_SELECT);
            }
            close(flag);
        }

        return ret;
    }

    /**
     * 选择事件集合函数
     *
     * @return 选择事件集合
     */
    private synchronized Set<SelectionKey> selectionKeys(AtomicBoolean flag) {
        // The selector's own selected-key set, not a copy, so removals while iterating take keys
        // out of the selector; null once the run has stopped.
        if (flag.get() && selector != null) {
            return selector.selectedKeys();
        }
        return null;
    }

    /**
     * For a connectable key with a pending connect, finishConnect decides the outcome: returning
     * normally reports connectionSuccessful and throwing reports ERROR_FINISH_CONNECT. Both close
     * the run, and the now false runFlag stops this loop and the polling loop. Other keys only
     * cause a 50 ms pause.
     */
    private synchronized void selectedKeys(AtomicBoolean runFlag, Set<SelectionKey> set) {
        // 取得所有选择键集合
        Iterator<SelectionKey> iterator = set.iterator();
        // 遍历选择键集合
        while (runFlag.get() && iterator.hasNext()) {
            // 取出当前选择键
            SelectionKey key = iterator.next();
            // 删除当前键，不然这个key对应的channel无法进行下一次select操作
            // 当select()的执行结果不为0时，selectKeys()方法会返回一个SelectionKey集合，但是这个方法不会清理返回SelectionKey的集合
            iterator.remove();
            SocketChannel ch = (SocketChannel) key.channel();
            // 测试此键的通道是否已完成或未能完成套接字连接操作。
            if (runFlag.get() && key.isConnectable()) {
                // 判断此通道上是否正在进行连接操作。
                // 完成套接字通道的连接过程。
                if (ch.isConnectionPending()) {
                    try {
                        ch.finishConnect();
                        BonjourLog.i(TAG, getUrl() + "  connectionSuccessful");
                        if (iLinkTest != null) {
                            iLinkTest.connectionSuccessful(this);
                        }
                        close(runFlag);
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                        if (iLinkTest != null) {
                            iLinkTest.onException(e, ERROR_FINISH_CONNECT);
                        }
                        BonjourLog.i(TAG, getUrl() + "  finishConnect IOException:" + e.getLocalizedMessage());
                        close(runFlag);
                    }
                } else {
                    ThreadUtils.sleep(SLEEP_TIME);
                }
            } else {
                ThreadUtils.sleep(SLEEP_TIME);
            }
        }
    }

    private void reConnectDevice(AtomicBoolean runFlag) {
    }


    /**
     * compareAndSet leaves an already false flag alone and closeSocket skips null fields, so a
     * repeated call does little beyond logging.
     */
    private synchronized void close(AtomicBoolean runFlag) {
        if (runFlag != null) {
            runFlag.compareAndSet(true, false);
        }
        closeSocket();
    }

    /**
     * Shuts input and output of a connected socket before closing it and the channel, then nulls
     * both fields so later checks see nothing to poll. The finally block repeats these steps for
     * any field still set, which happens only when the try threw part way.
     */
    private void closeSocket() {
        BonjourLog.i(TAG, getUrl() + "  closeSocket");
        try {
            if (selector != null) {
                selector.close();
                selector = null;
            }
            if (socketChannel != null) {
                Socket s = socketChannel.socket();
                if (s != null && s.isConnected()) {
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
        } catch (java.io.IOException e1) {
            e1.printStackTrace();
            BonjourLog.i(TAG, getUrl() + "  closeSocket IOException:" + e1.getLocalizedMessage());
        } finally {
            System.gc();
            if (selector != null) {
                try {
                    selector.close();
                    selector = null;
                } catch (java.io.IOException e1) {
                    e1.printStackTrace();
                    BonjourLog.i(TAG, getUrl() + "  finally selector.close() IOException:" + e1.getLocalizedMessage());
                }
            }
            if (socketChannel != null) {
                try {
                    Socket s = socketChannel.socket();
                    if (s != null && s.isConnected()) {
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
                } catch (java.io.IOException e1) {
                    e1.printStackTrace();
                    BonjourLog.i(TAG, getUrl() + "  finally socketChannel.close() IOException:" + e1.getLocalizedMessage());
                }
            }
        }
    }

    public void connectDevice() {
        // A null or empty address only logs; the listener gets no callback.
        if (IP == null || IP.length() <= 0) {
            BonjourLog.i(TAG, "IP不正确:" + IP);
            return;
        }

        // The runs share the selector and channel fields, so a call while a run is active is
        // ignored; that run reports to the same listener.
        if (runFlag != null && runFlag.get()) return;
        // The run keeps this flag object through the final local, so a later run replacing the
        // field does not decide whether this one continues.
        final AtomicBoolean flag = runFlag = new AtomicBoolean(true);
        mCachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                initClient(flag);
            }
        });
    }
}
