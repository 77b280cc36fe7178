/*
 * Supplies list rows for a mix of event offers and ads. Items that are Ad instances become a
 * single image row loaded with Glide. Every other offer becomes a recycled row showing title,
 * business, category, expiry date, a limited-time badge, an optional arrow and an image.
 * getItemViewType and getViewTypeCount keep the two row kinds in separate recycling pools, and
 * update swaps in a whole new backing list and triggers a redraw.
 */
package com.valtelor.yiga.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valtelor.yiga.R;
import com.valtelor.yiga.objects.Ad;
import com.valtelor.yiga.objects.EventOffer;

import java.util.ArrayList;

public class EventsListAdapter extends BaseAdapter {
    private ArrayList<EventOffer> eventOffers;
    LayoutInflater inflater;
    private Activity activity;
    private Typeface opensans;
    /**
     * Fixed at construction; decides for every non-ad row whether the arrow view is shown.
     */
    private boolean showArrow;

    public EventsListAdapter(Activity activity, ArrayList<EventOffer> eventOffers, Typeface opensans, boolean showArrow) {
        this.eventOffers = eventOffers;
        this.activity = activity;
        this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.opensans = opensans;
        this.showArrow = showArrow;

    }

    public int getCount() {
        return eventOffers.size();
    }

    public EventOffer getItem(int position) {
        return eventOffers.get(position);
    }

    /**
     * The position doubles as the id, so an id does not follow its item when update replaces the
     * list.
     */
    public long getItemId(int position) {
        return position;
    }

    public void update(ArrayList<EventOffer> eventOffers){
        this.eventOffers = eventOffers;
        notifyDataSetChanged();
    }

    /**
     * Must stay in step with getItemViewType, which returns only 0 or 1; the list view keeps one
     * recycle pool per type.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if(eventOffers.get(position) instanceof Ad){ return 1; } else { return 0; }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        EventOffer o = eventOffers.get(position);
        View vi;
        if(o instanceof Ad){
            // Ad rows ignore convertView and are inflated anew on each call.
            ImageView v = (ImageView) inflater.inflate(R.layout.ad_adapter, parent, false);
            Glide.with(activity).load(o.getImage()).into(v);
            vi = v;
        } else {
            vi = convertView;
            ViewHolder holder;
            // A view without a tag, such as an ad image, is not reused for an offer row; a fresh
            // row and holder are built instead.
            if(convertView==null || convertView.getTag()==null) {
                vi = inflater.inflate(R.layout.event_adapter, null);
                holder = new ViewHolder();
                holder.name = vi.findViewById(R.id.eventName);
                holder.business = vi.findViewById(R.id.eventBusiness);
                holder.category = vi.findViewById(R.id.eventCategory);
                holder.expiry = vi.findViewById(R.id.eventExpires);
                holder.image = vi.findViewById(R.id.eventImage);
                holder.limitedTime = vi.findViewById(R.id.limitedTime);
                holder.arrow = vi.findViewById(R.id.arrow);
                // Typefaces are set once when the row is built, since recycled rows keep them.
                holder.name.setTypeface(opensans);
                holder.business.setTypeface(opensans);
                holder.category.setTypeface(opensans);
                holder.expiry.setTypeface(opensans);
                holder.limitedTime.setTypeface(opensans);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder)vi.getTag();
            }
            holder.name.setText(o.getTitle());
            holder.business.setText(o.getBusinessName());
            holder.category.setText(o.getCategory());
            holder.expiry.setText(o.humanExpiryDate());
            holder.limitedTime.setVisibility((o.isLimitedTime() ? View.VISIBLE : View.GONE));
            holder.arrow.setVisibility((!showArrow ? View.GONE : View.VISIBLE));
            // Clears the previous item's image on a recycled row, so an offer with no image shows
            // blank rather than a stale picture.
            holder.image.setImageBitmap(null);
            if(o.getImage()!=null){
                Glide.with(activity).load(o.getImage()).into(holder.image);
            }
        }
        return vi;
    }

    class ViewHolder{
        public TextView name;
        public TextView business;
        public TextView category;
        public TextView expiry;
        public ImageView image;
        public TextView limitedTime;
        public ImageView arrow;
    }
}
