/*
 * Holds menu buttons as two parallel lists that addMenuItem always grows together. An index
 * therefore picks the title and colour of the same button, counted in order of addition.
 */
package com.weldemex.kuozhi.view.refreshandswipemenu;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons shown beside a list row swiped to the left: a SwipeMenuCreator adds each one's
 * text and background colour.
 */
public class SwipeMenu {

    private Context mContext;
    private List<String> mTitles = new ArrayList<String>();
    private List<Integer> mBackgrounds = new ArrayList<Integer>();

    public SwipeMenu(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void addMenuItem(String title, int backgroundColor) {
        mTitles.add(title);
        mBackgrounds.add(backgroundColor);
    }

    public int getMenuItemCount() {
        return mTitles.size();
    }

    public String getTitle(int index) {
        return mTitles.get(index);
    }

    /**
     * Unboxes the stored colour; an index outside 0 to count−1 throws, as in getTitle.
     */
    public int getBackground(int index) {
        return mBackgrounds.get(index);
    }
}
