/*
 * Callback interface that passes a removed AppModel, together with a CoordinatorLayout, to its
 * implementer.
 */
package trackoff.privacy.application.totalcontrol.interfaces;

import android.support.design.widget.CoordinatorLayout;

import trackoff.privacy.application.totalcontrol.models.AppModel;

public interface OnItemRemovedListener {
    void onItemRemoved(AppModel appModel, CoordinatorLayout coordinatorLayout);
}
