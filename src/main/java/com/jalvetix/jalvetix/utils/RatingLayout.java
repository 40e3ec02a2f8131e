/*
 * Horizontal row of five star ImageViews, each drawn full, half or empty according to a double
 * rating. Every constructor calls addStars, which creates the stars and draws them for rating 0.
 * setRating stores a new value and redraws all five stars.
 */
package com.jalvetix.jalvetix.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvetix.jalvetix.R;

public class RatingLayout extends LinearLayout {

    private Context context;

    private ImageView star1;
    private ImageView star2;
    private ImageView star3;
    private ImageView star4;
    private ImageView star5;

    private double rating = 0;

    public RatingLayout(Context context) {
        super(context);
        addStars();
    }

    public RatingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addStars();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public RatingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addStars();
    }

    private void addStars() {
        star1 = new ImageView(getContext());
        LinearLayout.LayoutParams starParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // All five stars share this one LayoutParams object, with a 5-pixel right margin, so
        // changing it affects every star.
        starParams.setMargins(0, 0, 5, 0);
        star1.setLayoutParams(starParams);
        this.addView(star1);

        star2 = new ImageView(getContext());
        star2.setLayoutParams(starParams);
        this.addView(star2);

        star3 = new ImageView(getContext());
        star3.setLayoutParams(starParams);
        this.addView(star3);

        star4 = new ImageView(getContext());
        star4.setLayoutParams(starParams);
        this.addView(star4);

        star5 = new ImageView(getContext());
        star5.setLayoutParams(starParams);
        this.addView(star5);

        configStars();
    }

    private void configStars() {
        setImageViewToStar(star1, 1);
        setImageViewToStar(star2, 2);
        setImageViewToStar(star3, 3);
        setImageViewToStar(star4, 4);
        setImageViewToStar(star5, 5);
    }

    public void setRating(double rating) {
        this.rating = rating;
        configStars();
    }

    /**
     * Star n is full when rating ≥ n, empty when rating ≤ n − 1 and half otherwise. Example: at
     * 3.4, stars 1–3 are full, star 4 is half and star 5 is empty; at 3.0, star 4 is empty. Any
     * fraction, even 0.1, gives a half star.
     */
    private void setImageViewToStar(ImageView star, int fullStar) {
        if (rating >= fullStar)
            star.setImageResource(R.drawable.home_star);
        else if (rating <= (fullStar - 1))
            star.setImageResource(R.drawable.home_emptystar);
        else
            star.setImageResource(R.drawable.home_halfstar);
    }
}
