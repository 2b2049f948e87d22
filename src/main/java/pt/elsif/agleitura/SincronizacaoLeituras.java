/*
 * A TimerTask that, on each tick, starts a SyncLeituras2Srv run and passes its result code and
 * message to the listener registered here.
 */
package pt.elsif.agleitura;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

public class SincronizacaoLeituras extends TimerTask {
	Timer m_tmr;
	Context m_ctx;
	String m_origem = "";
	SincronizacaoLeituras thisInstance = this;
	
	private onTerminouListener onTerminou = null;	
	public void setOnTerminouListener(onTerminouListener listener) {     
		onTerminou = listener;    
	}
	
	public SincronizacaoLeituras(Timer tmr, Context ctx) {
		m_tmr = tmr;
		m_ctx = ctx;
	}
	
	
	public interface onTerminouListener {
		void onTerminou(int code, String msg);
	};
	
	@Override
	public void run() {
		
		// Skipped while MainMod.m_sync_running is true, so a tick during a running sync starts
		// nothing.
		if (!MainMod.m_sync_running) {
			// A new instance on each tick, given the same timer and context.
			SyncLeituras2Srv sl2srv = new SyncLeituras2Srv(m_tmr,m_ctx);
			sl2srv.setOnTerminouListener(new SyncLeituras2Srv.onTerminouListener() {
				@Override
				public void onTerminou(int code, String msg) {
					if (thisInstance.onTerminou != null) {
						thisInstance.onTerminou.onTerminou(code, msg);
					}
					
				}
			});
			
			sl2srv.execute();
		}
		
		
	}
	
	
}
