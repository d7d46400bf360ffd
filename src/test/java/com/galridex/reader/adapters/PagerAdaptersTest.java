/*
 * Checks the two fragment pager adapters. For SearchResultPagerAdapter, it checks which tabs come
 * from the tab name and the organization's store flags, and what arguments each page gets. For
 * StorePackageDetailViewPagerAdapter, it checks how five titles map to fragment types. A bare
 * FragmentActivity hosts a ViewPager: show() attaches an adapter and lets its fragment work run,
 * and page() asks the adapter for the fragment at a position. Some adapters are checked only
 * through getItem and titles, without being shown.
 */
package com.galridex.reader.adapters;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galridex.learn.reader.R;
import com.galridex.reader.ReaderTestBase;
import com.galridex.reader.fragments.AffiliateLinksFragment;
import com.galridex.reader.fragments.BookstorePackageDetailPageAssessmentListFragment;
import com.galridex.reader.fragments.BookstorePackageDetailPageBookListFragment;
import com.galridex.reader.fragments.BookstorePackageDetailPageVideoListFragment;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.StoreEndLevelItemsFragment;
import com.galridex.reader.fragments.StoreItemDescriptionFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PagerAdaptersTest extends ReaderTestBase {
    private FragmentActivity activity;
    private ViewPager pager;

    @Before
    public void setUpPager() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        pager = new ViewPager(activity);
        // Fragment pages are added under the pager's view id, so the pager needs one.
        pager.setId(View.generateViewId());
        // A limit of four keeps pages 0 to 4 alive around page 0, so all five package tabs are
        // created once shown.
        pager.setOffscreenPageLimit(4);
        activity.setContentView(pager);
    }

    private void show(PagerAdapter adapter) {
        pager.setAdapter(adapter);
        // Idling runs the fragment transactions that setAdapter left pending.
        shadowOf(getMainLooper()).idle();
    }

    private Fragment page(PagerAdapter adapter, int position) {
        return (Fragment) adapter.instantiateItem(pager, position);
    }

    private static List<String> titles(PagerAdapter adapter) {
        List<String> titles = new ArrayList<>();
        // Collects each page title in position order so the whole list can be compared at once.
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getPageTitle(i).toString());
        }
        return titles;
    }

    @Test
    public void searchTabsFollowFromTabAndStoreFlagsAndCarryTheQuery() throws Exception {
        // With store assessments and packages off, the Store tab lists only eBooks and Videos.
        // Each page is a StoreEndLevelItemsFragment marked as a search and given the query.
        saveOrganization("storeAssessments", false, "storePackages", false);
        SearchResultPagerAdapter store = new SearchResultPagerAdapter(activity.getSupportFragmentManager(), activity, "algebra", "Store");
        show(store);
        assertEquals(Arrays.asList("eBooks", "Videos"), titles(store));
        Bundle videos = page(store, 1).getArguments();
        assertTrue(page(store, 1) instanceof StoreEndLevelItemsFragment);
        assertEquals("videos", videos.getString("ITEM_TYPE"));
        assertTrue(videos.getBoolean("IS_SEARCH"));
        assertEquals("algebra", videos.getString("SEARCH_QUERY"));

        // After idling, page 0's arguments show the new query, while ITEM_TYPE is unchanged.
        store.updateSearchQuery("geometry");
        shadowOf(getMainLooper()).idle();
        assertEquals("geometry", page(store, 0).getArguments().getString("SEARCH_QUERY"));
        assertEquals("eBooks", page(store, 0).getArguments().getString("ITEM_TYPE"));

        // With courseSupport on, the Store tab yields a single Courses tab; getItem builds its
        // fragment directly.
        saveOrganization("courseSupport", true);
        SearchResultPagerAdapter courses = new SearchResultPagerAdapter(activity.getSupportFragmentManager(), activity, "algebra", "Store");
        assertEquals(Arrays.asList("Courses"), titles(courses));
        assertEquals("courses", courses.getItem(0).getArguments().getString("ITEM_TYPE"));

        SearchResultPagerAdapter discussions = new SearchResultPagerAdapter(activity.getSupportFragmentManager(), activity, "forum", "Discussions");
        // The discussion arguments are passed in separately and end up next to the search query in
        // the single public-forum page.
        Bundle discussionArgs = new Bundle();
        discussionArgs.putString("GROUP_ID", "g1");
        discussions.setDiscussionArgs(discussionArgs);
        Fragment discussion = discussions.getItem(0);
        assertEquals(Arrays.asList(activity.getString(R.string.publicforum)), titles(discussions));
        assertTrue(discussion instanceof DiscussionFragment);
        assertEquals("g1", discussion.getArguments().getString("GROUP_ID"));
        assertEquals("forum", discussion.getArguments().getString("SEARCH_QUERY"));

        // The Affiliate Links tab gives one AffiliateLinksFragment flagged IS_LINK, even with an
        // empty query.
        SearchResultPagerAdapter links = new SearchResultPagerAdapter(activity.getSupportFragmentManager(), activity, "", "Affiliate Links");
        assertEquals(Arrays.asList(activity.getString(R.string.affiliatelinks)), titles(links));
        assertTrue(links.getItem(0) instanceof AffiliateLinksFragment);
        assertTrue(links.getItem(0).getArguments().getBoolean("IS_LINK"));
    }

    @Test
    public void packageDetailTabsGetTheirFragmentsAndArguments() {
        // The five titles are in the order the adapter maps them: description, courses, eBooks,
        // assessments, videos. Each position gets its own fragment type and ITEM_TYPE, and the
        // description page also gets the package web URL.
        ArrayList<String> titles = new ArrayList<>(Arrays.asList(activity.getString(R.string.description), activity.getString(R.string.courses),
                activity.getString(R.string.ebooks), activity.getString(R.string.STORE_ASSESSMENTS_TAB), activity.getString(R.string.videos)));
        StorePackageDetailViewPagerAdapter adapter = new StorePackageDetailViewPagerAdapter(activity.getSupportFragmentManager(), titles, activity, "https://demo.example/p/pkg1");
        show(adapter);
        assertEquals(titles, titles(adapter));
        assertTrue(page(adapter, 0) instanceof StoreItemDescriptionFragment);
        assertEquals("packages", page(adapter, 0).getArguments().getString("ITEM_TYPE"));
        assertEquals("https://demo.example/p/pkg1", page(adapter, 0).getArguments().getString("ITEM_WEB_URL"));
        assertTrue(page(adapter, 1) instanceof BookstorePackageDetailPageBookListFragment);
        assertEquals("courses", page(adapter, 1).getArguments().getString("ITEM_TYPE"));
        assertEquals("eBooks", page(adapter, 2).getArguments().getString("ITEM_TYPE"));
        assertTrue(page(adapter, 3) instanceof BookstorePackageDetailPageAssessmentListFragment);
        assertTrue(page(adapter, 4) instanceof BookstorePackageDetailPageVideoListFragment);
    }
}
