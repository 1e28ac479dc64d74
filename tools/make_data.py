#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources: the levels (level0.bin), the
art (graphics.dat: eleven flat-colour PNGs at the byte lengths that loadImage reads) and silent
sounds. Run from the project's top folder: python3 tools/make_data.py"""
import struct
import zlib

OUT = 'src/main/resources/'

# ---- art -------------------------------------------------------------------------------------

def png(width, height, rects, size):
    """A width x height RGBA image, transparent but for the flat-colour rects, padded to size bytes."""
    pixels = [[(0, 0, 0, 0)] * width for _ in range(height)]
    for x, y, w, h, colour in rects:
        for j in range(y, min(y + h, height)):
            for i in range(x, min(x + w, width)):
                pixels[j][i] = colour + (255,) if len(colour) == 3 else colour
    raw = b''.join(b'\0' + b''.join(struct.pack('4B', *p) for p in row) for row in pixels)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

    head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
    body = chunk(b'IDAT', zlib.compress(raw, 9))
    pad = size - len(head) - len(body) - 12 - 12 - len(b'Comment\0')
    assert pad >= 0, (width, height, size, pad)
    return head + body + chunk(b'tEXt', b'Comment\0' + b' ' * pad) + chunk(b'IEND', b'')


def frame(x, y, w, h, colour):
    return [(x, y, w, 1, colour), (x, y + h - 1, w, 1, colour), (x, y, 1, h, colour), (x + w - 1, y, 1, h, colour)]


SKY = (150, 200, 255)
TILE = {}  # tile code -> colour of the 12 x 12 cell in the tile sheet
for code in range(64):
    TILE[code] = (110, 80, 50)      # solid
for code in (10, 11, 13, 16, 17, 20, 21, 22, 23, 27, 28, 29, 30, 31) + tuple(range(32, 48)) + (49, 50, 51) + tuple(range(54, 62)):
    TILE[code] = SKY                # passable
TILE.update({
    0: (120, 85, 45),     # ground
    1: (0, 220, 220),     # refill block: shots
    2: (255, 0, 0),       # spikes: deadly to stand on
    3: (230, 140, 40),    # ledge, grabbed facing right
    4: (200, 120, 30),    # ledge, grabbed facing left
    5: (210, 180, 120),   # one-way platform
    6: (90, 90, 100),     # stone
    7: (40, 160, 40),     # climbing wall
    10: (60, 60, 60),     # exit door
    11: (255, 120, 0),    # lava surface
    12: (160, 0, 0),      # lava: deadly below
    13: (110, 170, 255),  # water edge
    16: (30, 90, 220),    # water
    17: (30, 90, 220),    # water
    18: (150, 60, 200),   # button
    19: (255, 120, 200),  # extra-life block
    20: (255, 220, 0),    # coin
    21: (230, 230, 60),   # coin under water
    22: (255, 255, 255),  # hint sign
    23: SKY,              # air
    30: (255, 220, 0),    # coin
    31: (230, 230, 60),   # coin under water
    38: (200, 200, 200),  # open gate
})

IMAGES = [
    (44, 10, [(0, 0, 44, 10, (255, 150, 0))]),                                   # 0 walker, 4 frames of 11 x 10
    (72, 36, [(0, 0, 24, 12, (90, 40, 40)), (24, 0, 48, 12, (120, 120, 120)),    # 1 tiles 101..106, and the
              (0, 12, 24, 24, (255, 40, 0))]),                                   #   hazard shown, 24 x 24
    (48, 15, [(0, 0, 42, 15, (60, 110, 60)), (42, 0, 6, 12, (140, 200, 140))]),  # 2 turret and its top
    (66, 19, [(0, 0, 44, 19, (140, 40, 160)), (44, 0, 22, 19, (220, 0, 160))]),  # 3 chaser, bouncer
    (77, 23, [(0, 0, 45, 23, (100, 60, 30)), (45, 0, 32, 20, (200, 110, 40))]),  # 4 launcher and its top
    (52, 10, [(0, 0, 52, 10, (200, 200, 0))]),                                   # 5 orbiter, 4 frames
    (10, 22, [(0, 0, 10, 22, (255, 255, 255))]),                                 # 6 message arrows
    (198, 9, [(d * 7, 0, 7, 9, (25 * d, 25 * d, 25 * d)) for d in range(10)] +  # 7 digits 0..9, then icons:
             [(70, 0, 9, 9, (255, 60, 60)), (79, 0, 18, 9, (0, 220, 220)),       #   lives, shots, flier
              (97, 0, 9, 9, (255, 220, 0)), (106, 0, 7, 7, (255, 140, 0)),       #   coins, enemy shot
              (113, 0, 6, 6, (255, 255, 255)), (119, 0, 36, 9, (0, 200, 0)),     #   shot, cooldown bars
              (155, 0, 15, 9, (200, 230, 255)), (170, 0, 9, 9, (255, 255, 255)),  #   ripple, hit
              (179, 0, 9, 9, (180, 180, 180)), (188, 0, 10, 9, (150, 110, 70))]),  #   hit fading, dust
    (216, 18, [(0, 0, 66, 18, (0, 0, 200)), (66, 0, 66, 18, (0, 60, 255))] +     # 8 player facing left, right,
              frame(132, 0, 16, 16, (255, 255, 0)) + frame(148, 0, 16, 16, (255, 255, 255)) +  # target marks,
              [(164, 0, 28, 14, (0, 255, 0)), (192, 0, 12, 12, (170, 130, 80)),  #   charge badge, platform,
               (204, 0, 12, 12, (70, 70, 70))]),                                 #   closed gate (tile 100)
    (100, 18, [(0, 0, 36, 12, (0, 0, 200)), (36, 0, 36, 12, (0, 60, 255)),       # 9 swimming player, and the
               (72, 0, 14, 14, (130, 220, 255)), (86, 0, 14, 14, (40, 40, 80))]),  #   air gauge full, empty
    (96, 96, [((c % 8) * 12, (c // 8) * 12, 12, 12, TILE[c]) for c in range(64)]),  # 10 tile sheet, 8 a row
]
SIZES = [347, 615, 386, 668, 796, 338, 199, 797, 1281, 663, 2803]

# ---- levels ----------------------------------------------------------------------------------

LEGEND = {'.': 23, '#': 0, '=': 5, '>': 3, '<': 4, 'H': 7, '^': 2, '~': 16, 'w': 13, 'c': 20,
          'C': 21, 'L': 19, 'R': 1, 'S': 22, 'B': 18, 'l': 11, 'X': 12, 's': 6, 'D': 10, 'g': 38}


def level(rows, records):
    width = len(rows[0])
    assert all(len(r) == width for r in rows), rows
    data = struct.pack('>hh', width, len(rows)) + bytes(LEGEND[c] for r in rows for c in r)
    return data + struct.pack('>h', len(records)) + b''.join(records)


def record(kind, fmt, *values):
    slots = 1 + len([c for c in fmt if c in 'hbi'])
    return struct.pack('>hb', slots, kind) + struct.pack('>' + fmt, *values)


def path(kind, points, fmt='', *after):
    flat = [v for p in points for v in p]
    return record(kind, 'b' + 'b' * len(flat) + fmt, len(points), *flat, *after)


def settings(chaser=100, bouncer=90, walker=80, orbiter=40, turret=2, hazard=3, respawn=5):
    return record(0, 'hhhhhhh', chaser, bouncer, walker, orbiter, turret, hazard, respawn)

def spawn(x, y): return record(1, 'hh', x, y)
def exit_(x, y, w, h, to): return record(2, 'hhhhb', x, y, w, h, to)
def sign(x, y, text): return record(3, 'hhh', x, y, text)
def orbiter(x, y, w, h): return record(4, 'hhhh', x, y, w, h)
def rope(x, y, sway, points, side): return record(5, 'hhhhb', x, y, sway, points, side)
def platform(w, h, off, points, speed, link):
    flat = [v for p in points for v in p]
    return record(6, 'hhhhbb' + 'b' * len(flat) + 'hh', 0, 0, w, h, off, len(points), *flat, speed, link)
def gate(x, y, w, h, off, link): return record(7, 'hhhhbi', x, y, w, h, off, link)
def button(x, y, link, action): return record(8, 'hhhb', x, y, link, action)
def plate(x, y, w, h, link, action): return record(9, 'hhhhhb', x, y, w, h, link, action)
def hazard(x, y, phase): return record(10, 'hhb', x, y, phase)
def chaser(points): return path(11, points)
def bouncer(points): return path(12, points)
def walker(points): return path(13, points)
def turret(x, y): return record(14, 'hh', x, y)
def flier(points, link, repeat): return path(15, points, 'hh', link, repeat)
def launcher(x, y, hits): return record(16, 'hhh', x, y, hits)


def basics(to):
    """Walk, jump, coins, a hint sign and the exit."""
    return level([
        '..............................',
        '..............................',
        '..............................',
        '..............................',
        '..............................',
        '..............................',
        '..............................',
        '............c.................',
        '........................D.....',
        '............##..........D.....',
        '....S...c...##..........D.....',
        '##############################',
        '##############################',
        '##############################',
    ], [settings(), spawn(2, 10), sign(4, 10, 32), exit_(24, 8, 2, 3, to)])


def moves(to):
    """A climbing wall, extra-life and refill blocks, a one-way platform, spikes and a ledge."""
    return level([
        '..............................',
        '..............................',
        '..............................',
        '..............................',
        '.c............................',
        '##H...........................',
        '##H...........................',
        '##H..........c................',
        '##H.......c..>===<............',
        '##H.......===...........D.....',
        '##H...S.................D.....',
        '#######LR###^^######....D.....',
        '##############################',
        '##############################',
    ], [settings(), spawn(4, 10), sign(6, 10, 33), exit_(24, 8, 2, 3, to)])


def water(to):
    """Lava beside the spawn, and a pool with coins and a fish."""
    return level([
        '..............................',
        '..............................',
        '..............................',
        '..............................',
        '..............................',
        '..............................',
        '..............................',
        '..............................',
        '..........................D...',
        '..........................D...',
        '...S......................D...',
        '#ll##www~~~~~~################',
        '#XX##~~~C~~~~~################',
        '#####~~~~~~~C~################',
    ], [settings(), spawn(4, 10), sign(3, 10, 34), walker([(6, 12), (9, 12)]), exit_(26, 8, 2, 3, to)])


def switches(to):
    """A button opens a gate; a pressure plate starts a moving platform up to the exit."""
    return level([
        '..............................',
        '..............................',
        '..............................',
        '..............................',
        '.........................D....',
        '.........................D....',
        '.........................D....',
        '......................########',
        '......................########',
        '..............g.......########',
        '....S.....B...g.......########',
        '####################..########',
        '####################..########',
        '##############################',
    ], [settings(), spawn(2, 10), sign(4, 10, 35), button(10, 10, 1, 2), gate(14, 9, 1, 2, 0, 1),
        plate(17, 10, 2, 1, 2, 0), platform(2, 1, 1, [(20, 12), (20, 6)], 100, 2), exit_(25, 4, 2, 3, to)])


def ropes(to):
    """A plate that starts a flier, and a rope over a spiked pit."""
    return level([
        '..............................',
        '..............................',
        '........###...................',
        '..............................',
        '..............................',
        '..............................',
        '..............................',
        '..........................D...',
        '..........................D...',
        '..........................D...',
        '....S.....................D...',
        '########^^^^^#################',
        '##############################',
        '##############################',
    ], [settings(), spawn(2, 10), sign(4, 10, 36), rope(9, 3, 1, 6, 0),
        plate(6, 10, 1, 1, 3, 0), flier([(14, 5), (6, 5), (6, 9)], 3, 2), exit_(26, 7, 2, 4, to)])


def enemies(to):
    """A bouncer, a chaser and an orbiter, and a refill block for shots."""
    return level([
        '......................................',
        '......................................',
        '......................................',
        '......................................',
        '......................................',
        '......................................',
        '......................................',
        '......................................',
        '...................................D..',
        '...................................D..',
        '..........S........................D..',
        '############RR########################',
        '######################################',
        '######################################',
    ], [settings(), spawn(8, 10), sign(10, 10, 37), bouncer([(1, 10), (5, 10)]), chaser([(16, 10), (20, 10)]),
        orbiter(25, 6, 6, 5), exit_(35, 8, 2, 3, to)])


def guns(to):
    """Timed hazard blocks and a turret."""
    return level([
        '..............................',
        '..............................',
        '..............................',
        '..............................',
        '..............................',
        '..............................',
        '..............................',
        '..............................',
        '..........................D...',
        '..........................D...',
        '....S.....................D...',
        '######################RR######',
        '##############################',
        '##############################',
    ], [settings(), spawn(2, 10), sign(4, 10, 38), hazard(9, 11, 0), hazard(12, 11, 1), turret(18, 10),
        exit_(26, 8, 2, 3, to)])


def launcher_(to):
    """A launcher that keeps the exit shut until it is beaten."""
    return level([
        '..............................',
        '..............................',
        '..............................',
        '..............................',
        '..............................',
        '..............................',
        '..............................',
        '..............................',
        '.........D....................',
        '.........D....................',
        '....S....D....................',
        '#####RR#######################',
        '##############################',
        '##############################',
    ], [settings(), spawn(2, 10), sign(4, 10, 39), launcher(16, 8, 3), exit_(9, 8, 2, 3, to)])


LAYOUTS = [basics, moves, water, switches, ropes, enemies, guns, launcher_, water, basics,
           switches, ropes, enemies, guns, launcher_, basics]


def levels():
    data = [layout(n + 1) for n, layout in enumerate(LAYOUTS)]
    count = len(data)
    head = bytearray([count])
    body = b''
    offsets = []
    for n, d in enumerate(data):
        offsets.append(len(body))
        body += d
    # slot n holds the bytes to skip, after reading slot n, to reach level n
    for n in range(count):
        head += struct.pack('>i', (count - n - 1) * 4 + offsets[n])
    return bytes(head) + body


def wav():
    samples = b'\x80' * 800
    return (b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt ' +
            struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(samples)) + samples)


if __name__ == '__main__':
    with open(OUT + 'graphics.dat', 'wb') as f:
        for (w, h, rects), size in zip(IMAGES, SIZES):
            f.write(png(w, h, rects, size))
    with open(OUT + 'level0.bin', 'wb') as f:
        f.write(levels())
    for sound in (4, 6, 8, 12, 13):
        with open(OUT + 'sound%d.wav' % sound, 'wb') as f:
            f.write(wav())
