/*
 * A screen for recording readings against a contador identifier. The identifier can be typed,
 * scanned or picked from a search, and VerContador then loads the contador and its history from
 * the company database into the form. The save button runs VerificaLancamento, which checks the
 * reading against the last reading and the Minimo/Maximo range. GravaLancamento then writes
 * MovLeituras in the transfer database and MovLeiturasHist in the company database, and can also
 * reorder the user's ItinerarioLeituras in both databases. The previous/next buttons run
 * GetProxAntContador to walk that itinerary. mLastIdentificador is shared state: VerContador and
 * GravaLancamento set it, and it anchors navigation and itinerary insertion.
 */
package pt.elsif.agleitura;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.UUID;

public class frmRecolha extends Activity {
	
	/**
	 * Holds the activity itself; it is used as the Context for every database and dialog, and it
	 * is cast back to Activity for the scanner.
	 */
	Context m_ctx;
	TextView lblContadorCliente;
	TextView lblContadorInfo;
	Edata edatData;
	Edata edatUltData;
	EValor evalLeitura;
	EValor evalUltLeitura;
	ETextBox txtContador;
	Button butGravar;
	Button butCancelar;
	Button butItinerario;
	Button butRecolhaAnt;
	Button butRecolhaSeguinte;
	CheckBox chkSaveItinerario;

	
	ImageButton butQRCode;
	ImageButton butVerContador;
	ImageButton butPesqContador;
	boolean m_bigscr=false;
	
	/**
	 * Identifier of the contador last loaded or saved. GetProxAntContador navigates relative to
	 * it, and GravaLancamento inserts the saved contador into the itinerary right after it.
	 */
	private String mLastIdentificador="";
	private boolean UpdateItinerario=false;

	/**
	 * Builds an explicit intent for this activity with an empty extras bundle attached, so callers
	 * can add extras before starting it.
	 */
	public static Intent GetBaseIntent(Context ctx)
	{
		Intent intent= new Intent(ctx,frmRecolha.class);
		intent.putExtras(new Bundle());
		return intent;
		
	}
	@Override
	protected void onStart() {
		super.onStart();	
	}
	@Override
	protected void onDestroy() {

		super.onDestroy();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		m_ctx=this;
		
		setTitle("Recolha de Leituras");
		
		setContentView(R.layout.frmrecolha);
	
		getIntent().getExtras();
		
		
		lblContadorCliente=(TextView) findViewById(R.id.frmRecolha_lblContadorCliente);
		lblContadorInfo=(TextView) findViewById(R.id.frmRecolha_lblContadorInfo);
		
		edatData=(Edata) findViewById(R.id.frmRecolha_edatData);
		// The reading date cannot be edited here: LimpaTudo sets it to the current date, and
		// VerificaLancamento reads it when saving.
		edatData.setEnabled(false);
		
		edatUltData=(Edata) findViewById(R.id.frmRecolha_edatUltData);
		edatUltData.setEnabled(false);
		
		evalLeitura=(EValor) findViewById(R.id.frmRecolha_evalLeitura);
		// Both reading fields use the same number of decimals, taken from the general parameter in
		// MainMod.
		evalLeitura._setNumDec(MainMod.ParamGeral_CasaDecQuant);
		evalLeitura._setEditOnAlert(true);
		// Keyboard focus is off and _setEditOnAlert is on, with the dialog title set on the next
		// line, so the value is not typed in place.
		evalLeitura.setFocusable(false);
		evalLeitura._setTituloDialogEdit("Leitura");
		

		
		evalUltLeitura=(EValor) findViewById(R.id.frmRecolha_evalUltLeitura);
		evalUltLeitura.setEnabled(false);
		evalUltLeitura._setNumDec(MainMod.ParamGeral_CasaDecQuant);
		
		butQRCode=(ImageButton) findViewById(R.id.frmRecolha_butQRCode);
		butQRCode.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				// Starts a scan for any barcode type through the ZXing integrator; the result
				// arrives later in onActivityResult.
				IntentIntegrator integ = new IntentIntegrator((Activity)m_ctx);
				integ.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
				
			}
		});
		
		butVerContador=(ImageButton) findViewById(R.id.frmRecolha_butVerContador);
		butVerContador.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty or blank identifier is ignored, so the lookup never runs with an empty
				// parameter.
				String cont=txtContador.getText().toString().trim();
				if (cont.length()==0)
					return;
				new VerContador().execute(cont);
			}
		});
		
		butPesqContador=(ImageButton) findViewById(R.id.frmRecolha_butPesqContador);
		butPesqContador.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
							
				// The search picks a contador and loads it through VerContador only when its
				// Identificador is non-empty; VerContador then writes the identifier into
				// txtContador itself.
				CTabPesqContadores PesqContadores=new CTabPesqContadores(m_ctx);
				PesqContadores._Init(m_ctx,false);
				PesqContadores.setOnClicouListener(new CTabPesqContadores.onClicouListener() {
					
					@Override
					public void onClicou(CTabContador contador) {
						if ((contador!=null) && (contador.Identificador.length()>0))
						{
							new VerContador().execute(contador.Identificador);
						}
						
					}
				});
				PesqContadores._ShowPesquisa();
				
			}
		});
		
		txtContador=(ETextBox) findViewById(R.id.frmRecolha_txtContador);
		// Each touch on the box clears the whole form, so stale data from the previous contador
		// never stays next to a new identifier. Returning false leaves the touch unconsumed so the
		// box still reacts normally.
		txtContador.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				LimpaTudo();
				return false;
			}
		});
		
		// The keyboard action key triggers the same lookup as the view button; returning true
		// marks the action as handled.
		txtContador.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				txtContador.setText(v.getText());
				
				butVerContador.performClick();
				
				
				return true;
			}
		});
		

		
		
		butGravar=(Button) findViewById(R.id.frmRecolha_butGravar);		
		butGravar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Alert alert=new Alert(m_ctx);
				
				String cont=txtContador.getText().toString();
				
				// Both the identifier and a configured user are required, because the history and
				// itinerary queries that follow are filtered by MainMod.config_Utilizaor.
				if (cont.trim().length()==0)
				{
					alert.ShowInfoAlert("Atenção", "Tem que introduzir o nº de contador!", "OK").show();
					return;
				}

				if (MainMod.config_Utilizaor.trim().length()==0)
				{
					alert.ShowInfoAlert("Atenção", "Tem que definir o utilizador nas configurações!", "OK").show();
					return;
				}

				// The check task copies the current reading and date in its constructor, on the UI
				// thread, before it runs in the background.
				VerificaLancamento VerContController=new VerificaLancamento(cont);
				VerContController.execute();

			}
		});
		
		butCancelar=(Button) findViewById(R.id.frmRecolha_butCancelar);
		butCancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				finish();
			}
		});
		
		
		butRecolhaAnt=(Button) findViewById(R.id.butRecolhaAnt);
		butRecolhaAnt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// "A" asks for the previous entry; GetProxAntContador treats only "P" as next and
				// anything else as previous.
				GetProxAntContador GetProxcontroller=new GetProxAntContador("A");
				GetProxcontroller.execute();
				
			}
		});
		
		butRecolhaSeguinte=(Button) findViewById(R.id.butRecolhaSeguinte);
		butRecolhaSeguinte.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				

				GetProxAntContador GetProxcontroller=new GetProxAntContador("P");
				GetProxcontroller.execute();
				
			}
		});
		
		butItinerario=(Button) findViewById(R.id.butItinerario);
		butItinerario.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intentBase=frmItinerario.GetBaseIntent(m_ctx);
				startActivity(intentBase);
				
			}
		});
		
		// The checkbox is read once, when GravaLancamento is constructed, so changing it during a
		// save has no effect on that save.
		chkSaveItinerario=(CheckBox) findViewById(R.id.chkSaveItinerario);
		
		// Starts with a blank form dated today.
		LimpaTudo();

	}
	  /**
	   * parseActivityResult returns null for requests that did not come from the scanner, and
	   * those are ignored. A cancelled scan gives null contents, which TextView shows as empty
	   * text, so the lookup click then returns early.
	   */
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
	    try {
	        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	        if (result != null) {
	            String contents = result.getContents();
	            txtContador.setText(contents);
	            butVerContador.performClick();
	        }
	    }catch(Exception ex){
	    	ex.printStackTrace();
	    }  

	 }
	  /**
	   * Resets the identifier, both readings, the info labels and the last date, and sets the
	   * reading date to now. The previous/next button captions are left as they are.
	   */
	  private void LimpaTudo()
		{
			txtContador.setText("");
			
			evalUltLeitura._setValor(0);
			evalLeitura._setValor(0);
			
			edatData._setDataNow();
			edatUltData._setDataAMD("");
			
			lblContadorCliente.setText("");
			lblContadorInfo.setText("");	
			

		}
	
	/**
	 * Loads one contador by identifier in the background. The fields carry what doInBackground
	 * found to onPostExecute, which fills the form on the UI thread.
	 */
	class VerContador extends AsyncTask<String, Void, Boolean>
	{
		CTabContador m_contador;
		double m_leitura=0;
		double m_ultleitura=0;
		String m_data="";
		int m_registoserver=0;
		boolean m_temhist=false;
		private String mItinerarioAnt ="";
		private String mItinerarioProx ="";
		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Clears the reading first, so a value from the previous contador is not left showing
			// if the new one has no pending reading.
			evalLeitura._setValor(0);
			
		}

		@Override
		protected Boolean doInBackground(String... contador) {
			
			String m_contador_input=contador[0];
			
			m_contador=new CTabContador();
			
			// Existence depends only on LoadDB. A missing contador returns false and shows the
			// not-found alert; an SQLException in the queries below still returns true.
			if (m_contador.LoadDB(m_ctx,m_contador_input))
			{
				
				try { 
					DB_Empresa Empresa=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
					Empresa.open();
					
					// consulta para saber se esse registo ja existe na tabela
					m_temhist=false;
					
					// Takes the newest history row, whatever its RegistoServer flag is. If that
					// flag is 0 or the row is absent, onPostExecute shows its reading (0 when
					// absent) as the reading being edited.
					String selectQuery = "Select RegistoServer, Leitura  from MovLeiturasHist Where Identificador=? " +
										" Order By Data Desc";
					
					Cursor c = Empresa.Database().rawQuery(selectQuery,new String[]{m_contador_input});
					if (c != null ) {
						if  (c.moveToFirst()) {
							
							m_registoserver=FuncoesDB.ci(c, "RegistoServer");
							m_leitura=FuncoesDB.cd(c, "Leitura");
							
						}
						c.close();
					}
					
					//vou procurar a ultima leitura para sincronizar - mesmo com a ultima que ja foi recolhida
					
					selectQuery = "Select RegistoServer, Leitura, Data from MovLeiturasHist Where Identificador=? and ifnull(RegistoServer,0)=1 Order By Data Desc";
					
					// The newest row with RegistoServer=1 gives the last confirmed reading and
					// date. When one is found, m_temhist makes onPostExecute prefer it over the
					// contador's own UltLeitura and UltData.
					Cursor c_hist = Empresa.Database().rawQuery(selectQuery,new String[]{m_contador_input});
					if (c_hist != null ) {
						if  (c_hist.moveToFirst()) {
							
							m_data=FuncoesDB.cs(c_hist, "Data");
							m_ultleitura=FuncoesDB.cd(c_hist, "Leitura");
							m_temhist=true;
							
						}
						c_hist.close();
					}
					
					mItinerarioAnt="";
					mItinerarioProx="";
					
					// Previous entry: the largest Ordem below this contador's Ordem in the user's
					// itinerary. If the contador is not in the itinerary, the subquery yields
					// NULL, the comparison matches nothing, and the button caption becomes empty.
					selectQuery = "Select Identificador from ItinerarioLeituras Where Ordem < (Select Ordem from ItinerarioLeituras Where Utilizador=? and Identificador=?) and Utilizador=? Order By Ordem Desc Limit 1";
					
					Cursor ca = Empresa.Database().rawQuery(selectQuery,new String[]{MainMod.config_Utilizaor,m_contador.Identificador,MainMod.config_Utilizaor});
					
					if  (ca.moveToNext()) {
						
						mItinerarioAnt=ca.getString(ca.getColumnIndex("Identificador"));
						
					}
					ca.close();
					

					
					// Next entry: the smallest Ordem above the contador's Ordem, with the same
					// empty result when the contador has no itinerary row.
					selectQuery = "Select Identificador from ItinerarioLeituras Where Ordem > (Select Ordem from ItinerarioLeituras Where Utilizador=? and Identificador=?) and Utilizador=? Order By Ordem Asc Limit 1";
					
					Cursor cp = Empresa.Database().rawQuery(selectQuery,new String[]{MainMod.config_Utilizaor,m_contador.Identificador,MainMod.config_Utilizaor});
					
					if  (cp.moveToNext()) {
						
						mItinerarioProx=cp.getString(cp.getColumnIndex("Identificador"));
						
					}
					cp.close();
					
					if ((mItinerarioAnt.trim().length()==0) && (mItinerarioProx.trim().length()==0))
					{
						
						selectQuery = "Select Identificador from ItinerarioLeituras Where Utilizador=? Order By Ordem Desc Limit 1";
						
						Cursor cu = Empresa.Database().rawQuery(selectQuery,new String[]{MainMod.config_Utilizaor});
						
						if  (cu.moveToNext()) {
							
							mLastIdentificador=cu.getString(cu.getColumnIndex("Identificador"));
							
							if (mLastIdentificador.equals(m_contador.Identificador))
							{
								mLastIdentificador="";
							}
							
							
						}
						cu.close();
					
						
						
					}
					Empresa.close();
				}catch (SQLException ex)
				{
					ex.printStackTrace();
				}
				return true;
			}
			else
				return false;
			
		}

		@Override
		protected void onPostExecute(Boolean ret) {
			super.onPostExecute(ret);
			
			if (ret==false)
			{
				Alert alert=new Alert(m_ctx);
				alert.ShowInfoAlert("Atenção", "Contador Inexistente!!", "OK").show();
				
				LimpaTudo();
				txtContador.requestFocus();
				
			}
			else
			{
				// Builds the info text line by line: the group description, address and locality
				// each appear only when non-empty, then Mínimo and Máximo always follow. For
				// example, with only a locality of "Centro", minimum 5 and maximum 40, it reads
				// "Centro", "Mínimo: 5", "Máximo: 40".
				String descrnocli="";
				
				if (m_contador.AgrupamentoDescricao.length()>0)
				{
					descrnocli=m_contador.AgrupamentoDescricao+"\n";
				}
				
				if (m_contador.Morada.trim().length()>0)
				{
					descrnocli=descrnocli+m_contador.Morada+"\n";
				}
				
				if (m_contador.Localidade.trim().length()>0)
				{
					descrnocli=descrnocli+m_contador.Localidade+"\n";
				}					
				
				descrnocli=descrnocli+"Mínimo: "+m_contador.Minimo+"\n";
				descrnocli=descrnocli+"Máximo: "+m_contador.Maximo+"\n";

				lblContadorCliente.setText(m_contador.ClienteDescricao);
				lblContadorInfo.setText(descrnocli);

				
				
				// The last reading and date come from the confirmed history when there is one;
				// otherwise they come from the contador record.
				if (m_temhist==true)
				{
					evalUltLeitura._setValor(m_ultleitura);
					edatUltData._setDataAMD(m_data);
				}
				else
				{
					evalUltLeitura._setValor(m_contador.UltLeitura);
					edatUltData._setDataAMD(m_contador.UltData);
				}
				
				//só coloca a leitura caso esteja a 0
				
				if (m_registoserver==0)
				{
					// A zero flag covers both a locally recorded reading not yet confirmed and no
					// history at all, in which case m_leitura is still 0. If the flag is non-zero
					// and confirmed history exists, the 0 set in onPreExecute stays.
					evalLeitura._setValor(m_leitura);
				}
				else if (m_temhist==false)
				{
					evalLeitura._setValor(0);
				}
				
				butRecolhaAnt.setText(mItinerarioAnt);
				butRecolhaSeguinte.setText(mItinerarioProx);
							
				// Makes this contador the anchor for previous/next and for itinerary insertion on
				// the next save.
				mLastIdentificador=m_contador.Identificador;
				
			
				// Replaces the typed text with the stored identifier and selects it, so the next
				// typing overwrites it.
				txtContador.setText(m_contador.Identificador);
				txtContador.selectAll();
				
				Funcoes.void_FechaTeclado(m_ctx, evalLeitura);

			}
			
		}
		
	}
	/**
	 * Validates a reading before saving and chooses the outcome. An empty message saves at once.
	 * Warnings ask for confirmation. A date before the last reading only shows a notice, and a
	 * missing contador only shows an alert.
	 */
	class VerificaLancamento extends AsyncTask<Void, Void, String>
	{

		
		CTabContador m_ctc;
		
		String m_contador="";
		String m_data="";
		String m_modo="N";
		String m_guid="";
		
		double m_leitura=0;
		int m_numregisto=0;
		
		boolean m_contador_existente=false;
		boolean m_podelancar=false;
		
		

		public VerificaLancamento(String contador)
		{
			m_contador=contador;
			
			// Snapshot taken on the UI thread, because the widgets must not be read from
			// doInBackground.
			m_leitura=evalLeitura._getValor();
			m_data=edatData._getDataAMD();
		}
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			// While a synchronisation runs, the task cancels itself before doInBackground starts.
			// AsyncTask then skips onPostExecute, so nothing is saved.
			if (MainMod.m_sync_running==true)
			{
				Alert sync_alert=new Alert(m_ctx);
				sync_alert.ShowInfoAlert("Atenção", "Sincronização em curso. Aguarde e tente novamente!", "OK").show();
				
				cancel(true);
			}
			
			
			
		}

		@Override
		protected String doInBackground(Void... params) {
			
			String message="";
			
			m_ctc=new CTabContador();
			
			if (m_ctc.LoadDB(m_ctx, m_contador))
			{
				m_contador_existente=true;
				m_podelancar=true;
				
				// The consumption is the new reading minus the last one. For example, last 120 and
				// new 135 give 15; with Minimo 5 and Maximo 10 this adds the above-maximum
				// warning. The range checks run only when NumContagens is above 0, and each bound
				// is checked only when the other bound is positive.
				double consumo=m_leitura-m_ctc.UltLeitura;
				if (m_ctc.NumContagens>0)
				{
				
					if (m_leitura<m_ctc.UltLeitura)
					{
						message=message+"A leitura recolhida é inferior à última leitura!\n";
					}
					
					if ((consumo<m_ctc.Minimo) && (m_ctc.Maximo>0))
					{
						message=message+"A leitura recolhida é inferior ao mínimo para este contador!\n";
					}
					
					if ((consumo>m_ctc.Maximo) && (m_ctc.Minimo>0))
					{
						message=message+"A leitura recolhida é superior ao máximo para este contador!\n";
					}

					
					// This is the only check that blocks saving. compareTo compares the strings
					// character by character, so it orders dates correctly only while both share
					// the same fixed-width date format.
					if (m_ctc.UltData.compareTo(m_data)>0)
					{
						m_podelancar=false;
						
						message=message+"A data é anterior à data da última leitura!\n";
					}
				}
			}
			else
			{
				// A missing contador leaves m_ctc without loaded data. onPostExecute stops at the
				// alert, so GravaLancamento never receives it.
				m_contador_existente=false;
				message="Contador Inexistente!";
			}
			
			
			// vou verificar se já existe esse registo em MovLeituras
			try{
				DB_Transf Transf=new DB_Transf(m_ctx, MainMod.DB_TransfName);
				Transf.open();
				
				// If the transfer database already has a MovLeituras row for this identifier with
				// a positive reading, its NumRegisto and Guid are kept so GravaLancamento updates
				// that row instead of inserting. Only the first row returned is considered.
				String selectQuery = "Select NumRegisto, Leitura, Guid from MovLeituras Where Identificador=?";
				Cursor c = Transf.Database().rawQuery(selectQuery,new String[]{m_contador});
				if (c != null ) {
					if  (c.moveToFirst()) {
						
						double leitura=FuncoesDB.cd(c, "Leitura");
						
						if (leitura>0)
						{						
							m_modo="A";
							m_numregisto=FuncoesDB.ci(c, "NumRegisto");
							m_guid=FuncoesDB.cs(c, "Guid");
						}
					}
					c.close();
				}
				Transf.close();

				
			}catch (SQLException ex)			
			{
				ex.printStackTrace();
			}
			
			return message;
		}

		@Override
		protected void onPostExecute(String result) {
			
			super.onPostExecute(result);
			
			// Any non-empty message means either a blocking condition or warnings; an empty one
			// goes straight to saving at the end.
			if (result.trim().length()>0)
			{
				
				if (m_contador_existente==false)
				{
					Alert alert=new Alert(m_ctx);
					alert.ShowInfoAlert("Atenção", result, "OK").show();
					
					return;
				}
				
				
				if (m_podelancar==false)
				{
					Alert alert=new Alert(m_ctx);
					alert.ShowInfoAlert("Atenção:", result, "Voltar").show();
					
				}
				else
				{
				
					Alert alert=new Alert(m_ctx);
					// The listener is attached after the dialog is shown. Button 1 ("Continuar")
					// saves, and button 2 just closes.
					alert.Show2ButtonAlert("Atenção", result, "Continuar", "Cancelar").show();
					
					alert.setOnRetAlertListener(new Alert.RetAlertListener() {
						
						@Override
						public void RetAlert(Context context, int ret, String titulo, String msg, String resposta) {
							
							if (ret==1)
							{
								GravaLancamento GravaController=new GravaLancamento(m_ctc, m_leitura, m_data, m_numregisto,m_guid);
								GravaController.execute();

							}
							else if (ret==2)
							{
								return;
							}
							
						}
					});	
					
					
				}
			}
			else
			{				
				GravaLancamento GravaController=new GravaLancamento(m_ctc, m_leitura, m_data,m_numregisto,m_guid);
				GravaController.execute();
				
			}
			
		}	
	}
	
	/**
	 * Performs the save in both databases. The progress dialog opens in the constructor on the UI
	 * thread and is dismissed in onPostExecute whatever the outcome.
	 */
	private class GravaLancamento extends AsyncTask<Void, Void, Boolean>
	{	
		
		private double m_leitura=0;
		private String m_data="";
		
		private  int m_numregistoupdate =0;
		private String m_guid="";
		private String m_errormsg="";
		private String proxContadorBotao="";
		private String antContadorBotao="";

		private ProgressDialog pgGrava;
		
		private CTabContador m_ctc;
		private boolean m_SaveItinerario=false;

		
		public GravaLancamento(CTabContador m_contador,double leitura,String data,int registoupdate,String guid)
		{
			m_ctc=m_contador;
			m_leitura=leitura;
			m_data=data;
			m_numregistoupdate=registoupdate;
			m_guid=guid;
			
			
			pgGrava=ProgressDialog.show(m_ctx, "Aguarde por favor", "Guardando leitura",true,false);
			
			m_SaveItinerario=chkSaveItinerario.isChecked();
			
		}
		protected void onPreExecute() {
			super.onPreExecute();	
			

		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			super.onPostExecute(result);
			pgGrava.dismiss();
			
			if (result==true)
			{
				//limpamos ecra
				LimpaTudo();
				txtContador.requestFocus();
				
				//colocamos os contadores anterior e seguinte nos botões
				
				butRecolhaSeguinte.setText(proxContadorBotao);
				// The neighbours are filled only when the itinerary was saved, so with the
				// checkbox off both captions become empty.
				butRecolhaAnt.setText(antContadorBotao);

				
			}
			else
			{
				Alert alert=new Alert(m_ctx);
				alert.ShowInfoAlert("Atenção", m_errormsg, "OK").show();
				
			}
		}


		@Override
		protected Boolean doInBackground(Void... params) {
			
			boolean ret=true;
			
			// consulta a ver se a data existe no historico
			
			if (m_numregistoupdate<=0)
			{
				DB_Empresa Empresa=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				Empresa.open();
				
				String selectQuery = "Select NumRegisto from MovLeiturasHist Where Identificador=? and Data=?";
				Cursor c = Empresa.Database().rawQuery(selectQuery,new String[]{m_ctc.Identificador,m_data});
				
				if (c != null ) {
					if  (c.moveToFirst()) {
						m_errormsg="Já efetuou uma recolha para esta data e a mesma já foi enviada!";
						ret=false;
					}
					c.close();
				}
				
				Empresa.close();
				
			}
			
			if (ret==false)
			{
				return ret;
			}
			
			// In the transfer database, an existing record is updated by its NumRegisto. A new one
			// gets a random UUID, which is stored in both MovLeituras and MovLeiturasHist and
			// later lets the history row be updated by Guid.
			DB_Transf Transf=new DB_Transf(m_ctx, MainMod.DB_TransfName);
			Transf.open();
			ContentValues values;
			
			values=new ContentValues();
			values.put("Identificador",m_ctc.Identificador);
			values.put("Leitura",m_leitura);
			values.put("Data",m_data);
			values.put("Cliente",m_ctc.Cliente);
			
			try 
			{
				if (m_numregistoupdate>0)
				{
					Transf.Update("MovLeituras", values,m_numregistoupdate);
				}
				else
				{
					//gera o uuid e coloca no guid
					
					m_guid=UUID.randomUUID().toString();
					values.put("Guid",m_guid);
					
					Transf.Database().insertOrThrow("MovLeituras", null, values);
				}
				
				// atualiza o itinerario
				if (m_SaveItinerario)
				{
					// ordematual is the contador's current position, or -1 when it has no
					// itinerary row. The new position is one past mLastIdentificador's Ordem; if
					// that gives 1, it becomes one past the user's highest Ordem. Example: A=1,
					// B=2, C=3 with anchor A and new contador D gives position 2, shifts B to 3
					// and C to 4, and inserts D at 2.
					Cursor c = Transf.Database().rawQuery("Select Ordem from ItinerarioLeituras Where Utilizador=? and Identificador=?",new String[]{MainMod.config_Utilizaor,m_ctc.Identificador});
					
					int ordematual=-1;
					
					if (c.moveToNext())
					{
						ordematual=c.getInt(c.getColumnIndex("Ordem"));
						
					}
					c.close();
					
					Cursor c2 = Transf.Database().rawQuery("Select Ordem from ItinerarioLeituras Where Utilizador=? and Identificador=?",new String[]{MainMod.config_Utilizaor,mLastIdentificador});
					
					int novaordem=1;
					
					if (c2.moveToNext())
					{
						novaordem=c2.getInt(c2.getColumnIndex("Ordem"))+1;
						
					}
					c2.close();
					
					if (novaordem==1)
					{
						
						c = Transf.Database().rawQuery("Select Ordem from ItinerarioLeituras Where Utilizador=? Order By Ordem Desc Limit 1",new String[]{MainMod.config_Utilizaor});
						
						if (c.moveToNext())
						{
							novaordem=c.getInt(c.getColumnIndex("Ordem"))+1;
							
						}
						c.close();

					}
					
					//fazemos o update dos registos para colocar o contador a seguir
					
					FuncoesDB.ExecStatement(Transf.Database(),"Update ItinerarioLeituras Set Ordem = Ordem + 1 Where Utilizador="+DatabaseUtils.sqlEscapeString(MainMod.config_Utilizaor)+" and Ordem >= "+String.valueOf(novaordem));
					
					if (ordematual==-1)
					{
						ContentValues itinerario=new ContentValues();
						itinerario.put("Utilizador",MainMod.config_Utilizaor);
						itinerario.put("Identificador",m_ctc.Identificador);
						itinerario.put("Ordem",novaordem);
						

						Transf.Database().insertOrThrow("ItinerarioLeituras", "", itinerario);					
						
						
					}
					else
					{
						// An existing entry is moved into the freed slot. When the anchor is the
						// contador itself, as after VerContador, with A=1, B=2, C=3 and B saved:
						// novaordem is 3, C moves to 4, and B moves to 3, so the relative order
						// stays the same.
						FuncoesDB.ExecStatement(Transf.Database(),"Update ItinerarioLeituras Set Ordem = "+String.valueOf(novaordem)+ " Where Utilizador="+DatabaseUtils.sqlEscapeString(MainMod.config_Utilizaor)+" and Identificador="+DatabaseUtils.sqlEscapeString(m_ctc.Identificador));
					}
					
					
				}
				
				
				
				
			} 
			catch (SQLException e) 
			{	
				m_errormsg=e.getMessage();
				ret=false;
			}
			Transf.close();
			
			// agora vamos gravar ou atualizar no historico
			
			DB_Empresa Empresa=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			Empresa.open();
			
			
			
			try 
			{
				if (m_numregistoupdate>0)
				{
					values=new ContentValues();
					values.put("Leitura",m_leitura);
					
					Empresa.Update("MovLeiturasHist", values, "Guid=?", m_guid);

				}
				else
				{
					
					values=new ContentValues();
					values.put("Identificador",m_ctc.Identificador);
					values.put("Leitura",m_leitura);
					values.put("Data",m_data);
					values.put("RegistoServer",0);
					values.put("Guid",m_guid);

					Empresa.Database().insertOrThrow("MovLeiturasHist", null, values);
					
				}
				
				// atualiza o itinerario
				if (m_SaveItinerario)
				{
					// The same itinerary reordering is repeated in the company database, because
					// that is the copy VerContador and GetProxAntContador read.
					Cursor c = Empresa.Database().rawQuery("Select Ordem from ItinerarioLeituras Where Utilizador=? and Identificador=?",new String[]{MainMod.config_Utilizaor,m_ctc.Identificador});
					
					int ordematual=-1;
					
					if (c.moveToNext())
					{
						ordematual=c.getInt(c.getColumnIndex("Ordem"));
						
					}
					c.close();
					
					Cursor c2 = Empresa.Database().rawQuery("Select Ordem from ItinerarioLeituras Where Utilizador=? and Identificador=?",new String[]{MainMod.config_Utilizaor,mLastIdentificador});
					
					int novaordem=1;
					
					if (c2.moveToNext())
					{
						novaordem=c2.getInt(c2.getColumnIndex("Ordem"))+1;
						
					}
					c2.close();
					
					if (novaordem==1)
					{
						
						c = Empresa.Database().rawQuery("Select Ordem from ItinerarioLeituras Where Utilizador=? Order By Ordem Desc Limit 1",new String[]{MainMod.config_Utilizaor});
						
						if (c.moveToNext())
						{
							novaordem=c.getInt(c.getColumnIndex("Ordem"))+1;
							
						}
						c.close();

					}
					
					//fazemos o update dos registos para colocar o contador a seguir
					
					FuncoesDB.ExecStatement(Empresa.Database(),"Update ItinerarioLeituras Set Ordem = Ordem + 1 Where Utilizador="+DatabaseUtils.sqlEscapeString(MainMod.config_Utilizaor)+" and Ordem >= "+String.valueOf(novaordem));
					
					if (ordematual==-1)
					{
						ContentValues itinerario=new ContentValues();
						itinerario.put("Utilizador",MainMod.config_Utilizaor);
						itinerario.put("Identificador",m_ctc.Identificador);
						itinerario.put("Ordem",novaordem);
						

						Empresa.Database().insertOrThrow("ItinerarioLeituras", "", itinerario);					
						
						
					}
					else
					{
						FuncoesDB.ExecStatement(Empresa.Database(),"Update ItinerarioLeituras Set Ordem = "+String.valueOf(novaordem)+" Where Utilizador="+DatabaseUtils.sqlEscapeString(MainMod.config_Utilizaor)+" and Identificador="+DatabaseUtils.sqlEscapeString(m_ctc.Identificador));
					}
					
					//vamos buscar o ident do seguinte no itinerario e no botao
					c = Empresa.Database().rawQuery("Select Identificador from ItinerarioLeituras Where Ordem > IfNull((Select Ordem from ItinerarioLeituras Where Identificador=?1 and Utilizador=?2),0) and Utilizador=?2 Order by Ordem Limit 1",new String[]{m_ctc.Identificador,MainMod.config_Utilizaor});
					
					if (c.moveToNext())
					{
						proxContadorBotao=c.getString(c.getColumnIndex("Identificador"));
						
					}
					c.close();
					
					//vamos buscar o ident do anterior no itinerario e no botao
					c = Empresa.Database().rawQuery("Select Identificador from ItinerarioLeituras Where Ordem < IfNull((Select Ordem from ItinerarioLeituras Where Identificador=?1 and Utilizador=?2),0) and Utilizador=?2 Order by Ordem Desc Limit 1",new String[]{m_ctc.Identificador,MainMod.config_Utilizaor});
					
					if (c.moveToNext())
					{
						antContadorBotao=c.getString(c.getColumnIndex("Identificador"));
						
					}
					c.close();

				}
				
				// Set only when the history step did not throw, and set from the background
				// thread. The next save inserts after this contador.
				mLastIdentificador=m_ctc.Identificador;
				
			} 
			catch (SQLException e) 
			{	
				m_errormsg=e.getMessage();
				ret= false;
			}
			Empresa.close();
			
			
			return ret;
		}

		
	
		
	}
	
	/**
	 * Looks up the previous or next itinerary entry relative to mLastIdentificador and loads it.
	 * When there is none, it clears the form.
	 */
	private class GetProxAntContador extends AsyncTask<Void, Void, Void>
	{	
	
		private ProgressDialog pgProx; 
		private String mProxAnt="";
		private String ret="";
		
		public GetProxAntContador(String ProxAnt)
		{
			mProxAnt=ProxAnt;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			pgProx=ProgressDialog.show(m_ctx, "Aguarde por favor", "Obtendo Dados",true,false);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
			pgProx.dismiss();
			
			// A found identifier goes through the normal lookup path by clicking the view button;
			// otherwise the form is cleared.
			if (ret.trim().length()>0)
			{
				//coloca contador
				txtContador.setText(ret);
				
				// executa o ver contador
				butVerContador.performClick();
			}
			else
			{
				txtContador.setText("");
				
				LimpaTudo();
		
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			DB_Empresa empresa=new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			
			try 
			{
				empresa.open();
					
			    String SQL="";
			    
			    
			    if (mProxAnt.equals("P"))
			    {
			    	
			    	// If mLastIdentificador has no itinerary row, the subquery yields 0. "Next"
			    	// then returns the user's lowest Ordem above 0, while "previous" matches only
			    	// Ordem values below 0.
			    	SQL= "Select Identificador from ItinerarioLeituras Where "+
							 "Ordem > IfNull((Select Ordem from ItinerarioLeituras Where Identificador=?1 and Utilizador=?2),0) "+
							 "and Utilizador=?2 Order by Ordem Limit 1";
			    	
			    }
			    else
			    {
			    	 SQL= "Select Identificador from ItinerarioLeituras Where "+
								 "Ordem < IfNull((Select Ordem from ItinerarioLeituras Where Identificador=?1 and Utilizador=?2),0) "+
								 "and Utilizador=?2 Order by Ordem Desc Limit 1";
			    	
			    }

			    // Navigation is relative to mLastIdentificador in the user's own itinerary: Identificador
			    // binds to ?1 and Utilizador to ?2.
			    Cursor c= empresa.Database().rawQuery(SQL,new String[]{mLastIdentificador,MainMod.config_Utilizaor});
								
				if (c.moveToNext())
				{
					ret=c.getString(c.getColumnIndex("Identificador"));
				}

				c.close();
				
			}
			catch (Exception ex)
			{
				System.out.println(ex.getMessage());
			}
			finally
			{
				// The finally block closes the database handle even when the query throws; any
				// error is only printed, and ret stays empty.
				empresa.Database().close();
			}
			
		
			return null;
		}
		
	
		
	}
	
}
