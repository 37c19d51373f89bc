/*
 * Binds one level of the task tree, where each row is either a parent with children or a leaf
 * whose progress can be recorded. For each bound row it scans the shared jArraySelectedTasks for a
 * task whose IdActividadPadre equals the row's idActividad. A match turns the row into a
 * collapsible parent that hides its details panel. Its nested RecyclerView is filled through a new
 * CreateTasksLevels, which builds another instance of this adapter, so the tree unfolds
 * recursively. Every row also gets its progress figures and a button that opens
 * RegistrarAvanceActivity.
 */
package adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldenix.elephant.R;
import com.jaldenix.elephant.RegistrarAvanceActivity;
import com.jaldenix.elephant.RegistrarFotografiasActivity;

import java.text.DecimalFormat;
import java.util.List;

import models.Proyecto;
import models.RegisterTasksLevelsContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RegisterTasksLevelsRecyclerViewAdapter extends
        RecyclerView.Adapter<RegisterTasksLevelsRecyclerViewAdapter.ViewHolder> {

    private Activity activity;
    /**
     * This is the same list object the caller built, so clearData empties the caller's list too.
     */
    private List<RegisterTasksLevelsContent.NewProductsList> itemsList;
    /**
     * The whole unfiltered task array, shared by every level so that each row can look up its own
     * children.
     */
    private JSONArray jArraySelectedTasks;
    private Proyecto selectedProject;

    RegisterTasksLevelsRecyclerViewAdapter(Activity activity,
                                           List<RegisterTasksLevelsContent.NewProductsList> items,
                                           JSONArray jArraySelectedTasks,
                                           Proyecto proyecto) {
        this.activity = activity;
        this.itemsList = items;
        this.jArraySelectedTasks = jArraySelectedTasks;
        this.selectedProject = proyecto;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.register_levels_content, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // mItem is kept on the holder so the click listeners set below read the item the holder
        // shows when clicked.
        holder.mItem = itemsList.get(position);
        holder.tvRegisterMultiLevelTitle.setText(itemsList.get(position).descripcion);
        // The row's own activity id is the parent id that its children carry.
        final String idActividadPadre = holder.mItem.idActividad;

        // A recycled holder may have shown a parent row: it starts again as a leaf, as laid out.
        holder.tvRegisterMultiLevelTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        holder.tvRegisterMultiLevelTitle.setOnClickListener(null);
        holder.tvRegisterMultiLevelPhotos.setVisibility(View.GONE);
        holder.rlRegisterMultiLevelDetails.setVisibility(View.VISIBLE);
        holder.rvRegisterMultiLevel.setVisibility(View.VISIBLE);
        holder.rvRegisterMultiLevel.setAdapter(null);

        for (int j = 0; j < jArraySelectedTasks.length(); j++) {
            try {
                JSONObject oneObject = jArraySelectedTasks.getJSONObject(j);
                // One child is enough to mark the row as a parent, so the loop breaks after it.
                // CreateTasksLevels scans the whole array again to collect all the children.
                if (oneObject.getString("IdActividadPadre").equals(idActividadPadre)) {
                    // Contiene mas niveles

                    holder.tvRegisterMultiLevelTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.ico_remove, 0);
                    // The title toggles the nested list between visible, with the remove icon, and
                    // hidden, with the add icon. The list starts expanded.
                    holder.tvRegisterMultiLevelTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (holder.rvRegisterMultiLevel.getVisibility() == View.VISIBLE) {
                                holder.rvRegisterMultiLevel.setVisibility(View.GONE);
                                holder.tvRegisterMultiLevelTitle.setCompoundDrawablesWithIntrinsicBounds(
                                        0, 0, R.drawable.ico_add, 0);
                            } else {
                                holder.rvRegisterMultiLevel.setVisibility(View.VISIBLE);
                                holder.tvRegisterMultiLevelTitle.setCompoundDrawablesWithIntrinsicBounds(
                                        0, 0, R.drawable.ico_remove, 0);
                            }
                        }
                    });

                    // Any idClase other than "3" gets the photos button. It opens
                    // RegistrarFotografiasActivity with the client, project and activity ids, plus
                    // the description as title.
                    if (!holder.mItem.idClase.equals("3")) {
                        holder.tvRegisterMultiLevelPhotos.setVisibility(View.VISIBLE);
                        holder.tvRegisterMultiLevelPhotos.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(activity, RegistrarFotografiasActivity.class);
                                intent.putExtra("idCliente", holder.mItem.idCliente);
                                intent.putExtra("idProyecto", holder.mItem.idProyecto);
                                intent.putExtra("idActividad", holder.mItem.idActividad);
                                intent.putExtra("titulo", holder.mItem.descripcion);
                                activity.startActivity(intent);
                            }
                        });
                    }

                    // Parent rows hide the details panel, though the progress values below are
                    // still written to its views.
                    holder.rlRegisterMultiLevelDetails.setVisibility(View.GONE);

                    // Asignar Create tasks
                    CreateTasksLevels projectTasksList = new CreateTasksLevels(activity,
                            jArraySelectedTasks, holder.rvRegisterMultiLevel, idActividadPadre,
                            selectedProject);
                    projectTasksList.setupRecyclerView();

                    break;
                }

            } catch (JSONException e) {
                // A task without IdActividadPadre is skipped after its stack trace, and the scan
                // goes on.
                e.printStackTrace();
            }
        }

        // porcentajeAvance is a fraction read as a float, and a value parseFloat cannot read
        // throws out of this method. Values above 1 are capped: "0.4567" gives 45.67 % done, 54.33
        // % left and the bar at 46, while "1.25" gives 100.00 % and 0.00 %.
        float porcentajeEjecutado = Float.parseFloat(itemsList.get(position).porcentajeAvance);
        if (porcentajeEjecutado > 1) {
            porcentajeEjecutado = 1;
        }
        float porcentajePorEjecutar = 1 - porcentajeEjecutado;

        // The pattern keeps two decimals and groups thousands, using separators from the default
        // locale.
        DecimalFormat df = new DecimalFormat("#,##0.00");
        String ejecutado = df.format(porcentajeEjecutado * 100) + " %";
        String porEjecutado = df.format(porcentajePorEjecutar * 100) + " %";

        // setProgress takes an int, so the bar gets the rounded percentage while the texts keep
        // their two decimals.
        holder.progressBarRegister.setProgress(Math.round(porcentajeEjecutado * 100));
        holder.progressBarRegisterText.setText(ejecutado);
        holder.tvMultiLevelEjecutadoValue.setText(ejecutado);
        holder.tvMultiLevelPorEjecutadoValue.setText(porEjecutado);

        // The handler reads holder.mItem when clicked, so a recycled holder sends the item it
        // shows at that moment. idTipoGestionProyecto comes from the selected project rather than
        // from the row.
        holder.btnMultiLevelRegistrarAvance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, RegistrarAvanceActivity.class);
                intent.putExtra("idAsignacionUnidad", holder.mItem.idAsignacionUnidad);
                intent.putExtra("cantidadContratada", holder.mItem.cantidadContratada);
                intent.putExtra("cantidadEjecutada", holder.mItem.cantidadEjecutada);
                intent.putExtra("idCliente", holder.mItem.idCliente);
                intent.putExtra("idProyecto", holder.mItem.idProyecto);
                intent.putExtra("idTipoGestionProyecto", selectedProject.getIdTipoGestion());
                intent.putExtra("idActividad", holder.mItem.idActividad);
                intent.putExtra("fechaActualizacion", holder.mItem.fechaActualizacion);
                intent.putExtra("descripcionActividad", holder.mItem.descripcion);

                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemsList.size();
    }

    /**
     * Empties the shared item list and redraws, which leaves no rows.
     */
    void clearData() {
        itemsList.clear();
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView tvRegisterMultiLevelTitle;
        final TextView progressBarRegisterText;
        final TextView tvMultiLevelEjecutadoValue;
        final TextView tvMultiLevelPorEjecutadoValue;
        final ProgressBar progressBarRegister;
        final Button tvRegisterMultiLevelPhotos;
        final Button btnMultiLevelRegistrarAvance;
        final RecyclerView rvRegisterMultiLevel;
        final RelativeLayout rlRegisterMultiLevelDetails;
        RegisterTasksLevelsContent.NewProductsList mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            tvRegisterMultiLevelTitle = mView.findViewById(R.id.tvRegisterMultiLevelTitle);
            tvRegisterMultiLevelPhotos = mView.findViewById(R.id.tvRegisterMultiLevelPhotos);
            rvRegisterMultiLevel = mView.findViewById(R.id.rvRegisterMultiLevel);
            rlRegisterMultiLevelDetails = mView.findViewById(R.id.rlRegisterMultiLevelDetails);
            progressBarRegister = mView.findViewById(R.id.progressBarRegister);
            progressBarRegisterText = mView.findViewById(R.id.progressBarRegister_text);
            btnMultiLevelRegistrarAvance = mView.findViewById(R.id.btnMultiLevelRegistrarAvance);
            tvMultiLevelEjecutadoValue = mView.findViewById(R.id.tvMultiLevelEjecutadoValue);
            tvMultiLevelPorEjecutadoValue = mView.findViewById(R.id.tvMultiLevelPorEjecutadoValue);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
