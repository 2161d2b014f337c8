/*
 * Callback that receives a removed AppModel together with a CoordinatorLayout supplied by the
 * caller.
 */
package trackoff.privacy.application.blackoutMode.interfaces;

import android.support.design.widget.CoordinatorLayout;

import trackoff.privacy.application.blackoutMode.models.AppModel;

public interface OnItemRemovedListener {
  void onItemRemoved(AppModel appModel, CoordinatorLayout coordinatorLayout);
}
