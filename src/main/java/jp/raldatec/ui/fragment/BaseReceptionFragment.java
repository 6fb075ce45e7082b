/*
 * Base for reception fragments that sets the back-to-top timer each time a fragment starts,
 * through a hook subclasses may override.
 */
package jp.raldatec.ui.fragment;

import jp.alrinor.ui.BaseFragment;
import jp.raldatec.management.ReceptionAlarmUtils;

public class BaseReceptionFragment extends BaseFragment {

    @Override
    public void onStart() {
        super.onStart();

        setBackToTopTimer();
    }

    protected void setBackToTopTimer() {
        ReceptionAlarmUtils.setBackToTopTimer();
    }

}
