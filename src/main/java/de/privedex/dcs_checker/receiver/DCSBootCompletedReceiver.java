package de.privedex.dcs_checker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import de.privedex.dcs_checker.DCSApplication;
import de.privedex.dcs_checker.DCSMainService;
import de.privedex.dcs_checker.R;
import de.privedex.dcs_checker.models.DCSModelConfig;

/**
 * React on "Boot Completed" event, to start background service
 */
public class DCSBootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        // The service starts after boot or update only when this config flag is set; a missing
        // entry counts as off.
        if (DCSModelConfig.get("configMainServiceOn", false)) {     // service should be started after boot
            String action = pIntent.getAction();
            String dataStr = pIntent.getDataString();
            // For a package update, only an event whose data string contains this app's package
            // name counts, since several packages can be replaced at once. Any other action is
            // ignored without logging.
            if (action != null &&
                    (action.equals(Intent.ACTION_BOOT_COMPLETED) ||     // propagated action from system if service should start immediate after boot
                            ((dataStr != null) &&                       // case "reinstall" for multiple packages at one time -> check package name
                                    action.equals(Intent.ACTION_PACKAGE_REPLACED) &&  // propagated action from system if service should start after app update
                                    dataStr.contains(DCSApplication.getAppContext().getPackageName())))) {
                Log.i(pContext.getString(R.string.internal_app_name), "boot completed, starting service...");

                // Android 8.0 background limitations: "You should call startForegroundService() to start a foreground service."
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {   // new in Android 8.0
                    // From Android 8.0 a background start needs startForegroundService, and the
                    // started service must then call startForeground within a few seconds.
                    pContext.startForegroundService(new Intent(pContext, DCSMainService.class));
                } else {
                    pContext.startService(new Intent(pContext, DCSMainService.class));
                }
            }
        } else {
            // This logs for every action received while the flag is off, not just boot.
            Log.i(pContext.getString(R.string.internal_app_name), "boot completed, service disabled - NOT starting...");
        }
    }
}
