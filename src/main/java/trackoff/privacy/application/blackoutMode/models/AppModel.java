/*
 * Holds one installed app's name, package name, icon and several boolean flags behind plain
 * getters and setters. Models sort by name, but equality and hashing depend only on the package
 * name, so the same package is one app whatever its flags.
 */
package trackoff.privacy.application.blackoutMode.models;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

public class AppModel implements Comparable<AppModel>{
  private String name;
  private String packageName;
  private boolean isSystemApp;
  private boolean locked;
  private boolean whitelisted;
  private boolean hasAltPass;
  private transient Drawable icon; //transient so the Drawable object isn't serialized
  private boolean hasTimedKickout;

  public AppModel() {
  }

  public AppModel(String name, String packageName, Drawable icon) {
    this.name = name;
    this.packageName = packageName;
    this.icon = icon;
  }

  public String getName() {
    return name;
  }

  public String getPackageName() {
    return packageName;
  }

  public Drawable getIcon() {
    return icon;
  }

  public void setIcon(Drawable icon) {
    this.icon = icon;
  }

  public void setIsSystemApp(boolean isSystemApp) {
    this.isSystemApp = isSystemApp;
  }

  public boolean getIsSystemApp() {
    return isSystemApp;
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
  }

  public boolean isLocked() {
    return locked;
  }

  public void setHasAltPass(boolean hasAltPass) {
    this.hasAltPass = hasAltPass;
  }

  public boolean hasAltPass() {
    return hasAltPass;
  }

  public void setWhitelisted(boolean whitelisted) {
    this.whitelisted = whitelisted;
  }

  public boolean isWhitelisted() {
    return whitelisted;
  }

  public void setHasTimedKickout(boolean hasTimedKickout) {
    this.hasTimedKickout = hasTimedKickout;
  }

  public boolean hasTimedKickout() {
    return hasTimedKickout;
  }

  /**
   * Orders by name with case-sensitive String ordering, so "Zebra" sorts before "apple"; a model
   * with a null name, as the no-arg constructor leaves it, throws NullPointerException here.
   */
  @Override
  public int compareTo(@NonNull AppModel o) {
    return name.compareTo(o.name);
  }

  @Override
  public boolean equals(Object obj) {
    // Only packageName decides equality; two models for one package with different locked or
    // whitelisted flags are still equal.
    if (obj instanceof AppModel){
      AppModel model = (AppModel) obj;
      if (getPackageName().equals(model.getPackageName())){
        return true;
      }
    }
    return false;
  }

  /**
   * Uses the package name's length, which stays consistent with equals because equal package names
   * have equal lengths; for example "com.a.b" hashes to 7, as does any other seven-character
   * package.
   */
  @Override
  public int hashCode() {
    return packageName.length();
  }
}
