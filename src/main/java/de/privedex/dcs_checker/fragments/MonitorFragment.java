/*
 * Abstract container fragment for monitor screens. onCreate first has the subclass read its
 * arguments. onCreateView then inflates the subclass layout, places the subclass's list fragment
 * into R.id.fragMonitorList through the child fragment manager, and either wires or removes the
 * search button as DCSLocal decides. Activity state changes are passed on to every child that
 * implements DCSFragment.
 */
package de.privedex.dcs_checker.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.LinearLayout;

import de.privedex.dcs_checker.R;
import de.privedex.dcs_checker.types.DCSLocal;
import de.privedex.dcs_checker.types.DCSSearchHandler;

import java.util.List;

/**
 * Abstraktes Fragment für Monitorfragmente
 */
public abstract class MonitorFragment extends Fragment implements DCSFragment {
    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        // This runs before onCreateView, so subclass fields from the arguments are set when
        // getFragmentLayout and getListFragment are called.
        setParamsFromArguments();
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer,
                             Bundle pSavedInstanceState) {

        Fragment frag = getListFragment();
        View rootView = pInflater.inflate(getFragmentLayout(), pContainer, false);

        DCSLocal dcsLocal = DCSLocal.getInstance();
        FragmentManager fM = getChildFragmentManager();
        FragmentTransaction fT = fM.beginTransaction();

        // replace rather than add, so a recreated view swaps out the earlier child instead of
        // stacking a second one.
        fT.replace(R.id.fragMonitorList, frag);

        LinearLayout searchContainer = rootView.findViewById(R.id.layoutButtonSearch);

        // A layout without the search container skips this block entirely.
        if (searchContainer != null) {
            if (dcsLocal.showSearchButton()) {
                searchContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View pView) {
                        DCSSearchHandler.execute(pView.getContext());
                    }
                });
            } else {
                ((ViewManager) searchContainer.getParent()).removeView(searchContainer);
            }
        }

        // commit only schedules the transaction, so the child list is not yet attached when the
        // root view is returned.
        fT.commit();

        return rootView;
    }

    abstract public int getFragmentLayout();
    abstract public DCSBaseListFragment getListFragment();
    abstract public void setParamsFromArguments();

    @Override
    public void onActivityStateChange(ContentValues pEventValues) {
        // Statusänderung an alle DCS-Child-Fragmente weiterreichen
        List<Fragment> fList = getChildFragmentManager().getFragments();

        for (Fragment frag : fList) {
            // instanceof is false for null entries and plain fragments, so only DCSFragment
            // children get the event.
            if (frag instanceof DCSFragment) {
                ((DCSFragment) frag).onActivityStateChange(pEventValues);
            }
        }
    }
}
