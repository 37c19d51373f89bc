package api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Petición a la API REST: ejecuta el método de una clase del servidor con las credenciales del
 * usuario y los parámetros en el orden que el método espera.
 */
public class PeticionWSL {
    private String login;
    private String password;
    private String clase;
    private String metodo;
    private ArrayList<Object> parametros;

    public PeticionWSL(String login, String password, String clase, String metodo, ArrayList<Object> parametros) {
        this.login = login;
        this.password = password;
        this.clase = clase;
        this.metodo = metodo;
        this.parametros = parametros;
    }

    /**
     * Cuerpo JSON del POST: {"clase", "metodo", "login", "password", "parametros": [...]}.
     */
    public String toPOST() {
        JSONObject peticion = new JSONObject();
        try {
            peticion.put("clase", clase);
            peticion.put("metodo", metodo);
            peticion.put("login", login);
            peticion.put("password", password);
            peticion.put("parametros", new JSONArray(parametros));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return peticion.toString();
    }
}
