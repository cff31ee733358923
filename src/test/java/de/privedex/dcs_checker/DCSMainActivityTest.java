package de.privedex.dcs_checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import android.widget.ImageView;
import android.widget.TextView;

import de.privedex.dcs_checker.fragments.PrognoseFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DCSMainActivityTest {
    @Before
    public void setUp() throws Exception {
        AppHost.device("de");
        AppHost.service();
    }

    @Test
    public void launcherShowsThreeTabsAndPrognosisRows() {
        DCSMainActivity activity = AppHost.launch().get();
        ActionBar bar = activity.getSupportActionBar();

        assertEquals(3, bar.getTabCount());
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            titles.append(((TextView) bar.getTabAt(i).getCustomView().findViewById(R.id.txtNavTabIcon)).getText()).append(' ');
            assertNotNull(((ImageView) bar.getTabAt(i).getCustomView().findViewById(R.id.imageNavTabIcon)).getDrawable());
        }
        assertEquals("Prognose Übersicht Mehr ", titles.toString());

        PrognoseFragment prognose = AppHost.page(activity, PrognoseFragment.class);
        assertEquals("Daten|Telefonie|SMS", AppHost.texts(prognose.getListView(), R.id.progItemIName));
    }
}
