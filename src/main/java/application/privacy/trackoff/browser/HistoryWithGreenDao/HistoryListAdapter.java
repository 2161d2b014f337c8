/*
 * Feeds history rows to a list view, each row either a URL entry or a date header chosen by its
 * item type. getView inflates a new layout for the row's type on every call, binds title, URL or
 * header text, and wires the URL row's delete button to the IHistoryDeleteOperation callback with
 * that position. The filter matches URLs against typed text and copies the matches into
 * filteredSearchList, which is the same list object as historyModelArrayList, so filtering
 * replaces the rows that getCount and getItem read.
 */
package application.privacy.trackoff.browser.HistoryWithGreenDao;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import application.privacy.trackoff.browser.R;
import application.privacy.trackoff.browser.Utils.Constants;
import application.privacy.trackoff.browser.Utils.Utilities;
import application.privacy.trackoff.browser.bookmarks.DaoSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HistoryListAdapter extends BaseAdapter implements Filterable {
    private ArrayList<HistoryModel> historyModelArrayList;
    private IHistoryDeleteOperation iHistoryDeleteOperation;

    LayoutInflater inflater;
    private Context mContext;
    private HistoryModelDao historyModelDao;
    private DaoSession daoSession;

    private List<HistoryModel> filteredSearchList = new ArrayList<>();
    private CustomFilter customFilter;

    public HistoryListAdapter(Context context, ArrayList<HistoryModel> historyModelArrayList, IHistoryDeleteOperation iHistoryDeleteOperation) {
        this.mContext = context;
        this.historyModelArrayList = historyModelArrayList;
        this.iHistoryDeleteOperation = iHistoryDeleteOperation;
        // Both fields point at one list; there is no separate copy of the unfiltered rows here.
        this.filteredSearchList = historyModelArrayList;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return historyModelArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return historyModelArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Yields Constants.HISTORY_URL_TYPE or HISTORY_DATE_TYPE, which getView and bindData
        // switch on.
        return historyModelArrayList.get(position).getHistoryItemType();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        HistoryListHolder holder = null;
        HistoryModel historyModel = historyModelArrayList.get(position);
        final int itemType = getItemViewType(position);
        // convertView is never reused: a fresh layout and holder are made on each call.
        switch (itemType) {
            case Constants.HISTORY_URL_TYPE:
                holder = new HistoryListHolder();
                convertView = inflater.inflate(R.layout.history_list_item, null);
                holder.historyTitle = (TextView) convertView.findViewById(R.id.textview_history_title);
                holder.historyUrl = (TextView) convertView.findViewById(R.id.textview_history_url);
                holder.deleteHistory = (ImageButton) convertView.findViewById(R.id.activity_history_deletebutton);
                convertView.setTag(holder);
                break;
            case Constants.HISTORY_DATE_TYPE:
                //Header
                holder = new HistoryListHolder();
                convertView = inflater.inflate(R.layout.history_list_date_item, null);
                holder.historyTitle = (TextView) convertView.findViewById(R.id.textview_history_date_header);
                convertView.setTag(holder);
                holder.historyTitle.setOnClickListener(null);
                break;
            default:
                break;
        }
        //Bind data values to different types of history rows in the list
        bindData(historyModel, holder, itemType);

        // Only URL rows fill deleteHistory; date headers leave it null and get no listener.
        if (holder.deleteHistory != null) {
            holder.deleteHistory.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the position this row was bound for, which the callback uses
                            // to pick the row to delete.
                            iHistoryDeleteOperation.deleteHistory(position);
                        }
                    });
        }
        return convertView;
    }

    /**
     * Null or empty title or URL leaves the layout's default text in place.
     */
    private void bindData(HistoryModel historyModel, HistoryListHolder holder, int type) {
        if (historyModel != null) {
            String title = historyModel.getHistoryTitle();
            String url = historyModel.getHistoryUrl();
            switch (type) {
                case Constants.HISTORY_URL_TYPE:
                    if (title != null && !title.isEmpty()) {
                        holder.historyTitle.setText(title);
                    }
                    if (url != null && !url.isEmpty()) {
                        holder.historyUrl.setText(url);
                    }
                    break;
                case Constants.HISTORY_DATE_TYPE:
                    if (title != null && !title.isEmpty()) {
                        // A header for today swaps the part before the first space for the
                        // localized today label. Example: title "X Y" gives " Y", so the text
                        // becomes the label, a space, then " Y", with two spaces in between.
                        if (DateUtils.isToday(Utilities.getDateFromString(title).getTime())) {
                            String time = title.substring(title.indexOf(" "), title.length());
                            title = mContext.getResources().getString(R.string.list_header_today) + " " + time;
                        }
                        holder.historyTitle.setText(title);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Inflates a URL-row layout, fills the holder with its title, URL and delete views and tags
     * the layout with the holder.
     */
    private View bindViews(HistoryListHolder holder, View view) {
        View viewholder = inflater.inflate(R.layout.history_list_item, null);
        holder.historyTitle = (TextView) viewholder.findViewById(R.id.textview_history_title);
        holder.historyUrl = (TextView) viewholder.findViewById(R.id.textview_history_url);
        holder.deleteHistory = (ImageButton) viewholder.findViewById(R.id.activity_history_deletebutton);
        viewholder.setTag(holder);
        return viewholder;
    }

    /**
     * Caches a row's views; deleteHistory stays null for date headers.
     */
    public static class HistoryListHolder {
        TextView historyTitle;
        TextView historyUrl;
        ImageButton deleteHistory;
    }

    @Override
    public Filter getFilter() {
        // Created once, so the filter works from the rows present at the first getFilter call;
        // rows added or removed later are not seen by it.
        if (customFilter == null) {
            customFilter = new CustomFilter(this, historyModelArrayList);
        }
        return customFilter;
    }

    private class CustomFilter extends android.widget.Filter {
        //which adapter to work on and filter list
        private final HistoryListAdapter adapter;

        //Arraylist contains actual data
        private final List<HistoryModel> historyModelArrayList;

        //Arraylist contains filtered data and these are the returned values
        public List<HistoryModel> filteredList;

        private CustomFilter(HistoryListAdapter adapter, List<HistoryModel> historyModelArrayList) {
            this.adapter = adapter;
            // The copy keeps the full set available after publishResults has cleared and refilled
            // the adapter's shared list.
            this.historyModelArrayList = new ArrayList<>(historyModelArrayList);
            this.filteredList = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Each call fills a new list, so a run on the worker thread leaves alone the results
            // that publishResults is still copying.
            filteredList = new ArrayList<>();
            final FilterResults results = new FilterResults();
            // An empty query restores every row from the snapshot.
            if (constraint.length() == 0) {
                filteredList.addAll(historyModelArrayList);
            } else {
                // Only URLs are matched, lowercased and trimmed; date headers have no URL, so any
                // non-empty query drops them.
                final String filterPattern = constraint.toString().toLowerCase().trim();
                for (final HistoryModel item : historyModelArrayList) {
                    //Track if the search matches url search keyword, filter by url
                    if (item.getHistoryUrl() != null && item.getHistoryUrl().toLowerCase().contains(filterPattern)) {
                        filteredList.add(item);
                    }
                }

            }
            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Clearing and refilling this list changes historyModelArrayList too, since they are
            // one object.
            adapter.filteredSearchList.clear();
            adapter.filteredSearchList.addAll((Collection<? extends HistoryModel>) results.values);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Implemented by the screen that owns the list; it receives the position of the row whose
     * delete button was tapped.
     */
    public interface IHistoryDeleteOperation {
        public void deleteHistory(int position);
    }
}
