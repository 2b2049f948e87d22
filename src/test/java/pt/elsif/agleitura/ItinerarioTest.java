/*
 * Drives the itinerary screen, frmItinerario, for USER3, whose route starts empty. Because the
 * route is empty, opening the screen offers a dialog for copying another user's route, and setUp
 * waits for that dialog. One test cancels the copy and builds the route from searched meters,
 * moving and removing stops. The other test copies USER2's route. After each button, the helpers
 * wait for the route list to be redrawn. rota checks that the list order matches the stored order
 * in both the company database and the transfer database.
 */
package pt.elsif.agleitura;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pt.elsif.agleitura.TestSupport.*;

import android.app.Dialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The itinerary on frmItinerario, and the copy of another user's route. */
@RunWith(RobolectricTestRunner.class)
public class ItinerarioTest {
	frmItinerario it;
	Dialog copia;

	@Before
	public void setUp() throws Exception {
		empresa("", "USER3", 0);
		importaSeed();
		it = Robolectric.buildActivity(frmItinerario.class, frmItinerario.GetBaseIntent(ctx())).setup().get();
		// USER3's route is empty: the copy of another user's route is offered
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof dlgCopiaItinerario && acha(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "USER2") != null);
		copia = ShadowDialog.getLatestDialog();
	}

	/**
	 * Both lists on the screen are ListViewManager views, looked up by id.
	 */
	ListViewManager lista(int id) {
		return (ListViewManager) it.findViewById(id);
	}

	/** Clicks a button of the screen and waits for the route to be drawn anew. */
	void clicaEspera(View botao) {
		// Keeps the current Contador caption view, so a new caption shows that the route list was
		// rebuilt after the click.
		View cab = acha(lista(R.id.lvwItinerario), "Contador");
		botao.performClick();
		waitFor(() -> acha(lista(R.id.lvwItinerario), "Contador") != cab);
	}

	void faz(String contador, String paragem, int botao) {
		// A null meter or stop skips that selection, so the same helper serves insert, up, down
		// and remove.
		if (contador != null) clica(lista(R.id.lvwContadores), contador);
		if (paragem != null) clica(lista(R.id.lvwItinerario), paragem);
		clicaEspera(it.findViewById(botao));
	}

	static final String ROTA = "select Identificador from ItinerarioLeituras where Utilizador='USER3' order by Ordem";

	/**
	 * Builds the identifiers in list order, each followed by ";" in the same form q returns, and
	 * asserts that the company database and the transfer database hold the same order.
	 */
	String rota() {
		ListViewManager l = lista(R.id.lvwItinerario);
		String r = "";
		for (int i = 0; i < l._getRecordCount(); i++) r += l._getStringColumnValue(i, "Identificador") + ";";
		assertEquals(r, q(EMPRESA_DB, ROTA));
		assertEquals(r, q(MainMod.DB_TransfName, ROTA));
		return r;
	}

	@Test
	public void constroiEReordenaUmItinerario() {
		// Cancelling the copy offer leaves the route empty, so it is built by hand.
		copia.findViewById(R.id.butCancelar).performClick();
		((ETextBox) it.findViewById(R.id.txtPesq)).setText("Quintã");
		clicaEspera(it.findViewById(R.id.butPesq));
		// The search text matches three meters that are not yet on the route.
		assertEquals(3, lista(R.id.lvwContadores)._getRecordCount());
		faz("CT1005", null, R.id.butInserir);
		faz("CT1006", null, R.id.butInserir);
		// after the selected stop
		faz("CT1007", "CT1005", R.id.butInserir);
		assertEquals("CT1005;CT1007;CT1006;", rota());
		// Each inserted meter leaves the candidate list, so all three are gone.
		assertEquals(0, lista(R.id.lvwContadores)._getRecordCount());
		faz(null, "CT1006", R.id.butAcima);
		assertEquals("CT1005;CT1006;CT1007;", rota());
		faz(null, "CT1005", R.id.butAbaixo);
		assertEquals("CT1006;CT1005;CT1007;", rota());
		faz(null, "CT1005", R.id.butRemover);
		assertEquals("CT1006;CT1007;", rota());
		// A removed stop goes back to the candidate list.
		assertEquals("CT1005", lista(R.id.lvwContadores)._getStringColumnValue("Identificador"));
	}

	@Test
	public void copiaOItinerarioDeOutroUtilizador() {
		clica(copia.getWindow().getDecorView(), "USER2");
		clicaEspera(copia.findViewById(R.id.butOk));
		assertFalse(copia.isShowing());
		assertEquals("CT1005;CT1006;CT1007;", rota());
		// The copied rows carry USER3's name, not USER2's.
		assertEquals("USER3;", q(EMPRESA_DB, "select distinct UtilizadorNome from ItinerarioLeituras where Utilizador='USER3'"));
	}
}
