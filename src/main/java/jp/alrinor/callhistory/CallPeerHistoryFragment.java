/*
 * Shows the call history exchanged with one phone number, together with a header for that peer and
 * buttons to call, text, email or open the contact. When the loader runs, its background task
 * first looks the number up through the shared-contact lookup. It records the match in the contact
 * state fields, and for a device contact it also collects email addresses. It then returns the
 * call-log cursor for the number and call type. onLoadFinished turns each row into cell data,
 * fills the header through showInfo and copies the rows into the adapter's list. The loader starts
 * in onResume, is destroyed in onStop and is restarted when a contact screen opened from here
 * reports a change, which is then passed on to the listener chosen in onAttach.
 */
package jp.alrinor.callhistory;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.alrinor.MotTaskLoader;
import jp.alrinor.Utility;
import jp.alrinor.contacts.ContactEditActivity;
import jp.alrinor.contacts.ContactInfoFragment;
import jp.alrinor.data.HistoryData;
import jp.alrinor.listener.ContactDataChangedListener;
import jp.alrinor.provider.MotDBUtils;
import jp.alrinor.sharedcontacts.SharedContactInfoFragment;
import jp.alrinor.ui.BaseFragment;
import jp.alrinor.worker.ContactPhotoLoader;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PhoneLookupUtils;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.RoundRectSelectorDrawable;
import jp.dranorel.sipua.ui.TitleHeaderView;

/**
 * Implements ContactDataChangedListener so that the contact detail fragments it opens, which get
 * this fragment as their target, can trigger a reload here.
 */
public class CallPeerHistoryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, ContactDataChangedListener {
	/**
     * 通話相手履歴表示要求用パラメタ
     */
    public static final String CALLPEER_EXTRA_TELNUM = "telnum";
    public static final String CALLPEER_EXTRA_CALLTYPE = "type";

    /**
     * ロード処理の引数キー
     */
    public static final String ARG_CALLTYPE = "callType";
    /**
     * onCreateLoader reads these keys from the bundle given to initLoader or restartLoader. That
     * bundle is always getArguments(), so the fragment must be created with arguments holding the
     * history data, call type and raw number.
     */
    public static final String ARG_HISTORY_DATA = "historyData";
    public static final String ARG_RAWNUM = "rawNum";

    /**
     * ロード処理のID
     */
    private static final int LOADER_ID_LOADDATA = 0;

    // 履歴データ
    private HistoryData data;

	/**
	 * コンタクトデータ変更通知の送信先
	 */
	private ContactDataChangedListener mListener;

    // 状態
    private boolean hasContact = false;
    /**
     * Contact state is written by the loader's background task and read by the call, email and
     * contact click handlers; both sides lock on the fragment instance so a handler never sees a
     * half-updated match.
     */
    private long contactId;
    private String lookupKey;
    private boolean isCloudContact;
    private String bizcardId;
    private String displayName;
    private boolean isStarred;
    private String rawNum;
    private int callType;
    /**
     * showInfo shows the email button only when this list is non-null and has at least one entry.
     */
    private ArrayList<String> emailList; // 無い場合にはnullのままあるいはnullに戻す

    /**
     * デフォルト画像
     */
    private static final Bitmap PHOTO_DEFAULT;

    /**
     * 連絡先追加・表示アイコン
     */
    private static final Bitmap ICON_ADD_CONTACT;
    private static final Bitmap ICON_SHOW_CONTACT;

    /**
     * 履歴画面の文字色テーマ用パラメータ
     */
    public static final int COLOR_FG_HISTORY_INCALL;
    public static final int COLOR_FG_HISTORY_OUTCALL;
    public static final int COLOR_FG_HISTORY_ABSENCE;
    /**
     * 履歴画面のセルの背景画像リソースID
     */
    public static final int RESOURCE_BG_HISTORY;
    /**
     * 履歴画面の左端のアイコン画像リソースID
     */
	public static final int RESOURCE_ICON_INCALL;
	public static final int RESOURCE_ICON_OUTCALL;
	public static final int RESOURCE_ICON_ABSENCE;
	public static final int RESOURCE_ICON_REJECT;

    static {
        // Runs once when the class is loaded, so these colours and icons reflect the theme from
        // GlobalParam.getThemeId() at that moment and stay fixed for the life of the process.
        Context ctx = DranoRelApp.getInstance();
        TypedArray ta = ctx.obtainStyledAttributes(GlobalParam.getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme);

        PHOTO_DEFAULT = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.user_stub);
        ICON_ADD_CONTACT = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_menu_add);
        ICON_SHOW_CONTACT = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_menu_contact);

        // 文字色
        COLOR_FG_HISTORY_INCALL = ta.getColor(322, 0);
        COLOR_FG_HISTORY_OUTCALL = ta.getColor(323, 0);
        COLOR_FG_HISTORY_ABSENCE = ta.getColor(302, 0);

        // セルの背景画像リソースID
        RESOURCE_BG_HISTORY = ta.getResourceId(307, 0);

        // 左端のアイコン画像リソースID
        RESOURCE_ICON_INCALL = ta.getResourceId(315, 0);
        RESOURCE_ICON_OUTCALL = ta.getResourceId(316, 0);
        RESOURCE_ICON_ABSENCE = ta.getResourceId(313, 0);
        RESOURCE_ICON_REJECT = ta.getResourceId(317, 0);

        // Recycled only after the last colour and resource id has been read; reading the array
        // after recycle is not allowed.
        ta.recycle();
    }

    // 履歴List関連
    private final List<CallHistoryCellData> shownList = new ArrayList<>(); // 対象となる履歴の一覧(表示用)
    /**
     * logList is rebuilt from the cursor on every finished load, while shownList is the list the
     * adapter was built on.
     */
    private List<CallHistoryCellData> logList = new ArrayList<>(); // 対象となる履歴の一覧(検索用)
    /**
     * Holds shownList by reference, so that list has to be changed in place for
     * notifyDataSetChanged to show new rows.
     */
    private HistoryListAdapter adapter; // 履歴Listのadapter

    // 表示のための設定
    private ImageView photo;
    private ImageView favoriteIcon;
    private TextView peerName;
    private TextView peerNumber;
    private TextView historyTitle;
    private ListView historyView;
    private Button callButton;
    private Button smsButton;
    private Button emailButton;
    private ImageButton contactButton;

	/**
	 * タイトルヘッダービュー
	 */
	private TitleHeaderView mTitleHeader;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // ターゲットがあるか
        if (getTargetFragment() instanceof ContactDataChangedListener) {
            // The target fragment is preferred over the activity. If neither implements the
            // interface, a no-op listener is used so mListener is never null when onDataChanged
            // forwards a change.
            mListener = (ContactDataChangedListener) getTargetFragment();
        } else if (getActivity() instanceof ContactDataChangedListener) {
            mListener = (ContactDataChangedListener) getActivity();
        } else {
            mListener = new ContactDataChangedListener() {
                @Override
                public void onDataChanged(boolean need, String reason) {
                }
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in root for onActivityCreated to look up its children. Making
        // it clickable lets it consume touches so they are not passed to views behind it.
        root = inflater.inflate(R.layout.fragment_callpeerhistory, container, false);
        root.setClickable(true);
    	setHasOptionsMenu(true);
        return root;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 主に表示関連の設定を行う
		photo = (ImageView) root.findViewById(R.id.photo);
		favoriteIcon = (ImageView)root.findViewById(R.id.favoriteIcon);
		peerName = (TextView) root.findViewById(R.id.peerName);
		peerNumber = (TextView) root.findViewById(R.id.peerNumber);
		historyTitle = (TextView) root.findViewById(R.id.historyTitle);
		historyView = (ListView) root.findViewById(R.id.historyView);

		callButton = (Button) root.findViewById(R.id.callButton);
		smsButton = (Button) root.findViewById(R.id.smsButton);
		emailButton = (Button) root.findViewById(R.id.emailButton);
		contactButton = (ImageButton) root.findViewById(R.id.contactButton);

		// テーマから得る設定
		TypedArray ta = parent.obtainStyledAttributes(null, jp.dranorel.sipua.R.styleable.CustomTheme);

		// デフォルト画像に対する背景画像を設定する
		RoundRectSelectorDrawable selector = new RoundRectSelectorDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				ta.getColor(194, 0),
				ta.getColor(195, 0),
				5f
				);
		// The rounded gradient becomes the background behind the photo, visible around the default
		// stub image.
		DranoRelApp.setViewBackground(photo, selector);

		ta.recycle();

		// 履歴Listのアダプタを設定する
		adapter = new HistoryListAdapter(parent, R.layout.callpeerhistory_cell, shownList);
		historyView.setAdapter(adapter);

		// clickイベントを割り当て
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				synchronized (CallPeerHistoryFragment.this) {
                // Without a device contact there is no phone type label, so only the number is
                // passed; for a device contact the label stored in the history data goes with it.
                if (!hasContact || isCloudContact) {
                	// ProviderデータではないのでラベルはなしでOK
                	Utility.showCallDialog(CallPeerHistoryFragment.this, rawNum);
                } else {
                	Utility.showCallDialog(CallPeerHistoryFragment.this, rawNum, data.phoneTypeLabel);
                }
				}
			}
		});

		smsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The SMS dialog takes a list of numbers; here it always holds just the one peer
				// number.
				ArrayList<String> numList = new ArrayList<>(1);
				numList.add(rawNum);
				Utility.showSMSDialog(CallPeerHistoryFragment.this, numList);
			}
		});

		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				synchronized (CallPeerHistoryFragment.this) {
				// emailList can be null, but this button is only visible after showInfo found a
				// non-empty list.
				Utility.showEmailDialog(CallPeerHistoryFragment.this, emailList);
				}
			}
		});

		// 「連絡先」押下時
		contactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				synchronized (CallPeerHistoryFragment.this) {
                // There are three outcomes: a shared contact opens its own info screen, a device
                // contact opens the contact detail screen, and no contact starts the
                // insert-or-edit flow prefilled with the number.
                if (hasContact) {
                	if (isCloudContact) {
						SharedContactInfoFragment f = new SharedContactInfoFragment();
						f.setTargetFragment(CallPeerHistoryFragment.this, 0);

						Bundle b = new Bundle();
						// For a shared contact, lookupKey holds the contact_id column from the
						// shared lookup, not a provider lookup key.
						b.putString("contact_id", lookupKey);
						b.putString("bizcard_id", bizcardId);
						Utility.showFragmentToTop(parent, f, b);
                	} else {
                		// 連絡先がある場合には、連絡先詳細へ遷移する。
                		ContactInfoFragment f = new ContactInfoFragment();
                		f.setTargetFragment(CallPeerHistoryFragment.this, 0);

    					Bundle b = new Bundle();
    					// The lookup URI combines the row id and lookup key captured by the
    					// loader, letting the detail screen resolve the contact.
    					b.putString("uri", ContactsContract.Contacts.getLookupUri(contactId, lookupKey).toString());
    					Utility.showFragmentToTop(parent, f, b);
                	}

    			} else {
    				// ACTION_INSERT_OR_EDIT with the number as an extra lets the user add it to a
    				// new or existing contact.
    				Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
    	            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                	intent.putExtra(ContactsContract.Intents.Insert.PHONE, rawNum);
                	// By default the intent is pinned to the in-app editor; when the setting asks
                	// for another app, the class stays unset and the system resolves the implicit
                	// intent.
                	if (!MotSettings.Contact.useOtherAppForEditContact()){
                		intent.setClass(parent, ContactEditActivity.class);
                	}
    				parent.startActivity(intent);
				}
				}
			}
		});

		mTitleHeader = (TitleHeaderView) root.findViewById(R.id.header);
	    // The header view may be absent from the layout, so every header setting is skipped in
	    // that case.
	    if (mTitleHeader != null) {
	    	// 右ボタンは非表示
			mTitleHeader.setRightMenuVisibility(View.GONE);

			// 左ボタン押下時の処理
			mTitleHeader.setLeftMenuClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// ランチャーのスタートアクティビティを呼び出して、アプリを終了する
					startActivity(DranoRelApp.createLauncherActivityIntent());
					// The launcher's start activity is launched first and then the hosting
					// activity is finished.
					getActivity().finish();
				}
			});
			// タイトルフィールドを非表示にする
			View v = root.findViewById(R.id.llTitleField);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}
	}

    /**
     * 履歴Listのアダプタ
     */
    private static class HistoryListAdapter extends ArrayAdapter<CallHistoryCellData> {

        private LayoutInflater inflater;
        private int resourceId;
        private List<CallHistoryCellData> items;

        public HistoryListAdapter(Context context, int textViewResourceId, List<CallHistoryCellData> objects) {
            super(context, textViewResourceId, objects);
            this.resourceId = textViewResourceId;
            this.items = objects;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled by keeping a ViewHolder in the view's tag. If the position is out
            // of range or the item is null, a recycled view keeps whatever its previous row
            // showed.
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(resourceId, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 履歴が残っていない場合があるので,チェックする
            if (position >= 0 && position < items.size()) {
                CallHistoryCellData data = items.get(position);
                if (data != null) {
                    holder.setData(data);
                }
            }

            return convertView;
        }

        private static class ViewHolder {
            View root;
            ImageView typeIcon;
            ImageView ipCallIcon;
            TextView startTime;
            TextView duration;

            public ViewHolder(View mainView) {
                root = mainView;
                // データから設定する項目の取得
                ipCallIcon = (ImageView) mainView.findViewById(R.id.ipCallIcon);
                typeIcon = (ImageView) mainView.findViewById(R.id.typeIcon);
                startTime = (TextView) mainView.findViewById(R.id.startTime);
                duration = (TextView) mainView.findViewById(R.id.duration);
            }

            /**
             * Every shown field comes from precomputed cell data, so binding a row does no cursor
             * access or formatting.
             */
            public void setData(CallHistoryCellData data) {
                // 背景
                root.setBackgroundResource(RESOURCE_BG_HISTORY);
                int fgColor = data.fgColor;
                // 時刻含め,全部単一色
                startTime.setTextColor(fgColor);
                duration.setTextColor(fgColor);

                // ipCallアイコン
                ipCallIcon.setVisibility(data.ipCallIconVisibility);
                // 左端のアイコン
                typeIcon.setImageResource(data.typeIconId);
                // 開始日時
                startTime.setText(data.startTime);
                // 通話時間
                duration.setText(data.duration);
            }
        }
    }

    /**
     * 履歴用のデータ
     */
    private static class CallHistoryCellData {
        private int ipCallIconVisibility; // ipCallアイコンの可視状態
        private int typeIconId; // 通話タイプアイコンのリソースID
        private String startDate; // 開始日
        private String startTime; // 開始日時
        private long startTimeL; // 開始日時Long表記
        private String duration; // 通話時間(表示用文字列)
        private String phoneNum;
        private int callType;
        private int fgColor;

        /**
         * Reads the cursor's current row only. The type, date and number columns must exist or
         * getColumnIndexOrThrow throws; isIpCall and duration are looked up without that check.
         */
        public CallHistoryCellData(Cursor cursor) {
            // 通話タイプ
            callType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));

            // ipCall
            int isIpCall = cursor.getInt(cursor.getColumnIndex("isIpCall"));
            // Only a value of exactly 1 shows the icon; INVISIBLE rather than GONE keeps its space
            // so every row lines up.
            ipCallIconVisibility = (isIpCall == 1) ? View.VISIBLE : View.INVISIBLE;

            // 開始日
            startTimeL = cursor.getLong(cursor.getColumnIndexOrThrow("date"));

            // 電話番号
            phoneNum = cursor.getString(cursor.getColumnIndexOrThrow("number"));

            // 通話時間
			long len = cursor.getLong(cursor.getColumnIndex("duration"));

			// 履歴の種別(通話種別)
            switch (callType) {
            // Incoming and outgoing get their own icon and colour; every other type, including
            // missed and rejected calls, falls to the absence icon and colour.
            case CallLog.Calls.INCOMING_TYPE:
                typeIconId = RESOURCE_ICON_INCALL;
                fgColor = COLOR_FG_HISTORY_INCALL;
                break;

            case CallLog.Calls.OUTGOING_TYPE:
                typeIconId = RESOURCE_ICON_OUTCALL;
                fgColor = COLOR_FG_HISTORY_OUTCALL;
                break;

            default:
                typeIconId = RESOURCE_ICON_ABSENCE;
                fgColor = COLOR_FG_HISTORY_ABSENCE;
                break;
            }

            Date date = new Date(startTimeL); // 日付用

            startDate = (new SimpleDateFormat("yyyy/MM/dd")).format(date);
            // The date uses the locale's long style and the time its short style, so the text
            // depends on the device locale.
            startTime = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.LONG, // 年と日付
                                                                                    // long形式
                    SimpleDateFormat.SHORT) // 時刻 short形式
                    .format(date);

            // 履歴の通話時間の取得
            if (len > 0) {

                // num[0] holds seconds, num[1] minutes and num[2] hours; all three are passed to
                // whichever format is chosen. For 3725 seconds: 3725 / 3600 = 1 hour with 125
                // left, 125 / 60 = 2 minutes with 5 left, so the hour-min-sec format gets (5, 2,
                // 1).
                int[] num = new int[3];

                int id = 0;
                // The format is picked by the largest unit present, and a later step never
                // overrides an id already set. For 3605 seconds the hour format is kept with (5,
                // 0, 1); for 59 seconds the seconds-only format gets (59, 0, 0).
                if (len >= 3600) {
                    num[2] = (int) len / 3600;
                    len = len % 3600;
                    id = R.string.history_duration_format_hour_min_sec;
                } else {
                    num[2] = 0;
                }

                if (len >= 60) {
                    num[1] = (int) len / 60;
                    len = len % 60;
                    if (id == 0) id = R.string.history_duration_format_min_sec;
                } else {
                    num[1] = 0;
                }

                num[0] = (int) len;
                if (id == 0) id = R.string.history_duration_format_sec;

                duration = DranoRelApp.getInstance().getString(id, num[0], num[1], num[2]);
            }
        }
    }

    /**
     * Called from onLoadFinished after the contact fields were set by the background task. It
     * picks the list title from the call type and fills the header from the contact state.
     */
    private void showInfo(String num, int callType) {
        int resTitle = R.string.callpeer_history_all;

        // Any call type other than incoming, outgoing or missed keeps the all-history title.
        switch (callType) {
            case CallLog.Calls.INCOMING_TYPE:
                resTitle = R.string.callpeer_history_in;
                break;

            case CallLog.Calls.OUTGOING_TYPE:
                resTitle = R.string.callpeer_history_out;
                break;

            case CallLog.Calls.MISSED_TYPE: // 不在着信
                resTitle = R.string.callpeer_history_absence;
                break;
        }

        historyTitle.setText(resTitle);
        peerNumber.setVisibility(View.VISIBLE);

        if (hasContact) {
        	contactButton.setImageBitmap(ICON_SHOW_CONTACT);
        	// 画像
			ContactPhotoLoader.getInstance().displayPhoto(data.getPhotoId(), data.getThumbnailUri(), photo, null, R.drawable.user_stub);

			// お気に入りフラグ
			favoriteIcon.setVisibility((isStarred) ? View.VISIBLE : View.GONE);

			// 名前・番号
			if (displayName == null) {
				// The fallback name is stored back into displayName, not only shown.
				displayName = getString(R.string.contact_noname);
			}
			peerName.setText(displayName);
			peerNumber.setText(num);

			// コンタクトの時だけemailボタンの存在をチェックする
			emailButton.setVisibility(emailList != null && emailList.size() > 0 ? View.VISIBLE : View.GONE);

        } else {
        	contactButton.setImageBitmap(ICON_ADD_CONTACT);
        	// お気に入りアイコンは非表示
        	favoriteIcon.setVisibility(View.GONE);
        	// emailボタン表示なし
			emailButton.setVisibility(View.GONE);

            // Without a contact, displayName is reused for the service name looked up for the
            // number. If there is one, it is shown with the number; otherwise the number takes the
            // name line and the number line is hidden but keeps its space.
            if (!TextUtils.isEmpty(displayName = PhoneLookupUtils.getServiceDisplayName(num))) {
                // サービス名がある場合は名前と番号を表示する
                peerName.setText(displayName);
                peerNumber.setText(num);
            } else {
                peerName.setText(num);
                peerNumber.setVisibility(View.INVISIBLE); // 透明にする
            }
        }
    }

    /**
     * Copies logList into shownList in place instead of reassigning the reference, because the
     * adapter keeps the original shownList.
     */
    private void showLogList() {
        // まず,Listデータを設定する
        shownList.clear();
        int size = logList.size();
        CallHistoryCellData data;
        for (int i = 0; i < size; i++) {
            data = logList.get(i);
            shownList.add(data);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // ロード開始
        getLoaderManager().initLoader(LOADER_ID_LOADDATA, getArguments(), this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // loaderを明示的に破棄
        getLoaderManager().destroyLoader(LOADER_ID_LOADDATA);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        switch (id) {
        case LOADER_ID_LOADDATA:
            // 引数から履歴データを取り出し
        	data = (HistoryData) args.getSerializable(ARG_HISTORY_DATA);

            callType = args.getInt(ARG_CALLTYPE);
            rawNum = args.getString(ARG_RAWNUM);
            return (Loader<Object>) (Loader) new MotTaskLoader<Cursor>(parent){

                @Override
                public Cursor loadInBackground() {
                    // The lock covers only the contact lookup and field updates; the call-log
                    // query below runs outside it.
                    synchronized (CallPeerHistoryFragment.this) {
                    // A null cursor means no contact matched the number.
                    Cursor cEmail = Utility.sharedContactLookUp(rawNum);
                    if (cEmail != null) { // 番号一致,Email検索開始
                        hasContact = true;
                        isCloudContact = MotDBUtils.isSharedContact(cEmail);
                        // Only the first matching row is used, even if several contacts share the
                        // number.
                        cEmail.moveToFirst();
                        displayName = cEmail.getString( cEmail.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) );

						if (isCloudContact) {
							lookupKey = cEmail.getString(cEmail.getColumnIndexOrThrow("contact_id"));
							bizcardId = cEmail.getString(cEmail.getColumnIndexOrThrow("bizcard_id"));
							// クラウド連絡先の場合ないと思うが、一応初期値に戻しておく
							contactId = -1;
							emailList = null;
							isStarred = false;

						} else {
							contactId = cEmail.getLong(cEmail.getColumnIndexOrThrow("_id"));
							lookupKey = cEmail.getString(cEmail.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
							int starred = cEmail.getInt(cEmail.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.STARRED));
							isStarred = starred == 1;
							bizcardId = null;
							emailList = null;
							// Emailをクエリする
							String where = ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?";
							String[] params = new String[] { String.valueOf(contactId) };
							Cursor cursor = parent.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, where, params, null);
							// The list is created only when the email query returns rows, and
							// empty addresses are skipped. It can therefore end up empty, and
							// showInfo then hides the email button.
							if (cursor != null && cursor.getCount() > 0) {
								// emailは直前でnullに初期化されているので、ここで場合分けしないこと！
								emailList = new ArrayList<String>(cursor.getCount());
								while (cursor.moveToNext()) {
									String email = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));
									if (!TextUtils.isEmpty(email)) {
										emailList.add(email);
									}
								}
							}
							if (cursor != null) {
								cursor.close();
							}
						}

                        cEmail.close();

                    } else {
                        // Other contact fields keep their previous values here; with hasContact
                        // false, the click handlers and showInfo take the no-contact paths.
                        hasContact = isCloudContact = false;
                    }
                    }

                    // The cursor returned here arrives as the data argument of onLoadFinished.
                    return MotDBUtils.getCallLogsForNumber(callType, rawNum);
                }

            };
        }
        // Ids other than the single load id get no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
        case LOADER_ID_LOADDATA: {
            // Cleared first, so a result that is not a Cursor, such as null, leaves an empty list;
            // the header is still refreshed below.
            logList.clear();
            if (data instanceof Cursor) {
                Cursor cursor = (Cursor) data;
                // moveToFirst returns false for an empty cursor, so no cell data is built and the
                // list stays empty.
                if (cursor.moveToFirst()) {
                    do {
                        CallHistoryCellData cData = new CallHistoryCellData(cursor);
                        logList.add(cData);
                    } while (cursor.moveToNext());
                }
            }
            // 詳細情報表示
            showInfo(rawNum, callType);
            // Listへの設定
            showLogList();
        } break;

        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

	@Override
	public void onDataChanged(boolean need, String reason) {
		// リロード
		getLoaderManager().restartLoader(LOADER_ID_LOADDATA, getArguments(), this);
		// 上位呼び出し元に通知
		mListener.onDataChanged(need, reason);
	}

}
