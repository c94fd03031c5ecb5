/*
 * Binds the views of a user-authentication dialog layout to fields of UserAuthDialogFragment and
 * later clears them. The constructor looks up each view by id under the given root view and
 * assigns it to the matching target field. unbind() then nulls those same fields. The constructor
 * must run before unbind(), and unbind() succeeds only once per binding.
 */
package com.quarevia.mobiletoken.ui.fragments;

import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quarevia.mobiletoken.R;

public class UserAuthDialogFragment_ViewBinding implements Unbinder {
    /**
     * Holds the fragment whose fields were filled; it is null after unbind(), which is how a
     * repeated unbind is detected.
     */
    private UserAuthDialogFragment target;

    /**
     * Each lookup is a required one: a missing id or a view of the wrong class fails here, and the
     * quoted field text goes into that error.
     */
    public UserAuthDialogFragment_ViewBinding(UserAuthDialogFragment target, View source) {
        this.target = target;

        target.mKeyBoardView = Utils.findRequiredViewAsType(source, R.id.kv_keyboard, "field 'mKeyBoardView'", KeyboardView.class);
        target.mCloseImageBtn = Utils.findRequiredViewAsType(source, R.id.iv_close, "field 'mCloseImageBtn'", ImageView.class);
        target.mBtnUseSecurityCode = Utils.findRequiredViewAsType(source, R.id.tv_btn_use_security_code, "field 'mBtnUseSecurityCode'", TextView.class);
        // These two sub-views are kept as plain View, so no type check is applied to them.
        target.mSubViewFingerprint = Utils.findRequiredView(source, R.id.sub_view_finger_print, "field 'mSubViewFingerprint'");
        target.mSubViewSecurityCode = Utils.findRequiredView(source, R.id.sub_view_security_code, "field 'mSubViewSecurityCode'");
        target.mSecurityCodeGroup = Utils.findRequiredViewAsType(source, R.id.tv_security_code_group, "field 'mSecurityCodeGroup'", Group.class);
        target.mFingerprintLogo = Utils.findRequiredViewAsType(source, R.id.iv_auth_fingerprint_logo, "field 'mFingerprintLogo'", ImageView.class);
        // The array keeps id order, so index 0 is tv_security_code_1 and index 3 is
        // tv_security_code_4.
        target.mSecurityCodes = Utils.arrayFilteringNull(
                Utils.findRequiredViewAsType(source, R.id.tv_security_code_1, "field 'mSecurityCodes'", TextView.class),
                Utils.findRequiredViewAsType(source, R.id.tv_security_code_2, "field 'mSecurityCodes'", TextView.class),
                Utils.findRequiredViewAsType(source, R.id.tv_security_code_3, "field 'mSecurityCodes'", TextView.class),
                Utils.findRequiredViewAsType(source, R.id.tv_security_code_4, "field 'mSecurityCodes'", TextView.class));
    }

    @Override
    public void unbind() {
        // The target is read into a local and this.target is cleared before the fields are nulled,
        // so a second call throws instead of clearing again.
        UserAuthDialogFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mKeyBoardView = null;
        target.mCloseImageBtn = null;
        target.mBtnUseSecurityCode = null;
        target.mSubViewFingerprint = null;
        target.mSubViewSecurityCode = null;
        target.mSecurityCodeGroup = null;
        target.mFingerprintLogo = null;
        target.mSecurityCodes = null;
    }
}
