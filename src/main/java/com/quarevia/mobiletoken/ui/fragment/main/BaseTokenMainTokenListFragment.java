/*
 * Base for the main token list screen: builds display rows from the manager's token list and
 * handles the adapter's per-row actions. Each action looks up the row's token by digest and serial
 * number, among cloud tokens when the row has a related cloud token and among local tokens
 * otherwise, then favourites, relabels, backs up or deletes it. Actions that reach the server
 * chain an AsyncTaskService call with updateTokenCacheFromRemote, so the saved cloud list and the
 * manager are refreshed before the result is shown. The adapter holds the same list object, so
 * refreshing means refilling that list and then notifying the adapter.
 */
package com.quarevia.mobiletoken.ui.fragment.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.api.AsyncTaskResult;
import com.quarevia.mobiletoken.api.AsyncTaskService;
import com.quarevia.mobiletoken.bean.CloudToken;
import com.quarevia.mobiletoken.bean.MobileToken;
import com.quarevia.mobiletoken.bean.wrapper.MobileTokenWrapper;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.ui.fragment.base.BaseTokenListFragment;
import com.quarevia.mobiletoken.ui.fragment.base.LocalTokenAdapter;
import com.quarevia.mobiletoken.util.DkError;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import java.util.LinkedList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public abstract class BaseTokenMainTokenListFragment extends BaseTokenMainUILayoutFragment
    implements LocalTokenAdapter.OperationActionListener {

    /**
     * The same instance is handed to the adapter, so it is cleared and refilled, never replaced;
     * onViewCreated fills it before the adapter is built.
     */
    private LinkedList<BaseTokenListFragment.BasicTokenAdapter.PinMobileToken> mTokenDataListForDisplay;
    protected BaseTokenListFragment.BasicTokenAdapter mTokenAdapter;
    protected LinearLayoutManager mManager;

    protected MultiTokensManager mMobileTokenManager = MultiTokensManager.getInstance(AppContext.getInstance());

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Filling the data before initViewProperties means the adapter starts out with rows.
        updateMobileTokenData();
        initViewProperties(view);
    }

    protected void initViewProperties(View view) {
        mTokenAdapter = new TokenMainAdapter(getActivityComp(),
                mTokenDataListForDisplay, this);

        // Together with setFocusableInTouchMode(false) below, this keeps the row views from taking
        // focus.
        mTokenRecyclerView.setDescendantFocusability(
                ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        mManager = new LinearLayoutManager(getActivityComp());
        mTokenRecyclerView
                .setLayoutManager(mManager);

        mTokenRecyclerView
                .addItemDecoration(new BaseTokenListFragment.SpacesItemDecoration(16));
        mTokenRecyclerView.setFocusableInTouchMode(false);
        mTokenRecyclerView.setSelected(true);

        mTokenRecyclerView.setAdapter(mTokenAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshes the manager's cloud token list on each start, before the rows are rebuilt.
        mMobileTokenManager.refreshCloudTokenList();
        onUpdateViewsWithTime();
    }

    @Override
    protected void onUpdateViewsWithTime() {
        // Every time-driven update rebuilds the whole row list rather than patching single rows.
        updateAllTokenDataToView();
    }

    protected void updateAllTokenDataToView() {
        updateMobileTokenData();
        // The adapter is null until initViewProperties has run; the list is refilled either way.
        if (null != mTokenAdapter) {
            mTokenAdapter.notifyDataSetChanged();
        }
    }

    protected void updateMobileTokenData() {
        // With no activity attached, the list is neither created nor cleared.
        if (getActivityComp() == null) {
            return;
        }

        if (null == mTokenDataListForDisplay) {
            mTokenDataListForDisplay = new LinkedList<>();
        }
        // Refilling in place keeps the adapter's reference to this list valid.
        mTokenDataListForDisplay.clear();

        //mobile tokens
        if (mMobileTokenManager.hasToken()) {
            //noinspection unchecked
            LinkedList<MobileToken> unionTokenList = mMobileTokenManager.getUnionSortedTokenList(true);
            // One display row per token, in the order returned by getUnionSortedTokenList; when
            // the manager reports no token, the list stays empty.
            for (int i = 0; i < unionTokenList.size(); i++) {
                BaseTokenListFragment.BasicTokenAdapter.PinMobileToken pinToken =
                        new BaseTokenListFragment.BasicTokenAdapter.PinMobileToken(unionTokenList.get(i), getContext());
                mTokenDataListForDisplay.add(pinToken);
            }
        }
    }

    @Override
    public void onActionAddToFavorite(BaseTokenListFragment.BasicTokenAdapter.PinMobileToken item) {
        // The progress dialog opens first, and each branch below closes it again.
        showProgressTipDialog();
        MobileToken foundMobileToken =
                mMobileTokenManager.findTokenByDigestAndSerialNumberInLocalTokens(item.digestDesc, item.serialNumber);
        MobileTokenWrapper localTokenWrapper = new MobileTokenWrapper(foundMobileToken);

        // isTargetValid on the wrapper decides between the local path here and the cloud path
        // below.
        if (localTokenWrapper.isTargetValid()) { // Save in local
            // A token that is already the favourite gets a message only; nothing is saved again.
            if (localTokenWrapper.isFavoriteToken()) { // already top
                showSuccessTipDialogAndDismissInDelayTime(
                        getContext().getString(R.string.msg_already_top_token), 1500);
                dismissProgressTipDialog();
                return;
            }

            // Saves the favourite by the local token's digest; the outcome is shown on the main
            // thread.
            mMobileTokenManager.asyncSaveFavoriteTokenInfo(localTokenWrapper.getDigest())
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((result) -> {
                        dismissProgressTipDialog();
                        if (result.isSuccess()) {
                            doAfterShowSuccessTipDialog(2000, null);
                        } else {
                            showFailedTipDialogAndDismissInDelayTime(2000);
                        }
                    });

        } else {
            CloudToken foundCloudToken =
                    mMobileTokenManager.findTokenByDigestAndSerialNumberInCloudTokens(item.digestDesc, item.serialNumber);
            MobileTokenWrapper cloudTokenWrapper = new MobileTokenWrapper(foundCloudToken);
            if (cloudTokenWrapper.isTargetValid()) {
                // A token found only in the cloud is first passed to activateByCloudToken; the
                // favourite is saved only after that succeeds, and a failed result travels
                // unchanged to the subscriber.
                mMobileTokenManager.activateByCloudToken(foundCloudToken)
                                   .subscribeOn(Schedulers.computation())
                    .flatMap(result -> {
                        if (result.isSuccess()) {
                            return mMobileTokenManager.asyncSaveFavoriteTokenInfo(foundCloudToken.getDigest());
                        } else {
                            return Observable.just(result);
                        }
                    })
                    .flatMap(result -> result.isSuccess() ?
                            mMobileTokenManager.asyncSaveFavoriteTokenInfo(foundCloudToken.getDigest()) :
                            Observable.just(result))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((result) -> {
                        dismissProgressTipDialog();
                        if (result.isSuccess()) {
                            showSuccessTipDialogAndDismissInDelayTime(1000);
                        } else {
                            showFailedTipDialogAndDismissInDelayTime(1000);
                        }
                    });
            } else {
                // No matching token in either store, so the progress dialog is simply closed.
                dismissProgressTipDialog();
            }
        }
    }

    @Override
    public void onActionModifyLabel(BaseTokenListFragment.BasicTokenAdapter.PinMobileToken item) {
        // The row's flag picks the store to search; the overload then chosen shows the both-places
        // dialog for cloud tokens and the local-only one otherwise.
        if (item.hasRelateCloudToken) {
            CloudToken foundToken =
                mMobileTokenManager.findTokenByDigestAndSerialNumberInCloudTokens(item.digestDesc, item.serialNumber);

            // A lookup miss does nothing, with no dialog and no message.
            if (null != foundToken) {
                promptLabelSettingDialog(foundToken);
            }
        } else {
            MobileToken foundToken =
                mMobileTokenManager.findTokenByDigestAndSerialNumberInLocalTokens(item.digestDesc, item.serialNumber);
            if (null != foundToken) {
                promptLabelSettingDialog(foundToken);
            }
        }
    }

    @Override
    public void onActionSyncToCloud(BaseTokenListFragment.BasicTokenAdapter.PinMobileToken item) {
        // Firstly check if the token is already in cloud
        if (item.hasRelateCloudToken) {
            UIHelper.showShortToast(getActivityComp(), getString(R.string.alert_msg_token_is_in_cloud));
            return;
        }

        // With the cloud service disabled, the user is offered the settings screen and nothing is
        // uploaded.
        if (!SharedPreferenceHelper.isCloudTokenServiceEnabled()) {
            promptCloudTokenSettingDialog(new BaseTokenListFragment.ICloudTokenSettingAction() {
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
            return;
        }

        MobileTokenWrapper localTokenWrapper =
                mMobileTokenManager.findTokenWrapperByDigestAndSerialNumberInLocalTokens(
                        item.digestDesc, item.serialNumber);
        // A token that cannot be synced stops here with a long toast, before any progress dialog
        // opens.
        if (!localTokenWrapper.canSyncToCloud()) {
            UIHelper.showLongToast(getActivityComp(), getString(R.string.alert_msg_can_not_sync_to_cloud));
            return;
        }

        if (localTokenWrapper.isTargetValid()) {
            showProgressTipDialog();

            // Change MobileToken to CloudToken
            CloudToken newCloudToken = MobileTokenWrapper.convertToCloudToken(localTokenWrapper.getTarget());

            // Call Service API to send cloud token info
            AsyncTaskService.getInstance()
                .backupToken(SharedPreferenceHelper.getCloudTokenRequestSessionId(),
                        SharedPreferenceHelper.getLocalPIN(),
                        newCloudToken)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                    .flatMap((result) -> {
                        // After a successful backup the cloud token infos are fetched again, so
                        // the local caches include the new cloud token; a failed backup skips the
                        // fetch and its result goes straight to the subscriber.
                        if (result.isSuccess()) {
                            return updateTokenCacheFromRemote();
                        } else {
                            return Observable.just(result);
                        }
                    })
                    .subscribe((result) -> {
                        // dismiss dialog
                        dismissProgressTipDialog();

                        if (result.isSuccess()) {
                            // Success closes after 1 s, failure after 2 s.
                            showSuccessIconTipDialogAndDismissInDelayTime(1000);
                        } else {
                            showFailedTipDialogAndDismissInDelayTime(2000);
                        }
                    });
        }
    }

    @Override
    public void onActionDelete(BaseTokenListFragment.BasicTokenAdapter.PinMobileToken item) {
        // Same store choice as onActionModifyLabel; the CloudToken overload deletes in both
        // places, the MobileToken one locally only.
        if (item.hasRelateCloudToken) {
            CloudToken foundToken =
                    mMobileTokenManager.findTokenByDigestAndSerialNumberInCloudTokens(item.digestDesc, item.serialNumber);

            if (null != foundToken) {
                promptDeleteDialog(foundToken);
            }
        } else {
            MobileToken foundToken =
                    mMobileTokenManager.findTokenByDigestAndSerialNumberInLocalTokens(item.digestDesc, item.serialNumber);
            if (null != foundToken) {
                promptDeleteDialog(foundToken);
            }
        }
    }

    /**
     * Runs after confirmation: deletes on the server by digest, then any local copy, then
     * refreshes the cloud cache before the rows are rebuilt.
     */
    public void promptDeleteDialog(CloudToken token) {
        promptDeleteDialog(R.string.title_delete_token_both,
                R.string.alert_msg_delete_token_in_local_and_cloud_at_same_time, dialog -> {
                    dialog.dismiss();

                    showProgressTipDialog();

                    // cache() lets both concat branches share one server call instead of each
                    // subscribing and sending its own delete. The first branch passes on failures
                    // and successes without a local copy, re-typed to a String result with the
                    // same code and message; the second handles successes with a local copy. Their
                    // filters are complementary, so each server result leads to output from
                    // exactly one branch.
                    Observable<AsyncTaskResult<MobileToken>> deleteAsyncTaskResultObservable =
                            AsyncTaskService.getInstance()
                                    .deleteToken(SharedPreferenceHelper.getCloudTokenRequestSessionId(), token.getDigest())
                                    .map((result) -> {
                                        // The local lookup runs after the server replies and uses
                                        // the cloud token's digest and serial, so a null result
                                        // means no local copy exists.
                                        MobileToken localToken =
                                                mMobileTokenManager.findTokenByDigestAndSerialNumberInLocalTokens(
                                                        token.getDigest(), token.getSerial());
                                        return new AsyncTaskResult<>(result.getErrorCode(), result.getErrorMsg(),
                                                localToken);
                                    })
                                    .cache();

                    // Observable need to cache and call subscribe() twice
                    Observable.concat(
                            deleteAsyncTaskResultObservable
                                    .filter(result -> !result.isSuccess() || null == result.getResult())
                                    .map((result) -> new AsyncTaskResult<>(result.getErrorCode(), result.getErrorMsg(), "")),
                            deleteAsyncTaskResultObservable
                                     .filter(result -> result.isSuccess() && null != result.getResult())
                                     .flatMap((result) -> {
                                         // Reached only when the server delete succeeded and a
                                         // local copy exists; the local delete's result replaces
                                         // the server's from here on.
                                         MobileToken foundLocalToken = result.getResult();
                                         return mMobileTokenManager.deleteLocalToken(foundLocalToken)
                                                 .flatMap(deleteLocalResult -> {
                                                     MobileTokenWrapper foundLocalTokenWrapper =
                                                             new MobileTokenWrapper(foundLocalToken);
                                                     // When the deleted token was the favourite, the
                                                     // stored favourite digest is cleared too.
                                                     if (foundLocalTokenWrapper.isFavoriteToken()) {
                                                         SharedPreferenceHelper.saveTopMobileTopDigest("");
                                                     }
                                                     return Observable.just(deleteLocalResult);
                                                 })
                                                 ;
                                     })
                                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).flatMap((result) -> {
                            // Any success refreshes the cloud cache; a failure skips the fetch and
                            // goes straight to the failure tip.
                            if (result.isSuccess()) {
                                return updateTokenCacheFromRemote();
                            } else {
                                return Observable.just(result);
                            }
                        }).subscribe(result -> {

                            dismissProgressTipDialog();
                            if (result.isSuccess()) {
                                // The rows are rebuilt before the success tip appears.
                                onUpdateViewsWithTime();
                                doAfterShowSuccessTipDialog(1000, null);
                            } else {
                                showFailedTipDialogAndDismissInDelayTime(1000);
                            }
                        });
                });
    }

    /**
     * Deletes only the local token after confirmation; the server is not contacted.
     */
    public void promptDeleteDialog(MobileToken token) {
        // prompt message
        promptDeleteDialog(R.string.title_delete_token_in_local, R.string.alert_msg_delete_token_in_local,
                dialog -> {
                    dialog.dismiss();

                    showProgressTipDialog();

                    // The favorite check uses the token passed in, and the stored favorite is
                    // cleared only when the delete succeeded.
                    mMobileTokenManager.deleteLocalToken(token).subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
                                LogHelper.d("result:" + result);

                                MobileTokenWrapper foundLocalTokenWrapper =
                                        new MobileTokenWrapper(token);
                                if (result.isSuccess() && foundLocalTokenWrapper.isFavoriteToken()) {
                                    SharedPreferenceHelper.saveTopMobileTopDigest("");
                                }

                                dismissProgressTipDialog();

                                // The static flag in BaseTokenListFragment is cleared on both
                                // outcomes, before the refresh below.
                                BaseTokenListFragment.sSkipUpdateView = false;
                                if (result.isSuccess()) {
                                    // Both outcomes hand the rebuild of the rows to the tip dialog
                                    // as its follow-up action.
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

    /**
     * Relabels a token that has a cloud copy: the new label is uploaded as a full backup, then a
     * local copy is relabelled and the cloud cache refreshed.
     */
    public void promptLabelSettingDialog(CloudToken tokenItem) {
        promptLabelSettingDialog(R.string.title_modify_token_label_both, (input, dialog) -> {
            // Empty or null input returns before dialog.dismiss, so the label dialog stays open
            // for another try.
            if (TextUtils.isEmpty(input)) {
                UIHelper.showShortToast(getActivityComp(), getString(R.string.msg_error_input_token_label_invalid));
                return;
            }

            // The label is set on the deepClone result, and that object is what gets backed up.
            CloudToken newCloudToken = tokenItem.deepClone();
            newCloudToken.setLabel(input.toString());
            showProgressTipDialog();
            // Uses the same session id and local PIN as onActionSyncToCloud.
            AsyncTaskService.getInstance().backupToken(
                    SharedPreferenceHelper.getCloudTokenRequestSessionId(),
                    SharedPreferenceHelper.getLocalPIN(),
                    newCloudToken).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap((result) -> {
                        if (result.isSuccess()) {
                            MobileTokenWrapper tokenItemWrapper = new MobileTokenWrapper(tokenItem);
                            // Update local token cache's also if localToken is not null
                            MobileToken foundLocalToken =
                                    mMobileTokenManager.findTokenByDigestAndSerialNumberInLocalTokens(
                                            tokenItemWrapper.getDigest(), tokenItemWrapper.getSerial());
                            // The local label changes only after the server accepted the backup,
                            // and only when a local copy exists.
                            if (null != foundLocalToken) {
                                mMobileTokenManager.updateLocalTokenLabel(foundLocalToken, input);
                            }

                            return updateTokenCacheFromRemote();
                        } else {
                            //noinspection unchecked
                            return Observable.just(
                                    new AsyncTaskResult(result.getErrorCode(), result.getErrorMsg(), ""));
                        }

                    }).subscribe((result) -> {
                // Closing the progress dialog happens on the main thread, after both the backup
                // and the cache refresh.
                dismissProgressTipDialog();

                if (result.isSuccess()) {
                    // Update all token data it self from current fragment
                    onUpdateViewsWithTime();
                    doAfterShowSuccessTipDialog(1000, null);
                } else {
                    showFailedTipDialogAndDismissInDelayTime(1000);
                }
            });

            // The label dialog closes as soon as the request starts; the progress dialog covers
            // the wait.
            dialog.dismiss();
        });
    }

    /**
     * Relabels a local-only token synchronously; no server call is made.
     */
    public void promptLabelSettingDialog(MobileToken token) {
        promptLabelSettingDialog(R.string.title_modify_token_label_in_local, (input, dialog) -> {
            if (TextUtils.isEmpty(input)) {
                UIHelper.showShortToast(getActivityComp(), getString(R.string.msg_error_input_token_label_invalid));
                return;
            }

            // Update the local token's label
            if (!mMobileTokenManager.updateLocalTokenLabel(token, input)) {
                // A failed save shows a toast only; in both cases the dialog is closed below.
                UIHelper.showShortToast(getActivityComp(), getString(R.string.msg_error_save_failed));
            } else {
                onUpdateViewsWithTime();
                doAfterShowSuccessTipDialog(1000, null);
            }

            dialog.dismiss();
        });
    }

    /**
     * Fetches the token infos from the cloud, updates local tokens and refreshes the cached cloud token list.
     */
    protected Observable<AsyncTaskResult<String>> updateTokenCacheFromRemote() {
        // Runs the fetch on an IO thread and the map on the main thread. A success with a non-null
        // result saves that list to preferences, refreshes the manager's cloud list and collapses
        // to a plain DkError.SUCCESS result. Anything else keeps the call's error code and message
        // with an empty-string payload, so callers can use one result type either way.
        return AsyncTaskService.getInstance()
                .getTokenInfosAndUpdateLocalTokens(getActivityComp(),
                        SharedPreferenceHelper.getCloudTokenRequestSessionId(),
                        SharedPreferenceHelper.getLocalPIN())
                            .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(result -> {
                            LogHelper.d("getTokenInfos: " + result);
                            if (result.isSuccess() && null != result.getResult()) {
                                SharedPreferenceHelper.saveCloudTokens(result.getResult());
                                mMobileTokenManager.refreshCloudTokenList();
                                return new AsyncTaskResult<>(DkError.SUCCESS);
                            } else {
                                //noinspection unchecked
                                return new AsyncTaskResult(result.getErrorCode(), result.getErrorMsg(), "");
                            }
                        });
    }
}
