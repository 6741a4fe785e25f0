/*
 * Maps pager positions 0, 1 and 2 to new SMSFragment, CallFragment and ApplicationFragment
 * instances for MainActivity's ViewPager.
 */
package com.dalvazo.lightingnotification.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dalvazo.lightingnotification.backbone.DalvazoFragment;
import com.dalvazo.lightingnotification.fragments.ApplicationFragment;
import com.dalvazo.lightingnotification.fragments.CallFragment;
import com.dalvazo.lightingnotification.fragments.SMSFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }
    @Override
    public Fragment getItem(int position) {
        // Any position outside 0 to 2 returns null; getCount keeps the pager inside that range.
        DalvazoFragment result = null;
        switch (position) {
            case 0:
                result = new SMSFragment();
                break;
            case 1:
                result = new CallFragment();
                break;
            case 2:
                result = new ApplicationFragment();
                break;
        }
        return result;
    }

    @Override
    public int getCount() {
        // Must match both the number of cases above and the number of tab models built in
        // MainActivity.initTabBar.
        return 3;
    }
}
