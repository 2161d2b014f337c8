/*
 * Locks the app named in the intent extras behind either a fingerprint or a four-digit passcode,
 * choosing between them by the "TotalControl_ProtectMode_Unlock_Method" value in
 * SecurePreferences. For fingerprint unlock on API 23 (M) or later, onCreate creates an AES key in
 * the Android Keystore that needs user authentication, initialises a cipher with it, and gives the
 * cipher to FingerprintHandler to listen. onPause cancels that listening, and onResume restarts it
 * with a fresh signal and cipher. For passcode unlock, a TextWatcher maps the typed length onto
 * four indicator dots and, at four characters, compares the text with the saved passcode.
 */
package trackoff.privacy.application.blackoutMode.screens;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Vibrator;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import trackoff.privacy.application.blackoutMode.Home.HomeScreen;
import trackoff.privacy.application.blackoutMode.R;
import trackoff.privacy.application.blackoutMode.utilities.FingerprintHandler;
import trackoff.privacy.application.blackoutMode.utilities.GUIHelper;

public class ProtectModeBlockApp extends AppCompatActivity {

    /**
     * Loaded in generateKey and read again in cipherInit, so generateKey must run before the first
     * cipherInit call, or this field is still null there.
     */
    KeyStore keyStore;
    KeyGenerator keyGenerator;
    /**
     * Replaced on every cipherInit call. The instance wrapped in each CryptoObject is the one tied
     * to that round of fingerprint listening.
     */
    Cipher cipher;
    /**
     * Non-null only in fingerprint mode on API 23 or later, after cipherInit succeeded. It is
     * created together with helper, so onResume can rely on helper whenever this field is set.
     */
    CancellationSignal cancellationSignal;
    FingerprintHandler helper;
    /**
     * Set only in the fingerprint branch and left null otherwise, which onWindowFocusChanged
     * checks before starting it.
     */
    AnimationDrawable animationDrawable;

    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bm_block_app_protect_mode);

        // These preferences hold both the unlock method and the saved passcode read below.
        prefs = new SecurePreferences(getApplicationContext(), HomeScreen.CHANGE_THIS_KEY, "TrackOFF_TotalControl.secure");

        ActionBar bar = getSupportActionBar();
        if (bar != null) bar.hide();

        final PackageManager pm = this.getPackageManager();
        final String packageName = getIntent().getStringExtra("AppPackage");

        // The label shown comes from the "AppName" extra; the package name is used only to look up
        // the icon.
        final String appName = getIntent().getStringExtra("AppName");

        ImageView icon = (ImageView) findViewById(R.id.block_app_protect_icon);
        TextView name = (TextView) findViewById(R.id.block_app_protect_name);
        final TextView msg = (TextView) findViewById(R.id.block_app_protect_company);
        final ImageView fingerprint = (ImageView) findViewById(R.id.block_app_fingerprint);
        final TextView passcode = (TextView) findViewById(R.id.passcode);
        final Button enterPasscodeBtn = (Button) findViewById(R.id.block_app_enter_passcode);
        final LinearLayout passcodeEntryLayout = (LinearLayout) findViewById(R.id.passcode_entry_layout);

        // An unknown package leaves the layout's default icon in place.
        try {
            icon.setImageDrawable(pm.getApplicationIcon(packageName));
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        name.setText(appName);

        // Any other value, including the empty default when nothing is stored, matches neither
        // branch. The layout then stays as inflated, and no unlock listener is attached.
        String unlock_method = prefs.getString("TotalControl_ProtectMode_Unlock_Method", "");

        if (unlock_method.equals("fingerprint")) {
            passcodeEntryLayout.setVisibility(View.GONE);
            passcode.setVisibility(View.GONE);
            enterPasscodeBtn.setVisibility(View.GONE);

            // Thirteen frames of 85 ms each step the icon from 2 up to 8 and back to 2, so one
            // pass takes 1105 ms, and setOneShot(false) loops it. Playback is started in
            // onWindowFocusChanged.
            animationDrawable = new AnimationDrawable();
            animationDrawable.addFrame(GUIHelper.getDrawable(ProtectModeBlockApp.this, R.drawable.tc_fingerprint_icon2), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(ProtectModeBlockApp.this,R.drawable.tc_fingerprint_icon3), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(ProtectModeBlockApp.this,R.drawable.tc_fingerprint_icon4), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(ProtectModeBlockApp.this,R.drawable.tc_fingerprint_icon5), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(ProtectModeBlockApp.this,R.drawable.tc_fingerprint_icon6), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(ProtectModeBlockApp.this,R.drawable.tc_fingerprint_icon7), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(ProtectModeBlockApp.this,R.drawable.tc_fingerprint_icon8), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(ProtectModeBlockApp.this,R.drawable.tc_fingerprint_icon7), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(ProtectModeBlockApp.this,R.drawable.tc_fingerprint_icon6), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(ProtectModeBlockApp.this,R.drawable.tc_fingerprint_icon5), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(ProtectModeBlockApp.this,R.drawable.tc_fingerprint_icon4), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(ProtectModeBlockApp.this,R.drawable.tc_fingerprint_icon3), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(ProtectModeBlockApp.this,R.drawable.tc_fingerprint_icon2), 85);
            animationDrawable.setOneShot(false);
            fingerprint.setImageDrawable(animationDrawable);

            // FingerprintManager and KeyGenParameterSpec exist only from API 23, so older devices
            // get only a notice and no unlock listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Runs on every creation.
                generateKey();
                // A false return, meaning the key was permanently invalidated, leaves no listener
                // running and cancellationSignal null, so onPause and onResume then do nothing.
                if (cipherInit()) {
                    FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                    // Wrapping the cipher ties the fingerprint match to the authentication-bound
                    // key. The handler also receives the animation, the message view and the icon
                    // view.
                    FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                    helper = new FingerprintHandler(this, animationDrawable, msg, fingerprint);
                    cancellationSignal = new CancellationSignal();
                    helper.startAuth(fingerprintManager, cryptoObject, cancellationSignal);
                }
            } else {
                final View v = findViewById(android.R.id.content);
                Snackbar.make(v, "Device must be upgraded to Marshmallow to use Fingerprint Authentication", Snackbar.LENGTH_LONG).show();
            }
        }
        else if (unlock_method.equals("passcode")) {
            final ProtectModeBlockApp currAct = ProtectModeBlockApp.this;
            // Read once per creation of this screen.
            final String passcodeSaved = prefs.getString("TotalControl_ProtectMode_Saved_Passcode", "");
            fingerprint.setVisibility(View.GONE);

            final ImageView entry1 = (ImageView) findViewById(R.id.passcode_entry_1);
            final ImageView entry2 = (ImageView) findViewById(R.id.passcode_entry_2);
            final ImageView entry3 = (ImageView) findViewById(R.id.passcode_entry_3);
            final ImageView entry4 = (ImageView) findViewById(R.id.passcode_entry_4);

            // Played on a dot that just became filled: alpha rises from 0.5 to 1 over 250 ms.
            final AlphaAnimation flashAnimation = new AlphaAnimation(0.5F, 1.0F);
            flashAnimation.setDuration(250);
            flashAnimation.setRepeatCount(0);

            // Played on a dot that just became empty: a faster 100 ms rise from 0.25.
            final AlphaAnimation flashAnimationEmpty = new AlphaAnimation(0.25F, 1.0F);
            flashAnimationEmpty.setDuration(100);
            flashAnimationEmpty.setRepeatCount(0);

            // Moves the dot row from 20 px to -20 px over 50 ms. setRepeatCount(3) plays it four
            // times, 200 ms in all.
            final TranslateAnimation shakeAnimation = new TranslateAnimation(20f, -20f,0f, 0f);
            shakeAnimation.setDuration(50);
            shakeAnimation.setRepeatCount(3);

            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            enterPasscodeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // SHOW_IMPLICIT asks for the soft keyboard for the passcode field without
                    // forcing it.
                    imm.showSoftInput(passcode, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            passcode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each length sets the dot at that position and the one after it, so typing or
                    // deleting one character at a time passes through every case in order. The
                    // constant-state checks skip re-setting, and re-flashing, a dot already in the
                    // wanted state. For example, going from 2 characters back to 1 leaves dot 1
                    // filled without a flash and empties dot 2 with one. Lengths above four match
                    // no case.
                    switch (s.length()) {
                        // Only dot 1 is reset here, because reaching 0 from 1 character went
                        // through case 1, which already emptied dot 2.
                        case (0):
                            entry1.setBackgroundResource(R.drawable.tc_empty_entry);
                            entry1.startAnimation(flashAnimationEmpty);
                            break;
                        case (1):
                            if (!entry1.getBackground().getConstantState().equals(GUIHelper.getDrawable(currAct,R.drawable.tc_filled_entry).getConstantState())) {
                                entry1.setBackgroundResource(R.drawable.tc_filled_entry);
                                entry1.startAnimation(flashAnimation);
                            }

                            if (!entry2.getBackground().getConstantState().equals(GUIHelper.getDrawable(currAct,R.drawable.tc_empty_entry).getConstantState())) {
                                entry2.setBackgroundResource(R.drawable.tc_empty_entry);
                                entry2.startAnimation(flashAnimationEmpty);
                            }
                            break;
                        case (2):
                            if (!entry2.getBackground().getConstantState().equals(GUIHelper.getDrawable(currAct,R.drawable.tc_filled_entry).getConstantState())) {
                                entry2.setBackgroundResource(R.drawable.tc_filled_entry);
                                entry2.startAnimation(flashAnimation);
                                // Stops any flash still running on the earlier dot, so only the
                                // newest dot animates.
                                entry1.clearAnimation();
                            }

                            if (!entry3.getBackground().getConstantState().equals(GUIHelper.getDrawable(currAct,R.drawable.tc_empty_entry).getConstantState())) {
                                entry3.setBackgroundResource(R.drawable.tc_empty_entry);
                                entry3.startAnimation(flashAnimationEmpty);
                            }
                            break;
                        case (3):
                            if (!entry3.getBackground().getConstantState().equals(GUIHelper.getDrawable(currAct,R.drawable.tc_filled_entry).getConstantState())) {
                                entry3.setBackgroundResource(R.drawable.tc_filled_entry);
                                entry3.startAnimation(flashAnimation);
                                // The same clearing happens again inside the second check, for dot
                                // 4.
                                entry1.clearAnimation();
                                entry2.clearAnimation();
                            }

                            if (!entry4.getBackground().getConstantState().equals(GUIHelper.getDrawable(currAct,R.drawable.tc_empty_entry).getConstantState())) {
                                entry4.setBackgroundResource(R.drawable.tc_empty_entry);
                                entry4.startAnimation(flashAnimationEmpty);
                                entry1.clearAnimation();
                                entry2.clearAnimation();
                                entry3.clearAnimation();
                            }
                            break;
                        case (4):
                            entry4.setBackgroundResource(R.drawable.tc_filled_entry);
                            entry4.startAnimation(flashAnimation);

                            final String enteredPasscode = s.toString();
                            // On a match, the keyboard is hidden before the task is moved to the
                            // back.
                            if (enteredPasscode.equals(passcodeSaved)) {
                                imm.hideSoftInputFromWindow(passcode.getWindowToken(), 0);
                                moveTaskToBack(true);
                            }
                            else {
                                // Clearing the Editable inside afterTextChanged calls this watcher
                                // again with length 0. That runs case 0 before the lines below
                                // empty all four dots.
                                s.clear();
                                entry1.setBackgroundResource(R.drawable.tc_empty_entry);
                                entry2.setBackgroundResource(R.drawable.tc_empty_entry);
                                entry3.setBackgroundResource(R.drawable.tc_empty_entry);
                                entry4.setBackgroundResource(R.drawable.tc_empty_entry);

                                // A wrong code shakes the dot row for 200 ms and vibrates for 50
                                // ms.
                                passcodeEntryLayout.startAnimation(shakeAnimation);

                                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                vibrator.vibrate(50);
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * As on the blackout screen, back starts the home launcher in a new task instead of finishing
     * this activity.
     */
    @Override
    public void onBackPressed() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Fingerprint listening stops when the screen loses the foreground. onResume starts it
        // again.
        if (cancellationSignal != null) cancellationSignal.cancel();
    }

    /**
     * The isCanceled check skips the first onResume after onCreate, whose signal is still fresh.
     * In passcode mode the signal stays null, so nothing runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Listens again after a return, with a new signal and a newly initialised cipher.
        if (cancellationSignal != null && cancellationSignal.isCanceled() && cipherInit()) {
            cancellationSignal = new CancellationSignal();
            helper.startAuth((FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE), new FingerprintManager.CryptoObject(cipher), cancellationSignal);
        }
    }

    /**
     * An AnimationDrawable started during onCreate may not play, because it is not yet attached to
     * a window. Starting it once the window has focus makes it run, and every later regain of
     * focus calls start again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && (animationDrawable != null)) {
            Log.d("We", "have focus");
            animationDrawable.start();
        }
    }

    /**
     * Creates an AES key for encryption and decryption, with CBC mode and PKCS7 padding, that can
     * be used only after user authentication. Any checked exception is rethrown unchecked, so it
     * propagates out of onCreate.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void generateKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The Android Keystore takes no input stream, so it is loaded with null before use.
            keyStore.load(null);
            keyGenerator.init(new
                    KeyGenParameterSpec.Builder("I'm not sure about this one. Should it be dynamic like above, or static across all devices?",
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            // The key is stored under the builder's alias. cipherInit fetches it by the same
            // string, so the two literals must stay identical.
            keyGenerator.generateKey();
        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            exc.printStackTrace();
            throw new RuntimeException(exc);
        }
    }

    /**
     * Builds an AES/CBC/PKCS7 cipher and initialises it for encryption with the stored key. It
     * returns true when the cipher is ready and false when the key was permanently invalidated,
     * for example after the enrolled fingerprints change. Every other failure is thrown as a
     * RuntimeException. onResume calls it again so that each new round of listening gets a fresh
     * cipher.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean cipherInit() {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }


        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("I'm not sure about this one. Should it be dynamic like above, or static across all devices?",
                    null);
            // For a key that needs authentication on every use, init succeeds before any
            // fingerprint match; the match is what authorises the cipher wrapped in the
            // CryptoObject.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }
}
