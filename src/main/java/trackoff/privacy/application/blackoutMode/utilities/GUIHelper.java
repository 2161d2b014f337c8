package trackoff.privacy.application.blackoutMode.utilities;

/**
 * Total Control's fromHtml, getDrawable and getColor helpers, under this package's name.
 */
public class GUIHelper extends trackoff.privacy.application.totalcontrol.utilities.GUIHelper {
}
