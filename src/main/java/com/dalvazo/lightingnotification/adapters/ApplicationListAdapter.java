/*
 * Backs the application list: it binds rows showing each app's name and icon, plus a checkbox that
 * edits the saved ignore list. Two static lists are shared with the filter. itemsFiltered starts
 * as the caller's list and is what getItem and getView index. appItemModels is a copy made at
 * construction and is the source every filter pass searches. Ticking or clearing a row's checkbox
 * swaps in a new model with the new flag at that position and writes the package name list through
 * LoadSaveListIgnor. publishResults replaces itemsFiltered and refills the ArrayAdapter's own
 * contents.
 */
package com.dalvazo.lightingnotification.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvazo.lightingnotification.R;
import com.dalvazo.lightingnotification.models.AppItemModel;
import com.dalvazo.lightingnotification.utils.LoadSaveListIgnor;

import java.util.ArrayList;
import java.util.List;

public class ApplicationListAdapter extends ArrayAdapter<AppItemModel> implements Filterable {
    private Context context;
    int id;
    private Filter filter;
    /**
     * Static, so every adapter instance shares it and the most recently constructed adapter sets
     * it.
     */
    public static List<AppItemModel> itemsFiltered;
    public static List<AppItemModel> appItemModels;
    SharedPreferences prefs;


    public ApplicationListAdapter(Context context, int textViewResourceId, List<AppItemModel> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.id = textViewResourceId;
        // This is the caller's list itself, not a copy, so checkbox edits below change that list
        // in place.
        this.itemsFiltered = items;
        // The checkbox handler only replaces entries in itemsFiltered, so this copy keeps the
        // ignored flags each model had at construction.
        this.appItemModels = new ArrayList<AppItemModel>(items);
        this.filter = new ApplicationListFilter();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        getFilter();
    }

    @Override
    public AppItemModel getItem(int position) {
        // Positions index itemsFiltered, not the list ArrayAdapter keeps internally.
        return itemsFiltered.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ApplicationViewHolder holder;
        // Rows are recycled: a new row is inflated and gets its view holder only when there is no
        // old view to reuse.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(id, null);
            holder = new ApplicationViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ApplicationViewHolder) convertView.getTag();
        }
        // With an empty list, or a position past the end, nothing is bound and a recycled row
        // keeps its previous content.
        if (itemsFiltered.size() != 0) {
            try {
                holder.build(itemsFiltered.get(position).getName(), itemsFiltered.get(position).getImage(), itemsFiltered.get(position).getIgnor());
            } catch (IndexOutOfBoundsException e) {

            }
        }
        final ApplicationViewHolder finalHolder = holder;
        // The listener is set again on every bind so that a recycled checkbox acts on the position
        // it now shows.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The model is removed and a new one inserted at the same index, which keeps the
                // list order and changes only the ignored flag.
                final AppItemModel item = itemsFiltered.get(position);
                itemsFiltered.remove(position);
                if (finalHolder.checkBox.isChecked()) {
                    // The package name (the model's description) is appended to the saved ignore
                    // list without checking whether it is already there.
                    itemsFiltered.add(position, new AppItemModel(item.getName(), item.getImage(), item.getDescription(), true));
                    List<String> itemsIgnore = LoadSaveListIgnor.LoadList(context);
                    itemsIgnore.add(itemsFiltered.get(position).getDescription());
                    LoadSaveListIgnor.SaveList(context, itemsIgnore);
                } else {
                    itemsFiltered.add(position, new AppItemModel(item.getName(), item.getImage(), item.getDescription(), false));
                    List<String> itemsIgnore = LoadSaveListIgnor.LoadList(context);
                    // Every matching entry is removed, and the list is saved after each removal.
                    for (int i = 0; i < itemsIgnore.size(); i++) {
                        if (itemsIgnore.get(i).equals(itemsFiltered.get(position).getDescription())) {
                            itemsIgnore.remove(i);
                            LoadSaveListIgnor.SaveList(context, itemsIgnore);
                        }
                    }
                }
            }
        });
        return convertView;
    }

    private class ApplicationViewHolder {
        private TextView txt_name;
        private ImageView image;
        private CheckBox checkBox;

        private ApplicationViewHolder(View v) {
            txt_name = v.findViewById(R.id.lblName_applicationListRow);
            image = v.findViewById(R.id.ivLauncher_applicationListRow);
            checkBox = v.findViewById(R.id.cb_applicationListRow);
        }

        /**
         * The checkbox state comes from the model's ignored flag, so rebinding a recycled row
         * shows the correct tick.
         */
        void build(String title, Drawable i, boolean ignor) {
            txt_name.setText(title);
            checkBox.setChecked(ignor);
            image.setImageDrawable(i);
        }
    }


    public String applicationLabel(ApplicationInfo info) {
        final PackageManager p = context.getPackageManager();
        return p.getApplicationLabel(info).toString();
    }

    @Override
    public Filter getFilter() {
        // The constructor already creates the filter, so this branch only runs if the field was
        // cleared.
        if (filter == null)
            filter = new ApplicationListFilter();
        return filter;
    }

    private class ApplicationListFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is case-insensitive and uses the description, which is the package name,
            // not the label; for example, "Mail" matches "com.example.mail".
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            if (constraint.toString().length() > 0) {
                ArrayList<AppItemModel> filt = new ArrayList<AppItemModel>();
                ArrayList<AppItemModel> Items = new ArrayList<AppItemModel>();
                // performFiltering runs on a filter worker thread, so the shared list is copied
                // under a lock before the scan.
                synchronized (this) {
                    Items.addAll(appItemModels);
                }
                for (int i = 0, l = Items.size(); i < l; i++) {
                    AppItemModel m = Items.get(i);
                    if (m.getDescription().toLowerCase().contains(constraint))
                        filt.add(m);
                }
                result.count = filt.size();
                result.values = filt;
            } else {
                synchronized (this) {
                    result.count = appItemModels.size();
                    result.values = appItemModels;
                }
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; after replacing itemsFiltered, the ArrayAdapter's contents
            // are cleared and refilled so that getCount matches the filtered list.
            itemsFiltered = (ArrayList<AppItemModel>) results.values;
            notifyDataSetChanged();
            clear();
            for (int i = 0, l = itemsFiltered.size(); i < l; i++)
                add(itemsFiltered.get(i));
            notifyDataSetInvalidated();
        }
    }

}
