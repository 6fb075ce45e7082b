/*
 * Callback for swapping in a new Fragment under a tag.
 */
package jp.dranorel.activity;

import androidx.fragment.app.Fragment;

public interface OnFragmentChangeListener {
  void changeFragment(Fragment newFragment, String tag);
}
