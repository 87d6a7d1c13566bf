/*
 * Builds one configuration object, caches it in a static field, and serves it to the rest of the
 * app: section routing tables, endpoint URLs, theme colors, custom styles and mailing list flags.
 * The private constructor pairs iPhone controller names with Android activity names and reads
 * endpoint path fragments from string resources. It then loads a configuration model from the
 * bundled plist, the server or a disk cache, and splits that model's tabs into navigation and More
 * sections. It also copies theme colors and background image URLs into the inner Colors and URLs
 * holders. Most URL getters join baseUrl or baseSSLUrl, a path fragment, bandId and the device id
 * with "/" separators, so they rely on construction having finished.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.zalralor.NinjaTune.R;
import com.zalralor.exceptions.AppInitException;
import com.zalralor.models.ConfigurationDataModel;
import com.zalralor.models.DataRow;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Configuration manager to handle the static and dynamic configuration of the app:
 * section mapping, data source URLs, theme colors and mailing list settings.
 */
public class ConfigurationManager {
	public static final String TAG = ConfigurationManager.class.getName();

	/**
	 * Parallel arrays built once when the class initializes: mapSections pairs the element at
	 * index i here with the element at the same index of ANDROID_ACTIVITIES. The two must
	 * therefore keep the same order, and ANDROID_ACTIVITIES must be at least as long.
	 */
	public final static String[] IPHONE_CONTROLLERS = SectionHelper
			.buildControllerArray();
	public final static String[] ANDROID_ACTIVITIES = SectionHelper
			.buildActivityArray();

	// activity_name, resource_id
	public static Hashtable<String, Integer> activity_icons = new Hashtable<String, Integer>();
	// controller key, activity value
	public static Hashtable<String, String> detailControllersToAndroidMap = new Hashtable<String, String>();
	// section_name, resource_id
	public static Hashtable<String, Integer> section_titles = new Hashtable<String, Integer>();

	/**
	 * Category id treated as the top level; getLinksUrl, getLocationsUrl, getMusicUrl and
	 * getNewsUrl leave the category segment out of the URL when given this id.
	 */
	public static final String ROOT_CATEGORY_ID = "0";
	/**
	 * Separator placed between segments by the URL getters that use StringHelper.buildString.
	 */
	public static final String DS = "/";


	private Context context;

	private PreferenceManager prefMan;

	/**
	 * The one cached instance handed out by getConfig; it stays null for as long as construction
	 * keeps failing.
	 */
	private static ConfigurationManager confMan;
	/**
	 * Starts as the model parsed from the static plist and may be replaced by the server or disk
	 * copy in initDynamicConfig; every value copied afterwards comes from whichever model is
	 * current at that point.
	 */
	private ConfigurationDataModel configModel;

	/**
	 * Starts true and decides whether initDynamicConfig calls initData; if it were false, the
	 * section tables, tab rows and mailing list settings would keep their empty defaults.
	 */
	private boolean dynamicTabs = true;
	/**
	 * Copied from the model in initData; 2 is the only value for which launcher data is kept, and
	 * getTier may overwrite this field with debugTier.
	 */
	private int tier;
	private String appName;
	private String roadieLink;
	private String bandId;

	private String extrasId;

	/**
	 * Filled from TelephonyManager in the constructor before the config is loaded, because most
	 * URLs below embed it, the dynamic config URL included.
	 */
	private String deviceId = "";

	/**
	 * Override read by getTier; -1, or any value other than 0, 1 or 2, leaves the tier from the
	 * config in effect.
	 */
	private int debugTier = -1;
	/**
	 * Filled by mapSections from the two parallel arrays; initData uses it to turn each tab's
	 * kTabController value into a section key.
	 */
	private Hashtable<String, String> iphoneToAndroidSectionMap = new Hashtable<String, String>();
	private Hashtable<String, String> androidToIPhoneSectionMap = new Hashtable<String, String>();

	/**
	 * These three tables map a section key to the tab's display name; navSections also receives
	 * the More entry when there are more than five tabs.
	 */
	private Hashtable<String, String> allSections = new Hashtable<String, String>();
	private Hashtable<String, String> navSections = new Hashtable<String, String>();
	private Hashtable<String, String> moreSections = new Hashtable<String, String>();
	
	/**
	 * Section keys in tab order, kept alongside navSections and moreSections because a Hashtable
	 * keeps no order.
	 */
	private ArrayList<String> navSectionNames = new ArrayList<String>();
	private ArrayList<String> moreSectionNames = new ArrayList<String>();

	/**
	 * Replaced from the model in initData; read by the mailing list flag and text getters near the
	 * end of the class.
	 */
	private Hashtable<String, String> mailingListConfig = new Hashtable<String, String>();

	/**
	 * Empty defaults until initData copies the model's rows; launcherData is then set to null
	 * unless the tier is 2.
	 */
	private DataRow launcherData = new DataRow();
	private DataRow bandData = new DataRow();
	private DataRow adData = new DataRow();
	private ArrayList<DataRow> tabData = new ArrayList<DataRow>();
	/**
	 * Comment type names from the comment_types resource, each mapped to itself, so a lookup
	 * either returns the name or null.
	 */
	private Hashtable<String, String> commentTypesHash = new Hashtable<String, String>();
	/**
	 * Style keys to values from the model; each style getter reads it and supplies its own default
	 * for a missing key.
	 */
	private Hashtable<String, String> customStyles = new Hashtable<String, String>();

	/**
	 * Created first in the constructor because initDataSources and initTheme write straight into
	 * their fields.
	 */
	private Colors colors;
	private URLs urls;

	/**
	 * Returns the cached instance and builds it on the first call. When the constructor throws
	 * AppInitException, the message is logged, confMan stays null and this call returns null, so
	 * the next call tries again. Once an instance exists, the context passed on later calls is not
	 * used.
	 */
	public static ConfigurationManager getConfig(Context context) {
		if (confMan == null) {
			try {
				confMan = new ConfigurationManager(context);
			} catch (AppInitException e) {
				Logger.loge(TAG, e.getMessage());
			}
		}
		return confMan;
	}

	/**
	 * Runs setup in an order later steps rely on. mapSections must come before initDynamicConfig,
	 * because initData looks each tab up in iphoneToAndroidSectionMap. initDataSources and the
	 * device id must also come first, because getDynamicConfigUrl, used to fetch the server
	 * config, needs baseUrl, dynamicConfigUrl and deviceId. Only the config loading step throws
	 * AppInitException, which propagates to getConfig.
	 */
	private ConfigurationManager(final Context context) throws AppInitException {
		urls = new URLs();
		colors = new Colors();
		this.context = context;
		// Start time in milliseconds for the duration logged when construction finishes.
		final long startMs = System.currentTimeMillis();
		Logger.loge(TAG, "Configuration Manager starting");

		prefMan = new PreferenceManager(context);
		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Read before initDynamicConfig because the dynamic config URL fetched there includes this
		// id.
		deviceId = tm.getDeviceId();

		mapSections();
		initDataSources();
		initCommentTypes();
		initActivityIcons();
		// Everything after this call runs only when a configuration model loaded and its data and
		// theme were applied.
		initDynamicConfig();
		initSectionTitles();

		// Read from the custom_extras_id string resource; it does not depend on the loaded model.
		extrasId = context.getString(R.string.custom_extras_id);
		final long endMs = System.currentTimeMillis();
		// Logs endMs minus startMs; for example, start 1500 and end 1820 log 320.
		Logger.loge(
				TAG,
				StringHelper.buildString("Configuration Manager finished: ",
						" duration ", " -> ", String.valueOf(endMs - startMs)));
	}

	/**
	 * Fills the static section_titles map with string resource ids keyed by section name. The map
	 * is static and put replaces an existing key, so each new instance rewrites the same entries.
	 * The keys Tour and Shows share R.string.tour.
	 */
	private void initSectionTitles() {
		section_titles.put("Home", R.string.home);
		section_titles.put("Music", R.string.music);
		section_titles.put("FanWall", R.string.fan_wall);
		section_titles.put("News", R.string.news);
		section_titles.put("Tour", R.string.tour);
		section_titles.put("Shows", R.string.tour);
		section_titles.put("Photos", R.string.photos);
		section_titles.put("Videos", R.string.videos);
		section_titles.put("Store", R.string.store);
		section_titles.put("Discography", R.string.discography);
		section_titles.put("Biography", R.string.biography);
		section_titles.put("Links", R.string.links);
		section_titles.put("MailingList", R.string.mailing_list);
		section_titles.put("Copyright", R.string.copyright);
		section_titles.put("User Accounts", R.string.accounts);
		section_titles.put("More", R.string.more);
		section_titles.put("Attendees", R.string.attendees);
		section_titles.put("Books", R.string.books);
		section_titles.put("Speakers", R.string.speakers);
		section_titles.put("Playlist", R.string.playlist);
		section_titles.put("Directory", R.string.directory);
		section_titles.put("Ustream", R.string.ustream);
		section_titles.put("Favorites", R.string.favorites);
		section_titles.put("TopUsers", R.string.top_users);
		section_titles.put("Categories", R.string.categories);
		section_titles.put("Locations", R.string.locations);
		section_titles.put("Menus", R.string.menus);
        section_titles.put("TipCalculator", R.string.tip_calculator);
        section_titles.put("Livestream", R.string.livestream);
        section_titles.put("QRScanner", R.string.qr_scan_title);
	}

	/**
	 * Provides resources (icons) for certain sections
	 * 
	 */
	private void initActivityIcons() {

		// Keys are iPhone controller names, usually a list controller and its Categories variant
		// sharing one drawable, plus the plain key More for the More tab. Like section_titles,
		// this map is static, so every instance writes the same entries.
		activity_icons.put("AboutViewController", R.drawable.info);
		activity_icons.put("AboutCategoriesViewController", R.drawable.info);

		activity_icons.put("MRUserViewController", R.drawable.accounts);
		activity_icons.put("AccountCategoriesViewController", R.drawable.accounts);
		activity_icons.put("MyAccountViewController", R.drawable.accounts);

		activity_icons.put("AttendeesViewController", R.drawable.attendees);
		activity_icons.put("AttendeesCategoriesViewController", R.drawable.attendees);

		activity_icons.put("BioViewController",  R.drawable.bio);
		activity_icons.put("BioCategoriesViewController",  R.drawable.bio);

		activity_icons.put("DirectoryViewController", R.drawable.directory);
		activity_icons.put("DirectoryCategoriesViewController", R.drawable.directory);

		activity_icons.put("DiscViewController", R.drawable.discogs);
		activity_icons.put("DiscCategoriesViewController", R.drawable.discogs);

		activity_icons.put("ExtrasViewController", R.drawable.books);
		activity_icons.put("ExtrasCategoriesViewController", R.drawable.books);

		activity_icons.put("FanWallViewController", R.drawable.fanwall);
		activity_icons.put("FanWallCategoriesViewController", R.drawable.fanwall);

		activity_icons.put("FavoritesViewController", R.drawable.favorites);

		activity_icons.put("BandViewController", R.drawable.home);
		activity_icons.put("BandCategoriesViewController", R.drawable.home);

		activity_icons.put("ItemsViewController", R.drawable.books);
		activity_icons.put("ItemsCategoriesViewController", R.drawable.books);

		activity_icons.put("ProfileViewController", R.drawable.links);
		activity_icons.put("ProfileCategoriesViewController", R.drawable.links);

		activity_icons.put("LocationsViewController", R.drawable.locations);
		activity_icons.put("LocationsCategoriesViewController", R.drawable.locations);

		activity_icons.put("FeedbackViewController", R.drawable.mailing);
		activity_icons.put("HomeFeedbackView", R.drawable.mailing);
		activity_icons.put("FeedbackCategoriesViewController", R.drawable.mailing);

		activity_icons.put("MenusViewController", R.drawable.menus);
		activity_icons.put("MenusCategoriesViewController", R.drawable.menus);

		activity_icons.put("More", R.drawable.more);

		activity_icons.put("MusicViewController", R.drawable.music);
		activity_icons.put("MusicCategoriesViewController", R.drawable.music);

		activity_icons.put("NewsViewController", R.drawable.news);
		activity_icons.put("NewsCategoriesViewController", R.drawable.news);

		// The playlist controllers reuse the video drawable rather than having their own.
		activity_icons.put("PlaylistsViewController", R.drawable.video);
		activity_icons.put("PlaylistsCategoriesViewController", R.drawable.video);

		activity_icons.put("PhotosViewController", R.drawable.photos);
		activity_icons.put("PhotosCategoriesViewController", R.drawable.photos);

		activity_icons.put("QRCodeViewController", R.drawable.qrcodeicon);

		activity_icons.put("SessionsViewController", R.drawable.sessions);
		activity_icons.put("SessionsCategoriesViewController", R.drawable.sessions);

		activity_icons.put("SpeakersViewController", R.drawable.speakers);
		activity_icons.put("SpeakersCategoriesViewController", R.drawable.speakers);

		activity_icons.put("StoreViewController", R.drawable.store);
		activity_icons.put("StoreCategoriesViewController", R.drawable.store);

		activity_icons.put("TipCalcViewController", R.drawable.tip);

		activity_icons.put("TopUsersViewController", R.drawable.topusers);
		
		activity_icons.put("TourBusViewController", R.drawable.tour);
		activity_icons.put("ShowsCategoriesViewController", R.drawable.tour);
		
		activity_icons.put("UstreamViewController", R.drawable.ustream);
		activity_icons.put("UstreamCategoriesViewController", R.drawable.ustream);
		
		activity_icons.put("VideosViewController", R.drawable.video);
		activity_icons.put("VideosCategoriesViewController", R.drawable.video);

        activity_icons.put("LivestreamViewController", R.drawable.livestream);
	}

	/**
	 * Loads the comment_types string array and stores each entry as both key and value.
	 * getCommentType lowercases its key before the lookup, so only entries written in lowercase in
	 * the array can be found.
	 */
	private void initCommentTypes() {
		final String[] commentTypes = context.getResources().getStringArray(
				R.array.comment_types);
		for (String commentType : commentTypes) {
			commentTypesHash.put(commentType, commentType);
		}
	}

	/**
	 * Copies each endpoint path fragment from string resources into urls. These are fragments, not
	 * complete URLs: the getters below put baseUrl or baseSSLUrl in front and append bandId, the
	 * device id and other segments. The background image entries of urls are not set here;
	 * initTheme fills them from the theme.
	 */
	private void initDataSources() {
		urls.applicationImageUrl = context.getString(R.string.application_image_url);
		urls.badgesUrl = context.getString(R.string.badges_url);
		urls.badgesPreviewUrl = context.getString(R.string.badges_detail_url);
		urls.bandUrl = context.getString(R.string.band_url);
		// Prefix for the social sign-in, verification and reset URLs and for friend find, invite
		// and add; baseUrl prefixes the other endpoints.
		urls.baseSSLUrl = context.getString(R.string.base_ssl_url);
		urls.baseUrl = context.getString(R.string.base_url);
		urls.musicDetailUrl = context.getString(R.string.music_detail_url);
		urls.commentsUrl = context.getString(R.string.comments_url);
		urls.commentsLoginTwitterUrl = context.getString(R.string.comments_login_twitter_url);
		urls.commentsLoginTwitterResetUrl = context.getString(R.string.comments_login_twitter_reset_url);
		urls.dynamicConfigUrl = context.getString(R.string.dynamic_config_url);
		urls.foursquareVerifyUrl = context.getString(R.string.foursquare_verify_url);
		urls.foursquareResetUrl = context.getString(R.string.foursquare_reset_url);
		urls.facebookVerifyUrl = context.getString(R.string.facebook_verify_url);
		urls.facebookResetUrl = context.getString(R.string.facebook_reset_url);
		urls.facebookLogoutUrl = context.getString(R.string.facebook_logout_url);
		urls.facebookLoginUrl = context.getString(R.string.facebook_login_url);
		urls.featuresUrl = context.getString(R.string.features_url);
		urls.featuresDetailUrl = context.getString(R.string.features_detail_url);
		urls.foursquareLogoutUrl = context.getString(R.string.foursquare_logout_url);
		urls.foursquareLoginUrl = context.getString(R.string.foursquare_login_url);
		urls.commentsPostUrl = context.getString(R.string.comments_post_url);
		urls.homePicturesUrl = context.getString(R.string.home_pictures_url);
		urls.newsUrl = context.getString(R.string.news_page_url);						 
		urls.videosUrl = context.getString(R.string.videos_page_url);
		urls.videosDetailUrl = context.getString(R.string.videos_detail_url);
		urls.musicUrl = context.getString(R.string.music_url);
		urls.photosUrl = context.getString(R.string.photos_page_url);
		urls.photosDetailUrl = context.getString(R.string.photos_detail_url);
		urls.discographyUrl = context.getString(R.string.discography_url);
		urls.discographyDetailUrl = context.getString(R.string.discography_detail_url);
		urls.shareUrl = context.getString(R.string.share_url);
		urls.likesUrl = context.getString(R.string.likes_url);
		urls.locationLoggerUrl = context.getString(R.string.location_logger_url);
		urls.toursUrl = context.getString(R.string.tours_url);
		urls.toursDetailUrl = context.getString(R.string.tours_detail_url);
		urls.toursGoingUsersUrl = context.getString(R.string.tours_going_users_url);
		urls.postGoingUrl = context.getString(R.string.post_going_url);
		urls.socialAccountUrl = context.getString(R.string.social_account_url);
		urls.postShowPhotoUrl = context.getString(R.string.post_show_photos_url);
		urls.showPhotosUrl = context.getString(R.string.show_photos_url);
		urls.mailingListPostUrl = context.getString(R.string.mailing_list_post_url);
		urls.storeUrl = context.getString(R.string.store_url);
		urls.linksUrl = context.getString(R.string.links_url);
		urls.updatesUrl = context.getString(R.string.updates_url);
		urls.recentActivityUrl = context.getString(R.string.recent_activity_url);
		urls.twitterUrl = context.getString(R.string.twitter_url);
		urls.attendeesUrl = context.getString(R.string.attendees_url);
		urls.itemsUrl = context.getString(R.string.items_url);
		urls.itemsDetailUrl = context.getString(R.string.items_detail_url);
		urls.itemLikeUrl = context.getString(R.string.item_like_url);
		urls.musicLikeUrl = context.getString(R.string.music_like_url);
		urls.extrasUrl = context.getString(R.string.extras_url);
		urls.pushServiceSaveUrl = context.getString(R.string.push_service_save_url);
		urls.pushServiceDeleteUrl = context.getString(R.string.push_service_delete_url);
		urls.playlistUrl = context.getString(R.string.playlist_url);
		urls.videoClickUrl = context.getString(R.string.video_click_url);
		urls.ustreamUrl = context.getString(R.string.ustream_url);
		urls.livestreamUrl = context.getString(R.string.livestream_url);
        urls.livestreamChannelUrl = context.getString(R.string.livestream_channel_url);
        urls.flagCommentUrl = context.getString(R.string.flag_comment_url);
		urls.categoriesUrl = context.getString(R.string.categories_url);
		urls.searchUrl = context.getString(R.string.search_url);
		urls.submitEmailUrl = context.getString(R.string.submit_email_url);
		urls.newsDetailUrl = context.getString(R.string.news_detail_url);
		urls.topUsersUrl = context.getString(R.string.top_users_url);
		urls.topUsersLookupUrl = context.getString(R.string.top_users_lookup_url);				 
		urls.favoritesUrl = context.getString(R.string.favorites_url);
		urls.locationsUrl = context.getString(R.string.locations_url);
		urls.locationsGeoUrl = context.getString(R.string.locations_geo_url);
		urls.locationsDetailUrl = context.getString(R.string.locations_detail_url);
		urls.menusUrl = context.getString(R.string.menus_url);
		urls.userAccountUrl = context.getString(R.string.account_url);						  
		urls.userProfileUrl = context.getString(R.string.profile_url);
		urls.userProfileUpdateUrl = context.getString(R.string.profile_update_url);
		urls.statusPostUrl = context.getString(R.string.status_post_url);
		urls.friendsFollowingListUrl = context.getString(R.string.friends_following_url);
		urls.friendsFollowersListUrl = context.getString(R.string.friends_followers_url);
		urls.friendsBlockedListUrl = context.getString(R.string.friends_blocked_url);
		urls.friendsFindUrl = context.getString(R.string.friends_find_url);
		urls.friendsInviteUrl = context.getString(R.string.friends_invite_url);
		urls.friendsAddUrl = context.getString(R.string.friends_add_url);
		urls.friendsBlockUrl = context.getString(R.string.friends_block_url);
		urls.friendsUnblockUrl = context.getString(R.string.friends_unblock_url);
		urls.friendsDeleteUrl = context.getString(R.string.friends_delete_url);
		urls.messagesGetUrl = context.getString(R.string.messages_get_url);
		urls.messagesSentUrl = context.getString(R.string.messages_sent_url);
		urls.messagesPostUrl = context.getString(R.string.messages_post_url);
		urls.checkinCheckinUrl = context.getString(R.string.checkin_checkin_url);
		urls.checkinLocationsUrl = context.getString(R.string.checkin_locations_url);
	}

	/**
	 * Reads the is_music_at_startup flag through PreferenceManager.
	 */
	public boolean isMusicAtStartUp() {
		return prefMan.getBooleanPreference("is_music_at_startup");
	}

	/**
	 * Checks if notifications are enabled
	 * 
	 * @return Is enabled
	 */
	public boolean isNotificationEnabled() {
		// Always true: no preference or config value is consulted.
		return true;
	}

	/**
	 * Compares against the values of moreSections, which are tab display names rather than section
	 * keys, so callers must pass the kTabDisplayName text of a tab.
	 */
	public boolean isSectionMore(final String sectionName) {
		return moreSections.containsValue(sectionName);
	}

	/**
	 * True when a mapped tab produced the section key Music or the categories variant keyed
	 * Categories_Music.
	 */
	public boolean isMusicSection() {
		final String musicCat = StringHelper.buildString("Categories", "_",
				"Music");
		return allSections.containsKey("Music")
				|| allSections.containsKey(musicCat);
	}

	/**
	 * Returns the list held by the manager itself, in tab order, so changes made by a caller are
	 * seen by every other user of the manager.
	 */
	public ArrayList<String> getNavSectionNames() {
		return navSectionNames;
	}
	
	public ArrayList<String> getMoreSectionNames() {
		return moreSectionNames;
	}

	public String getAppName() {
		return appName;
	}

	public String getRoadieLink() {
		return roadieLink;
	}
	
	/**
	 * Delegates to the current model, which every fully constructed instance has.
	 */
	public boolean hasBadges() {
		return configModel.hasBadges();
	}
	
	/**
	 * Looks up kHomeActionType in the model's custom styles and returns an empty string when the
	 * key is absent.
	 */
	public String getHomeActionType() {
		String value = customStyles.get("kHomeActionType");
		return value != null ? value : "";
	}
	
	/**
	 * An absent kHomeViewStyle gives default, unlike most other style getters, which fall back to
	 * an empty string.
	 */
	public String getHomeViewStyle() {
		String value = customStyles.get("kHomeViewStyle");
		return value != null ? value : "default";
	}
	
	/**
	 * Falls back to default, the same way getHomeViewStyle does.
	 */
	public String getHomeGalleryStyle() {
		String value = customStyles.get("kHomeGalleryStyle");
		return value != null ? value : "default";
	}
	
	public String getMovieStyle() {
		String value = customStyles.get("MRMoviePreviewStyle");
		return value != null ? value : "";
	}
	
	public String getFanwallStyle() {
		String value = customStyles.get("kFanWallStyle");
		return value != null ? value : "";
	}
	
	public String getPhotoGridSize() {
		String value = customStyles.get("kPhotoGridSize");
		return value != null ? value : "";
	}
	
	public String getQRInfoText() {
		String value = customStyles.get("QRInfoText");
		return value != null ? value : "";
	}
	
	public String getBandId() {
		return bandId;
	}
	
	public String getExtrasId() {
		return extrasId;
	}
	
	public Hashtable<String, String> getAllSections() {
		return allSections;
	}
	
	public Hashtable<String, String> getNavSections() {
		return navSections;
	}

	public Hashtable<String, String> getMoreSections() {
		return moreSections;
	}

	public Hashtable<String, String> getIPhoneToAndroidSectionMap() {
		return iphoneToAndroidSectionMap;
	}

	public Hashtable<String, String> getAndroidToIPhoneSectionMap() {
		return androidToIPhoneSectionMap;
	}
	
	/**
	 * Lowercases the key first, so News and news find the same entry; a null key throws
	 * NullPointerException.
	 */
	public String getCommentType(final String key) {
		return commentTypesHash.get(key.toLowerCase());
	}

	/**
	 * Null unless the loaded tier was 2, because initData clears it for every other tier.
	 */
	public DataRow getLauncherData() {
		return launcherData;
	}

	public DataRow getBandData() {
		return bandData;
	}
	
	public DataRow getAdData() {
		return adData;
	}

	public ArrayList<DataRow> getTabData() {
		return tabData;
	}

	/**
	 * Returns the same appName value as getAppName.
	 */
	public String getBandName() {
		return appName;
	}

	/**
	 * Reads push_service_check_interval from the general preferences, where it must be stored as a
	 * String holding a decimal int; any other content makes parseInt throw NumberFormatException.
	 * When the key is absent, it uses 3600000 * 12 = 43,200,000 milliseconds, which is 12 hours.
	 */
	public int getPushServiceSchedule() {
		final Map<String, ?> prefs = prefMan.getGeneralPreferences();
		return prefs.containsKey("push_service_check_interval") ? Integer
				.parseInt((String) prefs.get("push_service_check_interval"))
				: (3600000 * 12);
	}

	/**
	 * debugTier takes effect only when it is 0, 1 or 2; it starts at -1, so by default the tier
	 * copied in initData is returned. When the override applies, it is written into tier itself,
	 * not just returned.
	 */
	public int getTier() {
		if (debugTier == 0 || debugTier == 1 || debugTier == 2) {
			tier = debugTier;
		}
		return tier;
	}

	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * Loads the config in layers. The bundled static plist is read first and supplies bandId.
	 * Then, if the network is up, the server config replaces the model; if not, or if its fetch fails,
	 * the copy cached on disk replaces it. If neither is available, the static model stays.
	 */
	private void initDynamicConfig() throws AppInitException {
		Logger.loge(TAG, "Configuration Manager initDynamicConfig ");

		// The bundled plist is always loaded first, even when a server or disk copy replaces it
		// later, because bandId is taken from this copy and the server fetch needs it.
		useStaticConfig();
		if (configModel == null) {
			throw new AppInitException("static config failed. model is null - check static infoplist for correctness");
		}

		// bandId is fixed here: getDynamicConfigUrl embeds it just below, and a later model's app
		// id never replaces it.
		bandId = configModel.getAppId();
		// An empty app id stops construction, because every band-scoped URL would lack its id.
		if (Utils.isEmpty(configModel.getAppId())) {
			throw new AppInitException(
					"static config failed - no band id can be found");
		}

		boolean served = false;
		// Without a network the fetch is skipped and the cached disk copy is tried straight away.
		if (Utils.isNetworkUp(context)) {
			try {
				// A failure fetching the dynamic config falls back to the cached disk copy below.
				useDynamicConfig();
				served = true;
			} catch (Exception e) {
				Logger.loge(TAG, e.getMessage());
			}
		}
		if (!served) {
			final String path = context.getFilesDir().toString();
			final String fullPath = path + "/dynamic_config";
			final File config = new File(fullPath);
			// File.length returns 0 for a missing file; together with exists(), this skips both a
			// missing file and an empty one.
			final long len = config.length();
			if (config.exists() && len > 0) {
				// If reading fails, this throws AppInitException out of the constructor; if it
				// yields null, the static model stays.
				useDiskConfig();
			} else {
				Logger.loge(TAG,
						"tabs was not written to disk. Defaulting configModel created by getStaticConfig() ");
			}
		}

		// These come from whichever model is current at this point: server, disk or static.
		appName = configModel.getAppName();
		roadieLink = configModel.getRoadieLink();
		// The style getters read this table directly, so it is replaced by the model's table
		// before any of them can run.
		customStyles = configModel.getCustomStyleConfig();
		try {
			// initData fills the section tables and initTheme the colors. Any exception from
			// either, such as a tab color string that Color.parseColor rejects in
			// makeColorCorrection, is reported as AppInitException.
			if (dynamicTabs) {
				initData();
			}
			initTheme();
		} catch (Exception e) {
			throw new AppInitException("error initializing data retrieved from config");
		}

	}

	/**
	 * Parses the assets file configuration/infoplist.xml into a model. Any failure, such as a
	 * missing asset or a parse error, is logged and rethrown as AppInitException;
	 * initDynamicConfig lets that propagate, so construction fails.
	 */
	private void useStaticConfig() throws AppInitException {
		try {
			final InputStream is = context.getResources().getAssets()
					.open("configuration/infoplist.xml", 0);
			configModel = new ConfigurationDataModel(is, context);
		} catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
			throw new AppInitException("error processing static config");
		}
	}

	/**
	 * Builds the model from the dynamic config URL and saves it under the name dynamic_config,
	 * which is the name initDynamicConfig checks and useDiskConfig reads. A later start without
	 * network can therefore reuse it. configModel is assigned before saving, so if saving throws,
	 * it already holds the server model, but the rethrown error makes initDynamicConfig try the
	 * disk copy too, and that copy replaces it when present.
	 */
	private void useDynamicConfig() throws AppInitException {
		try {
			configModel = new ConfigurationDataModel(getDynamicConfigUrl(),
					context);
			if (configModel != null) {
				FileSystemAccessor.getInstance().putObjectToFile(context,
						"dynamic_config", configModel);
			}
		} catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
			throw new AppInitException("use dynamic config failed");
		}
	}

	/**
	 * Reads the object saved by useDynamicConfig and casts it to ConfigurationDataModel. A null
	 * result leaves the static model in place. A read failure, or a stored object of another type
	 * that fails the cast, ends in AppInitException.
	 */
	private void useDiskConfig() throws AppInitException {
		try {
			final Object file = FileSystemAccessor.getInstance()
					.getReadFileToObject(context, "dynamic_config");
			if (file != null) {
				configModel = (ConfigurationDataModel) file;
			}
		} catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
			throw new AppInitException("use disk config failed");
		}
	}

	/**
	 * Copies band, ad, tier, tab and mailing list data from the model, then sorts the tabs into
	 * navigation and More sections. With more than five tabs, tabs in positions 1 to 4 become nav
	 * sections, the rest become More sections, and a More entry is appended as the fifth nav item;
	 * with five or fewer, all of them go to nav. For example, seven tabs give nav positions 1 to 4
	 * plus More, and More sections for positions 5 to 7.
	 */
	private void initData() {
		bandData = configModel.getBandData();
		adData = configModel.getAdData();
		tier = configModel.getTier();
		tabData = configModel.getTabData();
		// Only tier 2 keeps launcher data; any other tier sets it to null, so callers of
		// getLauncherData must handle null.
		if (tier == 2) {
			launcherData = configModel.getLauncherData();
		} else {
			launcherData = null;
		}

		mailingListConfig = configModel.getMailingListConfig();
		
		int totalTabCount = tabData.size();
		boolean hasMoreSections = false;
		// One-based position of the tab being processed; the checks below compare it with 5.
		int navTabCount = 1;

		// Determine if we need a More tab as a nav section
		if (totalTabCount > 5) {
			// Exactly five tabs all fit in the bar; from six on, four tabs plus the More entry
			// fill the five slots.
			hasMoreSections = true;
		}

		// Loop through tabs and add maximum 4 to navSections and add the rest
		// to moreSections
		String section;
		String sectionName;
		for (DataRow item : tabData) {
			// Translates the tab's iPhone controller name into the Android section key; a name
			// missing from the map gives null, and the tab is then skipped below.
			section = iphoneToAndroidSectionMap.get(item
					.getValue("kTabController"));
			sectionName = item
					.getValue("kTabDisplayName");

			if (!Utils.isEmpty(section)) {
				allSections.put(section, sectionName);

				// Add to nav section
				if (!hasMoreSections
						|| (hasMoreSections && navTabCount < 5)) {
					// Reached by every mapped tab when there is no More tab; otherwise only by
					// positions 1 to 4.
					navSections.put(section, sectionName);
					navSectionNames.add(section);
				}

				// Add to more section
				if (hasMoreSections && navTabCount >= 5) {
					// Positions 5 and up when a More tab exists, so the fifth tab also moves here,
					// since its slot is taken by More.
					moreSections.put(section, sectionName);
					moreSectionNames.add(section);
				}
			}

			// Incremented for skipped tabs too, so an unmapped tab still uses up a position.
			navTabCount++;
		}
		
		// Append the More section to the nav sections if necessary
		if (hasMoreSections) {
			// Hashtable rejects a null key, so More must be among IPHONE_CONTROLLERS; otherwise
			// the put below throws, and initDynamicConfig reports it as AppInitException.
			section = iphoneToAndroidSectionMap.get("More");
			sectionName = "More";
			
			navSections.put(section, sectionName);
			navSectionNames.add(section);
		}
	}

	/**
	 * Copies theme strings from the model into colors and into the background image entries of
	 * urls. Several colors share one theme key; for example, kNavigationBarColor feeds list
	 * groups, buttons, the add-comment bubble, navigation tabs and the utility bar, so changing
	 * that key recolors all of them. Only the two tab colors are parsed here, in
	 * makeColorCorrection. Every other color is parsed by its getter on each call, so a missing or
	 * malformed key surfaces only when that getter runs.
	 */
	private void initTheme() {
		final Hashtable<String, String> theme = configModel.getTheme();

		colors.listColorEven = theme.get("kMusicTableEvenColor");
		colors.listColorOdd = theme.get("kMusicTableOddColor");
		colors.listTextTitleColor = theme.get("kGlobalTextColor");
		colors.listTextColorBody = theme.get("kGlobalTextColor");
		colors.listTextColorInfo = theme.get("kAltTextColor");
		colors.listGroupColor = theme.get("kNavigationBarColor");
		colors.listGroupTextColor = theme.get("kNavigationItemTitleColor");
		colors.buttonColor = theme.get("kNavigationBarColor");
		colors.bubbleAddCommentColor = theme.get("kNavigationBarColor");
		colors.bubbleNumberOfCommentsColor = theme.get("kAltTextColor");
		colors.buttonTextColor = theme.get("kNavigationItemTitleColor");
		colors.navigationTabColor = theme.get("kNavigationBarColor");
		colors.utilityBarBaseColor = theme.get("kNavigationBarColor");
		colors.navigationTabTextColor = theme.get("kNavigationItemTitleColor");
		colors.playButtonOuterColor = theme.get("kGlobalTextColor");
		colors.playButtonInnerColor = theme.get("kTableBackgroundColor");
		colors.playButtonCenterColor = theme.get("kGlobalTextColor");
		colors.windowBackground = theme.get("kTableBackgroundColor");
		colors.listSeparatorColor = theme.get("kMusicTableSeparatorColor");
		// Fixed value set here, not read from the theme.
		colors.headerColor = "#FFF5F5F5";
		colors.highlightColor = theme.get("kAltTextColor");
		colors.tabBackground = theme.get("kTabBackgroundColor");
		colors.tabBackgroundInactive = theme.get("kLightBackgroundColor");
		colors.playerMainLabelColor = theme.get("kMusicPlayerLabel");
		colors.playerTimeLabelColor = theme.get("kMusicPlayerTime");
		colors.playerProgressColor = theme.get("kMusicPlayerProgress");

		// Background image URLs are kept as given, not joined with baseUrl like the endpoint
		// fragments; a key missing from the theme leaves its getter returning null.
		urls.launcherBackgroundUrl = theme.get("launcher_bg");
		urls.videosBackgroundUrl = theme.get("videos_bg");
		urls.categoriesBackgroundUrl = theme.get("categories_bg");
		urls.mailinglistBackgroundUrl = theme.get("mailinglist_bg");
		urls.musicBackgroundUrl = theme.get("music_bg");
		urls.newsBackgroundUrl = theme.get("news_bg");
		urls.eventsBackgroundUrl = theme.get("events_bg");
		urls.wallBackgroundUrl = theme.get("wall_bg");
		urls.moreBackgroundUrl = theme.get("more_bg");
		urls.menusBackgroundUrl = theme.get("menus_bg");
		urls.locationsBackgroundUrl = theme.get("locations_bg");
		urls.gridBackgroundUrl = theme.get("grid_bg");
		urls.commentsBackgroundUrl = theme.get("comments_bg");
		urls.topuserBackgroundUrl = theme.get("topuser_bg");
		urls.favoritesBackgroundUrl = theme.get("favorites_bg");
		urls.tipcalcBackgroundUrl = theme.get("tipcalc_bg");
		urls.headerBackgroundUrl = theme.get("headerImage");
		urls.headerLogoUrl = theme.get("headerLogo");

		// Runs last, so it sees both tab colors just read from the theme.
		makeColorCorrection();
	}

	/**
	 * Forces the tab colors to be opaque and makes sure the active tab color
	 * is distinguishable from, and not darker than, the inactive one
	 */
	private void makeColorCorrection() {
		// Color.parseColor throws on a null or unrecognized string, so both tab colors must be
		// present in the theme; initDynamicConfig turns that exception into AppInitException.
		int colorActive = Color.parseColor(colors.tabBackground);
		int colorInactive = Color.parseColor(colors.tabBackgroundInactive);

		int apha_i = GraphicsHelper.getAlpha(colorInactive);
		int apha_a = GraphicsHelper.getAlpha(colorActive);
		int r, g, b;

		// A translucent active color is made opaque, and its hex string is rewritten, so
		// getTabBackground also returns the opaque color.
		if (apha_a<255) {
			apha_a = 255;
			colorActive = GraphicsHelper.changeAlpha(colorActive, apha_a);
	       r = Color.red(colorActive);
	       g = Color.green(colorActive);
	       b = Color.blue(colorActive);
	       colors.tabBackground = GraphicsHelper.RgbToHex(255, r, g, b);
		}
		if (apha_i<255) {
			apha_i = 255;
			colorInactive = GraphicsHelper.changeAlpha(colorInactive, apha_i);
		       r = Color.red(colorInactive);
		       g = Color.green(colorInactive);
		       b = Color.blue(colorInactive);
		       colors.tabBackgroundInactive = GraphicsHelper.RgbToHex(255, r, g, b);
		}
		// Index 2 of each HSV array holds the value (brightness) from 0 to 1; it decides which
		// color is treated as the lighter one below.
		float[] hsv_a = new float[3];
		float[] hsv_i = new float[3];
		
		Color.colorToHSV(colorActive, hsv_a);
		Color.colorToHSV(colorInactive, hsv_i);
		
		// The comparison uses the full int, after any alpha below 255 was raised to 255, so two
		// colors that differed only in transparency count as equal here.
		if (colorActive == colorInactive) {
			r = Color.red(colorActive);
	        g = Color.green(colorActive);
	        b = Color.blue(colorActive);
	        if (hsv_a[2]>0.5) {
	        	// A bright shared color darkens the inactive tab: masking with 200 never raises a
	        	// channel, so 255 becomes 200 and 230 becomes 192.
	        	r &= 200; g &= 200; b &= 200;
	        	colors.tabBackgroundInactive = GraphicsHelper.RgbToHex(apha_i, r, g, b);
	        } else {
		       // A dark shared color changes the active tab instead: XOR with 50 flips three bits
		       // of each channel, so 0 becomes 50 and 20 becomes 38.
		       r ^= 50; g ^= 50; b ^= 50;
		       colors.tabBackground = GraphicsHelper.RgbToHex(apha_a, r, g, b);
	        }
		} else {
			// When the active color's HSV value is below the inactive one's, the two colors trade
			// places, so the active tab is the lighter one.
			if (hsv_a[2]<hsv_i[2]) {
				// swap active and inactive colors
				colorActive ^= colorInactive; colorInactive ^= colorActive; colorActive ^= colorInactive;
				// After the XOR swap just above, colorActive holds the former inactive color; both
				// strings are rewritten with alpha 255.
				r = Color.red(colorActive);
		        g = Color.green(colorActive);
		        b = Color.blue(colorActive);
		        colors.tabBackground = GraphicsHelper.RgbToHex(255, r, g, b);
		        r = Color.red(colorInactive);
		        g = Color.green(colorInactive);
		        b = Color.blue(colorInactive);
		        colors.tabBackgroundInactive = GraphicsHelper.RgbToHex(255, r, g, b); 
			}
		}
	}

	/**
	 * Fills both section maps by index from the parallel arrays; if a name repeats in either
	 * array, the later index wins. It also fills the static detailControllersToAndroidMap, from
	 * detail controller names to Android screen names, which this class writes but never reads.
	 */
	private void mapSections() {
		int i;
		for (i = 0; i < IPHONE_CONTROLLERS.length; i++) {
			iphoneToAndroidSectionMap.put(IPHONE_CONTROLLERS[i],
					ANDROID_ACTIVITIES[i]);
		}

		// Same pairing in reverse, so an Android activity name leads back to its iPhone
		// controller.
		for (i = 0; i < IPHONE_CONTROLLERS.length; i++) {
			androidToIPhoneSectionMap.put(ANDROID_ACTIVITIES[i],
					IPHONE_CONTROLLERS[i]);
		}
		
		/**
		 * Details controllers do not all end in "DetailViewController" so these
		 * may be useful
		 */
		detailControllersToAndroidMap.put("SpeakersDetailViewController", "Speakers");
		detailControllersToAndroidMap.put("DirectoryDetailViewController", "ItemsPreview");
		detailControllersToAndroidMap.put("SpeakersDetailViewController", "ItemsPreview");
		detailControllersToAndroidMap.put("DiscDetailViewController", "DiscographyPreview");
		detailControllersToAndroidMap.put("ItemDetailViewController", "ItemsPreview");
		detailControllersToAndroidMap.put("LocationsDetailViewController", "LocationsPreview");
		detailControllersToAndroidMap.put("MenusDetailViewController", "MenusItemPreview");
		detailControllersToAndroidMap.put("MusicDetailViewController", "MusicPreview");
		detailControllersToAndroidMap.put("NewsDetailViewController", "TwitterPreview");
		detailControllersToAndroidMap.put("TwitterDetailViewController", "TwitterPreview");
		detailControllersToAndroidMap.put("SessionsDetailViewController", "TourPreview");
		detailControllersToAndroidMap.put("TopUserDetailViewController", "TopUserPreview");
		detailControllersToAndroidMap.put("TourBusDetailViewController", "TourPreview");
		detailControllersToAndroidMap.put("VideoDetailViewController", "VideosPreview");
		detailControllersToAndroidMap.put("PhotoViewController", "Photos");
		detailControllersToAndroidMap.put("FeaturesDetailViewController", "FeaturesCategories");
		detailControllersToAndroidMap.put("CommentsRepliesViewController", "CommentsReplies");
	}

	/**
	 * Joins baseUrl, applicationImageUrl, bandId, width and height; for example, width 320 and
	 * height 480 make the URL end in /320/480.
	 */
	public String getApplicationImageUrl(final int width, final int height) {
		return StringHelper.buildString(urls.baseUrl, urls.applicationImageUrl, DS,
				bandId, DS, String.valueOf(width), DS, String.valueOf(height));
	}
	
	/**
	 * The path carries this device's id, then otherDeviceId, and ends in the fixed segment true.
	 */
	public String getBadgesUrl(final String otherDeviceId) {
		return StringHelper.buildString(urls.baseUrl, urls.badgesUrl, DS, 
				bandId, DS, deviceId, DS, otherDeviceId, DS, "true");
	}
	
	public String getBadgesPreviewUrl(final String badgeId) {
		return StringHelper.buildString(urls.baseUrl, urls.badgesPreviewUrl, DS, 
				bandId, DS, deviceId, DS, badgeId);
	}

	/**
	 * The background getters return the theme value exactly as stored, or null when the theme
	 * lacked the key.
	 */
	public String getCategoriesBackgroundUrl() {
		return urls.categoriesBackgroundUrl;
	}

	public String getMailinglistBackgroundUrl() {
		return urls.mailinglistBackgroundUrl;
	}

	public String getMusicBackgroundUrl() {
		return urls.musicBackgroundUrl;
	}
	
	public String getNewsBackgroundUrl() {
		return urls.newsBackgroundUrl;
	}
	
	public String getEventsBackgroundUrl() {
		return urls.eventsBackgroundUrl;
	}
	
	/**
	 * Reads the theme key wall_bg, whose name differs from this getter's.
	 */
	public String getFanwallBackgroundUrl() {
		return urls.wallBackgroundUrl;
	}
	
	public String getMoreBackgroundUrl() {
		return urls.moreBackgroundUrl;
	}
	
	public String getMenusBackgroundUrl() {
		return urls.menusBackgroundUrl;
	}
	
	public String getLocationsBackgroundUrl() {
		return urls.locationsBackgroundUrl;
	}
	
	public String getGridBackgroundUrl() {
		return urls.gridBackgroundUrl;
	}
	
	public String getTopuserBackgroundUrl() {
		return urls.topuserBackgroundUrl;
	}
	
	public String getHeaderBackgroundUrl() {
		return urls.headerBackgroundUrl;
	}
	
	public String getHeaderLogoUrl() {
		return urls.headerLogoUrl;
	}
	
	public String getTipcalcBackgroundUrl() {
		return urls.tipcalcBackgroundUrl;
	}
	
	public String getFavoritesBackgroundUrl() {
		return urls.favoritesBackgroundUrl;
	}
	
	public String getCommentsBackgroundUrl() {
		return urls.commentsBackgroundUrl;
	}

	public String getLauncherBackgroundUrl() {
		return urls.launcherBackgroundUrl;
	}

	public String getVideosBackgroundUrl() {
		return urls.videosBackgroundUrl;
	}

	public String getStoreUrl() {
		return urls.baseUrl + urls.storeUrl + "/" + bandId + "/" + deviceId;
	}

	/**
	 * The category segment is added only for a non-empty id other than ROOT_CATEGORY_ID; for
	 * example, id 7 gives .../plist/7, while id 0 or an empty id gives .../plist.
	 */
	public String getLinksUrl(final String categoryId) {
		return !Utils.isEmpty(categoryId)
				&& !ROOT_CATEGORY_ID.equals(categoryId) ? urls.baseUrl + urls.linksUrl
				+ "/" + bandId + "/" + deviceId + "/plist/" + categoryId
				: urls.baseUrl + urls.linksUrl + "/" + bandId + "/" + deviceId
						+ "/plist";
	}

	public String getUpdatesUrl() {
		return urls.baseUrl + urls.updatesUrl + "/" + bandId + "/" + deviceId
				+ "/1";
	}

	public String getRecentActivityUrl() {
		return urls.baseUrl + urls.recentActivityUrl + "/" + bandId + "/"
				+ deviceId;
	}

	/**
	 * Uses the twitterUrl fragment alone, with no baseUrl in front, followed by the username.
	 */
	public String getTwitterAccountUrlByUsername(String username) {
		return urls.twitterUrl + "/" + username;
	}

	/**
	 * The two getItemsUrl overloads differ only in the trailing categoryId segment.
	 */
	public String getItemsUrl(final int itemType) {
		return urls.baseUrl + urls.itemsUrl + "/" + bandId + "/" + deviceId
				+ "/" + itemType;
	}

	public String getItemsUrl(final int itemType, final String categoryId) {
		return urls.baseUrl + urls.itemsUrl + "/" + bandId + "/" + deviceId
				+ "/" + itemType + "/" + categoryId;
	}

	/**
	 * Detail URLs put the guid between bandId and the device id, whereas list URLs put the device
	 * id right after bandId.
	 */
	public String getItemsDetailUrl(final String guid) {
		return urls.baseUrl + urls.itemsDetailUrl + "/" + bandId + "/" + guid
				+ "/" + deviceId;
	}

	/**
	 * Like URLs carry no bandId: just the device id, then the item guid.
	 */
	public String getItemLikeUrl(final String guid) {
		return urls.baseUrl + urls.itemLikeUrl + "/" + deviceId + "/" + guid;
	}

	public String getMusicLikeUrl(final String guid) {
		return urls.baseUrl + urls.musicLikeUrl + "/" + deviceId + "/" + guid;
	}

	public String getExtrasUrl(final String guid) {
		return urls.baseUrl + urls.extrasUrl + "/" + bandId + "/" + deviceId
				+ "/" + guid;
	}

	/**
	 * Push registration URLs are keyed by device id alone.
	 */
	public String getPushServiceSaveUrl() {
		return urls.baseUrl + urls.pushServiceSaveUrl + "/" + deviceId;
	}

	public String getPushServiceDeleteUrl() {
		return urls.baseUrl + urls.pushServiceDeleteUrl + "/" + deviceId;
	}

	public String getPlaylistUrl() {
		return urls.baseUrl + urls.playlistUrl + "/" + bandId + "/" + deviceId;
	}

	public String getVideoClickUrl(final String videoId) {
		return urls.baseUrl + urls.videoClickUrl + "/" + bandId + "/" + videoId
				+ "/" + deviceId;
	}

	/**
	 * Stream URLs carry bandId only, with no device id.
	 */
	public String getUstreamUrl() {
		return urls.baseUrl + urls.ustreamUrl + "/" + bandId;
	}

    public String getLivestreamUrl() {
        return urls.baseUrl + urls.livestreamUrl + "/" + bandId;
    }

	public String getLivestreamChannelUrl() {
		return urls.baseUrl + urls.livestreamChannelUrl + "/" + bandId;
	}

	public String getFlagCommentUrl(final String commentId) {
		return urls.baseUrl + urls.flagCommentUrl + "/" + bandId + "/" + commentId;
	}

	/**
	 * Fetched by useDynamicConfig during construction; bandId and deviceId are both set by then,
	 * because of the constructor's order.
	 */
	public String getDynamicConfigUrl() {
		return urls.baseUrl + urls.dynamicConfigUrl + "/" + bandId + "/"
				+ deviceId;
	}

	public String getCategoriesUrl(final String controller) {
		return urls.baseUrl + urls.categoriesUrl + "/" + bandId + "/"
				+ controller;
	}

	/**
	 * A fixed segment 1 sits between the device id and the filter.
	 */
	public String getTopUsersUrl(final String filter) {
		return StringHelper.buildString(urls.baseUrl, urls.topUsersUrl, DS,
				bandId, DS, deviceId, DS, "1", DS, filter);
	}

	public String getTopUsersLookupUrl() {
		return urls.baseUrl + urls.topUsersLookupUrl + "/" + bandId + "/"
				+ deviceId;
	}

	public String getUserAccountUrl() {
		return urls.baseUrl + urls.userAccountUrl + "/" + bandId + "/"
				+ deviceId;
	}

	public String getUserProfileUrl(final String userId) {
		return urls.baseUrl + urls.userProfileUrl + "/" + bandId + "/"
				+ deviceId + "/" + userId;
	}

	public String getUserProfileUpdateUrl() {
		return urls.baseUrl + urls.userProfileUpdateUrl + "/" + bandId + "/"
				+ deviceId;
	}

	public String getStatusPostUrl() {
		return urls.baseUrl + urls.statusPostUrl + "/" + bandId + "/"
				+ deviceId;
	}

	/**
	 * The following, followers and blocked list URLs use the given userDeviceId in place of this
	 * device's id.
	 */
	public String getFriendsFollowingListUrl(final String userDeviceId) {
		return urls.baseUrl + urls.friendsFollowingListUrl + "/" + bandId + "/"
				+ userDeviceId;
	}

	public String getFriendsFollowersListUrl(final String userDeviceId) {
		return urls.baseUrl + urls.friendsFollowersListUrl + "/" + bandId + "/"
				+ userDeviceId;
	}

	public String getFriendsBlockedListUrl(final String userDeviceId) {
		return urls.baseUrl + urls.friendsBlockedListUrl + "/" + bandId + "/"
				+ userDeviceId;
	}

	/**
	 * Find, invite and add use baseSSLUrl; block, unblock and delete below use baseUrl.
	 */
	public String getFriendsFindUrl(final String serviceType) {
		return urls.baseSSLUrl + urls.friendsFindUrl + "/" + bandId + "/"
				+ deviceId + "/" + serviceType;
	}

	public String getFriendsInviteUrl(final String serviceType) {
		return urls.baseSSLUrl + urls.friendsInviteUrl + "/" + bandId + "/"
				+ deviceId + "/" + serviceType;
	}

	public String getFriendsAddUrl(final String toDeviceId) {
		return urls.baseSSLUrl + urls.friendsAddUrl + "/" + bandId + "/"
				+ deviceId + "/" + toDeviceId;
	}

	public String getFriendsBlockUrl(final String toDeviceId) {
		return urls.baseUrl + urls.friendsBlockUrl + "/" + bandId + "/"
				+ deviceId + "/" + toDeviceId;
	}

	public String getFriendsUnblockUrl(final String toDeviceId) {
		return urls.baseUrl + urls.friendsUnblockUrl + "/" + bandId + "/"
				+ deviceId + "/" + toDeviceId;
	}

	public String getFriendsDeleteUrl(final String userId) {
		return urls.baseUrl + urls.friendsDeleteUrl + "/" + bandId + "/"
				+ deviceId + "/" + userId;
	}

	/**
	 * Overload without a user id; the URL ends at this device's id.
	 */
	public String getFriendsDeleteUrl() {
		return urls.baseUrl + urls.friendsDeleteUrl + "/" + bandId + "/"
				+ deviceId;
	}

	public String getMessagesGetUrl(final String messageId) {
		return urls.baseUrl + urls.messagesGetUrl + "/" + bandId + "/"
				+ deviceId + "/" + messageId;
	}

	/**
	 * Appends both the recipient and the parent message id; a null argument is concatenated as the
	 * text null.
	 */
	public String getMessagesPostUrl(final String toDeviceId, final String parentMessageId) {
		return urls.baseUrl + urls.messagesPostUrl + "/" + bandId + "/"
				+ deviceId + "/" + toDeviceId + "/" + parentMessageId;
	}

	public String getMessagesSentUrl(final String messageId) {
		return urls.baseUrl + urls.messagesSentUrl + "/" + bandId + "/"
				+ deviceId + "/" + messageId;
	}

	public String getCheckinLocationsUrl(final String serviceType, final String limit) {
		return urls.baseUrl + urls.checkinLocationsUrl + "/" + bandId + "/"
				+ deviceId + "/" + serviceType + "/" + limit;
	}

	public String getCheckinCheckinUrl(final String serviceType, final String venueId) {
		return urls.baseUrl + urls.checkinCheckinUrl + "/" + bandId + "/"
				+ deviceId + "/" + serviceType + "/" + venueId;
	}

	/**
	 * An empty type becomes all, and the query goes through Uri.encode, so spaces and reserved
	 * characters stay inside one path segment; for example, a b becomes a%20b.
	 */
	public String getSearchUrl(final String query, final String type) {
		String lType = type;
		if (Utils.isEmpty(lType)) {
			lType = "all";
		}
		return urls.baseUrl + urls.searchUrl + "/" + bandId + "/" + lType + "/"
				+ Uri.encode(query);
	}

	public String getSubmitEmailUrl() {
		return urls.baseUrl + urls.submitEmailUrl + "/" + bandId + "/" + deviceId;
	}

	/**
	 * The controller segment is added only when status is remove and controller is not null; a
	 * null status throws NullPointerException.
	 */
	public String getFavoritesUrl(final String status, final String controller) {
		String url = urls.baseUrl + urls.favoritesUrl + "/" + status + "/"
				+ bandId + "/" + deviceId;
		if (status.equals("remove") && controller != null) {
			url = url + "/" + controller;
		}
		return url;
	}

	/**
	 * Optional segments follow the device id: lat and lon when both are non-empty, then the
	 * category unless it is empty or ROOT_CATEGORY_ID. For example, lat 40.1, lon -3.2 and
	 * category 9 give .../deviceId/40.1/-3.2/9. With only one coordinate, both are left out, and
	 * the category follows the device id directly.
	 */
	public String getLocationsUrl(final String lat, final String lon,
			final String categoryId) {
		String url = StringHelper.buildString(urls.baseUrl, urls.locationsUrl, DS,
				bandId, DS, deviceId);
		final boolean hasCategoryId = !Utils.isEmpty(categoryId)
				&& !categoryId.equals(ROOT_CATEGORY_ID);
		final boolean hasGeoData = (!Utils.isEmpty(lat) && !Utils.isEmpty(lon));
		if (hasGeoData) {
			url = StringHelper.buildString(url, DS, lat, DS, lon);
		}
		
		if (hasCategoryId) {
			url = StringHelper.buildString(url, DS, categoryId);
		}
		
		return url;

	}

	public String getLocationsGeoUrl(final String address) {
		// The typed address is URI-encoded, as the search query is, since it may contain spaces.
		return urls.baseUrl + urls.locationsGeoUrl + "/" + bandId + "/"
				+ deviceId + "/" + Uri.encode(address);
	}

	public String getLocationsDetailUrl(final String guid) {
		return urls.baseUrl + urls.locationsDetailUrl + "/" + bandId + "/"
				+ guid + "/" + deviceId;
	}

	/**
	 * source forms the segment before bandId; guid is appended only when source is section or
	 * itemDetail and guid is not null.
	 */
	public String getMenusUrl(final String source, final String guid) {
		String url = urls.baseUrl + urls.menusUrl + "/" + source + "/"
				+ bandId;
		if ((source.equals("section") || source.equals("itemDetail"))
				&& guid != null) {
			url = url + "/" + guid;
		}
		return url;
	}

	public String getMailingListPostUrl() {
		return urls.baseUrl + urls.mailingListPostUrl + "/" + bandId + "/"
				+ deviceId;
	}

	/**
	 * Builds the flag image address from the lowercased country code. A null country makes
	 * toLowerCase throw; the empty catch swallows the exception, and the method returns null.
	 */
	public String getFlagUrl(String country) {
		String res = null;
		try {
			res = "http://cdn.example/img/flags/png/"
					+ country.toLowerCase() + ".png";
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * An empty homePlayback becomes 0, and the category segment is added only when categoryId is
	 * non-null and not ROOT_CATEGORY_ID; for example, category 5 with empty playback ends in
	 * .../deviceId/0/5.
	 */
	public String getMusicUrl(final String categoryId, final String homePlayback) {
		String lHomeplayback = homePlayback;
		if (Utils.isEmpty(homePlayback)) {
			lHomeplayback = "0";
		}
		return categoryId != null && !categoryId.equals(ROOT_CATEGORY_ID) ? StringHelper.buildString(urls.baseUrl, urls.musicUrl, DS,
				bandId, DS, deviceId, DS, lHomeplayback, DS, categoryId)
				: StringHelper.buildString(urls.baseUrl, urls.musicUrl, DS,
						bandId, DS, deviceId, DS, lHomeplayback);
	}

	/**
	 * Delegates with homePlayback 0.
	 */
	public String getMusicUrl(final String categoryId) {
		return getMusicUrl(categoryId, "0");
	}

	public String getMusicDetailUrl(final String guid) {
		return urls.baseUrl + urls.musicDetailUrl + "/" + bandId + "/" + guid
				+ "/" + deviceId;
	}

	/**
	 * Ends in the fixed segment plist, as getHomePicturesUrl does.
	 */
	public String getBandUrl() {
		return StringHelper.buildString(urls.baseUrl, urls.bandUrl, DS, bandId, DS,
				deviceId, DS, "plist");
	}

	/**
	 * Negative pages select named modes instead of a number: -1 gives location, -2 gives
	 * photoslocation and -3 gives photos. Any other value is written as its decimal digits, so
	 * page 2 gives 2. commentType is lowercased, so a null commentType throws
	 * NullPointerException.
	 */
	public String getCommentsUrl(final String commentType, final String objSourceId,
			final String replyId, final int page) {
		String pageString;
		if (page == -1) {
			pageString = "location";
		} else if (page == -2) {
			pageString = "photoslocation";
		} else if (page == -3) {
			pageString = "photos";
		} else {
			pageString = "1";
			try {
				pageString = new Integer(page).toString();
			} catch (Exception e) {
			}
		}
		return urls.baseUrl + urls.commentsUrl + "/" + bandId + "/"
				+ commentType.toLowerCase() + "/" + objSourceId + "/"
				+ replyId + "/" + pageString + "/" + deviceId;
	}

	/**
	 * Token and secret become path segments after baseSSLUrl, followed by the device id.
	 */
	public String getCommentsLoginTwitterUrl(final String token, final String secret) {
		return urls.baseSSLUrl + urls.commentsLoginTwitterUrl + "/" + token + "/"
				+ secret + "/" + deviceId;
	}

	public String getCommentsLoginResetTwitterUrl() {
		return urls.baseSSLUrl + urls.commentsLoginTwitterResetUrl + "/"
				+ deviceId;
	}

	public String getFoursquareVerifyUrl(final String guid) {
		return urls.baseSSLUrl + urls.foursquareVerifyUrl + "/" + "/" + guid + "/"
				+ deviceId;
	}

	/**
	 * The reset, login and logout URLs for the social services take only the device id after their
	 * fragment.
	 */
	public String getFoursquareResetUrl() {
		return urls.baseSSLUrl + urls.foursquareResetUrl + "/" + deviceId;
	}

	public String getFacebookVerifyUrl(String uid) {
		return urls.baseSSLUrl + urls.facebookVerifyUrl + "/" + uid + "/"
				+ deviceId;
	}

	public String getFacebookResetUrl() {
		return urls.baseSSLUrl + urls.facebookResetUrl + "/" + deviceId;
	}

	public String getFacebookLoginUrl() {
		return urls.baseSSLUrl + urls.facebookLoginUrl + "/" + deviceId;
	}

	public String getFacebookLogoutUrl() {
		return urls.baseSSLUrl + urls.facebookLogoutUrl + "/" + deviceId;
	}

	public String getFoursquareLoginUrl() {
		return urls.baseSSLUrl + urls.foursquareLoginUrl + "/" + deviceId;
	}

	public String getFoursquareLogoutUrl() {
		return urls.baseSSLUrl + urls.foursquareLogoutUrl + "/" + deviceId;
	}

	public String getFeaturesUrl() {
		return urls.baseUrl + urls.featuresUrl + "/" + bandId + "/" + deviceId;
	}

	public String getFeaturesDetailUrl(final String category) {
		return urls.baseUrl + urls.featuresDetailUrl + "/" + bandId + "/"
				+ deviceId + "/" + category;
	}

	/**
	 * Same segment order as getCommentsUrl, without the page segment.
	 */
	public String getCommentsPostUrl(final String commentType, final String objSourceId,
			final String replyId) {
		return urls.baseUrl + urls.commentsPostUrl + "/" + bandId + "/"
				+ commentType.toLowerCase() + "/" + objSourceId + "/" + replyId
				+ "/" + deviceId;
	}

	public String getHomePicturesUrl() {
		return StringHelper.buildString(urls.baseUrl, urls.homePicturesUrl, DS,
				bandId, DS, deviceId, DS, "plist");
	}

	public String getNewsDetailUrl(final String guid) {
		return urls.baseUrl + urls.newsDetailUrl + "/" + bandId + "/" + deviceId
				+ "/" + guid;
	}

	/**
	 * Only the exact root id 0 drops the category segment; any other value, null included, is
	 * appended after the page number, so page 2 and category 4 give .../plist/2/4.
	 */
	public String getNewsUrl(final int pageNum, final String categoryId) {

		return categoryId != null && categoryId.equals(ROOT_CATEGORY_ID) ? urls.baseUrl + urls.newsUrl
				+ "/" + bandId + "/" + deviceId + "/plist/" + pageNum
				: urls.baseUrl + urls.newsUrl + "/" + bandId + "/" + deviceId
						+ "/plist/" + pageNum + "/" + categoryId;
	}

	/**
	 * categoryId is always appended here, even for the root id, unlike in getNewsUrl and
	 * getMusicUrl.
	 */
	public String getVideosUrl(final String categoryId) {
		return urls.baseUrl + urls.videosUrl + "/" + bandId + "/" + deviceId
				+ "/plist/" + categoryId;
	}

	public String getVideosDetailUrl(final String guid) {
		return urls.baseUrl + urls.videosDetailUrl + "/" + bandId + "/" + guid
				+ "/" + deviceId;
	}

	public String getPhotosUrl(final String categoryId) {
		return urls.baseUrl + urls.photosUrl + "/" + bandId + "/" + deviceId
				+ "/plist/" + categoryId;
	}

	public String getPhotosDetailUrl(final String guid) {
		return urls.baseUrl + urls.photosDetailUrl + "/" + bandId + "/" + guid
				+ "/" + deviceId;
	}

	public String getDiscographyUrl(final String categoryId) {
		return urls.baseUrl + urls.discographyUrl + "/" + bandId + "/" + deviceId
				+ "/plist/" + categoryId;
	}

	/**
	 * @param guid
	 * @return the discography detail URL for the given item
	 */
	public String getDiscographyDetailUrl(final String guid) {
		return urls.baseUrl + urls.discographyDetailUrl + "/" + bandId + "/"
				+ guid + "/" + deviceId;

	}

	public String getShareUrl() {
		return urls.baseUrl + urls.shareUrl + "/" + bandId + "/" + deviceId;
	}

	public String getLikeUrl(final String action, final String guid,
			final String controller) {

		return urls.baseUrl + urls.likesUrl + "/" + action + "/" + bandId
				+ "/" + deviceId + "/" + guid + "/" + controller;
	}

	/**
	 * The only endpoint with nothing appended: baseUrl plus the logger fragment.
	 */
	public String getLocationLoggerUrl() {
		return urls.baseUrl + urls.locationLoggerUrl;
	}

	/**
	 * The fixed segments plist and 1 come before the category.
	 */
	public String getToursUrl(final String categoryId) {
		return urls.baseUrl + urls.toursUrl + "/" + bandId + "/" + deviceId
				+ "/plist/1/"
				+ categoryId;
	}

	public String getToursDetailUrl(final String guid) {
		return urls.baseUrl + urls.toursDetailUrl + "/" + bandId + "/" + guid
				+ "/" + deviceId;
	}

	/**
	 * No device id here: only bandId and the event guid.
	 */
	public String getToursGoingUsersUrl(final String guid) {
		return urls.baseUrl + urls.toursGoingUsersUrl + "/" + bandId + "/"
				+ guid;
	}

	/**
	 * The device id comes before the guid, and no bandId is used.
	 */
	public String getPostGoingUrl(final String guid) {
		return urls.baseUrl + urls.postGoingUrl + "/" + deviceId + "/" + guid;
	}

	/**
	 * The type segment is optional and skipped when empty; neither bandId nor the device id is
	 * included.
	 */
	public String getSocialAccountUrl(final String guid, final String type) {
		return !Utils.isEmpty(type) ? urls.baseUrl + urls.socialAccountUrl
				+ "/" + guid + "/" + type : urls.baseUrl
				+ urls.socialAccountUrl + "/" + guid;
	}

	/**
	 * getBandId() returns the same bandId field that the other getters read directly.
	 */
	public String getPostShowUrl(final String guid) {
		return urls.baseUrl + urls.postShowPhotoUrl + "/" + getBandId() + "/"
				+ guid + "/" + deviceId;
	}

	public String getShowPhotosUrl(final String guid) {
		return urls.baseUrl + urls.showPhotosUrl + "/" + bandId + "/" + guid + "/"
				+ deviceId;
	}

	/**
	 * Only bandId is appended.
	 */
	public String getAttendeesUrl() {
		return urls.baseUrl + urls.attendeesUrl + "/" + bandId;
	}

	public String getBaseUrl() {
		return urls.baseUrl;
	}

	/**
	 * Like the public color getters, the package-private ones parse the stored string on every
	 * call, and Color.parseColor throws when the theme lacked that key or held a value it cannot
	 * read.
	 */
	int getListColorTextBody() {
		return Color.parseColor(colors.listTextColorBody);
	}

	/**
	 * Returns the raw theme string for callers that need it unparsed.
	 */
	String getListColorTextBodyString() {
		return colors.listTextColorBody;
	}

	String getListColorTextInfoString() {
		return colors.listTextColorInfo;
	}

	int getListColorTextTitle() {
		return Color.parseColor(colors.listTextTitleColor);
	}

	int getListColorTextInfo() {
		return Color.parseColor(colors.listTextColorInfo);
	}

	int getHighlightColor() {
		return Color.parseColor(colors.highlightColor);
	}
	
	int getPlayerMainLabelColor() {
		return Color.parseColor(colors.playerMainLabelColor);
	}

	int getPlayerTimeLabelColor() {
		return Color.parseColor(colors.playerTimeLabelColor);
	}

	int getPlayerProgressColor() {
		return Color.parseColor(colors.playerProgressColor);
	}

	public int getListColorEven() {
		return Color.parseColor(colors.listColorEven);
	}

	public int getListColorOdd() {
		return Color.parseColor(colors.listColorOdd);
	}

	public int getListSeparatorColor() {
		return Color.parseColor(colors.listSeparatorColor);
	}

	public int getButtonColor() {
		return Color.parseColor(colors.buttonColor);
	}

	public int getBubbleAddCommentColor() {
		return Color.parseColor(colors.bubbleAddCommentColor);
	}

	public int getBubbleNumberOfCommentsColor() {
		return Color.parseColor(colors.bubbleNumberOfCommentsColor);
	}

	public int getButtonTextColor() {
		return Color.parseColor(colors.buttonTextColor);
	}

	public int getNavigationTabColor() {
		return Color.parseColor(colors.navigationTabColor);
	}

	public int getUtilityBarBaseColor() {
		return Color.parseColor(colors.utilityBarBaseColor);
	}

	public int getNavigationTabTextColor() {
		return Color.parseColor(colors.navigationTabTextColor);
	}

	public int getPlayButtonOuterColor() {
		return Color.parseColor(colors.playButtonOuterColor);
	}

	public int getPlayButtonInnerColor() {
		return Color.parseColor(colors.playButtonInnerColor);
	}

	public int getPlayButtonCenterColor() {
		return Color.parseColor(colors.playButtonCenterColor);
	}
	
	public int getListGroupColor() {
		return Color.parseColor(colors.listGroupColor);
	}
	
	public int getListGroupTextColor() {
		return Color.parseColor(colors.listGroupTextColor);
	}

	public int getWindowBackground() {
		return Color.parseColor(colors.windowBackground);
	}

	/**
	 * Returns the active tab color after makeColorCorrection made it opaque and adjusted it
	 * against the inactive one.
	 */
	public int getTabBackground() {
		return Color.parseColor(colors.tabBackground);
	}

	public int getTabBackgroundIntactive() {
		return Color.parseColor(colors.tabBackgroundInactive);
	}

	/**
	 * headerColor is the fixed string set in initTheme, not a theme value.
	 */
	public int getHeaderColor(){
		return Color.parseColor(colors.headerColor);
	}

	/**
	 * Scans the raw tab rows for the iPhone controller name FeedbackViewController without going
	 * through the section maps; it returns false when there are no tabs.
	 */
	public boolean isMailingList() {
		final ArrayList<DataRow> tabs = getTabData();
		for (DataRow row : tabs) {
			final String val = row
					.getValue("kTabController");
			if (!Utils.isEmpty(val)) {
				if (val.equals("FeedbackViewController")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only the exact lowercase string true enables the option; an absent or empty value, or any
	 * other spelling such as TRUE, counts as false, and the other mailing list flags follow the
	 * same rule.
	 */
	public boolean isMaillingListGenreField() {
		final String val = mailingListConfig.get("kHasGenreList");
		return !Utils.isEmpty(val) && val.equals("true");
	}

	public boolean isMailingListRadioField() {
		final String val = mailingListConfig.get("kHasRadioInput");
		return !Utils.isEmpty(val) && val.equals("true");
	}
	
	public boolean isMailingListMozes() {
		final String val = mailingListConfig.get("kHasMozes");
		return !Utils.isEmpty(val) && val.equals("true");
	}

	/**
	 * Returns null when the model set no custom_terms.
	 */
	public String getMailingListCustomTerms() {
		return mailingListConfig.get("custom_terms");
	}

	public String getMailingListCustomMessage() {
		return mailingListConfig.get("custom_message");
	}

	public String getMailingListCustomField() {
		return mailingListConfig.get("custom_field_name");
	}

	public boolean isMailingListCustomTermsRequired() {
		final String val = mailingListConfig.get("custom_terms_required");
		return !Utils.isEmpty(val) && val.equals("true");
	}

	public boolean isMailingListForceBirthdayCheck() {
		final String val = mailingListConfig.get("force_birthday");
		return !Utils.isEmpty(val) && val.equals("true");
	}
	
    /**
     * Unparsed theme color strings: initTheme fills them, makeColorCorrection may rewrite the two
     * tab colors, and the color getters parse them on demand.
     */
    private class Colors {
        private String bubbleAddCommentColor;
        private String bubbleNumberOfCommentsColor;
        private String buttonColor;
        private String buttonTextColor;
        private String headerColor;
        private String highlightColor;
        private String listColorEven;
        private String listColorOdd;
        private String listGroupColor;
        private String listGroupTextColor;
        private String listSeparatorColor;
        private String listTextColorBody;
        private String listTextColorInfo;
        private String listTextTitleColor;
        private String navigationTabColor;
        private String navigationTabTextColor;
        private String playButtonCenterColor;
        private String playButtonInnerColor;
        private String playButtonOuterColor;
        private String playerMainLabelColor;
        private String playerProgressColor;
        private String playerTimeLabelColor;
        private String tabBackground;
        private String tabBackgroundInactive;
        private String utilityBarBaseColor;
        private String windowBackground;

    }
	
	/**
	 * Holds two kinds of entries: endpoint path fragments from string resources, which the getters
	 * join to baseUrl or baseSSLUrl, and background image URLs from the theme, which the getters
	 * return unchanged.
	 */
	private class URLs {
		private String baseUrl;
		private String baseSSLUrl;
		private String commentsUrl;
		private String commentsLoginTwitterUrl;
		private String commentsLoginTwitterResetUrl;
		private String foursquareVerifyUrl;
		private String foursquareResetUrl;
		private String facebookVerifyUrl;
		private String facebookResetUrl;
		private String foursquareLoginUrl;
		private String facebookLoginUrl;
		private String foursquareLogoutUrl;
		private String facebookLogoutUrl;
		private String featuresUrl;
		private String featuresDetailUrl;
		private String dynamicConfigUrl;
		private String commentsPostUrl;
		private String homePicturesUrl;
		private String newsUrl;
		private String videosUrl;
		private String videosDetailUrl;
		private String musicUrl;
		private String photosUrl;
		private String photosDetailUrl;
		private String discographyUrl;
		private String discographyDetailUrl;
		private String musicDetailUrl;
		private String shareUrl;
		private String likesUrl;
		private String locationLoggerUrl;
		private String toursUrl;
		private String toursDetailUrl;
		private String toursGoingUsersUrl;
		private String postGoingUrl;
		private String socialAccountUrl;
		private String postShowPhotoUrl;
		private String showPhotosUrl;
		private String mailingListPostUrl;
		private String storeUrl;
		private String linksUrl;
		private String bandUrl;
		private String updatesUrl;
		private String recentActivityUrl;
		private String twitterUrl;
		private String attendeesUrl;
		private String itemsUrl;
		private String itemsDetailUrl;
		private String itemLikeUrl;
		private String musicLikeUrl;
		private String extrasUrl;
		private String pushServiceSaveUrl;
		private String pushServiceDeleteUrl;
		private String playlistUrl;
		private String videoClickUrl;
		private String ustreamUrl;
		private String livestreamUrl;
        private String livestreamChannelUrl;
        private String flagCommentUrl;
		private String badgesUrl;
		private String badgesPreviewUrl;
		private String categoriesUrl;
		private String applicationImageUrl;
		private String searchUrl;
		private String submitEmailUrl;
		private String newsDetailUrl;
		private String topUsersUrl;
		private String topUsersLookupUrl;
		private String favoritesUrl;
		private String locationsUrl;
		private String locationsGeoUrl;
		private String locationsDetailUrl;
		private String menusUrl;
		private String userAccountUrl;
		private String userProfileUrl;
		private String userProfileUpdateUrl;
		private String statusPostUrl;
		private String friendsFollowingListUrl;
		private String friendsFollowersListUrl;
		private String friendsBlockedListUrl;
		private String friendsFindUrl;
		private String friendsInviteUrl;
		private String friendsAddUrl;
		private String friendsBlockUrl;
		private String friendsUnblockUrl;
		private String friendsDeleteUrl;
		private String messagesGetUrl;
		private String messagesSentUrl;
		private String messagesPostUrl;
		private String checkinCheckinUrl;
		private String checkinLocationsUrl;

		private String menusBackgroundUrl;
		private String locationsBackgroundUrl;

		private String categoriesBackgroundUrl;
		private String mailinglistBackgroundUrl;
		private String topuserBackgroundUrl;
		private String favoritesBackgroundUrl;
    private String launcherBackgroundUrl;
		private String videosBackgroundUrl;
    private String musicBackgroundUrl;
    private String newsBackgroundUrl;
		private String eventsBackgroundUrl;
		private String wallBackgroundUrl;
		private String moreBackgroundUrl;
		private String gridBackgroundUrl;
		private String commentsBackgroundUrl;
		private String tipcalcBackgroundUrl;

		private String headerBackgroundUrl;
		private String headerLogoUrl;
	}

}
