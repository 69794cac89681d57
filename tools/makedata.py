#!/usr/bin/env python3
"""Writes the game's placeholder data pack into src/main/resources/res, one file per resource id.

Run from the project root: python3 tools/makedata.py
Images are flat placeholders, sounds silent, and each text entry holds its own id. The sprite sets
give every animation the code plays a plain coloured rectangle with the body box, and the attack
box on the sequences that strike. The eight maps and their scripts are in the formats that
GameScreen.readMapData and GameScreen.loadScripts read.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'res')
files = {}

def put(rid, data):
    files[rid] = data

def ints(values):
    return struct.pack('>h', len(values)) + b''.join(struct.pack('>i', v) for v in values)

def text(rid):
    put(rid, struct.pack('>H', len(str(rid))) + str(rid).encode())

def png(w, h, rgba, border=None):
    rows = b''
    for y in range(h):
        row = b'\0'
        for x in range(w):
            edge = x in (0, w - 1) or y in (0, h - 1)
            row += bytes(border if border and edge else rgba)
        rows += row
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))

def wav():
    samples = b'\x80' * 800
    return (b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', len(samples)) + samples)

CLEAR = (0, 0, 0, 0)
# ---- images, sounds and texts
put(33555072, png(176, 28, CLEAR))                       # HUD frame
put(33555073, png(64, 3, (200, 40, 40, 255)))            # health bar
put(33555074, png(64, 3, (40, 80, 220, 255)))            # mana bar
for i in range(10):
    put(33555091 + i, png(20, 20, (90, 90, 90, 255)))    # skill icons
put(33555101, png(16, 16, (40, 40, 40, 160)))            # cooldown background
put(33555102, png(20, 20, CLEAR))                        # cooldown frame
put(33555103, png(100, 6, (60, 60, 60, 255)))            # boss bar frame
put(33555104, png(100, 6, (200, 40, 40, 255)))           # boss bar fill
put(33555110, png(22, 22, CLEAR, (255, 210, 60, 255)))   # skill selection
put(33555111, png(176, 12, CLEAR))                       # soft key bar
put(624165560, ints([33555091]))                         # frame images
TILE_COLORS = {1: [(70, 90, 60), (130, 130, 120), (10, 10, 10), (100, 120, 90)],
               2: [(90, 80, 60), (120, 100, 80), (10, 10, 10), (120, 110, 90)],
               3: [(60, 60, 90), (110, 110, 150), (10, 10, 10), (90, 90, 120)]}
for kind, colors in TILE_COLORS.items():
    ids = [33555200 + kind * 10 + i for i in range(4)]
    for rid, c in zip(ids, colors):
        put(rid, png(16, 16, c + (255,)))
    put(624165544 + kind, ints(ids))                     # floor, wall, pit, the floor a boss's blast spares
put(184550111, wav())
put(0, wav())
for rid in [570360424, 570360510, 570360507, 570360596, 570360519, 570360595, 570360538] + list(range(570360410, 570360416)):
    text(rid)
DIALOG = [570360600, 570360601, 570360602]
for rid in DIALOG:
    text(rid)
put(624165551, ints(DIALOG))

# ---- sprite sets: references are allocated on demand, sets list sequences of frames
refs = {}
def ref(w, h, index, kind, color):
    key = (w, h, index, kind, color)
    if key not in refs:
        refs[key] = 0x678 + len(refs)
    return refs[key]

def offset(x, y):
    return (x << 16) | (y & 0xFFFF)

def box_at(direction, w, h, size=14):
    """An attack box beside a w x h body: up, down, left, or centre over the body."""
    return {'up': (-size // 2, -h - size + 2, size, size), 'down': (-size // 2, 0, size, size),
            'left': (-w // 2 - size, -h // 2 - size // 2, size, size), 'centre': (-w // 2, -h, w, h)}[direction]

def frame(w, h, color, attack=None, guard=False, grip=False, area=None):
    parts = [(ref(w, h, 0, 0, color), -w // 2, -h), (ref(w, h, 0, 2, -1), -w // 2, -h), (ref(w, h, 1, 2, -1), -w // 2, -h)]
    if attack:
        ax, ay, aw, ah = attack
        parts.append((ref(aw, ah, 2, 2, -1), ax, ay))
    if guard:
        parts.append((ref(w, h, 3, 2, -1), -w // 2, -h))
    if grip:
        parts.append((ref(1, 1, 4, 2, -1), 0, -h))
    if area:
        parts.append((ref(area, area, 0, 0, -1), -area // 2, -area // 2 - h // 2))
    return tuple(parts)

def seq(frames, duration):
    return [(f, duration) for f in frames]

def write_set(number, sequences):
    frames, out = [], b''
    out += struct.pack('>h', len(sequences))
    for s in sequences:
        out += struct.pack('>b', len(s))
        for f, d in s:
            if f not in frames:
                frames.append(f)
            out += struct.pack('>hh', frames.index(f), d)
    out += struct.pack('>h', len(frames))
    for i in range(len(frames)):
        out += struct.pack('>bhi', 1, i, 0)                # one part a frame, at the frame's origin
    out += struct.pack('>h', len(frames))
    for f in frames:
        out += struct.pack('>b', len(f))
        for rid, x, y in f:
            out += struct.pack('>hi', rid, offset(x, y))
    out += struct.pack('>bbb', 2, -1, -1)                 # variants 0 and 1, no remap
    put(624165600 + number, out)

def plain(w, h, color, count, loop=180):
    return [seq([frame(w, h, color)] * 2, loop) for _ in range(count)]

def strike(w, h, color, direction, frames=5, hits=(1, 2, 3), duration=60, size=14):
    return [(frame(w, h, color, box_at(direction, w, h, size) if i in hits else None), duration) for i in range(frames)]

# the hero, set 12
H = (12, 16, 0x40C040)
hero = plain(*H, 64)
for first, direction in ((6, 'up'), (11, 'down'), (16, 'left')):
    for k in range(5):
        hero[first + k] = strike(*H, direction)
for n, direction in ((27, 'up'), (28, 'down'), (29, 'left'), (35, 'left'), (36, 'up'), (37, 'down')):
    hero[n] = strike(*H, direction)
for n in (24, 25, 26):
    hero[n] = seq([frame(*H)] * 3, 60)
for n in (30, 31, 32, 50, 51, 53):
    hero[n] = seq([frame(*H)] * 4, 150)
hero[33] = hero[34] = strike(*H, 'centre', 4, (1, 2), 60, 40)
for n, direction in ((41, 'up'), (42, 'up'), (43, 'up'), (44, 'down'), (45, 'down'), (46, 'down'), (47, 'left'), (48, 'left'), (49, 'left')):
    hero[n] = strike(*H, direction, 3, (0, 1, 2))
for n in (55, 56, 57, 59, 60):
    hero[n] = seq([frame(*H)] * 3, 120)
hero[58] = [(frame(*H), 120)] * 4 + [(frame(*H, attack=(-80, -88, 160, 160), grip=True), 120), (frame(*H, attack=(-80, -88, 160, 160)), 120)]
for n, direction in ((61, 'up'), (62, 'left'), (63, 'down')):
    hero[n] = strike(*H, direction, 3, (0, 1, 2))
write_set(12, hero)

# enemies: sequences by the logical index Actor.playAnim plays, plus the facing
def enemy(color, ranged=(), melee=(8, 24, 44), block=()):
    E = (14, 16, color)
    s = plain(*E, 48)
    for first in melee:
        for d, direction in enumerate(('up', 'left', 'down', 'left')):
            s[first + d] = strike(*E, direction)
    for n in ranged:
        s[n] = strike(*E, 'centre', 3, (1,), 120)
    for first in block:
        for d in range(4):
            s[first + d] = seq([frame(*E, guard=True)] * 2, 180)
    for n in list(range(12, 20)) + list(range(32, 44)):
        s[n] = seq([frame(*E)] * 3, 60)
    for n in range(20, 24):
        s[n] = seq([frame(*E)] * 4, 150)
    return s
write_set(13, enemy(0xC04040))                                       # kinds 1 and 2
write_set(39, enemy(0xC06040, melee=(8, 24), block=(44,)))           # kind 3 blocks
write_set(40, enemy(0xC04080, ranged=range(8, 16), melee=(24,)))     # kind 4 shoots by sector
write_set(23, enemy(0xE08040, ranged=range(8, 12), melee=(24, 44)))  # kind 5 shoots, strikes with 44
write_set(24, enemy(0xA04040))                                       # kind 6
write_set(14, enemy(0x804040))                                       # kind 7
write_set(37, enemy(0xC0A040))                                       # kind 8
write_set(38, enemy(0xE04000, ranged=range(24, 28), melee=(8, 44)))  # kind 9 shoots with 24

# bosses
B = (32, 32)
boss10 = plain(*B, 0x9040C0, 13)
boss10[0] = boss10[4] = seq([frame(*B, 0x9040C0, box_at('centre', *B))] * 2, 180)
boss10[1] = boss10[2] = [(frame(*B, 0x9040C0), 180), (frame(*B, 0x9040C0, box_at('centre', *B)), 60), (frame(*B, 0x9040C0), 180)]
boss10[5] = boss10[7] = seq([frame(*B, 0x9040C0)] * 3, 300)
boss10[8] = seq([frame(*B, 0x9040C0)] * 3, 60)
boss10[9] = seq([frame(*B, 0x9040C0)] * 4, 300)
write_set(25, boss10)
boss25 = plain(*B, 0x4040C0, 12)
for n in (4, 5, 6):
    boss25[n] = [(frame(*B, 0x4040C0), 300), (frame(*B, 0x4040C0, box_at('centre', *B)), 60), (frame(*B, 0x4040C0), 300)]
for n in (0, 1, 10):
    boss25[n] = seq([frame(*B, 0x4040C0)] * 3, 300)
write_set(26, boss25)

# everything else: 16 x 16 objects
O = (16, 16)
def obj(color, count=8, hits=(), guard=(), timed=(), area=None):
    s = [seq([frame(*O, color, area=area)] * 2, 180) for _ in range(count)]
    for n in hits:
        s[n] = seq([frame(*O, color, box_at('centre', *O), area=area)] * 2, 120)
    for n in guard:
        s[n] = [(frame(*O, color), 120), (frame(*O, color, guard=True), 60), (frame(*O, color), 120)]
    for n in timed:
        s[n] = [(frame(*O, color), 240), (frame(*O, color, box_at('centre', *O)), 120), (frame(*O, color), 60)]
    return s
write_set(5, [seq([frame(6, 6, 0xFFFF80, (-4, -2, 8, 8))] * 2, 120) for _ in range(32)])   # projectiles
write_set(3, [seq([frame(8, 8, 0xFFFF00)] * 3, 60) for _ in range(6)])                     # hit sparks
write_set(4, [seq([frame(4, 4, c)] * 2, 120) for c in [0xFF4040] * 5 + [0xFFD040] * 5 + [0x4080FF] * 5])  # rewards
write_set(1, obj(0xFF8000, 2))                                # burn
write_set(2, obj(0xFFFFA0, 8, area=96))                       # the light of the dark level
write_set(33, obj(0xA0A040))                                  # lamps
write_set(8, obj(0x40C0C0, guard=(1,)))                       # save point
write_set(15, obj(0x806040))                                  # breakable
write_set(28, obj(0x705030, hits=(3, 5)))                     # rolling barrel
write_set(32, obj(0x808080, hits=(2,)))                       # spikes
write_set(29, plain(16, 32, 0xC0C0C0, 16))                    # barrier, as tall as the gap it closes
write_set(30, obj(0x60E0E0))                                  # crystal
write_set(31, obj(0x606060, hits=(1,)))                       # crusher
write_set(35, obj(0x907050, timed=(1,)))                      # boss rocks
write_set(36, obj(0x907050, hits=(0,)))                       # falling row
write_set(22, obj(0x508050, hits=range(8)))                   # pressure plate
write_set(27, obj(0xB05050, hits=(1,)))                       # rolling spikes
for number in range(41):
    if 624165600 + number not in files:
        write_set(number, obj(0x808080))

table = b''
count = 0x678 + len(refs)
by_id = {v: k for k, v in refs.items()}
table += struct.pack('>h', count)
for rid in range(count):
    w, h, index, kind, color = by_id.get(rid, (0, 0, 0, 0, -1))
    table += struct.pack('>ibbbhi', (w << 16) | h, index, kind, 0, 0, color)
table += struct.pack('>b', 0)
put(624165599, table)

# ---- templates: the values GameScreen.initActor reads, by index 2 to 33
def template(hp=30, damage=(5, 10), aggro=80, attack_type=0, bonus=0, near=150, far=500, special=10,
             coins=30, health=2, mana=3, behavior=0, near_chance=60, tiers=(40, 10, 10, 30, 10), spark=1,
             active=0, wander=8, chase=15, wander_range=48, leash=200, respawn=0, state=0, stun=0):
    v = [0] * 34
    v[2], v[3], v[4], v[5], v[6] = 0, aggro, attack_type, bonus, stun
    v[7], v[8], v[9], v[10], v[11] = damage[1], damage[0], near, far, special
    v[12], v[13], v[14], v[15] = coins, health, mana, behavior
    v[16], v[17], v[19], v[20], v[21], v[22] = tiers[0], near_chance, tiers[1], tiers[2], tiers[3], tiers[4]
    v[25], v[26], v[27], v[28], v[29] = hp, spark, active, wander, chase
    v[30], v[31], v[32], v[33] = wander_range, leash, respawn, state
    return v[2:]

TYPES = {1: (13, 0), 2: (13, 1), 3: (39, 0), 4: (40, 0), 5: (23, 0), 6: (24, 0), 7: (14, 0), 8: (37, 0), 9: (38, 0),
         10: (25, 0), 14: (15, 0), 15: (8, 0), 16: (28, 0), 17: (32, 0), 18: (33, 0), 19: (29, 0), 20: (30, 0),
         21: (27, 0), 22: (31, 0), 23: (35, 0), 24: (36, 0), 25: (26, 0), 26: (22, 0)}
OBJECT = dict(state=1, coins=0, health=0, mana=0)
TEMPLATES = {1: template(), 2: template(hp=40), 3: template(hp=50), 4: template(hp=30, tiers=(60, 10, 10, 10, 10)),
             5: template(hp=30, aggro=120, near_chance=20, tiers=(60, 10, 10, 10, 10)), 6: template(hp=40, damage=(8, 12), near_chance=100),
             7: template(hp=45), 8: template(hp=35, near_chance=100), 9: template(hp=40, attack_type=2, near_chance=20),
             10: template(hp=600, damage=(10, 20), active=1, wander=20, coins=300, state=10),
             14: template(hp=10, coins=40, health=5, mana=5, state=1), 15: template(hp=10, coins=20, health=10, mana=10, state=1),
             16: template(hp=10, damage=(10, 10), aggro=60, behavior=3, wander=40, **OBJECT),
             17: template(damage=(10, 10), behavior=1, respawn=3000, **OBJECT), 18: template(bonus=6000, **OBJECT),
             19: template(hp=40, active=1, **OBJECT), 20: template(hp=40, bonus=500, **OBJECT), 21: template(damage=(10, 10), wander=40, **OBJECT),
             22: template(bonus=1500, **OBJECT), 24: template(damage=(10, 10), wander=30, **OBJECT),
             25: template(hp=3000, damage=(10, 20), bonus=2000, active=1, state=10, coins=500), 26: template(**OBJECT)}

# ---- levels: rows of tiles, '#' wall, '.' floor, 'o' pit, 's' boss safe floor
def level(number, rows, things, start, triggers, scripts, extra_templates=()):
    height, width = len(rows), len(rows[0])
    out = b''
    kinds = sorted(set(k for k, *_ in things if k in TEMPLATES) | set(extra_templates))
    out += struct.pack('>b', len(kinds))
    for k in kinds:
        values = TEMPLATES[k]
        out += struct.pack('>bhh', len(values), *TYPES[k]) + b''.join(struct.pack('>h', v) for v in values)
    out += struct.pack('>BB', height, width)
    tile = {'#': 1, '.': 0, 'o': 2, 's': 3}
    for r in rows:
        for c in r:
            out += struct.pack('>h', tile[c])
    out += b'\0\0'
    for r in rows:
        for c in r:
            out += struct.pack('>h', 0xFFF)
    cell = {'#': 1, '.': 4, 'o': 0x30, 's': 2}
    out += struct.pack('>BB', height * 2, width * 2)
    for r in rows:
        line = b''.join(bytes([cell[c], cell[c]]) for c in r)
        out += line + line
    out += struct.pack('>hhh', 0, len(things) + len(triggers), 0)
    for kind, x, y, *more in things:
        links = more[0] if more else []
        rtype, variant = TYPES[kind]
        out += struct.pack('>bhhbbbb', 1, x, y, rtype, 0, variant, 0)
        out += struct.pack('>B', 0) + struct.pack('>b', len(links)) + b''.join(struct.pack('>h', l) for l in links)
    out += b'\x02' * len(triggers)
    out += struct.pack('>hhh', start[0], start[1], len(triggers))
    for script_id, x, y, w, h, params in triggers:
        out += struct.pack('>hhhhhb', script_id, x, y, w, h, len(params)) + b''.join(struct.pack('>h', p) for p in params)
    put(624165700 + number, out)
    s = struct.pack('>B', len(scripts))
    for script_id, steps, *more in scripts:
        links = more[0] if more else []
        s += struct.pack('>h?B', script_id, False, len(links)) + b''.join(struct.pack('>h', l) for l in links)
        s += struct.pack('>B', len(steps))
        for step in steps:
            s += struct.pack('>B', len(step)) + step
    put(624165720 + number, s)

def cmd(op, fmt='', *values):
    return struct.pack('>B' + fmt, op, *values)

def units(pixels):
    return pixels * 100 // 16

EXIT = (9, [cmd(11)])
SCENE = (1, [cmd(16, 'bhhh', 0, 600, 1, 8), cmd(9, 'h', 0), cmd(2, '?hhhhh', False, 0, 700, 400, 1536, 0),
             cmd(4, '?hbhh', False, 4, 0, units(272), units(96)), cmd(18, 'h', 0), cmd(4, '?hbh', False, 4, 2, 0),
             cmd(16, 'bh', 1, 600), cmd(13, 'hb', 0, 0), cmd(19, 'hb?', 0, 0, True), cmd(10, 'h', 0)])
def summon(script_id, count, first_id):
    return (script_id, [cmd(5, 'bhbhh', 1, first_id + i, 2, i % 4, 40 + 24 * i) for i in range(count)])

OPEN = ['#' * 24] + ['#' + '.' * 22 + '#' for _ in range(18)] + ['#' * 24]
def carve(rows, marks):
    rows = [list(r) for r in rows]
    for (r, c), ch in marks.items():
        rows[r][c] = ch
    return [''.join(r) for r in rows]
walls = {(r, 12): '#' for r in range(1, 12)}
pit = {(r, c): 'o' for r in (14, 15) for c in (4, 5, 6)}
L1 = carve(OPEN, {**walls, **pit})
# levels 2 and 7 wall the exit in; the barrier closes the gap in rows 16 and 17
GATED = carve(L1, {**{(r, 19): '#' for r in (13, 14, 15, 18)}, **{(13, c): '#' for c in (20, 21, 22)}})
EXIT_TRIGGER = (9, 336, 272, 32, 40, [])
ARENA = (2, [cmd(0, 'hhhh', 0, 0, units(384), units(320))])   # the boss arena bounds the camera
ARENA_TRIGGER = (2, 24, 144, 32, 32, [])
# level 2: stepping under the crusher starts it; the view shakes when it falls
TRAP = (3, [cmd(13, 'hb', 1, 5), cmd(20, 'hb', 1, 3), cmd(26, '?bbbb', False, 0, 0, 0, 3), cmd(24, 'h', 300),
            cmd(26, '?bb', True, 0, 0)])
TRAP_TRIGGER = (3, 30, 282, 20, 20, [0, 9])
# level 3: an ambush in the right half, rocks when it is beaten, then the linked script waits for enemy 8
AMBUSH = (3, [cmd(23, '?', True), cmd(0, 'hhhh', units(208), 0, units(384), units(320)), cmd(5, 'bhbhh', 1, 101, 1, units(340), units(180)),
              cmd(8, 'h', 101), cmd(15, 'h', 101), cmd(6, 'hb', 0, 2), cmd(24, 'h', 600), cmd(14, 'h', 101), cmd(7, 'h', 101),
              cmd(17, 'h', 101), cmd(25), cmd(24, 'h', 1500), cmd(1), cmd(23, '?', False)], [4])
AFTER_AMBUSH = (4, [cmd(12), cmd(21, 'hh', 1, 0), cmd(22), cmd(3, 'h', 0)])
AMBUSH_TRIGGER = (3, 290, 50, 24, 24, [0, 4])
for n in range(1, 9):
    things, scripts, extra = [], [SCENE, EXIT], [1]
    triggers = [(1, 96, 40, 24, 24, [0]), EXIT_TRIGGER]
    if n in (1, 6):
        things = [(1, 150, 60), (1, 100, 220), (5, 240, 120), (14, 60, 280), (15, 200, 280)]
    elif n in (2, 7):
        things = [(3, 150, 60), (2, 100, 220), (17, 240, 200), (16, 300, 60), (21, 320, 200), (26, 60, 160),
                  (20, 240, 260, [8]), (19, 312, 288), (22, 40, 300), (15, 200, 280)]
        scripts.append(TRAP)
        triggers.append(TRAP_TRIGGER)
    elif n == 3:
        things = [(4, 150, 60), (6, 100, 220), (7, 240, 120), (8, 300, 200), (9, 240, 260), (15, 200, 280)]
        scripts += [AMBUSH, AFTER_AMBUSH]
        triggers.append(AMBUSH_TRIGGER)
        extra = [1, 24]
    elif n == 4:
        things = [(18, 80, 60), (18, 240, 60), (18, 100, 220), (18, 300, 260), (1, 150, 150), (15, 200, 280)]
    elif n == 5:
        things = [(10, 250, 120)]
        scripts += [summon(100, 2, 101), summon(101, 3, 103), summon(102, 4, 106), ARENA]
        triggers.append(ARENA_TRIGGER)
    elif n == 8:
        things = [(25, 250, 100, [2, 3, 4]), (23, 0, 0), (23, 0, 0), (23, 0, 0)]
        scripts += [summon(40, 2, 101), summon(41, 3, 103), summon(42, 4, 106), ARENA]
        triggers.append(ARENA_TRIGGER)
        extra = [1, 24]
    rows = GATED if n in (2, 7) else L1 if n != 5 else carve(OPEN, {(r, c): 's' for r in (4, 5, 14, 15) for c in (4, 5, 18, 19)})
    level(n, rows, things, (40, 160), triggers, scripts, extra)
put(624165555, ints([624165700 + n for n in range(1, 9)]))
put(624165554, ints([624165720 + n for n in range(1, 9)]))

os.makedirs(OUT, exist_ok=True)
for name in os.listdir(OUT):
    os.remove(os.path.join(OUT, name))
for rid, data in files.items():
    with open(os.path.join(OUT, str(rid)), 'wb') as f:
        f.write(data)
print(len(files), 'resources written to', os.path.normpath(OUT))
