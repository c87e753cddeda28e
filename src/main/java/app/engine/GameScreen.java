/*
 * Base canvas for a game that owns the scheduler driving repaints, the score, lives and menu
 * state, and the commands shown while the menu is open. commandAction routes start, help, options,
 * scores, play and list-dialog selections. closeMenu and openMenu switch between menu and play by
 * removing and re-adding the same five commands. Hide and show notifications pause and resume the
 * scheduler.
 */
package app.engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Base class that defines a game screen. It contains a scheduler for
 * controlling game animation
 */
public abstract class GameScreen extends Canvas implements CommandListener, Entity
{
    public static Image watermarkImage;
    /**
     * Static and shared; GameBoardScreen.restart reads it to end the game at level 3.
     */
    public static boolean levelComplete = true;
    protected final Scheduler scheduler = new Scheduler(500, 100);
    protected final OptionsMenu optionsMenu;
    protected MenuScreen helpScreen;
    protected MenuScreen scoresScreen;
    protected final GameMidlet midlet;
    /**
     * Captured once at construction.
     */
    protected final int width = getWidth();
    protected final int height = getHeight();
    protected boolean painting = false;
    /**
     * Starts true, so the screen opens in menu mode until closeMenu runs.
     */
    protected boolean menuOpen = true;
    protected int score = 0;
    protected int lives;
    protected int levelCount;
    protected boolean hidden = false;
    /**
     * Set by a start request so that the next openMenu skips showing the options menu once;
     * openMenu then clears it.
     */
    protected boolean startRequested = false;

    /**
     * Initialize the game screen
     */
    public GameScreen(GameMidlet app)
    {
                                                                                System.out.println ("GameScreen");
        midlet = app;
        optionsMenu = new OptionsMenu(midlet);
        scheduler.setOwner(this);

        addCommand(GameMidlet.startCommand);
        addCommand(GameMidlet.playCommand);
        addCommand(GameMidlet.helpCommand);
        addCommand(GameMidlet.optionsCommand);
        addCommand(GameMidlet.scoresCommand);

        setCommandListener(this);
    }

    /**
     * register for callbacks from the scheduler
     */
    public void schedule(Entity entity)
    {
        scheduler.add(entity);
    }

    /**
     * Tell the canvas to repaint itself. Called via scheduler
     */
    public void onUpdate()
    {
        // Resets the shared sprite state on each tick, then asks for a repaint; the frame itself
        // is built later in paint.
        Sprite.setGlobalState(0);
        repaint();
    }

    public abstract void onSpriteDied(Sprite sprite);

    public abstract void onSpriteSpawned(Sprite sprite);

    public abstract void restart();

    public void commandAction(Command c, Displayable s)
    {
        if (c == GameMidlet.startCommand)
        {
            startRequested = true;
            midlet.startGame();
        }
        else if (c == GameMidlet.helpCommand)
        {
            if (helpScreen == null)
            {
                helpScreen = new MenuScreen(midlet, midlet.getAppName(), midlet.getHelpText(), watermarkImage);
            }

            midlet.show(helpScreen, false);
        }
        else if (c == GameMidlet.optionsCommand)
        {
            optionsMenu.show(0);
        }
        else if (c == GameMidlet.scoresCommand)
        {
            // The help screen is built once and reused, but the scores screen is rebuilt on every
            // request with new text from the midlet.
            scoresScreen = new MenuScreen(midlet, midlet.getAppName(), midlet.getScoresText(), watermarkImage);
            midlet.show(scoresScreen, false);
        }
        else if (c == GameMidlet.playCommand)
        {
            closeMenu();
        }
        else if (c != GameMidlet.backCommand)
        {
            // List selection: item 0 closes the dialog and starts a game, and any other item only
            // closes it.
            if (c == List.SELECT_COMMAND)
            {
                List l = (List) s;
                switch (l.getSelectedIndex())
                {
                    case 0:
                        midlet.closeDialog();
                        startRequested = true;
                        midlet.startGame();

                        break;
                    default:
                        midlet.closeDialog();
                }
            }
        }
    }

    /**
     * The hidden flag is kept so closeMenu can resume a paused scheduler.
     */
    protected void hideNotify()
    {
        hidden = true;
        scheduler.setPaused(hidden);
    }

    protected void showNotify()
    {
        hidden = false;
        scheduler.setPaused(hidden);
    }

    public int toGameAction(int code)
    {
        return getGameAction(code);
    }

    protected void closeMenu()
    {
        menuOpen = false;
        removeCommand(GameMidlet.startCommand);
        removeCommand(GameMidlet.playCommand);
        removeCommand(GameMidlet.helpCommand);
        removeCommand(GameMidlet.optionsCommand);
        removeCommand(GameMidlet.scoresCommand);

        if (hidden)
        {
            showNotify();
        }
    }

    protected void openMenu()
    {
        menuOpen = true;

        if (!startRequested)
        {
            optionsMenu.show(score);
        }

        addCommand(GameMidlet.startCommand);
        addCommand(GameMidlet.playCommand);
        addCommand(GameMidlet.helpCommand);
        addCommand(GameMidlet.optionsCommand);
        addCommand(GameMidlet.scoresCommand);
        startRequested = false;
    }

    /**
     * Left-pads with zeros to the given number of digits: (42, 5) gives 00042. A number already
     * longer than digits, such as 123456, is returned unchanged.
     */
    protected static String formatNumber(int num, int digits)
    {
        String s = Integer.toString(num);

        if (s.length() > digits)
        {
            return s;
        }

        return "00000000000".substring(0, digits - s.length()) + s;
    }

    public int screenWidth()
    {
        return width;
    }

    public int screenHeight()
    {
        return height;
    }

    public void addScore(int value)
    {
        score += value;
    }

    /**
     * Empties the sprite slots and the scheduler's entries.
     */
    public void reset()
    {
        Sprite.clearSprites();
        scheduler.clear();
    }
}
