/*
 * Reports client diagnostics over UDP to the debug server set in the user client, and answers that
 * server's requests. Begin binds local port 58882, and only does so when both the user and picture
 * clients are already started. MsTimer is called repeatedly. It receives pending datagrams and
 * sends a status command (code 1), then waits for that command to be acknowledged or to time out.
 * SelectCmd only accepts datagrams from the configured debug server IP and port whose data starts
 * with the debug user name. Code 2 runs a numbered function and replies with its output, and code
 * 3 replies with view-buffer data.
 */
package keli.sensor.client.app;

//UDP调试
public class CDebug extends CUdpNormal {
	
	/**
	 * Set only after a status command is actually written. Cleared by a code-1 reply from the
	 * server or after 1000 ms without one.
	 */
	private boolean m_cmdSndOut = false; 												//调试命令是否已发出
	/**
	 * Serves both waits. A new status goes out once more than 250 ms have passed since this time
	 * while nothing is pending. After a timeout this value is not refreshed, so the next tick
	 * sends again at once.
	 */
	private long m_cmdSndTime = 0; 														//调试命令发出的时间
	
	private int m_localPort = 58882; 													//调试本地端口
	
	/**
	 * Set by Begin and cleared by Terminate. MsTimer and SelectCmd test Started() before touching
	 * these, so they are not used while null.
	 */
	private CUserClient m_userClient = null; 											//用户通讯类
	private CPicClient m_picClient = null; 												//图片通讯类
	@Override
	public void Terminate() {
		super.Terminate();
		
		// Zeroing the send time makes the first MsTimer after a new Begin send a status
		// immediately.
		m_cmdSndOut = false;
		m_cmdSndTime = 0;
		
		m_userClient = null;
		m_picClient = null;
	}
	//userClient: 用户通讯类, picClient: 图片通讯类
	public boolean Begin(CUserClient userClient, CPicClient picClient) {
		boolean result = false;
		
		if(userClient != null && picClient != null && 
			userClient.Started() && picClient.Started() && !Started()) {
			m_userClient = userClient;
			m_picClient = picClient;
			
			// If the socket setup fails, Terminate drops both client references so Begin can be
			// tried again.
			if(!super.Begin(m_localPort, 3, 32768, 0x40000, false, null)) 
				Terminate();
			else result = true;
		}
		
		return result;
	}
	@Override
	public void MsTimer() {
		// The user client's debug switch gates receiving as well as sending.
		if(Started() && m_userClient.m_debugSwitch) {
			RecData();
			
			if(m_cmdSndOut) {
				if(System.currentTimeMillis() - m_cmdSndTime > 1000) {
					ClrUdpCmd(m_userClient.m_debugServerIp, m_userClient.m_debugServerPort); 
					m_cmdSndOut = false;
				}
			} else {
				if(System.currentTimeMillis() - m_cmdSndTime > 250) {
					if(m_socket != null) {						
						byte []cmd = new byte [32768]; 
						byte []data = new byte [32768]; 
						int dataLen = 0;
						
						//用户名
						System.arraycopy(m_userClient.m_debugUserName, 0, data, 0, 16); 
						dataLen += 16;
						//图片信息
						dataLen += m_picClient.DebugInfo(data, dataLen); 
						//用户信息
						dataLen += m_userClient.DebugInfo(data, dataLen); 
						
						//创建调试命令
						int cmdLen = super.CreateCmd(cmd, 1, 0, 1, data, dataLen);
						if(cmdLen > 0) {
							// A failed write leaves m_cmdSndOut false, so the send is retried on a
							// later tick.
							if(super.WriteCmd(m_userClient.m_debugServerIp, m_userClient.m_debugServerPort, cmd, cmdLen)) {
								m_cmdSndOut = true;
								m_cmdSndTime = System.currentTimeMillis();
							}
						}
					}
				}
			}
		}
	}
	@Override
	public void SelectCmd(byte []ip, int port, int cmdCode, int cmdStat, int cmdFlag, byte []data, int dataLen) {
		if(Started() && ip != null && !CTab.IpIsIdle(ip) && port == m_userClient.m_debugServerPort && //IP和端口
			CTab.Equal(ip, 0, m_userClient.m_debugServerIp, 0, 4) && //调试服务器
			data != null && dataLen >= 0 && 
			CTab.Equal(data, 0, m_userClient.m_debugUserName, 0, 16)) { //数据部分
			// Example: status sent at t=0 and reply at t=100 gives the next send at about t=350.
			if(cmdCode == 1) {
				m_cmdSndOut = false;
				m_cmdSndTime = System.currentTimeMillis();
			}
			//监护设备-获取
			if(cmdCode == 2) { 
				// The function code follows the 16-byte user name. The reply echoes the user name
				// and function code (20 bytes), and the selected function appends its records
				// after them.
				int funCode = CTab.BinToInt(data, 16); //功能代码
				byte []cmd = new byte [131072]; //命令缓冲区
				byte []buf = new byte [131072];
				int bufLen = 0;
				//用户名
				System.arraycopy(m_userClient.m_debugUserName, 0, buf, 0, 16);
				bufLen += 16;
				//功能代码
				CTab.IntToBin(buf, bufLen, funCode);
				bufLen += 4;
					
				//获取-监护设备
				if(funCode == 1) {
					// Records are fetched by 1-based index at a fixed 84 bytes each. Indexes whose
					// lookup fails are skipped without leaving a gap.
					CUserBase.GPRS_BASE_INFO gprsBaseInfo = m_userClient.new GPRS_BASE_INFO();
					for(int i = 0; i < m_userClient.GprsBaseInfoNum(); i++)
					if(m_userClient.GprsBaseInfo(i + 1, gprsBaseInfo)) {
						gprsBaseInfo.Get(buf, bufLen);
						bufLen += 84;
					}
				}
				//获取-用户
				if(funCode == 2) {
					CUserBase.USER_BASE_INFO userBaseInfo = m_userClient.new USER_BASE_INFO();
					for(int i = 0; i < m_userClient.UserBaseInfoNum(); i++)
					if(m_userClient.UserBaseInfo(i + 1, userBaseInfo)) {
						userBaseInfo.Get(buf, bufLen);
						bufLen += 72;
					}
				}
				//设置定时请求
				if(funCode == 3) {
					int code = CTab.BinToInt(data, 20); //代码
					
					// The request's payload starts after the 24-byte header, so its length is
					// dataLen - 24. The result is then polled for up to 3000 ms with 1 ms sleeps,
					// which blocks this caller. If nothing arrives in time, the reply carries only
					// the 20-byte header.
					if(m_userClient.SetChanelCmd(code, data, 24, dataLen - 16 - 4 - 4)) {
						int []len = new int [1];
						int []errCode = new int [1];
						for(long curTime = System.currentTimeMillis(); System.currentTimeMillis() - curTime < 3000;) {
							if(m_userClient.GetChanelCmd(code, buf, bufLen, len, errCode)) {
								bufLen += len[0];
								break;
							} else {
								try { Thread.sleep(1); } 
								catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
							}
						}
					}
				}
				//获取报警状态信息
				if(funCode == 4) {
					// GetTipAlm fills the preallocated 256 slots and returns how many it used.
					// Each record adds 60 bytes to the reply.
					CUserBase.ALM [] alm = new CUserBase.ALM [256];
					for(int j = 0; j < 256; j++) alm[j] = m_userClient.new ALM();
					
					int num = m_userClient.GetTipAlm(alm);
					for(int j = 0; j < num; j++) {
						alm[j].Get(buf, bufLen);
						bufLen += 60;
					}
				}
				if(funCode == 5) {
					CUserBase.ALM [] alm = new CUserBase.ALM [256];
					for(int j = 0; j < 256; j++) alm[j] = m_userClient.new ALM();
					
					int num = m_userClient.GetNewAlm(alm);
					for(int j = 0; j < num; j++) { 
						alm[j].Get(buf, bufLen);
						bufLen += 60; 
					}
				}
				if(funCode == 6) {
					// The 8-byte device serial sits right after the function code, at offset 20.
					byte []gprsSn = new byte [8];
					System.arraycopy(data, 20, gprsSn, 0, 8);
					
					CUserBase.ALM [] alm = new CUserBase.ALM [256];
					for(int j = 0; j < 256; j++) alm[j] = m_userClient.new ALM();
					
					int num = m_userClient.GetGprsAlm(gprsSn, alm);
					for(int j = 0; j < num; j++) { 
						alm[j].Get(buf, bufLen);
						bufLen += 60; 
					}
				}
				if(funCode == 7) {
					byte []gprsSn = new byte [8];
					System.arraycopy(data, 20, gprsSn, 0, 8);
					
					// Action-only functions, such as 7–9 and 13–15, send back just the 20-byte
					// header.
					m_userClient.AckGprsAlm(gprsSn);
				}
				if(funCode == 8) {
					m_userClient.AckAllAlm();
				}
				if(funCode == 9) {
					byte []gprsSn = new byte [8];
					System.arraycopy(data, 20, gprsSn, 0, 8);
					
					m_userClient.DisappearAlm(gprsSn);
				}
				//获取休克信息
				if(funCode == 10) {
					// Records in this group take 296 bytes each, filled the same way as the alarm
					// groups.
					CUserBase.HENG [] heng = new CUserBase.HENG [256];
					for(int j = 0; j < 256; j++) heng[j] = m_userClient.new HENG();
					
					int num = m_userClient.GetTipHeng(heng);
					for(int j = 0; j < num; j++) { 
						heng[j].Get(buf, bufLen);
						bufLen += 296; 
					}
				}
				if(funCode == 11) {
					CUserBase.HENG [] heng = new CUserBase.HENG [256];
					for(int j = 0; j < 256; j++) heng[j] = m_userClient.new HENG();
					
					int num = m_userClient.GetNewHeng(heng);
					for(int j = 0; j < num; j++) { 
						heng[j].Get(buf, bufLen);
						bufLen += 296; 
					}
				}
				if(funCode == 12) {
					byte []gprsSn = new byte [8];
					System.arraycopy(data, 20, gprsSn, 0, 8);
					
					CUserBase.HENG [] heng = new CUserBase.HENG [256];
					for(int j = 0; j < 256; j++) heng[j] = m_userClient.new HENG();
					
					int num = m_userClient.GetGprsHeng(gprsSn, heng);
					for(int j = 0; j < num; j++) { 
						heng[j].Get(buf, bufLen);
						bufLen += 296; 
					}
				}
				if(funCode == 13) {
					byte []gprsSn = new byte [8];
					System.arraycopy(data, 20, gprsSn, 0, 8);
					
					m_userClient.AckGprsHeng(gprsSn);
				}
				if(funCode == 14) {
					m_userClient.AckAllHeng();
				}
				if(funCode == 15) {
					byte []gprsSn = new byte [8];
					System.arraycopy(data, 20, gprsSn, 0, 8);
					
					m_userClient.DisappearHeng(gprsSn);
				}
				//创建获取命令
				int cmdLen = super.CreateCmd(cmd, cmdCode, 0, 1, buf, bufLen);
				if(cmdLen > 0) {
					super.WriteCmd(m_userClient.m_debugServerIp, m_userClient.m_debugServerPort, cmd, cmdLen);
				}
			}
			if(cmdCode == 3) { 
				byte []cmd = new byte [131072]; //命令缓冲区
				byte []buf = new byte [131072];
				int bufLen = 0;
				
				//用户名
				System.arraycopy(m_userClient.m_debugUserName, 0, buf, 0, 16);
				bufLen += 16;
				//图片数据
				if(m_userClient.Started()) {
					byte []tmp = new byte [33792];
					// Takes up to 32768 bytes from the view buffer. The reply is the user name, a
					// 4-byte length at offset 16, then the data, so bufLen becomes 16 + 4 +
					// tmpLen. Nothing is sent if the user client is not started.
					int tmpLen = m_userClient.FromViewBuf(tmp, 32768, true);
					
					CTab.IntToBin(buf, bufLen, tmpLen);
					bufLen += 4;
					if(tmpLen > 0) System.arraycopy(tmp, 0, buf, bufLen, tmpLen);
					bufLen = 20 + tmpLen;
					
					//创建获取命令
					int cmdLen = super.CreateCmd(cmd, cmdCode, 0, 1, buf, bufLen);
					if(cmdLen > 0) {
						super.WriteCmd(m_userClient.m_debugServerIp, m_userClient.m_debugServerPort, cmd, cmdLen);
					}
				}
			}
		}
	}
}
