/*
 * Sends string HTTP requests through one shared Volley RequestQueue and passes every outcome to
 * the caller's listener as a String. getInstance(Context) creates the singleton and the queue, and
 * getInstance() afterwards only hands the singleton back. openConnection builds a GET or POST
 * request with a JSON body taken from postData and a 15-second single-attempt policy. It tags the
 * request with the request id so cancelRequestQueue can cancel it. Success passes the response
 * body, and failure passes a user-facing message from the status code or the error class, so the
 * listener sees both through the same getResult call.
 */
package com.pelrotro.onchargeanims.communication;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pelrotro.onchargeanims.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utility_HTTP_Volley {

    private static final String TAG = "Utility_HTTP_Volley";
    /**
     * Socket timeout in milliseconds, 15 seconds per request.
     */
    private static final int DEFAULT_TIMEOUT = 15000;
    private Context appContext;
    private ConnectionDetector connDetector;
    /**
     * Static, so every caller and the static cancelRequestQueue share one queue.
     */
    private static RequestQueue requestQueue;
    private static Utility_HTTP_Volley instance;

    private Utility_HTTP_Volley(Context context) throws
            UnsupportedEncodingException {
        appContext = context;
        connDetector = new ConnectionDetector(appContext);
        // The queue is built from the application context.
        getRequestQueue();
    }

    /**
     * Only the context from the first successful call is kept; later contexts are ignored. If the
     * constructor throws, this returns null and a later call tries again.
     */
    public static synchronized Utility_HTTP_Volley getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new Utility_HTTP_Volley(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Throws unless getInstance(Context) has already succeeded.
     */
    public static synchronized Utility_HTTP_Volley getInstance() {
        if (instance == null) {
            throw new IllegalStateException(Utility_HTTP_Volley.class.getSimpleName() +
                    " is not initialized, call getInstance(...) first");
        }
        return instance;
    }

    public void openConnection(String reqCode, String targetLink, String connectionType, Map postData, Constants.ResponseListener rListener) {
        fetchString(reqCode, targetLink, connectionType, postData, rListener);
    }

    @SuppressLint("StaticFieldLeak")
    private void fetchString(String reqId, final String targetLink, final String connectionType, final Map postData, final Constants.ResponseListener rListener) {
        // Only the exact string "POST" selects POST; any other value, including "post", sends a
        // GET.
        StringRequest stringReq = new StringRequest(connectionType.equals("POST") ? Request.Method.POST : Request.Method.GET, targetLink,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.w(TAG, "RESPONSE data: " + response);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.w(TAG, "REQUEST data: " + String.valueOf(postData));
                        }
                        // Only the raw body is passed on; the status code is not.
                        rListener.getResult(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        NetworkResponse response = error.networkResponse;
                        String errMessage;
                        // For server errors, the body is decoded with the charset from the
                        // response headers, falling back to UTF-8, and logged.
                        if (error instanceof ServerError && response != null) {
                            try {
                                String res = new String(response.data,
                                        HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                Log.e(TAG, "CAPITAL ERROR: "+res );
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                        }

                        if (error.networkResponse != null) {
                            Log.e(TAG, "Network error with code: " + error.networkResponse.statusCode);
                            // Only these codes get their own messages. For example, a 401 goes to
                            // the default branch and takes its message from the error class
                            // instead.
                            switch (error.networkResponse.statusCode) {
                                case 400:
                                    errMessage = "Bad Request. Please retry!";
                                    break;
                                case 404:
                                    errMessage = "Error! Resource not found!";
                                    break;
                                case 408:
                                    errMessage = "Client Timeout! Please retry";
                                    break;
                                case 500:
                                    errMessage = "Internal Server Error!";
                                    break;
                                case 502:
                                    errMessage = "Bad Gateway!";
                                    break;
                                case 503:
                                    errMessage = "Service Unavailable!";
                                    break;
                                case 504:
                                    errMessage = "Gateway Timeout! Please retry";
                                    break;
                                default:
                                    errMessage = genericErrorChecks(error);
                                    break;
                            }
                        } else {
                            // With no response at all, as with a timeout or no connection, the
                            // message can only come from the error class.
                            errMessage = genericErrorChecks(error);
                        }
                        rListener.getResult(errMessage);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // Three outcomes: the JSON bytes; an empty array when requestData is not valid
                // JSON; or null when there is no data or the encoding fails, which Volley sends as
                // no body.
                byte[] body = new byte[0];
                try {
                    if (postData != null && postData.size() > 0) {
                        // postData must map "requestData" to a String holding a JSON object. It is
                        // parsed and written out again before sending.
                        String requestData = (String) postData.get("requestData");
                        JSONObject json = new JSONObject(requestData);
                        Log.w(TAG, "REQUEST with data: " + json.toString() + " to: " + targetLink);
                        return json.toString().getBytes("utf-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return body;
                }
                return null;
            }
        };

        // Zero retries, so each request is tried once.
        stringReq.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag is the request id that cancelRequestQueue matches on.
        stringReq.setTag(reqId);
        requestQueue.add(stringReq);
    }

    /**
     * The order of the checks matters: in Volley, NoConnectionError is a subclass of NetworkError,
     * so it must be tested before the generic network branch.
     */
    private String genericErrorChecks(VolleyError error) {
        String errMessage;
        if (error instanceof TimeoutError) {
            errMessage = "Timeout! Please check Internet and retry";
        } else if (error instanceof NoConnectionError) {
            // This separates "online but servers unreachable" from "device offline", using
            // ConnectionDetector.
            if (connDetector.isConnectedToInternet()) {
                errMessage = "Unable to reach " + appContext.getString(R.string.app_name) + " servers";
            } else {
                errMessage = appContext.getString(R.string.no_connection);
            }
        } else if (error instanceof AuthFailureError) {
            errMessage = "Authentication Error! Please retry!";
        } else if (error instanceof ServerError) {
            errMessage = "Server Error! Please retry!";
        } else if (error instanceof NetworkError) {
            errMessage = "Network Error! Please retry!";
        } else if (error instanceof ParseError) {
            errMessage = "Parse Error! Please retry!";
        } else {
            errMessage = "Error! Please retry";
        }
        return errMessage;
    }


    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Static and safe to call before any instance exists; it does nothing until the queue has been
     * created.
     */
    public static void cancelRequestQueue(String tag) {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }
}
