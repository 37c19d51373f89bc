/*
 * Keeps a language-dependent project-state catalog on the device. obtenerCatalogosDelServidor asks
 * the server, in the background, for the catalogs in the app's language and stores the state table
 * in the "CatalogosCultura" preferences. obtenerDescripcionEstadoDeProyecto only reads that stored
 * copy, so it returns an empty description until a download has succeeded at least once.
 */
package utils;

import android.content.Context;

import api.BusinessCloud;
import api.RespuestaWSL;

import com.jaldenix.elephant.R;

import exceptionHandling.ManejoErrores;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Catálogos que dependen del idioma (R.string.codigo_de_idioma_en_el_servidor), traídos del
 * servidor y guardados en las preferencias "CatalogosCultura" para usarlos sin conexión.
 */
public class CatalogosCultura {
    private static final String TBL_ESTADOS_PROYECTO = "tblCatEstadoProyecto";
    private Context context;

    public CatalogosCultura(Context context) {
        this.context = context;
    }

    /**
     * Se ejecuta en segundo plano; sin respuesta válida se conserva el catálogo guardado.
     */
    public void obtenerCatalogosDelServidor() throws Exception {
        // The credentials come from the "LoginPass" preferences; if either is missing, an empty
        // string is sent in its place.
        String login = context.getSharedPreferences("LoginPass", Context.MODE_PRIVATE).getString("login", "");
        String pass = context.getSharedPreferences("LoginPass", Context.MODE_PRIVATE).getString("pass", "");
        ArrayList<Object> parametros = new ArrayList<>();
        // The language code is the only parameter that the server method receives.
        parametros.add(context.getString(R.string.codigo_de_idioma_en_el_servidor));

        RespuestaWSL respuesta = new BusinessCloud(context).sendRequestWSL(Utilitarios.ObtenerPeticionWSL_EjecutarMetodo(
                context, login, pass, parametros, "ApiAppMovil", "ObtenerCatalogosCultura_X_Idioma"));
        // The stored catalog is overwritten only when the server acknowledges the call; a null
        // response or an ack of false leaves the earlier copy in place.
        if (respuesta != null && respuesta.getEjecutadoSinError()) {
            // If the response has no "parametros" object, getParametros returns "" and this
            // constructor throws; the exception reaches the caller and nothing is saved.
            JSONArray estados = new JSONObject(respuesta.getParametros()).getJSONArray(TBL_ESTADOS_PROYECTO);
            context.getSharedPreferences("CatalogosCultura", Context.MODE_PRIVATE).edit()
                    .putString(TBL_ESTADOS_PROYECTO, estados.toString()).apply();
        }
    }

    /**
     * La descripción del estado con ese IdCatEstadoProyecto, o "" si el catálogo no lo tiene.
     */
    public String obtenerDescripcionEstadoDeProyecto(int idCatEstadoProyecto) {
        // "[]" as the default makes the loop run zero times when no catalog has been stored, so
        // the result is "".
        String estados = context.getSharedPreferences("CatalogosCultura", Context.MODE_PRIVATE).getString(TBL_ESTADOS_PROYECTO, "[]");
        try {
            JSONArray catalogo = new JSONArray(estados);
            for (int i = 0; i < catalogo.length(); i++) {
                // The first row whose IdCatEstadoProyecto equals the argument wins.
                if (catalogo.getJSONObject(i).getInt("IdCatEstadoProyecto") == idCatEstadoProyecto)
                    return catalogo.getJSONObject(i).getString("Descripcion");
            }
        } catch (Exception e) {
            // A malformed stored catalog is only logged, with no request or response attached, and
            // the method falls through to return "".
            ManejoErrores.registrarError(context, e, CatalogosCultura.class.getSimpleName(), "obtenerDescripcionEstadoDeProyecto", null, null);
        }
        return "";
    }
}
