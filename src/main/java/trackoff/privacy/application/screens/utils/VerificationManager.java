/*
 * Decides whether the stored license is still valid and, on any outcome other than an active
 * account, sends the user to the onboarding screen. LicenseCheck is the entry point. For
 * subscribers it binds the in-app billing service and compares the days since the stored start
 * date with the stored subscription length. It then either queries purchases on a new thread to
 * refresh those values or goes straight to regularLicenseCheck. regularLicenseCheck builds a query
 * URL from the stored activation key, UUID and email plus the device name, and runs
 * serverVerifyTask, whose onPostExecute maps the response text to a status code. All stored values
 * come from a SecurePreferences store, and the latest code is kept for getOnVerificationReturn.
 */
package trackoff.privacy.application.screens.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.securepreferences.SecurePreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;

import trackoff.privacy.application.screens.billing.MobileBilling;

public class VerificationManager implements Serializable {
    private static final String TAG = "VerificationManager";

    private Activity mActivity;
    private SharedPreferences prefs;
    private int onVerificationReturn;  //Valid = 0, BadActKey = 1, BadUUID = 2, Suspended = 3, ServerProb = -1

    /**
     * Static, so it is shared by all instances; LicenseCheck replaces it each time a subscriber is
     * checked.
     */
    public static MobileBilling mobileBilling;

    public VerificationManager(Activity activiy)
    {
        this.mActivity = activiy;
        this.prefs = new SecurePreferences(mActivity, "userpassword", "my_user_prefs.xml");
        // Starts at 0, the same code as a valid license, until a server response or the renewal
        // check sets it.
        onVerificationReturn = 0;
    }

    public int getOnVerificationReturn() {
        return onVerificationReturn;
    }

    public void LicenseCheck()
    {
        // The IsSub flag selects the billing path; non-subscribers go straight to the server check
        // in the else branch.
        if(prefs.getBoolean("IsSub", false)) {
            Log.d(TAG, "User is on a subscription.");
            //Setup anything we need from mobileBilling.
            mobileBilling = new MobileBilling();
            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // Binding is asynchronous: the billing service becomes available only after the
            // connection callback runs, which is why the renewal thread waits for
            // getBillingService to return non-null.
            mActivity.bindService(serviceIntent, mobileBilling.getServiceConnection(), Context.BIND_AUTO_CREATE);

            //Get date from previous activation from prefs.
            long dateLong = (long) prefs.getLong("DateStarted", 0);
            DateTimeZone zone = DateTimeZone.UTC;
            final DateTime now = new DateTime(zone);
            // A missing DateStarted defaults to 0, the epoch, so the elapsed day count is large
            // and the renewal path is taken.
            DateTime then = new DateTime(dateLong, zone);

            //Get length of subscription (annual, trial, etc.)
            int subLength = prefs.getInt("SubLength", 7);

            // Counts whole days in UTC. For example, a start 8 days ago with the default SubLength
            // of 7 gives 8 >= 7, so renewal is checked; 6 days would go to the regular check.
            Days days = Days.daysBetween(then, now);
            int daysBetween = days.getDays();
            if (daysBetween >= subLength) //If user needs to renew, make sure they renewed the subscription.
            {
                Log.d(TAG, "User's subscription is expired. Seeing if they renewed.");

                new Thread(new Runnable() {
                    public void run() {
                        // Loops until the bound billing service is available; this runs on its own
                        // thread, not the caller's.
                        while (mobileBilling.getBillingService() == null) {}

                        try {
                            // Asks billing API version 3 for owned in-app items; a RESPONSE_CODE
                            // of 0 means the query succeeded.
                            Bundle ownedItems = mobileBilling.getBillingService().getPurchases(3, mActivity.getPackageName(), "inapp", null);
                            int response = ownedItems.getInt("RESPONSE_CODE");
                            if (response == 0) {
                                ArrayList<String> purchaseData = ownedItems
                                        .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                                if (purchaseData != null && purchaseData.size() != 0) {
                                    //Check which purchase package they got.
                                    String productId = purchaseData.get(0);
                                    switch (productId) {
                                        case "one_year_sub_test2": {
                                            Log.d(TAG, "User renewed annual subscription.");
                                            //Set Preferences
                                            prefs.edit().putLong("DateStarted", now.getMillis()).apply();
                                            prefs.edit().putInt("SubLength", mobileBilling.getSubLength(productId)).apply();

                                            //Just do a regular license check now. It should return Account Active. (Get the lifetime key)
                                            regularLicenseCheck();
                                            break;
                                        }
                                        case "free_trial_sub_test2": {
                                            Log.d(TAG, "User's trial subscription converted to annual subscription.");
                                            //Set Preferences
                                            prefs.edit().putLong("DateStarted", now.getMillis()).apply(); //Set date to right now.
                                            prefs.edit().putInt("SubLength", mobileBilling.getSubLength(productId)).apply();

                                            //Just do a regular license check now. It should return Account Active. (Get the lifetime key)
                                            regularLicenseCheck();
                                            break;
                                        }
                                        //Subscription expired.
                                        default:
                                            // Unrecognised product ids get status 1, the same as
                                            // having no purchases.
                                            setOnVerificationReturnInvalid("Bad Activation Key"); //Force onboarding screens
                                    }
                                } else //Subscription Expired
                                    setOnVerificationReturnInvalid("Bad Activation Key"); //Force onboarding screens
                            } else //Subscription Expired
                                setOnVerificationReturnInvalid("Bad Activation Key"); //Force onboarding screens

                            // Unbinds only when the service is connected; this runs after every
                            // branch above but is skipped if getPurchases throws.
                            if (mobileBilling.getBillingService() != null && mobileBilling.getServiceConnection() != null)
                                mActivity.unbindService(mobileBilling.getServiceConnection());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else //User doesn't need to renew.
            {
                Log.d(TAG, "User's subscription is still active. Doing regular license check which should return Account Active (lifetime key).");
                regularLicenseCheck();

                // Unbinds only if the service has already connected by this point, since the bind
                // was requested earlier in this same call.
                if (mobileBilling.getBillingService() != null && mobileBilling.getServiceConnection() != null)
                    mActivity.unbindService(mobileBilling.getServiceConnection());
            }
        }
        else
        {
            regularLicenseCheck();
        }
    }

    public void regularLicenseCheck()
    {
        //Pull verification information together
        String temp_act_key = prefs.getString("ActKey", "");
        String temp_uuid = prefs.getString("UUID", "");
        String temp_device = getDeviceName();
        String temp_email = prefs.getString("Email", "");
        String URLServer = "https://api.vendor.example/api/v1/check_device";

        //Create URL and execute server call
        URLServer = generateURL(URLServer, temp_act_key, temp_uuid, temp_device, temp_email);
        // The request runs in serverVerifyTask and the status is applied later in onPostExecute,
        // so this method returns before onVerificationReturn changes.
        new serverVerifyTask().execute(URLServer);
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the brand when the model name already starts with it. For example,
        // manufacturer "X" with model "X 10" gives "X 10", while model "Y5" gives "X Y5".
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    ////////////////////
    //Helper Functions//
    ////////////////////

    //generateURL()
    private String generateURL(String origURL, String actKey, String UUID, String device, String deviceEmail) {
        //check if we need to put '?'
        final boolean needsToken = !(origURL.endsWith("?"));
        // A '?' is added only when the base URL lacks one, so the parameters follow exactly one
        // separator.
        final StringBuilder sb = new StringBuilder();
        sb.append(origURL);
        if (needsToken)
            sb.append('?');

        //Get rid of spaces in device name (Namely in Model name)
        if(device.contains(" "))
            device = device.replace(" ", "");

        //Generate URL
        final List<NameValuePair> params = new LinkedList<>();
        // URLEncodedUtils.format percent-encodes each name and value in UTF-8 and joins the pairs
        // with '&' in this order: ActKey, UUID, Device, Email.
        params.add(new BasicNameValuePair("ActKey", actKey));
        params.add(new BasicNameValuePair("UUID", UUID));
        params.add(new BasicNameValuePair("Device", device));
        params.add(new BasicNameValuePair("Email", deviceEmail));
        final String paramString = URLEncodedUtils.format(params, "utf-8");
        // Concatenating the builder uses its toString, giving base URL, '?', then the encoded
        // pairs.
        return sb + paramString;
    }

    ////////
    //Async
    ////////

    public class serverVerifyTask extends AsyncTask<String, Void, String> {
        /**
         * Written by doInBackground on the worker thread and read in onPostExecute; it stays null
         * if the URL is malformed.
         */
        String server_response;

        @Override
        protected String doInBackground(String... strings) {
            try
            {
                URL url = new URL(strings[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // getResponseCode sends the request. Bodies for 400 and 403 are read through
                // getErrorStream because getInputStream throws for error statuses.
                int statusCode = urlConnection.getResponseCode();
                if (statusCode ==  200) {
                    InputStream it = urlConnection.getInputStream();
                    server_response = readStream(it);
                }
                else if (statusCode == 403 || statusCode == 400)
                {
                    InputStream it = urlConnection.getErrorStream();
                    server_response = readStream(it);
                }
                else  //Catches other serrors.
                {
                    // Any other status becomes the text "Server Prob", which
                    // setOnVerificationReturnInvalid later maps to -1.
                    server_response = "Server Prob";
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (IOException e) { //server prob
                e.printStackTrace();
                server_response = "Server Prob";
            }
            // The result travels through the server_response field rather than this return value,
            // so onPostExecute does not use its argument.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.e("Response", "" + server_response);
            // Runs on the UI thread once doInBackground returns, passing on the raw response text.
            onVerificationReturn(server_response);
        }
    }

    //onVerificationReturn()
    private int onVerificationReturn(String response)
    {
        // Requires an exact text match; anything else, including the "Server Prob" placeholder,
        // takes the invalid path.
        if(response.equals("Account Active"))
        {
            //Go to Dash
            onVerificationReturn = 0;
            return onVerificationReturn;
        }

        //Otherwise, we got some bad server response and must take action.
        return setOnVerificationReturnInvalid(response);
    }

    private int setOnVerificationReturnInvalid(String response)
    {
        // Maps the three known response texts to codes 1, 2 and 3; any other text, such as "Server
        // Prob" or an unexpected body, becomes -1.
        if(response.equals("Bad Activation Key"))
            onVerificationReturn = 1;
        else if (response.equals("UUID Not Found"))
            onVerificationReturn = 2;
        else if(response.equals("Activation Key Suspended"))
            onVerificationReturn = 3;
        else
            onVerificationReturn = -1; //Server Prob

        //Take action
        Intent i = new Intent();
        // The license extra carries the same three values whatever code was just computed; the
        // code itself is exposed only through getOnVerificationReturn.
        int[] arr = {1, 2, 3};
        i.putExtra("license", arr);
        i.setAction("android.intent.action.TrackOFF_Onboarding");
        // Every invalid outcome launches the onboarding action and finishes the current activity,
        // including calls from the renewal thread.
        mActivity.startActivity(i);
        mActivity.finish();
        return onVerificationReturn;
    }

    /**
     * Joins lines with their line breaks removed; on a read error it returns whatever was read
     * before the failure.
     */
    private String readStream(InputStream in) {
        StringBuffer sb = new StringBuffer();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = r.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the wrapped stream.
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
}
