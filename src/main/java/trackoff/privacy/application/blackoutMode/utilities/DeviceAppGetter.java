package trackoff.privacy.application.blackoutMode.utilities;

/**
 * Total Control's list of the device's apps, under this package's name.
 */
public class DeviceAppGetter extends trackoff.privacy.application.totalcontrol.utilities.DeviceAppGetter {
}
