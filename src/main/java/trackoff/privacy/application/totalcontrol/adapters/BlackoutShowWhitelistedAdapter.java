/*
 * Backs a RecyclerView with the given list of app models, one row each, inflating every row from
 * the layout id passed in. Rows are BlackoutShowWhitelistedHolder objects, built with the context,
 * activity and parent fragment so each can reach them; binding passes the model at the row's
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
import trackoff.privacy.application.totalcontrol.models.BlackoutShowWhitelistedHolder;

public class BlackoutShowWhitelistedAdapter extends RecyclerView.Adapter<BlackoutShowWhitelistedHolder> {

    /**
     * Kept as the caller's own list; nothing here copies or changes it, so the caller must notify
     * the adapter after editing it.
     */
    private final List<AppModel> apps;

    /**
     * The row layout resource id given by the caller.
     */
    private int listItemResource;

    private Context context;

    private AppCompatActivity parentActivity;

    private ParentFragment parentFragment;

    public BlackoutShowWhitelistedAdapter(Context context, int listItemResource, List<AppModel> apps, AppCompatActivity parentActivity, ParentFragment parentFragment) {
        this.apps = apps;
        this.context = context;
        this.listItemResource = listItemResource;
        this.parentActivity = parentActivity;
        this.parentFragment = parentFragment;
    }

    @Override
    public BlackoutShowWhitelistedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false since RecyclerView attaches rows itself; the parent is still given
        // so the row's layout params are resolved.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(listItemResource, parent, false);
        return new BlackoutShowWhitelistedHolder(context, itemView, parentActivity, parentFragment);
    }

    @Override
    public void onBindViewHolder(BlackoutShowWhitelistedHolder holder, int position) {
        // Positions come from the RecyclerView and must be within apps.size().
        holder.bindApp(apps.get(position));
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

}
