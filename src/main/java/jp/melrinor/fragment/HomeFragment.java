package jp.melrinor.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.prirolix.fragment.AppFunctionMenu;
import jp.alrinor.ui.BaseFragment;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.Receiver;
import jp.dranorel.sipua.ui.RoundRectSelectorDrawable;

/**
 * ホーム画面<br>
 */
public class HomeFragment extends BaseFragment implements LocalBroadcastReceiver.RegisterStateChangeListener, LocalBroadcastReceiver.UnreadCountChangeListener {
    private static final int layoutId = R.layout.rsvchk_topmenu_item;

    private View mAccountField;
    private TextView mTvAccount;
    private ImageView mIvAccountStatus;
    private ImageView mBtnNotice;
    private GridView mGvMenuList;
    private MenuListAdapter mMenuListAdapter;

    private List<AppFunctionMenu.MelriNor> mMenuList = AppFunctionMenu.MelriNor.getDisplayMenuList();
    private List<AppFunctionMenu.MelriNor> mDisplayList = new ArrayList<>();
    private AppFunctionMenu.AppFunctionMenuListener mListener = null;

    private int mUnreadChatCnt = 0;

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topmenu, container, false);

        // コンポーネント取得
        mAccountField = view.findViewById(R.id.accountField);
        mTvAccount = view.findViewById(R.id.tvAccount);
        mIvAccountStatus = view.findViewById(R.id.ivAccountStatus);
        mBtnNotice = view.findViewById(R.id.btnNotice);
        mGvMenuList = view.findViewById(R.id.gvMenuList);

        // メニューリスト表示設定
        mMenuListAdapter = new MenuListAdapter(getActivity(), mDisplayList);
        mGvMenuList.setAdapter(mMenuListAdapter);

        TypedArray ta = getActivity().obtainStyledAttributes(GlobalParam.getThemeId(),
                jp.dranorel.sipua.R.styleable.CustomTheme
        );
        int colNum = ta.getInt(jp.dranorel.sipua.R.styleable.CustomTheme_rsvchk_button_column_num, 3);
        ta.recycle();
        mGvMenuList.setNumColumns(colNum);

        mGvMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppFunctionMenu.MelriNor melriNor = mDisplayList.get(position);
                if (melriNor != null && mListener != null) {
                    mListener.onMenuSelected(melriNor);
                }
            }
        });

        // お知らせボタン
        mBtnNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onMenuSelected(AppFunctionMenu.MelriNor.NOTICE);
                }
            }
        });
        mBtnNotice.setVisibility(View.GONE);

        // メニュークリックイベント受信リスナー
        if (getActivity() instanceof AppFunctionMenu.AppFunctionMenuListener) {
            mListener = (AppFunctionMenu.AppFunctionMenuListener) getActivity();
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        setMenuList();
        setAccount(NotificationHandler.getPrimaryRegisterStatus());

        onUnreadCountChanged(-1);
    }

    // メニューリスト（ボタン）設定
    private void setMenuList() {
        mDisplayList.clear();
        for (AppFunctionMenu.MelriNor melriNor : mMenuList) {
            if (MotSettings.MelriNor.isMenuVisible(melriNor)) {
                mDisplayList.add(melriNor);
            }
        }
        mMenuListAdapter.notifyDataSetChanged();
    }

    // 選択SIPアカウント設定
    private void setAccount(NotificationHandler.RegisterStatus status) {
        if (status == null || !Receiver.isMotCallAccountRegistered()) {
            mAccountField.setVisibility(View.INVISIBLE);
            return;
        }

        if (mTvAccount != null) {
            String primaryRegisteredAccount = MotSettings.getActiveAccountName();
            mTvAccount.setText(primaryRegisteredAccount);
        }

        if (mIvAccountStatus != null) {
            Drawable icon = getActivity().getDrawable(status.getIconId());
            icon.setTint(status.getColor());
            mIvAccountStatus.setImageDrawable(icon);
        }

        mAccountField.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRegisterStateChanged() {
        setAccount(NotificationHandler.getPrimaryRegisterStatus());
    }

    @Override
    public void onUnreadCountChanged(int changeType) {
        int unread = 0;
        if (changeType == -1) {
            // 全件更新時は種別0の未読数も加算
            unread += DranoRelApp.getUnreadCnt(0);
        } else if (changeType != 1) {
            return;
        }
        mUnreadChatCnt = unread + DranoRelApp.getUnreadCnt(1);

        mMenuListAdapter.notifyDataSetChanged();
    }

    private class MenuListAdapter extends ArrayAdapter<AppFunctionMenu.MelriNor> {
        private LayoutInflater mInflater;
        private RoundRectSelectorDrawable mBgImg;
        private int mItemWidth;

        public MenuListAdapter(Context context, List<AppFunctionMenu.MelriNor> displayList) {
            super(context, layoutId, displayList);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            TypedArray ta = DranoRelApp.getInstance().obtainStyledAttributes(GlobalParam.getThemeId(),
                    jp.dranorel.sipua.R.styleable.CustomTheme
            );
            int bgColor = ta.getColor(jp.dranorel.sipua.R.styleable.CustomTheme_rsvchk_button_bg_color, 0);
            int colNum = ta.getInt(jp.dranorel.sipua.R.styleable.CustomTheme_rsvchk_button_column_num, 5);
            float leftPadding = ta.getDimension(jp.dranorel.sipua.R.styleable.CustomTheme_rsvchk_button_area_leftPadding, 0);
            float horizontalSpace = ta.getDimension(jp.dranorel.sipua.R.styleable.CustomTheme_rsvchk_button_column_space, 0);
            float buttonMarginWidth = ta.getDimension(jp.dranorel.sipua.R.styleable.CustomTheme_rsvchk_button_margin_width, 0);
            ta.recycle();

            mBgImg = new RoundRectSelectorDrawable(bgColor, 10.0F);
            WindowManager windowManager = (WindowManager) DranoRelApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metric = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metric);
            mItemWidth = (int) ((metric.widthPixels - (leftPadding * 2 + horizontalSpace * (colNum - 1) + buttonMarginWidth * (2 * colNum))) / colNum);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View row = convertView;
            if (row == null) {
                row = mInflater.inflate(R.layout.rsvchk_topmenu_item, parent, false);
                row.setBackground(mBgImg);
                row.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, mItemWidth));
                holder = new ViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            AppFunctionMenu.MelriNor menu = getItem(position);
            holder.setData(menu);
            return row;
        }

        private class ViewHolder {
            private ViewGroup root;
            private TextView mTvTitle;
            private ImageView mIvIcon;
            private TextView mTvUnreadCnt;

            public ViewHolder(View view) {
                root = (ViewGroup) view;
                mTvTitle = view.findViewById(R.id.tvTitle);
                mIvIcon = view.findViewById(R.id.ivIcon);
                mTvUnreadCnt = view.findViewById(R.id.tvUnreadCnt);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mTvTitle.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                    mTvUnreadCnt.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                }
            }

            public void setData(AppFunctionMenu.MelriNor menu) {
                if (menu != null) {
                    TypedArray ta = DranoRelApp.getInstance().obtainStyledAttributes(GlobalParam.getThemeId(),
                            jp.dranorel.sipua.R.styleable.CustomTheme
                    );
                    int titleId = ta.getResourceId(menu.getStyledTitleId(), 0);
                    int lockId = ta.getResourceId(menu.getStyledIconId(), 0);
                    ta.recycle();

                    mTvTitle.setText(titleId);
                    mIvIcon.setImageResource(lockId);

                    if (menu == AppFunctionMenu.MelriNor.NOTICE && mUnreadChatCnt > 0) {
                        if (mUnreadChatCnt < 100) {
                            mTvUnreadCnt.setText(String.valueOf(mUnreadChatCnt));
                        } else {
                            mTvUnreadCnt.setText("99+");
                        }
                        mTvUnreadCnt.setVisibility(View.VISIBLE);
                    } else {
                        mTvUnreadCnt.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
