package cc.dormerex.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;

import cc.dormerex.owner.util.Base64Deserializer;
import cc.dormerex.owner.wxapi.WXApiUtils;
import cc.dormerex.owner.wxapi.WXEntryActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Before;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

public class WeChatTest extends BridgeTest {
    private byte[] png;
    private String pngUrl;

    @Before
    public void installWeChat() throws Exception {
        WeChatStandIn.install(activity);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A fresh TYPE_INT_RGB image has all pixels zero, so the PNG is a plain black 64×48
        // picture; its width is checked again in the Base64Deserializer test.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", out);
        png = out.toByteArray();
        File file = File.createTempFile("thumb", ".png");
        file.deleteOnExit();
        Files.write(file.toPath(), png);
        pngUrl = "file://" + file.getAbsolutePath();
    }

    /** Waits for a request that a share sends from its own thread. */
    private Bundle request() throws InterruptedException {
        // A one-element array lets the lambda hand back the bundle it found, since a lambda may
        // only capture effectively final locals.
        Bundle[] request = new Bundle[1];
        // The bundle is kept in the same step that finds it, because request(activity) consumes
        // the intent and a second call would not see it again.
        idleUntil(() -> (request[0] = WeChatStandIn.request(activity)) != null);
        return request[0];
    }

    @Test
    public void aSuccessfulLoginReachesThePage() throws Exception {
        bridge.wxLogin(true);
        Bundle request = request();
        assertEquals(1, request.getInt("_wxapi_command_type"));
        assertEquals("login_wx", request.getString("_wxapi_sendauth_req_state"));
        // The boolean given to wxLogin travels as the transaction string, "true" here, and comes
        // back as the second argument of the page call.
        assertEquals("true", request.getString("_wxapi_basereq_transaction"));
        WXEntryActivity entry = WeChatStandIn.answerLogin(activity, BaseResp.ErrCode.ERR_OK, "CODE-1", "login_wx", "true");
        assertEquals("onWxLoginSucceeded(\"CODE-1\", true)", pageCall());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void aDeniedLoginReachesThePageAsFailed() {
        bridge.wxLogin(false);
        WeChatStandIn.answerLogin(activity, BaseResp.ErrCode.ERR_AUTH_DENIED, null, "login_wx", "false");
        assertEquals("onWxLoginFailed()", pageCall());
    }

    @Test
    public void aSuccessWithAnotherStateCallsNothing() {
        bridge.wxLogin(false);
        // The state "other" differs from the "login_wx" that the request carried, so even an
        // ERR_OK answer must produce no page call.
        WeChatStandIn.answerLogin(activity, BaseResp.ErrCode.ERR_OK, "CODE-2", "other", "false");
        assertNull(pageCall());
    }

    @Test
    public void linksGoToTheSessionAndTheTimeline() throws Exception {
        bridge.shareUrlToSession("https://example.org/a", "标题", "描述", pngUrl);
        Bundle request = request();
        assertEquals("https://example.org/a", request.getString("_wxwebpageobject_webpageUrl"));
        assertEquals("标题", request.getString("_wxobject_title"));
        assertEquals("描述", request.getString("_wxobject_description"));
        assertTrue(request.getByteArray("_wxobject_thumbdata").length > 0);
        // The scene value tells the two targets apart: 0 for the session share here, 1 for the
        // timeline share below.
        assertEquals(0, request.getInt("_wxapi_sendmessagetowx_req_scene"));
        bridge.shareUrlToTimeline("https://example.org/b", "标题", "描述", pngUrl);
        assertEquals(1, request().getInt("_wxapi_sendmessagetowx_req_scene"));
    }

    @Test
    public void anImageGoesToTheSession() throws Exception {
        bridge.shareImageToSession(pngUrl);
        Bundle request = request();
        assertTrue(request.getByteArray("_wximageobject_imageData").length > 0);
        assertEquals(0, request.getInt("_wxapi_sendmessagetowx_req_scene"));
    }

    @Test
    public void aMiniProgramCardGoesToTheSession() throws Exception {
        // A data: URI makes shareToApplet take its thumbnail from inline base64 text rather than
        // from a URL.
        String thumb = "data:image/png;base64," + Base64.getEncoder().encodeToString(png);
        bridge.shareToApplet("gh_123", "pages/index", "小程序", thumb, "https://example.org/c");
        Bundle request = request();
        assertEquals("gh_123", request.getString("_wxminiprogram_username"));
        assertEquals("pages/index", request.getString("_wxminiprogram_path"));
        assertEquals("https://example.org/c", request.getString("_wxminiprogram_webpageurl"));
        assertTrue(request.getByteArray("_wxobject_thumbdata").length > 0);
    }

    @Test
    public void linkThumbnailsOfAMiniProgramCard() throws Exception {
        // One that fails to load throws nothing; WeChat itself refuses a card without a thumbnail.
        WXApiUtils.shareToApplet(activity, "gh_123", "pages/index", "小程序", "https://localhost:1/none.png", "https://example.org/c");
        // One that loads is sent, and the loaded bitmap stays usable in the image loader's memory cache.
        String url = "https://example.org/thumb.png";
        // Saving the PNG in the image loader's disk cache under this URL lets the load succeed
        // without any network.
        ImageLoader.getInstance().getDiskCache().save(url, new ByteArrayInputStream(png), null);
        WXApiUtils.shareToApplet(activity, "gh_123", "pages/index", "小程序", url, "https://example.org/c");
        assertTrue(request().getByteArray("_wxobject_thumbdata").length > 0);
        List<Bitmap> cached = MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache());
        // One cached bitmap for the URL, still not recycled, shows that the share left the bitmap
        // it shares with the memory cache usable.
        assertEquals(1, cached.size());
        assertFalse(cached.get(0).isRecycled());
    }

    @Test
    public void base64DeserializerDecodesWithOrWithoutPrefixAndGivesNullForBadData() {
        String data = Base64.getEncoder().encodeToString(png);
        Bitmap bitmap = Base64Deserializer.decodeBitmap(data);
        assertNotNull(bitmap);
        assertEquals(64, bitmap.getWidth());
        assertNotNull(Base64Deserializer.decodeBitmap("data:image/png;base64," + data));
        // Space and "!" are outside the Base64 alphabet, so decoding fails and null is expected
        // rather than an exception.
        assertNull(Base64Deserializer.decodeBitmap("not base64!"));
    }
}
