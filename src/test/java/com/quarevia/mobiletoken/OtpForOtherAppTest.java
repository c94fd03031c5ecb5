/*
 * Drives AuthorizationActivity the way another installed app would, with an Intent carrying appId,
 * token and version and a faked calling package, and checks the result it returns. setUp activates
 * one token from the RFC seed and installs a package record for the caller, so the screen can show
 * the caller's label and version. Each test builds its screens through request and presses a
 * button. assertAnswerIsCurrentPassword then waits for the activity to finish and compares the
 * returned password with TOTP values computed here from the same seed. The PIN helper types into
 * whichever dialog is latest, then idles the main looper while the check finishes off the main
 * thread.
 */
package com.quarevia.mobiletoken;

import static com.quarevia.mobiletoken.AppTestSupport.clickInDialog;
import static com.quarevia.mobiletoken.AppTestSupport.latestDialog;
import static com.quarevia.mobiletoken.AppTestSupport.texts;
import static com.quarevia.mobiletoken.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.ui.AuthorizationActivity;
import com.quarevia.mobiletoken.ui.MainTabActivity;
import com.quarevia.mobiletoken.util.Oath;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Another app starts AuthorizationActivity for result with its package name, the SHA-256 of it as its
 * token and a version, and gets the favourite token's current password back.
 */
@RunWith(RobolectricTestRunner.class)
public class OtpForOtherAppTest {

    /**
     * Package that the approved requests claim as their calling package; its SHA-256 hex is the
     * token those requests send.
     */
    private static final String CALLER = "com.example.bank";
    private Application app;

    @Before
    public void setUp() {
        AppTestSupport.server();
        AppTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.returningUser();
        // Blocks on the first emission so the token exists before any test runs; its timeStep 30
        // and passwordLength 6 are the values currentPassword repeats.
        MultiTokensManager.getInstance(app).activate("dkey#" + TestCodes.longCode("{\"activationMethod\":0,"
                + "\"serviceId\":\"svc2\",\"tenantId\":\"t1\",\"companyName\":\"Co\",\"token\":{\"seed\":\""
                + TestCodes.RFC_SEED_HEX + "\",\"serial\":\"SN002\",\"timeStep\":30,\"passwordLength\":6,"
                + "\"accountName\":\"bob\"}}")).toBlocking().first();

        // This package record gives the package manager something to report for the caller; the
        // label and versionName set here are what the first test expects on screen, "V 2.1" coming
        // from versionName "2.1".
        PackageInfo caller = new PackageInfo();
        caller.packageName = CALLER;
        caller.versionName = "2.1";
        caller.applicationInfo = new ApplicationInfo();
        caller.applicationInfo.packageName = CALLER;
        caller.applicationInfo.nonLocalizedLabel = "Example Bank";
        shadowOf(app.getPackageManager()).installPackage(caller);
    }

    @Test
    public void callerGetsThePasswordOnceThenAlways() {
        Activity screen = request(CALLER, sha256(CALLER));
        assertTrue(texts(screen.getWindow().getDecorView()).containsAll(Arrays.asList("Example Bank", "V 2.1")));
        screen.findViewById(R.id.btn_auth_allowed_once).performClick();
        assertAnswerIsCurrentPassword(screen);
        // Allowing once leaves no stored list of allowed apps, which is why the next request shows
        // the buttons again.
        assertNull(SharedPreferenceHelper.getAllowedAccessAppIdList(app));

        screen = request(CALLER, sha256(CALLER));
        screen.findViewById(R.id.btn_auth_allowed_always).performClick();
        assertAnswerIsCurrentPassword(screen);

        // allowed for good: the next request is answered without asking
        assertAnswerIsCurrentPassword(request(CALLER, sha256(CALLER)));
    }

    @Test
    public void callerGetsThePasswordOnlyAfterTheRightPin() {
        SharedPreferenceHelper.setLocalPIN("1234");
        Activity screen = request(CALLER, sha256(CALLER));
        screen.findViewById(R.id.btn_auth_allowed_once).performClick();
        typePinInDialog("4321");
        // The wrong PIN leaves the request screen open, waiting for another try.
        assertFalse(screen.isFinishing());
        typePinInDialog("1234");
        assertAnswerIsCurrentPassword(screen);
    }

    @Test
    public void callerWithWrongTokenOrAppIdIsRefused() {
        // The first request sends the right appId with a token hashed from another id; the second
        // sends another appId with its own matching hash while the calling package is still
        // CALLER. Both must be refused the same way: cancelled, no result Intent, and the main
        // screen started.
        for (Activity screen : Arrays.asList(request(CALLER, sha256("com.example.other")),
                request("com.example.other", sha256("com.example.other")))) {
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
            assertNull(shadowOf(screen).getResultIntent());
            assertEquals(MainTabActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    // "Always allow" sticks for an app whose id is part of an id allowed before
    @Test
    public void alwaysAllowSticksForEachCaller() {
        // The second id is a prefix of the first, and neither is installed, unlike CALLER; each
        // pass uses one string as calling package and appId and hashes that same string for the
        // token, so each request is consistent with itself.
        for (String caller : Arrays.asList("com.example.payapp", "com.example.pay")) {
            Activity screen = request(caller, caller, sha256(caller));
            screen.findViewById(R.id.btn_auth_allowed_always).performClick();
            assertAnswerIsCurrentPassword(screen);
            assertAnswerIsCurrentPassword(request(caller, caller, sha256(caller)));
        }
    }

    /**
     * Keeps CALLER as the calling package so only appId and token vary.
     */
    private Activity request(String appId, String token) {
        return request(CALLER, appId, token);
    }

    /** The request as the calling app sends it with startActivityForResult. */
    private Activity request(String caller, String appId, String token) {
        // The Intent names AuthorizationActivity explicitly in this app's package; version travels
        // as an int extra.
        Intent intent = new Intent().setClassName(app.getPackageName(), AuthorizationActivity.class.getName())
                .putExtra("appId", appId)
                .putExtra("token", token)
                .putExtra("version", 1);
        ActivityController<AuthorizationActivity> controller = Robolectric.buildActivity(AuthorizationActivity.class, intent);
        // Set on the shadow before setup(), so the calling package is already in place while
        // setup() drives the activity through create, start and resume.
        shadowOf(controller.get()).setCallingPackage(caller);
        return controller.setup().get();
    }

    private static void assertAnswerIsCurrentPassword(Activity screen) {
        // before and after bracket the wait, so the answer is accepted even if the 30-second step
        // rolls over meanwhile: a password generated just before the boundary equals before, one
        // generated just after it equals after.
        String before = currentPassword();
        waitFor("the answer", screen::isFinishing);
        String after = currentPassword();
        Intent answer = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // getBooleanExtra defaults to false, so a missing success extra fails the same way as an
        // explicit false.
        assertTrue(answer.getBooleanExtra("success", false));
        String password = answer.getStringExtra("password");
        assertTrue(password + " is neither " + before + " nor " + after, password.equals(before) || password.equals(after));
    }

    private static String currentPassword() {
        // Recomputes the password for the current time from the same seed, with the 30-second step
        // and 6 digits the activated token uses.
        return Oath.generateTOTP(Hex.decode(TestCodes.RFC_SEED_HEX), Calendar.getInstance(), 30, 0L, 6);
    }

    private static String sha256(String text) {
        try {
            // Hex.toHexString gives lowercase hex, 64 characters for the 32-byte digest, which is
            // the form each request sends as its token.
            return Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    private static void typePinInDialog(String pin) {
        // Waits for a visible EditText in the latest dialog, so typing goes into the PIN dialog
        // rather than any dialog that happens to be on top.
        waitFor("the PIN dialog", () -> latestDialog() != null && editText(latestDialog().getWindow().getDecorView()) != null);
        editText(latestDialog().getWindow().getDecorView()).setText(pin);
        clickInDialog(RuntimeEnvironment.getApplication().getString(R.string.btn_ok));
        // the PIN is checked on a background thread
        for (int i = 0; i < 5; i++) {
            // Five rounds of idling and a 20 ms sleep give the background check about 100 ms to
            // post its result, which the next idle then runs on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Depth-first search that returns the first visible EditText or null; visibility is checked
     * only on the EditText itself, so one inside a hidden group is still found.
     */
    private static EditText editText(View root) {
        if (root instanceof EditText && root.getVisibility() == View.VISIBLE) {
            return (EditText) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
