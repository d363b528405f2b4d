/*
 * Drives a Bluetooth card reader through one RFCOMM socket: openDevice connects and stores the
 * socket and its streams, and every later command writes a request and then blocks reading the
 * reply through those same streams, so openDevice must succeed first. Resident-ID commands use
 * variable-length frames with a five-byte head, a big-endian length and an XOR checksum. sendFrame
 * sends them and recvFrame checks them, and each caller then checks the status byte, which is the
 * third byte of the payload. ID text is cut from fixed UTF-16LE offsets and the photo passes
 * through a native decoder into a Bitmap. Type-A card commands use fixed 64-byte frames with a
 * two-byte head instead.
 */
package com.Evtator.iDRBtLib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class iDRBtDev {
	private static final String TAG = "iDRBtDev";
	/**
	 * Service UUID looked up on the remote device when openDevice creates the RFCOMM socket.
	 */
	private static final UUID SPP_UUID = UUID	
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothDevice mDevice;
	
	/**
	 * Socket and streams are set by openDevice and cleared by closeDevice; sendData and recvData
	 * treat a null stream as not connected and return -1.
	 */
	private BluetoothSocket mSocket = null;
	private OutputStream mOutStream;
	private InputStream mInStream;
	
	/**
	 * Chunk size for each socket read in recvFrame and typeARecvFrame, and the exact size of every
	 * type-A frame sent.
	 */
	private static final int reportSize = 64;
	
	/**
	 * Status byte most ID commands require for success; findIDCard expects 0x9F instead, and
	 * GetNewAppMsg also accepts 0x91.
	 */
	private static final byte resultOk = (byte) 0x90;/*通信状态*/
	/**
	 * Leading bytes of every ID-reader frame; recvFrame rejects a reply whose first five bytes
	 * differ, and BeepLed folds them into its checksum.
	 */
	private static final byte[] packetHead=new byte[]{(byte)0xAA,(byte)0xAA,(byte)0xAA,(byte)0x96,(byte)0x69};
	/**
	 * Leading bytes of each type-A frame; typeASendFrame puts them first and includes them in the
	 * XOR checksum.
	 */
	private static final byte[] typeAHead=new byte[]{(byte)0x55,(byte)0xAA};
	private static final String male ="男"; //性别 男
	private static final String female ="女"; //性别 女
	/**
	 * Indexed by the two-digit nation code on the card minus one, so code 01 maps to entry 0;
	 * decodeBaseMsg falls back to 其他 for codes outside its accepted range.
	 */
	private static final String [] mStrNationList = {"汉","蒙古","回","藏","维吾尔","苗","彝","壮","布依","朝鲜","满","侗",
			"瑶","白","土家","哈尼","哈萨克","傣","黎","傈僳","佤","畲","高山","拉祜","水","东乡","纳西","景颇","柯尔克孜","土",
			"达斡尔","仫佬","羌","布朗","撒拉","毛南","仡佬","锡伯","阿昌","普米","塔吉克","怒","乌孜别克","俄罗斯","鄂温克",
			"德昂","保安","裕固","京","塔塔尔","独龙","鄂伦春","赫哲","门巴","珞巴","基诺","其他","其他","其他","其他","其他",
			"其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他",
			"其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","芒人","摩梭人","革家人","穿青人","入籍","其他族"};

	private static final int mPhotoWidth=102;
	/**
	 * Sizes decodeWlt's output: 308 bytes per row times 126 rows plus the 54-byte header gives
	 * 38862 bytes for dewlt to fill.
	 */
	private static final int mPhotoWidthBytes=308;
	private static final int mPhotoHeight=126;

	/**
	 * The holder classes are inner (non-static), so callers create them through an instance, as
	 * dev.new SamIDInfo().
	 */
	public class SamIDInfo
	{
		public String samID;
	};

	/**
	 * Filled by ReadBaseMsg or ReadBaseFPMsg; photo is null when the native decoder or the Bitmap
	 * decoding fails.
	 */
	public class SecondIDInfo{
		public String name;			 /*姓名*/
		public String gender;		 /*性别*/
		public String folk;			 /*民族*/
		public String birthday;		 /*出生日期*/
		public String address;		 /*住址*/
		public String id;			 /*公民身份号码*/
		public String agency;		 /*签发机关*/
		public String expireStart;	 /*有效期限起始日期*/
		public String expireEnd;	 /*有效期限截止日期*/
		public Bitmap  photo;
		/**
		 * ReadBaseMsg sets 0; ReadBaseFPMsg sets the number of fingerprint bytes copied into the
		 * caller's array.
		 */
		public int	   fingerPrint;  /*是否加载指纹，0-未载入，>0-载入了指纹*/
	}
	
	/**
	 * Filled by GetNewAppMsg, one field per 70-byte record; fields beyond the returned count keep
	 * their earlier values.
	 */
	public class MoreAddrInfo{
		public String addr0;
		public String addr1;
		public String addr2;
		public String addr3;
	}
	
	/**
	 * Native routine decodeWlt calls to turn the card's photo bytes into BMP bytes in bmp; a
	 * negative result is treated as failure.
	 */
	private native static int dewlt(byte[ ] wlt,byte[ ] bmp);	
	static{  
	    // Runs at class initialization; if the library cannot be loaded, initialization fails with
	    // UnsatisfiedLinkError before any method can run.
	    System.loadLibrary("dewlt-jni");
	}
	
	//open
	public int openDevice(BluetoothDevice device) {  
		// Returns 0 when connected, -1 for a null device, -2 if the socket cannot be created, -3
		// if connect fails (the socket is closed then) and -4 if the streams cannot be obtained.
		// connect() blocks until the link is made or fails.
		if(device == null)  {  
			Log.e(TAG, "device is null");             
			return -1;
		}

		mDevice = device;  
		try {  
			mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID); 
		} catch(IOException e) {
			Log.e(TAG, "create failed", e);  
			return -2;
		}
		
		try {
			mSocket.connect();
		} catch(IOException e) {
			Log.e(TAG, "connect failed", e);  
			try {
				mSocket.close();
			} catch(IOException e2) {
				Log.e(TAG, "close failed", e2);
			}
			return -3;
		}
		
		try {
			mInStream = mSocket.getInputStream();  
			mOutStream = mSocket.getOutputStream();
		} catch(IOException e) {
			Log.e(TAG, "get stream failed", e);  
			return -4;
		}

		return 0;
	}
	
	//close
	public void closeDevice() {
		// Closes input, output, then socket, and nulls the fields only after all three closed; if
		// a close throws, the fields keep their references. It dereferences all three, so it needs
		// a prior successful openDevice.
		try {
			mInStream.close();
			mOutStream.close();
			mSocket.close();
			mInStream = null;
			mOutStream = null;
			mSocket = null;
		} catch (IOException e) {  
			Log.e(TAG, "close failed", e);  
		}  
	}
	
	/**
	 * Writes the whole array in one call and returns its length, -1 when not connected, -2 on an
	 * I/O error. Locking covers only a single write, not a request and its reply.
	 */
	private int sendData(byte[] data){
		synchronized (this) {
			if(mOutStream == null) {				
				return -1;
			} else {
				try {
					mOutStream.write(data);
				} catch(IOException e) { 
					Log.e(TAG, "Exception during write", e);  
					return -2;
				}
			}
			
			return data.length;
		}
	}
	
	/**
	 * Blocks for one read of up to data.length bytes and returns the count, -1 when not connected
	 * or at end of stream, -2 on an I/O error; callers treat any negative value as a failed read.
	 */
	private int recvData(byte[] data) {
		synchronized (this) {
			if(mInStream == null) {				
				return -1;
			} else {
				try {
					return mInStream.read(data);
				} catch(IOException e) { 
					Log.e(TAG, "Exception during read", e);  
					return -2;
				}
			}
		}
	}
	
	/**
	 * XOR of count bytes from offset. A frame is valid when its checksummed span, checksum
	 * included, XORs to zero; the SAM-status request 00 03 11 FF ends in ED because
	 * 0x00^0x03^0x11^0xFF = 0xED.
	 */
	private byte CalcCheckSum(byte[] data, int offset, int count) {
		byte checkSum = 0;
		for(int i = 0; i < count; i++) {
			checkSum ^= data[offset + i];
		}
		
		return checkSum;
	}

	/**
	 * Callers supply the big-endian length and trailing checksum in data; only the head is added
	 * here. Returns 0, or -1 on write failure.
	 */
	private int sendFrame(byte[] data) {
		ByteBuffer buffer = ByteBuffer.allocate(packetHead.length + data.length);
		buffer.put(packetHead, 0, packetHead.length);
		buffer.put(data, 0, data.length);
		
		if(sendData(buffer.array()) < 0) {
			return -1;
		}

		return 0;
	}
	
	/**
	 * Reassembles one reply and returns the payload length. Reads 64-byte chunks until the head
	 * and two-byte length (7 bytes) arrive, then until the whole frame has. Returns -1 on read
	 * failure, -2 for a wrong head, -3 for a bad checksum, -4 if the frame would exceed data's
	 * length, which must hold the head too.
	 */
	private int recvFrame(byte[] data) {
		ByteBuffer buffer = ByteBuffer.allocate(data.length);
		byte[] temp = new byte[reportSize];
		int bufLen = 0;
		int readLen = 0;
		
		do {
			readLen = recvData(temp);
			if(readLen < 0) {
				return -1;
			}
			// Stops before the array copy overruns the frame buffer when a chunk is larger than
			// the space left.
			if(readLen > buffer.capacity() - bufLen) {
				return -4;
			}
			
			System.arraycopy(temp, 0, buffer.array(), bufLen, readLen);
			bufLen += readLen;
		} while(bufLen < 7);
		
		/*判断数据头*/
		byte[] head = new byte[packetHead.length];
		// Reading starts at position 0: the head check consumes bytes 0-4, then getShort takes
		// bytes 5-6 as a big-endian length.
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.get(head, 0, head.length);
		ByteBuffer bufferHead = ByteBuffer.wrap(head);
		ByteBuffer bufferPacketHead = ByteBuffer.wrap(packetHead);
		if(bufferHead.compareTo(bufferPacketHead)!=0){
			return -2;
		}
		
		short len = buffer.getShort();			
		// A length of 0x8000 or more reads as a negative short and is rejected, as is one longer
		// than the space after the 7 header bytes.
		if(len < 0 || len > buffer.remaining()) {
			return -4;
		}

		// Complete at head (5) + length field (2) + len bytes, e.g. len 3 needs 10 bytes; surplus
		// bytes in the last chunk are ignored.
		while(bufLen < len + packetHead.length + 2){
			readLen = recvData(temp);
			if(readLen < 0) {
				return -1;
			}
			if(readLen > buffer.capacity() - bufLen) {
				return -4;
			}
			
			System.arraycopy(temp, 0, buffer.array(), bufLen, readLen);
			bufLen += readLen;
		}

		// The span starts at the length field and covers len + 2 bytes, ending with the sender's
		// checksum byte, so a valid frame XORs to zero.
		byte checkSum = CalcCheckSum(buffer.array(), packetHead.length, len + 2);
		if(checkSum != 0) {
			return -3;
		}

		// Copies from position 7, past the length field; the checksum byte ends up at data[len-1].
		buffer.get(data, 0, len);
		return len;
	}

	/*
	 *	@brief	获取SAM状态
	 *	@param	无
	 *	@return 小于0-通信异常
	 *	        0 - SAM正常
	 *	        -5 - SAM异常
	 */
	public int GetSamStaus() {
		// Returns 0 for reply status 0x90, -5 for any other status, -1 on send failure, or
		// recvFrame's negative code.
		byte[] message = new byte[5];
		byte[] output = new byte[reportSize];
		message[0] = 0x00;
		message[1] = 0x03;
		message[2] = 0x11;
		message[3] = (byte) 0xff;
		message[4] = (byte) 0xed;
		
		if(sendFrame(message) < 0) {
			return -1;
		}

		int ret = recvFrame(output);
		if(ret < 0){
			return ret;
		}

		ByteBuffer buffer = ByteBuffer.wrap(output);
		byte result;
		// The first two payload bytes are skipped unchecked.
		buffer.get();
		buffer.get();	
		/*判断应答状态*/
		result = buffer.get();
		if(result != resultOk){
			return -5;
		}
		return 0;
	}

	/*
	 *	@brief	获取SAM编号
	 *	@param	samIDInfo 存放samID
	 *	@return 小于0-通信异常
	 */
	public int GetSamId(SamIDInfo samIDInfo) {
		// Same layout as GetSamStaus with checksum EE. After the status, reads two shorts and
		// three ints little-endian (16 bytes); samID is left untouched on any error.
		byte[] message = new byte[5];
		byte[] output = new byte[reportSize];
		message[0] = 0x00;
		message[1] = 0x03;
		message[2] = 0x12;
		message[3] = (byte) 0xff;
		message[4] = (byte) 0xee;
		
		if(sendFrame(message) < 0) {
			return -1;
		}

		int ret = recvFrame(output);
		if(ret < 0){
			return ret;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(output);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		byte result;
		buffer.get();
		buffer.get();
		/*判断应答状态*/
		result = buffer.get();
		if(result != resultOk){
			return -5;
		}
		
		short sbuf[] = new short[2];
		int ibuf[] = new int[3];
		long lbuf[] = new long[3];
		sbuf[0] = buffer.getShort();
		sbuf[1] = buffer.getShort();
		ibuf[0] = buffer.getInt();
		ibuf[1] = buffer.getInt();
		ibuf[2] = buffer.getInt();

		// Widens each int to unsigned: a negative value gains 2^32, so -1 (0xFFFFFFFF) becomes
		// 4294967295, which fills all ten %010d digits.
		lbuf[0] = ibuf[0];
		if(lbuf[0] < 0)
			lbuf[0] += 0x100000000L;
		lbuf[1] = ibuf[1];
		if(lbuf[1] < 0)
			lbuf[1] += 0x100000000L;
		lbuf[2] = ibuf[2];
		if(lbuf[2] < 0)
			lbuf[2] += 0x100000000L;

		// Pads to fixed widths: shorts 1 and 2 with ints 5, 7, 9 give
		// 01.02-00000005-0000000007-0000000009.
		samIDInfo.samID = String.format("%02d.%02d-%08d-%010d-%010d", sbuf[0], sbuf[1], lbuf[0], lbuf[1], lbuf[2]);
		return 0;
	}

	/*
	 *	@brief	寻卡操作
	 *	@param	inn   存放初始化码,4字节数据
	 *	@return 0-成功; 小于0 - 没有卡或操作失败
	 */
	private int findIDCard(byte[] inn){
		// Success needs reply status 0x9F, not resultOk; then the four bytes after the status go
		// into inn, which must hold 4.
		byte[] message = new byte[5];
		byte[] output = new byte[reportSize];
		message[0] = 0x00;
		message[1] = 0x03;
		message[2] = 0x20;
		message[3] = 0x01;
		message[4] = 0x22;
		
		if(sendFrame(message) < 0) {
			return -1;
		}

		int ret = recvFrame(output);
		if(ret < 0){
			return ret;
		}

		ByteBuffer buffer = ByteBuffer.wrap(output);

		byte result;
		buffer.get();
		buffer.get();
		/*判断应答状态*/
		result =buffer.get();
		if(result != (byte)0x9f){
			return -5;
		}
		buffer.get(inn,0,4);
		return 0;
	}

	/*
	 *	@brief	卡片选定
	 *	@param	sn   存放序列号,8字节数据
	 *	@return 0-成功; 小于0 - 操作失败
	 */
	private int selectIDCard(byte[] sn){
		// Requires status 0x90 and copies the eight bytes after the status into sn, which must
		// hold 8.
		byte[] message = new byte[5];
		byte[] output = new byte[reportSize];
		message[0]=0x00;
		message[1]=0x03;
		message[2]=0x20;
		message[3]=0x02;
		message[4]=0x21;
		
		if(sendFrame(message) < 0) {
			return -1;
		}
		
		int ret = recvFrame(output);
		if(ret < 0){
			return ret;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(output);
		
		byte result;
		buffer.get();
		buffer.get();
		/*判断应答状态*/
		result =buffer.get();
		if(result!=resultOk){
			return -5;
		}
		buffer.get(sn,0,8);
		return 0;	
	}
	
	
	/*
	 *	@brief	身份证读取返回0表示成功,参考错误代码
	 *	@param	无
	 *	@return 0 - 操作成功; -1-寻卡失败; -2-选定卡失败
	 */
	public int Authenticate(){
		// Runs find then select; either failure is reduced to -1 or -2, so the underlying
		// communication code is lost. The inn and sn values are discarded.
		byte[] inn   = new byte[4];
		byte[] sn    = new byte[8];
        
		int stat;

		stat = findIDCard(inn);
		if(stat < 0) {
			return -1;
		}
		
		stat = selectIDCard(sn);
		if(stat < 0){
			return -2;
		}
		
		return 0;
	}

	/**
	 * Decodes fields as UTF-16LE (two bytes per character) at fixed byte offsets: name 0-29,
	 * gender 30-31, nation 32-35, birthday 36-51, address 52-121, id 122-157, agency 158-187,
	 * validity start 188-203 and end 204-219. This is why ReadBaseMsg demands at least 220 bytes.
	 */
	private static void decodeBaseMsg(byte[] msg, SecondIDInfo sIDInfo) {
		String str = "";
		try {
			str = new String(msg, 0, 30, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			str = "";
			e.printStackTrace();
		}
		StringBuffer strBuffer = new StringBuffer(str);
		// Walks back from index 14 deleting spaces until a non-space; index 0 is never removed.
		// Two characters followed by 13 spaces become just those two characters.
		if(strBuffer.length()>=15) {
			for(int i=14;i>0;i--) {
				if(strBuffer.charAt(i)== ' ') {
					strBuffer.deleteCharAt(i);
				}else {
					break;
				}
			}
		}
		sIDInfo.name=strBuffer.toString();  		  
		try {
			str = new String(msg, 30, 2, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			str = "";
			e.printStackTrace();
		}
		// Character '1' gives 男; any other character gives 女.
		if(str.charAt(0) == '1') {
			sIDInfo.gender = new String(male);
		} else {
			sIDInfo.gender = new String(female);
		}
		try {
			str = new String(msg, 32, 4, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			str = "";
			e.printStackTrace();
		}
		// A non-numeric code throws NumberFormatException out of the calling read method. Code 01
		// yields 汉; codes below 1 or not below the table length give 其他.
		int iNation = Integer.parseInt(str);
		if(iNation >= 1 && iNation < mStrNationList.length) {
			sIDInfo.folk = new String(mStrNationList[iNation-1]);
		} else {
			sIDInfo.folk = new String("其他");
		}
		try {
			str = new String(msg, 36, 16, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			str = "";
			e.printStackTrace();
		}
		// Birthday and both validity dates are stored as raw 8-character strings with no parsing
		// or trimming.
		sIDInfo.birthday = new String(str);
		try {
			str = new String(msg, 52, 70, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			str = "";
			e.printStackTrace();
		}
		strBuffer = new StringBuffer(str);
		// The 35-character address is trimmed from index 34 in the same way as the name.
		if(strBuffer.length()>=35) {
			for(int i=34;i>0;i--) {
				if(strBuffer.charAt(i)== ' ') {
					strBuffer.deleteCharAt(i);
				}else {
					break;
				}
			}
		}
		sIDInfo.address = strBuffer.toString();  
		try {
			str = new String(msg, 122, 36, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			str = "";
			e.printStackTrace();
		}
		// The 18-character id number is stored untrimmed.
		sIDInfo.id = new String(str);
		try {
			str = new String(msg, 158, 30, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			str = "";
			e.printStackTrace();
		}
		strBuffer = new StringBuffer(str);
		if(strBuffer.length()>=15) {
			for(int i=14;i>0;i--) {
				if(strBuffer.charAt(i)== ' ') {
					strBuffer.deleteCharAt(i);
				}else {
					break;
				}
			}
		}
		sIDInfo.agency = strBuffer.toString();  
		try {
			str = new String(msg, 188, 16, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			str = "";
			e.printStackTrace();
		}
		sIDInfo.expireStart = new String(str);
		try {
			str = new String(msg, 204, 16, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			str = "";
			e.printStackTrace();
		}
		sIDInfo.expireEnd = new String(str);
	}	
	
	/**
	 * Returns null if dewlt fails; otherwise BitmapFactory parses the filled BMP bytes and itself
	 * returns null if they do not form a decodable image.
	 */
	private static Bitmap decodeWlt(byte[] photo) {
		/* 像素数据加54字节BMP文件头 */
		byte[ ] bitmap = new byte[mPhotoWidthBytes * mPhotoHeight + 54];
		int ret;
		
		ret = dewlt(photo,bitmap);
		if(ret < 0) {
			return null;
		}
		
		return BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
	}

	/*
	 *	@brief	读取二代证基本信息(包含照片)
	 *	@param	sIDInfo 存放信息的结构体
	 *	@return 0 - 操作成功; -1 - 发送失败; -2 - 接收失败; -5 - 应答状态异常
	 */
	public int ReadBaseMsg(SecondIDInfo sIDInfo) {
		// The 0x540 (1344) byte buffer bounds the whole frame. Returns -1 on send failure, -2 for
		// any receive, framing or length error (recvFrame's code is replaced), -5 for a status
		// other than 0x90.
		byte[] message = new byte[5];
		byte[] output = new byte[0x540];
		
		message[0] = 0x00;
		message[1] = 0x03;
		message[2] = 0x30;
		message[3] = 0x01;
		message[4] = 0x32;
		
		if(sendFrame(message) < 0) {
			return -1;
		}

		int ret = recvFrame(output);
		if(ret < 0) {
			return -2;
		}

		ByteBuffer buffer = ByteBuffer.wrap(output);
		buffer.order(ByteOrder.BIG_ENDIAN);

		byte result;
		buffer.get();
		buffer.get();
		result = buffer.get();
		if(result != resultOk) {
			return -5;
		}

		// The status is followed by big-endian text and photo lengths. The text must be at least
		// 220 bytes so every decodeBaseMsg offset is in range, and both blocks must fit in the
		// rest of the buffer.
		short mlen = buffer.getShort();
		short plen = buffer.getShort();
		if(mlen < 220 || plen < 0 || mlen + plen > buffer.remaining()) {
			return -2;
		}

		// Text and photo follow back to back; bytes after them, such as the checksum, are ignored.
		byte[] msg = new byte[mlen];
		byte[] photo = new byte[plen];
		buffer.get(msg, 0, mlen);
		buffer.get(photo, 0, plen);
		
		decodeBaseMsg(msg, sIDInfo);

		sIDInfo.photo = decodeWlt(photo);
		sIDInfo.fingerPrint = 0;

		return 0;
	}

	/*
	 *	@brief	读取二代证基本信息(包含照片和指纹)
	 *	@param	sIDInfo     存放信息的结构体
	 *	@param	fingerPrint 存放指纹
	 *	@return 0 - 操作成功; -1 - 发送失败; -2 - 接收失败; -3 - 应答状态异常
	 */
	public int ReadBaseFPMsg(SecondIDInfo sIDInfo, byte[] fingerPrint) {
		// Like ReadBaseMsg, but with a third length for fingerprint bytes and a 0x940 (2368) byte
		// buffer, and a bad status returns -3. The fingerprint length must not exceed the caller's
		// array, which is filled from offset 0.
		byte[] message = new byte[5];
		byte[] output = new byte[0x940];

		message[0] = 0x00;
		message[1] = 0x03;
		message[2] = 0x30;
		message[3] = 0x10;
		message[4] = 0x23;
		
		if(sendFrame(message) < 0) {
			return -1;
		}

		int ret = recvFrame(output);
		if(ret < 0) {
			return -2;
		}

		ByteBuffer buffer = ByteBuffer.wrap(output);
		buffer.order(ByteOrder.BIG_ENDIAN);

		byte result;
		buffer.get();
		buffer.get();
		result = buffer.get();
		if(result != resultOk) {
			return -3;
		}

		short mlen = buffer.getShort();
		short plen = buffer.getShort();
		short flen = buffer.getShort();
		if(mlen < 220 || plen < 0 || flen < 0
				|| mlen + plen + flen > buffer.remaining()
				|| flen > fingerPrint.length) {
			return -2;
		}

		byte[] msg = new byte[mlen];
		byte[] photo = new byte[plen];
		buffer.get(msg, 0, mlen);
		buffer.get(photo, 0, plen);
		buffer.get(fingerPrint, 0, flen);
		
		decodeBaseMsg(msg, sIDInfo);

		sIDInfo.photo = decodeWlt(photo);
		sIDInfo.fingerPrint = flen;

		return 0;
	}

	/**
	 * Accepts status 0x90 or 0x91; returns the number of 70-byte records stored, or -1, -2 or -5
	 * on failure.
	 */
	public int GetNewAppMsg(MoreAddrInfo mAddr) {
		byte[] message = new byte[5];
		byte[] output = new byte[0x140];

		message[0] = 0x00;
		message[1] = 0x03;
		message[2] = 0x30;
		message[3] = 0x03;
		message[4] = 0x30;

		if(sendFrame(message) < 0) {
			return -1;
		}

		int ret = recvFrame(output);
		if(ret < 0) {
			return -2;
		}

		ByteBuffer buffer = ByteBuffer.wrap(output);
		buffer.order(ByteOrder.BIG_ENDIAN);

		byte result;
		buffer.get();
		buffer.get();
		result = buffer.get();
		if(result != resultOk && result != (byte)0x91) {
			return -5;
		}
		
		String str = "";
		// The payload length divided by 70, rounded down; the payload also holds three leading
		// bytes and the checksum, so 284 gives 4 and 74 gives 1. The 320-byte buffer caps the
		// payload at 313 bytes, so there are at most four records, matching the switch.
		int num = ret / 70;
		byte[] data = new byte[280];
		// Always takes 280 bytes after the status; bytes beyond the received frame are the
		// buffer's zeros.
		buffer.get(data);
		
		for(int i = 0; i < num; i++) {
			try {
				str = new String(data, i * 70, 70, "UTF-16LE");
			} catch(UnsupportedEncodingException e) {
				str = "";
				e.printStackTrace();
			}
			// Each 35-character record is trimmed of trailing spaces from index 34.
			StringBuffer strBuffer = new StringBuffer(str);
			if(strBuffer.length()>=35) {
				for(int j=34;j>0;j--) {
					if(strBuffer.charAt(j)== ' ') {
						strBuffer.deleteCharAt(j);
					}else {
						break;
					}
				}
			}
			switch(i) {
				case 0:
					mAddr.addr0 = strBuffer.toString();
					break;
				case 1:
					mAddr.addr1 = strBuffer.toString();
					break;
				case 2:
					mAddr.addr2 = strBuffer.toString();
					break;
				case 3:
					mAddr.addr3 = strBuffer.toString();
					break;
			}
		}
		
		return num;
	}

	/**
	 * Sends a nine-byte frame: head, two command bytes, a flag byte (2 for beep, 1 for LED, 3 for
	 * both) and an XOR over the first eight bytes. It sleeps the calling thread for duration
	 * milliseconds, then resends with flags 0. Send results are ignored, no reply is read, and it
	 * always returns 0.
	 */
	public int BeepLed(boolean beepOn, boolean ledOn, int duration) { 
		byte[] message = new byte[9];

		System.arraycopy(packetHead, 0, message, 0, packetHead.length);
		
		message[5] = (byte)0xc0;
		message[6] = (byte)0xff;
		message[7] = 0;
		if(beepOn)
			message[7] += 2;
		if(ledOn)
			message[7] += 1;
		// Unlike recvFrame, the head is part of this checksum: the head bytes XOR to 0x55 and C0
		// FF bring it to 0x6A, so flags 0 give 0x6A and flags 3 give 0x69.
		message[8] = CalcCheckSum(message, 0, 8);
		sendData(message);
		SystemClock.sleep(duration);

		message[7] = 0;
		message[8] = CalcCheckSum(message, 0, 8);
		sendData(message);

		return 0;
	}
	
	/**
	 * Writes 55 AA, then data[0] bytes (data[0] counts itself), then the XOR of all before it,
	 * zero-padded to 64 bytes; 04 01 FF FF becomes 55 AA 04 01 FF FF FA. data[0] must fit within
	 * data and at most 61. Returns -1 unless all 64 bytes were written.
	 */
	private int typeASendFrame(byte[] data) {
		ByteBuffer buffer = ByteBuffer.allocate(reportSize);
		buffer.put(typeAHead);
		buffer.put(data, 0, data[0]);
		
		/*更新校验和*/
		byte checkSum = CalcCheckSum(buffer.array(), 0, typeAHead.length + data[0]);
		buffer.put(checkSum);
		
		if(sendData(buffer.array()) < reportSize) {
			return -1;
		}

		return 0;
	}
	
	/**
	 * Expects the whole reply in one read. Returns -2 on read failure, -3 for a wrong head, -4 for
	 * a bad length or checksum, else 0.
	 */
	private int typeARecvFrame(byte[] data) {
		ByteBuffer buffer = ByteBuffer.allocate(reportSize);
		
		int ret = recvData(buffer.array());
		if(ret < 0) {
			return -2;
		}

		/*判断数据头*/
		byte[] head = new byte[typeAHead.length];
		buffer.get(head, 0, head.length);
		ByteBuffer bufferHead = ByteBuffer.wrap(head);
		ByteBuffer bufferTypeAHead = ByteBuffer.wrap(typeAHead);
		if(bufferHead.compareTo(bufferTypeAHead)!=0){
			return -3;
		}
		
		// The length byte is signed, so values above 127 read negative and are rejected. As in
		// typeASendFrame it counts itself, so the XOR over head, length byte and len more bytes
		// ends at the trailing checksum and must be zero.
		short len = buffer.get();
		if(len < 0 || len > buffer.remaining() || len > data.length) {
			return -4;
		}

		int checkSum = CalcCheckSum(buffer.array(), 0, typeAHead.length + 1 + len);
		if(checkSum != 0) {
			return -4;
		}

		// Copies from after the length byte, so data[0] is the first reply byte and the checksum
		// lands at data[len-1].
		buffer.get(data, 0, len);
		return 0;
	}
	
	/*
	 *	@brief	寻新卡
	 *	@param	无
	 *	@return 0-成功; -1-发送失败; -5-响应状态字不正确; -6-error code异常
	 */
	public int typeAFindCard() {
		// Request 04 01 FF FF. Success needs reply bytes 56 FF; a first byte 0x71 gives -6, others
		// -5, and typeARecvFrame's -2, -3 or -4 pass through.
		byte[] message = new byte[16];
		byte[] output = new byte[reportSize];
		message[0] = 0x04;
		message[1] = 0x01;
		message[2] = (byte)0xff;
		message[3] = (byte)0xff;
		
		if(typeASendFrame(message) < 0) {
			return -1;
		}

		int ret = typeARecvFrame(output);
		if(ret < 0){
			return ret;
		}
		
		if((output[0] == (byte)0x56) && (output[1] == (byte)0xff)) {
			return 0;
		} else if(output[0] == (byte)0x71) {
			return -6;
		} else {
			return -5;
		}
	}
	
	/*
	 *	@brief	读卡片ID号
	 *	@param	data 存放4字节卡号
	 *	@return 0-成功; -1-发送失败; -5-响应状态字不正确; -6-error code异常
	 */
	public int typeAReadCID(byte[] data) {
		// Command 02; on a 02 FF reply, reply bytes 2-5 go into data, which must hold 4.
		byte[] message = new byte[16];
		byte[] output = new byte[reportSize];
		message[0] = 0x04;
		message[1] = 0x02;
		message[2] = (byte)0xff;
		message[3] = (byte)0xff;
		
		if(typeASendFrame(message) < 0) {
			return -1;
		}

		int ret = typeARecvFrame(output);
		if(ret < 0){
			return ret;
		}
		
		if((output[0] == (byte)0x02) && (output[1] == (byte)0xff)) {
			System.arraycopy(output, 2, data, 0, 4);
			return 0;
		} else if(output[0] == (byte)0x71) {
			return -6;
		} else {
			return -5;
		}
	}
	
	/*
	 *	@brief	读卡片版本
	 *	@param	data 存放2字节卡片版本
	 *	@return 0-成功; -1-发送失败; -5-响应状态字不正确; -6-error code异常
	 */
	public int typeAReadSV(byte[] data) {
		// Command 00; on a 00 FF reply, reply bytes 2-3 go into data, which must hold 2.
		byte[] message = new byte[16];
		byte[] output = new byte[reportSize];
		message[0] = 0x04;
		message[1] = 0x00;
		message[2] = (byte)0xff;
		message[3] = (byte)0xff;
		
		if(typeASendFrame(message) < 0) {
			return -1;
		}

		int ret = typeARecvFrame(output);
		if(ret < 0){
			return ret;
		}
		
		if((output[0] == (byte)0x00) && (output[1] == (byte)0xff)) {
			System.arraycopy(output, 2, data, 0, 2);
			return 0;
		} else if(output[0] == (byte)0x71) {
			return -6;
		} else {
			return -5;
		}
	}
	
	/*
	 *	@brief	读指定区块
	 *	@param	sectorNo 扇区号 0~15
	 *	        blockNo 区块号 0~3
	 *	        encyType 秘钥类型 0x60-KeyA; 0x61-KeyB
	 *	        encyKey 秘钥6字节
	 *	        data 区块内容16字节
	 *	@return 0-成功; -1-发送失败; -5-响应状态字不正确; -6-error code异常
	 *	        -100-sectorNo参数错误; -101-blockNo参数错误; -102-encyType参数错误
	 */
	public int typeAReadBlock(byte sectorNo, byte blockNo, byte encyType, byte[] encyKey, byte[] data) {
		// Parameters are checked before any I/O. Length 0x0C (12) covers length, command, FF,
		// sector, block, key type and six key bytes. encyKey must hold 6 bytes and data 16, filled
		// from reply bytes 2-17 on a 03 FF reply.
		byte[] message = new byte[16];
		byte[] output = new byte[reportSize];
		
		if(!((sectorNo >= 0) && (sectorNo <= 15))) {
			return -100;
		}

		if(!((blockNo >= 0) && (blockNo <= 3))) {
			return -101;
		}

		if(!((encyType >= 0x60) && (encyType <= 0x61))) {
			return -102;
		}
		
		message[0] = 0x0c;
		message[1] = 0x03;
		message[2] = (byte)0xff;
		message[3] = sectorNo;
		message[4] = blockNo;
		message[5] = encyType;
		System.arraycopy(encyKey, 0, message, 6, 6);
		
		if(typeASendFrame(message) < 0) {
			return -1;
		}

		int ret = typeARecvFrame(output);
		if(ret < 0){
			return ret;
		}
		
		if((output[0] == (byte)0x03) && (output[1] == (byte)0xff)) {
			System.arraycopy(output, 2, data, 0, 16);
			return 0;
		} else if(output[0] == (byte)0x71) {
			return -6;
		} else {
			return -5;
		}
	}
	
	/*
	 *	@brief	写指定区块
	 *	@param	sectorNo 扇区号 0~15
	 *	        blockNo 区块号 0~3
	 *	        encyType 秘钥类型 0x60-KeyA; 0x61-KeyB
	 *	        encyKey 秘钥6字节
	 *	        data 区块内容16字节
	 *	@return 0-成功; -1-发送失败; -5-响应状态字不正确; -6-error code异常
	 *	        -100-sectorNo参数错误; -101-blockNo参数错误; -102-encyType参数错误
	 */
	public int typeAWriteBlock(byte sectorNo, byte blockNo, byte encyType, byte[] encyKey, byte[] data) {
		// Same checks as typeAReadBlock; length 0x1C (28) adds the 16 bytes of data at offset 12.
		// Success needs a 04 FF reply, and nothing else in it is used.
		byte[] message = new byte[32];
		byte[] output = new byte[reportSize];
		
		if(!((sectorNo >= 0) && (sectorNo <= 15))) {
			return -100;
		}

		if(!((blockNo >= 0) && (blockNo <= 3))) {
			return -101;
		}

		if(!((encyType >= 0x60) && (encyType <= 0x61))) {
			return -102;
		}
		
		message[0] = 0x1c;
		message[1] = 0x04;
		message[2] = (byte)0xff;
		message[3] = sectorNo;
		message[4] = blockNo;
		message[5] = encyType;
		System.arraycopy(encyKey, 0, message, 6, 6);
		System.arraycopy(data, 0, message, 12, 16);
		
		if(typeASendFrame(message) < 0) {
			return -1;
		}

		int ret = typeARecvFrame(output);
		if(ret < 0){
			return ret;
		}
		
		if((output[0] == (byte)0x04) && (output[1] == (byte)0xff)) {
			return 0;
		} else if(output[0] == (byte)0x71) {
			return -6;
		} else {
			return -5;
		}
	}
}
