/*
 * Shows a live camera view on a canvas and turns a still picture into a static pixel array. The
 * constructor makes this object the player listener and starts a CameraStarter thread, which
 * builds and starts the capture player and stores its VideoControl in the static videoControl.
 * When the player reports it has started, playerUpdate sets the started flag and repaints the
 * canvas. takeSnapshot needs that control, so it only succeeds once the thread has set it up; it
 * decodes the snapshot and copies its RGB values into pixels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class CameraCapture
    implements PlayerListener
{

    public final void playerUpdate(Player player, String s, Object obj)
    {
        Player player1 = player;
        try
        {
            // The states are the MIDP Player constants: 0 CLOSED, 200 REALIZED, 300 PREFETCHED and
            // 400 STARTED; the state is read here rather than from the event string, and only
            // STARTED has any effect.
            switch(player1.getState())
            {
            default:
                break;

            case 0: // '\0'
            case 200:
            case 300:
                break;

            case 400:
                // The flag is set before the repaint request, so a paint caused by that request
                // already sees isStarted() as true.
                started = true;
                canvas.repaint();
                break;
            }
        }
        catch(Exception exception1)
        {
            Exception exception;
            (exception = exception1).toString();
            exception.printStackTrace();
        }
    }

    public CameraCapture(Canvas canvas)
    {
        started = false;
        listener = null;
        this.canvas = canvas;
        // All fields are assigned before the thread starts, so the thread reads a non-null
        // listener and canvas through getListener and getCanvas.
        listener = this;
        (new CameraStarter(this)).start();
    }

    private Canvas canvas;
    public Player player;
    private CameraCapture listener;
    private boolean started;
    /**
     * This stays null until the starter thread gets the control; if it is still null,
     * takeSnapshot's outer catch returns false.
     */
    public static VideoControl videoControl = null;

    private static Image snapshotImage = null;
    private static int width = 0;

    private static int height = 0;
    public static int pixels[] = null;
    // Buffers that Game drops when it frees its memory; the camera code here fills neither.
    public static int rgbBuffer[] = null;
    public static byte snapshotData[] = null;

    // Sets aside the largest picture (240x320 ints) before the camera starts.
    public static void allocateBuffers()
    {
        pixels = new int[240 * 320];
    }

    public static boolean takeSnapshot()
    {
        try
        {
            byte snapshot[] = null;
            try
            {
                snapshot = videoControl.getSnapshot(null);
            }
            catch(SecurityException securityexception)
            {
                (new StringBuffer()).append("here : ").append(securityexception.toString()).toString();
                // If camera access is refused, pixels and the screen size are left as they were.
                return false;
            }
            snapshotImage = Image.createImage(snapshot, 0, snapshot.length);
            width = snapshotImage.getWidth();
            height = snapshotImage.getHeight();
            // Game receives the full picture size, even when pixels below holds only a cropped
            // part.
            Game.screenWidth = width;
            Game.screenHeight = height;
            if(width >= 240 && height >= 320)
            {
                int i = 240;
                int k = 320;
                // Large pictures copy only a top-left block: 640x480 is wider than 320 and
                // landscape, so it gives 320x240; 480x640 and 300x400 give 240x320.
                if((width > 320) && (width > height))
                {
                    i = 320;
                    k = 240;
                }
                pixels = new int[i * k];
                snapshotImage.getRGB(pixels, 0, i, 0, 0, i, k);
            } else
            {
                // Smaller pictures are copied whole, so 176x208 gives 36608 ints.
                pixels = new int[width * height];
                int l = width;
                int j1 = height;
                snapshotImage.getRGB(pixels, 0, l, 0, 0, l, j1);
            }
            // After this only pixels holds the picture, so the decoded Image can be collected.
            snapshotImage = null;
            System.gc();
        }
        catch(Exception exception)
        {
            exception.toString();
            return false;
        }
        return true;
    }

    public final boolean isStarted()
    {
        return started;
    }

    static CameraCapture getListener(CameraCapture capture)
    {
        return capture.listener;
    }

    static Canvas getCanvas(CameraCapture capture)
    {
        return capture.canvas;
    }
}
