/*
 * Runs the menus, text screens and saved settings around the game canvas, and passes board changes
 * to the canvas as repaints. start must run before buildScreens, which uses the canvas;
 * buildScreens reads labels from a resource file into the shared buffer, loads settings and builds
 * the lists and text boxes. commandAction matches each command by identity and sends it to list
 * selection, resume, return to a list or exit, and an OutOfMemoryError there shows the error
 * screen. Level, top level and best score are kept as one six-byte record in the "opt" store, read
 * by loadSettings and written by saveSettings.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class MenuController implements CommandListener, BoardListener {
	public static final boolean DEBUG_MODE = false;
	public static final String COPYRIGHT_TEXT = "Copyright 2001,\nSample Studio,\nVersion 2.2.1,\nwww.sample-studio.example";
	
	/**
	 * Record layout: level byte, top-level byte, then four bytes of best score, most significant
	 * first.
	 */
	public static final int SETTINGS_SIZE = 6;
	public static final int BUFFER_SIZE = 30;
	/**
	 * Text ids: id n selects the text after the (n+1)-th '|' in the resource, so text before the
	 * first '|' is never returned.
	 */
	public static final int TEXT_0 = 0;
	public static final int TEXT_1 = 1;
	public static final int TEXT_2 = 2;
	public static final int TEXT_3 = 3;
	public static final int TEXT_4 = 4;
	public static final int TEXT_5 = 5;
	public static final int TEXT_6 = 6;
	public static final int TEXT_7 = 7;
	public static final int TEXT_8 = 8;
	public static final int TEXT_9 = 9;
	public static final int TEXT_10 = 10;
	public static final int TEXT_11 = 11;
	public static final int TEXT_12 = 12;
	public static final int TEXT_13 = 13;
	public static final int TEXT_14 = 14;
	public static final int TEXT_15 = 15;
	public static final int TEXT_16 = 16;
	public static final int TEXT_17 = 17;
	public static final int TEXT_18 = 18;
	public static final int TEXT_19 = 19;

	/**
	 * Static, so the single error box and its OK command are shared; start attaches them to this
	 * controller.
	 */
	private static Command OK_COMMAND = new Command("OK", 
											Command.OK, 2);
	private static TextBox errorBox = new TextBox("Error", "Out of memory", 
											64, TextField.ANY);

	private StompCave cave;
	private Display display;
	private MapCanvas canvas = null;
	private GameBoard model;

	private Command menuCommand;
	private Command resumeCommand;
	private Command selectCommand;
	private Command cancelCommand;
	private Command exitCommand;

	private List pauseList = null;
	private List optionsList = null;
	/**
	 * The list that cancelCommand returns to; set when a score, about or level box is opened from
	 * a list.
	 */
	private List lastList = null;

	/**
	 * Last selections, restored each time a list is shown again.
	 */
	private int optionsIndex = 0;
	private int pauseIndex = 0;

	private InputStream resourceStream;
	/**
	 * Shared text buffer: resetAndLoadText clears it, while loadText and appendCount only append,
	 * so several calls can build one string.
	 */
	private StringBuffer buffer;

	private TextBox scoreBox = null;
	private TextBox aboutBox = null;
	private TextBox levelBox = null;

	private int bestScore = 0;
	/**
	 * True once the store is known to hold exactly one SETTINGS_SIZE record; saveSettings writes
	 * only while this holds.
	 */
	private boolean recordValid = false;
	private RecordStore store = null;
	/**
	 * The six settings bytes, used for both reading and writing; null until buildScreens, and
	 * saveSettings returns early while it is null.
	 */
	private byte[] record;
	
	public static boolean paused;

	public MenuController(StompCave cave, GameBoard model, Display display) {
		this.cave = cave;
		this.model = model;
		this.display = display;
	}

	/**
	 * Must run before buildScreens, which adds commands to the canvas and lays it out.
	 */
	public void start() throws OutOfMemoryError {
		canvas = new MapCanvas(model, this);
		errorBox.addCommand(OK_COMMAND);
		errorBox.setCommandListener(this);

		model.setListener(this);
	}

	/**
	 * Commands are rebuilt on every call, but lists and text boxes only on the first, while
	 * pauseList is null. Settings load before addExtraOptions, so the extra entries depend on the
	 * stored top level.
	 */
	public void buildScreens() throws OutOfMemoryError {
		boolean wasPaused = MenuController.paused;
		
		// A fresh buffer on each call; every label below is read into it and copied out by
		// toString before the next load.
		buffer = new StringBuffer(BUFFER_SIZE);

		resetAndLoadText(TEXT_11);
		menuCommand = new Command(buffer.toString(), Command.SCREEN, 2);
		resetAndLoadText(TEXT_9);
		resumeCommand = new Command(buffer.toString(), Command.BACK, 2);
		resetAndLoadText(TEXT_8);
		selectCommand = new Command(buffer.toString(), Command.OK, 2);
		// Shares the label of selectCommand; commandAction tells them apart by identity.
		cancelCommand = new Command(buffer.toString(), Command.EXIT, 2);
		resetAndLoadText(TEXT_14);
		exitCommand = new Command(buffer.toString(), Command.EXIT, 2);

		canvas.addCommand(menuCommand);
		canvas.setCommandListener(this);

		// Zeroed first, because createRecord stores this array as it stands when it has to make a
		// new record.
		record = new byte[SETTINGS_SIZE];
		record[0] = 0;
		record[1] = 0;
		record[2] = 0;
		record[3] = 0;
		record[4] = 0;
		record[5] = 0;
		loadSettings();

		canvas.layout();

		if (pauseList == null) {
			// construct lists and text boxes

			buffer.setLength(0);
			buffer.append("Stomp Cave");
			pauseList = new List(buffer.toString(), Choice.IMPLICIT);
			optionsList = new List(buffer.toString(), Choice.IMPLICIT);

			resetAndLoadText(TEXT_12);
			pauseList.append(buffer.toString(), null);
			resetAndLoadText(TEXT_13);
			pauseList.append(buffer.toString(), null);
			resetAndLoadText(TEXT_19);
			pauseList.append(buffer.toString(), null);

			pauseList.addCommand(selectCommand);
			pauseList.addCommand(resumeCommand);
			pauseList.setCommandListener(this);

			// Options entries 0 to 3 are start, score, about and exit; addExtraOptions can insert
			// two entries at 3 and 4, moving exit to 5, the index onListAction checks.
			resetAndLoadText(TEXT_12);
			optionsList.append(buffer.toString(), null);
			resetAndLoadText(TEXT_13);
			optionsList.append(buffer.toString(), null);
			resetAndLoadText(TEXT_10);
			optionsList.append(buffer.toString(), null);
			resetAndLoadText(TEXT_19);
			optionsList.append(buffer.toString(), null);
			addExtraOptions();

			optionsList.addCommand(selectCommand);
			optionsList.addCommand(exitCommand);
			optionsList.setCommandListener(this);

			resetAndLoadText(TEXT_13);
			scoreBox = new TextBox(buffer.toString(), "", 64, TextField.ANY);
			scoreBox.addCommand(cancelCommand);
			scoreBox.setCommandListener(this);
			resetAndLoadText(TEXT_10);
			aboutBox = new TextBox(buffer.toString(), "", COPYRIGHT_TEXT.length(), TextField.ANY);
			aboutBox.addCommand(cancelCommand);
			aboutBox.setCommandListener(this);
			resetAndLoadText(TEXT_15);
			levelBox = new TextBox(buffer.toString(), "", 64, TextField.ANY);
			levelBox.addCommand(cancelCommand);
			levelBox.setCommandListener(this);
		}
		
		if (wasPaused) {
			GameBoard.toggleFlag = !GameBoard.toggleFlag;
		}
	}

	/**
	 * Opens the resource again on each call and scans from its start, appending the wanted entry
	 * to buffer without clearing it; a missing resource or an id past the last entry appends
	 * nothing.
	 */
	public void loadText(int id) {
		resourceStream = getClass().getResourceAsStream("/r.txt");
		if (resourceStream == null) {
			return;
		}
		
		// Starts at -1 so that the first '|' brings the count to 0.
		int pipeCount = -1;
		int symbol;

		try {
			while (true) {
				symbol = resourceStream.read();
				if (symbol == -1) {
					resourceStream.close();
					return;
				}

				// entries are separated by '|'; count separators until the requested one
				int left = symbol;
				int right = '|';
				while (left == right) {
					pipeCount++;
					left = pipeCount;
					right = id;

					if (!paused) {
						// Example: for id 2 the third '|' brings pipeCount to 2, and the
						// characters up to the fourth '|' or the end of input are appended.
						if (pipeCount >= id) {
							while (true) {
								symbol = resourceStream.read();
								if (symbol == -1) {
									break;
								}
								// The next '|' ends the entry and is not appended.
								if (symbol == '|') {
									break;
								}

								buffer.append((char) symbol);
							}

							resourceStream.close();
							return;
						}
						break;
					}
				}
			}
		} catch (Exception ex) {
			// ignore read errors
		}
	}

	/**
	 * Clears buffer first so the result holds only this entry; loadText on its own appends to
	 * existing text.
	 */
	public void resetAndLoadText(int id) {
		buffer.setLength(0);
		loadText(id);
	}
	
	public void showOptions() {
		display.setCurrent(optionsList);
	}
	
	/**
	 * For a count above 1, appends TEXT_2 and then count - 1, so 3 gives TEXT_2 followed by "2"; 0
	 * gives TEXT_3, and 1 or any negative count gives TEXT_4.
	 */
	public void appendCount(int count) {
		if (count > 1) {
			loadText(TEXT_2);
			buffer.append(count - 1);
		} else if (count == 0) {
			loadText(TEXT_3);
		} else {
			loadText(TEXT_4);
		}
	}
	
	public boolean isPortrait() {
		return (canvas.getWidth() < canvas.getHeight());
	}

	/**
	 * Opens "opt" only if it already exists, and keeps it open with recordValid true only when it
	 * holds exactly one SETTINGS_SIZE record.
	 */
	public void openOptionStore() {
		recordValid = false;

		try {
			store = RecordStore.openRecordStore("opt", false);
		} catch (Exception ex) {
			store = null;
			return;
		}

		try {
			if (store.getNumRecords() == 1) {
				if (store.getRecordSize(1) == SETTINGS_SIZE) {
					recordValid = true;
					return;
				}
			}

			// A store of any other shape is closed and deleted, and store is left null so that
			// saveSettings creates it anew.
			store.closeRecordStore();
			RecordStore.deleteRecordStore("opt");
		} catch (Exception ex) {
			// do nothing, ignore error... record will be recreated
		}
		
		store = null;
	}

	/**
	 * Expects an open store; adds the record only when the store is empty, and recordValid turns
	 * false only if a store call throws.
	 */
	public void createRecord() {
		recordValid = true;
		
		try {
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, SETTINGS_SIZE);
			}
		} catch (Exception ex) {
			recordValid = false;
		}
	}
	
	public void openRecordStore() {
		try {
			store = RecordStore.openRecordStore("opt", true);
		} catch (Exception ex) {
			store = null;
		}
	}

	/**
	 * When openOptionStore leaves store null, getRecord throws inside the try, so the model and
	 * bestScore keep their current values.
	 */
	public void loadSettings() {
		if (store == null) {
			openOptionStore();
		}

		try {
			store.getRecord(1, record, 0);
		} catch (Exception ex) {
			// settings are not loaded and defaults are used
			return;
		}

		model.setLevel(record[0]);
		model.setMaxLevel(record[1]);
		// The last four bytes rebuild the score big-endian, each negative byte lifted into 0..255
		// by adding 256; bytes 0, 0, 1, -12 give ((0*256+0)*256+1)*256+244 = 500.
		bestScore = record[2];
		if (bestScore < 0) {
			bestScore += 256;
		}
		int token = record[3];
		if (token < 0) {
			token += 256;
		}
		bestScore = bestScore * 256 + token;
		token = record[4];
		if (token < 0) {
			token += 256;
		}
		bestScore = bestScore * 256 + token;
		token = record[5];
		if (token < 0) {
			token += 256;
		}
		bestScore = bestScore * 256 + token;
	}

	/**
	 * Writes level, top level and best score into record 1, opening or creating the store and its
	 * record as needed, and returns quietly at any step that fails.
	 */
	public void saveSettings() {
		if (record == null) {
			return;
		}

		if (store == null) {
			openRecordStore();

			if (store == null) {
				return;
			}
		}

		// A store just opened by openRecordStore may be new and empty; createRecord then adds the
		// record before it is overwritten below.
		if (!recordValid) {
			createRecord();

			if (!recordValid) {
				return;
			}
		}

		record[0] = (byte) model.getLevel();
		record[1] = (byte) model.getMaxLevel();
		// Splits the score into four bytes, most significant first, as loadSettings expects; 500
		// becomes 0, 0, 1 and (byte) 244.
		record[2] = (byte) ((bestScore >> 24) & 0xFF);
		record[3] = (byte) ((bestScore >> 16) & 0xFF);
		record[4] = (byte) ((bestScore >> 8) & 0xFF);
		record[5] = (byte) (bestScore & 0xFF);

		try {
			store.setRecord(1, record, 0, SETTINGS_SIZE);
		} catch (Exception ex) {
			// do nothing
		}
	}

	public String getText() {
		return buffer.toString();
	}

	public void showError() {
		display.setCurrent(errorBox);
	}

	/**
	 * Inserts two entries after the first three once the top level is above 0. The size check
	 * stops a second insertion, so the list goes from 4 to 6 entries.
	 */
	public void addExtraOptions() {
		if ((model.getMaxLevel() > 0) && (optionsList.size() < 5)) {
			resetAndLoadText(TEXT_17);
			optionsList.insert(3, buffer.toString(), null);
			resetAndLoadText(TEXT_18);
			optionsList.insert(4, buffer.toString(), null);
		}
	}
	
	private void startGame() {
		model.newGame();
		display.setCurrent(canvas);
	}
	
	/**
	 * Saves before destroying, so the store holds the final level, top level and best score.
	 */
	private void exitApp() {
		saveSettings();

		cave.destroyApp(false);
		cave.notifyDestroyed();
	}

	/**
	 * Builds up to four lines in the buffer: current score, best score, top level, and the current
	 * level only when it differs from the top level.
	 */
	private void showScore() {
		resetAndLoadText(TEXT_5);
		buffer.append(model.getCurrentScore());
		buffer.append('\n');

		loadText(TEXT_6);
		buffer.append(bestScore);
		buffer.append('\n');

		loadText(TEXT_15);
		buffer.append(": ");
		appendCount(model.getMaxLevel());
		
		if (model.getMaxLevel() != model.getLevel()) {
			buffer.append('\n');
			loadText(TEXT_7);
			appendCount(model.getLevel());
		}

		scoreBox.setString(buffer.toString());
		display.setCurrent(scoreBox);
	}
	
	private void showLevel() {
		resetAndLoadText(TEXT_7);
		appendCount(model.getLevel());

		levelBox.setString(buffer.toString());
		display.setCurrent(levelBox);
	}
	
	private void showAbout() {
		aboutBox.setString(COPYRIGHT_TEXT);
		display.setCurrent(aboutBox);
	}
	
	/**
	 * Any options choice cancels the timer; when the board reached its target, the extra entries
	 * are added, a higher best score is kept and settings are saved before the choice is handled.
	 */
	public void onListAction(Displayable target) {
		if (target == optionsList) {
			model.cancelTimer();
			if (model.isStartAtTarget()) {
				addExtraOptions();
				if (model.getBestScore() > bestScore) {
					bestScore = model.getBestScore();
				}
				saveSettings();
			}
			
			// Indices follow the list contents: in the six-entry list 3 and 4 are the inserted
			// level entries and 5 is exit.
			optionsIndex = optionsList.getSelectedIndex();
			if (optionsIndex == 0) {
				startGame();
			} else {
				lastList = optionsList;

				if (optionsIndex == 1) {
					showScore();
				} else if (optionsIndex == 2) {
					showAbout();
				} else if (optionsIndex == 3) {
					// without the extra options, index 3 is the exit entry
					if (optionsList.size() == 4) {
						exitApp();
					}
					model.decreaseLevel();
					showLevel();
				} else if (optionsIndex == 4) {
					model.increaseLevel();
					showLevel();
				}

				// Checked outside the chain above; only the six-entry list has index 5.
				if (optionsIndex == 5) {
					exitApp();
				}
			}
		} else {
			// Any target other than optionsList is handled as pauseList.
			pauseIndex = pauseList.getSelectedIndex();
			if (pauseIndex == 0) {
				startGame();
			} else if (pauseIndex == 1) {
				lastList = pauseList;
				showScore();
			} else if (pauseIndex == 2) {
				exitApp();
			}
		}
	}

	/**
	 * Resume goes straight back to the canvas with the timer running again.
	 */
	public void onCancel(Displayable target) {
		model.resumeTimer();
		display.setCurrent(canvas);
	}

	public void commandAction(Command command, Displayable target) {
		// Commands are matched by identity because selectCommand and cancelCommand share a label.
		// Any OutOfMemoryError shows errorBox, whose OK exits.
		try {
			if (command == selectCommand) {
				onListAction(target);
			} else if (command == resumeCommand) {
				onCancel(target);
			} else if (command == cancelCommand) {
				// Restores both remembered selections before returning to whichever list opened
				// the text box.
				optionsList.setSelectedIndex(optionsIndex, true);
				pauseList.setSelectedIndex(pauseIndex, true);
				display.setCurrent(lastList);
			} else if (command == OK_COMMAND) {
				exitApp();
			} else if (command == menuCommand) {
				// A finished board moves on a level and goes to options; otherwise the timer
				// pauses behind the pause list.
				if (model.isFinished()) {
					model.advanceLevel();
					optionsList.setSelectedIndex(optionsIndex, true);
					display.setCurrent(optionsList);
				} else {
					model.pauseTimer();
					pauseList.setSelectedIndex(pauseIndex, true);
					display.setCurrent(pauseList);
				}
			} else if (command == exitCommand) {
				exitApp();
			}
		} catch (OutOfMemoryError er) {
			showError();
		}
	}
	
	/**
	 * Redraws the whole canvas, while onCellChanged repaints a single cell.
	 */
	public void onBoardUpdated(GameBoard model) {
		canvas.repaint();
	}

	public void onCellChanged(GameBoard model, int column, int row) {
		canvas.repaintCell(column, row);
	}
	
}
