package com.quarevia.mobiletoken;

import static com.quarevia.mobiletoken.AppTestSupport.followTo;
import static com.quarevia.mobiletoken.AppTestSupport.texts;
import static com.quarevia.mobiletoken.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.ui.MainTabActivity;

import org.joda.time.format.DateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J28: the help tab shows the phone's time beside the network (NTP) time, and warns past 60 s. */
@RunWith(RobolectricTestRunner.class)
public class HelpTabTest {

    @Before
    public void setUp() {
        AppTestSupport.server();
        AppTestSupport.resetSingletons();
        SharedPreferenceHelper.saveAgreeUserPrivacyPolicy();
        SharedPreferenceHelper.closeShowUseIntroduction();
    }

    @After
    public void tearDown() {
        AppTestSupport.server().setClockOffset(0);
    }

    /** Opens the help tab from the launcher and returns its time alert once the network time is shown. */
    private static TextView openHelpTab() {
        Activity main = followTo(AppTestSupport.startLauncher(), MainTabActivity.class);
        main.findViewById(R.id.ll_tab_help).performClick();
        waitFor("the network time", () -> texts(main.getWindow().getDecorView()).stream()
                .filter(t -> t.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")).count() == 2);
        return main.findViewById(R.id.tv_sync_time_alert);
    }

    private static long shownSkewSeconds(TextView alert) {
        List<String> times = texts(alert.getRootView());
        times.removeIf(t -> !t.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        long phone = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseMillis(times.get(0));
        long net = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseMillis(times.get(1));
        return (net - phone) / 1000;
    }

    @Test
    public void showsPhoneAndNetworkTimeInStep() {
        TextView alert = openHelpTab();
        assertTrue(Math.abs(shownSkewSeconds(alert)) <= 1);
        assertEquals(ContextCompat.getColor(alert.getContext(), R.color.text_color_medium_dark), alert.getCurrentTextColor());
    }

    @Test
    public void warnsInRedWhenThePhoneIsTwoMinutesBehind() {
        AppTestSupport.server().setClockOffset(120_000);
        TextView alert = openHelpTab();
        waitFor("the red warning", () -> alert.getCurrentTextColor()
                == ContextCompat.getColor(alert.getContext(), R.color.qmui_config_color_red));
        assertTrue(Math.abs(shownSkewSeconds(alert) - 120) <= 1);
    }
}
