/*
 * Stand-in for the Bluetooth (SPP) ID card and Mifare reader that iDRBtDev drives; the device is not
 * rebuilt. Under Robolectric every caller of createRfcommSocketToServiceRecord gets the same socket:
 * this class serves on its pipes from a daemon thread, answering the library's frames from the SAM
 * number and the cards placed in it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothSocket;

public class IdReaderStandIn {
	public boolean samOk = true;
	public long[] samId = new long[5];
	public IdCard idCard;
	public MifareCard mifareCard;
	public final List<Integer> beepLed = Collections.synchronizedList(new ArrayList<Integer>());

	public static class IdCard {
		public String name, gender, nation, birthday, address, id, agency, expireStart, expireEnd;
		public byte[] photo;
		public byte[] fingerPrint = {};
		public String[] moreAddresses = {};
	}

	public static class MifareCard {
		public byte[] cid, version;
		public final byte[][] blocks = new byte[64][16];

		public MifareCard() {
			for(int sector = 0; sector < 16; sector++) {
				Arrays.fill(blocks[sector * 4 + 3], (byte)0xff);
			}
		}
	}

	private final DataInputStream in;
	private final OutputStream out;

	public IdReaderStandIn(BluetoothDevice device) throws IOException {
		ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
		in = new DataInputStream(socket.getOutputStreamSink());
		out = socket.getInputStreamFeeder();
		Thread thread = new Thread(this::serve, "IdReaderStandIn");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		try {
			while(true) {
				byte[] head = new byte[7];
				in.readFully(head, 0, 1);
				if(head[0] == 0x55) {
					byte[] frame = new byte[64];
					in.readFully(frame, 1, 63);
					out.write(typeAReply(frame));
					continue;
				}
				in.readFully(head, 1, 6);
				if(head[5] == (byte)0xc0 && head[6] == (byte)0xff) {
					beepLed.add((int)in.readByte());
					in.readByte();
					continue;
				}
				byte[] body = new byte[((head[5] & 0xff) << 8) | (head[6] & 0xff)];
				in.readFully(body);
				idReply(body[0], body[1]);
			}
		} catch(IOException e) {
			// The library closed the socket.
		}
	}

	private void idReply(byte cmd, byte para) throws IOException {
		ByteBuffer data = ByteBuffer.allocate(4096);
		byte sw = (byte)0x90;
		IdCard card = idCard;
		if(cmd == 0x11) {
			sw = samOk ? (byte)0x90 : 0x60;
		} else if(cmd == 0x12) {
			data.order(ByteOrder.LITTLE_ENDIAN);
			data.putShort((short)samId[0]).putShort((short)samId[1]);
			data.putInt((int)samId[2]).putInt((int)samId[3]).putInt((int)samId[4]);
		} else if(cmd == 0x20 && para == 0x01) {
			sw = card != null ? (byte)0x9f : (byte)0x80;
			data.put(new byte[card != null ? 4 : 0]);
		} else if(cmd == 0x20) {
			sw = card != null ? (byte)0x90 : (byte)0x81;
			data.put(new byte[card != null ? 8 : 0]);
		} else if(card == null) {
			sw = (byte)0x80;
		} else if(para == 0x03) {
			sw = card.moreAddresses.length > 0 ? (byte)0x90 : (byte)0x91;
			for(String address : card.moreAddresses) {
				data.put(pad(address, 35).getBytes(StandardCharsets.UTF_16LE));
			}
		} else {
			boolean withFingerPrint = para == 0x10;
			data.putShort((short)256).putShort((short)card.photo.length);
			if(withFingerPrint) {
				data.putShort((short)card.fingerPrint.length);
			}
			String text = pad(card.name, 15) + pad(card.gender, 1) + pad(card.nation, 2) + pad(card.birthday, 8)
					+ pad(card.address, 35) + pad(card.id, 18) + pad(card.agency, 15) + pad(card.expireStart, 8)
					+ pad(card.expireEnd, 8);
			data.put(pad(text, 128).getBytes(StandardCharsets.UTF_16LE));
			data.put(card.photo);
			if(withFingerPrint) {
				data.put(card.fingerPrint);
			}
		}

		int len = 3 + data.position() + 1;
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(new byte[] {(byte)0xaa, (byte)0xaa, (byte)0xaa, (byte)0x96, 0x69, (byte)(len >> 8), (byte)len, 0, 0, sw});
		reply.write(data.array(), 0, data.position());
		byte[] frame = reply.toByteArray();
		out.write(frame);
		out.write(checkSum(frame, 5));
	}

	/**
	 * value padded with spaces to width characters.
	 */
	private static String pad(String value, int width) {
		StringBuilder text = new StringBuilder(value);
		while(text.length() < width) {
			text.append(' ');
		}
		return text.toString();
	}

	private byte[] typeAReply(byte[] frame) {
		MifareCard card = mifareCard;
		byte cmd = frame[3];
		ByteBuffer payload = ByteBuffer.allocate(32);
		if(card == null) {
			payload.put((byte)0x71).put((byte)0x01);
		} else if(cmd == 0x00) {
			payload.put((byte)0x00).put((byte)0xff).put(card.version);
		} else if(cmd == 0x01) {
			payload.put((byte)0x56).put((byte)0xff);
		} else if(cmd == 0x02) {
			payload.put((byte)0x02).put((byte)0xff).put(card.cid);
		} else {
			int sector = frame[5], block = frame[6];
			byte[] trailer = card.blocks[sector * 4 + 3];
			int keyAt = frame[7] == 0x60 ? 0 : 10;
			if(!Arrays.equals(trailer, keyAt, keyAt + 6, frame, 8, 14)) {
				payload.put((byte)0x71).put((byte)0x02);
			} else if(cmd == 0x03) {
				payload.put((byte)0x03).put((byte)0xff).put(card.blocks[sector * 4 + block]);
			} else {
				System.arraycopy(frame, 14, card.blocks[sector * 4 + block], 0, 16);
				payload.put((byte)0x04).put((byte)0xff);
			}
		}

		byte[] reply = new byte[3 + payload.position() + 1];
		reply[0] = 0x55;
		reply[1] = (byte)0xaa;
		reply[2] = (byte)(payload.position() + 1);
		System.arraycopy(payload.array(), 0, reply, 3, payload.position());
		reply[reply.length - 1] = checkSum(reply, 0);
		return reply;
	}

	/**
	 * XOR of the bytes from offset up to the last one, which the check byte takes or already holds.
	 */
	private static byte checkSum(byte[] data, int offset) {
		byte sum = 0;
		for(int i = offset; i < data.length; i++) {
			sum ^= data[i];
		}
		return sum;
	}
}
