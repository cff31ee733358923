/*
 * Caches the SIM country ISO code, lowercased, in a lazily created singleton and answers
 * per-country rules from it. With "de", incoming SMS and calls are not counted and the search
 * button is shown; outgoing SMS and calls are always counted.
 */
package de.privedex.dcs_checker.types;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import de.privedex.dcs_checker.DCSApplication;
import de.privedex.dcs_checker.R;

import java.util.Arrays;

public class DCSLocal {
	/**
	 * Initialising the field through getInstance builds the object at class load, so the
	 * application context must already exist by then.
	 */
	private static DCSLocal instance = getInstance();

	private String simCountry;

	private DCSLocal() {
		TelephonyManager tm = (TelephonyManager) DCSApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Lowercasing lets the checks match "de" whatever case the telephony service reports.
		simCountry = tm.getSimCountryIso().toLowerCase();
		Log.i(DCSApplication.getResString(R.string.internal_app_name), "DCSLocal: simCountry is " + simCountry);
	}

	/**
	 * 
	 * @return
	 */
	public static DCSLocal getInstance() {
		if (instance == null) {
			instance = new DCSLocal();
		}
		return instance;
	}

	/**
	 * 
	 * @return
	 */
	public boolean countOutgoingSMS() {
		return true;
	}

	/**
	 * 
	 * @return
	 */
	public boolean countIncommingSMS() {
		String[] never = {"de"};

		return !Arrays.asList(never).contains(simCountry);
	}

	/**
	 * 
	 * @return
	 */
	public boolean countOutgoingCall() {
		return true;
	}

	/**
	 * 
	 * @return
	 */
	public boolean countIncommingCall() {
		String[] never = {"de"};

		return !Arrays.asList(never).contains(simCountry);
	}

	/**
	 * 
	 * @return
	 */
	public boolean showSearchButton() {
		String[] exists = {"de"};

		return Arrays.asList(exists).contains(simCountry);
	}

	/**
	 * 
	 * @return
	 */
	public String getSimCountry() {
		return simCountry;
	}
}
