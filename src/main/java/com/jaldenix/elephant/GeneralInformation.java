package com.jaldenix.elephant;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import api.ConnectToSendSavedData;

import interfaces.UpdatableActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import models.AppValues;
import models.Proyecto;

import utils.CatalogosCultura;

/**
 * Esta clase muestra la información general acerca del proyecto seleccionado. Para que
 * esta clase funcione correctamente, debe recibir como extra un objeto Proyecto con los datos a mostrar en la pantalla.
 * <p>
 * En esta clase se incluye un botón que lleva a la información por renglón del proyecto seleccionado. El renglón de cada una de
 * las actividades o entregables que se tienen que reportar y el avance fotográfico de cada uno.
 */
public class GeneralInformation extends AppCompatActivity implements UpdatableActivity {
    /**
     * Every view field below is assigned in updateData, not at declaration, so the fields stay
     * null until updateData has run once.
     */
    TextView titletv;
    TextView activotv;
    TextView valueIniciotv;
    TextView valueFintv;
    TextView montoOriginalValueTv;
    TextView montoOriginalSignTv;
    TextView montoModificationValueTv;
    TextView montoModificationSignTv;
    ProgressBar fisicoBar;
    TextView fisicoBarTv;
    ProgressBar financerioBar;
    TextView financerioBarTv;
    ProgressBar tiempoBar;
    TextView tiempoBarTv;
    ProgressBar pendienteBar;
    TextView pendienteBarTv;
    Button verFotografias;

    /**
     * Scales the project's progress fractions to percent, e.g. 0.4567 becomes 45.67.
     */
    Double TOTAL_PROGRESS = 100.0;

    Proyecto proyecto;
    private View coordinatorLayoutView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_general_infomation);
            coordinatorLayoutView = findViewById(R.id.layoutCoordinator);
            if(getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setTitle(getResources().getString(R.string.general_information));
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ico_back);
            }
            if(getIntent().getExtras() != null) {
                Bundle extras = getIntent().getExtras();
                proyecto = (Proyecto) extras.getSerializable("selectedProject");
            }
            // Must run before the click listeners below are set, because updateData is what looks
            // up fisicoBarTv, financerioBarTv, tiempoBarTv and pendienteBarTv.
            updateData();

            //Si se hace click sobre el TextView de Físico, mostrar un Snackbar indicando de que se trata
            fisicoBarTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: a MontoEjecutado of 1234567.5 shows as moneda + "1,234,567.50",
                    // with no space after the currency.
                    DecimalFormat df = new DecimalFormat( "#,##0.00" );
                    String moneda = proyecto.getMoneda();
                    String valor = moneda + "" + df.format(proyecto.getMontoEjecutado());
                    String mensaje = getResources().getString(R.string.general_information_activity_detalle_avance_fisico) + ":\n" +  valor;
                    mostrarSnackbarDeDetalle(GeneralInformation.this, coordinatorLayoutView, mensaje);
                }
            });

            //Si se hace click sobre el TextView de Financiero, mostrar un Snackbar indicando de que se trata
            financerioBarTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DecimalFormat df = new DecimalFormat( "#,##0.00" );
                    String moneda = proyecto.getMoneda();
                    String valor = moneda + "" + df.format(proyecto.getMontoPagado());
                    String mensaje = getResources().getString(R.string.general_information_activity_detalle_avance_financiero) + ":\n" +  valor;
                    mostrarSnackbarDeDetalle(GeneralInformation.this, coordinatorLayoutView, mensaje);
                }
            });

            //Si se hace click sobre el TextView de Tiempo, mostrar un Snackbar indicando de que se trata
            tiempoBarTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DecimalFormat df = new DecimalFormat("#,###");
                    String valor1 = df.format(proyecto.getDiasTranscurridos());
                    // Remaining days are project days minus elapsed days, e.g. 120 - 45 = 75. The
                    // result goes negative once the elapsed days pass the project length.
                    String valor2 = df.format(proyecto.getDiasProyecto() - proyecto.getDiasTranscurridos());
                    String mensaje = getResources().getString(R.string.general_information_activity_detalle_avance_tiempo_1) + ": " + valor1 + " "
                            + getString(R.string.general_information_activity_detalle_avance_tiempo_3) + "\n" +
                            getResources().getString(R.string.general_information_activity_detalle_avance_tiempo_2) + ": " + valor2 + " "
                            + getString(R.string.general_information_activity_detalle_avance_tiempo_3);
                    mostrarSnackbarDeDetalle(GeneralInformation.this, coordinatorLayoutView, mensaje);
                }
            });

            //Si se hace click sobre el TextView de Pendiente por ejecutar, mostrar un Snackbar indicando de que se trata
            pendienteBarTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DecimalFormat df = new DecimalFormat("#,##0.00");
                    String moneda = proyecto.getMoneda();
                    // Pending amount is the modified amount minus what has been executed, e.g.
                    // 1,000.00 - 250.50 shows as moneda + "749.50".
                    String valor = moneda + "" + df.format(proyecto.getMontoModificado() - proyecto.getMontoEjecutado());
                    String mensaje = getResources().getString(R.string.general_information_activity_detalle_pendiente_ejecutar) + ":\n" + valor;
                    mostrarSnackbarDeDetalle(GeneralInformation.this, coordinatorLayoutView, mensaje);
                }
            });

            verFotografias = findViewById(R.id.btn_ver_fotografias);
            verFotografias.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GeneralInformation.this, InforProRenglonActivity.class);
                    Bundle args = new Bundle();
                    // InforProRenglonActivity reads the project back under this same
                    // "selectedProject" key.
                    args.putSerializable("selectedProject", proyecto);
                    intent.putExtras(args);
                    startActivity(intent);
                }
            });
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Si hay datos sin enviar al servidor, enviarlos
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (AppValues.hayDatosSinEnviarAlServidor(this)) {
            new ConnectToSendSavedData(this, this, coordinatorLayoutView, false).execute();
        }
    }

    //Acciones para los menuItem del ActionBar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Si se selecciona el ícono Home, cerrar esta actividad
        int id = item.getItemId();
        // Home only closes the screen; super is still called for every item.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    //Obtener el resumen
    @Override
    public void updateData() {
        if(proyecto != null) {
            proyecto.actualizarDatos(this);
        }
        titletv = findViewById(R.id.title);
        activotv = findViewById(R.id.activo);
        valueIniciotv = findViewById(R.id.value_inicio);
        valueFintv = findViewById(R.id.value_fin);
        montoOriginalValueTv = findViewById(R.id.monto_original_value);
        montoOriginalSignTv = findViewById(R.id.monto_original_sign);
        montoModificationValueTv = findViewById(R.id.monto_modification_value);
        montoModificationSignTv = findViewById(R.id.monto_modification_sign);
        fisicoBar = findViewById(R.id.fisico_bar);
        fisicoBarTv = findViewById(R.id.fisico_bar_text);
        financerioBar = findViewById(R.id.financerio_bar);
        financerioBarTv = findViewById(R.id.financerio_bar_text);
        tiempoBar = findViewById(R.id.tiempo_bar);
        tiempoBarTv = findViewById(R.id.tiempo_bar_text);
        pendienteBar = findViewById(R.id.pendiente_bar);
        pendienteBarTv = findViewById(R.id.pendiente_bar_text);

        // proyecto is used here without a null check, so this screen needs the "selectedProject"
        // extra.
        titletv.setText(proyecto.getAliasProyecto());
        
        CatalogosCultura cultura = new CatalogosCultura(this);
        activotv.setText(cultura.obtenerDescripcionEstadoDeProyecto(proyecto.getIdCatEstadoProyecto()));
        String formato = getResources().getString(R.string.formato_fecha);
        // The date pattern comes from resources. Locale.US keeps month names and digits the same
        // whatever the device language.
        SimpleDateFormat formatter = new SimpleDateFormat(formato, Locale.US);
        valueIniciotv.setText(formatter.format(proyecto.getFechaInicia()));
        valueFintv.setText(formatter.format(proyecto.getFechaFinaliza()));
        DecimalFormat df = new DecimalFormat( "#,##0.00" );
        montoOriginalSignTv.setText(proyecto.getMoneda());
        montoOriginalValueTv.setText(df.format(proyecto.getMontoOriginal()));
        montoModificationValueTv.setText(df.format(proyecto.getMontoModificado()));
        montoModificationSignTv.setText(proyecto.getMoneda());

        // Each avance value is a fraction of 1. The text keeps two decimals and the bar gets the
        // rounded whole number, e.g. 0.4567 gives "45.67%" and progress 46.
        Double valorFisico = TOTAL_PROGRESS * proyecto.getAvanceFisico();
        Double valorFinanciero = TOTAL_PROGRESS * proyecto.getAvanceFinanciero();
        Double valorTiempo = TOTAL_PROGRESS * proyecto.getTiempo();
        Double valorPendienteEjecutar = TOTAL_PROGRESS * proyecto.getPendienteEjecutar();
        String TextoFisico = df.format(valorFisico) + "%";
        fisicoBar.setProgress((int) Math.round(valorFisico));
        fisicoBarTv.setText(TextoFisico);
        String textoFinanciero = df.format(valorFinanciero) + "%";
        financerioBar.setProgress((int) Math.round(valorFinanciero));
        financerioBarTv.setText(textoFinanciero);
        String textoTiempo = df.format(valorTiempo) + "%";
        tiempoBar.setProgress((int) Math.round(valorTiempo));
        tiempoBarTv.setText(textoTiempo);
        String textoPendienteEjecutar = df.format(valorPendienteEjecutar) + "%";
        pendienteBar.setProgress((int) Math.round(valorPendienteEjecutar));
        pendienteBarTv.setText(textoPendienteEjecutar);
    }

    /**
     * Muestra un Snackbar para darle al usuario información sobre las proyectos en la interfaz
     * de Información de Proyectos. El mensaje se mostrará mientras el usuario de un "click"
     * sobre el mensaje.
     *
     * @param contexto      Contexto
     * @param vista         Vista
     * @param contenido     Contenido
     */
    public static void mostrarSnackbarDeDetalle(Context contexto, View vista, String contenido) {
        try {
            // LENGTH_INDEFINITE keeps the message up until the action button is tapped.
            Snackbar snackbar = Snackbar.make( vista, contenido, Snackbar.LENGTH_INDEFINITE );
            // Cambia el color del fondo del Snackbar
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(ContextCompat.getColor(contexto, R.color.snackbarBackgroundColor));
            // Cambia el color y tamaño del texto
            TextView textView = sbView.findViewById(android.support.design.R.id.snackbar_text);
            // setTextSize(float) takes the size in sp.
            textView.setTextSize(16);
            textView.setTextColor(Color.WHITE);
            // Acción al hacer clic sobre el Snackbar
            snackbar.setAction(" ", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Ícono de confirmación en el botón de acción
            TextView tvSnackbar = sbView.findViewById(android.support.design.R.id.snackbar_action);
            tvSnackbar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_white_24dp, 0, 0, 0);
            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
