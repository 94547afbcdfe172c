/*
 * Collects store-specific device identifiers on a worker thread, saves them in SdkConfig, then
 * answers the pending ResultCallback with the capabilities object on the main thread. For the
 * GOOGLE store it reads the advertising ID and registers for GCM push with the saved sender ID.
 * For AMAZON it saves a JSON string of MAC address and Android ID as the advertising ID and uses a
 * cached ADM registration ID or starts registration. Other store types save nothing, and each
 * failed lookup is logged and skipped.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.Settings;

import com.amazon.device.messaging.ADM;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.session.SdkConfig;
import com.obtarel.west.lcd.sdk.user.StoreAccount;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class StoreIdentifierTask extends AsyncTask<Object, Void, Void> {
    final StoreAccount.StoreType storeType;
    final Activity activity;
    final ProxyRequests.ResultCallback callback;

    StoreIdentifierTask(StoreAccount.StoreType storeType, Activity activity, ProxyRequests.ResultCallback callback) {
        super();
        this.storeType = storeType;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected final Void doInBackground(Object[] params) {
        // The advertising ID lookup and GCM register are blocking calls, so they run here rather
        // than on the main thread.
        return this.registerPushIds();
    }

    @Override
    protected final void onPostExecute(Void v) {
        try {
            // Runs on the main thread after every lookup has finished or failed; a JSONException
            // while building the object goes to onError.
            ProxyRequests.sendCapabilities(callback);
        } catch (JSONException e) {
            callback.onError(e);
        }
    }

    private Void registerPushIds() {
        if (storeType == StoreAccount.StoreType.GOOGLE) {
            // get Advertising ID
            AdvertisingIdClient.Info idInfo = null;
            // On any caught failure, the advertising ID already in SdkConfig is left unchanged.
            try {
                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
                String advertId = idInfo.getId();
                Logger.debug(ProxyRequests.logTag, "advertisingId : " + advertId);
                SdkConfig.setAdvertisingId(advertId);
            } catch (GooglePlayServicesRepairableException e) {
                Logger.error(ProxyRequests.logTag, e.getMessage(), e);

            } catch (GooglePlayServicesNotAvailableException e) {
                Logger.error(ProxyRequests.logTag, e.getMessage(), e);

            } catch (IOException e) {
                Logger.error(ProxyRequests.logTag, e.getMessage(), e);
            }

            // get Device Token
            // get Google Push registration Id

            GoogleCloudMessaging messaging =
                    GoogleCloudMessaging.getInstance(activity.getApplicationContext());
            if (messaging != null) {
                try {
                    // Uses the sender ID that initStoreIdentifiers saved before starting this
                    // task.
                    String deviceToken = messaging.register(SdkConfig.getGoogleSenderId());
                    Logger.debug(ProxyRequests.logTag, "GCM Messaging deviceToken: " + deviceToken);
                    SdkConfig.saveRegistrationId(deviceToken);
                } catch (IOException e) {
                    Logger.error(ProxyRequests.logTag, e.getMessage(), e);
                }
            }

        } else if (storeType == StoreAccount.StoreType.AMAZON) {
            JSONObject uniqueId = new JSONObject();
            String androidId = Settings.Secure.getString(
                    activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            String macAddr = ((WifiManager) activity.getSystemService(
                    Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
            try {
                uniqueId.put("macAddress", macAddr);
                uniqueId.put("androidId", androidId);
            } catch (JSONException e) {
                Logger.error(ProxyRequests.logTag, e.getMessage(), e);
            }
            Logger.debug(ProxyRequests.logTag, "advertisingId : " + uniqueId.toString());
            // For this store, the advertising ID slot holds JSON text with macAddress and
            // androidId keys rather than a plain ID string.
            SdkConfig.setAdvertisingId(uniqueId.toString());

            // get Push registration id
            try {
                // Checks that the ADM class exists at runtime; if it does not, the
                // ClassNotFoundException is logged as ADM not being supported.
                Class.forName("com.amazon.device.messaging.ADM");
                ADM adm = new ADM(activity);
                final String registrationId = adm.getRegistrationId();
                if (registrationId == null) {
                    Logger.debug(ProxyRequests.logTag,
                        "ADM registration ID not cached. Requesting ID ...");
                    // startRegister returns without an ID, so nothing is saved on this path.
                    adm.startRegister();
                } else {
                    Logger.debug(ProxyRequests.logTag,
                            "ADM cached registrationId = " + registrationId);
                    SdkConfig.saveRegistrationId(registrationId);
                }
            } catch (ClassNotFoundException e) {
                Logger.warn(ProxyRequests.logTag, "ADM is not supported on this device");
            } catch (IllegalStateException e) {
                Logger.warn(ProxyRequests.logTag, "ADM is not supported on this device");
            }
        }
        // onPostExecute ignores this Void result.
        return null;
    }

}
