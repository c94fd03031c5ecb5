/*
 * Shared base for fragments that show one-time password tokens in a RecyclerView and refresh them
 * every second. A Runnable on the fragment's handler calls onUpdateViewsWithTime and then posts
 * itself again to run near the next whole second. Starting the refresh removes any pending run
 * first, so only one chain of runs exists. The static sSkipUpdateView flag, shared by every
 * instance, pauses those view updates while an operation dialog or popup is open, and the dialog
 * helpers and the popup dismiss listener set it back to false. BasicTokenAdapter lays out one
 * favorite row, ordinary token rows and a footer from PinMobileToken display models, and sends
 * operation-menu picks to a listener.
 */
package com.quarevia.mobiletoken.ui.fragments;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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

/**
 * Subclasses implement onUpdateViewsWithTime to rebuild their token models and rebind rows. They
 * start and stop the timer through startRefreshUIWithTimes and stopRefreshUIWithTimes.
 */
public abstract class BaseTokenListFragment extends BaseHandlerFragment {
  //执行刷新时间串的任务
  private Runnable mRefreshPasswordTask = new Runnable() {
    @Override
    public void run() {
      // While sSkipUpdateView is true the task still reschedules itself but leaves the views
      // alone, so updates resume on the next tick once the flag is cleared.
      if (!sSkipUpdateView) {
        onUpdateViewsWithTime();
      }
      // The delay is whatever remains of the current second. At 10:00:00.300 it is 1000 - 300 =
      // 700 ms, so the next run lands near 10:00:01.000. At an exact whole second it is a full
      // 1000 ms.
      Calendar date = Calendar.getInstance();
      //确保尽量在下秒开始时运行
      long inter = (1000 - date.getTimeInMillis() % 1000);
      //延迟时间为一秒减去当前毫秒数
      mHandler.postDelayed(mRefreshPasswordTask, inter);
    }
  };
  //是否跳过更新视图(当操作框弹出值时)
  protected static boolean sSkipUpdateView = false;

  /**
   * Returns false for every message, so no message is consumed here; the handler is only used to
   * post the refresh task.
   */
  @Override
  protected boolean handleMessage(Message msg) {
    return false;
  }

  /*
   * 开始刷新界面时间串任务
   */
  @Override
  public void startRefreshUIWithTimes() {
    //先移除任务
    stopRefreshUIWithTimes();
    //执行刷新时间任务
    mHandler.post(mRefreshPasswordTask);
  }

  /*
   * 停止刷新界面时间串任务
   */
  @Override
  public void stopRefreshUIWithTimes() {
    //移除任务
    mHandler.removeCallbacks(mRefreshPasswordTask);
  }

  /**
   * 刷新界面视图(随时间改变)
   */
  abstract void onUpdateViewsWithTime();

  /**
   * 点击删除动作的确认操作Action
   */
  interface IDeleteSureAction {
    /**
     * Called from the confirm button. The implementation gets the dialog so that it can dismiss it
     * and clear sSkipUpdateView itself.
     */
    void onDeleteAction(QMUIDialog dialog);
  }

  /**
   * Resolves both string resources and delegates to the String overload.
   */
  protected void promptDeleteDialog(int titleStrId, int msgStrId, final IDeleteSureAction deleteSureActionCallback) {
    promptDeleteDialog(getString(titleStrId), getString(msgStrId), deleteSureActionCallback);
  }

  protected void promptDeleteDialog(String title, String message, final IDeleteSureAction deleteSureActionCallback) {
    // Cancel dismisses the dialog and clears sSkipUpdateView so the time-based refresh redraws
    // again. The confirm action only forwards the dialog to the callback and does neither.
    QMUIDialog deleteDialog = new QMUIDialog.MessageDialogBuilder(getActivityComp())
            .setTitle(title)
            .setMessage(message)
            .addAction(R.string.btn_cancel, (dialog, index) -> {
              dialog.dismiss();
              sSkipUpdateView = false;
            })
            .addAction(R.string.btn_sure, (dialog, index) -> deleteSureActionCallback.onDeleteAction(dialog)).create();
    deleteDialog.show();
  }

  /**
   * 云令牌设置操作Action
   */
  interface ICloudTokenSettingAction {
    void onCancelAction(QMUIDialog dialog);

    void onSettingAction(QMUIDialog dialog);
  }

  /**
   * Asks the user to set up the binding needed before tokens can sync. The dialog variable name is
   * reused from the delete prompt.
   */
  protected void promptCloudTokenSettingDialog(final ICloudTokenSettingAction settingActionCallback) {
    QMUIDialog deleteDialog = new QMUIDialog.MessageDialogBuilder(getActivityComp())
            .setTitle(getString(R.string.title_no_bind_wechat))
            .setMessage(getString(R.string.alert_msg_cannot_sync_tokens_without_binding_wechat))
            .addAction(R.string.btn_cancel, (dialog, index) -> {
              // Cancel dismisses and clears sSkipUpdateView before notifying the callback, so the
              // callback runs with view updates already re-enabled.
              dialog.dismiss();
              sSkipUpdateView = false;
              settingActionCallback.onCancelAction(dialog);
            })
            .addAction(R.string.btn_sure, (dialog, index) -> settingActionCallback.onSettingAction(dialog)).create();
    deleteDialog.show();
  }

  /**
   * 标签设置操作Action
   */
  interface ILabelSettingAction {
    /**
     * labelNew is the raw text of the edit box, with no trimming and possibly empty. The
     * implementation also decides whether to dismiss the dialog.
     */
    void onSaveAction(String labelNew, QMUIDialog dialog);
  }

  /**
   * Resolves the title resource and delegates to the String overload.
   */
  protected void promptLabelSettingDialog(int titleStrRid, final ILabelSettingAction labelSettingActionCallback) {
    promptLabelSettingDialog(getString(titleStrRid), labelSettingActionCallback);
  }

  protected void promptLabelSettingDialog(String title, final ILabelSettingAction labelSettingActionCallback) {
    QMUIDialog.EditTextDialogBuilder builder = new QMUIDialog.EditTextDialogBuilder(getActivityComp());
    QMUIDialog editDialog = builder.setTitle(title)
            .setInputType(EditorInfo.TYPE_CLASS_TEXT)
            .addAction(R.string.btn_cancel, (dialog, index) -> dialog.dismiss())
            .addAction(R.string.btn_sure_modify, (dialog, index) -> {
              // The builder is captured by the lambda so the text is read at click time and not
              // when the dialog is built.
              final String inputStr = builder.getEditText().getText().toString();
              labelSettingActionCallback.onSaveAction(inputStr, dialog);
            }).create();
    editDialog.show();
  }

  /**
   * Adds a fixed gap below every item, the last one included. The space is in pixels because
   * ItemDecoration offsets are pixel values.
   */
  static class SpacesItemDecoration extends RecyclerView.ItemDecoration {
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
   * 口令令牌列表类型适配器基类<br/>
   */
  public abstract static class BasicTokenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is held by reference. Position 0 is always shown as the favorite row, and the rest
     * as ordinary token rows.
     */
    protected List<PinMobileToken> mTokenList;
    protected Context mContext;
    /**
     * View type constants returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    static final int TYPE_DEFAULT_TOKEN = 1;
    static final int TYPE_FOOTER = 2;
    static final int TYPE_EMPTY = 3;
    static final int TYPE_FAVORITE_TOKEN = 4;

    abstract void onNextActionButtonClicked();

    /**
     * 以上下文和令牌列表构造适配器<br/>
     */
    BasicTokenAdapter(Context context, List<PinMobileToken> tokenList) {
      // The context must implement IDialogServiceProvider, because onCreateViewHolder casts it
      // when building token holders.
      mContext = context;
      mTokenList = tokenList;
    }

    @Override
    public int getItemCount() {
      // A null or empty list still yields one row, the empty placeholder.
      if (isTokenListEmpty()) {
        return 1;
      } else {
        // For example, three tokens give four rows: favorite at 0, ordinary tokens at 1 and 2, and
        // the footer at 3. A single token gives a favorite row and a footer only.
        return mTokenList.size() + 1; //+1 是为了加入footer
      }

    }

    @Override
    public int getItemViewType(int position) {
      // The position checks run in order: first the empty list, then position 0, then the last
      // row. This order is what makes a one-token list show its token as the favorite row and not
      // as an ordinary one.
      if (isTokenListEmpty()) {
        return TYPE_EMPTY;
      } else {
        if (position == 0) {
          return TYPE_FAVORITE_TOKEN;
        }
        if (position == getItemCount() - 1) {
          return TYPE_FOOTER;
        } else {
          return TYPE_DEFAULT_TOKEN;
        }
      }
    }

    /**
     * Treats a null list the same as an empty one, so callers can pass null.
     */
    private boolean isTokenListEmpty() {
      return (mTokenList == null) || (mTokenList.size() == 0);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      /* 如果是脚部项 */
      if (viewType == TYPE_FOOTER) {
        // Each branch inflates the layout for its view type. The last branch is for TYPE_EMPTY.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_no_more, parent, false);
        return new ItemFooterViewHolder(v);
      } else if (viewType == TYPE_DEFAULT_TOKEN) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_token, parent, false);
        // A new listener is fetched for each holder created, and the adapter context is cast to
        // the dialog provider here.
        return new ItemDefaultTokenViewHolder(v, parent.getContext(), getOperationPopupEventListener(), (IDialogServiceProvider) mContext);
      } else if (viewType == TYPE_FAVORITE_TOKEN) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_favorite_token, parent, false);
        return new ItemFavoriteTokenViewHolder(v, parent.getContext(), getOperationPopupEventListener(), (IDialogServiceProvider) mContext);
      } else {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_no_token, parent, false);
        return new ItemEmptyViewHolder(v);
      }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      // Ordinary rows compare the new model with the one stored in the holder's tag and only touch
      // views whose value changed. A recycled holder or the first bind (null tag) sets every
      // field.
      if (TYPE_DEFAULT_TOKEN == getItemViewType(position)) {
        ItemDefaultTokenViewHolder tHolder = (ItemDefaultTokenViewHolder) holder;
        PinMobileToken cToken = mTokenList.get(position);
        // The popup and bottom sheet are rebuilt on every bind so the menu matches this token's
        // favorite and cloud state.
        tHolder.initListPopup(cToken.operationItemStrResIds);
        PinMobileToken lToken = (PinMobileToken) tHolder.getTag();
        // Forces determinate mode each bind so the countdown value set below is drawn.
        tHolder.mPasswordProgressBar.setIndeterminate(false);

        if (lToken == null || !lToken.serialDesc.equals(cToken.serialDesc))
          tHolder.mSerialTextView.setText(cToken.serialDesc);

        if (lToken == null || !lToken.labelDesc.equals(cToken.labelDesc))
          tHolder.mLabelTextView.setText(cToken.labelDesc);

        if (lToken == null || !lToken.expireTimeDesc.equals(cToken.expireTimeDesc))
          tHolder.mExpireTimeTextVew.setText(cToken.expireTimeDesc);

        if (lToken == null || lToken.expireTimeDescColor != cToken.expireTimeDescColor)
          tHolder.mExpireTimeTextVew.setTextColor(cToken.expireTimeDescColor);

        if (lToken == null || !lToken.passwordDesc.equals(cToken.passwordDesc))
          tHolder.mPasswordTextView.setText(cToken.passwordDesc);

        if (lToken == null || lToken.timeStep != cToken.timeStep)
          tHolder.mPasswordProgressBar.setMax(cToken.timeStep);
        if (lToken == null || lToken.progressBackgroundColor != cToken.progressBackgroundColor) {
          tHolder.mPasswordProgressBar.setProgressBackgroundColor(cToken.progressBackgroundColor);
        }

        if (lToken == null || lToken.progressTextColor != cToken.progressTextColor) {
          tHolder.mPasswordProgressBar.setProgressTextColor(cToken.progressTextColor);
        }

        if (lToken == null || lToken.progressTextSize != cToken.progressTextSize) {
          tHolder.mPasswordProgressBar.setProgressTextSize(cToken.progressTextSize);
        }

        if (lToken == null || !lToken.progressTextFormatPattern.equals(cToken.progressTextFormatPattern)) {
          tHolder.mPasswordProgressBar.setProgressTextFormatPattern(cToken.progressTextFormatPattern);
        }

        // leftTime changes every second, so this is the update seen on each tick. From API level
        // 24 the progress change is animated.
        if (lToken == null || lToken.leftTime != cToken.leftTime) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tHolder.mPasswordProgressBar.setProgress(cToken.leftTime, true);
          } else {
            tHolder.mPasswordProgressBar.setProgress(cToken.leftTime);
          }
        }

        // The new flag is hidden for cloud tokens even when isNew is true. Cloud and new flags are
        // therefore never shown together here.
        tHolder.mNewFlagTextView.setVisibility((cToken.isCloud || !cToken.isNew) ? View.GONE : View.VISIBLE);
        tHolder.mCloudImageView.setVisibility(cToken.isCloud ? View.VISIBLE : View.GONE);
        // Both the operation button and the holder keep the current model, so the click handlers
        // act on the token now on screen.
        tHolder.mOperator.setTag(cToken);
        tHolder.setTag(cToken);
      }
      // A favorite model with isDataValid false switches the row to the no-data style and skips
      // every field update and the tag update.
      if (TYPE_FAVORITE_TOKEN == getItemViewType(position)) {
        ItemFavoriteTokenViewHolder tHolder = (ItemFavoriteTokenViewHolder) holder;
        PinMobileToken cToken = mTokenList.get(position);
        if (cToken.isDataValid) {
          // changeToNormalStyle makes the progress bar visible first. The showTimeProgress check
          // below then hides it again for expired or marked-invalid tokens, so the order of these
          // calls matters.
          tHolder.changeToNormalStyle();
          tHolder.initListPopup(cToken.operationItemStrResIds);
          PinMobileToken lToken = (PinMobileToken) tHolder.getTag();
          tHolder.mTokenProgressBar.setSuffix(" s");

          // Reloads the logo only when the URL differs from the last one loaded into this holder.
          tHolder.tryUpdateTokenLogo(cToken.tokenLogoDownloadUrl);
          boolean showTimeProgress = !cToken.isExpired && !cToken.isMarkedAsInvalid;
          // INVISIBLE and not GONE, so the row layout keeps its size when the bar is hidden.
          tHolder.mTokenProgressBar.setVisibility(showTimeProgress ? View.VISIBLE : View.INVISIBLE);
          if (lToken == null || !lToken.serialDesc.equals(cToken.serialDesc))
            tHolder.mTokenSerialTextView.setText(cToken.serialDesc);

          if (lToken == null || !lToken.labelDesc.equals(cToken.labelDesc))
            tHolder.mTokenLabelTextView.setText(cToken.labelDesc);

          if (lToken == null || !lToken.expireTimeDesc.equals(cToken.expireTimeDesc))
            tHolder.mTokenExpireTimeTextVew.setText(cToken.expireTimeDesc);

          if (lToken == null || lToken.expireTimeDescColor != cToken.expireTimeDescColor)
            tHolder.mTokenExpireTimeTextVew.setTextColor(cToken.expireTimeDescColor);

          if (lToken == null || !lToken.passwordDesc.equals(cToken.passwordDesc))
            tHolder.mTokenPasswordTextView.setText(cToken.passwordDesc);

          if (lToken == null || lToken.timeStep != cToken.timeStep)
            tHolder.mTokenProgressBar.setMax(cToken.timeStep);

          if (lToken == null || lToken.leftTime != cToken.leftTime)
            tHolder.mTokenProgressBar.setProgress(cToken.leftTime);

          // The cloud flag takes precedence: a token that is new and has a cloud relation shows
          // only the cloud icon. Both flags use INVISIBLE to keep their space.
          boolean showCloudFlag = cToken.hasRelateCloudToken;
          boolean showNewFlag = !showCloudFlag && cToken.isNew;
          if (showCloudFlag) {
            tHolder.mTokenCloudFlagImageView.setVisibility(View.VISIBLE);
            tHolder.mTokenNewFlagTextView.setVisibility(View.INVISIBLE);
          } else if (showNewFlag) {
            tHolder.mTokenCloudFlagImageView.setVisibility(View.INVISIBLE);
            tHolder.mTokenNewFlagTextView.setVisibility(View.VISIBLE);
          } else {
            tHolder.mTokenCloudFlagImageView.setVisibility(View.INVISIBLE);
            tHolder.mTokenNewFlagTextView.setVisibility(View.INVISIBLE);
          }

          tHolder.mTokenMoreOperator.setTag(cToken);
          tHolder.setTag(cToken);
        } else {
          tHolder.changeToNoDataStyle();
        }

      }
      // The empty row needs no binding; its layout is static.
      if (TYPE_EMPTY == getItemViewType(position)) {
      }
    }

    static class ItemEmptyViewHolder extends RecyclerView.ViewHolder {

      ItemEmptyViewHolder(@NonNull View itemView) {
        super(itemView);
      }
    }

    /**
     * Holds the views of an ordinary token row. Tapping the password copies it, and tapping the
     * operator button opens the bottom sheet.
     */
    static class ItemDefaultTokenViewHolder extends ItemBaseTokenViewHolder {

      CircleProgressBar mPasswordProgressBar;
      TextView mPasswordTextView;
      ImageButton mOperator;
      TextView mLabelTextView;
      TextView mSerialTextView;
      ImageView mCloudImageView;
      TextView mNewFlagTextView;
      TextView mExpireTimeTextVew;

      ItemDefaultTokenViewHolder(@NonNull View itemView, Context context, OnOperationPopupEventListener listener, IDialogServiceProvider serviceProvider) {
        super(itemView, context, listener, serviceProvider);
        mExpireTimeTextVew = itemView.findViewById(R.id.token_expired_time_text_view);
        mLabelTextView = itemView.findViewById(R.id.token_label_text_view);
        // Makes a long label scroll sideways inside its view and not wrap.
        mLabelTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        mLabelTextView.setHorizontallyScrolling(true);
        mPasswordTextView = itemView.findViewById(R.id.token_password_text_view);
        mPasswordProgressBar = itemView.findViewById(R.id.single_progressbar);
        mSerialTextView = itemView.findViewById(R.id.token_serial_text_view);
        mNewFlagTextView = itemView.findViewById(R.id.new_label);
        mOperator = itemView.findViewById(R.id.operator);
        mCloudImageView = itemView.findViewById(R.id.cloud_label);
        //设置字体样式
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fzltcxhjt.TTF");
        mPasswordTextView.setTypeface(typeface);
        //设置点击监听
        mOperator.setOnClickListener(this);
        mPasswordTextView.setOnClickListener(this);
      }

      @Override
      public void onClick(View view) {
        // The ids are checked separately, and each id triggers its own action.
        if (view.getId() == R.id.operator) {
          showMoreOperationBottomSheetDialog();
        }
        if (view.getId() == R.id.token_password_text_view) {
          PinMobileToken token = (PinMobileToken) this.getTag();
          copyPasswordToPasteBoard(token);
        }

      }
    }

    /**
     * Holds the views of the favorite row. Besides the token fields it has a logo image and a
     * no-data alert that replaces the fields when there is no valid token.
     */
    public static class ItemFavoriteTokenViewHolder extends ItemBaseTokenViewHolder {

      NumberProgressBar mTokenProgressBar;
      TextView mTokenPasswordTextView;
      ImageButton mTokenMoreOperator;
      TextView mTokenLabelTextView;
      TextView mTokenSerialTextView;
      ImageView mTokenCloudFlagImageView;
      TextView mTokenNewFlagTextView;
      TextView mTokenExpireTimeTextVew;
      TextView mNoTokenAlertTextVew;
      ImageView mTokenLogo;

      /**
       * URL of the last logo loaded into mTokenLogo. It lets tryUpdateTokenLogo skip reloads on
       * every one-second rebind.
       */
      private String mLastLogoUrl;

      ItemFavoriteTokenViewHolder(@NonNull View itemView, Context context, OnOperationPopupEventListener listener, IDialogServiceProvider serviceProvider) {
        super(itemView, context, listener, serviceProvider);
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

        //设置字体样式
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fzltcxhjt.TTF");
        mTokenPasswordTextView.setTypeface(typeface);
        //设置点击监听
        mTokenMoreOperator.setOnClickListener(this);
        mTokenPasswordTextView.setOnClickListener(this);
      }

      @Override
      public void onClick(View view) {
        if (view.getId() == R.id.token_more_operation_image_view) {
          showMoreOperationBottomSheetDialog();
        }
        if (view.getId() == R.id.token_password_text_view) {
          PinMobileToken token = (PinMobileToken) this.getTag();
          copyPasswordToPasteBoard(token);
        }
      }

      /**
       * Reapplies the logo of the token stored in the tag. It does nothing before the first valid
       * bind.
       */
      public void tryUpdateTokenLogo() {
        if (this.getTag() != null)
          tryUpdateTokenLogo(((PinMobileToken) this.getTag()).tokenLogoDownloadUrl);
      }

      public void tryUpdateTokenLogo(String logoImgeUrl) {
        // An empty or null URL shows the bundled default logo at once and records that URL as the
        // last one.
        if (TextUtils.isEmpty(logoImgeUrl)) {
          mTokenLogo.setImageResource(R.mipmap.default_logo);
          mLastLogoUrl = logoImgeUrl;
        } else {

          // The comparison ignores case, so URLs that differ only in case do not trigger a reload.
          // A null mLastLogoUrl never matches, so the first URL always loads.
          if (!logoImgeUrl.equalsIgnoreCase(mLastLogoUrl)) {
            mLastLogoUrl = logoImgeUrl;

            LogHelper.d("mLastLogoUrl :" + mLastLogoUrl);

            if (mContext.get() != null) {
              // Glide loads into the view, showing the default logo while loading, on error and
              // when the model is null.
              Glide.with(mContext.get()).load(logoImgeUrl)
                      .error(R.mipmap.default_logo)
                      .placeholder(R.mipmap.default_logo)
                      .fallback(R.mipmap.default_logo)
                      .into(mTokenLogo);
            }

          }
        }
      }

      /**
       * Restores every field hidden by changeToNoDataStyle. It leaves the flag icons to the bind
       * code, which sets them explicitly.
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
       * Hides every token field and shows the alert text. INVISIBLE keeps the row height the same
       * as in the normal style.
       */
      private void changeToNoDataStyle() {
        mTokenCloudFlagImageView.setVisibility(View.INVISIBLE);
        mTokenNewFlagTextView.setVisibility(View.INVISIBLE);
        mTokenSerialTextView.setVisibility(View.INVISIBLE);
        mTokenMoreOperator.setVisibility(View.INVISIBLE);
        mTokenLogo.setImageResource(R.mipmap.default_logo);
        // The remembered URL is cleared with the logo, so the next real URL loads again.
        mLastLogoUrl = null;
        mTokenPasswordTextView.setVisibility(View.INVISIBLE);
        mTokenLabelTextView.setVisibility(View.INVISIBLE);
        mTokenExpireTimeTextVew.setVisibility(View.INVISIBLE);
        mTokenProgressBar.setVisibility(View.INVISIBLE);
        mNoTokenAlertTextVew.setVisibility(View.VISIBLE);
      }
    }

    /**
     * Static end-of-list row with no data.
     */
    static class ItemFooterViewHolder extends RecyclerView.ViewHolder {
      ItemFooterViewHolder(@NonNull View footerView) {
        super(footerView);
      }
    }

    /**
     * 更多命令底边对话框Token List显示模型<br/>
     */
    static class PinMobileToken {

      /**
       * Menu entries as string resource ids, in display order. Their position is what the popup
       * reports back, so the same index can mean different actions depending on which array was
       * built.
       */
      int[] operationItemStrResIds;
      String passwordDesc;
      String expireTimeDesc;
      int expireTimeDescColor;
      String labelDesc;
      String serialDesc;
      String password;
      int tokenIndex;
      String digestDesc;
      String serialNumber;
      /**
       * Seconds left in the current password period. It drives the progress bars and is forced to
       * 0 for expired or invalid tokens.
       */
      int leftTime;
      boolean isExpired;
      boolean isNew;
      boolean isCloud;
      boolean isMarkedAsInvalid;
      boolean isDataValid;
      boolean hasRelateCloudToken;
      String tokenLogoDownloadUrl;

      /**
       * Format pattern, text style and colors passed to the circular progress bar. They switch
       * between the normal and the error look.
       */
      String progressTextFormatPattern;
      int progressTextColor;
      int progressBackgroundColor;
      float progressTextSize;
      int timeStep;

      /**
       * Builds a placeholder whose isDataValid is false, so a favorite row bound to it shows the
       * no-data style. Every other field keeps its default value.
       */
      public PinMobileToken(boolean isDataValid) {
        this.isDataValid = false;
      }

      /**
       * Both source types are wrapped in MobileTokenWrapper, so the display logic lives in one
       * constructor.
       */
      public PinMobileToken(MobileToken mobileToken, Context context) {
        this(new MobileTokenWrapper(mobileToken), context);
      }

      public PinMobileToken(CloudToken cloudToken, Context context) {
        this(new MobileTokenWrapper(cloudToken), context);
      }

      public PinMobileToken(MobileTokenWrapper mobileTokenWrapper, Context context) {
        this.isDataValid = true;
        isMarkedAsInvalid = mobileTokenWrapper.isMarkedAsInvalidToken();
        // A token marked invalid shows a dashed password and an alert text in place of its expiry,
        // with no time left.
        if (isMarkedAsInvalid) {
          this.passwordDesc = "------";
          this.expireTimeDesc = context.getString(R.string.msg_invalid_alert);
          this.leftTime = 0;
        } else {
          this.passwordDesc = mobileTokenWrapper.getReadableTokenPassword();
          this.expireTimeDesc = mobileTokenWrapper.getReadableExpireTime(context);
          this.leftTime = (int) mobileTokenWrapper.getLeftTime();
        }
        // The raw password is read even for a marked-invalid token. copyPasswordToPasteBoard checks
        // both isExpired and the invalid mark before copying it.
        this.password = mobileTokenWrapper.getNewPassword();
        this.serialDesc = mobileTokenWrapper.getReadableSerial();
        this.labelDesc = mobileTokenWrapper.getReadableLabel(context);
        this.timeStep = mobileTokenWrapper.getTarget().getTimeStep();
        this.isNew = mobileTokenWrapper.isNew();
        this.isCloud = mobileTokenWrapper.isCloud();
        this.tokenIndex = mobileTokenWrapper.getTarget().getTokenIndex();
        this.isExpired = mobileTokenWrapper.isTokenExpired();
        this.digestDesc = mobileTokenWrapper.getDigest();
        this.serialNumber = mobileTokenWrapper.getSerial();
        this.tokenLogoDownloadUrl = mobileTokenWrapper.getTokenLogoImageDownloadUrl();
        // True for cloud tokens themselves, and for local tokens that have a related cloud token.
        // This choice selects the "both" menu texts below.
        this.hasRelateCloudToken = mobileTokenWrapper.isCloud() || mobileTokenWrapper.queryRelatedCloudToken(context) != null;

        // The expiry is checked again here, so an expired token also gets leftTime 0 even though
        // the branch above set a real value. In that case the bar shows "!" at a larger text size
        // in the error color.
        if (mobileTokenWrapper.isTokenExpired() || this.isMarkedAsInvalid) {
          this.leftTime = 0;
          this.expireTimeDescColor = ColorHelper.errorColor(context);
          this.progressBackgroundColor = ColorHelper.errorColor(context);
          this.progressTextColor = ColorHelper.errorColor(context);
          this.progressTextSize = 60f;
          this.progressTextFormatPattern = "!";
        } else {
          this.expireTimeDescColor = ColorHelper.greyLight(context);
          this.progressBackgroundColor = ColorHelper.greyLighter(context);
          this.progressTextColor = ColorHelper.buleLight(context);
          this.progressTextSize = 35f;
          // In the normal case the pattern "%d" prints leftTime as a plain number, for example 17.
          this.progressTextFormatPattern = "%d";
        }

        // There are four menu variants. Tokens already marked favorite omit the "mark favorite"
        // entry, giving 3 items in place of 4. Tokens with a cloud relation get the texts that act
        // on both copies, the others the local-only texts.
        if (hasRelateCloudToken) {
          if (mobileTokenWrapper.isFavoriteToken()) {
            this.operationItemStrResIds = new int[]{R.string.title_modify_token_label_both,
                    R.string.title_sync_to_cloud, R.string.title_delete_token_both};
          } else {
            this.operationItemStrResIds = new int[]{
                    R.string.title_mark_favorite, R.string.title_modify_token_label_both,
                    R.string.title_sync_to_cloud, R.string.title_delete_token_both};
          }
        } else {
          if (mobileTokenWrapper.isFavoriteToken()) {
            this.operationItemStrResIds = new int[]{
                    R.string.title_modify_token_label_in_local,
                    R.string.title_sync_to_cloud, R.string.title_delete_token_in_local};
          } else {
            this.operationItemStrResIds = new int[]{
                    R.string.title_mark_favorite, R.string.title_modify_token_label_in_local,
                    R.string.title_sync_to_cloud, R.string.title_delete_token_in_local};
          }
        }

      }

    }

    abstract boolean isNextActionButtonVisible();

    abstract String getNextActionText();

    abstract String[] getOperationItems();

    /**
     * Called once for each token holder created. Its listener receives the menu picks and the
     * popup shown and dismissed events.
     */
    abstract ItemBaseTokenViewHolder.OnOperationPopupEventListener getOperationPopupEventListener();

    /**
     * Base holder for both token row types. It owns the list popup and the bottom sheet built from
     * the current token's operation ids, and it keeps the bound model in its own tag field,
     * separate from View tags.
     */
    public abstract static class ItemBaseTokenViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, AdapterView.OnItemClickListener, QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener {

      protected QMUIPopup mListPopup;
      protected QMUIBottomSheet mBottomListSheet;
      /**
       * The context is held weakly. Each use checks for null and skips its work when the context
       * is gone.
       */
      protected WeakReference<Context> mContext;
      protected Object tag;
      protected OnOperationPopupEventListener mListener;
      protected IDialogServiceProvider mIDialogServiceProvider;

      public Object getTag() {
        return tag;
      }

      interface OnOperationPopupEventListener {
        void onOperationItemClick(int position, String operateItemDescription, PinMobileToken token);

        void onOperationPopupShown();

        void onOperationPopupDismiss();
      }

      /**
       * The listener is stored without a null check. The popup and sheet dismiss callbacks call it
       * directly.
       */
      ItemBaseTokenViewHolder(@NonNull View itemView, Context context, OnOperationPopupEventListener listener, IDialogServiceProvider serviceProvider) {
        super(itemView);
        mIDialogServiceProvider = serviceProvider;
        mContext = new WeakReference<>(context);
        mListener = listener;
      }

      /**
       * Builds a list popup and a bottom sheet from the same ids. A null array or a collected
       * context leaves the previous menus as they were.
       */
      public void initListPopup(int[] operationItemStrResIds) {
        Context context = mContext.get();
        if (context == null) {
          return;
        }
        if (operationItemStrResIds != null) {
          final List<String> data = new ArrayList<>();
          for (int operationStrResId : operationItemStrResIds) {
            data.add(context.getString(operationStrResId));
          }
          ArrayAdapter adapter = new ArrayAdapter<>(context, R.layout.simple_list_item, data);
          // The popup is 200 dp wide and 200 dp tall, converted to pixels for this display.
          mListPopup = QMUIPopups.listPopup(context, QMUIDisplayHelper.dp2px(context, 200), QMUIDisplayHelper.dp2px(context, 200), adapter, this);
          mListPopup.onDismiss(() -> mListener.onOperationPopupDismiss());

          QMUIBottomSheet.BottomListSheetBuilder builder = new QMUIBottomSheet.BottomListSheetBuilder(context);
          for (int operationStrResId : operationItemStrResIds) {
            // Each sheet item's tag is its resource id written as decimal text. That tag reaches
            // onOperationItemClick as operateItemDescription and identifies the action even when
            // positions shift between the 3- and 4-item menus.
            builder.addItem(context.getString(operationStrResId), operationStrResId + "");
          }
          builder.setOnSheetItemClickListener(this);
          // Closing either menu calls onOperationPopupDismiss, which the default adapter uses to
          // clear sSkipUpdateView.
          builder.setOnBottomDialogDismissListener(dialog -> mListener.onOperationPopupDismiss());
          mBottomListSheet = builder.build();
        }
      }

      @Override
      public void onClick(QMUIBottomSheet dialog, View itemView, int position, String tag) {
        // Reports mTarget, the token saved when the sheet was opened, and not the current tag. A
        // rebind while the sheet is open therefore does not change which token the action applies
        // to. The sheet is dismissed whether or not a listener ran.
        if (mListener != null && this.getTag() != null) {
          PinMobileToken token = mTarget;
          LogHelper.e("QMUIBottomSheet onClick:" + mTarget);
          mListener.onOperationItemClick(position, tag, token);
        }
        dialog.dismiss();
      }

      @Override
      public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long l) {
        // The popup path passes no description, only the position, and reads the token from the
        // tag at click time.
        if (mListener != null && this.getTag() != null) { //弹窗未关闭前没有释放对象
          mListener.onOperationItemClick(position, null, (PinMobileToken) this.getTag());
        }
        mListPopup.dismiss();
      }

      /**
       * Saves the bound token as the sheet's target before showing it. Tapping again while the
       * sheet is open neither shows it twice nor calls onOperationPopupShown a second time.
       */
      protected void showMoreOperationBottomSheetDialog() {
        mTarget = (PinMobileToken) this.getTag();
        LogHelper.e("showMoreOperationBottomSheetDialog:" + mTarget.toString());
        if (!mBottomListSheet.isShowing()) {
          mListener.onOperationPopupShown();
          mBottomListSheet.show();
        }
      }

      /**
       * Holds the model last bound to this holder. onBindViewHolder reads it back to find which
       * views need updating.
       */
      public void setTag(Object o) {
        this.tag = o;
      }

      protected void copyPasswordToPasteBoard(PinMobileToken token) {
        // Expired and marked-invalid tokens are not copied, and a missing context skips the copy
        // silently.
        if (token != null && mContext != null && !token.isExpired && !token.isMarkedAsInvalid && mContext.get() != null) {
          // Writes the raw password, not the displayed passwordDesc, to the clipboard.
          ClipboardManager clipboardManager = (ClipboardManager) mContext.get().getSystemService(Context.CLIPBOARD_SERVICE);
          clipboardManager.setText(token.password);
          // Confirms with a tip dialog lasting 1500 ms when a dialog provider exists, and falls
          // back to a short Toast otherwise.
          if (mIDialogServiceProvider != null) {
            mIDialogServiceProvider.showSuccessTipDialogAndDismissInDelayTime(mContext.get().getString(R.string.msg_copy_token_password_success), 1500);
          } else {
            Toast.makeText(mContext.get(), mContext.get().getString(R.string.msg_copy_token_password_success), Toast.LENGTH_SHORT).show();
          }
        }
      }

      /**
       * Token captured by showMoreOperationBottomSheetDialog and read by the bottom sheet click
       * handler.
       */
      private PinMobileToken mTarget;
    }

  }

  /**
   * Connects the holder menu events to a single abstract onOperationAction for subclasses.
   */
  abstract static class BasicDefaultTokenAdapter extends BasicTokenAdapter {

    abstract void onOperationAction(int operation, String operateItemDescription, PinMobileToken token);

    BasicDefaultTokenAdapter(Context context, List<PinMobileToken> tokenList) {
      super(context, tokenList);
    }

    @Override
    ItemBaseTokenViewHolder.OnOperationPopupEventListener getOperationPopupEventListener() {
      // A new listener object is returned on each call, so every holder gets its own. They all
      // forward to the same adapter.
      return new ItemBaseTokenViewHolder.OnOperationPopupEventListener() {
        @Override
        public void onOperationItemClick(int position, String operateItemDescription, PinMobileToken token) {
          // Passes the menu position and, for bottom sheet picks, the resource id text. For list
          // popup picks the description is null.
          onOperationAction(position, operateItemDescription, token);
        }

        @Override
        public void onOperationPopupShown() {

        }

        @Override
        public void onOperationPopupDismiss() {
          // Closing the menu resumes the per-second view updates paused while it was open.
          sSkipUpdateView = false;
        }
      };
    }
  }


}
