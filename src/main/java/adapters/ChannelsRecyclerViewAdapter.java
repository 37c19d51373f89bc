/*
 * Shows one row per product item, each with its description and a nested photo list, and filters
 * those rows through a shared list. Binding reads the mValues list given to the constructor.
 * CustomFilter rebuilds the static InforProRenglonActivity.filteredList from
 * InforProRenglonActivity.ITEMS_TASKS and then only asks the adapter to redraw. The visible rows
 * therefore change only as far as mValues refers to that filtered list.
 */
package adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.jaldenix.elephant.InforProRenglonActivity;
import com.jaldenix.elephant.R;

import java.util.List;

import models.AsignFotosActividadesContent.NewProductsList;

public class ChannelsRecyclerViewAdapter extends
        RecyclerView.Adapter<ChannelsRecyclerViewAdapter.ViewHolder> implements Filterable {

    /**
     * Held by reference, not copied, so the adapter shows whatever this list holds when it binds
     * or counts.
     */
    private final List<NewProductsList> mValues;
    private Context ctx;
    private CustomFilter mFilter;


    public ChannelsRecyclerViewAdapter(List<NewProductsList> items, Context context) {
        mValues = items;
        ctx = context;
        mFilter = new CustomFilter(ChannelsRecyclerViewAdapter.this);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.project_tasks_recycler_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.tvSubTaskName.setText(mValues.get(position).description);

        // Asignar adaptador con las fotos para Item
        CreateTasksImages createTasksImages = new CreateTasksImages();
        // Each bind hands the item's photos and the constructor's context to a fresh
        // CreateTasksImages, which sets up this row's nested rvTasksPhotos list.
        createTasksImages.setupRecyclerView(holder.rvTasksPhotos, mValues.get(position).photos, ctx);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView tvSubTaskName;
        final RecyclerView rvTasksPhotos;
        NewProductsList mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            tvSubTaskName = mView.findViewById(R.id.tvSubTaskName);
            rvTasksPhotos = mView.findViewById(R.id.rvTasksPhotos);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    private class CustomFilter extends Filter {
        private ChannelsRecyclerViewAdapter mAdapter;

        private CustomFilter(ChannelsRecyclerViewAdapter adapter) {
            super();
            this.mAdapter = adapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The shared list is emptied first, so every run starts from ITEMS_TASKS rather than
            // narrowing the previous result.
            InforProRenglonActivity.filteredList.clear();
            final FilterResults results = new FilterResults();
            // An empty constraint restores every item. Otherwise the pattern is lowercased then
            // trimmed, so " Torre " becomes "torre", and it matches any item whose lowercased
            // toString() contains it.
            if (constraint.length() == 0) {
                InforProRenglonActivity.filteredList.addAll(InforProRenglonActivity.ITEMS_TASKS);
            } else {
                final String filterPattern = constraint.toString().toLowerCase().trim();
                for (final NewProductsList item : InforProRenglonActivity.ITEMS_TASKS) {
                    if (item.toString().toLowerCase().contains(filterPattern)) {
                        InforProRenglonActivity.filteredList.add(item);
                    }
                }
            }
            results.values = InforProRenglonActivity.filteredList;
            results.count = InforProRenglonActivity.filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Nothing is copied from results here, because the matches already sit in
            // filteredList; redrawing is all that is left.
            mAdapter.notifyDataSetChanged();
        }
    }
}
