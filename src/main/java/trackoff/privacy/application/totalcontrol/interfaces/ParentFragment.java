package trackoff.privacy.application.totalcontrol.interfaces;

/**
 * ParentFragment
 *
 * Interface class which acts as the distributor for ParentFragments and
 * their children.
 */

public interface ParentFragment {

    /**
     * Sets the child fragment.
     *
     * @param childFragment The selected ChildFragment
     */
    void setChildFragment(ChildFragment childFragment);

    /**
     * Returns the current ChildFragment
     *
     * @return returns the current ChildFragment
     */
    ChildFragment getChildFragment();
}
