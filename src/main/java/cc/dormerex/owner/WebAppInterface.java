/*
 * Exposes native features to JavaScript in a WebView: number and text speech, login and sharing
 * through WXApiUtils, barcode scanning, printing on a built-in or Bluetooth printer, update checks
 * and printer settings pages. Each public method is marked @JavascriptInterface, and the WebView
 * invokes such methods on a background thread. For that reason scanQrString posts its work to the
 * main thread, and the image and applet shares each start their own thread. Scanning and Bluetooth
 * setup call startActivityForResult on the shared activity, so their results arrive in that
 * activity's onActivityResult, not in this class.
 */
package cc.dormerex.owner;

import android.Manifest;
import android.content.Intent;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import cc.dormerex.owner.printer.BluetoothPrinter;
import cc.dormerex.owner.printer.SunmiPrinter;
import cc.dormerex.owner.util.BaiduSpeaker;
import cc.dormerex.owner.util.NumberSpeaker;
import cc.dormerex.owner.util.Updater;
import cc.dormerex.owner.wxapi.WXApiUtils;

import chihane.utils.App;
import chihane.utils.T;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.android.schedulers.AndroidSchedulers;

class WebAppInterface {
    private final AppCompatActivity activity;
    private final WebView webView;
    /**
     * printer and baiduSpeaker are created in the constructor, while speaker is created only on
     * the first speak call.
     */
    private SunmiPrinter printer;
    private BaiduSpeaker baiduSpeaker;
    private NumberSpeaker speaker;

    public WebAppInterface(AppCompatActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        printer = new SunmiPrinter(activity);
        baiduSpeaker = new BaiduSpeaker(activity);
    }

    @JavascriptInterface
    public void speak(String content) {
        // Created on first use and reused for every later call.
        if (speaker == null) {
            speaker = new NumberSpeaker(activity);
        }
        speaker.speak(content);
    }

    @JavascriptInterface
    public void synthesize(String text) {
        baiduSpeaker.speak(text);
    }

    @JavascriptInterface
    public void wxLogin(boolean bind) {
        WXApiUtils.login(bind);
    }

    @JavascriptInterface
    public void scanQrString(String callback) {
        // The permission request and the activity launch run on the main thread through
        // scheduleDirect; the bridge call returns to the page before the user answers.
        AndroidSchedulers.mainThread().scheduleDirect(() -> new RxPermissions(activity)
                .request(Manifest.permission.CAMERA)
                .subscribe(granted -> {
                    if (granted) {
                        Intent intent = new Intent(activity, QrCaptureActivity.class);
                        // The page's callback string goes to QrCaptureActivity and comes back
                        // unchanged in the result Bundle, so the result handler receives the value
                        // the page passed.
                        intent.putExtra(QrCaptureActivity.EXTRA_CALLBACK, callback);
                        // The activity's onActivityResult must match request code 1638 to pick up
                        // the scan result.
                        activity.startActivityForResult(intent, 1638);
                    } else {
                        T.showShort(activity, "条码扫描需要提供相机权限");
                    }
                }));

    }

    @JavascriptInterface
    public void checkUpdate() {
        new Updater(activity).checkUpdate(true);
    }

    @JavascriptInterface
    public void wirelessPrinterSettings() {
        activity.startActivity(new Intent(activity, WirelessPrinterSettingsActivity.class));
    }

    @JavascriptInterface
    public int appVersion() {
        // Returns the installed version code to JavaScript as an int.
        return App.versionCode(activity);
    }

    @JavascriptInterface
    public String print(String content) {
        // Only RemoteException is caught; in that case the page receives the string fail instead
        // of an exception.
        try {
            printer.print(content);
            return "success";
        } catch (RemoteException e) {
            e.printStackTrace();
            return "fail";
        }
    }

    @JavascriptInterface
    public void bluetoothPrinterSet() {
        Intent intent = new Intent(activity, BluetoothPrinterScannerActivity.class);
        // The scanner's result comes back to the activity under request code 500.
        activity.startActivityForResult(intent, 500);
    }

    @JavascriptInterface
    public void bluetoothPrint(String content) {
        try {
            // Any exception, including one from getInstance, is shown as a long toast with its
            // message; the page gets no return value either way.
            BluetoothPrinter.getInstance().print(content);
        } catch (Exception e) {
            Toast.makeText(activity, "蓝牙打印报错:" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @JavascriptInterface
    public void shareUrlToSession(String url, String title, String description, String thumb) {
        WXApiUtils.shareUrlToSession(url, title, description, thumb);
    }

    @JavascriptInterface
    public void shareUrlToTimeline(String url, String title, String description, String thumb) {
        WXApiUtils.shareUrlToTimeline(url, title, description, thumb);
    }

    @JavascriptInterface
    public void shareImageToSession(final String imageUrl) {
        // Each call starts a fresh thread and returns at once, so the page learns nothing about
        // success or failure.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WXApiUtils.shareImageToSession(imageUrl);
            }
        }).start();
    }

    @JavascriptInterface
    public void shareImageToTimeline(final String imageUrl) {
        // Same pattern as shareImageToSession: a new thread per call and no result returned to the
        // page.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WXApiUtils.shareImageToTimeline(imageUrl);
            }
        }).start();
    }

    @JavascriptInterface
    public void shareToApplet(String userName, String path, String title, String imageUrl,String weburl) {
        try {
            // The share runs on a new thread that is handed the activity along with the five
            // strings from the page.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WXApiUtils.shareToApplet(activity, userName, path, title, imageUrl,weburl);
                }
            }).start();

        } catch (Exception e) {
            T.showShort(activity, "分享小程序失败:" + e.toString());
        }
    }
}
