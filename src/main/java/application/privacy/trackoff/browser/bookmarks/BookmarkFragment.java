/*
 * Shows the saved bookmarks as a list screen where the user can search, open, edit and delete
 * them, and reports to the tab host through a static listener. On view creation, init wires the
 * toolbar, row taps and search box. setBookmarkListAdapter then loads every row from the bookmark
 * DAO into bookmarkList and a fresh adapter, and a multi-choice action mode is set up over the
 * same list. Each edit or delete writes through the DAO and then reloads the whole list from the
 * database. Leaving pops the fragment back stack, first telling the listener to refresh its
 * bookmark icon if the current page's bookmark was removed.
 */
package application.privacy.trackoff.browser.bookmarks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import application.privacy.trackoff.browser.Application.TrackOffApplication;
import application.privacy.trackoff.browser.NewTabs.TabUtilitiesListener;
import application.privacy.trackoff.browser.R;
import application.privacy.trackoff.browser.TabActivity;
import application.privacy.trackoff.browser.Utils.SharedInstance;
import application.privacy.trackoff.browser.Utils.Utilities;
import application.privacy.trackoff.browser.WebView.BackTrackFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class BookmarkFragment extends BackTrackFragment implements BookMarkListAdapter.IBookmarkOperationsListener,
        View.OnClickListener {
    public static final String TAG = "BookmarkFragment";
    private DaoSession daoSession;
    private Dialog bookmarkDialog;
    private ListView bookmarkListView;
    private TextView newTabTextView;
    private TextView editTextView;
    BookmarkDao bookmarkDao;
    private View emptyView;
    private AutoCompleteTextView searchBookmarkText;
    private ArrayList<Bookmark> bookmarkList;
    private BookMarkListAdapter bookMarkListAdapter;
    private FragmentManager manager;
    private TabActivity tabActivity;
    /**
     * Static, so it is shared by every instance and outlives any single fragment. It must be set
     * through setTabUtilitiesListener before the first row tap, back press or deletion, because
     * those paths call it without a null check.
     */
    private static TabUtilitiesListener tabUtilitiesListener;
    /**
     * Stays -1 until the first checked-state change in the action mode, then holds the last
     * toggled position.
     */
    private int longTapItemposition = -1;
    /**
     * Holds the Bookmark objects currently checked in the action mode. Each action that finishes
     * the mode clears it.
     */
    private ArrayList<Bookmark> bookmark_list_items = new ArrayList<>();
    /**
     * Read by onPrepareActionMode to decide which menu items to show, so it must be updated before
     * mode.invalidate().
     */
    private int bookmarkCheckedCount;
    private Toolbar mToolBar;
    private ImageButton clearBookmarkHistory;
    /**
     * Set when a deleted bookmark's URL equals the page URL held by SharedInstance. It is consumed
     * on leaving, so the listener gets updateBookmarkIcon(false) once per change rather than once
     * per delete.
     */
    private boolean bookMarkDeleted = false;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public BookmarkFragment() {
    }

    public static TabUtilitiesListener getTabUtilitiesListener() {
        return tabUtilitiesListener;
    }

    public static void setTabUtilitiesListener(TabUtilitiesListener utilListener) {
        tabUtilitiesListener = utilListener;
    }

    @Override
    public boolean onBackPressed() {

        // Reset after notifying, so a later exit from a recreated state does not repeat the icon
        // update.
        if (bookMarkDeleted) {
            tabUtilitiesListener.updateBookmarkIcon(false);
            bookMarkDeleted = false;
        }

        handleBackEvent();

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: setBookmarkListAdapter uses bookmarkDao, emptyView and
        // searchBookmarkText, which init assigns first, and the selection mode is attached to the
        // list that init found.
        View view = inflater.inflate(R.layout.activity_book_mark_list, container, false);
        init(view);
        setBookmarkListAdapter();
        handleBookmarkMultipleSelection();
        return view;
    }

    private void init(View view) {

        bookmarkListView = view.findViewById(R.id.bookmark_listview);
        emptyView = view.findViewById(R.id.layout_bookmark_empty_view_container);
        // The ListView shows emptyView on its own when the adapter is empty or null;
        // setBookmarkListAdapter also toggles both visibilities directly.
        bookmarkListView.setEmptyView(emptyView);

        daoSession = TrackOffApplication.getInstance().getDaoSession();
        bookmarkDao = daoSession.getBookmarkDao();

        mToolBar = (Toolbar) view.findViewById(R.id.bookmarks_toolbar);
        mToolBar.setTitle(R.string.bookmarks_title);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolBar);
        mToolBar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same exit path as onBackPressed: notify if needed, then pop the back stack.
                if (bookMarkDeleted) {
                    tabUtilitiesListener.updateBookmarkIcon(false);
                    bookMarkDeleted = false;
                }

                handleBackEvent();
            }
        });

        bookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Opens the tapped row's URL in the current tab, then closes the bookmark screen.
                tabUtilitiesListener.openUrlInCurrentTab(bookmarkList.get(i).getUrl());

                handleBackEvent();

            }
        });

        searchBookmarkText = view.findViewById(R.id.edittext_bookmark_search);
        clearBookmarkHistory = view.findViewById(R.id.layout_bookmark_clear_imagebutton);
        clearBookmarkHistory.setVisibility(View.INVISIBLE);
        clearBookmarkHistory.setOnClickListener(this);
        searchBookmarkText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int count) {
                clearBookmarkHistory.setVisibility(View.VISIBLE);
                if (charSequence != null) {
                    // The adapter is null when no bookmarks exist, since setBookmarkListAdapter
                    // builds none then, so filtering is skipped; the search box is disabled in
                    // that case anyway.
                    if (bookMarkListAdapter != null)
                        bookMarkListAdapter.getFilter().filter(charSequence);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private void setBookmarkListAdapter() {

        // Replaces bookmarkList with a fresh read of every row. Each call builds a new adapter
        // over it rather than updating the old one.
        bookmarkList = (ArrayList<Bookmark>) bookmarkDao.loadAll();

        // Example: with zero rows the list is hidden, the empty view is shown, search is disabled
        // and bookMarkListAdapter keeps whatever value it had before.
        if (bookmarkList != null && bookmarkList.size() > 0) {
            emptyView.setVisibility(View.GONE);
            bookmarkListView.setVisibility(View.VISIBLE);
            bookMarkListAdapter = new BookMarkListAdapter(getActivity(), bookmarkList, this);
            bookmarkListView.setAdapter(bookMarkListAdapter);
            searchBookmarkText.setEnabled(true);
        } else {
            // Clearing the adapter drops rows left from an earlier non-empty load, such as after
            // the last bookmark is deleted.
            bookmarkListView.setAdapter(null);
            bookmarkListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            searchBookmarkText.setEnabled(false);
        }

    }

    @Override
    public void handleBookmarkDelete(int position) {

        // Re-reads the rows so that position indexes the current database order, which is assumed
        // to match the adapter row the user acted on.
        bookmarkList = (ArrayList<Bookmark>) bookmarkDao.loadAll();

        Log.i("Bookmarksize", bookmarkList.size() + "");

        Bookmark bookmarkToDelete = null;

        if (bookmarkList != null && bookmarkList.size() > 0) {
            bookmarkToDelete = bookmarkList.get(position);
            bookmarkList.remove(position);
        }

        // Marks the deletion when the removed bookmark is the page now shown, so the tab's
        // bookmark icon is refreshed on exit.
        if (bookmarkToDelete.getUrl().equals(SharedInstance.getInstance().getCurrentUrl())) {
            bookMarkDeleted = true;
        }

        if (bookmarkDao != null && bookmarkToDelete != null) {
            bookmarkDao.delete(bookmarkToDelete);
        }
        // Rebuilds the list and adapter from the database, so the row removed from bookmarkList
        // above is not what the screen relies on.
        setBookmarkListAdapter();


    }

    @Override
    public void handleBookmarkUpdate(Bookmark bookmark) {
        if (bookmarkDao != null) {
            // Writes the entity by its id, then reloads the list so the edited title and URL
            // appear.
            bookmarkDao.update(bookmark);
            setBookmarkListAdapter();
        }
    }

    @Override
    public String getTagText() {
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // tabActivity is set in both onAttach overloads, but manager is captured only here, and
        // handleBackEvent depends on it.
        tabActivity = (TabActivity) getActivity();
        this.manager = getFragmentManager();
    }

    /**
     * handle the back event
     */
    private void handleBackEvent() {
        manager.popBackStack();
    }

    @Override
    public void handleBookmarkEdit(int position) {
        // position indexes bookmarkList, the list from the last full load.
        final Bookmark originalBookmark = bookmarkList.get(position);
        View dialogLayout = getLayoutInflater().inflate(R.layout.edit_bookmark_custom_layout, null);
        final EditText titleEditText = (EditText) dialogLayout.findViewById(R.id.et_title);
        final EditText urlEditText = (EditText) dialogLayout.findViewById(R.id.et_url);

        ImageView closeDialogImageView = (ImageView) dialogLayout.findViewById(R.id.close_dialog_Image_view);
        ImageView updateBookmarkImageView = (ImageView) dialogLayout.findViewById(R.id.update_bookmark_Image_view);
        final Dialog alertDialog = new Dialog(getContext());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(dialogLayout);

        // The title field falls back from title to tag to URL. Example: title "" and tag "News"
        // puts "News" in the field; if all three are empty the field stays blank.
        if (!originalBookmark.getTitle().isEmpty())
            titleEditText.setText(originalBookmark.getTitle());
        else if (!originalBookmark.getTag().isEmpty())
            titleEditText.setText(originalBookmark.getTag());
        else if (!originalBookmark.getUrl().isEmpty())
            titleEditText.setText(originalBookmark.getUrl());

        urlEditText.setText(originalBookmark.getUrl());
        alertDialog.setCancelable(true);

        closeDialogImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

            }
        });

        updateBookmarkImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps the original id and tag, so handleBookmarkUpdate overwrites the existing
                // row instead of adding one.
                Bookmark bookmark = new Bookmark(originalBookmark.getId(), titleEditText.getText().toString(), urlEditText.getText().toString(), originalBookmark.getTag());
                Matcher urlMatcher = Patterns.WEB_URL.matcher(bookmark.getUrl());
                boolean isUrlValid = urlMatcher.matches();

                // An empty title is rejected first, then an empty URL, then one that is not a web
                // address. Only input that passes all three is saved.
                if (TextUtils.isEmpty(bookmark.getTitle())) {
                    showAlertMsg(getResources().getString(R.string.bookmark_error_message_1));

                } else if (TextUtils.isEmpty(bookmark.getUrl())) {
                    showAlertMsg(getResources().getString(R.string.bookmark_error_message_2));
                } else if (!isUrlValid) {
                    showAlertMsg(getResources().getString(R.string.valid_url_message));
                } else {
                    handleBookmarkUpdate(bookmark);
                }
                // The dialog closes whether or not the input was saved, so after an error the
                // typed values are gone and the alert is shown on its own.
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void showAlertMsg(String hint) {
        // Below API 17 the error alert is not shown at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Utilities.showAlertDialog(getActivity(), getResources().getString(R.string.browser_bookmarks_error_title),
                    hint);
        }
    }

    @Override
    public void onClick(View view) {

        if (bookmarkDialog != null && bookmarkDialog.isShowing()) {
            bookmarkDialog.dismiss();
        }
        // setText("") fires onTextChanged, which refilters with empty text and makes the button
        // visible again, so hiding it must come after.
        if (view.getId() == R.id.layout_bookmark_clear_imagebutton) {
            searchBookmarkText.setText("");
            clearBookmarkHistory.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        tabActivity = (TabActivity) getActivity();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * This method handles multiple items selection in bookmarks list
     */
    private void handleBookmarkMultipleSelection() {

        // In this mode a long press starts a contextual action mode, and the listener below
        // receives each check change.
        bookmarkListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        bookmarkListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // bookmark_list_items holds the selected Bookmark objects, added and removed by
                // position in bookmarkList. longTapItemposition keeps the last toggled position.
                bookmarkCheckedCount = bookmarkListView.getCheckedItemCount();
                longTapItemposition = position;
                // Example: three rows checked gives the title "3 " plus the selected label.
                // invalidate() re-runs onPrepareActionMode so the menu follows the new count.
                mode.setTitle(bookmarkCheckedCount + " " + getResources().getString(R.string.cab_selected));
                mode.invalidate();
                if (checked == true) {
                    bookmark_list_items.add(bookmarkList.get(position));
                } else {
                    bookmark_list_items.remove(bookmarkList.get(position));
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                getActivity().getMenuInflater().inflate(R.menu.bookmark_toolbar_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Example: with two or more rows checked, edit is hidden; with exactly one, both
                // edit and open-in-new-tab are shown.
                if (bookmarkCheckedCount > 1) {
                    menu.findItem(R.id.bookmark_menu_edit).setVisible(false);
                } else if (bookmarkCheckedCount == 1) {
                    menu.findItem(R.id.bookmark_menu_open_new_tab).setVisible(true);
                    menu.findItem(R.id.bookmark_menu_edit).setVisible(true);
                }
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.bookmark_menu_delete:
                        int deletedCount = 0;
                        // Deletes each selected entity through the DAO, flagging the current page
                        // if it is among them.
                        for (Bookmark bookmark : bookmark_list_items) {

                            if (bookmark.getUrl().equals(SharedInstance.getInstance().getCurrentUrl())) {
                                bookMarkDeleted = true;
                            }

                            if (bookmarkDao != null && bookmark != null) {
                                bookmarkDao.delete(bookmark);
                            }
                            // This ends as the selection size, so three selected rows give a toast
                            // reading "3 " plus the delete label.
                            deletedCount = bookmark_list_items.size();
                        }
                        Toast.makeText(getActivity(), deletedCount + " " + getResources().getString(R.string.cab_delete_count), Toast.LENGTH_SHORT).show();

                        // Reloads before the selection is cleared and the mode finishes, so the
                        // list no longer shows the deleted rows.
                        setBookmarkListAdapter();
                        bookmarkCheckedCount = 0;
                        bookmark_list_items.clear();
                        mode.finish();
                        return true;
                    case R.id.bookmark_menu_open_new_tab:
                        // Collects the URLs in the order the rows were checked, hands them to the
                        // listener to open as tabs, then closes the screen.
                        List<String> urls = new ArrayList<>();
                        for (int k = 0; k < bookmark_list_items.size(); k++) {
                            Log.i(TAG, "opened the links in new tab: " + urls);
                            urls.add(bookmark_list_items.get(k).getUrl());
                            Log.i(TAG, "opened the links in new tab: " + urls);
                        }
                        tabUtilitiesListener.createNewTabFromBookmarks(urls);
                        mode.invalidate();
                        handleBackEvent();
                        bookmarkCheckedCount = 0;
                        bookmark_list_items.clear();
                        mode.finish();
                        return true;
                    case R.id.bookmark_menu_edit:
                        // The edit dialog opens before the mode finishes, for the row still
                        // checked.
                        handleBookmarkEdit(bookmarkList.indexOf(bookmark_list_items.get(0)));
                        mode.invalidate();
                        bookmarkCheckedCount = 0;
                        bookmark_list_items.clear();
                        mode.finish();
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Redraws the rows so checked highlights clear once the mode ends.
                bookMarkListAdapter.notifyDataSetChanged();
            }
        });
    }
}
