/*
 * Shows the signed-in user's projects, refreshes them from the server, and opens one of three
 * project screens for the chosen project. A background fetch writes the server's tables into
 * SharedPreferences. It then rebuilds two static project lists on the UI thread, and an adapter
 * displays the filtered one. Tapping a row, or a search filter finishing, sets selectedProject,
 * and each screen button needs it. When a connection is available, a session-validation task must
 * succeed before the screen opens; with no connection, the screen opens directly. Logout and the
 * "session open on another device" dialog clear only the stored password and close the activity.
 */
package com.jaldenix.elephant;

import adapters.ProyectoAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ListView;

import api.BusinessCloud;
import api.ConnectToSendSavedData;
import api.PeticionWSL;
import api.RespuestaWSL;

import exceptionHandling.ManejoErrores;

import interfaces.UpdatableActivity;

import java.util.ArrayList;

import models.AppValues;
import models.Proyecto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.PoliticaUnaSesionPorUsuario;
import session.PoliticaUnaSesionPorUsuario_AsyncTask;

import utils.CatalogosCultura;
import utils.Utilitarios;
import utils.UtilitariosPermisos;

/**
 * Implements UpdatableActivity through updateData, which rebuilds the lists from the cached
 * tblProyectos JSON instead of calling the server.
 */
public class SignInActivity extends AppCompatActivity implements UpdatableActivity{

    /**
     * Null means nothing is chosen; each of the three screen buttons checks it before doing
     * anything else.
     */
    private Proyecto selectedProject;
    ListView mProjectsList;
    SearchView searchViewProyectos;
    /**
     * Both lists are static, so they are shared by every instance of this activity, and onCreate
     * clears them. mListaProyectos holds every project, and listaProyectosFiltrada is the list the
     * adapter displays and the one seleccionarProyecto indexes into.
     */
    public static ArrayList<Proyecto> mListaProyectos = new ArrayList<Proyecto>();
    public static ArrayList<Proyecto> listaProyectosFiltrada = new ArrayList<Proyecto>();
    /**
     * Read once in onCreate and sent with every server request this activity builds.
     */
    private String login, pass;
    private ProyectoAdapter adapter;
    private Button btnInformacionGeneral;
    private ProgressDialog progressDialog;
    private BusinessCloud businessCloud = null;
    private View coordinatorLayoutView = null;

    /**
     * Values of the IdVersionado preference and of the RolDelUsuario preference, also used as
     * defaults when those keys are absent; the role check is case-sensitive.
     */
    final int VERSIONADO_LIGHT = 1;
    final int VERSIONADO_PREMIUM = 2;
    final String ROL_USUARIO_MOVIL_CAMPO = "MovilCampo";
    final String ROL_USUARIO_MOVIL_CAMPO_GERENCIAL = "movilCampoGerencial";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        businessCloud = new BusinessCloud(SignInActivity.this);
        coordinatorLayoutView = findViewById(R.id.layoutCoordinator);
        //Se recuperan las credenciales del shared preferences
        login = getSharedPreferences("LoginPass", Context.MODE_PRIVATE).getString("login", "");
        pass = getSharedPreferences("LoginPass", Context.MODE_PRIVATE).getString("pass", "");

        mProjectsList = findViewById(R.id.signin_list);

        //Inicializar la lista de proyectos
        mListaProyectos.clear();
        listaProyectosFiltrada.clear();

        // The adapter is bound to the filtered list, so row positions are positions in
        // listaProyectosFiltrada.
        adapter = new ProyectoAdapter(SignInActivity.this, listaProyectosFiltrada);
        mProjectsList.setAdapter(adapter);
        mProjectsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mProjectsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, final View view,
                                                int position, long id) {
                                                    seleccionarProyecto(position);
                        }
                }
        );

        searchViewProyectos = findViewById(R.id.searchViewProjects);
        // The filter works on another thread: the list is checked once it is done, and with no
        // project shown, none stays selected.
        final Filter.FilterListener alFiltrar = new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                if(listaProyectosFiltrada.size() > 0){
                    seleccionarProyecto(0);
                }
                else selectedProject = null;
            }
        };
        // Submitting and typing both run the same filter with the same completion listener, so the
        // first matching row is reselected on every keystroke.
        searchViewProyectos.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                adapter.getFilter().filter(query, alFiltrar);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                adapter.getFilter().filter(newText, alFiltrar);
                return true;
            }
        });

        // With no connection the list stays empty, and the buttons keep reporting that no project
        // is selected until the user presses the refresh button while online.
        if (businessCloud.isConnectionAvailable()) {
            new InicializarListaProyectos_Task().execute();
        } else {
            // La pantalla se adecua al final de onCreate, cuando el botón ya está inicializado.
            Utilitarios.mostrarSnackbarDeWarning(SignInActivity.this,coordinatorLayoutView, getResources().getString(R.string.signin_activity_sin_conexion_internet));
        }

        // This button is shown or hidden later by adecuarPantalla_X_Versionado_y_Rol, depending on
        // the cached versioning and role.
        btnInformacionGeneral = findViewById(R.id.con);
        btnInformacionGeneral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When a connection is available, the session is checked against the database
                // first, and only a validated session reaches llamarOtraActividad from the task's
                // onPostExecute. With no connection, the general-information screen opens at once.
                if (selectedProject != null) {

                    if (businessCloud.isConnectionAvailable()) {

                        PoliticaUnaSesionPorUsuario politicaUnaSesionPorUsuario = new PoliticaUnaSesionPorUsuario(SignInActivity.this, true);
                        politicaUnaSesionPorUsuario.setMetodoEjecutara(PoliticaUnaSesionPorUsuario.MetodoEjecutara.ValidarSesion);
                        politicaUnaSesionPorUsuario.setNoEjecutarSinBuenaConexion(true);
                        ValidarSesionEnLaBD_Task validarSesionTask = new ValidarSesionEnLaBD_Task();
                        validarSesionTask.setPoliticaUnaSesionPorUsuario(politicaUnaSesionPorUsuario);
                        validarSesionTask.setActividadLlamara(ActividadLlamara.GeneralInformation);
                        validarSesionTask.execute();
                    } else {
                        llamarOtraActividad(ActividadLlamara.GeneralInformation);
                    }

                } else {

                    String mensaje = getResources().getString(R.string.signin_activity_seleccione_proyecto);
                    Utilitarios.mostrarSnackbarDeWarning(SignInActivity.this, coordinatorLayoutView, mensaje);
                }
            }
        });

        Button btnRegistrar = findViewById(R.id.reg);
        btnRegistrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Follows the same validate-then-open path as the other buttons, targeting the
                // add-photos screen.
                if(selectedProject != null) {

                    if (businessCloud.isConnectionAvailable()) {

                        PoliticaUnaSesionPorUsuario politicaUnaSesionPorUsuario = new PoliticaUnaSesionPorUsuario(SignInActivity.this, true);
                        politicaUnaSesionPorUsuario.setMetodoEjecutara(PoliticaUnaSesionPorUsuario.MetodoEjecutara.ValidarSesion);
                        politicaUnaSesionPorUsuario.setNoEjecutarSinBuenaConexion(true);
                        ValidarSesionEnLaBD_Task validarSesionTask = new ValidarSesionEnLaBD_Task();
                        validarSesionTask.setPoliticaUnaSesionPorUsuario(politicaUnaSesionPorUsuario);
                        validarSesionTask.setActividadLlamara(ActividadLlamara.AgregarFotosProyectoActivity);
                        validarSesionTask.execute();
                    } else {
                        llamarOtraActividad(ActividadLlamara.AgregarFotosProyectoActivity);
                    }
                }else{

                    String mensaje = getResources().getString(R.string.signin_activity_seleccione_proyecto);
                    Utilitarios.mostrarSnackbarDeWarning(SignInActivity.this, coordinatorLayoutView, mensaje);
                }
            }
        });

        Button btnVisualizarBitacora = findViewById(R.id.bit);
        btnVisualizarBitacora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Follows the same validate-then-open path, targeting the log screen.
                if(selectedProject != null) {

                    if (businessCloud.isConnectionAvailable()) {

                        PoliticaUnaSesionPorUsuario politicaUnaSesionPorUsuario = new PoliticaUnaSesionPorUsuario(SignInActivity.this, true);
                        politicaUnaSesionPorUsuario.setMetodoEjecutara(PoliticaUnaSesionPorUsuario.MetodoEjecutara.ValidarSesion);
                        politicaUnaSesionPorUsuario.setNoEjecutarSinBuenaConexion(true);
                        ValidarSesionEnLaBD_Task validarSesionTask = new ValidarSesionEnLaBD_Task();
                        validarSesionTask.setPoliticaUnaSesionPorUsuario(politicaUnaSesionPorUsuario);
                        validarSesionTask.setActividadLlamara(ActividadLlamara.BitacoraActivity);
                        validarSesionTask.execute();
                    } else {
                        llamarOtraActividad(ActividadLlamara.BitacoraActivity);
                    }
                }else{

                    String mensaje = getResources().getString(R.string.signin_activity_seleccione_proyecto);
                    Utilitarios.mostrarSnackbarDeWarning(SignInActivity.this, coordinatorLayoutView, mensaje);
                }
            }
        });

        Button btnActualizar = findViewById(R.id.btnActualizar);
        btnActualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // isConnectionAvailable is a first quick check; the task then asks for the
                // connection state and fetches only on a good connection.
                if (businessCloud.isConnectionAvailable()) {

                    new VerificarConexionAntesDeActualizar_Task().execute();
                } else {

                    Utilitarios.mostrarSnackbarDeWarning(SignInActivity.this, coordinatorLayoutView, getResources().getString(R.string.signin_activity_sin_conexion_internet));
                }
            }
        });
        // This first pass uses whatever versioning and role were cached by an earlier fetch, or
        // LIGHT and MovilCampo when none exist. InicializarListaProyectos_Task runs it again after
        // fresh data arrives.
        adecuarPantalla_X_Versionado_y_Rol();
        solicitarPermisos();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_activity_signin, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_logout) {


            // With a connection, the server is asked to close the session after the user confirms.
            // With no connection, the activity simply finishes, leaving the stored password and
            // the server session as they are.
            if (businessCloud.isConnectionAvailable()) {

                mostrarDialogoDeseaCerrarSesion();
            } else {

                // Cerrar SignInActivity.
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Runs on every resume, so unsent data is retried each time the user returns to this
        // screen; the activity passes itself as the updatable screen.
        if (AppValues.hayDatosSinEnviarAlServidor(SignInActivity.this)) {

            new ConnectToSendSavedData(SignInActivity.this, SignInActivity.this, coordinatorLayoutView, false).execute();
        }
    }

    /**
     * Rebuilds both lists from the tblProyectos preference. An unreadable JSON string is logged,
     * and the lists stay as far as they were filled before the error.
     */
    @Override
    public void updateData() {

        mListaProyectos.clear();
        listaProyectosFiltrada.clear();
        String jsonProyectos = getSharedPreferences("tblProyectos", Context.MODE_PRIVATE).getString("tblProyectos", "");
        // An empty string means nothing has been cached yet; the lists stay cleared and the
        // adapter is still notified.
        if (!jsonProyectos.equals("")) {

            try {

                JSONArray proyectos = new JSONArray(jsonProyectos);
                for (int i=0; i<proyectos.length(); i++){

                    JSONObject jsonProyecto = proyectos.getJSONObject(i);
                    Proyecto p = new Proyecto(jsonProyecto);
                    mListaProyectos.add(p);
                    listaProyectosFiltrada.add(p);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        adapter.notifyDataSetChanged();

        // With an active query, the filter runs without the completion listener, so
        // selectedProject is not changed here. With no query, both lists are equal, and the first
        // row is selected.
        String queryProyecto = searchViewProyectos.getQuery().toString().trim();
        if(queryProyecto.length() > 0){

            adapter.getFilter().filter(queryProyecto);
        }else{

            if(mListaProyectos.size() > 0){

                seleccionarProyecto(0);
            }else{

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the general-information button only for PREMIUM versioning combined with the
     * movilCampoGerencial role. For example, IdVersionado 2 with role MovilCampo hides it, and
     * IdVersionado 1 hides it whatever the role is.
     */
    private void adecuarPantalla_X_Versionado_y_Rol ()
    {
        int idVersionado = getSharedPreferences("tblClientes", Context.MODE_PRIVATE).getInt("IdVersionado", VERSIONADO_LIGHT);
        String rolUsuario = getSharedPreferences("tblClientes", Context.MODE_PRIVATE).getString("RolDelUsuario", ROL_USUARIO_MOVIL_CAMPO);

        // Any other versioning value leaves the button's visibility unchanged.
        switch (idVersionado)
        {
            case VERSIONADO_LIGHT:
            {
                btnInformacionGeneral.setVisibility(View.GONE);
                break;
            }

            case VERSIONADO_PREMIUM:
            {
                if (rolUsuario.equals(ROL_USUARIO_MOVIL_CAMPO_GERENCIAL))
                    btnInformacionGeneral.setVisibility(View.VISIBLE);
                else
                    btnInformacionGeneral.setVisibility(View.GONE);
                break;
            }
            default:
                break;
        }
    }

    /**
     * This reports what the server said through getEjecutadoSinError, and false when its reply
     * can't be read. Any exception returns
     * false, and errors are logged under the name of InicializarListaProyectos_Task whichever task
     * calls this.
     */
    private boolean traerDatosDelServidor()
    {
        // Stays false unless every step below completes without throwing; this runs on the task's
        // background thread.
        boolean exitoso = false;
        try
        {
            CatalogosCultura catalogosCultura = new CatalogosCultura(SignInActivity.this);
            catalogosCultura.obtenerCatalogosDelServidor();

            ArrayList<Object> parametros = new ArrayList<Object>();
            parametros.add(login);

            PeticionWSL peticionWSL = Utilitarios.ObtenerPeticionWSL_EjecutarMetodo(SignInActivity.this, login, pass, parametros, "ApiAppMovil", "ObtenerDatosInicializacionBDApp");
            RespuestaWSL respuestaWSL = businessCloud.sendRequestWSL(peticionWSL);
            // A reply that can't be read counts as a failure too.
            boolean datosLeidos = parsearDatosDelServidor(respuestaWSL);
            // The reply is parsed before the success flag is checked, so cached tables and lists
            // are updated even when the server reports an error, as long as its JSON reads. A null
            // reply makes the parse return false, and the call that follows throws, which the
            // catch turns into false.
            exitoso = respuestaWSL.getEjecutadoSinError() && datosLeidos;

        }
        catch (Exception error) {

            ManejoErrores.registrarError(SignInActivity.this, error, InicializarListaProyectos_Task.class.getSimpleName(), "doInBackground", null, null);
        }
        return exitoso;
    }

    /**
     * posicion must be a valid index into listaProyectosFiltrada; the adapter highlights the same
     * index so the row and selectedProject stay in step.
     */
    public void seleccionarProyecto (int posicion)
    {
        selectedProject = listaProyectosFiltrada.get(posicion);
        adapter.setSelectedItem(posicion);
        adapter.notifyDataSetChanged();
    }

    /**
     * Writes the server's tables to SharedPreferences and queues the list refresh on the UI
     * thread, returning true. Any exception, including a null reply or a missing key, is printed
     * and gives false.
     */
    public boolean parsearDatosDelServidor (RespuestaWSL respuesta)
    {
        try
        {
            String respuestaFormatoJSON = respuesta.getRespuestaFormatoJSON();
            JSONObject respuestaJSON = new JSONObject(respuestaFormatoJSON);

            // All five arrays are read before anything is written, so a missing key fails the
            // parse with no preference changed.
            JSONObject jsonObjectParametros = respuestaJSON.getJSONObject("parametros");
            JSONArray jsonArrayTblClientes = jsonObjectParametros.getJSONArray("tblClientes");
            JSONArray jsonArrayTblProyectos = jsonObjectParametros.getJSONArray("tblProyectos");
            JSONArray jsonArrayTblAsignFotoProyectos = jsonObjectParametros.getJSONArray("tblAsignFotoProyectos");
            JSONArray jsonArrayTblAsignActProyectos = jsonObjectParametros.getJSONArray("tblAsignActProyectos");
            JSONArray jsonArrayTblAsignFotosActividades = jsonObjectParametros.getJSONArray("tblAsignFotosActividades");

            // Only the first client row is read. An empty client table resets versioning to LIGHT,
            // and the role to MovilCampo.
            if (jsonArrayTblClientes.length() > 0)
            {
                JSONObject jsonObjectDatosCliente = jsonArrayTblClientes.getJSONObject(0);
                int idVersionado = jsonObjectDatosCliente.getInt("IdVersionado");
                getSharedPreferences("tblClientes", Context.MODE_PRIVATE).edit().putInt("IdVersionado", idVersionado).apply();
            }
            else
                getSharedPreferences("tblClientes", Context.MODE_PRIVATE).edit().putInt("IdVersionado", VERSIONADO_LIGHT).apply();

            if (jsonArrayTblClientes.length() > 0)
            {
                JSONObject jsonObjectDatosCliente = jsonArrayTblClientes.getJSONObject(0);
                String rolUsuario = jsonObjectDatosCliente.getString("RolDelUsuario");
                getSharedPreferences("tblClientes", Context.MODE_PRIVATE).edit().putString("RolDelUsuario", rolUsuario).apply();
            }
            else
                getSharedPreferences("tblClientes", Context.MODE_PRIVATE).edit().putString("RolDelUsuario", ROL_USUARIO_MOVIL_CAMPO).apply();

            // Each table is stored as a JSON string under a preference file and key of the same
            // name. updateData later reads tblProyectos back from this entry.
            getSharedPreferences("tblProyectos", Context.MODE_PRIVATE).edit().putString("tblProyectos", jsonArrayTblProyectos.toString()).apply();
            getSharedPreferences("tblAsignFotoProyectos", Context.MODE_PRIVATE).edit().putString("tblAsignFotoProyectos", jsonArrayTblAsignFotoProyectos.toString()).apply();
            getSharedPreferences("tblAsignActProyectos", Context.MODE_PRIVATE).edit().putString("tblAsignActProyectos", jsonArrayTblAsignActProyectos.toString()).apply();
            getSharedPreferences("tblAsignFotosActividades", Context.MODE_PRIVATE).edit().putString("tblAsignFotosActividades", jsonArrayTblAsignFotosActividades.toString()).apply();

            //Se vuelve a llenar la lista de proyectos con los cambios obtenidos del servidor.
            final ArrayList<Proyecto> proyectosDelServidor = new ArrayList<Proyecto>();
            for (int i=0; i<jsonArrayTblProyectos.length(); i++) {

                JSONObject jsonProyecto = jsonArrayTblProyectos.getJSONObject(i);
                Proyecto nuevoProyecto = new Proyecto(jsonProyecto);
                proyectosDelServidor.add(nuevoProyecto);
            }
            // The list on screen shows these lists, so they change on its thread, before the
            // task's onPostExecute.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListaProyectos.clear();
                    listaProyectosFiltrada.clear();
                    mListaProyectos.addAll(proyectosDelServidor);
                    listaProyectosFiltrada.addAll(proyectosDelServidor);
                }
            });
            return true;
        }
        catch (Exception error)
        {
            error.printStackTrace();
            return false;
        }
    }

    /**
     * Shares the single progressDialog field with the tasks below, so a new call replaces the
     * reference to any dialog still showing.
     */
    protected final void showProgressDialog(String message) {

        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

        } catch (Exception e) {

            ManejoErrores.registrarError(SignInActivity.this, e, PoliticaUnaSesionPorUsuario_AsyncTask.class.getSimpleName(), "onPreExecute", null, null);
        }
    }

    /**
     * Safe to call twice: the finally clause nulls the field, and the second call finds nothing to
     * dismiss.
     */
    protected final void hideProgressDialog() {

        try {
            if ((progressDialog != null) && progressDialog.isShowing()) {

                progressDialog.dismiss();
            }
        } catch (Exception error) {

            ManejoErrores.registrarError(SignInActivity.this, error, PoliticaUnaSesionPorUsuario_AsyncTask.class.getSimpleName(), "hideProgressDialog", null, null);
        } finally {

            progressDialog = null;
        }
    }

    /**
     * A one-button alert used by the session tasks to show the message returned by the session
     * policy.
     */
    private void mostrarMensajeDeError (String mensajeError) {

        AlertDialog.Builder alerta = new AlertDialog.Builder(SignInActivity.this);

        alerta.setMessage(mensajeError);
        alerta.setNeutralButton (getResources().getString(R.string.signin_activity_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alerta.show();
    }

    /**
     * Every enum value has a case, so an intent is always built; selectedProject travels as a
     * Serializable extra under the key selectedProject.
     */
    private void llamarOtraActividad (ActividadLlamara actividadLlamara){

        Intent intent = null;

        switch (actividadLlamara) {

            case GeneralInformation: {
                intent = new Intent(SignInActivity.this, GeneralInformation.class);
                break;
            }

            case AgregarFotosProyectoActivity: {
                intent = new Intent(SignInActivity.this, AgregarFotosProyectoActivity.class);
                break;
            }

            case BitacoraActivity: {
                intent = new Intent(SignInActivity.this, BitacoraActivity.class);
                break;
            }
        }

        Bundle datosMandados = new Bundle();
        datosMandados.putSerializable("selectedProject", selectedProject);
        intent.putExtras(datosMandados);
        startActivity(intent);
    }

    /**
     * The user's only choice clears the stored password, keeping the login, and closes this
     * activity.
     */
    private void mostrarDialogoSesionAbiertaOtroDispositivo() {

        DialogInterface.OnClickListener dialogClickListenerAceptar = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getSharedPreferences("LoginPass", Context.MODE_PRIVATE).edit().putString("pass", "").apply();
                finish();
            }
        };

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(SignInActivity.this);
        builder.setMessage(getResources().getString(R.string.signin_activity_sesion_abierta_otro_dispositivo)).setNeutralButton(getResources().getString(R.string.signin_activity_ok), dialogClickListenerAceptar).show();
    }

    /**
     * The session is closed on the server only after the user confirms; choosing no just dismisses
     * the dialog.
     */
    private void mostrarDialogoDeseaCerrarSesion() {

        DialogInterface.OnClickListener dialogClickListenerAceptar = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                PoliticaUnaSesionPorUsuario politicaUnaSesionPorUsuario = new PoliticaUnaSesionPorUsuario(SignInActivity.this, true);
                politicaUnaSesionPorUsuario.setMetodoEjecutara(PoliticaUnaSesionPorUsuario.MetodoEjecutara.CerrarSesion);
                CerrarSesionEnLaBD_Task cerrarSesionTask = new CerrarSesionEnLaBD_Task();
                cerrarSesionTask.setPoliticaUnaSesionPorUsuario(politicaUnaSesionPorUsuario);
                cerrarSesionTask.execute();
            }
        };

        DialogInterface.OnClickListener dialogClickListenerCancelar = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder (SignInActivity.this);
        builder.setMessage(getResources().getString(R.string.signin_activity_desea_cerrar_sesion)).setPositiveButton(getResources().getString(R.string.signin_activity_si), dialogClickListenerAceptar)
                .setNegativeButton(getResources().getString(R.string.signin_activity_no), dialogClickListenerCancelar).show();
    }

    /**
     * Collects only the permissions not yet held and asks for them in one request with request
     * code 0; when all are held, no request is made.
     */
    private void solicitarPermisos (){

        ArrayList<String> permisosARequerir = new ArrayList<String>();

        UtilitariosPermisos utilitariosPermisos = new UtilitariosPermisos();
        if (!utilitariosPermisos.puedeLocalizarGeograficamente(this)) {

            permisosARequerir.add (android.Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (!utilitariosPermisos.puedeHalarFotoExistente(this)) {

            permisosARequerir.add (android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!utilitariosPermisos.puedeEscribirArchivo(this)) {

            permisosARequerir.add (android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (permisosARequerir.size() > 0) {

            String[] permisosRequeridos = permisosARequerir.toArray(new String[0]);
            ActivityCompat.requestPermissions(this, permisosRequeridos, 0);
        }
    }

    /**
     * An empty result, as when the request is interrupted, shows nothing. The loop stops at the
     * first denial. For example, with GRANTED, DENIED, GRANTED it stops after index 1 and shows
     * one warning.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if(grantResults.length > 0) {

            boolean informarPermiso = false;

            for(int i = 0; i < grantResults.length && !informarPermiso; i++) {

                if(grantResults[i] == PackageManager.PERMISSION_DENIED) {

                    informarPermiso = true;
                }
            }

            if (informarPermiso) {

                Utilitarios.mostrarSnackbarDeWarning(SignInActivity.this, coordinatorLayoutView,  getResources().getString(R.string.signin_activity_no_podra_acceder_funcionalidades));
            }
        }
    }

    /**
     * Runs the refresh button's fetch. mensaje carries an error text from the background thread to
     * onPostExecute and stays empty when a good connection still fails to fetch.
     */
    private class VerificarConexionAntesDeActualizar_Task extends AsyncTask<Void, Void, Boolean> {

        String mensaje = "";

        @Override
        protected void onPreExecute() {

            // Sets the shared progressDialog field directly, so the hideProgressDialog call in
            // onPostExecute dismisses it.
            progressDialog = new ProgressDialog(SignInActivity.this);
            progressDialog.setMessage(SignInActivity.this.getResources().getString(R.string.signin_activity_obteniendo_datos));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... arg) {

            boolean resultado = false;

            // Only a good connection triggers the fetch; slow, server-unreachable and disconnected
            // states each set a message and return false.
            BusinessCloud.EstadoConexion estadoConexion = businessCloud.obtenerEstadoConexion();
            switch (estadoConexion) {

                case BuenaConexion:{

                    resultado = traerDatosDelServidor();
                    break;
                }

                case ConexionLenta: {

                    mensaje = getResources().getString(R.string.connect_to_check_conn_status_task_conexion_internet_lenta);
                    break;
                }

                case SinConexionAlServidor: {

                    mensaje = getResources().getString(R.string.connect_to_check_conn_status_task_sin_conexion_servidor);
                    break;
                }

                case Desconectado: {

                    mensaje = getResources().getString(R.string.connect_to_check_conn_status_task_sin_conexion_internet);
                    break;
                }
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean exitoso) {

            // On success, the lists were already refilled on the UI thread by
            // parsearDatosDelServidor, so only the adapter and the selection are refreshed here.
            if (exitoso) {

                adapter.notifyDataSetChanged();

                String queryProyecto = searchViewProyectos.getQuery().toString().trim();
                if(queryProyecto.length() > 0){

                    adapter.getFilter().filter(queryProyecto);
                }else{

                    if(mListaProyectos.size() > 0){

                        seleccionarProyecto(0);
                    }else{

                        adapter.notifyDataSetChanged();
                    }
                }

                mensaje = getResources().getString(R.string.signin_activity_datos_actualizados);
                Utilitarios.mostrarSnackbarDeInformacion(SignInActivity.this, coordinatorLayoutView,  mensaje);

            } else if (mensaje.length() > 0) {

                // Reached only for the connection-state messages; a failed fetch on a good
                // connection ends silently apart from hiding the dialog.
                Utilitarios.mostrarSnackbarDeError(SignInActivity.this, coordinatorLayoutView, mensaje);
            }
            hideProgressDialog();
        }
    }

    /**
     * The initial load started from onCreate, using the same fetch as the refresh button but with
     * no connection-quality check.
     */
    private class InicializarListaProyectos_Task extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {

                showProgressDialog (getResources().getString(R.string.signin_activity_obteniendo_datos));
            } catch (Exception error) {

                ManejoErrores.registrarError(SignInActivity.this, error, PoliticaUnaSesionPorUsuario_AsyncTask.class.getSimpleName(), "onPreExecute", null, null);
            }
        }

        @Override
        protected Boolean doInBackground(Void... arg)
        {

            return traerDatosDelServidor();
        }

        @Override
        protected void onPostExecute(Boolean exitoso) {
            try {

                hideProgressDialog();
                // On failure, the lists keep whatever was in them; the versioning and role pass
                // below still runs, using the cached values.
                if(exitoso)
                {
                    if(mListaProyectos.size() > 0)
                    {
                        seleccionarProyecto(0);
                    }
                    else
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                // Reapplies the button visibility now that a successful parse may have stored a
                // new versioning and role.
                adecuarPantalla_X_Versionado_y_Rol();
            }
            catch (Exception error)
            {
                ManejoErrores.registrarError(SignInActivity.this, error, InicializarListaProyectos_Task.class.getSimpleName(), "onPostExecute", null, null);
            }
        }
    }

    /**
     * Handles the logout result. On success, a closed session clears the stored password and
     * finishes the activity. A session that was not closed leaves the screen as it is. On failure,
     * the policy's error message is shown.
     */
    private class CerrarSesionEnLaBD_Task extends PoliticaUnaSesionPorUsuario_AsyncTask {

        @Override
        protected void onPostExecute(Boolean exitoso) {

            try {
                PoliticaUnaSesionPorUsuario politicaUnaSesionPorUsuario = getPoliticaUnaSesionPorUsuario();
                hideProgressDialog();

                // Method success and the session outcome are separate flags; the session flags are
                // consulted only when the call itself succeeded.
                if(politicaUnaSesionPorUsuario.isMetodoEjecutadoExitosamente()) {

                    if(politicaUnaSesionPorUsuario.isSesionCerrada()) {

                        getSharedPreferences("LoginPass", Context.MODE_PRIVATE).edit().putString("pass", "").apply();
                        finish();
                    }

                } else {

                    SignInActivity.this.mostrarMensajeDeError(politicaUnaSesionPorUsuario.getMensajeError());
                }
            } catch (Exception error) {

                ManejoErrores.registrarError_MostrarDialogo(SignInActivity.this, error, CerrarSesionEnLaBD_Task.class.getSimpleName(), "onPostExecute", null, null);
            }
        }
    }

    /**
     * Opens the screen chosen by the button that started it, but only when the server validates
     * this device's session. Otherwise the user is told the session is open on another device and
     * is signed out.
     */
    private class ValidarSesionEnLaBD_Task extends PoliticaUnaSesionPorUsuario_AsyncTask {

        /**
         * Must be set before execute, since onPostExecute passes it to llamarOtraActividad.
         */
        ActividadLlamara actividadLlamara;

        void setActividadLlamara (ActividadLlamara actividadLlamara) {

            this.actividadLlamara = actividadLlamara;
        }

        @Override
        protected void onPostExecute(Boolean exitoso) {

            try {

                PoliticaUnaSesionPorUsuario politicaUnaSesionPorUsuario = getPoliticaUnaSesionPorUsuario();
                hideProgressDialog();

                // A failed call shows the policy's error message and opens nothing.
                if(politicaUnaSesionPorUsuario.isMetodoEjecutadoExitosamente()) {

                    if(politicaUnaSesionPorUsuario.isSesionValidada()) {

                        llamarOtraActividad(actividadLlamara);
                    } else {

                        mostrarDialogoSesionAbiertaOtroDispositivo();
                    }
                } else {

                    SignInActivity.this.mostrarMensajeDeError(politicaUnaSesionPorUsuario.getMensajeError());
                }
            } catch (Exception error) {

                ManejoErrores.registrarError_MostrarDialogo(SignInActivity.this, error, ValidarSesionEnLaBD_Task.class.getSimpleName(), "onPostExecute", null, null);
            }
        }
    }

    /**
     * One value per screen that the three buttons can open; llamarOtraActividad maps each value to
     * its activity class.
     */
    protected enum ActividadLlamara
    {
        GeneralInformation,
        AgregarFotosProyectoActivity,
        BitacoraActivity
    }
}
