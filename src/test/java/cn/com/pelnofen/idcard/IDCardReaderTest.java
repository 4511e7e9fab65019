/*
 * Checks IDCardReader.readID: it gives DEVICE_NOT_OPEN before open and NO_CARD while no card is
 * set. With a card file named by the idcard.card property, it returns the card's decoded fields
 * and photo as one JSON string, and read must return the same string.
 */
package cn.com.pelnofen.idcard;

import cn.com.pelnofen.util.Result;

import com.daldevik.Activity.IdCardTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A caller of the handheld's ID-card module reading a card's fields and photo in one call. */
public class IDCardReaderTest {
    @Test
    public void readIdGivesTheCardOnTheReaderOrNoCard() throws Exception {
        IDCardReader reader = IDCardReader.getInstance();
        assertEquals(IDCardReader.DEVICE_NOT_OPEN, reader.readID().error);
        assertEquals(IDCardReader.RESULT_OK, reader.open());
        assertEquals(IDCardReader.RESULT_OK, reader.powerOn());
        assertEquals(IDCardReader.NO_CARD, reader.readID().error);

        ByteArrayOutputStream card = new ByteArrayOutputStream();
        // The card file is the bytes from IdCardTest.card followed directly by IdCardTest.PHOTO.
        card.write(IdCardTest.card("孙七", "141031195208083415"));
        card.write(IdCardTest.PHOTO);
        File file = File.createTempFile("card", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), card.toByteArray());
        System.setProperty("idcard.card", file.getPath());
        try {
            Result id = reader.readID();
            assertEquals(IDCardReader.RESULT_OK, id.error);
            String fields = (String) id.data;
            // Sex and ethnicity appear as words, and the birth date, also embedded in the card
            // number as 19520808, appears as 1952年08月08日.
            assertTrue(fields, fields.startsWith("{\"name\":\"孙七\",\"sex\":\"男\",\"ethnicity\":\"汉\",\"birth\":\"1952年08月08日\""));
            assertTrue(fields.contains("\"cardNo\":\"141031195208083415\""));
            // The avatar is a JSON array of byte values; 66, 77 are the ASCII "BM" that starts a
            // BMP image.
            assertTrue(fields.contains("\"avatar\":[66,77,"));
            // read must produce the identical JSON string.
            assertEquals(reader.read().data, fields);
        } finally {
            System.clearProperty("idcard.card");
        }
        assertEquals(IDCardReader.RESULT_OK, reader.powerOff());
        assertEquals(IDCardReader.RESULT_OK, reader.close());
    }
}
