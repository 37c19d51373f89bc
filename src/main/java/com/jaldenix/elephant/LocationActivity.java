package com.jaldenix.elephant;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import exceptionHandling.ManejoErrores;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import utils.Utilitarios;
import utils.UtilitariosGPS;
import utils.UtilitariosPermisos;

/**
 * Activity para obtener la ubicación actual del cliente
 */

public class LocationActivity extends AppCompatActivity implements UtilitariosGPS.HabilitaGPS {

    /**
     * Identificador que utiliza el log del Activity
     */
    private final String TAG = "GetLocation";

    /**
     * Código para identificar la respuesta de cambiar las configuraciones del GPS
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;

    /**
     * Configuración de que tan frecuente se actualizará la ubicación del cliente
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    /**
     * Configuración de cada más rápido se obtiene la ubicación
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * Key para la hora de la última actualización en la información de una instancia de Activity
     */
    private static final String KEY_LAST_UPDATED_TIME_STRING = "last-updated-time-string";

    /**
     * Key para ubicación en la información de una instancia de Activity
     */
    private static final String KEY_LOCATION = "location";

    /**
     * Key para el estado de las actualizaciones en la información de una instancia de Activity
     */
    private static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting-location-updates";

    /**
     * Provides the entry point to Google Play services.
     */
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Provides access to the Location Settings API.
     */
    private SettingsClient mSettingsClient;

    /**
     * Parámetros de configuración para obtener la ubicación del cliente
     */
    private LocationRequest mLocationRequest;

    /**
     * Builder para la configuración de ubicación del cliente
     */
    private LocationSettingsRequest mLocationSettingsRequest;

    /**
     * Callback a ejecutar cada vez que se obtiene la ubicación del cliente
     */
    private LocationCallback mLocationCallback;

    /**
     * Validador que indica si los servicios de ubicación se neceitan seguir activos
     */
    private Boolean mRequestingLocationUpdates;

    /**
     * Fecha de la última ubicación obtenida, para mostrarlo en el activity y el usuario sepa
     * cuando se actualizó.
     */
    private String mLastUpdateTime;

    /**
     * Ultima ubicación obtenida
     */
    protected Location lastLocation = null;

    /**
     * Utilitario para habilitar el GPS del dispositivo
     */
    protected UtilitariosGPS utilitariosGPS = new UtilitariosGPS(this, this);

    /**
     * Manejador de verificación de permisos.
     */
    protected UtilitariosPermisos utilitariosPermisos = new UtilitariosPermisos();

    /**
     * Layout
     */
    protected View coordinatorLayoutView;

    /**
     * Recibe los cambios en el GPS (notificationes, se desactiva, se vuelve a habilitar)
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent arg1) {

            try {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (lm != null) {

                    if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                        try {
                            startUpdates();
                        } catch (Exception e) {

                            ManejoErrores.registrarError(LocationActivity.this,
                                                         e,
                                                         LocationActivity.class.getSimpleName(),
                                                         "ejecutarCuandoActivaGPS", null, null);
                        }
                    } else {

                        muestraPosicion(null);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // region Métodos Sobrecargados de Activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mRequestingLocationUpdates = false;
        mLastUpdateTime = "";

        updateValuesFromBundle(savedInstanceState);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mSettingsClient = LocationServices.getSettingsClient(this);

        createLocationCallback();
        createLocationRequest();
        buildLocationSettingsRequest();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Revisar si no está habilitada la ubicación en el dispositivo móvil
        if(!this.utilitariosPermisos.puedeLocalizarGeograficamente(this)) {

            TextView txtBarraNoUbicacion = findViewById(R.id.txtBarraNoUbicacion);
            txtBarraNoUbicacion.setText(this.getString(R.string.ingreso_foto_pano_activity_sin_permisos_gps));

        }
        else {

            // onResume, which always follows, starts the updates once.
            mRequestingLocationUpdates = true;
        }

        solicitarPermisos();
    }

    @Override
    public void onResume() {

        super.onResume();

        try {
            // Add Broadcast Receiver for GPS provider changes
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            registerReceiver(receiver, intentFilter);

            // Registrar los updates de ubicación
            boolean puedeLocalizarGeograficamente = utilitariosPermisos.puedeLocalizarGeograficamente(this);
            if(mRequestingLocationUpdates && puedeLocalizarGeograficamente) {

                startLocationUpdates();
            }

        } catch (Exception e) {

            ManejoErrores.registrarError(this, e, LocationActivity.class.getSimpleName(), "onResume", null, null);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        stopLocationUpdates();
        unregisterReceiver(receiver);
    }

    /**
     * Guarda el estado de las actualizaciones, la última ubicación y la hora de la última
     * actualización.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Save the state of the mRequestingLocationUpdates boolean.
        savedInstanceState.putBoolean(KEY_REQUESTING_LOCATION_UPDATES, mRequestingLocationUpdates);

        // Store the state of the mCurrentLocation
        savedInstanceState.putParcelable(KEY_LOCATION, lastLocation);

        // Store the textt from the LastUpdateTime.
        savedInstanceState.putString(KEY_LAST_UPDATED_TIME_STRING, mLastUpdateTime);

        super.onSaveInstanceState(savedInstanceState);
    }

    // endregion

    /**
     * Updates fields based on data stored in the bundle.
     *
     * @param savedInstanceState The activity state saved in the Bundle.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {

        if (savedInstanceState != null) {

            if (savedInstanceState.keySet().contains(KEY_REQUESTING_LOCATION_UPDATES)) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(KEY_REQUESTING_LOCATION_UPDATES);
            }

            if (savedInstanceState.keySet().contains(KEY_LOCATION)) {

                lastLocation = savedInstanceState.getParcelable(KEY_LOCATION);
            }

            if (savedInstanceState.keySet().contains(KEY_LAST_UPDATED_TIME_STRING)) {
                mLastUpdateTime = savedInstanceState.getString(KEY_LAST_UPDATED_TIME_STRING);
            }

            muestraPosicion(lastLocation);
        }
    }

    // region Location Methods

    /**
     * Requests location updates from the FusedLocationApi. Note: we don't call this unless location
     * runtime permission has been granted.
     */
    private void startLocationUpdates() {

        // Begin by checking if the device has the necessary location settings.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                       .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {

                           @Override
                           public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                               Log.i(TAG, "All location settings are satisfied.");

                               boolean puedeLocalizarGeograficamente = utilitariosPermisos.puedeLocalizarGeograficamente(LocationActivity.this);
                               if(puedeLocalizarGeograficamente) {

                                   fusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                               }
                           }
                       })
                       .addOnFailureListener(this, new OnFailureListener() {

                           @Override
                           public void onFailure(@NonNull Exception e) {

                               int statusCode = ((ApiException) e).getStatusCode();

                               switch (statusCode) {

                                   case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                       Log.i(TAG, "Location settings are not satisfied. Attempting to upgrade location settings ");

                                       try {

                                           // Show the dialog by calling startResolutionForResult(), and check the
                                           // result in onActivityResult().
                                           ResolvableApiException rae = (ResolvableApiException) e;
                                           rae.startResolutionForResult(LocationActivity.this, REQUEST_CHECK_SETTINGS);
                                       }
                                       catch (IntentSender.SendIntentException sie) {

                                           Log.i(TAG, "PendingIntent unable to execute request.");
                                       }
                                       break;

                                   case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                       String errorMessage = "Location settings are inadequate, and cannot be " + "fixed here. Fix in Settings.";
                                       Log.e(TAG, errorMessage);

                                       Utilitarios.mostrarSnackbarDeError(LocationActivity.this, coordinatorLayoutView, errorMessage);

                                       mRequestingLocationUpdates = false;
                               }
                           }
                       });
    }

    /**
     * Abre la configuración de ubicación del dispositivo
     */
    @Override
    public void llamarConfiguracionGPS() {

        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    public void ejecutarSinHabilitarGPS() {}

    /**
     * Muestra un Texto/Letrero que se muestra cuando no hay permisos/ubicación geográfica
     */
    @Override
    public void mostrarLetreroDeNoUbicacion() {

        findViewById(R.id.txtBarraNoUbicacion).setVisibility(View.VISIBLE);
    }

    /**
     * Oculta un Texto/Letrero que se muestra cuando no hay permisos/ubicación geográfica
     */
    public void ocultarLetreroDeNoUbicacion() {

        findViewById(R.id.txtBarraNoUbicacion).setVisibility(View.GONE);
    }

    /**
     * Muestra la ubicaión del dispositivo móvil
     */
    public void muestraPosicion(Location location) {

        this.lastLocation = location;

        try {

            // Si hay una ubicación, mostrarla en algún control
            if(this.lastLocation != null ) {

                // Mostrar los resultados de la ubicación
                this.setTextLocation(Utilitarios.getLocationFormated(location));
                this.ocultarLetreroDeNoUbicacion();
            }
            else {

                // Cuando no hay permisos o no se ha obtenido una ubicación
                // No mostrar la latitud, longitud y altura
                this.setTextLocation("");
                this.mostrarLetreroDeNoUbicacion();
            }

        } catch (Exception e) {

            ManejoErrores.registrarError(this, e, LocationActivity.class.getSimpleName(), "muestraPosicion", null, null);
        }

    }

    /**
     * Cuando se ha concedido el permiso de GPS, se muestra el Texto de ubicación y se llama
     * a los updates.
     */
    protected void seConcedioPermisoGPS() {

        TextView txtBarraNoUbicacion = findViewById(R.id.txtBarraNoUbicacion);
        txtBarraNoUbicacion.setText(this.getString(R.string.ingreso_foto_pano_activity_sin_localizacion_geografica));

        startUpdates();
    }

    /**
     * Set the displayed text for the GPS info
     *
     * @param text to be displayed
     */
    public void setTextLocation(String text) {

        TextView textView = findViewById(R.id.lblfotografia_GPS);
        textView.setText(text);

        TextView txtLastUpdateTime = findViewById(R.id.lblLastUpdateTime);
        txtLastUpdateTime.setText(this.mLastUpdateTime);
    }

    /**
     * Solicitar permiso de Acceso al GPS
     */
    protected void solicitarPermisos() {

        List<String> listaPermisos = new ArrayList<>();

        if(!this.utilitariosPermisos.puedeLocalizarGeograficamente(this)) {
            listaPermisos.add(Manifest.permission.ACCESS_FINE_LOCATION);

            // Si no hay permisos o ubicación, informar al usuario
            TextView txtBarraNoUbicacion = findViewById(R.id.txtBarraNoUbicacion);
            txtBarraNoUbicacion.setText(this.getString(R.string.ingreso_foto_pano_activity_sin_permisos_gps));
        }

        if(listaPermisos.size() > 0) {

            ActivityCompat.requestPermissions(this, listaPermisos.toArray(new String[0]), 0);
        }

    }

    /**
     * Recibe el resultado de los permisos
     *
     * @param requestCode es el id de la actividad o proceso solicitado
     * @param permissions contiene los permisos que se pedieron al usuario
     * @param grantResults es un arreglo, en donde cada valor es un permiso concedido o denegado.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if(grantResults.length > 0) {

            for(int i = 0; i < grantResults.length; i++)  {

                if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                    this.seConcedioPermisoGPS();
                }
            }
        }
    }

    /**
     * Set constants for the accuracy and frequency of the location request.
     */
    private void createLocationRequest() {

        mLocationRequest = new LocationRequest();

        // Set the desired interval for active location updates, in milliseconds.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Set the fastest rate for active location updates. Updates will never be more frequent than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the priority of the request to high accuracy.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Callback utilizado por la operación de actualización de ubicación.
     * El método onLocationResult se ejecuta cada vez que hay una nueva ubicación disponible
     * (se puede configurar el tiempo)
     *
     */
    private void createLocationCallback() {

        mLocationCallback = new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult locationResult) {

                super.onLocationResult(locationResult);

                // Cada vez que hay una nueva ubicación disponible se actualiza la fecha
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

                muestraPosicion(locationResult.getLastLocation());
            }
        };
    }

    /**
     * Builds the LocationSettingsRequest used to check the device's location settings.
     */
    private void buildLocationSettingsRequest() {

        // Uses all location settings to build a LocationSettingsRequest, which you can use to
        // later ensure that the appropriate location-related settings are satisfied on a user's
        // device.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    private void stopLocationUpdates() {

        if (!mRequestingLocationUpdates) {

            Log.d(TAG, "stopLocationUpdates: updates never requested, no-op.");
            return;
        }

        // It is a good practice to remove location requests when the activity is in a paused or
        // stopped state. Doing so helps battery performance and is especially
        // recommended in applications that request frequent location updates.

        // The final argument to {@code requestLocationUpdates()} is a LocationCallback.
        fusedLocationClient.removeLocationUpdates(mLocationCallback)
                           .addOnCompleteListener(this, new OnCompleteListener<Void>() {

                               @Override
                               public void onComplete(@NonNull Task<Void> task) {

                                   mRequestingLocationUpdates = false;
                                   mostrarLetreroDeNoUbicacion();
                               }
                           });
    }

    /**
     * Respuesta a la solicitud de cambio de las configuraciones de ubicación
     *
     * @param requestCode se utiliza para identificar la respuesta de esta solicitud
     * @param resultCode es para indicar el resultaod de ejecutar las configuraciones
     * @param data es data devuelta
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {

            // Check for the integer request code originally supplied to startResolutionForResult().
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {

                    case Activity.RESULT_OK:
                        Log.i(TAG, "User agreed to make required location settings changes.");
                        break;

                    case Activity.RESULT_CANCELED:
                        Log.i(TAG, "User chose not to make required location settings changes.");

                        mRequestingLocationUpdates = false;

                        // If default location
                        if (lastLocation != null) {
                            muestraPosicion(lastLocation);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Starts location updates if they haven't been requested yet
     */
    private void startUpdates() {

        if (!mRequestingLocationUpdates) {
            mRequestingLocationUpdates = true;
            startLocationUpdates();
        }
    }

    // endregion

}
