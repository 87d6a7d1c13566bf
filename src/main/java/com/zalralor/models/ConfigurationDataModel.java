/*
 * Parses an app configuration property list, taken from a file, a stream or bytes downloaded from
 * a URL, into rootDict. It then copies that dictionary, in one pass of initConfigurationData, into
 * typed fields: identity strings, a tier, flags, style and mailing-list maps, launcher, tab, band
 * and ad rows, and a theme map. Getters expose those results afterwards. Color sub-dictionaries
 * become hex strings for the theme but decimal packed integers for launcher and tab rows.
 * Background image URLs are rewritten using the display size read while the theme is parsed. A
 * failure to parse, or a missing required key, surfaces as AppInitException, while optional
 * sections fail softly and are only logged.
 */
package com.zalralor.models;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.zalralor.exceptions.AppInitException;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.NSString;
import com.zalralor.plist.PropertyListParser;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Every field is filled once by a constructor and no method here changes it later, but the getters
 * return the live collections and rows, not copies.
 */
public class ConfigurationDataModel implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = ConfigurationDataModel.class.getName();
	
	public static final int TIER_NO_DEBUG = -1;	
	/**
	 * The tier property maps "pro" to TIER_PRO and "plus" to TIER_PLUS; anything else, including a
	 * missing value, gives TIER_CORE. The launcher checks can lower the result afterwards.
	 */
	public static final int TIER_CORE     = 0;
	public static final int TIER_PLUS     = 1;
	public static final int TIER_PRO      = 2;
	
	/**
	 * Slot order in adData follows this array, and its strings are the same as PROVIDER and
	 * PROVIDER_SITE_ID, so both must change together.
	 */
	public static final String[] AD_KEYS = new String[] {              
		"provider", "provider_site_identifier" 
	};
			
	public static final String K_ARTIST_NAME = "kArtistName";
        
    /**
     * This key and kBandID, kArtistName and kRoadieLink are required: initConfigurationData calls
     * toString on their lookups without a null check, so a missing one throws and the constructor
     * turns that into AppInitException.
     */
    public static final String CF_BUNDLE_DISPLAY_NAME = "CFBundleDisplayName";
	public static final String K_BAND_ID                       = "kBandID";	
	public static final String K_ROADIE_LINK                   = "kRoadieLink";	
	public static final String K_AD_DATA                       = "kAdData";
	public static final String K_LAUNCHER_DATA                 = "kLauncherData";
	public static final String K_THEME_DATA                    = "kThemeData";
	public static final String K_TAB_DATA                      = "kTabData";
	public static final String USE_DYNAMIC_THEME               = "useDynamicTheme";
	public static final String K_MUSIC_PLAYER_LABEL            = "kMusicPlayerLabel";
	public static final String K_MUSIC_PLAYER_TIME             = "kMusicPlayerTime";	
	public static final String K_MUSIC_PLAYER_PROGRESS         = "kMusicPlayerProgress";
	public static final String K_ITEM_VIEW_DEFAULT             = "kItemViewDefault";
	public static final String K_HOME_ACTION_TYPE              = "kHomeActionType";
	public static final String K_SHOWS_CELL_STYLE              = "kShowsCellStyle";	
	public static final String K_HOME_VIEW_STYLE               = "kHomeViewStyle";
	public static final String K_HOME_GALLERY_STYLE            = "kHomeGalleryStyle";
	public static final String K_FANWALL_STYLE                 = "kFanWallStyle";
	public static final String K_PHOTO_GRID_SIZE               = "kPhotoGridSize";
	public static final String FANWALL_BUBBLE_STYLE            = "BubbleStyle";	
	public static final String FANWALL_BUBBLE2_STYLE           = "Bubble2Style";
	public static final String K_MOVIE_PREVIEW_STYLE           = "MRMoviePreviewStyle";
	public static final String MOVIE_PREVIEW_ENHANCED          = "MRMoviePreviewStyleFullscreen";
	public static final String K_MUSIC_TABLE_SEPARATOR_COLOR   = "kMusicTableSeparatorColor";
	public static final String K_MUSIC_TABLE_EVEN_COLOR   	  	= "kMusicTableEvenColor";
	public static final String K_MUSIC_TABLE_ODD_COLOR         = "kMusicTableOddColor";
	public static final String K_MORE_TABLE_SEPARATOR_COLOR    = "kMoreTableSeparatorColor";
	public static final String K_NAVIGATION_ITEM_TITLE_COLOR   = "kNavigationItemTitleColor";
	public static final String K_NAVIGATION_BAR_COLOR          = "kNavigationBarColor";
	public static final String K_TABLE_BACKGROUND_COLOR        = "kTableBackgroundColor";
	public static final String K_GLOBAL_TEXT_COLOR             = "kGlobalTextColor";
	public static final String K_ALT_TEXT_COLOR                = "kAltTextColor";
	public static final String K_DARK_BACKGROUND_COLOR         = "kDarkBackgroundColor";
	public static final String K_HIGHLIGHT_COLOR               = "kHighlightColor";
	public static final String K_LIGHT_BACKGROUND_COLOR        = "kLightBackgroundColor";
	public static final String K_TAB_BACKGROUND_COLOR          = "kTabBackgroundColor";
	public static final String K_CERT_TYPE                     = "kCertType";
	public static final String K_HAS_GENRE_LIST                = "kHasGenreList";
	public static final String K_HAS_MOZES                     = "kHasMozes";
	public static final String K_HAS_RADIO_INPUT               = "kHasRadioInput";
	/**
	 * Names a nested dictionary; the four keys after it are read inside that dictionary, not from
	 * the root.
	 */
	public static final String K_MAILING_LIST                   = "mailinglist";
	public static final String K_CUSTOM_TERMS_REQUIRED         = "custom_terms_required";
	public static final String K_FORCE_BIRTHDAY                = "force_birthday";
	public static final String K_CUSTOM_MESSAGE                = "custom_message";
	public static final String K_CUSTOM_TERMS                  = "custom_terms";
	public static final String K_CUSTOM_FIELD_NAME             = "custom_field_name";
	public static final String K_HAS_BADGES                    = "kHasBadges";
	public static final String K_QR_INFO_TEXT                  = "QRInfoText";
	public static final String K_NEWS_LIST_TYPE                = "kNewsListType";
	public static final String K_APP_STORE_URL                 = "kAppStoreURL";
	public static final String K_URL                           = "kUrl";
		
	public static final String PROVIDER = "provider";
	public static final String PROVIDER_SITE_ID = "provider_site_identifier";
	
	public static final String CLEAR_CACHES   = "clearCaches";
	public static final String TIER           = "tier";
	public static final String K_TAB_CONTROLLER    = "kTabController";
	public static final String K_TAB_DISPLAY_NAME  = "kTabDisplayName";	

	public static final int BOTTOM_NAV_COUNT = 5;
	public static final int DEFAULT_PUSH_SERVICE_CHECK_INTERVAL = 43200000;
	public static final String DEFAULT = "default";

	/**
	 * Same strings as COLOR_KEYS, so lookups by these names in a color row match the slots
	 * getThemeColor and getTabColor fill.
	 */
	public static final String RED   = "red";
	public static final String GREEN = "green";
	public static final String BLUE  = "blue";
	public static final String ALPHA = "alpha";

	/**
	 * These literals repeat the entries of LAUNCHER_KEYS; callers reading launcherData by these
	 * names only find values while the two lists agree.
	 */
	public static final String ROWS               = "rows";
	public static final String COLUMNS            = "columns";
	public static final String BUTTON_WIDTH       = "button_width";
	public static final String BUTTON_HEIGHT      = "button_height";
	public static final String BUTTON_MARGIN_X    = "button_margin_x";
	public static final String BUTTON_MARGIN_Y    = "button_margin_y";
	public static final String INSET_TOP          = "inset_top";
	public static final String INSET_BOTTOM       = "inset_bottom";
	public static final String ICON_TEXT          = "icon_text";
	public static final String ICON_WIDTH         = "icon_width";
	public static final String ICON_HEIGHT        = "icon_height";
	public static final String FONT               = "font";
	public static final String HEADER_IMAGE_SMALL = "header_image_small";
	public static final String HEADER_IMAGE_LARGE = "header_image_large";
	public static final String FOOTER_RGBA        = "footer_rgba";
	public static final String GRID_BACK_RGBA     = "grid_back_rgba";

	/**
	 * TAB_ICON_TEXT is the same string as ICON_TEXT, so tab rows and the launcher row share that
	 * key name.
	 */
	public static final String TAB_ICON_IMAGE_URL      = "icon_image_url";
	public static final String TAB_ICON_TEXT           = "icon_text";
	public static final String TAB_CORNER_RADIUS       = "corner_radius";
	public static final String TAB_BUTTON_IMAGE_URL    = "button_image_url";
	public static final String TAB_ICON_TEXT_RGBA      = "icon_text_rgba";
	public static final String TAB_ICON_SHADOW_RGBA    = "icon_shadow_rgba";
	public static final String TAB_BUTTON_OVERLAY_RGBA = "button_overlay_rgba";
	public static final String CATEGORY_ID             = "category_id";

	public static final String TITLE           = "title";
	public static final String COPYRIGHT       = "copyright";
	public static final String GUID            = "guid";
	public static final String APPLINK         = "applink";
	public static final String ICON_IMG        = "icon_img";
	public static final String BIO_IMG         = "bio_img";
	public static final String MUSICHEADER_IMG = "musicheader_img";
	public static final String BIO             = "bio";
	public static final String ACTIVE_SINCE    = "active_since";

	/**
	 * Each key, when present under backgroundImages in the theme, ends up in themeConfigs as a URL
	 * resized for this display.
	 */
	public static final String LAUNCHER_BACKGROUND    = "launcher_bg";
	public static final String VIDEOS_BACKGROUND      = "videos_bg";
	public static final String CATEGORIES_BACKGROUND  = "categories_bg";
	public static final String MAILINGLIST_BACKGROUND = "mailinglist_bg";
	public static final String MUSIC_BACKGROUND       = "music_bg";
	public static final String NEWS_BACKGROUND        = "news_bg";
	public static final String EVENTS_BACKGROUND      = "events_bg";
	public static final String WALL_BACKGROUND        = "wall_bg";
	public static final String MORE_BACKGROUND        = "more_bg";
	public static final String MENUS_BACKGROUND       = "menus_bg";
	public static final String LOCATIONS_BACKGROUND   = "locations_bg";
	public static final String COMMENTS_BACKGROUND    = "comments_bg";
	public static final String TOPUSER_BACKGROUND     = "topuser_bg";
	public static final String FAVORITES_BACKGROUND   = "favorites_bg";
	public static final String TIPCALC_BACKGROUND     = "tipcalc_bg";
	public static final String GRID_BACKGROUND        = "grid_bg";

	/**
	 * These names are both the lookup keys inside kThemeData and the keys under which the values
	 * are stored in themeConfigs.
	 */
	public static final String HEADER_LOGO       = "headerLogo";
	public static final String HEADER_IMAGE      = "headerImage";
	public static final String BACKGROUND_IMAGES = "backgroundImages";
		
	/**
	 * Each channel falls back to "0" when missing, and the values are later read back by name, so
	 * the order here only sets slot positions.
	 */
	private static final String[] COLOR_KEYS = new String[] {
		"red", "green", "blue", "alpha"
	};

	/**
	 * Sixteen entries; the position of a key here is its slot index in launcherData.
	 */
	private static final String[] LAUNCHER_KEYS = new String[] { 
		"rows", "columns", "button_width", "button_height", "button_margin_x", 
		"button_margin_y", "inset_top", "inset_bottom", "icon_text", "icon_width", 				 
		"icon_height", "font", "header_image_small", "header_image_large",
		"footer_rgba", "grid_back_rgba"
	};
	
	/**
	 * Eleven entries; every tab row gets eleven slots in this order, and a key the tab lacks
	 * leaves its slot's key and value null instead of shifting later keys down.
	 */
	private static final String[] TAB_KEYS = new String[] {		
		K_TAB_CONTROLLER, K_TAB_DISPLAY_NAME, TAB_ICON_IMAGE_URL, TAB_ICON_TEXT,
		TAB_CORNER_RADIUS, TAB_BUTTON_IMAGE_URL, TAB_ICON_TEXT_RGBA, TAB_ICON_SHADOW_RGBA,
		TAB_BUTTON_OVERLAY_RGBA, CATEGORY_ID, K_URL
	};
	
	/**
	 * Read from the top level of the root dictionary, each with "" as the fallback.
	 */
	public static final String[] BAND_KEYS = new String[] {
		"title", "copyright", GUID, APPLINK,
		ICON_IMG, BIO_IMG, MUSICHEADER_IMG, BIO, ACTIVE_SINCE
	};
	private static final String[] BACKGROUNDS = new String[] {		
		LAUNCHER_BACKGROUND, VIDEOS_BACKGROUND, CATEGORIES_BACKGROUND, 
		MAILINGLIST_BACKGROUND, MUSIC_BACKGROUND, NEWS_BACKGROUND, 
		EVENTS_BACKGROUND, WALL_BACKGROUND, MORE_BACKGROUND, MENUS_BACKGROUND,
		LOCATIONS_BACKGROUND, COMMENTS_BACKGROUND, TOPUSER_BACKGROUND, 
		FAVORITES_BACKGROUND, TIPCALC_BACKGROUND, GRID_BACKGROUND
	};

    /**
     * Sixteen theme keys, each expected to hold a color dictionary that getThemeColor turns into a
     * hex string.
     */
    private static final String[] UI_KEYS = new String[] { 
		K_NAVIGATION_BAR_COLOR, K_NAVIGATION_ITEM_TITLE_COLOR, 
		K_MORE_TABLE_SEPARATOR_COLOR, K_TABLE_BACKGROUND_COLOR, 
		K_MUSIC_TABLE_ODD_COLOR, K_MUSIC_TABLE_EVEN_COLOR,  K_MUSIC_TABLE_SEPARATOR_COLOR,
		K_GLOBAL_TEXT_COLOR, K_ALT_TEXT_COLOR, K_DARK_BACKGROUND_COLOR, 
		K_HIGHLIGHT_COLOR, K_LIGHT_BACKGROUND_COLOR, 
		K_TAB_BACKGROUND_COLOR, K_MUSIC_PLAYER_LABEL, 
		K_MUSIC_PLAYER_TIME, K_MUSIC_PLAYER_PROGRESS
    };
    
	/**
	 * Set from the required root keys; no fallback exists for any of them.
	 */
	private String appId;
	private String appName;
	private String artistName;
	private int tier;
	private String roadieLink;
	
	/**
	 * Stays a freshly built DataRow when kAdData is missing or is not a dictionary.
	 */
	private DataRow adData                   = new DataRow();	
	private boolean clearCaches              = false;
	private boolean hasBadges                = false;
	
	/**
	 * Always holds all ten style keys once construction succeeds, with "" for any key that is
	 * absent or empty.
	 */
	private Hashtable<String, String> customStyleConfig = new Hashtable<String, String>();
	/**
	 * Always holds the three root flags; the five nested keys are present only when the
	 * mailinglist dictionary exists.
	 */
	private Hashtable<String, String> mailingListConfig = new Hashtable<String, String>();	

	private DataRow launcherData = new DataRow();
	private ArrayList<DataRow> tabData = new ArrayList<DataRow>(); 
	private DataRow bandData = new DataRow();

	//theme specific data
	private boolean useDynamicTheme = false;
	/**
	 * Empty when kThemeData is missing or not a dictionary; a UI color key whose value fails to
	 * parse is left out.
	 */
	private Hashtable<String, String> themeConfigs = new Hashtable<String, String>();

	/**
	 * Set only when backgroundImages is present, right before getBackgroundImageProperty uses
	 * them; otherwise they stay 0.
	 */
	private int deviceWidth;
	private int deviceHeight;

	/**
	 * Replaced by each constructor with the parsed root; package-private, so it stays reachable
	 * from the same package after construction.
	 */
	NSDictionary rootDict = new NSDictionary();

	public ConfigurationDataModel(File configFile, Context ctx) throws AppInitException {	
		try {
			// The cast fails for a property list whose root is not a dictionary, and the catch
			// reports that as AppInitException like any other parse error.
			rootDict = (NSDictionary) PropertyListParser.parse(configFile);
			initConfigurationData(ctx);
		} catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
			throw new AppInitException("error parsing config data (file)");
		}
	}

	public ConfigurationDataModel(InputStream stream, Context ctx) throws AppInitException {	
		try {
			rootDict = (NSDictionary) PropertyListParser.parse(stream);
			initConfigurationData(ctx);
		} catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
			throw new AppInitException("error parsing infoplist (InputStream)");
		}
	}

	public ConfigurationDataModel(String configUrl, Context ctx) throws AppInitException {		
		// The download happens before the try, so anything thrown by getBinaryBytes is not logged
		// or wrapped by this constructor's catch.
		HttpClient client = HttpClient.getInstance(ctx);
		byte[] propertyListBytes = client.getBinaryBytes(configUrl);
		try {
			rootDict = (NSDictionary) PropertyListParser.parse(propertyListBytes);
			initConfigurationData(ctx);			
		} catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
			throw new AppInitException("error parsing config data: " + configUrl);
		} 		
	}

	/**
	 * Fills every field from rootDict, so rootDict must already hold the parsed root. Sections run
	 * in a fixed order: the tier is set before the launcher section can lower it, and the display
	 * size is read before background URLs are rewritten. Each required string lookup throws on a
	 * missing key and aborts the whole construction.
	 */
	private void initConfigurationData(Context ctx) {
		//STRING PROPERTIES
		appId = rootDict.objectForKey(K_BAND_ID).toString();
		appName = rootDict.objectForKey(CF_BUNDLE_DISPLAY_NAME).toString();
		artistName = rootDict.objectForKey(K_ARTIST_NAME).toString();
		roadieLink = rootDict.objectForKey(K_ROADIE_LINK).toString();

		// Example: tier "plus" gives TIER_PLUS, tier "Pro" gives TIER_CORE because the comparison
		// is case-sensitive, and a missing or empty tier gives the default "core" and so
		// TIER_CORE.
		String sTier = getProperty(TIER, "core");

		if (sTier.equals("pro")) {
			tier = TIER_PRO;
		} 
		else if (sTier.equals("plus")) {
			tier = TIER_PLUS;
		}
		else {
			tier = TIER_CORE;
		}		
		
		// Only the exact string "1" turns the flag on; "true", "yes" or " 1" leave it false.
		String clearCache = getProperty(CLEAR_CACHES, "0");
		
		if (clearCache.equals("1")) {
			clearCaches = true;
		}	
		
		//CUSTOM FLAGS		
		String sHasBadges = getProperty(K_HAS_BADGES, "0");
		// Same exact-"1" rule as clearCaches.
		if (sHasBadges.equals("1")) {
			hasBadges = true;
		}
			
		//CUSTOM STYLES
		customStyleConfig.put(K_ITEM_VIEW_DEFAULT, getProperty(K_ITEM_VIEW_DEFAULT, ""));
		// Each style value comes through the root getProperty, so a missing or empty entry is
		// stored as "" and a Hashtable never receives a null value.
		customStyleConfig.put(K_HOME_ACTION_TYPE, getProperty(K_HOME_ACTION_TYPE, ""));
		customStyleConfig.put(K_HOME_VIEW_STYLE, getProperty(K_HOME_VIEW_STYLE, ""));
		customStyleConfig.put(K_HOME_GALLERY_STYLE, getProperty(K_HOME_GALLERY_STYLE, ""));
		customStyleConfig.put(K_FANWALL_STYLE, getProperty(K_FANWALL_STYLE, ""));
		customStyleConfig.put(K_SHOWS_CELL_STYLE, getProperty(K_SHOWS_CELL_STYLE, ""));
		customStyleConfig.put(K_NEWS_LIST_TYPE, getProperty(K_NEWS_LIST_TYPE, ""));
		customStyleConfig.put(K_MOVIE_PREVIEW_STYLE, getProperty(K_MOVIE_PREVIEW_STYLE, ""));
		customStyleConfig.put(K_PHOTO_GRID_SIZE, getProperty(K_PHOTO_GRID_SIZE, ""));
		customStyleConfig.put(K_QR_INFO_TEXT, getProperty(K_QR_INFO_TEXT, ""));		
		
		//MAILING LIST CONFIG
		String bitVal =  getProperty(K_HAS_GENRE_LIST, "0");
		// These three flags are always stored, after StringHelper.convertBit, using "0" when the
		// root key is missing.
		mailingListConfig.put(K_HAS_GENRE_LIST, StringHelper.convertBit(bitVal));
		
		bitVal =  getProperty(K_HAS_MOZES, "0");
		mailingListConfig.put(K_HAS_MOZES, StringHelper.convertBit(bitVal));
		
		bitVal =  getProperty(K_HAS_RADIO_INPUT, "0");
		mailingListConfig.put(K_HAS_RADIO_INPUT, StringHelper.convertBit(bitVal));
		
		// getClass().equals accepts only an exact NSDictionary; an entry of any other plist type
		// skips the whole nested block.
		if (rootDict.objectForKey(K_MAILING_LIST) != null &&
				rootDict.objectForKey(K_MAILING_LIST).getClass().equals(NSDictionary.class)) {				

			NSDictionary mailingListProps = (NSDictionary) rootDict.objectForKey(K_MAILING_LIST);			

			// custom_terms_required falls back to "1" while force_birthday falls back to "0", so
			// an empty mailinglist dictionary still requires terms.
			bitVal = getProperty(mailingListProps, K_CUSTOM_TERMS_REQUIRED, "1");
			mailingListConfig.put(K_CUSTOM_TERMS_REQUIRED, StringHelper.convertBit(bitVal));

			bitVal = getProperty(mailingListProps, K_FORCE_BIRTHDAY, "0");
			mailingListConfig.put(K_FORCE_BIRTHDAY, StringHelper.convertBit(bitVal));
			
			String val = getProperty(mailingListProps, K_CUSTOM_MESSAGE, "");
			// Text fields are trimmed before storage; a missing value stays "".
			mailingListConfig.put(K_CUSTOM_MESSAGE, val.trim());
			
			val = getProperty(mailingListProps, K_CUSTOM_TERMS, "");
			mailingListConfig.put(K_CUSTOM_TERMS, val.trim());
			
			val = getProperty(mailingListProps, K_CUSTOM_FIELD_NAME, "");
			mailingListConfig.put(K_CUSTOM_FIELD_NAME, val.trim());
		}
		
		//LAUNCHER DATA 
		if (rootDict.objectForKey(K_LAUNCHER_DATA) != null &&
				rootDict.objectForKey(K_LAUNCHER_DATA).getClass().equals(NSDictionary.class)) {
			
			// Fresh keys and values arrays of sixteen slots replace whatever launcherData held,
			// one slot per LAUNCHER_KEYS entry.
			NSDictionary launcherDict = (NSDictionary) rootDict.objectForKey(K_LAUNCHER_DATA);
			launcherData.values = new String[LAUNCHER_KEYS.length];
			launcherData.keys = new String[LAUNCHER_KEYS.length];
			int i = 0;
			for (String key : LAUNCHER_KEYS) {
				try {
					launcherData.keys[i] = key;                                 
					// Only the two rgba keys holding a dictionary become colors; a color given as
					// a plain string falls through to getProperty and is stored as that text.
					if ((key.equals("footer_rgba") || key.equals(GRID_BACK_RGBA)) &&
							launcherDict.objectForKey(key) != null &&
							launcherDict.objectForKey(key).getClass().equals(NSDictionary.class)) {
	
						NSDictionary dict = (NSDictionary) launcherDict.objectForKey(key);
						launcherData.values[i] = getTabColor(dict);
					}
					else {
						// Every other launcher key, including text and image keys, falls back to
						// "0" when missing or empty.
						launcherData.values[i] = getProperty(launcherDict, key, "0");
					}
					i++;
				}
				catch (Exception e) {				
					Logger.loge(TAG, StringHelper.buildString(e.getMessage(), "->", "key index: ", String.valueOf(i)));
				}			
			}
			//NO LAUNCHER DETECTED!
			if ((Utils.isEmpty(launcherData.getValue("columns")) || Utils.isEmpty(launcherData.getValue("rows")))
					|| "0".equals(launcherData.getValue("columns")) || "0".equals(launcherData.getValue("rows"))) {								
				// Example: a launcher dictionary with columns 4 but no rows sets tier to
				// TIER_CORE, even for a "plus" or "pro" config.
				tier = TIER_CORE;				
			}					
		}
		else if (tier == TIER_PRO) {					
			tier = TIER_CORE;
		}
		
		//TAB DATA 
		try {
			// A missing kTabData makes tabs null and getArray throw, and a non-array throws on the
			// cast; both are caught below and leave tabData empty.
			NSArray tabs = (NSArray) rootDict.objectForKey(K_TAB_DATA);				
			NSObject[] tabObjects = tabs.getArray();
			
			// Tabs keep the order of the plist array; an element that is not a dictionary is
			// skipped without a log entry.
			for (NSObject param : tabObjects) {
				try {
					DataRow data = new DataRow();
					int i = 0;
					// The arrays are sized to TAB_KEYS even for keys the tab lacks, so positions
					// stay aligned with TAB_KEYS.
					data.keys = new String[TAB_KEYS.length];
					data.values = new String[TAB_KEYS.length];
					if (param.getClass().equals(NSDictionary.class)) {						
						for(String key : TAB_KEYS) {							                    
							if (((NSDictionary)param).objectForKey(key) != null) {
								NSObject value = ((NSDictionary)param).objectForKey(key);
	
								// Only string values are kept as-is; a number, boolean or array
								// under any tab key leaves that slot null.
								if (value.getClass().equals(NSString.class)) {
									data.keys[i] = key;
									data.values[i] = value.toString();
									
								}
								else if(value.getClass().equals(NSDictionary.class) &&
	   (key.equals(TAB_ICON_TEXT_RGBA) || key.equals(TAB_BUTTON_OVERLAY_RGBA) || key.equals(TAB_ICON_SHADOW_RGBA))) {		                    								                
									// The three rgba keys accept a color dictionary, stored as a
									// decimal packed integer from getTabColor.
									NSDictionary dict = (NSDictionary) value;                    
									data.keys[i] = key;
									data.values[i] = getTabColor(dict);
								}
							}					
							// The index advances for every key, found or not, which keeps slot i
							// tied to TAB_KEYS[i].
							i++;
						}
						// A tab is added even when none of its keys matched, giving a row whose
						// slots are all null.
						tabData.add(data);
					} 
				} catch (Exception e) {
					// A failure inside one tab drops only that tab and is logged at debug level;
					// the other tabs still load.
					Logger.logd(TAG, e.getMessage());					
				}				
			}
		} catch(Exception e) {
			Logger.loge(TAG, e.getMessage());			
		}		
		
		//BAND DATA
		bandData.values = new String[BAND_KEYS.length];		
		// Nine slots, one per BAND_KEYS entry, each filled with "" when the root key is absent.
		bandData.keys = new String[BAND_KEYS.length];	
		for (int i = 0; i < BAND_KEYS.length; i++) {
			try {				
				// The value is set before the key, so if getProperty threw, that slot would keep a
				// null key.
				bandData.values[i] = getProperty(BAND_KEYS[i], "");				
				bandData.keys[i] = BAND_KEYS[i];				
			}
			catch (Exception e) {				
				Logger.loge(TAG, StringHelper.buildString(e.getMessage(), "->", "key index: ", String.valueOf(i)));
			}
		}
		//AD DATA
		try {						
			// Ad data needs an exact NSDictionary under kAdData; otherwise adData keeps its
			// initial state.
			if (rootDict.objectForKey(K_AD_DATA) != null &&
					rootDict.objectForKey(K_AD_DATA).getClass().equals(NSDictionary.class)) {
				NSDictionary adDict = (NSDictionary) rootDict.objectForKey(K_AD_DATA);
				// Both ad slots get "" when their keys are missing, so a present but empty kAdData
				// still yields two keys with empty values.
				adData.values = new String[AD_KEYS.length];		
				adData.keys = new String[AD_KEYS.length];				
				for(int i = 0; i < AD_KEYS.length; i++) {
					adData.values[i] = getProperty(adDict, AD_KEYS[i], "");
					adData.keys[i] = AD_KEYS[i];
				}
			}
		} catch(Exception e) {
			Logger.logd(TAG, e.getMessage());			
		}				
		//THEME DATA
		if (rootDict.objectForKey(K_THEME_DATA) != null &&
				rootDict.objectForKey(K_THEME_DATA).getClass().equals(NSDictionary.class)) {				
			// Theme parsing needs an exact NSDictionary under kThemeData; otherwise
			// useDynamicTheme stays false and themeConfigs stays empty.
			NSDictionary themeDict = (NSDictionary) rootDict.objectForKey(K_THEME_DATA);			

			// Like the other flags, only the exact string "1" enables the dynamic theme.
			useDynamicTheme = (getProperty(themeDict, USE_DYNAMIC_THEME, "0").equals("1")) ? true : false;
			
			//get colored UI properties
			for (String key: UI_KEYS) {
				try {
					// A missing key gives a null dict, which getThemeColor maps to "#00000000"; a
					// value of another plist type throws on the cast, is logged, and leaves that
					// key out of themeConfigs.
					NSDictionary dict = (NSDictionary) themeDict.objectForKey(key);
					themeConfigs.put(key, getThemeColor(dict));					
				} catch (Exception e) {
					Logger.loge(TAG, e.getMessage());
				}
			}					
			// Header logo and header image are stored as plain strings, "" when missing.
			themeConfigs.put(HEADER_LOGO, getProperty(themeDict, HEADER_LOGO, ""));
			//GET HEADER IMAGE URL
			String headerImgUrl = getProperty(themeDict, HEADER_IMAGE, "");
			themeConfigs.put(HEADER_IMAGE, headerImgUrl);				
			
			//GET BACKGROUND IMAGES, SIZED FOR THE DEVICE
			if (themeDict.objectForKey(BACKGROUND_IMAGES) != null &&
					themeDict.objectForKey(BACKGROUND_IMAGES).getClass().equals(NSDictionary.class)) {
				
				// backgroundImages must be an exact NSDictionary for any background URL to be
				// stored.
				NSDictionary bgs = (NSDictionary) themeDict.objectForKey(BACKGROUND_IMAGES);				

				//get device width and height
				WindowManager winMgr = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
				// The display size is read here, before the loop below, because
				// getBackgroundImageProperty sizes every URL from deviceWidth and deviceHeight.
				Display display = winMgr.getDefaultDisplay();

				deviceWidth = display.getWidth();
				deviceHeight = display.getHeight();	
				// With an empty backgroundImages dictionary no background keys are stored;
				// otherwise all sixteen are stored, "" for those missing.
				if (bgs.count() > 0) {
					for (String key: BACKGROUNDS) {
						themeConfigs.put(key, getBackgroundImageProperty(bgs, key, ""));
					}
				}
			}			
		}
	}	

	public String getAppName() {
		return appName;
	}

	public String getAppId() {		
		return appId;
	}

	public DataRow getLauncherData() {
		return launcherData;
	}
	
	public DataRow getBandData() {
		return bandData;
	}

	public DataRow getAdData() {
		return adData;
	}

	/**
	 * Returns the live list, so callers that add or remove tabs change what getAllSections later
	 * reports.
	 */
	public ArrayList<DataRow> getTabData() {
		return tabData;
	}

	public boolean isClearCaches() {
		return clearCaches;
	}
	
	public boolean hasBadges() {
		return hasBadges;
	}

	public String getArtistName() {
		return artistName;
	}

	/**
	 * One of TIER_CORE, TIER_PLUS or TIER_PRO as set during construction, after the launcher
	 * checks.
	 */
	public int getTier() {
		return tier;
	}

	public String getRoadieLink() {
		return roadieLink;
	}

	/**
	 * Returns the model's own Hashtable; callers' changes are visible to every later caller.
	 */
	public Hashtable<String, String> getMailingListConfig() {
		return mailingListConfig;
	}
	
	public Hashtable<String, String> getCustomStyleConfig() {
		return customStyleConfig;
	}
	
	/** 
	 * @return all the section names from the config data with their titles.
	 */
	public Hashtable<String, String> getAllSections() {
		// Keys are tab controller names and values their display names; a later tab with the same
		// controller replaces an earlier one.
		Hashtable<String, String> result = new Hashtable<String, String>();
		int size = tabData.size();
		
		for (int i = 0; i < size; i++) {
			try {
				// Hashtable rejects a null key or value, so a tab missing either name throws here
				// and is skipped silently.
				result.put(tabData.get(i).getValue(K_TAB_CONTROLLER), tabData.get(i).getValue(K_TAB_DISPLAY_NAME));
			} catch(Exception e) {
				
			}
		}
		return result;
	}

	public boolean isDynamicTheme() {
		return useDynamicTheme;
	}

	public Hashtable<String, String> getTheme() {
		return themeConfigs;
	}
	//GET THEME COLOR
	private String getThemeColor(NSDictionary dict) {						
		// Builds an ARGB hex string via GraphicsHelper.RgbToHex. A null or empty dictionary, or
		// one whose four channels are all 0, gives "#00000000"; a channel that is not an integer
		// throws NumberFormatException to the caller.
		String result;							
		DataRow colors  = new DataRow();
		
		if (dict != null && dict.count() != 0) {
			colors.keys = new String[COLOR_KEYS.length];
			colors.values = new String[COLOR_KEYS.length];
			for (int i = 0; i < COLOR_KEYS.length; i++) {
				try {					
					colors.values[i] = getProperty(dict, COLOR_KEYS[i], "0");
					colors.keys[i] = COLOR_KEYS[i];					
				} catch (Exception e) {
					Logger.logd(TAG, e.getMessage());					
				}				
			}
			// Missing channels default to "0", so a dictionary holding only red 255 parses as
			// alpha 0, red 255, green 0, blue 0.
			int alpha = Integer.parseInt(colors.getValue("alpha"));
			int red = Integer.parseInt(colors.getValue("red"));
			int green = Integer.parseInt(colors.getValue("green"));
			int blue = Integer.parseInt(colors.getValue("blue"));			
			
			// All-zero input is answered with a fixed string rather than a call to RgbToHex.
			if (alpha == 0 && red == 0 && green == 0 && blue == 0) {
				result = "#00000000";
			}
			else {
				result = GraphicsHelper.RgbToHex(alpha, red, green, blue);
			}
		}
		else {
			result = "#00000000";
		}				
		return result;
	}
	
	/**
	 * Same channel reading as getThemeColor, but returns the decimal text of
	 * GraphicsHelper.RgbToInt; a null or empty dictionary gives "0", with no special case for
	 * all-zero channels.
	 */
	private String getTabColor(NSDictionary dict) {
		DataRow colors  = new DataRow(); 
		String s;
		
		if (dict != null && dict.count() != 0) {
			colors.keys = new String[COLOR_KEYS.length];
			colors.values = new String[COLOR_KEYS.length];
			for (int i = 0; i < COLOR_KEYS.length; i++) {
				try {					
					colors.values[i] = getProperty(dict, COLOR_KEYS[i], "0");
					colors.keys[i] = COLOR_KEYS[i];					
				}
				catch (Exception e) {
					Logger.logd(TAG, e.getMessage());					
				}
			}
			int alpha = Integer.parseInt(colors.getValue("alpha"));
			int red = Integer.parseInt(colors.getValue("red"));
			int green = Integer.parseInt(colors.getValue("green"));
			int blue = Integer.parseInt(colors.getValue("blue"));			
			// Non-integer channel text throws NumberFormatException here, which the caller's catch
			// logs.
			Integer color = new Integer(GraphicsHelper.RgbToInt(alpha, red, green, blue));
			s = color.toString();			
		}
		else {
			s = "0";
		}
		return s;
	}
	
	/**
	 * Returns the value's text, or def when the key is absent or its text is empty by
	 * Utils.isEmpty, so a non-null def means a non-null result.
	 */
	private String getProperty(NSDictionary dict, String key, String def) {
		String result;
		NSObject val = dict.objectForKey(key);
		if (val != null && !Utils.isEmpty(val.toString())) {
			result = val.toString();			
		}
		else {
			result = def;
		}		
		return result;
	}

	/**
	 * Same rule as the dictionary overload, applied to the root dictionary.
	 */
	private String getProperty(String key, String def) {
		String result;
		NSObject val = rootDict.objectForKey(key);
		if (val != null && !Utils.isEmpty(val.toString())) {
			result = val.toString();			
		}
		else {
			result = def;
		}		
		return result;
	}	
	
	/*
	 * Rewrites the size segment (index 4) and the format segment (index 5) of a
	 * background image URL so the image is scaled for this device. The grid
	 * background keeps its size, capped at the device size; the others are sized
	 * to the device size divided by 1.7.
	 * */	
	private String getBackgroundImageProperty(NSDictionary dict, String key, String def) {
		// Keeps the original URL when anything goes wrong, because result is only reassigned after
		// the rebuilt URL is complete; a URL with fewer than six segments, or a grid size segment
		// without a numeric "W-H", is logged and returned unchanged.
		String result;
		NSObject val = dict.objectForKey(key);
		
		if (val != null && !Utils.isEmpty(val.toString())) {			
			result = val.toString();
			try {				
				String[] tokens = result.split("/");
				StringBuffer newUrl = new StringBuffer();
				int i = 0;
				
				if (GRID_BACKGROUND.equals(key)) {					
					// Example on a 480x800 display: "640-960" becomes "480-800", and "320-400" is
					// kept because both sides already fit.
					String[] dimentions = tokens[4].split("-");
					int width = Integer.parseInt(dimentions[0]);
					int height = Integer.parseInt(dimentions[1]);
					
					// The grid image is requested with format "swpng", the others below with
					// "spng".
					tokens[5] = "swpng";
					if (deviceHeight < height) {
						height = deviceHeight;
					}
					if (deviceWidth < width) {
						width = deviceWidth;
					}					
					tokens[4] = StringHelper.buildString(String.valueOf(width), "-", String.valueOf(height));
				}
				else {
					tokens[5] = "spng";
					
					// Example on a 480x800 display: 480/1.7 is 282.35 and 800/1.7 is 470.58,
					// truncated by the int casts to "282-470".
					double dWidth = deviceWidth / 1.7;
					double dHeight = deviceHeight / 1.7;
					
					tokens[4] = StringHelper.buildString(String.valueOf((int)dWidth), "-", String.valueOf((int)dHeight));																				
				}
				tokens[1] = "";				
				
				// Joins the pieces with "/" between them; since String.split drops trailing empty
				// strings, a trailing slash in the input is not restored.
				for (String token : tokens) {					
					if (i > 0) newUrl.append("/");					
					newUrl.append(token);
					i++;
				}
				result = newUrl.toString();
			} catch (Exception e) {				
				// Only the key is logged; the exception's message is not.
				Logger.loge(TAG, 
						"failed to manipulate background URL: " + key);
			}
		}
		else {
			result = def;
		}
		return result;
	}
}
