/*
 * Custom tab view that inflates an icon, a title and an unread-count badge. The constructor reads
 * android:title and the TabMenu styleable attributes to set the background, right padding, menu
 * type, icon and colour. A click is routed by mType: to the host context if it implements
 * AppFunctionMenuListener, or otherwise to an activity intent. setUnReadCnt shows the missed-call
 * badge on history tabs.
 */
package jp.dranorel.sipua.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.prirolix.fragment.AppFunctionMenu;
import jp.alrinor.provider.MotDBUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;

public class TabMenu extends FrameLayout {

    /**
     * Namespace used to read the resource id of the android:title attribute.
     */
    protected static final String androidns = "http://schemas.android.com/apk/res/android";
    /**
     * Values of mType, set from styleable index 4 or through setType; any other value makes a
     * click do nothing.
     */
    public static final int MENUTYPE_PHONEBOOK = 0;
    public static final int MENUTYPE_TELHISTORY = 1;
    public static final int MENUTYPE_SETUP = 2;
    public static final int MENUTYPE_PHONE = 3;

    private int mType;
    private ImageView mIvIcon;
    private TextView mTvTitle;
    private TextView mTvUnreadCnt;

    private String mTitle;
    private int mIconId;

    public TabMenu(Context context) {
        this(context, null);
    }

    public TabMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.tabmenu, this, true);
        mIvIcon = (ImageView) layout.findViewById(R.id.ivIcon);
        mTvTitle = (TextView) layout.findViewById(R.id.tvTitle);
        mTvUnreadCnt = (TextView) layout.findViewById(R.id.tv_unread_count);

        if (attrs != null) {
            // For the OEM_MEGA package type the title is not read, so mTitle stays null and the
            // title text and colour setup is skipped.
            if (!PackageUtils.isPackageType(PackageUtils.PackageType.OEM_MEGA)) {
                int resId = attrs.getAttributeResourceValue(androidns, "title", 0);
                if (resId > 0) {
                    mTitle = context.getString(resId);
                }
            }

            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabMenu);
            setBackgroundColor(a.getColor(0, Color.TRANSPARENT));
            setPadding(0, 0, a.getDimensionPixelSize(1, 0), 0);
            mType = a.getInt(4, -1);
            mIconId = a.getResourceId(2, 0);
            // 0xffffff is the default when no colour is given; the title colour is changed only
            // when the value differs from it.
            int color = a.getColor(3, 0xffffff);

            a.recycle();

            if (!TextUtils.isEmpty(mTitle)) {
                mTvTitle.setText(mTitle.toUpperCase());
                // Each character beyond four shrinks the font by one unit, down to a minimum of 8;
                // for example, "SETTINGS" (8 characters) at 14 becomes 10. The value is passed to
                // setTextSize, which takes scaled pixels.
                int scale = mTitle.length() - 4; // タブ名が4文字を超える場合は文字サイズを縮小
                if (scale > 0) {
                    int fontSize = DranoRelApp.px2dp((int) mTvTitle.getTextSize());
                    fontSize -= scale;
                    mTvTitle.setTextSize(fontSize < 8 ? 8 : fontSize);
                }

                if (color != 0xffffff) {
                    mTvTitle.setTextColor(color);
                }
            }
            if (mIconId > 0) {
                mIvIcon.setImageResource(mIconId);
                // The filter is applied even when the colour is the 0xffffff default.
                mIvIcon.setColorFilter(color); // タブアイコンの色をタブフォントの色に合わせる
            }
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent menuIntent = null;
                AppFunctionMenu.AppFunctionMenuListener callback = null;
                // A host that implements the menu listener handles the selection itself, and no
                // intent is started.
                if (getContext() instanceof AppFunctionMenu.AppFunctionMenuListener) {
                    callback = (AppFunctionMenu.AppFunctionMenuListener)getContext();
                }
                switch (mType) {
                case MENUTYPE_PHONEBOOK:
                    if (callback == null) {
                        menuIntent = DranoRelApp.getShowContactsIntent();
                    } else {
                        callback.onMenuSelected(AppFunctionMenu.DialpadMenu.CONTACTS);
                    }
                    break;
                case MENUTYPE_TELHISTORY:
                    if (callback == null) {
                        menuIntent = DranoRelApp.getShowHistoryIntent();
                    } else {
                        callback.onMenuSelected(AppFunctionMenu.DialpadMenu.TELHISTORY);
                    }
                    break;
                case MENUTYPE_SETUP:
                    if (callback == null) {
                        menuIntent = DranoRelApp.getShowSettingsIntent();
                    } else {
                        callback.onMenuSelected(AppFunctionMenu.DialpadMenu.SETTINGS);
                    }
                    break;
                // With no listener host, the phone tab does nothing.
                case MENUTYPE_PHONE:
                    if (callback != null) {
                        callback.onMenuSelected(AppFunctionMenu.DialpadMenu.PHONE);
                    }
                    break;
                }
                if (menuIntent != null) {
                    try {
                        // NEW_TASK is required because the activity is started from the
                        // application context rather than an activity.
                        menuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        DranoRelApp.getInstance().startActivity(menuIntent);
                    } catch (Exception e) {
                        LogUtils.put(null, "Failed to start intent: " + e);
                        DranoRelApp.showCustomToast(R.string.start_failed, Toast.LENGTH_LONG);
                    }
                }
            }
        });
    }

    /**
     * Changing the type also changes click routing and whether setUnReadCnt shows a badge.
     */
    public void setType(int type) {
        mType = type;
    }

    public void setUnReadCnt() {
        // Only the history tab shows a badge; it is hidden when smart menu home is off and the
        // optional menu already shows history.
        if (mType == MENUTYPE_TELHISTORY) {
            if (!GlobalParam.useSmartMenuHome() &&
                MotSettings.SelectApp.isOptionalMenuShown(PackageUtils.Function.TELHISTORY)) {
                mTvUnreadCnt.setVisibility(GONE);
                return;
            }
            // 未読の件数をDBから取得
            int cnt = MotDBUtils.getMissedCallCnt();
            if (cnt > 0) {
                // Counts of 100 and up display as "99+"; for example, 150 shows "99+" and 42 shows
                // "42".
                if (100 <= cnt) {
                    mTvUnreadCnt.setText("99+");
                } else {
                    mTvUnreadCnt.setText(String.valueOf(cnt));
                }
                mTvUnreadCnt.setVisibility(VISIBLE);
            } else {
                mTvUnreadCnt.setVisibility(GONE);
            }
        }
    }
}
