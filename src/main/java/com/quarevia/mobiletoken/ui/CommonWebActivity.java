/*
 * Configures a reusable web screen from a type string passed in the launching intent.
 * beforeOnCreate stores the type, and the title method and the Chinese and English URL methods
 * each switch on it, so it must be read before they are called. Legal info and features load
 * bundled asset pages, while the privacy policy URL goes through AsyncTaskService.serverUrl.
 */
package com.quarevia.mobiletoken.ui;

import android.content.Intent;
import android.os.Bundle;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.api.AsyncTaskService;

public class CommonWebActivity extends SimpleWebActivity {


    /**
     * These are the values callers put under KEY_WEB_TYPE; any other value yields an empty title
     * and empty URLs.
     */
    public static final String TYPE_WEB_LEGAL_INFO = "TYPE_WEB_LEGAL_INFO";
    public static final String TYPE_WEB_PRIVACY_POLICY = "TYPE_WEB_PRIVACY_POLICY";
    public static final String TYPE_WEB_FEATURE = "TYPE_WEB_FEATURE";


    public static final String KEY_WEB_TYPE = "KEY_WEB_TYPE";

    private String mWebType;

    @Override
    public void beforeOnCreate(final Bundle savedInstanceState) {
        final Intent intent = getIntent();
        // Without an intent the screen finishes at once and the type is never read.
        if (intent == null) {
            finish();
            return;
        }
        mWebType = intent.getStringExtra(KEY_WEB_TYPE);
    }

    @Override
    public String getTitleStr() {

        switch (mWebType) {
            case TYPE_WEB_LEGAL_INFO:
                return getString(R.string.title_about_us);
            case TYPE_WEB_PRIVACY_POLICY:
                return getString(R.string.title_privacy_policy);
            case TYPE_WEB_FEATURE:
                return getString(R.string.title_introduce_features);
            default:
                break;
        }
        // Reached for unrecognised types, which get an empty title.
        return "";
    }

    @Override
    public String getUrlForZH() {
        // The same three types as the title, each mapped to its Chinese page; the English method
        // mirrors this.
        switch (mWebType) {
            case TYPE_WEB_LEGAL_INFO:
                return "file:///android_asset/lawinfo_cn.html";
            case TYPE_WEB_PRIVACY_POLICY:
                return AsyncTaskService.serverUrl("https://mtc.tokenvendor.example/mtc/privacyPolicy/cn.html");
            case TYPE_WEB_FEATURE:
                return "file:///android_asset/feature_cn.html";
            default:
                return "";
        }
    }

    @Override
    public String getUrlForEN() {
        switch (mWebType) {
            case TYPE_WEB_LEGAL_INFO:
                return "file:///android_asset/lawinfo_en.html";
            case TYPE_WEB_PRIVACY_POLICY:
                return AsyncTaskService.serverUrl("https://mtc.tokenvendor.example/mtc/privacyPolicy/en.html");
            case TYPE_WEB_FEATURE:
                return "file:///android_asset/feature_en.html";
            default:
                return "";
        }
    }

}
