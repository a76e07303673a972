/*
 * Lists the information pages of the current app and opens the chosen one. onCreate loads the app
 * from AppState, queries its page rows through the content resolver and binds each row's title to
 * a list item. A click looks up the page by row id and passes it, with the app, to
 * InformationActivity.
 */
package com.alsanix.android.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.crashlytics.android.Crashlytics;
import com.google.android.apps.analytics.easytracking.TrackedListActivity;
import com.alsanix.android.app537.R;
import com.alsanix.android.content.App;
import com.alsanix.android.content.AppPageColumns;
import com.alsanix.android.content.provider.MyToursProviderUtils;
import com.alsanix.android.state.AppState;

import java.io.IOException;

public class InformationListActivity extends TrackedListActivity {

    private App mApp;
    private Cursor appPagesCursor = null;
    private MyToursProviderUtils providerUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.information_list);

        providerUtils = MyToursProviderUtils.Factory.get(this);

        try {
            mApp = AppState.get(this);
        } catch (IOException e) {
            Crashlytics.logException(e);
            finish();
            // Returning here keeps the query from running with no app loaded.
            return;
        }

        // Selection is built from the app id, e.g. "appid=12".
        appPagesCursor = getContentResolver().query(AppPageColumns.CONTENT_URI,
                null, "appid=" + this.mApp.getId(), null, null);

        // The activity deactivates and requeries the cursor along with its own lifecycle.
        startManagingCursor(appPagesCursor);

        setListAdapter();

    }

    private void setListAdapter() {

        // Maps the "title" column into each item's title view; SimpleCursorAdapter needs an _id
        // column, whose value arrives as id in onListItemClick.
        SimpleCursorAdapter appPageDataAdapter = new SimpleCursorAdapter(this,
                R.layout.information_list_item, appPagesCursor,
                new String[] { "title" },
                new int[] { R.id.app_page_list_item_title });

        setListAdapter(appPageDataAdapter);
    }

    @Override
    protected void onListItemClick(final ListView l, final View v,
                                   final int position, final long id) {
        Intent intent = new Intent(this, InformationActivity.class);
        // These extra names match what InformationActivity reads.
        intent.putExtra("app_page", (Parcelable) providerUtils.getAppPage(id));
        intent.putExtra("app", (Parcelable) mApp);
        startActivity(intent);

    }
}
