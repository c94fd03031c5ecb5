/*
 * Drives the token tab of a returning user through Robolectric: each test activates tokens through
 * the app's token manager, opens the main screen from the launcher, taps the favourite card or a
 * list row, and then checks dialogs, toasts, the clipboard and the tokens stored in the database.
 * Rows and the card are found by their "No." serial text, while stored tokens carry the bare
 * serial, so "No.1002" on screen is "1002" in storage. Every test activates its tokens before the
 * screen is opened.
 */
package com.quarevia.mobiletoken;

import static com.quarevia.mobiletoken.TokenScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.quarevia.mobiletoken.ui.MainTabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Copy an OTP, mark a favourite, rename, delete: what a finger does on the token tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TokenActionsTest {

    @Before
    public void setUp() {
        // Order kept for every test: the test server first, then fresh singletons, then the
        // returning-user state the launcher starts from.
        AppTestSupport.server();
        AppTestSupport.resetSingletons();
        AppTestSupport.returningUser();
    }

    /** Two TOTP tokens: No.1001 becomes the favourite card, No.1002 is the list row. */
    private static MainTabActivity mainWithTwoTokens(String serviceId) {
        activate(shortCode("1", serviceId, "1001", 30, SEED_A));
        activate(shortCode("1", serviceId, "1002", 30, SEED_B));
        return openMainScreen();
    }

    private static CharSequence clipboard() {
        // ClipboardManager.getText gives null while nothing was ever copied, which is what the
        // refusal tests assert.
        return ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).getText();
    }

    /** Taps the row's menu button and then an entry of the bottom sheet it opens. */
    private static void rowMenu(MainTabActivity main, String serial, int entry) {
        // The entry is a string resource, so the bottom sheet item is found by its translated
        // text.
        row(main, serial).findViewById(R.id.operator).performClick();
        AppTestSupport.clickInDialog(main.getString(entry));
    }

    @Test
    public void tappingAPasswordCopiesIt() {
        MainTabActivity main = mainWithTwoTokens("svcCopy");

        View cardPassword = card(main).findViewById(R.id.token_password_text_view);
        cardPassword.performClick();
        waitForDialogText(main.getString(R.string.msg_copy_token_password_success));
        // The clipboard must hold exactly the password the card shows, not a reformatted copy.
        assertEquals(cardText(main, R.id.token_password_text_view), clipboard().toString());
        AppTestSupport.show(main, "copy-card");

        // The wait below only looks at the newest dialog; without moving the clock, the card's
        // success dialog could still be newest and satisfy it without the row's copy.
        passSeconds(2);
        View row = row(main, "No.1002");
        row.findViewById(R.id.token_password_text_view).performClick();
        waitForDialogText(main.getString(R.string.msg_copy_token_password_success));
        assertEquals(rowText(row, R.id.token_password_text_view), clipboard().toString());
    }

    // Token invalidation: the start-up check marks a token the server invalidated; its password is not copied.
    @Test
    public void aTokenTheServerInvalidatedIsNotCopied() {
        // The server holds an invalidate command; the start-up check marks the token.
        AppTestSupport.server().queuePushCommand("invalidateToken", "svcGone", "9001");
        activate(shortCode("1", "svcGone", "9001", 30, SEED_A));
        MainTabActivity main = openMainScreen();

        // An invalidated token shows six dashes instead of a password, and its countdown field
        // shows the invalid alert.
        assertEquals("------", cardText(main, R.id.token_password_text_view));
        assertEquals(main.getString(R.string.msg_invalid_alert), cardText(main, R.id.token_expired_time_text_view));
        card(main).findViewById(R.id.token_password_text_view).performClick();
        waitForDialogText(main.getString(R.string.msg_invalid_alert));
        // Null, not just different text: nothing reached the clipboard at all.
        assertNull(clipboard());
    }

    @Test
    public void anExpiredPasswordIsNotCopied() {
        // expireDays -1 sets expireTime to now minus 86,400,000 ms, so the token is already
        // expired yet still activates, as activate asserts.
        activate(longSm3Code("svcOld", "4001", -1));
        MainTabActivity main = openMainScreen();

        card(main).findViewById(R.id.token_password_text_view).performClick();
        // One second of looper time lets any copy work run before the clipboard is checked.
        passSeconds(1);
        assertNull(clipboard());
        assertFalse(dialogTexts().contains(main.getString(R.string.msg_copy_token_password_success)));
    }

    @Test
    public void rowMenuMarksTheFavourite() {
        MainTabActivity main = mainWithTwoTokens("svcFav");

        // Marking No.1002 swaps places: it moves to the card and the old favourite No.1001 goes
        // back into the list.
        rowMenu(main, "No.1002", R.string.title_mark_favorite);
        AppTestSupport.waitFor("No.1002 on the favourite card",
                () -> "No.1002".equals(cardText(main, R.id.token_serial_text_view)));
        AppTestSupport.waitFor("No.1001 in the list", () -> row(main, "No.1001") != null);
        // row gives null when no laid-out RecyclerView child shows that serial.
        assertNull(row(main, "No.1002"));
        AppTestSupport.show(main, "favourite-changed");
    }

    @Test
    public void rowMenuRenamesTheLocalToken() {
        MainTabActivity main = mainWithTwoTokens("svcName");

        rowMenu(main, "No.1002", R.string.title_modify_token_label_in_local);
        typeInDialog("Work VPN");
        AppTestSupport.clickInDialog(main.getString(R.string.btn_sure_modify));

        AppTestSupport.waitFor("the new label in the row",
                () -> "Work VPN".equals(rowText(row(main, "No.1002"), R.id.token_label_text_view)));
        // The new label must reach the database under the bare serial, not only the row's view.
        assertTrue(storedTokens().stream().anyMatch(t -> "1002".equals(t.getSerial()) && "Work VPN".equals(t.getTokenLabel())));
    }

    @Test
    public void anEmptyLabelIsRefused() {
        MainTabActivity main = mainWithTwoTokens("svcNoName");

        rowMenu(main, "No.1002", R.string.title_modify_token_label_in_local);
        typeInDialog("");
        AppTestSupport.clickInDialog(main.getString(R.string.btn_sure_modify));

        // An empty label is refused with a toast while the dialog stays open and no token gains a
        // label.
        assertEquals(main.getString(R.string.msg_error_input_token_label_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(AppTestSupport.latestDialog() != null);
        assertTrue(storedTokens().stream().allMatch(t -> t.getTokenLabel() == null || t.getTokenLabel().isEmpty()));
    }

    @Test
    public void favouriteCardMenuDeletesTheLocalToken() {
        MainTabActivity main = mainWithTwoTokens("svcDel");

        // The card's menu opens the same kind of sheet; deletion needs the second confirming
        // click.
        card(main).findViewById(R.id.token_more_operation_image_view).performClick();
        AppTestSupport.clickInDialog(main.getString(R.string.title_delete_token_in_local));
        AppTestSupport.clickInDialog(main.getString(R.string.btn_sure));

        // Deleting favourite No.1001 leaves one stored token, and No.1002 moves up to the card.
        AppTestSupport.waitFor("No.1002 on the favourite card",
                () -> "No.1002".equals(cardText(main, R.id.token_serial_text_view)));
        assertEquals(1, storedTokens().size());
        assertEquals("1002", storedTokens().get(0).getSerial());
        assertNull(row(main, "No.1001"));
    }

    @Test
    public void leavingTheScreenWhileADeleteRunsIsNoCrash() {
        activate(shortCode("1", "svcLeave", "1001", 30, SEED_A));
        activate(shortCode("1", "svcLeave", "1002", 30, SEED_B));
        // The activity is built from the intent the launcher started, so the test holds its
        // controller and can destroy it on cue.
        ActivityController<MainTabActivity> screen = Robolectric.buildActivity(MainTabActivity.class,
                startedIntent(AppTestSupport.startLauncher(), MainTabActivity.class)).setup();
        MainTabActivity main = screen.get();
        AppTestSupport.waitFor("the token screen", () -> tokenFragment(main) != null && tokenFragment(main).isResumed());

        card(main).findViewById(R.id.token_more_operation_image_view).performClick();
        AppTestSupport.clickInDialog(main.getString(R.string.title_delete_token_in_local));
        // The user confirms and leaves at once, so the delete reports back to a detached fragment.
        AppTestSupport.waitFor("the confirm dialog", () -> dialogTexts().contains(main.getString(R.string.btn_sure)));
        View sure = AppTestSupport.viewWithText(AppTestSupport.latestDialog().getWindow().getDecorView(), main.getString(R.string.btn_sure));
        // The button text sits in a view that does not take clicks; the climb goes up to the
        // clickable parent.
        while (!sure.isClickable()) {
            sure = (View) sure.getParent();
        }
        sure.performClick();
        // Destroyed right after the confirm, before the delete has reported back.
        screen.pause().stop().destroy();

        AppTestSupport.waitFor("the delete", () -> storedTokens().size() == 1);
        // Three more seconds let pending main-looper work run against the destroyed fragment;
        // reaching the end without an exception is the check.
        passSeconds(3);
        assertEquals("1002", storedTokens().get(0).getSerial());
    }
}
