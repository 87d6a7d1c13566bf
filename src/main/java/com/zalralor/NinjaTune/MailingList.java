/*
 * Builds a mailing-list sign-up form and posts it to a configured URL, with optional parts (genre,
 * radio, custom field, phone opt-in, custom terms) shown or hidden from confMan settings. Each
 * text field starts filled with a default label string. On Submit, setStringParams copies the
 * trimmed text into the String fields, blanking any that still equal their label, and
 * validateInput then checks them in a fixed order. On success a progress dialog opens and a
 * background thread runs post(), which sends name-value pairs and hands formPosted to the handler
 * to close the dialog and finish.
 */
package com.zalralor.NinjaTune;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.events.OnItemSelectedAdapter;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractActivity;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Validator;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.views.MoroToast;
import com.zalralor.views.UtilityBar;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MailingList extends AbstractActivity {
	
	public static final String TAG = MailingList.class.getName();

	/**
	 * Ids passed to showDialog; onCreateDialog switches on them to build either the date picker or
	 * the non-cancelable progress dialog.
	 */
	private static final int DIALOG_DATE = 0;
	private static final int DIALOG_POSTING = 1;
	
	private UtilityBar headerBar;
	
	private EditText nameTxt;
	private EditText emailTxt;
	private EditText radioTxt;
	private EditText zipTxt;
	private EditText birthdayTxt;
	private EditText commentTxt;
	private EditText phoneTxt;
	private EditText customFieldValueTxt;
	private TextView mozesTermsLink;
	private CheckBox mozesTermsChk;
	private CheckBox customTermsChk;
	private LinearLayout mozesContainer;
	
	private Button submitBtn;
	
	private Spinner genreSpn;
	private Spinner genderSpn;
	private Spinner countrySpn;
	
	/**
	 * Values captured from the form by setStringParams and the spinner listeners; post() reads
	 * them without further checks, so they must be filled before it runs.
	 */
	private String name;
	private String email;
	private String radio;
	private String zip;
	private String birthday;
	private String gender;
	/**
	 * Starts as an empty string so the genre parameter has a value even when the genre spinner is
	 * hidden and its listener is never attached.
	 */
	private String genre = "";
	private String comment;
	private String country;
	private String phone;
	private String phoneAgreeChk;
	private String customFieldValue;
	
	/**
	 * Label strings the text fields start with; setStringParams treats a field whose trimmed text
	 * still equals its label as empty.
	 */
	private String defaultName;
	private String defaultEmail;
	private String defaultPhone;
	private String defaultPostalCode;
	private String defaultRadioStation;
	private String defaultComments;
	private String defaultCustomField;
	
	/**
	 * Message read by the error runnable; each validation branch sets it just before posting
	 * error.
	 */
	private String errMsg;
	
	/**
	 * mYear/mMonth/mDay hold the picked birthday, with the month 0-based as Calendar gives it; the
	 * this* trio holds today's date, fixed once when the screen is created.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int thisYear;
	private int thisMonth;
	private int thisDay;
	
	private ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	
	private ProgressDialog dialogPosting;
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mailing_list);
        ViewBuilder.windowBackground(findViewById(R.id.window_container));
        super.initBackground();
        

        // Configure header
        String sectionTitle = getString(R.string.mailing_list);
		// Title precedence: an explicit title extra wins, then the title looked up by menu index,
		// else the mailing_list string; an index of -1, the default when the extra is absent,
		// skips the lookup.
		if (extras != null) {
			int activityIndex = extras.getInt("com.zalralor.application.activityIndex", -1);
			if (!Utils.isEmpty(extras.getString("com.zalralor.application.title"))) { // If title from parent passed.
				sectionTitle = extras.getString("com.zalralor.application.title");
			} else if (activityIndex > -1) { // Get title from menu
				sectionTitle = Utils.getTitle("FeedbackViewController", context, activityIndex);
			}
		}
				
		headerBar = (UtilityBar)findViewById(R.id.header_bar);
		headerBar.setIsHeaderBar(true);
		headerBar.setHeaderTitle(sectionTitle);
		headerBar.configure(null, null, null);
		
		TextView headerText = (TextView) findViewById(R.id.header_text);
		headerText.setTextColor(ThemeManager.getListTextColorBody());
		// The configured custom message replaces the layout's header text only when it is
		// non-empty.
		if (!Utils.isEmpty(confMan.getMailingListCustomMessage())) {
			headerText.setText(confMan.getMailingListCustomMessage());
		}
        
        defaultName = getString(R.string.name);
        defaultEmail = getString(R.string.email);
        defaultPhone = getString(R.string.mobile_phone);
        defaultPostalCode = getString(R.string.postal_code);
        defaultRadioStation = getString(R.string.favorite_radio_station);
        defaultComments = getString(R.string.your_comments);
        defaultCustomField = confMan.getMailingListCustomField();
        
        
        // set up name EditText
        nameTxt = (EditText) findViewById(R.id.name);
        // Each text field is set up with its label string, passed both as the text for editText
        // and to the focus listener built from the same value.
        ViewBuilder.editText(nameTxt, defaultName, ViewBuilder.onFocusChangeListener(defaultName));
        
        // set up email EditText
        emailTxt = (EditText) findViewById(R.id.email);
        ViewBuilder.editText(emailTxt, defaultEmail, ViewBuilder.onFocusChangeListener(defaultEmail));        
		
        
		// set up genre spinner
		TextView genreLabel = (TextView)findViewById(R.id.genre_label);
		genreSpn = (Spinner) findViewById(R.id.genre);
		// When genre is disabled, the label and spinner are hidden and no listener is attached, so
		// genre keeps its initial empty string.
		if (!confMan.isMaillingListGenreField()) {
			genreLabel.setVisibility(View.GONE);
			genreSpn.setVisibility(View.GONE);
		} else {
			ViewBuilder.titleText(genreLabel, getString(R.string.music_you_like));
			
			// The adapter is built from R.array.genre, the same array GenreSelectedListener
			// indexes, so a spinner position maps to the entry at that index.
			genreSpn.setAdapter(StringHelper.buildPaddedArrayAdapter(this, R.array.genre,
					(android.R.layout.simple_spinner_item), 2));
			genreSpn.setOnItemSelectedListener(new GenreSelectedListener());
		}
        
        
        // set up zip EditText
        zipTxt = (EditText) findViewById(R.id.zip);
        ViewBuilder.editText(zipTxt, defaultPostalCode, ViewBuilder.onFocusChangeListener(defaultPostalCode));

        
        // set up custom field EditText
        boolean customField = (Utils.isEmpty(confMan.getMailingListCustomField())) ? false : true;
        customFieldValueTxt = (EditText) findViewById(R.id.custom_field);
        if (customField) {
        	ViewBuilder.editText(customFieldValueTxt, confMan.getMailingListCustomField(),
        						ViewBuilder.onFocusChangeListener(defaultCustomField));
        	customFieldValueTxt.setVisibility(View.VISIBLE);
        }
        
        // set up radio EditText
        radioTxt = (EditText) findViewById(R.id.radio);
        // When disabled the radio field is only hidden; its text is still read and sent on submit.
        if (!confMan.isMailingListRadioField()) {
        	radioTxt.setVisibility(View.GONE);
        } else {
        	ViewBuilder.editText(radioTxt, defaultRadioStation, ViewBuilder.onFocusChangeListener(defaultRadioStation));
        }
        
        // set up Phone EditText
        phoneTxt = (EditText) findViewById(R.id.phone);
        ViewBuilder.editText(phoneTxt, defaultPhone, ViewBuilder.onFocusChangeListener(defaultPhone));
        
        
        // With a custom background image, the scroll view gets a semi-transparent fill of the odd
        // list colour behind the form.
        if (hasCustomBgImage()) {
			View sv = findViewById(R.id.scrollview);
			sv.setBackgroundDrawable(ThemeManager.getSemiTransparentDrawable(confMan.getListColorOdd()));
		}
        
        // set Mozes listener
        mozesContainer = (LinearLayout) findViewById(R.id.mozes_container);
        mozesTermsChk = (CheckBox) findViewById(R.id.mozes_agree);
        // Without the phone opt-in, the opt-in container and the phone field are hidden;
        // validateInput and setStringParams also test isMailingListMozes, so the hidden checkbox
        // has no effect.
        if (!confMan.isMailingListMozes()) {
        	mozesContainer.setVisibility(View.GONE);
        	phoneTxt.setVisibility(View.GONE);
        } else {
	        // set Mozes terms link underline 'clickable style'
			mozesTermsLink = (TextView) findViewById(R.id.mozes_terms_link);
			// A URLSpan over the whole text gives it the clickable link look; the navigation
			// itself is done by the click listener below.
			SpannableString ss = new SpannableString(mozesTermsLink.getText());
			ss.setSpan(new URLSpan(ss.toString()), 0, ss.length(), 0);
			mozesTermsLink.setText(ss);
			mozesTermsLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mozes.com/go/tos"));
					// NEW_TASK lets startActivity succeed even when context is not an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			});
        }

        RelativeLayout customAgreeContainer = (RelativeLayout) findViewById(R.id.custom_agreement_container);
        TextView customAgree = (TextView) findViewById(R.id.custom_agree_text);
        customTermsChk = (CheckBox) findViewById(R.id.custom_agree);
        String customTermText = confMan.getMailingListCustomTerms();
        // Custom terms appear only when text is configured; Linkify.ALL makes any web, email,
        // phone or map text in them tappable.
        if (!Utils.isEmpty(customTermText)) {
        	ViewBuilder.bodyText(customAgree, customTermText);
        	customAgreeContainer.setVisibility(View.VISIBLE);
        	Linkify.addLinks(customAgree, Linkify.ALL);
        }
        
        // set up country spinner
        TextView countryLabel = (TextView)findViewById(R.id.country_label);
        
        ViewBuilder.titleText(countryLabel, getString(R.string.country));
        
        countrySpn = (Spinner) findViewById(R.id.country);
        countrySpn.setAdapter(StringHelper.buildPaddedArrayAdapter(this, R.array.country,
				(android.R.layout.simple_spinner_item), 2));
        // The listener records country from the selection, including the default index 230 chosen
        // just below.
        countrySpn.setOnItemSelectedListener(new CountrySelectedListener());
        
        // set default country selection
        countrySpn.setSelection(230);
        
        // set up birthday date picker
        TextView birthdayLabel = (TextView) findViewById(R.id.birthday_label);
        ViewBuilder.titleText(birthdayLabel, getString(R.string.birthday));
        
        birthdayTxt = (EditText) findViewById(R.id.birthday);
        birthdayTxt.setTextSize(12);
        
        // Both a click and a touch open the date dialog; the touch listener returns true,
        // consuming the event so the field's own touch handling does not run and the picker is the
        // way the value changes.
        birthdayTxt.setOnClickListener(new View.OnClickListener() {
	    	 public void onClick(View v) {
	    		 showDialog(DIALOG_DATE);
	    	 }
	    });
        birthdayTxt.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showDialog(DIALOG_DATE);
				return true;
			}
        	
        });

        // get current date
	    final Calendar c = Calendar.getInstance();
	    // The picker starts at today, so the initial birthday text equals constructToday() and
	    // counts as not entered on submit.
	    mYear = c.get(Calendar.YEAR);
	    mMonth = c.get(Calendar.MONTH);
	    mDay = c.get(Calendar.DAY_OF_MONTH);
	    
	    // getting today's date to avoid sending it with server req
	    thisYear = c.get(Calendar.YEAR);
	    thisMonth = c.get(Calendar.MONTH);
	    thisDay = c.get(Calendar.DAY_OF_MONTH);
	    
	    // display the current date
	    updateBirthday();
		
		// set up gender spinner
		TextView genderLabel = (TextView)findViewById(R.id.gender_label);
		
		ViewBuilder.titleText(genderLabel, getString(R.string.sex));
		
		genderSpn = (Spinner) findViewById(R.id.gender);
		genderSpn.setAdapter(StringHelper.buildPaddedArrayAdapter(this, R.array.gender,
				(android.R.layout.simple_spinner_item), 2));
		genderSpn.setOnItemSelectedListener(new GenderSelectedListener());

		// set up your feedback EditText
		TextView commentLabel = (TextView) findViewById(R.id.comment_label);
		ViewBuilder.titleText(commentLabel, getString(R.string.please_leave_us_feedback));
		
		commentTxt = (EditText) findViewById(R.id.comment);
		ViewBuilder.editText(commentTxt, defaultComments, ViewBuilder.onFocusChangeListener(defaultComments));
		
		submitBtn = (Button) findViewById(R.id.submit_button);
		// Submit runs SubmitButtonRunnable, which drives the whole read, validate and post
		// sequence.
		ViewBuilder.button(submitBtn, getString(R.string.submit), new SubmitButtonRunnable());
	}
	
	@Override
    protected Dialog onCreateDialog(final int id) {
        // These are managed dialogs: onCreateDialog runs only the first time an id is shown, so
        // later opens reuse the same instance, and dialogPosting is kept so the error runnable can
        // check whether it is showing.
        Dialog dialog = null;
        switch(id) {
            case DIALOG_DATE:
	            dialog = new DatePickerDialog(this,
	                    mDateSetListener,
	                    mYear, mMonth, mDay);
	            break;
	        case DIALOG_POSTING:
	        	dialogPosting = new ProgressDialog(this);
	        	dialogPosting.setMessage(getResources().getString(R.string.submitting_form));
	        	dialogPosting.setIndeterminate(true);
	        	dialogPosting.setCancelable(false);
	        	dialog = dialogPosting;
	        	break;
        }
        return dialog;
    }
	
    // the callback received when the user selects an item in the dropdown
    private class CountrySelectedListener extends OnItemSelectedAdapter {

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Maps the position to the same-index entry of R.array.country, the array the
            // spinner's adapter was built from; the gender and genre listeners below follow the
            // same rule.
            country = getResources().getStringArray(R.array.country)[pos];
        }
    }

    private class GenderSelectedListener extends OnItemSelectedAdapter {

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            gender = getResources().getStringArray(R.array.gender)[pos];
        }
    }

    private class GenreSelectedListener extends OnItemSelectedAdapter {

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        	genre = getResources().getStringArray(R.array.genre)[pos];
        }
    }
    
    private class SubmitButtonRunnable implements Runnable {
		
		@Override
		public void run() {
			
			// Fields must be copied first because validateInput checks the String copies, not the
			// views.
			setStringParams();
			
			// validate input
			if (validateInput()) {	
				
				Thread t = null;
				// The dialog is shown on the UI thread before post() starts on the new thread.
				showDialog(DIALOG_POSTING);
				t = ThreadFactory.newThread(new Runnable() {
					public void run() {
						post();
					}
				}, (StringHelper.buildString(TAG, "->", "OnSubmitButtonTouchListener.post()")));
				t.start();
			}
		}
	}
    
    // updates the date in the EditText
    private void updateBirthday() {
    	birthdayTxt.setText(constructDate());
    }
    
 // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    updateBirthday();
                }
            };
    
    // builds the selected date as text
    // because the month is numbered from 0 we have to add 1
    private String constructDate() {
    	// Produces month-day-year with a trailing space: for example, mMonth 0 and mDay 9 give
    	// "1-9-", then the year and a space; callers that compare it trim first.
    	return(StringHelper.buildString(String.valueOf(mMonth + 1), "-", String.valueOf(mDay), "-", 
                String.valueOf(mYear), " "));
    }
    
    // builds today's date as text
    // because the month is numbered from 0 we have to add 1
    private String constructToday() {   
        // Same format as constructDate, but for today's fields; setStringParams trims both sides,
        // so the trailing space does not spoil the match.
        return(StringHelper.buildString(String.valueOf(thisMonth + 1), "-", String.valueOf(thisDay), "-", 
                String.valueOf(thisYear), " "));
    }
    
    private boolean validateInput() {
    	// Checks run in order and only the first failure is reported: name, email, phone when the
    	// opt-in is ticked, birthday presence, age, then required custom terms; only the name and
    	// email failures move focus.
    	boolean valid = false;
    	
    	boolean forceBirthday = confMan.isMailingListForceBirthdayCheck();
    	// Custom terms block submission only when both the terms text and the required flag are
    	// configured.
    	boolean customTermsRequired = !Utils.isEmpty(confMan.getMailingListCustomTerms()) && confMan.isMailingListCustomTermsRequired();
    	
    	if (Utils.isEmpty(name)) {
    		errMsg = getString(R.string.error_name_required);
    		nameTxt.requestFocus();
    		handler.post(error);
    	} else if (!Validator.validateEmailAddress(email)) {
    		errMsg = getString(R.string.error_invalid_email);
    		emailTxt.requestFocus();
    		handler.post(error);
    	} else if (confMan.isMailingListMozes() &&	mozesTermsChk.isChecked() && Utils.isEmpty(phone)) {
    		errMsg = getString(R.string.error_mozes_phone_number);
    		handler.post(error);
    	} else if (confMan.isMailingListMozes() && mozesTermsChk.isChecked() && Utils.isEmpty(birthday)
    			   || forceBirthday && Utils.isEmpty(birthday)) {
    		// && binds tighter than ||, so this branch fires when the opt-in is ticked with no
    		// birthday, or when the birthday is forced and missing.
    		errMsg = getString(R.string.error_mailing_list_birthday);
    		handler.post(error);
    	} else if (forceBirthday && !validateBirthday()) {
    		errMsg = getString(R.string.mailing_list_age_message);
    		handler.post(error);	
    	} else if (customTermsRequired && !customTermsChk.isChecked()) {
    		errMsg = getString(R.string.error_mailing_list_terms_required);
    		handler.post(error);
    	} else {
    		valid = true;
    	}
    	
    	return valid;
    }
    
    private boolean validateBirthday() {
    	boolean valid;
    	// An empty birthday, including one left at today's date, fails without calling
    	// validateAge.
    	if (Utils.isEmpty(birthday)) {
    		valid = false;
    	} else {
	    	// Passes 13 followed by the picked day, the 0-based month and the year; unlike
	    	// constructDate, the month is not shifted here.
	    	valid = Validator.validateAge(
    				13,
    				mDay, mMonth, mYear);
    	}
    	return valid;
    }
    
    
    @Override
	protected String getBackgroundImageUrl() {
		return confMan.getMailinglistBackgroundUrl();
	}
    
    private Runnable error = new Runnable() {
		public void run() {
			// Validation failures post this before the progress dialog has been created or shown,
			// so dismissal is guarded; calling dismissDialog for a never-shown id would throw.
			if (dialogPosting != null && dialogPosting.isShowing()) {
				dismissDialog(DIALOG_POSTING);
			}
			MoroToast.makeText(context, errMsg, Toast.LENGTH_LONG, Gravity.CENTER_VERTICAL);
		}
	};

    private Runnable formPosted = new Runnable() {
		public void run() {
			// Dismisses the progress dialog, shows the confirmation and closes the screen.
			dismissDialog(DIALOG_POSTING);
			MoroToast.makeText(context, R.string.feedback_submitted, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
			finish();
		}
	};
	
	/*
     * Runs on a background thread: sends the form and then reports back through the handler
     */
    private void post() {
    
    	showDialog(DIALOG_POSTING);
    
        final HttpClient httpClient = HttpClient.getInstance(context);
        final String url = confMan.getMailingListPostUrl();
        
        // Add your data
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("birthday", birthday));
        params.add(new BasicNameValuePair("zip", zip));
        params.add(new BasicNameValuePair("radio", radio));
        params.add(new BasicNameValuePair("country", country));
        params.add(new BasicNameValuePair("genre", genre));
        params.add(new BasicNameValuePair("sex", gender));
        params.add(new BasicNameValuePair("body", comment));
        params.add(new BasicNameValuePair("phone", phone));
        params.add(new BasicNameValuePair("custom_field_value", customFieldValue));
        params.add(new BasicNameValuePair("phoneagree", phoneAgreeChk));
        
        // Post
        httpClient.postRequest(url, params);
                
        // Runs after postRequest returns; its result is not inspected, so formPosted follows every
        // call that returns normally.
        handler.post(formPosted);
    }
    
  //clear leading and trailing white spaces
    private void setStringParams() {
    	
    	// For each field: trim, then blank it if it still equals its label, so an untouched field
    	// counts as empty rather than as its label.
    	name = nameTxt.getText().toString().trim();
    	if (name.equals(defaultName)) {
    		name = "";
    	}
    	
    	email = emailTxt.getText().toString().trim();
        if (email.equals(defaultEmail)) {
    		email = "";
    	}
    	
    	radio = radioTxt.getText().toString().trim();
    	if (radio.equals(defaultRadioStation)) {
    		radio = "";
    	}
    	
    	zip = zipTxt.getText().toString().trim();
    	if (zip.equals(defaultPostalCode)) {
    		zip = "";
    	}
    	
    	birthday = birthdayTxt.getText().toString().trim();
    	// An untouched birthday still shows today's date; matching it blanks birthday so that date
    	// is never sent as a birth date.
    	if (birthday.equals(constructToday().trim())) {
    		birthday = "";
    	}
    	
    	comment = commentTxt.getText().toString().trim();
    	if (comment.equals(defaultComments)) {
    		comment = "";
    	}
    	
    	phone = phoneTxt.getText().toString().trim();
    	if (phone.equals(defaultPhone)) {
    		phone = "";
    	}
    	// phoneagree is sent as 1 only when the opt-in is enabled and ticked, else as 0.
    	if (confMan.isMailingListMozes() && mozesTermsChk.isChecked()) {
    		phoneAgreeChk = "1";
    	} else {
    		phoneAgreeChk = "0";
    	}

    	
    	// Compared with the configured custom field label, which is the text this field was given
    	// at setup.
    	customFieldValue = customFieldValueTxt.getText().toString().trim();
    	if (customFieldValue.equals(defaultCustomField)) {
    		customFieldValue = "";
    	}
    	
    }
}
