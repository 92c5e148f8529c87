/*
 * Shows the damaged-catalog layout with one button. Tapping it logs a click event under the drawer
 * category, then asks the hosting activity to download the catalog again, passing true. The cast
 * at the tap requires the host to be a StructuredCatalogActivity.
 */
package com.meldaro.kids.journal.catalog.error;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.analytics.Analytics;
import com.meldaro.kids.journal.catalog.StructuredCatalogActivity;
import com.meldaro.kids.journal.utils.AppUtils;

public class CatalogErrorFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.damaged_catalog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.damaged_catalog_view_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // getActivity returns null once the fragment is detached; a tap then neither logs
                // nor starts a download.
                StructuredCatalogActivity activity = (StructuredCatalogActivity) getActivity();
                if (activity != null) {
                    AppUtils.trackEvent(activity, Analytics.EVENT_CLICK, Analytics.CATEGORY_DRAWER, Analytics.ACTION_DRAWER_CATALOG_ERROR_DOWNLOAD);
                    activity.downloadCatalog(true);
                }
            }
        });

    }
}
