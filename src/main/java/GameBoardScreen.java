/*
 * Game board that owns the back buffer, the player cycle and three robot cycles, and turns
 * scheduler repaints into game frames. Each paint runs in one of three modes: the level intro with
 * frozen cycles, the speed menu, or play, where every cycle advances and draws its new segment
 * into the buffer before the buffer is copied to the screen. The buffer is cleared only when a
 * game or round starts, so trails build up across frames. Deaths come back through onSpriteDied,
 * which counts lives and robots and leads to restart, which replays the round, moves to the next
 * level or returns to the menu.
 */
import app.engine.GameMidlet;
import app.engine.GameScreen;
import app.engine.Entity;
import app.engine.Sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class implements the game board for light cycle
 */

class GameBoardScreen extends GameScreen
{
    /** The image used in level intros */
    public static Image introImage;

    /** The icon used in the HUD */
    public static Image hudIcon;

    /**
     * Indexed by direction as Cycle.turn sets it: 0 up, 1 down, 2 left, 3 right.
     */
    public static final Image[] humanImages = new Image[4];

    public static final Image[] robotImages = new Image[4];

    /**
     * Indexed by speedIndex: index 0 runs the scheduler with a 100 ms delay, 1 with 200 ms and 2
     * with 300 ms.
     */
    private static final String[] speedNames =
    {
        "Fast", "Normal", "Slow"
    };

        // Image buffer is a back buffer cuz we do graphic updates in paint
    private final Image buffer;
    private final Graphics bufferGraphics;

    private final Cycle player;
    private final Cycle[] robots;
    /**
     * Robots still alive this round; the level ends when it reaches 0.
     */
    private int robotsLeft;

    // Internal game state
    private int level;
    private int pauseTicks = 0;

    /**
     * Starts at Normal.
     */
    private int speedIndex = 1;

    private boolean running2 = true;
    /**
     * True while the level intro text is shown; introTicks counts its frames.
     */
    private boolean showIntro = false;
    private int introTicks = 0;

    /**
     * Initialize the game board
     */
    public GameBoardScreen(GameMidlet app)
    {
        super(app);

        loadImages();
        // The buffer must exist before Sprite.attach, which reads its size through screenWidth and
        // screenHeight. attach must in turn precede the Cycle constructors, whose grid size comes
        // from the attached canvas size.
        buffer = Image.createImage(width, height);
        bufferGraphics = buffer.getGraphics();

        Sprite.attach(this);
        player = new Cycle(Cycle.TYPE_PLAYER);
        robots = new Cycle[3];
        for (int i = 0; i < robots.length; i++)
        {
            robots[i] = new Cycle(Cycle.TYPE_ROBOT);
        }

        // Lays the border into the shared grid that the first Cycle constructor allocated.
        player.clearGrid();

        // start dispatching events
        scheduler.start();
    }

    /**
     * Loads images in three batches and reports progress steps 1 to 4, matching the four loading
     * steps set in LightCycle. Any exception is caught here, so loading stops at the image that
     * failed.
     */
    public void loadImages()
    {
        try
        {
            // Yielding between batches gives other threads a turn while loading runs.
            Thread.yield();
            introImage = Image.createImage("/intro1.png");
            watermarkImage = Image.createImage("/watermark.png");
            // The HUD icon reuses the robot's up-facing image file.
            hudIcon = Image.createImage("/robotU.png");

            Thread.yield();
            midlet.setProgress(1);
            humanImages[0] = Image.createImage("/humanU.png");
            humanImages[1] = Image.createImage("/humanD.png");
            humanImages[2] = Image.createImage("/humanL.png");
            humanImages[3] = Image.createImage("/humanR.png");

            Thread.yield();
            midlet.setProgress(2);
            robotImages[0] = Image.createImage("/robotU.png");
            robotImages[1] = Image.createImage("/robotD.png");
            robotImages[2] = Image.createImage("/robotL.png");
            robotImages[3] = Image.createImage("/robotR.png");

            Thread.yield();
            midlet.setProgress(3);
            midlet.setProgress(4);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The play command starts a new game at level 1 with 3 lives. The black fill wipes both old
     * trails and the speed menu, which drawSpeedMenu paints into the same buffer.
     */
    public void closeMenu()
    {
        super.closeMenu();

        score = 0;
        level = 1;
        lives = 3;
        showIntro = true;
        setupLevel();

        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, height);
	player.drawBorder(bufferGraphics);
    }

    /**
     * Called from Cycle.paint after a player crash, with lives already decremented, and from
     * onSpriteDied after level has been raised. With lives left, the current level is set up
     * again, so a crash replays the level and a cleared level starts the next.
     */
    public void restart()
    {
        if (lives <= 0)
        {
            // game over
            player.deactivate();
            stopMoving();
            openMenu();
            showIntro = false;
        }
        else
        {
            // keep the game going
            pauseTicks = 10;
            showIntro = true;
            setupLevel();

            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, width, height);
            player.drawBorder(bufferGraphics);
        }

        // While levelComplete is true, clearing level 2 raises level to 3 and ends the game here
        // right after setting it up, returning to the menu with lives set to zero.
        if ((level == 3) && (levelComplete==true))
        {
            player.deactivate();
            stopMoving();
            openMenu();
            showIntro = false;
            lives = 0;
        }
    }

    /**
     * Renders the game board if a level is in progress
     */
    protected void paint(Graphics g)
    {
        // Guards against re-entry while a frame is still being built.
        if (painting)
        {
            return;
        }

        painting = true;

        // Three modes: level intro, menu (menuOpen is true while the menu is up), and play.
        if (showIntro)
        {
            // Cycle.paint moves each cycle by its speed. During the intro stopMoving has set
            // every speed to 0, so only the current segments are drawn.
            drawTrails(bufferGraphics);
            g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            drawLevelIntro(g);
            drawHud(g);
            drawSpriteImages(g);
        }
        else if (menuOpen)
        {
            drawSpeedMenu(bufferGraphics);
            g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
            drawTrails(bufferGraphics);
            g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            drawHud(g);
            drawSpriteImages(g);

            // The score rises by one for each play frame the player survives.
            if (!player.isDead())
            {
                score++;
            }
        }

        painting = false;
    }

    /**
     * Robots move before the player, so when both reach an empty cell in the same frame the robot
     * marks it first and the player dies there.
     */
    private void drawTrails(Graphics g)
    {
        // everybody draws
        for (int i = 0; i < robots.length; i++)
        {
            robots[i].paint(g);
        }

        player.paint(g);
    }

    /**
     * Heads go straight to the screen, not the buffer, so they leave no marks in the trail image.
     */
    private void drawSpriteImages(Graphics g)
    {
        for (int i = 0; i < robots.length; i++)
        {
            robots[i].drawSprite(g);
        }

        player.drawSprite(g);
    }

    /**
     * Renders the score and number of lives left
     */
    private void drawHud(Graphics g)
    {
        g.setColor(0xffffff);
        g.setFont(GameMidlet.defaultFont);
        // The score is padded to five digits, so 42 shows as 00042. Lives are drawn to the left of
        // the icon at the right edge.
        g.drawString(formatNumber(score, 5), 0, 0, Graphics.LEFT | Graphics.TOP);

        g.drawImage(hudIcon, width - 4, 3, Graphics.RIGHT | Graphics.TOP);
        g.drawString("" + lives, width - 12, 0, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Renders the level intro text for a few frames
     */
    private void drawLevelIntro(Graphics g)
    {
        // Shows the text for 10 frames. On the next frame the level is set up again, which
        // re-clears the grid and respawns each cycle, and then the cycles get their level speeds.
        if (introTicks++ < 10)
        {
            g.setColor(0xffffff);
            g.setFont(GameMidlet.titleFont);
            g.drawString(GameMidlet.levelIntroText, width / 2, (height / 2) - 10, Graphics.HCENTER | Graphics.TOP);
        }
        else
        {
            introTicks = 0;
            showIntro = false;
            setupLevel();
            startMoving();
        }
    }

    /**
     * Shows the menu for the game screen
     */
    private void drawSpeedMenu(Graphics g)
    {
        // Paints over the whole buffer, covering the trails; closeMenu clears the buffer again
        // before play.
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);

        // draw an intro image
        g.drawImage(introImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);

        // Show the speed options
        g.setColor(0);
        g.drawString(speedNames[speedIndex], width / 2, height - 12, Graphics.HCENTER | Graphics.TOP);
    }

    protected void keyPressed(int keyCode)
    {
        int gameAction = toGameAction(keyCode);

        if (menuOpen)
        {
            switch (gameAction)
            {
                // Up or right moves toward Slow, and down or left toward Fast. The index is then
                // clamped to 0 to 2 and the matching delay is applied: Up at index 2 makes 3,
                // which is clamped back to 2 with 300 ms.
                case Canvas.UP: // fall through
                case Canvas.RIGHT:
                    speedIndex++;

                    break;
                case Canvas.DOWN: // fall through
                case Canvas.LEFT:
                    speedIndex--;

                    break;
                case Canvas.FIRE:
                    // FIRE starts play through the same path as the play command.
                    this.commandAction(GameMidlet.playCommand, this);

                    break;
            }

            if (speedIndex <= 0)
            {
                speedIndex = 0;

                scheduler.setDelay(100);
            }
            else if (speedIndex == 1)
            {
                scheduler.setDelay(200);
            }
            else
            {
                speedIndex = 2;

                scheduler.setDelay(300);
            }
        }
        else if (!showIntro)
        {
            // During play the arrows steer the player and FIRE boosts it; keys are ignored during
            // the intro.
            player.turn(toGameAction(keyCode));
        }
    }

    protected void keyReleased(int keyCode)
    {
        // Releasing FIRE ends the boost.
        if (!showIntro)
        {
            player.releaseKey(toGameAction(keyCode));
        }
    }

    public void schedule(Entity entity)
    {
        scheduler.add(entity);
    }

    public void onSpriteSpawned(Sprite sprite)
    {
    }

    /**
     * Reached from Cycle.paint through die(). A player death only costs a life and freezes every
     * cycle; the crash frames in Cycle.paint then call restart.
     */
    public synchronized void onSpriteDied(Sprite sprite)
    {
        if (sprite == player)
        {
            lives--;
            stopMoving();
        }
        else
        {
            // A dead robot is deactivated, so it stops moving and drawing, but its marker stays in
            // the grid and its trail remains a wall. The last robot's death advances the level at
            // once.
            robotsLeft--;

            if (robotsLeft <= 0)
            {
                level++;
                restart();
            }
            else
            {
                sprite.deactivate();
            }
        }
    }

    /**
     * Reports the buffer size, which Sprite.attach stores as the buffer dimensions.
     */
    public int screenWidth()
    {
        return buffer.getWidth();
    }

    public int screenHeight()
    {
        return buffer.getHeight();
    }

    public void addScore(int value)
    {
        score += value;
    }

    /**
     * Clears the grid, then spawns the player with marker 8 and the level's robots with markers 1
     * to 3, which start at a quarter, half and three quarters of the width. Levels 1 and 2 have
     * one robot, 3 and 4 have two, and 5 and above have three. Every robot is deactivated first,
     * so unused robots do not draw.
     */
    private void setupLevel()
    {
        pauseTicks = 10;
        player.clearGrid();
        player.spawnAt(8);

        for (int i = 0; i < robots.length; i++)
        {
            robots[i].deactivate();
        }

        switch (level)
        {
            case 1:
                robotsLeft = 1;
                robots[0].spawnAt(2);

                break;
            case 2:
                robotsLeft = 1;
                robots[0].spawnAt(2);

                break;
            case 3:
                robotsLeft = 2;
                robots[0].spawnAt(1);
                robots[1].spawnAt(3);

                break;
            case 4:
                robotsLeft = 2;
                robots[0].spawnAt(1);
                robots[1].spawnAt(3);

                break;
            case 5:
                robotsLeft = 3;
                robots[0].spawnAt(1);
                robots[1].spawnAt(2);
                robots[2].spawnAt(3);

                break;
            case 6:
                robotsLeft = 3;
                robots[0].spawnAt(1);
                robots[1].spawnAt(2);
                robots[2].spawnAt(3);

                break;
            default:
                robotsLeft = 3;
                robots[0].spawnAt(1);
                robots[1].spawnAt(2);
                robots[2].spawnAt(3);
        }

        // Freezes every cycle until the intro ends; speed 0 is accepted because Cycle's minimum
        // speed is 0.
        stopMoving();
    }

    private void stopMoving()
    {
        player.setSpeed(0);

        for (int i = 0; i < robots.length; i++)
        {
            robots[i].setSpeed(0);
        }
    }

    /**
     * The player runs at speed 1. Robots run at 1 on levels 1, 3 and 5, at 2 on levels 2, 4 and 6,
     * and at 3, Cycle's maximum, beyond level 6.
     */
    private void startMoving()
    {
        player.setSpeed(1);

        switch (level)
        {
            case 1:
                robotsLeft = 1;
                robots[0].setSpeed(1);

                break;
            case 2:
                robotsLeft = 1;
                robots[0].setSpeed(2);

                break;
            case 3:
                robotsLeft = 2;
                robots[0].setSpeed(1);
                robots[1].setSpeed(1);

                break;
            case 4:
                robotsLeft = 2;
                robots[0].setSpeed(2);
                robots[1].setSpeed(2);

                break;
            case 5:
                robotsLeft = 3;
                robots[0].setSpeed(1);
                robots[1].setSpeed(1);
                robots[2].setSpeed(1);

                break;
            case 6:
                robotsLeft = 3;
                robots[0].setSpeed(2);
                robots[1].setSpeed(2);
                robots[2].setSpeed(2);

                break;
            default:
                robotsLeft = 3;
                robots[0].setSpeed(3);
                robots[1].setSpeed(3);
                robots[2].setSpeed(3);
        }
    }
}
