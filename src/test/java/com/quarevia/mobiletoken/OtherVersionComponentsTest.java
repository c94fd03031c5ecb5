/*
 * Robolectric tests that start each of these screens, services and receivers directly from its own
 * intent and drive one main path through it. setUp resets state, records that the privacy policy
 * was accepted, initialises the SDKs and clears the widget views ShadowHomeScreen captured. When a
 * screen opens another with startActivityForResult, startedForResult starts the requested child
 * from its recorded intent and returnResult feeds the finished child's result back to the parent;
 * a round trip calls them in that order. Input helpers type text, click views, press switches with
 * a pressed state, tap keypad buttons or dispatch touches on a KeyboardView; all but type idle the
 * main looper afterwards, so each step's posted work has run before the next assertion. Tests that
 * need a token or a pending activation go through MultiTokensManager and the shared test server.
 */
package com.quarevia.mobiletoken;

import static com.quarevia.mobiletoken.AppTestSupport.clickInDialog;
import static com.quarevia.mobiletoken.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quarevia.mobiletoken.api.AsyncTaskService;
import com.quarevia.mobiletoken.appwidget.DKeyAppWidgetUpdateService;
import com.quarevia.mobiletoken.bean.MobileToken;
import com.quarevia.mobiletoken.bean.wrapper.MobileTokenWrapper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.service.AppUpdateService;
import com.quarevia.mobiletoken.service.LocaleChangeReceiver;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.service.NotificationWidgetService;
import com.quarevia.mobiletoken.ui.ActivateActivity;
import com.quarevia.mobiletoken.ui.ActivateFormActivity;
import com.quarevia.mobiletoken.ui.BasicAuthActivity;
import com.quarevia.mobiletoken.ui.LockManagerActivity;
import com.quarevia.mobiletoken.ui.MainTabActivity;
import com.quarevia.mobiletoken.ui.NoQRCodeActivateActivity;
import com.quarevia.mobiletoken.ui.PinSetupActivity;
import com.quarevia.mobiletoken.ui.SecurityPsdSetupActivity;
import com.quarevia.mobiletoken.util.Common;
import com.zxing.activity.CaptureActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import localserver.ReplacementServer;

/**
 * The screens, services and receivers of other versions of the program that the build carries: each started
 * by its intent (as the manifest declares it) and doing its main action.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = OtherVersionComponentsTest.ShadowHomeScreen.class)
public class OtherVersionComponentsTest {

    /**
     * The home screen that hosts the widget: Robolectric does not model updates addressed to a provider's
     * ComponentName, so this keeps the views the app last sent for each provider.
     */
    @Implements(AppWidgetManager.class)
    public static class ShadowHomeScreen extends ShadowAppWidgetManager {
        /**
         * Volatile so a write from whatever thread sends the update is seen by the test thread
         * while it polls.
         */
        static volatile RemoteViews sLastViews;
        static volatile ComponentName sLastProvider;

        /**
         * Only the latest views and provider are kept; each update overwrites the previous one and
         * nothing is applied to any widget id.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            sLastProvider = provider;
            sLastViews = views;
        }
    }

    /** A screen built on the abstract BasicAuthActivity, recording what its auth dialog reports. */
    public static class AuthScreen extends BasicAuthActivity {
        /**
         * Each callback appends "cancel:", "success:" or "failed:" followed by the dialog's tag,
         * in call order; the test reads the first entry.
         */
        final List<String> results = new ArrayList<>();

        @Override
        public void onUserAuthCancel(String fragmentTag) {
            results.add("cancel:" + fragmentTag);
        }

        @Override
        public void onUserAuthSuccess(String fragmentTag) {
            results.add("success:" + fragmentTag);
        }

        @Override
        public void onUserAuthFailed(String fragmentTag) {
            results.add("failed:" + fragmentTag);
        }
    }

    /**
     * The shared test server, used to add users, set the latest version and read the requests it
     * received.
     */
    private ReplacementServer server;
    /**
     * The Robolectric application, used for preferences, resources and started-service records.
     */
    private Application app;

    @Before
    public void setUp() {
        server = AppTestSupport.server();
        AppTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // The user accepted the privacy policy at an earlier start, so the app's SDKs are set up.
        SharedPreferenceHelper.saveAgreeUserPrivacyPolicy();
        // Initialises the SDKs with the application only after the acceptance above is saved.
        AppContext.initThirdPartSDK(app);
        // The captured views are static and outlive a test, so they are cleared to make the widget
        // test wait for an update of its own.
        ShadowHomeScreen.sLastViews = null;
    }

    private static Intent intentFor(Class<? extends Activity> screen) {
        // An explicit intent naming the component class, the same component the manifest declares.
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** Starts the screen the given one asked for with startActivityForResult. */
    private static Activity startedForResult(Activity from, Class<? extends Activity> next) {
        // Consumes the next startActivityForResult the parent made; the test fails if there was
        // none or it targets a different class.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started for a result", started);
        assertEquals(next.getName(), started.intent.getComponent().getClassName());
        // Starts the child from the exact intent the parent sent, so the child sees the parent's
        // extras.
        return AppTestSupport.start(started.intent);
    }

    /** Hands the finished child's result back to the screen that started it. */
    private static void returnResult(Activity parent, Activity child) {
        // The child must already have called finish, otherwise there is no final result to hand
        // back.
        assertTrue(child.isFinishing());
        // Delivers the child's own intent, result code and result data to the parent's
        // onActivityResult, then idles the looper so the parent's reaction has run.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the text without idling the looper; callers click a button next, which idles.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a switch as a finger does (the screens ignore changes that are not pressed). */
    private static void press(Activity activity, int id) {
        CompoundButton button = activity.findViewById(id);
        // setPressed(true) before the click makes isPressed() true while the switch's listener
        // runs; it is reset afterwards.
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Activates a short code through the app's manager: the token becomes the favourite. */
    private MobileToken activateShortCode(String serial) {
        // Activates a short code for the given serial through the manager and blocks for its first
        // result; error code 0 is required.
        int code = MultiTokensManager.getInstance(app)
                .activate(TestCodes.shortCode("1", "svc-old", serial, 30, 6, 30, TestCodes.RFC_SEED_HEX))
                .toBlocking().first().getErrorCode();
        assertEquals(0, code);
        // Singletons were reset in setUp, so the just-activated token is the only one and sits at
        // index 0.
        return MultiTokensManager.getInstance(app).getLocalTokenList().get(0);
    }

    @Test
    public void activateScreenScansACodeAndHandsItToItsCaller() {
        Activity activate = AppTestSupport.start(intentFor(ActivateActivity.class));
        AppTestSupport.show(activate, "old-activate");
        // The activate button must ask CaptureActivity for a result.
        click(activate, R.id.btn_activate);
        CaptureActivity camera = (CaptureActivity) startedForResult(activate, CaptureActivity.class);
        String scanned = TestCodes.shortCode("1", "svc-old", "SN-SCAN", 30, 6, 30, TestCodes.RFC_SEED_HEX);
        // Hands the scanner a code as if the camera had read it; the scanner then finishes with it
        // as its result.
        camera.deliverScanResult(scanned);
        returnResult(activate, camera);

        // After the round trip the activate screen finishes with RESULT_OK and passes on the
        // scanned text unchanged under EXTRA_RESULT.
        assertTrue(activate.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activate).getResultCode());
        assertEquals(scanned, shadowOf(activate).getResultIntent().getStringExtra(CaptureActivity.EXTRA_RESULT));
    }

    @Test
    public void noQrCodeScreenParsesATypedCodeForTheActivateScreen() throws Exception {
        Activity activate = AppTestSupport.start(intentFor(ActivateActivity.class));
        // The no-QR-code button must ask NoQRCodeActivateActivity for a result.
        click(activate, R.id.btn_activate_noqrcode);
        Activity noQrCode = startedForResult(activate, NoQRCodeActivateActivity.class);
        type(noQrCode, R.id.et_activate_code,
                TestCodes.shortCode("1", "svc-old", "SN-TYPED", 30, 6, 30, TestCodes.RFC_SEED_HEX));
        AppTestSupport.show(noQrCode, "old-no-qrcode");
        click(noQrCode, R.id.btn_activate_noqrcode_sure);
        returnResult(activate, noQrCode);

        assertEquals(Activity.RESULT_OK, shadowOf(activate).getResultCode());
        // The typed code comes back as JSON under the "result" extra, with the service id at the
        // top and the token's fields nested under "token".
        JSONObject code = new JSONObject(shadowOf(activate).getResultIntent().getStringExtra("result"));
        assertEquals("svc-old", code.getString("serviceId"));
        JSONObject token = code.getJSONObject("token");
        // The serial, seed, time step and password length must be exactly the values the code was
        // built from.
        assertEquals("SN-TYPED", token.getString("serial"));
        assertEquals(TestCodes.RFC_SEED_HEX, token.getString("seed"));
        assertEquals(30, token.getInt("timeStep"));
        assertEquals(6, token.getInt("passwordLength"));
    }

    @Test
    public void noQrCodeScreenRefusesEmptyAndIllegalCodes() {
        Activity noQrCode = AppTestSupport.start(intentFor(NoQRCodeActivateActivity.class));
        // With the field empty, confirming shows the null-code toast.
        click(noQrCode, R.id.btn_activate_noqrcode_sure);
        assertEquals(app.getString(R.string.msg_active_code_null), ShadowToast.getTextOfLatestToast());
        // A code built with -2 as its sixth argument must be refused with the illegal-code toast.
        type(noQrCode, R.id.et_activate_code,
                TestCodes.shortCode("1", "svc-old", "SN-OLD", 30, 6, -2, TestCodes.RFC_SEED_HEX));
        click(noQrCode, R.id.btn_activate_noqrcode_sure);
        assertEquals(app.getString(R.string.activate_code_illegal_message), ShadowToast.getTextOfLatestToast());
        // Neither refusal closes the screen.
        assertFalse(noQrCode.isFinishing());
    }

    /** A username-password code read by the app (as the scan or code screens do) leaves its activation pending. */
    private void readUsernamePasswordCode() {
        String json = "{\"activationMethod\":2,\"serviceId\":\"svc-form\",\"tenantId\":\"tenant-form\","
                + "\"companyName\":\"Co\",\"serviceAddress\":\"127.0.0.1\",\"servicePort\":" + server.getPort() + "}";
        // The JSON goes through longCode and gets a "dkey#" prefix before activation.
        int code = MultiTokensManager.getInstance(app).activate("dkey#" + TestCodes.longCode(json))
                .toBlocking().first().getErrorCode();
        // The manager must answer 9910 for this code; the form tests rely on the pending
        // activation this call leaves behind.
        assertEquals(9910, code);
    }

    @Test
    public void activateFormPostsToTheSelfHelpUrlAndSavesTheIssuedToken() {
        // addUser returns the server's record of the user, whose service id is set to match the
        // code's.
        server.addUser("tenant-form", "alice", "s3cret").serviceId = "svc-form";
        readUsernamePasswordCode();
        Activity form = AppTestSupport.start(intentFor(ActivateFormActivity.class));
        type(form, R.id.et_username, "alice");
        type(form, R.id.et_password, "s3cret");
        AppTestSupport.show(form, "old-activate-form");
        // Submitting the form must lead to the main tab screen.
        click(form, R.id.btn_activate_sure);

        AppTestSupport.followTo(form, MainTabActivity.class);
        List<MobileToken> tokens = MultiTokensManager.getInstance(app).getLocalTokenList();
        // Exactly one token is saved, for svc-form.
        assertEquals(1, tokens.size());
        assertEquals("svc-form", tokens.get(0).getServiceId());
        // The request log must show the self-help activation path, and the server must now hold a
        // token for the saved serial.
        assertTrue(server.getRequests().toString().contains("/am/rest/mobileToken/1/activation/selfHelp/activate"));
        assertNotNull(server.getToken("svc-form", tokens.get(0).getSerial()));
    }

    @Test
    public void activateFormShowsTheServersRefusal() {
        // Bob's stored password is "right"; the form sends "wrong".
        server.addUser("tenant-form", "bob", "right");
        readUsernamePasswordCode();
        Activity form = AppTestSupport.start(intentFor(ActivateFormActivity.class));
        type(form, R.id.et_username, "bob");
        type(form, R.id.et_password, "wrong");
        click(form, R.id.btn_activate_sure);

        // Waits for any toast, then requires the server's refusal text as shown.
        waitFor("the refusal tip", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("wrong login name or password", ShadowToast.getTextOfLatestToast());
        // A refused login saves no token and leaves the form open.
        assertTrue(MultiTokensManager.getInstance(app).getLocalTokenList().isEmpty());
        assertFalse(form.isFinishing());
    }

    @Test
    public void lockManagerSetsAPinThroughThePinSetupScreen() {
        // The controller is kept so the screen can later be paused and resumed.
        ActivityController<LockManagerActivity> controller =
                Robolectric.buildActivity(LockManagerActivity.class, intentFor(LockManagerActivity.class)).setup();
        LockManagerActivity lockManager = controller.get();
        AppTestSupport.show(lockManager, "old-lock-manager");
        // press rather than click, since the screen ignores changes that are not pressed.
        press(lockManager, R.id.sw_open_security_lock);

        Activity pinSetup = AppTestSupport.followTo(lockManager, PinSetupActivity.class);
        // The PIN is typed and confirmed twice, once to set it and once to repeat it.
        type(pinSetup, R.id.et_input_pin, "2468");
        click(pinSetup, R.id.btn_sure);
        type(pinSetup, R.id.et_input_pin, "2468");
        click(pinSetup, R.id.btn_sure);
        waitFor("the PIN setup to finish", pinSetup::isFinishing);

        // Pausing and resuming makes the screen refresh its switch and its modify row from the
        // saved PIN.
        controller.pause().resume();
        assertTrue(Common.checkSecurityCode("2468"));
        assertTrue(((CompoundButton) lockManager.findViewById(R.id.sw_open_security_lock)).isChecked());
        assertEquals(View.VISIBLE, lockManager.findViewById(R.id.ll_modify_security_lock).getVisibility());
    }

    /** Taps the digits of a PIN on the security-code keypad. */
    private static void tapDigits(Activity screen, String digits) {
        // The array index equals the digit, so '7' - '0' = 7 picks btn_num_seven; any non-digit
        // character falls outside the array and throws.
        int[] ids = {R.id.btn_num_zero, R.id.btn_num_one, R.id.btn_num_two, R.id.btn_num_three, R.id.btn_num_four,
                R.id.btn_num_five, R.id.btn_num_six, R.id.btn_num_seven, R.id.btn_num_eight, R.id.btn_num_nine};
        for (char c : digits.toCharArray()) {
            click(screen, ids[c - '0']);
        }
    }

    @Test
    public void securityPsdSetupSetsAPinEnteredTwice() {
        ActivityController<SecurityPsdSetupActivity> controller =
                Robolectric.buildActivity(SecurityPsdSetupActivity.class, intentFor(SecurityPsdSetupActivity.class)).setup();
        Activity setup = controller.get();
        AppTestSupport.show(setup, "old-security-psd-setup");
        // One digit typed, then two quick taps on clear before either is handled.
        tapDigits(setup, "1");
        // Both clicks run before the looper is idled, so their handling is queued together.
        setup.findViewById(R.id.btn_num_clear).performClick();
        setup.findViewById(R.id.btn_num_clear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the clear taps the full PIN is entered for the first time.
        tapDigits(setup, "1357");
        // Leaving the page and coming back keeps the confirm step and its title.
        controller.pause().stop().restart().resume();
        // The title must still ask for the PIN again, proving the screen kept its confirm step.
        assertEquals(app.getString(R.string.title_input_psd_again),
                ((TextView) setup.findViewById(R.id.tv_set_security_psd_title)).getText().toString());
        tapDigits(setup, "1357");

        // The second matching entry finishes the screen, stores the PIN and shows the success
        // toast.
        assertTrue(setup.isFinishing());
        assertTrue(SharedPreferenceHelper.hasLocalPIN());
        assertTrue(Common.checkSecurityCode("1357"));
        assertEquals(app.getString(R.string.msg_success_setup_security_psd), ShadowToast.getTextOfLatestToast());
    }

    /** Touches the keypad key whose code is the given character. */
    private static void tapKey(KeyboardView keyboard, char c) {
        // Matches the key whose first code equals the character's value, e.g. '2' is 50.
        for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            if (key.codes[0] == c) {
                // Touches the key's centre: a key at x 0 with width 120 is touched at x 60.
                float x = key.x + key.width / 2f;
                float y = key.y + key.height / 2f;
                long t = SystemClock.uptimeMillis();
                keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                // The up event comes 50 ms after the down at the same point, like a short tap; the
                // looper is idled so the key's handling has run.
                keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when the keypad has no key for the character.
        throw new AssertionError("no key " + c);
    }

    @Test
    public void authDialogOfBasicAuthActivityAcceptsTheLocalPin() {
        // A local PIN set before the screen starts makes the dialog show its security-code view.
        SharedPreferenceHelper.setLocalPIN("2580");
        AuthScreen screen = Robolectric.buildActivity(AuthScreen.class).setup().get();
        // The dialog is shown under the given tag, and the same tag finds it among the screen's
        // fragments.
        screen.showAuthDialog("unlock");
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("unlock");
        assertNotNull(dialog);
        View content = dialog.requireView();
        assertEquals(View.VISIBLE, content.findViewById(R.id.sub_view_security_code).getVisibility());
        KeyboardView keyboard = content.findViewById(R.id.kv_keyboard);
        // Taps the same digits as the stored PIN on the dialog's KeyboardView.
        for (char c : "2580".toCharArray()) {
            tapKey(keyboard, c);
        }

        waitFor("the auth result", () -> !screen.results.isEmpty());
        // The first result must be a success reported with the dialog's tag.
        assertEquals("success:unlock", screen.results.get(0));
    }

    @Test
    public void widgetUpdateServiceShowsTheFavouritesPassword() {
        // Activates a token first, so the service has a password to show.
        MobileToken token = activateShortCode("SN-WIDGET");
        ServiceController<DKeyAppWidgetUpdateService> service =
                Robolectric.buildService(DKeyAppWidgetUpdateService.class,
                        new Intent(app, DKeyAppWidgetUpdateService.class)).create().startCommand(0, 1);
        // The service is destroyed in finally, so it stops even when a wait fails.
        try {
            waitFor("a widget update", () -> ShadowHomeScreen.sLastViews != null);
            // The update must address the DKeyAppWidget provider.
            assertEquals("com.quarevia.mobiletoken.appwidget.DKeyAppWidget", ShadowHomeScreen.sLastProvider.getClassName());
            // The wrapper of the same token computes the password the widget is expected to show.
            MobileTokenWrapper favourite = new MobileTokenWrapper(token);
            waitFor("the favourite's current password on the widget", () -> {
                // Applies the latest captured views into a fresh FrameLayout on each poll, because
                // sLastViews can be replaced between polls.
                View widget = ShadowHomeScreen.sLastViews.apply(app, new FrameLayout(app));
                String shown = ((TextView) widget.findViewById(R.id.appwidget_text)).getText().toString();
                // The text must equal String.valueOf of the wrapper's widget password, and the
                // seconds field must be all digits.
                return shown.equals(String.valueOf(favourite.getNewPasswordForAppWidget()))
                        && ((TextView) widget.findViewById(R.id.appwidget_btn)).getText().toString().matches("\\d+");
            });
        } finally {
            service.destroy();
        }
    }

    @Test
    public void updatePromptDownloadsButRefusesAPackageNotSignedLikeTheApp() {
        // Storage is reported as mounted, so the download has somewhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Announces a newer version whose download URL is the server's privacy policy page, an
        // HTML page rather than a package.
        server.setLatestVersion("99.0.0", server.getBaseUrl() + "/mtc/privacyPolicy/en.html");
        // Takes the download URL from the app's own update check against the server.
        String downloadUrl = AsyncTaskService.getInstance().checkForUpdate().toBlocking().first().getResult().getDownloadUrl();
        Activity screen = AppTestSupport.start(intentFor(ActivateActivity.class));
        AppUpdateService.promptUpdate(screen, downloadUrl, screen.getClass(), R.string.app_name, R.mipmap.icon);
        AppTestSupport.show(screen, "old-update-prompt");
        // Taps the update button of the dialog promptUpdate showed.
        clickInDialog(app.getString(R.string.btn_update));

        // The tap must start AppUpdateService with the URL under the "downloadUrl" extra; the test
        // then runs that service itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AppUpdateService.class.getName(), started.getComponent().getClassName());
        assertEquals(downloadUrl, started.getStringExtra("downloadUrl"));
        Robolectric.buildService(AppUpdateService.class, started).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String failed = app.getString(R.string.msg_error_download_apk_fail);
        // Polls until the first notification's text is the download-failed message.
        waitFor("the download outcome", () -> {
            List<Notification> all = shadowOf(notifications).getAllNotifications();
            return !all.isEmpty() && failed.equals(String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
        // The server log shows the page was actually fetched before the refusal.
        assertTrue(server.getRequests().toString().contains("/mtc/privacyPolicy/en.html"));
    }

    @Test
    public void timeTickStartsTheNotificationServiceWhenItIsOn() {
        // After the reset the setting is off, so a tick starts no service.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app).getNextStartedService());

        // With the setting turned on, the next tick must start NotificationWidgetService.
        SharedPreferenceHelper.openNotificationWidget();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(NotificationWidgetService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void localeChangeReachesTheDeclaredReceiver() {
        Intent changed = new Intent(Intent.ACTION_LOCALE_CHANGED);
        boolean declared = false;
        // Only asks which receivers would get the intent, without sending it; |= keeps the flag
        // true once a LocaleChangeReceiver is found.
        for (android.content.BroadcastReceiver r : shadowOf(app).getReceiversForIntent(changed)) {
            declared |= r instanceof LocaleChangeReceiver;
        }
        assertTrue(declared);
    }
}
