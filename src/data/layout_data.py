"""Writes layouts2.bin (RT 79, read by Animator) and flow.bin (RT 73, read by ActionTrack.readNodes).

layouts2.bin, big-endian:
    short layoutCount                      layout id = position
    per layout:
        byte segmentCount
        per segment: byte name, short start, short end      (ms; name 0 = intro, from 0)
        byte elementCount
        per element: 11 shorts: kind, show, child, state, x, y, w, h, value, font, anchor
    kind 1 fill (value = palette index), 2 image (resource id), 3 text (text id),
         4 label (screen getImage(id)), 5 region (screen drawFrame(g, id, left, top, right, bottom)),
         6 icon (screen drawSprite(g, id, x, y))
    show bit 0: only while list entry `child` is highlighted, bit 1: only while it is not,
         bit 2: blink, bit 3: wrap the text to width w
    state >= 0: drawn only while screen getCount(state) != -1
    w or h <= 0: reaches the far edge of the drawn rectangle less its magnitude
    A node time of 30000 + i shows list entry i highlighted (Animator.getChildFrame).

flow.bin, big-endian (ActionTrack.readNodes):
    byte nodeCount
    per node: short layoutRef (-1 none), short listIndex (-1 none), byte n (<= 4),
              n x (byte trigger, byte action, short param)
    byte listCount
    per list: byte kind (2 = UP/DOWN move the cursor), byte entryCount,
              per entry: short key (screen isPressed(key); 0 = always), byte n (<= 3), n x command
    trigger 1 LEFT, 2 RIGHT, 3 UP, 4 DOWN, 5 FIRE or left soft key, 6 right soft key,
            7 list selection changed, 8 node animation step ended
    action 1 move (replace the stack), 2 push, 3 pop, 4 replace the top, >= 5 screen command
"""

import os
import struct

# Screen commands (GameplayScreen.onCommand) used here.
CMD_MUSIC_PROMPT = 5
CMD_GOTO = 6
CMD_SCROLL_DOWN = 7
CMD_SCROLL_UP = 8
CMD_MAIN_MENU = 9
CMD_NEW_CAREER = 10
CMD_BUY_CHECK = 11
CMD_UPGRADE_CHECK = 12
CMD_NEW_GAME = 13
CMD_RESET = 14
CMD_TOGGLE_MUSIC = 16
CMD_MORE_GAMES = 17
CMD_TOGGLE_VIBRATION = 18
CMD_LANGUAGE = 19
CMD_NEXT_CAR = 20
CMD_PREV_CAR = 21
CMD_DRIVE_CAR = 22
CMD_BUY = 24
CMD_SELL = 25
CMD_UPGRADE_SLOT = 27
CMD_BUY_UPGRADE = 28
CMD_NEXT_MESSAGE = 29
CMD_QUICK_RACE_HUB = 30
CMD_TUTORIAL = 31
CMD_QUICK_RACE = 32
CMD_SELECT_EVENT = 33
CMD_CAREER_RACE = 34
CMD_RETURN = 35

# Triggers and flow actions.
LEFT, RIGHT, UP, DOWN, FIRE, BACK, SELECTED, ENDED = 1, 2, 3, 4, 5, 6, 7, 8
MOVE, PUSH, POP, REPLACE = 1, 2, 3, 4

# Element kinds and show bits.
FILL, IMAGE, TEXT, LABEL, REGION, ICON = 1, 2, 3, 4, 5, 6
SELECTED_ONLY, UNSELECTED_ONLY, BLINK, WRAP = 1, 2, 4, 8

# Graphics anchors.
TL, TR, TC, CC = 20, 24, 17, 3

# Fonts (RaceCanvas order): 0 numbers, 1 tacho, 2 shift, 3 shift_large, 4 shift_small2.
F_ITEM, F_TITLE, F_SMALL = 2, 3, 4

# Palette indices (color.bin) used by the fills, and the colour each should hold.
PAL_BACK = 233      # screen background        (16, 20, 36)
PAL_BAR = 234       # title and soft key bars   (36, 56, 104)
PAL_HIGHLIGHT = 235 # highlighted list entry    (224, 144, 16)
PAL_ROW = 236       # list entry background     (44, 52, 84)
PAL_PANEL = 237     # popup panel               (52, 52, 72)
PAL_BORDER = 238    # popup border              (200, 200, 216)
PAL_BLACK = 239     # black                     (0, 0, 0)
PAL_WHITE = 240     # white                     (255, 255, 255)
PALETTE = {PAL_BACK: (16, 20, 36), PAL_BAR: (36, 56, 104), PAL_HIGHLIGHT: (224, 144, 16),
           PAL_ROW: (44, 52, 84), PAL_PANEL: (52, 52, 72), PAL_BORDER: (200, 200, 216),
           PAL_BLACK: (0, 0, 0), PAL_WHITE: (255, 255, 255)}

# Whole images drawn by layouts (ResourceTable ids), loaded through Animator.load.
IMG_BACKGROUND1 = 1   # background1.png  240x320  menu background
IMG_BACKGROUND2 = 2   # background2.png  240x320  title and loading background
IMG_EA_LOGO = 71      # ea_logo.png       96x64   first splash
IMG_HUD = 80          # layout_hud.png   240x24   race top bar
IMG_MASTER = 87       # master.png       240x36   menu title bar
IMAGES = {IMG_BACKGROUND1: (240, 320), IMG_BACKGROUND2: (240, 320), IMG_EA_LOGO: (96, 64),
          IMG_HUD: (240, 24), IMG_MASTER: (240, 36)}

# Text ids (strings file) that the layouts draw. Ids 1-22 are the menu words of text_data.py
# (1 = each language's word for "Language"); the English text of ids 250-293 is given here.
T_LANGUAGE, T_CAREER, T_QUICK_RACE, T_GARAGE, T_TUNER, T_OPTIONS, T_HELP, T_ABOUT, T_EXIT = 1, 2, 3, 4, 5, 7, 8, 9, 10
T_MUSIC, T_VIBRATION, T_BACK, T_SELECT, T_CONTINUE, T_YES, T_NO, T_LOADING, T_ENABLE_MUSIC = 11, 12, 13, 14, 15, 16, 17, 18, 22
TEXTS = {
    250: "Lanleto", 251: "Welcome!", 252: "Main menu", 253: "New career",
    254: "More games", 255: "Race events", 256: "Tutorial", 257: "Drive a car",
    258: "Car dealer", 259: "Buy a car", 260: "Sell a car", 261: "Choose a car",
    262: "Reset progress", 263: "Engine", 264: "Gearbox", 265: "Tyres", 266: "Nitro",
    267: "Money:", 268: "Price:", 269: "Value:", 270: "Upgrade cost:",
    271: "Your garage is full.", 272: "You own only one car.", 273: "Race", 274: "Buy",
    275: "Sell", 276: "Drive", 277: "Thank you for playing!", 278: "<", 279: ">",
    280: "Stars:", 281: "Total stars:", 282: "OK",
    # popup texts
    283: "Start a new career? Your saved career will be lost.",
    284: "Your new career has started. Win events to earn cash and stars.",
    285: "Reset all progress?", 286: "Quit the game?", 287: "Play the tutorial race?",
    288: "Buy this car?", 289: "Trade in your car to buy this one?",
    290: "You do not have enough money.", 291: "Sell this car?", 292: "Buy this upgrade?",
    293: "This upgrade is at its maximum level.",
    294: "Win races to earn cash, buy cars and upgrades, and open new tiers.",
    # race screen (race_flow)
    330: "Paused", 331: "Resume", 332: "Restart", 333: "Quit race", 334: "Quit the race?",
    335: "Race over", 336: "Pause",
    # the event list's details and the career hub's rating
    295: "Resale value:", 296: "Goals:", 297: "Limits:", 298: "Prize:", 299: "Rating:",
    337: "Score:",
}
T_PAUSED, T_RESUME, T_RESTART, T_QUIT_RACE, T_ASK_QUIT_RACE, T_RACE_OVER, T_PAUSE = range(330, 337)
T_RESALE, T_GOALS, T_LIMITS, T_PRIZE, T_RATING, T_SCORE = 295, 296, 297, 298, 299, 337
T_BEST_SCORE = 154    # text_data.py: "Best score" (RaceCanvas.getPanelLabel 73)
(T_TITLE, T_WELCOME, T_MAIN_MENU, T_NEW_CAREER, T_MORE_GAMES, T_RACE_EVENTS, T_TUTORIAL,
 T_DRIVE_A_CAR, T_DEALER, T_BUY_A_CAR, T_SELL_A_CAR, T_CHOOSE_CAR, T_RESET, T_ENGINE,
 T_GEARBOX, T_TYRES, T_NITRO, T_MONEY, T_PRICE, T_VALUE, T_UPGRADE_COST, T_GARAGE_FULL,
 T_ONE_CAR, T_RACE, T_BUY, T_SELL, T_DRIVE, T_THANKS, T_PREV, T_NEXT, T_STARS, T_TOTAL_STARS,
 T_OK, T_ASK_OVERWRITE, T_STARTED, T_ASK_RESET, T_ASK_QUIT, T_ASK_TUTORIAL, T_ASK_BUY_CAR,
 T_ASK_TRADE_IN, T_NO_MONEY, T_ASK_SELL, T_ASK_UPGRADE, T_MAXED, T_INTRO) = range(250, 295)

W, H = 240, 320
SOFT_Y = 302
CHILD = 30000


def el(kind, x, y, w=0, h=0, value=0, font=0, anchor=TL, show=0, child=-1, state=-1):
    return (kind, show, child, state, x, y, w, h, value, font, anchor)


def fill(pal, x=0, y=0, w=0, h=0, **kw):
    return el(FILL, x, y, w, h, value=pal, **kw)


def text(tid, x, y, font=F_ITEM, anchor=TC, **kw):
    return el(TEXT, x, y, value=tid, font=font, anchor=anchor, **kw)


def label(lid, x, y, font=F_ITEM, anchor=TC, **kw):
    return el(LABEL, x, y, value=lid, font=font, anchor=anchor, **kw)


def icon(part, x, y, **kw):
    return el(ICON, x, y, value=part, **kw)


def frame(title, left=None, right=None):
    """The menu frame (layout 60 through screen icon 2), a title and soft key names."""
    out = [icon(2, 0, 0)]
    if title is not None:
        out.append(text(title, W // 2, 10, font=F_TITLE))
    out += soft(left, right)
    return out


def soft(left, right):
    out = []
    if left is not None:
        out.append(text(left, 4, SOFT_Y + 2, font=F_SMALL, anchor=TL))
    if right is not None:
        out.append(text(right, W - 4, SOFT_Y + 2, font=F_SMALL, anchor=TR))
    return out


def rows(items, top=52, pitch=24):
    """List entries: a highlight bar that blinks after a choice (screen item state 22), and the
    entry's text (an int text id, or ('label', id), or a (text id, label id) pair)."""
    out = []
    for i, item in enumerate(items):
        y = top + i * pitch
        out.append(fill(PAL_ROW, 16, y, 208, pitch - 2, show=UNSELECTED_ONLY, child=i))
        out.append(fill(PAL_HIGHLIGHT, 16, y, 208, pitch - 2, show=SELECTED_ONLY, child=i, state=22))
        if isinstance(item, int):
            out.append(text(item, W // 2, y + 4))
        elif item[0] == 'label':
            out.append(label(item[1], W // 2, y + 4))
        else:
            out.append(text(item[0], 24, y + 4, anchor=TL))
            out.append(label(item[1], 216, y + 4, anchor=TR))
    return out


def popup(body, left, right, extra=(), body_label=False):
    """A panel over the screen below: its text wrapped (a text id, or with body_label the
    screen's label), optional value lines, and its own soft key bar."""
    out = [fill(PAL_BORDER, 14, 94, 212, 132), fill(PAL_PANEL, 16, 96, 208, 128)]
    kind = label if body_label else text
    out.append(kind(body, W // 2, 104, font=F_SMALL, w=196, show=WRAP))
    out += list(extra)
    out.append(fill(PAL_BAR, 0, SOFT_Y, 0, 0))
    out += soft(left, right)
    return out


def car_screen(title, left, extra=()):
    """Car picture (screen icon 6), name (label 114), blinking arrows while there is more than one
    car (item states 23/24), money (label 4)."""
    return frame(title, left, T_BACK) + [
        text(T_MONEY, 16, 46, font=F_SMALL, anchor=TL), label(4, 224, 46, font=F_SMALL, anchor=TR),
        icon(6, W // 2, 130),
        text(T_PREV, 8, 122, font=F_TITLE, anchor=TL, state=23, show=BLINK),
        text(T_NEXT, W - 8, 122, font=F_TITLE, anchor=TR, state=24, show=BLINK),
        label(114, W // 2, 196, font=F_TITLE),
    ] + list(extra)


def value_line(tid, lid, y, x0=24, x1=216):
    return [text(tid, x0, y, anchor=TL), label(lid, x1, y, anchor=TR)]


# Car slides of the showroom and garage nodes: segments 9/11 slide out, 10/8 slide in.
CAR_SEGMENTS = [(8, 1000, 1150), (9, 1200, 1350), (10, 1400, 1550), (11, 1600, 1750)]


def layouts():
    """Layout id -> (segments, elements). Node layouts use the node's id; 60 and 61 are the menu
    frame and the plain background the code draws by id."""
    L = {}
    L[60] = ([], [fill(PAL_BACK), el(IMAGE, 0, 0, value=IMG_BACKGROUND1),
                  fill(PAL_BAR, 0, 0, 0, 36), el(IMAGE, 0, 0, value=IMG_MASTER),
                  fill(PAL_BAR, 0, SOFT_Y, 0, 0)])
    L[61] = ([], [fill(PAL_BACK), el(IMAGE, 0, 0, value=IMG_BACKGROUND2)])
    languages = [('label', 117 + i) for i in range(5)]
    L[0] = ([], frame(T_LANGUAGE, T_SELECT, None) + rows(languages, top=70))
    L[1] = ([], frame(None, T_YES, T_NO) + [text(T_ENABLE_MUSIC, W // 2, 140, font=F_TITLE)])
    L[2] = ([(0, 0, 2000)], [fill(PAL_WHITE), el(IMAGE, W // 2, H // 2, value=IMG_EA_LOGO, anchor=CC)])
    L[3] = ([(0, 0, 2000)], [icon(3, 0, 0), text(T_TITLE, W // 2, 140, font=F_TITLE)])
    L[4] = ([], [icon(3, 0, 0), text(T_TITLE, W // 2, 100, font=F_TITLE),
                 text(T_LOADING, W // 2, 240), label(67, W // 2, 264)])
    L[5] = ([(0, 0, 3000)], frame(T_WELCOME, None, None)
            + [text(T_INTRO, W // 2, 120, font=F_ITEM, w=200, show=WRAP)])
    # Main menu: 7 while the more-games dialog has content (pickSoftKey), 8 without that entry.
    main = [T_CONTINUE, T_NEW_CAREER, T_QUICK_RACE, T_GARAGE, T_OPTIONS, T_HELP, T_ABOUT]
    L[7] = ([], frame(T_MAIN_MENU, T_SELECT, T_EXIT) + rows(main + [T_MORE_GAMES, T_EXIT], top=48))
    L[8] = ([], frame(T_MAIN_MENU, T_SELECT, T_EXIT) + rows(main + [T_EXIT], top=48))
    L[9] = (CAR_SEGMENTS, car_screen(T_QUICK_RACE, T_RACE, value_line(T_PRICE, 5, 228, 16, 224)))
    L[10] = ([], frame(T_OPTIONS, T_SELECT, T_BACK)
             + rows([(T_MUSIC, 1), (T_VIBRATION, 3), T_LANGUAGE, T_TUTORIAL, T_RESET]))
    L[11] = ([], frame(T_LANGUAGE, T_SELECT, T_BACK) + rows(languages, top=70))
    for node, part, title in ((12, 4, T_HELP), (13, 3, T_ABOUT)):
        L[node] = ([], frame(title, None, T_BACK) + [
            el(REGION, 10, 44, 220, 226, value=part),
            text(T_PREV, 60, 278, font=F_TITLE, state=18, show=BLINK),
            label(65, W // 2, 282, font=F_SMALL),
            text(T_NEXT, 180, 278, font=F_TITLE, state=19, show=BLINK)])
    L[14] = ([], popup(T_ASK_OVERWRITE, T_YES, T_NO))
    L[15] = ([], popup(T_STARTED, T_OK, None))
    L[16] = ([], popup(T_ASK_RESET, T_YES, T_NO))
    L[17] = ([], popup(T_ASK_QUIT, T_YES, T_NO))
    L[18] = ([], popup(T_ASK_TUTORIAL, T_YES, T_NO))
    L[19] = ([], [icon(2, 0, 0)])
    L[20] = ([], [fill(PAL_BLACK), text(T_THANKS, W // 2, 150)])
    L[22] = ([], frame(T_CAREER, T_SELECT, T_BACK)
             + rows([T_RACE_EVENTS, T_GARAGE, T_TUTORIAL, T_MAIN_MENU])
             + [text(T_RATING, 16, 232, font=F_SMALL, anchor=TL), label(9, 224, 232, font=F_SMALL, anchor=TR),
                text(T_SCORE, 16, 256, font=F_SMALL, anchor=TL), label(8, 224, 256, font=F_SMALL, anchor=TR),
                text(T_MONEY, 16, 280, font=F_SMALL, anchor=TL), label(4, 224, 280, font=F_SMALL, anchor=TR)])
    L[23] = ([], frame(T_GARAGE, T_SELECT, T_BACK) + rows([T_DRIVE_A_CAR, T_DEALER, T_TUNER, T_BACK])
             + [icon(6, W // 2, 170), label(114, W // 2, 250, font=F_TITLE)])
    L[FE_DRIVE] = (CAR_SEGMENTS, car_screen(T_DRIVE_A_CAR, T_DRIVE))
    L[25] = (CAR_SEGMENTS, car_screen(T_BUY_A_CAR, T_BUY, value_line(T_PRICE, 5, 228, 16, 224)
                                      + [text(T_GARAGE_FULL, W // 2, 256, font=F_SMALL, state=7)]))
    L[26] = ([], popup(T_ASK_BUY_CAR, T_YES, T_NO, value_line(T_PRICE, 5, 180)))
    L[27] = ([], popup(T_ASK_TRADE_IN, T_YES, T_NO, value_line(T_RESALE, 95, 160) + value_line(T_PRICE, 5, 180)))
    L[28] = ([], popup(T_NO_MONEY, T_OK, None))
    L[29] = (CAR_SEGMENTS, car_screen(T_SELL_A_CAR, T_SELL, value_line(T_VALUE, 95, 228, 16, 224)))
    L[30] = ([], popup(T_ASK_SELL, T_YES, T_NO, value_line(T_VALUE, 95, 180)))
    slots = [(T_ENGINE, 79), (T_GEARBOX, 80), (T_TYRES, 81), (T_NITRO, 82)]
    L[31] = (CAR_SEGMENTS, frame(T_TUNER, T_SELECT, T_BACK) + [
        text(T_MONEY, 16, 40, font=F_SMALL, anchor=TL), label(4, 224, 40, font=F_SMALL, anchor=TR),
        icon(6, W // 2, 96), icon(8, 200, 60), icon(14, 40, 60),
        text(T_PREV, 8, 90, font=F_TITLE, anchor=TL, state=23, show=BLINK),
        text(T_NEXT, W - 8, 90, font=F_TITLE, anchor=TR, state=24, show=BLINK),
        label(114, W // 2, 150)] + rows(slots, top=176, pitch=22)
        + [text(T_UPGRADE_COST, 16, 270, font=F_SMALL, anchor=TL), label(83, 224, 270, font=F_SMALL, anchor=TR)])
    L[32] = ([], popup(T_ASK_UPGRADE, T_YES, T_NO, value_line(T_UPGRADE_COST, 83, 180)))
    L[33] = ([], popup(T_NO_MONEY, T_OK, None))
    L[34] = ([], popup(T_MAXED, T_OK, None))
    L[35] = ([], frame(T_QUICK_RACE, T_SELECT, T_BACK) + rows([T_CHOOSE_CAR, T_MAIN_MENU], top=90))
    for tier in range(3):
        # Tier event list: event names (labels 10-33), medals (34-57), banner (123-125), the
        # chosen event's details (RaceCanvas.getPanelLabel 69-78, 122), tier rating icon
        # (11-13), stars needed (label 7).
        events = [(10 + 8 * tier + e, 34 + 8 * tier + e) for e in range(8)]
        L[FE_EVENTS[tier]] = ([], frame(None, T_RACE, T_BACK) + [label(123 + tier, W // 2, 10, font=F_TITLE)]
                        + rows_pairs(events, top=40, pitch=17) + event_details(178)
                        + [icon(11 + tier, 20, 266), label(7, W // 2, 284, font=F_SMALL)])
        # Tier page: banner, rating icon, stars (59-61) and total (62); the right arrow shows
        # while the next tier is open (item state 20).
        right = [text(T_NEXT, W - 8, 140, font=F_TITLE, anchor=TR, show=BLINK, state=20)] if tier < 2 else []
        left = [text(T_PREV, 8, 140, font=F_TITLE, anchor=TL, show=BLINK)] if tier > 0 else []
        L[43 + tier] = ([], frame(T_CAREER, T_SELECT, T_BACK) + [
            label(123 + tier, W // 2, 60, font=F_TITLE), icon(11 + tier, W // 2, 130)]
            + value_line(T_STARS, 59 + tier, 200) + value_line(T_TOTAL_STARS, 62, 230)
            + value_line(T_BEST_SCORE, 58, 260) + left + right)
    L[40] = ([], frame(T_DEALER, T_SELECT, T_BACK) + rows([T_BUY_A_CAR, T_SELL_A_CAR, T_BACK])
             + [text(T_GARAGE_FULL, W // 2, 140, font=F_SMALL, state=7),
                text(T_ONE_CAR, W // 2, 160, font=F_SMALL, state=8)])
    # Messages (label 98), one-time hints (label 99), rating up (label 129, icons 9 and 10).
    L[46] = ([], popup(98, T_OK, None, body_label=True))
    L[47] = ([], popup(99, T_OK, None, body_label=True))
    L[48] = ([], popup(129, T_OK, None, [icon(9, 80, 190), icon(10, 160, 190)], body_label=True))
    # Race: the race screen draws the scene as icon 1; the HUD bar image on top.
    L[49] = ([], [icon(1, 0, 0), el(IMAGE, 0, 0, value=IMG_HUD)])
    L.update(race_layouts())
    return L


# Race layouts (race_flow's nodes). RaceScene.drawSprite draws icon 1 (the 3-D scene) and the
# HUD icons 4 (speed dial), 7 (nitro bar), 17 (gear), 18 (rank); region 2 is the minimap.
RL_RACE, RL_LOADING, RL_PAUSE, RL_ASK, RL_OVER = 62, 63, 64, 65, 66
RL_MESSAGE = 67   # node 48: the race's message before the start (labels 108 title, 112 text)
# RaceScene.drawSprite draws layouts 24 (the tutorial's arrow), 36 (a race message, label 107),
# 37 (a badge, label 105) and 89 (an effect text, label 169) itself: the front end's screens of
# nodes 24 and 36-37 take other layouts.
FE_DRIVE, FE_EVENTS = 68, (69, 70, 38)


def race_layouts():
    # label 103: the race type's line (time, place x/y, lap x/y); 168: the share driven (type 0);
    # 86: the place;
    # icon 31: the rival's gauge (race types 5 and 6, node 41)
    hud = [icon(1, 0, 0), icon(18, 8, 8), icon(17, 200, 270), icon(4, 200, 300), icon(7, 8, 300),
           icon(8, 72, 296), icon(23, 40, 8), icon(31, 60, 280), el(REGION, 176, 8, 56, 56, value=2),
           label(103, 4, 28, font=F_SMALL, anchor=TL), label(168, 4, 40, font=F_SMALL, anchor=TL),
           label(86, 204, 68, font=F_TITLE)]
    # results (nodes 45-47): the outcome (159), then each caption with its value (id + 7), the
    # stars (153) and the rating note (146)
    results = [fill(PAL_BORDER, 8, 44, 224, 244), fill(PAL_PANEL, 10, 46, 220, 240),
               label(159, W // 2, 52, font=F_TITLE)]
    for i, caption in enumerate(range(140, 146)):
        results += [label(caption, 18, 82 + 22 * i, anchor=TL), label(caption + 7, 222, 82 + 22 * i, anchor=TR)]
    results += [label(153, W // 2, 216, font=F_TITLE),
                el(LABEL, W // 2, 240, w=200, value=146, font=F_SMALL, show=WRAP),
                fill(PAL_BAR, 0, SOFT_Y, 0, 0)] + soft(T_CONTINUE, None)
    return {
        RL_RACE: ([], hud + soft(None, T_PAUSE)),
        RL_LOADING: ([], [icon(3, 0, 0), text(T_TITLE, W // 2, 100, font=F_TITLE),
                          text(T_LOADING, W // 2, 240)]),
        RL_PAUSE: ([], [fill(PAL_BACK), fill(PAL_BAR, 0, 0, 0, 36), text(T_PAUSED, W // 2, 10, font=F_TITLE)]
                   + rows([T_RESUME, T_RESTART, T_QUIT_RACE], top=80)
                   + [fill(PAL_BAR, 0, SOFT_Y, 0, 0)] + soft(T_SELECT, T_BACK)),
        RL_ASK: ([], popup(T_ASK_QUIT_RACE, T_YES, T_NO)),
        RL_OVER: ([], hud + results),
        RL_MESSAGE: ([], hud + popup(112, T_CONTINUE, None, body_label=True,
                                     extra=[label(108, W // 2, 200, font=F_TITLE)])),
        24: ([(0, 0, 1000)], [fill(PAL_HIGHLIGHT, W // 2 - 8, 230, 16, 16, show=BLINK)]),
        36: ([], [label(107, W // 2, 240, font=F_TITLE)]),
        37: ([(0, 0, 1000)], [label(105, W // 2, 80, font=F_TITLE)]),
        89: ([], [label(169, W // 2, 120, font=F_TITLE)]),
    }


# RaceScene's screen commands (onCommand).
RCMD_RESTART, RCMD_QUIT, RCMD_END = 45, 46, 47


def race_flow():
    """The race screen's nodes, as RaceScene numbers them (the flow's second table): 36 loading,
    37/40 set-up, 38 intro, 39 start lights, 41 and 49 driving, 42-44 the cars run on after the
    finish, 45-47 results, 48 messages, 50 leave, 52 pause menu, 56 asks before quitting."""
    lists = []
    nodes = {}
    pause = (BACK, PUSH, 52)
    nodes[36] = (RL_LOADING, -1, [])
    nodes[37] = (-1, -1, [])
    nodes[40] = (-1, -1, [])
    for n in (38, 39, 41, 49):
        nodes[n] = (RL_RACE, -1, [pause])
    for n in (42, 43, 44):
        nodes[n] = (RL_RACE, -1, [])
    nodes[45] = (RL_OVER, -1, [(FIRE, REPLACE, 50)])
    nodes[46] = (RL_OVER, -1, [(FIRE, REPLACE, 50)])
    nodes[47] = (RL_OVER, -1, [])                 # RaceScene.onKeys: FIRE -> 50
    nodes[48] = (RL_MESSAGE, -1, [(FIRE, POP, 0), (BACK, POP, 0)])
    nodes[50] = (-1, -1, [])
    lists.append((2, [(0, [(FIRE, POP, 0)]), (0, [(FIRE, RCMD_RESTART, 0)]), (0, [(FIRE, RCMD_QUIT, 0)])]))
    nodes[52] = (RL_PAUSE, 0, [(BACK, POP, 0)])
    for n in (53, 54, 55, 57):
        nodes[n] = (RL_PAUSE, -1, [(BACK, POP, 0)])
    nodes[56] = (RL_ASK, -1, [(FIRE, RCMD_END, 0), (BACK, POP, 0)])
    return nodes, lists


def event_details(y):
    """The chosen event: track and car type, series and stars, its three goals (bronze, silver,
    gold), its two limits, its prize, and the best values (wrapped)."""
    def small(lid, x, y, anchor=TL):
        return label(lid, x, y, font=F_SMALL, anchor=anchor)

    def caption(tid, y):
        return text(tid, 8, y, font=F_SMALL, anchor=TL)
    return [small(71, 8, y), small(70, 232, y, TR), small(69, 8, y + 12), small(72, 232, y + 12, TR),
            caption(T_GOALS, y + 24), small(76, 60, y + 24), small(75, 118, y + 24), small(74, 176, y + 24),
            caption(T_LIMITS, y + 36), small(77, 60, y + 36), small(78, 150, y + 36),
            caption(T_PRIZE, y + 48), small(122, 60, y + 48),
            el(LABEL, 8, y + 60, w=224, value=73, font=F_SMALL, anchor=TL, show=WRAP)]


def rows_pairs(pairs, top, pitch):
    """List entries of two labels: event name on the left, medals on the right."""
    out = []
    for i, (name, medal) in enumerate(pairs):
        y = top + i * pitch
        out.append(fill(PAL_ROW, 8, y, 224, pitch - 2, show=UNSELECTED_ONLY, child=i))
        out.append(fill(PAL_HIGHLIGHT, 8, y, 224, pitch - 2, show=SELECTED_ONLY, child=i, state=22))
        out.append(label(name, 14, y + 4, anchor=TL))
        out.append(label(medal, 226, y + 4, anchor=TR))
    return out


def flow():
    """(nodes, lists): nodes[id] = (layout, list index, [(trigger, action, param)]),
    lists[i] = (kind, [(key, [(trigger, action, param)])])."""
    lists = []

    def lst(entries, kind=2):
        lists.append((kind, entries))
        return len(lists) - 1

    def fire(*cmds):
        return [(FIRE,) + c for c in cmds]

    nodes = {}
    # 0: first-run language choice; 1: music prompt; 2, 3: splashes (no keys); 4, 6: loading.
    nodes[0] = (0, lst([(0, fire((CMD_LANGUAGE, i))) for i in range(5)]), [])
    nodes[1] = (1, -1, [(FIRE, CMD_MUSIC_PROMPT, 0), (BACK, CMD_MUSIC_PROMPT, 1)])
    nodes[2] = (2, -1, [(ENDED, MOVE, 3)])
    nodes[3] = (3, -1, [(ENDED, MOVE, 4)])
    nodes[4] = (4, -1, [])
    nodes[6] = (4, -1, [])
    # 5: first run after loading, timed (RaceCanvas ignores keys on nodes 2-6), then main menu.
    nodes[5] = (5, -1, [(ENDED, CMD_MAIN_MENU, 0)])
    # 7, 8: main menu, 7 with "More games" (the dialog has content). Key 1 = a career exists.
    main = [(1, fire((MOVE, 22))), (0, fire((CMD_NEW_CAREER, 0))),
            (0, fire((CMD_QUICK_RACE_HUB, 0))), (1, fire((MOVE, 23))),
            (0, fire((MOVE, 10))), (0, fire((MOVE, 12))), (0, fire((MOVE, 13)))]
    more = (0, fire((CMD_MORE_GAMES, 0), (MOVE, 19)))
    leave = (0, fire((PUSH, 17)))
    nodes[7] = (7, lst(main + [more, leave]), [(BACK, PUSH, 17)])
    nodes[8] = (8, lst(main + [leave]), [(BACK, PUSH, 17)])
    car_keys = [(LEFT, CMD_PREV_CAR, 0), (RIGHT, CMD_NEXT_CAR, 0)]
    # 9: showroom of all cars for a quick race.
    nodes[9] = (9, -1, car_keys + [(FIRE, CMD_QUICK_RACE, 0), (BACK, MOVE, 35)])
    # 10: options; 11: language from the options; 12: help; 13: about.
    nodes[10] = (10, lst([(0, fire((CMD_TOGGLE_MUSIC, 0))), (0, fire((CMD_TOGGLE_VIBRATION, 0))),
                          (0, fire((MOVE, 11))), (0, fire((PUSH, 18))), (0, fire((PUSH, 16)))]),
                 [(BACK, CMD_MAIN_MENU, 0)])
    nodes[11] = (11, lst([(0, fire((CMD_LANGUAGE, i))) for i in range(5)]), [(BACK, MOVE, 10)])
    pages = [(UP, CMD_SCROLL_UP, 0), (DOWN, CMD_SCROLL_DOWN, 0), (BACK, CMD_MAIN_MENU, 0)]
    nodes[12] = (12, -1, pages)
    nodes[13] = (13, -1, pages)
    # Popups (pushed): Yes = FIRE / left soft key, No = right soft key.
    nodes[14] = (14, -1, [(FIRE, CMD_NEW_GAME, 0), (BACK, POP, 0)])
    nodes[15] = (15, -1, [(FIRE, MOVE, 22), (BACK, MOVE, 22)])
    nodes[16] = (16, -1, [(FIRE, CMD_RESET, 0), (BACK, POP, 0)])
    nodes[17] = (17, -1, [(FIRE, MOVE, 20), (BACK, POP, 0)])
    nodes[18] = (18, -1, [(FIRE, CMD_TUTORIAL, 0), (BACK, POP, 0)])
    # 19: passes straight back to the main menu; 20: exit.
    nodes[19] = (19, -1, [])
    nodes[20] = (20, -1, [])
    # 22: career hub; 23: garage hub; 35: quick race hub; 40: car dealer hub.
    nodes[22] = (22, lst([(0, fire((MOVE, 43))), (0, fire((MOVE, 23))), (0, fire((PUSH, 18))),
                          (0, fire((CMD_MAIN_MENU, 0)))]), [(BACK, CMD_MAIN_MENU, 0)])
    nodes[23] = (23, lst([(0, fire((MOVE, 24))), (0, fire((MOVE, 40))), (0, fire((MOVE, 31))),
                          (0, fire((MOVE, 22)))]), [(BACK, MOVE, 22)])
    nodes[35] = (35, lst([(0, fire((MOVE, 9))), (0, fire((CMD_MAIN_MENU, 0)))]), [(BACK, CMD_MAIN_MENU, 0)])
    # Key 13 = room for another car, key 14 = more than one car owned.
    nodes[40] = (40, lst([(13, fire((MOVE, 25))), (14, fire((MOVE, 29))), (0, fire((MOVE, 23)))]),
                 [(BACK, MOVE, 23)])
    # 24: own cars; 25: cars for sale; 29: sell; 31: tuner shop (list = upgrade slot).
    nodes[24] = (FE_DRIVE, -1, car_keys + [(FIRE, CMD_DRIVE_CAR, 0), (BACK, MOVE, 23)])
    nodes[25] = (25, -1, car_keys + [(FIRE, CMD_BUY_CHECK, 0), (BACK, MOVE, 40)])
    nodes[29] = (29, -1, car_keys + [(FIRE, PUSH, 30), (BACK, MOVE, 40)])
    nodes[31] = (31, lst([(0, [(SELECTED, CMD_UPGRADE_SLOT, s), (FIRE, CMD_UPGRADE_CHECK, 0)])
                          for s in range(4)]), car_keys + [(BACK, MOVE, 23)])
    nodes[26] = (26, -1, [(FIRE, CMD_BUY, 0), (BACK, POP, 0)])
    nodes[27] = (27, -1, [(FIRE, CMD_BUY, 0), (BACK, POP, 0)])
    nodes[28] = (28, -1, [(FIRE, POP, 0), (BACK, POP, 0)])
    nodes[30] = (30, -1, [(FIRE, CMD_SELL, 0), (BACK, POP, 0)])
    nodes[32] = (32, -1, [(FIRE, CMD_BUY_UPGRADE, 0), (BACK, POP, 0)])
    nodes[33] = (33, -1, [(FIRE, POP, 0), (BACK, POP, 0)])
    nodes[34] = (34, -1, [(FIRE, POP, 0), (BACK, POP, 0)])
    # 36-38: the 8 events of each tier; 43-45: the tiers, LEFT/RIGHT between them (command 6
    # refuses a locked tier). An event's key 19 + event = the event is open; the first event of
    # each tier has key 0 so that a list always has a selectable entry.
    for tier in range(3):
        entries = []
        for e in range(8):
            event = tier * 8 + e
            key = 0 if e == 0 else 19 + event
            entries.append((key, [(SELECTED, CMD_SELECT_EVENT, event), (FIRE, CMD_CAREER_RACE, 0)]))
        nodes[36 + tier] = (FE_EVENTS[tier], lst(entries), [(BACK, MOVE, 43 + tier)])
        cmds = [(FIRE, MOVE, 36 + tier), (BACK, MOVE, 22)]
        if tier > 0:
            cmds.append((LEFT, CMD_GOTO, 43 + tier - 1))
        if tier < 2:
            cmds.append((RIGHT, CMD_GOTO, 43 + tier + 1))
        nodes[43 + tier] = (43 + tier, -1, cmds)
    # 46: queued messages; 47: one-time hints; 48: rating up (FIRE goes to the stored node).
    nodes[46] = (46, -1, [(FIRE, CMD_NEXT_MESSAGE, 0), (BACK, CMD_NEXT_MESSAGE, 0)])
    nodes[47] = (47, -1, [(FIRE, POP, 0), (BACK, POP, 0)])
    nodes[48] = (48, -1, [(FIRE, CMD_RETURN, 0)])
    # 49: first node of the race screen (screen 1).
    nodes[49] = (49, -1, [])
    return nodes, lists


def layouts_bytes():
    table = layouts()
    count = max(table) + 1
    out = [struct.pack('>h', count)]
    for lid in range(count):
        segs, elems = table.get(lid, ([], []))
        assert len(segs) < 256 and len(elems) < 256
        out.append(struct.pack('>B', len(segs)))
        for name, start, end in segs:
            assert 0 <= start < end < CHILD
            out.append(struct.pack('>Bhh', name, start, end))
        out.append(struct.pack('>B', len(elems)))
        for e in elems:
            assert len(e) == 11
            out.append(struct.pack('>11h', *e))
    return b''.join(out)


def flow_bytes():
    """The front end's table, then the race's (ActionTrack.useTable)."""
    return table_bytes(*flow()) + table_bytes(*race_flow())


def table_bytes(nodes, lists):
    count = max(nodes) + 1
    assert count <= 127 and len(lists) <= 127
    out = [struct.pack('>b', count)]
    for nid in range(count):
        ref, lst, cmds = nodes.get(nid, (-1, -1, []))
        assert len(cmds) <= 4, nid
        out.append(struct.pack('>hhb', ref, lst, len(cmds)))
        for trigger, action, param in cmds:
            out.append(struct.pack('>bbh', trigger, action, param))
    out.append(struct.pack('>b', len(lists)))
    for kind, entries in lists:
        assert len(entries) <= 127
        out.append(struct.pack('>bb', kind, len(entries)))
        for key, cmds in entries:
            assert len(cmds) <= 3
            out.append(struct.pack('>hb', key, len(cmds)))
            for trigger, action, param in cmds:
                out.append(struct.pack('>bbh', trigger, action, param))
    return b''.join(out)


def write_all(outdir):
    """Writes layouts2.bin and flow.bin into outdir."""
    for name, data in (('layouts2.bin', layouts_bytes()), ('flow.bin', flow_bytes())):
        with open(os.path.join(outdir, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    import sys
    write_all(sys.argv[1] if len(sys.argv) > 1 else '.')
