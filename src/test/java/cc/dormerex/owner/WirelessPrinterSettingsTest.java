package cc.dormerex.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class WirelessPrinterSettingsTest extends BridgeTest {
    private WirelessPrinterSettingsActivity screen;
    private RecyclerView list;

    @Before
    public void open() throws InterruptedException {
        // Set before the screen starts, so any connection the screen opens goes to the loopback
        // address where a test may listen.
        System.setProperty("printer.host", "127.0.0.1");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        bridge.wirelessPrinterSettings();
        // The bridge only starts an intent; Robolectric does not launch it, so the screen is built
        // from that intent with setup(), which runs it up to resumed.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        screen = Robolectric.buildActivity(WirelessPrinterSettingsActivity.class, intent).setup().get();
        list = screen.findViewById(R.id.recyclerView);
        scanFinds(ShadowScanResult.newInstance("Shop", "00:00:00:00:00:01", "", -50, 2412),
                ShadowScanResult.newInstance("Shop-5G", "00:00:00:00:00:02", "", -50, 5180));
    }

    @After
    public void clearHost() {
        System.clearProperty("printer.host");
    }

    private void scanFinds(ScanResult... results) throws InterruptedException {
        WifiManager wifiManager = (WifiManager) screen.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Scan results alone change nothing on screen; the broadcast after them is what makes the
        // screen read them.
        shadowOf(wifiManager).setScanResults(Arrays.asList(results));
        screen.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // When the list already shows an item, as on a second scan, this condition holds at once.
        idleUntil(() -> list.getChildCount() > 0);
    }

    private void choose(String password) throws InterruptedException {
        list.getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextPassword)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Either outcome ends in a toast, so waiting for any toast covers both success and
        // failure.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void sendsTheChosen24GHzNetworkToThePrinter() throws Exception {
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Shop", ((TextView) list.getChildAt(0)).getText().toString());
        // The listener is opened before choose so the screen's connection finds it; a backlog of 1
        // is enough for the single connection.
        try (ServerSocket printer = new ServerSocket(9100, 1, InetAddress.getLoopbackAddress())) {
            choose("12345678");
            try (Socket connection = printer.accept()) {
                DataInputStream in = new DataInputStream(connection.getInputStream());
                // Two readUTF calls match the Setting stub's frame: SSID first, then password,
                // each with a 2-byte length prefix.
                assertEquals("Shop", in.readUTF());
                assertEquals("12345678", in.readUTF());
            }
        }
        assertEquals("打印机 WIFI 设置成功，请装回打印纸", ShadowToast.getTextOfLatestToast());
        // Finishing comes after the toast and is awaited separately.
        idleUntil(screen::isFinishing);
        assertEquals(true, screen.isFinishing());
    }

    @Test
    public void withNoPrinterListeningTheScreenStays() throws Exception {
        // No listener is opened on 9100 here, so the connection fails.
        choose("12345678");
        assertEquals("打印机 WIFI 设置失败，请确认手机已连接到打印机热点，而不是您本地的 WIFI 网络",
                ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void anEmptyScanKeepsTheList() throws Exception {
        // A scan with only the 5180 MHz network has nothing to list; the warning toast is expected
        // while the earlier entry stays.
        scanFinds(ShadowScanResult.newInstance("Shop-5G", "00:00:00:00:00:02", "", -50, 5180));
        assertEquals("无有效 WiFi，位置信息开关可能未打开", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
