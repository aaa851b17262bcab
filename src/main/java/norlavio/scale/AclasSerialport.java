/*
 * Treats a device handle obtained from the factory as a serial port: opening joins port, baud rate
 * and flag into one comma-separated parameter string, writes pass straight through, and reads copy
 * the received bytes out of one shared 100 KB buffer.
 */
package norlavio.scale;

import norlavio.AclasDevice;
import norlavio.AclasFactory;

public class AclasSerialport {
    private final String tag = "AclasSerialport";
    public AclasDevice devPort = null; 
    private byte[] readBuffer = new byte[1024*100];

    public AclasSerialport(){
    	devPort = AclasFactory.getInstance().GetAclasDevice(4);
    }    
    //open serial port
    public boolean openSerialport(String strPort,int baudrate,int flag){
        boolean bRet = false;
        String strPara = strPort+","+baudrate+","+flag;
         if (devPort.AclasOpen(strPara) < 0) {
            bRet = false;
        } else {
            bRet = true;
        }
         return bRet;
    }
    public void closeSerialport(){
    	devPort.AclasClose();
    }
    //write
    public void writeData(byte nData[],int len){
        if(nData == null)return;
        devPort.AclasWrite(nData,len,0);
    }
    //read
    public byte[] readData(){
        // Null, not an empty array, is returned when the read reports zero or a negative count.
        byte[] readData = null;
        int len = 0;        
        len =  devPort.AclasRead(readBuffer,0);
        if (len > 0) {
          readData = new byte[len];
          System.arraycopy(readBuffer, 0, readData, 0, len);            
        }
        return readData;
    }    
}
