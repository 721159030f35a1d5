/*
 * Shows five full-screen tutorial images in a ViewPager, with a row of five bullets marking the
 * current page. The adapter builds one ImageView per page, tags it with its position and gives
 * every page the same click listener. Tapping the first page moves to the second, tapping the last
 * closes the tutorial, and taps on the middle pages do nothing.
 */
package com.solrerex.books;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends Activity {

    /**
     * Page order and count come from this array; mBullets must hold at least as many bullets,
     * since onPageSelected indexes mBullets by page.
     */
    private static final int[] PAGES_RESID = {
        R.drawable.tutorial1,
        R.drawable.tutorial2,
        R.drawable.tutorial3,
        R.drawable.tutorial4,
        R.drawable.tutorial5,
    };

    private ViewPager mViewPager;
    private List<ImageView> mBullets;
    /**
     * Index of the bullet shown as selected; it starts at 0 to match the pager's first page.
     */
    private int mSelectedBullet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        mSelectedBullet = 0;

        mBullets = new ArrayList<>();
        mBullets.add(findViewById(R.id.bullet1));
        mBullets.add(findViewById(R.id.bullet2));
        mBullets.add(findViewById(R.id.bullet3));
        mBullets.add(findViewById(R.id.bullet4));
        mBullets.add(findViewById(R.id.bullet5));

        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(new TutorialAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Don't care
            }

            @Override
            public void onPageSelected(int page) {
                // Unmarks the old bullet before marking the new one; moving from page 1 to page 2
                // resets bullet 2's image and highlights bullet 3.
                mBullets.get(mSelectedBullet).setImageResource(R.drawable.main_bullet_shelf);
                mBullets.get(page).setImageResource(R.drawable.main_bullet_shelf_selected);
                mSelectedBullet = page;
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Don't care
            }
        });

    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag set in instantiateItem carries the page position.
            int index = ((Integer)view.getTag()).intValue();
            if (index == 0) {
                mViewPager.setCurrentItem(1);
            } else if (index == PAGES_RESID.length - 1) {
                finish();
            }
        }
    };

    private class TutorialAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return PAGES_RESID.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fresh ImageView per page; FIT_XY stretches the image to fill the page whatever its
            // aspect ratio.
            ImageView view = new ImageView(container.getContext());
            view.setImageResource(PAGES_RESID[position]);
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setTag(Integer.valueOf(position));
            view.setOnClickListener(mOnClickListener);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageView view = (ImageView)object;
            // Removes the same view that instantiateItem added and returned.
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so an identity check is
            // enough.
            return view == object;
        }
    }

}
