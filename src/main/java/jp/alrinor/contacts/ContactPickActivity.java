package jp.alrinor.contacts;

import android.os.Bundle;

import jp.dranorel.activity.BaseFragmentActivity;

/**
 * Lets the user pick one contact. It hosts the contact list: started with ACTION_PICK, a tap on a
 * contact sets RESULT_OK with the contact's lookup URI and finishes (see ContactListFragment).
 */
public class ContactPickActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ContactListFragment())
                    .commit();
        }
    }
}
