/*
 * Stand-in for the Wi-Fi printer SDK's Setting (com.lvrenyang.io), which isn't served: writes the
 * Wi-Fi network that the printer is to join over an open TCPIO. The frame is plain: the SSID and
 * then the password, each as DataOutputStream.writeUTF writes it (a 2-byte big-endian length,
 * then the text in modified UTF-8).
 */
package com.lvrenyang.io;

import com.lvrenyang.io.base.TCPIO;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Setting {
    private TCPIO io;

    public void Set(TCPIO io) {
        this.io = io;
    }

    /** Says whether every byte went out. */
    public boolean Setting_Wifi_SsidAndPassword(String ssid, String password) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(frame)) {
            out.writeUTF(ssid);
            out.writeUTF(password);
        } catch (IOException e) {
            return false;
        }
        return io.Write(frame.toByteArray());
    }
}
