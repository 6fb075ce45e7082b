/*
 * A ListView that shows each account of ACCOUNT_TYPE with its contacts-sync state and lets the
 * user start or cancel a manual contacts sync by tapping its row. Tapping a syncable row while no
 * sync runs requests an expedited manual sync, makes that row the one MySyncStatusObserver
 * watches, and posts a 30-second timeout. The observer reacts to ContentResolver status callbacks,
 * moves from INACTIVE to CONNECTING to SYNC and back to INACTIVE, and sends messages to the
 * Handler, which updates the row and redraws the list. items, accounts, the observer's idx and
 * timeoutTask are shared by the click handler, the timeout runnable, the observer and the Handler.
 * release() removes the status listener registered in the constructor.
 */
package jp.alrinor.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

public class SyncAccountListView extends ListView {
	private static final String AUTHORITY = android.provider.ContactsContract.AUTHORITY;
	private static final String ACCOUNT_TYPE = "com.google";
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private static final int MSG_CHANGE_SYNCSTAT = 1;
	/**
	 * CONNECTING follows the first pending callback, SYNC follows a callback showing the sync
	 * active, and INACTIVE is restored on completion, cancel or timeout.
	 */
	private static final int SYNCSTAT_INACTIVE = 0;
	private static final int SYNCSTAT_CONNECTING = 1;
	private static final int SYNCSTAT_SYNC = 2;
	
	private final Context context;
	/**
	 * Built in the same order as accounts, so one index points to the same account in both;
	 * onStatusChanged relies on this when it reads accounts[idx].
	 */
	private List<SyncAccountData> items = new ArrayList<>();
	private SyncAccountsAdapter adapter;
	private MySyncStatusObserver observer;
	private Account[] accounts;
	private boolean isDone = false;
	/**
	 * Bound to the looper of the thread that builds the view. In a message, arg1 is the row index,
	 * arg2 is 1 while syncing, and obj is the status text.
	 */
	private Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_CHANGE_SYNCSTAT) {
				int idx = msg.arg1;
				boolean nowSync = msg.arg2 == 1;
				String status = (String)msg.obj;
		        SyncAccountData data = items.get(idx);
		        data.nowSync = nowSync;
		        data.status = status;
	    		adapter.notifyDataSetChanged();
	    		if (nowSync==false) {
	    			isDone = true;
	    		}
	            adapter.notifyDataSetChanged();
			}
		}
    };
	/**
	 * The pending timeout for the current manual sync; it is removed when the sync completes or is
	 * cleared.
	 */
	private Runnable timeoutTask = null;

    private static class SyncAccountData {
    	private Account account;
    	private String name;
    	private boolean nowSync = false;
    	private String status;
    	private int iconId;
    	public SyncAccountData(Account account) {
    		this.account = account;
    		this.name = account.name;
        	// Any value of 0 or below (not syncable, or unknown) shows the disabled status, and a
        	// tap on such a row starts nothing.
        	if (ContentResolver.getIsSyncable(account, AUTHORITY) <= 0) {
        		this.status = DranoRelApp.getInstance().getString(R.string.msg_contact_syncstate_disable);
        	}
    	}
    }
    
    private static class SyncAccountsAdapter extends ArrayAdapter<SyncAccountData> {
    	/**
    	 * The same list object the view holds, so changes to a row's data show after
    	 * notifyDataSetChanged.
    	 */
    	private List<SyncAccountData> items;
    	
    	/**
    	 * One animation object is shared by every row that shows a sync in progress.
    	 */
    	private RotateAnimation animation;
    	private int resourceId;
        private LayoutInflater inflater;

        public SyncAccountsAdapter(Context context, int resourceId, List<SyncAccountData> items) {
            super(context, resourceId, items);
            this.resourceId = resourceId;
            this.items = items;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.animation = (RotateAnimation)AnimationUtils.loadAnimation(context, R.anim.rotate_loop);
        }

        @Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		ViewHolder holder;
    		// A recycled cell reuses the holder stored in its tag instead of looking up its views
    		// again.
    		if (convertView == null) {
    			convertView = inflater.inflate(resourceId, null);
    			holder = new ViewHolder(convertView);
    			convertView.setTag(holder);
    		} else {
    			holder = (ViewHolder)convertView.getTag();
    		}
    		
            if (position >= 0 && position < items.size()) {
            	SyncAccountData data = items.get(position);
	            if (data != null) {
	            	holder.setData(data);
	            }
            }
            return convertView;
    	}
        
		private class ViewHolder {
			private TextView accountName, status;
			private ImageView syncStatIcon;
			public ViewHolder(View view) {
				accountName = (TextView)view.findViewById(R.id.accountName);
				status = (TextView)view.findViewById(R.id.status);
	            syncStatIcon = (ImageView)view.findViewById(R.id.syncStatIcon);
			}
			public void setData(SyncAccountData data) {
				accountName.setText(data.name);
				status.setText(data.status);
				// A zero iconId keeps whatever image the cell already has.
				if (data.iconId != 0) syncStatIcon.setImageResource(data.iconId);
				if (data.nowSync) {
		            syncStatIcon.setAnimation(animation);
		            animation.start();
				} else {
		            animation.reset();
		            syncStatIcon.setAnimation(null);
				}
			}
		}
    }

    public static boolean isAccountExists(Context context) {
		// True when at least one account of ACCOUNT_TYPE exists.
		Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
		return accounts.length > 0;
    }

    private static String formatDate(Date date) {
    	// SimpleDateFormat is not thread-safe, and this is called from both the timeout runnable
    	// and the observer callback.
    	synchronized (sdf) {
    		return sdf.format(date);
    	}
    }
    
    public SyncAccountListView(Context context) {
        super(context);
        this.context = context;

        AccountManager manager = AccountManager.get(this.context);
		this.accounts = manager.getAccountsByType(ACCOUNT_TYPE);
		
		for (Account account : accounts) {
			items.add(new SyncAccountData(account));
		}
		this.observer = new MySyncStatusObserver();
		// This registration stays until release() is called.
		this.observer.register();

        adapter = new SyncAccountsAdapter(this.context, R.layout.syncaccountlist_cell, items);
        setAdapter(adapter);
        
        this.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SyncAccountData data = items.get(position);
                final Account account = data.account;
                // While a sync runs, only a tap on the watched row cancels it; taps on other rows
                // change nothing.
                if (observer.isActive()) { // 実行中アカウントの処理
                	if (observer.idx == position) {
                    	// Clearing first sets idx to -1, so status callbacks caused by the cancel
                    	// return early.
                    	observer.clear();
                		ContentResolver.cancelSync(account, AUTHORITY);
                	}
                } else {
                	if (ContentResolver.getIsSyncable(account, AUTHORITY) > 0) {
                    	observer.setObservedAccountIndex(position);
                        data.nowSync = true;
                        data.status = context.getString(R.string.msg_contact_syncstate_start);
                        
                        Bundle extras = new Bundle();
                        // Manual sync requests ignore the auto-sync setting and backoff, and
                        // expedited ones are scheduled ahead of other syncs.
                        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                		ContentResolver.requestSync(account, AUTHORITY, extras);
                		
                		timeoutTask = new Runnable() {
        					@Override
        					public void run() {
        						synchronized (observer) {
                				// A sync still CONNECTING after 30 s is shown as failed with a
                				// timestamp and cancelled; one that reached SYNC is left to
                				// finish. Locking on the observer keeps this apart from
                				// onStatusChanged.
                				if (observer.syncStat == SYNCSTAT_CONNECTING) {
                        			Date date = new Date();
                					String status = context.getString(R.string.msg_contact_syncstate_failed, formatDate(date));
                					observer.clear(status);
        							ContentResolver.cancelSync(account, AUTHORITY);
                	        		adapter.notifyDataSetChanged();
                				}
        						}
        					}
                		};
                		handle.postDelayed(timeoutTask, 30 * 1000);
                	}
                }
        		// Redraws so the tapped row shows its starting status right away.
        		adapter.notifyDataSetChanged();
            }
        });
    }

    public void release() {
    	this.observer.unregister();
    }
    
    private class MySyncStatusObserver implements SyncStatusObserver {
        private static final int mask = ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE;
    	private Object statusHandler = null;
    	/**
    	 * -1 means no row is being watched.
    	 */
    	private int idx = -1;
    	private int syncStat = SYNCSTAT_INACTIVE;
    	
    	public void register() {
    		this.statusHandler = ContentResolver.addStatusChangeListener(mask, this);
    	}
    	
    	public void unregister() {
        	if (this.statusHandler != null) {
        		ContentResolver.removeStatusChangeListener(statusHandler);
        		this.statusHandler = null;
        	}
    	}

    	public void clear() {
    		clear("");
    	}
    	
		/**
		 * Ends the watch on a row: clears its in-progress flag, sets its status text, removes the
		 * timeout and goes back to INACTIVE. clear() passes an empty status.
		 */
		public synchronized void clear(String status) {
			if (idx >= 0 && idx < items.size()) {
	            SyncAccountData data = items.get(idx);
	            data.nowSync = false;
	            data.status = status;
			}
			if (timeoutTask != null) {
        		handle.removeCallbacks(timeoutTask);
        		timeoutTask = null;
			}
			this.idx = -1;
			syncStat = SYNCSTAT_INACTIVE;
		}
		
		public synchronized void setObservedAccountIndex(int accountIdx) {
			this.idx = accountIdx;
		}
		
		/**
		 * Reads the row's nowSync flag rather than syncStat; the click sets that flag before any
		 * callback arrives.
		 */
		public boolean isActive() {
			if (idx >= 0 && idx < items.size()) {
				return items.get(idx).nowSync;
			}
			return false;
		}
		
        @Override
        public synchronized void onStatusChanged(int which) {
        	// Callbacks arrive for every account and authority; they are ignored unless a row is
        	// being watched.
        	if (idx < 0) {
        		return;
        	}
        	boolean nowSync = ContentResolver.isSyncActive(accounts[idx], AUTHORITY);
    		Message msg = null;
        	switch(which) {
				case ContentResolver.SYNC_OBSERVER_TYPE_PENDING:
					// Only the first pending callback from INACTIVE moves to CONNECTING; repeats
					// change nothing.
					if (syncStat == SYNCSTAT_INACTIVE) {
						syncStat = SYNCSTAT_CONNECTING;
	        	        msg = handle.obtainMessage(MSG_CHANGE_SYNCSTAT, idx, 1, context.getString(R.string.msg_contact_syncstate_start));
					}
					break;
				case ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE:
					// Example run: PENDING gives CONNECTING and a "start" message; ACTIVE with the
					// sync running gives SYNC and an "active" message; ACTIVE with it stopped
					// gives INACTIVE and a timed "done" message. An ACTIVE callback showing no
					// sync before SYNC is reached is ignored.
					if (nowSync == false) {
	        			if (syncStat == SYNCSTAT_SYNC) {
							syncStat = SYNCSTAT_INACTIVE;
		        			Date date = new Date();
		        			String status = context.getString(R.string.msg_contact_syncstate_done, formatDate(date));
		        	        msg = handle.obtainMessage(MSG_CHANGE_SYNCSTAT, idx, 0, status);
		        			if (timeoutTask != null) {
		        	    		handle.removeCallbacks(timeoutTask);
		        	    		timeoutTask = null;
		        			}
		        			// Resetting idx here, rather than calling clear, leaves the row update
		        			// to the Handler message.
		        			idx = -1;
	        			}
					} else {
	        			if (syncStat == SYNCSTAT_CONNECTING) {
							syncStat = SYNCSTAT_SYNC;
		        	        msg = handle.obtainMessage(MSG_CHANGE_SYNCSTAT, idx, 1, context.getString(R.string.msg_contact_syncstate_active));
						}
					}
	        		break;
        	}
        	// Row data is changed only on the Handler's thread, through this message.
        	if (msg != null) {
		        handle.sendMessage(msg);
        	}
        }
    }
}
