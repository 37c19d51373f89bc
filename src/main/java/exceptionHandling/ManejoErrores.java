package exceptionHandling;

import android.content.Context;
import android.util.Log;

import api.PeticionWSL;
import api.RespuestaWSL;

/**
 * Registra los errores de la aplicación: en el log y en las preferencias "RegistroDeErrores"
 * (una entrada por error, con la hora como llave). Como manejador de excepciones no capturadas
 * registra el error y lo pasa al manejador que había antes.
 */
public class ManejoErrores implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "ManejoErrores";
    private Context context;
    private Thread.UncaughtExceptionHandler manejadorAnterior;

    public ManejoErrores(Context context) {
        this.context = context;
        manejadorAnterior = Thread.getDefaultUncaughtExceptionHandler();
        // Otra pantalla pudo haber instalado ya uno de estos: se encadena al original.
        if (manejadorAnterior instanceof ManejoErrores)
            manejadorAnterior = ((ManejoErrores) manejadorAnterior).manejadorAnterior;
    }

    public static void registrarError(Context context, Exception ex, String clase, String metodo, PeticionWSL peticion, RespuestaWSL respuesta) {
        String error = clase + "." + metodo + ": " + ex;
        if (peticion != null)
            error += " | petición: " + peticion.toPOST();
        if (respuesta != null)
            error += " | respuesta: " + respuesta.getRespuestaFormatoJSON();
        Log.e(TAG, error, ex);
        try {
            context.getSharedPreferences("RegistroDeErrores", Context.MODE_PRIVATE).edit()
                    .putString(String.valueOf(System.nanoTime()), error).apply();
        } catch (Exception e) {
            Log.e(TAG, "No se pudo guardar el error", e);
        }
    }

    /**
     * Registra el error y lo muestra en un diálogo; se llama desde el hilo principal.
     */
    public static void registrarError_MostrarDialogo(Context context, Exception ex, String clase, String metodo, PeticionWSL peticion, RespuestaWSL respuesta) {
        registrarError(context, ex, clase, metodo, peticion, respuesta);
        new DialogoError(context).show(clase, metodo, ex);
    }

    @Override
    public void uncaughtException(Thread hilo, Throwable error) {
        registrarError(context, new Exception(error), hilo.getName(), "uncaughtException", null, null);
        if (manejadorAnterior != null)
            manejadorAnterior.uncaughtException(hilo, error);
    }
}
