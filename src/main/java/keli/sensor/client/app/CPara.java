/*
 * Keeps a fixed-length parameter record in memory and mirrors it to one file in a directory. Begin
 * checks its arguments, creates the directory, allocates the buffer, loads the file and then
 * starts the base timer at 50 ms. Each tick, MsTimer writes the record back once the save interval
 * has passed, but only while the change flag is set. Terminate writes any pending change before
 * the base class stops and the fields are cleared. m_paraLock guards the buffer during load, save
 * and reset, and the public counters record load and save attempts and successes.
 */
package keli.sensor.client.app;

import java.io.File;

public abstract class CPara  extends CMsTimer {

    // 参数记录
    private byte[]  m_paraData = null;
    private int     m_paraDataLen = 0;
    private Object  m_paraLock = new Object();
    private String  m_dirName = "";
    private String  m_fileName = "";
    private int     m_saveInterval = 0;
    private long    m_timer = 0; // 上次存储检查时间
    private boolean m_paraSaveFlag = false;
    // 记录文件情况
    public int      m_saveSucessTimes = 0;
    public int      m_saveTimes = 0;
    public int      m_loadSucessTimes = 0;
    public int      m_loadTimes = 0;

    public boolean Begin(String path, String fileName, int paraSize, int saveSpace) {
        boolean sts = false;

        // Path and file name must each be 1 to 511 characters and both sizes must be positive;
        // otherwise Begin returns false and changes no state.
        if (path != null && fileName != null &&
            paraSize > 0 && saveSpace > 0 &&
            path.length() > 0 && path.length() < 512 &&
            fileName.length() > 0 && fileName.length() < 512) {
            // An instance that is already started returns false and keeps its current
            // configuration.
            if (Started() == false) {
                // 基本信息
                m_dirName = path;
                m_fileName = fileName;
                m_paraDataLen = paraSize;
                m_saveInterval = saveSpace;
                // 文件夹
                File dir = new File(m_dirName);
                if (dir.exists() == false) {
                    dir.mkdirs();
                }
                // Checked again because mkdirs can fail; if the directory is still missing,
                // Terminate resets the fields set above.
                if (dir.exists()) {
                    // 数据缓冲
                    synchronized (m_paraLock) {
                        // 1024 spare bytes follow the record; only the first m_paraDataLen bytes
                        // are loaded or saved.
                        m_paraData = new byte[m_paraDataLen + 1024];
                    }
                    // 载入参数
                    LoadPara();
                    // 定时线程
                    sts = super.Begin(50); // 50mS
                    // If the timer cannot start, Terminate undoes the configuration so that Begin
                    // can be retried.
                    if (sts == false) {
                        Terminate();
                    }
                } else {
                    // 文件夹错误
                    Terminate();
                }
            }
        }
        return sts;
    }

    @Override
    public void Terminate() {
        // Must run before the fields are cleared, since SavePara needs the buffer, path and
        // length.
        if (m_paraSaveFlag) {
            SavePara();
        }
        super.Terminate();
        synchronized (m_paraLock) {
            m_paraData = null;
            m_paraDataLen = 0;
            m_dirName = "";
            m_fileName = "";
            m_saveInterval = 0;
            m_timer = 0;
            m_paraSaveFlag = false;
        }
    }

    private boolean LoadPara() {
        boolean sts = false;
        m_loadTimes++;
        // 参数
        synchronized (m_paraLock) {
            // The record is taken only when the returned length equals m_paraDataLen exactly; a
            // short or failed read leaves the buffer unchanged, which after Begin means all zeros.
            byte[] buf = new byte[m_paraDataLen + 128];
            int len = CTab.LoadFromFileByCrc32(m_dirName + m_fileName, buf, 0, m_paraDataLen);
            if ((len > 0) && (len == m_paraDataLen)) {
                if (m_paraData != null) {
                    System.arraycopy(buf, 0, m_paraData, 0, m_paraDataLen);
                    sts = true;
                }
                m_loadSucessTimes++;
            }
        }
        return sts;
    }

    private boolean SavePara() {
        boolean sts = false;
        // 参数
        synchronized (m_paraLock) {
            // After Terminate the buffer is null, so saving returns false.
            if (m_paraData != null) {
                sts = CTab.SaveToFileByCrc32(m_dirName+ m_fileName, m_paraData, 0, m_paraDataLen);
            }
        }
        return sts;
    }

    @Override
    public void MsTimer() {
        // 记录时间段时存储
        long cur = System.currentTimeMillis();
        // m_timer starts at 0, so the first tick checks right away. With an interval of 5000 the
        // later checks come about every 5 s. A failed save keeps the flag set and is retried at
        // the next interval.
        if ((cur - m_timer) > m_saveInterval) {
            // 运行参数
            if (m_paraSaveFlag) {
                m_saveTimes++;
                if (SavePara()) {
                    m_saveSucessTimes++;
                    m_paraSaveFlag = false; // 保存成功才清除变化标记
                }
            }
            // 记录时间
            m_timer = System.currentTimeMillis();
        }
    }
}
