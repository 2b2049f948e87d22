/*
 * Dialog that lists the users who have itinerary rows, lets the operator pick one, and copies that
 * user's itinerary to the configured current user. show loads the list each time the dialog opens.
 * OK starts CopiaItinerario, which reads the selected user's rows and inserts them into both the
 * company and the transfer database, then reports success to the listener and dismisses the
 * dialog. Cancel reports false and dismisses at once.
 */
package pt.elsif.agleitura;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;

public class dlgCopiaItinerario extends Dialog
{
	private Context mctx;
	private dlgCopiaItinerario thisInstance;
	
	private boolean mAllowGet=false;
	private boolean mCancel=false;
	private boolean mButtonClick=false;
	
	private ImageButton butBuscar;
	private ImageButton butPesq;
	private ImageButton butOk;
	private ImageButton butCancelar;
	
	private ListViewManager lvwRecs;
	
	public interface OnDialogResultListener
	{
    	public void onDialogDismiss(boolean result);
    }
    private OnDialogResultListener mResultListener;
    
    public void setOnDialogResultListener(OnDialogResultListener l)
    {
    	mResultListener = l;
    }
	
	public dlgCopiaItinerario(Context context) 
	{
		super(context);
	    this.mctx=context;
	    thisInstance=this;
	    initDialog();
	}
	
	public dlgCopiaItinerario(Context context,int theme)
	{  
		super(context,theme);
		this.mctx=context;
		thisInstance=this;
		initDialog();
	}
	
	@Override
	public void show()
	{
		// Loading after super.show makes the list reflect the database each time the dialog is
		// opened.
		super.show();
		
		lvwRecs._Load();
	}
	
	private void initDialog()
	{
		this.setContentView(R.layout.dlgcopiaitinerario);
		this.setTitle("Cópia de Itinerário");
		
		butOk=(ImageButton)findViewById(R.id.butOk);
		butCancelar=(ImageButton)findViewById(R.id.butCancelar);
		lvwRecs=(ListViewManager)findViewById(R.id.lvwRecs);
		lvwRecs._setDbName(MainMod.DB_EmpresaName);
		lvwRecs._setRowHeight(80);
		lvwRecs._setCabHeight(50);
		lvwRecs._setPermanentSelector(true);
		
		lvwRecs._setBackColor(this.mctx.getResources().getColor(R.color.lightgrey_lesstransp));
		lvwRecs._setTextcolor(this.mctx.getResources().getColor(R.color.black));
		lvwRecs._setPermanentSelector(true);
		
		lvwRecs._setFieldForRecordID("");
		
		ListViewColumn colCod=new ListViewColumn("Utilizador", "Código", 120, 0, 0, "",0);
		lvwRecs._addColumn(colCod);
		
		ListViewColumn colDes=new ListViewColumn("UtilizadorNome", "Nome", 100, 0, 0, "",0,false, true);
		lvwRecs._addColumn(colDes);
		
		// distinct yields one row for each pair of user code and name.
		lvwRecs._setSQLStatement("Select distinct ItinerarioLeituras.Utilizador, ItinerarioLeituras.UtilizadorNome From ItinerarioLeituras Order By ItinerarioLeituras.Utilizador");

		butCancelar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				// The listener hears false before the dialog closes.
				mButtonClick=true;
				mCancel=true;
				if(thisInstance.mResultListener!=null)
				{
					thisInstance.mResultListener.onDialogDismiss(false);
				}
				dismiss();
			}
		});
		
		butOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// With no user selected, only an alert is shown and the dialog stays open.
				if(lvwRecs._getSelectedRecordIndex()<0)
				{
					Alert alert=new Alert(mctx);
					alert.ShowInfoAlert("Atenção", "Não seleccionou o Utilizador para cópia!", "Voltar");
					return;
				}
				// With zero records in the list, no copy starts and the dialog stays open.
				boolean mConfirm=(lvwRecs._getRecordCount()==0 ? false : true);
				mButtonClick=true;
				mCancel=false;
				if(mConfirm)
				{
					CopiaItinerario mCopia=new CopiaItinerario();
					mCopia.execute();
				}
			}
		});
	}
	
	/**
	 * Holds one itinerary row of the source user: its identifier and position.
	 */
	private class recsCopia
	{
		public String identificador="";
		public int ordem=0;
	}
	
	private class CopiaItinerario extends AsyncTask<Void, Void, Void>
	{
		private String mUtilCopia="";
		private boolean mCopiou=false;
		ProgressDialog pgCopia;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			pgCopia = ProgressDialog.show(mctx, "Aguarde por favor","Copiando Itinerário", true, false);
			// The selected user is read here, on the UI thread, because the list view must not be
			// touched from doInBackground.
			mUtilCopia=lvwRecs._getStringColumnValue("Utilizador");
		}
		
		@Override
		protected Void doInBackground(Void... arg0) 
		{
			DB_Empresa dbEmp=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
			DB_Transf dbTrf=new DB_Transf(mctx,MainMod.DB_TransfName);
			try
			{
				dbEmp.open();
				dbTrf.open();
				
				// copy the selected user's itinerary to the current user
				ArrayList<recsCopia> mRecsCopia=new ArrayList<recsCopia>();
				// All rows are read into memory and the cursor is closed before any insert, so the
				// query is finished before the same table is written.
				Cursor itinerario=dbEmp.Database().rawQuery("Select Identificador, Ordem from ItinerarioLeituras Where Utilizador=?", new String[]{mUtilCopia});
				while(itinerario.moveToNext())
				{
					recsCopia mRec=new recsCopia();
					mRec.identificador=itinerario.getString(itinerario.getColumnIndex("Identificador"));
					mRec.ordem=itinerario.getInt(itinerario.getColumnIndex("Ordem"));
					mRecsCopia.add(mRec);
				}
				itinerario.close();
				
				for(int i=0;i<mRecsCopia.size();i++)
				{
					ContentValues cv=new ContentValues();
					// The transfer row gets the user, identifier and order. The same ContentValues
					// then gains UtilizadorNome, also set to the user code, for the company row.
					cv.put("Utilizador", MainMod.config_Utilizaor);
					cv.put("Identificador", mRecsCopia.get(i).identificador);
					cv.put("Ordem", mRecsCopia.get(i).ordem);
					// insertOrThrow throws on a constraint conflict such as a duplicate row, which
					// ends the loop. Rows inserted before it stay, because no transaction wraps
					// the loop.
					dbTrf.Database().insertOrThrow("ItinerarioLeituras", "", cv);
					cv.put("UtilizadorNome", MainMod.config_Utilizaor);
					dbEmp.Database().insertOrThrow("ItinerarioLeituras", "", cv);
				}
				// Reached only after every row was inserted into both databases.
				mCopiou=true;
			}
			catch (Exception e)
			{
				// An exception ends the copy; onPostExecute then reports false.
				if(dbEmp.Database().isOpen()) dbEmp.Database().close();
				if(dbTrf.Database().isOpen()) dbTrf.Database().close();
			}
			finally
			{
				// Runs on success and after an exception, so both databases end closed either way.
				if(dbEmp.Database().isOpen()) dbEmp.Database().close();
				if(dbTrf.Database().isOpen()) dbTrf.Database().close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			pgCopia.dismiss();
			// The listener receives true only when every row was copied.
			if(thisInstance.mResultListener!=null)
			{
				thisInstance.mResultListener.onDialogDismiss(mCopiou);
			}
			// The dialog closes whether or not the copy succeeded; only the listener learns the
			// outcome.
			thisInstance.dismiss();
		}

	}
	
}
