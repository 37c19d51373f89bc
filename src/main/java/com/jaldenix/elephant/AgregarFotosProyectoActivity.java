/*
 * Shows the activity tree of one project, passed in the intent as a Proyecto under
 * "selectedProject", and lets the user filter it by name or open the photo screen.
 * obtenerActividadesDelProyecto parses the cached "tblAsignActProyectos" table from shared
 * preferences and keeps only this project's rows in jArraySelectedProject.
 * llenarArbolActividadesCompleto and filtrarActividades each clear the current CreateTasksLevels
 * and build a new one on the same RecyclerView, from the full rows or the filtered rows. The
 * search view drives those two methods, while onResume and updateData reload the cache when a
 * preference flag asks for it. Data stored while offline is pushed on each post-resume.
 */
package com.jaldenix.elephant;

import adapters.CreateTasksLevels;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import api.ConnectToSendSavedData;

import interfaces.UpdatableActivity;

import java.util.ArrayList;

import models.AppValues;
import models.Proyecto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgregarFotosProyectoActivity extends AppCompatActivity implements UpdatableActivity
{
    SearchView searchViewRegisterTasks;
    /**
     * jArrayDataFromApi is the whole cached table as parsed; jArraySelectedProject holds only the
     * rows of this project. The subset starts empty, so drawing or filtering before any cache
     * exists shows an empty tree.
     */
    JSONArray jArrayDataFromApi,
            jArraySelectedProject = new JSONArray();
    /**
     * Current tree builder; it is replaced on every redraw after its content is cleared.
     */
    CreateTasksLevels createTasksLevels;
    private String nombreProyecto = "";
    private Proyecto proyecto;
    /**
     * Project id as text, compared with each row's IdProyecto string; it stays null when no
     * project arrives, and then no row matches.
     */
    private String selectedIdProyecto;
    private View coordinatorLayoutView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_angregar_fotos_proyecto);

        coordinatorLayoutView = findViewById(R.id.layoutCoordinator);

        if (getIntent().getExtras() != null)
        {
            proyecto = (Proyecto) getIntent().getExtras().getSerializable("selectedProject");

            if (proyecto != null)
            {
                selectedIdProyecto = String.valueOf(proyecto.getIdProyecto());
                nombreProyecto = String.valueOf(proyecto.getNombreProyecto());
            }
        }

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(nombreProyecto);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ico_back);
        }

        final TextView btnAgregarFotosProyecto = findViewById(R.id.tvAgregarFotosProyecto);
        btnAgregarFotosProyecto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent newActivity = new Intent(AgregarFotosProyectoActivity.this,
                        IngresoFotoPanoActivity.class);
                Bundle bundle = new Bundle();

                // The photo screen gets the same project plus its alias as the title.
                bundle.putSerializable("selectedProject", proyecto);
                bundle.putString("titulo", proyecto.getAliasProyecto());

                newActivity.putExtras(bundle);

                startActivity(newActivity);
            }
        });

        searchViewRegisterTasks = findViewById(R.id.searchViewRegisterTasks);
        // Closing the search restores the unfiltered tree; returning false leaves the search view
        // to run its own close handling.
        searchViewRegisterTasks.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                llenarArbolActividadesCompleto();
                return false;
            }
        });
        searchViewRegisterTasks.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String s)
            {
                // An empty submitted query shows everything, otherwise the trimmed text filters;
                // returning true marks the submit as handled.
                if (s.length() == 0)
                {
                    llenarArbolActividadesCompleto();
                }
                else
                {
                    filtrarActividades(s.trim());
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s)
            {
                // The same choice runs on every keystroke, so the tree follows the text as it is
                // typed.
                if (s.length() == 0)
                {
                    llenarArbolActividadesCompleto();
                }
                else
                {
                    filtrarActividades(s.trim());
                }
                return false;
            }
        });

        // Rows must be loaded before the first draw, since the tree is built from
        // jArraySelectedProject.
        obtenerActividadesDelProyecto();
        llenarArbolActividadesCompleto();

        // Borrar el valor para debeActualizarArbol
        getSharedPreferences("AgregarFotosProyectoActivity", MODE_PRIVATE).edit().putBoolean("debeActualizarArbol", false).apply();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        // Sends anything stored while offline, passing this activity both as context and as the
        // UpdatableActivity.
        if (AppValues.hayDatosSinEnviarAlServidor(this))
        {
            new ConnectToSendSavedData(this, this, coordinatorLayoutView, false).execute();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The flag is cleared right after the reload, so one request causes one reload; onCreate
        // clears it too because it has just built the tree from fresh data and onResume runs after
        // onCreate.
        if (getSharedPreferences("AgregarFotosProyectoActivity"
                , Context.MODE_PRIVATE).getBoolean("debeActualizarArbol", false))
        {
            updateData();
            getSharedPreferences("AgregarFotosProyectoActivity"
                    , Context.MODE_PRIVATE).edit().putBoolean("debeActualizarArbol", false).apply();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId()== android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void updateData()
    {
        obtenerActividadesDelProyecto();
        // Re-applies whatever is in the search box; with an empty query every row matches, because
        // any string contains the empty string, so the whole project is shown.
        filtrarActividades(searchViewRegisterTasks.getQuery().toString().trim());
    }

    private void obtenerActividadesDelProyecto()
    {
        String strDataFromApi = getSharedPreferences("tblAsignActProyectos", MODE_PRIVATE).getString("tblAsignActProyectos", "");

        // With no cached string, both arrays keep their previous contents; before the first load
        // the project's array is empty.
        if(!strDataFromApi.equals(""))
        {
            try
            {
                jArrayDataFromApi = new JSONArray(strDataFromApi);

                // Rebuilt from scratch so rows from an earlier load are not kept twice.
                jArraySelectedProject = new JSONArray();
                for (int i = 0; i < jArrayDataFromApi.length(); i++)
                {
                    // getString returns numeric JSON values as text too, so a row with IdProyecto
                    // 12 or "12" both match selectedIdProyecto "12".
                    String strIdProyecto = jArrayDataFromApi.getJSONObject(i).getString("IdProyecto");

                    if(strIdProyecto.equals(selectedIdProyecto))
                    {
                        jArraySelectedProject.put(jArrayDataFromApi.get(i));
                    }
                }
            }
            catch (JSONException e)
            {
                // A malformed cache leaves jArraySelectedProject with the rows gathered before the
                // error.
                e.printStackTrace();
            }
        }
    }

    private void llenarArbolActividadesCompleto()
    {
        // The old builder is told to drop its content before a new one takes over the same
        // RecyclerView.
        if (createTasksLevels != null)
        {
            createTasksLevels.eliminarContenido();
        }

        RecyclerView rvRegistrarDescripciones = findViewById(R.id.rvRegisterLevel_1);

        createTasksLevels =
                new CreateTasksLevels(this, jArraySelectedProject, rvRegistrarDescripciones, "0", proyecto);
        createTasksLevels.setupRecyclerView();
    }

    private void filtrarActividades(String strCadenaFiltrar)
    {
        JSONArray jArrayActivitiesListMatchByNameFilter = new JSONArray();
        ArrayList<Integer> arrayMasterItems = new ArrayList<>();

        if (jArraySelectedProject.length() > 0)
        {
            try
            {
                // Case-insensitive substring match on Descripcion: both the query and the name are
                // lower-cased.
                strCadenaFiltrar = strCadenaFiltrar.toLowerCase();

                for (int i=0; i<jArraySelectedProject.length(); i++)
                {
                    JSONObject jObject = jArraySelectedProject.getJSONObject(i);

                    String strActivityName = jObject.getString("Descripcion");

                    strActivityName = strActivityName.toLowerCase();

                    String strIdActivityItem = jObject.getString("IdActividad");

                    if (strActivityName.contains(strCadenaFiltrar))
                    {
                        // A copy is added so that rewriting IdActividadPadre below leaves the
                        // project rows unchanged for later searches.
                        JSONObject jObjectToAdd = new JSONObject(jObject.toString());

                        jArrayActivitiesListMatchByNameFilter.put(jObjectToAdd);

                        // Ids of all matches, used below to tell which parents survived the
                        // filter.
                        arrayMasterItems.add(Integer.parseInt(strIdActivityItem));
                    }
                }

                // Example: query "muro" matches id 5 (parent 0), id 7 (parent 5) and id 9 (parent
                // 8); the matched ids are 5, 7 and 9, so id 7 keeps parent 5, while id 9, whose
                // parent 8 did not match, is given parent "0", the same value handed to
                // CreateTasksLevels.
                for (int j=0; j<jArrayActivitiesListMatchByNameFilter.length(); j++)
                {
                    JSONObject jObject = jArrayActivitiesListMatchByNameFilter.getJSONObject(j);

                    String strIdActivityItemParent = jObject.getString("IdActividadPadre");

                    int intIdActivityItemParent = Integer.parseInt(strIdActivityItemParent);

                    if (!arrayMasterItems.contains(intIdActivityItemParent))
                    {
                        jObject.put("IdActividadPadre", "0");
                    }
                }
            }
            catch (Exception e)
            {
                // A missing key or a non-numeric id stops the loops; the rows collected up to that
                // point are still drawn.
                e.printStackTrace();
            }
        }

        // Even with no project rows the tree is rebuilt, from an empty list.
        if (createTasksLevels != null)
        {
            createTasksLevels.eliminarContenido();
        }

        RecyclerView rvRegistrarDescripciones = findViewById(R.id.rvRegisterLevel_1);

        createTasksLevels =
                new CreateTasksLevels(this, jArrayActivitiesListMatchByNameFilter, rvRegistrarDescripciones
                        , "0", proyecto);
        createTasksLevels.setupRecyclerView();
    }
}
