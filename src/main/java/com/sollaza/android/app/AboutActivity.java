/*
 * Builds an about screen: onCreate fills a title, a version line, optional HTML and plain text,
 * and a column of sections whose rows go in through addSection and addRow. A follow row opens the
 * DIALOG_MAILCHIMP email dialog, and the callback from getMailChimpCallback then shows either a
 * success or a failure dialog. The failure text travels through mFaultString: the callback sets
 * it, onPrepareDialog reads it each time the failure dialog is shown, and onCreate restores it
 * from the saved state.
 */
package com.sollaza.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollaza.android.BackgroundDownloader;
import com.sollaza.android.R;
import com.sollaza.android.SocialUtils;
import com.sollaza.android.util.AndroidUtils;
import com.sollaza.android.util.Ui;

public class AboutActivity extends SollazaAboutActivity {
	protected static final int DIALOG_MAILCHIMP = 1;
	protected static final int DIALOG_MAILCHIMP_SUCCESS = 2;
	protected static final int DIALOG_MAILCHIMP_FAILURE = 3;

	/**
	 * Id given to the failure dialog's message view so onPrepareDialog can find that view again
	 * when the dialog is reused.
	 */
	protected static final int MAILCHIMP_MESSAGE_VIEW_ID = 1;

	/**
	 * Receives every section that addSection creates; it is looked up in onCreate after
	 * setContentView.
	 */
	private ViewGroup mSections;

	private LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		mInflater = getLayoutInflater();

		// Must run before the title choice below, which reads mCallingApp.
		determineCallingApp();

		// The layout must be set before any findViewById call, which would otherwise return null.
		setContentView(R.layout.about);

		// Find sections layout
		mSections = (ViewGroup) findViewById(R.id.sections_layout);

		// Set the title based on the calling app
		if (mCallingApp == 1) {
			setTitle(R.string.FlightTrackTitle);
		}
		else if (mCallingApp == 2) {
			setTitle(R.string.FlightTrackProTitle);
		}

		if (useDefaultBehavior()) {
			// Add the standard section
			addStandardSollazaSection();

			// Add other apps
			addOtherSollazaApps();
		}

		// Set the logo link
		ImageButton sollazaButton = (ImageButton) findViewById(R.id.SollazaButton);
		final Context activity = this;
		sollazaButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SocialUtils.openSite(activity, "http://www.app-maker.example");
			}
		});

		// Set the app title
		int nameStrId = getAppNameStrId();
		String pkg = determinePackageName();
		TextView name = (TextView) this.findViewById(R.id.AboutAppTitle);
		String versionName = getAppVersionNumber(pkg);
		// Non-release builds append the version code, so version name "3.2" with code 41 shows as
		// "3.2 (41)".
		if (!AndroidUtils.isRelease(this)) {
			versionName += " (" + getAppVersionCode(pkg) + ")";
		}
		name.setText(getString(R.string.AboutTitleTemplate, getString(nameStrId), versionName));

		// Get app's about HTML
		TextView aboutHtml = (TextView) findViewById(R.id.AboutAppHtml);
		String aboutHtmlStr = getAboutHtml();
		// Null or empty HTML hides the view instead of leaving blank space; LinkMovementMethod
		// makes links inside the HTML clickable.
		if (aboutHtmlStr != null && aboutHtmlStr.length() > 0) {
			aboutHtml.setText(Html.fromHtml(aboutHtmlStr));
			aboutHtml.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else {
			aboutHtml.setVisibility(View.GONE);
		}

		// Get app's about text
		TextView aboutText = (TextView) this.findViewById(R.id.AboutAppText);
		String aboutTextStr = getAboutText();
		// getAboutText decides whether the view is shown and supplies the text itself.
		if (aboutTextStr != null && aboutTextStr.length() > 0) {
			aboutText.setText(aboutTextStr);
		}
		else {
			aboutText.setVisibility(View.GONE);
		}

		// Restoring the message means a failure dialog shown again after recreation keeps the
		// stored text instead of the generic one.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("faultString")) {
				mFaultString = savedInstanceState.getString("faultString");
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		// Android creates each managed dialog once per id and reuses it, so content that changes
		// per showing belongs in onPrepareDialog.
		case DIALOG_MAILCHIMP:
			// Setup the dialog
			AlertDialog.Builder mailchimpBuilder = new AlertDialog.Builder(this);
			mailchimpBuilder.setTitle(R.string.MailChimpDialogTitle);

			// Set the email entry screen
			LayoutInflater inflater = getLayoutInflater();
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.mailchimp_email, null);
			final EditText emailField = (EditText) layout.findViewById(R.id.Email);
			mailchimpBuilder.setView(layout);

			final Context activity = this;

			// Set the OnOk
			mailchimpBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String email = emailField.getText().toString();
					// An empty address only shows a toast; the button still closes the dialog and
					// nothing is subscribed.
					if (email.length() == 0) {
						Toast.makeText(activity, R.string.MailChimpNoEmailToast, Toast.LENGTH_LONG).show();
					}
					else {
						subscribeEmail(emailField.getText().toString());
					}
				}
			});

			mailchimpBuilder.setNegativeButton(android.R.string.cancel, null);

			dialog = mailchimpBuilder.create();

			// Clear away text on a dismiss
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					emailField.setText(null);
				}
			});
			break;

		case DIALOG_MAILCHIMP_SUCCESS:
			AlertDialog.Builder successBuilder = new AlertDialog.Builder(this);

			successBuilder.setMessage(R.string.MailChimpSuccess);
			successBuilder.setNeutralButton(android.R.string.ok, null);

			dialog = successBuilder.create();
			break;

		case DIALOG_MAILCHIMP_FAILURE:
			TextView messageView = new TextView(this);
			// Ten density-independent pixels converted to pixels, e.g. density 1.5 gives 15 px;
			// the int cast drops any fraction.
			float paddingLeft = getResources().getDisplayMetrics().density * 10;
			messageView.setPadding((int) paddingLeft, 0, 0, 0);
			messageView.setId(MAILCHIMP_MESSAGE_VIEW_ID);

			AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
			errorBuilder.setView(messageView);
			errorBuilder.setNeutralButton(android.R.string.ok, null);

			dialog = errorBuilder.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_MAILCHIMP_FAILURE:
			// Runs on every showing, so the text follows the latest mFaultString; a null or empty
			// value falls back to the generic failure string.
			TextView messageView = (TextView) Ui.findView(dialog, MAILCHIMP_MESSAGE_VIEW_ID);
			if (mFaultString != null && mFaultString.length() > 0) {
				messageView.setText(mFaultString);
			}
			else {
				messageView.setText(R.string.MailChimpFailure);
			}
			break;
		}
	}

	// Section and row add methods

	@Override
	public ViewGroup addSection(CharSequence title) {
		// The section is inflated unattached and appended to mSections; its inner layout is
		// returned as the place where rows go.
		ViewGroup section = (ViewGroup) mInflater.inflate(R.layout.snippet_about_section, null);
		mSections.addView(section);

		TextView titleView = (TextView) section.findViewById(R.id.section_title);
		// A null or empty title hides the title view.
		if (title != null && title.length() > 0) {
			titleView.setText(title);
		}
		else {
			titleView.setVisibility(View.GONE);
		}

		return (ViewGroup) section.findViewById(R.id.section_layout);
	}

	@Override
	public void addSimpleRow(ViewGroup section, CharSequence label, View.OnClickListener onClickListener) {
		TextView row = (TextView) mInflater.inflate(R.layout.snippet_about_row, null);
		row.setText(label);
		row.setOnClickListener(onClickListener);

		addRow(section, row);
	}

	@Override
	public void addRow(ViewGroup section, View row) {
		// A divider is inserted before every row except the first, so three rows get two dividers;
		// attachToRoot true adds it straight into section.
		if (section.getChildCount() != 0) {
			mInflater.inflate(R.layout.about_app_divider, section, true);
		}

		section.addView(row);
	}

	@Override
	public void addStandardSollazaSection() {
		ViewGroup section = addSection();

		// Add a "Questions & Comments" row
		Intent intent = getIntent();
		// Each optional row appears only when the launching intent carries its extras; Tell a
		// Friend needs both subject and message.
		String supportUrl = intent.getStringExtra("EXTRA_SUPPORT_URL");
		if (supportUrl != null) {
			addSimpleRow(section, getString(R.string.QuestionsComments), getOpenSiteClickedListener(supportUrl));
		}

		// Add a "Tell a Friend" row
		String tafSubject = intent.getStringExtra("EXTRA_TAF_SUBJECT");
		String tafMessage = intent.getStringExtra("EXTRA_TAF_MESSAGE");
		if (tafSubject != null && tafMessage != null) {
			addSimpleRow(section, getString(R.string.TellAFriend), getTellAFriendClickedListener(tafSubject, tafMessage));
		}

		// Add a "Follow" row
		ViewGroup followRow = (ViewGroup) mInflater.inflate(R.layout.snippet_about_follow, null);

		// The follow row is added regardless of extras; its email button opens the subscription
		// dialog built in onCreateDialog.
		ImageButton emailButton = (ImageButton) followRow.findViewById(R.id.follow_email_button);
		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_MAILCHIMP);
			}
		});

		ImageButton twitterButton = (ImageButton) followRow.findViewById(R.id.follow_twitter_button);
		twitterButton.setOnClickListener(getTwitterButtonClickedListener());

		ImageButton facebookButton = (ImageButton) followRow.findViewById(R.id.follow_facebook_button);
		facebookButton.setOnClickListener(getFacebookButtonClickedListener());

		addRow(section, followRow);

		// Hiring pitch
		addHiringPitch(section);
	}

	@Override
	public void addAppAbout(ViewGroup section, int iconId, int titleId, int descId, String packageStr,
			String amazonLink, int flags, View.OnClickListener extraOnClick) {
		// Supplies the about_app_snippet layout to the longer overload, which does the work.
		addAppAbout(section, R.layout.about_app_snippet, iconId, titleId, descId, packageStr, amazonLink, flags,
				extraOnClick);
	}

	@Override
	public BackgroundDownloader.OnDownloadComplete<MailChimpResult> getMailChimpCallback() {
		return new BackgroundDownloader.OnDownloadComplete<MailChimpResult>() {
			@Override
			public void onDownload(MailChimpResult result) {
				// A null result counts as failure; mFaultString must be set before showDialog
				// because onPrepareDialog reads it at that point.
				if ((result != null) && result.mSuccess) {
					showDialog(DIALOG_MAILCHIMP_SUCCESS);
				}
				else {
					mFaultString = (result != null) ? result.mErrorMessage : null;
					showDialog(DIALOG_MAILCHIMP_FAILURE);
				}
			}
		};
	}

	@Override
	public void addSimpleRow(ViewGroup section, CharSequence label, CharSequence labelDescription,
			View.OnClickListener onClickListener) {
		TextView row = (TextView) mInflater.inflate(R.layout.snippet_about_row, null);
		row.setText(label);
		row.setOnClickListener(onClickListener);

		addRow(section, row);
	}

	@Override
	protected ViewGroup determineSectionForAboutApps() {
		// Gives the list of other apps its own titled section created through addSection.
		return addSection(getString(R.string.AlsoBySollaza));
	}
}
