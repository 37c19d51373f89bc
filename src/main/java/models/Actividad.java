/*
 * Holds one activity's data as a subclass of Proyecto. It keeps its own client and project ids,
 * which override the superclass getters, plus amounts, quantities and progress values that
 * toString prints.
 */
package models;

import java.io.Serializable;

public class Actividad extends Proyecto implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * These strings match JSON key names read elsewhere, such as "IdActividad" and "Descripcion"
	 * in RegisterTasksLevelsContent.
	 */
	public static final String COLUMN_CANTIDAD_EJECUTADA = "CantidadEjecutada";
	public static final String COLUMN_DESCRIPCION = "Descripcion";
	public static final String COLUMN_CANTIDAD_CONTRATADA = "CantidadContratada";
	public static final String COLUMN_PRECIO_UNITARIO = "PrecioUnitario";
	public static final String COLUMN_MONTO_CONTRATADO = "MontoContratado";
	public static final String COLUMN_ORDEN_ACTIVIDAD = "OrdenActividad";
	public static final String COLUMN_PORC_AVANCE = "PorcentajeAvance";
	public static final String COLUMN_MONTO_AVANCE = "MontoAvance";
	public static final String COLUMN_COD_INSTITUCIONAL = "CodigoInstitucional";
	public static final String COLUMN_ID_PROYECTO = "IdProyecto";
	public static final String COLUMN_FECHA_ACTUALIZACION = "FechaActualizacion";
	public static final String COLUMN_ID = "IdActividad";
	public static final String COLUMN_ID_CLIENTE = "IdCliente";
	
	/**
	 * These ids shadow the private fields of the same name in Proyecto. The setters here never
	 * touch those, so Proyecto's own code, such as actualizarDatos, matches on its fields and not
	 * on these.
	 */
	private int 			idCliente;
	private int 			idProyecto;
	private int 			idActividad;
	private int 			idActividadPadre;
	private int				idNivel; 
	private int				idClase;
	private String			descripcion;
	/**
	 * Boxed Doubles stay null until assigned, and toString then prints "null" for them.
	 */
	private Double			cantidadContratada;
	private Double			cantidadEjecutada;
	private Double			precioUnitario;
	private Double			montoContratado;
	private Double			montoAvance;
	private Double 			porcAvance;
	private String			codigoInstitucional;
	private int				ordenActividad;
	private String 			fechaActualizacion;
	private int 			idAsignacionUnidad;
	
	
	@Override
	public int getIdCliente() {
		return idCliente;
	}



	public void setIdCliente(int idCliente) {
		this.idCliente = idCliente;
	}



	@Override
	public int getIdProyecto() {
		return idProyecto;
	}



	public int getIdActividad() {
		return idActividad;
	}



	public void setIdActividad(int idActividad) {
		this.idActividad = idActividad;
	}



	public String getDescripcion() {
		return descripcion;
	}



	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}



	public void setIdProyecto(int idProyecto) {
		this.idProyecto = idProyecto;
	}



	/**
	 * The output begins "Actividad [, IdCliente=" because every entry, the first included, is
	 * prefixed with a comma separator.
	 */
	@Override
	public String toString() {
		return "Actividad [" +
				", IdCliente=" + idCliente +
				", IdProyecto=" + idProyecto +
				", IdActividad=" + idActividad +
				", CodigoInstitucional=" + codigoInstitucional +
				", Descripcion=" + descripcion +
				", CantidadContratada=" + cantidadContratada +
				", PrecioUnitario=" + precioUnitario +
				", MontoContratado=" + montoContratado +
				", MontoAvance=" + montoAvance +
				", CantidadEjecutada=" + cantidadEjecutada +
				", PorcentajeAvance=" + porcAvance +
				", FechaActualizacion=" + fechaActualizacion +
				", OrdenActividad=" + ordenActividad +
				", OrdenActividad=" + idActividadPadre +
				"]";
	}

	
	
}
