/*
 * Shows the user's tokens in a pull-to-refresh list and mirrors the first list entry, the favorite
 * token, into a separate header container that appears once the list is scrolled away from its
 * first view. updateMobileTokenData refills the shared mTokenDataListForDisplay from the manager's
 * sorted token list and puts the favorite, or an invalid placeholder, in front.
 * onUpdateViewsWithTime runs on start and after edits, and it redraws both the adapter and the
 * header. Row actions and the header's bottom sheet (delete, sync to cloud, change label, set
 * favorite) find the token by digest and serial among local or cloud tokens. They then run Rx work
 * off the main thread and report back on it with tip dialogs.
 */
package com.quarevia.mobiletoken.ui.fragments;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.api.AsyncTaskService;
import com.quarevia.mobiletoken.bean.CloudToken;
import com.quarevia.mobiletoken.bean.MobileToken;
import com.quarevia.mobiletoken.bean.wrapper.MobileTokenWrapper;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.ui.widget.DKRecyclerView;
import com.quarevia.mobiletoken.ui.widget.NumberProgressBar;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as the adapter's action listener for row operations and as the click listener for the
 * header's bottom sheet, so both entry points reach the same onAction methods.
 */
public class FavoriteTokenFragment extends BaseTokenListFragment implements LocalTokenAdapter.OperationActionListener, QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener {

    /**
     * The list view; its refresh listener pulls cloud tokens, and its scroll callbacks toggle the
     * favorite header.
     */
    @BindView(R.id.token_list_xrecycler_view)
    DKRecyclerView mTokenRecyclerView;

    /**
     * Header container that repeats the favorite token; it is shown only while the list's first
     * view is scrolled out of its normal place and tokens exist.
     */
    @BindView(R.id.container_favorite_token)
    protected ConstraintLayout mFavoriteTokenContainer;
    @BindView(R.id.on_token_text_view)
    TextView mNoFavoriteTokenAlertTextView;
    @BindView(R.id.token_new_flag_label)
    TextView mFavoriteTokenNewFlagTextView;

    @BindView(R.id.token_logo_image_view)
    ImageView mFavoriteTokenLogoImageView;
    @BindView(R.id.token_cloud_label)
    ImageView mFavoriteTokenCloudFlagImageView;

    @BindView(R.id.token_serial_text_view)
    TextView mFavoriteTokenSerialTextView;
    @BindView(R.id.token_more_operation_image_view)
    ImageButton mFavoriteTokenMoreOperationButton;

    @BindView(R.id.token_password_text_view)
    TextView mFavoriteTokenPasswordTextView;

    @BindView(R.id.token_label_text_view)
    TextView mFavoriteTokenLabelTextView;
    @BindView(R.id.token_expired_time_text_view)
    TextView mFavoriteTokenExpiredTimeTextView;
    @BindView(R.id.token_time_progress_bar)
    NumberProgressBar mFavoriteTokenNumberProgressBar;

    /**
     * Single shared manager that owns the local and cloud token lists and the stored favorite
     * digest; every lookup and save below goes through it.
     */
    protected MultiTokensManager mMobileTokenManager = MultiTokensManager.getInstance(AppContext.getInstance());
    /**
     * One list instance is handed to the adapter and later cleared and refilled in place, so the
     * adapter keeps seeing current data; index 0 always holds the favorite entry or a placeholder
     * when the list is non-empty.
     */
    protected LinkedList<BasicTokenAdapter.PinMobileToken> mTokenDataListForDisplay;
    protected BasicTokenAdapter mTokenAdapter;

    /**
     * Built from the favorite token's operation items each time the header is filled with valid
     * data.
     */
    protected QMUIBottomSheet mBottomListSheet;

    /**
     * Logo URL last handed to Glide for the header, kept so the same image is not reloaded on
     * every redraw; reset in the no-data style so the next valid token loads its logo again.
     */
    private String mLatestFavoriteTokenLogoUrl = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the layout and binds the annotated views, which must happen before any view
        // field is used.
        View view = inflater.inflate(R.layout.fragment_tokens_main, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The data is prepared before the views are set up because the adapter is built over
        // mTokenDataListForDisplay, which updateMobileTokenData creates.
        super.onViewCreated(view, savedInstanceState);

        //1.prepare data source
        updateMobileTokenData();

        //2.init view properties
        initViewProperties(view);
    }

    /**
     * Wires the adapter, the refresh behaviour, the layout and the scroll callbacks that show or
     * hide the favorite header, then sets the password font.
     */
    protected void initViewProperties(View view) {
        mTokenAdapter = new LocalTokenAdapter(getActivityComp(), mTokenDataListForDisplay, this);

        //1.for swipe refresh header
        mTokenRecyclerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Only pull-to-refresh is used; paging has nothing to load, so onLoadMore below is left
        // empty.
        mTokenRecyclerView.setLoadingMoreEnabled(false);
        mTokenRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // With the cloud service off there is nothing to fetch, so the refresh spinner is
                // ended at once.
                if (!SharedPreferenceHelper.isCloudTokenServiceEnabled()) {
                    mTokenRecyclerView.refreshComplete();
                    return;
                }

                // Stays true while the cloud request is in flight and is set back to false once
                // the result has been handled on the main thread.
                sSkipUpdateView = true;
                LogHelper.d("SwipeRefreshLayout onRefresh");

                //如果开启了云端令牌服务，更新所有的云端令牌
                AsyncTaskService
                        .getInstance()
                        .getTokenInfosAndUpdateLocalTokens(
                                getActivityComp(),
                                SharedPreferenceHelper.getCloudTokenRequestSessionId(),
                                SharedPreferenceHelper.getLocalPIN()
                        )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> {
                            LogHelper.d("getTokenInfos: " + result);

                            // A success that carries no result is handled as a failure, so the
                            // stored cloud tokens are never replaced with nothing.
                            if (result.isSuccess() && result.getResult() != null) {
                                SharedPreferenceHelper.saveCloudTokens(result.getResult());
                                // Rebuilds the manager's cloud list from the tokens just saved.
                                mMobileTokenManager.refreshCloudTokenList();
                            } else {
                                showFailedTipDialogAndDismissInDelayTime(result.getReadableMsg(), 2000);
                            }

                            // Runs on both the success and the failure branch, so the spinner
                            // always stops once a result arrives.
                            mTokenRecyclerView.refreshComplete();
                            sSkipUpdateView = false;
                        });

            }

            @Override
            public void onLoadMore() {

            }
        });

        // Vertical list, 16 spacing between items, no focus grabbing by children, so taps reach
        // the rows.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivityComp());
        mTokenRecyclerView.setLayoutManager(layoutManager);
        mTokenRecyclerView.addItemDecoration(new SpacesItemDecoration(16));
        mTokenRecyclerView.setFocusableInTouchMode(false);
        mTokenRecyclerView.setSelected(true);
        mTokenRecyclerView.setAdapter(mTokenAdapter);

        mTokenRecyclerView.setIRecycleViewScrollListener(new DKRecyclerView.IRecycleViewScrollListener() {
            @Override
            public void onFirstViewUnNormal() {
                // Shows the header only when there is at least one token, so an empty list never
                // reveals a blank header.
                if (mMobileTokenManager.hasToken() && mFavoriteTokenContainer.getVisibility() != View.VISIBLE) {
                    mFavoriteTokenContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFirstViewNormal() {
                // The visibility is checked before it is set, which skips redundant layout passes
                // during scrolling.
                if (mFavoriteTokenContainer.getVisibility() != View.GONE) {
                    mFavoriteTokenContainer.setVisibility(View.GONE);
                }
            }
        });

        //2.equal-width font for token password
        Typeface fontFace = Typeface.createFromAsset(getContext().getAssets(), "fzltcxhjt.TTF");
        // The font comes from the app's assets and is applied only to the header password.
        mFavoriteTokenPasswordTextView.setTypeface(fontFace);

    }

    @Override
    public void onStart() {
        super.onStart();

        // The cloud list is refreshed before the first redraw so the rows and flags reflect the
        // stored cloud tokens.
        mMobileTokenManager.refreshCloudTokenList();//刷新云端令牌列表
        onUpdateViewsWithTime();
    }

    @Override
    void onUpdateViewsWithTime() {
        checkFavoriteToken();

        if (mMobileTokenManager.hasToken()) {
            updateAllTokenDataToView();
            // The header reads index 0 of the freshly rebuilt list, so it must run after
            // updateAllTokenDataToView.
            updateFavoriteTokenDataToBackupView();
        } else {
            // With no tokens the header is hidden; the list is still rebuilt so it drops any old
            // rows.
            mFavoriteTokenContainer.setVisibility(View.GONE);
            updateAllTokenDataToView();
        }

    }

    /**
     * Ensures a favorite exists when local tokens exist: if the stored favorite no longer resolves
     * to a token, the first local token is promoted. Example: favorite deleted, local tokens [A,
     * B], so A's digest is saved as the new favorite. With no local tokens nothing is saved.
     */
    private void checkFavoriteToken() {
        MobileTokenWrapper favoriteTokenWrapper = mMobileTokenManager.getFavoriteTokenWrapper();
        if (favoriteTokenWrapper.isTargetValid()) {
            return;
        }

        List<MobileToken> localTokenList = mMobileTokenManager.getLocalTokenList();
        if (localTokenList.size() >= 1) {
            favoriteTokenWrapper = new MobileTokenWrapper(localTokenList.get(0));
            // The save is synchronous so that updateMobileTokenData, called right after in the
            // same redraw, already sees the new favorite.
            mMobileTokenManager.syncSaveFavoriteTokenInfo(favoriteTokenWrapper.getDigest());
        }
    }

    /**
     * Tapping the header password copies the favorite, which is always the first display entry.
     */
    @OnClick(R.id.token_password_text_view)
    public void onPasswordClicked() {
        //点击复制密码
        if (mTokenDataListForDisplay != null && mTokenDataListForDisplay.size() > 0) {
            copyPasswordToPasteBoard(mTokenDataListForDisplay.getFirst());
        }
    }

    /**
     * Copies the raw password field, not the displayed passwordDesc text. Expired tokens are
     * skipped without any message, and a detached fragment (null context) is ignored.
     */
    protected void copyPasswordToPasteBoard(BasicTokenAdapter.PinMobileToken pinToken) {
        if (pinToken == null) {
            return;
        }

        //点击后复制未隐藏过的数字密码
        if (!pinToken.isExpired && getContext() != null) {
            ClipboardManager cm = (ClipboardManager) (getContext().getSystemService(Context.CLIPBOARD_SERVICE));
            cm.setText(pinToken.password);
            showSuccessTipDialogAndDismissInDelayTime(getContext().getString(R.string.msg_copy_token_password_success), 1500);
        }

    }

    /**
     * Rebuilds the header's bottom sheet from string resource IDs. Each item's tag is its resource
     * ID as a decimal string, which onClick parses back to choose the action. A null array leaves
     * the previous sheet in place.
     */
    public void initListPopup(int[] itemStrResIds) {

        if (getContext() == null) {
            return;
        }

        if (itemStrResIds != null) {
            List<String> list = new ArrayList<>();
            for (int resId : itemStrResIds) {
                list.add(getContext().getString(resId));
            }

            QMUIBottomSheet.BottomListSheetBuilder builder =
                    new QMUIBottomSheet.BottomListSheetBuilder(getContext());
            for (int resId : itemStrResIds) {
                // The tag is the decimal text of the resource ID, so a string resource ID of
                // 2131755100 would be stored as "2131755100".
                builder.addItem(getContext().getString(resId), "" + resId);
            }
            builder.setOnSheetItemClickListener(this);

            mBottomListSheet = builder.build();
        }
    }

    @OnClick(R.id.token_more_operation_image_view)
    public void showMoreOperationBottomSheetDialog() {
        if (!mBottomListSheet.isShowing()) {
            mBottomListSheet.show();
        }
    }

    @Override
    public void onClick(QMUIBottomSheet dialog, View itemView, int position, String tag) {
        if (mTokenDataListForDisplay == null || mTokenDataListForDisplay.size() <= 0) {
            return;
        }

        int itemTag = -1;
        try {
            // A tag that does not parse leaves itemTag at -1, which falls to the default branch
            // and does nothing.
            itemTag = Integer.parseInt(tag);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        switch (itemTag) {
            // The local and both-sides variants share one handler, because onActionDelete chooses
            // local or cloud deletion from the token's hasRelateCloudToken flag; the label cases
            // below work the same way.
            case R.string.title_delete_token_in_local:
            case R.string.title_delete_token_both:
                onActionDelete(mTokenDataListForDisplay.getFirst());
                break;

            case R.string.title_sync_to_cloud:
                onActionSyncToCloud(mTokenDataListForDisplay.getFirst());
                break;

            case R.string.title_modify_token_label_in_local:
            case R.string.title_modify_token_label_both:
                onActionModifyLabel(mTokenDataListForDisplay.getFirst());
                break;

            default:
                break;
        }

        //最后不要忘记关闭BottomSheet
        dialog.dismiss();
    }

    /**
     * Copies the first display entry into the header views. A placeholder entry (isDataValid
     * false) switches the header to its no-data style.
     */
    private void updateFavoriteTokenDataToBackupView() {
        if (mTokenDataListForDisplay == null || mTokenDataListForDisplay.size() <= 0) {
            return;
        }

        BasicTokenAdapter.PinMobileToken pinToken = mTokenDataListForDisplay.getFirst();
        if (pinToken.isDataValid) {
            // Sets every field visible first; the progress bar and flag visibility set below then
            // override it, so this call has to stay before them.
            changeFavoriteTokenContainerToNormalStyle();

            mFavoriteTokenSerialTextView.setText(pinToken.serialDesc);
            mFavoriteTokenPasswordTextView.setText(pinToken.passwordDesc);
            mFavoriteTokenLabelTextView.setText(pinToken.labelDesc);
            mFavoriteTokenExpiredTimeTextView.setText(pinToken.expireTimeDesc);
            mFavoriteTokenExpiredTimeTextView.setTextColor(pinToken.expireTimeDescColor);

            // The bar counts the seconds left in the current step: with timeStep 30 and leftTime
            // 12 it shows 12 of 30 followed by " s".
            mFavoriteTokenNumberProgressBar.setMax(pinToken.timeStep);
            mFavoriteTokenNumberProgressBar.setProgress(pinToken.leftTime);
            mFavoriteTokenNumberProgressBar.setSuffix(" s");//控制进度文本的显示
            boolean visible =  !pinToken.isExpired && !pinToken.isMarkedAsInvalid;
            // INVISIBLE rather than GONE keeps the header layout from shifting when a token
            // expires.
            mFavoriteTokenNumberProgressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

            // The cloud flag outranks the new flag; at most one of the two is shown.
            if (pinToken.hasRelateCloudToken) {
                mFavoriteTokenCloudFlagImageView.setVisibility(View.VISIBLE);
                mFavoriteTokenNewFlagTextView.setVisibility(View.INVISIBLE);
            } else if (pinToken.isNew) {
                mFavoriteTokenCloudFlagImageView.setVisibility(View.INVISIBLE);
                mFavoriteTokenNewFlagTextView.setVisibility(View.VISIBLE);
            } else {
                mFavoriteTokenCloudFlagImageView.setVisibility(View.INVISIBLE);
                mFavoriteTokenNewFlagTextView.setVisibility(View.INVISIBLE);
            }

            tryUpdateFavoriteTokenLogo(pinToken.tokenLogoDownloadUrl);

            //init list popup
            initListPopup(pinToken.operationItemStrResIds);
        } else {
            changeFavoriteTokenContainerToNoDataStyle();
        }

    }

    /**
     * Skips Glide when the URL matches the last one loaded, ignoring case, because this runs on
     * every timed redraw. Glide shows the default logo while loading, on error and when the URL is
     * null.
     */
    private void tryUpdateFavoriteTokenLogo(String tokenLogoDownloadUrl) {
        if (mLatestFavoriteTokenLogoUrl.equalsIgnoreCase(tokenLogoDownloadUrl)) {
            return;
        }
        mLatestFavoriteTokenLogoUrl = tokenLogoDownloadUrl;

        Glide.with(this)
                .load(tokenLogoDownloadUrl)
                .error(R.mipmap.default_logo)        //加载失败
                .placeholder(R.mipmap.default_logo)   //加载成功前显示的图片
                .fallback(R.mipmap.default_logo)     //url为空的时候,显示的图片
                .into(mFavoriteTokenLogoImageView);
    }

    /**
     * Shows the data views and hides the no-data alert; the flags and the logo are left to the
     * caller, which sets them per token.
     */
    private void changeFavoriteTokenContainerToNormalStyle() {
        mFavoriteTokenSerialTextView.setVisibility(View.VISIBLE);
        mFavoriteTokenMoreOperationButton.setVisibility(View.VISIBLE);

        mFavoriteTokenPasswordTextView.setVisibility(View.VISIBLE);
        mFavoriteTokenLabelTextView.setVisibility(View.VISIBLE);
        mFavoriteTokenExpiredTimeTextView.setVisibility(View.VISIBLE);

        mFavoriteTokenNumberProgressBar.setVisibility(View.VISIBLE);
        mNoFavoriteTokenAlertTextView.setVisibility(View.GONE);
    }

    /**
     * Hides every data view, shows the no-data alert and resets the logo together with its cached
     * URL, so a later valid token is loaded fresh.
     */
    private void changeFavoriteTokenContainerToNoDataStyle() {
        mFavoriteTokenNewFlagTextView.setVisibility(View.INVISIBLE);
        mFavoriteTokenCloudFlagImageView.setVisibility(View.INVISIBLE);
        mFavoriteTokenSerialTextView.setVisibility(View.INVISIBLE);
        mFavoriteTokenMoreOperationButton.setVisibility(View.INVISIBLE);

        mFavoriteTokenLogoImageView.setImageResource(R.mipmap.default_logo);
        mLatestFavoriteTokenLogoUrl = "";
        mFavoriteTokenPasswordTextView.setVisibility(View.INVISIBLE);
        mFavoriteTokenLabelTextView.setVisibility(View.INVISIBLE);
        mFavoriteTokenExpiredTimeTextView.setVisibility(View.INVISIBLE);
        mFavoriteTokenNumberProgressBar.setVisibility(View.INVISIBLE);

        mNoFavoriteTokenAlertTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Refills the shared list and then notifies the adapter, which holds that same list instance.
     */
    private void updateAllTokenDataToView() {

        //一.更新数据源
        updateMobileTokenData();

        //二.重新绑定数据
        if (mTokenAdapter != null) {
            // The adapter is null until initViewProperties has run, so this step is skipped during
            // the first data load.
            mTokenAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the display list in place: the manager's sorted tokens, each wrapped as a
     * PinMobileToken, with the favorite put in front. For example, a sorted list [A, B] with valid
     * favorite X gives [X, A, B]. With no tokens the list stays empty, so readers of the first
     * entry return early.
     */
    private void updateMobileTokenData() {
        Context context = getActivityComp();
        // Without an attached activity nothing is rebuilt and the old contents are kept.
        if (context == null) {
            return;
        }

        if (mTokenDataListForDisplay == null) {
            mTokenDataListForDisplay = new LinkedList<>();
        }
        // The list is cleared rather than replaced so the reference held by the adapter stays
        // valid.
        mTokenDataListForDisplay.clear();

        if (mMobileTokenManager.hasToken()) {
            LinkedList<MobileToken> sortedTokenList = mMobileTokenManager.getUnionSortedTokenList(true);
            for (int i = 0; i < sortedTokenList.size(); i++) {
                MobileToken token = sortedTokenList.get(i);
                BasicTokenAdapter.PinMobileToken pinToken = new BasicTokenAdapter.PinMobileToken(token, getContext());
                mTokenDataListForDisplay.add(pinToken);
            }

            //determine the top token
            MobileTokenWrapper topTokenWrapper = mMobileTokenManager.getFavoriteTokenWrapper();
            // When no favorite resolves, a no-data entry (constructed with false) still holds
            // index 0, so the header and the first-entry actions always read a favorite slot.
            if (topTokenWrapper.isTargetValid()) {
                mTokenDataListForDisplay.addFirst(
                        new BasicTokenAdapter.PinMobileToken(topTokenWrapper.getTarget(), getContext())
                );
            } else {
                mTokenDataListForDisplay.addFirst(
                        new BasicTokenAdapter.PinMobileToken(false)
                );
            }
        }
    }

    @Override
    public void onActionAddToFavorite(BasicTokenAdapter.PinMobileToken pinToken) {

        showProgressTipDialog();

        MobileToken token = mMobileTokenManager.findTokenByDigestAndSerialNumberInLocalTokens(
                pinToken.digestDesc, pinToken.serialNumber);

        MobileTokenWrapper tokenWrapper = new MobileTokenWrapper(token);

        if (tokenWrapper.isTargetValid()) {

            // Already the favorite: a success tip is shown and nothing is saved.
            if (tokenWrapper.isFavoriteToken()) {
                showSuccessTipDialogAndDismissInDelayTime(getContext().getString(R.string.msg_already_top_token), 1500);
                dismissProgressTipDialog();
            } else {
                mMobileTokenManager.asyncSaveFavoriteTokenInfo(tokenWrapper.getDigest())
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(dkMsg -> {
                            dismissProgressTipDialog();
                            if (dkMsg.isSuccess()) {
                                doAfterShowSuccessTipDialog(2000, null);
                            } else {
                                showFailedTipDialogAndDismissInDelayTime(2000);
                            }
                        });
            }
        } else {
            CloudToken cloudToken = mMobileTokenManager.findTokenByDigestAndSerialNumberInCloudTokens(
                    pinToken.digestDesc, pinToken.serialNumber);

            // Each flatMap passes a failed message straight through with Observable.just, so the
            // subscriber receives the first failure and later steps are skipped.
            if (new MobileTokenWrapper(cloudToken).isTargetValid()) {
                mMobileTokenManager.activateByCloudToken(cloudToken)
                        .subscribeOn(Schedulers.computation())
                        .flatMap(dkMsg -> dkMsg.isSuccess() ? mMobileTokenManager.asyncSaveFavoriteTokenInfo(cloudToken.getDigest()) : Observable.just(dkMsg))
                        .flatMap(dkMsg -> dkMsg.isSuccess() ? mMobileTokenManager.asyncSaveFavoriteTokenInfo(cloudToken.getDigest()) : Observable.just(dkMsg))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(dkMsg -> {
                            dismissProgressTipDialog();

                            if (dkMsg.isSuccess()) {
                                showSuccessTipDialogAndDismissInDelayTime(1000);
                            } else {
                                showFailedTipDialogAndDismissInDelayTime(1000);
                            }
                        });
            } else {
                dismissProgressTipDialog();
            }
        }
    }

    @Override
    public void onActionModifyLabel(BasicTokenAdapter.PinMobileToken pinToken) {
        if (pinToken.hasRelateCloudToken) {
            CloudToken token = mMobileTokenManager.findTokenByDigestAndSerialNumberInCloudTokens(
                    pinToken.digestDesc, pinToken.serialNumber);
            if (token != null) {
                promptLabelSettingDialog(token);
            }
        } else {
            MobileToken token = mMobileTokenManager.findTokenByDigestAndSerialNumberInLocalTokens(
                    pinToken.digestDesc, pinToken.serialNumber);
            if (token != null) {
                promptLabelSettingDialog(token);
            }
        }
    }

    @Override
    public void onActionSyncToCloud(BasicTokenAdapter.PinMobileToken pinToken) {

        if (pinToken.hasRelateCloudToken) {
            UIHelper.showShortToast(getActivityComp(), getString(R.string.alert_msg_token_is_in_cloud));
            return;
        }

        if (SharedPreferenceHelper.isCloudTokenServiceEnabled()) {
            MobileTokenWrapper tokenWrapper = mMobileTokenManager.findTokenWrapperByDigestAndSerialNumberInLocalTokens(
                    pinToken.digestDesc, pinToken.serialNumber);
            if (tokenWrapper.canSyncToCloud()) {
                // A token that passes canSyncToCloud but no longer resolves to a local token is
                // left without any message.
                if (tokenWrapper.isTargetValid()) {
                    showProgressTipDialog();

                    // The local token is converted into a cloud token and uploaded with the
                    // session id and the local PIN.
                    CloudToken cloudToken = MobileTokenWrapper.convertToCloudToken(tokenWrapper.getTarget());

                    AsyncTaskService.getInstance()
                            .backupToken(SharedPreferenceHelper.getCloudTokenRequestSessionId(), SharedPreferenceHelper.getLocalPIN(), cloudToken)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(msg -> {
                                dismissProgressTipDialog();
                                if (msg.isSuccess()) {
                                    doAfterShowSuccessTipDialog(1000, () -> {
                                        // Refreshes the list after the tip closes so the token can
                                        // show its new cloud state.
                                        mTokenRecyclerView.refresh();
                                    });
                                } else {
                                    showFailedTipDialogAndDismissInDelayTime(1000);
                                }
                            });
                }
            } else {
                UIHelper.showLongToast(getActivityComp(), getString(R.string.alert_msg_can_not_sync_to_cloud));
            }
        } else {
            // With the cloud service disabled the user can open the cloud token settings screen or
            // dismiss the dialog.
            promptCloudTokenSettingDialog(new ICloudTokenSettingAction() {
                @Override
                public void onSettingAction(QMUIDialog dialog) {
                    dialog.dismiss();
                    UIHelper.startCloudTokenSettingActivity(getContextComp());
                }

                @Override
                public void onCancelAction(QMUIDialog dialog) {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onActionDelete(BasicTokenAdapter.PinMobileToken pinToken) {
        if (pinToken.hasRelateCloudToken) {
            CloudToken token = mMobileTokenManager.findTokenByDigestAndSerialNumberInCloudTokens(
                    pinToken.digestDesc, pinToken.serialNumber);
            if (token != null) {
                promptDeleteDialog(token);
            }
        } else {
            MobileToken token = mMobileTokenManager.findTokenByDigestAndSerialNumberInLocalTokens(
                    pinToken.digestDesc, pinToken.serialNumber);
            if (token != null) {
                promptDeleteDialog(token);
            }
        }
    }

    public void promptDeleteDialog(CloudToken cloudToken) {
        // The cloud copy is deleted first; the local copy is removed only after the server reports
        // success, so a failed request leaves both copies in place.
        promptDeleteDialog(R.string.title_delete_token_both,
                R.string.alert_msg_delete_token_in_local_and_cloud_at_same_time, dialog -> {
                    dialog.dismiss();

                    showProgressTipDialog();

                    AsyncTaskService.getInstance()
                            .deleteToken(SharedPreferenceHelper.getCloudTokenRequestSessionId(), cloudToken.getDigest())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(dkMsg -> {
                                LogHelper.d("result delete in cloud:" + dkMsg);
                                if (dkMsg.isSuccess()) {
                                    // The local match uses the cloud token's digest and serial,
                                    // the same pair used when looking tokens up from rows.
                                    MobileToken token = mMobileTokenManager.findTokenByDigestAndSerialNumberInLocalTokens(
                                            cloudToken.getDigest(), cloudToken.getSerial());
                                    if (token != null) {
                                        mMobileTokenManager.deleteLocalToken(token)
                                                .subscribeOn(Schedulers.computation())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(deleteResult -> {
                                                    LogHelper.d("result:" + deleteResult);
                                                    MobileTokenWrapper tokenWrapper = new MobileTokenWrapper(token);
                                                    // When the deleted token was the favorite, the
                                                    // stored favorite digest is cleared so the next
                                                    // redraw's checkFavoriteToken promotes another local
                                                    // token.
                                                    if (tokenWrapper.isFavoriteToken()) {
                                                        SharedPreferenceHelper.saveTopMobileTopDigest("");
                                                    }

                                                    dismissProgressTipDialog();
                                                    sSkipUpdateView = false;
                                                    // The list is scrolled to the top and refreshed so
                                                    // the header and the first row show the new
                                                    // favorite.
                                                    mTokenRecyclerView.scrollToPosition(0);
                                                    mTokenRecyclerView.refresh();

                                                    if (deleteResult.isSuccess()) {
                                                        doAfterShowSuccessTipDialog(2000, () -> {
                                                            updateAllTokenDataToView();
                                                        });
                                                    } else {
                                                        doAfterShowFailedTipDialog(2000, () -> {
                                                            updateAllTokenDataToView();
                                                        });
                                                    }
                                                });
                                    } else {
                                        // A token that existed only in the cloud has no local
                                        // copy, so the cloud deletion alone counts as success.
                                        dismissProgressTipDialog();
                                        sSkipUpdateView = false;
                                        mTokenRecyclerView.scrollToPosition(0);
                                        mTokenRecyclerView.refresh();

                                        doAfterShowSuccessTipDialog(1000, () -> {
                                            updateAllTokenDataToView();
                                        });
                                    }
                                } else {
                                    doAfterShowFailedTipDialog(2000, () -> {
                                        updateAllTokenDataToView();
                                    });
                                }
                            });
                });
    }

    public void promptDeleteDialog(MobileToken token) {
        // Deletes only the local copy, then clears the favorite if it was this token, and redraws
        // after the tip whatever the result.
        promptDeleteDialog(R.string.title_delete_token_in_local,
                R.string.alert_msg_delete_token_in_local, dialog -> {
                    dialog.dismiss();

                    showProgressTipDialog();

                    mMobileTokenManager.deleteLocalToken(token)
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(result -> {
                                LogHelper.d("result:" + result);

                                MobileTokenWrapper tokenWrapper = new MobileTokenWrapper(token);
                                // The wrapper is checked after the deletion, and the favorite is
                                // cleared on success or failure alike.
                                if (tokenWrapper.isFavoriteToken()) {
                                    SharedPreferenceHelper.saveTopMobileTopDigest("");
                                }

                                dismissProgressTipDialog();
                                sSkipUpdateView = false;
                                if (result.isSuccess()) {
                                    doAfterShowSuccessTipDialog(2000, () -> {
                                        updateAllTokenDataToView();
                                    });
                                } else {
                                    doAfterShowFailedTipDialog(2000, () -> {
                                        updateAllTokenDataToView();
                                    });
                                }
                            });
                });
    }

    public void promptLabelSettingDialog(final CloudToken cloudToken) {
        // Renames a cloud-linked token by uploading a changed copy, then mirrors the label onto
        // the matching local token once the server accepts it. An empty label only shows a toast
        // and keeps the dialog open.
        promptLabelSettingDialog(R.string.title_modify_token_label_both, (charSequence, dialog) -> {
            if (TextUtils.isEmpty(charSequence)) {
                UIHelper.showShortToast(getActivityComp(), getString(R.string.msg_error_input_token_label_invalid));

            } else {
                // A deep clone is edited so the cached cloud token keeps its old label unless the
                // upload succeeds.
                CloudToken updatedCloudToken = cloudToken.deepClone();
                updatedCloudToken.setLabel(charSequence.toString());

                showProgressTipDialog();


                AsyncTaskService.getInstance()
                        .backupToken(SharedPreferenceHelper.getCloudTokenRequestSessionId(), SharedPreferenceHelper.getLocalPIN(), updatedCloudToken)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(dkMsg -> {
                            dismissProgressTipDialog();

                            if (dkMsg.isSuccess()) {
                                MobileTokenWrapper tokenWrapper = new MobileTokenWrapper(cloudToken);

                                MobileToken token = mMobileTokenManager.findTokenByDigestAndSerialNumberInLocalTokens(tokenWrapper.getDigest(), tokenWrapper.getSerial());
                                if (token != null) {
                                    // Only the local token is updated here; the cloud list itself
                                    // changes when it is next refreshed from the server.
                                    mMobileTokenManager.updateLocalTokenLabel(token, charSequence);
                                }

                                mTokenRecyclerView.refresh();
                                onUpdateViewsWithTime();
                                doAfterShowSuccessTipDialog(1000, null);
                            } else {
                                showFailedTipDialogAndDismissInDelayTime(1000);
                            }
                        });

                // The dialog closes as soon as the request is sent; the result arrives later as a
                // tip.
                dialog.dismiss();
            }
        });
    }

    public void promptLabelSettingDialog(final MobileToken token) {
        // Renames a local token synchronously. A failed save shows a toast; a successful one
        // redraws at once. An empty label keeps the dialog open, and any other input closes it
        // whatever the outcome.
        promptLabelSettingDialog(R.string.title_modify_token_label_in_local, (charSequence, dialog) -> {
            if (TextUtils.isEmpty(charSequence)) {
                UIHelper.showShortToast(getActivityComp(), getString(R.string.msg_error_input_token_label_invalid));
            } else {
                boolean result = mMobileTokenManager.updateLocalTokenLabel(token, charSequence);
                if (!result) {
                    UIHelper.showShortToast(getActivityComp(), getString(R.string.msg_error_save_failed));
                } else {
                    onUpdateViewsWithTime();
                    doAfterShowSuccessTipDialog(1000, null);
                }

                dialog.dismiss();
            }
        });
    }

}
