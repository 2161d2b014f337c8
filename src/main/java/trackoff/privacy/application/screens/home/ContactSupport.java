/*
 * Collects a support request and hands it to an email app. The category spinner is filled from a
 * string-array resource, with its first entry shown grey and disabled in the dropdown. On Send, a
 * blank message only raises a toast. Otherwise the text is HTML-escaped, joined with device
 * details and turned back into styled text by HomeScreen.fromHtml. It then goes into a mailto
 * ACTION_SENDTO intent whose subject carries the category, opened through a chooser.
 * setCategoriesArray must run before the adapter is built, since the adapter is given the
 * categories list.
 */
package trackoff.privacy.application.screens.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import trackoff.privacy.application.R;

/**
 * Contact support screen
 *
 */
public class ContactSupport extends AppCompatActivity
{
    Spinner categoriesList;
     EditText message;
    Button send;
    /**
     * Fixed-size list from Arrays.asList over the resource array; position 0 serves as the
     * spinner's prompt entry.
     */
    List<String> categories;
    ArrayAdapter<String> spinnerArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_support_dashboard);

        Toolbar contactSupportToolbar = findViewById(R.id.supportToolbar);
        contactSupportToolbar.setBackgroundColor(Color.parseColor("#FF5053AB"));
        if (contactSupportToolbar != null)
        {
            setSupportActionBar(contactSupportToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.dashboard_contact_support_title));
        }

        // load support categories into a list
        setCategoriesArray();

        //change status bar color
        HomeScreen.changeStatusBarColor(getWindow(), getApplicationContext());

        categoriesList = findViewById(R.id.contact_support_categories);

        // The overrides leave the adapter's data unchanged and only style and block position 0 in
        // the open dropdown; the closed spinner uses simple_spinner_item.
        spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories)
        {
            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
            {
                View view = super.getDropDownView(position, convertView, parent);
                // The cast relies on the platform dropdown layout having a TextView as its root
                // view.
                TextView textView = (TextView) view;
                if (position == 0)
                {
                    textView.setTextColor(Color.GRAY);
                }
                else
                {
                    textView.setTextColor(Color.BLACK);
                }
                return view;
            }

            @Override
            public boolean isEnabled(int position)
            {
                // A disabled position can't be tapped in the dropdown, but the spinner still
                // starts on position 0, so the category read on Send is the first array entry
                // until the user picks another.
                if (position == 0)
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }
        };

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categoriesList.setAdapter(spinnerArrayAdapter);

        message = findViewById(R.id.contact_support_message);
        send = findViewById(R.id.contact_support_send);


        send.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                    //get category
                    String category = categoriesList.getSelectedItem().toString();
                    //get text from message
                    String messageText = message.getText().toString();

                    // trim() makes a message of only spaces or newlines count as empty; the field
                    // is then cleared and focused so the user can retype.
                    if (messageText == null || messageText.trim().length() == 0)
                    {
                        message.setText("");
                        message.requestFocus();
                        Toast.makeText(getApplicationContext(), R.string.contact_support_empty_message, Toast.LENGTH_LONG).show();

                        return;
                    } else{

                        // The user's text is escaped and its line breaks kept, so fromHtml gives
                        // it back as typed.
                        messageText = "<html><body>Customer Concern:<br/><br/>" + TextUtils.htmlEncode(messageText).replace("\n", "<br/>");
                        // Device details are appended after the escaping, so their tags stay real
                        // markup; SDK_INT is the API level number, for example 28.
                        messageText += "<br /><br /><br /><b>Manufacturer:</b> " + Build.MANUFACTURER
                                + "<br /><b>Brand:</b> " + Build.BRAND
                                + "<br /><b>Model:</b> " + Build.MODEL
                                + "<br /><b>TrackOFF Version:</b> 148"
                                + "<br /><b>Android Version:</b> " + Build.VERSION.SDK_INT
                                + "</body></html>";
                        //create intent
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@helpdesk.example", null));
                        //send the intent
                        intent.putExtra(Intent.EXTRA_SUBJECT, "[TrackOFF Android] " + category);
                        // fromHtml turns the markup into styled text: typed "a<b", a newline, then
                        // "c" was encoded to "a&lt;b<br/>c" and comes back as "a<b", a line break
                        // and "c", with the device labels in bold.
                        intent.putExtra(Intent.EXTRA_TEXT, HomeScreen.fromHtml(messageText));
                        try {
                            // The chooser lets the user pick among email apps. It opens even when
                            // none can handle the intent, so then the toast below is shown instead.
                            if (intent.resolveActivity(getPackageManager()) == null) {
                                // Thrown by hand so that a missing email app and a failure inside
                                // startActivity end in the same catch.
                                throw new ActivityNotFoundException();
                            }
                            startActivity(Intent.createChooser(intent, getResources().getString(R.string.contact_us_using)));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.no_email_clients),
                                    Toast.LENGTH_LONG).show();
                        }

                        return;
                    }
            }
        });



    }

    /**
     * Load the supported categories from XML file directly into this list which will then be loaded into a
     * spinner
     */
    private void setCategoriesArray()
    {
        //get category names from XML file
        categories = Arrays.asList(getResources().getStringArray(R.array.support_categories));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up arrow enabled in onCreate arrives as android.R.id.home and behaves like Back;
            // other items go to the default handling.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
