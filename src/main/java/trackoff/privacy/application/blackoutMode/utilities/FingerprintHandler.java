package trackoff.privacy.application.blackoutMode.utilities;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Total Control's fingerprint listener for the block screen, under this package's name.
 */
public class FingerprintHandler extends trackoff.privacy.application.totalcontrol.utilities.FingerprintHandler {
    public FingerprintHandler(Context context, AnimationDrawable animation, TextView message, ImageView icon) {
        super(context, animation, message, icon);
    }
}
