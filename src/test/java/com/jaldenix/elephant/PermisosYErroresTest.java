/*
 * Covers runtime permissions and the app's error log. The first test denies what ConServidor
 * granted and answers each request as refused; it then checks the warnings on the sign-in and
 * photo screens. The second test raises errors on a bare thread, with the server stopped and
 * through ManejoErrores. It then reads the log kept in the "RegistroDeErrores" preferences.
 */
package com.jaldenix.elephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import exceptionHandling.ManejoErrores;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runtime permissions, and errors recorded, shown and handled. */
@RunWith(RobolectricTestRunner.class)
public class PermisosYErroresTest extends ConServidor {

    /**
     * Answers the screen's last permission request as if every permission in it were refused,
     * calling the callback with the same request code and names.
     */
    private static void negar(android.app.Activity pantalla) {
        ShadowActivity.PermissionsRequest pedido = shadowOf(pantalla).getLastRequestedPermission();
        int[] negados = new int[pedido.requestedPermissions.length];
        java.util.Arrays.fill(negados, PackageManager.PERMISSION_DENIED);
        pantalla.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, negados);
    }

    @Test
    public void losPermisosSePidenYNegarlosAvisa() throws Exception {
        // Revokes the three permissions ConServidor's @Before granted, so the sign-in screen has
        // to ask for all of them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SignInActivity signIn = proyectosCargados();
        // All three missing permissions go out in a single request.
        assertEquals(3, shadowOf(signIn).getLastRequestedPermission().requestedPermissions.length);
        negar(signIn);
        esperar(() -> snackbar(signIn).equals(ctx.getString(R.string.signin_activity_no_podra_acceder_funcionalidades)));

        // The photo screen asks again for what is missing; denying the files warns.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        IngresoFotoPanoActivity foto = fotoDelProyecto(signIn);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(foto).getLastRequestedPermission().requestedPermissions[0]);
        negar(foto);
        esperar(() -> snackbar(foto).equals(ctx.getString(R.string.ingreso_foto_pano_activity_no_dio_permiso_archivos)));
        // With the file permission refused, tapping the image warns instead of opening the picker.
        foto.findViewById(R.id.imgAddImage).performClick();
        esperar(() -> snackbar(foto).equals(ctx.getString(R.string.ingreso_foto_pano_activity_sin_permisos_foto)));
    }

    /**
     * Every stored value of the error log; the checks search its string form for a record.
     */
    private Map<String, ?> errores() {
        return ctx.getSharedPreferences("RegistroDeErrores", Context.MODE_PRIVATE).getAll();
    }

    @Test
    public void losErroresSeRegistranSeMuestranYSeManejan() throws Exception {
        SignInActivity signIn = proyectosCargados();
        IngresoFotoPanoActivity foto = fotoDelProyecto(signIn);

        // An uncaught error on another thread goes to the handler that the photo screen installed.
        Thread hilo = new Thread(() -> {
            throw new IllegalStateException("falla en segundo plano");
        }, "hiloDePrueba");
        hilo.start();
        hilo.join();
        // The record starts with the thread name and wraps the original exception in
        // java.lang.Exception.
        assertTrue(errores().values().toString().contains("hiloDePrueba.uncaughtException: java.lang.Exception: java.lang.IllegalStateException: falla en segundo plano"));

        // A task that can't reach the server records the error and tells the user.
        servidor.detener();
        BitacoraActivity bitacora = pulsar(signIn, R.id.bit, BitacoraActivity.class);
        esperar(() -> errores().values().toString().contains("ObtenerBitacoraDelServidor_Task.doInBackground"));
        assertTrue(errores().values().toString().contains("BusinessCloud.sendRequestWSL: java.net.ConnectException"));

        // Where a screen asks for it, the error is also shown through DialogoError.
        ManejoErrores.registrarError_MostrarDialogo(bitacora, new IllegalStateException("sin datos"), "BitacoraActivity", "onCreate", null, null);
        assertEquals("ERROR en BitacoraActivity: onCreate. sin datos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(errores().values().toString().contains("BitacoraActivity.onCreate: java.lang.IllegalStateException: sin datos"));
    }
}
