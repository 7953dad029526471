/*
 * Owns the UDP socket on port 18983 that receives EasyLink pairing replies and feeds each datagram
 * to a MatchReceiveThread. bindSocket must run before run(): it stores the handler and opens the
 * socket. run() then blocks in receive until stop() clears the flag and closes the socket, and the
 * resulting SocketException ends the loop.
 */
package com.zentalia.easylink.matcheasylink.probe;

import com.zentalia.easylink.EasylinkLog;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

/**
 * 配对easyLink 回来的消息
 */
public class MatchUdpListener implements Runnable {
    static final int MULTICAST_TTL = 4;
    static final int BUFFER_SIZE = 640;
    protected final int port = 18983;
    protected InetSocketAddress address;
    protected MulticastSocket socket;
    private MatchReceiveThread handler;
    boolean running = true;

    MatchReceiveThread getHandler() {
        return handler;
    }

    /**
     * The host argument is only logged; binding to the wildcard address hears datagrams on any
     * interface. Creating the socket with a null address leaves it unbound, so broadcast can be
     * set before bind. Any failure becomes an IllegalArgumentException.
     */
    public synchronized void bindSocket(InetAddress host, MatchReceiveThread handler) {
        this.handler = handler;
        running = true;
        try {
            EasylinkLog.logWarning("Creating bound socket (for datagram input/output) on: " + host);
            address = new InetSocketAddress(InetAddress.getByName("0.0.0.0"), port);
            socket = new MulticastSocket(null);
            socket.setBroadcast(true);
            socket.bind(address);
            EasylinkLog.logWarning(port + " , open success :" + socket.getBroadcast());
        } catch (Exception ex) {
            throw new IllegalArgumentException("Could not initialize " + getClass().getSimpleName() + ": " + ex);
        }
    }

    @Override
    public void run() {
        EasylinkLog.logVerbose("Entering blocking receiving loop, " + port + " listening for UDP datagrams on: " + socket.getLocalAddress() + socket.isConnected());
        // Blocking receive() call
        while (running) {
            try {
                // A fresh buffer per packet is needed because dispatchPacket parses the packet on
                // another thread; reusing one array would let the next receive overwrite text
                // still in use. Datagrams above 640 bytes are cut to 640.
                byte[] buf = new byte[BUFFER_SIZE];
                DatagramPacket datagram = new DatagramPacket(buf, buf.length);
                socket.receive(datagram);
                EasylinkLog.logVerbose("UDP datagram " + port + " received from: " + datagram.getAddress().getHostAddress() + ":" + datagram.getPort() + " on: " + address);
                getHandler().dispatchPacket(datagram);
            } catch (SocketException ex) {
                // Will get thrown on orderly shutdown
                EasylinkLog.logVerbose("Socket closed");
                break;
            } catch (Exception ex) {
                // Any other error is rethrown unchecked, which ends this runnable.
                throw new RuntimeException(ex);
            }
        }
        // Cleanup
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

    /**
     * Closing the socket is what wakes a blocked receive; clearing the flag alone would leave the
     * loop waiting.
     */
    public synchronized void stop() {
        running = false;
        if (socket != null && !socket.isClosed())
            socket.close();
        EasylinkLog.logVerbose("UDP datagram " + port + " stop");
    }
}
