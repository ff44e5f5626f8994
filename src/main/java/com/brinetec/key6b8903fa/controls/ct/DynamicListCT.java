package com.brinetec.key6b8903fa.controls.ct;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdSize;
import com.brinetec.key6b8903fa.R;
import com.brinetec.key6b8903fa.controls.MMDAdView;
import com.brinetec.key6b8903fa.controls.MMDDock;
import com.brinetec.key6b8903fa.controls.MMDTextView;
import com.brinetec.key6b8903fa.model.AdsMng;
import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.DataSourceMng;
import com.brinetec.key6b8903fa.model.GlobalState;
import com.brinetec.key6b8903fa.model.UIHelper;
import com.brinetec.key6b8903fa.model.Utils;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * List control that follows a fixed child layout: children index 0 is the header, 1 the footer and
 * 2 the item template. Rows are built from the template and filled from the data source list that
 * the manager delivers.
 */
public class DynamicListCT extends ContainerCT implements DataSourceMng.DataSourceReceiver {
    protected DynamicListAdapter adapter;      // The adapter for the list of items
    protected DataSourceMng dsm;               // The data source manager
    protected MMDAdView adView = null;         // The ad view object.

    AlertDialog ad = null; // The dialog used for sort

    final Configuration.FreeLayoutState.DynamicListControl dlControl;              // The current control with the dynamic list configuration

    /**
     * Holds the live row controls, keyed by the row view returned to the ListView. Lifecycle calls
     * go to every entry, in no set order. An entry is torn down and replaced when its view comes
     * back as a recycled view.
     */
    protected Hashtable<View, ControlCT> ctChildrenInstances; // The control instances hashed by view

    /**
     * Class constructor. Initialize the particular members of the class for this type of control
     * @param context
     * @param config
     */
    public DynamicListCT(Context context, Configuration.FreeLayoutState.Control config) {
        super(context, config);
        dlControl = (Configuration.FreeLayoutState.DynamicListControl) config;
        ctChildrenInstances = new Hashtable<View, ControlCT>();
        // Initialize the data source fetch object
        dsFetch = new DataSourceMng.DataSourceFetch ();
    }

    /**
     * Callback for control initialization.
     * @param root Parent view group of the control
     * @param savedInstanceState Saved instance state, passed to the children
     */
    public void initLayout(ViewGroup root, Bundle savedInstanceState) {
        // Create the view from the layout
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = vi.inflate(R.layout.ctdynamiclist, root, false);
        LinearLayout flView = (LinearLayout)view;
        LinearLayout dynList = (LinearLayout)view;
        Utils.getApplication(context);

        // Index where the ad and footer are inserted into the inflated layout. It starts after the
        // layout's first view and grows by one for each view added above. Example: with the header
        // visible and ads shown, the header sits at 0, the ad at 2 and the footer at 3.
        int insertPos = 1;

        // Parse the children: Header, Item Template and Footer
        {
            // Header
            {
                // The header is always initialised; its view is added only when the configuration
                // marks it visible.
                children.get(0).initLayout((ViewGroup)view, savedInstanceState);
                View header = children.get(0).getView();
                Configuration.FreeLayoutState.HeaderControl hc = (Configuration.FreeLayoutState.HeaderControl)(dlControl.children.get(0));
                if (hc.visible) {
                    dynList.addView(header, 0);
                    ++insertPos;
                }
            }
            // Search Box
            {
                View searchBox = view.findViewById(R.id.searchbox);
                if (dlControl.showSearchBox) {
                    searchBox.setVisibility(View.VISIBLE);
                } else {
                    searchBox.setVisibility(View.GONE);
                }
            }
            // Sort Button
            {
                ImageButton sortButton = (ImageButton)view.findViewById(R.id.sortbutton);
                if (dlControl.showSortButton) {
                    sortButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            CharSequence listItems[] = new CharSequence[dlControl.sortValues.size()];
                            for (int i = 0; i < dlControl.sortValues.size(); ++i) {
                                listItems[i] = dlControl.sortValues.get(i);
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.sortby);
                            ListView sortListView = new ListView(context);
                            ListAdapter mAdapter=new SortListAdapter();
                            sortListView.setAdapter(mAdapter);
                            builder.setView(sortListView);

                            // Kept in a field so the sort dialog's buttons can dismiss it.
                            ad = builder.create();
                            ad.show();
                        }
                    });
                } else {
                    sortButton.setVisibility(View.GONE);
                }
            }
        }
        // Inflate the content of the list
        {
            // Create the list adapter and set it to the list view
            adapter = new DynamicListAdapter((Activity)context, savedInstanceState);
            final ListView list = (ListView) view.findViewById(R.id.dynlist);
            final EditText searchText = (EditText) view.findViewById(R.id.searchText);
            Button bt = (Button) view.findViewById(R.id.searchButton);
            bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // A search pressed while a fetch is running is dropped, not queued.
                    if (!dsm.isFetching()) {
                        dsm.setSearchCriteria(searchText.getText().toString());
                        dsm.fetchRestart();
                    }
                }
            });
            list.setAdapter(adapter);
            // Rows block focus to their descendants, so item clicks still reach this list.
            list.setItemsCanFocus(true);

            // Set the click handler for the items
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    GlobalState gs = Utils.getApplication(context);
                    // Retrieve the Data Source Item from the list view
                    DataSourceMng.DataSourceBaseObject item = (DataSourceMng.DataSourceBaseObject) (((ListView)parent).getItemAtPosition(position));
                    // The trailing progress row has no item, so it is null here and clicks on it
                    // are ignored.
                    if (item != null) {
                        // Fetch the item template in order to see what should happen on the select event.
                        Configuration.FreeLayoutState.Control itemTemplate = dlControl.children.get(2);
                        // An empty onselect means selecting a row does nothing.
                        if (!itemTemplate.onselect.equals("")) {
                            // Push the details selected.
                            DataSourceMng.DataSourceBaseObject mergedDSI = new DataSourceMng.DataSourceObject();
                            // Merged in the same order as when the row is built: first the list's
                            // own object, then the row item.
                            mergedDSI = mergedDSI.mergeFromDSBaseObject(dsobj);
                            mergedDSI = mergedDSI.mergeFromDSBaseObject(item);
                            gs.setDataSourceBaseObject(mergedDSI);
                            // The raw row item is passed here; the merged object goes to the
                            // global state.
                            gs.getStateMachine().browse(context, itemTemplate.onselect, UIHelper.getControlCapableStateFromContext(context), item, control.state);
                        }
                    }
                }
            });
        }
        // The ads
        {
            // Show ads on the screen which has this item checked
            if (!Utils.getDeviceId(context).equals("emulator") &&
                    AdsMng.getShowBannerAds(context) && control.state.showads) {
                Activity activity = (Activity) context;
                adView = new MMDAdView(activity, AdSize.BANNER,
                        AdsMng.getBannerAdsActualID(context));
                flView.addView(adView, insertPos);
                ++insertPos;
            }
        }
        // Footer
        {
            // The footer and the bottom dock are both built only when the footer is visible.
            if (((Configuration.FreeLayoutState.FooterControl)dlControl.children.get(1)).visible) {
                children.get(1).initLayout((ViewGroup) view, savedInstanceState);
                View footer = children.get(1).getView();
                dynList.addView(footer, insertPos);

                // The tabs
                MMDDock dock =
                        new MMDDock(context, control.state);
                LinearLayout bottomBar = (LinearLayout) view.findViewById(R.id.bottombar);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT);
                bottomBar.addView(dock, lp);
            }
        }

        // Set the padding defined for this control
	    UIHelper.setPaddingDp(view, control.padding.left, control.padding.top,
                control.padding.right, control.padding.bottom);
    }

    @Override
    public void onStart() {
        // Start the child controls.
        if (ctChildrenInstances != null) {
            Iterator<View> k = ctChildrenInstances.keySet().iterator();
            while (k.hasNext()) {
                View v = k.next();
                ControlCT childCT = ctChildrenInstances.get(v);
                if (childCT != null) {
                    childCT.onStart();
                }
            }
        }
        // Rows are started before the container itself; the other lifecycle methods keep this same
        // order.
        super.onStart();
    }

    @Override
    public void onStop() {
        // Stop the child controls.
        if (ctChildrenInstances != null) {
            Iterator<View> k = ctChildrenInstances.keySet().iterator();
            while (k.hasNext()) {
                View v = k.next();
                ControlCT childCT = ctChildrenInstances.get(v);
                if (childCT != null) {
                    childCT.onStop();
                }
            }
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        // Pause the child controls.
        if (ctChildrenInstances != null) {
            Iterator<View> k = ctChildrenInstances.keySet().iterator();
            while (k.hasNext()) {
                View v = k.next();
                ControlCT childCT = ctChildrenInstances.get(v);
                if (childCT != null) {
                    childCT.onPause();
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Resume the child controls.
        if (ctChildrenInstances != null) {
            Iterator<View> k = ctChildrenInstances.keySet().iterator();
            while (k.hasNext()) {
                View v = k.next();
                ControlCT childCT = ctChildrenInstances.get(v);
                if (childCT != null) {
                    childCT.onResume();
                }
            }
        }
        super.onResume();
    }

    @Override
    public void release() {
        // Clean up the stuff for this list: the created views and the children controls.
        if (ctChildrenInstances != null) {
            Iterator<View> k = ctChildrenInstances.keySet().iterator();
            while (k.hasNext()) {
                View v = k.next();
                ControlCT childCT = ctChildrenInstances.get(v);
                if (childCT != null) {
                    childCT.release();
                }
            }
        }
        super.release();
    }

    /**
     * Set the data source for the dynamic list contents
     * @param dsi
     */
    public void setDataSource(DataSourceMng.DataSourceBaseObject dsi) {
        // Only the reference list of the given object is shown.
        DataSourceMng.DataSourceList dsl = dsi.getReferenceList();

        adapter.setDataSourceList(dsl);
    }

    /**
     * Set the data source manager for this object
     * @param dsm
     */
    public void setDataSourceManager(DataSourceMng dsm) {
        this.dsm = dsm;
    }

    DataSourceMng.DataSourceFetch dsFetch;

    /**
     * Read the data source. Generate the data
     * source list item
     */
    public void readDataSource() {
        // The same fetch object is reused for every read.
        dsm.fetchSource(dsFetch, true);
    }

    /**
     * The list is also stored in the control state, so the state holds the latest list.
     */
    public void handleDataSourceReceived(DataSourceMng.DataSourceBaseObject dsobj) {
        // Update the list of data source items
        control.state.dsl = dsobj.getReferenceList();
        adapter.setDataSourceList(control.state.dsl);
    }

    /**
     * Adapter whose row count includes one trailing progress row while more items remain to be
     * fetched.
     */
    private class DynamicListAdapter extends BaseAdapter {
        // The data source list
        private DataSourceMng.DataSourceList dsl = null;
        // The progress bar shown while the items are loaded
        private TextView pb = null;
        private View searchView = null;

        private Activity activity;
        private Bundle savedInstanceState = null;

        /** Constructor */
        public DynamicListAdapter(Activity a, Bundle savedInstanceState) {
            activity = a;
            this.savedInstanceState = savedInstanceState;
        }

        /**
         * Set the data source list for the adapter
         * @param dsl
         */
        public void setDataSourceList(DataSourceMng.DataSourceList dsl) {
            this.dsl = dsl;
            notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View listItem;
            // The view creation should occur since the current viewport is visible e.g. the number of requested
            // lists +1 which is the unique progress element.
            if (dsm == null || dsm.isLoaded() == false || position == dsl.itemCount()) {
                // Create the "Getting more content" progress bar.
                if (dsl != null && !dsm.isFetching() && position == dsl.itemCount()) {
                    // Mark that the DS m should read the list's continuation
                    dsm.fetchMore();
                }
                // A single progress view is created once and reused for every progress row.
                if (pb == null) {
                    pb = new MMDTextView(context);
                    pb.setText(R.string.gettingcontent);
                    pb.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                    ViewGroup.LayoutParams layout = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    pb.setLayoutParams(layout);
                }
                // Return the empty view.
                listItem = pb;
            } else {
                // Get the item template
                Configuration.FreeLayoutState.DynamicListItemControl dliControl =
                        (Configuration.FreeLayoutState.DynamicListItemControl)(dlControl.children.get(2));
                // For each column created, create a view. Inflate with the necessary controls.
                // Retrieve the list row object from the list
                // Merge the current row with the current object
                DataSourceMng.DataSourceBaseObject mergedDSI = new DataSourceMng.DataSourceObject();
                mergedDSI = mergedDSI.mergeFromDSBaseObject(dsobj);
                mergedDSI = mergedDSI.mergeFromDSBaseObject(dsl.items.get(position));

                // Create the CT and assign it the merged object. This is then used by CT to create
                // the data sources, then fill it in with the element's internal definition in the
                // initLayout() method.
                final ControlCT ct = dliControl.makeCT(context);
                ct.parentCT = DynamicListCT.this;
                ct.setDataSourceBaseObject(mergedDSI);
                ct.initLayout(parent, savedInstanceState);
                listItem = ct.getView();
                // All rows share this id.
                listItem.setId(R.id.selectitemlistitem);
                // Blocking descendant focus lets the ListView receive item clicks on rows with
                // focusable children.
                if (listItem instanceof ViewGroup) {
                    ((ViewGroup)listItem).setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
                }
                // After layout, the row control keeps the raw row item rather than the merged
                // object.
                ct.setDataSourceBaseObject(dsl.items.get(position));

                // Put the created CT in the list of instance CT for the current list
                // First see if this row was already built: if yes, search for its view in the
                // list and remove it.
                if (convertView != null) {
                    ControlCT existingCT = ctChildrenInstances.get(convertView);
                    if (existingCT != null) {
                        ctChildrenInstances.remove(convertView);
                        existingCT.onPause();
                        existingCT.onStop();
                        existingCT.release();
                    }
                }

                ctChildrenInstances.put(listItem, ct);
            }
            return listItem;
        }

        public int getCount() {
            // Example: with no manager, count is 1 (the progress row). With no list yet, count is
            // 0 once loaded, else 1. With 20 of 50 items, count is 21; with 50 of 50, it is 50.
            int count = 1;

            if (dsm != null) {
                if (dsl == null) {
                    count = dsm.isLoaded() ? 0 : 1;
                } else {
                    count = dsl.itemCount() +
                            (dsl.itemCount() < dsm.totalItems ? 1 : 0);
                }
            }
            return count;
        }

        public Object getItem(int pos) {
            return (dsl != null && pos < dsl.itemCount()) ? dsl.items.get(pos) : null;
        }

        public long getItemId(int pos) {
            return 0;
        }
    }


    /**
     * Sort dialog rows, one per sortValues entry. sortCriteria is read at the same position, so
     * both lists must match in length and order.
     */
    public class SortListAdapter implements ListAdapter {
        LayoutInflater vi;

        public SortListAdapter() {
            vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        public boolean isEnabled(int arg0) {
            return true;
        }

        public int getCount() {
            return dlControl.sortValues.size();
        }

        public Object getItem(int position) {
            return dlControl.sortValues.get(position);
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public int getItemViewType(int arg0) {
            return 0;
        }

        public View getView(final int position, View arg1, ViewGroup parent) {
            // A new row is inflated on every call; the recycled view is ignored.
            View v = vi.inflate(R.layout.sortdialogitem, parent, false);
            TextView sortValue = (TextView)v.findViewById(R.id.sortvalue);
            sortValue.setText(dlControl.sortValues.get(position));
            ImageButton buttonAsc = (ImageButton)v.findViewById(R.id.buttonasc);
            buttonAsc.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!dsm.isFetching()) {
                        dsm.setSortCriteria(dlControl.sortCriteria.get(position),
                                DataSourceMng.SortDirection.SORT_ASCENDING);
                        dsm.fetchRestart();
                    }
                    // The dialog closes even when a fetch is running and the choice was dropped.
                    ad.dismiss();
                }
            });
            ImageButton buttonDesc = (ImageButton)v.findViewById(R.id.buttondesc);
            buttonDesc.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!dsm.isFetching()) {
                        dsm.setSortCriteria(dlControl.sortCriteria.get(position),
                                DataSourceMng.SortDirection.SORT_DESCENDING);
                        dsm.fetchRestart();
                    }
                    ad.dismiss();
                }
            });
            return v;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isEmpty() {
            return false;
        }

        /**
         * No observers are kept, so the dialog is never told of changes to sortValues.
         */
        public void registerDataSetObserver(DataSetObserver arg0) {
        }

        public void unregisterDataSetObserver(DataSetObserver arg0) {
        }
    }
}
