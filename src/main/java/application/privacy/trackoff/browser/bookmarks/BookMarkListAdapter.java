/*
 * Backs a bookmark list with the very ArrayList the host passes in, so any filtering rewrites the
 * host's own list. getView binds one row per bookmark and wires its edit and delete buttons to the
 * listener with the row's current position. getFilter builds one filter on first use. That filter
 * copies the list at that moment and matches each later query against the copy, so bookmarks added
 * to the shared list afterwards are never searched.
 */
package application.privacy.trackoff.browser.bookmarks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import application.privacy.trackoff.browser.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Shows each bookmark's title and URL with edit and delete buttons, which report the row position
 * to the host. The filter refills the list the host passed in, so the host's positions stay valid.
 */
public class BookMarkListAdapter extends BaseAdapter implements Filterable {
    private ArrayList<Bookmark> bookmarkList;
    private IBookmarkOperationsListener bookmarkOperationsListener;
    private LayoutInflater inflater;
    private CustomFilter customFilter;

    /**
     * The list is kept by reference, not copied, because publishResults clears and refills this
     * same object.
     */
    public BookMarkListAdapter(Context context, ArrayList<Bookmark> bookmarkList, IBookmarkOperationsListener bookmarkOperationsListener) {
        this.bookmarkList = bookmarkList;
        this.bookmarkOperationsListener = bookmarkOperationsListener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return bookmarkList.size();
    }

    @Override
    public Object getItem(int position) {
        return bookmarkList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so after a filter the same id can name a different
        // bookmark.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and its text and both click listeners are set again
        // below, so it never keeps an older bookmark or position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.bookmark_list_item, parent, false);
        }
        Bookmark bookmark = bookmarkList.get(position);
        TextView title = (TextView) convertView.findViewById(R.id.textview_bookmark_title);
        TextView url = (TextView) convertView.findViewById(R.id.textview_bookmark_url);
        // A null or empty title falls back to the URL; for title "" and URL "a.com" both lines
        // show "a.com".
        title.setText(bookmark.getTitle() != null && !bookmark.getTitle().isEmpty() ? bookmark.getTitle() : bookmark.getUrl());
        url.setText(bookmark.getUrl());
        ImageButton edit = (ImageButton) convertView.findViewById(R.id.imagebutton_bookmark_edit);
        ImageButton delete = (ImageButton) convertView.findViewById(R.id.imagebutton_bookmark_delete);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position indexes the list as it stands now, which may be the filtered one.
                bookmarkOperationsListener.handleBookmarkEdit(position);
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookmarkOperationsListener.handleBookmarkDelete(position);
            }
        });
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // The snapshot inside the filter is taken only here, on the first call.
        if (customFilter == null) {
            customFilter = new CustomFilter(bookmarkList);
        }
        return customFilter;
    }

    private class CustomFilter extends Filter {
        private final List<Bookmark> allBookmarks;

        private CustomFilter(List<Bookmark> bookmarks) {
            // The copy is needed because publishResults empties bookmarkList; without it the first
            // query would wipe the source and no later query could widen the results again.
            allBookmarks = new ArrayList<>(bookmarks);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Bookmark> filteredList = new ArrayList<>();
            // The query is lowercased and trimmed, so "  News " becomes "news" and matches the
            // title "Daily NEWS". An empty query matches every bookmark with a non-null title or
            // URL, because contains("") is true.
            String filterPattern = constraint.toString().toLowerCase().trim();
            for (Bookmark bookmark : allBookmarks) {
                // A null title or URL only drops that field from the match and does not skip the
                // bookmark.
                if ((bookmark.getTitle() != null && bookmark.getTitle().toLowerCase().contains(filterPattern))
                        || (bookmark.getUrl() != null && bookmark.getUrl().toLowerCase().contains(filterPattern))) {
                    filteredList.add(bookmark);
                }
            }
            FilterResults results = new FilterResults();
            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread, and the host's list changes to the filtered result before the
            // view is told.
            bookmarkList.clear();
            bookmarkList.addAll((Collection<? extends Bookmark>) results.values);
            notifyDataSetChanged();
        }
    }

    /**
     * The host deletes, saves or edits the bookmark at the given position.
     */
    public interface IBookmarkOperationsListener {
        void handleBookmarkDelete(int position);

        void handleBookmarkUpdate(Bookmark bookmark);

        void handleBookmarkEdit(int position);
    }
}
