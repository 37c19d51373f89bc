/*
 * Uploads a photo for a project as JPEG text inside a positional request, together with the device
 * location and the date, or queues it when sending is not possible. doInBackground compresses and
 * encodes the bitmap, grades the connection with BusinessCloud, and returns either the server's
 * JSON reply or a status code. onPostExecute reads "ack" from a reply, or shows a dialog for a
 * code. Every path that does not send stores the request's POST text in "ProjectImageToBeSend"
 * under the project id, so a later photo for the same project replaces one still pending.
 */
package api;

import android.annotation.SuppressLint;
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

public class ConnectToSendProjectImage extends AsyncTask<String, Void, String> {

	private final String LOG_TAG= "myLogs: " + getClass().getSimpleName();
	private final Context ctx;
	private UpdatableActivity updatableActivity;
	private View coordinatorLayoutView;
	private Location location= null;
	private Bitmap bitmap;
	private BusinessCloud businessCloud;
	/**
	 * When false, a slow connection queues the photo and asks the user instead of uploading now.
	 */
	private boolean enviarAunConConexionLenta= false;

	/*CONSTRUCTOR*/
	public ConnectToSendProjectImage(Context ctx, UpdatableActivity updatableActivity, View view, Location loc, Bitmap bitmap, boolean enviarAunConConexionLenta) {
		this.ctx= ctx;
		this.updatableActivity= updatableActivity;
		coordinatorLayoutView= view;
		location= loc;
		this.bitmap= bitmap;
		this.enviarAunConConexionLenta= enviarAunConConexionLenta;
		businessCloud= new BusinessCloud(ctx);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@SuppressLint("HardwareIds")
	@Override
	protected String doInBackground(String... params) {
		// params: path, description, project id, client id, file name.
		String descripcion= params[1];
		String idCliente= params[3];
		String idProject= params[2];
		String androidId= Utilitarios.ObtenerAndroid_ID(ctx);
		String login =ctx.getSharedPreferences("LoginPass", Context.MODE_PRIVATE).getString("login", "");
		String password= ctx.getSharedPreferences("LoginPass", Context.MODE_PRIVATE).getString("pass", "");
		Calendar c= Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the + 1. No field is zero-padded, so a MONTH value
		// of 2 with day 5 gives "3-5" after the year.
		String dateStr= (c.get(Calendar.YEAR)) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + (c.get(Calendar.DAY_OF_MONTH));

		Utilitarios.pasarGarbageCollector();
		ByteArrayOutputStream stream= new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, Utilitarios.obtenerFactorCompresionParaFotos(), stream);
		// The bitmap is recycled right after compression, so the caller must not draw or reuse it
		// after execute(); its image survives only in stream.
		bitmap.recycle();
		Utilitarios.pasarGarbageCollector();

		byte[] byteArray= stream.toByteArray();
		// Base64.DEFAULT wraps lines every 76 characters; removing the newlines gives one unbroken
		// string for the JSON request.
		String fileStr= Base64.encodeToString(byteArray, Base64.DEFAULT).replaceAll("\\n", "");

		// Order carries the meaning: client, project, description, date, device id, latitude,
		// longitude, altitude, login, project again, image text.
		ArrayList<Object> paramsList= new ArrayList<>();
		paramsList.add(idCliente);
		paramsList.add(idProject);
		paramsList.add(descripcion);
		paramsList.add(dateStr);
		paramsList.add(androidId);
		// Without a location, latitude, longitude and altitude are all sent as 0.
		if (location == null) {
			paramsList.add(0);
			paramsList.add(0);
			paramsList.add(0);
		} else {
			paramsList.add(location.getLatitude());
			paramsList.add(location.getLongitude());
			paramsList.add(location.getAltitude());
		}
		paramsList.add(login);
		paramsList.add(idProject); // NUMERO DEL PROYECTO
		paramsList.add(fileStr);
		PeticionWSL peticion= Utilitarios.ObtenerPeticionWSL_EjecutarMetodo(ctx, login, password, paramsList, "ApiAppMovil", "GuardarFotografiaPanoramica");
		String result= null;
		BusinessCloud.EstadoConexion estadoConexion= businessCloud.obtenerEstadoConexion();
		switch (estadoConexion) {
			case BuenaConexion:
			case ConexionLenta:
				// Reached only for the two connected states. BuenaConexion always sends, and
				// ConexionLenta sends only when the constructor flag allows it; otherwise control
				// falls to the queueing code below the if.
				if (estadoConexion == BusinessCloud.EstadoConexion.BuenaConexion || enviarAunConConexionLenta) {
					try {
						RespuestaWSL rta= businessCloud.sendRequestWSL(peticion);
						// The raw reply text is checked for "ack" in onPostExecute, and
						// getProjects refreshes the cached project tables on this thread only when
						// the server reports success.
						result= rta.getRespuestaFormatoJSON();
						if(rta.getEjecutadoSinError()){
							businessCloud.getProjects(login,password);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						// No reply, or none that can be read: the photo is kept to be sent later.
						ctx.getSharedPreferences("ProjectImageToBeSend", Context.MODE_PRIVATE).edit()
								.putString(idProject, peticion.toPOST())
								.apply();
						result= "noConexionServidor";
					}
					break;
				}
				// A slow connection without permission to send queues the photo, and
				// "conexionLenta" makes onPostExecute offer to send now.
				ctx.getSharedPreferences("ProjectImageToBeSend", Context.MODE_PRIVATE).edit()
						.putString(idProject, peticion.toPOST())
						.apply();
				result= "conexionLenta";
				break;
			case SinConexionAlServidor: {
				ctx.getSharedPreferences("ProjectImageToBeSend", Context.MODE_PRIVATE).edit()
						.putString(idProject, peticion.toPOST())
						.apply();
				result= "noConexionServidor";
				break;
			}
			case Desconectado:
				ctx.getSharedPreferences("ProjectImageToBeSend", Context.MODE_PRIVATE).edit()
						.putString(idProject, peticion.toPOST())
						.apply();
				result= "noInternet";
				break;
		}
		return result;
	}

	@Override
	protected void onPostExecute(String respuestaFormatoJSON) {
		// Null arrives only when the reply's getRespuestaFormatoJSON() gave null, since every
		// other branch sets a non-null result.
		if (respuestaFormatoJSON == null) {
			Utilitarios.mostrarSnackbarDeError(ctx, coordinatorLayoutView, ctx.getResources().getString(R.string.connect_to_send_project_image_async_task_error_al_enviar_datos));
		} else {
			boolean dialog= (respuestaFormatoJSON.equals("noInternet") || respuestaFormatoJSON.equals("noConexionServidor") || respuestaFormatoJSON.equals("conexionLenta"));
			String title= "";
			if (!dialog) {
				// An empty reply shows nothing.
				if (!respuestaFormatoJSON.equals("")) {
					try {
						// A response without "ack" or with invalid JSON throws JSONException, and
						// counts as not sent.
						JSONObject jObjectDataFromApi= new JSONObject(respuestaFormatoJSON);
						Log.e(LOG_TAG, "jObjectDataFromApi: \n" + jObjectDataFromApi.toString(2));
						if (jObjectDataFromApi.getBoolean("ack")) {
							updatableActivity.updateData();
							Utilitarios.mostrarSnackbarDeInformacion(ctx, coordinatorLayoutView, ctx.getResources().getString(R.string.connect_to_send_project_image_async_task_imagen_enviada));
						} else {
							Utilitarios.mostrarSnackbarDeError(ctx, coordinatorLayoutView, ctx.getResources().getString(R.string.connect_to_send_project_image_async_task_no_se_pudo_enviar_imagen));
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
						Utilitarios.mostrarSnackbarDeError(ctx, coordinatorLayoutView, ctx.getResources().getString(R.string.connect_to_send_project_image_async_task_no_se_pudo_enviar_imagen));
					}
				}
			} else {
				if (respuestaFormatoJSON.equals("noInternet"))
					title= ctx.getResources().getString(R.string.connect_to_send_project_image_async_task_sin_conexion_internet);
				else if (respuestaFormatoJSON.equals("conexionLenta"))
					title= ctx.getResources().getString(R.string.connect_to_send_project_image_async_task_conexion_internet_lenta);
				else if (respuestaFormatoJSON.equals("noConexionServidor"))
					title= ctx.getResources().getString(R.string.connect_to_send_project_image_async_task_sin_conexion_servidor);

				// Only the slow-connection case offers an immediate send; the other codes get a
				// notice with a single OK.
				if (respuestaFormatoJSON.equals("conexionLenta")) {
					AlertDialog.Builder builder= new AlertDialog.Builder(ctx);
					builder.setTitle(title);
					builder.setMessage(ctx.getResources().getString(R.string.connect_to_send_project_image_async_task_enviar_con_conexion_lenta));
					builder.setPositiveButton(ctx.getResources().getString(R.string.connect_to_send_project_image_async_task_enviar_ahora), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The photo is already queued under its project id and the bitmap has
							// been recycled, so the only copy of the photo is the queued entry.
							new ConnectToSendSavedData(ctx, updatableActivity, coordinatorLayoutView, true).execute();
						}
					});
					builder.setNegativeButton(ctx.getResources().getString(R.string.connect_to_send_project_image_async_task_no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				} else {
					AlertDialog.Builder builder= new AlertDialog.Builder(ctx);
					builder.setTitle(title);
					builder.setMessage(ctx.getResources().getString(R.string.connect_to_send_project_image_async_task_imagen_sera_enviada_despues));
					builder.setPositiveButton(ctx.getResources().getString(R.string.connect_to_send_project_image_async_task_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
			}
		}
		Utilitarios.pasarGarbageCollector();
	}

}
