/*
 * Shows a list of project photo thumbnails and opens the full-screen viewer on tap. Each bind
 * builds a thumbnail URL from a string resource pattern and starts a DownloadImageTask into the
 * row's image view. A click passes the whole photo list and the tapped position to
 * FullscreenImageActivity.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import api.DownloadImageTask;

import com.jaldenix.elephant.FullscreenImageActivity;
import com.jaldenix.elephant.R;

import java.util.ArrayList;

import models.AsignFotoProyectoContent.NewProductsList;

public class SimpleItemRecyclerViewAdapter
        extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

    private final ArrayList<NewProductsList> mValues;
    private Context ctx;
    private Activity activity;

    public SimpleItemRecyclerViewAdapter(ArrayList<NewProductsList> items, Context context) {
        mValues = items;
        ctx = context;
        // The context must be an Activity, or this cast throws ClassCastException; that activity
        // also receives the viewer's result.
        activity = (Activity) context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.project_photos_list_content, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        // This uses the same pattern and size "600" as the full-screen pages, filled with the
        // photo name, client id and project id.
        String URI = ctx.getResources().getString(R.string.url_thumbnail_fotos,
                holder.mItem.NombreFoto,
                holder.mItem.IdCliente,
                holder.mItem.IdProyecto,
                "600");

        // A new download starts on every bind, including each time a recycled holder is bound
        // again.
        new DownloadImageTask(holder.ivProjectPhoto).execute(URI);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, FullscreenImageActivity.class);
                intent.putParcelableArrayListExtra("listaFotos", mValues);
                // getAdapterPosition is read at click time, so it reflects moves made since
                // binding. Request code 4 identifies this result in the activity's
                // onActivityResult.
                intent.putExtra("posicionActual", holder.getAdapterPosition());
                activity.startActivityForResult(intent, 4);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView ivProjectPhoto;
        NewProductsList mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            ivProjectPhoto = mView.findViewById(R.id.ivProjectPhoto);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
