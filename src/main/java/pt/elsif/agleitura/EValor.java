package pt.elsif.agleitura;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

/**
 * A number shown with _setNumDec decimals. With _setEditOnAlert(true), a tap (when enabled) opens
 * a dialog titled by _setTituloDialogEdit whose numeric box sets the value on OK.
 */
public class EValor extends TextView
{
	private double m_valor=0;
	private int m_numdec=0;
	private boolean m_editonalert=false;
	private String m_titulo="";

	public EValor(Context context)
	{
		super(context);
		Init();
	}

	public EValor(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		Init();
	}

	private void Init()
	{
		setBackgroundResource(android.R.drawable.edit_text);
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (m_editonalert && isEnabled()) EditaValor();
			}
		});
		Mostra();
	}

//--------------------------------------------------------------------------------------------------
	public void _setNumDec(int numdec)
	{
		m_numdec=numdec;
		Mostra();
	}

	public void _setValor(double valor)
	{
		m_valor=valor;
		Mostra();
	}

	public double _getValor()
	{
		return(m_valor);
	}

	public void _setEditOnAlert(boolean b)
	{
		m_editonalert=b;
	}

	public void _setTituloDialogEdit(String titulo)
	{
		m_titulo=titulo;
	}

	private void Mostra()
	{
		setText(String.format(Locale.getDefault(),"%."+m_numdec+"f",m_valor));
	}

//--------------------------------------------------------------------------------------------------
	private void EditaValor()
	{
		final EditText txt=new EditText(getContext());
		txt.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		txt.setSingleLine(true);
		// The value with a point, as the numeric keyboard types it
		txt.setText(String.format(Locale.US,"%."+m_numdec+"f",m_valor));
		txt.selectAll();

		AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
		builder.setTitle(m_titulo);
		builder.setView(txt);
		builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				// A comma is accepted as the decimal mark; an empty box is 0, text that is not a number leaves the value as it was
				String s=txt.getText().toString().trim().replace(',','.');
				try { _setValor(s.length()==0 ? 0 : Double.parseDouble(s)); }
				catch (NumberFormatException e) {}
			}
		});
		builder.setNegativeButton("Cancelar",null);
		builder.show();
	}
}
