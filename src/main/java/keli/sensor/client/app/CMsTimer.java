/*
 * Runs a background thread that calls the subclass's MsTimer and then sleeps m_ms ms, so the real
 * period is m_ms plus the callback's run time. Begin starts one thread, and Terminate asks it to
 * stop and waits briefly.
 */
package keli.sensor.client.app;

public abstract class CMsTimer {

	private int m_ms = 0;
	private volatile boolean m_toClose = false;
	private boolean m_started = false;
	private long m_tickCount = 0;
	private volatile MsThread m_msThread = null;
	
	// 定时线程，每m_ms毫秒调用一次MsTimer
	private class MsThread extends Thread {
		
		public void run() {
			
			// A thread that is no longer m_msThread exits even if m_toClose is clear.
			while(!m_toClose && m_msThread == this) {
				
				m_tickCount++;
				
				MsTimer();
				
				try {
					Thread.sleep(m_ms);
				} catch (InterruptedException e) {
				}
				
			}
			
			// Clearing m_toClose tells a waiting Terminate that this thread has left the loop.
			if(m_msThread == this)
				m_toClose = false;
			
		}
	   
	}
	
	public long TickCount() {
		return m_tickCount;
	}
	
	public boolean Started() {
		return m_started;
	}
	
	public boolean Begin(int ms) {
		if(ms <= 0 || Started())
			return false;
		
		m_ms = ms;
		m_msThread = new MsThread();
		m_msThread.start();
		
		m_started = true;
		return true;
	}
	
	public void Terminate() {
		m_toClose = true;
		if(m_msThread != null) {
			m_msThread.interrupt();
			long wait = System.currentTimeMillis();
			// 最多等待250毫秒让线程退出
			while(m_toClose) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
				if(System.currentTimeMillis() - wait > 250) {
					break;
				}
			}
		}
		m_msThread = null;
		m_toClose = false;
		m_started = false;
		m_ms = 0;
	}
	
	public void ThreadInterrupt() {
		if(m_msThread != null) {
			m_msThread.interrupt();
		}
	}
	
	public abstract void MsTimer();
	
}
