package com.quarevia.mobiletoken.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarevia.mobiletoken.AppConfig;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Started by WeChat with its response. A login response is passed on to CloudTokenSettingActivity
 * as the local broadcast "ACTION_LOGIN"; the activity shows nothing and finishes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleWechatIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleWechatIntent();
    }

    /**
     * Without the API object (set up by CloudTokenSettingActivity) or when the intent is not from
     * WeChat, there is nothing to deliver.
     */
    private void handleWechatIntent() {
        if (AppConfig.sWXAPI == null || !AppConfig.sWXAPI.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    /**
     * 错误码: 0 成功 -2 用户取消 -4 用户认证失败
     */
    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            Intent intent = new Intent("ACTION_LOGIN");
            intent.putExtra("KEY_RESP_ERROR_CODE", resp.errCode);
            intent.putExtra("KEY_RESP_ERROR_MSG", resp.errStr);
            intent.putExtra("KEY_RESP_DATA", ((SendAuth.Resp) resp).code);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        finish();
    }
}
