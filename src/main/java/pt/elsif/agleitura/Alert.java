package pt.elsif.agleitura;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Message dialogs. The Show methods show the dialog themselves and return it. The listener is read
 * when a button is pressed, so it may be set before or after showing. Button 1 is the first
 * (positive) button, 2 the second.
 */
public class Alert
{
	private Context m_ctx;
	private RetAlertListener onRetAlert=null;

	public interface RetAlertListener
	{
		void RetAlert(Context ctx,int button,String title,String msg,String buttonText);
	}

	public void setOnRetAlertListener(RetAlertListener listener)
	{
		onRetAlert=listener;
	}

	public Alert(Context ctx)
	{
		m_ctx=ctx;
	}

//--------------------------------------------------------------------------------------------------
	public AlertDialog ShowInfoAlert(String title,String msg,String button)
	{
		return(Mostra(title,msg,button,null));
	}

	public AlertDialog Show2ButtonAlert(String title,String msg,String button1,String button2)
	{
		return(Mostra(title,msg,button1,button2));
	}

//--------------------------------------------------------------------------------------------------
	private AlertDialog Mostra(final String title,final String msg,final String button1,final String button2)
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(m_ctx);
		builder.setTitle(title);
		builder.setMessage(msg);
		// Not cancelable: the dialog ends only through a button, so the listener always hears of it
		builder.setCancelable(false);
		builder.setPositiveButton(button1,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) { Retorna(1,title,msg,button1); }
		});
		if (button2!=null)
			builder.setNegativeButton(button2,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) { Retorna(2,title,msg,button2); }
			});
		AlertDialog dialog=builder.create();
		dialog.show();
		return(dialog);
	}

	private void Retorna(int button,String title,String msg,String buttonText)
	{
		if (onRetAlert!=null)
			onRetAlert.RetAlert(m_ctx,button,title,msg,buttonText);
	}
}
