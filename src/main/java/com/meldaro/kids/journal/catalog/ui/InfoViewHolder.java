/*
 * Looks up an inflated catalog item's views once by id so InfoToHolderLoader can bind them; a view
 * id missing from the layout leaves its field null.
 */
package com.meldaro.kids.journal.catalog.ui;

import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldaro.kids.journal.R;

public class InfoViewHolder {
    public ImageView icon;
    public TextView price;
    public TextView description;
    public TextView button;
    public TextView title;
    public TextView demoButton;
    public TextView size;

    public InfoViewHolder(final View view) {
        icon = (ImageView) view.findViewById(R.id.journal_icon);
        button = (TextView) view.findViewById(R.id.journal_buy_button);
        price = (TextView) view.findViewById(R.id.journal_price);
        description = (TextView) view.findViewById(R.id.journal_description);
        // Before Honeycomb, ellipsizing is turned off for the description, with a null check since
        // the layout may lack that view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (description != null) {
                description.setEllipsize(null);
            }
        }

        title = (TextView) view.findViewById(R.id.journal_title);
        demoButton = (TextView) view.findViewById(R.id.journal_demo_button);
        size = (TextView) view.findViewById(R.id.journal_size);
    }
}
