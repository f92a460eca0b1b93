/*
 * Plays the WeChat side for tests. install makes a com.tencent.mm package visible to Robolectric's
 * package manager, and must run before the bridge talks to WeChat. request pops the next started
 * activity and hands back its extras when that activity targets com.tencent.mm. answerLogin goes
 * the other way: it packs a SendAuth.Resp with MMessageActV2, takes the intent that send started,
 * and creates WXEntryActivity from it by hand.
 */
package cc.dormerex.owner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import cc.dormerex.owner.wxapi.WXApiUtils;
import cc.dormerex.owner.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.robolectric.Robolectric;

/**
 * Stand-in for the WeChat app, a sign-in and sharing service that isn't here: a package com.tencent.mm
 * signed with WeChat's public certificate, so the OpenSDK registers; requests reach it as started
 * activities, and it answers a login the way the SDK reads it.
 */
final class WeChatStandIn {
    /**
     * The same value goes into the sent args and is put again on the captured intent under
     * wx_token_key before the activity is built.
     */
    private static final String TOKEN = "com.tencent.mm.openapi.token";
    /**
     * Hex text of a certificate, the form that the Signature(String) constructor takes.
     */
    private static final String CERTIFICATE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    static void install(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature(CERTIFICATE)};
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** The request that reached WeChat last. */
    static Bundle request(Context context) {
        // getNextStartedActivity removes the intent it returns, so each started activity is seen
        // at most once, and a call with nothing new started gives null.
        Intent intent = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedActivity();
        // An intent bound for any other package is consumed and yields null, so a caller that
        // polls simply tries again.
        if (intent == null || !"com.tencent.mm".equals(intent.getComponent().getPackageName())) {
            return null;
        }
        return intent.getExtras();
    }

    /** WeChat answers a login; returns the WXEntryActivity that took the answer. */
    static WXEntryActivity answerLogin(Context context, int errCode, String code, String state, String transaction) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = state;
        resp.transaction = transaction;
        Bundle bundle = new Bundle();
        // toBundle writes the response fields under the SDK's own bundle keys, the form in which
        // WXEntryActivity receives them.
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=" + WXApiUtils.WX_APP_ID;
        args.token = TOKEN;
        args.bundle = bundle;
        // Under Robolectric the started activity is only recorded, not launched, which is why the
        // next line pops it and the activity is then built explicitly.
        MMessageActV2.send(context, args);
        Intent intent = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedActivity();
        intent.putExtra("wx_token_key", TOKEN);
        // create() runs onCreate on the built activity, and the tests check the page call and
        // isFinishing right after this returns.
        return Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
    }
}
