/*
 * Hosts the six-tab music screen: a ViewPager backed by MainPagerAdapter, a toolbar with search
 * and song-list menu actions, and a drawer lock tied to visibility. The hosting activity drives
 * the pages through the public send, update and refresh methods. Each of these resolves a page
 * with findFragment and acts only when that page has been created and has the expected type;
 * otherwise it does nothing. Song pages are reached either through the tab currently shown or
 * through a fixed page index. The activity reference is set in onAttach only when the host is a
 * MainActivity, and every use of it checks for null.
 */
package com.music.video.player.hdxo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.activity.MainActivity;
import com.music.video.player.hdxo.model.SongItem;

public class MainFragment extends Fragment {

    /**
     * The page indices are also the positions that findFragment builds tags from, so the
     * constants, getItem, getPageTitle and PAGE_COUNT must stay in step; adding a page means
     * raising PAGE_COUNT.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {

        final static int PAGE_MUSIC = 0;
        final static int PAGE_ALBUMS = 1;
        final static int PAGE_ARTISTS = 2;
        final static int PAGE_PLAYLISTS = 3;
        final static int PAGE_FAVORITES = 4;
        final static int PAGE_HISTORY = 5;

        final static int PAGE_COUNT = 6;

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int index) {
            // The three song pages share one fragment class and differ only in the arguments
            // passed here.
            return switch (index) {
                case PAGE_MUSIC ->
                        SongListFragment.newInstance(7,
                                getString(R.string.title_all_musics),
                                -1);
                case PAGE_ALBUMS -> AlbumListFragment.newInstance();
                case PAGE_ARTISTS -> ArtistFragment.newInstance();
                case PAGE_PLAYLISTS -> PlaylistsFragment.newInstance();
                case PAGE_FAVORITES ->
                        SongListFragment.newInstance(1,
                                getString(R.string.title_all_favorites),
                                -3);
                case PAGE_HISTORY ->
                        SongListFragment.newInstance(2,
                                getString(R.string.title_all_history),
                                -2);
                default -> null;
            };
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return switch (position) {
                case PAGE_MUSIC -> getString(R.string.title_all_musics);
                case PAGE_ALBUMS -> getString(R.string.albums);
                case PAGE_ARTISTS -> getString(R.string.artists);
                case PAGE_PLAYLISTS -> getString(R.string.playlists);
                case PAGE_FAVORITES -> getString(R.string.title_all_favorites);
                case PAGE_HISTORY -> getString(R.string.history);
                default -> null;
            };
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }

    private ViewPager viewPager;
    private MainActivity activity = null;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The reference stays null for any other host, which turns the drawer calls below into
        // no-ops.
        if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupToolbar(view);
        setupTabs(view);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_music);
        toolbar.setNavigationIcon(R.drawable.ic_nav);
        toolbar.setNavigationOnClickListener(this::openDrawer);

        // Both menus are inflated into the same toolbar menu, so the song-list actions sit next to
        // the main ones and all clicks arrive in handleMenuItem.
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.inflateMenu(R.menu.menu_list_songs);
        toolbar.setOnMenuItemClickListener(this::handleMenuItem);
    }

    private void openDrawer(View v) {
        if (activity != null) {
            activity.openDrawer();
        }
    }

    /**
     * Search is handled here. Any other item goes to the visible page only when that page is a
     * SongListFragment, and false is returned when nothing consumed it, for example a song-list
     * action while the Albums tab is shown.
     */
    private boolean handleMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            showFragment(SearchFragment.newInstance());
            return true;
        }
        Fragment fragment = findFragment(viewPager.getCurrentItem());
        if (fragment instanceof SongListFragment) {
            return ((SongListFragment) fragment).onMenuItemClick(item);
        }
        return false;
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = requireActivity()
                .getSupportFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.content_layout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void setupTabs(View view) {
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.view_pager);

        // The child fragment manager is used so that the pages are owned by this fragment and
        // findFragment can look their tags up through getChildFragmentManager.
        MainPagerAdapter adapter = new MainPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (activity != null) {
            activity.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public void onStop() {
        // Locking before super.onStop keeps the drawer closed and unswipable while another screen
        // replaces this one; onStart unlocks it again.
        if (activity != null) {
            activity.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Removes the item from the visible song page only; unlike sendItem, it never updates the
     * item.
     */
    public void sendItemToCurrent(SongItem item) {
        Fragment fragment = findFragment(viewPager.getCurrentItem());
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).removeSong(item);
        }
    }

    public void updateCurrentFragment() {
        Fragment fragment = findFragment(viewPager.getCurrentItem());
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).refreshPlayingPosition();
        }
    }

    public void notifyCurrentChanged() {
        Fragment fragment = findFragment(viewPager.getCurrentItem());
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).highlightPlaying();
        }
    }

    /**
     * Only the tab currently shown is told; other song pages are not updated by this call.
     */
    public void sendItem(SongItem item, boolean isDeletion) {
        Fragment fragment = findFragment(viewPager.getCurrentItem());
        if (fragment instanceof SongListFragment) {
            if (isDeletion) {
                ((SongListFragment) fragment).removeSong(item);
            } else {
                ((SongListFragment) fragment).updateSong(item);
            }
        }
    }

    public void refreshFavorites() {
        // This targets a fixed page rather than the visible one. FragmentPagerAdapter detaches
        // off-screen pages instead of removing them, so a page visited earlier is still found,
        // while a page never created yields null and the reload is skipped.
        Fragment fragment = findFragment(MainPagerAdapter.PAGE_FAVORITES);
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).loadSongs();
        }
    }

    public void refreshPlaylists() {
        Fragment fragment = findFragment(MainPagerAdapter.PAGE_PLAYLISTS);
        if (fragment instanceof PlaylistsFragment) {
            ((PlaylistsFragment) fragment).reload();
        }
    }

    public void refreshHistory() {
        Fragment fragment = findFragment(MainPagerAdapter.PAGE_HISTORY);
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).loadSongs();
        }
    }

    // Pages are looked up by the tag the pager adapter registers them under
    private Fragment findFragment(int index) {
        // FragmentPagerAdapter's default item id is the position, so the History page's tag ends
        // in :5; overriding getItemId would break these lookups.
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index);
    }

}
