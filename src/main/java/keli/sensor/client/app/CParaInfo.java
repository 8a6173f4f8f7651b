/*
 * Holds a 1024-byte information block that is loaded once from a single file and rewritten as a
 * whole on each change. Bytes 0–255 hold eight 32-byte user slots, each a 16-byte name followed by
 * a 16-byte password, and bytes 256–383 hold a 128-byte parameter area. A slot counts as valid
 * only when both halves pass the CUserBase checks. RefreshUser keeps the valid slots most recent
 * first, and UserNum and UserInfo count and index only the valid ones. GetPassByUser and
 * GetParaData read from memory.
 */
package keli.sensor.client.app;

public class CParaInfo {

    // 功能定义
    private static final int USER_MAX = 8;
    public static final int PARA_DATA_SIZE = 128;
    private static final int PARA_INFO_SIZE = 1024;

    private static final String PARA_FILE_NAME	= "parainfo.bin";

    private String  m_curPath = ""; // 运行文件存储目录
    /**
     * 16 spare bytes; only the first 1024 go to the file.
     */
    private byte[]  m_paraBuf = new byte[PARA_INFO_SIZE + 16];

    public CParaInfo(String curPath) {
        if (curPath != null) {
            m_curPath = curPath;
        }
        Load();
    }

    private boolean Load() {
        // 载入文件
        byte[] buf = new byte[PARA_INFO_SIZE + 16];
        // Up to 1028 bytes are requested, but the block is accepted only when exactly 1024 come
        // back; otherwise the buffer stays zeroed. Load reports true in both cases.
        if (CTab.LoadFromFileByCrc32(m_curPath + PARA_FILE_NAME, buf, 0, PARA_INFO_SIZE + 4) == PARA_INFO_SIZE) {
            System.arraycopy(buf, 0, m_paraBuf, 0, PARA_INFO_SIZE);
        }
        return true;
    }

    /**
     * Invalid slots between valid ones are skipped, not treated as the end of the list.
     */
    public int UserNum() {
        int num = 0;
        for (int i = 0; i < USER_MAX; i++) {
            if (CUserBase.UserOk(m_paraBuf, i * 32) &&
                CUserBase.PassOk(m_paraBuf, i * 32 + 16)) {
                num++;
            }
        }
        return num;
    }

    /**
     * userIndex is 1-based over valid slots only. For example, if slots 0 and 2 are valid and slot
     * 1 is not, index 2 returns slot 2. Both output arrays need at least 16 bytes.
     */
    public boolean UserInfo(int userIndex, byte[] userName, byte[] userPass) {
        boolean sts = false;
        // 获取用户信息
        if ((userIndex > 0) && (userName != null) && (userPass != null) && (userIndex <= USER_MAX)) {
            int num = 0;
            for (int i = 0; i < USER_MAX; i++) {
                if (CUserBase.UserOk(m_paraBuf, i * 32) &&
                    CUserBase.PassOk(m_paraBuf, i * 32 + 16)) {
                    num++;
                    if (userIndex == num) {
                        // 用户信息
                        System.arraycopy(m_paraBuf, i * 32, userName, 0, 16);
                        System.arraycopy(m_paraBuf, i * 32 + 16, userPass, 0, 16);
                        sts = true;
                        break;
                    }
                }
            }
        }
        return sts;
    }

    public boolean GetPassByUser(String userName, byte[] userPass) {
        boolean sts = false;
        // 检查
        if ((userName == null) || (userPass == null)) {
            return sts;
        }
        // 用户名检查
        byte[] tmp = new byte[16 + 4];
        // Copied into a zero-filled buffer so that a short name is zero-padded to match the
        // 16-byte stored form compared below.
        System.arraycopy(userName.getBytes(), 0, tmp, 0, Math.min(userName.length(), tmp.length));
        if (!CUserBase.UserOk(tmp, 0)) {
            return sts;
        }
        // 查找用户信息
        for (int i = 0; i < USER_MAX; i++) {
            if (CUserBase.UserOk(m_paraBuf, i * 32) &&
                CUserBase.PassOk(m_paraBuf, i * 32 + 16)) {
                if (CTab.Equal(tmp, 0, m_paraBuf, i * 32, 16)) {
                    System.arraycopy(m_paraBuf, i * 32 + 16, userPass, 0, 16);
                    sts = true;
                    break;
                }
            }
        }
        return sts;
    }

    /**
     * The new entry goes to slot 0 and the other valid entries shift down. An older entry with the
     * same name is dropped so each name appears only once.
     */
    private boolean RefreshUser(byte[] userName, byte[] userPass) {
        boolean sts = false;
        // 检查
        if ((userName == null) || (userPass == null)) {
            return sts;
        }
        if (CUserBase.UserOk(userName, 0) == false) {
            return sts;
        }
        if (CUserBase.PassOk(userPass, 0) == false){
            return sts;
        }
        // 刷新用户：新用户放首位，其余有效用户依次后移
        byte[] tmp = new byte[256];
        int num = 1;
        System.arraycopy(userName, 0, tmp, 0, 16);
        System.arraycopy(userPass, 0, tmp, 16, 16);
        for (int i = 0; i < USER_MAX; i++) {
            if (CUserBase.UserOk(m_paraBuf, i * 32) &&
                CUserBase.PassOk(m_paraBuf, i * 32 + 16)) {
                // At most seven older entries are kept. For example, with eight valid users and a
                // new name, the entry in the last slot is dropped.
                if (num >= USER_MAX) {
                    break;
                }
                if (CTab.Equal(userName, 0, m_paraBuf, i * 32, 16)) {
                    continue;
                }
                System.arraycopy(m_paraBuf, i * 32, tmp, num * 32, 32);
                num++;
            }
        }
        // 存储文件
        System.arraycopy(tmp, 0, m_paraBuf, 0, 256);
        // The whole block, parameter area included, is written. Memory is already updated even if
        // the write fails.
        sts = CTab.SaveToFileByCrc32(m_curPath + PARA_FILE_NAME, m_paraBuf, 0, PARA_INFO_SIZE);
        return sts;
    }

    public boolean RefreshUser(String userName, String userPass) {
        byte[] tmpUser = null;
        byte[] tmpPass = null;
        boolean sts = false;
        if ((userName == null) || (userPass == null)) {
            return sts;
        }
        // Values of 16 or more characters are rejected; shorter ones are zero-padded into the
        // 16-byte fields by the fresh buffers below.
        if (userName.length() >= 16) {
            return sts;
        }
        if (userPass.length() >= 16) {
            return sts;
        }
        // 用户信息转换
        tmpUser = new byte[16 + 4];
        tmpPass = new byte[16 + 4];
        System.arraycopy(userName.getBytes(), 0, tmpUser, 0, userName.length());
        System.arraycopy(userPass.getBytes(), 0, tmpPass, 0, userPass.length());
        // 存储用户信息
        sts = RefreshUser(tmpUser, tmpPass);
        return sts;
    }

    public boolean GetParaData(byte[] para) {
        boolean sts = false;
        if (para != null) {
            // The parameter area starts at offset 256 after the user slots; para must hold at
            // least 128 bytes.
            System.arraycopy(m_paraBuf, 256, para, 0, PARA_DATA_SIZE);
            sts = true;
        }
        return sts;
    }

    public boolean RefreshParaData(byte[] para) {
        boolean sts = false;
        if (para != null) {
            System.arraycopy(para, 0, m_paraBuf, 256, PARA_DATA_SIZE);
            // The whole block is saved; the in-memory copy has already changed even if saving
            // fails.
            sts = CTab.SaveToFileByCrc32(m_curPath + PARA_FILE_NAME, m_paraBuf, 0, PARA_INFO_SIZE);
        }
        return sts;
    }
}
