/*
 * Answers whether three runtime permissions, fine location and reading and writing external
 * storage, are currently granted. It only checks; it never asks the user.
 */
package utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Consulta si la aplicación tiene concedidos los permisos que usan sus pantallas.
 */
public class UtilitariosPermisos {

    public boolean puedeLocalizarGeograficamente(Context context) {
        return tienePermiso(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public boolean puedeHalarFotoExistente(Context context) {
        return tienePermiso(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public boolean puedeEscribirArchivo(Context context) {
        return tienePermiso(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private boolean tienePermiso(Context context, String permiso) {
        // Only PERMISSION_GRANTED counts; a denied or never-requested permission gives false.
        return ContextCompat.checkSelfPermission(context, permiso) == PackageManager.PERMISSION_GRANTED;
    }
}
