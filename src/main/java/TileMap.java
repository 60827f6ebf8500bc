/*
 * Keeps a rows-by-cols grid of isometric tiles read from a stream and draws it two ways. In the
 * full-size view, renderCacheAround caches the ground layer in buffer and paintObjects walks each
 * diagonal back to front, adding upper layers and the units, doors and objects from Game's tables.
 * In map mode, renderCache draws coloured half-scale diamonds into the same buffer and paint
 * overlays unit markers, the view rectangle and the selection. setView and centerScroll keep view
 * and map window in step; cacheBusy and cacheDirty defer overlapping renders. Wall segments and
 * pixel-to-cell picking are derived from the same grid.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	//tile colors
	public static final int[] tileColors =
	{
		0xB000,
		0xB000,
		0x809080,
		0x909020,
		0x606060,
		0xB0B0B0,
		0xB0B0B0,
		0xC0C0C0,
		0xA0A0A0,
		0xB0B040,
		0xB0B040,
		0x2020C0,
		0x2020C0,
		0x2020C0,
		0xFF00FF,
		0x900090
	};
	/**
	 * Off-screen image the size of the view, holding the half-scale map after renderCache or the
	 * full-size ground layer after renderCacheAround.
	 */
	private Image buffer = null;
	/**
	 * Indexed [row][col]; the public accessors below take x as the column and y as the row.
	 */
	private Tile[][] tiles = null;
	public int cols = -1, rows = -1;
	/**
	 * viewX/viewY is the view's top-left in full-size map pixels; applyOffset translates by origin
	 * minus view so those pixels land on screen.
	 */
	public int originX, originY;
	public int pixelWidth, pixelHeight;
	public int viewX, viewY;
	public int viewWidth, viewHeight;
	private int visibleCols, visibleRows;
	/**
	 * Top-left of the window onto the half-scale map, which measures half of pixelWidth by
	 * pixelHeight, the limits kept in maxScrollX and maxScrollY.
	 */
	private int scrollX, scrollY;
	private int maxScrollX, maxScrollY;
	public int selCol = 0, selRow = 0;
	/**
	 * Static and reset by every load to rows * 8, the x of the map's top corner in full-size
	 * pixels; isPointVisible adds it to toScreen output.
	 */
	public static int baseShift = -1;
	public int bgColor = 0x404040;
  //additional debug info
  public int drawQuotient = 0, drawRemainder = 0;
  /**
   * Unit kinds drawn per cell in paintObjects, in this order.
   */
  private static final byte[] layerTypes = { 4, 1, 2 };
	//scroll cache
  private boolean cacheBusy = false;
  private boolean cacheDirty = false;
	//vertical scroll related
	private byte scrollDir = -1;
	private int scrollTarget = -1;
	private long nextScrollTick = -1;
	public boolean scrollDone = false;
  private byte[][] cornerTable =
  {
    { 0, 0, 0, 0, 0, 0, 0, 2, 2, 1, 1, 1, 1, 1, 1, 1 },
    { 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1 },
    { 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1 },
    { 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1 },
    { 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4 },
    { 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4 },
    { 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4 },
    { 3, 3, 3, 3, 3, 3, 3, 2, 2, 4, 4, 4, 4, 4, 4, 4 }
  };
  private static Random random = new Random();
  /**
   * Each entry is {x1, y1, x2, y2} in 8-units-per-cell coordinates with x1 <= x2, appended one at
   * a time by addWall.
   */
  public short[][] wallLines = null;

	/**
	 * The buffer is sized to the view here once; later viewHeight changes in tickScroll keep the
	 * same image.
	 */
	public TileMap(int viewWidth, int viewHeight)
	{
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		buffer = Image.createImage(viewWidth, viewHeight);
	}

	/**
	 * Each diagonal adds 8 pixels of width and 4 of height, so a 10-column, 6-row map is 128 by 64
	 * pixels and its half-scale map 64 by 32. A read error skips these sizes but the lines after
	 * the try still run.
	 */
	public final void load(DataInputStream d)
	{
		try
		{
			loadTiles(d);
			pixelWidth = (cols + rows) * 8;
			pixelHeight = (cols + rows) * 4;
			maxScrollX = (rows + cols) * 8 / 2;
			maxScrollY = (rows + cols) * 4 / 2;
		}
		catch(IOException e){ System.out.println("chyba pri nacitani mapy!"); }
		// Tile steps that fit the view plus one for a partly shown edge; a 176-pixel width gives
		// 23.
		visibleCols = viewWidth / 8 + 1;
		visibleRows = viewHeight / 4 + 1;
    baseShift = rows * 8;
	}
	//returns true if the view moved
	public final boolean setView(int x, int y)
	{
		int beforeY = viewY;
		int beforeX = viewX;
		boolean scrolled = false;
		viewX = x;
		viewY = y;
		// Clamps against the right and bottom map edges; viewX 500 on a 600-wide map with a 176
		// view becomes 424.
		if(viewX + viewWidth > pixelWidth) viewX = pixelWidth - viewWidth;
		if(viewY + viewHeight > pixelHeight) viewY = pixelHeight - viewHeight;
		if(beforeX != viewX || beforeY != viewY)
    {
      // A move re-renders the buffer: in map mode through centerScroll, which redraws only if the
      // map window must shift, otherwise as the ground under the new view.
      if(Game.instance.mapMode) centerScroll(false);
      else renderCacheAround();
      scrolled = true;
    }
		return(scrolled);
	}

	/**
	 * Keeps the half-size view rectangle at (viewX/2, viewY/2) inside the map window. If it passes
	 * the right or bottom edge, the window jumps to start at the rectangle, clamped to maxScroll;
	 * if it passes the left or top edge, the window moves so the rectangle ends at its far edge,
	 * clamped to 0. With viewWidth 176, scrollX 0 and viewX 200: 100 + 88 > 176, so scrollX
	 * becomes 100. layer first subtracts a quarter view (44) so a jump centres the rectangle
	 * instead.
	 */
	public final void centerScroll(boolean layer)
	{
		int centeredX = viewX / 2;
		int centeredY = viewY / 2;
		int rx = scrollX;
		int ry = scrollY;
		if(layer)
		{
			centeredX -= (viewWidth - viewWidth / 2) / 2;
			centeredY -= (viewHeight - viewHeight / 2) / 2;
		}
		if(centeredX + (viewWidth / 2) > scrollX + viewWidth)
		{
			rx = centeredX;
			if(centeredX + viewWidth > maxScrollX) rx = maxScrollX - viewWidth;
		}
		if(centeredX < scrollX)
		{
			rx = centeredX - viewWidth + viewWidth / 2;
			if(rx < 0) rx = 0;
		}
		if(centeredY + (viewHeight / 2) > scrollY + viewHeight)
		{
			ry = centeredY;
			if(centeredY + viewHeight > maxScrollY) ry = maxScrollY - viewHeight;
		}
		if(centeredY < scrollY)
		{
			ry = centeredY - viewHeight + viewHeight / 2;
			if(ry < 0) ry = 0;
		}
		if(scrollX != rx || scrollY != ry)
		{
			scrollX = rx;
			scrollY = ry;
			renderCache();
		}
	}

	/**
	 * restoreOffset must follow with unchanged origin and view values, since it subtracts the same
	 * amount.
	 */
	public final void applyOffset(Graphics g)
	{
		g.translate(originX - viewX, originY - viewY);
	}

	public final void restoreOffset(Graphics g)
	{
		g.translate(-1 * (originX - viewX), -1 * (originY - viewY));
		// Also resets the clip to the whole screen, which paintObjects and setClipRect narrow.
		g.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
	}

	/**
	 * Draws the half-scale map in map-window coordinates: each cell is an 8 by 4 diamond at x =
	 * (rows + 2b - a - 1) * 4, y = a * 2, half its full-size place. Only runs while isDrawable; a
	 * status line of font height + 1 is kept clear at the top, and 30 pixels at the bottom in
	 * action mode.
	 */
	public final void renderCache()
	{
		if(Game.instance.isDrawable && !cacheBusy)
		{
      cacheBusy = true;
      Graphics tmp = buffer.getGraphics();
      int infoHeight = Game.instance.statusVisible ? tmp.getFont().getHeight() + 1 : 0;
      int debugHeight = Game.instance.inActionMode ? 30 : 0;
      tmp.setClip(0, 0, viewWidth, viewHeight);
      tmp.setColor(0);
      tmp.fillRect(0, 0, viewWidth, viewHeight);
      // Shifts drawing into map-window space below the status line; the translate after the loop
      // undoes exactly this.
      tmp.translate(-scrollX, -scrollY + infoHeight);
      tmp.setClip(scrollX, scrollY, viewWidth, viewHeight - infoHeight - debugHeight);
      // Diagonal a = row + col runs back to front and b is the column, bounded so row a - b stays
      // on the map; with rows 3, cols 2 and a = 3, b runs from 1 to 1.
      for(int a = 0; a < rows + cols; a++)
      {
        int st = a < rows ? 0 : a - rows + 1;
        int end = a < cols ? a : cols - 1;
        for(int b = st; b <= end; b++)
        {
          byte[] neighbors = new byte[4];
          if((rows + 2 * b - a + 1) * 4 >= scrollX && (rows + 2 * b - a - 1) * 4 < scrollX + viewWidth && (a + 1) * 2 >= scrollY - infoHeight && (a * 2 < scrollY + viewHeight - infoHeight - debugHeight))
      		{
            //neighbour tile types
            neighbors[0] = a - b - 1 < 0 ? (byte)-1 : tiles[a - b - 1][b].types[0];
            // Order is row above, row below, column left, column right, with -1 off the map;
            // drawTile uses them to colour an empty tile.
            neighbors[1] = a - b + 1 >= rows ? (byte)-1 : tiles[a - b + 1][b].types[0];
            neighbors[2] = b - 1 < 0 ? (byte)-1 : tiles[a - b][b - 1].types[0];
            neighbors[3] = b + 1 >= cols ? (byte)-1 : tiles[a - b][b + 1].types[0];
            tiles[a - b][b].drawTile(tmp, (rows + 2 * b - a - 1) * 4, a * 2, 8, neighbors);
          }
        }
      }
      tmp.translate(scrollX, scrollY - infoHeight);
      tmp.setClip(0, 0, viewWidth, viewHeight);
      cacheBusy = false;
    }
    else if(cacheBusy)
      cacheDirty = true;
	}

	/**
	 * Clears the screen, draws the half-scale map from buffer or, once isDrawable is off, straight
	 * from the tiles with renderCache's loop, then marks units, the view rectangle and the
	 * selection. The translation is undone at the end but the map clip stays set.
	 */
	public final void paint(Graphics g)
	{
		int infoHeight = Game.instance.statusVisible ? g.getFont().getHeight() + 1 : 0;
		int debugHeight = Game.instance.inActionMode ? 30 : 0;
		g.setColor(0x000000);
		g.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
		g.fillRect(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
		g.translate(-scrollX, -scrollY + infoHeight);
		g.setClip(scrollX, scrollY, viewWidth, viewHeight - infoHeight - debugHeight);
		//paint tile cache
		if(Game.instance.isDrawable)
		{
      // Catches up a renderCache that was skipped because another render held cacheBusy.
      if(cacheDirty)
      {
        cacheDirty = false;
        renderCache();
      }
			g.drawImage(buffer, scrollX, scrollY - infoHeight, Graphics.TOP | Graphics.LEFT);
		}
		else  //paint regular way
		{
			for(int a = 0; a < rows + cols; a++)
			{
				int st = a < rows ? 0 : a - rows + 1;
				int end = a < cols ? a : cols - 1;
				for(int b = st; b <= end; b++)
				{
					byte[] neighbors = new byte[4];
          if((rows + 2 * b - a + 1) * 4 >= scrollX && (rows + 2 * b - a - 1) * 4 < scrollX + viewWidth && (a + 1) * 2 >= scrollY - infoHeight && (a * 2 < scrollY + viewHeight - infoHeight - debugHeight))
        		{
            //neighbour tile types
            neighbors[0] = a - b - 1 < 0 ? (byte)-1 : tiles[a - b - 1][b].types[0];
            neighbors[1] = a - b + 1 >= rows ? (byte)-1 : tiles[a - b + 1][b].types[0];
            neighbors[2] = b - 1 < 0 ? (byte)-1 : tiles[a - b][b - 1].types[0];
            neighbors[3] = b + 1 >= cols ? (byte)-1 : tiles[a - b][b + 1].types[0];
            tiles[a - b][b].drawTile(g, (rows + 2 * b - a - 1) * 4, a * 2, 8, neighbors);
          }
				}
			}
		}
		//draw units
		if(Game.instance.unitsByKind[1] != null)
		{
			Unit mo = null;
			for(int a = 0; a < Game.instance.unitsByKind[1].length; a++)
			{
				// The position is divided by 8, scaled by 4 and projected with toScreen; rows * 4
				// moves it to the half-scale map's top corner and -3 shifts the 4-pixel square
				// left.
				int[] coords = toScreen(((Game.instance.unitsByKind[1][a].posX) / 8) * 4, ((Game.instance.unitsByKind[1][a].posY) / 8) * 4);
				mo = Game.instance.unitsByKind[1][a];
				g.setColor(Unit.colors[mo.slot]);
				g.fillRect(rows * 4 + coords[0] - 3, coords[1], 4, 4);
				g.setColor(mo.isAlien ? 0xff0000 : 0x00ff00);
				g.drawRect(rows * 4 + coords[0] - 3, coords[1], 4, 4);
				short[] bounds = mo.cell();
				// Units whose cell() returns bounds also get a target marker there.
				if(bounds != null) Game.drawTargetMarker(g, bounds[0], bounds[1], Unit.colors[mo.slot], true, 8, false);
			}
		}
		//units of layer 2
		if(Game.instance.unitsByKind[2] != null)
		{
      g.setColor(0xff0000);
			for(int a = 0; a < Game.instance.unitsByKind[2].length; a++)
			{
        Unit u = Game.instance.unitsByKind[2][a];
        // Kind 2 units show as plain red squares, only when visible unless specialUnitActive or
        // cheat flag 0 is on.
        if(u.visible || Game.instance.specialUnitActive || Game.cheatFlags[0])
        {
  				int[] coords = toScreen(((u.posX) / 8) * 4, ((u.posY) / 8) * 4);
  				g.fillRect(rows * 4 + coords[0] - 3, coords[1], 4, 4);
        }
			}
		}
		//draw viewport rectangle
		g.setColor(0xffff00);
		// Half-scale outline of the full-size view.
		g.drawRect(viewX / 2, viewY / 2, viewWidth / 2 - 1, viewHeight / 2 - 1);
		if((Game.instance.inActionMode && Game.instance.hasTarget) || Game.instance.inputMode == 1 || Game.instance.inputMode == 3)
		{
			// Grey when cursorBlocked, green over a hoverTarget, yellow otherwise.
			int color = 0xffff00;
			if(Game.instance.cursorBlocked) color = 0xb0b0b0;
			else if(Game.instance.hoverTarget != null) color = 0x00ff00;
			Game.drawTargetMarker(g, selCol, selRow, color, false, 8, false);
		}
    g.translate(scrollX, scrollY - infoHeight);
	}

	//repaints the ground tiles of the current view into the cache
	public final void renderCacheAround()
	{
		// Fills the buffer with 0x404040 and paints only ground images (detail 0) of the cells in
		// paintObjects' diagonal and column window, in view-relative coordinates, so paintObjects
		// can blit it instead of its ground pass. A call while busy is dropped without setting
		// cacheDirty.
		if(Game.instance.isDrawable && !cacheBusy)
		{
			cacheBusy = true;
			Graphics tmp = buffer.getGraphics();
			// adjX x is (adjX - 1) * 8, so left is two steps before the adjX at viewX; viewX 160
			// gives 19, whose 16-pixel tile spans 144 to 159.
			int left = (viewX - 8) / 8;
			left = left < 0 ? 0 : left;
			// Diagonal a starts at y = a * 4, so first is the diagonal just above the view top;
			// last is clamped to the final diagonal.
			int first = (viewY - 4) / 4;
			first = first < 0 ? 0 : first;
			int last = first + visibleRows + 1 > rows + cols - 1 ? rows + cols - 1 : first + visibleRows + 1;
			tmp.setColor(0x404040);
			tmp.fillRect(0, 0, viewWidth, viewHeight);
			tmp.translate(originX - viewX, originY - viewY);
			// Runs 7 diagonals past last, matching paintObjects.
			for(int a = first; a < last + 7 && a < rows + cols; a++)
			{
				int st = a < rows ? 0 : a - rows + 1;
				int end = a < cols ? a : cols - 1;
				for(int b = st; b <= end; b++)
				{
					// adjX = rows + col - row is the cell's horizontal step.
					int adjX = rows + 2 * b - a;
					Tile tile = tiles[a - b][b];
					if(adjX >= left && adjX <= left + visibleCols + 1)
						tile.paintTile(tmp, (adjX - 1) * 8, a * 4, 0);
				}
			}
			tmp.translate(-(originX - viewX), -(originY - viewY));
			tmp.setClip(0, 0, viewWidth, viewHeight);
			cacheBusy = false;
		}
	}

	//draws tiles and objects in depth order
	public final void paintObjects(Graphics g, boolean shaded)
	{
		// Draws the full-size view in map pixels: span 0 is the ground, taken from buffer when
		// isDrawable; span 1 walks the cells back to front and draws each cell's upper layers,
		// then its occupant, layered units, mission target, a door occupant and kind 3 units, so
		// nearer cells cover farther ones.
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		Unit door = null;
		int left = (viewX - 8) / 8;
		left = left < 0 ? 0 : left;
		int first = (viewY - 4) / 4;
		first = first < 0 ? 0 : first;
    drawQuotient = 0;
    drawRemainder = 0;
		// Diagonals up to 7 past last are also visited because paintTile raises each upper layer
		// by 27 pixels, so cells up to 28 pixels below the view can reach into it.
		int last = first + visibleRows + 1 > rows + cols - 1 ? rows + cols - 1: first + visibleRows + 1;
		for(int span = 0; span < 2; span++)
		{
			if(Game.instance.isDrawable && span == 0)
      {
				g.drawImage(buffer, viewX, viewY, Graphics.TOP | Graphics.LEFT);
      }
			else
				for(int a = first; a < (last) + 7 && a < rows + cols; a++)
				{
					int st = a < rows ? 0 : a - rows + 1;
					int end = a < cols ? a : cols - 1;
					for(int b = st; b <= end; b++)
					{
						int adjX = rows + 2 * b - a;
						Tile tile = tiles[a - b][b];
						if(adjX >= left && adjX <= left + visibleCols + 1)
						{
							int painted = tile.paintTile(g, (adjX - 1) * 8, a * 4, span);
              drawRemainder += painted % 50;
              drawQuotient += painted / 50;
							if(span == 1)
							{
								// occupancy is -1 for a free cell, else an array number and an
								// index; 0x0C05 gives array 3, index 5.
								if(Game.instance.occupancy != null && Game.instance.occupancy[a - b][b] != -1)
								{
									//upper 6 bits: object array, lower 10 bits: index
									int objArray = (Game.instance.occupancy[a - b][b] & 0b1111110000000000) >> 10;
									int objIndex = (Game.instance.occupancy[a - b][b] & 0b0000001111111111);
									// An array-0 occupant is held in door and drawn after the
									// units of this cell, and while it is held the general draw is
									// skipped; array 5 indexes Game.objects instead of
									// unitsByKind.
									if(objArray == 0) door = Game.instance.unitsByKind[objArray][objIndex];
									try
									{
                    if(objArray == 5) Unit.drawSlot(g, Game.instance.objects[objIndex], b, a - b);
                    else if(door == null) Game.instance.unitsByKind[objArray][objIndex].drawAt(g, shaded, b, a - b, (byte)0);
                  }
									catch(Exception e)
									{
										System.out.println("chyba pri kresleni objektu: objArray: " + objArray + ", objIndex: " + objIndex);
										e.printStackTrace();
									}
								}
								//layered units
                for(byte c = 0; c < layerTypes.length; c++)
                {
                  Unit[] layer = Game.instance.unitsByKind[layerTypes[c]];
  								if(span != 1 || layer == null) continue;
                  byte facing = 0;
                  for(int d = 0; d < layer.length; d++)
                  {
                    // Each unit that draws in this cell advances the value passed to the next: 0,
                    // -1, 1, -2, then 2 for every further unit.
                    if(layer[d].drawAt(g, shaded, b, a - b, facing))
                    {
                      switch(facing)
                      {
                        case -2: facing = 2;
                                break;
                        case -1: facing = 1;
                                break;
                        case 0: facing = -1;
                                break;
                        case 1: facing = -2;
                                break;
                      }
                    }
                  }
  							}
  							if(Game.instance.missionTarget != null && Game.instance.missionType == 2) Game.instance.missionTarget.drawAt(g, shaded, b, a - b, (byte)0);
  							if(door != null)
  							{
  								try
  								{
  									door.drawAt(g, shaded, b, a - b, (byte)0);
  								}
  								catch(Exception e)
  								{
  									System.out.println("chyba pri kresleni dveri!!!");
  									e.printStackTrace();
  								}
  								// Cleared so the next cell neither redraws it nor skips its own
  								// occupant.
  								door = null;
  							}
								if(Game.instance.unitsByKind[3] != null)
								{
									for(int d = 0; d < Game.instance.unitsByKind[3].length; d++)
									{
										Game.instance.unitsByKind[3][d].drawAt(g, shaded, b, a - b, (byte)-1);
									}
								}
							}
						}
					}
				}
		}
	}

	/**
	 * Steps at most once per 30 ms of the given time and recomputes visibleRows so the paint loops
	 * follow the new height. Shrinking can pass the target before snapping: from 200 toward 150
	 * the height goes 152, 148, then 150 and the animation stops.
	 */
	public final void tickScroll(long time)
	{
		if(nextScrollTick != -1 && nextScrollTick <= time)
		{
			nextScrollTick = time + 30;
			switch(scrollDir)
			{
				case 1: if(viewHeight > scrollTarget)
						{
							viewHeight -= 4;
							visibleCols = viewWidth / 8 + 1;
							visibleRows = viewHeight / 4 + 1;
						}
						else
						{
							viewHeight = scrollTarget;
							nextScrollTick = -1;
              scrollDir = 2;
              scrollDone = false;
						}
						break;
				case 3: if(viewHeight < scrollTarget)
						{
							viewHeight += 4;
							visibleCols = viewWidth / 8 + 1;
							visibleRows = viewHeight / 4 + 1;
						}
						else
						{
							viewHeight = scrollTarget;
							nextScrollTick = -1;
              scrollDir = 0;
              scrollDone = false;
						}
						break;
			}
		}
	}

	/**
	 * Adds value as a new top layer, stored as a byte.
	 */
	public final void addTileValue(int x, int y, int value)
	{
		if(x >= 0 && y >= 0 && x < cols && y < rows)
			tiles[y][x].appendType(value);
	}

	/**
	 * Drops all upper layers and keeps the ground type.
	 */
	public final void clearTile(int x, int y)
	{
		if(x >= 0 && y >= 0 && x < cols && y < rows)
			tiles[y][x].keepFirst();
	}

	/**
	 * z counts upper layers from 0 and the result has the 0x80 flag removed, so -1 only means off
	 * the map or no such layer.
	 */
	public final byte getTileValue(int x, int y, int z)
	{
		if(x >= 0 && y >= 0 && x < cols && y < rows) return(tiles[y][x].typeAt(z));
		return(-1);
	}

	/**
	 * -1 off the map, 0 for ground only, else 27 * entries - 1; one upper layer gives 53, two give
	 * 80.
	 */
	public final int getTileSize(int x, int y)
	{
		if(x >= 0 && x < cols && y >= 0 && y < rows) return(tiles[y][x].tileSize());
		return(-1);
	}

	/**
	 * True only for an on-map cell without upper layers.
	 */
	public final boolean isTileEmpty(int x, int y)
	{
		if(x >= 0 && x < cols && y >= 0 && y < rows && tiles[y][x].tileSize() == 0) return(true);
		else if(x < 0 || x >= cols || y < 0 || y >= rows) return false;
		return(false);
	}

  /**
   * Projects a full-size map point with toScreen plus baseShift and tests it against the view;
   * point (0, 0) becomes (rows * 8, 0).
   */
  public final boolean isPointVisible(int x, int y)
  {
    int[] screenCoords = toScreen(x, y);
    screenCoords[0] += baseShift;
    if(screenCoords[0] >= viewX && screenCoords[0] < viewX + viewWidth && screenCoords[1] >= viewY && screenCoords[1] < viewY + viewHeight) return(true);
    return(false);
  }

	/**
	 * Intersects the rectangle with the view and clips to it; x = viewX - 5 with w 16 gives a clip
	 * starting at viewX, 11 wide.
	 */
	public final void setClipRect(Graphics g, int x, int y, int w, int h)
	{
		int clipWidth = w;
		int clipHeight = h;
		int clipX = x, clipY = y;
		if(x < viewX)
		{
			clipWidth = x + w - viewX;
			clipX = viewX;
		}
		if(clipX + clipWidth >= viewX + viewWidth) clipWidth = (viewX + viewWidth) - clipX;
		if(y < viewY)
		{
			clipHeight = y + h - viewY;
			clipY = viewY;
		}
		if(clipY + clipHeight >= viewY + viewHeight) clipHeight = (viewY + viewHeight) - clipY;
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * global picks by full-size pixel through pickCell, otherwise x and y are a column and row;
	 * off-map input leaves the selection unchanged.
	 */
	public final void setSelection(int x, int y, boolean global)
	{
		if(global)
		{
      int coords[] = pickCell(x, y);
      if(coords == null) return;
			selCol = coords[0];
			selRow = coords[1];
		}
		else if(x >= 0 && x < cols && y >= 0 && y < rows)
		{
			selCol = x;
			selRow = y;
		}
	}

	/**
	 * max 0 returns 0 instead of dividing by zero.
	 */
	public static int randomInt(int max)
	{
		return(max == 0 ? max : Math.abs(random.nextInt()) % max);
	}

  /**
   * The remainder takes nextInt's sign, so ceiling 5 gives -4 to 4; ceiling 0 throws
   * ArithmeticException.
   */
  public static int randomSigned(int ceiling)
  {
    return(random.nextInt() % ceiling);
  }

	/**
	 * Isometric projection: (16, 8) gives (8, 12).
	 */
	public static int[] toScreen(int x, int y)
	{
		int[] result = new int[2];
		result[0] = x - y;
		result[1] = (x + y) / 2;
		return(result);
	}

	//snaps a pixel position to the centre of the tile under it
	private int[] tileCenter(int x, int y)
	{
		// Makes the centre of cell (0, 0), at (rows * 8, 4), the origin.
		int cellCenterX = x - rows * 8;
		int cellCenterY = y - 4;
		// Java division truncates toward zero, so negative offsets are shifted by 15 first to
		// round down. For example, -5 becomes -20, then -16, and snaps to centre -8; -16 snaps
		// to -8 too.
		int tileCol = cellCenterX < 0 ? cellCenterX - 15 : cellCenterX;
		tileCol = tileCol / 16 * 16 + 8;
		int tileRow = cellCenterY / 8 * 8 + 4;
		int ix = Math.abs((cellCenterX < 0 ? cellCenterX + 1 : cellCenterX) % 16);
		int iy = Math.abs((cellCenterY) % 8);
    // Each cell centre sits on a 16 by 8 pixel grid. The table, indexed by the offset inside that
    // box, gives the corner regions that belong to a neighbouring diamond: 0 and 1 are the upper
    // left and right, 3 and 4 the lower left and right, and 2 keeps the centre. Left of column 0
    // the offset is counted from the right edge of the box (-1 gives 0, -16 gives 15), so the
    // left/right step is flipped.
    switch(cornerTable[iy][ix])
    {
      case 0: tileRow -= 4;
              tileCol += cellCenterX < 0 ? 8 : -8;
              break;
      case 1: tileRow -= 4;
              tileCol += cellCenterX < 0 ? -8 : 8;
              break;
      case 3: tileRow += 4;
              tileCol += cellCenterX < 0 ? 8 : -8;
              break;
      case 4: tileRow += 4;
              tileCol += cellCenterX < 0 ? -8 : 8;
              break;
    }
		return(new int[]{ tileCol, tileRow });
	}

	/**
	 * Inverts x = 8 * (col - row), y = 4 * (col + row) on the snapped centre; pixel (rows * 8 + 8,
	 * 8) snaps to (8, 4), giving column 1, row 0. Off-map cells give null.
	 */
	private int[] pickCell(int x, int y)
	{
		int[] tileCoords = tileCenter(x, y);
		int col = (tileCoords[0] + 2 * tileCoords[1]) / 16;
		int row = (2 * tileCoords[1] - tileCoords[0]) / 16;
		if(col >= 0 && col < cols && row >= 0 && row < rows)
      return(new int[]{ col, row });
    else return(null);
	}

  /**
   * Reads past a tile grid in loadTiles' layout without storing it: each cell is a length byte and
   * that many bytes.
   */
  public static void skipTiles(DataInputStream  d) throws IOException
	{
		//tiles
		short tileCols = d.readShort(), tileRows = d.readShort();
		for(int a = 0; a < tileRows; a++)
		{
			for(int b = 0; b < tileCols; b++)
				d.skip(d.readByte());
		}
	}

	/**
	 * Reads columns, then rows, then cells row by row; progress counts the 4 header bytes and each
	 * cell's bytes, and a repaint is requested after every row.
	 */
	private void loadTiles(DataInputStream d) throws IOException
	{
		cols = d.readShort();
		rows = d.readShort();
    Game.progress += 4;
		tiles = new Tile[rows][cols];
		for(int a = 0; a < rows; a++)
		{
			for(int b = 0; b < cols; b++)
			{
				tiles[a][b] = new Tile(d);
			}
      Game.instance.requestRepaint();
		}
	}

  /**
   * Objects of kinds 1, 3, 6, 7 and 11 get a cross of two walls through the middle of their
   * footprint, sized from unitSpriteInfo in cells of 8. One at (2, 3), 2 wide and 4 high, gives
   * (16,40)-(31,40) and (24,24)-(24,55).
   */
  public final void buildWalls()
  {
    if(Game.instance.objects == null) return;
		for(int a = 0; a < Game.instance.objects.length; a++)
		{
			short[] slot = Game.instance.objects[a];
			if(slot[0] != 6 && slot[0] != 7 && slot[0] != 1 && slot[0] != 3 && slot[0] != 11) continue;
			//horizontal line
			int x1 = slot[1] * 8, y1 = slot[2] * 8 + Unit.unitSpriteInfo[slot[0]][2] * 8/2;
			addWall(x1, y1, x1 + Unit.unitSpriteInfo[slot[0]][1] * 8 - 1, y1);
			//vertical line
			x1 = slot[1] * 8 + Unit.unitSpriteInfo[slot[0]][1] * 8/2;
			y1 = slot[2] * 8;
			addWall(x1, y1, x1, y1 + Unit.unitSpriteInfo[slot[0]][2] * 8 - 1);
		}
  }

	public final void buildOutlines()
	{
		// Bit 1 marks a blocking cell and 0x80 one already covered by a wall.
		byte[][] processed = new byte[rows][cols];
		for(int a = 0; a < rows; a++)
			for(int b = 0; b < cols; b++)
      {
				// Blocking means at least one upper layer whose first value is not 0x7f.
				processed[a][b] = (tiles[a][b].tileSize() > 0 && tiles[a][b].typeAt(0) != 0x7f) ? (byte)1 : (byte)0;
      }
		//door
		if(Game.instance.unitsByKind[0] != null)
		{
			for(int a = 0; a < Game.instance.unitsByKind[0].length; a++)
			{
				Unit door = Game.instance.unitsByKind[0][a];
				for(int row = 0; row < door.height; row++)
					for(int col = 0; col < door.width; col++)
						processed[door.posY + row][door.posX + col] = (byte)(processed[door.posY + row][door.posX + col] | 1);
			}
		}
		//trace and cache outlines
		for(int a = 0; a < rows; a++)
			for(int b = 0; b < cols; b++)
				if((processed[a][b] & 1) > 0 && (processed[a][b] & 0x80) == 0)
        {
					processed[a][b] = (byte)(0x80 + 1);
					traceOutline(processed, b, a);
        }
    System.gc();
	}

	/**
	 * Grows a run right, then down, from the start cell over blocking cells not yet covered,
	 * marking them covered. Each run end then reaches one more cell when it touches a blocking
	 * neighbour, so walls meet those of earlier runs. Lines join the centres of the end cells, so
	 * columns 2 to 4 in row 1 give (20,12)-(36,12); a lone cell gets a full-width horizontal line.
	 */
	private void traceOutline(byte[][] array, int x, int y)
	{
		int rxx, dyy, lxx, uyy;
		rxx = x;
		dyy = y;
		lxx = x;
		uyy = y;
		int a = x + 1, b = y;
		while(a < cols && (array[b][a] & 1) > 0 && (array[b][a] & 0x80) == 0)
		{
			array[b][a] = (byte)(array[b][a] | 0x80);
			rxx++;
			a++;
		}
		if(a < cols) array[b][a] = (byte)(array[b][a] | 0x80);
		a = x;
		b = y + 1;
		while(b < rows && (array[b][a] & 1) > 0 && (array[b][a] & 0x80) == 0)
		{
			array[b][a] = (byte)(array[b][a] | 0x80);
			dyy++;
			b++;
		}
		if(b < rows) array[b][a] = (byte)(array[b][a] | 0x80);
		if(lxx > 0 && (array[y][lxx - 1] & 1) > 0) lxx--;
		if(rxx < cols - 1 && (array[y][rxx + 1] & 1) > 0) rxx++;
		if(uyy > 0 && (array[uyy - 1][x] & 1) > 0) uyy--;
		if(dyy < rows - 1 && (array[dyy + 1][x] & 1) > 0) dyy++;
		//one tile wall
		if(rxx == lxx && dyy == uyy) addWall(lxx * 8, y * 8 + 4, rxx * 8 + 8, y * 8 + 4);
		else
		{
			if(rxx != lxx) addWall(lxx * 8 + 4, y * 8 + 4, rxx * 8 + 8 - 4, y * 8 + 4);
			if(dyy != uyy) addWall(x * 8 + 4, uyy * 8 + 4, x * 8 + 4, dyy * 8 + 8 - 4);
		}
	}

	/**
	 * Copies into an array one longer per call and stores the endpoint with the smaller x first;
	 * coordinates are cast to short.
	 */
	private void addWall(int x1, int y1, int x2, int y2)
	{
		short[][] next = new short[wallLines == null ? 1 : wallLines.length + 1][];
		if(wallLines != null) for(int a = 0; a < wallLines.length; a++)
		{
			next[a] = wallLines[a];
			wallLines[a] = null;
		}
		next[next.length - 1] = new short[4];
		next[next.length - 1][0] = (short)(x2 < x1 ? x2 : x1);
		next[next.length - 1][1] = (short)(x2 < x1 ? y2 : y1);
		next[next.length - 1][2] = (short)(x2 < x1 ? x1 : x2);
		next[next.length - 1][3] = (short)(x2 < x1 ? y1 : y2);
		wallLines = null;
		wallLines = next;
	}

	/**
	 * types[0] is the ground type and later entries are stacked layers; bit 0x80 of a layer
	 * selects the second icon set, and low-bit values 0 and 0x7f are never drawn.
	 */
	class Tile
	{
		public byte[] types = new byte[1];
		private final TileMap owner = TileMap.this;

		/**
		 * A failed read is swallowed, keeping whatever readTile set; types starts as {0}.
		 */
		Tile(DataInputStream i)
		{
			try
			{
				readTile(i);
			}
			catch(Exception e) {}
		}

		private void readTile(DataInputStream i) throws IOException
		{
			// Length 0 leaves ground type 0.
			byte length = i.readByte();
			for(int a = 0; a < length; a++)
			{
        if(a == 0) setFirst(i.readByte());
				else appendType(i.readByte());
			}
      Game.progress += length + 1;
		}

		public final void appendType(int t)
		{
			byte[] n = new byte[types.length + 1];
			for(int a = 0; a < types.length; a++) n[a] = types[a];
			n[n.length - 1] = (byte)t;
			types = null;
			types = n;
		}

		public final void keepFirst()
		{
			byte[] n = new byte[1];
			n[0] = types[0];
			types = null;
			types = n;
		}

		private void setFirst(int t)
		{
			types[0] = (byte)t;
		}

		public final byte typeAt(int index)
		{
			if(types.length <= index + 1) return((byte)-1);
			return((byte)(types[index + 1] & 0x7F));
		}

		public final int tileSize()
		{
			return(types.length == 1 ? 0 : 27 * types.length - 1);
		}

		/**
		 * Draws the half-scale diamond; with dimension 8 it is four lines of 5, 9, 9 and 5 pixels
		 * centred on x + 4.
		 */
		public final void drawTile(Graphics g, int x, int y, int dimension, byte[] neighbors)
		{
			int centerX = x + dimension / 2;
			byte tileIndex = types[0];
			if(types.length > 1) tileIndex = (byte)(tileColors.length - (types[1] == 0x7f ? 1 : 2));

			//empty tile takes the most frequent neighbour type
			if(types.length == 1 && types[0] == 0)
			{
        // An empty ground tile takes the first on-map neighbour type seen twice, else the first
        // on-map neighbour, else type 1; {3, -1, 3, 5} gives 3 and {5, 3, -1, 3} also gives 3.
        byte weight = 1, topScore = 0;
        loop:
				for(byte n1 = 0; n1 < neighbors.length; n1++)
        {
					if(neighbors[n1] != -1)
					{
						byte score = 0;
						for(byte n2 = 0; n2 < neighbors.length; n2++)
							if(neighbors[n1] == neighbors[n2]) score++;
						if(score > topScore)
						{
							topScore = score;
							weight = neighbors[n1];
							if(topScore >= 2) break loop;
						}
					}
        }
				tileIndex = weight;
			}

			//draw the tile
			try
			{
				// An index outside tileColors, such as one from a large or negative neighbour
				// type, falls back to black.
				g.setColor(tileColors[tileIndex]);
			}
			catch(Exception ex)
			{
				g.setColor(0);
			}
			for(int a = dimension / 4 - 1; a >= 0; a--)
			{
				g.drawLine(centerX - (a + 1) * 2, y + a, centerX + (a + 1) * 2, y + a);
				g.drawLine(centerX - (a + 1) * 2, y + dimension / 2 - a - 1, centerX + (a + 1) * 2, y + dimension / 2 - a - 1);
			}
		}

		/**
		 * drawDetail 0 draws only the ground entry, 1 every upper layer, each raised 27 pixels per
		 * level; the return is 50 for a drawn ground image plus 1 per drawn layer.
		 */
		public final int paintTile(Graphics g, int x, int y, int drawDetail)
		{
			int bottom = owner.viewY + owner.viewHeight;
			byte tryIndex = 0;
			int drawScore = 0;
			try
			{
				for(int a = drawDetail; a < (drawDetail == 0 ? 1 : types.length); a++) {
					tryIndex = types[a];
					int yOffset = 0, yClip = 8;
					int imageIndex = 0;
					if((types[a] & 0x80) == 0) {
						yOffset = 0;
						yClip = 8;
					} else {
						// Flagged layers use icons from 14 on and a 35-pixel clip height.
						yOffset = 14;
						yClip = 35;
					}
					// With the high bit set, the type selects from the second icon set starting at
					// 14 through Game.unitKindTable. Otherwise the low 7 bits are a 1-based icon
					// index.
					imageIndex = yOffset + ((tryIndex & 0x80) > 0 ? Game.unitKindTable[(types[a] & 0x7F) - 1] : (types[a] & 0x7F) - 1);
					yOffset = a == 0 ? 0 : a * 27;
					if((types[a] & 0x7f) == 0 || (types[a] & 0x7f) == 0x7f) continue;
					// Skips images wholly above or below the view.
					if(owner.viewY <= y - yOffset + yClip && bottom >= y - yOffset)
					{
						drawScore += a == 0 ? 50 : 1;
						// Layers are clipped to a 16-pixel-wide strip of yClip height, the ground
						// to its image size.
						if(drawDetail == 1) owner.setClipRect(g, x, y - yOffset, 16, yClip);
						else owner.setClipRect(g, x, y - yOffset, Game.images[imageIndex].getWidth(), Game.images[imageIndex].getHeight());
						g.drawImage(Game.images[imageIndex], x, y - yOffset, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				System.out.println("chyba pri kresleni tilu!");
				System.out.println("  tile type: " + (tryIndex & 0x80));
				System.out.println("       tile: " + (tryIndex & 0x7f));
				// With isDrawable off, later paints draw tiles directly instead of through buffer.
				Game.instance.isDrawable = false;
			}
      return(drawScore);
		}
	}
}
