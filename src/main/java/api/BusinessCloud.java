/*
 * Sends JSON requests by POST to one REST URL and reports how usable the network and that server
 * are. sendRequestWSL(PeticionWSL) turns the request into text with toPOST() and passes it to the
 * String overload, which writes it, reads the whole reply and wraps it in a RespuestaWSL. Both
 * overloads return null when the device is offline or a step fails, after logging through
 * ManejoErrores. obtenerEstadoConexion grades the link by timing three connections, and
 * getProjects fetches initialization data and caches four JSON arrays in SharedPreferences.
 */
package api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.jaldenix.elephant.R;

import exceptionHandling.ManejoErrores;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Utilitarios;

/**
 * Client for the single REST endpoint in apiUrl, the setting R.string.url_api_rest. Every request is a JSON POST to that URL, and the
 * Context is used for connectivity checks, error logging and SharedPreferences.
 */
public class BusinessCloud {

  /**
   * Read once in the constructor, so a changed setting takes effect only in a new instance.
   */
  private String apiUrl;
  private Context context;


  public BusinessCloud(Context context) {
    this.context = context;
    apiUrl = context.getString(R.string.url_api_rest);
  }

  /**
   * @param peticion PeticionWSL
   * @return RespuestaWSL
   */
  public RespuestaWSL sendRequestWSL(PeticionWSL peticion) throws Exception {
    // Stays null when isConnectionAvailable() is false or anything throws, so callers must check
    // for null even though no exception escapes the catch.
    RespuestaWSL rta= null;
    try {
      boolean hayConexionAInternet= isConnectionAvailable();
      if (hayConexionAInternet) {
        rta= sendRequestWSL(peticion.toPOST());
      }
    } catch (Exception ex) {
      ManejoErrores.registrarError(context, ex, BusinessCloud.class.getSimpleName(), "sendRequestWSL", peticion, null);
    }
    return rta;
  }

  /**
   * @param peticionJSON String
   * @return RespuestaWSL
   */
  public RespuestaWSL sendRequestWSL(String peticionJSON) throws Exception {
    RespuestaWSL rta= null;
    try {
      boolean hayConexionAInternet= isConnectionAvailable();
      if (hayConexionAInternet) {
        HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl).openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestMethod("POST");

        //escribir los datos
        byte[] jsonDataBytes= peticionJSON.getBytes("utf-8");
        OutputStream os= connection.getOutputStream();
        os.write(jsonDataBytes);
        os.close();

        //Recibir los datos en un objeto data
        BufferedReader br= new BufferedReader(new InputStreamReader(connection.getInputStream()));
        StringBuilder responseStrBuilder= new StringBuilder();
        String inputStr;
        // readLine() drops line breaks, so a reply of several lines is joined into one; JSON text
        // still parses the same.
        while ((inputStr = br.readLine()) != null) {
          responseStrBuilder.append(inputStr);
        }
        String strResponse= responseStrBuilder.toString();
        br.close();
        connection.disconnect();
        rta = new RespuestaWSL(strResponse);
      }
    } catch (Exception ex) {
      ManejoErrores.registrarError(context, ex, BusinessCloud.class.getSimpleName(), "sendRequestWSL",null, null);
    }
    return rta;
  }

  /**
   * True only when an active network exists and reports itself connected, which says nothing about
   * whether apiUrl answers. Any exception, such as a missing connectivity service, gives false.
   */
  public boolean isConnectionAvailable() {
    NetworkInfo netInfo = null;
    boolean rta = false;
    try {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      netInfo = cm.getActiveNetworkInfo();
      rta = netInfo != null && netInfo.isConnected();
    } catch (Exception ex) {
    }

    return rta;
  }

  /**
   * Uses the passed Context rather than the field for the connectivity check. Returns true only
   * for HTTP 200 from apiUrl within the 1000 ms connect timeout, and no read timeout is set.
   */
  boolean IsServerReachable(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    HttpURLConnection connection;
    boolean rta = false;
    if (netInfo != null && netInfo.isConnected()) {
      try {
        connection = (HttpURLConnection) new URL(apiUrl).openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(1000);
        connection.connect();
        rta = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        connection.disconnect();
      } catch (Exception ex) {
        rta = false;
      }
    }
    return rta;
  }

  /**
   * Determinar el estado de la conexion
   *
   * @return EstadoConexion
   */
  public EstadoConexion obtenerEstadoConexion() {
    if (!isConnectionAvailable())
      return EstadoConexion.Desconectado;

    HttpURLConnection connection;
    byte[] jsonDataBytes;
    long conStartTime = 0;
    float recorridoTime = 0;
    boolean okConnection = false;
    int iteracionesConexion = 0;
    try {
      connection = (HttpURLConnection) new URL(apiUrl).openConnection();
      connection.setDoOutput(true);
      connection.setDoInput(true);
      connection.setRequestMethod("GET");

      connection.setConnectTimeout(1000);
      // carga de prueba de 3000 caracteres
      String strToTest = "";
      for (int i = 0; i < 3000; i++) {
        strToTest = strToTest + "a";
      }
      jsonDataBytes = strToTest.getBytes("utf-8");

      OutputStream os = connection.getOutputStream();
      os.write(jsonDataBytes);
      os.close();

      // tiempo promedio de respuesta en milisegundos
      conStartTime = System.currentTimeMillis();
      // iteracionesConexion counts only the loop passes that finished, so it is the divisor below.
      // okConnection reflects only the last pass. A connection answers once, so each pass after
      // the first opens its own.
      for (int i = 0; i < 3; i++, iteracionesConexion++) {
        if (i > 0) {
          connection = (HttpURLConnection) new URL(apiUrl).openConnection();
          connection.setConnectTimeout(1000);
        }
        connection.connect();
        okConnection = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        connection.disconnect();
      }
      // Average milliseconds per pass: for example, 3 passes taking 450 ms in total give 150.0,
      // and 240 ms in total give 80.0.
      recorridoTime = (System.currentTimeMillis() - conStartTime) / (float) iteracionesConexion;
    } catch (Exception ex) {
      // If anything throws, recorridoTime stays 0 and okConnection keeps the value from the last
      // completed pass, or false when none finished, so the result below then depends only on that
      // flag.
      Log.e("Error", String.valueOf(ex.getMessage()));
    }
    Log.i("recordedTime", String.valueOf(recorridoTime));
    // A last pass without HTTP 200 gives SinConexionAlServidor. Otherwise an average above 100 ms
    // gives ConexionLenta, so 150.0 from the example is slow and 80.0 is BuenaConexion; exactly
    // 100.0 still counts as good.
    return !okConnection ? EstadoConexion.SinConexionAlServidor : recorridoTime > 100 ? EstadoConexion.ConexionLenta : EstadoConexion.BuenaConexion;
  }

  public enum EstadoConexion {
    Desconectado,
    SinConexionAlServidor,
    ConexionLenta,
    BuenaConexion
  }

  /**
   * Returns true only when the server reports success and all four arrays were cached. No
   * connection, a failed or null reply, or a missing key all give false, with the exception
   * printed.
   */
  public boolean getProjects(String login, String pass){
    ArrayList<Object> parametros = new ArrayList<>();
    parametros.add(login);
    PeticionWSL peticion = Utilitarios.ObtenerPeticionWSL_EjecutarMetodo(context, login, pass, parametros, "ApiAppMovil", "ObtenerDatosInicializacionBDApp");
    boolean exito=false;
    try {
      boolean hayConexionAInternet= isConnectionAvailable();
      if (hayConexionAInternet) {
        RespuestaWSL rta= sendRequestWSL(peticion);
        if (rta.getEjecutadoSinError()){
          String jsonStr = rta.getRespuestaFormatoJSON();
          JSONObject jObjectParametros = new JSONObject(jsonStr);
          // Expects {"parametros": {...}} holding the four arrays below. All four are fetched
          // before the first write, so a missing or non-array key throws and leaves every cached
          // array as it was.
          JSONObject jsonObject = jObjectParametros.getJSONObject("parametros");
          /* ESTE ES EL ENCABEZADO DEL PROYECTO*/
          JSONArray jArrayProjects = jsonObject.getJSONArray("tblProyectos");
          /* ESTOS SON LOS IDS DE LAS IMAGENES*/
          JSONArray jArrayProjectImages = jsonObject.getJSONArray("tblAsignFotoProyectos");
          /*ESTOS SON LOS IDS DE LAS ACTIVIDADES, GRUPOS DE ACT Y PREDETERMINADOS*/
          JSONArray jArrayProjectActs = jsonObject.getJSONArray("tblAsignActProyectos");
          /* ESTAS SON LAS IMAGENES DE LAS ACTIVIDADES*/
          JSONArray jArrayActImages = jsonObject.getJSONArray("tblAsignFotosActividades");

          /*VOY A CONVERTIR LOS DATOS DE REGRESO EN STRING PARA GUARDAR EN SHAREDPREFERENCES*/
          context.getSharedPreferences("tblProyectos", Context.MODE_PRIVATE).edit()
                  .putString("tblProyectos", jArrayProjects.toString()).apply();
          // Each array goes to a preferences file named like its key, under that same key. apply()
          // saves on disk in the background but updates the in-memory values at once.
          context.getSharedPreferences("tblAsignFotoProyectos", Context.MODE_PRIVATE).edit()
                  .putString("tblAsignFotoProyectos", jArrayProjectImages.toString()).apply();
          context.getSharedPreferences("tblAsignActProyectos", Context.MODE_PRIVATE).edit()
                  .putString("tblAsignActProyectos", jArrayProjectActs.toString()).apply();
          context.getSharedPreferences("tblAsignFotosActividades", Context.MODE_PRIVATE).edit()
                  .putString("tblAsignFotosActividades", jArrayActImages.toString()).apply();

          exito = true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return exito;
  }
}
