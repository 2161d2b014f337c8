/*
 * Binds each ContactSupportModel in a list to a row inflated from support_list, showing its title,
 * description and a tinted icon. A new row has its three child views looked up once and stored as
 * its tag, and a recycled row reuses them, so getView only rebinds data. Rows are read from the
 * same list that is passed to ArrayAdapter, so both see the same items.
 */
package application.privacy.trackoff.browser.helpAndFeedback;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import application.privacy.trackoff.browser.R;

import java.util.ArrayList;

public class ContactAdapter extends ArrayAdapter<ContactSupportModel> {

    /**
     * Taken from the activity's system service once, in the constructor, and reused for every new
     * row.
     */
    private final LayoutInflater inflater;
    private ArrayList<ContactSupportModel> contactSupportModelList;



    public ContactAdapter(Activity context, int resource, ArrayList<ContactSupportModel> contactSupportModelList) {
        super(context, resource, contactSupportModelList);
        this.contactSupportModelList = contactSupportModelList;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing the parent with false gives the row the parent's layout params without
            // attaching it; ListView adds the row itself and rejects children added directly.
            convertView = inflater.inflate(R.layout.support_list, parent, false);

            ViewHolder contactViewHolder = new ViewHolder();
            contactViewHolder.icon = (ImageView) convertView.findViewById(R.id.imageview_support_list_icon);
            contactViewHolder.title = (TextView) convertView.findViewById(R.id.textview_support_list_title);
            contactViewHolder.info = (TextView) convertView.findViewById(R.id.textview_support_list_subtext);

            convertView.setTag(contactViewHolder);
        }
        ViewHolder contactViewHolder = (ViewHolder) convertView.getTag();
        ContactSupportModel contactSupportModel = contactSupportModelList.get(position);
        contactViewHolder.title.setText(contactSupportModel.getContactSupportTitle());
        contactViewHolder.info.setText(contactSupportModel.getContactSupportDesc());
        contactViewHolder.icon.setImageResource(contactSupportModel.getContactSupportImage());
        // The tint is applied on every bind, so each icon shows in dark_blue whatever colours its
        // drawable has.
        contactViewHolder.icon.setColorFilter(getContext().getResources().getColor(R.color.dark_blue));
        return convertView;
    }

    static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView info;
    }

}
