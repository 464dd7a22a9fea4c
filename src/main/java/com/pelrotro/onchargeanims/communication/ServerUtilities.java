/*
 * Sends form-encoded POSTs and plain GETs to the server with retries, and uploads an image with
 * form fields as one multipart POST. postOnline and fetchOnline hand the URL to post or get, which
 * call executePost or executeGet up to five times with a doubling pause between failures. A
 * malformed URL fails at once as an IOException. Response bodies come back as one string with line
 * breaks removed.
 */
package com.pelrotro.onchargeanims.communication;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.graphics.BitmapCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Helper class used to communicate with the server.
 */
public final class ServerUtilities {

    /**
     * Retry budget shared by post and get: the first try plus four retries.
     */
    private static final int MAX_ATTEMPTS = 5;
    /**
     * Base pause before the first retry; a random 0 to 999 ms is added once per call, and the
     * pause doubles after each failure.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();
    private static final String TAG = "ServerUtilities";

    /**
     * Returns the body on HTTP 200 and throws IOException when all five attempts fail or the URL
     * is malformed. It returns null if interrupted while waiting to retry.
     */
    public static String postOnline(String serverURL, Map<String, String> params) throws IOException {
        return ServerUtilities.post(serverURL, params, MAX_ATTEMPTS);

    }

    /**
     * Same contract as postOnline, for a GET without a body.
     */
    public static String fetchOnline(String serverURL) throws IOException {
        return ServerUtilities.get(serverURL, MAX_ATTEMPTS);

    }


    /**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     * @param params   request parameters.
     */
    private static String executePost(String endpoint, Map<String, String> params)
            throws IOException {

        String sResponse = "";
        URL url;
        String body;

        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        Log.v(TAG, "In exec post method");
        StringBuilder bodyBuilder = new StringBuilder();
        // Parameters become key=value pairs, each side URL-encoded as UTF-8 and joined by &. For
        // example, {queryType=settings} gives queryType=settings, and an empty map gives an empty
        // body.
        Iterator<Map.Entry<String, String>> iterator = params.entrySet()
                .iterator();

        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        body = bodyBuilder.toString();
        Log.v(TAG, "Posting to " + url);
        // URL encoding leaves only ASCII characters, so the default-charset bytes match the
        // encoded text, and their count is the exact length declared for fixed-length streaming.
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {

            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod(Constants.COMM_METHOD_POST);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            Log.v(TAG, "Writing data online");
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();

            // handle the response
            int status = conn.getResponseCode();

            if (status != HttpURLConnection.HTTP_OK) {
                // The message carries only the numeric code, such as 404.
                throw new IOException("" + status);
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;

            // Lines are appended without separators, so line breaks in the body are dropped.
            while ((line = reader.readLine()) != null) {
                sResponse += line;
            }
            reader.close();

        } catch (Exception e) {
            e.printStackTrace();
            // A failed status or network error reaches the caller, which retries it with backoff.
            throw e;
        } finally {
            // Runs on success and failure alike, and disconnects the connection whenever one was
            // opened.
            Log.v(TAG, "RESPONSE LENGTH: " + sResponse.length());

            if (conn != null) {
                conn.disconnect();
            }

        }

        return sResponse;

    }

    private static String executeGet(String endpoint)
            throws IOException {

        String sResponse = "";

        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }

        Log.v(TAG, "In exec post method");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(false); // if true, it becomes a post request
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // handle the response
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Post failed with error code " + status);
            }

            String line;
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            while ((line = reader.readLine()) != null) {
                sResponse += line;
            }

            reader.close();


        } catch (Exception e) {
            e.printStackTrace();
            // A failed status or network error reaches the caller, which retries it with backoff.
            throw e;
        } finally {
            Log.v(TAG, "RESPONSE LENGTH: " + sResponse);
            if (conn != null) {
                conn.disconnect();
            }


        }


        return sResponse;

    }

    /**
     * Issue a POST with exponential backoff
     */
    private static String post(String endpoint, Map<String, String> params, int attempts)
            throws IOException {

        // The first pause is 2000 ms plus 0 to 999 ms of jitter. For example, 2500 ms, then 5000,
        // 10000 and 20000 before attempts two to five, 37.5 s in all.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

        for (int i = 1; i <= attempts; i++) {

            Log.v(TAG, "Attempt #" + i + " to connect");
            try {

                return executePost(endpoint, params);

            } catch (IOException e) {

                Log.e(TAG, "Failed on attempt " + i + ":" + e);

                // No pause after the last attempt; its exception goes to the caller.
                if (i == attempts) {
                    throw e;
                }

                try {

                    Thread.sleep(backoff);
                    backoff *= 2;

                } catch (InterruptedException e1) {
                    // Interrupted: abort remaining retries
                    Thread.currentThread().interrupt();
                    // Restores the interrupt flag and returns null, so callers must handle null as
                    // well as an exception.
                    return null;
                }


            } catch (IllegalArgumentException e) {
                // executePost reports a malformed URL as IllegalArgumentException. It is wrapped
                // so callers see only IOException, and it is not retried because the URL cannot
                // change between attempts.
                throw new IOException(e.getMessage(), e);
            }


        }

        // Reached only when attempts is below one; otherwise the last pass either returns or
        // throws.
        return null;
    }

    /**
     * Issue a GET with exponential backoff
     */
    private static String get(String endpoint, int attempts)
            throws IOException {

        // Same backoff, jitter and error handling as post, around executeGet.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

        for (int i = 1; i <= attempts; i++) {

            Log.v(TAG, "Attempt #" + i + " to connect");
            try {

                return executeGet(endpoint);

            } catch (IOException e) {

                Log.e(TAG, "Failed on attempt " + i + ":" + e);

                if (i == attempts) {
                    throw e;
                }

                try {

                    Thread.sleep(backoff);
                    backoff *= 2;

                } catch (InterruptedException e1) {
                    // Interrupted: abort remaining retries
                    Thread.currentThread().interrupt();
                    return null;
                }


            } catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage(), e);
            }


        }

        return null;
    }

    /**
     * Sends one multipart POST, without retries, with an optional image part followed by one text
     * part per parameter. Every exception is caught and printed, so failure shows only in the
     * returned value.
     */
    public static String postMultiPartOnline(String url, Map<String, String> parameters, String imagePath) {
        Log.d(TAG, "Send multipart online with parameters:" + parameters + " and media path: " + imagePath);

        StringBuffer responseData = null;
        int responseCode = -1;
        String crlf = "\r\n";
        String twoHyphens = "--";
        // Each part starts with two hyphens plus this boundary, and the body ends with the
        // boundary followed by two hyphens. The current time in milliseconds makes it differ per
        // call.
        String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";

        try {
            URL requestUrl = new URL(url);
            HttpURLConnection httpUrlConnection = (HttpURLConnection) requestUrl.openConnection();
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
            httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());

            // An empty or null path skips the image part and sends only the parameters.
            if (!TextUtils.isEmpty(imagePath)) {

                Bitmap bmp = BitmapFactory.decodeFile(imagePath);

                Log.d(TAG, "Image to upload decoded to initial size (KB): "
                        + (BitmapCompat.getAllocationByteCount(bmp)));

                // The test is on allocated bytes, but the loop counts pixels, raising scaleFactor
                // until width*height/scaleFactor^2 is at most 300000. For a 1000x1000 image at 4
                // bytes per pixel it stops at 2. A 500x500 one (1,000,000 bytes but 250,000
                // pixels) stays at 1 and is sent unscaled.
                if (BitmapCompat.getAllocationByteCount(bmp) > 300000) {
                    int scaleFactor = 1;
                    while (bmp.getWidth() * bmp.getHeight() * (1 / Math.pow(scaleFactor, 2)) > 300000) {
                        scaleFactor++;

                    }
                    Log.d(TAG, "scale factor = " + scaleFactor);

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Re-encodes to PNG in memory so it can be decoded again with a sample size;
                    // PNG is lossless, so the quality argument 0 has no effect.
                    bmp.compress(Bitmap.CompressFormat.PNG, 0, bos);
                    byte[] data = bos.toByteArray();

                    ByteArrayInputStream readData = new ByteArrayInputStream(data);

                    Bitmap bmpRes;

                    if (scaleFactor > 1) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Subsampling first keeps decoding memory down. For example, 2000x1500
                        // gives scaleFactor 4 and inSampleSize 3, which the decoder rounds down to
                        // 2, giving 1000x750.
                        options.inSampleSize = scaleFactor - 1;
                        bmpRes = BitmapFactory.decodeStream(readData, null, options);
                        int h = bmpRes.getHeight();
                        int w = bmpRes.getWidth();
                        Log.d(TAG, "1st scale operation dimensions - width: " + w + " height: " + h);

                        // Scale to about 300000 pixels keeping the aspect ratio
                        double bmpRatio = (double) w / h;
                        // Solves w'*h' = 300000 with w'/h' = w/h. For 1000x750 the ratio is 1.333,
                        // so newHeight = sqrt(225000) ≈ 474 and newWidth ≈ 632, truncated to ints.
                        double newHeight = Math.sqrt(300000 / bmpRatio);
                        double newWidth = (newHeight / h) * w;

                        bmp = Bitmap.createScaledBitmap(bmpRes, (int) newWidth, (int) newHeight, true);
                        bmpRes.recycle();
                    }
                }

                Log.d(TAG, "TO UPLOAD IMAGE OF SIZE(KB): " + (BitmapCompat.getAllocationByteCount(bmp)));

                String attachmentFileName = "eventImage_" + System.currentTimeMillis();

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 0, bos);
                byte[] data = bos.toByteArray();

                ByteArrayInputStream readData = new ByteArrayInputStream(data);


                // writeBytes keeps only the low 8 bits of each char, so header text and parameter
                // names must be ASCII; parameter values are written as UTF-8 below.
                request.writeBytes(twoHyphens + boundary + crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\"; filename=\"" + attachmentFileName + "\"" + crlf);
                request.writeBytes("Content-Type : multipart/form-data; boundary=" + boundary + crlf);
                request.writeBytes("Content-Transfer-Encoding: binary" + crlf);

                request.writeBytes(crlf);

                // Copies the in-memory PNG in chunks of at most 1 MiB.
                // ByteArrayInputStream.available() is the exact remaining count, so at 0 the read
                // returns 0 and the loop ends; 2.5 MB goes out as 1 MiB, 1 MiB and the rest.
                int bytesAvailable = readData.available();
                int maxBufferSize = 1024 * 1024;
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);

                byte[] buffer = new byte[bufferSize];

                int bytesRead = readData.read(buffer, 0, bufferSize);

                while (bytesRead > 0) {
                    request.write(buffer, 0, bufferSize);
                    bytesAvailable = readData.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = readData.read(buffer, 0, bufferSize);
                }

                request.writeBytes(crlf);

            }

            // Upload any other data posted with the request
            for (String keyReceived : parameters.keySet()) {
                String value = parameters.get(keyReceived);
                request.writeBytes(twoHyphens + boundary + crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"" + keyReceived + "\"" + crlf);
                request.writeBytes(crlf);
                request.write(value.getBytes("UTF-8"));
                request.writeBytes(crlf);
            }

            // Closing delimiter; no CRLF follows it.
            request.writeBytes(twoHyphens + boundary + twoHyphens);

            responseCode = httpUrlConnection.getResponseCode();

            System.out.println("\nSending 'POST' request to URL : " + url);
            System.out.println("Response Code : " + responseCode);

            InputStream responseStream;
            BufferedReader reader = null;
            String codeDigit = Integer.toString(responseCode);
            // Code 200 reads the body stream; 500 and every non-5xx code other than 200 read the
            // error stream. Other 5xx codes read nothing, so the code itself becomes the result.
            if (codeDigit.equals("200")) {
                try {
                    responseStream = httpUrlConnection.getInputStream();

                    reader = new BufferedReader(new InputStreamReader(responseStream));

                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else if (!codeDigit.equals("500") && codeDigit.startsWith("5")) {
                // Other server errors: no body is read, the code is returned
            } else {
                try {
                    reader = new BufferedReader(new InputStreamReader(httpUrlConnection.getErrorStream()));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }


            //Read response
            responseData = new StringBuffer();

            // With no reader, because none was chosen or opening it failed, the code is stored as
            // text instead.
            if (reader != null) {
                String line;
                while ((line = reader.readLine()) != null) {
                    responseData.append(line);
                }
                reader.close();
            } else {
                responseData.append(String.valueOf(responseCode));
            }


            //Flush and close stream
            request.flush();
            request.close();

            System.out.println(responseData.toString());

        } catch (Exception ex) {

            // After an exception responseData may still be null, which the return below treats as
            // empty.
            ex.printStackTrace();
        }

        // Response body if any, otherwise the response code, or null if no code was received
        return !TextUtils.isEmpty(responseData) ? responseData.toString() : responseCode != -1 ? String.valueOf(responseCode) : null;
    }

}
