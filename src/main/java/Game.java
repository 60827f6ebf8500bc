/*
 * Runs the whole in-game loop on one full-screen MIDP Canvas. It loads level packs, sprites and
 * text, keeps every unit of the current level in the five groups of unitsByKind, turns key codes
 * into cursor moves and unit orders, and draws the isometric view, the bars and the messages. The
 * static state byte picks the mode: 2 shows the startup screen and progress bar, 1 hands keys and
 * painting to the SmallMenu, and 3 plays a level. A background thread started by startApplication
 * calls updateGame about every 60 ms and then repaints, while keyPressed and keyReleased arrive on
 * the UI thread and change the same fields. A level is played by calling loadLevel, then the run
 * loop, then clearLevel once the mission result reaches the menu.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * The single game canvas, also the Runnable of the loop thread and the listener for media player
 * events. Most state is held in instance fields, but a few tables (map, images, stringTable,
 * unitRoster) are static so that other classes can read them through the class or through
 * instance.
 */
public final class Game
  extends Canvas
  implements Runnable, PlayerListener
{
  /**
   * Set by the constructor so other classes can reach the canvas without passing it around.
   */
  public static Game instance = null;
  public boolean running = false;
  /**
   * Read by run, paint, keyPressed and hideNotify: 1 is the menu, 2 is the startup or loading
   * screen and 3 is a running level. Starting at 2 makes the first paint record the screen size
   * and draw the background with the progress bar.
   */
  public static byte state = 2;
  public SmallMenu menu;
  /**
   * Counter for drawProgressBar; loaders add to it as they read bytes, text lines or images.
   */
  public static int progress = 0;
  /**
   * Full scale of the progress bar; drawProgressBar draws nothing while this is 0.
   */
  public static int progressMax = 0;
  public static TileMap map = null;
  /**
   * Bit set of held direction keys: 4 for action 3 (up), 8 for action 4 (down), 1 for action 5
   * (left) and 2 for action 6 (right). moveSelection(-1) moves the cursor for every bit set.
   */
  private int keyMask = 0;
  /**
   * Time after which updateGame calls moveSelection(-1) on each tick, so that a held key repeats
   * the cursor move; setMoveFlag puts it 200 ms after the press.
   */
  private long keyRepeatTime = 0L;
  /**
   * Requested scroll position in map pixels, clamped by centerCameraOn and clampCamera before it
   * is passed to map.scrollTo.
   */
  private int cameraX = 0;
  private int cameraY = 0;
  public boolean actionsEnabled = true;
  private boolean followCursor = true;
  /**
   * Cursor tile column and row as last copied from map.selCol and map.selRow after
   * map.setCursor.
   */
  private int cursorX;
  private int cursorY;
  /**
   * Cursor tile before the last move; the snap step in moveSelection uses it to tell whether the
   * cursor moved towards a unit.
   */
  private int prevCursorX;
  private int prevCursorY;
  /**
   * Index into unitsByKind[1] of the unit shown with a frame in the bottom bar; cycleSelection and
   * selectUnit set it.
   */
  private int selectedUnit = -1;
  public boolean mapMode = false;
  public Unit hoverTarget = null;
  public boolean cursorOnUnit = false;
  public boolean cursorOnObstacle = false;
  public boolean cursorBlocked = false;
  /**
   * Player units with selected set, in group order, rebuilt by rebuildSelection; paint and
   * updateFollowMode read element 0 as the lead unit.
   */
  private Unit[] selectedUnits = null;
  /**
   * Unit whose loss or rescue decides mission types 1 and 2; removeUnit clears it when that unit
   * goes.
   */
  public Unit missionTarget = null;
  /**
   * Four tile values read from the level: [0] and [1] are the low column and row, [2] and [3] the
   * high ones, inclusive; checkMissionComplete turns them into pixels.
   */
  public short[] targetArea = null;
  /**
   * Second area for mission type 3, with the same layout as targetArea; units must pass through it
   * before reaching targetArea.
   */
  public short[] spyArea = null;
  /**
   * Low nibble of the level header: 0 eliminate all enemies, 1 remove missionTarget, 2 bring a
   * unit into targetArea, 3 go through spyArea and then into targetArea.
   */
  public byte missionType = 0;
  /**
   * Half of the range of the first player unit's type, set by loadLevel and cleared by removeUnit
   * when that first unit is removed.
   */
  public byte moveRange = 0;
  /**
   * Highest health/100 among the player units placed by readLevelUnits; -1 until a level is read.
   */
  public short maxPlayerLevel = -1;
  public short maxEnemyLevel = -1;
  /**
   * Up to 20 units kept across levels, packed from index 0 with no gaps; removeUnit shifts later
   * entries left.
   */
  public static Unit[] unitRoster = null;
  /**
   * One 6-byte row per level found by loadLevelIndex; byte [5] packs the pack number in the high
   * nibble and the part number in the low nibble.
   */
  public static byte[][] levelIndex = null;
  /**
   * Cursor tiles moved since the direction key went down; once it is at least 1 the step grows
   * from 1 to 2 tiles (5 in map mode).
   */
  private int moveCount = 0;
  /**
   * When true, left and right change only the column and up and down only the row; when false,
   * moveSelection moves diagonally on the grid.
   */
  private boolean hexGrid = true;
  /**
   * True while the bottom bar of player portraits is shown; set by selectUnit and cleared by
   * handleMenuAction(0).
   */
  private boolean actionMenuOpen = false;
  /**
   * True while the player is giving orders; paint then draws the banner, updateGame animates it
   * and enemy timers do not advance.
   */
  public boolean inActionMode = false;
  /**
   * True once a target is being chosen on the map; while false with actionMenuOpen, paint shades
   * the view and keys pick units in the bar.
   */
  public boolean hasTarget = false;
  public boolean specialUnitActive = false;
  /**
   * Time after which updateGame resets all player units; -1 means no timer. Pressing '#' in the
   * open menu with no target sets it 3 seconds ahead.
   */
  private long statusPageDeadline = -1L;
  /**
   * Next time updateGame looks for the unit with the highest priority to follow.
   */
  private long enemyScanTime = 0L;
  /**
   * Next time updateGame calls checkMissionComplete, so missions are checked about every 2
   * seconds.
   */
  private long missionCheckTime = 0L;
  /**
   * Next time updateGame recomputes the cursor flags, about every 500 ms, because units move under
   * a still cursor.
   */
  private long refreshTime = 0L;
  /**
   * Time at which the finished mission is handed to the menu; -1 while the mission runs. Also used
   * by checkMissionComplete to report true once an end has been decided.
   */
  private long missionEndTime = -1L;
  /**
   * Result passed to menu.handleAction when the mission ends: 1 after success, 2 when no player
   * units remain.
   */
  private byte missionResult = -1;
  /**
   * Time of the end of the last updateGame, used by updateEnemyTimers to add the elapsed frame
   * time.
   */
  private long lastFrameTime = 0L;
  private long animDeadline = 0L;
  /**
   * Banner animation state: the low 4 bits give the frame 0 to 4 and bit 0x10 means the frames are
   * counting down.
   */
  private byte animFrame = 0;
  /**
   * Pixel width of uiStrings[3] when it is wider than the room left for it; 0 means the banner
   * text does not scroll.
   */
  private int scrollWidth = 0;
  private int scrollOffset = 0;
  /**
   * Unit the camera follows outside action mode; focusPriority is the priority it had when chosen,
   * so only a unit with a higher priority takes over.
   */
  private Unit focusUnit = null;
  private byte focusPriority = -1;
  /**
   * Cursor ownership: 0 the camera follows focusUnit, 1 the player moves the cursor, 2 after
   * selectNextUnit, 3 the cursor is held and focus scanning stops.
   */
  public byte inputMode = 0;
  /**
   * Order codes offered for the current selection, merged by Unit.collect; actionIndex points at
   * the chosen one or is -1 when the list is null.
   */
  private byte[] actionList = null;
  private byte actionIndex = -1;
  /**
   * Time at which the current message expires or scrolls by one more step; -1 when no message is
   * timed.
   */
  private long messageDeadline = -1L;
  private String message = null;
  /**
   * Horizontal scroll of a message wider than the screen, in pixels; -1 for a message that does
   * not scroll.
   */
  private short messageScrollX = -1;
  private int messageColor = 0;
  /**
   * When true, paint draws the marquee line at the top of the screen and updateGame scrolls it.
   */
  public boolean statusVisible = false;
  public boolean isDrawable = true;
  /**
   * Index into uiStrings of the top line text, with its pixel width, current scroll offset and
   * next scroll time (-1 when it fits and does not scroll).
   */
  private byte marqueeIndex = -1;
  private short marqueeWidth = -1;
  private short marqueeX = -1;
  private long marqueeDeadline = -1L;
  private static String[] uiStrings = null;
  /**
   * When true, paint redraws the level view; a false value skips all level drawing.
   */
  public boolean dirty = true;
  /**
   * In map mode the overview is drawn only when this is set, and paint clears it after drawing.
   */
  public boolean mapDirty = false;
  /**
   * Units by group: 0 obstacles (kinds 12 to 14), 1 the player's squad (15 to 17), 2 enemies (18
   * to 23), 3 a group whose first unit can take focus, and 4 removed units. A group is null when
   * empty, never a zero-length array.
   */
  public Unit[][] unitsByKind = new Unit[5][];
  /**
   * Static level objects as rows of six shorts: kind, tile column, tile row, bonus, and the two
   * screen coordinates from TileMap.toScreen.
   */
  public short[][] objects = null;
  /**
   * Per-tile lookup of size map.rows by map.cols: -1 for free tiles, the obstacle index in
   * unitsByKind[0], or 5120 plus the index into objects.
   */
  public short[][] occupancy = null;
  public static final byte[] unitKindTable = { 0, 1, 0, 0, 0, 0, 0, 1, 2, 2, 2, 3, 4, 0, 0, 0, 5, 5, 6, 7 };
  /**
   * Each row is the inclusive first and last index in images of one images_<row>.pnr file; the
   * last row ends at 84.
   */
  private static final short[][] imageRanges = { { 0, 13 }, { 14, 21 }, { 22, 31 }, { 32, 32 }, { 33, 39 }, { 40, 84 } };
  /**
   * Sized 84 + 1 + 12 = 97; indexes up to 84 come from the .pnr files and 72 to 83 also hold the
   * two sprite sheets of each unit_<n>.bla.
   */
  public static Image[] images = null;
  /**
   * Parallel to images; loadImages reads only entries marked here and still null.
   */
  public static boolean[] imageNeeded = null;
  private static Image logoImage = null;
  private long logoDeadline = -1L;
  public static Image backgroundImage = null;
  private static Image titleImage = null;
  private boolean needsBackground = true;
  private static Image fontImage = null;
  private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Two animators stepped by the run loop at different rates; getAnimator(true) returns
   * effectAnimator.
   */
  private Animator animator = null;
  private Animator effectAnimator = null;
  /**
   * Rows of text6 split at '|'; randomString picks one entry of a row.
   */
  public static String[][] stringTable = null;
  public int screenWidth = -1;
  public int screenHeight = -1;
  private static boolean gameStarted = false;
  /**
   * Groups updated each tick and their order; group 4 of removed units is never updated.
   */
  private static final byte[] updateOrder = { 0, 1, 2, 3 };
  /**
   * Progress bar geometry, computed by the first drawProgressBar once the screen size is known.
   */
  private int barWidth = 0;
  private int barHeight = 0;
  private int barX = 0;
  private int barY = 0;
  /**
   * Earliest time requestRepaint may force the next paint, so that loaders repaint at most every
   * 100 ms.
   */
  private long nextRepaintTime = 0L;
  /**
   * Set for the length of paint so that requestRepaint does not ask for a paint from inside one.
   */
  private static boolean isPainting = false;
  public boolean paused = false;
  /**
   * Tile offsets tried around a point when units are spread out: the eight neighbours first, then
   * tiles two steps away.
   */
  private final byte[][] neighborOffsets = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 }, { -1, -1 }, { 1, -1 }, { -1, 1 }, { 1, 1 }, { -2, 0 }, { 2, 0 }, { 0, -2 }, { 0, 2 }, { -2, -1 }, { 2, -1 }, { -1, -2 }, { -1, 2 }, { -2, 1 }, { 2, 1 }, { 1, -2 }, { 1, 2 }, { -2, -2 }, { 2, -2 }, { -2, 2 }, { 2, 2 } };
  /**
   * The last ten raw key codes, newest at index 0.
   */
  private int[] keyHistory = new int[10];
  /**
   * Key code sequences matched by checkCheatCode, each written oldest key first.
   */
  private static final int[][] cheatCodes = { { 55, 52, 54, 57, 51, 54, 51, 54, 57 }, { 57, 52, 54, 54, 52, 55, 55, 52, 54, 54 }, { 53, 52, 53, 53, 51, 54, 51, 54, 57 }, { 55, 53, 54, 57 }, { 54, 54, 50, 52 } };
  /**
   * Toggled by checkCheatCode; index 0 lets the cursor treat enemies as visible and index 1 makes
   * checkMissionComplete end the mission as a success. resetLevelState clears them all.
   */
  public static final boolean[] cheatFlags = { false, false, false, false, false };
  /**
   * Number of lines in each text<n>.txt, used as the array size by loadTextLines(n).
   */
  public static final int[] textLineCounts = { 38, 32, 0, 0, 0, 0, 12, 14, 24 };
  /**
   * Pairs of byte value and Unicode value; mapChar swaps the first for the second and leaves any
   * other value as it is.
   */
  public static int[][] charMap = { { 193, 193 }, { 200, 268 }, { 207, 270 }, { 201, 201 }, { 204, 282 }, { 205, 205 }, { 210, 327 }, { 211, 211 }, { 216, 344 }, { 138, 352 }, { 157, 357 }, { 218, 218 }, { 217, 366 }, { 221, 221 }, { 142, 381 }, { 225, 225 }, { 232, 269 }, { 239, 271 }, { 233, 233 }, { 236, 283 }, { 237, 237 }, { 242, 328 }, { 243, 243 }, { 248, 345 }, { 154, 353 }, { 157, 357 }, { 250, 250 }, { 249, 367 }, { 253, 253 }, { 158, 382 } };
  /**
   * Size of one digit cell in fontImage, in pixels.
   */
  private byte fontCharWidth = 4;
  private byte fontCharHeight = 7;
  
  public Game()
  {
    // Published before the loop thread starts, so static callers see this canvas.
    instance = this;
    setFullScreenMode(true);
  }
  
  /**
   * Builds a fresh roster of 20 empty slots and fills the first three with new units of kind 15,
   * each with a nameCode not used by an earlier one.
   */
  public static void createUnitRoster()
  {
    // Drops the old roster and its units before allocating, so both are not held at the same time
    // on a small heap.
    if (unitRoster != null)
    {
      for (int i = 0; i < unitRoster.length; i++) {
        unitRoster[i] = null;
      }
      unitRoster = null;
      System.gc();
    }
    unitRoster = new Unit[20];
    for (int i = 0; i < unitRoster.length; i++) {
      unitRoster[i] = null;
    }
    Unit localUnit;
    int j;
    for (int i = 0; i < 3; i++)
    {
      localUnit = new Unit((byte)15, -1, -1);
      do
      {
        // High byte is an index into Unit.prefixes and low byte an index into Unit.names; prefix 3
        // with name 17 gives 0x0311, which is 785.
        localUnit.nameCode = ((short)(((short)Math.abs(MenuScreen.rand.nextInt() % Unit.prefixes.length) << 8 & 0xFF00) + ((short)Math.abs(MenuScreen.rand.nextInt() % Unit.names.length) & 0xFF)));
        j = 0;
        // Only slots before i are filled, so the scan stops at the first null and compares against
        // the units made so far; a repeated code draws both indexes again.
        for (int k = 0; (k < unitRoster.length) && (unitRoster[k] != null); k++) {
          if ((i != k) && (unitRoster[k].nameCode == localUnit.nameCode)) {
            j = 1;
          }
        }
      } while (j != 0);
      unitRoster[i] = localUnit;
    }
  }
  
  /**
   * Scans every level pack and records six summary bytes per level in levelIndex, skipping over
   * the tile and unit data it does not keep.
   */
  public final void loadLevelIndex(boolean tutorial)
  {
    DataInputStream localDataInputStream = null;
    String str = null;
    InputStream localInputStream = null;
    int i = 0;
    // The tutorial is one file; otherwise packs 0 to 2 are scanned, each split into parts
    // pak<pack>_<part>.mpk that are read until one is missing.
    int j = tutorial ? 1 : 3;
    if (levelIndex != null) {
      levelIndex = null;
    }
    // Room for 100 levels while scanning; the table is cut down to the number found at the end.
    levelIndex = new byte[100][6];
    for (int k = 0; k < j; k++)
    {
      int m = 0;
      if (tutorial) {
        str = "tutorials.mpk";
      } else {
        str = new StringBuffer().append("pak").append(k).append("_").append(0).append(".mpk").toString();
      }
      try
      {
        localInputStream = getClass().getResourceAsStream(str);
        if (localInputStream != null) {
          localDataInputStream = new DataInputStream(localInputStream);
        }
      }
      catch (Exception openError)
      {
        localDataInputStream = null;
      }
      // One pass per part file; a null stream ends the parts of this pack.
      while (localDataInputStream != null)
      {
        try
        {
          // A part starts with a level count, and each level with a size int that is read and
          // ignored here, since the level is parsed field by field.
          int n = localDataInputStream.readByte();
          for (int levelInPart = 0; levelInPart < n; levelInPart++)
          {
            localDataInputStream.readInt();
            int i2 = localDataInputStream.readByte() & 0xFF;
            byte[] arrayOfByte;
            // Flag byte: 255 means no extra data, a clear high bit means the byte itself is the
            // data, and a set high bit gives in its low 7 bits the number of bytes that follow
            // (0x83 means 3).
            if (i2 == 255)
            {
              arrayOfByte = null;
            }
            else if ((i2 & 0x80) == 0)
            {
              arrayOfByte = new byte[1];
              arrayOfByte[0] = ((byte)i2);
            }
            else
            {
              arrayOfByte = new byte[i2 & 0x7F];
              for (int i3 = 0; i3 < arrayOfByte.length; i3++) {
                arrayOfByte[i3] = localDataInputStream.readByte();
              }
            }
            i2 = localDataInputStream.readByte();
            // Next byte split into nibbles: [0] takes the high nibble, or 6 when the flag byte
            // carried data, and [1] the low nibble.
            levelIndex[i][0] = ((byte)(arrayOfByte != null ? 6 : (i2 & 0xF0) >> 4));
            levelIndex[i][1] = ((byte)(i2 & 0xF));
            levelIndex[i][2] = 0;
            levelIndex[i][3] = 0;
            // Mission data as readLevelUnits reads it: a target index for type 1, an index and
            // one area for type 2, two areas for type 3. Tiles are skipped and the unit list is
            // walked only to count units of type 91 into [4].
            localDataInputStream.skip(new int[] { 0, 2, 10, 16 }[i2 & 0x3]);
            TileMap.skipTiles(localDataInputStream);
            i2 = 0;
            int i3 = localDataInputStream.readShort();
            for (int unitIndex = 0; unitIndex < i3; unitIndex++)
            {
              int unitType = Unit.readType(localDataInputStream);
              if (unitType == 91) {
                i2++;
              }
            }
            levelIndex[i][4] = ((byte)i2);
            // Pack number in the high nibble and part in the low one; pack 2 part 1 gives 33,
            // which loadLevel splits back with the masks 0xF0 and 0xF.
            levelIndex[i][5] = ((byte)(k * 16 + m));
            i++;
          }
        }
        catch (Exception readError)
        {
          // A read failure ends this part only; the part counter still advances and the next part
          // is tried.
          readError.printStackTrace();
        }
        m++;
        if (tutorial) {
          str = null;
        } else {
          str = new StringBuffer().append("pak").append(k).append("_").append(m).append(".mpk").toString();
        }
        try
        {
          // Closes the finished part and opens the next; when no stream is found the variable
          // stays null and the while loop ends.
          localDataInputStream.close();
          localDataInputStream = null;
          localInputStream = null;
          if (str != null)
          {
            localInputStream = getClass().getResourceAsStream(str);
            if (localInputStream != null) {
              localDataInputStream = new DataInputStream(localInputStream);
            }
          }
        }
        catch (Exception nextError)
        {
          localDataInputStream = null;
        }
      }
    }
    // Copies the i rows found into a table of exact length, so levelIndex.length is the number of
    // levels.
    byte[][] trimmed = new byte[i][6];
    for (int k = 0; k < i; k++) {
      trimmed[k] = levelIndex[k];
    }
    levelIndex = null;
    levelIndex = trimmed;
  }
  
  /**
   * Sets specialUnitActive when any player unit has attribute 1 equal to 38, stopping at the first
   * match.
   */
  public final void updateSpecialUnitFlag()
  {
    specialUnitActive = false;
    if (unitsByKind[1] != null) {
      for (int i = 0; i < unitsByKind[1].length; i++) {
        if (unitsByKind[1][i].attribute(1) == 38)
        {
          specialUnitActive = true;
          return;
        }
      }
    }
  }
  
  /**
   * Clears per-level interface state before a new level is read; animator and effectAnimator must
   * already exist, which initGame ensures.
   */
  private void resetLevelState()
  {
    objects = null;
    inActionMode = false;
    inputMode = 0;
    hasTarget = false;
    actionMenuOpen = false;
    dirty = true;
    actionList = null;
    actionIndex = -1;
    focusUnit = null;
    missionEndTime = -1L;
    messageScrollX = -1;
    messageDeadline = -1L;
    message = null;
    mapMode = false;
    specialUnitActive = false;
    maxPlayerLevel = -1;
    maxEnemyLevel = -1;
    animator.reset();
    effectAnimator.reset();
    for (int index = 0; index < cheatFlags.length; index++) {
      cheatFlags[index] = false;
    }
  }
  
  /**
   * Opens the pack that holds the level, finds it by skipping earlier levels with their size
   * prefix, and builds units, map, images, cursor and occupancy. Returns false when the level has
   * no start point or reading fails.
   */
  public final boolean loadLevel(boolean isTutorial, int levelNumber, Unit[] playerParty, Unit[] enemyParty, boolean ignoreMissionType)
  {
    boolean loaded = false;
    int levelInPack = levelNumber;
    DataInputStream stream;
    if (!isTutorial)
    {
      int pack = (levelIndex[levelNumber][5] & 0xF0) >> 4;
      int part = levelIndex[levelNumber][5] & 0xF;
      // levels are numbered globally, find the position inside its own pack file
      for (int i = levelNumber; i >= 0; i--) {
        // Walks back to the first row from another pack or part; with rows 0 to 4 in pak0_0 and 5
        // to 9 in pak0_1, level 7 stops at row 4 and gives 7 - 5 = 2. When all rows down to 0
        // match, levelInPack stays levelNumber.
        if ((pack != (levelIndex[i][5] & 0xF0) >> 4) || (part != (levelIndex[i][5] & 0xF)))
        {
          levelInPack = levelNumber - (i + 1);
          break;
        }
      }
      stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("pak").append(pack).append("_").append(part).append(".mpk").toString()));
    }
    else
    {
      stream = new DataInputStream(getClass().getResourceAsStream("tutorials.mpk"));
    }
    // Done before reading, since readLevelUnits fills the fields this clears.
    resetLevelState();
    // Needs playerParty[0] to be non-null.
    moveRange = ((byte)(Unit.ranges[playerParty[0].typeIndex] / 2));
    try
    {
      // Every level is prefixed by its byte size so that the ones before the wanted level can be
      // skipped without parsing.
      byte levelCount = stream.readByte();
      for (int i = 0; i < levelCount; i++)
      {
        int size = stream.readInt();
        if (i == levelInPack)
        {
          // Same flag byte layout as in loadLevelIndex; the extra bytes are read only to move past
          // them.
          byte flags = stream.readByte();
          if ((flags != -1) && ((flags & 0x80) > 0)) {
            for (int j = 0; j < (flags & 0x7F); j++) {
              stream.readByte();
            }
          }
          // The level size becomes the bar scale, and readLevelUnits counts its header bytes into
          // progress.
          progressMax = size;
          progress = 0;
          // The steps after this depend on its result: the image set is chosen from the units and
          // objects just added, the cursor goes to the first player unit, and the occupancy grid
          // needs the objects.
          loaded = readLevelUnits(stream, playerParty, enemyParty, ignoreMissionType);
          map.originX = 0;
          map.originY = 0;
          refreshImageCache(false);
          moveCursorTo(unitsByKind[1][0].posX / 8, unitsByKind[1][0].posY / 8);
          rebuildOccupancyGrid();
          updateSpecialUnitFlag();
          map.renderCacheAround();
        }
        else
        {
          stream.skip(size);
        }
      }
    }
    catch (Exception readError) {}
    try
    {
      stream.close();
    }
    catch (Exception closeError) {}
    if (loaded) {
      startMarquee((byte)0);
    }
    return loaded;
  }
  
  /**
   * Reads the mission header, the map and the unit list, sorts units into groups, places the enemy
   * party on spawn points and the player party around a random start point. Returns false when the
   * level has no start point.
   */
  private boolean readLevelUnits(DataInputStream stream, Unit[] playerParty, Unit[] enemyParty, boolean ignoreMissionType)
    throws IOException
  {
    // Index in the unit list of the mission target; -1 for mission types that have none, so no
    // unit index matches.
    short s = -1;
    byte header = stream.readByte();
    progress += 1;
    missionType = ((byte)(header & 0xF));
    // Type 1 carries only the target index, type 2 the index and targetArea, and type 3 spyArea
    // then targetArea; each short adds 2 to progress.
    switch (missionType)
    {
    case 1: 
      s = stream.readShort();
      progress += 2;
      break;
    case 2: 
      s = stream.readShort();
      progress += 2;
      targetArea = new short[4];
      for (int j = 0; j < 4; j++)
      {
        targetArea[j] = stream.readShort();
        progress += 2;
      }
      break;
    case 3: 
      spyArea = new short[4];
      for (int j = 0; j < 4; j++)
      {
        spyArea[j] = stream.readShort();
        progress += 2;
      }
      targetArea = new short[4];
      for (int j = 0; j < 4; j++)
      {
        targetArea[j] = stream.readShort();
        progress += 2;
      }
      break;
    }
    // Applied after the header is read so that the stream stays aligned on the map data.
    if (ignoreMissionType) {
      missionType = 0;
    }
    map = null;
    map = new TileMap(screenWidth, screenHeight);
    map.load(stream);
    short unitCount = stream.readShort();
    int k = 0;
    Vector startPoints = new Vector();
    Vector spawnPoints = new Vector();
    progress += 2;
    for (int m = 0; m < unitCount; m++)
    {
      // Kind 90 marks player start points and kind 91 enemy spawn points; both are kept only as
      // positions.
      Unit localUnit = new Unit(stream);
      if (localUnit.kind == 90)
      {
        startPoints.addElement(localUnit);
      }
      else if (localUnit.kind == 91)
      {
        spawnPoints.addElement(localUnit);
      }
      else
      {
        // The target is stored even if it is never added to a group; for type 2 the target is left
        // out of the groups.
        if (k == s)
        {
          missionTarget = localUnit;
          localUnit.prepare();
        }
        if ((missionType != 2) || (k != s)) {
          // Kind 7 is changed to kind 6 before it is added, while kinds 4, 5, 9 and 11 are not
          // added; other kinds go to addUnit, which makes kinds 0 to 11 into object records.
          if (localUnit.kind == 7)
          {
            localUnit.kind = 6;
            localUnit.prepare();
            addUnit(localUnit, -1);
          }
          else if ((localUnit.kind != 4) && (localUnit.kind != 5) && (localUnit.kind != 9) && (localUnit.kind != 11))
          {
            addUnit(localUnit, -1);
          }
        }
      }
      k++;
    }
    if (startPoints.size() == 0) {
      return false;
    }
    // Each enemy party member takes the position of a random spawn point, which is then removed so
    // no two share it; only min(party size, spawn count) members are placed.
    if ((enemyParty != null) && (spawnPoints.size() > 0)) {
      for (int m = 0; (m < enemyParty.length) && (spawnPoints.size() > 0); m++)
      {
        int n = TileMap.randomInt(spawnPoints.size());
        Unit enemyUnit = enemyParty[m];
        Unit spawnPoint = (Unit)spawnPoints.elementAt(n);
        enemyUnit.posX = spawnPoint.posX;
        enemyUnit.posY = spawnPoint.posY;
        addUnit(enemyUnit, 2);
        spawnPoints.removeElement(spawnPoint);
      }
    }
    // Position is in pixels and the start tile is the pixel divided by 8.
    Unit start = (Unit)startPoints.elementAt(TileMap.randomInt(startPoints.size()));
    int startX = start.posX / 8;
    int startY = start.posY / 8;
    // Offsets that fall on an obstacle are marked used before placing anyone.
    boolean[] used = new boolean[neighborOffsets.length];
    for (int neighbor = 0; neighbor < used.length; neighbor++) {
      used[neighbor] = isBlockedAt(startX + neighborOffsets[neighbor][0], startY + neighborOffsets[neighbor][1]);
    }
    for (int i2 = 0; i2 < playerParty.length; i2++) {
      if (playerParty[i2] != null)
      {
        playerParty[i2].resetForMission();
        // health/100 is the level used here; 350 health counts as level 3.
        if (playerParty[i2].health / 100 > maxPlayerLevel) {
          maxPlayerLevel = ((short)(playerParty[i2].health / 100));
        }
        if (i2 != 0)
        {
          // place the other squad members on free tiles around the start point
          playerParty[i2].posX = start.posX;
          playerParty[i2].posY = start.posY;
          // Goes once round the offsets from a random one and takes the first that is unused and
          // walkable, marking it so no two members share it; with none left the member stays on
          // the start point.
          for (int tried = 0, offset = TileMap.randomInt(used.length); tried < used.length; tried++, offset = (offset + 1) % used.length)
          {
            if ((!used[offset]) && (map.isTileEmpty(startX + neighborOffsets[offset][0], startY + neighborOffsets[offset][1])))
            {
              if (map.isTileEmpty(startX + neighborOffsets[offset][0], startY + neighborOffsets[offset][1]))
              {
                used[offset] = true;
                // Tile to pixel centre: tile 5 becomes 5 * 8 + 4 = 44.
                playerParty[i2].posX = ((startX + neighborOffsets[offset][0]) * 8 + 4);
                playerParty[i2].posY = ((startY + neighborOffsets[offset][1]) * 8 + 4);
              }
              break;
            }
          }
        }
        else
        {
          playerParty[i2].posX = start.posX;
          playerParty[i2].posY = start.posY;
        }
        // Gives members 0 to 3 the facings 0, 2, 4 and 6, repeating for later members.
        playerParty[i2].facing = ((byte)(i2 % 4 * 2));
        addUnit(playerParty[i2], 1);
      }
    }
    // The map is prepared only after every unit has been added.
    map.buildOutlines();
    map.buildWalls();
    if (unitsByKind[2] != null) {
      for (int i2 = 0; i2 < unitsByKind[2].length; i2++) {
        if (unitsByKind[2][i2].health / 100 > maxEnemyLevel) {
          maxEnemyLevel = ((short)(unitsByKind[2][i2].health / 100));
        }
      }
    }
    return true;
  }
  
  /**
   * True when an obstacle in group 0 covers the given tile.
   */
  private boolean isBlockedAt(int col, int row)
  {
    if (unitsByKind[0] != null) {
      for (int i = 0; i < unitsByKind[0].length; i++) {
        if (unitsByKind[0][i].isAt(col, row)) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Loads the logo and the startup images, starts the loop thread and either shows the logo for 5
   * seconds or starts the game at once.
   */
  public final void startApplication()
  {
    try
    {
      logoImage = Image.createImage("/logo.png");
    }
    catch (Exception logoError) {}
    try
    {
      backgroundImage = Image.createImage("/bg.png");
      titleImage = Image.createImage("/bgTitle.png");
      fontImage = Image.createImage("/font.png");
    }
    catch (Exception imageError)
    {
      System.out.println("Chybi uvodka, nebo je poskozena!");
    }
    running = true;
    // The thread is started first; in state 2 it only waits for the logo deadline.
    new Thread(this).start();
    if (logoImage != null)
    {
      repaint();
      serviceRepaints();
      // run calls initGame once this passes, unless a key press calls it sooner.
      logoDeadline = (System.currentTimeMillis() + 5000L);
    }
    else
    {
      initGame();
    }
  }
  
  /**
   * Loads all images, sprites and texts while the progress bar is shown, then opens the menu. The
   * gameStarted flag, tested and set under one lock, makes sure the key press path and the logo
   * timeout do not both run it.
   */
  private void initGame()
  {
    synchronized (this)
    {
      if (gameStarted) {
        return;
      }
      gameStarted = true;
    }
    repaint();
    serviceRepaints();
    SoundManager.start();
    int i = 0;
    // Adds count - 1 per text file: 37 + 31 - 1 - 1 - 1 - 1 + 11 + 13 + 23 = 111;
    // refreshImageCache(true) then adds 2 for each of the images 40 to 71, giving 175.
    for (int j = 0; j < textLineCounts.length; j++) {
      i += (textLineCounts[j] - 1);
    }
    progressMax = i;
    loadImages();
    refreshImageCache(true);
    loadUnitSprites();
    animator = new Animator();
    effectAnimator = new Animator();
    // The menu covers the screen with a 2 pixel margin, so screenWidth must already be set by the
    // first paint.
    menu = new SmallMenu(2, 2, screenWidth - 4, screenHeight - 4);
    String[] arrayOfString = loadTextLines(6);
    stringTable = new String[arrayOfString.length][];
    for (int j = 0; j < arrayOfString.length; j++) {
      stringTable[j] = splitString(arrayOfString[j], '|');
    }
    uiStrings = loadTextLines(7);
    // The banner text starts at x 24 after its icon, so text wider than the screen minus 25 is set
    // to scroll.
    if (font.stringWidth(uiStrings[3]) > screenWidth - 25)
    {
      scrollWidth = font.stringWidth(uiStrings[3]);
      scrollOffset = 0;
    }
    // Skill names are UI strings 4 to 13.
    Unit.skillNames = new String[10];
    for (int j = 0; j < Unit.skillNames.length; j++) {
      Unit.skillNames[j] = uiStrings[(j + 4)];
    }
    loadTextLines(8);
    // The title is drawn only once, on the startup screen, so the reference is dropped.
    titleImage = null;
    SmallMenu.tileBackground();
    menu.handleAction(false, (byte)0);
  }
  
  /**
   * Splits at every separator and keeps empty fields: "a||b" gives "a", "" and "b", and an empty
   * string gives one empty field.
   */
  private static String[] splitString(String text, char separator)
  {
    String str = "";
    Vector localVector = new Vector();
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == separator)
      {
        localVector.addElement(str);
        str = "";
      }
      else
      {
        str = new StringBuffer().append(str).append(text.charAt(i)).toString();
      }
    }
    localVector.addElement(str);
    String[] arrayOfString = new String[localVector.size()];
    for (int i = 0; i < arrayOfString.length; i++) {
      arrayOfString[i] = ((String)localVector.elementAt(i));
    }
    localVector.removeAllElements();
    return arrayOfString;
  }
  
  /**
   * Called when the canvas is hidden; during a level it passes the same call as the menu key, and
   * in map mode it asks for the overview to be redrawn.
   */
  public final void hideNotify()
  {
    if ((menu != null) && (state == 3)) {
      menu.handleAction(true, (byte)0);
    }
    if (mapMode) {
      mapDirty = true;
    }
  }
  
  public final void showNotify()
  {
    SoundManager.resume();
  }
  
  /**
   * Loop of the game thread: advances animators and game state in a level, updates the menu in
   * state 1, ends the logo wait, then repaints and sleeps to keep about 60 ms per pass.
   */
  public final void run()
  {
    // Counts 3, 2, 1, 4 and repeats. At 4 only effectAnimator steps; on the other passes animator
    // steps, and at 2 effectAnimator also steps when animator.step returned false.
    byte b = 4;
    while (running)
    {
      long frameStart = System.currentTimeMillis();
      if (state == 3)
      {
        if (--b == 0) {
          b = 4;
        }
        try
        {
          if (b % 4 != 0)
          {
            if ((!animator.step()) && (b % 4 == 2)) {
              effectAnimator.step();
            }
          }
          else {
            effectAnimator.step();
          }
        }
        catch (Exception animError) {}
        try
        {
          // Exceptions are swallowed so that one bad frame does not end the thread.
          updateGame();
        }
        catch (Exception updateError) {}
      }
      else if (state == 1)
      {
        menu.update();
      }
      else if ((!gameStarted) && (logoDeadline != -1L) && (logoDeadline < System.currentTimeMillis()))
      {
        logoDeadline = -1L;
        logoImage = null;
        initGame();
      }
      // No repaint in state 2, where loaders call requestRepaint themselves, nor while the menu
      // reports busy.
      if ((state != 2) && (!menu.busy))
      {
        repaint();
        serviceRepaints();
      }
      long frameEnd = System.currentTimeMillis();
      try
      {
        // A pass that took 45 ms sleeps 15 ms; one that took 60 ms or more sleeps 2 ms.
        Thread.sleep(frameEnd - frameStart < 60L ? 60L - (frameEnd - frameStart) : 2L);
      }
      catch (Exception sleepError) {}
      Thread.yield();
    }
    // Reached only after running becomes false.
    SoundManager.stop();
    UfoMIDlet.instance.destroyApp(true);
  }
  
  /**
   * One level tick: timers for messages, mission end, attack and banner, then unit updates, enemy
   * visibility, mission check, cursor flags and camera focus.
   */
  private void updateGame()
  {
    long l = System.currentTimeMillis();
    // Auto-repeat for held direction keys.
    if (keyRepeatTime < System.currentTimeMillis()) {
      moveSelection(-1);
    }
    if ((focusUnit != null) && (focusUnit.priority < focusPriority)) {
      focusPriority = focusUnit.priority;
    }
    // After the 2 second delay set by checkMissionComplete, the result goes to the menu and the
    // level is freed; nothing else runs in this tick.
    if ((missionEndTime != -1L) && (missionEndTime < l))
    {
      missionEndTime = -1L;
      menu.handleAction(false, missionResult);
      clearLevel();
      return;
    }
    if ((messageDeadline != -1L) && (messageDeadline < l))
    {
      // A wide message moves 3 pixels every 30 ms until it has moved past its width plus 10; a
      // short one simply expires.
      if (messageScrollX != -1)
      {
        messageScrollX = ((short)(messageScrollX + 3));
        if (messageScrollX <= font.stringWidth(message) + 10)
        {
          messageDeadline = (l + 30L);
        }
        else
        {
          messageScrollX = -1;
          messageDeadline = -1L;
          message = null;
        }
      }
      else
      {
        messageDeadline = -1L;
        message = null;
      }
      if ((message != null) && (mapMode)) {
        mapDirty = true;
      }
    }
    // Resets every player unit after the timer; assumes group 1 is not null.
    if ((statusPageDeadline != -1L) && (statusPageDeadline < l))
    {
      for (int i = 0; i < unitsByKind[1].length; i++) {
        unitsByKind[1][i].reset();
      }
      statusPageDeadline = -1L;
      if (mapMode) {
        mapDirty = true;
      }
    }
    map.tickScroll(l);
    if ((statusVisible) && (marqueeDeadline != -1L) && (l > marqueeDeadline))
    {
      marqueeDeadline = (l + 20L);
      marqueeX = ((short)(marqueeX + 2));
      if (marqueeX > marqueeWidth) {
        marqueeX = ((short)-screenWidth);
      }
    }
    if ((inActionMode) && (animDeadline < l))
    {
      animDeadline = (l + 70L);
      // Frames run 0, 1, 2, 3, 4 and on reaching 5 jump to 20 (low bits 4, bit 0x10 set), then
      // count down 19, 18, 17, 16 to 0, every 70 ms. If the banner does not scroll it rests 1
      // second at frame 0.
      if ((animFrame & 0x10) == 0)
      {
        animFrame = ((byte)(animFrame + 1));
        if (animFrame == 5) {
          animFrame = 20;
        }
      }
      else
      {
        animFrame = ((byte)(16 + ((animFrame & 0xF) - 1)));
        if ((animFrame & 0xF) == 0)
        {
          animFrame = 0;
          if (scrollWidth == 0) {
            animDeadline = (l + 1000L);
          }
        }
      }
      if (scrollWidth > 0)
      {
        scrollOffset += 2;
        if (scrollOffset > scrollWidth) {
          scrollOffset = (-scrollWidth);
        }
      }
    }
    // Groups 0 to 3 in updateOrder; each unit gets the action-mode flag, the position of its group
    // in the order and its own index.
    for (short i = 0; i < updateOrder.length; i++) {
      if (unitsByKind[updateOrder[i]] != null) {
        for (short j = 0; j < unitsByKind[updateOrder[i]].length; j++)
        {
          unitsByKind[updateOrder[i]][j].update(inActionMode, i, j);
          // the update may remove the last unit of this kind
          if (unitsByKind[updateOrder[i]] == null) {
            break;
          }
        }
      }
    }
    // Runs every tick, before the throttled checks.
    updateEnemyTimers();
    if (missionCheckTime < l)
    {
      missionCheckTime = (l + 2000L);
      checkMissionComplete(null, null);
    }
    if (refreshTime < l)
    {
      refreshTime = (l + 500L);
      updateCursorFlags();
    }
    // Outside action mode and unless the cursor is held, the camera follows the focus unit.
    if ((!inActionMode) && (unitsByKind[1] != null) && (inputMode != 3))
    {
      if ((inputMode != 2) && (enemyScanTime < l))
      {
        enemyScanTime = (l + 1500L);
        // Every 1.5 s the first unit of group 3 and then the player units with a higher priority
        // than focusPriority take focus; in mode 2 the choice made by selectNextUnit is kept.
        if ((unitsByKind[3] != null) && (unitsByKind[3][0].priority > focusPriority))
        {
          focusUnit = unitsByKind[3][0];
          focusPriority = unitsByKind[3][0].priority;
        }
        for (int j = 0; j < unitsByKind[1].length; j++) {
          if (unitsByKind[1][j].priority > focusPriority)
          {
            focusUnit = unitsByKind[1][j];
            focusPriority = unitsByKind[1][j].priority;
          }
        }
      }
      if (focusUnit != null)
      {
        centerCameraOn(focusUnit.posX, focusUnit.posY);
        // Moves the cursor onto the focus unit and copies back the tile that map.setCursor settled
        // on.
        map.setSelection(focusUnit.posX / 8, focusUnit.posY / 8, false);
        cursorX = map.selCol;
        cursorY = map.selRow;
      }
    }
    lastFrameTime = System.currentTimeMillis();
  }
  
  /**
   * Releases the map and every unit group so the next level starts from empty groups.
   */
  public final void clearLevel()
  {
    map = null;
    for (int i = 0; i < unitsByKind.length; i++) {
      if (unitsByKind[i] != null)
      {
        for (int j = 0; j < unitsByKind[i].length; j++) {
          unitsByKind[i][j] = null;
        }
        unitsByKind[i] = null;
      }
    }
    System.gc();
  }
  
  public final Animator getAnimator(boolean effects)
  {
    if (effects) {
      return effectAnimator;
    }
    return animator;
  }
  
  /**
   * Returns a random entry of the given stringTable row, or an empty string for an index outside
   * the table.
   */
  public static String randomString(byte row)
  {
    if ((row >= 0) && (row < stringTable.length)) {
      return stringTable[row][TileMap.randomInt(stringTable[row].length - 1)];
    }
    return "";
  }
  
  /**
   * First obstacle of group 0 on the tile, or null.
   */
  public final Unit getObstacleAt(int col, int row)
  {
    if (unitsByKind[0] == null) {
      return null;
    }
    for (int i = 0; i < unitsByKind[0].length; i++) {
      if (unitsByKind[0][i].isAt(col, row)) {
        return unitsByKind[0][i];
      }
    }
    return null;
  }
  
  /**
   * Finds a unit on a tile in one group, or in all groups when the group is -1; a tile of (-1, -1)
   * always gives null.
   */
  private Unit findUnitAt(byte group, int col, int row)
  {
    if ((col == -1) && (row == -1)) {
      return null;
    }
    if (group == -1)
    {
      for (int i = 0; i < unitsByKind.length; i++) {
        for (int j = 0; j < unitsByKind[i].length; j++) {
          if (unitsByKind[i][j].isAt(col, row)) {
            return unitsByKind[i][j];
          }
        }
      }
    }
    else
    {
      if (unitsByKind[group] == null) {
        return null;
      }
      for (int i = 0; i < unitsByKind[group].length; i++) {
        if (unitsByKind[group][i].isAt(col, row)) {
          return unitsByKind[group][i];
        }
      }
    }
    return null;
  }
  
  /**
   * Removes a unit from play: clears focus and target links, frees units it controlled, takes it
   * out of its group and the roster, and moves it to group 4 unless it is kind 21, 22 or 23.
   */
  public final void removeUnit(Unit unit)
  {
    if (unit == focusUnit)
    {
      focusUnit = null;
      focusPriority = -1;
    }
    if (unit == missionTarget) {
      missionTarget = null;
    }
    // An alien that is not active was on the player's side, so the units it may control are in
    // group 1; otherwise the search is in the enemy group 2.
    int i = (unit.isAlien) && (!unit.isActive) ? 1 : 2;
    if (unitsByKind[i] != null) {
      for (int j = 0; j < unitsByKind[i].length; j++) {
        if (unitsByKind[i][j].controller == unit)
        {
          unitsByKind[i][j].controller = null;
          unitsByKind[i][j].lastSeen = -1L;
          // The freed unit loses its priority unless it is an alien that is not active.
          if ((!unitsByKind[i][j].isAlien) || (unitsByKind[i][j].isActive)) {
            unitsByKind[i][j].priority = 0;
          }
        }
      }
    }
    // An active alien with no bonus left also frees the kind 16 player unit it was controlling,
    // the first one found.
    if ((unit.health <= 0) && (unit.isAlien) && (unit.isActive) && (unitsByKind[1] != null)) {
      for (int j = 0; j < unitsByKind[1].length; j++) {
        if ((unitsByKind[1][j].kind == 16) && (unitsByKind[1][j].controller == unit))
        {
          unitsByKind[1][j].controller = null;
          break;
        }
      }
    }
    for (int j = 0; j < unitsByKind.length; j++) {
      if (unitsByKind[j] != null) {
        for (int k = 0; k < unitsByKind[j].length; k++) {
          if (unitsByKind[j][k] == unit)
          {
            Unit[] remaining = null;
            // Builds a copy without index k; removing the only unit leaves the group null, the
            // empty state other code tests for.
            if (unitsByKind[j].length > 1)
            {
              remaining = new Unit[unitsByKind[j].length - 1];
              for (int pos = 0; pos < unitsByKind[j].length - 1; pos++) {
                remaining[pos] = unitsByKind[j][(pos < k ? pos : pos + 1)];
              }
            }
            unitsByKind[j] = null;
            unitsByKind[j] = remaining;
            if ((j == 1) && (unit.health <= 0)) {
              // Removes the unit from the roster and shifts later entries left: A, B, C, null
              // without B becomes A, C, null, null; in a full roster the last entry is cleared.
              for (int pos = 0; pos < unitRoster.length; pos++) {
                if (unitRoster[pos] == unit)
                {
                  unitRoster[pos] = null;
                  for (int dst = pos; dst < unitRoster.length; dst++)
                  {
                    if ((dst == unitRoster.length - 1) || (unitRoster[(dst + 1)] == null))
                    {
                      unitRoster[dst] = null;
                      break;
                    }
                    unitRoster[dst] = unitRoster[(dst + 1)];
                  }
                  break;
                }
              }
            }
            // Fallen units of the two sides go to group 4; when the squad leader at index 0 goes,
            // moveRange falls to 0.
            if (((j == 1) || (j == 2)) && (unit.kind != 21) && (unit.kind != 22) && (unit.kind != 23))
            {
              addUnit(unit, 4);
              if ((j == 1) && (k == 0)) {
                moveRange = 0;
              }
            }
            return;
          }
        }
      }
    }
  }
  
  /**
   * Appends one six-short record to objects, copying the old rows into an array one longer.
   */
  private void addObjectRecord(Unit unit)
  {
    short[][] objects_ = new short[objects == null ? 1 : objects.length + 1][];
    if (objects != null)
    {
      for (int i = 0; i < objects.length; i++) {
        objects_[i] = objects[i];
      }
      objects = null;
    }
    objects_[(objects_.length - 1)] = new short[6];
    objects_[(objects_.length - 1)][0] = unit.kind;
    objects_[(objects_.length - 1)][1] = ((short)unit.posX);
    objects_[(objects_.length - 1)][2] = ((short)unit.posY);
    objects_[(objects_.length - 1)][3] = unit.health;
    // Object positions are tile coordinates, so they are multiplied by 8 before the screen
    // conversion.
    int[] arrayOfInt = TileMap.toScreen(unit.posX * 8, unit.posY * 8);
    objects_[(objects_.length - 1)][4] = ((short)arrayOfInt[0]);
    objects_[(objects_.length - 1)][5] = ((short)arrayOfInt[1]);
    objects = objects_;
  }
  
  /**
   * Returns object rows of kind 0 or 2 whose tile lies inside the inclusive rectangle from (col1,
   * row1) to (col2, row2), or null when none does.
   */
  public final short[][] findObjectsInRect(int col1, int row1, int col2, int row2)
  {
    Vector localVector = new Vector();
    short[][] arrayOfShort = null;
    if (objects != null) {
      for (int i = 0; i < objects.length; i++) {
        if ((objects[i] != null) && ((objects[i][0] == 0) || (objects[i][0] == 2)) && (objects[i][1] >= col1) && (objects[i][2] >= row1) && (objects[i][1] <= col2) && (objects[i][2] <= row2)) {
          localVector.addElement(objects[i]);
        }
      }
    }
    if (localVector.size() > 0)
    {
      arrayOfShort = new short[localVector.size()][];
      for (int i = 0; i < localVector.size(); i++) {
        arrayOfShort[i] = ((short[])localVector.elementAt(i));
      }
      localVector.removeAllElements();
    }
    return arrayOfShort;
  }
  
  /**
   * Recomputes enemy visibility every tick: everything is hidden, units in the cargo of player
   * units are shown, and enemies that just left sight stay shown for up to 6 seconds.
   */
  private void updateEnemyTimers()
  {
    if ((unitsByKind[2] == null) || (unitsByKind[1] == null)) {
      return;
    }
    for (int i = 0; i < unitsByKind[2].length; i++) {
      // Kind 22 keeps its visibility and mark from before.
      if (unitsByKind[2][i].kind != 22)
      {
        unitsByKind[2][i].visible = false;
        unitsByKind[2][i].marked = false;
      }
    }
    for (int i = 0; i < unitsByKind[1].length; i++) {
      if (unitsByKind[1][i].cargo != null) {
        for (int j = 0; j < unitsByKind[1][i].cargo.length; j++)
        {
          unitsByKind[1][i].cargo[j].visible = true;
          unitsByKind[1][i].cargo[j].timer = -1L;
          // Units seen by a player unit with attribute 1 equal to 38 are also marked.
          if (unitsByKind[1][i].attribute(1) == 38) {
            unitsByKind[1][i].cargo[j].marked = true;
          }
        }
      }
    }
    // enemies that dropped out of sight stay visible for a while
    for (int i = 0; i < unitsByKind[2].length; i++) {
      if ((!unitsByKind[2][i].visible) && (unitsByKind[2][i].active))
      {
        // Timer -1 means not counting, so it starts at 0. It grows by the frame time only outside
        // action mode; past 6000 ms the enemy is hidden and made inactive. At 60 ms per frame that
        // is about 100 frames.
        if (unitsByKind[2][i].timer == -1L)
        {
          unitsByKind[2][i].timer = 0L;
          unitsByKind[2][i].visible = true;
        }
        else if (unitsByKind[2][i].timer > 6000L)
        {
          unitsByKind[2][i].timer = -1L;
          unitsByKind[2][i].visible = false;
          unitsByKind[2][i].active = false;
        }
        else
        {
          unitsByKind[2][i].visible = true;
          if (!inActionMode) {
            unitsByKind[2][i].timer += System.currentTimeMillis() - lastFrameTime;
          }
        }
      }
    }
  }
  
  /**
   * Appends a unit to a group; group -1 picks one from the kind, and kinds 0 to 11 become object
   * records instead of units.
   */
  public final void addUnit(Unit unit, int group)
  {
    int i = group;
    if (group == -1) {
      switch (unit.kind)
      {
      case 0: 
      case 1: 
      case 2: 
      case 3: 
      case 4: 
      case 5: 
      case 6: 
      case 7: 
      case 8: 
      case 9: 
      case 10: 
      case 11: 
        addObjectRecord(unit);
        return;
      case 12: 
      case 13: 
      case 14: 
        i = 0;
        break;
      case 15: 
      case 16: 
      case 17: 
        i = 1;
        break;
      case 18: 
      case 19: 
      case 20: 
      case 21: 
      case 22: 
      case 23: 
        i = 2;
        break;
      }
    }
    if (i == 3) {
      // A new unit in group 3 sets the scan time to 0 so the next tick may focus on it.
      enemyScanTime = 0L;
    }
    Unit[] arrayOfUnit = new Unit[unitsByKind[i] == null ? 1 : unitsByKind[i].length + 1];
    if (unitsByKind[i] != null) {
      for (int j = 0; j < unitsByKind[i].length; j++) {
        arrayOfUnit[j] = unitsByKind[i][j];
      }
    }
    if (i == 1) {
      // A player unit's slot is its index in group 1, which selects its colour in Unit.colors.
      unit.slot = (unitsByKind[i] == null ? 0 : unitsByKind[i].length);
    }
    arrayOfUnit[(arrayOfUnit.length - 1)] = unit;
    unitsByKind[i] = null;
    unitsByKind[i] = arrayOfUnit;
  }
  
  /**
   * Fills the occupancy grid: every tile -1, then obstacle indexes, then object footprints coded
   * as 5120 plus the object index.
   */
  private void rebuildOccupancyGrid()
  {
    if (map == null) {
      return;
    }
    occupancy = null;
    occupancy = new short[map.rows][map.cols];
    for (int i = 0; i < map.rows; i++) {
      for (int j = 0; j < map.cols; j++) {
        occupancy[i][j] = -1;
      }
    }
    if (unitsByKind[0] != null) {
      for (int i = 0; i < unitsByKind[0].length; i++) {
        // Obstacle positions are tile coordinates and index the grid as [row][column].
        occupancy[unitsByKind[0][i].posY][unitsByKind[0][i].posX] = ((short)(0 + i));
      }
    }
    if (objects != null) {
      for (int i = 0; i < objects.length; i++) {
        try
        {
          // Kinds 8 to 11 cover several tiles; kind 8 covers four tiles along row + 1 and the tile
          // at column + 3 on its own row. Other kinds cover only their own tile.
          switch (objects[i][0])
          {
          case 8: 
            occupancy[(objects[i][2] + 1)][objects[i][1]] = ((short)(5120 + i));
            occupancy[(objects[i][2] + 1)][(objects[i][1] + 1)] = ((short)(5120 + i));
            occupancy[(objects[i][2] + 1)][(objects[i][1] + 2)] = ((short)(5120 + i));
            occupancy[(objects[i][2] + 1)][(objects[i][1] + 3)] = ((short)(5120 + i));
            occupancy[objects[i][2]][(objects[i][1] + 3)] = ((short)(5120 + i));
            break;
          case 9: 
            occupancy[(objects[i][2] + 2)][objects[i][1]] = ((short)(5120 + i));
            occupancy[(objects[i][2] + 2)][(objects[i][1] + 1)] = ((short)(5120 + i));
            occupancy[(objects[i][2] + 1)][(objects[i][1] + 1)] = ((short)(5120 + i));
            occupancy[objects[i][2]][(objects[i][1] + 1)] = ((short)(5120 + i));
            break;
          case 10: 
            occupancy[(objects[i][2] + 1)][objects[i][1]] = ((short)(5120 + i));
            occupancy[(objects[i][2] + 1)][(objects[i][1] + 1)] = ((short)(5120 + i));
            occupancy[(objects[i][2] + 1)][(objects[i][1] + 2)] = ((short)(5120 + i));
            occupancy[objects[i][2]][(objects[i][1] + 2)] = ((short)(5120 + i));
            break;
          case 11: 
            occupancy[(objects[i][2] + 3)][objects[i][1]] = ((short)(5120 + i));
            occupancy[(objects[i][2] + 3)][(objects[i][1] + 1)] = ((short)(5120 + i));
            occupancy[(objects[i][2] + 2)][(objects[i][1] + 1)] = ((short)(5120 + i));
            occupancy[(objects[i][2] + 1)][(objects[i][1] + 1)] = ((short)(5120 + i));
            occupancy[objects[i][2]][(objects[i][1] + 1)] = ((short)(5120 + i));
            break;
          default: 
            occupancy[objects[i][2]][objects[i][1]] = ((short)(5120 + i));
            break;
          }
        }
        catch (Exception localException)
        {
          System.out.println(new StringBuffer().append("prepareObjectPositions error: ").append(objects[i][0]).toString());
        }
      }
    }
  }
  
  /**
   * Decides whether the mission has ended and sets missionEndTime 2 seconds ahead with the result.
   * Returns true when the mission is won or already ending; a lost squad sets result 2 but returns
   * false.
   */
  public final boolean checkMissionComplete(Unit unit, short[] object)
  {
    if (missionEndTime != -1L) {
      return true;
    }
    if (unitsByKind[1] == null)
    {
      missionEndTime = (System.currentTimeMillis() + 2000L);
      missionResult = 2;
      return false;
    }
    // Forced success that also stuns every player unit for 20.
    if (cheatFlags[1])
    {
      missionEndTime = (System.currentTimeMillis() + 2000L);
      missionResult = 1;
      if (unitsByKind[1] != null) {
        for (int i = 0; i < unitsByKind[1].length; i++) {
          if (unitsByKind[1][i] != null) {
            unitsByKind[1][i].stun((short)20);
          }
        }
      }
      return true;
    }
    switch (missionType)
    {
    case 0: 
    {
      // Counts enemies other than kind 22, so kind 22 units do not have to be removed to win.
      int i = 0;
      if (unitsByKind[2] != null) {
        for (int k = 0; k < unitsByKind[2].length; k++) {
          if (unitsByKind[2][k].kind != 22) {
            i++;
          }
        }
      }
      if (i == 0)
      {
        System.out.println("koncime misi, jsou eliminovani vsichni nepratele!");
        missionEndTime = (System.currentTimeMillis() + 2000L);
        missionResult = 1;
        return true;
      }
      break;
    }
    case 1: 
      // Passes when the removed unit is the target, or when an object row given as kind, column
      // and row matches the target.
      if (((unit != null) && (missionTarget != null) && (missionTarget == unit)) || ((object != null) && (missionTarget != null) && (object[0] == missionTarget.kind) && (object[1] == missionTarget.posX) && (object[2] == missionTarget.posY)))
      {
        System.out.println("koncime misi, je znicet objekt, ktery jsme chteli");
        missionEndTime = (System.currentTimeMillis() + 2000L);
        missionResult = 1;
        return true;
      }
      break;
    case 2: 
      if (targetArea != null)
      {
        // Tile bounds to pixels, high side inclusive: {2, 3, 5, 6} gives x from 16 to 48 and y
        // from 24 to 56.
        int m = targetArea[0] * 8;
        int i1 = targetArea[1] * 8;
        int n = (targetArea[2] + 1) * 8;
        int i2 = (targetArea[3] + 1) * 8;
        for (int i4 = 0; i4 < unitsByKind[1].length; i4++) {
          // A player unit with stateFlag -2 inside the area completes the rescue.
          if ((unitsByKind[1][i4].stateFlag == -2) && (unitsByKind[1][i4].posX >= m) && (unitsByKind[1][i4].posY >= i1) && (unitsByKind[1][i4].posX <= n) && (unitsByKind[1][i4].posY <= i2))
          {
            System.out.println("koncime misi, jednotka je zachranena");
            missionEndTime = (System.currentTimeMillis() + 2000L);
            missionResult = 1;
            return true;
          }
        }
      }
      break;
    case 3: 
      // Two stages: a non-alien unit entering spyArea gets stateFlag -2, and a unit with that flag
      // later entering targetArea ends the mission.
      if (spyArea != null)
      {
        int k = spyArea[0] * 8;
        int m = spyArea[1] * 8;
        int n = (spyArea[2] + 1) * 8;
        int i1 = (spyArea[3] + 1) * 8;
        for (int i3 = 0; i3 < unitsByKind[1].length; i3++) {
          if ((!unitsByKind[1][i3].isAlien) && (unitsByKind[1][i3].stateFlag != -2) && (unitsByKind[1][i3].posX >= k) && (unitsByKind[1][i3].posY >= m) && (unitsByKind[1][i3].posX <= n) && (unitsByKind[1][i3].posY <= i1))
          {
            unitsByKind[1][i3].stateFlag = -2;
            System.out.println("jednotka dobehla do spy oblasti");
          }
        }
      }
      if (targetArea != null)
      {
        int k = targetArea[0] * 8;
        int m = targetArea[1] * 8;
        int n = (targetArea[2] + 1) * 8;
        int i1 = (targetArea[3] + 1) * 8;
        for (int i3 = 0; i3 < unitsByKind[1].length; i3++) {
          if ((!unitsByKind[1][i3].isAlien) && (unitsByKind[1][i3].stateFlag == -2) && (unitsByKind[1][i3].posX >= k) && (unitsByKind[1][i3].posY >= m) && (unitsByKind[1][i3].posX <= n) && (unitsByKind[1][i3].posY <= i1))
          {
            System.out.println("koncime misi, spionaz dokoncena");
            missionEndTime = (System.currentTimeMillis() + 2000L);
            missionResult = 1;
            return true;
          }
        }
      }
      break;
    }
    return false;
  }
  
  /**
   * True when no other unit of the same side is on the tile; a kind 16 unit held by an active
   * controller does not block it.
   */
  public final boolean canPlaceUnit(Unit unit, int col, int row)
  {
    int i = !unit.isAlien ? 1 : 2;
    if (unitsByKind[i] == null) {
      return true;
    }
    for (int j = 0; j < unitsByKind[i].length; j++) {
      if ((unitsByKind[i][j] != unit) && ((unitsByKind[i][j].kind != 16) || (unitsByKind[i][j].controller == null) || (!unitsByKind[i][j].controller.isActive)) && (unitsByKind[i][j].posX / 8 == col) && (unitsByKind[i][j].posY / 8 == row)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * First player unit on the tile, comparing pixel positions divided by 8.
   */
  public final Unit getPlayerUnitAt(int col, int row)
  {
    if (unitsByKind[1] == null) {
      return null;
    }
    for (int i = 0; i < unitsByKind[1].length; i++) {
      if ((unitsByKind[1][i] != null) && (unitsByKind[1][i].posX / 8 == col) && (unitsByKind[1][i].posY / 8 == row)) {
        return unitsByKind[1][i];
      }
    }
    return null;
  }
  
  /**
   * Draws the loading bar at the bottom with a border and a fill in proportion to progress. On a
   * 176 pixel wide screen the bar is 168 wide with a 164 inner width, so progress 50 of 175 fills
   * 46 pixels; the fill is capped at the inner width.
   */
  public final void drawProgressBar(Graphics g)
  {
    if (progressMax == 0) {
      return;
    }
    if (barWidth == 0)
    {
      barWidth = (screenWidth - 8);
      barHeight = 10;
      barX = ((screenWidth - barWidth) / 2);
      barY = (getHeight() - barHeight - 2);
    }
    int i = progress * (barWidth - 4) / progressMax;
    if (i > barWidth - 4) {
      i = barWidth - 4;
    }
    g.setClip(barX, barY, barWidth, barHeight);
    g.setColor(0);
    g.fillRect(barX, barY, barWidth, barHeight);
    g.setColor(16777215);
    g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
    g.setColor(14737632);
    g.fillRect(barX + 2, barY + 2, i, barHeight - 4);
  }
  
  /**
   * Forces an immediate paint during long loads on the calling thread, at most once every 100 ms
   * and never from inside paint.
   */
  public final void requestRepaint()
  {
    if ((nextRepaintTime < System.currentTimeMillis()) && (!isPainting))
    {
      nextRepaintTime = (System.currentTimeMillis() + 100L);
      repaint();
      serviceRepaints();
    }
  }
  
  /**
   * Draws the logo while it is set, otherwise the startup screen, the level or the menu depending
   * on state. In a level it draws terrain, units, markers, cursor icon, overlay, shade, bottom
   * bar, message, banner, top line and the bottom label, in that order.
   */
  public final void paint(Graphics g)
  {
    isPainting = true;
    if (logoImage != null)
    {
      g.setColor(16777215);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.drawImage(logoImage, (getWidth() - logoImage.getWidth()) / 2, (getHeight() - logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      isPainting = false;
      return;
    }
    try
    {
      if (state == 2)
      {
        // The first paint records the screen size that initGame and TileMap use later.
        if (screenWidth == -1)
        {
          screenWidth = getWidth();
          screenHeight = getHeight();
        }
        // The background is drawn only on the first paint; later ones update only the bar.
        if ((needsBackground) && (backgroundImage != null))
        {
          needsBackground = false;
          g.setColor(0);
          g.fillRect(0, 0, getWidth(), getHeight());
          if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          }
          if (titleImage != null) {
            g.drawImage(titleImage, 19, 14, Graphics.TOP | Graphics.LEFT);
          }
        }
        drawProgressBar(g);
      }
      else if (state == 3)
      {
        if ((dirty) && (!mapMode))
        {
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight - 30);
        }
        g.setFont(font);
        if ((map != null) && (dirty))
        {
          if (!mapMode)
          {
            g.setColor(map.bgColor);
            g.fillRect(map.originX, map.originY, map.viewWidth, map.viewHeight);
            // Space below the view is cleared, and a line or frame marks the edge of the view.
            if (screenHeight > map.viewHeight)
            {
              g.setColor(0);
              g.fillRect(0, map.viewHeight + 1, screenWidth, screenHeight - map.viewHeight - 1);
            }
            g.setColor(10526880);
            if (map.viewWidth == screenWidth) {
              g.drawLine(0, map.viewHeight, screenWidth, map.viewHeight);
            } else {
              g.drawRect(map.originX - 1, map.originY - 1, map.viewWidth + 1, map.viewHeight + 1);
            }
            map.applyOffset(g);
            map.paintObjects(g, inActionMode);
            // outline units hidden behind tall tiles or obstacles
            if (unitsByKind[1] != null) {
              for (int i = 0; i < unitsByKind[1].length; i++) {
                if ((unitsByKind[1][i].kind != 16) || (unitsByKind[1][i].controller == null) || (!unitsByKind[1][i].controller.isActive))
                {
                  // A unit counts as hidden when one of the next four tiles on its diagonal has a
                  // tile size above 0 or holds an obstacle; the marker is then drawn over it so it
                  // stays visible.
                  int j = unitsByKind[1][i].posX / 8;
                  int k = unitsByKind[1][i].posY / 8;
                  boolean m = false;
                  for (int n = 0; n < 4; n++) {
                    if (map.getTileSize(j + n, k + n) > 0)
                    {
                      drawTargetMarker(g, j, k, 65280, true, 16, true);
                      m = true;
                      break;
                    }
                  }
                  if ((!m) && (unitsByKind[0] != null)) {
                    for (int n = 0; n < unitsByKind[0].length; n++)
                    {
                      int i1 = unitsByKind[0][n].posX - j;
                      if ((i1 == unitsByKind[0][n].posY - k) && (i1 >= 0) && (i1 < 4))
                      {
                        drawTargetMarker(g, j, k, 65280, true, 16, true);
                        break;
                      }
                    }
                  }
                }
              }
            }
            if (unitsByKind[2] != null) {
              for (int i = 0; i < unitsByKind[2].length; i++) {
                // Same hidden-unit test for visible enemies, with the marker in another colour.
                if (unitsByKind[2][i].visible)
                {
                  int j = unitsByKind[2][i].posX / 8;
                  int k = unitsByKind[2][i].posY / 8;
                  boolean m = false;
                  for (int n = 0; n < 4; n++) {
                    if (map.getTileSize(j + n, k + n) > 0)
                    {
                      drawTargetMarker(g, j, k, 16711680, true, 16, true);
                      m = true;
                      break;
                    }
                  }
                  if ((!m) && (unitsByKind[0] != null)) {
                    for (int n = 0; n < unitsByKind[0].length; n++)
                    {
                      int i1 = unitsByKind[0][n].posX - j;
                      if ((i1 == unitsByKind[0][n].posY - k) && (i1 >= 0) && (i1 < 4))
                      {
                        drawTargetMarker(g, j, k, 16711680, true, 16, true);
                        break;
                      }
                    }
                  }
                }
              }
            }
            // The cursor marker is drawn while a target is being chosen or while the player moves
            // the cursor.
            if (((inActionMode) && (hasTarget)) || (inputMode == 1) || (inputMode == 3))
            {
              int i = map.selCol;
              int j = map.selRow;
              int k = 16776960;
              // Colour shows the cursor state: one for a blocked tile, one for a visible enemy and
              // a default otherwise.
              if (cursorBlocked) {
                k = 11579568;
              } else if (hoverTarget != null) {
                k = 65280;
              }
              // For order 4 with a lead unit of attribute 1 equal to 34, the marker sits on the
              // lead unit, since that order needs no target tile.
              if ((selectedUnits != null) && (actionList != null) && (actionIndex != -1) && (actionList[actionIndex] == 4) && (selectedUnits[0].attribute(1) == 34))
              {
                i = selectedUnits[0].posX / 8;
                j = selectedUnits[0].posY / 8;
                k = 65280;
              }
              // Isometric tile to screen: x = (rows + col - row - 1) * 8 - 1 and y = (col + row) *
              // 4 - 1. With 20 rows, column 3 and row 5 give x 135 and y 31.
              int m = (map.rows + i - j - 1) * 8 - 1;
              int i3 = (i + j) * 4 - 1;
              drawTargetMarker(g, i, j, k, false, 16, true);
              // n is the row of the icon strip in images[56], each row 12 pixels high, and -1 for
              // no icon; i4 asks for a red cross over it.
              byte n = -1;
              boolean i4 = false;
              Unit localUnit = getPlayerUnitAt(cursorX, cursorY);
              if ((actionList != null) && (actionIndex != -1)) {
                switch (actionList[actionIndex])
                {
                case 0: 
                  if (!cursorBlocked) {
                    // For a move order: 1 over an enemy, 5 over an unselected own unit, 0
                    // otherwise.
                    n = (byte)(hoverTarget != null ? 1 : (cursorOnUnit) && ((localUnit == null) || (!localUnit.selected)) ? 5 : 0);
                  }
                  if (hoverTarget == null) {
                    for (int i5 = 0; i5 < selectedUnits.length; i5++)
                    {
                      short[] arrayOfShort = selectedUnits[i5].targetPos();
                      // A cross when any selected unit, measured from its current target or its
                      // position, is more than 200 from the cursor tile centre.
                      if (Unit.distance(arrayOfShort == null ? selectedUnits[i5].posX : arrayOfShort[0] * 8 + 4, arrayOfShort == null ? selectedUnits[i5].posY : arrayOfShort[1] * 8 + 4, cursorX * 8 + 4, cursorY * 8 + 4) > 200)
                      {
                        i4 = true;
                        break;
                      }
                    }
                  }
                  break;
                case 1: 
                  n = 2;
                  break;
                case 2: 
                  if (!cursorBlocked)
                  {
                    n = (byte)((cursorOnUnit) && ((localUnit == null) || (!localUnit.selected)) ? 5 : 3);
                    if (n == 3)
                    {
                      i4 = true;
                      // Order 2 shows a cross unless a selected kind 16 unit has not moved yet.
                      for (int i5 = 0; i5 < unitsByKind[1].length; i5++) {
                        if ((unitsByKind[1][i5].selected) && (unitsByKind[1][i5].kind == 16) && (!unitsByKind[1][i5].hasMoved))
                        {
                          i4 = false;
                          break;
                        }
                      }
                    }
                  }
                  break;
                case 3: 
                  if (!cursorBlocked) {
                    n = 3;
                  }
                  break;
                case 4: 
                  if ((cursorBlocked) && (selectedUnits[0].attribute(1) != 34)) {
                    break;
                  }
                  n = 4;
                  // Order 4 gets a cross unless the lead has attribute 34 or the cursor is on an
                  // own unit.
                  i4 = (selectedUnits[0].attribute(1) != 34) && (!cursorOnUnit);
                  break;
                }
              }
              if ((n == -1) && (cursorOnUnit) && ((localUnit == null) || (!localUnit.selected))) {
                n = 5;
              }
              if (n != -1)
              {
                // Clips to a 20 by 12 cell and shifts the strip up by n * 12 to show one icon.
                g.setClip(m + 8 - 10, i3 + 4 - 6, 20, 12);
                g.drawImage(images[56], m + 8 - 10, i3 + 4 - 6 - n * 12, Graphics.TOP | Graphics.LEFT);
                if (i4)
                {
                  g.setColor(16711680);
                  g.drawLine(m, i3, m + 16, i3 + 8);
                  g.drawLine(m, i3 + 8, m + 16, i3);
                  g.drawLine(m + 1, i3, m + 16 + 1, i3 + 8);
                  g.drawLine(m + 1, i3 + 8, m + 16 + 1, i3);
                }
              }
            }
            map.restoreOffset(g);
          }
          else if (mapDirty)
          {
            mapDirty = false;
            map.paint(g);
          }
          if ((actionMenuOpen) && (!hasTarget)) {
            // Tiles images[49] over the view in 20 pixel steps while the bar is open and no target
            // is being chosen.
            for (int i = 0; i < map.viewHeight / 20 + 1; i++) {
              for (int j = 0; j < map.viewWidth / 20 + 1; j++) {
                g.drawImage(images[49], map.originX + j * 20, map.originY + i * 20, Graphics.TOP | Graphics.LEFT);
              }
            }
          }
          if (actionMenuOpen) {
            drawBottomBar(g);
          }
          if (message != null)
          {
            // The message sits above the bottom bar when it is open, else above the bottom label.
            g.setClip(0, map.viewHeight - (actionMenuOpen ? 23 : font.getHeight() + 5) - font.getHeight() - 1, screenWidth, font.getHeight());
            g.setColor(messageColor);
            g.drawString(message, 1 - messageScrollX, map.viewHeight - (actionMenuOpen ? 23 : font.getHeight() + 5) - font.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
          }
          if (inActionMode)
          {
            int i = statusVisible ? font.getHeight() + 4 : 2;
            g.setClip(2, i, 20, 20);
            g.drawImage(images[48], 2, i - 20 * (animFrame & 0xF), Graphics.TOP | Graphics.LEFT);
            int j = i + (20 - font.getHeight()) / 2;
            g.setClip(24, j, screenWidth - 24, font.getHeight() + 1);
            g.setColor(0);
            g.drawString(uiStrings[3], 25 - scrollOffset, j + 1, Graphics.TOP | Graphics.LEFT);
            // Green level follows the frame: frame 0 gives 255 and frame 4 gives 135 in the green
            // byte; the black copy one pixel over gives a shadow.
            g.setColor(30 * (5 - (animFrame & 0xF)) + 105 << 8);
            g.drawString(uiStrings[3], 24 - scrollOffset, j, Graphics.TOP | Graphics.LEFT);
          }
          if ((statusVisible) && (marqueeIndex != -1))
          {
            g.setClip(0, 0, screenWidth, font.getHeight() + 2);
            if (mapMode)
            {
              g.setColor(0);
              g.fillRect(0, 0, screenWidth, font.getHeight() + 1);
            }
            g.setColor(16777215);
            g.drawString(uiStrings[marqueeIndex], 1 - marqueeX, 1, Graphics.TOP | Graphics.LEFT);
          }
          if (!inActionMode)
          {
            g.setFont(font);
            // Outside action mode a frame with stringTable[11][0] is drawn in the bottom left
            // corner.
            MenuScreen.drawFrame(g, (byte)1, 0, screenHeight - font.getHeight() - 8, font.stringWidth(stringTable[11][0]) + 31, font.getHeight() + 8);
            g.setClip(9, screenHeight - font.getHeight() - 1, screenWidth, font.getHeight() + 1);
            g.setColor(16777215);
            g.drawString(stringTable[11][0], 9, screenHeight - font.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
      else if (state == 1)
      {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        menu.paint(g);
      }
    }
    catch (Exception localException) {}
    isPainting = false;
  }
  
  /**
   * Outlines an isometric diamond of width size and height size/2 on a tile, with a cross through
   * it when asked and clipped to the diamond box when asked. Size 16 gives a 16 by 8 diamond; it
   * uses the static map for the row count.
   */
  public static void drawTargetMarker(Graphics g, int col, int row, int color, boolean cross, int size, boolean clip)
  {
    int i = (map.rows + col - row - 1) * (size / 2) - 1;
    int j = (col + row) * (size / 4) - 1;
    g.setColor(color);
    if (clip) {
      g.setClip(i, j, size + 1, size / 2 + 1);
    }
    g.drawLine(i, j + size / 4, i + size / 2, j);
    g.drawLine(i + size / 2, j, i + size, j + size / 4);
    g.drawLine(i, j + size / 4, i + size / 2, j + size / 2);
    g.drawLine(i + size / 2, j + size / 2, i + size, j + size / 4);
    if (cross)
    {
      g.drawLine(i + size / 2, j, i + size / 2, j + size / 2);
      g.drawLine(i + size / 2 - 1, j, i + size / 2 - 1, j + size / 2);
      g.drawLine(i, j + size / 4, i + size, j + size / 4);
    }
  }
  
  /**
   * Draws the 22 pixel bar at the bottom: tiled background, right-hand cap, portraits of the squad
   * 20 pixels apart, two numbers for the selected unit and its name or kind just above.
   */
  private void drawBottomBar(Graphics g)
  {
    int i = screenHeight - 22;
    g.setFont(font);
    g.setColor(5263615);
    g.setClip(0, i, screenWidth - images[69].getWidth(), screenHeight - i);
    // Tiles images[68] from right to left, shifted 5 pixels left, up to the right-hand cap.
    for (int j = (screenWidth - images[69].getWidth()) / images[68].getWidth(); j >= 0; j--) {
      g.drawImage(images[68], j * images[68].getWidth() - 5, i, Graphics.TOP | Graphics.LEFT);
    }
    g.setClip(0, i, screenWidth, screenHeight - i);
    g.drawImage(images[69], screenWidth - images[69].getWidth(), i, Graphics.TOP | Graphics.LEFT);
    g.drawImage(images[70], screenWidth - images[69].getWidth() - images[70].getWidth(), i, Graphics.TOP | Graphics.LEFT);
    if (unitsByKind[1] == null) {
      return;
    }
    int j = 0;
    for (int k = 0; k < unitsByKind[1].length; k++) {
      // Kind 16 units held by an active controller get no portrait, so portrait positions can
      // differ from group indexes.
      if ((unitsByKind[1][k].kind != 16) || (unitsByKind[1][k].controller == null) || (!unitsByKind[1][k].controller.isActive))
      {
        g.setColor(unitsByKind[1][k].selected ? 11579568 : 0);
        g.fillRect(j * 20, i + 2, 20, 20);
        g.drawImage(images[(50 + (unitsByKind[1][k].kind - 15))], j * 20, i + 2, Graphics.TOP | Graphics.LEFT);
        if (k == selectedUnit)
        {
          g.setColor(16776960);
          g.drawRect(j * 20, i + 2, 19, 19);
        }
        j++;
      }
    }
    g.setColor(16777215);
    // statusBits holds a number in its low 10 bits and a kind index in the high 6: 0x0C05 gives 5
    // and kind 3.
    short s = unitsByKind[1][selectedUnit].statusBits();
    String str = null;
    drawNumber(g, unitsByKind[1][selectedUnit].health / 100, screenWidth - 13, i + 4, 13);
    drawNumber(g, s & 0x3FF, screenWidth - 13, i + 14, 13);
    if (message != null) {
      return;
    }
    if (statusPageDeadline == -1L)
    {
      // With no message and no attack timer the name is shown only while map.scrollDone is false.
      if (map.scrollDone) {
        return;
      }
      str = unitsByKind[1][selectedUnit].isAlien ? "Alien" : new StringBuffer().append(Unit.prefixes[((unitsByKind[1][selectedUnit].nameCode & 0xFF00) >> 8)]).append(". ").append(Unit.names[(unitsByKind[1][selectedUnit].nameCode & 0xFF)]).toString();
      g.setColor(Unit.colors[unitsByKind[1][selectedUnit].slot]);
      g.setClip(2, i - font.getHeight() - 2, screenWidth, i - font.getHeight() - 2);
      g.drawString(str, 2, i - font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      str = Unit.kindName((s & 0xFC00) >> 10);
      g.setClip(0, i - font.getHeight() - 2, screenWidth, i - font.getHeight() - 2);
      g.drawString(str, 1, i - font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  /**
   * Maps a key code to an action: 0 and 1 the soft keys, 2 fire, 3 to 6 up, down, left and right,
   * 7 to 16 the digits 0 to 9, 17 '#' and 18 '*', and -500 for anything else.
   */
  private int mapKeyToAction(int keyCode)
  {
    int rc = -500;
    // soft keys differ between vendors, several codes map to the same action
    switch (keyCode)
    {
    case -203: 
    case -22: 
    case -7: 
    case -4: 
    case 22: 
      rc = 1;
      break;
    case -202: 
    case -21: 
    case -6: 
    case -1: 
    case 21: 
      rc = 0;
      break;
    case KEY_POUND: 
      rc = 17;
      break;
    case KEY_STAR: 
      rc = 18;
      break;
    case KEY_NUM0: 
      rc = 7;
      break;
    case KEY_NUM1: 
      rc = 8;
      break;
    case KEY_NUM2: 
      rc = 9;
      break;
    case KEY_NUM3: 
      rc = 10;
      break;
    case KEY_NUM4: 
      rc = 11;
      break;
    case KEY_NUM5: 
      rc = 12;
      break;
    case KEY_NUM6: 
      rc = 13;
      break;
    case KEY_NUM7: 
      rc = 14;
      break;
    case KEY_NUM8: 
      rc = 15;
      break;
    case KEY_NUM9: 
      rc = 16;
      break;
    }
    int gameAction;
    try
    {
      gameAction = getGameAction(keyCode);
    }
    catch (Exception e)
    {
      return rc;
    }
    // A game action from the device overrides the digit mapping, except where the digit was kept
    // on purpose, such as 8 and 18 on UP; a soft key keeps its own action on LEFT, RIGHT and FIRE.
    switch (gameAction)
    {
    case Canvas.UP: 
      if ((rc != 8) && (rc != 18)) {
        rc = 3;
      }
      break;
    case Canvas.LEFT: 
      if ((keyCode != -6) && (rc != 9)) {
        rc = 5;
      }
      break;
    case Canvas.RIGHT: 
      if ((keyCode != -7) && (rc != 18)) {
        rc = 6;
      }
      break;
    case Canvas.DOWN: 
      if (rc != 10) {
        rc = 4;
      }
      break;
    case Canvas.FIRE: 
      if ((rc != 0) && (rc != 1) && (rc != 17)) {
        rc = 2;
      }
      break;
    }
    return rc;
  }
  
  /**
   * 0 closes the action menu and clears orders and selection, 1 opens it (or leaves target
   * choice), and 2 starts target choice on the map for the selection.
   */
  private void handleMenuAction(byte action)
  {
    switch (action)
    {
    case 0: 
      startMarquee((byte)0);
      inputMode = 0;
      actionMenuOpen = false;
      inActionMode = false;
      hasTarget = false;
      for (int i = 0; i < unitsByKind[1].length; i++)
      {
        // Closing the menu cancels pending orders of every player unit.
        unitsByKind[1][i].clearOrder();
        unitsByKind[1][i].selected = false;
      }
      dirty = true;
      actionList = null;
      actionIndex = -1;
      followCursor = true;
      message = null;
      messageScrollX = -1;
      messageDeadline = -1L;
      break;
    case 1: 
      if (!inActionMode)
      {
        Unit localUnit = null;
        if (unitsByKind[1] != null)
        {
          localUnit = unitsByKind[1][0];
          for (int j = 0; j < unitsByKind[1].length; j++) {
            // Opens the menu on the first unit shown on screen, or on the first unit of the squad
            // if none is.
            if (((unitsByKind[1][j].kind != 16) || (unitsByKind[1][j].controller == null) || (!unitsByKind[1][j].controller.isActive)) && (map.isPointVisible(unitsByKind[1][j].posX, unitsByKind[1][j].posY)))
            {
              localUnit = unitsByKind[1][j];
              break;
            }
          }
        }
        selectUnit(localUnit);
        // The bar opens with soldiers to pick, as its hint says; up starts the target choice.
        hasTarget = false;
        animDeadline = (System.currentTimeMillis() + 150L);
        animFrame = 0;
      }
      else
      {
        hasTarget = false;
        // Repaints at once with the target cleared before dirty is set again.
        repaint();
        serviceRepaints();
        dirty = false;
      }
      startMarquee((byte)1);
      dirty = true;
      break;
    case 2: 
      hasTarget = true;
      dirty = true;
      rebuildSelection();
      startMarquee((byte)2);
      // Puts the camera and the map cursor on the stored cursor tile.
      centerCameraOn(cursorX * 8, cursorY * 8);
      map.setSelection(cursorX, cursorY, false);
      break;
    }
    if (mapMode) {
      mapDirty = true;
    }
  }
  
  /**
   * Dismisses the logo, passes keys to the menu in state 1, and in a level first checks key
   * sequences, then switches cursor ownership, then runs the action.
   */
  public final void keyPressed(int keyCode)
  {
    if (logoImage != null)
    {
      logoImage = null;
      initGame();
      return;
    }
    int i = mapKeyToAction(keyCode);
    switch (state)
    {
    case 1: 
      menu.handleKey(i);
      break;
    case 3: 
      if (checkCheatCode(keyCode)) {
        return;
      }
      // Outside action mode, the first key from modes 0 or 2 gives the cursor to the player
      // without moving it, and a direction in mode 1 holds it in mode 3; soft keys, '#', '*' and 0
      // are not affected.
      if ((!inActionMode) && (i != 0) && (i != 1) && (i != 17) && (i != 18) && (i != 7) && (inputMode != 3))
      {
        if ((inputMode == 0) || (inputMode == 2))
        {
          if ((focusUnit == null) || (focusUnit.finished))
          {
            switch (inputMode)
            {
            case 0: 
            case 2: 
              inputMode = 1;
              break;
            case 1: 
              inputMode = 3;
              break;
            }
          }
          else {
            // While the focus unit is still acting the cursor goes straight to mode 3.
            inputMode = 3;
          }
          updateCursorFlags();
          return;
        }
        if ((i == 5) || (i == 6) || (i == 3) || (i == 4))
        {
          if ((focusUnit == null) || (focusUnit.finished))
          {
            switch (inputMode)
            {
            case 0: 
            case 2: 
              inputMode = 1;
              break;
            case 1: 
              inputMode = 3;
              break;
            }
          }
          else {
            inputMode = 3;
          }
          if (mapMode) {
            map.renderCache();
          }
          updateCursorFlags();
          return;
        }
      }
      // The player unit under the cursor, used by several actions below.
      Unit localUnit = findUnitAt((byte)1, map.selCol, map.selRow);
      switch (i)
      {
      case 0: 
        if (!inActionMode) {
          handleMenuAction((byte)1);
        } else {
          handleMenuAction((byte)0);
        }
        break;
      case 1: 
        menu.handleAction(true, (byte)0);
        break;
      case 2: 
        if (!inActionMode)
        {
          if ((localUnit != null) && ((localUnit.kind != 16) || (localUnit.controller == null) || (!localUnit.controller.isActive)))
          {
            selectUnit(localUnit);
            return;
          }
          break;
        }
        if ((actionMenuOpen) && (!hasTarget) && (selectedUnit != -1))
        {
          unitsByKind[1][selectedUnit].selected = (!unitsByKind[1][selectedUnit].selected);
          break;
        }
        if ((actionMenuOpen) && (hasTarget))
        {
          int col = map.selCol;
          int row = map.selRow;
          byte choice = -1;
          if ((actionList != null) && (actionIndex != -1)) {
            choice = actionList[actionIndex];
          }
          switch (choice)
          {
          // Move or attack: fire on an own unit selects it instead, and with no order chosen
          // nothing else happens.
          case -1: 
          case 0: 
          {
            if ((localUnit != null) && ((localUnit.kind != 16) || (localUnit.controller == null) || (!localUnit.controller.isActive)))
            {
              selectUnit(localUnit);
              return;
            }
            if (choice == -1) {
              return;
            }
            boolean[] arrayOfBoolean = new boolean[neighborOffsets.length];
            boolean spread = false;
            for (int i5 = 0; i5 < arrayOfBoolean.length; i5++) {
              arrayOfBoolean[i5] = false;
            }
            // With no enemy under the cursor, the move is refused with a message when a selected
            // unit is more than 200 from the target tile.
            if (hoverTarget == null) {
              for (int i5 = 0; i5 < unitsByKind[1].length; i5++)
              {
                short[] arrayOfShort;
                if ((unitsByKind[1][i5].selected) && (Unit.distance((arrayOfShort = unitsByKind[1][i5].targetPos()) == null ? unitsByKind[1][i5].posX : arrayOfShort[0] * 8 + 4, arrayOfShort == null ? unitsByKind[1][i5].posY : arrayOfShort[1] * 8 + 4, col * 8 + 4, row * 8 + 4) > 200))
                {
                  showUnitMessage(unitsByKind[1][i5], randomString((byte)10));
                  return;
                }
              }
            }
            // several selected units spread out over the free neighbour tiles
            for (int i5 = 0; i5 < unitsByKind[1].length; i5++)
            {
              int destCol = col;
              int destRow = row;
              if (unitsByKind[1][i5].selected)
              {
                // Once a unit cannot step onto the target tile, it and the units after it each
                // take the next free walkable neighbour tile, marked so no two units share one.
                if ((!spread) && (!canStepTo(unitsByKind[1][i5], destCol, destRow))) {
                  spread = true;
                }
                if (spread) {
                  for (int dir = 0; dir < arrayOfBoolean.length; dir++) {
                    if ((!arrayOfBoolean[dir]) && (map.isTileEmpty(destCol + neighborOffsets[dir][0], destRow + neighborOffsets[dir][1])) && (canStepTo(unitsByKind[1][i5], destCol + neighborOffsets[dir][0], destRow + neighborOffsets[dir][1])))
                    {
                      arrayOfBoolean[dir] = true;
                      destCol += neighborOffsets[dir][0];
                      destRow += neighborOffsets[dir][1];
                      break;
                    }
                  }
                }
                if (map.isTileEmpty(destCol, destRow))
                {
                  if (hoverTarget != null)
                  {
                    // Order 1 with an enemy target, otherwise order 0, but not onto a kind 16 unit
                    // held by an active controller.
                    setUnitOrder(unitsByKind[1][i5], (byte)1, destCol, destRow, hoverTarget);
                  }
                  else
                  {
                    if (cursorOnObstacle) {
                      continue;
                    }
                    setUnitOrder(unitsByKind[1][i5], (byte)0, destCol, destRow, hoverTarget);
                  }
                  spread = true;
                }
              }
            }
            break;
          }
          case 1: 
          case 2: 
          case 3: 
          case 4: 
            for (int i2 = 0; i2 < unitsByKind[1].length; i2++) {
              if (unitsByKind[1][i2].selected) {
                // Other orders go to each selected unit: 1 gives order 4 at the tile, 2 gives
                // order 5 on an enemy that is not kind 22 or 23 for units that have not moved, 3
                // gives order 8 and 4 depends on the unit's attribute 1.
                switch (choice)
                {
                case 1: 
                  setUnitOrder(unitsByKind[1][i2], (byte)4, col, row, null);
                  break;
                case 2: 
                  if ((hoverTarget != null) && (!unitsByKind[1][i2].hasMoved) && (hoverTarget.kind != 22) && (hoverTarget.kind != 23)) {
                    setUnitOrder(unitsByKind[1][i2], (byte)5, col, row, hoverTarget);
                  }
                  break;
                case 3: 
                  setUnitOrder(unitsByKind[1][i2], (byte)8, -1, -1, null);
                  break;
                case 4: 
                  byte attribute = unitsByKind[1][i2].attribute(1);
                  if (attribute == 34)
                  {
                    Unit actor = unitsByKind[1][i2];
                    actor.activate(actor);
                  }
                  else if ((cursorOnUnit) && (attribute == 33))
                  {
                    Unit target = findUnitAt((byte)1, col, row);
                    setUnitOrder(unitsByKind[1][i2], (byte)3, -1, -1, target);
                  }
                  break;
                }
              }
            }
            break;
          }
        }
        break;
      case 3: 
        // With the cursor free a direction key sets its held bit, clears the opposite one and
        // moves one tile; with the bar open and no target, up starts target choice.
        if ((actionsEnabled) && ((!actionMenuOpen) || (hasTarget)))
        {
          clearMoveFlag(8);
          if (followCursor)
          {
            setMoveFlag(4);
            moveSelection(0);
          }
        }
        else if ((actionMenuOpen) && (!hasTarget))
        {
          handleMenuAction((byte)2);
        }
        break;
      case 4: 
        if ((actionsEnabled) && ((!actionMenuOpen) || (hasTarget)))
        {
          clearMoveFlag(4);
          if (followCursor)
          {
            setMoveFlag(8);
            moveSelection(4);
          }
        }
        break;
      case 5: 
        if ((actionsEnabled) && ((!actionMenuOpen) || (hasTarget)))
        {
          clearMoveFlag(2);
          if (followCursor)
          {
            setMoveFlag(1);
            moveSelection(6);
          }
        }
        else if (actionMenuOpen)
        {
          // With the bar open, left and right move the frame between units.
          cycleSelection(-1, false);
          if (mapMode) {
            mapDirty = true;
          }
        }
        break;
      case 6: 
        if ((actionsEnabled) && ((!actionMenuOpen) || (hasTarget)))
        {
          clearMoveFlag(1);
          if (followCursor)
          {
            setMoveFlag(2);
            moveSelection(2);
          }
        }
        else if (actionMenuOpen)
        {
          cycleSelection(1, false);
          if (mapMode) {
            mapDirty = true;
          }
        }
        break;
      case 7: 
        // Toggles the map overview; leaving it resets the normal view.
        mapMode = (!mapMode);
        if (mapMode)
        {
          map.centerScroll(true);
          map.renderCache();
          mapDirty = true;
        }
        else
        {
          map.renderCacheAround();
        }
        break;
      case 8: 
        // Key 1 switches between target choice and the bar.
        if (inActionMode) {
          if (!hasTarget) {
            handleMenuAction((byte)2);
          } else {
            handleMenuAction((byte)1);
          }
        }
        break;
      case 17: 
        if (actionMenuOpen)
        {
          if (hasTarget)
          {
            // During target choice '#' cycles through the offered orders, unless the cursor is on
            // an unselected own unit.
            if ((actionList != null) && ((!cursorOnUnit) || ((localUnit != null) && (localUnit.selected))))
            {
              actionIndex = ((byte)(actionIndex + 1));
              if (actionIndex >= actionList.length) {
                actionIndex = 0;
              }
              updateFollowMode();
            }
            break;
          }
          // In the bar '#' starts the 3 second timer, and pressing again restarts it and asks the
          // framed unit to refresh.
          if (statusPageDeadline == -1L)
          {
            statusPageDeadline = (System.currentTimeMillis() + 3000L);
          }
          else
          {
            statusPageDeadline = (System.currentTimeMillis() + 3000L);
            unitsByKind[1][selectedUnit].requestRefresh();
          }
          dirty = true;
          if (mapMode) {
            mapDirty = true;
          }
        }
        else
        {
          selectNextUnit(true);
        }
        break;
      case 18: 
        if (actionMenuOpen)
        {
          if (hasTarget)
          {
            cycleSelection(1, true);
            if (mapMode) {
              mapDirty = true;
            }
          }
        }
        else {
          selectNextUnit(false);
        }
        break;
      }
      return;
    }
  }
  
  /**
   * Gives a unit an order and makes it the focus with a priority from the order: 0 gives 3, 1
   * gives 5, 3 gives 2, 4 and 5 give 4, 8 gives 1 and other codes 0.
   */
  private void setUnitOrder(Unit unit, byte order, int col, int row, Unit target)
  {
    unit.setOrder(order, col, row, target);
    focusUnit = unit;
    byte b = 0;
    switch (order)
    {
    case 0: 
      b = 3;
      break;
    case 1: 
      b = 5;
      break;
    case 3: 
      b = 2;
      break;
    case 4: 
      b = 4;
      break;
    case 5: 
      b = 4;
      break;
    case 8: 
      b = 1;
      break;
    }
    unit.priority = b;
    focusPriority = focusUnit.priority;
  }
  
  /**
   * Moves the frame by step with wrap-around, skipping kind 16 units held by an active
   * controller; with selectOnly the new unit becomes the only selected one. The cursor then
   * moves to the farthest visible neighbour on screen, or else to the unit.
   */
  private void cycleSelection(int step, boolean selectOnly)
  {
    // A running attack timer is stopped and the old framed unit reset first.
    if (statusPageDeadline != -1L)
    {
      statusPageDeadline = -1L;
      unitsByKind[1][selectedUnit].reset();
    }
    if (selectOnly) {
      for (int i = 0; i < unitsByKind[1].length; i++) {
        unitsByKind[1][i].selected = false;
      }
    }
    do
    {
      selectedUnit += step;
      // Skips one held unit in the same step; the loop condition handles any further ones.
      if ((selectedUnit >= 0) && (selectedUnit < unitsByKind[1].length) && (unitsByKind[1][selectedUnit].kind == 16) && (unitsByKind[1][selectedUnit].controller != null) && (unitsByKind[1][selectedUnit].controller.isActive)) {
        selectedUnit += step;
      }
      // Wraps: going left from 0 reaches the last index, going right past the end gives 0.
      if ((step < 0) && (selectedUnit < 0)) {
        selectedUnit = (unitsByKind[1] == null ? 0 : unitsByKind[1].length - 1);
      }
      if ((step > 0) && (selectedUnit >= (unitsByKind[1] == null ? 0 : unitsByKind[1].length))) {
        selectedUnit = 0;
      }
    } while ((unitsByKind[1][selectedUnit].kind == 16) && (unitsByKind[1][selectedUnit].controller != null) && (unitsByKind[1][selectedUnit].controller.isActive));
    if (!map.isPointVisible(unitsByKind[1][selectedUnit].posX, unitsByKind[1][selectedUnit].posY))
    {
      centerCameraOn(unitsByKind[1][selectedUnit].posX, unitsByKind[1][selectedUnit].posY);
      map.setSelection(unitsByKind[1][selectedUnit].posX / 8, unitsByKind[1][selectedUnit].posY / 8, false);
    }
    if (selectOnly)
    {
      unitsByKind[1][selectedUnit].selected = true;
      rebuildSelection();
    }
    Unit[] arrayOfUnit = unitsByKind[1][selectedUnit].neighbors(false);
    Unit localUnit = null;
    int j = -1;
    if (arrayOfUnit != null) {
      for (int k = 0; k < arrayOfUnit.length; k++) {
        if ((arrayOfUnit[k].visible) || (cheatFlags[0]))
        {
          int distance = Unit.distance(unitsByKind[1][selectedUnit].posX, unitsByKind[1][selectedUnit].posY, arrayOfUnit[k].posX, arrayOfUnit[k].posY);
          // Keeps the largest distance; with cheatFlags[0] hidden neighbours count too.
          if ((localUnit == null) || (distance > j))
          {
            localUnit = arrayOfUnit[k];
            j = distance;
          }
        }
      }
    }
    if ((localUnit != null) && (map.isPointVisible(localUnit.posX, localUnit.posY)))
    {
      map.setSelection(localUnit.posX / 8, localUnit.posY / 8, false);
    }
    else
    {
      if (!map.isPointVisible(unitsByKind[1][selectedUnit].posX, unitsByKind[1][selectedUnit].posY)) {
        centerCameraOn(unitsByKind[1][selectedUnit].posX, unitsByKind[1][selectedUnit].posY);
      }
      map.setSelection(unitsByKind[1][selectedUnit].posX / 8, unitsByKind[1][selectedUnit].posY / 8, false);
    }
    cursorX = map.selCol;
    cursorY = map.selRow;
  }
  
  /**
   * Moves focusUnit to the next or previous player unit with wrap-around, skipping held kind 16
   * units, and sets inputMode 2 so the focus scan keeps the choice.
   */
  private void selectNextUnit(boolean forward)
  {
    if (unitsByKind[1] != null)
    {
      inputMode = 2;
      if (focusUnit == null)
      {
        focusUnit = unitsByKind[1][0];
        return;
      }
      for (int i = 0; i < unitsByKind[1].length; i++) {
        if (unitsByKind[1][i] == focusUnit)
        {
          do
          {
            i += (forward ? 1 : -1);
            if (i < 0) {
              i = unitsByKind[1].length - 1;
            }
            if (i >= unitsByKind[1].length) {
              i = 0;
            }
          } while ((unitsByKind[1][i].kind == 16) && (unitsByKind[1][i].controller != null) && (unitsByKind[1][i].controller.isActive));
          focusUnit = unitsByKind[1][i];
          return;
        }
      }
    }
  }
  
  /**
   * True when the tile is walkable and no other player unit covers it.
   */
  private boolean canStepTo(Unit unit, int col, int row)
  {
    if (map.isTileEmpty(col, row))
    {
      for (int i = 0; i < unitsByKind[1].length; i++) {
        if ((unitsByKind[1][i] != unit) && (unitsByKind[1][i].coversTile(col, row))) {
          return false;
        }
      }
      return true;
    }
    return false;
  }
  
  /**
   * The cursor stops following keys only for order 4 with a lead of attribute 34; when that
   * changes the camera moves to the cursor or to the lead, unless it is already on screen.
   */
  private void updateFollowMode()
  {
    boolean bool = followCursor;
    followCursor = ((selectedUnits == null) || (actionList == null) || (actionIndex == -1) || (actionList[actionIndex] != 4) || (selectedUnits[0].attribute(1) != 34));
    if (followCursor != bool) {
      if (followCursor)
      {
        if (map.isPointVisible(cursorX * 8, cursorY * 8)) {
          return;
        }
        centerCameraOn(cursorX * 8, cursorY * 8);
      }
      else
      {
        if (map.isPointVisible(selectedUnits[0].posX, selectedUnits[0].posY)) {
          return;
        }
        centerCameraOn(selectedUnits[0].posX, selectedUnits[0].posY);
      }
    }
  }
  
  /**
   * Rebuilds selectedUnits and the merged order list from the selected flags; actionIndex becomes
   * 0, or -1 when no order is offered.
   */
  private void rebuildSelection()
  {
    int i = 0;
    actionList = null;
    selectedUnits = null;
    if (unitsByKind[1] != null) {
      for (int j = 0; j < unitsByKind[1].length; j++) {
        if (unitsByKind[1][j].selected)
        {
          actionList = unitsByKind[1][j].collect(actionList);
          i++;
        }
      }
    }
    actionIndex = ((byte)(actionList != null ? 0 : -1));
    followCursor = true;
    if (i > 0)
    {
      int k = 0;
      selectedUnits = new Unit[i];
      for (int j = 0; j < unitsByKind[1].length; j++) {
        if (unitsByKind[1][j].selected) {
          selectedUnits[(k++)] = unitsByKind[1][j];
        }
      }
    }
  }
  
  /**
   * Makes one unit the only selected one and frames it, putting the cursor on it; a null unit only
   * frames index 0. Outside action mode it also opens the bar and enters action mode.
   */
  private void selectUnit(Unit unit)
  {
    if (unit == null)
    {
      selectedUnit = 0;
    }
    else
    {
      unit.selected = true;
      for (int i = 0; i < unitsByKind[1].length; i++) {
        if (unitsByKind[1][i] == unit) {
          selectedUnit = i;
        } else {
          unitsByKind[1][i].selected = false;
        }
      }
      map.setSelection(unit.posX / 8, unit.posY / 8, false);
      cursorX = map.selCol;
      cursorY = map.selRow;
      updateCursorFlags();
    }
    if (!inActionMode)
    {
      actionMenuOpen = true;
      inActionMode = true;
      hasTarget = unit != null;
      if ((unit != null) && (!map.isPointVisible(unit.posX, unit.posY))) {
        // The camera centres on the cursor when the unit is off screen.
        clampCamera(true);
      }
      repaint();
      serviceRepaints();
      // A repaint happens first with the old dirty flag; dirty then follows hasTarget.
      dirty = hasTarget;
      startMarquee((byte)(hasTarget ? 2 : 1));
    }
    rebuildSelection();
  }
  
  /**
   * Sets the message text with the unit's name prefix and its slot colour; wider text scrolls
   * after 1.5 seconds, short text stays 3 seconds.
   */
  public final void setUnitMessage(Unit unit, String text)
  {
    message = (!unit.isAlien ? new StringBuffer().append(Unit.prefixes[((unit.nameCode & 0xFF00) >> 8)]).append(". ").append(Unit.names[(unit.nameCode & 0xFF)]).append(": ") : new StringBuffer().append("controled enemy: ")).append(text).toString();
    messageColor = unit != null ? Unit.colors[unit.slot] : 16777215;
    if (font.stringWidth(message) > screenWidth)
    {
      messageScrollX = 0;
      messageDeadline = (System.currentTimeMillis() + 1500L);
    }
    else
    {
      messageScrollX = -1;
      messageDeadline = (System.currentTimeMillis() + 3000L);
    }
  }
  
  /**
   * Like setUnitMessage with a sound and a different alien prefix; outside action mode it also
   * selects the speaking unit.
   */
  public final void showUnitMessage(Unit unit, String text)
  {
    SoundManager.playSound(SoundManager.sound, 1);
    
    message = (!unit.isAlien ? new StringBuffer().append(Unit.prefixes[((unit.nameCode & 0xFF00) >> 8)]).append(". ").append(Unit.names[(unit.nameCode & 0xFF)]).append(": ").toString() : "Alien: ");
    message = new StringBuffer().append(message).append(text).toString();
    messageColor = unit != null ? Unit.colors[unit.slot] : 16777215;
    if (font.stringWidth(message) > screenWidth)
    {
      messageScrollX = 0;
      messageDeadline = (System.currentTimeMillis() + 1500L);
    }
    else
    {
      messageScrollX = -1;
      messageDeadline = (System.currentTimeMillis() + 3000L);
    }
    if (!inActionMode) {
      selectUnit(unit);
    }
    if (mapMode) {
      mapDirty = true;
    }
  }
  
  /**
   * Clears the held bit of a released direction key, so auto-repeat stops.
   */
  public final void keyReleased(int keyCode)
  {
    if (state == 2) {
      return;
    }
    switch (mapKeyToAction(keyCode))
    {
    case 3: 
      clearMoveFlag(4);
      break;
    case 4: 
      clearMoveFlag(8);
      break;
    case 5: 
      clearMoveFlag(1);
      break;
    case 6: 
      clearMoveFlag(2);
      break;
    }
  }
  
  /**
   * Marks a direction as held and delays auto-repeat by 200 ms.
   */
  private void setMoveFlag(int flag)
  {
    keyMask |= flag;
    keyRepeatTime = (System.currentTimeMillis() + 200L);
  }
  
  /**
   * Clears a held bit only when it is set, since XOR would set it otherwise, and restarts the step
   * size at 1.
   */
  private void clearMoveFlag(int flag)
  {
    if ((keyMask & flag) > 0)
    {
      keyMask ^= flag;
      moveCount = 0;
    }
  }
  
  /**
   * Moves the cursor for a key press (0, 2, 4, 6 give one tile) or for auto-repeat (-1, by the
   * held bits), snaps it onto a nearby unit it is moving towards, clamps it to the map and scrolls
   * the view. Returns whether the view scrolled.
   */
  private boolean moveSelection(int dir)
  {
    if (!actionsEnabled) {
      return false;
    }
    if (keyMask == 0) {
      return false;
    }
    // the cursor speeds up while a direction key is held
    int b = moveCount < 1 ? 1 : mapMode ? 5 : 2;
    if (dir == -1)
    {
      if (keyMask != 0)
      {
        prevCursorX = cursorX;
        prevCursorY = cursorY;
      }
      else
      {
        prevCursorX = -1;
        prevCursorY = -1;
      }
      // Each held bit moves the cursor only when it is not already at that edge; two held bits
      // move diagonally.
      if (((keyMask & 1) > 0) && (((hexGrid) && (cursorX > 0)) || ((!hexGrid) && (cursorX > 0) && (cursorY < map.rows - 1))))
      {
        if (hexGrid) {
          cursorX -= b;
        } else if (cursorX % 2 == cursorY % 2) {
          cursorX -= b;
        } else {
          cursorY += b;
        }
      }
      if (((keyMask & 2) > 0) && (((hexGrid) && (cursorX < map.cols - 1)) || ((!hexGrid) && (cursorX < map.cols - 1) && (cursorY > 0))))
      {
        if (hexGrid) {
          cursorX += b;
        } else if (cursorX % 2 == cursorY % 2) {
          cursorX += b;
        } else {
          cursorY -= b;
        }
      }
      if (((keyMask & 4) > 0) && (((hexGrid) && (cursorY > 0)) || ((!hexGrid) && (cursorY > 0) && (cursorX > 0))))
      {
        if (hexGrid)
        {
          cursorY -= b;
        }
        else
        {
          cursorY -= b;
          cursorX -= b;
        }
      }
      if (((keyMask & 8) > 0) && (((hexGrid) && (cursorY < map.rows - 1)) || ((!hexGrid) && (cursorY < map.rows - 1) && (cursorX < map.cols - 1))))
      {
        if (hexGrid)
        {
          cursorY += b;
        }
        else
        {
          cursorY += b;
          cursorX += b;
        }
      }
    }
    else
    {
      prevCursorX = cursorX;
      prevCursorY = cursorY;
      switch (dir)
      {
      case 0: 
        if (((hexGrid) && (cursorY > 0)) || ((!hexGrid) && (cursorY > 0) && (cursorX > 0)))
        {
          if (hexGrid)
          {
            cursorY -= 1;
          }
          else
          {
            cursorY -= 1;
            cursorX -= 1;
          }
        }
        break;
      case 2: 
        if (((hexGrid) && (cursorX < map.cols - 1)) || ((!hexGrid) && (cursorX < map.cols - 1) && (cursorY > 0)))
        {
          if (hexGrid) {
            cursorX += 1;
          } else if (cursorX % 2 != cursorY % 2) {
            cursorY -= 1;
          } else {
            cursorX += 1;
          }
        }
        break;
      case 4: 
        if (((hexGrid) && (cursorY < map.rows - 1)) || ((!hexGrid) && (cursorY < map.rows - 1) && (cursorX < map.cols - 1)))
        {
          if (hexGrid)
          {
            cursorY += 1;
          }
          else
          {
            cursorY += 1;
            cursorX += 1;
          }
        }
        break;
      case 6: 
        if (((hexGrid) && (cursorX > 0)) || ((!hexGrid) && (cursorX > 0) && (cursorY < map.rows - 1)))
        {
          if (hexGrid) {
            cursorX -= 1;
          } else if (cursorX % 2 != cursorY % 2) {
            cursorY += 1;
          } else {
            cursorX -= 1;
          }
        }
        break;
      }
    }
    // snap the cursor onto a unit next to it when moving towards that unit
    for (int i = 0; i < 2; i++)
    {
      int j = i == 0 ? 1 : 2;
      if (unitsByKind[j] != null)
      {
        int k = -1;
        int m = -1;
        for (int n = 0; n < unitsByKind[j].length; n++) {
          if ((j != 1) || (unitsByKind[j][n].kind != 16) || (unitsByKind[j][n].controller == null) || (!unitsByKind[j][n].controller.isActive))
          {
            int unitCol = unitsByKind[j][n].posX / 8;
            int unitRow = unitsByKind[j][n].posY / 8;
            // A unit qualifies when it is on the cursor tile or one of its eight neighbours and
            // the move brought the cursor closer to it; the closest in pixels wins. Enemies are
            // checked after player units, so an enemy snap replaces a player one.
            if ((((cursorX == unitCol) && (cursorY == unitRow)) || ((cursorX + 1 == unitCol) && (cursorY == unitRow)) || ((cursorX - 1 == unitCol) && (cursorY == unitRow)) || ((cursorX == unitCol) && (cursorY + 1 == unitRow)) || ((cursorX == unitCol) && (cursorY - 1 == unitRow)) || ((cursorX - 1 == unitCol) && (cursorY - 1 == unitRow)) || ((cursorX + 1 == unitCol) && (cursorY + 1 == unitRow)) || ((cursorX + 1 == unitCol) && (cursorY - 1 == unitRow)) || ((cursorX - 1 == unitCol) && (cursorY + 1 == unitRow))) && (Unit.distance(unitCol, unitRow, prevCursorX, prevCursorY) > Unit.distance(unitCol, unitRow, cursorX, cursorY)))
            {
              int centerX = cursorX * 8 + 4;
              int centerY = cursorY * 8 + 4;
              if (((k == -1) && (m == -1)) || (Unit.distance(unitsByKind[j][n].posX, unitsByKind[j][n].posY, centerX, centerY) < Unit.distance(k, m, centerX, centerY)))
              {
                k = unitsByKind[j][n].posX;
                m = unitsByKind[j][n].posY;
              }
            }
          }
        }
        if ((k != -1) && (m != -1))
        {
          cursorX = (k / 8);
          cursorY = (m / 8);
        }
      }
    }
    // Clamped to the map, and moveCount grows only when the cursor really changed tile.
    if ((prevCursorX != cursorX) || (prevCursorY != cursorY))
    {
      if (cursorX < 0) {
        cursorX = 0;
      }
      if (cursorY < 0) {
        cursorY = 0;
      }
      if (cursorX > map.cols - 1) {
        cursorX = map.cols - 1;
      }
      if (cursorY > map.rows - 1) {
        cursorY = map.rows - 1;
      }
      if ((prevCursorX != cursorX) || (prevCursorY != cursorY))
      {
        moveCount += b;
        map.setSelection(cursorX, cursorY, false);
        updateCursorFlags();
      }
      if (mapMode) {
        mapDirty = true;
      }
    }
    // The view follows the cursor with a margin.
    return clampCamera(false);
  }
  
  /**
   * Recomputes what the cursor covers: a visible enemy (or any with cheatFlags[0]), a free own
   * unit, a held kind 16 unit, and whether the tile is blocked by tile size.
   */
  private void updateCursorFlags()
  {
    Unit enemyUnit = findUnitAt((byte)2, map.selCol, map.selRow);
    Unit ownUnit = findUnitAt((byte)1, map.selCol, map.selRow);
    hoverTarget = ((enemyUnit != null) && ((enemyUnit.visible) || (cheatFlags[0])) ? enemyUnit : null);
    cursorOnUnit = ((ownUnit != null) && ((ownUnit.kind != 16) || (ownUnit.controller == null) || (!ownUnit.controller.isActive)));
    cursorOnObstacle = ((ownUnit != null) && (ownUnit.kind == 16) && (ownUnit.controller != null) && (ownUnit.controller.isActive));
    cursorBlocked = map.getTileSize(map.selCol, map.selRow) > 0;
  }
  
  /**
   * Centres the camera on a pixel position: TileMap.toScreen gives offsets, rows * 8 is added to
   * x, and the result is clamped so the view stays inside the map pixels.
   */
  private void centerCameraOn(int mapX, int mapY)
  {
    int[] arrayOfInt = TileMap.toScreen(mapX, mapY);
    int screenX = map.rows * 8 + arrayOfInt[0];
    int screenY = arrayOfInt[1];
    cameraX = (screenX - map.viewWidth / 2);
    cameraX = (cameraX < 0 ? 0 : cameraX + map.viewWidth / 2 > map.pixelWidth ? map.pixelWidth - map.viewWidth / 2 : cameraX);
    cameraY = (screenY - map.viewHeight / 2);
    cameraY = (cameraY < 0 ? 0 : cameraY + map.viewHeight / 2 > map.pixelHeight ? map.pixelHeight - map.viewHeight / 2 : cameraY);
    if ((cameraX != map.viewX) || (cameraY != map.viewY)) {
      map.setView(cameraX, cameraY);
    }
  }
  
  /**
   * Puts the cursor on a tile, centres the camera on it and refreshes the cursor flags.
   */
  public final void moveCursorTo(int col, int row)
  {
    map.setSelection(col, row, false);
    cursorX = map.selCol;
    cursorY = map.selRow;
    clampCamera(true);
    updateCursorFlags();
  }
  
  /**
   * Centres the view on the cursor when recenter is true, otherwise scrolls only as far as
   * needed to keep 15 pixels between the cursor and the view edge. Returns the result of
   * map.scrollTo, or false when the camera did not change.
   */
  private boolean clampCamera(boolean recenter)
  {
    boolean scrolled = false;
    // Centre of the cursor diamond in map pixels: with 20 rows, column 3 and row 5 give x 144 and
    // y 36.
    int j = (map.rows + map.selCol - map.selRow - 1) * 8 + 8;
    int k = (map.selCol + map.selRow) * 4 + 4;
    if (recenter)
    {
      cameraX = (j - map.viewWidth / 2);
      cameraX = (cameraX < 0 ? 0 : cameraX + map.viewWidth / 2 > map.pixelWidth ? map.pixelWidth - map.viewWidth / 2 : cameraX);
      cameraY = (k - map.viewHeight / 2);
      cameraY = (cameraY < 0 ? 0 : cameraY + map.viewHeight / 2 > map.pixelHeight ? map.pixelHeight - map.viewHeight / 2 : cameraY);
    }
    else
    {
      // keep a 15 pixel margin between the cursor and the view border
      if (j - map.viewX < 15)
      {
        cameraX = (j - 15);
        cameraX = (cameraX < 0 ? 0 : cameraX);
      }
      // With a 176 pixel wide view, a cursor at view x 170 is past 161, so the camera moves right
      // until it is at 161.
      if (j - map.viewX > map.viewWidth - 15) {
        cameraX = (j + 15 - map.viewWidth);
      }
      if (k - map.viewY < 15)
      {
        cameraY = (k - 15);
        cameraY = (cameraY < 0 ? 0 : cameraY);
      }
      if (k - map.viewY > map.viewHeight - 15) {
        cameraY = (k + 15 - map.viewHeight);
      }
    }
    if ((cameraX != map.viewX) || (cameraY != map.viewY)) {
      scrolled = map.setView(cameraX, cameraY);
    }
    return scrolled;
  }
  
  /**
   * Reads the two sprite sheets and the frame table of unit_0, 3, 4 and 5.bla; groups 1 and 2
   * reuse the sizes and table of group 0.
   */
  private void loadUnitSprites()
  {
    InputStream localInputStream = null;
    for (int i = 0; i < 6; i++) {
      if ((i != 1) && (i != 2))
      {
        localInputStream = getClass().getResourceAsStream(new StringBuffer().append("unit_").append(i).append(".bla").toString());
        try
        {
          // File layout: frame rows and columns, a 4-byte little-endian length with that many
          // image bytes, a second length and image, then two bytes per frame.
          int frameRows = localInputStream.read() & 0xFF;
          int frameCols = localInputStream.read() & 0xFF;
          byte b1 = (byte)localInputStream.read();
          byte b2 = (byte)localInputStream.read();
          byte b3 = (byte)localInputStream.read();
          byte b4 = (byte)localInputStream.read();
          // image sizes are stored little-endian
          int m = (b4 & 0xFF) << 24 | (b3 & 0xFF) << 16 | (b2 & 0xFF) << 8 | b1 & 0xFF;
          byte[] arrayOfByte = new byte[m];
          for (int n = 0; n < m; n++) {
            arrayOfByte[n] = ((byte)localInputStream.read());
          }
          images[(72 + i * 2)] = Image.createImage(arrayOfByte, 0, m);
          byte b5 = (byte)localInputStream.read();
          byte b6 = (byte)localInputStream.read();
          byte b7 = (byte)localInputStream.read();
          byte b8 = (byte)localInputStream.read();
          int n = (b8 & 0xFF) << 24 | (b7 & 0xFF) << 16 | (b6 & 0xFF) << 8 | b5 & 0xFF;
          byte[] secondData = new byte[n];
          for (int i1 = 0; i1 < n; i1++) {
            secondData[i1] = ((byte)localInputStream.read());
          }
          images[(72 + i * 2 + 1)] = Image.createImage(secondData, 0, n);
          if (i == 0)
          {
            // [0] and [1] are the frame size in the second sheet, [2] the width and [3] the frame
            // height of the first.
            Unit.spriteSizes[0][0] = (byte)(images[(72 + i * 2 + 1)].getWidth() / frameCols);
            Unit.spriteSizes[0][1] = (byte)(images[(72 + i * 2 + 1)].getHeight() / frameRows);
            Unit.spriteSizes[0][2] = ((byte)images[(72 + i * 2)].getWidth());
            Unit.spriteSizes[0][3] = ((byte)(images[(72 + i * 2)].getHeight() / frameRows));
            Unit.spriteSizes[1][0] = Unit.spriteSizes[0][0];
            Unit.spriteSizes[1][1] = Unit.spriteSizes[0][1];
            Unit.spriteSizes[1][2] = Unit.spriteSizes[0][2];
            Unit.spriteSizes[1][3] = Unit.spriteSizes[0][3];
            Unit.spriteSizes[2][0] = Unit.spriteSizes[0][0];
            Unit.spriteSizes[2][1] = Unit.spriteSizes[0][1];
            Unit.spriteSizes[2][2] = Unit.spriteSizes[0][2];
            Unit.spriteSizes[2][3] = Unit.spriteSizes[0][3];
          }
          else
          {
            Unit.spriteSizes[i][0] = (byte)(images[(72 + i * 2 + 1)].getWidth() / frameCols);
            Unit.spriteSizes[i][1] = (byte)(images[(72 + i * 2 + 1)].getHeight() / frameRows);
            Unit.spriteSizes[i][2] = ((byte)images[(72 + i * 2)].getWidth());
            Unit.spriteSizes[i][3] = ((byte)(images[(72 + i * 2)].getHeight() / frameRows));
          }
          byte[][] cellTable = new byte[frameRows * frameCols][2];
          for (int i2 = 0; i2 < frameRows; i2++) {
            for (int i3 = 0; i3 < frameCols; i3++)
            {
              cellTable[(i2 * frameCols + i3)][0] = ((byte)localInputStream.read());
              cellTable[(i2 * frameCols + i3)][1] = ((byte)localInputStream.read());
            }
          }
          Unit.cellTables[i] = cellTable;
          localInputStream.close();
          if (i == 0)
          {
            Unit.cellTables[1] = cellTable;
            Unit.cellTables[2] = cellTable;
          }
        }
        catch (Exception localException) {}
      }
    }
  }
  
  /**
   * Allocates images on first use, then for each .pnr range whose needed images are not all
   * loaded, opens the file and reads only the needed ones, skipping the rest.
   */
  private void loadImages()
  {
    if (images == null)
    {
      images = new Image[imageRanges[(imageRanges.length - 1)][1] + 1 + 12];
      imageNeeded = new boolean[imageRanges[(imageRanges.length - 1)][1] + 1 + 12];
      for (int i = 0; i < images.length; i++)
      {
        imageNeeded[i] = false;
        images[i] = null;
      }
    }
    try
    {
      for (int i = 0; i < imageRanges.length; i++)
      {
        boolean j = false;
        for (int k = imageRanges[i][0]; k <= imageRanges[i][1]; k++) {
          if ((imageNeeded[k]) && (images[k] == null))
          {
            j = true;
            break;
          }
        }
        if (j)
        {
          InputStream localInputStream = getClass().getResourceAsStream(new StringBuffer().append("images_").append(i).append(".pnr").toString());
          localInputStream.read();
          localInputStream.read();
          // File layout: two bytes that are skipped, the image count, then per image a 2-byte
          // big-endian length and its bytes; 0x01 0x2C means 300 bytes.
          int m = localInputStream.read();
          for (int k = imageRanges[i][0]; k < imageRanges[i][0] + m; k++)
          {
            int n = (localInputStream.read() << 8) + localInputStream.read();
            if ((imageNeeded[k]) && (images[k] == null))
            {
              byte[] arrayOfByte = new byte[n];
              for (int pos = 0; pos < n; pos++) {
                arrayOfByte[pos] = ((byte)localInputStream.read());
              }
              images[k] = Image.createImage(arrayOfByte, 0, n);
              // Each loaded image adds 2 to progress and may repaint the bar.
              progress += 2;
              requestRepaint();
            }
            else
            {
              localInputStream.skip(n);
            }
          }
          localInputStream.close();
        }
      }
      System.gc();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  /**
   * Marks which images the current level needs, frees unmarked images below 72 and loads what is
   * missing. With startup false it marks from the level's units and objects; images 40 to 71
   * are always marked, and with startup true each adds 2 to progressMax.
   */
  private void refreshImageCache(boolean startup)
  {
    if (!startup)
    {
      if ((images == null) || (map == null)) {
        return;
      }
      for (int i = 0; i < 19; i++) {
        imageNeeded[i] = true;
      }
      int[] arrayOfInt = { 2, 1, 0 };
      for (int i = 0; i < arrayOfInt.length; i++) {
        if (unitsByKind[arrayOfInt[i]] != null) {
          for (int j = 0; j < unitsByKind[arrayOfInt[i]].length; j++)
          {
            Unit localUnit = unitsByKind[arrayOfInt[i]][j];
            if (Unit.imageIndexes.length > localUnit.kind) {
              for (int k = 0; k < Unit.imageIndexes[localUnit.kind].length; k++) {
                // Obstacle kinds 12 to 14 add variantA to their first image index and variantB to
                // the others.
                imageNeeded[((localUnit.kind == 12) || (localUnit.kind == 13) || (localUnit.kind == 14) ? Unit.imageIndexes[localUnit.kind][k] + (k == 0 ? localUnit.variantA : localUnit.variantB) : Unit.imageIndexes[localUnit.kind][k])] = true;
              }
            }
          }
        }
      }
      if (objects != null) {
        for (int i = 0; i < objects.length; i++) {
          switch (objects[i][0])
          {
          case 0: 
          case 1: 
            imageNeeded[22] = true;
            break;
          case 2: 
          case 3: 
            imageNeeded[23] = true;
            break;
          case 6: 
            imageNeeded[24] = true;
            break;
          case 8: 
            imageNeeded[25] = true;
            break;
          case 10: 
            imageNeeded[26] = true;
            break;
          }
        }
      }
    }
    for (int i = 40; i < 72; i++)
    {
      imageNeeded[i] = true;
      if (startup) {
        progressMax += 2;
      }
    }
    // Sprite sheets from 72 up are never freed here.
    for (int i = 0; i < images.length; i++) {
      if ((!imageNeeded[i]) && (i < 72)) {
        images[i] = null;
      }
    }
    System.gc();
    loadImages();
  }
  
  /**
   * Tests whether two segments meet, using slopes scaled by 100 and integer division. k is the x
   * of the crossing, or 10000 for equal slopes; the result requires it between both x ranges, so
   * each segment must be given with its lower x first. (0,0)-(10,10) and (0,10)-(10,0) give slopes
   * 100 and -100 and k 5, so true.
   */
  public static boolean linesIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
  {
    int slope1 = x2 == x1 ? (y2 - y1) * 100 : (y2 - y1) * 100 / (x2 - x1);
    int slope2 = x4 == x3 ? (y4 - y3) * 100 : (y4 - y3) * 100 / (x4 - x3);
    int k = slope1 == slope2 ? 10000 : (y3 * 100 - slope2 * x3 - (y1 * 100 - slope1 * x1)) / (slope1 - slope2);
    return (k >= x1) && (k <= x2) && (k >= x3) && (k <= x4);
  }
  
  /**
   * Pushes the key into the history and compares each sequence from its last element against the
   * newest keys; a match runs the cheatCodes entry and returns true so the key is used up.
   */
  private boolean checkCheatCode(int keyCode)
  {
    for (int i = keyHistory.length - 2; i >= 0; i--) {
      keyHistory[(i + 1)] = keyHistory[i];
    }
    keyHistory[0] = keyCode;
    for (int i = 0; i < cheatCodes.length; i++)
    {
      boolean j = true;
      int pos = 0;
      for (int k = cheatCodes[i].length - 1; k >= 0; k--) {
        if (cheatCodes[i][k] != keyHistory[(pos++)])
        {
          j = false;
          break;
        }
      }
      if (j)
      {
        if (i == 2)
        {
          // destroys every visible enemy
          if (unitsByKind[2] != null) {
            // Walks backwards because removeUnit shrinks the group while iterating.
            for (int k = unitsByKind[2].length - 1; k >= 0; k--) {
              if (unitsByKind[2][k].visible)
              {
                Unit localUnit = unitsByKind[2][k];
                localUnit.attack(null, localUnit.health * 2);
                // Checked first, since removeUnit clears missionTarget.
                checkMissionComplete(localUnit, null);
                removeUnit(localUnit);
              }
            }
          }
        }
        else {
          // Other sequences toggle their cheatFlags entry.
          cheatFlags[i] = (!cheatFlags[i]);
        }
        return true;
      }
    }
    return false;
  }
  
  /**
   * Passes media player events ending in endOfMedia, error or stopped to the SoundManager.
   */
  public final void playerUpdate(Player mediaPlayer, String event, Object eventData)
  {
    if ((event.endsWith(END_OF_MEDIA)) || (event.endsWith(ERROR)) || (event.endsWith(STOPPED))) {
      SoundManager.onPlayerEvent(event);
    }
  }
  
  /**
   * Selects a top line text and starts it scrolling after 2 seconds when it is wider than the
   * screen; otherwise the deadline stays -1.
   */
  private void startMarquee(byte textIndex)
  {
    marqueeIndex = textIndex;
    marqueeWidth = (short)font.stringWidth(uiStrings[marqueeIndex]);
    marqueeX = 0;
    marqueeDeadline = (marqueeWidth > screenWidth ? System.currentTimeMillis() + 2000L : -1L);
  }
  
  /**
   * Swaps a byte value for a character through charMap; unlisted values become the character with
   * the same code.
   */
  private static char mapChar(int byteValue)
  {
    for (int i = 0; i < charMap.length; i++) {
      if (charMap[i][0] == byteValue) {
        return (char)charMap[i][1];
      }
    }
    return (char)byteValue;
  }
  
  /**
   * Reads text<n>.txt as bytes, maps each through mapChar and splits at CR LF into an array of
   * size textLineCounts[n]; a lone CR stays in the line. Returns null for a missing or empty file.
   */
  public final String[] loadTextLines(int fileIndex)
  {
    byte[] arrayOfByte;
    if (((arrayOfByte = readResource(new StringBuffer().append("text").append(String.valueOf(fileIndex)).append(".txt").toString())) != null) && (arrayOfByte.length > 0))
    {
      String[] arrayOfString = new String[textLineCounts[fileIndex]];
      int i = 0;
      int j = 0;
      String str = "";
      do
      {
        char k = mapChar(arrayOfByte[i] & 0xFF);
        if ((k == '\r') && (mapChar(arrayOfByte[(i + 1)] & 0xFF) == '\n'))
        {
          // Each finished line adds 1 to progress; text ending with CR LF returns here without an
          // empty last line.
          i += 2;
          arrayOfString[(j++)] = str;
          progress += 1;
          requestRepaint();
          if (i == arrayOfByte.length) {
            return arrayOfString;
          }
          str = "";
        }
        else
        {
          str = new StringBuffer().append(str).append(String.valueOf(k)).toString();
          i++;
        }
      } while (i != arrayOfByte.length);
      // Text not ending with CR LF keeps its last line here.
      arrayOfString[j] = str;
      return arrayOfString;
    }
    return null;
  }
  
  /**
   * Reads a whole resource into a byte array; a missing resource gives an empty array because the
   * failure is caught.
   */
  private byte[] readResource(String name)
  {
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    try
    {
      InputStream localInputStream = getClass().getResourceAsStream(name);
      int i;
      while ((i = localInputStream.read()) != -1) {
        localByteArrayOutputStream.write(i);
      }
      localInputStream.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
    try
    {
      localByteArrayOutputStream.close();
    }
    catch (Exception ignored) {}
    System.gc();
    return arrayOfByte;
  }
  
  /**
   * Writes into the record store "Ufo", creating it if needed; record ids start at 1, so an
   * existing id is overwritten while -1 or an id past the count appends a new record.
   */
  public static void saveRecord(int recordId, byte[] data)
  {
    RecordStore localRecordStore = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore("Ufo", true);
      if (localRecordStore != null) {
        if ((recordId != -1) && (localRecordStore.getNumRecords() >= recordId)) {
          localRecordStore.setRecord(recordId, data, 0, data.length);
        } else {
          localRecordStore.addRecord(data, 0, data.length);
        }
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    finally
    {
      if (localRecordStore != null) {
        try
        {
          localRecordStore.closeRecordStore();
        }
        catch (Exception ignored) {}
      }
    }
  }
  
  /**
   * Reads a record by id from "Ufo", or returns null when the id is beyond the count or the read
   * fails.
   */
  public static byte[] loadRecord(int recordId)
  {
    RecordStore localRecordStore = null;
    byte[] arrayOfByte = null;
    try
    {
      if (((localRecordStore = RecordStore.openRecordStore("Ufo", true)) != null) && (localRecordStore.getNumRecords() >= recordId)) {
        arrayOfByte = localRecordStore.getRecord(recordId);
      }
    }
    catch (Exception localException) {}
    finally
    {
      if (localRecordStore != null) {
        try
        {
          localRecordStore.closeRecordStore();
        }
        catch (Exception ignored) {}
      }
    }
    return arrayOfByte;
  }
  
  /**
   * Draws a number right-aligned so it ends at x + width, using digit glyphs from fontImage. With
   * width 13 and digit cells of 5, 345 draws 5 at x + 8, 4 at x + 3 and 3 at x - 2. Zero draws one
   * 0; values of 1000000 or more draw nothing.
   */
  private void drawNumber(Graphics g, int value, int x, int y, int width)
  {
    int i = -1;
    int j = 1;
    for (int k = 1; k < 7; k++)
    {
      j *= 10;
      if (value < j)
      {
        i = k;
        break;
      }
    }
    int k = value;
    for (int m = 0; m < i; m++)
    {
      drawDigit(g, k % 10, x + width - (m + 1) * (fontCharWidth + 1), y);
      k /= 10;
    }
  }
  
  /**
   * fontImage holds the digits side by side; the clip shows one cell and the image is shifted left
   * by digit times the cell width, 28 pixels for 7.
   */
  private void drawDigit(Graphics g, int digit, int x, int y)
  {
    g.setClip(x, y, fontCharWidth, fontCharHeight);
    g.drawImage(fontImage, x - digit * fontCharWidth, y, Graphics.TOP | Graphics.LEFT);
  }
}
