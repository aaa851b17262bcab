/*
 * Declares the life cycle shared by devices: open with a parameter string whose form each device
 * sets, then write and read bytes tagged with a type code, then close.
 */
package norlavio;

/**
 * A device opened by a parameter string, then written to and read from by data
 * type.
 */
public interface AclasDevice {
	/**
	 * @param strPara the device's parameters, in a form each device sets
	 * @return 0 or more when open, -1 on failure
	 */
	int AclasOpen(String strPara);

	void AclasClose();

	/**
	 * @param bData the data
	 * @param iLen its length
	 * @param iDataType what the data is, as each device sets
	 */
	int AclasWrite(byte[] bData, int iLen, int iDataType);

	/**
	 * @param bOut receives the data
	 * @param iType what to read, as each device sets
	 * @return the length read, -1 on failure
	 */
	int AclasRead(byte[] bOut, int iType);
}
