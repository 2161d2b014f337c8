/*
 * Lets a parent fragment record and return its current child fragment.
 */
package trackoff.privacy.application.blackoutMode.interfaces;

public interface ParentFragment {
  void setChildFragment(ChildFragment fragment);
  ChildFragment getChildFragment();
}
