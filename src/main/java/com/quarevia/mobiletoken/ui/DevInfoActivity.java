/*
 * Shows diagnostic details about the device, the push service and the app's signature, both as
 * text and as a QR code. onCreate only looks up the two views. onStart fills a DevInfo from the
 * push service center and the device helpers, then renders it with getReadableString. That text
 * goes into the edit field and is also encoded as a 300-pixel QR bitmap. Because collection runs
 * in onStart, the values are gathered again each time the screen becomes visible.
 */
package com.quarevia.mobiletoken.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.api.data.request.DeviceOs;
import com.quarevia.mobiletoken.api.data.request.DeviceProduct;
import com.quarevia.mobiletoken.helper.AppSignChecker;
import com.quarevia.mobiletoken.helper.DeviceInfoHelper;
import com.quarevia.mobiletoken.pushservice.PushServiceCenter;
import com.quarevia.mobiletoken.util.DeviceInfoUtils;
import com.qmuiteam.qmui.widget.QMUIRadiusImageView;

public class DevInfoActivity extends AppCompatActivity {

    private EditText mDevInfoEditTextView;
    private QMUIRadiusImageView mDevInfoQRCodeImageView;

    /**
     * Inner holder for one snapshot of values; onStart sets its fields directly rather than
     * through a constructor.
     */
    class DevInfo {
        int pushPlatformType;
        String pushPlatformName;
        String pushReceiverId;
        String deviceId;
        DeviceOs deviceOs;
        DeviceProduct deviceProduct;
        String deviceName;
        String deviceLocale;
        String appSign; // 当前应用的签名信息 md5;

        /**
         * Emits one line per field in Label: value form, each ended by CRLF, starting with the
         * signature. The OS and product objects are written as JSON through toJsonString, so both
         * must be set before this is called.
         */
        String getReadableString() {
            StringBuilder readableStringBuilder = new StringBuilder();
            readableStringBuilder.append("SignMD5: ").append(appSign).append("\r\n");
            readableStringBuilder.append("PushPlatformType: ").append(pushPlatformType).append("\r\n");
            readableStringBuilder.append("PushPlatformName: ").append(pushPlatformName).append("\r\n");
            readableStringBuilder.append("PushReceiverId: ").append(pushReceiverId).append("\r\n");
            readableStringBuilder.append("DeviceId: ").append(deviceId).append("\r\n");
            readableStringBuilder.append("DeviceOs: ").append(deviceOs.toJsonString()).append("\r\n");
            readableStringBuilder.append("DeviceProduct: ").append(deviceProduct.toJsonString()).append("\r\n");
            readableStringBuilder.append("DeviceName: ").append(deviceName).append("\r\n");
            readableStringBuilder.append("DeviceLocale: ").append(deviceLocale).append("\r\n");
            return readableStringBuilder.toString();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_info);

        mDevInfoEditTextView = findViewById(R.id.et_dev_info);
        mDevInfoQRCodeImageView = findViewById(R.id.iv_dev_info_qrcode);
    }

    @Override
    protected void onStart() {
        super.onStart();

        DevInfo devInfo = new DevInfo();
        // Both push values come from whichever push service instance the center returns at this
        // moment.
        devInfo.pushPlatformType = PushServiceCenter.getInstance().getPushServiceInstance().getPushPlatFormCode();
        devInfo.pushPlatformName = PushServiceCenter.getInstance().getPushServiceInstance().getPushPlatformName();

        devInfo.pushReceiverId = DeviceInfoHelper.getPushReceiverId();
        devInfo.deviceId = DeviceInfoHelper.getDeviceId();
        devInfo.deviceOs = DeviceOs.getDefault();
        devInfo.deviceProduct = DeviceProduct.getDefault();
        devInfo.deviceName = DeviceInfoUtils.getDeviceName();
        devInfo.deviceLocale = DeviceInfoUtils.getDeviceLocale();

        devInfo.appSign = AppSignChecker.getInstance().getCurrentSignatureInM5withHex(this);
        mDevInfoEditTextView.setText(devInfo.getReadableString());


        // The text is rebuilt rather than read back from the field. It is encoded synchronously on
        // the calling thread, which in onStart is the main thread, at a size of 300.
        Bitmap bitmap = QRCodeEncoder.syncEncodeQRCode(devInfo.getReadableString(), 300);
        mDevInfoQRCodeImageView.setImageBitmap(bitmap);

    }
}
