/*
 * Switches the 5V output and a GPIO line by passing android_serialport_api.b.a a command string
 * that echoes 1 or 0 into a fixed sysfs node under xt_dev.68.
 */
package cn.com.ralvivan.gpio;

public class PowerControl {
    public PowerControl() {
    }

    public void enable5V() {
        android_serialport_api.b.a("echo 1 > /sys/devices/soc.0/xt_dev.68/xt_out_5v_en", null);
    }

    public void disable5V() {
        android_serialport_api.b.a("echo 0 > /sys/devices/soc.0/xt_dev.68/xt_out_5v_en", null);
    }

    public void enableGpio() {
        android_serialport_api.b.a("echo 1 > /sys/devices/soc.0/xt_dev.68/xt_gpio_cpu2", null);
    }

    public void disableGpio() {
        android_serialport_api.b.a("echo 0 > /sys/devices/soc.0/xt_dev.68/xt_gpio_cpu2", null);
    }
}
