/*
 * Feeds an expandable list in which each group is an app and its children are a settings row
 * followed by that app's permission rows. Group rows come from a header list and child rows from a
 * map keyed by each header's title; refresh fills both from the permissions manager, and the list
 * view reads them through the adapter callbacks. The first child of every group is a button that
 * walks the user through a three-screen tutorial on its first-ever press, then opens the system
 * app-details page, and on later presses opens that page directly. Rows of the first group are
 * handed to the hosting activity to anchor its tour guides, so the activity passed in must be an
 * AppListActivity, because several methods cast it.
 */
package trackoff.privacy.application.appcheckup.maindirectory;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import trackoff.privacy.application.appcheckup.R;
import trackoff.privacy.application.appcheckup.utilities.GUIHelper;

public class AppExpandableListAdapter extends BaseExpandableListAdapter {

    private List<AppListItem> _listDataHeader; // header items
    // child permission items keyed by header title
    private HashMap<String, List<AppListPermissionItem>> _listDataChild;
    /**
     * Source of fresh header and child data for refresh; the adapter never builds the data itself.
     */
    private AppPermissionsManager apm;
    private Activity mActivity;
    /**
     * Backs the one-time tutorial flag "showTutorials", read and cleared by the settings button in
     * getChildView.
     */
    private final SharedPreferences prefs;


    public AppExpandableListAdapter(List<AppListItem> listDataHeader,
                                    HashMap<String, List<AppListPermissionItem>> listChildData, AppPermissionsManager apm, Activity mActivity) {
        // Both collections are kept by reference, not copied, so refresh rewrites the very objects
        // the caller passed in.
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this.apm = apm;
        this.mActivity = mActivity;
        prefs = mActivity.getSharedPreferences(
                "TrackOFF AppCheckup", Context.MODE_PRIVATE);
    }

    public void refresh(){
        // The manager must refresh first so that the two getters that follow return the new data
        // and not the old.
        apm.refresh();
        _listDataHeader.clear();
       _listDataHeader.addAll(apm.getListDataHeader());
       // Clearing before putAll drops apps that have disappeared; putAll alone would leave their
       // stale entries in the map.
       _listDataChild.clear();
       _listDataChild.putAll(apm.getListDataChild());

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Precondition: every header title must be a key in the child map, or get returns null and
        // this line throws a NullPointerException; the same applies to getChildrenCount.
        return this._listDataChild.get(this.getGroupAppListItem(groupPosition).getTitle())
                .get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are only unique within one group and shift whenever refresh reorders the data, which
        // is why hasStableIds returns false.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this.getGroupAppListItem(groupPosition).getTitle())
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    public AppListItem getGroupAppListItem(int groupPosition) {
        return (AppListItem) this.getGroup(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }


    /**
     * Builds three chained dialogs up front, wires each button to show its neighbour, and shows
     * only the first. None of them can be cancelled by back or outside touch, and the first has
     * only Next, so the only way out is Done on the third, which opens the app's settings.
     */
    private void showTutorialDialog(final String childTitle) {
        ((AppListActivity) mActivity).cleanUpTourGuides();

        // Both arrays need at least three entries, as indexes 0 to 2 are read below; fewer throw
        // IndexOutOfBoundsException.
        List<String> titles = Arrays.asList(mActivity.getResources().getStringArray(R.array.app_list_settings_tutorial_titles));
        List<String> contents = Arrays.asList(mActivity.getResources().getStringArray(R.array.app_list_settings_tutorial_contents));


        final AlertDialog settingsScreen1 = new AlertDialog.Builder(mActivity).create();
        settingsScreen1.setCancelable(false);
        settingsScreen1.setCanceledOnTouchOutside(false);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View screen1View = inflater.inflate(R.layout.app_list_settings_tutorial, null);
        settingsScreen1.setView(screen1View);
        // The title feature must be requested before the dialog is shown; requesting it afterwards
        // is not allowed.
        settingsScreen1.requestWindowFeature(Window.FEATURE_NO_TITLE);


        final AlertDialog settingsScreen2 = new AlertDialog.Builder(mActivity).create();
        settingsScreen2.setCancelable(false);
        settingsScreen2.setCanceledOnTouchOutside(false);
        View screen2View = inflater.inflate(R.layout.app_list_settings_tutorial2, null);
        settingsScreen2.setView(screen2View);
        settingsScreen2.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The third screen uses no custom layout; its title and message come from the standard
        // setTitle and setMessage.
        final AlertDialog settingsScreen3 = new AlertDialog.Builder(mActivity).create();
        settingsScreen3.setCancelable(false);
        settingsScreen3.setCanceledOnTouchOutside(false);


        ImageView screenshot1 = (ImageView) screen1View.findViewById(R.id.app_list_tutorial_screenshot);
        TextView title1 = (TextView) screen1View.findViewById(R.id.app_list_tutorial_title);
        TextView content1 = (TextView) screen1View.findViewById(R.id.app_list_tutorial_content);

        ImageView screenshot2 = (ImageView) screen2View.findViewById(R.id.app_list_tutorial_screenshot);
        TextView title2 = (TextView) screen2View.findViewById(R.id.app_list_tutorial_title);
        TextView content2 = (TextView) screen2View.findViewById(R.id.app_list_tutorial_content);

        title1.setText(AppListActivity.fromHtml(titles.get(0)));
        content1.setText(AppListActivity.fromHtml(contents.get(0)));

        title2.setText(AppListActivity.fromHtml(titles.get(1)));
        content2.setText(AppListActivity.fromHtml(contents.get(1)));

        settingsScreen3.setTitle(AppListActivity.fromHtml(titles.get(2)));
        settingsScreen3.setMessage(AppListActivity.fromHtml(contents.get(2)));


        settingsScreen1.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getResources().getString(R.string.app_list_next), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An AlertDialog button dismisses its own dialog after this listener runs, so at
                // most one tutorial screen is visible at a time.
                settingsScreen2.show();
            }
        });

        settingsScreen2.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getResources().getString(R.string.app_list_next), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                settingsScreen3.show();
            }
        });
        settingsScreen2.setButton(AlertDialog.BUTTON_NEUTRAL, mActivity.getResources().getString(R.string.app_list_back), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                settingsScreen1.show();
            }
        });

        settingsScreen3.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getResources().getString(R.string.app_list_done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openSettingsOf(childTitle);
            }
        });

        settingsScreen3.setButton(AlertDialog.BUTTON_NEUTRAL, mActivity.getResources().getString(R.string.app_list_back), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                settingsScreen2.show();
            }
        });

        settingsScreen1.show();
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // Position 0 of every group is the settings row and every later position is a permission
        // row; each uses a different layout.
        final AppListPermissionItem child = (AppListPermissionItem) this.getChild(groupPosition, childPosition);
        final String childTitle = child.getTitle();
        Log.d("EXPANDABLE", childTitle);

        View row;
        if (childPosition == 0) {
            // A fresh row is inflated on every call and convertView is ignored, so a recycled
            // permission row is never reused for a settings row or the reverse.
            LayoutInflater inflater = (LayoutInflater) this.mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            row = inflater.inflate(R.layout.app_list_item_settings, null);
            Button settings = ((Button) row.findViewById(R.id.app_settings_btn));
            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the tutorial is shown only on the first use
                    if (prefs.getBoolean("showTutorials", true)) {
                        prefs.edit().putBoolean("showTutorials", false).apply();
                        // The flag is cleared before the tutorial is shown, so it appears at most
                        // once even if the user never reaches Done.
                        showTutorialDialog(childTitle);
                    } else {
                        // The row's title is used as the package name, so the item at position 0
                        // must carry a package name as its title.
                        openSettingsOf(childTitle);
                    }
                }
            });

            // Only the first app's settings row is given to the activity to anchor its tour guide.
            if (groupPosition == 0)
                ((AppListActivity) mActivity).setTutorialViewsForChildSettings(row);
        } else {
            child.getDesc();
            String risk = child.getRisk();

            // Known codes are swapped for localised labels; any other value, including null, is
            // shown as it is. For example "HIGH" becomes the text of app_checkup_risk_high, while
            // an unknown code such as "SEVERE" stays "SEVERE".
            if (risk != null && risk.equals("CRITICAL")) {
                risk = this.mActivity.getResources().getString(R.string.app_checkup_risk_critical);

            } else if (risk != null && risk.equals("HIGH")) {
                risk = this.mActivity.getResources().getString(R.string.app_checkup_risk_high);
            } else if (risk != null && risk.equals("MEDIUM")) {
                risk = this.mActivity.getResources().getString(R.string.app_checkup_risk_medium);
            } else if (risk != null && risk.equals("MINOR")) {
                risk = this.mActivity.getResources().getString(R.string.app_checkup_risk_minor);
            } else if (risk != null && risk.equals("LOW")) {
                risk = this.mActivity.getResources().getString(R.string.app_checkup_risk_low);
            }
            String detailed_description = child.getDetailed_desc();

            LayoutInflater inflater = (LayoutInflater) this.mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.app_list_child_item, null);

            TextView childText = (TextView) row
                    .findViewById(R.id.app_perm_description);
            childText.setText(childTitle);
            TextView riskView = (TextView) row
                    .findViewById(R.id.app_perm_risk);
            riskView.setText(risk);
            riskView.setTextColor(GUIHelper.getColor(mActivity.getApplicationContext(), R.color.white));
            // The item supplies a resource id, so the badge background is set as a resource, not
            // as a colour value.
            riskView.setBackgroundResource(child.getBackgroundColor());

            TextView description_view = (TextView) row.findViewById(R.id.app_perm_detailed_description);
            description_view.setText(detailed_description);
            // A null or empty detailed description also marks the risk as unknown, overriding
            // whatever label was chosen above.
            if (child.getDetailed_desc() == null || child.getDetailed_desc().equals("")) {
                description_view.setText(R.string.app_checkup_default_desc);
                riskView.setText(R.string.app_checkup_risk_unknown);
            }

            // Position 1 is the first permission row, which anchors the activity's tour guide for
            // permissions.
            if (groupPosition == 0 && childPosition == 1)
                ((AppListActivity) mActivity).setTutorialViewsForChild(row);
        }

        // Colours alternate by position within the group: the settings row at 0 gets the even
        // colour, the first permission row at 1 the odd one, and so on.
        if (childPosition % 2 == 0) {
            row.setBackgroundColor(GUIHelper.getColor(mActivity.getApplicationContext(), R.color.app_list_perm_even));
        } else {
            row.setBackgroundColor(GUIHelper.getColor(mActivity.getApplicationContext(), R.color.app_list_perm_odd));
        }

        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        AppListItem listItem = this.getGroupAppListItem(groupPosition);
        String lblListHeader = listItem.getTitle();
        Drawable icon = listItem.getIcon();

        // Every group row uses the same layout, so a recycled view can be reused as is; every
        // field is overwritten below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.app_list_item, null);
        }


        TextView titleView = (TextView) convertView.findViewById(R.id.txtTitle);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setText(lblListHeader);

        ImageView appIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
        appIcon.setImageDrawable(icon);


        TextView weightText = (TextView) convertView.findViewById(R.id.weightTxt);
        // The number shown is the app's permission weight, and its colour comes from the item.
        weightText.setText(Integer.toString(listItem.getWeight()));
        weightText.setTextColor(GUIHelper.getColor(mActivity.getApplicationContext(), listItem.getColor()));

        ((AppListActivity) mActivity).setCurrentAdapter(this);

        ImageView appWeightVisual = (ImageView) convertView.findViewById(R.id.app_weight_visual);
        appWeightVisual.setImageResource(listItem.getWeightVisual());

        // The first group's weight text, weight image and row are handed to the activity for its
        // tour guide.
        if (groupPosition == 0)
            ((AppListActivity) mActivity).setTutorialViewsForGroup(weightText, appWeightVisual, convertView);


        ImageView arrow = (ImageView) convertView.findViewById(R.id.app_arrow);
        // The right-pointing arrow is set first so a recycled view from an expanded group does not
        // keep its expanded arrow; it is then replaced when this group is expanded.
        arrow.setImageResource(listItem.setArrowRight());

        if (isExpanded)
            arrow.setImageResource(listItem.setArrow());

        return convertView;
    }


    /**
     * Opens the system app-details screen for the given package, for example "com.example.app"
     * becomes the URI "package:com.example.app". The new-task flag starts it as its own task, and
     * the exclude flag keeps that screen out of the recents list.
     */
    public void openSettingsOf(String packageName) {
        ((AppListActivity) mActivity).cleanUpTourGuides();

        Log.d("PACKAGE NAME", packageName);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        mActivity.startActivity(intent);
    }


    @Override
    public boolean hasStableIds() {
        return false;
    }

}
