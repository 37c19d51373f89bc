/*
 * Groups app-wide helpers over SharedPreferences. They read and save the device and subscriber ids
 * in the preference file named by a string resource, and they check five other preference files
 * for entries still waiting to go to the server.
 */
package models;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaldenix.elephant.R;

public class AppValues {
	
	private static AppValues mInstance= null;
	    
	private static final String LLAVE_SPDEVICEID = "device_id";
	private static final String LLAVE_SPSUSCRIBERID = "suscriber_id";
	
    
    /**
     * Creates the single instance lazily on the first call and returns that same one afterwards.
     */
    public static AppValues getInstance() {
    	if(mInstance == null) {
    		mInstance = new AppValues();
    	}
    	return mInstance;
    }
    
    /**
     * Returns "" when no id was ever saved.
     */
    public static String SharedPref_obtenerDeviceID(Context context){
    	SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesKey), Context.MODE_PRIVATE);
		return sharedPreferences.getString(LLAVE_SPDEVICEID, "");
    }
	public static String SharedPref_obtenerSuscriberID(Context context){
    	SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesKey), Context.MODE_PRIVATE);
		return sharedPreferences.getString(LLAVE_SPSUSCRIBERID, "");
    }
	
	/**
	 * apply() updates the in-memory values at once, so a read right after sees the new id, while
	 * the disk write happens in the background.
	 */
	public static void SharedPref_guardarDeviceID(Context context, String deviceId){
		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesKey), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(LLAVE_SPDEVICEID, deviceId);
		editor.apply();
	}
	
	public static void SharedPref_guardarSuscriberID(Context context, String suscriberId){
		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesKey), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(LLAVE_SPSUSCRIBERID, suscriberId);
		editor.apply();
	}
	
	public static boolean hayDatosSinEnviarAlServidor(Context context){
		int totalItems = 0;
		// Cuenta los elementos pendientes de enviar al servidor: imágenes, avances y bitácora
		totalItems += context.getSharedPreferences("ProjectImageToBeSend",      Context.MODE_PRIVATE).getAll().size();
		totalItems += context.getSharedPreferences("TaskImageToBeSend",        Context.MODE_PRIVATE).getAll().size();
		totalItems += context.getSharedPreferences("DeleteImageToBeSend",      Context.MODE_PRIVATE).getAll().size();
		totalItems += context.getSharedPreferences("AvanceToBeSend",           Context.MODE_PRIVATE).getAll().size();
		totalItems += context.getSharedPreferences("BitacoraDelayedUpdate",    Context.MODE_PRIVATE).getAll().size();

		return totalItems > 0;
	}

	/**
	 * Declaration order sets each constant's ordinal, from No_Enviado at 0 to Enviado at 3.
	 */
	public enum EstadosEnvio
	{
		No_Enviado,
		Pendiente_De_Confirmacion,
		Enviado_Con_Error,
		Enviado
	}
    
}
