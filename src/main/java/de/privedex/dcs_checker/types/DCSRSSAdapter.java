/*
 * Loads an RSS feed into a list adapter. refresh starts a background task that gets the feed
 * bytes, parses item elements into title, link and text records, then on the UI thread adds them
 * to the list and notifies observers. The bytes come from a file in the app's cache directory
 * while that file is younger than RSS_CACHE_TIME hours, or whenever no network is up; otherwise
 * they are downloaded and saved there first. Errors are only logged, so a failed refresh adds just
 * the items completed before the error. Subclasses supply getView.
 */
package de.privedex.dcs_checker.types;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.BaseAdapter;

import de.privedex.dcs_checker.DCSApplication;
import de.privedex.dcs_checker.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class DCSRSSAdapter extends BaseAdapter
{
  /**
   * Each field stays null until text for its tag is seen; the publication date is not stored at
   * all.
   */
  public class FeedItemData
  {
    public String itemText;
    public String itemTitle;
    public String itemUrl;
  }

  private enum RSSXMLTag
  { TITLE, DATE, LINK, CONTENT, GUID, IGNORETAG
  }

  /**
   * Changed only in onPostExecute on the UI thread, and read by the list through getCount and
   * getItem.
   */
  private final ArrayList<FeedItemData> listData = new ArrayList <FeedItemData>();
  private final String rssURL;

  public DCSRSSAdapter(String pUrl)
  {
    rssURL = pUrl;
  }

  public void refresh()
  {
    // Each call starts a new task whose items are added to those already in listData; nothing in
    // this class clears the list.
    new HTTPDownloadTask().execute(rssURL);
  }

  @Override
  public int getCount()
  {
    return(listData.size());
  }

  @Override
  public FeedItemData getItem(int pPosition)
  {
    return(listData.get(pPosition));
  }

  @Override
  public long getItemId(int pPosition)
  {
    return(pPosition);
  }

  private class HTTPDownloadTask extends AsyncTask<String, Integer, ArrayList<FeedItemData>>
  {
    /**
     * Kept across parser events so a text event knows which tag it belongs to; set to IGNORETAG at
     * each item start, so the switch below never gets null inside an item.
     */
    private  RSSXMLTag currentTag;

    @Override
    protected ArrayList<FeedItemData> doInBackground(String... pParam)
    {
      String                        rssUrlStr = pParam[0];
      ArrayList <FeedItemData>      resList = new ArrayList <FeedItemData>();
      FeedItemData                  dataItem = null;
      URL                           rssURL;
      XmlPullParser                 xpp;
      XmlPullParserFactory          xmlFactory;
      InputStream                   inStream = null;

      try
      {
        rssURL = new URL(rssUrlStr);
        inStream = getCachedStream(rssURL);

        xmlFactory = XmlPullParserFactory.newInstance();
        // With namespaces on, getName returns the local name without any prefix, and that is what
        // the comparisons below match.
        xmlFactory.setNamespaceAware(true);
        xpp = xmlFactory.newPullParser();
        // A null encoding lets the parser take it from the XML declaration.
        xpp.setInput(inStream,  null);

        int eventType = xpp.getEventType();
        while(eventType != XmlPullParser.END_DOCUMENT)
        {
          if(eventType == XmlPullParser.START_TAG)
          {
            if(xpp.getName().equals("item"))
            {
              // Text met before the first item, such as the channel's own title, is dropped
              // because dataItem is still null then.
              dataItem = new FeedItemData();
              currentTag = RSSXMLTag.IGNORETAG;
            }
            else if(xpp.getName().equals("title"))
            {
              currentTag = RSSXMLTag.TITLE;
            }
            else if(xpp.getName().equals("link"))
            {
              currentTag = RSSXMLTag.LINK;
            }
            else if(xpp.getName().equals("pubDate"))
            {
              currentTag = RSSXMLTag.DATE;
            }
            else if(xpp.getName().equals("description"))
            {
              currentTag = RSSXMLTag.CONTENT;
            }
          }
          else if(eventType == XmlPullParser.END_TAG)
          {
            if(xpp.getName().equals("item"))
            {
              if(dataItem != null)
              {
                resList.add(dataItem);
              }
            }
            else
            {
              // Closing any other tag ends capture, so text following a nested element inside a
              // title or description is skipped.
              currentTag = RSSXMLTag.IGNORETAG;
            }
          }
          else if(eventType == XmlPullParser.TEXT)
          {
            // Whitespace between tags trims to empty and is skipped by the length test.
            String  content = xpp.getText().trim();

            if(dataItem != null && content.length() != 0)
            {
              switch (currentTag)
              {
                // A tag's text can come in several TEXT events; the trimmed pieces are joined, so
                // "Foo " and " Bar" become "FooBar".
                case TITLE   : if(dataItem.itemTitle != null)
                                 content = dataItem.itemTitle+content;
                               dataItem.itemTitle = content;
                               break;
                case LINK    : if(dataItem.itemUrl != null)
                                 content = dataItem.itemUrl+content;
                               dataItem.itemUrl = content;
                               break;
                case CONTENT : if(dataItem.itemText != null)
                                 content = dataItem.itemText+content;
                               dataItem.itemText = content;
                               break;
                case DATE    :
                case IGNORETAG:break;
              }
            }
          }
          eventType = xpp.next();
        }
      }
      catch (MalformedURLException mue)
      {
        Log.d(DCSApplication.getResString(R.string.internal_app_name), "HTTPDownloadTask: malformed URL("+rssUrlStr+")", mue);
      }
      catch (ProtocolException pe)
      {
        Log.d(DCSApplication.getResString(R.string.internal_app_name), "HTTPDownloadTask: unsupported Protocol("+rssUrlStr+")", pe);
      }
      catch (UnsupportedEncodingException uee)
      {
        Log.d(DCSApplication.getResString(R.string.internal_app_name), "HTTPDownloadTask: unsupported encoding(UTF-8)", uee);
      }
      catch (IOException ioe)
      {
        Log.d(DCSApplication.getResString(R.string.internal_app_name), "HTTPDownloadTask: IO-error", ioe);
      }
      catch (XmlPullParserException xpe)
      {
        Log.d(DCSApplication.getResString(R.string.internal_app_name), "HTTPDownloadTask: xml-parse-error", xpe);
      }
      finally
      {
        // The cache file or the connection is released after every refresh, read or failed.
        try
        {
          if(inStream != null)
            inStream.close();
        }
        catch (IOException ioe)
        {
          Log.d(DCSApplication.getResString(R.string.internal_app_name), "HTTPDownloadTask: IO-error on close", ioe);
        }
      }
      // After a caught error this still holds every item whose end tag was reached before the
      // failure.
      return(resList);
    }

    private boolean isNetworkAvailable()
    {
      // A network that is still connecting counts as available; getActiveNetworkInfo returns null
      // when there is no default network.
      boolean           isConnected = false;
      ConnectivityManager conMngr = (ConnectivityManager) DCSApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo       netInfo = conMngr.getActiveNetworkInfo();

      if (netInfo != null && netInfo.isConnectedOrConnecting())
      {
        isConnected = true;
      }
      return(isConnected);
    }

    /**
     * The returned stream is closed by the caller, in doInBackground's finally block.
     */
    protected InputStream getCachedStream(URL pURL) throws IOException
    {
      Calendar          cal = Calendar.getInstance();
      File              cacheDir;
      File              cacheFile;
      InputStream       resStream;

      cacheDir = DCSApplication.getAppContext().getExternalCacheDir();
      // The external cache directory is null when shared storage is unavailable, so the internal
      // cache directory is used instead.
      if(cacheDir == null)
      {
        cacheDir = DCSApplication.getAppContext().getCacheDir();
      }
      // The name joins the host with the URL's path and query, slashes turned into dots: host h
      // with path /a/b.xml gives h.a.b.xml.
      cacheFile = new File(cacheDir, pURL.getHost()+pURL.getFile().replace("/", "."));
      // cal now marks the oldest modification time still fresh: the current time minus
      // RSS_CACHE_TIME hours.
      cal.add(Calendar.HOUR, -DCSConstants.RSS_CACHE_TIME);

      // A stale file is still read when offline; with no file and no network, the connection
      // attempt below throws IOException, which doInBackground logs.
      if (cacheFile.exists() && cacheFile.canRead() && (cacheFile.lastModified() > cal.getTimeInMillis() || !isNetworkAvailable()))
      {
        Log.i(DCSApplication.getResString(R.string.internal_app_name), "DCSRSSAdapter: read "+cacheFile+" from cache");
        resStream = new FileInputStream(cacheFile);
      }
      else
      {
        HttpURLConnection con;

        con = (HttpURLConnection) pURL.openConnection();
        // Both timeouts are in milliseconds; running past one throws an IOException subclass.
        con.setReadTimeout(DCSConstants.RSS_READTIMEOUT);
        con.setConnectTimeout(DCSConstants.RSS_CONNECTIMEOUT);
        con.setRequestMethod("GET");
        con.setDoInput(true);
        con.connect();
        resStream = con.getInputStream();
        // createNewFile is true only when it made the file, otherwise the existing file must be
        // writable; if neither holds, the raw network stream is returned and nothing is cached.
        if (cacheFile.createNewFile() || cacheFile.canWrite())
        {
          BufferedInputStream inStream;
          BufferedOutputStream  outStream;
          int   byteRead = 0;
          byte  databuff[] = new byte[1024];

          inStream = new BufferedInputStream(resStream);
          outStream = new BufferedOutputStream(new FileOutputStream(cacheFile));
          try
          {
            // read returns -1 at end of stream; each pass writes only the bytes actually read, at
            // most 1024.
            while((byteRead = inStream.read(databuff, 0, 1024)) > -1)
            {
              outStream.write(databuff,0,byteRead);
            }
          }
          catch (IOException e)
          {
            // A copy cut short is no cache: the next refresh asks the network again.
            cacheFile.delete();
            throw e;
          }
          finally
          {
            outStream.close();
            // Closing the buffered input also closes the connection stream it wraps.
            inStream.close();
          }

          // The parser reads the saved copy, since the network stream has already been consumed by
          // the copy.
          resStream = new FileInputStream(cacheFile);
        }
      }
      return(resStream);
    }

    @Override
    protected void onPostExecute(ArrayList<FeedItemData> pResult)
    {
      // onPostExecute runs on the UI thread, so listData is only changed from there.
      for (FeedItemData item : pResult)
      {
        listData.add(item);
      }
      notifyDataSetChanged();
    }
  }
}
