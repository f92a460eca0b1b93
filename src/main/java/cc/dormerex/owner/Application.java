/*
 * Keeps the one Application instance in a static field and sets up the image loader, the BLE
 * manager and the logger once at startup, while wxApi registers the WeChat handle lazily through
 * that instance.
 */
package cc.dormerex.owner;

import cc.dormerex.owner.wxapi.WXApiUtils;

import com.clj.fastble.BleManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class Application extends android.app.Application {
    private static Application instance;
    private IWXAPI wxApi;

    @Override
    public void onCreate() {
        super.onCreate();
        // wxApi reads this field, so it may be called only after onCreate has run; before that the
        // field is null and the call throws.
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        BleManager.getInstance().init(this);
        Logger.addLogAdapter(new AndroidLogAdapter());
    }

    /**
     * The registered WeChat handle, or null while WeChat refuses registration; a refused
     * registration is tried again on the next call.
     */
    public static IWXAPI wxApi() {
        if (instance.wxApi == null) {
            instance.wxApi = WXApiUtils.register(instance);
        }
        return instance.wxApi;
    }
}
