package com.quarevia.mobiletoken;

import static com.quarevia.mobiletoken.AppTestSupport.latestDialog;
import static com.quarevia.mobiletoken.AppTestSupport.show;
import static com.quarevia.mobiletoken.AppTestSupport.texts;
import static com.quarevia.mobiletoken.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.qmuiteam.qmui.util.QMUIDeviceHelper;
import com.quarevia.mobiletoken.pushservice.PushServiceCenter;
import com.quarevia.mobiletoken.pushservice.adapter.huawei.HuaweiPushReceiver;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.ui.CodeActivateActivity;
import com.quarevia.mobiletoken.ui.MainTabActivity;
import com.quarevia.mobiletoken.ui.PushMsgActivity;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.HmsMessageService;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import localserver.ReplacementServer;
import localserver.ServerConfig;

/**
 * Push: registration per device, login approval and token invalidation, with the
 * vendor SDK stand-ins delivering as their servers would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "com.qmuiteam.qmui.util")
public class PushServiceTest {
    private static final String SECRET_KEY = "0123456789abcdef";
    private static int sSerial;

    private ReplacementServer server;
    private Application app;
    private String serial;
    /** The server is shared by every test: each test has its own service, so codes never collide. */
    private String idp;

    @Before
    public void setUp() {
        server = AppTestSupport.server();
        AppTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        serial = "PS" + (++sSerial);
        idp = "PUSHIDP" + System.nanoTime();
    }

    /**
     * Makes this a device of the given brand (null: Robolectric's own) and starts the app on it as a process does once the
     * privacy policy was accepted: QMUIDeviceHelper reads the brand and MIUI property when its class
     * starts, and AppContext then initialises the push SDK chosen for the device.
     */
    private void startAppOn(String brand, String miuiVersion) throws Exception {
        if (brand != null) {
            ShadowBuild.setBrand(brand);
            ShadowBuild.setManufacturer(brand);
        }
        if (miuiVersion != null) {
            ShadowSystemProperties.override("ro.miui.ui.version.name", miuiVersion);
        }
        Method clinit = QMUIDeviceHelper.class.getDeclaredMethod("__staticInitializer__");
        clinit.setAccessible(true);
        clinit.invoke(null);
        AppTestSupport.returningUser();
    }

    /** A version-5 code: the server holds the token and hands out its seed for the secret key. */
    private String serverCode() {
        server.addPendingToken(idp, serial, TestCodes.RFC_SEED_HEX, SECRET_KEY);
        return "%5," + idp + "," + Base64.encodeToString(SECRET_KEY.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP) + "%";
    }

    private ServerConfig.Token awaitEnrolment() {
        waitFor("enrolment", () -> server.getToken(idp, serial).enrolled);
        return server.getToken(idp, serial);
    }

    /** A token activated with the server, as scanning or typing a code leaves it, enrolled for push. */
    private ServerConfig.Token activatedToken() {
        assertTrue(MultiTokensManager.getInstance(app).activate(serverCode()).toBlocking().first().isSuccess());
        return awaitEnrolment();
    }

    /** The user types a server code in CodeActivateActivity and confirms it. */
    private ServerConfig.Token activateByTyping() {
        Activity activity = AppTestSupport.start(new Intent(app, CodeActivateActivity.class));
        ((EditText) activity.findViewById(R.id.et_activate_code)).setText(serverCode());
        activity.findViewById(R.id.btn_activate_noqrcode_sure).performClick();
        return awaitEnrolment();
    }

    private static String encode(JsonObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** Starts the activity the push handler asked Android to start. */
    private Activity followPush(Class<? extends Activity> next) {
        final Intent[] started = new Intent[1];
        waitFor("start of " + next.getSimpleName(), () -> {
            started[0] = shadowOf(app).getNextStartedActivity();
            return started[0] != null && next.getName().equals(started[0].getComponent().getClassName());
        });
        return AppTestSupport.start(started[0]);
    }

    /** What the Huawei push service does with a message: Android runs the started HmsMessageService. */
    private void deliverByHuawei(String payload) {
        HmsMessageService.deliverMessage(app, payload);
        Robolectric.buildService(HuaweiPushReceiver.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private boolean tipShows(int text) {
        return latestDialog() != null && texts(latestDialog().getWindow().getDecorView()).contains(app.getString(text));
    }

    // Registration: activation enrols the token with the receiver id of the device's push service.

    @Test
    public void activationOnXiaomiEnrolsWithMiPushRegId() throws Exception {
        startAppOn("Xiaomi", "V125");
        ServerConfig.Token token = activateByTyping();
        assertEquals(10200, token.pushPlatformType);
        assertEquals(MiPushClient.getRegId(app), token.pushReceiverId);
    }

    @Test
    public void activationOnHuaweiEnrolsWithHmsToken() throws Exception {
        startAppOn("HUAWEI", null);
        ServerConfig.Token token = activateByTyping();
        assertEquals(10100, token.pushPlatformType);
        assertEquals(HmsInstanceId.getInstance(app).getToken("YOUR_HUAWEI_APP_ID", "HCM"), token.pushReceiverId);
        // the later checks compare the stored id with this one
        assertEquals(token.pushReceiverId, PushServiceCenter.getInstance().getPushServiceInstance().getPushReceiverId());
    }

    /** This device has no Google Play services (GoogleApiAvailability says so), so Xinge is taken. */
    @Test
    public void activationWithoutPlayServicesEnrolsWithXingeToken() throws Exception {
        startAppOn(null, null);
        ServerConfig.Token token = activateByTyping();
        assertEquals(300, token.pushPlatformType);
        assertEquals(XGPushConfig.getToken(app), token.pushReceiverId);
    }

    /** An enrolled token with an unchanged receiver id is not enrolled again (-2 from checkEnrollment). */
    @Test
    public void enrolledTokenIsNotEnrolledAgain() throws Exception {
        startAppOn(null, null);
        long enrolled = activatedToken().enrollTime;
        int mark = server.getRequests().size();
        PushServiceCenter.getInstance().checkDeviceTokenForPushService(true);
        waitFor("the enrolment check", () -> server.getRequests().subList(mark, server.getRequests().size())
                .contains("GET /mtconn/service/token/checkEnrollment -> -2"));
        Thread.sleep(500);
        assertTrue(server.getRequests().subList(mark, server.getRequests().size()).stream().noneMatch(r -> r.contains("/enroll")));
        assertEquals(enrolled, server.getToken(idp, serial).enrollTime);
    }

    // Login approval: a push login request opens PushMsgActivity; the answer reaches the server.

    @Test
    public void pushAuthByXingeAgreedReachesServer() throws Exception {
        startAppOn(null, null);
        activatedToken();
        ReplacementServer.PushAuth auth = server.createPushAuth(idp, serial);
        JsonObject custom = new JsonObject();
        custom.addProperty("payload", auth.payload);
        XGPushManager.deliverTextMessage(app, "login", "", custom.toString());
        Activity push = followPush(PushMsgActivity.class);
        show(push, "push-auth");
        // A second push that cannot be read leaves the shown request in place.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(push,
                new Intent(app, PushMsgActivity.class).putExtra("payload", "hello"));
        push.findViewById(R.id.btn_push_agree).performClick();
        waitFor("the answer", () -> server.getPushAuthAnswer(auth.pushAuthId) != null);
        assertEquals(Boolean.TRUE, server.getPushAuthAnswer(auth.pushAuthId));
        show(push, "push-auth-agreed");
        waitFor("the screen to close", push::isFinishing);
    }

    @Test
    public void pushAuthByXiaomiDeniedReachesServer() throws Exception {
        startAppOn("Xiaomi", "V125");
        activatedToken();
        ReplacementServer.PushAuth auth = server.createPushAuth(idp, serial);
        MiPushClient.deliverPassThroughMessage(app, auth.payload);
        Activity push = followPush(PushMsgActivity.class);
        push.findViewById(R.id.btn_push_cancel).performClick();
        waitFor("the answer", () -> server.getPushAuthAnswer(auth.pushAuthId) != null);
        assertEquals(Boolean.FALSE, server.getPushAuthAnswer(auth.pushAuthId));
        waitFor("the screen to close", push::isFinishing);
    }

    /** A request already answered, or for a token this device lacks, closes with its tip. */
    @Test
    public void repeatedOrForeignPushAuthIsRefused() throws Exception {
        startAppOn("HUAWEI", null);
        activatedToken();
        ReplacementServer.PushAuth auth = server.createPushAuth(idp, serial);
        deliverByHuawei(auth.payload);
        Activity first = followPush(PushMsgActivity.class);
        first.findViewById(R.id.btn_push_agree).performClick();
        waitFor("the answer", () -> server.getPushAuthAnswer(auth.pushAuthId) != null);
        waitFor("the first screen to close", first::isFinishing);

        deliverByHuawei(auth.payload);
        Activity again = followPush(PushMsgActivity.class);
        waitFor("the handled tip", () -> tipShows(R.string.msg_error_push_message_has_already_handled_by_user));
        waitFor("the screen to close", again::isFinishing);

        String other = "PS-OTHER" + serial;
        server.addToken(new ServerConfig.Token(idp, other, "00112233445566778899", null));
        deliverByHuawei(server.createPushAuth(idp, other).payload);
        Activity foreign = followPush(PushMsgActivity.class);
        waitFor("the not-found tip", () -> tipShows(R.string.msg_error_can_not_find_mobile_token));
        waitFor("the screen to close", foreign::isFinishing);
    }

    // A pushed invalidateToken refuses approval (the start-up check and the refused copy: TokenActionsTest).
    @Test
    public void pushedInvalidateTokenRefusesApproval() throws Exception {
        startAppOn("HUAWEI", null);
        ServerConfig.Token token = activatedToken();
        JsonObject command = new JsonObject();
        command.addProperty("command", "invalidateToken");
        command.addProperty("digest", token.digest());
        command.addProperty("serial", serial);
        command.addProperty("idpSerialNumber", idp);
        deliverByHuawei(encode(command));
        assertEquals(1, MultiTokensManager.getInstance(app).getLocalTokenList().get(0).getInvalidFlag());

        ReplacementServer.PushAuth auth = server.createPushAuth(idp, serial);
        deliverByHuawei(auth.payload);
        Activity push = followPush(PushMsgActivity.class);
        push.findViewById(R.id.btn_push_agree).performClick();
        waitFor("the invalid tip", () -> tipShows(R.string.msg_can_not_authorization_by_token_marked_invalid));
        show(push, "push-auth-invalid");
        assertNull(server.getPushAuthAnswer(auth.pushAuthId));
    }
}
