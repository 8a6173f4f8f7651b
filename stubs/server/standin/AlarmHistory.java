// Stands in for the main server's alarm history search 0x2103 (SearchAlarmMsgHistoryActivity): the
// request is sn8, start8, end8; the reply holds the device's "alarm" records (GPRS_ALM, 20 bytes each)
// from start to end in time order, at most PAGE of them, so the app pages on from its last alarm's
// time; none left gives the bare user block.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import standin.Data.Rec;
import standin.MainServer.Req;

public class AlarmHistory implements MainServer.Handler {
	static final int PAGE = 10;

	@Override
	public byte[] handle(Req r) {
		byte[] d = r.data();
		Rec dev = d.length < 24 ? null : Data.deviceOf(r.user, d, 0);
		if (dev == null) {
			r.stat = 2;
			return new byte[0];
		}
		String from = Data.time(d, 8), to = Data.time(d, 16);
		List<Rec> hits = new ArrayList<>();
		for (Rec a : Data.all("alarm"))
			if (a.get("sn").equalsIgnoreCase(dev.get("sn")) && a.get("time").compareTo(from) >= 0 && a.get("time").compareTo(to) <= 0)
				hits.add(a);
		hits.sort(Comparator.comparing(a -> a.get("time")));
		int n = Math.min(PAGE, hits.size());
		byte[] p = new byte[n * 20];
		for (int i = 0; i < n; i++)
			System.arraycopy(Records.alarm(hits.get(i)), 0, p, i * 20, 20);
		return p;
	}
}
