package trackoff.privacy.application.totalcontrol.interfaces;

/**
 * OnBackPressedListener
 *
 * Callback for backwards movement through fragments.
 */

public interface OnBackPressedListener {
    /**
     * Called when the user moves back out of the current fragment.
     */
    void OnBackPressed();
}
