/*
 * Supplies the main screen's pager with four pages and, for each position, a title string, an icon
 * resource and a page fragment. Each page is a MonitorFragment subclass nested here that names its
 * layout and builds its inner list fragment through getListFragment. Pages are made by static
 * newInstance factories that attach an arguments Bundle, so settings travel in the arguments
 * rather than in constructors. Only the news page puts anything into its Bundle: the feed URL.
 */
package de.privedex.dcs_checker.types;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.privedex.dcs_checker.DCSApplication;
import de.privedex.dcs_checker.R;
import de.privedex.dcs_checker.fragments.DCSBaseListFragment;
import de.privedex.dcs_checker.fragments.LastDaysFragment;
import de.privedex.dcs_checker.fragments.MonitorFragment;
import de.privedex.dcs_checker.fragments.OtherFragment;
import de.privedex.dcs_checker.fragments.OverviewFragment;
import de.privedex.dcs_checker.fragments.PrognoseFragment;

/**
 * Pager for four monitor pages. Positions 0 to 3 map to prognose, overview, other and last days, in
 * the same order in getPageTitle, getItem and getPageIcon.
 */
public class DCSMainPageAdapter extends FragmentPagerAdapter
{
  /**
   * FragmentPagerAdapter detaches pages that scroll away rather than destroying them, so all four
   * fragments stay in this manager once created.
   */
  public DCSMainPageAdapter(FragmentManager pFragMan)
  {
    super(pFragMan);
  }

  @Override
  public CharSequence getPageTitle(int pPos)
  {
    CharSequence  resString;

    switch (pPos)
    {
      case 0  : resString = DCSApplication.getResString(R.string.app_TitlePage0);
                break;
      case 1  : resString = DCSApplication.getResString(R.string.app_TitlePage1);
                break;
      case 2  : resString = DCSApplication.getResString(R.string.app_TitlePage2);
                break;
      case 3  : resString = DCSApplication.getResString(R.string.app_TitlePage3);
                break;
      // Positions outside 0 to 3 fall back to the base class title.
      default : resString = super.getPageTitle(pPos);
    }
    return(resString);
  }

  /**
   * FragmentPagerAdapter calls this only when the manager has no fragment for the position yet, so
   * a page is built once and then reused instead of on every swipe.
   */
  @Override
  public Fragment getItem(int pPos)
  {
    // Stays null for positions outside 0 to 3. getCount keeps the pager inside that range.
    MonitorFragment monFrag = null;
    switch (pPos)
    {
      case 0  : monFrag = MonPrognose.newInstance();
                break;
      case 1  : monFrag = MonOverview.newInstance();
                break;
      case 2  : monFrag = MonOther.newInstance(DCSConstants.RSS_NEWS_URL);
                break;
      case 3  : monFrag = MonLastDays.newInstance();
                break;
    }
    return(monFrag);
  }

  @Override
  public int getCount()
  {
    // Must match the four cases in getItem, getPageTitle and getPageIcon; a larger count would let
    // getItem hand back null.
    return(4);
  }

  /**
   * Returns the drawable resource id for the tab at pPos, or 0 outside 0 to 3; 0 is never a valid
   * resource id, so a caller can test for it.
   */
  public int getPageIcon(int pPos)
  {
    int   iconId;

    switch (pPos)
    {
      case 0  : iconId = R.drawable.prognose;
                break;
      case 1  : iconId = R.drawable.calendar;
                break;
      case 2  : iconId = R.drawable.more;
                break;
      case 3  : iconId = R.drawable.lastdays;
                break;
      default : iconId = 0;
    }

    return(iconId);
  }

  public static class MonPrognose extends MonitorFragment
  {
		/**
		 * Android re-creates fragments through a public no-argument constructor and restores their
		 * arguments, so each page has one and keeps any settings in the Bundle.
		 */
		public MonPrognose()
    {
    }

    public static MonPrognose newInstance()
    {
      MonPrognose frag = new MonPrognose();
      // An empty Bundle still makes getArguments non-null for this page.
      Bundle args = new Bundle();

      frag.setArguments(args);
      return(frag);
    }

    @Override
    public void setParamsFromArguments()
    {
    }

    @Override
    public DCSBaseListFragment getListFragment()
    {
      return(PrognoseFragment.newInstance());
    }

    @Override
    public int getFragmentLayout()
    {
      return(R.layout.fragment_monitor_prognose);
    }
  }

  public static class MonOverview extends MonitorFragment
  {
		public MonOverview()
    {
    }

    public static MonOverview newInstance()
    {
      MonOverview frag = new MonOverview();
      Bundle args = new Bundle();

      frag.setArguments(args);
      return(frag);
    }

    @Override
    public void setParamsFromArguments()
    {
    }

    @Override
    public DCSBaseListFragment getListFragment()
    {
      return(OverviewFragment.newInstance());
    }

    @Override
    public int getFragmentLayout()
    {
      return(R.layout.fragment_monitor_overview);
    }
  }

  public static class MonLastDays extends MonitorFragment
  {
		public MonLastDays()
    {
    }

    public static MonLastDays newInstance()
    {
      MonLastDays frag = new MonLastDays();
      Bundle args = new Bundle();

      frag.setArguments(args);
      return(frag);
    }

    @Override
    public void setParamsFromArguments()
    {
    }

    @Override
    public DCSBaseListFragment getListFragment()
    {
      // Builds its list with the constructor, unlike the other pages, which use newInstance
      // factories.
      return(new LastDaysFragment());
    }

    @Override
    public int getFragmentLayout()
    {
      // Uses the same layout resource as MonOther.
      return(R.layout.fragment_monitor_other);
    }
  }

  public static class MonOther extends MonitorFragment
  {
    /**
     * Key used both when storing the URL in newInstance and when reading it back.
     */
    private static final String PARAM_URL = "pUrl";
    private String rssURL;

    public MonOther()
    {
    }

    public static MonOther newInstance(String pUrl)
    {
      MonOther frag = new MonOther();

      Bundle args = new Bundle();
      args.putString(PARAM_URL, pUrl);
      frag.setArguments(args);
      return(frag);
    }

    @Override
    public void setParamsFromArguments()
    {
      // Arguments are null when the fragment was made by a plain constructor call; rssURL then
      // stays null.
      if(getArguments() != null)
      {
        rssURL = getArguments().getString(PARAM_URL);
      }
    }

    @Override
    public DCSBaseListFragment getListFragment()
    {
      // Hands over whatever rssURL holds, so setParamsFromArguments has to run before this;
      // otherwise OtherFragment gets null.
      return(OtherFragment.newInstance(rssURL));
    }

    @Override
    public int getFragmentLayout()
    {
      return(R.layout.fragment_monitor_other);
    }
  }
}
