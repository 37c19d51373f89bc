package api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Respuesta de la API REST: {"ack": true|false, "motivoFallo": "...", "parametros": {"tblX": [filas]}}.
 */
public class RespuestaWSL {
    private String respuestaFormatoJSON;
    private JSONObject respuesta;

    public RespuestaWSL(String respuestaFormatoJSON) throws JSONException {
        this.respuestaFormatoJSON = respuestaFormatoJSON;
        this.respuesta = new JSONObject(respuestaFormatoJSON);
    }

    public boolean getEjecutadoSinError() {
        return respuesta.optBoolean("ack", false);
    }

    public String getMotivoFallo() {
        return respuesta.optString("motivoFallo", "");
    }

    /**
     * Las tablas devueltas como texto JSON, o "" cuando la respuesta no trae parámetros.
     */
    public String getParametros() {
        JSONObject parametros = respuesta.optJSONObject("parametros");
        return parametros == null ? "" : parametros.toString();
    }

    public String getRespuestaFormatoJSON() {
        return respuestaFormatoJSON;
    }

    /**
     * Busca el campo en la fila indicada de las tablas devueltas; false si ninguna lo trae.
     */
    public boolean ObtenerValorBooleanDeParametros(int fila, String campo) throws JSONException {
        JSONObject parametros = respuesta.getJSONObject("parametros");
        JSONArray tablas = parametros.names();
        for (int i = 0; tablas != null && i < tablas.length(); i++) {
            JSONObject registro = parametros.getJSONArray(tablas.getString(i)).optJSONObject(fila);
            if (registro != null && registro.has(campo))
                return registro.getBoolean(campo);
        }
        return false;
    }
}
