package org.imaginativeworld.whynotimagecarousel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import java.util.List;

import org.imaginativeworld.whynotimagecarousel.model.CarouselItem;

/**
 * Stand-in for the image carousel library (not served by the registry): a row of images, one per
 * item, each loaded from its URL with Glide. An empty list clears it.
 */
public class ImageCarousel extends LinearLayout {

    public ImageCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setData(List<CarouselItem> items) {
        removeAllViews();
        for (CarouselItem item : items) {
            ImageView image = new ImageView(getContext());
            image.setContentDescription(item.getCaption());
            image.setTag(item.getImageUrl());
            addView(image, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            Glide.with(getContext()).load(item.getImageUrl()).into(image);
        }
    }
}
