"""Text and font data for lanleto.CharCodec: /hdr, the five fonts (.rff + flat PNG) and one
strings file per language. Called from make_data.py as text_data.write_all(outdir).

All numbers are big-endian. Formats (read by CharCodec.java):

hdr (padded with zeros to 241 bytes):
    u8 languageCount
    per language, three strings, each u8 byteLength + ISO-8859-1 bytes:
        text 0 (the language's name), text 1 (its word for "Language"), strings file name

strings file (text_XX.bin, under /nfs/):
    u16 count
    per id: u8 encoding (1 = 8-bit ISO-8859-1, 0 = 16-bit big-endian), u16 length in chars,
            u32 byte offset of the chars from the start of the file
    then the chars

.rff (padded with zeros to its ResourceTable size):
    u8 linePitch, u8 glyphHeight, u8 gap (pixels after each glyph),
    u8 blankWidth (advance of a space or of any code without a glyph), u8 glyphCount
    per glyph: u8 code (ISO-8859-1), u16 x, u8 y, u8 w, u8 h  (rectangle in the font PNG;
    drawn with its bottom on the line's glyphHeight)

Font PNGs are one flat colour (placeholder art): glyphs draw as solid blocks.

Placeholders inside strings: PackedString.substitute (texts 27, 137, 139, 228, 229, 40) and
WrappedText.formatTemplate (texts 29, 135, 162, 166-168, 208, 203, 204, 246) both take a
backslash and a digit: "\\0" in Python source is the two characters backslash, zero.
"|" in a long text is a paragraph mark (an empty line, dropped at a page top).
"""

import os
import struct
import zlib

HDR_SIZE = 241

# (file, resource size, pitch, height, gap, blank width, characters, RGB colour)
_ASCII = ''.join(chr(c) for c in range(33, 127))
FONTS = [
    ('0font_numbers', 156, 14, 12, 1, 4, '0123456789-:.%/,+*^_{|}$', (255, 255, 255)),
    ('0font_tacho', 132, 12, 10, 1, 3, '0123456789-:.,/%+', (255, 160, 0)),
    ('0font_shift', 960, 15, 12, 1, 4, _ASCII + ''.join(chr(c) for c in range(0xC0, 0x100)),
     (255, 255, 255)),
    ('0font_shift_large', 1512, 20, 16, 2, 6, _ASCII + ''.join(chr(c) for c in range(0xA1, 0x100)),
     (255, 220, 0)),
    ('0font_shift_small2', 1596, 11, 9, 1, 3, _ASCII + ''.join(chr(c) for c in range(0xA1, 0x100)),
     (255, 255, 255)),
]

# (text 0 = name, text 1 = word for "Language", strings file)
LANGUAGES = [
    ('English', 'Language', 'text_en.bin'),
    ('Fran\u00e7ais', 'Langue', 'text_fr.bin'),
    ('Deutsch', 'Sprache', 'text_de.bin'),
    ('Italiano', 'Lingua', 'text_it.bin'),
    ('Espa\u00f1ol', 'Idioma', 'text_es.bin'),
]

ABOUT = ('Lanleto|Version \\0|A racing game for Java ME phones.|'
         'Press 5 or Fire to select, 2 and 8 to move, and the soft keys to go back.|'
         'Credits|Game design, code and tracks: the Lanleto team.|'
         'Placeholder art: one flat colour per picture, so every letter is drawn as a block.|'
         'Music and sounds: placeholders of the smallest size.|'
         'Thanks to everyone who tried the game on a real phone and told us what to change.|'
         'Settings and progress are kept on the phone and survive a restart.')
HELP = ('Race through the career to earn money and rating.|'
        'The car accelerates by itself: steer with left and right, brake with down, fire the nitro with up; the right soft key pauses.|'
        'Career: three series of eight events. Stars won in events open the next events; win '
        'the last event of a series to open the next series. A series rating rises at 24, 32 '
        'and 40 stars.|'
        'Garage: choose the car you drive. At the car dealer you buy a car with your money, or '
        'trade in your only car, and sell a car for half of its price and upgrades.|'
        'Tuner shop: buy upgrades in the tuner shop to improve engine, gearbox, tyres and nitro, '
        'four levels each.|'
        'Quick race: pick any car and race one of the open events.|'
        'Options: music, vibration and language are kept for the next start. Reset progress '
        'starts again from nothing.|'
        'Win races to unlock the next series.')

# One string per text id that the code uses. Ids 0 and 1 are taken from /hdr at run time.
# RaceCanvas / GameplayScreen / WrappedText (the running front end) come first; ids used only
# by the race pieces (RaceScene*, set A) fill ids that the front end does not use.
TEXTS = {
    # menu vocabulary, free for layouts and menus (not referenced by code)
    2: 'Career', 3: 'Quick Race', 4: 'Garage', 5: 'Tuner Shop', 7: 'Options',
    8: 'Help', 9: 'About', 10: 'Exit', 11: 'Sound', 12: 'Vibration', 13: 'Back',
    14: 'Select', 15: 'Continue', 16: 'Yes', 17: 'No', 18: 'Loading...', 19: 'Paused',
    20: 'Resume', 21: 'Quit race', 22: 'Enable sound?',
    6: '-',                 # RaceScene.8:243 no rank
    23: ':',                # RaceCanvas.appendTime minutes/seconds separator
    24: ',',                # RaceCanvas.appendNumber thousands separator
    25: '.',                # RaceCanvas.appendTime decimal point
    27: '$\\0',             # RaceCanvas.appendSigned money (substitute)
    28: '--',               # RaceCanvas.appendTimeOrDash no time; GameplayScreen:640 maxed out
    29: '\\0/\\1',          # WrappedText.formatPageInfo page x/y (formatTemplate)
    31: 'Off', 32: 'On',    # RaceCanvas.getPanelLabel music / vibration
    40: ABOUT,              # WrappedText.drawLines 40 (+ version, substitute)
    41: '-',                # RaceCanvas.appendValue unknown status
    43: HELP,               # GameplayScreen:795 paged help
    47: 'Sprint', 48: 'Race', 52: 'Drift',   # RaceScene.8 race mode names
    53: 'Price',            # RaceCanvas.getLabelFor 34
    69: 'Power', 70: 'Engine', 71: 'Drivetrain', 72: 'Weight', 73: 'Top speed',
    74: 'Handling', 75: 'Acceleration', 76: 'Nitrous', 77: 'Braking',  # getLabelFor
    78: 'Upgrades',         # BoardScreen:779
    101: 'Top speed',       # BoardScreen:583
    106: 'Finish the laps in the best time.',  # race type 4's message (also getPanelLabel 73, mode 2)
    # one-time hints on first entry (GameplayScreen.activateSlot slots 4-7): career hub 22,
    # garage 23, quick race 35, car dealer 40
    108: 'Race events earn money and stars. Stars open new events and series.',
    109: 'Choose the car you drive, buy and sell cars, and upgrade them in the tuner shop.',
    111: 'Pick any car and race one of the open events.',
    110: 'Buy a new car, or sell one of yours for half its value with its upgrades.',
    118: 'Level ',          # BoardScreen:639,705,757
    130: 'Street Series', 131: 'Pro Series', 132: 'Elite Series',  # seriesNameId groups, bannerFor
    133: 'Locked',          # GameplayScreen.bannerFor fallback
    134: 'Locked',          # GameplayScreen.buildLabel bonus not active
    135: '\\0 points to go',          # GameplayScreen.buildLabel 7 (formatTemplate)
    136: 'Bonus active',              # GameplayScreen.buildLabel 7
    137: '\\0 tier in \\1 levels',    # GameplayScreen.buildLabel 7 (substitute tier, amount)
    138: 'All tiers complete',        # GameplayScreen.buildLabel 7
    139: '\\0 rating in \\1',         # RaceCanvas.buildRatingLabel (substitute rating, group)
    140: 'All ratings complete',      # RaceCanvas.buildRatingLabel status 4
    141: 'Bronze', 142: 'Silver', 143: 'Gold',  # ratings / tiers
    144: 'New upgrades in the tuner shop!',     # RaceCanvas.nextMessage
    # one-time hints on the event lists of the three series (activateSlot slots 0-2)
    146: 'Win the last event of the Street Series to open the Pro Series.',
    147: 'Win the last event of the Pro Series to open the Elite Series.',
    148: 'The Elite Series: win it all to become a legend.',
    152: 'Best time', 153: 'Best', 154: 'Best score', 155: 'Best lap',  # getPanelLabel 73
    159: '1st place', 160: '2nd place', 161: '3rd place',  # RaceCanvas.appendValue status 0/1/6
    162: '\\0 points',                # RaceCanvas.appendValue status 8 (formatTemplate)
    163: 'Gold', 164: 'Silver', 165: 'Bronze',   # RaceCanvas.appendValue status 3/4/5
    166: '\\0 hp', 167: '\\0 kg', 168: '\\0 km/h',  # RaceCanvas.appendMeter (formatTemplate)
    # RaceScene.getLabelText: the results' captions (140-146, 159), the HUD line (103), the place
    # (86), the medal (148, getRank 1 bronze .. 3 gold) and type 1's last lap message (191)
    119: 'Bronze', 120: 'Silver', 121: 'Gold',
    177: 'Best lap', 179: '1st', 180: '2nd', 181: '3rd',
    183: 'Stages', 184: 'Your rating is too low for the next events.', 185: 'Score',
    186: 'Prize', 187: 'Reward', 188: 'Average speed', 189: 'Speed total',
    191: 'Final lap!', 192: 'Event failed', 193: 'Event complete', 194: 'Medal', 195: 'Time',
    196: 'Record', 327: 'Total',     # race type 3's HUD line: the track's best total, this race's
    # RaceCanvas.computeRatingIndex + 150: the player's rating names
    340: 'Speed King', 341: 'Newcomer', 342: 'Drift King', 343: 'Racer', 344: 'Cruiser',
    345: 'Stylist', 346: 'Wrecker', 347: 'Brawler', 348: 'Show-off', 349: 'Legend',
    203: 'Lap \\0/\\1', 204: 'Pos \\0/\\1',  # RaceScene.5 (formatTemplate)
    # RaceScene.getHintTextId: the tutorial's steps (phases 1-2, 3-4, 5-6, 7-8, 11-12; the phase
    # script waits for speed, then slowing down, LEFT/RIGHT, three cars placed ahead, the nitro,
    # then 15-16: the lead car placed ahead, closed in on)
    81: 'Your car speeds up by itself. Get up to speed.', 82: 'Press DOWN to brake.',
    83: 'Press LEFT or RIGHT to steer.', 84: 'Cars ahead on the left: steer past them.',
    86: 'Press UP to fire the nitro.', 88: 'A car ahead: catch it.',
    # RaceScene.getHintTextId: the race type's message before its first race (node 48)
    103: 'Finish ahead of the other cars.', 104: 'Finish ahead of the other cars. Each lap is called.',
    105: 'Catch your rival and stay on its bumper until the gauge is full.',
    107: 'Drive on until the clock runs out.',
    325: 'Each lap the last car is out. Stay in to the end.',
    326: 'Pass each speed trap as fast as you can: the speeds add up to your total.',
    205: '', 207: '\\0',              # RaceScene.8
    208: '\\0 m',                     # RaceCanvas.appendValue status 2 (formatTemplate)
    214: 'Tutorial',                  # RaceScene.getLabelText 108: the tutorial's message title
    217: 'Gearbox',                   # RaceCanvas.getLabelFor 28/33
    220: 'km/h', 221: 'mph',          # BoardScreen / RaceScene speed units
    223: 'Grip', 224: 'Drift', 225: 'Speed', 226: 'Circuit',  # RaceCanvas.getPanelLabel 70
    # (226 also ends race type 0's HUD line, RaceScene.getLabelText 103)
    227: 'New items available!',      # RaceCanvas.nextMessage
    228: 'New: \\0',                  # RaceCanvas.nextMessage (substitute group name)
    229: 'New rating: \\0',           # RaceCanvas.nextMessage (substitute rating name)
    230: 'BMW M3 E92', 231: 'Lamborghini Gallardo', 232: 'Mitsubishi Lancer Evo X',
    233: 'Pagani Zonda',              # car names: make_data.py cars.bin (CAR_NAME_TEXT + car)
    # event names (make_data.py events.bin, EVENT_NAME_TEXT + event): three series of eight,
    # then the tutorial
    300: 'Harbour Sprint', 301: 'Old Town Circuit', 302: 'Dockside Drift', 303: 'Canal Run',
    304: 'Market Dash', 305: 'Bridge Race', 306: 'Night Cruise', 307: 'Street Final',
    308: 'Hill Climb', 309: 'Coast Circuit', 310: 'Quarry Drift', 311: 'Tunnel Run',
    312: 'Airport Dash', 313: 'Forest Race', 314: 'Valley Sprint', 315: 'Pro Final',
    316: 'Desert Sprint', 317: 'Canyon Circuit', 318: 'Salt Flat Drift', 319: 'Mountain Run',
    320: 'Skyline Dash', 321: 'Grand Race', 322: 'Midnight Sprint', 323: 'Elite Final',
    324: 'Tutorial',
    242: 'Go!',                       # RaceScene.java:408 start message
    246: '\\0 cars left',             # RaceScene.4:285 (formatTemplate)
}


def _png(width, height, rgb):
    """A flat single-colour 8-bit RGB PNG."""
    def chunk(kind, data):
        body = kind + data
        return struct.pack('>I', len(data)) + body + struct.pack('>I', zlib.crc32(body) & 0xFFFFFFFF)
    row = b'\x00' + bytes(rgb) * width
    ihdr = struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr)
            + chunk(b'IDAT', zlib.compress(row * height, 9)) + chunk(b'IEND', b''))


def _glyph_size(c, height):
    """Placeholder glyph shape: narrow or wide by character, lowercase shorter."""
    if c in 'il1.,:;!\'|`':
        w = max(2, height // 4)
    elif c in 'mwMW@%':
        w = height * 3 // 4 + 1
    else:
        w = height // 2 + 1
    if c in '.,_-':
        h = max(2, height // 5)
    elif c.islower():
        h = height * 3 // 4
    else:
        h = height
    return w, h


def font_files(size, pitch, height, gap, blank, chars, rgb):
    """The .rff bytes and PNG bytes of one font; glyphs sit on a grid of 16 columns."""
    sizes = [_glyph_size(c, height) for c in chars]
    cell = max(w for w, _ in sizes)
    rows = (len(chars) + 15) // 16
    rff = struct.pack('>BBBBB', pitch, height, gap, blank, len(chars))
    for i, (c, (w, h)) in enumerate(zip(chars, sizes)):
        x, y = (i % 16) * cell, (i // 16) * height
        rff += struct.pack('>BHBBB', ord(c), x, y, w, h)
    assert len(rff) <= size and rows * height < 256
    return rff + bytes(size - len(rff)), _png(16 * cell, rows * height, rgb)


def _latin1(s):
    return s.encode('iso-8859-1')


def header_file():
    out = bytes([len(LANGUAGES)])
    for fields in LANGUAGES:
        for s in fields:
            b = _latin1(s)
            out += bytes([len(b)]) + b
    assert len(out) <= HDR_SIZE
    return out + bytes(HDR_SIZE - len(out))


def all_texts():
    """TEXTS plus the texts that layout_data.py defines for its layouts (ids 250 and up)."""
    texts = dict(TEXTS)
    try:
        import layout_data
        for i, s in layout_data.TEXTS.items():
            assert texts.get(i, s) == s, 'text id %d defined twice' % i
            texts[i] = s
    except ImportError:
        pass
    return texts


def strings_file(name, word):
    texts = all_texts()
    texts[0], texts[1] = name, word
    count = max(texts) + 1
    table, blob = b'', b''
    base = 2 + 7 * count
    for i in range(count):
        s = texts.get(i, '')
        try:
            data, enc = _latin1(s), 1
        except UnicodeEncodeError:
            data, enc = s.encode('utf-16-be'), 0
        table += struct.pack('>BHI', enc, len(s), base + len(blob))
        blob += data
    return struct.pack('>H', count) + table + blob


def write_all(outdir):
    os.makedirs(outdir, exist_ok=True)

    def write(name, data):
        with open(os.path.join(outdir, name), 'wb') as f:
            f.write(data)

    write('hdr', header_file())
    for name, size, pitch, height, gap, blank, chars, rgb in FONTS:
        rff, png = font_files(size, pitch, height, gap, blank, chars, rgb)
        write(name + '.rff', rff)
        write(name + '.png', png)
    for name, word, filename in LANGUAGES:
        write(filename, strings_file(name, word))


if __name__ == '__main__':
    import sys
    write_all(sys.argv[1] if len(sys.argv) > 1 else 'src/main/resources/nfs')
