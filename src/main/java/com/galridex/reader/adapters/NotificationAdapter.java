/*
 * Binds notification entities into a RecyclerView list, asks its listener for the next page when
 * the last row is bound, and turns a tapped notification into an Intent for the matching screen.
 * The list is held by reference, so the caller appends pages to it and notifies the adapter. The
 * static isLoading flag is set to true before a page is requested and is cleared only outside this
 * adapter. Clicks switch on the entity's category and parse its link to pick the activity and its
 * extras. When no intent is built, the splash screen opens instead.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.activity.NotificationActivity;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.WalletTransactionsActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.NotificationEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private final NotificationListener listener;
    private ArrayList<NotificationEntity> mDataList;
    /**
     * Static, so it is shared by every instance; it is set here and reset only by the caller once
     * a page arrives.
     */
    public static boolean isLoading;
    private GlideRequests mGlideRequests;

    public NotificationAdapter(Context context,NotificationListener listener,ArrayList<NotificationEntity> mDataList) {
        this.mContext = context;
        this.listener=listener;
        this.mDataList=mDataList;
        mGlideRequests = GlideApp.with(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item,parent,false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The paging check runs before binding and fires only for the last row while no request is
        // pending.
        if(closeToEnd(position) && !isLoading) {
            loadMoreData();
        }

        ItemViewHolder viewHolder=(ItemViewHolder)holder;
        final NotificationEntity entity=mDataList.get(position);
        mGlideRequests.load(entity.getCustomImage())
                .error(R.drawable.ic_launcher)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(viewHolder.mThumbnail);

        viewHolder.mNotificationTitle.setText(entity.getTitle());
        viewHolder.mNotificationMessage.setText(entity.getMessage());
        viewHolder.mNotificationDate.setText(entity.getDate());
        // The entity is captured when the row is bound, so a click opens the item shown at that
        // moment.
        viewHolder.itemView.setOnClickListener(view -> onNotificationClicked(entity));

    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder{
        private ImageView mThumbnail;
        private TextView mNotificationTitle;
        private TextView mNotificationDate;
        private TextView mNotificationMessage;
        private ItemViewHolder(View view){
            super(view);
            mThumbnail=view.findViewById(R.id.profile_pic);
            mNotificationTitle=view.findViewById(R.id.notification_text_view);
            mNotificationDate=view.findViewById(R.id.notification_time);
            mNotificationMessage=view.findViewById(R.id.notification_sub_title);
        }
    }

    /**
     * Implemented by the list owner. loadMoreData(true) requests the next page, and getSkipCount
     * returns the offset the owner already uses.
     */
    public interface NotificationListener {
        void loadMoreData(boolean isIncremented);
        int getSkipCount();
    }

    private boolean closeToEnd(int itemPosition) {
        // Only the exact last index counts; with 20 items, paging triggers at position 19.
        return mDataList.size() - 1 == itemPosition;
    }

    private void loadMoreData() {
        // More data is assumed only if the list holds at least getSkipCount() +
        // NOTIFICATION_PAGE_SIZE items. For example, with skip 0 and a page size of 10, a list of
        // 7 means the last fetch came back short, so nothing is requested.
        if (mDataList.size() < listener.getSkipCount() + GalridexDbUtility.NOTIFICATION_PAGE_SIZE) {
            return;
        }
        isLoading=true;
        listener.loadMoreData(true);
    }

    private void onNotificationClicked(NotificationEntity entity){

        // Stays null for an unknown category or a link that matches no rule; the check after the
        // switch then opens the splash screen.
        Intent intent=null;
        final String link=entity.getLink();
        final String subLink=entity.getSubLink();
        final SessionUtility sessionUtility=SessionUtility.getInstance(mContext);
        switch (entity.getCategory()) {
            case "DISCUSSION":
                if (link==null) {
                    break;
                } else if (link.endsWith("/s/discussions")) {
                    intent = new Intent(mContext, SplashScreenActivity.class);
                    intent.putExtra("GO_TO_TAB","Discussions");
                }else if (link.contains("/s/discussions#")) {
                    String postId = link.split("#", -1)[1];
                    intent = new Intent(mContext, PostDetailActivity.class);
                    intent.putExtra("post_id",postId);
                    intent.putExtra("item_type","");
                    intent.putExtra("comment_id","");
                }
                break;
            case "COURSE_PLAYER":
                // Needs a link and a logged-in user; otherwise the splash screen opens.
                if (link == null || !sessionUtility.isLoggedIn()) {
                    break;
                } else {
                    String courseId = "";
                    intent = new Intent(mContext, CourseTocActivity2.class);
                    // Each branch strips its "/take..." suffix and keeps the last path segment as
                    // the course id, so ".../abc/take" gives "abc". The specific "#high=" and
                    // "#discussions" forms are tested before the generic "/take#", which would
                    // also match them.
                    if (link.endsWith("/take")) {
                        String courseTemp = link.replace("/take", "");
                        int index = courseTemp.lastIndexOf('/');
                        courseId = courseTemp.substring(index + 1);
                    } else if (link.contains("/take#high=")) {
                        if (link.endsWith("/take#high=")) {
                            String courseTemp = link.replace("/take#high=", "");
                            int index = courseTemp.lastIndexOf('/');
                            courseId = courseTemp.substring(index + 1);
                        } else {
                            // Takes the text after the first '='. For example,
                            // ".../abc/take#high=42" adds ITEMS_ADDED "42" and gives course "abc".
                            String item = link.split("=")[1];
                            String courseTemp = link.replace("/take#high=" + item, "");
                            int index = courseTemp.lastIndexOf('/');
                            courseId = courseTemp.substring(index + 1);
                            intent.putExtra("ITEMS_ADDED", item);
                        }
                    } else if (link.endsWith("/take#discussions")) {
                        String courseTemp = link.replace("/take#discussions", "");
                        int index = courseTemp.lastIndexOf('/');
                        courseId = courseTemp.substring(index + 1);
                        intent.putExtra("OPEN_DISCUSSION", true);
                    } else if (link.contains("/take#discussions-")) {
                        // The post id is the text after the last '-', so
                        // ".../abc/take#discussions-p9" gives post "p9" and course "abc". A post
                        // id containing '-' would be cut short.
                        int index = link.lastIndexOf('-');
                        String postId = link.substring(index + 1);
                        String courseTemp = link.replace("/take#discussions-" + postId, "");
                        index = courseTemp.lastIndexOf('/');
                        courseId = courseTemp.substring(index + 1);
                        intent.putExtra("OPEN_DISCUSSION", true);
                        intent.putExtra("POST_ID", postId);
                    } else if (link.contains("/take#")) {
                        // For example, ".../abc/take#item7" opens item "item7" in course "abc". If
                        // no branch matches, the course id stays "".
                        String openItem = link.split("#", -1)[1];
                        String courseTemp = link.replace("/take#" + openItem, "");
                        int index = courseTemp.lastIndexOf('/');
                        courseId = courseTemp.substring(index + 1);
                        intent.putExtra("OPEN_ITEM", openItem);
                    }
                    intent.putExtra("IS_DOWNLOADED", false);
                    intent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                    intent.putExtra("TITLE", "");
                    intent.putExtra("COURSE_ID", courseId);

                    // COURSE_TYPE depends on which substring the packageName string resource
                    // contains; any other package gets "normal".
                    String packageStr = mContext.getResources().getString(R.string.packageName);
                    if (packageStr.contains("suraasa")) {
                        intent.putExtra("COURSE_TYPE", "gamified");
                    } else if (packageStr.contains("idams")) {
                        intent.putExtra("COURSE_TYPE", "sdcard");
                    } else {
                        intent.putExtra("COURSE_TYPE", "normal");
                    }
                    intent.putExtra("IS_SAMPLE", false);
                    // Both branches of the if end in break, so control never falls through into
                    // COURSE_DISCUSSION.
                    break;
                }
            case "COURSE_DISCUSSION":
                if (link == null || !sessionUtility.isLoggedIn()) {
                    break;
                } else {
                    // Only links containing "/take#discussions" build an intent; any other link
                    // leaves it null, and the splash screen opens.
                    if (link.contains("/take#discussions")) {
                        String courseId = "";
                        intent = new Intent(mContext, CourseTocActivity2.class);
                        intent.putExtra("IS_DOWNLOADED", false);
                        intent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                        intent.putExtra("TITLE", "");
                        String packageStr = mContext.getResources().getString(R.string.packageName);
                        if (packageStr.contains("suraasa")) {
                            intent.putExtra("COURSE_TYPE", "gamified");
                        } else if (packageStr.contains("idams")) {
                            intent.putExtra("COURSE_TYPE", "sdcard");
                        } else {
                            intent.putExtra("COURSE_TYPE", "normal");
                        }
                        intent.putExtra("IS_SAMPLE", false);
                        if (link.endsWith("/take#discussions")) {
                            String courseTemp = link.replace("/take#discussions", "");
                            int index = courseTemp.lastIndexOf('/');
                            courseId = courseTemp.substring(index + 1);
                            intent.putExtra("OPEN_DISCUSSION", true);
                        } else if (link.contains("/take#discussions-")) {
                            int index = link.lastIndexOf('-');
                            String postId = link.substring(index + 1);
                            String courseTemp = link.replace("/take#discussions-" + postId, "");
                            index = courseTemp.lastIndexOf('/');
                            courseId = courseTemp.substring(index + 1);
                            intent.putExtra("OPEN_DISCUSSION", true);
                            intent.putExtra("POST_ID", postId);
                        }
                        intent.putExtra("COURSE_ID", courseId);
                    }
                    break;
                }
            case "NOTIFICATION":
                intent=new Intent(mContext,NotificationActivity.class);
                break;
            case "CATEGORY":
                intent = new Intent(mContext, StoreCategoryActivity.class);
                intent.putExtra("ITEM_TYPE", "courses");
                intent.putExtra("ITEM_LEVEL", "1");
                // The last path segment becomes the category title, so ".../category/science"
                // gives "science".
                String categoryWebUrl = entity.getLink();
                int index = categoryWebUrl.lastIndexOf('/');
                String categoryName = categoryWebUrl.substring(index + 1);
                intent.putExtra("ITEM_TITLE", categoryName);
                intent.putExtra("QUERY_DATA", "");
                intent.putStringArrayListExtra("BREAD_CRUM", new ArrayList<String>());
                break;
            case "COURSE":
                intent = new Intent(mContext, StoreCourseDetailActivity.class);
                // A non-empty subLink wins; otherwise the link's last path segment identifies the
                // course.
                if (subLink!=null && subLink.length()>0) {
                    intent.putExtra("COURSE_WEB_URL", subLink);
                } else {
                    intent.putExtra("COURSE_WEB_URL", link.substring(link.lastIndexOf('/')+1));
                }

                // Any course type other than "normal", compared without case, marks the course as
                // a package.
                if (!entity.getCourseType().equalsIgnoreCase("normal")) {
                    intent.putExtra("IS_PACKAGE_COURSE", true);
                }
                break;
            case "BLOG_PAGE":
                intent = new Intent(mContext, NewsDetailActivity.class);
                if (subLink != null && subLink.length()>0) {
                    intent.putExtra("blog_id", subLink);
                } else {
                    intent.putExtra("blog_id", link.substring(link.lastIndexOf('/')+1));
                }
                break;
            case "WALLET":
                // Logged-out users fall back to the splash screen.
                if (sessionUtility.isLoggedIn()) {
                    intent = new Intent(mContext, WalletTransactionsActivity.class);
                }
                break;
            case "LINK":
            case "CUSTOM_PAGE":
            case "CUSTOM":
                intent = new Intent(mContext, WebviewActivity.class);
                intent.putExtra("TITLE",entity.getTitle());
                String loadUrl=link;
                // Only "/s/pages/" URLs get mobile=true, joined with '&' if a query already exists
                // and '?' if not. So ".../s/pages/a?x=1" becomes ".../s/pages/a?x=1&mobile=true".
                if (loadUrl.contains("/s/pages/")) {
                    if (loadUrl.contains("?")) {
                        loadUrl=loadUrl+"&mobile=true";
                    } else {
                        loadUrl=loadUrl+"?mobile=true";
                    }
                }
                intent.putExtra("URL",loadUrl);
                break;
            case "HOMEPAGE":
                intent = new Intent(mContext, SplashScreenActivity.class);
                break;
        }

        if (intent==null) {
            intent=new Intent(mContext,SplashScreenActivity.class);
        }
        mContext.startActivity(intent);
    }
}
