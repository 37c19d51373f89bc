/*
 * Tests logging in at MainActivity and the session checks made from SignInActivity against the
 * ConServidor test server, whose sesiones map (login to device id) the tests read or preset to
 * stand for another device. Requests finish later than the click, so each step waits with esperar
 * for a started activity, a snackbar or a dialog before asserting. Saved credentials are read back
 * from the "LoginPass" preferences.
 */
package com.jaldenix.elephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import utils.Utilitarios;

/** The one session per user, through the login and project screens. */
@RunWith(RobolectricTestRunner.class)
public class SesionTest extends ConServidor {

    /**
     * Opens a fresh MainActivity through setup(), types the credentials and clicks sign in,
     * returning at once; callers wait for the outcome themselves.
     */
    private MainActivity ingresar(String login, String pass) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.email)).setText(login);
        ((EditText) main.findViewById(R.id.password)).setText(pass);
        main.findViewById(R.id.sign_in).performClick();
        return main;
    }

    @Test
    public void credencialesCorrectasAbrenLosProyectosYSeGuardan() throws Exception {
        final MainActivity main = ingresar(LOGIN, PASS);
        esperar(() -> siguiente(main) != null);

        assertEquals(SignInActivity.class.getName(), siguiente(main).getComponent().getClassName());
        SharedPreferences guardadas = ctx.getSharedPreferences("LoginPass", Context.MODE_PRIVATE);
        assertEquals(LOGIN, guardadas.getString("login", ""));
        assertEquals(PASS, guardadas.getString("pass", ""));
        // The server records the device id sent with the login, so the app must send this device's
        // Android ID.
        assertEquals(Utilitarios.ObtenerAndroid_ID(ctx), servidor.sesiones.get(LOGIN));
    }

    @Test
    public void contrasenaIncorrectaMuestraElAviso() throws Exception {
        final MainActivity main = ingresar(LOGIN, "otra");
        esperar(() -> snackbar(main).equals(ctx.getString(R.string.main_activity_login_credenciales_invalidas)));

        assertNull(siguiente(main));
        assertTrue(servidor.sesiones.isEmpty());
    }

    @Test
    public void sesionEnOtroDispositivoSeCierraAlConfirmar() throws Exception {
        servidor.sesiones.put(LOGIN, "otro-telefono");
        final MainActivity main = ingresar(LOGIN, PASS);
        esperar(() -> dialogo() != null);
        assertNull(siguiente(main));
        assertEquals("otro-telefono", servidor.sesiones.get(LOGIN));

        // Confirming sends the login that closes the earlier session, and the server moves the
        // session to this device.
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(() -> siguiente(main) != null);
        assertEquals(SignInActivity.class.getName(), siguiente(main).getComponent().getClassName());
        // With the Android ID check in the first test, this holds only if this device's id is
        // "este-telefono".
        assertEquals("este-telefono", servidor.sesiones.get(LOGIN));
    }

    @Test
    public void sesionGuardadaYValidaSaltaElFormulario() throws Exception {
        sesionAbierta();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        esperar(() -> siguiente(main) != null);

        assertEquals(SignInActivity.class.getName(), siguiente(main).getComponent().getClassName());
        assertEquals(LOGIN, ((EditText) main.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void cerrarSesionConfirmadoLaCierraEnElServidor() throws Exception {
        final SignInActivity signIn = proyectosCargados();
        shadowOf(signIn).clickMenuItem(R.id.action_logout);
        AlertDialog confirmar = dialogo();
        assertEquals(ctx.getString(R.string.signin_activity_desea_cerrar_sesion), shadowOf(confirmar).getMessage().toString());

        confirmar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(signIn::isFinishing);
        // The server closes a session only when the device asking is the one that holds it.
        assertFalse(servidor.sesiones.containsKey(LOGIN));
        // The "?" default tells a missing key from an empty one: logout keeps the key and empties
        // the saved password.
        assertEquals("", ctx.getSharedPreferences("LoginPass", Context.MODE_PRIVATE).getString("pass", "?"));
    }

    @Test
    public void cadaPantallaValidaLaSesionAntesDeAbrirse() throws Exception {
        final SignInActivity signIn = proyectosCargados();
        signIn.findViewById(R.id.bit).performClick();
        esperar(() -> siguiente(signIn) != null);
        // getNextStartedActivity takes this intent off the shadow's queue of started activities,
        // so a later read sees only newer starts.
        assertEquals(BitacoraActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());

        // With the session moved to another device the next validation fails, so reg shows the
        // warning instead of opening its screen.
        servidor.sesiones.put(LOGIN, "otro-telefono");
        signIn.findViewById(R.id.reg).performClick();
        esperar(() -> dialogo() != null);
        AlertDialog aviso = dialogo();
        assertEquals(ctx.getString(R.string.signin_activity_sesion_abierta_otro_dispositivo), shadowOf(aviso).getMessage().toString());
        assertNull(siguiente(signIn));

        aviso.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        esperar(signIn::isFinishing);
        assertEquals("", ctx.getSharedPreferences("LoginPass", Context.MODE_PRIVATE).getString("pass", "?"));
    }
}
