/*
 * Owns the UDP socket on port 5789 that receives stop messages and passes each datagram to a
 * StopReceiveThread. bindSocket must be called before run(). run() blocks in receive until stop()
 * clears the flag and closes the socket; the resulting SocketException ends the loop, and any
 * socket still open is then closed.
 */
package com.zentalia.easylink.stopeasylink.online;

import com.zentalia.easylink.EasylinkLog;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

public class StopUdpListener implements Runnable {
    static final int MULTICAST_TTL = 4;
    static final int BUFFER_SIZE = 640;
    private int port = 5789;
    protected InetSocketAddress address;
    protected MulticastSocket socket;
    private StopReceiveThread listener;
    boolean running = true;

    StopReceiveThread getListener() {
        return listener;
    }

    /**
     * Created unbound so that reuse-address, TTL and buffer options can be set before bind, since
     * reuse only takes effect if set before binding. The host argument is only logged, the bind
     * covers every interface, and any failure becomes an IllegalArgumentException.
     */
    public synchronized void bindSocket(InetAddress host, StopReceiveThread listener) {
        this.listener = listener;
        running = true;
        try {
            EasylinkLog.logWarning("Creating bound socket (for datagram input/output) on: " + host);
            address = new InetSocketAddress(InetAddress.getByName("0.0.0.0"), port);
            socket = new MulticastSocket(null);
            // The argument is a disable flag, so false asks the system to keep multicast loopback
            // on.
            socket.setLoopbackMode(false);
            socket.setTimeToLive(MULTICAST_TTL);
            // Requests a 32768-byte kernel receive buffer (2048 × 16), a size the system may
            // adjust.
            socket.setReceiveBufferSize(2048 * 16);
            socket.setReuseAddress(true);
            socket.bind(address);
            EasylinkLog.logVerbose(port + "---open success");
        } catch (Exception ex) {
            throw new IllegalArgumentException("Could not initialize " + getClass().getSimpleName() + ": " + ex);
        }
    }

    @Override
    public void run() {
        EasylinkLog.logVerbose("Entering blocking receiving loop, listening for UDP datagrams on: " + socket.getLocalAddress());
        while (running) {
            try {
                // A new buffer per packet keeps text being parsed on a pool thread from being
                // overwritten by the next receive.
                byte[] buf = new byte[BUFFER_SIZE];
                DatagramPacket datagram = new DatagramPacket(buf, buf.length);
                socket.receive(datagram);

                EasylinkLog.logVerbose("UDP datagram received from: " + datagram.getAddress().getHostAddress() + ":" + datagram.getPort() + " on: " + address);
                getListener().dispatchPacket(datagram);
            } catch (SocketException ex) {
                // Will get thrown on orderly shutdown
                EasylinkLog.logVerbose("Socket closed");
                break;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        try {
            if (!socket.isClosed()) {
                EasylinkLog.logVerbose("Closing unicast socket");
                socket.close();
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public synchronized void send(DatagramPacket datagram) {
        try {
            socket.send(datagram);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized void stop() {
        running = false;
        EasylinkLog.logVerbose(port + " stop " + " it entry------");
        if (socket != null && !socket.isClosed()) {
            socket.close();
            EasylinkLog.logVerbose(port + " stop " + " it entry------ok");

        }
    }
}
