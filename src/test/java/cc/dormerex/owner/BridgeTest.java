package cc.dormerex.owner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Launches MainActivity as the app does and takes the bridge that it hands the page. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    protected MainActivity activity;
    protected WebView webView;
    protected WebAppInterface bridge;
    private Intent scanIntent;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    /** Opens the scanner as scanQrString does, with the camera permission granted. */
    protected QrCaptureActivity openScanner(String callback) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bridge.scanQrString(callback);
        shadowOf(Looper.getMainLooper()).idle();
        scanIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(QrCaptureActivity.class, scanIntent).setup().get();
    }

    /** Hands what the scanner finished with back to MainActivity. */
    protected void returnResult(QrCaptureActivity scanner) {
        shadowOf(activity).receiveResult(scanIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** The last call into the page. */
    protected String pageCall() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Runs what was posted to the main thread, waiting up to 10 s for other threads to post it. */
    protected static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
    }
}
