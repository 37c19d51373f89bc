/*
 * Robolectric tests for the nested activity tree, registering progress in quantity and percentage
 * projects, and queuing progress while offline. Each test signs in through the inherited helpers,
 * opens a project's tree from the sign-in list and drives the real views. Results are checked both
 * on screen and in the server data the base class holds.
 */
package com.jaldenix.elephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The activity tree, registering progress, and the offline queue. */
@RunWith(RobolectricTestRunner.class)
public class ArbolYAvanceTest extends ConServidor {

    /**
     * proyecto is the row position in the sign-in list; position 0 is a quantity project and
     * position 1 a percentage one. The method returns once the first level of the tree has at
     * least one row.
     */
    private AgregarFotosProyectoActivity arbol(int proyecto) throws Exception {
        SignInActivity signIn = proyectosCargados();
        ListView lista = signIn.findViewById(R.id.signin_list);
        // performItemClick needs a row view, so the adapter builds one for that position before
        // the click.
        lista.performItemClick(lista.getAdapter().getView(proyecto, null, lista), proyecto, proyecto);
        AgregarFotosProyectoActivity arbol = pulsar(signIn, R.id.reg, AgregarFotosProyectoActivity.class);
        esperar(() -> ((RecyclerView) arbol.findViewById(R.id.rvRegisterLevel_1)).getChildCount() > 0);
        return arbol;
    }

    /**
     * Polls until the level has laid out more than posicion child views, so getChildAt never
     * returns null for a row that has simply not been drawn yet.
     */
    private static View fila(RecyclerView nivel, int posicion) throws Exception {
        esperar(() -> nivel.getChildCount() > posicion);
        return nivel.getChildAt(posicion);
    }

    private static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    /** Opens the progress screen from the leaf row of the tree, as a tap on its button does. */
    private RegistrarAvanceActivity registrar(AgregarFotosProyectoActivity arbol, int raiz, int hoja) throws Exception {
        // raiz picks a first-level row and hoja a row in that row's nested list; the nested list
        // is found inside the root's own view.
        RecyclerView hijos = fila(arbol.findViewById(R.id.rvRegisterLevel_1), raiz).findViewById(R.id.rvRegisterMultiLevel);
        fila(hijos, hoja).findViewById(R.id.btnMultiLevelRegistrarAvance).performClick();
        return abrir(arbol, RegistrarAvanceActivity.class);
    }

    /**
     * The amount is typed as text, so this can also feed empty or malformed input to the save
     * button.
     */
    private static void guardar(RegistrarAvanceActivity avance, String cantidad) {
        ((EditText) avance.findViewById(R.id.etAvanceRegistrarAmount)).setText(cantidad);
        avance.findViewById(R.id.btnGuardarAvance).performClick();
    }

    /**
     * Root 0, "Cimentación", shows 40% and two children; its first child shows 60% executed and
     * 40% pending, two values that always add to 100.
     */
    @Test
    public void elArbolAnidaActividadesSePliegaYSeFiltra() throws Exception {
        // With no activities stored and no project, the tree is empty and a search finds nothing.
        AgregarFotosProyectoActivity vacio = Robolectric.buildActivity(AgregarFotosProyectoActivity.class).setup().get();
        ((SearchView) vacio.findViewById(R.id.searchViewRegisterTasks)).setQuery("zapatas", false);
        // Setting the query on an empty tree must not fail and leaves zero rows.
        assertEquals(0, ((RecyclerView) vacio.findViewById(R.id.rvRegisterLevel_1)).getAdapter().getItemCount());

        AgregarFotosProyectoActivity arbol = arbol(0);
        RecyclerView raices = arbol.findViewById(R.id.rvRegisterLevel_1);
        assertEquals(2, raices.getAdapter().getItemCount());
        View cimentacion = fila(raices, 0);
        assertEquals("Cimentación", texto(cimentacion, R.id.tvRegisterMultiLevelTitle));
        // The text and the ProgressBar are checked apart because the bar holds an int, 40, while
        // the text keeps two decimals and a space before "%".
        assertEquals("40.00 %", texto(cimentacion, R.id.progressBarRegister_text));
        assertEquals(40, ((ProgressBar) cimentacion.findViewById(R.id.progressBarRegister)).getProgress());
        RecyclerView hijos = cimentacion.findViewById(R.id.rvRegisterMultiLevel);
        assertEquals(2, hijos.getAdapter().getItemCount());
        View excavacion = fila(hijos, 0);
        assertEquals("Excavación estructural", texto(excavacion, R.id.tvRegisterMultiLevelTitle));
        assertEquals("60.00 %", texto(excavacion, R.id.tvMultiLevelEjecutadoValue));
        assertEquals("40.00 %", texto(excavacion, R.id.tvMultiLevelPorEjecutadoValue));

        // A tap on the title hides the nested list and a second tap shows it again.
        cimentacion.findViewById(R.id.tvRegisterMultiLevelTitle).performClick();
        assertEquals(View.GONE, hijos.getVisibility());
        cimentacion.findViewById(R.id.tvRegisterMultiLevelTitle).performClick();
        assertEquals(View.VISIBLE, hijos.getVisibility());

        ((SearchView) arbol.findViewById(R.id.searchViewRegisterTasks)).setQuery("ZAPATAS", false);
        esperar(() -> raices.getAdapter().getItemCount() == 1);
        assertEquals("Zapatas de concreto", texto(fila(raices, 0), R.id.tvRegisterMultiLevelTitle));
        ((SearchView) arbol.findViewById(R.id.searchViewRegisterTasks)).setQuery("", false);
        esperar(() -> raices.getAdapter().getItemCount() == 2);

        // Twelve more leaves at the top: as the rows scroll, each leaf shows its own panel and no
        // rows under it, whichever row its view showed before.
        String guardadas = ctx.getSharedPreferences("tblAsignActProyectos", Context.MODE_PRIVATE).getString("tblAsignActProyectos", "");
        // Stored row 2 is the "Zapatas de concreto" leaf; each copy gets a new IdActividad, 40 to
        // 51, and parent 0, so it becomes a root.
        JSONArray filas = new JSONArray(guardadas);
        for (int i = 0; i < 12; i++)
            filas.put(new JSONObject(filas.getJSONObject(2).toString()).put("IdActividad", 40 + i).put("IdActividadPadre", 0));
        ctx.getSharedPreferences("tblAsignActProyectos", Context.MODE_PRIVATE).edit().putString("tblAsignActProyectos", filas.toString()).apply();
        // updateData re-reads the stored table, giving 2 + 12 = 14 roots, more than fit on screen,
        // so views must be recycled.
        arbol.updateData();
        esperar(() -> raices.getAdapter().getItemCount() == 14 && raices.getChildCount() > 0);
        // Twenty scrolls of 150 pixels, with the main looper drained after each, rebind recycled
        // views many times.
        for (int paso = 0; paso < 20; paso++) {
            raices.scrollBy(0, 150);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < raices.getChildCount(); i++) {
                View vista = raices.getChildAt(i);
                // Any view now bound to a copied leaf must show the detail panel and hold no child
                // rows, even if its last row was a parent.
                if (texto(vista, R.id.tvRegisterMultiLevelTitle).equals("Zapatas de concreto")) {
                    assertEquals(View.VISIBLE, vista.findViewById(R.id.rlRegisterMultiLevelDetails).getVisibility());
                    assertEquals(0, ((RecyclerView) vista.findViewById(R.id.rvRegisterMultiLevel)).getChildCount());
                }
            }
        }
    }

    /**
     * The leaf "Zapatas de concreto" starts with 3 executed and 9 pending, so 12 in all.
     */
    @Test
    public void unaCantidadSeRevisaContraLoPendienteYSeRegistra() throws Exception {
        RegistrarAvanceActivity avance = registrar(arbol(0), 0, 1);
        assertEquals("Zapatas de concreto", texto(avance.getWindow().getDecorView(), R.id.tvActividad));
        assertEquals("9.00", texto(avance.getWindow().getDecorView(), R.id.tvCantidadPendiente2));

        // An empty amount and "." both get the "enter an amount" warning, while 10 gets the "less
        // than pending" warning because 10 > 9.
        guardar(avance, "");
        esperar(() -> snackbar(avance).equals(ctx.getString(R.string.registrar_avance_activity_alerta_ingreso_avance)));
        guardar(avance, "10");
        esperar(() -> snackbar(avance).equals(ctx.getString(R.string.registrar_avance_activity_alerta_ingreso_avance_menor_que_pendiente)));
        guardar(avance, ".");
        esperar(() -> snackbar(avance).equals(ctx.getString(R.string.registrar_avance_activity_alerta_ingreso_avance)));
        // After three rejected tries the server still has 3 executed, so none of them was sent.
        assertEquals(3, servidor.datos.getJSONArray("tblAsignActProyectos").getJSONObject(2).getDouble("CantidadEjecutada"), 0);

        // 4 is accepted: 3 + 4 = 7 executed and 12 - 7 = 5 pending, both on the server and on
        // screen.
        guardar(avance, "4");
        esperar(() -> snackbar(avance).equals(ctx.getString(R.string.connect_to_send_avance_async_task_datos_enviados)));
        assertEquals(7, servidor.datos.getJSONArray("tblAsignActProyectos").getJSONObject(2).getDouble("CantidadEjecutada"), 0);
        assertEquals("7.00", texto(avance.getWindow().getDecorView(), R.id.tvCantidadEjecutada2));
        assertEquals("5.00", texto(avance.getWindow().getDecorView(), R.id.tvCantidadPendiente2));
    }

    /**
     * In the second project the amount is a percentage of the activity's total; "Levantado de
     * block" starts at 50.00%.
     */
    @Test
    public void enGestionPorPorcentajeSeRegistraUnPorcentaje() throws Exception {
        RegistrarAvanceActivity avance = registrar(arbol(1), 0, 0);
        View pantalla = avance.getWindow().getDecorView();
        assertEquals("Levantado de block", texto(pantalla, R.id.tvActividad));
        assertEquals("50.00%", texto(pantalla, R.id.tvCantidadEjecutada2));

        // More than the 50% pending is refused.
        guardar(avance, "60");
        esperar(() -> snackbar(avance).equals(ctx.getString(R.string.registrar_avance_activity_alerta_ingreso_avance_menor_que_pendiente)));
        // 20% more gives 70% executed and 30% pending on screen.
        guardar(avance, "20");
        esperar(() -> snackbar(avance).equals(ctx.getString(R.string.connect_to_send_avance_async_task_datos_enviados)));
        JSONObject bloque = servidor.datos.getJSONArray("tblAsignActProyectos").getJSONObject(7);
        // The server stores a quantity, not a percentage: 350 is 70% of a total of 500, since 50%
        // was 250 and 20% adds 100.
        assertEquals(350, bloque.getDouble("CantidadEjecutada"), 1e-9);
        assertEquals("70.00%", texto(pantalla, R.id.tvCantidadEjecutada2));
        assertEquals("30.00%", texto(pantalla, R.id.tvCantidadPendiente2));
    }

    /**
     * The first leaf of the first project, at 60% on screen, is saved with the network off.
     */
    @Test
    public void sinRedElAvanceSeEncolaYSeEnviaAlVolver() throws Exception {
        RegistrarAvanceActivity avance = registrar(arbol(0), 0, 0);
        // red(false) turns the network off for the save; red(true) later turns it back on.
        red(false);
        guardar(avance, "30");
        esperar(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The unsent progress is kept under key "11" in "AvanceToBeSend" and an alert dialog is
        // shown; accepting the dialog closes the screen.
        assertTrue(ctx.getSharedPreferences("AvanceToBeSend", Context.MODE_PRIVATE).contains("11"));
        Dialog aviso = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) aviso).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(avance::isFinishing);

        // The next screen that comes back sends the queue and registers the sync.
        red(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        esperar(() -> ctx.getSharedPreferences("AvanceToBeSend", Context.MODE_PRIVATE).getAll().isEmpty()
                && !servidor.sincronizacionesSinSesion.isEmpty());
        // 150 on server row 1 means the queued 30 was added to 120 executed, consistent with the
        // 60% shown before out of a total of 200.
        assertEquals(150, servidor.datos.getJSONArray("tblAsignActProyectos").getJSONObject(1).getDouble("CantidadEjecutada"), 0);
        // The sync is recorded as the login and the device id joined by "|".
        assertEquals(LOGIN + "|este-telefono", servidor.sincronizacionesSinSesion.get(0));
        // The local table is updated too, so the tree shows the new amount without a fresh
        // download.
        esperar(() -> ctx.getSharedPreferences("tblAsignActProyectos", Context.MODE_PRIVATE).getString("tblAsignActProyectos", "").contains("\"CantidadEjecutada\":150"));
    }
}
