/*
 * Holds one device's identity and one user's credentials, sends a single session-control call to a
 * remote service and keeps the flags from its reply for later reading. The caller picks the call
 * with setMetodoEjecutara before calling getMensajeDialogoProgreso or ejecutarMetodo, because both
 * switch on that choice. ejecutarMetodo sends the user name and the app, device and OS ids, then
 * copies booleans from the first record of the reply into this object's fields, or stores the
 * failure reason in mensajeError. Callers read the outcome through the getters afterwards, and the
 * same instance is handed to the AsyncTask in this package, which may also set flags itself.
 */
package session;

import android.content.Context;

import api.BusinessCloud;
import api.PeticionWSL;
import api.RespuestaWSL;

import com.jaldenix.elephant.R;

import exceptionHandling.ManejoErrores;

import java.util.ArrayList;

import utils.Utilitarios;

public class PoliticaUnaSesionPorUsuario {
    private Context ctx;
    private MetodoEjecutara metodoEjecutara;
    /**
     * Boxed so ejecutarMetodo can return this field directly as its Boolean result; it starts
     * false until a call succeeds.
     */
    private Boolean metodoEjecutadoExitosamente = false;
    private String mensajeError = "";
    private boolean UsuarioValido = false;
    private boolean SesionAbiertaEnOtroDispositivo = false;
    private boolean SesionAbiertaEnEsteDispositivo = false;
    private boolean SesionValidada = false;
    private boolean SesionCerrada = false;
    private boolean noEjecutarSinBuenaConexion = false;
    private String userName = "";
    private String password = "";
    /**
     * Fixed application id, sent as the second parameter of every call.
     */
    private String IdAplicacionMovil = "1";
    /**
     * Filled by Utilitarios.ObtenerAndroid_ID in both constructors and sent as the third
     * parameter.
     */
    private String IdDispositivoMovil = "";
    private String IdSOMovil = "Android";

    public PoliticaUnaSesionPorUsuario(Context ctx) {
        this.ctx = ctx;
        this.IdDispositivoMovil = Utilitarios.ObtenerAndroid_ID(this.ctx);
    }

    /**
     * When usarLoginPassSP is true, login and password come from the private "LoginPass"
     * preferences, with an empty string for a missing key. The session is then taken as already
     * open on this device without asking the server.
     */
    public PoliticaUnaSesionPorUsuario(Context ctx, boolean usarLoginPassSP) {
        this.ctx = ctx;
        this.IdDispositivoMovil = Utilitarios.ObtenerAndroid_ID(this.ctx);

        if(usarLoginPassSP) {
            this.userName = this.ctx.getSharedPreferences("LoginPass", Context.MODE_PRIVATE).getString("login", "");
            this.password = this.ctx.getSharedPreferences("LoginPass", Context.MODE_PRIVATE).getString("pass", "");

            this.SesionAbiertaEnEsteDispositivo = true;
        }
    }

    public MetodoEjecutara getMetodoEjecutara() {
        return metodoEjecutara;
    }

    public void setMetodoEjecutara(MetodoEjecutara metodoEjecutara) {
        this.metodoEjecutara = metodoEjecutara;
    }

    public boolean isMetodoEjecutadoExitosamente() {
        return metodoEjecutadoExitosamente;
    }

    public void setMetodoEjecutadoExitosamente(boolean metodoEjecutadoExitosamente) {
        this.metodoEjecutadoExitosamente = metodoEjecutadoExitosamente;
    }

    public String getMensajeError() {
        return mensajeError;
    }

    public void setMensajeError(String mensajeError) {
        this.mensajeError = mensajeError;
    }

    public boolean isUsuarioValido() {
        return UsuarioValido;
    }

    public void setUsuarioValido(boolean usuarioValido) {
        UsuarioValido = usuarioValido;
    }

    public boolean isSesionAbiertaEnOtroDispositivo() {
        return SesionAbiertaEnOtroDispositivo;
    }

    public void setSesionAbiertaEnOtroDispositivo(boolean sesionAbiertaEnOtroDispositivo) {
        SesionAbiertaEnOtroDispositivo = sesionAbiertaEnOtroDispositivo;
    }

    public boolean isSesionAbiertaEnEsteDispositivo() {
        return SesionAbiertaEnEsteDispositivo;
    }

    /**
     * Package-private setters let classes in this package, such as the AsyncTask, set flags that
     * other code can only read.
     */
    void setSesionAbiertaEnEsteDispositivo(boolean sesionAbiertaEnEsteDispositivo) {
        SesionAbiertaEnEsteDispositivo = sesionAbiertaEnEsteDispositivo;
    }

    void setSesionValidada(boolean sesionValidada) {
        SesionValidada = sesionValidada;
    }

    public boolean isSesionCerrada() {
        return SesionCerrada;
    }

    void setSesionCerrada(boolean sesionCerrada) {
        SesionCerrada = sesionCerrada;
    }

    public boolean isSesionValidada() {
        return SesionValidada;
    }

    public boolean isNoEjecutarSinBuenaConexion() {
        return noEjecutarSinBuenaConexion;
    }

    public void setNoEjecutarSinBuenaConexion(boolean noEjecutarSinBuenaConexion) {
        this.noEjecutarSinBuenaConexion = noEjecutarSinBuenaConexion;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Context getContext() {
        return ctx;
    }

    String getIdAplicacionMovil() {
        return IdAplicacionMovil;
    }

    String getIdDispositivoMovil() {
        return IdDispositivoMovil;
    }

    String getIdSOMovil() {
        return IdSOMovil;
    }

    /**
     * Each constant carries the remote method name sent by ejecutarMetodo, and that name does not
     * always match the constant. For example, AbrirSesion_CerrandoSesionAnterior sends
     * "ValidarUsuario_AbrirSesion_CerrandoLaAnterior".
     */
    public enum MetodoEjecutara {
        ValidarUsuario_AbrirSesion("ValidarUsuario_AbrirSesion"),
        AbrirSesion_CerrandoSesionAnterior("ValidarUsuario_AbrirSesion_CerrandoLaAnterior"),
        ValidarSesion("ValidarSesionApp"),
        CerrarSesion("CerrarSesionApp"),
        /**
         * ejecutarMetodo's switch has no case for this constant, so a successful call only sets
         * metodoEjecutadoExitosamente.
         */
        RegistrarSincronizacionSinSesionApp("RegistrarSincronizacionSinSesionApp");

        private final String metodo;

        MetodoEjecutara(String met) {
            metodo = met;
        }

        public String getMetodo() {
            return this.metodo;
        }
    }

    /**
     * Maps the chosen call to a string resource for the progress dialog. This switch is outside
     * any try, so a null metodoEjecutara throws to the caller.
     */
    String getMensajeDialogoProgreso() {
        String strMensajeDialogoProgreso = "";

        switch (metodoEjecutara) {
            case ValidarUsuario_AbrirSesion:
                strMensajeDialogoProgreso = ctx.getResources().getString(R.string.sesion_dialogo_progreso_validando_usuario);
                break;
            case AbrirSesion_CerrandoSesionAnterior:
                strMensajeDialogoProgreso = ctx.getResources().getString(R.string.sesion_dialogo_progreso_abriendo_sesion_cerrando_anterior);
                break;
            case ValidarSesion:
                strMensajeDialogoProgreso = ctx.getResources().getString(R.string.sesion_dialogo_progreso_validando_sesion);
                break;
            case CerrarSesion:
                strMensajeDialogoProgreso = ctx.getResources().getString(R.string.sesion_dialogo_progreso_cerrando_sesion);
                break;
            case RegistrarSincronizacionSinSesionApp:
                strMensajeDialogoProgreso = ctx.getResources().getString(R.string.sesion_dialogo_progreso_registrando_sincronizacion_sin_sesion);
                break;
        }

        return strMensajeDialogoProgreso;
    }

    public Boolean ejecutarMetodo() {
        try {
            // The list is sent in this order: user name, app id, device id, OS id. Reordering it
            // changes what each position carries.
            ArrayList<Object> parametros = new ArrayList<>();
            parametros.add(userName);
            parametros.add(IdAplicacionMovil);
            parametros.add(IdDispositivoMovil);
            parametros.add(IdSOMovil);

            // Targets the "ctrlManejoDeSesion" controller with the enum's method name, and passes
            // the credentials separately from the parameter list.
            PeticionWSL peticionWsl = Utilitarios.ObtenerPeticionWSL_EjecutarMetodo(ctx, userName, password, parametros, "ctrlManejoDeSesion", metodoEjecutara.getMetodo());
            BusinessCloud businessCloud = new BusinessCloud(ctx);
            // The request runs on the caller's thread, which is why the AsyncTask calls this from
            // doInBackground.
            RespuestaWSL respuestaWsl = businessCloud.sendRequestWSL(peticionWsl);

            // Obtener si fue ejecutado el método exitosamente
            metodoEjecutadoExitosamente = respuestaWsl.getEjecutadoSinError();

            // Flags are only updated on success. On failure they keep whatever values earlier
            // calls left.
            if (metodoEjecutadoExitosamente) {
                switch (metodoEjecutara) {
                    case ValidarUsuario_AbrirSesion:
                        // An empty parameter list means the user was not accepted. UsuarioValido
                        // becomes false, and the two session flags keep their previous values.
                        if (respuestaWsl.getParametros().length() > 0) {
                            // UsuarioValido
                            UsuarioValido = true;

                            // SesionAbiertaEnOtroDispositivo
                            SesionAbiertaEnOtroDispositivo = respuestaWsl.ObtenerValorBooleanDeParametros(0, "SesionAbiertaEnOtroDispositivo");

                            // SesionAbiertaEnEsteDispositivo
                            SesionAbiertaEnEsteDispositivo = respuestaWsl.ObtenerValorBooleanDeParametros(0, "SesionAbiertaEnEsteDispositivo");
                        } else {
                            UsuarioValido = false;
                        }
                        break;
                    case AbrirSesion_CerrandoSesionAnterior:
                        // SesionAbiertaEnEsteDispositivo
                        SesionAbiertaEnEsteDispositivo = respuestaWsl.ObtenerValorBooleanDeParametros(0, "SesionAbiertaEnEsteDispositivo");

                        // SesionAbiertaEnOtroDispositivo
                        if(SesionAbiertaEnEsteDispositivo) {
                            SesionAbiertaEnOtroDispositivo = false;
                        }
                        break;
                    case ValidarSesion:
                        // SesionValidada
                        SesionValidada = respuestaWsl.ObtenerValorBooleanDeParametros(0, "SesionValidada");
                        break;
                    case CerrarSesion:
                        // SesionCerrada
                        SesionCerrada = respuestaWsl.ObtenerValorBooleanDeParametros(0, "SesionCerrada");
                        break;
                }
            } else {
                // The server's reason is kept for display, and the session flags stay unchanged.
                mensajeError = respuestaWsl.getMotivoFallo();
            }
        } catch (Exception e) {
            ManejoErrores.registrarError(ctx, e, PoliticaUnaSesionPorUsuario.class.getSimpleName(), "ejecutarMetodo", null, null);
            // No reply, or none that can be read: the method did not run.
            metodoEjecutadoExitosamente = false;
            // Every exception, whether from the network or from reading the reply, ends with the
            // same no-connection message.
            mensajeError = ctx.getResources().getString(R.string.connect_to_check_conn_status_task_sin_conexion_servidor);
        }
        // Returns the stored field, so the caller can use either the return value or
        // isMetodoEjecutadoExitosamente.
        return metodoEjecutadoExitosamente;
    }
}
