/*
 * Buffers sensor records in memory, appends them from time to time to a pair of per-day files, and
 * answers time-range queries by scanning those files one day at a time. Begin allocates a fixed
 * set of slots and starts the 50 ms base-class timer. DataIn fills slots under m_hisLock, and
 * MsTimer calls SaveHisData once the save interval has passed. SaveHisData copies the slots out
 * under the lock, writes the files outside it, then compacts the slots. The .key file holds fixed
 * 24-byte index records, and the .his file holds each record's bytes followed by a 4-byte copy of
 * its offset. Saving, adding and querying do nothing until Begin succeeds, and Terminate flushes
 * pending records before stopping.
 */
package keli.sensor.client.app;

import android.text.format.Time;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Locale;

public class CHisData extends CMsTimer {
	
	/**
	 * Each index record is written and read at fixed offsets: sn at 0, filePos at 8, saveTime at
	 * 12, dataLen at 20.
	 */
	public static final int HIS_KEY_SIZE = 24;		// sn[8] + filePos[4] + saveTime[8] + dataLen[4]
	
	/**
	 * Slot arrays of length m_hisMax; slots 0..m_hisPos-1 hold records not yet written, and
	 * SaveHisData swaps slot objects rather than reallocating them.
	 */
	private HIS_KEY [] m_hisKey = null;
	private HIS_DATA [] m_hisData = null;		// 历史数据缓存区
	private Object m_hisLock = new Object();	// historyKey 临界区
	private boolean m_hisSaveFlag = false;		// 历史数据缓存区是否有数据待保存的标记
	private int m_hisPos = 0;					// 历史数据缓存区游标
	private int m_saveInterval = 0;				// 保存间隔
	private int m_hisMax = 0;					// 历史数据缓存区容量（多少组）
	private int m_hisBufSize = 0;				// 历史数据缓存区每组容量（多少字节）
	private String m_dirPath = "";				// 历史数据的保存路径
	private long m_timer = 0;					// 定时保存定时器

	public int m_saveSucessTimes = 0;		// 历史数据保存成功次数
	public int m_saveTimes = 0;				// 历史数据保存尝试次数
	public int m_readSucessTimes = 0;		// 历史数据读取成功次数
	public int m_readTimes = 0;				// 历史数据读取尝试次数
	public int m_catchTimes = 0;			// 历史数据读取中发生异常次数
	
	/**
	 * Flushes pending records before super.Terminate, because SaveHisData returns false once
	 * Started() is false; then drops the slot arrays and resets every setting and counter so Begin
	 * can run again.
	 */
	public void Terminate() {
		if(m_hisSaveFlag && m_hisPos > 0)
			SaveHisData();
		super.Terminate();
		synchronized(m_hisLock) {
			if(m_hisKey != null) {
				for(int i = 0; i < m_hisMax; i++) {
					if(m_hisKey[i] != null) {
						m_hisKey[i] = null;
					}
				}
				m_hisKey = null;
			}
			if(m_hisData != null) {
				for(int i = 0; i < m_hisMax; i++) {
					if(m_hisData[i] != null) {
						if(m_hisData[i].hisData != null)
							m_hisData[i].hisData = null;
					}
					m_hisData[i] = null;
				}
				m_hisData = null;
			}
			m_hisSaveFlag = false;	// 历史数据缓存区是否有数据待保存的标记
			m_hisPos = 0;			// 历史数据缓存区游标
			m_saveInterval = 0;		// 保存间隔
			m_hisMax = 0;			// 历史数据缓存区容量（多少组）
			m_hisBufSize = 0;		// 历史数据缓存区每组容量（多少字节）
			m_dirPath = "";			// 历史数据的保存路径
			m_timer = 0;			
			m_saveSucessTimes = 0;
			m_saveTimes = 0;
			m_readSucessTimes = 0;
			m_readTimes = 0;
			m_catchTimes = 0;
		}
	}
	
	public boolean Begin(String dirPath, int saveInterval, int hisMax, int hisBufSize) {		
		// dirPath must be 1 to 511 characters long, and every size and the interval must be
		// positive.
		if(dirPath == null || dirPath.length() <= 0 || dirPath.length() >= 512 || saveInterval <= 0 || hisMax <= 0 || hisBufSize <= 0)
			return false;
		if(Started())
			return false;
		
		// 储存参数
		m_dirPath = dirPath;
		m_saveInterval = saveInterval;
		m_hisMax = hisMax;
		m_hisBufSize = hisBufSize;
		
		// 历史数据的保存路径
		File file = new File(m_dirPath);
		// File names are appended to m_dirPath with no separator, so the path needs a trailing
		// separator for the files to land inside this directory.
		if(!file.exists())
			file.mkdirs();
		if(!file.exists()) {
			Terminate();
			return false;
		}

		// 分配
		synchronized(m_hisLock) {
			m_hisKey= new HIS_KEY [m_hisMax];
			for(int i = 0; i < m_hisMax; i++) {
				m_hisKey[i] = new HIS_KEY();
			}
			m_hisData= new HIS_DATA [m_hisMax];
			for(int i = 0; i < m_hisMax; i++) {
				m_hisData[i] = new HIS_DATA();
				// Each slot buffer holds up to m_hisBufSize bytes of record data; DataIn rejects
				// anything longer.
				m_hisData[i].hisData = new byte [m_hisBufSize + 128];
			}
		}
		
		if(m_hisKey == null || m_hisData == null) {
			Terminate();
			return false;
		}
		
		// 启动定时器
		if(!super.Begin(50)) {
			// A failed timer start also undoes the stored settings and allocations.
			Terminate();
			return false;
		}
		
		return true;
	}
	
	// 50毫秒周期调用
	public void MsTimer() {
		// m_timer starts at 0, so the first tick qualifies; after that, with saveInterval 1000, a
		// save is tried on the first 50 ms tick more than 1000 ms after the previous check,
		// whether or not anything was saved then.
		if(System.currentTimeMillis() - m_timer > m_saveInterval) {
			if(m_hisSaveFlag && m_hisPos > 0) {
				m_saveTimes++;
				if(SaveHisData()) {
					m_saveSucessTimes++;
					// Stays true if DataIn added records while the files were being written.
					m_hisSaveFlag = m_hisPos > 0;
				}
			}
			m_timer = System.currentTimeMillis();
		}
	}
	
	/**
	 * Returns true only when both files grew by exactly the bytes written; on failure the buffered
	 * records stay in their slots for the next attempt.
	 */
	public boolean SaveHisData() {
		if(!Started())
			return false;
		if(m_dirPath.length() == 0 || m_hisPos <= 0)
			return false;
		
		boolean ret = false;
		// 历史数据保存，双文件，一个放键值，一个放数据
		Calendar cal = Calendar.getInstance(); // 默认创建当前时间的日历对象
		// Calendar.MONTH and Time.month are both zero-based, so this method and DataGet build the
		// same name for a given day.
		String hisKeyPath = m_dirPath + String.format(Locale.getDefault(), "%d%02d%02d.key", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		String hisDataPath = m_dirPath + String.format(Locale.getDefault(), "%d%02d%02d.his", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		RandomAccessFile fHisKey = null, fHisData = null;
		try {
			fHisKey = new RandomAccessFile(hisKeyPath, "rw");
		} catch (FileNotFoundException e) {
			return false;
		}
		try {
			fHisData = new RandomAccessFile(hisDataPath, "rw");
		} catch (FileNotFoundException e) {
			try {
				fHisKey.close();
			} catch (IOException e2) {
			}
			return false;
		}
		try {
			int fHisKeyLen = (int)fHisKey.length();				// 键值文件当前长度
			int fHisDataLen = (int)fHisData.length();			// 数据文件当前长度
			// A partial trailing index record is cut off, e.g. a 50-byte key file becomes 48
			// bytes, so new records start on a 24-byte boundary.
			if(fHisKeyLen % HIS_KEY_SIZE != 0) {
				fHisKeyLen = fHisKeyLen / HIS_KEY_SIZE * HIS_KEY_SIZE;
				fHisKey.setLength(fHisKeyLen);					// 键值文件截短
			}
			// skipBytes moves each file pointer to the end so the writes below append; any
			// mismatch returns false before any record is written.
			if(fHisKeyLen != fHisKey.length() || fHisKey.skipBytes(fHisKeyLen) != fHisKeyLen || fHisData.skipBytes(fHisDataLen) != fHisDataLen)
				return false;
			byte [] hisData = null;								// 数据缓存区
			byte [] keyBuf = null;								// 键值缓存区
			int hisDataLen = 0;									// 数据缓存区长度
			int keyBufLen = 0;									// 键值缓存区长度
			int savedNum = 0;
			// Records are snapshotted under the lock, but the file writes happen outside it so
			// DataIn is not blocked meanwhile; savedNum remembers how many were taken.
			synchronized(m_hisLock) {
				savedNum = m_hisPos;
				// 计算大小
				hisData = new byte [m_hisPos * m_hisBufSize + 128];
				keyBuf = new byte [m_hisPos * HIS_KEY_SIZE + 128];
				// 搬移
				for(int i = 0; i < m_hisPos; i++) {
					if(m_hisKey[i].dataLen < 0 || m_hisKey[i].dataLen > m_hisBufSize)
						m_hisKey[i].dataLen = 0;		// 数据块字节数不合法
					// filePos is the absolute offset in the .his file; a record with dataLen 0
					// writes no bytes and no trailer but still gets an index record pointing at
					// the current end.
					m_hisKey[i].filePos = hisDataLen + fHisDataLen;
					// 数据块后附4字节文件位置，用于读取时校验
					if(m_hisData[i].hisData != null && m_hisKey[i].dataLen > 0) {
						System.arraycopy(m_hisData[i].hisData, 0, hisData, hisDataLen, m_hisKey[i].dataLen);
						hisDataLen += m_hisKey[i].dataLen;
						// This trailing copy of the offset lets DataGet check that the bytes it
						// read belong to this index entry.
						CTab.IntToBin(hisData, hisDataLen, m_hisKey[i].filePos);
						hisDataLen += 4;
					}
					System.arraycopy(m_hisKey[i].sn, 0, keyBuf, keyBufLen, 8); keyBufLen += 8;
					CTab.IntToBin(keyBuf, keyBufLen, m_hisKey[i].filePos); keyBufLen += 4;
					System.arraycopy(m_hisKey[i].saveTime, 0, keyBuf, keyBufLen, 8); keyBufLen += 8;
					CTab.IntToBin(keyBuf, keyBufLen, m_hisKey[i].dataLen); keyBufLen += 4;
				}
			}
			// 写数据文件
			if(hisDataLen > 0) {
				fHisData.write(hisData, 0, hisDataLen);
			}
			// 写键值文件
			if(keyBufLen > 0) {
				fHisKey.write(keyBuf, 0, keyBufLen);
			}
			// 确认保存成功
			if((int)fHisKey.length() != fHisKeyLen + keyBufLen || (int)fHisData.length() != fHisDataLen + hisDataLen)
				return false;
			// 到这一步说明写入文件成功，决定清空缓存区
			synchronized(m_hisLock) {
				// Records added during the write move to the front of the buffer.
				for(int i = savedNum; i < m_hisPos; i++) {
					// Example: savedNum 3 and m_hisPos 5 swap slots 3 and 4 into 0 and 1, leaving
					// m_hisPos at 2; swapping keeps every slot object and its buffer in use.
					HIS_KEY k = m_hisKey[i - savedNum];
					m_hisKey[i - savedNum] = m_hisKey[i];
					m_hisKey[i] = k;
					HIS_DATA d = m_hisData[i - savedNum];
					m_hisData[i - savedNum] = m_hisData[i];
					m_hisData[i] = d;
				}
				m_hisPos -= savedNum;
			}
			ret = true;
		} catch (IOException e) {
		} finally {
			try {
				if(fHisKey != null)
					fHisKey.close();
				if(fHisData != null)
					fHisData.close();
			} catch (IOException e) {
			}
		}
		return ret;
	}
	
	/**
	 * Appends one record to the next free slot and marks it for saving; returns false when not
	 * started, when the input is invalid or when all m_hisMax slots are full, so records are
	 * refused until a save frees slots.
	 */
	public boolean DataIn(byte [] data, int dataLen, byte [] sn) {
		if(!Started())
			return false;
		// dataLen 0 is accepted and stores only the index record; sn must hold at least 8 bytes
		// and must not be one that CTab.SnIsIdle flags.
		if(data == null || dataLen < 0 || dataLen > m_hisBufSize || sn == null || CTab.SnIsIdle(sn))
			return false;
		synchronized(m_hisLock) {
			if(m_hisPos < 0 || m_hisPos >= m_hisMax)
				return false;
			Calendar cal = Calendar.getInstance(); // 默认创建当前时间的日历对象
			// saveTime layout: bytes 0-1 year, then zero-based month, day, hour, minute and
			// second; byte 7 is left unchanged.
			CTab.ShortToBin(m_hisKey[m_hisPos].saveTime, 0, (short)cal.get(Calendar.YEAR));
			m_hisKey[m_hisPos].saveTime[2] = (byte)cal.get(Calendar.MONTH);
			m_hisKey[m_hisPos].saveTime[3] = (byte)cal.get(Calendar.DAY_OF_MONTH);
			m_hisKey[m_hisPos].saveTime[4] = (byte)cal.get(Calendar.HOUR_OF_DAY);
			m_hisKey[m_hisPos].saveTime[5] = (byte)cal.get(Calendar.MINUTE);
			m_hisKey[m_hisPos].saveTime[6] = (byte)cal.get(Calendar.SECOND);
			// SaveHisData replaces this with the real file offset.
			m_hisKey[m_hisPos].filePos = 0;
			System.arraycopy(sn, 0, m_hisKey[m_hisPos].sn, 0, 8);
			m_hisKey[m_hisPos].dataLen = dataLen;
			if(dataLen > 0 && m_hisData[m_hisPos].hisData != null) {
				System.arraycopy(data, 0, m_hisData[m_hisPos].hisData, 0, dataLen);
			}
			m_hisPos++;
			m_hisSaveFlag = true;
			return true;
		}
	}
	
	private class HIS_DATA {
		public byte [] hisData = null;				// 保存数据缓存区
	}
	
	/**
	 * filePos is the offset in the .his file while buffered or stored, but DataGet returns it as
	 * the offset of the record's bytes in the caller's data array.
	 */
	public class HIS_KEY {
		public byte [] sn = new byte [8];			// sn码
		public int filePos;							// 保存数据在文件中位置
		public byte [] saveTime = new byte [8];		// 保存时间
		public int dataLen;							// 数据长度
	}
	
	/**
	 * Fills key and data with stored records whose time lies strictly between startTime and
	 * endTime, reading one day's file pair at a time from the start day; returns the count, or 0
	 * if any file could not be opened or read. Time arrays use the saveTime layout.
	 */
	public int DataGet(byte [] startTime, byte [] endTime, HIS_KEY [] key, byte [] data, int itemMax, int dataMax) {
		if(!Started())
			return 0;
		if(startTime == null || endTime == null || key == null || data == null || itemMax <= 0 || dataMax <= 0)
			return 0;
		Time startT = new Time();				// 开始
		startT.set(startTime[6], startTime[5], startTime[4], startTime[3], startTime[2], CTab.BinToShort(startTime, 0));
		m_readTimes++;
		int readKeyNum = 0;
		int readDataLen = 0;
		boolean ret = true;				// 没有读文件错误
		boolean ext = false;			// 数据足量了
		// 时间段逐天读取
		Time curT = new Time();					// 当前
		Time endT = new Time();					// 结束
		curT.set(startTime[6], startTime[5], startTime[4], startTime[3], startTime[2], CTab.BinToShort(startTime, 0));
		endT.set(endTime[6], endTime[5], endTime[4], endTime[3], endTime[2], CTab.BinToShort(endTime, 0));
		for(;;) {
			String hisKeyPath = m_dirPath + String.format(Locale.getDefault(), "%d%02d%02d.key", curT.year, curT.month, curT.monthDay);
			String hisDataPath = m_dirPath + String.format(Locale.getDefault(), "%d%02d%02d.his", curT.year, curT.month, curT.monthDay);
			RandomAccessFile fHisKey = null, fHisData = null;
			try {
				fHisKey = new RandomAccessFile(hisKeyPath, "rw");
				try {
					fHisData = new RandomAccessFile(hisDataPath, "rw");
				} catch (FileNotFoundException e3) {
					try {
						fHisKey.close();
					} catch (IOException e4) {
					}
					throw e3;
				}
				try {
					int fHisKeyLen = (int)fHisKey.length();		// 键值文件长度
					int fHisDataLen = (int)fHisData.length();	// 数据文件长度
					byte [] hisKeyData = new byte [fHisKeyLen + 128];
					Time hisT = new Time();
					// The whole index file is read at once; a short read skips that day without
					// counting as an error.
					if(fHisKey.read(hisKeyData, 0, fHisKeyLen) == fHisKeyLen) {
						for(int keyPos = 0; keyPos < fHisKeyLen / HIS_KEY_SIZE; keyPos++) {
							HIS_KEY hisKey = new HIS_KEY();
							System.arraycopy(hisKeyData, keyPos * HIS_KEY_SIZE, hisKey.sn, 0, 8);
							hisKey.filePos = CTab.BinToInt(hisKeyData, keyPos * HIS_KEY_SIZE + 8);
							System.arraycopy(hisKeyData, keyPos * HIS_KEY_SIZE + 8 + 4, hisKey.saveTime, 0, 8);
							hisKey.dataLen = CTab.BinToInt(hisKeyData, keyPos * HIS_KEY_SIZE + 8 + 4 + 8);
							hisT.set(hisKey.saveTime[6], hisKey.saveTime[5], hisKey.saveTime[4], hisKey.saveTime[3], hisKey.saveTime[2], CTab.BinToShort(hisKey.saveTime, 0));
							// Both bounds are exclusive, so a record saved exactly at startTime or
							// endTime is not returned.
							if(hisT.after(startT) && hisT.before(endT)) {
								// The search stops once the next record would overflow data
								// (counting its 4-byte trailer) or key; records gathered so far
								// are still returned.
								if(hisKey.dataLen + readDataLen + 4 > dataMax || readKeyNum + 1 > itemMax) {
									ext = true;								// 数据足量
									break;
								}
								// Entries whose bytes plus trailer lie outside the .his file are
								// skipped.
								if(hisKey.filePos < 0 || hisKey.filePos + hisKey.dataLen + 4 > fHisDataLen)
									continue;
								int filePos = hisKey.filePos;
								fHisData.seek(hisKey.filePos);			// 定位
								// 返回的filePos为数据在data中的位置
								key[readKeyNum] = hisKey;
								key[readKeyNum].filePos = readDataLen;
								// The trailer is read into data right after the record and
								// overwritten by the next one, since readDataLen advances by
								// dataLen only; if the read is short or the trailer differs from
								// the index offset, this key slot is reused by the next match.
								if(hisKey.dataLen + 4 == fHisData.read(data, readDataLen, hisKey.dataLen + 4)) {
									if(filePos == CTab.BinToInt(data, hisKey.dataLen + readDataLen)) {
										readKeyNum++;						// 读取数据成功！
										readDataLen += hisKey.dataLen;
									}
								}
							}
						}
					}
				} catch (IOException e) {
					// Any read error discards the whole result, since ret false makes the method
					// return 0.
					m_catchTimes++;
					ret = false;			// 读文件错误
					ext = true;				// 数据有问题
				} finally {
					try {
						if(fHisKey != null)
							fHisKey.close();
						if(fHisData != null)
							fHisData.close();
					} catch (IOException e) {
					}
				}
			} catch (FileNotFoundException e2) {
				ret = false;				// 读文件错误
				ext = true;					// 数据有问题
			}
			// 检查一下是否需要继续查找
			if(ext)
				break;
			// Advances to the start of the next day; the loop stops once the cursor passes endT.
			curT.set(0, 0, 0, curT.monthDay + 1, curT.month, curT.year);
			curT.normalize(true);
			if(curT.after(endT))
				break;
		}
		return ret ? readKeyNum: 0;
	}
	
	/**
	 * Same search as the other DataGet, but sn holds snNum packed 8-byte serial numbers and only
	 * records whose serial matches one of them are returned.
	 */
	public int DataGet(byte [] sn, int snNum, byte [] startTime, byte [] endTime, HIS_KEY [] key, byte [] data, int itemMax, int dataMax) {
		if(!Started())
			return 0;
		if(sn == null || snNum < 0 || startTime == null || endTime == null || key == null || data == null || itemMax <= 0 || dataMax <= 0)
			return 0;
		Time startT = new Time();				// 开始
		startT.set(startTime[6], startTime[5], startTime[4], startTime[3], startTime[2], CTab.BinToShort(startTime, 0));
		m_readTimes++;
		int readKeyNum = 0;
		int readDataLen = 0;
		boolean ret = true;				// 没有读文件错误
		boolean ext = false;			// 数据足量了
		// 时间段逐天读取
		Time curT = new Time();					// 当前
		Time endT = new Time();					// 结束
		curT.set(startTime[6], startTime[5], startTime[4], startTime[3], startTime[2], CTab.BinToShort(startTime, 0));
		endT.set(endTime[6], endTime[5], endTime[4], endTime[3], endTime[2], CTab.BinToShort(endTime, 0));
		for(;;) {
			String hisKeyPath = m_dirPath + String.format(Locale.getDefault(), "%d%02d%02d.key", curT.year, curT.month, curT.monthDay);
			String hisDataPath = m_dirPath + String.format(Locale.getDefault(), "%d%02d%02d.his", curT.year, curT.month, curT.monthDay);
			RandomAccessFile fHisKey = null, fHisData = null;
			try {
				fHisKey = new RandomAccessFile(hisKeyPath, "rw");
				try {
					fHisData = new RandomAccessFile(hisDataPath, "rw");
				} catch (FileNotFoundException e3) {
					try {
						fHisKey.close();
					} catch (IOException e4) {
					}
					throw e3;
				}
				try {
					int fHisKeyLen = (int)fHisKey.length();		// 键值文件长度
					int fHisDataLen = (int)fHisData.length();	// 数据文件长度
					byte [] hisKeyData = new byte [fHisKeyLen + 128];
					Time hisT = new Time();
					if(fHisKey.read(hisKeyData, 0, fHisKeyLen) == fHisKeyLen) {
						for(int keyPos = 0; keyPos < fHisKeyLen / HIS_KEY_SIZE; keyPos++) {
							HIS_KEY hisKey = new HIS_KEY();
							System.arraycopy(hisKeyData, keyPos * HIS_KEY_SIZE, hisKey.sn, 0, 8);
							hisKey.filePos = CTab.BinToInt(hisKeyData, keyPos * HIS_KEY_SIZE + 8);
							System.arraycopy(hisKeyData, keyPos * HIS_KEY_SIZE + 8 + 4, hisKey.saveTime, 0, 8);
							hisKey.dataLen = CTab.BinToInt(hisKeyData, keyPos * HIS_KEY_SIZE + 8 + 4 + 8);
							hisT.set(hisKey.saveTime[6], hisKey.saveTime[5], hisKey.saveTime[4], hisKey.saveTime[3], hisKey.saveTime[2], CTab.BinToShort(hisKey.saveTime, 0));
							if(hisT.after(startT) && hisT.before(endT)) {
								if(hisKey.dataLen + readDataLen + 4 > dataMax || readKeyNum + 1 > itemMax) {
									ext = true;								// 数据足量
									break;
								}
								// snNum为0时不过滤sn
								boolean snMatch = false;
								if(snNum == 0)
									snMatch = true;
								else {
									for(int i = 0; i < snNum; i++) {
										if(CTab.Equal(sn, i * 8, hisKey.sn, 0, 8)) {
											snMatch = true;
											break;
										}
									}
								}
								if(!snMatch || hisKey.filePos < 0 || hisKey.filePos + hisKey.dataLen + 4 > fHisDataLen)
									continue;
								int filePos = hisKey.filePos;
								fHisData.seek(hisKey.filePos);			// 定位
								// 返回的filePos为数据在data中的位置
								key[readKeyNum] = hisKey;
								key[readKeyNum].filePos = readDataLen;
								if(hisKey.dataLen + 4 == fHisData.read(data, readDataLen, hisKey.dataLen + 4)) {
									if(filePos == CTab.BinToInt(data, hisKey.dataLen + readDataLen)) {
										readKeyNum++;						// 读取数据成功！
										readDataLen += hisKey.dataLen;
									}
								}
							}
						}
					}
				} catch (IOException e) {
					m_catchTimes++;
					ret = false;			// 读文件错误
					ext = true;				// 数据有问题
				} finally {
					try {
						if(fHisKey != null)
							fHisKey.close();
						if(fHisData != null)
							fHisData.close();
					} catch (IOException e) {
					}
				}
			} catch (FileNotFoundException e2) {
				ret = false;				// 读文件错误
				ext = true;					// 数据有问题
			}
			// 检查一下是否需要继续查找
			if(ext)
				break;
			curT.set(0, 0, 0, curT.monthDay + 1, curT.month, curT.year);
			curT.normalize(true);
			if(curT.after(endT))
				break;
		}
		return ret ? readKeyNum: 0;
	}
	
}
