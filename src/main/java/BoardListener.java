/**
 * Callbacks a GameBoard uses to report a whole-board or single-cell change.
 */
public interface BoardListener {
    void onBoardUpdated(GameBoard board);

    void onCellChanged(GameBoard board, int x, int y);
}
