/*
 * Holds a menu label and one boolean. setChecked overwrites the flag given to the constructor, so
 * isShowCheckBox then reports the checked state.
 */
package application.privacy.trackoff.browser.Models;

public class BrowserMenuItem {

    private String menuName;
    private boolean showCheckBox;

    public BrowserMenuItem(String menuName, boolean showCheckBox) {
        this.menuName = menuName;
        this.showCheckBox = showCheckBox;
    }

    public String getMenuName() {
        return menuName;
    }

    public boolean isShowCheckBox() {
        return showCheckBox;
    }

    public void setChecked(boolean isChecked) {
        this.showCheckBox = isChecked;
    }

}
