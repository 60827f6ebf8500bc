/*
 * Runs the campaign layer between battles on top of the lcdui graphics API: a stack-based menu
 * system, a game clock driven by update(), queued message boxes, save slots and the launch of
 * battles through Game. Each call to update() advances the in-game calendar by one time step per
 * real second. It also heals roster units, adds new units on fixed days and raises timed events.
 * paint() draws either the current message (lines) or the current menu, and handleKey() sends
 * input first to a shown message and otherwise to the menu selected by menuId. startMission or
 * setupBattle set missionId and pass units to Game.instance.loadLevel; handleAction later receives
 * the result, and missionWon or missionLost turn missionId back into slot, event and unlock
 * changes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SmallMenu
{
	/**
	 * Seeded with a fixed value in the constructor, so the starting slot layout and later random
	 * rolls follow the same sequence whenever the calls happen in the same order.
	 */
	private Random random = new Random();
	
	/**
	 * Size of the area this menu lays out in; paint mixes these with Game.instance.screenWidth and
	 * screenHeight, which it uses for clipping and softkeys.
	 */
	private int screenWidth = -1;
	private int screenHeight = -1;
	private int originX;
	private int originY;
	
	/**
	 * Milliseconds per game-clock step, indexed by timeStepIndex: one minute, one hour, one day.
	 * Each real second, update adds one of these to calendar.
	 */
	private final long[] timeUnits = {60000, 3600000, 86400000};
	/**
	 * Set once a game is started or loaded; the clock, the date bar and random events run only
	 * while it is true.
	 */
	private boolean gameStarted = false;
	/**
	 * In-game date and time, set to a fixed start in startNewGame, restored by loadGame and
	 * written first into every save record.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Real time after which update advances the clock again; missionWon and missionLost set it to
	 * now so the clock ticks on the next update.
	 */
	private long nextTickTime = 0;
	/**
	 * Index into timeUnits that key 18 cycles through 0, 1, 2; update uses 0 instead while a
	 * unit-selection menu is open or on top of the stack.
	 */
	private byte timeStepIndex = 1;
	/**
	 * Game time at which spawnUnit runs its next daily check; each check moves it one day forward.
	 */
	private long nextDayTime = 0;
	/**
	 * Game time of the next random event roll in update: two to three days after a new game
	 * starts, then 10 to 19 days after each roll.
	 */
	private long nextEventTime = 0;
	/**
	 * Counted up on each mission won in phase 2 and stored in the save record as a byte.
	 */
	private int dayCount = 0;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Stack of {menuId, cursor, selectedIndex} triples, five levels deep, filled by pushMenu and
	 * restored by popMenu; menuStackSize counts the used rows.
	 */
	private byte[][] menuStack = new byte[5][3];
	private byte menuStackSize = 0;
	/**
	 * Campaign phase 1 to 3. missionWon raises it to 2 once more than nine slots are owned, and to
	 * 3 after a won type-4 mission in phase 2. It selects the enemy mix in generateEnemies and the
	 * spawn odds in spawnUnit.
	 */
	private int phase = 1;
	/**
	 * True until the first call of handleAction(false, ...), which then shows the kind-8 message,
	 * whose keys switch sound and music off or on, instead of handling a result.
	 */
	private boolean firstRun = true;
	
	/**
	 * Index into menus of the menu on screen; 8 is the unit detail view drawn by drawUnitDetail, 9
	 * the pause menu, 10 the event list, and 6, 11 and 12 the unit-selection lists.
	 */
	private byte menuId = -1;
	/**
	 * Menu tables. Each row holds [0] a text index (a roster or slot index in unit and slot menus)
	 * and [1] a target menu, or -1 to toggle in place. Unit tables add [2] a row number and, when
	 * selectable, [3] a selection flag. Event rows in menu 10 hold a text index, target 11 and the
	 * event type.
	 */
	private byte[][][] menus;
	/**
	 * Row under the cursor in the current menu; paint highlights it and most key handling acts on
	 * it.
	 */
	private byte cursor = -1;
	/**
	 * Set by enterItem from column 2 of the row entered: a roster position for menu 8, an event
	 * type for menu 11.
	 */
	private byte selectedIndex = -1;
	/**
	 * Row of menus[10] whose event the running mission came from; missionWon and missionLost
	 * remove that row.
	 */
	private byte pendingIndex = -1;
	/**
	 * First row drawn; the up and down keys move it so the cursor row stays on screen.
	 */
	private byte menuScroll = 0;
	
	/**
	 * Two label lines per save record: the formatted date and the slot-state counts, or texts[25]
	 * and an empty string when the record is empty.
	 */
	private String[][] saveSlots = new String[5][2];

	/**
	 * Wrapped lines of the message on screen. While non-null, update only scrolls it, paint draws
	 * it instead of the menu, and handleKey treats keys as answers to it.
	 */
	private String[] lines = null;
	/**
	 * Pixels the message scrolls per update, from -5 to 5, changed by keys 3 and 4.
	 */
	private byte scrollDirection = 0;
	/**
	 * Pixel offset subtracted from every message line's y position in paint.
	 */
	private int scrollOffset = 0;
	/**
	 * Kind of the shown message; paint uses it to choose the softkeys and handleKey uses it to
	 * decide what a key does.
	 */
	private byte menuKind = -1;
	/**
	 * Queue of messages raised while another message is on screen, parallel to pendingKinds;
	 * showNextMessage takes entries from the front.
	 */
	private String[] pendingTexts = null;
	private byte[] pendingKinds = null;

	/**
	 * State of each of 24 map slots: 1 held by the player, 2 by the enemy, 3 free, as the
	 * constructor assigns them. Type-0 missions target a free slot and win it; expired events and
	 * lost defences set owned slots back to free.
	 */
	private byte[] slotStates = new byte[24];
	/**
	 * Lets the type-3 event in missionWon fire only once for this object; nothing resets it.
	 */
	private boolean reinforcementsShown = false;
	/**
	 * False until a mission is won, and reset by startNewGame. While false, dismissing a kind-0
	 * message starts mission type 1 with the first three roster units instead of opening menu 12.
	 */
	private boolean noticeShown = false;
	
	// Rows: enemy tier (18, 19, 20); columns: skill set index
	private byte[][] enemySkills = {
			{0, 0, 36, 8, 40},
			{1, 1, 17, 2, 2},
			{0, 0, 0, 0, 1}
	};
	/**
	 * Parallel to skillBits: the number of owned slots at which missionWon unlocks each entry.
	 * Entries of -1 are never unlocked there.
	 */
	private static byte[][] unitTierRules = {
			{0, 0, -1, 11, 0, 0, 14, 12, 9, 7, -1, -1, -1, -1, -1, -1, -1, 16, 0, 5, -1},
			{0, 4, 0, 15, -1, 0, 2},
			{0, 0, 8, 13}
	};
	/**
	 * Bit fields read by isSkillAllowed and assignBestSkills: 128 means unlocked, 8 means second
	 * skill slot, 16, 32 and 64 allow unit kinds 15, 16 and 17, and the low three bits give the
	 * minimum level. Row 0 covers skill ids 0 to 20, row 1 ids 32 to 38, row 2 weapons 0 to 3. The
	 * table is static and missionWon changes it in place.
	 */
	private static byte[][] skillBits = {
			{(byte)240,(byte)144,16,18,(byte)160,(byte)192,17,66,33,19,34,19,20,36,21,70,71,69,(byte)250,124,125},
			{(byte)248,120,(byte)248,120,120,(byte)248,120},
			{(byte)240,(byte)240,115,118}
	};
	
	/**
	 * Text table 0 from Game.instance.loadTextLines, used for menu labels and softkeys.
	 */
	private String[] texts = null;
	/**
	 * Text table 1, used for alerts and mission messages.
	 */
	private String[] messages = null;
	
	/**
	 * Number of slots the constructor gives state 1 (one slot) and state 2 (six slots).
	 */
	private static final byte[] missionCounts = {1, 6};
	/**
	 * Expiry game time for each row of menus[10], or 0 for events that never expire. addEvent,
	 * removeEvent and loadGame keep it the same length as that table.
	 */
	private long[] eventTimes = null;
	/**
	 * Brightness of the blinking event entry: the low 15 bits run from 0 to 150, and bit 32768 is
	 * set while the brightness falls.
	 */
	private int flashTimer = 0;
	/**
	 * Real time of the next flashTimer step; steps come 80 ms apart.
	 */
	private long blinkDeadline = 0;

	/**
	 * True while a battle is being set up; paint then shows only texts[33] and the progress bar.
	 */
	public boolean busy = false;
	/**
	 * Target of the running mission. -1 means none, 0 to 23 the free slot attacked by type 0, -(i
	 * + 1) the owned slot i defended by type 6, and type + 99 for other types (100 for the first
	 * mission, 107 for setupBattle).
	 */
	private byte missionId = -1;
	/**
	 * Units passed to the last started battle; mission types 4 and 7 reuse whatever it already
	 * holds.
	 */
	public Unit[] missionUnits = null;

	/**
	 * Stores the drawing area, creates five empty save records if record 1 is missing, loads both
	 * text tables, builds the menus and scatters the starting slots.
	 */
	public SmallMenu(int x, int y, int w, int h)
	{
		originX = x;
		originY = y;
		screenWidth = w;
		screenHeight = h;
		random.setSeed(8432197); // Fixed seed: the same sequence in every game
		// A one-byte record {0} marks an empty save slot; loadSaveSlots and loadGame treat a
		// record of length 1 as empty.
		if (Game.loadRecord(1) == null)
		{
			for (int i = 0; i < saveSlots.length; i++)
			{
				Game.saveRecord(i+1, new byte[] {0});
			}
		}
		// Loaded before initMenus because loadSaveSlots, called from it, reads texts[25] for empty
		// slots.
		texts = Game.instance.loadTextLines(0);
		messages = Game.instance.loadTextLines(1);
		initMenus();
		// Randomly assign the initial player and enemy slots
		for (int i = 0; i < slotStates.length; i++) 
		{
			slotStates[i] = 3;
		}
		int enemiesCount;
		// The first pass sets missionCounts[0] slots to state 1 and the second sets
		// missionCounts[1] slots to state 2. The do-while draws again until it hits a slot still
		// at 3, so no slot is taken twice.
		for (byte i = 0; i < 2; i++)
		{
			enemiesCount = missionCounts[i];
			for (int j = 0; j < enemiesCount; j++) 
			{
				int slot;
				do 
				{
					slot = randomBelow(slotStates.length);
				} while (slotStates[slot] != 3);
				slotStates[slot] = (byte)(i + 1);
			}
		}
	}
	
	/**
	 * Owned slots (state 1) are the campaign's progress measure: unlocks, phases, spawn odds and
	 * enemy counts all read this count.
	 */
	private int countSlots(byte searchedState)
	{
		int count = 0;
		for (int i = 0; i < slotStates.length; i++) 
		{
			if (slotStates[i] == searchedState) count++;
		}
		return count;
	}
	
	/**
	 * Returns a value from 0 to max - 1: the remainder of nextInt is smaller than max in
	 * magnitude, and abs drops its sign. Example: nextInt -37 with max 10 gives -7, returned as 7.
	 */
	private int randomBelow(int max)
	{
		return Math.abs(random.nextInt() % max);
	}
	
	/**
	 * Replaces every menu table with a new array, so the event list menus[10] and the unit tables
	 * start out null. refreshMenuTables must fill menus 5, 6, 11 and 12 before they are shown.
	 * Also puts the cursor on the first row of menu 0.
	 */
	private void initMenus()
	{
		menus = new byte[13][][];
		menuId = 0;
		cursor = 0;
		selectedIndex = 0;
		
		// Main menu. Rows 4 and 5 have target -1 and are handled directly in handleKey; the other
		// rows open menus 1 to 4.
		menus[0] = new byte[][] {
			{0, 1},
			{1, 2},
			{2, 3},
			{4, 4},
			{5, -1},
			{6, -1}
		};
		
		// Game menu. addEvent and loadGame insert the event entry {21, 10} as row 2, and
		// removeEvent takes it out, so later rows shift by one. The last row always opens the
		// end-game question in handleKey.
		menus[1] = new byte[][] {
			{7, 5},
			{8, 6},
			{3, 7},
			{4, 4},
			{9, -1}
		};
		
		// Row order matters: handleKey shows messages[27 + cursor] with kind 10 + cursor, and
		// dismissing that message calls setupBattle(kind - 10), so row k leads to battle level k.
		menus[2] = new byte[][] {
			{34, 0},
			{35, 1},
			{36, 2},
			{37, 3}
		};
		
		// Slot list, one row per save record holding its slot index; paint draws the saveSlots
		// labels for each row.
		menus[3] = new byte[saveSlots.length][2];
		for (int i = 0; i < saveSlots.length; i++)
		{
			menus[3][i][0] = (byte)i;
			menus[3][i][1] = -1;
		}
		menus[7] = menus[3]; // Same menu will be used for saving
		loadSaveSlots();
		
		// Settings menu; every row toggles in place through toggleOption, and paint appends an on
		// or off label to each row.
		menus[4] = new byte[][] {
				{10, -1},
				{11, -1},
				{13, -1},
				{14, -1}
		};

		// Pause menu opened by handleAction(true, ...); row 0 resumes the battle and row 1 asks
		// whether to quit.
		menus[9] = new byte[][] {
				{20, -1},
				{19, -1}
		};
	}

	/**
	 * Replaces Game.backgroundImage with a mutable copy of the same size, because only a mutable
	 * image gives a Graphics to draw on. It then covers the copy with Game.images[49] in a grid
	 * from the top-left corner; tiles at the right and bottom edges may be cut off.
	 */
	public static void tileBackground()
	{
		Image bg = Image.createImage(Game.backgroundImage.getWidth(), Game.backgroundImage.getHeight());
		Graphics g = bg.getGraphics();
		g.drawImage(Game.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		Game.backgroundImage = null;
		Game.backgroundImage = bg;
		
		for (int x = 0; x < bg.getWidth(); x += Game.images[49].getWidth())
		{
			for (int y = 0; y < bg.getHeight(); y += Game.images[49].getHeight())
			{
				g.drawImage(Game.images[49], x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * With pause true, saves the current menu on the stack and opens the pause menu over the
	 * battle. With pause false, called after a battle, it restores the menu and reports result 1
	 * as a win, 2 as a loss and 0 as neither. On the very first return it shows the kind-8 message
	 * and ignores the result.
	 */
	public final void handleAction(boolean pause, byte result)
	{
		Game.state = 1;
		if (pause)
		{
			pushMenu(menuId, cursor, selectedIndex);
			menuId = 9;
			cursor = 0;
			SoundManager.show(SoundManager.SCREEN_MENU, -1);
		}
		else
		{
			popMenu();
			if (firstRun)
			{
				firstRun = false;
				showMessage(messages[26], (byte)8); 
			}
			else
			{
				switch (result)
				{
					case 0:
						SoundManager.show(SoundManager.SCREEN_MENU, -1);
						break;
					case 1:
						SoundManager.show(SoundManager.SCREEN_MENU, -1);
						missionWon();
						break;
					case 2:
						SoundManager.show(SoundManager.SCREEN_MAIN, -1);
						missionLost();
						break;
				}
			}
		}
	}

	/**
	 * Appends an event row {text, 11, type} to menus[10] and a matching time to eventTimes. The
	 * first event also inserts {21, 10} as row 2 of menu 1 so the list can be opened. Example: a
	 * 5-row menu 1 becomes 6 rows; rows 0 and 1 stay, the new row is 2, and old rows 2 to 4 move
	 * to 3 to 5.
	 */
	private void addEvent(byte type)
	{
		int eventRef = -1;
		// The old length is the position the new row takes.
		int index = (menus[10] == null ? 0 : menus[10].length);
		if (menus[10] == null)
		{
			menus[10] = new byte[1][3];
			eventTimes = new long[1];
			byte[][] newItems = new byte[menus[1].length + 1][2];
			for (int i = 0; i < newItems.length; i++)
			{
				if (i < 2) newItems[i] = menus[1][i];
				else if (i == 2) 
				{
					newItems[i][0] = 21;
					newItems[i][1] = 10;
				}
				else newItems[i] = menus[1][i-1];
			}
			menus[1] = null;
			menus[1] = newItems;
		}
		else
		{
			byte[][] newItems = new byte[menus[10].length + 1][3];
			long[] newTimes = new long[eventTimes.length + 1];
			for (int i = 0; i < menus[10].length; i++) 
			{
				newItems[i] = menus[10][i];
				newTimes[i] = eventTimes[i];
			}
			menus[10] = null;
			menus[10] = newItems;
			eventTimes = null;
			eventTimes = newTimes;
		}
		// Types 3 and 4 share text 22; any other type keeps eventRef -1.
		switch (type) 
		{
			case 3:
			case 4:
				eventRef = 22;
				break;
			case 5:
				eventRef = 23;
				break;
			case 6:
				eventRef = 24;
				break;
		}
		menus[10][index][0] = (byte)eventRef;
		menus[10][index][1] = 11;
		menus[10][index][2] = type;
		// Only type-6 events expire, 30 game days after they are raised; update removes them once
		// the calendar passes that time and frees an owned slot.
		eventTimes[index] = (type == 6 ? calendar.getTime().getTime() + 30 * timeUnits[2] : 0);
	}
	
	/**
	 * Removes row index from menus[10] and eventTimes. Removing the last event also drops the
	 * text-21 row from menu 1 and pops one menu level, which leaves the event list if it is open.
	 */
	private void removeEvent(int index)
	{
		if (menus[10] == null) return;
		if (menus[10].length == 1) 
		{
			menus[10] = null;
			eventTimes = null;
			byte[][] newItems = new byte[menus[1].length - 1][2];
			int n = 0;
			for (int i = 0; i < menus[1].length; i++) 
			{
				if (menus[1][i][0] != 21) 
				{
					newItems[n] = menus[1][i];
					n++;
				}
			}
			menus[1] = null;
			menus[1] = newItems;
			popMenu();
		}
		else
		{
			byte[][] newItems = new byte[menus[10].length - 1][3];
			long[] newTimes = new long[eventTimes.length - 1];
			for (int i = 0; i < menus[10].length; i++) 
			{
				if (i < index) 
				{
					newItems[i] = menus[10][i];
					newTimes[i] = eventTimes[i];
				}
				else if (i > index) 
				{
					newItems[i - 1] = menus[10][i];
					newTimes[i - 1] = eventTimes[i];
				}
			}
			menus[10] = null;
			menus[10] = newItems;
			eventTimes = null;
			eventTimes = newTimes;
		}
	}
	
	/**
	 * Applies a won battle: an alert chosen by missionId, a slot capture or event removal, skill
	 * unlocks by owned-slot count, new events and phase changes, then clears missionId. Every
	 * message after the first is queued behind the one on screen.
	 */
	private void missionWon()
	{
		String alertText = "";
		byte kind = 4;
		
		// missionId 107 comes from setupBattle: no campaign state changes, and the player returns
		// to row 1 of menu 0 with a new roster.
		if (missionId - 99 == 8) 
		{
			missionId = -1;
			menuId = 0;
			cursor = 1;
			selectedIndex = -1;
			menuStackSize = 0;
			Game.createUnitRoster();
			return;
		}

		// Rebuilds the unit lists from Game.unitRoster before any menu shows them again.
		refreshMenuTables();

		if (missionId < 0) 
		{
			alertText = messages[6];
		}
		else if (missionId < 99)
		{
			alertText = messages[5];
		}
		else 
		{
			switch (missionId - 99) {
				case 1:
					alertText = messages[7];
					break;
				case 3:
					alertText = messages[8];
					kind = 1;
					break;
				case 4:
					alertText = messages[9];
					break;
				case 5:
					alertText = messages[10];
					kind = 2;
					break;
				case 7:
					alertText = messages[11];
					break;
			}
		}
		showMessage(alertText, kind);
		// Setting the tick time to now makes the clock resume on the next update.
		nextTickTime = System.currentTimeMillis();
		// A type-0 win makes the attacked slot owned. Every other win except ids 100, 102 and 104
		// (types 1, 3 and 5) removes the event the mission came from; for a defence, with a
		// negative id, this drops the slot's expiring event and keeps the slot.
		if (missionId >= 0 && missionId < slotStates.length) 
		{
			slotStates[missionId] = 1;
		}
		else if (missionId - 99 != 1 
				&& missionId - 99 != 3 
				&& missionId - 99 != 5) 
		{
			removeEvent(pendingIndex);
		}
		
		// Unlock skills for the number of owned slots
		String message = "";
		int newCount = 0;
		// Counted after the capture above, so the slot just won already counts toward unlocks and
		// phase changes.
		int availCount = countSlots((byte)1);
		
		// The first win ends the first-mission path that startMission and the kind-0 message
		// follow while this is false.
		if (!noticeShown) 
		{
			noticeShown = true;
		}
		// Unlocks every locked entry whose threshold in unitTierRules is at most the owned-slot
		// count by setting bit 128. Names come from Unit.skillName for rows 0 and 1 (row 1 ids
		// offset by 32) and from messages[19 + j] for weapons. Example: three entries passing at
		// 11 owned slots give newCount 3 and three listed names.
		for (int i = 0; i < skillBits.length; i++)
		{
			for (int j = 0; j < skillBits[i].length; j++)
			{
				if ((skillBits[i][j] & 128) == 0 && unitTierRules[i][j] != -1)
				{
					if (unitTierRules[i][j] <= availCount) 
					{
						skillBits[i][j] = (byte)(skillBits[i][j] | 128);
						String skillName = (i == 0 ? Unit.skillName(j) : (i == 1 ? Unit.skillName(j + 32) : messages[20 + j - 1]));
						message += skillName + "\n";
						newCount++;
					}
				}
			}
		}
		if (newCount > 0)
		{
			// Uses messages[19] when more than one entry was unlocked and messages[18] for exactly
			// one.
			showMessage(messages[17] + " " + (newCount > 1 ? messages[19] : messages[18]) + ":\n\n" + message, (byte)4);
		}
		
		// Changing phases
		if (availCount > 16 && !reinforcementsShown)
		{
			reinforcementsShown = true;
			addEvent((byte)3);
			showMessage(messages[15], (byte)4);
		}
		else
		{
			if (missionId - 99 == 4)
			{
				addEvent((byte)5);
				showMessage(messages[16], (byte)4);
			}
		}
		// Phase 1 moves to 2 once more than nine slots are owned. In phase 2, each win adds to
		// dayCount, and a won type-4 mission moves to phase 3. Phase 3 has no case here.
		switch (phase)
		{
			case 1:
				if (availCount > 9) 
				{
					phase = 2;
					showMessage(messages[14], (byte)4);
				}
				break;
			case 2:
				dayCount++;
				if (missionId - 99 == 4)
				{
					phase = 3;
				}
				break;
		}
		
		// update runs the clock only while missionId is -1, so clearing it here restarts time.
		missionId = -1;
	}
	
	/**
	 * Counterpart of missionWon for a lost battle. It picks the alert by missionId, and for a lost
	 * defence frees the defended slot and removes its event; nothing is unlocked. Losing mission
	 * 100 uses kind 9, whose dismissal ends the game.
	 */
	private void missionLost()
	{
		String alertText = "";
		byte kind = 4;
		
		if (missionId - 99 == 8) 
		{
			menuId = 0;
			cursor = 1;
			selectedIndex = -1;
			menuStackSize = 0;
			missionId = -1;
			Game.createUnitRoster();
			return;
		}

		refreshMenuTables();

		if (missionId < 0) 
		{
			alertText = messages[1];
		}
		else if (missionId < 99)
		{
			alertText = messages[0];
		}
		else 
		{
			switch (missionId - 99) {
				case 1:
					alertText = messages[2];
					kind = 9;
					break;
				case 3:
				case 4:
					alertText = messages[3];
					break;
				case 5:
				case 7:
					alertText = messages[4];
					break;
			}
		}
		showMessage(alertText, kind);
		nextTickTime = System.currentTimeMillis();
		if (missionId < 0) 
		{
			// -missionId - 1 undoes the -(i + 1) encoding from startMission; for example,
			// missionId -4 frees slot 3.
			slotStates[-missionId - 1] = 3;
			removeEvent(pendingIndex);
		}
		missionId = -1;
	}
	
	/**
	 * Menus 11 and 12 share menu 6's table, so a selection flag set in one shows in the others.
	 * Call this after any roster change.
	 */
	private void refreshMenuTables()
	{
		menus[5] = unitTable(false);
		menus[6] = selectableUnitTable();
		menus[11] = menus[6];
		menus[12] = menus[6];
	}
	
	/**
	 * nameCode packs a prefix index into the high byte and a name index into the low byte, both
	 * drawn from MenuScreen.rand; paint and drawUnitDetail unpack it the same way. Unlike
	 * spawnUnit, this does not check for duplicate codes.
	 */
	private static Unit createUnit(byte tier)
	{
		Unit unit = new Unit(tier, -1, -1);
		unit.nameCode = (short)(((((short)Math.abs(MenuScreen.rand.nextInt() % Unit.prefixes.length)) << 8) & 0xff00) + (((short)Math.abs(MenuScreen.rand.nextInt() % Unit.names.length)) & 0xff));
		return unit;
	}
	
	/**
	 * Builds one of four fixed battles (levels 0 to 3 from menu 2) on map 0 with set enemy and
	 * player units. It marks the battle as mission 107 so its result changes no campaign state.
	 */
	private void setupBattle(int level)
	{
		busy = true;
		Game.progress = 0;
		Game.instance.clearLevel();

		// Clears the message being dismissed and any queued ones before the level loads.
		lines = null;
		menuKind = -1;
		pendingTexts = null;
		pendingKinds = null;
		
		int enemiesCount = 0;
		Unit[] enemies = null;
		switch (level)
		{
			case 0:
			enemiesCount = 1;
			enemies = new Unit[enemiesCount];
			enemies[0] = new Unit((byte)21, -1, -1);
			break;
			case 1:
			enemiesCount = 3;
			enemies = new Unit[enemiesCount];
			enemies[0] = new Unit((byte)18, -1, -1);
			enemies[1] = new Unit((byte)18, -1, -1);
			enemies[2] = new Unit((byte)18, -1, -1);
			break;
			case 2:
			enemiesCount = 1;
			enemies = new Unit[enemiesCount];
			enemies[0] = new Unit((byte)19, -1, -1);
			applyUnitSkills(2, enemies[0]);
			break;
			case 3:
			enemiesCount = 2;
			enemies = new Unit[enemiesCount];
			enemies[0] = new Unit((byte)19, -1, -1);
			applyUnitSkills(2, enemies[0]);
			enemies[1] = new Unit((byte)19, -1, -1);
			applyUnitSkills(2, enemies[1]);
			break;
		}
		
		int playerUnitsCount = 0;
		Unit[] playerUnits = null;
		switch (level) {
			case 0:
			case 2:
				playerUnitsCount = 2;
				playerUnits = new Unit[playerUnitsCount];
				playerUnits[0] = createUnit((byte)15);
				assignBestSkills(playerUnits[0]);
				playerUnits[1] = createUnit((byte)15);
				assignBestSkills(playerUnits[1]);
				break;
			case 1:
				playerUnitsCount = 3;
				playerUnits = new Unit[playerUnitsCount];
				playerUnits[0] = createUnit((byte)15);
				assignBestSkills(playerUnits[0]);
				playerUnits[0].addSkill((byte)33, (byte)1, (byte)1);
				playerUnits[1] = createUnit((byte)16);
				assignBestSkills(playerUnits[1]);
				playerUnits[1].addSkill((byte)34, (byte)1, (byte)1);
				playerUnits[2] = createUnit((byte)17);
				assignBestSkills(playerUnits[2]);
				playerUnits[2].addSkill((byte)18, (byte)1, (byte)1);
				break;
			case 3:
				playerUnitsCount = 2;
				playerUnits = new Unit[playerUnitsCount];
				playerUnits[0] = createUnit((byte)15);
				assignBestSkills(playerUnits[0]);
				playerUnits[1] = createUnit((byte)16);
				assignBestSkills(playerUnits[1]);
				break;
		}

		// 107 = 99 + 8; missionWon and missionLost check missionId - 99 == 8 to recognise this
		// battle.
		missionId = 107;
		Game.instance.loadLevel(true, 0, playerUnits, enemies, false);
		SoundManager.refresh();

		Game.state = 3;
		busy = false;
	}
	
	/**
	 * Order matters: the roster must exist before skills are assigned, and refreshMenuTables must
	 * run after initMenus, which clears the unit tables and drops any events from an earlier game.
	 */
	private void startNewGame()
	{
		Game.createUnitRoster();
		initMenus(); // no events of an earlier game
		tileBackground();
		
		for (int i = 0; i < Game.unitRoster.length; i++)
		{
			if (Game.unitRoster[i] != null) assignBestSkills(Game.unitRoster[i]);
		}
		
		refreshMenuTables();
		
		calendar.set(Calendar.YEAR, 2054);
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.set(Calendar.DAY_OF_MONTH, 10);
		calendar.set(Calendar.HOUR_OF_DAY, 7);
		calendar.set(Calendar.MINUTE, 15);
		gameStarted = true;
		nextTickTime = System.currentTimeMillis();
		// randomBelow(2) is 0 or 1, so the first random event comes two or three game days after
		// the start.
		nextEventTime = calendar.getTime().getTime() + (2 + randomBelow(2)) * timeUnits[2];
		// The extra millisecond lets the first daily check in spawnUnit run just after one full
		// game day has passed.
		nextDayTime = calendar.getTime().getTime() + timeUnits[2] + 1;
		noticeShown = false;
		// Kind 0: with noticeShown false, dismissing this message starts the first mission.
		showMessage(messages[12], (byte)0);
	}

	/**
	 * Called once per frame. With a message shown, it only scrolls the message. Otherwise, while a
	 * game runs, no mission is active and the save menu (7) is closed, it advances the game clock
	 * once per real second, expires events, heals and adds units, rolls random events and steps
	 * the blink of the event entry.
	 */
	public final void update()
	{
		if (lines != null)
		{
			if (scrollDirection == 0) return;
			
			// Scrolls only when the lines overflow the text area, which is the screen height minus
			// the 20-pixel softkey strip, and stops at either end. Example: 12 lines at font
			// height 13 give 168 px; with screenHeight 160 the offset grows while 168 - offset
			// stays above 139.
			int totalHeight = lines.length * (font.getHeight() + 1);
			if (totalHeight > screenHeight - 20)
			{
				if ((scrollDirection < 0 && scrollOffset > 0)
						|| (scrollDirection > 0 && totalHeight - scrollOffset > screenHeight - 21))
				{
					scrollOffset += scrollDirection;
				}
				else scrollDirection = 0;
			}
			
			return;
		}
		
		if (gameStarted && missionId == -1 && menuId != 7)
		{
			if (nextTickTime < System.currentTimeMillis())
			{
				// A local copy, so the slowdown below leaves the speed chosen with key 18
				// unchanged.
				byte stepIndex = timeStepIndex;
				nextTickTime = System.currentTimeMillis() + 1000;
				// Slowest time step while in the selection menus
				if (menuId == 6 || menuId == 11 || menuId == 12 
					|| (menuStackSize > 0 
							&& (menuStack[menuStackSize - 1][0] == 6 || menuStack[menuStackSize - 1][0] == 11 || menuStack[menuStackSize - 1][0] == 12))) 
				{
					stepIndex = 0;
				}
				
				// Expire timed events
				if (eventTimes != null) 
				{
					// Runs backwards so that removeEvent, which shifts later rows down, never
					// causes a row to be skipped.
					for (int i = eventTimes.length - 1; i >= 0; i--) 
					{
						if (eventTimes[i] != 0 && eventTimes[i] < calendar.getTime().getTime()) 
						{
							removeEvent(i);
							// Lose one owned slot
							showMessage(messages[1], (byte)4);
							// Frees the first owned slot in array order.
							for (int k = 0; k < slotStates.length; k++) 
							{
								if (slotStates[k] == 1) 
								{
									slotStates[k] = 3;
									break;
								}
							}
						}
					}
				}
				
				// Updating date and time
				calendar.setTime(new Date(calendar.getTime().getTime() + timeUnits[stepIndex]));

				progressUnits(stepIndex);
				spawnUnit();
			}
			
			// New random events
			if (nextEventTime < calendar.getTime().getTime()) 
			{
				nextEventTime = calendar.getTime().getTime() + (10 + randomBelow(10)) * timeUnits[2];
				if (randomBelow(100) > 50 && countSlots((byte)1) > 0) 
				{
					addEvent((byte)6);
					showMessage(messages[13], (byte)4);
				}
				else
				{
					if (phase > 1 || averageHealthPercent() > 50) 
					{
						showMessage(messages[12], (byte)0);
					}
				}
			}
			
			// Update flasher
			if ((blinkDeadline >= 0) && (blinkDeadline < System.currentTimeMillis())) 
			{
				blinkDeadline = System.currentTimeMillis() + 80;
				if ((flashTimer & 32768) > 0) 
				{
					flashTimer = ((flashTimer & 32767) - 15 <= 0 ? 0 : 32768 + ((flashTimer & 32767) - 15));
				}
				else 
				{
					flashTimer += 15;
					if (flashTimer < 150) return;
					flashTimer = 32768 + 150;
				}
			}
		}
	}
	
	/**
	 * Heals each damaged roster unit by a fraction of maxHealth that depends on the clock speed,
	 * by at least 1 point and never above maxHealth.
	 */
	private void progressUnits(byte stepIndex)
	{
		int[] tierCount = {0, 0, 0};
		for (byte i = 0; i < Game.unitRoster.length; i++)
		{
			Unit unit = Game.unitRoster[i];
			if (unit != null) 
			{
				if (unit.health < unit.maxHealth)
				{
					int health;
					switch (stepIndex) {
						// Healing per tick is a fraction of the maximum picked by the speed the
						// clock runs at. For example, maxHealth 5400 heals 5 per hour step.
						case 0: health = unit.maxHealth / 25920; break;
						case 1: health = unit.maxHealth / 1080; break;
						default: health = unit.maxHealth / 45; break;
					}
					// Small maxHealth values give 0 on the minute step; raising it to 1 keeps such
					// units healing. On the day step, maxHealth 5400 heals 120 per tick.
					if (health == 0) health++;
					unit.health += health;
					if (unit.health > unit.maxHealth) unit.health = unit.maxHealth;
				}
				tierCount[Game.unitRoster[i].kind - 15]++;
			}			
		}
	}
	
	/**
	 * Once per game day, may add one new unit to the roster, choosing its kind from the roster
	 * makeup, the phase and the owned-slot count.
	 */
	private void spawnUnit()
	{
		if (nextDayTime > calendar.getTime().getTime()) return;

		int unitCount = 0;

		int[] tierCount = {0, 0, 0};
		int pickedIndex = -1;
		// Moved a day forward before the checks below, so the daily check runs once per game day
		// even when no unit is added.
		nextDayTime = calendar.getTime().getTime() + timeUnits[2];
		
		for (int i = 0; i < Game.unitRoster.length; i++)
		{
			if (Game.unitRoster[i] != null) 
			{
				tierCount[Game.unitRoster[i].kind - 15]++;
				unitCount++;
			}
		}
		
		// A kind (15, 16 or 17) absent from the roster is picked ahead of any roll, so a missing
		// kind is restored first.
		for (int i = 0; i < tierCount.length; i++) 
		{
			if (tierCount[i] == 0)
			{
				pickedIndex = i;
				break;
			}
		}
		
		// Only on the first day of Calendar months 0, 3, 6 and 9, and only while the roster has
		// fewer than 15 units.
		if (unitCount < 15 && calendar.get(Calendar.DAY_OF_MONTH) == 1)
		{
			int month = calendar.get(Calendar.MONTH);
			if (month % 3 == 0)
			{
				int type;
				// In phase 1 the kind depends on owned slots. From 9 slots, a roll of 0..27 gives
				// kind 16 on 9 (1 in 28), kind 15 below 9 (9 in 28) and kind 17 above (18 in 28).
				// From 3 slots, kind 16 has a 1-in-10 chance; below 3 it is always kind 15. Later
				// phases pick uniformly.
				if (phase == 1)
				{
					int missions = countSlots((byte)1);
					if (missions >= 9) 
					{
						int roll = (pickedIndex != -1 ? pickedIndex : Math.abs(randomBelow(28)));
						type = (pickedIndex != -1 ? pickedIndex : (roll == 9 ? 1 : roll < 9 ? 0 : 2));
					}
					else
					{
						if (missions >= 3) type = (pickedIndex != -1 ? pickedIndex : (Math.abs(randomBelow(10)) == 9 ? 1 : 0));
						else type = 0;
					}
				}
				else type = (pickedIndex != -1 ? pickedIndex : Math.abs(randomBelow(3)));
				Unit unit = new Unit((byte)(15 + type), -1, -1);
				short appearance = 0;
				boolean taken;
				// Draws name codes until none in the roster matches, so every roster unit has its
				// own name code.
				do 
				{
					appearance = (short)(((((short)Math.abs(MenuScreen.rand.nextInt() % Unit.prefixes.length)) << 8) & 0xff00) + (((short)Math.abs(MenuScreen.rand.nextInt() % Unit.names.length)) & 0xff));
					taken = false;
					for (int i = 0; i < Game.unitRoster.length; i++) 
					{
						if (Game.unitRoster[i] != null && Game.unitRoster[i].nameCode == appearance) 
						{
							taken = true;
							break;
						}
					}
				} while (taken);
				unit.nameCode = appearance;
				// The new unit goes into the first empty roster place.
				for (int i = 0; i < Game.unitRoster.length; i++) 
				{
					if (Game.unitRoster[i] == null) 
					{
						Game.unitRoster[i] = unit;
						break;
					}
				}
				showMessage(messages[23], (byte)4);
				refreshMenuTables();
			}
		}
	}
	
	/**
	 * Summed health over summed maxHealth of the roster, as an integer percent; for example, 300
	 * of 600 gives 50.
	 */
	private static int averageHealthPercent()
	{
		int total = 0;
		int rest = 0;
		for (int i = 0; i < Game.unitRoster.length; i++)
		{
			if (Game.unitRoster[i] != null) 
			{
				total += Game.unitRoster[i].maxHealth;
				rest += Game.unitRoster[i].health;
			}
		}
		return 100 * rest / total;
	}
	
	/**
	 * Three rows for menu 8, so the cursor there moves over exactly first skill, second skill and
	 * weapon, the same order as upgradeUnit's cases.
	 */
	private static byte[][] describeUnit(Unit unit)
	{
		byte[][] properties = new byte[3][1];
		properties[0][0] = unit.attribute(0);
		properties[1][0] = unit.attribute(1);
		properties[2][0] = unit.weapon;
		
		return properties;
	}
	
	/**
	 * One row per occupied roster place: [0] roster index, [1] 8 to open the unit detail, [2] row
	 * number, plus a [3] selection flag starting at 0 when selectable. Example: filled places 0, 2
	 * and 5 give rows {0,8,0}, {2,8,1} and {5,8,2}.
	 */
	private static byte[][] unitTable(boolean selectable)
	{
		byte[][] table = null;
		int itemCount = 0;
		
		for (int i = 0; i < Game.unitRoster.length; i++)
		{
			if (Game.unitRoster[i] != null) 
			{
				itemCount++;
			}
		}
		
		table = new byte[itemCount][selectable ? 4 : 3];
		int j = 0;
		for (int i = 0; i < Game.unitRoster.length; i++) 
		{
			if (Game.unitRoster[i] != null) 
			{
				table[j][0] = (byte)i;
				table[j][1] = 8;
				table[j][2] = (byte)j;
				if (selectable) 
				{
					table[j][3] = 0;
				}
				j++;
			}
		}
		
		return table;
	}
	
	private byte[][] selectableUnitTable()
	{
		return unitTable(true);
	}
	
	/**
	 * Pads a one-digit clock field to two digits, so 7 becomes 07.
	 */
	private static String padZero(String text)
	{
		if (text.length() < 2) return "0" + text;
		return text;
	}
	
	/**
	 * Formats as day.month. year / hh:mm, adding 1 to the 0-based Calendar month. Example: day 5,
	 * Calendar month 2, hour 9, minute 5 gives 5.3. followed by the year and / 09:05.
	 */
	private String formatDate(Calendar cal)
	{
		return cal.get(Calendar.DAY_OF_MONTH) + "." 
		+ (cal.get(Calendar.MONTH) + 1) + ". " 
		+ cal.get(Calendar.YEAR) + " / "
		+ padZero("" + cal.get(Calendar.HOUR_OF_DAY)) + ":" + padZero("" + cal.get(Calendar.MINUTE));
	}
	
	/**
	 * The byte after the time is the slot count that saveGame writes, and each following byte is a
	 * slot state 1 to 3, so the three numbers shown count slots in states 1, 2 and 3. A read error
	 * leaves that slot's label half filled.
	 */
	private void loadSaveSlots()
	{
		for (int i = 0; i < saveSlots.length; i++)
		{
			byte[] data = Game.loadRecord(i+1);
			if (data == null || data.length == 1) 
			{
				saveSlots[i][0] = texts[25];
				saveSlots[i][1] = "";
				continue;
			}
			
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));

			Calendar cal = Calendar.getInstance();
			try
			{
				cal.setTime(new Date(dataInputStream.readLong()));
				saveSlots[i][0] = formatDate(cal);
				byte unitsCount = dataInputStream.readByte();
				int[] tierCounts = new int[] {0, 0, 0};
				for (int j = 0; j < unitsCount; j++)
				{
					tierCounts[dataInputStream.readByte()-1]++;
				}
				saveSlots[i][1] = "" + (tierCounts[0]) + ", " + (tierCounts[1]) + ", " + (tierCounts[2]);
			}
			catch (Exception e)
			{
				System.out.println("createLoadMenu - error!");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws the left label at the bottom left and the right label right-aligned at the bottom
	 * right, each over a black copy one pixel down and right as a shadow. A null label skips that
	 * side, and the plain font is selected afterwards.
	 */
	private void drawSoftkeys(Graphics g, String left, String right)
	{
		g.setFont(boldFont);

		if (left != null)
		{
			g.setColor(0x000000);
			g.drawString(left, 2, Game.instance.screenHeight - g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
			g.setColor(0xffffff);
			g.drawString(left, 1, Game.instance.screenHeight - g.getFont().getHeight() - 1, Graphics.TOP | Graphics.LEFT);
		}
		
		if (right != null)
		{
			g.setColor(0x000000);
			g.drawString(right, Game.instance.screenWidth - g.getFont().stringWidth(right), Game.instance.screenHeight - g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
			g.setColor(0xffffff);
			g.drawString(right, Game.instance.screenWidth - g.getFont().stringWidth(right) - 1, Game.instance.screenHeight - g.getFont().getHeight() - 1, Graphics.TOP | Graphics.LEFT);
		}
		
		g.setFont(font);
	}

	/**
	 * Clears to black and draws the background, then draws either the loading notice (busy), the
	 * shown message, or the date bar with the current menu and its softkeys.
	 */
	public final void paint(Graphics g)
	{
		Image img = null;
		
		g.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
		
		if (Game.backgroundImage != null) {
			try
			{
				g.drawImage(Game.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			catch (Exception ignore) {	}
		}
		
		if (busy) 
		{
			String text = texts[33];
			g.setColor(0x000000);
			g.drawString(text, (screenWidth - font.stringWidth(text)) / 2 + 1, (screenHeight - font.getHeight()) / 2 + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xffffff);
			g.drawString(text, (screenWidth - font.stringWidth(text)) / 2, (screenHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			
			Game.instance.drawProgressBar(g);
			return;
		}
		
		if (lines != null)
		{
			boolean isScrollingMenu = false;
			
			// The softkeys are drawn into the bottom 20 pixels first; the clip then narrows to the
			// area above, so scrolled text never covers them.
			g.setClip(0, Game.instance.screenHeight - 20, Game.instance.screenWidth, 20);
			// Message kinds 5 to 8 ask the player to choose and get two softkeys; the other kinds
			// listed get only the right one.
			switch (menuKind)
			{
			    case 0:
			    case 1:
			    case 2:
			    case 4:
			    case 9:
				case 10:
				case 11:
				case 12:
				case 13:
			    	drawSoftkeys(g, null, texts[28]);
			    	break;
			    case 5:
			    case 6:
				case 7:
				case 8:
					drawSoftkeys(g, texts[26], texts[27]);
					isScrollingMenu = true;
					break;
			}

			g.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight - 20);

			int xPos = 1;
			int yPos = 1;
			for (int i = 0; i < lines.length; i++)
			{
				// For the choice kinds, each line is centred horizontally and the block starts at
				// the vertical centre, with line i drawn i line heights lower.
				if (isScrollingMenu)
				{
					xPos = (screenWidth - font.stringWidth(lines[i])) / 2;
					yPos = (screenHeight - font.getHeight()) / 2;
				}
				g.setColor(0x000000);
				g.drawString(lines[i], xPos + 1, yPos + 1 + i * (font.getHeight() + 1) - scrollOffset, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xffffff);
				g.drawString(lines[i], xPos, yPos + i * (font.getHeight() + 1) - scrollOffset, Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			int currentHeight = font.getHeight();
			int currentY = 1;
			
			// The date bar appears only while a game runs between missions, and it pushes the
			// first menu row below itself.
			if (gameStarted && missionId == -1)
			{
				currentY = font.getHeight() + 8;
				g.setFont(font);
				
				String date = calendar.get(Calendar.DAY_OF_MONTH) + "." 
					+ (calendar.get(Calendar.MONTH) + 1) + ". " 
					+ calendar.get(Calendar.YEAR) + " / "
					+ padZero("" + calendar.get(Calendar.HOUR_OF_DAY)) + ":" + padZero("" + calendar.get(Calendar.MINUTE));
				fillPanel(g, 1, 1, screenWidth - 2, font.getHeight() + 4, 0x80, 0x8080ff);
				g.setColor(0);
				g.drawString(date, 5, 4, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xffffff);
				g.drawString(date, 4, 3, Graphics.TOP | Graphics.LEFT);
			}

			if (menuId != 8)
			{
				for (int i = menuScroll; i < menus[menuId].length; i++) 
				{
					String text = null;
					int textColor = 0, fillColor = 0;
					// Drawing menu item rectangle
					if (i == cursor) 
					{
						g.setFont(boldFont);
						textColor = 0xffffff;
						fillColor = 0x909090;
						// Units flagged in column 3 of a selection list get a yellow fill,
						// brighter on the cursor row.
						if ((menuId == 6 || menuId == 11 || menuId == 12) && menus[menuId][i][3] == 1) fillColor = 0xd0d000;
					}
					else 
					{
						g.setFont(font);
						textColor = 0x808080;
						fillColor = 0x404040;
						if ((menuId == 6 || menuId == 11 || menuId == 12) && menus[menuId][i][3] == 1) fillColor = 0xa0a000;
					}
					int borderColor = textColor;
					// The event entry (text 21) blinks unless it is under the cursor: each colour
					// channel is 100 + brightness, so 150 gives 0xfafafa.
					if ((cursor != i) && (menus[menuId][i][0] == 21)) 
					{
						// Blinking events entry
						int fColor = 100 + (flashTimer & 32767);
						textColor = (fColor << 16) + (fColor << 8) + fColor;
					}
					
					// Row heights here must match menuItemHeight, which the down key uses to
					// decide when to scroll.
					currentHeight = font.getHeight() + 5;
					switch (menuId) 
					{
						case 5:
						case 6:
						case 11:
						case 12:
							currentHeight = Game.images[50].getHeight() + 1;
							fillPanel(g, originX, currentY, screenWidth - 5, currentHeight, fillColor, borderColor);
							// Unit kinds 15 to 17 select images 50 to 52; the label combines the
							// unpacked prefix, the name and the unit level.
							img = Game.images[50 + (Game.unitRoster[menus[menuId][i][0]].kind - 15)];
							text = Unit.prefixes[(Game.unitRoster[menus[menuId][i][0]].nameCode & 0xff00) >> 8] + ". " 
							+ Unit.names[Game.unitRoster[menus[menuId][i][0]].nameCode & 0xff] + " (" + Game.unitRoster[menus[menuId][i][0]].level + ")";
							g.setColor(0x000000);
							g.drawString(text, originX + img.getWidth() + 4, currentY + 3, Graphics.TOP | Graphics.LEFT);
							g.setColor(textColor);
							g.drawString(text, originX + img.getWidth() + 3, currentY + 2, Graphics.TOP | Graphics.LEFT);
							g.drawImage(img, originX + 1, currentY, Graphics.TOP | Graphics.LEFT);
							break;
						case 3:
						case 7:
							currentHeight = 2 * font.getHeight() + 6;
							text = saveSlots[i][0];
							fillPanel(g, originX, currentY, screenWidth - 5, currentHeight, fillColor, borderColor);
							g.setColor(0x000000);
							g.drawString(text, originX + 3, currentY + 3, Graphics.TOP | Graphics.LEFT);
							g.setColor(textColor);
							g.drawString(text, originX + 2, currentY + 2, Graphics.TOP | Graphics.LEFT);

							text = saveSlots[i][1];
							g.setColor(0x000000);
							g.drawString(text, originX + 3, currentY + font.getHeight() + 4, Graphics.TOP | Graphics.LEFT);
							g.setColor(textColor);
							g.drawString(text, originX + 2, currentY + font.getHeight() + 3, Graphics.TOP | Graphics.LEFT);
							break;
						default:
							// Game-menu row 1 is taller to make room for the slot counts drawn
							// below its label.
							if (menuId == 1 && i == 1) 
							{
								currentHeight = 2 * font.getHeight() + 4;
							}
							fillPanel(g, originX, currentY, screenWidth - 15, currentHeight, fillColor, borderColor);

							text = texts[menus[menuId][i][0]];
					    	switch (menuId) {
					    		case 4:
					    			switch (i) {
					    				// Each settings row gets texts[26] appended when its flag
					    				// is on and texts[27] when it is off.
					    				case 0: text += " " + (SoundManager.soundOn ? texts[26] : texts[27]); break;
					    				case 1: text += " " + (MenuScreen.musicOn ? texts[26] : texts[27]); break;
					    				case 2: text += " " + (Game.instance.statusVisible ? texts[26] : texts[27]); break;
					    				case 3: text += " " + (Game.instance.paused ? texts[26] : texts[27]); break;
					    			}
					    			break;
					    	}
							g.setColor(0x000000);
							g.drawString(text, originX + 3, currentY + 3, Graphics.TOP | Graphics.LEFT);
							g.setColor(textColor);
							g.drawString(text, originX + 2, currentY + 2, Graphics.TOP | Graphics.LEFT);
							// Draws the counts of states 1, 2 and 3 side by side in green, grey
							// and red; each starts after the previous numbers' widths plus a
							// space.
							if (menuId == 1 && i == 1) 
							{
								// Slot counts by state
								int playerCount = countSlots((byte)1);
								int enemyCount = countSlots((byte)2);
								int freeCount = countSlots((byte)3);
								int w1 = font.stringWidth("" + playerCount + " ");
								int w2 = font.stringWidth("" + enemyCount + " ");
								
								g.setFont(font);
								g.setColor(0x00ff00);
								g.drawString("" + playerCount, originX + 2, currentY + font.getHeight() + 3, Graphics.TOP | Graphics.LEFT);
								g.setColor(0xc0c0c0);
								g.drawString("" + enemyCount, originX + w1 + 2, currentY + font.getHeight() + 3, Graphics.TOP | Graphics.LEFT);
								g.setColor(0xff0000);
								g.drawString("" + freeCount, originX + w1 + w2 + 2, currentY + font.getHeight() + 3, Graphics.TOP | Graphics.LEFT);
							}
							break;
					}
					currentY += currentHeight + 2;
				}
				
				// Once any unit is flagged in a selection list, the softkeys switch to texts[31],
				// with texts[29] on the right except in menu 12, which the back keys cannot leave.
				boolean okToShow = false;
				if (menuId == 6 || menuId == 11 || menuId == 12)
				{
					for (int i = 0; i < menus[menuId].length; i++) 
					{
						if (menus[menuId][i][3] > 0)
						{
							okToShow = true;
							break;
						}
					}
					if (okToShow)
					{
						drawSoftkeys(g, texts[31], menuId == 12 ? null : texts[29]);
					}
				}
				if (!okToShow)
				{
					switch (menuId)
					{
						case 0:
							drawSoftkeys(g, texts[28], texts[6]);
							break;
						case 2:
						case 3:
						case 7:
							drawSoftkeys(g, texts[28], texts[29]);
							break;
						case 1:
							drawSoftkeys(g, texts[28], null);
							break;
						case 4:
							drawSoftkeys(g, texts[30], texts[29]);
							break;
						case 5:
						case 6:
						case 11:
						case 12:
							drawSoftkeys(g, texts[17], menuId == 12 ? null : texts[29]);
							break;
					}
				}
			}
			else
			{
				drawUnitDetail(g);
			}
		}
	}
	
	/**
	 * Row height of menuId2 at row i plus the 2-pixel gap, the same step paint adds per row.
	 */
	private int menuItemHeight(int menuId2, int i)
	{
		int currentHeight = font.getHeight() + 5;

		switch (menuId2) 
		{
			case 5:
			case 6:
			case 11:
			case 12:
				currentHeight = Game.images[50].getHeight() + 1;
				break;
			case 3:
			case 7:
				currentHeight = 2 * font.getHeight() + 6;
				break;
			default:
				if (menuId2 == 1 && i == 1) 
				{
					currentHeight = 2 * font.getHeight() + 4;
				}
				break;
		}
		
		return currentHeight + 2;
	}
	
	/**
	 * Row i of the fill ends at x + w - i, so the right edge slants inward toward the bottom, and
	 * the border follows that slant; borderColor -1 skips the border. Example: w 100, h 10 gives a
	 * top row ending at x + 100 and a bottom row ending at x + 91.
	 */
	private static void fillPanel(Graphics g, int x, int y, int w, int h, int bgColor, int borderColor)
	{
		g.setColor(bgColor);
		for (int i = 0; i < h; i++)
		{
			g.drawLine(x, y + i, x + w - i, y + i);
		}
		
		if (borderColor != -1)
		{
			g.setColor(borderColor);
			g.drawLine(x, y, x + w - 1, y);
			g.drawLine(x, y, x, y + h - 1);
			g.drawLine(x, y + h - 1, x + w - h, y + h - 1);
			g.drawLine(x + w - 1, y, x + w - h, y + h - 1);
		}
	}
	
	/**
	 * Shows Game.unitRoster[selectedIndex] in menu 8: portrait, name, level name, health, then the
	 * two skills and the weapon. The row under the cursor is white and the others grey, matching
	 * the rows upgradeUnit cycles. Health shows health / 100 as Hp and health / (maxHealth / 100)
	 * as a percent; for example, 2700 of 5400 gives 27Hp 50%.
	 */
	private void drawUnitDetail(Graphics g)
	{
		int gap = 2;
		Unit unit = Game.unitRoster[selectedIndex];
		int currentY = font.getHeight() + 8 + 2;

		String name = Unit.prefixes[(unit.nameCode & 0xff00) >> 8] + ". " 
			+ Unit.names[unit.nameCode & 0xff];
		String classificationString = Unit.levelNames[unit.level];

		Image img = Game.images[50 + (unit.kind - 15)];
		g.setColor(0x606060);
		g.fillRect(originX + gap - 1, originY + currentY + gap - 1, img.getWidth() + 4, img.getHeight() + 4);
		g.setColor(0xc0c0c0);
		g.drawRect(originX + gap - 1, originY + currentY + gap - 1, img.getWidth() + 3, img.getHeight() + 3);
		g.drawImage(img, originX + gap + 1, originY + currentY + gap + 1, Graphics.TOP | Graphics.LEFT);
		
		g.setColor(0xffffff);
		g.setFont(boldFont);
		g.drawString(name, originX + gap + img.getWidth() + 4, originY + currentY + gap, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xc0c0c0);
		g.setFont(font);
		g.drawString(classificationString, originX + gap + img.getWidth() + 4, originY + currentY + gap + boldFont.getHeight() + 1, Graphics.TOP | Graphics.LEFT);
		
		int xOffset = 1;
		
		currentY += img.getHeight() + 10;
		String label = texts[15] + ":";
		g.setColor(0xc0c0c0);
		g.drawString(label, originX + xOffset, originY + currentY, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);
		int currentHealth = unit.health / 100, healthPercent = unit.health / (unit.maxHealth / 100);
		g.drawString(currentHealth + "Hp " + healthPercent + "%", originX + xOffset + font.stringWidth(label) + 1, originY + currentY, Graphics.TOP | Graphics.LEFT);

		label = texts[16] + ":";
		currentY += font.getHeight() + 5;
		g.setColor(0xc0c0c0);
		g.drawString(label, originX + xOffset, originY + currentY, Graphics.TOP | Graphics.LEFT);
		if (cursor == 0) g.setColor(0xffffff);
		g.drawString(Unit.skillName(unit.attribute(0)), originX + xOffset + font.stringWidth(label) + 1, originY + currentY, Graphics.TOP | Graphics.LEFT);
		
		label = texts[17] + ":";
		currentY += font.getHeight() + 1;
		g.setColor(0xc0c0c0);
		g.drawString(label, originX + xOffset, originY + currentY, Graphics.TOP | Graphics.LEFT);
		if (cursor == 1) g.setColor(0xffffff);
		g.drawString(Unit.skillName(unit.attribute(1)), originX + xOffset + font.stringWidth(label) + 1, originY + currentY, Graphics.TOP | Graphics.LEFT);
		
		label = texts[18] + ":";
		currentY += font.getHeight() + 1;
		g.setColor(0xc0c0c0);
		g.drawString(label, originX + xOffset, originY + currentY, Graphics.TOP | Graphics.LEFT);
		if (cursor == 2) g.setColor(0xffffff);
		g.drawString(Unit.weaponNames[unit.weapon], originX + xOffset + font.stringWidth(label) + 1, originY + currentY, Graphics.TOP | Graphics.LEFT);
		
		drawSoftkeys(g, texts[30], texts[29]);
	}

	/**
	 * While a message is shown, a key answers that message according to menuKind; otherwise it
	 * drives the current menu. Keys 3, 4 and 18 are up, down and time speed; what 0, 1, 2, 5 and 6
	 * do depends on the menu.
	 */
	public final void handleKey(int key)
	{
		if (lines != null)
		{
			// including pagination handlers
			boolean reset = false;
			// Keys 0, 1, 2 and 6 stop scrolling and return to the top. Keys 3 and 4 change the
			// speed by one step, up to 5 pixels, and a press against the current direction first
			// stops it. Example: three presses of 4 give 3 px per update; one press of 3 then
			// gives 0.
			switch (key)
			{
				case 0:
				case 1:
				case 2:
				case 6:
					scrollDirection = 0;
					scrollOffset = 0;
					break;
				case 3:
					if (scrollDirection > 0) 
					{
						scrollDirection = 0;
					}
					else if (scrollDirection > -5)
					{
						scrollDirection--;
					}
					break;
				case 4:
					if (scrollDirection < 0) 
					{
						scrollDirection = 0;
					}
					else if (scrollDirection < 5)
					{
						scrollDirection++;
					}
					break;
			}
	    	switch (menuKind) 
	    	{
	    		case 0:
	    			// Kind 0: before the first win this starts mission type 1 directly; afterwards
	    			// it opens unit selection in menu 12.
	    			if (key == 6 || key == 2 || key == 1) 
	    			{
		    			if (!noticeShown)
		    			{
							startMission((byte)1, false);
		    			}
		    			else
		    			{
		    				pushMenu(menuId, cursor, selectedIndex);
		    				menuId = 12;
		    				cursor = 0;
		    			}
	    				
	    				reset = true;
	    			}
	    			break;
	    		case 1:
	    			if (key == 6 || key == 2 || key == 1) 
	    			{
						// Kinds 1 and 2 start mission types 4 and 7, which need no unit selection.
						startMission((byte)4, false);
	    				reset = true;
	    			}
	    			break;
	    		case 2:
	    			if (key == 6 || key == 2 || key == 1) 
	    			{
						startMission((byte)7, false);
		    			reset = true;
	    			}
	    			break;
				case 4:
					if (key == 6 || key == 2 || key == 1) 
					{
						reset = true;
					}
					break;
				// Quit question from the pause menu. Key 1 returns to the battle; keys 0 and 2 go
				// back to the main menu during the first mission (id 100) and count any other
				// mission as lost.
				case 5:
					if (key == 1) 
					{
						Game.state = 3;
						popMenu(); // back to the battle, as Resume does
						reset = true;
					}
					else if (key == 0 || key == 2)
					{
						if (missionId == 100) 
						{
							reset = true;
							gameStarted = false;
							menuId = 0; cursor = 0; menuStackSize = 0;
							Game.createUnitRoster();
							SoundManager.show(SoundManager.SCREEN_MAIN, -1);
						}
						else 
						{
							reset = true;
							handleAction(false, (byte)2);
						}
					}
					break;
				// End-game question from the game menu: keys 0 and 2 stop the clock and return to
				// menu 0 with an empty stack.
				case 6:
					if (key == 1) 
					{
						reset = true;
					}
					else if (key == 0 || key == 2)
					{
						reset = true;
						gameStarted = false;
						menuId = 0; cursor = 0; menuStackSize = 0;
					}
					break;
				// Exit question: keys 0 and 2 clear Game.instance.running.
				case 7:
					if (key == 1) 
					{
						reset = true;
					}
					else if (key == 0 || key == 2)
					{
						Game.instance.running = false;
					}
					break;
				// Kind 8, shown on the first return from a battle: key 1 turns music and sound
				// off, and keys 0 and 2 turn them on.
				case 8:
					if (key == 1) 
					{
						menuKind = -1;
						MenuScreen.musicOn = false;
						SoundManager.soundOn = false;
						reset = true;
					}
					else if (key == 0 || key == 2)
					{
						MenuScreen.musicOn = true;
						SoundManager.soundOn = true;
						SoundManager.show(SoundManager.SCREEN_MENU, -1);
						reset = true;
					}
					break;
	    		// Kind 9 follows a lost first mission: any key ends the game and returns to the
	    		// main menu.
	    		case 9:
					reset = true;
					gameStarted = false;
					menuId = 0; cursor = 0; menuStackSize = 0;
					Game.createUnitRoster();
					SoundManager.show(SoundManager.SCREEN_MAIN, -1);
	    			break;
	    		// Kinds 10 to 13 come from menu 2 rows 0 to 3 and start setupBattle at levels 0 to
	    		// 3.
	    		case 10:
				case 11:
				case 12:
				case 13:
		    		if (key == 6 || key == 2 || key == 1) 
		    		{
		    			// Initialize battle
		    			setupBattle(menuKind - 10);
	    				reset = true;
		    		}
					break;
	    	}
	    	
	    	// A handled key moves on to the next queued message or, with none left, returns to the
	    	// menu.
	    	if (reset) 
	    	{
	    		if (pendingKinds != null) 
	    		{
	    			showNextMessage();
	    		}
	    		else 
	    		{
	   				lines = null;
	   				menuKind = -1;
	    		}
	    	}
			return;
		}
		
		// Handle all menu gestures here
		switch (key)
		{
			// Keys 0 and 6 confirm; menus not listed below fall through to enterItem.
			case 0:
			case 6:
				switch (menuId) 
				{
					case 0: // Main menu
						switch (cursor)
						{
							case 0: // Start
								startNewGame();
								menuId = 1;
								cursor = 0;
								return;
							case 4:
								showMessage(messages[31], (byte)4); 
								break;
							case 5: // Exit
								lines = new String[] {texts[32]};
								menuKind = 7; 
								break;
						}
						break;
					case 1:
		    			// The last row of the game menu asks whether to end the game; other rows
		    			// are entered through enterItem below.
		    			if (cursor == menus[menuId].length - 1)
		    			{
		    				showMessage(messages[24], (byte)6); 
		    			}
			    		break;
					case 2:
						// Row k queues a message of kind 10 + k, and dismissing it calls
						// setupBattle(k).
						showMessage(messages[27 + cursor], (byte)(10 + cursor)); 
						popMenu();
						break;
					case 6:
					case 11:
					case 12:
			    		// If any unit is flagged, key 0 starts a mission: type 0 from menu 6, the
			    		// event type held in selectedIndex from menu 11, type 1 from menu 12. With
			    		// none flagged, or with key 6, the row opens the unit detail through
			    		// enterItem.
			    		if (key == 0) 
			    		{
		    				for (int i = 0; i < menus[menuId].length; i++) 
		    				{
		    					if (menus[menuId][i][3] > 0) 
		    					{
		    						switch (menuId) {
										case 6:
											startMission((byte)0, false);
											break;
										case 11:
											pendingIndex = menuStack[menuStackSize - 1][1]; // the event chosen in menu 10
											startMission(selectedIndex, false);
											break;
										case 12:
											startMission((byte)1, false);
											break;
		    						}		    						
			    					popMenu();
			    					return;
		    					}
		    				}
			    		}
			    		break;
					// In the detail view, confirming cycles the row under the cursor to its next
					// allowed value.
					case 8:
						upgradeUnit();
						return;
				}
				enterItem();
				return;
			case 1:
			case 5:
				if (menuId == 0) 
				{
					lines = new String[] {texts[32]};
					menuKind = 7; 
					return;
				}
				// Back pops one level, except from the pause menu and menu 12, which only their
				// own choices leave.
				if ((menuStackSize > 0) && (menuId != 9) && (menuId != 12)) 
				{
					popMenu();
				}
				return;
			case 2:
			    	switch (menuId)
			    	{
			    		case 0:
							if (cursor == menus[menuId].length - 2)
							{
								showMessage(messages[31], (byte)4);
								return;
							}
							if (cursor == menus[menuId].length - 1) // Exit Game
							{
								// Set Exit Confirmation
								lines = new String[] {texts[32]};
								menuKind = 7; 
								return;
							}
							if (cursor == 0) { handleKey(0); return; } // New game starts as with the soft key
							enterItem();
			    			return;
			    		case 1:
			    			if (cursor == menus[menuId].length - 1)
			    			{
			    				showMessage(messages[24], (byte)6); 
			    			}
			    			return;
			    		case 2:
							showMessage(messages[27 + cursor], (byte)(10 + cursor)); 
							popMenu();
							return;
			    		case 3: // Loading slots
			    			// A successful load opens the game menu with an empty stack.
			    			if (loadGame(cursor + 1)) 
			    			{
			    				menuId = 1; cursor = 0; menuStackSize = 0;
			    			}
			    			return;
			    		case 4: // Settings
			    			enterItem();
			    			return;
			    		case 6:
			    		case 11:
			    		case 12:
			    			// Flips the selection flag of the unit under the cursor.
			    			menus[menuId][cursor][3] = (byte)(menus[menuId][cursor][3] == 0 ? 1 : 0);
			    			return;
						case 7: // Saving slots
			    			// Re-reads the labels after saving so the slot shows the new date at
			    			// once.
			    			saveGame(cursor + 1);
			    			loadSaveSlots();
			    			return;
			    		case 9:
			    			switch (cursor)
			    			{
			    				case 0: // Resume
			    					Game.state = 3;
			    					popMenu();
			    					SoundManager.refresh();
			    					return;
			    				case 1: // Exit
									lines = new String[] {messages[25]};
									menuKind = 5; 
			    					break;
			    			}
			    			return;
			    		case 10:
				    		// Immune to button selection on this submenu
			    			return;
			    		default:
			    			return;
			    	}
			case 3: // UP
				// Moving above the first drawn row scrolls the list up with the cursor.
				if (cursor > 0) cursor--;
				if (cursor < menuScroll) menuScroll = cursor;
				return;
			case 4: // DOWN
			{
				// Moves down, then sums row heights from menuScroll to the cursor; if the sum
				// passes the screen height the list scrolls one row. Example: 20-px rows on a
				// 160-px screen scroll when the cursor reaches the ninth drawn row (180 > 160).
				if (cursor < menus[menuId].length - 1) cursor++;
				int totalHeight = 0;
				for (int i = menuScroll; i < menus[menuId].length; i++)
				{
					totalHeight += menuItemHeight(menuId, i);
					if (i == cursor) break;
				}
				if (totalHeight > screenHeight) 
				{
					menuScroll++;
				}
				return;
			}
			// Cycles the clock step through minute, hour and day.
			case 18: // *
				timeStepIndex++;
				if (timeStepIndex >= timeUnits.length) 
				{
					timeStepIndex = 0;
				}
				return;
		}
	}
	
	/**
	 * A row with target -1 toggles in place. Any other row pushes the current menu and opens its
	 * target, taking selectedIndex from column 2 when the row has one (unit tables and the event
	 * list) and -1 otherwise. Entering menu 8 rebuilds its rows for the chosen unit.
	 */
	private void enterItem()
	{
		byte[] item = menus[menuId][cursor];
		
		if (item[1] == -1)
		{
			toggleOption();
			return;
		}
		
		pushMenu(menuId, cursor, selectedIndex);
		menuId = item[1];
		cursor = 0;
		menuScroll = 0;
		selectedIndex = (item.length > 2 ? item[2] : -1);

		if (menuId == 8) 
		{
			menus[8] = describeUnit(Game.unitRoster[selectedIndex]);
		}
	}

	/**
	 * Stores one level in the next free row of the five-row stack.
	 */
	private void pushMenu(byte id, byte cursor, byte index)
	{
		menuStack[menuStackSize][0] = id;
		menuStack[menuStackSize][1] = cursor;
		menuStack[menuStackSize][2] = index;
		menuStackSize++;
	}
	
	/**
	 * Returns false and leaves the menu unchanged when the stack is empty; otherwise restores the
	 * saved menu, cursor and index and scrolls back to the top.
	 */
	private boolean popMenu()
	{
		if (menuStackSize == 0) return false;
		menuId = menuStack[menuStackSize - 1][0];
		cursor = menuStack[menuStackSize - 1][1];
		selectedIndex = menuStack[menuStackSize - 1][2]; 
		menuStackSize--;
		menuScroll = 0;
		
		return true;
	}
	
	/**
	 * Only menu 4 has toggles, so -1 rows in other menus do nothing here. Turning music off calls
	 * SoundManager.refresh; turning it on calls SoundManager.show with SCREEN_MENU.
	 */
	private void toggleOption()
	{
		switch (menuId) {
    		case 4:
    			switch (cursor) {
					case 0: // Sound
						SoundManager.soundOn = !SoundManager.soundOn;
						break;
					case 1: // Music
						MenuScreen.musicOn = !MenuScreen.musicOn;
						if (!MenuScreen.musicOn)  SoundManager.refresh();
						else SoundManager.show(SoundManager.SCREEN_MENU, -1);
						break;
					case 2: // Hints
						Game.instance.statusVisible = !Game.instance.statusVisible;
						break;
					case 3: // Tips
						Game.instance.paused = !Game.instance.paused;
						break;
    			}
    			break;
    	}
	}
	
	/**
	 * Builds enemies for a campaign mission, at most playerCount (column 4 of the map's levelIndex
	 * row). In phase 1 the count grows with owned slots: owned + 3 below 3 slots, owned + 1 below
	 * 5, otherwise owned / 2 + 6. Example: 6 owned slots give 9 enemies: one kind 21, kind 18 for
	 * rows 1 and 2 (below 9 / 2 = 4 and 6 - 3 = 3), and kind 19 for the rest.
	 */
	private Unit[] generateEnemies(int playerCount) 
	{
		Unit[] enemies = null;
		
		switch (phase)
		{
			case 1:
			{
				int totalCount = 0;
				int availCount = countSlots((byte)1);
				if (availCount < 3) totalCount = availCount + 3;
				else if (availCount < 5) totalCount = availCount + 1;
				else totalCount = availCount / 2 + 6;
				if (totalCount > playerCount) totalCount = playerCount;
				enemies = new Unit[totalCount];
				for (int i = 0; i < totalCount; i++)
				{
					if (availCount < 3)
					{
						if (i < availCount) enemies[i] = new Unit((byte)21, -1, -1);
						else 
						{
							enemies[i] = new Unit((byte)19, -1, -1);
							applyUnitSkills(0, enemies[i]);
						}
					}
					else if (availCount < 5)
					{
						if (i >= totalCount / 2 && randomBelow(100) <= 50) enemies[i] = new Unit((byte)21, -1, -1);
						else 
						{
							enemies[i] = new Unit((byte)19, -1, -1);
							applyUnitSkills(1, enemies[i]);
						}
					}
					else
					{
						if (i == 0) enemies[i] = new Unit((byte)21, -1, -1);
						else 
						{
							if (i < totalCount / 2 && i < availCount - 3) enemies[i] = new Unit((byte)18, -1, -1);
							else enemies[i] = new Unit((byte)19, -1, -1);
							applyUnitSkills(2, enemies[i]);
						}
					}
				}
				break;
			}
			case 2:
			case 3:
			{
				// Phases 2 and 3: (owned + cap) / 24 is raised to at least 10 and then capped. For
				// example, 14 owned and a cap of 12 give 26 / 24 = 1, raised to 10 and capped to
				// 12. Phase 2 picks kind 20 or 18 by a coin flip; phase 3 uses kind 18. The skill
				// column is phase + 1.
				int totalCount = (countSlots((byte)1) + playerCount) / slotStates.length;
				if (totalCount < 10) totalCount = 10;
				if (totalCount > playerCount) totalCount = playerCount;
				enemies = new Unit[totalCount];
				for (int i = 0; i < totalCount; i++) 
				{
					enemies[i] = new Unit((phase == 2 ? (randomBelow(100) > 50 ? (byte)20 : (byte)18) : (byte)18), -1, -1);
					applyUnitSkills(phase + 1, enemies[i]);
				}
				break;
			}
		}
		
		return enemies;
	}
	
	/**
	 * Reads column index of the unit kind's enemySkills row as flags: bits 1, 2, 4 and 8 add
	 * skills 3, 6, 5 and 17. The weapon becomes 3, 2 or 1 for the highest of bits 64, 32 and 16,
	 * or stays unchanged. Only kinds 18 to 20 have rows.
	 */
	private void applyUnitSkills(int index, Unit unit)
	{
		byte bitField = 0;
		bitField = enemySkills[unit.kind - 18][index];
		if ((bitField & 1) > 0) unit.addSkill((byte)3, (byte)0, (byte)0);
		if ((bitField & 2) > 0) unit.addSkill((byte)6, (byte)0, (byte)0);
		if ((bitField & 4) > 0) unit.addSkill((byte)5, (byte)0, (byte)0);
		if ((bitField & 8) > 0) unit.addSkill((byte)17, (byte)0, (byte)0);
		
		if ((bitField & 64) > 0) unit.weapon = 3;
		else if ((bitField & 32) > 0) unit.weapon = 2;
		else if ((bitField & 16) > 0) unit.weapon = 1;
	}
	
	/**
	 * True when entry index of group passes every check on its skillBits byte; weapons (group 2)
	 * skip the slot test. Example: a byte of 0x92 (unlocked, kind-15 bit, level 2, bit 8 clear)
	 * fits the first slot of a kind-15 unit of level 2 or higher.
	 */
	private static boolean isSkillAllowed(Unit unit, boolean firstSlot, int group, int index)
	{
		int bitField = (skillBits[group][index] & 255);

		// Skill must be unlocked
		if ((bitField & 128) == 0) return false;
		// Bit 8 decides which of the two slots the skill fits
		if (group < 2 && ((firstSlot && (bitField & 8) > 0) || (!firstSlot && (bitField & 8) == 0))) return false;
		// Check unit has minimal tier for specialty
		if ((unit.kind == 15 && (bitField & 16) == 0) 
				|| (unit.kind == 16 && (bitField & 32) == 0) 
				|| (unit.kind == 17 && (bitField & 64) == 0)) return false;
		// Check unit has minimal level
		if (unit.level < (bitField & 7)) return false;
		
		return true;
	}
	
	/**
	 * Moves the detail row under the cursor to the next allowed choice, wrapping around; if a full
	 * lap finds nothing, the unit stays unchanged.
	 */
	private void upgradeUnit() 
	{
		Unit unit = Game.unitRoster[selectedIndex];
		boolean loopChecked = false;
		switch (cursor)
		{
			case 0:
			{
				int index = unit.attribute(0);
				// In a do-while, continue jumps to the condition, so every index is tested. Only
				// the wrap from 17 back to 0 reaches the lap check, and a second wrap returns.
				do 
				{
					index++;
					if (index > 17) index = 0;
					else continue;
					if (loopChecked) return;
					loopChecked = true;
				} while (!isSkillAllowed(unit, true, 0, index));
				unit.addSkill((byte)index, (byte)0, (byte)-1);
				break;
			}
			case 1:
			{
				int index = unit.attribute(1);
				// Second-slot ids run from 18 to 20 in group 0 and from 32 to 38 in group 1,
				// skipping 21 to 31; the second jump to 32 ends the search. Ids of 32 and above
				// map to group 1, index id - 32.
				do 
				{
					index++;
					if (index > 38) index = 18;
					else if (index < 32 && index > 20) 
					{
						index = 32;
						if (loopChecked) return;
						loopChecked = true;
					}
				} while (!isSkillAllowed(unit, false, (index >= 32 ? 1 : 0), (index >= 32 ? index - 32 : index)));
				unit.addSkill((byte)index, (byte)1, (byte)3);
				break;
			}
			case 2:
			{
				// Weapons 0 to 3 cycle the same way as the first skill slot.
				int index = unit.weapon;
				do 
				{
					index++;
					if (index > 3) index = 0;
					else continue;
					if (loopChecked) return;
					loopChecked = true;
				} while (!isSkillAllowed(unit, false, 2, index));
				unit.weapon = (byte)index;
				break;
			}
		}
	}
	
	/**
	 * Walks all groups in table order and applies each entry the unit may use: group 0 entries
	 * without bit 8 to skill slot 0, group 1 entries with bit 8 to slot 1 (as id + 32), group 2
	 * entries as the weapon. Later entries are applied after earlier ones, so the weapon ends as
	 * the last allowed index. Group 0 entries with bit 8 are never applied here.
	 */
	private static void assignBestSkills(Unit unit)
	{
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < skillBits[i].length; j++)
			{
				int bitField = skillBits[i][j] & 255;
				if ((bitField & 128) > 0 
					// Bit 8 decides which of the two skill slots the skill fits
					&& ((i == 0 && (bitField & 8) == 0) 
						|| (i == 1 && (bitField & 8) > 0)
						|| (i == 2))
					// Check unit has minimal tier for specialty
					&& (((bitField & 64) > 0 && unit.kind == 17) 
						|| ((bitField & 32) > 0 && unit.kind == 16)
						|| ((bitField & 16) > 0 && unit.kind == 15))
					// Check unit has minimal level
					&& ((bitField & 7) <= unit.level)) 
				{
					if (i < 2) unit.addSkill((byte)((i == 1 ? 32 : 0) + j), (byte)i, (byte)3);
					else unit.weapon = (byte)j;
				}
			}
	}

	/**
	 * Starts a campaign battle of the given type. It clears messages, reserves a map, encodes the
	 * target in missionId, collects the flagged units of the current menu while clearing their
	 * flags, and passes them with the enemies to Game.instance.loadLevel. It returns early when no
	 * map matches or no unit is flagged.
	 */
	private void startMission(byte type, boolean reload)
	{
		int selectedCount = 0;
		int n = 0;
		lines = null;
		menuKind = -1;
		pendingTexts = null;
		pendingKinds = null;
		busy = true;
		Game.progress = 0;
		Game.instance.clearLevel();
		if (Game.levelIndex == null)
		{
			Game.instance.loadLevelIndex(reload);
		}
		int mapIndex = findMap(type);
		if (mapIndex == -1)
		{
			System.out.println("SmallMenu.startMission, index == -1 (zadna mapa nenactena)!!!");
			return;
		}
		// First mission: id 100 with the first three roster units, and no selection needed.
		if (type == 1 && !noticeShown)
		{
			missionId = 100;
			missionUnits = new Unit[3];
			for (int i = 0; i < Game.unitRoster.length && n < missionUnits.length; i++)
			{
				if (Game.unitRoster[i] != null)
				{
					missionUnits[n++] = Game.unitRoster[i];
				}
			}
		}
		else
		{
			if (type == 0 || type == 6)
			{
				for (int i = 0; i < slotStates.length; i++)
				{
					if (slotStates[i] == (type == 0 ? 3 : 1))
					{
						// Type 0 targets the first free slot and stores its index. Type 6 targets
						// the first owned slot and stores -(index + 1), which missionLost
						// undoes.
						missionId = (byte)(type == 0 ? i : -i - 1);
						break;
					}
				}
			}
			else
			{
				missionId = (byte)(type + 99);
			}
			// Types 4 and 7 take no selection, so missionUnits keeps the units it already holds.
			if (type != 4 && type != 7)
			{
				// Reads the flags from menus[menuId], so the caller must still be on the selection
				// menu; handleKey pops the menu only after this call returns.
				for (int i = 0; i < menus[menuId].length; i++)
				{
					if (menus[menuId][i][3] == 1) selectedCount++;
				}
				if (selectedCount == 0) return;
				missionUnits = new Unit[selectedCount];
				for (int i = 0; i < menus[menuId].length; i++)
				{
					if (menus[menuId][i][3] == 1)
					{
						missionUnits[n++] = Game.unitRoster[i];
						menus[menuId][i][3] = 0;
					}
				}
			}
		}
		Unit[] enemies;
		// Type 7 faces a single kind-23 enemy; every other type gets generateEnemies, capped by
		// the map's column 4.
		if (type != 7)
		{
			enemies = generateEnemies(Game.levelIndex[mapIndex][4]);
		}
		else
		{
			enemies = new Unit[1];
			enemies[0] = new Unit((byte)23, -1, -1);
		}
		Game.instance.loadLevel(reload, mapIndex, missionUnits, enemies, false);
		busy = false;
		SoundManager.refresh();
		Game.state = 3;
	}
	
	/**
	 * Picks the first map whose column 0 matches the type (type 7 looks for 5) and whose column-3
	 * cooldown is 0. Unless the type is 1, 3, 4 or 5, it sets that map's cooldown to 3. Every
	 * other map with a cooldown loses one, so a map used by type 0 or 6 is skipped by the next
	 * three searches.
	 */
	private static int findMap(byte type)
	{
		int index = -1;
		for (int i = 0; i < Game.levelIndex.length; i++)
		{
			if (index == -1 && Game.levelIndex[i][0] == (type == 7 ? (byte)5 : type) && Game.levelIndex[i][3] == 0)
			{
				// Block the map for the next missions
				Game.levelIndex[i][3] = (byte)(type != 1 && type != 3 && type != 4 && type != 5 ? 3 : 0);
				index = i;
			}
			else if (Game.levelIndex[i][3] > 0)
			{
				Game.levelIndex[i][3]--;
			}
		}
		return index;
	}
	
	/**
	 * Record layout: time (long), slot count and slot states (bytes), nextEventTime (long), then
	 * phase, timeStepIndex, dayCount and missionId as bytes, then a unit count and each unit
	 * through Unit.write. An event count follows, then three bytes and a long per event. loadGame
	 * and loadSaveSlots read it in this order.
	 */
	private void saveGame(int slot)
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
		try
		{
			dataOutputStream.writeLong(calendar.getTime().getTime());
			dataOutputStream.writeByte(slotStates.length);
			dataOutputStream.write(slotStates);
			dataOutputStream.writeLong(nextEventTime);
			dataOutputStream.writeByte(phase);
			dataOutputStream.writeByte(timeStepIndex);
			dataOutputStream.writeByte(dayCount);
			dataOutputStream.writeByte(missionId);
			int unitCount = 0;
			for (int i = 0; i < Game.unitRoster.length; i++)
			{
				if (Game.unitRoster[i] != null) unitCount++;
			}
			dataOutputStream.writeByte(unitCount);
			for (int i = 0; i < Game.unitRoster.length; i++)
			{
				if (Game.unitRoster[i] != null) Game.unitRoster[i].write(dataOutputStream);
			}
			dataOutputStream.writeByte(menus[10] == null ? 0 : menus[10].length);
			if (menus[10] != null)
			{
				for (int i = 0; i < menus[10].length; i++)
				{
					dataOutputStream.writeByte(menus[10][i][0]);
					dataOutputStream.writeByte(menus[10][i][1]);
					dataOutputStream.writeByte(menus[10][i][2]);
					dataOutputStream.writeLong(eventTimes[i]);
				}
			}
		}
		catch (IOException e)
		{
			System.out.println("Chyba pri zapisu hry!");
			e.printStackTrace();
		}
		Game.saveRecord(slot, outputStream.toByteArray());
	}
	
	/**
	 * Reads the layout saveGame writes, field by field in the same order. It returns false only
	 * for a missing or one-byte record; otherwise it returns true even if reading stops partway.
	 */
	private boolean loadGame(int slot)
	{
		byte[] data = Game.loadRecord(slot);
		if (data != null && data.length != 1)
		{
			// Runs first so menu 1 loses any event entry from the game being left before the saved
			// events are added.
			initMenus(); // the saved events replace those of the game left
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
			try
			{
				calendar.setTime(new Date(dataInputStream.readLong()));
				byte slotCount = dataInputStream.readByte();
				// The slot array takes the length stored in the record.
				slotStates = new byte[slotCount];
				for (int i = 0; i < slotCount; i++)
				{
					slotStates[i] = dataInputStream.readByte();
				}
				nextEventTime = dataInputStream.readLong();
				phase = dataInputStream.readByte();
				timeStepIndex = dataInputStream.readByte();
				dayCount = dataInputStream.readByte();
				missionId = dataInputStream.readByte();
				byte unitCount = dataInputStream.readByte();
				// Creates a 20-place roster if none exists; the first unitCount places are filled
				// and the rest cleared.
				if (Game.unitRoster == null)
				{
					Game.unitRoster = new Unit[20];
				}
				for (int i = 0; i < Game.unitRoster.length; i++)
				{
					Game.unitRoster[i] = null;
					if (i < unitCount)
					{
						Game.unitRoster[i] = Unit.read(dataInputStream);
					}
				}
				// Rebuilt after the roster is read so the unit lists match the loaded units.
				refreshMenuTables();
				byte eventCount = dataInputStream.readByte();
				if (eventCount > 0)
				{
					menus[10] = null;
					menus[10] = new byte[eventCount][3];
					eventTimes = null;
					eventTimes = new long[eventCount];
					for (int i = 0; i < menus[10].length; i++)
					{
						menus[10][i][0] = dataInputStream.readByte();
						menus[10][i][1] = dataInputStream.readByte();
						menus[10][i][2] = dataInputStream.readByte();
						eventTimes[i] = dataInputStream.readLong();
					}
					// Insert the events entry into the game menu
					byte[][] newItems = new byte[menus[1].length + 1][2];
					for (int i = 0; i < newItems.length; i++)
					{
						if (i < 2) newItems[i] = menus[1][i];
						else if (i == 2) 
						{
							newItems[i][0] = 21;
							newItems[i][1] = 10;
						}
						else newItems[i] = menus[1][i-1];
					}
					menus[1] = null;
					menus[1] = newItems;
				}
				gameStarted = true;
			}
			catch (IOException e)
			{
				System.out.println("Chyba pri nacitani hry!");
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	/**
	 * Shows text at once when no message is up; otherwise appends it and its kind to the queue,
	 * which handleKey works through with showNextMessage. Messages therefore appear in call order,
	 * for example the win alert, unlock list and phase notice from one missionWon.
	 */
	private void showMessage(String text, byte kind) 
	{
		int len;
		String[] newTexts;
		byte[] newKinds;
		
		if (lines != null)
		{
			if (pendingTexts == null) 
			{
				newKinds = new byte[(len = 1)];
				newTexts = new String[len];
			} 
			else 
			{
				newKinds = new byte[(len = pendingTexts.length + 1)];
				newTexts = new String[len];
				for (int i = 0; i < pendingTexts.length; i++) 
				{
					newTexts[i] = pendingTexts[i];
					newKinds[i] = pendingKinds[i];
				}
			}

			newTexts[newTexts.length - 1] = text;
			newKinds[newKinds.length - 1] = kind;
			pendingTexts = null;
			pendingKinds = null;
			pendingTexts = newTexts;
			pendingKinds = newKinds;
		}
		else
		{
			lines = wrapText(text, font, screenWidth - 15);
			menuKind = kind;
		}
	}
	
	/**
	 * Moves the front of the queue onto the screen and shifts the remaining entries forward,
	 * clearing the queue when it held only one.
	 */
	private void showNextMessage()
	{
		if (pendingTexts == null) 
		{
			return;
		}
		lines = wrapText(pendingTexts[0], font, screenWidth - 15);
		menuKind = pendingKinds[0];
		if (pendingTexts.length == 1)
		{
			pendingTexts = null;
			pendingKinds = null;
		}
		else
		{
			String[] newTexts;
			byte[] newKinds;
			newTexts = new String[pendingTexts.length - 1];
			newKinds = new byte[newTexts.length];
			for (int i = 0; i < newTexts.length; i++) 
			{
				newTexts[i] = pendingTexts[i + 1];
				newKinds[i] = pendingKinds[i + 1];
			}
			pendingTexts = null;
			pendingKinds = null;
			pendingTexts = newTexts;
			pendingKinds = newKinds;
		}
	}
	
	/**
	 * Splits longText into lines no wider than the given width, breaking at word ends, hyphenating
	 * long words at a vowel and splitting words wider than the whole box.
	 */
	private String[] wrapText(String longText, Font font, int textUnchunkableBoxWidth)
	{
		Vector wrapped = new Vector();
		String line = "";
		String word = "";
		String hyphenated[] = null;
		int tokenPosIdx = 0;
		int length = longText.length();
		// '|' marks a forced line break; replacing one character with another keeps the length, so
		// positions in text match longText.
		String text = longText.replace('|', '\n');
		char c;
		boolean endOfLine;
		
		for ( ; tokenPosIdx < length; tokenPosIdx++) 
		{
			// A word ends at a space, comma, period, hyphen, newline or the last character; the
			// delimiter stays on the word, except a newline, which ends the line.
			if (((c = text.charAt(tokenPosIdx)) == ' ' || c == ','
				|| c == '.' || c == '-' || c == '\n' || tokenPosIdx == length - 1)) 
			{
				endOfLine = (c == '\n');
				if (!endOfLine) word += c;
				
				// When the word does not fit, a word longer than three characters is hyphenated
				// after the last vowel whose prefix plus '-' fits the space left. Shorter words,
				// and words with no such vowel, move whole to a new line.
				if (font.stringWidth(line + word) > textUnchunkableBoxWidth) 
				{
					if (word.length() > 3)
					{
						if ((hyphenated = hyphenateWord(word, font, 
								textUnchunkableBoxWidth - font.stringWidth(line))) != null) 
						{
							wrapped.addElement(joinWords(line, hyphenated[0]));
							word = "";
							line = joinWords("", hyphenated[1]);
						} 
						else 
						{
							if (line.length() > 0) wrapped.addElement(line);
							line = joinWords("", word);
							word = "";
						}

						// A piece still wider than the box is wrapped recursively; all but the
						// last resulting line are emitted, and the last starts the current line.
						if (font.stringWidth(line) > textUnchunkableBoxWidth) 
						{
							String[] splittedLines = wrapText(line, font, textUnchunkableBoxWidth);
							for (int i = 0; i < splittedLines.length - 1; i++)
							{
								wrapped.addElement(splittedLines[i]);
							} 
							line = joinWords("", splittedLines[splittedLines.length - 1]);
						}
					}
					else
					{
						wrapped.addElement(line);
						line = joinWords("", word);
						word = "";
					}
				} 
				else 
				{
					line = joinWords(line, word);					
					word = "";
					if (endOfLine)
					{
						wrapped.addElement(line);
						line = "";
					}
				}
			} 
			else 
			{
				word += c;
			}

			// On the last character, whatever remains of the line and word is flushed as a final
			// line.
			if (tokenPosIdx == length - 1 
					&& (line = joinWords(line, word)).length() > 0) 
			{
				wrapped.addElement(line);
			}
		}

		String[] result = new String[wrapped.size()];
		for (int i = 0; i < result.length; i++) 
		{
			result[i] = (String)wrapped.elementAt(i);
		}
		wrapped.removeAllElements();
		return result;
	}
	
	/**
	 * Appends b to a. When a is empty, leading spaces of b are dropped and a blank b gives an
	 * empty string, so wrapped lines never start with a space.
	 */
	private static String joinWords(String a, String b) 
	{
		if (a.length() == 0) {
			if (b.trim().length() == 0) return a;
			for (int p = 0; p < b.length(); p++) 
			{
				if (b.charAt(p) != ' ') 
				{
					return b.substring(p);
				}
			}
		}
		return a + b;
	}
	
	/**
	 * Scans from the end for the last position after a listed vowel, plain or accented, where the
	 * prefix plus '-' fits width. Returns {prefix + '-', rest}, or null when none fits. Example:
	 * for window it tries windo- first, then wi-.
	 */
	private static String[] hyphenateWord(String word, Font font, int textUnchunkableBoxWidth) 
	{
		String[] result = null;
		for (int seek = word.length(); seek > 0; seek--) 
		{
			char c = word.charAt(seek - 1);
			if ((c == 'a' || c == 'e' || c == 'i' || c == 'o' || c == 'u' || c == 'y'
				|| c == (char)0xe1 || c == (char)0xe9 || c == (char)0x11b || c == (char)0xed
				|| c == (char)0xf3 || c == (char)0xfa || c == (char)0x16f || c == (char)0xfd)
				&& font.stringWidth(word.substring(0, seek) + '-') <= textUnchunkableBoxWidth)
			{
				result = new String[2];
				result[0] = word.substring(0, seek) + '-';
				result[1] = word.substring(seek, word.length());
				break;
			}
		}

		return result;
	}
}
