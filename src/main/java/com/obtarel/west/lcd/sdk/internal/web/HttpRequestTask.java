/*
 * Runs one HTTPS call to the SDK host on a worker thread and delivers the outcome to a
 * WebViewCallback on the main thread. performRequest builds the URL from the path and the query
 * params. It attaches the session bearer token, the app identity headers and any caller headers,
 * then turns the response or an I/O failure into an HttpResult. onPostExecute maps that result:
 * status 0 means the call never got a reply, and 2xx bodies are parsed as JSON. A first 401
 * restarts the session through SessionRetryListener, which resends the same request once with
 * sessionRetry set.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.account.SdkError;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.session.SdkConfig;
import com.obtarel.west.lcd.sdk.internal.session.SessionManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

final class HttpRequestTask extends AsyncTask<Void, Void, HttpRequests.HttpResult> {
    /**
     * True when this task is already the resend after a session restart; a 401 then fails outright
     * instead of starting another restart, so retries cannot loop.
     */
    final boolean sessionRetry;
    /**
     * Used only on the 401 path; when it is null, a 401 is reported as a failure rather than
     * restarting the session.
     */
    final Activity activity;
    final HttpRequests.HttpMethod method;
    final String path;
    final JSONObject params;
    final WebViewController.WebViewCallback callback;
    /**
     * Applied after the default headers, so an entry with the same name replaces a default such as
     * Content-Type.
     */
    final Map<String, String> headers;
    /**
     * Sent as JSON text only by POST and PUT; GET and DELETE ignore it.
     */
    final JSONObject body;

    HttpRequestTask(String path, JSONObject params,
            HttpRequests.HttpMethod method, JSONObject body, Map<String, String> headers,
            WebViewController.WebViewCallback callback, boolean sessionRetry, Activity activity) {
        super();

        this.path = path;
        this.params = params;
        this.method = method;
        this.body = body;
        this.headers = headers;
        this.callback = callback;
        this.sessionRetry = sessionRetry;
        this.activity = activity;
    }

    @Override
    protected final HttpRequests.HttpResult doInBackground(Void[] params) {
        // Runs on the AsyncTask worker thread; the returned result is handed to onPostExecute on
        // the main thread.
        return this.performRequest();
    }

    @Override
    protected final void onPostExecute(HttpRequests.HttpResult result) {

        if (callback != null) {
            // performRequest returns 0 only when execute threw, so this is a transport failure
            // rather than a server status.
            if (result.getStatusCode() == 0) {
                callback.onFailure(new SdkError(LCDError.ErrorType.NETWORK_ERROR,
                        result.getStatusCode(),
                        result.getMessage()));
            } else if (result.getStatusCode() >= 200 && result.getStatusCode() < 300) {
                JSONObject jsonObject = new JSONObject();
                // A missing or empty body still counts as success with an empty JSON object, for
                // example a 204 with no entity.
                if (result.getMessage() != null && !result.getMessage().isEmpty()) {
                    try {
                        jsonObject = new JSONObject(result.getMessage());
                    } catch (JSONException e) {
                        Logger.error(HttpRequests.logTag, e.getMessage(), e);
                        // A 2xx body that is not a JSON object is reported as LCD_ERROR with code
                        // 500, and the return skips onSuccess.
                        callback.onFailure(new SdkError(LCDError.ErrorType.LCD_ERROR,
                                500,
                                e.getLocalizedMessage()));
                        return;
                    }
                }

                callback.onSuccess(jsonObject);
            } else if (result.getStatusCode() == 401) {
                // The session is restarted at most once per request, and only when an Activity is
                // available to start it with.
                if (sessionRetry || activity == null) {
                    callback.onFailure(new SdkError(LCDError.ErrorType.LCD_ERROR,
                            result.getStatusCode(),
                            result.getMessage()));
                } else {
                    // The callback is not called here; SessionRetryListener calls it once the
                    // restart and the resent request finish, or when the restart fails.
                    SessionManager.updateSession(activity,
                            SessionManager.SessionAction.START,
                            new SessionRetryListener(this));
                }
            } else {
                String message = result.getMessage();
                // Only 503 has its body replaced with a fixed quota message; every other non-2xx
                // status passes the server text through unchanged.
                if (result.getStatusCode() == 503) {
                    message = "This application is temporarily over its serving quota."
                        + " Please try again later.";
                }
                callback.onFailure(new SdkError(LCDError.ErrorType.LCD_ERROR,
                        result.getStatusCode(),
                        message));
            }
        }
    }

    private HttpRequests.HttpResult performRequest() {

        // A new client is made for each request, and its connection manager is shut down in the
        // finally block after the response is read.
        DefaultHttpClient client = new DefaultHttpClient();

        BasicHttpParams httpParams = new BasicHttpParams();
        // The read timeout and the connect timeout are both 10 seconds; a timeout surfaces as an
        // IOException and becomes status 0.
        HttpConnectionParams.setSoTimeout(httpParams, 10000);
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        client.setParams(httpParams);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        // The host comes from WebViewController, and the scheme is always https.
        builder.encodedAuthority(WebViewController.getHost());
        builder.path(path);
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    String value = params.getString(key);
                    builder.appendQueryParameter(key, value);
                } catch (JSONException e) {
                    // A key whose value cannot be read is skipped, and the rest of the query
                    // string is still built.
                    e.printStackTrace();
                }
            }
        }

        HttpRequestBase httpInternalRequest = null;

        if (method == HttpRequests.HttpMethod.POST) {
            HttpPost httpPostRequest = new HttpPost(builder.build().toString());
            if (body != null) {
                // The body is the JSON object's string form as bytes; the Content-Type header
                // below marks it as application/json.
                httpPostRequest.setEntity(new ByteArrayEntity(body.toString().getBytes()));
            }
            httpInternalRequest = httpPostRequest;
        } else if (method == HttpRequests.HttpMethod.PUT) {
            HttpPut httpPutRequest = new HttpPut(builder.build().toString());
            if (body != null) {
                httpPutRequest.setEntity(new ByteArrayEntity(body.toString().getBytes()));
            }
            httpInternalRequest = httpPutRequest;
        } else if (method == HttpRequests.HttpMethod.DELETE) {
            httpInternalRequest = new HttpDelete(builder.build().toString());
        } else {
            // Any other method value, including GET and null, falls through to a GET request.
            httpInternalRequest = new HttpGet(builder.build().toString());
        }

        // add auth header
        httpInternalRequest.setHeader("Authorization",
                "Bearer " + SessionManager.getAccessToken());
        httpInternalRequest.setHeader("X-LCD-BundleId",
                SdkConfig.getPackageName());
        httpInternalRequest.setHeader("X-LCD-SignatureHash",
                SdkConfig.getSignatureHash());
        httpInternalRequest.setHeader("Accept",
                "application/json");
        httpInternalRequest.setHeader("Content-Type",
                "application/json");

        // setHeader replaces an existing header of the same name, so caller headers override the
        // defaults set above.
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                httpInternalRequest.setHeader(e.getKey(), e.getValue());
            }
        }

        try {
            HttpResponse res = client.execute(httpInternalRequest);
            String responseStr = null;
            int statusCode = res.getStatusLine().getStatusCode();
            // The entity is read fully as UTF-8 before the finally block closes connections; a
            // response with no entity gives a null message.
            if (res.getEntity() != null) {
                responseStr = EntityUtils.toString(res.getEntity(), "UTF-8");
                Logger.debug(HttpRequests.logTag, responseStr);
            }
            return new HttpRequests.HttpResult(statusCode, responseStr);

        } catch (ClientProtocolException e) {
            Logger.error(HttpRequests.logTag, e.getMessage(), e);
            // Status 0 marks a failure with no server response; onPostExecute reports it as
            // NETWORK_ERROR carrying this exception text.
            return new HttpRequests.HttpResult(0, e.getLocalizedMessage());

        } catch (IOException e) {
            Logger.error(HttpRequests.logTag, e.getMessage(), e);
            return new HttpRequests.HttpResult(0, e.getLocalizedMessage());

        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
