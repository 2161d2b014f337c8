package trackoff.privacy.application.appcheckup.maindirectory;

import trackoff.privacy.application.appcheckup.R;

/**
 * Risk level of a permission. Its name is the risk text in permissions.xml, its weight is added
 * to an app's score (AppListItem bands: up to 25 green, up to 60 orange, above red), and its
 * background is the badge drawable of the permission row.
 */
public enum PermissionRisk {
    CRITICAL("#C62828", 20, R.drawable.rounded_text_red),
    HIGH("#EF6C00", 12, R.drawable.rounded_text_orange),
    MEDIUM("#F9A825", 6, R.drawable.rounded_text_yellow),
    MINOR("#1565C0", 3, R.drawable.rounded_text_blue),
    LOW("#2E7D32", 1, R.drawable.rounded_text_green);

    private final String color;
    private final int weight;
    private final int backgroundColor;

    PermissionRisk(String _color, int _weight, int _backgroundColor) {
        color = _color;
        weight = _weight;
        backgroundColor = _backgroundColor;
    }

    public String color() {
        return color;
    }

    public int weight() {
        return weight;
    }

    // drawable resource of the risk badge
    public int getBackgroundColor() {
        return backgroundColor;
    }
}
