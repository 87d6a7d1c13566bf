/*
 * Lists nearby check-in venues for a service, foursquare by default, sorted by name, and opens a
 * venue preview on tap. getVenues reads the current location, posts it with the stored token to
 * the configured venues URL on a background thread, and passes the parsed model to onDataReady or
 * a parse failure to onDataError. Those callbacks post venuesReady or error to the handler, which
 * update the adapter and spinner. The venues field holds the same sorted list the adapter copied,
 * so showVenueDetail can index it by the clicked position.
 */
package com.zalralor.NinjaTune;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.LocationHelper;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.VenuesDataModel;
import com.zalralor.views.MoroToast;
import com.zalralor.views.UtilityBar;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VenueList extends AbstractListActivity implements AdapterView.OnItemClickListener
{
    public static final String TAG = VenueList.class.getName();

    private RelativeLayout progress;
    private RelativeLayout emptyView;
    /**
     * Changed only by a non-empty type extra in onCreate; it is also sent as service_type and
     * forwarded to the preview.
     */
    private String serviceType = "foursquare";
    private VenueListAdapter venueAdapter;
    /**
     * Starts empty, is replaced in onDataReady and is sorted in place by venuesReady.
     */
    private ArrayList<DataRow> venues = new ArrayList<DataRow>();
    private VenuesDataModel dataModel;
    private UtilityBar headerBar;
    private String url;
    private LocationHelper locationHelper;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.list_empty_view);
        ViewBuilder.windowBackground(findViewById(R.id.window_container));
        super.initBackground();

        progress = (RelativeLayout) findViewById(R.id.progress_component_large);

        // An empty or missing type extra keeps the foursquare default.
        if(extras != null && !Utils.isEmpty(extras.getString("com.zalralor.application.type"))){
            serviceType = extras.getString("com.zalralor.application.type");
        }

        venueAdapter = new VenueListAdapter(context);
        venueAdapter.setListHasBackground(hasCustomBgImage());
        ViewBuilder.listView(getListView(), venueAdapter, this);

        headerBar = (UtilityBar) findViewById(R.id.header_bar);
        headerBar.setIsHeaderBar(true);
        headerBar.setHeaderTitle(getString(R.string.nearby_places));
        headerBar.configure(null, null, null);

        // Set empty view
        emptyView = (RelativeLayout) findViewById(R.id.container);
        emptyView.setVisibility(View.GONE);
        emptyView.setBackgroundDrawable(ThemeManager.getTransparentDrawable());

        TextView emptyTitle = (TextView) findViewById(R.id.title);
        emptyTitle.setTextColor(ThemeManager.getListTextColorInfo());
        emptyTitle.setText(getString(R.string.no_results));

        TextView emptyBody = (TextView) findViewById(R.id.body);
        emptyBody.setTextColor(ThemeManager.getListTextColorInfo());
        emptyBody.setText(getString(R.string.no_results_found_body_invite));

        findViewById(R.id.post_photo).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.checkin_icon);

        getVenues();
    }

    private void getVenues()
    {
        progress.setVisibility(View.VISIBLE);

        // A new helper per load; its updates are stopped once lat and lon have been read.
        locationHelper = new LocationHelper(context);
        // These are unboxed by Double.toString below, so getLat and getLon must return non-null
        // values.
        Double lat = locationHelper.getLat();
        Double lon = locationHelper.getLon();

        url = confMan.getCheckinLocationsUrl(serviceType, "100");
        final HttpClient httpClient = HttpClient.getInstance(context);
        final PreferenceManager prefMan = new PreferenceManager(context);
        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("username", ""));
        // The token saved in preferences authenticates the request.
        params.add(new BasicNameValuePair("token", prefMan.getStringPreference("token")));
        params.add(new BasicNameValuePair("lat", Double.toString(lat)));
        params.add(new BasicNameValuePair("lon", Double.toString(lon)));
        params.add(new BasicNameValuePair("service_type", serviceType));

        // The request and the parsing run off the UI thread; the thread name only labels it.
        ThreadFactory.newThread(new Runnable(){
            public void run(){
                InputStream is = httpClient.postRequestGetInputStream(url, params);
                try {
                    // Any exception while building the model goes to onDataError, so a bad
                    // response ends in the error toast.
                    VenuesDataModel venuesDataModel = new VenuesDataModel(is);
                    onDataReady(venuesDataModel);
                } catch (Exception e) { onDataError(e); }
            }
        }, StringHelper.buildString(TAG, "->","loadWebView()")).start();

        // Safe to stop right after the thread starts because the coordinates were already copied
        // into params.
        locationHelper.stopLocationUpdates();
    }

    @Override
    protected String getBackgroundImageUrl()
    {
        return confMan.getLocationsBackgroundUrl();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
    {
        showVenueDetail(position);
    }

    @Override
    public void onDataError(Exception e)
    {
        handler.post(error);
    }

    @Override
    public void onDataReady(Object data)
    {

        dataModel = (VenuesDataModel) data;

        // Stored unsorted here; venuesReady sorts it on the handler before the adapter sees it.
        venues = dataModel.getVenues();

        handler.post(venuesReady);

    }

    private Runnable venuesReady = new Runnable()
    {
        public void run()
        {
            // Each row compares on its "name" value, so the sort below orders venues by name.
            for (DataRow row: venues){
                row.setCompareKey("name");
            }

            // Sorting before setVenues keeps adapter positions equal to indices in venues, which
            // showVenueDetail relies on.
            Collections.sort(venues);

            venueAdapter.setVenues(venues);
            emptyView.setVisibility(venues.isEmpty() ? View.VISIBLE : View.GONE);
            progress.setVisibility(View.GONE);
        }
    };

    private Runnable error = new Runnable()
    {
        public void run()
        {
            // Unlike an empty result, a failure shows a toast and leaves the empty panel hidden.
            MoroToast.makeText(context, R.string.error_getting_venues, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
            progress.setVisibility(View.GONE);
        }
    };

    private void showVenueDetail(int position){
        Intent intent = new Intent(context, VenuePreview.class);

         DataRow row = venues.get(position);

         // The row is sent as a key list and a value list, since the DataRow itself is not placed
         // in the intent.
         ArrayList<String> keys = row.getArrayListKeys();
        ArrayList<String> vals = row.getArrayListValues();

        intent.putExtra("com.zalralor.application.keys", keys);
        intent.putExtra("com.zalralor.application.vals", vals);
        intent.putExtra("com.zalralor.application.type", serviceType);

        startActivity(intent);
    }
}
