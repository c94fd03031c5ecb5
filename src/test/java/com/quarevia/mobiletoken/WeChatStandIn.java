package com.quarevia.mobiletoken;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.quarevia.mobiletoken.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the WeChat app, which is not rebuilt: it is "installed" on the Robolectric device under
 * WeChat's package name and certificate (the OpenSDK sends requests only to a WeChat it recognises), takes the
 * SendAuth request the OpenSDK starts, and answers the way WeChat does, by starting the app's
 * {@code wxapi.WXEntryActivity} with the response and the OpenSDK's message extras.
 */
final class WeChatStandIn {
    static final String PACKAGE = "com.tencent.mm";
    private static final String ENTRY = "com.tencent.mm.plugin.base.stub.WXEntryActivity";
    /** WeChat's public signing certificate, the one the OpenSDK compares the installed com.tencent.mm with. */
    private static final String CERTIFICATE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    private WeChatStandIn() {
    }

    static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature(CERTIFICATE)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Waits for the SendAuth request the app sent to WeChat and returns its state. */
    static String takeAuthRequest() {
        Application app = RuntimeEnvironment.getApplication();
        final Intent[] request = new Intent[1];
        AppTestSupport.waitFor("a request to WeChat", () -> {
            Intent intent = shadowOf(app).getNextStartedActivity();
            while (intent != null && !(intent.getComponent() != null && ENTRY.equals(intent.getComponent().getClassName()))) {
                intent = shadowOf(app).getNextStartedActivity();
            }
            request[0] = intent;
            return intent != null;
        });
        SendAuth.Req req = new SendAuth.Req(request[0].getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        return req.state;
    }

    /** The user signs in in WeChat: WeChat answers with an auth code. */
    static Activity answer(String state, String authCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = authCode;
        resp.state = state;
        return deliver(resp);
    }

    /** The user turns the sign-in down in WeChat. */
    static Activity deny(String state) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        resp.state = state;
        return deliver(resp);
    }

    private static Activity deliver(SendAuth.Resp resp) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        Intent intent = new Intent().setClassName(app.getPackageName(), WXEntryActivity.class.getName())
                .putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", PACKAGE)
                // The OpenSDK's own message checksum, as WeChat computes it.
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, PACKAGE));
        return AppTestSupport.start(intent);
    }
}
