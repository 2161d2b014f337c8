/*
 * Shows a lock screen for the app named by the "AppPackage" and "AppName" intent extras and lets
 * the user past it by fingerprint or by a four-character passcode, whichever unlock method is
 * stored in the encrypted preferences. In fingerprint mode, onCreate builds a looping icon
 * animation, creates an AES key in the Android keystore with generateKey, prepares a cipher with
 * cipherInit and hands both to FingerprintHandler to listen on the sensor. onPause cancels that
 * listening session and onResume starts a new one with a newly initialised cipher. In passcode
 * mode, a TextWatcher redraws four entry dots as characters are typed and compares the text with
 * the stored passcode once it reaches four characters.
 */
package trackoff.privacy.application.totalcontrol.screens;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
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

import trackoff.privacy.application.totalcontrol.R;
import trackoff.privacy.application.totalcontrol.utilities.FingerprintHandler;
import trackoff.privacy.application.totalcontrol.utilities.GUIHelper;

public class ProtectModeBlockApp extends AppCompatActivity
{	
	/**
	 * Stays null unless the fingerprint method is chosen, which is why onWindowFocusChanged checks
	 * it before starting the animation.
	 */
	AnimationDrawable animationDrawable;
	SharedPreferences prefs;
	/**
	 * Set by generateKey and read again by cipherInit, so generateKey has to run before the first
	 * cipherInit.
	 */
	KeyStore keyStore;
    KeyGenerator keyGenerator;
    /**
     * Replaced on every successful cipherInit call and wrapped in a new CryptoObject for each
     * listening session.
     */
    Cipher cipher;
    /**
     * Only set in fingerprint mode on API 23 or later after cipherInit succeeds; while it is null,
     * onPause and onResume do nothing.
     */
    CancellationSignal cancellationSignal;
    FingerprintHandler helper;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_block_app_protect_mode);
		
		// Preferences for storing things
		prefs = new SecurePreferences(getApplicationContext(), HomeScreen.CHANGE_THIS_KEY, "TrackOFF_TotalControl.secure");
		
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) actionBar.hide();
		
		// Package information of the new activity
		PackageManager mPM = getPackageManager();
		// If the package named here is not installed, the NameNotFoundException below is caught
		// and the icon keeps whatever the layout gives it.
		String appPackage = getIntent().getStringExtra("AppPackage");
		String appName = getIntent().getStringExtra("AppName");
		
		// Views
		ImageView protectAppIcon = (ImageView) findViewById(R.id.block_app_protect_icon);
        TextView protectAppName = (TextView) findViewById(R.id.block_app_protect_name);
        TextView protectInfoMessage = (TextView) findViewById(R.id.block_app_protect_company);
        ImageView protectFingerprint = (ImageView) findViewById(R.id.block_app_fingerprint);
        TextView passcodeInput = (TextView) findViewById(R.id.passcode);
        Button enterPasscode = (Button) findViewById(R.id.block_app_enter_passcode);
        final LinearLayout passcodeEntryLayout = (LinearLayout) findViewById(R.id.passcode_entry_layout);
		
		// Set icon + name of app
		try
		{
			protectAppIcon.setImageDrawable(mPM.getApplicationIcon(appPackage));
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		protectAppName.setText(appName);
		
		// A stored value other than "fingerprint" or "passcode" matches neither branch, so no
		// unlock input is set up at all.
		String chosenMethod = prefs.getString("TotalControl_ProtectMode_Unlock_Method", "");
		
		// Show either the fingerprint or the passcode unlock, depending on the chosen method
		if(chosenMethod.equals("fingerprint"))
		{
			passcodeEntryLayout.setVisibility(View.GONE);
			passcodeInput.setVisibility(View.GONE);
			enterPasscode.setVisibility(View.GONE);
			
            // Thirteen frames of 85 ms run icon2 up to icon8 and back down to icon2, so one cycle
            // lasts 13 × 85 = 1105 ms; setOneShot(false) repeats it, and the animation is started
            // in onWindowFocusChanged rather than here.
            animationDrawable = new AnimationDrawable();
            animationDrawable.addFrame(GUIHelper.getDrawable(this, R.drawable.tc_fingerprint_icon2), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(this, R.drawable.tc_fingerprint_icon3), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(this, R.drawable.tc_fingerprint_icon4), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(this, R.drawable.tc_fingerprint_icon5), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(this, R.drawable.tc_fingerprint_icon6), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(this, R.drawable.tc_fingerprint_icon7), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(this, R.drawable.tc_fingerprint_icon8), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(this, R.drawable.tc_fingerprint_icon7), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(this, R.drawable.tc_fingerprint_icon6), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(this, R.drawable.tc_fingerprint_icon5), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(this, R.drawable.tc_fingerprint_icon4), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(this, R.drawable.tc_fingerprint_icon3), 85);
            animationDrawable.addFrame(GUIHelper.getDrawable(this, R.drawable.tc_fingerprint_icon2), 85);
            animationDrawable.setOneShot(false);
            protectFingerprint.setImageDrawable(animationDrawable);
			
			// FingerprintManager and the keystore builders used here need API 23 (M); older
			// devices only get the snackbar message.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	        {
	            // Create the keystore key used for fingerprint authentication
	            generateKey();
	            // When cipherInit returns false, no session starts and cancellationSignal stays
	            // null, so onResume will not try again either.
	            if(cipherInit())
	            {
	                FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
	                FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
	                helper = new FingerprintHandler(this, animationDrawable, protectInfoMessage, protectFingerprint);
	                // A new signal is made for each listening session; onPause cancels it so the
	                // sensor stops listening once the screen is left, and onResume starts a new one.
	                cancellationSignal = new CancellationSignal();
	                helper.startAuth(fingerprintManager, cryptoObject, cancellationSignal);
	            }
	        }
	        else
	        {
	        	String message = getResources().getString(R.string.fingerprint_message);
	        	Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
	        }
		}
		else if(chosenMethod.equals("passcode"))
		{
			String savedPasscode = prefs.getString("TotalControl_ProtectMode_Saved_Passcode", "");
			
			protectFingerprint.setVisibility(View.GONE);
			final ImageView entry1 = (ImageView) findViewById(R.id.passcode_entry_1);
			final ImageView entry2 = (ImageView) findViewById(R.id.passcode_entry_2);
			final ImageView entry3 = (ImageView) findViewById(R.id.passcode_entry_3);
			final ImageView entry4 = (ImageView) findViewById(R.id.passcode_entry_4);
			
			// Filled dots fade from half to full opacity over 250 ms, and emptied dots fade from
			// quarter to full over 100 ms.
			final AlphaAnimation filled_entry_anim = new AlphaAnimation(0.5f, 1.0f);
			filled_entry_anim.setDuration(250);
			filled_entry_anim.setRepeatCount(0);
			
			final AlphaAnimation empty_entry_anim = new AlphaAnimation(0.25f, 1.0f);
			empty_entry_anim.setDuration(100);
			empty_entry_anim.setRepeatCount(0);
			
			// Moves the dot row from +20 to -20 px in 50 ms; a repeat count of 3 gives four runs,
			// so the shake lasts about 200 ms.
			final TranslateAnimation shakeAnimation = new TranslateAnimation(20, -20, 0, 0);
			shakeAnimation.setDuration(50);
			shakeAnimation.setRepeatCount(3);
			
			// Used for popping up keyboard
			final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			
			// Make entering passcode button pop up keyboard
			enterPasscode.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					imm.showSoftInput(passcodeInput, InputMethodManager.SHOW_IMPLICIT);
				}
			});
			
			// Kept so that the anonymous TextWatcher can pass the activity to GUIHelper, because
			// inside it "this" is the watcher.
			final Activity currAct = this;
			
			// Each time the user types something in, will enter here
			passcodeInput.addTextChangedListener(new TextWatcher()
			{
				public void afterTextChanged(Editable s)
				{
					// Each case fills the dot for the newest character and empties the one after
					// it, so the same code handles typing and deleting; for example, going from 3
					// characters back to 2 leaves entry2 filled and empties entry3. Lengths above
					// 4 match no case.
					switch(s.length())
					{
						// Only entry1 needs resetting here, because the step down to length 1 has
						// already emptied entry2.
						case 0:
						{
							entry1.setBackgroundResource(R.drawable.tc_empty_entry);
							entry1.startAnimation(empty_entry_anim);
							break;
						}
						case 1:
						{
							Drawable firstEntryOrig = entry1.getBackground();
							Drawable firstEntryNew = GUIHelper.getDrawable(currAct, R.drawable.tc_filled_entry);
							// Comparing constant states skips the redraw and the animation when
							// the dot already shows the wanted drawable, so a dot that stays
							// filled does not flash again.
							if(!firstEntryOrig.getConstantState().equals(firstEntryNew.getConstantState()))
							{
								entry1.setBackgroundResource(R.drawable.tc_filled_entry);
								entry1.startAnimation(filled_entry_anim);
							}
							
							Drawable secondEntryOrig = entry2.getBackground();
							Drawable secondEntryNew = GUIHelper.getDrawable(currAct, R.drawable.tc_empty_entry);
							if(!secondEntryOrig.getConstantState().equals(secondEntryNew.getConstantState()))
							{
								entry2.setBackgroundResource(R.drawable.tc_empty_entry);
								entry2.startAnimation(empty_entry_anim);
							}
							break;
						}
						case 2:
						{
							Drawable secondEntryOrig = entry2.getBackground();
							Drawable secondEntryNew = GUIHelper.getDrawable(currAct, R.drawable.tc_filled_entry);
							if(!secondEntryOrig.getConstantState().equals(secondEntryNew.getConstantState()))
							{
								entry2.setBackgroundResource(R.drawable.tc_filled_entry);
								entry2.startAnimation(filled_entry_anim);
								// Stops any fade still running on the earlier dot so that only the
								// newest dot animates.
								entry1.clearAnimation();
							}
							
							Drawable thirdEntryOrig = entry3.getBackground();
							Drawable thirdEntryNew = GUIHelper.getDrawable(currAct, R.drawable.tc_empty_entry);
							if(!thirdEntryOrig.getConstantState().equals(thirdEntryNew.getConstantState()))
							{
								entry3.setBackgroundResource(R.drawable.tc_empty_entry);
								entry3.startAnimation(empty_entry_anim);
							}
							break;
						}
						case 3:
						{
							Drawable thirdEntryOrig = entry3.getBackground();
							Drawable thirdEntryNew = GUIHelper.getDrawable(currAct, R.drawable.tc_filled_entry);
							if(!thirdEntryOrig.getConstantState().equals(thirdEntryNew.getConstantState()))
							{
								entry3.setBackgroundResource(R.drawable.tc_filled_entry);
								entry3.startAnimation(filled_entry_anim);
								entry1.clearAnimation();
								entry2.clearAnimation();
							}
							
							Drawable fourthEntryOrig = entry4.getBackground();
							Drawable fourthEntryNew = GUIHelper.getDrawable(currAct, R.drawable.tc_empty_entry);
							if(!fourthEntryOrig.getConstantState().equals(fourthEntryNew.getConstantState()))
							{
								entry4.setBackgroundResource(R.drawable.tc_empty_entry);
								entry4.startAnimation(empty_entry_anim);
								entry1.clearAnimation();
								entry2.clearAnimation();
								entry3.clearAnimation();
							}
							break;
						}
						case 4:
						{
							// Unlike the other cases, there is no constant-state check here,
							// because reaching four characters either unlocks or clears the input
							// straight away.
							entry4.setBackgroundResource(R.drawable.tc_filled_entry);
							entry4.startAnimation(filled_entry_anim);
							
							if(s.toString().equals(savedPasscode))
							{
								// The keyboard is hidden before the task is moved back, so it does
								// not stay open over whatever comes to the front.
								imm.hideSoftInputFromWindow(passcodeInput.getWindowToken(), 0);
								moveTaskToBack(true);
							}
							else
							{
								// Clearing the text fires afterTextChanged again with length 0,
								// which runs case 0 for entry1 before the explicit resets below
								// set all four dots empty.
								s.clear();
								
								entry1.setBackgroundResource(R.drawable.tc_empty_entry);
								entry2.setBackgroundResource(R.drawable.tc_empty_entry);
								entry3.setBackgroundResource(R.drawable.tc_empty_entry);
								entry4.setBackgroundResource(R.drawable.tc_empty_entry);
								passcodeEntryLayout.startAnimation(shakeAnimation);
								
								Vibrator vibrateSystem = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
								// A 50 ms buzz goes with the shake as feedback for a wrong
								// passcode.
								vibrateSystem.vibrate(50);
							}
							break;
						}
					}
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Does not call super, so back does not finish this screen; it opens the home screen in a
		// new task and leaves this activity in place.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
	
	@Override
    public void onPause()
	{
        super.onPause();
        if(cancellationSignal != null)
        {
            // Stops the sensor session started in onCreate or onResume; a cancelled signal stays
            // cancelled, which is the state onResume checks for.
            cancellationSignal.cancel();
        }
    }
	
	@Override
    public void onResume()
	{
        super.onResume();
        // Listens again after a return to this screen, with a new signal and a newly initialised
        // cipher.
        if(cancellationSignal != null && cancellationSignal.isCanceled() && cipherInit())
        {
            // A fresh signal is needed because a cancelled one cannot be reused. The first
            // onResume after onCreate finds the signal not yet cancelled, so it does not start a
            // second session on top of the one begun in onCreate. cipherInit only runs once both
            // earlier checks pass.
            cancellationSignal = new CancellationSignal();
            helper.startAuth((FingerprintManager) getSystemService(FINGERPRINT_SERVICE), new FingerprintManager.CryptoObject(cipher), cancellationSignal);
        }
    }
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus)
	{
        super.onWindowFocusChanged(hasFocus);
        // Runs each time the window gains focus, which includes the first time the screen is
        // drawn, so the looping fingerprint animation starts only once the activity is visible.
        if(hasFocus && animationDrawable != null)
        {
        	Log.d("We", "have focus");
            animationDrawable.start();
        }
    }
	
	@TargetApi(Build.VERSION_CODES.M)
    private void generateKey()
	{
        try
        {
            // Uses the Android keystore provider; load(null) is enough because that store takes no
            // input stream or password.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyStore.load(null);
            // The key is AES for CBC with PKCS7 padding, matching the transformation cipherInit
            // asks for. Because it requires user authentication, the key can only be used after
            // the user authenticates, here through the fingerprint session. The same alias string
            // must be used in cipherInit.
            keyGenerator.init(new KeyGenParameterSpec.Builder("I'm not sure about this one. Should it be dynamic like above, or static across all devices?", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        }
        catch(KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException exc)
        {
            exc.printStackTrace();
            // Any setup failure is rethrown unchecked, so onCreate ends with an exception instead
            // of going on without a key.
            throw new RuntimeException(exc);
        }
    }
	
	@TargetApi(Build.VERSION_CODES.M)
    public boolean cipherInit()
	{
        try
        {
            // Builds the transformation "AES/CBC/PKCS7Padding" from the same constants the key was
            // created with, so the cipher matches the key's allowed block mode and padding.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        }
        catch(NoSuchAlgorithmException | NoSuchPaddingException e)
        {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try
        {
            // The keystore is reloaded before each lookup, because onResume calls this again long
            // after generateKey ran.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("I'm not sure about this one. Should it be dynamic like above, or static across all devices?", null);
            // The cipher is set up for encryption with the authentication-bound key, then wrapped
            // in a CryptoObject so that a successful fingerprint match unlocks it.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        }
        catch(KeyPermanentlyInvalidatedException e)
        {
            // The keystore invalidates the key, for example when fingerprints are enrolled or the
            // secure lock screen is removed after the key was made; returning false makes the
            // caller skip the session instead of failing.
            return false;
        }
        catch(KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e)
        {
            // Any other keystore or key problem is treated as fatal and rethrown unchecked, in the
            // same way generateKey handles its failures.
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }
}
