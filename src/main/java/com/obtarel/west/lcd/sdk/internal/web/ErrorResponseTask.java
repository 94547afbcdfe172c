/*
 * Runnable that answers a request through the given responder with status 500 and the prepared
 * error body; ResultResponder posts it to the UI thread.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import org.json.JSONObject;

final class ErrorResponseTask implements Runnable {
    final ResultResponder handler;
    final JSONObject response;

    ErrorResponseTask(ResultResponder handler, JSONObject response) {
        this.handler = handler;
        this.response = response;
    }

    @Override
    public final void run() {
        this.handler.onResult(500, this.response);
    }
}
