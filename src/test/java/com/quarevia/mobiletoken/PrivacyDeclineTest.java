/*
 * Starts the app as the launcher does, follows the loading screen to the introduction and taps the
 * decline button of the privacy dialog. It then checks that both screens close, that no further
 * screen is started and that the policy is still due.
 */
package com.quarevia.mobiletoken;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.ui.IntroductionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The first start's other answer: declining the privacy policy leaves the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PrivacyDeclineTest {

    @Before
    public void setUp() {
        AppTestSupport.server();
        AppTestSupport.resetSingletons();
    }

    @Test
    public void decliningThePrivacyPolicyExits() {
        Activity loading = AppTestSupport.startLauncher();
        Activity intro = AppTestSupport.followTo(loading, IntroductionActivity.class);
        AppTestSupport.clickInDialog(intro.getString(R.string.btn_no_thanks));

        assertTrue(intro.isFinishing());
        assertTrue(loading.isFinishing());
        // Null here means the decline started no activity, so the main screen is never reached.
        assertNull(shadowOf(intro).getNextStartedActivity());
        // The policy flag is still set after declining.
        assertTrue(SharedPreferenceHelper.isNeedShowUserPrivacyPolicy());
    }
}
