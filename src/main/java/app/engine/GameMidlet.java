package app.engine;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Base class of a game: shows the splash while init builds the game screen, and switches
 * between the game screen and its dialogs.
 */
public abstract class GameMidlet extends MIDlet
{
    public static final Command startCommand = new Command("Start", Command.SCREEN, 1);
    public static final Command playCommand = new Command("Play", Command.SCREEN, 2);
    public static final Command helpCommand = new Command("Help", Command.SCREEN, 3);
    public static final Command optionsCommand = new Command("Options", Command.SCREEN, 4);
    public static final Command scoresCommand = new Command("Scores", Command.SCREEN, 5);
    public static final Command backCommand = new Command("Back", Command.BACK, 1);
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final String levelIntroText = "Get Ready";
    protected int loadingSteps;
    protected GameScreen gameScreen;
    private SplashCanvas splash;
    private Displayable shown;

    public abstract String getAppName();

    /**
     * Builds the game screen; runs on the splash's loader thread.
     */
    public abstract void init();

    protected void startApp()
    {
        splash = new SplashCanvas(this, loadingSteps);
        show(splash, false);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    public void setGameScreen(GameScreen screen)
    {
        gameScreen = screen;
    }

    public void setProgress(int step)
    {
        splash.setProgress(step);
    }

    /**
     * Shows the game screen when game is true, else the given screen. Asking again for the
     * screen last shown changes nothing: setting it current again would hide it.
     */
    public void show(Displayable screen, boolean game)
    {
        Displayable next = game ? gameScreen : screen;

        if (next != shown)
        {
            shown = next;
            Display.getDisplay(this).setCurrent(next);
        }
    }

    public void closeDialog()
    {
        show(null, true);
    }

    public void startGame()
    {
        show(null, true);
        gameScreen.closeMenu();
    }

    public String getHelpText()
    {
        StringBuffer text = new StringBuffer();

        try
        {
            InputStream in = getClass().getResourceAsStream("/help.txt");
            int c;

            while ((c = in.read()) != -1)
            {
                text.append((char) c);
            }

            in.close();
        }
        catch (IOException e)
        {
        }

        return text.toString();
    }

    public String getScoresText()
    {
        return GameScreen.formatNumber(gameScreen.score, 5);
    }
}
