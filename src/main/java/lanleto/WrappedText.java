package lanleto;

/**
 * Holds a pool of ten scratch strings from getText and a ring of 25 line strings from
 * nextPoolBuffer; both are reused in rotation, so a returned string stays valid only until the
 * pool wraps around.
 */
public final class WrappedText implements GameConfig, ResourceTable {
 public PackedString text;
 public short[] lineBreaks;
 public Object[] fontHandles;
 private int nextIndex;
 private int lineIndex;
 private PackedString current;
 private PackedString[] buffers;
 private PackedString[] lines;
 private int[] pageFirstLines;
 private int[] pageLineCounts;
 private int pageCount;
 private int scroll;
 int mode;
 
 public WrappedText() {
  if (this.buffers == null) {
   this.buffers = new PackedString[10];
   for (int index = 0; index < 10; ++index) this.buffers[index] = new PackedString();
  } 
  this.lines = new PackedString[25];
  for (int i = 0; i < 25; ++i) this.lines[i] = new PackedString(200);
 }
 
 public final void drawText(PackedString text, int font, int x, int y, int flags) {
  if (text != null) {
   CharCodec.selectFont(this.fontHandles[font]);
   if ((flags & 0x2) != 0) {
    // Bit 2 (vertical centre) moves the text up by half of (line pitch minus glyph height), then
    // the bit is cleared.
    y -= CharCodec.getLinePitch() - CharCodec.getGlyphHeight() >> 1;
    flags &= 0xFFFFFFFD;
   } 
   CharCodec.drawTextAt(text, x, y, flags);
  } 
 }
 
 public final int fontLinePitch(int i) {
  CharCodec.selectFont(this.fontHandles[i]);
  return CharCodec.getLinePitch();
 }
 
 public final PackedString getText(int index) {
  PackedString buffer = this.buffers[this.nextIndex];
  // Rotates through the ten buffers, so the eleventh call reuses the first buffer's storage.
  this.nextIndex = (this.nextIndex + 1) % 10;
  if (index <= 1) return CharCodec.prepareBuffer(CharCodec.getCurrentLanguage(), index, buffer); 
  return CharCodec.prepareBuffer(index, buffer);
 }
 
 public final PackedString nextPoolBuffer() {
  int next;
  // Wraps from slot 24 back to slot 0 and clears the slot, so older lines are overwritten after 25
  // calls.
  if ((next = this.lineIndex + 1) >= 25) next = 0; 
  this.current = this.lines[next];
  this.current.setLength(0);
  this.lineIndex = next;
  return this.current;
 }
 
 public final void appendTextId(int textId) {
  this.current.append(getText(textId));
 }
 
 /**
  * Appends n in decimal to the current line, e.g. -305 appends "-305"; leading zeros are skipped
  * because place stays 0 until the first nonzero digit.
  */
 public final void appendNumber(int n) {
  PackedString buffer;
  int position = (buffer = this.current).getLength();
  if (n == 0) {
   buffer.setLength(position + 1);
   buffer.setCharAt(position, '0');
   return;
  } 
  if (n < 0) {
   buffer.setLength(position + 1);
   buffer.setCharAt(position++, '-');
   n = -n;
  } 
  int number = n;
  int place;
  int digit;
  int printSign = place = 0;
  int value = 1000000000;
  while (value > 0) {
   if ((digit = number / value) != 0 || place != 0) {
    place = 1;
    buffer.setLength(position + 1);
    buffer.setCharAt(position++, (char)(digit + 48));
   } 
   number -= digit * value;
   value /= 10;
  } 
 }
 
 public final int measureWrapped(PackedString text, int index, int width) {
  CharCodec.selectFont(this.fontHandles[index]);
  this.text = text.duplicate();
  CharCodec.wrapText(this.text, this.lineBreaks, width);
  // lineBreaks[0] holds the number of wrapped lines, and the later entries hold positions in text.
  return this.lineBreaks[0];
 }
 
 /**
  * Copies template into dest, replacing a backslash followed by a base-36 digit with args[digit]
  * in decimal, so "\0/\1" with {3, 7} gives "3/7". A doubled backslash writes one backslash.
  */
 public final void formatTemplate(PackedString dest, PackedString template, int[] args) {
  int result = 0;
  int len = template.getLength();
  int flag = 0;
  for (int i = 0; i < len; ++i) {
   char c = template.charAt(i);
   if (flag != 0) {
    if (c == '\\') {
     dest.setCharAt(result++, c);
    } else {
     int n = Character.digit(c, 36);
     dest.setLength(result);
     int v = args[n];
     PackedString dest2 = dest;
     getText(24);
     boolean neg; if (neg = (v < 0)) v = -v; 
     int pos = dest2.getLength();
     if (v == 0) {
      dest2.setCharAt(pos++, '0');
     } else {
      int number = v;
      int num2 = 0;
      int place = 0;
      int value = 1000000000;
      while (value > 0) {
       int digit;
       if ((digit = number / value) != 0 || place != 0) {
        if (neg && place == 0) dest2.setCharAt(pos++, '-'); 
        place = 1;
        dest2.setCharAt(pos++, (char)(digit + 48));
       } 
       number -= digit * value;
       value /= 10;
      } 
     } 
     dest2.setLength(pos);
     result = dest.getLength();
    } 
    flag = 0;
   } else if (c == '\\') {
    flag = 1;
   } else {
    dest.setCharAt(result++, c);
   } 
  } 
  dest.setLength(result);
 }
 
 public final void drawLines(int x, int y, int width, int height, int mode) {
  if (this.mode != mode) {
   PackedString string = getText(mode);
   if (mode == 40) string = string.substituteString(RaceCanvas.getInstance().getVersion()); 
   int length = measureWrapped(string, 4, width - x);
   int perPage = (height - y) / fontLinePitch(4);
   // Sized for one page per perPage lines plus a partial page, e.g. 23 lines at 10 per page gives
   // 3.
   this.pageFirstLines = new int[length / perPage + 1]; this.pageLineCounts = new int[length / perPage + 1];
   int filled = 0;
   int cap = 0;
   // split the wrapped lines into pages; a page never starts on a '|' mark
   for (int index = 1; index < length + 1; ++index) {
    if (filled == 0) {
     if (this.text.charAt(this.lineBreaks[index]) == '|')
      continue; 
     this.pageFirstLines[cap] = index - 1;
    } 
    if (++filled == perPage) {
     this.pageLineCounts[cap] = filled;
     ++cap;
     filled = 0;
    } 
   } 
   if (filled != 0) {
    // A partial last page gets one line more than it filled; the draw step limits count to the
    // lines that remain.
    this.pageLineCounts[cap] = filled + 1;
    ++cap;
   } 
   this.pageCount = cap;
   this.scroll = 0;
   this.mode = mode;
  } else if (mode != 40) {
   measureWrapped(getText(this.mode), 4, width - x);
  } 
  int start = this.pageFirstLines[this.scroll];
  int lw = this.pageLineCounts[this.scroll];
  CharCodec.selectFont(this.fontHandles[4]);
  int count = Math.min(this.lineBreaks[0] - start, lw);
  CharCodec.drawChars(this.text, this.lineBreaks, start + 1, count, x, y, 20);
 }
 
 public final void scrollBy(int offset) {
  this.scroll += offset;
  if (this.scroll < 0) this.scroll = 0; 
  // With pageCount 0 this sets scroll to -1, so a clamp with no pages leaves scroll out of range.
  if (this.scroll >= this.pageCount) this.scroll = this.pageCount - 1;
 }
 
 public final boolean canScroll(int offset) {
  boolean result = false;
  if ((offset += this.scroll) >= 0 && offset < this.pageCount) result = true; 
  return result;
 }
 
 public final PackedString formatPageInfo(PackedString text) {
  // Fills the page template with the one-based page number and the page count, e.g. page 2 of 5.
  formatTemplate(text, getText(29), new int[] { this.scroll + 1, this.pageCount });
  return text;
 }

 // RaceScene (21 calls): a fresh line buffer; the race's name for nextPoolBuffer.
 public final PackedString newBuilder() {
  return nextPoolBuffer();
 }
 // RaceScene.updateCars (checkpoint speed message) and the HUD texts: appends to the current line.
 public final void append(PackedString s) {
  this.current.append(s);
 }
 // RaceScene.getLabelText (average speed unit): appends to the current line.
 public final void append(String s) {
  this.current.append(s);
 }
 // RaceScene.updateCars: appends a number built elsewhere to the current line.
 public final void appendValue(PackedString s) {
  this.current.append(s);
 }
 // RaceScene (4 calls): the race's name for formatTemplate.
 public final void format(PackedString dest, PackedString template, int[] args) {
  formatTemplate(dest, template, args);
 }
 // RaceScene.initViewport: marks a text id as laid out (mode holds the id last laid out).
 public final void setLayout(int mode) {
  this.mode = mode;
 }
 // RaceScene (race teardown): empties every line and the page.
 public final void clear() {
  for (int i = 0; i < 25; ++i) this.lines[i].setLength(0);
  this.lineIndex = 0;
  this.pageCount = 0;
  this.scroll = 0;
  this.current = this.lines[0];
 }
 // BoardScreen (GameConfig's names): a text by id.
 public final PackedString getString(int index) {
  return getText(index);
 }
 // BoardScreen: whether the page offset from the current one exists.
 public final boolean canMove(int offset) {
  return canScroll(offset);
 }
 // BoardScreen: the paged text id in the region's left, top, right and bottom edges.
 public final void drawPagedText(int x, int y, int width, int height, int mode) {
  drawLines(x, y, width, height, mode);
 }
 // BoardScreen: the next drawLines lays its text out again.
 public final void refresh() {
  this.mode = -1;
 }
 // BoardScreen: turns the page.
 public final void scroll(int offset) {
  scrollBy(offset);
 }
 // BoardScreen: the page x/y text.
 public final PackedString getStatusText(PackedString text) {
  return formatPageInfo(text);
 }
}
