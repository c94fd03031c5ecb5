/*
 * Adapter for the list of locally stored tokens; it turns the operation chosen on a row into a
 * call on a listener supplied by its owner. getOperationItems offers four labels.
 * onOperationAction parses the operation text as a number and matches it against string resource
 * ids, and each match calls one listener method with the row's token. The empty-list action button
 * is always shown and opens the screen for choosing how to add a token.
 */
package com.quarevia.mobiletoken.ui.fragments;

import android.content.Context;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.UIHelper;

import java.util.List;

class LocalTokenAdapter extends BaseTokenListFragment.BasicDefaultTokenAdapter {
    /**
     * May be null; every dispatch checks it and does nothing when it is absent.
     */
    private OperationActionListener mOperationActionListener;

    public interface OperationActionListener {
        void onActionSyncToCloud(BaseTokenListFragment.BasicTokenAdapter.PinMobileToken pinMobileToken);

        void onActionModifyLabel(BaseTokenListFragment.BasicTokenAdapter.PinMobileToken pinMobileToken);

        void onActionAddToFavorite(BaseTokenListFragment.BasicTokenAdapter.PinMobileToken pinMobileToken);

        void onActionDelete(BaseTokenListFragment.BasicTokenAdapter.PinMobileToken pinMobileToken);
    }

    public LocalTokenAdapter(Context context, List<BaseTokenListFragment.BasicTokenAdapter.PinMobileToken> data, OperationActionListener operationActionListener) {
        super(context, data);
        mOperationActionListener = operationActionListener;
    }

    @Override
    String[] getOperationItems() {
        // The order here sets the order shown: favorite, rename, sync to cloud, delete.
        return new String[]{
                mContext.getString(R.string.title_mark_favorite),
                mContext.getString(R.string.title_modify_token_label_in_local),
                mContext.getString(R.string.title_sync_to_cloud),
                mContext.getString(R.string.title_delete_token_in_local),
        };
    }

    @Override
    void onOperationAction(int position, String operationText, BaseTokenListFragment.BasicTokenAdapter.PinMobileToken pinMobileToken) {
        LogHelper.d("onOperationItemClicked:");
        // Stays -1 when the text is not a decimal integer, and -1 matches no case below, so such a
        // selection does nothing.
        int operationId = -1;
        try {
            operationId = Integer.parseInt(operationText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (operationId) {
            case R.string.title_mark_favorite:
                if (mOperationActionListener != null) {
                    mOperationActionListener.onActionAddToFavorite(pinMobileToken);
                }
                break;
            // The local and the both-variant modify ids lead to the same rename callback; the
            // delete case below pairs its two ids the same way.
            case R.string.title_modify_token_label_in_local:
            case R.string.title_modify_token_label_both:
                if (mOperationActionListener != null) {
                    mOperationActionListener.onActionModifyLabel(pinMobileToken);
                }
                break;
            case R.string.title_sync_to_cloud:
                if (mOperationActionListener != null) {
                    mOperationActionListener.onActionSyncToCloud(pinMobileToken);
                }
                break;
            case R.string.title_delete_token_in_local:
            case R.string.title_delete_token_both:
                if (mOperationActionListener != null) {
                    mOperationActionListener.onActionDelete(pinMobileToken);
                }
                break;
        }
    }

    @Override
    void onNextActionButtonClicked() {
        UIHelper.startChooseWayActivity(mContext);
    }

    @Override
    String getNextActionText() {
        return "去添加";
    }

    @Override
    boolean isNextActionButtonVisible() {
        return true;
    }
}
