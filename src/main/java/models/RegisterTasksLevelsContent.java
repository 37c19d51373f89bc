/*
 * Builds one immutable activity item from a JSON object plus the selected project. createItem
 * reads each key in its own try block, so a missing key falls back to "" for text values or 0 for
 * the two quantities without stopping the rest. The management type is not read from the JSON but
 * copied from selProyecto, so all items built with the same project share it. The caller's
 * position id becomes the item's id string.
 */
package models;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTasksLevelsContent {

    /**
     * selProyecto must be non-null, or getIdTipoGestion throws before the item is built.
     */
    public static NewProductsList createItem(int id, JSONObject mData, Proyecto selProyecto) {
        String sIdActividadPadre;
        String sIdActividad;
        String sIdProyecto;
        int sIdTipoGestionProyecto;
        String sIdCliente;
        String sDescripcion;
        String sIdClase;
        String sIdAsignacionUnidad;
        String sPorcentajeAvance;
        String sFechaActualizacion;
        double sCantidadContratada;
        double sCantidadEjecutada;

        // Obtiene cada dato del JSON
        try{
            // Numeric ids are kept as text: a JSON value 7 is returned as "7".
            sIdActividadPadre=mData.getString("IdActividadPadre");
        }catch (JSONException e){
            e.printStackTrace();
            sIdActividadPadre="";
        }
        try{
            sIdActividad=mData.getString("IdActividad");
        }catch (JSONException e){
            e.printStackTrace();
            sIdActividad="";
        }
        try{
            sIdProyecto=mData.getString("IdProyecto");
        }catch (JSONException e){
            e.printStackTrace();
            sIdProyecto="";
        }
        // This is the only value not taken from mData; the int is copied, so a later change to the
        // project's type does not reach items already built.
        sIdTipoGestionProyecto = selProyecto.getIdTipoGestion();
        try{
            sIdCliente=mData.getString("IdCliente");
        }catch (JSONException e){
            e.printStackTrace();
            sIdCliente="";
        }
        try{
            sDescripcion=mData.getString("Descripcion");
        }catch (JSONException e){
            e.printStackTrace();
            sDescripcion="";
        }
        try{
            sIdClase=mData.getString("IdClase");
        }catch (JSONException e){
            e.printStackTrace();
            sIdClase="";
        }
        try{
            sIdAsignacionUnidad=mData.getString("IdAsignacionUnidad");
        }catch (JSONException e){
            e.printStackTrace();
            sIdAsignacionUnidad="";
        }
        try{
            // Progress stays a string here, while the two quantities below are parsed as doubles.
            sPorcentajeAvance=mData.getString("PorcentajeAvance");
        }catch (JSONException e){
            e.printStackTrace();
            sPorcentajeAvance="";
        }
        try{
            sFechaActualizacion=mData.getString("FechaActualizacion");
        }catch (JSONException e){
            e.printStackTrace();
            sFechaActualizacion="";
        }
        try{
            // getDouble also parses numeric strings, so "12.5" gives 12.5. A missing or
            // non-numeric value throws and falls back to 0, which cannot be told apart from a real
            // 0.
            sCantidadContratada=mData.getDouble("CantidadContratada");
        }catch (JSONException e){
            e.printStackTrace();
            sCantidadContratada=0;
        }
        try{
            sCantidadEjecutada=mData.getDouble("CantidadEjecutada");
        }catch (JSONException e){
            e.printStackTrace();
            sCantidadEjecutada=0;
        }

        // Arguments are positional and several share the String type, so their order must follow
        // the constructor exactly; swapping two of them still compiles.
        return new NewProductsList( String.valueOf(id), sIdActividadPadre, sIdActividad, sIdProyecto, sIdTipoGestionProyecto,sIdCliente,
                sDescripcion, sIdClase, sIdAsignacionUnidad, sPorcentajeAvance, sFechaActualizacion, sCantidadContratada, sCantidadEjecutada);
    }

    public static class NewProductsList {
        public final String id;
        /**
         * idActividadPadre and idTipoGestionProyecto have package access, so only classes in
         * models can read them, while the other fields are public.
         */
        final String idActividadPadre;
        public final String idActividad;
        public final String idProyecto;
        final int idTipoGestionProyecto;
        public final String idCliente;
        public final String descripcion;
        public final String idClase;
        public final String idAsignacionUnidad;
        public final String porcentajeAvance;
        public final String fechaActualizacion;
        public final double cantidadContratada;
        public final double cantidadEjecutada;

        public NewProductsList(String id, String idActividadPadre, String idActividad, String idProyecto, int idTipoGestionProyecto,
                               String idCliente, String descripcion,
                               String idClase, String idAsignacionUnidad, String porcentajeAvance, String fechaActualizacion,
                               double cantidadContratada, double cantidadEjecutada) {
            this.id = id;
            this.idActividadPadre = idActividadPadre;
            this.idActividad = idActividad;
            this.idProyecto = idProyecto;
            this.idTipoGestionProyecto = idTipoGestionProyecto;
            this.idCliente = idCliente;
            this.descripcion = descripcion;
            this.idClase = idClase;
            this.idAsignacionUnidad = idAsignacionUnidad;
            this.porcentajeAvance = porcentajeAvance;
            this.fechaActualizacion = fechaActualizacion;
            this.cantidadContratada = cantidadContratada;
            this.cantidadEjecutada = cantidadEjecutada;
        }

        @Override
        public String toString() {
            // Text renderings show the description alone.
            return descripcion;
        }

    }
}
