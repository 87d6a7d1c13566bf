package com.zalralor.helpers;

/**
 * Builds the parallel controller and section arrays that ConfigurationManager uses to map the
 * server's (iPhone) tab controllers to the Android sections. A section name with its spaces removed
 * is the simple name of the activity class in the app package; "Categories_" sections are opened by
 * Categories. Where several controllers share a section, the base controller comes last, because
 * the last pair wins in the section-to-controller map.
 */
public class SectionHelper {
	public static final String TAG = SectionHelper.class.getName();

	/**
	 * Controller, section pairs. Only sections with a screen in the app are listed.
	 */
	private static final String[][] SECTIONS = new String[][] {
		{ "BandCategoriesViewController", "Categories_Home" },
		{ "BandViewController", "Home" },
		{ "MusicCategoriesViewController", "Categories_Music" },
		{ "MusicViewController", "Music" },
		{ "NewsCategoriesViewController", "Categories_News" },
		{ "NewsViewController", "News" },
		{ "VideosCategoriesViewController", "Categories_Videos" },
		{ "VideosViewController", "Videos" },
		{ "PlaylistsCategoriesViewController", "Categories_Playlist" },
		{ "PlaylistsViewController", "Playlist" },
		{ "PhotosCategoriesViewController", "Categories_Photos" },
		{ "PhotosViewController", "Photos" },
		{ "DiscCategoriesViewController", "Categories_Discography" },
		{ "DiscViewController", "Discography" },
		{ "DirectoryCategoriesViewController", "Categories_Directory" },
		{ "DirectoryViewController", "Directory" },
		{ "ItemsCategoriesViewController", "Categories_Items" },
		{ "ItemsViewController", "Items" },
		{ "SpeakersCategoriesViewController", "Categories_Speakers" },
		{ "SpeakersViewController", "Speakers" },
		{ "AttendeesCategoriesViewController", "Categories_Attendees" },
		{ "AttendeesViewController", "Attendees" },
		{ "LocationsCategoriesViewController", "Categories_Locations" },
		{ "LocationsViewController", "Locations" },
		{ "MenusCategoriesViewController", "Categories_Menus" },
		{ "MenusViewController", "Menus" },
		{ "UstreamCategoriesViewController", "Categories_Ustream" },
		{ "UstreamViewController", "Ustream" },
		{ "LivestreamViewController", "Livestream" },
		{ "FeedbackCategoriesViewController", "Categories_MailingList" },
		{ "FeedbackViewController", "MailingList" },
		{ "ExtrasCategoriesViewController", "Categories_ExtrasChildrenList" },
		{ "ExtrasViewController", "ExtrasChildrenList" },
		{ "AccountCategoriesViewController", "Categories_UserAccount" },
		{ "MyAccountViewController", "UserAccount" },
		{ "MRUserViewController", "UserAccount" },
		{ "More", "More" },
		// Web tabs open their kUrl in the browser; the section only has to be a non-null name.
		{ "MRWebController", "Web" }
	};

	/**
	 * @return the controller names, index for index with buildActivityArray()
	 */
	public static String[] buildControllerArray() {
		// A new array on every call, so a caller that changes it changes neither SECTIONS nor the
		// other column.
		return column(0);
	}

	/**
	 * @return the section names, index for index with buildControllerArray()
	 */
	public static String[] buildActivityArray() {
		// A section can appear more than once, as UserAccount does. Keep table order here, because
		// a map built from the two columns keeps the last pair for that section.
		return column(1);
	}

	/**
	 * Each SECTIONS row has exactly two entries, so index is only 0 (controller) or 1 (section).
	 */
	private static String[] column(final int index) {
		// Both columns have SECTIONS.length entries, so entry i of one always pairs with entry i
		// of the other.
		final String[] result = new String[SECTIONS.length];
		for (int i = 0; i < SECTIONS.length; i++) {
			result[i] = SECTIONS[i][index];
		}
		return result;
	}
}
