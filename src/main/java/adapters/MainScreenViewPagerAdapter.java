/*
 * Pager adapter that keeps an ordered list of tab descriptions. When FragmentPagerAdapter asks for
 * a position, it creates that page's fragment from the stored class and arguments. Tab titles come
 * from the same list.
 */
package adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class MainScreenViewPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
    private Context mContext;

    static final class TabInfo {
        private final String name;
        private final Class<?> fragmentClass;
        private final Bundle args;

        TabInfo(String tabName, Class<?> tabClass, Bundle tabArgs) {
            this.name = tabName;
            this.fragmentClass = tabClass;
            this.args = tabArgs;
        }
        
        public String getName() {
            return this.name;
        }
    }

    public MainScreenViewPagerAdapter(FragmentActivity activity) {
        super(activity.getSupportFragmentManager());
        this.mContext = activity;
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
        return mTabs.get(position).getName();
    }

    /**
     * Tabs are appended, so a tab's page position is its insertion order. notifyDataSetChanged
     * makes the pager pick up the new count.
     */
    public void addTab(String name, String tag, Class<?> fragment, Bundle args) {
        mTabs.add(new TabInfo(name, fragment, args));
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = mTabs.get(position);
        // Fragment.instantiate builds the fragment by class name and attaches args to it, so the
        // class needs a public no-argument constructor.
        return Fragment.instantiate(mContext, info.fragmentClass.getName(), info.args);
    }
}
