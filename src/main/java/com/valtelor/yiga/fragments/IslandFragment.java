/*
 * Shows a list of island categories fetched from the server and reports a tapped category to the
 * host through IslandFragmentCallback. onCreateView loads the two typefaces, wires the list to an
 * initially empty adapter and calls reload. reload fetches and parses the category JSON on a new
 * thread, then hands the result to the adapter on the UI thread. init must set the callback before
 * any row is tapped, since the click handler calls it directly.
 */
package com.valtelor.yiga.fragments;

import android.content.Context;
import android.graphics.Typeface;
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

import com.valtelor.yiga.R;
import com.valtelor.yiga.objects.IslandCategory;
import com.valtelor.yiga.util.ServerUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class IslandFragment extends Fragment {
    Typeface opensans;
    Typeface opensansbold;
    /**
     * Set only through init and null until then.
     */
    IslandFragmentCallback callback;
    IslandListAdapter adapter;
    ListView lv;

    public void init(IslandFragmentCallback callback){
        this.callback = callback;
    }

    public interface IslandFragmentCallback {
        void viewCategory(IslandCategory category);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.fragment_island, container, false);
        // Loaded once here and shared by the title and every adapter row through the outer-class
        // field.
        opensans = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Regular.ttf");
        opensansbold = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Bold.ttf");
        lv = layout.findViewById(R.id.islandList);
        adapter = new IslandListAdapter(getContext(), new ArrayList<IslandCategory>());
        lv.setAdapter(adapter);
        // position indexes the adapter's current list, which update may have replaced since the
        // listener was attached.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                IslandCategory category = adapter.getItem(position);
                callback.viewCategory(category);
            }
        });
        TextView title = layout.findViewById(R.id.islandTitle);
        title.setTypeface(opensansbold);
        reload();
        return layout;
    }

    public void reload(){
        new Thread(new Runnable(){
            @Override
            public void run() {
                // Built entirely on the worker thread and handed to the adapter only when
                // complete, so the adapter's list is never touched from this thread.
                final ArrayList<IslandCategory> categories = new ArrayList<>();
                String result = ServerUtils.getIslandCategories(getContext());
                try {
                    // Any failure, such as invalid JSON or a missing "categories", "name" or "id"
                    // key, stops the loop. Categories parsed before it are still shown, and an
                    // unreadable response yields an empty list.
                    JSONObject json = new JSONObject(result);
                    JSONArray cats = json.getJSONArray("categories");
                    for(int i=0; i < cats.length(); i++){
                        JSONObject object = cats.getJSONObject(i);
                        String name = object.getString("name");
                        int id = object.getInt("id");
                        categories.add(new IslandCategory(id, name));
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
                // getActivity returns null once the fragment is detached; the parsed result is
                // then dropped.
                if(getActivity() != null){
                    getActivity().runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            adapter.update(categories);
                        }
                    });
                }
            }
        }).start();
    }

    class IslandListAdapter extends BaseAdapter {
        ArrayList<IslandCategory> categories;
        Context context;
        LayoutInflater inflater;

        public IslandListAdapter(Context context, ArrayList<IslandCategory> categories){
            this.categories = categories;
            this.context = context;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return categories.size();
        }

        public IslandCategory getItem(int position) {
            return categories.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Keeps the given list reference rather than copying it, so the caller hands over the
         * list.
         */
        public void update(ArrayList<IslandCategory> categories){
            this.categories = categories;
            notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;
            IslandCategory o = categories.get(position);
            // Rows without a holder tag are built fresh; otherwise the tagged holder is reused to
            // skip the findViewById lookups.
            if(convertView==null || convertView.getTag()==null) {
                vi = inflater.inflate(R.layout.island_adapter, null);
                holder = new ViewHolder();
                holder.name = vi.findViewById(R.id.islandAdapterName);
                holder.image = vi.findViewById(R.id.islandAdapterImage);
                holder.name.setTypeface(opensans);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder)vi.getTag();
            }
            holder.name.setText(o.getName());
            // The bitmap is requested from IslandCategory.getImage with the fragment's context on
            // every bind, not cached by the holder.
            holder.image.setImageBitmap(o.getImage(getContext()));
            return vi;
        }


        class ViewHolder{
            public TextView name;
            public TextView business;
            public ImageView image;
        }
    }


}
