/*
 * Lists projects by alias in a single-selection list and filters them by a typed query. getView
 * marks the row at mSelectedItem as chosen. CustomFilter matches against the full
 * SignInActivity.mListaProyectos and writes the matches into
 * SignInActivity.listaProyectosFiltrada. It then either calls back into the sign-in activity with
 * the first match or just redraws. Rows come from the list given to the constructor, so filtering
 * changes them only as far as that list is listaProyectosFiltrada.
 */
package adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.jaldenix.elephant.R;
import com.jaldenix.elephant.SignInActivity;

import java.util.ArrayList;

import models.Proyecto;

public class ProyectoAdapter extends BaseAdapter implements Filterable {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Proyecto> myList = new ArrayList<Proyecto>();
    private SignInActivity signInActivity;
    private CustomFilter mFilter;
    /**
     * -1 marks no row. setSelectedItem only stores the index, so the highlight appears when rows
     * are next drawn through getView.
     */
    private int mSelectedItem = -1;

    public ProyectoAdapter(SignInActivity context, ArrayList<Proyecto> apps) {
        signInActivity = context;
        this.context = context;
        myList = apps;
        inflater = LayoutInflater.from(this.context);
        mFilter = new CustomFilter(ProyectoAdapter.this);
    }

    /**
     * Assign selected item from listView
     *
     * @param index Item selected to assign
     */
    public void setSelectedItem(int index) {
        mSelectedItem = index;
    }

    @Override
    public int getCount() {
        return myList.size();
    }

    @Override
    public Proyecto getItem(int pos) {
        return myList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so an id follows the row's place in the current list,
        // not the project.
        return pos;
    }

    @Override
    public View getView(int pos, View child, ViewGroup parent) {
        MyViewHolder holder;
        // Views handed back for reuse keep their MyViewHolder in the tag, so findViewById runs
        // only when a row is first inflated.
        if (child == null) {
            child = inflater.inflate(R.layout.list_item_proyecto, parent, false);
            holder = new MyViewHolder(child);
            child.setTag(holder);
        } else {
            holder = (MyViewHolder) child.getTag();
        }

        // Both branches set background, selected state, check and check mark, because a reused
        // view may still carry the other state. With mSelectedItem 2, only the row at position 2
        // gets the accent colour.
        if (pos == mSelectedItem) {
            child.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
            child.setSelected(true);
            holder.tvTitle.setChecked(true);
            holder.tvTitle.setCheckMarkDrawable(R.drawable.ic_done_white_18dp);
        } else {
            child.setBackgroundColor(ContextCompat.getColor(context, R.color.backgroundColor));
            child.setSelected(false);
            holder.tvTitle.setChecked(false);
            holder.tvTitle.setCheckMarkDrawable(R.color.backgroundColor);

        }

        holder.tvTitle.setText(getItem(pos).getAliasProyecto());

        return child;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class MyViewHolder {
        AppCompatCheckedTextView tvTitle;

        MyViewHolder(View item) {
            tvTitle = item.findViewById(R.id.list_proyecto_ctv);
        }
    }

    private class CustomFilter extends Filter {
        private ProyectoAdapter mAdapter;

        private CustomFilter(ProyectoAdapter adapter) {
            super();
            this.mAdapter = adapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // This runs on another thread, so the matches go to a list of their own; the list on
            // screen takes them in publishResults.
            final ArrayList<Proyecto> filtrados = new ArrayList<Proyecto>();
            final FilterResults results = new FilterResults();
            // An empty constraint keeps every project. Otherwise " Torre " becomes "torre" and
            // matches an alias such as "Torre Norte" after lowercasing.
            if (constraint.length() == 0) {
                filtrados.addAll(SignInActivity.mListaProyectos);
            } else {
                final String filterPattern = constraint.toString().toLowerCase().trim();
                for (final Proyecto proyecto : SignInActivity.mListaProyectos) {
                    if (proyecto.getAliasProyecto().toLowerCase().contains(filterPattern)) {
                        filtrados.add(proyecto);
                    }
                }
            }
            results.values = filtrados;
            results.count = filtrados.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            SignInActivity.listaProyectosFiltrada.clear();
            SignInActivity.listaProyectosFiltrada.addAll((ArrayList<Proyecto>) results.values);
            // With at least one match, seleccionarProyecto is called with position 0, the first
            // filtered project; with none, the adapter only redraws.
            if (results.count > 0) {
                signInActivity.seleccionarProyecto(0);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
