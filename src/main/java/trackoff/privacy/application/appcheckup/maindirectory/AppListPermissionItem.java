/*
 * Models one row under an app in the expandable list, or, when built with the two-argument
 * constructor, the package-name row that heads an app's children. The full constructor copies
 * color and weight from a PermissionRisk, and uses an empty color and zero weight when the risk is
 * null. compareTo gives Collections.sort its order: items with a null color first, then the rest
 * by descending weight.
 */
package trackoff.privacy.application.appcheckup.maindirectory;

import trackoff.privacy.application.appcheckup.R;

public class AppListPermissionItem implements Comparable<AppListPermissionItem> {
    public String title;
    public PermissionRisk Risk;
    public String desc;
    public String detailed_desc;
    /**
     * Color and weight are set from Risk only in the full constructor. setRisk and setColor do not
     * change weight.
     */
    private String color;
    private int weight;


    public AppListPermissionItem() {

    }

    // used to return name of the package
    public AppListPermissionItem(String _title, String _desc) {
        title = _title;
        desc = _desc;
    }


    @Override
    public String toString() {
        return "AppListPermissionItem{" +
                "title='" + title + '\'' +
                ", desc='" + desc + '\'' +
                ", detailed_desc='" + detailed_desc + '\'' +
                ", Risk='" + Risk + '\'' +
                ", color='" + color + '\'' +
                '}';
    }

    // full constructor for the permission item
    public AppListPermissionItem(String _title, PermissionRisk _Risk, String _desc, String _detailed_desc) {
        title = _title;
        Risk = _Risk;
        // With a null risk the color becomes "" rather than null, so an unknown permission sorts
        // among the others as weight 0, not first.
        if(_Risk != null) {
            color = Risk.color();
            weight = Risk.weight();
        } else {
            color = "";
            weight = 0;
        }
        desc = _desc;
        detailed_desc = _detailed_desc;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getWeight() {
        return weight;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDetailed_desc(String detailed_desc) {
        this.detailed_desc = detailed_desc;
    }

    public void setRisk(PermissionRisk Risk) {
        this.Risk = Risk;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Returns the enum constant name. AppPermissionsManager passes it to Enum.valueOf to rebuild
     * the risk.
     */
    public String getRisk() {
        return Risk == null ? "" : Risk.name();
    }

    public String getDetailed_desc() {
        return detailed_desc;
    }

    public String getDesc() {
        return desc;
    }

    public String getTitle() {
        return title;
    }

    public String getColor() {
        return color;
    }

    public int getBackgroundColor() {
        if (Risk == null || Risk.equals("")) {
            // Items without a risk, such as the package-name row, get the gray background.
            return R.drawable.rounded_text_gray;
        } else {
            return Risk.getBackgroundColor();
        }
    }

    // comparable is implemented for correct sorting my permission item
    @Override
    public int compareTo(AppListPermissionItem item) {
        if(color == null) {
            return -1;
        } else if (item.color == null) {
            return 1;
        } else if (weight == item.weight) {
            return 0;
        } else if (weight > item.weight) {
            return -1;
        } else {
            return 1;
        }
    }
}
