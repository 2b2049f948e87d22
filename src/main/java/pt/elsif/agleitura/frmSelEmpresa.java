package pt.elsif.agleitura;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Company management: lists the companies of Configura, makes a new one or edits the selected one
 * in frmConfig, and makes the selected one the active company.
 */
public class frmSelEmpresa extends Activity
{
	private ListViewManager lvwEmpresas;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selempresas);
		setTitle("Manuten\u00e7\u00e3o de Empresas");

		lvwEmpresas=(ListViewManager)findViewById(R.id.selempresas_lvwEmpresas);
		lvwEmpresas._setDbName(MainMod.DB_ConfigName);
		lvwEmpresas._addColumn(new ListViewColumn("SQLDatabase","Base de Dados",105,0,0,"",0));
		lvwEmpresas._addColumn(new ListViewColumn("SQLServer","Servidor",70,0,0,"",0));
		lvwEmpresas._addColumn(new ListViewColumn("Utilizador","Utilizador",75,0,0,"",0));
		lvwEmpresas._addColumn(new ListViewColumn("Activo","Activa",50,0,3,MainMod.Lista_SimNao,0));
		lvwEmpresas._addColumn(new ListViewColumn("NumRegisto","",0,0,4,"",0));
		lvwEmpresas._setSQLStatement("Select NumRegisto, SQLDatabase, SQLServer, Utilizador, Activo from Configura Order By NumRegisto");

		((Button)findViewById(R.id.butInserir)).setOnClickListener(new View.OnClickListener()
		{	public void onClick(View v)
			{
				startActivityForResult(frmConfig.GetBaseIntent(frmSelEmpresa.this,"N",0),0);
			}
		});

		((Button)findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener()
		{	public void onClick(View v)
			{
				if (Selecionado())
					startActivityForResult(frmConfig.GetBaseIntent(frmSelEmpresa.this,"A",lvwEmpresas._getIntColumnValue("NumRegisto")),0);
			}
		});

		((Button)findViewById(R.id.butSeleccionar)).setOnClickListener(new View.OnClickListener()
		{	public void onClick(View v)
			{
				if (!Selecionado()) return;

				DB_Config dbConfig=new DB_Config(frmSelEmpresa.this,MainMod.DB_ConfigName);
				dbConfig.open();
				ContentValues values=new ContentValues();
				values.put("Activo",0);
				dbConfig.Database().update("Configura",values,null,null);
				values.put("Activo",1);
				dbConfig.Database().update("Configura",values,"NumRegisto=?",new String[] {lvwEmpresas._getStringColumnValue("NumRegisto")});
				dbConfig.close();

				setResult(RESULT_OK);
				finish();
			}
		});

		lvwEmpresas._Load();
	}

//--------------------------------------------------------------------------------------------------

	private boolean Selecionado()
	{
		if (lvwEmpresas._getSelectedRecordIndex()<0)
		{
			new Alert(this).ShowInfoAlert("Aten\u00e7\u00e3o","Seleccione uma empresa!","OK");
			return(false);
		}
		return(true);
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,android.content.Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
		lvwEmpresas._Load();
	}
}
