/*
 * Stand-in for the Laevatein image picker library (com.laevatein.Laevatein), which no registry serves.
 * It picks images through the system picker (ACTION_GET_CONTENT) instead of its own grid screen;
 * only the calls the app makes are here.
 */
package com.laevatein;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.laevatein.internal.entity.ErrorViewResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Laevatein {
    private final Activity mActivity;

    private Laevatein(Activity activity) {
        mActivity = activity;
    }

    public static Laevatein from(Activity activity) {
        return new Laevatein(activity);
    }

    public SelectionSpecBuilder choose(Set<MimeType> mimeTypes) {
        return new SelectionSpecBuilder(mActivity, mimeTypes);
    }

    /** The chosen images' URIs from the picker's result intent (several via its ClipData, one via its data). */
    public static List<Uri> obtainResult(Intent data) {
        List<Uri> result = new ArrayList<>();
        if (data == null) {
            return result;
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) {
                    result.add(uri);
                }
            }
        } else if (data.getData() != null) {
            result.add(data.getData());
        }
        return result;
    }

    public static final class SelectionSpecBuilder {
        private final Activity mActivity;
        private final Set<MimeType> mMimeTypes;
        private int mMaxCount = 1;

        SelectionSpecBuilder(Activity activity, Set<MimeType> mimeTypes) {
            mActivity = activity;
            mMimeTypes = mimeTypes;
        }

        public SelectionSpecBuilder count(int min, int max) {
            mMaxCount = max;
            return this;
        }

        /** The system picker draws its own cells: the cell layout is not used. */
        public SelectionSpecBuilder bindEachImageWith(int layoutId, int imageViewId, int checkBoxId, int columns) {
            return this;
        }

        /** The system picker shows no count-over message. */
        public SelectionSpecBuilder countOver(ErrorViewResources.ViewType type, int messageId) {
            return this;
        }

        public SelectionSpecBuilder enableSelectedView(boolean enable) {
            return this;
        }

        public SelectionSpecBuilder openDrawer(boolean open) {
            return this;
        }

        public void forResult(int requestCode) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            String[] types = new String[mMimeTypes.size()];
            int i = 0;
            for (MimeType type : mMimeTypes) {
                types[i++] = type.toString();
            }
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mMaxCount > 1);
            mActivity.startActivityForResult(intent, requestCode);
        }
    }
}
