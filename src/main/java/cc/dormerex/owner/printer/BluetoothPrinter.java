/*
 * Sends Base64-encoded print jobs to a BLE printer through the FastBle BleManager, using one
 * shared instance that remembers the context, MAC address and BleDevice. Callers run init first.
 * pre_connect then resolves the MAC to a BleDevice and starts an asynchronous connection that, on
 * success, reads RSSI and requests an MTU of 23. print reuses that connection, or reconnects and
 * waits two seconds when there is none, then decodes the payload and writes it to whichever of the
 * two known printer services the device offers. The shared write callback disconnects once the
 * last part of a write is reported, so the next print starts from a reconnect.
 */
package cc.dormerex.owner.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import chihane.utils.T;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.UUID;

public class BluetoothPrinter {
    private String TAG = "BluetoothPrinter";

    /**
     * Service and characteristic pair that print prefers whenever the connected device offers this
     * service.
     */
    private static final String HPRT_CHARACTERISTIC_UUID = "49535343-8841-43F4-A8D4-ECBE34729BB3";//打印机character
    private static final String HPRT_SERVICE_UUID = "49535343-FE7D-4AE5-8FA9-9FAFD205E455";//打印机服务

    /**
     * Fallback pair that print uses whenever the HPRT service is absent from the device.
     */
    private static final String JB_CHARACTERISTIC_UUID = "0000FF02-0000-1000-8000-00805F9B34FB";//掌机
    private static final String JB_SERVICE_UUID = "0000FF00-0000-1000-8000-00805F9B34FB";//掌机


    private static BluetoothPrinter mSingleInstance;

    /**
     * Creates the instance lazily on first call. Every caller then shares the same context, mac
     * and mBLEDevice, so a later init replaces them for all callers.
     */
    public static BluetoothPrinter getInstance() {
        if (mSingleInstance == null) {
            mSingleInstance = new BluetoothPrinter();
        }
        return mSingleInstance;
    }

    protected Context context;
    protected String mac;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Only stores the arguments; nothing connects until pre_connect or print runs. pre_connect
     * throws if this has not been called first.
     */
    public void init(@NonNull Context context, @NonNull String mac) {
        Log.e("","init ====context ="+context +"; mac="+mac);
        this.context = context;
        this.mac = mac;
    }

    /**
     * 连接蓝牙
     */
    public void pre_connect() {
        if (context == null || mac == null) {
            throw new IllegalStateException("init() must be called before connecting");
        }

         // getRemoteDevice throws IllegalArgumentException for a malformed MAC string, so mac must
         // be a valid colon-separated Bluetooth address.
         BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
         bluetoothAdapter = mBluetoothManager.getAdapter();
         BluetoothDevice peripheral = bluetoothAdapter.getRemoteDevice(mac);
         // Replaces the device that print and the write callback address, even if an earlier
         // connection is still open.
         mBLEDevice = new BleDevice(peripheral);
         Log.e(TAG,"pre_connect mBLEDevice = "+mBLEDevice);
        // Returns at once because the connection completes later in the callback, which is why
        // print sleeps before it looks again.
        connect(mBLEDevice);
    }

    private void connect(final BleDevice mBLEDevice) {

        BleManager.getInstance().connect(mBLEDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {

            }

            @Override
            public void onConnectFail(BleException exception) {

            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.e(TAG,"onConnectSuccess");
                // Both requests are asynchronous and their results are only logged. 23 bytes is
                // the default BLE ATT MTU, which leaves 20 bytes of payload per write.
                readRssi(bleDevice);
                setMtu(bleDevice, 23);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {

            }
        });

    }

    private void readRssi(BleDevice bleDevice) {

        BleManager.getInstance().readRssi(bleDevice, new BleRssiCallback() {
            @Override
            public void onRssiFailure(BleException exception) {
                Log.i(TAG, "onRssiFailure" + exception.toString());
            }

            @Override
            public void onRssiSuccess(int rssi) {

                Log.i(TAG, "onRssiSuccess: " + rssi);
            }
        });

    }

    private void setMtu(BleDevice bleDevice, int mtu) {

        BleManager.getInstance().setMtu(bleDevice, mtu, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                Log.i(TAG, "onsetMTUFailure" + exception.toString());
            }

            @Override
            public void onMtuChanged(int mtu) {
                Log.i(TAG, "" + mtu);
            }
        });

    }

    /**
     * Null until pre_connect runs. print and the write callback both act on this device.
     */
    private BleDevice mBLEDevice;

    /***
     * @param content Base64 编码的打印数据
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void print(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }

        // A null GATT means BleManager holds no connection to mBLEDevice, so print tries one
        // reconnect before giving up.
        BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(mBLEDevice);
        if (gatt == null) {
            // 尚未连接：先连接，等待后再取一次，仍未连上就报错
            if (context != null && mac != null) {
                Log.e("","print=====context ="+context +"; mac="+mac);
                pre_connect();
                // Blocks the calling thread for two seconds to give the asynchronous connect time
                // to finish. If it has not finished, the second lookup is still null and print
                // throws.
                SystemClock.sleep(2000);
                gatt = BleManager.getInstance().getBluetoothGatt(mBLEDevice);
            }
            if (gatt == null) {
                throw new IllegalStateException("the printer is not connected");
            }
        }

        // 解码
        Base64.Decoder decoder = Base64.getDecoder();

        // The device name must have at least two characters, otherwise substring throws. The
        // prefix picks the output charset below.
        String namePrefix = gatt.getDevice().getName().substring(0, 2);

        byte[] buffer = null;
        try {
            if(namePrefix.equals("")){

                // Decodes the Base64 payload, reads the bytes as UTF-8 text and encodes that text
                // again: as UTF-8 in this branch and as GBK in the other. Most common Chinese
                // characters therefore shrink from three bytes to two in the GBK branch.
                buffer = new String(decoder.decode(content), "UTF-8").getBytes("UTF-8");
            } else {
                buffer = new String(decoder.decode(content), "UTF-8").getBytes("GBK");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The HPRT service wins when the device offers it; otherwise the write goes to the JB
        // pair.
        if (gatt.getService(UUID.fromString(HPRT_SERVICE_UUID)) != null) {
            BleManager.getInstance().write(mBLEDevice,HPRT_SERVICE_UUID,HPRT_CHARACTERISTIC_UUID,buffer,mBleWriteCallback);
        } else {
            BleManager.getInstance().write(mBLEDevice,JB_SERVICE_UUID,JB_CHARACTERISTIC_UUID,buffer,mBleWriteCallback);
        }
    }
    /**
     * One callback instance serves every print. current and total report write progress, and the
     * job counts as done when they are equal.
     */
    private BleWriteCallback mBleWriteCallback = new BleWriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            Log.e("","current="+current+"; total="+total);
            if(current==total){
                // Disconnecting after the last part means the next print finds no GATT and takes
                // the reconnect path.
                BleManager.getInstance().disconnect(mBLEDevice);
            }
        }

        @Override
        public void onWriteFailure(BleException exception) {
            Log.e(TAG,"onWriteFailure");
        }
    };

    /**
     * Copies the saved printer address into mac only when the saved connected flag is true.
     * Otherwise it shows a short message and leaves mac as it was.
     */
    private void doConnectBLE() {
        SharedPreferences mShared = context.getSharedPreferences("", Context.MODE_PRIVATE);
        String macPrinter = mShared.getString("", "");
        boolean isConnected = mShared.getBoolean("ISCONNECTED", false);
        if (!isConnected) {
            T.showShort(context, "");
            return;
        }else{
            mac = macPrinter;
        }
    }
}
