/*
 * Lists the configured entrances and, after one is unlocked, may prompt the user to punch in or
 * out of attendance. onStart reloads the entries from settings into a list that the adapter
 * shares, and tapping a row opens the unlock dialog for that entry. The dialog's unlock callback
 * starts an asynchronous cloud lookup of the current attendance status. That status chooses a
 * punch-in or punch-out confirmation, and answering yes sends the new status to the cloud and
 * reports the result. A successful punch-in chains a temperature entry dialog.
 */
package jp.dranorel.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import jp.renvenor.data.CurrentStatus;
import jp.renvenor.dialog.SetTemperatureDialog;
import jp.mivero.CloudUtility;
import jp.alrinor.ui.BaseFragment;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.dialog.EntranceUnlockDialog;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.smartentrance.EntranceData;

public class EntranceListFragment extends BaseFragment implements EntranceUnlockDialog.OnEntranceUnlockListener{

	/**
	 * The adapter holds this list by reference, so loadData refills it in place and only needs
	 * notifyDataSetChanged rather than a new adapter.
	 */
	private List<EntranceData> mEntranceDatas = new ArrayList<EntranceData>();
	
	public static EntranceListFragment newInstance(){
		EntranceListFragment fragment = new EntranceListFragment();
		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		return fragment;
	}

	private TextView mTvNoEntrance;
	private ListView mLvEntranceList;
	private EntranceListAdapter mAdapter;
	

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_entrancelist, container, false);
		mTvNoEntrance = (TextView) view.findViewById(R.id.tvMsgNoEntrance);
		mLvEntranceList = (ListView) view.findViewById(R.id.lvEntranceList);
		mAdapter = new EntranceListAdapter(getActivity(), mEntranceDatas);
		mLvEntranceList.setAdapter(mAdapter);
		mLvEntranceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position indexes the same list the adapter displays, so it matches the
				// tapped row. The extra true flag is passed to the dialog factory as is.
				EntranceUnlockDialog.newInstance(mEntranceDatas.get(position), true).show(getChildFragmentManager());
			}
		});
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Reloading on every start picks up entrance settings changed while the fragment was
		// stopped.
		loadData();
	}
	
	private void loadData(){
		// When the feature is off, only a toast appears. The list keeps its previous contents and
		// the visibility of the list and message is left unchanged.
		if(!MotSettings.EntranceUnlock.isEnable()){
			DranoRelApp.showCustomToast(R.string.smartentrance_is_disabled, Toast.LENGTH_LONG);
			return;
		}
		mEntranceDatas.clear();
		// Slots are numbered 1 to 5, and a slot is shown only if it exists and has a non-empty
		// extension number. For example, if only slots 2 and 4 are filled, the list has two rows
		// in that order.
		for(int i=1; i<=5; i++){
			EntranceData entrance = MotSettings.EntranceUnlock.getEntranceData(i);
			if(entrance!=null && !TextUtils.isEmpty(entrance.getExtNum())) mEntranceDatas.add(entrance);
		}
		mAdapter.notifyDataSetChanged();
		if(mEntranceDatas.size()<=0) {
			// hide ListView Display No Entrance message
			mLvEntranceList.setVisibility(View.GONE);
			mTvNoEntrance.setVisibility(View.VISIBLE);
		}else {
			// show listView hide message
			mLvEntranceList.setVisibility(View.VISIBLE);
			mTvNoEntrance.setVisibility(View.GONE);
		}
	}

	@Override
	public void onEntranceUnlocked() {
		// The status lookup runs only when at least one of the two unlock prompts is enabled.
		if (MotSettings.Attendance.isPunchinNoticeUnlocking() || MotSettings.Attendance.isPunchoutNoticeUnlocking()) {
			getAttendanceStatusAsync();
		}
	}

	private void getAttendanceStatusAsync() {
		final FragmentActivity activity = getActivity();
		// One builder with an OK button serves both failure paths below. A null status and an
		// exception show the same status-failed message.
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setPositiveButton(R.string.cmd_ok, null);
		CloudUtility.getAttendanceCurrentStatusAsync(new ResultListener<CurrentStatus>() {

			@Override
			public void onResultsSucceded(final CurrentStatus currentStatus) {
				if (currentStatus != null) {
					showAttendanceDialog(currentStatus);
				} else {
					builder.setMessage(R.string.attendance_get_current_status_failed).create().show();
				}
			}

			@Override
			public void onResultsFail(final Exception e) {
				e.printStackTrace();
				builder.setMessage(R.string.attendance_get_current_status_failed).create().show();
			}

		}, activity, false);
	}

	private void showAttendanceDialog(final CurrentStatus status) {
		if (status != null) {
			final int type;
			final String title;
			final String message;
			// Punch-in is checked first, so it wins when both apply. Type 1 means punch in and
			// type 2 means punch out; these same codes are later passed to
			// setAttendanceStatusAsync. If neither pair of setting and server flag agrees, no
			// dialog appears.
			if (MotSettings.Attendance.isPunchinNoticeUnlocking() && status.isShowPunchinDialog()) {
				// punch in
				type = 1;
				title = getString(R.string.attendance_punchin);
				final String punchInDialogMsg = status.getPunchInDialogMsg();
				// A punch-in message supplied by the server replaces the default text unless it is
				// empty.
				message = TextUtils.isEmpty(punchInDialogMsg) ? getString(R.string.attendance_punchin_dialog_message) : punchInDialogMsg;
			} else if (MotSettings.Attendance.isPunchoutNoticeUnlocking() && status.isShowPunchoutDialog()) {
				// punch out
				type = 2;
				title = getString(R.string.attendance_punchout);
				message = getString(R.string.attendance_punchout_dialog_message);
			} else {
				return;
			}
			final AlertDialog dialog = createAttendanceDialogBuilder(type, title, message).create();
			// Touching outside does not dismiss the dialog, so the user must answer yes or no.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setPositiveButton(R.string.cmd_ok, null);
			builder.setMessage(R.string.attendance_get_current_status_failed).create().show();
		}
	}

	private AlertDialog.Builder createAttendanceDialogBuilder(final int type, final String title, final String message) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(title).setMessage(message)
				.setPositiveButton(R.string.cmd_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int item) {
						try {
							// No location is attached: -1 is passed for both latitude and
							// longitude.
							setAttendanceStatusAsync(type, -1, -1);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton(R.string.cmd_no, null);
	}
	
	private void setAttendanceStatusAsync(final int status, final double lat, final double lng) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setPositiveButton(R.string.cmd_ok, null);
		if (status == 1) {
			builder.setTitle(R.string.attendance_punchin);
		} else if (status == 2) {
			builder.setTitle(R.string.attendance_punchout);
		}
		CloudUtility.setAttendanceCurrentStatusAsync(status, lat, lng, new ResultListener<String>() {

			@Override
			public void onResultsSucceded(String result) {
				// An empty result counts as success. Any other string is shown to the user as the
				// message instead.
				if (TextUtils.isEmpty(result)) {
					if (status == 1) {
						builder.setMessage(R.string.attendance_punchin_success);
						// Replacing the OK listener opens the temperature dialog after the user
						// acknowledges a successful punch-in.
						builder.setPositiveButton(R.string.cmd_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SetTemperatureDialog.showDialog(getActivity());
							}
						});
					} else if (status == 2) {
						builder.setMessage(R.string.attendance_punchout_success);
					} else {
						// An unknown status code with an empty result shows no dialog at all.
						return;
					}
				} else {
					builder.setMessage(result);
				}
				builder.create().show();
			}

			@Override
			public void onResultsFail(Exception e) {
				e.printStackTrace();
				builder.setMessage(R.string.attendance_set_current_status_failed).create().show();
			}
		}, getActivity(), true);
	}

	/**
	 * Shows each entrance's name in a one-line themed row. A ViewHolder stored in the view tag
	 * lets recycled rows skip inflation and theming.
	 */
	private class EntranceListAdapter extends ArrayAdapter<EntranceData>{
		private LayoutInflater mInflater;
        private static final int layoutId = android.R.layout.simple_list_item_1;
		public EntranceListAdapter(Context context, List<EntranceData> data) {
			super(context, layoutId, data);
			mInflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
			// A row is inflated and themed only when no recycled view is given. A recycled view
			// reuses the holder kept in its tag.
			if (convertView == null){
				convertView = mInflater.inflate(layoutId, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }else holder = (ViewHolder) convertView.getTag();

            final EntranceData item = getItem(position);
            holder.setData(item);
			return convertView;
		}


        private class ViewHolder {
        	private TextView mTvName;

            public ViewHolder(View v){
                mTvName = (TextView)v.findViewById(android.R.id.text1);
                // Theme colours are read once per inflated row from the current theme. Light gray
                // text and a fully transparent background are the fallbacks when the attributes
                // are absent.
                TypedArray a = getActivity().obtainStyledAttributes(GlobalParam.getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme);
                int textColor = a.getColor(233, Color.LTGRAY);
                int backgroundColor = a.getColor(232, 0x00FFFFFF);
                // The typed array must be released after reading, and the colours are already
                // copied into ints by this point.
                a.recycle();
                mTvName.setTextColor(textColor);
                v.setBackgroundColor(backgroundColor);

            }

            public void setData(EntranceData data){
            	// A null entry clears the text, so a recycled row never shows a previous
            	// entrance's name.
            	if(data!=null) mTvName.setText(data.getName());
            	else mTvName.setText(null);
            }
        }
	}

}
