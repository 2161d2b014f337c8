/*
 * Feeds a RecyclerView from a list of app models, one row per model. Each row is inflated from the
 * layout id given to the constructor and wrapped in a BlackoutShowAllHolder, which gets the
 * activity and parent fragment so it can act on them; binding a row just hands the model at that
 * position to the holder.
 */
package trackoff.privacy.application.totalcontrol.adapters;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import trackoff.privacy.application.totalcontrol.interfaces.ParentFragment;
import trackoff.privacy.application.totalcontrol.models.AppModel;
import trackoff.privacy.application.totalcontrol.models.BlackoutShowAllHolder;

public class BlackoutShowAllAdapter extends RecyclerView.Adapter<BlackoutShowAllHolder> {

    /**
     * Held by reference, not copied, so changes the caller makes to it are shown once the adapter
     * is notified.
     */
    private final List<AppModel> allApps;

    private int listItemResource;

    private Context context;

    private AppCompatActivity parentActivity;

    private ParentFragment parentFragment;

    public BlackoutShowAllAdapter(Context context, int listItemResource, List<AppModel> allApps, AppCompatActivity parentActivity, ParentFragment parentFragment) {
        this.allApps = allApps;
        this.context = context;
        this.listItemResource = listItemResource;
        this.parentActivity = parentActivity;
        this.parentFragment = parentFragment;
    }

    @Override
    public BlackoutShowAllHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, because RecyclerView adds the row itself; passing the parent
        // still gives the row the parent's layout params.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(listItemResource, parent, false);
        return new BlackoutShowAllHolder(context, itemView, parentActivity, parentFragment);
    }

    @Override
    public void onBindViewHolder(BlackoutShowAllHolder holder, int position) {
        holder.bindApp(allApps.get(position));
    }

    @Override
    public int getItemCount() {
        // Read on every call, so the count follows the shared list.
        return allApps.size();
    }

}
