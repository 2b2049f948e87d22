/*
 * A RelativeLayout widget that shows the chosen meter as a title button next to an eraser-style
 * clear button, and lets the user pick a row from MovLeituras in a dialog. _Init must run before
 * anything else, because it builds both buttons, sets thisInstance and picks the dialog layout;
 * the constructors only add a placeholder in the layout editor. Opening the search creates a new
 * Dialog and runs ShowAZ (first-letter buttons) or ShowLista (the grid). ShowAZ leads to ShowAAZZ
 * (two-letter prefixes), which leads to ShowLista filtered by prefix. ShowFiltros edits the code
 * and name filters, which every query reads from shared fields. Choosing a row stores the loaded
 * CTabContador and notifies the onClicou listener; clearing or closing notifies it with an empty
 * CTabContador.
 */
package pt.elsif.agleitura;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

public class CTabPesqContadores extends RelativeLayout implements Serializable {
	
	private static final long serialVersionUID = 8468934656349118501L;
	private Context m_ctx;
	EButton butTitulo, butClear;
	ImageButton butBack, butAZ, butFiltros, butClose;
	/**
	 * Replaced by a new Dialog each time the search opens; PrepareDialog re-inflates its content
	 * on each page change.
	 */
	Dialog m_dialog;
	ListViewManager m_listview;
	/**
	 * Set only in _Init, so _Clear and every listener that reads it need _Init to have run.
	 */
	CTabPesqContadores thisInstance;
	LinearLayout m_layout_pagina,m_layout_cabpagina;
	private ProgressDialog m_progress_dialog;
	/**
	 * Null means nothing is selected; _getConteudo substitutes a fresh CTabContador in that case.
	 */
	CTabContador m_Selecionado;
	/**
	 * layout_res_base stays 0 until _Init picks ctab_tab or ctab; the view ids are reassigned
	 * there with the same values.
	 */
	int
		layout_res_base=0, layout_listview=R.id.ctab_lvwtabela, layout_Pagina=R.id.ctab_lo_pagina, layout_butBack=R.id.ctab_back, layout_butClose=R.id.ctab_close, layout_butAZ=R.id.ctab_az, layout_butFiltros=R.id.ctab_filtros;
	String m_initialText = "Contadores - Clique para selecionar.";
	String m_Titulo = "Seleção de Contador";
	/**
	 * Records the current dialog page, "LISTA", "AZ" or "AAZZ", so the filter page's back and
	 * search buttons can return to it.
	 */
	String m_show = "";
	/**
	 * The base WHERE clause "NumRegisto>0" lets every later filter be appended as " and ...".
	 */
	String m_SQL_ShowLista = "Select NumRegisto, Identificador, ClienteDescricao, ProdutoDescricao, AgrupamentoDescricao, Morada, Localidade FROM MovLeituras Where NumRegisto>0 ";
	String m_Order_ShowLista = "Order by ClienteDescricao";
	String m_SQL_ShowAZ = "Select distinct upper(substr(ClienteDescricao,1,1)) as letra from MovLeituras Where NumRegisto>0 ";
	/**
	 * The single ? is bound to the chosen letter plus "%", so "M" lists the distinct two-letter
	 * uppercase prefixes of names starting with M.
	 */
	String m_SQL_ShowAAZZ = "Select distinct upper(substr(ClienteDescricao,1,2)) as letra from MovLeituras Where Upper(ClienteDescricao) like ?";
	/**
	 * Concatenated raw after the base WHERE clause of all three queries, so it must be a valid
	 * continuation such as an "and" condition.
	 */
	String m_aditionalAndSQL = "";
	/**
	 * Filters entered on the filter page; blank means no filter, otherwise the trimmed text is
	 * matched as a LIKE "%text%".
	 */
	String m_filtroCodigo = "";
	String m_filtroDescricao = "";
	/**
	 * Height in pixels given to both the title and clear buttons.
	 */
	int m_height =75;
	boolean m_bigscr = true;
	/**
	 * Chosen in _Init: true opens the search on the letter page, false on the full grid.
	 */
	private boolean m_inicialletras =false;
	
	public interface onClicouListener {
		/**
		 * Receives the selected meter, or an empty CTabContador when the selection is cleared or
		 * the dialog is closed.
		 */
		void onClicou(CTabContador m_contador_leitura);
	}
	private onClicouListener onClicou =null;
	public void setOnClicouListener(onClicouListener onClicou){
		this.onClicou=onClicou;
	}
	public CTabPesqContadores(Context context) {
		super(context);
		m_ctx = context;
		DesignView();
	}

	public CTabPesqContadores(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_ctx = context;
		DesignView();
	}
	/**
	 * Changing the placeholder text also discards the current selection and notifies the listener.
	 */
	public void _setInicialText(String text) {
		m_initialText = text;
		_Clear();
	}
	public void _Clear() {
		m_Selecionado = null;
		butTitulo.setText(m_initialText);
		butClear.setEnabled(false);
		// The listener gets an empty object rather than null, so listeners must cope with a blank
		// Identificador.
		if (thisInstance.onClicou !=null) {
			thisInstance.onClicou.onClicou(new CTabContador());
		}
	}
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// Enabling turns the clear button back on only when something is selected; disabling turns
		// both buttons off.
		if (enabled) {
			if (m_Selecionado!=null)
				butClear.setEnabled(enabled);
		}else{
			butClear.setEnabled(enabled);
		}
		butTitulo.setEnabled(enabled);
	}
	public void _setAdditionalAndSQL(String Sintaxe) {
		// Padding with spaces keeps the text from fusing with the SQL before and after it, e.g.
		// "and Zona=1" becomes " and Zona=1 ".
		m_aditionalAndSQL = " " + Sintaxe + " ";
	}
	public boolean _isVazio() {
		// Tests the Identificador of _getConteudo(), which is a fresh CTabContador when nothing is
		// selected.
		return _getConteudo().Identificador.trim().length() == 0;
	}
	public CTabContador _getConteudo() {
		if (m_Selecionado == null) {
			return new CTabContador();
		}
		return this.m_Selecionado;
	}
	public void _setConteudo(String Identificador) {
		// A blank identifier is ignored and the current selection is kept.
		if (Identificador.trim().length() == 0) {
			return;
		}
		CTabContador ct = new CTabContador();
		// On a failed load the title shows a not-found message but m_Selecionado keeps any earlier
		// value; the listener is not notified either way.
		if (!ct.LoadDB(m_ctx, Identificador)) {
			butClear.setEnabled(false);
			butTitulo.setText("O Contador (" + Identificador + ") não foi encontrado!");
		} else {
			this.ShowSelecionado(ct);
			this.m_Selecionado = ct;
			// Follows the title's enabled state so a disabled widget does not get an active clear
			// button.
			butClear.setEnabled(butTitulo.isEnabled());
		}
	}
	
	/**
	 * Does the same as tapping the title button.
	 */
	public void _ShowPesquisa() {
		m_dialog = new Dialog(m_ctx);
		WriteTitulo();
		// Only ShowAZ and ShowAAZZ show this progress dialog; ShowLista relies on the load
		// callback instead.
		m_progress_dialog = new ProgressDialog(m_ctx);
		m_progress_dialog.setMessage("Aguarde por favor!");
		if (m_inicialletras) {
			new ShowAZ().execute();
		}else{
			new ShowLista().execute("");
		}
		
		
	}
	
	private void DesignView() {
		if (isInEditMode()) {
			Button b = new Button(m_ctx);
			b.setText("CTabPesqContadores " + this.getId() + " " + this.getTag());
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addView(b, param);
			return;
		}
	}
	public void _Init(Context ctx,boolean bInicialLetras) {
		m_inicialletras =bInicialLetras;		
		this.m_ctx = ctx;		
		this.thisInstance=this;
		// The big-display flag chooses the dialog layout, text sizes and icon resolutions used
		// everywhere below.
		m_bigscr = Funcoes.boolean_IsBigDisplay();
		if (m_bigscr) {
			layout_res_base = R.layout.ctab_tab;
		} else {
			layout_res_base = R.layout.ctab;
		}
		layout_listview = R.id.ctab_lvwtabela;
		layout_butBack = R.id.ctab_back;
		layout_butAZ = R.id.ctab_az;
		layout_butFiltros = R.id.ctab_filtros;
		layout_butClose = R.id.ctab_close;
		layout_Pagina = R.id.ctab_lo_pagina;
		this.setGravity(Gravity.CENTER_VERTICAL);
		// Unique ids are needed because the title's LEFT_OF rule refers to butClear's id.
		ViewID viewID = new ViewID();
		//==Button de Texto
		butTitulo = new EButton(m_ctx);
		butTitulo.setText(m_initialText);
		butTitulo.setHeight(m_height);
		if (m_bigscr) {
			butTitulo.setTextSize(22);
		}else{
			butTitulo.setTextSize(14);
		}
		butTitulo.setId(viewID.getUniqueId());
		butTitulo.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.addView(butTitulo, lparam);

		//=Cria uma imagem de borracha como Clear
		butClear = new EButton(m_ctx);
		butClear._setAutoResizeImgs(false);
		if (m_bigscr) {
			butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_128, 0, 0, 0);
		}else{
			butClear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.borracha_64, 0, 0, 0);
		}
		butClear.setHeight(m_height);
		butClear.setId(viewID.getUniqueId());
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.addRule(ALIGN_PARENT_RIGHT);
		param.addRule(ALIGN_PARENT_BOTTOM);
		this.addView(butClear, param);
		butClear.setEnabled(false);
		//=Formata o titulo relativamente ao clear
		RelativeLayout.LayoutParams lparam2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lparam2.addRule(RelativeLayout.LEFT_OF, butClear.getId());
		lparam2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		butTitulo.setLayoutParams(lparam2);
		butTitulo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new Dialog is built on every tap, so no page state carries over between
				// searches, apart from the filter fields.
				m_dialog = new Dialog(m_ctx);
				WriteTitulo();
				m_progress_dialog = new ProgressDialog(m_ctx);
				m_progress_dialog.setMessage("Aguarde por favor!");
				if (m_inicialletras) {
					new ShowAZ().execute();
				}else{
					new ShowLista().execute("");
				}
			}
		});
		butClear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_Clear();
			}
		});
	}
	private void WriteTitulo() {
		m_dialog.setTitle(m_Titulo);
	}
	private void ShowSelecionado(CTabContador ct) {
		butTitulo.setText(ct.Identificador+" - "+ct.ClienteDescricao);
	}
	/**
	 * Re-inflating the content view replaces every dialog view, so listeners must be set again
	 * after each call, as the tasks do in onPreExecute.
	 */
	private void PrepareDialog(){
		m_dialog.setContentView(layout_res_base);
		// Requires m_ctx to be an Activity; the cast fails for other contexts.
		Activity act = (Activity) m_ctx;
		TextView title = (TextView) m_dialog.findViewById(android.R.id.title);
		if (title != null) {
			title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			title.setTextSize(25);
		}
		Rect rect = new Rect();
		// Dialog size comes from the activity's decor rect, e.g. a 1280x800 big screen gives a
		// 1152x560 dialog, and a small screen gives 95% of the height and the full width.
		act.getWindow().getDecorView().getDrawingRect(rect);
		WindowManager.LayoutParams params = m_dialog.getWindow().getAttributes();
		if (m_bigscr){
			params.height = (int) (rect.height() * 0.7f);
			params.width = (int) (rect.width() * 0.9f);
		}else{
			params.height = (int) (rect.height() * 0.95f);
			params.width = (int) (rect.width() * 1.0f);
		}
		m_dialog.getWindow().setAttributes(params);
		m_layout_pagina = (LinearLayout) m_dialog.findViewById(layout_Pagina);
		butBack = (ImageButton) m_dialog.findViewById(layout_butBack);
		// Hidden on the grid page; ShowAZ, ShowAAZZ and ShowFiltros show it again with their own
		// back targets.
		butBack.setVisibility(View.GONE);
		//===Listview OBJ=======================================================================================================================
		m_listview = (ListViewManager) m_dialog.findViewById(layout_listview);
		m_listview._setTextSize(20);
		m_listview._setRowHeight(50);
		m_listview._setCabHeight(50);
		m_listview._setPermanentSelector(false);
		//Colunas Indice
		ListViewColumn column = new ListViewColumn("Identificador", "Contador", 200, 0, 0, "",0);
		column.paddingLeft = 10;
		m_listview._addColumn(column);
		column = new ListViewColumn("ClienteDescricao", "Descrição Cliente", 300, 0, 0, "",0);
		m_listview._addColumn(column);
		column = new ListViewColumn("AgrupamentoDescricao", "Agrupamento", 300, 0, 0, "",0);
		m_listview._addColumn(column);
		column = new ListViewColumn("ProdutoDescricao", "Descrição Produto", 300, 0, 0, "",0);
		m_listview._addColumn(column);
		column = new ListViewColumn("Morada", "Morada", 250, 0, 0, "",0);
		m_listview._addColumn(column);
		column = new ListViewColumn("Localidade", "Localidade", 200, 0, 0, "",0);
		m_listview._addColumn(column);

		m_listview._setDbName(MainMod.DB_EmpresaName);
		// Only a starting value; ShowLista.onPostExecute swaps in the filtered statement before
		// loading.
		m_listview._setSQLStatement(m_SQL_ShowLista);
		m_listview._setSorted(true);
		m_listview._setSortkey("Identificador");
		m_listview._setFieldForRecordID("NumRegisto");


		//=Buttons Extra====================================================================================================================================
		butClose = (ImageButton) m_dialog.findViewById(layout_butClose);

		
		butAZ =  (ImageButton) m_dialog.findViewById(layout_butAZ);
	

		butFiltros = (ImageButton) m_dialog.findViewById(layout_butFiltros);
		butFiltros.setVisibility(View.VISIBLE);
		if (m_bigscr) {
			
			// The funnel icon changes when a code or name filter is active.
			if (this.TemFiltros()) butFiltros.setImageResource(R.drawable.funnel_preferences_128);
			else butFiltros.setImageResource(R.drawable.funnel_128);
		}else{
			if (this.TemFiltros()) butFiltros.setImageResource(R.drawable.funnel_preferences_64);
			else butFiltros.setImageResource(R.drawable.funnel_64);
		}
		butFiltros.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new ShowFiltros().execute();
			}
		});
		// Closing reports an empty CTabContador to the listener, while m_Selecionado and the title
		// keep their values.
		butClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (thisInstance.onClicou !=null) {
					thisInstance.onClicou.onClicou(new CTabContador());
				}
				
				m_dialog.dismiss();
			}
		});
	}
	private boolean TemFiltros(){
		// True when either filter has non-blank text.
		return m_filtroCodigo.trim().length()+m_filtroDescricao.trim().length()>0;
	}
	/**
	 * The optional string argument is a name prefix from the letter pages; "" lists everything.
	 */
	private class ShowLista extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			m_show="LISTA";
			PrepareDialog();
			m_listview.setOnListClickListener(new ListViewManager.onListClickListener() {

				@Override
				public void onListClick(int pos, long id) {
					// The grid row only supplies the Identificador; the full record is reloaded
					// from the database, and LoadDB's result is not checked.
					String s = m_listview._getStringColumnValue(pos, "Identificador");
					CTabContador ct = new CTabContador();
					ct.LoadDB(m_ctx,s);
					m_Selecionado = ct;
					ShowSelecionado(m_Selecionado);
					butClear.setEnabled(true);
					if (thisInstance.onClicou !=null) {
						thisInstance.onClicou.onClicou(m_Selecionado);
					}
					m_dialog.dismiss();
				}
			});
			butAZ.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					new ShowAZ().execute();
				}
			});

		
		}
		@Override
		protected String doInBackground(String... parametro) {
			String param="";
			try{
				// With no argument the exception is swallowed and param stays "".
				param = parametro[0];	
			}catch(Exception e){

			}

			ArrayList<String> list = new ArrayList<String>();
			StringBuilder sql_query = new StringBuilder();
			sql_query.append(m_SQL_ShowLista);
			sql_query.append(m_aditionalAndSQL);
			if (m_filtroCodigo.trim().length()>0) {
				sql_query.append(" and Identificador like ? ");
				list.add("%"+m_filtroCodigo.trim()+"%");
			}
			if (m_filtroDescricao.trim().length()>0) {
				sql_query.append(" and ClienteDescricao like ? ");
				list.add("%"+m_filtroDescricao.trim()+"%");
			}

			if (param.trim().length()>0) {
				// The substring length follows the prefix length, so a one-letter or two-letter
				// button compares against the same number of leading characters; button texts are
				// already uppercase from the letter queries.
				sql_query.append(" and upper(substr(ClienteDescricao,1,"+param.length()+"))=?");
				list.add(param);
			}
			sql_query.append(" ");
			sql_query.append(m_Order_ShowLista);
			// Caps the grid at the configured maximum number of rows.
			sql_query.append(" Limit "+MainMod.config_MaxRegGrelhas);
			if (list.size()>0) {
				// With no filters the statement is run without bind arguments.
				m_listview._setSQLWherePars(Funcoes.stringarray_ArrayList2Array(list));
			}else{

				m_listview._setSQLWherePars(null);
			}
			
			
			return sql_query.toString();
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			m_listview._setSQLStatement(result);
			m_listview._Load();
			// The dialog is shown from the load-finished callback, so it appears once the grid is
			// loaded, with the title applied again.
			m_listview.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
				
				@Override
				public void onLoadFinished(int numreg) {
					m_dialog.show();
					WriteTitulo();
				}
			});

		}

	}
		/**
		 * Builds the page of first-letter buttons; tapping a letter runs ShowAAZZ with it.
		 */
		private class ShowAZ extends AsyncTask<Void, Void, ArrayList<String>> {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				m_progress_dialog.show();
				m_show="AZ";
				PrepareDialog();
				butAZ.setVisibility(View.GONE);
				// On this page the back button becomes a list icon that returns to the full grid.
				butBack =  (ImageButton) m_dialog.findViewById(layout_butBack);
				
				if (m_bigscr){
					butBack.setImageResource(R.drawable.list_128);
				}else{
					butBack.setImageResource(R.drawable.list_64);
				}
				butBack.setVisibility(View.VISIBLE);
				butBack.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						new ShowLista().execute("");
					}
				});
				m_layout_pagina.removeAllViews();
			}

			@Override
			protected ArrayList<String> doInBackground(Void... param) {
				ArrayList<String> list = new ArrayList<String>();
				// Opens its own database connection on the background thread and closes it before
				// returning.
				DB_Empresa DB = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				DB.open();
				
				StringBuilder sb = new StringBuilder();
				sb.append(m_SQL_ShowAZ);
				sb.append(m_aditionalAndSQL);
				ArrayList<String > list_param = new ArrayList<String>();
				if (m_filtroCodigo.trim().length()>0) {
					sb.append(" and Identificador like ? ");
					list_param.add("%"+m_filtroCodigo.trim()+"%");
				}
				if (m_filtroDescricao.trim().length()>0) {
					sb.append(" and ClienteDescricao like ? ");
					list_param.add("%"+m_filtroDescricao.trim()+"%");
				}
				
				sb.append(" Order by ClienteDescricao ");

				// Bind values hold only the filters, in the order their ? marks were appended; the
				// array may be empty.
				Cursor c = DB.Database().rawQuery(sb.toString(), Funcoes.stringarray_ArrayList2Array(list_param));
				if (c != null) {
					while (c.moveToNext()) {
						// Reads the "letra" alias defined in m_SQL_ShowAZ and m_SQL_ShowAAZZ.
						list.add(c.getString(c.getColumnIndex("letra")));
					}
					c.close();
				}
				DB.close();
				return list;
			}

			@Override
			protected void onPostExecute(ArrayList<String> list) {
				super.onPostExecute(list);
				// Letter buttons wrap in a flow layout inside a vertical scroll view, so long
				// letter lists can scroll.
				EFlowLayout lay = new EFlowLayout(m_ctx);
				VerticalScrollView sview = new VerticalScrollView(m_ctx);
				sview.addView(lay);

				m_layout_pagina.addView(sview);
				for (String s : list) {
					Button but = new Button(m_ctx);
					if (m_bigscr) {
						but.setHeight(MainMod.BAZ_HeightBig);
						but.setWidth(MainMod.BAZ_WidthBig);
						but.setText(s);
						but.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
					} else {
						but.setHeight(MainMod.BAZ_Height);
						but.setWidth(MainMod.BAZ_Width);
						but.setText(s);
					}
					but.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Button but = (Button) v;
							new ShowAAZZ().execute(but.getText().toString());
						}
					});
					lay.addView(but);
				}
		
				// The dialog is shown here, after its buttons are in place, then the progress
				// dialog goes away.
				m_dialog.show();
				m_progress_dialog.dismiss();

			}

		}
		/**
		 * Reuses the dialog ShowAZ prepared, without calling PrepareDialog, and only swaps the
		 * page content and button states.
		 */
		private class ShowAAZZ extends AsyncTask<String, Void, ArrayList<String>> {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				m_progress_dialog.show();
				m_show="AAZZ";
				butAZ.setVisibility(View.GONE);
				// The filter button is hidden here, so the filter page is never opened from the
				// prefix page.
				butFiltros.setVisibility(View.GONE);
				if (m_bigscr){
					butBack.setImageResource(R.drawable.arrow_left_blue_128);
				}else{
					butBack.setImageResource(R.drawable.arrow_left_blue_64);
				}
				butBack.setVisibility(View.VISIBLE);
				// Back returns to the first-letter page.
				butBack.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						new ShowAZ().execute();
					}
				});
				m_layout_pagina.removeAllViews();
			}

			@Override
			protected ArrayList<String> doInBackground(String... prefixo) {
				ArrayList<String> list = new ArrayList<String>();
				DB_Empresa DB = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				DB.open();
				StringBuilder sb = new StringBuilder();
				sb.append(m_SQL_ShowAAZZ);
				sb.append(m_aditionalAndSQL);
				ArrayList<String > list_param = new ArrayList<String>();
				// The prefix is bound first because its ? sits in the base SQL, before any
				// appended filter marks; "M" becomes "M%".
				list_param.add(prefixo[0] + "%");
				if (m_filtroCodigo.trim().length()>0) {
					sb.append(" and Identificador like ? ");
					list_param.add("%"+m_filtroCodigo.trim()+"%");
				}
				if (m_filtroDescricao.trim().length()>0) {
					sb.append(" and ClienteDescricao like ? ");
					list_param.add("%"+m_filtroDescricao.trim()+"%");
				}
				sb.append(" Order by ClienteDescricao ");
				// The chosen letter leads the list, so the user can still list every name starting
				// with it, e.g. "M" before "MA", "ME".
				list.add(prefixo[0]);
				Cursor c = DB.Database().rawQuery(sb.toString(), Funcoes.stringarray_ArrayList2Array(list_param));
				if (c != null) {
					while (c.moveToNext()) {
						list.add(c.getString(c.getColumnIndex("letra")));
					}
					c.close();
				}
				DB.close();
				return list;
			}

			@Override
			protected void onPostExecute(ArrayList<String> list) {
				super.onPostExecute(list);
				EFlowLayout lay = new EFlowLayout(m_ctx);
				VerticalScrollView sview = new VerticalScrollView(m_ctx);
				sview.addView(lay);
				m_layout_pagina.addView(sview);
				for (String s : list) {
					Button but = new Button(m_ctx);
					if (m_bigscr) {
						but.setHeight(MainMod.BAZ_HeightBig);
						but.setWidth(MainMod.BAZ_WidthBig);
						but.setText(s);
						but.setTextSize(MainMod.ButPesqAAZZTextSizeBigScr);
					} else {
						but.setHeight(MainMod.BAZ_Height);
						but.setWidth(MainMod.BAZ_Width);
						but.setText(s);
					}
					but.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Button but = (Button) v;
							// Opens the grid restricted to names starting with the tapped letter
							// or two-letter prefix.
							new ShowLista().execute(but.getText().toString());
						}
					});
					lay.addView(but);
				}

				// The dialog is already visible from ShowAZ, so only the progress dialog needs
				// dismissing.
				m_progress_dialog.dismiss();

			}

		}
	/**
	 * All the work happens on the UI thread in onPreExecute; the background step does nothing.
	 */
	private class ShowFiltros extends AsyncTask<Void, Void, Void> {
		ETextBox txtCodigo,txtDescricao;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			m_layout_pagina.removeAllViews();
			PrepareDialog();
			
			butAZ.setVisibility(View.GONE);
			butFiltros.setVisibility(View.GONE);
			int txtsize=15;
			if (m_bigscr){
				butBack.setImageResource(R.drawable.arrow_left_blue_128);
				txtsize=20;
			}else{
				butBack.setImageResource(R.drawable.arrow_left_blue_64);
			}
			butBack.setVisibility(View.VISIBLE);
			// Back returns to the page recorded in m_show; for any other value the click does
			// nothing.
			butBack.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (m_show.equals("AZ")){
						new ShowAZ().execute();
					}else if (m_show.equals("LISTA")) {
						new ShowLista().execute("");
					}
				}
			});

			LinearLayout lo = new LinearLayout(m_ctx);
			lo.setOrientation(LinearLayout.VERTICAL);
			lo.setGravity(Gravity.CENTER_VERTICAL);
			lo.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			ScrollView sview = new ScrollView(m_ctx);
			sview.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			m_layout_pagina.removeAllViews();
			//=Label====================================================================
			TextView txt = new TextView(m_ctx);
			txt.setText("Contador :");
			txt.setTextSize(txtsize);
			lo.addView(txt);
			
			txtCodigo = new ETextBox(m_ctx);
			// The fields start with the current filters, so the user edits them rather than
			// retyping.
			txtCodigo.setText(m_filtroCodigo);
			txtCodigo.setSingleLine(true);
			lo.addView(txtCodigo);
			
			txt = new TextView(m_ctx);
			txt.setText("Nome do Cliente :");
			txt.setTextSize(txtsize);
			lo.addView(txt);
			
			txtDescricao = new ETextBox(m_ctx);
			txtDescricao.setText(m_filtroDescricao);
			txtDescricao.setSingleLine(true);
			lo.addView(txtDescricao);
			//=Label====================================================================			
			txt = new TextView(m_ctx);
			txt.setText(" ");
			txt.setTextSize(txtsize);
			lo.addView(txt);
			//=Botao para pesquisa!====================================================================
			ImageButton imgpesq = new ImageButton(m_ctx);
			if (m_bigscr){
				imgpesq.setImageResource(R.drawable.lupa_128);
			}else{
				imgpesq.setImageResource(R.drawable.lupa_64);
			}
			lo.addView(imgpesq);
			sview.addView(lo);
			m_layout_pagina.addView(sview);
			imgpesq.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Stores the raw text; trimming and the "%" wrapping happen when each query is
					// built.
					m_filtroCodigo=txtCodigo.getText().toString();
					m_filtroDescricao=txtDescricao.getText().toString();
					// Reruns the page that was showing, so the new filters apply at once, and
					// PrepareDialog refreshes the funnel icon.
					if (m_show.equals("AZ")){
						new ShowAZ().execute();
					}else if (m_show.equals("LISTA")) {
						new ShowLista().execute("");
					}
				}
			});
			
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);

		}

	}
}
