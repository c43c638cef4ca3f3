/*
 * Feeds a pager with controller fragments from a caller-built list. The page count comes from
 * devicesCount, not the list size, so the list needs at least that many entries or getItem throws
 * an index error.
 */
package lt.jalvabex.igsmalarm.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import lt.jalvabex.igsmalarm.screens.ControllerFragment;

public class ControllersFragmentAdapter extends FragmentStatePagerAdapter {

    private final List<ControllerFragment> controllersFragments;
    private final int devicesCount;

    public ControllersFragmentAdapter(final FragmentManager fm, final List<ControllerFragment> controllersFragments, final int devicesCount) {
        super(fm);
        this.controllersFragments = controllersFragments;
        this.devicesCount = devicesCount;
    }

    @Override
    public Fragment getItem(int position) {
        return controllersFragments.get(position);
    }

    @Override
    public int getCount() {
        return devicesCount;
    }

    /**
     * Reporting POSITION_NONE for every page makes notifyDataSetChanged drop and recreate all
     * pages.
     */
    @Override
    public int getItemPosition(Object object) {
        return FragmentStatePagerAdapter.POSITION_NONE;
    }
}
