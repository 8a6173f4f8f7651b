/*
 * Client session over UDP built on CUdpNormal. Begin checks and copies the credentials and server
 * address, creates the record tables, restores alarm, heng and service records from a per-user
 * file and starts the base socket; MsTimer, called repeatedly, then drives all traffic. MsTimer
 * keeps at most one request outstanding, counts it as lost after 5 s and drops the login after
 * three losses. Otherwise it sends the login, a queued channel command, or the next read in a
 * rotation over device list, user list, alarms and heng records. Every 5 s it reconciles stored
 * service records with the device list and saves them when they changed. getServerDNS and
 * GetServerIp look up a user's server through a UDP resolver with local cache files as fallback,
 * and the inner classes define fixed byte layouts that their Get and Set methods copy to and from
 * buffers.
 */
package keli.sensor.client.app;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import keli.sensor.client.instrument.obj.WeighingPlatformInfo;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.instrument.utils.Tools;

/**
 * Holds one session at a time: Begin refuses to run while Started() is true, and MsTimer, Logout
 * and RefreshServiceInfo do nothing until it has succeeded. Terminate releases the session so
 * Begin can be called again.
 */
public abstract class CUserBase extends CUdpNormal{
	public static final int UC_LOCAL_PORT                      = 0;
	/**
	 * Milliseconds MsTimer waits for a reply to the outstanding request before counting that
	 * request as lost.
	 */
	public static final int UC_OVER_TIME                       = 5000;
	/**
	 * Number of reply timeouts after which MsTimer treats the session as disconnected and clears
	 * the login state.
	 */
	public static final int UC_ERR_MAX                         = 3;
	/**
	 * 131072 bytes; each send buffer in this class is allocated as this plus 1024 bytes, and the
	 * value is also handed to super.Begin.
	 */
	public static final int UC_CMD_MAX                         = 1024*1024/8;
	/**
	 * 262144 bytes, handed to super.Begin together with UC_CMD_MAX.
	 */
	public static final int UC_VIEW_MAX                        = 1024*1024/4;
	/**
	 * Slot counts for alarms and heng records, which are also the number of ALM and HENG blocks
	 * stored in the per-user save file.
	 */
	public static final int UC_ALM_MAX                         = 256;
	public static final int UC_HENG_MAX                        = 256;
	public static final int UC_PHONEFLAG                       = 0;
	public static final int USER_LIMIT_MAX                           = 8;
	/**
	 * UserOk and PassOk accept a length of at least the MIN and below the MAX, so 4 to 15 bytes
	 * inside a 16-byte field.
	 */
	public static final int USER_NAME_MIN                            = 4;
	public static final int USER_PASS_MIN                            = 4;
	public static final int USER_NAME_MAX                            = 16;
	public static final int USER_PASS_MAX                            = 16;
	/**
	 * 128 service record slots, sixteen times eight; this is also the number of SERVICE_INFO
	 * blocks in the save file.
	 */
	public static final int SERVICE_MAX                              = USER_NAME_MAX*8;
	public static final int GPRS_PHONE_MAX                           = 16;
	public static final int GPRS_ADDR_MAX                            = 32;                         /** 地址描述 */
	public static final int GPRS_COMPANY_MAX                         = 32;
	public static final int LOGO_RIGHT_SIZE         = 48;
	/**
	 * Decides whether MsTimer sends a login or the post-login requests; MsTimer clears it on
	 * disconnect and when the base socket is missing.
	 */
	protected boolean m_isLogin = false;
	protected boolean m_isBigUser = false;
	protected boolean m_isSleep = false;
	/**
	 * While true, MsTimer sends nothing new and only checks m_cmdSndTime against UC_OVER_TIME.
	 */
	protected boolean m_cmdSndOut = false;
	/**
	 * Time of the last send in milliseconds; when nothing is outstanding it also paces the next
	 * send.
	 */
	protected long m_cmdSndTime = 0;
	/**
	 * While these are false, MsTimer reads the device list (and, for a big user, the user list)
	 * without the 1 s rotation spacing; a disconnect resets both.
	 */
	protected boolean m_gprsInfoOk = false;
	protected boolean m_userInfoOk = false;
	/**
	 * Set whenever service records change; MsTimer saves on its next 5 s tick and clears the flag
	 * only when Save succeeds, so a failed save is retried.
	 */
	protected boolean m_saveFlag = false;
	/**
	 * m_lastReadCmdTime spaces the rotating reads at least 1 s apart.
	 */
	protected long m_lastReadCmdTime = 0;
	/**
	 * Rotation position tested by each Read method; at 0, before the first rotation step, none of
	 * them sends.
	 */
	protected int m_readCmdType = 0;
	/**
	 * Count of reply timeouts since the last reset; reaching UC_ERR_MAX resets the session and
	 * this count.
	 */
	protected int m_errTimes = 0;
	/**
	 * Server address as 4 raw bytes; together with mServerPort it is the destination of every
	 * request sent by MsTimer and Logout.
	 */
	protected byte[] m_serverIp = new byte[4];
	public int mServerPort = 0;
	protected byte[] m_userName = new byte[USER_NAME_MAX];
	protected byte[] m_userPass = new byte[USER_PASS_MAX];
	protected byte[] m_userLimit = new byte[8];
	protected byte[] m_lastLoginTime = new byte[8];
	protected String m_curPath = "";
	/**
	 * Monitor guarding the record arrays, the channel command and the reset blocks. Java monitors
	 * are reentrant, so a method holding it may call another that locks it again.
	 */
	protected Object m_lock = new Object();
	/**
	 * Start of the current 5 s housekeeping interval in MsTimer.
	 */
	protected long m_timer_5S = 0;
	public CParaInfo m_paraInfo = null;
	/**
	 * Sequence flag put into each request header; it is incremented before every send, the login
	 * included.
	 */
	protected int m_serverCmdFlag = 0;
	/**
	 * Reset to 0 when a login is sent; LoginResult returns it.
	 */
	protected int m_loginResult = 0;
	/**
	 * When false, the rotation skips the heng read (m_hengPermit) or the alarm read (m_almPermit);
	 * set through HengPermit and AlmPermit.
	 */
	protected boolean m_hengPermit = true;
	protected boolean m_almPermit = true;
	/**
	 * Device slots in a normal user's detail record (80 serial numbers of 8 bytes) and in the
	 * big-user device table (800); NORMAL_USER_IN_BIG_USER sizes the user table.
	 */
	public static final int GPRS_IN_NORMAL_USER                       = 80;
	public static final int GPRS_IN_BIG_USER                          = 800;
	public static final int NORMAL_USER_IN_BIG_USER                   = 800;
	/**
	 * Equal to the cheHao and huoHao field lengths in HENG_RECORD.
	 */
	public static final int CAR_CODE_MAX = 11;
	public static final int GOODS_CODE_MAX = 19;
	/**
	 * Byte lengths of the paraInfo and gprsData blocks in GPRS_DETAIL_INFO.
	 */
	public static final int PARA_INFO_MAX                            = 520;
	public static final int DATA_INFO_MAX                            = 380;
	
	public static final int REPAIR_INFO_MAX                            = 2048;
	public static final int SERVICE_INFO_MAX                           = 16384;
	
	/**
	 * Created by Begin with one object per slot and set to null by Terminate; MsTimer and the
	 * helpers index these arrays without null checks.
	 */
	protected SERVICE_INFO					m_serviceInfo[] = null;

	/**
	 * Single slot for one queued channel command. A non-zero cmdCode means queued, sndFlag marks
	 * it sent, and MsTimer treats recFlag 0 after sending as still unanswered.
	 */
	protected CHANEL_CMD					m_chanelCmd = null;
	protected GPRS_BASE_INFO				m_gprsBaseInfo[] = null;
	protected USER_BASE_INFO				m_userBaseInfo[] = null;
	protected ALM						    m_alm[] = null;
	protected HENG							m_heng[] = null;
	/**
	 * The two LOGO blocks returned by GetCustomInfo and GetNormalCustomerInfo.
	 */
	protected LOGO							m_logo = new LOGO(); 
	protected LOGO							m_logo_normal = new LOGO(); 
	/**
	 * 16-byte custom code copied by Begin and sent inside the login payload.
	 */
	protected byte[]                          m_customCode = new byte[0x10];
	protected DEBUG_VAR                       m_debugVar = new DEBUG_VAR();
	
	/**
	 * Stops the base class, then under m_lock releases every record table and returns the session
	 * fields to their initial values so Begin may run again. m_paraInfo, m_customCode,
	 * mServerPort, m_curPath, the LOGO blocks and the debug counters keep their values.
	 */
	@Override
	public void Terminate()
	{
		super.Terminate();
		synchronized (m_lock) {
			if( m_chanelCmd != null ){
				m_chanelCmd = null;
			}
			if( m_gprsBaseInfo != null ){
				for(int i = 0; i < GPRS_IN_BIG_USER; i++){
					m_gprsBaseInfo[i] = null;
				}
				m_gprsBaseInfo = null;
			}
			if( m_userBaseInfo != null ){
				for(int i = 0; i < NORMAL_USER_IN_BIG_USER; i++){
					m_userBaseInfo[i] = null;
				}
				m_userBaseInfo = null;
			}
			if( m_alm != null ){
				for(int i = 0; i < UC_ALM_MAX; i++){
					m_alm[i] = null;
				}
				m_alm = null;
			}
			if( m_heng != null ){
				for(int i = 0; i < UC_HENG_MAX; i++){
					m_heng[i] = null;
				}
				m_heng = null;
			}
			if( m_serviceInfo != null ){
				for(int i = 0; i < SERVICE_MAX; i++){
					m_serviceInfo[i] = null;
				}
				m_serviceInfo = null;
			}
			// The same reset MsTimer performs on disconnect, plus clearing the server address and
			// credentials, which Begin copies again.
			m_cmdSndOut = false;
			m_cmdSndTime = 0;
			m_saveFlag = false;
			CTab.ClrBytes(m_serverIp, 4);
			CTab.ClrBytes(m_userName, USER_NAME_MAX);
			CTab.ClrBytes(m_userPass, USER_PASS_MAX);
			m_isLogin = false;
			m_isBigUser = false;
			m_isSleep = false;
			m_serverCmdFlag = 0;
			CTab.ClrBytes(m_userLimit, USER_LIMIT_MAX);
			CTab.ClrBytes(m_lastLoginTime, 8);
			m_lastReadCmdTime = 0;
			m_readCmdType = 0;
			m_errTimes = 0;
			m_gprsInfoOk = false;
			m_userInfoOk = false;
			m_timer_5S = 0;
			m_loginResult = 0;
		}
	}
	
	/**
	 * Returns false without side effects when already started, when userName, password,
	 * customCode, serverIp or curPath is null, when the server address is idle, or when the name,
	 * password or custom code fails the 4-to-15-byte check. Otherwise it copies the inputs,
	 * allocates the tables, restores saved records and starts the base socket.
	 */
	public boolean Begin(byte[] userName, byte[] password, byte[] customCode, byte[] serverIp, byte[] serverPort, String curPath)
	{
		if( Started() || userName == null || password == null || serverIp == null || curPath == null || customCode == null
				|| CTab.IpIsIdle(serverIp) || !UserOk(userName, 0) || !PassOk(password, 0) || !UserOk(customCode, 0) ){
			return false;
		}
		// Copies fixed lengths: 16 bytes each of name, password and custom code and 4 bytes of
		// address. Each argument must be at least that long, or System.arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(userName, 0, m_userName, 0, USER_NAME_MAX);
		System.arraycopy(password, 0, m_userPass, 0, USER_PASS_MAX);
		System.arraycopy(serverIp, 0, m_serverIp, 0, 4);
		// The port is decoded by CTab.BinToInt starting at the first byte of serverPort.
		mServerPort = CTab.BinToInt(serverPort, 0);
		System.arraycopy(customCode, 0, m_customCode, 0, 16);
		m_curPath = curPath;
		// Every slot gets its own object, so later loops can index any slot without null checks.
		synchronized (m_lock) {
			m_chanelCmd = new CHANEL_CMD();
			m_gprsBaseInfo = new GPRS_BASE_INFO[GPRS_IN_BIG_USER];
			for(int i = 0; i < GPRS_IN_BIG_USER; i++){
				m_gprsBaseInfo[i] = new GPRS_BASE_INFO();
			}
			m_userBaseInfo = new USER_BASE_INFO[NORMAL_USER_IN_BIG_USER];
			for(int i = 0; i < NORMAL_USER_IN_BIG_USER; i++){
				m_userBaseInfo[i] = new USER_BASE_INFO();
			}
			m_alm = new ALM[UC_ALM_MAX];
			for(int i = 0; i < UC_ALM_MAX; i++){
				m_alm[i] = new ALM();
			}
			m_heng = new HENG[UC_HENG_MAX];
			for(int i = 0; i < UC_HENG_MAX; i++){
				m_heng[i] = new HENG();
			}
			m_serviceInfo = new SERVICE_INFO[SERVICE_MAX];
			for(int i = 0; i < SERVICE_MAX; i++){
				m_serviceInfo[i] = new SERVICE_INFO();
			}
			// Load runs after the tables exist, because it returns early when they are null. It
			// also runs after m_userName is copied, because the save file name is built from it.
			Load();
		}
		// If the base socket cannot start, Terminate releases what was just allocated and clears
		// the copied credentials.
		if( !super.Begin(UC_LOCAL_PORT, 3, UC_CMD_MAX, UC_VIEW_MAX, true, null) ){
			Terminate();
			return false;
		}
		// m_paraInfo is created only after the start succeeded.
		m_paraInfo = new CParaInfo(curPath);
		return true;
	}
	
	/**
	 * Returns at once until the base class is started. One call receives data, runs the 5 s
	 * housekeeping, then either checks the outstanding request for a timeout or, if none is
	 * outstanding and the pacing gap has passed, sends at most one new request. Last, it drops a
	 * channel command older than 6 s.
	 */
	@Override
	public void MsTimer()
	{
		if( !Started() ){
			return;
		}
		RecData();
		long tick = System.currentTimeMillis();
		// Guards against the clock moving back. Example: m_timer_5S 100000 and the clock jumps to
		// 40000; without the reset, housekeeping would wait until 105001, about 65 s; with it,
		// housekeeping runs again 5 s later.
		if( tick < m_timer_5S ){
			m_timer_5S = tick;
		}
		if( tick - m_timer_5S > 5000 ){
			// Save runs only if flagged; the flag survives a failed save, so the save is tried
			// again 5 s later.
			if( m_saveFlag && Save() ){
				m_saveFlag = false;
			}
			// Both steps do nothing until m_gprsInfoOk is true. Records of devices without service
			// are dropped first, then the change flags of the remaining devices are recomputed.
			ClearServiceInfo();
			SelectServiceInfo();
			m_timer_5S = tick;
		}
		if( m_cmdSndOut ){
			// The timeout counts from the send time; 5000 ms is UC_OVER_TIME.
			if( tick - m_cmdSndTime > UC_OVER_TIME ){
				ClrUdpCmd(m_serverIp, mServerPort);
				synchronized (m_lock) {
					// A channel command that was sent and has no answer is cleared and counted as
					// a channel timeout; any other lost reply only increments cmdOverTimeNum.
					if( m_chanelCmd.cmdCode != 0 && m_chanelCmd.sndFlag != 0 && m_chanelCmd.recFlag == 0 ){
						m_chanelCmd.Clr();
						m_debugVar.chanelCmdOverTimeNum++;
					}else{
						m_debugVar.cmdOverTimeNum++;
					}
				}
				m_cmdSndOut = false;
				// Example: three timeouts with no reset in between make m_errTimes reach 3, which
				// is UC_ERR_MAX, and trigger the block below, which sets it back to 0.
				m_errTimes++;
				if( m_errTimes >= UC_ERR_MAX ){
					// too many lost answers: treat the connection as broken
					synchronized (m_lock) {
						// Device and user lists are emptied, and m_gprsInfoOk and m_userInfoOk are
						// cleared, so both lists are read again in full after the next login.
						// Alarm, heng and service records are kept.
						m_chanelCmd.Clr();
						for(int i = 0; i < GPRS_IN_BIG_USER; i++){
							m_gprsBaseInfo[i].Clr();
						}
						for(int i = 0; i < NORMAL_USER_IN_BIG_USER; i++){
							m_userBaseInfo[i].Clr();
						}
						m_cmdSndOut = false;
						m_cmdSndTime = 0;
						m_serverCmdFlag = 0;
						CTab.ClrBytes(m_userLimit, USER_LIMIT_MAX);
						CTab.ClrBytes(m_lastLoginTime, 8);
						m_isLogin = false;
						m_isBigUser = false;
						m_lastReadCmdTime = 0;
						m_readCmdType = 0;
						m_errTimes = 0;
						m_gprsInfoOk = false;
						m_userInfoOk = false;
					}
					m_debugVar.disConnectTimes++;
				}
			}
		}else{
			// Minimum gap since the last send: 0 when logged in with an unsent channel command;
			// otherwise 1000 ms, 2000 ms when sleeping and 500 ms when not logged in, the last
			// check winning. Example: asleep and logged out gives 500.
			int wait = 1000;
			synchronized (m_lock) {
				if( IsLogin() && m_chanelCmd.cmdCode != 0 && m_chanelCmd.sndFlag == 0 ){
					wait = 0;
				}else{
					if( IsSleep() ){
						wait = 2000;
					}
					if( !IsLogin() ){
						wait = 500;
					}
				}
			}
			if( tick - m_cmdSndTime < wait ){
				return;
			}
			// Without a base socket nothing can be sent, so the session is marked logged out and
			// the tick ends.
			if( m_socket == null ){
				m_isLogin = false;
				m_isBigUser = false;
				return;
			}
			// The login comes first and a channel command second. Short-circuit || sends at most
			// one of them per tick, and SndChanel does nothing until logged in.
			if( SndLogin() || SndChanel() ){
				m_cmdSndOut = true;
				m_cmdSndTime = tick;
			}else if( (!m_gprsInfoOk && ReadGprsBaseInfo()) || (!m_userInfoOk && IsBigUser() && ReadUserBaseInfo()) ){
				m_cmdSndOut = true;
				m_cmdSndTime = tick;
				m_lastReadCmdTime = tick;
			}else if( tick - m_lastReadCmdTime > 1000 ){
				// cycle through the read commands: 1 gprs, 2 users, 3 alarms, 4 heng
				m_readCmdType++;
				// Example of skipping: from 1, with a normal user and alarms off, the type moves
				// to 2, then 3, then 4; with heng also off it wraps to 1. Step 1 is never skipped.
				if( m_readCmdType > 4 ){
					m_readCmdType = 1;
				}
				if( !IsBigUser() && m_readCmdType == 2 ){
					m_readCmdType = 3;
				}
				if( m_readCmdType == 3 && !m_almPermit ){
					m_readCmdType = 4;
				}
				if( m_readCmdType == 4 && !m_hengPermit ){
					m_readCmdType = 1;
				}
				// Only the Read method matching m_readCmdType sends, so at most one request leaves
				// here. If the write fails, m_lastReadCmdTime stays old and the next tick moves on
				// to the next type.
				if( ReadGprsBaseInfo() || ReadUserBaseInfo() || ReadAlm() || ReadHeng() ){
					m_cmdSndOut = true;
					m_cmdSndTime = tick;
					m_lastReadCmdTime = tick;
				}
			}
		}
		synchronized (m_lock) {
			// A channel command still present 6 s after its createTime is discarded whether or not
			// it was sent, one second after the 5 s reply timeout.
			if( m_chanelCmd.cmdCode != 0 && tick - m_chanelCmd.createTime > 6000 ){
				m_chanelCmd.Clr();
			}
		}
	}
	
	/**
	 * Sends the login request (code 0x2001) and returns true when it was written. Once logged in
	 * it returns false, so MsTimer falls through to SndChanel.
	 */
	private boolean SndLogin()
	{
		if( !Started() || IsLogin() ){
			return false;
		}
		byte[] cmd = new byte[UC_CMD_MAX + 1024];
		// The payload is 52 bytes: encoded name 16, encoded password 16, a 4-byte zero and the
		// 16-byte custom code.
		byte[] data = new byte[256];
		int dataLen = 0;
		CTab.SimpleEncode(m_userName, 0, data, dataLen, USER_NAME_MAX);		dataLen += USER_NAME_MAX;
		CTab.SimpleEncode(m_userPass, 0, data, dataLen, USER_PASS_MAX);		dataLen += USER_PASS_MAX;
		CTab.IntToBin(data, dataLen, 0);										dataLen += 4;
		System.arraycopy(m_customCode, 0, data, dataLen, 16);					dataLen += 16;
		// The flag is incremented as an unsigned value and cast back to int, so it stays within 32
		// bits.
		m_serverCmdFlag = (int)(CTab.IntToUint32(m_serverCmdFlag) + 1);
		int cmdLen = super.CreateCmd(cmd, 0x2001, 0, m_serverCmdFlag, data, dataLen);
		if( cmdLen > 0 && super.WriteCmd(m_serverIp, mServerPort, cmd, cmdLen) ){
			// Only a successful write resets the login result, so LoginResult reports 0 while the
			// login is in flight.
			m_loginResult = 0;
			return true;
		}
		return false;
	}
	
	/**
	 * Sends the queued channel command once, under m_lock, with its own command code and payload.
	 * Setting sndFlag to 1 stops a second send and lets MsTimer count a missing answer as a
	 * channel timeout.
	 */
	private boolean SndChanel()
	{
		if( !Started() || !IsLogin() ){
			return false;
		}
		synchronized (m_lock) {
			// cmdCode 0 means nothing is queued; a non-zero sndFlag means the command has already
			// gone out.
			if( m_chanelCmd.cmdCode != 0 && m_chanelCmd.sndFlag == 0 ){
				byte[] cmd = new byte[UC_CMD_MAX + 1024];
				m_serverCmdFlag = (int)(CTab.IntToUint32(m_serverCmdFlag) + 1);
				int cmdLen = super.CreateCmd(cmd, m_chanelCmd.cmdCode, 0, m_serverCmdFlag, m_chanelCmd.data, m_chanelCmd.dataLen);
				if( cmdLen > 0 && super.WriteCmd(m_serverIp, mServerPort, cmd, cmdLen) ){
					m_chanelCmd.sndFlag = 1;
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Requests the device list (code 0x2002) when logged in and the rotation is at 1.
	 */
	private boolean ReadGprsBaseInfo()
	{
		if( !Started() || !IsLogin() || m_readCmdType != 1 ){
			return false;
		}
		byte[] cmd = new byte[UC_CMD_MAX + 1024];
		// Sized to the command maximum because the payload grows by 4 bytes per known device.
		byte[] data = new byte[UC_CMD_MAX + 1024];
		int dataLen = 0;
		CTab.SimpleEncode(m_userName, 0, data, dataLen, USER_NAME_MAX);		dataLen += USER_NAME_MAX;
		CTab.SimpleEncode(m_userPass, 0, data, dataLen, USER_PASS_MAX);		dataLen += USER_PASS_MAX;
		// send the crc pairs of the known devices so the server only answers changes
		synchronized (m_lock) {
			for(int i = 0; i < GPRS_IN_BIG_USER; i++){
				// Example: three non-idle slots give 32 + 3*4 = 44 payload bytes; all 800 slots
				// would give 3232.
				if( !CTab.SnIsIdle(m_gprsBaseInfo[i].gprsSn) ){
					CTab.ShortToBin(data, dataLen, m_gprsBaseInfo[i].snCrc);		dataLen += 2;
					CTab.ShortToBin(data, dataLen, m_gprsBaseInfo[i].dataCrc);		dataLen += 2;
				}
			}
		}
		m_serverCmdFlag = (int)(CTab.IntToUint32(m_serverCmdFlag) + 1);
		int cmdLen = super.CreateCmd(cmd, 0x2002, 0, m_serverCmdFlag, data, dataLen);
		return cmdLen > 0 && super.WriteCmd(m_serverIp, mServerPort, cmd, cmdLen);
	}
	
	/**
	 * Requests the user list (code 0x2004) when logged in and the rotation is at 2; the rotation
	 * only stays on 2 for a big user.
	 */
	private boolean ReadUserBaseInfo()
	{
		if( !Started() || !IsLogin() || m_readCmdType != 2 ){
			return false;
		}
		byte[] cmd = new byte[UC_CMD_MAX + 1024];
		byte[] data = new byte[UC_CMD_MAX + 1024];
		int dataLen = 0;
		CTab.SimpleEncode(m_userName, 0, data, dataLen, USER_NAME_MAX);		dataLen += USER_NAME_MAX;
		CTab.SimpleEncode(m_userPass, 0, data, dataLen, USER_PASS_MAX);		dataLen += USER_PASS_MAX;
		// send the crc pairs of the known users so the server only answers changes
		synchronized (m_lock) {
			for(int i = 0; i < NORMAL_USER_IN_BIG_USER; i++){
				// A slot counts as known when its name passes UserOk; each one adds userCrc and
				// dataCrc, 4 bytes.
				if( UserOk(m_userBaseInfo[i].userName, 0) ){
					CTab.ShortToBin(data, dataLen, m_userBaseInfo[i].userCrc);		dataLen += 2;
					CTab.ShortToBin(data, dataLen, m_userBaseInfo[i].dataCrc);		dataLen += 2;
				}
			}
		}
		m_serverCmdFlag = (int)(CTab.IntToUint32(m_serverCmdFlag) + 1);
		int cmdLen = super.CreateCmd(cmd, 0x2004, 0, m_serverCmdFlag, data, dataLen);
		return cmdLen > 0 && super.WriteCmd(m_serverIp, mServerPort, cmd, cmdLen);
	}
	
	/**
	 * Alarm read (code 0x2101) at rotation step 3; the payload is just the encoded name and
	 * password, 32 bytes.
	 */
	private boolean ReadAlm()
	{
		if( !Started() || !IsLogin() || m_readCmdType != 3 ){
			return false;
		}
		byte[] cmd = new byte[UC_CMD_MAX + 1024];
		byte[] data = new byte[128];
		int dataLen = 0;
		CTab.SimpleEncode(m_userName, 0, data, dataLen, USER_NAME_MAX);		dataLen += USER_NAME_MAX;
		CTab.SimpleEncode(m_userPass, 0, data, dataLen, USER_PASS_MAX);		dataLen += USER_PASS_MAX;
		m_serverCmdFlag = (int)(CTab.IntToUint32(m_serverCmdFlag) + 1);
		int cmdLen = super.CreateCmd(cmd, 0x2101, 0, m_serverCmdFlag, data, dataLen);
		return cmdLen > 0 && super.WriteCmd(m_serverIp, mServerPort, cmd, cmdLen);
	}
	
	/**
	 * Heng read (code 0x2102) at rotation step 4, with the same 32-byte payload as ReadAlm.
	 */
	private boolean ReadHeng()
	{
		if( !Started() || !IsLogin() || m_readCmdType != 4 ){
			return false;
		}
		byte[] cmd = new byte[UC_CMD_MAX + 1024];
		byte[] data = new byte[128];
		int dataLen = 0;
		CTab.SimpleEncode(m_userName, 0, data, dataLen, USER_NAME_MAX);		dataLen += USER_NAME_MAX;
		CTab.SimpleEncode(m_userPass, 0, data, dataLen, USER_PASS_MAX);		dataLen += USER_PASS_MAX;
		m_serverCmdFlag = (int)(CTab.IntToUint32(m_serverCmdFlag) + 1);
		int cmdLen = super.CreateCmd(cmd, 0x2102, 0, m_serverCmdFlag, data, dataLen);
		return cmdLen > 0 && super.WriteCmd(m_serverIp, mServerPort, cmd, cmdLen);
	}
	
	/**
	 * Restores the alarm, heng and service slots from m_curPath plus the trimmed user name plus
	 * ".bin". A missing file or a file of the wrong length leaves the freshly created slots
	 * unchanged.
	 */
	private void Load()
	{
		synchronized (m_lock) {
			if( m_alm == null || m_heng == null || m_serviceInfo == null ){
				return;
			}
			// With the sizes in this class: 60*256 + 296*256 + 19604*128 = 15360 + 75776 + 2509312
			// = 2600448 bytes.
			int size = ALM.size*UC_ALM_MAX + HENG.size*UC_HENG_MAX + SERVICE_INFO.size*SERVICE_MAX;
			byte[] data = new byte[size + 128];
			String fileName = m_curPath + new String(m_userName).trim() + ".bin";
			// CTab.LoadFromFileByCrc32 must report exactly size bytes; any other count stops the
			// restore before any slot is touched.
			if( CTab.LoadFromFileByCrc32(fileName, data, 0, size + 128) != size ){
				return;
			}
			// Blocks are read in the order Save writes them: all alarms, then all heng records,
			// then all service records.
			int pos = 0;
			for(int i = 0; i < UC_ALM_MAX; i++){
				if( m_alm[i] == null ){
					m_alm[i] = new ALM();
				}
				m_alm[i].Set(data, pos);								pos += ALM.size;
			}
			for(int i = 0; i < UC_HENG_MAX; i++){
				if( m_heng[i] == null ){
					m_heng[i] = new HENG();
				}
				m_heng[i].Set(data, pos);								pos += HENG.size;
			}
			for(int i = 0; i < SERVICE_MAX; i++){
				if( m_serviceInfo[i] == null ){
					m_serviceInfo[i] = new SERVICE_INFO();
				}
				m_serviceInfo[i].Set(data, pos);						pos += SERVICE_INFO.size;
			}
		}
	}
	
	/**
	 * Writes the three blocks to the per-user file through CTab.SaveToFileByCrc32 and returns its
	 * result; returns false when not started or when the tables are gone.
	 */
	private boolean Save()
	{
		if( !Started() ){
			return false;
		}
		synchronized (m_lock) {
			if( m_alm == null || m_heng == null || m_serviceInfo == null ){
				return false;
			}
			// Only size bytes are written; the extra 128 bytes in the buffer are not saved.
			int size = ALM.size*UC_ALM_MAX + HENG.size*UC_HENG_MAX + SERVICE_INFO.size*SERVICE_MAX;
			byte[] data = new byte[size + 128];
			int pos = 0;
			for(int i = 0; i < UC_ALM_MAX; i++){
				// pos advances only for non-null slots; Begin and Load fill every slot, so the
				// blocks land at the offsets Load expects.
				if( m_alm[i] != null ){
					m_alm[i].Get(data, pos);							pos += ALM.size;
				}
			}
			for(int i = 0; i < UC_HENG_MAX; i++){
				if( m_heng[i] != null ){
					m_heng[i].Get(data, pos);							pos += HENG.size;
				}
			}
			for(int i = 0; i < SERVICE_MAX; i++){
				if( m_serviceInfo[i] != null ){
					m_serviceInfo[i].Get(data, pos);					pos += SERVICE_INFO.size;
				}
			}
			String fileName = m_curPath + new String(m_userName).trim() + ".bin";
			return CTab.SaveToFileByCrc32(fileName, data, 0, size);
		}
	}
	
	/**
	 * Once no request is outstanding, sends a logout (code 0x200F) with the encoded name and
	 * password, polling every 1 ms for up to 500 tries. Returns false when not started, not logged
	 * in, or when nothing could be written in time. m_isLogin is left as it is.
	 */
	public boolean Logout()
	{
		if( !Started() || !IsLogin() ){
			return false;
		}
		// wait up to about 500 ms for the pending command before sending the logout
		for(int delay = 500; delay > 0; delay--){
			if( !m_cmdSndOut ){
				byte[] cmd = new byte[UC_CMD_MAX + 1024];
				byte[] data = new byte[128];
				CTab.SimpleEncode(m_userName, 0, data, 0, USER_NAME_MAX);
				CTab.SimpleEncode(m_userPass, 0, data, USER_NAME_MAX, USER_PASS_MAX);
				m_serverCmdFlag = (int)(CTab.IntToUint32(m_serverCmdFlag) + 1);
				int cmdLen = super.CreateCmd(cmd, 0x200F, 0, m_serverCmdFlag, data, USER_NAME_MAX + USER_PASS_MAX);
				if( cmdLen > 0 && super.WriteCmd(m_serverIp, mServerPort, cmd, cmdLen) ){
					// No reply is tracked for the logout: m_cmdSndOut stays false, and the updated
					// m_cmdSndTime makes MsTimer's pacing count from this send.
					m_cmdSndOut = false;
					m_cmdSndTime = System.currentTimeMillis();
					return true;
				}
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}
		return false;
	}
	
	/**
	 * Copies the 8 permission bytes into userLimit, which needs at least 8 bytes; returns false
	 * when userLimit is null or the session is not logged in.
	 */
	public boolean GetLoginedUserLimit(byte[] userLimit)
	{
		if( userLimit == null || !IsLogin() ){
			return false;
		}
		System.arraycopy(m_userLimit, 0, userLimit, 0, USER_LIMIT_MAX);
		return true;
	}
	
	/**
	 * Copies the 8 bytes of m_lastLoginTime under the same conditions as GetLoginedUserLimit.
	 */
	public boolean GetLastLoginTime(byte[] lastLoginTime)
	{
		if( lastLoginTime == null || !IsLogin() ){
			return false;
		}
		System.arraycopy(m_lastLoginTime, 0, lastLoginTime, 0, 8);
		return true;
	}
	
	/** bit 16 set when the service info is known, low 16 bits hold its crc */
	private int ServiceInfoCrc(byte[] gprsSn)
	{
		// Returns 0 for a null or idle serial, when not started, or when no record matches.
		// Example: a stored crc of (short)0xBEEF gives 0x1BEEF. Because of bit 16, a found record
		// whose crc is 0 still returns a non-zero value.
		if( gprsSn == null || CTab.SnIsIdle(gprsSn) || !Started() ){
			return 0;
		}
		// SelectServiceInfo calls this while it already holds m_lock; the monitor is reentrant.
		synchronized (m_lock) {
			for(int i = 0; i < SERVICE_MAX; i++){
				// The first record with an equal 8-byte serial wins.
				if( CTab.Equal(gprsSn, 0, m_serviceInfo[i].gprsSn, 0, 8) ){
					return 0x10000 + CTab.ShortToUint16(m_serviceInfo[i].crc);
				}
			}
		}
		return 0;
	}
	
	/**
	 * For each device with serviceFlag set, sets serviceInfoChange to 0 when a local record
	 * matches its serviceCrc and to 1 otherwise. Runs from the 5 s housekeeping and only after the
	 * device list is complete.
	 */
	private void SelectServiceInfo()
	{
		if( !Started() || !m_gprsInfoOk ){
			return;
		}
		synchronized (m_lock) {
			for(int i = 0; i < GPRS_IN_BIG_USER; i++){
				if( !CTab.SnIsIdle(m_gprsBaseInfo[i].gprsSn) && m_gprsBaseInfo[i].serviceFlag != 0 ){
					int crc = ServiceInfoCrc(m_gprsBaseInfo[i].gprsSn);
					// Both bit 16 (record present) and an equal low half are needed. Example:
					// serviceCrc (short)0x1234 and a record crc of 0x1234 give 0x11234, so the
					// flag becomes 0; with no record the result is 0 and the flag becomes 1.
					if( (crc >> 16) != 0 && (crc & 0xFFFF) == CTab.ShortToUint16(m_gprsBaseInfo[i].serviceCrc) ){
						m_gprsBaseInfo[i].serviceInfoChange = 0;
					}else{
						m_gprsBaseInfo[i].serviceInfoChange = 1;
					}
				}
			}
		}
	}
	
	/**
	 * Clears each stored service record whose serial no longer belongs to a device with
	 * serviceFlag set, and marks the file for saving.
	 */
	private void ClearServiceInfo()
	{
		if( !Started() || !m_gprsInfoOk ){
			return;
		}
		synchronized (m_lock) {
			for(int i = 0; i < SERVICE_MAX; i++){
				if( CTab.SnIsIdle(m_serviceInfo[i].gprsSn) ){
					continue;
				}
				boolean clear = true;
				// The scan continues after a match; the record is kept if any matching device has
				// service.
				for(int j = 0; j < GPRS_IN_BIG_USER; j++){
					if( CTab.Equal(m_serviceInfo[i].gprsSn, 0, m_gprsBaseInfo[j].gprsSn, 0, 8) && m_gprsBaseInfo[j].serviceFlag != 0 ){
						clear = false;
					}
				}
				if( clear ){
					m_serviceInfo[i].Clr();
					m_saveFlag = true;
				}
			}
		}
	}
	
	/**
	 * Stores a copy of serviceInfo, replacing the record with the same serial or else filling the
	 * first idle slot. Returns false on invalid input, when not started, or when all 128 slots
	 * hold other serials.
	 */
	public boolean RefreshServiceInfo(SERVICE_INFO serviceInfo)
	{
		// The three user fields must each pass UserOk, 4 to 15 bytes.
		if( serviceInfo == null || CTab.SnIsIdle(serviceInfo.gprsSn) || !UserOk(serviceInfo.createUser, 0)
				|| !UserOk(serviceInfo.personUser, 0) || !UserOk(serviceInfo.checkUser, 0) || !Started() ){
			return false;
		}
		boolean sucess = false;
		synchronized (m_lock) {
			// The first idle slot is remembered during the same scan that looks for a matching
			// serial.
			int idlePos = -1;
			for(int i = 0; i < SERVICE_MAX; i++){
				if( idlePos == -1 && CTab.SnIsIdle(m_serviceInfo[i].gprsSn) ){
					idlePos = i;
				}
				if( CTab.Equal(serviceInfo.gprsSn, 0, m_serviceInfo[i].gprsSn, 0, 8) ){
					// The record is copied through a byte buffer with Get and Set, so the stored
					// record shares no arrays with the caller's object.
					byte[] data = new byte[SERVICE_INFO.size + 128];
					if( serviceInfo.Get(data, 0) ){
						m_serviceInfo[i].Set(data, 0);
						sucess = true;
						m_saveFlag = true;
					}
					// A matching serial ends the scan, so the same serial is never stored in two
					// slots.
					break;
				}
			}
			if( !sucess && idlePos != -1 ){
				byte[] data = new byte[SERVICE_INFO.size + 128];
				if( serviceInfo.Get(data, 0) ){
					m_serviceInfo[idlePos].Set(data, 0);
					sucess = true;
					m_saveFlag = true;
				}
			}
		}
		return sucess;
	}
	
	/**
	 * Asks a UDP resolver for the server name and port of username, checks the 104-byte answer,
	 * and keeps one record per user in fileName plus "user_dns.bin"; without a valid answer the
	 * cached record is used. Returns true when either source filled dnsByte (64 bytes) and
	 * portByte (4 bytes).
	 */
	public boolean getServerDNS(String fileName, byte[] username, byte[] dnsByte, byte[] portByte)
	{
		if( username == null || !UserOk(username, 0) || dnsByte == null || portByte == null ){
			return false;
		}
		boolean flag = false;
		byte[] data = new byte[128];
		// Each of the 16 name bytes gets 0xAA added modulo 256; example: 0x61 becomes 0x0B. The
		// answer body is unmasked by subtracting the same value.
		System.arraycopy(username, 0, data, 0, USER_NAME_MAX);
		for(int i = 0; i < USER_NAME_MAX; i++){
			data[i] = (byte)(CTab.ByteToUint8(data[i]) + 0xAA);
		}
		byte[] cmd = new byte[128];
		// Code 0xFFFE asks for name and port; GetServerIp sends 0xFFFF for the address-only query.
		int cmdLen = super.CreateCmd_1(cmd, 0xFFFE, 0, 0xAAAAAAAA, data, USER_NAME_MAX);
		InetAddress inetAddress = null;
		try {
			inetAddress = InetAddress.getByName("resolver.example");
		} catch (UnknownHostException e) {
			Log.e(" the dnsAddr lookup fails", e);
		}
		// An address whose first byte is 0 counts as a failed lookup: no socket is opened and the
		// method goes straight to the cache.
		if( inetAddress != null && inetAddress.getAddress()[0] == 0 ){
			inetAddress = null;
		}
		DatagramSocket socket = null;
		try {
			if( inetAddress != null ){
				// The socket binds local port 33333 and connects to port 8089. If the port is
				// busy, the SocketException is logged, the socket stays null and only the cache is
				// used.
				socket = new DatagramSocket(33333);
				// receives only what the resolver itself sends back
				socket.connect(inetAddress, 8089);
			}
		} catch (SocketException e) {
			Log.e("creating or binding the socket exception", e);
		}
		DatagramPacket packet = new DatagramPacket(cmd, cmdLen, inetAddress, 8089);
		if( socket != null ){
			try {
				// Each receive call times out after 10 ms; the loop below repeats calls until its
				// 2 s budget runs out.
				socket.setSoTimeout(10);
				socket.send(packet);
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		byte[] recBuf = new byte[33792];
		int recBufLen = 0;
		// Receives at most 1024 bytes into the larger buffer; only a datagram of exactly 104 bytes
		// ends the wait.
		DatagramPacket recPacket = new DatagramPacket(recBuf, 1024);
		long tick = System.currentTimeMillis();
		// wait up to 2 s for the 104 byte answer
		while( socket != null && recBufLen != 104 && System.currentTimeMillis() - tick <= 2000 ){
			try {
				socket.setSoTimeout(10);
				socket.receive(recPacket);
				recBufLen = recPacket.getLength();
			} catch (SocketTimeoutException e) {
				Log.e("socket timeout", e);
			} catch (IOException e) {
			}
			Log.i("recBufLen= " + recBufLen);
		}
		// Answer layout: bytes 0-15 are a header with its CRC16 at 16; bytes 18-101 are the masked
		// body with the echoed name (18-33), the 64-byte server name (34-97) and the 4-byte port
		// (98-101); the CRC16 of bytes 0-101 sits at 102.
		if( recBufLen == 104 ){
			Log.i("104");
			System.arraycopy(recPacket.getData(), 0, recBuf, 0, recBufLen);
			short crc_1 = CTab.CRC16(recBuf, 0, 16);
			short crc_2 = CTab.CRC16(recBuf, 0, 102);
			if( crc_1 == CTab.BinToShort(recBuf, 16) && crc_2 == CTab.BinToShort(recBuf, 102) ){
				// The 84 body bytes are unmasked in place only after both CRCs pass, so the checks
				// cover the bytes exactly as received.
				for(int i = 0; i < 84; i++){
					recBuf[i + 18] = (byte)(CTab.ByteToUint8(recBuf[i + 18]) - 0xAA);
				}
				// The echoed name must equal the requested one, so an answer for another user is
				// rejected.
				if( CTab.Equal(username, 0, recBuf, 18, USER_NAME_MAX) ){
					System.arraycopy(recBuf, 34, dnsByte, 0, 64);
					System.arraycopy(recBuf, 98, portByte, 0, 4);
					flag = true;
				}
			}
		}
		if( socket != null ){
			socket.close();
		}
		// Logs whatever dnsByte and portByte hold, including after a failed exchange.
		Log.i("dns= " + Tools.transferGbkByteToString(dnsByte, dnsByte.length) + ", port= " + CTab.BinToInt(portByte, 0));
		
		// local cache: 1024 records of user name (16), dns (64) and port (4)
		String dnsFile = fileName + "user_dns.bin";
		// The cache has 1024 records of 84 bytes, 86016 in all; a missing file or a wrong length
		// starts from an all-zero table.
		byte[] DNS_Data = new byte[1024*84 + 1024];
		if( CTab.LoadFromFileByCrc32(dnsFile, DNS_Data, 0, 1024*84 + 128) != 1024*84 ){
			CTab.ClrBytes(DNS_Data, 1024*84);
		}
		// With a valid answer the cache is updated and true is returned whatever the save does.
		if( flag ){
			int idle = -1;
			boolean ok = false;
			for(int i = 0; i < 1024; i++){
				// A record is free when its name fails UserOk; the first free one is kept for a
				// new user.
				if( idle == -1 && !UserOk(DNS_Data, i*84) ){
					idle = i;
				}
				if( CTab.Equal(DNS_Data, i*84, username, 0, USER_NAME_MAX) ){
					// The record is rewritten and saved only when the server name or port differs,
					// so an unchanged answer causes no file write.
					if( !CTab.Equal(DNS_Data, i*84 + 16, dnsByte, 0, 64) || !CTab.Equal(DNS_Data, i*84 + 16 + 64, portByte, 0, 4) ){
						Log.e("user to server ip is changed");
						System.arraycopy(dnsByte, 0, DNS_Data, i*84 + 16, 64);
						System.arraycopy(portByte, 0, DNS_Data, i*84 + 16 + 64, 4);
						CTab.SaveToFileByCrc32(dnsFile, DNS_Data, 0, 1024*84);
					}
					ok = true;
					break;
				}
			}
			// A new user goes into the first free record; with all 1024 in use the answer is not
			// cached but is still returned.
			if( !ok && idle != -1 ){
				System.arraycopy(username, 0, DNS_Data, idle*84, USER_NAME_MAX);
				System.arraycopy(dnsByte, 0, DNS_Data, idle*84 + 16, 64);
				System.arraycopy(portByte, 0, DNS_Data, idle*84 + 16 + 64, 4);
				CTab.SaveToFileByCrc32(dnsFile, DNS_Data, 0, 1024*84);
			}
			return flag;
		}
		// Fallback: the first cached record with this name is copied into dnsByte and portByte.
		for(int i = 0; i < 1024; i++){
			if( UserOk(DNS_Data, i*84) && CTab.Equal(DNS_Data, i*84, username, 0, USER_NAME_MAX) ){
				Log.w("get server ip&port from local file");
				System.arraycopy(DNS_Data, i*84 + 16, dnsByte, 0, 64);
				System.arraycopy(DNS_Data, i*84 + 16 + 64, portByte, 0, 4);
				return true;
			}
		}
		return flag;
	}
	
	/**
	 * Same exchange as getServerDNS but for a 4-byte server address: code 0xFFFF, a 44-byte
	 * answer, and a cache of 1024 records of 20 bytes (name 16, address 4) in fileName plus
	 * "user_ip.bin".
	 */
	public boolean GetServerIp(byte[] userName, byte[] targetIp, String fileName)
	{
		if( userName == null || !UserOk(userName, 0) || targetIp == null ){
			return false;
		}
		boolean sucess = false;
		byte[] data = new byte[128];
		System.arraycopy(userName, 0, data, 0, USER_NAME_MAX);
		for(int i = 0; i < USER_NAME_MAX; i++){
			data[i] = (byte)(CTab.ByteToUint8(data[i]) + 0xAA);
		}
		byte[] cmd = new byte[128];
		int cmdLen = super.CreateCmd_1(cmd, 0xFFFF, 0, 0xAAAAAAAA, data, USER_NAME_MAX);
		InetAddress dnsAddr = null;
		try {
			dnsAddr = InetAddress.getByName("resolver.example");
		} catch (UnknownHostException e) {
			Log.e(" the dnsAddr lookup fails", e);
		}
		if( dnsAddr != null && dnsAddr.getAddress()[0] == 0 ){
			dnsAddr = null;
		}
		DatagramSocket sock = null;
		try {
			if( dnsAddr != null ){
				sock = new DatagramSocket(33333);
				// receives only what the resolver itself sends back
				sock.connect(dnsAddr, 8089);
			}
		} catch (SocketException e) {
			Log.e("creating or binding the socket exception", e);
		}
		DatagramPacket packet = new DatagramPacket(cmd, cmdLen, dnsAddr, 8089);
		if( sock != null ){
			try {
				sock.setSoTimeout(10);
				sock.send(packet);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("send the packet error", e);
			}
		}
		byte[] recBuf = new byte[33792];
		int recBufLen = 0;
		// Receives up to 32768 bytes; only a datagram of exactly 44 bytes ends the wait.
		DatagramPacket recPacket = new DatagramPacket(recBuf, 32768);
		long tick = System.currentTimeMillis();
		// wait up to 2 s for the 44 byte answer
		while( sock != null && recBufLen != 44 && System.currentTimeMillis() - tick <= 2000 ){
			try {
				sock.setSoTimeout(10);
				sock.receive(recPacket);
				recBufLen = recPacket.getLength();
			} catch (SocketTimeoutException e) {
			} catch (IOException e) {
			}
		}
		// Answer layout: header 0-15 with its CRC16 at 16; masked body 18-41 with the echoed name
		// at 18-33 and the address at 34-37; the CRC16 of bytes 0-41 at 42.
		if( recBufLen == 44 ){
			System.arraycopy(recPacket.getData(), 0, recBuf, 0, recBufLen);
			short crc_1 = CTab.CRC16(recBuf, 0, 16);
			short crc_2 = CTab.CRC16(recBuf, 0, 42);
			if( crc_1 == CTab.BinToShort(recBuf, 16) && crc_2 == CTab.BinToShort(recBuf, 42) ){
				// The 24 body bytes are unmasked in place once both CRCs match.
				for(int i = 0; i < 24; i++){
					recBuf[i + 18] = (byte)(CTab.ByteToUint8(recBuf[i + 18]) - 0xAA);
				}
				if( CTab.Equal(userName, 0, recBuf, 18, USER_NAME_MAX) ){
					System.arraycopy(recBuf, 34, targetIp, 0, 4);
					sucess = true;
				}
			}
		}
		if( sock != null ){
			sock.close();
		}
		
		// local cache: 1024 records of user name (16) and ip (4)
		String ipFile = fileName + "user_ip.bin";
		// The records take 20480 bytes; any other loaded length resets the table to empty.
		byte[] ipData = new byte[1024*20 + 1024];
		int ipDataLen = CTab.LoadFromFileByCrc32(ipFile, ipData, 0, 1024*20 + 128);
		Log.i("ipDataLen= " + ipDataLen);
		if( ipDataLen != 1024*20 ){
			CTab.ClrBytes(ipData, 1024*20);
		}
		if( sucess ){
			int idle = -1;
			boolean ok = false;
			for(int i = 0; i < 1024; i++){
				if( idle == -1 && !UserOk(ipData, i*20) ){
					idle = i;
				}
				if( CTab.Equal(ipData, i*20, userName, 0, USER_NAME_MAX) ){
					// The record is saved only when the cached address differs from the answer.
					if( !CTab.Equal(ipData, i*20 + 16, targetIp, 0, 4) ){
						System.arraycopy(targetIp, 0, ipData, i*20 + 16, 4);
						CTab.SaveToFileByCrc32(ipFile, ipData, 0, 1024*20);
					}
					ok = true;
					break;
				}
			}
			// The first free record takes a new user; a full table leaves the user uncached.
			if( !ok && idle != -1 ){
				System.arraycopy(userName, 0, ipData, idle*20, USER_NAME_MAX);
				System.arraycopy(targetIp, 0, ipData, idle*20 + 16, 4);
				CTab.SaveToFileByCrc32(ipFile, ipData, 0, 1024*20);
			}
			return sucess;
		}
		// Without a valid answer, the cached address for this name is returned if one exists.
		for(int i = 0; i < 1024; i++){
			if( UserOk(ipData, i*20) && CTab.Equal(ipData, i*20, userName, 0, USER_NAME_MAX) ){
				System.arraycopy(ipData, i*20 + 16, targetIp, 0, 4);
				return true;
			}
		}
		return sucess;
	}
	
	/**
	 * Length check on the 16-byte field at startPos: CTab.Strlen over at most 16 bytes must give 4
	 * to 15, and null or a negative start fails. The same check tells used cache records from free
	 * ones.
	 */
	public static boolean UserOk(byte[] userName, int startPos)
	{
		return userName != null && startPos >= 0 && CTab.Strlen(userName, startPos, USER_NAME_MAX) >= USER_NAME_MIN
				&& CTab.Strlen(userName, startPos, USER_NAME_MAX) < USER_NAME_MAX;
	}
	
	/**
	 * Same rule for the password field: 4 to 15 bytes within 16.
	 */
	public static boolean PassOk(byte[] password, int startPos)
	{
		return password != null && startPos >= 0 && CTab.Strlen(password, startPos, USER_PASS_MAX) >= USER_PASS_MIN
				&& CTab.Strlen(password, startPos, USER_PASS_MAX) < USER_PASS_MAX;
	}
	
	public boolean IsLogin()
	{
		return m_isLogin;
	}
	
	public int LoginResult()
	{
		return m_loginResult;
	}
	
	public boolean IsBigUser()
	{
		return m_isBigUser;
	}
	
	public boolean IsSleep()
	{
		return m_isSleep;
	}
	
	/**
	 * Sleeping only stretches the logged-in gap between sends to 2000 ms; it does not stop
	 * traffic.
	 */
	public void SetSleep(boolean sleep)
	{
		m_isSleep = sleep;
	}
	
	public boolean GprsInfoOk()
	{
		return m_gprsInfoOk;
	}
	
	public boolean UserInfoOk()
	{
		return m_userInfoOk;
	}
	
	/**
	 * Turning alarms off removes rotation step 3.
	 */
	public void AlmPermit(boolean permit)
	{
		m_almPermit = permit;
	}
	
	/**
	 * Turning heng off removes step 4; the rotation then wraps from 3 to the device list.
	 */
	public void HengPermit(boolean permit)
	{
		m_hengPermit = permit;
	}
	
	/**
	 * Counters; in this class MsTimer increments cmdOverTimeNum, chanelCmdOverTimeNum and
	 * disConnectTimes and leaves the timing fields untouched.
	 */
	public class DEBUG_VAR
	{
		public int cmdOverTimeNum                      = 0;                          /** cmd过时的个数 */
		public int chanelCmdOverTimeNum                = 0;                           /** chanelCmd过时的个数 */
		public int lastCmdTime                         = 0;
		public int averageCmdTime                      = 0;
		public int lastChanelCmdTime                   = 0;
		public int averageChanelCmdTime                = 0;
		public int cmdSucessNum                        = 0;
		public long cmdTotalTime                        = 0;
		public int chanelCmdSucessNum                  = 0;
		public long chanelCmdTotalTime                  = 0;
		public int disConnectTimes                     = 0;                          /** 掉线次数的统计 */
	}
	/**
	 * Fixed layout of 352 bytes; Get and Set walk the fields in declaration order.
	 */
	public class LOGO
	{
		/**
		 * 16+16+32+32+32+48+48+32+32+64 = 352; the second USER_NAME_MAX term matches the 16-byte
		 * code field.
		 */
		public static final int size = USER_NAME_MAX+USER_NAME_MAX+GPRS_COMPANY_MAX+GPRS_COMPANY_MAX+32+LOGO_RIGHT_SIZE+LOGO_RIGHT_SIZE+32+32+64;
		public byte[] userName              = new byte[USER_NAME_MAX];                        
		public byte[] code                  = new byte[16];                        
		public byte[] company               = new byte[GPRS_COMPANY_MAX];                        
		public byte[] company_t             = new byte[GPRS_COMPANY_MAX];                        
		public byte[] programName           = new byte[32];                        
		public byte[] right                 = new byte[LOGO_RIGHT_SIZE];                        
		public byte[] right_e               = new byte[LOGO_RIGHT_SIZE];                        
		public byte[] phone_1               = new byte[32];                        
		public byte[] phone_2               = new byte[32];                        
		public byte[] url                   = new byte[64];
		
		public void Clr()
		{
			CTab.ClrBytes(userName, USER_NAME_MAX);
			CTab.ClrBytes(code, 16);
			CTab.ClrBytes(company, GPRS_COMPANY_MAX);
			CTab.ClrBytes(company_t, GPRS_COMPANY_MAX);
			CTab.ClrBytes(programName, 32);
			CTab.ClrBytes(right, LOGO_RIGHT_SIZE);
			CTab.ClrBytes(right_e, LOGO_RIGHT_SIZE);
			CTab.ClrBytes(phone_1, 32);
			CTab.ClrBytes(phone_2, 32);
			CTab.ClrBytes(url, 64);
		}
		
		/**
		 * Writes size bytes from startPos; data must have room, or System.arraycopy throws
		 * IndexOutOfBoundsException. Only null data or a negative start return false.
		 */
		public boolean Get(byte[] data, int startPos)
		{
			if( data == null || startPos < 0 ){
				return false;
			}
			int pos = startPos;
			System.arraycopy(userName, 0, data, pos, USER_NAME_MAX);		pos += USER_NAME_MAX;
			System.arraycopy(code, 0, data, pos, 16);					pos += 16;
			System.arraycopy(company, 0, data, pos, GPRS_COMPANY_MAX);		pos += GPRS_COMPANY_MAX;
			System.arraycopy(company_t, 0, data, pos, GPRS_COMPANY_MAX);	pos += GPRS_COMPANY_MAX;
			System.arraycopy(programName, 0, data, pos, 32);				pos += 32;
			System.arraycopy(right, 0, data, pos, LOGO_RIGHT_SIZE);			pos += LOGO_RIGHT_SIZE;
			System.arraycopy(right_e, 0, data, pos, LOGO_RIGHT_SIZE);		pos += LOGO_RIGHT_SIZE;
			System.arraycopy(phone_1, 0, data, pos, 32);					pos += 32;
			System.arraycopy(phone_2, 0, data, pos, 32);					pos += 32;
			System.arraycopy(url, 0, data, pos, 64);						pos += 64;
			return true;
		}
		
		public void Set(byte[] data, int startPos)
		{
			if( data == null || startPos < 0 ){
				return;
			}
			// Clears first, then overwrites every field from data in the same order Get writes
			// them.
			Clr();
			int pos = startPos;
			System.arraycopy(data, pos, userName, 0, USER_NAME_MAX);	pos += USER_NAME_MAX;
			System.arraycopy(data, pos, code, 0, 16);					pos += 16;
			System.arraycopy(data, pos, company, 0, GPRS_COMPANY_MAX);	pos += GPRS_COMPANY_MAX;
			System.arraycopy(data, pos, company_t, 0, GPRS_COMPANY_MAX);pos += GPRS_COMPANY_MAX;
			System.arraycopy(data, pos, programName, 0, 32);			pos += 32;
			System.arraycopy(data, pos, right, 0, LOGO_RIGHT_SIZE);		pos += LOGO_RIGHT_SIZE;
			System.arraycopy(data, pos, right_e, 0, LOGO_RIGHT_SIZE);	pos += LOGO_RIGHT_SIZE;
			System.arraycopy(data, pos, phone_1, 0, 32);				pos += 32;
			System.arraycopy(data, pos, phone_2, 0, 32);				pos += 32;
			System.arraycopy(data, pos, url, 0, 64);					pos += 64;
		}
		
	}
	
	/**
	 * Fixed 832-byte layout of one user's details, including up to 80 device serials.
	 */
	public class USER_DETAIL_INFO
	{
		/**
		 * 80 bytes of name, password, company and manager, 80 of the five phone fields, 32 of
		 * flags and counters (4+8+4+4+2+1+1+1+3+1+1+2) and 640 for 80 serials: 832.
		 */
		public static final int size = USER_NAME_MAX+USER_NAME_MAX+GPRS_COMPANY_MAX+
		USER_NAME_MAX+GPRS_PHONE_MAX+GPRS_PHONE_MAX+GPRS_PHONE_MAX+GPRS_PHONE_MAX+GPRS_PHONE_MAX+4+USER_LIMIT_MAX+4+4+2+1+1+1+3+1+1+2+GPRS_IN_NORMAL_USER*8;

		public byte[] userName              = new byte[USER_NAME_MAX];
		public byte[] userPass              = new byte[USER_PASS_MAX];
		public byte[] company               = new byte[GPRS_COMPANY_MAX];
		public byte[] manager               = new byte[USER_NAME_MAX];
		public byte[] managerPhone          = new byte[GPRS_PHONE_MAX];
		public byte[] almMsgPhone_1         = new byte[GPRS_PHONE_MAX];
		public byte[] almMsgPhone_2         = new byte[GPRS_PHONE_MAX];
		public byte[] hengMsgPhone_1        = new byte[GPRS_PHONE_MAX];
		public byte[] hengMsgPhone_2        = new byte[GPRS_PHONE_MAX];
		public byte[] msgFlag               = new byte[4];
		public byte[] limit                 = new byte[USER_LIMIT_MAX];
		public int gsmTotal                  = 0;
		public int gsmSnd                    = 0;
		public byte[] createtime       = new byte[2];
		public byte collectDuration      = 0;
		public byte collectSndHour       = 0;
		public byte collectSndMinute     = 0;
		public byte[] re                   = new byte[3];
		public byte logined                 = 0;
		public byte loginType               = 0;
		public short gprsNum                = 0;
		public byte[] gprsSn                = new byte[GPRS_IN_NORMAL_USER*8];
		
		public void Clr()
		{
			CTab.ClrBytes(userName, USER_NAME_MAX);
			CTab.ClrBytes(userPass, USER_PASS_MAX);
			CTab.ClrBytes(company, GPRS_COMPANY_MAX);
			CTab.ClrBytes(manager, USER_NAME_MAX);
			CTab.ClrBytes(managerPhone, GPRS_PHONE_MAX);
			CTab.ClrBytes(almMsgPhone_1, GPRS_PHONE_MAX);
			CTab.ClrBytes(almMsgPhone_2, GPRS_PHONE_MAX);
			CTab.ClrBytes(hengMsgPhone_1, GPRS_PHONE_MAX);
			CTab.ClrBytes(hengMsgPhone_2, GPRS_PHONE_MAX);
			CTab.ClrBytes(msgFlag, 4);
			CTab.ClrBytes(limit, USER_LIMIT_MAX);
			gsmTotal = 0;
			gsmSnd = 0;
			CTab.ClrBytes(createtime, 2);
			collectDuration = 0;
			collectSndHour = 0;
			collectSndMinute = 0;
			CTab.ClrBytes(re, 3);
			logined = 0;
			loginType = 0;
			gprsNum = 0;
			CTab.ClrBytes(gprsSn, GPRS_IN_NORMAL_USER*8);
		}		                                                             
		
		/**
		 * Integers and shorts go through CTab converters at fixed offsets; gprsNum comes just
		 * before the 640-byte serial block.
		 */
		public boolean Get(byte[] data, int startPos)
		{
			if( data == null || startPos < 0 ){
				return false;
			}
			int pos = startPos;
			System.arraycopy(userName, 0, data, pos, USER_NAME_MAX);	pos += USER_NAME_MAX;
			System.arraycopy(userPass, 0, data, pos, USER_PASS_MAX);	pos += USER_PASS_MAX;
			System.arraycopy(company, 0, data, pos, GPRS_COMPANY_MAX);	pos += GPRS_COMPANY_MAX;
			System.arraycopy(manager, 0, data, pos, USER_NAME_MAX);   pos += USER_NAME_MAX;
			System.arraycopy(managerPhone, 0, data, pos, GPRS_PHONE_MAX);		pos += GPRS_PHONE_MAX;
			System.arraycopy(almMsgPhone_1, 0, data, pos, GPRS_PHONE_MAX);		pos += GPRS_PHONE_MAX;
			System.arraycopy(almMsgPhone_2, 0, data, pos, GPRS_PHONE_MAX);		pos += GPRS_PHONE_MAX;
			System.arraycopy(hengMsgPhone_1, 0, data, pos, GPRS_PHONE_MAX);		pos += GPRS_PHONE_MAX;
			System.arraycopy(hengMsgPhone_2, 0, data, pos, GPRS_PHONE_MAX);		pos += GPRS_PHONE_MAX;
			System.arraycopy(msgFlag, 0, data, pos, 4);					pos += 4;
            System.arraycopy(limit, 0, data, pos, USER_LIMIT_MAX);	pos += USER_LIMIT_MAX;
            CTab.IntToBin(data, pos, gsmTotal);							            pos += 4;
            CTab.IntToBin(data, pos, gsmSnd);							            pos += 4;
            System.arraycopy(createtime, 0, data, pos, createtime.length);			            pos += 2;
			data[pos] = collectDuration;											pos += 1;
			data[pos] = collectSndHour;												pos += 1;
			data[pos] = collectSndMinute;												pos += 1;
            System.arraycopy(re, 0, data, pos, re.length);								pos += 3;
			data[pos] = logined;												            pos += 1;
			data[pos] = loginType;                                                          pos += 1;
			CTab.ShortToBin(data, pos, gprsNum);									pos += 2;
			System.arraycopy(gprsSn, 0, data, pos, GPRS_IN_NORMAL_USER*8);								pos += GPRS_IN_NORMAL_USER*8;
			return true;
		}
		
		/**
		 * Reverse of Get; data must hold 832 bytes from startPos.
		 */
		public void Set(byte[] data, int startPos)
		{
			if( data == null || startPos < 0 ){
				return;
			}
			Clr();
			int pos = startPos;
			System.arraycopy(data, pos, userName, 0, USER_NAME_MAX);	pos += USER_NAME_MAX;
			System.arraycopy(data, pos, userPass, 0, USER_PASS_MAX);	pos += USER_PASS_MAX;
			System.arraycopy(data, pos, company, 0, GPRS_COMPANY_MAX);	pos += GPRS_COMPANY_MAX;
			System.arraycopy(data, pos, manager, 0, USER_NAME_MAX);pos += USER_NAME_MAX;
			System.arraycopy(data, pos, managerPhone, 0, GPRS_PHONE_MAX);		pos += GPRS_PHONE_MAX;
			System.arraycopy(data, pos, almMsgPhone_1, 0, GPRS_PHONE_MAX);		pos += GPRS_PHONE_MAX;
			System.arraycopy(data, pos, almMsgPhone_2, 0, GPRS_PHONE_MAX);		pos += GPRS_PHONE_MAX;
			System.arraycopy(data, pos, hengMsgPhone_1, 0, GPRS_PHONE_MAX);		pos += GPRS_PHONE_MAX;
			System.arraycopy(data, pos, hengMsgPhone_2, 0, GPRS_PHONE_MAX);		pos += GPRS_PHONE_MAX;
			System.arraycopy(data, pos, msgFlag, 0, 4);					pos += 4;
            System.arraycopy(data, pos, limit, 0, USER_LIMIT_MAX);	pos += USER_LIMIT_MAX;
            gsmTotal = CTab.BinToInt(data, pos);										pos += 4;
            gsmSnd = CTab.BinToInt(data, pos);										pos += 4;
            System.arraycopy(data, pos, createtime, 0, createtime.length);											pos += 2;
			collectDuration = data[pos];											pos += 1;
			collectSndHour = data[pos];												pos += 1;
			collectSndMinute = data[pos];												pos += 1;
            System.arraycopy(data, pos, re, 0, re.length);												pos += 3;
			logined = data[pos];														pos += 1;
			loginType = data[pos];                                                          pos += 1;
			gprsNum = CTab.BinToShort(data, pos);									pos += 2;
			System.arraycopy(data, pos, gprsSn, 0, GPRS_IN_NORMAL_USER*8);								pos += GPRS_IN_NORMAL_USER*8;
		}
	}
	
	/**
	 * Fixed 1080-byte layout of one device's details, including the embedded WeighingPlatformInfo.
	 */
	public class GPRS_DETAIL_INFO
	{
		/**
		 * Sums to 1080 bytes; the wpi block takes 8 of them.
		 */
		public static final int size = 8+GPRS_COMPANY_MAX+GPRS_ADDR_MAX+16+16+8+1+1+1+1+DATA_INFO_MAX+PARA_INFO_MAX+
		GPRS_ADDR_MAX+1+1+1+1+8+16+4;
		public byte[] gprsSn                = new byte[8];
		public byte[] company               = new byte[GPRS_COMPANY_MAX];
		public byte[] addr                  = new byte[GPRS_ADDR_MAX];
		public byte[] person                = new byte[16];
		public byte[] personPhone           = new byte[16];
		public byte[] createTime      = new byte[8];
		public byte inited                 = 0;
		public byte stat                   = 0;
		public byte offOverTime            = 0;
		public byte devType                = 0;
		public byte[] gprsData              = new byte[DATA_INFO_MAX];
		public byte[] paraInfo              = new byte[PARA_INFO_MAX];
		public byte[] desc                  = new byte[GPRS_ADDR_MAX];
		public byte province             = 0;
		public byte city                 = 0;
		public byte industry             = 0;
		private byte forceDebugStat         = 0;
		public WeighingPlatformInfo wpi     = new WeighingPlatformInfo();
		private byte[] re                   = new byte[16];
		public byte[] installDate      = new byte[4];
		
		public void Clr()
		{
			CTab.ClrBytes(gprsSn, 8);
			CTab.ClrBytes(company, GPRS_COMPANY_MAX);
			CTab.ClrBytes(addr, GPRS_ADDR_MAX);
			CTab.ClrBytes(person, 16);
			CTab.ClrBytes(personPhone, 16);
			CTab.ClrBytes(createTime, 8);
			inited = 0;
			stat = 0;
			offOverTime = 0;
			devType = 0;
			CTab.ClrBytes(gprsData, DATA_INFO_MAX);
			CTab.ClrBytes(paraInfo, PARA_INFO_MAX);
			CTab.ClrBytes(desc, GPRS_ADDR_MAX);
			province = 0;
			city = 0;
			industry = 0;
			forceDebugStat = 0;
			wpi.clr();
			CTab.ClrBytes(re, re.length);
			CTab.ClrBytes(installDate, installDate.length);
		}		
		
		public boolean Get(byte[] data, int startPos)
		{
			if( data == null || startPos < 0 ){
				return false;
			}
			int pos = startPos;
			System.arraycopy(gprsSn, 0, data, pos, 8);							pos += 8;
			System.arraycopy(company, 0, data, pos, GPRS_COMPANY_MAX);		pos += GPRS_COMPANY_MAX;
			System.arraycopy(addr, 0, data, pos, GPRS_ADDR_MAX);			pos += GPRS_ADDR_MAX;
			System.arraycopy(person, 0, data, pos, 16);							pos += 16;
			System.arraycopy(personPhone, 0, data, pos, 16);					pos += 16;
			System.arraycopy(createTime, 0, data, pos, 8);					pos += 8;
			data[pos] = inited;												pos += 1;
			data[pos] = stat;													pos += 1;
			data[pos] = offOverTime;											pos += 1;
			data[pos] = devType;														pos += 1;
			System.arraycopy(gprsData, 0, data, pos, DATA_INFO_MAX);				pos += DATA_INFO_MAX;
			System.arraycopy(paraInfo, 0, data, pos, PARA_INFO_MAX);				pos += PARA_INFO_MAX;
			System.arraycopy(desc, 0, data, pos, desc.length);				pos += GPRS_ADDR_MAX;
			data[pos] = province;														    pos += 1;
			data[pos] = city;														        pos += 1;
			data[pos] = industry;														    pos += 1;
			data[pos] = forceDebugStat;														    pos += 1;
			// wpi writes its own bytes here; pos advances by a fixed 8 whatever it writes.
			wpi.get(data, pos);																pos += 8;
			System.arraycopy(re, 0, data, pos, re.length);						pos +=re.length;
			System.arraycopy(installDate, 0, data, pos, installDate.length);				pos += installDate.length;
			return true;
		}
		
		/**
		 * Reverse of Get; reads 1080 bytes from startPos.
		 */
		public void Set(byte[] data, int startPos)
		{
			if( data == null || startPos < 0 ){
				return;
			}
			Clr();
			int pos = startPos;
			System.arraycopy(data, pos, gprsSn, 0, 8);							pos += 8;
			System.arraycopy(data, pos, company, 0, GPRS_COMPANY_MAX);		pos += GPRS_COMPANY_MAX;
			System.arraycopy(data, pos, addr, 0, GPRS_ADDR_MAX);			pos += GPRS_ADDR_MAX;
			System.arraycopy(data, pos, person, 0, 16);							pos += 16;
			System.arraycopy(data, pos, personPhone, 0, 16);					pos += 16;
			System.arraycopy(data, pos, createTime, 0, 8);					pos += 8;
			inited = data[pos];														pos += 1;
			stat = data[pos];														pos += 1;
			offOverTime = data[pos];												pos += 1;
			devType = data[pos];														pos += 1;
			System.arraycopy(data, pos, gprsData, 0, DATA_INFO_MAX);				pos += DATA_INFO_MAX;
			System.arraycopy(data, pos, paraInfo, 0, PARA_INFO_MAX);				pos += PARA_INFO_MAX;
			System.arraycopy(data, pos, desc, 0, desc.length);				pos += desc.length;
			province = data[pos];															pos += 1;
			city = data[pos];																pos += 1;
			industry = data[pos];														    pos += 1;
			forceDebugStat = data[pos];														    pos += 1;
			// As in Get, wpi is given 8 bytes at this offset.
			wpi.set(data, pos);																pos += 8;
			System.arraycopy(data, pos, re, 0, re.length);						pos +=re.length;
			System.arraycopy(data, pos, installDate, 0, installDate.length);						pos += installDate.length;
		}
	}
	
	/**
	 * 72-byte entry of the big-user table, one per user slot.
	 */
	public class USER_BASE_INFO
	{
		/**
		 * 16+16+32+1+1+2+2+2 = 72 bytes.
		 */
		public static final int size = USER_NAME_MAX+USER_NAME_MAX+GPRS_COMPANY_MAX+1+1+2+2+2;
		public byte[] userName              = new byte[USER_NAME_MAX];
		public byte[] passWord              = new byte[USER_PASS_MAX];
		public byte[] company               = new byte[GPRS_COMPANY_MAX];
		public byte logined                 = 0;
		public byte loginType               = 0;
		public short gprsNum                = 0;
		/**
		 * userCrc and dataCrc are the pair ReadUserBaseInfo sends for each known user.
		 */
		public short userCrc                = 0;
		public short dataCrc                = 0;
		
		public void Clr()
		{
			CTab.ClrBytes(userName, USER_NAME_MAX);
			CTab.ClrBytes(passWord, USER_PASS_MAX);
			CTab.ClrBytes(company, GPRS_COMPANY_MAX);
			logined = 0;
			loginType = 0;
			gprsNum = 0;
			userCrc = 0;
			dataCrc = 0;
		}
		
		public boolean Get(byte[] data, int startPos)
		{
			if( data == null || startPos < 0 ){
				return false;
			}
			int pos = startPos;
			System.arraycopy(userName, 0, data, pos, USER_NAME_MAX);		pos += USER_NAME_MAX;
			System.arraycopy(passWord, 0, data, pos, USER_PASS_MAX);		pos += USER_PASS_MAX;
			System.arraycopy(company, 0, data, pos, GPRS_COMPANY_MAX);		pos += GPRS_COMPANY_MAX;
			data[pos] = logined;													pos += 1;
			data[pos] = loginType;													pos += 1;
			CTab.ShortToBin(data, pos, gprsNum);										pos += 2;
			CTab.ShortToBin(data, pos, userCrc);										pos += 2;
			CTab.ShortToBin(data, pos, dataCrc);										pos += 2;
			return true;
		}
		
		/**
		 * Reverse of Get; reads 72 bytes from startPos.
		 */
		public void Set(byte[] data, int startPos)
		{
			if( data == null || startPos < 0 ){
				return;
			}
			Clr();
			int pos = startPos;
			System.arraycopy(data, pos, userName, 0, USER_NAME_MAX);		pos += USER_NAME_MAX;
			System.arraycopy(data, pos, passWord, 0, USER_PASS_MAX);		pos += USER_PASS_MAX;
			System.arraycopy(data, pos, company, 0, GPRS_COMPANY_MAX);		pos += GPRS_COMPANY_MAX;
			logined = data[pos];													pos += 1;
			loginType = data[pos];													pos += 1;
			gprsNum = CTab.BinToShort(data, pos);									pos += 2;
			userCrc = CTab.BinToShort(data, pos);									pos += 2;
			dataCrc = CTab.BinToShort(data, pos);									pos += 2;
		}
	}
	
	/**
	 * 84-byte entry of the device table, one per device slot.
	 */
	public class GPRS_BASE_INFO
	{		
		/**
		 * 8+32, eight single bytes, a 4-byte float, 2 reserved bytes, 2 bytes, three ints, a
		 * short, a byte, 7 reserved bytes and three shorts: 84.
		 */
		public static final int size = 8+32+1+1+1+1+1+1+1+1+4+2+1+1+4+4+4+2+1+7+2+2+2;
		public byte[] gprsSn                = new byte[8];
		public byte[] addr                  = new byte[GPRS_ADDR_MAX];
		public byte inited                 = 0;
		public byte offOverTime            = 0;
		/**
		 * A non-zero value keeps this device's service record in ClearServiceInfo and includes the
		 * device in SelectServiceInfo.
		 */
		public byte serviceFlag            = 0;
		public byte serviceStopFlag        = 0;
		public byte checkStopFlag          = 0;
		/**
		 * Recomputed every 5 s by SelectServiceInfo: 1 when the local service record is missing or
		 * differs.
		 */
		public byte serviceInfoChange      = 0;
		public byte isInstalled           = 0;
		public byte videoChanNum          = 0;
		public float totalJin                = 0;
		public byte[] re                    = new byte[2];
		public byte stat                   = 0;
		public byte devType                = 0;
		public int totalWeight              = 0;
		public int jinWeight                = 0;
		public int chuWeight                = 0;
		public short hengNum                = 0;
		public byte detailType              = 0;
		public byte[] bak                   = new byte[7];
		/**
		 * Compared with the stored service record's crc by SelectServiceInfo.
		 */
		public short serviceCrc             = 0;
		/**
		 * snCrc and dataCrc are the pair ReadGprsBaseInfo sends for each known device.
		 */
		public short snCrc                  = 0;
		public short dataCrc                = 0;
		
		public void Clr()
		{
			CTab.ClrBytes(gprsSn, 8);
			CTab.ClrBytes(addr, GPRS_ADDR_MAX);
			inited = 0;
			offOverTime = 0;
			serviceFlag = 0;
			serviceStopFlag = 0;
			checkStopFlag = 0;
			serviceInfoChange = 0;
			isInstalled = 0;
			videoChanNum = 0;
			totalJin = 0;
			CTab.ClrBytes(re, re.length);
			stat = 0;
			devType = 0;
			totalWeight = 0;
			jinWeight = 0;
			chuWeight = 0;
			hengNum = 0;
			detailType = 0;
			CTab.ClrBytes(bak, bak.length);
			serviceCrc = 0;
			snCrc = 0;
			dataCrc = 0;
		}
		
		public boolean Get(byte[] data, int startPos)
		{
			if( data == null || startPos < 0 ){
				return false;
			}
			int pos = startPos;
			System.arraycopy(gprsSn, 0, data, pos, 8);								pos += 8;
			System.arraycopy(addr, 0, data, pos, GPRS_ADDR_MAX);				pos += GPRS_ADDR_MAX;
			data[pos] = inited;														pos += 1;
			data[pos] = offOverTime;												pos += 1;
			data[pos] = serviceFlag;												pos += 1;
			data[pos] = serviceStopFlag;											pos += 1;
			data[pos] = checkStopFlag;												pos += 1;
			data[pos] = serviceInfoChange;											pos += 1;
			data[pos] = isInstalled;												pos += 1;
			data[pos] = videoChanNum;												pos += 1;
			CTab.FloatToBin(data, pos, totalJin);										pos += 4;
			System.arraycopy(re, 0, data, pos, re.length);				        pos += re.length;
			data[pos] = stat;																        pos += 1;
			data[pos] = devType;															        pos += 1;
			CTab.IntToBin(data, pos, totalWeight);											        pos += 4;
			CTab.IntToBin(data, pos, jinWeight);											        pos += 4;
			CTab.IntToBin(data, pos, chuWeight);											        pos += 4;
			CTab.ShortToBin(data, pos, hengNum);											        pos += 2;
			data[pos] = detailType;																    pos += 1;
			System.arraycopy(bak, 0, data, pos, bak.length);	    	pos += bak.length;
			CTab.ShortToBin(data, pos, serviceCrc);												    pos += 2;
			CTab.ShortToBin(data, pos, snCrc);													    pos += 2;
			CTab.ShortToBin(data, pos, dataCrc);													    pos += 2;
			return true;
		}
		
		/**
		 * Reverse of Get; reads 84 bytes from startPos.
		 */
		public void Set(byte[] data, int startPos)
		{
			if( data == null || startPos < 0 ){
				return;
			}
			Clr();
			int pos = startPos;
			System.arraycopy(data, pos, gprsSn, 0, 8);								pos += 8;
			System.arraycopy(data, pos, addr, 0, GPRS_ADDR_MAX);				pos += GPRS_ADDR_MAX;
			inited = data[pos];														pos += 1;
			offOverTime = data[pos];												pos += 1;
			serviceFlag = data[pos];												pos += 1;
			serviceStopFlag = data[pos];											pos += 1;
			checkStopFlag = data[pos];												pos += 1;
			serviceInfoChange = data[pos];											pos += 1;
			isInstalled = data[pos];												pos += 1;
			videoChanNum = data[pos];												pos += 1;
			totalJin = CTab.BinToFloat(data, pos);										pos += 4;
			System.arraycopy(data, pos, re, 0, re.length);				        pos += re.length;
			stat = data[pos];																        pos += 1;
			devType = data[pos];															        pos += 1;
			totalWeight = CTab.BinToInt(data, pos);											        pos += 4;
			jinWeight = CTab.BinToInt(data, pos);											        pos += 4;
			chuWeight = CTab.BinToInt(data, pos);											        pos += 4;
			hengNum = CTab.BinToShort(data, pos);											        pos += 2;
			detailType = data[pos];																    pos += 1;
			System.arraycopy(data, pos, bak, 0, bak.length);	    	pos += bak.length;
			serviceCrc = CTab.BinToShort(data, pos);												    pos += 2;
			snCrc = CTab.BinToShort(data, pos);													    pos += 2;
			dataCrc = CTab.BinToShort(data, pos);													    pos += 2;
		}
	}

	/**
	 * Holds one queued command and its answer in two buffers of 131328 bytes each; size totals
	 * 262688 bytes.
	 */
	public class CHANEL_CMD
	{
		public static final int size = 4+4+(128*1024+256)+4+4+(128*1024+256)+4+4+8;
		public int     cmdCode = 0;
		public int     cmdErrCode = 0;
		public byte[]  data = new byte[128*1024+256];
		public int     dataLen = 0;						// unit byte
		public int     sndFlag = 0;
		public byte[]  rec = new byte[128*1024+256];
		public int     recLen = 0;						// unit byte
		public int     recFlag = 0;
		/**
		 * MsTimer compares this with the current time and clears the command once it is older than
		 * 6 s.
		 */
		public long    createTime = 0;
		
		public void Clr()              // clr all
		{
			cmdCode = 0;
			cmdErrCode = 0;
			CTab.ClrBytes(data, 128*1024+256);
			dataLen = 0;
			sndFlag = 0;
			CTab.ClrBytes(rec, 128*1024+256);
			recLen = 0;
			recFlag = 0;
			createTime = 0;
		}
	}
	
	/**
	 * Alarm slot of 60 bytes: 4+1+1+2, a 32-byte address and a 20-byte GPRS_ALM.
	 */
	public class ALM{
		public static final int size = 4+1+1+2+GPRS_ADDR_MAX+GPRS_ALM.size;
		public int displayFlag   = 0;
		public byte readFlag     = 0;
		public byte tipFlag      = 0;
		public short almNum      = 0;
		public byte[] addr       = new byte[GPRS_ADDR_MAX];
		public GPRS_ALM   alm       = new GPRS_ALM();
		
		public boolean Get(byte[] data, int startPos){
			if( data == null || startPos < 0 ){
				return false;
			}
			int pos = startPos;
			CTab.IntToBin(data, pos, displayFlag);									pos += 4;
			data[pos] = readFlag;													pos += 1;
			data[pos] = tipFlag;													pos += 1;
			CTab.ShortToBin(data, pos, almNum);										pos += 2;
			System.arraycopy(addr, 0, data, pos, GPRS_ADDR_MAX);		    pos += GPRS_ADDR_MAX;
			alm.Get(data, pos);														    pos += GPRS_ALM.size;
			return true;
		}
		
		public void Set(byte[] data, int startPos){
			if( data == null || startPos < 0 ){
				return;
			}
			Clr();
			int pos = startPos;
			displayFlag = CTab.BinToInt(data, pos);									pos += 4;
			readFlag = data[pos];													pos += 1;
			tipFlag = data[pos];													pos += 1;
			almNum = CTab.BinToShort(data, pos);									pos += 2;
			System.arraycopy(data, pos, addr, 0, GPRS_ADDR_MAX);			pos += GPRS_ADDR_MAX;
			alm.Set(data, pos);														    pos += GPRS_ALM.size;
		}
		
		public void Clr(){
			displayFlag = 0;
			readFlag = 0;
			tipFlag = 0;
			almNum = 0;
			CTab.ClrBytes(addr, GPRS_ADDR_MAX);
			alm.Clr();
		}
	}
	
	/**
	 * Heng slot of 296 bytes: 4+1+1+2, a 32-byte address and a 256-byte GPRS_HENG; the fields
	 * without initializers start at 0.
	 */
	public class HENG {
		public static final int size = 4+1+1+2+GPRS_ADDR_MAX+GPRS_HENG.size;
		public int displayFlag      = 0;
		public byte readFlag        ;
		public byte tipFlag           ;
		public short hengNum           ;
		public byte[] addr            = new byte[GPRS_ADDR_MAX];
		public GPRS_HENG heng              = new GPRS_HENG();
		
		public boolean Get(byte[] data, int startPos){
			if( data == null || startPos < 0 ){
				return false;
			}
			int pos = startPos;
			CTab.IntToBin(data, pos, displayFlag);									pos += 4;
			data[pos] = readFlag;													pos += 1;
			data[pos] = tipFlag;													pos += 1;
			CTab.ShortToBin(data, pos, hengNum);									pos += 2;
			System.arraycopy(addr, 0, data, pos, GPRS_ADDR_MAX);			pos += GPRS_ADDR_MAX;
			heng.Get(data, pos);														        pos += GPRS_HENG.size;
			return true;
		}
		
		public void Set(byte[] data, int startPos){
			if( data == null || startPos < 0 ){
				return;
			}
			Clr();
			int pos = startPos;
			displayFlag = CTab.BinToInt(data, pos);									pos += 4;
			readFlag = data[pos];													pos += 1;
			tipFlag = data[pos];													pos += 1;
			hengNum = CTab.BinToShort(data, pos);									pos += 2;
			System.arraycopy(data, pos, addr, 0, GPRS_ADDR_MAX);			pos += GPRS_ADDR_MAX;
			heng.Set(data, pos);														        pos += GPRS_HENG.size;
		}
		
		public void Clr(){
			displayFlag = 0;
			readFlag = 0;
			tipFlag = 0;
			hengNum = 0;
			CTab.ClrBytes(addr, GPRS_ADDR_MAX);
			heng.Clr();
		}
	}
	
	/**
	 * An 8-byte serial, a 240-byte HENG_RECORD and an 8-byte createTime: 256 bytes.
	 */
	public class GPRS_HENG
	{
		public static final int size = 8+HENG_RECORD.size+8;
		
		public byte[] gprsSn                  = new byte[8];
		public HENG_RECORD hengRecord             = new HENG_RECORD();
		public byte[] createTime        = new byte[8];
		
		public void Clr()
		{
			CTab.ClrBytes(gprsSn, 8);
			hengRecord.Clr();
			CTab.ClrBytes(createTime, 8);
		}
		
		public boolean Get(byte[] data, int startPos)
		{
			if( data == null || startPos < 0 ){
				return false;
			}
			int pos = startPos;
			System.arraycopy(gprsSn, 0, data, pos, 8);							    pos += 8;
			hengRecord.Get(data, pos);															pos += HENG_RECORD.size;
			System.arraycopy(createTime, 0, data, pos, 8);							pos += 8;
			return true;
		}
		
		public void Set(byte[] data, int startPos)
		{
			if( data == null || startPos < 0 ){
				return;
			}
			Clr();
			int pos = startPos;
			System.arraycopy(data, pos, gprsSn, 0, 8);								pos += 8;
			hengRecord.Set(data, pos);															pos += HENG_RECORD.size;
			System.arraycopy(data, pos, createTime, 0, 8);								pos += 8;
		}
	}
	
	public class HENG_RECORD
	{
		/**
		 * 201 bytes of text fields, 8 of firstTime, 3 single bytes, four ints and three floats of
		 * 4 bytes each: 201+8+3+16+12 = 240.
		 */
		public static final int size = 11+19+1+1+4+4+4+24+24+24+4+1+9+18+4+4+4+24+24+24+8;
		
		public byte[] cheHao                = new byte[11];
		public byte[] huoHao                = new byte[19];
		public byte State0                 = 0;
		public byte C_Temp                 = 0;
		public int maoZhong                  = 0;
		public int piZhong                   = 0;
		public int jingZhong               = 0;
		public byte[] chuName             = new byte[24];
		public byte[] jinName               = new byte[24];
		public byte[] yunName               = new byte[24];
		public int picTime                   = 0;
		public byte picNum                 = 0;
		public byte[] siName             = new byte[9];
		public byte[] bangName              = new byte[18];
		public float jia                     = 0;
		public float jin               = 0;
		public float kou                     = 0;
		public byte[] bei1                  = new byte[24];
		public byte[] bei2                  = new byte[24];
		public byte[] bei3                  = new byte[24];
		public byte[] firstTime             = new byte[8];
		
		public void Clr()
		{
			CTab.ClrBytes(cheHao, 11);
			CTab.ClrBytes(huoHao, 19);
			State0 = 0;
			C_Temp = 0;
			maoZhong = 0;
			piZhong = 0;
			jingZhong = 0;
			CTab.ClrBytes(chuName, 24);
			CTab.ClrBytes(jinName, 24);
			CTab.ClrBytes(yunName, 24);
			picTime = 0;
			picNum = 0;
			CTab.ClrBytes(siName, 9);
			CTab.ClrBytes(bangName, 18);
			jia = 0;
			jin = 0;
			kou = 0;
			CTab.ClrBytes(bei1, 24);
			CTab.ClrBytes(bei2, 24);
			CTab.ClrBytes(bei3, 24);
			CTab.ClrBytes(firstTime, 8);
		}
		
		public boolean Get(byte[] data, int startPos)
		{
			if( data == null || startPos < 0 ){
				return false;
			}
			int pos = startPos;
			System.arraycopy(cheHao, 0, data, pos, 11);									pos += 11;
			System.arraycopy(huoHao, 0, data, pos, 19);									pos += 19;
			data[pos] = State0;																pos += 1;
			data[pos] = C_Temp;															pos += 1;
			CTab.IntToBin(data, pos, maoZhong);											pos += 4;
			CTab.IntToBin(data, pos, piZhong);											pos += 4;
			CTab.IntToBin(data, pos, jingZhong);										pos += 4;
			System.arraycopy(chuName, 0, data, pos, 24);									pos += 24;
			System.arraycopy(jinName, 0, data, pos, 24);									pos += 24;
			System.arraycopy(yunName, 0, data, pos, 24);									pos += 24;
			CTab.IntToBin(data, pos, picTime);											pos += 4;
			data[pos] = picNum;															pos += 1;
			System.arraycopy(siName, 0, data, pos, 9);									pos += 9;
			System.arraycopy(bangName, 0, data, pos, 18);									pos += 18;
			CTab.FloatToBin(data, pos, jia);											pos += 4;
			CTab.FloatToBin(data, pos, jin);										pos += 4;
			CTab.FloatToBin(data, pos, kou);											pos += 4;
			System.arraycopy(bei1, 0, data, pos, 24);									pos += 24;
			System.arraycopy(bei2, 0, data, pos, 24);									pos += 24;
			System.arraycopy(bei3, 0, data, pos, 24);									pos += 24;
			System.arraycopy(firstTime, 0, data, pos, 8);									pos += 8;
			return true;
		}
		
		public void Set(byte[] data, int startPos)
		{
			if( data == null || startPos < 0 ){
				return;
			}
			Clr();
			int pos = startPos;
			System.arraycopy(data, pos, cheHao, 0, 11);									pos += 11;
			System.arraycopy(data, pos, huoHao, 0, 19);									pos += 19;
			State0 = data[pos];																pos += 1;
			C_Temp = data[pos];															pos += 1;
			maoZhong = CTab.BinToInt(data, pos);											pos += 4;
			piZhong = CTab.BinToInt(data, pos);											pos += 4;
			jingZhong = CTab.BinToInt(data, pos);										pos += 4;
			System.arraycopy(data, pos, chuName, 0, 24);									pos += 24;
			System.arraycopy(data, pos, jinName, 0, 24);									pos += 24;
			System.arraycopy(data, pos, yunName, 0, 24);									pos += 24;
			picTime = CTab.BinToInt(data, pos);											pos += 4;
			picNum = data[pos];															pos += 1;
			System.arraycopy(data, pos, siName, 0, 9);									pos += 9;
			System.arraycopy(data, pos, bangName, 0, 18);									pos += 18;
			jia = CTab.BinToFloat(data, pos);											pos += 4;
			jin = CTab.BinToFloat(data, pos);										pos += 4;
			kou = CTab.BinToFloat(data, pos);											pos += 4;
			System.arraycopy(data, pos, bei1, 0, 24);									pos += 24;
			System.arraycopy(data, pos, bei2, 0, 24);									pos += 24;
			System.arraycopy(data, pos, bei3, 0, 24);									pos += 24;
			System.arraycopy(data, pos, firstTime, 0, 8);									pos += 8;
		}
	}
	
	public class GPRS_ALM
	{
		/**
		 * 8+1+1+2+8 = 20 bytes, the 2 reserved bytes included.
		 */
		public static final int size = 8+1+1+2+8;
		
		public byte[] gprsSn		= new byte[8];
		public byte   code			= 0;
		public byte   addr			= 0;
		public byte[] re			= new byte[2];
		public byte[] createTime	= new byte[8];
		
		public boolean Get(byte[] data, int startPos)
		{
			if ( data == null || startPos < 0 ) {
				return false;
			}
			int pos = startPos;
			System.arraycopy(gprsSn, 0, data, pos, 8);							pos += 8;
			data[pos] = code;													pos += 1;
			data[pos] = addr;													pos += 1;
			pos +=re.length; // reserved bytes are skipped
			System.arraycopy(createTime, 0, data, pos, 8);						pos += 8;
			return true;
		}
		
		public void Set(byte[] data, int startPos)
		{
			if ( data == null || startPos < 0 ) {
				return;
			}
			// Clr zeroes re and Set skips those bytes, so a loaded alarm always has zero reserved
			// bytes.
			Clr();
			int pos = startPos;
			System.arraycopy(data, pos, gprsSn, 0, 8);							pos += 8;
			code = data[pos];													pos += 1;
			addr = data[pos];													pos += 1;
			pos +=re.length; // reserved bytes are skipped
			System.arraycopy(data, pos, createTime, 0, 8);						pos += 8;
		}
		
		public void Clr(){
			CTab.ClrBytes(gprsSn, 8);
			code = 0;
			addr = 0;
			re[0]= 0;
			re[1]= 0;
			CTab.ClrBytes(createTime, 8);
		}
		
	}
	
	public class REPAIR_INFO
	{
		/**
		 * 8+16+16+16+8+2560 = 2624 bytes.
		 */
		public static final int size = 8+USER_NAME_MAX+16+16+8+2560;
		
		public byte[] gprsSn                = new byte[8];
		public byte[] userName              = new byte[USER_NAME_MAX];
		public byte[] repairName            = new byte[16];
		public byte[] repairPhone           = new byte[16];
		public byte[] repairReportTime      = new byte[8];
		public byte[] almDesc               = new byte[2560];
		
		public void Clr()
		{
			CTab.ClrBytes(gprsSn, 8);
			CTab.ClrBytes(userName, USER_NAME_MAX);
			CTab.ClrBytes(repairName, 16);
			CTab.ClrBytes(repairPhone, 16);
			CTab.ClrBytes(repairReportTime, 8);
			CTab.ClrBytes(almDesc, 2560);
		}
		
		public boolean Get(byte[] data, int startPos)
		{
			if( data == null || startPos < 0 ){
				return false;
			}
			int pos = startPos;
			System.arraycopy(gprsSn, 0, data, pos, 8);							pos += 8;
			System.arraycopy(userName, 0, data, pos, USER_NAME_MAX);			pos += USER_NAME_MAX;
			System.arraycopy(repairName, 0, data, pos, 16);						pos += 16;
			System.arraycopy(repairPhone, 0, data, pos, 16);					pos += 16;
			System.arraycopy(repairReportTime, 0, data, pos, 8);				pos += 8;
			System.arraycopy(almDesc, 0, data, pos, 2560);						pos += 2560;
			return true;
		}
		
		public void Set(byte[] data, int startPos)
		{
			if( data == null || startPos < 0 ){
				return;
			}
			Clr();
			int pos = startPos;
			System.arraycopy(data, pos, gprsSn, 0, 8);							pos += 8;
			System.arraycopy(data, pos, userName, 0, USER_NAME_MAX);			pos += USER_NAME_MAX;
			System.arraycopy(data, pos, repairName, 0, 16);						pos += 16;
			System.arraycopy(data, pos, repairPhone, 0, 16);					pos += 16;
			System.arraycopy(data, pos, repairReportTime, 0, 8);				pos += 8;
			System.arraycopy(data, pos, almDesc, 0, 2560);						pos += 2560;
		}
	}
	
	public class SERVICE_INFO
	{
		/**
		 * 84 header bytes (8, three 16-byte names, three 8-byte times and 4 of stat), 2624 of
		 * repair info, 16894 of content and a 2-byte crc: 19604.
		 */
		public static final int size = 8+USER_NAME_MAX+USER_NAME_MAX+USER_NAME_MAX+8+8+8+4+REPAIR_INFO.size+16894+2;
		
		public byte[] gprsSn                = new byte[8];
		public byte[] createUser            = new byte[USER_NAME_MAX];
		public byte[] personUser            = new byte[USER_NAME_MAX];
		public byte[] checkUser             = new byte[USER_NAME_MAX];
		public byte[] userConfirmTime       = new byte[8];
		public byte[] saleConfirmTime       = new byte[8];
		public byte[] terminateTime         = new byte[8];
		public byte[] stat                  = new byte[4];
		public REPAIR_INFO repairInfo       = new REPAIR_INFO();
		public byte[] content               = new byte[16894];
		/**
		 * Read back by ServiceInfoCrc and compared with the device's serviceCrc.
		 */
		public short crc                    = 0;
		
		public void Clr()
		{
			CTab.ClrBytes(gprsSn, 8);
			CTab.ClrBytes(createUser, USER_NAME_MAX);
			CTab.ClrBytes(personUser, USER_NAME_MAX);
			CTab.ClrBytes(checkUser, USER_NAME_MAX);
			CTab.ClrBytes(userConfirmTime, 8);
			CTab.ClrBytes(saleConfirmTime, 8);
			CTab.ClrBytes(terminateTime, 8);
			CTab.ClrBytes(stat, 4);
			repairInfo.Clr();
			CTab.ClrBytes(content, 16894);
			crc = 0;
		}
		
		public boolean Get(byte[] data, int startPos)
		{
			if( data == null || startPos < 0 ){
				return false;
			}
			int pos = startPos;
			System.arraycopy(gprsSn, 0, data, pos, 8);							pos += 8;
			System.arraycopy(createUser, 0, data, pos, USER_NAME_MAX);			pos += USER_NAME_MAX;
			System.arraycopy(personUser, 0, data, pos, USER_NAME_MAX);			pos += USER_NAME_MAX;
			System.arraycopy(checkUser, 0, data, pos, USER_NAME_MAX);			pos += USER_NAME_MAX;
			System.arraycopy(userConfirmTime, 0, data, pos, 8);					pos += 8;
			System.arraycopy(saleConfirmTime, 0, data, pos, 8);					pos += 8;
			System.arraycopy(terminateTime, 0, data, pos, 8);					pos += 8;
			System.arraycopy(stat, 0, data, pos, 4);							pos += 4;
			repairInfo.Get(data, pos);											pos += REPAIR_INFO.size;
			System.arraycopy(content, 0, data, pos, 16894);						pos += 16894;
			CTab.ShortToBin(data, pos, crc);									pos += 2;
			return true;
		}
		
		public void Set(byte[] data, int startPos)
		{
			if( data == null || startPos < 0 ){
				return;
			}
			Clr();
			int pos = startPos;
			System.arraycopy(data, pos, gprsSn, 0, 8);							pos += 8;
			System.arraycopy(data, pos, createUser, 0, USER_NAME_MAX);			pos += USER_NAME_MAX;
			System.arraycopy(data, pos, personUser, 0, USER_NAME_MAX);			pos += USER_NAME_MAX;
			System.arraycopy(data, pos, checkUser, 0, USER_NAME_MAX);			pos += USER_NAME_MAX;
			System.arraycopy(data, pos, userConfirmTime, 0, 8);					pos += 8;
			System.arraycopy(data, pos, saleConfirmTime, 0, 8);					pos += 8;
			System.arraycopy(data, pos, terminateTime, 0, 8);					pos += 8;
			System.arraycopy(data, pos, stat, 0, 4);							pos += 4;
			repairInfo.Set(data, pos);											pos += REPAIR_INFO.size;
			System.arraycopy(data, pos, content, 0, 16894);						pos += 16894;
			crc = CTab.BinToShort(data, pos);									pos += 2;
		}
	}
	
	/**
	 * Copies the 352-byte m_logo layout into info, which needs at least 352 bytes; returns false
	 * when not started or info is null.
	 */
	public boolean GetCustomInfo(byte[] info) {
		if( !Started() || info == null ){
			return false;
		}
		
		if(m_logo.Get(info, 0))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Same as GetCustomInfo but copies m_logo_normal.
	 */
	public boolean GetNormalCustomerInfo(byte[] info) {
		if( !Started() || info == null ){
			return false;
		}
		
		if(m_logo_normal.Get(info, 0))
		{
			return true;
		}
		return false;
	}
	
}
