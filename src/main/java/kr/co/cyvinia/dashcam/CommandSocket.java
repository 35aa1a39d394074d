/*
 * Sends single-command frames to the camera at IP and PORT through the BaseSocket connect, write,
 * receive and close calls. Each send method opens its own connection, writes a frame of 0x55, a
 * length byte and a command byte plus any payload, reads a 3-byte acknowledgement and then closes.
 * On an IOException the method closes the socket and rethrows it to the caller. sendTimeCmd also
 * sends the local date and time, then parses the version data that follows the acknowledgement
 * into an FWVersion.
 */
package kr.co.cyvinia.dashcam;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Calendar;

import kr.co.solvodor.net.BaseSocket;

public class CommandSocket extends BaseSocket {
	private String LOG_TAG = CommandSocket.class.getSimpleName();
	/** The camera's address: the system property dashcam.camera.address, by default 192.168.0.1. */
	public static final String IP = System.getProperty("dashcam.camera.address", "192.168.0.1");
	public static final int PORT = 5555;
	
	public CommandSocket() {
	}

	/**
	 * Every send method calls this before write and receive, so no connection is kept between
	 * commands.
	 */
	protected void connect() throws IOException {
		super.connect(IP, PORT);
		Log.d(LOG_TAG, LOG_TAG + " connected.");
	}

	@Override
	public void close() {
		super.close();
		Log.d(LOG_TAG, LOG_TAG + " closed.");
	}

	/**
	 * The length byte 0x01 counts only the command byte. The 3 acknowledgement bytes are logged in
	 * hex and not otherwise checked.
	 */
	public void sendFormatCmd() throws IOException {
		try {
			// UART1, Format SD Card
			byte[] substance = null;
			byte[] buffer = {
					  0x55
					, 0x01                   // length   
					, 0x46                   // cmd : F(Format SD)
		    		};
			
			connect();			
			write(buffer);
			substance = receive(3);
			close();
			
			String ack = String.format("%02X %02X %02X", substance[0], substance[1], substance[2]);
			Log.d(LOG_TAG, LOG_TAG + " sendFormatCmd() complete. (ack = " + ack + ")");
		}
		catch(IOException exception) {
			close();
			throw exception;
		}
	}

	/**
	 * Same exchange as sendFormatCmd, with the command byte 0x43.
	 */
	public void sendCFGCmd() throws IOException {
		try {
			// UART1, Set Configuration File
			byte[] substance = null;
			byte[] buffer = {
					  0x55
					, 0x01                   // length   
					, 0x43                   // cmd : C(Set Configuration File)
		    		};
			
			connect();			
			write(buffer);
			substance = receive(3);
			close();
			
			String ack = String.format("%02X %02X %02X", substance[0], substance[1], substance[2]);
			Log.d(LOG_TAG, LOG_TAG + " sendCFGCmd() complete. (ack = " + ack + ")");
		}
		catch(IOException exception) {
			close();
			throw exception;
		}		
	}

	/**
	 * Same exchange as sendFormatCmd, with the command byte 0x57.
	 */
	public void sendFWCmd() throws IOException {
		try {
			// UART1, Force upgrade firmware
			byte[] substance = null;
			byte[] buffer = {
					  0x55
					, 0x01                   // length   
					, 0x57                   // cmd : W(Force upgrade firmware)
		    		};
			
			connect();
			write(buffer);
			substance = receive(3);
			close();
			
			String ack = String.format("%02X %02X %02X", substance[0], substance[1], substance[2]);
			Log.d(LOG_TAG, LOG_TAG + " sendFWCmd() complete. (ack = " + ack + ")");
		}
		catch(IOException exception) {
			close();
			throw exception;
		}		
	}

	public FWVersion sendTimeCmd() throws IOException {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so March comes back as 2 and is sent as 3.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);

		try {
			Log.d(LOG_TAG, "sendTimeCmd() => " + year + "/" + month + "/" + day 
					+ " " + hour + ":" + min + ":" + sec);
			
			byte[] data;
			
			// UART1, Set Date/Time (the device replies with its version)
			byte[] substance = null;
			// The 27 bytes hold the three header bytes plus 24 bytes of fields, 4 per field. The
			// length byte 0x19 (25) counts the command byte and those 24.
			byte[] buffer = new byte[27];
			
			buffer[0] = 0x55;
			buffer[1] = 0x19;              // length   
			buffer[2] = 0x54;              // cmd : T(Upgrade Date/Time Check)
			
			// idx moves past each field as it is copied, so the fields sit back to back: with
			// 4-byte fields, year starts at 3, month at 7 and seconds at 23.
			int idx = 3;
			data = intToByteArray(year);
			System.arraycopy(data, 0, buffer, idx, data.length);
			idx += data.length;
			
			data = intToByteArray(month);
			System.arraycopy(data, 0, buffer, idx, data.length);
			idx += data.length;
			
			data = intToByteArray(day);
			System.arraycopy(data, 0, buffer, idx, data.length);
			idx += data.length;
			
			data = intToByteArray(hour);
			System.arraycopy(data, 0, buffer, idx, data.length);
			idx += data.length;
			
			data = intToByteArray(min);
			System.arraycopy(data, 0, buffer, idx, data.length);
			idx += data.length;
			
			data = intToByteArray(sec);
			System.arraycopy(data, 0, buffer, idx, data.length);			
		    				
			connect();			
			write(buffer);
			// The reply is read strictly in order: 3 ack bytes, three little-endian 4-byte ints,
			// one model byte, then the project name and the model name, each preceded by its own
			// length byte.
			substance = receive(3);
			
			final int major = byteArrayToInt(receive(4), ByteOrder.LITTLE_ENDIAN);
			final int minor = byteArrayToInt(receive(4), ByteOrder.LITTLE_ENDIAN);
			final int build_data = byteArrayToInt(receive(4), ByteOrder.LITTLE_ENDIAN);
			
			byte[] model = receive(1);
			
			// Masking with 0xFF reads the length as 0..255, so a byte of 0xC8 gives 200 instead of
			// -56.
			int project_len = receive(1)[0] & 0xFF;
			byte[] project_name_buf = receive(project_len);			
			// The name bytes are decoded with the platform default charset.
			final String projectName = new String(project_name_buf);
			
			int model_len = receive(1)[0] & 0xFF;
			byte[] model_name_buf = receive(model_len);
			final String modelName = new String(model_name_buf);
			
			// Closed only after the whole variable-length reply has been read.
			close();
			
			String ack = String.format("%02X %02X %02X, %d %d %d", 
											substance[0], substance[1], substance[2],
											major, minor, build_data);
			
			String ack2 = String.format("idx(%02X) / project : (%d) %s / model : (%d) %s",
											model[0], project_len, projectName, model_len, modelName);
			
			Log.d(LOG_TAG, LOG_TAG + " requestVersionCmd() complete. (ack = " + ack + ") / " + ack2);
			
			// build_data is stored as build_date, and only the first model byte is kept.
			FWVersion fw_ver = new FWVersion();
			fw_ver.major = major;
			fw_ver.minor = minor;
			fw_ver.build_date = build_data;
			fw_ver.model = model[0];
			fw_ver.modelName = modelName;
			fw_ver.projectName = projectName;
			return fw_ver;
		}
		catch(IOException exception) {
			close();
			throw exception;
		}
	}
}
