/*
 * Stand-in for the Wi-Fi printer SDK's TCPIO (com.lvrenyang.io.base), which isn't served: a TCP
 * connection to the printer. It connects to the host in the system property printer.host when that
 * is set, else to the address it is given.
 */
package com.lvrenyang.io.base;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TCPIO {
    private Socket socket;

    /** Says whether it connected. */
    public boolean Open(String ip, int port, int timeout, Context context) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(System.getProperty("printer.host", ip), port), timeout);
            this.socket = socket;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Says whether every byte went out. */
    public boolean Write(byte[] data) {
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
            return true;
        } catch (IOException | NullPointerException e) {
            return false;
        }
    }

    public void Close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
    }
}
