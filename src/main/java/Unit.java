/*
 * Every piece of a level and every soldier of the roster. A level record becomes an object (kinds
 * 0 to 11, turned into rows of Game.objects), an obstacle (12 to 14), a soldier (15 to 17), an
 * alien (18 to 23), a grenade in flight (24) or a start or spawn point (90, 91). Between battles
 * the same class is the roster soldier that SmallMenu heals, upgrades, saves and loads. In a
 * battle Game calls update on every tick: units look for the other side, carry out the order the
 * player gave, fire, throw, heal, take control of aliens, and the aliens hunt the squad. Positions
 * of units are in pixels (8 per tile); objects and obstacles keep tile coordinates.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit
{
  public byte kind;
  /**
   * Pixels for units, start and spawn points; tiles for objects and obstacles.
   */
  public int posX;
  public int posY;
  /**
   * Obstacle footprint in tiles.
   */
  public int width;
  public int height;
  /**
   * Row of ranges, spriteSizes and cellTables: 0 rifleman, 1 psionic, 2 heavy, 3 alien, 4
   * drone, 5 commander and big alien.
   */
  public int typeIndex;
  public int variantA;
  public int variantB;
  /**
   * Direction 0 to 7, clockwise on screen from facing down; it is the row of the sprite sheets.
   */
  public byte facing;
  /**
   * Index in group 1 when added there; picks the unit's colour in colors.
   */
  public int slot;
  /**
   * High byte indexes prefixes, low byte indexes names.
   */
  public short nameCode;
  public byte level;
  /**
   * Hundredths of a displayed hit point; the same value heals in the menu and falls in battle.
   * Objects keep their hit points here, 0 meaning indestructible.
   */
  public short health;
  public short maxHealth;
  /**
   * Weapon 0 to 3, an index into weaponNames and the damage table.
   */
  public byte weapon;
  public boolean isAlien;
  /**
   * True for an alien under the player's mind control, which then sits in group 1.
   */
  public boolean isActive;
  /**
   * True for an enemy that is alerted and fighting controller.
   */
  public boolean active;
  /**
   * The unit this one attacks, heals or controls.
   */
  public Unit controller;
  /**
   * Units of the other side seen on the last tick, or null.
   */
  public Unit[] cargo;
  public long lastSeen = -1L;
  public long timer = -1L;
  public byte priority;
  public boolean selected;
  public boolean hasMoved;
  public boolean finished = true;
  public boolean visible;
  public boolean marked;
  /**
   * -2 while carrying the rescued unit (mission type 2) or after passing the spy area (type 3).
   */
  public byte stateFlag;
  
  /**
   * Sight and fire range in pixels by typeIndex.
   */
  public static int[] ranges = { 64, 64, 72, 64, 56, 72 };
  public static int[] colors = { 0x00FF00, 0x00FFFF, 0xFFFF00, 0xFF80FF, 0xFF8000, 0x8080FF, 0xFFFFFF, 0x80FF80, 0x40C0C0, 0xC0C040, 0xC080FF, 0xFFC080, 0x00C080, 0x80C0FF, 0xFF4080, 0xC0C0C0, 0x80FF00, 0x00FF80, 0xFFE0A0, 0xA0A0FF, 0xFF60FF, 0x60FFC0, 0xE0E060, 0x8080C0 };
  public static String[] prefixes = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T" };
  public static String[] names = { "Novak", "Smith", "Berg", "Kovacs", "Moreau", "Rossi", "Weber", "Jansen", "Silva", "Kowalski", "Larsen", "Dubois", "Fischer", "Horvat", "Nilsson", "Costa", "Meyer", "Bauer", "Petrov", "Olsen", "Ward", "Hale", "Brandt", "Varga", "Lindqvist", "Marino", "Keller", "Quinn", "Reyes", "Stone" };
  public static String[] levelNames = { "Recruit", "Private", "Corporal", "Sergeant", "Lieutenant", "Captain", "Major", "Colonel" };
  public static String[] weaponNames = { "Pistol", "Rifle", "Heavy rifle", "Plasma gun" };
  /**
   * Names of the ten status pages, set by Game.initGame from text7.
   */
  public static String[] skillNames = null;
  /**
   * Per typeIndex: frame width and height of the walking sheet, width and frame height of the
   * corpse sheet. Filled by Game.loadUnitSprites.
   */
  public static byte[][] spriteSizes = new byte[6][4];
  /**
   * Per typeIndex: the anchor {x, y} of every walking frame, row by row.
   */
  public static byte[][][] cellTables = new byte[6][][];
  /**
   * First image of each obstacle kind; variantA is added to it.
   */
  public static byte[][] imageIndexes = { {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, { 33 }, { 35 }, { 37 }, {}, {}, {}, {}, {}, {}, {}, {}, {} };
  /**
   * Object kinds 0 to 11: image index, width and height in tiles.
   */
  public static byte[][] unitSpriteInfo = { { 22, 1, 1 }, { 22, 1, 1 }, { 23, 1, 1 }, { 23, 1, 1 }, { 27, 1, 1 }, { 27, 1, 1 }, { 24, 1, 1 }, { 24, 1, 1 }, { 25, 4, 2 }, { 27, 2, 3 }, { 26, 3, 2 }, { 27, 2, 4 } };
  
  private static final String[] SKILL_NAMES = { "Marksman", "Quick reflexes", "Tough", "Veteran", "Sharpshooter", "Endurance", "Night vision", "Camouflage", "Steady aim", "Iron will", "Fast reload", "Athlete", "Survivor", "Tactician", "Hunter", "Brawler", "Leader", "Sniper", "Grenade", "Rocket", "Mortar" };
  private static final String[] PROFILE_NAMES = { "Basic training", "Medic", "Stim pack", "Radio operator", "Engineer", "Pathfinder", "Scout" };
  /**
   * typeIndex and default maxHealth of kinds 15 to 23.
   */
  private static final byte[] TYPES = { 0, 1, 2, 3, 3, 3, 4, 5, 5 };
  private static final short[] BASE_HEALTH = { 5000, 4000, 6000, 5000, 3500, 7000, 2500, 4000, 12000 };
  private static final int[] DAMAGE = { 700, 1000, 1400, 2000 };
  /**
   * Facing by the signs of a move, indexed (dy + 1) * 3 + (dx + 1); -1 keeps the old facing.
   */
  private static final byte[] FACINGS = { 4, 5, 6, 3, -1, 7, 2, 1, 0 };
  private static final byte[][] STEPS = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 }, { 1, 1 }, { -1, 1 }, { 1, -1 }, { -1, -1 } };
  private static final byte NONE = -1;
  private static final int COOLDOWN = 12;
  private static final int SHOT_FRAMES = 4;
  private static final int HIT_FRAMES = 3;
  private static final int BLAST_FRAMES = 6;
  private static final int CONTROL_TICKS = 400;
  
  private byte attribute0 = 0;
  private byte attribute1 = 32;
  /**
   * Uses per battle of the slot 1 skill, and what is left of them in this battle.
   */
  private byte charges = 0;
  private byte chargesLeft = 0;
  private short kills = 0;
  private byte statusPage = 0;
  
  private byte order = NONE;
  /**
   * Tile of the order, or the tile a chase is heading for.
   */
  private int goalCol = -1;
  private int goalRow = -1;
  /**
   * Tiles still to walk, as row * cols + col, from pathIndex on; null when not walking.
   */
  private int[] path = null;
  private int pathIndex = 0;
  private int replanDelay = 0;
  private int cooldown = 0;
  private int stunTicks = 0;
  private boolean cover = false;
  private boolean moving = false;
  private int walkStep = 0;
  private int wanderTicks = 0;
  private Unit shotTarget = null;
  private int shotFrames = 0;
  private int hitFrames = 0;
  /**
   * For a mind-controlled alien: the psionic holding it and the ticks left.
   */
  private Unit master = null;
  private int controlTicks = 0;
  /**
   * For a grenade: where it flies, who threw it, blast radius in pixels and damage.
   */
  private int aimX;
  private int aimY;
  private Unit owner = null;
  private int radius = 0;
  private int power = 0;
  private boolean exploding = false;
  private int blastFrame = 0;
  
  /**
   * A new unit of the kind at a position, with full health, skills {0, 32} and weapon 0.
   */
  public Unit(byte unitKind, int x, int y)
  {
    kind = unitKind;
    posX = x;
    posY = y;
    prepare();
    health = kind == 24 ? 1 : maxHealth;
    visible = !isAlien;
  }
  
  /**
   * Reads one level record: kind, position, then the fields of its kind.
   */
  public Unit(DataInputStream in)
    throws IOException
  {
    kind = in.readByte();
    posX = in.readShort();
    posY = in.readShort();
    if ((kind >= 12) && (kind <= 14))
    {
      width = in.readByte();
      height = in.readByte();
      variantA = in.readByte();
      variantB = in.readByte();
    }
    else if ((kind >= 0) && (kind <= 24))
    {
      health = in.readShort();
      if (kind >= 15) {
        facing = in.readByte();
      }
    }
    short h = health;
    prepare();
    if ((kind >= 15) && (kind <= 24))
    {
      // 0 means the default of the kind; a larger value raises the maximum.
      health = h != 0 ? h : maxHealth;
      maxHealth = health > maxHealth ? health : maxHealth;
    }
    visible = !isAlien;
  }
  
  /**
   * Reads a whole level record and returns its kind.
   */
  public static int readType(DataInputStream in)
    throws IOException
  {
    return new Unit(in).kind;
  }
  
  /**
   * Writes the roster record that read takes back.
   */
  public final void write(DataOutputStream out)
    throws IOException
  {
    out.writeByte(kind);
    out.writeShort(nameCode);
    out.writeByte(level);
    out.writeShort(health);
    out.writeShort(maxHealth);
    out.writeByte(attribute0);
    out.writeByte(attribute1);
    out.writeByte(charges);
    out.writeByte(weapon);
    out.writeShort(kills);
  }
  
  public static Unit read(DataInputStream in)
    throws IOException
  {
    Unit u = new Unit(in.readByte(), -1, -1);
    u.nameCode = in.readShort();
    u.level = in.readByte();
    u.health = in.readShort();
    u.maxHealth = in.readShort();
    u.attribute0 = in.readByte();
    u.attribute1 = in.readByte();
    u.charges = in.readByte();
    u.chargesLeft = u.charges;
    u.weapon = in.readByte();
    u.kills = in.readShort();
    return u;
  }
  
  /**
   * Derives typeIndex, isAlien and maxHealth from kind and level; objects keep their hit points
   * as maximum.
   */
  public final void prepare()
  {
    boolean fighter = (kind >= 15) && (kind <= 23);
    typeIndex = fighter ? TYPES[(kind - 15)] : 0;
    isAlien = (kind >= 18) && (kind <= 23);
    maxHealth = fighter ? (short)(BASE_HEALTH[(kind - 15)] + (kind <= 17 ? 250 * level : 0)) : health;
  }
  
  /**
   * Skill id in slot 0 (0 to 17) or slot 1 (18 to 20, 32 to 38).
   */
  public final byte attribute(int i)
  {
    return i == 0 ? attribute0 : attribute1;
  }
  
  /**
   * Puts a skill in a slot; for slot 1 the last value is the uses per battle, and a negative one
   * keeps the current number.
   */
  public final void addSkill(byte id, byte skillSlot, byte uses)
  {
    if (skillSlot == 0)
    {
      attribute0 = id;
      return;
    }
    attribute1 = id;
    if (uses >= 0)
    {
      charges = uses;
      chargesLeft = uses;
    }
  }
  
  public static String skillName(int id)
  {
    if ((id >= 0) && (id < SKILL_NAMES.length)) {
      return SKILL_NAMES[id];
    }
    if ((id >= 32) && (id < 32 + PROFILE_NAMES.length)) {
      return PROFILE_NAMES[(id - 32)];
    }
    return "";
  }
  
  /**
   * Name of status page i, or "" while the names are not set.
   */
  public static String kindName(int i)
  {
    if ((skillNames == null) || (i < 0) || (i >= skillNames.length) || (skillNames[i] == null)) {
      return "";
    }
    return skillNames[i];
  }
  
  /**
   * Status for the bottom bar: the page in the high 6 bits, its value in the low 10.
   */
  public final short statusBits()
  {
    int[] values = { level, kills, ranges[typeIndex], DAMAGE[(weapon & 0x3)] / 100, chargesLeft, maxHealth / 100, speed(), weapon, attribute1, isAlien ? 1 : 0 };
    return (short)(statusPage << 10 | values[statusPage] & 0x3FF);
  }
  
  /**
   * Shows the next status page, after the last one the first.
   */
  public final void requestRefresh()
  {
    statusPage = ((byte)((statusPage + 1) % 10));
  }
  
  /**
   * Shows the first status page again.
   */
  public final void reset()
  {
    statusPage = 0;
  }
  
  /**
   * Readies a roster soldier for a battle: no order, links or cover, charges restored.
   */
  public final void resetForMission()
  {
    order = NONE;
    selected = false;
    visible = true;
    marked = false;
    cargo = null;
    controller = null;
    master = null;
    stateFlag = 0;
    finished = true;
    hasMoved = false;
    priority = 0;
    timer = -1L;
    lastSeen = -1L;
    cover = false;
    chargesLeft = charges;
    stunTicks = 0;
    path = null;
    cooldown = 0;
    shotTarget = null;
    shotFrames = 0;
    hitFrames = 0;
    moving = false;
    statusPage = 0;
  }
  
  public final void stun(short ticks)
  {
    stunTicks = ticks;
  }
  
  /**
   * Integer Euclidean distance.
   */
  public static int distance(int x1, int y1, int x2, int y2)
  {
    int v = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    if (v <= 0) {
      return 0;
    }
    int r = v;
    int next = (r + 1) / 2;
    while (next < r)
    {
      r = next;
      next = (r + v / r) / 2;
    }
    return r;
  }
  
  /**
   * True when the unit stands on the tile; objects and obstacles cover their footprint.
   */
  public final boolean isAt(int c, int r)
  {
    if (kind < 15)
    {
      int w = width < 1 ? 1 : width;
      int h = height < 1 ? 1 : height;
      return (c >= posX) && (c < posX + w) && (r >= posY) && (r < posY + h);
    }
    return (posX / 8 == c) && (posY / 8 == r);
  }
  
  /**
   * True when the unit stands on the tile or is walking to it.
   */
  public final boolean coversTile(int c, int r)
  {
    if (isAt(c, r)) {
      return true;
    }
    short[] t = targetPos();
    return (t != null) && (t[0] == c) && (t[1] == r);
  }
  
  /**
   * The tile the unit is walking to, or null when it is not walking.
   */
  public final short[] targetPos()
  {
    int[] p = path;
    if ((p == null) || (pathIndex >= p.length) || (Game.map == null)) {
      return null;
    }
    int t = p[(p.length - 1)];
    return new short[] { (short)(t % Game.map.cols), (short)(t / Game.map.cols) };
  }
  
  /**
   * The target tile of the current order: its tile, or the tile of the unit it is aimed at.
   */
  public final short[] cell()
  {
    if ((order == 0) || (order == 4)) {
      return new short[] { (short)goalCol, (short)goalRow };
    }
    Unit t = controller;
    return (order == NONE) || (t == null) ? null : new short[] { (short)(t.posX / 8), (short)(t.posY / 8) };
  }
  
  /**
   * Alive units of the other side, or of its own side, within range; null when there are none.
   */
  public final Unit[] neighbors(boolean ownSide)
  {
    return within(isPlayerSide() == ownSide ? 1 : 2, false);
  }
  
  /**
   * Adds this unit's offered actions to the list, ascending: 0 move or attack, 1 throw, 2 take
   * control, 3 cover, 4 medic or stim pack. A controlled alien offers 0 and 3 only.
   */
  public final byte[] collect(byte[] list)
  {
    int mask = 9;
    for (int i = 0; (list != null) && (i < list.length); i++) {
      mask |= 1 << list[i];
    }
    if (!isAlien) {
      mask |= ((attribute1 >= 18) && (attribute1 <= 20) && (chargesLeft > 0) ? 2 : 0) | ((kind == 16) && (!hasMoved) && (!holding()) ? 4 : 0) | (((attribute1 == 33) || (attribute1 == 34)) && (chargesLeft > 0) ? 16 : 0);
    }
    byte[] all = new byte[5];
    int n = 0;
    for (byte i = 0; i < all.length; i++) {
      if ((mask & 1 << i) != 0) {
        all[(n++)] = i;
      }
    }
    byte[] result = new byte[n];
    System.arraycopy(all, 0, result, 0, n);
    return result;
  }
  
  /**
   * Gives an order: 0 walk to the tile, 1 attack target, 3 heal target, 4 throw at the tile, 5
   * take control of target, 8 take cover. Orders that cannot be carried out end at once.
   */
  public final void setOrder(byte newOrder, int col, int row, Unit target)
  {
    if ((health <= 0) || (holding())) {
      return;
    }
    cover = false;
    order = newOrder;
    goalCol = col;
    goalRow = row;
    controller = target;
    finished = false;
    path = null;
    replanDelay = 0;
    boolean alive = (target != null) && (target.health > 0);
    switch (newOrder)
    {
    case 0: 
      plan(col, row);
      say(this, 0);
      return;
    case 1: 
      if ((alive) && (target.isPlayerSide() != isPlayerSide()))
      {
        say(this, 1);
        return;
      }
      break;
    case 3: 
      if ((alive) && (attribute1 == 33) && (chargesLeft > 0) && (target.isPlayerSide() == isPlayerSide()))
      {
        say(this, 5);
        return;
      }
      say(this, 10);
      break;
    case 4: 
      if ((attribute1 >= 18) && (attribute1 <= 20) && (chargesLeft > 0))
      {
        // Out of range it first walks; in range it throws on the next tick.
        if (distance(posX, posY, col * 8 + 4, row * 8 + 4) > ranges[typeIndex])
        {
          plan(col, row);
          say(this, 0);
        }
        return;
      }
      break;
    case 5: 
      // Carried out on the next tick, when it is checked against sight.
      if ((kind == 16) && (alive) && (target.isAlien) && (!target.isActive) && (target.kind < 22)) {
        return;
      }
      break;
    case 8: 
      cover = true;
      say(this, 8);
      break;
    }
    endOrder();
  }
  
  /**
   * Called when the order bar closes: drops an order that has ended or whose target has fallen,
   * and leaves a running one alone.
   */
  public final void clearOrder()
  {
    if ((order != NONE) && (order != 0) && (order != 4) && ((controller == null) || (controller.health <= 0)) && (!holding())) {
      endOrder();
    }
    if (order == NONE)
    {
      finished = true;
      hasMoved = false;
      priority = 0;
    }
  }
  
  /**
   * One tick for a unit of the given group: sight, then (outside action mode and when not
   * stunned) orders and fighting for groups 1 and 2, or flight for a grenade in group 3.
   */
  public final void update(boolean inActionMode, short group, short index)
  {
    if ((group <= 0) || (group > 3)) {
      return;
    }
    if ((group == 3) && (!inActionMode) && (kind == 24)) {
      fly();
    }
    if ((group == 3) || (health <= 0)) {
      return;
    }
    look(group == 1, inActionMode);
    if (inActionMode) {
      return;
    }
    if (stunTicks > 0)
    {
      stunTicks -= 1;
      return;
    }
    moving = false;
    cooldown = cooldown > 0 ? cooldown - 1 : 0;
    replanDelay = replanDelay > 0 ? replanDelay - 1 : 0;
    if (group == 1) {
      updateSquad();
    } else {
      updateEnemy();
    }
  }
  
  /**
   * Takes damage, halved in cover, and reacts: a flash, a cry from the squad, an alerted enemy. It
   * never removes the unit; the attacker does that.
   */
  public final void attack(Unit attacker, int damage)
  {
    if (health <= 0) {
      return;
    }
    health = ((short)Math.max(0, health - (cover ? damage / 2 : damage)));
    hitFrames = HIT_FRAMES;
    startAnimation(true);
    if (isPlayerSide())
    {
      if (health > 0) {
        say(this, 2);
      }
    }
    else if ((!active) && (attacker != null) && (attacker.isPlayerSide())) {
      activate(attacker);
    }
  }
  
  /**
   * With the unit itself, uses the stim pack; otherwise alerts this enemy against u.
   */
  public final void activate(Unit u)
  {
    if (u == this) {
      treat(this, 34);
    }
    if ((u == this) || (u == null)) {
      return;
    }
    active = true;
    controller = u;
    lastSeen = System.currentTimeMillis();
    path = null;
  }
  
  /**
   * Advances the shot (effects false) or the hit flash and explosion (effects true); false when
   * that animation is over. A grenade removes itself when its explosion ends.
   */
  public final boolean animate(boolean effects)
  {
    if (!effects)
    {
      shotFrames = shotFrames > 0 ? shotFrames - 1 : 0;
      return shotFrames > 0;
    }
    hitFrames = hitFrames > 0 ? hitFrames - 1 : 0;
    if ((exploding) && (++blastFrame >= BLAST_FRAMES))
    {
      exploding = false;
      Game.instance.removeUnit(this);
    }
    return (hitFrames > 0) || (exploding);
  }
  
  /**
   * Draws the unit when it stands on the cell and returns whether it did; offset shifts it
   * sideways by 4 pixels a step. Hidden enemies are not drawn.
   */
  public final boolean drawAt(Graphics g, boolean shaded, int col, int row, byte offset)
  {
    TileMap m = Game.map;
    if ((m == null) || (Game.images == null)) {
      return false;
    }
    if (kind < 15)
    {
      if ((kind < 12) || (col != posX) || (row != posY)) {
        return false;
      }
      int i = imageIndexes[kind].length > 0 ? imageIndexes[kind][0] + variantA : -1;
      drawFootprint(g, (i >= 0) && (i < Game.images.length) ? Game.images[i] : null, posX, posY, width < 1 ? 1 : width, height < 1 ? 1 : height, false);
      return true;
    }
    if ((kind > 24) || (posX < 0) || (posY < 0) || (posX / 8 != col) || (posY / 8 != row)) {
      return false;
    }
    int sx = m.rows * 8 + posX - posY + offset * 4;
    int sy = (posX + posY) / 2;
    if (kind == 24)
    {
      drawGrenade(g, m, sx, sy);
      return true;
    }
    if ((isAlien) && (!isActive) && (!visible) && (!Game.cheatFlags[0]) && (this != Game.instance.missionTarget)) {
      return false;
    }
    if ((health > 0) && ((selected) || (marked)))
    {
      g.setClip(m.viewX, m.viewY, m.viewWidth, m.viewHeight);
      if (selected) {
        Game.drawTargetMarker(g, col, row, colors[(slot % colors.length)], false, 16, false);
      } else {
        Game.drawTargetMarker(g, col, row, 0xFF0000, true, 16, false);
      }
    }
    // Walking frames (column = walk step) have their anchor on the unit's point; the corpse of a
    // fallen unit is centred on it. Both sheets have one row per facing.
    int t = typeIndex;
    Image img = Game.images[(72 + 2 * (t < 3 ? 0 : t) + (health > 0 ? 1 : 0))];
    int fw = spriteSizes[t][(health > 0 ? 0 : 2)] & 0xFF;
    int fh = spriteSizes[t][(health > 0 ? 1 : 3)] & 0xFF;
    if ((img != null) && (fw > 0) && (fh > 0) && (img.getWidth() >= fw) && (img.getHeight() >= fh))
    {
      int fr = facing % (img.getHeight() / fh);
      int fc = (health > 0) && (moving) ? walkStep / 4 % (img.getWidth() / fw) : 0;
      int i = fr * (img.getWidth() / fw) + fc;
      byte[][] cells = cellTables[t];
      boolean anchored = (health > 0) && (cells != null) && (i < cells.length) && (cells[i] != null) && (cells[i].length > 1);
      int x = sx - (anchored ? cells[i][0] & 0xFF : fw / 2);
      int y = sy - (anchored ? cells[i][1] & 0xFF : health > 0 ? fh : fh / 2);
      m.setClipRect(g, x, y, fw, fh);
      g.drawImage(img, x - fc * fw, y - fr * fh, 20);
    }
    g.setClip(m.viewX, m.viewY, m.viewWidth, m.viewHeight);
    if (hitFrames > 0)
    {
      g.setColor(0xFF2020);
      g.fillArc(sx - 3, sy - 15, 6, 6, 0, 360);
    }
    Unit st = shotTarget;
    if ((shotFrames > 0) && (st != null))
    {
      g.setColor(0xFFFF00);
      g.drawLine(sx, sy - 10, m.rows * 8 + st.posX - st.posY, (st.posX + st.posY) / 2 - 10);
    }
    return true;
  }
  
  /**
   * Draws an object row at the front cell of its footprint; destroyed kinds 1 and 3 show only the
   * lower half of the image.
   */
  public static void drawSlot(Graphics g, short[] objectRow, int col, int row)
  {
    int k = objectRow[0];
    if ((k < 0) || (k >= unitSpriteInfo.length) || (Game.map == null) || (Game.images == null)) {
      return;
    }
    int w = unitSpriteInfo[k][1];
    int h = unitSpriteInfo[k][2];
    if ((col != objectRow[1] + w - 1) || (row != objectRow[2] + h - 1)) {
      return;
    }
    drawFootprint(g, Game.images[unitSpriteInfo[k][0]], objectRow[1], objectRow[2], w, h, (k == 1) || (k == 3));
  }
  
  /**
   * Draws an image bottom-centred under a footprint of w by h tiles from tile (c, r).
   */
  private static void drawFootprint(Graphics g, Image img, int c, int r, int w, int h, boolean lowerHalf)
  {
    if (img == null) {
      return;
    }
    int iw = img.getWidth();
    int ih = img.getHeight();
    int x = (Game.map.rows + c - r) * 8 + (w - h) * 4 - iw / 2;
    int y = (c + r + w + h) * 4 - ih;
    if (lowerHalf) {
      Game.map.setClipRect(g, x, y + ih / 2, iw, ih - ih / 2);
    } else {
      Game.map.setClipRect(g, x, y, iw, ih);
    }
    g.drawImage(img, x, y, 20);
  }
  
  private void drawGrenade(Graphics g, TileMap m, int sx, int sy)
  {
    g.setClip(m.viewX, m.viewY, m.viewWidth, m.viewHeight);
    if (!exploding)
    {
      g.setColor(0x303030);
      g.fillArc(sx - 2, sy - 8, 4, 4, 0, 360);
      return;
    }
    int r = 3 + radius * (blastFrame + 1) / BLAST_FRAMES;
    g.setColor(0xFF8000);
    g.fillArc(sx - r, sy - r / 2, 2 * r, r, 0, 360);
    g.setColor(0xFFFF00);
    g.fillArc(sx - r / 2, sy - r / 4, r, r / 2, 0, 360);
  }
  
  /**
   * Squad soldiers and mind-controlled aliens.
   */
  private boolean isPlayerSide()
  {
    return (!isAlien) || (isActive);
  }
  
  /**
   * A psionic holding an alien: it does nothing else and Game hides it from the bar.
   */
  private boolean holding()
  {
    return (kind == 16) && (controller != null) && (controller.isActive) && (controller.master == this);
  }
  
  /**
   * Pixels per tick: soldiers and drones 2, the commander 0, other aliens 1.
   */
  private int speed()
  {
    return ((kind >= 15) && (kind <= 17)) || (kind == 21) ? 2 : kind == 22 ? 0 : 1;
  }
  
  private void endOrder()
  {
    order = NONE;
    priority = 0;
    finished = true;
    hasMoved = false;
    path = null;
    if (!holding()) {
      controller = null;
    }
  }
  
  private static void say(Unit u, int row)
  {
    if ((Game.instance != null) && (Game.stringTable != null)) {
      Game.instance.setUnitMessage(u, Game.randomString((byte)row));
    }
  }
  
  /**
   * Alive units of a group, other than this one, within range and, when asked, with no wall line
   * between; null when there are none.
   */
  private Unit[] within(int group, boolean inSight)
  {
    Unit[] units = Game.instance.unitsByKind[group];
    Unit[] found = new Unit[units == null ? 0 : units.length];
    int n = 0;
    for (int i = 0; i < found.length; i++) {
      if ((units[i] != this) && (units[i].health > 0) && (distance(posX, posY, units[i].posX, units[i].posY) <= ranges[typeIndex]) && ((!inSight) || (clearLine(posX, posY, units[i].posX, units[i].posY)))) {
        found[(n++)] = units[i];
      }
    }
    if (n == found.length) {
      return n == 0 ? null : found;
    }
    Unit[] result = new Unit[n];
    System.arraycopy(found, 0, result, 0, n);
    return result;
  }
  
  private boolean sees(Unit u)
  {
    Unit[] c = cargo;
    for (int i = 0; (c != null) && (u != null) && (i < c.length); i++) {
      if (c[i] == u) {
        return true;
      }
    }
    return false;
  }
  
  private Unit nearest(Unit[] list)
  {
    Unit best = null;
    int bestDistance = 0;
    if (list != null) {
      for (int i = 0; i < list.length; i++)
      {
        int d = distance(posX, posY, list[i].posX, list[i].posY);
        if ((list[i].health > 0) && ((best == null) || (d < bestDistance)))
        {
          best = list[i];
          bestDistance = d;
        }
      }
    }
    return best;
  }
  
  private void face(int dx, int dy)
  {
    int ax = dx < 0 ? -dx : dx;
    int ay = dy < 0 ? -dy : dy;
    int fx = dx > ay / 2 ? 1 : dx < -(ay / 2) ? -1 : 0;
    int fy = dy > ax / 2 ? 1 : dy < -(ax / 2) ? -1 : 0;
    byte f = FACINGS[((fy + 1) * 3 + fx + 1)];
    if (f >= 0) {
      facing = f;
    }
  }
  
  /**
   * Sight: cargo becomes the alive units of the other side in range with no wall line between.
   * A squad unit that spots an enemy not yet visible reports it, which pauses the game.
   */
  private void look(boolean squad, boolean frozen)
  {
    Unit[] seen = within(squad ? 2 : 1, true);
    cargo = seen;
    for (int i = 0; (squad) && (!frozen) && (seen != null) && (i < seen.length); i++) {
      if ((!seen[i].visible) && (!Game.instance.inActionMode)) {
        Game.instance.showUnitMessage(this, Game.randomString((byte)4));
      }
    }
  }
  
  /**
   * True when the segment crosses no wall line; both segments go to Game.linesIntersect with the
   * lower x first.
   */
  private static boolean clearLine(int x1, int y1, int x2, int y2)
  {
    short[][] walls = Game.map.wallLines;
    if (walls == null) {
      return true;
    }
    int ax = x1 <= x2 ? x1 : x2;
    int ay = x1 <= x2 ? y1 : y2;
    int bx = x1 <= x2 ? x2 : x1;
    int by = x1 <= x2 ? y2 : y1;
    for (int i = 0; i < walls.length; i++) {
      if (Game.linesIntersect(ax, ay, bx, by, walls[i][0], walls[i][1], walls[i][2], walls[i][3])) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * The squad side: a controlled alien goes back when its time is up or its psionic is gone, a
   * psionic holding an alien does nothing else, others carry out their order or fire at will.
   */
  private void updateSquad()
  {
    if ((isAlien) && ((master == null) || (master.health <= 0) || (master.controller != this) || (--controlTicks <= 0)))
    {
      release();
      return;
    }
    if (holding()) {
      return;
    }
    Unit t = controller;
    boolean alive = (t != null) && (t.health > 0);
    switch (order)
    {
    case 0: 
      if (!walk()) {
        endOrder();
      }
      break;
    case 1: 
      if ((alive) && (!t.isPlayerSide())) {
        fight(t);
      } else {
        endOrder();
      }
      break;
    case 3: 
      if ((alive) && (t.isPlayerSide()) && (distance(posX, posY, t.posX, t.posY) > 12))
      {
        chase(t);
        break;
      }
      if ((alive) && (t.isPlayerSide())) {
        treat(t, 33);
      }
      endOrder();
      break;
    case 4: 
      if (distance(posX, posY, goalCol * 8 + 4, goalRow * 8 + 4) <= ranges[typeIndex])
      {
        throwGrenade();
        endOrder();
      }
      else if (!walk())
      {
        say(this, 10);
        endOrder();
      }
      break;
    case 5: 
      if ((alive) && (t.isAlien) && (!t.isActive) && (sees(t)))
      {
        takeControl(t);
      }
      else
      {
        say(this, 10);
        endOrder();
      }
      break;
    default: 
      if ((cooldown == 0) && (nearest(cargo) != null)) {
        shoot(nearest(cargo));
      }
    }
    rescue();
  }
  
  /**
   * Mission type 2: the first soldier who comes within 8 pixels of the target carries it, and the
   * target keeps his position from then on.
   */
  private void rescue()
  {
    Game gm = Game.instance;
    Unit t = gm.missionTarget;
    if ((gm.missionType != 2) || (t == null) || (isAlien)) {
      return;
    }
    if (stateFlag == -2)
    {
      t.posX = posX;
      t.posY = posY;
      t.facing = facing;
      t.moving = moving;
      t.walkStep = walkStep;
      return;
    }
    Unit[] squad = gm.unitsByKind[1];
    for (int i = 0; (squad != null) && (i < squad.length); i++) {
      if (squad[i].stateFlag == -2) {
        return;
      }
    }
    if (distance(posX, posY, t.posX, t.posY) <= 8)
    {
      stateFlag = -2;
      gm.showUnitMessage(this, Game.randomString((byte)9));
    }
  }
  
  /**
   * With a charge of the skill left, heals t by half its maximum (capped) and says so; otherwise
   * refuses.
   */
  private void treat(Unit t, int id)
  {
    if ((attribute1 != id) || (chargesLeft <= 0))
    {
      say(this, 10);
      return;
    }
    t.health = ((short)Math.max(t.health, Math.min(t.maxHealth, t.health + t.maxHealth / 2)));
    chargesLeft = ((byte)(chargesLeft - 1));
    say(this, 5);
  }
  
  private void startAnimation(boolean effects)
  {
    Animator a = Game.instance.getAnimator(effects);
    if (a != null) {
      a.add(this);
    }
  }
  
  /**
   * Enemies fight the nearest squad unit in sight and chase the one they are alerted to; calm ones
   * now and then wander within moveRange.
   */
  private void updateEnemy()
  {
    if ((controller != null) && ((controller.health <= 0) || (!controller.isPlayerSide()))) {
      controller = null;
    }
    Unit seen = nearest(cargo);
    if ((seen != null) && ((!active) || (!sees(controller)))) {
      activate(seen);
    }
    active = (active) && (controller != null);
    if (active)
    {
      fight(controller);
      return;
    }
    if (path != null)
    {
      walk();
      return;
    }
    int range = Game.instance.moveRange;
    if ((++wanderTicks >= 60) && (speed() > 0) && (range > 0))
    {
      wanderTicks = 0;
      int c = (posX + TileMap.randomSigned(range)) / 8;
      int r = (posY + TileMap.randomSigned(range)) / 8;
      if ((TileMap.randomInt(2) == 0) && (walkable(c, r)) && (Game.instance.canPlaceUnit(this, c, r)) && (Game.instance.getPlayerUnitAt(c, r) == null)) {
        plan(c, r);
      }
    }
  }
  
  /**
   * Fires at a unit in sight, or walks towards it.
   */
  private void fight(Unit t)
  {
    if (sees(t))
    {
      path = null;
      if (cooldown == 0) {
        shoot(t);
      }
    }
    else if (speed() > 0)
    {
      chase(t);
    }
  }
  
  /**
   * Walks towards a unit, planning again when its tile changed, at most every 8 ticks.
   */
  private void chase(Unit t)
  {
    int c = t.posX / 8;
    int r = t.posY / 8;
    if (((path == null) || (c != goalCol) || (r != goalRow)) && (replanDelay == 0))
    {
      goalCol = c;
      goalRow = r;
      plan(c, r);
      replanDelay = 8;
    }
    walk();
  }
  
  private void shoot(Unit t)
  {
    face(t.posX - posX, t.posY - posY);
    cooldown = COOLDOWN;
    shotTarget = t;
    shotFrames = SHOT_FRAMES;
    startAnimation(false);
    if (TileMap.randomInt(100) < 70 + 5 * level) {
      strike(this, t, DAMAGE[(weapon & 0x3)] + TileMap.randomSigned(200));
    }
  }
  
  /**
   * Hits a unit; when that leaves it at 0 the credited unit gains the kill, and the fallen unit
   * is checked against the mission before it is removed.
   */
  private static void strike(Unit credit, Unit target, int damage)
  {
    if (target.health <= 0) {
      return;
    }
    target.attack(credit, damage);
    if (target.health > 0) {
      return;
    }
    boolean squad = target.isPlayerSide();
    if ((credit != null) && (credit.isPlayerSide() != squad))
    {
      credit.addKill();
      if (credit.isPlayerSide()) {
        say(credit, 3);
      }
    }
    Game.instance.checkMissionComplete(target, null);
    Game.instance.removeUnit(target);
    if (squad) {
      Game.instance.updateSpecialUnitFlag();
    }
  }
  
  /**
   * A soldier's kill; every third one raises the level, up to 7.
   */
  private void addKill()
  {
    if ((kind < 15) || (kind > 17)) {
      return;
    }
    kills = ((short)(kills + 1));
    if ((kills % 3 == 0) && (level < 7)) {
      level = ((byte)(level + 1));
    }
    prepare();
  }
  
  private void throwGrenade()
  {
    int x = goalCol * 8 + 4;
    int y = goalRow * 8 + 4;
    Unit g = new Unit((byte)24, posX, posY);
    g.aimX = x;
    g.aimY = y;
    g.owner = this;
    g.radius = attribute1 == 18 ? 12 : attribute1 == 19 ? 16 : 20;
    g.power = attribute1 == 18 ? 2500 : attribute1 == 19 ? 3500 : 4500;
    g.priority = 6;
    face(x - posX, y - posY);
    chargesLeft = ((byte)(chargesLeft - 1));
    Game.instance.addUnit(g, 3);
    say(this, 6);
  }
  
  /**
   * A grenade flies 4 pixels a tick and explodes on arrival.
   */
  private void fly()
  {
    if (exploding) {
      return;
    }
    int dx = aimX - posX;
    int dy = aimY - posY;
    int d = distance(0, 0, dx, dy);
    if (d > 4)
    {
      posX += dx * 4 / d;
      posY += dy * 4 / d;
      return;
    }
    posX = aimX;
    posY = aimY;
    exploding = true;
    blastFrame = 0;
    for (int g = 1; g <= 2; g++)
    {
      // A copy, since a fallen unit leaves its group at once.
      Unit[] group = Game.instance.unitsByKind[g];
      Unit[] copy = group == null ? new Unit[0] : group.clone();
      for (int i = 0; i < copy.length; i++) {
        if ((copy[i].health > 0) && (distance(posX, posY, copy[i].posX, copy[i].posY) <= radius)) {
          strike(owner, copy[i], power);
        }
      }
    }
    int c = posX / 8;
    int r = posY / 8;
    short[][] rows = Game.instance.findObjectsInRect(c - 1, r - 1, c + 1, r + 1);
    for (int i = 0; (rows != null) && (i < rows.length); i++) {
      if (rows[i][3] > 0)
      {
        rows[i][3] = ((short)(rows[i][3] > power ? rows[i][3] - power : 0));
        if (rows[i][3] == 0)
        {
          Game.instance.checkMissionComplete(null, rows[i]);
          rows[i][0] = ((short)(rows[i][0] + 1));
        }
      }
    }
    Game.map.clearTile(c, r);
    startAnimation(true);
  }
  
  /**
   * Takes the alien out of group 2 into group 1 for CONTROL_TICKS ticks.
   */
  private void takeControl(Unit e)
  {
    e.isActive = true;
    e.active = false;
    e.controller = null;
    e.path = null;
    e.master = this;
    e.controlTicks = CONTROL_TICKS;
    takeOut(e, 2);
    Game.instance.addUnit(e, 1);
    controller = e;
    endOrder();
    say(this, 7);
    Game.instance.updateSpecialUnitFlag();
  }
  
  /**
   * Ends mind control: back to group 2, alerted against the psionic when it still stands.
   */
  private void release()
  {
    Unit m = master;
    endOrder();
    isActive = false;
    selected = false;
    cover = false;
    master = null;
    takeOut(this, 1);
    Game.instance.addUnit(this, 2);
    if ((m != null) && (m.controller == this)) {
      m.controller = null;
    }
    active = true;
    controller = (m != null) && (m.health > 0) ? m : null;
    lastSeen = System.currentTimeMillis();
    Game.instance.updateSpecialUnitFlag();
  }
  
  /**
   * Removes a unit from a group without leaving a corpse; an emptied group becomes null.
   */
  private static void takeOut(Unit u, int group)
  {
    Unit[] units = Game.instance.unitsByKind[group];
    if (units == null) {
      return;
    }
    for (int i = 0; i < units.length; i++) {
      if (units[i] == u)
      {
        Unit[] rest = null;
        if (units.length > 1)
        {
          rest = new Unit[units.length - 1];
          System.arraycopy(units, 0, rest, 0, i);
          System.arraycopy(units, i + 1, rest, i, units.length - i - 1);
        }
        Game.instance.unitsByKind[group] = rest;
        return;
      }
    }
  }
  
  private static boolean walkable(int c, int r)
  {
    return (Game.map.isTileEmpty(c, r)) && (Game.instance.occupancy != null) && (Game.instance.occupancy[r][c] == -1) && (Game.instance.getObstacleAt(c, r) == null);
  }
  
  /**
   * Plans a path over walkable tiles (8 neighbours, no corner cutting) to the tile, or to the
   * reachable tile nearest to it; path stays null when there is no step to take.
   */
  private void plan(int gc, int gr)
  {
    path = null;
    pathIndex = 0;
    TileMap m = Game.map;
    if (m == null) {
      return;
    }
    int cols = m.cols;
    int n = cols * m.rows;
    int sc = posX / 8;
    int sr = posY / 8;
    if ((posX < 0) || (posY < 0) || (sc >= cols) || (sr >= m.rows)) {
      return;
    }
    // prev holds the tile each tile was reached from: -2 unvisited, -1 for the start.
    int[] prev = new int[n];
    int[] queue = new int[n];
    for (int i = 0; i < n; i++) {
      prev[i] = -2;
    }
    int start = sr * cols + sc;
    int best = start;
    int bestDistance = (sc - gc) * (sc - gc) + (sr - gr) * (sr - gr);
    prev[start] = -1;
    queue[0] = start;
    int head = 0;
    int tail = 1;
    while ((head < tail) && (bestDistance > 0))
    {
      int cur = queue[(head++)];
      int c = cur % cols;
      int r = cur / cols;
      for (int d = 0; d < STEPS.length; d++)
      {
        int nc = c + STEPS[d][0];
        int nr = r + STEPS[d][1];
        if ((walkable(nc, nr)) && ((d < 4) || ((walkable(nc, r)) && (walkable(c, nr)))))
        {
          int next = nr * cols + nc;
          if (prev[next] == -2)
          {
            prev[next] = cur;
            queue[(tail++)] = next;
            int dd = (nc - gc) * (nc - gc) + (nr - gr) * (nr - gr);
            if (dd < bestDistance)
            {
              bestDistance = dd;
              best = next;
            }
          }
        }
      }
    }
    int length = 0;
    for (int i = best; i != start; i = prev[i]) {
      length++;
    }
    if (length == 0) {
      return;
    }
    int[] steps = new int[length];
    for (int i = best; i != start; i = prev[i]) {
      steps[(--length)] = i;
    }
    path = steps;
  }
  
  /**
   * One step along the path; false when the path is done or the next tile is blocked. Enemies
   * never step where a squad unit stands, the squad not where an enemy stands, and nobody ends
   * on a tile taken by its own side.
   */
  private boolean walk()
  {
    int[] p = path;
    int sp = speed();
    if ((p == null) || (pathIndex >= p.length) || (sp <= 0))
    {
      path = null;
      return false;
    }
    int c = p[pathIndex] % Game.map.cols;
    int r = p[pathIndex] / Game.map.cols;
    if (((posX / 8 != c) || (posY / 8 != r)) && (blocked(c, r, pathIndex == p.length - 1)))
    {
      path = null;
      return false;
    }
    int dx = c * 8 + 4 - posX;
    int dy = r * 8 + 4 - posY;
    face(dx, dy);
    posX += dx > sp ? sp : dx < -sp ? -sp : dx;
    posY += dy > sp ? sp : dy < -sp ? -sp : dy;
    moving = true;
    hasMoved = true;
    walkStep += 1;
    if ((posX == c * 8 + 4) && (posY == r * 8 + 4)) {
      pathIndex += 1;
    }
    return true;
  }
  
  private boolean blocked(int c, int r, boolean last)
  {
    Game gm = Game.instance;
    if (isPlayerSide())
    {
      Unit[] enemies = gm.unitsByKind[2];
      for (int i = 0; (enemies != null) && (i < enemies.length); i++) {
        if ((enemies[i].health > 0) && (enemies[i].isAt(c, r))) {
          return true;
        }
      }
    }
    else if (gm.getPlayerUnitAt(c, r) != null)
    {
      return true;
    }
    return (last) && (!gm.canPlaceUnit(this, c, r));
  }
}
