/*
 * Downloads one picture over a `CActiveConnect` link, driven tick by tick through `MsTimer`.
 * `SndCmd` sends at most one command at a time: first an init command (code 1), then read commands
 * (code 4) that fetch the picture in 4096-byte chunks at the current offset, then a check command
 * (code 5) carrying the total length and a CRC32. `SelectCmd` handles each reply and advances the
 * shared state. A matching check reply saves the buffer to a file. A lost connection, a reply
 * slower than 3 s or a run over 60 s sets the fail flag.
 */
package keli.sensor.client.app;

import java.util.Arrays;
import java.util.Locale;

public class CPicConnect extends CActiveConnect {
	private byte[] m_sn=new byte[8];
	private int m_id=0;
	private int m_index=0;
	private byte[] m_tail=new byte[16];
	private long m_startTime=0;
	private boolean m_initFlag=false;
	/**
	 * True while a command awaits its reply; no new command is sent until `SelectCmd` clears it or
	 * 3 s pass.
	 */
	private boolean m_cmdSndOut=false;
	private long m_cmdSndTime=0;
	/**
	 * Sequence number taken from the init reply and raised before each read or check; replies to
	 * those are accepted only when their flag equals it.
	 */
	private int m_cmdFlag=0;
	private boolean m_failFlag=false;
	private boolean m_sucessFlag=false;
	/**
	 * Grows as chunks arrive; `m_picDataLen` is the total size reported by the peer and
	 * `m_picDataPos` the count of bytes received so far.
	 */
	private byte[] m_picData=null;
	private int m_picDataLen=0;
	private int m_picDataPos=0;
	private String m_path="";
	
	private static final int PIC_OVER_TIME=60000;
	
	@Override
	public void Terminate()
	{
		super.Terminate();
		CTab.ClrBytes(m_sn,8);
		m_id=0;
		m_index=0;
		CTab.ClrBytes(m_tail,16);
		m_startTime=0;
		m_initFlag=false;
		m_cmdSndOut=false;
		m_cmdSndTime=0;
		m_cmdFlag=0;
		m_failFlag=false;
		m_sucessFlag=false;
		m_picData=null;
		m_picDataLen=0;
		m_picDataPos=0;
		m_path="";
	}
	
	/**
	 * Copies exactly 8 bytes of `sn` and 16 of `tail`, and reads four bytes of `remoteIp` as a
	 * dotted address. A null tail, or one whose first byte is 0, becomes "jpg".
	 */
	public boolean Begin
	(
		byte[] remoteIp,
		int remotePort,
		byte[] sn,
		int id,
		int index,
		byte[] tail,
		String path
	)
	{
		if(Started()) return false;
		if(remoteIp==null) return false;
		if(remotePort==0) return false;
		if(sn==null) return false;
		if(path==null) return false;
		System.arraycopy(sn,0,m_sn,0,8);
		m_id=id;
		m_index=index;
		if(tail==null)
		{
			System.arraycopy("jpg".getBytes(),0,m_tail,0,"jpg".getBytes().length);
		}else{
			System.arraycopy(tail,0,m_tail,0,16);
		}
		if(m_tail[0]==0)
		{
			System.arraycopy("jpg".getBytes(),0,m_tail,0,"jpg".getBytes().length);
		}
		m_path=path;
		String ip_str=String.format
		(
			Locale.getDefault(),
			"%d.%d.%d.%d",
			CTab.ByteToUint8(remoteIp[0]),
			CTab.ByteToUint8(remoteIp[1]),
			CTab.ByteToUint8(remoteIp[2]),
			CTab.ByteToUint8(remoteIp[3])
		);
		if(!super.Begin(ip_str,remotePort,false))
		{
			Terminate();
			return false;
		}
		m_startTime=System.currentTimeMillis();
		return true;
	}
	
	@Override
	public void MsTimer()
	{
		if(!Started()) return;
		RecData();
		if(!Connected()) m_failFlag=true;
		if(Fail()) return;
		if(Sucess()) return;
		long time=System.currentTimeMillis();
		if(!Sucess())
		{
			if(time-m_startTime>PIC_OVER_TIME) m_failFlag=true;
			if(time-m_startTime>5000&&!Connected()) m_failFlag=true;
		}
		if(Fail()) return;
		if(Sucess()) return;
		SndCmd();
	}
	
	private void SndCmd()
	{
		if(!Started()) return;
		if(!Connected()) return;
		long time=System.currentTimeMillis();
		if(m_cmdSndOut)
		{
			if(time-m_cmdSndTime>3000)
			{
				m_failFlag=true;
				m_cmdSndOut=false;
			}
		}else{
			// Short-circuit order sends at most one command per tick; the guards make init, read
			// and check follow one another.
			if
			(
				SndInitCmd()||
				SndReadDataCmd()||
				SndCheckCmd()
			)
			{
				m_cmdSndOut=true;
				m_cmdSndTime=time;
			}
		}
	}
	
	private boolean SndInitCmd()
	{
		if(!Started()) return false;
		if(m_initFlag) return false;
		byte[] cmdData=new byte[1024/8];
		CTab.ClrBytes(cmdData,1024/8);
		System.arraycopy(m_sn,0,cmdData,0,8);
		CTab.IntToBin(cmdData,8,m_id);
		CTab.IntToBin(cmdData,8+4,m_index);
		return CmdRtn
		(
			1,
			0,
			0x01,
			cmdData,
			32
		);
	}
	
	private boolean SndReadDataCmd()
	{
		if(!Started()) return false;
		if(!m_initFlag) return false;
		// With length and offset both 0 the first chunk is still requested; reading stops once the
		// offset reaches a known length.
		if(m_picDataLen!=0&&m_picDataPos!=0&&m_picDataPos>=m_picDataLen) return false;
		byte[] cmdData=new byte[2048/8];
		CTab.ClrBytes(cmdData,2048/8);
		System.arraycopy(m_sn,0,cmdData,0,8);
		CTab.IntToBin(cmdData,8,m_id);
		CTab.IntToBin(cmdData,8+4,m_index);
		CTab.IntToBin(cmdData,8+4+4,m_picDataPos);
		CTab.IntToBin(cmdData,8+4+4+4,4096);
		return CmdRtn
		(
			4,
			0,
			++m_cmdFlag,
			cmdData,
			8+4+4+4+4
		);
	}
	
	private boolean SndCheckCmd()
	{
		if(!Started()) return false;
		if(!m_initFlag) return false;
		if(m_picDataLen!=0&&m_picDataPos!=0&&m_picDataPos>=m_picDataLen&&m_picData!=null)
		{
			byte[] cmdData=new byte[2048/8];
			CTab.ClrBytes(cmdData,2048/8);
			System.arraycopy(m_sn,0,cmdData,0,8);
			CTab.IntToBin(cmdData,8,m_id);
			CTab.IntToBin(cmdData,8+4,m_index);
			CTab.IntToBin(cmdData,8+4+4,m_picDataLen);
			int crc32=CTab.CRC32(m_picData,0,m_picDataLen);
			CTab.IntToBin(cmdData,8+4+4+4,crc32);
			return CmdRtn
			(
				5,
				0,
				++m_cmdFlag,
				cmdData,
				8+4+4+4+4
			);
		}
		return false;
	}
	
	@Override
	public void SelectCmd
	(
		int cmdCode,
		int cmdStat,
		int cmdFlag,
		byte[] cmdData,
		int cmdLen
	)
	{
		if(!Started()) return;
		if(cmdData==null) return;
		if(cmdLen<8) return;
		if(!CTab.Equal(m_sn,0,cmdData,0,8)) return;
		if(cmdCode==1)
		{
			m_cmdSndOut=false;
			// The init reply's bytes 8..11 seed the sequence number.
			m_cmdFlag=CTab.BinToInt(cmdData,8);
			m_initFlag=true;
		}else if(cmdFlag==m_cmdFlag){
			if(cmdCode==4)
			{
				if(m_id!=CTab.BinToInt(cmdData,8)) return;
				if(m_index!=CTab.BinToInt(cmdData,8+4)) return;
				if(m_picDataPos!=CTab.BinToInt(cmdData,8+4+4)) return;
				// Reply layout: sn 8, id 4, index 4, offset 4, a 4-byte field, total length 4,
				// then data from byte 28. A reply of 28 bytes or fewer leaves the command
				// outstanding, so it times out.
				if(cmdLen>8+4+4+4+4+4)
				{
					int picDataLen=CTab.BinToInt(cmdData,8+4+4+4+4);
					int dataLen=cmdLen-8-4-4-4-4-4;
					if
					(
						cmdLen>cmdData.length||
						picDataLen<0||
						picDataLen>Integer.MAX_VALUE-4096*2||
						(m_picData!=null&&picDataLen!=m_picDataLen)||
						dataLen>picDataLen+4096*2-m_picDataPos
					)
					{
						m_failFlag=true;
						m_cmdSndOut=false;
						return;
					}
					m_picDataLen=picDataLen;
					int need=m_picDataPos+dataLen;
					if(m_picData==null||need>m_picData.length)
					{
						// Buffer starts at 8192 bytes and doubles, is at least `need`, and is
						// capped at total+8192. With total 20000 and pos 16384, need 20480 becomes
						// 32768, capped to 28192.
						long size=m_picData==null?4096*2:(long)m_picData.length*2;
						size=Math.max(size,need);
						size=Math.min(size,(long)m_picDataLen+4096*2);
						m_picData=m_picData==null?new byte[(int)size]:Arrays.copyOf(m_picData,(int)size);
					}
					System.arraycopy
					(
						cmdData,
						8+4+4+4+4+4,
						m_picData,
						m_picDataPos,
						cmdLen-8-4-4-4-4-4
					);
					m_picDataPos+=cmdLen-8-4-4-4-4-4;
					m_cmdSndOut=false;
				}
			}
			if(cmdCode==5)
			{
				if(m_id!=CTab.BinToInt(cmdData,8)) return;
				if(m_index!=CTab.BinToInt(cmdData,8+4)) return;
				if(m_picDataLen!=CTab.BinToInt(cmdData,8+4+4)) return;
				// `trim` drops the trailing zero padding of the 16-byte tail.
				String strTail=new String(m_tail).trim();
				// 16 hex digits of sn, id as unsigned, index and extension, appended directly to
				// `m_path`.
				String fileTail=String.format
				(
					Locale.getDefault(),
					"%02X%02X%02X%02X%02X%02X%02X%02X_%d_%d.%s",
					CTab.ByteToUint8(m_sn[0]),
					CTab.ByteToUint8(m_sn[1]),
					CTab.ByteToUint8(m_sn[2]),
					CTab.ByteToUint8(m_sn[3]),
					CTab.ByteToUint8(m_sn[4]),
					CTab.ByteToUint8(m_sn[5]),
					CTab.ByteToUint8(m_sn[6]),
					CTab.ByteToUint8(m_sn[7]),
					CTab.IntToUint32(m_id),
					m_index,
					strTail
				);
				String fileName=m_path+fileTail;
				if(CTab.SaveToFile(fileName,m_picData,0,m_picDataLen))
				{
					m_sucessFlag=true;
				}else{
					m_failFlag=true;
				}
				m_cmdSndOut=false;
			}
		}
	}
	
	public boolean Fail()
	{
		return m_failFlag;
	}
	
	public boolean Sucess()
	{
		return m_sucessFlag;
	}
	
	public String DebugInfo()
	{
		String info="";
		info+=String.format
		(
			Locale.getDefault(),
			"%d %d",
			m_failFlag?1:0,
			m_sucessFlag?1:0
		);
		return info;
	}
}
