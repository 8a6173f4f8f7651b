/*
 * Fetches one user's picture from a server over UDP in two timer-driven phases. The first request,
 * command 8705, returns the picture length and CRC. If the local "<name>.png" already matches
 * both, the task ends as a success without downloading. Otherwise command 8707 requests content
 * one chunk at a time from the current offset, then checks the CRC and saves the file. Only one
 * request is outstanding at a time: SelectCmd clears m_cmdSndOut when it accepts a reply, and
 * MsTimer drops a request after 2000 ms. The task ends with m_sucess or m_fail; failure comes
 * after three consecutive timeouts or 60 s overall.
 */
package keli.sensor.client.app;

import java.util.Locale;

public class CPicClient extends CUdpNormal {

    // 功能定义
    private static final int PIC_LOCAL_PORT	= 58767;
    private static final int PIC_SERVER_PORT = 8020;
    private static final int PIC_OVER_TIME = 2000; // 2000mS
    private static final int PIC_ERR_MAX = 3;
    private static final int PIC_CMD_MAX = 131072;

    /**
     * The download buffer is sized from this; an announced length of this value or more fails the
     * task.
     */
    public static final int PIC_SIZE_MAX = 512 * 1024;

    private String  m_curPath = ""; // 运行文件存储目录
    // 连接
    private byte[]  m_serverIp = new byte[4];
    private byte[]  m_userName = new byte[16];
    private byte[]  m_userPass = new byte[16];
    // 信息发送
    private boolean m_cmdSndOut = false;
    private long    m_cmdSndTime = 0;
    private int     m_errTimes = 0;
    // 任务
    private boolean m_sucess = false;
    private boolean m_fail = false;
    private long    m_startTime = 0;
    // 下载文件
    private int     m_picDataLen = 0;
    private byte[]  m_picData = null;
    private int     m_picCrc32 = 0;
    private int     m_picPos = 0;

    @Override
    public void Terminate() {
        super.Terminate();
        // 信息发送
        m_cmdSndOut = false;
        m_cmdSndTime = 0;
        CTab.ClrBytes(m_serverIp, m_serverIp.length);
        CTab.ClrBytes(m_userName, m_userName.length);
        CTab.ClrBytes(m_userPass, m_userPass.length);
        m_errTimes = 0;
        m_sucess = false;
        m_fail = false;
        m_startTime = 0;
        // 下载文件
        m_picData = null;
        m_picDataLen = 0;
        m_picCrc32 = 0;
        m_picPos = 0;
    }

    /**
     * Requires an unstarted client, non-null arguments, a non-idle IP, and a name and password
     * that pass the CUserBase checks. The name and password arrays must hold at least 16 bytes and
     * the IP at least 4, since that many are copied.
     */
    public boolean Begin(byte[] userName, byte[] userPass, byte[] ip, String curPath) {
        boolean sts = false;
        if (Started() == false) {
            if ((userName != null) && (userPass != null) && (ip != null) && (curPath != null)) {
                if (CTab.IpIsIdle(ip) == false) {
                    if (CUserBase.UserOk(userName, 0) && CUserBase.PassOk(userPass, 0)) {
                        System.arraycopy(userName, 0, m_userName, 0, m_userName.length);
                        System.arraycopy(userPass, 0, m_userPass, 0, m_userPass.length);
                        System.arraycopy(ip, 0, m_serverIp, 0, m_serverIp.length);
                        m_curPath = curPath;
                        // 配置参数
                        m_picData = new byte[PIC_SIZE_MAX + 1024];
                        // 启动通信
                        sts = super.Begin(PIC_LOCAL_PORT, PIC_ERR_MAX, PIC_CMD_MAX, 0, true, null);
                        // On failure Terminate wipes the copied credentials and buffer.
                        if (sts == false) {
                            Terminate();
                        } else {
                            // Start of the 60 s overall deadline checked in MsTimer.
                            m_startTime = System.currentTimeMillis();
                        }
                    }
                }
            }
        }
        return sts;
    }

    @Override
    public void MsTimer() {
        if (Started()) {
            long cur = System.currentTimeMillis();
            // 命令接收
            RecData();
            // 命令发送
            if (m_cmdSndOut) {
                // A timed-out request is cleared for the server and counted. The third consecutive
                // timeout fails the task, and each accepted reply resets the count.
                if ((cur - m_cmdSndTime) > PIC_OVER_TIME) {
                    ClrUdpCmd(m_serverIp, PIC_SERVER_PORT);
                    m_cmdSndOut = false;
                    if (++m_errTimes >= PIC_ERR_MAX) {
                        m_fail = true;
                    }
                }
            } else {
                if (m_fail || m_sucess) {
                    return;
                }
                // Keeps at least 100 ms between the previous send and the next one.
                if (cur - m_cmdSndTime < 100) { // 100mS
                    return;
                }
                if (m_socket == null) {
                    m_fail = true;
                    return;
                }
                // 发送命令
                if (GetFileInfo() || DownFile()) {
                    m_cmdSndOut = true;
                    m_cmdSndTime = System.currentTimeMillis();
                }
            }
            // 过期
            if (cur - m_startTime > 60*1000) {
                m_fail = true;
            }
        }
    }

    @Override
    public void SelectCmd(byte[] recIp, int recPort,
            int cmd, int err, int type,
            byte[] data, int dataLen) {
        // 参数检查
        if (recIp == null) {
            return;
        }
        if (CTab.IpIsIdle(recIp)) {
            return;
        }
        if (recPort == 0) {
            return;
        }
        // Replies from any other address are ignored; the port is only checked for being non-zero.
        if (!CTab.Equal(recIp, 0, m_serverIp, 0, m_serverIp.length)) {
            return;
        }
        if (data == null) {
            return;
        }
        // The first 32 bytes carry the encoded name and password, echoed from the request.
        if (dataLen < 32) {
            return;
        }
        // 过滤数据
        if (!Started()) {
            return;
        }
        // Replies that arrive with no request pending, such as after a timeout, are dropped.
        if (m_cmdSndOut == false) {
            return;
        }
        // 分组：用户信息
        byte[] userNum = new byte[16];
        byte[] userPass = new byte[16];
        CTab.SimpleDecode(data, 0, userNum, 0, 16);
        CTab.SimpleDecode(data, 16, userPass, 0, 16);
        if ((CUserBase.UserOk(userNum, 0) == false) || (CTab.Equal(userNum, 0, m_userName, 0, m_userName.length) == false)) {
            return;
        }
        if ((CUserBase.PassOk(userPass, 0) == false) || (CTab.Equal(userPass, 0, m_userPass, 0, m_userPass.length) == false)) {
            return;
        }
        // 提取数据：文件信息
        if (cmd == 8705) {
            // The length is read at offset 32 and the CRC at offset 36, right after the
            // credentials.
            int picLen = CTab.BinToInt(data, 32);
            int picCrc32 = CTab.BinToInt(data, 36);
            if ((picLen <= 0) || (picLen >= PIC_SIZE_MAX)) {
                m_fail = true;
            } else {
                // 校验本地文件
                m_picDataLen = picLen;
                m_picCrc32 = picCrc32;
                // String.trim also strips the zero padding, so with path "/data/" and name "abc"
                // the file is "/data/abc.png".
                String picName = new String(m_userName).trim();
                picName = String.format(Locale.getDefault(), "%s%s.png", m_curPath, picName);
                byte[] picData = new byte[PIC_SIZE_MAX + 1024];
                int len = CTab.LoadFromFile(picName, picData, 0, PIC_SIZE_MAX);
                // With no match, m_picDataLen is now set, so the next send goes through DownFile
                // starting at offset 0.
                if ((len == picLen) && (picCrc32 == CTab.CRC32(picData, 0, picLen))) {
                    m_sucess = true;
                }
            }
            m_cmdSndOut = false;
            m_errTimes = 0;
        }
        // 提取数据：文件内容
        if (cmd == 8707) {
            if (m_picData != null) {
                int pos = CTab.BinToInt(data, 32);
                int len = CTab.BinToInt(data, 36);
                // A chunk must start at the expected offset, and its length must equal the payload
                // minus 32 credential bytes and 8 header bytes. It must also fit the announced
                // length and the buffer. For example, dataLen 1064 requires len 1024. Any mismatch
                // fails the whole download.
                if ((pos != m_picPos) || (len != (dataLen - 16 - 16 - 8)) ||
                    (len < 0) || (len > m_picDataLen - pos) || (len > m_picData.length - pos)) {
                    m_fail = true;
                } else {
                    System.arraycopy(data, 32 + 8, m_picData, pos, len);
                    m_picPos += len;
                    // After the final chunk, the CRC is computed over exactly the announced length
                    // and compared with the value from the info reply.
                    if (m_picPos >= m_picDataLen) {
                        int crc32 = CTab.CRC32(m_picData, 0, m_picDataLen);
                        if (crc32 == m_picCrc32) {
                            // 存储文件
                            String picName = new String(m_userName).trim();
                            picName = String.format(Locale.getDefault(), "%s%s.png", m_curPath, picName);
                            if (CTab.SaveToFile(picName, m_picData, 0, m_picDataLen)) {
                                m_sucess = true;
                            } else {
                                m_fail = true;
                            }
                        } else {
                            m_fail = true;
                        }
                    }
                }
                // The request is released only when the buffer exists.
                m_cmdSndOut = false;
                m_errTimes = 0;
            }
        }
    }

    private boolean GetFileInfo() {
        boolean ok = false;

        // 文件信息
        if (Started()) {
            // Returns true even when no command could be built, so the caller still marks a
            // request pending and a timeout is counted.
            if (m_picDataLen == 0) {
                ok = true;

                byte[] cmd = new byte[1024];
                byte[] data = new byte[128];
                int cmdLen = 0;
                // 用户信息
                CTab.SimpleEncode(m_userName, 0, data, 0, 16);
                CTab.SimpleEncode(m_userPass, 0, data, 16, 16);
                // 数据生成
                cmdLen = super.CreateCmd(cmd, 8705, 0, 1, data, 36);
                if (cmdLen > 0) {
                    super.WriteCmd(m_serverIp, PIC_SERVER_PORT, cmd, cmdLen);
                }
            }
        }
        return ok;
    }

    private boolean DownFile() {
        boolean ok = false;

        if (Started()) {
            // There is nothing to request before the length is known or once every byte has
            // arrived.
            if ((m_picDataLen == 0) || (m_picPos>=m_picDataLen)) {
                return ok;
            }

            byte[] cmd = new byte[1024];
            byte[] data = new byte[128];
            int cmdLen = 0;
            // 用户信息
            CTab.SimpleEncode(m_userName, 0, data, 0, 16);
            CTab.SimpleEncode(m_userPass, 0, data, 16, 16);
            // 文件信息
            CTab.IntToBin(data, 32, m_picPos);
            // 数据生成
            cmdLen = super.CreateCmd(cmd, 8707, 0, 1, data, 36);
            // Reports a send only when the command was both built and written.
            if ((cmdLen > 0) && super.WriteCmd(m_serverIp, PIC_SERVER_PORT, cmd, cmdLen)) {
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Appends 24 bytes at pos: four single-byte flags and counts, then five 4-byte values, with
     * times in whole seconds cut to int. The caller must leave that much room; the return value is
     * the byte count.
     */
    public int DebugInfo(byte[] data, int pos) {
        int len = 0;

        // 功能指针
        if ((data == null) || (pos < 0)) {
            return len;
        }

        len = pos;
        // 信息发送
        data[len++] = (byte)(m_cmdSndOut ? 1 : 0);
        data[len++] = (byte)m_errTimes;
        data[len++] = (byte)(m_sucess ? 1 : 0);
        data[len++] = (byte)(m_fail ? 1 : 0);
        CTab.IntToBin(data, len, (int) (m_cmdSndTime / 1000));
        len += 4;
        CTab.IntToBin(data, len, (int) (m_startTime / 1000));
        len += 4;
        CTab.IntToBin(data, len, m_picDataLen);
        len += 4;
        CTab.IntToBin(data, len, m_picCrc32);
        len += 4;
        CTab.IntToBin(data, len, m_picPos);
        len += 4;
        // 长度
        len -= pos;
        return len;
    }
}
