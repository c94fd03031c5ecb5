package com.quarevia.mobiletoken;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarevia.mobiletoken.api.AsyncTaskService;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.service.lifecycle.AppActivityLifecycleCallbacks;
import com.quarevia.mobiletoken.util.NtpUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.ReplacementServer;

/** What the app's tests share: the replacement server, a fresh app state, and a user's eyes and fingers. */
public final class AppTestSupport {
    private static ReplacementServer sServer;

    private AppTestSupport() {
    }

    /** The in-process replacement server that the app's settings point at; started once per sandbox. */
    public static synchronized ReplacementServer server() {
        if (sServer == null) {
            try {
                sServer = ReplacementServer.start(0, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // Each Robolectric sandbox has its own copy of this class and so its own server: point the app at this one.
        System.setProperty(AsyncTaskService.SERVER_PROPERTY, "http://127.0.0.1:" + sServer.getPort());
        System.setProperty(NtpUtil.NTP_SERVERS_PROPERTY, "127.0.0.1:" + sServer.getNtpPort());
        return sServer;
    }

    /**
     * Drops the app's process-wide singletons, as a new process would start without them, and makes
     * AppContext's lifecycle callbacks again over the fresh ones (the application object outlives this reset).
     */
    public static void resetSingletons() {
        String[][] fields = {
                {"com.quarevia.mobiletoken.pushservice.PushServiceCenter", "instance"},
                {"com.quarevia.mobiletoken.appwidget.DKeyAppWidgetSpecialService", "sInstance"},
                {"com.quarevia.mobiletoken.api.AsyncTaskService", "instance"},
                {"com.quarevia.mobiletoken.helper.RecentPushMsgPayloadHelper", "instance"},
                {"com.quarevia.mobiletoken.helper.SQLiteHelper", "mInstance"},
                {"com.quarevia.mobiletoken.service.AppManager", "sInstance"},
                {"com.quarevia.mobiletoken.service.MultiTokensManager", "instance"},
        };
        try {
            for (String[] f : fields) {
                Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
            Class<?> state = Class.forName("com.quarevia.mobiletoken.service.AppRuntimeState");
            Field field = state.getDeclaredField("sInstance");
            field.setAccessible(true);
            java.lang.reflect.Constructor<?> constructor = state.getDeclaredConstructor();
            constructor.setAccessible(true);
            field.set(null, constructor.newInstance());
            // No receiver is left registered by the screens of earlier tests.
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            Application app = RuntimeEnvironment.getApplication();
            Field callbacksField = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
            callbacksField.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<Application.ActivityLifecycleCallbacks> callbacks =
                    (List<Application.ActivityLifecycleCallbacks>) callbacksField.get(app);
            synchronized (callbacks) {
                callbacks.removeIf(c -> c instanceof AppActivityLifecycleCallbacks);
            }
            app.registerActivityLifecycleCallbacks(new AppActivityLifecycleCallbacks());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first start is behind the user: introduction seen, privacy policy agreed, and the SDKs started
     * as AppContext.onCreate starts them once the consent is stored.
     */
    public static void returningUser() {
        SharedPreferenceHelper.closeShowUseIntroduction();
        SharedPreferenceHelper.saveAgreeUserPrivacyPolicy();
        AppContext.initThirdPartSDK(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds (background work runs on real threads meanwhile). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Starts the activity that the manifest names MAIN/LAUNCHER, as the launcher does. */
    public static Activity startLauncher() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        if (found.isEmpty()) {
            throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        }
        intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        return start(intent);
    }

    /** Starts the activity an intent names, through its whole start-up. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the given activity asks Android to start another one, and starts that one. */
    public static Activity followTo(Activity from, Class<? extends Activity> next) {
        final Intent[] started = new Intent[1];
        waitFor("start of " + next.getSimpleName(), () -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            while (intent != null && (intent.getComponent() == null
                    || !next.getName().equals(intent.getComponent().getClassName()))) {
                intent = shadowOf(from).getNextStartedActivity();
            }
            started[0] = intent;
            return intent != null;
        });
        return start(started[0]);
    }

    /** The texts of the visible text views below a view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Finds the visible view showing exactly this text, or null. */
    public static View viewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view that shows this text in the newest dialog. */
    public static void clickInDialog(String text) {
        waitFor("a dialog with " + text, () -> latestDialog() != null
                && viewWithText(latestDialog().getWindow().getDecorView(), text) != null);
        View button = viewWithText(latestDialog().getWindow().getDecorView(), text);
        while (!button.isClickable() && button.getParent() instanceof View) {
            button = (View) button.getParent();
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Prints what a person sees on a screen and writes a PNG of it to target/screens/NAME.png. */
    public static List<String> show(Activity activity, String name) {
        View decor = activity.getWindow().getDecorView();
        List<String> seen = texts(decor);
        if (latestDialog() != null) {
            seen.addAll(texts(latestDialog().getWindow().getDecorView()));
        }
        System.out.println("[" + name + "] " + activity.getClass().getSimpleName() + ": " + String.join(" | ", seen));
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            View dialog = latestDialog() == null ? null : latestDialog().getWindow().getDecorView();
            if (dialog != null && dialog.getWidth() > 0) {
                canvas.drawColor(0x99000000);
                canvas.translate((decor.getWidth() - dialog.getWidth()) / 2f, (decor.getHeight() - dialog.getHeight()) / 2f);
                dialog.draw(canvas);
            }
            File dir = new File("target/screens");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return seen;
    }
}
