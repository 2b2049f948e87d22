/*
 * Gives a failure alert by playing the error sound and vibrating for one second. Each effect is
 * switched by a public static flag: only the value 1 enables it, and any other value turns it off.
 */
package pt.elsif.agleitura;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

public class VibraSounds
{
	public static int TocaSonsAlerta=1;
	public static int VibraAlerta=1;
	public static void Play_Fail(Context ctx)
	{
		if(TocaSonsAlerta==1)
		{
			MediaPlayer mp=MediaPlayer.create(ctx, R.raw.error);
			mp.setVolume(1.0f, 1.0f);
			// The player is released once the alert has played.
			mp.setOnCompletionListener(p -> p.release());
			mp.start();
		}
		
		if(VibraAlerta==1)
		{
			Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
	        // The duration is in milliseconds, so 1000 vibrates for one second.
	        v.vibrate(1000);
		}
	}
}
