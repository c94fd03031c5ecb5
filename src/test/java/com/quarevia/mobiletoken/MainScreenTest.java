/*
 * Opens MainTabActivity with tokens activated through the TokenScreens helpers and checks the
 * token tab. It covers the empty state, the favourite card and list with serials, passwords
 * compared against directly computed TOTP or SM3 values, expiry texts and countdowns, a database
 * written in the first version's layout, and tab selection after the activity is recreated. setUp
 * resets the singletons and sets up a returning user before each test. The fixed qualifiers give
 * every test the same screen size for the views it inspects.
 */
package com.quarevia.mobiletoken;

import static com.quarevia.mobiletoken.TokenScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.google.common.eventbus.Subscribe;
import com.quarevia.mobiletoken.ui.MainTabActivity;
import com.quarevia.mobiletoken.ui.fragment.base.BaseHandlerFragment;
import com.quarevia.mobiletoken.ui.fragment.help.HelpInfoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/** Tab 0 shows each token's current one-time password, refreshed each second. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

    @Before
    public void setUp() {
        AppTestSupport.server();
        AppTestSupport.resetSingletons();
        AppTestSupport.returningUser();
    }

    @Test
    public void withoutTokensTheTokenTabShowsItsEmptyState() {
        MainTabActivity main = openMainScreen();
        AppTestSupport.show(main, "main-empty");

        View page = tokenFragment(main).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.image_token_empty).getVisibility());
        // With no tokens, the card and list are INVISIBLE rather than GONE, and the empty image
        // takes their place.
        assertEquals(View.INVISIBLE, card(main).getVisibility());
        assertEquals(View.INVISIBLE, list(main).getVisibility());
    }

    /** An app updated from its first version still shows the token its old config table held. */
    @Test
    public void tokenOfAFirstVersionDatabaseIsShownAfterTheUpdate() {
        // The database file is written by hand in the first version's layout: an mt_config table
        // of key/value rows that hold one token's fields.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("mobile_token.db"), null);
        db.execSQL("CREATE TABLE mt_config (conf_key TEXT, conf_value TEXT, conf_blob_value BLOB)");
        String[][] config = {{"serviceId", "svcV1"}, {"serial", "5001"}, {"seed", SEED_A}, {"timeStep", "30"},
                {"passwordLength", "6"}, {"expireTime", "0"}};
        for (String[] row : config) {
            db.execSQL("INSERT INTO mt_config (conf_key, conf_value) VALUES (?, ?)", row);
        }
        // Setting user_version to 1 marks the file as the first version's schema, which the app
        // must still read when it opens.
        db.setVersion(1);
        db.close();

        MainTabActivity main = openMainScreen();
        passSeconds(1);
        // The serial is shown with the prefix "No.".
        assertEquals("No.5001", cardText(main, R.id.token_serial_text_view));
        assertOtp(cardText(main, R.id.token_password_text_view), s -> totp(SEED_A, 30, 6, s), now());
    }

    @Test
    public void favouriteCardAndListShowTheCurrentPasswords() {
        // The first token activated becomes the favourite on the card, and the second goes to the
        // list, where it is found by the account name "alice".
        activate(shortCode("1", "svcA", "1001", 30, SEED_A));
        activate(longSm3Code("svcB", "2001", 5));
        MainTabActivity main = openMainScreen();
        passSeconds(1);
        long t = now();
        AppTestSupport.show(main, "main-tokens");

        // The first token became the favourite: TOTP, never expires, new today.
        assertEquals("No.1001", cardText(main, R.id.token_serial_text_view));
        assertOtp(cardText(main, R.id.token_password_text_view), s -> totp(SEED_A, 30, 6, s), t);
        assertEquals(main.getString(R.string.never_expires_message), cardText(main, R.id.token_expired_time_text_view));
        assertEquals(View.VISIBLE, card(main).findViewById(R.id.token_new_flag_label).getVisibility());
        assertEquals(View.INVISIBLE, card(main).findViewById(R.id.token_cloud_label).getVisibility());
        // mProgress is read through reflection as the seconds left, which lie between 1 and the 30
        // s step.
        int cardLeft = intField(card(main).findViewById(R.id.token_time_progress_bar), "mProgress");
        assertTrue("seconds left " + cardLeft, cardLeft >= 1 && cardLeft <= 30);

        // The list holds the other token: 8-digit SM3, expiring in 5 days.
        View row = row(main, "alice");
        assertNotNull(AppTestSupport.texts(list(main)).toString(), row);
        assertOtp(rowText(row, R.id.token_password_text_view), s -> sm3Otp(SEED_B, 30, 8, s), t);
        // The list row fills the expire_alert format with 5 days.
        assertEquals(String.format(main.getString(R.string.expire_alert), 5), rowText(row, R.id.token_expired_time_text_view));
        ProgressBar circle = row.findViewById(R.id.single_progressbar);
        // The circle's maximum equals the 30 s step.
        assertEquals(30, circle.getMax());
        assertTrue(circle.getProgress() >= 1 && circle.getProgress() <= 30);
    }

    @Test
    public void passwordsAndCountdownFollowTheClock() throws Exception {
        AtomicInteger timeoutEvents = new AtomicInteger();
        // This subscriber counts the TimeoutEvents posted on the global event bus, which the last
        // assert uses to see the one-second timer ticking.
        AppContext.getInstance().getGlobalEventBus().register(new Object() {
            @Subscribe
            public void onTimeout(TimerTriggerAppContext.TimeoutEvent event) {
                timeoutEvents.incrementAndGet();
            }
        });
        // A 2 s step makes the password change within a few seconds.
        activate(shortCode("1", "svcC", "3001", 2, SEED_A));
        MainTabActivity main = openMainScreen();

        String first = cardText(main, R.id.token_password_text_view);
        Set<Integer> secondsLeft = new HashSet<>();
        long end = System.nanoTime() + 8_000_000_000L;
        // Each pass sleeps 250 ms and advances one second. The loop ends once the password has
        // changed and two countdown values have been seen, and fails after 8 s. With a 2 s step,
        // the seconds left can only be 1 or 2.
        while (first.equals(cardText(main, R.id.token_password_text_view)) || secondsLeft.size() < 2) {
            assertTrue("the password did not change: " + first, System.nanoTime() < end);
            Thread.sleep(250);
            passSeconds(1);
            secondsLeft.add(intField(card(main).findViewById(R.id.token_time_progress_bar), "mProgress"));
        }
        assertOtp(cardText(main, R.id.token_password_text_view), s -> totp(SEED_A, 2, 6, s), now());
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), secondsLeft);

        // The app's one-second timer ticks meanwhile.
        AppTestSupport.waitFor("timeout events", () -> timeoutEvents.get() >= 2);
    }

    @Test
    public void expiredTokenIsMaskedAndShowsWhenItExpired() {
        activate(longSm3Code("svcD", "4001", -1));
        MainTabActivity main = openMainScreen();
        AppTestSupport.show(main, "main-expired");

        // An expired token shows six asterisks in place of its password, and its countdown is
        // hidden.
        assertEquals("******", cardText(main, R.id.token_password_text_view));
        assertTrue(cardText(main, R.id.token_expired_time_text_view)
                .startsWith(main.getString(R.string.expired_time_message_short)));
        assertEquals(View.INVISIBLE, card(main).findViewById(R.id.token_time_progress_bar).getVisibility());
    }

    /** After a rotation the tab the user picks is told so, not a copy that the pager never shows. */
    @Test
    public void recreatedMainScreenSelectsTheTabItShows() throws Exception {
        // setup() runs the whole lifecycle and recreate() rebuilds the activity, so the tab
        // fragments are restored instances. Clicking the help tab must set the private isSelected
        // flag on the one restored HelpInfoFragment, which is read through reflection.
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
        controller.recreate();
        MainTabActivity main = controller.get();
        main.findViewById(R.id.ll_tab_help).performClick();
        Field selected = BaseHandlerFragment.class.getDeclaredField("isSelected");
        selected.setAccessible(true);
        int shown = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HelpInfoFragment) {
                assertTrue(selected.getBoolean(f));
                shown++;
            }
        }
        assertEquals(1, shown);
    }

    /** The shown password must be the one of now or of a moment ago (the screen refreshes once a second). */
    static void assertOtp(String shown, java.util.function.LongFunction<String> otpAt, long t) {
        // Both the password at t and the one a second earlier (t - 1000 ms) are accepted. For
        // example, with a 30 s step at 60.5 s, the value from 59.5 s belongs to step 1 while now
        // is step 2.
        assertTrue("shown " + shown + ", expected " + otpAt.apply(t),
                shown.equals(otpAt.apply(t)) || shown.equals(otpAt.apply(t - 1000)));
    }

    static int intField(Object view, String name) {
        try {
            // getDeclaredField searches only the runtime class itself. A field that isn't found,
            // or that can't be read, surfaces as IllegalStateException.
            Field field = view.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
