/*
 * Shows one category's journals in a header grid, optionally topped by a rotating banner, and
 * opens a journal's description when a cell is tapped. The category and the banner flag are set
 * through the constructor and setShowBanner, saved into the instance state and restored in
 * onCreate; onViewCreated builds the grid from them. When the arguments carry reveal coordinates
 * on newer systems, the root view appears through a circular reveal, otherwise it is shown at
 * once. Pause and resume are passed to the banner so its automatic switching stops and restarts.
 */
package com.meldaro.kids.journal.catalog.main;

import android.animation.Animator;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import androidx.annotation.Nullable;

import com.meldaro.kids.journal.R;
import com.meldaro.kids.journal.catalog.StructuredCatalogActivity;
import com.meldaro.kids.journal.catalog.main.banner.BannerView;
import com.meldaro.kids.journal.config.Config;
import com.meldaro.kids.journal.entity.Category;
import com.meldaro.kids.journal.entity.JournalInfo;
import com.meldaro.kids.journal.utils.AppUtils;
import com.meldaro.kids.journal.utils.UIUtils;

/**
 * This UI element represents MainFragment with category of journals.
 * It is a fragment for ViewPager.
 */
public class MainFragment extends BaseFragment implements IRefreshable {
    private static final String KEY_CATEGORY = "key_category";
    private static final String KEY_BANNER = "key_banner";
    /**
     * Holds the journals shown by the grid; it is null after onDestroy.
     */
    private Category category;
    private boolean showBanner = false;
    private BannerView bannerView;

    public MainFragment() {
    }

    /**
     * The category is not put into the arguments. After recreation it comes back only through the
     * saved state read in onCreate.
     */
    public MainFragment(Category category) {
        this.category = category;
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        // A fragment rebuilt through the no-argument constructor has a null category until this
        // runs, and onViewCreated dereferences it.
        if (bundle != null) {
            category = (Category) bundle.getSerializable(KEY_CATEGORY);
            showBanner = bundle.getBoolean(KEY_BANNER, false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable final Bundle savedInstanceState) {
        final HeaderGridView mainGrid = (HeaderGridView) view.findViewById(R.id.main_view_grid);

        mainGrid.setEmptyView(view.findViewById(R.id.empty_main_fragment));
        // The banner is added only when requested, only on SDK 14 and above, and only if the grid
        // has no header yet, so a grid never gets two banners.
        if (showBanner && mainGrid.getHeaderViewCount() == 0 && Build.VERSION.SDK_INT >= 14) {
            bannerView = new BannerView((StructuredCatalogActivity) getActivity(), mainGrid);
            mainGrid.addHeaderView(bannerView);
        }

        mainGrid.setAdapter(new JournalGridAdapter(getActivity(), category.journalsInfo));
        mainGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Header rows take up whole grid rows, so the offset is columns times headers.
                // Example: with 3 columns and one banner header, tapped position 5 maps to journal
                // index 2.
                final JournalInfo info = category.journalsInfo.get(position - mainGrid.getNumColumns() * mainGrid.getHeaderViewCount());
                UIUtils.showDescriptionFragment(getActivity().getSupportFragmentManager(), (ImageView) view.findViewById(R.id.journal_icon), info);
            }
        });

        final View rootView = view.findViewById(R.id.main_fragment_root);

        if (AppUtils.isGreaterThan21() && getArguments() != null && getArguments().containsKey("reveal_animation_x")) {
            // Posting waits for layout, so the root's width and height used below are measured
            // instead of 0.
            mainGrid.post(new Runnable() {
                @Override
                public void run() {
                    int x = getArguments().getInt("reveal_animation_x");
                    int y = getArguments().getInt("reveal_animation_y");

                    // The radius reaches the farthest corner from the touch point. Example: x=100,
                    // y=200 in a 1080×1920 root gives maxX 980 and maxY 1720, so the radius is
                    // about 1980.
                    int maxX = Math.max(x, rootView.getWidth() - x);
                    int maxY = Math.max(y, rootView.getHeight() - y);

                    final float endRadius = (float) Math.sqrt(maxX * maxX + maxY * maxY);

                    final Animator animator = ViewAnimationUtils.createCircularReveal(rootView, x, y, 0, endRadius);
                    // The root becomes visible only as the reveal starts; the else branch shows it
                    // at once.
                    rootView.setVisibility(View.VISIBLE);
                    animator.start();
                }
            });
        } else {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Fades in on enter and out on exit, whatever transit and nextAnim the fragment manager
        // passes.
        return enter ? AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in) : AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_CATEGORY, category);
        outState.putBoolean(KEY_BANNER, showBanner);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bannerView != null) {
            bannerView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerView != null) {
            bannerView.onResume();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        category = null;
    }

    public void setShowBanner(boolean showBanner) {
        this.showBanner = showBanner;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Whenever this fragment adds to the options menu, which onCreate enabled, menu group 2 is
        // hidden and group 1 shown.
        menu.setGroupVisible(2, false);
        menu.setGroupVisible(1, true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void refresh() {
        // Before the view exists, or after it is destroyed, a refresh does nothing.
        if (getView() == null) {
            return;
        }
        HeaderGridView mainGrid = (HeaderGridView) getView().findViewById(R.id.main_view_grid);
        ListAdapter adapter = mainGrid.getAdapter();
        // With a header added, the grid reports its header wrapper rather than the journal
        // adapter, so the change notice must go to whichever adapter it returns.
        if (adapter instanceof HeaderGridView.HeaderViewGridAdapter) {
            ((HeaderGridView.HeaderViewGridAdapter) adapter).notifyDataSetChanged();
        } else {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    public boolean isLib() {
        // The library category has the id CATEGORY_MY_ID. category is null after onDestroy.
        return Config.ANDROID.CATEGORY_MY_ID.equals(this.category.id);
    }
}
