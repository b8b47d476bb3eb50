/*
 * A full-size pager of banner images with a title strip along the bottom that follows the selected
 * page. setBannerItems installs a fresh adapter over the list, and that adapter builds each page
 * on demand with whatever image loader and click listener are set at that moment. startLoop posts
 * a runnable on the main thread that moves one page forward every three seconds and wraps to the
 * first. Detaching from the window removes the runnable and clears the flag, so startLoop must be
 * called again after the view is reattached.
 */
package com.priribex.mytelanganastore.customview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A banner that pages through its images and loops back to the first. Each image is loaded through
 * the ImageLoader when its page is created, so the loader may be set after the items.
 */
public class BannerView extends FrameLayout {

    /**
     * Milliseconds between automatic page turns, and also the wait before the first turn.
     */
    private static final long LOOP_DELAY = 3000;

    private final ViewPager viewPager;
    private final TextView tvTitle;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<BannerItem> bannerItems = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    private ImageLoader imageLoader;
    /**
     * Guards startLoop so that repeated calls do not post the runnable twice, which would double
     * the turning speed.
     */
    private boolean looping;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (!bannerItems.isEmpty()) {
                // With 3 items the pages go 0, 1, 2 and then back to 0. The empty check keeps the
                // modulo from dividing by zero.
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % bannerItems.size());
            }
            // Reposts itself even while the list is empty, so the loop runs until the view is
            // detached.
            handler.postDelayed(this, LOOP_DELAY);
        }
    };

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        tvTitle = new TextView(context);
        addView(tvTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Reads the list at selection time, so it uses whichever list setBannerItems
                // installed last.
                tvTitle.setText(bannerItems.get(position).title);
            }
        });
    }

    public void setTitleEnabled(boolean enabled) {
        tvTitle.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setBannerItems(List<BannerItem> items) {
        bannerItems = items;
        // A new adapter makes the pager rebuild its pages from the new list. The caller's list is
        // kept as is, not copied.
        viewPager.setAdapter(new BannerAdapter());
        // Sets the title of page 0 here. An empty list leaves the previous title in place.
        if (!items.isEmpty()) {
            tvTitle.setText(items.get(0).title);
        }
    }

    /**
     * Calling it again while the loop is already running does nothing.
     */
    public void startLoop() {
        if (!looping) {
            looping = true;
            handler.postDelayed(loop, LOOP_DELAY);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setImageLoadder(ImageLoader loader) {
        imageLoader = loader;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the pending runnable so the handler no longer turns pages for a detached view.
        // Clearing looping lets a later startLoop post it again.
        handler.removeCallbacks(loop);
        looping = false;
    }

    /**
     * Each page is a bare ImageView, and that view is itself the page's key object. This is why
     * isViewFromObject compares by identity and destroyItem can remove the object directly.
     */
    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return bannerItems.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured when the page is built, so the listener receives
                    // that page's index into the list.
                    if (onItemClickListener != null)
                        onItemClickListener.onClick(position);
                }
            });
            // A page built before setImageLoadder is called stays blank. Pages built after it get
            // their image.
            if (imageLoader != null)
                imageLoader.loadImage(imageView, bannerItems.get(position).imageUrl);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Title and image address of one banner page. Its fields are read only by the enclosing view.
     */
    public static class BannerItem {
        private final String title;
        private final String imageUrl;

        public BannerItem(String title, String imageUrl) {
            this.title = title;
            this.imageUrl = imageUrl;
        }
    }

    public interface OnItemClickListener {
        void onClick(int position);
    }

    /**
     * Lets the caller choose how an image address is loaded into a page's ImageView.
     */
    public interface ImageLoader {
        void loadImage(ImageView targetImageView, String bannerImageUrl);
    }
}
