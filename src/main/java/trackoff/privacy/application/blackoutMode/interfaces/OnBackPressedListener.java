/*
 * Callback with a single method invoked to react to a back press.
 */
package trackoff.privacy.application.blackoutMode.interfaces;

public interface OnBackPressedListener {
  void OnBackPressed();
}
