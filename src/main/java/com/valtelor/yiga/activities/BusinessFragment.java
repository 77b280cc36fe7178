/*
 * Shows one business's details, its logo, a location map, and lists of its events and offers.
 * onCreateView must run before setBusiness, because setBusiness writes into the views it looks up.
 * The map is set up once both the GoogleMap and the business exist. onMapReady and setBusiness
 * each call setupMap, which does nothing while business is null, and setBusiness calls it only
 * when map is already set. setupMap geocodes the address on a background thread and places the
 * camera and marker back on the UI thread. Taps on events and offers go to the host through the
 * callback passed to init.
 */
package com.valtelor.yiga.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtelor.yiga.DownloadImageTask;
import com.valtelor.yiga.Keys;
import com.valtelor.yiga.R;
import com.valtelor.yiga.VerticalScrollView;
import com.valtelor.yiga.fragments.CustomMapFragment;
import com.valtelor.yiga.fragments.EventsListAdapter;
import com.valtelor.yiga.objects.Business;
import com.valtelor.yiga.objects.EventOffer;
import com.valtelor.yiga.util.ServerUtils;
import com.valtelor.yiga.util.Util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessFragment extends Fragment implements OnMapReadyCallback {
    VerticalScrollView root;
    TextView name, address, description, phone, web, category, eventTitle, offerTitle, noEvents, noOffers;
    ImageView logo;
    /**
     * Set only by init. The list click listeners call it, so it must be set before any row is
     * tapped.
     */
    BusinessFragmentCallback callback;
    Business business;
    Typeface opensans, opensansBold;
    /**
     * Stays null for an empty list, because setBusiness builds an adapter only for a non-empty
     * list.
     */
    EventsListAdapter eventsListAdapter, offersListAdapter;
    ListView eventList, offerList;
    /**
     * Null until onMapReady; setBusiness checks it to decide whether to call setupMap itself.
     */
    GoogleMap map;

    public void init(BusinessFragmentCallback callback) {
        this.callback = callback;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (VerticalScrollView) inflater.inflate(R.layout.fragment_business, container, false);

        // opensans is reused in setBusiness for the event and offer adapters.
        opensans = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Regular.ttf");
        opensansBold = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Bold.ttf");
        name = root.findViewById(R.id.viewTitle);
        category = root.findViewById(R.id.viewCategory);
        description = root.findViewById(R.id.description);
        address = root.findViewById(R.id.viewAddress);
        web = root.findViewById(R.id.viewWeb);
        phone = root.findViewById(R.id.viewPhone);
        logo = root.findViewById(R.id.viewLogo);
        eventTitle = root.findViewById(R.id.eventsTitle);
        offerTitle = root.findViewById(R.id.offersTitle);
        noEvents = root.findViewById(R.id.noevents);
        noOffers = root.findViewById(R.id.nooffers);
        eventList = root.findViewById(R.id.eventsList);
        offerList = root.findViewById(R.id.offersList);

        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ImageViewer.class);
                // business is read when the logo is tapped, so the viewer gets the image of the
                // business set most recently.
                intent.putExtra(Keys.URL, business.getImage());
                startActivity(intent);
            }
        });

        CustomMapFragment mapFragment = (CustomMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // When the map reports a touch, root is told not to intercept the rest of that gesture, so
        // drags pan the map instead of scrolling the page.
        mapFragment.setListener(new CustomMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                root.requestDisallowInterceptTouchEvent(true);
            }
        });

        // The map arrives later in onMapReady, which may come before or after setBusiness.
        mapFragment.getMapAsync(this);

        name.setTypeface(opensansBold);
        category.setTypeface(opensansBold);
        ((TextView) root.findViewById(R.id.descriptionTitle)).setTypeface(opensans);
        description.setTypeface(opensans);
        ((TextView) root.findViewById(R.id.locationTitle)).setTypeface(opensans);
        address.setTypeface(opensans);
        web.setTypeface(opensans);
        phone.setTypeface(opensans);
        ((TextView) root.findViewById(R.id.addressTitle)).setTypeface(opensans);
        ((TextView) root.findViewById(R.id.webTitle)).setTypeface(opensans);
        ((TextView) root.findViewById(R.id.phoneTitle)).setTypeface(opensans);
        eventTitle.setTypeface(opensansBold);
        noEvents.setTypeface(opensans);
        offerTitle.setTypeface(opensansBold);
        noOffers.setTypeface(opensans);

        // Attaches this fragment's business to the tapped row before passing it to the host, so
        // the receiver gets the event together with its business.
        eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EventOffer eventOffer = eventsListAdapter.getItem(position);
                eventOffer.setBusiness(business);
                callback.openEventOfferFromBusiness(eventOffer);
            }
        });
        offerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EventOffer eventOffer = offersListAdapter.getItem(position);
                eventOffer.setBusiness(business);
                callback.openEventOfferFromBusiness(eventOffer);
            }
        });

        return root;
    }

    /**
     * Needs the views created in onCreateView. The logo is downloaded with the circle crop and
     * file caching turned on.
     */
    public void setBusiness(final Business business) {
        this.business = business;
        name.setText(business.getName());
        category.setText(business.getCategory());
        description.setText(business.getDescription());
        address.setText(business.getAddress());
        web.setText(business.getWeb());
        phone.setText(business.getPhone());

        new DownloadImageTask(getActivity(), logo, true, true).execute(business.getImage());

        // getContext is null once the fragment is detached, and setupMap passes it to the geocode
        // call.
        if(map != null && getContext() != null)
            setupMap();

        web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(business.getWeb()));
                // Starts a viewer only if some activity resolves the intent; otherwise the tap
                // does nothing instead of throwing ActivityNotFoundException.
                if(getContext().getPackageManager().resolveActivity(i, 0) != null)
                    startActivity(i);
            }
        });

        // An empty list shows the "no events" label; otherwise the label is hidden and a fresh
        // adapter is attached. Offers follow the same pattern below.
        if(business.getEvents().size() == 0)
            noEvents.setVisibility(View.VISIBLE);
        else{
            noEvents.setVisibility(View.GONE);
            eventsListAdapter = new EventsListAdapter(getActivity(), business.getEvents(), opensans, true);
            eventList.setAdapter(eventsListAdapter);
            Util.setListViewHeightBasedOnChildren(eventList);
        }
        if(business.getOffers().size() == 0)
            noOffers.setVisibility(View.VISIBLE);
        else{
            noOffers.setVisibility(View.GONE);
            offersListAdapter = new EventsListAdapter(getActivity(), business.getOffers(), opensans, true);
            offerList.setAdapter(offersListAdapter);
            Util.setListViewHeightBasedOnChildren(offerList);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        setupMap();
    }

    /**
     * Can run more than once, e.g. from onMapReady and again from a later setBusiness; each run
     * adds another marker.
     */
    public void setupMap() {
        if(business!=null)
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = ServerUtils.geocode(business.getAddress(), getContext());
                try {
                    // Uses the first result's geometry.location. An empty results array makes
                    // getJSONObject(0) throw, and that, like any parse error, leads to the
                    // fallback view.
                    JSONObject json = new JSONObject(response);
                    JSONArray arr = json.getJSONArray("results");
                    JSONObject first = arr.getJSONObject(0);
                    JSONObject loc = first.getJSONObject("geometry").getJSONObject("location");
                    double lat = loc.getDouble("lat");
                    double lng = loc.getDouble("lng");
                    final LatLng latLng = new LatLng(lat, lng);

                    // The fragment may be detached by the time geocoding finishes; then
                    // getActivity is null and the result is dropped.
                    if(getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Centres on the found point at zoom 15, adds a marker there, and
                                // scrolls the page back to the top.
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                                MarkerOptions marker = new MarkerOptions();
                                marker.position(latLng);
                                map.addMarker(marker);
                                root.scrollTo(0,0);
                            }
                        });

                } catch (JSONException e) {
                    e.printStackTrace();
                    if(getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Fallback: a fixed point shown at the wider zoom 10, with no
                                // marker.
                                LatLng latLng = new LatLng(13.1883872, -59.5649757);
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
                            }
                        });
                }
            }
        }).start();

    }

    /**
     * Implemented by the host and passed to init; both list click listeners report the tapped
     * event or offer through it.
     */
    interface BusinessFragmentCallback{
        void openEventOfferFromBusiness(EventOffer eventOffer);
    }
}
