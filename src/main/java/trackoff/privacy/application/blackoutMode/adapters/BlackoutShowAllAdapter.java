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
import trackoff.privacy.application.blackoutMode.models.BlackoutShowAllHolder;

/**
 * Custom adapter for showing all installed applications in the "Show All" child fragment
 */
public class BlackoutShowAllAdapter extends RecyclerView.Adapter<BlackoutShowAllHolder> {

    /**
     * The list is kept by reference, not copied. Every count and bind reads it live, so the owner
     * must call a notify method after changing it.
     */
    private final List<AppModel> allApps;
    private Context context;
    private int listItemResource;
    private AppCompatActivity parentActivity;
    private ParentFragment parentFragment;

    /**
     * Constructor for BlackoutShowAllAdapter
     * @param context parent applications context
     * @param listItemResource layout file for item in the list -- allows user to switch list layouts without adapter code
     * @param allApps list of possible installed applications
     * @param parentActivity parent activity
     * @param parentFragment parent fragment
     */
    public BlackoutShowAllAdapter(Context context, int listItemResource, List<AppModel> allApps, AppCompatActivity parentActivity,
                                  ParentFragment parentFragment){
        this.allApps = allApps;
        this.context = context;
        this.listItemResource = listItemResource;
        this.parentActivity = parentActivity;
        this.parentFragment = parentFragment;
    }

    @Override
    public BlackoutShowAllHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the parent's layout params still apply while RecyclerView adds
        // the row itself. Passing true would attach the row twice and fail.
        View view = LayoutInflater.from(parent.getContext()).inflate(listItemResource, parent, false);
        return new BlackoutShowAllHolder(context, view, parentActivity, parentFragment);
    }

    @Override
    public void onBindViewHolder(BlackoutShowAllHolder holder, int position) {
        // position is below getItemCount() as long as no change to the list went unnotified.
        AppModel app = allApps.get(position);
        holder.bindApp(app);
    }

    @Override
    public int getItemCount() {
        return allApps.size();
    }

}
