package pt.elsif.agleitura;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * A date ("yyyy-MM-dd") or nothing (""), shown as dd-MM-yyyy. When enabled, a tap opens a date
 * picker; its "Limpar" button sets the date back to nothing.
 */
public class Edata extends TextView
{
	private String m_data="";

	public Edata(Context context)
	{
		super(context);
		Init();
	}

	public Edata(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		Init();
	}

	private void Init()
	{
		setBackgroundResource(android.R.drawable.edit_text);
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isEnabled()) EscolheData();
			}
		});
	}

//--------------------------------------------------------------------------------------------------
	public void _setDataNow()
	{
		_setDataAMD(Funcoes.getCurrentDateAMD());
	}

	/**
	 * Only the first 10 characters are kept, so "2024-03-05 10:00:00" holds 2024-03-05.
	 */
	public void _setDataAMD(String data)
	{
		m_data=(data==null ? "" : (data.length()>10 ? data.substring(0,10) : data));
		if (m_data.length()==10)
			setText(m_data.substring(8,10)+"-"+m_data.substring(5,7)+"-"+m_data.substring(0,4));
		else
			setText(m_data);
	}

	public String _getDataAMD()
	{
		return(m_data);
	}

//--------------------------------------------------------------------------------------------------
	private void EscolheData()
	{
		// Opens on the date held, or on today when there is none
		Calendar cal=Calendar.getInstance();
		if (m_data.length()==10)
			cal.set(Funcoes.ParseInt(m_data.substring(0,4)),Funcoes.ParseInt(m_data.substring(5,7))-1,Funcoes.ParseInt(m_data.substring(8,10)));

		DatePickerDialog dlg=new DatePickerDialog(getContext(),new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view,int ano,int mes,int dia) {
				_setDataAMD(String.format(Locale.US,"%04d-%02d-%02d",ano,mes+1,dia));
			}
		},cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
		dlg.setButton(DialogInterface.BUTTON_NEUTRAL,"Limpar",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				_setDataAMD("");
			}
		});
		dlg.show();
	}
}
