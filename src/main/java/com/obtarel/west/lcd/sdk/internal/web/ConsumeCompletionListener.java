/*
 * Finishes a Google consume request. On success it answers the task's web request with 200 and no
 * body, and on failure it hands the error to BillingTask.handleError. On both paths it disposes
 * the billing connection after answering.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.billing.BillingTask;
import com.obtarel.west.lcd.sdk.internal.billing.GoogleBillingClient;

final class ConsumeCompletionListener implements GoogleBillingClient.GoogleBillingListener {
    final GoogleBillingClient connection;
    final ConsumeTask task;

    ConsumeCompletionListener(ConsumeTask task, GoogleBillingClient connection) {
        this.task = task;
        this.connection = connection;
    }

    @Override
    public final void onComplete() {
        task.callback.onResult(200, null);
        connection.dispose();
    }

    @Override
    public final void onError(LCDError error) {
        BillingTask.handleError(error, task.callback);
        connection.dispose();
    }
}
