/*
 * Runs one PoliticaUnaSesionPorUsuario call off the main thread and shows a non-cancellable
 * progress dialog from onPreExecute until onPostExecute. The policy object must be set, with its
 * call already chosen, before execute; the dialog's text and context are taken from it.
 * doInBackground either skips the call, when the connection is not good and the policy forbids
 * running without one, or calls ejecutarMetodo. Results are left on the policy object for the
 * caller to read, and onPostExecute only hides the dialog.
 */
package session;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import api.BusinessCloud;

import exceptionHandling.ManejoErrores;

public class PoliticaUnaSesionPorUsuario_AsyncTask extends AsyncTask<Void, Void, Boolean> {
    private PoliticaUnaSesionPorUsuario politicaUnaSesionPorUsuario;
    private ProgressDialog progressDialog;

    public void setPoliticaUnaSesionPorUsuario(PoliticaUnaSesionPorUsuario politicaUnaSesionPorUsuario) {
        this.politicaUnaSesionPorUsuario = politicaUnaSesionPorUsuario;
    }

    protected PoliticaUnaSesionPorUsuario getPoliticaUnaSesionPorUsuario() {
        return this.politicaUnaSesionPorUsuario;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            // If the dialog cannot be built or shown, the error is logged and the task continues
            // without a dialog.
            progressDialog = new ProgressDialog(this.getPoliticaUnaSesionPorUsuario().getContext());
            progressDialog.setMessage(getPoliticaUnaSesionPorUsuario().getMensajeDialogoProgreso());
            progressDialog.setCanceledOnTouchOutside(false);
            // Back and outside touches cannot close it, so only hideProgressDialog removes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception ex) {
            ManejoErrores.registrarError(this.getPoliticaUnaSesionPorUsuario().getContext(), ex, PoliticaUnaSesionPorUsuario_AsyncTask.class.getSimpleName(), "onPreExecute", null, null);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean resultado = false;
        try {
            BusinessCloud businessCloud = new BusinessCloud(this.getPoliticaUnaSesionPorUsuario().getContext());

            // With a poor connection and noEjecutarSinBuenaConexion set, the task returns true and
            // marks the session validated without contacting the server. With the flag unset, the
            // call is attempted even on a poor connection.
            if(businessCloud.obtenerEstadoConexion() != BusinessCloud.EstadoConexion.BuenaConexion &&
                    this.getPoliticaUnaSesionPorUsuario().isNoEjecutarSinBuenaConexion()) {

                resultado = true;
                this.getPoliticaUnaSesionPorUsuario().setMetodoEjecutadoExitosamente(true);
                this.getPoliticaUnaSesionPorUsuario().setSesionValidada(true);
            } else {
                resultado = this.getPoliticaUnaSesionPorUsuario().ejecutarMetodo();
            }
        } catch (Exception ex) {
            // resultado stays false here, while the policy's own fields keep whatever was set
            // before the exception.
            ex.printStackTrace();
        }

        return resultado;
    }

    /**
     * result is not used here; overriding classes or the caller read the outcome from the policy
     * object.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        try {
            hideProgressDialog();
        } catch (Exception ex) {
            ManejoErrores.registrarError(this.getPoliticaUnaSesionPorUsuario().getContext(), ex, PoliticaUnaSesionPorUsuario_AsyncTask.class.getSimpleName(), "onPostExecute", null, null);
        }
    }

    protected final void hideProgressDialog() {
        try {
            // The null check covers an onPreExecute that failed before the dialog existed.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

        } catch (Exception ex) {
            ManejoErrores.registrarError(this.getPoliticaUnaSesionPorUsuario().getContext(), ex, PoliticaUnaSesionPorUsuario_AsyncTask.class.getSimpleName(), "hideProgressDialog", null, null);
        } finally {
            // Clearing the reference makes later calls no-ops.
            progressDialog = null;
        }
    }
}
