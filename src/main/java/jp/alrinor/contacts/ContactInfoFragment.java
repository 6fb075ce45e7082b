/*
 * Shows one contact's details: a header with photo, name, phonetic name, favorite mark and account
 * icon, and below it a tabbed set of lists for phones, SMS-capable numbers, emails, websites,
 * postal addresses and organizations. On resume a background loader queries the contacts provider
 * using the "uri" argument and packs the results into a Bundle. onLoadFinished binds that Bundle
 * to the header and hands it to ContactInfoCellTabFragment, which turns each child bundle into a
 * ChildFragment list whose rows open call, message, mail, browser or map actions. Deleting goes
 * through a confirmation dialog whose callback restarts a second loader; its result is shown as a
 * toast, reported to the ContactDataChangedListener and followed by popping the back stack. The
 * static icon bitmaps are filled by the outer fragment's onActivityCreated and read by the tab
 * fragment, so the outer fragment must be set up first.
 */
package jp.alrinor.contacts;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.alrinor.MotTaskLoader;
import jp.alrinor.Utility;
import jp.alrinor.data.AccountData;
import jp.alrinor.data.ContactData;
import jp.alrinor.data.SimpleContactData;
import jp.alrinor.listener.ContactDataChangedListener;
import jp.alrinor.provider.MotDBUtils;
import jp.alrinor.ui.AlertDialogFragment;
import jp.alrinor.ui.BaseFragment;
import jp.alrinor.ui.TabFragment;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.PopMenuWindow;
import jp.dranorel.sipua.ui.RoundRectSelectorDrawable;
import jp.dranorel.sipua.ui.TitleHeaderView;

/**
 * This Fragment is used for showing contact detail information.
 */
public class ContactInfoFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>,
        AlertDialogFragment.Callbacks {

    /**
     * Key of the SimpleContactData inside the Bundle built by the data loader and read back in
     * onLoadFinished.
     */
    @SuppressWarnings("hiding")
    private static final String ARG_CONTACT = "contact";
    /**
     * Key for the account icon resource id; it is only present when the data query returned rows,
     * so a missing key reads as 0.
     */
    private static final String ARG_ICON_ID = "iconId";
    /**
     * Keys inside each child bundle: ARG_TYPE holds a ContactData.Type ordinal and ARG_LIST holds
     * the list of labeled values for that tab.
     */
    private static final String ARG_TYPE = "type";
    private static final String ARG_LIST = "list";
    /**
     * ARG_COUNT is the number of child bundles, which are stored under ARG_CHILD followed by their
     * index, e.g. "child0", "child1".
     */
    private static final String ARG_COUNT = "count";
    private static final String ARG_CHILD = "child";

    /**
     * Both loaders share this fragment as callbacks; onLoadFinished tells their results apart by
     * these ids.
     */
    private static final int LOADER_ID_LOADDATA = 0;
    private static final int LOADER_ID_DELETE = 1;

    /**
     * Tag of the delete confirmation dialog, checked again in onDialogClicked so that only this
     * dialog starts a delete.
     */
    private static final String DIALOG_DELETE = "delete";
    /**
     * Message code that makes the handler pop the back stack after a delete has finished.
     */
    private static final int MSG_BACK = 0;

    /**
     * Request codes passed to checkPermissions: reading when the fragment starts, writing before
     * edit or delete.
     */
    private static final int REQUEST_READ_PERMISSION = 1;
    private static final int REQUEST_WRITE_PERMISSION = 2;

    /**
     * Lookup key of the shown contact. The data loader sets it on its background thread, and
     * onLoadFinished passes it to the listener.
     */
    private String lookupKey;

    private TitleHeaderView mTitleHeader;
    private ImageView photo;
    private TextView displayName;
    private TextView phoneticName;
    private ImageView favoriteIcon;
    private ImageView editButton;

    /**
     * Never null after onAttach, because a no-op listener is used when neither the target fragment
     * nor the activity implements the interface.
     */
    private ContactDataChangedListener mListener;

    /**
     * Posting MSG_BACK makes the back stack pop on a later pass of the main looper, rather than
     * inside the loader callback that sends it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BACK) {
                getFragmentManager().popBackStack();
            }
        }
    };

    /**
     * Static icons shared by all instances and by ContactInfoCellTabFragment. They are decoded
     * again on every onActivityCreated, so they stay null until the first one has run.
     */
    private static Bitmap ICON_PHONE;
    private static Bitmap ICON_SMS;
    private static Bitmap ICON_EMAIL;
    private static Bitmap ICON_POSTAL;
    private static Bitmap ICON_WEBSITE;
    private static Bitmap ICON_ORGANIZATION;

    private static Bitmap PHOTO_DEFAULT;

    /**
     * Picks where data-change events go: the target fragment first, then the host activity,
     * otherwise a listener that ignores them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getTargetFragment() instanceof ContactDataChangedListener) {
            mListener = (ContactDataChangedListener) getTargetFragment();
        } else if (getActivity() instanceof ContactDataChangedListener) {
            mListener = (ContactDataChangedListener) getActivity();
        } else {
            mListener = new ContactDataChangedListener() {
                public void onDataChanged(boolean isNew, String lookupKey) {
                }
            };
        }

    }

    /**
     * root is inherited from BaseFragment. Making it clickable makes it take touches itself, so
     * they do not fall through to views stacked beneath this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_contactinfo, container, false);
        root.setClickable(true);
        setHasOptionsMenu(true);
        return root;
    }

    /**
     * Decodes the shared icons, builds the photo frame background, finds the header views and
     * wires the edit button and the title header menu. It runs before onResume, so the views exist
     * when the first load result is bound.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TypedArray attrs = parent.obtainStyledAttributes(null, jp.dranorel.sipua.R.styleable.CustomTheme);

        ICON_PHONE = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_answer_call);
        ICON_SMS = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_sms);
        ICON_EMAIL = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_mail);
        ICON_POSTAL = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_postal);
        ICON_WEBSITE = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_website);
        ICON_ORGANIZATION = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_organization);
        PHOTO_DEFAULT = BitmapFactory.decodeResource(getResources(), R.drawable.user_stub);

        // Both gradient colors come from the CustomTheme attributes and default to fully
        // transparent when the theme does not define them.
        final int START_COLOR = attrs.getColor(194, 0x00000000);
        final int END_COLOR = attrs.getColor(195, 0x00000000);
        final float RADIUS = 5.0F;
        final GradientDrawable.Orientation ORIENTATION = GradientDrawable.Orientation.TOP_BOTTOM;
        RoundRectSelectorDrawable d = new RoundRectSelectorDrawable(ORIENTATION, START_COLOR, END_COLOR, RADIUS);

        // The TypedArray is recycled right after its two colors are read; reading attrs after this
        // line would be invalid.
        attrs.recycle();

        photo = (ImageView) root.findViewById(R.id.photo);
        displayName = (TextView) root.findViewById(R.id.displayName);
        phoneticName = (TextView) root.findViewById(R.id.phoneticName);
        favoriteIcon = (ImageView) root.findViewById(R.id.favoriteIcon);
        editButton = (ImageView) root.findViewById(R.id.edit);

        DranoRelApp.setViewBackground(photo, d);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the settings choose another app for editing, no write permission is
                // requested here, because that app does the writing.
                if (MotSettings.Contact.useOtherAppForEditContact() || checkPermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, R.string.permission_rationale_contacts, REQUEST_WRITE_PERMISSION)) {
                    final Intent intent = new Intent(Intent.ACTION_EDIT);
                    intent.setType(Contacts.CONTENT_ITEM_TYPE);
                    Bundle params = getArguments();
                    if (params != null) {
                        // The contact to edit is the same "uri" argument that the data loader
                        // reads.
                        intent.setData(Uri.parse(params.getString("uri")));
                    }

                    // Without the other-app setting, the intent is made explicit so the edit
                    // screen inside this app handles it.
                    if (!MotSettings.Contact.useOtherAppForEditContact()) {
                        intent.setClass(parent, jp.alrinor.contacts.ContactEditActivity.class);
                    }
                    parent.startActivity(intent);
                }
            }
        });

        mTitleHeader = (TitleHeaderView) root.findViewById(R.id.header);
        if (mTitleHeader != null) {
            // The header's popup menu only acts on the delete item, and only when WRITE_CONTACTS
            // is granted, shown by checkPermissions returning true.
            mTitleHeader.createPopupMenu(parent, R.menu.contactinfo, new PopMenuWindow.PopMenuListener() {
                @Override
                public void onPrepareMenu() {
                }

                @Override
                public void onMenuClicked(int menuId) {
                    if (menuId == R.id.menu_delete) {
                        if (checkPermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, R.string.permission_rationale_contacts, REQUEST_WRITE_PERMISSION)) {
                            Bundle args = getArguments();
                            AlertDialogFragment.Builder dialog = new AlertDialogFragment.Builder();
                            dialog.setTargetFragment(ContactInfoFragment.this, 0);
                            dialog.setMessage(R.string.contactlist_msg_deletecontact);
                            dialog.setTitle(R.string.cmd_delete);
                            dialog.setPositiveText(R.string.cmd_ok);
                            dialog.setNegativeText(R.string.cmd_cancel);
                            // The fragment arguments travel with the dialog and come back in
                            // onDialogClicked, which hands them to the delete loader so it can
                            // read "uri".
                            dialog.setParams(args);
                            dialog.create().show(getFragmentManager(), DIALOG_DELETE);
                        }
                    }
                }
            });
            mTitleHeader.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
            // The separate title field is hidden only when the title header view exists to replace
            // it.
            View llTitleField = root.findViewById(R.id.llTitleField);
            if (llTitleField != null)
                llTitleField.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read permissions are checked on every start. Loading itself happens in onResume, and
        // only once READ_CONTACTS has been granted.
        checkPermissions(PermissionUtils.getContactRequiredPermissions(), R.string.permission_rationale_contacts, REQUEST_READ_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // restartLoader discards any earlier result, so the contact is read again on every resume,
        // for example after coming back from the edit screen.
        if (PermissionUtils.isGranted(Manifest.permission.READ_CONTACTS)) {
            getLoaderManager().restartLoader(LOADER_ID_LOADDATA, getArguments(), this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Destroying both loaders stops their results from being delivered while the fragment is
        // stopped, so a delete still running is not reported; the progress dialog is closed for
        // the same reason.
        closeProgressDialog();
        getLoaderManager().destroyLoader(LOADER_ID_LOADDATA);
        getLoaderManager().destroyLoader(LOADER_ID_DELETE);
    }

    /**
     * Builds one of two background tasks. The delete task returns a message String, and the load
     * task returns a Bundle or null. Both capture args, the Bundle passed to restartLoader.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, final Bundle args) {
        MotTaskLoader<Object> loader = null;
        switch (id) {
            case LOADER_ID_DELETE:
                // The progress dialog opens when the delete loader is created and is closed in
                // onLoadFinished or onStop.
                showProgressDialog();
                loader = new MotTaskLoader<Object>(parent) {
                    @Override
                    public Object loadInBackground() {
                        // The result starts as the failure message and is replaced only when the
                        // provider reports at least one deleted row. A String is therefore always
                        // returned, and onLoadFinished always shows it.
                        String msg = getString(R.string.msg_failed_to_operate_contact, getString(R.string.cmd_delete));
                        if (PermissionUtils.isGranted(Manifest.permission.WRITE_CONTACTS)) {
                            Uri uri = Uri.parse(args.getString("uri"));
                            Cursor cursor = parent.getContentResolver().query(uri, null, null, null, null);
                            // The given uri is resolved into a contacts lookup uri from its _ID
                            // and LOOKUP_KEY columns. If the query yields no row, the original uri
                            // is passed to delete unchanged.
                            if (cursor != null && cursor.moveToFirst()) {
                                long id = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Data._ID));
                                String lookupKey = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.LOOKUP_KEY));
                                uri = Contacts.getLookupUri(id, lookupKey);
                            }
                            if (cursor != null)
                                cursor.close();
                            if (parent.getContentResolver().delete(uri, null, null) > 0) {
                                // The lookupKey local ends with the block above, so the name here
                                // is the one visible from the enclosing code.
                                MotDBUtils.deleteContact(lookupKey);
                                msg = getString(R.string.msg_delete_done);
                            }
                        }
                        return msg;
                    }
                };
                break;
            case LOADER_ID_LOADDATA:
                loader = new MotTaskLoader<Object>(parent) {
                    @Override
                    public Object loadInBackground() {
                        // Builds the Bundle for onLoadFinished: the contact, the account icon id,
                        // ARG_COUNT and one child bundle per non-empty section. It returns null
                        // when args has no "uri" or the contact query finds no row.
                        Bundle params = new Bundle();
                        if (args != null && args.containsKey("uri")) {
                            Uri uri = Uri.parse(args.getString("uri"));
                            Cursor cursor = parent.getContentResolver().query(uri, null, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                SimpleContactData contact = new SimpleContactData(cursor);
                                params.putSerializable(ARG_CONTACT, contact);

                                long contactId = contact.getContactId();
                                // Written from the loader thread into the fragment field, and read
                                // later by onLoadFinished on the main thread.
                                lookupKey = contact.getLookupKey();

                                // The first cursor is closed before the variable is reused for the
                                // data rows query.
                                cursor.close();

                                uri = ContactsContract.Data.CONTENT_URI;
                                // Only the five supported data kinds of this contact are fetched.
                                // Ordering by MIMETYPE keeps rows of one kind next to each other,
                                // which the duplicate check below relies on.
                                String selection = ContactsContract.Data.CONTACT_ID + "=? AND "
                                        + ContactsContract.Data.MIMETYPE + " IN (?,?,?,?,?)";
                                String[] selectionArgs = new String[]{String.valueOf(contactId),
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                                        ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
                                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                                };
                                String sortOrder = ContactsContract.Data.MIMETYPE + "," + ContactsContract.Data.DATA1;
                                cursor = parent.getContentResolver().query(uri, null, selection, selectionArgs, sortOrder);
                                if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        // The account icon is taken from the first data row only,
                                        // so a contact merged from several accounts shows the icon
                                        // of whichever row sorts first.
                                        String accountType = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_TYPE));
                                        params.putInt(ARG_ICON_ID, AccountData.getAccountIcon(accountType));

                                        // count and childview grow together and always end equal.
                                        // childview names the next child key, and count is stored
                                        // as ARG_COUNT.
                                        String lastMimeType = null;
                                        int count = 0;
                                        int childview = 0;

                                        List<ContactData.LabeledText> phones = new ArrayList<ContactData.LabeledText>();
                                        List<ContactData.LabeledText> sms = new ArrayList<ContactData.LabeledText>();
                                        List<ContactData.LabeledText> emails = new ArrayList<ContactData.LabeledText>();
                                        List<ContactData.LabeledText> sites = new ArrayList<ContactData.LabeledText>();
                                        List<ContactData.LabeledText> postals = new ArrayList<ContactData.LabeledText>();
                                        List<ContactData.LabeledText> organizations = new ArrayList<ContactData.LabeledText>();

                                        // Values already taken for the current kind. Clearing it
                                        // when the mime type changes means duplicates are only
                                        // dropped within one kind: two identical phone rows keep
                                        // one entry, but an email equal to a phone number is still
                                        // kept.
                                        Set<String> valueIndex = new HashSet<String>();

                                        do {
                                            String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                                            if (!mimeType.equals(lastMimeType)) {
                                                lastMimeType = mimeType;
                                                valueIndex.clear();
                                            }

                                            if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                                ContactData.LabeledText data = new ContactData.Phone(cursor);
                                                if (!valueIndex.contains(data.getValue())) {
                                                    valueIndex.add(data.getValue());
                                                    phones.add(data);
                                                    // Mobile, work mobile, MMS and TTY/TDD numbers are
                                                    // also added to the SMS list as the same object, so
                                                    // one number can appear under both tabs.
                                                    switch (data.getType()){
                                                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                                                        case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                                                        case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                                                            sms.add(data);
                                                            break;
                                                    }
                                                }
                                            } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                                ContactData.LabeledText data = new ContactData.Email(cursor);
                                                if (!valueIndex.contains(data.getValue())) {
                                                    valueIndex.add(data.getValue());
                                                    emails.add(data);
                                                }
                                            } else if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                                ContactData.LabeledText data = new ContactData.Website(cursor);
                                                if (!valueIndex.contains(data.getValue())) {
                                                    valueIndex.add(data.getValue());
                                                    sites.add(data);
                                                }
                                            } else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                                ContactData.LabeledText data = new ContactData.StructuredPostal(cursor);
                                                if (!valueIndex.contains(data.getValue())) {
                                                    valueIndex.add(data.getValue());
                                                    postals.add(data);
                                                }
                                            } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                                                ContactData.LabeledText data = new ContactData.Organization(cursor);
                                                if (!valueIndex.contains(data.getValue())) {
                                                    valueIndex.add(data.getValue());
                                                    organizations.add(data);
                                                }
                                            }

                                        } while (cursor.moveToNext());

                                        // phone numbers...
                                        if (phones.size() > 0) {
                                            ContactData.Type type = ContactData.Type.PHONE;
                                            Bundle child = new Bundle();
                                            child.putInt(ARG_TYPE, type.ordinal());
                                            // The cast works because the lists are ArrayLists,
                                            // which implement Serializable, so they can be put in
                                            // a Bundle.
                                            child.putSerializable(ARG_LIST, (Serializable) phones);
                                            params.putBundle(ARG_CHILD + childview, child);
                                            count++;
                                            childview++;
                                        }
                                        // sms
                                        if (sms.size() > 0) {
                                            ContactData.Type type = ContactData.Type.SMS;
                                            Bundle child = new Bundle();
                                            child.putInt(ARG_TYPE, type.ordinal());
                                            child.putSerializable(ARG_LIST, (Serializable) sms);
                                            params.putBundle(ARG_CHILD + childview, child);
                                            count++;
                                            childview++;
                                        }
                                        // email addresses
                                        if (emails.size() > 0) {
                                            ContactData.Type type = ContactData.Type.EMAIL;
                                            Bundle child = new Bundle();
                                            child.putInt(ARG_TYPE, type.ordinal());
                                            child.putSerializable(ARG_LIST, (Serializable) emails);
                                            params.putBundle(ARG_CHILD + childview, child);
                                            count++;
                                            childview++;
                                        }
                                        if (sites.size() > 0) {
                                            ContactData.Type type = ContactData.Type.WEBSITE;
                                            Bundle child = new Bundle();
                                            child.putInt(ARG_TYPE, type.ordinal());
                                            child.putSerializable(ARG_LIST, (Serializable) sites);
                                            params.putBundle(ARG_CHILD + childview, child);
                                            count++;
                                            childview++;
                                        }
                                        if (postals.size() > 0) {
                                            ContactData.Type type = ContactData.Type.POSTAL;
                                            Bundle child = new Bundle();
                                            child.putInt(ARG_TYPE, type.ordinal());
                                            child.putSerializable(ARG_LIST, (Serializable) postals);
                                            params.putBundle(ARG_CHILD + childview, child);
                                            count++;
                                            childview++;
                                        }
                                        if (organizations.size() > 0) {
                                            ContactData.Type type = ContactData.Type.ORGANIZATION;
                                            Bundle child = new Bundle();
                                            child.putInt(ARG_TYPE, type.ordinal());
                                            child.putSerializable(ARG_LIST, (Serializable) organizations);
                                            params.putBundle(ARG_CHILD + childview, child);
                                            count++;
                                            childview++;
                                        }

                                        // Stored only when at least one data row exists. Otherwise
                                        // the key is absent, the tab fragment reads 0 and creates
                                        // no tabs.
                                        params.putInt(ARG_COUNT, count);
                                    }
                                    cursor.close();
                                }

                                // Even a contact with no data rows returns a Bundle, so
                                // onLoadFinished still shows the header for it.
                                return params;
                            } else {
                                if (cursor != null)
                                    cursor.close();
                                return null;
                            }
                        }
                        return null;
                    }
                };
                break;
        }
        return loader;
    }

    /**
     * For a loaded Bundle this fills the header and replaces the tab area; null is treated as a
     * missing contact. For a delete it reports the result and leaves the screen.
     */
    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case LOADER_ID_LOADDATA:
                if (data instanceof Bundle) {
                    Bundle params = (Bundle) data;
                    SimpleContactData contact = (SimpleContactData) params.getSerializable(ARG_CONTACT);
                    int iconId = params.getInt(ARG_ICON_ID);
                    // Falls back to the shared default photo when the contact has no photo bitmap.
                    Bitmap bmp = contact.getPhoto(parent);
                    if (bmp != null)
                        photo.setImageBitmap(bmp);
                    else
                        photo.setImageBitmap(PHOTO_DEFAULT);
                    String name = contact.getDisplayName();
                    if (TextUtils.isEmpty(name))
                        name = getString(R.string.contact_noname);
                    displayName.setText(name);
                    // The sort key is shown as the phonetic name. An empty key becomes "" so the
                    // previous text is not left in place.
                    name = contact.getSortKey();
                    if (TextUtils.isEmpty(name))
                        name = "";
                    phoneticName.setText(name);
                    favoriteIcon.setVisibility(contact.isFavorite() ? View.VISIBLE : View.GONE);
                    // A zero id, which is also the value when the data query had no rows, leaves
                    // the name without an account icon.
                    if (iconId > 0)
                        displayName.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
                    // child fragments
                    TabFragment cellFragment = new ContactInfoCellTabFragment();
                    // The whole result Bundle becomes the tab fragment's arguments, so it reads
                    // ARG_COUNT and the child bundles directly.
                    cellFragment.setArguments(params);
                    // commitAllowingStateLoss lets the replacement go through even after the
                    // activity has saved its state; in that case the transaction is not kept on
                    // restore.
                    getChildFragmentManager().beginTransaction().replace(R.id.view, cellFragment).commitAllowingStateLoss();
                } else {
                    Toast.makeText(parent, R.string.msg_no_contact, Toast.LENGTH_LONG).show();
                    // The listener is told that the contact changed, so the hosting list can
                    // refresh after the contact has vanished.
                    mListener.onDataChanged(false, lookupKey);
                }
                break;
            case LOADER_ID_DELETE:
                closeProgressDialog();
                // The delete loader always returns a String, so the success or failure message is
                // shown each time before the listener is told and the back stack is popped.
                if (data instanceof String)
                    Toast.makeText(parent, (String) data, Toast.LENGTH_LONG).show();
                mListener.onDataChanged(false, lookupKey);
                handler.sendMessage(handler.obtainMessage(MSG_BACK));
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    @Override
    public void onDialogClicked(String tag, Bundle args, int which, boolean isOkClicked) {
        // Only the positive button of the delete dialog acts. restartLoader is used so that a
        // second confirmation starts a new delete instead of reusing an old result.
        if (DIALOG_DELETE.equals(tag) && which == DialogInterface.BUTTON_POSITIVE) {
            getLoaderManager().restartLoader(LOADER_ID_DELETE, args, this);
        }
    }

    @Override
    public void onDialogCancelled(String tag, Bundle args) {
    }

    /**
     * Turns the child bundles in its arguments into one tab per section, pairing each list view
     * with the matching shared icon.
     */
    public static class ContactInfoCellTabFragment extends TabFragment {
        private Bitmap[] icons;
        private View[] childViews;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Bundle params = getArguments();

            // A missing ARG_COUNT reads as 0, which gives empty arrays and no tabs.
            int count = params.getInt(ARG_COUNT);
            childViews = new View[count];
            icons = new Bitmap[count];

            for (int i = 0; i < count; i++) {
                Bundle child = params.getBundle(ARG_CHILD + i);
                // The type is decoded from the stored ordinal, so the order of the
                // ContactData.Type constants must stay the same between writing and reading.
                ContactData.Type type = ContactData.Type.fromOrdinal(child.getInt(ARG_TYPE));
                @SuppressWarnings("unchecked")
                List<ContactData.LabeledText> list = (List<ContactData.LabeledText>) child.getSerializable(ARG_LIST);

                switch (type) {
                    case PHONE:
                        icons[i] = ICON_PHONE;
                        break;
                    case SMS:
                        icons[i] = ICON_SMS;
                        break;
                    case EMAIL:
                        icons[i] = ICON_EMAIL;
                        break;
                    case WEBSITE:
                        icons[i] = ICON_WEBSITE;
                        break;
                    case POSTAL:
                        icons[i] = ICON_POSTAL;
                        break;
                    case ORGANIZATION:
                        icons[i] = ICON_ORGANIZATION;
                        break;
                    // A type outside the six cases leaves both array slots at that index null.
                    default:
                        continue;
                }

                childViews[i] = new ChildFragment(this, child);
            }

            initScreen(0, null, icons, childViews);
        }

        @Override
        public void onResume() {
            super.onResume();

            // The tab index is set again on every resume, using TAB_IDX_SELECTED from TabFragment.
            setViewPage(TAB_IDX_SELECTED);
        }

    }

    /**
     * A ListView for one section, built from a child bundle. Its type decides what a row click
     * does for every row in the list.
     */
    public static class ChildFragment extends ListView {

        private Fragment parent;
        private ContactData.Type type;

        public ChildFragment(Fragment parent, Bundle child) {
            // The context is the fragment's activity, so this view can only be built while that
            // fragment is attached.
            super(parent.getActivity());

            this.parent = parent;
            this.type = ContactData.Type.fromOrdinal(child.getInt(ARG_TYPE));
            @SuppressWarnings("unchecked")
            List<ContactData.LabeledText> list = (List<ContactData.LabeledText>) child.getSerializable(ARG_LIST);
            InfoListAdapter adapter = new InfoListAdapter(parent, R.layout.contactinfo_cell, list);
            setAdapter(adapter);

            // Rows are separated by a 1 dp line in the tab background color.
            setDivider(new ColorDrawable(ContextCompat.getColor(DranoRelApp.getInstance(), R.color.tabitem_bgcolor_far)));
            setDividerHeight(DranoRelApp.dp2px(1));
        }

        /**
         * Adapter that inflates contactinfo_cell rows and keeps a ViewHolder in each row's tag.
         * The click handlers use that tag to find the row's data.
         */
        private class InfoListAdapter extends ArrayAdapter<ContactData.LabeledText> {

            private Fragment parent;
            private LayoutInflater inflater;
            private int resourceId;
            private List<ContactData.LabeledText> items;

            public InfoListAdapter(Fragment parent, int textViewResourceId, List<ContactData.LabeledText> objects) {
                super(parent.getActivity(), textViewResourceId, objects);

                this.parent = parent;
                this.resourceId = textViewResourceId;
                this.items = objects;
                inflater = (LayoutInflater) parent.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                ViewHolder holder;

                if (v == null) {
                    // A new row gets its holder and listeners once. Recycled rows reuse them and
                    // are only given new data.
                    v = inflater.inflate(resourceId, null);
                    holder = new ViewHolder(v);
                    v.setTag(holder);
                } else {
                    holder = (ViewHolder) v.getTag();
                }

                // The bounds check and null check mean an out-of-range position or null entry
                // returns the row without binding new data.
                if (0 <= position && position < items.size()) {
                    ContactData.LabeledText data = items.get(position);
                    if (data != null) {
                        holder.setData(data);
                    }
                }

                return v;
            }

            /**
             * Shared by all rows. The action depends on the list's type, not on the row. Calls,
             * SMS and email go through Utility dialogs and return early, while the other types
             * build a view intent.
             */
            private OnClickListener clickListener = new OnClickListener() {
                public void onClick(View v) {
                    if (v.getTag() != null) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        ContactData.LabeledText data = holder.getData();
                        if (data == null)
                            return;
                        ArrayList<String> list = new ArrayList<>(1);
                        list.add(data.getValue());
                        Intent intent = null;
                        switch (type) {
                            case PHONE:
                                // The row's title text, which is the type label, is passed to the
                                // call dialog with the number.
                                Utility.showCallDialog(parent, data.getValue(), holder.title.getText().toString());
                                return;
                            case SMS:
                                Utility.showSMSDialog(parent, list);
                                return;
                            case EMAIL:
                                Utility.showEmailDialog(parent, list);
                                return;
                            case WEBSITE:
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getValue()));
                                break;
                            case POSTAL:
                                // An address is searched on a map by its encoded text, e.g. "1
                                // Main St" becomes "geo:0,0?q=1%20Main%20St".
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(data.getValue())));
                                break;
                            case ORGANIZATION:
                                // An organization with a location opens a map search for it.
                                // Without one, a web search is run for the company name.
                                if (data instanceof ContactData.Organization) {
                                    ContactData.Organization org = (ContactData.Organization) data;
                                    String loc = org.getLocation();
                                    if (!TextUtils.isEmpty(loc)) {
                                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(loc)));
                                    } else {
                                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=" + Uri.encode(org.getCompany())));
                                    }
                                }
                                break;
                        }
                        // The activity starts only when some app can handle the intent; otherwise
                        // the click does nothing.
                        if (intent != null && DranoRelApp.existsIntentReceiver(intent))
                            parent.startActivity(intent);
                    }
                }
            };

            /**
             * Copies the value text currently shown in the row to the clipboard. Returning true
             * consumes the long press, so no click follows it.
             */
            private OnLongClickListener longClickListener = new OnLongClickListener() {
                public boolean onLongClick(View v) {
                    if (v.getTag() != null) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        CharSequence data = holder.value.getText();
                        if (!TextUtils.isEmpty(data)) {
                            ClipboardManager clip = (ClipboardManager) DranoRelApp.getSystemServiceInstance(Context.CLIPBOARD_SERVICE);
                            clip.setText(data);
                            Toast.makeText(DranoRelApp.getInstance(), R.string.msg_copy_to_clipboard_done, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                    return false;
                }
            };

            /**
             * Holds a row's two text views and the entry bound to it. Its constructor attaches the
             * shared click listeners to the row view.
             */
            private class ViewHolder {

                TextView title;
                TextView value;

                ContactData.LabeledText data;

                public ViewHolder(View v) {
                    title = (TextView) v.findViewById(com.amalgam.R.id.title);
                    value = (TextView) v.findViewById(R.id.value);

                    v.setOnClickListener(clickListener);
                    v.setOnLongClickListener(longClickListener);
                }

                /**
                 * Stores the entry as well as showing it, because the click listener reads it back
                 * through getData rather than from the text.
                 */
                public void setData(ContactData.LabeledText data) {
                    title.setText(data.getTypeLabelText(getResources()));
                    value.setText(data.getValue());
                    this.data = data;
                }

                public ContactData.LabeledText getData() {
                    return data;
                }
            }

        }

    }

}
