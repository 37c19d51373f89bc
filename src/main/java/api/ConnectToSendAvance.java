/*
 * Records an activity's progress amount and comment on the server, or queues them for later when
 * the link is down. onPreExecute shows a blocking progress dialog on the UI thread. doInBackground
 * builds the positional request, grades the connection, and either sends it or stores its POST
 * text. onPostExecute closes the dialog and then shows a snackbar for a sent or failed record, or
 * a dialog that finishes the activity once the record was queued.
 */
package api;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.jaldenix.elephant.R;
import com.jaldenix.elephant.RegistrarAvanceActivity;

import exceptionHandling.ManejoErrores;

import interfaces.UpdatableActivity;

import java.util.ArrayList;

import utils.Utilitarios;

public class ConnectToSendAvance extends AsyncTask<String, Void, String> {
    private ProgressDialog progressDialog;
    private View coordinatorLayoutView;
    /**
     * Serves as the Context for dialogs, resources, preferences and BusinessCloud, and is finished
     * by the queued-data dialog.
     */
    private final RegistrarAvanceActivity activity;
    private UpdatableActivity updatableActivity;
    private BusinessCloud businessCloud;

    public ConnectToSendAvance(RegistrarAvanceActivity myActivity, View view, UpdatableActivity updatableActivity) {
        coordinatorLayoutView = view;
        activity = myActivity;
        this.updatableActivity = updatableActivity;
        businessCloud = new BusinessCloud(activity);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getResources().getString(R.string.connect_to_send_avance_async_task_espere_un_momento));
        progressDialog.setCanceledOnTouchOutside(false);
        // Neither back nor an outside tap closes the dialog, so the screen stays blocked until
        // onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @SuppressLint("HardwareIds")
    @Override
    protected String doInBackground(String... params) {
        // Expects at least five strings in this order: client id, project id, activity id, amount,
        // comment. Fewer throw ArrayIndexOutOfBoundsException, and a null comment throws at
        // trim().
        String idCliente = params[0];
        String idProyecto = params[1];
        String idActividad = params[2];
        String cantidadAvance = params[3];
        String comentario = params[4].trim();

        // Both credentials come from the "LoginPass" preferences, and an empty string is sent when
        // none is stored.
        String login = activity.getSharedPreferences("LoginPass", Context.MODE_PRIVATE).getString("login", "");
        String password = activity.getSharedPreferences("LoginPass", Context.MODE_PRIVATE).getString("pass", "");
        String androidId = Utilitarios.ObtenerAndroid_ID(activity);
        int recibirMuestrasDeAgua = 0;

        // The list carries no names, only order, so changing the order changes which value fills
        // which parameter.
        ArrayList<Object> parametros = new ArrayList<>();
        parametros.add(idCliente);
        parametros.add(idProyecto);
        parametros.add(idActividad);
        parametros.add(cantidadAvance);
        parametros.add(comentario);
        parametros.add(login);
        parametros.add(androidId);
        parametros.add(recibirMuestrasDeAgua);

        PeticionWSL peticion = Utilitarios.ObtenerPeticionWSL_EjecutarMetodo(activity, login, password, parametros, "ApiAppMovil", "fCrearAvanceHistorico");
        String result = null;
        BusinessCloud.EstadoConexion estadoConexion = businessCloud.obtenerEstadoConexion();
        switch (estadoConexion) {
            case BuenaConexion:
            // A slow connection still sends at once, unlike the photo task, which asks the user
            // first.
            case ConexionLenta: {
                try {
                    // A null reply or any exception leaves result null, which onPostExecute
                    // reports with the send-error snackbar; otherwise result becomes "true" or
                    // "false".
                    RespuestaWSL rta = businessCloud.sendRequestWSL(peticion);
                    /*si una respuesta exitosa actualizo la info*/
                    if (rta.getEjecutadoSinError()) {
                        // Refreshes the cached project tables on this background thread before
                        // returning, so the cache is updated by the time onPostExecute runs; a
                        // false from getProjects is not checked.
                        businessCloud.getProjects(login, password);
                    }
                    result = String.valueOf(rta.getEjecutadoSinError());

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case Desconectado:
                // Queued under idActividad as the key, so a later record with the same value
                // replaces the pending one.
                activity.getSharedPreferences("AvanceToBeSend", Context.MODE_PRIVATE).edit().putString(idActividad, peticion.toPOST()).apply();
                result = "noInternet";
                break;
            // Same queue and key as the disconnected case; only the result code differs, and it
            // picks the dialog title.
            case SinConexionAlServidor:
                activity.getSharedPreferences("AvanceToBeSend", Context.MODE_PRIVATE).edit().putString(idActividad, peticion.toPOST()).apply();
                result = "noConexionServidor";
                break;
        }

        return result;
    }

    @Override
    protected void onPostExecute(String data) {
        hideProgressDialog();
        if (data == null) {
            Utilitarios.mostrarSnackbarDeError(activity, coordinatorLayoutView, activity.getResources().getString(R.string.connect_to_send_avance_async_task_error_al_enviar_datos));
        } else {
            boolean dialog = (data.equals("noInternet") || data.equals("noConexionServidor") || data.equals("conexionLenta"));
            String title = "";
            if (!dialog) {
                if (!data.equals("")) {
                    try {
                        // "true" refreshes the calling screen through updatableActivity; "false"
                        // means the server answered but reported an error.
                        if (data.equals("true")) {
                            updatableActivity.updateData();
                            Utilitarios.mostrarSnackbarDeInformacion(activity, coordinatorLayoutView,
                                    activity.getResources().getString(R.string.connect_to_send_avance_async_task_datos_enviados));
                        } else {
                            Utilitarios.mostrarSnackbarDeError(activity, coordinatorLayoutView,
                                    activity.getResources().getString(R.string.connect_to_send_avance_async_task_error_al_enviar_datos));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                if (data.equals("noInternet"))
                    title = activity.getResources().getString(R.string.connect_to_send_avance_async_task_sin_conexion_internet);
                else if (data.equals("conexionLenta"))
                    title = activity.getResources().getString(R.string.connect_to_send_avance_async_task_conexion_internet_lenta);
                else if (data.equals("noConexionServidor"))
                    title = activity.getResources().getString(R.string.connect_to_send_avance_async_task_sin_conexion_servidor);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(activity.getResources().getString(R.string.connect_to_send_avance_async_task_los_datos_seran_enviados_despues));
                builder.setPositiveButton(activity.getResources().getString(R.string.connect_to_send_avance_async_task_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The activity closes only after the user acknowledges that the record was
                        // queued.
                        activity.finish();
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * The finally clears the reference even when dismiss() throws, as it can once the activity
     * window is gone, so a later call does nothing.
     */
    private void hideProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            ManejoErrores.registrarError(activity, ex, ConnectToSendAvance.class.getSimpleName(), "hideProgressDialog", null, null);
        } finally {
            progressDialog = null;
        }
    }
}
