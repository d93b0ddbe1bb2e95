/*
 * Opens the camera on a separate thread for a CameraCapture. It creates the capture player, adds
 * the capture as listener, and realizes the player. It then stores the VideoControl in
 * CameraCapture.videoControl, shows full-screen video on the capture's canvas, starts the player
 * and makes that canvas current. Any exception goes to Game.cameraFailed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VideoControl;

final class CameraStarter extends Thread
{

    public final void run()
    {
        try
        {
            capture.player = Manager.createPlayer("capture://image");
            // The listener is added before start, so playerUpdate receives the start event.
            capture.player.addPlayerListener(CameraCapture.getListener(capture));
            capture.player.realize();
            // Without a VideoControl the player is still started, but videoControl stays null and
            // snapshots fail.
            if((CameraCapture.videoControl = (VideoControl)((Controllable)capture.player).getControl("VideoControl")) != null)
            {
                // Mode 1 is VideoControl.USE_DIRECT_VIDEO, which draws the video onto the given
                // Canvas.
                CameraCapture.videoControl.initDisplayMode(1, CameraCapture.getCanvas(capture));
                CameraCapture.videoControl.setDisplayFullScreen(true);
                CameraCapture.videoControl.setVisible(true);
            }
            capture.player.start();
            Display.getDisplay(GloftAPOAL.instance).setCurrent(null);
            Display.getDisplay(GloftAPOAL.instance).setCurrent(CameraCapture.getCanvas(capture));
        }
        catch(Exception exception)
        {
            Exception exception1;
            (exception1 = exception).toString();
            exception1.toString();
            Game.cameraFailed();
        }
    }

    CameraStarter(CameraCapture camerasnapshot)
    {
        capture = camerasnapshot;
    }

    private final CameraCapture capture;
}
