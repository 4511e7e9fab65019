/*
 * Drives a card over a serial port whose power is switched through PowerHelper. openPort powers
 * the 5V and GPIO lines, waits one second and opens devName at 115200 baud. loadIccid and
 * writeImsi each send command sequences wrapped by SenterPacketHelper.buildRequest, read every
 * reply with readSerialResponse and check the hex of the reply against expected status values.
 * Every return path of both methods calls closePort, which also cuts power, so openPort must be
 * called again before each of them.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import android_serialport_api.SerialPort;
import cn.com.ralvivan.gpio.PowerHelper;
import cn.com.ralvivan.sdkdefault.helper.SenterPacketHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SerialCardReader extends HandlerThread {
	private SerialPort serialPort;
	private String devName;
	private InputStream inputStream;

	private OutputStream outputStream;

	/**
	 * Returns 0 when both the APDU and status replies pass, 1 when the APDU reply fails (after a
	 * card reset) and -1 on a write error or a failed status reply. The ICCID's ASCII bytes are
	 * copied into iccid, which must be at least that long.
	 */
	public final int loadIccid(byte[] iccid) {
		byte[] iCheck = null;

		byte[] initResponse = null;
		byte[] request = null;

		// Only the last init command's reply is kept in initResponse, and the ICCID is parsed from
		// it. A no-card reply triggers startPacketShort, but the loop still goes on to the next
		// command.
		for (int i = 0; i < SenterPacketHelper.initCommands.length; i++) {
			request = SenterPacketHelper.buildRequest(SenterPacketHelper.initCommands[i]);
			try {
				// When outputStream is null nothing is written, but a reply is still read from
				// serialPort.
				if (outputStream != null) {
					DeviceLog.log("SENTER.DEVICE_LOG", "serial write:" + android_serialport_api.b.b(request));
					outputStream.write(request);
				}
			} catch (IOException e) {
				e.printStackTrace();

				try {
					outputStream.write(SenterPacketHelper.startPacketShort);
				} catch (IOException e1) {
					e1.printStackTrace();
					closePort();
					return -1;
				}

			}
			initResponse = SenterPacketHelper.readSerialResponse(serialPort);

			if (SenterPacketHelper.isNoCardResponse(initResponse)) {
				if (outputStream != null) {
					try {
						outputStream.write(SenterPacketHelper.startPacketShort);
					} catch (IOException e) {
						e.printStackTrace();
						closePort();
						return -1;
					}
				}
			}
		}

		// 获取ICCID
		String ccid = SenterPacketHelper.parseCcid(initResponse);
		// An all-zero-run or empty ICCID only triggers startPacketShort, and the code still
		// continues to copy it.
		if (ccid.indexOf("00000000") >= 0 || ccid.length() == 0) {
			if (outputStream != null) {
				try {
					outputStream.write(SenterPacketHelper.startPacketShort);
				} catch (IOException e) {
					e.printStackTrace();
					closePort();
					return -1;
				}

			}
		}
		byte[] ccidBytes = ccid.getBytes();
		System.arraycopy(ccidBytes, 0, iccid, 0, ccidBytes.length);

		DeviceLog.log("SENTER.DEVICE_LOG", "iccid ascii:" + android_serialport_api.b.b(ccidBytes));

		String tmpString = "";

		request = null;
		for (int i = 0; i < SenterPacketHelper.apduCommands.length; i++) {
			request = SenterPacketHelper.buildRequest(SenterPacketHelper.apduCommands[i]);

			if (outputStream != null) {
				DeviceLog.log("SENTER.DEVICE_LOG", "serial write:" + android_serialport_api.b.b(request));

				try {

					outputStream.write(request);
				} catch (IOException e) {
					e.printStackTrace();
					closePort();
					return -1;
				}

			}

			iCheck = SenterPacketHelper.readSerialResponse(serialPort);

			if (SenterPacketHelper.isNoCardResponse(iCheck)) {
				if (outputStream != null) {
					try {
						outputStream.write(SenterPacketHelper.startPacketShort);
					} catch (IOException e) {
						e.printStackTrace();
						closePort();
						return -1;
					}
				}
			}
		}
		// The first two reply bytes are skipped and the rest become lowercase hex. An 11-byte body
		// gives 22 characters: 18 of 0xFF padding and then a 4-character status word.
		for (int k = 2; k < iCheck.length; k++) {
			String hex = String.format("%02x", iCheck[k]);
			tmpString += hex;
		}
		if (tmpString.length() != 22) {
			resetCard();
			closePort();
			return 1;
		}
		String padding = tmpString.substring(0, 18);
		String statusWord = tmpString.substring(18, 22);
		// equalsIgnoreCase is needed because %02x yields lowercase "ff".
		if (false == "FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(padding)) {
			resetCard();
			closePort();
			return 1;
		}
		if (false == "9000".equalsIgnoreCase(statusWord)) {
			resetCard();
			closePort();
			return 1;
		}
		// 第二步验证卡的读写情况
		request = null;
		for (int i = 0; i < SenterPacketHelper.statusCommands.length; i++) {
			request = SenterPacketHelper.buildRequest(SenterPacketHelper.statusCommands[i]);
			if (outputStream != null) {
				DeviceLog.log("SENTER.DEVICE_LOG", "serial write:" + android_serialport_api.b.b(request));

				try {

					outputStream.write(request);
				} catch (IOException e) {
					e.printStackTrace();
					closePort();
					return -1;
				}

			}

			iCheck = SenterPacketHelper.readSerialResponse(serialPort);

			if (SenterPacketHelper.isNoCardResponse(iCheck)) {
				if (outputStream != null) {
					try {
						outputStream.write(SenterPacketHelper.startPacketShort);
					} catch (IOException e) {
						e.printStackTrace();
						closePort();
						return -1;
					}
				}
			}
		}

		// The reset is sent before the status reply is checked, so it happens whether the check
		// passes or fails.
		resetCard();

		tmpString = "";
		for (int k = 2; k < iCheck.length; k++) {

			String hex = String.format("%02x", iCheck[k]);
			tmpString = tmpString + hex;
		}
		// Failures from this point return -1, not 1, and no further reset is sent.
		if (tmpString.length() != 22) {

			closePort();
			return -1;
		}
		padding = tmpString.substring(0, 18);
		statusWord = tmpString.substring(18, 22);
		if (false == "FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(padding)) {

			closePort();
			return -1;
		}
		if (false == "9000".equalsIgnoreCase(statusWord)) {
			closePort();
			return -1;
		}
		closePort();
		return 0;
	}

	/**
	 * Always returns true, even when opening throws, in which case the streams may stay null; the
	 * write paths check for that. Existing port and stream objects are reused, so only missing
	 * ones are opened.
	 */
	public final boolean openPort() {
		Log.d("SerialPortCardReader", "OpenPort*****");
		PowerHelper.getInstance().enable5V();
		PowerHelper.getInstance().enableGpio();
		try {
			/* Open the serial port */
			SystemClock.sleep(1000);
			if (serialPort == null) {
				serialPort = new SerialPort(new File(devName), 115200, 0);
				Log.d("SerialPortCardReader", serialPort + "");
			}
			if (outputStream == null) {
				outputStream = serialPort.getOutputStream();
				Log.d("SerialPortCardReader", outputStream + "");
			}
			if (inputStream == null) {
				inputStream = serialPort.getInputStream();
				Log.d("SerialPortCardReader", inputStream + "");
			}

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Runs a script of '!'-separated entries, each written as "hex command,S,,expected", and then
	 * sends an IMSI write. It returns false as soon as a reply does not match.
	 */
	public final boolean writeImsi(String imsi, String phoneNumber) {
		byte[] request;
		byte[] iCheck;
		String tmpString;
		String phone = "";
		// "+86" is removed and the number is wrapped as "801986"+number+"F". Each character pair
		// is then swapped, so "1380013" gives "80198613800 13F" and then "089168310810F3".
		phone = phoneNumber.replace("+86", "");
		phone = "801986" + phone + "F";
		String sb = phone;
		// Integer division means that an odd total length drops the last character.
		int len = sb.length() / 2;

		String s;
		String res = "";
		for (int l = 0; l < len; l++) {
			s = sb.substring(1, 2);
			res = res + s;
			s = sb.substring(0, 1);
			res = res + s;
			sb = sb.substring(2);
		}
		sb = res;

		String socardApduCmd = "!A0A40000023F00,S,,9FXX"
				+ "!A0A40000027F10,S,,9FXX"
				+ "!A0A40000026F42,S,,9FXX"
				+ "!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF"
				+ sb
				+ "FFFFFFFFFFFF,S,,9000";

		// The leading '!' makes the first element empty, so the loop starts at 1.
		String[] socardApduCmdList = socardApduCmd.split("!", 0);

		for (int i = 1; i < socardApduCmdList.length; i++) {// 依次解析每条命令，进行写卡
			// 将读出是值和预期值比较，决定读写卡是否失败

			String sbbb = socardApduCmdList[i];

			// The expected value is the text after ",,", and the command is the text before the
			// first comma.
			int index = sbbb.indexOf(",,");

			if (-1 == index) {
				Log.d("", "写卡脚本格式解析返回字符错误！");
				closePort();
				return false;
			}

			String s_succeessvalue = sbbb.substring(index + 2).trim();
			sbbb = sbbb.substring(0, index);

			index = sbbb.indexOf(",");
			if (-1 == index) {
				Log.d("", "写卡脚本格式解析脚本命令错误！");
				closePort();
				return false;
			}
			String s_sendzhiling = sbbb.substring(0, index);

			// 转换成Byte数组

			byte[] bsendzhiling = new byte[s_sendzhiling.length() / 2];
			int sstemp = 0;
			for (int b = 0; b < s_sendzhiling.length(); b = b + 2) {
				bsendzhiling[sstemp] = (byte) Integer.parseInt(
						s_sendzhiling.substring(b, b + 2), 16);
				sstemp++;
			}
			DeviceLog.log("SENTER.DEVICE_LOG",
					"bsendzhiling:" + android_serialport_api.b.b(bsendzhiling));

			request = SenterPacketHelper.buildRequest(bsendzhiling);

			if (outputStream != null) {
				DeviceLog.log("SENTER.DEVICE_LOG", "serial write:" + android_serialport_api.b.b(request));

				try {

					outputStream.write(request);
				} catch (IOException e) {
					e.printStackTrace();
					closePort();
					return false;
				}

			}

			iCheck = SenterPacketHelper.readSerialResponse(serialPort);

			if (SenterPacketHelper.isNoCardResponse(iCheck)) {
				if (outputStream != null) {
					try {
						outputStream.write(SenterPacketHelper.startPacketShort);
					} catch (IOException e) {
						e.printStackTrace();
						closePort();
						return false;
					}
				}
			}

			tmpString = "";
			for (int k = 2; k < iCheck.length; k++) {

				String hex = String.format("%02x", iCheck[k]);
				tmpString = tmpString + hex;
			}

			// An expected value of "9FXX" checks only that the first reply byte is 9F. Any other
			// value must equal the whole hex string exactly.
			if (false == "9FXX".equals(s_succeessvalue)) {

				String block_res = tmpString.split(" ")[0];
				tmpString = "";
				for (int ii = 0; ii < block_res.split(" ").length; ii++) {
					tmpString = tmpString + block_res.split(" ")[ii];
					tmpString = tmpString.trim();
				}

				if (false == tmpString.equals(s_succeessvalue)) {
					closePort();
					return false;
				}
			} else {

				tmpString = tmpString.toUpperCase();
				String after = tmpString.substring(0, 2);

				if (false == "9F".equals(after)) {
					closePort();
					return false;
				}
			}

		}

		String s_msisdnbytesP = imsi;
		String s_msisdnbytesPTmp = "";

		// "809" is prefixed and the pairs are swapped, so "460001234567890" becomes
		// "084906002143658709". The payload is sent twice, giving 18 bytes, which matches the
		// length byte 0x12 at the end of the header. An odd-length result would make substring
		// throw.
		s_msisdnbytesP = "809" + s_msisdnbytesP;

		int slen = s_msisdnbytesP.length();
		for (int ss = 0; ss < slen;) {

			String s_imsibytest = s_msisdnbytesP.substring(ss, ss + 2);

			String s1 = s_imsibytest.substring(0, 1);
			String s2 = s_imsibytest.substring(1, 2);
			// S2在前S1在后

			s_msisdnbytesPTmp = s_msisdnbytesPTmp + s2;
			s_msisdnbytesPTmp = s_msisdnbytesPTmp + s1;

			ss = ss + 2;
		}

		s_msisdnbytesP = "A0F4000012" + s_msisdnbytesPTmp + s_msisdnbytesPTmp;

		DeviceLog.log("SENTER.DEVICE_LOG", "IMSI String:" + s_msisdnbytesP);

		String s_sendzhiling = s_msisdnbytesP;

		byte[] bsendzhiling = new byte[s_sendzhiling.length() / 2];
		int sstemp = 0;
		for (int b = 0; b < s_sendzhiling.length(); b = b + 2) {
			bsendzhiling[sstemp] = (byte) Integer.parseInt(s_sendzhiling
					.substring(b, b + 2), 16);
			sstemp++;
		}

		DeviceLog.log("SENTER.DEVICE_LOG",
				"IMSI bsendzhiling:" + android_serialport_api.b.b(bsendzhiling));

		request = SenterPacketHelper.buildRequest(bsendzhiling);

		if (outputStream != null) {
			DeviceLog.log("SENTER.DEVICE_LOG", "serial write:" + android_serialport_api.b.b(request));

			try {

				outputStream.write(request);
			} catch (IOException e) {
				e.printStackTrace();
				closePort();
				return false;
			}
		}
		iCheck = SenterPacketHelper.readSerialResponse(serialPort);

		if (SenterPacketHelper.isNoCardResponse(iCheck)) {
			if (outputStream != null) {
				try {
					outputStream.write(SenterPacketHelper.startPacketShort);
				} catch (IOException e) {
					e.printStackTrace();
					closePort();
					return false;
				}
			}
		}

		tmpString = "";
		for (int k = 2; k < iCheck.length; k++) {
			String hex = String.format("%02x", iCheck[k]);
			tmpString = tmpString + hex;
		}
		// The reply after the first two bytes must be exactly "9000" to succeed.
		if (false == tmpString.equals("9000")) {
			closePort();
			return false;
		}
		closePort();
		return true;
	}

	/**
	 * 描述：关闭端口并关闭电源
	 * 
	 * @return 固定返回true
	 */

	public final boolean closePort() {
		// Clearing the fields makes the next openPort create the port and its streams again. Power
		// is turned off even if no port was open.
		if (serialPort != null) {
			Log.d("SerialPortCardReader", "ClosePort");
			serialPort.close();
			Log.d("SerialPortCardReader", "ClosePort ok");
			serialPort = null;
			outputStream = null;
			inputStream = null;
		}
		PowerHelper.getInstance().disableGpio();
		PowerHelper.getInstance().disable5V();
		return true;
	}

	/**
	 * Sends the idle command and returns 0. On a write failure or a no-card reply it closes the
	 * port and returns -1, and later writes then find outputStream null.
	 */
	private int resetCard() {

		byte[] request = SenterPacketHelper.buildRequest(SenterPacketHelper.idleCommand);
		try {
			if (outputStream != null) {
				DeviceLog.log("SENTER.DEVICE_LOG", "serial write:" + android_serialport_api.b.b(request));
				outputStream.write(request);
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				// outputStream is non-null here, because the write that threw could only run when
				// it was set.
				outputStream.write(SenterPacketHelper.startPacketShort);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			closePort();
			return -1;
		}
		byte[] iCheck = SenterPacketHelper.readSerialResponse(serialPort);

		if (SenterPacketHelper.isNoCardResponse(iCheck)) {
			if (outputStream != null) {
				try {
					outputStream.write(SenterPacketHelper.startPacketShort);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			closePort();
			return -1;
		}

		return 0;
	}

	@Override
	protected final void onLooperPrepared() {
		super.onLooperPrepared();
		new ReaderThreadHandler(this, this.getLooper());
	}

	/**
	 * devName serves as both the thread's name and the device path that openPort opens.
	 */
	public SerialCardReader(String devName) {
		// The thread is named after its device.
		super(devName);
		this.devName = devName;
	}
}
