/*
 * Holds one emoticon document, filled either by Gson from server JSON through the annotated fields
 * or from a local database cursor row, and finds its image. setImageData first looks for a bundled
 * drawable named by identifier and user language, then by identifier alone, and otherwise decodes
 * a cached file. downloadImageFile writes the server image into that cache file unless
 * setImageData has already found a drawable. The cache path is
 * EMOTICON_DIR/<loginUserId>/<identifier>, so the download skip works only once setImageData has
 * run.
 */
package jp.dorleria.couchdb.model;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.dorleria.couchdb.ConnectionHandler;
import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.DorleriaException;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.FileUtils;
import jp.dranorel.DranoRelApp;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class Emoticon {

    /**
     * Root of the image cache; getDirectory creates the per-user subdirectories under it.
     */
    private static final File EMOTICON_DIR = FileUtils.getInnerDataDir("Emoticon");

    @Expose @SerializedName("_id")
    private String mId;

    @Expose @SerializedName("type")
    private String mType;

    @Expose @SerializedName("identifier")
    private String mIdentifier;

    @Expose @SerializedName("index")
    private String mIndexType;

    @Expose @SerializedName("_rev")
    private String mRev;

    /**
     * Carries no Gson annotation, so it is filled only by the cursor constructor or by setGroupId.
     */
    private int mGroupId;

    private Bitmap mEmoticonBitmap = null;
    /**
     * -1 means no bundled drawable was found; set by setImageData and checked by downloadImageFile
     * to skip the download.
     */
    private int mImageResId = -1;

    /**
     * Each named column must exist or getColumnIndexOrThrow throws IllegalArgumentException; type
     * and index stay null on this path.
     */
    public Emoticon(Cursor cursor) {
        setId(cursor.getString(cursor.getColumnIndexOrThrow("s_document_id")));
        setRev(cursor.getString(cursor.getColumnIndexOrThrow("s_rev")));
        setIdentifier(cursor.getString(cursor.getColumnIndexOrThrow("s_identifier")));
        setGroupId(cursor.getInt(cursor.getColumnIndexOrThrow("i_group_id")));
    }

    /**
     * Creates the directory when it is absent; the mkdirs result is not checked, so the returned
     * directory may still not exist.
     */
    public static File getDirectory(int loginUserId) {
        final File userDir = new File(EMOTICON_DIR, String.valueOf(loginUserId));
        if (!userDir.exists()) {
            userDir.mkdirs();
        }
        return userDir;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public String getIndexType() {
        return mIndexType;
    }

    public void setIndexType(String indexType) {
        mIndexType = indexType;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public void setGroupId(int groupId) {
        mGroupId = groupId;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getRev() {
        return mRev;
    }

    public void setRev(String rev) {
        mRev = rev;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    /**
     * Appends without a separator, so a base URL ending in "/" gives "<base>/Emoticon/<id>"; a
     * null or empty base is returned unchanged and the download is skipped.
     */
    public String getImageUrl() {
        String url = CouchDB.getUrl();
        if (!TextUtils.isEmpty(url)) {
            url +=  "Emoticon/" + getId();
        }
        return url;
    }

    /**
     * Uses the identifier as it is, spaces included, while the drawable lookup strips them.
     */
    private File getLocalImageFile(final int loginUserId) {
        return new File(Emoticon.getDirectory(loginUserId), getIdentifier());
    }

    public void setImageData(final int loginUserId) {
        Context context = DranoRelApp.getInstance();
        Resources res = context.getResources();
        String pkgName = context.getPackageName();

        User user = DranoRelApp.getUsersManagement().getLoginUser(loginUserId);
        // Falls back to the default language when no logged-in user matches loginUserId.
        String lang = user != null ? user.getLanguage() : DorleriaUtils.getDefaultLanguage();

        // Drawable names cannot hold spaces, so they are removed, and two identifiers are
        // rewritten to other drawable names. Example: identifier "foo bar" with language "ja"
        // tries "emoticon_foobar_ja", then "emoticon_foobar".
        String identifier = mIdentifier.replaceAll(" ", "");
        if ("boss_onegaiishimasu".equals(identifier)) {
            identifier = "boss_onegaishimasu";
        }else if ("boss_tanishii".equals(identifier)){
        	 identifier = "boss_tanoshii";
        	 }

        int elementId = res.getIdentifier(
                String.format("emoticon_%s_%s", identifier, lang),
                "drawable",
                pkgName);

        // Resources.getIdentifier returns 0 when no drawable of that name exists, which triggers
        // the language-neutral fallback.
        if (elementId <= 0) {
            elementId = res.getIdentifier(
                    String.format("emoticon_%s", identifier),
                    "drawable",
                    pkgName);
        }

        if (elementId > 0) {
            mImageResId = elementId;
            mEmoticonBitmap = BitmapFactory.decodeResource(context.getResources(), elementId);
        } else {
            File file = getLocalImageFile(loginUserId);
            if (file != null && file.isFile()) {
                InputStream is = null;
                // Any read or decode failure is printed and leaves the bitmap null; a missing
                // cache file also leaves it null.
                try {
                    is = new BufferedInputStream(new FileInputStream(file));
                    int length = is.available();
                    byte[] image_buffer = new byte[length];
                    is.read(image_buffer);
                    mEmoticonBitmap = BitmapFactory.decodeByteArray(image_buffer, 0, length);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            // nop
                        }
                    }
                }
            }
        }
    }

    public Bitmap getBitmap() {
        return mEmoticonBitmap;
    }

    /**
     * Returns null when a bundled drawable exists; otherwise it returns the target File whatever
     * happened, so after a failed or error download the file may be missing. Exceptions are
     * printed, not passed to the caller.
     */
    public File downloadImageFile(final int loginUserId) {
        if (mImageResId > 0) {
            return null;
        }

        final File file = getLocalImageFile(loginUserId);
        InputStream is = null;
        OutputStream os = null;
        try {
            final String imageUrl = getImageUrl();
            if (!TextUtils.isEmpty(imageUrl)) {
                is = ConnectionHandler.httpGetRequest(loginUserId, imageUrl);
                os = new FileOutputStream(file);
                DorleriaUtils.copyStream(is, os);

                try {
                    // The first line is parsed as JSON: an error reply such as {"error":...} is
                    // caught here, while image bytes fail to parse and the inner JSONException
                    // catch keeps the file.
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String formatString = br.readLine();
                    br.close();
                    if (formatString != null) {
                        JSONObject result = new JSONObject(formatString);
                        if(result.has("error") && !TextUtils.isEmpty(result.getString("error"))) {
                            file.delete();
                            String error = result.getString("error");
                            String message = result.has("message") ? result.getString("message") : error;
                            // The file is already deleted; this exception is caught by the outer
                            // DorleriaException handler below and only printed.
                            throw new DorleriaException(error, message);
                        }
                    }
                } catch (final JSONException e) {
                    // not a JSON error response: keep the downloaded image
                }
            }
        } catch (final ClientProtocolException e) {
            e.printStackTrace();
        } catch (final IllegalStateException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
            // Deletes only when the output stream was opened, removing a partly written file after
            // a failed copy.
            if (os != null) {
                file.delete();
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        } catch (final DorleriaException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed here on every path, with close errors ignored.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // NOP
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // NOP
                }
            }
        }

        return file;
    }
}
