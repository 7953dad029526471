/*
 * Writes a text-framed audio stream to a speaker through a shared SocketConnector.
 * listenForResponse connects on a background thread, reads one status reply and reports FREE, BUSY
 * or NO MEMORY to a ResponseListener; it closes the socket for the last two. After FREE,
 * sendHeader writes "seq=ALEXA&", sendAudio writes raw PCM bytes, and finishStream writes
 * "seq=END&" and closes. The connector's socket, state, status and enabled fields are read and
 * changed from several threads, and a null socket means no stream is open.
 */
package com.zentalia.alexa.alexainapp.presenter;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import app.alexa.vis.SocketConnector;

public class AudioSocketSender {
    SocketConnector connection;

    void finishStream() {
        if (null == connection || !connection.enabled)
            return;
        if (connection.socket == null)
            return;
        // the END marker is only sent while the connector is in state 1
        if (connection.state != 1) {
            // Any other state only drops the socket reference; nothing is written or closed.
            connection.socket = null;
            return;
        }
        try {
            if (connection.socket.isConnected()) {
                // Each write wraps the socket stream in a fresh buffered stream and flushes at
                // once, so nothing is left in a discarded buffer.
                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(connection.socket.getOutputStream()));
                byte[] message = "seq=END&".getBytes();
                dos.write(message, 0, message.length);
                dos.flush();
                connection.socket.shutdownOutput();
                connection.socket.close();
                connection.socket = null;
                connection.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setConnection(SocketConnector connection) {
        this.connection = connection;
    }

    void listenForResponse(ResponseListener listener) {
        if (null == connection || !connection.enabled)
            return;

        connection.reset();
        SocketConnector connector = this.connection;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // keep trying to connect while the connector is still in its initial state
                while (connector.state == 0 && connector.enabled)
                    connector.connect();
                if (null != connector.socket && connector.socket.isConnected() && !connector.socket.isClosed()) {
                    try {
                        DataInputStream in = new DataInputStream(connector.socket.getInputStream());
                        byte[] buffer = new byte[100];
                        // Only one read of up to 100 bytes is made, so the status must arrive in
                        // that first chunk.
                        int readCnt = in.read(buffer);
                        if (readCnt > 0) {
                            String strBuff = new String(buffer, 0, readCnt);
                            // Matches are checked in the order FREE, BUSY, NO MEMORY, so a reply
                            // holding both FREE and BUSY counts as FREE. A reply with none of them
                            // calls no listener and leaves the socket open.
                            if (strBuff.contains("FREE")) {
                                Log.i("ALEXA_IN_APP", "strBuff.contains(FREE)");
                                //set FREE
                                connector.status = "FREE";
                                // sendAudio only writes while status contains FREE, so status is
                                // set before onFree starts the recorder.
                                listener.onFree(connector);
                            } else if (strBuff.contains("BUSY")) {
                                Log.i("ALEXA_IN_APP", "strBuff.contains(BUSY)");
                                //set BUSY
                                connector.status = "BUSY";
                                listener.onBusy(connector);
                                closeStream();
                            } else if (strBuff.contains("NO MEMORY")) {
                                Log.i("ALEXA_IN_APP", "strBuff.contains(NOMEMORY)");
                                //set NO MEMORY
                                connector.status = "NO MEMORY";
                                listener.onNoMemory(connector);
                                closeStream();
                            }
                        } else {
                            // A read of 0, or -1 at end of stream, is treated like a BUSY reply.
                            Log.i("ALEXA_IN_APP", "read count <= 0, state busy");

                            //set BUSY
                            connector.status = "BUSY";
                            listener.onBusy(connector);
                            closeStream();
                        }
                    } catch (Exception e) {
                        Log.i("ALEXA_IN_APP", "");
                        e.printStackTrace();
                    }
                }


            }
        }).start();
    }

    /**
     * sampleSize bytes from data go out unframed after the header. Nothing is sent until status
     * holds FREE, or once the socket is dropped.
     */
    void sendAudio(byte[] data, int sampleSize, int sequence) {
        if (null == connection || !connection.enabled)
            return;
        if (connection.socket == null)
            return;
        if (!connection.socket.isConnected() || !connection.enabled) {
            connection.socket = null;
            return;
        }

        try {
            if (!connection.socket.isConnected()) return;
            if (!connection.status.contains("FREE")) return;

            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(connection.socket.getOutputStream()));

            dos.write(data, 0, sampleSize);
            dos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used after a BUSY or NO MEMORY reply. It waits 50 ms, shuts down output, closes the socket,
     * clears the reference and resets the connector. A socket that is no longer connected is just
     * dropped.
     */
    void closeStream() {
        if (null == connection || !connection.enabled)
            return;
        if (connection.socket == null)
            return;
        if (!connection.socket.isConnected()) {
            connection.socket = null;
            return;
        }

        try {
            Thread.sleep(50);
            connection.socket.shutdownOutput();
            connection.socket.close();
            connection.socket = null;
            connection.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the connector from the onFree callback, which is the connector listenForResponse was
     * started with.
     */
    void sendHeader(SocketConnector connection) {
        if (null == connection || !connection.enabled)
            return;
        if (connection.socket == null)
            return;
        if (!connection.socket.isConnected()) {
            connection.socket = null;
            return;
        }

        try {
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(connection.socket.getOutputStream()));

            byte[] header = "seq=ALEXA&".getBytes();
            dos.write(header, 0, header.length);
            dos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
