/*
 * Shows nearby people as a swipeable card stack, fetches them from the backend in a background
 * loader and records each left or right swipe as a "no" or "yes" review. A Google API client
 * streams the device location into Me preferences. The loader reads that location back as the
 * search centre, together with filter values from the saved Settings. The static alreadyCalled
 * flag gates the loads started on view creation, on becoming visible and on refresh, so only one
 * of them runs at a time, and onLoadFinished clears it. The loader is handed the card view,
 * adapter, status text and buttons, so its deliverResult fills the stack and shows the controls
 * itself, while clicking a card opens DetailActivity2 with that person's fields as extras.
 */
package prirato.zdarma.matcher.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import im.delight.android.location.SimpleLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import prirato.zdarma.matcher.R;
import prirato.zdarma.matcher.activities.DetailActivity2;
import prirato.zdarma.matcher.internals.CardStackView;
import prirato.zdarma.matcher.internals.SwipeDirection;
import prirato.zdarma.matcher.models.People;
import prirato.zdarma.matcher.models.Settings;
import prirato.zdarma.matcher.requests.ReviewRequest;
import prirato.zdarma.matcher.utils.CheckNetwork;
import prirato.zdarma.matcher.utils.Me;

/**
 * Acts as its own pull-to-refresh listener, loader callbacks, location listener and Google API
 * connection callbacks, so all of these events land on this one instance.
 */
public class PeopleFragment2 extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<ArrayList<People>>, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private Me me;
    /**
     * Has the same value, 199, as REQUEST_LOCATION below, so a permission result carrying 199
     * cannot tell the two apart.
     */
    static final int MY_PERMISSIONS_ACCESS_FINE_LOCATION = 199;
    private View rootView;
    SwipeRefreshLayout swipeLayout;
    private CardStackView cardStackView;
    private CardItemAdapter adapter;
    private SimpleLocation location;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest locationRequest;
    private GoogleApiClient googleApiClient;
    private LocationManager locationManager;
    private Context context;
    private LocationCallback locationCallback;
    /**
     * Static, so it is shared by every instance of this fragment and outlives view recreation; it
     * is true from the moment a load is started until onLoadFinished resets it.
     */
    public static Boolean alreadyCalled = false;
    private boolean mIsVisibleToUser;
    RecyclerView rv;
    private TextView status;
    public static int pos;
    public ImageButton buttonNo;
    public ImageButton buttonYes;
    protected static final String TAG = "LocationOnOff";
    static final int REQUEST_LOCATION = 199;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Rebuilt on every view creation, so the location listeners below always write through the
        // instance made by the latest onCreateView.
        me = new Me(getActivity());

        // The inflated view is kept in a field, so inflation, building the API client and the
        // first load happen once per fragment instance, while setup and the button listeners below
        // run again each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_people2, container, false);
            buildGoogleApiClient();
            if(!alreadyCalled) {
                alreadyCalled = true;
                // If the loader is already started, onContentChanged triggers a load at once;
                // otherwise it only raises the content-changed flag, which
                // AppListLoader.onStartLoading consumes when the loader starts.
                getLoaderManager().initLoader(0, null, this).onContentChanged();
            }
            else
            {
                Log.d("HUH","already called");
            }
        }

        // Called on every onCreateView, so cardStackView is looked up again in the cached view and
        // its event listener is replaced.
        setup();

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            // The permission is requested only when no rationale is due; if the system says a
            // rationale should be shown, nothing is requested here.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)){
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_ACCESS_FINE_LOCATION);
            }
        }

        buttonNo = rootView.findViewById(R.id.buttonNo);
        buttonYes = rootView.findViewById(R.id.buttonYes);
        status = rootView.findViewById(R.id.status_text);

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(adapter!=null && adapter.getCount()!=0) {
                    // Pushes the top card 8000 px to the left, far past the screen edge, so the
                    // stack completes it as a left swipe. The adapter check stops a swipe when
                    // there is no adapter or no cards.
                    cardStackView.swipe(new Point(-8000, 0), SwipeDirection.Left);
                }

            }
        });

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(adapter!=null && adapter.getCount()!=0) {
                    // Mirror of the No button: +8000 px on x completes a right swipe, which
                    // onCardSwiped turns into a "yes" review.
                    cardStackView.swipe(new Point(8000, 0), SwipeDirection.Right);
                }

            }
        });

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        mIsVisibleToUser = isVisibleToUser;

        // Runs when the fragment is hidden, or when it has no context yet because this can be
        // called before attachment; without a context nothing is done.
        if(!mIsVisibleToUser || getContext()==null){
            if(getContext()!=null){
               Me me = new Me(getContext());

               // If Me reports the stored flag, the guard is cleared and loader 0 is destroyed, so
               // the next time the page becomes visible initLoader builds a new loader instead of
               // reusing the old one.
               if(me.loadCalledP()){
                    alreadyCalled = false;
                    getLoaderManager().destroyLoader(0);
                }
            }
        }
        else{

            if(getContext()!=null) {


                Me me = new Me(getActivity());
                me.loadId();

                // Shows the loading text until deliverResult clears it or replaces it with a
                // no-results message.
                status.setText(R.string.loading_cards2);

                if (!alreadyCalled) {
                    alreadyCalled = true;

                    if(cardStackView!=null) {
                        // The stack stays hidden until deliverResult makes it visible again after
                        // its one second delay.
                        cardStackView.setVisibility(View.GONE);
                    }

                    // A load needs either fine or coarse location; the request is made only when
                    // both are denied.
                    if ((ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED)) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                0);
                        // The guard is released because no load was started, so the next
                        // visibility change or refresh can try again once permission is granted.
                        alreadyCalled = false;
                    } else {
                        // initLoader returns the existing loader 0 if there is one, and forceLoad
                        // makes it fetch again even if it already holds data.
                        getLoaderManager().initLoader(0, null, this).forceLoad();
                    }

                } else {
                    Log.d("HUH", "already called");
                }
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        Log.d(TAG,"Connection established. Fetching location ..");

        // Asks for a fix every second, and no faster, at balanced power accuracy; the client calls
        // this method only after connect() succeeds.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000); // Update location every second

        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)){
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_ACCESS_FINE_LOCATION);
            }
        }
        else{

            // The fragment itself is registered here, and a second, anonymous listener below saves
            // the same values to the same preferences.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {

                    double wayLatitude = location.getLatitude();
                    double wayLongitude = location.getLongitude();

                    // A reading of exactly (0, 0) is treated as no fix, and the fixed fallback
                    // coordinates (50.0, 14.4) are stored instead; AppListLoader applies the same
                    // fallback when a stored value is 0.
                    if(wayLatitude==0 && wayLongitude==0){
                        me.saveLatitude((float)50.0);
                        me.saveLongtitude((float)14.4);
                    }else{
                        me.saveLatitude((float)wayLatitude);
                        me.saveLongtitude((float)wayLongitude);
                    }

                }
            });


        }

    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG,"GoogleApiClient connection has been suspend");
        // Reconnects at once, and onConnected will register the location updates again.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG,"GoogleApiClient connection has failed");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Getting latitude of the current location
        double lat = location.getLatitude();
        // Getting longitude of the current location
        double lon = location.getLongitude();

        // Same rule as the anonymous listener: exactly (0, 0) stores the fallback (50.0, 14.4),
        // and any other fix is stored cast to float for the Me setters.
        if(lat==0 && lon==0){
            me.saveLatitude((float)50.0);
            me.saveLongtitude((float)14.4);
        }else{
            me.saveLatitude((float)lat);
            me.saveLongtitude((float)lon);
        }

    }

    /**
     * connect() returns at once; location updates begin only when onConnected runs, and
     * onConnectionFailed only logs, so after a failed connection no location is saved.
     */
    public synchronized void buildGoogleApiClient(){
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(PeopleFragment2.this)
                .addOnConnectionFailedListener(PeopleFragment2.this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    private void makeToast(final String s) {

        try {
            // Toasts must be shown on the UI thread; if the fragment has no activity,
            // getActivity() is null and the resulting exception is caught and printed.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(),s,Toast.LENGTH_SHORT).show();
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onRefresh() {

        Me me = new Me(getActivity());
        me.loadId();

        // Only one fetch at a time: while a load is running, a pull to refresh only logs.
        // forceLoad refetches even when loader 0 already exists.
        if(!alreadyCalled) {
            alreadyCalled = true;
            getLoaderManager().initLoader(0, null, this).forceLoad();
        }
        else
        {
            Log.d("HUH","already called");
        }


    }

    @Override
    public Loader<ArrayList<People>> onCreateLoader(int id, Bundle args) {

        Me me = new Me(getActivity());
        String _id = me.loadId();

        // A new adapter is bound to the current card view for each loader created; the loader
        // keeps this same instance and fills it in deliverResult.
        adapter = new CardItemAdapter(getActivity(),cardStackView);

        // The managed loader; onLoadFinished builds a second AppListLoader of its own.
        return new AppListLoader(getActivity(), _id,cardStackView,adapter,status,buttonNo,buttonYes);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<People>> loader, ArrayList<People> data) {
        // The guard is cleared first, so the next visibility change or refresh can start a load
        // even if the code below throws.
        alreadyCalled = false;
        try{

            Me me = new Me(getActivity());
            String _id = me.loadId();

            adapter = new CardItemAdapter(getActivity(),cardStackView);
            // This loader is not registered with the LoaderManager. It runs its own background
            // fetch, and its deliverResult adds the new results to the adapter made just above and
            // sets that adapter on the stack.
            AppListLoader appListLoader = new AppListLoader(getActivity(), _id,cardStackView,adapter,status,buttonNo,buttonYes);
            appListLoader.forceLoad();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<People>> loader) {


    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnecting also removes the location listeners that onConnected registered.
        if (googleApiClient != null) googleApiClient.disconnect();
    }

    private void setup() {

        // Must run after rootView is inflated, because the click and swipe handlers below rely on
        // this view lookup.
        cardStackView = rootView.findViewById(R.id.activity_main_card_stack_view);
        cardStackView.setCardEventListener(new CardStackView.CardEventListener() {
            @Override
            public void onCardDragging(float percentX, float percentY) {
                Log.d("CardStackView", "onCardDragging");
            }

            @Override
            public void onCardSwiped(SwipeDirection direction) {
                Log.d("CardStackView", "onCardSwiped: " + direction.toString());
                Log.d("CardStackView", "topIndex: " + cardStackView.getTopIndex());

                try {
                    // By the time this runs the top index has already moved past the swiped card,
                    // so the card is at topIndex - 1; for example, the first swipe gives topIndex
                    // 1 and item 0.
                    People people = adapter.getItem(cardStackView.getTopIndex() - 1);
                    Log.d("CardStackView", "peopel: " + people.getFirst_name());

                    // Matches on the enum's name as text. Left sends "no", Right sends "yes", and
                    // Top or any other direction sends nothing.
                    switch (direction.toString()) {
                        case "Left":
                            new ReviewRequest(getActivity(),
                                    new Me(getContext()).loadMe().get_id(),
                                    people.get_id(),
                                    "no").makeRequest();

                            // Equal counts mean the card just swiped was the last one, e.g. 5
                            // cards and topIndex 5, so the empty-stack message replaces the
                            // status.
                            if (adapter.getCount()==cardStackView.getTopIndex()) {

                                status.setText(R.string.no_people);
                            }

                            break;
                        case "Top":

                            break;
                        case "Right":
                            new ReviewRequest(getActivity(),
                                    new Me(getContext()).loadMe().get_id(),
                                    people.get_id(),
                                    "yes").makeRequest();

                            if (adapter.getCount()==cardStackView.getTopIndex()) {

                                status.setText(R.string.no_people);
                            }
                            break;
                        default:
                            break;
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onCardReversed() {
                Log.d("CardStackView", "onCardReversed");
            }

            @Override
            public void onCardMovedToOrigin() {
                Log.d("CardStackView", "onCardMovedToOrigin");

            }

            @Override
            public void onCardClicked(int index) {
                Log.d("CardStackView", "onCardClicked: " + index);

                try {
                    // Any failure, such as an index outside the adapter, is caught and printed,
                    // and no activity is opened.
                    People people = adapter.getItem(index);
                    Intent intent = new Intent(getContext(), DetailActivity2.class);

                    // Every extra key is the DetailActivity2 class name plus a field suffix, so
                    // the detail screen must read the same keys.
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.name", people.getFirst_name());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.picture", people.getPicture());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.picture1", people.getPicture1());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.picture2", people.getPicture2());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.picture3", people.getPicture3());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.picture4", people.getPicture4());

                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.birthday",people.getUser_birthday());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.about",people.getAbout());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.id", people.get_id());

                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.education", people.getEducation());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.online", people.getOnline());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.work", people.getWork());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.hobbies", people.getHobbies());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.gender", people.getGender());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.location", people.getLocation());
                    intent.putExtra("prirato.zdarma.matcher.DetailActivity2.latitude", people.getLatitude());

                    getContext().startActivity(intent);
                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Builds an adapter for the current card view and fills it with the given list in one step.
     */
    private CardItemAdapter createAdapter(List<People> list) {
        CardItemAdapter adapter = new CardItemAdapter(getActivity(), cardStackView);
        adapter.addAll(list);
        return adapter;
    }

    /**
     * Returns false from supportsPredictiveItemAnimations, which switches off predictive item
     * animations for any RecyclerView using this manager.
     */
    private static class LinearCustomManager extends LinearLayoutManager {

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }

        public LinearCustomManager(Context context) {
            super(context);
        }

        public LinearCustomManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public LinearCustomManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }
    }

    /**
     * Static, so it holds no hidden reference to the fragment. Everything it updates (card view,
     * adapter, status text, buttons) is passed in through the constructor and used on the main
     * thread in deliverResult.
     */
    public static class AppListLoader extends AsyncTaskLoader<ArrayList<People>> {

        private String id;
        /**
         * A single list is kept per loader and cleared before each parse, so a loader that runs
         * again returns the same list object with new contents.
         */
        private ArrayList<People> the_list;
        private Activity context;
        private CardStackView cardStackView;
        private CardItemAdapter adapter;
        private TextView statusView;
        private ImageButton buttonNo;
        private ImageButton buttonYes;

        public AppListLoader(Activity context, String id, CardStackView cardStackView,CardItemAdapter adapter,TextView status
        ,ImageButton buttonNo, ImageButton buttonYes) {
            super(context);
            this.id = id;
            the_list = new ArrayList<>();
            this.context = context;
            this.cardStackView = cardStackView;
            this.adapter = adapter;
            this.statusView = status;
            this.buttonNo = buttonNo;
            this.buttonYes = buttonYes;
        }

        @Override
        protected void onStartLoading() {
            // Starting or restarting the loader does not fetch by itself; a load runs only if
            // onContentChanged was called earlier or forceLoad is called.
            if (takeContentChanged())
            forceLoad();
        }

        /**
         * Handles a request to stop the Loader.
         */
        @Override
        protected void onStopLoading()
        {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        @Override
        public ArrayList<People> loadInBackground() {

            // Returns null without a network, and deliverResult then leaves the cards and buttons
            // unchanged.
            if (!CheckNetwork.isNetworkAvailable(context)) {
                return null;
            }
            else{

                // Stays an empty form body if building the JSON below throws, and the request is
                // then sent without any filters or location.
                RequestBody body = new FormBody.Builder().build();

                try {

                    Me me = new Me(context);

                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("_id", this.id);

                    // A stored 0 is read as no location and replaced by the fallback coordinates,
                    // the same values the location listeners store for a (0, 0) fix.
                    if(me.loadLatitude()!=0)
                    jsonBody.put("lat", me.loadLatitude());
                    else
                        jsonBody.put("lat", 50);

                    if(me.loadLongtitude()!=0)
                        jsonBody.put("long", me.loadLongtitude());
                    else
                        jsonBody.put("long", 14.4);

                    // Relies on loadMe() returning the signed-in profile; if it returns null, the
                    // exception is caught below and the empty body is used.
                    jsonBody.put("birthday",me.loadMe().getUser_birthday());

                    Settings settings = me.loadSettings();

                    if(settings!=null) {

                        // Gender is sent only when exactly one box is ticked: men only gives
                        // "male", women only gives "female", and both or neither sends no gender
                        // key.
                        if((settings.getMen() && !settings.getWomen())){
                            jsonBody.put("gender","male");
                        }

                        if(settings.getLanguage()!=null && !settings.getLanguage().equals("--")){
                            jsonBody.put("locale",settings.getLanguage());
                        }

                        if((!settings.getMen() && settings.getWomen())){
                            jsonBody.put("gender","female");
                        }

                        // 15 to 80 is treated as the unfiltered default; any other range, e.g. 18
                        // to 30, sends age=true with both bounds.
                        if(settings.getAgeTop()!=80 || settings.getAgeDown()!=15){
                            jsonBody.put("age",true);
                            jsonBody.put("ageTop",settings.getAgeTop());
                            jsonBody.put("ageDown",settings.getAgeDown());
                        }

                        // 0 to 1000 is treated as no distance filter. Otherwise the settings
                        // values are multiplied by 1000 before sending, so 50 is sent as 50000.
                        if(settings.getDistanceTop()!=1000 || settings.getDistanceDown()!=0){
                            jsonBody.put("distanceTop",settings.getDistanceTop()*1000);
                            jsonBody.put("distanceDown",settings.getDistanceDown()*1000);
                        }

                    }


                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    body = RequestBody.create(JSON, jsonBody.toString());

                }
                catch (Exception e){
                    e.printStackTrace();
                }


                OkHttpClient client = new OkHttpClient();

                // post(body) replaces the empty body given to method(...), so the JSON body (or
                // the empty form body) is what is sent. The user id goes both in the query string
                // and in the JSON.
                Request request = new Request.Builder().addHeader("Authorization",
                        new Me(context).loadToken())
                        .method("POST",
                                RequestBody.create(null, new byte[0])).post(body)
                        .url("https://backend.example/api/user/relate2?_id=" + id)
                        .build();

                try {
                    Response response = client.newCall(request).execute();
                    // If the response body is not a JSON array, for example an error object, a
                    // JSONException is thrown and the method returns null.
                    JSONArray array = new JSONArray(response.body().string());

                    the_list.clear();

                    for (int i = 0; i < array.length(); i++) {

                        JSONObject obj = array.getJSONObject(i);

                        // "_id" is read without a has() check, so one entry without it throws and
                        // makes the whole load return null; the other string fields fall back to
                        // "" when absent.
                        String _id = obj.getString("_id");
                        String about = (obj.has("about")) ? obj.getString("about") : "";
                        String first_name = (obj.has("first_name")) ? obj.getString("first_name") : "";
                        String picture = (obj.has("picture")) ? obj.getString("picture") : "";
                        String picture1 = (obj.has("picture1")) ? obj.getString("picture1") : "";
                        String picture2 = (obj.has("picture2")) ? obj.getString("picture2") : "";
                        String picture3 = (obj.has("picture3")) ? obj.getString("picture3") : "";
                        String picture4 = (obj.has("picture4")) ? obj.getString("picture4") : "";
                        String email = (obj.has("email")) ? obj.getString("email") : "";
                        String birthday = (obj.has("birthday")) ? obj.getString("birthday") : "";
                        String startDate = (obj.has("startDate")) ? obj.getString("startDate") : "";
                        String endDate = (obj.has("endDate")) ? obj.getString("endDate") : "";
                        String startDateSearch = (obj.has("startDateSearch"))?obj.getString("startDateSearch"):"";
                        String endDateSearch = (obj.has("endDateSearch"))?obj.getString("endDateSearch"):"";
                        String location = (obj.has("location"))?obj.getString("location"):"";
                        String search = (obj.has("search"))?obj.getString("search"):"";
                        String androidID = (obj.has("androidID"))?obj.getString("androidID"):"";
                        String iosID = (obj.has("iosID"))?obj.getString("iosID"):"";
                        String latitude = (obj.has("lat"))?obj.getString("lat"):"";
                        String payableAndroid = (obj.has("payableAndroid"))?obj.getString("payableAndroid"):"";
                        int paytimeAndroid = (obj.has("paytimeAndroid"))?obj.getInt("paytimeAndroid"):0;
                        // A missing vip field defaults to "1" rather than to the empty string used
                        // for the other string fields.
                        String vip = (obj.has("vip"))?obj.getString("vip"):"1";
                        String education = (obj.has("education"))?obj.getString("education"):"";
                        String work = (obj.has("work"))?obj.getString("work"):"";
                        String hobbies = (obj.has("hobbies"))?obj.getString("hobbies"):"";
                        String online = (obj.has("online"))?obj.getString("online"):"";
                        int distance = (obj.has("distance"))?obj.getInt("distance"):0;
                        int number1 = (obj.has("number1"))?obj.getInt("number1"):0;
                        int number2 = (obj.has("number2"))?obj.getInt("number2"):0;
                        int number3 = (obj.has("number3"))?obj.getInt("number3"):0;

                        String gender = (obj.has("gender"))?obj.getString("gender"):"";
                        // Only the exact string "male" is true; a missing or empty gender gives
                        // false.
                        Boolean isMale = gender.equals("male");

                        // When "message" exists, its inner object must contain all three keys
                        // message, seen and time, or the JSONException discards the whole result.
                        String message = (obj.has("message"))?obj.getJSONObject("message").getString("message"):"";
                        String seen = (obj.has("message"))?obj.getJSONObject("message").getString("seen"):"";
                        String time = (obj.has("message"))?obj.getJSONObject("message").getString("time"):"";

                        // parseBoolean is true only for "true" in any letter case, so a missing
                        // message gives false.
                        Boolean messageSeen = Boolean.parseBoolean(seen);

                        List<String> block = new ArrayList<String>();

                        if(obj.has("block")) {
                            JSONArray arr = obj.getJSONArray("block");
                            for (int k = 0; k < arr.length(); k++) {
                                block.add(arr.getString(k));
                            }
                        }

                        People people = new People(_id,about,first_name,picture,picture1,picture2,picture3,picture4, email,birthday,education,work,hobbies,location,  androidID, iosID, vip,
                                latitude,search,
                                startDate, endDate,
                                startDateSearch,endDateSearch,block, online,isMale,payableAndroid,paytimeAndroid,this.context);

                        people.setMessage(message);
                        people.setMessageSeen(messageSeen);
                        people.setTime(time);
                        // Integer division, so the distance in metres from the response becomes
                        // whole units of 1000, rounded down: 2500 becomes 2 and 999 becomes 0.
                        people.setDistance(distance/1000);

                        people.setNumber1(number1);
                        people.setNumber2(number2);
                        people.setNumber3(number3);


                        this.the_list.add(people);

                    }

                    // Sorts by distance in ascending order, nearest first. Collections.sort is
                    // stable, so people at equal distance keep the order they had in the response.
                    Collections.sort(the_list, new Comparator<People>() {
                        public int compare(People o1, People o2) {

                            int compare = 1;

                            try{
                                int distance1 = o1.getDistance();
                                int distance2 = o2.getDistance();
                                if(distance1>distance2)
                                    return 1;
                                if(distance1<distance2)
                                    return -1;
                                if(distance1==distance2)
                                    return 0;
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            // Reached only if reading a distance threw, in which case the first
                            // person is ranked after the second.
                            return compare;
                        }
                    });

                } catch (JSONException e) {

                    e.printStackTrace();
                    return null;

                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                catch (Exception e){
                    e.printStackTrace();
                    return null;
                }
            }

            // Also reached after a failure while building the request body, because that catch
            // does not return.
            return the_list;  // return data
        }

        @Override
        public void deliverResult(final ArrayList<People> data) {

            // A null result (no network, or a failed request or parse) skips all view updates, but
            // super.deliverResult still passes the null to the listener.
            if (cardStackView != null && adapter!=null && data!=null){

                adapter.addAll(data);

                // The count is captured now because the delayed runnable checks it a second later
                // to pick the empty-state message.
                final int size = data.size();

                cardStackView.setAdapter(adapter);

                // Runs one second later on the main thread; by then the views held here may belong
                // to a view hierarchy that has been replaced.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                      cardStackView.setVisibility(View.VISIBLE);
                      buttonNo.setVisibility(View.VISIBLE);
                      buttonYes.setVisibility(View.VISIBLE);
                      statusView.setText("");

                      if (size == 0){

                          Me me = new Me(context);

                          // Both stored coordinates still at 0 means no location fix was ever
                          // saved, so a different empty message is shown than for a search that
                          // found nobody.
                          if(me.loadLatitude()==0 && me.loadLongtitude()==0) {
                              statusView.setText(R.string.no_people_first);
                          }
                          else{
                              statusView.setText(R.string.no_people);
                          }

                          buttonNo.setVisibility(View.GONE);
                          buttonYes.setVisibility(View.GONE);
                          // show no results hint
                      }
                    }
                }, 1000);
            }

            // For a loader registered with the LoaderManager this leads to onLoadFinished; a
            // loader made directly in onLoadFinished has no listener, so the call adds nothing
            // more.
            super.deliverResult(data);
        }
    }


}
