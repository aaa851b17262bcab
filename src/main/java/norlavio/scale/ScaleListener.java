/*
 * Receives each weight reading, as a ScaleData, that a scale manager delivers.
 */
package norlavio.scale;

public interface ScaleListener {
    void onWeightReceived(ScaleData data);
}
