/*
 * Small stand-in for the com.daimajia.swipe (AndroidSwipeLayout) library, written from the app's
 * own calls only; the library itself is not available to this build.
 */
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;

/**
 * A BaseAdapter for rows holding a SwipeLayout. A row is built once with generateView and bound
 * with fillValues every time it is shown. A reused row is closed first, so it never shows
 * another item's actions.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {

    /**
     * Id of the SwipeLayout in the row for this position (it may be the row's root).
     */
    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = generateView(position, parent);
        } else {
            View swipeLayout = view.findViewById(getSwipeLayoutResourceId(position));

            if (swipeLayout instanceof SwipeLayout) {
                ((SwipeLayout) swipeLayout).close(false);
            }
        }

        fillValues(position, view);

        return view;
    }
}
