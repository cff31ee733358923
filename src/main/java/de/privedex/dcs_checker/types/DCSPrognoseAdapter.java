/*
 * Holds prognose rows, one per data column plus an optional "_in" partner, and refetches all of
 * them from DCSModelPrognose in notifyDataSetChanged before the list redraws. Rows are added with
 * addItem; subclasses supply getView.
 */
package de.privedex.dcs_checker.types;

import android.widget.BaseAdapter;

import de.privedex.dcs_checker.models.DCSModelPrognose;

public abstract class DCSPrognoseAdapter extends BaseAdapter
{
  private final DCSKeyList<DCSPrognoseAdapter.DataItem> dataItems = new DCSKeyList<>();
  private final DCSModelPrognose model = new DCSModelPrognose();

  public static class DataItem
  {
    public DCSModelPrognose.PrognoseRec data;
    public DCSModelPrognose.PrognoseRec data_in;
  }

  public DCSPrognoseAdapter()
  {
  }

  public void addItem(String pColumn, boolean pHasIn)
  {
    DCSPrognoseAdapter.DataItem dataItem;

    dataItem = new DCSPrognoseAdapter.DataItem();
    dataItem.data = new DCSModelPrognose.PrognoseRec(pColumn);
    // A non-null data_in marks a column added with pHasIn true; the reload below fills only those
    // marked entries, so the "_in" query runs just for them.
    dataItem.data_in = pHasIn ? new DCSModelPrognose.PrognoseRec(pColumn+"_in") : null;

    dataItems.put(pColumn, dataItem);
  }

  @Override
  public int getCount()
  {
    return(dataItems.size());
  }

  @Override
  public DCSPrognoseAdapter.DataItem getItem(int pPosition)
  {
    return(dataItems.getFromPosition(pPosition));
  }

  @Override
  public long getItemId(int pPosition)
  {
    // Ids are plain positions, so they follow the current order of the rows and are not tied to a
    // column.
    return(pPosition);
  }

  @Override
  public void notifyDataSetChanged()
  {
    model.open();

    for (String key : dataItems.keySet())
    {
      DCSPrognoseAdapter.DataItem rec = dataItems.get(key);
      rec.data = model.getPrognoseData(key);
      if(rec.data_in != null)
      {
        rec.data_in = model.getPrognoseData(key+"_in");
      }
      dataItems.put(key, rec);
    }
    model.close();

    super.notifyDataSetChanged();
  }
}
