/*
 * Holds one emoticon group's identifier, the ids of its active and inactive icons, and the decoded
 * bitmaps, loaded either from a database cursor or through setters. setImageDatas resolves each
 * state's image from a bundled drawable, trying a language-specific name before a generic one, and
 * otherwise decodes the file saved earlier by downloadImageFiles. When a drawable is found, its
 * numeric resource id replaces the stored icon id. downloadImageFile skips numeric ids, so calling
 * setImageDatas before downloadImageFiles prevents downloads for bundled icons. Downloads go to a
 * per-user file named from the identifier and state, using a URL built from the CouchDB base URL.
 */
package jp.dorleria.couchdb.model;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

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
import jp.dranorel.DranoRelApp;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class EmoticonGroup {
	/**
	 * -1 marks a group not yet read from a row or given an id.
	 */
	private int mId = -1;
	private String mIdentifier;
	private String mActiveIconId;
	private String mInactiveIconId;
	private Bitmap mActiveIconBitmap;
	private Bitmap mInactiveIconBitmap;

	public final static int WIDTH = 70;

	public EmoticonGroup() {
	}

	/**
	 * Reads the current row only, so the cursor must already be positioned; getColumnIndexOrThrow
	 * throws if any of the four columns is missing.
	 */
	public EmoticonGroup(Cursor cursor) {
		mId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		mIdentifier = cursor.getString(cursor.getColumnIndexOrThrow("s_identifier"));
		mActiveIconId = cursor.getString(cursor
				.getColumnIndexOrThrow("s_icon_id_on"));
		mInactiveIconId = cursor.getString(cursor
				.getColumnIndexOrThrow("s_icon_id_off"));
	}

	public void setId(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}

	public void setIdentifier(String identifier) {
		mIdentifier = identifier;
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	/**
	 * Only the exact string "enabled" selects the active icon; any other value, including null,
	 * sets the inactive one.
	 */
	public void setIconId(String enabled, String id) {
		if ("enabled".equals(enabled)) {
			mActiveIconId = id;
		} else {
			mInactiveIconId = id;
		}
	}

	public String getActiveIconId() {
		return mActiveIconId;
	}

	public String getInactiveIconId() {
		return mInactiveIconId;
	}

	private void setImageBitmap(boolean enabled, Bitmap bitmap) {
		if (enabled) {
			mActiveIconBitmap = bitmap;
		} else {
			mInactiveIconBitmap = bitmap;
		}
	}

	public Bitmap getBitmap(boolean enabled) {
		if (enabled) {
			return mActiveIconBitmap;
		} else {
			return mInactiveIconBitmap;
		}
	}

	public String getImageUrl(boolean enabled) {
		String iconId;
		if (enabled) {
			iconId = mActiveIconId;
		} else {
			iconId = mInactiveIconId;
		}
		// A null result means there is nothing to fetch, and downloadImageFile stops there.
		if (TextUtils.isEmpty(iconId)) {
			return null;
		}
		String url = CouchDB.getUrl();
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		final StringBuilder sb = new StringBuilder();
		// The base URL is appended as is, so for base "B" and icon id "x1" the result is
		// "BEmoticon/x1".
		sb.append(url).append("Emoticon").append("/").append(iconId);
		return sb.toString();
	}

	/**
	 * The name is the identifier plus a state suffix, e.g. "smile_active", inside the per-user
	 * emoticon directory, so equal identifiers share a file.
	 */
	private File getLocalImageFile(int userId, boolean enabled) {
		String suffix;
		if (enabled) {
			suffix = getIdentifier() + "_active";
		} else {
			suffix = getIdentifier() + "_inactive";
		}
		File file = new File(Emoticon.getDirectory(userId), suffix);
		return file;
	}

	public void setImageDatas(int userId) {
		// Pass 0 handles the active icon and pass 1 the inactive one.
		for (int i = 0; i < 2; i++) {
			boolean enabled = i == 0;

			final Context app = DranoRelApp.getInstance();
			final Resources resources = app.getResources();
			final String packageName = app.getPackageName();

			final User loginUser = DranoRelApp.getUsersManagement().getLoginUser(userId);
			final String language = loginUser != null ? loginUser.getLanguage() : DorleriaUtils
					.getDefaultLanguage();
			// Spaces are removed so the identifier fits a resource name: "big smile", enabled,
			// language "en" looks up "emoticon_index_bigsmile_enabled_en", then
			// "emoticon_index_bigsmile_enabled".
			final String idf = mIdentifier.replaceAll(" ", "");
			// Prefer a bundled drawable (language specific first), then fall back to the downloaded file
			int resource = resources.getIdentifier(String.format("emoticon_index_%s_%s_%s",
					idf, enabled ? "enabled" : "disabled", language), "drawable", packageName);
			// Resources.getIdentifier returns 0 when no such drawable exists.
			if (resource <= 0) {
				resource = resources.getIdentifier(String.format("emoticon_index_%s_%s", idf,
						enabled ? "enabled" : "disabled"), "drawable", packageName);
			}
			if (resource > 0) {
				if (enabled) {
					mActiveIconId = Integer.toString(resource);
				} else {
					mInactiveIconId = Integer.toString(resource);
				}
				setImageBitmap(enabled, BitmapFactory.decodeResource(resources, resource));
			} else {
				File file = getLocalImageFile(userId, enabled);
				// With neither a drawable nor a saved file, the bitmap for that state keeps its
				// previous value.
				if (file == null || !file.isFile()) {
					continue;
				}
				InputStream input = null;
				try {
					input = new BufferedInputStream(new FileInputStream(file));
					// The buffer is sized from available() and filled by a single read; any
					// failure is only logged.
					final int readSize = input.available();
					byte[] buffer = new byte[readSize];
					input.read(buffer);
					setImageBitmap(enabled, BitmapFactory.decodeByteArray(buffer, 0, readSize));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
	}

	public void downloadImageFiles(int userId) {
		for (int i = 0; i < 2; i++) {
			downloadImageFile(userId, i == 0);
		}
	}

	private void downloadImageFile(int userId, boolean enabled) {
		String iconId;
		if (enabled) {
			iconId = mActiveIconId;
		} else {
			iconId = mInactiveIconId;
		}
		if (TextUtils.isEmpty(iconId)) {
			return;
		}
		// A numeric id refers to a bundled drawable resource, nothing to download
		try {
			Integer.parseInt(iconId);
			return;
		} catch (NumberFormatException e) {
		}
		InputStream input = null;
		OutputStream output = null;
		try {
			final String url = getImageUrl(enabled);
			if (url == null) {
				return;
			}
			final File file = getLocalImageFile(userId, enabled);
			input = ConnectionHandler.httpGetRequest(userId, url);
			output = new FileOutputStream(file);
			DorleriaUtils.copyStream(input, output);
			// Both streams are closed here so the file can be reopened for the error check below.
			output.close();
			input.close();

			// The server may answer with a JSON error instead of image data
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String line = reader.readLine();
				reader.close();
				if (line == null) {
					return;
				}

				// Image bytes fail to parse as JSON, and that JSONException is ignored, so the
				// downloaded file is kept.
				JSONObject json = new JSONObject(line);
				// A non-empty "error" member means the server sent an error reply instead of an
				// image: the file is deleted and a DorleriaException is raised with "message" as
				// the reason when present, then caught and logged just below.
				if (json.has("error") && !TextUtils.isEmpty(json.getString("error"))) {
					file.delete();
					final String error = json.getString("error");
					String reason;
					if (json.has("message")) {
						reason = json.getString("message");
					} else {
						reason = error;
					}
					throw new DorleriaException(error, reason);
				}
			} catch (JSONException e) {
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (DorleriaException e) {
				e.printStackTrace();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// output is non-null only once the file was opened, so a partly written file is
			// removed after an I/O failure.
			if (output != null) {
				getLocalImageFile(userId, enabled).delete();
			}
		} catch (DorleriaException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
