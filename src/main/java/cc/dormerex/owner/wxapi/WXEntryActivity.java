/*
 * WeChat starts this Activity to deliver results. Both a fresh start and a re-delivered intent are
 * passed to the SDK, which calls back into `onResp`. A successful auth whose state matches
 * `STATE_LOGIN` becomes an OnLoginSucceededEvent on the default EventBus, and a failed auth
 * becomes an OnLoginFailedEvent. The Activity finishes after each response.
 */
package cc.dormerex.owner.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cc.dormerex.owner.Application;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.greenrobot.eventbus.EventBus;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `handleIntent` parses the intent and calls `onReq` or `onResp` on this handler.
        Application.wxApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps `getIntent()` pointing at the latest intent rather than the one that first started
        // the Activity.
        setIntent(intent);
        Application.wxApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only auth responses post events. Share responses just close the Activity.
        if (baseResp instanceof SendAuth.Resp) {
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
                // A successful response with any other state posts nothing.
                if (WXApiUtils.STATE_LOGIN.equals(authResp.state)) {
                    // An empty or missing transaction means false. Only a case-insensitive "true"
                    // gives true.
                    boolean isBind = TextUtils.isEmpty(authResp.transaction) ? false : Boolean.valueOf(authResp.transaction);
                    EventBus.getDefault().post(new OnLoginSucceededEvent(authResp.code, authResp.state, isBind));
                }
            } else {
                // Every non-OK code, including a user cancel, posts a failure without checking the
                // state.
                EventBus.getDefault().post(new OnLoginFailedEvent());
            }
        }
        // Reached for every response, so the Activity never stays on screen.
        finish();
    }

    public static class OnLoginSucceededEvent {
        public final String code;
        public final String state;
        public boolean bind;

        public OnLoginSucceededEvent(String code, String state, boolean isBind) {
            this.code = code;
            this.state = state;
            this.bind = isBind;
        }
    }

    public static class OnLoginFailedEvent {

    }
}
