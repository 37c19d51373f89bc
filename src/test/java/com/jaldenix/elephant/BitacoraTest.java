/*
 * Robolectric test for the project's daily log screen. It reads today's log from the server and
 * switches to a day with no log and then to a day with one. It then saves online, saves offline to
 * the "BitacoraDelayedUpdate" queue, and sends that queue on resume. bitacoraDelServidor reads the
 * server data directly, so each check sees what was actually stored.
 */
package com.jaldenix.elephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The project's log for a day, another day, and saving it online and offline. */
@RunWith(RobolectricTestRunner.class)
public class BitacoraTest extends ConServidor {

    /**
     * Finds the first log of project 101 whose Fecha string matches exactly, in yyyy-MM-dd form;
     * it returns null when there is none.
     */
    private JSONObject bitacoraDelServidor(String fecha) throws Exception {
        JSONArray bitacoras = servidor.datos.getJSONArray("tblBitacoras");
        for (int i = 0; i < bitacoras.length(); i++)
            if (bitacoras.getJSONObject(i).getInt("IdProyecto") == 101 && bitacoras.getJSONObject(i).getString("Fecha").equals(fecha))
                return bitacoras.getJSONObject(i);
        return null;
    }

    /**
     * mes is zero-based as in DatePickerDialog, so 11 means month 12; the positive button applies
     * the choice as a user tap would.
     */
    private static void elegirDia(BitacoraActivity bitacora, int anio, int mes, int dia) {
        bitacora.findViewById(R.id.open_calendar).performClick();
        DatePickerDialog calendario = (DatePickerDialog) ShadowDialog.getLatestDialog();
        calendario.updateDate(anio, mes, dia);
        calendario.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void laBitacoraDelDiaYDeOtroDiaSeLeenYSeGuardan() throws Exception {
        // Today's date is formatted in the same yyyy-MM-dd form as the server rows, so the seeded
        // log is the one the screen loads first.
        String hoy = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        servidor.datos.getJSONArray("tblBitacoras").put(new JSONObject()
                .put("IdProyecto", 101).put("Fecha", hoy).put("NoBitacora", 3).put("TextoBitacora", "Llegó el acero."));
        SignInActivity signIn = proyectosCargados();
        // The log screen is started from the sign-in screen and then built from the intent it
        // fired, so it gets that intent's extras.
        signIn.findViewById(R.id.bit).performClick();
        esperar(() -> siguiente(signIn) != null);
        ActivityController<BitacoraActivity> controlador = Robolectric.buildActivity(BitacoraActivity.class, shadowOf(signIn).getNextStartedActivity()).setup();
        BitacoraActivity bitacora = controlador.get();
        EditText texto = bitacora.findViewById(R.id.lluvia);
        TextView numero = bitacora.findViewById(R.id.bitcora_number);
        esperar(() -> texto.getText().toString().equals("Llegó el acero."));
        assertEquals("Bitácora No. 3", numero.getText().toString());

        // A day without a log shows no text and no number, not the day before's.
        elegirDia(bitacora, 2026, 10, 30);
        esperar(() -> numero.getText().length() == 0);
        assertEquals("", texto.getText().toString());

        // This day's log comes from the server data with number 1, and the date label shows the
        // day first, as dd/MM/yyyy.
        elegirDia(bitacora, 2026, 11, 1);
        esperar(() -> texto.getText().toString().startsWith("Colado de las zapatas"));
        assertEquals("Bitácora No. 1", numero.getText().toString());
        assertEquals("01/12/2026", ((TextView) bitacora.findViewById(R.id.text_date)).getText().toString());

        // An online save replaces the text of that day's server row.
        texto.setText("Colado terminado.");
        bitacora.findViewById(R.id.btnBitacoraGuardar).performClick();
        esperar(() -> snackbar(bitacora).equals(ctx.getString(R.string.bitacora_activity_se_grabo_bitacora)));
        assertEquals("Colado terminado.", bitacoraDelServidor("2026-12-01").getString("TextoBitacora"));

        // Offline the save is queued, and the next resume sends it.
        red(false);
        texto.setText("Se retiró la cimbra.");
        bitacora.findViewById(R.id.btnBitacoraGuardar).performClick();
        esperar(() -> snackbar(bitacora).equals(ctx.getString(R.string.bitacora_activity_datos_se_enviaran_despues)));
        assertTrue(ctx.getSharedPreferences("BitacoraDelayedUpdate", Context.MODE_PRIVATE).contains("101"));
        assertEquals("Colado terminado.", bitacoraDelServidor("2026-12-01").getString("TextoBitacora"));

        red(true);
        // Resuming the same activity with the network back sends the queued log and empties the
        // queue, so the server then has the newer text.
        controlador.pause().resume().postResume();
        esperar(() -> ctx.getSharedPreferences("BitacoraDelayedUpdate", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals("Se retiró la cimbra.", bitacoraDelServidor("2026-12-01").getString("TextoBitacora"));
    }
}
