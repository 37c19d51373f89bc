/*
 * Holds one project's identity, amounts, progress and dates. The JSON constructor fills only the
 * ids, names and management type. actualizarDatos then finds the matching entry in the JSON array
 * cached under "tblProyectos" in SharedPreferences and hands it to obtenerDatosDeJSONObject, which
 * overwrites every field. Because matching uses idCliente and idProyecto, those must be set before
 * actualizarDatos is called; on a default-constructed object both are 0.
 */
package models;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Proyecto implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private static final String COLUMN_ID_EDO_PROYECTO = "IdCatEstadoProyecto";
	private static final String COLUMN_NOMBRE_PROYECTO = "NombreProyecto";
	private static final String COLUMN_ALIAS_PROYECTO = "AliasProyecto";
	private static final String COLUMN_MONTO_ORIGINAL = "MontoOriginal";
	private static final String COLUMN_MONTO_PAGADO = "MontoPagado";
	private static final String COLUMN_AVANCE_FISICO = "AvanceFisico";
	private static final String COLUMN_AVANCE_FINANCIERO = "AvanceFinanciero";
	private static final String COLUMN_FECHA_INICIA = "FechaInicia";
	private static final String COLUMN_FECHA_FINALIZA = "FechaFinaliza";
	private static final String COLUMN_ID_TIPO_GESTION = "idTipoGestion";
	private static final String COLUMN_MONTO_MODIFICADO = "MontoModificado";
	private static final String COLUMN_ID = "IdProyecto";
	private static final String COLUMN_MONEDA = "Moneda";
	private static final String COLUMN_MONTO_EJECUTADO = "MontoEjecutado";
	
	private int idProyecto;
	private int idCliente;
	/**
	 * Boxed Doubles are null until obtenerDatosDeJSONObject loads them, so callers that unbox a
	 * getter result fail before that.
	 */
	private Double tiempo;
	private Double pendienteEjecutar;
	private int diasProyecto = 0;
	private int diasTranscurridos = 0;
	private int idCatEstadoProyecto;
	private String nombreProyecto;
	private String aliasProyecto;
	private Double montoOriginal;
	private Double montoModificado;
	private Double montoPagado;
	private Double montoEjecutado;
	private Double avanceFisico;
	private Double avanceFinanciero;
	private Date fechaInicia;
	private Date fechaFinaliza;
	private String moneda;
	private int idTipoGestion;
	
	public Proyecto(){}
	
	/**
	 * Only the name and alias are set; the ids stay 0, so actualizarDatos would match only entries
	 * whose two ids are both 0.
	 */
	public Proyecto(String NombreProyecto, String alias){
		nombreProyecto = NombreProyecto;
		aliasProyecto = alias;
	}
	
	/**
	 * Each getInt or getString throws on a missing key. Fields read before the failure keep their
	 * values and later ones keep defaults: without "AliasProyecto", aliasProyecto stays null and
	 * idTipoGestion stays 0. The exception is only printed.
	 */
	public Proyecto(JSONObject proyectoJson){
		try{		
			idCliente = proyectoJson.getInt("IdCliente");
			idProyecto = proyectoJson.getInt("IdProyecto");
			nombreProyecto = proyectoJson.getString("NombreProyecto");
			aliasProyecto = proyectoJson.getString("AliasProyecto");
			// The management type is read from the key "TipoGestion".
			idTipoGestion = proyectoJson.getInt("TipoGestion");			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	public String getNombreProyecto() {
		return nombreProyecto;
	}
	
	public String getAliasProyecto() {
		return aliasProyecto;
	}

	// No modifica el valor de idTipoGestion
	public void setIdTipoGestion(int idtipogestion) {
	}	
	public Double getMontoPagado() {
		return montoPagado;
	}

	public Double getMontoEjecutado() {
		return montoEjecutado;
	}
	
	public Double getTiempo() {
		return tiempo;
	}

	public Double getPendienteEjecutar() {
		return pendienteEjecutar;
	}

	public int getDiasProyecto() {
		return diasProyecto;
	}

	public int getDiasTranscurridos() {
		return diasTranscurridos;
	}

	public int getIdCatEstadoProyecto() {
		return idCatEstadoProyecto;
	}

	public String getMoneda() {
		return moneda;
	}

	public Double getMontoOriginal() {
		return montoOriginal;
	}

	public Double getMontoModificado() {
		return montoModificado;
	}

	public Date getFechaInicia() {
		return fechaInicia;
	}

	public Date getFechaFinaliza() {
		return fechaFinaliza;
	}
	
	public int getIdCliente() {
		return idCliente;
	}
	
	public int getIdProyecto() {
		return idProyecto;
	}
	
	public Double getAvanceFisico() {
		return avanceFisico;
	}

	public Double getAvanceFinanciero() {
		return avanceFinanciero;
	}
	
	public int getIdTipoGestion(){
		return idTipoGestion;
	}
	
	public void actualizarDatos(Context context){
		SharedPreferences sharedPref = context.getSharedPreferences("tblProyectos", Context.MODE_PRIVATE);
		String result = sharedPref.getString("tblProyectos", "");
		// An empty string means nothing was cached, and the object is left unchanged.
		if(!result.equals("")){
			try{
				JSONArray proyectos = new JSONArray(result);
				// Every entry whose two ids match is applied in array order, so with duplicates
				// the last one wins. An exception on any entry stops the scan and keeps what
				// earlier entries set.
				for(int j = 0; j < proyectos.length(); j++){
					JSONObject proyectoJson = proyectos.getJSONObject(j);
					if(proyectoJson.getInt("IdCliente") == idCliente && proyectoJson.getInt("IdProyecto") == idProyecto)
					{
						obtenerDatosDeJSONObject(proyectoJson); //actualiza esta clase con los parametros de este proyecto en el JSON
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}		
	}
	
	private void obtenerDatosDeJSONObject(JSONObject jsonObject){
		try{
			nombreProyecto = jsonObject.getString("NombreProyecto");
			aliasProyecto = jsonObject.getString("AliasProyecto");
			// Dates use day/month/four-digit year in the US locale.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
			try {
				fechaInicia = sdf.parse(jsonObject.getString("FechaInicia"));
				fechaFinaliza = sdf.parse(jsonObject.getString("FechaFinaliza"));
			} catch (ParseException e) {
				e.printStackTrace();
				fechaInicia = new Date();
				fechaFinaliza = new Date();
			}
			
			// getDouble accepts numeric strings too; a missing or non-numeric key throws, leaving
			// this and all later fields with their previous values.
			montoOriginal = jsonObject.getDouble("MontoOriginal");
			montoModificado = jsonObject.getDouble("MontoModificado");
			montoEjecutado = jsonObject.getDouble("MontoEjecutado");
			montoPagado = jsonObject.getDouble("MontoPagado");
			avanceFisico = jsonObject.getDouble("AvanceFisico");
			avanceFinanciero = jsonObject.getDouble("AvanceFinanciero");
			tiempo = jsonObject.getDouble("Tiempo");
			diasProyecto = jsonObject.getInt("DiasProyecto");
			// getInt truncates a fractional value, so 12.9 becomes 12.
			diasTranscurridos = jsonObject.getInt("DiasTranscurridos");
			pendienteEjecutar = jsonObject.getDouble("PendienteEjecutar");
			// The ids are rewritten from the entry itself; when reached through actualizarDatos
			// they equal the values that matched.
			idProyecto = jsonObject.getInt("IdProyecto");
			idCliente = jsonObject.getInt("IdCliente");					
			idCatEstadoProyecto = jsonObject.getInt("IdCatEstadoProyecto");
			moneda = jsonObject.getString("Moneda");
			idTipoGestion = jsonObject.getInt("TipoGestion");
			
		}catch(JSONException e){
			e.printStackTrace();
		}
		
	}

	/**
	 * The text omits idCliente, the day counts, tiempo and pendienteEjecutar.
	 */
	@Override
	public String toString() {
		return "Proyecto [" +
						", IdProyecto=" + idProyecto +
						", IdCatEstadoProyecto=" + idCatEstadoProyecto +
						", NombreProyecto=" + nombreProyecto +
						", AliasProyecto=" + aliasProyecto +
						", FechaInicia=" + fechaInicia +
						", FechaFinaliza=" + fechaFinaliza +
						", Moneda=" + moneda +
						", MontoOriginal=" + montoOriginal +
						", MontoModificado=" + montoModificado +
						", MontoPagado=" + montoPagado +
						", MontoEjecutado=" + montoEjecutado +
						", AvanceFisico=" + avanceFisico +
						", AvanceFinanciero=" + avanceFinanciero +
						", idTipoGestion=" + idTipoGestion +
						"]";
	}

	
}
