/*
 * Abstract base for screens that show one web page: subclasses supply the top-bar title and one
 * URL for Chinese and one for other languages. onCreate runs the optional beforeOnCreate hook
 * after super.onCreate but before the layout is set, then builds the web view with JavaScript
 * enabled. onStart picks the URL with Common.isZh(), so the page loads again each time the
 * activity becomes visible.
 */
package com.quarevia.mobiletoken.ui;

import android.os.Bundle;
import android.view.MenuItem;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.service.AppManager;
import com.quarevia.mobiletoken.util.Common;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.webview.QMUIWebView;
import com.qmuiteam.qmui.widget.webview.QMUIWebViewClient;

public abstract class SimpleWebActivity extends BasicActivity{

    private QMUIWebView mWebContainer;
  private QMUITopBar qmuiTopBar;

    /**
     * No-op by default; subclasses override it to run setup before the layout is inflated.
     */
    public void beforeOnCreate(Bundle savedInstanceState) {}

    public abstract String getTitleStr();

    public abstract String getUrlForZH();

    public abstract String getUrlForEN();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        beforeOnCreate(savedInstanceState);
      setContentView(R.layout.activity_feature);
      mWebContainer = findViewById(R.id.web_container);
        mWebContainer.setWebViewClient(new QMUIWebViewClient(true, true));
        mWebContainer.getSettings().setJavaScriptEnabled(true);
      AppManager.getInstance().addActivity(this);
        initViews();
    }

    private void initViews() {
      qmuiTopBar = findViewById(R.id.topbar);

      qmuiTopBar.setTitle(getTitleStr());
      qmuiTopBar.addLeftBackImageButton().setOnClickListener(view -> finish());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Because this runs in onStart, not onCreate, returning from another screen reloads the
        // page.
        if (Common.isZh()) {
            mWebContainer.loadUrl(getUrlForZH());
        } else {
            mWebContainer.loadUrl(getUrlForEN());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes the screen but is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true for every subclass unless one overrides it.
     */
    @Override
    protected boolean shouldSkipCheckEverythingRight() {
        return true;
    }
}
