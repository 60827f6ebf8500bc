#!/usr/bin/env python3
"""Regenerates every class-path resource of the game into src/main/resources/.

Run from the repo root:  python3 tools/make_resources.py

Makes: logo.png, bg.png, bgTitle.png, font.png, images_0..5.pnr (image packs),
unit_0/3/4/5.bla (unit sprite sheets), music.mid, sound.wav, text0/1/6/7/8.txt
and the level packs tutorials.mpk, pak0_0.mpk, pak0_1.mpk, pak1_0.mpk.
All art is blank placeholder: every image is a plain single-colour rectangle
of the size its use needs. check() at the end re-reads every level pack the
way Game.loadLevel / readLevelUnits / TileMap read it and prints a summary.
"""
import os, random, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- images
def png(w, h, rgb, alpha=255):
    """A w x h RGBA PNG filled with one colour (rgb = 0xRRGGBB); alpha -1 is a 50 % stipple of
    opaque and clear pixels, so a shade drawn twice over the same place stays the same."""
    px = bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, max(alpha, 0)])
    if alpha < 0:
        row = lambda y: b''.join(px[:3] + bytes([255 * ((x + y) % 2)]) for x in range(w))
    else:
        row = lambda y: px * w
    raw = b''.join(b'\0' + row(y) for y in range(h))
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

GROUND = [0x5A7A4A, 0x6B8A55, 0x4F6B3F, 0x7A9A60, 0x8A7A55, 0x7A6040, 0x9A8565,
          0x6A5A45, 0x808080, 0x6A6A6A, 0x9A9A90, 0x707860, 0x8A8A70, 0x5A5A55]
WALLS = [0x9A9A9A, 0x8A8A8A, 0x7A7A7A, 0xA5A5A0, 0x909088, 0x858590, 0x6F6F6F, 0xB0B0B0]
STEEL, DARK = 0x4682B4, 0x202830

def image_table():
    """(w, h, colour, alpha) for images 0..71, the indexes of Game.images."""
    t = [(16, 8, c, 255) for c in GROUND]                            # 0..13 ground icons
    t += [(16, 35, c, 255) for c in WALLS]                           # 14..21 wall icons
    t += [(16, 16, 0x7A5230, 255), (16, 16, 0x6B6B2A, 255),          # 22 crate, 23 barrel
          (16, 24, 0x5A5A60, 255), (48, 32, 0x4A4A50, 255),          # 24 kind 6, 25 kind 8
          (40, 28, 0x55504A, 255)] + [(1, 1, 0, 0)] * 5              # 26 kind 10, 27..31 unused
    t += [(16, 16, 0xFF8C1A, 255)]                                   # 32 explosion
    t += [(16, 24, c, 255) for c in (0x303438, 0x3A3028, 0x283A30, 0x38283A,
                                     0x2A2A2A, 0x403830, 0x303040)]  # 33..39 obstacles
    t += [(1, 1, 0, 0)] * 8                                          # 40..47 unused
    t += [(20, 100, 0x304830, 255), (20, 20, 0x000000, -1),          # 48 banner, 49 shade
          (20, 20, 0xC8B070, 255), (20, 20, 0x70A0C8, 255),          # 50, 51 portraits
          (20, 20, 0xC87070, 255)] + [(20, 20, 0xA03030, 255)] * 3  # 52 portrait, 53..55 aliens'
    t += [(20, 72, 0xFFFFFF, 160)]                                   # 56 cursor icons (6 x 12 px)
    t += [(w, h, STEEL, 255) for w, h in ((8, 16), (4, 16), (8, 16), (4, 4), (8, 8), (8, 4),
                                          (8, 8), (8, 8), (4, 4), (8, 8), (4, 3))]  # 57..67 frame
    t += [(10, 22, DARK, 255), (30, 22, DARK, 255), (10, 22, DARK, 255)]        # 68..70 bar
    t += [(1, 1, 0, 0)]                                              # 71 unused
    assert len(t) == 72
    return t

PNR_RANGES = [(0, 13), (14, 21), (22, 31), (32, 32), (33, 39), (40, 71)]

def pnr(pngs):
    """Image pack: 2 skipped bytes, a count byte, then 2-byte big-endian length + PNG each."""
    out = b'\0\0' + bytes([len(pngs)])
    for p in pngs:
        assert len(p) < 65536
        out += struct.pack('>H', len(p)) + p
    return out

def bla(fw, fh, colour, corpse, rows=8, cols=2):
    """Unit sprite file: rows, cols, LE length + corpse sheet, LE length + frame grid, anchors."""
    sheet1 = png(16, 8 * rows, corpse)
    sheet2 = png(fw * cols, fh * rows, colour)
    anchor = bytes([fw // 2, fh - 2])          # the feet: (6, 18) for 12x20, (8, 22) for 16x24
    return (bytes([rows, cols]) + struct.pack('<I', len(sheet1)) + sheet1
            + struct.pack('<I', len(sheet2)) + sheet2 + anchor * (rows * cols))

# ---------------------------------------------------------------- sound
def midi():
    """Format 0 SMF, one track, 8 quarter notes at 120 bpm (about 4 s)."""
    ev = b'\x00\xFF\x51\x03\x07\xA1\x20' + b'\x00\xC0\x00'          # tempo 500000 us, piano
    for n in (60, 64, 67, 72, 67, 64, 60, 55):
        ev += bytes([0, 0x90, n, 80, 96, 0x80, n, 0])              # on, 96 ticks later off
    ev += b'\x00\xFF\x2F\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev

def wav():
    """8 kHz mono 8-bit PCM, 0.1 s: a short decaying click, then silence."""
    data = bytes(128 + (60 - i) * (1 if i % 4 < 2 else -1) if i < 60 else 128 for i in range(800))
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + len(data)) + b'WAVE'
            + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(data)) + data)

# ---------------------------------------------------------------- texts
TEXTS = {
    0: ["New game", "Training", "Load game", "Save game", "Settings", "About", "Exit", "Squad",
        "Attack", "Quit", "Sound", "Music", "Vibration", "Hints", "Tips", "Health", "Skill",
        "Profile", "Weapon", "Abort mission", "Resume", "Events", "Reinforcements", "Alien base",
        "Region attacked", "Empty", "On", "Off", "Select", "Back", "Change", "Start",
        "Exit the game?", "Loading...", "Training 1: Drone", "Training 2: Squad",
        "Training 3: Alien", "Training 4: Pair"],
    1: ["Attack failed!|The aliens still hold the region.",
        "Defence failed!|We have lost one of our regions.",
        "First contact failed!|The aliens got away.",
        "Mission failed!|The aliens got away.",
        "The assault failed!|The aliens are still out there.",
        "Victory!|The region is ours now.",
        "Victory!|The region is safe again.",
        "First contact won!|Now we know what we are fighting.",
        "Raid won!|The aliens have been driven off.",
        "Well done!|The reinforcements are safe.",
        "Base attack won!|The alien base is destroyed.",
        "The aliens are beaten and Earth is safe.|You have won the game!",
        "Aliens sighted! Choose soldiers and move out.",
        "Aliens attack one of our regions! Answer it from the Events menu within 30 days.",
        "The aliens grow stronger.|Phase two begins!",
        "Reinforcements are available!|See the Events menu.",
        "We have found the aliens' base!|See the Events menu.",
        "New", "skill", "skills", "Rifle", "Heavy rifle", "Plasma gun",
        "A recruit has joined the squad.", "Quit to the main menu?", "Abort the mission?",
        "Play with sound and music?",
        "Training 1|Select a soldier, move him and shoot the drone.",
        "Training 2|Use the skills: the medic heals, one soldier heals himself, one throws a grenade.",
        "Training 3|A single alien waits for you. Find it and take it down.",
        "Training 4|Two soldiers against two aliens. Work together!",
        "Keys|Arrows: move cursor|Fire: select, give order|Left soft: orders|Right soft: pause"
        "|1: bar or target|#: next order, status|* and #: camera to soldiers|0: map overview"
        "|Menus, *: time step"],
    6: ["Moving.|On my way.|Roger.|", "Engaging!|Fire!|Target acquired.|",
        "I'm hit!|Argh!|Taking fire!|", "Target down.|Got one!|", "Contact!|Enemy spotted!|",
        "Patching up.|Medic here.|", "Grenade out!|Fire in the hole!|",
        "I am in its mind.|Controlling it.|", "Holding position.|On guard.|",
        "Got the survivor!|Follow me!|", "Too far away.|Can't go that far.|", "Orders|"],
    7: ["Left soft: orders  Fire: select soldier  0: map",
        "Left/right: soldier  Fire: mark  Up: choose target  #: status",
        "Fire: give order  #: next order  1: back to bar", "ORDERS",
        "Level", "Kills", "Range", "Damage", "Charges", "Max health", "Speed", "Weapon", "Skill",
        "Side"],
    8: ["North Sea", "Alps", "Iberia", "Balkans", "Scandinavia", "British Isles", "Baltic",
        "Carpathians", "Rhine Valley", "Po Valley", "Danube", "Bohemia", "Normandy", "Provence",
        "Aegean", "Black Sea", "Urals", "Caucasus", "Sahara", "Nile Delta", "Anatolia",
        "Adriatic", "Pyrenees", "Siberia"],
}
LINE_COUNTS = {0: 38, 1: 32, 6: 12, 7: 14, 8: 24}      # Game.textLineCounts

def text_file(lines):
    return b''.join(s.encode('cp1250') + b'\r\n' for s in lines)

# ---------------------------------------------------------------- levels
WALL = 0x81   # stacked layer with the high bit: wall icon 14 + unitKindTable[0]
OBJ_FOOT = {0: [(0, 0)], 2: [(0, 0)], 6: [(0, 0)],
            8: [(0, 1), (1, 1), (2, 1), (3, 1), (3, 0)], 10: [(0, 1), (1, 1), (2, 1), (2, 0)]}

def cheb(a, b):
    return max(abs(a[0] - b[0]), abs(a[1] - b[1]))

def layout(rng, cols, rows):
    """Border walls plus 2-3 interior runs; full runs get 1-2 gaps of 2 tiles."""
    wall = {(x, y) for x in range(cols) for y in range(rows)
            if x in (0, cols - 1) or y in (0, rows - 1)}
    for _ in range(rng.randint(2, 3)):
        vert = rng.random() < 0.5
        n, m = (cols, rows) if vert else (rows, cols)   # n: across the run, m: along it
        at = rng.randint(4, n - 5)
        if rng.random() < 0.6:                          # full run with gaps
            cells, gaps = list(range(1, m - 1)), rng.randint(1, 2)
            for _ in range(gaps):
                g = rng.randint(2, m - 4)
                cells = [c for c in cells if c not in (g, g + 1)]
        else:                                           # spur from one border
            ln = rng.randint(m // 3, m // 2)
            cells = list(range(1, ln + 1)) if rng.random() < 0.5 else list(range(m - 1 - ln, m - 1))
        wall |= {(at, c) if vert else (c, at) for c in cells}
    return wall

def connected(free, start):
    seen, todo = {start}, [start]
    while todo:
        x, y = todo.pop()
        for n in ((x + 1, y), (x - 1, y), (x, y + 1), (x, y - 1)):
            if n in free and n not in seen:
                seen.add(n)
                todo.append(n)
    return seen == free

def make_level(seed, cols, rows, map_type, mission, n_start, n_spawn=8, defence=False, target=None):
    """One level record (int size + body). target: 22 or 0 for mission 1, 15 for mission 2."""
    rng = random.Random(seed)
    while True:
        wall = layout(rng, cols, rows)
        floor = {(x, y) for x in range(cols) for y in range(rows)} - wall
        used, blocked = set(), set()            # used: taken tiles, blocked: not walkable
        def take(tiles, walk=True):
            tiles = list(tiles)
            if any(t not in floor or t in used for t in tiles):
                return False
            used.update(tiles)
            if not walk:
                blocked.update(tiles)
            return True
        def zone(c, r):
            return [(c[0] + dx, c[1] + dy) for dx in range(-r, r + 1) for dy in range(-r, r + 1)]
        def spot(pred, tries=400):
            for _ in range(tries):
                p = (rng.randint(1, cols - 2), rng.randint(1, rows - 2))
                if p in floor and p not in used and pred(p):
                    return p
            return None
        starts = []
        for _ in range(n_start):                # start points: 5x5 clear area each
            for _ in range(300):
                p = (rng.randint(3, cols // 2 - 1), rng.randint(3, rows - 4))
                if take(zone(p, 2)):
                    starts.append(p)
                    break
        if len(starts) < n_start:
            continue
        far = max(cols, rows) // 2
        def is_far(p):
            return all(cheb(p, s) >= far for s in starts)
        units, mdata, tindex = [], b'', None
        if mission == 3:                        # spyArea: a 3x3 open area far from the start
            c = spot(lambda p: is_far(p) and take(zone(p, 1)))
            if c is None:
                continue
            mdata += struct.pack('>4h', c[0] - 1, c[1] - 1, c[0] + 1, c[1] + 1)
        if mission in (2, 3):                   # targetArea: 3x3 around the first start point
            s = starts[0]
            mdata += struct.pack('>4h', s[0] - 1, s[1] - 1, s[0] + 1, s[1] + 1)
        units += [struct.pack('>bhh', 90, x * 8 + 4, y * 8 + 4) for x, y in starts]
        spawns = []
        for _ in range(n_spawn):
            p = spot(lambda p: is_far(p) and all(cheb(p, q) >= 2 for q in spawns))
            if p is None or not take([p]):
                break
            spawns.append(p)
            units.append(struct.pack('>bhh', 91, p[0] * 8 + 4, p[1] * 8 + 4))
        if len(spawns) < n_spawn:
            continue
        n_obj = rng.randint(2, 4)
        if target is not None:                  # mission 1 or 2 target, far from the start
            p = spot(is_far)
            if p is None or not take([p], walk=(target != 0)):
                continue
            tindex = len(units)
            if target == 0:
                units.append(struct.pack('>bhhh', 0, p[0], p[1], 3000))
                n_obj -= 1
            else:
                units.append(struct.pack('>bhhhb', target, p[0] * 8 + 4, p[1] * 8 + 4, 0, rng.randint(0, 7)))
            mdata = struct.pack('>h', tindex) + mdata
        ok = True
        for _ in range(n_obj):                  # objects: crates, barrels and bigger blocks
            kind = rng.choice([0, 2, 0, 2, 6, 8, 10])
            foot = OBJ_FOOT[kind]               # blocked tiles; its whole bounding box is kept free
            box = [(dx, dy) for dx in range(max(f[0] for f in foot) + 1)
                   for dy in range(max(f[1] for f in foot) + 1)]
            p = spot(lambda p: take([(p[0] + dx, p[1] + dy) for dx, dy in box]))
            if p is None:
                ok = False
                break
            blocked.update((p[0] + dx, p[1] + dy) for dx, dy in foot)
            units.append(struct.pack('>bhhh', kind, p[0], p[1], 3000 if kind in (0, 2) else 0))
        for _ in range(rng.randint(1, 3)):      # obstacles: 1x1 or 2x1 footprint
            w = rng.choice([1, 2])
            p = spot(lambda p: take([(p[0] + i, p[1]) for i in range(w)], False))
            if p is None:
                ok = False
                break
            units.append(struct.pack('>bhhbbbb', rng.randint(12, 14), p[0], p[1], w, 1, rng.randint(0, 1), 0))
        if ok and connected(floor - blocked, starts[0]):
            break
    g1, g2 = rng.sample(range(1, 15), 2)        # main ground type and a patch of another one
    px, py = rng.randint(1, cols - 6), rng.randint(1, rows - 6)
    tiles = struct.pack('>hh', cols, rows)
    for y in range(rows):
        for x in range(cols):
            g = g2 if px <= x < px + 5 and py <= y < py + 5 else g1
            tiles += bytes([2, g, WALL]) if (x, y) in wall else bytes([1, g])
    flag, header = (0x01, mission) if defence else (0xFF, map_type << 4 | mission)
    body = bytes([flag, header]) + mdata + tiles + struct.pack('>h', len(units)) + b''.join(units)
    return struct.pack('>i', len(body)) + body

# (seed, cols, rows, map type, mission, start points, spawns, defence, mission target kind)
PACKS = {
    'tutorials.mpk': [(11, 16, 16, 0, 0, 2, 4, False, None)],
    'pak0_0.mpk': [(21, 18, 18, 1, 0, 2, 8, False, None), (22, 16, 20, 0, 0, 1, 8, False, None),
                   (23, 20, 18, 0, 1, 2, 8, False, 22), (24, 22, 22, 0, 0, 2, 8, False, None),
                   (25, 20, 24, 0, 1, 1, 8, False, 0)],
    'pak0_1.mpk': [(31, 18, 18, 6, 0, 2, 8, True, None), (32, 20, 20, 6, 0, 1, 8, True, None),
                   (33, 22, 18, 6, 2, 2, 8, True, 15), (34, 24, 20, 6, 3, 1, 8, True, None)],
    'pak1_0.mpk': [(41, 20, 20, 3, 2, 2, 8, False, 15), (42, 24, 24, 4, 3, 2, 8, False, None),
                   (43, 22, 20, 5, 0, 2, 8, False, None)],
}

# ---------------------------------------------------------------- check
class Reader:
    def __init__(self, data):
        self.d, self.p = data, 0
    def get(self, fmt):
        v = struct.unpack_from('>' + fmt, self.d, self.p)
        self.p += struct.calcsize('>' + fmt)
        return v if len(v) > 1 else v[0]

def read_unit(r):
    """Unit record: kind, posX, posY, then the fields of its kind."""
    kind, x, y = r.get('bhh')
    if 0 <= kind <= 11:
        return kind, x, y, r.get('h')
    if 12 <= kind <= 14:
        return (kind, x, y) + r.get('bbbb')
    if 15 <= kind <= 23:
        return (kind, x, y) + r.get('hb')
    assert kind in (90, 91), 'unknown unit kind %d' % kind
    return kind, x, y

def check():
    """Re-reads each pack as Game.loadLevel / readLevelUnits / TileMap do and prints a summary."""
    for name in PACKS:
        r = Reader(open(os.path.join(OUT, name), 'rb').read())
        for i in range(r.get('b')):
            size = r.get('i')
            begin = r.p
            flag = r.get('B')
            if flag != 255 and flag & 0x80:
                r.p += flag & 0x7F
            header = r.get('B')
            map_type, mission = (header >> 4 if flag == 255 else 6), header & 0xF
            mshorts = {0: 0, 1: 1, 2: 5, 3: 8}[mission]
            mdata = r.get('%dh' % mshorts) if mshorts > 1 else ((r.get('h'),) if mshorts else ())
            cols, rows = r.get('hh')
            grid = {}
            for y in range(rows):
                for x in range(cols):
                    t = r.get('%dB' % r.get('b'))
                    t = t if isinstance(t, tuple) else (t,)
                    assert 1 <= t[0] <= 14 and t[1:] in ((), (WALL,))
                    grid[x, y] = len(t) == 1
            units = [read_unit(r) for _ in range(r.get('h'))]
            assert r.p - begin == size, '%s level %d: size %d, read %d' % (name, i, size, r.p - begin)
            starts = [(u[1] // 8, u[2] // 8) for u in units if u[0] == 90]
            assert starts and all(grid[s[0] + dx, s[1] + dy] for s in starts
                                  for dx in range(-2, 3) for dy in range(-2, 3))
            if mission in (1, 2):
                assert units[mdata[0]][0] in ((0, 22) if mission == 1 else (15,))
            spawns = sum(u[0] == 91 for u in units)
            print('%-14s %d  map type %d  mission %d  %2dx%-2d  units %2d  spawns %d'
                  % (name, i, map_type, mission, cols, rows, len(units), spawns))
        assert r.p == len(r.d), '%s: %d bytes left over' % (name, len(r.d) - r.p)

# ---------------------------------------------------------------- main
def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

def main():
    os.makedirs(OUT, exist_ok=True)
    write('logo.png', png(96, 48, 0x808080))
    write('bg.png', png(176, 220, 0x2E3440))
    write('bgTitle.png', png(138, 40, 0x5A6478))
    write('font.png', png(40, 7, 0xD0D0D0))
    table = image_table()
    for i, (a, b) in enumerate(PNR_RANGES):
        write('images_%d.pnr' % i, pnr([png(*table[k]) for k in range(a, b + 1)]))
    write('unit_0.bla', bla(12, 20, 0xC3B091, 0x7A6E5A))   # soldiers
    write('unit_3.bla', bla(12, 20, 0xD03030, 0x801C1C))   # aliens
    write('unit_4.bla', bla(12, 20, 0x9040C0, 0x562673))   # drones
    write('unit_5.bla', bla(16, 24, 0x8B1A1A, 0x500E0E))   # big alien
    write('music.mid', midi())
    write('sound.wav', wav())
    for n, lines in TEXTS.items():
        assert len(lines) == LINE_COUNTS[n], (n, len(lines))
        write('text%d.txt' % n, text_file(lines))
    for name, levels in PACKS.items():
        write(name, bytes([len(levels)]) + b''.join(make_level(*lv) for lv in levels))
    check()

if __name__ == '__main__':
    main()
