/*
 * Background thread that builds the data model for one feed and stores it on disk, where
 * CacheThreadDisk later reads it. run picks a model class from the type string and passes it the
 * url and context. It serializes the result to the files directory under the key, then reports the
 * model or any exception to an OnNetworkCacheReadyListener. Reporting happens only when the thread
 * was created with runCallback true. Cache passes false when it refreshes a feed it has already
 * served from disk, so that run only updates the stored copy.
 */
package com.zalralor.cache;

import android.content.Context;

import com.zalralor.events.OnNetworkCacheReadyListener;
import com.zalralor.helpers.FileSystemAccessor;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.models.AttendeesDataModel;
import com.zalralor.models.BadgesDataModel;
import com.zalralor.models.BadgesPreviewDataModel;
import com.zalralor.models.CategoriesDataModel;
import com.zalralor.models.CommentsDataModel;
import com.zalralor.models.DiscographyDataModel;
import com.zalralor.models.ExtrasDataModel;
import com.zalralor.models.FavoritesDataModel;
import com.zalralor.models.FeaturesDataModel;
import com.zalralor.models.FriendsDataModel;
import com.zalralor.models.GeoLocationsDataModel;
import com.zalralor.models.HomePhotosDataModel;
import com.zalralor.models.ItemsDataModel;
import com.zalralor.models.LivestreamDataModel;
import com.zalralor.models.LocationsDataModel;
import com.zalralor.models.MenusDataModel;
import com.zalralor.models.MenusItemDataModel;
import com.zalralor.models.MenusSectionDataModel;
import com.zalralor.models.MessagesDataModel;
import com.zalralor.models.MusicDataModel;
import com.zalralor.models.NewsDataModel;
import com.zalralor.models.PhotosDataModel;
import com.zalralor.models.PlaylistDataModel;
import com.zalralor.models.ProfilesDataModel;
import com.zalralor.models.RecentActivityDataModel;
import com.zalralor.models.StoreDataModel;
import com.zalralor.models.TopUserPreviewDataModel;
import com.zalralor.models.TopUsersDataModel;
import com.zalralor.models.TourDataModel;
import com.zalralor.models.TourGoingUsersDataModel;
import com.zalralor.models.TourPhotosDataModel;
import com.zalralor.models.UpdatesDataModel;
import com.zalralor.models.UserProfileDataModel;
import com.zalralor.models.UstreamDataModel;
import com.zalralor.models.VideosDataModel;

public class CacheThreadNetwork extends Thread {
	public static final String TAG = CacheThreadNetwork.class.getName();
	private Context context;
	private String url;
	private String type;
	/**
	 * Cache supplies a listener that forwards to the waiting OnDataReadyListener and removes this
	 * thread from its table of running network threads.
	 */
	private OnNetworkCacheReadyListener callback;
	/**
	 * Held as a field, so repeated runs of the same instance overwrite it; Cache calls run
	 * directly on its own thread when a thread for the key is already registered.
	 */
	private Object dataModel;
	private Integer key;
	private boolean submitCallback;
	
	public CacheThreadNetwork(String feedUrl, Context context, String type, OnNetworkCacheReadyListener callback, Integer key, boolean runCallback) {
		// The thread name is TAG, an arrow and the type, for example ending in ->Music, which
		// identifies the feed in thread listings.
		super(StringHelper.buildString(TAG,"->",type));
		this.url = feedUrl; 
		this.context = context; 
		this.type = type;
		this.callback = callback;
		this.key = key;
		// False suppresses both onCacheReady and onCacheError; the disk write still happens.
		submitCallback = runCallback;
	}
	
	public void run() {

		String filename;
		boolean putSuccess;
		try {
			// The first matching branch wins. Several types share a model: FanWall and Comments
			// use CommentsDataModel, and Links uses ProfilesDataModel. UserProfile and UserAccount
			// both use UserProfileDataModel, and Features and FeaturesCategories use
			// FeaturesDataModel. A type matching no branch leaves dataModel as it was, which is
			// null on a new instance. Adding a feed type means adding a branch here with its model
			// class.
			if (type.equals("Badges")) {
				dataModel = new BadgesDataModel(this.url, context);
			} else if (type.equals("BadgesPreview")) {
				dataModel = new BadgesPreviewDataModel(this.url,context);
			} else if (type.equals("News")) {								  
				dataModel = new NewsDataModel(this.url,context);
			} else if (type.equals("FanWall") || type.equals("Comments")) {
				dataModel = new CommentsDataModel(this.url,context);
			} else if (type.equals("Videos")) {
				dataModel = new VideosDataModel(this.url,context);
			} else if (type.equals("Discography")) {
				dataModel = new DiscographyDataModel(this.url,context);
			} else if (type.equals("Photos")) {								  
				dataModel = new PhotosDataModel(this.url,context);
			} else if (type.equals("Tour")) {		
				dataModel = new TourDataModel(this.url,context);
			} else if (type.equals("TourPhotos")) {
				dataModel = new TourPhotosDataModel(this.url,context);
			} else if (type.equals("Music") || type.equals("Music")) {
				dataModel = new MusicDataModel(this.url, context);
			} else if (type.equals("Home")) {
				dataModel = new HomePhotosDataModel(this.url,context);
			} else if (type.equals("Store")) {
				dataModel = new StoreDataModel(this.url,context);
			} else if (type.equals("Attendees")) {
				dataModel = new AttendeesDataModel(this.url,context);
			} else if (type.equals("Items")) {
				dataModel = new ItemsDataModel(this.url,context);
			} else if (type.equals("Extras")) {
				dataModel = new ExtrasDataModel(this.url,context);
			} else if (type.equals("Links")) { // Links is a list of profiles
				dataModel = new ProfilesDataModel(this.url,context);
			} else if (type.equals("Ustream")) {
				dataModel = new UstreamDataModel(this.url,context);
			} else if (type.equals("Livestream")) {
				dataModel = new LivestreamDataModel(this.url,context);	
			} else if (type.equals("Categories")) {
				dataModel = new CategoriesDataModel(this.url, context);
			} else if (type.equals("TopUsers")) {
				dataModel = new TopUsersDataModel(this.url, context);
			} else if (type.equals("TopUserPreview")) {
				dataModel = new TopUserPreviewDataModel(this.url, context);
			} else if (type.equals("Playlist")) {
				dataModel = new PlaylistDataModel(this.url, context);
			} else if (type.equals("TourGoingUsers")) {
				dataModel = new TourGoingUsersDataModel(this.url,context);
			} else if (type.equals("Favorites")) {
				dataModel = new FavoritesDataModel(this.url,context);
			} else if (type.equals("Locations")) {
				dataModel = new LocationsDataModel(this.url,context);
			} else if (type.equals("GeoLocations")) {
				dataModel = new GeoLocationsDataModel(this.url,context);
			} else if (type.equals("Menus")) {
				dataModel = new MenusDataModel(this.url,context);
			} else if (type.equals("MenusSection")) {
				dataModel = new MenusSectionDataModel(this.url,context);
			} else if (type.equals("MenusItemPreview")) {
				dataModel = new MenusItemDataModel(this.url,context);
			} else if (type.equals("UserProfile")) {
				dataModel = new UserProfileDataModel(this.url,context);
			} else if (type.equals("UserAccount")) {
				dataModel = new UserProfileDataModel(this.url,context);
			} else if (type.equals("Friends")) {
				dataModel = new FriendsDataModel(this.url,context);
			} else if (type.equals("Features") || type.equals("FeaturesCategories")) {
				dataModel = new FeaturesDataModel(this.url,context);
			} else if (type.equals("Messages")) {
				dataModel = new MessagesDataModel(this.url,context);
			} else if (type.equals("Updates")) {
				dataModel = new UpdatesDataModel(this.url,context);
			} else if (type.equals("RecentActivity")) {
				dataModel = new RecentActivityDataModel(this.url,context);
			} 
				
			// The file name is the key in decimal, matching what CacheThreadDisk and
			// Cache.isOnDisk look for; for a key of 1234 the model lands in <filesDir>/1234.
			filename = String.valueOf(key);			
			putSuccess = FileSystemAccessor.getInstance().putObjectToFile(context, filename, dataModel);
			// A failed write is tried once more with the same name and model; the result of the
			// second try is not checked and does not stop the callback.
			if (!putSuccess) {
				Logger.loge(TAG, StringHelper.buildString("FAILURE PUT TO DISK. retrying for type", " -> ", dataModel.toString()));
				FileSystemAccessor.getInstance().putObjectToFile(context, filename, dataModel);
			}
			// When reporting is on, the listener receives the model even if both writes failed, so
			// callers get data from the network without a disk copy.
			if (callback != null && submitCallback)
				callback.onCacheReady(dataModel, key, url);	
		
		} catch (ClassCastException e) {
			Logger.loge(TAG, StringHelper.buildString("CLASS CAST EXCEPTION for type: ", " -> ", type, "  ", e.getMessage()));
			onException(e);
		} catch (Exception e) {
			Logger.loge(TAG, e.getMessage());	
			onException(e);	
		}
	}
	
	/**
	 * Errors reach the listener under the same runCallback rule as success, so a background
	 * refresh fails silently apart from the log line.
	 */
	private void onException(Exception e) {
		
		if (callback != null && submitCallback)
			callback.onCacheError(e, key, url, type);	
	}	
}
