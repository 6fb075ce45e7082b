/*
 * Renders each User as a list row with an avatar, a display name and an optional self-introduction
 * line. getView reuses recycled rows through a ViewHolder stored in the view tag, resets the row's
 * background and section visibility, then fills it from the user at that position. setAccountType
 * should be called before rows are drawn, because its value is passed to every avatar load.
 */
package jp.dorleria.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import jp.dorleria.couchdb.model.User;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.R;

public class OwnerSelectAdapter extends ArrayAdapter<User> {

    /**
     * Row layout, used both for the ArrayAdapter superclass and for inflation in getView.
     */
    private static int resourceId = R.layout.ownerselect_item;

    private Activity            activity;
    private LayoutInflater      inflater;
    private final List<User>    mItems;
    /**
     * Account type passed to DorleriaUtils.displayImage for each avatar; stays 0 until
     * setAccountType is called.
     */
    private int                 mAccType;

    public OwnerSelectAdapter( Activity activity, List<User> items ) {
        super( activity.getBaseContext(), resourceId, items );
        this.activity = activity;
        inflater = (LayoutInflater)activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE );
        // Keeps the same list reference given to the superclass, so getView reads the items the
        // adapter was built with.
        mItems = items;
    }

    public void setAccountType( int type ) {
        mAccType = type;
    }

    @Override
    public View getView( int pos, View view, ViewGroup parent ) {
        View convertView = view;
        ViewHolder holder;
        if( convertView == null ) {
            // Inflating against the parent with attachToRoot false lets the parent's layout params
            // apply without adding the row to it here.
            convertView = inflater.inflate( resourceId, parent, false );
            holder = new ViewHolder();

            holder.rlImageView = convertView.findViewById( R.id.rlImageView );
            holder.ivAvatar = (ImageView)convertView.findViewById( R.id.ivAvatar );
            holder.pbLoadingAvatar = (ProgressBar)convertView.findViewById( R.id.pbLoadingAvatar );

            holder.tvName = (TextView)convertView.findViewById( R.id.tvName );

            holder.llInfo = convertView.findViewById( R.id.llInfo );
            holder.tvAbout = (TextView)convertView.findViewById( R.id.tvAbout );
            convertView.setTag( holder );
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }
        // These resets run on every call, fresh or recycled, so a row reused from a user whose
        // about text was hidden shows its sections again before being refilled.
        convertView.setBackgroundResource( R.drawable.selector_list_item );
        holder.rlImageView.setVisibility( View.VISIBLE );
        holder.llInfo.setVisibility( View.VISIBLE );
        holder.tvAbout.setVisibility( View.VISIBLE );

        User user = mItems.get( pos );
        // A null entry is not bound, so a recycled row keeps the image and text of the user it
        // showed before.
        if( user != null ) {
            DorleriaUtils.displayImage( mAccType, user.getAvatarThumbFileId(), holder.ivAvatar, holder.pbLoadingAvatar,
                    "_small", R.drawable.user_stub, false );

            String name = user.getName();
            holder.tvName.setText( TextUtils.isEmpty( name ) ?
                    // 空なら文字列を出す
                    activity.getString( R.string.user_noname ) : name );

            // The about line is shown only when it has text; otherwise GONE collapses it so the
            // row reserves no space for it.
            if( !TextUtils.isEmpty( user.getAbout() ) ) {
                holder.tvAbout.setVisibility( View.VISIBLE );
                holder.tvAbout.setText( user.getAbout() );
            }
            else {
                holder.tvAbout.setVisibility( View.GONE );
            }
        }

        return convertView;
    }

    /**
     * Holds the child views looked up once at inflation, so binding a recycled row needs no
     * findViewById calls.
     */
    private static class ViewHolder {
        private View rlImageView;
        private ImageView ivAvatar;
        private ProgressBar pbLoadingAvatar;
        private TextView tvName;
        private View llInfo;
        private TextView tvAbout;
    }
}
