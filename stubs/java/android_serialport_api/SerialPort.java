// Stand-in for android_serialport_api.SerialPort (the reader vendor's build of the serial port
// library): opens the device file as plain streams; line settings are left as the system has them.
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class SerialPort {
    private FileInputStream inputStream;
    private FileOutputStream outputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        inputStream = new FileInputStream(device);
        outputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    // Reads what the port has now, at most 1600 bytes.
    public b a(SerialPort port) throws IOException {
        b result = new b();
        byte[] buffer = new byte[1600];
        int count = port.getInputStream().read(buffer);
        if (count > 0) {
            result.a = Arrays.copyOf(buffer, count);
            result.b = count;
        }
        return result;
    }

    public void close() {
        try {
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
