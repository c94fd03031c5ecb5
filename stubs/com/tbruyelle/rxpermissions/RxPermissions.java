/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions, old 0.x API), which is not served by
 * Maven Central. Replaces RxPermissions.getInstance / isGranted / requestEach. Here it really asks
 * Android: granted permissions are reported at once, the missing ones are requested from the
 * current Activity through its ActivityResultRegistry (ActivityCompat.requestPermissions
 * underneath), and each answer is reported as the real check after the dialog has closed, so
 * under Robolectric ShadowApplication.grantPermissions / denyPermissions decide it.
 */
package com.tbruyelle.rxpermissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Subscriber;

/**
 * Checks and requests runtime permissions for one Context. The Context should be the Activity on
 * screen; any other Context can only check, so requestEach then reports the current state.
 */
public class RxPermissions {

    /**
     * Makes the registry key of each request unique within the process.
     */
    private static final AtomicInteger sRequestCounter = new AtomicInteger();

    private final Context mContext;

    private RxPermissions(Context context) {
        mContext = context;
    }

    /**
     * Returns a checker bound to the given Context. Nothing is cached, so an Activity passed here
     * is not kept after its requests have finished.
     */
    public static RxPermissions getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        return new RxPermissions(context);
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Emits one Permission per name, in the order given for those already granted and then, after
     * the user has answered, for the requested ones; completes after the last one. The work starts
     * on subscription and runs on the main thread.
     */
    public Observable<Permission> requestEach(final String... permissions) {
        if (permissions == null || permissions.length == 0) {
            throw new IllegalArgumentException("requestEach requires at least one permission");
        }
        return Observable.unsafeCreate(subscriber -> runOnMainThread(() -> request(subscriber, permissions)));
    }

    private void request(Subscriber<? super Permission> subscriber, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (isGranted(permission)) {
                emit(subscriber, new Permission(permission, true));
            } else if (!missing.contains(permission)) {
                missing.add(permission);
            }
        }

        if (missing.isEmpty() || !(mContext instanceof ComponentActivity)) {
            // Without an Activity there is no window to ask from, so the current state is final.
            for (String permission : missing) {
                emit(subscriber, new Permission(permission, false));
            }
            complete(subscriber);
            return;
        }

        ComponentActivity activity = (ComponentActivity) mContext;
        String key = "rxpermissions_request#" + sRequestCounter.getAndIncrement();
        final ActivityResultLauncher<?>[] launcherHolder = new ActivityResultLauncher<?>[1];
        ActivityResultLauncher<String[]> launcher = activity.getActivityResultRegistry().register(key,
                new ActivityResultContracts.RequestMultiplePermissions(),
                answers -> {
                    launcherHolder[0].unregister();
                    // The grant results of the dialog are not trusted on their own: what counts
                    // is the state the system reports now.
                    for (String permission : missing) {
                        emit(subscriber, new Permission(permission, isGranted(permission)));
                    }
                    complete(subscriber);
                });
        launcherHolder[0] = launcher;
        launcher.launch(missing.toArray(new String[0]));
    }

    private static void emit(Subscriber<? super Permission> subscriber, Permission permission) {
        if (!subscriber.isUnsubscribed()) {
            subscriber.onNext(permission);
        }
    }

    private static void complete(Subscriber<? super Permission> subscriber) {
        if (!subscriber.isUnsubscribed()) {
            subscriber.onCompleted();
        }
    }

    private static void runOnMainThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }
}
