/*
 * Shows a title above a QR code image. The code is generated from a data string at a pixel size,
 * and all three values are passed as fragment arguments through newInstance. Without arguments,
 * the inflated layout is shown empty.
 */
package jp.dranorel.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.alrinor.ui.BaseFragment;
import jp.dranorel.R;
import jp.melrinor.MelriNorUtils;

public class ShowQRFragment extends BaseFragment {

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_DATA = "data";
    private static final String EXTRA_SIZE = "size";

    private TextView mTvTitle;
    private ImageView mIvQRCode;

    public static ShowQRFragment newInstance(String title, String data, int size) {
        ShowQRFragment fragment = new ShowQRFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_DATA, data);
        args.putInt(EXTRA_SIZE, size);
        fragment.setArguments(args);
        return fragment;
    }

    public ShowQRFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_show_qrcode, container, false);

        mTvTitle = rootView.findViewById(R.id.tvTitle);
        mIvQRCode = rootView.findViewById(R.id.ivQRCode);

        Bundle args = getArguments();
        // With no arguments, neither the title nor the image is set.
        if (args != null) {
            String title = args.getString(EXTRA_TITLE);
            String qrData = args.getString(EXTRA_DATA);
            // getInt returns 0 when the size is absent, and createQRCode then turns 0 into the
            // default size.
            int qrSize = args.getInt(EXTRA_SIZE);
            createQRCode(qrData, qrSize);
            mTvTitle.setText(title);
        }

        return rootView;
    }

    private void createQRCode(String data, int size) {
        // Any size of zero or below falls back to 100. For example, newInstance("t", "d", 0)
        // renders a 100-pixel code.
        if (size <= 0) size = 100;  // default size

        Bitmap qrcode = MelriNorUtils.createQRCodeBitmap(data, size);
        mIvQRCode.setImageBitmap(qrcode);
    }
}
