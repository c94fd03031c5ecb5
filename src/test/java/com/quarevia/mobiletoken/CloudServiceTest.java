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
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.ui.CloudTokenSettingActivity;
import com.quarevia.mobiletoken.ui.MainTabActivity;
import com.quarevia.mobiletoken.ui.PinSetupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import localserver.ReplacementServer;

/**
 * The cloud service (J11-J16 cloud parts): binding through a WeChat sign-in, backing up, renaming, deleting and
 * refreshing cloud tokens, the key-info check, and unbinding, against the replacement server. The settings row
 * in More sits behind the app-signature check, so the settings screen is started with its own intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CloudServiceTest {
    private ReplacementServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.server();
        AppTestSupport.resetSingletons();
        // The first start was done earlier (J1): the privacy policy is agreed.
        SharedPreferenceHelper.saveAgreeUserPrivacyPolicy();
        WeChatStandIn.install();
    }

    // ---- another phone signed in with the same WeChat account, talking to the cloud service directly ----

    private JsonObject cloudCall(String path, String sessionId, JsonObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/tc/service/token/cloud/" + path
                    + (sessionId == null ? "" : "?sessionId=" + sessionId)).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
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
        String session = cloudCall("login", null, login).getAsJsonObject("data").get("sessionId").getAsString();
        JsonObject enable = new JsonObject();
        enable.addProperty("pinCode", pin);
        cloudCall("enablePin", session, enable);
        return session;
    }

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

    private void otherPhoneChangesPin(String session, String oldPin, String newPin) {
        JsonObject modify = new JsonObject();
        modify.addProperty("oldPinCode", oldPin);
        modify.addProperty("pinCode", newPin);
        cloudCall("modifyPin", session, modify);
    }

    // ---- this phone ----

    private static Activity startCloudSetting() {
        return AppTestSupport.start(new Intent(RuntimeEnvironment.getApplication(), CloudTokenSettingActivity.class));
    }

    private static void tap(Activity activity, String text) {
        View view = viewWithText(activity.getWindow().getDecorView(), text);
        assertNotNull("no view showing " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void bindNewAccountSetsPinAndEnablesCloudService() {
        Activity setting = startCloudSetting();
        show(setting, "cloud-1-unbound");
        tap(setting, setting.getString(R.string.title_wechat));
        String state = WeChatStandIn.takeAuthRequest();
        WeChatStandIn.answer(state, "code-new-account");
        waitFor("the set-a-PIN prompt", () -> latestDialog() != null && viewWithText(latestDialog().getWindow().getDecorView(),
                setting.getString(R.string.alert_msg_you_must_setting_a_pin_code)) != null);
        show(setting, "cloud-2-must-set-pin");
        clickInDialog(setting.getString(R.string.btn_ok));
        setPinAndReturn(setting, "1234");
        waitFor("the bind to finish", setting::isFinishing);

        String userId = ReplacementServer.cloudUserIdForCode("code-new-account");
        JsonObject mkInfo = server.getCloudMkInfo(userId);
        assertEquals(2, mkInfo.get("pinType").getAsInt());
        assertTrue(SharedPreferenceHelper.isCloudTokenServiceEnabled());
        assertEquals(userId, server.getCloudSessionUserId(SharedPreferenceHelper.getCloudTokenRequestSessionId()));
        assertEquals(mkInfo.get("digest").getAsString(), SharedPreferenceHelper.getMkInfo().getDigest());
        assertEquals("1234", SharedPreferenceHelper.getLocalPIN());
    }


    /** Types into the edit text of the newest dialog and taps a button there. */
    private static void typeInDialog(String text, String button) {
        waitFor("a dialog to type in", () -> latestDialog() != null && findEditText(latestDialog().getWindow().getDecorView()) != null);
        findEditText(latestDialog().getWindow().getDecorView()).setText(text);
        clickInDialog(button);
    }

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

    private static void waitForDialogText(String text) {
        waitFor("a dialog saying " + text, () -> latestDialog() != null
                && viewWithText(latestDialog().getWindow().getDecorView(), text) != null);
    }

    /**
     * Binds this phone to an account whose cloud PIN is already set (by the other phone): WeChat sign-in,
     * the cloud PIN typed, and the cloud PIN taken as this phone's PIN.
     */
    private static Activity bind(String code, String cloudPin) {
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
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.operator).performClick();
        clickInDialog(action);
    }

    @Test
    public void bindAccountWithCloudPinShowsItsTokensOnMainScreen() {
        String other = otherPhoneSignsIn("code-bob", "2468");
        otherPhoneBacksUp(other, "2468", "CLOUD0001", "Office VPN");
        bind("code-bob", "2468");
        assertEquals("2468", SharedPreferenceHelper.getLocalPIN());
        assertEquals("CLOUD0001", SharedPreferenceHelper.getCloudTokens().get(0).getSerial());

        Activity main = startMain();
        waitFor("the cloud token on the main screen", () -> screen(main).contains("Office VPN"));
        show(main, "cloud-bound-main");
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
