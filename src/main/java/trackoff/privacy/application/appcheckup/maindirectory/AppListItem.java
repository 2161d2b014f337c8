package trackoff.privacy.application.appcheckup.maindirectory;

import android.graphics.drawable.Drawable;

import java.util.Comparator;

import trackoff.privacy.application.appcheckup.R;

/**
 * One row of the main app list. weight holds the summed risk weight of the app's granted
 * permissions, not a count.
 */
public class AppListItem {
    private Drawable icon;
    private String title;
    private int weight;
    private int currArrow;


    // 2 comparators used for alphabetical and severity sorting of the main list

    public static Comparator<AppListItem> AppListItemNameComparator  = new Comparator<AppListItem>() {
        @Override
        public int compare(AppListItem item, AppListItem other) {
            // Upper-casing both titles makes the order ignore case, so "maps" and "Maps" compare
            // equal.
            String name1 = item.getTitle().toUpperCase();
            String name2 = other.getTitle().toUpperCase();
            return name1.compareTo(name2);
        }
    };

    /**
     * The comparison is reversed so the highest weight comes first. Equal weights return 0, so
     * Collections.sort keeps their earlier order.
     */
    public static Comparator<AppListItem> AppListItemPermissionsComparator  = new Comparator<AppListItem>() {
        @Override
        public int compare(AppListItem item, AppListItem other) {
            int weight1 = item.getWeight();
            int weight2 = other.getWeight();
            if (weight1 < weight2)
                return 1;
            else if (weight1 > weight2)
                return -1;
            else
                return 0;
        }
    };


    public AppListItem(Drawable _icon, String _title, int _weight) {
        super();
        icon = _icon;
        weight = _weight;
        title = _title;
        currArrow = 0;
    }

    public Drawable getIcon() {
        return icon;
    }
    public String getTitle() {
        return title;
    }
    public int getWeight() { return weight; }


    // return the neccessary form of an image, from the integer values
    public int getColor() {
        // The bands are 0 to 25 green, 26 to 60 orange, and above 60 red. getWeightVisual and both
        // arrow methods use the same limits, so change them together.
        if(weight <= 25) {
            return R.color.app_list_green;
        } else if(weight <= 60) {
            return R.color.app_list_orange;
        } else {
            return R.color.app_list_red;
        }
    }

    public int getWeightVisual() {
        if(weight <= 25) {
            return R.drawable.app_list_check;
        } else if(weight <= 60) {
            return R.drawable.app_list_question;
        } else {
            return R.drawable.app_list_alert;
        }
    }

    /**
     * Resets the arrow to the right-pointing one for the item's band.
     */
    public int setArrowRight() {
        if(weight <= 25) {
           currArrow = R.drawable.arrow_green;
        } else if(weight <= 60) {
            currArrow = R.drawable.arrow_orange;
        } else {
            currArrow = R.drawable.arrow_red;
        }
        return currArrow;
    }

    /**
     * Toggles between the right and down arrows within the band. Any other current value,
     * including the initial 0, becomes the right arrow.
     */
    public int setArrow() {
        if(weight <= 25) {
            if(currArrow == R.drawable.arrow_green)
                currArrow = R.drawable.arrow_green_down;
            else
                currArrow = R.drawable.arrow_green;
        } else if(weight <= 60) {
            if(currArrow == R.drawable.arrow_orange)
                currArrow = R.drawable.arrow_orange_down;
            else
                currArrow = R.drawable.arrow_orange;
        } else {
            if(currArrow == R.drawable.arrow_red)
                currArrow = R.drawable.arrow_red_down;
            else
                currArrow = R.drawable.arrow_red;
        }
        return currArrow;
    }
}
