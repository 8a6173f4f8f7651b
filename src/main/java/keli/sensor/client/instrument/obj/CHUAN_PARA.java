/*
 * Holds the sensor parameters, a 4-byte header and three 16-entry tables, and converts them to and
 * from a 196-byte binary layout (size = 16*4*3+4), using CTab for the 4-byte ints and floats. get
 * and set walk the fields in the same order, and set first zeroes everything through clr.
 */
package keli.sensor.client.instrument.obj;

import keli.sensor.client.app.CTab;

/**
 * 传感器参数结构
 */
public class CHUAN_PARA {
	public static final int size=16*4*3+4;
	private static final int CHUAN_MAX=16;

	public byte type;//秤类型：0=双秤 1=单秤
	public byte exttype;//扩展模块：0=自动 1=手动 2=双通道无限动
	public byte num;//使用传感器个数
	public byte re;//保留
	// chuanData_t传感器具体数据 size=12
	public float[] ZeroISN = new float[CHUAN_MAX];//传感器零点电流
	public float[] cornerPara = new float[CHUAN_MAX];//四角修正系数
	public int[] bindId = new int[CHUAN_MAX];//数组,[0]=主节点序列为0连接主节点 数组[0]=0~16连接16个下挂 否则连接节点

	/**
	 * Header bytes sit at offsets 0 to 3, then ZeroISN at 4, cornerPara at 68 and bindId at 132,
	 * each with 16 four-byte entries, ending at 196. All 16 entries are written whatever num
	 * holds. Only a null buffer or a negative offset returns false.
	 */
	public boolean get(byte[] buffer, int offset){
		if(buffer!=null && offset>=0) {
			int pos = offset;
			buffer[pos++] = type;
			buffer[pos++] = exttype;
			buffer[pos++] = num;
			buffer[pos++] = re;

			for (int i = 0; i < CHUAN_MAX; i++) {
				CTab.FloatToBin(buffer, pos, ZeroISN[i]);
				pos += 4;
			}

			for (int i = 0; i < CHUAN_MAX; i++) {
				CTab.FloatToBin(buffer, pos, cornerPara[i]);
				pos += 4;
			}

			for (int i = 0; i < CHUAN_MAX; i++) {
				CTab.IntToBin(buffer, pos, bindId[i]);
				pos += 4;
			}

			return true;
		}

		return false;
	}
	
	public boolean set(byte[] buffer, int offset){
		if(buffer!=null && offset>=0) {
			clr();
			int pos = offset;
			type = buffer[pos++];
			exttype = buffer[pos++];
			num = buffer[pos++];
			re = buffer[pos++];

			for (int i = 0; i < CHUAN_MAX; i++) {
				ZeroISN[i] = CTab.BinToFloat(buffer, pos);
				pos += 4;
			}

			for (int i = 0; i < CHUAN_MAX; i++) {
				cornerPara[i] = CTab.BinToFloat(buffer, pos);
				pos += 4;
			}

			for (int i = 0; i < CHUAN_MAX; i++) {
				bindId[i] = CTab.BinToInt(buffer, pos);
				pos += 4;
			}

			return true;
		}

		return false;
	}
	
	/**
	 * 清空结构成员值
	 */
	public void clr(){
		type = 0;
		exttype = 0;
		num = 0;
		re = 0;
		for(int i = 0; i < CHUAN_MAX; i++){
			ZeroISN[i] = 0;
			cornerPara[i] = 0;
			bindId[i] = 0;
		}
	}
}
