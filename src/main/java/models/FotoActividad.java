/*
 * Treats two activity photos as equal when their photo paths, from getRutaFoto, are equal.
 */
package models;

public class FotoActividad extends Fotografia {
	
	@Override
	public boolean equals(Object obj){
		FotoActividad f;
		if (obj instanceof FotoActividad){
			
			f = (FotoActividad) obj;
			if (this.getRutaFoto().equals(f.getRutaFoto()))
				return true;
			else
				return false;
		} else
			return false;
	}
}
