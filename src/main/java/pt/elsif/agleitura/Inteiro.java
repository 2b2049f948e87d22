package pt.elsif.agleitura;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A box for a whole number. getValor gives 0 when the box is empty or holds no number.
 */
public class Inteiro extends EditText
{
	public Inteiro(Context context)
	{
		super(context);
		setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	public Inteiro(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	public void setValor(int valor)
	{
		setText(String.valueOf(valor));
	}

	public int getValor()
	{
		return(Funcoes.ParseInt(getText().toString()));
	}
}
