package CommDevice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Stand-in for the vendor's USB port class, which can't be had. The attached devices are listed
 * in the folder named by the environment variable ACLAS_DEVICES: the file usb&lt;type&gt; holds
 * one serial number a line (type 4: printers, type 1: card readers).
 */
public class USBPort extends CommDevice_2 {

	/** Read by the native driver stand-in to find the device. */
	private final String serialNum;

	public USBPort(String name, String serialNum, String description) {
		this.serialNum = serialNum;
	}

	/** The first device of the type, or "" when none is attached. */
	public static String getDeviceName(int type) {
		ArrayList<String> list = listDevices(type);
		return list.isEmpty() ? "" : list.get(0);
	}

	/** The serial numbers of the attached printers. */
	public static ArrayList<String> getSerialNumList() {
		return listDevices(4);
	}

	private static ArrayList<String> listDevices(int type) {
		ArrayList<String> list = new ArrayList<String>();
		File file = new File(System.getenv("ACLAS_DEVICES"), "usb" + type);
		try {
			for (String line : Files.readAllLines(file.toPath())) {
				if (!line.trim().isEmpty())
					list.add(line.trim());
			}
		} catch (IOException e) {
			// no such device file: nothing attached
		}
		return list;
	}
}
