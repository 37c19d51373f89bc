package models;

/**
 * Una fotografía guardada en el dispositivo, identificada por su ruta.
 */
public class Fotografia {
    private String rutaFoto;

    public String getRutaFoto() {
        return rutaFoto;
    }
}
