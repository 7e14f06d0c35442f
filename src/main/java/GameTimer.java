/*
 * Calls the board's tick at a fixed period on a background thread; once stopTicking has run, later
 * startTicking calls return without scheduling.
 */
import java.util.Timer;
import java.util.TimerTask;

public class GameTimer extends TimerTask {
	private GameBoard model;
	private Timer timer;  
	
	public GameTimer(GameBoard board) {
		model = board;
		timer = new Timer();
	}

	public void startTicking(int delay) {
		if (timer == null) {
			return;
		}

		timer.schedule(this, delay, delay);
	}

	public void stopTicking() {
		timer.cancel();
		cancel();
		timer = null;
	}

	public void run() {
		model.tick();
	}
}
