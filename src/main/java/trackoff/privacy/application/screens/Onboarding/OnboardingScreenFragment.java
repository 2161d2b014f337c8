/*
 * Shows one onboarding page, either an informational slide or an activation form, and runs device
 * activation from that form. The pager adapter creates each instance and calls setScreen before
 * the view exists, and onCreateView then picks a layout branch from isLogin. On the form, the
 * sign-in button checks the fields and asks the user to confirm the email. It then calls
 * RegisterDevice, which builds a query URL and runs serverVerifyTask off the main thread. The task
 * hands the response text to onVerificationReturn. That method either saves the activation values
 * in the secure preferences and starts the next activity, or shows an error on the form.
 */
package trackoff.privacy.application.screens.Onboarding;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.securepreferences.SecurePreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;

import trackoff.privacy.application.R;

public class OnboardingScreenFragment extends Fragment{

    Drawable image;
    String title;
    String email;
    String key;
    String content;
    boolean isLogin;
    /**
     * Exact length an activation key must have. The key field's input filter also caps typing and
     * pasting at 8 characters, so only a shorter key can fail this check.
     */
    private final int KEY_LENGTH = 8;
    /**
     * Holds a drawable resource id for the step-indicator image, not a page index.
     */
    int position;
    /**
     * Holds a View visibility constant (VISIBLE or GONE), applied to the "new" flag image.
     */
    int visibility;
    Button loginHelp;
    TextView termsLink;
    TextView tempPurchaseLink;
    EditText keyView;
    EditText emailView;
    TextView screenTitle;
    TextView screenContent;
    /**
     * Created lazily in the login branch of onCreateView. storeFields relies on that branch having
     * run first.
     */
    private SharedPreferences prefs;
    /**
     * Regenerated on every RegisterDevice call and saved to preferences only after a successful
     * activation.
     */
    private String UUID;

    public OnboardingScreenFragment(){
        // Empty constructor required for fragment subclasses
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView rootView = (ScrollView) inflater.inflate(R.layout.onboarding_screen_content, container, false);
        // Only setScreen assigns title, so a null title means this instance was never configured,
        // as when the framework recreates it through the empty constructor. The process is
        // terminated in that case.
        if (title == null){
            System.exit(1);
        }

        // The inflated layout contains both the onboarding section and the login section, and each
        // branch hides the one it does not use.
        if (isLogin){
            if(prefs == null){
                // Opens the same store name and file that the pager adapter opens, so storeFields
                // writes into the store where the adapter reset StillValid.
                prefs = new SecurePreferences(getActivity(), "userpassword", "my_user_prefs.xml");
            }
            LinearLayout view = (LinearLayout) rootView.findViewById(R.id.onboarding_layout);
            view.setVisibility(View.GONE);

            screenTitle = (TextView) rootView.findViewById(R.id.login_title);
            screenTitle.setText(title);
            screenContent = (TextView) rootView.findViewById(R.id.login_content);
            screenContent.setText(content);


            loginHelp = (Button) rootView.findViewById(R.id.login_help);
            loginHelp.setVisibility(View.GONE);
            tempPurchaseLink = (TextView) rootView.findViewById(R.id.temp_purchase_link);
            tempPurchaseLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.trackoff_buy)));
                    startActivity(browserIntent);
                }
            });
            termsLink = (TextView) rootView.findViewById(R.id.terms_link);

            termsLink.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.trackoff_eula)));
                    startActivity(browserIntent);
                }
            });

            ImageView navigationPosition = (ImageView) rootView.findViewById(R.id.login_position);

            // The adapter passes a drawable id here, so the image changes with the step.
            navigationPosition.setImageResource(position);

            Button startButton = (Button) rootView.findViewById(R.id.login_sign_in);

            emailView = (EditText) rootView.findViewById(R.id.login_email);
            emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            keyView = (EditText) rootView.findViewById(R.id.login_key);

            // Keys are capped at 8 characters and upper-cased as they are typed. The 8 matches
            // KEY_LENGTH.
            InputFilter[] inputFilter = {new InputFilter.LengthFilter(8),new InputFilter.AllCaps()};
            keyView.setFilters(inputFilter);

            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Stored in fields rather than locals so that the dialog callback and, later,
                    // storeFields see the same values.
                    email = emailView.getText().toString();
                    key = keyView.getText().toString();

                    // Checks run in this order: blank fields, key length, then email format. The
                    // first failure turns the title and content into red error text and stops
                    // there.
                    if (email == null || email.trim().equals("") || key == null || key.trim().equals("")){
                        screenTitle.setText(getActivity().getResources().getString(R.string.error));
                        screenTitle.setTextColor(Color.RED);
                        screenContent.setText(getActivity().getResources().getString(R.string.onboarding_fields_blank));
                        screenContent.setTextColor(Color.RED);
                    }else{
                        // The key is non-blank at this point. For example, a 6-character entry
                        // such as "AB12CD" fails here and shows the key-length message.
                        if (key.length() != KEY_LENGTH){
                            screenTitle.setText(getActivity().getResources().getString(R.string.error));
                            screenTitle.setTextColor(Color.RED);
                            screenContent.setText(getActivity().getResources().getString(R.string.onboarding_key_length));
                            screenContent.setTextColor(Color.RED);
                        }else{
                            if(!EmailValidator.getInstance().isValid(email)){
                                screenTitle.setText(getActivity().getResources().getString(R.string.error));
                                screenTitle.setTextColor(Color.RED);
                                screenContent.setText(getActivity().getResources().getString(R.string.onboarding_invalid_email));
                                screenContent.setTextColor(Color.RED);
                            }else{
                                String confirmation = getActivity().getResources().getString(R.string.confirm_email);
                                // Puts the entered address in place of the $email placeholder
                                // before the text is rendered as HTML in the dialog.
                                confirmation = confirmation.replace("$email", email);
                                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                                        .setTitle(getActivity().getResources().getString(R.string.confirm_email_title))
                                        .setMessage(fromHtml(confirmation))
                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Registration starts only after the user confirms.
                                                // Choosing no just returns focus to the email field
                                                // so it can be edited.
                                                RegisterDevice(key, email);
                                            }
                                        })
                                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                emailView.requestFocus();
                                            }
                                        })
                                        .setIcon(R.drawable.ic_email_confirmation)
                                        .show();

                            }
                        }

                    }

                }
            });

        }else{
            // Informational slide: hides the login section and fills the image, title, "new" flag
            // and content from setScreen's values.
            LinearLayout loginLayout = rootView.findViewById(R.id.trackoff_login_layout);
            loginLayout.setVisibility(View.GONE);

            ImageView onboardingImage = rootView.findViewById(R.id.onboarding_image);
            onboardingImage.setImageDrawable(image);

            TextView onboardingTitle = rootView.findViewById(R.id.onboarding_title);
            onboardingTitle.setText(title);

            ImageView onboardingNewFlag = rootView.findViewById(R.id.onboarding_new_label);
            onboardingNewFlag.setVisibility(visibility);

            TextView onboardingContent = rootView.findViewById(R.id.onboarding_content);
            onboardingContent.setText(content);

            ImageView navigationPosition = rootView.findViewById(R.id.onboarding_position);

            navigationPosition.setImageResource(position);


        }
        return rootView;
    }

    /**
     * Uses the two-argument overload with legacy mode on API 24 and later, and the older
     * single-argument call below that, so both paths render the same way.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * Must be called before the view is created, because onCreateView reads only these fields.
     * isNew must be a View visibility constant, not a boolean.
     */
    public void setScreen(Drawable newImage, String newTitle, String newContent, boolean newIsLogin, int newPosition, int isNew) {
        this.image = newImage;
        this.title = newTitle;
        this.content = newContent;
        this.isLogin = newIsLogin;
        this.position = newPosition;
        this.visibility = isNew;
    }

    /**
     * Each call creates a new UUID and overwrites key and email, so a retry after "UUID Already
     * Exists" sends a fresh id.
     */
    public void RegisterDevice(String keyStr, String emailStr){
        String requestURL = "https://activation.example/api/v1/activate_device";
        UUID = java.util.UUID.randomUUID().toString();
        key = keyStr;
        email = emailStr;
        String device = getDeviceName();


        String url = generateURL(requestURL, keyStr, UUID, device, emailStr);


        // The request runs in an AsyncTask, and its result is delivered to onVerificationReturn on
        // the main thread.
        new serverVerifyTask().execute(url);


    }

    /**
     * Maps each exact server message to a form state. Null arrives only when the URL could not be
     * parsed. A connection failure arrives as "Server Prob", which matches no case and shows the
     * server-error text.
     */
    public void onVerificationReturn(String serverResult){
        if (serverResult == null){
            screenTitle.setText(getActivity().getResources().getString(R.string.error));
            screenTitle.setTextColor(Color.RED);
            screenContent.setText(getActivity().getResources().getString(R.string.check_internet_connection));
            screenContent.setTextColor(Color.RED);
            emailView.setText("");
            keyView.setText("");
        }else{
            if (serverResult.equals("Account Active")){
                // The values are saved before launch so the next activity can read them. The host
                // activity is then finished so that back does not return to this form.
                storeFields();
                Intent nextScreenIntent = new Intent();
                // Launched by a custom action string, so it is resolved through an intent filter
                // declared for that action, not by a class reference.
                nextScreenIntent.setAction("android.intent.action.TrackOFF_StartActivity");
                startActivity(nextScreenIntent);
                getActivity().finish();
            }else{
                int errorColor = Color.RED;
                screenTitle.setText(getActivity().getResources().getString(R.string.error));
                screenTitle.setTextColor(errorColor);
                screenContent.setTextColor(errorColor);
               // Each rejection clears only the field or fields the message points at, so valid
               // input is kept.
               if(serverResult.equals("Bad Activation Key")){
                   screenContent.setText(getActivity().getResources().getString(R.string.key_not_recognized));
                   keyView.setText("");
               }else if(serverResult.equals("Invalid email")){
                   screenContent.setText(getActivity().getResources().getString(R.string.email_not_recognized));
                    emailView.setText("");
               }else if(serverResult.equals("Device Limit Was Reached")){
                   screenContent.setText(getActivity().getResources().getString(R.string.device_limit_reached));
                   keyView.setText("");
                   emailView.setText("");
               }else if(serverResult.equals("Request Invalid")){
                   screenContent.setText(getActivity().getResources().getString(R.string.device_error));
               }else if (serverResult.equals("UUID Already Exists")){
                   // Retries silently with the same key and email. RegisterDevice creates a new
                   // UUID, so the retry continues only while the server keeps rejecting ids.
                   RegisterDevice(this.key, this.email);
               }else if(serverResult.equals("Activation Key Suspended")){
                   screenContent.setText(getActivity().getResources().getString(R.string.activation_key_suspended));
                   emailView.setText("");
                   keyView.setText("");
               }else {
                   screenContent.setText(getActivity().getResources().getString(R.string.server_error));
               }
            }
        }
    }

    /**
     * Uses prefs, which onCreateView's login branch creates. It also clears the IsSub, SubLength
     * and DateStarted entries. commit writes synchronously, so the values are stored before the
     * next activity starts.
     */
    private void storeFields() {
        String device = getDeviceName();
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("ActKey", key);
        editor.putBoolean("StillValid", true);
        editor.putString("UUID", UUID);
        editor.putString("Device", device);
        editor.putString("Email", email);


        editor.remove("IsSub");
        editor.remove("SubLength");
        editor.remove("DateStarted");
        editor.commit();

    }

    private String generateURL(String tempURL, String ActKey, String UUID, String device, String email){
        if(!tempURL.endsWith("?")){
            tempURL += "?";
        }



        String tempDevice = device;

        if(device.contains(" ")){
            tempDevice = device.replace(" ", "");
        }

        List<NameValuePair> params = new LinkedList<>();
        params.add(new BasicNameValuePair("ActKey", ActKey));
        params.add(new BasicNameValuePair("UUID", UUID));
        params.add(new BasicNameValuePair("Device", tempDevice));
        params.add(new BasicNameValuePair("Email", email));
        String paramString = URLEncodedUtils.format(params, "utf-8");
        tempURL = tempURL + paramString;


        return tempURL;
    }

    /**
     * Avoids repeating the manufacturer when the model already starts with it. For example,
     * manufacturer "Acme" with model "Acme One" gives "Acme One", and with model "One" it also
     * gives "Acme One".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        int version = Build.VERSION.SDK_INT;
        String versionRelease = Build.VERSION.RELEASE;

        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Joins lines with no separator, so line breaks in the body are lost. If reading fails
     * partway, it returns whatever text was read up to that point.
     */
    private String readStream(InputStream inputStream) {
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response.toString();
    }

    /**
     * Declared as an inner, non-static class so it can call readStream and onVerificationReturn on
     * the enclosing fragment.
     */
    public class serverVerifyTask extends AsyncTask<String, Void, String> {

        /**
         * The result travels through this field rather than through the AsyncTask return value.
         * onPostExecute reads it after doInBackground finishes.
         */
        String server_response;

        @Override
        protected String doInBackground(String... urls) {

            URL url;
            HttpURLConnection urlConnection = null;
            try {
                url = new URL(urls[0]);

                urlConnection = (HttpURLConnection) url
                        .openConnection();

                // getResponseCode sends the request. On 200 the body is read. On 403 and 400 the
                // error body is read, so that text reaches onVerificationReturn for matching. Any
                // other code becomes "Server Prob".
                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    server_response = readStream(urlConnection.getInputStream());
                    Log.d("Frag", "1148");
                } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN || responseCode == HttpURLConnection.HTTP_BAD_REQUEST){
                    Log.d("Frag", ""+responseCode);
                    server_response = readStream(urlConnection.getErrorStream());
                } else {
                    server_response = "Server Prob";
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // An I/O failure becomes "Server Prob", which onVerificationReturn shows as a
                // server error.
                server_response = "Server Prob";
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.e("Response", "" + server_response);
            // Runs on the main thread, so onVerificationReturn may update the views directly.
            onVerificationReturn(server_response);

        }

    }

}
