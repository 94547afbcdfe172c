/*
 * Public entry point for SDK HTTP calls. Each sendRequest overload starts a new HttpRequestTask:
 * one takes extra headers, the other a JSON body. Both start with sessionRetry false, so a 401 can
 * trigger one session restart. HttpResult carries the status code and body text from the worker
 * thread back to the task.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;

import java.util.Map;

import org.json.JSONObject;

public class HttpRequests {

    /**
     * Shared with HttpRequestTask as the tag for request logging.
     */
    static String logTag = HttpRequests.class.getSimpleName();

    public enum HttpMethod {
        GET,
        PUT,
        POST,
        DELETE
    }

    public static void sendRequest(Activity activity, Map<String, String> headers,
            HttpMethod method, String path, JSONObject params,
            WebViewController.WebViewCallback callback) {
        // No body is passed here, so a POST or PUT sent through this overload has no entity.
        sendRequestInternal(activity, headers, method, path, params, null, callback, false);
    }

    public static void sendRequest(Activity activity,
            HttpMethod method, String path, JSONObject params, JSONObject body,
            WebViewController.WebViewCallback callback) {
        sendRequestInternal(activity, null, method, path, params, body, callback, false);
    }

    /**
     * SessionRetryListener also calls this, with sessionRetry true, to resend a request after a
     * session restart.
     */
    static void sendRequestInternal(Activity activity, Map<String, String> headers,
            HttpMethod method, String path, JSONObject params, JSONObject body,
            WebViewController.WebViewCallback callback, boolean sessionRetry) {
        HttpRequestTask httpRequestTask =
            new HttpRequestTask(path, params, method, body, headers, callback, sessionRetry, activity);
        // AsyncTask.execute has to be called on the main thread, and the callback then runs on
        // that thread too.
        httpRequestTask.execute();
    }

    static final class HttpResult {
        /**
         * The only constructor overwrites both defaults, so callers never see them.
         */
        private int statusCode = 500;
        private String message = "Internal SDK error";

        HttpResult(int statusCode, String message) {
            this.statusCode = statusCode;
            this.message = message;
        }

        final int getStatusCode() {
            return this.statusCode;
        }

        final String getMessage() {
            return this.message;
        }
    }

}
