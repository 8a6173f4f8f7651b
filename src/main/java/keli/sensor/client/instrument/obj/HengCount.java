package keli.sensor.client.instrument.obj;

import keli.sensor.client.app.CTab;

/**
 * Weighing totals of the 0x2111 reply, 44 bytes, little-endian: tare, gross, net and real
 * weight (int, kg), money, mark1 and mark2 (double), then the number of records (int).
 */
public class HengCount {
	public static final int size = 44;

	private int pi;
	private int mao;
	private int jing;
	private int count;
	private double money;
	private double mark1;
	private double mark2;
	private int time;

	public HengCount(byte[] data, int offset) {
		pi = CTab.BinToInt(data, offset);
		mao = CTab.BinToInt(data, offset + 4);
		jing = CTab.BinToInt(data, offset + 8);
		count = CTab.BinToInt(data, offset + 12);
		money = CTab.BinToDouble(data, offset + 16);
		mark1 = CTab.BinToDouble(data, offset + 24);
		mark2 = CTab.BinToDouble(data, offset + 32);
		time = CTab.BinToInt(data, offset + 40);
	}

	public int getPi() {
		return pi;
	}

	public int getMao() {
		return mao;
	}

	public int getJing() {
		return jing;
	}

	public int getCount() {
		return count;
	}

	public double getMoney() {
		return money;
	}

	public double getMark1() {
		return mark1;
	}

	public double getMark2() {
		return mark2;
	}

	public int getTime() {
		return time;
	}
}
