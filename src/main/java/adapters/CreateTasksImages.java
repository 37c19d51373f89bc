package adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

import models.AsignFotoProyectoContent;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fills the photo row of one activity from its photos, a JSON array of tblAsignFotosActividades
 * rows; tapping a photo opens it full screen.
 */
public class CreateTasksImages {

    public void setupRecyclerView(RecyclerView recyclerView, String photos, Context context) {
        ArrayList<AsignFotoProyectoContent.NewProductsList> items = new ArrayList<>();
        try {
            JSONArray jArrayPhotos = new JSONArray(photos);
            for (int i = 0; i < jArrayPhotos.length(); i++) {
                items.add(AsignFotoProyectoContent.createItem(i, jArrayPhotos.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(items, context));
    }
}
