/*
 * Stand-in for FastBle's BleManager (com.clj.fastble), which isn't served: the members that
 * BluetoothPrinter and Application call, doing the work with android.bluetooth. A connection
 * counts once its services are discovered; writes go out in packets of 20 bytes, each sent after
 * the printer acknowledged the one before (onCharacteristicWrite).
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final int PACKET_SIZE = 20;
    private static final BleManager INSTANCE = new BleManager();

    private Context context;
    private final Map<String, Connection> connections = new HashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        context = application;
        connections.clear();
    }

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        callback.onStartConnect();
        Connection connection = new Connection(bleDevice, callback);
        connection.gatt = bleDevice.getDevice().connectGatt(context, false, connection);
        return connection.gatt;
    }

    /** The gatt of a connected device, else null. */
    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Connection connection = connection(bleDevice);
        return connection == null ? null : connection.gatt;
    }

    public void readRssi(BleDevice bleDevice, BleRssiCallback callback) {
        Connection connection = connection(bleDevice);
        if (connection == null || !connection.readRssi(callback)) {
            callback.onRssiFailure(new BleException("readRemoteRssi failed"));
        }
    }

    /**
     * This stub passes any mtu straight to requestMtu; FastBle itself reports onSetMTUFailure
     * without asking the device when mtu is above 512 or below 23.
     */
    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        Connection connection = connection(bleDevice);
        if (connection == null || !connection.requestMtu(mtu, callback)) {
            callback.onSetMTUFailure(new BleException("requestMtu failed"));
        }
    }

    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data,
                      BleWriteCallback callback) {
        Connection connection = connection(bleDevice);
        BluetoothGattService service = connection == null ? null : connection.gatt.getService(UUID.fromString(serviceUuid));
        BluetoothGattCharacteristic characteristic =
                service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        if (characteristic == null || data == null) {
            callback.onWriteFailure(new BleException("no characteristic " + characteristicUuid + " to write"));
            return;
        }
        connection.write(characteristic, data, callback);
    }

    public void disconnect(BleDevice bleDevice) {
        Connection connection = connections.remove(key(bleDevice));
        if (connection != null) {
            connection.gatt.disconnect();
            connection.gatt.close();
            connection.callback.onDisConnected(true, bleDevice, connection.gatt, BluetoothGatt.GATT_SUCCESS);
        }
    }

    private Connection connection(BleDevice bleDevice) {
        return bleDevice == null ? null : connections.get(key(bleDevice));
    }

    private static String key(BleDevice bleDevice) {
        return bleDevice.getDevice().getAddress();
    }

    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        BluetoothGatt gatt;
        BleRssiCallback rssiCallback;
        BleMtuChangedCallback mtuCallback;
        BleWriteCallback writeCallback;
        BluetoothGattCharacteristic characteristic;
        byte[] data;
        int sent;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        boolean readRssi(BleRssiCallback callback) {
            rssiCallback = callback;
            return gatt.readRemoteRssi();
        }

        boolean requestMtu(int mtu, BleMtuChangedCallback callback) {
            mtuCallback = callback;
            return gatt.requestMtu(mtu);
        }

        void write(BluetoothGattCharacteristic characteristic, byte[] data, BleWriteCallback callback) {
            this.characteristic = characteristic;
            this.data = data;
            writeCallback = callback;
            sent = 0;
            writeNext();
        }

        private void writeNext() {
            characteristic.setValue(Arrays.copyOfRange(data, sent, Math.min(sent + PACKET_SIZE, data.length)));
            if (!gatt.writeCharacteristic(characteristic)) {
                writeCallback.onWriteFailure(new BleException("writeCharacteristic failed"));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (connections.remove(key(device), this)) {
                gatt.close();
                callback.onDisConnected(false, device, gatt, status);
            } else if (newState != BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                gatt.close();
                callback.onConnectFail(new BleException("connection failed, status " + status));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connections.put(key(device), this);
                callback.onConnectSuccess(device, gatt, status);
            } else {
                callback.onConnectFail(new BleException("service discovery failed, status " + status));
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                rssiCallback.onRssiSuccess(rssi);
            } else {
                rssiCallback.onRssiFailure(new BleException("rssi status " + status));
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtuCallback.onMtuChanged(mtu);
            } else {
                mtuCallback.onSetMTUFailure(new BleException("mtu status " + status));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (writeCallback == null) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                writeCallback.onWriteFailure(new BleException("write status " + status));
                return;
            }
            byte[] justWrite = characteristic.getValue();
            sent += justWrite.length;
            int total = (data.length + PACKET_SIZE - 1) / PACKET_SIZE;
            writeCallback.onWriteSuccess((sent + PACKET_SIZE - 1) / PACKET_SIZE, total, justWrite);
            if (sent < data.length) {
                writeNext();
            }
        }
    }
}
