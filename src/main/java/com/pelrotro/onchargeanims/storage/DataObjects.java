/*
 * Holds the shared names for the database, its themes table and its columns, plus a plain holder
 * for one theme row. The column constants serve both as SQL column names and as the keys used to
 * read a theme back through getValue. The adapter fills its content values by passing each
 * constant to getValue.
 */
package com.pelrotro.onchargeanims.storage;

//Class containing data objects used by program

public class DataObjects {

    private static final String TAG = "DataObjects";

    //Database name and version
    public static final String DATABASE_NAME = "onchargeanims";
    /**
     * Raising this makes the open helper run its upgrade, which copies the theme rows, recreates
     * the table and restores them.
     */
    public static final int DATABASE_VERSION = 1;

    //Themes table
    public final static String DATABASE_THEMES = "themes";

    //Table keys
    public final static String KEY_THEME_ID = "_id"; //Integer
    public final static String KEY_THEME_TITLE = "title"; //Text
    public final static String KEY_THEME_JSON_STRING = "dataJSON"; //Text
    public final static String KEY_THEME_LOCAL_IMAGE_URL = "localImageURL"; //Text
    public final static String KEY_THEME_LOCAL_TIME_DOWNLOADED = "localTimeDownloaded"; //Text

    /**
     * The fields are set only in the constructor and never change afterwards.
     */
    public static class DataObject_Theme {

        private String  idText,
                        titleText,
                        dataJSONText,
                        localImageURLText,
                        downloadTimeText;

        public DataObject_Theme(
                            String id,
                            String title,
                            String theme_data,
                            String theme_local_url,
                            String theme_download_time
        ){
            idText = id;
            titleText = title;
            dataJSONText = theme_data;
            localImageURLText = theme_local_url;
            downloadTimeText = theme_download_time;
        }

        /**
         * Maps a column constant to its field. A key that matches none of them returns "", and a
         * null key throws, as a switch on a null String does.
         */
        public String getValue(String key){
            String s = "";

            switch (key){
                case KEY_THEME_ID :
                    s = idText;
                    break;

                case KEY_THEME_TITLE :
                    s = titleText;
                    break;

                case KEY_THEME_JSON_STRING :
                    s = dataJSONText;
                    break;

                case KEY_THEME_LOCAL_IMAGE_URL :
                    s = localImageURLText;
                    break;

                case KEY_THEME_LOCAL_TIME_DOWNLOADED :
                    s = downloadTimeText;
                    break;
            }

            return s;
        }

    }
}
