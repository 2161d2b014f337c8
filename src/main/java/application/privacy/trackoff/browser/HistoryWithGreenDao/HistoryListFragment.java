/*
 * Shows the browsing history stored through the greenDAO HistoryModelDao from the application's
 * DaoSession, sorted by Utilities, in a list with a search filter and a confirm dialog that clears
 * everything. Rows can be deleted one at a time through the adapter's callback, or several can be
 * checked with a long press for the contextual actions delete, open in new tabs, bookmark and copy
 * link. setHistoryListAdapter reloads historyModelList from the DAO after each change, and list
 * positions index straight into that list. Leaving pops the fragment manager's back stack and,
 * when history is empty or the last visited URL was deleted, asks the static tab listener to
 * reload. HistoryClean events received over EventBus while resumed trigger a reload on the UI
 * thread.
 */
package application.privacy.trackoff.browser.HistoryWithGreenDao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import application.privacy.trackoff.browser.Application.TrackOffApplication;
import application.privacy.trackoff.browser.NewTabs.TabUtilitiesListener;
import application.privacy.trackoff.browser.R;
import application.privacy.trackoff.browser.TabActivity;
import application.privacy.trackoff.browser.Utils.Constants;
import application.privacy.trackoff.browser.Utils.SharedInstance;
import application.privacy.trackoff.browser.Utils.Utilities;
import application.privacy.trackoff.browser.WebView.BackTrackFragment;
import application.privacy.trackoff.browser.bookmarks.Bookmark;
import application.privacy.trackoff.browser.bookmarks.BookmarkDao;
import application.privacy.trackoff.browser.bookmarks.DaoSession;
import application.privacy.trackoff.browser.settings.Activity.ClearActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Serves as the click listener for the schedule, clear and search-reset buttons, and as the
 * adapter's delete callback for single rows.
 */
public class HistoryListFragment extends BackTrackFragment implements View.OnClickListener, HistoryListAdapter.IHistoryDeleteOperation {

    private static final String TAG = "HistoryListFragment";
    private static final int HISTORY_LOADER = 0;
    /**
     * Sorted rows as shown, including date header rows. Item clicks, selection callbacks and
     * deleteHistory use ListView positions as indices into this list.
     */
    private ArrayList<HistoryModel> historyModelList;
    HistoryModelDao historyModelDao;
    private ImageButton clearSearchHistory;
    private Button scheduleHistory, deleteHistory;
    /**
     * Set when a deleted entry's URL equals the URL returned by SharedInstance.getLastUrl(). The
     * toolbar back arrow reads it and resets it, then reloads the tab view before popping.
     */
    private boolean isLastVisitedUrlDeleted = false;
    private DaoSession daoSession;
    private Toolbar mToolBar;
    private View emptyView;
    private ListView historyListView;
    private AutoCompleteTextView mSearchHistory;
    private HistoryListAdapter historyListAdapter;
    private FragmentManager manager;
    /**
     * Static, so it is shared by every instance and set through the static setter. It must be set
     * before any back, item click or new-tab action reaches it.
     */
    private static TabUtilitiesListener tabUtilitiesListener;
    private ProgressDialog progressDialog;
    private TabActivity tabActivity;
    /**
     * Copied from the list view on each check change. onPrepareActionMode reads it to decide which
     * menu items to show, and every action resets it to 0.
     */
    private int checkedCount;
    /**
     * Selected models in the order they were checked. It is kept in step with the check state and
     * cleared after every action.
     */
    private ArrayList<HistoryModel> multiple_list_items = new ArrayList<>();

    public static TabUtilitiesListener getTabUtilitiesListener() {
        return tabUtilitiesListener;
    }

    public static void setTabUtilitiesListener(TabUtilitiesListener tabUtilitiesListener) {
        HistoryListFragment.tabUtilitiesListener = tabUtilitiesListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_history, container, false);

        // init must run first, because it sets up the views and the DAO that the adapter setup,
        // the selection handling and the search listener all use.
        init(view);

        setHasOptionsMenu(true);

        setHistoryListAdapter();

        handleMultipleSelection();

        handleSearchResult();

        return view;
    }

    /**
     * Initializes the view components.
     *
     * @param v the inflated fragment view
     */
    private void init(View v) {

        mToolBar = v.findViewById(R.id.activity_history_toolbar);
        mToolBar.setTitle(getResources().getString(R.string.History));

        if (mToolBar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(mToolBar);
        }

        // With an empty list, the tab view is reloaded before popping. Otherwise it is reloaded
        // only if the last visited URL was deleted, and the flag is reset so the reload happens
        // once.
        mToolBar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(historyModelList.isEmpty()) {
                    tabUtilitiesListener.reloadViewOnHistoryBack();
                    handleBackEvent();
                } else {
                    if(isLastVisitedUrlDeleted) {
                        isLastVisitedUrlDeleted=false;
                        tabUtilitiesListener.reloadViewOnHistoryBack();
                        handleBackEvent();
                    } else {
                        handleBackEvent();
                    }
                }
            }
        });

        // Taken from the application-wide session. Loading, deleting, clearing and bookmarking all
        // go through this session.
        daoSession = TrackOffApplication.getInstance().getDaoSession();
        historyModelDao = daoSession.getHistoryModelDao();

        mSearchHistory = v.findViewById(R.id.edittext_history_search);
        scheduleHistory = v.findViewById(R.id.button_schedule_history);
        deleteHistory = v.findViewById(R.id.button_clear_history);
        historyListView = v.findViewById(R.id.listview_history_list);

        clearSearchHistory = v.findViewById(R.id.layout_history_clear_imagebutton);
        // Stays hidden until the first text change in the search box.
        clearSearchHistory.setVisibility(View.INVISIBLE);

        emptyView = v.findViewById(R.id.layout_empty_view_container);
        // The list view shows emptyView by itself whenever its adapter has no rows.
        historyListView.setEmptyView(emptyView);

        scheduleHistory.setOnClickListener(this);
        deleteHistory.setOnClickListener(this);
        clearSearchHistory.setOnClickListener(this);

        //Handling the click in ListView
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Opens the clicked row's URL in the current tab and then pops this fragment.
                tabUtilitiesListener.openUrlInCurrentTab(historyModelList.get(i).getHistoryUrl());
                handleBackEvent();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registration follows onResume and onPause, so HistoryClean events are delivered only
        // while the fragment is resumed. The isRegistered checks stop a double register or
        // unregister.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {

            EventBus.getDefault().register(this);
        }
    }


    private void handleSearchResult() {
        //Adding the text change listener on search text box for Auto suggestion. //Here the typed word is search with all the Records.
        mSearchHistory.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any change, including clearing the box to empty, shows the reset button.
                clearSearchHistory.setVisibility(View.VISIBLE);
                // There is no adapter while history is empty, so filtering is skipped then.
                if (historyListAdapter != null)
                    historyListAdapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

    }

    /**
     * This function set the data to the History Adapter. If there is data in the list load it else hide the view.
     */
    private void setHistoryListAdapter() {
        // Replaces the whole list with a fresh, sorted copy from the DAO, so positions never point
        // into stale data.
        historyModelList = (ArrayList<HistoryModel>) historyModelDao.loadAll();
        historyModelList = Utilities.getSortedHistoryList(historyModelList);

        // With rows, this enables search, shows the list and both buttons, and creates a new
        // adapter with this fragment as the delete callback. Without rows, it disables search,
        // removes the adapter and shows the empty view.
        if (historyModelList != null && historyModelList.size() > 0) {
            mSearchHistory.setEnabled(true);
            emptyView.setVisibility(View.GONE);
            historyListView.setVisibility(View.VISIBLE);
            scheduleHistory.setVisibility(View.VISIBLE);
            deleteHistory.setVisibility(View.VISIBLE);
            historyListAdapter = new HistoryListAdapter(getActivity(), historyModelList, this);
            historyListView.setAdapter(historyListAdapter);
        } else {
            mSearchHistory.setEnabled(false);
            historyListView.setAdapter(null);
            historyListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            scheduleHistory.setVisibility(View.GONE);
            deleteHistory.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_schedule_history:
                handleScheduleHistory();
                break;
            case R.id.button_clear_history:
                handleClearHistoryDialog();
                break;
            case R.id.layout_history_clear_imagebutton:
                mSearchHistory.setText("");
                // This must come after setText: setText("") fires onTextChanged, which would show
                // the button again.
                clearSearchHistory.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Opens the screen for clearing history on a schedule.
     */
    private void handleScheduleHistory() {
        // Opens the scheduled clearing screen. A later HistoryClean event with SUCCESS reloads the
        // list.
        Intent scheduleHistoryActivity = new Intent(getContext(), ClearActivity.class);
        startActivity(scheduleHistoryActivity);

    }

    /**
     * Asks the user to confirm deleting the whole history.
     */
    private void handleClearHistoryDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog
                .setTitle(R.string.clear_history)
                .setMessage(R.string.delete_history)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears both the in-memory list and every DAO row, then detaches the
                        // adapter so the empty view shows, and disables search.
                        historyModelList.clear();
                        historyModelDao.deleteAll();
                        historyListView.setAdapter(null);
                        historyListAdapter.notifyDataSetChanged();
                        mSearchHistory.setEnabled(false);
                        Toast.makeText(getActivity(), getString(R.string.clear_data), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.create().show();
    }

    @Override
    public String getTagText() {
        return null;
    }

    /**
     * Handling the Multi Selection of List Item i.e (+long press scenario).
     */
    private void handleMultipleSelection() {

        // Multiple-modal mode: a long press starts a contextual action mode driven by the listener
        // below.
        historyListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        historyListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                // For example, three checked rows give the title "3 " followed by the cab_selected
                // string.
                checkedCount = historyListView.getCheckedItemCount();

                mode.setTitle(checkedCount + " " + getResources().getString(R.string.cab_selected));
                // Forces onPrepareActionMode to run again, so the menu follows the new count.
                mode.invalidate();

                if (checked) {

                    multiple_list_items.add(historyModelList.get(position));

                } else {

                    // HistoryModel does not override equals, so remove matches by identity. It
                    // drops the same list element that was added.
                    multiple_list_items.remove(historyModelList.get(position));

                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                Log.i(TAG, "creating action mode");
                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.history_toolbar_menu, menu);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                Log.i(TAG, "preparing action mode");
                // With more than one row, bookmark and copy link are hidden. With exactly one,
                // they are shown. A count of 0 leaves them as they were.
                if (checkedCount > 1) {
                    menu.findItem(R.id.history_menu_bookmark).setVisible(false);
                    menu.findItem(R.id.history_menu_copy_link).setVisible(false);
                } else if (checkedCount == 1) {
                    menu.findItem(R.id.history_menu_bookmark).setVisible(true);
                    menu.findItem(R.id.history_menu_copy_link).setVisible(true);
                }

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.history_menu_delete:
                        // Set to the selection size on each pass, so it ends as the number
                        // deleted, or stays 0 when nothing is selected. For example, 3 selected
                        // rows give "3 " plus cab_delete_count.
                        int count = 0;
                        for (HistoryModel historyModelItem : multiple_list_items) {

                            // Each delete also lowers the count on that date's header row in
                            // historyModelList. The list is rebuilt from the DAO only after the
                            // loop.
                            deleteHistoryItemFromDB(historyModelItem);
                            // The null check comes first, so a row without a URL cannot throw
                            // here.
                            if (historyModelItem.getHistoryUrl() != null && historyModelItem.getHistoryUrl().equals(SharedInstance.getInstance().getLastUrl())) {
                                isLastVisitedUrlDeleted = true;
                            }
                            count = multiple_list_items.size();
                        }
                        Toast.makeText(getActivity(), count + " " + getResources().getString(R.string.cab_delete_count), Toast.LENGTH_SHORT).show();
                        setHistoryListAdapter();
                        checkedCount = 0;
                        multiple_list_items.clear();
                        mode.finish();
                        return true;

                    case R.id.history_menu_open_new_tab:

                        // Collects the selected URLs in the order they were checked, hands them to
                        // the tab listener, then pops this fragment.
                        List<String> hyperLinksList = new ArrayList<>();

                        for (int i = 0; i < multiple_list_items.size(); i++) {
                            Log.i(TAG, "opened the links in new tab: " + hyperLinksList);
                            hyperLinksList.add(multiple_list_items.get(i).getHistoryUrl());
                            Log.i(TAG, "opened the links in new tab: " + hyperLinksList);

                        }
                        tabUtilitiesListener.createNewTabFromHistory(hyperLinksList);
                        mode.invalidate();
                        handleBackEvent();
                        checkedCount = 0;
                        multiple_list_items.clear();
                        mode.finish();
                        return true;

                    case R.id.history_menu_bookmark:

                        // Works from the list view's checked positions rather than
                        // multiple_list_items. The item is only shown when exactly one row is
                        // checked.
                        SparseBooleanArray checked = historyListView.getCheckedItemPositions();

                        for (int i = 0; i < checked.size(); i++) {
                            // Item position in adapter; a row checked and then unchecked stays in
                            // the array with false.
                            if (!checked.valueAt(i)) {
                                continue;
                            }

                            int  position = checked.keyAt(i);

                            //Adding Bookmark to the DB.
                            BookmarkDao bookmarkDao = daoSession.getBookmarkDao();
                            String bookmarkUrl = historyModelList.get(position).getHistoryUrl();
                            Log.i(TAG, "BookMarkList- Url :" + bookmarkUrl);
                            String bookmarkTitle = historyModelList.get(position).getHistoryTitle();

                            Log.i(TAG, "BookMarkList- Title : " + bookmarkTitle);
                            String bookmarktag = null;
                            try {
                                // The tag is the URL's host. A malformed URL leaves the tag null,
                                // and the bookmark is still created.
                                bookmarktag = new URL(bookmarkUrl).getHost();
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }

                            Log.i(TAG, "BookMarkList- tag : " + bookmarktag);


                            Bookmark bookmark = new Bookmark(bookmarkTitle, bookmarkUrl, bookmarktag);

                            // A bookmark with the same URL already in the DAO blocks the insert
                            // and shows a message instead.
                            List<Bookmark> list = bookmarkDao.queryBuilder().where(BookmarkDao.Properties.Url.eq(bookmarkUrl)).list();

                            Log.d(TAG, "BookMarkList " + list.size());

                            boolean urlAlreadyExist = false;

                            if (list != null && list.size() > 0) {
                                urlAlreadyExist = true;
                            }

                            if (urlAlreadyExist) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.bookmark_already_added_message), Toast.LENGTH_LONG).show();
                            } else {
                                bookmarkDao.insert(bookmark);
                                Toast.makeText(getActivity(), getResources().getString(R.string.bookmark_added), Toast.LENGTH_LONG).show();
                            }
                        }
                        mode.invalidate();
                        checkedCount = 0;
                        multiple_list_items.clear();
                        mode.finish();
                        return true;

                    case R.id.history_menu_copy_link:

                        SparseBooleanArray checked_copy = historyListView.getCheckedItemPositions();

                        for (int i = 0; i < checked_copy.size(); i++) {
                            // Item position in adapter; unchecked rows stay in the array with false.
                            if (!checked_copy.valueAt(i)) {
                                continue;
                            }
                            int position = checked_copy.keyAt(i);
                            String bookmarkUrl = historyModelList.get(position).getHistoryUrl();
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("", bookmarkUrl);
                            // Each checked row replaces the primary clip, so only the last one
                            // would remain. The item is only shown for a single selection.
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getActivity(), getResources().getString(R.string.copy_message), Toast.LENGTH_SHORT).show();
                        }
                        mode.invalidate();
                        checkedCount = 0;
                        multiple_list_items.clear();
                        mode.finish();
                        return true;

                    default:

                        return true;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                Log.i(TAG, "destroying action mode");
                // Redraws the rows so their check state clears once the action mode ends.
                historyListAdapter.notifyDataSetChanged();
            }

        });


    }

    private void handleBackEvent() {
        // manager is set in onAttach, so this needs the fragment to be attached.
        manager.popBackStack();
    }

    @Override
    public void deleteHistory(int position) {
        if (historyModelList != null && historyModelList.size() > 0) {
            HistoryModel historyModelItem = historyModelList.get(position);

            deleteHistoryItemFromDB(historyModelItem);

            if (historyModelItem.getHistoryUrl().equals(SharedInstance.getInstance().getLastUrl())) {
                Log.i(TAG, "in deleteHistory");
                isLastVisitedUrlDeleted = true;
            }
            setHistoryListAdapter();
        }
    }


    /**
     * Removes an item from the Database and updates the record count of its date header.
     *
     * @param item_history the history entry to delete
     */
    private void deleteHistoryItemFromDB(HistoryModel item_history) {
        // The date is taken before the null check, so item_history must not be null. After the row
        // is deleted, the date header row with the same date in historyModelList loses one from
        // its count. For example, a header count of 3 becomes 2 and is written to the DAO. A
        // count of 1 reaches 0, and the header row itself is deleted from the DAO. Only the first
        // matching header is changed.
        String currentDate = Utilities.getDateFromMilliseconds(item_history.getHistoryVisitTime());
        if (item_history != null && historyModelDao != null) {
            historyModelDao.delete(item_history);
        }
        for (int i = 0; i < historyModelList.size(); i++) {
            // Item type 1 marks a date header row
            if (historyModelList.get(i).getHistoryItemType() == Constants.HISTORY_DATE_TYPE) {
                String dateFromList = Utilities.getDateFromMilliseconds(historyModelList.get(i).getHistoryVisitTime());
                if (currentDate != null && dateFromList != null && currentDate.equals(dateFromList)) {
                    int countOfRecords = historyModelList.get(i).getCountOfRecords();
                    countOfRecords = countOfRecords - 1;
                    if (countOfRecords == 0) {
                        historyModelDao.delete(historyModelList.get(i));
                    } else {
                        historyModelList.get(i).setCountOfRecords(countOfRecords);
                        historyModelDao.update(historyModelList.get(i));
                    }

                    break;
                }
            }
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assumes the host activity is a TabActivity. The EventBus handler uses it to get back to
        // the UI thread.
        tabActivity = (TabActivity) getActivity();
        manager = getFragmentManager();
    }

    @Override
    public boolean onBackPressed() {
        // With an empty list, the tab view is reloaded before popping. Unlike the toolbar arrow,
        // this path does not check isLastVisitedUrlDeleted. It returns false after popping.
        if(historyModelList.isEmpty()) {
            tabUtilitiesListener.reloadViewOnHistoryBack();
            handleBackEvent();
        } else {
            handleBackEvent();
        }
        return false;
    }


    @Subscribe
    public void handleEventFromHistoryClean(HistoryClean historyClean) {
        // The event may be delivered on any thread, so the reload is posted to the UI thread. The
        // list is rebuilt only when the result equals Constants.SUCCESS.
        tabActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (historyClean.getHistoryCleanSuccess() == Constants.SUCCESS) {
                    setHistoryListAdapter();
                }
            }
        });
    }

}
