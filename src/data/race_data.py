"""The race's data (RaceScene, Car, FrameRenderer), written by make_data.py.

Track files (ResourceTable 50-55, 57-69, 81-86), read by RaceScene's loader (setState, node 36,
step 2), big-endian:
    byte segmentCount
    per segment: int x, int z (16.16), short angle (whole radians: rotate(-(angle << 16))),
                 byte flags (bit 0 mirrored piece), short piece type (ResourceIds.typeMap),
                 int height, short scenery bits
    short objectCount; per object: int x, int z, short type (18 start, 19 finish, 21 checkpoint)
Every track here is the same circuit of four pieces (the quarters of an oval), each piece drawn
in place, so no segment is turned.

splines.bin (RT 118, RaceCanvas.loadSplines; the race's objectBounds/objectPoints by piece type):
    byte typeCount; per type: 4 ints bounds (minX, minZ, maxX, maxZ), byte pointCount,
                              points {int x, int y, int z, byte curve (-3..3)}
trackimage.bin (RT 119, RaceScene.loadShortTables): byte 4, then 4 x 64 shorts: row width,
    its half (x offset), the odd-stripe width and its half, for the 64 road rows of
    track_packed.png (two rows per image row, the odd stripe's row at x = width[63 - row]).
animdata.bin holds 271 parts for FrameRenderer (its first 156 are SceneData's scenes) and
image.bin 304 regions (the first 234 SceneData's frames); the race's parts are flat blocks.
"""
import struct
import zlib

ONE = 1 << 16
# tracks.bin items in order: (environment, track file id). Environments are RaceScene's
# collectAssetFlags cases: 0 desert (skyline_dubai), 1 chicago, 2 london, 3 country (italy).
TRACKS = ([(1, 50 + i) for i in range(6)] + [(3, 57 + i) for i in range(6)]
          + [(0, 63 + i) for i in range(6)] + [(2, 81 + i) for i in range(6)] + [(0, 69)])
CIRCUIT = 1
LAPS = 2           # a circuit race's laps

PARTS = 271
CAR_FAR = 164      # the first car's distance part (cars.bin's first unused short)
REGIONS = 304


def be(fmt, *values):
    return struct.pack('>' + fmt, *values)


# ---- pieces and tracks -------------------------------------------------------------------

STRAIGHT = 40      # half of the oval's straight side, in units
RADIUS = 16        # the bends' radius
STEP = 4           # distance between points (consecutive points must be < 181 units apart)


def quarter(k):
    """Piece k of the oval (k = 0..3, counter-clockwise from the bottom right): half a straight,
    then a quarter bend. Points are (x, z, curve) in units; the oval's centre is the origin."""
    import math
    pts = []
    # each quarter: a straight along one side, then a bend into the next side
    n = STRAIGHT // STEP
    for i in range(n):
        pts.append((STRAIGHT * i / n, 0.0, 0))
    bend = int(math.pi / 2 * RADIUS / STEP)
    for i in range(bend):
        a = math.pi / 2 * i / bend
        pts.append((STRAIGHT + RADIUS * math.sin(a), RADIUS * (1 - math.cos(a)), 2))
    # place: straight along +x at z = -RADIUS ... rotated by k quarter turns about the centre
    out = []
    for x, z, c in pts:
        z -= RADIUS
        for _ in range(k):
            x, z = -z, x
        out.append((x, z, c))
    return out


def splines_bin():
    out = bytes([4])
    for k in range(4):
        pts = quarter(k)
        xs = [p[0] for p in pts]
        zs = [p[1] for p in pts]
        out += be('iiii', int(min(xs) * ONE), int(min(zs) * ONE), int(max(xs) * ONE), int(max(zs) * ONE))
        out += bytes([len(pts)])
        for x, z, c in pts:
            out += be('iiib', int(x * ONE), 0, int(z * ONE), c)
    return out


# the tracks of the speed-trap events (race type 3: events 3, 7, 11, 15, 19, 23) and their two
# checkpoints (type 21), in the middle of the oval's straights
SPEED_TRAP_TRACKS = [TRACKS[event][1] for event in (3, 7, 11, 15, 19, 23)]
CHECKPOINTS = ((20, -RADIUS), (-20, RADIUS))


def track(file_id):
    out = bytes([4])
    for k in range(4):
        out += be('iihbhih', 0, 0, 0, 0, k, 0, 0)
    objects = CHECKPOINTS if file_id in SPEED_TRAP_TRACKS else ()
    return out + be('h', len(objects)) + b''.join(be('iih', x * ONE, z * ONE, 21) for x, z in objects)


def tracks_bin():
    """RaceCanvas.loadTracks: byte n; n x {byte environment, short track file id, byte flags
    (1 circuit, 2 point to point, 4 reversed, 8 mirrored), int laps (RaceScene: a point-to-point
    race has one)}."""
    return bytes([len(TRACKS)]) + b''.join(be('bhbi', env, fid, CIRCUIT, LAPS) for env, fid in TRACKS)


def trackimage_bin():
    widths = [20 + 4 * row for row in range(64)]
    out = bytes([4])
    for table in (widths, [w // 2 for w in widths], widths, [w // 2 for w in widths]):
        out += be('64h', *table)
    return out


TRACK_PACKED = (20 + 20 + 4 * 63, 32)


# ---- parts -------------------------------------------------------------------------------

def part(pieces):
    """pieces: [(duration, [(op, payload)])]; the same layout as SceneData's scenes."""
    out = bytes([len(pieces)])
    for value, ops in pieces:
        out += be('hB', value, len(ops))
        for op, payload in ops:
            out += bytes([op]) + payload
    return out


def block(colour, w, h):
    return [(10, bytes([colour])), (4, be('hhhh', -w // 2, -h, w, h))]


def race_parts(parts):
    """Fills the parts the race draws with flat blocks, and gives every other part above the
    front end's scenes one empty piece, so that any frame 0 exists."""
    for i in range(156, PARTS):
        parts[i] = part([(100, [])])
    # (134-141 and 146: the player car's light and brake overlays, 144, 149 and 151 its nitro's,
    # RaceScene's frame tables; the nitro's others are front-end scenes or parts above 155)
    for i in (90, 91, 142, 143, 24, 36, 37, 68, 89, 134, 135, 136, 137, 138, 139, 140, 141, 146,
              144, 149, 151):
        parts[i] = part([(100, [])] * 4)
    # car tables (cars.bin frames): 9 steering frames of a car block
    for car in range(4):
        parts[160 + car] = part([(100, block(30 + car, 28, 14))] * 9)
    # the cars seen from behind at a distance (RaceCanvas.getCarSprite, part CAR_FAR + car): one
    # frame per distance band (RaceScene.distanceBand, 0 nearest .. 7 farthest)
    for car in range(4):
        parts[CAR_FAR + car] = part([(100, block(30 + car, 28 - 3 * band, 14 - band - band // 2))
                                     for band in range(8)])
    # start lights: three pieces a quarter second each
    parts[226] = part([(250, block(241, 40, 12)), (250, block(242, 40, 12)), (250, block(243, 40, 12))])
    for i in range(229, 247):        # roadside props
        parts[i] = part([(100, block(244, 6, 16))])
    for i in (251, 256, 257, 265, 266, 268, 258, 259, 254, 255):   # HUD
        parts[i] = part([(100, [(10, bytes([240])), (3, be('hhhh', 0, 0, 28, 14))])] * 10)
    # the rival's gauge (drawSprite 31): frames 0-3 the negative side, 4-11 the positive, a bar
    # growing from the middle; part 259 its rim, lit in frame 1
    parts[258] = part([(100, [(10, bytes([235 if f > 3 else 239])),
                              (4, be('hhhh', min(0, 8 * (f - 4)), 0, max(8, abs(8 * (f - 3))), 8))])
                       for f in range(12)])
    parts[259] = part([(100, [(10, bytes([240])), (3, be('hhhh', -32, -1, 96, 10))]),
                       (100, [(10, bytes([232])), (3, be('hhhh', -32, -1, 96, 10))])])
    # the nitro-ready icon (RaceScene.drawSprite 8): an outline, filled when ready (frame 1)
    parts[257] = part([(100, [(10, bytes([240])), (op, be('hhhh', 0, 0, 14, 8))]) for op in (3, 4)])
    return parts


def regions():
    return b''.join(bytes([0]) + be('hhhh', 0, 0, 1, 1) for _ in range(REGIONS - 234))


# ---- images ------------------------------------------------------------------------------

def indexed_png(width, height, rgb, size):
    """8-bit indexed PNG, one IDAT of a stored deflate block (SceneData's resampler reads car
    bases so), padded by a tEXt chunk before IEND to `size` bytes."""
    def chunk(kind, body):
        return be('I', len(body)) + kind + body + be('I', zlib.crc32(kind + body) & 0xffffffff)
    raw = (b'\0' + b'\0' * width) * height
    stored = b'\x78\x01' + b'\x01' + struct.pack('<HH', len(raw), len(raw) ^ 0xffff) + raw \
        + be('I', zlib.adler32(raw) & 0xffffffff)
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(rgb)) + chunk(b'IDAT', stored))
    pad = size - len(data) - 12 - 12
    if pad > 0:
        data += chunk(b'tEXt', b'pad\0' + b' ' * max(pad - 4, 0))
    return data + chunk(b'IEND', b'')


def images(paths):
    """name -> (w, h) of the race's flat placeholders (loadAssets' flagTable entries)."""
    art = {'track_packed.png': TRACK_PACKED}
    for sky in ('chicago', 'dubai', 'italy', 'london'):
        art['skyline_%s.png' % sky] = (240, 64)
    for rid in (3, 16, 70, 75, 77, 94, 112, 113, 124):
        art[paths[rid]] = (32, 32)
    for base in (13, 25, 36, 47, 14, 26, 37, 48):      # car angles and flip sheets
        art[paths[base]] = (64, 32)
    return art


def write_all(write, png, paths, sizes):
    write('splines.bin', splines_bin())
    write('trackimage.bin', trackimage_bin())
    for env, fid in TRACKS:
        write(paths[fid], track(fid))
    for i, (name, (w, h)) in enumerate(sorted(images(paths).items())):
        colour = (90, 90, 96) if name == 'track_packed.png' else ((70 + 50 * i) & 255, (140 + 30 * i) & 255, (90 + 70 * i) & 255)
        write(name, png(w, h, colour))
    for base in (5, 17, 28, 39):
        write(paths[base], indexed_png(48, 24, (200, 40 + 50 * (base % 4), 40), sizes[base]))
