/*
 * Drives a serial-port scale directly through the port's streams with two static threads. start
 * opens the port and probes once whether the scale answers the Aclas handshake; that result picks
 * the bytes later sent for weight requests, zero and tare. The output thread writes a one-byte
 * weight request every 300 ms while a listener is set; the input thread gathers the reply bytes,
 * parses them with parseAclasData and calls the listener on its own thread. stop joins both
 * threads before closing the port.
 */
package norlavio.scale;

import norlavio.SerialPort;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 步骤
 * 1. start()
 * 2. setListener
 * 3. removeListener()
 * 4. stop()
 */
public class ScaleManagerCus {
    public final static String TAG = "  ********   "+ScaleManager.class.getName();
    private ScaleManagerCus() {
    }
    private static ScaleInputThread inputThread;
    private static ScaleOutputThread outputThread;
	private static volatile  SerialPort serialPort = null;
	private static OutputStream outputStream = null;
	private static InputStream  inputStream = null;
	/**
	 * Result of the handshake probe; selects which request, zero and tare bytes go out.
	 */
	private static boolean bFlagAclas = false;
	/**
	 * True only once the port and both streams were obtained; zero, tare, drainInput and both
	 * thread loops check it before touching the streams.
	 */
	private static boolean bFlagOpen = false;
	
    public static void start(String uartPath) throws IOException {
        // A second start with another path reuses the open port.
        if (serialPort == null) {
			try{
				serialPort = new SerialPort(new File(uartPath), 9600, 0);
    			serialPort.openCom();
    			inputStream = serialPort.getInputStream();
    			outputStream = serialPort.getOutputStream();
    			bFlagOpen = true;
			}catch(Exception e){
				Log.e(TAG,"open port error!!!!!!!!"+e.toString());
				bFlagOpen = false;
				// Reset so a later start retries; the cause is only logged, and the thrown
				// IOException carries no message.
				serialPort = null;
				throw new IOException();
			}
        	// The probe runs before the threads exist, so no reader can swallow the handshake
        	// reply.
        	bFlagAclas = detectAclas();        
        	Log.d(TAG, "Scale start bFlagAclas:"+bFlagAclas+" bFlagOpen:"+bFlagOpen);
        }
		if(bFlagOpen){
	        if (inputThread == null) {
	        	inputThread = new ScaleInputThread();
	        	inputThread.start();
	        }
	        if (outputThread == null) {
	        	outputThread = new ScaleOutputThread();
	        	outputThread.start();
	        }
		}
    }
	public static void start() throws IOException {
        start("/dev/ttyS0");
    }
    /**
     * Threads are joined before the streams are nulled and the port closed, so neither thread
     * reads from or writes to a closed port.
     */
    public static void stop() {
        removeListener();
        if (inputThread != null) {
        	inputThread.shutdown();
        	inputThread = null;
        }
        if (outputThread != null) {
        	// The output thread's inner loop tests only listener, which removeListener cleared, so
        	// this join returns once its current 300 ms sleep ends.
        	outputThread.shutdown();
        	outputThread = null;
        }
		listener = null;
        if (serialPort != null) {
			bFlagOpen = false;
			inputStream = null;
			outputStream = null;
        	serialPort.close();
            serialPort = null;
			
        }
		Log.d(TAG, "Scale stop :");
    }
	//zero
    public static void zero(){
		 // Quietly does nothing if the port is not open; write errors are only logged.
		 if( !bFlagOpen)return;
		 try{
			 if(!bFlagAclas){
			 	byte[] byReq = new byte[1];
			 	byReq[0] = 0x5A;
				outputStream.write(byReq);
			 }else{
				 byte[] byReq = new byte[1];
			 	 byReq[0] = (byte)0xFD;
				 outputStream.write(byReq);
			 }
		 }catch(Exception e){
			 Log.e(TAG, "zero error!!!!!!!!!!!!!!!!!"+e.toString());
		 }
    }
	//tare
	public static void tare(){
		 if( !bFlagOpen)return;
		 try{
			 // Without the Aclas protocol, tare writes the same byte as zero.
			 if(!bFlagAclas){
			 	byte[] byReq = new byte[1];
			 	byReq[0] = 0x5A;
				outputStream.write(byReq);
			 }else{
				 byte[] byReq = new byte[1];
			 	 byReq[0] = (byte)0xFE;
				 outputStream.write(byReq);
			 }
		 }catch(Exception e){
			 Log.e(TAG, "zero error!!!!!!!!!!!!!!!!!"+e.toString());
		 }
    }

    private static volatile ScaleListener listener;
    public static void setListener(ScaleListener paramListener) {
		//clear old data On port
		drainInput();		
        listener = paramListener;
        if (inputThread != null) {
        	inputThread.interrupt();
        }
		 if (outputThread != null) {
        	outputThread.interrupt();
        }
    }

    /**
     * Threads keep running and idle in their sleeps until a listener is set again or stop joins
     * them.
     */
    public static void removeListener() {
        listener = null;
        if (inputThread != null) {
			inputThread.interrupt();
        }
		 if (outputThread != null) {
			outputThread.interrupt();
        }
    }
	
	/**
	 * Reads and discards what is available for at most 20 rounds with 10 ms between them, stopping
	 * at the first round that finds nothing; a steady stream is thus cut off after about 200 ms.
	 */
	private static void drainInput(){
		int dataLen = 0;
		int i = 0;
		byte[] buf = null;
		if(!bFlagOpen)return;
		try{
			while( i++ < 20){	
				dataLen = inputStream.available();
				if(dataLen <= 0){
					Log.d(TAG, "readUartPreData len:"+dataLen+" iCntRead:"+i);
					break;
				}
				buf = new byte[dataLen];
				inputStream.read(buf);
				Log.d(TAG, "readUartPreData len:"+dataLen+" iCntRead:"+i);
				Thread.sleep(10);
			}
		}catch(Exception e){
			Log.e(TAG, "readUartPreData error!!!!"+e.toString());
		}
	}

    private static final class ScaleInputThread extends Thread {
        private volatile boolean running;
        private int bufferSize = 1024 * 10;
        private byte[] buffer = new byte[bufferSize];

        @Override
        public void run() {
            while (running) {
                if (serialPort != null && listener != null) {
					int len = 0;
					int readLen = 0;
					int cntRead = 0;
					try{
						// Keeps collecting while new bytes show up within each 10 ms pause, so a
						// reply arriving in several chunks is parsed as one batch; the first empty
						// check ends the batch.
						while(running && bFlagOpen && (readLen = inputStream.available()) > 0){							
							cntRead++;
							// Clamps the read to the space left: with 10200 bytes held and 100
							// available, only 40 are read and the full buffer ends the loop.
							if(readLen > bufferSize-len){
								readLen = bufferSize-len;
							}
							inputStream.read(buffer,len,readLen);
							len += readLen;
							Log.d(TAG, "while read byte: "+readLen+" bytesRead:"+len+" iCntRead:"+cntRead);
							if(len >= bufferSize){
								break;
							}
							try{
								Thread.sleep(10);
							}catch(InterruptedException ie){
								Log.e(TAG, "sleep error"+ie.toString());
							}
						}
						if (len > 0) {
							Log.d(TAG, "-bytesRead:" + len + " data:" + hexDump(buffer,len));
							// The parser stops at the first number, so if a batch holds several
							// replies only the first counts.
							ScaleDataWizProtocol scaleData = parseAclasData(buffer, len);
							if(listener != null && scaleData != null){
								// Called on this input thread, not posted to the main looper.
								listener.onWeightReceived(scaleData);
							}
						}
					}catch(Exception e){
						Log.e(TAG, "readData error!!!!!!!!!!!!"+e.toString());
					}
					
                    try {
                    	Thread.sleep(10);
                    } catch (InterruptedException ignore) {
						Log.e(TAG, "sleep error"+ignore.toString());
                    }
                    continue;
                }
                try {
                    Thread.sleep(150);
                } catch (InterruptedException ignore) {
					Log.e(TAG, "ScaleInputThread sleep error"+ignore.toString());
                }
            }
        }

        @Override
        public synchronized void start() {
            running = true;

            if (!isAlive()) {
                super.start();
            }
        }

        public synchronized void shutdown() {
            running = false;
            try {
                join();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

	private static final class ScaleOutputThread extends Thread {
        private volatile boolean running;
        @Override
        public void run() {
            while (running) {
                while (listener != null) {
					if (serialPort != null) {
						if(bFlagOpen){
							try {
								if(!bFlagAclas){
                        			// Write failures are ignored; the next request goes out 300 ms
                        			// later.
                        			outputStream.write(WEIGHT_REQUEST);
                    			}else{
                       				outputStream.write(WEIGHT_REQUEST_Aclas);
                    			}
                       	 	} catch (Exception ignore) {
                       		}
						}
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException ignore) {
                        }
					}else{	
						try {
                            Thread.sleep(300);
                        } catch (InterruptedException ignore) {
							Log.e(TAG, "ScaleOutputThread sleep error"+ignore.toString());
                        }
					}
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignore) {
					Log.e(TAG, "ScaleOutputThread sleep error"+ignore.toString());
                }
            }
        }

        @Override
        public synchronized void start() {
            running = true;

            if (!isAlive()) {
                super.start();
            }
        }

        public synchronized void shutdown() {
            running = false;
            try {
                join();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

	
	
	
	/*********Aclas  start ********************/
	public static final byte SPACE = 0x20;
    public static final byte CR = 0xD;
    public static final byte LF = 0xA;
    public static byte[] WEIGHT_REQUEST = {(byte) 0x57};
	public static byte[] WEIGHT_REQUEST_Aclas = {(byte) 0x11};

	// Sends "ACLAS" and looks for it in the reply; if found, switches the scale protocol
	private static boolean detectAclas(){
		byte[] bytes = null;
		byte[] byReqIDStr = new byte[5];
		int iLen = 5;
		boolean bFlag = false;
		if(serialPort == null || bFlagOpen == false)return bFlag;
		drainInput();
		try{
			byReqIDStr[0] = (byte)0x41;
			byReqIDStr[1] = (byte)0x43;
			byReqIDStr[2] = (byte)0x4C;
			byReqIDStr[3] = (byte)0x41;
			byReqIDStr[4] = (byte)0x53;
			outputStream.write(byReqIDStr);
			int readLen = 0;
			int len = 0;
			int iTemp = 5;
			bytes = new byte[4096];					
			while(iTemp-- > 0){
				readLen = inputStream.available();
				if(readLen > 0){
					// A chunk that would not fit in the 4096-byte buffer is left unread in the
					// stream.
					if(readLen < 4096 - len){
						inputStream.read(bytes,len,readLen);
						len += readLen;
					}
				}else{
					Thread.sleep(10);
				}
			}
			if(len > 0){
				// Tries every start position where five bytes still fit: with 7 bytes read,
				// positions 0 to 2; with fewer than 5, none.
				for(iTemp = 0; iTemp < (len-iLen+1); iTemp++){
					if(bytes[iTemp] == byReqIDStr[0] && bytes[iTemp+1] == byReqIDStr[1] && bytes[iTemp+2] == byReqIDStr[2]
						&& bytes[iTemp+3] == byReqIDStr[3] && bytes[iTemp+4] == byReqIDStr[4]){						
						bFlag = true;
						break;
					}
				}
				// A second five-byte command is written only after a match, reusing the same
				// array.
				if(bFlag){
					byReqIDStr[0] = (byte)0x3C;
					byReqIDStr[1] = (byte)0x50;
					byReqIDStr[2] = (byte)0x42;
					byReqIDStr[3] = (byte)0x3E;
					byReqIDStr[4] = (byte)0x09;
					outputStream.write(byReqIDStr);
				}
			}
        }catch(Exception e){
        }
		return bFlag;
	}
	
    /**
     * Formats at most the first 64 bytes as two-digit lowercase hex, each followed by a space, for
     * example 0x0A as "0a "; a null or empty array gives null.
     */
    private static String hexDump(byte[] data, int bytesRead) {
        StringBuilder out = new StringBuilder("");
        if (data != null && data.length > 0) {
            int n = bytesRead;
			if(n > 64)n = 64;
            for (int i = 0; i < n; i++) {
                int unsignedByte = data[i] & 0xff;
                String hex = Integer.toHexString(unsignedByte);
                if (hex.length() < 2) {
                    out.append(0);
                }
                out.append(hex);
                out.append(" ");
            }
            return out.toString();
        }
        return null;
    }

    private static volatile ScaleData lastData = null;
    private static Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onWeightReceived(lastData);
            }
        }
    };
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Scans for the first run of digits and dots; an S byte marks the reading stable, an F marks
     * it as an error and a minus sign makes it negative, but only for bytes up to the end of that
     * run. Example: "ST,GS,- 1.250kg" gives a stable reading with weight -1250.
     */
    static ScaleDataWizProtocol parseAclasData(byte[] data, int dataLen){
    	int digitBegin = -1;
		int digitLen = 0;
        boolean stable = false;
		boolean bErrorData = false;
        int iFlag = 1;
        boolean isPoint = false;
		ScaleDataWizProtocol scaleData = null;
		for (int i = 0; i < dataLen; i++) {
            byte dataByte = data[i];
            if ((dataByte >= '0' && dataByte <= '9') || dataByte == '.') {
                digitLen++;
				if(digitBegin == -1 && dataByte != '.'){
					digitBegin = i;
				}
				// A point counts only after at least one character of the run, so a run without
				// one, such as "125", yields null.
				if(dataByte == '.' && digitLen > 1){
					isPoint = true;
				}
            } else if (digitLen > 0) {
                // The byte ending the run is not checked for S, F or minus, nor is anything after
                // it.
                break;
            }
            if (dataByte == 'S') {
                stable = true;
            } else if(dataByte == 'F'){
            	bErrorData = true;
            }
			if (dataByte == '-') {
                iFlag = -1;
            }
        }
		// An error flag wins over any number found; the weight then stays zero.
		if(bErrorData){
			scaleData = new ScaleDataWizProtocol();
			scaleData.setError(true);
		}else if(digitLen > 0 && isPoint){
			scaleData = new ScaleDataWizProtocol();
			String netWeightStr = new String(data,digitBegin, digitLen);
			Log.d(TAG, "parseAclasScaleData dataLen:"+dataLen+" iDigiIndex:"+digitBegin+" iDigiLen:"+digitLen+" iFlag:"+iFlag+" str:"+netWeightStr);
			double netWeight = Double.parseDouble(netWeightStr);
			// Rounded to a whole unit before the sign is applied, for example "-1.5" becomes -1500.
			scaleData.setNetWeight((int) Math.round(netWeight * 1000)*iFlag);
			// This parser never reports under- or overweight.
			scaleData.setUnderweight(false);
			scaleData.setOverweight(false);
			scaleData.setStable(stable);
		}
		return scaleData;
	}	
	/*********Aclas  end ********************/
}
