#!/usr/bin/env python3
"""Writes the game's data files and placeholder art into src/main/resources/nfs/.

Each file is written in the plainest form its reader in the code expects (the readers are named
beside each writer). Art is a placeholder of one flat colour; sounds are the smallest valid MIDI
or AMR data, padded to the size that ResourceTable.sizes makes the loader read.
Run: python3 src/data/make_data.py  (the output is committed).
"""
import os
import re
import struct
import zlib

import layout_data
import race_data
import text_data

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'main', 'resources', 'nfs')
# ResourceTable.resourcePaths, read from the Java source so the two cannot drift apart.
with open(os.path.join(HERE, '..', 'main', 'java', 'lanleto', 'ResourceTable.java')) as source:
    JAVA = source.read()
    RESOURCE_PATHS = [p[1:] for p in re.findall(r'"(/[^"]*)"', JAVA)]
    SIZES = [int(n) for n in re.search(r'sizes = \{([^}]*)\}', JAVA).group(1).split(',')]

CARS = 4           # bmw, gallardo, lancer, zonda (ResourceTable's car files)
EVENTS = 25        # events 0..23 in three tiers of eight, 24 the tutorial
SCENES = 156       # SceneData.loadScenes reads exactly 156 scenes
FRAMES = 234       # SceneData.loadFrames reads exactly 234 frames

# Text ids of data-driven names (in the strings files written by text_data.py).
CAR_NAME_TEXT = 230      # 230..233
EVENT_NAME_TEXT = 300    # 300..324: event names (RaceCanvas.getListTextId, getPanelLabel 68/71)


def be(fmt, *values):
    return struct.pack('>' + fmt, *values)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(width, height, rgb, size=0):
    """A PNG of one flat colour; padded with a tEXt chunk to at least `size` bytes."""
    def chunk(kind, body):
        return be('I', len(body)) + kind + body + be('I', zlib.crc32(kind + body) & 0xffffffff)
    row = b'\0' + bytes(rgb) * width
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)))
    pad = size - len(data) - 12 - 12
    if pad > 0:
        data += chunk(b'tEXt', b'pad\0' + b' ' * (pad - 4 if pad > 4 else 0))
    return data + chunk(b'IEND', b'')


def padded(data, size):
    return data + b'\0' * (size - len(data))


def midi(size):
    """Format 0, one track: one note, a text event as padding, end of track."""
    notes = b'\x00\x90\x3c\x40\x60\x80\x3c\x40'
    end = b'\x00\xff\x2f\x00'
    header = b'MThd' + be('IHHH', 6, 0, 1, 96)
    fixed = len(header) + 8 + len(notes) + len(end) + 3
    pad = size - fixed - 3
    text = b'\x00\xff\x01' + bytes([0x80 | (pad >> 14), 0x80 | (pad >> 7) & 0x7f, pad & 0x7f]) + b' ' * pad
    track = notes + text + end
    return header + b'MTrk' + be('I', len(track)) + track


def amr(size):
    """AMR-NB: the magic, then NO_DATA frames."""
    return b'#!AMR\n' + b'\x7c' * (size - 6)


def scene(elements):
    """One scene for SceneData.loadScenes: elements are (id, [(op, payload bytes)])."""
    out = bytes([len(elements)])
    for element_id, ops in elements:
        out += be('hB', element_id, len(ops))
        for op, payload in ops:
            out += bytes([op]) + payload
    return out


def fill(colour, w, h):
    """Ops of a flat block: op 10 colour, op 4 fill rect."""
    return [(10, bytes([colour])), (4, be('hhhh', 0, 0, w, h))]


def animdata():
    scenes = [scene([]) for _ in range(SCENES)]
    # Scene 125: the more-games images, entry i drawing frame i (BackgroundLayer keys).
    scenes[125] = scene([(i, [(0, be('hhh', i, 0, 0))]) for i in range(3)])
    # Scene 147: the four upgrade icons; 153/154: rating levels 0..4; 100..103: car icons.
    scenes[147] = scene([(i, fill(10 + i, 16, 16)) for i in range(4)])
    scenes[153] = scene([(i, fill(20 + i, 16, 16)) for i in range(5)])
    scenes[154] = scene([(i, fill(20 + i, 24, 24)) for i in range(5)])
    for car in range(CARS):
        scenes[100 + car] = scene([(0, fill(30 + car, 32, 16))])
    # FrameRenderer reads the same file as 271 parts: the race's parts follow.
    return b''.join(race_data.race_parts(scenes + [b''] * (race_data.PARTS - SCENES)))


def image_bin():
    """SceneData.loadFrames: 234 x {u8 image slot, s16 x, y, w, h}; slot = index in slotImageIds."""
    frames = [(0, 0, 0, 1, 1)] * FRAMES
    for i, slot in enumerate((54, 55, 56)):       # mg_sims3_en/fr/de.png, 100 x 60 each
        frames[i] = (slot, 0, 0, 100, 60)
    return (b''.join(bytes([s]) + be('hhhh', x, y, w, h) for s, x, y, w, h in frames)
            + race_data.regions())      # FrameRenderer reads 304 regions


def color_bin():
    """SceneData.loadPalette: 246 RGB triplets; 231 is the background fill, 232 the rating bars."""
    palette = []
    for i in range(246):
        palette.append(((i * 37) & 255, (i * 91) & 255, (i * 53) & 255))
    palette[231] = (16, 24, 48)
    palette[232] = (230, 200, 40)
    for index, rgb in layout_data.PALETTE.items():
        palette[index] = rgb
    return b''.join(bytes(c) for c in palette)


def cars_bin():
    """RaceCanvas.loadCars: ubyte n; per car the fields in reading order (see the reader):
    105 + 8 x slots bytes, the int after costScale unused; the slots are the race's gears. Prices: a new career leaves 5000
    with car 0 (value 4250), so car 2 can be bought, car 1 only by trading car 0 in, car 3 not."""
    select_png = (15, 27, 38, 49)
    out = bytes([CARS])
    for car in range(CARS):
        # the first short: the race's distance part of the car (RaceCanvas.getCarSprite)
        out += be('hhiih', race_data.CAR_FAR + car, select_png[car], 0, 0, 100 + car)  # carImageIds, xs, ys, widths
        out += be('hhh', 0, CAR_NAME_TEXT + car, 0)                   # -, heights, offsets
        out += be('9h', *[160 + car] * 9) + be('9h', *[160 + car] * 9) + be('hh', 0, 0)  # race parts
        out += be('iii', (8000, 9000, 4000, 90000)[car], 65536 + car * 16384, 0)  # cost, costScale, -
        # footprint box (x0, z0, x1, z1; the reader scales it by 1.2): 0.48 wide, 0.96 long
        out += be('iiii', -13107, -26214, 13107, 26214)
        # the race's physics (16.16): top speed (units per second, 16 km/h each), the steering's
        # hold against a bend (RaceCanvas.getThrottleLimit), its turn rate (getEngineForce) and the
        # brake power (the player's brake and the steering's return), then the gears as the reader
        # takes them: per gear {acceleration (16.16 per second), top speed / 4096}; the reader sets
        # each gear's downshift speed at 5/6 of the gear below's top. Five gears share the top speed.
        top = 10 + 2 * car
        out += be('iiii', top << 16, 49152, (4 << 16) + car * 8192, 6 << 16)
        out += bytes([5]) + b''.join(be('ii', (6 - g) << 16, ((top << 16) * (g + 1) // 5) >> 12) for g in range(5))
    return out


def tunershop_bin():
    """RaceCanvas.loadTunerShop: byte g; per group short stage, byte p, p x {int cost, int mult}.
    Four levels of 500..2000 (x the car's cost scale): a new career's 5000 takes car 0's nitro
    (level 1 at the start) to its top level 4 and leaves 500."""
    out = bytes([4])
    for group in range(4):
        out += be('hb', group, 4)
        for level in range(4):
            out += be('ii', 500 * (level + 1), 65536 + 6554 * (level + 1))
    return out


# The race type (status) of each event of a series, by its place in the series; the final is a
# speed trap (RaceScene.raceType: 0 race, 1 laps called, 2 elimination, 3 speed trap, 4 time
# attack, 5 duel, 6 against the clock).
SERIES_TYPES = (0, 1, 2, 3, 4, 5, 6, 3)
# Medal targets (bronze, silver, gold) by race type, as RaceScene.getRank reads them: places for
# types 0-2 (unread), the two checkpoints' km/h summed for 3, seconds (lower is better) for 4 and
# 5, the stages (the player's laps, RaceScene.onStageEnd) counted for 6.
TARGETS = {3: (200, 260, 320), 4: (130, 110, 98), 5: (120, 90, 60), 6: (1, 2, 3)}
TIME_LIMIT = 120   # seconds, race type 6 (RaceCanvas.getTimeLimit, its entry in timeLimits)


def events_bin():
    """RaceCanvas.loadLevelData: byte n; per event the fields in reading order."""
    out = bytes([EVENTS])
    for event in range(EVENTS):
        tier = min(event // 8, 2)
        final = 3 if event in (7, 15, 23) else 0
        threshold = 0 if event % 8 == 0 else (event % 8) * 2
        # the tutorial is a status-2 event: its own car (ww 0) and one nitro (getRemainingUses);
        # a career's status-2 events (eliminations) give the series' own car, 1 to 3
        status = 2 if event == EVENTS - 1 else SERIES_TYPES[event % 8]
        car = 0 if event == EVENTS - 1 else tier + 1
        out += bytes([tier, final, threshold, status])
        out += be('hhhB', event % 25, EVENT_NAME_TEXT + event, EVENT_NAME_TEXT + event, 0)  # track, names, flags
        out += be('iii', 1000 * (tier + 1), TIME_LIMIT if status == 6 else 0, 0)  # prize, time limit
        out += be('iii', *[t << 16 for t in TARGETS.get(status, (1, 2, 3))])
        out += be('iiBhBB', 0, 0, 0, car if status == 2 else 0, 0, 0)
    return out


def tracks_bin():
    """RaceCanvas.loadItems: byte n; n x {byte type, short id, byte flags, int}."""
    return race_data.tracks_bin()


def moregames():
    """ScreenBase (stand-in): byte count, then per entry a UTF image key and a UTF caption."""
    out = bytes([3])
    for key, caption in (('28182', 'Game 1'), ('24171', 'Game 2'), ('27282', 'Game 3')):
        out += be('H', len(key)) + key.encode() + be('H', len(caption)) + caption.encode()
    return padded(out, 60)


def main():
    os.makedirs(OUT, exist_ok=True)
    write('animdata.bin', animdata())
    write('image.bin', image_bin())
    write('color.bin', color_bin())
    write('cars.bin', cars_bin())
    write('tunershop.bin', tunershop_bin())
    write('events.bin', events_bin())
    write('tracks.bin', tracks_bin())
    write('objects.bin', b'\0')
    write('moregames', moregames())
    sizes = {'accept.amr': 630, 'cancel.amr': 86, 'scroll.amr': 102,
             'qemists.mid': 12367, 'rootbeer.mid': 18215, 'two_fingers.mid': 15050}
    for name, size in sizes.items():
        write(name, amr(size) if name.endswith('.amr') else midi(size))
    art = {'hud.png': (64, 64), 'upgrade_icons.png': (64, 16), 'mg_mnophn.png': (100, 60), 'mg_sims3_de.png': (100, 60),
           'mg_sims3_en.png': (100, 60), 'mg_sims3_es.png': (100, 60), 'mg_sims3_fr.png': (100, 60),
           'mg_tetris.png': (100, 60)}
    for resource, size in layout_data.IMAGES.items():
        art[RESOURCE_PATHS[resource]] = size
    for i, (name, (w, h)) in enumerate(sorted(art.items())):
        write(name, png(w, h, ((60 + 40 * i) & 255, (120 + 70 * i) & 255, (200 + 30 * i) & 255)))
    for car in ('bmw_e92_m3', 'lamborghini_gallardo', 'mitsubishi_lancer_evox', 'pagani_zonda'):
        write('car_%s_select.png' % car, png(120, 60, (180, 180, 190)))
    race_data.write_all(write, png, RESOURCE_PATHS, SIZES)
    text_data.write_all(OUT)
    layout_data.write_all(OUT)


if __name__ == '__main__':
    main()
