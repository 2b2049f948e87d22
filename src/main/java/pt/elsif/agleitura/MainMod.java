package pt.elsif.agleitura;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Constants and state shared by the whole application: the active company's settings (loaded by
 * WMenu from Configura), the database names and the open databases.
 */
public class MainMod
{
// Request codes of the screens started for a result
	public static final int FRMRECOLHA=1,FRMHISTORICO=2,FRMSELEMPRESAS=3;

// Sizes of the A-Z / AA-ZZ buttons of the meter search
	public static int BAZ_Height=60,BAZ_Width=60,BAZ_HeightBig=90,BAZ_WidthBig=90;
	public static float ButPesqAAZZTextSizeBigScr=22;

	public static int FileGet_ChunkSize=64*1024;
	public static int config_MaxRegGrelhas=500;
	public static String Lista_SimNao="0=N\u00e3o;1=Sim";

// Databases
	public static final String DB_ConfigName="AGLeituraConfig.db";
	public static String DB_EmpresaName="",DB_TransfName="";
	public static DB_Config dbConfig;
	public static DB_Empresa dbEmp;
	public static String Device_ID="";
	public static boolean SQLCipherLoadLibs=false;

// Import service of the active company
	public static String WS_AGLeituraService_ServerAddress="",WS_AGLeituraService_SQLServer="",WS_AGLeituraService_SQLLogin="",
			WS_AGLeituraService_SQLPassword="",WS_AGLeituraService_SQLDataBase="";
	public static String WS_AGLeituraService_SQLServerLIC="",WS_AGLeituraService_SQLLoginLIC="",WS_AGLeituraService_SQLPasswordLIC="";

// Settings of the active company
	public static String config_Utilizaor="",LastUserSelected="",TamanhoEcran="2",lastVersion="",Mov_AppVersion="";
	public static int config_NumDiasMovsAnt=0,TempoSyncLeituras=0,ParamGeral_CasaDecQuant=0,displaySize=1;
	public static boolean Util_ValidouPass=false;

// Automatic sending
	public static Timer tmrSyncLeituras;
	public static boolean m_sync_running=false;

//--------------------------------------------------------------------------------------------------
	/** Readings waiting in the transfer database (MovLeituras) to be sent. */
	public static int ContaLeituras(Context ctx)
	{
		int total=0;
		if (DB_TransfName==null || DB_EmpresaName==null || DB_EmpresaName.length()==0) return(0);

		DB_Transf dbTransf=new DB_Transf(ctx,DB_TransfName);
		try
		{
			dbTransf.open();
			Cursor c=dbTransf.Database().rawQuery("Select Count(*) as Total from MovLeituras",null);
			if (c.moveToFirst()) total=c.getInt(0);
			c.close();
		}
		catch (Exception e) { e.printStackTrace(); }
		finally { dbTransf.close(); }

		return(total);
	}

//--------------------------------------------------------------------------------------------------
	/** The active company's data has been imported (its database file exists). */
	public static boolean ExisteEmpresa(Context ctx)
	{
		if (DB_EmpresaName==null || DB_EmpresaName.length()==0) return(false);
		return(ctx.getDatabasePath(DB_EmpresaName).exists());
	}

	public static boolean dbEmp_IsOpen()
	{
		return(dbEmp!=null && dbEmp.Database()!=null && dbEmp.Database().isOpen());
	}

//--------------------------------------------------------------------------------------------------
	/** The dangerous permissions the manifest asks for that are not yet granted. */
	public static String[] checkPermissions(Context ctx)
	{
		ArrayList<String> missing=new ArrayList<String>();
		try
		{
			PackageManager pm=ctx.getPackageManager();
			PackageInfo info=pm.getPackageInfo(ctx.getPackageName(),PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions!=null)
				for (String perm:info.requestedPermissions)
				{
					PermissionInfo pi;
					try { pi=pm.getPermissionInfo(perm,0); }
					catch (PackageManager.NameNotFoundException e) { continue; }
					if (pi.getProtection()==PermissionInfo.PROTECTION_DANGEROUS
							&& ctx.checkSelfPermission(perm)!=PackageManager.PERMISSION_GRANTED)
						missing.add(perm);
				}
		}
		catch (Exception e) { e.printStackTrace(); }

		return(missing.toArray(new String[0]));
	}

//--------------------------------------------------------------------------------------------------
	/** The server's error text without its "exp_" prefix. */
	public static String FiltraMsgExcep(String msg)
	{
		if (msg==null) return("");
		return(msg.replace("exp_",""));
	}
}
