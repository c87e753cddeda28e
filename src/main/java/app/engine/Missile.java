/*
 * Missile that moves speed times its direction step on each update and kills the first active
 * sprite whose box contains its point. In wrapping mode it re-enters from the opposite edge and
 * expires after a fixed number of updates. Otherwise it is deactivated once it leaves the canvas.
 */
package app.engine;

import javax.microedition.lcdui.Graphics;

/* 
 * This is a sprite for firing missiles
 */
public class Missile extends Sprite
{
    private int dirX = 0;
    private int dirY = 0;
    private int life = 0;
    private boolean scrollOnEdge;
    private int color = 0xffffff;
    private int length = 0;

    public Missile(boolean scroll)
    {
        scrollOnEdge = scroll;
        minSpeed = 1;
        maxSpeed = 5;
    }

    /**
     * The missile starts one step from the launch point, along dx and dy.
     */
    public void launch(int atX, int atY, int dx, int dy)
    {
        super.spawn();

        life = 0;
        posX = atX + dx;
        posY = atY + dy;
        dirX = dx;
        dirY = dy;
    }

    protected void onActivate()
    {
    }

    public void setLength(int pixels)
    {
        length = pixels;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public void onUpdate()
    {
    }

    public void update(Sprite[] list)
    {
        if (!active)
        {
            return;
        }

        posX += (dirX * speed); // advance missile by speed
        posY += (dirY * speed);

        if (scrollOnEdge) // use toroidal space
        {
            // life is checked before it is incremented, so a wrapping missile moves for 16 updates
            // and is deactivated on its 17th.
            if ((life++) > 15)
            {
                deactivate();

                return;
            }

            // wrap around if we run off each end of the screen
            if (posY > (canvasHeight + 3))
            {
                posY = 0;
            }
            else if (posY < -3)
            {
                posY = canvasHeight;
            }

            // As with the vertical check, a 3-pixel margin lets the missile pass slightly past an
            // edge before it wraps to the opposite one.
            if (posX > (canvasWidth + 3))
            {
                posX = 0;
            }
            else if (posX < -3)
            {
                posX = canvasWidth;
            }
        }
        else
        {
            // die when we run off the screen
            if ((posY > canvasHeight) || (posY < 0) || (posX > canvasWidth) || (posX < 0))
            {
                deactivate();
            }
        }

        // test to see if we hit anything
        for (int i = 0; i < list.length; i++)
        {
            if (list[i] == null)
            {
                continue;
            }

            // Only the first hit counts: the missile is removed and that sprite is told to die.
            if (list[i].isActive() && list[i].containsPoint(posX, posY))
            {
                deactivate();
                list[i].die();

                break;
            }
        }
    }

    public void paint(Graphics g)
    {
        if (!active)
        {
            return;
        }

        g.setColor(color);

        // Drawn from the head forward by length times the direction step.
        g.drawLine(posX, posY, posX + (dirX * length), posY + (dirY * length));
    }
	
    public int getSpeed()
    {
        return 0;
    }
}
