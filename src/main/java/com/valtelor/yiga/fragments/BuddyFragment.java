/*
 * Shows a list that is the user's buddies, their pending buddy requests, or search results, chosen
 * by the selected tab and by whether the callback returns a search string. reload puts the screen
 * into a loading state and fetches on a worker thread; gotResult parses the reply and passes it to
 * the adapter only if no newer reload has started, tracked by the loads counter. Row taps and the
 * adapter's accept and reject buttons open one confirmation dialog in request, whose confirm
 * button starts doRequest, doAccept or doReject; accept and reject reload once the server call
 * returns. init must supply the callback before the view is created, since reload and the click
 * handlers use it.
 */
package com.valtelor.yiga.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtelor.yiga.DownloadImageTask;
import com.valtelor.yiga.R;
import com.valtelor.yiga.objects.Buddy;
import com.valtelor.yiga.util.ServerUtils;
import com.valtelor.yiga.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuddyFragment extends Fragment {
    RelativeLayout root;

    ListView lv;
    BuddyListAdapter adapter;
    TextView loading;
    TextView nobuddies;

    Typeface opensans, opensansbold;
    TabLayout tabLayout;

    BuddyFragmentCallback callback;
    Toolbar toolbar;

    /**
     * 0 is the buddies tab and 1 the requests tab; read by the worker thread in reload and again
     * in gotResult.
     */
    int currentTab = 0;
    /**
     * Counts reload calls; each load keeps its own number so gotResult can drop replies from loads
     * that a newer one has replaced.
     */
    int loads = 0;

    public BuddyFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void init(BuddyFragmentCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (RelativeLayout) inflater.inflate(R.layout.fragment_buddies, container, false);

        opensans = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Regular.ttf");
        opensansbold = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Bold.ttf");


        toolbar = root.findViewById(R.id.toolbar);
        tabLayout = root.findViewById(R.id.tablayout);

        lv = root.findViewById(R.id.buddyList);
        loading = root.findViewById(R.id.loading);
        nobuddies = root.findViewById(R.id.nobuddies);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Stored before reloading, since reload both fetches and reselects by this index.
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

        adapter = new BuddyListAdapter(getActivity(), new ArrayList<Buddy>());

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        final Buddy item = adapter.getItem(position);

                        // In search mode, someone who is not yet a buddy gets the send-request
                        // dialog (type 0); buddies, and every entry outside search, go to the
                        // callback's viewBuddy.
                        if (callback.getSearch() != null && !item.areBuddies()) {
                            request(item, 0);
                        } else {
                            callback.viewBuddy(item);
                        }
                    }
                });

            }
        });


        // The list is fetched again each time the view is created.
        reload(getContext());

        return root;
    }

    /**
     * Sends the acceptance on a worker thread and reloads afterwards whatever the server replied,
     * so the list shows the server's new state.
     */
    public void doAccept(final Buddy buddy) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerUtils.acceptBuddy(getContext(), buddy.getId() + "");
                // The fragment may have been detached while the call ran; getActivity is then null
                // and the reload is skipped.
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reload(getContext());
                        }
                    });
            }
        }).start();
    }

    /**
     * Same flow as doAccept, with the rejection call.
     */
    public void doReject(final Buddy buddy) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerUtils.rejectBuddy(getContext(), buddy.getId() + "");
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reload(getContext());
                        }
                    });
            }
        }).start();
    }

    /**
     * One dialog serves three actions chosen by type: 0 sends a request, 1 accepts one, 2 rejects
     * one; with any other type the layout's default texts stay and confirm only dismisses.
     */
    public void request(final Buddy buddy, int type) {

        final Dialog alertDialog = new Dialog(getContext());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflated without a parent because setContentView below attaches it to the dialog.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.remove_confirm, null);


        Button confirm = dialogView.findViewById(R.id.remove);
        Button cancel = dialogView.findViewById(R.id.cancel);
        TextView title = dialogView.findViewById(R.id.removeTitle);
        TextView buddyName = dialogView.findViewById(R.id.buddyName);
        ImageView icon = dialogView.findViewById(R.id.removeIcon);

        title.setTypeface(opensansbold);
        buddyName.setTypeface(opensans);

        confirm.setTypeface(opensans);
        cancel.setTypeface(opensans);

        buddyName.setText(buddy.getFullName());

        if (type == 0) {
            title.setText("Send buddy request");

            confirm.setText("SEND");
            icon.setImageResource(R.drawable.ic_icon_add);
        } else if (type == 1) {
            title.setText("Do you want to accept this buddy request");

            confirm.setText("ACCEPT");
            icon.setImageResource(R.drawable.ic_icon_add);
        } else if (type == 2) {
            title.setText("Do you want to reject this buddy request");

            confirm.setText("REJECT");
            icon.setImageResource(R.drawable.ic_icon_remove_big);
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });


        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // type is fixed when the dialog is built, so at most one of these checks matches.
                if (type == 0) {
                    doRequest(buddy.getId());
                }

                if (type == 1) {
                    doAccept(buddy);
                }

                if (type == 2) {
                    doReject(buddy);
                }

                // The dialog closes at once; the outcome arrives later as a toast or a reload.
                alertDialog.dismiss();
            }
        });

        alertDialog.setContentView(dialogView);
        // A transparent window background leaves only the layout's own look, without the default
        // dialog frame behind it.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * Unlike accept and reject, a sent request does not reload the list; the user only sees a
     * toast with the outcome.
     */
    public void doRequest(final int id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = ServerUtils.sendRequest(getContext(), id + "");

                try {
                    final JSONObject obj = new JSONObject(result);
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // optBoolean gives false when success is missing, so such a reply
                                // shows the server message or the fallback text.
                                if (obj.optBoolean("success")) {
                                    Toast.makeText(getContext(), "Request sent", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getContext(), obj.optString("message", "An error occurred"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                } catch (Exception e) {
                    // A reply that is not a JSON object ends here and shows the generic error.
                    e.printStackTrace();
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), "An error occurred", Toast.LENGTH_SHORT).show();
                            }
                        });
                }
            }
        }).start();
    }

    /**
     * Changes views, so it must run on the UI thread; the context check lets callers pass
     * getContext() even when the fragment is detached.
     */
    public void reload(final Context context) {

        if (context == null || getActivity() == null) {
            return;
        }

        lv.setVisibility(View.GONE);
        nobuddies.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);

        // Keeps the tab strip in step with currentTab; when that tab is already selected TabLayout
        // reports a reselect, which is ignored above, so this does not start another reload.
        tabLayout.getTabAt(currentTab).select();

        Util.getLoginID(context);
        // Taken on the UI thread before the worker starts, so the number identifies this load even
        // if more reloads follow.
        final int load = ++loads;

        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;

                // Search mode ignores the tab and queries by the callback's search text.
                if (callback.getSearch() == null) {
                    if (currentTab == 0) {
                        result = ServerUtils.getBuddies(getContext());
                    } else {
                        result = ServerUtils.getRequests(getContext());
                    }

                    gotResult(result, load);
                } else {
                    result = ServerUtils.searchBuddies(callback.getSearch(), getContext());
                    gotResult(result, load);
                }

            }
        }).start();
    }

    /**
     * Runs on the worker thread. Search replies carry a users array, the other lists a buddies
     * array. A parse error stops the loop but keeps the entries added so far; a reply that fails
     * before the loop gives an empty list and the empty-state text.
     */
    public void gotResult(String result, final int load) {
        final ArrayList<Buddy> buddies = new ArrayList<>();
        try {
            final JSONObject response = new JSONObject(result);

            JSONArray arr = null;

            if (response.has("users")) {
                arr = response.optJSONArray("users");
            } else {
                arr = response.getJSONArray("buddies");
            }

            for (int b = 0; b < arr.length(); b++) {
                JSONObject curr = arr.getJSONObject(b);
                int id = curr.getInt("id");
                String first_name = curr.getString("first_name");
                String last_name = curr.getString("last_name");
                String image = curr.getString("image");
                // Usage counts default to 0 when absent, while id, names, image and buddies are
                // required and throw if missing.
                int offersUsed = curr.optInt("offer_uses", 0);
                int eventsUsed = curr.optInt("event_uses", 0);
                int buddyCount = curr.getInt("buddies");
                // A missing are_buddies counts as false, so that person gets the send-request
                // dialog in search mode.
                boolean areBuddies = curr.optBoolean("are_buddies");

                Buddy buddy = new Buddy(id, first_name, last_name, "gender", image, offersUsed, eventsUsed, buddyCount);
                buddy.setAreBuddies(areBuddies);
                buddies.add(buddy);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Update the ListView or show the no buddies text if empty
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An older load that ends after a newer one (such as a quick change of tab)
                    // must not replace the newer list.
                    if (load != loads) {
                        return;
                    }
                    // Accept and reject buttons appear only on the requests tab outside search.
                    adapter.update(buddies, currentTab == 1 && callback.getSearch() == null);
                    loading.setVisibility(View.GONE);

                    if (buddies.size() < 1) {
                        nobuddies.setVisibility(View.VISIBLE);
                        // The empty text follows the tab even in search mode, so an empty search
                        // while tab 0 is current reads No Buddies.
                        nobuddies.setText(currentTab == 0 ? "No Buddies" : "No Requests");
                    } else {
                        nobuddies.setVisibility(View.GONE);
                        lv.setVisibility(View.VISIBLE);
                    }

                    // The tabs are hidden during search because the results do not depend on them.
                    tabLayout.setVisibility(callback.getSearch() == null ? View.VISIBLE : View.GONE);
                }
            });
    }

    /**
     * update swaps in a new list rather than changing the old one, and the request flag decides
     * whether rows get accept and reject buttons.
     */
    class BuddyListAdapter extends BaseAdapter {

        ArrayList<Buddy> buddies;
        LayoutInflater inflater;
        Activity activity;
        boolean request;

        public BuddyListAdapter(Activity c, ArrayList<Buddy> buddies) {
            this.buddies = buddies;
            this.activity = c;
            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return buddies.size();
        }

        @Override
        public Buddy getItem(int i) {
            return buddies.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Positions double as ids, so an id does not stay with the same person across updates.
            return i;
        }

        public void update(ArrayList<Buddy> buddies, boolean request) {
            this.buddies = buddies;
            this.request = request;
            notifyDataSetChanged();
        }


        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final Buddy buddy = buddies.get(position);
            // A recycled row without a holder tag is inflated afresh; otherwise its cached child
            // views are reused.
            if (view == null || view.getTag() == null) {
                view = inflater.inflate(R.layout.full_buddy_adapter, null);

                ViewHolder holder = new ViewHolder();

                holder.name = view.findViewById(R.id.buddyName);
                holder.buddies = view.findViewById(R.id.buddyBuddies);
                holder.offers = view.findViewById(R.id.buddyOffers);

                holder.accept = view.findViewById(R.id.accept);
                holder.deny = view.findViewById(R.id.decline);


                holder.image = view.findViewById(R.id.buddyImage);


                holder.name.setTypeface(opensansbold);
                holder.buddies.setTypeface(opensans);
                holder.offers.setTypeface(opensans);


                view.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) view.getTag();

            holder.name.setText(buddy.getFullName());
            // Html.fromHtml renders the count in bold and in the brand colour ahead of the plain
            // label.
            holder.buddies.setText(Html.fromHtml("<b><font color='#2fb6bc'>" + buddy.getBuddies() + "</font></b> Yiga! Buddies"));
            holder.offers.setText(Html.fromHtml("<b><font color='#2fb6bc'>" + buddy.getEventOffersUsed() + "</font></b> Offers/Events used"));

            // Set on every bind, so a row recycled from the requests list loses its buttons in the
            // other lists.
            holder.accept.setVisibility(request ? View.VISIBLE : View.GONE);
            holder.deny.setVisibility(request ? View.VISIBLE : View.GONE);

            if (request) {
                // Listeners are replaced on each bind so a recycled row acts on the person now
                // shown in it, not the previous one.
                holder.accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        request(buddy, 1);
                    }
                });
                holder.deny.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        request(buddy, 2);
                    }
                });
            }


            // The placeholder is set first so a recycled row does not show the previous person's
            // picture while the new one downloads.
            holder.image.setImageResource(R.drawable.buddy);
            if (buddy.getImage() != null)
                new DownloadImageTask(activity, holder.image, true, true).execute(buddy.getImage());

            return view;
        }

        class ViewHolder {
            public TextView name, buddies, offers;
            public ImageView image;
            public ImageButton accept, deny;
        }
    }

    /**
     * getSearch returns the search text, or null outside search mode, and viewBuddy receives taps
     * on buddies.
     */
    public interface BuddyFragmentCallback {
        String getSearch();

        void viewBuddy(Buddy b);
    }
}
