/*
 * Wraps a native open call that yields a FileDescriptor and turns it into one input and one output
 * file stream, which the AclasDevice methods and the stream getters share. A port is set up either
 * by the three-argument constructor and then openCom, or by AclasOpen, which parses the fields and
 * calls openCom. close, also reached through AclasClose, closes and drops both streams.
 */
package norlavio;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial port opened raw at the given baud rate by the native library. As an AclasDevice it is
 * opened with "path,baud,flags"; AclasWrite writes and AclasRead returns what is available.
 */
public class SerialPort implements AclasDevice {

	/**
	 * Runs when the class is first used, so even a SerialPort handed out by the factory fails with
	 * UnsatisfiedLinkError if the library cannot be found.
	 */
	static 
	{
		System.loadLibrary("AclasArmPos");
	}

	private File device;
	private int baudrate;
	private int flags;
	private FileInputStream inputStream = null;
	private FileOutputStream outputStream = null;

	public SerialPort() {
	}

	public SerialPort(File device, int baudrate, int flags) {
		this.device = device;
		this.baudrate = baudrate;
		this.flags = flags;
	}

	/**
	 * @throws IOException when the port does not open
	 */
	public void openCom() throws IOException {
		FileDescriptor fd = open(device.getAbsolutePath(), baudrate, flags);
		if (fd == null)
			throw new IOException("cannot open " + device);
		// Both streams wrap the one descriptor, so reads and writes go through the same open port.
		inputStream = new FileInputStream(fd);
		outputStream = new FileOutputStream(fd);
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void close() {
		try {
			if (inputStream != null)
				inputStream.close();
			if (outputStream != null)
				outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Nulling both makes a second close do nothing, and makes later AclasWrite and AclasRead
		// give -1 through their caught exceptions.
		inputStream = null;
		outputStream = null;
	}

	@Override
	public int AclasOpen(String strPara) {
		// strPara needs three comma-separated fields with integer baud and flags, as in
		// path,9600,0; fewer fields or a non-number throw out of here instead of giving -1.
		String strs[] = strPara.split(",");
		device = new File(strs[0]);
		baudrate = Integer.parseInt(strs[1]);
		flags = Integer.parseInt(strs[2]);
		try {
			openCom();
		} catch (IOException e) {
			return -1;
		}
		// Success is reported as 1.
		return 1;
	}

	@Override
	public void AclasClose() {
		close();
	}

	@Override
	public int AclasWrite(byte[] bData, int iLen, int iDataType) {
		try {
			// The data type is not used; an iLen beyond bData, or a port that is not open, ends in
			// the catch and gives -1.
			outputStream.write(bData, 0, iLen);
			return iLen;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Returns at once: the bytes available, at most bOut's length, or -1 when there are none.
	 */
	@Override
	public int AclasRead(byte[] bOut, int iType) {
		try {
			// available() answers at once, so this never blocks, and the cap keeps read inside
			// bOut: 10 bytes waiting and a 4-byte bOut give 4 and leave 6 for the next call. The
			// type is not used.
			int iLen = Math.min(inputStream.available(), bOut.length);
			if (iLen > 0)
				return inputStream.read(bOut, 0, iLen);
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Opens the port raw at the baud rate.
	 * @return its descriptor, or null on failure
	 */
	private static native FileDescriptor open(String path, int baudrate, int flags);
}
