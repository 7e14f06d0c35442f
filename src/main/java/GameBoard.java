/*
 * Holds one maze round: two wall grids, the player's cell (stored as target), the cell of an agent
 * that chases it, the level, the scores and a timer. initBoard sizes the grids and must run before
 * newGame, which carves a maze outward from the top-right start cell and then starts the timer.
 * Play advances through movePlayer, which moves the player and then lets the agent take a step,
 * and through tick, which moves the agent once timerDelay milliseconds have passed. Successful
 * moves end in onLevelEnd, which settles win or loss and reports through the listener.
 */
import java.util.Date;
import java.util.Random;

public class GameBoard {
    public final static boolean SHOW_HINTS = true;
    /**
     * Inclusive range that dayOffset must stay within; outside it, movePlayer ignores every move.
     */
    public final static long MIN_DAY = -1, MAX_DAY = 0x2ee;
    public final static boolean ALLOW_UNDO = false, USE_SOUND = false;

    /**
     * Milliseconds tick waits between agent steps; setLevel replaces this value.
     */
    private int timerDelay = Integer.MAX_VALUE;

    private int width, height;
    private int startX, startY;
    /**
     * Value that generateLevel passes to fillWith for both wall grids; setLevel lowers it as the
     * level rises.
     */
    private int density = 0xb;
    private int agentX = startX, agentY = startY;
    private int targetX = 0, targetY = height - 1;

    /**
     * Shared by all boards and seeded only once, from the clock, by the first initBoard.
     */
    private static Random random = null;
    /**
     * Four unit steps in the order carveMaze tries them; initDirections refills them.
     */
    private int dirX[] = null, dirY[] = null;
    /**
     * During generation visited marks carved cells; after generateLevel it marks the start cell
     * plus the player's trail.
     */
    private Grid horizontalWalls = null, verticalWalls = null, visited;
    private long dayOffset;
    private int moves;
    private int currentScore = 0, bestScore = 0;
    private int level = 0, maxLevel = 0;
    /**
     * Set by onLevelEnd when the highest unlocked level is won; consumed by advanceLevel.
     */
    private boolean pendingLevelUp = false;
    private int counter = 0;

    private GameTimer timer = null;
    private long lastTickTime = 0L;
    private BoardListener listener = null;
    public static boolean debugMode;
    public static boolean toggleFlag;

    /**
     * The start is the top-right cell. Grids are reallocated on each call, but the Random and the
     * direction arrays are created only on the first call.
     */
    public void initBoard(int width, int height) throws OutOfMemoryError {
        this.width = width;
        this.height = height;
        startX = this.width - 1;
        startY = 0;

        // Whole days since the epoch (86400000 ms per day) shifted by a fixed offset, later
        // checked by isDateInvalid.
        final long now = new java.util.Date().getTime();

        // Wall grids have one extra row or column: horizontal row y is the edge above cell row y,
        // with row height as the bottom border; vertical column x is the edge left of column x.
        horizontalWalls = new Grid(this.width, this.height + 1);
        verticalWalls = new Grid(this.width + 1, this.height);
        visited = new Grid(this.width, this.height);

        if (random == null) {
            random = new Random(now);
        }

        dayOffset = now / 86400000L - 11315L - 7L;

        if (dirX == null) {
            dirX = new int[4];
            dirY = new int[4];
            initDirections();
        }
    }

    /**
     * Resets the move count, carves a fresh maze and starts the timer with the current delay.
     */
    public void newGame() {
        moves = 0;
        generateLevel();
        startTimer();
    }

    /**
     * Drops the timer as well as stopping it, so the next startTimer builds a new GameTimer.
     */
    public void cancelTimer() {
        if (timer != null) {
            timer.stopTicking();
        }

        timer = null;
    }

    /**
     * Reuses an existing timer, so repeated calls do not create extra timers.
     */
    public void startTimer() {
        if (timer == null) {
            timer = new GameTimer(this);
        }

        timer.startTicking(timerDelay);
    }

    public void pauseTimer() {
        cancelTimer();
    }

    public void resumeTimer() {
        startTimer();
    }

    /**
     * True when the player has reached the start cell, which onLevelEnd scores as a win.
     */
    public boolean isStartAtTarget() {
        return startX == targetX && startY == targetY;
    }

    /**
     * True when the agent has reached the player, which onLevelEnd treats as a loss.
     */
    public boolean isAgentAtTarget() {
        return agentX == targetX && agentY == targetY;
    }

    public boolean isDateInvalid() {
        return dayOffset < MIN_DAY || dayOffset > MAX_DAY;
    }

    public boolean isFinished() {
        return isStartAtTarget() || isAgentAtTarget();
    }

    public boolean isInside(int x, int y) {
        if (x < 0) {
            return false;
        }

        if (y < 0) {
            return false;
        }

        if (x >= width) {
            return false;
        }

        if (y >= height) {
            return false;
        }

        return true;
    }

    /**
     * Allows y == height because the horizontal-wall grid has height + 1 rows.
     */
    public boolean isInsideWithBottomEdge(int x, int y) {
        if (x < 0) {
            return false;
        }

        if (y < 0) {
            return false;
        }

        if (x >= width) {
            return false;
        }

        if (y > height) {
            return false;
        }

        return true;
    }

    /**
     * Allows x == width because the vertical-wall grid has width + 1 columns.
     */
    public boolean isInsideWithRightEdge(int x, int y) {
        if (x < 0) {
            return false;
        }

        if (y < 0) {
            return false;
        }

        if (x > width) {
            return false;
        }

        if (y >= height) {
            return false;
        }

        return true;
    }

    /**
     * Edge (x, y) separates cells (x, y - 1) and (x, y); indices outside the grid count as no
     * wall.
     */
    public boolean hasHorizontalEdge(int x, int y) {
        if (!isInsideWithBottomEdge(x, y)) {
            return false;
        }

        return horizontalWalls.isSet(x, y);
    }

    public boolean hasVerticalEdge(int x, int y) {
        if (!isInsideWithRightEdge(x, y)) {
            return false;
        }

        return verticalWalls.isSet(x, y);
    }

    /**
     * True when either cell beside horizontal edge (x, y) is filled; isFilled returns false off
     * the board, so border rows need no special case.
     */
    public boolean isBlockedVertical(int x, int y) {
        if (isFilled(x, y)) {
            return true;
        }

        if (isFilled(x, y - 1)) {
            return true;
        }

        return false;
    }

    /**
     * Same test for vertical edge (x, y), whose cells are (x - 1, y) and (x, y).
     */
    public boolean isBlockedHorizontal(int x, int y) {
        if (isFilled(x, y)) {
            return true;
        }

        if (isFilled(x - 1, y)) {
            return true;
        }

        return false;
    }

    /**
     * Like isBlockedVertical, but reports false wherever no wall is set.
     */
    public boolean isHorizontalEdgeBlocked(int x, int y) {
        if (!hasHorizontalEdge(x, y)) {
            return false;
        }

        if (isFilled(x, y)) {
            return true;
        }

        if (isFilled(x, y - 1)) {
            return true;
        }

        return false;
    }

    public boolean isVerticalEdgeBlocked(int x, int y) {
        if (!hasVerticalEdge(x, y)) {
            return false;
        }

        if (isFilled(x, y)) {
            return true;
        }

        if (isFilled(x - 1, y)) {
            return true;
        }

        return false;
    }

    public boolean isFilled(int x, int y) {
        if (!isInside(x, y)) {
            return false;
        }

        return visited.isSet(x, y);
    }

    /**
     * Treats the two cells as neighbours: equal x means a vertical step, any other pair is handled
     * as a horizontal step.
     */
    public boolean canMove(int x1, int y1, int x2, int y2) {
        if (!isInside(x2, y2)) { // Bounds checks
            return false;
        }

        if (!isInside(x1, y1)) {
            return false;
        }

        if (x1 == x2) { // Vertical movement
            if (y1 < y2) {
                // Moving down from (3, 4) to (3, 5) crosses horizontal edge (3, 5), the top of the
                // lower cell; moving up from (3, 5) checks that same index via y1.
                if (horizontalWalls.isSet(x1, y2)) {
                    return false;
                }
            } else if (horizontalWalls.isSet(x1, y1)) {
                return false;
            }
        } else { // Horizontal movement
            if (x1 < x2) {
                if (verticalWalls.isSet(x2, y1)) {
                    return false;
                }
            } else if (verticalWalls.isSet(x1, y1)) {
                return false;
            }
        }

        return true;
    }

    public int getWidth() {
        return width;
    }

    public  int getHeight() {
        return height;
    }

    public int getAgentX() {
        return agentX;
    }

    public int getAgentY() {
        return agentY;
    }

    public int getTargetX() {
        return targetX;
    }

    public int getTargetY() {
        return targetY;
    }

    public int getCurrentScore() {
        return currentScore;
    }

    public int getBestScore() {
        return bestScore;
    }

    public int getLevel() {
        return level;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getMoves() {
        return moves;
    }

    /**
     * Example: level 0 gives 10,000,000 ms, level 1 gives 10,000 ms, level 3 halves twice to 2500
     * ms.
     */
    public void setLevel(int level) {
        this.level = level;

        timerDelay = 10000;
        if (this.level == 0) {
            timerDelay *= 1000;
        }

        // Halve the delay for every level above the first
        for (int levelIndex = 2; levelIndex <= this.level; levelIndex++) {
            timerDelay >>= 1;
        }

        // Level 3 gives 12 - 1 = 11; integer division lowers density by one every two levels.
        density = 12 - this.level / 2;
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    /**
     * Never goes above maxLevel; decreaseLevel likewise never goes below 0.
     */
    public void increaseLevel() {
        if (this.level >= maxLevel) {
            return;
        }

        this.setLevel(this.level + 1);
    }

    public void decreaseLevel() {
        if (this.level < 1) {
            return;
        }

        this.setLevel(this.level - 1);
    }

    /**
     * Example: 120 moves at level 2 gives 50 - 12 = 38, so 238. From 510 moves on, the move part
     * is floored at 0.
     */
    public int computeScore() {
        int score = 50 - this.moves / 10;
        if (score < 0) {
            score = 0;
        }

        return (100 * this.level + score);
    }

    /**
     * Returns a value in 0..bound - 1: a raw -7 with bound 4 gives -7 % 4 = -3, returned as 3.
     */
    public int nextRandom(int bound) {
        int value = random.nextInt() % bound;
        if (value < 0) {
            return -value;
        }

        return value;
    }

    /**
     * Together with nextDirY this maps up to down, down to left, left to right and right to up.
     * Four steps from any start therefore give each direction once.
     */
    public int nextDirX(int dx, int dy) {
        if (dx == -1) {
            return 1;
        }

        if (dx == 1) {
            return 0;
        }

        if (dy == -1) {
            return 0;
        }

        return -1;
    }

    public int nextDirY(int dx, int dy) {
        if (dx == -1) {
            return 0;
        }

        if (dx == 1) {
            return -1;
        }

        if (dy == -1) {
            return 1;
        }

        return 0;
    }

    /**
     * Picks a random first direction and rotates through the cycle; for example, startDir 0 yields
     * (0,-1), (0,1), (-1,0), (1,0).
     */
    public void initDirections() {
        int startDir = nextRandom(4);

        if (startDir < 2) {
            dirX[0] = 0;
            dirY[0] = startDir == 0 ? -1 : 1;
        } else {
            dirY[0] = 0;
            dirX[0] = startDir == 2 ? -1 : 1;
        }

        for (int turnIndex = 0; turnIndex < 3; turnIndex++) {
            dirX[turnIndex + 1] = nextDirX(dirX[turnIndex], dirY[turnIndex]);
            dirY[turnIndex + 1] = nextDirY(dirX[turnIndex], dirY[turnIndex]);
        }
    }

    /**
     * Opens the same edge index that canMove checks for this pair of cells.
     */
    private void markPassage(int x1, int y1, int x2, int y2) {
        if (x1 == x2) {
            if (y1 < y2) {
                horizontalWalls.set(x1, y2, false);
            } else {
                horizontalWalls.set(x1, y1, false);
            }
        } else if (x1 < x2) {
            verticalWalls.set(x2, y1, false);
        } else {
            verticalWalls.set(x1, y1, false);
        }
    }

    /**
     * Lowers a wall's value instead of opening it; moves with either cell off the board are
     * ignored.
     */
    private void clearPassage(int x1, int y1, int x2, int y2) {
        if (!isInside(x1, y1)) {
            return;
        }

        if (!isInside(x2, y2)) {
            return;
        }

        if (x1 == x2) {
            if (y1 < y2) {
                horizontalWalls.decrement(x1, y2);
            } else {
                horizontalWalls.decrement(x1, y1);
            }
        } else if (x1 < x2) {
            verticalWalls.decrement(x2, y1);
        } else {
            verticalWalls.decrement(x1, y1);
        }
    }

    /**
     * Random walk: each step steps into the first in-bounds, unvisited neighbour in dirX/dirY
     * order, opens the wall between the two cells and counts one cell off. It returns the cells
     * still to carve, either 0 or the count left when the walk is stuck.
     */
    private int carveMaze(int x, int y, int count) {
        int remaining = count;
        int curX = x, curY = y;
        int nextX = curX, nextY = curY;
        boolean carved;

        for (;;) { // Main loop: Halts at remaining == 0 or no available paths
            if (remaining <= 0) {
                return remaining;
            }

            carved = false;
            // Re-rotating before every step makes the walk turn randomly, though only among the
            // four rotations of one fixed order.
            initDirections();

            for (int dir = 0; dir < 4; dir++) { // Try each of the four directions until one can be carved
                nextX = curX + dirX[dir];
                nextY = curY + dirY[dir];

                if (!this.isInside(nextX, nextY)) { // New location is out of bounds
                    continue;
                }

                if (visited.isSet(nextX, nextY)) { // New location has already been visited
                    continue;
                }

                visited.set(nextX, nextY, true); // Mark the new location as visited
                markPassage(curX, curY, nextX, nextY);
                curX = nextX;
                curY = nextY;

                remaining--;
                carved = true;
                break;
            }

            if (!carved) {
                return remaining;
            }
        }
    }

    /**
     * cellCount starts at all cells minus the already-visited start. The player begins at the
     * bottom-left cell and the agent at the start.
     */
    public void generateLevel() {
        int cellCount = width * height - 1;
        int nextX, nextY;

        targetX = 0;
        targetY = height - 1;

        agentX = startX;
        agentY = startY;

        horizontalWalls.fillWith(density);
        verticalWalls.fillWith(density);
        // startX + 1 equals width here, so this opens the right border beside the start cell.
        verticalWalls.set(startX + 1, startY, false);

        visited.fillAll(false);
        visited.set(startX, startY, true);

        cellCount = carveMaze(startX, startY, cellCount);
        // Restarts walks from random carved cells; unvisited picks are skipped, until at most 10
        // cells remain.
        while (cellCount > 10) {
            nextX = nextRandom(width); // New candidate cell
            nextY = nextRandom(height);

            if (visited.isSet(nextX, nextY)) {
                cellCount = carveMaze(nextX, nextY, cellCount);
            }
        }

        // A full sweep restarts a walk from every carved cell to reach the last few; carveMaze
        // returns at once when the count is 0.
        for (nextX = 0; nextX < width; nextX++) {
            for (nextY = 0; nextY < height; nextY++) {
                if (visited.isSet(nextX, nextY)) {
                    cellCount = carveMaze(nextX, nextY, cellCount);
                }
            }
        }

        // Reuses visited as the trail map: only the start and the player's first cell begin
        // filled.
        visited.fillAll(false);
        visited.set(startX, startY, true);
        visited.set(targetX, targetY, true);
    }

    /**
     * Unlocks and switches to the next level only after a win at the highest unlocked level.
     */
    public void advanceLevel() {
        if (pendingLevelUp) {
            maxLevel++;

            setLevel(level + 1);

            pendingLevelUp = false;
        }
    }

    /**
     * A catch stops the timer and scores 0. A win stops it, scores computeScore, updates bestScore
     * and may queue a level-up.
     */
    public void onLevelEnd() {
        if (isAgentAtTarget()) {
            cancelTimer();
            currentScore = 0;
            notifyUpdated();
        } else if (isStartAtTarget()) {
            cancelTimer();
            currentScore = computeScore();

            if (currentScore > bestScore) {
                bestScore = currentScore;
            }

            if (level == maxLevel) {
                pendingLevelUp = true;
            }
            notifyUpdated();
        }
    }

    /**
     * OutOfMemoryError is swallowed, so a failed step leaves the board as it was.
     */
    public void tick() {
        try {
            if (System.currentTimeMillis() - lastTickTime < timerDelay) { // Not enough time has passed since the last move
                return;
            }

            moveAgent();
        } catch (OutOfMemoryError ignored) {
        }
    }

    /**
     * step is 0..99 and picks the axis: the X axis is taken on 80 of 100 values when the gap in X
     * is larger; otherwise the Y axis.
     */
    public void moveAgent() {
        int dx = targetX - agentX;
        int dy = targetY - agentY;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        int step = nextRandom(100);
        int moveX = 0, moveY = 0;

        if (absDx > absDy && step < 80) { // Prefer X axis movement
            moveY = 0;

            moveX = dx > 0 ? 1 : -1;
            // Steps away from the player on 5 of the 80 X-axis values.
            if (step < 5) {
                moveX = -moveX;
            }
        } else { // Prefer Y axis movement
            moveX = 0;

            // With dy == 0 this steps up. Example: agent (6,0), player (0,8): absDx 6 is not above
            // absDy 8, so moveY is 1 unless step >= 95 reverses it.
            moveY = dy > 0 ? 1 : -1;
            if (step >= 95) {
                moveY = -moveY;
            }
        }

        int newX = agentX + moveX;
        int newY = agentY + moveY;
        // A blocked step first wears down the wall, and the step is retried; it succeeds only once
        // canMove sees no wall.
        if (!canMove(agentX, agentY, newX, newY)) {
            clearPassage(agentX, agentY, newX, newY);
        }

        if (canMove(agentX, agentY, newX, newY)) {
            int oldX = this.agentX;
            int oldY = this.agentY;

            // Returns before lastTickTime and onLevelEnd when the round has already ended.
            if (isFinished()) {
                return;
            }

            agentX = newX;
            agentY = newY;
            notifyCellChanged(oldX, oldY);
            notifyCellChanged(newX, newY);
        }

        // Updated even when the step failed, so the agent waits a full delay before its next try.
        lastTickTime = System.currentTimeMillis();
        onLevelEnd();
    }

    /**
     * Moves the player by (dx, dy), leaving a trail in visited; the agent then gets a step too, so
     * it moves both on input and on timer ticks.
     */
    public void movePlayer(int dx, int dy) {
        int newX, newY;
        int oldX, oldY;

        if (isFinished()) {
            return;
        }

        newX = targetX + dx;
        newY = targetY + dy;

        if (canMove(targetX, targetY, newX, newY)) {
            // Moves are dropped whenever isDateInvalid reports dayOffset outside MIN_DAY..MAX_DAY.
            if (!isDateInvalid()) {
                oldX = targetX;
                oldY = targetY;

                if (isFinished()) {
                    return;
                }

                targetX = newX;
                targetY = newY;
                visited.set(newX, newY, true);
                notifyCellChanged(oldX, oldY);
                notifyCellChanged(newX, newY);
                onLevelEnd();
            }
        }

        // Counts blocked attempts too, which lowers computeScore.
        moves++;

        if (!isFinished()) {
            moveAgent();
        }
    }

    public void setListener(BoardListener listener) {
        this.listener = listener;
    }

    /**
     * Both notify methods call the listener directly, so setListener must run before the first
     * move or level end.
     */
    public void notifyUpdated() {
        listener.onBoardUpdated(this);
    }

    public void notifyCellChanged(int x, int y) {
        listener.onCellChanged(this, x, y);
    }
}
