/*
 * Hosts the web app in a full-screen WebView with JavaScript on and a WebAppInterface bridge named
 * Android. Results go back into the page as evaluated JavaScript calls. Scanner results arrive
 * through onActivityResult with request 1638 and a chosen Bluetooth printer with request 500.
 * WeChat login outcomes arrive as EventBus events on the main thread, received only while the
 * activity is registered between onCreate and onDestroy.
 */
package cc.dormerex.owner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cc.dormerex.owner.printer.BluetoothPrinter;
import cc.dormerex.owner.printer.BluetoothPrinterService;
import cc.dormerex.owner.wxapi.WXEntryActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Shows the web app and hands the page the bridge "Android"; results of the scanner, the Bluetooth
 * printer chooser and WeChat login go back to the page.
 */
public class MainActivity extends AppCompatActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps navigation inside this WebView instead of handing links to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new WebAppInterface(this, webView), "Android");
        webView.loadUrl(getString(R.string.app_url));
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled activity or one without data calls nothing in the page, as MainActivityTest
        // checks for a canceled scan.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == 1638) {
            Bundle bundle = data.getExtras();
            // JSONObject.quote wraps the text in double quotes and escapes inner ones, so the type
            // goes in bare and the text as one literal, e.g. onScan(1, "ORDER \"42\"").
            callPage(bundle.getString(QrCaptureActivity.EXTRA_CALLBACK),
                    bundle.getInt("result_type") + ", " + JSONObject.quote(bundle.getString("result_string")));
        } else if (requestCode == 500) {
            // The extra holds the address picked in BluetoothPrinterScannerActivity; the printer
            // singleton is initialised with it before pre_connect runs.
            BluetoothPrinter.getInstance().init(this, data.getStringExtra(BluetoothPrinterService.KEY_EXTRA_MAC));
            BluetoothPrinter.getInstance().pre_connect();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginSucceeded(WXEntryActivity.OnLoginSucceededEvent event) {
        // The code is quoted as a string, while bind is inserted as it prints, unquoted.
        callPage("onWxLoginSucceeded", JSONObject.quote(event.code) + ", " + event.bind);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginFailed(WXEntryActivity.OnLoginFailedEvent event) {
        callPage("onWxLoginFailed", "");
    }

    private void callPage(String function, String arguments) {
        // The result callback is null, so whatever the page function returns is dropped.
        webView.evaluateJavascript(function + "(" + arguments + ")", null);
    }
}
