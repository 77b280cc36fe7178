/*
 * Shows one buddy's profile (name, buddy count, profile picture) and the events and offers that
 * buddy is attending or using, and lets the user remove the buddy after a confirmation dialog.
 * setBuddy stores the buddy and, once the views exist, fills the header and calls reload. reload
 * fetches the list on a new thread, and gotResult parses it and posts it to BuddyEventsAdapter on
 * the UI thread. remove shows the dialog, doRemove swaps the button for a spinner and calls the
 * server on a new thread, and removed either reports success to the host through
 * ViewBuddyFragmentCallback or restores the button. init and setBuddy must both run before the
 * user taps the picture, a row or the remove button, because those handlers read callback and
 * buddy directly.
 */
package com.valtelor.yiga.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtelor.yiga.DownloadImageTask;
import com.valtelor.yiga.Keys;
import com.valtelor.yiga.R;
import com.valtelor.yiga.activities.ImageViewer;
import com.valtelor.yiga.objects.Buddy;
import com.valtelor.yiga.objects.Event;
import com.valtelor.yiga.objects.EventOffer;
import com.valtelor.yiga.util.ServerUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewBuddyFragment extends Fragment {
    Typeface opensans;
    Typeface opensansbold;
    ViewBuddyFragmentCallback callback;
    TextView name;
    ImageView image;
    TextView buddies;
    BuddyEventsAdapter adapter;
    ListView lv;
    /**
     * The buddy being shown; set only by setBuddy and read by reload, remove, doRemove and the
     * image click handler.
     */
    Buddy buddy;
    TextView removeText;
    /**
     * Progress indicator shown in place of the remove button's container while a removal request
     * is running.
     */
    ProgressBar removing;

    public interface ViewBuddyFragmentCallback {
        void openEventFromBuddy(EventOffer event);
        void buddyRemoved();
    }

    public void init(ViewBuddyFragmentCallback callback){
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.fragment_view_buddy, container, false);
        opensans = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Regular.ttf");
        opensansbold = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Bold.ttf");
        name = layout.findViewById(R.id.name);
        buddies = layout.findViewById(R.id.buddies);
        image = layout.findViewById(R.id.buddyImage);
        lv = layout.findViewById(R.id.attendingusing);
        // Opens the full-size viewer for the buddy's image URL, so buddy must already be set.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ImageViewer.class);
                intent.putExtra(Keys.URL, buddy.getImage());
                startActivity(intent);
            }
        });
        removeText = layout.findViewById(R.id.useButtonText);
        removing = layout.findViewById(R.id.attendingLoading);
        layout.findViewById(R.id.useButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove();
            }
        });
        // Starts empty; rows appear only after reload's result is posted.
        adapter = new BuddyEventsAdapter(getActivity(), new ArrayList<EventOffer>());
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EventOffer event = adapter.getItem(position);
                callback.openEventFromBuddy(event);
            }
        });
        ((TextView)layout.findViewById(R.id.name)).setTypeface(opensansbold);
        ((TextView)layout.findViewById(R.id.buddies)).setTypeface(opensans);
        removeText.setTypeface(opensansbold);
        return layout;
    }

    /* Can be called on UI thread */
    public void reload(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; the id is sent as a decimal string, e.g. id 42
                // becomes "42".
                String result = ServerUtils.getAttendingUsing(buddy.getId()+"", getContext());
                gotResult(result);
            }
        }).start();
    }

    /**
     * Called from reload's worker thread, so parsing happens off the UI thread and only the
     * adapter update is posted back.
     */
    public void gotResult(String result){
        final ArrayList<EventOffer> eventOffers = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(result);
            JSONArray events = json.getJSONArray("items");
            int l = events.length();
            for(int i=0; i < l; i++){
                JSONObject event = events.getJSONObject(i);
                // Each item is parsed on its own, so an item that EventOffer.fromJSON rejects is
                // skipped while the rest are still shown.
                try {
                    EventOffer eventOffer = EventOffer.fromJSON(event);
                    eventOffers.add(eventOffer);
                } catch (Exception e){
                    // Didn't go through.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Not valid json
            e.printStackTrace();
        }
        // If the fragment is detached, getActivity returns null and the parsed list is discarded.
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.update(eventOffers);
                }
            });
        }
    }

    public void remove(){
        final Dialog alertDialog = new Dialog(getContext());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The dialog shows only this custom layout; its window background is made transparent
        // below so only the layout itself is visible.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.remove_confirm, null);
        final Button confirm = view.findViewById(R.id.remove);
        final Button cancel = view.findViewById(R.id.cancel);
        TextView title = view.findViewById(R.id.removeTitle);
        TextView desc = view.findViewById(R.id.buddyName);
        title.setTypeface(opensansbold);
        desc.setTypeface(opensans);
        confirm.setTypeface(opensans);
        cancel.setTypeface(opensans);

        desc.setText(buddy.getFullName());
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // doRemove only starts the background request, so the dialog closes right away without
        // waiting for the server.
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doRemove();
                alertDialog.dismiss();
            }
        });

        alertDialog.setContentView(view);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * Hides the container holding the button text and shows the spinner before the request starts,
     * so the button cannot be tapped again while the request runs.
     */
    public void doRemove(){
        ((LinearLayout)removeText.getParent()).setVisibility(View.GONE);
        removing.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String buddyId = buddy.getId()+"";
                String result = ServerUtils.removeBuddy(getContext(), buddyId);
                // removed runs on this worker thread and posts every view change back to the UI
                // thread.
                removed(result);
            }
        }).start();
    }

    public void removed(String result){
        try {
            JSONObject json = new JSONObject(result);
            // A missing or false "success" key counts as failure; the thrown exception sends it
            // down the same path as unparsable JSON.
            if(json.optBoolean("success")){
                if(getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Buddy has been removed", Toast.LENGTH_SHORT).show();
                            // The host is notified only on success, right after the toast.
                            callback.buddyRemoved();
                        }
                    });
            } else {
                throw new Exception();
            }
        } catch(Exception e){
            e.printStackTrace();
            if(getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "An error occurred", Toast.LENGTH_SHORT).show();
                        ((LinearLayout)removeText.getParent()).setVisibility(View.VISIBLE);
                        removing.setVisibility(View.GONE);
                    }
                });
        }
    }

    /* Can be called on UI thread */
    public void setBuddy(Buddy buddy){
        this.buddy = buddy;
        // If onCreateView has not run yet, only the buddy is stored. onCreateView fills nothing
        // from it later, so setBuddy must be called again once the views exist.
        if(name == null){ return; }
        name.setText(buddy.getFullName());
        // The count is rendered as bold coloured text followed by the label, e.g. 12 gives "12
        // Yiga! Buddies" with "12" highlighted.
        buddies.setText(Html.fromHtml("<b><font color='#2fb6bc'>" + buddy.getBuddies() + "</font></b> Yiga! Buddies"));
        // The profile image URL is built from the server base and the buddy id, e.g. id 42 gives
        // SERVER + "images/user/42/profile.png".
        new DownloadImageTask(getActivity(), image, true, true).execute(ServerUtils.SERVER + "images/user/"+buddy.getId()+"/profile.png");
        reload();
    }

    /* Must only be called on the UI thread */
    class BuddyEventsAdapter extends BaseAdapter {
        ArrayList<EventOffer> eventOffers;
        Activity activity;
        LayoutInflater inflater;

        public BuddyEventsAdapter(Activity activity, ArrayList<EventOffer> eventOffers){
            this.eventOffers = eventOffers;
            this.activity = activity;
            this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return eventOffers.size();
        }

        public EventOffer getItem(int position) {
            return eventOffers.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Replaces the list reference; gotResult builds a fresh list for each call, so a list
         * already handed to the adapter is not changed afterwards.
         */
        public void update(ArrayList<EventOffer> eventOffers){
            this.eventOffers = eventOffers;
            notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;
            EventOffer o = eventOffers.get(position);
            if(convertView==null || convertView.getTag()==null) {
                vi = inflater.inflate(R.layout.event_adapter_buddy, null);
                holder = new ViewHolder();
                holder.name = vi.findViewById(R.id.eventName);
                holder.type = vi.findViewById(R.id.isattending);
                holder.image = vi.findViewById(R.id.eventImage);
                holder.name.setTypeface(opensansbold);
                holder.type.setTypeface(opensans);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder)vi.getTag();
            }
            holder.name.setText(o.getTitle());
            // Items that are Event instances read "Is Attending"; any other offer reads "Is
            // Using".
            holder.type.setText(o instanceof Event ? "Is Attending" : "Is Using");
            // Shows the placeholder first so a recycled row does not keep the previous row's
            // picture; items with a null image keep the placeholder.
            holder.image.setImageResource(R.drawable.buddy);
            if(o.getImage() != null){
                // A new DownloadImageTask starts on every bind, including rebinds of rows whose
                // image was already loaded.
                new DownloadImageTask(activity, holder.image, true, true).execute(o.getImage());
            }
            return vi;
        }

        class ViewHolder{
            public TextView name;
            public TextView type;
            public ImageView image;
        }
    }

}
