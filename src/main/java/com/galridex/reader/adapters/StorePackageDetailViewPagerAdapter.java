/*
 * Maps a caller-supplied list of tab titles to the fragments for a package's detail pages. Each
 * title is matched against localized string resources to choose a list fragment for courses,
 * eBooks, assessments or videos, or a description fragment that gets the package web URL. The
 * titles list is kept by reference, and its order sets the tab order.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.BookstorePackageDetailPageAssessmentListFragment;
import com.galridex.reader.fragments.BookstorePackageDetailPageBookListFragment;
import com.galridex.reader.fragments.BookstorePackageDetailPageVideoListFragment;
import com.galridex.reader.fragments.StoreItemDescriptionFragment;

import java.util.ArrayList;

public class StorePackageDetailViewPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<String> TITLES;
    private Activity mActivity;
    private String packageWebUrl;

    public StorePackageDetailViewPagerAdapter(FragmentManager fm,ArrayList<String> titles, Activity activity,String packageWebUrl) {
        super(fm);
        this.mActivity=activity;
        this.packageWebUrl=packageWebUrl;
        this.TITLES=titles;
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null when the title matches none of the five strings.
        Fragment fragment=null;
        if (TITLES.get(position).equals(mActivity.getString(R.string.courses))) {
            // One list fragment serves both courses and eBooks, told apart by ITEM_TYPE.
            fragment=new BookstorePackageDetailPageBookListFragment();
            Bundle bundle=new Bundle();
            bundle.putString("ITEM_TYPE","courses");//courses,eBooks etc
            fragment.setArguments(bundle);
        } else if (TITLES.get(position).equals(mActivity.getString(R.string.ebooks))) {
            fragment = new BookstorePackageDetailPageBookListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ITEM_TYPE", "eBooks");//courses,eBooks etc
            fragment.setArguments(bundle);
        } else if (TITLES.get(position).equals(mActivity.getString(R.string.STORE_ASSESSMENTS_TAB))) {
            // The assessment and video fragments get no arguments.
            fragment = new BookstorePackageDetailPageAssessmentListFragment();
        } else if (TITLES.get(position).equals(mActivity.getString(R.string.videos))) {
            fragment = new BookstorePackageDetailPageVideoListFragment();
        } else if (TITLES.get(position).equals(mActivity.getString(R.string.description))) {
            fragment = new StoreItemDescriptionFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ITEM_TYPE","packages");//only while packages
            // Only the description page receives packageWebUrl.
            bundle.putString("ITEM_WEB_URL",packageWebUrl);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES.get(position);
    }


    @Override
    public int getCount() {
        return TITLES.size();
    }
}
