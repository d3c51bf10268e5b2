package com.belritro.privilegeplus.adapters;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ImageLoader;
import com.belritro.privilegeplus.network.data.FeatureItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager over at most eight features. Four extra pages repeat the last two items at the start and
 * the first two at the end, so scrolling wraps.
 */
public class CarouselAdapter extends PagerAdapter {

    // Extra pages around the real items (two on each side) so the carousel can wrap
    public static final int     EDGE_IMAGE_COUNT = 4;
    // Most items shown in the carousel
    private static final int    MAXIMUM_SIZE     = 2 * EDGE_IMAGE_COUNT;

	private View.OnClickListener                mClickListener;
	private Activity                            mActivity;
	private List<FeatureItem>                   mContent;

	/**
	 * The constructor loads the content, so the adapter starts with the current feature list.
	 */
	public CarouselAdapter(Activity activity, View.OnClickListener clickListener) {

		this.mClickListener = clickListener;
		this.mActivity      = activity;
		updateContent();
	}

	public void updateContent() {
        if (DataManager.sFeatureList == null)
            mContent = new ArrayList<>();
        else mContent = new ArrayList<>(DataManager.sFeatureList);

		notifyDataSetChanged();
	}

	// Fake the size of the carousel to allow for scrolling forever
   	@Override
    public int getCount() {

    	// Two items give 6 pages and nine or more give 12. A single item gets one page and no wrap
    	// pages.
    	if (mContent == null || mContent.size() == 0)
    		return 0;

    	if (mContent.size() > MAXIMUM_SIZE)
            return MAXIMUM_SIZE + EDGE_IMAGE_COUNT;

        if (mContent.size() == 1)
            return 1;

        return mContent.size() + EDGE_IMAGE_COUNT;
    }

    // Returns the actual number of items
    public int getRealCount() {

        if (mContent == null)
            return 0;

        // Features past the eighth are never shown.
        if (mContent.size() > MAXIMUM_SIZE)
            return MAXIMUM_SIZE;

        return mContent.size();
    }

    // Returns the position in mContent for a given view pager position
    public int getActualPosition(int position) {

        // With 5 real items there are 9 pages. Pages 0 and 1 map to items 3 and 4, pages 2 to 6
        // map to items 0 to 4, and pages 7 and 8 map to items 0 and 1.
        if (mContent.size() == 1)
            return 0;

        // Beginning of list, give the last elements
        else if (position == 0)
            return getRealCount() - 2;
        else if (position == 1)
            return getRealCount() - 1;

        // End of list, return first elements
        else if (position == getRealCount() + 2)
            return 0;
        else if (position == getRealCount() + 3)
            return 1;

        else return position - 2;
    }

    // This is the real "getView"
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // From here, position is the index into mContent. The tag passes it to the click listener.
        position = getActualPosition(position);

        ImageView poster;

        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_carousel, null);

        FeatureItem item = mContent.get(position);

        // Fetch movie poster
        poster = (ImageView) view.findViewById(R.id.movie_image);
        poster.setImageBitmap(null);
        poster.setTag(position);
        poster.setOnClickListener(mClickListener);

        // Only request an image when a URL is present
        if (mActivity != null && item.mFeatureImageUrl != null && !item.mFeatureImageUrl.equals("null")) {

            // The literal string "null" also counts as a missing URL.
            ImageLoader.queueImageRequest(mActivity, poster, null, position, item.mFeatureImageUrl,
                    item.mFeatureId);
        }

        // Add the view to the container
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        View view = (View) object;

        // Clear the loaded image
        ImageView poster;
        poster = (ImageView) view.findViewById(R.id.movie_image);
        // The poster drawable must be a BitmapDrawable or null, otherwise the cast throws.
        BitmapDrawable drawable = (BitmapDrawable) poster.getDrawable();
        if (drawable != null && drawable.getBitmap() != null)
            poster.setImageBitmap(null);

        ((ViewPager)container).removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity check is enough.
        return view == object;
    }
}
