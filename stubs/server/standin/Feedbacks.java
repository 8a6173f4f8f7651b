// Stands in for the main server's feedback box: 0x2009 keeps a feedback (name 32, contact 32, text
// 1024, GBK) as a data.txt "feedback" record of the user with the time it arrived; 0x2044 (flag 4,
// start 8, end 8) answers the feedback of the user and its sub-users in that time range, oldest
// first, at most 32: int len, then records of user 16, time 8, name 32, phone 32, content len.
package standin;

import java.util.ArrayList;
import java.util.List;

import keli.sensor.client.app.CTab;
import standin.Data.Rec;

public final class Feedbacks implements MainServer.Handler {
	static final int PAGE = 32;

	@Override
	public byte[] handle(MainServer.Req r) {
		byte[] d = r.data();
		if (r.code == 0x2009) {
			if (d.length < 1088) {
				r.stat = 3;
				return new byte[0];
			}
			Data.add(new Rec("feedback").put("user", r.userName).put("time", Data.now()).put("name", Data.text(d, 0, 32))
					.put("phone", Data.text(d, 32, 32)).put("content", Data.text(d, 64, 1024)));
			return new byte[0];
		}
		String start = Data.time(d, 4), end = Data.time(d, 12);
		List<Rec> page = new ArrayList<>();
		for (Rec f : Data.all("feedback")) {
			Rec u = Data.user(f.get("user"));
			boolean mine = f.get("user").equalsIgnoreCase(r.userName)
					|| u != null && u.get("parent").equalsIgnoreCase(r.userName);
			if (mine && f.get("time").compareTo(start) >= 0 && f.get("time").compareTo(end) <= 0)
				page.add(f);
		}
		page.sort((a, b) -> a.get("time").compareTo(b.get("time")));
		if (page.size() > PAGE)
			page = page.subList(0, PAGE);
		int len = 0;
		for (Rec f : page)
			len = Math.max(len, f.get("content").getBytes(Data.GBK).length);
		byte[] b = new byte[4 + page.size() * (len + 88)];
		CTab.IntToBin(b, 0, len);
		for (int i = 0; i < page.size(); i++) {
			Rec f = page.get(i);
			int p = 4 + i * (len + 88);
			Data.text(b, p, f.get("user"), 16);
			Data.time(b, p + 16, f.get("time"));
			Data.text(b, p + 24, f.get("name"), 32);
			Data.text(b, p + 56, f.get("phone"), 32);
			Data.text(b, p + 88, f.get("content"), len);
		}
		return b;
	}
}
