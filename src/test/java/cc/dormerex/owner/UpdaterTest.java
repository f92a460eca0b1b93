package cc.dormerex.owner;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

public class UpdaterTest extends BridgeTest {
    private HttpServer server;

    /** Serves the update info where update_url points. */
    private void serve(String json) throws Exception {
        // The port is fixed, so stop() in @After must free it before the next test binds it again;
        // each test calls serve at most once.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/update.json", exchange -> {
            byte[] body = json.getBytes("UTF-8");
            // Sending the exact body length gives a fixed-length response; a length of 0 would
            // make HttpServer send the body chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void aHigherVersionOffersTheDownload() throws Exception {
        serve("{\"versionCode\": 2, \"url\": \"http://127.0.0.1:8089/app.apk\"}");
        bridge.checkUpdate();
        // checkUpdate finishes off the calling thread, so the dialog is awaited instead of read at
        // once.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        Intent download = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1:8089/app.apk", download.getDataString());
    }

    @Test
    public void theSameVersionIsUpToDate() throws Exception {
        serve("{\"versionCode\": 1, \"url\": \"http://127.0.0.1:8089/app.apk\"}");
        bridge.checkUpdate();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noServerShowsTheFailure() throws Exception {
        // serve is not called here, so nothing listens on 8089 and the request fails.
        bridge.checkUpdate();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("检查更新失败，请稍后再试", ShadowToast.getTextOfLatestToast());
    }
}
