/*
 * Provides a base fragment for token lists that redraws its time-dependent views on a handler tick
 * aligned to wall-clock seconds. It also shows delete, cloud-binding and label-editing dialogs
 * whose button callbacks subclasses supply. Its nested adapter turns each token into a
 * PinMobileToken display snapshot and lays the snapshots out as one favorite row, default rows and
 * a footer, or as a single empty row. Row holders keep the last bound snapshot as a tag, used both
 * to diff the next bind and as the target of their operation menus and password copying. A static
 * sSkipUpdateView flag is shared by every instance: while it is set the tick skips redraws, and
 * the delete and cloud dialog cancels and menu dismissals in BasicDefaultTokenAdapter clear it.
 */
package com.quarevia.mobiletoken.ui.fragment.base;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.bean.CloudToken;
import com.quarevia.mobiletoken.bean.MobileToken;
import com.quarevia.mobiletoken.bean.wrapper.MobileTokenWrapper;
import com.quarevia.mobiletoken.helper.ColorHelper;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.ui.basic.IDialogServiceProvider;
import com.quarevia.mobiletoken.ui.widget.CircleProgressBar;
import com.quarevia.mobiletoken.ui.widget.NumberProgressBar;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.popup.QMUIPopup;
import com.qmuiteam.qmui.widget.popup.QMUIPopups;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseTokenListFragment extends BaseHandlerFragment {

    /**
     * Each run redraws through onUpdateViewsWithTime unless sSkipUpdateView is set, then posts
     * itself again on mHandler. Once posted, it keeps running until stopRefreshUIWithTimes removes
     * it. Skipping suppresses only the redraw, never the rescheduling.
     */
    private Runnable mRefreshPasswordTask = new Runnable() {
        @Override
        public void run() {
            if (!sSkipUpdateView) {
                onUpdateViewsWithTime();
            }

            // schedule the next run at the start of the next second
            long nextTimeMs = 1000 - (Calendar.getInstance().getTimeInMillis() % 1000);
            // Worked delay: if the current time is 12345 ms past the epoch, 12345 % 1000 = 345, so
            // the next run waits 655 ms and lands near the 13000 ms boundary. On an exact boundary
            // the remainder is 0 and it waits a full 1000 ms, so the delay is always between 1 and
            // 1000 ms.
            mHandler.postDelayed(mRefreshPasswordTask, nextTimeMs);
        }
    };
    /**
     * Static, so one flag is shared by every instance of every subclass in the process. While it
     * is true the tick skips redraws. The cancel buttons of the delete and cloud dialogs, and the
     * menu dismissal in BasicDefaultTokenAdapter, set it back to false.
     */
    protected static boolean sSkipUpdateView = false;

    /**
     * Called from the tick roughly once per second, near second boundaries. Subclasses redraw
     * time-dependent parts here, such as passwords and remaining time.
     */
    protected abstract void onUpdateViewsWithTime();

    @Override
    public void startRefreshUIWithTimes() {
        // Removing any pending run first keeps at most one tick chain alive. Without it, calling
        // start twice would leave the same runnable posted twice, and each copy would reschedule
        // itself, doubling the redraw rate.
        stopRefreshUIWithTimes();
        // post rather than postDelayed, so the first redraw happens right away instead of at the
        // next second boundary.
        mHandler.post(mRefreshPasswordTask);
    }

    @Override
    public void stopRefreshUIWithTimes() {
        // Removes every pending post of the task, which also ends the chain, since a run that
        // never happens posts no successor.
        mHandler.removeCallbacks(mRefreshPasswordTask);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false reports the message as not handled here.
        return false;
    }

    /**
     * Resolves both string resources and delegates to the String overload.
     */
    protected void promptDeleteDialog(int titleResId, int msgResId, final IDeleteSureAction action) {
        promptDeleteDialog(getString(titleResId), getString(msgResId), action);
    }

    /**
     * The cancel button dismisses the dialog and clears sSkipUpdateView itself. The confirm button
     * only hands the dialog to action, so dismissing it and clearing the flag are left to the
     * IDeleteSureAction implementation.
     */
    protected void promptDeleteDialog(String title, String msg, final IDeleteSureAction action) {
        QMUIDialog.MessageDialogBuilder messageDialogBuilder = new QMUIDialog.MessageDialogBuilder(getActivityComp());
        messageDialogBuilder.setTitle(title)
                .setMessage(msg)
                .addAction(R.string.btn_cancel, (dialog, index) -> {
                    dialog.dismiss();
                    sSkipUpdateView = false;
                })
                .addAction(R.string.btn_sure, (dialog, index) -> {
                    action.onDeleteAction(dialog);
                }).create().show();

    }

    /**
     * Same two-button shape as promptDeleteDialog, except that cancel also calls
     * action.onCancelAction after dismissing and clearing the flag. Confirm only forwards to
     * onSettingAction and leaves dismissal to the callback.
     */
    protected void promptCloudTokenSettingDialog(final ICloudTokenSettingAction action) {
        QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(getActivityComp());
        builder.setTitle(getString(R.string.title_no_bind_wechat))
                .setMessage(getString(R.string.alert_msg_cannot_sync_tokens_without_binding_wechat))
                .addAction(R.string.btn_cancel, (dialog, index) -> {
                    dialog.dismiss();
                    sSkipUpdateView = false;
                    action.onCancelAction(dialog);
                })
                .addAction(R.string.btn_sure, (dialog, index) -> {
                    action.onSettingAction(dialog);

                }).create().show();
    }

    /**
     * Callbacks for the two buttons of promptCloudTokenSettingDialog. Both receive the dialog:
     * already dismissed in the cancel case, still showing in the confirm case.
     */
    public interface ICloudTokenSettingAction {
        public void onCancelAction(QMUIDialog dialog);

        public void onSettingAction(QMUIDialog dialog);
    }

    protected void promptLabelSettingDialog(int titleResId, final ILabelSettingAction action) {
        promptLabelSettingDialog(getString(titleResId), action);
    }

    /**
     * Shows a single-line text input dialog. Cancel just dismisses it. The confirm button passes
     * the current text and the dialog to action without dismissing, so the callback decides
     * whether to accept the label and close the dialog.
     */
    protected void promptLabelSettingDialog(String title, final ILabelSettingAction action) {
        // Final so that the confirm lambda can read the edit text from this same builder at click
        // time.
        final QMUIDialog.EditTextDialogBuilder builder = new QMUIDialog.EditTextDialogBuilder(getActivityComp());
        QMUIDialog dialog = builder.setTitle(title)
                .setInputType(InputType.TYPE_CLASS_TEXT)
                .addAction(R.string.btn_cancel, (labelDialog, index) -> labelDialog.dismiss())
                .addAction(R.string.btn_sure_modify, (labelDialog, index) -> {
                    // The newly typed label, read at the moment the save button is pressed.
                    String newLabel = builder.getEditText().getText().toString();
                    action.onSaveAction(newLabel, labelDialog);
                }).create();
        // Replaces any filters the edit text had with this one. It runs on every insertion or
        // replacement, where source from start to end is the new text. Returning "" drops the
        // whole inserted chunk; returning null accepts it unchanged.
        builder.getEditText().setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                // Checks each inserted char. Character.getType on a single char reports SURROGATE
                // for either half of a supplementary code point, which covers emoji outside the
                // Basic Multilingual Plane, and OTHER_SYMBOL covers many symbols inside it. Any
                // such char rejects the whole insertion.
                for (; start < end; start++) {
                    int type = Character.getType(source.charAt(start));

                    if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                        return "";
                    }
                }
                // The class holds the double quote, backtick, tilde, exclamation mark, dollar,
                // percent, caret, ampersand, semicolon, apostrophe, both square brackets and the
                // dot. find() matches anywhere, so pasting "a.b" is rejected as a whole while "ab"
                // passes.
                Pattern pattern = Pattern.compile("[\"`~!$%^&;'\\[\\].]");

                // reject input containing any of the listed special characters
                Matcher m = pattern.matcher(source.toString());
                if (m.find()) {
                    return "";
                }
                // null keeps the inserted text exactly as typed.
                return null;
            }
        }});
        // Shown only after the filter is installed, so the filter applies from the first
        // keystroke.
        dialog.show();
    }

    /**
     * Confirm callback of promptDeleteDialog; the dialog is still showing when it is called.
     */
    public interface IDeleteSureAction {
        public void onDeleteAction(QMUIDialog dialog);
    }

    /**
     * Confirm callback of promptLabelSettingDialog. It receives the filtered text as typed, which
     * may be empty.
     */
    public interface ILabelSettingAction {
        public void onSaveAction(String label, QMUIDialog dialog);
    }

    /**
     * Adds space below every row, the last one included. Rect offsets are in pixels, so space is a
     * pixel value.
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = space;
        }
    }

    /**
     * Lays out a token list as one favorite row at position 0, default rows after it and a footer
     * row at the end, or as a single empty row when there are no tokens. Each token row is bound
     * from a PinMobileToken snapshot. The holder remembers the last snapshot it showed, so binding
     * only touches views whose values changed.
     */
    public abstract static class BasicTokenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected Context mContext;
        /**
         * Stored by reference, and the list is read on every call. Callers that change it must
         * notify the adapter, as RecyclerView requires.
         */
        protected List<PinMobileToken> mTokenList;

        /**
         * View type constants; TYPE_FAVORITE_TOKEN applies only to position 0 of a non-empty list.
         */
        protected final static int TYPE_DEFAULT_TOKEN = 1;
        protected final static int TYPE_FOOTER = 2;
        protected final static int TYPE_EMPTY = 3;
        protected final static int TYPE_FAVORITE_TOKEN = 4;

        BasicTokenAdapter(Context context, List<PinMobileToken> tokens) {
            mContext = context;
            mTokenList = tokens;
        }

        /**
         * For both token row types, mContext from the constructor is cast to
         * IDialogServiceProvider, so it must implement that interface or creating those rows
         * throws ClassCastException. Any type other than footer, default or favorite, TYPE_EMPTY
         * included, gets the empty row.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.list_item_no_more, viewGroup, false);
                return new ItemFooterViewHolder(view);
            } else if (viewType == TYPE_DEFAULT_TOKEN) {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.list_item_token, viewGroup, false);
                // Each token holder gets the listener returned by getOperationPopupEventListener.
                // In BasicDefaultTokenAdapter that is a fresh object per holder.
                return new ItemDefaultTokenViewHolder(view, viewGroup.getContext(), getOperationPopupEventListener(), (IDialogServiceProvider) mContext);
            } else if (viewType == TYPE_FAVORITE_TOKEN) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_favorite_token, viewGroup, false);
                return new ItemFavoriteTokenViewHolder(view, viewGroup.getContext(), getOperationPopupEventListener(), (IDialogServiceProvider) mContext);
            } else {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_no_token, viewGroup, false);
                return new ItemEmptyViewHolder(view);
            }
        }

        abstract ItemBaseTokenViewHolder.OnOperationPopupEventListener getOperationPopupEventListener();

        /**
         * With three tokens, getItemCount is 4, so positions 0, 1, 2 and 3 map to favorite,
         * default, default and footer. With one token the count is 2: position 0 is the favorite,
         * position 1 the footer, and no default row appears. Position 0 is tested before the
         * footer, so it is never the footer while tokens exist.
         */
        @Override
        public int getItemViewType(int position) {
            //列表为空的情况
            if (isTokenListEmpty()) {
                return TYPE_EMPTY;
            } else if (position == 0) {
                return TYPE_FAVORITE_TOKEN;
            } else if (position == this.getItemCount() - 1) {
                return TYPE_FOOTER;
            } else {
                return TYPE_DEFAULT_TOKEN;
            }
        }

        /**
         * Display snapshot of one token, filled once by its constructor. Binding compares the
         * previous and current snapshots field by field to decide which views to update.
         */
        public static class PinMobileToken {
            // token info
            public boolean isExpired;
            public boolean isMarkedAsInvalid;
            public String digestDesc;
            public String serialNumber;
            public int tokenIndex;

            // bind status
            public boolean hasRelateCloudToken; // true for a cloud token, or a local token whose related cloud token exists
            public boolean isCloud;  // cloud token

            // ui display
            public String passwordDesc;
            public String serialDesc;
            public String labelDesc;
            public boolean isNew;
            public String expireTimeDesc;
            public int expireTimeDescColor;

            public String tokenLogoDownloadUrl;
            public float circleProgressTextSize;
            public int progressBackgroundColor;
            public int progressTextColor;
            public String progressTextFormatPattern;

            // token ui data
            public int timeStep;
            /**
             * Remaining time from getLeftTime, forced to 0 for invalid or expired tokens. Rows
             * draw it as progress against timeStep as the maximum.
             */
            public int leftTime;
            public String password;
            /**
             * Menu labels as string resource ids. The same array feeds both the list popup and the
             * bottom sheet, so the positions either one reports follow this order.
             */
            public int[] operationItemStrResIds;

            /**
             * False for placeholders built with the boolean constructor; the favorite row then
             * switches to its no-data style.
             */
            public boolean isDataValid;

            /**
             * Leaves every other field at its default, null strings and zero numbers. Only the
             * favorite branch of onBindViewHolder checks isDataValid before reading fields.
             */
            public PinMobileToken(boolean isValid) {
                isDataValid = false;
            }

            public PinMobileToken(MobileToken target, Context context) {
                this(new MobileTokenWrapper(target), context);

            }

            public PinMobileToken(CloudToken target, Context context) {
                this(new MobileTokenWrapper(target), context);
            }

            /**
             * Reads everything from the wrapper once. Later changes to the token show up only in a
             * newly built snapshot.
             */
            public PinMobileToken(MobileTokenWrapper token, Context context) {
                isDataValid = true;
                isMarkedAsInvalid = token.isMarkedAsInvalidToken();
                // A token marked invalid shows the dash placeholder and the invalid notice instead
                // of its password and expiry text.
                if (isMarkedAsInvalid) {
                    passwordDesc = "------";
                    expireTimeDesc = context.getString(R.string.msg_invalid_alert);
                    leftTime = 0;
                } else {
                    passwordDesc = token.getReadableTokenPassword();
                    expireTimeDesc = token.getReadableExpireTime(context);
                    leftTime = (int) token.getLeftTime();
                }

                // password is the raw value that copyPasswordToPasteBoard puts on the clipboard,
                // while passwordDesc is the displayed text. For invalid tokens it is still read,
                // but copying is refused before it is used.
                password = token.getNewPassword();
                serialDesc = token.getReadableSerial();
                labelDesc = token.getReadableLabel(context);
                timeStep = token.getTarget().getTimeStep();

                isNew = token.isNew();
                isCloud = token.isCloud();
                tokenIndex = token.getTarget().getTokenIndex();

                isExpired = token.isTokenExpired();

                digestDesc = token.getDigest();
                serialNumber = token.getSerial();
                tokenLogoDownloadUrl = token.getTokenLogoImageDownloadUrl();
                // Cloud tokens count as related to themselves. For local tokens this runs
                // queryRelatedCloudToken with the context, once per snapshot.
                hasRelateCloudToken = token.isCloud() ? true : (token.queryRelatedCloudToken(context) != null);
                circleProgressTextSize = 60;

                // Expired or invalid tokens get leftTime reset to 0, even if the branch above set
                // it, and all three colors switch to the error color with the fixed text "!".
                // Otherwise, exactly 7 days left gives the error color and 8 gives grey, and the
                // progress text uses "%d".
                if (token.isTokenExpired() || isMarkedAsInvalid) {
                    leftTime = 0;
                    expireTimeDescColor = ColorHelper.errorColor(context);
                    progressBackgroundColor = ColorHelper.errorColor(context);
                    progressTextColor = ColorHelper.errorColor(context);
                    progressTextFormatPattern = "!";
                } else {
                    /*
                     * 剩余时间不超过7天显示红色
                     * */
                    if (token.getMobileTokenExpiredIntervalDays() <= 7) {
                        expireTimeDescColor = ColorHelper.errorColor(context);
                    } else {
                        expireTimeDescColor = ColorHelper.greyLight(context);
                    }

                    progressBackgroundColor = ColorHelper.greyLighter(context);
                    progressTextColor = ColorHelper.buleLight(context);
                    progressTextFormatPattern = "%d";
                }


                // Picks one of four menus. Favorite tokens lack the mark-favorite entry, and
                // tokens with a related cloud token get the "both" label and delete variants
                // instead of the local ones. So the same action can sit at different positions:
                // sync to cloud is index 1 for a favorite and 2 otherwise.
                if (hasRelateCloudToken) {
                    if (token.isFavoriteToken()) {
                        operationItemStrResIds = new int[]
                                {
                                        R.string.title_modify_token_label_both,
                                        R.string.title_sync_to_cloud,
                                        R.string.title_delete_token_both
                                };
                    } else {
                        operationItemStrResIds = new int[]
                                {
                                        R.string.title_mark_favorite,
                                        R.string.title_modify_token_label_both,
                                        R.string.title_sync_to_cloud,
                                        R.string.title_delete_token_both
                                };
                    }
                } else {
                    if (token.isFavoriteToken()) {
                        operationItemStrResIds = new int[]
                                {
                                        R.string.title_modify_token_label_in_local,
                                        R.string.title_sync_to_cloud,
                                        R.string.title_delete_token_in_local
                                };
                    } else {
                        operationItemStrResIds = new int[]
                                {
                                        R.string.title_mark_favorite,
                                        R.string.title_modify_token_label_in_local,
                                        R.string.title_sync_to_cloud,
                                        R.string.title_delete_token_in_local
                                };
                    }
                }
            }
        }

        /**
         * Both token branches compare the new snapshot with the one the holder stored on its last
         * bind, and touch only views whose values changed, so a per-second rebind does not reset
         * every text and progress. After recycling, the stored snapshot may come from another
         * position. A null tag makes every view get set. Footer and empty rows get no binding.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (TYPE_DEFAULT_TOKEN == getItemViewType(position)) {
                final ItemDefaultTokenViewHolder tokenViewHolder = (ItemDefaultTokenViewHolder) viewHolder;
                // position is below mTokenList.size() here, because the last position, equal to
                // the size, is the footer.
                PinMobileToken target = mTokenList.get(position);
                // Both menus are rebuilt on every bind, whether or not the resource ids changed.
                tokenViewHolder.initListPopup(target.operationItemStrResIds);

                PinMobileToken preTarget = (PinMobileToken) tokenViewHolder.getTag();

                // Reset on every bind, outside the diff below.
                tokenViewHolder.mTimeCircleProgressBar.setIndeterminate(false);

                // These comparisons call equals on the previous snapshot's strings, so any
                // snapshot bound to a default row must have non-null serialDesc, labelDesc,
                // expireTimeDesc, passwordDesc and progressTextFormatPattern.
                if (preTarget == null || !preTarget.serialDesc.equals(target.serialDesc)) {
                    tokenViewHolder.mSerialTextView.setText(target.serialDesc);
                }
                if (preTarget == null || !preTarget.labelDesc.equals(target.labelDesc)) {
                    tokenViewHolder.mLabelTextView.setText(target.labelDesc);
                }
                if (preTarget == null || !preTarget.expireTimeDesc.equals(target.expireTimeDesc)) {
                    tokenViewHolder.mExpireTimeTextVew.setText(target.expireTimeDesc);
                }
                if (preTarget == null || preTarget.expireTimeDescColor != target.expireTimeDescColor) {
                    tokenViewHolder.mExpireTimeTextVew.setTextColor(target.expireTimeDescColor);
                }

                if (preTarget == null || !preTarget.passwordDesc.equals(target.passwordDesc)) {
                    tokenViewHolder.mPasswordTextView.setText(target.passwordDesc);
                }

                if (preTarget == null || preTarget.timeStep != target.timeStep) {
                    tokenViewHolder.mTimeCircleProgressBar.setMax(target.timeStep);
                }

                if (preTarget == null || preTarget.progressBackgroundColor != target.progressBackgroundColor) {
                    tokenViewHolder.mTimeCircleProgressBar.setProgressBackgroundColor(target.progressBackgroundColor);
                }

                if (preTarget == null || preTarget.progressTextColor != target.progressTextColor) {
                    tokenViewHolder.mTimeCircleProgressBar.setProgressTextColor(target.progressTextColor);
                }

                if (preTarget == null || preTarget.circleProgressTextSize != target.circleProgressTextSize) {
                    tokenViewHolder.mTimeCircleProgressBar.setProgressTextSize(target.circleProgressTextSize);
                }

                if (preTarget == null || !preTarget.progressTextFormatPattern.equals(target.progressTextFormatPattern)) {
                    tokenViewHolder.mTimeCircleProgressBar.setProgressTextFormatPattern(target.progressTextFormatPattern);
                }

                // On API 24 (N) and later the progress change is animated; on older versions it
                // jumps. An unchanged leftTime skips the call entirely.
                if (preTarget == null || preTarget.leftTime != target.leftTime) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tokenViewHolder.mTimeCircleProgressBar.setProgress(target.leftTime, true);
                    } else {
                        tokenViewHolder.mTimeCircleProgressBar.setProgress(target.leftTime);
                    }
                }
                // Cloud tokens never show the new flag, whatever isNew says, and only cloud tokens
                // show the cloud icon.
                tokenViewHolder.mNewFlagTextView.setVisibility(target.isCloud ? View.GONE : (target.isNew ? View.VISIBLE : View.GONE));
                tokenViewHolder.mCloudImageView.setVisibility(target.isCloud ? View.VISIBLE : View.GONE);
                tokenViewHolder.mOperator.setTag(target);
                // Stored after all views are set, so the next bind diffs against this snapshot and
                // clicks act on it.
                tokenViewHolder.setTag(target);
            }

            // Only position 0 of a non-empty list reaches this branch. The entry there may be a
            // placeholder whose isDataValid is false.
            if (TYPE_FAVORITE_TOKEN == getItemViewType(position)) {
                final ItemFavoriteTokenViewHolder tokenViewHolder = (ItemFavoriteTokenViewHolder) viewHolder;
                PinMobileToken target = mTokenList.get(position);
                if (target.isDataValid) {
                    // changeToNormalStyle makes the progress bar visible, and the visibility line
                    // below may hide it again, so the style reset has to come first.
                    tokenViewHolder.changeToNormalStyle();
                    tokenViewHolder.initListPopup(target.operationItemStrResIds);

                    PinMobileToken preTarget = (PinMobileToken) tokenViewHolder.getTag();

                    tokenViewHolder.mTokenProgressBar.setSuffix(" s");
                    tokenViewHolder.tryUpdateTokenLogo(target.tokenLogoDownloadUrl);
                    // INVISIBLE hides the bar for expired or invalid tokens while keeping its
                    // space in the layout.
                    tokenViewHolder.mTokenProgressBar.setVisibility(target.isExpired || target.isMarkedAsInvalid ? View.INVISIBLE : View.VISIBLE);


                    if (preTarget == null || !preTarget.serialDesc.equals(target.serialDesc)) {
                        tokenViewHolder.mTokenSerialTextView.setText(target.serialDesc);
                    }
                    if (preTarget == null || !preTarget.labelDesc.equals(target.labelDesc)) {
                        tokenViewHolder.mTokenLabelTextView.setText(target.labelDesc);
                    }
                    if (preTarget == null || !preTarget.expireTimeDesc.equals(target.expireTimeDesc)) {
                        tokenViewHolder.mTokenExpireTimeTextVew.setText(target.expireTimeDesc);
                    }

                    if (preTarget == null || preTarget.expireTimeDescColor != target.expireTimeDescColor) {
                        tokenViewHolder.mTokenExpireTimeTextVew.setTextColor(target.expireTimeDescColor);
                    }

                    if (preTarget == null || !preTarget.passwordDesc.equals(target.passwordDesc)) {
                        tokenViewHolder.mTokenPasswordTextView.setText(target.passwordDesc);
                    }

                    if (preTarget == null || preTarget.timeStep != target.timeStep) {
                        tokenViewHolder.mTokenProgressBar.setMax(target.timeStep);
                    }

                    if (preTarget == null || preTarget.leftTime != target.leftTime) {
                        tokenViewHolder.mTokenProgressBar.setProgress(target.leftTime);
                    }

                    // Unlike the default row, the cloud flag here follows hasRelateCloudToken, so
                    // a local token with a related cloud token also shows it. The new flag appears
                    // only when there is no related cloud token and isNew is set.
                    if (target.hasRelateCloudToken) {
                        tokenViewHolder.mTokenCloudFlagImageView.setVisibility(View.VISIBLE);
                        tokenViewHolder.mTokenNewFlagTextView.setVisibility(View.INVISIBLE);
                    } else {
                        if (target.isNew) {
                            tokenViewHolder.mTokenCloudFlagImageView.setVisibility(View.INVISIBLE);
                            tokenViewHolder.mTokenNewFlagTextView.setVisibility(View.VISIBLE);
                        } else {
                            tokenViewHolder.mTokenCloudFlagImageView.setVisibility(View.INVISIBLE);
                            tokenViewHolder.mTokenNewFlagTextView.setVisibility(View.INVISIBLE);
                        }
                    }

                    // The more-operations button and the holder carry the same snapshot.
                    tokenViewHolder.mTokenMoreOperator.setTag(target);
                    tokenViewHolder.setTag(target);
                } else {
                    // The tag is left as it was. The hidden views keep their old text, so a later
                    // valid bind can still skip unchanged values. The logo is the exception,
                    // because changeToNoDataStyle resets it and its remembered URL.
                    tokenViewHolder.changeToNoDataStyle();
                }
            }
        }

        /**
         * Adds one row for the footer; a null or empty list gives 1 for the empty row. For
         * example, 0 tokens give 1 and 5 tokens give 6.
         */
        @Override
        public int getItemCount() {
            if (isTokenListEmpty()) {
                return 1;
            }
            return mTokenList.size() + 1;
        }

        /**
         * A null list counts as empty, so the adapter can be used before a list is supplied.
         */
        protected boolean isTokenListEmpty() {
            return (mTokenList == null || mTokenList.size() == 0) ? true : false;
        }

        abstract void onNextActionButtonClicked();

        abstract boolean isNextActionButtonVisible();

        abstract String getNextActionText();

        abstract String[] getOperationItems();

        /**
         * Base for both token rows. It builds the operation menu in two forms, a list popup and a
         * bottom sheet, reports their clicks to the listener together with a snapshot, and copies
         * the password on request. The context is held through a WeakReference, so get() can
         * return null once the context is collected.
         */
        public abstract static class ItemBaseTokenViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, AdapterView.OnItemClickListener, QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener {
            protected WeakReference<Context> mContext;
            protected IDialogServiceProvider mIDialogServiceProvider;
            protected QMUIPopup mListPopup;
            protected OnOperationPopupEventListener mListener;
            protected QMUIBottomSheet mBottomListSheet;
            /**
             * Last PinMobileToken bound by onBindViewHolder. It is the diff baseline for the next
             * bind and the target of clicks.
             */
            protected Object tag;
            /**
             * Snapshot taken when the bottom sheet opens; sheet clicks report it rather than the
             * current tag.
             */
            private PinMobileToken mTarget;

            ItemBaseTokenViewHolder(View view, Context context, OnOperationPopupEventListener listener, IDialogServiceProvider iDialogServiceProvider) {
                super(view);
                mIDialogServiceProvider = iDialogServiceProvider;
                mContext = new WeakReference<Context>(context);
                mListener = listener;
            }


            /**
             * 初始化菜单列表
             */
            public void initListPopup(int[] strResIds) {
                // If the context is gone, returns without rebuilding, leaving mListPopup and
                // mBottomListSheet as they were, which is null on a fresh holder.
                Context context = mContext.get();
                if (context == null) {
                    return;
                }
                if (strResIds != null) {
                    // 创建弹出菜单
                    List<String> data = new ArrayList<>();
                    for (int id : strResIds) {
                        data.add(context.getString(id));
                    }

                    ArrayAdapter adapter = new ArrayAdapter<String>(context, R.layout.simple_list_item, data);

                    // Popup width and height are both 200 dp converted to pixels. Item clicks come
                    // back through onItemClick on this holder.
                    mListPopup = QMUIPopups.listPopup(context, QMUIDisplayHelper.dp2px(context, 200), QMUIDisplayHelper.dp2px(context, 200), adapter, this);

                    // Both menu forms report dismissal to mListener; in BasicDefaultTokenAdapter
                    // that clears sSkipUpdateView.
                    mListPopup.onDismiss(() -> {
                        mListener.onOperationPopupDismiss();
                    });

                    QMUIBottomSheet.BottomListSheetBuilder sheetBuilder = new QMUIBottomSheet.BottomListSheetBuilder(context);
                    for (int id : strResIds) {
                        // Each sheet item's tag is its string resource id as decimal text. onClick
                        // forwards it as actionData, so a receiver can tell the action apart
                        // without relying on its position.
                        sheetBuilder.addItem(context.getString(id), id + "");
                    }
                    sheetBuilder.setOnSheetItemClickListener(this);
                    sheetBuilder.setOnBottomDialogDismissListener(dialog -> {
                        mListener.onOperationPopupDismiss();
                    });
                    mBottomListSheet = sheetBuilder.build();
                }
            }

            /**
             * Reports mTarget rather than the current tag, so a sheet item picked after the holder
             * was rebound still refers to the token the sheet was opened for. The sheet is
             * dismissed whether or not the listener ran.
             */
            @Override
            public void onClick(QMUIBottomSheet dialog, View itemView, int position, String tag) {
                if (mListener != null && getTag() != null) {
                    LogHelper.e("QMUIBottomSheet onClick:" + mTarget);
                    mListener.onOperationItemClick(position, tag, mTarget);
                }
                dialog.dismiss();
            }

            /**
             * The popup path passes null actionData and the current tag, so receivers get only the
             * position to identify the action.
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null && getTag() != null) {
                    mListener.onOperationItemClick(position, null, (PinMobileToken) getTag());
                }
                mListPopup.dismiss();
            }

            public Object getTag() {
                return tag;
            }

            public void setTag(Object tag) {
                this.tag = tag;
            }

            /**
             * Takes the snapshot before showing. mBottomListSheet must already be built by
             * initListPopup. A second tap while the sheet is showing does nothing, so
             * onOperationPopupShown fires once per opening.
             */
            protected void showMoreOperationBottomSheetDialog() {
                mTarget = (PinMobileToken) getTag();
                LogHelper.e("showMoreOperationBottomSheetDialog:" + mTarget.toString());
                if (!mBottomListSheet.isShowing()) {
                    mListener.onOperationPopupShown();
                    mBottomListSheet.show();
                }
            }

            /**
             * Invalid tokens show a failure tip for 1000 ms, or a short toast when there is no
             * dialog provider, and nothing is copied. Expired tokens are ignored without any
             * message. Otherwise the raw password goes to the clipboard and a success tip shows
             * for 1500 ms.
             */
            protected void copyPasswordToPasteBoard(PinMobileToken target) {
                if (target == null || this.mContext == null) {
                    return;
                }
                if (target.isMarkedAsInvalid) {
                    if (mIDialogServiceProvider != null) {
                        mIDialogServiceProvider.showFailedTipDialogAndDismissInDelayTime(mContext.get().getString(R.string.msg_invalid_alert), 1000);
                    } else {
                        Toast.makeText(mContext.get(), mContext.get().getString(R.string.msg_invalid_alert), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // Copy to clipboard
                if (!target.isExpired && this.mContext.get() != null) {

                    ClipboardManager clipboardManager = (ClipboardManager) this.mContext.get().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setText(target.password);

                    if (mIDialogServiceProvider != null) {
                        mIDialogServiceProvider.showSuccessTipDialogAndDismissInDelayTime(mContext.get().getString(R.string.msg_copy_token_password_success), 1500);
                    } else {
                        Toast.makeText(this.mContext.get(), this.mContext.get().getString(R.string.msg_copy_token_password_success), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            /**
             * Events from a row's operation menu: an item click with its position, optional action
             * data and target, plus the menu being shown or dismissed.
             */
            interface OnOperationPopupEventListener {
                void onOperationItemClick(int position, String actionData, PinMobileToken target);

                void onOperationPopupShown();

                void onOperationPopupDismiss();
            }
        }

        static class ItemFooterViewHolder extends RecyclerView.ViewHolder {
            ItemFooterViewHolder(View view) {
                super(view);
            }
        }

        static class ItemEmptyViewHolder extends RecyclerView.ViewHolder {
            ItemEmptyViewHolder(View view) {
                super(view);
            }
        }

        static class ItemDefaultTokenViewHolder extends ItemBaseTokenViewHolder {
            TextView mSerialTextView;
            TextView mLabelTextView;
            TextView mPasswordTextView;
            TextView mNewFlagTextView;
            TextView mExpireTimeTextVew;
            CircleProgressBar mTimeCircleProgressBar;
            ImageButton mOperator;
            ImageView mCloudImageView;

            /**
             * Looks up every row view once; taps on the operator button and the password text both
             * go to onClick on this holder.
             */
            ItemDefaultTokenViewHolder(@NonNull View itemView, Context context, ItemBaseTokenViewHolder.OnOperationPopupEventListener listener, IDialogServiceProvider iDialogServiceProvider) {
                super(itemView, context, listener, iDialogServiceProvider);
                mExpireTimeTextVew = itemView.findViewById(R.id.token_expired_time_text_view);
                mLabelTextView = itemView.findViewById(R.id.token_label_text_view);

                // Horizontal scrolling with a scrolling movement method lets a long label scroll
                // sideways on one line instead of wrapping.
                mLabelTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
                mLabelTextView.setHorizontallyScrolling(true);

                mPasswordTextView = itemView.findViewById(R.id.token_password_text_view);
                mTimeCircleProgressBar = itemView.findViewById(R.id.single_progressbar);
                mSerialTextView = itemView.findViewById(R.id.token_serial_text_view);
                mNewFlagTextView = itemView.findViewById(R.id.new_label);
                mOperator = itemView.findViewById(R.id.operator);
                mCloudImageView = itemView.findViewById(R.id.cloud_label);


                mOperator.setOnClickListener(this);
                mPasswordTextView.setOnClickListener(this);
            }

            /**
             * The operator button opens the operation bottom sheet; tapping the password copies
             * the bound token's password.
             */
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.operator) {
                    showMoreOperationBottomSheetDialog();
                }
                if (v.getId() == R.id.token_password_text_view) {
                    copyPasswordToPasteBoard((PinMobileToken) getTag());
                }
            }
        }

        /**
         * Favorite row at position 0, with a logo and a linear progress bar. It switches between
         * normal and no-data styles depending on whether its snapshot holds data.
         */
        public static class ItemFavoriteTokenViewHolder extends ItemBaseTokenViewHolder {
            TextView mTokenSerialTextView;
            ImageButton mTokenMoreOperator;
            ImageView mTokenLogo;
            TextView mTokenNewFlagTextView;
            ImageView mTokenCloudFlagImageView;
            TextView mTokenPasswordTextView;
            TextView mTokenLabelTextView;
            TextView mTokenExpireTimeTextVew;
            NumberProgressBar mTokenProgressBar;
            TextView mNoTokenAlertTextVew;

            /**
             * URL last applied to mTokenLogo; lets repeated binds skip reloading the same image.
             */
            private String mLastLogoUrl;

            ItemFavoriteTokenViewHolder(@NonNull View itemView, Context context, ItemBaseTokenViewHolder.OnOperationPopupEventListener listener, IDialogServiceProvider iDialogServiceProvider) {
                super(itemView, context, listener, iDialogServiceProvider);
                mTokenSerialTextView = itemView.findViewById(R.id.token_serial_text_view);
                mTokenMoreOperator = itemView.findViewById(R.id.token_more_operation_image_view);
                mTokenLogo = itemView.findViewById(R.id.token_logo_image_view);
                mTokenNewFlagTextView = itemView.findViewById(R.id.token_new_flag_label);
                mTokenCloudFlagImageView = itemView.findViewById(R.id.token_cloud_label);
                mTokenPasswordTextView = itemView.findViewById(R.id.token_password_text_view);
                mTokenLabelTextView = itemView.findViewById(R.id.token_label_text_view);

                mTokenLabelTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
                mTokenLabelTextView.setHorizontallyScrolling(true);

                mTokenExpireTimeTextVew = itemView.findViewById(R.id.token_expired_time_text_view);
                mTokenProgressBar = itemView.findViewById(R.id.token_time_progress_bar);
                mNoTokenAlertTextVew = itemView.findViewById(R.id.on_token_text_view);
                mTokenMoreOperator.setOnClickListener(this);
                mTokenPasswordTextView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.token_more_operation_image_view) {
                    showMoreOperationBottomSheetDialog();
                }
                if (view.getId() == R.id.token_password_text_view) {
                    copyPasswordToPasteBoard((PinMobileToken) getTag());
                }
            }

            /**
             * Reloads using the bound snapshot's URL, and does nothing if no snapshot has been
             * bound yet.
             */
            public void tryUpdateTokenLogo() {
                if (getTag() != null)
                    tryUpdateTokenLogo(((PinMobileToken) getTag()).tokenLogoDownloadUrl);
            }

            /**
             * For example, binding URL A loads it once, and a second A, in any letter case, skips
             * Glide. An empty URL then sets the default logo and remembers the empty value, so A
             * afterwards loads again.
             */
            public void tryUpdateTokenLogo(String logoFileDownloadUrl) {
                if (TextUtils.isEmpty(logoFileDownloadUrl)) {
                    mTokenLogo.setImageResource(R.mipmap.default_logo);
                    mLastLogoUrl = logoFileDownloadUrl;
                } else if (!logoFileDownloadUrl.equalsIgnoreCase(mLastLogoUrl)) {

                    mLastLogoUrl = logoFileDownloadUrl;
                    LogHelper.d("mLastLogoUrl :" + mLastLogoUrl);

                    // The default logo is shown while loading, on error and for a null model.
                    if (mContext.get() != null) {
                        Glide.with(mContext.get())
                                .load(logoFileDownloadUrl)
                                .error(R.mipmap.default_logo)
                                .placeholder(R.mipmap.default_logo)
                                .fallback(R.mipmap.default_logo)
                                .into(mTokenLogo);
                    }
                }
            }

            /**
             * Makes every data view visible and hides the no-token notice. The cloud and new flags
             * are left to onBindViewHolder, which sets them on every valid bind.
             */
            private void changeToNormalStyle() {
                mTokenSerialTextView.setVisibility(View.VISIBLE);
                mTokenMoreOperator.setVisibility(View.VISIBLE);
                mTokenPasswordTextView.setVisibility(View.VISIBLE);
                mTokenLabelTextView.setVisibility(View.VISIBLE);
                mTokenExpireTimeTextVew.setVisibility(View.VISIBLE);
                mTokenProgressBar.setVisibility(View.VISIBLE);
                mNoTokenAlertTextVew.setVisibility(View.GONE);
            }

            /**
             * Hides every data view with INVISIBLE so the row keeps its height, and shows the
             * no-token notice in their place.
             */
            private void changeToNoDataStyle() {
                mTokenCloudFlagImageView.setVisibility(View.INVISIBLE);
                mTokenNewFlagTextView.setVisibility(View.INVISIBLE);
                mTokenSerialTextView.setVisibility(View.INVISIBLE);
                mTokenMoreOperator.setVisibility(View.INVISIBLE);

                // The remembered URL is cleared with the logo, so the next real URL loads again.
                mTokenLogo.setImageResource(R.mipmap.default_logo);
                mLastLogoUrl = null;

                mTokenPasswordTextView.setVisibility(View.INVISIBLE);
                mTokenLabelTextView.setVisibility(View.INVISIBLE);
                mTokenExpireTimeTextVew.setVisibility(View.INVISIBLE);
                mTokenProgressBar.setVisibility(View.INVISIBLE);
                mNoTokenAlertTextVew.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adapter base that turns menu item clicks into onOperationAction calls and clears
     * sSkipUpdateView when a menu closes.
     */
    abstract static class BasicDefaultTokenAdapter extends BasicTokenAdapter {
        BasicDefaultTokenAdapter(Context context, List<PinMobileToken> tokens) {
            super(context, tokens);

        }

        /**
         * pos is the index within operationItemStrResIds. actionData is the resource id as text
         * when the click comes from the bottom sheet, and null when it comes from the list popup.
         */
        abstract void onOperationAction(int pos, String actionData, PinMobileToken target);

        @Override
        ItemBaseTokenViewHolder.OnOperationPopupEventListener getOperationPopupEventListener() {
            return new ItemBaseTokenViewHolder.OnOperationPopupEventListener() {
                @Override
                public void onOperationItemClick(int position, String actionData, PinMobileToken target) {
                    onOperationAction(position, actionData, target);
                }

                @Override
                public void onOperationPopupShown() {

                }

                @Override
                public void onOperationPopupDismiss() {
                    // Lets the refresh tick redraw again once the menu is gone.
                    sSkipUpdateView = false;

                }
            };
        }
    }
}
