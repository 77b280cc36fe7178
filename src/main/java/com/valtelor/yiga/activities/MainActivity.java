/*
 * Swaps one fragment at a time in a single frame, with currentFrag recording which shared instance
 * is shown so the next switch can remove it through getCurrentFragment. Drawer categories come
 * from the server in loadDraw, and picking one goes through categoryChanged to the events
 * fragment. The bottom tabs set currentTab and loadTab opens the matching fragment; tab 3 offers a
 * browser link instead. The date filter, the search text and the attending-mode flag live here and
 * are read back by the fragments through getDate, getSearch and shouldShowUsing. Every fragment
 * must be created and given this activity in onCreate before any switch happens.
 */
package com.valtelor.yiga.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtelor.yiga.Keys;
import com.valtelor.yiga.R;
import com.valtelor.yiga.fragments.BuddyFragment;
import com.valtelor.yiga.fragments.CalendarFragment;
import com.valtelor.yiga.fragments.CategoryFragment;
import com.valtelor.yiga.fragments.ChoosePictureFragment;
import com.valtelor.yiga.fragments.EventsFragment;
import com.valtelor.yiga.fragments.IslandFragment;
import com.valtelor.yiga.fragments.ViewBuddyFragment;
import com.valtelor.yiga.fragments.ViewEventFragment;
import com.valtelor.yiga.fragments.YigaFragment;
import com.valtelor.yiga.objects.Buddy;
import com.valtelor.yiga.objects.Business;
import com.valtelor.yiga.objects.Category;
import com.valtelor.yiga.objects.EventOffer;
import com.valtelor.yiga.objects.IslandCategory;
import com.valtelor.yiga.util.ServerUtils;
import com.valtelor.yiga.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements
        EventsFragment.EventsFragmentCallback,
        BuddyFragment.BuddyFragmentCallback,
        YigaFragment.YigaFragmentCallback,
        ChoosePictureFragment.ChoosePictureFragmentCallback,
        IslandFragment.IslandFragmentCallback,
        CategoryFragment.CategoryFragmentCallback,
        BusinessFragment.BusinessFragmentCallback,
        ViewBuddyFragment.ViewBuddyFragmentCallback,
        ViewEventFragment.ViewEventFragmentCallback
{
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ListView navlv;
    /**
     * Four tab views whose array index is the tab number passed to changeTab; tab 1 also holds the
     * buddyCount badge that loadDraw updates.
     */
    private ViewGroup[] tabs = new ViewGroup[4];
    private Toolbar toolbar;
    NavAdapter navAdapter;
    Typeface opensans;
    EventsFragment eventsFragment;
    BuddyFragment buddyFragment;
    YigaFragment yigaFragment;
    ViewEventFragment viewEventFragment;
    CalendarFragment calendarFragment;
    FrameLayout frame;
    ViewBuddyFragment viewBuddyFragment;
    ChoosePictureFragment changePicFragment;
    IslandFragment islandFragment;
    CategoryFragment categoryFragment;
    BusinessFragment businessFragment;

    /**
     * Only currentTab is set to -1 (no tab highlighted); currentFrag keeps the default 0, which
     * matches the events fragment added in onCreate.
     */
    int currentFrag,currentTab = -1;
    /**
     * Written on loadDraw's worker thread and read in the runnable it posts to the UI thread.
     */
    int pendingBuddies;

    /**
     * Null means no date filter; otherwise a "yyyy-MM-dd" string set by changeDate and sent with
     * every category request.
     */
    String date = null;
    /**
     * Null whenever there is no search; search() turns an empty query into null, and showSearch
     * resets it.
     */
    String searched = null;

    /**
     * Attending mode: while true, openMain clears the toolbar menu instead of showing search and
     * highlights tab 1, and back on the events list leaves the mode instead of closing.
     */
    boolean showUsing;

    //Frag identifiers
    //0 - Main Frag
    //1 - View Event
    //2 - Calendar
    //3 - Buddys
    //4 - YIGA
    //5 - Change Pic
    //6 - ViewBuddy
    //7 - Myisland
    //8 - Island Category
    //9 - Business

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SharedPreferences prefs = getSharedPreferences(Keys.PREF,MODE_PRIVATE);
        // With no stored user id the login screen is started and nothing below is built.
        if(prefs.getString(Keys.USER_ID,null) == null){
            startActivity(new Intent(this,Login.class));
            finish();
            return;
        }

        opensans = Typeface.createFromAsset(getAssets(),"OpenSans-Regular.ttf");

        drawerLayout =  findViewById(R.id.my_drawer_layout);
        frame = findViewById(R.id.frame);
        navlv =  findViewById(R.id.navlv);
        tabs[0] = findViewById(R.id.tab0);
        tabs[1] = findViewById(R.id.tab1);
        tabs[2] = findViewById(R.id.tab2);
        tabs[3] = findViewById(R.id.tab3);


        toolbar =  findViewById(R.id.toolbar);

        navigationView = findViewById(R.id.my_navigation_view);

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Each selection flips the item's checked state, so picking it twice unchecks it.
                if(menuItem.isChecked()){
                    menuItem.setChecked(false);}
                else{  menuItem.setChecked(true);
                }
                drawerLayout.closeDrawers();
                return true;
            }
        });

        drawerLayout =  findViewById(R.id.my_drawer_layout);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer){
            @Override
            public void onDrawerClosed(View drawerView) {
                // Code here will execute once drawer is closed
                super.onDrawerClosed(drawerView);
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                // Code here will execute once drawer is opened
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.setDrawerListener(actionBarDrawerToggle);

        // Makes the toggle's toolbar icon match the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();

        // Starts empty, so the drawer shows no rows until loadDraw posts its list.
        navAdapter = new NavAdapter(this,new ArrayList<Category>());
        navlv.setAdapter(navAdapter);
        navlv.setDivider(null);
        navlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The category is passed on before the row is highlighted, and the position
                // indexes the adapter's current list, so it must not be read after a later update
                // replaced it.
                categoryChanged(navAdapter.getItem(i));
            navAdapter.selected(i);
            }
        });

        // Each fragment is created once and reused on every switch, so values kept in a fragment
        // survive between visits; viewCategory(null) depends on this.
        eventsFragment = new EventsFragment();
        eventsFragment.init(this);
        viewEventFragment = new ViewEventFragment();
        viewEventFragment.init(this);
        calendarFragment = new CalendarFragment();
        calendarFragment.init(this);
        buddyFragment = new BuddyFragment();
        buddyFragment.init(this);
        viewBuddyFragment = new ViewBuddyFragment();
        viewBuddyFragment.init(this);
        yigaFragment = new YigaFragment();
        yigaFragment.init(this);
        changePicFragment = new ChoosePictureFragment();
        changePicFragment.init(this);
        islandFragment = new IslandFragment();
        islandFragment.init(this);
        categoryFragment = new CategoryFragment();
        categoryFragment.init(this);
        businessFragment = new BusinessFragment();
        businessFragment.init(this);

        // commitNow attaches the events fragment at once, before the toolbar menu and tabs are set
        // up.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.frame,eventsFragment);
        ft.commitNow();

        showSearch();

        loadDraw();

        loadTabs();
    }

    /**
     * Fetches the drawer categories for the current date on a worker thread and posts the result
     * to the UI thread. A loaded list starts with two local entries, ids -2 and -1; a failed load
     * leaves it empty.
     */
    public void loadDraw(){
        final ArrayList<Category> categories = new ArrayList<Category>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sends the current date filter, which may be null.
                String response = ServerUtils.getCategories(date,MainActivity.this);
                try{
                    JSONObject resObj = new JSONObject(response);
                    // An "invalid token" failure signs out on the UI thread, but parsing still
                    // goes on below.
                    if(!resObj.optBoolean("success")){
                        if(resObj.optString("message").toLowerCase().equals("invalid token")){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this,"An error occurred and you need to login again",Toast.LENGTH_SHORT).show();
                                    doSignOut();
                                }
                            });
                        }


                    }
                    // getJSONArray throws when the key is missing, so a response without
                    // categories jumps to the catch and adds none of the entries below.
                    JSONArray jsonArray = resObj.getJSONArray("categories");
                    // A missing pending_requests value counts as 0, which hides the badge.
                    pendingBuddies = resObj.optInt("pending_requests",0);
                    int onToday = resObj.optInt("events_on_today",0);
                    // The two local entries take positions 0 and 1, so server categories start at
                    // position 2 and NavAdapter's default selection of 1 lands on "All
                    // Categories".
                    categories.add(new Category(-2,"Events on today",onToday));
                    categories.add(new Category(-1,"All Categories",0 ));
                    // Every server entry needs name, id and count; a missing key throws and keeps
                    // only the entries added before it.
                    for(int i=0;i<jsonArray.length();i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String name = jsonObject.getString("name");
                        int id = jsonObject.getInt("id");
                        int count = jsonObject.getInt("count");
                        Category cat = new Category(id,name,count);
                        categories.add(cat);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }

                // Posted even after an exception, so the adapter always receives whatever was
                // collected.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navAdapter.update(categories);
                        TextView buddyCount = tabs[1].findViewById(R.id.buddyCount);
                        // Concatenated to a string because setText with an int would be read as a
                        // resource id; 3 pending shows "3" with the badge visible, 0 hides it.
                        buddyCount.setText(""+pendingBuddies);
                        if(pendingBuddies == 0){
                            buddyCount.setVisibility(View.GONE);
                        }
                        else{
                            buddyCount.setVisibility(View.VISIBLE);
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * Puts the events fragment back in the frame and leaves attending mode without a reload before
     * handing it the category, then closes the drawer.
     */
    public void categoryChanged(Category c){


        if(currentFrag != 0){
            openMain();
        }

        if(showUsing){
            stopShowUsing(false);

        }

        eventsFragment.categoryChanged(c);
        drawerLayout.closeDrawers();

    }

    /**
     * Only the positive button signs out; Cancel just dismisses the dialog.
     */
    public void signout(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sign out");
        builder.setMessage("Are you sure you want to sign out?");
        builder.setPositiveButton("Sign out", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doSignOut();
            }
        });
        builder.setNegativeButton("Cancel",null);
        builder.show();
    }

    public void doSignOut(){
        SharedPreferences prefs = getSharedPreferences(Keys.PREF,MODE_PRIVATE);
        // Storing null removes the user id, so the next onCreate goes straight to the login
        // screen.
        prefs.edit().putString(Keys.USER_ID,null).apply();
        startActivity(new Intent(this,Login.class));
        finish();
    }

    /**
     * Does nothing beyond closing the drawer if the calendar is already shown.
     */
    public void calendar(View view){
        drawerLayout.closeDrawers();

        if(currentFrag == 2){
            return;
        }

        toolbar.getMenu().clear();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(getCurrentFragment());
        ft.add(R.id.frame,calendarFragment);
        ft.commitNow();
        currentFrag = 2;

    }

    /**
     * Returns to the events list, leaves attending mode without reloading, sets the date filter,
     * then reloads both the drawer counts and the events for it.
     */
    public void changeDate(long millis){
        if(currentFrag != 0){
            openMain();
        }

        if(showUsing){
            stopShowUsing(false);
        }



        // -1 means "no date" and clears the filter.
        if(millis == -1){
            date = null;
        }
        else{
            // Formatted in the device's default time zone, so the same millis can give a different
            // day on devices in different zones.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            date = sdf.format(new Date(millis));
        }
        loadDraw();
        eventsFragment.reload(this);


    }

    /**
     * In attending mode the toolbar is cleared and tab 1 highlighted; otherwise the search menu
     * comes back, which also clears the search, and no tab is highlighted.
     */
    public void openMain(){
        if(showUsing){
            toolbar.getMenu().clear();
        }
        else{
            showSearch();
        }
        // With 1, changeTab runs loadTab, which can swap the buddy list in first; the transaction
        // below therefore reads getCurrentFragment only after this call and replaces whatever is
        // shown.
        changeTab(showUsing ? 1: -1);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(getCurrentFragment());
        ft.add(R.id.frame,eventsFragment);
        ft.commitNow();
        currentFrag = 0;
    }

    /**
     * Replaces the toolbar menu with a fresh search menu and binds new listeners to its SearchView
     * each call; clearing searched here does not reload anything.
     */
    public void showSearch(){
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.search);
        searched = null;

        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        EditText editText = searchView.findViewById(R.id.search_src_text);
        // The query text inside the SearchView is colored white to show on the toolbar.
        editText.setTextColor(Color.WHITE);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                search(s);
                // Returning false leaves the default submit handling to the SearchView.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                Util.log(s);
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search clears the filter through the same path as an empty query.
                search(null);
                return false;
            }
        });
    }

    @Override
    public String getDate() {
        return date;
    }

    @Override
    public void viewEvent(EventOffer offer) {
        toolbar.getMenu().clear();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(getCurrentFragment());
        ft.add(R.id.frame,viewEventFragment);
        ft.commitNow();
        // The offer is handed over only after commitNow has attached the fragment.
        viewEventFragment.setEventOffer(offer,this);
        currentFrag = 1;
    }

    @Override
    public String getSearch() {
        return searched;
    }

    /**
     * Empty or null queries both store null, so getSearch never returns "". Only the events list
     * (0) and the buddy list (3) reload now; other fragments are not refreshed.
     */
    public void search(String s){
        searched = s;
        if(s == null || s.length() == 0){
            searched = null;
        }
        if(currentFrag == 0){
            eventsFragment.reload(this);
        }

        if(currentFrag == 3){
            buddyFragment.reload(this);
        }

    }

    /**
     * Fully resets the main screen: leaves attending mode, clears the date and search, and selects
     * "All Categories" (position 1), also while the drawer is still empty or failed to load.
     */
    public void home(View v){
        // Cleared before openMain so that it restores the search menu and highlights no tab.
        showUsing = false;
        if(currentFrag != 0){
            openMain();
        }
        else{
            changeTab(-1);
        }
        // On the events list openMain is skipped, so this call is what resets the toolbar and
        // clears the search there.
        showSearch();
        date = null;
        eventsFragment.currentTab = 0;
        // currentFrag is 0 and attending mode is off by now, so this only passes the category on
        // and closes the drawer; the drawer counts are not reloaded for the cleared date.
        categoryChanged(new Category(-1,"All Categories",0));
        navAdapter.selected(1);
    }

    /**
     * Gives each tab a click listener for its own index and sets the font on its text children.
     */
    public void loadTabs(){
        int i = 0;
        for(final ViewGroup v: tabs){
            // A final copy is needed because the anonymous listener can only capture final locals
            // and i keeps changing.
            final int index = i;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeTab(index);
                }
            });

            for(int a=0;a<v.getChildCount();a++){
                View c = v.getChildAt(a);
                if(c instanceof TextView){
                    ((TextView) c).setTypeface(opensans);
                }
            }
            i++;
        }
    }

    /**
     * Tab 3 only shows the browser dialog and changes neither currentTab nor the highlight.
     * Otherwise the chosen tab's text and icons turn primary and the rest grey; -1 greys all of
     * them.
     */
    public void changeTab(final int tab){
        if(tab == 3){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Leaving App");
            builder.setMessage("Island News will open in your browser");
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // Falls back to island id "1" when none is stored.
                    String islandId = getSharedPreferences(Keys.PREF,MODE_PRIVATE).getString(Keys.ISLANDID,"1");
                    i.setData(Uri.parse("https://www.islandnews.example/news/"+islandId));
                    // Skipping startActivity when no app can handle the link avoids an
                    // ActivityNotFoundException.
                    if(getPackageManager().resolveActivity(i, 0) != null) {
                        startActivity(i);
                    }
                }
            });
            builder.setNeutralButton("Cancel", null);
            builder.show();
            return;
        }


        // Set before loadTab, which reads it.
        currentTab = tab;
        for (int i = 0; i < tabs.length; i++) {
            ViewGroup v = tabs[i];
            for (int x = 0; x < v.getChildCount(); x++) {
                View c = v.getChildAt(x);
                // The pending badge keeps its own colors.
                if (c.getId() == R.id.buddyCount) {
                    continue;
                }
                if (c instanceof TextView) {
                    TextView tv = (TextView) c;
                    tv.setTextColor(getResources().getColor(tab == i ? R.color.colorPrimary : R.color.tabgrey));
                }
                else if(c instanceof ImageView){
                    ImageView iv = (ImageView) c;
                    iv.setColorFilter(getResources().getColor(tab == i ? R.color.colorPrimary : R.color.tabgrey));
                }
            }
        }
        loadTab();
    }


    public void loadTab(){
            // Tab 0 opens the card (4), tab 1 the buddy list (3), tab 2 the island (7), each only
            // if not already shown; -1 opens nothing.
            if(currentTab == 0 && currentFrag != 4){
                openCard();
            }


        if(currentTab == 1 && currentFrag != 3){
            openBuddies();
        }

        if(currentTab == 2 && currentFrag != 7){
            myIsland();
        }
    }

    /**
     * Shows search because search() reloads the buddy list while currentFrag is 3, and reloads the
     * drawer to refresh the pending-request badge.
     */
    public void openBuddies(){
        showSearch();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(getCurrentFragment());
        ft.add(R.id.frame,buddyFragment);
        ft.commitNow();
        loadDraw();
        currentFrag = 3;
    }

    @Override
    public void buddyRemoved() {
        // Runs openBuddies again, which also reloads the drawer and the pending count.
        openBuddies();
    }

    @Override
    public void openEventFromBuddy(EventOffer offer) {
        openEventOfferFromBusiness(offer);
    }

    @Override
    public void viewBuddy(Buddy b) {
        toolbar.getMenu().clear();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(getCurrentFragment());
        ft.add(R.id.frame,viewBuddyFragment);
        ft.commitNow();
        viewBuddyFragment.setBuddy(b);
        currentFrag = 6;
    }

    public void myIsland(){
        toolbar.getMenu().clear();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(getCurrentFragment());
        ft.add(R.id.frame,islandFragment);
        ft.commitNow();
        currentFrag = 7;
    }

    @Override
    public void viewCategory(IslandCategory category) {
        toolbar.getMenu().clear();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(getCurrentFragment());
        ft.add(R.id.frame,categoryFragment);
        ft.commitNow();
        // Null re-applies the category the fragment already holds; back from a business page uses
        // this.
        if(category != null){
            categoryFragment.setIslandCategory(category);
        }
        else{
            categoryFragment.setIslandCategory(categoryFragment.islandCategory);
        }

        currentFrag = 8;
    }

    @Override
    public void viewBusiness(Business b) {
        toolbar.getMenu().clear();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(getCurrentFragment());
        ft.add(R.id.frame,businessFragment);
        ft.commitNow();
        businessFragment.setBusiness(b);
        currentFrag = 9;
    }

    @Override
    public void viewBusinessFromEvent(Business b) {
        viewBusiness(b);
    }

    @Override
    public void openEventOfferFromBusiness(EventOffer eventOffer) {
        viewEvent(eventOffer);
    }

    public void openCard(){
        toolbar.getMenu().clear();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(getCurrentFragment());
        ft.add(R.id.frame,yigaFragment);
        ft.commitNow();
        currentFrag = 4;
    }

    @Override
    public void changePic() {
        toolbar.getMenu().clear();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(getCurrentFragment());
        ft.add(R.id.frame,changePicFragment);
        ft.commitNow();
        changePicFragment.reloadImage(this);
        currentFrag = 5;
    }

    @Override
    public void changedPicture(final boolean wasSet) {
        // Posted to the UI thread so callers on any thread can use it; the card is reloaded before
        // it is shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                yigaFragment.reload();
                openCard();
                if(wasSet){
                    Toast.makeText(MainActivity.this, "Picture has been set",Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Drawer list adapter: the selected position is shown in the primary color, the "Events on
     * today" entry (id -2) in red otherwise, and the rest in black.
     */
    class NavAdapter extends BaseAdapter{
        ArrayList<Category> categories;
        LayoutInflater inflater;
        Context context;

        /**
         * Defaults to position 1, where loadDraw puts "All Categories".
         */
        int selected = 1;

        public NavAdapter(Context c,ArrayList<Category> categories){
            this.categories = categories;
            this.context = c;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Category getItem(int i) {
            if(categories==null){
                return null;
            }
            return categories.get(i);
        }

        public void update(ArrayList<Category> cs){
            categories = cs;
            notifyDataSetChanged();
        }

        public void selected(int select){
            this.selected = select;
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int i) {
            // Returns position minus one, not the category id; position 1 gives 0 and position 0
            // gives -1.
            return i-1;
        }


        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A row is inflated, given its holder and set in the font only when no recycled view
            // is passed in; recycled rows reuse the holder stored in their tag.
            if(view == null){
                view = inflater.inflate(R.layout.nav_adapter,null);
                ViewHolder vh = new ViewHolder();
                vh.name = view.findViewById(R.id.nav_name);
                vh.count = view.findViewById(R.id.nav_count);

                vh.name.setTypeface(opensans);
                vh.count.setTypeface(opensans);

                view.setTag(vh);
            }
            ViewHolder vh = (ViewHolder) view.getTag();

            Category cat = categories.get(i);

            // The selection color takes priority over the red of the -2 entry.
            if (i==selected){
                vh.name.setTextColor(getResources().getColor(R.color.colorPrimary));
                vh.count.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
            else{

                if (cat.getId() == -2){
                    vh.name.setTextColor(Color.RED);
                    vh.count.setTextColor(Color.RED);
                }
                else{
                    vh.name.setTextColor(Color.BLACK);
                    vh.count.setTextColor(Color.BLACK);
                }
            }

            vh.name.setText(cat.getName());
            // Built as a string because setText with an int would be read as a resource id.
            vh.count.setText(""+cat.getCount());
            return view;
        }

        class ViewHolder{
            public TextView name,count;
        }


    }

    @Override
    public void showAttendingUsing(){
        // Set before openMain so it clears the toolbar and highlights tab 1 instead of showing
        // search.
        showUsing = true;
        openMain();
        eventsFragment.reload(this);
    }

    /**
     * Un-highlights every tab and leaves attending mode; reloading is optional because
     * categoryChanged and changeDate update the events list themselves.
     */
    public void stopShowUsing(boolean reload){
        changeTab(-1);
        showUsing = false;
        if(reload){
            eventsFragment.reload(this);
        }

    }

    @Override
    public boolean shouldShowUsing(){
        return showUsing;
    }

    /**
     * Maps each currentFrag code to its shared instance; any value outside 0 to 9 gives null.
     */
    public Fragment getCurrentFragment(){
        if(currentFrag == 0){
            return eventsFragment;
        }
        if(currentFrag == 1){
            return viewEventFragment;
        }
        if(currentFrag == 2){
            return calendarFragment;
        }
        if(currentFrag == 3){
            return buddyFragment;
        }
        if(currentFrag == 4){
            return yigaFragment;
        }
        if(currentFrag == 5){
            return changePicFragment;
        }
        if(currentFrag == 6){
            return viewBuddyFragment;
        }
        if(currentFrag == 7){
            return islandFragment;
        }
        if(currentFrag == 8){
            return categoryFragment;
        }
        if(currentFrag == 9){
            return businessFragment;
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // On the events list, back leaves attending mode and reloads if it is active, and
        // otherwise gets the default back handling.
        if(currentFrag == 0){
            if(showUsing){
                stopShowUsing(true);
            }
            else{
                super.onBackPressed();
            }

        }
        else if(currentFrag == 6){
            // A buddy's page returns to the buddy list, a business to its island category, and a
            // category to the island; every other screen returns to the events list.
            openBuddies();
        }
        else if(currentFrag == 9) {
            viewCategory(null);
        }
        else if(currentFrag == 8){
            myIsland();
        }
        else{
            openMain();
        }
    }
}
