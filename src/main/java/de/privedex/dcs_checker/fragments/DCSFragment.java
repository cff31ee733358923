package de.privedex.dcs_checker.fragments;

import android.content.ContentValues;

/**
 * Interface für DCS Fragmente
 */
public interface DCSFragment {
    /**
     * Implemented by the host activity; DCSBaseListFragment rejects any activity without it on
     * attach.
     */
    interface OnFragmentInteractionListener {
        /**
         * Event für Kommunikation zwischen Fragmenten und Activity.
         * Evtl. nicht so toll, aber einfacher als die Verwendung von granularen Events.
         *
         * Der EVENT Code ist ein Contentvalues Objekt mit Schlüssel
         * COMMAND
         *
         * Weiterhin wird hier der Name des funktionsauslösenden Fragments / Activity mitgeschickt
         *
         * @param pSource Quelle des Events
         * @param pValues Event Parameter als Contentvalues Objekt
         */
        void onFragmentInteraction(String pSource, ContentValues pValues);
    }

    /**
     * Wird aufgerufen, wenn sich der Statuz der Activity geändert hat
     *
     * @param pEventValues Beschreibung des Events und evtl. wichtige Daten
     */
    void onActivityStateChange(ContentValues pEventValues);
}
