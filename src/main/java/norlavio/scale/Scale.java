/*
 * Contract for a scale driver: zeroing, requested or polled weight readings, and shutdown.
 */
package norlavio.scale;

public interface Scale {

    int getRequestInterval();
    void sendZeroRequest();
    ScaleData sendWeightRequest();
    ScaleData getWeight();
    void stopRead();
    void close();
}
