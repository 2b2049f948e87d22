package pt.elsif.agleitura;

import android.content.Context;
import android.database.Cursor;

/**
 * A meter (row of the company's MovLeituras): client, address, limits and its last reading.
 * A new instance is empty (texts "", numbers 0).
 */
public class CTabContador
{
	public String Identificador="",ClienteDescricao="",AgrupamentoDescricao="",Morada="",Localidade="",UltData="";
	public int Cliente=0,NumContagens=0;
	public double UltLeitura=0,Minimo=0,Maximo=0;

//--------------------------------------------------------------------------------------------------
	/**
	 * Loads the meter identificador from the company database. Returns true when it was found;
	 * false (fields untouched) when it does not exist or the database cannot be opened.
	 */
	public boolean LoadDB(Context ctx,String identificador)
	{
		boolean found=false;
		DB_Empresa dbEmp=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
		try
		{
			dbEmp.open();
			Cursor c=dbEmp.Database().rawQuery("SELECT * FROM MovLeituras WHERE Identificador=?",new String[]{identificador});
			if (c.moveToFirst())
			{
				Identificador=FuncoesDB.cs(c,"Identificador");
				Cliente=FuncoesDB.ci(c,"Cliente");
				ClienteDescricao=FuncoesDB.cs(c,"ClienteDescricao");
				AgrupamentoDescricao=FuncoesDB.cs(c,"AgrupamentoDescricao");
				Morada=FuncoesDB.cs(c,"Morada");
				Localidade=FuncoesDB.cs(c,"Localidade");
				UltData=FuncoesDB.cs(c,"UltData");
				UltLeitura=FuncoesDB.cd(c,"UltLeitura");
				Minimo=FuncoesDB.cd(c,"Minimo");
				Maximo=FuncoesDB.cd(c,"Maximo");
				NumContagens=FuncoesDB.ci(c,"NumContagens");
				found=true;
			}
			c.close();
		}
		catch (Exception e) { e.printStackTrace(); }
		finally { dbEmp.close(); }

		return(found);
	}
}
