/*
 * Opens a device through the same native library. openDev, when given no port, builds a USBPort
 * from USBPort.getDeviceName(1); if that name is empty, null reaches openDevice.
 */
package norlavio;

import CommDevice.CommDevice_2;
import CommDevice.USBPort;

public class aclasHdqApi {
	
	static 
	{
		System.loadLibrary("AclasArmPos");		
	} 
	
	public native int open();
	
	public int openDev(CommDevice_2 commdev)
	{
		if(commdev==null)
		{
			String strSN = USBPort.getDeviceName(1);
			if(strSN.length()>0)
			{
				commdev = new USBPort("",strSN, "");
			}
		}
		return openDevice(commdev);
	}

	private native int openDevice( CommDevice_2 commdev);
	public native void close();

	public native byte[] read();
	public native int beep();
	
}
