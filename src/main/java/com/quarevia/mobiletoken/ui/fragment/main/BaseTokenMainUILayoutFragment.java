/*
 * Sets up the shared layout of the main token screen. It inflates the main fragment layout and
 * lets ButterKnife fill the protected view fields, which subclasses then drive. The fields form
 * three groups: the pull-to-refresh container with the empty-state image, the views of the single
 * favourite-token card, and the list of tokens below it.
 */
package com.quarevia.mobiletoken.ui.fragment.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.ui.fragment.base.BaseTokenListFragment;
import com.quarevia.mobiletoken.ui.widget.NumberProgressBar;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public abstract class BaseTokenMainUILayoutFragment extends BaseTokenListFragment {

    /**
     * ButterKnife.bind in onCreateView sets all these fields, and they stay null before it runs,
     * so subclasses may use them only from onViewCreated onward.
     */
    @BindView(R.id.tokens_main_container)
    protected SmartRefreshLayout mTokenMainSmartRefreshContainer;
    @BindView(R.id.image_token_empty)
    protected ImageView mTokenEmptyView;
    @BindView(R.id.container_favorite_token)
    protected ConstraintLayout mFavoriteTokenContainer;
    @BindView(R.id.token_serial_text_view)
    protected TextView mFavoriteTokenSerialTextView;
    @BindView(R.id.token_more_operation_image_view)
    protected ImageButton mFavoriteTokenMoreOperationButton;
    @BindView(R.id.token_logo_image_view)
    protected ImageView mFavoriteTokenLogoImageView;
    @BindView(R.id.token_new_flag_label)
    protected TextView mFavoriteTokenNewFlagTextView;
    @BindView(R.id.token_cloud_label)
    protected ImageView mFavoriteTokenCloudFlagImageView;
    @BindView(R.id.token_password_text_view)
    protected TextView mFavoriteTokenPasswordTextView;
    @BindView(R.id.token_label_text_view)
    protected TextView mFavoriteTokenLabelTextView;
    @BindView(R.id.token_expired_time_text_view)
    protected TextView mFavoriteTokenExpiredTimeTextView;
    @BindView(R.id.token_time_progress_bar)
    protected NumberProgressBar mFavoriteTokenNumberProgressBar;
    /**
     * Shown in place of the favourite card's contents when there is no valid favourite token.
     */
    @BindView(R.id.on_token_text_view)
    protected TextView mNoFavoriteTokenAlertTextView;

    @BindView(R.id.content_list)
    protected RecyclerView mTokenRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment adds the returned view to the container
        // itself. Binding right after inflation means every field is set before onViewCreated
        // runs.
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        ButterKnife.bind(this, view);
        return view;
    }
}
