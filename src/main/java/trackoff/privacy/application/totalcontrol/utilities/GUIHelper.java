package trackoff.privacy.application.totalcontrol.utilities;

/**
 * The same fromHtml, getDrawable and getColor helpers as App Checkup's; this package reaches them
 * under its own name.
 */
public class GUIHelper extends trackoff.privacy.application.appcheckup.utilities.GUIHelper {
}
