/*
 * Checks iDRBtDev's return codes and decoded fields against IdReaderStandIn, which answers over
 * the Robolectric Bluetooth socket from its own thread. Tests place cards and SAM flags on the
 * reader, and the reader reads them at each reply, so a test can change them between calls.
 * frameErrors instead writes bad replies into the socket directly.
 */
package com.Evtator.iDRBtLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.IdReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class iDRBtDevTest {
	/**
	 * JUnit makes a new instance for each test method, so each test starts with a fresh iDRBtDev.
	 */
	private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
	private final iDRBtDev dev = new iDRBtDev();

	private IdReaderStandIn openReader() throws IOException {
		IdReaderStandIn reader = new IdReaderStandIn(device);
		assertEquals(0, dev.openDevice(device));
		return reader;
	}

	/**
	 * Photo bytes run 0, 1, 2 and so on, wrapping through the byte cast. readBaseMsg expects a
	 * bitmap from 1024 bytes but none from 1000.
	 */
	private static IdReaderStandIn.IdCard idCard(String gender, String nation, int photoLength) {
		IdReaderStandIn.IdCard card = new IdReaderStandIn.IdCard();
		card.name = "张三";
		card.gender = gender;
		card.nation = nation;
		card.birthday = "19900101";
		card.address = "北京市东城区1号";
		card.id = "11010119900101123X";
		card.agency = "北京市公安局";
		card.expireStart = "20200101";
		card.expireEnd = "20400101";
		card.photo = new byte[photoLength];
		for(int i = 0; i < photoLength; i++) {
			card.photo[i] = (byte)i;
		}
		return card;
	}

	@Test
	public void openDevice() throws Exception {
		assertEquals(-1, dev.openDevice(null));
		assertEquals(0, dev.openDevice(device));
		dev.closeDevice();
	}

	@Test
	public void openDeviceConnectFails() throws Exception {
		// Robolectric's socket throws the set exception from connect once it is closed.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		socket.close();
		shadowOf(socket).setConnectException(new IOException("refused"));
		assertEquals(-3, dev.openDevice(device));
	}

	@Test
	public void samStatus() throws Exception {
		IdReaderStandIn reader = openReader();
		assertEquals(0, dev.GetSamStaus());
		// With samOk false the reader answers status 0x60 instead of 0x90, which is expected as
		// -5.
		reader.samOk = false;
		assertEquals(-5, dev.GetSamStaus());
		dev.closeDevice();
	}

	@Test
	public void samIdPrintsUnsignedParts() throws Exception {
		IdReaderStandIn reader = openReader();
		// The reader sends 5 and 1 as little-endian shorts and the rest as ints, so 3000000000
		// goes out negative. The expected text reads it unsigned and pads the first two parts to 2
		// digits and the last to 10.
		reader.samId = new long[] {5, 1, 12345678, 3000000000L, 42};
		iDRBtDev.SamIDInfo info = dev.new SamIDInfo();
		assertEquals(0, dev.GetSamId(info));
		assertEquals("05.01-12345678-3000000000-0000000042", info.samID);
	}

	@Test
	public void authenticate() throws Exception {
		IdReaderStandIn reader = openReader();
		assertEquals(-1, dev.Authenticate());
		reader.idCard = idCard("1", "01", 1024);
		assertEquals(0, dev.Authenticate());
	}

	@Test
	public void readBaseMsg() throws Exception {
		IdReaderStandIn reader = openReader();
		reader.idCard = idCard("1", "01", 1024);
		iDRBtDev.SecondIDInfo info = dev.new SecondIDInfo();
		assertEquals(0, dev.ReadBaseMsg(info));
		assertEquals("张三", info.name);
		assertEquals("男", info.gender);
		assertEquals("汉", info.folk);
		assertEquals("19900101", info.birthday);
		assertEquals("北京市东城区1号", info.address);
		assertEquals("11010119900101123X", info.id);
		assertEquals("北京市公安局", info.agency);
		assertEquals("20200101", info.expireStart);
		assertEquals("20400101", info.expireEnd);
		assertEquals(102, info.photo.getWidth());
		assertEquals(126, info.photo.getHeight());
		assertEquals(0, info.fingerPrint);

		// info is reused, so the second call must overwrite it: code 98 gives 其他, and a 1000-byte
		// photo leaves photo null rather than keeping the earlier bitmap.
		reader.idCard = idCard("2", "98", 1000);
		assertEquals(0, dev.ReadBaseMsg(info));
		assertEquals("女", info.gender);
		assertEquals("其他", info.folk);
		assertNull(info.photo);
	}

	@Test
	public void readBaseFPMsg() throws Exception {
		IdReaderStandIn reader = openReader();
		reader.idCard = idCard("1", "02", 1024);
		reader.idCard.fingerPrint = new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
		iDRBtDev.SecondIDInfo info = dev.new SecondIDInfo();
		byte[] fingerPrint = new byte[1024];
		assertEquals(0, dev.ReadBaseFPMsg(info, fingerPrint));
		assertEquals("蒙古", info.folk);
		// info.fingerPrint holds the byte count, while the bytes fill the start of the caller's
		// buffer.
		assertEquals(10, info.fingerPrint);
		assertArrayEquals(reader.idCard.fingerPrint, Arrays.copyOf(fingerPrint, 10));
		assertEquals(-2, dev.ReadBaseFPMsg(info, new byte[9]));
	}

	@Test
	public void getNewAppMsg() throws Exception {
		IdReaderStandIn reader = openReader();
		reader.idCard = idCard("1", "01", 1024);
		iDRBtDev.MoreAddrInfo addresses = dev.new MoreAddrInfo();
		// With no extra addresses the reader answers 0x91, yet the expected result is a count of
		// 0, not an error.
		assertEquals(0, dev.GetNewAppMsg(addresses));
		reader.idCard.moreAddresses = new String[] {"上海市黄浦区2号", "广州市越秀区3号"};
		assertEquals(2, dev.GetNewAppMsg(addresses));
		assertEquals("上海市黄浦区2号", addresses.addr0);
		assertEquals("广州市越秀区3号", addresses.addr1);
		assertNull(addresses.addr2);
	}

	@Test
	public void beepLed() throws Exception {
		IdReaderStandIn reader = openReader();
		assertEquals(0, dev.BeepLed(true, true, 100));
		// Both frames need not have reached the reader thread when BeepLed returns, so this waits
		// up to five seconds for the entries 3 and 0.
		long deadline = System.currentTimeMillis() + 5000;
		while(reader.beepLed.size() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertEquals(Arrays.asList(3, 0), reader.beepLed);
	}

	@Test
	public void typeACard() throws Exception {
		IdReaderStandIn reader = openReader();
		assertEquals(-6, dev.typeAFindCard());
		reader.mifareCard = new IdReaderStandIn.MifareCard();
		reader.mifareCard.cid = new byte[] {0x12, 0x34, 0x56, 0x78};
		reader.mifareCard.version = new byte[] {0x04, 0x00};
		assertEquals(0, dev.typeAFindCard());
		byte[] cid = new byte[4];
		assertEquals(0, dev.typeAReadCID(cid));
		assertArrayEquals(reader.mifareCard.cid, cid);
		byte[] version = new byte[2];
		assertEquals(0, dev.typeAReadSV(version));
		assertArrayEquals(reader.mifareCard.version, version);
	}

	@Test
	public void typeABlocks() throws Exception {
		IdReaderStandIn reader = openReader();
		reader.mifareCard = new IdReaderStandIn.MifareCard();
		byte[] key = {-1, -1, -1, -1, -1, -1};
		byte[] data = new byte[16];
		for(int i = 0; i < 16; i++) {
			data[i] = (byte)(0xa0 + i);
		}
		// Key type 0x61 makes the reader compare trailer bytes 10 to 15, and 0x60 bytes 0 to 5. A
		// new MifareCard's trailers are all 0xff, so this key passes for both.
		assertEquals(0, dev.typeAWriteBlock((byte)5, (byte)2, (byte)0x61, key, data));
		byte[] read = new byte[16];
		assertEquals(0, dev.typeAReadBlock((byte)5, (byte)2, (byte)0x60, key, read));
		assertArrayEquals(data, read);
		assertArrayEquals(data, reader.mifareCard.blocks[5 * 4 + 2]);

		byte[] wrongKey = {1, 2, 3, 4, 5, 6};
		// A wrong key gets 0x71 0x02 from the reader, which is expected as -6.
		assertEquals(-6, dev.typeAReadBlock((byte)5, (byte)2, (byte)0x60, wrongKey, read));
		assertEquals(-6, dev.typeAWriteBlock((byte)5, (byte)2, (byte)0x60, wrongKey, data));
		// Sector 16 and block 4 lie past the reader's 16 sectors of 4 blocks, and 0x62 is neither
		// 0x60 nor 0x61. Each case has its own code.
		assertEquals(-100, dev.typeAReadBlock((byte)16, (byte)0, (byte)0x60, key, read));
		assertEquals(-101, dev.typeAWriteBlock((byte)0, (byte)4, (byte)0x60, key, data));
		assertEquals(-102, dev.typeAReadBlock((byte)0, (byte)0, (byte)0x62, key, read));
	}

	@Test
	public void frameErrors() throws Exception {
		assertEquals(0, dev.openDevice(device));
		// No reader runs here: the frames go straight into the feeder of the socket the library
		// opened, so GetSamStaus reads exactly these.
		PipedOutputStream feeder = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
		// This frame has 0x68 after the four lead bytes where the reader sends 0x69, and is
		// expected to give -2.
		feeder.write(new byte[] {(byte)0xaa, (byte)0xaa, (byte)0xaa, (byte)0x96, 0x68, 0x00, 0x04, 0x00, 0x00, (byte)0x90, (byte)0x90});
		assertEquals(-2, dev.GetSamStaus());
		// Here that byte is right, but the check byte is 0x91 while the XOR of 00 04 00 00 90 is
		// 0x94, so -3 is expected.
		feeder.write(new byte[] {(byte)0xaa, (byte)0xaa, (byte)0xaa, (byte)0x96, 0x69, 0x00, 0x04, 0x00, 0x00, (byte)0x90, (byte)0x91});
		assertEquals(-3, dev.GetSamStaus());
	}
}
