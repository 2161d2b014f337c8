package trackoff.privacy.application.totalcontrol.interfaces;

import android.support.v7.app.AppCompatActivity;

/**
 * ChildFragment
 *
 * Interface class which acts as the distributor for ParentFragments and
 * their children.
 */

public interface ChildFragment {

    /**
     * Sets the fab listener which sets the sub page fab overrides
     * which provide context specific screens
     */
    void setFABListener();

    /**
     * Gives the child its activity and parent fragment; the list holders call this before
     * setFABListener.
     */
    void setParents(AppCompatActivity parentActivity, ParentFragment parentFragment);
}
