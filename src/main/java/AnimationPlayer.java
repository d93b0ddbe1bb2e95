import javax.microedition.lcdui.Graphics;

/**
 * Executes animations recorded in a sprite animation file.
 */
final class AnimationPlayer {
    ModularSprite frames; // animation file data
    private int initialState; // sequence to initially set
    int sequence = -1; // current animation sequence
    int frameIndex = -1; // current frame in current animation sequence
    private int frameTick = -1; // tick in current frame; -1 when no frame is being played
    private boolean paused = false; // a flag indicating this animation has been "stopped" from animating
    private int originX, originY; // animation location
    private int loopMode; // loop or stop on last frame on completion

    /**
     * Constructor.
     */
    AnimationPlayer() {
    }

    /**
     * Constructor.
     * @param sprData The sprite data to animate.
     */
    AnimationPlayer(ModularSprite sprData) {
        initialState = 0;
        frames = sprData;
         loopMode= 0;
    }

    /**
     * Reset the sequence index and frame index to null states.
     */
    final void reset() {
        sequence = -1;
        frameIndex = -1;
        frameTick = -1;
    } // end of AnimationPlayer.reset

    /**
     * Plays or restarts the given sequence.
     * @param seq The new animation sequence to play.
     * @param loopMode 0 to loop, 1 to stop on the last frame.
     */
    final void setSequence(int seq, int loopMode) {
        if (seq != sequence) {
            sequence = seq;
            frameIndex = 0;
            frameTick = 0;
            this.loopMode= loopMode;
        }
    } // end of AnimationPlayer.setSequence

    /**
     * Sets the origin where this animation will always draw.
     * @param x The origin x.
     * @param y The origin y.
     */
    final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    } // end of AnimationPlayer.setOrigin

    /**
     * @return true if the current sequence ended with the last tick of its last frame, or false otherwise.
     */
    final boolean isFinished() {
        if (sequence < 0) {
            return false;

        }

        if (frameIndex != frames.getFrameFlags(sequence)-1) {
            return false;
        }

        int elementWidth = frames.getElementPixel(sequence, frameIndex);
        if ((elementWidth != 0) && (frameTick != elementWidth-1)) {
            return false;
        }

        return true;
    } // end of AnimationPlayer.isFinished()

    /**
     * Renders the current state and updates movement.
     * @param graphics Where to render.
     */
    final void render(Graphics graphics) {
        if (frames == null)
            return;
        int drawX = originX;
        int drawY = originY;

        // Draw current paint position
        if (frameTick >= 0) {
            frames.paintElement(graphics, sequence, frameIndex,  drawX, drawY, 0, 0, 0);
        } else if (sequence >= 0) {
            frames.paintModule(graphics, sequence, drawX, drawY, 0);
        } else if (frameIndex >= 0) {
            frames.paintFrame(graphics, frameIndex, drawX, drawY, 0, 0, 0);
        }

        // update paint position
        if (frames == null)
            return;

        if (frameTick < 0 || frameIndex < 0 || sequence < 0)
          return;

        int elementWidth = frames.getElementPixel(sequence, frameIndex);
        if (elementWidth != 0) {
            ++frameTick;
            if (elementWidth <= frameTick) { // at last tick then move to next frame or animation
                frameTick = 0;

                if (++frameIndex >= frames.getFrameFlags(sequence)) {
                    // at last frame
                    if (loopMode == 0) {
                        frameIndex = 0;
                    } else if (loopMode == 1) {
                        frameTick = elementWidth-1;
                        frameIndex = frames.getFrameFlags(sequence)-1; // stop on last tick of last frame
                    }
                }
            }
        }
    } // end of render(...)

} // end of AnimationPlayer class definition
