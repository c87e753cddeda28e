/*
 * Light cycle that moves across a shared byte grid of 3-pixel cells, leaving a trail both in that
 * grid and as lines on the caller's Graphics. Each paint call advances the cycle one cell at a
 * time, speed times, writing its marker into each cell it enters and calling die() on the first
 * cell that is already set. The grid is static, so the player and every robot run into each
 * other's trails and into the border of 9s laid by clearGrid. Sprite.attach must run before
 * construction, because the field initialisers compute grid size and offsets from the attached
 * canvas size.
 */
import app.engine.GameMidlet;
import app.engine.Sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * This class implements a light cycle
 *
 */
class Cycle extends Sprite
{
    public static final int TYPE_PLAYER = 1;

    public static final int TYPE_ROBOT = 2;

    /**
     * Shared by all cycles: 0 is an empty cell, a cycle's marker is its trail, and 9 is the
     * border. A cell's index is its column plus its row times gridCols.
     */
    private static byte[] grid;

    private static int[] directions =
    {
        Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT
    };

    /**
     * Each cell is 3 pixels. For a 128x160 canvas with a 12-pixel font this gives 40 columns with
     * offsetX 4, and 49 rows starting below the font line the HUD uses.
     */
    private final int gridCols = (canvasWidth - 8) / 3;
    private final int gridRows = (canvasHeight - GameMidlet.defaultFont.getHeight() - 1) / 3;
    private final int offsetX = (canvasWidth - (gridCols * 3)) / 2;
    private final int offsetY = GameMidlet.defaultFont.getHeight();
    
    private int type;

    private int prevX;
    private int prevY;
    private int dirX;
    private int dirY;

    private byte marker;
    private int crashFrames;

    public Cycle(int type)
    {
        this.type = type;
        // A minimum of 0 lets setSpeed(0) freeze cycles between rounds, and the maximum of 3
        // allows both the FIRE boost and the fastest robot speed.
        minSpeed = 0;
        maxSpeed = 3;
        
        if (this.type == TYPE_PLAYER)
        {
            image = GameBoardScreen.humanImages[0];
            addPlayer(this);
        }
        else
        {
            image = GameBoardScreen.robotImages[0];
            addEnemy(this);
        }

        // Only the first cycle allocates the grid, sized by its own dimensions; every later cycle
        // shares it.
        if (grid == null)
        {
                            // one byte per grid cell
            grid = new byte[gridCols * gridRows];
        }
    }

    /**
     * The marker is both the value written into the grid and, for robots, the spawn column in
     * quarters of the width: marker 2 on 40 columns gives column 20. The spawn cell is marked at
     * once, so it is occupied from the start.
     */
    public void spawnAt(int marker)
    {
        super.spawn();

        /*
         * mark our drawing state
         */
        this.marker = (byte)marker;

        if (type == TYPE_PLAYER)
        {
            prevX = posX = (gridCols / 2);
            prevY = posY = (gridRows - 5);
            turn(Canvas.UP);

            // setupLevel sets this back to 0 right after spawning, and startMoving restores it
            // when the intro ends.
            speed = 1;
        }
        else
        {
            prevX = posX = (marker * gridCols) / 4;
            posY = 5;
            prevY = 5;
            turn(Canvas.DOWN);
        }

            /*
             * update the collision detector
             */
        grid[(posX + (posY * gridCols))] = this.marker;

        dead = false;
    }

    public void paint(Graphics g)
    {
        if (!active)
        {
            return;
        }

        // A crashed player stays still for four paint calls and then asks the screen to restart. A
        // robot's death is handled by the screen, which deactivates it or respawns it.
        if (dead && (type == TYPE_PLAYER))
        {
            if (++crashFrames >= 4)
            {
                dead = false;
                crashFrames = 0;
                screen.restart();
            }

            return;
        }

        if (type == TYPE_ROBOT)
        {
            g.setColor(0xffff11);
        }
        else
        {
            g.setColor(101, 228, 255);
        }

        // Stepping one cell at a time tests every cell crossed, so even at speed 3 a cycle cannot
        // jump over a one-cell trail.
        for (int i = 0; i < speed; i++)
        {
            // When a robot turns, the straight segment up to the corner is drawn and prev moves to
            // the corner. Otherwise the closing line would run diagonally from the old start to
            // the new position.
            if ((type == TYPE_ROBOT) && turnAwayFromWall())
            {
                // the robots only draw lines when turned. 
                g.drawLine((posX * 3) + offsetX, (posY * 3) + offsetY, (prevX * 3) + offsetX, (prevY * 3) + offsetY);
                prevX = posX;
                prevY = posY;
            }

            posX += dirX;
            posY += dirY;

            if (grid[(posX + (posY * gridCols))] != 0)
            {
                // The loop stops at the crash, but the closing line below still draws the trail up
                // to the crash cell.
                die();

                break;
            }
            else
            {
                grid[(posX + (posY * gridCols))] = marker;
            }
        }

            // ...the current line segment is always drawn
        g.drawLine((posX * 3) + offsetX, (posY * 3) + offsetY, (prevX * 3) + offsetX, (prevY * 3) + offsetY);
        prevX = posX;
        prevY = posY;
    }

    public void onUpdate()
    {
    }

    /**
     * Sets the unit step and the facing image for the four arrow actions. Image index 0 to 3
     * follows the up, down, left, right load order of the image arrays. FIRE only raises speed to
     * 3 and, like any other action, returns before the image changes.
     */
    protected void turn(int gameAction)
    {
	int imageIndex = 0;

        switch (gameAction)
        {
            case Canvas.UP:

		dirX = 0;
                dirY = -1;
		imageIndex = 0;

                break;

            case Canvas.DOWN:

		dirX = 0;
                dirY = 1;
		imageIndex = 1;

                break;

            case Canvas.LEFT:

		dirX = -1;
                dirY = 0;
		imageIndex = 2;

                break;

            case Canvas.RIGHT:

                dirX = 1;
                dirY = 0;
                imageIndex = 3;

                break;

            case Canvas.FIRE:

                speed = 3;

                // fall through: the image stays unchanged

            default:

                return;
        }

	if(type == TYPE_PLAYER)
        {

		image = GameBoardScreen.humanImages[imageIndex];
	}
	else
	{
		image = GameBoardScreen.robotImages[imageIndex];
	}

    }

    /**
     * Letting go of FIRE drops speed back to 1, ending the boost.
     */
    protected void releaseKey(int gameAction)
    {
	switch(gameAction)
	{
	case Canvas.FIRE:
		speed = 1;
		break;
	}

    }

    /**
     * Two nested white rectangles outline the playfield over the outer cells that clearGrid fills
     * with 9.
     */
    public void drawBorder(Graphics g)
    {
        g.setColor(0xffffff);
	g.drawRect(offsetX,offsetY,3*gridCols-2,3*gridRows-2);
	g.drawRect(offsetX+1,offsetY+1,3*gridCols-4,3*gridRows-4);
    }

    public void drawSprite(Graphics g)
    {
        if (!active)
        {
            return;
        }

	// The head is centred on the same pixel point that the trail lines use for this cell.
	g.drawImage(image,(posX*3)+offsetX,(posY*3)+offsetY,Graphics.HCENTER|Graphics.VCENTER);
    }

    /**
     * Looks one cell ahead. If that cell is set, it tries all four directions starting at a random
     * one and keeps the first whose next cell is clear, returning true. If every direction is
     * blocked it returns false with the last direction tried, so the robot crashes on its next
     * step.
     */
    private boolean turnAwayFromWall()
    {
            // see if we are heading for a wall...
        if (grid[(posX + dirX) + ((posY + dirY) * gridCols)] != 0)
        {
                // ...if so, pick a direction that isn't a wall
            int k = Math.abs(random.nextInt()) % 4;

            for (int i = 0; i < 4; i++)
            {
                turn(directions[(i + k) % 4]);

                if (grid[(posX + dirX) + ((posY + dirY) * gridCols)] == 0)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Zeroes every cell, then sets the first and last rows and columns to 9. With 40 columns and
     * 49 rows the last row starts at index 40*48 = 1920, and the right column is index 39 of each
     * row.
     */
    public void clearGrid()
    {
        int size = gridCols * gridRows;

        for (int i = 0; i < size; i++)
        {
            grid[i] = 0;            // clear grid
        }

        size = gridCols * (gridRows - 1);

        for (int i = 0; i < gridCols; i++)
        {
            grid[i] = 9;            // draw borders
            grid[i + size] = 9;
        }

        size = gridCols - 1;

        for (int i = 0; i < gridRows; i++)
        {
            grid[i * gridCols] = 9;
            grid[(i * gridCols) + size] = 9;
        }
    }

    protected void onActivate()
    {
    }
    
    public int getSpeed()
    {
        return speed;
    }
}
