/*
 * Shows the notifications kept in the SQLite store as a RecyclerView list. It reads the first page
 * at offset 0 when the screen is created. When the adapter calls loadMoreData, the next page is
 * read and appended. mSkipCount and NotificationAdapter's static isLoading flag are shared with
 * the adapter through this listener interface.
 */
package com.galridex.reader.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.NotificationAdapter;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.NotificationEntity;

import java.util.ArrayList;

/**
 * The stored notifications, newest first, a page of 12 at a time.
 */
public class NotificationActivity extends AppCompatActivity implements NotificationAdapter.NotificationListener {
    private final ArrayList<NotificationEntity> mNotifications = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private NotificationAdapter mAdapter;
    /**
     * The offset of the page to read next. It starts at 0, which matches the first page read in
     * onCreate.
     */
    private int mSkipCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        mNotifications.addAll(GalridexDbUtility.getNotifications(this, 0));
        mRecyclerView = findViewById(R.id.notification_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new NotificationAdapter(this, this, mNotifications);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void loadMoreData(boolean isIncremented) {
        if (isIncremented) {
            // After the first page, one incremented call sets this to 12, so the next query
            // returns rows 13 to 24 in newest-first order.
            mSkipCount += GalridexDbUtility.NOTIFICATION_PAGE_SIZE;
        }
        // The adapter asks while it binds a row, so the new rows are added after that pass.
        mRecyclerView.post(() -> {
            // New rows are appended at the old size, so notifyItemRangeInserted covers only them.
            // An empty page inserts zero rows.
            int start = mNotifications.size();
            mNotifications.addAll(GalridexDbUtility.getNotifications(this, mSkipCount));
            mAdapter.notifyItemRangeInserted(start, mNotifications.size() - start);
            // The adapter's shared flag is cleared only after the new rows are in the list.
            NotificationAdapter.isLoading = false;
        });
    }

    @Override
    public int getSkipCount() {
        return mSkipCount;
    }
}
