/*
 * Shared base type for catalog fragments; adds nothing to Fragment.
 */
package com.meldaro.kids.journal.catalog.main;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

}
