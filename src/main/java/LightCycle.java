/*
 * Entry point: names the game, declares four loading steps before the engine starts, and creates
 * the board screen once.
 */
import app.engine.GameMidlet;

public class LightCycle extends GameMidlet
{
    public String getAppName()
    {
        return "Light Cycle";
    }

    protected void startApp()
    {
        loadingSteps = 4;
        super.startApp();
    }

    public synchronized void init()
    {
        if (gameScreen == null) setGameScreen(new GameBoardScreen(this));
    }
}
