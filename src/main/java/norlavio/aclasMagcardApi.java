/*
 * Exposes a card reader through AclasDevice. AclasOpen opens the native device, with retries. The
 * first type-0 AclasRead starts a CardReaderThread, which calls startRead and readData and stores
 * the three track strings joined by ';'. Each type-0 read takes and clears that stored result, so
 * each swipe is returned once. A type-1 read or AclasClose stops the thread, either interrupting
 * it or joining it as set by useInterrupt at open time.
 */
package norlavio;

import CommDevice.CommDevice_2;
import CommDevice.USBPort;

import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

public class aclasMagcardApi implements AclasDevice {
	
	static 
	{
		System.loadLibrary("AclasArmPos");		
	} 
	
	private boolean opened = false;
	private CardReaderThread reader = null;
	final private String logTag = "AclasMagcard";
	private boolean useInterrupt = false;
	
	
	@Override
	public int AclasOpen(String strPara) {
		int iRet = -1;
		// The post-decrement gives up to 6 attempts, with 500 ms between failures.
		int iCntOpen = 5;
		do
		{
			String strName = strPara;
			if(strName==null || strName.isEmpty())	
				strName = USBPort.getDeviceName(1);
			
			USBPort port = null;
			if(strName.length()>0)
			{
				port = new USBPort("",strName, "");
			}
			Log.d(logTag, "Open Magcard str:"+strName);
			// useInterrupt becomes true only on an ARM CPU when this name is empty.
			String strSerial = USBPort.getDeviceName(4);
			useInterrupt = false;
			String strArch = System.getProperty("os.arch").toUpperCase();	 //当前CPU类型,armeabi-v7a
			if(strArch.contains("ARM"))
			{
				if(strSerial.length()==0)
				{
					useInterrupt = true;
				}
				else
				{
					useInterrupt = false;
				}
			}
			iRet = openWithDevice(port);
			// Unlike Printer, a return of 0 counts as opened.
			opened = iRet>=0;
			if(iRet<0)					//失败了暂停一会重试
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
		}while(iCntOpen-->0&&iRet<0);
		return iRet;
	}

	@Override
	public void AclasClose() {
		opened = false;
		if(reader!=null)
		{
			reader.stopReading();
			reader = null;
		}
		close();
	}

	@Override
	public int AclasWrite(byte[] bData, int iLen, int iDataType) {
		int iRet = -1;
		if(opened)
		{
			if(iDataType==0)	//beep
			{
				this.beep();
				iRet = 0;
			}
		}
		return iRet;
	}

	@Override
	public int AclasRead(byte[] bOut, int iType) {
		int iRet = -1;
		// Returns -1 until a swipe is stored. Longer data is cut to the buffer: 40 bytes into a
		// 32-byte bOut copies 32 and logs an error.
		if(opened && iType==0) 		//开始读取刷卡数据
		{
			if(reader==null)
			{
				reader = new CardReaderThread();
				reader.start();
			}
			byte[] bData = reader.takeData();
			if(bData!=null)
			{
				iRet = bData.length;
				if(iRet>bOut.length)
				{
					iRet = bOut.length;
					Log.e(logTag, "AclasRead in len error!!!!!!!!!!");
				}
				System.arraycopy(bData, 0, bOut, 0, iRet);
			}
		}
		else if(iType==1 && reader!=null)			//结束读取刷卡数据
		{
			reader.stopReading();
			reader = null;
		}
		return iRet;
	}
	
	
	final class CardReaderThread extends Thread
	{
		private aclasMagcardApi owner;
		private String[] tracks = null;
		private volatile boolean running = false;
		private ReentrantLock lock = new ReentrantLock();
		private byte[] data = null;
		
		/**
		 * Copies the stored bytes and clears them, so the same swipe is never returned twice.
		 */
		public final synchronized byte[] takeData()
		{
			byte[] bRet = null;
			lock.lock();
			if(data!=null)
			{
				bRet = new byte[data.length];
				System.arraycopy(data, 0, bRet, 0, data.length);
				data = null;
			}
			lock.unlock();
			return bRet;
		}
		
		/**
		 * The layout is track1;track2;track3, with missing tracks as empty segments; for example,
		 * {null, "1234", null} gives ";1234;". getBytes uses the platform default charset.
		 */
		private synchronized void assembleData()
		{
			try {
				lock.lock();
				byte[] data1 = null;
				byte[] data2 = null;
				byte[] data3 = null;
				int iRealLen = 0;
				//assemble data
				if(tracks[0]!=null)
				{
					data1 = tracks[0].getBytes();
					iRealLen += data1.length;
				}
				
				if(tracks[1]!=null)
				{
					data2 = tracks[1].getBytes();
					iRealLen += data2.length;
				}
				
				if(tracks[2]!=null)
				{
					data3 = tracks[2].getBytes();
					iRealLen += data3.length;
				}
				
				//数据
				data = new byte[iRealLen+2];	//加上两个';'
				int iLen = 0;
				if(data1!=null)
				{
					System.arraycopy(data1, 0, data, 0, data1.length);
					iLen += data1.length;
				}
				data[iLen++] = ';';
				if(data2!=null)
				{
					System.arraycopy(data2, 0, data, iLen, data2.length);
					iLen += data2.length;
				}
				data[iLen++] = ';';
				if(data3!=null)
				{
					System.arraycopy(data3, 0, data, iLen, data3.length);
				}
				
				lock.unlock();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		CardReaderThread()
		{
			tracks = new String[3];
			owner = aclasMagcardApi.this;
		}
		
		@Override
		public final void run() {
			while(running)
			{
				// A startRead result of 0 starts up to 10 readData polls, 400 ms apart (about 4
				// s). The first positive length stores the tracks and overwrites any unread
				// result.
				int iStart = owner.startRead();
				if(iStart==0)
				{
					int iRecLen = 0;
					int iCnt = 10;
					while(running && iCnt-->0)
					{
						iRecLen = owner.readData(tracks);
						if(iRecLen > 0)
						{
							this.assembleData();
							break;
						}
						else if(running)
						{
							try {
								sleep(400);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				try {
					sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}

		
		@Override
		public final synchronized void start()
		{
			running = true;
			super.start();
		}
		
		public final synchronized void stopReading()
		{
			running = false;
			try
			{
				// interrupt wakes the thread from its sleeps without waiting, while join blocks
				// until run ends.
				if(useInterrupt)
					interrupt();
				else
					join();
				Log.d(logTag, "stopThread after");
			}catch(Exception exp)
			{
				exp.printStackTrace();
			}
		}
	}
	/**
	 * Builds a USBPort from USBPort.getDeviceName(1), or passes null when that name is empty.
	 */
	public int open() {
		String strSN = USBPort.getDeviceName(1);
		USBPort USBdev = null;
		if(strSN.length() > 0)
			USBdev = new USBPort(null, strSN, null);
		return this.openWithDevice(USBdev);
	}
	 private native int  openWithDevice(CommDevice_2 commdev);
	 public native void close();
	 /*
	  *	fun:read data
	  *	param:[out] pdata 返回数据字符组
	  *[out] pdata[0] 存放1轨数据
	  *[out] pdata[1] 存放2轨数据
	  *[out] pdata[2] 存放3轨数据
	  *	return 0:result null length, other length,失败时返回-1
	  *	*/
	 public native int  read(String[] pdata);
	 
	 public native int  beep();
	 
	 /*
	  *	fun:Read card
	  *	param:none
	  *	return 0:success, other failure
	  *	*/
	 private native int  startRead();
	 private native int readData(String[] pdata);
}
