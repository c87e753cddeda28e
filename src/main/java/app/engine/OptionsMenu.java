package app.engine;

import javax.microedition.lcdui.List;

/**
 * A list titled with the score; the game screen handles the pick.
 */
public class OptionsMenu
{
    private final GameMidlet midlet;

    public OptionsMenu(GameMidlet app)
    {
        midlet = app;
    }

    public void show(int score)
    {
        List list = new List(GameScreen.formatNumber(score, 5), List.IMPLICIT, new String[] {"Start", "Back"}, null);
        list.setCommandListener(midlet.gameScreen);
        midlet.show(list, false);
    }
}
