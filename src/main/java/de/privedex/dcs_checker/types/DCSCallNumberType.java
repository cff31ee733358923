/*
 * Classifies a dialled number into one of the DCSConstants CALL_TYPE codes. getType picks the path
 * from the SIM country, and getTypeGerman applies its German prefix rules in a fixed order.
 */
package de.privedex.dcs_checker.types;

import android.util.Log;

import de.privedex.dcs_checker.DCSApplication;
import de.privedex.dcs_checker.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DCSCallNumberType {

	/**
	 * check the number
	 * 
	 * @param pPhoneNumber
	 * @return type of number
	 */
	private static int getTypeGerman(String pPhoneNumber) {
		Matcher hits;
		Pattern rule;
		String mobile;
		int res = DCSConstants.CALL_TYPE_UNKNOWN;

		// check auslands-prefix
		rule = Pattern.compile("^(\\+|00)(?!49)[1-9][0-9]");
		hits = rule.matcher(pPhoneNumber);
		// An international prefix not followed by 49, e.g. "+4312..." or "0033...", is counted as
		// EXTRA before any German rule runs.
		if (hits.find()) {
			Log.i(DCSApplication.getResString(R.string.internal_app_name),
					"Ausland: " + pPhoneNumber);
			res = DCSConstants.CALL_TYPE_EXTRA;
		} else {

			// rest is always german number
			rule = Pattern.compile("^((\\+|00)49)?0?([0-9]*)");
			hits = rule.matcher(pPhoneNumber);
			if (hits.find()) {
				// Group 3 holds the digits after an optional +49 or 0049 and one optional leading
				// 0, and it stops at the first non-digit. For example, "01701234567" gives
				// "1701234567", which the next test marks as mobile.
				mobile = hits.group(3);
				if (mobile.matches("^(1[5-7][0-9]).+")) {
					Log.i(DCSApplication.getResString(R.string.internal_app_name),
							"Mobile: " + mobile);
					res = DCSConstants.CALL_TYPE_MOBILE;
				} else if (mobile
						.matches("^((1[1-3][^0256])|(180[0-9])|(1[89][0-9])|([79]0[0-5])|(31[01])).+")) {
					Log.i(DCSApplication.getResString(R.string.internal_app_name),
							"Sonder: " + mobile);
					res = DCSConstants.CALL_TYPE_EXTRA;
				} else if (mobile.matches("^((0?80[01])|11[0256]).*")) {
					Log.i(DCSApplication.getResString(R.string.internal_app_name),
							"Freecall: " + mobile);
					res = DCSConstants.CALL_TYPE_FREECALL;
				} else {
					Log.i(DCSApplication.getResString(R.string.internal_app_name),
							"Festnetz: " + mobile);
					res = DCSConstants.CALL_TYPE_WIRED;
				}
			} else {
				Log.e(DCSApplication.getResString(R.string.internal_app_name),
						"invalid number???: " + pPhoneNumber);
			}

		}

		return res;
	}

	/**
	 * check number
	 * 
	 * @param pPhoneNumber
	 * @return type of number
	 */
	public static int getType(String pPhoneNumber) {
		DCSLocal l = DCSLocal.getInstance();
		int res;

		// Under any other SIM country, every number is treated as MOBILE.
		if (l.getSimCountry().equals("de"))
			res = getTypeGerman(pPhoneNumber);
		else
			res = DCSConstants.CALL_TYPE_MOBILE;

		return res;
	}
}
