/*
 * Shows an approval panel for one chat message. setMessage picks the choices from the message's
 * request type, builds one radio button per choice and lays them out two per row. The confirm
 * button asks for confirmation, then sends the chosen value and the typed comment through
 * ApprovalUtils. When the hosting context implements WallActivityListener, it is told to close the
 * panel and is notified after a successful send. setMessage must run before confirming, because
 * both the buttons and the message that confirm uses are set there.
 */
package jp.dorleria.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.dorleria.WallActivityListener;
import jp.dorleria.approval.ApprovalUtils;
import jp.dorleria.approval.ApprovalUtils.AuthResult;
import jp.dorleria.couchdb.model.Message;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.sipua.ui.RoundRectSelectorDrawable;

public class ApprovalView extends LinearLayout {

  /**
   * Message being answered; it stays null until setMessage, and showConfirmDialog shows nothing
   * while it is null.
   */
  private Message mApprovalMessage;
  private int mAccType;
  /**
   * Radio buttons for the current message's choices, in the same order as mActionBtnInfoList;
   * placeholder buttons are never added here.
   */
  private List<RadioButton> mActionBtnList = new ArrayList<RadioButton>();
  private List<ActionBtnInfo> mActionBtnInfoList = new ArrayList<ApprovalView.ActionBtnInfo>();
  private int mBottomFieldVisibility = View.VISIBLE;
  /**
   * Null when the context does not implement WallActivityListener; every use checks for null
   * first.
   */
  private WallActivityListener mListener;
  private MultiRowsRadioGroup mRgActionBtnRadioGroup;
  private Button mBtnConfirm;
  private EditText mEtComment;
  private View mBtnClose;

  public ApprovalView(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (context instanceof WallActivityListener) {
      mListener = (WallActivityListener) context;
    }
    // Inflates into this view (attach true) before initViews, which looks up the children by id.
    LayoutInflater.from(context).inflate(R.layout.motcha_approval_view, this, true);
    initViews();
  }

  private void initViews() {
    mBtnClose = this.findViewById(R.id.btnClose);
    mEtComment = (EditText) findViewById(R.id.etComment);
    mBtnConfirm = (Button) findViewById(R.id.btnConfirm);
    mRgActionBtnRadioGroup = (MultiRowsRadioGroup) this.findViewById(R.id.actionBtnGroup);

    final RoundRectSelectorDrawable selector =
        new RoundRectSelectorDrawable(0xffb0b0b0, 0x88b0b0b0, 0xffcccccc, 5.0f);

    mBtnConfirm.setBackground(selector);

    mBtnConfirm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final int checkedId = mRgActionBtnRadioGroup.getCheckedRadioButtonId();
        RadioButton checkedBtn = null;
        // Only current, visible buttons are matched, so a stale id or no selection leaves
        // checkedBtn null.
        for (RadioButton btn : mActionBtnList) {
          if (btn.getId() == checkedId && btn.getVisibility() == View.VISIBLE) {
            checkedBtn = btn;
            break;
          }
        }

        if (checkedBtn == null) {
          DranoRelApp.showCustomToast(R.string.approval_msg_action_not_selected, Toast.LENGTH_LONG);
          return;
        }

        // The tag was set to this button's ActionBtnInfo when setMessage built it.
        ActionBtnInfo actionBtnInfo = (ActionBtnInfo) checkedBtn.getTag();
        showConfirmDialog(mApprovalMessage, actionBtnInfo, mEtComment.getText().toString());
      }
    });

    mBtnClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mListener != null) {
          mListener.closeApprovalView();
        }
      }
    });

  }

  public void setParams(int accType) {
    mAccType = accType;
  }

  public void setMessage(Message msg) {
    // A different non-null message resets the comment and selection, while passing the same
    // message again or null keeps what the user entered.
    if (msg != null && !msg.equals(mApprovalMessage)) {
      mEtComment.getText().clear();
      mRgActionBtnRadioGroup.clearCheck();
    }
    mApprovalMessage = msg;

    // アクションボタン（表示項目）を設定する
    mActionBtnInfoList.clear();
    // With no message the choice list is emptied and the method returns before the buttons are
    // rebuilt.
    if (msg == null) {
      return;
    }

    // Titles and icons come from the current theme's CustomTheme attributes, each title read at
    // one index and its icon at the index just below it.
    final TypedArray a =
        getContext().obtainStyledAttributes(GlobalParam.getThemeId(),
            jp.dranorel.sipua.R.styleable.CustomTheme);
    switch (msg.getServiceRequestType()) {
    case SETTLE_APPROVAL:
      // A final decision offers four choices with values 1 to 4; otherwise there are three, and
      // value 3 takes the title and icon that value 4 uses in the final case.
      if (isFinalDecision(msg)) {
        mActionBtnInfoList.add(new ActionBtnInfo(1, a.getString(17), a
            .getDrawable(16)));
        mActionBtnInfoList.add(new ActionBtnInfo(2, a.getString(19), a
            .getDrawable(18)));
        mActionBtnInfoList.add(new ActionBtnInfo(3, a.getString(15), a
            .getDrawable(14)));
        mActionBtnInfoList.add(new ActionBtnInfo(4, a.getString(21), a
            .getDrawable(20)));
      } else {
        mActionBtnInfoList.add(new ActionBtnInfo(1, a.getString(17), a
            .getDrawable(16)));
        mActionBtnInfoList.add(new ActionBtnInfo(2, a.getString(19), a
            .getDrawable(18)));
        mActionBtnInfoList.add(new ActionBtnInfo(3, a.getString(21), a
            .getDrawable(20)));
      }
      break;
    case EXPENSE_APPROVAL:
      // Display order is 2, 4, 3, so a button's position is not its value.
      mActionBtnInfoList.add(new ActionBtnInfo(2, a.getString(5), a
          .getDrawable(4)));
      mActionBtnInfoList.add(new ActionBtnInfo(4, a.getString(7), a
          .getDrawable(6)));
      mActionBtnInfoList.add(new ActionBtnInfo(3, a.getString(9), a
          .getDrawable(8)));
      break;
    case OVERTIME_APPROVAL:
      mActionBtnInfoList.add(new ActionBtnInfo(1, a.getString(11), a
          .getDrawable(10)));
      mActionBtnInfoList.add(new ActionBtnInfo(2, a.getString(13), a
          .getDrawable(12)));
      break;
    }
    // Recycled only after every string and drawable has been read, since the TypedArray must not
    // be used after recycle.
    a.recycle();

    int sz, rowCount, ext;

    // Width 0 with weight 1 makes the two cells of a row share its width equally; this one params
    // object is given to every button.
    LinearLayout.LayoutParams lparams =
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
    lparams.weight = 1.0f;
    int w = DranoRelApp.dp2px(5);
    int h = DranoRelApp.dp2px(10);
    lparams.setMargins(w, h, w, h);

    mActionBtnList.clear();
    for (ActionBtnInfo item : mActionBtnInfoList) {
      final RadioButton btn =
          new RadioButton(getContext(), null, R.attr.approval_actionButtonStyle);
      btn.setLayoutParams(lparams);
      btn.setBackground(new RoundRectSelectorDrawable(0xffeeeeee, 0xffffee66, 0xffcccccc, 5.0f));
      btn.setTag(item);
      btn.setText(item.getTitle());
      btn.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
      mActionBtnList.add(btn);
    }

    // 2列で表示したい
    sz = mActionBtnList.size();
    // Despite its name, rowCount holds the remainder after dividing by two, and an odd count is
    // rounded up to even. Example: 3 buttons give remainder 1, so sz becomes 4 and index 3 gets a
    // placeholder.
    rowCount = sz % 2;
    if (rowCount > 0) {
      sz += (2 - rowCount);
    }

    // Old rows are removed so that repeated calls do not stack buttons.
    mRgActionBtnRadioGroup.removeAllViews();

    LinearLayout row = null;
    for (int i = 0; i < sz; i++) {
      ext = i % 2;
      // A row starts at each even index and is added to the group only after its second cell, so
      // sz must be even or the last row would never be added.
      if (ext == 0) {
        row = new LinearLayout(getContext());
        row.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
      }

      if (i < mActionBtnList.size()) {
        row.addView(mActionBtnList.get(i));
      } else {
        final RadioButton btn =
            new RadioButton(new ContextThemeWrapper(getContext(), R.style.ApprovalActionBtn));
        btn.setLayoutParams(lparams);
        // INVISIBLE rather than GONE, so the placeholder still fills half the row and a lone last
        // button keeps the same width as the others.
        btn.setVisibility(View.INVISIBLE);
        row.addView(btn);
      }

      if (ext == 1) {
        mRgActionBtnRadioGroup.addView(row);
      }
    }

  }

  public void setBottomFieldVisibility(int visibility) {
    mBottomFieldVisibility = visibility;
  }

  public int getBottomFieldVisibility() {
    return mBottomFieldVisibility;
  }

  /**
   * Open state is just this view's visibility; close uses GONE, so the panel gives up its layout
   * space.
   */
  public boolean isOpened() {
    return getVisibility() == View.VISIBLE;
  }

  public void open() {
    setVisibility(View.VISIBLE);
  }

  public void close() {
    setVisibility(View.GONE);
  }

  private boolean isFinalDecision(Message msg) {
    // A target equal to 9 selects the four-choice settle layout; any other value gets three.
    return msg.getApprovalTarget() == 9;
  }

  /**
   * One choice: the value passed on as the approval result, plus the title and icon shown on its
   * button.
   */
  private class ActionBtnInfo {
    private int mValue;
    private String mTitle;
    private Drawable mIcon;

    public ActionBtnInfo(int value, String title, Drawable icon) {
      mValue = value;
      mTitle = title;
      mIcon = icon;
    }

    public int getValue() {
      return mValue;
    }

    public String getTitle() {
      return mTitle;
    }

    public Drawable getIcon() {
      return mIcon;
    }

    public String toString() {
      return "ActionBtnInfo[" + getTitle() + "(" + getValue() + ")]";
    }
  }

  private void showConfirmDialog(
      final Message msg,
      ActionBtnInfo actionBtnInfo,
      String comment) {

    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
    // No dialog appears when there is no message.
    if (msg != null) {
      // The dialog title is the chosen action and its body is the comment; nothing is sent unless
      // the positive button is pressed.
      alertDialog
          .setTitle(actionBtnInfo.getTitle())
          .setMessage(comment)
          .setPositiveButton(R.string.cmd_send,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  ResultListener<AuthResult> listener =
                      new ResultListener<AuthResult>() {
                        @Override
                        public void onResultsSucceded(AuthResult result) {
                          // A null result counts as failure; the server's error text is shown when
                          // present, otherwise the default failure string.
                          if (result == null || !result.isSuccess()) {
                            String msg = result != null
                                ? result.getErrorMsg() : null;
                            DranoRelApp.showCustomToast(TextUtils.isEmpty(msg)
                                ? getContext().getString(R.string.approval_msg_send_approval_failed)
                                : msg,
                                Toast.LENGTH_SHORT);
                          } else {
                            // Here msg is the Message parameter again, because the String msg
                            // above is scoped to the failure branch.
                            if (mListener != null) {
                              mListener.setApprovalActionDoneAsync(msg);
                            }
                            DranoRelApp.showCustomToast(R.string.approval_msg_send_approval_success,
                                Toast.LENGTH_SHORT);
                          }
                        }

                        @Override
                        public void onResultsFail(Exception exception) {
                          LogUtils.put("CHAT", "failed to send approval: " + exception);
                          DranoRelApp.showCustomToast(R.string.approval_msg_send_approval_failed,
                              Toast.LENGTH_SHORT);
                        }
                      };

                  final int apprResult = actionBtnInfo.getValue();

                  // Request types other than these three send nothing, and the listener is never
                  // called.
                  switch (msg.getServiceRequestType()) {
                  case SETTLE_APPROVAL:
                    // Settle
                    sendSettleApprovalActionAsync(msg, apprResult, comment, listener);
                    break;
                  case EXPENSE_APPROVAL:
                    // Expense
                    sendExpenseApprovalActionAsync(msg, apprResult, comment, listener);
                    break;
                  case OVERTIME_APPROVAL:
                    // Overtime
                    sendOverrtimeApprovalActionAsync(msg, apprResult, comment, listener);
                    break;
                  }
                }
              })
          .setNegativeButton(R.string.cancel, null);

      alertDialog.show();
    }
  }

  private void sendSettleApprovalActionAsync(
      Message approvalMessage,
      int approvalResult,
      String comment,
      ResultListener<AuthResult> listener) {
    // Each helper forwards to the matching ApprovalUtils call with this view's context and a fixed
    // true flag.
    ApprovalUtils.sendSettleApprovalActionAsync(approvalMessage,
        approvalResult, comment, listener, getContext(), true);
  }

  private void sendExpenseApprovalActionAsync(
      Message approvalMessage,
      int approvalResult,
      String comment,
      ResultListener<AuthResult> listener) {
    ApprovalUtils.sendExpenseApprovalActionAsync(approvalMessage,
        approvalResult, comment, listener, getContext(), true);
  }

  private void sendOverrtimeApprovalActionAsync(
      Message approvalMessage,
      int approvalResult,
      String comment,
      ResultListener<AuthResult> listener) {
    ApprovalUtils.sendOvertimeApprovalActionAsync(approvalMessage,
        approvalResult, comment, listener, getContext(), true);
  }
}
