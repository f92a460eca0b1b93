/*
 * Bound Android Service that drives a BLE printer directly through the platform GATT API. Binding
 * with a MAC address in the intent extras obtains the adapter and starts a GATT connection. The
 * connection callback then discovers services and caches the printer service in gattService, which
 * printData needs before it can write. printData re-encodes the payload, cuts it into 20-byte
 * packets, writes them one by one and disconnects; the disconnect callback clears gattService so
 * the next print reconnects. Clients call printData and register connect and disconnect listeners
 * through the returned Binder, and unbinding closes the connection.
 */
package cc.dormerex.owner.printer;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothPrinterService extends Service {

    /**
     * Intent extra that holds the printer's MAC address; onBind refuses to bind without it.
     */
    public static final String KEY_EXTRA_MAC = "KEY_EXTRA_MAC";

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice device;
    /**
     * The current connection. connect replaces it, and disconnect or the disconnect callback
     * closes it.
     */
    private BluetoothGatt mGatt;
    /**
     * Set only by onServicesDiscovered and cleared on disconnect. printData treats null as not yet
     * connected.
     */
    private BluetoothGattService gattService;//蓝牙服务

    /**
     * Listeners registered through Binder and run from the GATT callback when the connection opens
     * or closes.
     */
    private Runnable onConnected;
    private Runnable onDisconnected;

    @Override
    public IBinder onBind(Intent intent) {

        if (intent != null) {
            String extraMac = intent.getStringExtra(KEY_EXTRA_MAC);
            // The order matters because connect needs the adapter that init sets. A returned
            // Binder only means the connection attempt began, not that it finished.
            if (extraMac != null && init() && connect(extraMac)) {
                return new Binder();
            }
        }
        // Without an address or adapter, the service stops itself and the client receives a null
        // binder.
        stopSelf();
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Every unbind drops the printer connection; a new bind must reconnect.
        disconnect();
        return super.onUnbind(intent);
    }

    /**
     * 返回手机是否支持蓝牙
     */
    public boolean init() {
        //1. 获取BluetoothManager
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            // Unable to initialize BluetoothManager.
            return false;
        }
        //2. 获取BluetoothAdapter
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            // Unable to obtain a BluetoothAdapter.
            return false;
        }

        // True means an adapter exists; whether Bluetooth is switched on is not checked.
        return true;
    }

    /**
     * 连接蓝牙打印机
     *
     * @param address 蓝牙打印机地址
     */
    public boolean connect(@NonNull String address) {
        // disconnect clears the adapter, so after a disconnect this returns false until init runs
        // again.
        if (bluetoothAdapter == null) {
            return false;
        }

        device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            // Device not found.
            return false;
        }
        Log.e("", "device" + device.getAddress());

        // Closes any earlier client first, so this service keeps at most one GATT client open.
        if (mGatt != null) {
            mGatt.close();
        }
        // autoConnect false requests a direct connection attempt. The outcome arrives later in
        // callback, so returning true only means the attempt started.
        mGatt = device.connectGatt(this, false, callback);
        Log.e("", "mGatt" + mGatt);
        return true;
    }

    public void disconnect() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter = null;
        }

        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            // Nulling the field keeps later calls away from the closed client and makes
            // printData's reconnect build a new one.
            mGatt = null;
        }
    }

    /**
     * Calls the hidden BluetoothGatt refresh method through reflection. Any failure, including the
     * method being absent, is logged and returns false, and so does having no connection.
     */
    public boolean refreshDeviceCache() {
        try {
            if (mGatt != null) {
                Method refresh = mGatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    return (Boolean) refresh.invoke(mGatt);
                }
            }
        } catch (Exception e) {
            Log.i("", "An exception occured while refreshing device");
        }
        return false;
    }

    /**
     * Same UUIDs as the handheld pair in BluetoothPrinter. They are in upper case because
     * onServicesDiscovered compares them against upper-cased UUID strings.
     */
    private static final String TARGET_SERVICE_UUID = "0000FF00-0000-1000-8000-00805F9B34FB";
    private static final String TARGET_CHARACTERISTIC_UUID = "0000FF02-0000-1000-8000-00805F9B34FB";


    public void printData(String data) {
        // No cached service means discovery has not completed. The method reconnects to the last
        // device, waits two seconds on the calling thread, then looks the service up directly on
        // the new GATT.
        if (gattService == null) {
            connect(device.getAddress());
            SystemClock.sleep(2000);
            gattService = mGatt.getService(UUID.fromString(TARGET_SERVICE_UUID));
            if (gattService == null) {
                // Services aren't discovered yet: nothing can be written.
                return;
            }
        }

        BluetoothGattCharacteristic characteristic = gattService
                .getCharacteristic(UUID.fromString(TARGET_CHARACTERISTIC_UUID));
        // Write without response lets packets go out without per-packet acknowledgement; the 100
        // ms pause below spaces them instead.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mGatt.setCharacteristicNotification(characteristic,true);
        byte[] buffer = null;

        // The device name must have at least one character or substring throws. Its first
        // character picks the encoding below.
        String namePrefix = mGatt.getDevice().getName().substring(0,1);

        // 解码
        Base64.Decoder decoder = Base64.getDecoder();
        try {
            if(namePrefix.equals("")){
                // In this branch data is sent as its own UTF-8 bytes without Base64 decoding. The
                // other branch decodes Base64, reads the bytes as UTF-8 and re-encodes the text as
                // GBK.
                buffer = data.getBytes("UTF-8");
            } else {
                buffer = new String(decoder.decode(data), "UTF-8").getBytes("GBK");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Each packet gets its own writeCharacteristic call followed by a 100 ms pause, so a
        // 45-byte job takes three writes and about 300 ms.
        for (byte[] packet : splitPacketFor20Byte(buffer)) {
            characteristic.setValue(packet);
            mGatt.writeCharacteristic(characteristic);
            SystemClock.sleep(100);
        }
        // Disconnecting triggers the STATE_DISCONNECTED callback, which closes the GATT and clears
        // gattService, so the next printData reconnects.
        mGatt.disconnect();
    }

    /**
     * Splits data into consecutive packets of at most 20 bytes, the payload size of a default
     * 23-byte ATT MTU. For 45 bytes, position moves 0→20→40→45, which gives packets of 20, 20 and
     * 5 bytes. Null input gives an empty list. An empty array gives one empty packet, because the
     * do-while body runs once.
     */
    protected ArrayList<byte[]> splitPacketFor20Byte(byte[] data) {
        ArrayList<byte[]> packets = new ArrayList<>();
        if (data != null) {
            //拆分每一包的数据
            byte[] sendPacket = null;
            int position = 0;
            do {
                // buff copies the whole remaining tail on each pass. It is used to measure what is
                // left and to copy a final short packet.
                byte[] buff = new byte[data.length - position];
                System.arraycopy(data, position, buff, 0, data.length - position);
                if (buff.length <= 20) {//如果剩下的数据不超过20个字节
                    sendPacket = new byte[buff.length];
                    System.arraycopy(buff, 0, sendPacket, 0, buff.length);
                    position += buff.length;
                } else {//如果还大于20个字节
                    sendPacket = new byte[20];
                    System.arraycopy(data, position, sendPacket, 0, sendPacket.length);
                    position += sendPacket.length;
                }
                packets.add(sendPacket);
            } while (position < data.length);
        }
        return packets;
    }


    private BluetoothGattCallback callback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            //成功
            Log.e("", "status = " + status + ";newState=" + newState);
            // Only a GATT_SUCCESS status counts as a state change; any other status goes to the
            // else branch.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // onConnected runs right after discovery is requested, before
                        // onServicesDiscovered has set gattService.
                        gatt.discoverServices();
                        if (onConnected != null)
                            onConnected.run();//连接成功的回调
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // Closing the client here releases it, and clearing gattService forces
                        // printData to reconnect next time.
                        gatt.close();
                        gattService = null;
                        if (onDisconnected != null)
                            onDisconnected.run();//断开连接的回调
                        break;
                }
            } else {//失败
                Log.e("", "status = " + status + ";newState=" + newState);
                gatt.close();
                refreshDeviceCache();
                gatt.discoverServices();
                gatt.readRemoteRssi();
                gatt.requestMtu(23);//23-512
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {//也就是所谓的发现服务
            // The discovery status is not checked. Every service is scanned for the target UUID,
            // and the match becomes gattService.
            List<BluetoothGattService> gattServices = gatt.getServices();
            for (BluetoothGattService service : gattServices) {
                // UUID.toString yields lower-case hex, so the string is upper-cased to match the
                // upper-case constants.
                if (TARGET_SERVICE_UUID.equals(service.getUuid().toString().toUpperCase())) {
                    gattService = service;
                    List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        if (TARGET_CHARACTERISTIC_UUID.equals(characteristic.getUuid().toString().toUpperCase())) {
                            Log.e("BluetoothPrinterService", "终于找到了！！！");
                            // Enables local notifications for the printer characteristic;
                            // printData repeats this on every print.
                            gatt.setCharacteristicNotification(characteristic, true);
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.e("BluetoothPrinterService", "onCharacteristicWrite 写入成功");

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }

    };


    /**
     * onBind hands this to clients. Its methods reach the service object directly, so it only
     * works for clients in the same process.
     */
    public class Binder extends android.os.Binder {

        /**
         * Runs printData on the caller's thread, which can block for two seconds plus 100 ms per
         * packet.
         */
        public void print(String data) {
            printData(data);
        }

        /**
         * Replaces any earlier listener; only one connect listener and one disconnect listener are
         * kept.
         */
        public void onBluetoothConnected(Runnable connected) {
            onConnected = connected;
        }

        public void onBluetoothDisconnected(Runnable disconnected) {
            onDisconnected = disconnected;
        }

    }
}
