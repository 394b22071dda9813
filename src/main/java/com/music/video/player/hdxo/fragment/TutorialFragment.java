/*
 * Fills a ViewPager with TextView pages built in code, one for each string in PAGES, and links a
 * CircleIndicator to the pager so its dots follow the current page. The start button opens
 * MainActivity and finishes the hosting activity.
 */
package com.music.video.player.hdxo.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.activity.MainActivity;
import com.music.video.player.hdxo.media.DisplayUtils;

import me.relex.circleindicator.CircleIndicator;

/**
 * The tutorial: a few pages of text with a page indicator, and a button that leaves for
 * MainActivity. It is the only way out, since back does nothing on TutorialActivity.
 */
public class TutorialFragment extends Fragment {

    /**
     * Page order. getCount reads this array's length, so adding a string adds a page and an
     * indicator dot.
     */
    private static final int[] PAGES = {
            R.string.tutorial_page_1,
            R.string.tutorial_page_2,
            R.string.tutorial_page_3
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewPager viewPager = view.findViewById(R.id.tutorial_pager);
        viewPager.setAdapter(new TutorialPagerAdapter());
        CircleIndicator indicator = view.findViewById(R.id.tutorial_indicator);
        // The indicator is linked after the adapter is set, so it has the page count to draw its
        // dots from.
        indicator.setViewPager(viewPager);
        view.findViewById(R.id.btn_start_app).setOnClickListener(this::onStartClick);
    }

    private void onStartClick(View view) {
        startActivity(new Intent(requireActivity(), MainActivity.class));
        // Finishing the host means back from MainActivity does not return to the tutorial.
        requireActivity().finish();
    }

    private class TutorialPagerAdapter extends PagerAdapter {

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // A new view is built for each page the pager asks for, with centred white 18sp text
            // and 32dp padding on every side.
            TextView page = new TextView(container.getContext());
            page.setText(PAGES[position]);
            page.setGravity(Gravity.CENTER);
            page.setTextColor(Color.WHITE);
            page.setTextSize(18);
            int padding = DisplayUtils.dpToPx(container.getContext(), 32);
            page.setPadding(padding, padding, padding, padding);
            // The pager needs the page added to the container and returned as its key;
            // isViewFromObject then matches them by identity, since the key is the view itself.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the same view that instantiateItem returned as the key.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return PAGES.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
