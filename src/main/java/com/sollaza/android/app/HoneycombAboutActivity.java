/*
 * Builds a tablet About screen, or a TV variant when AndroidUtils reports a Google TV device, on
 * top of SollazaAboutActivity, with sections taken from XML layouts rather than built in code.
 * onCreate picks the layout, fills in the title, version and about text, and, when
 * useDefaultBehavior allows, adds the standard rows and the other-apps list through the overridden
 * add methods. Each of those methods inflates a tablet or TV snippet depending on mIsGoogleTV. The
 * email follow button opens a subscription dialog that calls back into onSubscribeEmail, and the
 * download callback from getMailChimpCallback then shows a success or failure dialog fragment.
 */
package com.sollaza.android.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sollaza.android.BackgroundDownloader;
import com.sollaza.android.R;
import com.sollaza.android.SocialUtils;
import com.sollaza.android.util.AndroidUtils;
import com.sollaza.android.util.DialogUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HoneycombAboutActivity extends SollazaAboutActivity
		implements MailChimpDialogFragment.OnSubscribeEmailClickedListener {

	private ViewGroup mStandardSection;
	private ViewGroup mOtherAppsSection;
	private TextView mAboutTitleTextView;
	
	/**
	 * Set once in onCreate before any row is inflated; every snippet-inflating method below reads
	 * it to choose the TV layout.
	 */
	private boolean mIsGoogleTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check environment
		mIsGoogleTV = AndroidUtils.isGoogleTv(this);
		
		if (mIsGoogleTV) {
			setContentView(R.layout.google_tv_about);
		} else {
			setContentView(R.layout.honeycomb_about);
		}
		// The Sollaza button's listener below opens its site through mContext.
		mContext = this;
		mStandardSection = (ViewGroup) findViewById(R.id.AboutStandardSectionContainer);
		mOtherAppsSection = (ViewGroup) findViewById(R.id.AboutAppsSectionContainer);

		if (AndroidUtils.isGoogleTv(this)) {
			// Hide the action bar on Google TV
			getActionBar().hide();
			// Null-checked because the TV layout may lack this container; when present, focus
			// starts in the standard section.
			if (mStandardSection != null) {
				mStandardSection.requestFocus();
			}
		}
		
		// The title choice below reads mCallingApp after this call, so the order matters; values
		// other than 1 or 2 keep the default title.
		determineCallingApp();

		if (mCallingApp == 1) {
			setTitle(R.string.FlightTrackTitle);
		} else if (mCallingApp == 2) {
			setTitle(R.string.FlightTrackProTitle);
		}
		
		int nameStrId = getAppNameStrId();

		// Final so the "more" click listener can capture it; it is assigned only on the path that
		// creates that link.
		final String aboutExtraText;
		
		// Set "About [App Name]" description
		mAboutTitleTextView = (TextView) findViewById(R.id.about_title_text_view);
		mAboutTitleTextView.setText(getString(R.string.about_title_template, getString(nameStrId)));

		//Set up the standard section
		if (useDefaultBehavior()) {
			// Must run after the layout is set, since both methods add rows into containers found
			// by findViewById above.
			addStandardSollazaSection();
			addOtherSollazaApps();
		}
		
		String pkg = getPackageName();
		
		ImageButton sollazaButton = (ImageButton) findViewById(R.id.SollazaButton);
		sollazaButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SocialUtils.openSite(mContext, "http://www.app-maker.example");
			}
		});

		TextView name = (TextView) findViewById(R.id.AboutAppTitle);
		String versionName = getAppVersionNumber(pkg);
		// Non-release builds append the version code, so "2.1" with code 45 shows as "2.1 (45)".
		if (!AndroidUtils.isRelease(this)) {
			versionName += " (" + getAppVersionCode(pkg) + ")";
		}
		name.setText(getString(R.string.AboutTitleTemplate, getString(nameStrId), versionName));

		TextView aboutHtml = (TextView) findViewById(R.id.AboutAppHtml);
		String aboutHtmlStr = getAboutHtml();
		if (aboutHtmlStr != null && aboutHtmlStr.length() > 0) {
			// Text after the first <BR> is extra text, shown in a dialog; <BR> tags become newlines.
			// Only split strings along <BR> if there is actually data after the tag
			if(aboutHtmlStr.contains("<BR>")){
				// extras starts at the first <BR>, so after the replacement it always begins with
				// at least one newline for the loop to strip.
				String extras = aboutHtmlStr.substring(aboutHtmlStr.indexOf("<BR>"));
				extras = extras.replaceAll("<BR>", "\n");
				
				// Skip leading newlines; only show a link if there is additional text
				while (extras.charAt(0) == '\n') {
					extras = extras.substring(1);

					// Stops before charAt(0) on an empty string; for "Intro<BR>" extras becomes
					// "\n", then "", so no link is added and the full HTML, tag included, is
					// shown.
					if (extras.length() == 0) {
						break;
					}
				}
				if (extras.length() > 0) {
			// For "Intro<BR>More" the main text becomes "Intro" and the dialog text "More".
			aboutHtmlStr = aboutHtmlStr.substring(0, aboutHtmlStr.indexOf("<BR>"));
			aboutExtraText = extras;
				
			TextView more = (TextView) findViewById(R.id.about_app_more);
			more.setText(Html.fromHtml("<U>" + getString(R.string.more) + "</U>"));
			more.setVisibility(View.VISIBLE);
				
			more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Dialog dlg = DialogUtils.createSimpleDialog(
							HoneycombAboutActivity.this,
							0,
							getString(R.string.about_title_template,
								getString(getAppNameStrId())),
							aboutExtraText);
					
					dlg.show();
				   }
				});
				}
			}
			
			aboutHtml.setText(Html.fromHtml(aboutHtmlStr));
			// Makes links inside the about HTML clickable.
			aboutHtml.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			aboutHtml.setVisibility(View.GONE);
		}

		TextView aboutText = (TextView) findViewById(R.id.AboutAppText);
		String aboutTextStr = getAboutText();
		if (aboutTextStr != null && aboutTextStr.length() > 0) {
			aboutText.setText(aboutTextStr);
		} else {
			aboutText.setVisibility(View.GONE);
		}

		// On recreation, restores mFaultString from the "faultString" key when it is present.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("faultString")) {
				mFaultString = savedInstanceState.getString("faultString");
			}
		}
	}
	
	// Sections come from the XML layouts, so none are added in code
	@Override
	public ViewGroup addSection(CharSequence title) {
		// Callers must not ask this activity for new sections; rows go into mStandardSection or
		// mOtherAppsSection instead.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void addSimpleRow(ViewGroup section, CharSequence label, View.OnClickListener onClickListener) {
		// Passing a null description makes the row hide its description view.
		addSimpleRow(section, label, null, onClickListener);
	}
	
	@Override
	public void addSimpleRow(ViewGroup section, CharSequence label, CharSequence labelDescription, View.OnClickListener onClickListener) {
        ViewGroup simpleRow = 
        	(ViewGroup) getLayoutInflater().inflate(R.layout.honeycomb_snippet_about_row, null);
        
        // The tablet row is inflated first and then replaced on TV, so only one of the two is ever
        // added.
        if (mIsGoogleTV) {
        	simpleRow = 
        		(ViewGroup) getLayoutInflater().inflate(R.layout.google_tv_snippet_about_row, null);
        }
        
        TextView aboutTitleTextView = (TextView) simpleRow.findViewById(R.id.AboutRowTitle);
        TextView aboutTitleDescriptionTextView = (TextView) simpleRow.findViewById(R.id.AboutRowTextDescription);
        aboutTitleTextView.setText(label);
        
        // Set description if not null
        if (labelDescription != null) {
        	aboutTitleDescriptionTextView.setText(labelDescription);
        } else {
        	aboutTitleDescriptionTextView.setVisibility(View.GONE);
        }
       
        simpleRow.setOnClickListener(onClickListener);
        // Goes through addRow, so rows join the end of the section in call order.
        addRow(section, simpleRow);
	}
	
	@Override
	public void addRow(ViewGroup section, View row) {
		section.addView(row);
	}
		
	@Override
	public void addStandardSollazaSection() {
		Intent intent = getIntent();
		String supportUrl = intent.getStringExtra("EXTRA_SUPPORT_URL");
		
		// The support row appears only when the launching intent supplies EXTRA_SUPPORT_URL.
		if (supportUrl != null) {
			addSimpleRow(mStandardSection, getString(R.string.QuestionsComments),
					getString(R.string.QuestionsCommentsDescription), getOpenSiteClickedListener(supportUrl));
		}
		String tafSubject = intent.getStringExtra("EXTRA_TAF_SUBJECT");
		String tafMessage = intent.getStringExtra("EXTRA_TAF_MESSAGE");
		
		// Tell-a-friend needs both subject and message; if either extra is missing the row is
		// skipped.
		if (tafSubject != null && tafMessage != null) {
			addSimpleRow(mStandardSection, getString(R.string.TellAFriend), 
					getString(R.string.TellAFriendDescription), 
					getTellAFriendClickedListener(tafSubject, tafMessage));
		}
		
        ViewGroup followRow = (ViewGroup) getLayoutInflater().inflate(R.layout.honeycomb_snippet_about_follow, null);
        
        if (mIsGoogleTV) {
        	followRow = (ViewGroup) getLayoutInflater().inflate(R.layout.google_tv_snippet_about_follow, null);
        }
        
        ImageButton emailButton = (ImageButton) followRow.findViewById(R.id.ConnectViaEmailButton);
        emailButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		MailChimpDialogFragment dialogFragment = new MailChimpDialogFragment();
        		
        		FragmentTransaction ft = getFragmentManager().beginTransaction();
        		
        		// Adding to the back stack lets the back key pop the dialog transaction.
        		ft.addToBackStack(null);

        		// The host must implement OnSubscribeEmailClickedListener, which this activity
        		// does, or the dialog's cast fails.
        		dialogFragment.show(ft, MailChimpDialogFragment.class.toString());
        	}
        });
                
        ImageButton twitterButton = (ImageButton) followRow.findViewById(R.id.ConnectViaTwitterButton);
        twitterButton.setOnClickListener(getTwitterButtonClickedListener());
        
        ImageButton facebookButton = (ImageButton) followRow.findViewById(R.id.ConnectViaFacebookButton);
        facebookButton.setOnClickListener(getFacebookButtonClickedListener());
                
        // Order in the section is follow buttons, then the hiring pitch, then the logo row.
        addRow(mStandardSection, followRow);
        addHiringPitch(mStandardSection);
        addSollazaLogo(mStandardSection);
	}

	@Override
	public BackgroundDownloader.OnDownloadComplete<SollazaAboutActivity.MailChimpResult> getMailChimpCallback() {
		return new BackgroundDownloader.OnDownloadComplete<SollazaAboutActivity.MailChimpResult>() {
			@Override
			public void onDownload(SollazaAboutActivity.MailChimpResult result) {
				// A null result is treated as a failure, the same as mSuccess being false.
				if (result == null || !result.mSuccess) {
					MailChimpFailureDialogFragment dialogFragment = new MailChimpFailureDialogFragment();
					
					Bundle args = new Bundle();
			        // A non-empty error message from the result is preferred; otherwise the
			        // generic failure string is shown.
			        if (result != null && result.mErrorMessage != null && result.mErrorMessage.length() > 0) {
			        	args.putString("message", result.mErrorMessage);
			        }
			        else {
			        	args.putString("message", getString(R.string.MailChimpFailure));
			        }
			        
			        // The message travels in the fragment arguments, which
			        // MailChimpFailureDialogFragment reads under the "message" key.
			        dialogFragment.setArguments(args);
			        
			        FragmentTransaction ft = getFragmentManager().beginTransaction();
					
			        ft.addToBackStack(null);
			        
		        	dialogFragment.show(ft, MailChimpFailureDialogFragment.class.toString());
				}
				else {
					MailChimpSuccessDialogFragment dialogFragment = new MailChimpSuccessDialogFragment();
					
			        FragmentTransaction ft = getFragmentManager().beginTransaction();
					
			        ft.addToBackStack(null);
			        
			        dialogFragment.show(ft, MailChimpSuccessDialogFragment.class.toString());
				}
			}
		};
	}

	@Override
	public void onSubscribeEmail(String emailText) {
		// Called from MailChimpDialogFragment's OK button with non-empty text only.
		subscribeEmail(emailText);		
	}

	@Override
	public void addAppAbout(ViewGroup section, int iconId, int titleId, int descId, String packageStr,
			String amazonLink, int flags, View.OnClickListener extraOnClick) {
	
		// Swap out some terrible hacks we're using for large icons
		if (iconId == R.drawable.icon_flightboard) {
			// Only these five small icons are swapped for large variants; any other id passes
			// through unchanged.
			iconId = R.drawable.icon_flightboard_large;
		}
		else if (iconId == R.drawable.icon_flighttrackfree) {
			iconId = R.drawable.icon_flighttrackfree_large;
		}
		else if (iconId == R.drawable.icon_flighttrack) {
			iconId = R.drawable.icon_flighttrack_large;
		}
		else if (iconId == R.drawable.icon_flighttrackpro) {
			iconId = R.drawable.icon_flighttrackpro_large;
		}
		else if (iconId == R.drawable.icon_expedia_hotels) {
			iconId = R.drawable.icon_expedia_hotels_large;
		}
		
		
		// Google TV uses its own layout for About rows
		
		if (mIsGoogleTV){
			// Delegates to the inherited overload that takes a row layout, choosing the TV or
			// tablet snippet.
			addAppAbout(section, R.layout.google_tv_snippet_about_app_row,iconId, titleId, descId,
					packageStr, amazonLink, flags, extraOnClick);
		} else {
			addAppAbout(section, R.layout.honeycomb_snippet_about_app_row, iconId, titleId, descId,
					packageStr, amazonLink, flags, extraOnClick);
		}
		
	}
	
	protected void addSollazaLogo(ViewGroup section) {
		ViewGroup sollazaLogoRow = (ViewGroup) getLayoutInflater().inflate(R.layout.honeycomb_snippet_sollaza_logo_row, null);
		
		if (mIsGoogleTV) {
			// Same replace-on-TV pattern as the other rows.
			sollazaLogoRow = (ViewGroup) getLayoutInflater().inflate(R.layout.google_tv_snippet_sollaza_logo_row, null);
		}
		
		addRow(section, sollazaLogoRow);
	}
	
	// Other apps always go in their own section
	@Override
	protected ViewGroup determineSectionForAboutApps() {
		return mOtherAppsSection;
	}
	
	/**
	 * Relies on more_apps_text_view existing in whichever layout onCreate set.
	 */
	protected void setAboutAppsTitle(String title) {
		TextView t = (TextView) findViewById(R.id.more_apps_text_view);
		t.setText(title);
	}
	
	protected ViewGroup getStandardSection() {
		return mStandardSection;
	}
	
	public void setLogoResource(int resId) {
		// Puts the drawable to the left of the title; zeros mean no drawable on the other sides.
		// Calling it before onCreate sets mAboutTitleTextView would throw a NullPointerException.
		mAboutTitleTextView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	}
	
	/**
	 * This nested class reads its context from the hosting activity.
	 */
	public static class MailChimpFailureDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setNeutralButton(android.R.string.ok, null);
			// Expects the "message" argument set by the download callback; the text is parsed as
			// HTML, so links in it work.
			String message = getArguments().getString("message");
			TextView t = new TextView(getActivity());
			t.setText(Html.fromHtml(message));
			Resources res = getActivity().getResources();
			// At density 2.0 this gives 40 pixels.
			int textSize = (int) (20 * res.getDisplayMetrics().density);
			// Pixel units are used because the size is already scaled by density and must not be
			// scaled again.
			t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			t.setMovementMethod(LinkMovementMethod.getInstance());
			builder.setView(t);
			
			return builder.create();
		}
	}
}
