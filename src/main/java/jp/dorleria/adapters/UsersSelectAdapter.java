/*
 * Lists users with an avatar, a checkable name and a secondary line chosen by content type, and
 * remembers which rows were checked. Each row's name view carries its position as a tag; tapping
 * it toggles the check and records the new state in a position-keyed SparseBooleanArray, which
 * getView reads back so recycled rows show the right state. getSelectedUserIds then walks the list
 * and returns the IDs at checked positions, in list order.
 */
package jp.dorleria.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.dorleria.couchdb.model.User;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.R;

public class UsersSelectAdapter extends ArrayAdapter<User> {

    private static final int resourceId = R.layout.user_select_item;

    private LayoutInflater inflater;
    private final List<User> mUsers;
    private final ContentType mContentType;
    /**
     * Check state keyed by row position rather than by user ID, so a state applies to whichever
     * user sits at that index; positions never set read as false.
     */
    private SparseBooleanArray isChecked = new SparseBooleanArray();
    private int mAccType;

    public UsersSelectAdapter( Context context, List<User> users, ContentType type ) {
        super( context, resourceId, users );
        inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE );
        mUsers = users;
        mContentType = type;
    }

    public void setAccountType( int type ) {
        mAccType = type;
    }

    @Override
    public View getView( int position, View view, ViewGroup parent ) {
        View convertView = view;
        ViewHolder holder;
        if( convertView == null ) {
            convertView = inflater.inflate( R.layout.user_select_item, null );

            holder = new ViewHolder();
            holder.ivUserImage = (ImageView)convertView.findViewById( R.id.ivUserImage );
            holder.pbLoading = (ProgressBar)convertView.findViewById( R.id.pbLoadingForImage );
            // The progress bar is made visible only at inflation; displayImage receives it on each
            // bind.
            holder.pbLoading.setVisibility( View.VISIBLE );
            holder.tvName = (CheckedTextView)convertView.findViewById( R.id.tvName );
            holder.tvAbout = (TextView)convertView.findViewById( R.id.tvAbout );

            // Attached once per inflated view; it reads the position from the tag at click time,
            // so it stays correct after the view is recycled for another row.
            holder.tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    // チェックをつけた時の保持動作
                    if( view.getTag() instanceof Integer ) {
                        CheckedTextView tv = (CheckedTextView) view;
                        tv.toggle();
                        // Records the state after toggling; tapping the unchecked row at position
                        // 3 stores true for 3, and a second tap stores false.
                        isChecked.put( (Integer) view.getTag(), tv.isChecked() );
                    }
                }
            });
            convertView.setTag( holder );
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        User user = mUsers.get( position );

        DorleriaUtils.displayImage( mAccType, user.getAvatarThumbFileId(), holder.ivUserImage, holder.pbLoading,
                "_small", R.drawable.user_stub, false );

        String name = user.getName();
        holder.tvName.setText( TextUtils.isEmpty( name ) ? getContext().getString( R.string.user_noname ) : name );

        // 選択状態を保持するためTagとチェック情報を保持させておく
        holder.tvName.setTag( Integer.valueOf(position) );
        // Restores the saved state on each bind; without it a recycled view would keep the check
        // mark of the row it last showed.
        holder.tvName.setChecked( isChecked.get( position ) );

        // The about view is not cleared beforehand, so each case sets its own text into it.
        switch( mContentType ) {
            case CONTACT:
                // 電話帳を表示する場合は電話番号をテキストに表示
                holder.tvAbout.setText( user.getTelNum() );
                break;
            case MOTCHA_USER:
                // モットチャットユーザーの場合は about(自己紹介) を表示
                holder.tvAbout.setText( user.getAbout() );
                break;
        }

        return convertView;
    }

    /**
     * 選択したユーザーIDリストを取得。
     */
    public List<String> getSelectedUserIds() {
        List<String> users = new ArrayList<String>(  );
        for( int i=0; i<mUsers.size(); i++ ) {
            // Positions never tapped read as false and are skipped; with three users and states
            // {0: true, 1: false, 2: true}, the IDs of users 0 and 2 are returned.
            if( isChecked.get( i ) ) {
                users.add( mUsers.get(i).getId() );
            }
        }
        return users;
    }


    private static class ViewHolder {
        private ImageView ivUserImage;
        private CheckedTextView tvName;
        private TextView tvAbout;
        private ProgressBar pbLoading;
    }

    /**
     * Chooses the secondary line: the phone number for CONTACT, the about text for MOTCHA_USER.
     */
    public enum ContentType{
        CONTACT,
        MOTCHA_USER,
    }
}
