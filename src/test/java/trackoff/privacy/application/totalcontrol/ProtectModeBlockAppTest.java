/*
 * Drives the lock screen that covers a locked app through its two unlock methods under
 * Robolectric, and checks that Blackout Mode's copy of the screen also listens again after a pause
 * and resume. Each test first saves the unlock method in prefs(), then builds the screen from
 * blockIntent(), which also installs the test apps. A successful unlock is read as the activity
 * having moved its task to the back. For the fingerprint cases, fingerprintDevice() registers
 * DeviceKeyStore under the provider name "AndroidKeyStore", and removeKeyStore takes it out again
 * after each test.
 */
package trackoff.privacy.application.totalcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static trackoff.privacy.application.totalcontrol.TotalControlTesting.*;

import android.Manifest;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Vibrator;
import android.security.keystore.KeyGenParameterSpec;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import trackoff.privacy.application.totalcontrol.screens.HomeScreen;
import trackoff.privacy.application.totalcontrol.screens.ProtectModeBlockApp;

@RunWith(RobolectricTestRunner.class)
public class ProtectModeBlockAppTest {
    /**
     * Runs after each test so a provider added by fingerprintDevice() does not stay installed in
     * the JVM for the next one. Security.addProvider adds nothing and returns -1 when a provider
     * of that name is already present, and removing a provider that was never added does nothing.
     */
    @After
    public void removeKeyStore() {
        Security.removeProvider("AndroidKeyStore");
    }

    /** Unlocking with a passcode: a wrong one clears the dots and vibrates, the right one lets the user through. */
    @Test
    public void passcodeWrongClearsAndVibratesRightLetsThrough() {
        // The method and the four-digit passcode are committed before the screen is built, so they
        // are in place when setup() drives the activity through create, start and resume.
        prefs().edit().putString(HomeScreen.PROTECT_MODE_UNLOCK_METHOD, "passcode")
                .putString(HomeScreen.PROTECT_MODE_SAVED_PASSCODE, "1234").commit();
        ProtectModeBlockApp block = Robolectric.buildActivity(ProtectModeBlockApp.class, blockIntent()).setup().get();
        assertEquals("Notes", ((TextView) block.findViewById(R.id.block_app_protect_name)).getText().toString());
        EditText code = block.findViewById(R.id.passcode);

        // After three digits the third entry dot shows the filled drawable. Backgrounds are
        // compared through getConstantState because separate getDrawable calls return separate
        // drawable objects that share one state.
        type(code, "123");
        assertEquals(block.getDrawable(R.drawable.tc_filled_entry).getConstantState(),
                block.findViewById(R.id.passcode_entry_3).getBackground().getConstantState());
        // The fourth digit makes 1235, which differs from the stored 1234. The field is emptied,
        // all four dots go back to empty, the vibrator is asked for 50 ms and the task stays in
        // front.
        type(code, "5");
        assertEquals("", code.getText().toString());
        for (int id : new int[] {R.id.passcode_entry_1, R.id.passcode_entry_2, R.id.passcode_entry_3, R.id.passcode_entry_4})
            assertEquals(block.getDrawable(R.drawable.tc_empty_entry).getConstantState(),
                    block.findViewById(id).getBackground().getConstantState());
        assertEquals(50, shadowOf(block.getSystemService(Vibrator.class)).getMilliseconds());
        assertFalse(shadowOf(block).isTaskMovedToBack());

        // Typed into the now empty field, 1234 matches, and the screen moves its task to the back.
        type(code, "1234");
        assertTrue(shadowOf(block).isTaskMovedToBack());
    }

    /** Unlocking with a fingerprint: an unknown finger is told, a recognised one lets the user through, after a return too. */
    @Test
    public void recognisedFingerLetsThrough() {
        // fingerprintDevice() runs before the screen is built, so the saved method and the key
        // store provider are already present when setup() runs.
        ShadowFingerprintManager fingerprints = fingerprintDevice();
        ActivityController<ProtectModeBlockApp> controller = Robolectric.buildActivity(ProtectModeBlockApp.class, blockIntent()).setup();
        ProtectModeBlockApp block = controller.get();

        // A failed match puts the fingerprint_not_recognised string in the
        // block_app_protect_company text view and leaves the task in front.
        fingerprints.authenticationFails();
        assertEquals(block.getString(R.string.fingerprint_not_recognised),
                ((TextView) block.findViewById(R.id.block_app_protect_company)).getText().toString());
        assertFalse(shadowOf(block).isTaskMovedToBack());
        controller.pause().resume(); // the user looks at the notifications and comes back
        // Success is reported only after the pause and resume. The test therefore passes only if
        // the screen is listening again once resumed.
        fingerprints.authenticationSucceeds();
        assertTrue(shadowOf(block).isTaskMovedToBack());
    }

    /** Blackout Mode's copy of the lock screen listens for a finger again when the user comes back to it. */
    @Test
    public void blackoutModesLockListensAgainAfterAReturn() {
        // Same device set-up for the screen class in the blackoutMode package. It is built from
        // the same intent, because buildActivity builds the class it is given; the single success
        // comes after the pause and resume.
        ShadowFingerprintManager fingerprints = fingerprintDevice();
        ActivityController<trackoff.privacy.application.blackoutMode.screens.ProtectModeBlockApp> controller = Robolectric.buildActivity(
                trackoff.privacy.application.blackoutMode.screens.ProtectModeBlockApp.class, blockIntent()).setup();
        controller.pause().resume();
        fingerprints.authenticationSucceeds();
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack());
    }

    /** A device with an enrolled finger and a key store, set to unlock with the finger. */
    static ShadowFingerprintManager fingerprintDevice() {
        // Security.addProvider appends at the lowest priority, so only lookups that name the
        // "AndroidKeyStore" provider reach this one.
        Security.addProvider(new DeviceKeyStore());
        shadowOf(app()).grantPermissions(Manifest.permission.USE_FINGERPRINT); // a normal permission, granted at install
        prefs().edit().putString(HomeScreen.PROTECT_MODE_UNLOCK_METHOD, "fingerprint").commit();
        // The Robolectric shadow of the application's fingerprint manager. Its hardware and
        // enrolment flags are set true here, and the tests drive its callbacks through
        // authenticationFails and authenticationSucceeds.
        ShadowFingerprintManager fingerprints = Shadow.extract(app().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        return fingerprints;
    }

    /**
     * Calls device(true) first, so the test apps exist and usage access is allowed. The
     * "AppPackage" and "AppName" extras use the keys the service test expects the service to send.
     */
    static Intent blockIntent() {
        device(true);
        return new Intent(app(), ProtectModeBlockApp.class).putExtra("AppPackage", NOTES).putExtra("AppName", "Notes")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Appends one character at a time, so each digit reaches any text watcher as its own change,
     * as key presses would, rather than as one setText.
     */
    static void type(EditText field, String digits) {
        for (char digit : digits.toCharArray()) field.append(String.valueOf(digit));
    }

    /** The device's AndroidKeyStore: AES keys made from a KeyGenParameterSpec, kept under its alias. */
    public static final class DeviceKeyStore extends Provider {
        /**
         * Shared by Generator and Store. A generated key is put here under its alias, and Store
         * returns, lists and deletes only what is in this map.
         */
        static final Map<String, SecretKey> KEYS = new HashMap<>();

        public DeviceKeyStore() {
            // Both services are registered by class name. The JCA creates them by reflection
            // through public no-argument constructors, which is why the nested classes are public
            // and static.
            super("AndroidKeyStore", 1.0, "the device's key store");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static final class Generator extends KeyGeneratorSpi {
            private String alias;

            @Override protected void engineInit(SecureRandom random) {}
            @Override protected void engineInit(int keySize, SecureRandom random) {}
            /**
             * Only the spec form keeps anything: it takes the alias from a KeyGenParameterSpec,
             * and any other spec type fails with a ClassCastException. The size and random forms
             * are ignored; if only they are used, the alias stays null, which HashMap accepts as a
             * key.
             */
            @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            }
            /**
             * Each call makes a new 128-bit key from 16 random bytes and replaces whatever was
             * stored under the alias.
             */
            @Override protected SecretKey engineGenerateKey() {
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                SecretKey key = new SecretKeySpec(bytes, "AES");
                KEYS.put(alias, key);
                return key;
            }
        }

        /**
         * Backed only by KEYS. Password arguments are ignored, certificate queries return null or
         * false, and set-entry calls do nothing, so entries appear only through Generator. Load
         * and store do nothing either.
         */
        public static final class Store extends KeyStoreSpi {
            @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            @Override public Date engineGetCreationDate(String alias) { return null; }
            @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {}
            @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
            @Override public void engineSetCertificateEntry(String alias, Certificate cert) {}
            @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
            @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            @Override public int engineSize() { return KEYS.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
            @Override public void engineStore(OutputStream stream, char[] password) {}
            @Override public void engineLoad(InputStream stream, char[] password) {}
        }
    }
}
