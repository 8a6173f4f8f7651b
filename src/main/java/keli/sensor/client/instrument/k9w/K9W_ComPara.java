package keli.sensor.client.instrument.k9w;

/**
 * Four-byte record in wire order: address, baud rate, mode, then the spare byte. set and get use
 * this same order.
 */
public class K9W_ComPara {
	// 本类的存储长度
	public static final int size = 4; // 其中的最后一字节为保留字节, 未用

	public byte Comu_Addr; // 仪表通讯地址
	public byte Comu_Bt; // 通讯波特率
	public byte Comu_Tmode; // 通讯方式
	public byte temp;

	/**
	 * 将K9W_ComPara中的成员变量逐一赋值
	 * 
	 * @param value
	 *            [in] 赋值的原始字节数组
	 * @param start
	 *            [in] value中需要被解释成 K9W_ComPara的起始地址
	 * @return 执行是否成功
	 */
	public boolean set(byte[] value, int start) {
		// Fails only on null or negative start. The four bytes from start must exist in the array.
		if (value == null || start < 0)
			return false;
		clr();
		int idx = start;
		Comu_Addr = value[idx++];
		Comu_Bt = value[idx++];
		Comu_Tmode = value[idx++];
		temp = value[idx++];

		return true;
	}

	/**
	 * 将K9W_ComPara中的成员变量彼此存储到字节数组
	 * 
	 * @param buffer
	 *            [out] 存储成员变量原始内容的字节数组
	 * @param start
	 *            [in] 将成员变量的赋值存储在 buffer中的起始地址
	 * @return 执行是否成功
	 */
	public boolean get(byte[] buffer, int start) {
		if (buffer == null || start < 0)
			return false;
		int idx = start;
		buffer[idx++] = Comu_Addr;
		buffer[idx++] = Comu_Bt;
		buffer[idx++] = Comu_Tmode;
		buffer[idx++] = temp;

		return true;
	}

	/**
	 * 所有成员变量均清0
	 */
	public void clr() {
		Comu_Addr = 0x00;
		Comu_Bt = 0x00;
		Comu_Tmode = 0x00;
		temp = 0x00;
	}
}
