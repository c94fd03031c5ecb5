/*
 * Runs the "more" settings screen: it shows the app version and rows that open gesture-lock
 * management, reactivation, legal info or the company website, or check for an update. onClick
 * dispatches on the clicked view's id. An update check runs CheckForUpdateTask: the background
 * step fetches JSON from UpdateHelper's URL and builds an ApiAppUpdate from its "data" object,
 * then onPostExecute compares versions and either prompts UpdateService or reports no new version.
 * Failure and "no new version" are posted as messages to the handler, which shows the matching
 * toast.
 */
package com.quarevia.mobiletoken.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarevia.mobiletoken.ApiAppUpdate;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.common.MessageHelper;
import com.quarevia.mobiletoken.common.NetHelper;
import com.quarevia.mobiletoken.common.UIHelper;
import com.quarevia.mobiletoken.common.UpdateHelper;
import com.quarevia.mobiletoken.service.UpdateService;
import com.quarevia.mobiletoken.ui.ActivateActivity;
import com.quarevia.mobiletoken.ui.LegalInfoActivity;
import com.quarevia.mobiletoken.ui.LockManagerActivity;
import com.zxing.activity.CaptureActivity;

import org.json.JSONObject;

public class MoreFragment extends Fragment implements View.OnClickListener {
    public static final String TAG=MoreFragment.class.getName();
    /**
     * Both codes are used only as msg.what values between CheckForUpdateTask and this fragment's
     * handler.
     */
    private static final int NO_NEW_VERSION = 200;
    private static final int FAIL_CHECK_UPDATE = 400;
    private LinearLayout llGesture;
    private LinearLayout llReactivate;
    private LinearLayout llVersion;
    private LinearLayout llLegal;
    private LinearLayout llCompany;
    private TextView mVersion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, null);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view) {
        mVersion = (TextView) view.findViewById(R.id.tv_version);
        // If the package lookup fails, the stack trace is printed and the version text keeps
        // whatever the layout gives it.
        try {
            String version = UpdateHelper.getAppVersion(getActivity());
            mVersion.setText(getFormatVersion(version));
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        llCompany = (LinearLayout) view.findViewById(R.id.ll_company);
        llGesture = (LinearLayout) view.findViewById(R.id.ll_gesture_passwod);
        llLegal = (LinearLayout) view.findViewById(R.id.ll_legal_informatics);
        llReactivate = (LinearLayout) view.findViewById(R.id.ll_reactivate);
        llVersion = (LinearLayout) view.findViewById(R.id.ll_version);

        llCompany.setOnClickListener(this);
        llGesture.setOnClickListener(this);
        llLegal.setOnClickListener(this);
        llReactivate.setOnClickListener(this);
        llVersion.setOnClickListener(this);
    }

    private String getFormatVersion(String version) {
        // Prefixes "V " to the string returned by UpdateHelper.getAppVersion.
        return "V " + version;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_gesture_passwod:
                goLockManagerActivity();
                break;
            case R.id.ll_reactivate:
                goActivateActivity();
                break;
            case R.id.ll_version:
                // A fresh task is created per click because an AsyncTask instance can be executed
                // only once.
                new CheckForUpdateTask().execute();
                break;
            case R.id.ll_legal_informatics:
                goLegalInfoActivity();
                break;
            case R.id.ll_company:
                goCompanyWeb();
                break;
        }
    }

    private void goLockManagerActivity() {
        Intent intent = new Intent(getActivity(), LockManagerActivity.class);
        getActivity().startActivity(intent);
    }

    private void goCompanyWeb() {
        String url = getString(R.string.company_website);
        // Opening the site in a browser can fail with an exception, typically when no app handles
        // ACTION_VIEW; any such exception becomes a toast instead of a crash.
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
            UIHelper.ToastMessage(getActivity(), "Can not Open!");
        }
    }

    private void goLegalInfoActivity() {
        Intent intent = new Intent(getActivity(), LegalInfoActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Results pass from doInBackground to onPostExecute through the success and updateInfo fields
     * rather than through the Bundle result.
     */
    private class CheckForUpdateTask extends
            AsyncTask<Integer, Integer, Bundle> {
        /**
         * Set to true only after both the network fetch and the ApiAppUpdate parse succeed.
         */
        boolean success = false;
        ApiAppUpdate updateInfo = null;

        @Override
        protected Bundle doInBackground(Integer... params) {
            String requestUrl = UpdateHelper.getAppUpdateURL();
            JSONObject requestResult;
            try {
                requestResult = NetHelper.getJsonDataFromWeb(requestUrl);
                updateInfo = new ApiAppUpdate(requestResult.getJSONObject("data"));
                success = true;
            } catch (Exception e) {
                // doInBackground runs off the main thread, so failure is reported by posting to
                // the handler instead of showing a toast directly.
                MessageHelper.sendMessage(handler, FAIL_CHECK_UPDATE);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            // On failure nothing more happens here, because FAIL_CHECK_UPDATE has already been
            // posted from the background step.
            if (success) {
                boolean needUpdate = UpdateHelper.isUpdatable(getActivity(),
                        updateInfo.getVersion());
                if (needUpdate) {
                    // The hosting activity's class, the app name and the default logo are passed
                    // along with the download URL.
                    UpdateService.promptUpdate(getActivity(),
                            updateInfo.getDownloadUrl(), getActivity()
                                    .getClass(), R.string.app_name,
                            R.mipmap.default_logo);
                } else {
                    MessageHelper.sendMessage(handler, NO_NEW_VERSION);
                }
            }

        }
    }

    /**
     * The "more" value for parentActivity makes Back in ActivateActivity return to MainTabActivity
     * instead of using double-press exit.
     */
    private void goActivateActivity() {
        Intent intent = new Intent(getActivity(), ActivateActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isInitialized", true);
        bundle.putString("parentActivity", "more");
        intent.putExtras(bundle);
        // Started through the hosting activity, so the result is delivered to the activity's
        // onActivityResult, not to this fragment's.
        getActivity().startActivityForResult(intent, 0);
    }

    private void goCaptureActivity() {
        Intent openCameraIntent = new Intent(getActivity(), CaptureActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isInitialized", true);
        openCameraIntent.putExtras(bundle);
        getActivity().startActivityForResult(openCameraIntent, 0);
    }

    /**
     * Created as a field initialiser, so it is bound to the looper of the thread that constructs
     * the fragment; the toasts it shows need that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NO_NEW_VERSION:
                    UIHelper.ToastMessage(getActivity(),
                            getString(R.string.no_new_version));
                    break;
                case FAIL_CHECK_UPDATE:
                    UIHelper.ToastMessage(getActivity(),
                            getString(R.string.fail_check_update));
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

    };
}
