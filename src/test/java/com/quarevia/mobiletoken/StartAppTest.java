/*
 * Walks a first start from the launcher: the loading screen leads to the introduction, the privacy
 * dialog is agreed to and the policy flag is checked as cleared. Each of the four intro pages is
 * captured, and a left swipe on the last page leads to the main tab screen, which leaves the
 * introduction finishing.
 */
package com.quarevia.mobiletoken;

import static com.quarevia.mobiletoken.AppTestSupport.clickInDialog;
import static com.quarevia.mobiletoken.AppTestSupport.followTo;
import static com.quarevia.mobiletoken.AppTestSupport.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.ui.IntroductionActivity;
import com.quarevia.mobiletoken.ui.MainTabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the launcher does and walks to the main screen, printing each screen's texts and
 * writing a screenshot of each to target/screens. Run alone: mvn -B test -Dtest=StartAppTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

    @Before
    public void setUp() {
        AppTestSupport.server();
        AppTestSupport.resetSingletons();
    }

    /** Swipes left on the intro's last page, as a finger would. */
    private static void swipeLeft(ViewPager pager) {
        // Both events share the down time t. The up comes 100 ms later at x=50 after a down at
        // x=600, a 550 px leftward move at y=300 with no move events between.
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 300, 0));
    }

    @Test
    public void firstStartShowsIntroductionPrivacyAndMainScreen() {
        Activity loading = AppTestSupport.startLauncher();
        show(loading, "1-loading");
        Activity intro = followTo(loading, IntroductionActivity.class);
        // Polled since the dialog may not exist yet when the introduction is returned.
        AppTestSupport.waitFor("the privacy dialog", () -> AppTestSupport.latestDialog() != null);
        show(intro, "2-privacy");
        clickInDialog(intro.getString(R.string.btn_agree));
        assertTrue(!SharedPreferenceHelper.isNeedShowUserPrivacyPolicy());
        ViewPager pager = intro.findViewById(R.id.container);
        // smoothScroll is false so each page is in place at once for its screenshot; the names run
        // 3-intro-1 to 3-intro-4.
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page, false);
            show(intro, "3-intro-" + (page + 1));
        }
        assertEquals(4, pager.getAdapter().getCount());
        // After the loop the pager is on page 3, the last one.
        swipeLeft(pager);
        Activity main = followTo(intro, MainTabActivity.class);
        show(main, "4-main");
        assertTrue(intro.isFinishing());
    }
}
