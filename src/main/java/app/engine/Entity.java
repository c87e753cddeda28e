package app.engine;

/**
 * Anything the scheduler calls back once a tick
 */
public interface Entity
{
    public void onUpdate();
}
