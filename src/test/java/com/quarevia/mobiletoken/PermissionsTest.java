/*
 * Checks the runtime-permission flow in front of adding a token. A tap on the top bar's plus or on
 * More → Add Token first explains the need in a dialog, then asks the system, then opens
 * ChooseWayActivity whether permission was granted or denied. answerSystemRequest stands in for
 * the system dialog: it waits for the recorded request, checks that it asks for exactly the
 * permissions in ASKED, updates the shadow application's permission state and delivers the result
 * to the activity. Once permission is granted, or once the user picks the refusing button, later
 * attempts go straight on without a dialog.
 */
package com.quarevia.mobiletoken;

import static com.quarevia.mobiletoken.TokenScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quarevia.mobiletoken.ui.ChooseWayActivity;
import com.quarevia.mobiletoken.ui.MainTabActivity;
import com.quarevia.mobiletoken.ui.fragment.more.MoreFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashSet;

/** Adding a token first explains and asks for the runtime permissions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PermissionsTest {

    /**
     * Compared as a set, so the order of the request does not matter but any extra or missing
     * permission fails.
     */
    private static final String[] ASKED = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.FOREGROUND_SERVICE};

    @Before
    public void setUp() {
        AppTestSupport.server();
        AppTestSupport.resetSingletons();
        AppTestSupport.returningUser();
    }

    /** The "+" at the right of the top bar. */
    private static View plusButton(MainTabActivity main) {
        // More than one child of the top bar can carry topbar_right_change_button; the one with
        // the greatest left edge, the rightmost, is taken, which relies on the bar being laid out
        // at the screen size fixed in @Config.
        ViewGroup bar = main.findViewById(R.id.topbar);
        View plus = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child.getId() == R.id.topbar_right_change_button && (plus == null || child.getLeft() > plus.getLeft())) {
                plus = child;
            }
        }
        return plus;
    }

    /** More tab → "Add Token". */
    private static void addTokenInMore(MainTabActivity main) {
        main.findViewById(R.id.ll_tab_more).performClick();
        // findFirst().get() expects the More tab's fragment to be attached once the tab is
        // clicked.
        Fragment more = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MoreFragment).findFirst().get();
        View row = AppTestSupport.viewWithText(more.getView().findViewById(R.id.groupListView), main.getString(R.string.title_add_new_token));
        // The matched view holds the row's title text while the click listener sits on an
        // ancestor, so the loop climbs to the nearest clickable one.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    /** Waits for the system permission request and answers it as the user would in the system dialog. */
    private static void answerSystemRequest(MainTabActivity main, boolean grant) {
        AppTestSupport.waitFor("the system permission request", () -> shadowOf(main).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(new HashSet<>(Arrays.asList(ASKED)), new HashSet<>(Arrays.asList(request.requestedPermissions)));
        // A new int array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so the
        // granted case needs no fill.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            // The shadow's grant or deny state is updated before the callback, so code that checks
            // permissions inside onRequestPermissionsResult sees the answer just given.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void plusExplainsAsksAndOpensTheWaysToAddOnceGranted() {
        MainTabActivity main = openMainScreen();

        plusButton(main).performClick();
        waitForDialogText(main.getString(R.string.msg_why_we_need_permissions));
        AppTestSupport.show(main, "permissions-explained");
        AppTestSupport.clickInDialog(main.getString(R.string.btn_grant));
        answerSystemRequest(main, true);
        startedIntent(main, ChooseWayActivity.class);

        // Once granted, More → Add Token goes straight on.
        addTokenInMore(main);
        startedIntent(main, ChooseWayActivity.class);
        assertNull(AppTestSupport.latestDialog());
    }

    @Test
    public void refusedInTheSystemDialogShowsATip() {
        MainTabActivity main = openMainScreen();

        plusButton(main).performClick();
        AppTestSupport.clickInDialog(main.getString(R.string.btn_grant));
        answerSystemRequest(main, false);
        waitForDialogText(main.getString(R.string.msg_error_can_not_get_permissions));
        // The app goes on to the ways of adding after the tip all the same.
        startedIntent(main, ChooseWayActivity.class);
    }

    @Test
    public void doNotAllowIsRememberedAndNotAskedAgain() {
        MainTabActivity main = openMainScreen();

        addTokenInMore(main);
        // Picking btn_cancel_and_not instead of granting sends no system request at all, and the
        // choice is kept, so the second attempt shows no dialog.
        AppTestSupport.clickInDialog(main.getString(R.string.btn_cancel_and_not));
        startedIntent(main, ChooseWayActivity.class);
        assertNull(shadowOf(main).getLastRequestedPermission());

        addTokenInMore(main);
        startedIntent(main, ChooseWayActivity.class);
        assertNull(AppTestSupport.latestDialog());
    }
}
