// Stands in for the main server's 0x2006 (delete a sub-user): the requesting big user's sub-user
// record is removed from the data (stat 8, record not found, for any other name).
package standin;

import standin.Data.Rec;

/** 0x2006: user16 -> the sub-user is removed. */
public final class DeleteSmallUser implements MainServer.Handler {
	@Override
	public byte[] handle(MainServer.Req r) {
		Rec u = SmallUserDetail.subUser(r, r.data(), 0);
		if (u != null)
			Data.remove(u);
		return new byte[0];
	}
}
