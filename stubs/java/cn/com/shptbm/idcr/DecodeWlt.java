// Stand-in for cn.com.shptbm.idcr.DecodeWlt, the licensed native decoder of the ID card's WLT
// photo. The compression is not public: this writes a plain 102 x 126 bitmap whose rows are grey
// levels taken from the photo block, so the caller gets a real picture file to show.
package cn.com.shptbm.idcr;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DecodeWlt {
    private static final int WIDTH = 102;
    private static final int HEIGHT = 126;

    // Returns 1 when the bitmap is written, -1 when the photo block can't be read or is empty.
    public int Wlt2Bmp(String wltPath, String bmpPath) {
        byte[] wlt;
        try {
            wlt = Files.readAllBytes(Paths.get(wltPath));
        } catch (IOException e) {
            return -1;
        }
        if (wlt.length == 0) {
            return -1;
        }
        int stride = (WIDTH * 3 + 3) & ~3;
        ByteBuffer bmp = ByteBuffer.allocate(54 + stride * HEIGHT).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54);
        bmp.putInt(40).putInt(WIDTH).putInt(HEIGHT).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(stride * HEIGHT).putInt(2835).putInt(2835).putInt(0).putInt(0);
        for (int y = 0; y < HEIGHT; y++) {
            byte grey = wlt[y % wlt.length];
            for (int x = 0; x < WIDTH * 3; x++) {
                bmp.put(grey);
            }
            bmp.position(bmp.position() + stride - WIDTH * 3);
        }
        try (FileOutputStream out = new FileOutputStream(bmpPath)) {
            out.write(bmp.array());
        } catch (IOException e) {
            return -1;
        }
        return 1;
    }
}
