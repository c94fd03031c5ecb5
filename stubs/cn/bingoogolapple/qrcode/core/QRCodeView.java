/*
 * Stand-in for BGAQRCode-Android (cn.bingoogolapple.qrcode), which is not served by Maven Central.
 * Replaces QRCodeView, the camera scanner view, with its Delegate. The camera is a device, so here
 * the "preview" is whatever a run feeds in with feedPicture(Bitmap); while recognition is on, each
 * picture is decoded by the subclass and a found code goes to Delegate.onScanQRCodeSuccess on the
 * main thread. The view draws the last picture and, when shown, the scan frame.
 */
package cn.bingoogolapple.qrcode.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

/**
 * Scanner view. Lifecycle as used by the screens: startCamera (preview only), startSpot or
 * startSpotAndShowRect (recognise), stopCamera (release), onDestroy. After a code has been
 * reported recognition pauses until startSpot is called again.
 */
public abstract class QRCodeView extends FrameLayout {

    /**
     * Mean luma (0..255) below which a picture counts as taken in the dark.
     */
    private static final int DARK_LUMA_THRESHOLD = 60;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Delegate mDelegate;
    private volatile boolean mCameraOpened;
    private volatile boolean mSpotting;
    private boolean mShowRect;
    private Boolean mLastDark;
    private Bitmap mPreview;

    public QRCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QRCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        setBackgroundColor(Color.BLACK);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Opens the (fed) camera: pictures are shown but not yet recognised. As with a real camera,
     * this fails without the CAMERA permission, reported through onScanQRCodeOpenCameraError.
     */
    public void startCamera() {
        if (mCameraOpened) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            BGAQRCodeUtil.d("startCamera failed, CAMERA permission missing");
            runOnMainThread(() -> {
                if (mDelegate != null) {
                    mDelegate.onScanQRCodeOpenCameraError();
                }
            });
            return;
        }
        mCameraOpened = true;
        BGAQRCodeUtil.d("startCamera");
        invalidate();
    }

    /**
     * Closes the camera, stops recognition and hides the scan frame.
     */
    public void stopCamera() {
        mSpotting = false;
        mCameraOpened = false;
        mShowRect = false;
        mPreview = null;
        mLastDark = null;
        BGAQRCodeUtil.d("stopCamera");
        invalidate();
    }

    /**
     * Starts recognition, opening the camera first if needed.
     */
    public void startSpot() {
        startCamera();
        if (!mCameraOpened) {
            return;
        }
        mSpotting = true;
        BGAQRCodeUtil.d("startSpot");
    }

    public void startSpotAndShowRect() {
        startSpot();
        mShowRect = true;
        invalidate();
    }

    public void onDestroy() {
        stopCamera();
        mDelegate = null;
    }

    /**
     * Feeds one camera picture. Ignored (returns null) while the camera is closed. While
     * recognition is on, the picture is decoded; a code found is returned and reported to the
     * delegate on the main thread, and recognition pauses. A picture without a code is only shown,
     * as with a real camera frame. May be called from any thread.
     */
    public String feedPicture(Bitmap picture) {
        if (!mCameraOpened || picture == null) {
            BGAQRCodeUtil.d("feedPicture ignored, camera closed or no picture");
            return null;
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        reportBrightness(isDark(pixels));
        runOnMainThread(() -> {
            mPreview = picture;
            invalidate();
        });

        if (!mSpotting) {
            return null;
        }
        String result = decode(pixels, width, height);
        BGAQRCodeUtil.d("feedPicture decoded: " + result);
        if (result != null && mSpotting) {
            mSpotting = false;
            runOnMainThread(() -> {
                if (mDelegate != null) {
                    mDelegate.onScanQRCodeSuccess(result);
                }
            });
        }
        return result;
    }

    /**
     * Decodes ARGB pixels of one picture; null when no code is found.
     */
    protected abstract String decode(int[] argbPixels, int width, int height);

    private void reportBrightness(boolean isDark) {
        if (mLastDark != null && mLastDark == isDark) {
            return;
        }
        mLastDark = isDark;
        runOnMainThread(() -> {
            if (mDelegate != null) {
                mDelegate.onCameraAmbientBrightnessChanged(isDark);
            }
        });
    }

    private static boolean isDark(int[] argbPixels) {
        if (argbPixels.length == 0) {
            return true;
        }
        long sum = 0;
        for (int pixel : argbPixels) {
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >> 8) & 0xff;
            int b = pixel & 0xff;
            sum += (r * 299 + g * 587 + b * 114) / 1000;
        }
        return sum / argbPixels.length < DARK_LUMA_THRESHOLD;
    }

    private void runOnMainThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mMainHandler.post(action);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCameraOpened && mPreview != null) {
            canvas.drawBitmap(mPreview, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
        if (mShowRect) {
            // A centred square of two thirds of the shorter side, where the code is expected.
            float side = Math.min(getWidth(), getHeight()) * 2f / 3f;
            float left = (getWidth() - side) / 2f;
            float top = (getHeight() - side) / 2f;
            canvas.drawRect(new RectF(left, top, left + side, top + side), mFramePaint);
        }
    }

    /**
     * Results of the scanner, delivered on the main thread.
     */
    public interface Delegate {
        /**
         * A code was recognised.
         */
        void onScanQRCodeSuccess(String result);

        /**
         * The brightness of the pictures changed between dark and light.
         */
        void onCameraAmbientBrightnessChanged(boolean isDark);

        /**
         * The camera could not be opened.
         */
        void onScanQRCodeOpenCameraError();
    }
}
