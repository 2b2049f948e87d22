/*
 * Drives the reading history screen, frmHistorico, under Robolectric. Each test starts from the
 * seeded company data plus one unsent reading of CT1002 dated today, written the way the
 * collection screen writes it. setUp opens the screen and waits for its first load. The helpers
 * type filters and wait for the reload, join a column of the list, and select a row by date before
 * pressing Eliminar. The tests check that filtering works, that deleting an unsent reading removes
 * it from both databases, and that a sent reading or a cancelled confirmation leaves the data
 * untouched.
 */
package pt.elsif.agleitura;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pt.elsif.agleitura.TestSupport.*;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The history on frmHistorico: list, filters, delete of an unsent reading, refusal for a sent one. */
@RunWith(RobolectricTestRunner.class)
public class HistoricoTest {
	frmHistorico his;

	@Before
	public void setUp() throws Exception {
		empresa("", "USER1", 0);
		importaSeed();
		// MainMod settings are static, so they are set before the screen opens; the row counts
		// asserted below are taken with these two values.
		MainMod.ParamGeral_CasaDecQuant = 2;
		MainMod.config_NumDiasMovsAnt = 30;
		// an unsent reading as frmRecolha saves it, in both databases
		DB_Transf t = new DB_Transf(ctx(), MainMod.DB_TransfName);
		// The same Guid goes into the transfer row and the history row, so the later delete can be
		// checked in both databases.
		t.open();
		t.Database().execSQL("insert into MovLeituras (Identificador, Leitura, Data, Cliente, Guid) values ('CT1002', 560, date('now'), 1002, 'g-novo')");
		t.close();
		DB_Empresa e = new DB_Empresa(ctx(), MainMod.DB_EmpresaName);
		e.open();
		e.Database().execSQL("insert into MovLeiturasHist (Identificador, Leitura, Data, RegistoServer, Guid) values ('CT1002', 560, date('now'), 0, 'g-novo')");
		e.close();
		his = Robolectric.buildActivity(frmHistorico.class, frmHistorico.GetBaseIntent(ctx())).setup().get();
		// The list loads asynchronously, so the test waits for the row count rather than reading
		// it at once.
		waitFor(() -> his.m_lvwLista._getRecordCount() == 17);
	}

	/**
	 * Joins the value of campo from every row with single spaces and trims the end; two rows
	 * holding A and B give "A B", and an empty list gives "".
	 */
	String coluna(String campo) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < his.m_lvwLista._getRecordCount(); i++) sb.append(his.m_lvwLista._getStringColumnValue(i, campo)).append(" ");
		return sb.toString().trim();
	}

	void filtra(String contador, String cliente, int linhas) {
		his.txtContador.setText(contador);
		his.txtCliente.setText(cliente);
		// Keeps the current Data caption view so the wait below can tell that the reload has
		// replaced it.
		android.view.View cab = acha(his.m_lvwLista, "Data");
		his.butFiltrar.performClick();
		// the list is drawn anew (a new caption) when the filtered load ends
		waitFor(() -> acha(his.m_lvwLista, "Data") != cab);
		assertEquals(linhas, his.m_lvwLista._getRecordCount());
	}

	/** Taps the row of the date d ("yyyy-MM-dd") in the list, then Eliminar: the alert shown. */
	AlertDialog elimina(String d) {
		// The list shows dates as dd-MM-yyyy, so the yyyy-MM-dd argument is rebuilt from its day,
		// month and year substrings before the row is found and tapped.
		clica(his.m_lvwLista, d.substring(8) + "-" + d.substring(5, 7) + "-" + d.substring(0, 4));
		his.butEliminar.performClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void listaFiltraEEliminaUmaLeituraPorEnviar() {
		// newest first, as the query orders it; the first row is selected
		assertEquals("CT1002 g-novo", his.m_lvwLista._getStringColumnValue("Identificador") + " " + his.m_lvwLista._getStringColumnValue("Guid"));
		filtra("", "Café", 4);
		// Removing every occurrence of the client's name leaves an empty string only if every
		// filtered row belongs to that client.
		assertEquals("", coluna("ClienteDescricao").replace("Café Central, Lda.", "").trim());
		filtra("CT1002", "", 4);
		// q returns each row followed by ";", so the separator is stripped to get a bare date.
		AlertDialog conf = elimina(q(EMPRESA_DB, "select date('now')").replace(";", ""));
		assertEquals("Confirma a eliminação da recolha selecionada?", shadowOf(conf).getMessage().toString());
		conf.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting one of the four CT1002 rows leaves three.
		waitFor(() -> his.m_lvwLista._getRecordCount() == 3);
		assertEquals("", q(EMPRESA_DB, "select * from MovLeiturasHist where Guid='g-novo'"));
		assertEquals("", q(MainMod.DB_TransfName, "select * from MovLeituras"));

		// A date ten days back is chosen as the new value of the date filter.
		String dia = q(EMPRESA_DB, "select date('now','-10 days')").replace(";", "");
		his.edatData.performClick();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so the month parsed from the string is reduced
		// by one.
		dp.updateDate(Integer.parseInt(dia.substring(0, 4)), Integer.parseInt(dia.substring(5, 7)) - 1, Integer.parseInt(dia.substring(8)));
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work that the picker's button posts, so the new date is
		// in place before filtering.
		shadowOf(Looper.getMainLooper()).idle();
		filtra("", "", 2);
		filtra("CT1002", "", 1);
		// The CT1002 row that remains is the reading of ten days back, shown with two decimals.
		assertNotNull(acha(his.m_lvwLista, "549.00"));
	}

	@Test
	public void naoEliminaUmaLeituraEnviadaNemSemConfirmar() {
		filtra("CT1002", "", 4);
		// The CT1002 row dated ten days back is a sent reading, so Eliminar shows a refusal
		// instead of a confirmation; its positive button only closes it.
		AlertDialog a = elimina(q(EMPRESA_DB, "select date('now','-10 days')").replace(";", ""));
		assertEquals("Não pode eliminar recolhas que tenham já sido enviadas para o servidor", shadowOf(a).getMessage().toString());
		a.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		a = elimina(q(EMPRESA_DB, "select date('now')").replace(";", ""));
		// Today's unsent row gets a confirmation, and the negative button declines it.
		a.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing was deleted: CT1002 still has four history rows and the transfer database still
		// has its one reading.
		assertEquals("4;", q(EMPRESA_DB, "select count(*) from MovLeiturasHist where Identificador='CT1002'"));
		assertEquals("1;", q(MainMod.DB_TransfName, "select count(*) from MovLeituras"));
	}
}
