/*
 * Robolectric tests that drive the activation screens against the local replacement server from
 * AppTestSupport. setUp resets the app's singletons and the static gallery state before each test.
 * Helpers stand in for the camera (feeding QR pictures), the permission dialog, the media gallery
 * (through GalleryProvider) and the clipboard. Each success path ends in assertMainShowsToken,
 * which computes the expected password locally with Oath or Sm3Otp and polls the main screen until
 * it appears. Each error path waits for the matching tip text and, where more steps follow, for
 * the tip to close.
 */
package com.quarevia.mobiletoken;

import static com.quarevia.mobiletoken.AppTestSupport.followTo;
import static com.quarevia.mobiletoken.AppTestSupport.show;
import static com.quarevia.mobiletoken.AppTestSupport.texts;
import static com.quarevia.mobiletoken.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.EditText;

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.quarevia.mobiletoken.ui.CloudTokenSettingActivity;
import com.quarevia.mobiletoken.ui.CodeActivateActivity;
import com.quarevia.mobiletoken.ui.ChooseWayActivity;
import com.quarevia.mobiletoken.ui.MainTabActivity;
import com.quarevia.mobiletoken.ui.QRCodeScanActivity;
import com.quarevia.mobiletoken.ui.SelfHelpActivationActivity;
import com.quarevia.mobiletoken.util.Oath;
import com.quarevia.mobiletoken.util.Sm3Otp;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

import localserver.ReplacementServer;
import localserver.ServerConfig;

/**
 * Choosing how to add a token, scanning a QR code, a QR picture from the album, typing or pasting a
 * code, and self-help activation; each ends with the new token's password on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActivateTokenTest {
    /**
     * 20-byte seed in hex, registered with the server's tokens and decoded again to compute the
     * expected passwords.
     */
    private static final String SEED = "00112233445566778899aabbccddeeff01234567";
    /**
     * Sent Base64-encoded inside shortServerCode; the server matches it against the pending token
     * added with the same key.
     */
    private static final String SECRET_KEY = "0123456789abcdef";

    private ReplacementServer server;

    @Before
    public void setUp() {
        // Runs before every test, so each test starts with a server from AppTestSupport and reset
        // singletons.
        server = AppTestSupport.server();
        AppTestSupport.resetSingletons();
        AppTestSupport.returningUser();
        // A static flag outlives a test, so it is reset here; imagePath needs no reset because
        // galleryImage rewrites it before any query.
        GalleryProvider.withoutPath = false;
    }

    /**
     * Serves the gallery's media rows: each image row names its file in _data, as the media provider does,
     * unless withoutPath (a gallery under scoped storage); the picture itself opens through its Uri.
     */
    public static class GalleryProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so the tests can reach
         * it only through class fields.
         */
        static String imagePath;
        static boolean withoutPath;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the _ID column is offered, so no file path can be read from the row; uri,
            // projection and selection are ignored.
            if (withoutPath) {
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID});
                cursor.addRow(new Object[]{1});
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            // Every query returns this single row; its id 1 matches the "1" that galleryImage
            // appends to the media Uri.
            cursor.addRow(new Object[]{1, imagePath});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Serves the same file for any Uri; it throws FileNotFoundException if galleryImage
            // has not written it yet.
            return ParcelFileDescriptor.open(new File(imagePath), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri reports a PNG image.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The gallery is read-only here: insert, delete and update change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Activity startScreen(Class<? extends Activity> type) {
        // Starts the screen through AppTestSupport with an explicit intent and no extras.
        return AppTestSupport.start(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    private static Bitmap qrPicture(String content) {
        // A 480-pixel square code; the assert fails at once if encoding produced nothing.
        Bitmap bitmap = QRCodeEncoder.syncEncodeQRCode(content, 480);
        assertTrue(bitmap != null);
        return bitmap;
    }

    /** Holds the QR code before the camera; the scanner must read it. */
    private static void scan(ZXingView camera, String code) {
        // feedPicture returns the decoded text, so the test first proves the picture is readable
        // before checking how the app reacts.
        assertEquals(code, camera.feedPicture(qrPicture(code)));
    }

    /**
     * Example: ("svc-scan", "0123456789abcdef") gives "%5,svc-scan,MDEyMzQ1Njc4OWFiY2RlZg==%";
     * NO_WRAP stops a trailing newline from entering the code.
     */
    private static String shortServerCode(String serviceId, String secretKey) {
        return "%5," + serviceId + ","
                + android.util.Base64.encodeToString(secretKey.getBytes(StandardCharsets.UTF_8),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP) + "%";
    }

    /** The user answers the system's permission dialog of this activity. */
    private static void answerPermissionRequest(Activity activity, boolean grant) {
        // The request can be made after a posted step, so the helper polls for it rather than
        // reading it once.
        waitFor("a permission request", () -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int[] results = new int[request.requestedPermissions.length];
        // Every permission in the request gets the same answer.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // The shadow application's grant or denial must agree with the callback, or later
            // permission checks would disagree with it.
            app.grantPermissions(request.requestedPermissions);
        } else {
            app.denyPermissions(request.requestedPermissions);
        }
        // The result goes straight to the activity's callback, as the system dialog would deliver
        // it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Runs whatever the callback posted, such as starting the next screen or showing a tip.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the tip dialog showing a text that contains the given one. */
    private static void waitForTip(String text) {
        try {
            waitFor("a tip with " + text, () -> AppTestSupport.latestDialog() != null
                && texts(AppTestSupport.latestDialog().getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text)));
        } catch (AssertionError e) {
            // Adds the dialog's actual texts to the failure message so a wrong tip can be seen.
            throw new AssertionError(e.getMessage() + "; dialog shows " + (AppTestSupport.latestDialog() == null ? "nothing"
                    : texts(AppTestSupport.latestDialog().getWindow().getDecorView())));
        }
    }

    private static void waitForNoDialog() {
        // Each error path needs the tip gone before the next action, so a following wait cannot
        // match the old dialog.
        waitFor("the tip to close", () -> AppTestSupport.latestDialog() == null);
    }

    /** Follows to the main screen and waits until it shows the token and its current password. */
    private static void assertMainShowsToken(Activity from, String name, String serial, String seedHex,
                                             int crypto, int step, int digits) {
        // The expected password is recomputed on every poll from the current time, so a step
        // change during the wait does not fail the test; crypto 2 selects Sm3Otp with no counter
        // or challenge, any other value selects Oath with t0 0.
        Activity main = followTo(from, MainTabActivity.class);
        byte[] seed = Hex.decode(seedHex);
        waitFor("token " + serial + " with its password on the main screen", () -> {
            String otp = crypto == 2 ? Sm3Otp.generateTOTP(seed, Calendar.getInstance(), step, 0, null, digits)
                    : Oath.generateTOTP(seed, Calendar.getInstance(), step, 0L, digits);
            List<String> seen = texts(main.getWindow().getDecorView());
            // The serial label and the password must each appear as whole texts in the main
            // window.
            return seen.contains("No." + serial) && seen.contains(otp);
        });
        show(main, name);
        // The screen that did the activation must finish once the main screen opens.
        assertTrue(from.isFinishing());
    }

    // Choosing how to add a token
    @Test
    public void chooseWayOpensScannerCodeEntryAndThirdPartyLogin() {
        Activity choose = startScreen(ChooseWayActivity.class);
        show(choose, "choose-way");
        // The activate button asks for permissions first; the scanner opens only after the grant.
        choose.findViewById(R.id.btn_activate).performClick();
        answerPermissionRequest(choose, true);
        followTo(choose, QRCodeScanActivity.class);

        choose.findViewById(R.id.btn_activate_noqrcode).performClick();
        followTo(choose, CodeActivateActivity.class);

        // Only the class of the next started intent is checked; the cloud setting screen is not
        // driven further.
        choose.findViewById(R.id.btn_thrid_account_login).performClick();
        assertEquals(CloudTokenSettingActivity.class.getName(),
                shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
    }

    // Scanning a QR code
    @Test
    public void scannedServerCodeActivatesTokenShownOnMainScreen() {
        ServerConfig.Token pending = server.addPendingToken("svc-scan", "SCAN0001", SEED, SECRET_KEY);
        // Crypto 2 makes the main screen show an SM3 password, matching the check at the end of
        // the test.
        pending.crypto = 2;
        // Granted before the scanner starts, so no permission dialog stands in the way.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity scan = startScreen(QRCodeScanActivity.class);
        ZXingView camera = scan.findViewById(R.id.zxingview);

        scan(camera, shortServerCode("svc-scan", SECRET_KEY));
        waitForTip(scan.getString(R.string.msg_operation_success));
        show(scan, "scan-success");
        assertMainShowsToken(scan, "scan-main", "SCAN0001", SEED, 2, 60, 6);
        // The server's record is marked activated, not just the local token.
        assertTrue(server.getToken("svc-scan", "SCAN0001").activated);
        // Loading the stored token logs it, without its seed.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Log text is lowercased because SEED is lowercase hex.
            assertFalse(item.msg, item.msg.toLowerCase().contains(SEED));
        }
    }

    // Scanning error paths: each refused code shows its tip and the scanner reads again.
    @Test
    public void scannerRefusesExpiredUnknownAndRepeatedCodes() {
        ServerConfig.Token used = server.addPendingToken("svc-used", "USED0001", SEED, SECRET_KEY);
        // Already activated, so the third scan must give the repeat-activation tip.
        used.activated = true;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity scan = startScreen(QRCodeScanActivity.class);
        ZXingView camera = scan.findViewById(R.id.zxingview);

        // The code expired on 14 Nov 2023.
        String expired = TestCodes.longCode("{\"serviceId\":\"svc-old\",\"expireTime\":1700000000000,"
                + "\"token\":{\"seed\":\"" + SEED + "\",\"serial\":\"OLD0001\",\"timeStep\":30,\"passwordLength\":6}}");
        scan(camera, expired);
        waitForTip(scan.getString(R.string.dk_error_msg_invalid_token_code));
        show(scan, "scan-expired");
        // Each refusal's tip must close before the next code is fed.
        waitForNoDialog();

        // No token is registered for "svc-nobody", so the server reports an unknown service.
        scan(camera, shortServerCode("svc-nobody", SECRET_KEY));
        waitForTip(scan.getString(R.string.dk_error_msg_no_register_contact_admin));
        waitForNoDialog();

        scan(camera, shortServerCode("svc-used", SECRET_KEY));
        waitForTip(scan.getString(R.string.dk_error_msg_can_not_repeat_activation));
        show(scan, "scan-repeated");
        waitForNoDialog();
        // After three refusals the scanner is still open and can read again.
        assertTrue(!scan.isFinishing());
    }

    /** Writes the picture as a PNG file the gallery lists, and returns its media Uri. */
    private static Uri galleryImage(Bitmap picture) throws IOException {
        // Fixed file name, overwritten by every call.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GalleryProvider.imagePath = file.getAbsolutePath();
        // "media" is the MediaStore authority, so EXTERNAL_CONTENT_URI now resolves to
        // GalleryProvider.
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
        // Row id "1" matches the single row GalleryProvider returns.
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
    }

    /** Taps the album button, grants storage, and hands the picture back from the picker. */
    private static void pickFromAlbum(Activity scan, Bitmap picture, boolean grant) throws IOException {
        scan.findViewById(R.id.btn_open_album).performClick();
        answerPermissionRequest(scan, grant);
        // On denial no picker starts, so nothing else runs; this lets a caller pass a null
        // picture.
        if (!grant) {
            return;
        }
        Intent picker = shadowOf(scan).getNextStartedActivityForResult().intent;
        // The app must open the picker with ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // Hands back the gallery Uri as if the user had chosen the picture.
        shadowOf(scan).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(galleryImage(picture)));
        // The permission dialog and the picker are done; only the next screen is left to follow.
        shadowOf(scan).clearNextStartedActivities();
    }

    // A QR picture from the album
    @Test
    public void albumPictureWithLongCodeActivatesTokenShownOnMainScreen() throws IOException {
        server.addPendingToken("svc-album", "ALBUM0001", SEED, SECRET_KEY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity scan = startScreen(QRCodeScanActivity.class);
        // The text before "#" is kept as a prefix; the code itself carries no seed, so the
        // expected password uses SEED as registered on the server.
        String code = "Example#" + TestCodes.longCode("{\"activationMethod\":3,\"serviceId\":\"svc-album\","
                + "\"companyName\":\"Example\",\"token\":{\"secretKey\":\"" + SECRET_KEY + "\"}}");

        pickFromAlbum(scan, qrPicture(code), true);
        waitForTip(scan.getString(R.string.msg_operation_success));
        assertMainShowsToken(scan, "album-main", "ALBUM0001", SEED, 1, 60, 6);
    }

    /** Taps the album button (storage already granted) and hands the picture back from the picker. */
    private static void pickPicture(Activity scan, Uri picture) {
        scan.findViewById(R.id.btn_open_album).performClick();
        // Storage is already granted, so no dialog appears; idling lets the picker start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(scan).getNextStartedActivityForResult().intent;
        shadowOf(scan).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
    }

    // A QR picture from pickers that name no readable file: a gallery row without _data, and a Downloads document
    // whose id is no row number; the picture is read through its Uri.
    @Test
    public void albumPicturesWithoutAFilePathAreReadThroughTheirUri() throws IOException {
        server.addPendingToken("svc-nopath", "NOPATH001", SEED, SECRET_KEY);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity scan = startScreen(QRCodeScanActivity.class);
        // The first pick is a gallery row without _data, so the picture can only be read through
        // its Uri.
        GalleryProvider.withoutPath = true;
        // An unregistered service: the no-register tip shows that the picture was decoded even
        // without a path.
        pickPicture(scan, galleryImage(qrPicture(shortServerCode("svc-nobody", SECRET_KEY))));
        waitForTip(scan.getString(R.string.dk_error_msg_no_register_contact_admin));
        waitForNoDialog();

        // GalleryProvider is registered as the Downloads documents provider, with the documents
        // interface filter, so DocumentsContract treats Uris of that authority as document Uris.
        ProviderInfo downloads = new ProviderInfo();
        downloads.authority = "com.android.providers.downloads.documents";
        downloads.packageName = app.getPackageName();
        downloads.name = GalleryProvider.class.getName();
        shadowOf(app.getPackageManager()).addOrUpdateProvider(downloads);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(app, GalleryProvider.class),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // Rewrites picked.png with the second code; the returned media Uri is not needed for this
        // pick.
        galleryImage(qrPicture(shortServerCode("svc-nopath", SECRET_KEY)));
        Robolectric.setupContentProvider(GalleryProvider.class, downloads.authority);
        // The document id is not numeric, so it cannot serve as a row number; the provider ignores
        // the Uri and serves the file.
        pickPicture(scan, DocumentsContract.buildDocumentUri(downloads.authority, "msf:12"));
        waitForTip(scan.getString(R.string.msg_operation_success));
        assertMainShowsToken(scan, "album-download-main", "NOPATH001", SEED, 1, 60, 6);
    }

    // Album picture error paths, and those of choosing a way: refused permissions, a picture without a code.
    @Test
    public void refusedPermissionsAndPicturesWithoutCodeShowTips() throws IOException {
        Activity choose = startScreen(ChooseWayActivity.class);
        choose.findViewById(R.id.btn_activate).performClick();
        answerPermissionRequest(choose, false);
        waitForTip(choose.getString(R.string.msg_error_can_not_get_permissions));
        // Drains every started intent; none of them may be the scanner.
        for (Intent started = shadowOf(choose).getNextStartedActivity(); started != null;
             started = shadowOf(choose).getNextStartedActivity()) {
            // Intents without a component, such as implicit ones, are allowed.
            assertTrue(started.getComponent() == null
                    || !QRCodeScanActivity.class.getName().equals(started.getComponent().getClassName()));
        }

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity scan = startScreen(QRCodeScanActivity.class);
        // Storage is denied, so the null picture is never used.
        pickFromAlbum(scan, null, false);
        waitForTip(scan.getString(R.string.msg_error_can_not_get_permissions));
        waitForNoDialog();

        // A plain white picture holds no code, so decoding must fail.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // Granting both storage permissions keeps any dialog out of the way, so the picker starts
        // at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        scan.findViewById(R.id.btn_open_album).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(scan).getNextStartedActivityForResult().intent;
        shadowOf(scan).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(galleryImage(blank)));
        // A picture without a code is reported by a toast, not a tip dialog.
        waitFor("the scan-failed toast", () -> scan.getString(R.string.msg_error_scan_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    // Typing or pasting a code
    @Test
    public void pastedShortCodeActivatesTokenShownOnMainScreen() {
        // The check below expects an SM3 password with 30-second steps and 8 digits.
        String code = TestCodes.shortCode("2", "svc-paste", "PASTE0001", 30, 8, 3, SEED);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Spaces and a newline around the code test that pasting trims it to exactly the code.
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "  " + code + "\n"));
        Activity entry = startScreen(CodeActivateActivity.class);
        EditText input = entry.findViewById(R.id.et_activate_code);

        entry.findViewById(R.id.btn_activate_noqrcode_paste).performClick();
        assertEquals(code, input.getText().toString());
        show(entry, "code-pasted");
        entry.findViewById(R.id.btn_activate_noqrcode_sure).performClick();
        waitForTip(entry.getString(R.string.msg_operation_success));
        assertMainShowsToken(entry, "code-main", "PASTE0001", SEED, 2, 30, 8);
    }

    // Code entry error paths
    @Test
    public void codeEntryRefusesEmptyClipboardEmptyInputAndUnreadableCode() {
        Activity entry = startScreen(CodeActivateActivity.class);
        EditText input = entry.findViewById(R.id.et_activate_code);

        entry.findViewById(R.id.btn_activate_noqrcode_paste).performClick();
        // Nothing has been copied yet, so pasting shows the empty-clipboard toast.
        assertEquals(entry.getString(R.string.alert_msg_clipboard_empty), ShadowToast.getTextOfLatestToast());

        input.setText("some text");
        // Clear must empty the field; confirming empty input then gives the null-code tip.
        entry.findViewById(R.id.btn_activate_noqrcode_clear).performClick();
        assertEquals("", input.getText().toString());
        entry.findViewById(R.id.btn_activate_noqrcode_sure).performClick();
        waitForTip(entry.getString(R.string.msg_active_code_null));
        show(entry, "code-empty");
        waitForNoDialog();

        // Three comma-separated fields are too few, so the code is refused as invalid.
        input.setText("%1,svc,only-three%");
        entry.findViewById(R.id.btn_activate_noqrcode_sure).performClick();
        waitForTip(entry.getString(R.string.dk_error_msg_invalid_token_code));
        show(entry, "code-unreadable");
        assertTrue(!entry.isFinishing());
    }

    // Mistyped codes that still parse (step 0, 15 digits; step 158, 139 digits, 1-byte seed) must not stop the app
    @Test
    public void mistypedCodeTokenKeepsMainScreenTickingAndAppStarting() {
        activateMistypedCodeAndRestart("%1:bq-code:BQ-TXT-0707:AA-typo-here%", "000000", "000000"::equals);
        activateMistypedCodeAndRestart("%2:bq-code:BQ-TXT-9999:@@not-base64@@%", "a 139-digit password",
                shown -> shown.length() == 139);
    }

    /**
     * After activating, the token must keep showing the expected password while time passes and
     * again after the main screen is finished and reopened, so the stored token still loads.
     */
    private static void activateMistypedCodeAndRestart(String code, String what, Predicate<String> expected) {
        Activity entry = startScreen(CodeActivateActivity.class);
        ((EditText) entry.findViewById(R.id.et_activate_code)).setText(code);
        entry.findViewById(R.id.btn_activate_noqrcode_sure).performClick();
        waitForTip(entry.getString(R.string.msg_operation_success));
        MainTabActivity main = (MainTabActivity) followTo(entry, MainTabActivity.class);
        // Only the token fragment's view is searched, not the whole window.
        waitFor(what + " on the main screen",
                () -> texts(TokenScreens.tokenFragment(main).getView()).stream().anyMatch(expected));
        TokenScreens.passSeconds(3);
        main.finish();
        MainTabActivity again = TokenScreens.openMainScreen();
        TokenScreens.passSeconds(3);
        assertTrue(texts(TokenScreens.tokenFragment(again).getView()).stream().anyMatch(expected));
        again.finish();
    }

    private static String selfHelpCode(String tenantId) {
        return TestCodes.longCode("{\"activationMethod\":2,\"serviceId\":\"" + tenantId + "\",\"tenantId\":\"" + tenantId
                + "\",\"companyName\":\"Example\",\"serviceAddress\":\"127.0.0.1\",\"servicePort\":"
                + AppTestSupport.server().getPort() + ",\"httpsEnabled\":false}");
    }

    private static Activity typeCodeAndFollowToSelfHelp(String code) {
        Activity entry = startScreen(CodeActivateActivity.class);
        ((EditText) entry.findViewById(R.id.et_activate_code)).setText(code);
        entry.findViewById(R.id.btn_activate_noqrcode_sure).performClick();
        // A self-help code leads to the login form, not the main screen.
        return followTo(entry, SelfHelpActivationActivity.class);
    }

    // Self-help activation
    @Test
    public void selfHelpLoginIssuesTokenShownOnMainScreen() {
        ServerConfig.User user = server.addUser("tenant-self", "alice", "secret");
        Activity form = typeCodeAndFollowToSelfHelp(selfHelpCode("tenant-self"));
        ((EditText) form.findViewById(R.id.et_username)).setText("alice");
        ((EditText) form.findViewById(R.id.et_password)).setText("secret");
        show(form, "self-help-form");
        form.findViewById(R.id.btn_activate_sure).performClick();

        // The server records each serial issued to the user; exactly one is expected.
        waitFor("the issued token", () -> user.issuedSerials.size() == 1);
        ServerConfig.Token issued = server.getToken("tenant-self", user.issuedSerials.get(0));
        // Serial and seed come from the server's issued token, since the test cannot know them
        // beforehand; crypto 1 with 60-second steps and 6 digits.
        assertMainShowsToken(form, "self-help-main", issued.serial, issued.seed, 1, 60, 6);
    }

    // Self-help error paths
    @Test
    public void selfHelpRefusesEmptyNameAndWrongPassword() {
        server.addUser("tenant-wrong", "bob", "right");
        Activity form = typeCodeAndFollowToSelfHelp(selfHelpCode("tenant-wrong"));
        // Submitted with an empty name first.
        form.findViewById(R.id.btn_activate_sure).performClick();
        waitForTip(form.getString(R.string.msg_login_name_null));
        waitForNoDialog();

        ((EditText) form.findViewById(R.id.et_username)).setText("bob");
        ((EditText) form.findViewById(R.id.et_password)).setText("wrong");
        form.findViewById(R.id.btn_activate_sure).performClick();
        waitForTip(form.getString(R.string.dk_error_msg_incorrect_login_name_or_password));
        show(form, "self-help-wrong-password");
        // After a wrong password the form stays open for another try.
        assertTrue(!form.isFinishing());
    }
}
