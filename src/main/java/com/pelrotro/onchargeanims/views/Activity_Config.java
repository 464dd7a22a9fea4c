/*
 * Shows the locally stored charging-animation themes in a two-column grid. From this screen the
 * user picks a theme, previews it, downloads its file, and switches the background service on or
 * off. onCreate checks storage permission and then calls defaultSetupCheck. That method either
 * shows the themes found in the database or, on a first run, starts SetupFromAssets. A local
 * "homeAction" broadcast then reaches dataChangeReceiver, which calls serverConnection when a
 * connection is available. serverConnection merges the server's theme list into the database, and
 * manageProgressBar(false) rereads the database and rebuilds the adapter. Shared state lives in
 * themesArray, the static selectedThemeId and preference keys such as "selectedThemeId",
 * "instructionsShown", "onChargeEanbled" and "onChargeDisableTime".
 */
package com.pelrotro.onchargeanims.views;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.pelrotro.onchargeanims.R;
import com.pelrotro.onchargeanims.communication.ConnectionDetector;
import com.pelrotro.onchargeanims.communication.Constants;
import com.pelrotro.onchargeanims.communication.Service_General_Life;
import com.pelrotro.onchargeanims.communication.Utility_HTTP_Volley;
import com.pelrotro.onchargeanims.controllers.Adapter_Themes;
import com.pelrotro.onchargeanims.controllers.DownloadThemeFile;
import com.pelrotro.onchargeanims.controllers.ExceptionHandler;
import com.pelrotro.onchargeanims.controllers.SetupFromAssets;
import com.pelrotro.onchargeanims.storage.DataObjects;
import com.pelrotro.onchargeanims.storage.database.DatabaseAdapter;
import com.pelrotro.onchargeanims.storage.prefs.MySharedPreferences;
import com.pelrotro.onchargeanims.views.components.CustomDialog;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Adapter_Themes reports clicks through onItemClick with one of three click types: title, image or
 * download.
 */
public class Activity_Config extends AppCompatActivity implements Adapter_Themes.ItemClickListener {

    private static final String TAG = "Act_Config";
    /**
     * Opened in fetchLocalThemes and serverConnection, and passed to SetupFromAssets and
     * DownloadThemeFile. No call to close it appears in this class.
     */
    private DatabaseAdapter myDB;
    private MySharedPreferences msPreferences;
    private Adapter_Themes adapThemes;
    private SwitchCompat onChargeState;
    private AdView mAdView;
    private ConnectionDetector connDetector;
    /**
     * Static, so the value is shared by every instance of this activity. It is loaded from
     * preferences in displayLocalThemes and overwritten when a title is clicked.
     */
    public static String selectedThemeId;
    /**
     * A new list is created in fetchLocalThemes only when the query returns rows. With no rows the
     * previous contents stay and are displayed again.
     */
    private ArrayList<DataObjects.DataObject_Theme> themesArray = new ArrayList<>();
    private RecyclerView themesList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout progressWrapper;
    /**
     * Used only as the layout parent when inflating the instructions form, so layout parameters
     * resolve without attaching the form.
     */
    private ViewGroup parentItem; //Master view

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //This overrides the default crash handler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

        setContentView(R.layout.activity__config);
        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorThemeGrid2));
        }

        connDetector = new ConnectionDetector(this);
        msPreferences = new MySharedPreferences(this);
        myDB = new DatabaseAdapter(this);
        // The ads SDK is initialised before loadAdvertisement issues its first request.
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        // Called with a context here, ahead of the no-argument getInstance() used in
        // serverConnection.
        Utility_HTTP_Volley.getInstance(this);

        parentItem = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        progressWrapper = findViewById(R.id.progressWrapper);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        themesList = findViewById(R.id.themesList);
        // Two columns per row.
        themesList.setLayoutManager(new GridLayoutManager(this, 2));

        setupToolBar(toolbar);
        loadAdvertisement();

        Log.d(TAG, "Registering receiver for change in data mode. Such as after set up");
        // Registered here and unregistered in onDestroy; the two calls must stay paired or the
        // receiver outlives the activity. SetupFromAssets and DownloadThemeFile are handed this
        // same LocalBroadcastManager.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        final IntentFilter intentFilter = new IntentFilter("homeAction");
        bm.registerReceiver(dataChangeReceiver, intentFilter);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "Refresh items");
                // The swipe spinner is stopped at once. progressWrapper is the indicator shown
                // while the fetch runs.
                swipeRefreshLayout.setRefreshing(false);
                // A refresh needs both a connection and storage permission. Failing either check
                // only shows a toast, and the grid keeps its current contents.
                if (!connDetector.isConnectedToInternet()) {
                    Toast.makeText(Activity_Config.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                } else {
                    boolean storagePermission = storagePermissionCheck();
                    if (!storagePermission) {
                        Toast.makeText(Activity_Config.this, "Please enable storage access for themes management.", Toast.LENGTH_LONG).show();
                    } else {
                        serverConnection();
                    }
                }
            }
        });

        // Without permission nothing is loaded here; setup resumes only from
        // onRequestPermissionsResult after a grant. With permission, setup runs directly below.
        boolean storagePermission = storagePermissionCheck();
        if (!storagePermission) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            // Not cancelable, so the user must choose: allow, which triggers the system request,
            // or refuse, which closes the activity.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setTitle(getString(R.string.permission_request));
            alertDialogBuilder.setMessage("Please enable storage access for themes management. This will enable you to download themes to your device");
            alertDialogBuilder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The request code must match the case handled in onRequestPermissionsResult,
                    // which resumes setup on a grant.
                    ActivityCompat.requestPermissions(Activity_Config.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.STORAGE_PERMISSION_REQUEST_CODE);
                }
            });
            alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Toast.makeText(Activity_Config.this, R.string.this_app_cannot_work_without_permission,
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
            // A failure to show the prompt is only logged, which leaves the screen without the
            // prompt and without themes.
            try {
                alertDialogBuilder.show();
            } catch (OutOfMemoryError | Exception e2) {
                e2.printStackTrace();
            }
        } else {
            //Display instructions
            if (!msPreferences.getSharedPreferences().getBoolean("instructionsShown", false)) {
                showInfoInstructions();
            }
            // Runs after the instructions dialog is shown, so theme loading starts behind it.
            defaultSetupCheck();
        }
    }

    public void setupToolBar(Toolbar myToolBar) {
        setSupportActionBar(myToolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.launcher_circle);
            getSupportActionBar().setTitle(getString(R.string.app_name));
        }
    }

    /**
     * ContextCompat starts it as a foreground service on API 26 and later, and as a plain service
     * on older versions.
     */
    private void startLifeService() { //Keeps the application and service alive
        ContextCompat.startForegroundService(this, new Intent(this, Service_General_Life.class));
    }

    /**
     * Loads the advertisements
     */
    private void loadAdvertisement() {
        Log.v(TAG, "Load advertisement");
        // Only tried when online at creation time. Otherwise mAdView stays null, which is why the
        // lifecycle methods check it.
        if (connDetector.isConnectedToInternet()) {
            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // The ad view is made visible only once an ad has actually loaded.
            mAdView.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    mAdView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Checks the read/write permission for the storage
     */
    private boolean storagePermissionCheck() {
        boolean permissionGranted = true;
        // Returns true only when both WRITE and READ external storage are granted. Either one
        // missing gives false.
        if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)) {
            Log.e(TAG, "Permission to access storage is missing");
            permissionGranted = false;
        }
        return permissionGranted;
    }

    /**
     * Determines whether this is a normal or first time setup.
     */
    private void defaultSetupCheck() {
        // A result of 0 is treated as a first run. It comes back when no row has a non-empty
        // localImageURL, when the table is empty, or when reading fails before such a row is
        // found.
        int latestThemeId = fetchLocalThemes();
        Log.w(TAG, "Default setup check. Latest theme id: " + latestThemeId);
        if (latestThemeId == 0) {
            ProgressDialog progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
            progressDialog.setTitle(getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); //show spinner
            progressDialog.setMessage(getString(R.string.setting_up_themes));
            // Files go under the app's private files directory, with a trailing separator. The
            // grid is not filled in this branch; it is filled later by manageProgressBar(false),
            // reached through dataChangeReceiver.
            SetupFromAssets setupFromAssets = new SetupFromAssets(LocalBroadcastManager.getInstance(this), getAssets(),
                    myDB, getFilesDir().getAbsolutePath() + File.separator, progressDialog);
            setupFromAssets.execute();
        } else {
            // fetchLocalThemes has just refilled themesArray, so the display uses fresh data.
            displayLocalThemes();
            // Counts only themes with themeStatus "1", since inactive ones never enter
            // themesArray.
            if (themesArray.size() < 2) {
                Toast.makeText(this, "Swipe down to load more themes", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches themes from the local database and adds it to an ArrayList
     */
    private int fetchLocalThemes() {
        // Scans rows in cursor order and returns the id of the last row whose localImageURL is
        // non-empty. For example, rows 1 (image), 2 (image) and 3 (empty) give 2.
        int latestThemeId = 0;
        Cursor cc = null;
        try {
            myDB.open();
            cc = myDB.getThemes(0);
            if (cc.moveToFirst()) { //Check for themes on the local device
                // A fresh list, so repeated calls do not add duplicates.
                themesArray = new ArrayList<>();
                do {
                    String themeId = cc.getString(cc.getColumnIndex("_id"));
                    String themeTitle = cc.getString(cc.getColumnIndex("title"));
                    String themeDataJSON = cc.getString(cc.getColumnIndex("dataJSON"));
                    String themeLocalImageURL = cc.getString(cc.getColumnIndex("localImageURL"));
                    String themeLocalTimeDownloaded = cc.getString(cc.getColumnIndex("localTimeDownloaded"));
                    // Every row must hold valid JSON with a "themeStatus" key. Otherwise the catch
                    // below ends the loop, keeping the themes added so far and the id found so
                    // far.
                    JSONObject themeDataJSONobj = new JSONObject(themeDataJSON);
                    String themeStatus = themeDataJSONobj.getString("themeStatus"); //Get status of theme and feature
                    // An inactive theme is skipped for display but can still set latestThemeId
                    // below.
                    if (themeStatus.equals("1")) { //A theme that isn't active is not displayed
                        DataObjects.DataObject_Theme themeObj = new DataObjects.DataObject_Theme(themeId, themeTitle, themeDataJSON,
                                themeLocalImageURL, themeLocalTimeDownloaded); //Format object
                        themesArray.add(themeObj);
                    }
                    if (!TextUtils.isEmpty(themeLocalImageURL)) {
                        //It suggests that we have loaded themes from the server before
                        latestThemeId = Integer.parseInt(themeId);
                    }
                } while (cc.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path; the database connection is left open.
            if (cc != null) cc.close();
        }
        return latestThemeId;
    }

    /**
     * Adds/Displays the fetched themes from the local database to the UI.
     */
    private void displayLocalThemes() {
        // An empty string when no theme has been chosen yet, so no item is marked selected.
        selectedThemeId = msPreferences.getSharedPreferences().getString("selectedThemeId", "");
        Collections.sort(themesArray, new Comparator<DataObjects.DataObject_Theme>() {
            @Override
            public int compare(DataObjects.DataObject_Theme theme1, DataObjects.DataObject_Theme theme2) {
                // Sorts ascending by the download time held as a String, so the comparison is by
                // characters rather than by number. "100" sorts before "99", and themes saved from
                // the server without a download get "0".
                return theme1.getValue("localTimeDownloaded").compareTo(theme2.getValue("localTimeDownloaded"));
            }
        });
        // A new adapter is built on every call, so the list, the sort and the selected id all
        // reflect the latest reload.
        adapThemes = new Adapter_Themes(this, themesArray, selectedThemeId);
        adapThemes.setClickListener(this);
        themesList.setAdapter(adapThemes);
    }

    private void showInfoInstructions() {
        final CustomDialog customDialog = new CustomDialog(this);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setCanceledOnTouchOutside(false);
        // Inflated without attaching, then handed to the dialog as its content view.
        View form = getLayoutInflater().inflate(R.layout.form_info, parentItem, false);
        try {
            // A view can have only one parent; detaching it keeps setContentView from throwing.
            if (form.getParent() != null) {
                ((ViewGroup) form.getParent()).removeView(form);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String version;
        // Falls back to the text "1.0" if the package lookup fails.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = "Version " + pInfo.versionName;
        } catch (Exception e) {
            version = "1.0";
            e.printStackTrace();
        }
        Button versionTxt = form.findViewById(R.id.version);
        versionTxt.setText(version);
        Button rateApp = form.findViewById(R.id.rateApp);
        ImageView closeButton = form.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customDialog.dismiss();
            }
        });
        rateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed before leaving, so no dialog is left over when the user returns.
                customDialog.dismiss();
                Uri uri = Uri.parse(getString(R.string.appUrl));
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
                Toast.makeText(Activity_Config.this, "Please scroll down on the Play Store page and rate", Toast.LENGTH_SHORT).show();
            }
        });
        try {
            // The "instructionsShown" flag is stored only if setContentView and show succeed, so a
            // failure lets the instructions appear on the next launch.
            customDialog.setContentView(form);
            if (customDialog.getWindow() != null) {
                customDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            }
            customDialog.show();
            msPreferences.getMainEditor().putBoolean("instructionsShown", true).apply();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Connects to the server and fetch the themes.
     */
    private void serverConnection() {
        Log.v(TAG, "Start of serverConnection.");
        // Hidden again on every branch of the callback through manageProgressBar(false), which
        // also reloads the grid.
        manageProgressBar(true);
        Map<String, String> params = new HashMap<>();
        JSONObject dataJSON = new JSONObject();
        String endPoint = "";
        try { //Retrieves the various query types to be sent to the server
            // The signature value is MD5-hashed by Constants and then URL-encoded as UTF-8 before
            // it goes into the JSON body.
            dataJSON.put("appSignature", URLEncoder.encode(Constants.md5(Constants.checkAppSignature(this)), "UTF-8"));
            JSONArray queryType = new JSONArray();
            // Asks for both "themes" and "settings"; only the "themes" array is read in the
            // callback below.
            queryType.put("themes");
            queryType.put("settings");
            dataJSON.put("queryType", queryType);
            endPoint = "query/general";
            // The whole JSON is sent as a single form field named "requestData".
            params.put("requestData", dataJSON.toString());
        } catch (Exception e1) {
            e1.printStackTrace();
            Toast.makeText(this, getString(R.string.error_please_retry), Toast.LENGTH_SHORT).show();
            finish();
        }
        // The request is tagged "fetchThemes" and posted to the "query/general" endpoint. The
        // result is handled in getResult below.
        Utility_HTTP_Volley.getInstance().openConnection("fetchThemes",
                Constants.getApiUrl(endPoint), "POST", params, new Constants.ResponseListener<String>() {
                    @Override
                    public void getResult(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                // Checks the response's top-level type first, so a plain-text or
                                // array reply goes to the error branch instead of throwing at the
                                // JSONObject constructor.
                                Object json = new JSONTokener(result).nextValue();
                                if (json instanceof JSONObject) { //No need to check for json array here. App cannot display anything if none is found. And error would have been captured

                                    DataObjects.DataObject_Theme themeObj; ///Themes data object

                                    JSONObject resultJSON = new JSONObject(result);
                                    String resultStatus = resultJSON.getString("status");
                                    if (!TextUtils.isEmpty(resultStatus)) {
                                        resultStatus = resultStatus.trim();
                                    }
                                    Log.d(TAG, "Status received is:" + resultStatus);
                                    // Success is the status "00" after trimming. Any other status
                                    // shows the server's "message", or the raw response when there
                                    // is none.
                                    if (!TextUtils.isEmpty(resultStatus) && resultStatus.contentEquals("00")) {

                                        if (resultJSON.has("themes")) {
                                            JSONArray resultJSONArray = resultJSON.getJSONArray("themes");
                                            if (resultJSONArray.length() > 0) {
                                                // Opened once before the loop, which uses it for
                                                // each lookup and save.
                                                myDB.open();
                                                for (int i = 0; i < resultJSONArray.length(); i++) {
                                                    JSONObject resultJSONObject = resultJSONArray.getJSONObject(i);
                                                    String downloadedImg = "";
                                                    String localTimeDownloaded = "0";
                                                    // A non-numeric themeId throws here and jumps to the
                                                    // catch. Themes saved earlier in the loop stay in
                                                    // the database.
                                                    Cursor previousEntry = myDB.getThemes(Long.parseLong(resultJSONObject.getString("themeId")));
                                                    // Local fields are carried over from an existing row
                                                    // so the download state survives a refresh. A new
                                                    // theme gets an empty image path and the time "0".
                                                    if (previousEntry.moveToFirst()) { //If the theme is already stored
                                                        downloadedImg = previousEntry.getString(previousEntry.getColumnIndex("localImageURL"));
                                                        localTimeDownloaded = previousEntry.getString(previousEntry.getColumnIndex("localTimeDownloaded"));
                                                    }
                                                    previousEntry.close();
                                                    // The full server JSON for the theme is stored as
                                                    // dataJSON. fetchLocalThemes later reads its
                                                    // "themeStatus" and onItemClick reads its
                                                    // "themeImage".
                                                    themeObj = new DataObjects.DataObject_Theme(resultJSONObject.getString("themeId"),
                                                            resultJSONObject.getString("themeTitle"), resultJSONObject.toString(),
                                                            downloadedImg, localTimeDownloaded);
                                                    myDB.saveTheme(themeObj);
                                                }
                                            }
                                        }
                                        // Reached even when the reply has no "themes" key or an
                                        // empty array; the grid then reloads from unchanged data.
                                        manageProgressBar(false);
                                    } else {
                                        Log.e(TAG, "Error occurred with status: " + resultStatus);
                                        if (resultJSON.has("message")) {
                                            Toast.makeText(Activity_Config.this, resultJSON.getString("message"), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(Activity_Config.this, result, Toast.LENGTH_SHORT).show();
                                        }
                                        manageProgressBar(false);
                                    }
                                } else {
                                    Log.e(TAG, "Response is not an object: " + result);
                                    Toast.makeText(Activity_Config.this, result, Toast.LENGTH_SHORT).show();
                                    manageProgressBar(false);
                                }
                            } catch (Exception e) { //Any errors with response
                                e.printStackTrace();
                                Log.e(TAG, "Error occurred with response: " + result);
                                Toast.makeText(Activity_Config.this, result, Toast.LENGTH_SHORT).show();
                                manageProgressBar(false);
                            }
                        } else { //Response came back empty. No point continuing
                            Log.e(TAG, "Empty response: " + result);
                            Toast.makeText(Activity_Config.this, result, Toast.LENGTH_SHORT).show();
                            manageProgressBar(false);
                        }
                    }
                }
        );
    }

    /**
     * Displays the progress bar displayed while loading themes and/or attempting to connect to the server
     */
    private void manageProgressBar(boolean status) {
        // true only shows the overlay. false hides it and also rereads the database and rebuilds
        // the adapter, which makes it the single refresh point after setup or a fetch.
        if (status) {
            progressWrapper.setVisibility(View.VISIBLE);
        } else {
            progressWrapper.setVisibility(View.GONE);
            fetchLocalThemes();
            displayLocalThemes();
        }
    }

    @Override
    public void onItemClick(View view, int clickType, DataObjects.DataObject_Theme themeObject) {
        Log.i(TAG, "You clicked theme type: " + clickType + " ----> " + themeObject);
        // Click types that match no case are ignored.
        switch (clickType) {
            case Constants.THEME_CLICK_TYPE_TITLE: //Select theme
                // Persisted first, so the choice survives restarts.
                msPreferences.getMainEditor().putString("selectedThemeId", themeObject.getValue("_id")).apply();
                // For the title the clicked view is cast to a TextView to show the pin icon.
                TextView tv = (TextView) view;
                // Pins only the clicked view; notifyDataSetChanged then redraws the other items
                // against the new static selectedThemeId.
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pin_color, 0, 0, 0);
                selectedThemeId = themeObject.getValue("_id");
                adapThemes.notifyDataSetChanged();
                break;
            case Constants.THEME_CLICK_TYPE_IMAGE: //Sample theme
                // Opens the charging screen in sampling mode for this theme's id, without changing
                // the selection.
                Intent animSampler = new Intent(this, Activity_Charging.class);
                animSampler.putExtra("samplingMode", true);
                animSampler.putExtra("samplingThemeId", themeObject.getValue("_id"));
                animSampler.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(animSampler);
                break;
            case Constants.THEME_CLICK_TYPE_DOWNLOAD: //Setup theme
                // The same check as onCreate, requiring both read and write access.
                boolean storagePermission = storagePermissionCheck();
                if (storagePermission) {
                    //Check if permission is available then setup themes
                    double themeFileSize = 0;
                    try {
                        JSONObject themeData = new JSONObject(themeObject.getValue("dataJSON"));
                        String themeFileDetails = themeData.getString("themeImage");
                        if (themeFileDetails.contains("#")) {
                            // Only the part after the first "#" is used as the size, and it is
                            // divided by 1000 and rounded up. For example, "#2500" gives 2.5,
                            // which becomes 3.0 MB.
                            String[] fileProps = themeFileDetails.split("#");
                            themeFileSize = Double.parseDouble(fileProps[1]);
                            themeFileSize = Math.ceil((themeFileSize / 1000));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (themeFileSize > 0) {
                        String thisMessage = "The animation measures " + themeFileSize + " MB. Continue to download?";
                        // Rounding up yields whole values, so exactly 1.0 keeps the singular
                        // message and 2.0 or more switch to the plural one.
                        if (themeFileSize > 1) {
                            thisMessage = "The animation is " + themeFileSize + " MBs in size. Continue to download?";
                        }
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setTitle(getString(R.string.confirm));
                        alertDialogBuilder.setMessage(thisMessage);
                        alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                downloadTheme(themeObject);
                            }
                        });
                        // Declining just closes the dialog.
                        alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        try {
                            alertDialogBuilder.show();
                        } catch (OutOfMemoryError | Exception e2) {
                            e2.printStackTrace();
                        }
                    } else {
                        //Size is cached at zero therefore unknown
                        downloadTheme(themeObject);
                    }
                } else {
                    Toast.makeText(this, "Unable to setup themes. No storage access", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void downloadTheme(DataObjects.DataObject_Theme themeObject) {
        // Checked here so both the confirmed and the unconfirmed paths refuse to start without a
        // connection.
        boolean internetConnection = connDetector.isConnectedToInternet();
        if (!internetConnection) {
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        } else {
            ProgressDialog progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
            progressDialog.setTitle(getString(R.string.please_wait));
            progressDialog.setIndeterminate(false);
            // Horizontal bar from 0 to 100, so DownloadThemeFile is expected to report progress as
            // a percentage.
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); //show Horizontal
            progressDialog.setMessage(getString(R.string.setting_up_theme));
            // Saves into the same private files directory as the asset setup, through the shared
            // database adapter.
            DownloadThemeFile setupTheme = new DownloadThemeFile(LocalBroadcastManager.getInstance(this),
                    myDB, themeObject, getFilesDir().getAbsolutePath() + File.separator, progressDialog);
            setupTheme.execute(); //Handles the setup of themes to on-device local storage
        }
    }

    /**
     * Sets up the menu for "on charge enable"
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The switch lives inside the action view of the "anim_status" menu item, so it exists
        // only after this inflation.
        onChargeState = menu.findItem(R.id.anim_status).getActionView().findViewById(R.id.onChargeState);
        // The key is spelled "onChargeEanbled" everywhere in this class and defaults to true.
        // Renaming it in one place would desynchronise the others.
        if (msPreferences.getSharedPreferences().getBoolean("onChargeEanbled", true)) {
            onChargeState.setChecked(true);
            startLifeService();
        } else {
            long onChargeDisableTime = msPreferences.getSharedPreferences().getLong("onChargeDisableTime", 0);
            // 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int. Disabled at time T, a
            // menu built at T + 25 h re-enables the animations; at T + 23 h it stays off. A
            // missing timestamp reads as 0, so it re-enables immediately.
            if ((System.currentTimeMillis() - onChargeDisableTime) >= (24 * 60 * 60 * 1000)) {
                //As the "onCharge" animations have been disabled before and a day has passed, we reset
                msPreferences.getMainEditor().putBoolean("onChargeEanbled", true).apply();
                startLifeService();
                onChargeState.setChecked(true);
            } else {
                onChargeState.setChecked(false);
            }
        }
        // A click listener, not a change listener, so the setChecked calls above do not start or
        // stop the service.
        onChargeState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onChargeState.isChecked()) {
                    Toast.makeText(Activity_Config.this, R.string.anims_notification_enabled, Toast.LENGTH_SHORT).show();
                    startLifeService();
                    msPreferences.getMainEditor().putBoolean("onChargeEanbled", true).apply();
                } else {
                    Toast.makeText(Activity_Config.this, R.string.anims_notification_disabled, Toast.LENGTH_SHORT).show();
                    // The disable time is recorded so the 24-hour auto re-enable above can measure
                    // from it.
                    stopService(new Intent(Activity_Config.this, Service_General_Life.class));
                    msPreferences.getMainEditor().putBoolean("onChargeEanbled", false).apply();
                    msPreferences.getMainEditor().putLong("onChargeDisableTime", System.currentTimeMillis()).apply();
                }
            }
        });

        return true;
    }

    /*
    Handles item selection in this menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, Activity_Settings.class);
            startActivity(intent);
            return true;
        }
        // Any other item, including up navigation, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /*
    Checks the results of the permissions.
    Continues with the setup once the storage permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult with code: " + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constants.STORAGE_PERMISSION_REQUEST_CODE: {
                // Exactly one result is expected, matching the single permission requested in
                // onCreate.
                if ((grantResults.length == 1) //Single permission request
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Permissions granted");
                    // Resumes the setup skipped in onCreate. The instructions dialog is not shown
                    // on this path.
                    defaultSetupCheck();
                } else {
                    // On a denial the activity stays open with an empty grid; a swipe refresh
                    // repeats the permission check.
                    Toast.makeText(Activity_Config.this, R.string.permissions_not_granted, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null) {
            // Pauses and resumes the ad only if it was created in loadAdvertisement.
            mAdView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "Config class destroy");
        if (mAdView != null) {
            mAdView.destroy();
        }
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        // Paired with the registration in onCreate.
        bm.unregisterReceiver(dataChangeReceiver);
    }

    /**
     * Receives local broadcasts about data changes and refreshes the displayed themes,
     * fetching from the server after the assets setup when a connection is available.
     */
    private BroadcastReceiver dataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "onReceive at broadcast receiver");
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Only the "dataFilter" value "refreshConfigActivity" is handled; any other value
                // is ignored.
                String broadcastType = bundle.getString("dataFilter");
                Log.w(TAG, "Filter type received is: " + broadcastType);
                if (!TextUtils.isEmpty(broadcastType)) {
                    switch (broadcastType) {
                        case "refreshConfigActivity": //Refresh themes after setting up from assets folder and server
                            if (bundle.containsKey("dataFilterContent")) {
                                String broadcastContent = bundle.getString("dataFilterContent");
                                if (!TextUtils.isEmpty(broadcastContent) && broadcastContent.equals("postLoadAssets")) {
                                    // Stored before any fetch, so the next display built by
                                    // manageProgressBar(false) marks theme id "1" as selected.
                                    msPreferences.getMainEditor().putString("selectedThemeId", "1").apply();
                                    if (connDetector.isConnectedToInternet()) {
                                        // Returns early because serverConnection's callback calls
                                        // manageProgressBar(false) itself. Without the return the
                                        // grid would reload twice.
                                        serverConnection(); //Continue in the background
                                        return;
                                    }
                                }
                            }
                            // Reached when offline after the asset setup, or for any other
                            // content, so the grid still reloads from the database.
                            manageProgressBar(false);
                            break;
                    }
                }
            } else {
                Log.e(TAG, "bundle is null ");
            }
        }
    };
}
