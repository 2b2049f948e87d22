package pt.elsif.agleitura;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The project's text box: an EditText, used from layouts and code.
 */
public class ETextBox extends EditText
{
	public ETextBox(Context context)
	{
		super(context);
	}

	public ETextBox(Context context,AttributeSet attrs)
	{
		super(context,attrs);
	}
}
