#!/usr/bin/env python3
"""Writes the game's binary data files into src/main/resources/.

Run from anywhere: python3 tools/make_data.py
Standard library only. The listings below are the source of every byte written:

  /data.bin        BE int32 byte length, then the int table (BE int32 each)
  /<slot>.dat      BE int32 payload length, then the payload (blocks inside are LE
                   unless noted)
  /<png id>.png    the image sheets the frames clip (placeholders)
  /<name>.png      textures loaded by name (car and effect textures)
  /2f2f*.nrf       cutscenes: 16-bit LE words

The text files (text_*.txt) and the .m3g files are kept by hand, not written here.

Table words (hi = bits 31..16, lo = bits 15..0, both signed shorts):
  frame F (4 words)      [F] dx<<16|dy   [F+1] w<<16|h   [F+2] IE<<16|srcX   [F+3] srcY<<16
  image entry IE (2)     [IE] slot<<16|refcount(0)       [IE+1] 0<<16|png id
  block record D (2)     [D] byte offset in the file     [D+1] size<<16|FE
  file entry FE (1)      [FE] slot<<16|refcount(0)       (slot n is /n.dat)
  font record 785 (2)    [785] lo = line height - 2      [786] lo = node list H
  node list H            packed shorts: count, node0, node1, ...
  node N (2)             [N] R<<16|G   [N+1] B<<16|F (F: a frame whose IE holds the glyph sheet)
"""
import math
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')

# ---------------------------------------------------------------------------------------------
# Small raster and PNG writer
# ---------------------------------------------------------------------------------------------


class Canvas:
    def __init__(self, w, h, rgba=(0, 0, 0, 0)):
        self.w, self.h = w, h
        self.pix = bytearray(bytes(rgba) * (w * h))

    def fill(self, x, y, w, h, rgba):
        for yy in range(max(0, y), min(self.h, y + h)):
            for xx in range(max(0, x), min(self.w, x + w)):
                i = (yy * self.w + xx) * 4
                self.pix[i:i + 4] = bytes(rgba)

    def box(self, x, y, w, h, rgba):
        self.fill(x, y, w, 1, rgba)
        self.fill(x, y + h - 1, w, 1, rgba)
        self.fill(x, y, 1, h, rgba)
        self.fill(x + w - 1, y, 1, h, rgba)

    def text(self, x, y, s, rgba, scale=1):
        for ch in s:
            draw_glyph(self, x, y, ch, rgba, scale)
            x += 4 * scale

    def png(self):
        raw = b''.join(b'\0' + bytes(self.pix[r * self.w * 4:(r + 1) * self.w * 4]) for r in range(self.h))

        def chunk(kind, data):
            return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# 3x5 pixel letter shapes ('#' set), used for the glyph sheet, the HUD digits and image labels.
# Lower case and accented letters use the base capital.
SHAPES = {
    'A': '.#. #.# ### #.# #.#', 'B': '##. #.# ##. #.# ##.', 'C': '.## #.. #.. #.. .##', 'D': '##. #.# #.# #.# ##.',
    'E': '### #.. ##. #.. ###', 'F': '### #.. ##. #.. #..', 'G': '.## #.. #.# #.# .##', 'H': '#.# #.# ### #.# #.#',
    'I': '### .#. .#. .#. ###', 'J': '..# ..# ..# #.# .#.', 'K': '#.# #.# ##. #.# #.#', 'L': '#.. #.. #.. #.. ###',
    'M': '#.# ### ### #.# #.#', 'N': '##. #.# #.# #.# #.#', 'O': '.#. #.# #.# #.# .#.', 'P': '##. #.# ##. #.. #..',
    'Q': '.#. #.# #.# ##. .##', 'R': '##. #.# ##. #.# #.#', 'S': '.## #.. .#. ..# ##.', 'T': '### .#. .#. .#. .#.',
    'U': '#.# #.# #.# #.# ###', 'V': '#.# #.# #.# #.# .#.', 'W': '#.# #.# ### ### #.#', 'X': '#.# #.# .#. #.# #.#',
    'Y': '#.# #.# .#. .#. .#.', 'Z': '### ..# .#. #.. ###',
    '0': '### #.# #.# #.# ###', '1': '.#. ##. .#. .#. ###', '2': '##. ..# .#. #.. ###', '3': '##. ..# .#. ..# ##.',
    '4': '#.# #.# ### ..# ..#', '5': '### #.. ##. ..# ##.', '6': '.## #.. ### #.# ###', '7': '### ..# .#. .#. .#.',
    '8': '### #.# ### #.# ###', '9': '### #.# ### ..# ##.',
    '!': '.#. .#. .#. ... .#.', '"': '#.# #.# ... ... ...', "'": '.#. .#. ... ... ...', '(': '..# .#. .#. .#. ..#',
    ')': '#.. .#. .#. .#. #..', '+': '... .#. ### .#. ...', ',': '... ... ... .#. #..', '-': '... ... ### ... ...',
    '.': '... ... ... ... .#.', '/': '..# ..# .#. #.. #..', ':': '... .#. ... .#. ...', ';': '... .#. ... .#. #..',
    '?': '##. ..# .#. ... .#.', '_': '... ... ... ... ###', '%': '#.# ..# .#. #.. #.#', '#': '#.# ### #.# ### #.#',
    '$': '.## ##. .#. .## ##.', '@': '.#. #.# ### #.. .##', '&': '.#. #.# .#. #.# .##', '\\': '#.. #.. .#. ..# ..#',
    '\u00ab': '..# .#. #.. .#. ..#', '\u00bb': '#.. .#. ..# .#. #..', '\u00b0': '### #.# ### ... ...',
    '\u00bf': '.#. ... .#. #.. .##', '\u00a1': '.#. ... .#. .#. .#.', '\u2019': '.#. .#. ... ... ...',
    '\u201e': '... ... ... #.# #.#', '\u201d': '#.# #.# ... ... ...', '\u00df': '##. #.# ##. #.# ##.',
    '\u00a3': '.## #.. ### #.. ###', '\u20ac': '.## ### #.. ### .##', '\u00a9': '### #.# #.# #.# ###',
    '\u00ae': '##. #.# ##. #.# #.#',
}
for _k, _v in SHAPES.items():
    assert [len(r) for r in _v.split()] == [3] * 5, _k
    SHAPES[_k] = _v.replace(' ', '')


def shape_of(ch):
    import unicodedata
    if ch in SHAPES:
        return SHAPES[ch]
    base = unicodedata.normalize('NFD', ch)[:1].upper()
    return SHAPES.get(base)


def draw_glyph(canvas, x, y, ch, rgba, scale):
    if ch in ' \u00a0\u200b':
        return
    shape = shape_of(ch)
    if shape is None:  # no shape: a plain box
        canvas.box(x, y, 3 * scale, 5 * scale, rgba)
        return
    for i, c in enumerate(shape):
        if c == '#':
            canvas.fill(x + (i % 3) * scale, y + (i // 3) * scale, scale, scale, rgba)


# ---------------------------------------------------------------------------------------------
# The font: 143 glyphs, glyph g is the code point at index g of GameCanvas.charToGlyph's table.
# ---------------------------------------------------------------------------------------------
GLYPH_CHARS = [
    0xdf, 0xc2, 0xca, 0xce, 0xd4, 0xdb, 0xc1, 0xc9, 0xcd, 0xd3, 0xda, 0xc0, 0xc8, 0xcc, 0xd2, 0xd9,
    0xc4, 0xcb, 0xcf, 0xd6, 0xdc, 0xd1, 0xc7, 0xf4, 0xbf, 0xa1, 0xa9, 0xb0, 0xab, 0xbb, 0x201e, 0xae,
    0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28, 0x29, 0xa3, 0x2b, 0x2c, 0x2d, 0x2e, 0x2f,
    0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x3b, 0x20ac, 0x200b, 0x82, 0x3f,
    0x40] + list(range(0x41, 0x5b)) + [0xe2, 0x5c, 0xe7, 0xf1, 0x5f, 0x2019] + list(range(0x61, 0x7b)) + [
    0xea, 0xee, 0xfb, 0xe1, 0xe9, 0xed, 0xf3, 0xfa, 0xe0, 0xe8, 0xec, 0xf2, 0xf9, 0xe4, 0xeb, 0xef,
    0xf6, 0xfc, 0x201d, 0xa0]
assert len(GLYPH_CHARS) == 143
FONT_CELL_W, FONT_CELL_H, FONT_COLS = 8, 12, 16   # sheet cells; a glyph is 6x10 (3x5 doubled)
FONT_LINE = 12                                     # getRecordSize() = [785] lo + 2


def glyph_width(g):
    ch = chr(GLYPH_CHARS[g])
    return 0 if ch == '\u200b' else 5 if ch in ' \u00a0' else 7


def font_metrics():
    """Block 663: BE glyph count, 4 spare bytes, then per glyph 10 bytes:
    2 spare, BE y-offset, width (advance), height, BE srcX, BE srcY."""
    out = struct.pack('>H', 143) + b'\0' * 4
    for g in range(143):
        sx, sy = (g % FONT_COLS) * FONT_CELL_W, (g // FONT_COLS) * FONT_CELL_H
        out += struct.pack('>HhBBHH', 0, 0, glyph_width(g), 10, sx, sy)
    assert len(out) == 1436
    return out


def font_sheet(rgba):
    def paint():
        c = Canvas(FONT_COLS * FONT_CELL_W, 9 * FONT_CELL_H)
        for g in range(143):
            draw_glyph(c, (g % FONT_COLS) * FONT_CELL_W, (g // FONT_COLS) * FONT_CELL_H, chr(GLYPH_CHARS[g]), rgba, 2)
        return c
    return paint


# ---------------------------------------------------------------------------------------------
# Image sheets: (name, slot in images[42], png id, painter); one image entry (IE) per sheet
# Frames refer to a sheet by name.
# ---------------------------------------------------------------------------------------------
WHITE, RED, BLACK = (255, 255, 255, 255), (255, 0, 0, 255), (0, 0, 0, 255)


def plain(w, h, bg, label='', fg=WHITE):
    def paint():
        c = Canvas(w, h, bg)
        c.box(0, 0, w, h, fg)
        if label:
            c.text(max(2, (w - 8 * len(label)) // 2), max(2, (h - 10) // 2), label, fg, 2)
        return c
    return paint


def regions_painter(w, h, regions, bg=(0, 0, 0, 0)):
    """Sheet with outlined boxes, one per (x, y, w, h, rgba, label) region."""
    def paint():
        c = Canvas(w, h, bg)
        for (x, y, rw, rh, col, label) in regions:
            c.fill(x, y, rw, rh, col[:3] + (96,))
            c.box(x, y, rw, rh, col)
            if label:
                s = 2 if rh >= 14 and rw >= 8 * len(label) + 2 else 1
                c.text(x + max(1, (rw - 4 * s * len(label)) // 2), y + max(1, (rh - 5 * s) // 2), label, col, s)
        return c
    return paint


GREY, GREEN, BLUE, YELLOW, ORANGE, CYAN = (
    (160, 160, 160, 255), (64, 200, 64, 255), (64, 96, 255, 255), (255, 230, 0, 255), (255, 140, 0, 255), (0, 220, 220, 255))

# HUD sheet regions (frames 272..420)
HUD_REGIONS = {}
for d in range(10):                       # digit d is frame 360 - 4d
    HUD_REGIONS[360 - 4 * d] = (7 * d, 0, 7, 10, WHITE, None)
HUD_REGIONS.update({
    364: (72, 0, 8, 4, GREEN, ''),        # gear pip
    372: (0, 12, 24, 19, CYAN, ''), 316: (24, 12, 24, 19, CYAN, ''), 276: (48, 12, 24, 19, CYAN, ''),  # speed gauge icons
    304: (72, 12, 12, 11, YELLOW, ''), 292: (84, 12, 12, 11, YELLOW, ''), 284: (96, 12, 12, 11, YELLOW, ''),  # tachometer icons
    272: (0, 32, 44, 10, WHITE, ''),      # time readout label
    312: (44, 32, 40, 16, GREY, 'MENU'),  # soft key tag at the bottom left
    280: (84, 32, 16, 16, ORANGE, ''), 288: (100, 32, 16, 16, ORANGE, ''), 296: (116, 32, 16, 16, ORANGE, ''),
    300: (132, 32, 16, 16, ORANGE, ''), 308: (148, 32, 16, 16, ORANGE, ''), 320: (164, 32, 16, 16, ORANGE, ''),
    376: (180, 32, 16, 16, ORANGE, ''),   # loaded with the HUD, drawn by no visible code
    420: (0, 50, 11, 142, WHITE, ''),     # progress bar frame
    368: (12, 50, 176, 30, GREY, ''),     # HUD panel outline at the top of the screen
})


def hud_sheet():
    def paint():
        c = regions_painter(196, 192, [r for k, r in HUD_REGIONS.items() if r[5] is not None])()
        for d in range(10):
            c.text(7 * d, 0, str(d), WHITE, 2)
        return c
    return paint


# Race text sheet: countdown digits, "go", and the per-language race labels (all languages share
# one placeholder region per kind)
RACE_REGIONS = {
    'count1': (0, 0, 64, 64, YELLOW, '1'), 'count2': (64, 0, 64, 64, YELLOW, '2'), 'count3': (128, 0, 64, 64, YELLOW, '3'),
    'go': (0, 64, 160, 48, GREEN, 'GO'),
    'alert': (0, 112, 176, 24, RED, 'ALERT'),
    'finish': (0, 136, 124, 32, GREEN, 'FINISH'), 'busted': (124, 136, 124, 32, RED, 'BUSTED'),
    'timer': (0, 168, 84, 28, WHITE, 'TIME'), 'place': (84, 168, 30, 12, WHITE, 'POS'), 'lap': (114, 168, 30, 12, WHITE, 'LAP'),
}

HORIZON_COLOURS = {'m': (96, 128, 200), 'desert': (230, 190, 120), 'prairie': (150, 200, 120), 'swamp': (90, 130, 100),
                   'la': (120, 170, 230), 'sf': (150, 170, 190), 'br': (200, 140, 110)}


def horizon(name):
    def paint():
        r, g, b = HORIZON_COLOURS[name]
        c = Canvas(64, 128, (r, g, b, 255))
        c.fill(0, 96, 64, 32, (r // 2, g // 2, b // 2, 255))   # ground band below the skyline
        c.text(4, 4, name.upper(), WHITE, 1)
        return c
    return paint


def menu_sheet():
    box = regions_painter(96, 32, [
        (0, 0, 32, 32, RED, 'LOCK'),                                       # 502
        (32, 0, 8, 8, GREEN, ''), (40, 0, 8, 8, GREEN, ''), (48, 0, 8, 8, GREEN, ''), (56, 0, 8, 8, GREEN, ''),  # 506..518
        (64, 0, 12, 12, YELLOW, ''),                                       # 522
    ])

    def paint():
        c = box()
        for i in range(14):                                                # 526 right, 530 left arrow heads
            n = min(i, 13 - i) + 1
            c.fill(76, i, n, 1, WHITE)
            c.fill(85 + 9 - n, i, n, 1, WHITE)
        return c
    return paint


def portraits():
    cols = [GREEN, BLUE, RED, YELLOW, ORANGE, CYAN]
    return regions_painter(384, 64, [(64 * i, 0, 64, 64, cols[i], 'P%d' % (i + 1)) for i in range(6)])


SHEETS = [
    # name, slot, png id (/<id>.png), painter
    ('font_white', 0, 1, font_sheet(WHITE)),
    ('font_red', 1, 2, font_sheet(RED)),
    ('font_black', 2, 3, font_sheet(BLACK)),
    ('busy_icon', 3, 4, plain(16, 24, (40, 40, 40, 255), '', YELLOW)),
    ('title', 4, 5, plain(176, 220, (20, 30, 60, 255), 'TITLE')),
    ('logo1', 5, 6, plain(120, 60, (200, 60, 60, 255), 'LOGO 1')),
    ('logo2', 6, 7, plain(120, 60, (60, 120, 200, 255), 'LOGO 2')),
    ('lang_bar', 7, 8, plain(176, 24, (40, 40, 40, 255))),
    ('logo3', 8, 9, plain(120, 60, (60, 160, 60, 255), 'LOGO 3')),
    ('menu', 9, 10, menu_sheet()),
    ('map', 10, 11, plain(176, 220, (60, 90, 60, 255), 'MAP')),
    ('loading', 11, 12, plain(176, 220, (30, 30, 30, 255), 'LOADING')),
    ('horizon_m', 12, 13, horizon('m')),
    ('horizon_desert', 13, 14, horizon('desert')),
    ('horizon_prairie', 14, 15, horizon('prairie')),
    ('horizon_swamp', 15, 16, horizon('swamp')),
    ('horizon_la', 16, 17, horizon('la')),
    ('horizon_sf', 17, 18, horizon('sf')),
    ('horizon_br', 18, 19, horizon('br')),
    ('hud', 19, 20, hud_sheet()),
    ('race_text', 20, 21, regions_painter(248, 196, list(RACE_REGIONS.values()))),
    ('dialog_header', 21, 22, plain(176, 24, (70, 60, 52, 255), 'HEADER')),
    ('dialog_banner', 22, 23, plain(176, 64, (70, 60, 52, 255))),
    ('dialog_icon', 23, 24, plain(48, 32, (90, 90, 90, 255), 'OK')),
    ('portraits', 24, 25, portraits()),
    ('decals', 25, 26, regions_painter(32, 16, [(0, 0, 16, 16, YELLOW, ''), (16, 0, 16, 16, RED, '')])),
]

# ---------------------------------------------------------------------------------------------
# Frames: index -> (sheet, srcX, srcY, w, h, dx, dy)
# ---------------------------------------------------------------------------------------------
FRAMES = {}


def frame(index, sheet, region, dx=0, dy=0):
    x, y, w, h = region[:4]
    FRAMES[index] = (sheet, x, y, w, h, dx, dy)


# car decals on the 64x64 car texture (K.7 drawPart draws them at 0,0): left row 2..36, right 112..146;
# the +4 frame of each pair is the level-1 look
for base in (2, 12, 22, 32):
    frame(base, 'decals', (16, 0, 16, 16), 4, 24)
    frame(base + 4, 'decals', (0, 0, 16, 16), 4, 24)
for base in (112, 122, 132, 142):
    frame(base, 'decals', (16, 0, 16, 16), 44, 24)
    frame(base + 4, 'decals', (0, 0, 16, 16), 44, 24)
frame(52, 'dialog_header', (0, 0, 176, 24))        # story page header
frame(56, 'dialog_banner', (0, 0, 176, 64))        # story dialog banner ([57] gives width/height)
frame(82, 'dialog_icon', (0, 0, 48, 32))           # story choice icon
for i, f in enumerate((86, 90, 94, 98, 102, 106)):  # story portraits (106 takes the lower layout)
    frame(f, 'portraits', (64 * i, 0, 64, 64))
for f, r in HUD_REGIONS.items():
    frame(f, 'hud', r)
frame(502, 'menu', (0, 0, 32, 32))                 # lock ([503] centres it)
frame(506, 'menu', (40, 0, 8, 8), 62, 100)         # stage marks on the map, drawn at 0,0
frame(510, 'menu', (56, 0, 8, 8), 150, 134)
frame(514, 'menu', (32, 0, 8, 8), 22, 96)
frame(518, 'menu', (48, 0, 8, 8), 110, 118)
frame(522, 'menu', (64, 0, 12, 12))                # map marker
frame(526, 'menu', (76, 0, 9, 14))                 # right arrow
frame(530, 'menu', (85, 0, 9, 14))                 # left arrow
frame(536, 'loading', (0, 0, 176, 220))            # race loading screen
frame(542, 'map', (0, 0, 176, 220))                # chapter map
for f, env in ((548, 'm'), (554, 'desert'), (560, 'prairie'), (566, 'swamp'), (572, 'la'), (578, 'sf'), (584, 'br')):
    frame(f, 'horizon_' + env, (0, 0, 64, 128))    # horizon tile, drawn every 64 px
frame(590, 'title', (0, 0, 176, 220))              # title screen ("press any key")
frame(596, 'logo1', (0, 0, 120, 60))               # intro page 8
frame(600, 'logo2', (0, 0, 120, 60))               # intro page 2
frame(606, 'lang_bar', (0, 0, 176, 24))            # language page, bottom strip
frame(610, 'logo3', (0, 0, 120, 60))               # intro page 9
frame(616, 'busy_icon', (0, 0, 16, 24))            # loading/alert icon
frame(796, 'font_white', (0, 0, 0, 0))             # font node frames (only [F+2] is read)
frame(800, 'font_red', (0, 0, 0, 0))
frame(804, 'font_black', (0, 0, 0, 0))

# Per-language and countdown frames, for the arrays a later step sets in the GameCanvas
# constructor (see PROPOSED). Every language points at the same placeholder region.
LANGS = 5
PROPOSED = {}
f = 808
PROPOSED['countdownFrames'] = []
for digit in (1, 2, 3):          # [3*(digit-1) + phase], phase 0..2 within each second
    for phase in range(3):
        frame(f, 'race_text', RACE_REGIONS['count%d' % digit])
        PROPOSED['countdownFrames'].append(f)
        f += 4
PROPOSED['frameData2'] = []
for lang in range(LANGS):        # [language][phase]: the "go" frame
    row = []
    for phase in range(3):
        frame(f, 'race_text', RACE_REGIONS['go'])
        row.append(f)
        f += 4
    PROPOSED['frameData2'].append(row)
for name, region in (('spriteHeight', 'alert'), ('sideFrames', 'finish'), ('altFrames', 'busted'),
                     ('frameIndex', 'timer'), ('frameCount', 'place'), ('frameDelay', 'lap')):
    PROPOSED[name] = []
    for lang in range(LANGS):    # [language]
        frame(f, 'race_text', RACE_REGIONS[region])
        PROPOSED[name].append(f)
        f += 4
# GameCanvas.7 draws placeLabels/lapLabels, which nothing loads; the load and unload lists
# (GameCanvas.11/.8) name frameCount/frameDelay at the same spot, which nothing draws: one pair
PROPOSED['placeLabels'] = PROPOSED['frameCount']
PROPOSED['lapLabels'] = PROPOSED['frameDelay']
IE_BASE = f                      # image entries follow the frames, then the file entries
FE_BASE = IE_BASE + 2 * len(SHEETS)

# ---------------------------------------------------------------------------------------------
# Data blocks: index -> (file slot, payload). LE unless noted.
# ---------------------------------------------------------------------------------------------
BLOCKS = {}


def le16(*vals):
    return struct.pack('<%dh' % len(vals), *vals)


def smf(events, division=96):
    """Format-0 Standard MIDI File from (delta ticks, event bytes) pairs."""
    def vlq(n):
        out = [n & 0x7f]
        n >>= 7
        while n:
            out.insert(0, (n & 0x7f) | 0x80)
            n >>= 7
        return bytes(out)
    track = b''.join(vlq(d) + e for d, e in events) + b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, division) + b'MTrk' + struct.pack('>I', len(track)) + track


def tune(notes, length, program, channel=0):
    ev = [(0, b'\xff\x51\x03\x07\xa1\x20'), (0, bytes([0xc0 | channel, program]))]
    for n in notes:
        ev.append((0, bytes([0x90 | channel, n, 96])))
        ev.append((length, bytes([0x80 | channel, n, 0])))
    return smf(ev)


BLOCKS[639] = (1, tune([84, 91], 12, 80))                                  # one-shot effect
BLOCKS[642] = (1, tune([60, 64, 67, 64, 62, 65, 69, 65, 60, 64, 67, 72, 67, 64, 60, 55], 48, 0))  # looping music


def car_block(half_w, half_l):
    """18 tagged entries (K.7 loadModel); values /1024, file order x, forward, up.
    0-3 tag 1 wheels (radius, x, y, z); 4-7 tag 2 lights (w, x, y, z); 8 tag 3 axis;
    9-10 tag 4 exhaust points; 11-17 tag 5 speed-effect points."""
    out = b''
    for sx, sy in ((-1, 1), (1, 1), (-1, -1), (1, -1)):
        out += le16(1, 330, sx * half_w, sy * half_l, 330)
    for x, y, z in ((-400, -half_l, 700), (400, -half_l, 700), (-500, half_l, 450), (500, half_l, 450)):
        out += le16(2, 1024, x, y, z)
    out += le16(3, 0, 0, 1024)
    for x in (-300, 300):
        out += le16(4, x, -half_l - 100, 300)
    for i in range(7):
        out += le16(5, (i - 3) * 300, -half_l - 200 - 100 * i, 200 + 60 * i)
    return out


BLOCKS[645] = (2, car_block(800, 1400))    # tuner (models 0, 5)
BLOCKS[647] = (2, car_block(950, 1700))    # police SUV (model 6)
BLOCKS[649] = (2, car_block(820, 1450))    # sports (1)
BLOCKS[653] = (2, car_block(850, 1500))    # performance (2, 4)
BLOCKS[655] = (2, car_block(830, 1450))    # exotic (3)

# 666: 256 int16 sine entries, amplitude 16384 (sinFixed/cosFixed, indexBuffer)
BLOCKS[666] = (3, le16(*[int(round(16384 * math.sin(2 * math.pi * i / 256))) for i in range(256)]))
# 660: int32 decay table, entry i = 65536 * exp(-i/16) (negLookup(-x) reads entry x>>8: exp(-x/4096))
BLOCKS[660] = (3, struct.pack('<2048i', *[int(round(65536 * math.exp(-i / 16.0))) for i in range(2048)]))


def points(pts):
    """count + count x (x, y, heading); game posX = 16x, posY = -16y, scene unit = 256 posX."""
    return le16(len(pts)) + b''.join(le16(*p) for p in pts)


# A route point's third value is the heading of the road on to the next point, in 65536 a turn:
# the kart's heading less a quarter turn (Kart.updateWaypoint), so a kart driving with heading h
# moves along (-sin h, -cos h) in (posX, posY) = (16x, -16y).
def wrap16(v):
    return (v + 32768) % 65536 - 32768


def loop(radius, n=16, start=0):
    return [(int(round(radius * math.cos(2 * math.pi * ((i + start) % n) / n))),
             int(round(radius * math.sin(2 * math.pi * ((i + start) % n) / n))),
             wrap16(65536 * ((i + start) % n) // n + 32768 // n - 16384)) for i in range(n)]


# A highway runs toward -x, a point every 480 posX, from its start (point 2, highwayStartWaypoint) at posX
# 84000: there the highway scenes are set (-3, setCamera), facing the road once their actors'
# half turn is added. The first race's line (updateAi, gear 175) is 83040 further on. Its length
# is points 2 to n-2 (a lap of wrapHighwayLap): the final chase's highway (swamp, which chapter
# 2's own race shares) has 1204 points, 576000, so that its two laps (updateAi, player.pitch) take
# its 180 s (player.aiState) at 6400, the floor of an AI car's speed; the other highways keep 240.
def line(z, n=240, x0=5310, step=-30):
    return [(x0 + step * i, z, 0) for i in range(n)]


def vertices(meshes, pairs):
    """loadVertices: M, M x (int16 mesh id < 64, int32 x, height, z, rotation); K, K x (u16, s16)."""
    out = le16(len(meshes))
    for mid, x, z, rot in meshes:
        out += le16(mid) + struct.pack('<4i', x, 0, z, rot)
    return out + le16(len(pairs)) + b''.join(le16(*p) for p in pairs)


def polygons(cells):
    """loadPolygons: P, V, then P x (x, y, z, n, n x (mask, mesh index)); y is stored negated,
    units are scene units (posX >> 8)."""
    v = sum(len(m) for _, m in cells)
    out = le16(len(cells), v)
    for (x, y, z), meshes in cells:
        out += le16(x, y, z, len(meshes)) + b''.join(le16(-1, m) for m in meshes)
    return out


# anim block: collision map for leftButton.loadFromShorts: origin (3 ints as hi/lo shorts),
# shift + 8, vertices (x, z, height), triangles (mask, 3 vertex indices, 3 neighbours).
# One flat triangle, counter-clockwise in (x, z), covering every track with no inner edge (karts
# crossing the inner edge of a two-triangle square were flung off in updateMotion). Shift 5: a vertex
# unit is 32 posX, so the highways' far end is covered.
COLLISION = le16(0, 0, 0, 0, 0, 0, 8 + 5,
                 3, 0, 30000, 0, -25981, -15000, 0, 25981, -15000, 0,
                 1, 1, 0, 1, 2, -1, -1, -1)


def circuit(slot, poly, anim, vert, routes, extra, damages, seed):
    scenery = [(i, int(19200 * math.cos(2 * math.pi * i / 8)), int(19200 * math.sin(2 * math.pi * i / 8)),
                (i * 2097152) & 0xffffff) for i in range(8)]
    BLOCKS[vert] = (slot, vertices(scenery, [(0, 0)]))
    BLOCKS[poly] = (slot, polygons([((62, 0, 0), [0, 1]), ((0, -62, 0), [2, 3]), ((-62, 0, 0), [4, 5]), ((0, 62, 0), [6, 7])]))
    BLOCKS[anim] = (slot, COLLISION)
    for v, r in enumerate(routes):                       # variants 0..3: same loop, other start point
        BLOCKS[r] = (slot, points(loop(1000, 32, 2 * seed + 8 * v)) + points(loop(1100, 32, 2 * seed + 8 * v)))
    BLOCKS[extra] = (slot, points(loop(900, 32, 2 * seed)))
    for k, d in enumerate(damages):
        BLOCKS[d] = (slot, points(loop(1000, 16, seed + k)[:4]))


def highway(slot, anim, vert, route, n=240):
    scenery = [(i, -24000 + 6400 * i, 4000 if i % 2 else -4000, 0) for i in range(8)]
    BLOCKS[vert] = (slot, vertices(scenery, []))
    BLOCKS[anim] = (slot, COLLISION)
    BLOCKS[route] = (slot, points(line(0, n)) + points(line(-40, n)) + points(line(40, n)) + points(line(-80, n)))


circuit(4, 696, 700, 698, (712, 710, 708, 706), 694, (704, 702), 0)                    # env 0 la
highway(5, 783, 779, 781)                                                              # env 1 desert
circuit(6, 740, 744, 742, (760, 758, 756, 754), 738, (752, 750, 748, 746), 1)          # env 2 sf
highway(7, 775, 771, 773)                                                              # env 3 prairie
circuit(8, 671, 675, 673, (691, 689, 687, 685), 669, (683, 681, 679, 677), 2)          # env 4 br
highway(9, 769, 765, 767, 1204)                                                        # env 5, 7 swamp
circuit(10, 717, 721, 719, (735, 733, 731, 729), 715, (727, 725, 723), 3)              # env 6 m
BLOCKS[763] = (11, points(line(0)[10:14]))    # damage list of the highway follower (K.5 attachFollower)
BLOCKS[663] = (0, font_metrics())             # font metrics: BE fields inside

# ---------------------------------------------------------------------------------------------
# Cutscenes (GameCanvas.sceneFileName): LE words
#   0, duration, P=0, 3 camera tracks (count + count x {t, x, y, z}): position, rotation, zoom
#   (zoom z must not be 0), actors A, events E=0, then per actor 4 tracks (position, rotation,
#   two unused). A race's start scene places its cars (advanceScene unpauses every actor it
#   samples; a car no actor places stays parked): unit u 1000 behind the start, 400 to the side;
#   scenes 24-27 take the actors in reverse order, and so does a blend 1 race's (the final chase's 28).
# ---------------------------------------------------------------------------------------------
SCENES = {0: 'TuTCrash', 1: 'TuTCopsArrive', 2: 'TuTBrianGetAway', 3: 'SportsIntoCop', 4: 'SportsOn',
          5: 'PerformOff', 6: 'CopIntoSports', 7: 'TheEnd', 8: 'busted', 9: 'FinishLose', 10: 'FinishWin',
          15: 'StartHighway', 16: 'stateline', 21: 'TimeTrialStart', 22: 'EvasionStart', 23: 'TuTOpen',
          24: 'Start2', 25: 'Start3', 26: 'Start4', 27: 'StartChase', 28: 'FinalCut'}


START_CARS = {15: 1, 21: 1, 22: 3, 23: 2, 24: 2, 25: 3, 26: 4, 27: 2, 28: 2}


def cutscene(sid, duration):
    cars = START_CARS.get(sid, 0)
    words = [0, duration, 0,
             2, 0, 0, -512, 2048, duration, 0, -768, 1024,     # camera position, 1/256 scene units
             2, 0, 0, 0, 0, duration, 0, 8192, 0,              # camera pitch, yaw, roll (65536 a turn)
             2, 0, 0, 0, 1024, duration, 0, 0, 1024,           # zoom
             cars, 0]
    for k in range(cars):
        u = cars - 1 - k if sid in (24, 25, 26, 27, 28) else k
        x, z = (400 if u % 2 else -400), 1000 * u
        # the yaw key of half a turn turns the car from the camera's heading to the road's
        words += [2, 0, x, 0, z, duration, x, 0, z, 2, 0, 0, -32768, 0, duration, 0, -32768, 0, 0, 0]
    return le16(*words)


# ---------------------------------------------------------------------------------------------
# Named textures (loaded by file name, used as M3G textures: power-of-two sizes)
# ---------------------------------------------------------------------------------------------
def texture(w, h, rgba, label=''):
    c = Canvas(w, h, rgba)
    c.box(0, 0, w, h, WHITE)
    if label:
        c.text(2, 2, label, WHITE, 1)
    return c


TEXTURES = {
    'car_tuner_texture.png': texture(64, 64, (200, 60, 40, 255), 'TUNER'),
    'car_sports_texture.png': texture(64, 64, (40, 90, 200, 255), 'SPORT'),
    'car_performance_texture.png': texture(64, 64, (230, 200, 40, 255), 'PERF'),
    'car_exotic_texture.png': texture(64, 64, (40, 160, 80, 255), 'EXOT'),
    'speed_effect.png': texture(32, 32, (255, 255, 255, 96)),
    'speedNitro_effect.png': texture(32, 32, (80, 160, 255, 96)),
    'nitro_01.png': texture(32, 32, (255, 200, 60, 160)),
    'nitro_02.png': texture(32, 32, (255, 140, 40, 160)),
    'nitro_03.png': texture(32, 32, (255, 80, 20, 160)),
}


# ---------------------------------------------------------------------------------------------
# Build
# ---------------------------------------------------------------------------------------------
def hl(hi, lo):
    assert -32768 <= hi < 32768 and -32768 <= lo < 32768, (hi, lo)
    return ((hi & 0xffff) << 16) | (lo & 0xffff)


def build():
    table = {}

    def put(i, v):
        assert i not in table, 'table word %d written twice' % i
        table[i] = v & 0xffffffff

    ie = {}
    for k, (name, slot, png, _) in enumerate(SHEETS):
        assert slot < 42
        ie[name] = IE_BASE + 2 * k
        put(ie[name], hl(slot, 0))
        put(ie[name] + 1, hl(0, png))
    for i, (sheet, x, y, w, h, dx, dy) in FRAMES.items():
        put(i, hl(dx, dy))
        put(i + 1, hl(w, h))
        put(i + 2, hl(ie[sheet], x))
        put(i + 3, hl(y, 0))
    # font: record 785, node list at 788, nodes 790/792/794 (white, red, black) with frames 796/800/804
    put(785, hl(0, FONT_LINE - 2))
    put(786, hl(0, 788))
    put(788, hl(3, 790))
    put(789, hl(792, 794))
    for node, (r, g, b), fr in ((790, (255, 255, 255), 796), (792, (255, 0, 0), 800), (794, (0, 0, 0), 804)):
        put(node, hl(r, g))
        put(node + 1, hl(b, fr))
    # files and blocks
    payload = {}
    for i in sorted(BLOCKS):
        slot, data = BLOCKS[i]
        assert len(data) <= 32767, i
        buf = payload.setdefault(slot, bytearray())
        put(i, len(buf))
        put(i + 1, hl(len(data), FE_BASE + slot))
        buf += data
    for slot in range(12):
        put(FE_BASE + slot, hl(slot, 0))
    size = max(table) + 1
    words = [table.get(i, 0) for i in range(size)]
    return words, payload


def main():
    os.makedirs(OUT, exist_ok=True)
    words, payload = build()

    def write(name, data):
        with open(os.path.join(OUT, name), 'wb') as fh:
            fh.write(data)
    write('data.bin', struct.pack('>I', 4 * len(words)) + struct.pack('>%dI' % len(words), *words))
    for slot, data in payload.items():
        write('%d.dat' % slot, struct.pack('>I', len(data)) + bytes(data))
    for name, slot, png, paint in SHEETS:
        write('%d.png' % png, paint().png())
    for name, canvas in TEXTURES.items():
        write(name, canvas.png())
    for sid, name in SCENES.items():
        write('2f2f%s.nrf' % name, cutscene(sid, 3000 if sid in (15, 16, 21, 22, 23, 24, 25, 26, 27) else 2000))
    print('data.bin: %d words; %d frames; image entries at %d, file entries at %d'
          % (len(words), len(FRAMES), IE_BASE, FE_BASE))
    for name in sorted(PROPOSED):
        print('%s = %s' % (name, PROPOSED[name]))


if __name__ == '__main__':
    main()
