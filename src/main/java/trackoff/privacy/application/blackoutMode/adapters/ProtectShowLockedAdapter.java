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
import trackoff.privacy.application.blackoutMode.models.ProtectShowLockedHolder;

/**
 * Custom adapter for showing all locked applications in the "Show Locked" application
 */
public class ProtectShowLockedAdapter extends RecyclerView.Adapter<ProtectShowLockedHolder> {

    /**
     * The list is held by reference, not copied. Changes by the owner need a notify call before
     * RecyclerView sees them.
     */
    private final List<AppModel> apps;
    private Context context;
    private int listItemResource;
    private AppCompatActivity parentActivity;
    private ParentFragment parentFragment;

    /**
     * Constructor for ProtectShowLockedAdapter
     * @param context parent applications context
     * @param listItemResource layout file for item in the list -- allows user to switch list layouts without adapter code
     * @param apps list of possible installed applications
     * @param parentActivity parent activity
     * @param parentFragment parent fragment
     */
    public ProtectShowLockedAdapter(Context context, int listItemResource, List<AppModel> apps, AppCompatActivity parentActivity,
                                    ParentFragment parentFragment){
        this.apps = apps;
        this.context = context;
        this.listItemResource = listItemResource;
        this.parentActivity = parentActivity;
        this.parentFragment = parentFragment;
    }

    @Override
    public ProtectShowLockedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated unattached because RecyclerView adds it itself. Attaching it here
        // would fail when it is added.
        View view = LayoutInflater.from(parent.getContext()).inflate(listItemResource, parent, false);
        return new ProtectShowLockedHolder(context, view, parentActivity, parentFragment);
    }

    @Override
    public void onBindViewHolder(ProtectShowLockedHolder holder, int position) {
        // position is within apps.size() only as long as no change went unnotified.
        AppModel app = apps.get(position);
        holder.bindApp(app);
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

}
