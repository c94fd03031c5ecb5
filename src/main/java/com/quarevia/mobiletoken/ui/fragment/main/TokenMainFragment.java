/*
 * Drives the main token screen: a card for one favourite token, the token list below it,
 * pull-to-refresh from the cloud, and a bottom sheet of actions for the favourite. Each time-based
 * update runs onUpdateViewsWithTime, which first makes sure a favourite is chosen and then redraws
 * the card and rebuilds the action sheet from the favourite's menu ids. A tap on the password
 * copies it to the clipboard. Sheet item tags are mapped back from string-resource ids to delete,
 * relabel or sync actions. The favourite is read again from the token manager on each use.
 */
package com.quarevia.mobiletoken.ui.fragment.main;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.bean.MobileToken;
import com.quarevia.mobiletoken.bean.wrapper.MobileTokenWrapper;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.ui.fragment.base.BaseTokenListFragment;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TokenMainFragment extends BaseTokenMainTokenListFragment implements QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener {
    /**
     * initListPopup rebuilds this on every redraw of a valid favourite.
     * showMoreOperationBottomSheetDialog relies on it having been built at least once.
     */
    protected QMUIBottomSheet mBottomListSheet;
    /**
     * URL of the logo last handed to Glide, used to skip loading the same image on each update. It
     * starts empty and is reset to empty when the card shows no data.
     */
    protected String mLatestFavoriteTokenLogoUrl = "";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTokenMainSmartRefreshContainer.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshLayout) {
                // Without the cloud service there is nothing to fetch, so the refresh is finished
                // at once; otherwise the refresh indicator would stay on screen.
                if (!SharedPreferenceHelper.isCloudTokenServiceEnabled()) {
                    mTokenMainSmartRefreshContainer.finishRefresh();
                    return;
                }

                // sSkipUpdateView stays raised while the remote update runs and is lowered on the
                // main thread once a result arrives.
                sSkipUpdateView = true;
                LogHelper.d("SwipeRefreshLayout onRefresh");

                updateTokenCacheFromRemote()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> {
                            // A failure tip appears only when the call failed and returned no
                            // result. A failure that still carries a result ends the refresh
                            // without a message.
                            if (!result.isSuccess() && result.getResult() == null) {
                                showFailedTipDialogAndDismissInDelayTime(result.getReadableMsg(), 2000L);
                            }
                            mTokenMainSmartRefreshContainer.finishRefresh();
                            sSkipUpdateView = false;
                        });
            }
        });
    }

    @OnClick(R.id.token_password_text_view)
    public void onPasswordClicked() {
        // getFavoriteTokenData never returns null. Without a valid favourite it returns a
        // placeholder with isDataValid false, and the tap does nothing.
        BaseTokenListFragment.BasicTokenAdapter.PinMobileToken pinMobileToken = getFavoriteTokenData();
        if (pinMobileToken.isDataValid) {
            copyPasswordToPasteBoard(pinMobileToken);
        }
    }

    /**
     * Checks run in order. A null token does nothing, and a token marked invalid shows a
     * one-second failure tip. An expired token, or a fragment with no context, copies nothing and
     * shows no message.
     */
    protected void copyPasswordToPasteBoard(BaseTokenListFragment.BasicTokenAdapter.PinMobileToken pinToken) {
        if (pinToken == null) {
            return;
        }
        if (pinToken.isMarkedAsInvalid) {
            showFailedTipDialogAndDismissInDelayTime(getString(R.string.msg_invalid_alert), 1000L);
            return;
        }
        if (!pinToken.isExpired && getContext() != null) {
            ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setText(pinToken.password);
            showSuccessTipDialogAndDismissInDelayTime(
                    getContext().getString(R.string.msg_copy_token_password_success),
                    1500L);
        }
    }

    @OnClick(R.id.token_more_operation_image_view)
    public void showMoreOperationBottomSheetDialog() {
        // The isShowing guard stops a second tap from showing the sheet again while it is open.
        if (!mBottomListSheet.isShowing()) {
            mBottomListSheet.show();
        }
    }

    /**
     * Builds a fresh bottom sheet from string resource ids. Each id's text becomes the item title,
     * and the id written in decimal becomes the tag that onClick parses back. A null array leaves
     * the previous sheet in place.
     */
    public void initListPopup(int[] menuItemListIds) {
        if (getContext() == null) {
            return;
        }
        if (menuItemListIds != null) {
            List<String> itemTitles = new ArrayList<>();
            for (int val : menuItemListIds) {
                itemTitles.add(getContext().getString(val));
            }
            QMUIBottomSheet.BottomListSheetBuilder builder = new QMUIBottomSheet.BottomListSheetBuilder(getContext());
            for (int val : menuItemListIds) {
                builder.addItem(getContext().getString(val), "" + val);
            }
            builder.setOnSheetItemClickListener(TokenMainFragment.this);
            mBottomListSheet = builder.build();
        }
    }

    /**
     * 处理底部菜单的条目点击事件
     */
    @Override
    public void onClick(QMUIBottomSheet dialog, View itemView, int position, String tag) {
        // If the favourite became invalid while the sheet was open, the tap is ignored and the
        // sheet is closed.
        if (!getFavoriteTokenData().isDataValid) {
            dialog.dismiss();
            return;
        }
        // A tag that does not parse stays -1, which matches no case and falls to default, so the
        // sheet just closes.
        int tagInt = -1;
        try {
            tagInt = Integer.parseInt(tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (tagInt) {
            case R.string.title_delete_token_both:
            case R.string.title_delete_token_in_local:
                onActionDelete(getFavoriteTokenData());
                break;
            case R.string.title_modify_token_label_both:
            case R.string.title_modify_token_label_in_local:
                onActionModifyLabel(getFavoriteTokenData());
                break;
            case R.string.title_sync_to_cloud:
                onActionSyncToCloud(getFavoriteTokenData());
                break;
            default:
                break;
        }
        dialog.dismiss();
    }

    @Override
    protected void onUpdateViewsWithTime() {
        // A favourite is chosen before the card is drawn, so the first update after the favourite
        // becomes invalid already shows a replacement.
        checkFavoriteToken();
        if (mMobileTokenManager.hasToken()) {
            updateDataToView(getFavoriteTokenData());
            mFavoriteTokenContainer.setVisibility(View.VISIBLE);
            mTokenRecyclerView.setVisibility(View.VISIBLE);
            mTokenEmptyView.setVisibility(View.INVISIBLE);
        } else {
            mFavoriteTokenContainer.setVisibility(View.INVISIBLE);
            mTokenRecyclerView.setVisibility(View.INVISIBLE);
            mTokenEmptyView.setVisibility(View.VISIBLE);
        }
        super.onUpdateViewsWithTime();
    }

    /**
     * If the stored favourite no longer points at a valid token, the first local token is saved as
     * the favourite by its digest. With no local tokens, the favourite stays unset.
     */
    private void checkFavoriteToken() {
        MobileTokenWrapper favoriteTokenWrapper = mMobileTokenManager.getFavoriteTokenWrapper();
        if (favoriteTokenWrapper.isTargetValid()) {
            return;
        }
        List<MobileToken> localTokenList = mMobileTokenManager.getLocalTokenList();
        if (localTokenList.size() >= 1) {
            MobileTokenWrapper firstTokenWrapper = new MobileTokenWrapper(localTokenList.get(0));
            mMobileTokenManager.syncSaveFavoriteTokenInfo(firstTokenWrapper.getDigest());
        }
    }

    /**
     * Builds a new PinMobileToken on each call from the manager's current favourite, so every
     * caller works on the manager's state at that moment. An invalid favourite yields a
     * placeholder with isDataValid false.
     */
    private BaseTokenListFragment.BasicTokenAdapter.PinMobileToken getFavoriteTokenData() {
        MobileTokenWrapper favoriteTokenWrapper = mMobileTokenManager.getFavoriteTokenWrapper();
        return favoriteTokenWrapper.isTargetValid() ?
                new BaseTokenListFragment.BasicTokenAdapter.PinMobileToken(favoriteTokenWrapper.getTarget(), getContext()) :
                new BaseTokenListFragment.BasicTokenAdapter.PinMobileToken(false);
    }

    private void updateDataToView(BaseTokenListFragment.BasicTokenAdapter.PinMobileToken pinMobileToken) {
        if (pinMobileToken.isDataValid) {
            // The normal style makes the progress bar visible, so the expired check further down
            // must come after it to hide the bar again.
            changeFavoriteTokenContainerToNormalStyle();
            mFavoriteTokenSerialTextView.setText(pinMobileToken.serialDesc);
            mFavoriteTokenPasswordTextView.setText(pinMobileToken.passwordDesc);
            mFavoriteTokenLabelTextView.setText(pinMobileToken.labelDesc);
            mFavoriteTokenExpiredTimeTextView.setText(pinMobileToken.expireTimeDesc);
            mFavoriteTokenExpiredTimeTextView.setTextColor(pinMobileToken.expireTimeDescColor);
            // The bar's maximum is the token's time step and its value is the seconds left. For
            // example, a step of 30 with 12 seconds left draws the bar 12/30 full with an " s"
            // suffix.
            mFavoriteTokenNumberProgressBar.setMax(pinMobileToken.timeStep);
            mFavoriteTokenNumberProgressBar.setProgress(pinMobileToken.leftTime);
            mFavoriteTokenNumberProgressBar.setSuffix(" s");
            mFavoriteTokenNumberProgressBar.setVisibility(pinMobileToken.isExpired ? View.INVISIBLE : View.VISIBLE);
            // The cloud flag wins: a token that is both cloud-linked and new shows only the cloud
            // flag.
            if (pinMobileToken.hasRelateCloudToken) {
                mFavoriteTokenCloudFlagImageView.setVisibility(View.VISIBLE);
                mFavoriteTokenNewFlagTextView.setVisibility(View.INVISIBLE);
            } else if (pinMobileToken.isNew) {
                mFavoriteTokenCloudFlagImageView.setVisibility(View.INVISIBLE);
                mFavoriteTokenNewFlagTextView.setVisibility(View.VISIBLE);
            } else {
                mFavoriteTokenCloudFlagImageView.setVisibility(View.INVISIBLE);
                mFavoriteTokenNewFlagTextView.setVisibility(View.INVISIBLE);
            }
            tryUpdateFavoriteTokenLogo(pinMobileToken.tokenLogoDownloadUrl);
            initListPopup(pinMobileToken.operationItemStrResIds);
        } else {
            changeFavoriteTokenContainerToNoDataStyle();
        }
    }

    private void tryUpdateFavoriteTokenLogo(String logoUrl) {
        // equalsIgnoreCase skips the load when the URL is unchanged, so a ticking update does not
        // restart the image load every time.
        if (mLatestFavoriteTokenLogoUrl.equalsIgnoreCase(logoUrl)) {
            return;
        }
        mLatestFavoriteTokenLogoUrl = logoUrl;
        // The default logo is shown while loading, after a load error, and when the URL is null.
        Glide.with(this)
                .load(logoUrl)
                .error(R.mipmap.default_logo)
                .placeholder(R.mipmap.default_logo)
                .fallback(R.mipmap.default_logo)
                .into(mFavoriteTokenLogoImageView);
    }

    /**
     * Restores the views that the no-data style hides. The new and cloud flags are left to
     * updateDataToView, which sets them right after.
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
     * Hides every data view and shows the no-favourite alert. INVISIBLE keeps the space these
     * views take in the card, unlike the alert's GONE in the normal style.
     */
    private void changeFavoriteTokenContainerToNoDataStyle() {
        mFavoriteTokenNewFlagTextView.setVisibility(View.INVISIBLE);
        mFavoriteTokenCloudFlagImageView.setVisibility(View.INVISIBLE);
        mFavoriteTokenSerialTextView.setVisibility(View.INVISIBLE);
        mFavoriteTokenMoreOperationButton.setVisibility(View.INVISIBLE);
        // The logo view is reset to the default and the remembered URL is cleared, so the same URL
        // returning later is loaded again.
        mFavoriteTokenLogoImageView.setImageResource(R.mipmap.default_logo);
        mLatestFavoriteTokenLogoUrl = "";
        mFavoriteTokenPasswordTextView.setVisibility(View.INVISIBLE);
        mFavoriteTokenLabelTextView.setVisibility(View.INVISIBLE);
        mFavoriteTokenExpiredTimeTextView.setVisibility(View.INVISIBLE);
        mFavoriteTokenNumberProgressBar.setVisibility(View.INVISIBLE);
        mNoFavoriteTokenAlertTextView.setVisibility(View.VISIBLE);
    }
}
