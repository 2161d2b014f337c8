/*
 * Supplies autocomplete rows for the browser's address input, each showing a title, a URL line and
 * an icon for the item's type. The adapter keeps two lists: a source list that setDataList
 * replaces, and the shown list that the adapter's rows read. A single cached filter narrows the
 * source list in performFiltering and hands the result to publishResults, which swaps it in as the
 * shown list and redraws. Each row view is inflated once, and a holder is kept in its tag so
 * recycled views skip the view lookups.
 */
package application.privacy.trackoff.browser.Adapters;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import application.privacy.trackoff.browser.Autosuggestions.AutoCompleteItem;
import application.privacy.trackoff.browser.R;
import application.privacy.trackoff.browser.Utils.UrlUtils;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAdapter extends BaseAdapter implements Filterable {

    private final static String TAG = "AutoCompleteAdapter";
    /**
     * The source list that the filter searches on every run, read through the adapter.
     */
    private ArrayList<AutoCompleteItem> autoCompleteItemsSearchList;
    /**
     * The rows actually displayed, which getCount, getItem and getView all read.
     */
    private List<AutoCompleteItem> filteredSearchList = new ArrayList<>();
    private AutoCompleteFilter autoCompleteFilter;

    private Context context;
    LayoutInflater inflater;

    public AutoCompleteAdapter(Context context, ArrayList<AutoCompleteItem> autoCompleteItemsSearchList) {
        Log.i(TAG , "AutoComplete :: Inside Constructor");
        this.context = context;
        this.autoCompleteItemsSearchList = autoCompleteItemsSearchList;
        // Both fields point at the same list object, so the full source list is shown until a
        // filter run publishes its own list.
        this.filteredSearchList = autoCompleteItemsSearchList;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Swaps the list the filter filters and redraws; the rows shown are the filter's last results.
     */
    public void setDataList(ArrayList<AutoCompleteItem> autoCompleteItemsSearchList){
        this.autoCompleteItemsSearchList = autoCompleteItemsSearchList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        Log.i(TAG , "AutoComplete :: filteredSearchList :: count" + filteredSearchList.size());
        return filteredSearchList.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end gives null instead of throwing; for example, with 3 rows,
        // position 3 returns null.
        if (filteredSearchList.size() > position) {
            return filteredSearchList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so the same item can get a different id after each filter
        // run.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Log.i(TAG , "AutoComplete :: Inside getView()");
        // Unlike getItem, there is no bounds check here, so the position must be within the shown
        // list.
        AutoCompleteItem autoCompleteItem = filteredSearchList.get(position);
        Log.d(TAG , "AutoComplete :: filteredSearchList size in getView " + filteredSearchList.size());

        AutoCompleteHolder autoCompleteHolder;
        // A fresh row is inflated and its holder stored in the tag; a recycled row gives its
        // holder back through getTag.
        if (view == null) {
            autoCompleteHolder = new AutoCompleteHolder();
            view = bindViews(autoCompleteHolder, view);

        } else {
            autoCompleteHolder = (AutoCompleteHolder) view.getTag();
        }
        bindData(autoCompleteItem, autoCompleteHolder);
        return view;
    }

    private void bindData(AutoCompleteItem autoCompleteItem, AutoCompleteHolder autoCompleteHolder){
        if (autoCompleteItem != null) {
            if (autoCompleteItem.getTitle() != null) {
                autoCompleteHolder.autoCompleteTitle.setText(autoCompleteItem.getTitle());
            }
            if (autoCompleteItem.getURL() != null) {
                // The URL goes through UrlUtils.urlWrapper and is rendered as HTML spans; with no
                // URL, the title is repeated on the URL line.
                autoCompleteHolder.autoCompleteUrl.setText(Html.fromHtml(UrlUtils.urlWrapper(autoCompleteItem.getURL())), TextView.BufferType.SPANNABLE);
            } else {
                autoCompleteHolder.autoCompleteUrl.setText(autoCompleteItem.getTitle());
            }

            if (autoCompleteItem.getType() != null) {
                // The icon is set as the background; a type outside these three cases leaves the
                // background as it was.
                switch (autoCompleteItem.getType()){
                    case HISTORY:
                        autoCompleteHolder.autoCompleteItemImage.setBackgroundResource(R.drawable.ic_history_black_24px);
                        break;
                    case GOOGLE_SEARCH:
                        autoCompleteHolder.autoCompleteItemImage.setBackgroundResource(R.drawable.ic_search_black_24dp);
                        break;
                    case BOOKMARKS:
                        autoCompleteHolder.autoCompleteItemImage.setBackgroundResource(R.drawable.ic_star_black_24dp);
                        break;
                }
            }
        }
    }

    private View bindViews(AutoCompleteHolder autoCompleteHolder , View view){
        // Inflated with no parent, then tagged with the holder so getView can reuse it.
        view = inflater.inflate(R.layout.auto_complete, null);
        autoCompleteHolder.autoCompleteTitle = view.findViewById(R.id.auto_complete_title);
        autoCompleteHolder.autoCompleteUrl = view.findViewById(R.id.auto_complete_url);
        autoCompleteHolder.autoCompleteItemImage = view.findViewById(R.id.auto_complete_image);
        view.setTag(autoCompleteHolder);

        return view;
    }

    @Override
    public Filter getFilter() {
        // The filter is created once and cached; it reads the adapter's current list.
        if(autoCompleteFilter == null){
            Log.i(TAG , "AutoComplete :: Inside getFilter()");
            // The filter is given this adapter so that publishResults can write the results back
            // to it.
            autoCompleteFilter =  new AutoCompleteFilter(this, autoCompleteItemsSearchList);
            return autoCompleteFilter;
        }
        else{
            return autoCompleteFilter;
        }
    }

    private class AutoCompleteFilter extends Filter {
        private final AutoCompleteAdapter adapter;

        private final List<AutoCompleteItem> autoCompleteItemList;

        public List<AutoCompleteItem> filteredList;

        private AutoCompleteFilter(AutoCompleteAdapter adapter, List<AutoCompleteItem> autoCompleteItemList) {
            super();
            this.adapter = adapter;
            // The copy is taken once, at construction; filtering reads the adapter's current list
            // instead.
            this.autoCompleteItemList = new ArrayList<>(autoCompleteItemList);
            this.filteredList = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            Log.i(TAG , "AutoComplete :: Inside performFiltering()");
            // Each run fills a new list, so the results an earlier run published stay as they are.
            filteredList = new ArrayList<>();
            final FilterResults filterResults = new FilterResults();
            // A null constraint publishes an empty list, and an empty constraint publishes every
            // source item.
            if (charSequence != null) {
                if (charSequence.length() == 0) {
                    // Reading the adapter's list here means a list passed to setDataList is used
                    // on the next filter run.
                    filteredList.addAll(adapter.autoCompleteItemsSearchList);
                } else {
                    // The pattern is lowercased and trimmed, so "  Wiki " becomes "wiki" and
                    // matches the title "My Wikipedia".
                    final String filterPattern = charSequence.toString().toLowerCase().trim();
                    for (final AutoCompleteItem autoCompleteItem : adapter.autoCompleteItemsSearchList) {
                        // Items with a null title never match a non-empty pattern.
                        if (autoCompleteItem.getTitle()!= null && autoCompleteItem.getTitle().toLowerCase().contains(filterPattern)) {
                            filteredList.add(autoCompleteItem);
                        }
                    }
                }
            }

            filterResults.values = filteredList;
            filterResults.count = filteredList.size();

            Log.d(TAG, "filteredList :: " + filteredList);
            Log.d(TAG, " filterResults.count  :: " + filterResults.count);
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Log.i(TAG , "AutoComplete :: Inside publishResults-else");
            // The cast holds because performFiltering always stores an ArrayList in values; the
            // shown list is replaced, not merged.
            adapter.filteredSearchList = (ArrayList<AutoCompleteItem>) results.values;
            Log.i(TAG , "AutoComplete :: filteredSearchList size " + filteredSearchList.size());
            // Triggers getCount and getView again, so the list shows the new results.
            adapter.notifyDataSetChanged();
            for(int i = 0; i < filteredSearchList.size() ; i++){
                Log.i(TAG, "AutoComplete :: filteredSearchList " + filteredSearchList.get(i).toString());
            }
        }
    }

    /**
     * Caches a row's three child views so bindData can fill them without repeated lookups.
     */
    private static class AutoCompleteHolder{
        protected TextView autoCompleteUrl;
        protected ImageView autoCompleteItemImage;
        protected TextView autoCompleteTitle;
    }
}
