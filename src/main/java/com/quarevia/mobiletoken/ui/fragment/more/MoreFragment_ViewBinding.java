/*
 * Connects MoreFragment's two annotated view fields to views in the inflated layout and later
 * clears them. The constructor fails when a view id is missing or has the wrong type.
 */
package com.quarevia.mobiletoken.ui.fragment.more;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quarevia.mobiletoken.R;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

public class MoreFragment_ViewBinding implements Unbinder {
    private MoreFragment target;

    public MoreFragment_ViewBinding(MoreFragment target, View source) {
        this.target = target;

        target.mGroupListView = Utils.findRequiredViewAsType(source, R.id.groupListView, "field 'mGroupListView'", QMUIGroupListView.class);
        target.mLogoView = Utils.findRequiredViewAsType(source, R.id.iv_logo, "field 'mLogoView'", ImageView.class);
    }

    @Override
    public void unbind() {
        MoreFragment target = this.target;
        // A second unbind finds target already null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mGroupListView = null;
        target.mLogoView = null;
    }
}
