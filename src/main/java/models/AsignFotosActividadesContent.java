/*
 * Turns a JSON object with "photos" and "description" into a simple immutable item keyed by a
 * caller-given position id, and substitutes "" for either missing key.
 */
package models;

import org.json.JSONException;
import org.json.JSONObject;

public class AsignFotosActividadesContent {

    public static NewProductsList createItem(int id, JSONObject mData) {
        String sPhotos;
        String sDescription;

        // Obtiene cada dato del JSON

        try{
            // Any non-string value under "photos" is stored as its text form.
            sPhotos=mData.getString("photos");
        }catch (JSONException e){
            e.printStackTrace();
            sPhotos="";
        }
        try{
            sDescription=mData.getString("description");
        }catch (JSONException e){
            e.printStackTrace();
            sDescription="";
        }

        return new NewProductsList( String.valueOf(id), sPhotos, sDescription );
    }

    public static class NewProductsList {
        public final String id;
        public final String photos;
        public final String description;

        public NewProductsList(String id,String photos,String description) {
            this.id = id;
            this.photos = photos;
            this.description = description;
        }

        @Override
        public String toString() {
            // Text renderings of an item show the description alone, not the photos.
            return description;
        }
    }
}
