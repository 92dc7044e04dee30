/*
 * Supplies one image viewer page per cursor row for a view pager. Each page gets the row's node id
 * from column 0 as its fragment argument, and swapping the cursor refreshes the page count.
 */
package eu.symevia.sds.client.adapter;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import eu.symevia.sds.client.activity.gallery.ImageViewerFragment;

public class GalleryPagerAdapter extends FragmentStatePagerAdapter {

    private Cursor mCursor;

    public GalleryPagerAdapter(FragmentManager fragmentManager, Cursor cursor) {
        super(fragmentManager);
        mCursor = cursor;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // A position the cursor cannot move to yields a null fragment rather than an exception.
        if (mCursor.moveToPosition(position)) {
            // Get node identifier.
            long nodeId = mCursor.getLong(0);

            // Create fragment arguments.
            Bundle args = new Bundle();
            args.putLong("node_id", nodeId);

            // Instantiate fragment.
            fragment = new ImageViewerFragment();
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // A null cursor reports zero pages instead of failing.
        return (mCursor != null) ? mCursor.getCount() : 0;
    }

    public void swapCursor(Cursor cursor) {
        mCursor = cursor;
        notifyDataSetChanged();
    }
}
