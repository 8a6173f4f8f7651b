/*
 * Client-side state for a sensor-monitoring login: it caches up to 800 collector records and 800
 * user records, a 256-slot store of limit alarms (m_alm) and another of constant-value alarms
 * (m_heng), plus one pending channel command (m_chanelCmd). Server replies enter through
 * SelectCmd, which checks the sender and the credentials in the reply, finishes the pending
 * command, then fills the caches or the alarm stores according to the reply code. Readers copy
 * entries out under m_lock through Get/Set byte images, so callers never share the stored objects.
 * Any change to alarm flags or alarm slots sets m_saveFlag. D39 frame build/check and a
 * fixed-layout debug dump complete the class.
 */
package keli.sensor.client.app;

public class CUserClient extends CUserBase {
	//调试用户及调试服务器地址
	public boolean m_debugSwitch=false;
	/**
	 * The debug fields are written only by a 0x21FF reply in SelectCmd, and only when the carried
	 * user name, IP and port all pass their checks; nothing in this class resets m_debugSwitch to
	 * false.
	 */
	public byte[] m_debugUserName = new byte[16];
	public byte[] m_debugServerIp = new byte[4];
	public int m_debugServerPort=0;
	/**
	 * The versions, URLs and tip fields stay zero until a login reply (0x2001) with error code 0
	 * is parsed in SelectCmd.
	 */
	private short m_appVersion=0;
	private short m_pcVersion=0;
	private byte[] m_appUrl = new byte[256];
	private byte[] m_pcUrl = new byte[256];
	private byte m_tip_type=0;
	private byte[] m_tip_content = new byte[255];
	
	public short AppVersion(){
		return m_appVersion;
	}
	public short PcVersion(){
		return m_pcVersion;
	}
	/**
	 * The caller's array must hold at least 256 bytes, or System.arraycopy throws
	 * IndexOutOfBoundsException.
	 */
	public void AppUrl(byte[] appUrl){
		System.arraycopy(m_appUrl, 0, appUrl, 0, 256);
	}
	public void PcUrl(byte[] pcUrl){
		System.arraycopy(m_pcUrl, 0, pcUrl, 0, 256);
	}
	/**
	 * Copies all 255 bytes of the tip text whatever its content; the caller's array needs at least
	 * that size.
	 */
	public void tipContent(byte[] tipContent){
		System.arraycopy(m_tip_content, 0, tipContent, 0, m_tip_content.length);
	}
	public byte tipType(){
		return m_tip_type;
	}
	/**
	 * Counts the 800 collector slots whose serial is not idle; returns 0 before Started() without
	 * taking the lock.
	 */
	public int GprsBaseInfoNum(){
		int m1 = 0;
		if(!Started()){
			return m1;
		}
		synchronized (m_lock) {
			for (int k1 = 0; k1 < 800; k1++)
				if(!CTab.SnIsIdle(m_gprsBaseInfo[k1].gprsSn))m1++;

			return m1;
		}
	}
	/**
	 * num is 1-based: num 1 reads slot 0 and num 800 reads slot 799. info is cleared before the
	 * lookup, so a false return with valid arguments leaves it cleared. The record travels through
	 * a 212-byte image, so info is a separate copy.
	 */
	public boolean GprsBaseInfo(int num, GPRS_BASE_INFO info){
		if(0<num&&num<=800&&info!=null&&Started()){
			info.Clr();
			synchronized (m_lock) {
				if (!CTab.SnIsIdle(m_gprsBaseInfo[num - 1].gprsSn)) {
					byte[] buf = new byte[212];
					if (m_gprsBaseInfo[num - 1].Get(buf, 0)) {
						info.Set(buf, 0);
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Linear search on the 8-byte serial; the first matching slot decides the result, and if its
	 * Get fails the loop breaks and returns false instead of trying later slots. SelectCmd calls
	 * this while already holding m_lock; Java monitors are reentrant, so the nested synchronized
	 * does not block.
	 */
	public boolean GprsBaseInfo(byte[] gprsSn, GPRS_BASE_INFO info){
		if(gprsSn!=null&&!CTab.SnIsIdle(gprsSn)&&info!=null&&Started()){
			info.Clr();
			synchronized (m_lock) {
				for(int i=0;i<800;i++){
					if(!CTab.Equal(m_gprsBaseInfo[i].gprsSn, 0, gprsSn, 0, 8))continue;
						byte[] buf = new byte[212];
						if (m_gprsBaseInfo[i].Get(buf, 0)) {
							info.Set(buf, 0);
							return true;
						}
						break;
					}
					
				}
			}
		return false;
	}
	/**
	 * A slot counts as occupied when its userName passes UserOk, unlike collector slots, which
	 * test the serial.
	 */
	public int UserBaseInfoNum(){
		int m1=0;
		if(!Started()){
			return m1;
		}
			synchronized (m_lock) {
				for (int k1 = 0; k1 < 800; k1++)
					if (UserOk(m_userBaseInfo[k1].userName,0))m1++;

				return m1;
			}
	}
	/**
	 * Same 1-based indexing as the collector lookup, with a 200-byte image per user record.
	 */
	public boolean UserBaseInfo(int num, USER_BASE_INFO info){
		if(0<num&&num<=800&&info!=null&&Started()){
			info.Clr();
			synchronized (m_lock) {
				if(UserOk(m_userBaseInfo[num-1].userName,0)){
					byte[] buf = new byte[200];
					if (m_userBaseInfo[num - 1].Get(buf, 0)) {
						info.Set(buf, 0);
						return true;
					}
				}
			}
		}
		return false;
	}
	//按用户名获取用户基本信息
	public boolean UserBaseInfo(byte[] userName, USER_BASE_INFO info){
		// Names are matched with CTab.Strcmp over 16 bytes, while serials elsewhere use CTab.Equal
		// over 8 bytes; as above, a failed Get on the first match ends the search.
		if(userName!=null&&UserOk(userName, 0)&&info!=null&&Started()){
			info.Clr();
			synchronized (m_lock) {
				for(int i=0;i<800;i++){
					if(!CTab.Strcmp(userName, 0, m_userBaseInfo[i].userName, 0, 16))continue;
						byte[] buf = new byte[200];
						if (m_userBaseInfo[i].Get(buf, 0)) {
							info.Set(buf, 0);
							return true;
						}
						break;
					}
				}
			}
		return false;
	}
	/**
	 * Queues one channel command; only one can exist at a time, so this returns false while
	 * m_chanelCmd.cmdCode is non-zero. data layout: encoded user at 0..15, encoded password at
	 * 16..31, caller data from 32. Example: dataLen 10 stores data at 32..41 and sets dataLen to
	 * 42.
	 */
	public boolean SetChanelCmd(int cmdCode, byte[] data, int startPos,
			int dataLen){
		// cmdCode must be non-zero because 0 marks the slot as free; data may be null only when
		// dataLen is 0.
		if(cmdCode!=0&&startPos>=0&&(0<=dataLen&&dataLen<=130944)&&(dataLen<=0||data!=null)&&Started()){
			synchronized (m_lock) {
				if(m_chanelCmd.cmdCode==0){
					m_chanelCmd.Clr();
					m_chanelCmd.cmdCode=cmdCode;
					//用户名和密码简单编码后放在数据前部
					CTab.SimpleEncode(m_userName, 0, m_chanelCmd.data, 0, 16);
					CTab.SimpleEncode(m_userPass, 0, m_chanelCmd.data, 16, 16);

					if(dataLen>0){
						System.arraycopy(data,startPos,m_chanelCmd.data,16+16,dataLen);
					}
					m_chanelCmd.dataLen=16+16+dataLen;
					// createTime is wall-clock milliseconds at queue time.
					m_chanelCmd.createTime = System.currentTimeMillis();
					return true;
				}
			}
		}
				return false;

	}
	/**
	 * Polls for the answer to the queued command: true only when cmdCode matches and SelectCmd has
	 * set recFlag. dataLen and cmdErrCode are one-element out arrays, zeroed before the lock even
	 * if false follows. The returned bytes are the whole reply pack, so they begin with its
	 * 32-byte encoded user/password header. Clr runs after the copy.
	 */
	public boolean GetChanelCmd(int cmdCode, byte[] data, int startPos,
			int[] dataLen, int[] cmdErrCode){
		if(cmdCode!=0&&data!=null&&startPos>=0&&dataLen!=null&&cmdErrCode!=null&&Started()){
			dataLen[0]=0;
			cmdErrCode[0]=0;
			synchronized (m_lock) {
				if(m_chanelCmd.cmdCode==cmdCode&&m_chanelCmd.recFlag!=0){
					cmdErrCode[0]=m_chanelCmd.cmdErrCode;
					dataLen[0]=m_chanelCmd.recLen;
					if(m_chanelCmd.recLen>0){
						System.arraycopy(m_chanelCmd.rec,0,data,startPos,m_chanelCmd.recLen);
					}
					m_chanelCmd.Clr();
					return true;
				}
			}
		}
			return false;
	}
	/**
	 * Writes a snapshot into indexes 0, 1 and 2, so the array needs length 3 or more.
	 */
	public boolean ChanelCmdStat(int[] cmdCode_sndFlag_recFlag){
		if(cmdCode_sndFlag_recFlag!=null&&Started()){
			synchronized (m_lock) {
				cmdCode_sndFlag_recFlag[0]=m_chanelCmd.cmdCode;
				cmdCode_sndFlag_recFlag[1]=m_chanelCmd.sndFlag;
				cmdCode_sndFlag_recFlag[2]=m_chanelCmd.recFlag;
			}
			return true;
		}
		return false;
	}
	/**
	 * Groups every stored alarm not yet tipped (tipFlag 0) by collector serial into the caller's
	 * array and marks each one tipped, so the next call skips it. Example: untipped slots with
	 * serials A, B, A return 2, with alm[0].almNum 2 and alm[1].almNum 1. An entry takes a later
	 * slot's record and address when CompareByteTime(new, held) is true. The array needs one entry
	 * per distinct serial, up to 256.
	 */
	public int GetTipAlm(ALM[] alm){
		int alarmNum = 0;
	    if((null == alm) || !Started())
	    {
	        return alarmNum;
	    }

	    boolean needSave = false;
		int j1 = 0;
		boolean flag1 = false;
		synchronized (m_lock) {
			// 148 bytes is the image of the inner alm record; whole ALM entries use 188 bytes in
			// GetGprsAlm and DelAlm.
			byte[] buf = new byte[148];
			for (int i = 0; i < 256; i++) {
				if (CTab.SnIsIdle(m_alm[i].alm.gprsSn) || m_alm[i].tipFlag != 0)
					continue;
				flag1 = false;
				for (j1 = 0; j1 < alarmNum; j1++)
					if (CTab.Equal(alm[j1].alm.gprsSn, 0, m_alm[i].alm.gprsSn, 0, 8)) {
						alm[j1].almNum++;
						alm[j1].readFlag = 0;
						alm[j1].tipFlag = 0;
						if (CTab.CompareByteTime(m_alm[i].alm.createTime,
								alm[j1].alm.createTime)) {
							System.arraycopy(m_alm[i].addr, 0, alm[j1].addr, 0,
									32);
							if (m_alm[i].alm.Get(buf, 0))
								alm[j1].alm.Set(buf, 0);
						}
						flag1 = true;
						break;
					}

				if (!flag1) {
					System.arraycopy(m_alm[i].addr, 0, alm[alarmNum].addr, 0,
							32);
					alm[alarmNum].almNum = 1;
					alm[alarmNum].readFlag = 0;
					alm[alarmNum].tipFlag = 0;
					if (m_alm[i].alm.Get(buf, 0))
						alm[alarmNum].alm.Set(buf, 0);
					alarmNum++;
				}
				needSave = true;
				m_alm[i].tipFlag = 1;
			}

			if (needSave)
				m_saveFlag = true;
			return alarmNum;
		}
	}
		/**
		 * Builds the list of unread alarms (readFlag 0), grouped by serial as in GetTipAlm,
		 * without changing any flag of those slots. It then sorts the groups by CompareByteTime
		 * and appends acknowledged alarms still on display. Example: unread A, A and displayed B
		 * return A with almNum 2, then B with almNum 0.
		 */
		public int GetNewAlm(ALM[] alm){
			 int alarmNum = 0;
		    if((null == alm) || !Started())
		    {
		        return alarmNum;
		    }

		    boolean needSave = false;
			int j1 = 0;
			boolean flag1 = false;
			synchronized (m_lock) {
				byte[] buf = new byte[148];
				for (int i = 0; i < 256; i++) {
					if (CTab.SnIsIdle(m_alm[i].alm.gprsSn) || m_alm[i].readFlag != 0)
						continue;
					flag1 = false;
					for (j1 = 0; j1 < alarmNum; j1++)
						if (CTab.Equal(alm[j1].alm.gprsSn, 0, m_alm[i].alm.gprsSn, 0, 8)) {
							alm[j1].almNum++;
							alm[j1].readFlag = 0;
							alm[j1].tipFlag = 0;
							if (CTab.CompareByteTime(m_alm[i].alm.createTime,
									alm[j1].alm.createTime)) {
								System.arraycopy(m_alm[i].addr, 0, alm[j1].addr, 0,
										32);
								if (m_alm[i].alm.Get(buf, 0))
									alm[j1].alm.Set(buf, 0);
							}
							flag1 = true;
							break;
						}

					if (!flag1) {
						System.arraycopy(m_alm[i].addr, 0, alm[alarmNum].addr, 0,
								32);
						alm[alarmNum].almNum = 1;
						alm[alarmNum].readFlag = 0;
						alm[alarmNum].tipFlag = 0;
						if (m_alm[i].alm.Get(buf, 0))
							alm[alarmNum].alm.Set(buf, 0);
						alarmNum++;
					}
				}

				// Bubble sort: each pass walks from the end down to i and moves an entry ahead of
				// its predecessor when CompareByteTime ranks its createTime first. Swaps pass
				// through the scratch alm1 by serializing with Get/Set.
				ALM alm1 = new ALM();
				for (int i = 1; i < alarmNum; i++) {
					for (int j2 = alarmNum - 1; j2 >= i; j2--)
						if (CTab.CompareByteTime(alm[j2].alm.createTime,
								alm[j2 - 1].alm.createTime)) {
							alm[j2 - 1].Get(buf, 0);
							alm1.Set(buf, 0);
							alm[j2].Get(buf, 0);
							alm[j2 - 1].Set(buf, 0);
							alm1.Get(buf, 0);
							alm[j2].Set(buf, 0);
						}

				}

				// Second pass over displayed slots (displayFlag non-zero), after sorting, so these
				// entries always follow the unread groups.
				for (int i = 0; i < 256; i++) {
					if (CTab.SnIsIdle(m_alm[i].alm.gprsSn) || m_alm[i].displayFlag == 0)
						continue;
					boolean flag2 = false;
					for (int i1 = 0; i1 < alarmNum; i1++)
						if (CTab.Equal(alm[i1].alm.gprsSn, 0, m_alm[i].alm.gprsSn, 0, 8)) {
							flag2 = true;
							break;
						}

					// A displayed alarm whose collector already has unread entries is not listed
					// twice; its displayFlag is cleared and the change is saved.
					if (flag2) {
						m_alm[i].displayFlag = 0;
						needSave = true;
						continue;
					}
					System.arraycopy(m_alm[i].addr, 0, alm[alarmNum].addr, 0,
							32);
					// almNum 0 marks an entry listed only because it is still displayed, with no
					// unread records behind it.
					alm[alarmNum].almNum = 0;
					alm[alarmNum].readFlag = 0;
					alm[alarmNum].tipFlag = 0;
					if (m_alm[i].alm.Get(buf, 0))
						alm[alarmNum].alm.Set(buf, 0);
					alarmNum++;
				}

				if (needSave)
					m_saveFlag = true;
				return alarmNum;
			}
		}
		//根据采集器序列号，取出该采集器的报警信息，生成报警信息数组
		public int GetGprsAlm(byte[] gprsSn, ALM[] alm){
			// Copies every stored alarm of the collector, as a full 188-byte ALM image with
			// address and flags, in slot order, and returns how many were written.
			int k1 = 0;
			if(gprsSn==null||CTab.SnIsIdle(gprsSn)||alm==null||!Started()){
				return k1;
			}
			synchronized(m_lock){
				byte[] buf = new byte[188];
				for(int i=0;i<256;i++){
					if(!CTab.Equal(m_alm[i].alm.gprsSn, 0, gprsSn, 0, 8)||!m_alm[i].Get(buf, 0))
						continue;
					alm[k1++].Set(buf, 0);
				}

			return k1;
		}
		}
		/**
		 * Marks the collector's unread alarms as read and sets displayFlag 1, so GetNewAlm keeps
		 * listing them with almNum 0 until DisappearAlm, AckAllAlm or new unread alarms for the
		 * same collector clear it.
		 */
		public void AckGprsAlm(byte[] gprsSn){
			if(gprsSn!=null&&!CTab.SnIsIdle(gprsSn)&&Started()){
				boolean needSave = false;
				synchronized(m_lock){
					for(int i=0;i<256;i++){
						if(!CTab.Equal(m_alm[i].alm.gprsSn, 0, gprsSn, 0, 8)||m_alm[i].readFlag!=0)continue;
						m_alm[i].readFlag=1;
						m_alm[i].displayFlag=1;
						needSave = true;
					}

					if(needSave)m_saveFlag = true;
				}
			}
		}
		/**
		 * After this every occupied slot is read and not displayed, so GetNewAlm returns 0 until
		 * new alarms arrive.
		 */
		public void AckAllAlm(){
			if(Started()){
				boolean needSave = false;
				synchronized(m_lock){
					for(int i=0;i<256;i++){
						if(CTab.SnIsIdle(m_alm[i].alm.gprsSn))continue;
						if(m_alm[i].readFlag==0){
							m_alm[i].readFlag=1;
							needSave = true;
						}
						if(m_alm[i].displayFlag!=0){
							m_alm[i].displayFlag=0;
							needSave = true;
						}
					}

					if(needSave)m_saveFlag = true;
				}
			}
		}
		//采集器的报警列表消失
		public void DisappearAlm(byte[] gprsSn){
			// Clears only displayFlag; readFlag and tipFlag stay as they were.
			if(gprsSn!=null&&!CTab.SnIsIdle(gprsSn)&&Started()){
				boolean needSave = false;
				synchronized(m_lock){
					for(int i=0;i<256;i++){
						if(!CTab.Equal(m_alm[i].alm.gprsSn, 0, gprsSn, 0, 8)||m_alm[i].displayFlag==0)continue;
						m_alm[i].displayFlag=0;
						needSave = true;
					}

					if(needSave)m_saveFlag = true;
				}
			}
		}
		//删除采集器的报警，其余报警前移
		public boolean DelAlm(byte[] gprsSn){
			// Compacts the store while deleting: k1 is the next write slot, kept slots move down
			// to k1 and matching slots are cleared. Example: serials A, X, B deleting X: slot 0
			// stays, slot 1 is cleared, B moves to slot 1 and slot 2 is cleared. m_saveFlag is set
			// and true returned even when nothing matched.
			if(gprsSn==null||CTab.SnIsIdle(gprsSn)||!Started())return false;
			int k1 = 0;
			synchronized(m_lock){
				byte[] buf = new byte[188];
				for(int i=0;i<256;i++)
					if(!CTab.Equal(m_alm[i].alm.gprsSn, 0,gprsSn, 0, 8))
					{
						// When k1 equals i the entry is already in place, so the copy and Clr are
						// skipped.
						if(k1!= i && m_alm[i].Get(buf, 0)){
							m_alm[k1].Set(buf, 0);
							m_alm[i].Clr();
						}
						k1++;
					}
					else
					{
						m_alm[i].Clr();
					}

				m_saveFlag = true;

			return true;
		}
	}
	/**
	 * Same grouping and tipping as GetTipAlm, applied to m_heng with a 384-byte record image and
	 * hengNum as the per-collector count.
	 */
	public int GetTipHeng(HENG[] heng){
		int hengNum = 0;
			if(heng==null||!Started()){
				return hengNum;
			}
			boolean needSave = false;
			int j1=0;
			boolean flag1=false;
			synchronized(m_lock){
					byte[] buf = new byte[384];
					for(int i=0;i<256;i++){
						if(CTab.SnIsIdle(m_heng[i].heng.gprsSn)||m_heng[i].tipFlag!=0)continue;
							flag1 = false;
							for(j1=0;j1<hengNum;j1++)
								if(CTab.Equal(heng[j1].heng.gprsSn, 0, m_heng[i].heng.gprsSn, 0, 8)){
									heng[j1].hengNum++;
									heng[j1].readFlag=0;
									heng[j1].tipFlag = 0;
									if(CTab.CompareByteTime(m_heng[i].heng.createTime, heng[j1].heng.createTime)){
										System.arraycopy(m_heng[i].addr, 0, heng[j1].addr, 0, 32);
										if(m_heng[i].heng.Get(buf,0))
											heng[j1].heng.Set(buf,0);
									}
									flag1=true;
									break;
								}
							if(!flag1){
								System.arraycopy(m_heng[i].addr, 0, heng[hengNum].addr, 0, 32);
								heng[hengNum].hengNum=1;
								heng[hengNum].readFlag=0;
								heng[hengNum].tipFlag=0;
								if(m_heng[i].heng.Get(buf,0))
									heng[hengNum].heng.Set(buf,0);
								hengNum++;
							}
							needSave = true;
							m_heng[i].tipFlag=1;
						}

					
					if(needSave)m_saveFlag = true;

				return hengNum;
			}
	}
	/**
	 * Same logic as GetNewAlm on m_heng: unread groups, sorted by CompareByteTime, then displayed
	 * entries with hengNum 0.
	 */
	public int GetNewHeng(HENG[] heng){
		int hengNum = 0;
		if(heng==null||!Started()){
			return hengNum;
		}
		boolean needSave = false;
		int j1=0;
		boolean flag1=false;
		synchronized(m_lock){
				byte[] buf = new byte[384];
				for(int i=0;i<256;i++){
					if(CTab.SnIsIdle(m_heng[i].heng.gprsSn)||m_heng[i].readFlag!=0)continue;
						flag1 = false;
						for(j1=0;j1<hengNum;j1++)
							if(CTab.Equal(heng[j1].heng.gprsSn, 0, m_heng[i].heng.gprsSn, 0, 8)){
								heng[j1].hengNum++;
								heng[j1].readFlag=0;
								heng[j1].tipFlag = 0;
								if(CTab.CompareByteTime(m_heng[i].heng.createTime, heng[j1].heng.createTime)){
									System.arraycopy(m_heng[i].addr, 0, heng[j1].addr, 0, 32);
									if(m_heng[i].heng.Get(buf,0))
										heng[j1].heng.Set(buf,0);
								}
								flag1=true;
								break;
							}
						if(!flag1){
							System.arraycopy(m_heng[i].addr, 0, heng[hengNum].addr, 0, 32);
							heng[hengNum].hengNum=1;
							heng[hengNum].readFlag=0;
							heng[hengNum].tipFlag=0;
							if(m_heng[i].heng.Get(buf,0))
								heng[hengNum].heng.Set(buf,0);
							hengNum++;
						}
					
				}

				HENG heng1 = new HENG();
				for(int i=1;i<hengNum;i++){
					for(int j2=hengNum-1;j2>=i;j2--)
						if(CTab.CompareByteTime(heng[j2].heng.createTime, heng[j2-1].heng.createTime)){
							heng[j2-1].Get(buf,0);
							heng1.Set(buf,0);
							heng[j2].Get(buf,0);
							heng[j2-1].Set(buf,0);
							heng1.Get(buf,0);
							heng[j2].Set(buf,0);
						}

				}

				for(int i=0;i<256;i++){
					if(CTab.SnIsIdle(m_heng[i].heng.gprsSn)||m_heng[i].displayFlag==0)continue;
						boolean flag2 = false;
						for(int i1=0;i1<hengNum;i1++)
							if(CTab.Equal(heng[i1].heng.gprsSn, 0, m_heng[i].heng.gprsSn, 0, 8)){
								flag2=true;
								break;
							}
						if(flag2){
							m_heng[i].displayFlag=0;
							needSave=true;
							continue;
						}
						
						System.arraycopy(m_heng[i].addr, 0, heng[hengNum].addr, 0, 32);
						heng[hengNum].hengNum=0;
						heng[hengNum].readFlag=0;
						heng[hengNum].tipFlag=0;
						if(m_heng[i].heng.Get(buf,0))
							heng[hengNum].heng.Set(buf,0);
						hengNum++;
					
				}

				if(needSave)m_saveFlag = true;

			return hengNum;
		}
	}
	//根据采集器序列号，取出该采集器的恒值报警信息，生成报警信息数组
	public int GetGprsHeng(byte[] gprsSn, HENG[] heng){
		// Full HENG entries are 424-byte images; results fill heng from index 0 in slot order.
		int hengNum = 0;
			if(gprsSn==null||CTab.SnIsIdle(gprsSn)||heng==null||!Started()){
				return hengNum;
			}
			synchronized(m_lock){
					byte[] buf = new byte[424];
					for(int i=0;i<256;i++){
						if(!CTab.Equal(m_heng[i].heng.gprsSn, 0, gprsSn, 0, 8)||!m_heng[i].Get(buf,0))continue;
						heng[hengNum++].Set(buf,0);
					}

				return hengNum;
			}
	}
	/**
	 * Mirrors AckGprsAlm: unread entries become read and displayed.
	 */
	public void AckGprsHeng(byte[] gprsSn){
		if(gprsSn!=null&&!CTab.SnIsIdle(gprsSn)&&Started()){
			boolean needSave = false;
			synchronized(m_lock){
				for(int i=0;i<256;i++){
					if(!CTab.Equal(m_heng[i].heng.gprsSn, 0, gprsSn, 0, 8)||m_heng[i].readFlag!=0)continue;
					m_heng[i].readFlag=1;
					m_heng[i].displayFlag=1;
					needSave = true;
				}

				if(needSave)m_saveFlag = true;
			}
		}
	}
	/**
	 * Mirrors AckAllAlm for m_heng.
	 */
	public void AckAllHeng(){
		if(Started()){
			boolean needSave = false;
			synchronized(m_lock){
				for(int i=0;i<256;i++){
					if(CTab.SnIsIdle(m_heng[i].heng.gprsSn))continue;
					if(m_heng[i].readFlag==0){
						m_heng[i].readFlag=1;
						needSave = true;
					}
					if(m_heng[i].displayFlag!=0){
						m_heng[i].displayFlag=0;
						needSave = true;
					}
				}

				if(needSave)m_saveFlag = true;
			}
		}
	}
	//采集器的报警列表消失
	public void DisappearHeng(byte[] gprsSn){
		// Mirrors DisappearAlm for m_heng.
		if(gprsSn!=null&&!CTab.SnIsIdle(gprsSn)&&Started()){
			boolean needSave = false;
			synchronized(m_lock){
				for(int i=0;i<256;i++){
					if(!CTab.Equal(m_heng[i].heng.gprsSn, 0, gprsSn, 0, 8)||m_heng[i].displayFlag==0)continue;
					m_heng[i].displayFlag=0;
					needSave = true;
				}

				if(needSave)m_saveFlag = true;
				}
		}
	}
	//删除采集器的恒值报警，其余报警前移
	public boolean DelHeng(byte[] gprsSn){
		// Same compaction as DelAlm with 424-byte images; it keeps occupied heng slots packed from
		// slot 0.
		if(gprsSn==null||CTab.SnIsIdle(gprsSn)||!Started())return false;
		int k1 = 0;
		synchronized(m_lock){
			byte[] buf = new byte[424];
			for(int i=0;i<256;i++)
				if(!CTab.Equal(m_heng[i].heng.gprsSn, 0, gprsSn, 0, 8))
				{
					if(k1!= i&&m_heng[i].Get(buf, 0)){
						m_heng[k1].Set(buf, 0);
						m_heng[i].Clr();
					}
					k1++;
				}
				else
				{
					m_heng[i].Clr();
				}

			m_saveFlag = true;

		return true;
	}
}
	/**
	 * Entry point for every server reply. The reply must come from m_serverIp with a non-zero port
	 * and carry at least 32 bytes whose decoded user and password pass UserOk/PassOk; otherwise it
	 * is ignored. After the checks below it completes the pending command, then handles the reply
	 * code.
	 */
	@Override
	public void SelectCmd(byte[] serverIp, int serverPort, int serverCmdCode,
			int cmdErrCode, int cmdFlag, byte[] pack, int packLen){
		if (serverIp == null || CTab.IpIsIdle(serverIp) || serverPort == 0) {
			return;
		}
		if (!CTab.Equal(serverIp, 0, m_serverIp, 0, 4) || pack == null
				|| packLen < 32 || !Started()) {
			return;
		}
		byte[] user = new byte[16];
		byte[] pass = new byte[16];
		CTab.SimpleDecode(pack, 0, user, 0, 16);
		CTab.SimpleDecode(pack, 16, pass, 0, 16);
		if (!UserOk(user, 0) || !PassOk(pass, 0)) {
			return;
		}
		// 0x21FF body: debug user at 32..47, IP at 48..51, port int from 52. This runs before the
		// flag and pending-command checks, so it applies even when those checks later return.
		if(serverCmdCode==0x21FF){
			byte[] sUser = new byte[16];
			byte[] sServerIp = new byte[4];
			
			System.arraycopy(pack, 16+16, sUser, 0, 16);
			System.arraycopy(pack, 16+16+16, sServerIp, 0, 4);
	
			int sServerPort=CTab.BinToInt(pack, 16+16+16+4);
		
			if(UserOk(sUser, 0)&&!CTab.IpIsIdle(sServerIp)&&sServerPort!=0){
				m_debugSwitch=true;
				System.arraycopy(sUser , 0, m_debugUserName, 0, 16);
				System.arraycopy(sServerIp , 0, m_debugServerIp, 0, 4);
				m_debugServerPort=sServerPort;
			}
		}
		// Every reply except login must carry the current m_serverCmdFlag; login is exempt because
		// its body supplies the new flag at offset 32.
		if (serverCmdCode != 0x2001 && cmdFlag != m_serverCmdFlag) {
			return;
		}
		// Also requires a command to be outstanding and the header credentials to equal the ones
		// now in use.
		if (!m_cmdSndOut ||// 是否等待服务器回应命令
				!CTab.Equal(user, 0, m_userName, 0, 16)
				|| !CTab.Equal(pass, 0, m_userPass, 0, 16)) {
			return;
		}
		synchronized (m_lock) {
			// A reply that matches a channel command already sent and not yet answered, with
			// packLen under 131072, is stored whole for GetChanelCmd; any other reply counts as an
			// ordinary command success. Timing: last = now minus m_cmdSndTime, average = total /
			// successes; e.g. 3 successes totalling 600 ms give 200.
			if (m_chanelCmd.cmdCode == serverCmdCode && m_chanelCmd.sndFlag != 0
					&& m_chanelCmd.recFlag == 0 && packLen < 131072) {
				// For a successful 0x2008, the 16 bytes at data offset 32 (the first caller bytes
				// after the encoded header) become the new m_userPass when they pass PassOk.
				if (m_chanelCmd.cmdCode == 0x2008 && cmdErrCode == 0) {
					System.arraycopy(m_chanelCmd.data, 32, pass, 0,
							16);
					if (PassOk(pass, 0))
						System.arraycopy(pass, 0, m_userPass, 0,
								16);
				}
				if (packLen > 0)
					System.arraycopy(pack, 0, m_chanelCmd.rec, 0, packLen);
				m_chanelCmd.recLen = packLen;
				m_chanelCmd.recFlag = 1;
				m_chanelCmd.cmdErrCode = cmdErrCode;
				m_cmdSndOut = false;
				m_errTimes = 0;
				m_debugVar.chanelCmdSucessNum++;
				m_debugVar.lastChanelCmdTime = (int) (System
						.currentTimeMillis() - m_cmdSndTime);
				m_debugVar.chanelCmdTotalTime += m_debugVar.lastChanelCmdTime;
				m_debugVar.averageChanelCmdTime = (int) (m_debugVar.chanelCmdTotalTime / m_debugVar.chanelCmdSucessNum);
			} else {
				m_cmdSndOut = false;
				m_errTimes = 0;
				m_debugVar.cmdSucessNum++;
				m_debugVar.lastCmdTime = (int) (System.currentTimeMillis() - m_cmdSndTime);
				m_debugVar.cmdTotalTime += m_debugVar.lastCmdTime;
				m_debugVar.averageCmdTime = (int) (m_debugVar.cmdTotalTime / m_debugVar.cmdSucessNum);
			}
		}
		// Login result: error 0x81 is stored as 3, any other code as is. On code 0 the body is
		// read at fixed offsets: flag 32, big-user int 36, limit 40, last login 48, versions 56
		// and 58, URLs 60 and 316, logo 572, tip type 924, tip text 925, normal logo 1180, ending
		// at 1532.
		if (serverCmdCode == 0x2001) {
			if (cmdErrCode == 0x81) {
				m_loginResult = 3;
			} else {
				m_loginResult = cmdErrCode;
				if (cmdErrCode == 0) {
					int pos = 32;
					m_serverCmdFlag = CTab.BinToInt(pack, pos);
					pos += 4;
					m_isBigUser = CTab.BinToInt(pack, pos) != 0;
					pos += 4;
					System.arraycopy(pack, pos, m_userLimit, 0, 8);
					pos += 8;
					System.arraycopy(pack, pos, m_lastLoginTime, 0, 8);
					pos += 8;
					m_appVersion = CTab.BinToShort(pack, pos);
					pos += 2;
					m_pcVersion = CTab.BinToShort(pack, pos);
					pos += 2;
					System.arraycopy(pack, pos, m_appUrl, 0, m_appUrl.length);
					pos += 256;
					System.arraycopy(pack, pos, m_pcUrl, 0, m_pcUrl.length);
					pos += 256;
					m_logo.Set(pack, pos);
					pos += 352;
					m_tip_type = pack[pos];
					pos++;
					System.arraycopy(pack, pos, m_tip_content, 0, m_tip_content.length);
					pos += m_tip_content.length;
					m_logo_normal.Set(pack, pos);
					pos += 352;
					m_isLogin = true;
				}
			}
			m_cmdSndOut = false;
			m_errTimes = 0;
		}
		// Collector list: a non-zero int at 32 means full refresh; 84-byte records start at 36, so
		// packLen - 36 must be a non-negative multiple of 84. Example: packLen 204 gives records
		// at 36 and 120. A full refresh clears all 800 slots and refills from slot 0, dropping
		// records past 800; otherwise only slots with a matching serial are overwritten and
		// unknown serials are dropped.
		if (serverCmdCode == 0x2002) {
			boolean refreshAll = false;
			if (CTab.BinToInt(pack, 32) != 0)
				refreshAll = true;
			int infoSize = packLen - 16 - 16
					- 4;
			if (infoSize < 0 || infoSize % 84 != 0) {
				return;
			}
			synchronized (m_lock) {
				if (refreshAll) {
					for (int i1 = 0; i1 < 800; i1++)
						m_gprsBaseInfo[i1].Clr();

					for (int i1 = 0; i1 < infoSize / 84 && i1 < m_gprsBaseInfo.length; i1++)
						m_gprsBaseInfo[i1].Set(pack, 36 + i1 * 84);

				} else {
					GPRS_BASE_INFO gprsBaseInfo = new GPRS_BASE_INFO();
					for (int i = 0; i < infoSize / 84; i++) {
						gprsBaseInfo.Set(pack, 36 + i * 84);

						for (int j1 = 0; j1 < 800; j1++)
							if (!CTab.SnIsIdle(m_gprsBaseInfo[j1].gprsSn) && CTab
									.Equal(m_gprsBaseInfo[j1].gprsSn, 0, gprsBaseInfo.gprsSn,
											0, 8)) {
								m_gprsBaseInfo[j1].Set(pack, 36 + i * 84);
								break;
							}

					}

				}
			}
			m_gprsInfoOk = true;
			m_cmdSndOut = false;
			m_errTimes = 0;
		}
		// User list is applied only for a big user, using 72-byte records from offset 36 and
		// matching names with Strcmp; the refresh rules match the collector list.
		if (serverCmdCode == 0x2004) {
			if (IsBigUser()) {
				boolean refreshAll = false;
				if (CTab.BinToInt(pack, 32) != 0)
					refreshAll = true;
				int infoSize = packLen - 16 - 16
						- 4;
				if (infoSize < 0 || infoSize % 72 != 0) {
					return;
				}
				synchronized (m_lock) {
					if (refreshAll) {
						for (int i1 = 0; i1 < 800; i1++)
							m_userBaseInfo[i1].Clr();

						for (int i1 = 0; i1 < infoSize / 72 && i1 < m_userBaseInfo.length; i1++)
							m_userBaseInfo[i1]
									.Set(pack, 36 + i1 * 72);

					} else {
						USER_BASE_INFO userBaseInfo = new USER_BASE_INFO();
						for (int i = 0; i < infoSize / 72; i++) {
							userBaseInfo.Set(pack, 36 + i * 72);
							for (int j1 = 0; j1 < 800; j1++)
								if (UserOk(m_userBaseInfo[j1].userName, 0)
										&& CTab.Strcmp(
												m_userBaseInfo[j1].userName, 0,
												userBaseInfo.userName, 0,
												16)) {
									m_userBaseInfo[j1].Set(pack, 36 + i
											* 72);
									break;
								}
						}


					}
				}
				m_userInfoOk = true;
				m_cmdSndOut = false;
				m_errTimes = 0;
			}
		}
		// 获取报警
		if (serverCmdCode == 0x2101) {
			// Alarm push: 20-byte records follow the 32-byte header, so packLen - 32 must be a
			// positive multiple of 20. Each record is compared with stored alarms, and the scan
			// stops at the first idle slot; the inserts here and DelAlm's compaction keep occupied
			// slots packed from slot 0.
			int infoSize = packLen - 16 - 16;
			if (infoSize <= 0 || infoSize % 20 != 0) {
				return;
			}
				synchronized (m_lock) {
					int addrNum = infoSize / 20;
					GPRS_BASE_INFO gprsBaseInfo = new GPRS_BASE_INFO();
					byte[] buf = new byte[188];
					for (int i = 0; i < addrNum; i++) {
						int j1 = -1;
						boolean flag1 = false;
						int k1;
						for (int k2 = 0; k2 < 256; k2++) {
							// An idle slot ends the scan and becomes the insert position; before
							// it, a stored alarm whose first 20 image bytes equal the incoming
							// record marks a duplicate that is skipped.
							if (j1 == -1 && CTab.SnIsIdle(m_alm[k2].alm.gprsSn)) {
								j1 = k2;
								break;
							}
							m_alm[k2].alm.Get(buf, 0);
							if (CTab.Equal(buf, 0, pack, i * 20 + 32, 20)) {
								flag1 = true;
								break;
							}
						}

						if (flag1)continue;
						// Store full: slots 64..255 move down to 0..191, slots 192..255 are
						// cleared and the new alarm goes to 192, so the next inserts land at 193
						// onward.
						if(j1 == -1){
							//报警已满，丢弃最早的64条
							k1 = 64;
							for (int l2 = 0; l2 < 256-k1; l2++) {
								m_alm[l2+k1].Get(buf, 0);
								m_alm[l2].Set(buf, 0);
							}

							for (int l3 = 0; l3 < k1; l3++)
								m_alm[l3 + 256-k1].Clr();

							m_alm[256-k1].alm.Set(pack, i * 20 + 32);
							// The alarm's address is taken from the collector cache by serial; if
							// the collector is unknown the address stays cleared.
							if (GprsBaseInfo(m_alm[256-k1].alm.gprsSn, gprsBaseInfo))
								System.arraycopy(gprsBaseInfo.addr, 0, m_alm[256-k1].addr, 0, 32);
							m_saveFlag = true;
						}else{
							m_alm[j1].Clr();
							m_alm[j1].alm.Set(pack, i * 20 + 32);
							if (GprsBaseInfo(m_alm[j1].alm.gprsSn, gprsBaseInfo))
								System.arraycopy(gprsBaseInfo.addr, 0, m_alm[j1].addr, 0, 32);
							m_saveFlag = true;
						}
					}

					//确认收到报警的ID
						if (addrNum > 0) {
							m_serverCmdFlag++;
							int len = CreateCmd(buf, 0x2105, 0, m_serverCmdFlag, pack, 16 + 16);
							if (len > 0)
								WriteCmd(m_serverIp, mServerPort, buf, len);
						}

				}
				m_cmdSndOut = false;
				m_errTimes = 0;
		

		}
		// 获取恒值报警
		if (serverCmdCode == 0x2102) {
			// Constant-value alarm push follows the same scheme with 256-byte records, 424-byte
			// slot images and a 0x2106 acknowledgement.
			int infoSize = packLen - 16 - 16;
			if (infoSize <= 0 || infoSize % 256 != 0) {
				return;
			}
			synchronized (m_lock) {
				int addrNum = infoSize / 256;
				GPRS_BASE_INFO gprsBaseInfo = new GPRS_BASE_INFO();
				byte[] buf = new byte[424];
				for (int i = 0; i < addrNum; i++) {
					int j1 = -1;
					boolean flag1 = false;
					int k1;
					for (int k2 = 0; k2 < 256; k2++) {
						if (j1 == -1 && CTab.SnIsIdle(m_heng[k2].heng.gprsSn)) {
							j1 = k2;
							break;
						}
						m_heng[k2].heng.Get(buf, 0);
						if (CTab.Equal(buf, 0, pack, i * 256 + 32, 256)) {
							flag1 = true;
							break;
						}
					}

					if (flag1)continue;
					if(j1 == -1){
						//报警已满，丢弃最早的64条
						k1 = 64;
						for (int l2 = 0; l2 < 256-k1; l2++) {
							m_heng[l2+k1].Get(buf, 0);
							m_heng[l2].Set(buf, 0);
						}

						for (int l3 = 0; l3 < k1; l3++)
							m_heng[l3 + 256-k1].Clr();

						m_heng[256-k1].heng.Set(pack, i * 256 + 32);
						if (GprsBaseInfo(m_heng[256-k1].heng.gprsSn, gprsBaseInfo))
							System.arraycopy(gprsBaseInfo.addr, 0, m_heng[256-k1].addr, 0, 32);
						m_saveFlag = true;
					}else{
						m_heng[j1].Clr();
						m_heng[j1].heng.Set(pack, i * 256 + 32);
						if (GprsBaseInfo(m_heng[j1].heng.gprsSn, gprsBaseInfo))
							System.arraycopy(gprsBaseInfo.addr, 0, m_heng[j1].addr, 0, 32);
						m_saveFlag = true;
					}
				}

				//确认收到报警的ID
			
					if (addrNum > 0) {
						m_serverCmdFlag++;
						int len = CreateCmd(buf, 0x2106, 0, m_serverCmdFlag, pack, 16 + 16);
						if (len > 0)
							WriteCmd(m_serverIp, mServerPort, buf, len );
					}

			}
			m_cmdSndOut = false;
			m_errTimes = 0;
		
		}
	}
	
	/**
	 * Validates a D39 frame: a 2-byte length that excludes itself, so total = field + 2, with a
	 * minimum of 7 bytes and a non-zero command code at byte 3. sum8 is the byte-wise sum mod 256
	 * of all bytes before the last two, and sum_xor is their XOR; both must match the trailing
	 * bytes.
	 */
	public boolean IsD39Cmd(byte[] cmd,int cmdLen){
		//2字节 命令长度，不含这2字节
		//1字节 保留
		//1字节 命令代号
		//N字节 数据区 
		//sum8 
		//sum_xor sum8之前相异或 
		if(cmd==null)return false;
		int minCmdSize = 7;
		if(cmdLen<minCmdSize)return false;
		byte sum8=0;
		byte sum_xor=0;
		// Little-endian length: cmd[0]=5, cmd[1]=0 gives 5 + 2 = 7, the size of a frame with no
		// data.
		int cmdSize=CTab.ByteToUint8(cmd[0])+CTab.ByteToUint8(cmd[1])*256+2;//2字节长度，加上长度字节本身
		if(cmdSize!=cmdLen)return false;
		if(cmd[3]==0)return false;// 命令代号为0的命令不做处理，直接丢弃
		for(int i=0;i<cmdLen-2;i++){
			sum8=(byte) (CTab.ByteToUint8(sum8)+CTab.ByteToUint8(cmd[i]));
			sum_xor=(byte) (sum_xor^cmd[i]);
		}
		if(sum8!=cmd[cmdLen-2]||sum_xor!=cmd[cmdLen-1])return false;
		return true;
	}
	/**
	 * Builds a D39 frame: the length field 5+bufLen counts reserved, code, pipe id, data and both
	 * checksums (1+1+1+bufLen+2). Returns 7+bufLen; bufLen is capped at 1008, so cmd needs up to
	 * 1015 bytes.
	 */
	public int CreateD39Cmd(byte[] cmd,byte cmdCode,byte pipeId,byte[] buf,int bufLen){
		//2字节 命令长度，不含这2字节
		//1字节 固定为0
		//1字节 命令代号
		//1字节 功能码
		//N字节 数据区 
		//sum8 
		//sum_xor sum8之前相异或 
		if(cmd==null)return 0;
		if(bufLen>1008)return 0;
		if(bufLen>0&&buf==null)return 0;
		byte sum8=0;
		byte sum_xor=0;
		CTab.ShortToBin(cmd, 0, (short)(5+bufLen));//固定值5
		cmd[2]=0;
		cmd[3]=cmdCode;
		cmd[4]=pipeId;
		if(bufLen>0){
		System.arraycopy(buf,0,cmd,5,bufLen);
		}
		// Checksums cover bytes 0 through 4+bufLen, the same range IsD39Cmd checks.
		for(int i=0;i<5+bufLen;i++){
		sum8=(byte) (CTab.ByteToUint8(sum8)+CTab.ByteToUint8(cmd[i]));
		sum_xor=(byte) (sum_xor^cmd[i]);
		}
		cmd[5+bufLen]=sum8;
		cmd[5+bufLen+1]=sum_xor;
		return 5+bufLen+2;
	}

	/**
	 * Serializes connection, login, channel-command and counter state into a fixed layout from
	 * startPos and returns the bytes written: 143, ending with the collector, user, alarm and heng
	 * counts at offsets 135, 137, 139 and 141. info must hold startPos + 143 bytes.
	 */
	public int DebugInfo(byte[] info, int startPos){
		if(info==null||startPos<0)return 0;
		int m1 = startPos;
		info[m1++]=(byte) (m_cmdSndOut?1:0);// 标记 等待返回数据
		info[m1++]=(byte) (m_isLogin?1:0);//登录
		// Bytes 2 and 3 are skipped and keep whatever the caller's array held.
		m1+=2;
		// Millisecond timestamps are stored as whole seconds cast to int.
		CTab.IntToBin(info, m1, (int)(m_cmdSndTime/1000));
		m1+=4;
		System.arraycopy(m_serverIp, 0, info, m1, 4);
		m1+=4;
		System.arraycopy(m_userName, 0, info, m1, 16);
		m1+=16;
		System.arraycopy(m_userPass, 0, info, m1, 16);
		m1+=16;
		info[m1++]=(byte)m_loginResult;
		info[m1++]=(byte) (m_isBigUser?1:0);//超大用户
		info[m1++]=(byte) (m_gprsInfoOk?1:0);// gprsinfo推送完毕
		info[m1++]=(byte) (m_userInfoOk?1:0);// userbaseinfo推送完毕
		info[m1++]=(byte) (m_isSleep?1:0);// 程序休眠
		info[m1++]=(byte) (m_hengPermit?1:0);// 开通恒值报警
		info[m1++]=(byte) (m_almPermit?1:0);// 开通超限报警
		CTab.IntToBin(info, m1, m_serverCmdFlag);// 服务器命令标记
		m1+=4;
		CTab.IntToBin(info, m1, (int)(m_lastReadCmdTime/1000));
		m1+=4;
		CTab.ShortToBin(info,m1,(short)m_readCmdType);
		m1+=2;
		CTab.ShortToBin(info,m1,(short)m_errTimes);
		m1+=2;
		System.arraycopy(m_userLimit, 0, info, m1, 8);
		m1+=8;
		System.arraycopy(m_lastLoginTime, 0, info, m1, 8);
		m1+=8;// 最后登录时间
		CTab.ShortToBin(info,m1,(short)m_chanelCmd.cmdCode);
		m1+=2;
		CTab.ShortToBin(info,m1,(short)m_chanelCmd.cmdErrCode);
		m1+=2;
		CTab.IntToBin(info, m1, m_chanelCmd.dataLen);// 命令有效数据长度
		m1+=4;
		CTab.IntToBin(info, m1, m_chanelCmd.sndFlag);// 服务器命令发送标记
		m1+=4;
		CTab.IntToBin(info, m1, m_chanelCmd.recLen);// 接收数据
		m1+=4;
		CTab.IntToBin(info, m1, m_chanelCmd.recFlag);// 服务器返回命令标记
		m1+=4;
		
		CTab.IntToBin(info, m1, m_debugVar.cmdOverTimeNum);// 命令超时统计
		m1+=4;
		CTab.IntToBin(info, m1, m_debugVar.chanelCmdOverTimeNum);
		m1+=4;
		CTab.IntToBin(info, m1, m_debugVar.cmdSucessNum);// 命令成功统计
		m1+=4;
		CTab.IntToBin(info, m1, m_debugVar.chanelCmdSucessNum);
		m1+=4;
		CTab.IntToBin(info, m1, m_debugVar.disConnectTimes);// 掉线统计
		m1+=4;
		
		CTab.IntToBin(info, m1, m_recBytes);
		m1+=4;
		CTab.IntToBin(info, m1, m_sndBytes);
		m1+=4;
		CTab.IntToBin(info, m1, m_recPackageNum);
		m1+=4;
		CTab.IntToBin(info, m1, m_sndPackageNum);
		m1+=4;
		// These two counts take m_lock inside their own methods; the alarm and heng counts below
		// scan the stores directly.
		CTab.ShortToBin(info, m1, (short)GprsBaseInfoNum());
		m1+=2;
		CTab.ShortToBin(info, m1, (short)UserBaseInfoNum());
		m1+=2;
		
		int almNum = 0;
		int hengNum = 0;
		for(int i=0;i<256;i++)
			if(!CTab.SnIsIdle(m_alm[i].alm.gprsSn))almNum++;

		for(int i=0;i<256;i++)
			if(!CTab.SnIsIdle(m_heng[i].heng.gprsSn))hengNum++;

		CTab.ShortToBin(info, m1, (short)almNum);
		m1+=2;
		CTab.ShortToBin(info, m1, (short)hengNum);
		m1+=2;
		return m1-startPos;
	}
}
