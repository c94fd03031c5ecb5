/*
 * Customises the shared token list adapter for tokens stored on the device. It supplies four
 * operation labels, turns a chosen action into a call on the OperationActionListener, and shows an
 * always-visible button that calls UIHelper.startChooseWayActivity. The action arrives as a string
 * and is parsed as a string-resource id, and each recognised id maps to one listener method.
 */
package com.quarevia.mobiletoken.ui.fragment.base;

import android.content.Context;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.UIHelper;

import java.util.List;

public class LocalTokenAdapter extends BaseTokenListFragment.BasicDefaultTokenAdapter {

    /**
     * May be null. Every branch in onOperationAction checks it first, so a null listener makes all
     * operations no-ops.
     */
    private OperationActionListener mOperationActionListener;

    public LocalTokenAdapter(Context context,
                             List<PinMobileToken> pinMobileTokens,
                             OperationActionListener actionListener) {
        super(context, pinMobileTokens);
        this.mOperationActionListener = actionListener;
    }

    public interface OperationActionListener {
        void onActionSyncToCloud(PinMobileToken pinMobileToken);

        void onActionDelete(PinMobileToken pinMobileToken);

        void onActionAddToFavorite(PinMobileToken pinMobileToken);

        void onActionModifyLabel(PinMobileToken pinMobileToken);
    }

    @Override
    String[] getOperationItems() {
        // The labels are in menu order: favorite, modify label, sync to cloud, delete.
        return new String[]{
                mContext.getString(R.string.title_mark_favorite),
                mContext.getString(R.string.title_modify_token_label_in_local),
                mContext.getString(R.string.title_sync_to_cloud),
                mContext.getString(R.string.title_delete_token_in_local)};
    }

    @Override
    void onOperationAction(int position, String action, PinMobileToken pinMobileToken) {
        LogHelper.d("onOperationItemClicked:");
        // The id stays -1 when action is null or not a decimal integer. Resource ids are positive,
        // so -1 matches no case label, and such actions fall to default and do nothing.
        int id = -1;
        try {
            id = Integer.parseInt(action);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        switch (id) {
            case R.string.title_mark_favorite: {
                if (mOperationActionListener != null) {
                    mOperationActionListener.onActionAddToFavorite(pinMobileToken);
                }
                break;
            }
            // The local and the both variants of modify and delete map to the same callback, so
            // only the listener decides what gets affected.
            case R.string.title_modify_token_label_in_local:
            case R.string.title_modify_token_label_both: {
                if (mOperationActionListener != null) {
                    mOperationActionListener.onActionModifyLabel(pinMobileToken);
                }
                break;
            }
            case R.string.title_sync_to_cloud: {
                if (mOperationActionListener != null) {
                    mOperationActionListener.onActionSyncToCloud(pinMobileToken);
                }
                break;
            }
            case R.string.title_delete_token_both:
            case R.string.title_delete_token_in_local: {
                if (mOperationActionListener != null) {
                    mOperationActionListener.onActionDelete(pinMobileToken);
                }
                break;
            }
            default:
        }
    }

    @Override
    void onNextActionButtonClicked() {
        UIHelper.startChooseWayActivity(mContext);
    }

    @Override
    String getNextActionText() {
        // A fixed label for the next-action button, not read from resources.
        return "去添加";
    }

    @Override
    boolean isNextActionButtonVisible() {
        return true;
    }
}
