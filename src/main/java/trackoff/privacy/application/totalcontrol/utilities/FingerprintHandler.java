package trackoff.privacy.application.totalcontrol.utilities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import trackoff.privacy.application.totalcontrol.R;

/**
 * Listens for a finger on the block screen. A recognised finger stops the animation and lets the
 * user through the way the passcode does (the block screen's task goes to the back); anything else
 * is told in the message line while the sensor keeps listening.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    protected final Context context;
    protected final AnimationDrawable animation;
    protected final TextView message;
    protected final ImageView icon;

    public FingerprintHandler(Context context, AnimationDrawable animation, TextView message, ImageView icon) {
        this.context = context;
        this.animation = animation;
        this.message = message;
        this.icon = icon;
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject, CancellationSignal cancellationSignal) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
            return;
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // The cancel that the block screen's onPause sends is no error to show.
        if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED)
            message.setText(errString);
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        message.setText(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        message.setText(R.string.fingerprint_not_recognised);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        animation.stop();
        icon.setImageDrawable(animation.getFrame(animation.getNumberOfFrames() / 2));
        ((Activity) context).moveTaskToBack(true);
    }
}
