/*
 * Scans QR codes from the camera or from a picked gallery image and hands each decoded string to
 * MultiTokensManager.activate. The ZXingView previews and recognizes between onStart and onStop
 * and reports through the QRCodeView.Delegate callbacks. Album images go through a
 * storage-permission request, ACTION_PICK, and tryParseImage on the io scheduler, which resolves a
 * file path or falls back to the content URI, downsamples large images and decodes with
 * WeChatQRCodeDetector. Both sources meet in onScanQRCodeSuccess, which moves on to the main tab
 * or the activation form or resumes scanning. mActivationSubscription keeps the latest activation
 * call so onDestroy can cancel it.
 */
package com.quarevia.mobiletoken.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil;
import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.king.wechat.qrcode.WeChatQRCodeDetector;
import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.tbruyelle.rxpermissions.Permission;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.opencv.OpenCV;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Scanner Activity
 *
 */
public class QRCodeScanActivity extends BasicActivity implements QRCodeView.Delegate {
    /**
     * Request code that onActivityResult matches to recognize the image picker's answer.
     */
    private static final int REQUEST_CODE_FROM_IMAGE_CHOOSER = 12;
    @BindView(R.id.zxingview)
    protected ZXingView mZXingView;

    @BindView(R.id.btn_open_album)
    protected QMUIAlphaImageButton mOpenAlbum;

    @BindView(R.id.test_image_view)
    protected ImageView mTestImageView;

    //Mobile Token Manager
    private MultiTokensManager mobileTokenManager = MultiTokensManager.getInstance(AppContext.getInstance());
    //Current QRCode Activation processing subscription
    private Subscription mActivationSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scan);
        ButterKnife.bind(this);

        // set debug to false
        BGAQRCodeUtil.setDebug(false);
        // Routes scan results and camera events to the Delegate methods below.
        mZXingView.setDelegate(this);

        //Set status bar to transparent
        makeStatusBarTransparent(this);


        //Load OpenCV Library
        OpenCV.initAsync(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Camera work is paired with onStart/onStop so the camera is released whenever the screen
        // is not visible.
        mZXingView.startCamera(); // 打开后置摄像头开始预览，但是并未开始识别
        mZXingView.startSpotAndShowRect(); // 显示扫描框并开始识别
    }

    @Override
    protected void onStop() {
        mZXingView.stopCamera(); // 关闭摄像头预览，并且隐藏扫描框
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps a late activation result from touching dialogs or starting activities
        // after destroy.
        if (mActivationSubscription != null) {
            mActivationSubscription.unsubscribe();
        }
        mZXingView.onDestroy();
        super.onDestroy();
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // 200 ms buzz to confirm a detection before the result is processed.
        vibrator.vibrate(200);
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        LogHelper.i("onScanQRCodeSuccess:" + result);
        vibrate();

        //Check scan result is not empty
        if(result != null && !result.isEmpty()) {
            showProgressTipDialog();
            // Activation runs on the computation scheduler; its result is handled on the main
            // thread because it drives dialogs and navigation.
            mActivationSubscription = mobileTokenManager.activate(result)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(activationResult -> {
                        this.dismissProgressTipDialog();

                        if (activationResult.isSuccess()) {
                            this.doAfterShowSuccessTipDialog(1000, () -> {
                                UIHelper.startMainTabActivity(this);
                                this.finish();
                            });
                        } else if (activationResult.isNeedUsernameAndPasswordToActivate()) {
                            this.doAfterShowSuccessTipDialog(1000, () -> {
                                UIHelper.startActivateFormActivity(this);
                                this.finish();
                            });
                        } else {
                            // On failure recognition restarts after the 1500 ms tip, so the user
                            // can scan again without leaving the screen.
                            this.doAfterShowFailedTipDialog(activationResult.getReadableMsgByScene(0), 1500, () -> {
                                mZXingView.startSpot(); // 开始识别
                            });
                        }
                    });
        } else {
            UIHelper.showShortToast(this, getString(R.string.msg_error_scan_fail));
        }
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
    }

    @OnClick(R.id.btn_open_album)
    public void onOpenAlbumClick() {
        String permission[] = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        RxPermissions rxPermissions = RxPermissions.getInstance(mContext);
        // requestEach emits one Permission per requested name; collect gathers them and emits the
        // list only once the stream completes, so the check below sees both answers.
        rxPermissions.requestEach(permission)
                .observeOn(AndroidSchedulers.mainThread())
                .collect(() -> new ArrayList<Permission>(), List::add)
                .subscribe(aList -> {
                    boolean isAllPermissionsGranted = true;
                    for(Permission permResult : aList) {
                        // Any single denial turns the flag false, so the picker opens only when
                        // every permission was granted.
                        isAllPermissionsGranted = (isAllPermissionsGranted && permResult.granted);
                    }

                    if(isAllPermissionsGranted) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_PICK, null);
                            intent.setType("image/*");
                            startActivityForResult(intent, REQUEST_CODE_FROM_IMAGE_CHOOSER);
                        } catch (Exception e) {
                            showFailedTipDialogAndDismissInDelayTime(getString(R.string.msg_error_can_open_album_app), 2000);
                        }
                    } else {
                        showFailedTipDialogAndDismissInDelayTime(getString(R.string.msg_error_can_not_get_permissions), 2000);
                    }
                }, throwable -> {
                    LogHelper.e(throwable.getMessage());
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_FROM_IMAGE_CHOOSER) {
            // A cancelled pick or a missing result intent is ignored and the camera scan keeps
            // going.
            if(resultCode == Activity.RESULT_OK && data != null) {
                LogHelper.d(data.getData().toString());

                showProgressTipDialog();
                // Decoding is a file and bitmap job, so it runs on io; the string, possibly empty,
                // is fed into the same path as a camera result.
                tryParseImage(data).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(scanResult -> {
                            dismissProgressTipDialog();
                            onScanQRCodeSuccess(scanResult);
                        });
            }
        }
    }

    /**
     * Never emits an error: any exception while reading or decoding is printed and the observable
     * emits an empty string instead.
     */
    private Observable<String> tryParseImage(Intent data) {
     return Observable.fromCallable(() -> {
         try {
             String imgPath = getImagePath(this, data);
             BitmapFactory.Options boundsOpts= new BitmapFactory.Options();
             // Bounds-only decode fills outWidth and outHeight without allocating pixels, to size
             // the real decode.
             boundsOpts.inJustDecodeBounds=true;
             BitmapFactory.decodeFile(imgPath, boundsOpts);
             // Without a readable path (no DATA column, a document id that names no row, scoped
             // storage) the picked image is read through its URI instead.
             boolean fromUri = boundsOpts.outWidth <= 0;
             if (fromUri) {
                 // This second bounds pass refills boundsOpts from the URI stream so the size
                 // check below uses real dimensions.
                 decodeThroughUri(data.getData(), boundsOpts);
             }
             BitmapFactory.Options decodeOpts= new BitmapFactory.Options();
             int defaultSize = 10*1024*1024;
             // Estimates three bytes per pixel against 10 MiB (10,485,760). A 2000x2000 image
             // gives 12,000,000, so inSampleSize 2 decodes it at 1000x1000; a 1500x1500 image
             // gives 6,750,000 and is decoded at full size.
             if((boundsOpts.outWidth*boundsOpts.outHeight*3)>defaultSize){
                 decodeOpts.inSampleSize = 2;
             }
             Bitmap bmp = fromUri ? decodeThroughUri(data.getData(), decodeOpts) : BitmapFactory.decodeFile(imgPath,decodeOpts);
             // The detector is initialized on every parse, right before use.
             WeChatQRCodeDetector.init(this);
             List<String> results = WeChatQRCodeDetector.detectAndDecode(bmp);
             // Only the first decoded code is used when an image holds several.
             if(results != null && results.size() >= 1) {
                 return results.get(0);
             }
         } catch (Exception e) {
             e.printStackTrace();
         }

         return "";
     });
    }

    private Bitmap decodeThroughUri(Uri uri, BitmapFactory.Options opts) throws IOException {
        // try-with-resources closes the stream even when decoding fails; an IOException from
        // opening it reaches tryParseImage's catch.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, opts);
        }
    }

    /*
     * 根据URI，读取对应的图片数据
     */
    public static String getImagePath(Context context, Intent data) {
        String imagePath = null;
        Uri uri = data.getData();
        // Document URIs from the media provider are resolved by row _ID and download URIs by
        // numeric id. Other download ids and other document authorities leave the path null.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // 根据版本不同，获取图片对应的Uri
            LogHelper.d("uri=intent.getData :"+uri);
            // A document URI wraps the real item in its document id, so it must be resolved per
            // provider before the DATA column can be read.
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                LogHelper.d("getDocumentId(uri) :"+docId);
                LogHelper.d("uri.getAuthority() :"+uri.getAuthority());

                if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    // A media document id has the form type:rowId, for example "image:42", so the
                    // part after the colon becomes the selection "_id=42".
                    String id = docId.split(":")[1];
                    String selection = MediaStore.Images.Media._ID + "=" + id;

                    imagePath = getImagePath(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())
                        && TextUtils.isDigitsOnly(docId)) {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    imagePath = getImagePath(context, contentUri, null);
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                // 如果是content类型的Uri
                imagePath = getImagePath(context, uri, null);
            }
        } else {
            // <= 4.4
            imagePath = getImagePath(context, uri, null);
        }

        return imagePath;
    }

    /**
     * Returns the DATA column of the first matching row, or null when there is no row, no DATA
     * column or the query returns null. The cursor is always closed.
     */
    private static String getImagePath(Context context, Uri externalContentUri, String selection) {
        String path = null;
        // 通过Uri和selection来获取真实的图片路径
        Cursor cursor = context.getContentResolver().query(externalContentUri, null, selection, null, null);
        if (cursor != null) {
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (dataIndex >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(dataIndex);
            }
            cursor.close();
        }
        return path;
    }
}
