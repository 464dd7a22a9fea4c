/*
 * Shows a settings screen with a vertical list of six help and about rows, and runs the action for
 * whichever row is tapped. Each row's label text is also its view tag, and the click handler
 * matches that tag against the same string resources to choose an action. It can open one of three
 * dialogs (battery-full tone, feedback form, about), share the app, or open the store or privacy
 * pages. Feedback is validated in the form, then passed to sendEmail, which adds app and device
 * details and builds JSON. serverConnection then adds a signature hash and POSTs it through the
 * Volley singleton, showing the server's reply as a toast. onCreate must set the inflater,
 * parentItem and preferences before any row can be tapped.
 */
package com.pelrotro.onchargeanims.views;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrotro.onchargeanims.R;
import com.pelrotro.onchargeanims.communication.ConnectionDetector;
import com.pelrotro.onchargeanims.communication.Constants;
import com.pelrotro.onchargeanims.communication.Utility_HTTP_Volley;
import com.pelrotro.onchargeanims.controllers.ExceptionHandler;
import com.pelrotro.onchargeanims.storage.prefs.MySharedPreferences;
import com.pelrotro.onchargeanims.views.components.CustomDialog;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Settings page populates list of help and feedback options available
 */


public class Activity_Settings extends AppCompatActivity
{
	private static final String TAG = "Act_Settings";
	/**
	 * Preferences wrapper shared by every dialog; it holds the keys batteryFullTone,
	 * savedUserEmail and instructionsShown.
	 */
	private MySharedPreferences msPreferences;
	RecyclerView helpAboutList;
	/**
	 * Set in onCreate and used to inflate the battery-full dialog layout.
	 */
	private LayoutInflater globalInflater;
	/**
	 * Root view of the screen, used only as the inflate parent so that dialog layouts get layout
	 * params without being attached.
	 */
	ViewGroup parentItem;
	LinearLayoutManager mLayoutManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set up exception handling
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
		setContentView(R.layout.activity__settings);
		msPreferences= new MySharedPreferences(this);
		// setStatusBarColor exists from API 21, and the window must draw system bar backgrounds
		// for the colour to show.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorThemeGrid2));
		}
		globalInflater=getLayoutInflater();
		parentItem = findViewById(R.id.mainSettingsView);

		Toolbar toolbar = findViewById(R.id.toolbar);
		helpAboutList= findViewById(R.id.helpAboutList);

		// fixes the list item sizes to avoid re-calculation when items are added or removed
		helpAboutList.setHasFixedSize(true);
		helpAboutList.setNestedScrollingEnabled(true);

		// use a linear layout manager
		mLayoutManager = new LinearLayoutManager(this);
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		helpAboutList.setLayoutManager(mLayoutManager);

		// The toolbar is set up before the adapter is attached, so the list is filled once the
		// action bar is in place.
		setupToolBar(toolbar);
		loadHelpAboutData();
	}

	/**
	 * Enables the up arrow, whose clicks come back as android.R.id.home in onOptionsItemSelected;
	 * the null check covers a theme that supplies no action bar.
	 */
	public void setupToolBar(Toolbar toolbar)
	{
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setTitle(getString(R.string.settings));
		}
	}

	/** load list items that show up on this page */
	private void loadHelpAboutData()
	{
		// Labels and icons are parallel arrays, so index i of one pairs with index i of the other.
		// getItemCount uses the labels' length and binding reads icons at the same position, so a
		// shorter icons array would throw. Order can change freely, because clicks are matched by
		// label text rather than by position.
		String[] items = new String[]
				{getString(R.string.about), getString(R.string.feedback_share_theme), getString(R.string.battery_full_notice), getString(R.string.tell_a_friend), getString(R.string.rate_the_app),
						getString(R.string.privacy_policy)};
		int[] icons = new int[]{R.drawable.ic_nav_info, R.drawable.ic_nav_help,
								R.drawable.ic_notification,
								R.drawable.ic_share, R.drawable.ic_heart, R.drawable.ic_nav_info};

		helpAboutList.setAdapter(new ListAdapter(items, icons));
	}

	/**
	 * Binds the label and icon arrays to rows and holds all the click actions and dialog builders
	 * for those rows.
	 */
	class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder>
	{
		private static final String TAG = "ListAdapter";
		private String[] itemsToUse;
		private int[] iconsToUse;
		/**
		 * Created lazily by the battery-full row and reused on later taps. The about and feedback
		 * methods declare their own local dialogs, so only this one is checked by the click guard.
		 */
		CustomDialog overlayDialog = null;


		/**
		 * Caches the text, icon and root views of one inflated template_help_about_item row.
		 */
		class ViewHolder extends RecyclerView.ViewHolder
		{
			private final TextView itemTextView;
			private final ImageView iconView;
			private final View mView;

			private ViewHolder(View view)
			{
				super(view);
				mView = view;
				itemTextView = view.findViewById(R.id.itemTextView);
				iconView = view.findViewById(R.id.iconView);
			}

			@Override
			public String toString()
			{
				return super.toString();
			}
		}

		ListAdapter(String[] items, int[] icons)
		{
			itemsToUse = items;
			iconsToUse = icons;
		}

		@NonNull
		@Override
		public ListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			// attachToRoot is false because RecyclerView adds the row itself; attaching here too
			// would add it twice.
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.template_help_about_item, parent, false);
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(@NonNull ListAdapter.ViewHolder holder, int position)
		{
			// The label is stored as the row's tag so the click handler can pick an action from
			// text. For example, position 3 binds the tell_a_friend label with the ic_share icon,
			// and a tap then takes the share branch.
			Log.w(TAG, "onBindViewHolder: " + itemsToUse[position]);
			holder.itemTextView.setText(itemsToUse[position]);
			holder.mView.setTag(itemsToUse[position]);
			holder.iconView.setImageResource(iconsToUse[position]);
			holder.mView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// determine what action to perform based on the string populating the view
					// get the tag to know what action to perform. Tags have the same zero index position as items & icons
					String viewTag = (String) view.getTag();
					// Ignores taps while the battery-full dialog is already open, so the same
					// dialog is not shown twice.
					if (overlayDialog != null && overlayDialog.isShowing()) return;
					// start about this app
					if (viewTag.equals(getString(R.string.about)))
					{
						showInfoInstructions();

					} else if (viewTag.equals(getString(R.string.feedback_share_theme)))
					{
						sendFeedbackMessage();

					} else if (viewTag.equals(getString(R.string.battery_full_notice)))
					{
						// The dialog is built once; each later tap inflates a fresh layout and
						// swaps it in with setContentView.
						if (overlayDialog== null) {
							overlayDialog = new CustomDialog(ListAdapter.this.getOuterActivity());
							overlayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							overlayDialog.setCanceledOnTouchOutside(false);
						}

						// inflate the layout to use as dialog or popup window
						// Inflating against parentItem without attaching gives the layout its
						// parent's layout params. getParent is normally null here, and the removal
						// only guards against a layout that is already attached.
						final View layout = globalInflater.inflate(R.layout.battery_full_setting, parentItem, false);
						try
						{// remove parent view
							if (layout.getParent() != null) ((ViewGroup) layout.getParent()).removeView(layout);
						} catch (Exception exxy)
						{
							exxy.printStackTrace();
						}
						ImageView closeButton = layout.findViewById(R.id.closeButton);
						closeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								overlayDialog.dismiss();
							}
						});

						final SwitchCompat batteryFullTone= layout.findViewById(R.id.itemState);

						// The default is true, so the tone counts as enabled until the user turns
						// it off.
						if (msPreferences.getSharedPreferences().getBoolean("batteryFullTone", true)) {
							batteryFullTone.setChecked(true);
							batteryFullTone.setText(getString(R.string.enabled));
						}
						else {
							batteryFullTone.setChecked(false);
							batteryFullTone.setText(getString(R.string.disabled));
						}
						batteryFullTone.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The switch has already flipped its checked state when this
								// listener runs, so isChecked gives the new value to store.
								if (batteryFullTone.isChecked()) {
									// turn it on
									batteryFullTone.setText(getString(R.string.enabled));
									msPreferences.getMainEditor().putBoolean("batteryFullTone", true).apply();
								}
								// turn it off
								else {
									batteryFullTone.setText(getString(R.string.disabled));
									msPreferences.getMainEditor().putBoolean("batteryFullTone", false).apply();
								}
							}
						});
						// Any failure while setting content or showing the dialog is only printed,
						// and the tap has no visible effect.
						try
						{
							overlayDialog.setContentView(layout);
							if (overlayDialog.getWindow() != null) {
								overlayDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
							}
							overlayDialog.show();
						}catch (Exception e) {
							e.printStackTrace();
						}

						// sharing app
					} else if (viewTag.equals(getString(R.string.tell_a_friend)))
					{
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						// The shared text is the please_download, app_name, from and appUrl
						// strings joined by single spaces.
						sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.please_download) + " " + getString(R.string.app_name) +
								" " + getString(R.string.from) + " " + getString(R.string.appUrl));
						startActivity(Intent.createChooser(sendIntent, getString(R.string.share_app_via)));

						// rate app
					} else if (viewTag.equals(getString(R.string.rate_the_app)))
					{
						// Opens the app's store page with ACTION_VIEW, then shows a toast asking
						// the user to scroll down and rate.
						Uri uri = Uri.parse(getString(R.string.appUrl));
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(goToMarket);
						Toast.makeText(Activity_Settings.this, R.string.please_scroll_down_play_store, Toast.LENGTH_LONG).show();

						// privacy policy
					} else if (viewTag.equals(getString(R.string.privacy_policy)))
					{
						Uri uri = Uri.parse(getString(R.string.privacy_policy_link));
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(goToMarket);
					}
				}
			});
		}

		@Override
		public int getItemCount()
		{
			// Six rows, one per label built in loadHelpAboutData.
			return itemsToUse.length;
		}

		/** load the feedback form */
		private void sendFeedbackMessage()
		{
			// A new dialog is built on every call, so repeated taps each open a fresh form.
			final CustomDialog overlayDialog = new CustomDialog(Activity_Settings.this);
			overlayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			overlayDialog.setCanceledOnTouchOutside(false);

			// inflate the layout to use as dialog or popup window
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.form_feedback, parentItem, false);
			try
			{// remove parent view
				if (layout.getParent() != null) ((ViewGroup) layout.getParent()).removeView(layout);
			} catch (Exception exxy)
			{
				exxy.printStackTrace();
			}
			final EditText emailField= layout.findViewById(R.id.userEmail);
			final EditText messageField= layout.findViewById(R.id.userMessage);
			Button submitView= layout.findViewById(R.id.submitView);
			ImageView closeButton= layout.findViewById(R.id.closeButton);

			// get previously saved userEmail, prefill the email field if set and move cursor to message field
			String previousEmailUsed= msPreferences.getSharedPreferences().getString("savedUserEmail", "");
			if (!TextUtils.isEmpty(previousEmailUsed))
			{
				emailField.setText(previousEmailUsed);
				messageField.requestFocus();
			}
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					overlayDialog.dismiss();
				}
			});

			submitView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// send email with message text & email for reference - building message
					String userEmail= emailField.getText().toString();
					String userMessage=messageField.getText().toString();

					// validate the email field value
					if (!TextUtils.isEmpty(userEmail))
					{
						if (!isEmailValid(userEmail)) {
							Toast.makeText(Activity_Settings.this, "Please enter a valid email address", Toast.LENGTH_SHORT).show();
						}
						// code for valid email
						else
						{
							// Saves the email address
							msPreferences.getMainEditor().putString("savedUserEmail", userEmail).apply();

							// validate the message field - message field error
							if (TextUtils.isEmpty(userMessage) || userMessage.length() <= 5)
							{
								Toast.makeText(Activity_Settings.this, "Please enter valid message", Toast.LENGTH_SHORT).show();
								messageField.setError(getString(R.string.please_enter));
							}

							// proceed to attempt sending the email.
							else {
								// Connectivity is checked before dismissing, so an offline user
								// keeps the form and their text; sendEmail checks again on its
								// own.
								ConnectionDetector connectionDetector = new ConnectionDetector(Activity_Settings.this);
								boolean hasInternet = connectionDetector.isConnectedToInternet();
								if (hasInternet)
								{
									overlayDialog.dismiss();
									// Logs the raw, untrimmed text; both values are trimmed only
									// after this line, right before sending.
									Log.v(TAG, "Send message: " + userMessage + " from: " + userEmail);
									Toast.makeText(Activity_Settings.this, "Sending your message...", Toast.LENGTH_LONG).show();
									userEmail= userEmail.trim();
									userMessage= userMessage.trim();
									sendEmail(userMessage, userEmail);

								} else {
									Toast.makeText(Activity_Settings.this, "Internet is required to send the message.", Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
					else {
						Toast.makeText(Activity_Settings.this, "Please enter your email address", Toast.LENGTH_SHORT).show();
					}
				}
			});

			try
			{
				overlayDialog.setContentView(layout);
				if (overlayDialog.getWindow() != null) {
					overlayDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
				}
				overlayDialog.show();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		/** check validity of email
		 @param email_address the string value of the email to check
		 @return true if valid, otherwise false */
		private boolean isEmailValid(String email_address)
		{
			// matches() requires the whole string to fit Android's email pattern, not just a part
			// of it.
			return Patterns.EMAIL_ADDRESS.matcher(email_address).matches();
		}

		/** sends email */
		private void sendEmail(String userMessage, String userEmail)
		{
			// Repeats the connectivity check, so this method returns early when offline even if
			// called from elsewhere.
			ConnectionDetector connectionDetector= new ConnectionDetector(Activity_Settings.this);
			if (!connectionDetector.isConnectedToInternet())
			{
				Toast.makeText(Activity_Settings.this,
						getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
				return;
			}
			try
			{
				PackageInfo pInfo = getPackageManager().getPackageInfo(Activity_Settings.this.getPackageName(), 0);
				String versionName = pInfo.versionName;
				// Appends two lines to the message: the app's version name, then the device brand
				// and model.
				String mobileInfo= " \nApp Version: "+ versionName+" \nPhone: "+ Build.BRAND+" "+ Build.MODEL;
				userMessage+= mobileInfo;

				// Sends a JSON object with keys "from" and "message". If the package lookup or any
				// JSON call throws, the error is only printed and nothing is sent.
				JSONObject messageToSend= new JSONObject();
				messageToSend.put("from", userEmail);
				messageToSend.put("message", userMessage);

				serverConnection(messageToSend);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/** load about view */
		private void showInfoInstructions()
		{
			// Builds the about dialog each time it is called; it holds the version label, a rate
			// button and a close button.
			final CustomDialog overlayDialog= new CustomDialog(Activity_Settings.this);
			overlayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			overlayDialog.setCanceledOnTouchOutside(false);

			// inflate the layout to use as dialog or popup window
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.form_info, parentItem, false);
			try
			{// remove parent view
				if (layout.getParent() != null) ((ViewGroup) layout.getParent()).removeView(layout);
			} catch (Exception exxy)
			{
				exxy.printStackTrace();
			}
			// app version
			String versionName= "1.0";
			try
			{
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				versionName = "Version "+pInfo.versionName;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			Button versionView= layout.findViewById(R.id.version);
			versionView.setText(versionName);
			Button rateApp= layout.findViewById(R.id.rateApp);

			ImageView closeButton= layout.findViewById(R.id.closeButton);
			closeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					overlayDialog.dismiss();
				}
			});

			// Dismisses the dialog first, then opens the store page the same way as the rate row.
			rateApp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					overlayDialog.dismiss();
					Uri uri = Uri.parse(getString(R.string.appUrl));
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(goToMarket);
					Toast.makeText(Activity_Settings.this, "Please scroll down on the Play Store page and rate", Toast.LENGTH_SHORT).show();
				}
			});

			try
			{
				overlayDialog.setContentView(layout);
				if (overlayDialog.getWindow() != null) {
					overlayDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
				}
				overlayDialog.show();

				// marks the instructions as shown
				msPreferences.getMainEditor().putBoolean("instructionsShown", true).apply();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		final Activity_Settings getOuterActivity()
		{
			return Activity_Settings.this;
		}
	}

	/**
	 * Handles the up arrow enabled in setupToolBar as a back press; other menu items go to the
	 * default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			Log.v(TAG, "Calling back press next");
			onBackPressed();
			return true;
		} else
		{
			return super.onOptionsItemSelected(item);
		}
	}


	// Server request - Server connection starts here
	private void serverConnection(@Nullable JSONObject messageToSend)
	{
		Log.v(TAG,"Start of serverConnection.");
		Map<String, String> requestData= new HashMap<>();
		// Stays empty unless the try block below completes; the endpoint path is set only after
		// the signature is added.
		String callFunction= "";
		try
		{
			if (messageToSend == null) messageToSend= new JSONObject();

			// adds the app signature to the request data sent up
			String appSignature= Constants.md5(Constants.checkAppSignature(Activity_Settings.this));
			// The value from Constants.checkAppSignature is hashed with Constants.md5 and
			// URL-encoded before it goes into the JSON body.
			messageToSend.put("appSignature", URLEncoder.encode(appSignature, "UTF-8"));
			callFunction= "feedback/send";

			// The whole JSON body goes to the server as one string under the single form key
			// "requestData".
			requestData.put("requestData", messageToSend.toString());
		}catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(Activity_Settings.this, getString(R.string.error_please_retry), Toast.LENGTH_SHORT).show();
			this.finish();
		}

		// set up Volley
		Utility_HTTP_Volley.getInstance().openConnection("fetchThemes", Constants.getApiUrl(callFunction), "POST", requestData, new Constants.ResponseListener<String>()
		{
			@Override
			public void getResult(String response)
			{
				if (!TextUtils.isEmpty(response))
				{
					try
					{
						// nextValue reports what kind of JSON the reply is, so an array, string or
						// number goes to the else branch and its raw text is shown.
						Object json = new JSONTokener(response).nextValue();
						if (json instanceof JSONObject)
						{
							JSONObject messageToShow=new JSONObject(response);
							// grab the status to use
							String statusValue= messageToShow.getString("status");
							if (!TextUtils.isEmpty(statusValue)) statusValue= statusValue.trim();
							Log.d(TAG, "Status received is:"+ statusValue);
							// Only a trimmed status of "00" counts as success; any other status
							// takes the error branch.
							if (!TextUtils.isEmpty(statusValue) && statusValue.contentEquals("00")) {
								Toast.makeText(Activity_Settings.this, messageToShow.getString("message"), Toast.LENGTH_LONG).show();
							}
							else
							{
								Log.e(TAG, "Error occurred with status: " + statusValue);
								// If the error reply has no "message", the raw reply text is shown
								// instead.
								if (messageToShow.has("message"))
								{
									Toast.makeText(Activity_Settings.this, messageToShow.getString("message"), Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(Activity_Settings.this, response, Toast.LENGTH_SHORT).show();
								}
							}
						}
						else
						{
							// response data received isn't expected
							Log.e(TAG, "Response is not an object: "+response);
							Toast.makeText(Activity_Settings.this, response, Toast.LENGTH_SHORT).show();
						}
					}catch (Exception e)
					{
						e.printStackTrace();
						// error occurred with response
						Log.e(TAG, "Error occurred with response: " + response);
						Toast.makeText(Activity_Settings.this, response, Toast.LENGTH_SHORT).show();
					}
				} else {
					// An empty or null reply is logged, and the toast shows that empty value.
					Log.e(TAG, "Empty response: "+response);
					Toast.makeText(Activity_Settings.this, response, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
