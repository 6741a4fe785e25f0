/*
 * Tests of ApplicationListActivity with two fake packages installed beside the app itself, which
 * gives three rows. open builds the activity, waits for its background load to set an adapter, and
 * has the ListView create its row views so that checkboxes can be clicked. The tests cover storing
 * checked packages through LoadSaveListIgnor, a rotation during the load, the adapter's filter and
 * the toolbar back arrow.
 */
package com.dalvazo.lightingnotification;

import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalvazo.lightingnotification.adapters.ApplicationListAdapter;
import com.dalvazo.lightingnotification.utils.LoadSaveListIgnor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ApplicationListTest extends AppTest {
    ApplicationListActivity screen;
    ListView list;

    @Before
    public void installApps() {
        install("org.example.zoom", "Zoom");
        install("org.example.chat", "Chat");
    }

    /**
     * Only the package name and nonLocalizedLabel are set; the label is the name each row shows.
     */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void open() throws InterruptedException {
        screen = Robolectric.buildActivity(ApplicationListActivity.class).setup().get();
        list = screen.findViewById(R.id.listView_aApplicationList);
        // The adapter is set after a background load, so the test polls for it instead of
        // asserting at once.
        waitFor(() -> list.getAdapter() != null);
        // populateItems lays out the child views, so getChildAt(row) returns real rows afterwards.
        shadowOf(list).populateItems();
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            labels.add(((ApplicationListAdapter) list.getAdapter()).getItem(i).getName());
        return labels;
    }

    private CheckBox checkBox(int row) {
        return list.getChildAt(row).findViewById(R.id.cb_applicationListRow);
    }

    @Test
    public void checkedAppsAreStoredAndSurviveAReopen() throws InterruptedException {
        open();
        // The middle label is the app under test, and the rows are expected in label order.
        assertEquals(Arrays.asList("Chat", "Lighting Notification", "Zoom"), labels());
        for (int row = 0; row < 3; row++)
            assertNotNull(((ImageView) list.getChildAt(row).findViewById(R.id.ivLauncher_applicationListRow)).getDrawable());
        // Checks Chat (row 0) and Zoom (row 2).
        checkBox(0).performClick();
        checkBox(2).performClick();

        // A new activity is built here, so the checked states can only come from the stored list.
        open();
        assertTrue(checkBox(0).isChecked());
        assertFalse(checkBox(1).isChecked());
        assertTrue(checkBox(2).isChecked());
        // Unchecking Chat must rewrite the file so that only Zoom's package remains.
        checkBox(0).performClick();
        assertEquals(Collections.singletonList("org.example.zoom"), LoadSaveListIgnor.LoadList(app));
    }

    @Test
    public void rotatingWhileLoadingLeavesNoDialogAndNoLateListBehind() {
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask work is queued in loads instead of running, so the load is still pending when
        // the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<ApplicationListActivity> controller = Robolectric.buildActivity(ApplicationListActivity.class).setup();
        ApplicationListActivity first = controller.get();
        ProgressDialog dialog = first.dialog;
        // recreate destroys the first activity, and its progress dialog must be dismissed at that
        // point.
        controller.recreate();
        assertFalse(dialog.isShowing());
        // The queued loads run only after the rotation. The old activity's list must stay without
        // an adapter, while the new activity gets all three rows.
        for (Runnable load : loads)
            load.run();
        shadowOf(getMainLooper()).idle();
        assertNull(first.lvApplication.getAdapter());
        assertEquals(3, controller.get().lvApplication.getAdapter().getCount());
    }

    @Test
    public void filterNarrowsByPackageNameAndEmptyRestoresAll() throws InterruptedException {
        open();
        ((ApplicationListAdapter) list.getAdapter()).getFilter().filter("EXAMPLE.Z");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Collections.singletonList("Zoom"), labels());
        ((ApplicationListAdapter) list.getAdapter()).getFilter().filter("");
        waitFor(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void toolbarBackArrowGoesBack() throws InterruptedException {
        open();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The back arrow is the toolbar's ImageButton child.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton)
                toolbar.getChildAt(i).performClick();
        assertTrue(screen.isFinishing());
    }
}
