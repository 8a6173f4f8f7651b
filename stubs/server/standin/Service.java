// Stands in for the main server's service (maintenance) and repair-order commands 0x2107..0x210D
// (RepairAndProtectionDeviceActivity, StartRepairProtectionActivity, ServiceInfoActivity's two tabs,
// RepairProtectionHistoryActivity, RepairOrdersActivity). A device's open service is its "service"
// record with no terminate time, the finished ones have one; its open repair order is a "repair"
// record. The device's "service" field is GPRS_BASE_INFO.serviceFlag (0 none, 1 in service, 2 repair
// order open) and "serviceCrc" the CRC the client compares with its copy of the open record.
package standin;

import keli.sensor.client.app.CTab;
import standin.Data.Rec;
import standin.MainServer.Req;

public class Service implements MainServer.Handler {
	/** SERVICE_INFO and REPAIR_INFO sizes (CUserBase). */
	static final int SERVICE = 19604, REPAIR = 2624, CONTENT = 16894;

	@Override
	public byte[] handle(Req r) {
		byte[] d = r.data();
		Rec dev = d.length < 8 ? null : Data.deviceOf(r.user, d, 0);
		if (dev == null) {
			r.stat = 2;
			return new byte[0];
		}
		String sn = dev.get("sn");
		Rec open = null, order = Data.find("repair", "sn", sn);
		for (Rec s : Data.all("service"))
			if (s.get("sn").equalsIgnoreCase(sn) && s.get("terminate").isEmpty())
				open = s;
		switch (r.code) {
		case 0x2107: // the open service record
			if (open != null)
				return record(open, dev);
			break;
		case 0x2108: // sn8, the record's first 84 bytes, text512: starts a service, or comments on / acknowledges the open one
			if (d.length < 8 + 84 + 512)
				break;
			String text = Data.text(d, 92, 512);
			if (open == null) {
				open = Data.add(new Rec("service").put("sn", sn).put("create", Data.text(d, 16, 16))
						.put("person", Data.text(d, 32, 16)).put("check", Data.text(d, 48, 16)).put("stat", 0).put("content", text));
				if (order != null) { // the open repair order goes into the service record
					for (String k : new String[] { "user", "name", "phone", "time", "desc" })
						open.put("repair_" + k, order.get(k));
					Data.remove(order);
				}
				dev.put("service", 1);
			} else {
				// only the customer sets bit 0 and only the salesman bit 1 of stat[0]
				int ack = d[88] & ((r.userName.equalsIgnoreCase(open.get("person")) ? 1 : 0)
						| (r.userName.equalsIgnoreCase(open.get("check")) ? 2 : 0)) & ~open.num("stat");
				if ((ack & 1) != 0)
					open.put("userConfirm", Data.now());
				if ((ack & 2) != 0)
					open.put("saleConfirm", Data.now());
				open.put("stat", open.num("stat") | ack).put("content", open.get("content") + text);
			}
			return record(open, dev);
		case 0x2109: // ends the open service
			if (open == null)
				break;
			open.put("terminate", Data.now());
			dev.put("service", 0).put("serviceCrc", 0);
			return new byte[0];
		case 0x210A: // sn8, time8: the device's first finished service that ended at or after time
			if (d.length < 16)
				break;
			String from = Data.time(d, 8);
			Rec first = null;
			for (Rec s : Data.all("service")) {
				String t = s.get("terminate");
				if (s.get("sn").equalsIgnoreCase(sn) && !t.isEmpty() && t.compareTo(from) >= 0
						&& (first == null || t.compareTo(first.get("terminate")) < 0))
					first = s;
			}
			return first == null ? new byte[0] : record(first, null);
		case 0x210B: // the open repair order
			if (order == null)
				break;
			byte[] b = new byte[REPAIR];
			repair(b, 0, sn, order, "");
			return b;
		case 0x210C: // sn8, REPAIR_INFO: writes the repair order, not while in service or over another user's order
			if (d.length < 8 + REPAIR)
				break;
			if (open != null || order != null && !order.get("user").equalsIgnoreCase(r.userName)) {
				r.stat = 3;
				return new byte[0];
			}
			if (order == null)
				order = Data.add(new Rec("repair").put("sn", sn));
			order.put("user", r.userName).put("name", Data.text(d, 32, 16)).put("phone", Data.text(d, 48, 16))
					.put("time", Data.now()).put("desc", Data.text(d, 72, 2560));
			dev.put("service", 2);
			return new byte[0];
		case 0x210D: // deletes the repair order of this user
			if (order == null)
				break;
			if (!order.get("user").equalsIgnoreCase(r.userName)) {
				r.stat = 3;
				return new byte[0];
			}
			Data.remove(order);
			dev.put("service", 0);
			return new byte[0];
		}
		r.stat = 9;
		return new byte[0];
	}

	/** SERVICE_INFO of a record; for the open one the device's serviceCrc follows its CRC. */
	static byte[] record(Rec s, Rec dev) {
		byte[] b = new byte[SERVICE];
		Data.sn(b, 0, s.get("sn"));
		Data.text(b, 8, s.get("create"), 16);
		Data.text(b, 24, s.get("person"), 16);
		Data.text(b, 40, s.get("check"), 16);
		Data.time(b, 56, s.get("userConfirm"));
		Data.time(b, 64, s.get("saleConfirm"));
		Data.time(b, 72, s.get("terminate"));
		CTab.IntToBin(b, 80, s.num("stat"));
		repair(b, 84, s.get("sn"), s, "repair_");
		Data.text(b, 84 + REPAIR, s.get("content"), CONTENT);
		short crc = CTab.CRC16(b, 0, SERVICE - 2);
		CTab.ShortToBin(b, SERVICE - 2, crc);
		if (dev != null)
			dev.put("serviceCrc", crc & 0xFFFF);
		return b;
	}

	/** REPAIR_INFO at pos from the fields prefix+user, name, phone, time, desc. */
	static void repair(byte[] b, int pos, String sn, Rec o, String prefix) {
		if (o.get(prefix + "user").isEmpty())
			return;
		Data.sn(b, pos, sn);
		Data.text(b, pos + 8, o.get(prefix + "user"), 16);
		Data.text(b, pos + 24, o.get(prefix + "name"), 16);
		Data.text(b, pos + 40, o.get(prefix + "phone"), 16);
		Data.time(b, pos + 56, o.get(prefix + "time"));
		Data.text(b, pos + 64, o.get(prefix + "desc"), 2560);
	}
}
