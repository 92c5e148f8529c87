/*
 * Shows a message in the empty-catalog layout. The message travels through the fragment arguments
 * under the key "text", so the constructor that stores it and onViewCreated, which reads it back
 * into the text view, must use the same key.
 */
package com.meldaro.kids.journal.catalog.empty;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.catalog.main.BaseFragment;

public class CatalogEmptyFragment extends BaseFragment {
    private String text;

    public CatalogEmptyFragment() {
    }

    /**
     * Sets the text; it is kept in the arguments, so a fragment recreated through the no-argument
     * constructor shows it too.
     */
    public CatalogEmptyFragment(String text) {
        this.text = text;
        Bundle arguments = new Bundle();
        arguments.putString("text", text);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.empty_lib, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without arguments the field keeps what the constructor set, which is null for the
        // no-argument constructor, so the text view is then given null.
        if (getArguments() != null) {
            text = getArguments().getString("text");
        }
        ((TextView) view.findViewById(R.id.empty_catalog_text)).setText(text);
    }


}
