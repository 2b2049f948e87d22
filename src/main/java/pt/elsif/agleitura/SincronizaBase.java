/*
 * Runs the automatic upload of readings on a repeating Timer held in MainMod, every
 * TempoSyncLeituras minutes. InitSincronizacao replaces any existing timer. Each finished run
 * restarts it from scratch, either at once or, after an error alert, when the user picks button 1.
 */
package pt.elsif.agleitura;

import android.content.Context;

import java.util.Timer;

public class SincronizaBase {
	
	SincronizaBase thisInstance = this;
	
	private onTerminouListener onTerminou = null;	
	public void setOnTerminouListener(onTerminouListener listener) {     
		onTerminou = listener;    
	}
	
	public void InitSincronizacao(final Context ctx) {
		if (MainMod.tmrSyncLeituras != null) {
    		MainMod.tmrSyncLeituras.cancel();
    	}
    	
    	// Zero or less only cancels the old timer, which turns syncing off.
    	if (MainMod.TempoSyncLeituras > 0 ) {		

			MainMod.tmrSyncLeituras = new Timer();
			
			SincronizacaoLeituras syncLeituras = new SincronizacaoLeituras(MainMod.tmrSyncLeituras, ctx);
			syncLeituras.setOnTerminouListener(new SincronizacaoLeituras.onTerminouListener() {
				
				@Override
				public void onTerminou(int retcode, String msg) {
					
					if (thisInstance.onTerminou != null) {
						thisInstance.onTerminou.onTerminou(retcode);
					}
					
					if (retcode==-1) {
						Alert aleSync = new Alert(ctx);
						aleSync.ShowInfoAlert("Envio automático de recolhas", "Ocorreu um erro ao tentar enviar as recolhas para o servidor.\n" + msg, "OK").show();
						aleSync.setOnRetAlertListener(new Alert.RetAlertListener() {
							@Override
							public void RetAlert(Context ctx, int btnidx, String origem, String param1, String param2) {
								if (btnidx == 1) {
									InitSincronizacao(ctx);
								}
								
							}
						});
					} else {
						InitSincronizacao(ctx);
					}
				}
			});
			
			// Converts minutes to milliseconds for both the first delay and the period: 5 gives
			// 300000 ms.
			MainMod.tmrSyncLeituras.schedule(syncLeituras, MainMod.TempoSyncLeituras*1000*60, MainMod.TempoSyncLeituras*1000*60);			
			
		}
	}
	
	
	
	public interface onTerminouListener {
		void onTerminou(int code);
	};
}
