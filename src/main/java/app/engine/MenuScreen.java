package app.engine;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * A text screen, such as help or scores, whose Back command returns to the game screen
 */
public class MenuScreen extends Form implements CommandListener
{
    private final GameMidlet midlet;

    public MenuScreen(GameMidlet app, String title, String text, Image image)
    {
        super(title);
        midlet = app;

        if (image != null)
        {
            append(image);
        }

        append(text);
        addCommand(GameMidlet.backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable s)
    {
        midlet.closeDialog();
    }
}
