package app.engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This displays a pretty screen for three seconds. At the same time, a separate
 * loader thread fires off that creates the midlet and handles initialization.
 */
public class SplashCanvas extends Canvas implements Runnable
{
    private final static int fontHeight = GameMidlet.defaultFont.getHeight();
    private static Thread loaderThread;
    private static Image splashImage;
    private static Image progressBuffer;
    private static Image loadingFrame1;
    private static Image loadingFrame2;

    static
    {
        // If any load fails, the images after it stay null.
        try
	{
	    splashImage = Image.createImage("/splash.png");
	    loadingFrame1 = Image.createImage("/loading1.png");
	    loadingFrame2 = Image.createImage("/loading2.png");

	    // make a buffer the size of the progress box
	    progressBuffer = Image.createImage(loadingFrame1.getWidth(), loadingFrame1.getHeight());

	    // draw the empty progress bar in the buffer
	    progressBuffer.getGraphics().drawImage(loadingFrame1, 0, 0, Graphics.LEFT | Graphics.TOP);
	}
        catch (Exception e)
	{
	    
	// ignore
        }
    }

    protected final int canvasWidth = getWidth();
    protected final int canvasHeight = getHeight();
    private final GameMidlet midlet;
    private int progress = 0;
    private int totalSteps;

    public SplashCanvas(GameMidlet m, int steps)
    {
        midlet = m;
        totalSteps = steps;
    }

    public void setProgress(int step)
    {
        progress = step;

        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g)
    {
        // paint a white background. no repaint
        g.setColor(0xffffff);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        // draw the splash screen. no repaint
        g.drawImage(splashImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

        // print a progress bar, update if necessary
        if (totalSteps > 1)
        {
            Graphics b = progressBuffer.getGraphics();
            // Full clip so that the empty frame overwrites the fill from the previous paint.
            b.setClip(0, 0, progressBuffer.getWidth(), progressBuffer.getHeight());
            b.drawImage(loadingFrame1, 0, 0, Graphics.LEFT | Graphics.TOP);

            // draw the progress steps on top
            b.setClip(0, 0, (progressBuffer.getWidth() * progress) / totalSteps, progressBuffer.getHeight());
            // The clip limits the filled frame to the progress fraction. With a 100 px wide bar at
            // step 2 of 4, 50 px are filled.
            b.drawImage(loadingFrame2, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(progressBuffer, canvasWidth / 2, canvasHeight - progressBuffer.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    protected void showNotify()
    {
        // Starts at most one loader, even if showNotify is called again while loading.
        if (loaderThread == null)
        {
            loaderThread = new Thread(this);
            loaderThread.start();
        }
    }

    public void run()
    {
        long start = System.currentTimeMillis();

        // Runs on the loader thread, while the splash keeps painting.
        midlet.init();

        // keep the splash up until three seconds have passed
        while ((3000 - (System.currentTimeMillis() - start)) > 0)
        {
            // Waits, yielding, until 3000 ms have passed since start, counting init time; if init
            // takes longer there is no extra wait.
            Thread.yield();
        }

        // Cleared before showing the next screen so that a later showNotify can start a new
        // loader.
        loaderThread = null;
        midlet.show(null, true);
    }
}
