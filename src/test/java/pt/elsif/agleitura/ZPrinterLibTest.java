package pt.elsif.agleitura;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Receipts buffered by ZPrinterLib and sent by Show to a Zebra MZ320 or a Zonerich AB-330. */
@RunWith(RobolectricTestRunner.class)
public class ZPrinterLibTest {
	static final String ZEBRA = "AC:3F:A4:00:11:22", OUTRA = "AC:3F:A4:00:11:33", AB330 = "00:11:22:33:44:55";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	String pronta;

	@Before
	public void setUp() throws Exception {
		System.setProperty("zebra.stub.dir", tmp.getRoot().getPath());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
	}

	/**
	 * The ready listener records request code plus address. StartPrinter must have called it
	 * before the assert, e.g. "7" + "AC:3F:A4:00:11:22".
	 */
	ZPrinterLib inicia(int modelo, String addr) {
		ZPrinterLib z = new ZPrinterLib(RuntimeEnvironment.getApplication(), modelo);
		z.setOnPrinterReadyListener((req, a) -> pronta = req + a);
		z.StartPrinter(null, addr, 7, null);
		assertEquals("7" + addr, pronta);
		return z;
	}

	String zebraRecebeu(String addr) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), addr.replace(':', '_')).toPath()), "UTF-8");
	}

	/** A line of w spaces with each text placed at its 0-based index. */
	static String linha(int w, Object... p) {
		StringBuilder b = new StringBuilder(" ".repeat(w));
		for (int i = 0; i < p.length; i += 2)
			b.replace((int) p[i], (int) p[i] + ((String) p[i + 1]).length(), (String) p[i + 1]);
		return b.toString();
	}

	@Test
	public void zebraMZ320RecebeLinhasEControlos() throws Exception {
		ZPrinterLib z = inicia(ZPrinterLib.modZebraMZ320, ZEBRA);
		z.L("lixo");
		// "lixo" is dropped by ClearBuffer and never reaches the printer.
		z.ClearBuffer(true);
		z.PFont(0, 4);
		z.C("Recibo nº 1");
		z.NewLine();
		z.SetBold(1);
		z.PFont();
		z.LMultiLine("Leitura: 123\nData: 2024");
		z.SetBold(0);
		z.L(z.JustNaoCorta("abcdefghi abcdefghi abcdefghi abcdefghi abcdefghi abcdefghi"));
		z.PFont(3, 0);
		z.NewLine();
		z.Show(true);
		// PFont(0, 4) gives 18-column lines and PFont() 48-column ones, and the expected line has
		// "no" for "nº". JustNaoCorta breaks at a word, so four 10-character words fill 40 of the
		// 48 columns and 8 spaces pad the rest.
		assertEquals("! U1 COUNTRY LATIN9\r\n! U1 SETLP 0 4 16\r\n" + linha(18, 4, "Recibo no 1")
				+ "\r\n! U1 SETBOLD 1\r\n! U1 SETLP 7 0 12\r\n" + linha(48, 0, "Leitura: 123") + "\r\n" + linha(48, 0, "Data: 2024")
				+ "\r\n! U1 SETBOLD 0\r\nFonte não suportada!\r\n" + "abcdefghi ".repeat(4) + linha(8) + "abcdefghi abcdefghi " + "\r\n",
				zebraRecebeu(ZEBRA));
	}

	@Test
	public void colunasDeLRC() throws Exception {
		ZPrinterLib z = inicia(ZPrinterLib.modZebraMZ320, ZEBRA);
		// L's column is 1-based, so "AB" at 5 lands at index 4. R with no column ends at the 48th
		// character, so "123" starts at 45.
		z.L("AB", 5);
		z.R("123");
		z.C("XYZ", 30);
		z.NewLine();
		z.C("ABCD");
		// R("12", 10) ends at column 10, at indices 8-9. Entries are placed by column whatever the
		// call order, so "12345" ending at 5 still comes first.
		z.R("12", 10);
		z.C("ab", 30, 40);
		z.R("12345", 5);
		z.NewLine();
		// Only three characters are kept: "ABC" at index 39. A plain L then starts at 0.
		z.L("ABCDEFGH", 40, 3);
		z.L("Z");
		z.NewLine();
		// Fifty characters, wider than 48, are sent whole. With no NewLine, the buffer ends
		// without "\r\n".
		z.R("0123456789".repeat(5));
		z.Show(true);
		assertEquals("! U1 COUNTRY LATIN9\r\n" + linha(48, 4, "AB", 29, "XYZ", 45, "123")
				+ "\r\n" + linha(48, 0, "12345", 8, "12", 22, "ABCD", 34, "ab")
				+ "\r\n" + linha(48, 0, "Z", 39, "ABC") + "\r\n" + "0123456789".repeat(5), zebraRecebeu(ZEBRA));
	}

	@Test
	public void zebraOutraImpressora() throws Exception {
		inicia(ZPrinterLib.modZebraMZ320, ZEBRA);
		// Starting again on another address sends everything after to OUTRA's file only.
		ZPrinterLib z = inicia(ZPrinterLib.modZebraMZ320, OUTRA);
		z.L("ok");
		z.PrintImage(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888), 10);
		assertEquals("! U1 COUNTRY LATIN9\r\n" + linha(48, 0, "ok") + "IMAGE 4x2 AT 10,0\r\n", zebraRecebeu(OUTRA));
	}

	@Test
	public void zonerichAB330PorSPP() throws Exception {
		BluetoothDevice prn = ShadowBluetoothDevice.newInstance(AB330);
		// Two bonded devices, so the printer has to be picked by its address.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB"), prn));
		BluetoothSocket s = prn.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
		InputStream enviado = shadowOf(s).getOutputStreamSink();
		ZPrinterLib z = inicia(ZPrinterLib.modZonerichAB330, AB330);
		z.PFont(1, 0);
		z.R("Total: 5");
		z.SetBold(1);
		z.L("Recibo");
		z.NewLine();
		z.C("ok");
		z.PFont(5, 0);
		z.L("x", 3);
		z.Show(true);
		// PFont(1, 0) makes 62-column lines: "Total: 5" right-aligned starts at 62 - 8 = 54, and
		// "ok" centred at (62 - 2) / 2 = 30. PFont(5, 0) returns to 48 columns, and SetBold
		// changes the mode byte sent after ESC !.
		assertEquals("\033@" + "\033!\001" + linha(62, 54, "Total: 5") + "\033!\011" + "Recibo" + "\r\n" + linha(62, 30, "ok")
				+ "\033!\000" + linha(48, 2, "x") + "\r\n", new String(enviado.readAllBytes(), "UTF-8"));
	}

	@Test
	public void zonerichReligaSemPerderOTexto() throws Exception {
		BluetoothDevice prn = ShadowBluetoothDevice.newInstance(AB330);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(prn));
		UUID spp = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
		ZPrinterLib z = inicia(ZPrinterLib.modZonerichAB330, AB330);
		z.Show(true);
		// the printer cannot be reached again (the closed socket does not connect); the text waits
		z.L("B");
		// Show finds no connection, so "B" stays buffered.
		z.Show(true);
		// After the reset, the next socket created is the one Show's reconnection uses; it
		// receives only "B", without the initialising ESC @.
		ShadowBluetoothDevice.reset();
		BluetoothSocket s = prn.createRfcommSocketToServiceRecord(spp);
		z.Show(true);
		assertEquals(linha(48, 0, "B") + "\r\n", new String(shadowOf(s).getOutputStreamSink().readAllBytes(), "UTF-8"));
		// started again: the next Show writes on the socket StartPrinter opened, and closes it
		ShadowBluetoothDevice.reset();
		s = prn.createRfcommSocketToServiceRecord(spp);
		z.StartPrinter(null, AB330, 7, null);
		ShadowBluetoothDevice.reset();
		z.L("C");
		z.Show(true);
		// Show closed the socket StartPrinter opened, after ESC @ and "C".
		assertFalse(s.isConnected());
		assertEquals("\033@C\r\n", new String(shadowOf(s).getOutputStreamSink().readAllBytes(), "UTF-8"));
	}
}
