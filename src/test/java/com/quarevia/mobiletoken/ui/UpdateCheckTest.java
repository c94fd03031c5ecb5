/*
 * Each test starts on the main screen of a returning user, reached from the launcher with
 * phone-state and storage permissions granted, and counts the latest-version requests the test
 * server has logged. One test calls the update service and the activity's onAppCanUpdate directly,
 * then idles the main looper so the dialog can show. The other triggers the automatic check and
 * the More tab's version row and checks that the count stays the same. tearDown sets the server's
 * latest version back to 0.0.0 with an empty link.
 */
package com.quarevia.mobiletoken.ui;

import static com.quarevia.mobiletoken.AppTestSupport.clickInDialog;
import static com.quarevia.mobiletoken.AppTestSupport.followTo;
import static com.quarevia.mobiletoken.AppTestSupport.latestDialog;
import static com.quarevia.mobiletoken.AppTestSupport.texts;
import static com.quarevia.mobiletoken.AppTestSupport.viewWithText;
import static com.quarevia.mobiletoken.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.AppTestSupport;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.api.AsyncTaskResult;
import com.quarevia.mobiletoken.api.AsyncTaskService;
import com.quarevia.mobiletoken.api.data.response.ClientUpdateInfo;
import com.quarevia.mobiletoken.helper.AppSignChecker;
import com.quarevia.mobiletoken.helper.UpdateHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The update check. BasicActivity.checkForUpdate runs only when helper/AppSignChecker accepts the
 * app's signature, which this build's signature is not: one test shows that then nothing is sent; the other
 * runs what checkForUpdate does once the check has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * The exact line the test server logs for a latest-version request; requests are counted by
     * equality with it.
     */
    private static final String LATEST = "GET /mtc/rest/app/1/latest -> 0";

    private Application app;
    private MainTabActivity main;

    @Before
    public void setUp() {
        AppTestSupport.server();
        AppTestSupport.resetSingletons();
        AppTestSupport.returningUser();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = (MainTabActivity) followTo(AppTestSupport.startLauncher(), MainTabActivity.class);
    }

    @After
    public void tearDown() {
        // Put back after each test so a newer version set here is not offered once the next test
        // starts.
        AppTestSupport.server().setLatestVersion("0.0.0", "");
    }

    private static long latestRequests() {
        return AppTestSupport.server().getRequests().stream().filter(LATEST::equals).count();
    }

    /** What checkForUpdate does behind the signature check: ask the server, compare, offer the update. */
    private void checkBehindTheSignatureCheck() {
        // Blocks until the service's single result arrives.
        AsyncTaskResult<ClientUpdateInfo> result = AsyncTaskService.getInstance().checkForUpdate().toBlocking().first();
        assertTrue(result.isSuccess());
        // Traced in the test below: with 1.0.0 on the server isUpdatable is false and no dialog
        // appears, while 1.0.1 leads to onAppCanUpdate.
        if (UpdateHelper.isUpdatable(main, result.getResult().getVersion())) {
            main.onAppCanUpdate(result.getResult());
        }
        // Runs the work onAppCanUpdate posted, so the dialog is there before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerServerVersionBringsTheUpdateDialogAndTheSameVersionDoesNot() {
        AppTestSupport.server().setLatestVersion("1.0.0", "http://127.0.0.1/app.apk");
        checkBehindTheSignatureCheck();
        assertNull(latestDialog());

        AppTestSupport.server().setLatestVersion("1.0.1", "http://127.0.0.1/app.apk");
        checkBehindTheSignatureCheck();
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(main.getString(R.string.msg_alert_new_version_found)));
        clickInDialog(main.getString(R.string.btn_update));
        // The update button opens the download link with ACTION_VIEW and closes the dialog.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertNull(latestDialog());
    }

    @Test
    public void withTheSignatureCheckFailingNoUpdateRequestIsSent() {
        AppTestSupport.server().setLatestVersion("9.9.9", "http://127.0.0.1/app.apk");
        // Precondition: if this build's signature passed, the test below would prove nothing.
        assertFalse(AppSignChecker.getInstance().isSignRight(app));
        // Counted before the checks, so only requests made afterwards are compared.
        long before = latestRequests();

        // The automatic check of the main screen, then the version row of the More tab.
        waitFor("the automatic update check", () -> AppContext.getInstance().hasCheckedForUpdate());
        main.findViewById(R.id.ll_tab_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View row = viewWithText(main.getWindow().getDecorView(), main.getString(R.string.title_app_version));
        // The version title is inside a row; the climb reaches the view that takes the click.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();

        // One second of real time keeps draining the main looper, giving a request from another
        // thread the chance to be logged before the count is compared.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(before, latestRequests());
        assertNull(latestDialog());
    }
}
