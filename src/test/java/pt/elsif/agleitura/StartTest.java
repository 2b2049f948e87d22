/*
 * Starts WMenu under Robolectric and checks its title and the welcome alert it raises. It saves
 * both windows as PNG pictures, then presses the alert's OK and checks that the next activity
 * started is frmSelEmpresa. Native graphics mode lets salva draw real pixels instead of empty
 * bitmaps.
 */
package pt.elsif.agleitura;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The start on a fresh install: WMenu starts, welcomes, and its OK opens company management. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void freshInstallWelcomesAndOpensCompanies() throws Exception {
		WMenu menu = Robolectric.buildActivity(WMenu.class).setup().get();
		// Runs whatever setup posted to the main thread, so the alert exists before it is looked
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("AGLeitura - v1.0", menu.getTitle().toString());

		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals("Bem Vindo ao AGLeitura Android", shadowOf(alert).getTitle().toString());
		salva(menu.getWindow().getDecorView(), "wmenu.png");
		salva(alert.getWindow().getDecorView(), "wmenu_welcome.png");

		// The click's handler may post its work, so the looper is idled again before the shadow is
		// asked which intent the menu started.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(frmSelEmpresa.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	/** The screen as a picture in target/screens (what README's start command shows). */
	static void salva(View v, String nome) throws Exception {
		// A dialog's decor view may not have been laid out yet. It is measured exactly 480 wide
		// and at most 800 tall, so createBitmap never gets a zero size, which it rejects.
		if (v.getWidth() == 0) {
			v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		}
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// mkdirs creates target/screens on the first run; the stream overwrites any earlier
		// picture of the same name and is closed by try-with-resources.
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, nome))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
