package de.privedex.dcs_checker.types;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import de.privedex.dcs_checker.DCSApplication;
import de.privedex.dcs_checker.R;
import de.privedex.dcs_checker.models.DCSModel;
import de.privedex.dcs_checker.models.DCSModelCollectData;
import de.privedex.dcs_checker.models.DCSModelPrognose;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Handles the tariff search on the Web.
 * <p/>
 * Search data will be built up and passed as URL so that at the Web side the DCS search can be done.
 */

public class DCSSearchHandler implements DCSModel.DCSModelListener {
    /// version of the search data format
    private static String searchVersion = "1.0";

    /// instance of this model
    private static DCSSearchHandler instance = getInstance();

    /// cached prognose data
    private static SearchData prognoseData = null;


    /// private ctor
    private DCSSearchHandler() {
    }

    /**
     * Get (create) the instance of this model
     *
     * @return instance of this model
     */
    public static DCSSearchHandler getInstance() {
        /// create instance only on first access
        if (instance == null) {
            // Created only once, so the listener is registered only once. The static field
            // initializer calls this at class load, so registration happens as soon as the class
            // is first used.
            instance = new DCSSearchHandler();
            /// intercept any internal data change to reset cached data
            DCSModelCollectData.registerListener(instance);
        }
        return instance;
    }

    /**
     * Get the prognose data
     *
     * @return prognose data ready to send
     */
    public static SearchData getPrognoseData() {
        // The cached record is cleared by onModelDataChange and rebuilt here on the next call. If
        // the model fails to open, an all-zero record is cached until the next data change.
        if (prognoseData == null) {
            // These keys must match the branches in SearchData.set, because unknown keys are
            // silently ignored there.
            String[] kind = {"inet", "sms", "call", "mobile", "wired", "extra"};

            prognoseData = new SearchData();
            DCSModelPrognose mdl = new DCSModelPrognose();
            if (mdl.open()) {
                for (String k : kind) {
                    DCSModelPrognose.PrognoseRec prognoseRec = mdl.getPrognoseData(k);
                    // Each kind fills exactly one field, so the record ends up complete after the
                    // six iterations.
                    prognoseData.set(k, prognoseRec.progValue);
                }
                mdl.close();
            }
        }
        return prognoseData;
    }

    /**
     * Convert a binary array to an hex-string.
     *
     * A string is returned in the range 00..FF for every byte
     *
     * @param data binary data to convert
     * @return special formatted string
     */
    private static String bin2hex(byte[] data) {
        /// use BigInteger to convert to hex in a fixed format and byte length
        return String.format("%0"+(data.length*2)+"X", new BigInteger(1, data));
    }

    /**
     * Get the signature for given data, constant seed and version/timeStamp
     *
     * @param timeStamp time mark of current run
     * @param data search data record prepared for search
     * @return signature string
     */
    public static String dataSignum(long timeStamp, SearchData data) {
        // The hash input order is version, timestamp, data string, then the constant seed. The
        // receiver must concatenate the same values in the same order to recompute the signature.
        String signInput = searchVersion+Long.toString(timeStamp)+data.toString()+ "YOUR_SEARCH_SEED";
        String signature;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            // getBytes uses the platform default charset, so any non-ASCII character in the input
            // changes the digest per device charset.
            signature = bin2hex(digest.digest((signInput.getBytes())));
        } catch(NoSuchAlgorithmException ex) {
            Log.e(DCSApplication.getResString(R.string.internal_app_name), "SHA-256 digest not supported", ex);
            // This fallback is not hex and has a different shape. SearchData.hashCode is the
            // Object identity hash, so it depends on the instance, not on the field values.
            signature = Long.toString(timeStamp)+"x"+Integer.toString(data.hashCode());
        }
        return signature;
    }

    /**
     * Execute tariff search on the Web
     *
     * The context is used to show the choice dialog and to start the external app.
     *
     * @param context context of the parent view
     */
    public static void execute(Context context) {
        /// prepare timeStamp/validationData for this send request
        Calendar timeStamp = Calendar.getInstance();
        /// prepare search data sent to the server
        SearchData data = getPrognoseData();

        /// validate send request
        String signum=dataSignum(timeStamp.getTimeInMillis(), data);

        // The t value must be the same millis value that was passed to dataSignum, or s cannot be
        // recomputed from d, t and v. For example d looks like "120:0:35:0:0:4".
        final String dataStr = "s="+signum+
                "&"+"d="+data.toString()+
                "&"+"t="+Long.toString(timeStamp.getTimeInMillis())+
                "&"+"tz="+timeStamp.getTimeZone().getDisplayName(timeStamp.getTimeZone().inDaylightTime(timeStamp.getTime()), TimeZone.SHORT, Locale.getDefault())+
                "&"+"v="+searchVersion+
                "&"+"l="+Locale.getDefault().toString();
        // This logs the full request, including the signature.
        Log.i(DCSApplication.getResString(R.string.internal_app_name), "DCSSearchHandler.execute("+dataStr+")");

        // This final copy lets the anonymous listeners below reach the context.
        final Context dlgContext = context;
        // onCreate runs when the dialog is first shown, so the layout and the listeners are set up
        // at dlg.show().
        Dialog dlg = new Dialog(context) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.layout_search_choose);
                this.setTitle(R.string.txt_TarifSearch);

                // These lookups only succeed after setContentView, because before that the views
                // do not exist in the dialog.
                RadioButton rbtnSendEmail = (RadioButton)findViewById(R.id.rbtn_sendemail);
                RadioButton rbtnCheckOnline = (RadioButton)findViewById(R.id.rbtn_checkonline);

                rbtnSendEmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        /// prepare mail data for external mail app
                        final String putUrl = DCSConstants.PROGNOSE_SEARCH_URL+(DCSConstants.PROGNOSE_SEARCH_URL.contains("?") ? "&" : "?")+
                                dataStr;

                        /// prepare mail to use an external app
                        Intent itSend = new Intent(Intent.ACTION_SEND);
                        // The rfc822 type limits the chooser to email clients.
                        itSend.setType("message/rfc822");
                        // An empty recipient list leaves the address for the user to fill in.
                        itSend.putExtra(Intent.EXTRA_EMAIL, new String[] {});
                        itSend.putExtra(Intent.EXTRA_SUBJECT, DCSApplication.getResString(R.string.app_name)+
                                " - "+DCSApplication.getResString(R.string.txt_TarifSearch));
                        // The URL is passed as a format argument of the localized text, not
                        // appended to it.
                        itSend.putExtra(Intent.EXTRA_TEXT, DCSApplication.getResString(R.string.txt_chooseEmailText, Uri.parse(putUrl))+"\n"+
                                "--\n"+
                                DCSApplication.getResString(R.string.txt_impressum)+"\n"+
                                "--\n"+
                                DCSApplication.getResString(R.string.txt_impressum_www2)+"\n"+
                                DCSApplication.getResString(R.string.txt_impressum_email)+"\n"+
                                DCSApplication.getResString(R.string.txt_impressum_phone)+"\n"+
                                "--\n"+
                                DCSApplication.getResString(R.string.txt_impressum_phone_ex));
                        Log.i(DCSApplication.getResString(R.string.internal_app_name),
                                "DCSSearchHandler.send email("+itSend.getStringExtra(Intent.EXTRA_TEXT)+")");
                        try {
                            // The chooser throws ActivityNotFoundException when no app handles the
                            // intent.
                            dlgContext.startActivity(Intent.createChooser(itSend,
                                    DCSApplication.getResString(R.string.txt_chooseEmail)));
                        } catch(ActivityNotFoundException ex) {
                            // The application context is used because the dialog is dismissed
                            // right after.
                            Toast.makeText(DCSApplication.getAppContext(), DCSApplication.getResString(R.string.msg_EMailClientNotFound), Toast.LENGTH_LONG).show();
                        }
                        // The dialog is dismissed whether or not an app was started.
                        dismiss();
                    }
                });
                rbtnCheckOnline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        /// prepare put data for external web browser
                        final String putUrl = DCSConstants.PROGNOSE_SEARCH_URL+(DCSConstants.PROGNOSE_SEARCH_URL.contains("?") ? "&" : "?")+
                                dataStr;

                        /// prepare personal put url to send or open via available app(s)
                        Intent itBrowse = new Intent(Intent.ACTION_VIEW, Uri.parse(putUrl));
                        try {
                            // ACTION_VIEW on an http(s) URI opens the default browser or asks the
                            // user to pick one.
                            dlgContext.startActivity(itBrowse);
                        } catch(ActivityNotFoundException ex) {
                            Toast.makeText(DCSApplication.getAppContext(),
                                    DCSApplication.getResString(R.string.msg_BrowserNotFound), Toast.LENGTH_LONG).show();
                        }
                        dismiss();
                    }
                });
            }
        };
        dlg.show();
    }

    /**
     * Internal data change event handler
     *
     * If data is changed by this model or external models reset cached data to collect again.
     *
     * @param values changed values parsed from input
     */
    @Override
    public void onModelDataChange(ContentValues values) {
        // The next getPrognoseData call rebuilds the record from the prognose model.
        prognoseData = null;
    }

    /**
     * Search/prognose data to send (and verify)
     */
    private static class SearchData {
        /**
         * The field order is fixed by toString, which feeds the signature.
         */
        public long inet;
        public long sms;
        public long call;
        public long mobile;
        public long wired;
        public long extra;

        SearchData() {
            inet = 0;
            sms = 0;
            call = 0;
            mobile = 0;
            wired = 0;
            extra = 0;
        }

        /**
         * Set a field of search data
         *
         * @param key field key of the data to set
         * @param value value of the data to set
         */
        public void set(String key, long value) {
            // A null key throws NullPointerException, and a key that matches none of the branches
            // leaves the record unchanged.
            if (key.equals("inet")) {
                inet = value;
            } else if (key.equals("sms")) {
                sms = value;
            } else if (key.equals("call")) {
                call = value;
            } else if (key.equals("mobile")) {
                mobile = value;
            } else if (key.equals("wired")) {
                wired = value;
            } else if (key.equals("extra")) {
                extra = value;
            }
        }

        /**
         * Get a copy of all data as formatted string
         *
         * @return all data as formatted string
         */
        @Override
        public String toString() {
            // Changing the separator or the order changes both the d parameter and every
            // signature. All zero values give "0:0:0:0:0:0".
            return Long.toString(inet) + ":" +
                          Long.toString(sms) + ":" +
                          Long.toString(call) + ":" +
                          Long.toString(mobile) + ":" +
                          Long.toString(wired) + ":" +
                          Long.toString(extra);
        }

        /**
         * Get the hash code of this search data record
         *
         * @return hash code representing this search (prognose) data record
         */
        @Override
        public int hashCode() {
            // This returns the identity hash, so two records with equal fields generally differ.
            return super.hashCode();
        }
    }
}
