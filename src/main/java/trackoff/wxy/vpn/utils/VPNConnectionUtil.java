/*
 * Fetches a VPN configuration from an authentication server and starts an OpenVPN connection with
 * it. requestCert posts the stored activation key, UUID and the given IP, then handles the answer
 * on Volley's callback. Error messages are mapped to toasts, while a cert is written to a file in
 * app storage and handed to useCert. useCert reads that file back and starts the tunnel. Both
 * methods write to the shared attemptSucceeded flag, and done receives its value once
 * requestCert's attempt has been handled.
 */
package trackoff.wxy.vpn.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.securepreferences.SecurePreferences;

import de.blinkt.openvpn.OpenVpnApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import trackoff.wxy.vpn.R;

public class VPNConnectionUtil {

    /**
     * Set to true as each attempt starts and to false by any failure of it; done receives it once
     * the server's answer has been handled.
     */
    private boolean attemptSucceeded = true;

    public void requestCert(final Activity activity, final String loc, final String ip,
                            final Response.Listener<Boolean> done) {
        attemptSucceeded = true;
        // The queue serves this one request and is stopped once it is answered.
        final RequestQueue queue = Volley.newRequestQueue(activity);
        // The permission prompt is asynchronous, so the request below is built and sent without
        // waiting for the user's answer.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

        // These encrypted preferences supply the activation key and UUID that getParams reads when
        // Volley builds the request body.
        final SharedPreferences sharedPref = new SecurePreferences(activity,
                "userpassword", "my_user_prefs.xml");
        // The server.vpn system property can replace the base address, and /authenticate_account
        // is appended in either case.
        String url= System.getProperty("server.vpn", "https://api.vpn-service.example:3000") + "/authenticate_account";

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        JSONObject reader;
                        try {
                            // The body is parsed before any branch is chosen, so text that is not
                            // valid JSON lands in the JSONException handler and is reported as a
                            // failure.
                            reader = new JSONObject(response);
                            // The message check comes first, so a reply that holds both a message
                            // and a cert key is treated as an error.
                            if (response != null && response.contains("\"message\":")) {
                                Log.d("VPNActivity", "Cert pulldown failed.");
                                Log.d("VPNActivity", response);
                                String message = reader.getString("message");
                                Log.d("VPNActivity", message);
                                // Matching is done on substrings of the raw reply, so a server
                                // message only has to contain one of these phrases to pick its
                                // localized toast.
                                if (response.contains("Required: activation_key")
                                        || response.contains("Required: uuid")
                                        || response.contains("Required: ip")) {
                                    Toast.makeText(activity, R.string.vpn_authenticate_missing_params, Toast.LENGTH_LONG).show();
                                } else if (response.contains("Error generating cert")) {
                                    Toast.makeText(activity, R.string.vpn_authenticate_cert_error, Toast.LENGTH_LONG).show();
                                } else if (response.contains("VPN subscription expired")) {
                                    Toast.makeText(activity, R.string.vpn_authenticate_vpn_expired, Toast.LENGTH_LONG).show();
                                } else {
                                    // Messages with no local string resource are shown to the user
                                    // verbatim.
                                    message = reader.getString("message");
                                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                                }
                                attemptSucceeded = false;
                            } else if (response != null && response.contains("\"cert\":")) {
                                String cert = reader.getString("cert");
                                // write the cert to a file
                                File folder = new File(activity.getFilesDir(), "TrackOFF");
                                if(!folder.exists()) {
                                    folder.mkdirs();
                                }
                                File file = new File(folder, "TrackOFF.ovpn");
                                // Any earlier config is deleted, so useCert only ever reads the
                                // cert from this reply.
                                if(file.exists()) {
                                    file.delete();
                                }
                                try {
                                    file.createNewFile();
                                    FileOutputStream stream = new FileOutputStream(file);
                                    OutputStreamWriter osw = new OutputStreamWriter(stream);
                                    osw.append(cert);
                                    osw.close();
                                    stream.flush();
                                    stream.close();
                                    // useCert runs synchronously here, so if reading the file or
                                    // starting the VPN fails, attemptSucceeded is already false
                                    // when done is called below.
                                    useCert(activity, loc);
                                } catch (IOException e) {
                                    Log.e("Exception", "File write failed: " + e.toString());
                                }
                            } else {
                                Log.d("VPNActivity", "Unrecognized response format.");
                                Log.d("VPNActivity", response);
                                Toast.makeText(activity, R.string.vpn_cert_failed, Toast.LENGTH_LONG).show();
                                attemptSucceeded = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            attemptSucceeded = false;
                        }
                        // Reached after the branch above, and after useCert when a cert was saved,
                        // so the caller sees the outcome of the whole attempt.
                        done.onResponse(attemptSucceeded);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        Log.d("VPNActivity","That didn't work!");
                        Log.d("VPNActivity", error.toString());
                        // Failures such as timeouts carry no networkResponse, so the body and
                        // status code are logged only when the server actually replied.
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            Log.d("VPNActivity", new String(error.networkResponse.data));
                            Log.d("VPNActivity", "" + error.networkResponse.statusCode);
                        }
                        attemptSucceeded = false;
                        done.onResponse(attemptSucceeded);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                // If a preference has never been stored, its parameter is sent as an empty string
                // rather than being left out.
                Map<String, String>  params = new HashMap<String, String>();
                params.put("activation_key", sharedPref.getString("ActKey",""));
                params.put("uuid", sharedPref.getString("UUID",""));
                params.put("ip", ip);

                return params;
            }
        };

        queue.add(postRequest);
    }

    /**
     * Records the chosen location and then starts OpenVPN with the config text saved by
     * requestCert. It can also be called directly to reconnect with the saved config. In that case
     * a failure only changes attemptSucceeded and is not passed to any listener.
     */
    public void useCert(final Activity activity, final String loc) {
        File folder = new File(activity.getFilesDir(), "TrackOFF");
        if(!folder.exists()) {
            // Execution continues after this toast, and opening the missing file then throws
            // FileNotFoundException, which the IOException handler catches.
            Toast.makeText(activity, R.string.vpn_cert_failed, Toast.LENGTH_LONG).show();
        }
        File file = new File(folder, "TrackOFF.ovpn");
        try {

            SharedPreferences config = activity.getSharedPreferences("TrackOFF VPN", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = config.edit();
            // The location is saved before the file is read, so it stays recorded even when the
            // connection attempt fails.
            editor.putString("LastLocation", loc);
            editor.apply();

            FileInputStream fIn = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fIn);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips line endings, so each line gets a newline again and the text
                // passed on always ends with one.
                sb.append(line).append("\n");
            }
            line = bufferedReader.readLine();
            OpenVpnApi.startVpn(activity, sb.toString(), null, null);
            fIn.close();
        }
        catch (IOException | RemoteException e) {
            e.printStackTrace();
            // When called from requestCert, this false value is the one passed to done.
            attemptSucceeded = false;
        }
    }

}
