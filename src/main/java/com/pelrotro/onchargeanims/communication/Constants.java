/*
 * Gathers the string keys and values shared by requests, responses, broadcasts and stored
 * settings, and builds server addresses from one fixed base. It also offers two hashing helpers: a
 * lowercase hex MD5 of a string and a Base64 SHA-1 of the package's signing certificates. Every
 * member is a constant, a stateless static method or a one-method callback interface, so nothing
 * here keeps state.
 */
package com.pelrotro.onchargeanims.communication;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Constants {

    /**
     * Field names read from server replies, plus the request key and its two query values.
     */
    public static final String RESPONSE_MESSAGE ="message";
    public static final String RESPONSE_STATUS_00 ="00";

    public static final String RESPONSE_STATUS ="status";
    public static final String REQUEST_QUERY_TYPE ="queryType";
    public static final String QUERY_VALUE_SETTINGS ="settings";
    public static final String QUERY_VALUE_THEMES ="themes";

    public static final String RESPONSE_THEMES ="themes";
    public static final String RESPONSE_THEME_ID ="themeId";
    public static final String RESPONSE_THEME_TITLE ="themeTitle";
    public static final String RESPONSE_THEME_IMAGE ="themeImage";
    public static final String RESPONSE_THEME_STATUS ="themeStatus";
    public static final String RESPONSE_THEME_IMAGE_THUMB ="themeThumbnail";
    public static final String RESPONSE_THEME_COPYRIGHT ="themeCopyright";


    /**
     * Action and extra names used to pass events and data between components by broadcast or
     * intent.
     */
    public static final String BROADCAST_CHARGE_ACTION = "onChargeAction";


    public static final String BROADCAST_HOME_ACTION = "homeAction";
    public static final String FILTER_REFRESH_CONFIG = "refreshConfigActivity";
    public static final String SOURCE_FETCH_THEMES = "fetchThemes";
    public static final String FILTER_POST_ASSETS = "postLoadAssets";

    public static final String COMM_REQUESTDATA = "requestData";
    public static final String COMM_METHOD_POST = "POST";

    /**
     * Endpoint paths are relative, and getApiUrl prefixes them with the base, so
     * getApiUrl(ENDPOINT_FEEDBACK_SEND) ends in api/feedback/send.
     */
    public static final String ENDPOINT_QUERY_GENERAL = "query/general";
    public static final String ENDPOINT_FEEDBACK_SEND = "feedback/send";

    private static final String apiURL ="http://server.example/api/";
    /**
     * Asset paths sit under a res/ folder below the API base.
     */
    private static final String assetsURL = apiURL+"res/";


    public static final String TAG_FILTER = "dataFilter";
    public static final String TAG_FILTER_CONTENT = "dataFilterContent";


    public static final String TAG_DISMISS = "dismissTheme";
    public static final String TAG_PERCENT = "battPercent";
    public static final String SAMPLING_MODE = "samplingMode";
    public static final String SAMPLING_THEME_ID = "samplingThemeId";

    public static final int STORAGE_PERMISSION_REQUEST_CODE = 10;

    /**
     * Distinct codes telling which part of a theme item was clicked.
     */
    public static final int THEME_CLICK_TYPE_TITLE = 1;
    public static final int THEME_CLICK_TYPE_IMAGE = 2;
    public static final int THEME_CLICK_TYPE_DOWNLOAD = 3;

    /**
     * Method gets the URL by concatenating the given path with the Application URL
     */
    public static String getApiUrl(@Nullable String path){
        // Plain concatenation inserts no slash, so callers pass a path without a leading one, and
        // a null path is appended as the text null.
        return apiURL+path;
    }
    public static String getAssetsUrl(@Nullable String path){
        return assetsURL + path;
    }
    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset, or null only if MD5 is unavailable.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.reset();
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String, two characters per byte
            StringBuilder hexString = new StringBuilder(messageDigest.length << 1);

            // Each byte yields its high nibble, then its low nibble, so a byte 0x3A becomes '3'
            // then 'a'.
            for (byte aMessageDigest : messageDigest) {
                hexString.append(Character.forDigit(
                        (aMessageDigest & 0xF0) >> 4, 16));

                hexString.append(Character.forDigit(
                        (aMessageDigest & 0x0F), 16));
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * One-method callback through which a result of type T is handed back.
     */
    public interface ResponseListener<T>{
        void getResult(T result);
    }
    /**
     * Hashes each signing certificate with SHA-1 and Base64-encodes it, trimming the trailing
     * newline that Base64.DEFAULT adds. Each pass overwrites the result, so the last signature
     * wins, and a failure or an empty list leaves the empty string.
     */
    public static String checkAppSignature(Context context) {
        String mostLikelyHashKey = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                mostLikelyHashKey = Base64.encodeToString(md.digest(),
                        Base64.DEFAULT).trim();
                Log.w("CONST", "SHA1 Signature found");
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return mostLikelyHashKey;
    }
}
