/*
 * Shows the user's mobile tokens as a scrolling list and redraws the visible rows at each whole
 * second. Each tick reads the token list from MultiTokensManager and turns every token into a
 * PinMobileToken snapshot of the strings and colors to display. MobileTokenAdapter lays these
 * snapshots out as a title, the first token, a second title, the remaining tokens and a footer.
 * Each row's popup menu calls back into the fragment to pin, delete or relabel a token, using the
 * token's own index. The delete path raises isDeleteOperating so that ticks skip the rebuild until
 * the list has been rebuilt and redrawn.
 */
package com.quarevia.mobiletoken.ui.fragments;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.bean.MobileToken;
import com.quarevia.mobiletoken.bean.wrapper.MobileTokenWrapper;
import com.quarevia.mobiletoken.helper.ColorHelper;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.ui.widget.CircleProgressBar;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.popup.QMUIListPopup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Ticks are started in onResume and stopped in onPause through the handler inherited from
 * BaseHandlerFragment; handleMessage reschedules itself to keep the cycle going.
 */
public class TokenListFragment extends BaseHandlerFragment implements DialogInterface.OnClickListener {

    /**
     * Message code for the per-second refresh; handleMessage acts only on this value and returns
     * false for all others.
     */
    private static final int MSG_UPDATE_UI = 0x01;

    private Context mParentContext;
    private MobileTokenAdapter mAdapter;
    private ScheduledExecutorService mExecutor;
    /**
     * Rebuilt in place on every refresh; the adapter holds this same instance, so clearing and
     * refilling it changes what the adapter shows without a new adapter.
     */
    private List<MobileTokenAdapter.PinMobileToken> mPinMobileTokenList;
    private MultiTokensManager mobileTokenManager = MultiTokensManager.getInstance(AppContext.getInstance());
    private boolean isRecyclerViewScrolling = false;
    /**
     * Raised for the length of a delete so that a refresh tick does not rebuild the list or redraw
     * rows in the middle of it.
     */
    private boolean isDeleteOperating = false;

    private boolean stop = false;

    RecyclerView mRecyclerView;
    RecyclerView.LayoutManager mLinearLayoutManager;

    /**
     * Keeps the host context; handleMessage refreshes only while this is non-null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mParentContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_token_list, container, false);
    }

    /**
     * The views must exist before the list is built, because the first build creates the adapter
     * and attaches it to mRecyclerView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        updatePinMobileTokenList();
    }

    private void initViews(View view) {
        //实例化控件
        mRecyclerView = view.findViewById(R.id.token_list_recycler_view);

        //为recyclerView提供线性布局管理器
        mLinearLayoutManager = new LinearLayoutManager(mParentContext);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        // The value goes straight into outRect, so this is 16 pixels of space below each item, not
        // density-scaled units.
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(16));

        mRecyclerView.setFocusableInTouchMode(false);
        mRecyclerView.setSelected(true);

        // The flag is true only while onScrolled reports vertical movement; any change of scroll
        // state resets it to false.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                isRecyclerViewScrolling = false;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                isRecyclerViewScrolling = (dy != 0);
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Adds a fixed gap below every item and leaves the other three sides at zero.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = space;
        }

    }

    /**
     * After the children are drawn, moves the item view at layout position 0, the first group
     * title, back to a top of 0.
     */
    public class SectionFixedDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State
                state) {
            super.onDrawOver(c, parent, state);
            RecyclerView.ViewHolder viewHolder = parent.findViewHolderForLayoutPosition(0);
            viewHolder.itemView.setTop(0);
        }
    }

    /**
     * Builds the snapshot list once per call, so each row's text and countdown reflect the
     * manager's state at that moment. The adapter is created and attached only on the first call;
     * later calls only refill the shared list, and the caller must notify the adapter.
     */
    private void updatePinMobileTokenList() {
        if (null == mPinMobileTokenList) {
            // The manager's count is only the initial capacity; the loop below still adds every
            // token that getTokenList returns.
            mPinMobileTokenList = new ArrayList<>(mobileTokenManager.getMobileTokenCount());
        }
        mPinMobileTokenList.clear();
        //添加主界面所需要显示的项目相关信息
        for (MobileToken mobileToken : mobileTokenManager.getTokenList())  {
            // Reads the passwords, labels and remaining time now, so a snapshot goes stale until
            // the next rebuild.
            MobileTokenAdapter.PinMobileToken pinMobileToken = new MobileTokenAdapter.PinMobileToken(mobileToken, mParentContext);
            mPinMobileTokenList.add(pinMobileToken);
        }

        if (null == mAdapter) {
            // Order matters: entry 0 heads the pinned row at adapter position 0, and entry 1 heads
            // the rest at position 2.
            List<String> groupTitleList = new ArrayList<>(2);

            groupTitleList.add(getString(R.string.btn_title_top));
            groupTitleList.add(getString(R.string.title_others));

            // operationItemId is the row's position in the popup menu built in
            // initListPopupIfNeed: 0 pin, 1 delete, 2 label. index is the token's own tokenIndex,
            // not its adapter position.
            mAdapter = new MobileTokenAdapter(mParentContext, mPinMobileTokenList, groupTitleList, new MobileTokenAdapter.ItemTokenViewHolder.OnOperationItemClickListener() {
                @Override
                public void onOperationItemClick(int operationItemId, int index){
                    if (0 == operationItemId) {
                        //置顶操作
                        //置顶前首先判断当前token是否已经置顶
                        if (1 == index) {
                            Toast.makeText(mParentContext, mParentContext.getString(R.string.msg_already_top_token), Toast.LENGTH_SHORT).show();
                        } else {
                            // Pinning only saves through the manager; the list changes on screen
                            // at the next tick, when the list is rebuilt from the manager.
                            mobileTokenManager.saveIndexedTokenasTopToken(index);
                        }
                    } else if (1 == operationItemId) {
                        //删除令牌操作
                        promptDeleteDialog(index);
                    } else if (2 == operationItemId){
                        //标签定义
                        promptLabelSettingDailog(index);
                    }
                }
            });

            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Asks for confirmation before deleting the token with the given tokenIndex; cancelling only
     * closes the dialog.
     */
    public void promptDeleteDialog(final int index) {
        new QMUIDialog.MessageDialogBuilder(getContextComp())
                .setTitle(R.string.title_alert)
                .setMessage(R.string.msg_ask_whether_to_delete_mobile_token)
                .addAction(R.string.btn_cancel, new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .addAction(R.string.btn_title_delete, new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int which) {
                        // Set before the manager call and cleared only after the list is rebuilt
                        // and redrawn, so any tick in between skips the partial redraw.
                        isDeleteOperating = true;
                        if (mobileTokenManager.deleteMobileToken(index)) {
                            // When the last token is gone, the user is sent to the choose-way
                            // screen instead of being shown a success toast.
                            if (mobileTokenManager.getMobileTokenCount() == 0) {
                                UIHelper.startChooseWayActivity(getContextComp());
                            } else {
                                UIHelper.showShortToast(getContextComp(), getString(R.string.msg_delete_token_success));
                            }
                        } else {
                            UIHelper.showShortToast(getContextComp(), getString(R.string.msg_delete_token_failed));
                        }

                        // Runs on success and on failure alike, so the list always matches the
                        // manager after the dialog.
                        updatePinMobileTokenList();
                        // A full refresh is needed here, because a removed row shifts every later
                        // position. The ranged update in handleMessage would leave stale rows.
                        mAdapter.notifyDataSetChanged();
                        isDeleteOperating = false;

                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Asks for a new label for the token with the given tokenIndex. The label is saved only when
     * the text is non-empty and a context is still available; otherwise an invalid-input toast is
     * shown.
     */
    public void promptLabelSettingDailog(final int tokenIndex) {
        final QMUIDialog.EditTextDialogBuilder builder = new QMUIDialog.EditTextDialogBuilder(getContextComp());
        builder.setTitle(getString(R.string.activity_title_modify_token_label))
                .setInputType(InputType.TYPE_CLASS_TEXT)
                .addAction(R.string.btn_cancel, new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                    }
                })
                .addAction(R.string.btn_title_sure_modify, new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        CharSequence text = builder.getEditText().getText();
                        if (!TextUtils.isEmpty(text) && null != getContextComp()) {
                            // A failed save only shows a toast. The row keeps its old label until
                            // a later rebuild reads the manager again.
                            if (!mobileTokenManager.updateMobileTokenLabelByTokenIndex(tokenIndex, text.toString())) {
                                Toast.makeText(getContextComp(), getContextComp().getString(R.string.msg_error_save_failed), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getContextComp(), getActivity().getString(R.string.msg_error_input_token_label_invalid), Toast.LENGTH_SHORT).show();
                        }

                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Dismisses on every button except the positive one, which is left for the dialog to handle.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        startRefreshUIWithTimes();
    }

    @Override
    public void onPause() {
        super.onPause();

        stopRefreshUIWithTimes();
    }

    /**
     * Stops first so that at most one chain of tick messages is pending. Then it posts one message
     * at once, and each tick posts the next one.
     */
    @Override
    public void startRefreshUIWithTimes() {
        stopRefreshUIWithTimes();

        mHandler.sendEmptyMessage(MSG_UPDATE_UI);
        stop = false;
    }

    @Override
    public void stopRefreshUIWithTimes() {
        stop = true;
        // The null token clears every message and callback on the handler, not only the tick
        // message.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Each tick rebuilds the snapshots and redraws only the visible rows, then schedules the next
     * tick at the coming whole second. A tick skipped while deleting or without a context still
     * reschedules, so the cycle never stops on its own.
     */
    @Override
    protected boolean handleMessage(Message msg) {

        switch (msg.what) {
            case MSG_UPDATE_UI: {
                if (mParentContext != null && !isDeleteOperating) {
                    updatePinMobileTokenList();

                    // Only the rows on screen are redrawn. For example, first 0 and last 4 gives a
                    // count of 4 - 0 + 1 = 5 items starting at 0.
                    int firstVisibleItem= ((LinearLayoutManager) mLinearLayoutManager).findFirstVisibleItemPosition();
                    int lastVisibleItem = ((LinearLayoutManager) mLinearLayoutManager).findLastVisibleItemPosition();
                    // Passing a non-null payload marks this as a partial update of the same items
                    // instead of a plain change.
                    mAdapter.notifyItemRangeChanged(firstVisibleItem, lastVisibleItem - firstVisibleItem + 1, 0);
                }

                //在下一个整秒时再次刷新
                long timeDelay = 1000L - (Calendar.getInstance().getTimeInMillis() % 1000L);
                // The delay is 1000 minus the milliseconds past the current second. At ...250 ms
                // it waits 750 ms; at exactly ...000 ms it waits a full 1000 ms.
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, timeDelay);
                return true;
            }
        }

        return false;
    }

    /**
     * Turns the snapshot list into this layout: position 0 title, position 1 first token, position
     * 2 title, the remaining tokens, then a footer. An empty or null list shows nothing at all,
     * not even the titles.
     */
    static class MobileTokenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        static final int TYPE_TITLE = 0;
        static final int TYPE_USR_DATA = 1;
        static final int TYPE_FOOTER = 2;

        private Context mContext;
        private List<PinMobileToken> mTokenList;
        private List<String> mGroupTitleList;
        private ItemTokenViewHolder.OnOperationItemClickListener mOperationItemClickListener;

        MobileTokenAdapter(Context context, List<PinMobileToken>  tokenList, List<String>  groupTitleList, ItemTokenViewHolder.OnOperationItemClickListener onOperationItemClickListener) {
            this.mContext = context;
            this.mTokenList = tokenList;
            this.mOperationItemClickListener = onOperationItemClickListener;
            this.mGroupTitleList = groupTitleList;
        }


        @Override
        public int getItemCount() {
            if (isTokenListEmpty()) {
                return 0;
            } else {
                // Three extra rows are the two titles and the footer. With 3 tokens the count is
                // 6: title, token 0, title, token 1, token 2, footer at position 5.
                return mTokenList.size() + 3;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The title positions are checked before the footer; with at least one token the
            // footer sits at position 3 or later, so the checks cannot clash.
            if (position == 0 || position == 2) {
                return TYPE_TITLE;
            } else if (position == getItemCount() - 1) {
                return TYPE_FOOTER;
            }
            return TYPE_USR_DATA;
        }

        private boolean isTokenListEmpty() {
            return (null == mTokenList || mTokenList.size() == 0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_FOOTER) {
                View footerView =
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_no_more, parent, false);
                return new ItemFooterViewHolder(footerView);
            } else if (viewType == TYPE_TITLE) {
                View titleView =
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_group_title, parent, false);
                return new ItemTitleViewHolder(titleView);
            } else {
                View cellView =
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_token, parent, false);
                return new ItemTokenViewHolder(cellView, parent.getContext(), mOperationItemClickListener);
            }
        }

        /**
         * Footer rows are not bound. Title rows set their text only when it differs. Token rows
         * compare the new snapshot with the one held by the holder and touch only the widgets
         * whose values changed.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (position == getItemCount() - 1) {
                return;
            } else if (position == 0) {
                ItemTitleViewHolder titleViewHolder = (ItemTitleViewHolder)holder;

                if (null == titleViewHolder.mGroupTitle.getText() || !mGroupTitleList.get(0).equals(titleViewHolder.mGroupTitle.getText())) {
                    titleViewHolder.mGroupTitle.setText(mGroupTitleList.get(0));
                }
                return;
            } else if (position == 2) {
                ItemTitleViewHolder titleViewHolder = (ItemTitleViewHolder)holder;

                if (null == titleViewHolder.mGroupTitle.getText() || !mGroupTitleList.get(1).equals(titleViewHolder.mGroupTitle.getText())) {
                    titleViewHolder.mGroupTitle.setText(mGroupTitleList.get(1));
                }
                return;
            }

            ItemTokenViewHolder cellViewHolder = (ItemTokenViewHolder)holder;

            //不使用过渡动画
            cellViewHolder.mPasswordProgressBar.setIndeterminate(false);

            // Maps the adapter position to a list index, skipping the titles. Position 1 maps to
            // 0, position 3 maps to 1, and position 4 maps to 2.
            int theRealPasswordIndex = (position == 1) ? 0 : position - 2;//第一项放的是标题

            final PinMobileToken pinMobileToken = mTokenList.get(theRealPasswordIndex);

            //仅在内容变化时更新控件
            PinMobileToken lastPinMobileToken = (PinMobileToken)cellViewHolder.getTag();

            if (null == lastPinMobileToken || !lastPinMobileToken.serialDesc.equals(pinMobileToken.serialDesc)) cellViewHolder.mSerialTextView.setText(pinMobileToken.serialDesc);

            if (null == lastPinMobileToken || !lastPinMobileToken.labelDesc.equals(pinMobileToken.labelDesc)) cellViewHolder.mLabelTextView.setText(pinMobileToken.labelDesc);

            if (null == lastPinMobileToken || !lastPinMobileToken.expireTimeDesc.equals(pinMobileToken.expireTimeDesc)) cellViewHolder.mExpireTimeTextVew.setText(pinMobileToken.expireTimeDesc);

            if (null == lastPinMobileToken || lastPinMobileToken.expireTimeDescColor != pinMobileToken.expireTimeDescColor) cellViewHolder.mExpireTimeTextVew.setTextColor(pinMobileToken.expireTimeDescColor);

            if (null == lastPinMobileToken || !lastPinMobileToken.passwordDesc.equals(pinMobileToken.passwordDesc)) cellViewHolder.mPasswordTextView.setText(pinMobileToken.passwordDesc);
            if (null == lastPinMobileToken || lastPinMobileToken.timeStep != pinMobileToken.timeStep) cellViewHolder.mPasswordProgressBar.setMax(pinMobileToken.timeStep);
            if (null == lastPinMobileToken || lastPinMobileToken.progressBackgroundColor != pinMobileToken.progressBackgroundColor) cellViewHolder.mPasswordProgressBar.setProgressBackgroundColor(pinMobileToken.progressBackgroundColor);
            if (null == lastPinMobileToken || lastPinMobileToken.progressTextColor != pinMobileToken.progressTextColor) cellViewHolder.mPasswordProgressBar.setProgressTextColor(pinMobileToken.progressTextColor);
            if (null == lastPinMobileToken || lastPinMobileToken.progressTextSize != pinMobileToken.progressTextSize) cellViewHolder.mPasswordProgressBar.setProgressTextSize(pinMobileToken.progressTextSize);
            if (null == lastPinMobileToken || !lastPinMobileToken.progressTextFormatPattern.equals(pinMobileToken.progressTextFormatPattern)) cellViewHolder.mPasswordProgressBar.setProgressTextFormatPattern(pinMobileToken.progressTextFormatPattern);
            // The two-argument setProgress is used only on N and above; older versions get the
            // single-argument call.
            if (null == lastPinMobileToken || lastPinMobileToken.leftTime != pinMobileToken.leftTime) {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    cellViewHolder.mPasswordProgressBar.setProgress(pinMobileToken.leftTime);
                } else {
                    cellViewHolder.mPasswordProgressBar.setProgress(pinMobileToken.leftTime, true);
                }
            }

            // The visibility is set on every bind, since a reused holder may have shown the badge
            // for another token.
            cellViewHolder.mNewLabelTextView.setVisibility((pinMobileToken.isNew) ? View.VISIBLE : View.GONE);

            //hold the token object which will be used for click listener
            cellViewHolder.mOperator.setTag(new WeakReference<>(pinMobileToken));
            // Stored only after all comparisons, so the next bind compares against this snapshot.
            // The click handlers read the same tag.
            cellViewHolder.setTag(new WeakReference<Object>(pinMobileToken));
        }

        /**
         * One token row. The operator button opens a three-item popup that reports the chosen item
         * and the bound token's tokenIndex to the listener. A tap on the password copies it unless
         * the token has expired.
         */
        static class ItemTokenViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, AdapterView.OnItemClickListener {
            TextView mExpireTimeTextVew;
            TextView mLabelTextView;
            TextView mPasswordTextView;
            CircleProgressBar mPasswordProgressBar;
            TextView mSerialTextView;
            TextView mNewLabelTextView;
            ImageButton mOperator;

            private QMUIListPopup mListPopup;

            private WeakReference<Context> mContext;
            /**
             * Weak reference to the bound PinMobileToken; getTag returns null once it is cleared,
             * and both click paths then do nothing.
             */
            private WeakReference<Object> tag;
            private OnOperationItemClickListener mListener;

            ItemTokenViewHolder(View view, Context context, OnOperationItemClickListener listener) {
                super(view);
                mContext = new WeakReference<>(context);
                mExpireTimeTextVew = view.findViewById(R.id.single_expired_time);
                mLabelTextView = view.findViewById(R.id.single_label);
                mPasswordTextView = view.findViewById(R.id.single_password);
                mPasswordProgressBar = view.findViewById(R.id.single_progressbar);
                mSerialTextView = view.findViewById(R.id.single_serial);
                mNewLabelTextView = view.findViewById(R.id.new_label);
                mOperator = view.findViewById(R.id.operator);
                mListener = listener;

                //设置密码显示的字体
                Typeface passwordFont = Typeface.createFromAsset(context.getAssets(), "fzltcxhjt.TTF");
                // Loads the password font from the app's assets once for each holder created.
                mPasswordTextView.setTypeface(passwordFont);

                //initialize mListPopup
                initListPopupIfNeed();

                //设置监听器
                mOperator.setOnClickListener(this);

                mPasswordTextView.setOnClickListener(this);
            }

            /**
             * Builds the popup only once per holder and does nothing if the context has been
             * collected.
             */
            private void initListPopupIfNeed() {
                Context context = mContext.get();
                if (null == context) {
                    return;
                }

                if (mListPopup == null) {

                    //建立列表弹出窗口

                    String[] listItems = new String[] {
                    context.getString(R.string.btn_title_top),
                    context.getString(R.string.btn_title_delete),
                    context.getString(R.string.btn_title_define_label),
                            };

                    List<String> data = new ArrayList<>();
                    Collections.addAll(data, listItems);
                    ArrayAdapter adapter = new ArrayAdapter<>(context, R.layout.simple_list_item, data);

                    mListPopup = new QMUIListPopup(context, 2, adapter);
                    mListPopup.create(QMUIDisplayHelper.dp2px(context, 100), QMUIDisplayHelper.dp2px(context, 200), this);
                }
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int operationItemId, long id) {
                if (null != mListener && null != getTag()) {
                    mListener.onOperationItemClick(operationItemId, ((PinMobileToken)getTag()).tokenIndex);
                }
                mListPopup.dismiss();
            }

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.operator && !mListPopup.isShowing()) {
                    mListPopup.show(v);
                }

                // An expired token's password is never copied. Otherwise it goes to the system
                // clipboard and a toast confirms the copy.
                if (v.getId() == R.id.single_password) {
                    if (null == mContext.get() || null == getTag()) return;

                    PinMobileToken pinMobileToken = (PinMobileToken)getTag();
                    if (pinMobileToken.isExpired) {
                        //密码已经过期,无需复制
                    } else {
                        ClipboardManager cm = (ClipboardManager)mContext.get().getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setText(pinMobileToken.password);
                        Toast.makeText(mContext.get(), mContext.get().getString(R.string.msg_copy_token_password_success), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            public Object getTag() {
                return (null == tag) ? null : tag.get();
            }

            public void setTag(WeakReference<Object> tag) {
                this.tag = tag;
            }

            interface OnOperationItemClickListener {
                void onOperationItemClick(int operationId, int index);
            }
        }

        static class ItemTitleViewHolder extends RecyclerView.ViewHolder {
            TextView mGroupTitle;

            ItemTitleViewHolder(View view) {
                super(view);
                mGroupTitle = view.findViewById(R.id.list_item_group_title_text_view);
            }
        }

        static class ItemFooterViewHolder extends RecyclerView.ViewHolder {
            ItemFooterViewHolder(View view) {
                super(view);
            }
        }

        /**
         * A snapshot of one token taken at rebuild time. Its fields are compared one by one in
         * onBindViewHolder to decide which widgets to update.
         */
        static class PinMobileToken {
            String password;
            /**
             * Same value as password; bound to the text view, while password is what gets copied.
             */
            String passwordDesc;
            String serialDesc;
            String labelDesc;
            String expireTimeDesc;
            int expireTimeDescColor;

            int leftTime;
            int timeStep;
            int progressBackgroundColor;
            int progressTextColor;
            float progressTextSize;
            String progressTextFormatPattern;

            boolean isNew;
            boolean isExpired;

            /**
             * The token's own index from the wrapped token, passed back to the manager calls for
             * pin, delete and relabel.
             */
            int tokenIndex;

            public PinMobileToken(MobileToken mobileToken, Context context) {
                this(new MobileTokenWrapper(mobileToken), context);
            }

            public PinMobileToken(MobileTokenWrapper mobileTokenWrapper, Context context) {
                password = mobileTokenWrapper.getNewPassword();
                passwordDesc = mobileTokenWrapper.getNewPassword();
                serialDesc = mobileTokenWrapper.getReadableSerial();
                labelDesc = mobileTokenWrapper.getReadableLabel(context);
                expireTimeDesc = mobileTokenWrapper.getReadableExpireTime(context);

                //新的字段
                leftTime = (int)mobileTokenWrapper.getLeftTime();
                timeStep = mobileTokenWrapper.getTarget().getTimeStep();
                isNew = mobileTokenWrapper.isNew();
                tokenIndex = mobileTokenWrapper.getTarget().getTokenIndex();

                isExpired = mobileTokenWrapper.isTokenExpired();

                //处理已失效的选项
                if (mobileTokenWrapper.isTokenExpired()) {

                    //设置密码的左下时间值为0
                    leftTime = 0;
                    //设置左下时间颜色为警告色
                    expireTimeDescColor = ColorHelper.errorColor(context);

                    //进度条背景色
                    progressBackgroundColor = ColorHelper.errorColor(context);

                    //进度条字体颜色
                    progressTextColor = ColorHelper.errorColor(context);

                    //进度条字体大小
                    progressTextSize = 60;

                    // This pattern has no placeholder, so the ring shows the same mark whatever
                    // progress value it has.
                    progressTextFormatPattern = "!";

                } else {
                    // Token still valid: grey expire text, a light grey ring background and light
                    // blue ring text.
                    expireTimeDescColor = ColorHelper.greyLight(context);

                    //进度条背景色
                    progressBackgroundColor = ColorHelper.greyLighter(context);

                    //进度条字体颜色
                    progressTextColor = ColorHelper.buleLight(context);

                    //进度条字体大小
                    progressTextSize = 35;

                    progressTextFormatPattern = "%d";
                }
            }
        }
    }
}
