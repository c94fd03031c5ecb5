/*
 * Walks the PIN, fingerprint and app-lock screens end to end, starting from the launcher entry and
 * moving between activities the way the system would. Every activity is created by launch, which
 * keeps its ActivityController in controllers. next and back then pause, resume, stop and destroy
 * activities in the system's order, and inBackground stops the main screen while the looper clock
 * advances. newProcess resets the singletons and restarts the SDKs, so a PIN or fingerprint
 * setting written before it is read as a freshly started app would read it. Dialog helpers find
 * the latest or a showing dialog by its text and idle the main looper after each tap, so queued
 * work has run before assertions.
 */
package com.quarevia.mobiletoken;

import static com.quarevia.mobiletoken.AppTestSupport.clickInDialog;
import static com.quarevia.mobiletoken.AppTestSupport.latestDialog;
import static com.quarevia.mobiletoken.AppTestSupport.texts;
import static com.quarevia.mobiletoken.AppTestSupport.viewWithText;
import static com.quarevia.mobiletoken.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.quarevia.mobiletoken.api.AsyncTaskService;
import com.quarevia.mobiletoken.api.data.response.MkInfo;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.ui.MainTabActivity;
import com.quarevia.mobiletoken.ui.PinManagerActivity;
import com.quarevia.mobiletoken.ui.PinSetupActivity;
import com.quarevia.mobiletoken.ui.fragment.base.AppLockFragment;
import com.quarevia.mobiletoken.ui.fragment.main.TokenMainFragment;
import com.quarevia.mobiletoken.ui.fragment.more.MoreFragment;
import com.quarevia.mobiletoken.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The PIN (set, change, off, forgotten), fingerprint unlock and the app lock, each walked from the
 * launcher the way a user walks it.
 */
@RunWith(RobolectricTestRunner.class)
public class PinAndLockTest {

    /**
     * Filled only by launch; next, back and inBackground look activities up here, so an activity
     * must come from launch before those helpers can move it through its lifecycle.
     */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private Application app;

    @Before
    public void setUp() {
        AppTestSupport.server();
        AppTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // the first run is behind the user: introduction seen, privacy policy agreed
        SharedPreferenceHelper.saveAgreeUserPrivacyPolicy();
        SharedPreferenceHelper.closeShowUseIntroduction();
        // Starts the SDKs once the first-run flags are saved, as a new process would see them.
        newProcess();
        // Activates the RFC-seed token for account bob and blocks until it is done; "bob" is the
        // name the unlocked token list is checked for.
        MultiTokensManager.getInstance(app).activate("dkey#" + TestCodes.longCode("{\"activationMethod\":0,"
                + "\"serviceId\":\"svc2\",\"tenantId\":\"t1\",\"companyName\":\"Co\",\"token\":{\"seed\":\""
                + TestCodes.RFC_SEED_HEX + "\",\"serial\":\"SN002\",\"timeStep\":30,\"passwordLength\":6,"
                + "\"accountName\":\"bob\"}}")).toBlocking().first();
    }

    // ---- setting, changing and turning off the PIN ----

    @Test
    public void pinIsSetChangedAndTurnedOff() {
        // With no PIN set yet, tapping the switch leads straight to PinSetupActivity instead of
        // asking for a PIN.
        Activity manager = openPinManager(launchToMain());
        pinSwitch(manager).performClick();
        Activity setup = next(manager, PinSetupActivity.class);
        enterNewPin(setup, "1234");
        back(setup, manager);
        assertTrue(SharedPreferenceHelper.hasLocalPIN());
        assertTrue(pinSwitch(manager).isChecked());

        tap(manager, manager.getString(R.string.title_reset_security_psd));
        // A wrong PIN for changing the code must start nothing; peekNextStartedActivity leaves the
        // queue untouched, so next below still finds the start caused by the right PIN.
        typePinInDialog("9999");
        assertFalse(shadowOf(manager).peekNextStartedActivity() != null);
        typePinInDialog("1234");
        setup = next(manager, PinSetupActivity.class);
        enterNewPin(setup, "5678");
        back(setup, manager);
        assertTrue(Common.checkSecurityCode("5678"));

        // After the change, the old PIN 1234 no longer turns the PIN off: it stays set and the
        // switch stays checked.
        pinSwitch(manager).performClick();
        typePinInDialog("1234");
        assertTrue(SharedPreferenceHelper.hasLocalPIN());
        assertTrue(pinSwitch(manager).isChecked());
        pinSwitch(manager).performClick();
        typePinInDialog("5678");
        // Turning the PIN off completes asynchronously, hence the wait instead of a direct
        // assertion.
        waitFor("the PIN turned off", () -> !SharedPreferenceHelper.hasLocalPIN());
        assertFalse(pinSwitch(manager).isChecked());
    }

    @Test
    public void pinCallsReachTheCloudServiceWhenBound() {
        // Logs in on the test server and saves the session id, which binds the app to the cloud
        // service for the PIN calls that follow.
        String sessionId = AsyncTaskService.getInstance().cloudLogin("wx-code-pin").toBlocking().first().getResult();
        SharedPreferenceHelper.saveCloudTokenRequestSessionId(sessionId);
        String user = AppTestSupport.server().getCloudSessionUserId(sessionId);
        Activity manager = openPinManager(launchToMain());
        pinSwitch(manager).performClick();
        Activity setup = next(manager, PinSetupActivity.class);
        enterNewPin(setup, "1234");
        back(setup, manager);
        // Setting a PIN must upload MkInfo whose pinType is PIN_TYPE_USER_INPUT, and the stored
        // MkInfo must verify against the new PIN.
        assertEquals(MkInfo.PIN_TYPE_USER_INPUT, AppTestSupport.server().getCloudMkInfo(user).get("pinType").getAsInt());
        assertTrue(Common.verifyUserPinWithMkInfo(SharedPreferenceHelper.getMkInfo(), "1234"));

        tap(manager, manager.getString(R.string.title_reset_security_psd));
        typePinInDialog("1234");
        setup = next(manager, PinSetupActivity.class);
        enterNewPin(setup, "5678");
        back(setup, manager);
        // After the change, the server's encryptedMK equals the local one, so the changed value
        // reached the server.
        assertEquals(AppTestSupport.server().getCloudMkInfo(user).get("encryptedMK").getAsString(),
                SharedPreferenceHelper.getMkInfo().getEncryptedMK());
        assertTrue(Common.verifyUserPinWithMkInfo(SharedPreferenceHelper.getMkInfo(), "5678"));

        pinSwitch(manager).performClick();
        typePinInDialog("5678");
        waitFor("the PIN turned off", () -> !SharedPreferenceHelper.hasLocalPIN());
        assertEquals(1, AppTestSupport.server().getCloudMkInfo(user).get("pinType").getAsInt());
    }

    @Test
    public void pinSetupRefusesTooShortAndMismatchedEntries() {
        Activity setup = launch(new Intent(app, PinSetupActivity.class));
        EditText input = setup.findViewById(R.id.et_input_pin);
        // Three digits are refused before any confirmation step.
        input.setText("123");
        setup.findViewById(R.id.btn_sure).performClick();
        assertTrue(dialogTexts().contains(setup.getString(R.string.alert_msg_pin_code_illegal)));
        input.setText("1234");
        setup.findViewById(R.id.btn_sure).performClick();
        // Lets the first entry of 1234 be handled before 4321 is typed as the second, so the two
        // entries differ.
        idle();
        input.setText("4321");
        setup.findViewById(R.id.btn_sure).performClick();
        assertTrue(dialogTexts().contains(setup.getString(R.string.msg_new_security_psd_not_match)));
        assertFalse(SharedPreferenceHelper.hasLocalPIN());
        assertFalse(setup.isFinishing());
    }

    // ---- the app lock ----

    @Test
    public void appIsLockedAtStartAndOpensOnlyWithTheRightPin() {
        // Set before newProcess so the restarted app finds a PIN and opens behind the lock.
        SharedPreferenceHelper.setLocalPIN("1234");
        newProcess();
        Activity main = launchToMain();
        assertLocked(main, true);
        // Tapping the logo opens the unlock prompt; 0000 is refused and the lock stays.
        tapLockLogo(main);
        typePinInDialog("0000");
        assertLocked(main, true);
        typePinInDialog("1234");
        waitFor("the tokens", () -> isShown(main, TokenMainFragment.class));
        assertTrue(texts(fragment(main, TokenMainFragment.class).getView()).contains("bob"));
    }

    /** AppLockListener reads System.currentTimeMillis(): instrumented, it reads the clock the looper advances. */
    @Test
    @Config(instrumentedPackages = "com.quarevia.mobiletoken.service.lifecycle")
    public void appLocksAfterThreeMinutesInTheBackground() {
        SharedPreferenceHelper.setLocalPIN("1234");
        newProcess();
        Activity main = launchToMain();
        tapLockLogo(main);
        typePinInDialog("1234");
        waitFor("the tokens", () -> isShown(main, TokenMainFragment.class));

        // Two minutes in the background leave the app open; 181 seconds is one second past three
        // minutes and locks it.
        inBackground(main, Duration.ofMinutes(2));
        assertLocked(main, false);
        inBackground(main, Duration.ofSeconds(181));
        assertLocked(main, true);
    }

    // ---- fingerprint unlock ----

    @Test
    public void fingerprintSwitchedOnUnlocksTheApp() {
        SharedPreferenceHelper.setLocalPIN("1234");
        newProcess();
        FingerprintManager sensor = fingerprintEnrolled();
        Activity main = launchToMain();
        Activity manager = openPinManager(main);
        // With the sensor from fingerprintEnrolled in place, the switch turns fingerprint lock on
        // and confirms it with a toast.
        itemOf(manager, manager.getString(R.string.title_open_fingerprint_lock)).getSwitch().performClick();
        assertTrue(SharedPreferenceHelper.isFingerprintLockOpened(app));
        assertEquals(app.getString(R.string.msg_open_fingerprint_lock_success), ShadowToast.getTextOfLatestToast());
        // onBackPressed finishes the manager, and back then returns the main screen to the front.
        manager.onBackPressed();
        back(manager, main);

        main.findViewById(R.id.ll_tab_dynamic_password).performClick();
        tapLockLogo(main);
        // The fingerprint dialog offers msg_use_security_code as the way over to the PIN; a failed
        // scan shows the failure text and keeps the lock, and a good scan opens the tokens.
        assertNotNull(shownDialogWith(app.getString(R.string.msg_use_security_code)));
        fingerprintShadow(sensor).authenticationFails();
        assertTrue(dialogTexts().contains(app.getString(R.string.msg_error_security_authorization_failed)));
        assertLocked(main, true);
        fingerprintShadow(sensor).authenticationSucceeds();
        waitFor("the tokens", () -> isShown(main, TokenMainFragment.class));
    }

    @Test
    public void fingerprintDialogFallsBackToThePin() {
        SharedPreferenceHelper.setLocalPIN("1234");
        SharedPreferenceHelper.openFingerprintLock(app);
        newProcess();
        fingerprintEnrolled();
        Activity main = launchToMain();
        tapLockLogo(main);
        // Chooses the PIN instead of the fingerprint, which then opens the usual PIN dialog.
        clickInShownDialog(app.getString(R.string.msg_use_security_code));
        typePinInDialog("1234");
        waitFor("the tokens", () -> isShown(main, TokenMainFragment.class));
    }

    @Test
    public void fingerprintScanEndsWithItsScreen() {
        SharedPreferenceHelper.setLocalPIN("1234");
        SharedPreferenceHelper.openFingerprintLock(app);
        newProcess();
        FingerprintManager sensor = fingerprintEnrolled();
        Activity main = launchToMain();
        tapLockLogo(main);
        assertNotNull(shownDialogWith(app.getString(R.string.msg_use_security_code)));
        // Tears the screen down in the system's order; ShadowFingerprintManager throws
        // IllegalStateException when no authentication is pending, so the throw shows that the
        // scan ended with the screen.
        controllers.get(main).pause().stop().destroy();
        // The sensor no longer listens for the screen that is gone.
        assertThrows(IllegalStateException.class, () -> fingerprintShadow(sensor).authenticationSucceeds());
    }

    // ---- the forgotten PIN ----

    @Test
    public void forgottenPinIsSetAnewAfterSystemAuthentication() {
        SharedPreferenceHelper.setLocalPIN("1234");
        newProcess();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // With BiometricManager reporting that it can authenticate, forgetting the PIN leads
        // through an acknowledgement dialog to the system BiometricPrompt; its success opens
        // PinSetupActivity, and the new 2468 replaces 1234.
        Activity manager = openPinManager(launchToMain());
        tap(manager, manager.getString(R.string.title_forget_pin));
        clickInDialog(manager.getString(R.string.btn_known));
        waitFor("the system prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Activity setup = next(manager, PinSetupActivity.class);
        enterNewPin(setup, "2468");
        back(setup, manager);
        assertTrue(Common.checkSecurityCode("2468"));
    }

    @Test
    public void forgottenPinWithoutSystemLockPointsToSettings() {
        SharedPreferenceHelper.setLocalPIN("1234");
        newProcess();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        Activity manager = openPinManager(launchToMain());
        tap(manager, manager.getString(R.string.title_forget_pin));
        // Joining the texts lets the message match even as part of a longer line.
        assertTrue(String.join("|", dialogTexts()).contains(manager.getString(R.string.msg_system_local_authorization_not_set_up)));
        clickInDialog(manager.getString(R.string.btn_go_settings));
        // Without a system lock, the dialog sends the user to ACTION_SETTINGS, and the old PIN
        // 1234 still holds.
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(manager).getNextStartedActivity().getAction());
        assertTrue(Common.checkSecurityCode("1234"));
    }

    // ---- helpers ----

    /** What a new process of the app starts with: fresh singletons and the SDKs started as AppContext.onCreate does. */
    private void newProcess() {
        AppTestSupport.resetSingletons();
        AppContext.initThirdPartSDK(app);
    }

    /** A fingerprint sensor with one enrolled finger behind a secure lock screen. */
    private FingerprintManager fingerprintEnrolled() {
        FingerprintManager sensor = app.getSystemService(FingerprintManager.class);
        fingerprintShadow(sensor).setIsHardwareDetected(true);
        fingerprintShadow(sensor).setDefaultFingerprints(1);
        ((ShadowKeyguardManager) Shadow.extract(app.getSystemService(KeyguardManager.class))).setIsKeyguardSecure(true);
        // Returned so a test can drive the scan result through its shadow.
        return sensor;
    }

    private static ShadowFingerprintManager fingerprintShadow(FingerprintManager sensor) {
        return Shadow.extract(sensor);
    }

    private void inBackground(Activity activity, Duration time) {
        // Pausing and stopping is what the app sees when it goes to the background; idleFor then
        // advances the main looper clock by the given time and runs what falls due.
        controllers.get(activity).pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        controllers.get(activity).restart().resume();
        // Idles once more so work posted by restart and resume has run before any assertion.
        idle();
    }

    private static void assertLocked(Activity main, boolean locked) {
        idle();
        // Locked means the lock fragment is visible and the token fragment is not, and unlocked
        // means the reverse, so a state with both or neither fails.
        assertEquals(locked, isShown(main, AppLockFragment.class));
        assertEquals(!locked, isShown(main, TokenMainFragment.class));
    }

    private static boolean isShown(Activity main, Class<? extends Fragment> type) {
        Fragment f = fragment(main, type);
        // isVisible needs the fragment added, not hidden, and its view attached and visible, so a
        // fragment that merely exists does not count.
        return f != null && f.isVisible();
    }

    private static void tapLockLogo(Activity main) {
        fragment(main, AppLockFragment.class).getView().findViewById(R.id.iv_app_lock_logo).performClick();
        idle();
    }

    private static android.app.Dialog shownDialogWith(String text) {
        idle();
        // ShadowDialog.getShownDialogs lists every dialog shown so far, dismissed ones included,
        // so isShowing keeps only those still up; the first one holding the text wins.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && viewWithText(dialog.getWindow().getDecorView(), text) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static void clickInShownDialog(String text) {
        waitFor("a dialog with " + text, () -> shownDialogWith(text) != null);
        // Looked up again after the wait because the lambda's result is not kept; the text view's
        // clickable ancestor takes the click.
        clickable(viewWithText(shownDialogWith(text).getWindow().getDecorView(), text)).performClick();
        idle();
    }


    /** The launcher's start up to the main screen, as a user sees it after the first run. */
    private Activity launchToMain() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolves the launcher entry from the manifest rather than naming a class, taking the
        // first match; the launched activity is expected to go on to MainTabActivity.
        ResolveInfo found = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(found.activityInfo.packageName, found.activityInfo.name);
        return next(launch(intent), MainTabActivity.class);
    }

    /** More tab → Lock row. */
    private Activity openPinManager(Activity main) {
        main.findViewById(R.id.ll_tab_more).performClick();
        // Idles so the More fragment is attached before its view is searched.
        idle();
        View more = fragment(main, MoreFragment.class).getView();
        clickable(viewWithText(more, main.getString(R.string.title_lock_manager))).performClick();
        return next(main, PinManagerActivity.class);
    }

    /**
     * Types the PIN twice, entry then confirmation, idling between so the first press is handled
     * before the field is refilled.
     */
    private static void enterNewPin(Activity setup, String pin) {
        EditText input = setup.findViewById(R.id.et_input_pin);
        input.setText(pin);
        setup.findViewById(R.id.btn_sure).performClick();
        idle();
        input.setText(pin);
        setup.findViewById(R.id.btn_sure).performClick();
    }

    private static void typePinInDialog(String pin) {
        // Waits for a visible EditText in the latest dialog, so a dialog without an input does not
        // count as the PIN dialog.
        waitFor("the PIN dialog", () -> latestDialog() != null
                && find(latestDialog().getWindow().getDecorView(), EditText.class) != null);
        find(latestDialog().getWindow().getDecorView(), EditText.class).setText(pin);
        clickInDialog(RuntimeEnvironment.getApplication().getString(R.string.btn_ok));
        // the check runs on a background thread
        for (int i = 0; i < 5; i++) {
            // Five rounds of idling and a 20 ms sleep give the background check about 100 ms to
            // post its result, which each idle runs on the main looper.
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag cleared by catching the exception.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static CheckBox pinSwitch(Activity manager) {
        return itemOf(manager, manager.getString(R.string.title_open_security_psd)).getSwitch();
    }

    /**
     * Climbs from the title text to the enclosing QMUICommonListItemView, whose getSwitch gives
     * the row's CheckBox.
     */
    private static QMUICommonListItemView itemOf(Activity activity, String title) {
        View view = viewWithText(activity.getWindow().getDecorView(), title);
        while (!(view instanceof QMUICommonListItemView)) {
            view = (View) view.getParent();
        }
        return (QMUICommonListItemView) view;
    }

    private static void tap(Activity activity, String text) {
        clickable(viewWithText(activity.getWindow().getDecorView(), text)).performClick();
        idle();
    }

    private static View clickable(View view) {
        assertNotNull(view);
        // Climbs to the nearest clickable ancestor; if none is clickable, the loop stops at the
        // topmost View and returns that.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, returning the first visible match or null; visibility is checked only on
        // the match, so one under a hidden group is still found.
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> dialogTexts() {
        idle();
        // Returns an empty list rather than null when there is no latest dialog.
        return latestDialog() == null ? new ArrayList<>() : texts(latestDialog().getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        return (T) find(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), type);
    }

    /**
     * Searches each fragment's child fragments before moving to its next sibling, so a nested
     * match can win over a later top-level one.
     */
    private static Fragment find(List<Fragment> fragments, Class<? extends Fragment> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) {
                return f;
            }
            Fragment inner = find(f.getChildFragmentManager().getFragments(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private Activity launch(Intent intent) {
        try {
            // The Intent must name its component; the class is loaded from that name, so launch
            // works for any activity, including the one resolved from the launcher.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() brings the activity to the resumed state, and the controller is kept so
            // later helpers can move it on.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until {@code from} starts {@code type}, starts it in front, and moves {@code from} behind it. */
    private Activity next(Activity from, Class<? extends Activity> type) {
        final Intent[] started = new Intent[1];
        waitFor("start of " + type.getSimpleName(), () -> {
            // getNextStartedActivity consumes the queue, so starts of other activities ahead of
            // the wanted one are dropped; the match is kept in started[0] because the lambda
            // cannot assign a local variable.
            Intent intent = shadowOf(from).getNextStartedActivity();
            while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
                intent = shadowOf(from).getNextStartedActivity();
            }
            started[0] = intent;
            return intent != null;
        });
        // Follows the system order: the old activity pauses, the new one is created and resumed,
        // then the old one stops, and it is destroyed only if it called finish.
        controllers.get(from).pause();
        Activity next = launch(started[0]);
        controllers.get(from).stop();
        if (from.isFinishing()) {
            controllers.get(from).destroy();
        }
        return next;
    }

    /** Waits until {@code top} finishes and brings {@code below} back to the front. */
    private void back(Activity top, Activity below) {
        waitFor(top.getClass().getSimpleName() + " to finish", top::isFinishing);
        // The same order in reverse: the finishing top pauses, the one below restarts and resumes,
        // and only then is the top stopped and destroyed.
        controllers.get(top).pause();
        controllers.get(below).restart().resume();
        controllers.get(top).stop().destroy();
    }
}
