/*
 * Shows a crash-report dialog whose two radio buttons both close it. One of them first offers the
 * report by mail. The mail is an ACTION_SEND chooser whose body names the Android SDK level, the
 * device model and the app version. It attaches the log file whose path the starting intent
 * carries in the "prmLogFileName" extra, when that path is given.
 */
package de.privedex.dcs_checker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;

public class DCSSendLogActivity extends Activity {
    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A touch outside the dialog does not close it, so the user leaves through one of the two
        // buttons.
        setFinishOnTouchOutside(false);

        setContentView(R.layout.layout_crashreport);

        RadioButton rbtnSendEmail = findViewById(R.id.rbtn_checkCrashEmail);
        RadioButton rbtnCrash = findViewById(R.id.rbtn_checkCrashClose);

        rbtnSendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                sendLogFile();
                // The chooser is started before finishing, so the mail app opens on top while this
                // dialog closes.
                finish();
            }
        });

        rbtnCrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                finish();
            }
        });
    }

    private void sendLogFile() {
        String model;

        // Keeps the maker name from appearing twice: MANUFACTURER "Maker" with MODEL "Maker X1"
        // gives "Maker X1", while MODEL "X1" gives "Maker X1" too.
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
            model = Build.MODEL;
        } else {
            model = Build.MANUFACTURER + " " + Build.MODEL;
        }

        PackageInfo info = null;
        // If the package lookup fails, info stays null and the body shows "(null)" as the app
        // version.
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {}

        Intent selfIntent = getIntent();
        String logFile = selfIntent.getExtras().getString("prmLogFileName");

        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle mail messages.
        mailIntent.setType("message/rfc822");
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{DCSApplication.getResString(R.string.txt_CrashreportMailTo)});
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, DCSApplication.getResString(R.string.app_name) + " - " + DCSApplication.getResString(R.string.txt_CrashreportTitle));
        mailIntent.putExtra(Intent.EXTRA_TEXT, "Android version: " + android.os.Build.VERSION.SDK_INT + "\nDevice: " + model + "\nApp version: " + (info != null ? info.versionName : "(null)") + "\n");

        if ((logFile != null) && (!logFile.isEmpty())){
            mailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + logFile));
        }

        startActivity(Intent.createChooser(mailIntent, DCSApplication.getResString(R.string.txt_CrashreportTitle)));
    }
}
