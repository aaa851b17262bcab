/*
 * Drives a receipt printer through native calls, with a background worker thread that prints
 * queued jobs. AclasOpen parses the open parameter, chooses embedded or external mode, opens the
 * native device and starts the worker. AclasWrite tags each request with an operation type, queues
 * it and marks the job ended. The worker polls paper state and drains the queue through printLoop,
 * which cuts the data into chunks for the native Write. The mode fields (embeddedMode, printMode,
 * cutAfterPrint, dotWidth) are shared by the caller thread and the worker, and AclasClose stops
 * and joins the worker before closing the device.
 */
package norlavio;

import CommDevice.CommDevice_2;
import CommDevice.USBPort;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

public class Printer implements AclasDevice {
	 
	/**
	 * loadLibrary runs once when the class is initialised, so every native method below resolves
	 * against this library; if it cannot be found, class initialisation fails with
	 * UnsatisfiedLinkError.
	 */
	static 
	{
		System.loadLibrary("AclasArmPos");		
	}
	
	private boolean opened = false;
	/**
	 * True only on an ARM CPU when no serial name was found; it makes the worker switch
	 * SetPrintMode between 0 and 1 per entry and sends bitmaps without a GS v 0 wrapper.
	 */
	private boolean embeddedMode = false;
	/**
	 * Cached mode so that setMode calls SetPrintMode only when the value changes.
	 */
	private int printMode = 0;
	/**
	 * Replaced by GetDotWidth after a successful open; divided by 8 and rounded up, it gives the
	 * bytes per raster row.
	 */
	private int dotWidth = 384;
	private PrintWorker printWorker = null;
	private boolean cutAfterPrint = false;			//是否打印完切纸
	private static boolean epsonMode = false;		//是否为Epson兼容模式
	/**
	 * Rows per GS v 0 band, so one full band holds dotWidth/8 * 24 bytes.
	 */
	private byte bandHeight = (byte)24;				//24点阵	
	
	public static final int Status_OK = 0;
    public static final int Status_Busy = 1;
    public static final int Status_PaperOut = 2;
    public static final int Status_OverHot = 3;
    public static final int Status_CoverOpened = 4;
    public static final int Status_Closed = 5;
    public static final int Status_DeviceError = 6;
    public static final int Status_VerifyFailed = 7;
    public static final int Status_OtherError = 8;
    
	
	@Override
	public int AclasOpen(String strPara) {
		int iRet = -1;
		int iCntOpen = 5;
		// iCntOpen is post-decremented from 5, so up to 6 attempts run, with 500 ms between
		// failures.
		do{
			//从参数中解析打开方式以及序列号
			int iOpenType = 0;
			String strSerial = null;
			// Accepted forms are "type,serial" and "type". For example "1,ABC" gives type 1 and
			// serial "ABC", and a null parameter gives type 0 and a serial from the device list. A
			// non-numeric type throws NumberFormatException.
			if(strPara!=null && strPara.contains(","))
			{
				String strs[] = strPara.split(",");
				iOpenType = Integer.valueOf(strs[0]);
				strSerial = strs[1];
			}	
			else if(strPara!=null)
			{
				iOpenType = Integer.valueOf(strPara);
			}
			
			//如果参数中没有序列号,则添加设备列表中的第一个串口序列号
			if(strSerial==null)
				strSerial = USBPort.getDeviceName(4);
			
			String strArch = System.getProperty("os.arch").toUpperCase();	 //当前CPU类型,armeabi-v7a
			// On ARM an empty serial selects the embedded printer. On other CPUs only printMode is
			// set, and embeddedMode keeps its previous value.
			if(strArch.contains("ARM"))
			{
				if(strSerial.length()==0)
				{
					printMode = 0;	//内置打印机
					embeddedMode = true;
				}
				else
				{
					printMode = 0;
					embeddedMode = false;
					cutAfterPrint = false;
				}
			}
			else
			{
				printMode = 1;
			}
			
			SetStdEpsonMode(1);		//设置Escpos错误返回模式
			if(strSerial.length()>0)
			{
				Log.d("AclasPrinter", "Open Printer strSerial:"+strSerial);
				iRet = this.Open(iOpenType, new USBPort("",strSerial, ""));
			}
			else
			{
				Log.d("AclasPrinter", "Open Printer strSerial empty");
				iRet = this.Open(iOpenType, null);
			}
			// Only a positive return counts as opened. A return of 0 also ends the retry loop,
			// because the loop retries only while iRet is negative, and leaves opened false.
			if(iRet>0)
			{
				if(embeddedMode)
				{
					this.SetPrintMode(printMode);
				}
				this.dotWidth = this.GetDotWidth();						//打印宽度 384 or 576
				// After AclasClose the worker is null, so each reopen gets a fresh thread; a
				// second start on a live worker throws inside PrintWorker.start, which catches it.
				if(printWorker==null)
					printWorker = new PrintWorker();
				printWorker.start();								//打印线程
				opened = true;
			}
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
		// Cleared first, so AclasWrite rejects new jobs while the worker winds down.
		opened = false;
		
		if(printWorker!=null)
		{
			printWorker.running = false;	//退出打印线程
			try {
				// join waits for run to return, which can take one 300 ms sleep plus any printLoop
				// in progress. Close runs afterwards, so the worker makes no Write on a closed
				// device.
				printWorker.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
			printWorker = null;
		}
        this.Close();
	}

	@Override
	public int AclasWrite(byte[] bData, int iLen, int iDataType) {
		int iRet = -1;
		if(opened)
		{
			iRet = 1;
			// Types are 0 bitmap, 1 cut, 2 feed, 3 contrast and 4 cut-after-print switch. The
			// return is 1 whenever opened, even for unknown types, and -1 otherwise.
			switch(iDataType)
			{
			case 0:			//打印位图
				if(embeddedMode)
				{
					//内置打印宽度一样,直接打印
					printWorker.enqueue(bData, 0, iLen, 1);
				}
				else
				{
					//用ESCPOS打印显示为图片
					byte[] bArrTmpData = null;
					
					// For an external printer the bitmap is wrapped in GS v 0 raster bands. Byte 3
					// of the header stays 0.
					if(bData!=null && bData.length>=iLen)
					{
						byte[] bLinehead = new byte[8];
						bLinehead[0] = 29;
						bLinehead[1] = 118;
						bLinehead[2] = 48;
						// For example, 384 dots gives 48 bytes per row and 576 dots gives 72.
						int iWidth = (dotWidth+7)/8;		//按字节返回
						int iHeight = bandHeight;			//24点阵
						
						// Width and height are written little-endian, low byte first.
						bLinehead[4] = (byte) iWidth;
						bLinehead[5] = (byte) (iWidth>>8);
						bLinehead[6] = (byte) iHeight;
						bLinehead[7] = (byte) (iHeight>>8);
						
						// With a 384-dot head this is 48 * 24 = 1152 bytes per full band.
						int iMaxData = iWidth*iHeight;		//每次最多传送的数据
						byte[] bLineData = new byte[iMaxData+8];		//每次最多传送数据
						System.arraycopy(bLinehead, 0, bLineData, 0, bLinehead.length);
						int iIndexData = 0;
						// Each band adds 8 header bytes, and (n+max-1)/max rounds the band
						// count up. The last row is padded with zero bytes to the full width.
						// For example, 3000 bytes in 1152-byte bands makes 3 bands and 24
						// bytes of padding, so 3000 + 24 + 24 = 3048.
						byte[] data = new byte[iLen + ((iLen+iMaxData-1)/iMaxData<<3) + (iWidth-iLen%iWidth)%iWidth];
						int pos = 0;
						while(iIndexData<iLen)
						{
							//先拷贝数据
							int iRight = iIndexData+iMaxData<=iLen?iMaxData:iLen-iIndexData;	//数据后面的字节数										
							// The last band declares only the rows it needs, rounded up. With 3000
							// bytes the bands are 1152, 1152 and 696, and 696/48 rounds up to 15
							// rows.
							if(iRight<iMaxData)
							{
								iHeight =  (iRight+iWidth-1)/iWidth;
								bLineData[6] = (byte) iHeight;
								bLineData[7] = (byte) (iHeight>>8);
							}
							System.arraycopy(bData, iIndexData, bLineData, 8, iRight);
							
							//拷贝到缓冲区中
							System.arraycopy(bLineData, 0, data, pos, iRight+8);
							
							//转换到打印数据中
							iIndexData += iRight;
							pos += iRight + 8;
						}
				
						//转换完毕
						bArrTmpData = data;
					}
					//添加到打印列表
					printWorker.enqueue(bArrTmpData, 0, bArrTmpData.length, 0);
				}
				// The worker only calls printLoop after a job is marked ended, so each request is
				// marked here.
				printWorker.markJobEnd();
				break;
			case 1:			//打印切纸
				if(embeddedMode)
				{
					//如果是全切,则分两段输出,中间插入100点空白
					if(bData[0]==29 && bData[1]==86 && bData[2]==66)		//全切
					{
						bData[2] = 1;
						iLen = 3;
						//先拼装100点空白图片数据,然后输出
						byte[] bSpace = createBlankBuffer(dotWidth,100);
						printWorker.enqueue(bSpace, 0, bSpace.length, 1);
						// With cutAfterPrint set, printLoop already writes a half cut after each
						// entry, so the cut command itself is not queued.
						if(cutAfterPrint)
						{
							printWorker.markJobEnd();		//打印线程可以开始了
							break;
						}
					}
				}

				//写入切纸指令
				printWorker.enqueue(bData, 0, iLen, 0);
				printWorker.markJobEnd();
				break;
			case 2:			//文字打印,发送走纸指令,要重新计算走纸多少行
				// The first data byte carries the line count; the worker turns it into a Feed
				// call.
				printWorker.enqueue(bData, 0, iLen, 2);
				printWorker.markJobEnd();
				break;
			case 3:			//针对指令打印,发送浓度调整指令
				printWorker.enqueue(bData, 0, iLen, 3);
				printWorker.markJobEnd();
				break;
			// Only sets the flag; nothing is queued, and the worker reads the flag after each
			// entry it prints.
			case 4:			//打印完毕切纸开关
				if(bData!=null)
					cutAfterPrint = bData[0]==1;
				break;
			default:
				break;
			}
		}
		return iRet;
	}

	@Override
	public int AclasRead(byte[] bOut, int iType) {
		int iRet = -1;
		switch(iType)
		{
		// Width is returned little-endian in two bytes: 576 gives 0x40 and 0x02, and the return
		// value is 2.
		case 0: 		//获取打印宽度
			iRet = 2;
			bOut[0] = (byte)(dotWidth % 256);
			bOut[1] = (byte)(dotWidth/256);
			break;
		// Returns the paper flag last cached by the worker, not a fresh query; without a worker
		// the result stays -1.
		case 1: 		//查询纸状态
            if(printWorker!=null)
            {
                iRet = 1;
                bOut[0] = (byte)(printWorker.isPaperReady()?1:0);
            }
			break;
		}
		return iRet;
	}
	
	/**
	 * Zero bytes print no dots. The width is 48 bytes per row for 384 dots and 72 for any other
	 * width, so 100 rows give 4800 or 7200 bytes.
	 */
	private static byte[] createBlankBuffer(int iWidth,int iHeight)
	{
		byte[] bData = null;
		int iLine = iWidth==384 ? 48:72;
		bData = new byte[iLine*iHeight];
		Arrays.fill(bData, (byte)0);
		return bData;
	}

	 /**    
	  * 从指定通信口打开打印机设备，或者由底层自动寻找打印机
	  * @param type  通信口连接方式，可以为USB、RS232或IP
	  * @param commdev  通信口的指针，指向不同的子类对象，如为null则自动寻找打印机\n
	  * 当通信口连接方式为USB时，指向USBPort对象\n
	  * 当通信口连接方式为RS232时，指向RS232Port对象\n
	  * 当通信口连接方式为IP时，指向IPPort对象\n
	  * @return 成功返回设备句柄，失败返回-1
	  */
	public native int Open(int type, CommDevice_2 commdev); 
	 

	/**    
	  * 关闭打印机设备
	  */
	public native void Close();

	/**
	 * Without Epson mode the data is passed straight to Write. In Epson mode, short GS V commands
	 * are sent as they are. Anything else is sent only if status is 0, cut into GS v 0 bands, and
	 * the loop stops at the first Write that does not return 1 (success).
	 */
	public int WriteMix(byte[] data)
	{
		int ret = 0;
		if(!epsonMode)
		{
			ret = this.Write(data);
		}
		else
		{
			//切纸单独处理
			if(data.length<5 && data[0]==0x1D && data[1]==0x56)
			{
				ret = this.Write(data);
			}
			else
			{
				// Raster output goes ahead only when status is 0 (Status_OK); any other status
				// makes the method return -1 without writing.
				ret = GetStatus();
				if(ret==0)
				{
					//全部换成光栅模式打印
					byte[] bLinehead = new byte[8];
					bLinehead[0] = 29;
					bLinehead[1] = 118;
					bLinehead[2] = 48;
					int width = (GetDotWidth()+7)/8;
					int height = bandHeight;		//24	点阵
					
					bLinehead[4] = (byte) width;
					bLinehead[5] = (byte) (width>>8);
					bLinehead[6] = (byte) height;
					bLinehead[7] = (byte) (height>>8);
					
					int iMaxData = width*height;		//每次最多传送的数据
					byte[] data3 = new byte[iMaxData+8];
					System.arraycopy(bLinehead, 0, data3, 0, bLinehead.length);
					int iIndexData = 0;
								
					while(iIndexData<data.length)
					{
						//先拷贝数据
						int iRight = iIndexData+iMaxData<=data.length?iMaxData:data.length-iIndexData;			//数据后面的字节数
						// For a partial last band the bytes after the copied data are zeroed, so
						// the last row holds no bytes left over from the previous band.
						if(iRight<iMaxData)
						{
							int iLeftHeight = (iRight+width-1)/width;
							data3[6] = (byte) iLeftHeight;
							data3[7] = (byte) (iLeftHeight>>8);
							Arrays.fill(data3, 8+iRight, data3.length, (byte)0);
						}
						System.arraycopy(data, iIndexData, data3, 8, iRight);
						
						//转换到打印数据中
						iIndexData += iRight;

						// Each band is cut to whole rows plus the header. For example, width 48
						// with 100 bytes left gives 3 rows and a 152-byte write, of which bytes
						// 108 to 151 are zero.
						ret = Write(Arrays.copyOf(data3, (iRight+width-1)/width*width+8));
						if(ret!=1)
							break;
					}
				}
				else
				{
					ret = -1;
				}
			}
		}
		
		return ret;
	}

	 /**    
	  * 发送指令同步读取返回信息
	  * @param wrbuf  准备发往打印机的命令集，【不含打印图形的命令】
	  * @param recbuf  接收打印机返回数据缓冲区
	  * @return 返回数据指针实际有效数据长度，-1为出错
	  */
	public native int sendAndReceive(byte[] wrbuf,byte[] recbuf);
	
	/**    
	  * 往打印机发送指令或数据、转码BMP位图画面
	  * @param wrbuf  准备发往打印机的缓冲区，即命令集，【图形数据，上层转换成ESCPOS指令】
	  * @return 1 成功， 0:打印机不存在或错误  --1:其他错误
	  */
	public native int Write(byte[] wrbuf);
	
	/**    
	  * 调整打印机打印的浓度，只对纯图形打印有效，在打印文字情况下无效。
	  * @param  contrast  浓度的范围 0-255  数值越大，点阵越黑
	  * @return 1 成功， 0:打印机不存在或错误  --1:其他错误
	  */
	public native int SetContrast(int contrast); 
	
	/**    
	  * 打印机走纸,打印空行,等于送纸动作
	  * @param  line   指定要走的行数
	  * @return 1 成功， 0:打印机不存在或错误  --1:其他错误
	  */
	public native int Feed(int line); 

	/**    
	  * 查看打印机设备是否有纸
	  * @return  true 有纸   false:缺纸
	  */
	public native boolean IsPaperExist();
	
	/**    
	  * 查询打印机状态
	  * @return 打印机状态  返回值有：正常,缺纸,过热,盖开等
	  */
	public native int GetStatus();
	
	/**    
	  * 停止打印,清除打印机内所有的数据
	  * @return 1 成功， 0:打印机不存在或错误  --1:其他错误
	  */
	public native int Stop(); 
	 
	/**    
	  * 紧随Stop动作，继续打印
	  * @return 1 成功， 0:打印机不存在或错误  --1:其他错误
	  */
	public native int Conitnue(); 
	
	/**    
	  * 读出设备描述
	  * @param len 读取长度
	  * @return 读到的数据
	  */
	public native byte[] Read(int len); 
	
	/**    
	  * 获得打印宽度,384或者576
	  * @return 打印宽度
	  */
	public native int GetDotWidth();
	
	 /**    
	  * 设置打印模式
	  * @param mode 打印模式,1--光栅模式,0--堆栈模式
	  */
	public native int SetPrintMode(int mode);

    /**
     * 设置标准模式下的错误上报状态
     * @param mode 0:标准上报方式, 1:epson扩展方式
     */
    public native void SetStdEpsonMode(int mode);

	/**
	 * 获取打印机列表
	 */
	public static ArrayList<String> getPrinterList(){
		return USBPort.getSerialNumList();
	}

	 /**
     * 动态判断是否为Epson型号
     */
    public static boolean isEpsonPrinter(String printerSN){
        // Sets the static epsonMode, which is shared by every Printer instance and read by
        // WriteMix.
        boolean tag = false;
        if(printerSN.contains("5555") || printerSN.contains("8888"))
            tag = true;
        epsonMode = tag;
        return tag;
    }

    /**
     * Each queue entry is a copy of the data with the operation type prepended as byte 0. The lock
     * guards the queue, and the methods also synchronize on the worker itself.
     */
    final class PrintWorker extends Thread
	{
        //打印数据队列
        private ReentrantLock lock = new ReentrantLock();
        volatile boolean running = false;
        /**
         * Set by markJobEnd and cleared when dequeue empties the queue; run calls printLoop only
         * while it is set.
         */
        private boolean jobEnded = false;
        private int interval = 1;
        private boolean paperReady = true;
        /**
         * Holds -1 until the first dequeue and afterwards the queue size left after each removal;
         * printLoop keeps looping while it is positive.
         */
        private volatile int queueSize = -1;			//容量,-1代表无效
        private ArrayList<byte[]> queue = new ArrayList<byte[]>();
        private Printer printer;
        
        public final synchronized boolean isPaperReady()
        {
            return paperReady;
        }
		
		/**
		 * The offset is ignored and copying starts at index 0. Null or too-short data is dropped
		 * silently. For example, a GS V 1 cut of type 0 is stored as {0, 29, 86, 1}.
		 */
		public final synchronized void enqueue(byte[] data,int offset,int len,int iType)		//数据,偏移,长度,操作类别
		{
			lock.lock();
			if(data!=null && data.length>=len)
			{
				byte[] bTmpData = new byte[len+1];
				bTmpData[0] = (byte) iType;
				System.arraycopy(data, 0, bTmpData, 1, len);		//忽略偏移量,立即提交
				queue.add(bTmpData);
			}
			lock.unlock();
		}
		
		private void setMode(int iMode)
		{
			if(printer.printMode!=iMode)
			{
				printer.printMode = iMode;
				printer.SetPrintMode(printer.printMode);
			}
		}
		
		/*
		 * bCmd[0]:操作类别, 1--图片数据
		 * */
		private synchronized byte[] dequeue()
		{
			byte[] bData = null;
			lock.lock();
			int queueSize = queue.size();
			if(queueSize>0)
			{
				byte[] bCmd = queue.get(0);
				queue.remove(0);
				this.queueSize = queue.size();
				if(this.queueSize<=0)
				{
					jobEnded = false;
				}
				lock.unlock();
				switch(bCmd[0])
				{
				case 0:			//打印数据,或者控制指令,切刀...
					{
						//正常打印中的指令,选择堆栈模式
						if(embeddedMode)
						{
							// In embedded mode a GS V cut command is preceded by feeding 5 lines.
							if(bCmd[1]==29 && bCmd[2]==86)		
							{
								printer.Feed(5);		//切纸前多走纸一些
							}
							setMode(0);
						}
						
						//拷贝到数据缓冲区
						bData = new byte[bCmd.length-1];
						System.arraycopy(bCmd, 1, bData, 0, bData.length);
					}
					break;
				case 1:			//打印图片数据
					//设置为光栅模式
					if(printer.embeddedMode)
						setMode(1);
					bData = new byte[bCmd.length-1];
					System.arraycopy(bCmd, 1, bData, 0, bData.length);
					break;
				case 2:			//文字打印,发送走纸指令
					if(bCmd.length>1)
					{
						// The two steps read the byte as unsigned 0..255. For example, 0xC8 gives
						// 128 + 72 = 200 lines, and the embedded printer then feeds 2000.
						int iLine = (bCmd[1]&0x80)!=0?128:0;
						iLine += bCmd[1]&0x7F;
						//根据打印模式决定
						if(printer.embeddedMode)
						{
							iLine *= 10;
							printer.Feed(iLine);
						}
						else
						{
							printer.Feed(iLine);
						}
					}
					
					break;
				case 3:			//打印解析指令,要调整浓度
					if(bCmd.length>1)
					{
						int iPrintNd = (bCmd[1]&0x80)!=0?128:0;
						iPrintNd += (bCmd[1]&0x7F);
						
						if(printer.embeddedMode)
							setMode(0);
						printer.SetContrast(iPrintNd);
					}
					break;
				default:
					break;
				}
			}
			else
				lock.unlock();
			return bData;
		}
		
		/**
		 * Returns 1 if a job was already marked and 0 if it was marked now. No caller in this
		 * class uses the result.
		 */
		public final synchronized int markJobEnd()
		{
			if(jobEnded)
				return 1;
			jobEnded = true;
			return 0;
		}
		
		//打印缓冲区中的数据
		private synchronized int printLoop()
		{
            //专用指令定义
            byte[] halfCut = new byte[]{0x1D,'V',1};				//半切指令
            byte[] halfCut42 = new byte[]{0x1D,'V','B',(byte)0};	//8as指令
            byte[] byteSend = null;
			// The loop continues after a null entry (feed or contrast) while queueSize shows more
			// entries, sleeping 50 ms between entries.
			while(running && ((byteSend = dequeue())!=null || queueSize>0))
			{
				if(byteSend!=null)
				{
                    byte[] bLinehead = new byte[8];
					bLinehead[0] = 29;
					bLinehead[1] = 118;
					bLinehead[2] = 48;
					int width = (printer.dotWidth+7)/8;
					int height = printer.bandHeight;
					int iMaxData = width*height;		//每次最多传送的数据
					
					int iIndexData = 0;
								
					while(iIndexData<byteSend.length)
					{
						int iTryPackSize = iMaxData;
						
						// A chunk that starts with a GS v 0 header is written whole, sized from
						// its own width and height plus 8; for example, 48 by 24 gives 1160 bytes.
						// Otherwise an embedded printer gets at most one band's worth, and an
						// external printer gets the rest in one Write.
						if(byteSend[iIndexData]==29 && byteSend[iIndexData+1]==118 && byteSend[iIndexData+2]==48)
						{
							//看见数据Escpos头,重新计算返回长度
							int irealWidth = byteSend[iIndexData+4]+(byteSend[iIndexData+5]<<8);
							int irealHeight = byteSend[iIndexData+6]+(byteSend[iIndexData+7]<<8);
							iTryPackSize = (irealWidth*irealHeight)+8;
						}
						else if(printer.embeddedMode)
						{
							int iRight = byteSend.length-iIndexData;
							iTryPackSize = iRight>iMaxData?iMaxData:iRight;
						}
						else		//文字
						{
							iTryPackSize = byteSend.length-iIndexData;
						}
						byte[] byteSendPart = new byte[iTryPackSize];
						System.arraycopy(byteSend, iIndexData, byteSendPart, 0, iTryPackSize);
						
						printer.Write(byteSendPart);
													
						iIndexData += iTryPackSize;
					}
					
					// This runs after every entry written, so with the flag on each queued entry
					// ends in a cut. The embedded printer prints 100 blank raster rows, then a
					// half cut in mode 0.
					if(printer.cutAfterPrint)
					{
						if(printer.embeddedMode)
						{
							setMode(1);
							byte[] bSpace = createBlankBuffer(printer.dotWidth,100);
							printer.Write(bSpace);
							
							setMode(0);
							printer.Write(halfCut);
						}
						else
						{
							printer.Write(halfCut42);
						}
					}
				}
				
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return -1;
		}
		
		/**
		 * If the native query throws, the previous paperReady value is kept.
		 */
		private synchronized boolean checkPaper()
		{
	        //查询纸状态
            try {
                paperReady = printer.IsPaperExist();
            }
            catch(Exception ex)
            {
                Log.e("AclasPrinter", "checkPaper:"+ex.toString());
            }
            
            return paperReady;
		}
		
        @Override
        public final void run() {
            super.run();
            int iCntPaper = 0;							//纸状态刷新周期
            while(running)
            {
                try {
                    sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(!running)
                	break;

                //有数据,或者到刷新周期时刷新纸状态
                if(jobEnded || iCntPaper++>5)
                {
                	iCntPaper = 0;
                	checkPaper();
                }
                
                if(this.paperReady)
                {
                	//执行打印
                	if(jobEnded)
                		printLoop();
                }
            }
        }
        
        @Override
        public final synchronized void start()
        {
        	// running is set before the thread starts, so run does not exit at once. Exceptions
        	// from super.start, such as a second start, are swallowed.
        	running = true;
            try {
                super.start();
            } catch (Exception e) {
            }

        }

        PrintWorker()
		{
			printer = Printer.this;
		}
	}
	
}
