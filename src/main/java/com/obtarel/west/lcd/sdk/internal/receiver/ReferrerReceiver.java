package com.obtarel.west.lcd.sdk.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.session.SdkConfig;

import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;

public class ReferrerReceiver extends BroadcastReceiver {

    private static String TAG = ReferrerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info(TAG, "ReferrerReceiver is called.");
        try {
            // SdkConfig must be set up before saveReferrer and getReferrerReceivers use it. This
            // receiver can run before the app has initialized anything. Each setup failure is
            // rethrown as an unchecked IllegalStateException from onReceive.
            SdkConfig.init(context.getApplicationContext());
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalStateException("lcd.json is invalid JSON file.");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new IllegalStateException("Application is not managed in package manager.");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new IllegalStateException("SHA-1 algorithm is not supported.");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to reflect the methods in old android version.");
        }

        String referrer = intent.getStringExtra("referrer");
        Logger.info(TAG, "referrer : " + referrer);
        // A missing referrer is not saved, but the intent is still forwarded below.
        if(referrer != null) {
            SdkConfig.saveReferrer(referrer);
        }

        List<String> referrerReceivers = SdkConfig.getReferrerReceivers();
        // Every configured class gets the same context and intent, in list order. Each is created
        // with its no-arg constructor. A class that cannot be found, created or accessed is logged
        // and skipped, and the remaining ones still run.
        for(int ix = 0; ix < referrerReceivers.size(); ix++)
        {
            String className = referrerReceivers.get(ix);
            try {
                BroadcastReceiver  receiver = (BroadcastReceiver)Class.forName(className).newInstance();
                receiver.onReceive(context, intent);
                Logger.info(TAG,"Called : " + className);
            }
            catch(ClassNotFoundException e){
                Logger.error(TAG,  "Can't find class for BroadcastReceiver : " +className);
            }
            catch(InstantiationException e){
                Logger.error(TAG,  "Can't create BroadcastReceiver instance : " +className);
            }
            catch(IllegalAccessException e){
                Logger.error(TAG,  "Can't access the class : " +className);
            }
        }
    }
}
