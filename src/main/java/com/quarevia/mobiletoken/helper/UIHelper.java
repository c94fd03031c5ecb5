/*
 * Holds static shortcuts for toasts and for opening the app's screens. Most methods build an
 * explicit Intent for one activity class and start it from the given Context. Three of them reuse
 * CommonWebActivity and pass a "KEY_WEB_TYPE" extra naming the content to show. One opens an
 * external site taken from a string resource. No intent flags are ever set, so callers should pass
 * an Activity context, because the platform rejects starting an activity from a non-Activity
 * context without FLAG_ACTIVITY_NEW_TASK.
 */
package com.quarevia.mobiletoken.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.ui.ChooseWayActivity;
import com.quarevia.mobiletoken.ui.CloudTokenSettingActivity;
import com.quarevia.mobiletoken.ui.CodeActivateActivity;
import com.quarevia.mobiletoken.ui.CommonWebActivity;
import com.quarevia.mobiletoken.ui.DevInfoActivity;
import com.quarevia.mobiletoken.ui.IntroductionActivity;
import com.quarevia.mobiletoken.ui.LockManagerActivity;
import com.quarevia.mobiletoken.ui.MainTabActivity;
import com.quarevia.mobiletoken.ui.NotificationSettingActivity;
import com.quarevia.mobiletoken.ui.PinManagerActivity;
import com.quarevia.mobiletoken.ui.PinSetupActivity;
import com.quarevia.mobiletoken.ui.QRCodeScanActivity;
import com.quarevia.mobiletoken.ui.SelfHelpActivationActivity;

public class UIHelper {

    @Deprecated
    public static View.OnClickListener finish(final Activity activity) {
        // The listener keeps a reference to the activity and closes it on any click of the view it
        // is attached to.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        };
    }

    public static void showShortToast(Context context,String msg){
        // Toast.makeText needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context,String msg) {
        // Differs from showShortToast only in display duration.
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void startMainTabActivity(Context context) {
        Intent intent = new Intent(context, MainTabActivity.class);
        // Starts the screen with a plain explicit intent and no extras.
        context.startActivity(intent);
    }

    public static void startChooseWayActivity(Context context) {
        Intent intent = new Intent(context, ChooseWayActivity.class);
        context.startActivity(intent);
    }

    public static void startCloudTokenSettingActivity(Context context) {
        Intent intent = new Intent(context, CloudTokenSettingActivity.class);
        context.startActivity(intent);
    }

    public static void startPinSetupActivity(Context context) {
        Intent intent = new Intent(context, PinSetupActivity.class);
        context.startActivity(intent);
    }

    public static void startCompanyWebSite(Context context) {
        // The resource is read before the try, so only parse and launch errors are caught.
        String url = context.getString(R.string.company_website);

        try {
            Uri uri = Uri.parse(url);
            // ACTION_VIEW lets the system pick whichever installed app handles the URI.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        } catch (Exception e) {
            // If no app can handle the URI, or parsing fails, a short toast appears instead of a
            // crash.
            UIHelper.showShortToast(context, "Can not Open!");
        }
    }

    public static void startDevInfoActivity(Context context) {
        Intent intent = new Intent(context, DevInfoActivity.class);
        context.startActivity(intent);
    }

    public static void startPrivacyPolicyActivity(Context context) {
        Intent intent = new Intent(context, CommonWebActivity.class);
        // The extra's value is the only thing that separates the three CommonWebActivity launches
        // in this class.
        intent.putExtra("KEY_WEB_TYPE", "TYPE_WEB_PRIVACY_POLICY");
        context.startActivity(intent);
    }

    public static void startLegalInfoActivity(Context context) {
        Intent intent = new Intent(context, CommonWebActivity.class);
        // Uses the same extra key as the privacy policy launch, with the legal info value.
        intent.putExtra("KEY_WEB_TYPE", "TYPE_WEB_LEGAL_INFO");
        context.startActivity(intent);
    }

    public static void startPinManagerActivity(Context context) {
        Intent intent = new Intent(context, PinManagerActivity.class);
        context.startActivity(intent);
    }

    public static void startLockManagerActivity(Context context) {
        Intent intent = new Intent(context, LockManagerActivity.class);
        context.startActivity(intent);
    }

    public static void startActivateFormActivity(Context context) {
        // Opens SelfHelpActivationActivity despite the method's name.
        Intent intent = new Intent(context, SelfHelpActivationActivity.class);
        context.startActivity(intent);
    }

    public static void startQRCodeScanActivity(Context context) {
        Intent intent = new Intent(context, QRCodeScanActivity.class);
        context.startActivity(intent);
    }

    public static void startNoQRCodeActivateActivity(Context context) {
        // Opens CodeActivateActivity, which involves no QR scanning, unlike
        // startQRCodeScanActivity.
        Intent intent = new Intent(context, CodeActivateActivity.class);
        context.startActivity(intent);
    }

    public static void startFeatureActivity(Context context) {
        Intent intent = new Intent(context, CommonWebActivity.class);
        // Uses the same extra key as the other web launches, with the feature value.
        intent.putExtra("KEY_WEB_TYPE", "TYPE_WEB_FEATURE");
        context.startActivity(intent);
    }

    public static void startNotificationSettingActivity(Context context) {
        Intent intent = new Intent(context, NotificationSettingActivity.class);
        context.startActivity(intent);
    }

    public static void startIntroductionActivity(Context context) {
        Intent intent = new Intent(context, IntroductionActivity.class);
        context.startActivity(intent);
    }

}
