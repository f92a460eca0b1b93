/*
 * Wraps the WeChat OpenSDK: `register` creates and registers an IWXAPI, and the login and share
 * methods each build one request and send it through the shared `Application.wxApi()` instance.
 * Login results come back through WXEntryActivity, which matches `STATE_LOGIN` and reads the bind
 * flag from the transaction. Share methods load images with `getBitmap`, which is synchronous, so
 * the caller's thread waits until the image loads or fails. Thumbnails are scaled copies of the
 * loaded image, so a large image is never sent as the preview.
 */
package cc.dormerex.owner.wxapi;

import android.content.Context;
import android.graphics.Bitmap;

import cc.dormerex.owner.Application;
import cc.dormerex.owner.util.Base64Deserializer;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXApiUtils {
    /**
     * Used both to create the API object and to register it, so the two always agree.
     */
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    /**
     * Sent as the auth `state` and compared against it in WXEntryActivity. The field is not final,
     * so reassigning it changes both the value sent and the value accepted.
     */
    public static String STATE_LOGIN = "login_wx";
    public static final String WX_APP_SECRET = "";
    /**
     * A fixed tag, so responses to web page shares all carry the same transaction, unlike image
     * and mini program shares, which get timestamped ones.
     */
    public static final String TRANSACTION_SHARE_URL = "TRANSACTION_SHARE_URL";


    /**
     * Returns null when `registerApp` fails, so callers must check before using the result.
     */
    public static IWXAPI register(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID);
        if (api.registerApp(WX_APP_ID)) return api;
        else return null;
    }

    /**
     * 微信登录
     * @param isBind 是否绑定，通过 transaction 带回登录结果
     */
    public static void login(boolean isBind) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = STATE_LOGIN;
        // The flag travels as "true" or "false" and is parsed back with `Boolean.valueOf` when the
        // auth response arrives.
        req.transaction = String.valueOf(isBind);
        Application.wxApi().sendReq(req);
    }

    public static void shareUrlToSession(String url, String title, String description, String imgUrl) {
        // WXSceneSession sends to a single chat. The timeline variants below post to Moments
        // instead.
        shareUrl(url, title, description, imgUrl, SendMessageToWX.Req.WXSceneSession);
    }


    public static void shareUrlToTimeline(String url, String title, String description, String imgUrl) {
        shareUrl(url, title, description, imgUrl, SendMessageToWX.Req.WXSceneTimeline);
    }

    public static void shareImageToSession(String url) {
        shareImage(url, SendMessageToWX.Req.WXSceneSession);
    }

    public static void shareImageToTimeline(String url) {
        shareImage(url, SendMessageToWX.Req.WXSceneTimeline);
    }

    // 分享网页到微信
    public static void shareUrl(String url, String title, String description, String imgUrl, @Scene int scene) {
        // A null `imgUrl`, or an image that fails to load, yields a card with no thumbnail. The
        // title, description and link are still sent.
        WXMediaMessage media = new WXMediaMessage();
        Bitmap bitmap;
        if (imgUrl != null) {
            bitmap = getBitmap(imgUrl);
            if (bitmap != null) {
                // `createScaledBitmap` does not keep the aspect ratio, so a 1000×500 image is
                // squeezed to 200×200.
                Bitmap miniBitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
                media.setThumbImage(miniBitmap);
                // Only the scaled copy is recycled. The full bitmap came from the image loader,
                // which caches it in memory.
                miniBitmap.recycle();
            }
        }
        media.title = title;
        media.description = description;
        media.mediaObject = new WXWebpageObject(url);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = TRANSACTION_SHARE_URL;
        req.message = media;
        req.scene = scene;
        Application.wxApi().sendReq(req);
    }

    public static void shareImage(String url, @Scene int scene) {
        Bitmap bitmap = getBitmap(url);
        // The full-size bitmap is the shared image, and a 200×200 copy below serves as its
        // thumbnail.
        WXImageObject object = new WXImageObject(bitmap);

        WXMediaMessage media = new WXMediaMessage();
        media.mediaObject = object;

        if (bitmap != null) {
            Bitmap miniBitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
            media.setThumbImage(miniBitmap);
            miniBitmap.recycle();
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Produces e.g. "img1234" when the clock reads 1234 ms, so each image share gets its own
        // transaction.
        req.transaction = buildTransaction("img");
        req.message = media;
        req.scene = scene;

        Application.wxApi().sendReq(req);
    }

    /**
     * Blocks until the image is loaded from memory, disk or network, and caches it in both.
     * `ImageScaleType.NONE` keeps the original size. Callers treat a null result as "no image".
     */
    public static Bitmap getBitmap(String url) {
        DisplayImageOptions options = new DisplayImageOptions
                .Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.NONE)
                .build();
        return ImageLoader.getInstance().loadImageSync(url, options);
    }

    private static String buildTransaction(String type) {
        // A null type yields just the millisecond count.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Marks int parameters that take a SendMessageToWX scene. The callers here pass WXSceneSession
     * or WXSceneTimeline.
     */
    public @interface Scene {
    }

    /**
     * 微信小程序分享
     *
     * @param userName    小程序原始id
     * @param path        小程序页面路径
     * @param title       分享标题
     * @param thumb       缩略图，https 链接或 Base64 数据
     * @param webpageUrl  兼容低版本的网页链接
     */
    public static void shareToApplet(Context context, String userName, String path, String title, String thumb, String webpageUrl) {
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        // 兼容低版本的网页链接
        miniProgramObj.webpageUrl = webpageUrl;
        //正式版:0，测试版:1，体验版:2
        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
        // 小程序原始id
        miniProgramObj.userName = userName;
        // 小程序页面路径
        miniProgramObj.path = path;
        WXMediaMessage wxMediaMessage = new WXMediaMessage(miniProgramObj);

        wxMediaMessage.title = title;

        Bitmap bitmap;
        // Only the exact prefix "https:" selects loading by URL. Any other string is handed to the
        // Base64 decoder.
        boolean isOutLink = thumb.startsWith("https:");
        if (isOutLink) bitmap = getBitmap(thumb);
        else bitmap = Base64Deserializer.decodeBitmap(thumb);
        // A thumbnail that fails to load or decode is left out, and WeChat's SDK then refuses the card.
        if (isOutLink && bitmap != null) {
            // A 200×160 (5:4) thumbnail, stretched to that size whatever the source's proportions.
            Bitmap scaledThumb = Bitmap.createScaledBitmap(bitmap, 200, 160, true);
            wxMediaMessage.setThumbImage(scaledThumb);
        } else if (bitmap != null) {
            wxMediaMessage.setThumbImage(bitmap);
            // Only a decoded bitmap is recycled: a loaded one stays in the image loader's memory cache.
            bitmap.recycle();
        }

        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("miniProgram");
        req.message = wxMediaMessage;
        // Mini program cards are only sent to a chat, never to Moments.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        Application.wxApi().sendReq(req);
    }
}
