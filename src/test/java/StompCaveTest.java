/*
 * Drives the whole game through MicroEmulator's headless host, the way a player would: choosing
 * list entries, sending commands, pressing keys, tapping, painting the canvas and checking the
 * saved "opt" record. Each scenario calls start or play, which boots a fresh host, optionally
 * seeds the store and keeps the host access and MIDlet in the host and midlet fields. Every UI
 * action runs on the host's event thread through act, and the test thread then polls with waitFor
 * until the screen or the board reaches the expected state. Private state such as the board, its
 * timer and lastTickTime is read by reflection with field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * One test a job of shared/JOBS.md, each through StompCave as MicroEmulator's headless host starts
 * it. The game's expiry check refuses today, so the target never moves.
 */
public class StompCaveTest {
	/** MicroEmulator's headless host, with record stores in memory, running the game. */
	static final String[] HOST = {"--rms", "memory", "--appclassloader", "system", "StompCave"};

	/**
	 * Both fields are replaced by every start call, so the helpers always act on the most recently
	 * booted game.
	 */
	private MIDletAccess host;
	private StompCave midlet;

	@Test
	public void startShowsTheOptions() throws Exception {
		start();
		assertEquals("Stomp Cave", current().getTitle());
		// With an empty store, the options list has four entries and carries OK and Exit.
		assertEquals("[Play, Score, About, Exit]", entries());
		assertEquals("[OK, Exit]", commands());

		start(new byte[] {0, 2, 0, 0, 0, 0});
		// A stored record brings Easier and Harder into the list.
		assertEquals("[Play, Score, About, Easier, Harder, Exit]", entries());
	}

	@Test
	public void playShowsTheMaze() throws Exception {
		play();
		assertEquals("[Menu]", commands());
		java.util.List<String> drawn = paint();
		assertTrue(drawn.contains("Expired"));
		// Painting the maze draws two images and six lines, along with the "Expired" text.
		assertEquals(2, drawn.stream().filter(s -> s.startsWith("image")).count());
		assertEquals(6, drawn.stream().filter(s -> s.equals("line")).count());
		// The target starts at the bottom-left cell and the agent at the top-right cell.
		assertEquals(0, board().getTargetX());
		assertEquals(board().getHeight() - 1, board().getTargetY());
		assertEquals(board().getWidth() - 1, board().getAgentX());
		assertEquals(0, board().getAgentY());
	}

	@Test
	public void keysCountAsMovesAndTheAgentSteps() throws Exception {
		play();
		final Canvas canvas = (Canvas) current();
		// A direction key counts as one move, while KEY_POUND adds none, so moves is 1 after both.
		input(() -> host.getDisplayAccess().keyPressed(canvas.getKeyCode(Canvas.RIGHT)));
		input(() -> host.getDisplayAccess().keyPressed(Canvas.KEY_POUND));
		assertEquals(1, board().getMoves());
		int presses = 1;
		int startX = board().getWidth() - 1;
		// UP is sent as a repeated key until the agent leaves its start; each repeat counts as a
		// move. The 60-press cap stops the loop if the agent never moves.
		while (board().getAgentX() == startX && board().getAgentY() == 0 && presses < 60) {
			input(() -> host.getDisplayAccess().keyRepeated(canvas.getKeyCode(Canvas.UP)));
			presses++;
		}
		assertEquals(presses, board().getMoves());
		assertTrue(board().getAgentX() != startX || board().getAgentY() != 0);
		assertEquals(0, board().getTargetX());
		assertEquals(board().getHeight() - 1, board().getTargetY());
		assertTrue(paint().contains("Expired"));
	}

	@Test
	public void tapsInTheTargetsRowOrColumnMove() throws Exception {
		play();
		// The first image drawn is the target, anchored at its bottom-left corner.
		String[] target = paint().stream().filter(s -> s.startsWith("image")).findFirst().get().split(" ");
		final int x = Integer.parseInt(target[1]);
		// One pixel above the anchor is inside the target's cell.
		final int y = Integer.parseInt(target[2]) - 1;
		final int right = current().getWidth() - 1;
		input(() -> host.getDisplayAccess().pointerPressed(x, y));
		// A tap on the target itself and a tap in the top-right corner, which is outside the
		// target's row and column, both leave moves at 0.
		input(() -> host.getDisplayAccess().pointerPressed(right, 1));
		assertEquals(0, board().getMoves());
		// A tap near the left edge lies in the target's column, and a tap at the right edge at the
		// target's height lies in its row; each counts as a move.
		input(() -> host.getDisplayAccess().pointerPressed(1, 1));
		input(() -> host.getDisplayAccess().pointerPressed(right, y));
		assertEquals(2, board().getMoves());
		assertEquals(0, board().getTargetX());
	}

	@Test
	public void theAgentCatchesTheTarget() throws Exception {
		play(new byte[] {12, 12, 0, 0, 0, 0});
		// The round ends when the board drops its timer; a catch can take a while, so this wait
		// allows up to 60 s.
		waitFor(() -> field(board(), "timer") == null, 60000);
		assertTrue(board().isAgentAtTarget());
		assertTrue(paint().contains("Caught!"));
		assertEquals(0, board().getCurrentScore());
	}

	@Test
	public void aWinScoresAndUnlocksTheNextLevel() throws Exception {
		// The target cannot move today, so the start is brought to it: a 7 x 1 maze puts the target
		// at (0, 0), and a 1 x 1 board then makes that cell the start. The agent's next tick ends
		// the round.
		start(new byte[] {5, 5, 0, 0, 0, 0});
		act(() -> board().initBoard(7, 1));
		choose(0);
		act(() -> board().initBoard(1, 1));
		// The agent's next tick ends the round, and the board then drops its timer.
		waitFor(() -> field(board(), "timer") == null);
		assertTrue(board().isDateInvalid());
		assertTrue(paint().contains("You made it!"));
		command("Menu");
		waitFor(() -> current() instanceof List);
		// Going back to the menu after a win leaves the board on the next level.
		assertEquals(6, board().getLevel());
		choose(1);
		assertEquals("Score: 550\nBest: 550\nLevel: Hard 5", text());
		// The saved record is compared byte for byte after the win.
		assertArrayEquals(new byte[] {6, 6, 0, 0, 2, 38}, stored());
	}

	@Test
	public void menuPausesTheRoundAndBackResumesIt() throws Exception {
		play();
		command("Menu");
		waitFor(() -> current() instanceof List);
		assertEquals("[Play, Score, Exit]", entries());
		assertEquals("[OK, Back]", commands());
		// While the menu is shown, the round's timer is gone, and Back creates it again.
		assertNull(field(board(), "timer"));
		command("Back");
		waitFor(() -> current() instanceof Canvas);
		assertNotNull(field(board(), "timer"));
	}

	@Test
	public void scoreShowsTheCountsAndReturns() throws Exception {
		start(new byte[] {1, 3, 0, 1, 1, (byte) 208});
		choose(1);
		assertEquals("Score", current().getTitle());
		// The score box shows the stored best score and levels, and OK returns to the six-entry
		// options list.
		assertEquals("Score: 0\nBest: 66000\nLevel: Hard 2\nPlaying: Normal", text());
		command("OK");
		waitFor(() -> current() instanceof List);
		assertEquals(6, ((List) current()).size());

		play();
		command("Menu");
		waitFor(() -> current() instanceof List);
		choose(1);
		// During a round, the score box leaves out the "Playing" line, and OK returns to the
		// three-entry in-game menu.
		assertEquals("Score: 0\nBest: 0\nLevel: Easy", text());
		command("OK");
		waitFor(() -> current() instanceof List);
		assertEquals("[Play, Score, Exit]", entries());
	}

	@Test
	public void aboutShowsTheCopyright() throws Exception {
		start();
		choose(2);
		assertEquals("About", current().getTitle());
		assertEquals(MenuController.COPYRIGHT_TEXT, text());
		command("OK");
		waitFor(() -> current() instanceof List);
		assertEquals("Stomp Cave", current().getTitle());
	}

	@Test
	public void easierAndHarderStayWithinTheUnlockedLevels() throws Exception {
		start(new byte[] {1, 2, 0, 0, 0, 0});
		String[] shown = new String[5];
		// In the six-entry list, index 4 is Harder and index 3 is Easier. Harder twice stays at
		// Hard 1, and Easier three times stops at Easy.
		int[] choices = {4, 4, 3, 3, 3};
		for (int i = 0; i < choices.length; i++) {
			choose(choices[i]);
			assertEquals("Level", current().getTitle());
			shown[i] = text();
			command("OK");
			waitFor(() -> current() instanceof List);
		}
		assertArrayEquals(new String[] {"Playing: Hard 1", "Playing: Hard 1", "Playing: Normal", "Playing: Easy",
				"Playing: Easy"}, shown);
	}

	@Test
	public void exitCommandSavesAndEnds() throws Exception {
		start(new byte[] {1, 2, 0, 0, 0, 0});
		// Harder is chosen once, and the Exit command then saves the changed record.
		choose(4);
		command("OK");
		waitFor(() -> current() instanceof List);
		command("Exit");
		assertEnded(new byte[] {2, 2, 0, 0, 0, 0});
	}

	@Test
	public void everyExitEntrySavesAndEnds() throws Exception {
		start();
		// Exit sits at index 3 in the four-entry list, index 5 in the six-entry list and index 2
		// in the in-game menu; each of them saves and ends the game.
		choose(3);
		assertEnded(new byte[6]);

		start(new byte[] {1, 1, 0, 0, 0, 0});
		choose(5);
		assertEnded(new byte[] {1, 1, 0, 0, 0, 0});

		play();
		command("Menu");
		waitFor(() -> current() instanceof List);
		choose(2);
		assertEnded(new byte[6]);
	}

	@Test
	public void settingsAreReadBackAndAStoreOfTheWrongShapeIsMadeAgain() throws Exception {
		byte[] settings = {1, 3, 0, 1, 1, (byte) 208};
		start(settings);
		// Pausing saves the record as it was read, and destroyApp saves it again after Easier.
		host.pauseApp();
		assertArrayEquals(settings, stored());
		host.startApp();
		choose(3);
		host.destroyApp(true);
		assertArrayEquals(new byte[] {0, 3, 0, 1, 1, (byte) 208}, stored());

		// Two records in "opt" are not read back: the list keeps its four default entries, and the
		// next save leaves a single six-byte record.
		start(new byte[] {1, 3, 0, 0, 0, 0}, new byte[3]);
		assertEquals(4, ((List) current()).size());
		host.pauseApp();
		assertArrayEquals(new byte[6], stored());
	}

	@Test
	public void pauseStopsTheTimerAndTheNextStartKeepsTheRound() throws Exception {
		play(new byte[] {8, 8, 0, 0, 0, 0});
		GameBoard round = board();
		// The test waits for a first tick so that the pause is checked while the timer is really
		// running.
		waitFor(() -> !field(round, "lastTickTime").equals(0L));
		host.pauseApp();
		assertArrayEquals(new byte[] {8, 8, 0, 0, 0, 0}, stored());
		// The first sleep lets a tick already in flight finish; after that, 300 ms without a new
		// tick shows the timer has stopped.
		Thread.sleep(100);
		Object lastTick = field(round, "lastTickTime");
		Thread.sleep(300);
		assertEquals(lastTick, field(round, "lastTickTime"));
		host.startApp();
		// Starting again keeps the same board object and canvas, and the ticks resume.
		assertSame(round, board());
		assertTrue(current() instanceof Canvas);
		waitFor(() -> !field(round, "lastTickTime").equals(lastTick));
	}

	@Test
	public void theErrorBoxExitsOnOk() throws Exception {
		start();
		// showError runs on the event thread like any other UI action.
		act(() -> ((MenuController) field(midlet, "controller")).showError());
		waitFor(() -> current() instanceof TextBox);
		assertEquals("Error", current().getTitle());
		assertEquals("Out of memory", text());
		command("OK");
		assertEnded(new byte[6]);
	}

	/**
	 * Boots a new host, whose record stores start empty. A game left running is ended first, or
	 * the new host would destroy it into its store. Given records are stored in "opt", and the
	 * MIDlet is started again so that it reads them.
	 */
	private void start(byte[]... records) throws Exception {
		// The running MIDlet is captured so the wait below can tell when the new host has replaced
		// it.
		final Object before = MIDletBridge.getCurrentMIDlet();
		if (before instanceof StompCave) {
			((StompCave) before).notifyDestroyed();
		}
		Headless.main(HOST);
		// The host counts as ready only once a different StompCave is current and its options list
		// is on screen.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet() instanceof StompCave
				&& MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof List);
		host = MIDletBridge.getMIDletAccess();
		midlet = (StompCave) host.midlet;
		if (records.length > 0) {
			RecordStore store = RecordStore.openRecordStore("opt", true);
			for (byte[] record : records) {
				store.addRecord(record, 0, record.length);
			}
			store.closeRecordStore();
			final Object options = current();
			host.startApp();
			// Starting the app again makes it read the seeded records; the wait ends only when a
			// new list object replaces the old one.
			waitFor(() -> current() instanceof List && current() != options);
		}
	}

	private void play(byte[]... records) throws Exception {
		start(records);
		choose(0);
		waitFor(() -> current() instanceof Canvas);
	}

	private void choose(int index) throws Exception {
		final Displayable list = current();
		((List) list).setSelectedIndex(index, true);
		command("OK");
		// An Exit entry ends the MIDlet instead of changing the screen, so either outcome ends the
		// wait.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet || current() != list);
	}

	private void command(String label) throws Exception {
		final Displayable shown = current();
		// The command is looked up by its label among those the shown screen carries, and it is
		// sent to that screen on the event thread.
		for (Object ui : host.getDisplayAccess().getCurrentUI().getCommandsUI()) {
			final Command command = ((CommandUI) ui).getCommand();
			if (command.getLabel().equals(label)) {
				act(() -> host.getDisplayAccess().commandAction(command, shown));
				return;
			}
		}
		// On failure, the labels that are available are listed in the error.
		throw new AssertionError("no command " + label + " on " + commands());
	}

	private void assertEnded(byte[] saved) throws Exception {
		// The game counts as ended once the host no longer holds this test's MIDlet; its save is
		// then checked.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertArrayEquals(saved, stored());
	}

	/** Runs an action on the host's event thread, where it delivers keys and commands. */
	private void act(final Runnable action) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// A Throwable on the event thread is stored here and raised again on the test thread, so
		// the test fails instead of the host's thread.
		final Throwable[] thrown = new Throwable[1];
		host.getDisplayAccess().getDisplay().callSerially(() -> {
			try {
				action.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
			done.countDown();
		});
		// If the event thread has not run the action within 10 s, the test fails.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		if (thrown[0] != null) {
			throw new AssertionError(thrown[0]);
		}
	}

	/** The host queues keys and taps for its event thread; the empty action after them waits for them. */
	private void input(Runnable queue) throws Exception {
		queue.run();
		act(() -> { });
	}

	/** Paints the shown canvas, keeping each string drawn, each image's place and each line. */
	private java.util.List<String> paint() throws Exception {
		final java.util.List<String> drawn = new ArrayList<>();
		final MapCanvas canvas = (MapCanvas) current();
		// The stub reports the whole canvas as its clip so that everything gets painted. Fills and
		// colours are ignored, and only lines, image anchors and strings are recorded, in drawing
		// order.
		act(() -> canvas.paint(new Graphics() {
			public int getClipX() { return 0; }
			public int getClipY() { return 0; }
			public int getClipWidth() { return canvas.getWidth(); }
			public int getClipHeight() { return canvas.getHeight(); }
			public void setColor(int rgb) { }
			public void fillRect(int x, int y, int w, int h) { }
			public void drawLine(int x1, int y1, int x2, int y2) { drawn.add("line"); }
			public void drawImage(Image image, int x, int y, int anchor) { drawn.add("image " + x + " " + y); }
			public void drawString(String text, int x, int y, int anchor) { drawn.add(text); }
		}));
		return drawn;
	}

	private Displayable current() {
		return host.getDisplayAccess().getCurrent();
	}

	private String entries() {
		java.util.List<String> all = new ArrayList<>();
		for (int i = 0; i < ((List) current()).size(); i++) {
			all.add(((List) current()).getString(i));
		}
		return all.toString();
	}

	private String commands() {
		java.util.List<String> all = new ArrayList<>();
		for (Object ui : host.getDisplayAccess().getCurrentUI().getCommandsUI()) {
			all.add(((CommandUI) ui).getCommand().getLabel());
		}
		return all.toString();
	}

	private String text() {
		return ((TextBox) current()).getString();
	}

	private GameBoard board() {
		return (GameBoard) field(midlet, "board");
	}

	/** Left open: the host keeps one open flag a store, and closing it would close the game's too. */
	private static byte[] stored() throws Exception {
		RecordStore store = RecordStore.openRecordStore("opt", false);
		// Every save must leave exactly one record, and that record has id 1.
		assertEquals(1, store.getNumRecords());
		return store.getRecord(1);
	}

	static Object field(Object owner, String name) {
		try {
			return declared(owner, name).get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Field declared(Object owner, String name) throws ReflectiveOperationException {
		// getDeclaredField looks only at the object's own class, not its superclasses;
		// setAccessible lets the test reach private fields.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Most waits allow 5 s.
		waitFor(condition, 5000);
	}

	static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The condition is polled every 10 ms, and the test fails with the time allowed once the
		// deadline passes.
		while (!condition.getAsBoolean()) {
			assertTrue("waited " + millis + " ms", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
