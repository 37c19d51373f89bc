package com.jaldenix.elephant;

import adapters.SimpleItemRecyclerViewAdapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import api.ConnectToCheckConnStatus;
import api.ConnectToSendAvance;
import api.ConnectToSendTaskImage;

import exceptionHandling.ManejoErrores;

import interfaces.UpdatableActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import models.AsignFotoProyectoContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import support.MyCustomDialog;

import utils.Utilitarios;

/**
 * Muestra todos los datos acerca de una actividad y presenta la opción para registrar un avance.
 */
public class RegistrarAvanceActivity extends LocationActivity implements UpdatableActivity
{
    private EditText etAvanceRegistrarAmount;
    private EditText etAvanceRegistrarComentario;
    /**
     * This is the upper bound for a new progress entry. It is set in updateData from contracted
     * minus executed.
     */
    private double cantidadPendiente;
    private int idTipoGestionProyecto;
    private String idCliente = "";
    private String idProyecto = "";
    private String idActividad = "";

    private RecyclerView rvProjectPhotosIngreso;
    /**
     * This same list instance is handed to the photo adapter.
     */
    private ArrayList<AsignFotoProyectoContent.NewProductsList> ITEMS = new ArrayList<>();
    private EditText etNewImageComment;

    public ImageView imgAddImage;
    private Bitmap bitmapToSend;
    /**
     * Empty means nothing to send, "DESDE_ARCHIVO_EXISTENTE" means a picked image not yet saved,
     * and anything else is the camera file's path.
     */
    private String imagePathToSend = "";
    private String mPhotoPath;
    private Uri contentUri;
    private String imageFileName;
    /**
     * These codes tell the two result kinds apart in onActivityResult.
     */
    private static final int REQUEST_TAKE_PHOTO = 1, RESULT_LOAD_IMAGE = 2;

    MyCustomDialog myCustomDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The camera app may outlive this screen: the photo's path and name come back with the state.
        if (savedInstanceState != null)
        {
            mPhotoPath = savedInstanceState.getString("mPhotoPath");
            imageFileName = savedInstanceState.getString("imageFileName");
        }

        // This replaces the handler for every thread in the process, not just this screen.
        Thread.setDefaultUncaughtExceptionHandler(new ManejoErrores(this));

        setContentView(R.layout.activity_registrar_avance);

        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.registrar_avance_activity_titulo));
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ico_back);
        }

        coordinatorLayoutView = findViewById(R.id.layoutCoordinator);

        etAvanceRegistrarAmount = findViewById(R.id.etAvanceRegistrarAmount);
        etAvanceRegistrarComentario = findViewById(R.id.etAvanceRegistrarComentario);
        etNewImageComment = findViewById(R.id.etNewImageComment);

        idCliente = getIntent().getStringExtra("idCliente");
        idProyecto = getIntent().getStringExtra("idProyecto");
        idActividad = getIntent().getStringExtra("idActividad");
        // Default 0 falls into the default branch of the switches, which behaves exactly like type
        // 1.
        idTipoGestionProyecto = getIntent().getIntExtra("idTipoGestionProyecto", 0);
        TextView tvActividad = findViewById(R.id.tvActividad);
        tvActividad.setText(getIntent().getStringExtra("descripcionActividad"));

        //Inicializando lista de fotos existentes
        rvProjectPhotosIngreso = findViewById(R.id.rvProjectPhotosIngreso);
        // The adapter keeps a reference to ITEMS, so later changes to that list show up after
        // notifyDataSetChanged().
        rvProjectPhotosIngreso.setAdapter(new SimpleItemRecyclerViewAdapter(ITEMS, this));

        //Se asigna el manejador de los eventos en los objetos de la interfaz de usuario que
        //realizan acciones
        configurarBotones();

        // Runs after configurarBotones() on purpose: updateData() resets imgAddImage at its end,
        // and that view is only assigned inside configurarBotones(), so swapping these two calls
        // would hit a null view.
        updateData();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The connection check runs every time the screen becomes visible, not only on creation.
        new ConnectToCheckConnStatus(this, coordinatorLayoutView).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        //Se determina el objeto que se presionó
        switch (item.getItemId())
        {
            //El botón de regreso
            case android.R.id.home:
            {
                //Se cierra esta actividad
                finish();
            }
        }

        // The home case has no return, so after finish() the call still falls through to super.
        return super.onOptionsItemSelected(item);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK)
        {
            try
            {
                //Crear bitmap no escalado desde el path
                Bitmap bitmap = reducirBitmap(BitmapFactory.decodeFile(mPhotoPath));
                //Escalar a tamaño manejable
                bitmap = scaleBitmap(bitmap);

                try
                {
                    // Orientation has to be read from the camera's file on disk, because decoding
                    // and re-encoding in reducirBitmap produce a bitmap with no EXIF data. If the
                    // file cannot be read, the image is kept unrotated.
                    ExifInterface exif = new ExifInterface(mPhotoPath);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED);
                    switch(orientation)
                    {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            // rotateImage returns null if Bitmap.createBitmap throws, so bitmap
                            // can be null from here on.
                            bitmap = rotateImage(bitmap,90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            bitmap = rotateImage(bitmap,180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            bitmap = rotateImage(bitmap,270);
                            break;
                    }
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }

                //Se guarda la imagen a enviar
                bitmapToSend = bitmap;
                // The camera file's path is kept so that the send handler writes to the same file.
                imagePathToSend = mPhotoPath;

                mostrarImagenEnMiniatura(bitmapToSend);
            }
            catch (Resources.NotFoundException ex)
            {
                ManejoErrores.registrarError(this, ex, RegistrarAvanceActivity.class.getSimpleName(),
                        "onActivityResult", null, null);
            }
        }

        //Si se obtiene una imagen desde un archivo existente
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data)
        {
            try
            {
                //Se obtiene la URI de la imagen
                Uri selectedImage = data.getData();
                //Se crea un arreglo de strings con la palabra clave a buscar
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                //Se valida que no sea nulo el URI
                if (selectedImage != null)
                {
                    //Se asigna el URI al path en disco
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn,
                            null, null, null);

                    //Se valida que se obtenga un nuevo cursor
                    if (cursor != null)
                    {
                        cursor.moveToFirst();

                        //Aquí obtiene la ruta completa
                        String imagePath;
                        try
                        {
                            imagePath = cursor.getString(cursor.getColumnIndex
                                    (filePathColumn[0]));
                        }
                        finally
                        {
                            // The cursor is closed as soon as the DATA path has been read, or
                            // can't be. Everything after this works on the File.
                            cursor.close();
                        }

                        //Se crea un archivo con la ruta de la imagen
                        File file = new File(imagePath);
                        //Se define la variable para almacenar la uri
                        Uri fixedUri;
                        //Se valida la versión de android, si es mayor a 23 (Marshmallow)
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                        {
                            //Se obtiene el URI por medio del FileProvider
                            fixedUri = FileProvider.getUriForFile(this,
                                    getApplicationContext().getPackageName() + ".provider",
                                    file);
                        }
                        else
                        {
                            //Se obtiene la uri directamente del archivo
                            fixedUri = Uri.fromFile(file);
                        }

                        //Se obtiene el bitmap de la imagen leyendo el flujo proveniente del fixedUri
                        //obtenido anteriormente (esto permite obtener el recurso independientemente
                        //de si es un photo_pano desde el folder de Android, desde un archivo desde una
                        //aplicación externa, etc.)
                        InputStream imageStream = getContentResolver().openInputStream(fixedUri);
                        Bitmap bitmap = reducirBitmap(BitmapFactory.decodeStream(imageStream));
                        imageStream.close();
                        bitmap = scaleBitmap(bitmap);

                        bitmapToSend = bitmap;
                        // Marker value, not a path. The btnSendNewImage handler compares against
                        // this exact literal to decide that the bitmap must first be written to a
                        // new file, so both strings must stay identical.
                        imagePathToSend = "DESDE_ARCHIVO_EXISTENTE";

                        //Se obtiene un nombre nuevo para la copia que se guarda al enviar
                        imageFileName = Utilitarios.obtenerNombreNuevoArchivo(idCliente + "_" +
                                idProyecto, idActividad);

                        mostrarImagenEnMiniatura(bitmapToSend);
                    }
                }
            }
            catch (IOException fileNotFound)
            {
                Utilitarios.mostrarSnackbarDeError(this, coordinatorLayoutView,
                        getResources().getString(R.string.
                                ingreso_foto_pano_activity_error_abrir_imagen));
            }
            catch (Resources.NotFoundException ex)
            {
                ManejoErrores.registrarError(this, ex, RegistrarAvanceActivity.class.getSimpleName(),
                        "onActivityResult", null, null);
            }
        }
    }

    @Override
    public void updateData()
    {
        // Reset so that a missing or unparsable row leaves 0 as the upper bound, not a value left
        // over from an earlier call.
        cantidadPendiente = 0;
        double cantidadContratada = 0 ;
        double cantidadEjecutada = 0;
        double porcentajePendiente = 0;
        double porcentajeAvance = 0;
        String idAsignacionUnidad = getIntent().getStringExtra("idAsignacionUnidad");
        SimpleDateFormat sdfRecibida = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        SimpleDateFormat sdfToPrint = new SimpleDateFormat(getResources().
                getString(R.string.formato_fecha_hora), Locale.US);
        String fechaActualizada = getIntent().getStringExtra("fechaActualizacion");
        try
        {
            // If parsing fails, the raw string from the intent is shown unchanged.
            fechaActualizada = sdfToPrint.format(sdfRecibida.parse(fechaActualizada));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        TextView tvIdAsignacionUnidad2 = findViewById(R.id.tvIdAsignacionunidad2);
        TextView tvCantidadContratada1 = findViewById(R.id.tvCantidadContratada1);
        TextView tvCantidadContratada2 = findViewById(R.id.tvCantidadContratada2);
        TextView tvCantidadEjecutada1 = findViewById(R.id.tvCantidadEjecutada1);
        TextView tvCantidadEjecutada2 = findViewById(R.id.tvCantidadEjecutada2);
        TextView tvCantidadPendiente1 = findViewById(R.id.tvCantidadPendiente1);
        TextView tvCantidadPendiente2 = findViewById(R.id.tvCantidadPendiente2);
        TextView tvActualizado2 = findViewById(R.id.tvActualizado2);

        //Abre el archivo de preferencia como de tipo privado
        SharedPreferences sharedPreferences = getSharedPreferences("tblAsignActProyectos",
                Context.MODE_PRIVATE);

        //Se obtiene del SharedPreferences el JSON sobre la asignación de actividades a proyectos
        String tblAsignActProyectos = sharedPreferences.getString("tblAsignActProyectos", "");

        //Se valida que la cadena obtenida del SharedPreferences no venga vacía
        if(!tblAsignActProyectos.equals(""))
        {
            try
            {
                //Se crea un JSONArray para alojar todas las actividades
                JSONArray jsonArrayTblAsignActividadProyectos = new JSONArray(tblAsignActProyectos);
                //Por cada actividad en el JSONArray
                for(int iActividad = 0; iActividad < jsonArrayTblAsignActividadProyectos.length();
                    iActividad++)
                {
                    //Obteniendo los id de proyecto y actividad en turno
                    String idProyectoTmp = jsonArrayTblAsignActividadProyectos.getJSONObject(
                            iActividad).getString("IdProyecto");
                    String idActividadTmp = jsonArrayTblAsignActividadProyectos.getJSONObject(
                            iActividad).getString("IdActividad");

                    // A row matches only when both project and activity ids are equal. The first
                    // match wins.
                    if(idProyectoTmp.equals(idProyecto) && idActividadTmp.equals(idActividad))
                    {
                        cantidadContratada = jsonArrayTblAsignActividadProyectos.getJSONObject(
                                iActividad).getDouble("CantidadContratada");
                        cantidadEjecutada = jsonArrayTblAsignActividadProyectos.getJSONObject(
                                iActividad).getDouble("CantidadEjecutada");
                        // For example, contracted 100 and executed 40 give 60 pending.
                        cantidadPendiente = cantidadContratada - cantidadEjecutada;
                        porcentajeAvance = jsonArrayTblAsignActividadProyectos.getJSONObject(
                                iActividad).getDouble("PorcentajeAvance");
                        // PorcentajeAvance is handled as a fraction of 1: 0.35 is shown as 35.00%
                        // executed and 65.00% pending.
                        porcentajePendiente = 1 - porcentajeAvance;
                        break;
                    }
                }
            }
            catch(JSONException jsonEx)
            {
                jsonEx.printStackTrace();
            }
        }
        // With en-US symbols, 1234.5 prints as "1,234.50". Separators follow the default locale.
        DecimalFormat df = new DecimalFormat("#,##0.00");

        //Dependiendo del id del tipo de gestión, se ajustan los valores
        switch (idTipoGestionProyecto)
        {
            case 1:
                tvIdAsignacionUnidad2.setText(idAsignacionUnidad);
                tvCantidadContratada1.setText(getString(
                        R.string.registrar_avance_activity_cantidad_contratada));
                tvCantidadEjecutada1.setText(getString(
                        R.string.registrar_avance_activity_cantidad_ejecutada));
                tvCantidadPendiente1.setText(getString(
                        R.string.registrar_avance_activity_cantidad_pendiente));
                tvCantidadContratada2.setText(df.format(cantidadContratada));
                tvCantidadEjecutada2.setText(df.format(cantidadEjecutada));
                tvCantidadPendiente2.setText(df.format(cantidadPendiente));
                etAvanceRegistrarAmount.setHint(getString(
                        R.string.registrar_avance_activity_cantidad));
                break;
            case 2:
                tvIdAsignacionUnidad2.setText(getString(R.string.registrar_avance_activity_porcentaje));
                tvCantidadContratada1.setText(getString(
                        R.string.registrar_avance_activity_porcentaje_contratado));
                tvCantidadEjecutada1.setText(getString(
                        R.string.registrar_avance_activity_porcentaje_ejecutado));
                tvCantidadPendiente1.setText(getString(
                        R.string.registrar_avance_activity_porcentaje_pendiente));
                // In percentage mode the contracted total is always shown as 100%, whatever the
                // stored quantity.
                tvCantidadContratada2.setText("100%");
                tvCantidadEjecutada2.setText(df.format(porcentajeAvance * 100) + "%");
                tvCantidadPendiente2.setText(df.format(porcentajePendiente * 100) + "%");
                // The amount typed in this mode is checked as a fraction, against this one.
                cantidadPendiente = porcentajePendiente;
                etAvanceRegistrarAmount.setHint(getString(
                        R.string.registrar_avance_activity_porcentaje));
                break;
            default:
                tvIdAsignacionUnidad2.setText(idAsignacionUnidad);
                tvCantidadContratada1.setText(getString(
                        R.string.registrar_avance_activity_cantidad_contratada));
                tvCantidadEjecutada1.setText(getString(
                        R.string.registrar_avance_activity_cantidad_ejecutada));
                tvCantidadPendiente1.setText(getString(
                        R.string.registrar_avance_activity_cantidad_pendiente));
                tvCantidadContratada2.setText(df.format(cantidadContratada));
                tvCantidadEjecutada2.setText(df.format(cantidadEjecutada));
                tvCantidadPendiente2.setText(df.format(cantidadPendiente));
                etAvanceRegistrarAmount.setHint(getString(
                        R.string.registrar_avance_activity_cantidad));
                break;

        }

        tvActualizado2.setText(fechaActualizada);

        //Se obtienen las imagenes de las actividades
        String tblAsignFotosActividades = getSharedPreferences("tblAsignFotosActividades",
                Context.MODE_PRIVATE).getString("tblAsignFotosActividades", "");

        //Se valida que la cadena obtenida del SharedPreferences no venga vacía
        if(!tblAsignFotosActividades.equals(""))
        {
            //Se limpia la lista de las fotos de actividades
            ITEMS.clear();

            try
            {
                //Se crea un JSONArray para alojar todas las fotos de actividades
                JSONArray jsonArrayTblAsignFotosActividades = new JSONArray(tblAsignFotosActividades);
                //Por cada actividad en el JSONArray
                for (int iActividad = 0; iActividad < jsonArrayTblAsignFotosActividades.length();
                     iActividad++)
                {

                    JSONObject asignFotosProyecto = jsonArrayTblAsignFotosActividades.getJSONObject
                            (iActividad);

                    String idActividadTmp = asignFotosProyecto.getString("IdActividad");

                    //Se compara el id de la actividad con el recibido desde la pantalla anterior
                    if(idActividadTmp.equals(idActividad))
                        ITEMS.add(AsignFotoProyectoContent.createItem(iActividad, asignFotosProyecto));
                }
            }
            catch(JSONException jsonEx)
            {
                jsonEx.printStackTrace();
            }

            // The adapter holds this same ITEMS instance, given to it in onCreate. ITEMS must be
            // changed in place, never reassigned, for this notification to show the changes.
            rvProjectPhotosIngreso.getAdapter().notifyDataSetChanged();
        }

        // Every refresh clears the amount, the comment, the image comment and the pending image
        // path.
        etAvanceRegistrarAmount.setText("");
        etAvanceRegistrarComentario.setText("");
        imagePathToSend = "";
        imgAddImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                R.drawable.ico_add_image, null));
        etNewImageComment.setText("");
    }

    /**
     * Contiene el comportamiento para ocultar el teclado virtual.
     */
    private void ocultarTeclado()
    {
        //Obteniendo el manejador para la ocultación del teclado virtual
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);

        //Si se obtiene la instancia del objeto
        if (inputMethodManager != null)
        {
            //Se oculta el teclado
            inputMethodManager.hideSoftInputFromWindow(etAvanceRegistrarAmount.getWindowToken(), 0);
            inputMethodManager.hideSoftInputFromWindow(etAvanceRegistrarComentario.getWindowToken(), 0);
            inputMethodManager.hideSoftInputFromWindow(etNewImageComment.getWindowToken(), 0);
        }
    }

    /**
     * Contiene el código del comportamiento que ejecutan ciertos botones de la pantalla actual.
     */
    private void configurarBotones()
    {
        findViewById(R.id.btnGuardarAvance).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ocultarTeclado();

                final String cantidadAvance = etAvanceRegistrarAmount.getText().toString();

                //esta vacío?
                if (cantidadAvance.equals("")){
                    //No ing cantidad
                    Utilitarios.mostrarSnackbarDeWarning(RegistrarAvanceActivity.this, coordinatorLayoutView,
                            getResources().getString(R.string.registrar_avance_activity_alerta_ingreso_avance));
                }
                else{
                    double cantidadAvanceDouble;
                    try {
                        cantidadAvanceDouble = Double.parseDouble(cantidadAvance);
                    } catch (NumberFormatException e) {
                        // A lone "." or "-" is no amount either.
                        Utilitarios.mostrarSnackbarDeWarning(RegistrarAvanceActivity.this, coordinatorLayoutView,
                                getResources().getString(R.string.registrar_avance_activity_alerta_ingreso_avance));
                        return;
                    }
                    //Recalcular el porcentaje con base a 100 en el caso de gestión por porcentaje
                    if(idTipoGestionProyecto == 2)
                        cantidadAvanceDouble = cantidadAvanceDouble/100;

                    // In percentage mode the typed value has already been divided by 100 (25
                    // becomes 0.25) and is compared with the pending fraction. In quantity modes
                    // it is compared as typed. cantidadPendiente is 0 when no matching row was
                    // found, so only amounts of 0 or less get past this check.
                    if(cantidadAvanceDouble > cantidadPendiente) {
                        //No debe ser mayor a la pendiente el ingreso de avance
                        Utilitarios.mostrarSnackbarDeWarning(RegistrarAvanceActivity.this, coordinatorLayoutView,
                                getResources().getString(R.string.registrar_avance_activity_alerta_ingreso_avance_menor_que_pendiente));
                    }
                    else {
                        String comentario = etAvanceRegistrarComentario.getText().toString();
                        //Se guarda un indicador para pedir al padre de esta actividad que actualice el
                        //árbol
                        SharedPreferences sharedPreferences = getSharedPreferences
                                ("AgregarFotosProyectoActivity", Context.MODE_PRIVATE);

                        // The refresh flag is written before the request starts, so it is stored
                        // whatever the outcome of the send.
                        sharedPreferences.edit().putBoolean("debeActualizarArbol", true).apply();

                        ConnectToSendAvance send = new ConnectToSendAvance(RegistrarAvanceActivity.this,
                                coordinatorLayoutView, RegistrarAvanceActivity.this);

                        switch (idTipoGestionProyecto)
                        {
                            case 1:
                                send.execute(idCliente, idProyecto, idActividad, cantidadAvance, comentario);
                                break;

                            case 2:
                                // Percentage mode sends the fraction, not the typed text: "25"
                                // goes out as "0.25". Modes 1 and default send the exact string
                                // the user typed.
                                send.execute(idCliente, idProyecto, idActividad, String.valueOf(cantidadAvanceDouble), comentario);
                                break;

                            default:
                                send.execute(idCliente, idProyecto, idActividad, cantidadAvance, comentario);
                                break;
                        }
                    }
                }
            }
        });

        imgAddImage = findViewById(R.id.imgAddImage);
        imgAddImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //Si ya se tienen todos los permisos necesarios para realizar la actividad de solicitar
                //la imagen
                if (utilitariosPermisos.puedeHalarFotoExistente(RegistrarAvanceActivity.this)
                        && utilitariosPermisos.puedeEscribirArchivo(RegistrarAvanceActivity.this))
                {
                    //Se muestra el diálogo de agregar una foto
                    mostrarDialogoAgregarFoto();
                }
                else
                {
                    Utilitarios.mostrarSnackbarDeError(RegistrarAvanceActivity.this, coordinatorLayoutView,
                            getResources().getString(R.string.
                                    ingreso_foto_pano_activity_sin_permisos_foto));

                    // The dialog is not opened on this tap. After granting, the user has to tap
                    // the image again.
                    solicitarPermisos();
                }
            }
        });

        findViewById(R.id.btnSendNewImage).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ocultarTeclado();

                //Se obtiene el comentario de la imagen
                String imageDescription = etNewImageComment.getText().toString();

                //Si se tiene ruta de imagen a enviar
                if(!imagePathToSend.equals(""))
                {
                    //variable para controlar si se guardó el archivo
                    boolean fileSaved = false;

                    //Se valida si la imagen proviene desde un archivo existente
                    if(imagePathToSend.equals("DESDE_ARCHIVO_EXISTENTE"))
                    {
                        //Se redefine la variable imagePathToSend para agregar la ruta de la nueva
                        //imagen, con el nombre elegido al tomarla
                        imagePathToSend = Utilitarios.obtenerDirectorioParaFotos()
                                + "/" + imageFileName;

                        //Mandar a guardar la imagen en el almacenamiento local
                        fileSaved = Utilitarios.savePhotoBitmapToFile(imagePathToSend, bitmapToSend,
                                false);
                    }
                    else
                    {
                        //mandar a guardar la photo con compresion.
                        fileSaved = Utilitarios.savePhotoBitmapToFile(imagePathToSend, bitmapToSend,
                                true);
                    }

                    //Si se almacenó exitosamente el archivo
                    if (fileSaved)
                    {
                        // The photo is added to the album only when the file was written.
                        Utilitarios.addToTouchActiveAlbum(RegistrarAvanceActivity.this, imageDescription,
                                imagePathToSend);
                    }

                    new ConnectToSendTaskImage(RegistrarAvanceActivity.this, coordinatorLayoutView,
                            RegistrarAvanceActivity.this, lastLocation, bitmapToSend,false)
                    .execute(imagePathToSend, imageDescription, idProyecto, idCliente, imageFileName,
                            idActividad);

                    // Clearing the path stops a second tap from sending the same image again.
                    // bitmapToSend is kept.
                    inicializarFoto();
                }
                else
                {
                    Utilitarios.mostrarSnackbarDeWarning(RegistrarAvanceActivity.this, coordinatorLayoutView,
                            getResources().getString(R.string.registrar_avance_activity_alerta_subir_imagen));
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        savedInstanceState.putString("mPhotoPath", mPhotoPath);
        savedInstanceState.putString("imageFileName", imageFileName);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void ejecutarSinHabilitarGPS()
    {
        // This opens the same photo dialog as a tap on imgAddImage.
        mostrarDialogoAgregarFoto();
    }

    public Bitmap rotateImage(Bitmap source, float angle)
    {
        // On success the rotated copy is returned. If createBitmap throws, the method returns
        // null.
        Bitmap bitmap = null;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        try
        {
            bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(),source.getHeight(), matrix,
                    true);
            if(bitmap != null)
                source = bitmap;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            source = null;
        }
        return source;
    }

    private Bitmap reducirBitmap(Bitmap bmpOriginal)
    {
        Utilitarios.pasarGarbageCollector();
        /*simulate bitmap compression with jpeg*/
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bmpOriginal.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        // The input bitmap is recycled here, so callers must not use the bitmap they passed in
        // after this call. The result is a new bitmap decoded from a JPEG at quality 80.
        bmpOriginal.recycle();
        Utilitarios.pasarGarbageCollector();
        byte[] jpegByteArray = outputStream.toByteArray();
        outputStream.reset();
        Utilitarios.pasarGarbageCollector();
        return BitmapFactory
                .decodeStream(new ByteArrayInputStream(jpegByteArray));
    }

    /**
     * Create a new bitmap from the given one, normalized to a 1280 wide image,
     * or 1280 tall if it is portrait.
     */
    private Bitmap scaleBitmap(Bitmap bmpOriginal)
    {
        // Output always has 1280 on its longer side and keeps the aspect ratio, and smaller images
        // are scaled up too. 4000x3000 gives a scale of 3.125 and 1280x960. 3000x4000 gives
        // 960x1280. 800x600 gives 0.625 and 1280x960. A square becomes 1280x1280.
        int width = bmpOriginal.getWidth();
        int height = bmpOriginal.getHeight();
        int newWidth = 1280;
        int newHeight = 1280;

        float scaleValue = 0.0f;

        if(width > height) {
            // landscape
            scaleValue = ((float) width) / newWidth;
            // The int cast truncates: 1000x333 gives 333 / 0.78125 = 426.24, so the height is 426.
            newHeight = (int)(height / scaleValue);
        } else if(height > width) {
            // portrait
            scaleValue = ((float)height) / newHeight;
            newWidth = (int)(width / scaleValue);
        } else {
            // square: keep newWidth and newHeight = 1280
        }

        return Bitmap.createScaledBitmap(bmpOriginal, newWidth, newHeight, true);
    }

    private boolean checkMakeDir(File directory)
    {
        // True when the directory already existed or mkdirs() created it.
        boolean dirExists = true;

        if(!directory.exists())
            dirExists = directory.mkdirs();

        return dirExists;
    }

    private void mostrarDialogoAgregarFoto()
    {
        Utilitarios.pasarGarbageCollector();
        myCustomDialog = new MyCustomDialog(RegistrarAvanceActivity.this);
        myCustomDialog.show();
        MyCustomDialog.tvChooseImageDialogTakePhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                if(takePictureIntent.resolveActivity(getPackageManager()) != null)
                {
                    // imageFileName is reused later as an argument to ConnectToSendTaskImage, and
                    // mPhotoPath is what onActivityResult decodes, so both must be set before the
                    // camera starts.
                    imageFileName = Utilitarios.obtenerNombreNuevoArchivo(idCliente + "_" + idProyecto, idActividad);

                    File storageDir = new File(Utilitarios.obtenerDirectorioParaFotos());

                    if(checkMakeDir(storageDir))
                    {
                        File image = new File(storageDir, imageFileName);

                        mPhotoPath = image.getAbsolutePath();

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                        {
                            contentUri = FileProvider.getUriForFile(RegistrarAvanceActivity.this,
                                    getApplicationContext().getPackageName() + ".provider",
                                    image);
                        }
                        else
                        {
                            contentUri = Uri.fromFile(image);
                        }

                        // The camera app writes into contentUri, so every activity that can handle
                        // the capture intent is granted read and write access to it beforehand.
                        List<ResolveInfo> resolvedIntentActivities = getPackageManager()
                                .queryIntentActivities(takePictureIntent,
                                        PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities)
                        {
                            String packageName = resolvedIntentInfo.activityInfo.packageName;

                            grantUriPermission(packageName, contentUri,
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                    else
                    {
                        Utilitarios.mostrarSnackbarDeError(RegistrarAvanceActivity.this, coordinatorLayoutView,
                                getString(R.string.registrar_avance_activity_no_hay_camara));
                    }
                }
                else
                {
                    Utilitarios.mostrarSnackbarDeError(RegistrarAvanceActivity.this, coordinatorLayoutView,
                            getString(R.string.registrar_avance_activity_no_hay_camara));
                }

                // The dialog is dismissed whether or not the camera was launched.
                myCustomDialog.dismiss();
            }
        });

        MyCustomDialog.tvChooseImageDialogChoosePhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //Se lanza la actividad esperando un resultado de tipo imagen
                Intent i = new Intent
                        (
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        );

                startActivityForResult(i, RESULT_LOAD_IMAGE);

                myCustomDialog.dismiss();
            }
        });
    }

    private void mostrarImagenEnMiniatura(Bitmap bitmap)
    {
        // Always stretched to 200x200, whatever the aspect ratio.
        Bitmap tmp = Bitmap.createScaledBitmap(bitmap, 200, 200, true);

        if(tmp != null)
            imgAddImage.setImageBitmap(tmp);
    }

    /**
     * Regresa la vista de la foto a su estado original.
     */
    private void inicializarFoto()
    {
        imgAddImage.setImageResource(R.drawable.ico_add_image);
        imagePathToSend = "";
    }

    @Override
    protected void solicitarPermisos()
    {
        ArrayList<String> permisosASolicitar = new ArrayList<>();

        // The location permission is requested here as well, and the no-location bar text is
        // updated.
        if (!utilitariosPermisos.puedeLocalizarGeograficamente(this))
        {
            permisosASolicitar.add(Manifest.permission.ACCESS_FINE_LOCATION);

            ((TextView)findViewById(R.id.txtBarraNoUbicacion)).
                    setText(getString(R.string.ingreso_foto_pano_activity_sin_permisos_gps));
        }

        //Si no se tiene permisos necesarios para acceder a la imagen desde el almacenamiento
        if (!utilitariosPermisos.puedeHalarFotoExistente(this))
            permisosASolicitar.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        //Si no se tiene permisos necesarios para escribir archivos en el almacenamiento
        if (!utilitariosPermisos.puedeEscribirArchivo(this))
            permisosASolicitar.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(permisosASolicitar.size() > 0)
        {
            //Por cada permiso inválido, se monta un arreglo con los permisos que se deben de solicitar
            String[] perms = new String[permisosASolicitar.size()];
            perms = permisosASolicitar.toArray(perms);

            //Se solicitan los permisos
            ActivityCompat.requestPermissions(this, perms, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults)
    {
        //Si mandó llamar el método de solicitar los permisos
        if (grantResults.length > 0)
        {
            //Variables para determinar si se negaron ciertos permisos
            boolean seNegoPermisoFotoExistente = false;
            boolean seNegoAlgunPermiso = false;

            //Hasta que no se haya negado algún permiso y no se alcance el último permiso
            for (int i = 0; !seNegoAlgunPermiso && i < grantResults.length;i++)
            {
                seNegoAlgunPermiso = (grantResults[i] == PackageManager.PERMISSION_DENIED);

                //Si se negó el permiso de leer de la galería
                if(permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                        grantResults[i] == PackageManager.PERMISSION_DENIED)
                    seNegoPermisoFotoExistente = true;

                //Si el permiso fue aceptado para ubicar geográficamente
                if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                        grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    seConcedioPermisoGPS();
            }

            //Si se negó el permiso de galería
            if(seNegoPermisoFotoExistente)
            {
                Utilitarios.mostrarSnackbarDeWarning(RegistrarAvanceActivity.this, coordinatorLayoutView,
                        getResources().getString(R.string.ingreso_foto_pano_activity_no_dio_permiso_archivos));
            }
        }
    }
}
