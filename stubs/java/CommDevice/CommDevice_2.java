package CommDevice;

/**
 * Stand-in for the vendor's comm-device base class, which can't be had. The printer and card
 * reader classes hand one to the native driver to name the port a device is on.
 */
public abstract class CommDevice_2 {
}
