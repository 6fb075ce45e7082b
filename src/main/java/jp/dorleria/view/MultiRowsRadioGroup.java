/*
 * Radio group whose buttons may sit inside nested layouts, such as one LinearLayout per row,
 * instead of only as direct children. When a ViewGroup is added directly to this group, every
 * RadioButton found anywhere inside it gets an id, and its checked-state changes are forwarded to
 * check(). The re-entrancy flag in check() keeps the resulting callback chain from recursing.
 */
package jp.dorleria.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

public class MultiRowsRadioGroup extends RadioGroup {
    /**
     * Set only while super.check() runs, so nested calls caused by its state changes are ignored.
     */
    private boolean checking = false;

    public MultiRowsRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MultiRowsRadioGroup(Context context) {
        super(context);
        init();
    }

    private void init() {
        this.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewRemoved(View parent, View child) {
                // Only direct children of this group are handled; buttons added later deep inside
                // an existing row are not hooked.
                if (parent == MultiRowsRadioGroup.this) {
                    if (child instanceof ViewGroup) {
                        ArrayList<RadioButton> radios = getRadioButtonFromGroup((ViewGroup) child);
                        for (RadioButton radio : radios) {
                            radio.setOnCheckedChangeListener(null);
                        }
                    }
                }
            }

            @Override
            public void onChildViewAdded(View parent, View child) {
                if (parent == MultiRowsRadioGroup.this) {
                    if (child instanceof ViewGroup) {
                        ArrayList<RadioButton> radios = getRadioButtonFromGroup((ViewGroup) child);
                        for (final RadioButton radio : radios) {
                            int id = radio.getId();
                            if (id == View.NO_ID) {
                                // check() needs an id, so any button without one gets an id
                                // generated by View on API 17 and above, and its hash code on
                                // older versions.
                                if (Build.VERSION.SDK_INT >= 17) id = View.generateViewId();
                                else id = radio.hashCode();
                                radio.setId(id);
                            }
                            // A button already checked in the layout becomes the group's
                            // selection; if several are checked, the last one found wins.
                            if (radio.isChecked()) check(id);
                            radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView,
                                        boolean isChecked) {
                                    // Unchecking events are ignored because super.check() already
                                    // clears the previous button. The listener is detached while
                                    // check() runs and then reattached, so this button's own state
                                    // change does not call back into itself.
                                    if (isChecked) {
                                        radio.setOnCheckedChangeListener(null);
                                        check(buttonView.getId());
                                        radio.setOnCheckedChangeListener(this);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    @Override
    public void check(int id) {
        // super.check() toggles the old and new buttons, which fires their listeners; without this
        // guard the new button's listener would call check() again.
        if (checking) return;
        checking = true;
        super.check(id);
        checking = false;
    }

    private ArrayList<RadioButton> getRadioButtonFromGroup(ViewGroup group) {
        if (group == null) return (new ArrayList<RadioButton>());
        ArrayList<RadioButton> radios = new ArrayList<RadioButton>();
        getRadioButtonFromGroup(group, radios);
        return radios;
    }

    /**
     * Depth-first walk that adds buttons in layout order and goes into every nested ViewGroup.
     */
    private void getRadioButtonFromGroup(ViewGroup group, ArrayList<RadioButton> radios) {
        int size = group.getChildCount();
        for (int i = 0; i < size; i++) {
            View v = group.getChildAt(i);
            if (v instanceof RadioButton) {
                radios.add((RadioButton)v);
            } else if (v instanceof ViewGroup) {
                getRadioButtonFromGroup((ViewGroup) v, radios);
            }
        }
    }
}
