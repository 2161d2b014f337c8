/*
 * Shows a help and feedback screen with four contact options and acts on the tapped row. The row
 * list is built once from string resources and kept in SharedInstance, so later instances reuse
 * it. The click handler picks its action by position, so it relies on the order in which
 * createContactSupportList adds rows. Row 0 opens a confirm dialog that starts the dialer, row 1
 * opens an email app, and rows 2 and 3 hand a URL to the static TabUtilitiesListener and pop this
 * screen, so setTabUtilitiesListener has to run before those rows are tapped.
 */
package application.privacy.trackoff.browser.helpAndFeedback;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import application.privacy.trackoff.browser.NewTabs.TabUtilitiesListener;
import application.privacy.trackoff.browser.R;
import application.privacy.trackoff.browser.TabActivity;
import application.privacy.trackoff.browser.Utils.SharedInstance;
import application.privacy.trackoff.browser.settings.Activity.AboutActivity;

import java.util.ArrayList;

public class ContactSupportFragment extends Fragment{

    /**
     * Static, so one listener serves every instance and stays set after a fragment is destroyed.
     */
    private static TabUtilitiesListener tabUtilitiesListener;

    private TabActivity tabActivity;

    private AboutActivity aboutActivity;

    private ArrayList<ContactSupportModel> contactSupportModelList;
    Toolbar mToolBar;

    public ContactSupportFragment() {
    }

    public static TabUtilitiesListener getTabUtilitiesListener() {
        return tabUtilitiesListener;
    }

    public static void setTabUtilitiesListener(TabUtilitiesListener tabUtilitiesListener) {
        ContactSupportFragment.tabUtilitiesListener = tabUtilitiesListener;
    }

    ListView listView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.activity_contact_support_browser, container, false);

        mToolBar = (Toolbar) parent.findViewById(R.id.contact_support_browser_toolbar);

        // The toolbar is set up only when the layout has one, and the casts require the host to be
        // an AppCompatActivity. Its back arrow pops the fragment back stack instead of finishing
        // the activity.
        if (null != mToolBar) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(mToolBar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mToolBar.setTitle(getResources().getString(R.string.help_feedback_toolbar_title));
            mToolBar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getFragmentManager().popBackStack();
                }
            });
        }

        // The first creation builds the rows and stores them in SharedInstance; every later one
        // gets that same list object back.
        if (SharedInstance.getInstance().getContactSupportList() == null) {
            contactSupportModelList = createContactSupportList();
        } else {
            contactSupportModelList = SharedInstance.getInstance().getContactSupportList();
        }

        listView = (ListView)parent.findViewById(R.id.listview_contact_support_browser_list);


        ContactAdapter adapter = new ContactAdapter(getActivity(), R.layout.support_list, contactSupportModelList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // Positions follow the add order in createContactSupportList: 0 call, 1 mail, 2
                // support page, 3 FAQ. A position outside 0 to 3 does nothing.
                if (position == 0) {

                    callDialog().show();
                }

                else if (position == 1) {
                    try {
                        // SENDTO with bare mailto data offers only apps that handle mail, and
                        // EXTRA_EMAIL takes the recipient as an array. When resolveActivity finds
                        // no app, the tap does nothing; if starting still fails, the catch shows
                        // an error toast.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto:"));
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.trackoff_support_web)});
                        if (emailIntent.resolveActivity(getActivity().getPackageManager())!= null) {
                            startActivity(emailIntent);
                        }
                    }
                    catch(ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.help_feedback_error_message), Toast.LENGTH_SHORT).show();
                    }
                }
                else if (position == 2) {
                    String url = getResources().getString(R.string.trackoff_support);
                    // The page loads in the current tab, then popping this fragment brings that
                    // tab back into view.
                    tabUtilitiesListener.openUrlInCurrentTab(url);
                    getFragmentManager().popBackStack();



                }
                else if (position == 3) {
                    String url = getResources().getString(R.string.trackoff_faq_url);
                    tabUtilitiesListener.openUrlInCurrentTab(url);
                    getFragmentManager().popBackStack();
                }
            }
        });

        return parent;
    }

    /**
     * Adds the four rows in the order the click handler expects, each with text from resources and
     * a drawable resource id for its icon. The mail row shows the address that row 1 sends to, and
     * the call row the number callDialog dials. Also assigns the field and stores the list in
     * SharedInstance before returning it.
     */
    private ArrayList<ContactSupportModel> createContactSupportList() {

        contactSupportModelList = new ArrayList<>();

        ContactSupportModel callRow = new ContactSupportModel(getResources().
                getString(R.string.help_feedback_call_title), getResources().
                getString(R.string.help_feedback_call_number), R.drawable.ic_call_black_24dp);

        ContactSupportModel mailRow = new ContactSupportModel(getResources().
                getString(R.string.help_feedback_mail_title), getResources().
                getString(R.string.trackoff_support_web), R.drawable.ic_email_black_24dp);

        ContactSupportModel supportPageRow = new ContactSupportModel(getResources().
                getString(R.string.help_feedback_support_title), getResources().
                getString(R.string.help_feedback_support_message), R.drawable.ic_info_black_24px);

        ContactSupportModel faqRow = new ContactSupportModel(getResources().
                getString(R.string.trackoff_faq_title), getResources().
                getString(R.string.trackoff_faq_summary), R.drawable.ic_question_answer_black_24dp);

        contactSupportModelList.add(callRow);
        contactSupportModelList.add(mailRow);
        contactSupportModelList.add(supportPageRow);
        contactSupportModelList.add(faqRow);

        SharedInstance.getInstance().setContactSupportList(contactSupportModelList);
        return contactSupportModelList;
    }

    /**
     * Only builds the dialog; the click handler calls show on it. OK starts the dialer and Cancel
     * dismisses.
     */
    private Dialog callDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.call_title).setMessage(R.string.call_message).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            String toDial = getResources().getString(R.string.help_feedback_call_number);
                            // ACTION_DIAL only fills the number into the dialer; no call is placed
                            // until the user confirms there.
                            Intent i = new Intent(Intent.ACTION_DIAL);
                            // Trimming drops whitespace at the ends of the resource, and
                            // Uri.encode percent-escapes the rest, so an inner space, for example,
                            // becomes %20 in the tel URI.
                            i.setData(Uri.parse("tel:" + Uri.encode(toDial.trim())));
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        } catch (Exception e) {
                            // Any failure to start the dialer, such as no app handling
                            // ACTION_DIAL, ends here with a short toast.
                            Toast.makeText(getActivity(), getResources().getString(R.string.help_feedback_call_error_msg), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        return alertDialogBuilder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A screen already popped, or going with its activity, leaves the back stack alone.
        if (!isRemoving() && !isStateSaved()) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() instanceof TabActivity) {
            tabActivity = (TabActivity) getActivity();
        } else if (getActivity() instanceof AboutActivity) {
            aboutActivity = (AboutActivity) getActivity();
        }
    }

}
