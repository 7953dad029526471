/*
 * Opens a TCP connection to a host on port 18100 and records the outcome in state: 0 initially or
 * after reset, 1 for connected, 2 for failed.
 */
package app.alexa.vis;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketConnector {

    public int state = 0;
    public Socket socket = null;
    String host = "";

    public boolean enabled = true;

    public String status = "FREE";


    public SocketConnector(String host) {
        this.host = host;
    }

    public void reset() {
        state = 0;
        status = "";
    }

    /**
     * Reuses an open socket and skips connecting if it is already connected. A 15-second timeout
     * or any other error sets state 2, and only non-timeout errors are printed.
     */
    public void connect() {

        try {
            if (socket == null || socket.isClosed()) socket = new Socket();
            if (!socket.isConnected()) {
                socket.connect(new InetSocketAddress(host, 18100), 15 * 1000);
            }
            if (socket.isConnected()) state = 1;
            return;
        } catch (SocketTimeoutException ex) {

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        state = 2;//error
    }
}
