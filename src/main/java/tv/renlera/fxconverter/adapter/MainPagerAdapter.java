/*
 * Supplies the main screen's three pages to a ViewPager and keeps a record, by position, of the
 * page fragments currently attached so callers can reach them later. The superclass creates or
 * reattaches a fragment in instantiateItem, which this adapter records, and it drops the record in
 * destroyItem. getItem is consulted only when no fragment exists yet for that position. The
 * position lookups match the title array against localized bottom-navigation labels, while getItem
 * picks the page type by position and mirrors the order for right-to-left layouts.
 * refreshFragments, popChildBackStack and getVisibleChildFragment act only on fragments currently
 * recorded.
 */
package tv.renlera.fxconverter.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import tv.renlera.fxconverter.MyApplication;
import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.ad.TitledScreen;
import tv.renlera.fxconverter.log.Logger;
import tv.renlera.fxconverter.fragment.FolderFragment;
import tv.renlera.fxconverter.fragment.SettingFragment;
import tv.renlera.fxconverter.fragment.output.OutputFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
    // fragment tracking
    private SparseArray<Fragment> fragments = new SparseArray<>();

    /**
     * Page titles in display order; their count is the page count and their text drives the three
     * position lookups.
     */
    private String[] titles;

    public MainPagerAdapter(FragmentManager fm, String[] titles) {
        // Only the page in view is resumed; off-screen pages that the pager keeps are held at most
        // in the started state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.titles = titles;
    }


    /**
     * Scans for the first title equal, ignoring case, to the localized video tab label; a match at
     * index 2 returns 2, while no match returns 0, the same as a match at index 0.
     */
    public int getVideoPosition() {
        for (int i = 0; i < titles.length; i++) {
            if (titles[i].equalsIgnoreCase(MyApplication.getInstance().getString(R.string.bottom_nav_video))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Same scan for the output tab label, with 0 returned when nothing matches.
     */
    public int getOutputPosition() {
        for (int i = 0; i < titles.length; i++) {
            if (titles[i].equalsIgnoreCase(MyApplication.getInstance().getString(R.string.bottom_nav_output))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Same scan for the settings tab label, with 0 returned when nothing matches.
     */
    public int getSettingsPosition() {
        for (int i = 0; i < titles.length; i++) {
            if (titles[i].equalsIgnoreCase(MyApplication.getInstance().getString(R.string.bottom_nav_settings))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Asks each recorded page to refresh its ads; every page held here is treated as a
     * TitledScreen, and null slots are skipped.
     */
    public void refreshFragments() {
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.valueAt(i);
            if (fragment != null) {
                ((TitledScreen) fragment).refreshAds();
            }
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
        // Forgets the page once the superclass has removed it, so later lookups at this position
        // return null rather than a detached fragment.
        fragments.delete(position);
    }

    @Override
    public int getCount() {
        // The page count comes from the titles, so getItem is asked for positions 0 through
        // titles.length - 1.
        return titles.length;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions are mirrored for right-to-left layouts, with settings at 0 and videos at 2,
        // the reverse of the left-to-right order below.
        if (MyApplication.getInstance().isRtl()) { // reversed order for right-to-left layouts
            // Settings
            if (position == 0) {
                return SettingFragment.newInstance();
            }
            // Outputs
            else if (position == 1) {
                return new OutputFragment();
            }
            // Videos
            else if (position == 2) {
                return FolderFragment.newInstance(false);
            }
        } else {
            // Videos
            if (position == 0) {
                return FolderFragment.newInstance(false);
            }
            // Outputs
            else if (position == 1) {
                return new OutputFragment();
            }
            // Settings
            else if (position == 2) {
                return SettingFragment.newInstance();
            }
        }
        // Positions outside 0 to 2 match no page and yield null.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The superclass returns the fragment the manager already holds for this position, or else
        // calls getItem; recording both cases keeps the sparse array in step with what is
        // attached.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    // whether the fragment has entries on its child back stack
    private boolean hasChildBackStack(Fragment fragment) {
        return fragment.getChildFragmentManager().getBackStackEntryCount() > 0;
    }

    // pops the child back stack; returns whether anything was popped
    public boolean popChildBackStack(int position) {
        try {
            // An untracked position gives a null parent; the exception this causes is caught
            // below, logged, and reported as false.
            Fragment parent = fragments.get(position);
            // The pop runs synchronously, so the return value already reflects whether a child
            // entry was removed.
            return parent.getChildFragmentManager().popBackStackImmediate();
        } catch (Exception e) {
            Logger.logException(e);
        }
        return false;
    }

    /**
     * Returns the top child fragment while the fragment has a child back stack, going down as far
     * as children stack their own (the secret folder's opened folder), and the page itself
     * otherwise. Returns null when the page is untracked or has no host.
     */
    public Fragment getVisibleChildFragment(int position) {
        // The child manager is read only when the page has a host; without a host, null is
        // returned.
        Fragment fragment = fragments.get(position);
        if (fragment != null && fragment.getHost() != null) {
            // Each pass takes the last fragment the child manager lists as the top one; a child
            // with an empty back stack ends the loop and is returned.
            while (hasChildBackStack(fragment)) {
                List<Fragment> childFragments = fragment.getChildFragmentManager().getFragments();
                fragment = childFragments.get(childFragments.size() - 1);
            }
            return fragment;
        }
        return null;
    }
}
