package pt.elsif.agleitura;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * A grid over an SQL query of the database _setDbName names. Set it up with _addColumn, _setDbName,
 * _setSQLStatement (and _setSQLWherePars for its ? values), then _Load: the rows are read in the
 * background and then, on the UI thread, drawn and reported to the onLoadFinished listener (read at
 * that moment, so it may be set after _Load). Every field of the query can be read by row or by
 * the selected row, shown as a column or not. A tap selects a row and calls the onListClick
 * listener with its index and record id (the _setFieldForRecordID field, else the index).
 * The rows keep the query's order. With _setSorted(true) a tap on a caption sorts by that column
 * (again: descending); _setSortkey names the column taken as sorted already (its caption sorts
 * descending).
 */
public class ListViewManager extends LinearLayout
{
	private static final int COR_SELECAO=Color.rgb(0x99,0xcc,0xff);

	private Context m_ctx;
	private ArrayList<ListViewColumn> m_colunas=new ArrayList<ListViewColumn>();
	private ArrayList<String[]> m_registos=new ArrayList<String[]>();
	// Query field (lower case) -> position in each row
	private HashMap<String,Integer> m_campos=new HashMap<String,Integer>();
	private String m_dbname="",m_sql="",m_fieldrecordid="",m_sortkey="";
	private String[] m_sqlpars=null;
	private boolean m_sorted=false,m_sortdesc=false,m_permanentselector=true,m_hideselection=false,m_boldonselect=false;
	private int m_textsize=15,m_rowheight=40,m_cabheight=40,m_textcolor=Color.BLACK;
	private int m_selecionado=-1;
	private LinearLayout m_cabecalho,m_linhas;

	public interface onListClickListener {
		void onListClick(int pos,long id);
	}
	private onListClickListener onListClick=null;
	public void setOnListClickListener(onListClickListener listener) {
		onListClick=listener;
	}

	public interface onLoadFinishedListener {
		void onLoadFinished(int count);
	}
	private onLoadFinishedListener onLoadFinished=null;
	public void setOnLoadFinishedListener(onLoadFinishedListener listener) {
		onLoadFinished=listener;
	}

	public ListViewManager(Context context)
	{
		super(context);
		Init(context);
	}

	public ListViewManager(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		Init(context);
	}

	/** Captions above, rows below scrolling up and down; both scroll sideways together. */
	private void Init(Context context)
	{
		m_ctx=context;
		setOrientation(VERTICAL);
		HorizontalScrollView hscroll=new HorizontalScrollView(m_ctx);
		hscroll.setFillViewport(true);
		addView(hscroll,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		LinearLayout grelha=new LinearLayout(m_ctx);
		grelha.setOrientation(VERTICAL);
		hscroll.addView(grelha,new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT));
		m_cabecalho=new LinearLayout(m_ctx);
		m_cabecalho.setBackgroundColor(Color.LTGRAY);
		grelha.addView(m_cabecalho);
		ScrollView vscroll=new ScrollView(m_ctx);
		grelha.addView(vscroll,new LayoutParams(LayoutParams.MATCH_PARENT,0,1));
		m_linhas=new LinearLayout(m_ctx);
		m_linhas.setOrientation(VERTICAL);
		vscroll.addView(m_linhas);
	}

//==Configuração======================================================================================
	public void _addColumn(ListViewColumn column) { m_colunas.add(column); }
	public void _setDbName(String name) { m_dbname=name; }
	public void _setSQLStatement(String sql) { m_sql=sql; }
	/** The values of the statement's ? placeholders, in order; null for none. */
	public void _setSQLWherePars(String[] pars) { m_sqlpars=pars; }
	public void _setFieldForRecordID(String field) { m_fieldrecordid=field; }
	public void _setSorted(boolean b) { m_sorted=b; }
	public void _setSortkey(String field) { m_sortkey=field; m_sortdesc=false; }
	public void _setTextSize(int size) { m_textsize=size; }
	public void _setRowHeight(int height) { m_rowheight=height; }
	public void _setCabHeight(int height) { m_cabheight=height; }
	public void _setBackColor(int color) { setBackgroundColor(color); }
	public void _setTextcolor(int color) { m_textcolor=color; }
	/** false: a tap selects the row without marking it. */
	public void _setPermanentSelector(boolean b) { m_permanentselector=b; Realca(); }
	/** true: the selected row is not marked. */
	public void _setHideSelection(boolean b) { m_hideselection=b; Realca(); }
	/** true: the selected row's text is bold. */
	public void _setTextBoldOnSelect(boolean b) { m_boldonselect=b; Realca(); }
	/** Rows have no check boxes; the screens only ever turn them off. */
	public void _setCheckBoxes(boolean b) { }

//==Leitura===========================================================================================
	public int _getRecordCount() { return(m_registos.size()); }
	/** -1 when no row is selected. */
	public int _getSelectedRecordIndex() { return(m_selecionado); }

	/** A field of the query at a row, as the database gives it ("" when null, unknown or out of range). */
	public String _getStringColumnValue(int row,String field)
	{
		Integer idx=m_campos.get(field.toLowerCase());
		if (idx==null || row<0 || row>=m_registos.size()) return("");
		return(m_registos.get(row)[idx]);
	}

	/** The field at the selected row. */
	public String _getStringColumnValue(String field) { return(_getStringColumnValue(m_selecionado,field)); }
	public int _getIntColumnValue(int row,String field) { return((int)Num(_getStringColumnValue(row,field))); }
	public int _getIntColumnValue(String field) { return(_getIntColumnValue(m_selecionado,field)); }

	/** Selects a row (no listener is called); an index out of range selects nothing. */
	public void _setSelectedRecordIndex(int index)
	{
		m_selecionado=(index>=0 && index<m_registos.size() ? index : -1);
		Realca();
	}

	public void _setSelectedItemIndex(int index) { _setSelectedRecordIndex(index); }

//==Carregamento======================================================================================
	public void _Load()
	{
		new Carrega(m_sql,m_sqlpars).execute();
	}

	private class Carrega extends AsyncTask<Void,Void,Void>
	{
		private String sql;
		private String[] pars;
		private ArrayList<String[]> registos=new ArrayList<String[]>();
		private HashMap<String,Integer> campos=new HashMap<String,Integer>();

		// The statement is taken now, so a later _setSQLStatement does not change this load
		Carrega(String sql,String[] pars)
		{
			this.sql=sql;
			this.pars=pars;
		}

		@Override protected Void doInBackground(Void... params)
		{
			DB_Empresa db=new DB_Empresa(m_ctx,m_dbname);
			try
			{
				db.open();
				Cursor c=db.Database().rawQuery(sql,pars);
				for (int i=0;i<c.getColumnCount();i++)
					campos.put(c.getColumnName(i).toLowerCase(),i);
				while (c.moveToNext())
				{
					String[] reg=new String[c.getColumnCount()];
					for (int i=0;i<reg.length;i++)
						reg[i]=(c.isNull(i) ? "" : c.getString(i));
					registos.add(reg);
				}
				c.close();
			}
			catch (Exception e) { e.printStackTrace(); }
			finally { db.close(); }
			return(null);
		}

		@Override protected void onPostExecute(Void result)
		{
			m_registos=registos;
			m_campos=campos;
			m_selecionado=-1;
			Desenha();
			if (onLoadFinished!=null)
				onLoadFinished.onLoadFinished(m_registos.size());
		}
	}

//==Ordenação=========================================================================================
	private void Ordena()
	{
		if (!m_sorted || m_sortkey.length()==0) return;
		final Integer idx=m_campos.get(m_sortkey.toLowerCase());
		if (idx==null) return;
		boolean numero=false;
		for (ListViewColumn col:m_colunas)
			if (col.field.equalsIgnoreCase(m_sortkey)) numero=(col.type==2 || col.type==4);
		final boolean porNumero=numero;
		// Stable: rows with equal keys keep the query's order
		Collections.sort(m_registos,new Comparator<String[]>() {
			public int compare(String[] a,String[] b) {
				int r=(porNumero ? Double.compare(Num(a[idx]),Num(b[idx])) : a[idx].compareToIgnoreCase(b[idx]));
				return(m_sortdesc ? -r : r);
			}
		});
	}

	private static double Num(String s)
	{
		try { return(Double.parseDouble(s)); }
		catch (Exception e) { return(0); }
	}

//==Desenho===========================================================================================
	private void Desenha()
	{
		m_cabecalho.removeAllViews();
		m_linhas.removeAllViews();
		for (final ListViewColumn col:m_colunas)
		{
			if (!col.isVisivel()) continue;
			TextView tv=Celula(col,col.caption);
			tv.setTypeface(null,Typeface.BOLD);
			tv.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!m_sorted) return;
					// The same caption again turns the order round; the selected row stays selected
					m_sortdesc=(col.field.equalsIgnoreCase(m_sortkey) && !m_sortdesc);
					m_sortkey=col.field;
					String[] sel=(m_selecionado>=0 ? m_registos.get(m_selecionado) : null);
					Ordena();
					m_selecionado=m_registos.indexOf(sel);
					Desenha();
				}
			});
			m_cabecalho.addView(tv,Medidas(col,m_cabheight));
		}
		for (int i=0;i<m_registos.size();i++)
		{
			final int pos=i;
			LinearLayout linha=new LinearLayout(m_ctx);
			for (ListViewColumn col:m_colunas)
				if (col.isVisivel())
					linha.addView(Celula(col,col.Formata(_getStringColumnValue(i,col.field))),Medidas(col,m_rowheight));
			linha.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					_setSelectedRecordIndex(pos);
					if (onListClick!=null)
						onListClick.onListClick(pos,(m_fieldrecordid.length()>0 ? Funcoes.drlong(_getStringColumnValue(pos,m_fieldrecordid)) : pos));
				}
			});
			m_linhas.addView(linha);
		}
		Realca();
	}

	private TextView Celula(ListViewColumn col,String texto)
	{
		TextView tv=new TextView(m_ctx);
		tv.setText(texto);
		tv.setTextSize(m_textsize);
		tv.setTextColor(m_textcolor);
		tv.setSingleLine(true);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setPadding(Px(col.paddingLeft),0,Px(col.paddingRight),0);
		tv.setGravity(Gravity.CENTER_VERTICAL|(col.align==1 ? Gravity.RIGHT : (col.align==2 ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT)));
		return(tv);
	}

	/** Widths and heights are in dp; a fill column also takes the width left over. */
	private LayoutParams Medidas(ListViewColumn col,int altura)
	{
		return(new LayoutParams(Px(col.width),Px(altura),(col.fill ? 1 : 0)));
	}

	private int Px(int dp)
	{
		return((int)(dp*getResources().getDisplayMetrics().density));
	}

	/** Marks the selected row (colour, bold) as the settings ask. */
	private void Realca()
	{
		for (int i=0;i<m_linhas.getChildCount();i++)
		{
			LinearLayout linha=(LinearLayout)m_linhas.getChildAt(i);
			boolean sel=(i==m_selecionado);
			linha.setBackgroundColor(sel && m_permanentselector && !m_hideselection ? COR_SELECAO : Color.TRANSPARENT);
			for (int j=0;j<linha.getChildCount();j++)
				((TextView)linha.getChildAt(j)).setTypeface(null,(sel && m_boldonselect ? Typeface.BOLD : Typeface.NORMAL));
		}
	}
}
