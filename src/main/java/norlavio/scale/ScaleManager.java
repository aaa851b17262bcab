/*
 * Static facade that owns one scale driver and two background threads sharing it. start creates
 * the driver for the given UART path and launches both threads, which idle until a listener is
 * set; one polls getWeight, the other sends weight requests at the driver's interval. Each stores
 * the newest reading in lastData and posts notifyRunnable to the main looper, which hands that
 * reading to the listener. removeListener joins both threads, and stop also closes the driver, so
 * a later start builds everything anew.
 */
package norlavio.scale;

import android.os.Handler;
import android.os.Looper;

/**
 * 步骤
 * 1. start()
 * 2. setListener
 * 3. removeListener()
 * 4. stop()
 */
public class ScaleManager {

    public static final String tag = "ScaleManger";
    private ScaleManager() {
    }

    private static Scale scale;
    private static WeightPollThread pollThread;
	private static WeightRequestThread requestThread;
    public static void start() {
        start("/dev/ttyS3");
    }
    public static void start(String uartPath) {
        if (scale == null) {
            // Created once; a later start with a different path keeps the existing driver.
            scale = new ScaleWizProtocol(uartPath, 9600, 2 * 1024);
        }
        //start thread
        if (pollThread == null) {
            pollThread = new WeightPollThread();
            pollThread.start();
        }
		if (requestThread == null) {
            requestThread = new WeightRequestThread();
            requestThread.start();
        }		
    }
    public static void stop() {
        removeListener();
        if (scale != null) {
            scale.close();
            scale = null;
        }
    }
	//zero
    public static void zero(){
        if (scale != null) {
            scale.sendZeroRequest();
        }
    }

    private static volatile ScaleListener listener;
    public static void setListener(ScaleListener paramListener) {
        listener = paramListener;
        // Interrupting cuts short the 100 ms idle sleep so each thread sees the new listener at
        // once.
        if (pollThread != null) {
            pollThread.interrupt();
        }
        if (requestThread != null) {
            requestThread.interrupt();
        }
    }

    public static void removeListener() {
        // Cleared first because the request thread's inner loop tests only the listener, not its
        // running flag; without this its join would never return.
        listener = null;
        if (pollThread != null) {
            if (scale != null) {
                // Called before joining the poll thread, which may be inside getWeight at that
                // moment.
                scale.stopRead();
            }
            pollThread.shutdown();
            pollThread = null;
        }
        if (requestThread != null) {
            requestThread.shutdown();
            requestThread = null;
        }
    }

    /**
     * Written by both threads and read later on the main thread, so a callback delivers whatever
     * reading is newest when it runs, possibly the same one twice.
     */
    private static volatile ScaleData lastData = null;
    private static Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onWeightReceived(lastData);
            }
        }
    };
    /**
     * Bound to the main looper, so listener callbacks run on the main thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    private static final class WeightPollThread extends Thread {
        private volatile boolean running;

        @Override
        public void run() {
            while (running) {
                // The inner loop also tests running, so shutdown can end it even while a listener
                // is still set.
                while (listener != null && running) {
                    if (scale != null && running) {
                        lastData = scale.getWeight();
                        if (lastData != null) {
                            handler.post(notifyRunnable);
                        } else {

                            // No reading yet: wait 60 ms before asking again instead of spinning.
                            try {
                                Thread.sleep(60);
                            } catch (InterruptedException ignore) {

                            }
                        }
                    } else {
                        try {
                            // Driver not created: back off for 5 s.
                            Thread.sleep(5000);
                        } catch (InterruptedException ignore) {
                        }
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {
                }
            }
        }

        @Override
        public synchronized void start() {
            // Setting the flag before starting keeps run from exiting at once; a second start on a
            // live thread only sets the flag again.
            running = true;

            if (!isAlive()) {
                super.start();
            }
        }

        public synchronized void shutdown() {
            running = false;
            try {
                // join blocks the caller until the loop has noticed the cleared flag and returned.
                join();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
	
	private static final class WeightRequestThread extends Thread {
        private volatile boolean running;

        @Override
        public void run() {
            while (running) {
                while (listener != null) {
                    if (scale != null) {
                        ScaleData data = scale.sendWeightRequest();
                        if (data != null) {
                            lastData = data;
                            handler.post(notifyRunnable);
                        }
                        try {
							// Pacing comes from the driver, whether or not the request produced a
							// reading.
							Thread.sleep(scale.getRequestInterval());
                        } catch (InterruptedException ignore) {
                            
                        }
                    } else {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException ignore) {
                        }
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {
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
}
