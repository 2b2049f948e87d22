/*
 * Plain record of public fields with defaults, so no field starts null.
 */
package pt.elsif.agleitura;

class RecItinerario {
	public int NumRegisto = 0;
	public String Identificador = "";
	public String ClienteDescricao = "";
	public String Morada = "";
	public String Localidade = "";
	public boolean Selected = false;
}
