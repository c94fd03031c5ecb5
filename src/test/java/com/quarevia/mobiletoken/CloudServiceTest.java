/*
 * Drives the app's cloud-token screens under Robolectric against the in-process replacement
 * server, while private helpers act as a second phone that calls the server's cloud endpoints over
 * HTTP to prepare an account: sign-in, cloud PIN, backups and PIN changes. Each test gets a reset
 * app state in setUp, then works the UI as a user would: it starts CloudTokenSettingActivity or
 * MainTabActivity, answers the WeChat request through WeChatStandIn, types into dialogs, and waits
 * on the main looper for texts, dialogs or a finishing screen. Assertions compare what
 * SharedPreferenceHelper holds with what the server stores for the user that
 * ReplacementServer.cloudUserIdForCode derives from the sign-in code. The other phone must sign in
 * and set its PIN before this phone binds, because bind expects to be asked for an existing cloud
 * PIN.
 */
package com.quarevia.mobiletoken;

import static com.quarevia.mobiletoken.AppTestSupport.clickInDialog;
import static com.quarevia.mobiletoken.AppTestSupport.latestDialog;
import static com.quarevia.mobiletoken.AppTestSupport.show;
import static com.quarevia.mobiletoken.AppTestSupport.viewWithText;
import static com.quarevia.mobiletoken.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quarevia.mobiletoken.api.data.response.MkInfo;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.service.lifecycle.AppActivityLifecycleCallbacks;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.quarevia.mobiletoken.ui.CloudTokenSettingActivity;
import com.quarevia.mobiletoken.ui.MainTabActivity;
import com.quarevia.mobiletoken.ui.PinSetupActivity;
import com.quarevia.mobiletoken.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import localserver.ReplacementServer;

/**
 * The cloud service: binding through a WeChat sign-in, backing up, renaming, deleting and
 * refreshing cloud tokens, the key-info check, and unbinding, against the replacement server. The settings row
 * in More sits behind the app-signature check, so the settings screen is started with its own intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CloudServiceTest {
    /**
     * Set in setUp; each test signs in with its own code, so the cloud users the tests create on
     * the shared server never meet.
     */
    private ReplacementServer server;

    @Before
    public void setUp() {
        // Besides starting the server on first use, this writes the system properties that point
        // the app's HTTP and NTP calls at it, so it runs before anything else in the test reaches
        // the network.
        server = AppTestSupport.server();
        // Drops the singletons, broadcast receivers and lifecycle callbacks left by the previous
        // test so each test begins as a fresh process.
        AppTestSupport.resetSingletons();
        // The first start was done earlier: the privacy policy is agreed.
        SharedPreferenceHelper.saveAgreeUserPrivacyPolicy();
        // Every sign-in tap relies on WeChatStandIn.takeAuthRequest finding a request; one test
        // later removes WeChatStandIn.PACKAGE to reach the no-app path.
        WeChatStandIn.install();
    }

    // ---- another phone signed in with the same WeChat account, talking to the cloud service directly ----

    private JsonObject cloudCall(String path, String sessionId, JsonObject body) {
        // The URL is the base URL, the cloud prefix and the path, with sessionId added as a query
        // parameter only when given: login with a null session posts to the bare login URL, later
        // calls carry the session.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/tc/service/token/cloud/" + path
                    + (sessionId == null ? "" : "?sessionId=" + sessionId)).openConnection();
            // The body is the JSON object's text in UTF-8; getInputStream throws an IOException on
            // an HTTP error status, which then surfaces as IllegalStateException.
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                // Each call must report success; the message is the whole reply, so a failing
                // setup step shows what the server answered.
                assertTrue(answer.toString(), answer.get("success").getAsBoolean());
                return answer;
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The other phone signs in with this WeChat code and sets the cloud PIN; returns its session. */
    private String otherPhoneSignsIn(String code, String pin) {
        JsonObject login = new JsonObject();
        login.addProperty("code", code);
        // The session comes from data.sessionId of the login reply; enablePin then sets the cloud
        // PIN for that user, so a later bind on this phone asks for this PIN instead of asking to
        // set one.
        String session = cloudCall("login", null, login).getAsJsonObject("data").get("sessionId").getAsString();
        JsonObject enable = new JsonObject();
        enable.addProperty("pinCode", pin);
        cloudCall("enablePin", session, enable);
        return session;
    }

    /**
     * Only serial and label change between calls: service SVC1, the shared RFC seed, a 30-second
     * step and 6 digits are fixed, and the label is what the tests later look for on screen.
     * pinCode must equal the cloud PIN already set.
     */
    private void otherPhoneBacksUp(String session, String pin, String serial, String label) {
        JsonObject token = new JsonObject();
        token.addProperty("serviceId", "SVC1");
        token.addProperty("serial", serial);
        token.addProperty("seed", TestCodes.RFC_SEED_HEX);
        token.addProperty("timeStep", 30);
        token.addProperty("passwordLength", 6);
        token.addProperty("crypto", 1);
        token.addProperty("label", label);
        token.addProperty("storedOnCloud", true);
        token.addProperty("cloudSyncEnabled", true);
        JsonObject backup = new JsonObject();
        backup.addProperty("pinCode", pin);
        backup.add("tokenInfo", token);
        cloudCall("backupToken", session, backup);
    }

    /**
     * Changing the cloud PIN from the other phone is what the key-info tests do before they expect
     * the rebind prompt on this phone.
     */
    private void otherPhoneChangesPin(String session, String oldPin, String newPin) {
        JsonObject modify = new JsonObject();
        modify.addProperty("oldPinCode", oldPin);
        modify.addProperty("pinCode", newPin);
        cloudCall("modifyPin", session, modify);
    }

    // ---- this phone ----

    private static Activity startCloudSetting() {
        // Opened by explicit intent because the settings row in More is not reachable in tests, as
        // the class comment says.
        return AppTestSupport.start(new Intent(RuntimeEnvironment.getApplication(), CloudTokenSettingActivity.class));
    }

    /**
     * Climbs from the text view to its nearest clickable ancestor, since a label inside a row is
     * often not clickable itself; if none is found the topmost view is clicked. Idling afterwards
     * runs the work the click posted.
     */
    private static void tap(Activity activity, String text) {
        View view = viewWithText(activity.getWindow().getDecorView(), text);
        assertNotNull("no view showing " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Types into the edit text of the newest dialog and taps a button there. */
    private static void typeInDialog(String text, String button) {
        // The dialog may appear only after a server reply, so the wait needs both a dialog and a
        // visible EditText in it; clickInDialog then waits for the button text itself.
        waitFor("a dialog to type in", () -> latestDialog() != null && findEditText(latestDialog().getWindow().getDecorView()) != null);
        findEditText(latestDialog().getWindow().getDecorView()).setText(text);
        clickInDialog(button);
    }

    /**
     * Depth-first, returning the first visible EditText in child order, or null when there is
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText && view.getVisibility() == View.VISIBLE) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Only waits; the caller decides which button to tap afterwards.
     */
    private static void waitForDialogText(String text) {
        waitFor("a dialog saying " + text, () -> latestDialog() != null
                && viewWithText(latestDialog().getWindow().getDecorView(), text) != null);
    }

    /**
     * Binds this phone to an account whose cloud PIN is already set (by the other phone): WeChat sign-in,
     * the cloud PIN typed, and the cloud PIN taken as this phone's PIN.
     */
    private static Activity bind(String code, String cloudPin) {
        // Precondition: the other phone has signed in with the same code and set cloudPin, and
        // this phone has no PIN of its own, otherwise the PIN-choice dialog of bindUntilPinChoice
        // comes instead. Steps: WeChat tap, the request answered with the code, the cloud PIN
        // typed, the offer to use it as the local PIN accepted, then the screen finishes.
        Activity setting = startCloudSetting();
        tap(setting, setting.getString(R.string.title_wechat));
        WeChatStandIn.answer(WeChatStandIn.takeAuthRequest(), code);
        typeInDialog(cloudPin, setting.getString(R.string.btn_ok));
        waitForDialogText(setting.getString(R.string.alert_msg_use_cloud_pin_to_local_pin));
        clickInDialog(setting.getString(R.string.btn_ok));
        waitFor("the bind to finish", setting::isFinishing);
        return setting;
    }

    private static Activity startMain() {
        // The list view id appearing is taken as the main screen being ready; tests then wait
        // again for their own labels, since list content arrives later.
        Activity main = AppTestSupport.start(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
        waitFor("the token list", () -> main.findViewById(R.id.content_list) != null);
        return main;
    }

    private static List<String> screen(Activity activity) {
        return AppTestSupport.texts(activity.getWindow().getDecorView());
    }

    /** Opens the operations sheet of the token list row that shows this label and picks an entry. */
    private static void rowAction(Activity main, String label, String action) {
        waitFor("a row labelled " + label, () -> viewWithText(main.getWindow().getDecorView(), label) != null);
        View row = viewWithText(main.getWindow().getDecorView(), label);
        // Climbs to the direct child of the RecyclerView, the row's root, so that the operator
        // button found belongs to this row and not to another.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        // The operator button opens the operations sheet, which is a dialog, hence clickInDialog
        // for the entry.
        row.findViewById(R.id.operator).performClick();
        clickInDialog(action);
    }

    /**
     * A code the other phone never used makes a new account without a cloud PIN, so the bind goes
     * through the must-set-pin dialog and PinSetupActivity before it finishes.
     */
    @Test
    public void bindNewAccountSetsPinAndEnablesCloudService() {
        Activity setting = startCloudSetting();
        show(setting, "cloud-1-unbound");
        tap(setting, setting.getString(R.string.title_wechat));
        // The state taken from the request is handed back with the answer so the response pairs
        // with the pending request.
        String state = WeChatStandIn.takeAuthRequest();
        WeChatStandIn.answer(state, "code-new-account");
        waitForDialogText(setting.getString(R.string.alert_msg_you_must_setting_a_pin_code));
        show(setting, "cloud-2-must-set-pin");
        clickInDialog(setting.getString(R.string.btn_ok));
        setPinAndReturn(setting, "1234");
        waitFor("the bind to finish", setting::isFinishing);

        // The server's user id is derived from the code, so the test can look up what the bind
        // stored without reading it from the app.
        String userId = ReplacementServer.cloudUserIdForCode("code-new-account");
        JsonObject mkInfo = server.getCloudMkInfo(userId);
        assertEquals(2, mkInfo.get("pinType").getAsInt());
        assertTrue(SharedPreferenceHelper.isCloudTokenServiceEnabled());
        assertEquals(userId, server.getCloudSessionUserId(SharedPreferenceHelper.getCloudTokenRequestSessionId()));
        // The local key info must carry the same digest as the server's, and the session this
        // phone stored must map back to the same user.
        assertEquals(mkInfo.get("digest").getAsString(), SharedPreferenceHelper.getMkInfo().getDigest());
        assertEquals("1234", SharedPreferenceHelper.getLocalPIN());
    }

    @Test
    public void bindAccountWithCloudPinShowsItsTokensOnMainScreen() {
        String other = otherPhoneSignsIn("code-bob", "2468");
        otherPhoneBacksUp(other, "2468", "CLOUD0001", "Office VPN");
        bind("code-bob", "2468");
        assertEquals("2468", SharedPreferenceHelper.getLocalPIN());
        // The bind also stores the account's cloud tokens locally; the first one is the token the
        // other phone backed up.
        assertEquals("CLOUD0001", SharedPreferenceHelper.getCloudTokens().get(0).getSerial());

        Activity main = startMain();
        waitFor("the cloud token on the main screen", () -> screen(main).contains("Office VPN"));
        show(main, "cloud-bound-main");
    }

    /** This phone has a PIN of its own (1111), the account another (2468): the bind asks which one to keep. */
    private Activity bindUntilPinChoice(String code) {
        SharedPreferenceHelper.setLocalPIN("1111");
        otherPhoneSignsIn(code, "2468");
        Activity setting = startCloudSetting();
        tap(setting, setting.getString(R.string.title_wechat));
        WeChatStandIn.answer(WeChatStandIn.takeAuthRequest(), code);
        typeInDialog("2468", setting.getString(R.string.btn_ok));
        waitForDialogText("Use the PIN of this device");
        show(setting, "cloud-choose-pin");
        return setting;
    }

    @Test
    public void differingPinsKeepThisPhonesPinInTheCloud() {
        Activity setting = bindUntilPinChoice("code-lea");
        // Confirming without changing the choice keeps 1111: afterwards the cloud key info
        // verifies against 1111 and equals the local key info.
        clickInDialog(setting.getString(R.string.btn_sure));
        waitFor("the bind to finish", setting::isFinishing);
        MkInfo cloud = new Gson().fromJson(server.getCloudMkInfo(ReplacementServer.cloudUserIdForCode("code-lea")), MkInfo.class);
        assertTrue(Common.verifyUserPinWithMkInfo(cloud, "1111"));
        assertTrue(cloud.checkEqual(SharedPreferenceHelper.getMkInfo()));
        assertEquals("1111", SharedPreferenceHelper.getLocalPIN());
    }

    @Test
    public void differingPinsTakeTheCloudPin() {
        Activity setting = bindUntilPinChoice("code-max");
        // Picking the cloud option first makes the confirmation keep 2468, both in the cloud and
        // as the local PIN.
        clickInDialog("Use the cloud PIN");
        clickInDialog(setting.getString(R.string.btn_sure));
        waitFor("the bind to finish", setting::isFinishing);
        MkInfo cloud = new Gson().fromJson(server.getCloudMkInfo(ReplacementServer.cloudUserIdForCode("code-max")), MkInfo.class);
        assertTrue(Common.verifyUserPinWithMkInfo(cloud, "2468"));
        assertEquals("2468", SharedPreferenceHelper.getLocalPIN());
    }

    @Test
    public void wrongCloudPinIsRefused() {
        otherPhoneSignsIn("code-carol", "2468");
        Activity setting = startCloudSetting();
        tap(setting, setting.getString(R.string.title_wechat));
        WeChatStandIn.answer(WeChatStandIn.takeAuthRequest(), "code-carol");
        // 1357 differs from the cloud PIN 2468, so the server refuses it and nothing is stored: no
        // cloud service, no local PIN, no cloud tokens.
        typeInDialog("1357", setting.getString(R.string.btn_ok));
        waitForDialogText(setting.getString(R.string.alert_msg_pin_code_authentication_failed));
        assertFalse(SharedPreferenceHelper.isCloudTokenServiceEnabled());
        assertFalse(SharedPreferenceHelper.hasLocalPIN());
        assertTrue(SharedPreferenceHelper.getCloudTokens().isEmpty());
    }

    @Test
    public void weChatSignInTurnedDownOrMissingBindsNothing() {
        // Three failure paths on one screen in turn: sign-in denied, a new account whose user
        // declines to set a PIN, and the WeChat app absent.
        Activity setting = startCloudSetting();
        tap(setting, setting.getString(R.string.title_wechat));
        WeChatStandIn.deny(WeChatStandIn.takeAuthRequest());
        // The failure message is formatted with the denial code that WeChatStandIn.deny answered
        // with, so the expected text is built the same way.
        waitForDialogText(String.format(setting.getString(R.string.alert_msg_bind_wechat_failed_with_code),
                BaseResp.ErrCode.ERR_AUTH_DENIED));

        // A new account, no PIN on this phone either, and the user declines to set one.
        tap(setting, setting.getString(R.string.title_wechat));
        WeChatStandIn.answer(WeChatStandIn.takeAuthRequest(), "code-declines-pin");
        waitForDialogText(setting.getString(R.string.alert_msg_you_must_setting_a_pin_code));
        clickInDialog(setting.getString(R.string.btn_cancel));
        waitForDialogText(setting.getString(R.string.alert_msg_bind_wechat_failed));

        // With the package removed the next tap shows the missing-app message straight away, so no
        // takeAuthRequest follows.
        shadowOf(setting.getPackageManager()).removePackage(WeChatStandIn.PACKAGE);
        tap(setting, setting.getString(R.string.title_wechat));
        waitForDialogText(setting.getString(R.string.alert_msg_without_wechat_app));
        assertFalse(SharedPreferenceHelper.isCloudTokenServiceEnabled());
    }

    /** A token activated on this phone (the favourite), the phone bound, and the token synced to the cloud. */
    private Activity backUpFavourite(String code) {
        // Activates a TOTP token from an otpauth URI and blocks until activation ends, so the
        // favourite card exists before the bind.
        MultiTokensManager.getInstance(RuntimeEnvironment.getApplication())
                .activate("otpauth://totp/alice@example.com?secret=JBFHX9CSUMMI2IFV&issuer=Example").toBlocking().first();
        otherPhoneSignsIn(code, "2468");
        bind(code, "2468");
        Activity main = startMain();
        // The favourite card's title joins issuer and account with a colon.
        waitFor("the favourite card", () -> screen(main).contains("Example:alice@example.com"));
        main.findViewById(R.id.token_more_operation_image_view).performClick();
        clickInDialog(main.getString(R.string.title_sync_to_cloud));
        // The sync runs in the background, so the test polls the server until the user's token
        // list is no longer empty.
        waitFor("the token on the server", () -> !server.getCloudTokens(ReplacementServer.cloudUserIdForCode(code)).isEmpty());
        return main;
    }

    @Test
    public void localTokenBackedUpToCloudShowsCloudBadge() {
        Activity main = backUpFavourite("code-erin");
        JsonObject cloud = server.getCloudTokens(ReplacementServer.cloudUserIdForCode("code-erin")).get(0);
        // The server keeps the seed as hex text; lowercasing makes the comparison independent of
        // letter case. The account name comes from the URI path without the issuer.
        assertEquals("48656c6c6f21deadbeef", cloud.get("seed").getAsString().toLowerCase());
        assertEquals("alice@example.com", cloud.get("accountName").getAsString());
        waitFor("the cloud badge on the favourite card",
                () -> main.findViewById(R.id.token_cloud_label).getVisibility() == View.VISIBLE);
        show(main, "cloud-backed-up");
    }

    @Test
    public void backedUpTokenDeletedFromPhoneAndCloud() {
        Activity main = backUpFavourite("code-olga");
        // The badge is awaited first so the delete starts only after the sync has been reflected
        // on the card.
        waitFor("the cloud badge", () -> main.findViewById(R.id.token_cloud_label).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.token_more_operation_image_view).performClick();
        // Deleting from both places asks for confirmation, hence the second dialog tap.
        clickInDialog(main.getString(R.string.title_delete_token_both));
        clickInDialog(main.getString(R.string.btn_sure));
        waitFor("the token gone from the phone", () -> !MultiTokensManager.getInstance(main).hasToken());
        assertTrue(server.getCloudTokens(ReplacementServer.cloudUserIdForCode("code-olga")).isEmpty());
        waitFor("the empty main screen", () -> !screen(main).contains("Example:alice@example.com"));
    }

    @Test
    public void backupWithoutBindingOffersCloudSettings() {
        MultiTokensManager.getInstance(RuntimeEnvironment.getApplication())
                .activate("otpauth://totp/alice@example.com?secret=JBFHX9CSUMMI2IFV&issuer=Example").toBlocking().first();
        // No bind happens here, so the sync entry leads to an offer to open the cloud settings.
        Activity main = startMain();
        waitFor("the favourite card", () -> screen(main).contains("Example:alice@example.com"));
        main.findViewById(R.id.token_more_operation_image_view).performClick();
        clickInDialog(main.getString(R.string.title_sync_to_cloud));
        clickInDialog(main.getString(R.string.btn_sure));
        // Fails by timeout unless the main screen asks to start CloudTokenSettingActivity.
        AppTestSupport.followTo(main, CloudTokenSettingActivity.class);
    }

    @Test
    public void cloudTokenRenamedThroughServer() {
        String other = otherPhoneSignsIn("code-fay", "2468");
        otherPhoneBacksUp(other, "2468", "CLOUD0001", "Office VPN");
        bind("code-fay", "2468");
        Activity main = startMain();
        // The rename entry for cloud tokens changes the label both on the phone and on the server,
        // as the last assertion checks.
        rowAction(main, "Office VPN", main.getString(R.string.title_modify_token_label_both));
        typeInDialog("Home VPN", main.getString(R.string.btn_sure_modify));
        waitFor("the new label on the main screen", () -> screen(main).contains("Home VPN"));
        assertEquals("Home VPN", server.getCloudTokens(ReplacementServer.cloudUserIdForCode("code-fay")).get(0).get("label").getAsString());
    }

    @Test
    public void cloudTokenDeletedThroughServer() {
        String other = otherPhoneSignsIn("code-gus", "2468");
        otherPhoneBacksUp(other, "2468", "CLOUD0001", "Office VPN");
        bind("code-gus", "2468");
        Activity main = startMain();
        rowAction(main, "Office VPN", main.getString(R.string.title_delete_token_both));
        // After the confirmation the token must be gone from the screen, the server and the local
        // cloud list.
        clickInDialog(main.getString(R.string.btn_sure));
        waitFor("the token gone from the main screen", () -> !screen(main).contains("Office VPN"));
        assertTrue(server.getCloudTokens(ReplacementServer.cloudUserIdForCode("code-gus")).isEmpty());
        assertTrue(SharedPreferenceHelper.getCloudTokens().isEmpty());
    }

    @Test
    public void pullToRefreshReloadsCloudList() {
        String other = otherPhoneSignsIn("code-hal", "2468");
        otherPhoneBacksUp(other, "2468", "CLOUD0001", "Office VPN");
        bind("code-hal", "2468");
        Activity main = startMain();
        waitFor("the first cloud token", () -> screen(main).contains("Office VPN"));
        otherPhoneBacksUp(other, "2468", "CLOUD0002", "Mail");
        // Checked before the pull: the new backup must not reach the screen on its own, so only
        // the refresh can bring it in.
        assertFalse(screen(main).contains("Mail"));

        SmartRefreshLayout layout = main.findViewById(R.id.tokens_main_container);
        pullDown(layout);
        waitFor("the refreshed cloud list", () -> screen(main).contains("Mail"));
        // Waiting for the layout to settle lets the second pull start from rest.
        waitFor("the layout back at rest", () -> layout.getState() == RefreshState.None);
        show(main, "cloud-refreshed");

        otherPhoneBacksUp(other, "2468", "CLOUD0003", "Intranet");
        pullDown(layout);
        // A second round shows that refreshing works again on the same screen, not only once.
        waitFor("the list refreshed again on the same screen", () -> screen(main).contains("Intranet"));
        waitFor("the layout back at rest", () -> layout.getState() == RefreshState.None);
    }

    /**
     * A drag down the layout: DOWN at (300, 300), then 30 MOVE events from y 320 to 900 in
     * 20-pixel steps, each timed y milliseconds after the start so times keep rising, then UP at y
     * 900 at one second, a total pull of 600 pixels.
     */
    private static void pullDown(View layout) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        for (int y = 320; y <= 900; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 300, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 300, 900, 0));
    }

    /**
     * At start-up the key-info check first keeps the cloud data while the key info still matches,
     * then, after the PIN is changed elsewhere, offers to delete it.
     */
    @Test
    public void keyInfoCheckAtStartKeepsOrClearsCloudData() {
        String other = otherPhoneSignsIn("code-ivy", "2468");
        otherPhoneBacksUp(other, "2468", "CLOUD0001", "Office VPN");
        bind("code-ivy", "2468");
        String session = SharedPreferenceHelper.getCloudTokenRequestSessionId();

        // The launcher activity is started through the manifest's MAIN/LAUNCHER entry as a real
        // cold start would be, and finishing it means the start went on.
        Activity loading = AppTestSupport.startLauncher();
        waitFor("the start to go on", loading::isFinishing);
        assertEquals(session, SharedPreferenceHelper.getCloudTokenRequestSessionId());
        assertEquals(1, SharedPreferenceHelper.getCloudTokens().size());

        otherPhoneChangesPin(other, "2468", "8642");
        Activity again = AppTestSupport.startLauncher();
        waitForDialogText(again.getString(R.string.alert_msg_token_data_expired_time_need_rebind));
        // Choosing delete clears the cloud service, the stored key info and the cloud tokens
        // before the start continues.
        clickInDialog(again.getString(R.string.btn_delete));
        waitFor("the start to go on", again::isFinishing);
        assertFalse(SharedPreferenceHelper.isCloudTokenServiceEnabled());
        assertEquals(null, SharedPreferenceHelper.getMkInfo());
        assertTrue(SharedPreferenceHelper.getCloudTokens().isEmpty());
    }

    @Test
    public void keyInfoCheckOnReturnToFrontKeepsOrClearsCloudData() {
        String other = otherPhoneSignsIn("code-jon", "2468");
        otherPhoneBacksUp(other, "2468", "CLOUD0001", "Office VPN");
        bind("code-jon", "2468");
        // The bind screens stay started in this test; the app's foreground watcher is made again so it counts
        // only the main screen, as when those screens have closed.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new AppActivityLifecycleCallbacks());
        // Built directly with a controller so the test can pause, stop, restart and resume it.
        ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class).setup();
        waitFor("the cloud token", () -> screen(main.get()).contains("Office VPN"));

        // Records the request count so only requests made after the return to front are searched
        // for the key-info call.
        int requests = server.getRequests().size();
        // Stop then restart and resume takes the app to the background and back, which is what
        // starts the check.
        main.pause().stop();
        main.restart().resume();
        waitFor("the key-info check", () -> server.getRequests().subList(requests, server.getRequests().size())
                .stream().anyMatch(r -> r.contains("/mkInfo -> 0")));
        // The check must end with no dialog showing, so the matching key info keeps the token and
        // the screen.
        waitFor("the check to end", () -> latestDialog() == null);
        assertEquals(1, SharedPreferenceHelper.getCloudTokens().size());
        assertTrue(screen(main.get()).contains("Office VPN"));

        otherPhoneChangesPin(other, "2468", "8642");
        main.pause().stop();
        main.restart().resume();
        waitForDialogText(main.get().getString(R.string.alert_msg_token_data_expired_time_need_rebind));
        // Here the prompt is acknowledged with OK; the cloud data is cleared anyway and the list
        // updates without the token.
        clickInDialog(main.get().getString(R.string.btn_ok));
        assertFalse(SharedPreferenceHelper.isCloudTokenServiceEnabled());
        assertTrue(SharedPreferenceHelper.getCloudTokens().isEmpty());
        waitFor("the cloud token gone", () -> !screen(main.get()).contains("Office VPN"));
    }

    @Test
    public void unbindLogsOutAndClearsCloudData() {
        String other = otherPhoneSignsIn("code-kim", "2468");
        otherPhoneBacksUp(other, "2468", "CLOUD0001", "Office VPN");
        bind("code-kim", "2468");
        String session = SharedPreferenceHelper.getCloudTokenRequestSessionId();

        Activity setting = startCloudSetting();
        assertTrue(screen(setting).contains(setting.getString(R.string.title_bound_status)));
        tap(setting, setting.getString(R.string.title_wechat));
        // The first dialog confirms the unbind; the second asks for the cloud PIN.
        clickInDialog(setting.getString(R.string.btn_ok));
        typeInDialog("2468", setting.getString(R.string.btn_ok));
        waitFor("the unbind", () -> screen(setting).contains(setting.getString(R.string.title_unbind_status)));
        assertEquals(null, server.getCloudSessionUserId(session));
        assertEquals(null, SharedPreferenceHelper.getMkInfo());
        assertTrue(SharedPreferenceHelper.getCloudTokens().isEmpty());
        assertEquals(0, MultiTokensManager.getInstance(setting).getCloudTokenCount());
    }

    /** PinSetupActivity, opened for a result: the PIN typed twice, then its result handed back. */
    private static void setPinAndReturn(Activity from, String pin) {
        final Intent[] started = new Intent[1];
        waitFor("start of PinSetupActivity", () -> {
            Intent intent = shadowOf(from).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(from).peekNextStartedActivityForResult().intent;
            started[0] = intent;
            return intent != null && PinSetupActivity.class.getName().equals(intent.getComponent().getClassName());
        });
        Activity setup = AppTestSupport.start(started[0]);
        for (int i = 0; i < 2; i++) {
            ((EditText) setup.findViewById(R.id.et_input_pin)).setText(pin);
            setup.findViewById(R.id.btn_sure).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        waitFor("PIN setup to finish", setup::isFinishing);
        shadowOf(from).receiveResult(started[0], shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
    }
}
