/*
 * Robolectric tests that start the app as a returning user, switch to the More tab and drive its
 * rows. setUp gets the shared test server, resets singletons and leaves `main` on the main tab
 * screen with the More tab selected, which every test then works from. tapRow finds a row by its
 * visible title and clicks its nearest clickable ancestor. openWebPage builds on it to reach the
 * web screen, check that screen's title and return the URL its WebView loaded, and asset reads
 * such a URL back from the APK assets. The second test activates a token so push registration
 * yields a receiver id, then opens the developer info screen from the logo and checks that its QR
 * code decodes to exactly its text.
 */
package com.quarevia.mobiletoken;

import static com.quarevia.mobiletoken.AppTestSupport.followTo;
import static com.quarevia.mobiletoken.AppTestSupport.viewWithText;
import static com.quarevia.mobiletoken.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quarevia.mobiletoken.helper.AppSignChecker;
import com.quarevia.mobiletoken.helper.DeviceInfoHelper;
import com.quarevia.mobiletoken.pushservice.PushServiceCenter;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.ui.CommonWebActivity;
import com.quarevia.mobiletoken.ui.DevInfoActivity;
import com.quarevia.mobiletoken.ui.MainTabActivity;
import com.qmuiteam.qmui.widget.QMUITopBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** The More tab's information pages and the developer info behind the logo. */
@RunWith(RobolectricTestRunner.class)
public class MoreInfoPagesTest {

    /**
     * The Robolectric application, used to read assets and to reach the token manager.
     */
    private Application app;
    /**
     * The main tab screen that followTo reached from the launcher; tapRow searches its window and
     * the contact test reads the intent it started.
     */
    private Activity main;

    @Before
    public void setUp() {
        // Gets the shared test server before singletons are reset and the launcher starts; the
        // privacy policy assertion later compares against its base URL.
        AppTestSupport.server();
        AppTestSupport.resetSingletons();
        AppTestSupport.returningUser();
        app = RuntimeEnvironment.getApplication();
        // Starts from the launcher and follows the screens it opens until MainTabActivity, so each
        // test begins where a returning user lands.
        main = followTo(AppTestSupport.startLauncher(), MainTabActivity.class);
        main.findViewById(R.id.ll_tab_more).performClick();
        // Runs the work posted by the tab click, so the More rows exist in the view tree before a
        // test looks for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the view showing the row's title text, then walks up parent by parent to the first
     * clickable view, because the text view itself is not the click target; the loop relies on
     * some ancestor being clickable.
     */
    private void tapRow(int titleId) {
        View row = viewWithText(main.getWindow().getDecorView(), main.getString(titleId));
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Idles the main looper so the click's handler, and any activity start it makes, has run
        // before the caller inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a web page row and returns the URL its page loaded, after checking the page's title. */
    private String openWebPage(int titleId) {
        tapRow(titleId);
        // The row must lead to CommonWebActivity; its top bar title has to equal the row's own
        // title string.
        Activity page = followTo(main, CommonWebActivity.class);
        assertEquals(page.getString(titleId), ((QMUITopBar) page.findViewById(R.id.topbar)).getTitle().toString());
        // The shadow records the last URL handed to the WebView, which is either a bundled asset
        // URL or a server URL.
        return shadowOf((WebView) page.findViewById(R.id.web_container)).getLastLoadedUrl();
    }

    private String asset(String url) throws Exception {
        String prefix = "file:///android_asset/";
        assertTrue(url, url.startsWith(prefix));
        try (InputStream in = app.getAssets().open(url.substring(prefix.length()))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void moreOpensFeaturesPrivacyAboutAndContact() throws Exception {
        // The features page is a bundled asset; the test only checks that it holds HTML.
        assertTrue(asset(openWebPage(R.string.title_introduce_features)).contains("<html"));

        // The privacy policy is not bundled: it must load from the test server's
        // /mtc/privacyPolicy/en.html.
        assertEquals(AppTestSupport.server().getBaseUrl() + "/mtc/privacyPolicy/en.html",
                openWebPage(R.string.title_privacy_policy));

        assertTrue(asset(openWebPage(R.string.title_about_us)).contains("<html"));

        // Contact us opens no in-app page; it asks the system to view the company website.
        tapRow(R.string.list_item_contact_us);
        // getNextStartedActivity takes the intent the click started, which must be ACTION_VIEW on
        // the company_website string.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(main.getString(R.string.company_website), browser.getDataString());
    }

    @Test
    public void logoTappedFiveTimesShowsDeveloperInfoWithItsQrCode() throws Exception {
        // A token activated with the server makes the app register for push, which gives the
        // receiver id shown here.
        String idp = "DEVINFO" + System.nanoTime();
        // Registers a token the server will activate for this id, with serial DI1 and the test
        // seed; the last argument is the same text that the activation code carries in encoded
        // form.
        AppTestSupport.server().addPendingToken(idp, "DI1", TestCodes.RFC_SEED_HEX, "0123456789abcdef");
        // The code is built as "%5," + id + "," + that text in URL-safe Base64 without line breaks
        // + "%".
        String code = "%5," + idp + "," + Base64.encodeToString("0123456789abcdef".getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP) + "%";
        // toBlocking().first() waits for the manager's first result, which must report success.
        assertTrue(MultiTokensManager.getInstance(app).activate(code).toBlocking().first().isSuccess());
        // Polls until push registration has given a non-empty receiver id, so the info text
        // checked below already holds a real id.
        waitFor("the push receiver id", () -> !TextUtils.isEmpty(DeviceInfoHelper.getPushReceiverId()));
        View logo = main.findViewById(R.id.iv_logo);
        // Four taps must start nothing; only the fifth opens the developer info.
        for (int i = 0; i < 4; i++) {
            logo.performClick();
        }
        // peekNextStartedActivity only looks, so the check leaves the queue unchanged for followTo
        // after the fifth tap.
        assertEquals(null, shadowOf(main).peekNextStartedActivity());
        logo.performClick();
        Activity devInfo = followTo(main, DevInfoActivity.class);

        String info = ((EditText) devInfo.findViewById(R.id.et_dev_info)).getText().toString();
        // Each field sits on its own line ending in "\r\n"; the checks match a whole line, not
        // only the value.
        assertTrue(info, info.contains("DeviceId: " + DeviceInfoHelper.getDeviceId() + "\r\n"));
        assertTrue(info, info.contains("PushReceiverId: " + DeviceInfoHelper.getPushReceiverId() + "\r\n"));
        assertTrue(info, info.contains("PushPlatformName: "
                + PushServiceCenter.getInstance().getPushServiceInstance().getPushPlatformName() + "\r\n"));
        // SignMD5 is matched without a line ending, so it may be the last line of the text.
        assertTrue(info, info.contains("SignMD5: " + AppSignChecker.getInstance().getCurrentSignatureInM5withHex(app)));

        // The QR code is read back from the pixels of the ImageView's BitmapDrawable.
        Bitmap qr = ((BitmapDrawable) ((ImageView) devInfo.findViewById(R.id.iv_dev_info_qrcode)).getDrawable()).getBitmap();
        // One ARGB int per pixel, read row by row with a stride equal to the width.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // PURE_BARCODE tells the reader the image holds only the code, upright and unskewed, so it
        // skips searching for the code's position.
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // The QR code must carry exactly the text shown in the edit field, line endings included.
        assertEquals(info, decoded);
    }
}
