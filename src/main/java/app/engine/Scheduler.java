package app.engine;

import java.util.Vector;

/**
 * Drives the game animation. After a first wait, each tick calls every added entity, then the
 * owner, which repaints. No ticks while paused.
 */
public class Scheduler implements Runnable
{
    private final Vector entities = new Vector();
    private final int startDelay;
    private int delay;
    private boolean paused = false;
    private Entity owner;

    public Scheduler(int startDelay, int delay)
    {
        this.startDelay = startDelay;
        this.delay = delay;
    }

    public void setOwner(Entity entity)
    {
        owner = entity;
    }

    public void add(Entity entity)
    {
        entities.addElement(entity);
    }

    /**
     * Drops the added entities; the owner stays.
     */
    public void clear()
    {
        entities.removeAllElements();
    }

    public void setPaused(boolean pause)
    {
        paused = pause;
    }

    public void setDelay(int millis)
    {
        delay = millis;
    }

    public void start()
    {
        new Thread(this).start();
    }

    public void run()
    {
        try
        {
            Thread.sleep(startDelay);

            while (true)
            {
                if (!paused)
                {
                    // Held so that add and clear wait for the end of the tick.
                    synchronized (entities)
                    {
                        for (int i = 0; i < entities.size(); i++)
                        {
                            ((Entity) entities.elementAt(i)).onUpdate();
                        }
                    }

                    owner.onUpdate();
                }

                Thread.sleep(delay);
            }
        }
        catch (InterruptedException e)
        {
        }
    }
}
