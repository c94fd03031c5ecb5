/*
 * Robolectric tests for the password shown in the ongoing notification and in the home-screen
 * widget. setUp activates one otpauth token before each test, so that token's password is the one
 * both places must show. expectedPasswords computes the TOTP for now and for two seconds earlier,
 * and isCurrentPassword accepts either, which absorbs the lag between building the views and
 * reading them. The notification test turns the setting on, starts the service itself from the
 * recorded intent, then inflates each posted notification's RemoteViews to read its texts and
 * progress bar; the widget test reads the views of a widget created through the shadow
 * AppWidgetManager, which WidgetHostShadow keeps up to date. Setting a local PIN must switch both
 * places to a masked display, which the tests wait for.
 */
package com.quarevia.mobiletoken;

import static com.quarevia.mobiletoken.AppTestSupport.followTo;
import static com.quarevia.mobiletoken.AppTestSupport.texts;
import static com.quarevia.mobiletoken.AppTestSupport.viewWithText;
import static com.quarevia.mobiletoken.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.quarevia.mobiletoken.appwidget.DKeyAppWidget;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.service.NotificationWidgetService;
import com.quarevia.mobiletoken.ui.MainTabActivity;
import com.quarevia.mobiletoken.ui.NotificationSettingActivity;
import com.quarevia.mobiletoken.util.Oath;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;
import java.util.Collections;

/**
 * The favourite token's password outside the app, refreshed by the app's one-second timer
 * event: in the ongoing notification (More → notification setting) and in the home-screen widget.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationAndWidgetTest.WidgetHostShadow.class)
public class NotificationAndWidgetTest {

    /** An otpauth code: HMAC-SHA1, 30-second steps, 6 digits, seed of RFC 6238. */
    private static final String OTPAUTH =
            "otpauth://totp/alice@example.com?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=Example";

    /**
     * The home screen's side of AppWidgetManager.updateAppWidget(ComponentName, RemoteViews), which
     * Robolectric leaves out: the views go to every widget of that provider, applied on the host's main
     * thread.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHostShadow extends ShadowAppWidgetManager {
        /**
         * Replaces the ComponentName overload only; the int[] overload called below is the one
         * ShadowAppWidgetManager implements for widgets it created.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Looks up every widget id of the provider when the post runs and sends the same views
            // to all of them, so widgets created after the update was posted still receive it.
            new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(getAppWidgetIds(provider), views));
        }
    }

    /**
     * The Robolectric application, used for system services and string resources.
     */
    private Application app;

    @Before
    public void setUp() {
        // Gets the shared test server before singletons are reset.
        AppTestSupport.server();
        AppTestSupport.resetSingletons();
        AppTestSupport.returningUser();
        app = RuntimeEnvironment.getApplication();
        // Blocks on the first activation result, which must succeed before any test looks at the
        // notification or widget.
        assertTrue(MultiTokensManager.getInstance(app).activate(OTPAUTH).toBlocking().first().isSuccess());
    }

    /** The password of the RFC seed now, and 2 seconds ago (the views shown were built a moment before). */
    private static String[] expectedPasswords() {
        // Example with 30-second steps counted from zero: at 00:00:31 now is in step 1 and two
        // seconds earlier is in step 0, so the two passwords differ and either is accepted; at
        // 00:00:45 both times fall in step 1 and give the same password.
        Calendar now = Calendar.getInstance();
        Calendar before = (Calendar) now.clone();
        before.add(Calendar.SECOND, -2);
        // Decodes the hex seed with Bouncy Castle; 30, 0L and 6 are the step, start offset and
        // digit count the code's description gives.
        byte[] seed = Hex.decode(TestCodes.RFC_SEED_HEX);
        return new String[]{Oath.generateTOTP(seed, now, 30, 0L, 6), Oath.generateTOTP(seed, before, 30, 0L, 6)};
    }

    private static boolean isCurrentPassword(String shown, String[] expected) {
        // The shown text must equal one of the two passwords exactly, with no spaces.
        return shown.equals(expected[0]) || shown.equals(expected[1]);
    }

    /**
     * Finds the row by its title text and climbs to its first clickable ancestor before clicking,
     * then idles the main looper so the click's work has run.
     */
    private static void tapRow(Activity activity, int titleId) {
        View row = viewWithText(activity.getWindow().getDecorView(), activity.getString(titleId));
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search returning the first CheckBox in child order, or null when the tree has
     * none.
     */
    private static CheckBox findSwitch(View view) {
        if (view instanceof CheckBox) {
            return (CheckBox) view;
        }
        // ViewGroup is written out in full because it is not imported.
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                CheckBox found = findSwitch(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the notification shows, as Android would draw its custom view. */
    private View shownNotification() {
        // Reads what was posted under the service's NOTIFY_ID from the shadow NotificationManager.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(NotificationWidgetService.NOTIFY_ID);
        // Returns null when nothing is posted; otherwise inflates the custom contentView with no
        // parent, giving views the test can search like a drawn layout.
        return notification == null ? null : notification.contentView.apply(app, null);
    }

    private static int progress(View view) {
        // The progress bar holds the time left in the current step; a change means a newer post
        // replaced the notification.
        return ((ProgressBar) view.findViewById(R.id.tool_psd_progress_bar)).getProgress();
    }

    @Test
    public void notificationShowsTheFavouritesPasswordEachSecondAndHidesItBehindAPin() {
        // Walks the real path: launcher, main tab, More tab, then the notification setting row.
        Activity main = followTo(AppTestSupport.startLauncher(), MainTabActivity.class);
        main.findViewById(R.id.ll_tab_more).performClick();
        tapRow(main, R.string.title_notification_setting);
        Activity setting = followTo(main, NotificationSettingActivity.class);
        // The setting's switch is the first CheckBox inside the page's group list.
        CheckBox toggle = findSwitch(setting.findViewById(R.id.group_list_container));
        assertFalse(toggle.isChecked());
        toggle.performClick();
        // One click turns the switch on and records the setting as opened.
        assertTrue(SharedPreferenceHelper.isNotificationWidgetOpened());

        // Robolectric only records the started service; the test builds and starts it with that
        // same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationWidgetService.class.getName(), started.getComponent().getClassName());
        // create() then startCommand with flags 0 and start id 1 runs the service's start path
        // once.
        Robolectric.buildService(NotificationWidgetService.class, started).create().startCommand(0, 1);
        View first = shownNotification();
        // Texts are joined with no separator, so a password spread over several views compares as
        // one string.
        assertTrue(isCurrentPassword(String.join("", texts(first)), expectedPasswords()));

        // The next timer events post the notification again with the time left counted down.
        int firstLeft = progress(first);
        // Waits until a later post shows a different time left, proving the service keeps
        // refreshing.
        waitFor("the notification's next second", () -> progress(shownNotification()) != firstLeft);
        View later = shownNotification();
        assertTrue(isCurrentPassword(String.join("", texts(later)), expectedPasswords()));
        // Without a PIN the alert message stays hidden.
        assertEquals(View.GONE, later.findViewById(R.id.tool_psd_alert_msg).getVisibility());

        // Once a local PIN exists, the next refresh must hide the password.
        SharedPreferenceHelper.setLocalPIN("2580");
        String pinMessage = app.getString(R.string.msg_widget_alert_token_using_security_psd);
        waitFor("the masked notification", () -> texts(shownNotification()).contains(pinMessage));
        // The whole text must be six asterisks followed by the PIN message, with the digits gone.
        assertEquals("******" + pinMessage, String.join("", texts(shownNotification())));
    }

    // The time tick that AppContext registers starts the notification service each time it finds it gone
    @Test
    public void timeTickRestartsTheNotificationServiceOnceItIsGone() {
        // Turns the notification setting on, since the tick only looks after the service while it
        // is on.
        SharedPreferenceHelper.openNotificationWidget();
        // Fakes the running-services list so the service appears to be running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NotificationWidgetService.class);
        ShadowActivityManager activities = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        activities.setServices(Collections.singletonList(running));
        // Clears earlier start records so the null check below sees only what this tick did.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        // While the service is listed as running, a tick starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        // An empty list makes the service look gone, so the next tick must start it again.
        activities.setServices(Collections.emptyList());
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationWidgetService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void widgetShowsThePasswordAndSecondsLeftAndHidesThemBehindAPin() {
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        // Creating a widget of the DKeyAppWidget provider runs the app's widget callbacks, which
        // must record that the widget is enabled.
        int widgetId = host.createWidget(DKeyAppWidget.class, R.layout.d_key_app_widget);
        assertTrue(SharedPreferenceHelper.isAppWidgetEnabled());
        // Both views are held once and read again in each wait below.
        TextView password = host.getViewFor(widgetId).findViewById(R.id.appwidget_text);
        TextView secondsLeft = host.getViewFor(widgetId).findViewById(R.id.appwidget_btn);

        // Waits for six digits separated by single spaces, such as "1 2 3 4 5 6".
        waitFor("the widget's password", () -> password.getText().toString().matches("\\d( \\d){5}"));
        // Spaces are removed before comparing with the plain TOTP.
        assertTrue(isCurrentPassword(password.getText().toString().replace(" ", ""), expectedPasswords()));
        String firstLeft = secondsLeft.getText().toString();
        int left = Integer.parseInt(firstLeft);
        // The seconds left must fit inside one 30-second step.
        assertTrue(left >= 1 && left <= 30);
        // A change of the number proves the widget is refreshed every second.
        waitFor("the widget's next second", () -> !secondsLeft.getText().toString().equals(firstLeft));

        SharedPreferenceHelper.setLocalPIN("2580");
        // With a PIN set, the password becomes six spaced asterisks and the seconds left becomes
        // "--".
        waitFor("the masked widget", () -> password.getText().toString().equals("* * * * * *"));
        assertEquals("--", secondsLeft.getText().toString());
    }
}
