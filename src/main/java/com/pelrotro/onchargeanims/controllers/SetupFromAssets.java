/*
 * Copies every file listed under the "anim" asset folder into app storage and records each copy as
 * a theme row in the database, off the UI thread. A progress dialog is shown before the work
 * starts and dismissed afterwards. A local broadcast then tells listeners that the asset load has
 * finished. The database adapter, asset manager and dialog all come from the caller.
 */
package com.pelrotro.onchargeanims.controllers;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pelrotro.onchargeanims.storage.DataObjects;
import com.pelrotro.onchargeanims.storage.database.DatabaseAdapter;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The String parameter and result types carry nothing: doInBackground ignores its params and
 * returns null.
 */
public class SetupFromAssets extends AsyncTask<String, Void, String> {

    private DatabaseAdapter myDB;
    private LocalBroadcastManager localBroadCastManager;
    private AssetManager assetManager;
    private String absoluteFilesDir;
    private ProgressDialog dataSavingDialog;

    public SetupFromAssets(LocalBroadcastManager localBC, AssetManager asmngr, DatabaseAdapter dba, String absolFilesDir, ProgressDialog savingDialog){
        localBroadCastManager = localBC;
        assetManager = asmngr;
        myDB = dba;
        // This is joined directly to each asset name, so the path must end with a separator, e.g.
        // "/files/" + "a.bin" gives "/files/a.bin".
        absoluteFilesDir = absolFilesDir;
        dataSavingDialog = savingDialog;
    }


    @Override
    protected String doInBackground(String... params) {
        Log.w("SETUP", "Set up from assets");

        try {
            // list gives names relative to "anim", so each file is opened below with the "anim/"
            // prefix added back.
            String[] binMediaFileNames = assetManager.list("anim");
            // The database is opened once before the loop because saveTheme writes through the
            // adapter's handle, which stays null until open is called.
            if (binMediaFileNames != null) {
                //BOF copy bin files to internal storage
                myDB.open();

                for (String binMediaFileName : binMediaFileNames) {
                    Log.v("COPY BIN", "Processing file: " + binMediaFileName);
                    // Each file has its own try, so a failed copy or save is logged and the loop
                    // goes on to the next file.
                    try {
                        InputStream inputStreamIncomingBin = assetManager.open("anim/" + binMediaFileName);
                        int size = inputStreamIncomingBin.available();
                        String outputURL = absoluteFilesDir + binMediaFileName;
                        OutputStream outputStreamIncomingBin = new FileOutputStream(outputURL);
                        // The buffer is sized from available(), so a file is normally copied in
                        // one read and one write.
                        byte[] buffer = new byte[size];
                        int read;
                        while ((read = inputStreamIncomingBin.read(buffer)) > 0) {
                            outputStreamIncomingBin.write(buffer, 0, read);
                        }
                        outputStreamIncomingBin.flush();
                        outputStreamIncomingBin.close();
                        inputStreamIncomingBin.close();

                        // Every file is saved with id "1". saveTheme uses replace on that primary
                        // key, so each save overwrites the previous row, and the stored path is
                        // that of the last file copied.
                        DataObjects.DataObject_Theme defaultTheme = new DataObjects.DataObject_Theme(
                                "1",
                                "Fire Animation",
                                "{\"themeId\":\"1\",\"themeTitle\":\"Tall Fire\",\"themeImage\":\"theme_1554198087_682.gif#501.74\",\"themeStatus\":\"1\"}",
                                outputURL,
                                "0"
                        );
                        myDB.saveTheme(defaultTheme);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //EOF copy bin files to internal storage
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // onPostExecute does not read this value.
        return null;
    }


    @Override
    protected void onPreExecute() {
        // This runs on the UI thread before doInBackground starts.
        super.onPreExecute();
        // If showing the dialog fails, even for lack of memory, the error is logged and the copy
        // still runs.
        try {
            dataSavingDialog.show();
        }
        catch(OutOfMemoryError er){
            er.printStackTrace();
        }
        catch (Exception er){
            er.printStackTrace();
        }

    }

    @Override
    public void onPostExecute(String res) {
        // This runs on the UI thread after doInBackground, even when every copy failed.
        Log.d("SETUP", "Complete...");

        // The check ensures dismiss is called only while the dialog is on screen.
        if (dataSavingDialog.isShowing()) {
            dataSavingDialog.dismiss();
        }

        // Receivers registered with the local broadcast manager for "homeAction" get this intent;
        // the two extras tell them to refresh after the asset load.
        Intent intent = new Intent("homeAction");
        intent.putExtra("dataFilter", "refreshConfigActivity");
        intent.putExtra("dataFilterContent", "postLoadAssets");
        localBroadCastManager.sendBroadcast(intent);
    }
}
