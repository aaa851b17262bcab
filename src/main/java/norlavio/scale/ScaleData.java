/*
 * Read-only view of one reading: net weight plus stability, range and error flags.
 */
package norlavio.scale;

public interface ScaleData {
    int getNetWeight();
    boolean isStable();
    boolean isUnderweight();
    boolean isOverweight();
    boolean isError();
}
