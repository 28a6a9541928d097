/*
 * Shows two swipeable pages of lists, MR items and MRS items, with a search box that sends the
 * typed text to a remote service and lays a suggestion list over the pages. The list contents
 * change only through the onEventMainThread draw handlers. Those handlers copy each event's list
 * into a backing ArrayList and notify its adapter. asyncQuery is requested at init and again on
 * every data-changed event. Search mode is driven by the shared fields isSuggShow, quitTag and
 * suggTask: showSugg enters it, onSuccess fills the overlay and gotoQuit leaves it. The host must
 * be an EntryActivity, which onAttach casts and most actions then call.
 */
package com.evrovan.medicalrecord.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.EntryActivity;
import com.evrovan.medicalrecord.activity.MRBagActivity;
import com.evrovan.medicalrecord.activity.MRItemActivity;
import com.evrovan.medicalrecord.activity.MRSuggActivity;
import com.evrovan.medicalrecord.activity.NewMRItemActivity;
import com.evrovan.medicalrecord.activity.VoiceAIActivity;
import com.evrovan.medicalrecord.adapter.EntryMRAdapter;
import com.evrovan.medicalrecord.adapter.EntryMRSAdapter;
import com.evrovan.medicalrecord.adapter.EntryViewPageAdapter;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dao.EntryMRItemDao;
import com.evrovan.medicalrecord.dao.EntryMRSItemDao;
import com.evrovan.medicalrecord.dialog.EditDialog;
import com.evrovan.medicalrecord.login.LoginActivity;
import com.evrovan.medicalrecord.manager.SyncDataManager;
import com.evrovan.medicalrecord.message.EntryMRDataChangedEvent;
import com.evrovan.medicalrecord.message.EntryMRDrawEvent;
import com.evrovan.medicalrecord.message.EntryMRSDataChangedEvent;
import com.evrovan.medicalrecord.message.EntryMRSDrawEvent;
import com.evrovan.medicalrecord.message.EntryMRSItemDataChangedEvent;
import com.evrovan.medicalrecord.model.EntryMRItem;
import com.evrovan.medicalrecord.model.EntryMRSItem;
import com.evrovan.medicalrecord.model.EntrySuggQuery;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.AppUtil;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;
import java.util.ArrayList;

public class MRFragment extends Fragment implements View.OnClickListener, ResponseCallBack {

    /**
     * Page positions in the ViewPager; they match init, which adds mMRContainer first and
     * mMRSContainer second, so reordering either side breaks tab sync.
     */
    private static final int MRINDEX = 0;
    private static final int MRSINDEX = 1;

    /**
     * Values of quitTag that decide what mQuitBtn does; only the text watcher switches between
     * them.
     */
    private static final int CANCELTAG = 0;
    private static final int SEARCHTAG = 1;

    /**
     * Resolved once when the class is initialised, so the application instance must already exist
     * then, and the text will not follow a later resource or locale change.
     */
    private static final String CANCEL = MedicalRecordApplication.getInstance().getResources().getString(R.string.cancel);
    private static final String SEARCH = MedicalRecordApplication.getInstance().getResources().getString(R.string.search);

    private RelativeLayout mAddMR;
    private RelativeLayout mAddMRS;

    private View mSearch;
    private ImageView mPersonal;

    private LinearLayout mNoResult;

    private Button mQuitBtn;
    private EditText mSearchQuery;
    private ImageButton mDelete;

    /**
     * True from showSugg until gotoQuit; it stops a second touch from re-entering search mode and
     * lets the Back key leave it.
     */
    private boolean isSuggShow;
    private InputMethodManager imm;

    private View mTopMRTab;
    private View mTopMRSTab;
    private View mCurrentTab;

    private ListView mrListview;
    private ListView mrsListview;

    private ListView mSugg;

    /**
     * Held as Object, but the item click handler casts each element to EntryMRItem, so only that
     * type may be stored here.
     */
    private ArrayList<Object> entryMRItems;
    private EntryMRAdapter entryMRAdapter;

    /**
     * Filled only by onSuccess and emptied by gotoQuit; the suggestion click handler also casts
     * its elements to EntryMRItem.
     */
    private ArrayList<Object> suggEntryMRItems;
    private EntryMRAdapter suggEntryMRAdapter;
    private ArrayList<EntryMRSItem> entryMRSItems;
    private EntryMRSAdapter entryMRSAdapter;

    private ViewPager viewPager;
    private EntryViewPageAdapter adapter;

    private LinearLayout mMRContainer;
    private LinearLayout mMRSContainer;

    private RelativeLayout mTop;
    /**
     * Set in onAttach; the null checks elsewhere skip actions that arrive before attachment.
     */
    private EntryActivity mParentActivity;

    private EditDialog mEditDialog;

    /**
     * Starts as CANCELTAG to match the empty search box, since the watcher only runs on a text
     * change.
     */
    private int quitTag = CANCELTAG;

    /**
     * The newest search request; the previous one is marked stopped before a new one starts, on
     * quit and in onDestroy.
     */
    private AsyncNetWorkTask suggTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy. The draw handlers check their adapters
        // for null because events may arrive before onCreateView has run init.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_entry_mr, container, false);
        // init must finish before the view is returned, because the listeners and adapters it sets
        // up are read by every later callback.
        init(view, inflater);
        return view;
    }


    // init the view
    private void init(View view, LayoutInflater inflater) {

        mSearch = view.findViewById(R.id.mr_search);
        mSearch.setOnClickListener(this);

        mPersonal = (ImageView) view.findViewById(R.id.personal);
        mPersonal.setOnClickListener(this);

        mTop = (RelativeLayout) view.findViewById(R.id.top);

        imm = (InputMethodManager) MedicalRecordApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);

        isSuggShow = false;

        mQuitBtn = (Button) view.findViewById(R.id.search);

        mQuitBtn.setOnClickListener(this);

        mSearchQuery = (EditText) view.findViewById(R.id.searchquery);
        // Reacts only to ACTION_DOWN so each key press is handled once. Back is consumed only in
        // search mode, so it otherwise falls through to the activity. Enter is always consumed and
        // searches even for an empty string.
        mSearchQuery.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && isSuggShow) {
                        gotoQuit();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (mSearchQuery.getText() != null) {
                            String query = mSearchQuery.getText().toString();
                            gotoSearch(query);
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        mSearchQuery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Enters search mode on the first ACTION_UP only. Returning false leaves the touch
                // to the EditText, so it still gets focus and the cursor.
                if (event.getAction() == MotionEvent.ACTION_UP && !isSuggShow) {
                    showSugg();
                    MobClickAgentUtil.onEvent(mParentActivity, "entry_mr_search_query");
                }
                return false;
            }
        });
        mSearchQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: typing "a" shows mDelete, relabels the button SEARCH and sets
                // SEARCHTAG; clearing back to "" reverses all three. mDelete is assigned later in
                // init, which is safe because text changes arrive only after init returns.
                if (s != null) {
                    String query = s.toString();
                    if ("".equals(query)) {
                        mDelete.setVisibility(View.GONE);
                        mQuitBtn.setText(CANCEL);
                        quitTag = CANCELTAG;
                    } else {
                        mDelete.setVisibility(View.VISIBLE);
                        mQuitBtn.setText(SEARCH);
                        quitTag = SEARCHTAG;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mTopMRTab = view.findViewById(R.id.top_mr);
        // The MR tab starts selected to match page 0, the ViewPager's initial item.
        mTopMRTab.setSelected(true);
        mCurrentTab = mTopMRTab;
        mTopMRSTab = view.findViewById(R.id.top_mrs);

        mTopMRTab.setOnClickListener(this);
        mTopMRSTab.setOnClickListener(this);

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // Inflated with viewPager as the parent for layout parameters but not attached;
        // EntryViewPageAdapter receives them as its pages.
        mMRContainer = (LinearLayout)  inflater.inflate(R.layout.entry_mr_view, viewPager, false);
        mMRSContainer = (LinearLayout) inflater.inflate(R.layout.entry_mrs_view, viewPager, false);
        ArrayList<ViewGroup> entryViews = new ArrayList<ViewGroup>();
        entryViews.add(mMRContainer);
        entryViews.add(mMRSContainer);
        adapter = new EntryViewPageAdapter(entryViews);
        viewPager.setAdapter(adapter);
        // Swiping keeps the top tabs in sync through refreshTop; tab clicks go the other way
        // through onClick.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == MRINDEX) {
                    refreshTop(mTopMRTab);
                } else if (position == MRSINDEX) {
                    refreshTop(mTopMRSTab);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mSugg = (ListView) view.findViewById(R.id.sugg);

        mDelete = (ImageButton) view.findViewById(R.id.delete);
        mDelete.setOnClickListener(this);

        // The lists and adapters are created before the DAO queries are requested, so the draw
        // handlers find non-null adapters and mNoResult.
        initSugg(mSugg);
        initMRContainer(mMRContainer, inflater);
        initMRSContainer(mMRSContainer, inflater);

        // Both pages request their data for the current AppConfig.UID; their results are applied
        // in the draw handlers.
        new EntryMRItemDao().asyncQuery(AppConfig.UID);

        new EntryMRSItemDao().asyncQuery(AppConfig.UID);

    }


    private void initSugg(ListView mSugg) {
        suggEntryMRItems = new ArrayList<Object>();
        suggEntryMRAdapter = new EntryMRAdapter(suggEntryMRItems);
        mSugg.setAdapter(suggEntryMRAdapter);

        mSugg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores positions past the backing list, such as header or footer rows of the
                // ListView.
                if (position < suggEntryMRItems.size()) {
                    EntryMRItem entryMRItem = (EntryMRItem) suggEntryMRItems.get(position);
                    gotoQuery(entryMRItem);

                    MobClickAgentUtil.onEvent(mParentActivity, "entry_mr_sugg_item");
                }
            }
        });
    }

    private void initMRContainer(View mMRContainer, LayoutInflater inflater) {

        mAddMR = (RelativeLayout) mMRContainer.findViewById(R.id.add_mr);
        mAddMR.setOnClickListener(this);

        mrListview = (ListView) mMRContainer.findViewById(R.id.entryMRListView);

        entryMRItems = new ArrayList<Object>();
        entryMRAdapter = new EntryMRAdapter(entryMRItems);
        mrListview.setAdapter(entryMRAdapter);
        mrListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < entryMRItems.size()) {
                    if (mParentActivity != null) {

                        // Logged-out users get the login screen instead of the item; the analytics
                        // event fires either way.
                        if (AppConfig.LOGIN) {
                            EntryMRItem entryMRItem = (EntryMRItem) entryMRItems.get(position);
                            Intent intent = new Intent(mParentActivity, NewMRItemActivity.class);
                            // Same extras as gotoQuery, but this path opens NewMRItemActivity
                            // rather than MRItemActivity.
                            intent.putExtra("mrItemId", entryMRItem.getId());
                            intent.putExtra("from", 1);
                            gotoMRItem(intent);
                        } else {
                            gotoLogin();
                        }

                        MobClickAgentUtil.onEvent(mParentActivity, "entry_mr_item");
                    }
                }
            }
        });

        mNoResult = (LinearLayout) mMRContainer.findViewById(R.id.no_result);
    }

    /**
     * Both start helpers skip silently when the fragment is not attached.
     */
    private void gotoMRItem(Intent intent) {
        if (mParentActivity != null) {
            mParentActivity.startActivity(intent);
        }
    }

    private void gotoMRBag(Intent intent) {
        if (mParentActivity != null) {
            mParentActivity.startActivity(intent);
        }
    }

    private void initMRSContainer(View mMRSContainer, LayoutInflater inflater) {

        mAddMRS = (RelativeLayout) mMRSContainer.findViewById(R.id.add_mrs);
        mAddMRS.setOnClickListener(this);

        mrsListview = (ListView) mMRSContainer.findViewById(R.id.entryMRSListView);

        entryMRSItems = new ArrayList<EntryMRSItem>();
        entryMRSAdapter = new EntryMRSAdapter(entryMRSItems);
        mrsListview.setAdapter(entryMRSAdapter);
        mrsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Sends both the bag id and the whole item as extras, so EntryMRSItem must be
                // Parcelable or Serializable for putExtra to accept it.
                if (position < entryMRSItems.size() ) {
                    if (mParentActivity != null) {
                        EntryMRSItem entryMRSItem = entryMRSItems.get(position);
                        Intent intent = new Intent(mParentActivity, MRBagActivity.class);
                        intent.putExtra("bagId", entryMRSItem.getBagId());
                        intent.putExtra("mrsitem", entryMRSItem);
                        gotoMRBag(intent);

                        MobClickAgentUtil.onEvent(mParentActivity, "entry_mrfolder_item");
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops event delivery first; then any pending search
        // task is marked stopped.
        EventBus.getDefault().unregister(this);
        super.onDestroy();

        if (suggTask != null) {
            suggTask.setStopped(true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is not an EntryActivity.
        mParentActivity = (EntryActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // All clicks are ignored until onAttach has set the parent activity.
        if (mParentActivity != null) {

            // Top-tab clicks are handled in the else branch; every other control is matched by
            // identity here.
            if (v != mTopMRSTab && v != mTopMRTab) {

                 if (v == mAddMRS) {

                    // Logged-out users are sent to login; otherwise the host activity shows its
                    // edit dialog.
                    if (!AppConfig.LOGIN) {
                        Intent intent = new Intent(mParentActivity, LoginActivity.class);
                        mParentActivity.startActivity(intent);
                    } else {
                        mParentActivity.showEditDialog();
                    }

                    MobClickAgentUtil.onEvent(mParentActivity, "entry_mrs_tab_add");

                } else if (v == mQuitBtn) {
                    // The button's role follows quitTag: with an empty box it leaves search mode,
                    // with text it sends the query.
                    if (quitTag == CANCELTAG) {
                        gotoQuit();
                    } else if (quitTag == SEARCHTAG) {
                        String query = null;
                        if (mSearchQuery.getText() != null) {
                            query = mSearchQuery.getText().toString();
                        }

                        if (query != null) {
                            gotoSearch(query);
                        }
                    }
                } else if (v == mDelete) {
                    // Clearing the text triggers the watcher, which hides mDelete and sets the
                    // button back to CANCEL.
                    mSearchQuery.setText("");
                } else if (v == mPersonal) {
                    mParentActivity.gotoPersonal();

                    MobClickAgentUtil.onEvent(mParentActivity, "entry_mr_personal_btn");
                } else if (v == mAddMR) {
                    if (!AppConfig.LOGIN) {
                        Intent intent = new Intent(mParentActivity, LoginActivity.class);
                        mParentActivity.startActivity(intent);
                    } else {
                        mParentActivity.startActivity(new Intent(mParentActivity, MRItemActivity.class));
                    }

                    MobClickAgentUtil.onEvent(mParentActivity, "entry_mr_tab_add");
                } else if (v == mSearch) {
                    mParentActivity.startActivity(new Intent(mParentActivity, MRSuggActivity.class));
                }
            } else {
                // Flips the selection before paging. setCurrentItem then fires onPageSelected,
                // whose refreshTop does nothing because mCurrentTab already equals v.
                if (v != mCurrentTab) {
                    mCurrentTab.setSelected(false);
                    mCurrentTab = v;
                    mCurrentTab.setSelected(true);

                    if (v == mTopMRTab) {
                        viewPager.setCurrentItem(MRINDEX);
                        MobClickAgentUtil.onEvent(mParentActivity, "entry_mr_tab_top_mr");
                    } else {
                        viewPager.setCurrentItem(MRSINDEX);
                        MobClickAgentUtil.onEvent(mParentActivity, "entry_mr_tab_top_mrfolder");
                    }
                }
            }
        }
    }

    private void gotoSearch(String query) {
        // The URL is the service path plus the search operation and uid; after encoding, the query
        // JSON and the uid again are appended in the try block.
        String url = AppUtil.getServicePath(MedicalRecordApplication.getInstance()) + "&op=ya_consilia_search&app=ya&uid=" + AppConfig.UID;

        // Marks any earlier request stopped so that only the newest search is left running.
        if (suggTask != null) {
            suggTask.setStopped(true);
        }

        try {
            EntrySuggQuery entrySuggQuery = new EntrySuggQuery(query);
            // The query is an EntrySuggQuery serialised to JSON, then URL-encoded as UTF-8, so
            // spaces and non-ASCII text survive in the query string.
            url += "&query=" + URLEncoder.encode(com.evrovan.medicalrecord.util.AppUtil.toJson(entrySuggQuery), "utf-8") + "&uid=" + AppConfig.UID;
            suggTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), url);
            suggTask.execute();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private void gotoLogin() {

        if (mParentActivity != null) {
            Intent intent = new Intent(mParentActivity, LoginActivity.class);
            mParentActivity.startActivity(intent);
        }
    }

    private void gotoQuit() {

        // Undoes everything showSugg changed and also clears the results and the text. setText("")
        // runs the watcher, so quitTag goes back to CANCELTAG.
        isSuggShow = false;

        if (suggTask != null) {
            suggTask.setStopped(true);
        }

        suggEntryMRItems.clear();
        suggEntryMRAdapter.notifyDataSetChanged();

        mSearchQuery.setText("");

        mSugg.setVisibility(View.GONE);
        mQuitBtn.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        mTop.setVisibility(View.VISIBLE);

        // Hides the soft keyboard using the search box's window token.
        imm.hideSoftInputFromWindow(mSearchQuery.getWindowToken(), 0);
    }

    /**
     * Opens the chosen suggestion, then leaves search mode 500 ms later so the reset happens
     * behind the new screen. The Handler binds to the calling thread's looper, which is the main
     * thread for the click listener. A null item only quits.
     */
    private void gotoQuery(final EntryMRItem entryMRItem) {

        if (entryMRItem != null) {
            Intent intent = new Intent(mParentActivity, MRItemActivity.class);
            intent.putExtra("mrItemId", entryMRItem.getId());
            intent.putExtra("from", 1);
            gotoMRItem(intent);
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gotoQuit();
            }
        }, 500);
    }

    /**
     * Same selection swap as a tab click but without paging, because the page has already changed.
     */
    private void refreshTop (View v) {
        if (v != mCurrentTab) {
            mCurrentTab.setSelected(false);
            mCurrentTab = v;
            mCurrentTab.setSelected(true);
        }
    }

    /**
     * Applies only events whose type is 0. The list is replaced wholesale and mNoResult is shown
     * when the new list is empty.
     */
    public void onEventMainThread(EntryMRDrawEvent entryMRDrawEvent) {

        if (entryMRAdapter != null && entryMRItems != null && entryMRDrawEvent.getEntryMRItems() != null && entryMRDrawEvent.getType() == 0) {
            entryMRItems.clear();
            entryMRItems.addAll(entryMRDrawEvent.getEntryMRItems());
            entryMRAdapter.notifyDataSetChanged();

            if (entryMRItems.size() > 0) {
                mNoResult.setVisibility(View.GONE);
            } else {
                mNoResult.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaces the MRS list wholesale; this page has no empty-result view to toggle.
     */
    public void onEventMainThread(EntryMRSDrawEvent entryMRSDrawEvent) {

        if (entryMRSAdapter != null && entryMRSItems != null && entryMRSDrawEvent.getEntryMRSItems() != null) {
            entryMRSItems.clear();
            entryMRSItems.addAll(entryMRSDrawEvent.getEntryMRSItems());
            entryMRSAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Any MR data change requests a fresh query; the result arrives later as an EntryMRDrawEvent.
     */
    public void onEventMainThread(EntryMRDataChangedEvent dataChangedEvent) {
        new EntryMRItemDao().asyncQuery(AppConfig.UID);
    }

    public void onEventMainThread(EntryMRSDataChangedEvent dataChangedEvent) {
        new EntryMRSItemDao().asyncQuery(AppConfig.UID);
    }

    /**
     * Type 0 syncs the changed item, and every non-null event ends in a fresh MRS query. Setting
     * the obsolete flag on the shared event object means a repeat delivery of it returns before
     * syncing or re-querying.
     */
    public void onEventMainThread(EntryMRSItemDataChangedEvent dataChangedEvent) {

        if (dataChangedEvent != null) {
            int eventType = dataChangedEvent.getEventType();
            if (eventType == 0) {
                EntryMRSItem entryMRSItem = dataChangedEvent.getEntryMRSItem();
                // handle each new item only once
                if (entryMRSItem == null || dataChangedEvent.getObsolete()) {
                    return;
                }
                dataChangedEvent.setObsolete(true);
                SyncDataManager.syncUpdateMRSItem(entryMRSItem);
            } else if (eventType == 1) {
            }

            new EntryMRSItemDao().asyncQuery(AppConfig.UID);
        }
    }

    /**
     * Hides the tabs and pages and shows the quit button; the suggestion list itself stays hidden
     * until onSuccess finds results.
     */
    private void showSugg() {
        isSuggShow = true;
        mTop.setVisibility(View.GONE);
        mQuitBtn.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
    }


    /**
     * Called when the worker thread finished successfully.
     *
     * @param result      Represents the data processed by the worker thread
     * @param requestUrl  the request url
     * @param requestCode the request code
     */
    @Override
    public void onSuccess(Object result, String requestUrl, int requestCode) {
        // The result must be a JsonObject. A code other than "ok" is ignored and leaves the old
        // suggestions. Otherwise the list is rebuilt from "content", skipping entries that convert
        // to null. For example, three elements with one null give two rows, and mSugg visibility
        // follows that count.
        if (result != null) {
            JsonObject jsonObject = (JsonObject) result;
            String code = DefaultGsonUtil.getAsString(jsonObject, "code", null);
            if ("ok".equals(code)) {
                suggEntryMRItems.clear();
                JsonArray jsonArray = DefaultGsonUtil.getAsJsonArray(jsonObject, "content", null);
                if (jsonArray != null) {
                    for (JsonElement jsonElement : jsonArray) {
                        EntryMRItem entryMRItem = EntryMRItem.getEntryMRItem(jsonElement.getAsJsonObject());
                        if (entryMRItem != null) {
                            suggEntryMRItems.add(entryMRItem);
                        }
                    }
                }
                suggEntryMRAdapter.notifyDataSetChanged();

                if (suggEntryMRItems.size() > 0) {
                    mSugg.setVisibility(View.VISIBLE);
                } else {
                    mSugg.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Called when the worker thread's execution failed.
     *
     * @param exception   the exception
     * @param requestUrl  the request url
     * @param requestCode the request code
     */
    @Override
    public void onFailure(Throwable exception, String requestUrl, int requestCode) {

    }

    /**
     * Public entry points for the host activity. Each of the three goes to login when logged out
     * and does nothing before attachment.
     */
    public void gotoVoice() {
        if (mParentActivity != null) {
            if (!AppConfig.LOGIN) {
                mParentActivity.startActivity(new Intent(mParentActivity, LoginActivity.class));
            } else {
                mParentActivity.startActivity(new Intent(mParentActivity, VoiceAIActivity.class));
            }
        }
    }

    public void gotoWrite() {
        if (mParentActivity != null) {
            if (!AppConfig.LOGIN) {
                mParentActivity.startActivity(new Intent(mParentActivity, LoginActivity.class));
            } else {
                mParentActivity.startActivity(new Intent(mParentActivity, NewMRItemActivity.class));
            }
        }
    }

    /**
     * Same action as tapping mAddMRS, but without its analytics event.
     */
    public void gotoMRS() {
        if (mParentActivity != null) {
            if (!AppConfig.LOGIN) {
                mParentActivity.startActivity(new Intent(mParentActivity, LoginActivity.class));
            } else {
                mParentActivity.showEditDialog();
            }
        }
    }


}
