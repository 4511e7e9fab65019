/*
 * Exposes the PowerControl switches as static methods, all backed by one PowerControl held in a
 * static field.
 */
package cn.com.ralvivan.gpio;

public final class PowerHelper {
    private static PowerHelper instance = null;
    private static PowerControl control = null;

    /**
     * control is set only here, so the static switch methods below do nothing until getInstance
     * has been called at least once.
     */
    private PowerHelper() {
            if (control == null) {
                SystemProperties.getProp("ro.product.name");
                control = new PowerControl();               
            }
    }

    public static PowerHelper getInstance() {
        if (instance == null) {
            instance = new PowerHelper();
        }
        return instance;
    }

    public static void enable5V() {
        if (control != null) {
            control.enable5V();
        }

    }

    public static void disable5V() {
        if (control != null) {
            control.disable5V();
        }
    }

    public static void enableGpio() {
        if (control != null) {
        	control.enableGpio();
        }
    }

    public static void disableGpio() {
        if (control != null) {
        	control.disableGpio();
        }
    }
   
}
