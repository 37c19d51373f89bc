/*
 * Drives the project screen under Robolectric against the ConServidor test server: a test edits
 * the server's data (servidor.datos) or the stored preferences, opens SignInActivity through
 * proyectosCargados(), then reads rows straight from the list's adapter and clicks buttons.
 * Results that come later, such as snackbars, the filtered list or a refresh, are awaited with
 * esperar and a condition. The server is stopped or replaced mid-test to reach the no-server and
 * slow-link messages.
 */
package com.jaldenix.elephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The project list, its search and refresh, and the project summary. */
@RunWith(RobolectricTestRunner.class)
public class ProyectosTest extends ConServidor {

    /**
     * Builds the row at posicion from the adapter with no view to recycle, so it reads a fresh
     * view rather than the one on screen; the checked state comes back in marcada[0], so marcada
     * needs at least one element, and a row that is not an AppCompatCheckedTextView fails the
     * cast.
     */
    private static String fila(SignInActivity signIn, int posicion, boolean[] marcada) {
        ListView lista = signIn.findViewById(R.id.signin_list);
        AppCompatCheckedTextView vista = (AppCompatCheckedTextView) lista.getAdapter().getView(posicion, null, lista);
        marcada[0] = vista.isChecked();
        return vista.getText().toString();
    }

    @Test
    public void losProyectosDelClienteSeListanConElPrimeroElegido() throws Exception {
        // A plan other than 1 and 2, stored by an earlier open of the list and sent again.
        servidor.datos.getJSONArray("tblClientes").getJSONObject(0).put("IdVersionado", 3);
        // Stores the same plan in the "tblClientes" preferences so stored and served values agree;
        // apply() writes to disk later, but later reads in this process already see it.
        ctx.getSharedPreferences("tblClientes", android.content.Context.MODE_PRIVATE).edit().putInt("IdVersionado", 3).apply();
        SignInActivity signIn = proyectosCargados();
        ListView lista = signIn.findViewById(R.id.signin_list);
        assertEquals(3, lista.getAdapter().getCount());
        boolean[] marcada = new boolean[1];
        assertEquals("Puente Río Claro", fila(signIn, 0, marcada));
        assertTrue(marcada[0]);
        fila(signIn, 1, marcada);
        assertTrue(!marcada[0]);
        // That plan keeps the button hidden, as the layout starts it.
        assertEquals(View.GONE, signIn.findViewById(R.id.con).getVisibility());
    }

    @Test
    public void elPlanPremiumConRolGerencialMuestraLaInformacionGeneral() throws Exception {
        servidor.datos.getJSONArray("tblClientes").getJSONObject(0).put("IdVersionado", 2);
        SignInActivity signIn = proyectosCargados();
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.con).getVisibility());

        // The summary of the selected project.
        GeneralInformation resumen = pulsar(signIn, R.id.con, GeneralInformation.class);
        assertEquals("Puente Río Claro", texto(resumen, R.id.title));
        assertEquals("En ejecución", texto(resumen, R.id.activo));
        assertEquals("01/03/2026", texto(resumen, R.id.value_inicio));
        assertEquals("30/06/2027", texto(resumen, R.id.value_fin));
        assertEquals("1,500,000.00", texto(resumen, R.id.monto_original_value));
        assertEquals("1,650,000.00", texto(resumen, R.id.monto_modification_value));
        assertEquals("Q", texto(resumen, R.id.monto_original_sign));
        int[] barras = {R.id.fisico_bar, R.id.financerio_bar, R.id.tiempo_bar, R.id.pendiente_bar};
        int[] avances = {40, 30, 41, 60};
        for (int i = 0; i < barras.length; i++)
            assertEquals(avances[i], ((ProgressBar) resumen.findViewById(barras[i])).getProgress());
        assertEquals("40.00%", texto(resumen, R.id.fisico_bar_text));

        resumen.findViewById(R.id.pendiente_bar_text).performClick();
        // The pending amount is 60% of the modified amount, the pending bar's value: 0.60 ×
        // 1,650,000.00 = 990,000.00.
        esperar(() -> snackbar(resumen).equals("Pendiente por ejecutar:\nQ990,000.00"));
        resumen.findViewById(R.id.tiempo_bar_text).performClick();
        // 200 elapsed plus 286 remaining make 486, the day span from the start to the end date
        // shown, and 200 / 486 ≈ 41%, the time bar's value.
        esperar(() -> snackbar(resumen).equals("Transcurridos: 200 días\nRestantes: 286 días"));
    }

    /**
     * An id missing from the layout gives a NullPointerException here, and a view that is not a
     * TextView a ClassCastException.
     */
    private static String texto(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void laBusquedaFiltraPorAliasYEligeLaPrimera() throws Exception {
        SignInActivity signIn = proyectosCargados();
        ((SearchView) signIn.findViewById(R.id.searchViewProjects)).setQuery(" calle ", false);
        boolean[] marcada = new boolean[1];
        // The filtered list is a static field of SignInActivity that fills after the query is set,
        // so the test waits for it.
        esperar(() -> SignInActivity.listaProyectosFiltrada.size() == 1);
        assertEquals("Calle 5", fila(signIn, 0, marcada));
        assertTrue(marcada[0]);

        // With no project shown, none stays selected: the buttons ask for one.
        ((SearchView) signIn.findViewById(R.id.searchViewProjects)).setQuery("muelle", false);
        esperar(() -> SignInActivity.listaProyectosFiltrada.isEmpty());
        signIn.findViewById(R.id.reg).performClick();
        esperar(() -> snackbar(signIn).equals(ctx.getString(R.string.signin_activity_seleccione_proyecto)));
    }

    @Test
    public void actualizarTraeLosDatosOAvisaSinServidor() throws Exception {
        SignInActivity signIn = proyectosCargados();
        // Copies the third project through its JSON text so the new row is a separate object;
        // putting the new id on the original would change that project instead of adding one.
        JSONObject nuevo = new JSONObject(servidor.datos.getJSONArray("tblProyectos").getJSONObject(2).toString());
        servidor.datos.getJSONArray("tblProyectos").put(nuevo.put("IdProyecto", 104).put("AliasProyecto", "Muelle"));

        signIn.findViewById(R.id.btnActualizar).performClick();
        // The lists on screen change on the screen's own thread: until it runs, they stay as they were.
        shadowOf(Looper.getMainLooper()).idle();
        // Sleeps in 5 ms steps until the refresh queues a task on the main looper or 15 seconds
        // pass; that queued task has not run yet, so the static project list still holds the
        // original three.
        for (long limite = System.currentTimeMillis() + 15000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < limite; )
            Thread.sleep(5);
        assertEquals(3, SignInActivity.mListaProyectos.size());
        esperar(() -> snackbar(signIn).equals(ctx.getString(R.string.signin_activity_datos_actualizados)));
        assertEquals(4, ((ListView) signIn.findViewById(R.id.signin_list)).getAdapter().getCount());

        // With the server stopped, a refresh reports no server and keeps the four projects already
        // loaded.
        servidor.detener();
        signIn.findViewById(R.id.btnActualizar).performClick();
        esperar(() -> snackbar(signIn).equals(ctx.getString(R.string.connect_to_check_conn_status_task_sin_conexion_servidor)));
        assertEquals(4, SignInActivity.mListaProyectos.size());

        // Each of the probe's three round trips counts: a server that answers slowly is a slow link.
        servidorQueSoloDiceOk(150);
        signIn.findViewById(R.id.btnActualizar).performClick();
        esperar(() -> snackbar(signIn).equals(ctx.getString(R.string.connect_to_check_conn_status_task_conexion_internet_lenta)));
    }

    @Test
    public void alVolverAvisaQueNoHayServidor() throws Exception {
        servidor.detener();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        esperar(() -> snackbar(main).equals(ctx.getString(R.string.connect_to_check_conn_status_task_sin_conexion_servidor)));
    }
}
