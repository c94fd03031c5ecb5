/*
 * Adds click handling for the favourite card on top of the layout binding. Taps on the password
 * view call onPasswordClicked, and taps on the more-operations button call
 * showMoreOperationBottomSheetDialog. The parent constructor binds the fields first, and unbind
 * detaches both listeners before the parent clears the fields.
 */
package com.quarevia.mobiletoken.ui.fragment.main;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quarevia.mobiletoken.R;

public class TokenMainFragment_ViewBinding extends BaseTokenMainUILayoutFragment_ViewBinding {
    private TokenMainFragment target;

    /**
     * Hold the two clicked views so unbind can remove their listeners.
     */
    private View view7f090216;
    private View view7f090214;

    public TokenMainFragment_ViewBinding(final TokenMainFragment target, View source) {
        super(target, source);

        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.token_password_text_view, "method 'onPasswordClicked'");
        view7f090216 = view;
        // DebouncingOnClickListener ignores a tap that comes right after one it has just handled,
        // so a quick double tap fires once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPasswordClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.token_more_operation_image_view, "method 'showMoreOperationBottomSheetDialog'");
        view7f090214 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showMoreOperationBottomSheetDialog();
            }
        });
    }

    @Override
    public void unbind() {
        // The target check and clearing come before super.unbind, so a second call throws here
        // without touching the parent.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        view7f090216.setOnClickListener(null);
        view7f090216 = null;
        view7f090214.setOnClickListener(null);
        view7f090214 = null;

        super.unbind();
    }
}
