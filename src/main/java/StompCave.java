/*
 * Runs the game as a MIDlet: startApp creates the board and menu controller, sizes the board for
 * the screen orientation, builds the screens and shows options. A resume after pauseApp only
 * restarts the timer, unless MenuController.paused forces a full rebuild. Settings are saved on
 * pause and destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class StompCave extends MIDlet {
    private static final int BOARD_WIDTH = 7;
    private static final int BOARD_HEIGHT = 9;

    private GameBoard board;
    private MenuController controller;
    private boolean paused = false;

    private void createGame() {
        board = new GameBoard();
        controller = new MenuController(this, board, Display.getDisplay(this));
        controller.start();
    }

    private void startLevel() {
        // Portrait uses 7 wide by 9 high, and MenuController.paused swaps it to 9 by 7; landscape
        // uses 9 by 7.
        if (controller.isPortrait()) {
            board.initBoard(BOARD_WIDTH, BOARD_HEIGHT);
            if (MenuController.paused) {
                board.initBoard(BOARD_HEIGHT, BOARD_WIDTH);
            }
        } else {
            board.initBoard(BOARD_HEIGHT, BOARD_WIDTH);
        }
        controller.buildScreens();
    }

    public void startApp() {
        if (paused) {
            paused = false;
            board.resumeTimer();
            if (!MenuController.paused) {
                return;
            }
        }

        createGame();
        try {
            startLevel();
        } catch (OutOfMemoryError ignored) {
            controller.showError();
            return;
        }
        controller.showOptions();
    }

    public void pauseApp() {
        controller.saveSettings();
        paused = true;
        board.pauseTimer();
    }

    public void destroyApp(boolean unconditional) {
        controller.saveSettings();
    }
}
