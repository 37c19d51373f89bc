/*
 * Builds and shows a non-cancelable alert titled "Aviso" whose text joins the place, the message
 * and the exception's own message; it closes only through its single button.
 */
package exceptionHandling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogoError {
	private Context context;
	
	public DialogoError(Context c) {
		context = c;
	}
	
	public void show(String lugar, String mensaje, Exception ex){
		
		// ex must be non-null; when its getMessage() is null, the text ends in "null".
		String exMensaje = "ERROR en " + lugar + ": " + mensaje + ". " + ex.getMessage();
		
		AlertDialog.Builder  dialog = new AlertDialog.Builder (context);
		dialog.setTitle("Aviso");
		dialog.setMessage(exMensaje)
				.setCancelable(false)
				.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
					}
				});
		AlertDialog alert = dialog.create();
        alert.show();
	
	}
}
