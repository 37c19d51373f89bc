/*
 * Lets the user attach a photo to one activity of a client's project, either taken with the camera
 * or picked from the gallery, and send it with a comment and the last known location. A camera
 * shot goes to a new file in the photo directory, and its path lives in mPhotoPath across
 * recreation. A gallery pick is only decoded and marked with a sentinel path, and it is copied
 * into that directory when sent. Each bitmap is re-encoded as JPEG, scaled so its longer side is
 * 1280 pixels and previewed as a thumbnail, then held in bitmapToSend and imagePathToSend for the
 * send button. Photos already stored for the same activity are read from shared preferences as a
 * JSON array and listed in a RecyclerView.
 */
package com.jaldenix.elephant;

import adapters.SimpleItemRecyclerViewAdapter;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import api.ConnectToCheckConnStatus;
import api.ConnectToSendTaskImage;

import exceptionHandling.ManejoErrores;

import interfaces.UpdatableActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import models.AsignFotoProyectoContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import support.MyCustomDialog;

import utils.Utilitarios;

public class RegistrarFotografiasActivity extends LocationActivity implements UpdatableActivity{

    //Controles
    public ImageView imgAddImage;
    EditText etNewImageComment;
    private View coordinatorLayoutView;
    private SimpleItemRecyclerViewAdapter adapterFotos;

    //Variables para poder manejar la cámara
    private final static int REQUEST_TAKE_PHOTO = 1;
    private final static int RESULT_LOAD_IMAGE = 2;
    private String mPhotoPath;
    /**
     * An empty string means nothing is selected, and "DESDE_ARCHIVO_EXISTENTE" marks a gallery
     * bitmap not yet written to disk. Any other value is the camera file's path.
     */
    private String imagePathToSend = "";
    private Bitmap bitmapToSend;
    /**
     * Generated when a photo is chosen. The same name is used for the camera file, the gallery
     * copy and the upload.
     */
    private String imageFileName;
    private Uri contentUri;

    //Variables para la vista
    private String idCliente = "";
    private String idProyecto = "";
    private String idActividad = "";
    /**
     * The adapter is built on this same list, so it is cleared and refilled in place and never
     * replaced.
     */
    private ArrayList<AsignFotoProyectoContent.NewProductsList> listaFotosGuardadas = new ArrayList<>();

    MyCustomDialog myCustomDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera app may outlive this screen: the photo's path and name come back with the state.
        if (savedInstanceState != null) {
            mPhotoPath = savedInstanceState.getString("mPhotoPath");
            imageFileName = savedInstanceState.getString("imageFileName");
        }
        // Thread.setDefaultUncaughtExceptionHandler is process-wide, so uncaught exceptions on
        // every thread go to this handler, not only those from this screen.
        Thread.setDefaultUncaughtExceptionHandler(new ManejoErrores(this));
        setContentView(R.layout.activity_ingreso_foto_pano);

        coordinatorLayoutView = findViewById(R.id.layoutCoordinator);

        idCliente = getIntent().getStringExtra("idCliente");
        idProyecto = getIntent().getStringExtra("idProyecto");
        idActividad = getIntent().getStringExtra("idActividad");
        String tituloProyecto = getIntent().getStringExtra("titulo");

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.registrar_fotografias_activity_titulo));
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ico_back);
        }

        TextView txtTitulo = findViewById(R.id.txtTitulo);
        if(tituloProyecto != null){
            txtTitulo.setText(tituloProyecto);
        }

        etNewImageComment = findViewById(R.id.etNewImageComment);

        configurarEventosDeBotones();
        // The adapter must exist before mostrarFotografiasGuardadas runs, because that method
        // calls notifyDataSetChanged on it.
        adapterFotos = new SimpleItemRecyclerViewAdapter(listaFotosGuardadas, this);
        RecyclerView rvProjectPhotosIngreso = findViewById(R.id.rvProjectPhotosIngreso);
        rvProjectPhotosIngreso.setAdapter(adapterFotos);
        mostrarFotografiasGuardadas();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connectivity is checked again each time the screen becomes visible, including on return
        // from the camera or gallery.
        new ConnectToCheckConnStatus(this, coordinatorLayoutView).execute();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Read back in onCreate, so a camera result that arrives after the activity was recreated
        // still finds its file.
        savedInstanceState.putString("mPhotoPath", mPhotoPath);
        savedInstanceState.putString("imageFileName", imageFileName);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            // After finish() the call still falls through to super, and its return value is
            // returned.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera writes to mPhotoPath through EXTRA_OUTPUT, so data is not needed here. The
        // file is decoded, re-encoded, scaled and then rotated.
        if(requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK){
            try{
                //Se reduce y escala el bitmap con la imagen tomada
                Bitmap takenImage = scaleBitmap(reducirBitmap(BitmapFactory.decodeFile(mPhotoPath)));

                //Ahora se determina la orientación correcta de la imagen
                try {
                    // The orientation is read from the original file, since a decoded Bitmap
                    // carries no EXIF data and the rotation has to be applied by hand.
                    ExifInterface exif = new ExifInterface(mPhotoPath);
                    // UNDEFINED, NORMAL and mirrored orientations match no rotation case and leave
                    // the image as it is.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            takenImage = rotateImage(takenImage, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            takenImage = rotateImage(takenImage, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            takenImage = rotateImage(takenImage, 270);
                            break;
                        case ExifInterface.ORIENTATION_NORMAL:
                            break;
                    }
                } catch (IOException e) {
                    // If the EXIF data cannot be read, the photo is still used, just unrotated.
                    e.printStackTrace();
                }

                bitmapToSend = takenImage;
                imagePathToSend = mPhotoPath;
                mostrarImagenEnMiniatura(takenImage);
            }
            catch (Exception ex){
                // A failure in decoding or scaling is logged and nothing is selected, so the send
                // button keeps warning.
                ManejoErrores.registrarError(this, ex, RegistrarFotografiasActivity.class.getSimpleName(), "onActivityResult", null, null);
            }
        }
        else if(requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            try{
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                if (selectedImage != null) {
                    // The MediaStore DATA column gives the picked image's file path, which is then
                    // reopened as a file below.
                    Cursor cursor = this.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String imgDecodableString;
                        try {
                            imgDecodableString = cursor.getString(columnIndex);
                        } finally {
                            cursor.close();
                        }
                        File recentFile = new File(imgDecodableString);

                        Uri contentUri = null;

                        // Above API level M, meaning Android 7.0 and later, a FileProvider URI
                        // with the authority package name + ".provider" is used. Older versions
                        // use a plain file URI.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
                            contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", recentFile);
                        }
                        else{
                            contentUri = Uri.fromFile(recentFile);
                        }

                        InputStream imageStream = this.getContentResolver().openInputStream(contentUri);
                        Bitmap takenImage = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();
                        takenImage = scaleBitmap(reducirBitmap(takenImage));

                        bitmapToSend = takenImage;
                        imagePathToSend = "DESDE_ARCHIVO_EXISTENTE";
                        // The copy made on sending gets a new name of its own, as a camera photo does.
                        imageFileName = Utilitarios.obtenerNombreNuevoArchivo(idCliente + "_" + idProyecto, idActividad);

                        mostrarImagenEnMiniatura(takenImage);
                    }
                }
            }
            catch(FileNotFoundException fileEx){
                // A picked file that cannot be opened shows an error snackbar and leaves the
                // previous selection untouched.
                Utilitarios.mostrarSnackbarDeError(this,coordinatorLayoutView, getResources().getString(R.string.ingreso_foto_pano_activity_error_abrir_imagen));
            }
            catch (Exception ex){
                ManejoErrores.registrarError(this, ex, RegistrarFotografiasActivity.class.getSimpleName(), "onActivityResult", null, null);
            }
        }
    }

    @Override
    public void updateData() {
        // Resets the form and reloads the stored list, so a photo just saved shows up among the
        // entries for this activity.
        imagePathToSend = "";
        etNewImageComment.setText("");
        imgAddImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ico_add_image, null));
        mostrarFotografiasGuardadas();
    }

    private void configurarEventosDeBotones(){
        imgAddImage = findViewById(R.id.imgAddImage);
        imgAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both storage permissions are required. When they are granted but GPS is off,
                // nothing is opened from here.
                if(utilitariosPermisos.puedeHalarFotoExistente(RegistrarFotografiasActivity.this) && utilitariosPermisos.puedeEscribirArchivo(RegistrarFotografiasActivity.this)){
                    if(utilitariosGPS.isGPSEnabled()) {
                        mostrarDialogoAgregarFoto();
                    }
                }else{
                    Utilitarios.mostrarSnackbarDeError(RegistrarFotografiasActivity.this,coordinatorLayoutView, getResources().getString(R.string.ingreso_foto_pano_activity_sin_permisos_foto));
                    solicitarPermisos();
                }
            }
        });

        Button btnSendNewImage = findViewById(R.id.btnSendNewImage);
        btnSendNewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean procederAGuardar = false;
                String comentario = etNewImageComment.getText().toString();

                // An empty path means no photo was chosen, so only a warning is shown and nothing
                // is uploaded.
                if(!imagePathToSend.equals("")){
                    if(imagePathToSend.equals("DESDE_ARCHIVO_EXISTENTE"))
                    {
                        // A gallery image is copied into the photo directory under a new name.
                        // imagePathToSend is replaced first, so the album entry and the upload
                        // both use the copy, named by imageFileName.
                        String nombreArchivoNuevo = Utilitarios.obtenerDirectorioParaFotos() + "/" + imageFileName;
                        imagePathToSend = nombreArchivoNuevo;
                        procederAGuardar = Utilitarios.savePhotoBitmapToFile(nombreArchivoNuevo, bitmapToSend, false);
                    }
                    else{
                        // The camera file is rewritten in place with the processed, scaled and
                        // rotated bitmap.
                        procederAGuardar = Utilitarios.savePhotoBitmapToFile(imagePathToSend, bitmapToSend, true);
                    }

                    if(procederAGuardar){
                        Utilitarios.addToTouchActiveAlbum(RegistrarFotografiasActivity.this, comentario, imagePathToSend);
                    }

                    // The upload starts whether or not saving succeeded. Arguments are passed in
                    // the order path, comment, project, client, file name and activity.
                    new ConnectToSendTaskImage(RegistrarFotografiasActivity.this, coordinatorLayoutView, RegistrarFotografiasActivity.this, lastLocation, bitmapToSend, true).execute(imagePathToSend, comentario, idProyecto, idCliente, imageFileName, idActividad);
                    // Clears the selection right away, so a second tap on send only warns until a
                    // new photo is picked.
                    inicializarFoto();
                }
                else
                {
                    Utilitarios.mostrarSnackbarDeWarning(RegistrarFotografiasActivity.this,coordinatorLayoutView, getResources().getString(R.string.registrar_avance_activity_alerta_subir_imagen));
                }
            }
        });
    }

    @Override
    public void ejecutarSinHabilitarGPS() {
        mostrarDialogoAgregarFoto();
    }

    private void mostrarDialogoAgregarFoto(){
        Utilitarios.pasarGarbageCollector();

        myCustomDialog = new MyCustomDialog(this);
        myCustomDialog.show();
        MyCustomDialog.tvChooseImageDialogTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // If no camera app can handle the intent, or the directory cannot be made, the
                // dialog just closes and nothing is launched.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                    // The name and path are set before the camera starts, and onSaveInstanceState
                    // keeps them in case this activity is destroyed meanwhile.
                    imageFileName = Utilitarios.obtenerNombreNuevoArchivo(idCliente + "_" + idProyecto, idActividad);
                    File directorioFotos = new File(Utilitarios.obtenerDirectorioParaFotos());

                    if(checkMakeDir(directorioFotos)){
                        File newFile = new File(directorioFotos, imageFileName);
                        mPhotoPath = newFile.getAbsolutePath();

                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
                            contentUri = FileProvider.getUriForFile(RegistrarFotografiasActivity.this, getApplicationContext().getPackageName() + ".provider", newFile);
                        }
                        else{
                            contentUri = Uri.fromFile(newFile);
                        }

                        // Each app that can handle the capture intent gets read and write access
                        // to the URI, so whichever camera the user chooses can write the file.
                        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }

                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                }

                myCustomDialog.dismiss();
            }
        });

        MyCustomDialog.tvChooseImageDialogChoosePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, RESULT_LOAD_IMAGE);
                myCustomDialog.dismiss();
            }
        });
    }

    private void mostrarFotografiasGuardadas(){
        // The preferences file and its key are both named "tblAsignFotosActividades".
        SharedPreferences actividades = getSharedPreferences("tblAsignFotosActividades", MODE_PRIVATE);
        String fotosAsociadasJSON = actividades.getString("tblAsignFotosActividades", "");
        // If nothing is stored, the list is neither cleared nor refreshed and keeps whatever it
        // held before.
        if(!fotosAsociadasJSON.equals("")) {
            listaFotosGuardadas.clear();
            try {
                // If parsing fails partway, the entries added so far stay and are still shown.
                JSONArray actividadesFotos = new JSONArray(fotosAsociadasJSON);
                for (int i = 0; i < actividadesFotos.length(); i++) {
                    JSONObject foto = actividadesFotos.getJSONObject(i);
                    // createItem receives the index in the full array, not the position in the
                    // filtered list. For example, if only entries 0 and 3 match, they are created
                    // with 0 and 3.
                    if(foto.getString("IdActividad").equals(idActividad))
                        listaFotosGuardadas.add(AsignFotoProyectoContent.createItem(i, foto));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            adapterFotos.notifyDataSetChanged();
        }
    }

    /**
     * Rotates about the origin, and createBitmap fits the result to the rotated bounds. At 90 or
     * 270 degrees, 1280x960 becomes 960x1280. If creating the bitmap throws, null is returned
     * instead of source.
     */
    public Bitmap rotateImage(Bitmap source, float angle) {
        Bitmap retVal;

        Bitmap rotatedBitmap = null;
        try{
            Matrix matrix = new Matrix();

            matrix.postRotate(angle);

            rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
        catch(Exception ex){
            ex.printStackTrace();
            return null;
        }

        if(rotatedBitmap != null)
            retVal = rotatedBitmap;
        else
            retVal = source;

        return retVal;
    }

    /**
     * The input is recycled, so callers must not touch it afterwards. The result is a fresh bitmap
     * with the same dimensions, decoded from JPEG at quality 80.
     */
    private Bitmap reducirBitmap(Bitmap takenImage){
        //Se comprime el bitmap a JPEG, se libera el original con recycle()
        //y se llama al Garbage Collector antes de decodificarlo de nuevo
        Utilitarios.pasarGarbageCollector();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        takenImage.compress(Bitmap.CompressFormat.JPEG,80,stream);
        takenImage.recycle();
        Utilitarios.pasarGarbageCollector();
        byte[] bytesJpeg = stream.toByteArray();
        stream.reset();
        Utilitarios.pasarGarbageCollector();

        return BitmapFactory.decodeStream(new ByteArrayInputStream(bytesJpeg));
    }

    private Bitmap scaleBitmap(Bitmap input){
        // The longer side is set to 1280 and the other side keeps the ratio, truncated. For
        // 4000x3000 the ratio is 3.125, giving 1280x960, and 3000x4000 gives 960x1280. Smaller
        // images are enlarged: 640x480 has ratio 0.5 and gives 1280x960. A square gives 1280x1280.
        int ladoMayor = 1280;

        int width = input.getWidth();
        int height = input.getHeight();

        int newWidth = ladoMayor;
        int newHeight = ladoMayor;

        if(width > height){
            float ratio = ((float)width/ladoMayor);
            newHeight = (int)(height/ratio);
        }
        else if(height > width){
            float ratio = ((float)height/ladoMayor);
            newWidth = (int)(width/ratio);
        }

        return Bitmap.createScaledBitmap(input, newWidth, newHeight, true);
    }

    /**
     * Returns true if the directory already existed or mkdirs created it.
     */
    private boolean checkMakeDir(File path){
        boolean existe;

        existe = path.exists();

        if(!existe)
        {
            existe = path.mkdirs();
        }

        return existe;
    }

    private void mostrarImagenEnMiniatura(Bitmap miniatura){
        int miniDimension = 200;

        // The thumbnail is always squashed to 200x200, whatever the aspect ratio.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(miniatura, miniDimension, miniDimension, true);

        if(scaledBitmap != null)
            imgAddImage.setImageBitmap(scaledBitmap);
    }

    /**
     * Only the picker image and the path are reset. The comment and bitmapToSend are kept until
     * updateData.
     */
    private void inicializarFoto(){
        imgAddImage.setImageResource(R.drawable.ico_add_image);
        imagePathToSend = "";
    }

    @Override
    protected void solicitarPermisos(){
        ArrayList<String> solicitarLista = new ArrayList<>();

        if(!utilitariosPermisos.puedeLocalizarGeograficamente(this)){
            solicitarLista.add(Manifest.permission.ACCESS_FINE_LOCATION);
            TextView txtBarraNoUbicacion = findViewById(R.id.txtBarraNoUbicacion);
            txtBarraNoUbicacion.setText(getString(R.string.ingreso_foto_pano_activity_sin_permisos_gps));
        }
        if(!utilitariosPermisos.puedeHalarFotoExistente(this)){
            solicitarLista.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if(!utilitariosPermisos.puedeEscribirArchivo(this)){
            solicitarLista.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (solicitarLista.size() > 0){
            ActivityCompat.requestPermissions(this, solicitarLista.toArray(new String[]{}), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(grantResults.length > 0){
            boolean seNegoAlgunPermiso = false;
            boolean noConcedioPermisosArchivos = false;
            // The loop stops after the first denied entry, so later entries are not examined. If
            // location is denied first, a later read-storage denial shows no warning.
            for(int i = 0; !seNegoAlgunPermiso && i < grantResults.length; i++){
                seNegoAlgunPermiso = grantResults[i] == PackageManager.PERMISSION_DENIED;
                if(permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_DENIED)
                    noConcedioPermisosArchivos = true;
                // A granted fine-location permission is passed on right away, even while other
                // permissions are still being examined.
                if(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    seConcedioPermisoGPS();
            }

            if(noConcedioPermisosArchivos){
                Utilitarios.mostrarSnackbarDeWarning(this,coordinatorLayoutView, getResources().getString(R.string.ingreso_foto_pano_activity_no_dio_permiso_archivos));
            }
        }
    }
}
