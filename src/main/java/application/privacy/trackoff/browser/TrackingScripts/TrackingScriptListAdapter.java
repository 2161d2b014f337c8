/*
 * Feeds stored tracking scripts to an ExpandableListView: each script is a group row showing its
 * URL and a coloured warning icon, and each group has one child row showing the script's tracking
 * score. Group rows are inflated once and then reused, with bindViews building a ScriptHolder
 * stored as the row's tag and bindData filling it for the current position. The list passed to the
 * constructor is kept by reference, not copied, and every method indexes straight into it.
 */
package application.privacy.trackoff.browser.TrackingScripts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import application.privacy.trackoff.browser.Application.TrackOffApplication;
import application.privacy.trackoff.browser.R;
import application.privacy.trackoff.browser.bookmarks.DaoSession;

import java.util.ArrayList;

public class TrackingScriptListAdapter extends BaseExpandableListAdapter {

    private ArrayList<TrackingJSScript> trackedScriptList;
    private Context context;
    private DaoSession daoSession;
    LayoutInflater inflater;
    private TextView weightTextView;

    public TrackingScriptListAdapter(Context context, ArrayList<TrackingJSScript> trackedScriptList) {
        this.trackedScriptList = trackedScriptList;
        this.context = context;
        this.daoSession = TrackOffApplication.getInstance().getDaoSession();
    }


    @Override
    public int getGroupCount() {
        // One group per stored script; the list must not be null.
        return trackedScriptList.size();
    }

    @Override
    public int getChildrenCount(int i) {
        // Every script has exactly one child, the score line.
        return 1;
    }

    @Override
    public Object getGroup(int i) {
        return trackedScriptList.get(i);
    }

    @Override
    public Object getChild(int i, int i1) {
        // The child object is the score, boxed as an Integer.
        return trackedScriptList.get(i).getTrackingScore();
    }

    @Override
    public long getGroupId(int i) {
        // Ids are plain positions; hasStableIds returning false tells the list view they may
        // change when the data does.
        return i;
    }

    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int position, boolean b, View view, ViewGroup viewGroup) {

        View groupView = view;
        ScriptHolder holder;
        TrackingJSScript scriptDef = trackedScriptList.get(position);
        // A null view means no recycled row is available, so a new one is inflated and tagged;
        // otherwise the holder comes from the tag set in bindViews.
        if (groupView == null) {
            holder = new ScriptHolder();
            groupView = bindViews(holder);
        }else {
            holder = (ScriptHolder) groupView.getTag();
        }

        bindData(scriptDef, holder, position);
        return groupView;
    }

    @Override
    public View getChildView(int groupPosition, int i1, boolean b, View view, ViewGroup viewGroup) {

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the list view supplies the layout parameters when it
            // adds the row.
            view = inflater.inflate(R.layout.script_list_child_item, null);
        }
        int scoreValue = trackedScriptList.get(groupPosition).getTrackingScore();
        weightTextView = (TextView) view
                .findViewById(R.id.expandedListItem);
        // For a score of 72 the text is the threat-level string, a space, then 72.
        weightTextView.setText(context.getResources().getString(R.string.tracking_threat_level) + " " + scoreValue);
        return view;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    private void bindData(TrackingJSScript tracking_script, ScriptHolder holder, int position) {
        if (tracking_script != null) {
            // An empty URL leaves the text view as it was.
            if (!tracking_script.getScriptJSURl().isEmpty()) {
                holder.scriptName.setText(tracking_script.getScriptJSURl());
            }
            // Example: 72 falls in 66 to 80 and gets the medium colour, 90 gets high, and a score
            // under 50 matches no branch, so no filter is set.
            int scoreValue = trackedScriptList.get(position).getTrackingScore();
            // Colour the icon by threat level: low 50-65, medium 66-80, high 81 and above
            if(scoreValue >= 50 && scoreValue <= 65) {
                holder.script_error_image_view.setColorFilter(context.getResources().getColor(R.color.tracking_script_low));
            }else if(scoreValue >= 66 && scoreValue <= 80) {
                holder.script_error_image_view.setColorFilter(context.getResources().getColor(R.color.tracking_script_medium));
            }else if(scoreValue >= 81) {
                holder.script_error_image_view.setColorFilter(context.getResources().getColor(R.color.tracking_script_high));
            }
        }
    }
    private View bindViews(ScriptHolder holder) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the list view attaches the row when it displays it.
        View groupView = inflater.inflate(R.layout.script_tracking_url_list_item,
                null);
        holder.scriptName = (TextView) groupView.findViewById(R.id.script_url_text_view);
        holder.script_error_image_view = (ImageView) groupView.findViewById(R.id.script_error_image_view);
        // The holder is stored as the tag so getGroupView can reuse these lookups when the row is
        // recycled.
        groupView.setTag(holder);
        return groupView;
    }

    /**
     * Holds a group row's URL text view and icon so findViewById runs once per inflated row rather
     * than on every bind.
     */
    public static class ScriptHolder {
        TextView scriptName;
        ImageView script_error_image_view;
    }

}
