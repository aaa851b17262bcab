/*
 * One eagerly built factory, reached by getInstance, maps a type code to a device; each type-4
 * call builds a fresh, unopened SerialPort that the caller opens and closes.
 */
package norlavio;

/**
 * Hands out the devices by type. Type 4 is a serial port, a new one for each call.
 */
public class AclasFactory {

	private static final AclasFactory instance = new AclasFactory();

	private AclasFactory() {
	}

	public static AclasFactory getInstance() {
		return instance;
	}

	/**
	 * @param iType the device type, 4 for a serial port
	 * @return the device, or null for another type
	 */
	public AclasDevice GetAclasDevice(int iType) {
		if (iType == 4)
			return new SerialPort();
		return null;
	}
}
