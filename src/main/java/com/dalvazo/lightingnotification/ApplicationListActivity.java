/*
 * Shows every installed application with a checkbox that marks it as ignored, building the list
 * off the main thread. onCreate sets up the toolbar and starts a ListAppTask. The task's
 * onPreExecute shows a progress dialog and loads the saved ignore list. doInBackground asks the
 * PackageManager for the installed apps and builds one AppItemModel per app. onPostExecute sorts
 * the models by name and hands them to an ApplicationListAdapter on the list view. The task writes
 * the activity's dialog and adapter fields, and onDestroy dismisses that same dialog.
 */
package com.dalvazo.lightingnotification;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.dalvazo.lightingnotification.adapters.ApplicationListAdapter;
import com.dalvazo.lightingnotification.models.AppItemModel;
import com.dalvazo.lightingnotification.utils.LoadSaveListIgnor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ApplicationListActivity extends AppCompatActivity {
    Toolbar toolbar;
    /**
     * Created by the task's onPreExecute; dismissed both by onPostExecute and by onDestroy.
     */
    ProgressDialog dialog;
    ListView lvApplication;
    ApplicationListAdapter adapter;
    ListAppTask task;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_applicationlist);
        lvApplication = findViewById(R.id.listView_aApplicationList);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The task is started from onCreate, so every new instance of this screen scans the
        // installed apps again.
        task = new ListAppTask(this);
        task.execute();
    }

    @Override
    protected void onDestroy() {
        // A rotation during loading destroys this screen: its late result must not reach these
        // views, and the dialog must not stay on a dead window.
        task.cancel(false);
        dialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * A non-static inner class, so it can set the enclosing activity's dialog, adapter and
     * lvApplication fields directly.
     */
    class ListAppTask extends AsyncTask<Void, Void, Void> {
        String TAG = "ListAppTask";
        List<ApplicationInfo> packages;
        List<AppItemModel> appItemModels = new ArrayList<>();
        Context context;
        /**
         * Package names saved by LoadSaveListIgnor; replaced in onPreExecute before doInBackground
         * reads it.
         */
        public List<String> itemsIgnore = new ArrayList<>();

        public ListAppTask(Context context) {
            this.context = context;
        }


        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(ApplicationListActivity.this, "",
                    getString(R.string.loading_text), true);
            // Loaded on the UI thread in onPreExecute, which always runs before doInBackground
            // starts.
            this.itemsIgnore = LoadSaveListIgnor.LoadList(context);
        }


        @Override
        protected Void doInBackground(Void... params) {
            final PackageManager pm = context.getPackageManager();
            //get a list of installed apps.
            packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages) {
                String title = applicationLabel(pm, packageInfo);

                Uri uri = Uri.parse("android.resource://" + packageInfo.packageName + "/" + packageInfo.icon);
                Drawable image;
                Boolean ignor = false;
                // Linear scan of the ignore list with no early exit, so the flag is true if any
                // entry equals this package name, and duplicate entries change nothing.
                for (int i = 0; i < itemsIgnore.size(); i++) {
                    if (itemsIgnore.get(i).equals(packageInfo.packageName))
                        ignor = true;
                }
                // If the icon stream cannot be opened, the IOException (FileNotFoundException
                // included) falls back to this app's own launcher icon.
                try {
                    InputStream inputStream = context.getContentResolver().openInputStream(uri);
                    image = Drawable.createFromStream(inputStream, uri.toString());
                    inputStream.close();
                } catch (IOException e) {
                    image = context.getResources().getDrawable(R.drawable.ic_launcher);
                }

                // Ignored apps are still listed; the flag only sets the initial state of the row's
                // checkbox.
                appItemModels.add(new AppItemModel(title, image, packageInfo.packageName, ignor));
            }
            return null;

        }

        public String applicationLabel(PackageManager p, ApplicationInfo info) {
            return p.getApplicationLabel(info).toString();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();
            // Sorting happens on the UI thread after loading; String.compareTo is case-sensitive,
            // so a label such as "Zoom" sorts before "apps".
            Collections.sort(appItemModels, new ListComparator(context));
            adapter = new ApplicationListAdapter(context, R.layout.listitem_applications, appItemModels);
            lvApplication.setAdapter(adapter);

        }

        /**
         * Keeps a context it never uses; the order depends only on getName().
         */
        public class ListComparator implements Comparator<AppItemModel> {
            Context context;

            public ListComparator(Context context) {
                this.context = context;
            }

            @Override
            public int compare(AppItemModel lhs, AppItemModel rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        }
    }
}
