/*
 * Supplies search-result tabs for a view pager, one fragment per title, with the tab set chosen by
 * the tab the search started from. initializeTitles runs in the constructor and fixes the titles.
 * They are a discussions tab, an affiliate-links tab, a single courses tab when the organization
 * has course support, or one tab per enabled store section. getItem maps the title at a position
 * to a fragment and its arguments and adds the search flag and current query to every page.
 * updateSearchQuery changes the query and rebuilds every page with it.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.AffiliateLinksFragment;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.StoreEndLevelItemsFragment;
import com.galridex.reader.utility.SessionUtility;

import java.util.ArrayList;

public class SearchResultPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<String> TITLES;
    private Activity mActivity;
    private String mSearchQuery="";
    private String fromTab;
    /**
     * Supplied through setDiscussionArgs, which must be called before the discussions page is
     * first created.
     */
    private Bundle discussionArgs;

    public SearchResultPagerAdapter(FragmentManager fm,Activity activity,String searchQuery,String fromTab) {
        super(fm);
        this.mActivity=activity;
        this.mSearchQuery=searchQuery;
        this.fromTab=fromTab;
        initializeTitles();
    }

    public void setDiscussionArgs(Bundle discussionArgs) {
        this.discussionArgs = discussionArgs;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        Fragment fragment;
        if (fromTab.equalsIgnoreCase("Discussions")) {
            fragment = new DiscussionFragment();
            // Uses the caller's bundle object itself, so the search keys below are written into
            // the caller's Bundle.
            bundle = discussionArgs;
        } else if (fromTab.equalsIgnoreCase("Affiliate Links")) {
            fragment = new AffiliateLinksFragment();
            bundle.putBoolean("IS_LINK",true);
            fragment.setArguments(bundle);
        } else {
            fragment = new StoreEndLevelItemsFragment();
            // Titles are matched against localized strings; a title that matches none leaves
            // ITEM_TYPE unset.
            if (TITLES.get(position).equals(mActivity.getString(R.string.courses))) {
                bundle.putString("ITEM_TYPE", "courses");
            } else if(TITLES.get(position).equals(mActivity.getString(R.string.ebooks))){
                bundle.putString("ITEM_TYPE", "eBooks");
            } else if (TITLES.get(position).equals(mActivity.getString(R.string.STORE_ASSESSMENTS_TAB))) {
                bundle.putString("ITEM_TYPE", "assessments");
            } else if (TITLES.get(position).equals(mActivity.getString(R.string.videos))) {
                bundle.putString("ITEM_TYPE", "videos");
            } else if (TITLES.get(position).equals(mActivity.getString(R.string.packages))) {
                bundle.putString("ITEM_TYPE", "packages");
            }
        }
        bundle.putBoolean("IS_SEARCH", true);
        bundle.putString("SEARCH_QUERY", mSearchQuery);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void updateSearchQuery(String query) {
        this.mSearchQuery = query;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return TITLES.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so a
        // new query reaches the fragments.
        return POSITION_NONE;
    }


    private void initializeTitles(){
        SessionUtility sessionUtility=SessionUtility.getInstance(mActivity);
        TITLES=new ArrayList<>();
        if (fromTab.equalsIgnoreCase("Discussions")) {
            TITLES.add(mActivity.getString(R.string.publicforum));
        } else if (fromTab.equalsIgnoreCase("Affiliate Links")) {
            TITLES.add(mActivity.getString(R.string.affiliatelinks));
        } else if (sessionUtility.hasCourseSupport()) {
            TITLES.add(mActivity.getString(R.string.courses));
        } else {
            if (sessionUtility.getBooleanFromOrgByTag("storeEbooks")) {
                TITLES.add(mActivity.getString(R.string.ebooks));
            }
            if (sessionUtility.getBooleanFromOrgByTag("storeAssessments")) {
                TITLES.add(mActivity.getString(R.string.STORE_ASSESSMENTS_TAB));
            }
            if (sessionUtility.getBooleanFromOrgByTag("storeVideos")) {
                TITLES.add(mActivity.getString(R.string.videos));
            }
            if (sessionUtility.getBooleanFromOrgByTag("storePackages")) {
                TITLES.add(mActivity.getString(R.string.packages));
            }
        }
    }
}
