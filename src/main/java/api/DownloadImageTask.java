/*
 * Downloads one image from a URL on a background thread and shows it in the given ImageView.
 */
package api;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import utils.Utilitarios;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

  //region Attributes
    private ImageView imageView;
  //endregion

  //region ______________CONSTRUCTORES_______________
    public DownloadImageTask(ImageView imageView) {
        this.imageView = imageView;
    }
  //endregion

  //region ______________ASYNCTASK_______________
    @Override
    protected Bitmap doInBackground(String... urls) {
        String urlDisplay = urls[0];
        Bitmap imagen = null;

        try {

            Utilitarios.pasarGarbageCollector();
            InputStream in = new URL(urlDisplay).openStream();
            imagen = BitmapFactory.decodeStream(in);
            in.close();
        }
        catch (Exception e) {

        }

        // Null when the URL cannot be opened or read, or when BitmapFactory cannot decode the
        // stream; exceptions are swallowed, and onPostExecute then leaves the ImageView unchanged.
        return imagen;
    }

    @Override
    @SuppressLint("NewApi")
    protected void onPostExecute(Bitmap resultado) {

        if(resultado != null) {
            imageView.setImageBitmap(resultado);
            Utilitarios.pasarGarbageCollector();
        }
    }
  //endregion
}
