/*
 * Clickable star-rating row: the stars inside star_container fill up to the tapped one, and each
 * count change goes to an optional StarChangeListener. Each star's view id is overwritten with its
 * index, so a click can be turned back into a count.
 */
package com.caltalor.custom_views;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caltalor.SpinnerApp.R;

public class StarView extends LinearLayout implements View.OnClickListener {
    /**
     * The count is not clamped: values below 1 show no filled stars, and values above the number
     * of stars fill them all.
     */
    private int starCount;

    public StarView(Context context) {
        super(context, null);
        init(context, null);
    }

    public StarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public StarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.star_view, this);
        LinearLayout flContainer = findViewById(R.id.star_container);
        int c = flContainer.getChildCount();
        for(int i=0; i<c; i++){
            ImageView star = (ImageView) flContainer.getChildAt(i);

            // Ids 0 to n-1 replace any ids from the layout, and onClick relies on them to work out
            // the count.
            star.setId(i);

            star.setOnClickListener(this);
        }
    }

    public void setStarCount(int starCount) {
        this.starCount = starCount;

        LinearLayout flContainer = findViewById(R.id.star_container);
        int c = flContainer.getChildCount();
        for(int i=0; i<c; i++){
            ImageView star = (ImageView) flContainer.getChildAt(i);

            // Reassigning keeps each star's id equal to its index, which onClick needs.
            star.setId(i);

            // Star i is filled when i < starCount. For starCount 3, stars 0, 1 and 2 are filled
            // and the rest show the border icon.
            star.setImageResource(i < starCount  ?R.drawable.ic_star_white_24dp: R.drawable.ic_star_border_white_24dp);
        }

        // The listener runs on every call, including calls from code and repeats of the same
        // count.
        if(listener != null)
            listener.changed(this.starCount);
    }

    public int getStarCount(){
        return starCount;
    }

    @Override
    public void onClick(View v) {
        // Tapping the star with id 2 sets the count to 3.
        setStarCount(v.getId() + 1);
    }

    public interface StarChangeListener {
        void changed(int count);
    }

    /**
     * Only one listener is kept: setting a new one replaces it, and null stops notifications.
     */
    private StarChangeListener listener;
    public void setStarChangeListener(StarChangeListener listener){
        this.listener = listener;
    }
}
