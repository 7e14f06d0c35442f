/*
 * Draws a maze-like board from a GameBoard onto a MIDP Canvas and turns key and pointer input into
 * one-step player moves. layout fits a grid of thin strips (cellWidth by cellHeight), which form
 * walls and corner posts, around wider gaps, which form rooms. It stores these sizes in static
 * fields that paint, pointerPressed and repaintCell all read, so layout must run first; until then
 * the steps are zero. paint redraws either the whole board or, for a clip no larger than the one
 * repaintCell requests, a single room. Several branches also depend on MenuController.paused,
 * which is read at the start of each call.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapCanvas extends Canvas {

	private static final boolean unusedFlag = false;

	private static final int colorWhite = 0xFFFFFF;
	private static final int colorBlack = 0x000000;
	private static final int colorBlackAlt = 0x000000;
	private static final int colorWhiteAlt = 0xFFFFFF;
	private static final int colorRed = 0xFF0000;
	private static final int colorGreen = 0x00FF00;
	private static final int colorRedAlt = 0xFF0000;

	private static int colorGray = 0xAAAAAA;

	/**
	 * Thickness of a wall strip or corner post; layout makes both equal to the smaller fitted
	 * value.
	 */
	private static int cellWidth;
	private static int cellHeight;
	/**
	 * Inner size of a room; layout keeps the larger one within one or two pixels of the smaller.
	 */
	private static int gapX;
	private static int gapY;
	private static int centerX;
	private static int centerY;

	private static int imageOffsetX = 0;
	private static int imageOffsetY = 0;

	private static Image playerImage = null;
	private static Image monsterImage = null;
	private static Image spareImageA = null;
	private static Image spareImageB = null;
	private static Image spareImageC = null;

	/**
	 * Room counts copied from the GameBoard in layout; walls lie on columns + 1 and rows + 1
	 * lines.
	 */
	private int columns;
	private int rows;
	private GameBoard game;
	private MenuController controller;

	public MapCanvas(GameBoard game, MenuController controller) {
		this.game = game;
		this.controller = controller;
	}

	/**
	 * Picks a strip thickness so that count rooms and count + 1 strips fill total, trying rooms
	 * about 4 strips wide, then 8, then 3, and finally 1. Example: 10 rooms in 240 pixels gives
	 * 240 / (11 + 40) = 4, which passes the first test.
	 */
	private int computeCellSize(int count, int total) {
		int gaps = count + 1;
		int cand4 = total / (gaps + 4 * count);
		if (cand4 > 3) return cand4;
		int cand8 = total / (gaps + 8 * count);
		if (cand8 > 2) return cand8;
		int cand3 = total / (gaps + 3 * count);
		if (cand3 > 1) return cand3;
		return 1;
	}

	/**
	 * Room size is the space left after count + 1 strips, shared among count rooms; a count of
	 * zero makes this division throw ArithmeticException. Example: (240 - 11 * 4) / 10 = 19.
	 */
	private int computeGapSize(int count, int total, int cell) {
		return (total - (count + 1) * cell) / count;
	}

	/**
	 * Caps size at count + 2 when count is 10 or more, or at count + 1 otherwise, and keeps size
	 * if it is already that close; count 19 and size 30 gives 21, while size 20 stays 20.
	 */
	private int adjustCount(int count, int size) {
		int diff = size - count;
		if (count >= 10) {
			if (diff < 3) return size;
			return count + 2;
		} else {
			if (diff < 2) return size;
			return count + 1;
		}
	}

	public void layout() throws OutOfMemoryError {
		boolean flag = MenuController.paused;
		try {
			// An image whose load throws IOException keeps its previous value.
			playerImage = Image.createImage("/pl.png");
			monsterImage = Image.createImage("/mo.png");
		} catch (IOException unusedE) {
		}

		int width = getWidth();
		int height = getHeight() - 8;
		columns = game.getWidth();
		rows = game.getHeight();

		cellWidth = computeCellSize(columns, width);
		cellHeight = computeCellSize(rows, height);

		// Both strip sizes end as the smaller one; the paused branch reassigns an equal value.
		if (cellWidth < cellHeight) {
			cellHeight = cellWidth;
			if (flag) cellWidth = cellHeight;
		} else {
			cellWidth = cellHeight;
		}

		gapX = computeGapSize(columns, width, cellWidth);
		gapY = computeGapSize(rows, height, cellHeight);

		// Only the larger room size shrinks, so rooms become nearly square; the paused branch
		// passes the larger value as count, which returns the smaller one unchanged.
		if (gapX < gapY) {
			gapY = adjustCount(gapX, gapY);
			if (flag) gapX = adjustCount(gapY, gapX);
		} else {
			gapX = adjustCount(gapY, gapX);
		}

		int imgW = playerImage.getWidth();
		int imgH = playerImage.getHeight();

		// images that do not fit into a cell are dropped in favour of plain rectangles
		if (gapX < imgW - 1 || gapY < imgH - 1) {
			playerImage = null;
			monsterImage = null;
			if (flag) {
				imageOffsetX = (gapX - imgW) / 2;
				imageOffsetY = (gapY - imgH) / 2;
			}
		} else {
			// Example: a 19-pixel gap and a 15-pixel image give an offset of 2; a gap one pixel
			// short still passes, and (-1) / 2 gives 0.
			imageOffsetX = (gapX - imgW) / 2;
			imageOffsetY = (gapY - imgH) / 2;
		}

		// Half of the board size, equal to half of paint's boardW and boardH; the end message is
		// centred here.
		centerX = (columns * gapX + (columns + 1) * cellWidth) / 2;
		centerY = (rows * gapY + (rows + 1) * cellHeight) / 2;

		// With GameBoard.debugMode set, each layout call flips MenuController.paused.
		if (GameBoard.debugMode) MenuController.paused = !flag;
	}

	/**
	 * The shaft is cut off at the screen's right edge; the two head strokes run back diagonally by
	 * head pixels.
	 */
	private void drawArrow(Graphics g, int x, int y, int len, int head) {
		int endX = x + len;
		if (endX > getWidth() - 1) endX = getWidth() - 1;
		g.drawLine(x, y, endX, y);
		g.drawLine(endX, y, endX - head, y + head);
		g.drawLine(endX, y, endX - head, y - head);
	}

	private void drawText(Graphics g, String s, int x, int y, int align) {
		g.drawString(s, x, y, align);
	}

	/**
	 * Draws the text in white at every offset from -2 to +3 on both axes, 36 times, to form a
	 * halo, then draws it in red at the exact point.
	 */
	private void drawOutlinedText(Graphics g, String text, int x, int y, int align) {
		g.setColor(colorWhite);
		int xi = x - 2;
		int yi;
		while (xi < x + 4) {
			yi = y - 2;
			for (;;) {
				drawText(g, text, xi, yi, align);
				yi++;
				if (!(yi < y + 4)) break;
			}
			xi++;
		}
		g.setColor(colorRed);
		drawText(g, text, x, y, align);
	}

	private void fillCell(Graphics g, int x, int y) {
		g.fillRect(x, y, cellWidth, cellHeight);
	}

	/**
	 * Fills the four corner posts of room (col, row), which sit on lattice points col or col + 1
	 * across and row or row + 1 down.
	 */
	private void drawCellQuad(Graphics g, int col, int row) {
		int stepX = cellWidth + gapX;
		int stepY = cellHeight + gapY;
		int y = stepY * row;
		int x = stepX * col;
		fillCell(g, x, y);
		fillCell(g, x + stepX, y);
		fillCell(g, x, y + stepY);
		fillCell(g, x + stepX, y + stepY);
	}

	/**
	 * The post at lattice point (col, row) touches the rooms up-left, up, left and (col, row); it
	 * is filled if any of them is filled.
	 */
	private void fillCellIfVisible(Graphics g, int col, int row, int x, int y) {
		if (game.isFilled(col - 1, row - 1) || game.isFilled(col, row - 1)
				|| game.isFilled(col - 1, row) || game.isFilled(col, row)) {
			g.fillRect(x, y, cellWidth, cellHeight);
		}
	}

	private void drawCellBorders(Graphics g, int col, int row) {
		int stepX = cellWidth + gapX;
		int stepY = cellHeight + gapY;
		int y = stepY * row;
		int x = stepX * col;
		fillCellIfVisible(g, col, row, x, y);
		fillCellIfVisible(g, col + 1, row, x + stepX, y);
		fillCellIfVisible(g, col, row + 1, x, y + stepY);
		fillCellIfVisible(g, col + 1, row + 1, x + stepX, y + stepY);
	}

	/**
	 * The bar spans from this line's post through the next one down, stepY + cellHeight tall, so
	 * both ends of the edge are covered.
	 */
	private void drawVerticalWall(Graphics g, int col, int row) {
		if (game.isVerticalEdgeBlocked(col, row)) {
			int stepX = cellWidth + gapX;
			int stepY = cellHeight + gapY;
			g.fillRect(stepX * col, stepY * row, cellWidth, stepY + cellHeight);
		}
	}

	private void drawHorizontalWall(Graphics g, int col, int row) {
		if (game.isHorizontalEdgeBlocked(col, row)) {
			int stepX = cellWidth + gapX;
			int stepY = cellHeight + gapY;
			g.fillRect(stepX * col, stepY * row, stepX + cellWidth, cellHeight);
		}
	}

	public void paint(Graphics g) {
		boolean flag = MenuController.paused;
		try {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();

			int stepX = cellWidth + gapX;
			int stepY = cellHeight + gapY;
			int boardW = columns * stepX + cellWidth;
			int boardH = rows * stepY + cellHeight;

			// a clip larger than a single cell means the whole board is redrawn
			boolean fullRedraw = !(clipW <= stepX + cellWidth && clipH <= stepY + cellHeight);

			if (fullRedraw) {
				g.setColor(colorWhite);
				g.fillRect(clipX, clipY, clipW, clipH);
				g.setColor(colorGray);
				g.fillRect(0, 0, boardW, boardH);

				g.setColor(colorWhite);
				int y = 0;
				for (;;) {
					if (y < rows) {
						int x = 0;
						while (true) {
							if (x < columns) {
								if (game.isFilled(x, y)) {
									// Each filled room is painted white along with its surrounding
									// strips; unfilled rooms stay gray, and the walls are then
									// drawn black on top.
									g.fillRect(stepX * x, y * stepY, gapX + 2 * cellWidth, gapY + 2 * cellHeight);
								}
								x++;
							} else {
								break;
							}
						}
						y++;
					} else {
						break;
					}
				}

				// Walls come before posts: vertical edges cover columns + 1 lines across rows
				// rooms, and horizontal edges cover rows + 1 lines across columns rooms.
				g.setColor(colorBlack);
				y = 0;
				for (;;) {
					if (y < rows) {
						int x = 0;
						while (true) {
							if (x < columns + 1) {
								drawVerticalWall(g, x, y);
								x++;
							} else {
								break;
							}
						}
						y++;
					} else {
						break;
					}
				}

				y = 0;
				for (;;) {
					if (y < rows + 1) {
						int x = 0;
						while (true) {
							if (x < columns) {
								drawHorizontalWall(g, x, y);
								x++;
							} else {
								break;
							}
						}
						y++;
					} else {
						break;
					}
				}

				y = 0;
				for (;;) {
					if (y < rows) {
						int x = 0;
						while (true) {
							if (x < columns) {
								if (game.isFilled(x, y)) {
									drawCellQuad(g, x, y);
								}
								x++;
							} else {
								break;
							}
						}
						y++;
					} else {
						break;
					}
				}
			} else {
				// A clip from repaintCell starts at the room's top-left post, so dividing by the
				// step gives back that room.
				int col = clipX / stepX;
				int row = clipY / stepY;
				boolean filled = game.isFilled(col, row);

				if (filled) {
					g.setColor(colorWhite);
					g.fillRect(clipX, clipY, clipW, clipH);
					if (flag) {
						g.setColor(colorGray);
						g.fillRect(clipX + cellWidth, clipY, clipW - cellWidth, clipH);
						g.fillRect(clipX, clipY + cellHeight, clipW, clipH - cellHeight);
					}
				} else {
					// Gray covers the clip except its left and top strips; while paused, a filled
					// room gets the same gray over its white.
					g.setColor(colorGray);
					g.fillRect(clipX + cellWidth, clipY, clipW - cellWidth, clipH);
					g.fillRect(clipX, clipY + cellHeight, clipW, clipH - cellHeight);
				}

				g.setColor(colorBlack);
				drawVerticalWall(g, col, row);
				drawVerticalWall(g, col + 1, row);
				drawHorizontalWall(g, col, row);
				drawHorizontalWall(g, col, row + 1);

				// A filled room gets all four posts; an unfilled room gets only the posts that
				// touch a filled neighbour.
				if (filled) {
					drawCellQuad(g, col, row);
					if (flag) drawCellBorders(g, col, row);
				} else {
					drawCellBorders(g, col, row);
				}
			}

			g.setColor(colorBlack);
			// Two one-pixel arrows stacked on each other make a two-pixel arrow, starting one
			// pixel inside the top row's last room.
			drawArrow(g, boardW - stepX + 1, stepY / 2, 8, 2);
			drawArrow(g, boardW - stepX + 1, stepY / 2 + 1, 8, 2);

			g.setColor(colorGreen);
			// The image is anchored bottom-left, offset inward from the room's left and bottom
			// edges; without an image, a rectangle inset by one pixel fills the gap.
			if (playerImage != null) {
				g.drawImage(playerImage, stepX * game.getTargetX() + cellWidth + imageOffsetX,
						stepY * game.getTargetY() + stepY - imageOffsetY, Graphics.LEFT | Graphics.BOTTOM);
				if (flag) {
					g.fillRect(stepX * game.getTargetX() + cellWidth + 1,
							stepY * game.getTargetY() + cellHeight + 1,
							gapX - 2, gapY - 2);
				}
			} else {
				g.fillRect(stepX * game.getTargetX() + cellWidth + 1,
						stepY * game.getTargetY() + cellHeight + 1,
						gapX - 2, gapY - 2);
			}

			g.setColor(colorRed);
			if (monsterImage != null) {
				g.drawImage(monsterImage, stepX * game.getAgentX() + cellWidth + imageOffsetX,
						stepY * game.getAgentY() + stepY - imageOffsetY, Graphics.LEFT | Graphics.BOTTOM);
				if (flag) {
					g.fillRect(stepX * game.getAgentX() + cellWidth + 1,
							stepY * game.getAgentY() + cellHeight + 1,
							gapX - 2, gapY - 2);
				}
			} else {
				g.fillRect(stepX * game.getAgentX() + cellWidth + 1,
						stepY * game.getAgentY() + cellHeight + 1,
						gapX - 2, gapY - 2);
			}

			// Start-at-target takes priority over agent-at-target, which takes priority over an
			// invalid date; while paused, later loads overwrite the message and leave TEXT_16. It
			// is drawn last so it sits above the board.
			if (game.isStartAtTarget() || game.isAgentAtTarget() || game.isDateInvalid()) {
				if (game.isStartAtTarget()) {
					controller.resetAndLoadText(MenuController.TEXT_0);
					if (flag) {
						if (game.isAgentAtTarget()) {
							controller.resetAndLoadText(MenuController.TEXT_1);
						}
						controller.resetAndLoadText(MenuController.TEXT_16);
					}
				} else if (game.isAgentAtTarget()) {
					controller.resetAndLoadText(MenuController.TEXT_1);
					if (flag) controller.resetAndLoadText(MenuController.TEXT_16);
				} else {
					controller.resetAndLoadText(MenuController.TEXT_16);
				}
				drawOutlinedText(g, controller.getText(), centerX, centerY, Graphics.BASELINE | Graphics.HCENTER);
			}
		} catch (OutOfMemoryError unusedE) {
			controller.showError();
		}
	}

	protected void keyPressed(int keyCode) {
		boolean flag = MenuController.paused;
		try {
			// The actions are distinct, so each press produces at most one move.
			int action = getGameAction(keyCode);
			if (action == Canvas.UP) {
				game.movePlayer(0, -1);
				if (!flag) return;
			}
			if (action == Canvas.DOWN) {
				game.movePlayer(0, 1);
				if (!flag) return;
			}
			if (action == Canvas.LEFT) {
				game.movePlayer(-1, 0);
				if (!flag) return;
			}
			if (action == Canvas.RIGHT) {
				game.movePlayer(1, 0);
			}
		} catch (OutOfMemoryError unusedE) {
			controller.showError();
		}
	}

	protected void keyReleased(int keyCode) {
	}

	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/**
	 * The tap's room includes the strips to its left and above it. The player moves one step
	 * toward the tap only when the tap shares the target's column or row. Example: target (3, 5)
	 * and a tap in room (3, 1) moves by (0, -1).
	 */
	protected void pointerPressed(int x, int y) {
		int col = x / (cellWidth + gapX);
		int row = y / (cellHeight + gapY);
		int tx = game.getTargetX();
		int ty = game.getTargetY();
		if (col == tx) {
			if (row < ty) game.movePlayer(0, -1);
			if (row <= ty) return;
			game.movePlayer(0, 1);
			if (!MenuController.paused) return;
		}
		if (row == ty) {
			if (col < tx) game.movePlayer(-1, 0);
			if (col > tx) game.movePlayer(1, 0);
		}
	}

	protected void pointerReleased(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	/**
	 * Requests exactly the area paint treats as one room, then serviceRepaints paints it before
	 * returning; if the platform merges this area with other pending ones, the larger clip takes
	 * the full-redraw path.
	 */
	public void repaintCell(int col, int row) {
		int stepX = cellWidth + gapX;
		int stepY = cellHeight + gapY;
		repaint(col * stepX, row * stepY, stepX + cellWidth, stepY + cellHeight);
		serviceRepaints();
	}
}
