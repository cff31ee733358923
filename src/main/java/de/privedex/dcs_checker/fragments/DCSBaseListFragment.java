/*
 * Base list fragment that keeps the host activity as its interaction listener from attach to
 * detach. Subclasses report events through onFragmentInteraction, which tags each event with this
 * fragment's toString as source. The default onActivityStateChange ignores events.
 */
package de.privedex.dcs_checker.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.support.v4.app.ListFragment;

/**
 * Basisklasse für Listfragments
 */
public class DCSBaseListFragment extends ListFragment implements DCSFragment {
    private OnFragmentInteractionListener activityListener;

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity pActivity) throws ClassCastException {
        super.onAttach(pActivity);

        try {
            // A host that does not implement the listener fails here, and the rethrown exception
            // names that activity.
            activityListener = (OnFragmentInteractionListener) pActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(pActivity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activityListener = null;
    }

    /**
     * Between detach and the next attach the listener is null, so events sent then are dropped
     * silently.
     */
    void onFragmentInteraction(ContentValues pValues) {
        if (activityListener != null) {
            activityListener.onFragmentInteraction(this.toString(), pValues);
        }
    }

    @Override
    public void onActivityStateChange(ContentValues pValues) {

    }
}
