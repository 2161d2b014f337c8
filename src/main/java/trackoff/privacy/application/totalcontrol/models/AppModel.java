package trackoff.privacy.application.totalcontrol.models;

import android.graphics.drawable.Drawable;

/**
 * AppModel
 *
 * This is the top level implementation of an allowable app.
 */

public class AppModel implements Comparable<AppModel> {

    /* App name */
    private String name;

    /* Package name */
    private String packageName;

    /* App icon */
    private transient Drawable icon;

    /* Whether or not this app is protected */
    private boolean locked;

    /* Whether or not this app has an alternative passcode */
    private boolean hasAltPass;

    /* Whether or not this app is excluded by the kickout func */
    private boolean whitelisted;

    /* If this app has a timed lockout associated with it */
    private boolean hasTimedKickout;

    /* If this app is a system app or not */
    private boolean isSystemApp;

    /**
     * Leaves every field at its default, so name and packageName stay null; compareTo, equals and
     * hashCode throw NullPointerException on such an instance until those fields are filled in.
     */
    public AppModel() { }

    /**
     * Constructor for AppModel.
     *
     * @param name name of the parent app
     * @param packageName package name of the parent app
     * @param icon application icon
     */
    public AppModel(String name, String packageName, Drawable icon) {
        this.name = name;
        this.packageName = packageName;
        // The icon field is transient, so serializers that honour the keyword skip it, and a
        // restored model has no icon until setIcon is called.
        this.icon = icon;
    }

    /**
     * Returns the app name.
     *
     * @return the app name
     */
    public String getName() { return name; }

    /**
     * Returns the package name.
     *
     * @return the package name
     */
    public String getPackageName() { return packageName; }

    /**
     * Returns the app icon.
     *
     * @return the app icon
     */
    public Drawable getIcon() { return icon; }

    /**
     * Sets the icon to iconD.
     *
     * @param iconD Icon to that's loaded
     */
    public void setIcon(Drawable iconD) { icon = iconD; }

    /**
     * Sets if this App is a system app.
     *
     * @param value if it's a system app or not
     */
    public void setIsSystemApp(boolean value) { this.isSystemApp = value; }

    /**
     * Returns whether or not this app is a system app.
     *
     * @return whether or not this app is a system app
     */
    public boolean getIsSystemApp() { return isSystemApp; }

    /**
     * Sets this apps locked value.
     *
     * @param value set this apps locked variable
     */
    public void setLocked(boolean value) { this.locked = value; }

    /**
     * Returns this app's locked value.
     *
     * @return this app's locked value
     */
    public boolean isLocked() { return locked; }

    /**
     * Sets whether or not this app has an alternative
     * password.
     *
     * @param value the alternative password value
     */
    public void setHasAltPass(boolean value) { this.hasAltPass = value; }

    /**
     * Returns whether or not this app has an
     * alternative password.
     *
     * @return returns whether or not it has an alt pass
     */
    public boolean hasAltPass() { return this.hasAltPass; }

    /**
     * Sets whether or not this app is whitelisted.
     *
     * @param value sets the whitelisted value
     */
    public void setWhitelisted(boolean value) { this.whitelisted = value; }

    /**
     * Returns if this app is whitelisted or not.
     *
     * @return if this app is whitelisted or not
     */
    public boolean isWhitelisted() { return this.whitelisted; }

    /**
     * Sets whether or not this is a time based kickout app.
     *
     * @param value sets the hasTimedKickout value
     */
    public void setHasTimedKickout(boolean value) { this.hasTimedKickout = value; }

    /**
     * Returns if this app is time based kickout locked.
     *
     * @return if this app is time based kickout locked
     */

    public boolean hasTimedKickout() { return this.hasTimedKickout; }

    /* Compares app names */
    @Override
    public int compareTo(AppModel model) {
        // Orders by display name using String.compareTo, which is case-sensitive: "Zoom" sorts
        // before "apple". This ordering ignores packageName, so it does not agree with equals.
        return name.compareTo(model.name);
    }

    /* Compares this to another AppModel */
    @Override
    public boolean equals(Object o) {
        if(o instanceof AppModel) {
            AppModel that = (AppModel) o;
            // Two models are equal whenever their package names match, regardless of name, icon or
            // flags.
            if(this.getPackageName().equals(that.getPackageName())) { return true; }
        }
        return false;
    }

    /* Hash code is the package name length */
    @Override
    public int hashCode() {
        // Equal package names have equal lengths, so this stays consistent with equals. Every
        // package of the same length shares a hash, e.g. "com.a.b" and "com.x.y" both give 7.
        return packageName.length();
    }
}
