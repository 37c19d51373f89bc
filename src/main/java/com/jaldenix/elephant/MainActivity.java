/*
 * Runs the login screen. It pre-fills the email from the "LoginPass" preferences, and on creation
 * it silently revalidates a saved login on the server. The sign-in button checks the entered
 * credentials. Each server call configures a PoliticaUnaSesionPorUsuario with a user, a password
 * and a MetodoEjecutara mode, then runs it in one of three PoliticaUnaSesionPorUsuario_AsyncTask
 * subclasses. Their onPostExecute reads the policy's result flags and either opens SignInActivity,
 * shows an error, or offers to close a session open on another device. Each resume clears the
 * password, checks connectivity and sends any queued data.
 */
package com.jaldenix.elephant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import api.BusinessCloud;
import api.ConnectToCheckConnStatus;
import api.ConnectToSendSavedData;

import exceptionHandling.ManejoErrores;

import interfaces.UpdatableActivity;

import models.AppValues;

import session.PoliticaUnaSesionPorUsuario;
import session.PoliticaUnaSesionPorUsuario_AsyncTask;

import utils.Utilitarios;

/**
 * Main Activity. Login page
 */

public class MainActivity extends AppCompatActivity implements UpdatableActivity {

    /**
     * Clase para comunicar con el BackEnd del sistema
     */
    private BusinessCloud businessCloud;

    /**
     * Layout
     */
    private View coordinatorLayoutView;

    /**
     * Provisión del Email del usuario
     */
    private EditText mEmail;

    /**
     * Provisión de la Contraseña del usuario
     */
    private EditText mPassword;

    /**
     * Every step runs inside one try, so any exception is logged and shown as a dialog by
     * ManejoErrores. businessCloud and both EditText fields are assigned before
     * verificarSesionAbierta runs, because that call and the later onPostResume depend on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            setContentView(R.layout.activity_main);

            coordinatorLayoutView = findViewById(R.id.layoutCoordinator);

            businessCloud = new BusinessCloud(this);

            ActionBar mActionBar = getSupportActionBar();
            if(mActionBar != null) {
                mActionBar.hide();
            }

            // Set up the login form.
            mPassword = findViewById(R.id.password);
            mEmail = findViewById(R.id.email);
            // The "login" key is written only after a successful sign-in, so on a first launch the
            // default "" leaves the email field empty.
            SharedPreferences sharedPrefs = getSharedPreferences("LoginPass", Context.MODE_PRIVATE);
            mEmail.setText(sharedPrefs.getString("login", ""));

            Button btnEntrar = findViewById(R.id.sign_in);
            btnEntrar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Hides the soft keyboard for both fields before validating. If the input
                    // service is unavailable, validation still proceeds.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if(imm != null) {
                        imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
                    }

                    validarCredenciales();
                }
            });

            // Runs last, after the views and businessCloud exist. It contacts the server only when
            // both a saved login and a saved password are present.
            this.verificarSesionAbierta();

        } catch (Exception e) {

            ManejoErrores.registrarError_MostrarDialogo(this, e, MainActivity.class.getSimpleName(), "onCreate", null, null);
        }

    }

    /**
     * onPostResume follows every resume, including the first one after onCreate. Clearing the
     * password here means returning to this screen always shows an empty password field.
     */
    @Override
    protected void onPostResume() {

        super.onPostResume();

        this.mPassword.setText("");

        // Verificar el estado de la conexión
        new ConnectToCheckConnStatus(this, coordinatorLayoutView).execute();

        // Verificar si hay datos que enviar al servidor
        if (AppValues.hayDatosSinEnviarAlServidor(this)) {

            // Starts only when AppValues reports unsent data, so a resume with nothing queued
            // triggers just the connection check.
            new ConnectToSendSavedData(this, this, coordinatorLayoutView, false).execute();
        }
    }

    /**
     * With no connection, verificarConexion already shows a snackbar and nothing else happens.
     * Otherwise the field values at click time are sent in ValidarUsuario_AbrirSesion mode, and
     * ValidarCredencialesTask interprets the result.
     */
    private void validarCredenciales() {

        boolean conexionDisponible = this.verificarConexion();
        if(conexionDisponible) {

            String userName = mEmail.getText().toString();
            String password = mPassword.getText().toString();

            PoliticaUnaSesionPorUsuario politicaUnaSesionPorUsuario = new PoliticaUnaSesionPorUsuario(this);
            politicaUnaSesionPorUsuario.setUserName(userName);
            politicaUnaSesionPorUsuario.setPassword(password);
            politicaUnaSesionPorUsuario.setMetodoEjecutara(PoliticaUnaSesionPorUsuario.MetodoEjecutara.ValidarUsuario_AbrirSesion);

            ValidarCredencialesTask task = new ValidarCredencialesTask();
            task.setPoliticaUnaSesionPorUsuario(politicaUnaSesionPorUsuario);
            task.execute();
        }

    }

    /**
     * Reached only from the positive button of the confirmation dialog. It rereads both fields, so
     * edits made while the dialog was open are the ones sent, this time in
     * AbrirSesion_CerrandoSesionAnterior mode.
     */
    private void abrirSesionCerrandoLaAnterior() {

        boolean conexionDisponible = this.verificarConexion();
        if(conexionDisponible) {

            String userName = mEmail.getText().toString();
            String password = mPassword.getText().toString();

            PoliticaUnaSesionPorUsuario politicaUnaSesionPorUsuario = new PoliticaUnaSesionPorUsuario(this);
            politicaUnaSesionPorUsuario.setUserName(userName);
            politicaUnaSesionPorUsuario.setPassword(password);
            politicaUnaSesionPorUsuario.setMetodoEjecutara(PoliticaUnaSesionPorUsuario.MetodoEjecutara.AbrirSesion_CerrandoSesionAnterior);

            AbrirSesion_CerrandoLaAnterior_Task task = new AbrirSesion_CerrandoLaAnterior_Task();
            task.setPoliticaUnaSesionPorUsuario(politicaUnaSesionPorUsuario);
            task.execute();
        }
    }

    /**
     * Shows the invalid-credentials text as an error snackbar on coordinatorLayoutView, not as a
     * dialog.
     */
    private void mostrarDialogoCredencialesInvalidas() {

        String mensajeCredencialesInvalidas = this.getResources().getString(R.string.main_activity_login_credenciales_invalidas);

        Utilitarios.mostrarSnackbarDeError(this, coordinatorLayoutView, mensajeCredencialesInvalidas);
    }

    private void mostrarDialogoConfirmarCierreSesionAnteror() {

        // One listener serves both buttons. The negative choice does nothing, leaving the user on
        // the login screen with the fields unchanged.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which){

                    case DialogInterface.BUTTON_POSITIVE:
                        abrirSesionCerrandoLaAnterior();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        String mensajeSesionAbierta = this.getResources().getString(R.string.main_activity_login_existe_sesion_anterior);
        String mensajePositivo = this.getResources().getString(R.string.main_activity_si);
        String mensajeNegativo = this.getResources().getString(R.string.main_activity_no);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(mensajeSesionAbierta).setPositiveButton(mensajePositivo, dialogClickListener)
                                                .setNegativeButton(mensajeNegativo, dialogClickListener)
                                                .show();
    }

    /**
     * Returns businessCloud's connection state and shows the no-connection snackbar itself when it
     * is false, so callers only need to check the result.
     */
    private boolean verificarConexion() {

        boolean conexionDisponible = businessCloud.isConnectionAvailable();
        if(! conexionDisponible) {

            String mensajeNoHayConexion = getResources().getString(R.string.no_hay_conexion);
            Utilitarios.mostrarSnackbarDeError(this, coordinatorLayoutView, mensajeNoHayConexion);
        }

        return conexionDisponible;
    }

    /**
     * Reads the credentials stored by a previous successful login. For example, a saved login with
     * an empty "pass" fails the length check at the next step, and no task is started.
     */
    private void verificarSesionAbierta() {

        boolean conexionDisponible = this.verificarConexion();
        if(conexionDisponible) {

            String userName = getSharedPreferences("LoginPass", Context.MODE_PRIVATE).getString("login", "");
            String password = getSharedPreferences("LoginPass", Context.MODE_PRIVATE).getString("pass", "");

            if(userName.length() > 0 && password.length() > 0) {

                PoliticaUnaSesionPorUsuario politicaUnaSesionPorUsuario = new PoliticaUnaSesionPorUsuario(this);
                politicaUnaSesionPorUsuario.setUserName(userName);
                politicaUnaSesionPorUsuario.setPassword(password);
                // ValidarSesion mode asks the server whether the saved session is still valid,
                // rather than opening a new one.
                politicaUnaSesionPorUsuario.setMetodoEjecutara(PoliticaUnaSesionPorUsuario.MetodoEjecutara.ValidarSesion);

                ValidarSesionEnElServer_Task task = new ValidarSesionEnElServer_Task();
                task.setPoliticaUnaSesionPorUsuario(politicaUnaSesionPorUsuario);
                task.execute();
            }

        }
    }

    @Override
    public void updateData() {
    }

    /**
     * Ignores the success argument and relies only on the policy's flags. The checks run in this
     * order: session opened here, then invalid user, then session open on another device. If the
     * call succeeded but none of these flags is set, nothing is shown.
     */
    private class ValidarCredencialesTask extends PoliticaUnaSesionPorUsuario_AsyncTask {

        @Override
        protected void onPostExecute(final Boolean success)
        {
            try {

                PoliticaUnaSesionPorUsuario politicaUnaSesionPorUsuario = this.getPoliticaUnaSesionPorUsuario();
                // The progress dialog is dismissed before any result UI appears, whichever branch
                // follows.
                this.hideProgressDialog();

                if (politicaUnaSesionPorUsuario.isMetodoEjecutadoExitosamente()) {

                    if (politicaUnaSesionPorUsuario.isSesionAbiertaEnEsteDispositivo()) {

                        // Saves whatever the fields hold when the task finishes.
                        // verificarSesionAbierta reads these same two keys on the next creation to
                        // attempt automatic sign-in.
                        MainActivity.this.getSharedPreferences("LoginPass", Context.MODE_PRIVATE).edit()
                                .putString("login", mEmail.getText().toString())
                                .putString("pass", mPassword.getText().toString()).apply();

                        Intent intent = new Intent(MainActivity.this, SignInActivity.class);
                        MainActivity.this.startActivity(intent);

                    } else if (!politicaUnaSesionPorUsuario.isUsuarioValido()) {
                        mostrarDialogoCredencialesInvalidas();
                    } else if (politicaUnaSesionPorUsuario.isSesionAbiertaEnOtroDispositivo()) {
                        mostrarDialogoConfirmarCierreSesionAnteror();
                    }

                } else {
                    // This branch covers a failed call, as opposed to rejected credentials, and
                    // shows the policy's own error message.
                    Utilitarios.mostrarSnackbarDeError(MainActivity.this, coordinatorLayoutView, politicaUnaSesionPorUsuario.getMensajeError());
                }

            } catch (Exception e) {

                ManejoErrores.registrarError_MostrarDialogo(MainActivity.this, e, ValidarCredencialesTask.class.getSimpleName(), "onPostExecute", null, null);
            }
        }
    }

    /**
     * Follows the same save-and-open path as ValidarCredencialesTask, but it has no invalid-user
     * or other-device branches. A successful call that did not open a session here leaves the
     * screen unchanged with no message.
     */
    private class AbrirSesion_CerrandoLaAnterior_Task extends PoliticaUnaSesionPorUsuario_AsyncTask {

        @Override
        protected void onPostExecute(final Boolean success)
        {
            try {

                PoliticaUnaSesionPorUsuario politicaUnaSesionPorUsuario = this.getPoliticaUnaSesionPorUsuario();
                this.hideProgressDialog();

                if (politicaUnaSesionPorUsuario.isMetodoEjecutadoExitosamente()) {

                    if (politicaUnaSesionPorUsuario.isSesionAbiertaEnEsteDispositivo()) {

                        MainActivity.this.getSharedPreferences("LoginPass", Context.MODE_PRIVATE).edit()
                                .putString("login", mEmail.getText().toString())
                                .putString("pass", mPassword.getText().toString()).apply();

                        Intent intent = new Intent(MainActivity.this, SignInActivity.class);
                        MainActivity.this.startActivity(intent);
                    }

                } else {
                    Utilitarios.mostrarSnackbarDeError(MainActivity.this, coordinatorLayoutView, politicaUnaSesionPorUsuario.getMensajeError());
                }

            } catch (Exception e) {

                ManejoErrores.registrarError_MostrarDialogo(MainActivity.this, e, AbrirSesion_CerrandoLaAnterior_Task.class.getSimpleName(), "onPostExecute", null, null);
            }
        }
    }

    /**
     * Navigates only when the policy marks the session as validated. Unlike the login tasks, it
     * does not rewrite the saved preferences, because the values it sent came from them.
     */
    private class ValidarSesionEnElServer_Task extends PoliticaUnaSesionPorUsuario_AsyncTask {

        @Override
        protected void onPostExecute(final Boolean success) {

            try {

                PoliticaUnaSesionPorUsuario politicaUnaSesionPorUsuario = this.getPoliticaUnaSesionPorUsuario();
                this.hideProgressDialog();

                // A successful call with an unvalidated session silently leaves the user on the
                // login form with the email pre-filled.
                if (politicaUnaSesionPorUsuario.isMetodoEjecutadoExitosamente()) {

                    if (politicaUnaSesionPorUsuario.isSesionValidada()) {

                        Intent intent = new Intent(MainActivity.this, SignInActivity.class);
                        MainActivity.this.startActivity(intent);
                    }
                }
                else {

                    // Uses the fully qualified support AlertDialog because android.app.AlertDialog
                    // is the one imported. Failures here get a modal message with a single dismiss
                    // button instead of a snackbar.
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(politicaUnaSesionPorUsuario.getMensajeError());
                    builder.setNeutralButton(getResources().getString(R.string.main_activity_aceptar), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();
                        }
                    });

                    builder.show();
                }

            } catch (Exception e) {

                ManejoErrores.registrarError_MostrarDialogo(MainActivity.this, e, ValidarSesionEnElServer_Task.class.getSimpleName(), "onPostExecute", null, null);
            }
        }
    }
}
