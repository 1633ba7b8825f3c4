/*
 * Keeps an ordered list of tab descriptions and builds each fragment only when the pager asks for
 * its position. Count and titles come from the same list, so position n is always the n-th added
 * tab.
 */
package ru.calvovel.android.flybook.ui.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs of a ViewPager: one fragment per tab, built from its class and arguments, with the tab
 * title as page title. Sets itself as the pager's adapter.
 */
public class BookListPagerAdapter extends FragmentPagerAdapter {
    private final ViewPager pager;
    private final List<Tab> tabs = new ArrayList<Tab>();

    private static final class Tab {
        private final Class<?> cls;
        private final Bundle args;
        private final String title;

        private Tab(Class<?> cls, Bundle args, String title) {
            this.cls = cls;
            this.args = args;
            this.title = title;
        }
    }

    public BookListPagerAdapter(FragmentManager fm, ViewPager pager) {
        super(fm);
        this.pager = pager;
        // The adapter attaches itself while it is still empty, so tabs added later reach the pager
        // through notifyDataSetChanged.
        pager.setAdapter(this);
    }

    /**
     * Adds a tab at the end.
     *
     * @param cls  fragment class of the tab
     * @param args fragment arguments, may be null
     * @param title tab title
     */
    public void addTab(Class<? extends Fragment> cls, Bundle args, String title) {
        tabs.add(new Tab(cls, args, title));
        // Without this call the pager would keep the old count and never show the new tab.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        Tab tab = tabs.get(position);
        // Fragment.instantiate creates the fragment by class name through reflection and sets args
        // as its arguments, so each tab class needs a public no-argument constructor.
        return Fragment.instantiate(pager.getContext(), tab.cls.getName(), tab.args);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).title;
    }
}
