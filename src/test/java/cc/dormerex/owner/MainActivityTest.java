/*
 * Checks that MainActivity loads the configured page with JavaScript on and the bridge attached,
 * that a canceled scan leaves the page alone, and that the bridge reports the manifest's
 * versionCode.
 */
package cc.dormerex.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class MainActivityTest extends BridgeTest {
    @Test
    public void loadsTheWebAppWithTheBridge() {
        assertEquals("http://127.0.0.1:8080/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebAppInterface.class, bridge.getClass());
    }

    @Test
    public void aCanceledScanCallsNothingInThePage() {
        QrCaptureActivity scanner = openScanner("onScan");
        scanner.findViewById(R.id.textViewCancel).performClick();
        returnResult(scanner);
        // pageCall stays null because nothing was evaluated in the WebView.
        assertNull(pageCall());
    }

    @Test
    public void appVersionGivesTheManifestsVersionCode() {
        assertEquals(1, bridge.appVersion());
    }
}
