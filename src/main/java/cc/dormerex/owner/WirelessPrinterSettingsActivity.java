/*
 * Walks the user through putting a network printer onto a Wi-Fi network. A dialog first tells them
 * to join the printer's hotspot; the page then asks for coarse location permission, starts a Wi-Fi
 * scan and lists the 2.4 GHz SSIDs it finds. Tapping an SSID opens a password dialog, and
 * setupPrinter then opens a TCP connection to a fixed address on a background thread and sends the
 * SSID and password through the library's Setting object. The scan receiver is registered at most
 * once, tracked by receiverRegistered, and unregistered in onDestroy.
 */
package cc.dormerex.owner;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import chihane.utils.Lists;

import com.lvrenyang.io.Setting;
import com.lvrenyang.io.base.TCPIO;
import com.orhanobut.logger.Logger;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class WirelessPrinterSettingsActivity extends AppCompatActivity {
    RecyclerView recyclerView;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wireless_printer_settings);
        setTitle("无线打印机 WIFI 设置");
        // Requires a theme that supplies an action bar, otherwise getSupportActionBar returns null
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The application context is used so the WifiManager is not tied to this activity
        // instance.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The dialog does not block: scanSsids runs right away while it is still on screen.
        new AlertDialog.Builder(this)
                .setTitle("设置无线打印机 WIFI 需先连接打印机热点")
                .setMessage("\n    连接方法：将打印纸取出后重新开机，稍候 10 秒点击“去连接”，连接“AP_”开头的无线网络，密码为 12345678。\n\n    听到打印机播报“打印机开机成功”提示语后请返回开票助手继续进行设置。")
                .setPositiveButton("去连接", (dialogInterface, which) -> {
                    // Opens the system Wi-Fi settings; nothing here starts a new scan when the
                    // user comes back.
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                })
                .setNegativeButton("已经连接了", null)
                .show();

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new SsidAdapter();
        recyclerView.setAdapter(adapter);

        scanSsids();
    }

    private void scanSsids() {
        // On denial, a snackbar that stays until dismissed lets the user retry, and the retry
        // calls scanSsids again and repeats the same request.
        new RxPermissions(this).request(Manifest.permission.ACCESS_COARSE_LOCATION).subscribe(granted -> {
            if (granted) {
                scanSsid();
            } else {
                Snackbar.make(recyclerView, "连接 WiFi 需要打开定位权限", Snackbar.LENGTH_INDEFINITE)
                        .setAction("去授权", view -> scanSsids()).show();
            }
        });
    }


    private void scanSsid() {
        // Wi-Fi is turned on first if it is off, so that startScan has a radio to use.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        wifiManager.startScan();
        // The flag stops repeated scans from registering the receiver again and tells onDestroy
        // whether unregisterReceiver is needed.
        if (!receiverRegistered) {
            registerReceiver(scanResultReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            receiverRegistered = true;
        }
    }

    private SsidAdapter adapter;
    private WifiManager wifiManager;
    private boolean receiverRegistered = false;
    private BroadcastReceiver scanResultReceiver = new BroadcastReceiver() {
        private boolean is24GHz(ScanResult scanResult) {
            // Keeps only frequencies strictly between 2400 and 2500 MHz: channel 1 at 2412 passes,
            // while a 5 GHz network at 5180 is dropped.
            return scanResult.frequency > 2400 && scanResult.frequency < 2500;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // With no subscribeOn, the filtering runs on the thread that delivers the broadcast,
            // and observeOn posts the finished list to the main thread. Duplicate SSIDs from
            // several access points and empty SSIDs are kept as separate rows.
            Observable.fromIterable(wifiManager.getScanResults())
                    .filter(this::is24GHz)
                    .map(result -> result.SSID)
                    .toList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ssids -> {
                        // When nothing passes the filter, the previous rows stay in place and a
                        // long toast points to the location switch.
                        if (Lists.isEmpty(ssids)) {
                            mlxy.utils.T.showLong(context, "无有效 WiFi，位置信息开关可能未打开");
                            return;
                        }
                        // The whole list is replaced and the whole view refreshed; every later
                        // scan broadcast repeats this.
                        adapter.ssids = ssids;
                        adapter.notifyDataSetChanged();
                    }, e -> Logger.e(e, "error"));

        }
    };


    class SsidAdapter extends RecyclerView.Adapter<SsidAdapter.Holder> {
        /**
         * Starts empty so the list shows no rows before the first scan; getItemCount also treats a
         * null list as zero.
         */
        List<String> ssids = new ArrayList<>();

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            holder.bindItem();
        }

        @Override
        public int getItemCount() {
            return ssids == null ? 0 : ssids.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            /**
             * Field initializers run after super(...) returns, so itemView is already set when
             * this lookup runs.
             */
            TextView textView = itemView.findViewById(R.id.textView);

            Holder(ViewGroup parent, int viewType) {
                // The row is inflated from item_ssid before the holder exists, and inflateView
                // passes attachToRoot false so RecyclerView can attach it itself.
                super(inflateView(parent, viewType));
                // The position is read at click time, so the SSID comes from the list as it is
                // when the row is tapped.
                itemView.setOnClickListener((view) -> showSettingsDialog(ssids.get(getAdapterPosition())));
            }

            void bindItem() {
                String ssid = ssids.get(getAdapterPosition());
                textView.setText(ssid);
            }

            void showSettingsDialog(String ssid) {
                // Inflated with a null parent because the AlertDialog hosts the view.
                View dialogContentView = getLayoutInflater().inflate(R.layout.dialog_printer_settings, null);
                TextInputEditText editText = dialogContentView.findViewById(R.id.editTextPassword);
                new AlertDialog.Builder(WirelessPrinterSettingsActivity.this)
                        .setTitle(String.format("请确认 [%s] 的密码", ssid))
                        .setView(dialogContentView)
                        .setPositiveButton("确认", (dialog, which) -> {
                            // The password is read only on confirm; an empty field is sent as an
                            // empty string.
                            String password = editText.getText().toString();
                            setupPrinter(ssid, password);
                        })
                        .show();
            }
        }
    }

    private void setupPrinter(String ssid, String password) {
        // The socket work runs on the io scheduler; only the toast is sent back to the UI thread.
        Schedulers.io().scheduleDirect(() -> {
            TCPIO tcpio = new TCPIO();
            Setting setting = new Setting();
            setting.Set(tcpio);
            boolean success = false;
            // Settings are sent only when Open returns true; otherwise success stays false and the
            // user sees the message about joining the printer hotspot.
            if (tcpio.Open("192.168.72.1", 9100, 4000, this)) {
                success = setting.Setting_Wifi_SsidAndPassword(ssid, password);
                // Close is called only on the path where Open succeeded.
                tcpio.Close();
            }
            // The lambda below needs an effectively final copy because success is reassigned
            // above.
            boolean finalSuccess = success;
            runOnUiThread(() -> {
                mlxy.utils.T.showLong(this, finalSuccess ? "打印机 WIFI 设置成功，请装回打印纸" : "打印机 WIFI 设置失败，请确认手机已连接到打印机热点，而不是您本地的 WIFI 网络");
            });
            if (finalSuccess) {
                // The page closes only on success; on failure it stays open so the user can pick
                // another SSID or retry.
                finish();
            }
        });
    }

    private static View inflateView(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ssid, parent, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the page; super still runs, and its return value is passed back.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only if scanSsid registered the receiver, then clears the flag to match.
        if (receiverRegistered) {
            unregisterReceiver(scanResultReceiver);
            receiverRegistered = false;
        }
    }
}
