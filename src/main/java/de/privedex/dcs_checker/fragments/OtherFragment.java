/*
 * Shows the items of an RSS feed whose URL is passed through the fragment arguments. onCreate
 * builds the RSSAdapter and calls refresh. On first view creation the list stays hidden behind the
 * progress indicator until the adapter reports a data change. Tapping an item opens its link in a
 * browser, but only for http or https URLs. State events from the activity are ignored.
 */
package de.privedex.dcs_checker.fragments;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.privedex.dcs_checker.DCSApplication;
import de.privedex.dcs_checker.R;
import de.privedex.dcs_checker.types.DCSRSSAdapter;

public class OtherFragment extends DCSBaseListFragment {
    private RSSAdapter dataAdapter;
    private String rssURL;

    private static final String PARAM_URL = "pURL";

    /**
     * The URL is stored in the arguments because the framework restores arguments when it
     * recreates the fragment.
     */
    public static OtherFragment newInstance(String pURL) {
        OtherFragment fragment = new OtherFragment();
        Bundle args = new Bundle();

        args.putString(PARAM_URL, pURL);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public OtherFragment() {}

    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        // Without arguments rssURL stays null and is handed to the adapter as is.
        if (getArguments() != null) {
            rssURL = getArguments().getString(PARAM_URL);
        }

        dataAdapter = new RSSAdapter(rssURL);
        dataAdapter.refresh();

        setListAdapter(dataAdapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dataAdapter = null;
    }

    @Override
    public void onViewCreated(View pView, Bundle pSavedInstanceState) {
        super.onViewCreated(pView, pSavedInstanceState);

        // Only on first creation is the list hidden; after a restore it is shown at once.
        if (pSavedInstanceState == null) {
            setListShown(false);

            dataAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();

                    // Data can arrive after the view is destroyed, and setListShown needs a view,
                    // so it is skipped then.
                    if (getView() != null) {
                        setListShown(true);
                    }
                }
            });
        }

    }

    @Override
    public void onListItemClick(ListView pList, View pView, int pPosition, long pId) {
        super.onListItemClick(pList, pView, pPosition, pId);

        // Gibt es etwas zu verlinken?
        DCSRSSAdapter.FeedItemData record = dataAdapter.getItem(pPosition);

        // Anything that is not an absolute http or https link, such as an empty or relative URL,
        // is ignored.
        if ((record.itemUrl != null) && !record.itemUrl.isEmpty() && (record.itemUrl.startsWith("http://") || record.itemUrl.startsWith("https://"))) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(record.itemUrl));

                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                // No app handles ACTION_VIEW for this URI, so a toast is shown instead of a crash.
                Toast.makeText(DCSApplication.getAppContext(), getString(R.string.msg_BrowserNotFound), Toast.LENGTH_LONG).show();
            }
        }
    }

    private final class RSSAdapter extends DCSRSSAdapter {
        private final LayoutInflater inflater;

        public RSSAdapter(String pUrl) {
            super(pUrl);

            this.inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
            viewHolder mViewHolder;
            FeedItemData record = getItem(pPosition);

            // New rows are inflated and their views cached in a holder on the tag; recycled rows
            // reuse that holder.
            if (pConvertView == null) {
                mViewHolder = new viewHolder();

                // Layout für einen Eintrag besorgen
                pConvertView = inflater.inflate(R.layout.layout_rssnews, pParent, false);

                mViewHolder.rssTitle = pConvertView.findViewById(R.id.rssnewsTitle);
                mViewHolder.rssContent = pConvertView.findViewById(R.id.rssnewsContent);
                // LinkMovementMethod makes links inside the HTML text clickable.
                mViewHolder.rssContent.setMovementMethod(LinkMovementMethod.getInstance());

                pConvertView.setTag(mViewHolder);
            } else {
                mViewHolder = (viewHolder) pConvertView.getTag();
            }

            mViewHolder.rssTitle.setText(record.itemTitle);

            // Passing no image getter and no tag handler means images in the HTML are not fetched
            // and unknown tags are skipped.
            mViewHolder.rssContent.setText(Html.fromHtml(record.itemText, null, null));

            return pConvertView;
        }

        class viewHolder {
            TextView rssTitle;
            TextView rssContent;
        }
    }

    @Override
    public void onActivityStateChange(ContentValues pEventValues) {
    }
}
