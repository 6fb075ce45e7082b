/*
 * Builds a popup menu for a call-history entry whose items depend on whether its number belongs to
 * a contact. For a phone number, the constructor starts a background loader that looks up the
 * contact and its email addresses and stores the results in this object's fields. onLoadFinished
 * then adds the items and shows the menu if show() was called while the lookup was still pending.
 * An entry without a phone number gets its items at once. Callers read the lookup results through
 * the getters after the menu is built.
 */
package jp.alrinor.callhistory;

import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;

import jp.dorleria.popupmenu.ActionItem;
import jp.dorleria.popupmenu.QuickAction;
import jp.alrinor.MotTaskLoader;
import jp.alrinor.Utility;
import jp.alrinor.data.HistoryData;
import jp.alrinor.provider.MotDBUtils;
import jp.dranorel.PackageUtils;
import jp.dranorel.R;
import jp.dranorel.sipua.provider.MotProvider;

public class CallHistoryCellMenu extends QuickAction implements
  LoaderManager.LoaderCallbacks<Object> {
  /**
   * Registered with the activity's LoaderManager, so restartLoader replaces any lookup still
   * pending for a previous menu that used the same id.
   */
  private static final int LOADER_ID_SET_CONTENT = 0;

  private final FragmentActivity parent;
  private final ActionItem MENU_SHOW_LOG;
  private final ActionItem MENU_CALL;
  private final ActionItem MENU_CONTACT;
  private final ActionItem MENU_MAIL;
  private final ActionItem MENU_SMS;
  private final ActionItem MENU_DELETE_LOG;

  private final ActionItem MENU_NUMBER_TO_CLIPBOARD;

  private final HistoryData data;
  private boolean hasContact;
  private boolean hasEmail;
  private boolean hasSMS;
  /**
   * Set when show() arrives before the lookup ends, so onLoadFinished knows to open the menu
   * itself.
   */
  private boolean show_called = false;
  private boolean isStarred;
  private long contactId;
  private String lookupKey;
  private String bizcardId;
  private ArrayList<String> emailList;
  private boolean isCloudContact;

  public static enum MenuID {
    SHOW_LOG,
    CALL,
    CONTACT,
    MAIL,
    SMS,
    DELETE,
    CLIPBOARD;

    /**
     * Maps an item id back to its enum, e.g. 3 gives MAIL, while 7 or -1 throws.
     */
    public static MenuID fromOrdinal(int ordinal) throws ArrayIndexOutOfBoundsException {
      MenuID[] objs = MenuID.class.getEnumConstants();
      if (ordinal < 0 || ordinal >= objs.length)
        throw new ArrayIndexOutOfBoundsException();
      return objs[ordinal];
    }
  }

  public CallHistoryCellMenu(FragmentActivity parent, View v, HistoryData data,
    QuickAction.OnMenuSelectListener l) {
    super(v);

    this.parent = parent;
    this.data = data;

    setOnMenuSelectListener(l);

    MENU_SHOW_LOG = createActionItem(MenuID.SHOW_LOG, R.string.popmenu_show_history,
      R.drawable.ic_menu_history);
    MENU_CALL = createActionItem(MenuID.CALL, R.string.popmenu_call, R.drawable.ic_menu_answer_call);
    MENU_CONTACT = createActionItem(MenuID.CONTACT, R.string.history_menu_add_contact, R.drawable.ic_menu_invite);
    MENU_MAIL = createActionItem(MenuID.MAIL, R.string.popmenu_email, R.drawable.ic_menu_mail);
    MENU_SMS = createActionItem(MenuID.SMS, R.string.popmenu_sms, R.drawable.ic_menu_sms);
    MENU_DELETE_LOG = createActionItem(MenuID.DELETE, R.string.popmenu_delete,
      R.drawable.ic_menu_delete);

    MENU_NUMBER_TO_CLIPBOARD = createActionItem(MenuID.CLIPBOARD,
      R.string.history_menu_number_to_clipboard,
      R.drawable.ic_menu_copy);

    // Without a phone number no lookup runs, and setItems adds only the delete item.
    if (Utility.isPhoneNumber(data.phoneNum)) {
      parent.getSupportLoaderManager().restartLoader(LOADER_ID_SET_CONTENT, null, this);
    }
    else {
      setItems(false, false, false);
    }
  }

  @Override
  public void show() {
    // A non-null loader means the lookup is still pending, because onLoadFinished destroys it once
    // it is done.
    Loader<Object> loader = parent.getSupportLoaderManager().getLoader(LOADER_ID_SET_CONTENT);

    if (loader == null) {
      super.show();
    }
    else {
      // the menu is shown once the contact lookup has finished
      show_called = true;
    }
  }

  @Override
  public void dismiss() {
    // Destroying the loader keeps a pending lookup from adding items or showing the menu after
    // dismissal.
    parent.getSupportLoaderManager().destroyLoader(LOADER_ID_SET_CONTENT);

    super.dismiss();
  }


  private ActionItem createActionItem(MenuID qid, int title, int icon) {
    // The enum ordinal serves as the item id, so the listener can decode it with
    // MenuID.fromOrdinal.
    return super.createActionItem(qid.ordinal(), parent.getString(title), parent.getResources()
        .getDrawable(icon),
      null);
  }

  public boolean hasContact() {
    return hasContact;
  }

  public boolean isCloudContact() {
    // The flag counts only when a contact was found, so false is returned otherwise.
    return hasContact ? isCloudContact : false;
  }

  public Object getContactId() {
    // Returns the lookup key String for a shared contact, otherwise the boxed long contact id,
    // which is -1 if the last lookup found a shared contact.
    return isCloudContact() ? lookupKey : contactId;
  }

  public String getLookupKey() {
    return lookupKey;
  }

  public String getBizcardId() {
    return bizcardId;
  }

  public ArrayList<String> getEmailList() {
    return emailList;
  }

  @Override
  public Loader<Object> onCreateLoader(int id, Bundle args) {
    return new MotTaskLoader<Object>(parent) {
      @Override
      public Object loadInBackground() {
        // Serialises the lookup with other users of the provider's database helper.
        synchronized (MotProvider.dbHelper) {
          Cursor c = Utility
              .sharedContactLookUp(Utility.getRawNumber(data.phoneNum));
          // A null cursor means no contact matched, and the else branch resets every flag.
          if (c != null) {
            hasContact = true;

            isCloudContact = MotDBUtils.isSharedContact(c);
            c.moveToFirst();
            // A shared contact has no local id, starred state or email list, so these are cleared.
            if (isCloudContact) {
              lookupKey = c.getString(c.getColumnIndexOrThrow("contact_id"));
              bizcardId = c.getString(c.getColumnIndexOrThrow("bizcard_id"));
              contactId = -1L;
              emailList = null;
              isStarred = false;
              hasEmail = hasSMS = false;
            }
            else {
              contactId = c.getLong(c.getColumnIndexOrThrow(Contacts._ID));
              lookupKey = c.getString(c.getColumnIndexOrThrow(Contacts.LOOKUP_KEY));
              isStarred = c.getInt(c.getColumnIndexOrThrow(Contacts.STARRED)) == 1;
              bizcardId = null;

              String[] whereArgs = new String[] { String.valueOf(contactId) };
              Cursor c2 = parent.getContentResolver().query(
                Email.CONTENT_URI, null,
                Email.CONTACT_ID + "=?", whereArgs, null);
              if (c2 != null && c2.getCount() > 0) {
                hasEmail = true;
                emailList = new ArrayList<String>(c2.getCount());
                while (c2.moveToNext()) {
                  String email = c2.getString(c2.getColumnIndexOrThrow(Email.DATA));
                  // Only non-empty addresses are kept, so the list can be smaller than the cursor
                  // count.
                  if (!TextUtils.isEmpty(email)) {
                    emailList.add(email);
                  }
                }
              }
              else {
                hasEmail = false;
              }
              if (c2 != null)
                c2.close();

            }

            c.close();
          }
          else {
            hasContact = isCloudContact = false;
            hasEmail = hasSMS = false;
          }
        }

        // This is SMS function
        hasSMS = true;

        return null;
      }
    };
  }

  @Override
  public void onLoadFinished(Loader<Object> loader, Object data) {
    // Reads the fields written by loadInBackground and builds the item list from them.
    setItems(hasContact, hasEmail, hasSMS);

    // Removing the loader makes any later show() call open the menu directly.
    parent.getSupportLoaderManager().destroyLoader(LOADER_ID_SET_CONTENT);

    if (show_called) {
      super.show();
    }
  }

  private void setItems(boolean hasContact, boolean hasEmail, boolean hasSMS) {
    if (data == null) {
      return;
    }

    if (Utility.isPhoneNumber(data.phoneNum)) {
      // The show-log item is omitted when the listener is the history list itself.
      if (!(menuListener instanceof CallHistoryList)) {
        addActionItem(MENU_SHOW_LOG);
      }

      if (PackageUtils.isFunctionAvailable(PackageUtils.Function.CONTACTS)) {
        int resId = R.string.history_menu_add_contact;
        int resIcon = R.drawable.ic_menu_invite;
        TypedArray a = parent.obtainStyledAttributes(null, jp.dranorel.sipua.R.styleable.CustomTheme);
        // A found contact switches the item from adding a contact to showing it.
        if (hasContact) {
          resId = R.string.history_menu_show_contact;
          resIcon = R.drawable.ic_menu_contact;
        }
        a.recycle();
        MENU_CONTACT.setTitle(parent.getString(resId));
        MENU_CONTACT.setIcon(parent.getResources().getDrawable(resIcon));
        addActionItem(MENU_CONTACT);

        if (hasEmail) {
          addActionItem(MENU_MAIL);
        }

      }

      addActionItem(MENU_CALL);
      if (hasSMS) {
        addActionItem(MENU_SMS);
      }
    }

    // Delete is always offered, between the call and SMS items and the clipboard item.
    addActionItem(MENU_DELETE_LOG);

    if (Utility.isPhoneNumber(data.phoneNum)) {
      addActionItem(MENU_NUMBER_TO_CLIPBOARD);
    }
  }

  @Override
  public void onLoaderReset(Loader<Object> loader) {
  }

  public HistoryData getHistoryData() {
    return data;
  }
}
