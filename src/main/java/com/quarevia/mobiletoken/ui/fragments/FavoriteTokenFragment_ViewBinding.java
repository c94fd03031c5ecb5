/*
 * Connects twelve FavoriteTokenFragment fields to views in the inflated layout and wires two of
 * those views to fragment methods through click listeners. The constructor looks up each view by
 * id and throws if it is missing or of the wrong type. unbind reverses both steps and can run only
 * once.
 */
package com.quarevia.mobiletoken.ui.fragments;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.ui.widget.DKRecyclerView;
import com.quarevia.mobiletoken.ui.widget.NumberProgressBar;

public class FavoriteTokenFragment_ViewBinding implements Unbinder {
  private FavoriteTokenFragment target;

  /**
   * Kept only so unbind can remove the click listener set on the more-operation button.
   */
  private View view7f090881;

  /**
   * Kept only so unbind can remove the click listener set on the password text view.
   */
  private View view7f090883;

  public FavoriteTokenFragment_ViewBinding(final FavoriteTokenFragment target, View source) {
    this.target = target;

    // Reused for the two views that need both a field and a listener. Each is found first and then
    // cast, so a missing view and a wrong type are reported separately, with the field and the
    // method named.
    View view;
    target.mTokenRecyclerView = Utils.findRequiredViewAsType(source, R.id.token_list_xrecycler_view, "field 'mTokenRecyclerView'", DKRecyclerView.class);
    target.mFavoriteTokenContainer = Utils.findRequiredViewAsType(source, R.id.container_favorite_token, "field 'mFavoriteTokenContainer'", ConstraintLayout.class);
    target.mFavoriteTokenSerialTextView = Utils.findRequiredViewAsType(source, R.id.token_serial_text_view, "field 'mFavoriteTokenSerialTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.token_more_operation_image_view, "field 'mFavoriteTokenMoreOperationButton' and method 'showMoreOperationBottomSheetDialog'");
    target.mFavoriteTokenMoreOperationButton = Utils.castView(view, R.id.token_more_operation_image_view, "field 'mFavoriteTokenMoreOperationButton'", ImageButton.class);
    view7f090881 = view;
    // ButterKnife's debouncing listener drops a click that comes before clicks are re-enabled
    // after the previous one, so a fast double tap calls the method once. The listener captures
    // the constructor's target, not this.target, so it keeps calling the fragment until unbind
    // removes it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showMoreOperationBottomSheetDialog();
      }
    });
    target.mFavoriteTokenLogoImageView = Utils.findRequiredViewAsType(source, R.id.token_logo_image_view, "field 'mFavoriteTokenLogoImageView'", ImageView.class);
    target.mFavoriteTokenNewFlagTextView = Utils.findRequiredViewAsType(source, R.id.token_new_flag_label, "field 'mFavoriteTokenNewFlagTextView'", TextView.class);
    target.mFavoriteTokenCloudFlagImageView = Utils.findRequiredViewAsType(source, R.id.token_cloud_label, "field 'mFavoriteTokenCloudFlagImageView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.token_password_text_view, "field 'mFavoriteTokenPasswordTextView' and method 'onPasswordClicked'");
    target.mFavoriteTokenPasswordTextView = Utils.castView(view, R.id.token_password_text_view, "field 'mFavoriteTokenPasswordTextView'", TextView.class);
    view7f090883 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPasswordClicked();
      }
    });
    target.mFavoriteTokenLabelTextView = Utils.findRequiredViewAsType(source, R.id.token_label_text_view, "field 'mFavoriteTokenLabelTextView'", TextView.class);
    target.mFavoriteTokenExpiredTimeTextView = Utils.findRequiredViewAsType(source, R.id.token_expired_time_text_view, "field 'mFavoriteTokenExpiredTimeTextView'", TextView.class);
    target.mFavoriteTokenNumberProgressBar = Utils.findRequiredViewAsType(source, R.id.token_time_progress_bar, "field 'mFavoriteTokenNumberProgressBar'", NumberProgressBar.class);
    target.mNoFavoriteTokenAlertTextView = Utils.findRequiredViewAsType(source, R.id.on_token_text_view, "field 'mNoFavoriteTokenAlertTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    FavoriteTokenFragment target = this.target;
    // A second unbind throws here, before it can reach the listener views below, which are already
    // null by then.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTokenRecyclerView = null;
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

    // Fields are cleared first and listeners after. The listener views are held here rather than
    // read back from target, whose fields are already null at this point.
    view7f090881.setOnClickListener(null);
    view7f090881 = null;
    view7f090883.setOnClickListener(null);
    view7f090883 = null;
  }
}
