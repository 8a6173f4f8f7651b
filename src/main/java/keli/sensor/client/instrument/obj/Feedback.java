package keli.sensor.client.instrument.obj;

/**
 * One user feedback record: user name (16), time (8), name (32), phone (32) and content, as the
 * raw bytes of the reply.
 */
public class Feedback {
	private byte[] username;
	private byte[] time;
	private byte[] name;
	private byte[] phone;
	private byte[] content;

	public Feedback(byte[] username, byte[] time, byte[] name, byte[] phone, byte[] content) {
		this.username = username;
		this.time = time;
		this.name = name;
		this.phone = phone;
		this.content = content;
	}

	public byte[] getUsername() {
		return username;
	}

	public byte[] getTime() {
		return time;
	}

	public byte[] getName() {
		return name;
	}

	public byte[] getPhone() {
		return phone;
	}

	public byte[] getContent() {
		return content;
	}
}
