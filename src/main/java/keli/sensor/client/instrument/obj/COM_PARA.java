package keli.sensor.client.instrument.obj;

/**
 * COM通道参数
 *
 */
public class COM_PARA {
	/** 结构size */
	public static final int size = 4;

	/** 地址*/
	public byte address;
	/** 波特率 */
	public byte baud;
	/** 通讯方式 */
	public byte commType;
	/** 校验方式 */
	public byte checkType;
	
	/**
	 * 从二进制数组的指定位置读出结构的成员的值
	 * @param buffer 二进制数组
	 * @param offset 开始解析的位置
	 * @return 是否解析成功
	 */
	public boolean set(byte[] buffer, int offset){
		clr();
		boolean rets = false;

		if(buffer!=null && offset>=0){
			int pos = offset;

			address = buffer[pos++];
			baud = buffer[pos++];
			commType = buffer[pos++];
			checkType = buffer[pos++];

			rets = true;
		}

		return rets;
	}

	/**
	 * 把结构的成员的值写入到二进制数组指定位置中
	 * @param buffer 二进制数组
	 * @param offset 开始封装的位置
	 * @return 是否封装成功
	 */
	public boolean get(byte[] buffer, int offset){
		boolean rets = false;

		if(buffer!=null && offset>=0){
			int pos = offset;

			buffer[pos++] = address;
			buffer[pos++] = baud;
			buffer[pos++] = commType;
			buffer[pos++] = checkType;

			rets = true;
		}

		return rets;
	}

	/**
	 * 清空结构成员值
	 */
	public void clr(){
		address = 0;
		baud = 0;
		commType = 0;
		checkType = 0;
	}
}
