/*
 * Holds static helpers shared by the screens. Three public methods color a long Snackbar and hand
 * it to one private builder. Others build API requests, keep one device id for every request, name
 * and save JPEG photos and add them to the gallery, and format a location as text.
 */
package utils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import api.PeticionWSL;

import com.jaldenix.elephant.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import models.AppValues;

/**
 * Utilidades comunes: mensajes, peticiones a la API, identificador del dispositivo y fotografías.
 */
public class Utilitarios {

    public static void pasarGarbageCollector() {
        System.gc();
    }

    public static void mostrarSnackbarDeError(Context contexto, View vista, String contenido) {
        // Each of these three passes only a color resource id; the builder resolves it against the
        // given context.
        mostrarSnackbar(contexto, vista, contenido, R.color.snackbarErrorColor);
    }

    public static void mostrarSnackbarDeInformacion(Context contexto, View vista, String contenido) {
        mostrarSnackbar(contexto, vista, contenido, R.color.snackbarInformacionColor);
    }

    public static void mostrarSnackbarDeWarning(Context contexto, View vista, String contenido) {
        mostrarSnackbar(contexto, vista, contenido, R.color.snackbarWarningColor);
    }

    /**
     * Snackbar.make throws when the view has no suitable parent to attach to; the catch prints the
     * exception and shows no message.
     */
    private static void mostrarSnackbar(Context contexto, View vista, String contenido, int color) {
        try {
            Snackbar snackbar = Snackbar.make(vista, contenido, Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(ContextCompat.getColor(contexto, color));
            // The message text is set to white so it stays readable on any of the three background
            // colors.
            TextView textView = sbView.findViewById(android.support.design.R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * El identificador del dispositivo se guarda la primera vez, así cada petición lleva el mismo.
     */
    public static String ObtenerAndroid_ID(Context context) {
        // An empty value from AppValues means no id has been saved yet, so the system ANDROID_ID
        // is read once and saved for later calls.
        String deviceId = AppValues.SharedPref_obtenerDeviceID(context);
        if (deviceId.equals("")) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            AppValues.SharedPref_guardarDeviceID(context, deviceId);
        }
        return deviceId;
    }

    /**
     * The arguments arrive with clase and metodo last and are passed to the PeticionWSL
     * constructor in its own order.
     */
    public static PeticionWSL ObtenerPeticionWSL_EjecutarMetodo(Context context, String login, String password, ArrayList<Object> parametros, String clase, String metodo) {
        return new PeticionWSL(login, password, clase, metodo, parametros);
    }

    /**
     * Calidad JPEG (0 a 100) con la que se guardan y envían las fotografías.
     */
    public static int obtenerFactorCompresionParaFotos() {
        return 70;
    }

    public static String obtenerDirectorioParaFotos() {
        // The public pictures folder of external storage, as an absolute path.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    }

    /**
     * Ejemplo: "5_12", "40" da "5_12_40_20261217_134501.jpg".
     */
    public static String obtenerNombreNuevoArchivo(String prefijo, String sufijo) {
        // Locale.US keeps the digits ASCII; the result is prefijo, "_", sufijo, "_", a
        // 15-character timestamp and ".jpg", so "5_12" and "40" begin the name with "5_12_40_".
        String fecha = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return prefijo + "_" + sufijo + "_" + fecha + ".jpg";
    }

    /**
     * Guarda el bitmap como JPEG; comprimir usa obtenerFactorCompresionParaFotos, si no, calidad 100.
     */
    public static boolean savePhotoBitmapToFile(String ruta, Bitmap bitmap, boolean comprimir) {
        try {
            File archivo = new File(ruta);
            // Creating the parent folders lets a path in a new subfolder succeed.
            archivo.getParentFile().mkdirs();
            OutputStream salida = new FileOutputStream(archivo);
            // The result is what compress reports, so false means the bitmap was not written;
            // quality is 70 when comprimir is true and 100 otherwise.
            boolean guardado = bitmap.compress(Bitmap.CompressFormat.JPEG, comprimir ? obtenerFactorCompresionParaFotos() : 100, salida);
            salida.close();
            return guardado;
        } catch (Exception e) {
            e.printStackTrace();
            // Any I/O failure, including a path with no parent, gives false instead of throwing.
            return false;
        }
    }

    /**
     * Agrega la fotografía guardada a la galería del dispositivo con su descripción.
     */
    public static void addToTouchActiveAlbum(Context context, String descripcion, String ruta) {
        try {
            ContentValues valores = new ContentValues();
            // The gallery title is the file name without its folders, while DATA keeps the full
            // path for the existing file.
            valores.put(MediaStore.Images.Media.TITLE, new File(ruta).getName());
            valores.put(MediaStore.Images.Media.DESCRIPTION, descripcion);
            valores.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            valores.put(MediaStore.Images.Media.DATA, ruta);
            // Errors from the media store insert are only printed, so the caller is not told if
            // the photo failed to appear in the gallery.
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valores);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getLocationFormated(Location location) {
        // Locale.US forces a dot as the decimal separator; for example latitude 10.5, longitude
        // -20.25 and altitude 3 give "Lat: 10.500000, Lon: -20.250000, Alt: 3.0 m".
        return String.format(Locale.US, "Lat: %.6f, Lon: %.6f, Alt: %.1f m",
                location.getLatitude(), location.getLongitude(), location.getAltitude());
    }
}
