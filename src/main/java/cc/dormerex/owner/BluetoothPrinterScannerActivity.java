/*
 * Builds a chooser screen for Bluetooth printers that fills one shared list and shows it in a
 * RecyclerView. Once the runtime permissions are granted, the list gets the adapter's bonded
 * devices first. It then gets each device that a discovery broadcast reports. The found-receiver
 * is registered at most once, and receiverRegistered ties that registration to the unregistering
 * and discovery cancel in onDestroy.
 */
package cc.dormerex.owner;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.dormerex.owner.printer.BluetoothPrinterService;

import chihane.utils.T;

import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Bluetooth devices that the adapter knows and those that discovery finds; a tap returns
 * the chosen device's address in BluetoothPrinterService.KEY_EXTRA_MAC.
 */
public class BluetoothPrinterScannerActivity extends AppCompatActivity {
    RecyclerView recyclerView;

    /**
     * Backs the adapter in insertion order, bonded devices first; addDevice keeps it free of
     * repeats.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private DeviceAdapter adapter;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * onDestroy unregisters only when this is true, since unregistering a receiver that was never
     * registered throws.
     */
    private boolean receiverRegistered = false;
    private BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each ACTION_FOUND broadcast carries the found device as EXTRA_DEVICE; a device
            // already listed, such as one that is also bonded, is not added again.
            addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wireless_printer_settings);
        setTitle("选择蓝牙打印机");

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new DeviceAdapter();
        recyclerView.setAdapter(adapter);
        bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();

        // From Android 12 (S) discovery and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT;
        // older versions need fine location for discovery results instead.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        // RxPermissions emits true only when every permission in the array is granted; on any
        // refusal nothing is scanned and only the toast is shown.
        new RxPermissions(this).request(permissions).subscribe(granted -> {
            if (granted) {
                scanDevices();
            } else {
                T.showShort(this, "搜索蓝牙打印机需要蓝牙权限");
            }
        });
    }

    private void scanDevices() {
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            addDevice(device);
        }
        // The flag keeps a second scanDevices call from registering the same receiver twice.
        if (!receiverRegistered) {
            registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            receiverRegistered = true;
        }
        // Discovery runs asynchronously; its results arrive through foundReceiver after the bonded
        // devices are already listed.
        bluetoothAdapter.startDiscovery();
    }

    private void addDevice(BluetoothDevice device) {
        // contains relies on BluetoothDevice.equals, which compares addresses, so a device
        // reported twice stays one row.
        if (!devices.contains(device)) {
            devices.add(device);
            adapter.notifyDataSetChanged();
        }
    }

    class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ssid, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            BluetoothDevice device = devices.get(position);
            // Shows the name over the address, e.g. "HM-A300\n00:11:22:33:44:55"; a device with no
            // name shows the text null on the first line.
            holder.textView.setText(device.getName() + "\n" + device.getAddress());
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            TextView textView;

            Holder(TextView itemView) {
                super(itemView);
                textView = itemView;
                itemView.setOnClickListener(view -> {
                    // getAdapterPosition gives the row's position at tap time, so the address is
                    // read from the list then, not captured when the row was bound.
                    setResult(RESULT_OK, new Intent().putExtra(BluetoothPrinterService.KEY_EXTRA_MAC,
                            devices.get(getAdapterPosition()).getAddress()));
                    finish();
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            // Discovery is canceled before unregistering so it does not keep running after the
            // screen is gone.
            bluetoothAdapter.cancelDiscovery();
            unregisterReceiver(foundReceiver);
            receiverRegistered = false;
        }
    }
}
