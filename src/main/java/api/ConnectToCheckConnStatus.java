/*
 * Grades the connection on a background thread with BusinessCloud.obtenerEstadoConexion and then,
 * on the UI thread, shows an error snackbar naming the problem. Every state except BuenaConexion
 * maps to a string resource.
 */
package api;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.jaldenix.elephant.R;

import utils.Utilitarios;

public class ConnectToCheckConnStatus extends AsyncTask<Void, Void, String> {
	protected Context ctx;
	protected View coordinatorLayoutView;
	protected BusinessCloud businessCloud;
	
	/*
	 * CONSTRUCTOR
	 */
	public ConnectToCheckConnStatus(Context ctx, View coordinatorLayoutView) {
		super();
		this.ctx= ctx;
		this.coordinatorLayoutView= coordinatorLayoutView;
		// Built on the caller's thread; its network calls run only from doInBackground.
		businessCloud= new BusinessCloud(ctx);
	}
	
	@Override
	protected void onPreExecute() {
		
	}
	
	@Override
	protected String doInBackground(Void ... input) {
		BusinessCloud.EstadoConexion estadoConexion;
		String mensaje=  "";
		
		estadoConexion= businessCloud.obtenerEstadoConexion();
		switch (estadoConexion) {
			// A good connection leaves the message empty, and onPostExecute shows nothing for an
			// empty message.
			case BuenaConexion:
				break;
			case ConexionLenta:
				mensaje= ctx.getResources().getString(R.string.connect_to_check_conn_status_task_conexion_internet_lenta);
				break;
			case SinConexionAlServidor:
				mensaje= ctx.getResources().getString(R.string.connect_to_check_conn_status_task_sin_conexion_servidor);
				break;
			case Desconectado:
				mensaje= ctx.getResources().getString(R.string.connect_to_check_conn_status_task_sin_conexion_internet);
				break;
		}
		return mensaje;
	}
	
	@Override
	protected void onPostExecute(String mensaje) {
		if (mensaje.length() > 0) {
			Utilitarios.mostrarSnackbarDeError(ctx, coordinatorLayoutView, mensaje);
		}
	}
	
}
