/*
 * Shows the browser menu as a list or drop-down, one row per menu item, where an item can show a
 * checkbox bound to the request-desktop-site preference. Each row is built from the item's name,
 * and when the item asks for a checkbox, the box is set from the stored preference. Toggling the
 * box saves the new choice and a user-agent choice, then tells the tab listener so the current tab
 * can switch modes.
 */
package application.privacy.trackoff.browser.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import application.privacy.trackoff.browser.Models.BrowserMenuItem;
import application.privacy.trackoff.browser.NewTabs.TabUtilitiesListener;
import application.privacy.trackoff.browser.R;
import application.privacy.trackoff.browser.Utils.SharedInstance;

import java.util.List;

public class MenuItemListAdapter extends ArrayAdapter<BrowserMenuItem> implements CompoundButton.OnCheckedChangeListener {

    LayoutInflater inflater;
    private List<BrowserMenuItem> menuList;
    private Context mContext;
    /**
     * Overwritten each time a row is built, so it holds only the most recently built row's
     * checkbox.
     */
    private CheckBox menuItemcheckbox;
    private TabUtilitiesListener tabUtilitiesListener;

    public MenuItemListAdapter(Context context, int resource, List<BrowserMenuItem> objects, TabUtilitiesListener tabUtilitiesListener) {
        super(context, resource, objects);
        this.mContext = context;
        this.menuList = objects;
        this.tabUtilitiesListener = tabUtilitiesListener;
        this.inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    // Builds the row for a single menu item
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call; the passed-in convertView is not reused.
        convertView = inflater.inflate(R.layout.cell_browser_menu_item, parent, false);
        TextView menuItemName = (TextView) convertView.findViewById(R.id.menuItemName);
        menuItemcheckbox = (CheckBox) convertView.findViewById(R.id.menuItemcheckbox);
        BrowserMenuItem browserMenuItem = menuList.get(position);
        menuItemName.setText(browserMenuItem.getMenuName());
        boolean showCheckBox = browserMenuItem.isShowCheckBox();
        if (showCheckBox) {
            menuItemcheckbox.setVisibility(View.VISIBLE);
            // The stored preference, defaulting to false, decides the box's state each time the
            // row is drawn.
            boolean isDesktopSiteChecked = SharedInstance.getInstance().getRequestDesktopPrefs(getContext(), false);

            if(isDesktopSiteChecked){
                menuItemcheckbox.setChecked(true);
            }
            else{
                menuItemcheckbox.setChecked(false);
            }

        }
        // The listener is attached after setChecked, so setting the initial state here does not
        // save preferences or notify the tab.
        menuItemcheckbox.setOnCheckedChangeListener(this);


        return convertView;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        switch (compoundButton.getId()) {

            case R.id.menuItemcheckbox:
                // Checked stores desktop mode with user-agent choice 1; unchecked stores mobile
                // mode with choice 0.
                if(isChecked){
                    SharedInstance.getInstance().saveRequestDesktopPrefs(getContext(), true);
                    SharedInstance.getInstance().setUserAgentChoice(getContext(), 1);
                }
                else{
                    SharedInstance.getInstance().saveRequestDesktopPrefs(getContext(), false);
                    SharedInstance.getInstance().setUserAgentChoice(getContext(), 0);
                }

                // Called after both preferences are saved, so the listener sees the updated
                // values.
                tabUtilitiesListener.requestDesktopSite(isChecked);

                break;

        }


    }


}
