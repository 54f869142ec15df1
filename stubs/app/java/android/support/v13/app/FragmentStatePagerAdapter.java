/*
 * Stand-in for FragmentStatePagerAdapter of the Android support-v13 library, which no registry serves: a ViewPager
 * adapter over framework (android.app) fragments that keeps only the pages around the current one; a page that
 * leaves the pager is removed and made again by getItem when it comes back.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private final SparseArray<Fragment> mFragments = new SparseArray<Fragment>();
    private FragmentTransaction mCurTransaction;
    private Fragment mCurrentPrimaryItem;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /** The fragment of the page at position. */
    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = mFragments.get(position);
        if (fragment != null) {
            return fragment;
        }
        fragment = getItem(position);
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.put(position, fragment);
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Unlike the library class, which saves a removed fragment's instance state with
        // saveFragmentInstanceState and gives it back through setInitialSavedState when the page
        // is made again, this stub keeps no state, and with no saveState or restoreState override
        // no page state survives the pager's state being saved.
        mFragments.remove(position);
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        mCurTransaction.remove((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        mCurrentPrimaryItem = setPrimary(mCurrentPrimaryItem, (Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        mCurTransaction = commit(mFragmentManager, mCurTransaction);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /** Makes fragment the visible page and hides the one before; returns the new primary page. */
    static Fragment setPrimary(Fragment current, Fragment fragment) {
        if (fragment != current) {
            if (current != null) {
                current.setMenuVisibility(false);
                current.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
        }
        return fragment;
    }

    /** Commits the pending transaction, if any, and runs it now; returns null for the next one. */
    static FragmentTransaction commit(FragmentManager fm, FragmentTransaction transaction) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
        return null;
    }
}
