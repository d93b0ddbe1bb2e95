/*
 * Plays a frame animation from a SpriteSheet at a set position. setAnimation picks an animation
 * and rewinds it. Each paint draws the current frame and then calls advance, so one paint is one
 * timing tick. A frame lasts as many ticks as sheet.getModuleCode returns for it, and a code of 0
 * holds that frame. isFinished reports when the last frame has reached its final tick.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteAnimator
{

    /**
     * This constructor leaves sheet null, so paint returns at once until a sheet is assigned.
     */
    SpriteAnimator()
    {
        animation = -1;
        frame = -1;
        frameTick = -1;
        active = false;
    }

    SpriteAnimator(SpriteSheet spritesheet)
    {
        flags = 0;
        animation = -1;
        frame = -1;
        frameTick = -1;
        active = false;
        sheet = spritesheet;
        loopMode = 0;
    }

    final void reset()
    {
        animation = -1;
        frame = -1;
        frameTick = -1;
    }

    final void setAnimation(int ai, int i)
    {
        // Passing the current id again does nothing, so it can be called every tick without
        // restarting the animation or changing loopMode.
        if(ai != animation)
        {
            animation = ai;
            frame = 0;
            frameTick = 0;
            loopMode = i;
        }
    }

    final int getAnimation()
    {
        return animation;
    }

    final void setPosition(int i, int j)
    {
        x = i;
        y = j;
    }

    final boolean isFinished()
    {
        if(animation < 0)
            return false;
        if(frame != sheet.getFrameLength(animation) - 1)
            return false;
        int i;
        // Take a last frame with duration 4: frameTick runs 0 to 3 before advance moves on, so
        // this returns true at frameTick 3; with duration 0 it returns true as soon as the last
        // frame is reached.
        if((i = sheet.getModuleCode(animation, frame)) != 0 && frameTick != i - 1)
            return false;
        else
            return true;
    }

    final void paint(Graphics g)
    {
        if(sheet == null)
            return;
        int i = x;
        int j = y;
        // setAnimation sets frameTick to 0, so the first branch is the usual case; after reset all
        // three values are -1 and nothing is drawn.
        if(frameTick >= 0)
            sheet.drawModuleAnchored(g, animation, frame, i, j, 0, 0, 0);
        else
        if(animation >= 0)
            sheet.drawModule(g, animation, i, j, 0);
        else
        if(frame >= 0)
            sheet.drawFrame(g, frame, i, j, 0, 0, 0);
        // Advancing after drawing means a new animation shows frame 0 on its first paint.
        advance();
    }

    // advance the frame timer; at the end either wrap (loopMode 0) or hold the last frame (loopMode 1)
    final void advance()
    {
        SpriteAnimator animator;
        int k;
        // Stops after reset or release, since at least one of these values is then -1 or sheet is
        // null.
        if((animator = this).sheet == null || animator.frameTick < 0 || animator.frame < 0 || animator.animation < 0)
            return;
        // A duration of 0 skips all timing, so the frame never changes.
        if((k = animator.sheet.getModuleCode(animator.animation, animator.frame)) != 0)
        {
            animator.frameTick++;
            if(k > animator.frameTick)
                return;
            animator.frameTick = 0;
            animator.frame++;
            if(animator.frame >= animator.sheet.getFrameLength(animator.animation))
                if(animator.loopMode == 0)
                {
                    animator.frame = 0;
                } else
                {
                    if(animator.loopMode == 1)
                    {
                        // Pinning frameTick at k-1 on the last frame makes each later advance
                        // return here, so isFinished stays true.
                        animator.frameTick = k - 1;
                        animator.frame = animator.sheet.getFrameLength(animator.animation) - 1;
                        return;
                    }
                    return;
                }
        }
    }

    final int getFrameCount()
    {
        // Returns 0 when no animation is set.
        return animation < 0 ? 0 : sheet.getFrameLength(animation);
    }

    // Drops the sheet; paint() then draws nothing until a new animator is made.
    final void release()
    {
        sheet = null;
    }

    int handle;
    private int x;
    private int y;
    private int flags;
    private int loopMode;
    SpriteSheet sheet;
    int animation;
    int frame;
    private int frameTick;
    private boolean active;
}
