// Stands in for the main server's SMS-phone record (SmsPhone, 80 bytes; SMSCollectionSettingActivity
// and WeChartPushMsgSettingActivity): 0x200C reads the user's record, 0x200B writes it whole. The
// record is the data.txt "sms" line of the user (phones, msgFlag, counters, collection hours, send time).
package standin;

import keli.sensor.client.app.CTab;
import standin.Data.Rec;

public final class SmsPhones implements MainServer.Handler {
	static final int SIZE = 80;
	private static final String[] PHONES = { "alm1", "alm2", "heng1", "heng2" };

	@Override
	public byte[] handle(MainServer.Req r) {
		Rec s = Data.find("sms", "user", r.userName);
		if (r.code == 0x200C) {
			byte[] b = new byte[SIZE];
			if (s == null)
				return b;
			for (int i = 0; i < 4; i++)
				Data.text(b, i * 16, s.get(PHONES[i]), 16);
			Data.hex(b, 64, s.get("flag"));
			CTab.IntToBin(b, 68, s.num("total"));
			CTab.IntToBin(b, 72, s.num("sent"));
			b[76] = (byte) s.num("duration");
			b[77] = (byte) s.num("hour");
			b[78] = (byte) s.num("minute");
			return b;
		}
		byte[] d = r.data();
		if (d.length < SIZE) {
			r.stat = 3;
			return new byte[0];
		}
		if (s == null)
			s = Data.add(new Rec("sms").put("user", r.userName));
		for (int i = 0; i < 4; i++)
			s.put(PHONES[i], Data.text(d, i * 16, 16));
		s.put("flag", String.format("%02X%02X%02X%02X", d[64], d[65], d[66], d[67]));
		s.put("duration", d[76]).put("hour", d[77]).put("minute", d[78]);
		return new byte[0];
	}
}
