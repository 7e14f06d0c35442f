/*
 * Checks GameBoard and Grid directly, without going through the menus: maze walls against moves,
 * an agent wearing a wall down, scoring, level bounds and unlocking, and Grid's byte cells. The
 * board helper makes a board, attaches a listener that counts updates into the updates field, and
 * only then generates a level, so the count includes generation. Private fields are read and
 * written through StompCaveTest's reflection helpers. The host is booted once before every test in
 * the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** The rules that the jobs rest on: the maze, the agent, the score and the levels, and Grid. */
public class GameBoardTest {
	/**
	 * Counts onBoardUpdated calls for boards made by board(); it is an instance field, so each
	 * test starts at zero.
	 */
	private int updates;

	/** Grid reads a flag of MenuController, whose class builds a screen: that needs the host's device. */
	@BeforeClass
	public static void startTheHost() {
		Headless.main(StompCaveTest.HOST);
	}

	/**
	 * The listener is set before generateLevel so that any update during generation is counted as
	 * well.
	 */
	private GameBoard board(int width, int height) {
		GameBoard board = new GameBoard();
		board.initBoard(width, height);
		board.setListener(new BoardListener() {
			public void onBoardUpdated(GameBoard board) {
				updates++;
			}

			public void onCellChanged(GameBoard board, int x, int y) {
			}
		});
		board.generateLevel();
		return board;
	}

	@Test
	public void aGeneratedMazeLetsMovesPassExactlyWhereNoWallStands() {
		// Every cell is checked in all four directions. The board edges always block, and inner
		// moves pass exactly where no wall edge stands between the two cells.
		GameBoard board = board(7, 9);
		for (int x = 0; x < 7; x++) {
			for (int y = 0; y < 9; y++) {
				assertEquals(y < 8 && !board.hasHorizontalEdge(x, y + 1), board.canMove(x, y, x, y + 1));
				assertEquals(y > 0 && !board.hasHorizontalEdge(x, y), board.canMove(x, y, x, y - 1));
				assertEquals(x < 6 && !board.hasVerticalEdge(x + 1, y), board.canMove(x, y, x + 1, y));
				assertEquals(x > 0 && !board.hasVerticalEdge(x, y), board.canMove(x, y, x - 1, y));
				// Only the agent's start (6, 0) and the target's cell (0, 8) count as filled on a
				// 7 x 9 board.
				assertEquals(x == 6 && y == 0 || x == 0 && y == 8, board.isFilled(x, y));
			}
		}
	}

	@Test
	public void theAgentWearsAWallDownOneStepATryAndCatchesTheTarget() {
		// A 1 x 2 board has a single wall, between rows 0 and 1, stored in horizontalWalls at (0,
		// 1). Its strength is set to 3 so that the agent needs three wearing tries.
		GameBoard board = board(1, 2);
		Grid walls = (Grid) StompCaveTest.field(board, "horizontalWalls");
		walls.setValue(0, 1, 3);
		int tries = 0;
		// The loop is capped at 1000 calls so that an agent that never passes ends the test
		// instead of hanging it.
		for (int call = 0; call < 1000 && board.getAgentY() == 0; call++) {
			int before = walls.get(0, 1);
			board.moveAgent();
			assertTrue(walls.get(0, 1) == before || walls.get(0, 1) == before - 1);
			// The agent reaches row 1 exactly when the wall's strength reaches 0, never before.
			assertEquals(walls.get(0, 1) == 0, board.getAgentY() == 1);
			if (walls.get(0, 1) < before) {
				tries++;
			}
			assertTrue(tries <= 3);
		}
		assertEquals(3, tries);
		assertTrue(board.isAgentAtTarget());
		assertEquals(0, board.getCurrentScore());
		// Over generation and the whole chase, the listener fires exactly once.
		assertEquals(1, updates);
	}

	@Test
	public void theScoreIsTheLevelAndABonusForFewMoves() {
		GameBoard board = board(7, 9);
		board.setLevel(2);
		set(board, "moves", 135);
		// At level 2, 135 moves give 237 and 600 moves give 200, so the bonus is 37 at 135 moves
		// and 0 at 600.
		assertEquals(237, board.computeScore());
		set(board, "moves", 600);
		assertEquals(200, board.computeScore());
	}

	@Test
	public void theLevelSetsTheAgentsDelayAndTheWallsStrength() {
		GameBoard board = new GameBoard();
		// Each row is a level, its timerDelay and its density. From level 1 on, each listed level
		// halves the delay (10000, 2500, 1250) while density falls from 12 to 10.
		int[][] expected = {{0, 10000000, 12}, {1, 10000, 12}, {3, 2500, 11}, {4, 1250, 10}};
		for (int[] level : expected) {
			board.setLevel(level[0]);
			assertEquals(level[1], StompCaveTest.field(board, "timerDelay"));
			assertEquals(level[2], StompCaveTest.field(board, "density"));
		}
	}

	@Test
	public void theLevelStaysWithinZeroAndTheTopLevel() {
		GameBoard board = new GameBoard();
		// With a top level of 1, a second increase stays at 1 and a second decrease stays at 0.
		board.setMaxLevel(1);
		board.increaseLevel();
		board.increaseLevel();
		assertEquals(1, board.getLevel());
		board.decreaseLevel();
		board.decreaseLevel();
		assertEquals(0, board.getLevel());
	}

	@Test
	public void aWinKeepsTheBestScoreAndUnlocksOnlyFromTheTopLevel() {
		GameBoard board = board(7, 9);
		board.setMaxLevel(2);
		board.setLevel(1);
		win(board);
		// Level 1 scores 150. The win is below the top level 2, so advancing leaves the top level
		// unchanged.
		assertEquals(150, board.getCurrentScore());
		board.advanceLevel();
		assertEquals(2, board.getMaxLevel());

		board.setLevel(2);
		win(board);
		assertEquals(250, board.getBestScore());
		board.advanceLevel();
		// A win at the top level raises the top level to 3, moves the board onto it and records
		// 250 as the best score.
		assertEquals(3, board.getMaxLevel());
		assertEquals(3, board.getLevel());

		board.setLevel(0);
		win(board);
		assertEquals(50, board.getCurrentScore());
		// A lower score of 50 from level 0 leaves the best score at 250.
		assertEquals(250, board.getBestScore());
		assertTrue(board.isDateInvalid());
	}

	/**
	 * The target cannot move today, so the start is brought to it: a 7 x 1 maze puts the target at
	 * (0, 0), and a 1 x 1 board then makes that cell the start while the agent stays at (6, 0).
	 */
	private void win(GameBoard board) {
		board.initBoard(7, 1);
		board.generateLevel();
		board.initBoard(1, 1);
		board.onLevelEnd();
		assertTrue(board.isStartAtTarget());
		assertFalse(board.isAgentAtTarget());
	}

	@Test
	public void gridCellsKeepALowByteAndCountOnlyPositiveValuesAsSet() {
		Grid grid = new Grid(2, 3);
		assertTrue(grid.inBounds(1, 2));
		// Columns run from 0 to 1 and rows from 0 to 2, and negative indexes are out of bounds.
		assertFalse(grid.inBounds(2, 2) || grid.inBounds(1, 3) || grid.inBounds(-1, 0) || grid.inBounds(0, -1));
		grid.setValue(0, 0, 300);
		// Only the low byte is kept: 300 - 256 = 44.
		assertEquals(44, grid.get(0, 0));
		grid.setValue(0, 0, -128);
		assertFalse(grid.isSet(0, 0));
		grid.decrement(0, 0);
		// -128 is not counted as set. Decrementing it wraps the byte to 127.
		assertEquals(127, grid.get(0, 0));
		grid.set(1, 2, true);
		assertEquals(1, grid.get(1, 2));
		grid.fillWith(11);
		assertEquals(11, grid.get(1, 2));
		grid.fillAll(false);
		assertFalse(grid.isSet(0, 0) || grid.isSet(1, 2));
	}

	/**
	 * Writes an int field of owner by reflection; a reflective failure becomes an AssertionError
	 * so the test fails.
	 */
	private static void set(Object owner, String name, int value) {
		try {
			StompCaveTest.declared(owner, name).setInt(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
