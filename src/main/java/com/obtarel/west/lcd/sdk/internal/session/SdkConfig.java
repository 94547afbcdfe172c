/*
 * Gathers app and device settings once into a single static instance: build flags and referrer
 * receivers from the lcd.json asset, the package name, version and signing-certificate hash,
 * carrier and connection type, real screen size, and whether a given package is installed. init
 * must run before the static getters return real data; until then each getter falls back to a
 * default such as false, true for full screen, null, -1 or an empty list. Store type, client and
 * sender ids, advertising id and published version are set later by callers, and the referrer and
 * registration id live in shared preferences rather than fields.
 */
package com.obtarel.west.lcd.sdk.internal.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.user.StoreAccount;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkConfig {

    /**
     * Set once by init; every instance-backed static accessor reads through it.
     */
    private static SdkConfig instance;

    /**
     * Kept so the shared-preferences helpers can reach storage after construction.
     */
    private Context context;

    private boolean sandbox;
    private boolean staging;
    private boolean debugLog;
    private boolean fullScreen;

    /**
     * Filled only through setStoreType, not by the constructor.
     */
    private StoreAccount.StoreType storeType;
    private ArrayList<String> referrerReceivers;
    private String packageName;
    private String appVersion;
    private String signatureHash;
    private String googleClientId;
    private String googleSenderId;
    private String advertisingId;
    private String networkOperator;
    private String networkType;
    private int screenWidth;
    private int screenHeight;
    private boolean sampleAppInstalled;
    private String publishedAppVersion;

    /**
     * A missing asset and failed reflection calls are caught here, but bad JSON, an unknown
     * package or a missing SHA-1 algorithm propagate to init.
     */
    private SdkConfig(Context context) throws JSONException, PackageManager.NameNotFoundException, NoSuchAlgorithmException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // Defaults used when the asset is absent or a key is missing from it.
        sandbox = false;
        staging = false;
        debugLog = false;
        fullScreen = true;
        this.referrerReceivers = new ArrayList<String>();
        this.context = context;

        // load config from the lcd.json asset
        try {
            // open throws IOException when the asset is absent, jumping to the catch below and
            // keeping the defaults.
            InputStream inputStream = context.getResources().getAssets().open("lcd.json");
            InputStreamReader isr = new InputStreamReader(inputStream);
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(isr);
            // Closing the buffered reader in finally also closes the wrapped reader and stream,
            // even when a read fails.
            try {
                String line = reader.readLine();
                while(line != null) {
                    // Lines are joined without separators, which JSON tolerates because line
                    // breaks are only whitespace between tokens.
                    sb.append(line);
                    line = reader.readLine();
                }
            } finally {
                reader.close();
            }

            JSONObject json = new JSONObject(sb.toString());
            if(json.has("sandbox")) {
                // getBoolean throws JSONException when the value cannot be read as a boolean, and
                // that escapes the constructor.
                this.sandbox = json.getBoolean("sandbox");
            }
            if(json.has("staging")) {
                this.staging = json.getBoolean("staging");
            }
            if(json.has("debugLog")) {
                this.debugLog = json.getBoolean("debugLog");
            }
            if (json.has("fullScreen")) {
                this.fullScreen = json.getBoolean("fullScreen");
            }

            // Debug logging is allowed only in sandbox or staging; for example {"debugLog": true}
            // alone still leaves debugLog false.
            if(!sandbox && !staging) {
                debugLog = false;
            }
            if(json.has("referrerReceivers")) {
                JSONArray array = json.getJSONArray("referrerReceivers");
                for(int i=0; i<array.length(); i++) {
                    // Entries are appended in asset order and duplicates are kept.
                    referrerReceivers.add(array.getString(i));
                }
            }

        } catch(IOException e) {
            Logger.info(SdkConfig.class.getSimpleName(), "lcd.json is nothing! Loading default config!");
        }

        Logger.info(SdkConfig.class.getSimpleName(), "sandbox : " + this.sandbox);
        Logger.info(SdkConfig.class.getSimpleName(), "staging : " + this.staging);

        // common information
        this.packageName = context.getPackageName();
        final PackageManager manager = context.getPackageManager();
        this.appVersion = manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).versionName;
        final PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        // Only the first signing certificate is hashed.
        byte[] cert = info.signatures[0].toByteArray();
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.reset();
        digest.update(cert);
        byte[] result = digest.digest();
        // BigInteger with signum 1 reads the digest as unsigned, and %040x left-pads to 40 hex
        // digits so leading zero bytes survive; a 20-byte SHA-1 digest gives exactly 40
        // characters.
        this.signatureHash = String.format("%040x", new BigInteger(1, result));

        // Network type
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.networkOperator = telephony.getNetworkOperatorName();
        // A null or empty operator name is stored as "UNKNOWN" so the value is never blank.
        if(networkOperator == null || "".equals(networkOperator)) {
            networkOperator = "UNKNOWN";
        }
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starts as "wifi" and switches to "wwan" only for an active, connected, non-Wi-Fi
        // network, so having no network at all is also reported as "wifi".
        this.networkType = "wifi";
        if(connManager != null) {
            NetworkInfo network = connManager.getActiveNetworkInfo();
            if (network != null && network.isConnected() && network.getType() != ConnectivityManager.TYPE_WIFI) {
                networkType = "wwan";
            }
        }

        // Screen size
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Start from the display size; the branches below replace it with the real metrics or raw
        // size when they can.
        this.screenWidth = display.getWidth();
        this.screenHeight = display.getHeight();

        // Newer platforms read real metrics directly; older ones try the raw size methods by
        // reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        } else {
            // Any reflection failure is swallowed and keeps the getWidth and getHeight values.
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");

                screenWidth = (Integer) mGetRawW.invoke(display);
                screenHeight = (Integer) mGetRawH.invoke(display);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

        // check sample apps are installed
        sampleAppInstalled = false;
        // Scans every installed package; once a match sets the flag it stays true.
        List<ApplicationInfo> appList = manager.getInstalledApplications(PackageManager.GET_META_DATA);
        for(ApplicationInfo app : appList) {
            if(app.packageName.equals("com.obtarel.west.lcd.LCDSampleApp")) {
                sampleAppInstalled = true;
            }
        }
    }

    /**
     * Only the first call builds the instance and later calls ignore their context; if
     * construction throws, instance stays null and a later call tries again.
     */
    public static void init(Context context) throws JSONException, PackageManager.NameNotFoundException, NoSuchAlgorithmException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        if(instance == null) {
            instance = new SdkConfig(context);
        }
    }

    public static boolean isSandbox() {
        return instance == null ? false : instance.sandbox;
    }

    public static boolean isStaging() {
        return instance == null ? false : instance.staging;
    }

    public static boolean isDebugLog() {
        return instance == null ? false : instance.debugLog;
    }

    /**
     * Defaults to true before init, matching the constructor's default.
     */
    public static boolean isFullScreen() {
        return instance == null ? true : instance.fullScreen;
    }

    public static String getPackageName() {
        return instance == null ? null : instance.packageName;
    }

    public static String getSignatureHash() {
        return instance == null ? null : instance.signatureHash;
    }

    public static StoreAccount.StoreType getStoreType() {
        return instance == null ? null : instance.storeType;
    }

    /**
     * Like the other setters, silently ignored before init.
     */
    public static void setStoreType(StoreAccount.StoreType storeType) {
        if(instance != null) {
            instance.storeType = storeType;
        }
    }

    public static String getGoogleClientId() {
        return instance == null ? null : instance.googleClientId;
    }

    public static void setGoogleClientId(String clientId) {
        if(instance != null) {
            instance.googleClientId = clientId;
        }
    }

    public static String getGoogleSenderId() {
        return instance == null ? null : instance.googleSenderId;
    }

    public static void setGoogleSenderId(String id) {
        if(instance != null) {
            instance.googleSenderId = id;
        }
    }

    public static String getAppVersion() {
        return instance == null ? null : instance.appVersion;
    }

    /**
     * A constant that needs no init.
     */
    public static String getSdkVersion() {
        return "Unity-1.4-MR2-0af9a48";
    }

    public static String getAdvertisingId() { return instance == null ? null : instance.advertisingId; }

    public static void setAdvertisingId(String id) { if (instance != null) instance.advertisingId = id; }

    /**
     * Reads the id written by saveRegistrationId from the "StoreHelper.DeviceInfo" preferences;
     * null when unset or before init.
     */
    public static String getRegistrationId() { return instance == null ? null : instance.context.getSharedPreferences("StoreHelper.DeviceInfo", Context.MODE_PRIVATE).getString("registration_id", null); }

    public static String getOsVersion() {
        // Computed from Build on each call, so this and the other Build, Locale and TimeZone
        // getters work before init.
        return Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getNetworkOperator() {
        return instance == null ? null : instance.networkOperator;
    }

    public static String getNetworkType() {
        return instance == null ? null : instance.networkType;
    }

    public static int getScreenWidth() {
        return instance == null ? -1 : instance.screenWidth;
    }

    public static int getScreenHeight() {
        return instance == null ? -1 : instance.screenHeight;
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    public static int getTimeZoneOffset() {
        // Offset in milliseconds at the current instant, so daylight saving is included; a zone
        // one hour ahead of UTC gives 3600000.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    public static List<String> getReferrerReceivers() {
        // Before init a fresh empty list is returned; afterwards the internal list itself, so a
        // caller's changes affect later reads.
        return instance == null ? new ArrayList<String>() : instance.referrerReceivers;
    }

    public static void saveReferrer(String referrer) {
        // Null or empty referrers are ignored and leave any stored referrer untouched.
        if(referrer != null && instance != null && !referrer.isEmpty()) {
            SharedPreferences store = instance.context.getSharedPreferences("StoreHelper.DeviceInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = store.edit();
            editor.putString("referrer", referrer);
            // commit writes to disk synchronously before returning.
            editor.commit();
        }
    }

    public static void saveRegistrationId(String id) {
        // null clears the stored id
        if(instance != null && (id == null || !id.isEmpty())) {
            SharedPreferences store = instance.context.getSharedPreferences("StoreHelper.DeviceInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = store.edit();
            editor.putString("registration_id", id);
            editor.commit();
        }
    }

    public static String getReferrer() {
        // Same preferences file as the registration id; null when no referrer was saved.
        return instance == null ? null : instance.context.getSharedPreferences("StoreHelper.DeviceInfo", Context.MODE_PRIVATE).getString("referrer", null);
    }

    public static boolean isSampleAppInstalled() {
        return instance == null ? false : instance.sampleAppInstalled;
    }

    public static String getPublishedAppVersion() {
        return instance == null ? null : instance.publishedAppVersion;
    }

    public static void setPublishedAppVersion(String version) {
        if (instance != null) instance.publishedAppVersion = version;
    }
}
