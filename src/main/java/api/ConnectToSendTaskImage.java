/*
 * Background task that uploads one task photo. It compresses the given bitmap to JPEG,
 * Base64-encodes it and builds a GuardarFotografiaActividadAvance request from the string
 * arguments, the stored credentials, the device id and the location. The request is sent on a good
 * connection, or on a slow one when the caller allows it. Otherwise, or when sending throws, it is
 * queued in TaskImageToBeSend for ConnectToSendSavedData. doInBackground returns the reply JSON or
 * a status word, and onPostExecute turns that into a snackbar or a dialog.
 */
package api;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.jaldenix.elephant.R;

import interfaces.UpdatableActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Utilitarios;

public class ConnectToSendTaskImage extends AsyncTask<String, Void, String> {

  //region Attributes
  private final String LOG_TAG = "myLogs: " + getClass().getSimpleName();
  private final Context ctx;
  private Location location = null;
  private View coordinatorLayoutView;
  private UpdatableActivity updatableActivity;
  /**
   * When false, a slow connection queues the photo instead of sending it.
   */
  private boolean enviarAunConConexionLenta = false;
  /**
   * Recycled in doInBackground right after compression, so the caller cannot draw or reuse it
   * afterwards.
   */
  private Bitmap bitmap;
  private BusinessCloud businessCloud;
  //endregion

  //region _____________CONSTRUCTORES_______________
  public ConnectToSendTaskImage(Context ctx, View coordinatorLayoutView, UpdatableActivity updatableActivity, Location location, Bitmap bitmap, boolean enviarAunConConexionLenta) {
    this.ctx = ctx;
    this.coordinatorLayoutView = coordinatorLayoutView;
    this.updatableActivity = updatableActivity;
    this.location = location;
    this.bitmap = bitmap;
    this.enviarAunConConexionLenta = enviarAunConConexionLenta;
    businessCloud = new BusinessCloud(ctx);
  }
  //endregion

  //region _____________ASYNCTASK_______________

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected String doInBackground(String... strings) {
    // Stays null unless a branch below sets it; onPostExecute treats null as a generic send error.
    String res = null;

    // Arguments: path, comment, project id, client id, file name, activity id; index 0 is not
    // read.
    String descripcionFoto = strings[1];
    String idActividad = strings[5];
    String idProyecto = strings[2];
    String idFotoActividadAvance = strings[4];
    String idEmpresa = strings[3];

    String login = ctx.getSharedPreferences("LoginPass", Context.MODE_PRIVATE).getString("login", "");
    String pass = ctx.getSharedPreferences("LoginPass", Context.MODE_PRIVATE).getString("pass", "");


    Calendar cal = Calendar.getInstance();

    // Calendar.MONTH is zero-based, hence the +1; parts are not zero-padded, so the fifth of March
    // gives year-3-5.
    String fechaFoto = cal.get(Calendar.YEAR)+"-"+(cal.get(Calendar.MONTH)+1)+"-"+cal.get(Calendar.DAY_OF_MONTH);

    String datosFoto = null;

    try {
      Utilitarios.pasarGarbageCollector();
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      // If compression or encoding throws, datosFoto stays null and is still added to the request
      // as the image data.
      bitmap.compress(Bitmap.CompressFormat.JPEG, Utilitarios.obtenerFactorCompresionParaFotos(), byteArrayOutputStream);
      bitmap.recycle();
      Utilitarios.pasarGarbageCollector();
      byte[] byteFoto = byteArrayOutputStream.toByteArray();
      datosFoto = Base64.encodeToString(byteFoto, Base64.DEFAULT);
      // Base64.DEFAULT breaks lines every 76 characters; removing the newlines sends the image as
      // one unbroken string.
      datosFoto = datosFoto.replaceAll("\\n", "");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    ArrayList<Object> parametros = new ArrayList<>();

    // The positions are fixed for the remote method: project, activity, company, a literal 0,
    // description, date, device id, latitude, longitude, altitude, login, photo id, image data.
    parametros.add(idProyecto);
    parametros.add(idActividad);
    parametros.add(idEmpresa);
    parametros.add(0);
    parametros.add(descripcionFoto);
    parametros.add(fechaFoto);
    parametros.add(Utilitarios.ObtenerAndroid_ID(ctx));

    // Sin ubicación se envían ceros como coordenadas
    if(this.location == null) {

      parametros.add(0);
      parametros.add(0);
      parametros.add(0);
    }
    else {

      parametros.add(this.location.getLatitude());
      parametros.add(this.location.getLongitude());
      parametros.add(this.location.getAltitude());
    }

    parametros.add(login);
    parametros.add(idFotoActividadAvance);
    parametros.add(datosFoto);

    PeticionWSL peticionSetFoto = Utilitarios.ObtenerPeticionWSL_EjecutarMetodo(ctx, login, pass, parametros, "ApiAppMovil", "GuardarFotografiaActividadAvance");

    BusinessCloud.EstadoConexion estadoConexion = businessCloud.obtenerEstadoConexion();

    // BuenaConexion always sends, and ConexionLenta sends only when the caller allowed it. A
    // ConexionLenta without permission, Desconectado and SinConexionAlServidor all go to the queue
    // below.
    if(estadoConexion == BusinessCloud.EstadoConexion.BuenaConexion || (estadoConexion == BusinessCloud.EstadoConexion.ConexionLenta && this.enviarAunConConexionLenta) ){

      try
      {

        RespuestaWSL respuestaWeb = businessCloud.sendRequestWSL(peticionSetFoto);

        if (respuestaWeb.getEjecutadoSinError())
        {
          // Runs only when the upload reply has no error; the outcome of the refresh is not
          // checked here.
          this.businessCloud.getProjects(login, pass);
        }

        // Set even when the reply reports an error, so onPostExecute reads its ack; in that case
        // the request is not queued.
        res =respuestaWeb.getRespuestaFormatoJSON();

      }
      catch (Exception e)
      {
        e.printStackTrace();
        // No reply, or none that can be read: the photo is kept to be sent later.
        ctx.getSharedPreferences("TaskImageToBeSend", Context.MODE_PRIVATE).edit().putString(idFotoActividadAvance, peticionSetFoto.toPOST()).apply();
        res = "noConexionServidor";
      }

    }
    else {

      // Se guarda la petición para enviarla más tarde
      ctx.getSharedPreferences("TaskImageToBeSend", Context.MODE_PRIVATE).edit().putString(idFotoActividadAvance, peticionSetFoto.toPOST()).apply();

      // The queue is keyed by idFotoActividadAvance, so a later photo with the same id replaces
      // the earlier one. BuenaConexion never reaches this switch.
      switch (estadoConexion) {

        case Desconectado:
          res = "noInternet";
          break;
        case SinConexionAlServidor:
          res = "noConexionServidor";
          break;
        case ConexionLenta:
          res = "conexionLenta";
          break;
      }
    }

    return res;

  }

  @Override
  protected void onPostExecute(String servidorRespondio) {



    Utilitarios.pasarGarbageCollector();

    // Null means no branch produced a reply or status word.
    if(servidorRespondio == null){
      Utilitarios.mostrarSnackbarDeError(ctx,
          coordinatorLayoutView,
          ctx.getResources().getString(R.string.connect_to_send_task_image_async_task_error_al_enviar_datos));
    }
    else {

      // Each of these three words means the request was already queued in doInBackground.
      if ( servidorRespondio.equals("noInternet") || servidorRespondio.equals("noConexionServidor") || servidorRespondio.equals("conexionLenta")) {

        String titulo = "";

        if(servidorRespondio.equals("noInternet")) {
          titulo = ctx.getResources().getString(R.string.connect_to_send_task_image_async_task_sin_conexion_internet);
        }
        else if(servidorRespondio.equals("conexionLenta")) {
          titulo = ctx.getResources().getString(R.string.connect_to_send_task_image_async_task_conexion_internet_lenta);
        }
        else if(servidorRespondio.equals("noConexionServidor")) {
          titulo = ctx.getResources().getString(R.string.connect_to_send_task_image_async_task_sin_conexion_servidor);
        }

        if(servidorRespondio.equals("conexionLenta")) {

          // Offers to send now. Accepting starts ConnectToSendSavedData with
          // ejecutadoConSesionAbierta true, which drains every queue, including the photo just
          // stored, and skips the session-less sync registration.
          AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

          alert.setTitle(titulo);
          alert.setMessage(ctx.getResources().getString(R.string.connect_to_send_project_image_async_task_enviar_con_conexion_lenta));
          alert.setPositiveButton(ctx.getResources().getString(R.string.connect_to_send_project_image_async_task_enviar_ahora), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              new ConnectToSendSavedData(ctx, updatableActivity, coordinatorLayoutView, true).execute();
            }
          });
          alert.setNegativeButton(ctx.getResources().getString(R.string.connect_to_send_project_image_async_task_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
            }
          });

          alert.show();
        }
        else {

          // Only informs that the queued photo will go later; no send is started.
          AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

          alert.setTitle(titulo);
          alert.setMessage(ctx.getResources().getString(R.string.connect_to_send_task_image_async_task_imagen_sera_enviada_despues));
          alert.setPositiveButton(ctx.getResources().getString(R.string.connect_to_send_task_image_async_task_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
            }
          });

          alert.show();
        }
      }
      else if (!servidorRespondio.equals("")) {
        try {
          // An empty response shows nothing. A response that is not JSON or lacks "ack" counts
          // as not sent.
          JSONObject jObjectDataFromApi = new JSONObject(servidorRespondio);

          Log.e(LOG_TAG, "jObjectDataFromApi: \n" + jObjectDataFromApi.toString(2));
          boolean resultado = jObjectDataFromApi.getBoolean("ack");

          // ack false shows an error; ack true refreshes the screen before the confirmation
          // snackbar.
          if (resultado == false) {
            Utilitarios.mostrarSnackbarDeError(ctx,
                coordinatorLayoutView,
                ctx.getResources().getString(R.string.connect_to_send_task_image_async_task_no_se_pudo_enviar_imagen));

          } else {
            updatableActivity.updateData();

            Utilitarios.mostrarSnackbarDeInformacion(ctx,
                coordinatorLayoutView,
                ctx.getResources().getString(R.string.connect_to_send_task_image_async_task_imagen_enviada));
          }
        } catch (JSONException e) {
          e.printStackTrace();
          Utilitarios.mostrarSnackbarDeError(ctx,
              coordinatorLayoutView,
              ctx.getResources().getString(R.string.connect_to_send_task_image_async_task_no_se_pudo_enviar_imagen));
        }
      }

    }
  }
  //endregion
}
