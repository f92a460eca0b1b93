/*
 * Drives Bluetooth printing end to end under Robolectric. A test picks the shadow printer through
 * the bridge and the chooser screen, or binds BluetoothPrinterService directly. It then makes the
 * shadow GATT offer one writable service, prints a Base64 receipt and checks the bytes that
 * arrived. Before each test the printer singleton is cleared by reflection, and the adapter gets
 * one bonded device with both Bluetooth permissions granted. A wrapping GATT callback records each
 * write and forwards it to the callback the app registered.
 */
package cc.dormerex.owner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cc.dormerex.owner.printer.BluetoothPrinter;
import cc.dormerex.owner.printer.BluetoothPrinterService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.UUID;

public class BluetoothPrinterTest extends BridgeTest {
    private static final String MAC = "00:11:22:33:44:55";
    private static final String HPRT_SERVICE = "49535343-FE7D-4AE5-8FA9-9FAFD205E455";
    private static final String HPRT_CHARACTERISTIC = "49535343-8841-43F4-A8D4-ECBE34729BB3";
    private static final String JB_SERVICE = "0000FF00-0000-1000-8000-00805F9B34FB";
    private static final String JB_CHARACTERISTIC = "0000FF02-0000-1000-8000-00805F9B34FB";
    /**
     * Mixes Chinese and ASCII so the GBK bytes checked later differ from the UTF-8 bytes sent in
     * Base64.
     */
    private static final String RECEIPT = "收款成功 合计：12.50 元，谢谢惠顾！";

    private BluetoothDevice printer;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * Uppercased UUID of the characteristic that took the last write.
     */
    private String receivedOn;

    @Before
    public void forgetThePrinterChosenBefore() throws Exception {
        // The singleton keeps the address chosen in an earlier test; clearing it starts each test
        // with no printer.
        java.lang.reflect.Field instance = BluetoothPrinter.class.getDeclaredField("mSingleInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        printer = adapter.getRemoteDevice(MAC);
        shadowOf(printer).setName("HM-A300");
        // The chooser lists bonded devices at once, so the printer appears without any discovery
        // broadcast.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        // Granting both up front lets the chooser's permission request succeed and scan.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
    }

    private void choosePrinter() {
        bridge.bluetoothPrinterSet();
        // The same intent is used later to hand the chooser's result back.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        BluetoothPrinterScannerActivity chooser = Robolectric.buildActivity(BluetoothPrinterScannerActivity.class, intent).setup().get();
        // Lets the permission result reach the chooser so the bonded device is listed.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = chooser.findViewById(R.id.recyclerView);
        assertEquals("HM-A300\n" + MAC, ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        // Delivering the chooser's result makes MainActivity initialise the printer with the
        // chosen address.
        shadowOf(activity).receiveResult(intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /** The printer answers the connection, offering one service, and keeps every packet written to it. */
    private void printerConnects(String service, String characteristic) {
        // The first GATT opened on the printer is the connection the app started.
        ShadowBluetoothGatt gatt = shadowOf(shadowOf(printer).getBluetoothGatts().get(0));
        BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The characteristic allows both write types, so either write path in the app is accepted.
        gattService.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(characteristic),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        gatt.addDiscoverableService(gattService);
        gatt.notifyConnection(MAC);
        BluetoothGattCallback app = gatt.getGattCallback();
        // The wrapper replaces the app's callback, so it must forward each write for the app to
        // still see it.
        gatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Each packet must fit the default 20-byte payload; e.g. a 45-byte receipt needs
                // at least three writes.
                assertTrue(c.getValue().length <= 20);
                received.write(c.getValue(), 0, c.getValue().length);
                // Only the last write's characteristic is kept, so every packet is expected on the
                // same one.
                receivedOn = c.getUuid().toString().toUpperCase();
                app.onCharacteristicWrite(g, c, status);
            }
        });
    }

    /** Binds BluetoothPrinterService to the printer, as a client does. */
    private BluetoothPrinterService.Binder bindService() {
        Intent intent = new Intent(activity, BluetoothPrinterService.class).putExtra(BluetoothPrinterService.KEY_EXTRA_MAC, MAC);
        // onBind is called directly on the built service, giving the service's own binder.
        return (BluetoothPrinterService.Binder) Robolectric.buildService(BluetoothPrinterService.class, intent).create().get().onBind(intent);
    }

    private void assertReceivedReceipt(String characteristic) throws Exception {
        // The page sends UTF-8 in Base64, and the printer must get the same text re-encoded as
        // GBK.
        assertArrayEquals(RECEIPT.getBytes("GBK"), received.toByteArray());
        assertEquals(characteristic, receivedOn);
    }

    private static String base64(String text) throws Exception {
        // Encodes the way the page does before calling bluetoothPrint.
        return Base64.getEncoder().encodeToString(text.getBytes("UTF-8"));
    }

    @Test
    public void aChosenPrinterPrintsOnItsHprtService() throws Exception {
        choosePrinter();
        // Choosing opens exactly one GATT connection before anything is printed.
        assertEquals(1, shadowOf(printer).getBluetoothGatts().size());
        printerConnects(HPRT_SERVICE, HPRT_CHARACTERISTIC);
        bridge.bluetoothPrint(base64(RECEIPT));
        assertReceivedReceipt(HPRT_CHARACTERISTIC);
    }

    @Test
    public void aPrinterWithoutHprtPrintsOnTheJbService() throws Exception {
        // With only the JB service offered, the print must fall back to it.
        choosePrinter();
        printerConnects(JB_SERVICE, JB_CHARACTERISTIC);
        bridge.bluetoothPrint(base64(RECEIPT));
        assertReceivedReceipt(JB_CHARACTERISTIC);
    }

    @Test
    public void printingBeforeAnyPrinterIsChosenShowsTheError() throws Exception {
        // With no printer chosen, only the error toast's prefix is checked.
        bridge.bluetoothPrint(base64(RECEIPT));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("蓝牙打印报错:"));
    }

    @Test
    public void aChosenPrinterThatNeverConnectsShowsTheError() throws Exception {
        choosePrinter();
        bridge.bluetoothPrint(base64(RECEIPT));
        // Chosen but never connected, the toast carries the printer's own message after the
        // prefix.
        assertEquals("蓝牙打印报错:the printer is not connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBoundServicePrintsOnTheTargetCharacteristic() throws Exception {
        BluetoothPrinterService.Binder binder = bindService();
        printerConnects(JB_SERVICE, JB_CHARACTERISTIC);
        binder.print(base64(RECEIPT));
        assertReceivedReceipt(JB_CHARACTERISTIC);
    }

    @Test
    public void theBoundServiceSkipsAPrintBeforeItsServicesAreDiscovered() throws Exception {
        // Binding opens a GATT, but without printerConnects no service is ever discovered.
        BluetoothPrinterService.Binder binder = bindService();
        // Throws nothing: the print is left out.
        binder.print(base64(RECEIPT));
    }
}
