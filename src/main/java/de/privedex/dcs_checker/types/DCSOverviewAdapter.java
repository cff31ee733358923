/*
 * Keeps one usage row per data column for the overview list and reloads every row from
 * DCSModelOverview whenever the list is told its data changed. Subclasses add rows with addItem
 * and draw them in their own getView.
 */
package de.privedex.dcs_checker.types;

import android.widget.BaseAdapter;

import de.privedex.dcs_checker.models.DCSModelOverview;

public abstract class DCSOverviewAdapter extends BaseAdapter
{
  private final DCSKeyList<DataItem> dataItems = new DCSKeyList<>();
  private final DCSModelOverview model = new DCSModelOverview();

  public static class DataItem
  {
    public DCSModelOverview.ConsumptionRec  data;
    public DCSModelOverview.ConsumptionRec  data_in;
  }

  public DCSOverviewAdapter()
  {
  }

  /**
   * Example: addItem("sms", true) sets up records for columns "sms" and "sms_in"; with pHasIn
   * false, data_in stays null and every later reload skips it.
   */
  public void addItem(String pColumn, boolean pHasIn)
  {
    DataItem dataItem;

    dataItem = new DataItem();
    dataItem.data = new DCSModelOverview.ConsumptionRec(pColumn);
    dataItem.data_in = pHasIn ? new DCSModelOverview.ConsumptionRec(pColumn+"_in") : null;

    dataItems.put(pColumn, dataItem);
  }

  @Override
  public int getCount()
  {
    return(dataItems.size());
  }

  @Override
  public DataItem getItem(int pPosition)
  {
    return(dataItems.getFromPosition(pPosition));
  }

  @Override
  public long getItemId(int pPosition)
  {
    return(pPosition);
  }

  @Override
  public void notifyDataSetChanged()
  {
    // The model is opened once for the whole loop and closed before the base call, so views redraw
    // only after every row holds fresh data.
    model.open();

    for (String key : dataItems.keySet())
    {
      DataItem  rec = dataItems.get(key);
      rec.data = model.getOverviewData(key);
      if(rec.data_in != null)
      {
        rec.data_in = model.getOverviewData(key+"_in");
      }
      dataItems.put(key, rec);
    }
    model.close();

    super.notifyDataSetChanged();
  }
}
