/*
 * Drives the reading collection screen, frmRecolha, for USER1 on the seeded company data. The
 * helpers type or choose a meter and wait for its client or address to show, enter a value through
 * the reading dialog, and press Gravar. Gravar either clears the form after a save or returns the
 * alert it raised. The tests follow readings into the transfer table and the unsent history, walk
 * the route with the previous and next buttons, add meters to the route, search meters by letters
 * and by filters, and check each warning and refusal that saving can raise.
 */
package pt.elsif.agleitura;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pt.elsif.agleitura.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Reading collection on frmRecolha, the meter search and the save rules. */
@RunWith(RobolectricTestRunner.class)
public class RecolhaTest {
	frmRecolha rec;

	@Before
	public void setUp() throws Exception {
		empresa("", "USER1", 0);
		importaSeed();
		MainMod.ParamGeral_CasaDecQuant = 2;
		// MainMod flags are static and outlive a test, so each one the screen reads is set before
		// it opens.
		MainMod.m_sync_running = false;
		rec = Robolectric.buildActivity(frmRecolha.class, frmRecolha.GetBaseIntent(ctx())).setup().get();
	}

	/** Types the meter and presses the keyboard's action; waits for its client or address to show. */
	void ver(String id, String texto) {
		rec.txtContador.setText(id);
		rec.txtContador.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The wait checks both labels together, because some searches are confirmed by the
		// client's name and others by text in the address block.
		waitFor(() -> (rec.lblContadorCliente.getText() + "\n" + rec.lblContadorInfo.getText()).contains(texto));
	}

	/**
	 * Opens the reading dialog, types v into its edit field and confirms; idling the main looper
	 * applies the value before the next step.
	 */
	void leitura(String v) {
		rec.evalLeitura.performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(d).getView()).setText(v);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Gravar: null when saved (the form clears), else the alert it shows. */
	AlertDialog gravar() {
		// The dialog shown before the click is kept so that an older alert is not taken for the
		// answer to this Gravar.
		Dialog antes = ShadowDialog.getLatestDialog();
		rec.butGravar.performClick();
		// A save empties txtContador; a refusal or warning shows a new alert instead; the wait
		// ends on whichever comes first.
		waitFor(() -> rec.txtContador.getText().length() == 0 || alerta(antes) != null);
		return alerta(antes);
	}

	static AlertDialog alerta(Dialog antes) {
		Dialog d = ShadowDialog.getLatestDialog();
		// ProgressDialog is an AlertDialog subclass shown while saving, so it is excluded; only a
		// new alert that is still showing counts.
		return d != antes && d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	static String msg(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/**
	 * LEITURAS lists the transfer database's readings, and POR_ENVIAR the history rows not yet
	 * marked sent, both in insertion order.
	 */
	static final String LEITURAS = "select Identificador, Leitura from MovLeituras order by NumRegisto";
	static final String POR_ENVIAR = "select Identificador, Leitura from MovLeiturasHist where RegistoServer=0 order by NumRegisto";

	@Test
	public void colheLeiturasEscritaLidaENoItinerario() {
		ver("CT1002", "Beatriz Sousa Carvalho");
		assertEquals("Zona Norte\nTravessa das Flores, 3\nSão Martinho\nMínimo: 1.0\nMáximo: 30.0\n", rec.lblContadorInfo.getText().toString());
		// q ends its row with ";", so the same separator is appended to the shown date to compare
		// the last reading and its date in one string.
		assertEquals("549.00 " + q(EMPRESA_DB, "select date('now','-10 days')"), rec.evalUltLeitura.getText() + " " + rec.edatUltData._getDataAMD() + ";");
		// The previous and next buttons are captioned with the neighbouring meters on the route.
		assertEquals("CT1001 CT1003", rec.butRecolhaAnt.getText() + " " + rec.butRecolhaSeguinte.getText());
		leitura("560");
		assertNull(gravar());
		assertEquals("CT1002,560;", q(MainMod.DB_TransfName, LEITURAS));
		assertEquals("CT1002,560;", q(EMPRESA_DB, POR_ENVIAR));
		assertEquals("1002", q(MainMod.DB_TransfName, "select Cliente from MovLeituras").replace(";", ""));

		// the next meter of the route
		rec.butRecolhaSeguinte.performClick();
		waitFor(() -> rec.txtContador.getText().toString().equals("CT1003"));

		// a scanned meter not yet on the route, placed at its end
		rec.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "CT1007"));
		waitFor(() -> rec.lblContadorCliente.getText().toString().equals("Manuel Rodrigues Pinto"));
		// Ticking the box makes the save also place the meter on the route, appended after CT1004
		// as the query below shows.
		rec.chkSaveItinerario.performClick();
		leitura("12");
		assertNull(gravar());
		assertEquals("CT1001;CT1002;CT1003;CT1004;CT1007;", q(EMPRESA_DB, "select Identificador from ItinerarioLeituras where Utilizador='USER1' order by Ordem"));
		// CT1007 is also on USER2's route: the walk stays on USER1's
		assertEquals("CT1004", rec.butRecolhaAnt.getText().toString());
		rec.butRecolhaAnt.performClick();
		waitFor(() -> rec.txtContador.getText().toString().equals("CT1004"));

		// the unsent reading comes back and is corrected in place
		ver("CT1002", "Beatriz Sousa Carvalho");
		// The unsent reading of today is loaded back into the value field with two decimals.
		assertEquals("560.00", rec.evalLeitura.getText().toString());
		leitura("565");
		assertNull(gravar());
		// The corrected value replaces the row; CT1002 still has one row in each table.
		assertEquals("CT1002,565;CT1007,12;", q(MainMod.DB_TransfName, LEITURAS));
		assertEquals("CT1002,565;CT1007,12;", q(EMPRESA_DB, POR_ENVIAR));
	}

	/** A meter already on the route, saved again with the box ticked, moves the stops after it down. */
	@Test
	public void gravarNoItinerarioMantemAOrdem() {
		// WMenu copies the user's route into the transfer database
		Robolectric.buildActivity(WMenu.class).setup();
		// Waits until the menu's copy of the four-stop route has reached the transfer database, so
		// the save below updates an existing route.
		waitFor(() -> q(MainMod.DB_TransfName, "select count(*) from ItinerarioLeituras").equals("4;"));
		ver("CT1002", "Beatriz Sousa Carvalho");
		rec.chkSaveItinerario.performClick();
		leitura("560");
		assertNull(gravar());
		// In each database, the order is unchanged and there are four distinct Ordem values, so
		// saving an existing stop gives no two stops the same position.
		for (String db : new String[]{MainMod.DB_TransfName, EMPRESA_DB})
			assertEquals(db, "CT1001;CT1002;CT1003;CT1004;4;", q(db, "select Identificador from ItinerarioLeituras where Utilizador='USER1' order by Ordem")
					+ q(db, "select count(distinct Ordem) from ItinerarioLeituras where Utilizador='USER1'"));
	}

	@Test
	public void pesquisaPorLetrasEFiltros() {
		rec.butPesqContador.performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The letters tab lists first letters, and each tap narrows to longer prefixes until
		// meters are listed.
		d.findViewById(R.id.ctab_az).performClick();
		waitFor(() -> acha(d, "C") != null);
		assertNotNull(acha(d, "J"));
		clica(d, "C");
		waitFor(() -> acha(d, "CA") != null);
		clica(d, "CA");
		waitFor(() -> acha(d, "CT1004") != null);
		// The CA prefix lists CT1004 but not CT1002.
		assertNull(acha(d, "CT1002"));
		clica(d, "CT1004");
		waitFor(() -> rec.lblContadorCliente.getText().toString().equals("Café Central, Lda."));

		rec.butPesqContador.performClick();
		waitFor(() -> ShadowDialog.getLatestDialog().getWindow().getDecorView() != d && ShadowDialog.getLatestDialog().isShowing());
		View f = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		f.findViewById(R.id.ctab_filtros).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ViewGroup pag = f.findViewById(R.id.ctab_lo_pagina);
		// The filter fields are found by position in the page's first layout: the edit texts at
		// children 1 and 3, and the button at child 5.
		ViewGroup lo = (ViewGroup) ((ViewGroup) pag.getChildAt(0)).getChildAt(0);
		((EditText) lo.getChildAt(1)).setText("100");
		((EditText) lo.getChildAt(3)).setText("junta");
		lo.getChildAt(5).performClick();
		waitFor(() -> acha(f, "CT1006") != null);
		// Both filters together leave two meters.
		assertEquals(2, ((ListViewManager) f.findViewById(R.id.ctab_lvwtabela))._getRecordCount());
		clica(f, "CT1006");
		waitFor(() -> rec.lblContadorCliente.getText().toString().startsWith("Junta"));
		assertEquals("CT1006", rec.txtContador.getText().toString());
	}

	@Test
	public void regrasAoGravar() {
		rec.txtContador.setText("CT9999");
		// An unknown identifier is refused before any value is checked.
		assertEquals("Contador Inexistente!", msg(gravar()));

		ver("CT1001", "António Ferreira Lopes");
		leitura("1200");
		AlertDialog a = gravar();
		// When several checks fail, their messages are joined, each ending in "\n": 1200 is below
		// both the last reading and the minimum.
		assertEquals("A leitura recolhida é inferior à última leitura!\nA leitura recolhida é inferior ao mínimo para este contador!\n", msg(a));
		a.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Cancelar: no save started (it would show its progress dialog)
		assertSame(a, ShadowDialog.getLatestDialog());
		leitura("1300");
		a = gravar();
		assertEquals("A leitura recolhida é superior ao máximo para este contador!\n", msg(a));
		// For a warning, the positive button saves anyway, so 1300 is stored despite being above
		// the maximum.
		a.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rec.txtContador.getText().length() == 0);
		assertEquals("CT1001,1300;", q(EMPRESA_DB, POR_ENVIAR));

		// the meter was read later than today (date before the last: refused)
		DB_Empresa e = new DB_Empresa(ctx(), EMPRESA_DB);
		e.open();
		// A last-reading date of tomorrow for CT1003, and a sent reading of CT1004 dated today,
		// set up the two refusals below.
		e.Database().execSQL("update MovLeituras set UltData=date('now','+1 day') where Identificador='CT1003'");
		e.Database().execSQL("insert into MovLeiturasHist (Identificador, Leitura, Data, RegistoServer) values ('CT1004', 2260, date('now'), 1)");
		e.close();
		ver("CT1003", "Café Central, Lda.");
		leitura("8810");
		a = gravar();
		assertEquals("A data é anterior à data da última leitura!\n", msg(a));
		// This refusal offers only Voltar, and pressing it saves nothing.
		assertEquals("Voltar", a.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		a.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// today's reading of CT1004 was already sent
		ver("CT1004", "Esplanada");
		leitura("2270");
		assertEquals("Já efetuou uma recolha para esta data e a mesma já foi enviada!", msg(gravar()));
		// Only CT1001's reading was ever saved in this test, in both tables.
		assertEquals("CT1001,1300;", q(MainMod.DB_TransfName, LEITURAS));
		assertEquals("CT1001,1300;", q(EMPRESA_DB, POR_ENVIAR));
	}
}
