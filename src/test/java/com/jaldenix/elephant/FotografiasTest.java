package com.jaldenix.elephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import support.MyCustomDialog;

/** Project and activity photos sent with their comment and location. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FotografiasTest extends ConServidor {

    @Before
    public void almacenamientoExterno() throws Exception {
        // As on a phone, the public Pictures folder lies in external storage (FileProvider's root);
        // FileProvider caches that root in a static field, and each test has its own folder.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // sCache is private and static, so only reflection reaches it; left filled, a test would
        // get URIs resolved against the root cached while an earlier test ran, in another folder.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        Robolectric.setupContentProvider(Galeria.class, MediaStore.AUTHORITY);
    }

    /**
     * Fills a 640 x 480 bitmap with one color, writes it as a JPEG at quality 90 and closes the
     * stream, so the file or content stream is complete before the screen reads it.
     */
    private static void jpeg(OutputStream salida, int color) throws Exception {
        Bitmap imagen = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        imagen.eraseColor(color);
        imagen.compress(Bitmap.CompressFormat.JPEG, 90, salida);
        salida.close();
    }

    /** The gallery's media provider: whatever is picked is the file at ruta. */
    public static class Galeria extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; elegirDeLaGaleria sets it
         * before each pick.
         */
        static String ruta;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI and selection and returns one row holding ruta; MatrixCursor rejects a
         * row whose length differs from the column count, so this only serves a query for exactly
         * one column.
         */
        @Override public Cursor query(Uri uri, String[] columnas, String seleccion, String[] argumentos, String orden) {
            MatrixCursor cursor = new MatrixCursor(columnas);
            cursor.addRow(new Object[]{ruta});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes are not needed by the screens under test, so they do nothing and report nothing
         * changed.
         */
        @Override public Uri insert(Uri uri, ContentValues valores) { return null; }
        @Override public int delete(Uri uri, String seleccion, String[] argumentos) { return 0; }
        @Override public int update(Uri uri, ContentValues valores, String seleccion, String[] argumentos) { return 0; }
    }

    /** Plays the gallery: the picked image is a file, found through the media provider's cursor. */
    private void elegirDeLaGaleria(Activity pantalla) throws Exception {
        // The public Pictures folder is inside the external storage that the @Before set, so the
        // file is reachable there.
        File archivo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "galeria.jpg");
        archivo.getParentFile().mkdirs();
        jpeg(new FileOutputStream(archivo), Color.RED);
        // Galeria ignores the URI it is asked about, so any media URI leads to ruta.
        Uri uri = Uri.parse("content://media/external/images/media/7");
        Galeria.ruta = archivo.getAbsolutePath();
        // Tapping the image opens MyCustomDialog, whose static views the test then taps directly.
        pantalla.findViewById(R.id.imgAddImage).performClick();
        MyCustomDialog.tvChooseImageDialogChoosePhoto.performClick();
        // getNextStartedActivityForResult removes the intent it returns, so a later call only sees
        // newer starts.
        Intent elegir = shadowOf(pantalla).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, elegir.getAction());
        // Delivers the result the gallery would send: RESULT_OK with the picked URI as data, under
        // the screen's own request code.
        shadowOf(pantalla).receiveResult(elegir, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * A loaded photo counts only if the drawable is a BitmapDrawable; anything else reads as not
     * loaded yet.
     */
    private static boolean conImagen(View vista) {
        return ((ImageView) vista).getDrawable() instanceof BitmapDrawable;
    }

    /** The picked photo's 200 x 200 miniature stands in place of the placeholder. */
    private static boolean fotoElegida(Activity pantalla) {
        // The source JPEG is 640 pixels wide, so a width of 200 shows the screen scaled it; a
        // drawable that is not a BitmapDrawable throws ClassCastException here instead of
        // returning false.
        return ((BitmapDrawable) ((ImageView) pantalla.findViewById(R.id.imgAddImage)).getDrawable()).getBitmap().getWidth() == 200;
    }

    /** The device's GPS, as the screen's LocationManager sees it. */
    private static ShadowLocationManager gps(Activity pantalla) {
        // simulateLocation and setProviderEnabled on this shadow reach the listeners the screen
        // registered with its LocationManager.
        return shadowOf((LocationManager) pantalla.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Fixed values make the formatted label exact: 14.6349 prints as 14.634900 with six decimals,
     * and 1500 prints as 1500.0.
     */
    private static Location ubicacion() {
        Location ubicacion = new Location("gps");
        ubicacion.setLatitude(14.6349);
        ubicacion.setLongitude(-90.5069);
        ubicacion.setAltitude(1500);
        return ubicacion;
    }

    /** Plays the camera while the system recreates the screen, which then gets the photo back. */
    private static <T extends LocationActivity> T fotoTrasRecrear(ActivityController<T> pantalla) throws Exception {
        // Registering a resolver for ACTION_IMAGE_CAPTURE makes the package manager report a
        // camera app; that package and class are never launched.
        ResolveInfo camara = new ResolveInfo();
        camara.activityInfo = new ActivityInfo();
        camara.activityInfo.packageName = "com.ejemplo.camara";
        camara.activityInfo.name = "Camara";
        shadowOf(pantalla.get().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camara);
        // The choose-image dialog must already be open, so each caller taps imgAddImage first.
        MyCustomDialog.tvChooseImageDialogTakePhoto.performClick();
        ShadowActivity.IntentForResult tomar = shadowOf(pantalla.get()).getNextStartedActivityForResult();
        // Acts as the camera by writing a blue JPEG to the URI the screen put in EXTRA_OUTPUT.
        jpeg(pantalla.get().getContentResolver().openOutputStream((Uri) tomar.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), Color.BLUE);
        // recreate destroys the activity and builds a new one, as when the system reclaims it
        // behind the camera; the result carries no data, so the new instance must find the photo
        // from what it kept across recreation.
        T foto = pantalla.recreate().get();
        foto.onActivityResult(tomar.requestCode, Activity.RESULT_OK, null);
        assertTrue(fotoElegida(foto));
        return foto;
    }

    /**
     * The server appends rows, so the last one is the newest; an empty array throws JSONException.
     */
    private static JSONObject ultima(JSONArray tabla) throws Exception {
        return tabla.getJSONObject(tabla.length() - 1);
    }

    @Test
    public void unaFotoDelProyectoSeEnviaConComentarioYUbicacion() throws Exception {
        // The test expects the selected project to open with three saved photos and its title.
        IngresoFotoPanoActivity foto = fotoDelProyecto(proyectosCargados());
        RecyclerView guardadas = foto.findViewById(R.id.rvProjectPhotosIngreso);
        assertEquals(3, guardadas.getAdapter().getItemCount());
        assertEquals("Puente Río Claro", ((TextView) foto.findViewById(R.id.txtTitulo)).getText().toString());

        // With no image picked, sending only warns through the snackbar.
        foto.findViewById(R.id.btnSendNewImage).performClick();
        esperar(() -> snackbar(foto).equals(ctx.getString(R.string.ingreso_foto_pano_activity_suba_imagen)));

        // The device's GPS fix shows formatted and hides the banner.
        gps(foto).simulateLocation(ubicacion());
        esperar(() -> foto.findViewById(R.id.txtBarraNoUbicacion).getVisibility() == View.GONE);
        // Latitude and longitude show six decimals and altitude is shown as a double in meters.
        assertEquals("Lat: 14.634900, Lon: -90.506900, Alt: 1500.0 m", ((TextView) foto.findViewById(R.id.lblfotografia_GPS)).getText().toString());
        // Started once, with the screen: a single request for updates.
        assertEquals(1, gps(foto).getLocationUpdateListeners().size());

        // This pick must run after the GPS fix, so the sent row carries that location.
        elegirDeLaGaleria(foto);
        assertTrue(fotoElegida(foto));
        ((EditText) foto.findViewById(R.id.etNewImageComment)).setText("Vista norte");
        foto.findViewById(R.id.btnSendNewImage).performClick();
        esperar(() -> snackbar(foto).equals(ctx.getString(R.string.connect_to_send_project_image_async_task_imagen_enviada)));
        JSONObject enviada = ultima(servidor.datos.getJSONArray("tblAsignFotoProyectos"));
        assertEquals(101, enviada.getInt("IdProyecto"));
        assertEquals("Vista norte", enviada.getString("Descripcion"));
        assertEquals(14.6349, enviada.getDouble("Latitud"), 1e-9);
        assertEquals(-90.5069, enviada.getDouble("Longitud"), 1e-9);
        // The saved list grows from three to four; scrolling to index 3 makes the new row bind,
        // and the wait holds until its picture loads.
        assertEquals(4, guardadas.getAdapter().getItemCount());
        guardadas.scrollToPosition(3);
        esperar(() -> guardadas.getChildCount() > 0 && conImagen(guardadas.getChildAt(guardadas.getChildCount() - 1)));

        // Without a network the photo is queued under its project.
        red(false);
        elegirDeLaGaleria(foto);
        foto.findViewById(R.id.btnSendNewImage).performClick();
        // With no network the photo is queued in preferences under the key "101", the project's
        // id.
        esperar(() -> ctx.getSharedPreferences("ProjectImageToBeSend", Context.MODE_PRIVATE).contains("101"));
        // The table still has the length the test expects after its one online send, so the
        // offline photo did not go out.
        assertEquals(6, servidor.datos.getJSONArray("tblAsignFotoProyectos").length());

        // With the GPS turned off there is no location: the banner shows again.
        gps(foto).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        esperar(() -> foto.findViewById(R.id.txtBarraNoUbicacion).getVisibility() == View.VISIBLE);
        // Without a fix the GPS label is emptied, not left with the last position.
        assertEquals("", ((TextView) foto.findViewById(R.id.lblfotografia_GPS)).getText().toString());
    }

    @Test
    public void unaFotoDeActividadSeGuardaBajoEsaActividad() throws Exception {
        SignInActivity signIn = proyectosCargados();
        AgregarFotosProyectoActivity arbol = pulsar(signIn, R.id.reg, AgregarFotosProyectoActivity.class);
        RecyclerView raices = arbol.findViewById(R.id.rvRegisterLevel_1);
        esperar(() -> raices.getChildCount() > 0);
        raices.getChildAt(0).findViewById(R.id.tvRegisterMultiLevelPhotos).performClick();
        // Keeps the controller instead of the activity, because fotoTrasRecrear needs it to
        // recreate the screen.
        ActivityController<RegistrarFotografiasActivity> pantalla = Robolectric.buildActivity(RegistrarFotografiasActivity.class, shadowOf(arbol).getNextStartedActivity()).setup();

        // GPS off: the screen offers its settings or going on without it.
        gps(pantalla.get()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        pantalla.get().findViewById(R.id.imgAddImage).performClick();
        android.support.v7.app.AlertDialog gps = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The negative button of the GPS dialog goes on without location and leads to the
        // choose-image dialog.
        gps.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // The static view is null until the dialog is first built, so the null check comes before
        // isShown.
        esperar(() -> MyCustomDialog.tvChooseImageDialogTakePhoto != null && MyCustomDialog.tvChooseImageDialogTakePhoto.isShown());
        RegistrarFotografiasActivity foto = fotoTrasRecrear(pantalla);

        ((EditText) foto.findViewById(R.id.etNewImageComment)).setText("Zanja abierta");
        foto.findViewById(R.id.btnSendNewImage).performClick();
        esperar(() -> snackbar(foto).equals(ctx.getString(R.string.connect_to_send_task_image_async_task_imagen_enviada)));
        JSONObject enviada = ultima(servidor.datos.getJSONArray("tblAsignFotosActividades"));
        assertEquals(1, enviada.getInt("IdActividad"));
        assertEquals(101, enviada.getInt("IdProyecto"));
        assertEquals(1, enviada.getInt("IdCliente"));
        assertEquals("Zanja abierta", enviada.getString("Descripcion"));
        // The screen's own list holds only the photo just sent.
        assertEquals(1, ((RecyclerView) foto.findViewById(R.id.rvProjectPhotosIngreso)).getAdapter().getItemCount());

        // RegistrarAvanceActivity's photo part, from a leaf, offline first, then sent on resume.
        RecyclerView hijos = raices.getChildAt(0).findViewById(R.id.rvRegisterMultiLevel);
        // Waits for at least two leaves, since the second one is tapped.
        esperar(() -> hijos.getChildCount() > 1);
        hijos.getChildAt(1).findViewById(R.id.btnMultiLevelRegistrarAvance).performClick();
        ActivityController<RegistrarAvanceActivity> pantallaAvance = Robolectric.buildActivity(RegistrarAvanceActivity.class, shadowOf(arbol).getNextStartedActivity()).setup();
        pantallaAvance.get().findViewById(R.id.imgAddImage).performClick();
        RegistrarAvanceActivity avance = fotoTrasRecrear(pantallaAvance);
        // The network goes off after the camera photo, so the gallery photo picked next is the one
        // queued.
        red(false);
        elegirDeLaGaleria(avance);
        avance.findViewById(R.id.btnSendNewImage).performClick();
        esperar(() -> ctx.getSharedPreferences("TaskImageToBeSend", Context.MODE_PRIVATE).getAll().size() == 1);

        red(true);
        // Building MainActivity with the network back sends what was queued; the queue then
        // empties and the last row belongs to activity 12, the leaf.
        Robolectric.buildActivity(MainActivity.class).setup();
        esperar(() -> ctx.getSharedPreferences("TaskImageToBeSend", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(12, ultima(servidor.datos.getJSONArray("tblAsignFotosActividades")).getInt("IdActividad"));

        // A reply that can't be read keeps the photo to be sent later.
        servidorQueSoloDiceOk(0);
        elegirDeLaGaleria(avance);
        avance.findViewById(R.id.btnSendNewImage).performClick();
        esperar(() -> ctx.getSharedPreferences("TaskImageToBeSend", Context.MODE_PRIVATE).getAll().size() == 1);
    }
}
