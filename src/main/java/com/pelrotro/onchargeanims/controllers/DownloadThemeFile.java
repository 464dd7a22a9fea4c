/*
 * Downloads a theme's image file into the app's files directory in the background, showing
 * progress in a dialog. The file name comes from the themeImage key in the theme's dataJSON. The
 * destination is checked to resolve inside the files directory, then the file is streamed in 1 KB
 * chunks, publishing a percent for each chunk when the length is known. Only after a full copy are
 * localImageURL and the download time written to the database. onPostExecute then dismisses the
 * dialog if its activity is still alive and sends "homeAction" with "refreshConfigActivity". This
 * broadcast goes out whether or not the download succeeded.
 */
package com.pelrotro.onchargeanims.controllers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pelrotro.onchargeanims.communication.Constants;
import com.pelrotro.onchargeanims.storage.DataObjects;
import com.pelrotro.onchargeanims.storage.database.DatabaseAdapter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class DownloadThemeFile extends AsyncTask<String, String, String> {
    private static final String TAG = "Setup_Server";
    private DataObjects.DataObject_Theme themeObject;
    private LocalBroadcastManager localBroadCastManager;
    private DatabaseAdapter myDB;
    private String absoluteFilesDir;
    private ProgressDialog dataSavingDialog;

    public DownloadThemeFile(
            LocalBroadcastManager localBroadcastManager,
            DatabaseAdapter dbAdapter,
            DataObjects.DataObject_Theme themeObject,
            String absoluteFilesDir,
            ProgressDialog dataSavingDialog
    ) {
        this.localBroadCastManager = localBroadcastManager;
        this.myDB = dbAdapter;
        this.themeObject = themeObject;
        this.absoluteFilesDir = absoluteFilesDir;
        this.dataSavingDialog = dataSavingDialog;
    }

    @Override
    protected String doInBackground(String... arg0) {
        try {
            myDB.open();
            String themeImageName = new JSONObject(themeObject.getValue("dataJSON")).getString("themeImage");
            String targetUri = Constants.getAssetsUrl("uploads/general/"+themeImageName);

            Log.v("COPY BIN", "Processing file from: " + targetUri);
            try {
                // absoluteFilesDir must end with a separator. For example, "/data/files" plus
                // "a.png" gives "/data/filesa.png", which the check below rejects.
                String destination = absoluteFilesDir + themeImageName;
                // Names that climb out of the directory are refused. For example, "/data/files/"
                // plus "../x.png" resolves to "/data/x.png", which is outside the prefix
                // "/data/files/".
                if (!isInsideDir(absoluteFilesDir, new File(destination))) {
                    throw new IOException("Theme file outside of files directory: " + themeImageName);
                }

                URL url = new URL(targetUri);
                URLConnection connection = url.openConnection();
                // Asking for identity encoding keeps the reported content length equal to the
                // number of bytes actually read, so the percent can reach 100.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                // used to show a 0-100% progress bar
                int fileLength = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);

                // Output stream
                OutputStream output = new FileOutputStream(destination);

                byte[] data = new byte[1024];

                long total = 0;
                int count;
                while ((count = input.read(data)) > 0) {
                    total += count;

                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    if (fileLength > 0) {
                        // total is a long, so total*100 does not overflow on large files. For
                        // example, 512 of 2048 bytes gives 25.
                        int progress = (int) (total * 100 / fileLength);
                        Log.d(TAG, "Publish progress: " + progress + " at total: " + total + " vs length of file: " + fileLength);
                        publishProgress("" + progress);
                    } else {
                        Log.d(TAG, "Cannot determine length of file. Got: " + fileLength);
                    }

                    // writing data to file
                    output.write(data, 0, count);

                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                //update db
                myDB.updateTheme("localImageURL", themeObject.getValue("_id"), destination);
                myDB.updateTheme("localTimeDownloaded", themeObject.getValue("_id"), String.valueOf(System.currentTimeMillis()));

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is always null; onPostExecute does not use it.
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            dataSavingDialog.show();
        } catch (OutOfMemoryError|Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Turns back into an int the percent string sent by publishProgress.
        dataSavingDialog.setProgress(Integer.parseInt(values[0]));
    }

    @Override
    public void onPostExecute(String file_url) {
        Log.d("SETUP", "Complete...");
        try {
            dismissProgressDialog(dataSavingDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent("homeAction");
        intent.putExtra("dataFilter", "refreshConfigActivity");
        localBroadCastManager.sendBroadcast(intent);
    }

    private void dismissProgressDialog(ProgressDialog pDialog) {
        if (pDialog != null && pDialog.isShowing()) {
            // The dialog's context wraps the activity it was created with; unwrapping it lets the
            // code check whether that activity is finishing.
            Context context = ((ContextWrapper) pDialog.getContext()).getBaseContext();
            if (context instanceof Activity) {
                // isDestroyed exists only from Jelly Bean MR1, so older versions check isFinishing
                // alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                        dismissWithExceptionHandling(pDialog);
                    }
                } else {
                    if (!((Activity) context).isFinishing()) {
                        dismissWithExceptionHandling(pDialog);
                    }
                }

            } else {
                dismissWithExceptionHandling(pDialog);
            }
        }
    }

    private static boolean isInsideDir(String baseDir, File target) throws IOException {
        String basePath = new File(baseDir).getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/files2" from passing as inside
        // "/data/files".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // Canonical paths resolve ".." and symbolic links before the prefix is compared.
        return target.getCanonicalPath().startsWith(prefix);
    }

    private void dismissWithExceptionHandling(ProgressDialog pDialog) {
        try {
            // Errors from dismissing, for example when the window has already gone, are swallowed.
            pDialog.dismiss();
        } catch (Exception ignored) {
        }
    }
}
