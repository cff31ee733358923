/*
 * Sends a broadcast in one of two ways, chosen by API level. From API 26 it looks up the
 * manifest-declared receivers that match the intent and sends each one its own explicit copy.
 * Below API 26, or when no receiver matches, the original implicit intent is sent unchanged.
 */
package de.privedex.dcs_checker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

/**
 * Helperclass to send broadcasts explicitly to each receiver on Android 8 (API 26) and newer
 */
public class OreoCompatBroadcast {
    public static void sendBroadcast(Context pContext, Intent pEvent) {
        if (Build.VERSION.SDK_INT >= 26) {
            PackageManager pm =  pContext.getPackageManager();

            List<ResolveInfo> matches = pm.queryBroadcastReceivers(pEvent, 0);

            if (matches.size() > 0) {
                for (ResolveInfo info : matches) {
                    // Each receiver gets a fresh copy, so setting the component never changes the
                    // caller's intent or the next copy.
                    Intent evExplicit = new Intent(pEvent);
                    ComponentName cn = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);

                    evExplicit.setComponent(cn);

                    pContext.sendBroadcast(evExplicit);
                }
            } else {
                // With no declared match, the implicit send can still reach receivers registered
                // at runtime.
                pContext.sendBroadcast(pEvent);
            }
        } else {
            pContext.sendBroadcast(pEvent);
        }
    }
}
