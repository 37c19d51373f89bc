/*
 * Checks whether the GPS provider is on. When it is not, it lets the owner screen react through a
 * three-method callback interface. isGPSEnabled returns at once, and the user's choice in its
 * dialog arrives later through one of two of those callbacks.
 */
package utils;

import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;

import com.jaldenix.elephant.R;

/**
 * Revisa si el GPS está encendido y, si no, ofrece encenderlo o seguir sin él. Se crea antes de
 * que la actividad tenga contexto, por eso el contexto solo se usa dentro de isGPSEnabled.
 */
public class UtilitariosGPS {
    private Context context;
    private HabilitaGPS habilitaGPS;

    public UtilitariosGPS(Context context, HabilitaGPS habilitaGPS) {
        this.context = context;
        this.habilitaGPS = habilitaGPS;
    }

    public boolean isGPSEnabled() {
        // A missing location service is treated the same as GPS being off.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return true;

        // The notice callback runs before the dialog opens, so the screen can show that there is
        // no location whatever the user then chooses.
        habilitaGPS.mostrarLetreroDeNoUbicacion();
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.utilitarios_gps_desactivado))
                .setPositiveButton(context.getString(R.string.utilitarios_gps_activar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The owner decides how to open the GPS settings; this class only reports
                        // the choice.
                        habilitaGPS.llamarConfiguracionGPS();
                    }
                })
                .setNegativeButton(context.getString(R.string.utilitarios_gps_continuar_sin_gps), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        habilitaGPS.ejecutarSinHabilitarGPS();
                    }
                })
                .show();
        // False here means only that the dialog is showing; the callbacks, not this value, carry
        // the user's answer.
        return false;
    }

    /**
     * Implemented by the screen that needs a location; each method is called on the main thread
     * from isGPSEnabled or its dialog buttons.
     */
    public interface HabilitaGPS {
        void llamarConfiguracionGPS();

        void ejecutarSinHabilitarGPS();

        void mostrarLetreroDeNoUbicacion();
    }
}
