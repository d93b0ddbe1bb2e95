/*
 * Shows the device camera on a canvas and grabs still frames from it as ARGB pixel arrays. The
 * constructor starts a thread that creates and starts the capture player and stores its
 * VideoControl in a static field. playerUpdate sets started once the player reaches the started
 * state. captureSnapshot reads that static control, so it returns false while the control is null.
 * The pixels, size and Screen dimensions it writes are static and shared by all instances.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class VideoCapture implements PlayerListener
{
	public Player player;
	public static VideoControl videoControl = null;
	private Canvas canvas;
	public boolean started;
	/**
	 * Holds this instance so the anonymous thread can register it as the player listener.
	 */
	private VideoCapture self;

	public static Image snapshot;
	public static int[] pixels;
	public static int width;
	public static int height;
	
	public VideoCapture(final Canvas canvas) {
		this.canvas = null;
		this.started = false;
		this.canvas = canvas;
		this.self = this;
		this.startCapture();
	}
	
	private void startCapture() {
		new Thread() {
			@Override
            public final void run() {
				try {
					VideoCapture.this.player = Manager.createPlayer("capture://video");
					VideoCapture.this.player.addPlayerListener(VideoCapture.this.self);
					VideoCapture.this.player.realize();
					VideoCapture.videoControl = (VideoControl)((Controllable)VideoCapture.this.player).getControl("VideoControl");
					if (VideoCapture.videoControl != null) {
						// Mode 1 is VideoControl.USE_DIRECT_VIDEO, drawing the preview straight
						// onto the canvas.
						VideoCapture.videoControl.initDisplayMode(1, VideoCapture.this.canvas);
						VideoCapture.videoControl.setDisplayFullScreen(true);
						VideoCapture.videoControl.setVisible(true);
					}
					VideoCapture.this.player.start();
					Display.getDisplay(GloftAPOAL.midlet).setCurrent(null);
					Display.getDisplay(GloftAPOAL.midlet).setCurrent(VideoCapture.this.canvas);
				}
				catch (Exception e) {
					e.toString();
					e.toString();
					// Any failure to create, realize or start the player ends here, and
					// videoControl may stay null.
					Screen.reportFailure();
				}
			}
		}.start();
	}
	
	public static boolean captureSnapshot() {
		try {
			byte[] snapshot;
			try {
				// A null encoding asks for the default snapshot format.
				snapshot = VideoCapture.videoControl.getSnapshot(null);
			}
			catch (SecurityException ex2) {
				String s = "here : " + ex2.toString();
				return false;
			}
			VideoCapture.snapshot = Image.createImage(snapshot, 0, snapshot.length);
			VideoCapture.width = VideoCapture.snapshot.getWidth();
			VideoCapture.height = VideoCapture.snapshot.getHeight();
			Screen.screenWidth = VideoCapture.width;
			Screen.screenHeight = VideoCapture.height;
			// Smaller images are copied whole; larger ones copy only a 320x240 region, or 240x320
			// when wider than 320 and landscape (as many rows as it has), from the top-left corner.
			if (VideoCapture.width < 320 || VideoCapture.height < 240) {
				// For example, 200x150 gives 30000 ints, one per pixel, in rows 200 wide.
				VideoCapture.pixels = new int[VideoCapture.width * VideoCapture.height];
				VideoCapture.snapshot.getRGB(VideoCapture.pixels, 0, VideoCapture.width, 0, 0, VideoCapture.width, VideoCapture.height);
			}
			else {
				int n = 320;
				int n2 = 240;
				// For example, 640x480 is wider than 320 and landscape, so 240 columns and
				// min(320, 480) = 320 rows fill 76800 ints. 320x240 keeps 320 by 240.
				if (VideoCapture.width > 320 && VideoCapture.width > VideoCapture.height) {
					n = 240;
					n2 = 320;
				}
				VideoCapture.pixels = new int[n * n2];
				VideoCapture.snapshot.getRGB(VideoCapture.pixels, 0, n, 0, 0, n, Math.min(n2, VideoCapture.height));
			}
			// Only the pixel array is kept, and the decoded image is released.
			VideoCapture.snapshot = null;
			System.gc();
		}
		catch (Exception ex3) {
			ex3.toString();
			return false;
		}
		return true;
	}
	
	@Override
    public final void playerUpdate(final Player player, final String s, final Object o) {
        try {
			// Only Player.STARTED (400) acts: it sets started and repaints. Closed, realized and
			// prefetched are ignored.
			switch (player.getState()) {
				case 0: {
					break;
				}
				case 200: {
					break;
				}
				case 300: {
					break;
				}
				case 400: {
					this.started = true;
					this.canvas.repaint();
					break;
				}
			}
		}
		catch (Exception ex) {
			ex.toString();
			ex.printStackTrace();
		}
	}
}
