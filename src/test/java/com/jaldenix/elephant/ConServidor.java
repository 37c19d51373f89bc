package com.jaldenix.elephant;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import api.BusinessCloud;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ServidorApi;
import utils.Utilitarios;

/**
 * Tests through the app's screens against the server stand-in of stubs/, started on the port
 * that the app's setting R.string.url_api_rest names.
 */
public abstract class ConServidor {
    static final String LOGIN = "ana@delvalle.com";
    static final String PASS = "ana2026";
    protected ServidorApi servidor;
    protected Context ctx;
    private NetworkInfo redActiva;
    private HttpServer otroServidor;

    @Before
    public void iniciarServidor() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "este-telefono");
        servidor = new ServidorApi(new URL(ctx.getString(R.string.url_api_rest)).getPort(), "stubs/datos.json");
        // A cold first request can take more than the 100 ms that make a connection slow.
        for (int i = 0; i < 5 && new BusinessCloud(ctx).obtenerEstadoConexion() != BusinessCloud.EstadoConexion.BuenaConexion; i++)
            Thread.sleep(50);
    }

    @After
    public void detenerServidor() {
        servidor.detener();
        if (otroServidor != null)
            otroServidor.stop(0);
    }

    /** In the stand-in's place, a server that answers every request with a plain "ok", after the pause. */
    protected void servidorQueSoloDiceOk(long pausa) throws Exception {
        servidor.detener();
        otroServidor = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(ctx.getString(R.string.url_api_rest)).getPort()), 0);
        otroServidor.createContext("/", intercambio -> {
            intercambio.getRequestBody().readAllBytes();
            try {
                Thread.sleep(pausa);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            intercambio.sendResponseHeaders(200, 2);
            intercambio.getResponseBody().write("ok".getBytes());
            intercambio.close();
        });
        otroServidor.start();
    }

    /** Stores the credentials as a login does and opens the user's session on this device. */
    protected void sesionAbierta() {
        ctx.getSharedPreferences("LoginPass", Context.MODE_PRIVATE).edit().putString("login", LOGIN).putString("pass", PASS).apply();
        servidor.sesiones.put(LOGIN, Utilitarios.ObtenerAndroid_ID(ctx));
    }

    /** Runs the main looper, while tasks work on their threads, until the condition holds. */
    protected static void esperar(Callable<Boolean> condicion) throws Exception {
        long limite = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.call())
                return;
            if (System.currentTimeMillis() > limite)
                throw new AssertionError("No se cumplió la condición a tiempo");
            Thread.sleep(20);
        }
    }

    protected static String snackbar(Activity activity) {
        View texto = activity.findViewById(android.support.design.R.id.snackbar_text);
        return texto == null ? "" : ((TextView) texto).getText().toString();
    }

    protected static Intent siguiente(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity();
    }

    /** The dialog on screen, a progress dialog aside. */
    protected static AlertDialog dialogo() {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        return dialogo != null && dialogo.isShowing() && !(dialogo instanceof ProgressDialog) ? dialogo : null;
    }

    /** The project list after a login, its first load done. */
    protected SignInActivity proyectosCargados() throws Exception {
        sesionAbierta();
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        esperar(() -> SignInActivity.mListaProyectos.size() > 0 && !ShadowAlertDialog.getLatestDialog().isShowing());
        return signIn;
    }

    /** Taps a button of the project list and starts the screen it opens after the session check. */
    protected static <T extends Activity> T pulsar(SignInActivity signIn, int boton, Class<T> clase) throws Exception {
        signIn.findViewById(boton).performClick();
        // A permission request stays among the started intents, so wait for the screen itself.
        esperar(() -> siguiente(signIn) != null && new ComponentName(signIn, clase).equals(siguiente(signIn).getComponent()));
        return abrir(signIn, clase);
    }

    /** The project photo screen, opened from the activity tree of the selected project. */
    protected static IngresoFotoPanoActivity fotoDelProyecto(SignInActivity signIn) throws Exception {
        AgregarFotosProyectoActivity arbol = pulsar(signIn, R.id.reg, AgregarFotosProyectoActivity.class);
        arbol.findViewById(R.id.tvAgregarFotosProyecto).performClick();
        return abrir(arbol, IngresoFotoPanoActivity.class);
    }

    /** Starts the activity that the screen asked for, with the intent it built. */
    protected static <T extends Activity> T abrir(Activity desde, Class<T> clase) {
        Intent intent = shadowOf(desde).getNextStartedActivity();
        org.junit.Assert.assertEquals(clase.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    /** Turns the device's network off (false) or back on (true). */
    protected void red(boolean conectada) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (redActiva == null)
            redActiva = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(conectada ? redActiva : null);
    }
}
