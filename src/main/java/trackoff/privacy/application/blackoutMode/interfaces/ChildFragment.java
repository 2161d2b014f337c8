/*
 * Contract for fragments nested in a parent fragment; holders call setParents before
 * setFABListener.
 */
package trackoff.privacy.application.blackoutMode.interfaces;

import android.support.v7.app.AppCompatActivity;

public interface ChildFragment {
  void setFABListener();
  void setParents(AppCompatActivity activity, ParentFragment fragment);
}
