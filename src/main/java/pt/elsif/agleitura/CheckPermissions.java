/*
 * Either requests the missing permissions and waits for the answer, or goes straight back to the
 * menu.
 */
package pt.elsif.agleitura;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks for the permissions MainMod.checkPermissions reports as missing, then starts WMenu again.
 */
public class CheckPermissions extends Activity
{
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String[] missing=MainMod.checkPermissions(this);
		if (missing.length>0)
			requestPermissions(missing,1);
		else
			VoltaMenu();
	}

	/**
	 * Returns to the menu for any answer, granted or refused, and does not check request code 1.
	 */
	@Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		VoltaMenu();
	}

//--------------------------------------------------------------------------------------------------
	private void VoltaMenu()
	{
		startActivity(new Intent(this,WMenu.class));
		// Finishing takes this screen off the back stack, so Back from WMenu does not come here.
		finish();
	}
}
