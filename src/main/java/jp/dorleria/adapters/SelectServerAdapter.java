/*
 * Feeds a spinner with server choices, showing each ServerSelect's server name in both the closed
 * spinner and its dropdown list. Each view method inflates its layout only when no recycled view
 * is passed, keeps a holder in the view tag, and binds data only for positions inside the list.
 * The two holder types look up the same text1 view and set the same text.
 */
package jp.dorleria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;

public class SelectServerAdapter extends ArrayAdapter<MotSettings.MotCha.ServerSelect> {
    
    private LayoutInflater  mInflater;
    private List<MotSettings.MotCha.ServerSelect> mItems;
    /**
     * Layout for the closed spinner; the dropdown layout is registered separately in the
     * constructor.
     */
    private static final int layoutId = R.layout.spinner_bgdark;

    public SelectServerAdapter( Context context, List<MotSettings.MotCha.ServerSelect> serverList ) {
        super( context, layoutId, serverList );
        mInflater = ( LayoutInflater )context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        mItems = serverList;
        // Registers the dropdown layout with the superclass too, although getDropDownView below
        // inflates that layout itself.
        setDropDownViewResource( R.layout.spinner_dropdown_bgdark );
    }
    
    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        View rootView = convertView;
        if ( rootView == null ) {
            rootView = mInflater.inflate( layoutId, parent, false );
            ViewHolder holder = new ViewHolder( rootView );
            rootView.setTag( holder );
        }
        // The holder is read back from the tag on both paths, so any recycled view passed in must
        // carry a ViewHolder tag for this cast to succeed.
        ViewHolder holder = ( ViewHolder )rootView.getTag();
        // An out-of-range position leaves the view with whatever text it last held instead of
        // throwing.
        if ( position >= 0 && position < mItems.size() ) {
            holder.setData( mItems.get( position ) );
        }
        return rootView;
    }
    
    @Override
    public View getDropDownView( int position, View convertView, ViewGroup parent ) {
        View rootView = convertView;
        ViewHolderD holder;
        if ( rootView == null ) {
            // Dropdown rows are inflated without a parent view.
            rootView = mInflater.inflate( R.layout.spinner_dropdown_bgdark, null );
            holder = new ViewHolderD( rootView );
            rootView.setTag( holder );
        } else {
            holder = ( ViewHolderD )rootView.getTag();
        }
        if ( position >= 0 && position < mItems.size() ) {
            holder.setData( mItems.get( position ) );
        }
        return rootView;
    }

    private class ViewHolderD {
        private TextView mTitle;

        public ViewHolderD( View rootView ) {
            mTitle = ( TextView )rootView.findViewById( android.R.id.text1 );
        }

        /**
         * A null entry is skipped, so the label keeps its previous text.
         */
        public void setData( MotSettings.MotCha.ServerSelect data ) {
            if ( data == null ) {
                return;
            }
            mTitle.setText( data.getServerName() );
        }
    }
    
    private class ViewHolder {
        private TextView mTitle;

        /**
         * Relies on the standard text1 id, so the layout must contain a TextView with that id.
         */
        public ViewHolder( View rootView ) {
            mTitle = ( TextView )rootView.findViewById( android.R.id.text1 );
        }
        
        public void setData( MotSettings.MotCha.ServerSelect data ) {
            if ( data == null ) {
                return;
            }
            mTitle.setText( data.getServerName() );
        }
    }
}
