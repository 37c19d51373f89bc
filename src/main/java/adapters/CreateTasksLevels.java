/*
 * Builds the rows for one level of the task tree from a JSON array of all selected tasks. It keeps
 * the tasks whose IdActividadPadre equals the given parent id, turns each into an item and
 * attaches a RegisterTasksLevelsRecyclerViewAdapter to the given RecyclerView. That adapter
 * creates a new instance for every row that has children, so the tree fills level by level.
 */
package adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import models.Proyecto;
import models.RegisterTasksLevelsContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateTasksLevels {
    private String LOG_TAG = "myLogs: " + getClass().getSimpleName();
    private JSONArray jArraySelectedTasks;
    private RecyclerView recyclerView;
    private List<RegisterTasksLevelsContent.NewProductsList> ITEMS_REGISTER_TASKS = new ArrayList<>();
    private RegisterTasksLevelsRecyclerViewAdapter mAdapter;
    private String IdActividadPadre;
    private Activity activity;
    private Proyecto selectedProject;

    public CreateTasksLevels(Activity activity, JSONArray jArraySelectedTasks, RecyclerView
            recyclerView, String IdActividadPadre, Proyecto selectedProject) {
        this.activity = activity;
        this.jArraySelectedTasks = jArraySelectedTasks;
        this.recyclerView = recyclerView;
        this.IdActividadPadre = IdActividadPadre;
        this.selectedProject = selectedProject;
    }

    public void setupRecyclerView() {
        for (int i = 0; i < jArraySelectedTasks.length(); i++) {
            try {
                JSONObject oneObject = jArraySelectedTasks.getJSONObject(i);
                // An object without an IdActividadPadre key throws JSONException and is skipped
                // after its stack trace. The i passed to createItem is the position in the full
                // array, not in the kept list.
                if (oneObject.getString("IdActividadPadre").equals(IdActividadPadre)) {
                    // Pulling items from the array
                    ITEMS_REGISTER_TASKS.add(RegisterTasksLevelsContent.createItem(i, oneObject, selectedProject));
                    Log.e(LOG_TAG, "oneObject multi level : \n" + oneObject.toString(2));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mAdapter = new RegisterTasksLevelsRecyclerViewAdapter(activity, ITEMS_REGISTER_TASKS,
                jArraySelectedTasks, selectedProject);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Needs setupRecyclerView to have run first, since mAdapter is only set there. Clearing also
     * empties ITEMS_REGISTER_TASKS, because the adapter holds that same list.
     */
    public void eliminarContenido() {
        mAdapter.clearData();
    }
}
