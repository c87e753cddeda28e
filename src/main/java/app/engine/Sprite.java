package app.engine;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements an on-screen object that can be moved.
 */
public abstract class Sprite implements Entity
{
    /**
     * Fixed slot counts: addPlayer and addEnemy drop a sprite silently when all slots are taken.
     */
    protected static Sprite[] playerSlots = new Sprite[2];
    protected static Sprite[] enemySlots = new Sprite[20];
    protected static GameScreen screen;
    protected static int canvasWidth;
    protected static int canvasHeight;
    protected static int bufferWidth;
    protected static int bufferHeight;
    public static final Random random = new Random();
    protected Image image;
    protected int posX;
    protected int posY;
    protected boolean active = false;
    protected boolean dead = false;
    protected int width;
    protected int height;
    protected int value;
    protected int speed;
    /**
     * Subclasses set their own range; Cycle uses 0 to 3, so it can stand still.
     */
    protected int minSpeed = 1;
    protected int maxSpeed = 2;
    protected static int globalState = 0;

    protected abstract void onActivate();

    protected abstract void paint(Graphics g);

    /**
     * Sets the global screen state
     *
     * @param state the new state
     */
    public static void setGlobalState(int state)
    {
        globalState = state;
    }
    
    public abstract int getSpeed();

    /**
     * Resets the sprite's speed to the minimum speed
     */
    public void resetSpeed()
    {
        speed = minSpeed;
    }

    public void setSpeed(int newSpeed)
    {
        // Out-of-range values are ignored silently; for a Cycle, setSpeed(4) leaves the speed
        // unchanged.
        if ((newSpeed >= minSpeed) && (newSpeed <= maxSpeed))
        {
            speed = newSpeed;
        }
    }

    public void speedUp()
    {
        if (speed < maxSpeed)
        {
            speed++;
        }
    }

    public void slowDown()
    {
        if (speed > minSpeed)
        {
            speed--;
        }
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Register for callbacks from the scheduler
     */
    public void register()
    {
        screen.schedule(this);
    }

    /**
     * Put this sprite in play
     */
    public void spawn()
    {
        active = true;
        // Cleared before onActivate so that subclass code sees a live sprite.
        dead = false;
        onActivate();
    }

    /**
     * Take this sprite out of play
     */
    public void deactivate()
    {
        active = false;
    }

    /**
     * Determines if the sprite is still in play
     *
     * @return true if the sprite has not been removed, false otherwise
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * Determines if the sprite has died
     *
     * @return true if the sprite is dead, false otherwise
     */
    public boolean isDead()
    {
        return dead;
    }

    /**
     * Determines if the sprite intersects the given x,y coordinate
     *
     * @param x the x coordinate to test
     * @param y the y coordinate to test
     *
     * @return true if the x,y is within the coordinates of this sprite
     */
    public boolean containsPoint(int x, int y)
    {
        // Both edges are inclusive, so a sprite width wide matches width + 1 pixels across.
        return !dead && (x >= posX) && (x <= (posX + width)) && (y >= posY) && (y <= (posY + height));
    }

    /**
     * Determines if the rectangles of two sprites intersect
     *
     * @param x1 the x coordinate of the upper left hand corner of this sprite
     * @param y1 the y coordinate of the upper left hand corner of this sprite
     * @param width2 the width of the sprite
     * @param height2 the height of the sprite
     *
     * @return true if the rectangles of the two sprites intersect
     */
    public boolean intersects(int x1, int y1, int width2, int height2)
    {
        // Inclusive overlap on both axes; a dead sprite never intersects.
        return !dead && ((((y1 >= posY) && (y1 <= (posY + height))) || ((posY >= y1) && (posY <= (y1 + height2)))) && ((((x1 >= posX) && (x1 <= (posX + width))) || ((posX >= x1) && (posX <= (x1 + width2))))));
    }

    /**
     * Gets the x coordinate of the sprite's upper left hand corner
     *
     * @return the x position of the sprite
     */
    public int getX()
    {
        return posX;
    }

    /**
     * Gets the y coordinate of the sprite's upper left hand corner
     *
     * @return the y position of the sprite
     */
    public int getY()
    {
        return posY;
    }

    /**
     * Kills this sprite
     */
    public void die()
    {
        // Set before the callback so that the handler sees isDead() as true.
        dead = true;
        screen.onSpriteDied(this);
    }

    /**
     * Resets the state after the sprite has been killed.
     */
    public void revive()
    {
        dead = false;
    }

    public abstract void onUpdate();

    /**
     * No duplicate check: adding the same sprite twice takes two slots.
     */
    public static void addPlayer(Sprite sprite)
    {
        for (int i = 0; i < playerSlots.length; i++)
        {
            if (playerSlots[i] == null)
            {
                playerSlots[i] = sprite;

                break;
            }
        }
    }

    public static void addEnemy(Sprite sprite)
    {
        for (int i = 0; i < enemySlots.length; i++)
        {
            if (enemySlots[i] == null)
            {
                enemySlots[i] = sprite;

                break;
            }
        }
    }

    public static void attach(GameScreen s)
    {
        // Must run before building any sprite that reads these fields in its initializers.
        // screenWidth() may be overridden to report a buffer size.
        screen = s;
        canvasWidth = s.getWidth();
        canvasHeight = s.getHeight();
        bufferWidth = s.screenWidth();
        bufferHeight = s.screenHeight();
    }

    public static void clearSprites()
    {
        // Empties the slots only; the sprites' own state is unchanged.
        for (int i = 0; i < playerSlots.length; i++)
        {
            playerSlots[i] = null;
        }

        for (int i = 0; i < enemySlots.length; i++)
        {
            enemySlots[i] = null;
        }
    }
}
