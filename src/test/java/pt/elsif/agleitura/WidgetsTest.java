/*
 * Exercises ListViewManager, Edata, EValor and Alert against a company whose database holds the
 * seed rows. Each test builds its screen with Robolectric and taps views or dialog buttons. Loads
 * run off the main thread, so results are awaited with TestSupport.waitFor rather than checked at
 * once. textos, dialogo and clica are small helpers shared by the tests.
 */
package pt.elsif.agleitura;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Rules of the widgets that no screen test reaches: grid sorting and column types, Alert's buttons, EValor's and Edata's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/**
	 * Runs before each test: empty Device_ID, no SQLCipher library loading, an active company for
	 * USER1 with no server address and TempoSync 0, and the seed imported as its data.
	 */
	@Before
	public void empresa() throws Exception {
		MainMod.Device_ID = "";
		MainMod.SQLCipherLoadLibs = false;
		TestSupport.empresa("", "USER1", 0);
		TestSupport.importaSeed();
	}

	/**
	 * Collects the text of every TextView under v depth-first in child order, so captions come
	 * before the rows below them.
	 */
	static void textos(View v, ArrayList<String> out) {
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i), out);
	}

	static AlertDialog dialogo() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Idles after the click, so work the dialog's listener posts has run before the caller
	 * asserts.
	 */
	static void clica(AlertDialog d, int botao) {
		d.getButton(botao).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Rows in the query's order; a caption tap sorts by its column (again: descending); each column type shown as it should; zero-width columns readable; listener set after _Load. */
	@Test
	public void grelhaOrdenaEFormata() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ListViewManager lv = new ListViewManager(a);
		a.setContentView(lv);
		lv._addColumn(new ListViewColumn("Identificador", "Contador", 100, 0, 0, "", 0));
		lv._addColumn(new ListViewColumn("Data", "Data", 100, 0, 1, "", 0));
		lv._addColumn(new ListViewColumn("Leitura", "Leitura", 100, 1, 2, "", 2));
		lv._addColumn(new ListViewColumn("RegistoServer", "Reg.", 60, 0, 3, MainMod.Lista_SimNao, 0));
		lv._addColumn(new ListViewColumn("Consumo", "Cons.", 60, 1, 4, "", 0));
		lv._addColumn(new ListViewColumn("Guid", "", 0, 0, 0, "", 0));
		lv._setDbName(TestSupport.EMPRESA_DB);
		lv._setSQLStatement("Select Identificador, Data, Leitura, RegistoServer, Leitura/7.0 as Consumo, Guid from MovLeiturasHist"
				+ " Where Identificador in (?,?) Order By NumRegisto Desc");
		lv._setSQLWherePars(new String[]{"CT1005", "CT1001"});
		lv._setSorted(true);
		lv._setSortkey("Data");
		// The listener is attached only after _Load. waitFor still catches the count because the
		// load finishes on another thread and reports through the main looper.
		lv._Load();
		int[] n = {-1};
		lv.setOnLoadFinishedListener(c -> n[0] = c);
		TestSupport.waitFor(() -> n[0] >= 0);

		assertEquals(6, n[0]);
		// The first load is expected in the order the query returns its rows.
		assertEquals("seed-0013,seed-0012,seed-0011,seed-0003,seed-0002,seed-0001", guids(lv));
		// clica finds the caption's TextView and walks up to the first parent with a click
		// listener; one tap sorts ascending by Leitura.
		TestSupport.clica(lv, "Leitura");
		assertEquals("seed-0001,seed-0002,seed-0003,seed-0011,seed-0012,seed-0013", guids(lv));
		String d = lv._getStringColumnValue(0, "Data");
		ArrayList<String> t = new ArrayList<>();
		textos(lv, t);
		// Data is stored as yyyy-MM-dd and shown day-month-year: characters 8-9, then 5-6, then
		// 0-3. Consumo is 1180/7.0 = 168.57, which shows as 169.
		assertEquals("[Contador, Data, Leitura, Reg., Cons., CT1001, " + d.substring(8) + "-" + d.substring(5, 7) + "-" + d.substring(0, 4)
				+ ", 1180.00, Sim, 169]", t.subList(0, 10).toString());
		// 35 is 5 captions plus 6 rows of 5 cells. The zero-width Guid column puts no text on
		// screen, while guids() still reads its values.
		assertEquals(35, t.size());
		// A second tap on the same caption reverses to descending.
		TestSupport.clica(lv, "Leitura");
		assertEquals("seed-0013,seed-0012,seed-0011,seed-0003,seed-0002,seed-0001", guids(lv));
	}

	/**
	 * The Guid of each loaded record in display order, comma-joined, so one string compares the
	 * whole row order.
	 */
	static String guids(ListViewManager lv) {
		String[] g = new String[lv._getRecordCount()];
		for (int i = 0; i < g.length; i++) g[i] = lv._getStringColumnValue(i, "Guid");
		return String.join(",", g);
	}

	/** frmHistorico's date filter: a date picked in Edata filters; its "Limpar" empties it ("") and the whole history is back. */
	@Test
	public void dataDoHistoricoFiltraELimpa() {
		frmHistorico h = Robolectric.buildActivity(frmHistorico.class, frmHistorico.GetBaseIntent(TestSupport.ctx())).setup().get();
		// All 16 seed rows load before any filter is set.
		TestSupport.waitFor(() -> h.m_lvwLista._getRecordCount() == 16);
		// Ten days back in UTC, so the expected date does not depend on the machine's zone.
		LocalDate dia = LocalDate.now(ZoneOffset.UTC).minusDays(10);
		h.edatData.performClick();
		DatePickerDialog dp = (DatePickerDialog) dialogo();
		// DatePicker months are 0-based, hence getMonthValue() - 1.
		dp.getDatePicker().updateDate(dia.getYear(), dia.getMonthValue() - 1, dia.getDayOfMonth());
		clica(dp, DialogInterface.BUTTON_POSITIVE);
		// _getDataAMD gives the same yyyy-MM-dd form as LocalDate.toString.
		assertEquals(dia.toString(), h.edatData._getDataAMD());
		h.butFiltrar.performClick();
		TestSupport.waitFor(() -> h.m_lvwLista._getRecordCount() == 2);

		h.edatData.performClick();
		// The neutral button is "Limpar": it empties both the stored date and the shown text, and
		// the next filter returns all 16 rows.
		clica(dialogo(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals("", h.edatData._getDataAMD());
		assertEquals("", h.edatData.getText().toString());
		h.butFiltrar.performClick();
		TestSupport.waitFor(() -> h.m_lvwLista._getRecordCount() == 16);
	}

	/** frmRecolha's reading: EValor's dialog, titled "Leitura", takes a comma as decimal mark; Cancelar keeps the value. */
	@Test
	public void leituraEditadaNoDialogo() {
		// Set before the activity is built, so the reading shows two decimals from the start
		// ("0.00").
		MainMod.ParamGeral_CasaDecQuant = 2;
		frmRecolha r = Robolectric.buildActivity(frmRecolha.class, frmRecolha.GetBaseIntent(TestSupport.ctx())).setup().get();
		EValor v = r.findViewById(R.id.frmRecolha_evalLeitura);
		v.performClick();
		AlertDialog d = dialogo();
		assertEquals("Leitura", shadowOf(d).getTitle().toString());
		EditText box = (EditText) shadowOf(d).getView();
		assertEquals("0.00", box.getText().toString());
		// A comma as decimal mark is accepted: "1234,5" becomes 1234.5 and is shown again with two
		// decimals.
		box.setText("1234,5");
		clica(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1234.5, v._getValor(), 0);
		assertEquals("1234.50", v.getText().toString());

		v.performClick();
		((EditText) shadowOf(dialogo()).getView()).setText("9");
		// Cancelar discards the "9" typed in the box.
		clica(dialogo(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1234.5, v._getValor(), 0);
	}

	/** Alert's button numbers with the listener set after showing: WMenu's back asks; 2 ("Não") stays, 1 ("Sim") leaves. */
	@Test
	public void alertaDevolveBotao() {
		WMenu m = Robolectric.buildActivity(WMenu.class).setup().get();
		// Back on WMenu asks before leaving; the negative button keeps the activity, and the
		// positive one finishes it.
		m.onBackPressed();
		assertEquals("Confirma a saida da aplica\u00e7\u00e3o?", shadowOf(dialogo()).getMessage().toString());
		clica(dialogo(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(m.isFinishing());
		m.onBackPressed();
		clica(dialogo(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(m.isFinishing());
	}
}
