/*
 * Background task that replays requests queued while offline, once the connection state is
 * BuenaConexion or ConexionLenta. The ProjectImageToBeSend, TaskImageToBeSend,
 * DeleteImageToBeSend, AvanceToBeSend and BitacoraDelayedUpdate stores are drained in that fixed
 * order. Each stored value goes through BusinessCloud.sendRequestWSL, and an entry is removed only
 * after a reply without error. The haOcurridoUnError field, shared by the stages, stops the
 * remaining ones once one of them throws. If anything was sent, the project tables are fetched and
 * cached again, and a sync without an open session may be registered; onPostExecute then refreshes
 * the screen and reports the result.
 */
package api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import com.jaldenix.elephant.R;

import interfaces.UpdatableActivity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import session.PoliticaUnaSesionPorUsuario;

import utils.Utilitarios;

public class ConnectToSendSavedData extends AsyncTask<Void, Void, Boolean> {

  //region Attributes
  private UpdatableActivity updatableActivity;
  private Context ctx;
  private BusinessCloud businessCloud;
  private View coordinatorLayoutView;
  /**
   * True when the caller already has an open app session; when false and something was sent
   * without error, doInBackground registers the sync through PoliticaUnaSesionPorUsuario.
   */
  private boolean ejecutadoConSesionAbierta;
  private ProgressDialog progressDialog;
  private int cantidadDatosEnviados; // si es mayor que 0, significa que se pudo(n) enviar otros datos guardados y al dataBinding debe mostrarse la información actualizada
  /**
   * Set by whichever sending stage throws, then checked before each later stage, before
   * getProjects and before the session registration; an AsyncTask runs only once, so it is never
   * reset.
   */
  private boolean haOcurridoUnError = false;
  //endregion

  //region _____________CONSTRUCTORES_______________
  public ConnectToSendSavedData(Context ctx, UpdatableActivity updatableActivity, View coordinatorLayoutView, boolean ejecutadoConSesionAbierta){
    this.ctx = ctx;
    this.updatableActivity = updatableActivity;
    this.coordinatorLayoutView = coordinatorLayoutView;
    this.ejecutadoConSesionAbierta = ejecutadoConSesionAbierta;
    businessCloud = new BusinessCloud(ctx);
  }
  //endregion

  //region_____________ASYNCTASK_______________
  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected Boolean doInBackground(Void... voids) {
    boolean todoCorrecto = false;

    try {
      // Only ConexionLenta and BuenaConexion try to send; any other state skips everything, leaves
      // the count at 0 and still returns true, so onPostExecute shows nothing.
      BusinessCloud.EstadoConexion estado = businessCloud.obtenerEstadoConexion();

      if(estado == BusinessCloud.EstadoConexion.ConexionLenta || estado == BusinessCloud.EstadoConexion.BuenaConexion) {
        // Each stage adds what it sent, and a failed stage keeps what it counted before throwing.
        // Example: two project images are sent and the third throws, so the count is 2, the four
        // later stages, getProjects and the session step are skipped, and onPostExecute still
        // refreshes and shows the sent message.
        this.cantidadDatosEnviados = 0;

        // IMAGEN DE PROYECTO
        this.cantidadDatosEnviados += this.sendProjectSavedImage();

        // IMAGEN DE TAREA
        if(!haOcurridoUnError)
          this.cantidadDatosEnviados += this.sendTaskSavedImage();

        // DEL ELIMINABLE
        if(!haOcurridoUnError)
          this.cantidadDatosEnviados += this.deleteSavedImage();

        // DATOS DE AVANCE
        if(!haOcurridoUnError)
          this.cantidadDatosEnviados += this.sendSavedAvance();

        // DATOS DE BITÁCORA
        if(!haOcurridoUnError)
          this.cantidadDatosEnviados += this.sendSavedBitacora();

        // Contando con que el envío de datos a la nube no generaron alteraciones en la BD local se procede a volver a obtener datos desde la nube para
        // realizar las actualizaciones correspondientes. En caso de que los datos se vuelvan a alterar de manera local antes de que el procedimiento acabe
        // se generará un inconveniente de congruencia de datos.
        if(this.cantidadDatosEnviados > 0 && !haOcurridoUnError) {
          // Failures inside its try block are caught there and do not set haOcurridoUnError, so
          // they do not change the reported result.
          this.getProjects();
        }

        //PoliticaUnaSesionPorUsuario RegistrarSincronizacionSinSesionApp
        if (this.cantidadDatosEnviados > 0 && !ejecutadoConSesionAbierta && !haOcurridoUnError) {
          // Needs at least one sent entry, no stage error and a caller without an open session;
          // any exception thrown here reaches the outer catch and makes the result false.
          PoliticaUnaSesionPorUsuario politicaUnaSesionPorUsuario = new PoliticaUnaSesionPorUsuario(ctx, true);
          politicaUnaSesionPorUsuario.setMetodoEjecutara(PoliticaUnaSesionPorUsuario.MetodoEjecutara.RegistrarSincronizacionSinSesionApp);
          politicaUnaSesionPorUsuario.ejecutarMetodo();
        }
      }

      // Reached even when a stage set haOcurridoUnError, because each stage catches its own
      // exceptions; only exceptions outside those try blocks (the connection check, building the
      // request in getProjects, the session registration) leave this false.
      todoCorrecto = true;
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return todoCorrecto;
  }


  @Override
  protected void onPostExecute(Boolean todoCorrecto) {


    Utilitarios.pasarGarbageCollector();

    try {


      // False shows the error snackbar; true with nothing sent shows nothing at all.
      if(todoCorrecto) {

        if(cantidadDatosEnviados > 0) {
          // The screen is refreshed before the snackbar so the message appears over the updated
          // data.
          updatableActivity.updateData();

          Utilitarios.mostrarSnackbarDeInformacion(ctx,
              coordinatorLayoutView,
              ctx.getResources().getString(R.string.connect_to_send_saved_data_datos_enviados));
        }
      }
      else
      {
        Utilitarios.mostrarSnackbarDeError(ctx,
            coordinatorLayoutView,
            ctx.getResources().getString(R.string.connect_to_send_saved_data_datos_no_se_pudieron_enviar));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  //endregion

  //region______________MÉTODOS PRIVADOS_______________
  private int sendProjectSavedImage() {
    int cantidadImagenesEnviadas = 0;

    try
    {
      // Recuperando todos los preferences de fotos de proyectos para enviar
      SharedPreferences sp = ctx.getSharedPreferences("ProjectImageToBeSend", Context.MODE_PRIVATE);
      Map<String, ?> allEntries = sp.getAll();

      for (Map.Entry<String, ?> entry : allEntries.entrySet())
      {
        String modeloPreferenceKey = entry.getKey();
        String modeloPreferenceValue = String.valueOf(entry.getValue());

        if(businessCloud.sendRequestWSL(modeloPreferenceValue).getEjecutadoSinError()) {

          // Re-reads the store and removes the key only if it is still there; apply() updates the
          // in-memory map at once and writes to disk in the background.
          if (ctx.getSharedPreferences("ProjectImageToBeSend", Context.MODE_PRIVATE).getAll().get(modeloPreferenceKey) != null) {
            ctx.getSharedPreferences("ProjectImageToBeSend", Context.MODE_PRIVATE).edit().remove(modeloPreferenceKey).apply();
          }

          cantidadImagenesEnviadas++;
        }
      }
    }
    catch (Exception e)
    {
      haOcurridoUnError = true;
      e.printStackTrace();
    }

    return cantidadImagenesEnviadas;
  }

  /**
   * Same steps as sendProjectSavedImage over TaskImageToBeSend, whose entries
   * ConnectToSendTaskImage writes as toPOST() text keyed by the photo id.
   */
  private int sendTaskSavedImage() {
    int cantidadImagenesEnviadas = 0;

    try
    {
      // Recuperando todos los preferences de fotos de tareas para enviar
      SharedPreferences sp = ctx.getSharedPreferences("TaskImageToBeSend", Context.MODE_PRIVATE);
      Map<String, ?> allEntries = sp.getAll();

      for (Map.Entry<String, ?> entry : allEntries.entrySet())
      {
        String modeloPreferenceKey = entry.getKey();
        String modeloPreferenceValue = String.valueOf(entry.getValue());

        if(businessCloud.sendRequestWSL(modeloPreferenceValue).getEjecutadoSinError()) {

          if (ctx.getSharedPreferences("TaskImageToBeSend", Context.MODE_PRIVATE).getAll().get(modeloPreferenceKey) != null) {
            ctx.getSharedPreferences("TaskImageToBeSend", Context.MODE_PRIVATE).edit().remove(modeloPreferenceKey).apply();
          }

          cantidadImagenesEnviadas++;
        }
      }
    }
    catch (Exception e)
    {
      haOcurridoUnError = true;
      e.printStackTrace();
    }

    return cantidadImagenesEnviadas;
  }

  /**
   * Same steps as sendProjectSavedImage over DeleteImageToBeSend; each accepted deletion request
   * counts as one sent item.
   */
  private int deleteSavedImage() {
    int cantidadImagenesEnviadas = 0;

    try
    {
      // Recuperando todos los preferences de fotos a eliminar
      SharedPreferences sp = ctx.getSharedPreferences("DeleteImageToBeSend", Context.MODE_PRIVATE);
      Map<String, ?> allEntries = sp.getAll();

      for (Map.Entry<String, ?> entry : allEntries.entrySet())
      {
        String modeloPreferenceKey = entry.getKey();
        String modeloPreferenceValue = String.valueOf(entry.getValue());

        if(businessCloud.sendRequestWSL(modeloPreferenceValue).getEjecutadoSinError()) {

          if (ctx.getSharedPreferences("DeleteImageToBeSend", Context.MODE_PRIVATE).getAll().get(modeloPreferenceKey) != null) {
            ctx.getSharedPreferences("DeleteImageToBeSend", Context.MODE_PRIVATE).edit().remove(modeloPreferenceKey).apply();
          }

          cantidadImagenesEnviadas++;
        }
      }
    }
    catch (Exception e)
    {
      haOcurridoUnError = true;
      e.printStackTrace();
    }

    return cantidadImagenesEnviadas;
  }

  /**
   * Same steps as sendProjectSavedImage over AvanceToBeSend.
   */
  private int sendSavedAvance() {
    int cantidadAvanceEnviados = 0;

    try
    {
      // Recuperando todos los preferences de avances para enviar
      SharedPreferences sp = ctx.getSharedPreferences("AvanceToBeSend", Context.MODE_PRIVATE);
      Map<String, ?> allEntries = sp.getAll();

      for (Map.Entry<String, ?> entry : allEntries.entrySet())
      {
        String modeloPreferenceKey = entry.getKey();
        String modeloPreferenceValue = String.valueOf(entry.getValue());

        if(businessCloud.sendRequestWSL(modeloPreferenceValue).getEjecutadoSinError()) {

          if (ctx.getSharedPreferences("AvanceToBeSend", Context.MODE_PRIVATE).getAll().get(modeloPreferenceKey) != null) {
            ctx.getSharedPreferences("AvanceToBeSend", Context.MODE_PRIVATE).edit().remove(modeloPreferenceKey).apply();
          }

          cantidadAvanceEnviados++;
        }
      }
    }
    catch (Exception e)
    {
      haOcurridoUnError = true;
      e.printStackTrace();
    }

    return cantidadAvanceEnviados;
  }

  /**
   * Same steps as sendProjectSavedImage over BitacoraDelayedUpdate; it runs last, after the image
   * and AvanceToBeSend stages.
   */
  private int sendSavedBitacora() {
    int cantidadBitacorasEnviados = 0;

    try
    {
      // Recuperando todos los preferences de bitácoras para enviar
      SharedPreferences sp = ctx.getSharedPreferences("BitacoraDelayedUpdate", Context.MODE_PRIVATE);
      Map<String, ?> allEntries = sp.getAll();

      for (Map.Entry<String, ?> entry : allEntries.entrySet())
      {
        String modeloPreferenceKey = entry.getKey();
        String modeloPreferenceValue = String.valueOf(entry.getValue());

        if(businessCloud.sendRequestWSL(modeloPreferenceValue).getEjecutadoSinError()) {

          if (ctx.getSharedPreferences("BitacoraDelayedUpdate", Context.MODE_PRIVATE).getAll().get(modeloPreferenceKey) != null) {
            ctx.getSharedPreferences("BitacoraDelayedUpdate", Context.MODE_PRIVATE).edit().remove(modeloPreferenceKey).apply();
          }

          cantidadBitacorasEnviados++;
        }
      }
    }
    catch (Exception e)
    {
      haOcurridoUnError = true;
      e.printStackTrace();
    }

    return cantidadBitacorasEnviados;
  }

  /**
   * Fetches ObtenerDatosInicializacionBDApp with the LoginPass credentials, which are empty
   * strings if none are stored. It caches three arrays as JSON text, each under a store and key of
   * the same name. Nothing is written unless the server is reachable and the reply has no error.
   * If "parametros" or any array is missing, the JSONException is thrown before the first write,
   * so no table is updated.
   */
  private void getProjects() {
    String login = ctx.getSharedPreferences("LoginPass", Context.MODE_PRIVATE).getString("login", "");
    String pass = ctx.getSharedPreferences("LoginPass", Context.MODE_PRIVATE).getString("pass", "");

    ArrayList<Object> parameters = new ArrayList<>();
    // The remote method takes the login as its single parameter; the password only goes into the
    // request built below.
    parameters.add(login);

    PeticionWSL peticionWSL = Utilitarios.ObtenerPeticionWSL_EjecutarMetodo(ctx, login, pass, parameters, "ApiAppMovil", "ObtenerDatosInicializacionBDApp");

    try
    {
      if (businessCloud.IsServerReachable(ctx))
      {
        RespuestaWSL respuestaWeb = businessCloud.sendRequestWSL(peticionWSL);

        if (respuestaWeb.getEjecutadoSinError())
        {
          JSONObject jObjectDataFromApi = new JSONObject(respuestaWeb.getRespuestaFormatoJSON());
          jObjectDataFromApi = jObjectDataFromApi.getJSONObject("parametros");
          JSONArray tblFotoProyectoArray = jObjectDataFromApi.getJSONArray("tblAsignFotoProyectos");
          JSONArray tblActividadesProyectosArray = jObjectDataFromApi.getJSONArray("tblAsignActProyectos");
          JSONArray tblFotoActividadesArray = jObjectDataFromApi.getJSONArray("tblAsignFotosActividades");

          ctx.getSharedPreferences("tblAsignFotoProyectos", Context.MODE_PRIVATE).edit().putString("tblAsignFotoProyectos", tblFotoProyectoArray.toString()).apply();
          ctx.getSharedPreferences("tblAsignActProyectos", Context.MODE_PRIVATE).edit().putString("tblAsignActProyectos", tblActividadesProyectosArray.toString()).apply();
          ctx.getSharedPreferences("tblAsignFotosActividades", Context.MODE_PRIVATE).edit().putString("tblAsignFotosActividades", tblFotoActividadesArray.toString()).apply();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  //endregion
}
