package com.quarevia.mobiletoken;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.quarevia.mobiletoken.api.AsyncTaskResult;
import com.quarevia.mobiletoken.bean.MobileToken;
import com.quarevia.mobiletoken.helper.SQLiteHelper;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.ui.MainTabActivity;
import com.quarevia.mobiletoken.ui.fragment.main.TokenMainFragment;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** What the main-screen tests share: a returning user with tokens, the token screen, and OTPs worked out apart from the app. */
final class TokenScreens {
    static final String SEED_A = TestCodes.RFC_SEED_HEX;
    static final String SEED_B = "0102030405060708090a0b0c0d0e0f1011121314";

    private TokenScreens() {
    }

    /** Activates a code through the app's own token manager, as the activation screens do. */
    static void activate(String code) {
        AsyncTaskResult<?> result = MultiTokensManager.getInstance(RuntimeEnvironment.getApplication())
                .activate(code).toBlocking().first();
        assertTrue("activation of " + code + ": " + result, result.isSuccess());
    }

    /** A short code (TOTP for version 1, SM3 for version 2) of a token that never expires. */
    static String shortCode(String version, String serviceId, String serial, int step, String seedHex) {
        return TestCodes.shortCode(version, serviceId, serial, step, 6, 30, seedHex);
    }

    /** A long code of an 8-digit SM3 token for alice that expires in the given number of days. */
    static String longSm3Code(String serviceId, String serial, int expireDays) {
        long expire = Calendar.getInstance().getTimeInMillis() + expireDays * 24L * 3600 * 1000;
        return TestCodes.longCode("{\"activationMethod\":1,\"version\":\"1\",\"serviceId\":\"" + serviceId
                + "\",\"tenantId\":\"t1\",\"companyName\":\"Acme\",\"token\":{\"seed\":\"" + SEED_B
                + "\",\"serial\":\"" + serial + "\",\"timeStep\":30,\"passwordLength\":8,\"crypto\":2,"
                + "\"expireTime\":" + expire + ",\"accountName\":\"alice\"}}");
    }

    /** Starts the app from the launcher and follows it to the main screen. */
    static MainTabActivity openMainScreen() {
        Activity loading = AppTestSupport.startLauncher();
        MainTabActivity main = (MainTabActivity) AppTestSupport.followTo(loading, MainTabActivity.class);
        AppTestSupport.waitFor("the token screen", () -> tokenFragment(main) != null && tokenFragment(main).isResumed());
        return main;
    }

    /** The token list that tab 0's MainContainerFragment holds as its child. */
    static TokenMainFragment tokenFragment(FragmentActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (child instanceof TokenMainFragment) {
                    return (TokenMainFragment) child;
                }
            }
        }
        return null;
    }

    static View card(FragmentActivity main) {
        return tokenFragment(main).getView().findViewById(R.id.container_favorite_token);
    }

    static String cardText(FragmentActivity main, int id) {
        return ((TextView) card(main).findViewById(id)).getText().toString();
    }

    static RecyclerView list(FragmentActivity main) {
        return tokenFragment(main).getView().findViewById(R.id.content_list);
    }

    /** The list row whose serial text is the given one, laid out as the user sees it. */
    static View row(FragmentActivity main, String serialText) {
        RecyclerView list = list(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView serial = list.getChildAt(i).findViewById(R.id.token_serial_text_view);
            if (serial != null && serialText.contentEquals(serial.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Lets the clock of the main looper move on, as the time passing on the phone. */
    static void passSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits until the main screen asks Android to start an activity of the given type, and returns its intent. */
    static Intent startedIntent(Activity from, Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        AppTestSupport.waitFor("start of " + type.getSimpleName(), () -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            while (intent != null && (intent.getComponent() == null
                    || !type.getName().equals(intent.getComponent().getClassName()))) {
                intent = shadowOf(from).getNextStartedActivity();
            }
            found[0] = intent;
            return intent != null;
        });
        return found[0];
    }

    /** Types into the edit field of the newest dialog. */
    static void typeInDialog(String text) {
        AppTestSupport.waitFor("a dialog with an input", () -> AppTestSupport.latestDialog() != null
                && editText(AppTestSupport.latestDialog().getWindow().getDecorView()) != null);
        editText(AppTestSupport.latestDialog().getWindow().getDecorView()).setText(text);
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Texts of the newest dialog, or none. */
    static List<String> dialogTexts() {
        return AppTestSupport.latestDialog() == null ? new ArrayList<>()
                : AppTestSupport.texts(AppTestSupport.latestDialog().getWindow().getDecorView());
    }

    static void waitForDialogText(String text) {
        AppTestSupport.waitFor("a dialog saying " + text, () -> dialogTexts().contains(text));
    }

    /** The tokens the app has stored. */
    static List<MobileToken> storedTokens() {
        return SQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getAllMobileTokens();
    }

    static long now() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /** RFC 6238 TOTP with HMAC-SHA1. */
    static String totp(String seedHex, int step, int digits, long millis) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(Hex.decode(seedHex), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 1000 / step).array());
            int o = h[h.length - 1] & 0xf;
            long bin = ((h[o] & 0x7fL) << 24) | ((h[o + 1] & 0xffL) << 16) | ((h[o + 2] & 0xffL) << 8) | (h[o + 3] & 0xffL);
            return pad(bin % (long) Math.pow(10, digits), digits);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** SM3 OTP after GM/T 0021-2012 with time factor only: S = SM3(seed || T padded to 16 bytes), sum of words mod 10^digits. */
    static String sm3Otp(String seedHex, int step, int digits, long millis) {
        byte[] seed = Hex.decode(seedHex);
        byte[] id = ByteBuffer.allocate(16).putLong(millis / 1000 / step).array();
        SM3Digest digest = new SM3Digest();
        digest.update(seed, 0, seed.length);
        digest.update(id, 0, id.length);
        byte[] s = new byte[32];
        digest.doFinal(s, 0);
        ByteBuffer words = ByteBuffer.wrap(s);
        long od = 0;
        for (int i = 0; i < 8; i++) {
            od += words.getInt() & 0xffffffffL;
        }
        return pad((od & 0xffffffffL) % (long) Math.pow(10, digits), digits);
    }

    private static String pad(long value, int digits) {
        return String.format("%0" + digits + "d", value);
    }
}
