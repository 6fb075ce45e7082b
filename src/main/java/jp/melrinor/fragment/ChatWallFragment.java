/*
 * Shows a scrolling chat wall of messages with one target, merged from a local database and a
 * notice server. On start, onStart resets state, reads the fragment arguments, and loads saved
 * messages. After they render, it asks the server for newer ones. Pulling down at the top fetches
 * older pages. Every merge writes into mCurrentMessages, and refreshListView then sorts it by
 * creation time and copies it into mShownMessages, which backs the adapter. Push messages for the
 * open conversation trigger the same newer-message merge. Other push messages show a banner.
 * WallMessageAdapter binds each row to a from-me or to-me area and routes taps through shared
 * click listeners.
 */
package jp.melrinor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.util.Pair;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import jp.dorleria.PDFViewerActivity;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.dialog.PushNotification;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.localdb.TalkHistory;
import jp.dorleria.management.UsersManagement;
import jp.dorleria.messageshandling.PushMessageHandler;
import jp.dorleria.messageshandling.PushNotificationData;
import jp.dorleria.uitems.SlideAnimation;
import jp.dorleria.utils.DorleriaUtils;
import jp.dorleria.view.OverScrollListView;
import jp.alrinor.ui.BaseFragment;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.PackageUtils;
import jp.dranorel.R;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.FunctionMenu;
import jp.dranorel.sipua.ui.BottomMenu;
import jp.melrinor.MelriNorUtils;
import jp.melrinor.data.Message;
import jp.melrinor.notice.LocalDBUtils;
import jp.melrinor.notice.NoticeServerUtils;

import org.json.JSONException;

/**
 * 汎用トーク画面フラグメント
 */
public class ChatWallFragment extends BaseFragment implements
		LocalBroadcastReceiver.PushMessageListener {

	/**
	 * Argument keys used by newInstance to write the Bundle and by checkArguments to read it back.
	 */
	private static final String EXTRA_TARGET_ID = "targetId";
	private static final String EXTRA_ACCOUNT_TYPE = "accType";

	/**
	 * A single supplementary character built from a code point. On API level JELLY_BEAN and above,
	 * it is put in front of the location label instead of showing the location icon image.
	 */
	private static final String ICON_LOCATION = new String(
            Character.toChars(0x1F6A9));
	private static final String ICON_VOICE = new String(
            Character.toChars(0x1F50A));
	private static final String ICON_VIDEO = new String(
            Character.toChars(0x1F4F9));

	/**
	 * Account type passed to the push, user and talk-history lookups. It is 0 until checkArguments
	 * copies the value that newInstance stores, which is always 1.
	 */
	private int mAccType = 0;
	private OverScrollListView mLvWallMessages;
	private WallMessageAdapter mMessageAdapter;
	private View mBottomField;
	private RelativeLayout mRlPushNotification;

	private String mTargetId;

	/**
	 * Master list that each merge writes into; refreshListView sorts it ascending by creation
	 * time. The merge loops rely on that order to find duplicates quickly.
	 */
	private final List<Message> mCurrentMessages = new LinkedList<Message>();
	// 表示されてるメッセージ
	private final List<Message> mShownMessages = new ArrayList<Message>();
	/**
	 * Set while an older-page request is in flight. It stops onPullDown and getServerMessagesAsync
	 * from starting a second request.
	 */
	private boolean mIsServerDataLoading = false;
	/**
	 * Page index requested by the next pull-down. It is reset to 0 by a local load and set to 1
	 * after the first server merge. A successful page fetch sets it to that page plus one.
	 */
	private int mNextPage = 0;

	/**
	 * Bottom banner announcing a new unread message that arrived while older messages sit below
	 * the visible rows.
	 */
	private View mNewmessageNotificationField;
	private TextView mTvNewMessageSender;
	private TextView mTvNewMessage;
	private TextView mTvMsgNoListItem;

	/**
	 * Handler used to delay scroll calls until after the adapter has been told its data changed.
	 */
	private Handler mHandler = new Handler();

    /** ListViewの変更に対する排他制御用ロックオブジェクト
     *  リストのサーバとの同期や短時間に送られてくる複数のメッセージにより
     *  refreshListView() と scrollList() がインタリーブすると、
     *  リスト表示ができないことがあるため、
     *  縦列実行になるようにロックをかける。
     */
    private Object refreshListViewLocked = new Object();

	/**
	 * Builds the fragment with account type 1 and the target id. These arguments are read again on
	 * every onStart.
	 */
	public static ChatWallFragment newInstance(String targetId) {
		ChatWallFragment ret = new ChatWallFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRA_ACCOUNT_TYPE, 1);
		args.putString(EXTRA_TARGET_ID, targetId);
		ret.setArguments(args);
		return ret;
	}

	/**
	 * Inflates the wall layout, binds the adapter to mShownMessages and wires the list gestures.
	 * The post field is always hidden here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.fragment_chatwall, container,
				false);

		mLvWallMessages = (OverScrollListView) ret
				.findViewById(R.id.lvMessageList);
        mTvMsgNoListItem = (TextView) ret.findViewById(R.id.tvMsgNoListItem);
		mNewmessageNotificationField = ret
				.findViewById(R.id.llNewMessageNotification);
		mTvNewMessageSender = (TextView) ret
				.findViewById(R.id.tvNewMessageSender);
		mTvNewMessage = (TextView) ret.findViewById(R.id.tvNewMessage);
		mBottomField = ret.findViewById(R.id.rlPostMsgView);
        mRlPushNotification = (RelativeLayout) ret
                .findViewById(R.id.rlPushNotification);

		mMessageAdapter = new WallMessageAdapter(getActivity(), mShownMessages);
		mLvWallMessages.setAdapter(mMessageAdapter);

		mBottomField.setVisibility(View.GONE);

		// Pulling down past the top of the list loads the next older page. Pulling up does
		// nothing.
		mLvWallMessages
				.setOverScrollListener(new OverScrollListView.OverScrollListener() {

					@Override
					public void onPullUp() {
					}

					@Override
					public void onPullDown() {
                        // Ignores the gesture while a page request is running;
                        // getServerMessagesAsync checks this flag as well.
                        if (mIsServerDataLoading) {
                            return;
                        }
						getServerMessagesAsync(mNextPage);
					}
				});

		mLvWallMessages.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Once the last row is on screen, the user has reached the newest messages, so the
				// new-message banner is no longer needed.
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					closeNewMessageNotification();
				}
			}
		});

		// Tapping the banner hides it and scrolls to the bottom.
		mNewmessageNotificationField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeNewMessageNotification();
			}

		});

		return ret;
	}

	/**
	 * Marks the chat entry selected in the bottom menu, then rebuilds state from scratch on every
	 * start.
	 */
	@Override
	public void onStart() {
		super.onStart();

		BottomMenu.setSelectedMenu(FunctionMenu.CHAT);

		// initData clears mTargetId, so checkArguments must run after it, not before. Swapping the
		// two calls would leave the target id null and skip every load.
		initData();
		checkArguments();

		// The unread count is cleared before the async load, so the conversation counts as read as
		// soon as it is opened.
		LocalDBUtils.clearUnreadMsgCountAsync(mTargetId, getActivity());
		loadSavedMessagesAsync(mTargetId);
	}

	/**
	 * Clears the unread count again, so messages that arrived while the wall was open are not left
	 * counted. The bottom menu selection goes back to the phone entry.
	 */
	@Override
	public void onStop() {
		super.onStop();
		LocalDBUtils.clearUnreadMsgCountAsync(mTargetId, getActivity());
		BottomMenu.setSelectedMenu(FunctionMenu.PHONE);
	}

	/**
	 * getArguments is assumed non-null; newInstance always sets it.
	 */
	private void checkArguments() {
		Bundle args = getArguments();
		mAccType = args.getInt(EXTRA_ACCOUNT_TYPE);
		mTargetId = args.getString(EXTRA_TARGET_ID);
	}

	/**
	 * Empties both message lists and resets paging. The adapter is notified right away, so no row
	 * points into the cleared list.
	 */
	private void initData() {
		mNextPage = 0;
		mTargetId = null;
		mCurrentMessages.clear();
		mShownMessages.clear();
		mMessageAdapter.notifyDataSetChanged();
		mIsServerDataLoading = false;
		mLvWallMessages.setEnablePullDown(true);
	}

	/** ローカルDBから一覧の復帰
	 * 
	 * @param targetId
	 */
	private void loadSavedMessagesAsync(final String targetId) {
		// The background step trims the local message count for the target, then reads what is
		// left. With an empty target id it returns null and does not touch the database.
		new MotAsyncTask<List<Message>>(new Command<List<Message>>() {
			@Override
			public List<Message> execute() throws JSONException, IOException {
                // ローカルDBにあるメッセージ件数を調整する
                if (!TextUtils.isEmpty(targetId)) {
                    LocalDBUtils.adjustMessageCount(targetId);
                    return LocalDBUtils.getChatMessagesFromLocalDB(targetId);
                }
                return null;
            }

		}, new ResultListener<List<Message>>() {
			@Override
			public void onResultsSucceded(List<Message> result) {
				// Replaces whatever the lists held with the local result. A null or empty result
				// leaves an empty list, and refreshListView then shows the no-messages text.
				mCurrentMessages.clear();
				mNextPage = 0;
				if (result != null && !result.isEmpty()) {
					mCurrentMessages.addAll(result);
				}
                // Rendering and the unread scroll run under the lock shared with the server
                // merges, so the sort-and-copy and the scroll happen one after the other.
                synchronized( refreshListViewLocked ){
                    refreshListView();
                    scrollList();
                }

				// The server refresh starts only after local data is shown, and is marked as the
				// first load so it sets mNextPage and scrolls to unread messages.
				getNewServerMessagesAsync(true);
			}

			@Override
			public void onResultsFail(Exception e) {
				// A failed local read is only logged, so the server refresh is not started in that
				// case.
				LogUtils.put("MelriNor", "loadLocalMessages() failed: "
						+ e);
			}
		}, getActivity(), false).execute();
	}

	/** サーバから更新部分を取得・マージ（初回ロード以外）
	 */
	private void getNewServerMessagesAsync() {
		// Refresh used for push messages: its result may show the new-message banner instead of
		// moving the scroll position.
		getNewServerMessagesAsync(false);
	}

	/** サーバから更新部分を取得・マージ
	 * @param isFirstLoad
	 */
	private void getNewServerMessagesAsync(final boolean isFirstLoad) {
		// Does nothing without a target id or without a network connection.
		if (!TextUtils.isEmpty(mTargetId)) {
            if(!NetworkMonitor.hasNetworkConnection()){
                return;
            }                        
			// The newest current message, or null when the list is empty, is passed as the
			// reference point for the page-0 server request.
			Message modified = null;
			if (!mCurrentMessages.isEmpty()) {
				modified = mCurrentMessages.get(mCurrentMessages.size() - 1);
			}
			NoticeServerUtils.getChatMessagesFromServerAsync(mTargetId, 0,
					modified,
					new ResultListener<Pair<Integer, List<Message>>>() {

						@Override
						public void onResultsSucceded(
								Pair<Integer, List<Message>> result) {
							if (result == null) {
								return;
							}

							int total = result.first;
							List<Message> serverMessages = result.second;
							// The visible range is recorded before the merge so the old reading
							// position can be restored or judged afterwards.
							int oldFirstPos = mLvWallMessages.getFirstVisiblePosition();
							int oldLastPos = mLvWallMessages.getLastVisiblePosition();
							Message oldFirstRead = null;
							boolean isHiddenUnreadOldMsg = false;
							if (!mShownMessages.isEmpty()
									&& oldFirstPos < mShownMessages.size()) {
								oldFirstRead = mShownMessages.get(oldFirstPos);
								// The test is size - (last - first) > last. For example, with 50
								// rows and rows 10 to 20 visible, 50 - 10 = 40 > 20, so the flag
								// is set. With rows 40 to 49 visible, 50 - 9 = 41 is not above 49,
								// so it stays clear.
								if (mShownMessages.size()
										- (oldLastPos - oldFirstPos) > oldLastPos) {
									// 過去の古いメッセージは未表示になっている場合
									isHiddenUnreadOldMsg = true;
								}
							}
							Message firstUnread = null;
							List<Message> toAdd = new ArrayList<Message>();
							// firstUnread ends up as the earliest-created message that is from
							// someone else and not yet read.
							for (Message sMessage : serverMessages) {
								if (!sMessage.isFromMe() && !sMessage.isRead()) {
									if (firstUnread == null
											|| firstUnread.getCreated() > sMessage
													.getCreated()) {
										firstUnread = sMessage;
									}
								}
								// 送信中のメッセージはQueueになってトップに入っているため、そのままサーバと同じメッセージを
								// 追加するとリストが二重に表示されるように見えるのを防ぐ
								boolean isReplaced = false;
								// Walks the current list from the newest end. Newer messages are
								// skipped, and the walk stops at the first message older than the
								// server message, because the sorted order means no equal-time
								// match can lie before it. Only messages with the same creation
								// time are compared by id.
								for (int i = mCurrentMessages.size() - 1; i >= 0; i--) {
									Message cMessage = mCurrentMessages.get(i);

									// サーバと同じ日付チェックを行う
									if (cMessage.getCreated() > sMessage.getCreated()) {
										continue;
									}
									if (!(cMessage.getCreated() == sMessage.getCreated())) {
										break;
									}
									if (cMessage.getId().equals(sMessage.getId())) {
										// A match is replaced in place by the server copy, so it
										// is not added twice.
										mCurrentMessages.set(i, sMessage);
										isReplaced = true;
										break;
									}
								}
								if (!isReplaced) {
									toAdd.add(sMessage);
								}
							}
							// New messages are appended unsorted. The refreshListView call below
							// sorts them into place.
							mCurrentMessages.addAll(toAdd);
							synchronized( refreshListViewLocked ){
                                refreshListView();
                            }
							// On the first load, the wall goes to the oldest unread message, and
							// later pull-downs start at page 1.
							if (isFirstLoad) {
								mNextPage = 1;
								scrollList();
							} else if (total > 0) {

								// For a later refresh with changes, the list scrolls to the
								// earliest unread message. If there is none, it returns to the
								// message that was at the top before the merge, and a null there
								// falls back to the unread scan. The banner is used only when an
								// unread message exists and older rows are hidden.
								if (!isHiddenUnreadOldMsg || firstUnread == null) {
									if (firstUnread != null) {
										scrollList(firstUnread);
									} else {
										scrollList(oldFirstRead);
									}

								} else {
									showNewMessageNotification(firstUnread);
								}
							}

						}

						@Override
						public void onResultsFail(Exception e) {
						}
					}, getActivity(), true);
		}
	}

	/** サーバから前ページを取得・マージ
	 * @param page
	 */
	private void getServerMessagesAsync(final int page) {
		// Returns early while a page is loading, so overlapping pull-downs cannot request the same
		// page twice.
		if (TextUtils.isEmpty(mTargetId) || mIsServerDataLoading) {
			return;
		}

        if(!NetworkMonitor.hasNetworkConnection()){
            return;
        }                

		mIsServerDataLoading = true;
		// Records whether the list was empty and passes it as the last argument of the server
		// call.
		final boolean isFirstLoad = mCurrentMessages.isEmpty();

		NoticeServerUtils.getChatMessagesFromServerAsync(mTargetId, page, null,
				new ResultListener<Pair<Integer, List<Message>>>() {

					@Override
					public void onResultsSucceded(
							Pair<Integer, List<Message>> result) {
						if (result != null) {
							// mNextPage advances only on a non-null result. A failure keeps the
							// same page for the next pull-down.
							mNextPage = page + 1;
							int total = result.first;
							List<Message> serverMessages = result.second;
                            if (!serverMessages.isEmpty()) {
                                int oldFirstPos = mLvWallMessages.getFirstVisiblePosition(); // スクロール位置保持用
                                int oldLastPos = mLvWallMessages.getLastVisiblePosition(); // スクロール位置保持用
                                Message oldFirstRead = null;
                                if (!mShownMessages.isEmpty() && oldFirstPos < mShownMessages.size()) {
                                    oldFirstRead = mShownMessages.get(oldFirstPos);
                                }

                                List<Message> toAdd = new ArrayList<Message>();
                                // Server messages are checked from the last to the first. Each is
                                // compared against the current list from its oldest end: older
                                // entries are skipped, and the scan stops at the first newer one,
                                // so only equal creation times are compared by id.
                                for (int i = serverMessages.size() - 1; i >= 0; i--) {
                                    Message sMessage = serverMessages.get(i);
                                    // 送信中のメッセージはQueueになってトップに入っているため、そのままサーバと同じメッセージを
                                    // 追加するとリストが二重に表示されるように見えるのを防ぐ
                                    boolean isReplaced = false;
                                    for (int j = 0; j < mCurrentMessages.size(); j++) {
                                        Message cMessage = mCurrentMessages.get(j);

                                        // サーバと同じ日付チェックを行う
                                        if (cMessage.getCreated() < sMessage.getCreated()) {
                                            continue;
                                        }
                                        if (!(cMessage.getCreated() == sMessage.getCreated())) {
                                            break;
                                        }
                                        if (cMessage.getId().equals(sMessage.getId())) {
                                            mCurrentMessages.set(j, sMessage);
                                            isReplaced = true;
                                            break;
                                        }
                                    }
                                    if (!isReplaced) {
                                        toAdd.add(sMessage);
                                    }
                                }

                                mCurrentMessages.addAll(toAdd);
                                synchronized (refreshListViewLocked) {
                                    refreshListView();
                                    // Restores the message that was at the top of the view, so
                                    // prepending older messages does not move what the user was
                                    // reading.
                                    scrollList(oldFirstRead);
                                }

							} else {
                                // サーバからレスポンスが返ってきた時点で最終ページの判定を行う
								mLvWallMessages.setEnablePullDown(false);
							}
						}
						// The loading flag is cleared on every success path, including a null
						// result.
						mIsServerDataLoading = false;
					}

					@Override
					public void onResultsFail(Exception e) {
						// The flag is also cleared on failure, so a later pull-down can retry.
						DranoRelApp.showCustomToast(
								R.string.errmsg_failed_to_get_message,
								Toast.LENGTH_LONG);
						mIsServerDataLoading = false;
					}
				}, getActivity(), isFirstLoad);
	}

	/**
	 * Fills the banner with the sender name and a text for the message type, then slides it in
	 * from the bottom with 1000 as the animation argument.
	 */
	private void showNewMessageNotification(Message message) {
		mTvNewMessageSender.setText(message.getFromUserName() + ":");
		String body = MelriNorUtils.News.getTextToMessageType(message);
		mTvNewMessage.setText(body);
		DranoRelApp.startSlideAnimation(SlideAnimation.Direction.FROM_BOTTOM,
				mNewmessageNotificationField, 1000);
	}

	/**
	 * Scrolls to the bottom only when the banner was actually showing. Repeated onScroll calls at
	 * the end of the list then cost nothing.
	 */
	private void closeNewMessageNotification() {
		if (mNewmessageNotificationField.getVisibility() == View.VISIBLE) {
			mNewmessageNotificationField.setVisibility(View.GONE);
			smoothScrollToBottom();
		}
	}

	/** 未読メッセージを既読にし、その位置までスクロールする
	 */
	private void scrollList() {
		// 未読のメッセージだけ既読処理をする
		List<Message> toUpdate = new ArrayList<Message>();
		// Walks back from the newest row. Own messages are skipped, and a trailing draft moves the
		// target above itself. The walk stops at the first message from someone else that is
		// already read. For example, with [read, unread, unread, own draft], the two unread
		// messages are marked read and the target index is 1. An empty list gives -1, which the
		// int overload ignores.
		int index = mShownMessages.size() - 1;
		for (int i = index; i >= 0; i--) {
			Message message = mShownMessages.get(i);
			if (message.isFromMe()) {
				if (message.isDraft()) {
					index = i - 1;
				}
				continue;
			} else if (message.isRead()) {
				break;
			}
			message.setReadFlg(true);
			toUpdate.add(message);
			index = i;
		}

		// Only rows whose read flag changed here are written back to the local database.
		if (toUpdate.size() > 0) {
			LocalDBUtils.saveMessageList(toUpdate);
		}
		scrollList(index);
	}

	/** 対象のメッセージに移動
	 * @param moveTo
	 */
	private void scrollList(Message moveTo) {
		// A null target falls back to the unread scan instead of leaving the position unchanged.
		if (moveTo == null) {
			scrollList();
		} else {
			// The target is found by id, not by reference, because the merges may have replaced
			// the object with its server copy. If it is not found, -1 makes the int overload do
			// nothing.
			int index = -1;
			if (!mShownMessages.isEmpty() && moveTo != null) {
				for (int i = 0; i < mShownMessages.size(); i++) {
					if (mShownMessages.get(i).getId().equals(moveTo.getId())) {
						index = i;
						break;
					}
				}
			}
			scrollList(index);
		}
	}

    /** 指定させた位置に移動
	 * @param moveToPos
     */
	private void scrollList(final int moveToPos) {
		// Out-of-range positions and a missing list view are ignored. The last visible position is
		// captured before posting so the jump distance reflects the state before the merge.
		if (moveToPos >= 0 && moveToPos < mShownMessages.size()
				&& mLvWallMessages != null) {
			final int currentLastPos = mLvWallMessages.getLastVisiblePosition();
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// If the target is more than 100 rows below the current last visible row, the
					// list jumps there instead of animating. For example, last visible 5 and
					// target 200 gives 5 < 100, so it jumps.
					if (currentLastPos < moveToPos - 100) {
						mLvWallMessages.setSelection(moveToPos);
					} else {
						mLvWallMessages.smoothScrollToPosition(moveToPos);
						// 最終メッセージの場合にスクロールされないケースを回避
						mLvWallMessages.setSelection(moveToPos);
					}
				}

			});

		}
	}

    /** mCurrentMessagesを時間順にソートし、mShownMessages に代入する
     *  メッセージがない場合は「メッセージがありません」に変更し、リストをGONEにする。
     *
     */
	private void refreshListView() {
		// The shown list is rebuilt from scratch on each call. It always mirrors mCurrentMessages
		// after the sort.
		mShownMessages.clear();

		// Sorts ascending by creation time. Collections.sort is stable, so messages with equal
		// times keep their current relative order.
		Collections.sort(mCurrentMessages, new Comparator<Message>() {

			@Override
			public int compare(Message lhs, Message rhs) {
				if (lhs.getCreated() < rhs.getCreated()) {
					return -1;
				} else if (lhs.getCreated() > rhs.getCreated()) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		mShownMessages.addAll(mCurrentMessages);
		// With no messages, the placeholder text replaces the list view.
		if( mShownMessages.isEmpty() ) {
            mTvMsgNoListItem.setVisibility(View.VISIBLE);
            mLvWallMessages.setVisibility(View.GONE);
        }else{
            mTvMsgNoListItem.setVisibility(View.GONE);
            mMessageAdapter.notifyDataSetChanged();
            mLvWallMessages.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Entry point for a push message that belongs to the open conversation.
	 */
	public void onNewMessageReceived() {
		getNewServerMessagesAsync();
	}

    /** リストの最下部、つまり最新メッセージまでスクロールする
     *
     */
	private void smoothScrollToBottom() {
		// Target position is the list count plus the header count minus one.
		smoothScrollToBottom(mLvWallMessages.getCount()
				+ mLvWallMessages.getHeaderViewsCount() - 1);
	}

    /** 指定された位置のアイテムが表示されるようにスクロールする
	 * @param bottom
     */
	private void smoothScrollToBottom(final int bottom) {
		// Uses the same 100-row jump rule as scrollList(int), but posts to a new Handler instead
		// of mHandler.
		if (mLvWallMessages != null) {
            final int pos = mLvWallMessages.getLastVisiblePosition();
			new Handler().post(new Runnable() {

				@Override
				public void run() {
                    if( pos < bottom - 100 ){
                        mLvWallMessages.setSelection( bottom );
                    }else {
                        mLvWallMessages.smoothScrollToPosition(bottom);
                        // 最終メッセージの場合にスクロールされないケースを回避
                        mLvWallMessages.setSelection( bottom );
                    }
				}

			});

		}
	}

	/**
	 * The push payload is resolved in the background. A message whose group or user id matches the
	 * current recipient triggers a refresh. Anything else, including unknown types or a missing
	 * recipient, shows a push banner in mRlPushNotification.
	 */
	@Override
	public void onPushMsgReceived(Intent intent) {

		// 通知からPushNotification情報を取得し、現在のトーク相手と付き合わせる
		// 一致すれば現在のトーク画面のメッセージを更新し、一致しなければ通知ダイアログを表示する。
		// 取得にはDB参照が必要なためバックグラウンドで取得する。
        PushMessageHandler.handlePushNotificationAsync(mAccType, intent,
                new ResultListener<PushNotificationData>() {

                    @Override
                    public void onResultsSucceded(PushNotificationData data) {
                        if (data == null) {
                            return;
                        }
                        UsersManagement userManagement = DranoRelApp
                                .getUsersManagement();
                        if (userManagement == null) {
                            return;
                        }
                        // For group messages, the sender's group id is compared with the current
                        // recipient group. For user messages, the sender's user id is compared
                        // with the current recipient user. A null id never matches.
                        if (data.isFromType("group")) {
                            Group group = userManagement
                                    .getToGroup(mAccType);
                            if (group != null) {
                                boolean sameGroupId = data.getFromGroupId() != null
                                        && data.getFromGroupId().equals(
                                        group.getId());
                                if (sameGroupId) {
                                    onNewMessageReceived();
                                    return;
                                }
                            }
                        } else if (data
                                .isFromType("user")) {
                            User user = userManagement.getToUser(mAccType);
                            if (user != null) {
                                boolean sameUserId = data.getFromUserId() != null
                                        && data.getFromUserId().equals(
                                        user.getId());
                                if (sameUserId) {
                                    onNewMessageReceived();
                                    return;
                                }
                            }
                        }

                        if (mRlPushNotification != null) {
                            PushNotification.show(mAccType,
                                    getActivity(),
                                    mRlPushNotification, data);
                        }
                    }

                    @Override
                    public void onResultsFail(Exception e) {
                    }
                }, getActivity(), false);

		// トーク履歴の未読件数をクリアする
		TalkHistory history = DorleriaDBUtils.getTalkHistory(mAccType, mTargetId);
		if( history != null ) {
			history.setUnreadCnt( 0 );
			DorleriaDBUtils.saveTalkHistory(history);
		}
		DorleriaUtils.updateUnreadCnt(mAccType);
	}

    /**
     * Cache of display names keyed by user id. Nothing in this class removes entries, so the first
     * name resolved for an id is kept for the rest of the fragment's life.
     */
    private Map<String, String> userNameMap = new HashMap<String, String>(); // ユーザ名のキャッシュ

    /**
     * The stored user's name overrides the passed name when a user record exists. If both are
     * empty, the no-name string resource is used. The result is cached, so later calls ignore
     * their userName argument.
     */
    private String getUserName(String userId, String userName) {
        if( !userNameMap.containsKey( userId ) ) {
            User mot_user = DorleriaDBUtils.getUser(mAccType, userId);
            if( mot_user != null ) {
                userName = mot_user.getName();
            }
            if( TextUtils.isEmpty(userName) ) {
                Context context = DranoRelApp.getInstance();
                userName = context.getString(R.string.user_noname);
            }
            userNameMap.put( userId, userName );
        }

        return userNameMap.get( userId );
    }

	/**
	 * Adapter over mShownMessages. Each row holds both a from-me and a to-me area, and only one of
	 * them is shown per message.
	 */
	private class WallMessageAdapter extends ArrayAdapter<Message> {

		private static final int LAYOUT_RES_ID = R.layout.message;
		private LayoutInflater inflater;

		public WallMessageAdapter(Context context, List<Message> messages) {
			super(context, LAYOUT_RES_ID, messages);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View ret;
			ViewHolder holder;

			// A new row is inflated only when there is none to reuse. A reused row keeps its
			// ViewHolder in the view tag.
			if (convertView == null) {
				ret = inflater.inflate(LAYOUT_RES_ID, parent, false);
				// Only the row and message-body listeners are supplied. Top-field, avatar and
				// draft-icon listeners are passed as null.
				holder = new ViewHolder(ret, mWallClickListener,
						mMessageClickListener, null, null, null);
				ret.setTag(holder);
			} else {
				ret = convertView;
				holder = (ViewHolder) ret.getTag();
			}

			Message message = getItem(position);
			if (message.isFromMe()) {
				holder.showMessageFromMe(message);
			} else {
				holder.showMessageToMe(message);
			}

			return ret;
		}

		// ListViewのAdapterに登録するためのViewHolderクラスを作り、使い回してもレイアウトとクリックの競合を避ける。
		private class ViewHolder {
			private MessageArea areaFromMe;
			private MessageArea areaToMe;
			private View tvIsRead;
			private View ivDraftIcon;

			public ViewHolder(View ret, View.OnClickListener wallClickListener,
					View.OnClickListener messageClickListener,
					View.OnClickListener topFieldClickListener,
					View.OnClickListener avatarClickListener,
					View.OnClickListener ivDraftIconClickListener) {

				// 自分側と相手側のメッセージ表示領域
				areaFromMe = new MessageArea(ret, R.id.rlFromMeLayout, // rootId,
						R.id.rlFromMeTopLayout, // topFieldId,
						R.id.ivMenuFromMe, // menuIconId,
						0, // SenderNameId 自分の場合なし
						R.id.messagePostedTimeFromMe, // postedTimeTvId,
						R.id.rlForBackgroundFromMe, // baloonFieldId,
						R.id.messageTextFromMe, // inputMessageTvId,
						R.id.rlImageFromMe, // imageFieldId,
						R.id.ivMessagePhotoFromMe, // inputMessageImgId,
						R.id.pbLoadingForImageFromMe, // loadingImgProgressBarId,
						R.id.ivForLocationOrVoiceFromMe, // msgTypeIconId,
						R.id.flAvatarMeView, // avatarFieldId,
						R.id.btnAvatarMe, // avatarImgId,
						R.id.pbLoadingAvatarMe, // loadingAvatarBarId,
						R.id.rlReplyFromMe, // replyFieldId,
						R.id.tvReplyNameFromMe, // replyNameId,
						R.id.tvReplyPostedTimeFromMe, // replyPostedTimeId,
						R.id.tvReplyMessageBodyFromMe // replyMessageTvId
						);
				areaFromMe.setBaloonBgResId(R.drawable.wall_msg_me);
				areaToMe = new MessageArea(ret,
						R.id.rlToMeLayout, // rootId,
						R.id.rlToMeTopLayout, // topFieldId,
						R.id.ivMenuToMe, // menuIconId,
						R.id.tvNameToMe, // SenderNameId
						R.id.messagePostedTimeToMe, // postedTimeTvId,
						R.id.rlForBackgroundToMe, // baloonFieldId,
						R.id.messageTextToMe, // inputMessageTvId,
						R.id.rlImageToMe, // imageFieldId,
						R.id.ivMessagePhotoToMe, // inputMessageImgId,
						R.id.pbLoadingForImageToMe, // loadingImgProgressBarId,
						R.id.ivForLocationOrVoiceToMe, // msgTypeIconId,
						R.id.rlAvatarToMe, // avatarFieldId,
						R.id.btnAvatarToMe, // avatarImgId,
						R.id.pbLoadingAvatarToMe, // loadingAvatarBarId,
						R.id.rlReplyToMe, // replyFieldId,
						R.id.tvReplyNameToMe, // replyNameId,
						R.id.tvReplyPostedTimeToMe, // replyPostedTimeId,
						R.id.tvReplyMessageBodyToMe // replyMessageTvId
				);
				areaToMe.setBaloonBgResId(R.drawable.wall_msg_you);

				// tvIsRead is looked up here, but no code in this class sets it.
				tvIsRead = ret.findViewById(R.id.isRead);
				ivDraftIcon = ret.findViewById(R.id.ivDraftIcon);

				ret.setOnClickListener(wallClickListener);
				ivDraftIcon.setOnClickListener(ivDraftIconClickListener);

				areaFromMe.setListeners(messageClickListener,
						topFieldClickListener, avatarClickListener);
				areaToMe.setListeners(messageClickListener, topFieldClickListener,
						avatarClickListener);
			}

			/**
			 * Hides the other side's area before binding, so a reused row never shows both sides.
			 */
			public void showMessageFromMe(Message message) {
				areaToMe.setVisible(false);
				areaFromMe.setVisible(true);
				areaFromMe.setMenuIconVisible(false);

				areaFromMe.setData(message);
			}

			public void showMessageToMe(Message message) {
				areaToMe.setVisible(true);
				areaFromMe.setVisible(false);
				areaToMe.setMenuIconVisible(false);

				areaToMe.setData(message);
				// Passing null hides the sender name and avatar for incoming messages.
				areaToMe.setSenderInfo( null );
				areaToMe.setReplyMessageAsync(message);
			}

		}

		private class MessageArea {

			private TextView tvMessageBody;
			private ImageView ivMessageTypeIcon;
			private View imageField;
			private View rootView;
			private View topField;
			private View ivMenuIcon;
			private TextView tvSenderName;
			private View baloonField;
			private ImageView ivImage;
			private ProgressBar pbLoadingImage;
			private TextView tvPostedTime;
			private View avaterField;
			private ImageView ivAvatar;
			private ProgressBar pbLoadingAvatar;
			private View replyField;
			private TextView tvReplyName;
			private TextView tvReplyPostedTime;
			private TextView tvReplyMessageBody;

			/**
			 * Background kept so setData can restore it on each bind.
			 */
			private int baloonBgResId;

			public MessageArea(View ret, int rootId, int topFieldId,
					int menuIconId, int SenderNameId, int postedTimeId,
					int baloonFieldId, int msgBodyId, int imageFieldId,
                    int imageId,
					int loadingImgProgressBarId,
					int msgTypeIconId, int avatarFieldId, int avatarId,
					int loadingAvatarBarId, int replyFieldId,
					int replyNameId, int replyPostedTimeId,
					int replyMsgBodyId) {
				// Every id is looked up inside the row passed in, so both areas share the same row
				// view.
				rootView = ret.findViewById(rootId);
				topField = ret.findViewById(topFieldId);
				ivMenuIcon = ret.findViewById(menuIconId);
				tvSenderName = (TextView) ret.findViewById(SenderNameId);
				baloonField = ret.findViewById(baloonFieldId);
				tvMessageBody = (TextView) ret.findViewById(msgBodyId);
				imageField = ret.findViewById(imageFieldId);
				ivImage = (ImageView) ret.findViewById(imageId);
				pbLoadingImage = (ProgressBar) ret
						.findViewById(loadingImgProgressBarId);
				ivMessageTypeIcon = (ImageView) ret.findViewById(msgTypeIconId);
				tvPostedTime = (TextView) ret.findViewById(postedTimeId);
				avaterField = ret.findViewById(avatarFieldId);
				ivAvatar = (ImageView) ret.findViewById(avatarId);
				pbLoadingAvatar = (ProgressBar) ret
						.findViewById(loadingAvatarBarId);

				replyField = ret.findViewById(replyFieldId);
				tvReplyName = (TextView) ret
						.findViewById(replyNameId);
				tvReplyPostedTime = (TextView) ret
						.findViewById(replyPostedTimeId);
				tvReplyMessageBody = (TextView) ret
						.findViewById(replyMsgBodyId);

				tvMessageBody.setTypeface( DranoRelApp.getTfMyriadPro() );
				tvPostedTime.setTypeface( DranoRelApp.getTfMyriadPro() );
			}

			public void setBaloonBgResId(int baloonBgResId) {
				this.baloonBgResId = baloonBgResId;
				baloonField.setBackgroundResource(this.baloonBgResId);
			}

			public void setListeners(View.OnClickListener bodyClickListener,
					View.OnClickListener topFieldClickListener,
					View.OnClickListener avatarClickListener) {

				baloonField.setOnClickListener(bodyClickListener);
				ivMessageTypeIcon.setOnClickListener(bodyClickListener);
				imageField.setOnClickListener(bodyClickListener);
				topField.setOnClickListener(topFieldClickListener);
				ivAvatar.setOnClickListener(avatarClickListener);
			}

			/**
			 * Hiding an area also drops its image bitmap, so a reused row does not keep the old
			 * picture.
			 */
			public void setVisible(boolean isVisible) {
				if (isVisible) {
					rootView.setVisibility(View.VISIBLE);
				} else {
					rootView.setVisibility(View.GONE);
					ivImage.setImageBitmap(null);
				}
			}

			public void setSenderInfo(Message message) {
				if (message == null) {
					if( tvSenderName != null ) {
						tvSenderName.setVisibility(View.GONE);
					}
					ivAvatar.setVisibility(View.GONE);
					pbLoadingAvatar.setVisibility(View.GONE);
				} else {
					if( tvSenderName != null ) {
						String senderName = getUserName(message);
						tvSenderName.setText(senderName);
					}
				}
			}

			public void setMenuIconVisible(boolean isVisible) {
				if (isVisible) {
					ivMenuIcon.setVisibility(View.VISIBLE);
				} else {
					ivMenuIcon.setVisibility(View.GONE);
				}
			}

			private String getUserName(Message message) {

				return null;
			}

			/**
			 * A recycled row may still hold the previous message's state, so the body, icon, image
			 * and bitmap are reset at the start of each bind.
			 */
			public void setData(Message message) {
                rootView.setClickable(true);

				baloonField.setBackgroundResource(baloonBgResId);
				ivImage.setImageBitmap(null);
				tvMessageBody.setVisibility(View.GONE);
				ivMessageTypeIcon.setVisibility(View.GONE);
				imageField.setVisibility(View.GONE);

				// The message is stored as the tag on each clickable view. mMessageClickListener
				// reads it back from the tapped view.
				baloonField.setTag(message);
				ivAvatar.setTag(message);
				imageField.setTag(message);
				ivMessageTypeIcon.setTag(message);
				topField.setTag(message);

				tvPostedTime.setText(getPostedTime(message));

				String type = message.getMessageType();
				// A message with no type gets only its posted time, with no body and no links.
				if (type == null) {
					return;
				}
				int iconResId = -1;
				int strMsgResId = -1;

				if ("text".equals(type)) {// テキストのみ
					tvMessageBody.setText(message.getBody());
					tvMessageBody.setVisibility(View.VISIBLE);

				} else if ("emoticon".equals(type) || "image".equals(type)) {
					// 本文の表示なし

				} else if ("video".equals(type) || "voice".equals(type)) {
                    // Voice and video show a label string, the message body (if any) on a new
                    // line, and a type marker. Before JELLY_BEAN the marker is an icon image; from
                    // JELLY_BEAN on it is a character placed in front of the label.
                    int strMessageTypeResId;
					if ("voice".equals(type)) {
                        strMessageTypeResId = R.string.msgtype_voice;
						iconResId = R.drawable.mic_voice_icon;
					} else {
                        strMessageTypeResId = R.string.msgtype_video;
						iconResId = R.drawable.video_more_icon;
					}

                    StringBuilder msgBodyText = new StringBuilder();

                    // 古い端末では絵文字の代わりにアイコン画像を表示する
                    if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                        ivMessageTypeIcon.setImageResource(iconResId);
                        ivMessageTypeIcon.setVisibility(View.VISIBLE);
                    } else {
                        if ("voice".equals(type)) {
                            msgBodyText.append( ICON_VOICE );
                        } else {
                            msgBodyText.append( ICON_VIDEO );
                        }
                    }

	            	Context context = DranoRelApp.getInstance();
                    String s_msgType = context.getString(strMessageTypeResId);
                    msgBodyText.append( s_msgType );

                    if (!TextUtils.isEmpty(message.getBody())) {
                        msgBodyText.append("\n").append(message.getBody());
                    }

                    tvMessageBody.setText(msgBodyText);
                    tvMessageBody.setVisibility(View.VISIBLE);

                } else if ("location".equals(type)) {
                    iconResId = R.drawable.location_more_icon;

                    StringBuilder msgBodyText = new StringBuilder();

                    if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                        ivMessageTypeIcon.setImageResource(iconResId);
                        ivMessageTypeIcon.setVisibility(View.VISIBLE);
                    } else {
                        msgBodyText.append( ICON_LOCATION );
                    }

                    Context context = DranoRelApp.getInstance();
                    String s_msgType = context.getString(R.string.LOCATION);
                    msgBodyText.append( s_msgType );

                    if (!TextUtils.isEmpty(message.getBody())) {
                        msgBodyText.append("\n").append(message.getBody());
                    }

                    tvMessageBody.setText(msgBodyText);
                    tvMessageBody.setVisibility(View.VISIBLE);

                } else if ("pdf".equals(type) || "ppt".equals(type)
                    || "txt".equals(type) || "word".equals(type)
                    || "excel".equals(type)) {

					// ファイルマーク
					ivMessageTypeIcon.setVisibility(View.VISIBLE);

                    // Maps each file type to an icon and a label string. The outer condition
                    // already limits type to these five values, so the default case never sets
                    // either id.
                    switch( type ) {
                    case "txt":
                        iconResId = R.drawable.text_icon;
                        strMsgResId = R.string.msgtype_textfile;
                        break;
                    case "word":
                        iconResId = R.drawable.word_icon;
                        strMsgResId = R.string.msgtype_word;
                        break;
                    case "excel":
                        iconResId = R.drawable.excel_icon ;
                        strMsgResId = R.string.msgtype_excel;
                        break;
                    case "ppt":
                        iconResId = R.drawable.ppt_icon;
                        strMsgResId = R.string.msgtype_ppt;
                        break;
                    case "pdf":
                        iconResId = R.drawable.pdf_more_icon;
                        strMsgResId = R.string.msgtype_pdf;
                        break;
                    default:
                        break;
                    }

					if (iconResId > 0) {
						ivMessageTypeIcon.setImageResource(iconResId);
					}
					String body = message.getBody();

					// When the file message has no body, it shows a formatted sentence built from
					// the postmsg_file string, the sender name lookup and the type label.
					if (TextUtils.isEmpty(body) && strMsgResId > 0) {
                        Context context = DranoRelApp.getInstance();
                        String s_msgType = context.getString(strMsgResId);
						body = context.getString(R.string.postmsg_file,
                                getUserName(message), s_msgType);
					}

					tvMessageBody.setText(body);
					tvMessageBody.setVisibility(View.VISIBLE);
				} else {
					return;
				}
				setMsgBodyLinks(tvMessageBody);
			}

			private void setMsgBodyLinks( TextView v ) {
				Linkify.TransformFilter transFilter = new Linkify.TransformFilter() {
					@Override
					public String transformUrl( Matcher match, String url ) {
						return PhoneNumberUtils.normalizeNumber( url );
					}
				};

				// Phone links are skipped when PackageUtils.isMelriNorApp returns true. Web URLs
				// are always linked.
				if( !PackageUtils.isMelriNorApp() ) {
				Linkify.
                        addLinks( v, Patterns.PHONE,
					"dranorel://", null, transFilter );
                }
				Linkify.addLinks( v , Patterns.WEB_URL, null );
			}

			/**
			 * Hides the reply field first, so a recycled row does not keep an earlier reply. The
			 * field is filled and shown in this same call, and only when a reply message exists.
			 */
			private void setReplyMessageAsync(Message message) {
				replyField.setVisibility(View.GONE);
				if (message.getReplyMsg() != null) {
					setReplyMessage(message.getReplyMsg());
				}
			}

			private void setReplyMessage(Message message) {
                // The sender name of the quoted message is hidden when that sender is a cloud
                // admin user.
                if( DranoRelApp.getChatPreferences().isCloudAdminUser(message.getFromUserId()) ) {
					tvReplyName.setVisibility(View.GONE);
				} else {
					tvReplyName.setText(message.getFromUserName());
					tvReplyName.setVisibility(View.VISIBLE);
				}

				tvReplyPostedTime.setText(getPostedTime(message));
				tvReplyMessageBody.setText(message.getBody());

				replyField.setVisibility(View.VISIBLE);
			}
			/**
			 * Builds the posted-time text. Drafts use the modified time and other messages the
			 * creation time, both in seconds multiplied by 1000. For example, 1,000 seconds
			 * becomes 1,000,000 ms.
			 */
			private String getPostedTime( Message message ) {
				int stringResId = R.string.posted_one_or_more_days_ago;
				long created;
				if (message.isDraft()) {
					created = message.getModified() * 1000L;
				} else {
					created = message.getCreated() * 1000L;
				}

				long now = DorleriaUtils.getCurrentDateTime();

				long diff = now - created;
				long min = diff / 60000;
				long hour = diff / 3600000;
				long day = diff / 86400000;

				// Picks the year-month-day format only when the message's calendar year differs
				// from the current one. Own messages use the from-me sentence resource.
				boolean isSameYear = true;
				if (message.isFromMe()) {
					stringResId = R.string.posted_one_or_more_days_ago_from_me;
				}

				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(DorleriaUtils.getCurrentDateTime());
				int thisYear = calendar.get(Calendar.YEAR);
				calendar.setTimeInMillis(created);
				int beforeYear = calendar.get(Calendar.YEAR);
				if (thisYear != beforeYear) {
					isSameYear = false;
				}
				int resId = R.string.posted_time_format;
				if (!isSameYear) {
					resId = R.string.posted_time_format_ymd;
				}

				Context context = DranoRelApp.getInstance();
				String format = context
						.getString(resId);

                // The chosen format is applied to the millisecond time, and the result fills the
                // sentence resource along with the sender name lookup.
                CharSequence dateTimeText = DateFormat.format(format, (created));
				String stringData = context.getString(stringResId,
						getUserName(message),
						dateTimeText.toString());

				return stringData;
			}
		}

	}

	/**
	 * Any tap on a row background hides the soft keyboard.
	 */
	private View.OnClickListener mWallClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			DorleriaUtils.hideKeyboard(getActivity());
		}
	};

	/**
	 * Reads the message from the tapped view's tag. Only a pdf message tapped on its type icon
	 * builds an intent; taps on the balloon or image field, and all other types, do nothing.
	 */
	private View.OnClickListener mMessageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Activity activity = getActivity();
			Object obj = v.getTag();
			if (obj instanceof Message) {
				Message message = (Message) v.getTag();
				jp.dorleria.couchdb.model.Message cMessage = Message.toChatMessage(message);
				boolean isFromMe = message.isFromMe();
				Intent intent = null;
				String messageType = message.getMessageType();

				if ("text".equals(messageType) || "emoticon".equals(messageType)
						|| "image".equals(messageType)) {

				} else if ("video".equals(messageType) || "voice".equals(messageType)) {

					// TODO MelriNor
				} else if ("location".equals(messageType)) {

					// TODO MelriNor
				} else if ("pdf".equals(messageType)) {
					switch (v.getId()) {
                        case R.id.ivForLocationOrVoiceFromMe:
                        case R.id.ivForLocationOrVoiceToMe:

							// Opens the PDF viewer with the converted chat message and the
							// SEND_FAX display mode as an ordinal. It is started for a result with
							// request code 8.
							intent = new Intent(activity, PDFViewerActivity.class);
							intent.setType("application/pdf");
                            intent.putExtra("message", cMessage );
							intent.putExtra("dispMode",
									PDFViewerActivity.DispMode.SEND_FAX.ordinal());
							break;
					}
				} else if ("excel".equals(messageType) || "word".equals(messageType)
						|| "ppt".equals(messageType) || "txt".equals(messageType)) {
					// TODO MelriNor excel word ppt txtに対応
				}
				if (intent != null) {
					activity.startActivityForResult(intent, 8);
				}
			}
		}
	};

}
