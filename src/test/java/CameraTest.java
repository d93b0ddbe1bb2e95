/*
 * Drives the camera avatar path end to end: a name is entered, the camera capability is switched
 * off through a system property and then cleared, and the camera screen is reached from the hub.
 * After the snapshot the picture is held scrolled, cropped and saved. The first crop pixel is then
 * checked against the captured frame, the photo record, the reloaded avatar and the photo flag.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Photo row, camera preview, snapshot, the picture scrolled under the frame, 60x60 crop as
 * the avatar, saved, loaded, removed.
 */
public class CameraTest {
    /**
     * Polls at most 60 times, 50 ms apart (about 3 s), then asserts, so a timeout fails showing
     * the field's last value.
     */
    static void until(String field, int value) throws Exception {
        for (int i = 0; i < 60 && !Phone.get(field).equals(value); i++) {
            Thread.sleep(50);
        }
        assertEquals(value, Phone.get(field));
    }

    @Test
    public void photoBecomesTheSavedAvatar() throws Exception {
        Phone.start();
        System.setProperty("supports.video.capture", "false"); // a phone without a camera
        Phone.keys(Phone.OK, '2', '3', '4', Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.OK);
        Phone.waitFor(44, 2000);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.OK, Phone.UP, Phone.OK);
        Phone.waitFor(7, 3000);
        System.clearProperty("supports.video.capture");
        Phone.key(Phone.OK);
        Phone.waitFor(29, 2000);
        Phone.keys(Phone.DOWN, Phone.OK, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.OK, Phone.UP, Phone.OK);
        Phone.waitFor(43, 2000);
        until("cameraStep", 1);
        until("closeCountdown", 0);
        Phone.key(Phone.OK);
        until("cameraStep", 3);
        Game.instance.keyPressed(Phone.DOWN); // held until the picture scrolls up under the frame
        for (int i = 0; i < 100 && (Integer) Phone.get("mapOffsetY") >= 0; i++) {
            Phone.frames(1);
        }
        Game.instance.keyReleased(Phone.DOWN);
        Phone.key(Phone.RIGHT);
        int offset = (Integer) Phone.get("mapOffsetY");
        // With offset negative after scrolling, screen row 5 shows capture row 5 - offset; e.g.
        // offset -3 reads capture row 8, 240 pixels wide.
        assertEquals(CameraCapture.pixels[5 + 240 * (5 - offset)] & 0xffffff, RecordsTest.pixel(5, 5));
        int at = (Integer) Phone.get("cursorMapX") + 240 * ((Integer) Phone.get("cursorMapY") - offset);
        Phone.key(Phone.OK);
        int[] crop = (int[]) Phone.get("cropBuffer");
        assertEquals(CameraCapture.pixels[at] & 0xffffff, crop[0] & 0xffffff);
        Phone.key(Phone.LSK);
        Phone.waitFor(44, 2000);
        assertEquals(1, ((byte[]) Phone.get("flagBytes"))[4]);
        byte[] photo = Phone.record("APOAL_camera");
        // The record holds the pixel little-endian; byte 3 is left unmasked so its sign fills the
        // top bits as in crop[0].
        assertEquals(crop[0], photo[0] & 255 | (photo[1] & 255) << 8 | (photo[2] & 255) << 16 | photo[3] << 24);
        Phone.keys(Phone.DOWN, Phone.OK, Phone.OK);
        Phone.waitFor(29, 2000);
        // Cleared so the check below proves the load refilled it.
        Game.slotLevels = null;
        Phone.keys(Phone.DOWN, Phone.OK);
        Phone.waitFor(44, 2000);
        assertArrayEquals(crop, Game.slotLevels); // loaded again from the photo store
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LSK, Phone.DOWN, Phone.OK, Phone.OK);
        Phone.waitFor(29, 2000);
        assertEquals(0, Phone.record("APOAL")[163]); // photo flag of the save record
    }
}
