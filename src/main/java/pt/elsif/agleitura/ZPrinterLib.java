/*
 * Buffers receipt text for Bluetooth printers and sends it in one go. Callers set listeners and
 * call StartPrinter to open the device; the outcome comes back through onPrinterReady as the
 * address, or as an empty string on failure. Callers then lay out lines with L, R, C, PFont,
 * SetBold and NewLine and flush them with Show, which resets the buffer. The buffer is a list of
 * PrintObjs, each sending its control string before its text, and L, R and C always write into the
 * last entry. The model, the Zebra connection and the Zebra printer object are static, so the most
 * recently constructed instance decides the path for all: modZebraMZ320 uses the Zebra SDK
 * connection, and every other value uses a raw RFCOMM socket to a paired device.
 */
package pt.elsif.agleitura;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

public class ZPrinterLib {

	/**
	 * Null until ClearBuffer or a successful printer init, and set back to null by ClosePrinter,
	 * so L, R, C, NewLine and Show need ClearBuffer or StartPrinter first.
	 */
	private ArrayList<PrintObjs> m_printobj;

	private onNaoEncontrouPrintersListener onNaoEncontrouPrinters = null;

	/**
	 * GetFiller pads new lines to this width, and R and C align against it. PFont overwrites it
	 * per font, but lines already padded keep their old length.
	 */
	private int m_printcols = 48;
	private float m_paperwidth = 75.5F;
	/**
	 * Serial-path print mode that ML330_getFont packs into one byte: font number in the low bits,
	 * emphasis 0x08, double height 0x10, double width 0x20.
	 */
	private int mtempfont = 0;
	private boolean memphasize = false;
	private boolean mdblheight = false;
	private boolean mdblwidth = false;

	/**
	 * Static, so shared by every instance; InitZPrinter creates it, and Show, WriteTestLabel,
	 * Barcode128 and ClosePrinter use it.
	 */
	private static BluetoothConnection m_printerconn;
	private static String m_printerconnadd = "";
	/**
	 * Static and overwritten by every constructor call, so a newer instance also switches the
	 * model of older ones.
	 */
	private static int mprnModel = 0;
	private static ZebraPrinter m_printer;

	private BluetoothDevice mBlueDevice;

	private BluetoothSocket mBlueSocket;

	private InputStream mInputStream;

	private OutputStream mOutputStream;

	private ProgressDialog pgwait = null;

	private String printeradd = "";

	private String mErrorString = "";

	private int mRequestCode = 0;

	private Context mctx;

	private BluetoothAdapter mBlueAdapter = null;

	/**
	 * Show sets this after closing the serial socket, so the next serial Show reconnects to
	 * mBlueDevice before writing; InitSerialPrinter clears it.
	 */
	private boolean mSocketClosed = false;

	/**
	 * Only modZebraMZ320 selects the Zebra path in this class; any other value, modPDFDocument
	 * included, is handled as a serial printer.
	 */
	public static int modZonerichAB330 = 1;
	public static int modZebraMZ320 = 0;
	public static int modPDFDocument = 2;
	private static final int REQUEST_ENABLE_BT = 3;

	/**
	 * Font numbers go unchanged into the SETLP command and are the cases of GetFontHeightFromFont.
	 */
	public static int ZFONT_Standard_P1 = 0;
	public static int ZFONT_Script = 1;
	public static int ZFONT_OCRA_P2NA = 2;
	public static int ZFONT_MICR_P3NA = 6;
	public static int ZFONT_Unison = 4;
	public static int ZFONT_Manhattan = 5;
	public static int ZFONT_Warwick_P4 = 7;

	private Intent enableBtIntent = null;

	private BroadcastReceiver mbroadrec = null;
	private boolean mbroadrec_registered = false;

	private static DiscoveryHandler btDiscoveryHandler;

	private BroadcastReceiver mbroadevicefound = null;
	private boolean mbroadevicefound_registered = false;

	private BroadcastReceiver mbroadfinishsearch = null;
	private boolean mbroadfinishsearch_registered = false;

	private BroadcastReceiver mbroadpairingcomplete = null;
	private boolean mbroadpairingcomplete_registered = false;

	private ArrayList<ZPrinterLibPrinters> m_printers = null;

	private onDiscoveryStartedListener onDiscoveryStart = null;
	private onDiscoveryFinishedListener onDiscoveryEnd = null;
	private onBluetoothRequestListener onBluetoothRequest = null;
	private onPrinterReadyListener onPrinterReady = null;

	private boolean m_findprinters = false;

	private Activity mBaseActivity = null;

	private boolean mblueretvalue = false;

	private String mblueretmsg = "";

	private ZPrinterLib ThisInstance = this;

	/**
	 * One buffer entry: Show sends controlString first, then printObj as text.
	 */
	public class PrintObjs {
		public String controlString = "";
		public Object printObj = null;

		public PrintObjs() {
		}

		public PrintObjs(String p_ControlString, Object p_PrintObj) {
			controlString = p_ControlString;
			printObj = p_PrintObj;
		}
	}

	public interface onBluetoothRequestListener {
		public void onBluetoothRequest(boolean matchFound, String msg);
	}

	public interface onPrinterReadyListener {
		public void onPrinterReady(int requestCode, String addr);
	}

	public interface onDiscoveryStartedListener {
		public void onDiscoveryStarted();
	}

	public interface onDiscoveryFinishedListener {
		public void onDiscoveryFinished(String l);
	}

	public interface onNaoEncontrouPrintersListener {
		public void onNaoEncontrouPrinters();
	}

	/**
	 * BluetoothAdapter.enable only starts switching the radio on, so the adapter may still be off
	 * when the constructor returns.
	 */
	public ZPrinterLib(Context context, int PrinterModel) {
		mctx = context;
		mprnModel = PrinterModel;

		m_printers = new ArrayList<ZPrinterLibPrinters>();
		mBlueAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!mBlueAdapter.isEnabled())
			mBlueAdapter.enable();

		// On a bond state change with model modZonerichAB330, this opens the serial socket to the
		// stored printeradd and, on success, reports readiness with the stored request code; other
		// actions and models are ignored.
		mbroadpairingcomplete = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String acao = intent.getAction();
				if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(acao) && mprnModel == modZonerichAB330) {
					if (InitSerialPrinter(printeradd)) {
						if (onPrinterReady != null)
							onPrinterReady.onPrinterReady(mRequestCode, printeradd);
					}
				}
				return;
			}

		};
	}

	public void setOnNaoEncontrouPrintersListener(onNaoEncontrouPrintersListener p) {
		this.onNaoEncontrouPrinters = p;
	}

	public void setOnDiscoveryFinishedListener(onDiscoveryFinishedListener p) {
		this.onDiscoveryEnd = p;
	}

	/**
	 * Imprime uma String convertendo também os quebra linhas
	 */
	public void LMultiLine(String cStr) {// Funcao utilizada para manter os quebra linhas
		// split drops trailing empty pieces, so "A\nB\n\n" prints two lines. Each piece is written
		// from column 0 and followed by NewLine, so later text starts on a fresh entry.
		String[] aStrs = cStr.split("\n");
		for (String cAux : aStrs) {
			L(Funcoes.LimpaStringsChrEsp(cAux));
			NewLine();
		}
	}

	/*
	 * Justifica a strings ultima linha não finalizada não é cortada se não couber
	 */
	public String JustNaoCorta(String OLD) {
		// Each word plus a trailing space is appended while it ends before the current boundary
		// (print cols times line count); otherwise spaces fill up to that boundary and the word
		// starts the next line. With 10 columns, "aaaa bbbb cccc" gives "aaaa bbbb " (cccc fails
		// 10+4<10, padding is 0), then "cccc ", 15 characters. A word longer than a line is never
		// cut, so it runs past the boundary.
		String OUT = "";
		int linhas = 1;
		String[] aTemp = OLD.split(" ");
		int nScanLen = 0;
		int nAux;
		for (int idx = 0; idx < aTemp.length; idx++) {
			nAux = (OUT.length() + aTemp[idx].length());
			if (nAux < (getPrintCols() * linhas)) {
				OUT += aTemp[idx] + " ";
			} else {
				// Neste caso preenche completando com espaço ate a ultima coluna.
				nScanLen = (getPrintCols() * linhas);
				nAux = nScanLen - OUT.length();
				OUT += Funcoes.getString(" ", nAux);
				linhas++;
				OUT += aTemp[idx] + " ";
			}

		}

		return (OUT);
	}

	/******************************************************************************
	 * setOnPrinterReadyListener
	 **
	 *****************************************************************************/
	public void setOnPrinterReadyListener(onPrinterReadyListener p) {
		this.onPrinterReady = p;
	}

	/******************************************************************************
	 * StartPrinter
	 **
	 *****************************************************************************/

	public void StartPrinter(Activity ctx, String printeradd, int requestcode, ProgressDialog p) {
		// StartPrinter0 has already initialised the printer and fired onPrinterReady before pgwait
		// is stored, so the listener must be set before this call.
		this.StartPrinter0(ctx, printeradd, requestcode);
		this.pgwait = p;
	}

	/******************************************************************************
	 * StartPrinter0
	 **
	 *****************************************************************************/

	@SuppressWarnings("deprecation")
	private void StartPrinter0(Activity ctx, String printeradd, int requestcode) {
		// Any serial socket left from an earlier start is closed first; close errors are ignored.
		if (mBlueSocket != null) {
			try {
				mBlueSocket.close();
			} catch (Exception e) {
			}
			mBlueSocket = null;
		}
		this.printeradd = printeradd;
		this.mBaseActivity = ctx;
		this.mRequestCode = requestcode;

		if (mBlueSocket != null) {
			try {
				mBlueSocket.close();
			} catch (Exception e) {
			}
			mBlueSocket = null;
		}
		boolean mInitOK = false;
		this.printeradd = printeradd;
		// A blank address skips initialisation, so the listener gets an empty address.
		if (this.printeradd.trim().length() > 0) {
			if (ZPrinterLib.mprnModel == modZebraMZ320) {
				mInitOK = InitZPrinter(this.printeradd);
			} else {
				mInitOK = InitSerialPrinter(this.printeradd);
			}
		}
		this.printeradd = printeradd;
		this.mBaseActivity = ctx;
		this.mRequestCode = requestcode;
		// The outcome is reported synchronously on the caller's thread. Success passes the address
		// and failure an empty string; nothing is reported when no listener is set.
		if (mInitOK) {
			if (onPrinterReady != null) {
				onPrinterReady.onPrinterReady(mRequestCode, this.printeradd);
			}
		} else {
			if (onPrinterReady != null) {
				onPrinterReady.onPrinterReady(mRequestCode, "");
			}
		}
	}

	/**
	 * Writes the string's bytes in the platform default charset straight to the shared Zebra
	 * connection, bypassing the buffer; connection errors are dropped. It needs a prior successful
	 * InitZPrinter, since the connection is null until then.
	 */
	public void WriteTestLabel(String value) {
		byte[] data = value.getBytes();
		try {
			m_printerconn.write(data);
		} catch (ConnectionException e) {
		}
	}

	/**
	 * Only the Zebra connection is handled; the serial socket is left alone. With no open
	 * connection it returns true at once and keeps the buffer. Otherwise the buffer is emptied and
	 * set to null even if close fails, so ClearBuffer must run before buffering again, and
	 * mErrorString holds any failure message.
	 */
	public boolean ClosePrinter() {
		boolean mbret = false;
		if (m_printerconn == null) {
			this.mErrorString = "";
			return true;
		} else if (m_printerconn.isConnected() == false) {
			this.mErrorString = "";
			return true;
		} else {
			mbret = false;
			try {
				m_printerconn.close();
				mbret = true;
			} catch (ConnectionException e) {
				this.mErrorString = e.getMessage();
			} catch (Exception e) {
				this.mErrorString = e.getMessage();
			}
		}
		this.m_printobj.clear();
		this.m_printobj = null;
		return (mbret);
	}

	public void setPrintCols(int nCols) {
		m_printcols = nCols;
	}

	public int getPrintCols() {
		return m_printcols;
	}

	public void setPaperWidth(float nPW) {
		m_paperwidth = nPW;
	}

	public float getPaperWidth() {
		return m_paperwidth;
	}

	public void L(String strPrint) {
		L_base(strPrint, 0);
	}

	public void L(String strPrint, int print_coll) {
		L_base(strPrint, print_coll);
	}

	/**
	 * print_colf here is a maximum length, not an end column: L("ABCDEF", 5, 3) writes "ABC"
	 * starting at index 4.
	 */
	public void L(String strPrint, int print_coll, int print_colf) {// Caso o Texto a ser impresso seja maior que o campo destinado a ele .: trunca o tamanho do texto
		// pelo tamanho do campo
		if (strPrint.length() > print_colf)
			strPrint = strPrint.substring(0, print_colf);
		L_base(strPrint, print_coll);
	}

	/**
	 * Overlays text on the last entry's line rather than inserting. print_coll is 1-based, so the
	 * text replaces characters from index print_coll-1, and 0 and 1 both mean the start. With 10
	 * columns, L("AB", 3) turns ten spaces into two spaces, "AB", then six spaces, still 10 long.
	 * Text running past the end lengthens the line, and nothing is cut here.
	 */
	private void L_base(String strPrint, int print_coll) {
		String oBuf;
		strPrint = CheckStrings(strPrint);
		PrintObjs p = this.m_printobj.get((this.m_printobj.size() - 1));
		// A null text, as in a fresh entry from NewLine, PFont or ClearBuffer, becomes a
		// full-width blank line to overlay on.
		if (p.printObj == null) {
			p.printObj = GetFiller(getPrintCols());
		}
		// A non-String printObj cannot be overlaid, so a new line entry is started instead.
		try {
			oBuf = (String) p.printObj;
		} catch (Exception e) { // Renova a linha
			if (p.printObj == null) {
				p.printObj = GetFiller(getPrintCols());
				oBuf = (String) p.printObj;
			} else {
				this.NewLine();
				p = this.m_printobj.get((this.m_printobj.size() - 1));
				p.printObj = GetFiller(getPrintCols());
				oBuf = (String) p.printObj;
			}
		}
		try {
			String s1 = "";
			if (print_coll > 0) {
				// Pads a short line out to the start column so the substring cannot run past its
				// end.
				if (oBuf.length() < (print_coll - 1)) {
					oBuf += GetFiller((print_coll - 1) - oBuf.length());
				}
				s1 = oBuf.substring(0, (print_coll - 1));
			}
			s1 += strPrint;
			if (s1.length() < oBuf.length()) {
				s1 += oBuf.substring(s1.length());
			}
			p.printObj = s1;
		} catch (Exception e) {
			p.printObj = e.getMessage();
		}
	}

	public void R(String strPrint) {
		R_base(strPrint, 0);
	}

	public void R(String strPrint, int print_colf) {
		R_base(strPrint, print_colf);
	}

	/**
	 * Right-aligns so the text's last character sits at index print_colf-1, where 0 means the full
	 * line width. With 10 columns, R("AB") gives i = 8, keeps the first 8 characters and appends
	 * "AB". R("AB", 5) gives i = 3 and keeps whatever followed index 5.
	 */
	private void R_base(String strPrint, int print_colf) {
		strPrint = CheckStrings(strPrint);
		String s1, s2;
		if (print_colf == 0)
			print_colf = this.getPrintCols();
		PrintObjs p = this.m_printobj.get((this.m_printobj.size() - 1));
		if (p.printObj == null) {
			p.printObj = GetFiller(this.getPrintCols());
		}
		try {
			s1 = (String) p.printObj;
		} catch (Exception e) { // Renova a linha
			if (p.printObj == null) {
				p.printObj = GetFiller(this.getPrintCols());
				s1 = (String) p.printObj;
			} else {
				this.NewLine();
				p = this.m_printobj.get((this.m_printobj.size() - 1));
				p.printObj = GetFiller(this.getPrintCols());
				s1 = (String) p.printObj;
			}
		}
		try {
			// Text longer than the field starts at column 0 unchanged, as C does.
			int i = Math.max(0, print_colf - strPrint.length());
			if (s1.length() < i) {
				s1 += GetFiller(i - s1.length());
			}
			s2 = s1.substring(0, i);
			s2 += strPrint;
			// Characters after the field are kept only when the line extends past it.
			if (print_colf < s1.length()) {
				s2 += s1.substring(print_colf);
			}
			p.printObj = s2;
		} catch (Exception e) {
			p.printObj = e.getMessage();
		}
	}

	public void C(String strPrint) {
		C_base(strPrint, 0, this.getPrintCols());
	}

	/**
	 * Centres the text on one column: "ABC" at column 10 gives start 9 and end 12, an exact fit,
	 * so C_base does not shift it. A column smaller than half the text length gives a negative
	 * start; the substring then fails and the line is left unchanged.
	 */
	public void C(String strPrint, int print_col) {
		C_base(strPrint, print_col - (strPrint.length() / 2), print_col + ((strPrint.length() + 1) / 2));
	}

	public void C(String strPrint, int print_coli, int print_colf) {
		C_base(strPrint, print_coli, print_colf);
	}

	/**
	 * Text shorter than the field has its start moved right by half the free space: with 48
	 * columns, "HELLO" gives 0 + (24 - 2) = 22 and end 27. Longer text stays at print_coli and
	 * spills past print_colf. Errors go to standard output and leave the line as it was.
	 */
	private void C_base(String strPrint, int print_coli, int print_colf) {
		strPrint = CheckStrings(strPrint);
		String oBuf;
		try {
			if (strPrint.length() < (print_colf - print_coli)) {
				print_coli += (((print_colf - print_coli) / 2) - (strPrint.length() / 2));
				print_colf = print_coli + strPrint.length();
			}
			PrintObjs p = this.m_printobj.get((this.m_printobj.size() - 1));
			if (p.printObj == null) {
				p.printObj = GetFiller(getPrintCols());
			}
			try {
				oBuf = (String) p.printObj;
			} catch (Exception e) { // Renova a linha
				if (p.printObj == null) {
					p.printObj = GetFiller(getPrintCols());
					oBuf = (String) p.printObj;
				} else {
					this.NewLine();
					p = this.m_printobj.get((this.m_printobj.size() - 1));
					p.printObj = GetFiller(getPrintCols());
					oBuf = (String) p.printObj;
				}
			}
			if ((print_coli - oBuf.length()) > 0)
				oBuf += GetFiller(print_coli - oBuf.length());
			String s1 = oBuf.substring(0, print_coli) + strPrint;
			if (oBuf.length() > print_colf) {
				s1 += oBuf.substring(print_colf);
			}
			p.printObj = s1;
		} catch (Exception e) {
			System.out.print(e.getMessage());
		}
	}

	/**
	 * Selects Warwick at height 0; on the Zebra path that buffers "! U1 SETLP 7 0 12", with 12
	 * from GetFontHeightFromFont, and sets 48 columns.
	 */
	public void PFont() {
		PFont_Base(ZFONT_Warwick_P4, 0);
	}

	public void PFont(int FontHeight) {
		PFont_Base(ZFONT_Warwick_P4, FontHeight);
	}

	public void PFont(int FontName, int FontHeight) {

		PFont_Base(FontName, FontHeight);
	}

	/**
	 * On the Zebra path the command is appended to the current entry's control string. Show sends
	 * that before the entry's text, so it goes out ahead of any text already placed on the current
	 * line.
	 */
	private void PFont_Base(int FontName, int FontHeight) {
		if (mprnModel == ZPrinterLib.modZebraMZ320) {
			PrintObjs p = this.m_printobj.get((this.m_printobj.size() - 1));
			int fonth = GetFontHeightFromFont(FontName, FontHeight);
			// For a font and height pair that GetFontHeightFromFont rejects with -1, the
			// Portuguese message text is buffered in place of a command and sent to the printer as
			// is.
			String cFont = (fonth < 0) ? "Fonte não suportada!\r\n"
					: "! U1 SETLP " + String.valueOf(FontName) + " " + String.valueOf(FontHeight) + " " + String.valueOf(fonth) + "\r\n";
			// Script, Unison and Manhattan leave the column count unchanged. Standard sets 72, 36
			// or 18 columns by height, and heights outside 0 to 6 leave it unchanged.
			if (FontName == ZFONT_Warwick_P4) {
				setPrintCols(48);
			} else if (FontName == ZFONT_Standard_P1) {
				if (FontHeight == 0)
					this.setPrintCols(72);
				else if (FontHeight == 1)
					this.setPrintCols(36);
				else if (FontHeight == 2)
					this.setPrintCols(72);
				else if (FontHeight == 3)
					this.setPrintCols(36);
				else if (FontHeight == 4)
					this.setPrintCols(18);
				else if (FontHeight == 5)
					this.setPrintCols(36);
				else if (FontHeight == 6)
					this.setPrintCols(18);
			} else if (FontName == ZFONT_OCRA_P2NA) {
				this.setPrintCols(28);
			} else if (FontName == ZFONT_MICR_P3NA) {
				this.setPrintCols(20);
			}
			p.controlString += cFont;
		} else {
			// The serial path knows only fonts 0 and 1, and any higher number falls back to 0.
			// FontHeight is ignored, and emphasis and double size are cleared, so a font change
			// also drops bold set by SetBold.
			if (FontName > 1)
				FontName = 0;
			this.mtempfont = FontName;
			this.memphasize = false;
			this.mdblheight = false;
			this.mdblwidth = false;

			// mdblwidth was just cleared, so this yields 48 columns for font 0 and 62 for font 1.
			if (this.mtempfont == 0) {
				if (this.mdblwidth == false)
					this.setPrintCols(48);
				else
					this.setPrintCols(24);
			} else {
				if (this.mdblwidth == false)
					this.setPrintCols(62);
				else
					this.setPrintCols(32);
			}

			// Unlike the Zebra path, the mode goes into a new entry with null text, so the next L,
			// R or C starts a fresh blank line after it.
			PrintObjs p = new PrintObjs();
			p.controlString = ML330_getFont();
			this.m_printobj.add(p);
		}
	}

	/**
	 * Returns decimal byte values joined by "+", the form Show's serial path splits and sends one
	 * byte at a time. Font 1 with emphasis gives 1 | 0x08 = 9, so "27+33+9".
	 */
	private String ML330_getFont() {
		byte temp = 0;
		temp = (byte) (temp | (byte) this.mtempfont);
		if (this.memphasize == true)
			temp = (byte) (temp | (byte) 0x08);
		if (this.mdblheight == true)
			temp = (byte) (temp | (byte) 0x10);
		if (this.mdblwidth == true)
			temp = (byte) (temp | (byte) 0x20);
		return ("27+33+" + String.valueOf(temp));
	}

	/**
	 * Any non-zero boldmode turns serial emphasis on. The new entry holds "" rather than null, so
	 * the next L, R or C overlays onto an empty string, and that line is only as long as its text.
	 */
	public void SetBold(int boldmode) {
		if (mprnModel == ZPrinterLib.modZebraMZ320) {
			PrintObjs p = this.m_printobj.get((this.m_printobj.size() - 1));
			String cFont = "! U1 SETBOLD " + String.valueOf(boldmode) + "\r\n";
			p.controlString += cFont;
		} else {
			if (boldmode == 0)
				this.memphasize = false;
			else
				this.memphasize = true;
			PrintObjs p = new PrintObjs(this.ML330_getFont(), "");
			this.m_printobj.add(p);
		}
	}

	public void ClearBuffer() {
		ClearBuffer0(false);
	}

	public void ClearBuffer(boolean addcountry) {
		ClearBuffer0(addcountry);
	}

	/**
	 * Recreates the list if ClosePrinter nulled it. It always ends with at least one entry, which
	 * L, R and C need because they read the last one, and the LATIN9 command is added only on the
	 * Zebra path.
	 */
	private void ClearBuffer0(boolean addcountry) {
		if (this.m_printobj != null)
			this.m_printobj.clear();
		else
			this.m_printobj = new ArrayList<PrintObjs>();
		if (addcountry && mprnModel == ZPrinterLib.modZebraMZ320)
			this.m_printobj.add(new PrintObjs("! U1 COUNTRY LATIN9\r\n", null));
		if (this.m_printobj.size() == 0)
			this.m_printobj.add(new PrintObjs("", null));
	}

	/**
	 * A new char array is all '\0', and each one is turned into a space; 0 gives an empty string
	 * and a negative length throws.
	 */
	public String GetFiller(int nLen) {
		return (new String(new char[nLen]).replace("\0", " "));
	}

	/**
	 * The CRLF is the control string of a new entry, and Show sends control before text, so it
	 * ends the line before it. The next L, R or C fills the new entry's null text.
	 */
	public void NewLine() {
		this.m_printobj.add(new PrintObjs("\r\n", null));
	}

	public void PrintImage(Bitmap imageToPrint, int x) {
		PrintImage_base(imageToPrint, x, 0, 0);
	}

	public void PrintImage(Bitmap imageToPrint, int x, int width, int height) {
		PrintImage_base(imageToPrint, x, width, height);

	}

	/**
	 * Sends a whole barcode label straight to the Zebra connection, bypassing the buffer. Only
	 * height varies, and the code text is sent without CheckStrings.
	 */
	public void Barcode128(String mCodigo, int height) {
		try {
			String cCodigo = "! 0 300 200 100 1\r\nBARCODE 128 3 2 100 " + String.valueOf(height) + " 0 " + mCodigo + "\r\nPRINT\r\n";
			byte[] data = cCodigo.getBytes();
			m_printerconn.write(data);
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Buffered text is flushed first, including Show's 5 s wait, and the image then goes through
	 * the static Zebra printer object, which only InitZPrinter sets. On a connection error it
	 * returns early, after Show has already reset the buffer.
	 */
	private void PrintImage_base(Bitmap imageToPrint, int x, int width, int height) {
		this.Show(false);
		try {
			ZebraImageAndroid z = new ZebraImageAndroid(imageToPrint);

			m_printer.printImage(z, x, 0, width, height, false);

		} catch (ConnectionException e) {
			return;
		}
		this.m_printobj = new ArrayList<PrintObjs>();
		this.m_printobj.add(new PrintObjs("", null));
	}

	/**
	 * Sends every buffered entry in order: its controlString first, then its printObj text. The
	 * MZ320 path writes everything as one string over the shared Zebra connection. Other models
	 * write over the RFCOMM socket, reopening it if an earlier call closed it; when that reopening
	 * fails the buffer is kept. After every other call the list is reset to one empty entry, so
	 * later L/R/C calls need no ClearBuffer.
	 */
	public void Show(boolean disconnect) {
		int dataIndex;
		String oBuf = "";
		PrintObjs p;
		ByteArrayBuffer myByteBuffer = new ByteArrayBuffer(this.m_printobj.size());
		byte[] data;
		// Collects every control string and text in order; this is what the Zebra path sends.
		String dados = "";
		for (dataIndex = 0; dataIndex < this.m_printobj.size(); dataIndex++) {
			p = this.m_printobj.get(dataIndex);
			if (p.controlString.compareTo("") != 0) {
				oBuf = p.controlString;
				data = oBuf.getBytes();
				myByteBuffer.append(data, 0, data.length);
				dados += p.controlString;
			}
			// A non-String text fails the cast and is skipped.
			if (p.printObj != null) {
				try {
					oBuf = (String) p.printObj;
					data = oBuf.getBytes();
					myByteBuffer.append(oBuf.getBytes(), 0, data.length);
					dados += oBuf;
				} catch (Exception e) {
				}

			}
		}

		try {
			if (mprnModel == ZPrinterLib.modZebraMZ320) {
				m_printerconn.write(dados.getBytes());
				if (disconnect == true) {
					// After a disconnect the static connection stays non-null but closed;
					// InitZPrinter reopens it for the same address.
					m_printerconn.close();
					if (m_printerconn.isConnected()) {
						try {
							m_printerconn.close();
						} catch (Exception e) {
						}
					}
				}
			} else {
				try {
					// Reconnects to the device found by the last InitSerialPrinter.
					if (mSocketClosed == true) {
						try {
							UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
							mBlueSocket = mBlueDevice.createRfcommSocketToServiceRecord(uuid);
							mBlueSocket.connect();
							mOutputStream = mBlueSocket.getOutputStream();
							mInputStream = mBlueSocket.getInputStream();
						} catch (Exception e) {
							e.printStackTrace();
							this.mErrorString = e.getMessage();
							return;
						}
					}
					// A trailing CRLF entry ends the last buffered line on the serial path; the
					// Zebra path above adds none.
					this.NewLine();
					for (PrintObjs x : this.m_printobj) {
						// Control strings in "+" form go out one byte at a time, 50 ms apart, so
						// "27+33+9" sends 27, 33 and 9. Anything that does not parse, such as
						// "\r\n" or "", drops to the catch and is written as raw bytes. For a
						// string that fails partway, the bytes already sent are followed by the
						// whole string as raw text.
						String[] splitDados = x.controlString.split("[+]");
						try {
							for (int i = 0; i < splitDados.length; i++) {
								final byte[] aret = new byte[] { (byte) Integer.valueOf(splitDados[i]).intValue() };
								Thread.sleep(50);
								mOutputStream.write(aret);
							}
						} catch (Exception e) {
							try {
								Thread.sleep(25);
								mOutputStream.write(x.controlString.getBytes());
							} catch (Exception c) {
								System.out.print(c.getMessage());
							}
						}

						if (x.printObj != null) {
							String nTmp = x.printObj.toString();
							// Lines of only spaces are not sent, so an untouched full-width filler
							// yields only its line break.
							if (nTmp.trim().length() != 0) {
								byte[] data2 = nTmp.getBytes();
								try {
									Thread.sleep(25);
									mOutputStream.write(data2);
								} catch (Exception d) {
									System.out.print(d.getMessage());
								}
							}
						}
					}
					// The socket closes after every serial Show, so each later Show reconnects
					// through the mSocketClosed branch.
					mOutputStream.close();
					mBlueSocket.close();
					mSocketClosed = true;
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
		myByteBuffer.clear();
		try {
			// Every Show that gets here blocks the calling thread for 5 s, whether or not the write
			// succeeded.
			// PrintImage pays this too before the image goes out.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		this.m_printobj = new ArrayList<PrintObjs>();
		this.m_printobj.add(new PrintObjs("", null));
	}

	/**
	 * Returns the list itself, not a copy.
	 */
	public ArrayList<ZPrinterLibPrinters> getPrinters() {
		return (m_printers);
	}

	/**
	 * Maps the listed Portuguese accented letters and ordinal signs to plain ASCII, one character
	 * for one, so lengths and the column math built on them stay the same. Other non-ASCII
	 * characters pass through, and null input throws.
	 */
	public static String CheckStrings(String strPrint) {
		strPrint = strPrint.replace("ç", "c");
		strPrint = strPrint.replace("Ç", "C");
		strPrint = strPrint.replace("à", "a");
		strPrint = strPrint.replace("á", "a");
		strPrint = strPrint.replace("ã", "a");
		strPrint = strPrint.replace("â", "a");
		strPrint = strPrint.replace("À", "A");
		strPrint = strPrint.replace("Á", "A");
		strPrint = strPrint.replace("Ã", "A");
		strPrint = strPrint.replace("Â", "A");
		strPrint = strPrint.replace("è", "e");
		strPrint = strPrint.replace("é", "e");
		strPrint = strPrint.replace("ê", "e");
		strPrint = strPrint.replace("È", "E");
		strPrint = strPrint.replace("É", "E");
		strPrint = strPrint.replace("Ê", "E");
		strPrint = strPrint.replace("í", "i");
		strPrint = strPrint.replace("ì", "i");
		strPrint = strPrint.replace("î", "i");
		strPrint = strPrint.replace("Ì", "I");
		strPrint = strPrint.replace("Í", "I");
		strPrint = strPrint.replace("Î", "I");
		strPrint = strPrint.replace("ó", "o");
		strPrint = strPrint.replace("ò", "o");
		strPrint = strPrint.replace("õ", "o");
		strPrint = strPrint.replace("ô", "o");
		strPrint = strPrint.replace("Ò", "O");
		strPrint = strPrint.replace("Ó", "O");
		strPrint = strPrint.replace("Õ", "O");
		strPrint = strPrint.replace("Ô", "O");
		strPrint = strPrint.replace("ú", "u");
		strPrint = strPrint.replace("ù", "u");
		strPrint = strPrint.replace("Ú", "U");
		strPrint = strPrint.replace("Ù", "U");
		strPrint = strPrint.replace("º", "o");
		strPrint = strPrint.replace("ª", "a");
		return (strPrint);
	}

	/**
	 * Reports true only when the adapter is already on. When the radio has to be switched on, it
	 * registers for state changes and finishes with false.
	 */
	private class StartBluetooth extends AsyncTask<Void, Void, Void> {
		protected void onPreExecute() {
			super.onPreExecute();
			mblueretmsg = "";
			mblueretvalue = false;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (onBluetoothRequest != null) {
				onBluetoothRequest.onBluetoothRequest(mblueretvalue, mblueretmsg);
			}
		}

		protected Void doInBackground(Void... params) {
			mBlueAdapter = BluetoothAdapter.getDefaultAdapter();
			// With no adapter the listener is called here on the background thread, and
			// onPostExecute calls it again with false and an empty message.
			if (mBlueAdapter == null) {
				if (onBluetoothRequest != null) {
					onBluetoothRequest.onBluetoothRequest(false, "Bluettoth não suportado!");
				}
				return (null);
			}

			if (mBlueAdapter.getState() != BluetoothAdapter.STATE_ON) {
				IntentFilter ittr = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
				mctx.registerReceiver(mbroadrec, ittr);
				mbroadrec_registered = true;
				mBlueAdapter.enable();
			} else {
				mblueretmsg = "";
				mblueretvalue = true;
				return (null);
			}
			return (null);
		}
	}

	/**
	 * A printer entry: its address, display name and, when known, the device.
	 */
	public class ZPrinterLibPrinters {
		public String Addr = "";
		public String FriendlyName = "";
		public BluetoothDevice device = null;

		public ZPrinterLibPrinters() {
		}

		public ZPrinterLibPrinters(String addr, String friendlyname) {
			Addr = addr;
			FriendlyName = friendlyname;
		}

		public ZPrinterLibPrinters(String addr, String friendlyname, BluetoothDevice d) {
			Addr = addr;
			FriendlyName = friendlyname;
			device = d;
		}
	}

	/**
	 * The address must equal a bonded device's address exactly; unlike InitZPrinter, dots are not
	 * turned into colons. An unmatched address leaves mBlueDevice null and ends in the caught
	 * NullPointerException, returning false.
	 */
	private boolean InitSerialPrinter(String printeradd) {
		boolean mbRet = false;
		this.mBlueDevice = null;
		this.mBlueSocket = null;

		for (BluetoothDevice d : mBlueAdapter.getBondedDevices()) { // Verifica o Bluetooth Pareado ou seja com PIN ja informado
			if (d.getAddress().equals(printeradd)) {
				this.mBlueDevice = d;
				break;
			}
		}

		try {

			// The Serial Port Profile UUID opens an RFCOMM channel; connect blocks until it
			// connects or fails.
			UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
			mBlueSocket = mBlueDevice.createRfcommSocketToServiceRecord(uuid);
			mBlueSocket.connect();

			mOutputStream = mBlueSocket.getOutputStream();
			mInputStream = mBlueSocket.getInputStream();
			mSocketClosed = false;

			this.ClearBuffer();

			// The buffer is replaced by one entry holding a "+" byte sequence and empty text,
			// which the next Show sends before anything else.
			this.m_printobj = new ArrayList<PrintObjs>();
			PrintObjs p = new PrintObjs("27+64", "");
			this.m_printobj.add(p);

			mbRet = true;

		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (mbRet);
	}

	/**
	 * Dots in the address are turned into colons before connecting. The connection and printer
	 * objects are static, created when null or for another address (the old connection is
	 * closed), and shared by every instance. On failure the connection is set to null so the next
	 * call builds a new one.
	 */
	private boolean InitZPrinter(String printeradd) {
		String zprinterbluead = printeradd.replace(".", ":");
		boolean mbret = true;
		if (m_printerconn == null || !zprinterbluead.equals(m_printerconnadd)) {
			try {
				if (m_printerconn != null)
					m_printerconn.close();
			} catch (ConnectionException e) {
			}
			m_printerconn = new BluetoothConnection(zprinterbluead);
			m_printerconnadd = zprinterbluead;
			m_printer = null;
		}
		try {
			// Open is tried a second time if the first call leaves the connection closed.
			m_printerconn.open();
			if (m_printerconn.isConnected() == false) {
				m_printerconn.open();
			}
			if (m_printer == null) {
				m_printer = ZebraPrinterFactory.getInstance(m_printerconn);
			}
			this.ClearBuffer();

			this.m_printobj = new ArrayList<PrintObjs>();
		} catch (ConnectionException e) {
			this.mErrorString = e.getMessage();
			mbret = false;
			m_printerconn = null;
		} catch (ZebraPrinterLanguageUnknownException e) {
			this.mErrorString = e.getMessage();
			mbret = false;
			try {
				m_printerconn.close();
			} catch (ConnectionException c) {
			}
			m_printerconn = null;
		}
		if (mbret) {
			// Added only on success, so a successful init never leaves the list empty; the first
			// line's L, R and C then write into this entry.
			m_printobj.add(new PrintObjs("! U1 COUNTRY LATIN9\r\n", null));
		}
		return (mbret);
	}

	/*
	 * Altura da fonte (em dots) usada no comando "! U1 SETLP" para a fonte e o sub-código indicados; -1 se a combinação não é suportada.
	 */
	private static int GetFontHeightFromFont(int mFont, int subcode) {
		int mret = -1; // default
		// Cases are the raw ZFONT numbers. Font 3 has no case, and Script (1) and MICR (6) accept
		// only subcode 0, so any other input returns -1.
		switch (mFont) {
		case 0:
			if (subcode == 0)
				mret = 6;
			else if (subcode == 1)
				mret = 9;
			else if (subcode == 2)
				mret = 14;
			else if (subcode == 3)
				mret = 16;
			else if (subcode == 4)
				mret = 16;
			else if (subcode == 5)
				mret = 32;
			else if (subcode == 6)
				mret = 36;
			break;
		case 1:
			if (subcode == 0)
				mret = 48;
			break;
		case 2:
			if (subcode == 0)
				mret = 8;
			else if (subcode == 1)
				mret = 20;
			break;
		case 4:
			if (subcode == 0)
				mret = 20;
			else if (subcode == 1)
				mret = 94;
			else if (subcode == 2)
				mret = 45;
			else if (subcode == 3)
				mret = 90;
			else if (subcode == 4)
				mret = 180;
			else if (subcode == 5)
				mret = 270;
			else if (subcode == 6)
				mret = 360;
			else if (subcode == 7)
				mret = 450;
			break;
		case 5:
			if (subcode == 0)
				mret = 24;
			else if (subcode == 1)
				mret = 48;
			else if (subcode == 2)
				mret = 46;
			else if (subcode == 3)
				mret = 92;
			break;
		case 6:
			if (subcode == 0)
				mret = 28;
			break;
		case 7:
			if (subcode == 0)
				mret = 12;
			else if (subcode == 1)
				mret = 36;
			break;
		}
		return mret;

	}

}
