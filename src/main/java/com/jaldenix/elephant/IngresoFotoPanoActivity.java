/*
 * Lets the user attach one photo to the selected project, either taken with the camera or picked
 * from the gallery, and then save it locally and upload it with a comment. onCreate reads the
 * project from the intent extras and lists that project's saved photos from shared preferences.
 * Tapping the add image checks storage permissions and opens a dialog that starts the camera or
 * the gallery. onActivityResult re-encodes and scales the result (camera shots are also rotated by
 * EXIF) and keeps it in bitmapToSend and imagePathToSend. The send button writes that bitmap to
 * the photo folder, starts the upload and resets the pending image.
 */
package com.jaldenix.elephant;

import adapters.SimpleItemRecyclerViewAdapter;

import android.Manifest;
import android.content.Context;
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
import api.ConnectToSendProjectImage;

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
import models.Proyecto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import support.MyCustomDialog;

import utils.Utilitarios;

/**
 * coordinatorLayoutView, utilitariosPermisos and lastLocation are not declared here and are
 * inherited through LocationActivity.
 */
public class IngresoFotoPanoActivity extends LocationActivity implements UpdatableActivity {

    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int RESULT_LOAD_IMAGE = 2;

    
    /**
     * The same view is both the button that starts adding a photo and the holder of the 200x200
     * preview of the pending image.
     */
    public ImageView imgAddImage;

    private EditText etNewImageComment;
    private String selectedIdProyecto;
    private String selectedIdCliente;

    /**
     * Absolute path where the camera app is asked to write its photo. onActivityResult decodes and
     * reads EXIF from it.
     */
    private String mPhotoPath;
    /**
     * Generated name shared by the camera file and the gallery copy, and passed as the last upload
     * argument.
     */
    private String imageFileName;

    private Uri contentUri;

    Proyecto proyecto;
    /**
     * Empty means no image is pending. The sentinel below marks a gallery image. Any other value
     * is the camera file path.
     */
    private String imagePathToSend="";
    private Bitmap bitmapToSend;
    /**
     * Owned by the adapter as well, so it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<AsignFotoProyectoContent.NewProductsList> listaFotosGuardadas=new ArrayList<>();
    private SimpleItemRecyclerViewAdapter adapterFotos;
    private static final String IMAGEN_DE_ARCHIVO_EXISTENTE="DESDE_ARCHIVO_EXISTENTE";
    /**
     * Kept as a field so the dialog's click listeners can dismiss it.
     */
    MyCustomDialog myCustomDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera app may outlive this screen: the photo's path and name come back with the state.
        if (savedInstanceState != null) {
            mPhotoPath = savedInstanceState.getString("mPhotoPath");
            imageFileName = savedInstanceState.getString("imageFileName");
        }
        // Installs the process-wide default handler, so uncaught exceptions on any thread go to
        // ManejoErrores.
        Thread.setDefaultUncaughtExceptionHandler(new ManejoErrores(this));
        setContentView(R.layout.activity_ingreso_foto_pano);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.ingreso_foto_pano_activity_titulo));
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ico_back);
        }

        coordinatorLayoutView = findViewById(R.id.layoutCoordinator);

        // Without extras or a project, selectedIdProyecto stays null, and no stored photo matches
        // it in mostrarFotografiasGuardadas.
        if(getIntent().getExtras() != null) {
            proyecto = (Proyecto) getIntent().getExtras().getSerializable("selectedProject");

            if(proyecto != null) {
                selectedIdProyecto = String.valueOf(proyecto.getIdProyecto());
                selectedIdCliente = String.valueOf(proyecto.getIdCliente());
            }
        }

        String titulo = getIntent().getExtras() != null ? getIntent().getExtras().getString("titulo") : null;

        if(titulo != null) {
            TextView titleTextView = findViewById(R.id.txtTitulo);
            titleTextView.setText(titulo);
        }

        etNewImageComment=findViewById(R.id.etNewImageComment);

        RecyclerView recyclerView = findViewById(R.id.rvProjectPhotosIngreso);

        recyclerView.setNestedScrollingEnabled(false);
        adapterFotos = new SimpleItemRecyclerViewAdapter(listaFotosGuardadas, this);
        recyclerView.setAdapter(adapterFotos);
        // The adapter is attached before the list is filled, so the notifyDataSetChanged there
        // refreshes the visible list.
        mostrarFotografiasGuardadas();

        configurarEventosDeBotones();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The connection check runs on every start, including a return from the camera or gallery.
        new ConnectToCheckConnStatus(this,coordinatorLayoutView).execute();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("mPhotoPath", mPhotoPath);
        savedInstanceState.putString("imageFileName", imageFileName);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Home finishes the screen, but the item still goes on to the superclass handler.
        if(id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

            // The camera app writes the full-size photo to mPhotoPath through EXTRA_OUTPUT, so the
            // result intent's data is not read here.
            if (requestCode==REQUEST_TAKE_PHOTO && resultCode == RESULT_OK ) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(mPhotoPath);

                    // Re-encode first, then fit the longer side to 1280. The decoded original is
                    // recycled inside reducirBitmap.
                    Bitmap scaledImage = scaleBitmap(reducirBitmap(bitmap));

                    try{
                        // BitmapFactory does not apply EXIF orientation, so the tag is read from
                        // the original file and the rotation is applied by hand.
                        ExifInterface exif = new ExifInterface(mPhotoPath);
                        // Rotating after scaling swaps width and height for 90 and 270 degrees,
                        // so 1280x960 becomes 960x1280.
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        switch(orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                scaledImage = rotateImage(scaledImage, 180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                scaledImage = rotateImage(scaledImage, 90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                scaledImage = rotateImage(scaledImage, 270);
                                break;
                        }
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                    // Only the in-memory bitmap changes. The path still points at the camera's
                    // file, and that file is overwritten on send.
                    bitmapToSend=scaledImage;
                    imagePathToSend=mPhotoPath;
                    mostrarImagenEnMiniatura(scaledImage);
                   } catch (Exception e) {
                    // Any failure is logged and ends the method, leaving the previous pending
                    // image as it was.
                    ManejoErrores.registrarError(this, e, IngresoFotoPanoActivity.class.getSimpleName(),
                            "onActivityResult", null, null);
                    return;
                }
            }


            //Ingreso de imagen de la galeria
            if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {
                try {

                    Uri selectedImage = data.getData();
                    // The DATA column of the media store gives the file path of the picked image.
                    String[] filePath = { MediaStore.Images.Media.DATA };

                    if (selectedImage == null) {
                        return;
                    }

                    Cursor cursor = getContentResolver().query(selectedImage, filePath, null, null, null);

                    if (cursor == null) {
                        return;
                    }
                    cursor.moveToFirst();

                    String imagePath;
                    try {
                        imagePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
                    } finally {
                        cursor.close();
                    }

                    File imageFile = new File(imagePath);
                    Uri imgUri;

                    // Above API 23 the file is opened through this app's FileProvider authority.
                    // Older releases use a plain file URI.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        imgUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", imageFile);
                    } else {
                        imgUri = Uri.fromFile(imageFile);
                    }

                    InputStream imageStream;
                    Bitmap bitmap;

                    imageStream = getContentResolver().openInputStream(imgUri);
                    bitmap = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();

                    // Unlike the camera branch, no EXIF rotation is applied to gallery images.
                    Bitmap scaledImage = scaleBitmap(reducirBitmap(bitmap));
                    bitmapToSend=scaledImage;
                    // The copy made on sending gets a new name of its own here. The camera path
                    // sets it when the capture starts.
                    imagePathToSend=IngresoFotoPanoActivity.IMAGEN_DE_ARCHIVO_EXISTENTE;
                    imageFileName=Utilitarios.obtenerNombreNuevoArchivo(selectedIdCliente, selectedIdProyecto);
                    mostrarImagenEnMiniatura(scaledImage);

                } catch (FileNotFoundException e) {
                    // An unreadable file only shows a snackbar. Other errors are logged.
                    Utilitarios.mostrarSnackbarDeError(this, coordinatorLayoutView, getResources().getString(R.string.ingreso_foto_pano_activity_error_abrir_imagen));
                } catch (Exception e) {
                    ManejoErrores.registrarError(this, e, IngresoFotoPanoActivity.class.getSimpleName(),
                            "onActivityResult", null, null);
                }
            }
    }

    @Override
    protected void solicitarPermisos() {
        // Collects only the permissions still missing, so the system dialog asks just for those.
        ArrayList<String> permisosNoConcedidos = new ArrayList<>();

        // A missing location permission also changes the text of the no-location bar.
        if (!utilitariosPermisos.puedeLocalizarGeograficamente(this)) {
            permisosNoConcedidos.add(Manifest.permission.ACCESS_FINE_LOCATION);
            ((TextView)findViewById(R.id.txtBarraNoUbicacion)).setText(getString(R.string.ingreso_foto_pano_activity_sin_permisos_gps));
        }
        if (!utilitariosPermisos.puedeHalarFotoExistente(this)) permisosNoConcedidos.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (!utilitariosPermisos.puedeEscribirArchivo(this)) permisosNoConcedidos.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When everything is already granted, no request is made and onRequestPermissionsResult is
        // not triggered by this call.
        if (permisosNoConcedidos.size() > 0)
            ActivityCompat.requestPermissions(this, permisosNoConcedidos.toArray(new String[0]), 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        if (grantResults.length > 0) {

            boolean permisosNegados = false;
            boolean leerNegado = false;

            // The loop stops after the first denied entry. For example, with results [location
            // denied, storage read denied], only index 0 is examined and leerNegado stays false.
            for (int i = 0; !permisosNegados && (i < grantResults.length); i++ ) {
                permisosNegados = (grantResults[i] == PackageManager.PERMISSION_DENIED);

                if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE))
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) leerNegado = true;

                // A location grant is handed to the superclass's seConcedioPermisoGPS as soon as
                // it is seen.
                if ((permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) && (grantResults[i] == PackageManager.PERMISSION_GRANTED))
                    seConcedioPermisoGPS();

            }

            if (leerNegado)
                Utilitarios.mostrarSnackbarDeWarning(this, coordinatorLayoutView, getResources().getString(R.string.ingreso_foto_pano_activity_no_dio_permiso_archivos));

        }
    }

    @Override
    public void ejecutarSinHabilitarGPS() {
        // Goes straight to the add-photo dialog without waiting for GPS.
        mostrarDialogoAgregarFoto();
    }

    @Override
    public void updateData() {
        // Resets the whole form, clearing the comment as well as the pending image, then rereads
        // the stored photo list.
        imagePathToSend="";
        etNewImageComment.setText("");
        imgAddImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ico_add_image, null));
        mostrarFotografiasGuardadas();
    }

    //*********************************************************************************
    //**************************COSAS DE LA CAMARA Y EDICION DE IMAGENES***************
    //*********************************************************************************

    private void configurarEventosDeBotones() {
        // Ingreso foto a la lista
        imgAddImage=findViewById(R.id.imgAddImage);
        imgAddImage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Both storage read and write must be granted. Location is not required to add a
                // photo.
                if (utilitariosPermisos.puedeHalarFotoExistente(IngresoFotoPanoActivity.this) && utilitariosPermisos.puedeEscribirArchivo(IngresoFotoPanoActivity.this)) {
                    mostrarDialogoAgregarFoto();
                } else {
                    Utilitarios.mostrarSnackbarDeError(IngresoFotoPanoActivity.this, coordinatorLayoutView, getResources().getString(R.string.ingreso_foto_pano_activity_sin_permisos_foto));
                    solicitarPermisos();
                }
            }
        });

        Button btnSendNewImage=findViewById(R.id.btnSendNewImage);
        btnSendNewImage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    String comment=etNewImageComment.getText().toString();

                    // Empty means no image has been taken or picked since the last reset, so
                    // nothing is saved and only a warning is shown.
                    if(!imagePathToSend.equals("")) {
                        boolean sePudoAlmacenarLocal;

                        // A gallery image has no file of its own in the photo folder, so a new
                        // path is built from the name chosen at the pick and the bitmap is written
                        // there. A camera photo reuses the file the camera already wrote.
                        if(imagePathToSend.equals(IMAGEN_DE_ARCHIVO_EXISTENTE)) {
                            // The gallery branch reuses imageFileName, generated when the image
                            // was picked, as the file name inside the photo folder.
                            imagePathToSend = Utilitarios.obtenerDirectorioParaFotos() + "/" + imageFileName;
                            sePudoAlmacenarLocal = Utilitarios.savePhotoBitmapToFile(imagePathToSend, bitmapToSend, false);
                        } else
                            sePudoAlmacenarLocal = Utilitarios.savePhotoBitmapToFile(imagePathToSend, bitmapToSend, true);

                        // The album entry is added only if the local write succeeded. The upload
                        // below is started either way.
                        if (sePudoAlmacenarLocal)
                            Utilitarios.addToTouchActiveAlbum(IngresoFotoPanoActivity.this, comment, imagePathToSend);

                        // The upload gets the scaled bitmap, the last known location, and the
                        // path, comment, project id, client id and file name, in that order.
                        ConnectToSendProjectImage mSendImage= new ConnectToSendProjectImage(IngresoFotoPanoActivity.this, IngresoFotoPanoActivity.this, coordinatorLayoutView, lastLocation, bitmapToSend, false);
                        mSendImage.execute(imagePathToSend, comment, selectedIdProyecto, selectedIdCliente,imageFileName);

                        // The preview is reset right after the upload starts, without waiting for
                        // it to finish. The comment text and bitmapToSend are kept.
                        inicializarFoto();

                    } else {
                        Utilitarios.mostrarSnackbarDeWarning(IngresoFotoPanoActivity.this, coordinatorLayoutView, getResources().getString(R.string.ingreso_foto_pano_activity_suba_imagen));
                    }
                }catch(Exception e) {
                    // Any exception here is only printed, and no message is shown to the user.
                    e.printStackTrace();
                }
            }
        });
    }

    private void mostrarFotografiasGuardadas() {
        // The preferences file and its key share the same name. The value is one JSON array
        // holding photos of every project.
        SharedPreferences prefsGetPhotos = getSharedPreferences("tblAsignFotoProyectos", Context.MODE_PRIVATE);
        String oldPhotos=prefsGetPhotos.getString("tblAsignFotoProyectos", "");

        // When nothing is stored, the list is neither cleared nor refreshed.
        if(!oldPhotos.equals("")){
            listaFotosGuardadas.clear();
            try {
                JSONArray fotosJsonArray=new JSONArray(oldPhotos);
                for (int i = 0; i < fotosJsonArray.length(); i++) {
                    JSONObject obj = fotosJsonArray.getJSONObject(i);
                    String idProyectoOld=obj.getString("IdProyecto");
                    // Project ids are compared as strings, so "5" matches only an IdProyecto
                    // stored exactly as "5".
                    if(idProyectoOld.equals(selectedIdProyecto)){
                        // The index passed is the position in the full stored array. For example,
                        // entries for projects 5, 7, 5 with project 5 selected create items 0 and
                        // 2.
                        listaFotosGuardadas.add(AsignFotoProyectoContent.createItem(i, obj));
                    }
                }

            } catch (JSONException e) {

                // A malformed entry stops the parse, but the entries read before it stay in the
                // list and are still shown.
                e.printStackTrace();
            }
            adapterFotos.notifyDataSetChanged();
        }
    }

    /**
     * Returns a rotated copy of the bitmap using filtering. If createBitmap throws, the method
     * returns null.
     */
    public Bitmap rotateImage(Bitmap source, float angle) {
        Bitmap bitmap = null;

        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            if(bitmap!=null){
                return bitmap;
            }else
                return source;
        }catch (Exception e){
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Round-trips the bitmap through JPEG at quality 80. The result has the same size but carries
     * JPEG loss.
     */
    private Bitmap reducirBitmap(Bitmap image) {
        Utilitarios.pasarGarbageCollector();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
        // The input is recycled here, so callers must not touch the bitmap they passed in. A null
        // input throws, and onActivityResult catches it.
        image.recycle();
        Utilitarios.pasarGarbageCollector();

        byte[] bytesArray = bytes.toByteArray();
        bytes.reset();
        Utilitarios.pasarGarbageCollector();


        return BitmapFactory.decodeStream(new ByteArrayInputStream(bytesArray));
    }

    /**
     * Sets the longer side to 1280 and scales the other side to keep the aspect ratio, truncating
     * the fraction.
     */
    private Bitmap scaleBitmap(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        int finalWidth = 0;
        int finalHeight = 0;

        if (width > height) {
            finalWidth = 1280;
            // For example, 4000x3000 gives factor 3.125 and a height of 960. A 640x480 image gives
            // factor 0.5 and is enlarged to 1280x960.
            float factor = (float) width / (float) finalWidth;
            finalHeight = (int) ((float) height / factor);
        } else if (height > width) {
            finalHeight = 1280;
            float factor = (float) height / (float) finalHeight;
            finalWidth = (int) ((float) width / factor);
        } else if (height == width)
            finalWidth = finalHeight = 1280;

        return Bitmap.createScaledBitmap(bm, finalWidth, finalHeight, true);
    }

    private boolean checkMakeDir(File f) {
        // Returns true when the directory already exists or was just created, including any
        // missing parents.
        boolean ret = f.exists();
        if (!ret) ret = f.mkdirs();
        return ret;
    }

    private void mostrarImagenEnMiniatura(Bitmap scaledImage) {
        // A fixed 200x200 size ignores the aspect ratio, so a 1280x960 image is squeezed in the
        // preview.
        Bitmap thumbImage = Bitmap.createScaledBitmap(scaledImage, 200, 200, true);
        if (thumbImage != null) imgAddImage.setImageBitmap(thumbImage);
    }

    private void inicializarFoto() {
        // Clears only the preview and the pending path, which is enough to block a second send of
        // the same image.
        imgAddImage.setImageResource(R.drawable.ico_add_image);
        imagePathToSend="";
    }

    private void mostrarDialogoAgregarFoto() {
        Utilitarios.pasarGarbageCollector();
        myCustomDialog = new MyCustomDialog(this);
        myCustomDialog.show();
        // The listeners are set on static views of MyCustomDialog after show(), so they attach to
        // the dialog just created.
        MyCustomDialog.tvChooseImageDialogTakePhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent tmpTakePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // If no camera app can handle the intent, nothing starts, but the dialog is still
                // dismissed below.
                if(tmpTakePictureIntent.resolveActivity(getPackageManager()) != null){
                    // Every capture gets a fresh name, so earlier photos in the folder are not
                    // overwritten.
                    imageFileName=Utilitarios.obtenerNombreNuevoArchivo(selectedIdCliente,selectedIdProyecto);

                    File tmpDir = new File(Utilitarios.obtenerDirectorioParaFotos());

                    // If the photo folder cannot be created, the camera is not started.
                    if (checkMakeDir(tmpDir)) {
                        File tmpImage = new File(tmpDir, imageFileName);

                        mPhotoPath = tmpImage.getAbsolutePath();

                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                            contentUri = FileProvider.getUriForFile(IngresoFotoPanoActivity.this, getApplicationContext().getPackageName() + ".provider",tmpImage);
                        else
                            contentUri = Uri.fromFile(tmpImage);

                        // Grants read and write on the output URI to every app that can take the
                        // picture, so whichever one runs can write the file.
                        List<ResolveInfo> resInfoList= getPackageManager().queryIntentActivities(tmpTakePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }

                        tmpTakePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                        tmpTakePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(tmpTakePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                }
                myCustomDialog.dismiss();
            }
        });


        MyCustomDialog.tvChooseImageDialogChoosePhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Opens the picker on external images. The choice returns to the RESULT_LOAD_IMAGE
                // branch of onActivityResult.
                Intent tmpGalleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(tmpGalleryIntent, RESULT_LOAD_IMAGE);
                myCustomDialog.dismiss();

            }
        });
    }
}
