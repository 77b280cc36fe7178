/*
 * Shows one event or offer on a scrolling detail screen. onCreateView binds the views, sets fonts
 * and wires the click handlers. setEventOffer then fills the text, starts the logo download, loads
 * the attendee list on a worker thread and styles the use button. The map arrives later through
 * onMapReady, and setupMap runs from whichever of onMapReady and setEventOffer finds both the map
 * and the item present. Tapping the use button runs use, which sends the request off the UI thread
 * and passes the outcome to attend, which flips the stored attending flag and restyles the button
 * on the UI thread.
 */
package com.valtelor.yiga.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtelor.yiga.DownloadImageTask;
import com.valtelor.yiga.Keys;
import com.valtelor.yiga.R;
import com.valtelor.yiga.activities.ImageViewer;
import com.valtelor.yiga.objects.Buddy;
import com.valtelor.yiga.objects.Business;
import com.valtelor.yiga.objects.Event;
import com.valtelor.yiga.objects.EventOffer;
import com.valtelor.yiga.util.ServerUtils;
import com.valtelor.yiga.util.Util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewEventFragment extends Fragment implements OnMapReadyCallback{
    /**
     * Stays null until onMapReady, so setEventOffer checks it before calling setupMap.
     */
    GoogleMap map;
    TextView title, business, category, expiry, description, address, web, phone, tcs, attendingTitle, useText;
    ImageView logo, tcsIcon, useIcon;
    /**
     * The item being shown; it is read by click handlers and worker threads at the moment they
     * run, and attend toggles its attending flag.
     */
    EventOffer eventOffer;
    ListView attendingList;
    AttendingAdapter adapter;
    Typeface opensans, opensansBold;
    ProgressBar loading;
    /**
     * Must be set through init before the business name is tapped, since that handler calls it
     * directly.
     */
    ViewEventFragmentCallback callback;
    ScrollView root;

    public void init(ViewEventFragmentCallback callback){
        this.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // The layout root must be a ScrollView; the map touch listener and setupMap use it to
            // control scrolling.
            root = (ScrollView) inflater.inflate(R.layout.fragment_view_event, container, false);

            // Load fonts
            opensans = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Regular.ttf");
            opensansBold = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Bold.ttf");
            title = root.findViewById(R.id.viewTitle);
            business = root.findViewById(R.id.viewBusiness);
            category = root.findViewById(R.id.viewCategory);
            expiry = root.findViewById(R.id.viewExpires);
            description = root.findViewById(R.id.description);
            address = root.findViewById(R.id.viewAddress);
            web = root.findViewById(R.id.viewWeb);
            phone = root.findViewById(R.id.viewPhone);
            logo = root.findViewById(R.id.viewLogo);
            tcs = root.findViewById(R.id.tcsText);
            tcsIcon = root.findViewById(R.id.tcsIcon);
            attendingTitle = root.findViewById(R.id.attendingTitle);
            attendingList = root.findViewById(R.id.whosattending);
            useText = root.findViewById(R.id.useButtonText);
            useIcon = root.findViewById(R.id.useButtonIcon);
            loading = root.findViewById(R.id.attendingLoading);

            // The image URL is read at click time, so this needs setEventOffer to have run first.
            logo.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ImageViewer.class);
                    intent.putExtra(Keys.URL,eventOffer.getImage());
                    startActivity(intent);
                }
            });

            //custom map function cause scrollview
            CustomMapFragment mapFragment = (CustomMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            // Stop the scrollview from taking touches meant for the map.
            mapFragment.setListener(new CustomMapFragment.OnTouchListener() {
                @Override
                public void onTouch() {
                    // Stops the enclosing ScrollView from taking over the gesture so the map can
                    // be panned inside the scrolling page.
                    root.requestDisallowInterceptTouchEvent(true);
                }
            });
            // onMapReady is called later with the map; until then map stays null.
            mapFragment.getMapAsync(this);

            root.findViewById(R.id.useButton).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    use();
                }
            });

            root.findViewById(R.id.tcsButton).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The arrow icon shows the state: up while the terms are expanded, down while
                    // they are hidden.
                    if(tcs.getVisibility() == View.GONE){
                        tcsIcon.setImageResource(R.drawable.up_arrow);
                        tcs.setVisibility(View.VISIBLE);
                    }else{
                        tcsIcon.setImageResource(R.drawable.down_arrow);
                        tcs.setVisibility(View.GONE);
                    }
                }
            });

            business.setOnClickListener(new View.OnClickListener(){
                @Override
                    public void onClick(View view) {
                        if(eventOffer != null  && eventOffer.getBusiness() != null)
                            callback.viewBusinessFromEvent(eventOffer.getBusiness());
                    }
                });


            //Set fonts
            title.setTypeface(opensansBold);
            business.setTypeface(opensans);
            category.setTypeface(opensans);
            expiry.setTypeface(opensans);
            useText.setTypeface(opensans);

            ((TextView) root.findViewById(R.id.descriptionTitle)).setTypeface(opensans);
            description.setTypeface(opensans);

            ((TextView) root.findViewById(R.id.locationTitle)).setTypeface(opensans);
            ((TextView) root.findViewById(R.id.addressTitle)).setTypeface(opensans);
            address.setTypeface(opensans);

            ((TextView) root.findViewById(R.id.webTitle)).setTypeface(opensans);
            web.setTypeface(opensans);

            ((TextView) root.findViewById(R.id.phoneTitle)).setTypeface(opensans);
            phone.setTypeface(opensans);

            ((TextView) root.findViewById(R.id.tcsTitle)).setTypeface(opensans);
            tcs.setTypeface(opensans);

            attendingTitle.setTypeface(opensans);
            // The attendee rows are shown without separators.
            attendingList.setDivider(null);
        return root;
    }

    /**
     * Stores the item even when the views do not exist yet, but fills the fields only after
     * onCreateView, because business is null until then. The activity is used for the image
     * downloads, the adapter and the server call.
     */
    public void setEventOffer(EventOffer eventOffer, final Activity activity){
        this.eventOffer = eventOffer;
        if(business == null) return;

        this.title.setText(eventOffer.getTitle());
        // Only the value is wrapped in a font color tag, so the label keeps the default color
        // while the value is highlighted.
        this.business.setText(Html.fromHtml("Business <font color='#2fb6bc'>" + eventOffer.getBusinessName() + "</font>"));
        this.category.setText(Html.fromHtml("Category <font color='#2fb6bc'>" + eventOffer.getCategory() + "</font>"));
        this.expiry.setText(Html.fromHtml("Expires <font color='#2fb6bc'>" + eventOffer.humanExpiryDate() + "</font>"));
        this.description.setText(eventOffer.getDescription());
        this.tcs.setText(eventOffer.getTcs());
        address.setText(eventOffer.getAddress());
        web.setText(eventOffer.getWebsite());
        phone.setText(eventOffer.getPhone());

        new DownloadImageTask(activity, logo, true, true).execute(eventOffer.getImage());

        // If the map is not ready yet, onMapReady calls setupMap later and geocodes using the item
        // stored above.
        if(map != null && getContext() != null) setupMap();

        //on press goto website
        web.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(eventOffer.getWebsite()));
                // The intent starts only when some app can handle the URI, so a site with no
                // handler does nothing instead of throwing ActivityNotFoundException.
                if (getContext().getPackageManager().resolveActivity(i, 0) != null)
                    startActivity(i);
            }
        });

        // Each call starts with a new empty adapter, so an earlier item's attendees never appear
        // while the new list is loading.
        adapter = new AttendingAdapter(activity, new ArrayList<Buddy>());
        attendingList.setAdapter(adapter);

        (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The network call runs off the UI thread. Events and offers use different
                        // endpoints, picked by whether the item is an Event, and the id is sent as
                        // a string.
                        final String buddyString = eventOffer instanceof Event ? ServerUtils.getBuddiesForEvent(activity, eventOffer.getId() + "") : ServerUtils.getBuddiesForOffer(activity, eventOffer.getId()+"");
                        gotBuddies(buddyString);
                    }})).start();

        // This provisional title is replaced by gotBuddies with the count once the list arrives.
        attendingTitle.setText(eventOffer instanceof Event ? "Who's Attending" : "Who's Using");

        if(eventOffer.isAttending())
            isAttending();
        else
            isntAttending();

    }

    /**
     * Runs on the worker thread. It parses the response into Buddy objects and posts the list and
     * count to the UI thread. Any parse error is only printed, so the list still updates with the
     * buddies read before the failure, or with none. Example: an Event whose response holds two
     * users under "attending" shows two rows and the title "Who's Attending (2 Attending)".
     */
    public void gotBuddies(String buddyString){
        ArrayList<Buddy> buddies = new ArrayList<>();

        try{
            JSONObject jsonObject = new JSONObject(buddyString);
            // The "attending" key wins when present. Otherwise "using" is required, and
            // getJSONArray throws if it is missing, which leaves the list empty.
            JSONArray users = jsonObject.has("attending") ? jsonObject.optJSONArray("attending") : jsonObject.getJSONArray("using");
            for(int i=0, j = users.length(); i<j; i++){
                JSONObject user = users.getJSONObject(i);
                // Fields the response does not provide are filled with an empty string and zeros.
                buddies.add(new Buddy(user.getInt("id"), user.getString("first_name"), user.getString("last_name"), "",user.getString("image"),0,0,0));
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // getActivity is null once the fragment is detached, and the UI update is then skipped.
        if(getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.update(buddies);
                Util.setListViewHeightBasedOnChildren(attendingList);
                // The wording follows the item type, not the JSON key that was read.
                String attendOrUse = eventOffer instanceof Event ? "Attending" : "Using";
                attendingTitle.setText("Who's " + attendOrUse + " ("+buddies.size() + " " + attendOrUse + ")");
            }
        });

    }

    /**
     * Shows the spinner, hides the icon's container and clears the button background, then sends
     * the request on a worker thread. Only a response whose "success" field is true counts as
     * success. Any exception, including a missing field or bad JSON, is treated as a failure, and
     * attend restores the button in every case.
     */
    public void use(){
        loading.setVisibility(View.VISIBLE);
        ((View) useIcon.getParent()).setVisibility(View.INVISIBLE);

        //If green remove background
        ((RelativeLayout) useIcon.getParent().getParent()).setBackgroundDrawable(null);

        (new Thread(new Runnable() {
            @Override
            public void run() {
                String useString = eventOffer instanceof Event ? ServerUtils.useEvent(Integer.toString(eventOffer.getId()), getContext()) : ServerUtils.useOffer(Integer.toString(eventOffer.getId()), getContext());
                try{
                    JSONObject json = new JSONObject(useString);
                    boolean success = json.getBoolean("success");
                    attend(success);

                }catch(Exception e){
                    e.printStackTrace();
                    attend(false);
                }
            }})).start();
    }

    /**
     * Runs the result on the UI thread. A failure shows a toast and redraws the button from the
     * unchanged flag, because use cleared its background. A success flips the flag. Example: not
     * attending and success true sets the flag to true, shows the tick on the green button and
     * opens the confirmation dialog; leaving shows no dialog.
     */
    public void attend(final boolean success){
        // The fragment may have been detached while the request was running
        if(getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading.setVisibility(View.INVISIBLE);
                ((View) useIcon.getParent()).setVisibility(View.VISIBLE);

                if(!success) {
                    Toast.makeText(getContext(), "An error occurred", Toast.LENGTH_SHORT).show();

                    // The redraw is needed because use removed the background, so without it the
                    // button would stay unstyled.
                    if(eventOffer.isAttending()) isAttending(); else isntAttending();
                    return;
                }

                if(eventOffer.isAttending()){
                    eventOffer.setAttending(false);
                    isntAttending();
                }else{
                    eventOffer.setAttending(true);
                    isAttending();
                    alertUse();
                }


            }
        });

    }

    /**
     * Builds a title-less dialog from card_alert whose icon and message depend on whether the item
     * is an Event. The close button dismisses it.
     */
    public void alertUse(){
        final Dialog alert = new Dialog(getContext());
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.card_alert, null);

        ImageView thumb = view.findViewById(R.id.thumb);
        TextView thanks = view.findViewById(R.id.thanks);

        Button close = view.findViewById(R.id.close);

        if(eventOffer instanceof  Event){
            thumb.setImageResource(R.drawable.ic_icon_thumb);
            thanks.setText("Thank you for attending, we look forward to seeing you.");
        }else{
            thumb.setImageResource(R.drawable.ic_icon_yiga_card_white);
            thanks.setText("Done!\nNow go get your offer.");
        }

        close.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        alert.setContentView(view);
        // Set after setContentView; a transparent window background lets only the card layout show
        // around the content.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        alert.show();
    }

    /**
     * Joined state: the item's using text and a tick in white on green_button. The icon's
     * grandparent must be a RelativeLayout for these casts to work.
     */
    public void isAttending(){
        useText.setText(eventOffer.getUsingText());
        useIcon.setImageResource(R.drawable.ic_icon_tick);
        useText.setTextColor(Color.WHITE);
        ((RelativeLayout) useIcon.getParent().getParent()).setBackgroundResource(R.drawable.green_button);
    }

    /**
     * Not-joined state: the item's use text and a plus icon in the primary color on green_border.
     */
    public void isntAttending(){
        useText.setText(eventOffer.getUseText());
        useIcon.setImageResource(R.drawable.ic_icon_add);
        useText.setTextColor(getResources().getColor(R.color.colorPrimary));
        ((RelativeLayout) useIcon.getParent().getParent()).setBackgroundResource(R.drawable.green_border);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // The map is stored before setupMap, which reads the map field on the UI thread.
        map = googleMap;
        setupMap();
    }

    /**
     * Does nothing until an item is set. It geocodes the address and postcode on a worker thread,
     * then on the UI thread moves the camera to the first result at zoom 15, adds a marker and
     * scrolls the page back to the top. A JSONException, for example from an empty results array,
     * moves the camera to fixed coordinates at zoom 10 without a marker.
     */
    public void setupMap(){
        // Only geocode once an event or offer has been set
        if(eventOffer != null){
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    String geoString = ServerUtils.geocode(eventOffer.getAddressWithPostCode(), getContext());

                    try{
                        // Follows results[0].geometry.location; any missing step throws
                        // JSONException and leads to the fallback below.
                        JSONObject json = new JSONObject(geoString).getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
                        final LatLng latLng = new LatLng(json.getDouble("lat"), json.getDouble("lng"));

                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                                    MarkerOptions markerOptions = new MarkerOptions();
                                    markerOptions.position(latLng);
                                    map.addMarker(markerOptions);
                                    root.scrollTo(0, 0);
                                }
                            });
                        }
                    }catch(JSONException e){
                        e.printStackTrace();
                        if(getActivity() != null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final LatLng latLng = new LatLng(13.1883872, -59.5649757);
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
                                }
                            });
                        }

                    }

                }})).start();
        }
    }

    /**
     * Backs the attendee list. update replaces the list reference and notifies the ListView, and
     * the rows use the enclosing fragment's regular font.
     */
    class AttendingAdapter extends BaseAdapter {

        ArrayList<Buddy> buddies;
        Activity activity;
        LayoutInflater inflater;


        public AttendingAdapter(Activity activity, ArrayList<Buddy> buddies){
            this.buddies = buddies;
            this.activity = activity;
            this.inflater = (LayoutInflater) this.activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() { return buddies.size(); }

        @Override
        public Buddy getItem(int position) {
            return buddies.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position is used.
            return position;
        }

        public void update(ArrayList<Buddy> buddies){
            this.buddies = buddies;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Buddy buddy = buddies.get(position);

            // A new row is inflated when nothing is recycled or when the recycled view has no
            // holder tag.
            if (convertView == null || convertView.getTag() == null) {

                convertView = inflater.inflate(R.layout.buddy_adapter,null);

                ViewHolder holder = new ViewHolder();

                holder.name = convertView.findViewById(R.id.buddyName);
                holder.image = convertView.findViewById(R.id.buddyImage);

                holder.name.setTypeface(opensans);

                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            holder.name.setText(buddy.getFullName());
            // The previous bitmap is cleared and the placeholder is set before the async download,
            // so a recycled row never shows another buddy's photo while loading.
            holder.image.setImageBitmap(null);
            holder.image.setImageResource(R.drawable.buddy);

            // Rows without an image URL keep the placeholder.
            if(buddy.getImage() != null) {
                new DownloadImageTask(activity, holder.image, true, true).execute(buddy.getImage());
            }

            return convertView;
        }

        class ViewHolder {
            public  TextView name;
            public  ImageView image;
        }


    }

    /**
     * The host implements this to show the business when its name is tapped.
     */
    public interface ViewEventFragmentCallback {
        public void viewBusinessFromEvent(Business business);
    }


}
