/*
 * Runs iDRBtDev's app-side calls end to end against an IdReaderStandIn loaded with a SAM number,
 * an ID card and a Mifare card, and prints each return code and result instead of asserting it.
 * The reader is set up before openDevice. It reads its fields from its own thread as each command
 * arrives. closeDevice comes last.
 */
package com.Evtator.iDRBtLib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.IdReaderStandIn;

/**
 * The library as an app uses it, against the reader stand-in: mvn -B test -Dtest=ReadCardExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {
	@Test
	public void readCards() throws Exception {
		// The host's part: a device and the reader with its SAM and cards.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		IdReaderStandIn reader = new IdReaderStandIn(device);
		// IdReaderStandIn sends the last three parts as ints, so 3000000001 goes out with the sign
		// bit set. In the format iDRBtDevTest checks, GetSamId should give
		// 05.01-20231234-3000000001-0000000077.
		reader.samId = new long[] {5, 1, 20231234, 3000000001L, 77};
		IdReaderStandIn.IdCard card = new IdReaderStandIn.IdCard();
		card.name = "李四";
		card.gender = "2";
		card.nation = "03";
		card.birthday = "19851231";
		card.address = "天津市和平区南京路8号";
		card.id = "120101198512310026";
		card.agency = "天津市公安局和平分局";
		card.expireStart = "20150601";
		card.expireEnd = "20350601";
		// In iDRBtDevTest a 1024-byte photo decodes to a 102 by 126 bitmap. With 1000 bytes,
		// info.photo is null and the print below would throw.
		card.photo = new byte[1024];
		Arrays.fill(card.photo, (byte)0x5a);
		card.fingerPrint = new byte[] {0x43, 0x01, 0x02, 0x03};
		card.moreAddresses = new String[] {"天津市河西区友谊路1号", "天津市南开区鞍山道2号"};
		reader.idCard = card;
		reader.mifareCard = new IdReaderStandIn.MifareCard();
		reader.mifareCard.cid = new byte[] {(byte)0xde, (byte)0xad, (byte)0xbe, (byte)0xef};
		reader.mifareCard.version = new byte[] {0x00, 0x04};

		// The app's part.
		iDRBtDev dev = new iDRBtDev();
		System.out.println("openDevice: " + dev.openDevice(device));
		System.out.println("GetSamStaus: " + dev.GetSamStaus());
		iDRBtDev.SamIDInfo sam = dev.new SamIDInfo();
		System.out.println("GetSamId: " + dev.GetSamId(sam) + " " + sam.samID);
		System.out.println("Authenticate: " + dev.Authenticate());
		iDRBtDev.SecondIDInfo info = dev.new SecondIDInfo();
		System.out.println("ReadBaseMsg: " + dev.ReadBaseMsg(info) + " " + info.name + " " + info.gender + " "
				+ info.folk + " " + info.birthday + " " + info.address + " " + info.id + " " + info.agency + " "
				+ info.expireStart + "-" + info.expireEnd + " photo " + info.photo.getWidth() + "x" + info.photo.getHeight());
		// ReadBaseFPMsg is expected to copy the 4 fingerprint bytes into this buffer and set
		// info.fingerPrint to 4. A buffer shorter than the fingerprint gives -2.
		byte[] fingerPrint = new byte[1024];
		System.out.println("ReadBaseFPMsg: " + dev.ReadBaseFPMsg(info, fingerPrint) + " fingerprint bytes " + info.fingerPrint);
		iDRBtDev.MoreAddrInfo addresses = dev.new MoreAddrInfo();
		System.out.println("GetNewAppMsg: " + dev.GetNewAppMsg(addresses) + " " + addresses.addr0 + " / " + addresses.addr1);
		System.out.println("BeepLed: " + dev.BeepLed(true, true, 200));
		System.out.println("typeAFindCard: " + dev.typeAFindCard());
		byte[] version = new byte[2];
		System.out.println("typeAReadSV: " + dev.typeAReadSV(version) + " " + hex(version));
		byte[] cid = new byte[4];
		System.out.println("typeAReadCID: " + dev.typeAReadCID(cid) + " " + hex(cid));
		// Six 0xff bytes match the all-0xff trailer that a new MifareCard has in every sector.
		byte[] key = {-1, -1, -1, -1, -1, -1};
		byte[] block = "iDRBtLib block 1".getBytes("US-ASCII");
		System.out.println("typeAWriteBlock: " + dev.typeAWriteBlock((byte)1, (byte)1, (byte)0x60, key, block));
		byte[] read = new byte[16];
		System.out.println("typeAReadBlock: " + dev.typeAReadBlock((byte)1, (byte)1, (byte)0x60, key, read) + " " + hex(read));
		dev.closeDevice();
		// Nothing here waits for the reader thread, unlike iDRBtDevTest.beepLed, so the list may
		// not yet hold both flag entries.
		System.out.println("closeDevice; the reader saw beeper/LED flags " + reader.beepLed);
	}

	/**
	 * Formatter takes a negative byte as unsigned, so (byte)0xde gives DE and the cid prints
	 * DEADBEEF.
	 */
	private static String hex(byte[] data) {
		StringBuilder text = new StringBuilder();
		for(byte b : data) {
			text.append(String.format("%02X", b));
		}
		return text.toString();
	}
}
