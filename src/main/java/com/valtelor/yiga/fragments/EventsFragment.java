/*
 * Lists events or offers from the server. reload is the single loading path. It shows the loading
 * text and captures the tab, the drawer category and the callback's date, search and attending
 * flag. It then fetches and parses the items on a worker thread and fills the adapter on the UI
 * thread. Tab changes, categoryChanged and onCreateView all call reload, and a counter lets only
 * the latest load reach the screen.
 */
package com.valtelor.yiga.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtelor.yiga.R;
import com.valtelor.yiga.objects.Ad;
import com.valtelor.yiga.objects.Category;
import com.valtelor.yiga.objects.Event;
import com.valtelor.yiga.objects.EventOffer;
import com.valtelor.yiga.util.ServerUtils;
import com.valtelor.yiga.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The events list: tab 0 lists events and tab 1 offers, filtered by the drawer category and the
 * callback's date and search. In attending mode it lists the user's own events and offers instead.
 */
public class EventsFragment extends Fragment {
    ListView lv;
    EventsListAdapter adapter;
    TextView loading, nothing;
    TabLayout tabLayout;
    EventsFragmentCallback callback;

    /**
     * Public field: 0 means events and 1 offers; reload selects this tab in the bar.
     */
    public int currentTab = 0;
    /**
     * Starts at -1, all categories, until the drawer sends a choice.
     */
    int category = -1;
    /**
     * Counts reload calls. Each load keeps its own number and shows its result only if that number
     * is still the latest.
     */
    int loads = 0;

    public interface EventsFragmentCallback {
        String getDate();

        String getSearch();

        boolean shouldShowUsing();

        void viewEvent(EventOffer offer);
    }

    public void init(EventsFragmentCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.fragment_events, container, false);
        Typeface opensans = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Regular.ttf");

        tabLayout = root.findViewById(R.id.tablayout);
        lv = root.findViewById(R.id.eventsList);
        loading = root.findViewById(R.id.loading);
        nothing = root.findViewById(R.id.noevents);
        loading.setTypeface(opensans);
        nothing.setTypeface(opensans);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentTab = tab.getPosition();
                reload(getContext());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        adapter = new EventsListAdapter(getActivity(), new ArrayList<EventOffer>(), opensans, false);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EventOffer item = adapter.getItem(position);
                if (item instanceof Ad) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getWebsite()));
                    if (getContext().getPackageManager().resolveActivity(i, 0) != null) {
                        startActivity(i);
                    }
                } else {
                    callback.viewEvent(item);
                }
            }
        });

        // This is the first load. init must have supplied the callback before the view is created,
        // since reload reads it.
        reload(getContext());
        return root;
    }

    /**
     * The drawer's choice: -2 is today's events, -1 all categories, else the server's id.
     */
    public void categoryChanged(Category c) {
        category = c.getId();
        reload(getContext());
    }

    /**
     * Returns early when the view does not exist yet; onCreateView loads the list then.
     */
    public void reload(final Context context) {
        // This check also covers a detached fragment, where getContext and getActivity return
        // null.
        if (context == null || getActivity() == null || lv == null) {
            return;
        }

        // Only the loading text shows until this load's result arrives.
        lv.setVisibility(View.GONE);
        nothing.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        // Keeps the bar on currentTab, which other code can set. If that tab was not selected, its
        // listener runs reload first; this call's count is taken after that one's, so this load is
        // the one shown.
        tabLayout.getTabAt(currentTab).select();

        final boolean using = callback.shouldShowUsing();
        // The tab, date and search are read here, so the worker uses the state at this call and
        // not later changes.
        final int tab = currentTab;
        final String type = tab == 0 ? "event" : "offer";
        final String date = callback.getDate();
        final String search = callback.getSearch();
        // Example: two calls take numbers 4 and 5; if load 4 finishes last, it sees loads == 5 and
        // drops its items.
        final int load = ++loads;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Attending mode ignores type, category, date and search and asks for the user's
                // own items.
                String result = using ? ServerUtils.getAttendingUsing(Util.getLoginID(context), context)
                        : ServerUtils.getEvents(context, type, category, date, search);
                final ArrayList<EventOffer> items = new ArrayList<>();
                try {
                    JSONArray arr = new JSONObject(result).getJSONArray("items");
                    for (int i = 0; i < arr.length(); i++) {
                        try {
                            EventOffer item = EventOffer.fromJSON(arr.getJSONObject(i));
                            // The user's own list holds both kinds; each tab shows its own.
                            if (!using || (item instanceof Event) == (tab == 0)) {
                                items.add(item);
                            }
                        } catch (Exception e) {
                            // A bad entry is skipped on its own; a failed call or an answer of ""
                            // leaves the list empty and shows the nothing text.
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An older load that ends after a newer one (such as openMain's before
                            // changeDate's) must not replace the newer list.
                            if (load != loads) {
                                return;
                            }
                            adapter.update(items);
                            loading.setVisibility(View.GONE);
                            lv.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
                            nothing.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                        }
                    });
                }
            }
        }).start();
    }
}
