/*
 * Each POST body goes through atenderApi to ejecutar under a lock on this server, which also
 * guards the photo lookup, so requests change datos and sesiones one at a time. ejecutar checks
 * login and password first, then dispatches on clase.metodo; API answers are sent with HTTP 200,
 * carrying ack true with a parametros object of tables, or ack false with motivoFallo. Only the
 * photo URL answers 404, when no stored photo matches all three query values.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the app's backend server, which can't be had here: a small working replacement
 * written from the app's own calls. It listens on 127.0.0.1 and answers the single REST endpoint
 * (POST /api_rest/api/peticion with {clase, metodo, login, password, parametros}; GET there is the
 * reachability probe) and the photo URL (GET /fotos?nombre=&cliente=&proyecto=&ancho=).
 * Its data starts from the seed file stubs/datos.json and lives in memory: it checks credentials,
 * keeps one session per user and device, answers the tables of the user's client, adds progress to
 * activities, stores uploaded photos and log text. Every client of the seed is on plan 1.
 * Start alone: mvn -q test-compile exec:java  (port 8089, the one in R.string.url_api_rest).
 */
public class ServidorApi {
    /** The data: the seed's tables, changed by the requests. */
    public final JSONObject datos;
    /** login -> device id of that user's one open session. */
    public final Map<String, String> sesiones = new HashMap<>();
    /** "login|device" of each sync registered without a session. */
    public final List<String> sincronizacionesSinSesion = new ArrayList<>();
    private final HttpServer servidor;

    public ServidorApi(int puerto, String archivoSemilla) throws Exception {
        datos = new JSONObject(new String(Files.readAllBytes(Paths.get(archivoSemilla)), StandardCharsets.UTF_8));
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/api_rest/api/peticion", this::atenderApi);
        servidor.createContext("/fotos", this::atenderFoto);
        servidor.start();
    }

    public static void main(String[] args) throws Exception {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new ServidorApi(puerto, args.length > 1 ? args[1] : "stubs/datos.json");
        System.out.println("Servidor sustituto en http://127.0.0.1:" + puerto + "/api_rest/api/peticion");
    }

    public void detener() {
        servidor.stop(0);
    }

    private void atenderApi(HttpExchange intercambio) throws java.io.IOException {
        String respuesta = "ok";
        if (intercambio.getRequestMethod().equals("POST")) {
            String cuerpo = new String(leer(intercambio.getRequestBody()), StandardCharsets.UTF_8);
            try {
                synchronized (this) {
                    respuesta = ejecutar(new JSONObject(cuerpo)).toString();
                }
            } catch (JSONException | RuntimeException e) {
                respuesta = fallo("Petición inválida: " + e.getMessage()).toString();
            }
        }
        responder(intercambio, 200, "application/json; charset=UTF-8", respuesta.getBytes(StandardCharsets.UTF_8));
    }

    private void atenderFoto(HttpExchange intercambio) throws java.io.IOException {
        Map<String, String> consulta = new HashMap<>();
        String query = intercambio.getRequestURI().getRawQuery();
        for (String par : (query == null ? "" : query).split("&")) {
            String[] llaveValor = par.split("=", 2);
            if (llaveValor.length == 2)
                consulta.put(llaveValor[0], URLDecoder.decode(llaveValor[1], "UTF-8"));
        }
        byte[] imagen = null;
        synchronized (this) {
            JSONArray fotos = datos.optJSONArray("fotos");
            for (int i = 0; i < fotos.length(); i++) {
                JSONObject foto = fotos.optJSONObject(i);
                if (foto.optString("NombreFoto").equals(consulta.get("nombre"))
                        && foto.optString("IdCliente").equals(consulta.get("cliente"))
                        && foto.optString("IdProyecto").equals(consulta.get("proyecto")))
                    imagen = Base64.getDecoder().decode(foto.optString("Datos"));
            }
        }
        if (imagen == null)
            responder(intercambio, 404, "text/plain", "no existe".getBytes(StandardCharsets.UTF_8));
        else
            responder(intercambio, 200, imagen[0] == (byte) 0x89 ? "image/png" : "image/jpeg", imagen);
    }

    private JSONObject ejecutar(JSONObject peticion) throws JSONException {
        String metodo = peticion.getString("metodo");
        String login = peticion.optString("login");
        JSONArray p = peticion.optJSONArray("parametros");
        JSONObject usuario = buscar("usuarios", "login", login);
        if (usuario == null || !usuario.getString("password").equals(peticion.optString("password"))) {
            // Wrong credentials: the login answers with no tables, every other method fails.
            return metodo.equals("ValidarUsuario_AbrirSesion") ? new JSONObject().put("ack", true) : fallo("Usuario o contraseña incorrectos");
        }
        int idCliente = usuario.getInt("IdCliente");
        String dispositivo = p.optString(2);
        switch (peticion.getString("clase") + "." + metodo) {
            case "ctrlManejoDeSesion.ValidarUsuario_AbrirSesion": {
                String abierta = sesiones.get(login);
                boolean enOtro = abierta != null && !abierta.equals(dispositivo);
                if (!enOtro)
                    sesiones.put(login, dispositivo);
                return exito("tblSesion", new JSONObject().put("SesionAbiertaEnOtroDispositivo", enOtro).put("SesionAbiertaEnEsteDispositivo", !enOtro));
            }
            case "ctrlManejoDeSesion.ValidarUsuario_AbrirSesion_CerrandoLaAnterior":
                sesiones.put(login, dispositivo);
                return exito("tblSesion", new JSONObject().put("SesionAbiertaEnEsteDispositivo", true));
            case "ctrlManejoDeSesion.ValidarSesionApp":
                return exito("tblSesion", new JSONObject().put("SesionValidada", dispositivo.equals(sesiones.get(login))));
            case "ctrlManejoDeSesion.CerrarSesionApp": {
                boolean cerrada = dispositivo.equals(sesiones.get(login));
                if (cerrada)
                    sesiones.remove(login);
                return exito("tblSesion", new JSONObject().put("SesionCerrada", cerrada));
            }
            case "ctrlManejoDeSesion.RegistrarSincronizacionSinSesionApp":
                sincronizacionesSinSesion.add(login + "|" + dispositivo);
                return exito("tblSincronizacion", new JSONObject().put("SincronizacionRegistrada", true));
            case "ApiAppMovil.ObtenerDatosInicializacionBDApp": {
                JSONObject tablas = new JSONObject();
                for (String tabla : new String[]{"tblClientes", "tblProyectos", "tblAsignFotoProyectos", "tblAsignActProyectos", "tblAsignFotosActividades"})
                    tablas.put(tabla, filtrar(tabla, "IdCliente", String.valueOf(idCliente)));
                return new JSONObject().put("ack", true).put("parametros", tablas);
            }
            case "ApiAppMovil.ObtenerCatalogosCultura_X_Idioma":
                return new JSONObject().put("ack", true).put("parametros",
                        new JSONObject().put("tblCatEstadoProyecto", filtrar("tblCatEstadoProyecto", "Idioma", p.getString(0))));
            case "ApiAppMovil.fCrearAvanceHistorico":
                return crearAvance(idCliente, p);
            case "ApiAppMovil.GuardarFotografiaPanoramica": {
                // client, project, description, date, device, lat, lon, alt, login, project, photo
                JSONObject proyecto = proyectoDelCliente(idCliente, p.getString(9));
                if (proyecto == null)
                    return fallo("Proyecto inexistente");
                return guardarFoto("tblAsignFotoProyectos", ubicacion(p, 5), "P" + p.getString(9), proyecto, p.getString(2), p.optString(10));
            }
            case "ApiAppMovil.GuardarFotografiaActividadAvance": {
                // project, activity, company, 0, description, date, device, lat, lon, alt, login, file name, photo
                JSONObject actividad = actividadDelCliente(idCliente, p.getString(0), p.getString(1));
                if (actividad == null)
                    return fallo("Actividad inexistente");
                return guardarFoto("tblAsignFotosActividades", ubicacion(p, 7).put("IdActividad", actividad.getInt("IdActividad")),
                        "A" + p.getString(1), actividad, p.getString(4), p.optString(12));
            }
            case "ApiAppMovil.ConsultarBitacora_X_Idioma": {
                // date dd/MM/yyyy, client, project, language
                String[] dma = p.getString(0).split("/");
                JSONArray bitacoras = new JSONArray();
                JSONObject bitacora = bitacora(idCliente, p.getString(2), dma[2] + "-" + dma[1] + "-" + dma[0], false);
                if (bitacora != null)
                    bitacoras.put(bitacora);
                return new JSONObject().put("ack", true).put("parametros", new JSONObject().put("tblBitacoras", bitacoras));
            }
            case "ApiAppMovil.ActualizarBitacora": {
                // project, client, login, text, date yyyy-MM-dd
                JSONObject bitacora = bitacora(idCliente, p.getString(0), p.getString(4), true);
                if (bitacora == null)
                    return fallo("Proyecto inexistente");
                bitacora.put("TextoBitacora", p.getString(3));
                return exito("tblBitacoras", bitacora);
            }
            default:
                return fallo("Método desconocido: " + metodo);
        }
    }

    /**
     * Adds progress: a quantity, or for a project of TipoGestion 2 a fraction of the whole activity;
     * more than what is pending is refused.
     */
    private JSONObject crearAvance(int idCliente, JSONArray p) throws JSONException {
        // client, project, activity, amount, comment, login, device, water samples
        JSONObject actividad = actividadDelCliente(idCliente, p.getString(1), p.getString(2));
        if (actividad == null)
            return fallo("Actividad inexistente");
        double avance = Double.parseDouble(p.getString(3));
        double contratada = actividad.getDouble("CantidadContratada");
        double ejecutada = actividad.getDouble("CantidadEjecutada");
        if (proyectoDelCliente(idCliente, p.getString(1)).getInt("TipoGestion") == 2)
            avance = avance * contratada;
        if (avance <= 0 || ejecutada + avance > contratada + 1e-9)
            return fallo("El avance supera lo pendiente");
        actividad.put("CantidadEjecutada", ejecutada + avance);
        actividad.put("PorcentajeAvance", (ejecutada + avance) / contratada);
        actividad.put("FechaActualizacion", new SimpleDateFormat("dd/MM/yyyy hh:mm:ss", Locale.US).format(new Date()));
        return exito("tblAvance", actividad);
    }

    private JSONObject guardarFoto(String tabla, JSONObject fila, String prefijo, JSONObject duenio, String descripcion, String datosBase64) throws JSONException {
        if (datosBase64.isEmpty() || datosBase64.equals("null"))
            return fallo("La fotografía no trae datos");
        int idFoto = 1;
        for (String t : new String[]{"tblAsignFotoProyectos", "tblAsignFotosActividades"})
            for (int i = 0; i < datos.getJSONArray(t).length(); i++)
                idFoto = Math.max(idFoto, datos.getJSONArray(t).getJSONObject(i).getInt("IdFoto") + 1);
        String nombre = prefijo + "_" + idFoto + ".jpg";
        fila.put("IdCliente", duenio.getInt("IdCliente")).put("IdProyecto", duenio.getInt("IdProyecto"))
                .put("IdFoto", idFoto).put("NombreFoto", nombre).put("Descripcion", descripcion);
        datos.getJSONArray(tabla).put(fila);
        datos.getJSONArray("fotos").put(new JSONObject().put("NombreFoto", nombre).put("IdCliente", duenio.getInt("IdCliente"))
                .put("IdProyecto", duenio.getInt("IdProyecto")).put("Datos", datosBase64));
        return exito(tabla, fila);
    }

    private static JSONObject ubicacion(JSONArray p, int latitud) throws JSONException {
        return new JSONObject().put("Latitud", p.getDouble(latitud)).put("Longitud", p.getDouble(latitud + 1)).put("Altitud", p.getDouble(latitud + 2));
    }

    /** The log of the project for the day; with crear, a new one numbered after the project's last. */
    private JSONObject bitacora(int idCliente, String idProyecto, String fecha, boolean crear) throws JSONException {
        if (proyectoDelCliente(idCliente, idProyecto) == null)
            return null;
        JSONArray bitacoras = datos.getJSONArray("tblBitacoras");
        int numero = 1;
        for (int i = 0; i < bitacoras.length(); i++) {
            JSONObject b = bitacoras.getJSONObject(i);
            if (b.getString("IdProyecto").equals(idProyecto)) {
                if (b.getString("Fecha").equals(fecha))
                    return b;
                numero = Math.max(numero, b.getInt("NoBitacora") + 1);
            }
        }
        if (!crear)
            return null;
        JSONObject nueva = new JSONObject().put("IdProyecto", Integer.parseInt(idProyecto)).put("Fecha", fecha).put("NoBitacora", numero).put("TextoBitacora", "");
        bitacoras.put(nueva);
        return nueva;
    }

    private JSONObject proyectoDelCliente(int idCliente, String idProyecto) throws JSONException {
        JSONObject proyecto = buscar("tblProyectos", "IdProyecto", idProyecto);
        return proyecto != null && proyecto.getInt("IdCliente") == idCliente ? proyecto : null;
    }

    private JSONObject actividadDelCliente(int idCliente, String idProyecto, String idActividad) throws JSONException {
        JSONObject actividad = buscar("tblAsignActProyectos", "IdActividad", idActividad);
        return actividad != null && actividad.getInt("IdCliente") == idCliente && actividad.getString("IdProyecto").equals(idProyecto) ? actividad : null;
    }

    private JSONObject buscar(String tabla, String campo, String valor) throws JSONException {
        JSONArray filas = filtrar(tabla, campo, valor);
        return filas.length() > 0 ? filas.getJSONObject(0) : null;
    }

    private JSONArray filtrar(String tabla, String campo, String valor) throws JSONException {
        JSONArray filas = datos.getJSONArray(tabla);
        JSONArray resultado = new JSONArray();
        for (int i = 0; i < filas.length(); i++)
            if (filas.getJSONObject(i).getString(campo).equals(valor))
                resultado.put(filas.getJSONObject(i));
        return resultado;
    }

    private static JSONObject exito(String tabla, JSONObject fila) throws JSONException {
        return new JSONObject().put("ack", true).put("parametros", new JSONObject().put(tabla, new JSONArray().put(fila)));
    }

    private static JSONObject fallo(String motivo) {
        try {
            return new JSONObject().put("ack", false).put("motivoFallo", motivo);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] leer(InputStream entrada) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] bloque = new byte[8192];
        for (int n; (n = entrada.read(bloque)) > 0; )
            bytes.write(bloque, 0, n);
        return bytes.toByteArray();
    }

    private static void responder(HttpExchange intercambio, int codigo, String tipo, byte[] cuerpo) throws java.io.IOException {
        intercambio.getResponseHeaders().set("Content-Type", tipo);
        intercambio.sendResponseHeaders(codigo, cuerpo.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(cuerpo);
        }
    }
}
