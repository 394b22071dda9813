/*
 * Hosts three tabs in a ViewPager (all videos, folders, history) under a toolbar with a search
 * item and a gift item, plus a floating button that replays the last video. onViewCreated sets up
 * the toolbar and then the pager. Changing pages switches which menu item is visible and updates
 * the button. Search text goes only to the video tab's VideoListFragment, which is found by the
 * tag FragmentPagerAdapter gives it. The button reads the last_video_* and play_last_video
 * preferences, and onResume turns the flag off when the file is gone.
 */
package com.music.video.player.hdxo.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bsoft.core.GiftDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.activity.MainActivity;
import com.music.video.player.hdxo.exoplayer.ExoPlayerActivity;
import com.music.video.player.hdxo.media.AppUtils;
import com.music.video.player.hdxo.media.PlayerState;
import com.music.video.player.hdxo.playback.PlaybackCommands;

import java.io.File;

public class VideoTabsFragment extends Fragment {

    /**
     * The tab constants are also page positions: TabsAdapter builds pages from them, and
     * getPageFragment looks pages up by them.
     */
    static final int TAB_VIDEO = 0;
    private static final int TAB_FOLDERS = 1;
    static final int TAB_HISTORY = 2;
    private static final int TAB_COUNT = 3;
    private SharedPreferences preferences;
    /**
     * Stays null when the host is not a MainActivity; every use checks for that.
     */
    private MainActivity mainActivity = null;
    private MenuItem giftMenuItem;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    private FloatingActionButton playLastButton;

    public static VideoTabsFragment newInstance() {
        return new VideoTabsFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Unlocks the drawer whenever this screen's view is built.
        if (mainActivity != null) mainActivity.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // preferences must be set here, before onResume and the button methods read it.
        preferences = AppUtils.getPreferences(requireContext());
        setupToolbar(view);
        setupViewPager(view);
    }

    private void setupViewPager(View view) {
        playLastButton = view.findViewById(R.id.btn_play_last_video);
        playLastButton.setOnClickListener(this::playLastVideo);

        TabsAdapter tabsAdapter = new TabsAdapter(getChildFragmentManager());
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        // A limit of TAB_COUNT - 1 = 2 keeps all three pages alive, so getPageFragment can find
        // any tab even when it is off screen.
        viewPager.setOffscreenPageLimit(TAB_COUNT - 1);
        viewPager.setAdapter(tabsAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                updateMenuForPage(position);
                // Shown on every page change, but only if play_last_video is still on.
                updatePlayLastButton(true);
            }

            public void onPageScrollStateChanged(int state) {
            }
        });

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void playLastVideo(View view) {
        // Null until a video has been played, and then the button does nothing.
        String videoPath = preferences.getString("last_video_path", null);
        if (videoPath == null) {
            return;
        }

        if (!PlayerState.isPaused) {
            PlaybackCommands.pause(getContext());
        }

        Intent intent = new Intent(getActivity(), ExoPlayerActivity.class);
        intent.putExtra("video_name", preferences.getString("last_video_title", ""));
        intent.putExtra("video_path", videoPath);
        // The saved position is read with 0 when it was never stored.
        intent.putExtra("last_video_time", preferences.getLong("last_video_time", 0L));

        requireActivity().startActivity(intent);
    }

    void updatePlayLastButton(boolean shouldShow) {
        // When the flag is off, the button is neither shown nor hidden; its current state is kept.
        if (!preferences.getBoolean("play_last_video", false)) {
            return;
        }

        if (shouldShow) {
            if (!playLastButton.isShown()) {
                playLastButton.show();
            }
        } else if (playLastButton.isShown()) {
            playLastButton.hide();
        }
    }

    /**
     * Hides the button whatever the preference says.
     */
    void hidePlayLastButton() {
        if (playLastButton.isShown()) {
            playLastButton.hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (preferences.getBoolean("play_last_video", false)) {
            String videoPath = preferences.getString("last_video_path", null);
            // A missing path or a file that is gone hides the button and clears the flag, so later
            // updatePlayLastButton calls return early.
            if (videoPath == null || !new File(videoPath).exists()) {
                playLastButton.hide();
                preferences.edit().putBoolean("play_last_video", false).apply();
            } else {
                playLastButton.show();
            }
        } else {
            playLastButton.hide();
        }

        // searchView was created in setupToolbar, which runs from onViewCreated before any resume.
        searchView.clearFocus();
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_video);

        toolbar.setNavigationIcon(R.drawable.ic_nav);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        toolbar.inflateMenu(R.menu.menu_video);
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);

        // searchItem and searchMenuItem refer to the same item.
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                applyQuery(query);
                return true;
            }

            public boolean onQueryTextChange(String newText) {
                applyQuery(newText);
                return true;
            }
        });

        giftMenuItem = toolbar.getMenu().findItem(R.id.action_gift);
        searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);

        // Hidden at start because the pager opens on TAB_VIDEO, where search is shown instead.
        // updateMenuForPage swaps the two items on each page change.
        giftMenuItem.setVisible(false);
    }

    private void onNavigationClick(View view) {
        searchView.clearFocus();
        if (mainActivity != null) {
            mainActivity.openDrawer();
        }
    }

    private boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_gift) {
            // Shows GiftDialog in the activity's fragment manager and asks MainActivity, when
            // present, for a full-screen ad.
            GiftDialog.show(requireActivity().getSupportFragmentManager());
            if (mainActivity != null) mainActivity.showFullAd();
        }
        // Returns false for every item, so the click is never reported as consumed.
        return false;
    }

    private void applyQuery(String query) {
        // Only the video tab is filtered. If that page does not exist yet, the text is dropped.
        Fragment fragment = getPageFragment(TAB_VIDEO);
        if (fragment instanceof VideoListFragment) {
            ((VideoListFragment) fragment).applyFilter(query);
        }
    }

    private void updateMenuForPage(int selectedPage) {
        if (selectedPage == TAB_VIDEO) {
            searchMenuItem.setVisible(true);
            giftMenuItem.setVisible(false);
        } else {
            // Leaving the video tab collapses any open search before its menu item is hidden.
            closeSearch();
            searchMenuItem.setVisible(false);
            giftMenuItem.setVisible(true);
        }
    }

    // FragmentPagerAdapter tags its pages as "android:switcher:<pager id>:<position>"
    @Nullable
    private Fragment getPageFragment(int position) {
        // Returns null when the pager has not created that page yet; callers check the type before
        // using the result.
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    void refreshFolders() {
        Fragment fragment = getPageFragment(TAB_FOLDERS);
        if (fragment instanceof FolderVideoFragment) {
            ((FolderVideoFragment) fragment).loadFolders();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    void clearSearchFocus() {
        if (!searchView.isIconified()) {
            searchView.clearFocus();
        }
    }

    public boolean closeSearch() {
        if (searchView.isIconified()) return false;
        searchView.onActionViewCollapsed();
        return true;
    }

    void refreshTabFragment(int tabPosition) {
        Fragment fragment;
        // Refreshes the list on the other tab: TAB_VIDEO reloads the history tab, and any other
        // value reloads the video tab.
        if (tabPosition == TAB_VIDEO) {
            fragment = getPageFragment(TAB_HISTORY);
        } else {
            fragment = getPageFragment(TAB_VIDEO);
        }
        if (fragment instanceof VideoListFragment) {
            ((VideoListFragment) fragment).loadVideos();
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment with that page's tag exists yet.
     * Restored pages are reused, not rebuilt.
     */
    private class TabsAdapter extends FragmentPagerAdapter {
        TabsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @NonNull
        public Fragment getItem(int position) {
            switch (position) {
                case TAB_VIDEO:
                    return VideoListFragment.newInstance(TAB_VIDEO);
                case TAB_FOLDERS:
                    return new FolderVideoFragment();
                case TAB_HISTORY:
                    return VideoListFragment.newInstance(TAB_HISTORY);
                default:
                    // Not reached, because getCount limits positions to 0–2.
                    return null;
            }
        }

        @Nullable
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case TAB_VIDEO:
                    return getString(R.string.nav_video);
                case TAB_FOLDERS:
                    return getString(R.string.folders);
                case TAB_HISTORY:
                    return getString(R.string.history);
                default:
                    return null;
            }
        }

        public int getCount() {
            return TAB_COUNT;
        }
    }
}
