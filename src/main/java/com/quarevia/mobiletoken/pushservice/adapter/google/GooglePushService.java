/*
 * Adapts Firebase Cloud Messaging to the IPushService contract, and init must run first so
 * FirebaseApp is set up before FirebaseMessaging is used. register keeps the caller's callback in
 * a field and requests the token asynchronously. The completion listener reports through
 * callRegisterCallbackSuccess or callRegisterCallbackFail, which do nothing when no callback is
 * stored. getPushReceiverId fetches the token again and blocks until the task finishes.
 */
package com.quarevia.mobiletoken.pushservice.adapter.google;

import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.pushservice.IPushService;
import com.quarevia.mobiletoken.pushservice.PushPlatFormType;

public class GooglePushService implements IPushService {

    /**
     * This field is read when the token task completes, not when register is called, so a second
     * register call sends the result of an earlier pending request to the newer callback.
     */
    private RegisterCallback registerCallback;


    @Override
    public void callRegisterCallbackSuccess(String regToken) {
        if (registerCallback != null) {
            registerCallback.onSuccess(regToken);
        }
    }

    @Override
    public void callRegisterCallbackFail(String error) {
        if (registerCallback != null) {
            registerCallback.onFail(error);
        }
    }

    @Override
    public void init(Application application, boolean debug) {
        FirebaseApp.initializeApp(application);
    }

    @Override
    public void register(RegisterCallback registerCallback) {
        this.registerCallback = registerCallback;
        //get token
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // Any exception thrown inside the listener, including one from the callback's
                    // onSuccess, is logged and reported through callRegisterCallbackFail instead
                    // of escaping into the task framework.
                    try {
                        if (!task.isSuccessful()) {
                            LogHelper.d("getInstanceId failed");
                            LogHelper.e(task.getException());
                            callRegisterCallbackFail(task.getException().getLocalizedMessage());
                        } else {
                            callRegisterCallbackSuccess(task.getResult());
                        }
                    } catch (Exception ex) {
                        LogHelper.e(ex);
                        callRegisterCallbackFail(ex.getLocalizedMessage());
                    }
                });
    }

    @Override
    public String getPushReceiverId() {
        try {
            Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();
            // Waits for the token; on the main thread, where waiting is refused, or on failure
            // this returns "".
            return Tasks.await(tokenTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void clearPushNotifications() {
    }

    @Override
    public int getPushPlatFormCode() {
        // This platform code and the "GOOGLE" label from getPushPlatformName together identify the
        // adapter to callers.
        return PushPlatFormType.PUSH_PLATFORM_TYPE_GOOGLE;
    }

    @Override
    public String getPushPlatformName() {
        return "GOOGLE";
    }
}
