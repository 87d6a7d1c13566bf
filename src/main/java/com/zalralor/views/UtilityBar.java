/*
 * Builds a horizontal action bar whose buttons (like, comment, share, favorite, refresh, search
 * and several host-supplied actions) are chosen through setters and then inflated in one pass when
 * configure calls init. Clicks open dialogs that createDialog builds on demand and records in the
 * dialogs map by id, so dismissDialog can close the latest dialog of each kind. Network posts,
 * sharing, like lookups and image writes run on new threads. They hand their results back through
 * handler, which runs the follow-up Runnables that update views, close progress dialogs and notify
 * the registered OnUserAction listeners. Saved images go through the media scanner, whose
 * callbacks decide between a saved toast and the sharing chooser.
 */
package com.zalralor.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.NinjaTune.R;
import com.zalralor.NinjaTune.SocialAccounts;
import com.zalralor.NinjaTune.UserAccount;
import com.zalralor.cache.ImageCache;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.LocationHelper;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.MultipartPostRequest;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.SharingHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.PropertyListParser;
import com.zalralor.userActions.OnUserActionCommentPost;
import com.zalralor.userActions.OnUserActionFavorite;
import com.zalralor.userActions.OnUserActionLogin;
import com.zalralor.userActions.OnUserActionSavingImage;
import com.zalralor.userActions.OnUserActionSharing;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Construct the bar, call the set* option and listener methods, then call configure. init reads
 * every flag and listener once at that point, so changes made after configure do not add or remove
 * buttons.
 */
public class UtilityBar extends LinearLayout implements OnUserActionLogin {

	public static final String TAG = UtilityBar.class.getName();

	// Action Types.
	public static final String ACTION_ADD 		= "add";
	/**
	 * These action strings are passed to confMan's URL builders: ACTION_ADD when saving favorites
	 * and likes, ACTION_LIST when reading the like count.
	 */
	public static final String ACTION_DELETE 	= "remove";
	public static final String ACTION_LIST 		= "index";
	
	/**
	 * Must agree with SAVED_IMAGE_COMPRESS_FORMAT, because files get this extension and are
	 * written as PNG. PNG is lossless, so the quality of 100 passed to Bitmap.compress has no
	 * effect on it.
	 */
	private static final String SAVED_IMAGE_EXTENSION	= ".png";
	private static final CompressFormat 
		SAVED_IMAGE_COMPRESS_FORMAT					= Bitmap.CompressFormat.PNG;

	/**
	 * Request code for the gallery picker in startGalleryIntent; the chosen image comes back to
	 * the host Activity's onActivityResult under this code, not to this view.
	 */
	public static final int RESULT_PHOTO_PICKED	 	= 1001;
	
	/**
	 * Keys into the dialogs map; createDialog switches on them and dismissDialog looks them up, so
	 * each value must be distinct because the map keeps one Dialog per key.
	 */
	public static final int DIALOG_CHOOSE_SHARING_TYPE 	= 6;
	private static final int DIALOG_POST_COMMENT 		= 3;
	private static final int DIALOG_AUTHENTICATING 		= 4;
	private static final int DIALOG_SHARING 			= 5;
	private static final int DIALOG_CHOOSE_SAVE_OR_SHARE= 7;
	private static final int DIALOG_SAVING 				= 8;
	private static final int DIALOG_SCANNING			= 9;
	private static final int DIALOG_CONFIRM_SAVE_FAVORITE= 10;
	private static final int DIALOG_APPENDING_IMAGE 	= 11;
	private static final int DIALOG_LOADING 			= 12;
	private static final int DIALOG_POSTING = 13;

	// Like related.
	public static final String LIKES = "likes";
	/**
	 * getLike reads the literal keys "likes" and "liked" from the lookup reply, which match these
	 * two constants.
	 */
	public static final String LIKED = "liked";

	// Comments related.
	public static final String COMMENTS = "Comments";
	
	// Biography
	public static final String NOTES = "Notes";
	
	// Lyrics
	public static final String LYRICS = "Lyrics";

	// Our UI.
	private Context context;
	/**
	 * Set in init by casting context, so the bar must be created with an Activity context or init
	 * throws ClassCastException; used to start account and sharing screens.
	 */
	private Activity activity;
	private LayoutInflater mInflater;
	private LinearLayout buttonContainer;
	private TextView headerTxtView;
    private EditText postCommentTxt;

	private LinearLayout refreshButton;
    private LinearLayout shareButton;
	private LinearLayout postCommentButton;
	private LinearLayout searchButton;
	private LinearLayout favoritesButton;
	private LinearLayout likeButton;
	private LinearLayout recentActivityButton;
	private LinearLayout addContactButton;
    
    // Like.
    private LinearLayout likeButtonWrapper;
    private TextView likeCount;
    private ProgressBar likeProgressBar;
	
    // Our common helpers.
	private SharingHelper sharingHelper;
	/**
	 * prefMan and confMan stay null until configure runs init, so any path that reads login flags
	 * or builds URLs needs configure to have run first.
	 */
	private PreferenceManager prefMan;
	private LocationHelper locationHelper;
	private ConfigurationManager confMan;
	/**
	 * Rebuilt by each configure call and shared by both save paths, which connect it after writing
	 * a file and disconnect it in onScanCompleted.
	 */
	private MediaScannerConnection mediaScannerConnection;

	// Used for calling back when sharing. @see setSharingListener(OnUserActionSharing).
	private OnUserActionSharing sharingCallback;
	 
	// Used for calling back when saving.
	private OnUserActionSavingImage imageSavingCallback;

	// Used for calling back when adding to favorites.
	private OnUserActionFavorite favoritesCallback;

	// Used for calling back when posting a comment. @see setCommentPostingListener(OnUserActionCommentPost).
	private OnUserActionCommentPost commentsCallback;
	
	// Progress bar.
	private ProgressBar progress;
	
	/**
	 * Host-supplied click handlers; init attaches each one only when it is non-null at that
	 * moment, otherwise the matching button is drawn but is not clickable.
	 */
	private View.OnClickListener settingsCallback;
	private View.OnClickListener messageCallback;
	private View.OnClickListener infoCallback;
	private View.OnClickListener qrCallback;
	private View.OnClickListener checkinCallback;
	private View.OnClickListener toggleCallback;
	private View.OnClickListener refreshCallback;
	/**
	 * A touch listener rather than a click listener, so it receives every MotionEvent on the
	 * search button.
	 */
	private View.OnTouchListener searchCallback;
	private View.OnClickListener recentActivityCallback;
 
	private String headerTitle;
    private String postCommentTitle;
    private String postCommentBody;
    /**
     * guid, parentId and commentType identify the item in every request (comment post, favorites,
     * likes, sharing) and are passed back to the listeners.
     */
    private String guid;
    private String parentId;
    private String controller;
    
	/**
	 * Passed unchanged to SharingHelper.email as the message text.
	 */
	private String emailMessage;

	/**
	 * Handed to SharingHelper when option 3 of the sharing chooser is picked: contactItem when
	 * isContactOption is set, calendarItem otherwise.
	 */
	private DataRow contactItem;
	private DataRow calendarItem;
	
	// Type of comment - Comments, Notes, Lyrics, etc.
    private String commentType;
    
	// Sharing information.
	private String sharingType;
	/**
	 * Filled by setSharingParams. Twitter gets only the type and title, Facebook also gets the
	 * body, and email also gets the section.
	 */
	private String sharingBody;
	private String sharingTitle;
	private String sharingSection;
	
	// A filesystem path to an image. Can be file path or url.
	private String pathToImageToSave;
	/**
	 * Used by saveImageForShare to name the saved file and by email as the copy source;
	 * setImageToAttach fills it, while setImageToSave fills the path the bitmap is loaded from.
	 */
	private String pathToImageToAttach;
	/**
	 * When non-empty, the comment is sent as a multipart upload and an empty text body is
	 * accepted.
	 */
	private String uploadPictureUri;
		
	// The filename and extension of a saved bitmap.
	private String savedImageFilename;
	
	// Used to cache an image for later saving.
	private Bitmap bitmap;

	/**
	 * The string defaults of "0" mean no comment badge, a like count of 0 and not yet liked, which
	 * sends the first like tap to saveLike.
	 */
	private String commentCount = "0";
	private String likes = "0";
	private String liked = "0";
	
	/**
	 * Read from TelephonyManager in init and sent with comments, likes and favorites;
	 * serverResponse keeps the last Twitter or Facebook reply for the shared Runnable.
	 */
	private String device_id;
	private String serverResponse;
	private String toggleCaption;

	// Are we saving an image for the purpose of sharing it?
	boolean isSaveForShare = false;

	// Options for building the object.
	private boolean isHomeBar = false;
	/**
	 * All false by default. Each setter only records its flag, and init turns the true ones into
	 * buttons in a fixed order.
	 */
	private boolean isHeaderBar = false;
	private boolean isShareButton = false;
	private boolean isAddContactButton = false;
	private boolean isSearchButton = false;
	private boolean isAddCommentButton = false;
	private boolean isFavoriteButton = false;
	private boolean isLikeButton = false;
	private boolean isInfoButton = false;
	private boolean isMessageButton = false;
	private boolean isSettingsButton = false;
	private boolean isRefreshButton = false;
	private boolean isToggleButton = false;
	private boolean isUploadPhoto = false;
	private boolean isSaveOption = false;
	private boolean isEmailOnlyOption = false;
	private boolean isCalendarOption = false;
	private boolean isContactOption = false;
	private boolean isRecentActivityButton = false;
	private boolean isQRButton = false;
	private boolean isCheckinButton = false;

	/**
	 * Created on the thread that constructs the view and posts to that thread's Looper, so the bar
	 * must be built on the UI thread for posted Runnables to touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * Holds the most recent Dialog per id. createDialog builds a new instance every time and
	 * replaces the entry, so dismissDialog closes only the last one created for that id; an id
	 * outside the switch stores null.
	 */
	private Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

	/**
	 * Either login flag is enough to comment; without one, the account screen opens instead of the
	 * dialog. Click handlers run it directly, so it executes on the UI thread.
	 */
	private Runnable addCommentRunnable = new Runnable() {
		public void run() {
			if (prefMan.getBooleanPreference("isLoggedInTwitter") ||
				prefMan.getBooleanPreference("isLoggedInFacebook")) {
				createDialog(DIALOG_POST_COMMENT).show(); 
			} else {
				startUserAccountIntent();
			}
		}
	};
	 
	/**
	 * Posted after a successful like lookup or like post. The click listener is attached only
	 * here, so the like button does nothing until the first lookup succeeds; each run swaps in a
	 * fresh LikeListener.
	 */
	private Runnable likeReady = new Runnable() {
		public void run() {
			likeCount.setText(likes);
			likeProgressBar.setVisibility(View.GONE);
			likeCount.setVisibility(View.VISIBLE);
			likeButtonWrapper.setOnClickListener(new LikeListener());
		}
	};

	// image-saving callback
	private MediaScannerConnectionClient mediaScanConnClient 
	= new MediaScannerConnectionClient() {   
    	// Both callbacks are re-posted through handler, so the scan, the dialog changes and the
    	// toasts run on the handler's thread. The order is: connect() leads to
    	// onMediaScannerConnected, which scans savedImageFilename, and that leads to
    	// onScanCompleted.
    	public void onMediaScannerConnected() {
    		handler.post(new Runnable() {
    			public void run() {
    				UtilityBar.this.onMediaScannerConnected();
    			}
    		});
		}   
    	public void onScanCompleted(String path, final Uri uri) {
    		handler.post(new Runnable() {
    			public void run() {
    				UtilityBar.this.onScanCompleted(uri);
    			}
    		});
    	}
	};

	/**
	 * Posted once the request returns, whatever the outcome, because postComment does not read the
	 * server reply; it notifies the listener, closes the posting dialog and ends location updates.
	 */
	private Runnable commentPosted = new Runnable() {
		public void run() {
			if (commentsCallback != null) {
				commentsCallback.onCommentPostedSuccessfully(device_id, guid, parentId, commentType);
			}
			dismissDialog(DIALOG_POSTING);
			locationHelper.stopLocationUpdates();
		}
	};

	/**
	 * Runs after a Twitter or Facebook share thread finishes; the listener receives
	 * serverResponse, the raw reply from SharingHelper.
	 */
	private Runnable shared = new Runnable() { 
		public void run() {
			dismissDialog(DIALOG_SHARING);
			
			if (sharingCallback != null) {
				sharingCallback.onItemShared(device_id, guid, parentId, commentType, serverResponse);
			}

			Toast.makeText(context, context.getString(R.string.shared), Toast.LENGTH_SHORT).show();
		} 
	};

	/** Runnable for sending a favorites request failed */
	public Runnable errorSavingFavorite  = new Runnable() {
		// Calls Toast, so it must be posted to the UI thread rather than run from a worker thread.
		public void run() {
			Toast.makeText(context, context.getString(R.string.error_saving_favorite), Toast.LENGTH_SHORT).show();
		} 
	};

	/**
	 * Only the context, the inflater and the location helper are set here; buttons, helpers and
	 * prefMan wait for configure.
	 */
	public UtilityBar(Context context) {
		super(context);
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		locationHelper = new LocationHelper(context);
	}
	 
	/**
	 * Used when the bar is inflated from XML; configure must still be called before the bar has
	 * any buttons.
	 */
	public UtilityBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		locationHelper = new LocationHelper(context);
    }
	
	/**
	 * Stores the item identity and creates a fresh button container and media scanner connection.
	 * It rebuilds the header text only when setHeaderTitle gave a non-empty title before this
	 * call, then runs init and appends the container after it.
	 */
	public void configure(String commentType, String guid, String parentId) {
		
		this.guid = guid;
		this.parentId = parentId;
		this.commentType = commentType;

		mediaScannerConnection = new MediaScannerConnection(context,
				mediaScanConnClient);
		sharingHelper = new SharingHelper(context);
		buttonContainer = new LinearLayout(context);
		buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		buttonContainer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		buttonContainer.setPadding(0, 0, 3, 0);

		if (!Utils.isEmpty(headerTitle)) {
			this.removeView(headerTxtView);
			headerTxtView = new TextView(context);

			ViewBuilder.titleText(headerTxtView, headerTitle);
			headerTxtView.setTextColor(ThemeManager.getNavigationTextColor());

			headerTxtView.setGravity(Gravity.LEFT);
			headerTxtView.setGravity(Gravity.CENTER_VERTICAL);
			headerTxtView.setPadding(10, 0, 0, 0);
			
			// Index 0 puts the title ahead of any view already in the bar.
			this.addView(headerTxtView, 0);
		}

		// init fills buttonContainer before the container is added. The recent-activity button
		// goes straight onto the bar inside init, so it ends up ahead of the container.
		init();
		addView(buttonContainer);
	}
	
    /**
     * Changes the id used by later requests; getLike has already run in init with the earlier
     * value.
     */
    public void setGuid(String guid) {
      this.guid = guid;
    }
	
    public void setCommentButton(boolean option) {
		this.isAddCommentButton = option;
	}
	
    public void setCommentDialogTitle(String title) {
		this.postCommentTitle = title;
	}

    /**
     * A null title becomes "", so neither getHeaderTitle nor the text view ever sees null. Before
     * configure only the field changes, and configure then decides whether to build the header.
     */
    public void setHeaderTitle(String headerTitle) {
		if (headerTitle == null) {
			this.headerTitle = "";
		} else {
			this.headerTitle = headerTitle;
		}

		if (headerTxtView != null) {
			headerTxtView.setText(this.headerTitle);
		}
	}
	
    public String getHeaderTitle() {
    	return headerTitle == null ? "" : headerTitle;
    }
	
	public void setIsHeaderBar(boolean isHeaderBar) {
		this.isHeaderBar = isHeaderBar;
	}

	public void setIsHomeBar(boolean isHomeBar) {
		this.isHomeBar = isHomeBar;
	}

	public void setSharingButton(boolean option) {
		this.isShareButton = option;
	}

	public void setContactButton(boolean option) {
		this.isAddContactButton = option;
	}

	public void setSearchButton(boolean option) {
		this.isSearchButton = option;
	}
	
	public void setFavoriteButton(boolean option) {
		this.isFavoriteButton = option;
	}

	public void setLikeButton(boolean option) {
		this.isLikeButton = option;
	}
	
	public void setInfoButton(boolean option) {
		this.isInfoButton = option;
	}
	
	public void setMessageButton(boolean option) {
		this.isMessageButton = option;
	}

	public void setSettingsButton(boolean option) {
		this.isSettingsButton = option;
	}

	public void setRefreshButton(boolean option) {
		this.isRefreshButton = option;
	}

	public void setToggleButton(boolean option) {
		this.isToggleButton = option;
	}

	/**
	 * Read once by init, so it must be set before configure.
	 */
	public void setToggleCaption(String caption) {
		this.toggleCaption = caption;
	}

	public void setRecentActivityButton(boolean option) {
		this.isRecentActivityButton = option;
	}

	public void setQRButton(boolean option) {
		this.isQRButton = option;
	}

	public void setCheckinButton(boolean option) {
		this.isCheckinButton = option;
	}

	public void setUploadOption(boolean option) {
		this.isUploadPhoto = option;
	}

	public void setSaveOption(boolean option) {
		this.isSaveOption = option;
	}

	public void setEmailOnlyOption(boolean option) {
		this.isEmailOnlyOption = option;
	}
	   
	/**
	 * Both refresh setters do nothing until init has built the refresh button.
	 */
	public void setRefreshButtonVisibility(int visibility) {
		if (refreshButton != null) {
			refreshButton.setVisibility(visibility);
		}
	}

	/**
	 * The wrapper holds the click listener and the image draws the state, so all three views are
	 * switched together to keep look and behaviour in step.
	 */
	public void setRefreshButtonEnabled(boolean enabled) {
		if (refreshButton != null) {
			refreshButton.findViewById(R.id.button_wrapper).setEnabled(enabled);
			refreshButton.findViewById(R.id.image).setEnabled(enabled);
			refreshButton.setEnabled(enabled);
		}
	}
	
	/**
	 * Listeners may be null; every call site checks for null before calling one.
	 */
	public void setCommentPostingListener(OnUserActionCommentPost listener) {
		this.commentsCallback = listener;
	}

	public void setSharingListener(OnUserActionSharing listener) {
		this.sharingCallback = listener;
	}

	public void setImageSavingListener(OnUserActionSavingImage listener) {
		this.imageSavingCallback = listener;
	}

	public void setFavoritesListener(OnUserActionFavorite listener) {
		this.favoritesCallback = listener;
	}
	
	public void setRefreshListener(View.OnClickListener listener) {
		this.refreshCallback = listener;
	}

	public void setInfoListener(View.OnClickListener listener) {
		this.infoCallback = listener;
	}

	public void setMessageListener(View.OnClickListener listener) {
		this.messageCallback = listener;
	}

	public void setSettingsListener(View.OnClickListener listener) {
		this.settingsCallback = listener;
	}

	public void setToggleListener(View.OnClickListener listener) {
		this.toggleCallback = listener;
	}

	public void setRecentActivityListener(View.OnClickListener listener) {
		this.recentActivityCallback = listener;
	}

	public void setQRListener(View.OnClickListener listener) {
		this.qrCallback = listener;
	}

	public void setCheckinListener(View.OnClickListener listener) {
		this.checkinCallback = listener;
	}

	public void setSearchListener(View.OnTouchListener listener) {
		this.searchCallback = listener;
	}
	
	public void setController(String controllerName) {
		this.controller = controllerName;
	}
	
	public void setCalendarOption(boolean option) {
		this.isCalendarOption = option;
	}

	public void setCalendarItem(DataRow item) {
		this.calendarItem = item;
	}
	
	public void setContactOption(boolean option) {
		this.isContactOption = option;
	}

	public void setContactItem(DataRow item) {
		this.contactItem = item;
	}
	
	public void setEmailMessage(String emailMessage) {
		this.emailMessage = emailMessage;
	}
	
	/**
	 * Builds a new dialog for the id, stores it in dialogs and returns it without showing it, so
	 * callers must call show() themselves. An id outside the switch returns null, and calling
	 * show() on that result throws NullPointerException.
	 */
	public Dialog createDialog(int id) {
		Dialog dialog = null;
		LayoutInflater factory = LayoutInflater.from(context);

		switch (id) {
		
		case DIALOG_POSTING:
			dialog = createProgressDialog(R.string.posting, false);
			break;
			
		case DIALOG_POST_COMMENT:
			// postCommentTxt is replaced by the new dialog's field, so the clear, post and cancel
			// handlers always act on the most recently created comment dialog.
			final View postCommentView = factory.inflate(
					R.layout.dialog_post_comment, null);
			postCommentTxt = (EditText) postCommentView
					.findViewById(R.id.post_comment_text);
			Button clearText = (Button) postCommentView
					.findViewById(R.id.clear_comment_text);
			ImageButton photo = (ImageButton) postCommentView
					.findViewById(R.id.photo);

			// set whether send picture is enabled
			if (isUploadPhoto) {
				// When uploads are off, the photo button keeps whatever visibility the layout
				// gives it; only when uploads are on is it made visible and wired to the gallery
				// picker.
				photo.setVisibility(View.VISIBLE);
				photo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						startGalleryIntent();
					}
				});
			}
			clearText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					postCommentTxt.setText("");
				}
			});

			String title = context.getString(R.string.post_comment);
			if (!Utils.isEmpty(postCommentTitle)) {
				title = postCommentTitle;
			}

			dialog = new AlertDialog.Builder(context)
					.setIcon(R.drawable.icon).setTitle(title).setView(
							postCommentView).setPositiveButton(R.string.post,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// The text is trimmed, so "   " counts as empty. The post is
									// refused only when both the text and uploadPictureUri are
									// empty; a picture alone is enough to post.
									postCommentBody = postCommentTxt.getText()
											.toString().trim();

									if (Utils.isEmpty(postCommentBody)
											&& Utils.isEmpty(uploadPictureUri)) {
										MoroToast.makeText(context,
												R.string.could_not_post_fanwall,
												Toast.LENGTH_SHORT);
									} else {
										// postCommentBody already holds the text, so the field can
										// be cleared before the worker thread reads the body.
										postCommentTxt.setText("");
										postComment();
									}
								}
							}).setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									postCommentTxt.setText("");
									dismissDialog(DIALOG_POST_COMMENT);
								}
							}).create();
			break;

		case DIALOG_AUTHENTICATING:
			dialog = createProgressDialog(R.string.authenticating, false);
			break;

		case DIALOG_SHARING:
			dialog = createProgressDialog(R.string.sharing, false);
			break;

		case DIALOG_CHOOSE_SHARING_TYPE:
			int array;
			int textResourceId = R.string.want_to_share;

			// List priority is calendar, then contacts, then email-only, then the default list.
			// Only the array changes; the index meanings handled below stay the same.
			if (isCalendarOption) {
				array = R.array.sharing_types_with_calendar;
			} else if (isContactOption) {
				array = R.array.sharing_types_with_contacts;
			} else if (isEmailOnlyOption) {
				array = R.array.sharing_types_messaging;
			} else {
				array = R.array.sharing_types;
			}

			// The title depends on sharingType from setSharingParams: "like" and "app" each get
			// their own prompt, and any other value gets the generic one.
			if ("like".equals(sharingType)) {
				textResourceId = R.string.want_to_share_like;
			}

			if ("app".equals(sharingType)) {
				textResourceId = R.string.want_to_share_app;
			}

			dialog = new AlertDialog.Builder(context)
					.setIcon(R.drawable.icon)
					.setTitle(textResourceId)
					.setSingleChoiceItems(array, -1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Index mapping: 0 is email, 1 Twitter, 2 Facebook, and 3 adds
									// a contact when isContactOption is set or a calendar event
									// otherwise. For 1 or 2 without the login flag, the account
									// screen for that network opens and nothing is shared now.
									if (whichButton == 1) {

										if (prefMan
												.getBooleanPreference("isLoggedInTwitter")) {
											share(1);
										} else {
											Intent intent = new Intent(context,
													SocialAccounts.class);
											intent.putExtra(
													"com.zalralor.application.accountType",
													"twitter");
											activity.startActivity(intent);
										}

									} else if (whichButton == 2) {

										if (prefMan
												.getBooleanPreference("isLoggedInFacebook")) {
											share(2);
										} else {
											Intent intent = new Intent(context,
													SocialAccounts.class);
											intent.putExtra(
													"com.zalralor.application.accountType",
													"facebook");
											activity.startActivity(intent);
										}

									} else if (whichButton == 0) {
										// no share option, only email
										email();
									} else if (whichButton == 3
											&& isContactOption) {
										// no share option, only add contact
										addContactEvent();
									} else if (whichButton == 3) {
										makeCalendarEvent();
									}

									// Closes the chooser after any choice, including when the
									// account screen was started.
									dismissDialog(DIALOG_CHOOSE_SHARING_TYPE);
								}
							}).setNegativeButton(R.string.no_thanks,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									dismissDialog(DIALOG_CHOOSE_SHARING_TYPE);
								}
							}).create();
			break;

		case DIALOG_CHOOSE_SAVE_OR_SHARE:
			dialog = new AlertDialog.Builder(context)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.save_or_share)
					.setSingleChoiceItems(R.array.save_or_share, -1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Choice 0 saves the image to external storage; choice 1 saves
									// it for sharing and later shows the sharing chooser. The
									// dialog closes either way.
									if (whichButton == 0) {
										saveImage();
									} else if (whichButton == 1) {
										shareImage();
									}
									dismissDialog(DIALOG_CHOOSE_SAVE_OR_SHARE);
								}
							}).create();
			break;

		case DIALOG_SAVING:
			dialog = createProgressDialog(R.string.saving, false);
			break;
			
		case DIALOG_APPENDING_IMAGE:
			dialog = createProgressDialog(R.string.loading, true);
			break;

		case DIALOG_LOADING:
			dialog = createProgressDialog(R.string.loading, false);
			break;
			
		case DIALOG_SCANNING:
			dialog = createProgressDialog(R.string.scanning, false);
			break;

		case DIALOG_CONFIRM_SAVE_FAVORITE:
			// Built on activity rather than context, but after init's cast both refer to the same
			// object.
			dialog = new AlertDialog.Builder(activity).setIcon(R.drawable.icon)
					.setTitle(R.string.save_favorite_dialog_title)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The confirm dialog closes before saveFavorite shows its
									// saving spinner, so the two never stack.
									dismissDialog(DIALOG_CONFIRM_SAVE_FAVORITE);
									saveFavorite();
								}
							}).setNegativeButton(R.string.no_thanks,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dismissDialog(DIALOG_CONFIRM_SAVE_FAVORITE);
								}
							}).setMessage(
							context.getString(R.string.save_favorite_dialog_text))
					.create();
			break;
		}

		dialogs.put(id, dialog);
		return dialog;
	}

	/**
	 * An indeterminate spinner with a message from resources. Of the ids in createDialog, only
	 * DIALOG_APPENDING_IMAGE passes cancelable true, so the other spinners close only through
	 * dismissDialog.
	 */
	private ProgressDialog createProgressDialog(int stringId, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(getResources().getString(stringId));
		dialog.setIndeterminate(true);
		dialog.setCancelable(cancelable);
		return dialog;
	}
	
	/**
	 * The argument order differs from the field order: body first, then title, then type, then
	 * section.
	 */
	public void setSharingParams(String sharingBody, String sharingTitle, String type, String sharingSection) {
		this.sharingType = type;
		this.sharingBody = sharingBody;
		this.sharingTitle = sharingTitle;
		this.sharingSection = sharingSection;
	}
	
	/**
	 * Same login check as addCommentRunnable, for callers that open the comment dialog without a
	 * tap; it needs configure first because prefMan comes from init.
	 */
	public void autoStartPostComment() {
		if (prefMan.getBooleanPreference("isLoggedInTwitter")
			|| prefMan.getBooleanPreference("isLoggedInFacebook")) {
			createDialog(DIALOG_POST_COMMENT).show(); 
		} else {
			startUserAccountIntent();
		}
	}

	/**
	 * postComment never clears this value, so later comments also go multipart until it is reset
	 * to null or an empty string.
	 */
	public void setUploadPictureUri(String uploadPictureUri) {
		this.uploadPictureUri = uploadPictureUri;
	}

	public void setImageToSave(String rawImageUrl) {
		this.pathToImageToSave = rawImageUrl;
	}
	
	public void setImageToAttach(String rawImageUrl) {
		this.pathToImageToAttach = rawImageUrl;
	}

	/**
	 * Null until init builds the comment button.
	 */
	public LinearLayout getPostCommentButton() {
		return postCommentButton;
	}

	public void setCommentCount(String comment_count) {
		this.commentCount = comment_count;
	}

	/** Utility to set up bar */
	private void init() {
		// Reads every is* flag and listener once. configure must have created buttonContainer
		// first, since most branches add to it.
		activity = (Activity) context;
		prefMan = new PreferenceManager(context);
		confMan = ConfigurationManager.getConfig(context);
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		device_id = tm.getDeviceId();
		
		// The header image is used only on header bars and only when the cache returns a bitmap;
		// every other case falls back to the theme's bar background.
		String headerImage = confMan.getHeaderBackgroundUrl();

		// Set the background for the navigation bar.
		if (!Utils.isEmpty(headerImage) && isHeaderBar) {

			Bitmap bm = ImageCache.getInstance().getImage(headerImage, context);

			if (bm != null) {
				Drawable bd = new BitmapDrawable(bm);
				setBackgroundDrawable(bd);
			} else {
				setBackgroundDrawable(ThemeManager.getUtilityBarBackground());
			}

		} else {
			setBackgroundDrawable(ThemeManager.getUtilityBarBackground());
		}

		// These are pixel values rather than dp, as are the hard-coded image sizes below.
		setMinimumHeight(35);
		setPadding(0, 2, 2, 0);
		
		// Clears buttons from an earlier build of this container; views added straight to the bar
		// are not inside it.
		if (buttonContainer != null) {
			buttonContainer.removeAllViews();
		}
		
		// Inflate our buttons onto layout here... 
		
		if (isHeaderBar) {
			// create progress that spins in navigation bar
			progress = new ProgressBar(context);
			// A 25 by 25 pixel spinner that starts hidden; setProgressVisibility is its only
			// switch and does nothing on bars that are not header bars.
			progress.setVisibility(View.GONE);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(25, 25);
			lp.rightMargin = 12;
			progress.setLayoutParams(lp);
			buttonContainer.addView(progress);
		}

		// The like button is added without a click listener; getLike fetches the count in the
		// background, and likeReady attaches LikeListener when the reply arrives.
		if (isLikeButton) {
			likeButton = (LinearLayout) mInflater.inflate(R.layout.header_button, this, false);
			likeButtonWrapper = (LinearLayout) likeButton.findViewById(R.id.button_wrapper);
			likeButtonWrapper.setBackgroundDrawable(ThemeManager.Button.background());
			likeButtonWrapper.setClickable(true);
			likeButton.setMinimumWidth(125);
			likeButtonWrapper.setMinimumWidth(125);

			ImageView image = (ImageView) likeButton.findViewById(R.id.image);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) image
					.getLayoutParams();
			lp.width = 28;
			lp.height = 28;
			image.setPadding(3, 0, 0, 2);
			image.setImageResource(R.drawable.like_icon);

			// create text caption
			TextView caption = (TextView) likeButton
					.findViewById(R.id.caption);
			caption.setVisibility(View.VISIBLE);
			caption.setTextColor(Color.WHITE);
			caption.setText(R.string.like);

			RelativeLayout countContainer = (RelativeLayout) likeButton
					.findViewById(R.id.count_container);
			countContainer.setVisibility(View.VISIBLE);

			// create progress bar for count
			likeProgressBar = (ProgressBar) likeButton
					.findViewById(R.id.count_progress_bar);

			// create like count text
			likeCount = (TextView) likeButton.findViewById(R.id.count);
			// Shows 0 until the lookup returns, and stays at 0 if the lookup fails.
			likeCount.setText("0");
			likeCount.setTextColor(Color.BLACK);
			likeCount.setBackgroundDrawable(ThemeManager.getRoundedBackgroundWithColorAndBorder(Color.WHITE, Color.WHITE, 5.0f, null));

			// Starts the lookup before the button is added; its result arrives later through
			// handler, so this order does not matter.
			getLike();

			buttonContainer.addView(likeButton);
		}

		if (isInfoButton) {
			
			LinearLayout infoButton = (LinearLayout) mInflater.inflate(R.layout.header_button, this, false);
			LinearLayout buttonWrapper = (LinearLayout) infoButton.findViewById(R.id.button_wrapper);
			buttonWrapper.setBackgroundDrawable(ThemeManager.Button.background());

			ImageView image = (ImageView) infoButton.findViewById(R.id.image);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) image.getLayoutParams();
			lp.width = 17;
			lp.height = 25;
			image.setImageResource(R.drawable.info_icon);
			if (infoCallback != null) {
				buttonWrapper.setClickable(true);
				buttonWrapper.setOnClickListener(infoCallback);
			}
			buttonContainer.addView(infoButton);
		}
		
		if (isMessageButton) {

			LinearLayout messageButton = (LinearLayout) mInflater.inflate(R.layout.header_button, this, false);
			LinearLayout buttonWrapper = (LinearLayout) messageButton.findViewById(R.id.button_wrapper);
			buttonWrapper.setBackgroundDrawable(ThemeManager.Button.background());

			ImageView image = (ImageView) messageButton.findViewById(R.id.image);
			image.setPadding(0, 4, 0, 0);
			image.setImageResource(R.drawable.comment_icon);
			if (messageCallback != null) {
				buttonWrapper.setClickable(true);
				buttonWrapper.setOnClickListener(messageCallback);
			}
			buttonContainer.addView(messageButton);
		}

		if (isSettingsButton) {

			LinearLayout serttingsButton = (LinearLayout) mInflater.inflate(R.layout.header_button, this, false);
			LinearLayout buttonWrapper = (LinearLayout) serttingsButton.findViewById(R.id.button_wrapper);
			buttonWrapper.setBackgroundDrawable(ThemeManager.Button.background());

			ImageView image = (ImageView) serttingsButton.findViewById(R.id.image);
			image.setPadding(1, 2, 0, 0);
			image.setImageResource(R.drawable.settings_icon);
			if (settingsCallback != null) {
				buttonWrapper.setClickable(true);
				buttonWrapper.setOnClickListener(settingsCallback);
			}
			buttonContainer.addView(serttingsButton);
		}

		if (isRefreshButton) {

			// Kept in a field, unlike most buttons here, so the refresh setters can reach it after
			// init.
			refreshButton = (LinearLayout) mInflater.inflate(R.layout.header_button, this, false);
			LinearLayout buttonWrapper = (LinearLayout) refreshButton.findViewById(R.id.button_wrapper);
			buttonWrapper.setBackgroundDrawable(ThemeManager.Button.background());

			ImageView image = (ImageView) refreshButton.findViewById(R.id.image);
			image.setScaleType(ScaleType.FIT_CENTER);
			image.setImageResource(R.drawable.refresh_icon2x);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) image.getLayoutParams();
			lp.width = 30;
			lp.height = 27;
			if (refreshCallback != null) {
				buttonWrapper.setClickable(true);
				buttonWrapper.setOnClickListener(refreshCallback);
			}
			buttonContainer.addView(refreshButton);
		}

        if (isCheckinButton) {

                LinearLayout checkinButton = (LinearLayout)mInflater.inflate(R.layout.header_button, this, false);
                LinearLayout buttonWrapper = (LinearLayout) checkinButton.findViewById(R.id.button_wrapper);
                buttonWrapper.setBackgroundDrawable(ThemeManager.Button.background());

                ImageView image = (ImageView) checkinButton.findViewById(R.id.image);
                image.setImageResource(R.drawable.checkin_icon2x);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) image.getLayoutParams();
                lp.width = 36;
                lp.height = 27;
				if (checkinCallback != null) {
					buttonWrapper.setClickable(true);
					buttonWrapper.setOnClickListener(checkinCallback);
				}
                buttonContainer.addView(checkinButton);
        }

        if (isQRButton) {

                LinearLayout qrButton = (LinearLayout)mInflater.inflate(R.layout.header_button, this, false);
				LinearLayout buttonWrapper = (LinearLayout) qrButton.findViewById(R.id.button_wrapper);
				buttonWrapper.setBackgroundDrawable(ThemeManager.Button.background());
				
				ImageView image = (ImageView) qrButton.findViewById(R.id.image);

                // QR image
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) image.getLayoutParams();
                lp.width = 25;
                lp.height = 25;
                image.setPadding(0, 2, 0, 0);
                image.setImageResource(R.drawable.qr_icon2x);
				if (qrCallback != null) {
					buttonWrapper.setClickable(true);
					buttonWrapper.setOnClickListener(qrCallback);
				}
                buttonContainer.addView(qrButton);
        }

		if (isToggleButton) {

			LinearLayout toggleButton = (LinearLayout) mInflater.inflate(R.layout.header_button, this, false);
			LinearLayout buttonWrapper = (LinearLayout) toggleButton.findViewById(R.id.button_wrapper);
			buttonWrapper.setBackgroundDrawable(ThemeManager.Button.background());
			buttonWrapper.setMinimumWidth(60);

			// A text-only button: the image is hidden, the caption shows toggleCaption, and the
			// caption's left margin is removed.
			toggleButton.findViewById(R.id.image).setVisibility(View.GONE);

			// create text caption
			TextView caption = (TextView) toggleButton.findViewById(R.id.caption);
			caption.setVisibility(View.VISIBLE);
			caption.setTextColor(Color.WHITE);
			caption.setText(this.toggleCaption);
			LinearLayout.LayoutParams captionLp = (LinearLayout.LayoutParams) caption.getLayoutParams();
			captionLp.leftMargin = 0;

			if (toggleCallback != null) {
				buttonWrapper.setClickable(true);
				buttonWrapper.setOnClickListener(toggleCallback);
			}
			
			buttonContainer.addView(toggleButton);
		}

		if (isRecentActivityButton) {

			recentActivityButton = (LinearLayout) mInflater.inflate(R.layout.header_button, this, false);
			LinearLayout buttonWrapper = (LinearLayout) recentActivityButton.findViewById(R.id.button_wrapper);
			buttonWrapper.setBackgroundDrawable(ThemeManager.Button.background());

			ImageView image = (ImageView) recentActivityButton.findViewById(R.id.image);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) image.getLayoutParams();
			lp.width = 25;
			lp.height = 25;
			image.setImageResource(R.drawable.activity_icon2x);
			if (recentActivityCallback != null) {
				buttonWrapper.setClickable(true);
				buttonWrapper.setOnClickListener(recentActivityCallback);
			}
			
			// Added to the bar itself instead of buttonContainer. Because configure adds the
			// container after init returns, this button sits to the container's left.
			addView(recentActivityButton);
		}

		if (isShareButton) {

			shareButton = (LinearLayout) mInflater.inflate(
					R.layout.utility_button, this, false);
			ImageView image = (ImageView) shareButton.findViewById(R.id.image);
			image.setImageResource(R.drawable.share_icon2x);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) image
					.getLayoutParams();
			lp.width = 33;
			lp.height = 31;

			// The whole utility_button view takes the click, unlike the header buttons, where the
			// inner wrapper does.
			shareButton.setOnClickListener(new ShareCommentListener());

			buttonContainer.addView(shareButton);
		}

		if (isFavoriteButton) {

			favoritesButton = (LinearLayout) mInflater.inflate(
					R.layout.utility_button, this, false);
			ImageView image = (ImageView) favoritesButton
					.findViewById(R.id.image);
			image.setImageResource(R.drawable.favorites_icon2x);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) image
					.getLayoutParams();
			lp.width = 35;
			lp.height = 42;
			image.setPadding(0, 2, 0, 0);

			favoritesButton.setOnClickListener(new FavoritesCommentsListener());

			buttonContainer.addView(favoritesButton);
		}

		if (isAddCommentButton) {
			// Header bars get a header-style icon button; other bars get the larger icon with a
			// comment-count badge.
			if (isHeaderBar) {
				
				postCommentButton = (LinearLayout) mInflater.inflate(R.layout.header_button, this, false);
				LinearLayout commentButtonWrapper = (LinearLayout) postCommentButton.findViewById(R.id.button_wrapper);
				commentButtonWrapper.setBackgroundDrawable(ThemeManager.Button.background());
				commentButtonWrapper.setClickable(true);
				
				ImageView image = (ImageView) postCommentButton.findViewById(R.id.image);
				image.setPadding(0, 4, 0, 0);
				image.setImageResource(R.drawable.comment_icon);
				commentButtonWrapper.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						addCommentRunnable.run();
					}
				});
				commentButtonWrapper.setClickable(true);
				
			} else {
				postCommentButton = (LinearLayout) mInflater.inflate(R.layout.utility_button_with_copy, this, false);
				ImageView image = (ImageView) postCommentButton.findViewById(R.id.image);

				// comment image
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) image.getLayoutParams();
				lp.width = 32;
				lp.height = 30;
				image.setPadding(0, 2, 0, 0);
				image.setImageResource(R.drawable.comment_icon2x);

				// comment count
				if (!Utils.isEmpty(commentCount) && !commentCount.equals("0")) {
					// The badge shows only for a non-empty count other than "0"; commentCount must
					// be set before configure, because setCommentCount does not refresh the view.
					TextView count = (TextView) postCommentButton.findViewById(R.id.comment_count);
					count.setVisibility(View.VISIBLE);
					count.setTextColor(Color.BLACK);
					count.setText(commentCount);
				}

				postCommentButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						addCommentRunnable.run();
					}
				});
				postCommentButton.setClickable(true);
			}

			buttonContainer.addView(postCommentButton);
		}

		if (isAddContactButton) {

			// Its touch listener, AddNewContactListener, runs for each touch event it receives
			// rather than once per tap.
			addContactButton = (LinearLayout) mInflater.inflate(
					R.layout.utility_button, this, false);

			ImageView image = (ImageView) addContactButton
					.findViewById(R.id.image);

			// add contact image
			image.setImageResource(R.drawable.invite_icon2x);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) image
					.getLayoutParams();
			lp.width = 37;
			lp.height = 37;
			image.setPadding(0, 1, 0, 0);

			// add contact on touch listener
			addContactButton.setOnTouchListener(new AddNewContactListener());

			buttonContainer.addView(addContactButton);
		}
		
		if (isSearchButton) {

			searchButton = (LinearLayout) mInflater.inflate(
					R.layout.utility_button, this, false);

			// search field
			ImageView image = (ImageView) searchButton.findViewById(R.id.image);
			image.setImageResource(R.drawable.search);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) image
					.getLayoutParams();
			lp.width = 37;
			lp.height = 37;
			image.setPadding(0, 1, 0, 0);

			// search field on click
			if (searchCallback != null) {
				// Without a search listener, the button is shown but does nothing.
				searchButton.setOnTouchListener(searchCallback);
			}

			buttonContainer.addView(searchButton);
		}
		
	}

	/**
	 * Lets the host start the comment flow from its own control; run it on the UI thread, because
	 * it may show a dialog or start an activity.
	 */
	public Runnable getAddCommentRunnable() {
		return addCommentRunnable;
	}
	
	public void setProgressVisibility(int progressVisibility) {
		if (progress != null) {
			progress.setVisibility(progressVisibility);
		}
	}
	
	/**
	 * Replays a touch event on the comment button, which is null unless init built it. A click
	 * fires only once the forwarded events form a full down and up sequence.
	 */
	public void startPostingComment(MotionEvent event) {
		postCommentButton.dispatchTouchEvent(event);
	}
	
	/**
	 * Replays a touch event on the add-contact button, which is null unless init built it; its
	 * listener acts on every event it receives.
	 */
	public void startAddContact(MotionEvent event) {
		addContactButton.dispatchTouchEvent(event);
	}
	
	private class FavoritesCommentsListener implements View.OnClickListener {
		public void onClick(View v) {
			// Asks for confirmation first; saveFavorite runs only after Yes.
			createDialog(DIALOG_CONFIRM_SAVE_FAVORITE).show();
		}
	}

	/**
	 * accountType is not read. Whichever account logged in, a Facebook share follows if the
	 * Facebook flag is now set; otherwise nothing happens.
	 */
	public void onUserLoginSuccessfully(String accountType) {
		if (prefMan
				.getBooleanPreference("isLoggedInFacebook")) {
			share(2);
		}
	}

	public void onUserLogoutSuccessfully(String accountType) {
		// not necessary
	}

	/**
	 * Opens the account screen when commenting needs a login; nothing in this class reopens the
	 * comment dialog after login.
	 */
	private void startUserAccountIntent() {
		Intent intent = new Intent(context, UserAccount.class);
		activity.startActivity(intent);
	}
	
	private class ShareCommentListener implements View.OnClickListener {
		/**
		 * The save option takes priority over email-only. Both remaining cases open the same
		 * sharing chooser, whose list already depends on the email-only flag.
		 */
		public void onClick(View v) {
			// Save, share or email?
			if (isSaveOption) {
				createDialog(DIALOG_CHOOSE_SAVE_OR_SHARE).show();
			}

			else if (isEmailOnlyOption) {
				createDialog(DIALOG_CHOOSE_SHARING_TYPE).show();
			}

			// Email, share to Twitter or Facebook?
			else {
				createDialog(DIALOG_CHOOSE_SHARING_TYPE).show();
			}
		}
	}

	/**
	 * Post a comment to the server.
	 */
	private void postComment() {
		// The posting spinner is shown before the thread starts and is closed by commentPosted.
		createDialog(DIALOG_POSTING).show();

		Thread t = new Thread(StringHelper.buildString(TAG, "->", "postComment()")) {
			public void run() {

				// Coordinates are read from locationHelper when the thread runs and are sent as
				// text through Double.toString; for example, 51.5 becomes "51.5".
				Double lat = locationHelper.getLat();
				Double lon = locationHelper.getLon();

				String dataSource = confMan.getCommentsPostUrl(commentType, guid, parentId);

				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("type_id", commentType));
				params.add(new BasicNameValuePair("app_id", confMan.getBandId()));
				params.add(new BasicNameValuePair("item_id", guid));
				params.add(new BasicNameValuePair("parent_id", parentId));
				params.add(new BasicNameValuePair("device_id", device_id));
				params.add(new BasicNameValuePair("body", postCommentBody));
				params.add(new BasicNameValuePair("lat", Double.toString(lat)));
				params.add(new BasicNameValuePair("lon", Double.toString(lon)));

				HttpClient httpClient;

				// if photo
				if (!Utils.isEmpty(uploadPictureUri)) {
					MultipartPostRequest mpr = new MultipartPostRequest(
							dataSource, params, uploadPictureUri, "image");
					mpr.uploadPicture();
				} else {
					httpClient = HttpClient.getInstance(context);
					httpClient.postRequest(dataSource, params);
				}

				// Posted after either branch returns, without checking the reply.
				handler.post(commentPosted);
			}
		};
		t.start();
	}

	/**
	 * Share content to social network
	 * 
	 * @param type
	 *            or destination (0 email, 1 twitter, 2 facebook)
	 */
	private void share(int type) {

		// Types 1 and 2 run the network call on a new thread and finish through shared; type 0
		// goes to email().
		createDialog(DIALOG_SHARING).show();

		if (type == 1) {
			Thread t = new Thread(StringHelper.buildString(TAG, "->", "share()")) {
				public void run() {
					serverResponse= sharingHelper.shareTwitter(sharingType, sharingTitle, guid);
					handler.post(shared);
				}
			};
			t.start();

		} else if (type == 2) {
			Thread t = new Thread(StringHelper.buildString(TAG, "->", "share()")) {
				public void run() {
					serverResponse= sharingHelper.shareFacebook(sharingType, sharingBody, sharingTitle, guid);
					handler.post(shared);
				}
			};
			t.start();

		} else if (type == 0) {
			email();
		}
	}

	/** Save to SD card. */
	private void saveImage() {
		// Fetches the bitmap from ImageCache on the worker thread and writes it there with
		// saveImageInternal; failures come back through saveImageFailed.
		createDialog(DIALOG_SAVING).show();

		Thread t = new Thread(StringHelper.buildString(TAG, "->", "saveImage()")) {
			public void run() {
				bitmap = ImageCache.getInstance().getImage(pathToImageToSave, context);
				saveImageInternal();
			}
		};
		t.start();
	}

	private void shareImage() {
		// Same flow as saveImage, but under the cancelable appending spinner and through
		// saveImageForShare, which ends in the sharing chooser once the scan completes.
		createDialog(DIALOG_APPENDING_IMAGE).show();
		
		Thread t = new Thread(StringHelper.buildString(TAG, "->", "shareImage()")) {
			public void run() {
				bitmap = ImageCache.getInstance()
						.getImage(pathToImageToSave, context);
				saveImageForShare();
			}
		};
		t.start();
	}

	private void email() {
		Thread t = new Thread(StringHelper.buildString(TAG, "->", "email()")) {
			public void run() {
				// When an attachment path is set, it is copied to savedImageFilename first.
				// SharingHelper.email and the listener then run on this worker thread, not through
				// handler, so listeners must switch threads themselves before touching views. The
				// listener receives the file name where the Twitter and Facebook paths pass the
				// server reply.
				if (pathToImageToAttach != null) {
					Utils.copyFile(pathToImageToAttach, savedImageFilename);
				}

				sharingHelper.email(confMan.getAppName(), sharingTitle,
						sharingType, sharingSection, savedImageFilename,
						emailMessage);

				if (sharingCallback != null) {
					sharingCallback.onItemShared(device_id, guid, parentId, commentType, savedImageFilename);
				}
			}
		};
		t.start();
	}

	/** Make the remote call to save a favorite on the server. */
	private void saveFavorite() {
		// Posts guid, controller and device to the favorites add URL. The success toast is posted
		// whatever the reply holds, and the reply goes to favoritesCallback, which is called on
		// the worker thread.
		createDialog(DIALOG_SAVING).show();

		Thread t = new Thread(StringHelper.buildString(TAG, "->", "saveFavorite()")) {
			public void run() {
				String dataSource = confMan.getFavoritesUrl(ACTION_ADD, guid);

				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("guid", guid));
				params.add(new BasicNameValuePair("controller", controller));
				params.add(new BasicNameValuePair("device", device_id));
				HttpClient httpClient = HttpClient.getInstance(context);
				final String response = httpClient.postRequest(dataSource, params);

				Runnable dismissDialog = new Runnable(){
					public void run() {
					  dismissDialog(DIALOG_SAVING);
					  Toast.makeText( context, context.getString(R.string.favorite_success), Toast.LENGTH_SHORT).show();
					}
				};
				handler.post(dismissDialog);

				if (favoritesCallback != null) {
					favoritesCallback.onFavoriteSuccess(device_id, guid, controller, response);
				}
			}
		};
			
		t.start();
	}
	
	/**
	 * Closes the last dialog created for the id and does nothing when none was created, which lets
	 * failure paths call it without checks.
	 */
	private void dismissDialog(int dialogId) {
		Dialog d = dialogs.get(dialogId);
		if (d != null) {
			d.dismiss();
		}
	}

	/** Get likes for current object */
	private void getLike() {
		// Reads a binary property list from the like list URL, which must contain "likes" and
		// "liked" entries. A parse error or a missing key is logged and likeReady is not posted,
		// so the button keeps 0 and gets no listener.
		Runnable runnable = new Runnable() {
			public void run() {
				String url = confMan.getLikeUrl(ACTION_LIST, guid, controller);
				HttpClient client = HttpClient.getInstance(context);

				byte[] binaryData = client.getBinaryBytes(url);

				try {
					NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(binaryData);
					// The plist values are turned into text with toString, so a stored number 4
					// becomes "4", which saveLike can later parse.
					likes = rootDict.objectForKey("likes").toString();
					liked = rootDict.objectForKey("liked").toString();

					handler.post(likeReady);
				} catch (Exception e) {
					Logger.loge(url, e.getMessage());
				}
			}
		};

		ThreadFactory.newThread(runnable, StringHelper.buildString(TAG, "->", "getLike()")).start();
	}

	/** Handle failed image-save attempts. */
	private void onSaveFailed(int error) {
		// isSaveForShare picks the spinner to close: the appending spinner for shares, the saving
		// spinner otherwise. This runs on the UI thread, reached through saveImageFailed or
		// onScanCompleted.
		try {
			if (isSaveForShare) {
				dismissDialog(DIALOG_APPENDING_IMAGE);
			} else {
				dismissDialog(DIALOG_SAVING);
			}
		} catch (Exception e) {
		}

		// all messages use "Toast.LENGTH_SHORT" and are vertically centered
		MoroToast.makeText(context, error, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
	}

	/** Let the user pick an image to attach to the comment. */
	private void startGalleryIntent() {
		// Accepts any image type; ACTION_GET_CONTENT lets the user pick from any app that offers
		// such content.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		((Activity) context).startActivityForResult(intent, RESULT_PHOTO_PICKED);
	}

	private void makeCalendarEvent() {
		// Uses calendarItem as set by setCalendarItem, which is null if it was never set.
		sharingHelper.createCalendarEvent(calendarItem, context);
	}

	private void addContactEvent() {
		sharingHelper.createContactEvent(contactItem, context);
	}

	private class LikeListener implements View.OnClickListener {
		public void onClick(View v) {
			// show progress bar
			likeProgressBar.setVisibility(View.VISIBLE);
			likeCount.setVisibility(View.GONE);

			// Only liked equal to exactly "0" leads to saveLike. "1", an empty value or any other
			// value counts as already liked and only reopens the sharing chooser, with the spinner
			// shown above hidden again at once.
			if ((!Utils.isEmpty(liked)) && ("0".equals(liked))) {
				saveLike();
			} else {
				// already liked: just offer sharing
				handler.post(new Runnable() {
					public void run() {
						likeProgressBar.setVisibility(View.GONE);
						likeCount.setVisibility(View.VISIBLE);
						createDialog(DIALOG_CHOOSE_SHARING_TYPE).show();
					}
				});
			}
		}
	}

	private void saveLike() {
		// Only the exact reply "true" counts. Then likes goes up by one ("4" becomes "5", or an
		// empty value becomes "1"), liked becomes "1", and likeReady refreshes the view. Any other
		// reply leaves the spinner showing and the count hidden.
		Thread t = new Thread(StringHelper.buildString(TAG, "->", "saveLike()")) {
			public void run() {
				String dataSource = confMan.getLikeUrl(ACTION_ADD, guid, controller);

				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("guid", guid));
				params.add(new BasicNameValuePair("controller", controller));
				params.add(new BasicNameValuePair("device", device_id));
				HttpClient httpClient = HttpClient.getInstance(context);
				String response = httpClient.postRequest(dataSource, params);

				if (!Utils.isEmpty(response) && ("true".equals(response))) {
					if (!Utils.isEmpty(likes)) {
						int likeTot = Integer.parseInt(likes);
						likeTot += 1;
						likes = Integer.toString(likeTot);
					} else {
						likes = "1";
					}

					liked = "1";
					handler.post(likeReady);
				}
			}
		};
		t.start();

		// show dialog
		handler.postDelayed(new Runnable() {
			public void run() {
				// Runs one second after the request starts, whether or not it has finished or
				// succeeded.
				createDialog(DIALOG_CHOOSE_SHARING_TYPE).show();
			}
		}, 1000);
	}

	private class AddNewContactListener implements View.OnTouchListener {
		/**
		 * Any touch event opens the comment dialog or the account screen. Returning false leaves
		 * the event unconsumed, so the view's own touch handling still runs.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			// check if logged in to a social account
			if (prefMan.getBooleanPreference("isLoggedInTwitter")
					|| prefMan.getBooleanPreference("isLoggedInFacebook")) {
				createDialog(DIALOG_POST_COMMENT).show();
			} else {
				startUserAccountIntent();
			}

			return false;
		}
	}

	// ///
	// Start of Image Saving
	// ///
	
	private void saveImageForShare() {
		try {
			// Set first, so that any failure below closes the appending spinner and a successful
			// scan shows the sharing chooser.
			isSaveForShare = true;

			// The path is external storage, then the band name folder, then the absolute hash of
			// pathToImageToAttach plus ".png"; a hash of -123 gives "123.png". Math.abs leaves
			// Integer.MIN_VALUE negative, giving "-2147483648.png", and a null pathToImageToAttach
			// throws here and ends in saveImageFailed.
			String filename = Environment.getExternalStorageDirectory()
					+ "/"
					+ confMan.getBandName()
					+ "/"
					+ Math.abs(pathToImageToAttach.hashCode()) 
					+ SAVED_IMAGE_EXTENSION;
			
			// ensureFileExists must return true before any write; false counts as a failure, just
			// like a compress call that returns false.
			if (Utils.ensureFileExists(filename)) {
				OutputStream outstream = new FileOutputStream(filename);
				boolean success = bitmap.compress(SAVED_IMAGE_COMPRESS_FORMAT,
						100, outstream);
				outstream.close();

				if (success) {
					// savedImageFilename is set only on success, and the scan reads it after
					// connect().
					savedImageFilename = filename;
					mediaScannerConnection.connect();
				} else {
					saveImageFailed();
				}
			} else {
				saveImageFailed();
			}

		} catch (Exception e) {
			saveImageFailed();
		}
	}

	/**
	 * Save the cached image ( {@link #bitmap bitmap} ) to SD Card.
	 */
	private void saveImageInternal() {
		try {
			// Cleared so that a failed share before this save doesn't send it down the share path.
			isSaveForShare = false;

			// The name comes from pathToImageToSave, where the bitmap came from.
			String filename = Environment.getExternalStorageDirectory()
					+ "/"
					+ confMan.getBandName()
					+ "/"
					+ Math.abs(pathToImageToSave.hashCode()) 
					+ SAVED_IMAGE_EXTENSION;
			
			// Uses the same naming rule as the share path, but with the hash of pathToImageToSave;
			// a null path throws and is reported through saveImageFailed.
			if (Utils.ensureFileExists(filename)) {
				OutputStream outstream = new FileOutputStream(filename);
				boolean success = bitmap.compress(SAVED_IMAGE_COMPRESS_FORMAT,
						100, outstream);
				outstream.close();

				if (success) {
					savedImageFilename = filename;
					// connect() returns at once; the scan runs later, when the service calls back
					// through mediaScanConnClient.
					mediaScannerConnection.connect();
				} else {
					saveImageFailed();
				}
			} else {
				saveImageFailed();
			}
		} catch (Exception e) {
			saveImageFailed();
		}
	}

	private void saveImageFailed() {
	    // Called from worker threads, so the toast and the spinner dismissal are moved onto
	    // handler's thread.
	    handler.post(new Runnable() {
			public void run() {
		    	  onSaveFailed(R.string.error_save_failed_sdcard);
			}
		});
	}

    private void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the .png extension.
        mediaScannerConnection.scanFile(savedImageFilename, null);
    }

    private void onScanCompleted(Uri uri) {
		// Disconnects on every outcome, so each save opens its own connection.
		mediaScannerConnection.disconnect();

		// A null uri means the scanner did not index the file. The message differs between the
		// save and share paths, and onSaveFailed closes the matching spinner.
		if (uri == null) {
			if (isSaveForShare) {
				onSaveFailed(R.string.error_append_failed);
			} else {
				onSaveFailed(R.string.error_save_failed);
			}
		} else {
			if (!isSaveForShare) {
    			// image_saved_on_sd is a format string whose single argument is the band name, the
    			// folder the file was written to.
    			String msg = String.format(
    					context.getString(R.string.image_saved_on_sd), 
    					confMan.getBandName());
    			
    			dismissDialog(DIALOG_SAVING);
    			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			} else {
				dismissDialog(DIALOG_APPENDING_IMAGE);
				createDialog(DIALOG_CHOOSE_SHARING_TYPE).show();
				// saveImageInternal clears it too, so a failed share leaves no mark on a later save.
				isSaveForShare = false;
			}
		}
    }
}
