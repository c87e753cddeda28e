/*
 * Boots LightCycle under MicroEmulator's headless host on a daemon thread, waits for the splash
 * and then the game board, and records how the start looked before any test runs. Each test then
 * brings the game back to the menu with menu() or newGame() and drives it the way a player does,
 * by injecting key events and soft-key commands through the host's display access. Private state
 * of the board, cycles, scheduler and sprites is read by reflection through get. All tests share
 * one emulator and the static midlet and screen, so a test never assumes a fresh game; it plays
 * out whatever a previous test left running. Timing is handled by polling with until and by
 * settle, which waits for the host's event queue to drain.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import app.engine.GameMidlet;
import app.engine.Missile;
import app.engine.SplashCanvas;
import app.engine.Sprite;

/**
 * Runs LightCycle in MicroEmulator's headless mode and drives it as a player does.
 */
public class LightCycleTest
{
    /**
     * Set once in startLightCycle and shared by every test in the one emulator instance.
     */
    private static GameMidlet midlet;
    private static GameBoardScreen screen;
    private static Displayable firstScreen;
    private static long splashMillis;
    private static String startLabel;
    private static java.util.List<String> startCommands;

    @BeforeClass
    public static void startLightCycle() throws Exception
    {
        // Headless.main runs the host and does not return, so it gets its own thread; making it a
        // daemon lets the JVM exit when the tests finish. The arguments name the MIDlet class to
        // launch.
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "LightCycle"}));
        host.setDaemon(true);
        host.start();
        // The assignment inside the condition captures the MIDlet as soon as the bridge reports
        // one; current() returns null until midlet is set, so both parts are needed before the
        // first screen is read.
        until(() -> (midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet()) != null && current() != null);
        firstScreen = current();
        long shown = System.currentTimeMillis();
        until(() -> current() instanceof GameBoardScreen);
        // Time from the first screen to the game board, which the first test requires to exceed
        // 2.5 s.
        splashMillis = System.currentTimeMillis() - shown;
        screen = (GameBoardScreen) current();
        // Speed label and commands are captured here because later tests change the speed and menu
        // state, and test order is not fixed.
        startLabel = speedLabel();
        startCommands = commands();
    }

    @Test
    public void startShowsSplashWithFullProgressThenMenu() throws Exception
    {
        assertTrue(firstScreen instanceof SplashCanvas);
        // Read after the board is shown, so this is the splash's final progress value.
        assertEquals(4, get(firstScreen, "progress"));
        assertTrue(splashMillis > 2500);
        assertEquals("Normal", startLabel);
        assertEquals(Arrays.asList("Start", "Play", "Help", "Options", "Scores"), startCommands);
    }

    @Test
    public void speedKeysMoveLabelAndDelayWithinBounds() throws Exception
    {
        menu();
        // Three steps toward the slow end from whatever speed the previous test left; the label
        // and the scheduler delay must both end at Slow and 300 ms.
        for (int action : new int[] {Canvas.UP, Canvas.RIGHT, Canvas.UP})
        {
            key(action);
        }
        assertEquals("Slow", speedLabel());
        assertEquals(300, get(get(screen, "scheduler"), "delay"));

        // The same count of steps the other way must end at Fast with a 100 ms delay.
        for (int action : new int[] {Canvas.DOWN, Canvas.LEFT, Canvas.DOWN})
        {
            key(action);
        }
        assertEquals("Fast", speedLabel());
        assertEquals(100, get(get(screen, "scheduler"), "delay"));
    }

    @Test
    public void fireStartsGameAndScoreRisesEachFrame() throws Exception
    {
        menu();
        key(Canvas.FIRE);
        assertFalse(menuOpen());
        assertEquals(1, get(screen, "level"));
        assertEquals(3, lives());
        assertTrue(intro());
        assertEquals("00000", midlet.getScoresText());
        until(() -> !intro());
        // String comparison works here because scores are zero-padded to five digits, so lexical
        // order matches numeric order, e.g. "00004" sorts after "00003".
        until(() -> midlet.getScoresText().compareTo("00003") > 0);
        assertEquals(5, midlet.getScoresText().length());
    }

    @Test
    public void arrowsSteerAndFireBoostsOnlyAfterIntro() throws Exception
    {
        newGame();
        Cycle player = player();
        // Steering during the intro is ignored: dirX stays 0 until the cycles start moving.
        key(Canvas.LEFT);
        assertEquals(0, get(player, "dirX"));
        until(() -> !intro() && player.getSpeed() == 1);

        key(Canvas.LEFT);
        assertEquals(-1, get(player, "dirX"));
        // Holding FIRE boosts speed to 3; releasing it returns to 1.
        press(Canvas.FIRE);
        assertEquals(3, player.getSpeed());
        release(Canvas.FIRE);
        assertEquals(1, player.getSpeed());
    }

    @Test
    public void robotTurnsIntoTheOnlyFreeCell() throws Exception
    {
        newGame();
        Cycle robot = robot();
        Cycle player = player();
        until(() -> !intro() && robot.getSpeed() == 1);
        // An array so the lambda, which runs later on the event thread, can hand the robot's
        // position back to the test.
        int[] start = new int[2];
        // Every cell taken but a corridor to the robot's left and one ahead of the player.
        Display.getDisplay(midlet).callSerially(() ->
        {
            // The grid is one row-major byte array: cell (x, y) sits at x + y * cols, so with 10
            // columns cell (4, 2) is index 24.
            byte[] grid = (byte[]) get(Cycle.class, "grid");
            int cols = (Integer) get(robot, "gridCols");
            start[0] = robot.getX();
            start[1] = robot.getY();
            // The test treats any nonzero byte as a taken cell and 0 as free; the loop then frees
            // five cells left of the robot and five above the player.
            Arrays.fill(grid, (byte) 9);
            for (int i = 1; i <= 5; i++)
            {
                grid[(start[0] - i) + (start[1] * cols)] = 0;
                grid[player.getX() + ((player.getY() - i) * cols)] = 0;
            }
        });
        until(() -> robot.getX() == start[0] - 1);
        assertEquals(start[1], robot.getY());
        assertFalse(robot.isDead());
    }

    @Test
    public void boxedInRobotsAdvanceLevelUntilLevelThreeEndsGame() throws Exception
    {
        newGame();
        for (int level = 2; level <= 3; level++)
        {
            until(() -> !intro() && robot().getSpeed() > 0);
            // Every cell taken: the robot finds no way out and crashes on its next step.
            Display.getDisplay(midlet).callSerially(() -> Arrays.fill((byte[]) get(Cycle.class, "grid"), (byte) 9));
            // An effectively final copy of the loop counter, since the lambda cannot capture level
            // itself.
            int next = level;
            until(() -> (Integer) get(screen, "level") == next);
        }
        until(() -> menuOpen());
        assertEquals(0, lives());
    }

    @Test
    public void crashCostsLifeAndLastLifeEndsGameWithScoreList() throws Exception
    {
        newGame();
        // After a crash both cycles stop, and the intro comes back before play resumes.
        crash();
        assertEquals(2, lives());
        assertEquals(0, player().getSpeed());
        assertEquals(0, robot().getSpeed());
        until(() -> intro());

        crash();
        crash();
        until(() -> menuOpen() && current() instanceof List);
        // The frame that ends the game still counts its point after the list is shown.
        assertEquals(Integer.parseInt(midlet.getScoresText()), Integer.parseInt(current().getTitle()), 1);
    }

    @Test
    public void startCommandStartsGameThatEndsWithoutScoreList() throws Exception
    {
        menu();
        command(GameMidlet.startCommand);
        assertFalse(menuOpen());
        assertEquals(3, lives());
        while (!menuOpen())
        {
            crash();
        }
        // Waits for the pending start request to clear, so the check below sees the screen after
        // the game has fully ended, with no score list on top.
        until(() -> !(Boolean) get(screen, "startRequested"));
        settle();
        assertSame(screen, current());
    }

    @Test
    public void helpShowsTextAndWatermarkAndBackReturns() throws Exception
    {
        menu();
        command(GameMidlet.helpCommand);
        Form help = (Form) current();
        assertEquals("Light Cycle", help.getTitle());
        // The image comes first and the text second, as MenuScreen appends them in that order.
        assertTrue(help.get(0) instanceof ImageItem);
        assertTrue(((StringItem) help.get(1)).getText().contains("FIRE"));
        command(GameMidlet.backCommand);
        assertSame(screen, current());
    }

    @Test
    public void optionsBackEntryClosesAndStartEntryStartsGame() throws Exception
    {
        menu();
        command(GameMidlet.optionsCommand);
        List options = (List) current();
        assertEquals(2, options.size());
        assertEquals("Start", options.getString(0));
        assertEquals("Back", options.getString(1));
        // The Back entry returns to the board with its menu still open; the Start entry closes the
        // menu.
        pick(1);
        assertSame(screen, current());
        assertTrue(menuOpen());

        command(GameMidlet.optionsCommand);
        pick(0);
        assertSame(screen, current());
        assertFalse(menuOpen());
    }

    @Test
    public void scoresShowsScoreOfLastGame() throws Exception
    {
        menu();
        // Without a game played since the last menu, Scores must still match the midlet's
        // formatted score.
        String before = scoresShown();
        assertEquals(midlet.getScoresText(), before);
        newGame();
        until(() -> midlet.getScoresText().compareTo(before) > 0);
        menu();
        assertEquals(midlet.getScoresText(), scoresShown());
    }

    @Test
    public void coveredGameScreenPausesScheduler() throws Exception
    {
        menu();
        AtomicInteger ticks = new AtomicInteger();
        // A counting entity added to the scheduler, used to watch whether ticks run.
        screen.schedule(ticks::incrementAndGet);
        until(() -> ticks.get() > 1);
        command(GameMidlet.helpCommand);
        assertFalse(screen.isShown());
        int covered = ticks.get();
        Thread.sleep(1000);
        // At most a tick that was under way when the screen was covered.
        assertTrue(ticks.get() <= covered + 1);
        command(GameMidlet.backCommand);
        until(() -> ticks.get() > covered + 1);
    }

    @Test
    public void missileMovesBySpeedAndKillsFirstActiveSpriteHit() throws Exception
    {
        menu();
        Cycle player = player();
        player.spawn();
        int livesBefore = lives();
        // A deactivated missile on the player's row, placed ahead of the player in the array; the
        // update must skip it, like the null entry.
        Missile spent = new Missile(false);
        spent.launch(player.getX() - 1, player.getY(), 1, 0);
        spent.deactivate();
        Missile behind = new Missile(false);
        behind.launch(player.getX() - 1, player.getY(), 1, 0);
        Missile missile = new Missile(false);
        missile.setSpeed(2);
        // Speed 2 from three cells left: the missile stops on the player's cell rather than at x -
        // 1, hits the player, and is spent before reaching the missile behind it.
        missile.launch(player.getX() - 3, player.getY(), 1, 0);
        missile.update(new Sprite[] {null, spent, player, behind});
        assertEquals(player.getX(), missile.getX());
        assertFalse(missile.isActive());
        assertTrue(player.isDead() && !behind.isDead());
        assertEquals(livesBefore - 1, lives());
    }

    @Test
    public void missilesWrapAndExpireOrDieOffScreen() throws Exception
    {
        menu();
        // Read from Sprite's statics, since canvasWidth is set by the running game.
        int width = (Integer) get(Sprite.class, "canvasWidth");
        Missile wrapping = new Missile(true);
        wrapping.setSpeed(1);
        wrapping.launch(width + 2, 10, 1, 0);
        // The array is empty, so nothing can be hit; the wrapping missile stays active for sixteen
        // steps, ends at x 15, and expires on the seventeenth.
        for (int i = 1; i <= 16; i++)
        {
            wrapping.update(new Sprite[0]);
            assertTrue(wrapping.isActive());
        }
        assertEquals(15, wrapping.getX());
        wrapping.update(new Sprite[0]);
        assertFalse(wrapping.isActive());

        Missile plain = new Missile(false);
        plain.setSpeed(1);
        // Without wrapping, one step past the right edge ends the missile.
        plain.launch(width - 1, 10, 1, 0);
        plain.update(new Sprite[0]);
        assertFalse(plain.isActive());
    }

    @Test
    public void spriteSlotsHitTestsSpeedRangeAndLife() throws Exception
    {
        menu();
        Sprite.clearSprites();
        Missile[] missiles = {new Missile(false), new Missile(false), new Missile(false)};
        for (Missile missile : missiles)
        {
            Sprite.addPlayer(missile);
        }
        // Of three missiles added as players, the third is not stored in the player slots.
        assertFalse(Arrays.asList((Sprite[]) get(Sprite.class, "playerSlots")).contains(missiles[2]));

        Missile missile = missiles[0];
        missile.launch(9, 20, 1, 0);
        assertTrue(missile.containsPoint(10, 20) && !missile.containsPoint(11, 20));
        assertTrue(missile.intersects(8, 18, 2, 2) && !missile.intersects(11, 18, 2, 2));

        // speedUp from 5 and setSpeed(6) both leave 5, so 5 is the ceiling; slowDown after
        // resetSpeed gives 1, the floor.
        missile.setSpeed(5);
        missile.speedUp();
        missile.setSpeed(6);
        assertEquals(5, get(missile, "speed"));
        missile.resetSpeed();
        missile.slowDown();
        assertEquals(1, get(missile, "speed"));

        Cycle player = player();
        player.spawn();
        player.die();
        // A dead sprite no longer contains even its own position, so hit tests pass over it.
        assertTrue(player.isDead() && !player.containsPoint(player.getX(), player.getY()));
        player.revive();
        assertFalse(player.isDead());
    }

    @Test
    public void scheduledEntitiesTickUntilReset() throws Exception
    {
        menu();
        AtomicInteger dropped = new AtomicInteger();
        AtomicInteger added = new AtomicInteger();
        screen.schedule(dropped::incrementAndGet);
        until(() -> dropped.get() > 1);
        screen.reset();
        int atReset = dropped.get();
        screen.schedule(added::incrementAndGet);
        until(() -> added.get() > 2);
        // Reset drops entities scheduled before it; at most one tick already under way may still
        // count.
        assertTrue(dropped.get() <= atReset + 1);
        assertNull(((Sprite[]) get(Sprite.class, "playerSlots"))[0]);
    }

    /** Opens Scores, reads the score it shows, and goes back. */
    private static String scoresShown()
    {
        command(GameMidlet.scoresCommand);
        Form scores = (Form) current();
        // Index 1 because the scores form, like the help form, holds its image at index 0.
        String text = ((StringItem) scores.get(1)).getText();
        command(GameMidlet.backCommand);
        assertSame(screen, current());
        return text;
    }

    /** Back at the menu: plays any game out by crashing and closes the score list. */
    private static void menu() throws Exception
    {
        // Crashes repeatedly until lives run out and the menu opens; crash returns at once if the
        // menu is already up.
        while (!menuOpen())
        {
            crash();
        }
        until(() -> !(Boolean) get(screen, "startRequested"));
        settle();
        if (current() instanceof List)
        {
            // A game that ended by losing all lives leaves a score list over the board; its Back
            // entry closes it.
            pick(1);
        }
        // LEFT goes to the board; the check after it confirms the board, not a dialog, is current.
        key(Canvas.LEFT);
        assertSame(screen, current());
    }

    private static void newGame() throws Exception
    {
        menu();
        command(GameMidlet.playCommand);
        assertEquals(3, lives());
    }

    /** Reverses into the trail once the cycles move, and waits for the lost life. */
    private static void crash() throws Exception
    {
        int before = lives();
        // Waits until the player actually moves, since keys are ignored during the intro; pressing
        // DOWN then reverses the cycle into its own trail.
        until(() -> menuOpen() || (!intro() && player().getSpeed() > 0));
        if (menuOpen())
        {
            return;
        }
        key(Canvas.DOWN);
        until(() -> lives() < before);
    }

    private static Displayable current()
    {
        // Null until the startup poll has captured the MIDlet.
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    private static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private static void key(int action)
    {
        press(action);
        release(action);
    }

    private static void press(int action)
    {
        // Game actions are mapped to key codes by the board itself; settling afterwards lets the
        // handler finish before any assertion.
        display().keyPressed(screen.getKeyCode(action));
        settle();
    }

    private static void release(int action)
    {
        display().keyReleased(screen.getKeyCode(action));
        settle();
    }

    /** On the event thread, in turn with paints and keys, as the host delivers a soft key. */
    private static void command(Command c)
    {
        // Captured before queuing, so the command goes to the screen that was current when command
        // was called.
        Displayable shown = current();
        Display.getDisplay(midlet).callSerially(() -> display().commandAction(c, shown));
        settle();
    }

    private static void pick(int index)
    {
        ((List) current()).setSelectedIndex(index, true);
        command(List.SELECT_COMMAND);
    }

    /**
     * Waits until the host has handled every event queued before this call, twice over: a
     * handler still running queues its own events, such as setCurrent, after the first round.
     */
    private static void settle()
    {
        for (int round = 0; round < 2; round++)
        {
            CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(done::countDown);
            try
            {
                // The 20 s bound turns a stuck event thread into a test failure instead of a hang.
                assertTrue(done.await(20, TimeUnit.SECONDS));
            }
            catch (InterruptedException e)
            {
                // settle declares no checked exceptions, so an interrupt is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    private static java.util.List<String> commands()
    {
        java.util.List<String> labels = new java.util.ArrayList<String>();
        // Labels come from the host's UI for the current screen, in the order the host holds them.
        for (Object ui : (Vector) display().getCurrentUI().getCommandsUI())
        {
            labels.add(((CommandUI) ui).getCommand().getLabel());
        }
        return labels;
    }

    private static String speedLabel()
    {
        // speedNames is static, while speedIndex belongs to the board instance.
        return ((String[]) get(GameBoardScreen.class, "speedNames"))[(Integer) get(screen, "speedIndex")];
    }

    private static boolean menuOpen()
    {
        return (Boolean) get(screen, "menuOpen");
    }

    private static boolean intro()
    {
        return (Boolean) get(screen, "showIntro");
    }

    private static int lives()
    {
        return (Integer) get(screen, "lives");
    }

    private static Cycle player()
    {
        return (Cycle) get(screen, "player");
    }

    private static Cycle robot()
    {
        return ((Cycle[]) get(screen, "robots"))[0];
    }

    /** Reads a field of any access, declared in the object's class or above; a Class gives its statics. */
    private static Object get(Object owner, String name)
    {
        // A Class owner starts the search at that class, not at java.lang.Class, and reads the
        // field with a null target.
        boolean statics = owner instanceof Class;
        for (Class<?> type = statics ? (Class<?>) owner : owner.getClass(); type != null; type = type.getSuperclass())
        {
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(statics ? null : owner);
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
            catch (IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            }
        }
        // Reached only when no class up to the top of the hierarchy declares the name.
        throw new IllegalArgumentException(name);
    }

    /** Polls the condition for up to 20 s. */
    private static void until(Callable<Boolean> condition) throws Exception
    {
        // Checks about every 10 ms; the sleep sits in the loop's update clause, so the first check
        // runs without waiting.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10))
        {
            if (condition.call())
            {
                return;
            }
        }
        fail("condition not reached in 20 s");
    }
}
