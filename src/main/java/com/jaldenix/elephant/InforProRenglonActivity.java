/*
 * Shows one project's tasks with their photos. It reads three JSON tables from SharedPreferences
 * and keeps only the rows whose IdProyecto text equals the selected project's id. Project photos
 * are sorted by IdFoto and shown in a grid. Tasks and task photos are stored in two instance
 * arrays, which a recursive walk from parent id "0" then reads. That walk runs through
 * generateTasksAndPhotos, getSubTasks and generateSubTasksAndPhotos, which call each other. It
 * produces one entry per activity that has photos, and those entries fill the static ITEMS_TASKS
 * list. A copy of that list feeds the adapter, which the search box filters.
 */
package com.jaldenix.elephant;

import adapters.ChannelsRecyclerViewAdapter;
import adapters.SimpleItemRecyclerViewAdapter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import api.ConnectToCheckConnStatus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import models.AsignFotoProyectoContent;
import models.AsignFotosActividadesContent;
import models.Proyecto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InforProRenglonActivity extends AppCompatActivity {
    private final String LOG_TAG = "myLogs: " + this.getClass().getSimpleName();
    /**
     * Static, so the list outlives any one instance of this activity; onCreate clears it before
     * refilling it.
     */
    public static List<AsignFotosActividadesContent.NewProductsList> ITEMS_TASKS = new ArrayList<AsignFotosActividadesContent.NewProductsList>();
    private View coordinatorLayoutView;
    private Proyecto proyecto;
    /**
     * Assigned only at the end of onCreate; the search listener relies on it being set by the time
     * the user types.
     */
    public ChannelsRecyclerViewAdapter mAdapter;

    private String selectedIdProyecto;
    /**
     * Holds the task rows of the selected project, with their order taken from the stored table;
     * the recursive walk reads only this array and the next one.
     */
    private JSONArray jArraySelectedProjectTasks = new JSONArray();
    private JSONArray jArraySelectedProjectTasksPhotos = new JSONArray();
    /**
     * Output of the recursive walk: objects holding "description" and "photos", with each parent
     * activity placed before its descendants.
     */
    private JSONArray jArraySelectedProjectTasksAndPhotos = new JSONArray();
    /**
     * Holds the same items as ITEMS_TASKS in a separate list; this separate list is the one given
     * to the adapter.
     */
    public static List<AsignFotosActividadesContent.NewProductsList> filteredList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_infor_pro_renglon);
        coordinatorLayoutView = findViewById(R.id.layoutCoordinator);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.infor_pro_renglon_activity_informacion_por_renglon));
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ico_back);
        }
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            proyecto = (Proyecto) extras.getSerializable("selectedProject");
            // If no project arrives, selectedIdProyecto stays null, no row matches the filters
            // below, and every list ends up empty.
            if (proyecto != null) {
                selectedIdProyecto = String.valueOf(proyecto.getIdProyecto());
                mostrarDatosEncabezado();
            }
        }

        RecyclerView rvProjectPhotos = findViewById(R.id.rvProjectPhotos);
        RecyclerView rvTasks = findViewById(R.id.rvTasks);
        SearchView searchView = findViewById(R.id.searchViewTasks);


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering runs both on submit and on every keystroke, so the list follows the
                // query as it is typed.
                mAdapter.getFilter().filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mAdapter.getFilter().filter(newText);
                return true;
            }
        });

        // A missing table yields the default "", which the checks below treat as "no data" and
        // skip.
        SharedPreferences preferences_photo_project = getSharedPreferences("tblAsignFotoProyectos", MODE_PRIVATE);
        String preferencesString_photo_project = preferences_photo_project.getString("tblAsignFotoProyectos", "");

        SharedPreferences preferences_project_task = getSharedPreferences("tblAsignActProyectos", MODE_PRIVATE);
        String preferencesString_project_task = preferences_project_task.getString("tblAsignActProyectos", "");

        SharedPreferences preferences_task_photo = getSharedPreferences("tblAsignFotosActividades", MODE_PRIVATE);
        String preferencesString_task_photo = preferences_task_photo.getString("tblAsignFotosActividades", "");

        if(!preferencesString_photo_project.equals("")) {
            try {
                JSONArray preferencesJsonArray = new JSONArray(preferencesString_photo_project);
                JSONArray sortedJsonArray = new JSONArray();
                List<JSONObject> jsonValues = new ArrayList<JSONObject>();

                for (int i = 0; i < preferencesJsonArray.length(); i++) {
                    jsonValues.add(preferencesJsonArray.getJSONObject(i));
                }
                // Ordenar las fotos por IdFoto (comparación numérica)
                Collections.sort( jsonValues, new Comparator<JSONObject>() {
                    private static final String KEY_NAME = "IdFoto";

                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        long valA = 0;
                        long valB = 0;

                        try {
                            valA = a.getLong(KEY_NAME);
                            valB = b.getLong(KEY_NAME);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }

                        return Long.compare(valA, valB);
                    }
                });

                // Copies the sorted objects back in order, since Collections.sort only reordered
                // the Java list.
                for (int i = 0; i < preferencesJsonArray.length(); i++) {
                    sortedJsonArray.put(jsonValues.get(i));
                }

                ArrayList<AsignFotoProyectoContent.NewProductsList> filteredFotosProyecto = new ArrayList<AsignFotoProyectoContent.NewProductsList>();
                for (int index = 0; index < sortedJsonArray.length(); index++) {
                    JSONObject jsonObject = sortedJsonArray.getJSONObject(index);
                    String idProyecto = jsonObject.getString("IdProyecto");
                    if (idProyecto.equals(selectedIdProyecto)) {
                        // The index passed here is the row's position in the whole sorted table,
                        // not in the filtered list, so indexes can have gaps.
                        filteredFotosProyecto.add(AsignFotoProyectoContent.createItem(index, jsonObject));
                    }
                }

                // A span count of 2 with HORIZONTAL orientation gives two rows that scroll
                // sideways.
                rvProjectPhotos.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.HORIZONTAL, false));
                rvProjectPhotos.setAdapter(new SimpleItemRecyclerViewAdapter(filteredFotosProyecto, this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(!preferencesString_project_task.equals("")) {
            try {
                JSONArray jsonArray = new JSONArray(preferencesString_project_task);
                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(index);
                    String idProyecto = jsonObject.getString("IdProyecto");
                    if (idProyecto.equals(selectedIdProyecto)) {
                        // Comparing the ids as text means a project id of "12" in the JSON matches
                        // selectedIdProyecto "12" exactly; numeric forms such as "12.0" would not
                        // match.
                        jArraySelectedProjectTasks.put(jsonArray.get(index));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Task photos carry their own IdProyecto, so they are filtered to the project on their
        // own, separately from the tasks.
        if(!preferencesString_task_photo.equals("")) {
            try {
                JSONArray jsonArray = new JSONArray(preferencesString_task_photo);
                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(index);
                    String idProyecto = jsonObject.getString("IdProyecto");
                    if (idProyecto.equals(selectedIdProyecto)) {
                        jArraySelectedProjectTasksPhotos.put(jsonArray.get(index));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Root activities are those whose IdActividadPadre is the text "0". Both tables must
        // already be filled, or the walk finds nothing.
        generateTasksAndPhotos("0");
        try {
            for (int index = 0; index < jArraySelectedProjectTasksAndPhotos.length(); index++) {
                Log.e(LOG_TAG, "jArraySelectedProjectTasksAndPhotos: " + jArraySelectedProjectTasksAndPhotos.getJSONObject(index).getString("description"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e(LOG_TAG, "jArraySelectedProjectTasks: " + jArraySelectedProjectTasks.length());
        Log.e(LOG_TAG, "jArraySelectedProjectTasksPhotos: " + jArraySelectedProjectTasksPhotos.length());
        Log.e(LOG_TAG, "jArraySelectedProjectTasksAndPhotos: " + jArraySelectedProjectTasksAndPhotos.length());

        // Clears the entries left in this static list by an earlier instance before the new items
        // are added.
        ITEMS_TASKS.clear();
        try {
            for (int index = 0; index < jArraySelectedProjectTasksAndPhotos.length(); index++) {
                JSONObject jsonObject = jArraySelectedProjectTasksAndPhotos.getJSONObject(index);
                ITEMS_TASKS.add(AsignFotosActividadesContent.createItem(index, jsonObject));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        filteredList = new ArrayList<>();
        filteredList.addAll(ITEMS_TASKS);

        // The adapter is created after the lists are complete; the search listener set above uses
        // this field.
        mAdapter = new ChannelsRecyclerViewAdapter(filteredList, this);
        rvTasks.setAdapter(mAdapter);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume, not only the first, so the connection status is checked again each
        // time the screen returns.
        new ConnectToCheckConnStatus(this, coordinatorLayoutView).execute();
    }

    //Acciones para los menuItem del ActionBar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Si se selecciona el ícono Home, cerrar esta actividad
        int id = item.getItemId();
        // Home closes the screen, yet the call still falls through to the superclass result.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called only when proyecto is not null. Fractions become percentages: an avance of 0.4567
     * becomes 45.67, shown as "45.67%".
     */
    private void mostrarDatosEncabezado() {
        Double TOTAL_PROGRESS = 100.0;

        TextView txtFisico = findViewById(R.id.txtFisico2);
        TextView txtFinanciero = findViewById(R.id.txtFinanciero2);
        TextView txtTiempo = findViewById(R.id.txtTiempo2);

        Double valorFisico = TOTAL_PROGRESS * proyecto.getAvanceFisico();
        Double valorFinanciero = TOTAL_PROGRESS * proyecto.getAvanceFinanciero();
        Double valorTiempo = TOTAL_PROGRESS * proyecto.getTiempo();
        DecimalFormat df = new DecimalFormat("#,##0.00");

        txtFisico.setText(df.format(valorFisico) + "%");
        txtFinanciero.setText(df.format(valorFinanciero) + "%");
        txtTiempo.setText(df.format(valorTiempo) + "%");
    }

    // Agrega las actividades hijas de idActividadPadre que tienen fotos y recorre sus subactividades
    private void generateTasksAndPhotos(String idActividadPadre) {
        // Makes a full pass over the tasks for each call. With rows A (parent 0), B (parent A) and
        // C (parent B), the call with "0" adds A, then getSubTasks(A) adds B, and the walk
        // continues until C is reached. The result order is A, B, C.
        for (int index = 0; index < jArraySelectedProjectTasks.length(); index++) {
            try {
                JSONObject jsonObject = jArraySelectedProjectTasks.getJSONObject(index);
                if(jsonObject.getString("IdActividadPadre").equals(idActividadPadre)) {
                    String idActividad = jsonObject.getString("IdActividad");

                    JSONArray jArrayPhotos = new JSONArray();
                    for (int index_photo = 0; index_photo < jArraySelectedProjectTasksPhotos.length(); index_photo++) {
                        JSONObject jsonObjectPhoto = jArraySelectedProjectTasksPhotos.getJSONObject(index_photo);
                        if(jsonObjectPhoto.getString("IdActividad").equals(idActividad)) {
                            jArrayPhotos.put(jsonObjectPhoto);
                        }
                    }

                    // An activity without photos gets no entry, but the walk still goes on to its
                    // children on the next steps.
                    if(jArrayPhotos.length() > 0) {
                        JSONObject actividadConFotos = new JSONObject();
                        actividadConFotos.put("description", jsonObject.getString("Descripcion"));
                        actividadConFotos.put("photos", jArrayPhotos);
                        jArraySelectedProjectTasksAndPhotos.put(actividadConFotos);
                    }

                    Log.e(LOG_TAG, "taskId: " + idActividad);
                    // Descends whether or not this activity had photos, so photographed
                    // descendants of a photo-less parent still appear.
                    getSubTasks(idActividad);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Finds the direct children of taskId and hands each one to generateSubTasksAndPhotos, which
     * performs the same photo check.
     */
    private void getSubTasks(String taskId) {
        try {
            for (int index = 0; index < jArraySelectedProjectTasks.length(); index++) {
                JSONObject jsonObject = jArraySelectedProjectTasks.getJSONObject(index);
                if(jsonObject.getString("IdActividadPadre").equals(taskId)) {
                    generateSubTasksAndPhotos(jsonObject.getString("IdActividad"), jsonObject.getString("Descripcion"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats the photo collection from generateTasksAndPhotos for a single child, then continues
     * the walk from it. The parent ids must form a tree, because a cycle would make these calls
     * recurse without end.
     */
    private void generateSubTasksAndPhotos(String idActividad, String description) {
        JSONArray jArrayPhotos = new JSONArray();
        try {
            for (int index_photo = 0; index_photo < jArraySelectedProjectTasksPhotos.length(); index_photo++) {
                JSONObject jsonObjectPhoto = jArraySelectedProjectTasksPhotos.getJSONObject(index_photo);
                if(jsonObjectPhoto.getString("IdActividad").equals(idActividad)) {
                    jArrayPhotos.put(jsonObjectPhoto);
                }
            }

            if(jArrayPhotos.length() > 0) {
                JSONObject actividadConFotos = new JSONObject();
                actividadConFotos.put("description", description);
                actividadConFotos.put("photos", jArrayPhotos);
                jArraySelectedProjectTasksAndPhotos.put(actividadConFotos);
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }

        // Hands control back to generateTasksAndPhotos with this activity as the parent, so deeper
        // levels are reached by the two methods calling each other in turn.
        generateTasksAndPhotos(idActividad);
    }
}
