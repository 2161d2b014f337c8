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
import trackoff.privacy.application.blackoutMode.models.ProtectShowAllHolder;

/**
 * Custom adapter for showing all installed applications in the "Show All" child fragment
 */
public class ProtectShowAllAdapter extends RecyclerView.Adapter<ProtectShowAllHolder> {

    /**
     * The list is held by reference and read on every count and bind, so the owner must notify
     * after changing it.
     */
    private final List<AppModel> allApps;
    private Context context;
    private int listItemResource;
    private AppCompatActivity parentActivity;
    private ParentFragment parentFragment;

    /**
     * Constructor for ProtectShowAllAdapter
     * @param context parent applications context
     * @param listItemResource layout file for item in the list -- allows user to switch list layouts without adapter code
     * @param allApps list of possible installed applications
     * @param parentActivity parent activity
     * @param parentFragment parent fragment
     */
    public ProtectShowAllAdapter(Context context, int listItemResource, List<AppModel> allApps, AppCompatActivity parentActivity,
                                 ParentFragment parentFragment){
        this.allApps = allApps;
        this.context = context;
        this.listItemResource = listItemResource;
        this.parentActivity = parentActivity;
        this.parentFragment = parentFragment;
    }

    @Override
    public ProtectShowAllHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false: the parent only supplies layout params, and RecyclerView attaches
        // the row later.
        View view = LayoutInflater.from(parent.getContext()).inflate(listItemResource, parent, false);
        return new ProtectShowAllHolder(context, view, parentActivity, parentFragment);
    }

    @Override
    public void onBindViewHolder(ProtectShowAllHolder holder, int position) {
        // Valid only while the list size matches what RecyclerView was last told through
        // getItemCount() or a notify call.
        AppModel app = allApps.get(position);
        holder.bindApp(app);
    }

    @Override
    public int getItemCount() {
        return allApps.size();
    }

}
