/*
 * Stand-in for the NavigationTabBar library (com.gigamole.navigationtabbar), which no registry here
 * serves: a row of tabs, one per model with its icon and title, tied to a ViewPager. The pager's
 * current page marks its tab in the model's colour; tapping a tab shows its page.
 */
package com.gigamole.navigationtabbar.ntb;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adds one equal-width TextView tab per model, with its icon above its title; tapping a tab sets
 * the attached ViewPager's page. Each page selection colours only the matching tab, so
 * setViewPager highlights the start tab only if setModels already ran.
 */
public class NavigationTabBar extends LinearLayout implements ViewPager.OnPageChangeListener {
    private ArrayList<Model> models = new ArrayList<>();
    private ViewPager viewPager;

    public NavigationTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setModels(ArrayList<Model> models) {
        this.models = models;
        removeAllViews();
        for (int i = 0; i < models.size(); i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setText(models.get(i).title);
            tab.setCompoundDrawablesWithIntrinsicBounds(null, models.get(i).icon, null, null);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager != null)
                        viewPager.setCurrentItem(index);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public void setViewPager(ViewPager viewPager, int index) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(index);
        onPageSelected(index);
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setSelected(i == position);
            tab.setBackgroundColor(i == position ? models.get(i).color : Color.TRANSPARENT);
            tab.setTextColor(i == position ? Color.WHITE : Color.DKGRAY);
        }
    }

    /**
     * Ignores scroll progress, so the highlight only jumps on selection, unlike the library, whose
     * pointer follows the scroll.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public static class Model {
        private final Drawable icon;
        private final int color;
        private final String title;

        private Model(Drawable icon, int color, String title) {
            this.icon = icon;
            this.color = color;
            this.title = title;
        }

        public static class Builder {
            private final Drawable icon;
            private final int color;
            private String title;

            public Builder(Drawable icon, int color) {
                this.icon = icon;
                this.color = color;
            }

            public Builder title(String title) {
                this.title = title;
                return this;
            }

            public Model build() {
                return new Model(icon, color, title);
            }
        }
    }
}
