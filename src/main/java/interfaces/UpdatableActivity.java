package interfaces;

/**
 * Lets callers ask for a data refresh without knowing the concrete class.
 */
public interface UpdatableActivity {
	
	/**
	 * Actualiza los datos de la actividad
	 */
	void updateData();
}
