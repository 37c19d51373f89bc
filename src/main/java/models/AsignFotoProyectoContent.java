/*
 * Turns one JSON object describing a project photo into an immutable NewProductsList item that can
 * travel in a Parcel. createItem reads four string keys, replaces any missing one with "", and
 * pairs them with a caller-given position id.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AsignFotoProyectoContent {

    /**
     * Android's getString coerces a numeric value, so 12 becomes "12"; likewise id 3 becomes "3".
     */
    public static NewProductsList createItem(int id, JSONObject mData) {
        String sIdProyecto;
        String sIdCliente;
        String sIdFoto;
        String sNombreFoto;

        // Obtiene cada dato del JSON
        try{
            sIdProyecto=mData.getString("IdProyecto");
        }catch (JSONException e){
            e.printStackTrace();
            sIdProyecto="";
        }
        try{
            sIdCliente=mData.getString("IdCliente");
        }catch (JSONException e){
            e.printStackTrace();
            sIdCliente="";
        }
        try{
            sIdFoto=mData.getString("IdFoto");
        }catch (JSONException e){
            e.printStackTrace();
            sIdFoto="";
        }
        try{
            sNombreFoto=mData.getString("NombreFoto");
        }catch (JSONException e){
            e.printStackTrace();
            sNombreFoto="";
        }
        return new NewProductsList( String.valueOf(id), sIdProyecto, sIdCliente, sIdFoto,sNombreFoto );
    }

    /**
     * All five fields are final and set once, either in the public constructor or from a Parcel.
     */
    public static class NewProductsList implements Parcelable {
        public final String id;
        public final String IdProyecto;
        public final String IdCliente;
        public final String IdFoto;
        public final String NombreFoto;
        public NewProductsList(String id,String IdProyecto,String IdCliente,String IdFoto, String NombreFoto) {
            this.id = id;
            this.IdProyecto = IdProyecto;
            this.IdCliente = IdCliente;
            this.IdFoto = IdFoto;
            this.NombreFoto = NombreFoto;
        }

        @Override
        public String toString() {
            // Text renderings of an item show only the project id.
            return IdProyecto;
        }

        @Override
        public int describeContents() {
            // Returns 0 because no file descriptors are written.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The array order here (id, project, client, photo id, name) must match the indexes
            // read back in the Parcel constructor.
            String[] mStringArray = new String[5];
            mStringArray[0] = this.id;
            mStringArray[1] = this.IdProyecto;
            mStringArray[2] = this.IdCliente;
            mStringArray[3] = this.IdFoto;
            mStringArray[4] = this.NombreFoto;
            dest.writeStringArray(mStringArray);
        }

        /**
         * Rebuilds items through the private Parcel constructor; newArray only allocates an empty
         * array of the given size.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public NewProductsList createFromParcel(Parcel in) {
                return new NewProductsList(in);
            }

            @Override
            public NewProductsList[] newArray(int size) {
                return new NewProductsList[size];
            }
        };
        private NewProductsList(Parcel in) {
            // The array must be sized 5, the same length written in writeToParcel, because
            // readStringArray fails when the lengths differ.
            String[] mStringArray = new String[5];
            in.readStringArray(mStringArray);
            this.id = mStringArray[0];
            this.IdProyecto = mStringArray[1];
            this.IdCliente = mStringArray[2];
            this.IdFoto = mStringArray[3];
            this.NombreFoto = mStringArray[4];
        }


    }



}
