/*
 * Shows one island category's businesses in a list. The host calls init to supply the callback.
 * Once onCreateView has built the title and adapter, the host calls setIslandCategory, which
 * fetches the category's businesses on a worker thread and hands the parsed list to the adapter on
 * the UI thread. A tap on an ordinary business goes to the callback, and a tap on a BusinessAd
 * opens its link in an external viewer when one exists. The adapter keeps two row layouts: a
 * picture-only one for ads and a name-and-picture one for the rest.
 */
package com.valtelor.yiga.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valtelor.yiga.R;
import com.valtelor.yiga.objects.Business;
import com.valtelor.yiga.objects.BusinessAd;
import com.valtelor.yiga.objects.IslandCategory;
import com.valtelor.yiga.util.ServerUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the businesses and ads of one island category; a business opens its page through the
 * callback, an ad opens its link in the browser.
 */
public class CategoryFragment extends Fragment {
    Typeface opensans, opensansbold;
    CategoryFragmentCallback callback;
    BusinessListAdapter adapter;
    TextView title;
    /**
     * Public so the host can read which category is showing; it is null after
     * setIslandCategory(null).
     */
    public IslandCategory islandCategory;

    public void init(CategoryFragmentCallback callback) {
        this.callback = callback;
    }

    public interface CategoryFragmentCallback {
        void viewBusiness(Business business);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragment_island, container, false);
        opensans = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Regular.ttf");
        opensansbold = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Bold.ttf");
        title = layout.findViewById(R.id.islandTitle);
        title.setTypeface(opensansbold);
        ListView lv = layout.findViewById(R.id.islandList);
        // The list starts empty; setIslandCategory replaces it later.
        adapter = new BusinessListAdapter(getContext(), new ArrayList<Business>());
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Business business = adapter.getItem(position);
                if (business instanceof BusinessAd) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(business.getWeb()));
                    // The link is only started when some installed app can handle it, so a missing
                    // browser does not make startActivity throw.
                    if (getContext().getPackageManager().resolveActivity(i, 0) != null) {
                        startActivity(i);
                    }
                } else {
                    // callback must have been set through init before the first tap on a business.
                    callback.viewBusiness(business);
                }
            }
        });
        return layout;
    }

    /**
     * Call after the view exists: shows the category's name and loads its businesses. Null, when
     * Back leaves a business reached from an event, shows no category.
     */
    public void setIslandCategory(final IslandCategory category) {
        this.islandCategory = category;
        // The field is set before this check, so a null category records that none is showing,
        // while the title and list keep their previous contents.
        if (category == null) {
            return;
        }
        title.setText(category.getName());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Business> businesses = new ArrayList<>();
                // getContext() is read on the worker thread. An answer of "" makes the JSONObject
                // constructor throw, and the list ends up empty.
                String result = ServerUtils.getBusinesses(getContext(), category.getId());
                try {
                    JSONArray arr = new JSONObject(result).getJSONArray("businesses");
                    for (int i = 0; i < arr.length(); i++) {
                        // An entry that fails to parse is skipped on its own, so one bad business
                        // does not drop the rest.
                        try {
                            businesses.add(Business.fromJson(arr.getJSONObject(i)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The fragment may have been detached while the request ran; the result is then
                // dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.update(businesses);
                        }
                    });
                }
            }
        }).start();
    }

    class BusinessListAdapter extends BaseAdapter {
        ArrayList<Business> businesses;
        LayoutInflater inflater;

        public BusinessListAdapter(Context context, ArrayList<Business> businesses) {
            this.businesses = businesses;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return businesses.size();
        }

        public Business getItem(int position) {
            return businesses.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * The new list replaces the old one rather than merging with it, so each load shows only
         * its own rows.
         */
        public void update(ArrayList<Business> businesses) {
            this.businesses = businesses;
            notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make the list recycle ad rows and business rows separately. getView
            // relies on this to receive only business rows as convertView in its second branch.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is an ad and type 0 a business; every value must stay below getViewTypeCount.
            return businesses.get(position) instanceof BusinessAd ? 1 : 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Business b = businesses.get(position);
            // Ads show only their picture, as in the events list.
            if (b instanceof BusinessAd) {
                // A fresh ad view is inflated every time; convertView is not reused for this type.
                ImageView v = (ImageView) inflater.inflate(R.layout.ad_adapter, parent, false);
                Glide.with(CategoryFragment.this).load(b.getImage()).into(v);
                return v;
            }
            View vi = convertView;
            if (vi == null) {
                // The typeface is set only when the row is first built; recycled rows keep it.
                vi = inflater.inflate(R.layout.island_adapter, null);
                ((TextView) vi.findViewById(R.id.islandAdapterName)).setTypeface(opensans);
            }
            ((TextView) vi.findViewById(R.id.islandAdapterName)).setText(b.getName());
            ImageView image = vi.findViewById(R.id.islandAdapterImage);
            // The image is cleared first so a recycled row does not briefly show the previous
            // business's picture while Glide loads.
            image.setImageBitmap(null);
            Glide.with(CategoryFragment.this).load(b.getImage()).into(image);
            return vi;
        }
    }
}
