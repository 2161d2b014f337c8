package trackoff.privacy.application.blackoutMode.adapters;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import trackoff.privacy.application.blackoutMode.interfaces.ParentFragment;
import trackoff.privacy.application.blackoutMode.models.AppModel;
import trackoff.privacy.application.blackoutMode.models.BlackoutShowWhitelistedHolder;

/**
 * Custom adapter for showing all whitelisted applications in the "Show Whitelisted" application
 */
public class BlackoutShowWhitelistedAdapter extends RecyclerView.Adapter<BlackoutShowWhitelistedHolder> {

    /**
     * The list is held by reference. Changes made by the owner show up only after the matching
     * RecyclerView notify call.
     */
    private final List<AppModel> apps;
    private Context context;
    private int listItemResource;
    private AppCompatActivity parentActivity;
    private ParentFragment parentFragment;

    /**
     * Constructor for BlackoutShowWhitelistedAdapter
     * @param context parent applications context
     * @param listItemResource layout file for item in the list -- allows user to switch list layouts without adapter code
     * @param apps list of possible installed applications
     * @param parentActivity parent activity
     * @param parentFragment parent fragment
     */
    public BlackoutShowWhitelistedAdapter(Context context, int listItemResource, List<AppModel> apps, AppCompatActivity parentActivity,
                                          ParentFragment parentFragment){
        this.apps = apps;
        this.context = context;
        this.listItemResource = listItemResource;
        this.parentActivity = parentActivity;
        this.parentFragment = parentFragment;
    }

    @Override
    public BlackoutShowWhitelistedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating without attaching is required here, because RecyclerView adds the view itself.
        // Attaching now would give it a parent twice.
        View view = LayoutInflater.from(parent.getContext()).inflate(listItemResource, parent, false);
        return new BlackoutShowWhitelistedHolder(context, view, parentActivity, parentFragment);
    }

    @Override
    public void onBindViewHolder(BlackoutShowWhitelistedHolder holder, int position) {
        // position comes from RecyclerView and stays within apps.size() unless the list shrank
        // without a notify call.
        AppModel app = apps.get(position);
        holder.bindApp(app);
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

}
