/*
 * Binds QRCodeScanActivity's three view fields from a root view and routes clicks on the album
 * button to onOpenAlbumClick; unbind reverses this exactly once.
 */
package com.quarevia.mobiletoken.ui;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.quarevia.mobiletoken.R;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;

public class QRCodeScanActivity_ViewBinding implements Unbinder {
  private QRCodeScanActivity target;

  /**
   * Keeps the album button view so unbind can remove its click listener.
   */
  private View view2131296413;

  public QRCodeScanActivity_ViewBinding(QRCodeScanActivity target) {
    // The activity's decor view serves as the root, so every id is searched across the whole
    // window.
    this(target, target.getWindow().getDecorView());
  }

  public QRCodeScanActivity_ViewBinding(final QRCodeScanActivity target, View source) {
    this.target = target;

    View view;
    target.mZXingView = Utils.findRequiredViewAsType(source, R.id.zxingview, "field 'mZXingView'", ZXingView.class);
    // One lookup serves both the field and the click listener; a missing view throws with this
    // description.
    view = Utils.findRequiredView(source, R.id.btn_open_album, "field 'mOpenAlbum' and method 'onOpenAlbumClick'");
    target.mOpenAlbum = Utils.castView(view, R.id.btn_open_album, "field 'mOpenAlbum'", QMUIAlphaImageButton.class);
    view2131296413 = view;
    // The debouncing listener drops rapid repeat taps, so the album flow is not started twice by a
    // double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenAlbumClick();
      }
    });
    target.mTestImageView = Utils.findRequiredViewAsType(source, R.id.test_image_view, "field 'mTestImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    QRCodeScanActivity target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mZXingView = null;
    target.mOpenAlbum = null;
    target.mTestImageView = null;

    // Clearing the listener stops clicks from calling back into an unbound activity.
    view2131296413.setOnClickListener(null);
    view2131296413 = null;
  }
}
