/*
 * Lets the user read and save the daily log of the project passed as "selectedProject", for today
 * or for a past day picked in a date dialog. Each chosen day is fetched with
 * ConsultarBitacora_X_Idioma in ObtenerBitacoraDelServidor_Task, whose background step stores the
 * text and number in fields that onPostExecute copies into the views. Saving builds an
 * ActualizarBitacora request in obtenerPeticionWSL_ParaActualizar from bitacoraText and
 * dateForUpdateQuery. That request is sent by ActualizarBitacoraEnElServidor_Task when online, or
 * kept in preferences when offline. myCalendar and dateForUpdateQuery change together whenever the
 * day changes, since the fetch reads one and the save reads the other.
 */
package com.jaldenix.elephant;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import api.BusinessCloud;
import api.ConnectToCheckConnStatus;
import api.ConnectToSendSavedData;
import api.PeticionWSL;
import api.RespuestaWSL;

import exceptionHandling.ManejoErrores;

import interfaces.UpdatableActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import models.AppValues;
import models.Proyecto;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Utilitarios;

public class BitacoraActivity extends AppCompatActivity implements UpdatableActivity
{
    private View coordinatorLayoutView;
    /**
     * Currently selected day; its fields are also the starting values of the date dialog.
     */
    private Calendar myCalendar;
    private TextView textDate,
            bitcoraNumberTv;
    private EditText etTextoBitacora;
    /**
     * True below Lollipop; selects the caller check in the date listener.
     */
    private boolean versionAndroidTieneBugDeDatePickerDialog = false;
    private ProgressDialog progressDialog;
    private BusinessCloud businessCloud;
    /**
     * Credentials read from the "LoginPass" preferences, empty when absent; every request is built
     * with them.
     */
    private String login;
    private String pass;
    /**
     * These stay 0 when the intent carries no project.
     */
    private int selectedIdProyecto;
    private int selectedIdCliente;
    private String selectedProjectTitle = "";
    /**
     * Selected day as yyyy-MM-dd, the form the save request uses.
     */
    private String dateForUpdateQuery;
    /**
     * Text to save, copied from the EditText on the UI thread before the request is built, so the
     * background task never reads the view.
     */
    private String bitacoraText = "";
    /**
     * Written by the fetch task's background step and shown by its onPostExecute; both start
     * empty.
     */
    private String numeroBitacoraEnElServidor = "";
    private String textoBitacoraEnElServidor = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bitacora);

        businessCloud = new BusinessCloud(this);

        coordinatorLayoutView = findViewById(R.id.layoutCoordinator);

        if (getIntent().getExtras() != null)
        {
            Proyecto selectedProject = (Proyecto) getIntent().getExtras().getSerializable("selectedProject");
            if (selectedProject != null)
            {
                selectedIdProyecto = selectedProject.getIdProyecto();
                selectedIdCliente = selectedProject.getIdCliente();
                selectedProjectTitle = selectedProject.getNombreProyecto();
            }
        }

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(selectedProjectTitle);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ico_back);
        }

        login = getSharedPreferences("LoginPass", MODE_PRIVATE).getString("login", "");
        pass = getSharedPreferences("LoginPass", MODE_PRIVATE).getString("pass", "");

        myCalendar = Calendar.getInstance();
        textDate = findViewById(R.id.text_date);
        etTextoBitacora = findViewById(R.id.lluvia);
        bitcoraNumberTv = findViewById(R.id.bitcora_number);
        // Today is shown, fetched and kept for saving until another day is picked.
        Date currentDate = myCalendar.getTime();
        String strCurrentDate = dateForDisplay(currentDate);
        textDate.setText(strCurrentDate);

        versionAndroidTieneBugDeDatePickerDialog = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

        // Without a connection nothing is fetched and the fields stay empty, so the editor starts
        // blank.
        if (businessCloud.isConnectionAvailable())
        {
            // The fetch runs in the background; the non-cancellable dialog opened in its
            // onPreExecute stays up until its onPostExecute hides it.
            new ObtenerBitacoraDelServidor_Task().execute(currentDate);
        }
        else
        {
            // No hay conexión a internet
            Utilitarios.mostrarSnackbarDeWarning(this, coordinatorLayoutView
                    , getResources().getString(R.string.signin_activity_sin_conexion_internet));
        }

        dateForUpdateQuery = dateForUpdateQuery(currentDate);

        configurarEventos();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        // Rechecks connectivity and pushes data stored offline each time the screen comes back.
        new ConnectToCheckConnStatus(this, coordinatorLayoutView).execute();

        if (AppValues.hayDatosSinEnviarAlServidor(this))
        {
            new ConnectToSendSavedData(this, this, coordinatorLayoutView, false).execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId()== android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void configurarEventos()
    {
        ImageView openCalendar = findViewById(R.id.open_calendar);
        openCalendar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        // On older versions the listener acts only when the method four frames up
                        // the call stack is named onClick; calls from any other caller are
                        // ignored.
                        if (versionAndroidTieneBugDeDatePickerDialog)
                        {
                            String strMetodo = Thread.currentThread().getStackTrace()[4].getMethodName();

                            // Solo procesar si la llamada viene de onClick
                            if (strMetodo.equals("onClick"))
                            {
                                procesamientoAlElegirOtraFecha(year, monthOfYear, dayOfMonth);
                            }
                        }
                        else
                        {
                            procesamientoAlElegirOtraFecha(year, monthOfYear, dayOfMonth);
                        }
                    }
                };

                // The dialog opens on the day already selected; monthOfYear is zero-based like
                // Calendar.MONTH, so it can be set back directly.
                DatePickerDialog dateDialog = new DatePickerDialog(BitacoraActivity.this
                        , date
                        , myCalendar.get(Calendar.YEAR)
                        , myCalendar.get(Calendar.MONTH)
                        , myCalendar.get(Calendar.DAY_OF_MONTH));
                // The latest selectable moment is one second before now, so only today or earlier
                // can be chosen.
                dateDialog.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000);
                dateDialog.show();
            }
        });

        final Button btnGuardarBitacora = findViewById(R.id.btnBitacoraGuardar);
        btnGuardarBitacora.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Captured now because both the online task and the offline path build the request
                // from this field.
                bitacoraText = etTextoBitacora.getText().toString();

                if (businessCloud.isConnectionAvailable())
                {
                    new ActualizarBitacoraEnElServidor_Task().execute();
                }
                else
                {
                    // No hay conexión a internet
                    // Preparar para guardar después
                    PeticionWSL peticion = obtenerPeticionWSL_ParaActualizar();

                    // Stored in POST form and keyed by project id, so a later offline save for the
                    // same project replaces the earlier one.
                    getSharedPreferences("BitacoraDelayedUpdate", MODE_PRIVATE).edit()
                            .putString(String.valueOf(selectedIdProyecto), peticion.toPOST()).apply();

                    // Mostrar mensaje al usuario
                    Utilitarios.mostrarSnackbarDeWarning(BitacoraActivity.this, coordinatorLayoutView
                            , getResources().getString(R.string.bitacora_activity_datos_se_enviaran_despues));
                }
            }
        });

        final Button btnCancelarBitacora = findViewById(R.id.btnBitacoraCancel);
        btnCancelarBitacora.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    /**
     * Updates the calendar, the shown date and the save date together, then refetches the log of
     * the new day when online.
     */
    private void procesamientoAlElegirOtraFecha(int year, int monthOfYear, int dayOfMonth)
    {
        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, monthOfYear);
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        String strCurrentDate = dateForDisplay(myCalendar.getTime());
        textDate.setText(strCurrentDate);

        dateForUpdateQuery = dateForUpdateQuery(myCalendar.getTime());

        if (businessCloud.isConnectionAvailable())
        {
            new ObtenerBitacoraDelServidor_Task().execute(myCalendar.getTime());
        }
        else
        {
            // No hay conexión a internet
            Utilitarios.mostrarSnackbarDeWarning(this, coordinatorLayoutView
                    , getResources().getString(R.string.signin_activity_sin_conexion_internet));
        }
    }

    /**
     * The display format comes from the formato_fecha resource; Locale.US keeps the output
     * independent of the device locale.
     */
    String dateForDisplay(Date date)
    {
        String strDateFormat = getResources().getString(R.string.formato_fecha);

        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat, Locale.US);
        return sdf.format(date);
    }

    /**
     * Read requests send the day first with slashes, while dateForUpdateQuery gives the same day
     * year first with dashes; each server call gets its own format.
     */
    String dateForQuery(Date date)
    {
        String strDateFormat = "dd/MM/yyyy";

        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat, Locale.US);
        return sdf.format(date);
    }

    String dateForUpdateQuery(Date date)
    {
        // yyyy-MM-dd
        String strDateFormat = "yyyy-MM-dd";

        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat, Locale.US);
        return sdf.format(date);
    }

    /**
     * Nothing to refresh here: the log is fetched only in onCreate and when another day is picked.
     */
    @Override
    public void updateData()
    {
        // No hacer nada
    }

    /**
     * Creates a new non-cancellable dialog each time; the field keeps only the latest one, which
     * hideProgressDialog dismisses.
     */
    private void showProgressDialog(String strMessage)
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(strMessage);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Dismisses only a dialog that exists and is showing; any exception is logged through
     * ManejoErrores instead of being thrown.
     */
    private void hideProgressDialog()
    {
        try
        {
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
        catch (Exception e)
        {
            ManejoErrores.registrarError(this, e, BitacoraActivity.class.getSimpleName()
                    , "hideProgressDialog", null, null);
        }
    }

    /**
     * Takes the day to read; the result is whether the server reported no error.
     */
    private class ObtenerBitacoraDelServidor_Task extends AsyncTask<Date, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            try
            {
                showProgressDialog(getResources().getString(R.string.bitacora_activity_obteniendo_bitacora));
            }
            catch (Exception e)
            {
                ManejoErrores.registrarError(BitacoraActivity.this, e, ObtenerBitacoraDelServidor_Task.class.getSimpleName()
                        , "onPreExecute", null, null);
            }
        }

        @Override
        protected Boolean doInBackground(Date... params)
        {
            Boolean blnRequestSucceed = false;

            try
            {
                // Parameter order sent to ConsultarBitacora_X_Idioma: day as dd/MM/yyyy, client
                // id, project id, then the language code from resources.
                ArrayList<Object> params_temp = new ArrayList<>();
                params_temp.add(dateForQuery(params[0]));
                params_temp.add(selectedIdCliente);
                params_temp.add(selectedIdProyecto);
                params_temp.add(getResources().getString(R.string.codigo_de_idioma_en_el_servidor));

                PeticionWSL peticion = Utilitarios.ObtenerPeticionWSL_EjecutarMetodo(BitacoraActivity.this, login
                        , pass, params_temp, "ApiAppMovil", "ConsultarBitacora_X_Idioma");

                RespuestaWSL respuesta = businessCloud.sendRequestWSL(peticion);

                // If an exception is thrown before this point, the result stays false.
                blnRequestSucceed = respuesta.getEjecutadoSinError();

                if (blnRequestSucceed)
                {
                    // Decodificar respuesta
                    String arrayJsonRespuesta = respuesta.getParametros();

                    // The response parameters are a JSON object whose tblBitacoras array holds the
                    // log rows.
                    JSONArray jArrayDataFromApi = new JSONObject(arrayJsonRespuesta).getJSONArray("tblBitacoras");

                    // Only the first row is used. With no rows, the day has no log: text and
                    // number are left empty.
                    textoBitacoraEnElServidor = "";
                    numeroBitacoraEnElServidor = "";
                    if (jArrayDataFromApi.length() > 0)
                    {
                        JSONObject jObjBitacora = jArrayDataFromApi.getJSONObject(0);
                        int intNoBitacora = jObjBitacora.getInt("NoBitacora");
                        textoBitacoraEnElServidor = jObjBitacora.getString("TextoBitacora");
                        // The number is inserted into the bitacora_activity_no_bitacora resource
                        // string with String.format.
                        numeroBitacoraEnElServidor = String.format(getResources().getString(R.string.bitacora_activity_no_bitacora), intNoBitacora);
                    }
                }
            }
            catch (Exception e)
            {
                ManejoErrores.registrarError(BitacoraActivity.this, e, ObtenerBitacoraDelServidor_Task.class.getSimpleName()
                        , "doInBackground", null, null);
            }

            return blnRequestSucceed;
        }

        @Override
        protected void onPostExecute(Boolean blnRequestSucceed)
        {
            try
            {
                // The snackbar only reports the failure; the views are still filled from the
                // fields, which then hold what an earlier fetch left, or empty text at first.
                if (!blnRequestSucceed)
                {
                    // No se pudo obtener la bitácora
                    Utilitarios.mostrarSnackbarDeError(BitacoraActivity.this, coordinatorLayoutView
                            , getResources().getString(R.string.bitacora_activity_no_se_pudo_obtener_bitacora));
                }

                etTextoBitacora.setText(textoBitacoraEnElServidor);
                bitcoraNumberTv.setText(numeroBitacoraEnElServidor);

                // The dialog is hidden last, after the views are filled.
                hideProgressDialog();
            }
            catch (Exception e)
            {
                ManejoErrores.registrarError(BitacoraActivity.this, e, ObtenerBitacoraDelServidor_Task.class.getSimpleName()
                        , "onPostExecute", null, null);
            }

        }
    }

    /**
     * Sends the current log text for the selected day and reports the outcome in a snackbar.
     */
    private class ActualizarBitacoraEnElServidor_Task extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            try
            {
                showProgressDialog(getResources().getString(R.string.bitacora_activity_guardando));
            }
            catch (Exception e)
            {
                ManejoErrores.registrarError(BitacoraActivity.this, e, ActualizarBitacoraEnElServidor_Task.class.getSimpleName()
                        , "onPreExecute", null, null);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Boolean blnRequestSucceed = false;

            try
            {
                // Built from the same fields as the offline path, so both send the same request.
                PeticionWSL peticion = obtenerPeticionWSL_ParaActualizar();

                RespuestaWSL respuesta = businessCloud.sendRequestWSL(peticion);

                blnRequestSucceed = respuesta.getEjecutadoSinError();
            }
            catch (Exception e)
            {
                ManejoErrores.registrarError(BitacoraActivity.this, e, ActualizarBitacoraEnElServidor_Task.class.getSimpleName()
                        , "doInBackground", null, null);
            }

            return blnRequestSucceed;
        }

        @Override
        protected void onPostExecute(Boolean blnRequestSucceed)
        {
            try
            {
                // The dialog is closed before either message is shown.
                hideProgressDialog();

                if (!blnRequestSucceed)
                {
                    // Mostar mensaje al usuario
                    Utilitarios.mostrarSnackbarDeError(BitacoraActivity.this, coordinatorLayoutView
                            , getResources().getString(R.string.bitacora_activity_no_se_pudo_grabar_bitacora));
                }
                else
                {
                    // Mostar mensaje al usuario
                    Utilitarios.mostrarSnackbarDeInformacion(BitacoraActivity.this, coordinatorLayoutView
                            , getResources().getString(R.string.bitacora_activity_se_grabo_bitacora));
                }
            }
            catch (Exception e)
            {
                ManejoErrores.registrarError(BitacoraActivity.this, e, ActualizarBitacoraEnElServidor_Task.class.getSimpleName()
                        , "onPostExecute", null, null);
            }
        }
    }

    /**
     * Parameter order for ActualizarBitacora: project id, client id, login, text, then the day as
     * yyyy-MM-dd; shared by the online task and the offline store.
     */
    private PeticionWSL obtenerPeticionWSL_ParaActualizar()
    {
        ArrayList<Object> params = new ArrayList<>();
        params.add(selectedIdProyecto);
        params.add(selectedIdCliente);
        params.add(login);
        params.add(bitacoraText);
        params.add(dateForUpdateQuery);

        return Utilitarios.ObtenerPeticionWSL_EjecutarMetodo(this, login, pass, params
                , "ApiAppMovil", "ActualizarBitacora");
    }
}
