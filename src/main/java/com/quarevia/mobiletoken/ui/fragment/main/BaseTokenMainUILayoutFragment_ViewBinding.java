/*
 * Connects each view field of BaseTokenMainUILayoutFragment to its view in the inflated layout,
 * and disconnects them again. The constructor looks up every id in the source view and casts it to
 * the field's type, and unbind clears the same fields. The two lists must stay in step when a
 * field is added or removed. Subclass bindings extend this class, call its constructor first and
 * call its unbind last.
 */
package com.quarevia.mobiletoken.ui.fragment.main;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.ui.widget.NumberProgressBar;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public class BaseTokenMainUILayoutFragment_ViewBinding implements Unbinder {
    /**
     * Kept only so unbind knows which fragment to clear. The first unbind sets it to null, which
     * also marks the binding as used up.
     */
    private BaseTokenMainUILayoutFragment target;

    public BaseTokenMainUILayoutFragment_ViewBinding(BaseTokenMainUILayoutFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws an exception naming the field if the id is missing from
        // the layout or the view has a different type. A layout change therefore fails here at
        // bind time, not later as a null field.
        target.mTokenMainSmartRefreshContainer = Utils.findRequiredViewAsType(source, R.id.tokens_main_container, "field 'mTokenMainSmartRefreshContainer'", SmartRefreshLayout.class);
        target.mTokenEmptyView = Utils.findRequiredViewAsType(source, R.id.image_token_empty, "field 'mTokenEmptyView'", ImageView.class);
        target.mFavoriteTokenContainer = Utils.findRequiredViewAsType(source, R.id.container_favorite_token, "field 'mFavoriteTokenContainer'", ConstraintLayout.class);
        target.mFavoriteTokenSerialTextView = Utils.findRequiredViewAsType(source, R.id.token_serial_text_view, "field 'mFavoriteTokenSerialTextView'", TextView.class);
        target.mFavoriteTokenMoreOperationButton = Utils.findRequiredViewAsType(source, R.id.token_more_operation_image_view, "field 'mFavoriteTokenMoreOperationButton'", ImageButton.class);
        target.mFavoriteTokenLogoImageView = Utils.findRequiredViewAsType(source, R.id.token_logo_image_view, "field 'mFavoriteTokenLogoImageView'", ImageView.class);
        target.mFavoriteTokenNewFlagTextView = Utils.findRequiredViewAsType(source, R.id.token_new_flag_label, "field 'mFavoriteTokenNewFlagTextView'", TextView.class);
        target.mFavoriteTokenCloudFlagImageView = Utils.findRequiredViewAsType(source, R.id.token_cloud_label, "field 'mFavoriteTokenCloudFlagImageView'", ImageView.class);
        target.mFavoriteTokenPasswordTextView = Utils.findRequiredViewAsType(source, R.id.token_password_text_view, "field 'mFavoriteTokenPasswordTextView'", TextView.class);
        target.mFavoriteTokenLabelTextView = Utils.findRequiredViewAsType(source, R.id.token_label_text_view, "field 'mFavoriteTokenLabelTextView'", TextView.class);
        target.mFavoriteTokenExpiredTimeTextView = Utils.findRequiredViewAsType(source, R.id.token_expired_time_text_view, "field 'mFavoriteTokenExpiredTimeTextView'", TextView.class);
        target.mFavoriteTokenNumberProgressBar = Utils.findRequiredViewAsType(source, R.id.token_time_progress_bar, "field 'mFavoriteTokenNumberProgressBar'", NumberProgressBar.class);
        target.mNoFavoriteTokenAlertTextView = Utils.findRequiredViewAsType(source, R.id.on_token_text_view, "field 'mNoFavoriteTokenAlertTextView'", TextView.class);
        target.mTokenRecyclerView = Utils.findRequiredViewAsType(source, R.id.content_list, "field 'mTokenRecyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        // The target is copied to a local and the field is nulled before the views are cleared. A
        // second call then finds null and throws instead of clearing twice.
        BaseTokenMainUILayoutFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling every field drops the fragment's references to the destroyed view tree while the
        // fragment instance itself lives on.
        target.mTokenMainSmartRefreshContainer = null;
        target.mTokenEmptyView = null;
        target.mFavoriteTokenContainer = null;
        target.mFavoriteTokenSerialTextView = null;
        target.mFavoriteTokenMoreOperationButton = null;
        target.mFavoriteTokenLogoImageView = null;
        target.mFavoriteTokenNewFlagTextView = null;
        target.mFavoriteTokenCloudFlagImageView = null;
        target.mFavoriteTokenPasswordTextView = null;
        target.mFavoriteTokenLabelTextView = null;
        target.mFavoriteTokenExpiredTimeTextView = null;
        target.mFavoriteTokenNumberProgressBar = null;
        target.mNoFavoriteTokenAlertTextView = null;
        target.mTokenRecyclerView = null;
    }
}
