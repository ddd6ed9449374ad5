/*
 * Loads per-unit records and cursor-state tables from a stream, then runs a stack of active units
 * whose top is the one being updated, driven and drawn. Each frame, updateUnit advances the
 * animator and the top unit's state machine, which counts animation time toward a target phase
 * and, when a step ends, fires commands and any queued stack action. handleInput matches key input
 * against the packed commands of the top unit's current cursor entry and of the unit itself, and
 * applyEffect either queues a stack change or passes the action to tileMap. tileMap must be
 * assigned before any push, reset or update, since all of them call it.
 */
package lanleto;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * unitData keeps 11 ints per unit: 0 sprite, 1 aux state index, 2 animation time (ms), 3 state, 4 target
 * phase, 5 to 10 packed commands. stateStack lists the active unit ids, and its top is
 * currentUnit.
 */
public final class UnitController {
 public Animator animator;

 public GameScreen tileMap;
 
 private int[] unitData;
 
 public int[][] stateTable;
 
 private short[] stateStack;
 
 public short stackSize;
 
 public int pendingAction;
 
 private int pendingTarget;
 
 private Image stackImage;
 
 private boolean dirty;
 
 public boolean cacheEnabled;
 
 public int currentUnit;
 
 private int cooldown;
 
 private int pendingScreenId;
 
 public UnitController() {}

 public UnitController(DataInputStream in, Animator anim) {
  this.unitData = null; this.stateTable = null; this.tileMap = null; this.animator = null; this.stackSize = 0; this.stateStack = new short[8]; this.pendingTarget = -1; this.pendingScreenId = -1; this.currentUnit = 0;
  // The stack starts with a -1 sentinel as its only entry. The bounds-checked getters turn id -1
  // into -1, so an update then reads phase -1, and setUnitState(-1, 0) writes nothing.
  this.animator = anim; this.currentUnit = -1; this.stateStack[0] = -1; this.stackSize = 1; this.pendingAction = 0; loadData(in);
 }

 /**
  * Setting dirty makes render rebuild the cached image of the lower units.
  */
 public final void pushState(int id) { this.stateStack[this.stackSize++] = (short) id; this.currentUnit = id; this.tileMap.onNodeOnTop(id); this.dirty = true; }

 /**
  * After the last pop, currentUnit is -1, which the getters treat as no unit.
  */
 private void popState() { this.stackSize--;
  if (this.stackSize > 0) { this.currentUnit = this.stateStack[this.stackSize - 1]; this.tileMap.onNodeOnTop(this.currentUnit); }
  else this.currentUnit = -1; 
  this.dirty = true; }

 public final void clearStates() { while (this.stackSize > 0) popState();  }

 private void applyPendingAction() {
  int action = this.pendingAction; this.pendingAction = 0;
  int target = this.pendingTarget;
  // Runs the queued action and clears it before the switch. 1 replaces the whole stack, 2 pushes,
  // 3 pops, 4 swaps the top, and 5 hands a screen switch to the canvas.
  switch (action) { case 1: clearStates(); pushState(target); this.currentUnit = target; this.animator.reset(); this.animator.refresh(); this.tileMap.onNodeEnter(target); resetUnit(target); return; case 2: pushState(target); this.tileMap.onNodeEnter(target); resetUnit(target); return; case 3: popState(); return; case 4: popState(); pushState(target); this.tileMap.onNodeEnter(target); resetUnit(target); return; case 5: GameCanvas.queueSound(this.pendingScreenId, target); break; }
  return; }

 /**
  * Unit states are 0 idle, 1 enter animation, 2 exit animation, 3 cursor step and 4 blocked. State
  * 4 stays frozen here until refreshCurrent sets it back to 0.
  */
 public final void updateUnit(int dt) {
  this.animator.tick(dt);
  this.animator.step(dt);
  int id = this.currentUnit;
  int state = getUnitState(id);
  if (state != 0) { if (state == 4) return;
   
   // Phases -4 and -5 wait out the 500 ms cooldown and -3 counts down at twice dt. Any other phase
   // counts up to the animator's duration; for example, limit 500, frame 480 and dt 40 clamps to
   // 500 and ends the step.
   int idx = id * 11 + 4;
   int phase = (idx >= 0 && idx < this.unitData.length) ? this.unitData[idx] : -1;
   int sprite = getUnitSprite(id);
   int frame = getUnitCount(id);
   switch (phase) { case -5: this.cooldown -= dt; if (this.cooldown < 0) onStepEnd();  break; case -4: this.cooldown -= dt; if (this.cooldown < 0) onStepEnd();  break; case -3: frame -= dt << 1; if (frame <= 0) { setUnitCount(id, 0); onStepEnd(); } else { setUnitCount(id, frame); }  break; case -1: setUnitState(id, 0); break; default: { int limit = this.animator.getDuration(sprite, frame); if (frame + dt >= limit) { setUnitCount(id, limit); onStepEnd(); } else { setUnitCount(id, frame + dt); }  break; } }  return; }
  // An idle unit with a queued action blocks while tileMap is active, and pushes run at once.
  // Other actions first play the exit action, or run at once when there is no exit animation. In
  // state 2, onStepEnd applies the action once the animation finishes.
  if (this.pendingAction != 0) { if (this.tileMap.isActive()) { setUnitState(id, 4); return; }  if (this.pendingAction == 2) { applyPendingAction(); return; }
   int sprite = getUnitSprite(id); int range = this.tileMap.getExitAction(id);
   if (range != -4 && range != -5 && (sprite == -1 || this.animator.getDuration(sprite, 0) == -1)) range = -1;
   if (range == -1) { applyPendingAction(); return; }
   setUnitState(id, 2); setUnitTarget(id, range); } 
 }

 /**
  * An enter action with a usable sprite plays in state 1. Otherwise the unit goes idle at once,
  * with its count at full duration, or at 0 when the animator reports none.
  */
 public final void resetUnit(int id) {
  int sprite = getUnitSprite(id);
  int range = this.tileMap.getEnterAction(id);
  int duration = -1;
  if (sprite != -1) duration = this.animator.getDuration(sprite, 0);
  if (sprite == -1) { idleUnit(id); }
  else if (range != -1 && duration != -1) { setUnitState(id, 1); }
  else { if (duration == -1) { setUnitCount(id, 0); range = -1; } else { setUnitCount(id, duration); }  idleUnit(id); }  setUnitTarget(id, range); }

 /**
  * A value of 0 or more asks the animator for the start frame, and a -1 answer cancels the step;
  * state 3 then animates until onStepEnd advances the cursor.
  */
 public final void tickUnit(int value) {
  int id = this.currentUnit;
  int sprite = getUnitSprite(id);
  int frame = 0;
  if (value >= 0) frame = this.animator.getNextFrame(sprite, value);
  if (frame == -1) value = -1;
  setUnitTarget(id, value);
  if (value != -1) { setUnitState(id, 3); setUnitCount(id, frame); }
 }

 /**
  * Type-8 commands of the top unit fire at the end of every step, before the follow-up for the
  * current state.
  */
 private void onStepEnd() {
  int[] data = this.unitData;
  for (int i = 0; i < 6; i++) { int cmd; if ((byte)(cmd = data[this.currentUnit * 11 + 5 + i]) == 8) applyEffect(cmd); 
  }
  int id = this.currentUnit;
  switch (getUnitState(id)) { case 1: idleUnit(id); break; case 2: applyPendingAction(); break; case 3: setUnitState(id, 0); advanceCursor(); this.tileMap.onNodeAnimationEnd();
   break; }
 }

 private void idleUnit(int id) { setUnitState(id, 0); this.tileMap.closeUnit(id); advanceCursor(); }

 public final void refreshCurrent() { setUnitState(this.currentUnit, 0); }

 /**
  * The count slot doubles as the animation phase passed to drawFrame.
  */
 private void drawUnit(Graphics g, int id, int width, int height) {
  int sprite = getUnitSprite(id);
  int phase = getUnitCount(id);
  if (sprite != -1) this.animator.drawFrame(g, sprite, 0, 0, width, height, phase); 
 }

 public final void render(Graphics g, int width, int height) {
  g.setColor(0);
  Displayable screen = GameCanvas.getInstance();
  g.setClip(0, 0, screen.getWidth(), screen.getHeight());
  g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
  short count = this.stackSize; short[] stack = this.stateStack;
  // The cache is rebuilt only after a push or pop and only when there is more than one unit, so a
  // stable stack costs one image draw per frame.
  if (this.cacheEnabled) { if (this.dirty && this.stackSize > 1) {
    if (this.stackImage == null) this.stackImage = Image.createImage(width, height);
    Graphics sg = this.stackImage.getGraphics(); GameMidlet.useGraphics(sg);
    // cache every state below the top one in an offscreen image
    for (int i = 0; i < count - 1; i++) drawUnit(sg, stack[i], width, height); 
    GameMidlet.useGraphics(g); this.dirty = false; }
  if (count > 1) g.drawImage(this.stackImage, 0, 0, 0); 
  drawUnit(g, stack[count - 1], width, height); } else {
   for (int i = 0; i < count; i++) drawUnit(g, stack[i], width, height); 
  } 
 }

 /**
  * The current cursor entry's slot commands are tried first, then the unit's six commands, and
  * only then left and right cursor movement. State field 2 equal to 2 selects the other key masks,
  * and field 3 equal to 1 allows wrapping.
  */
 public final void handleInput(int[] input) {
  if (isBusy()) return;
  GameScreen board = GameCanvas.getInstance().getState(); int[] data = this.unitData; int y, x;
  int current = getCurrentAux(); 
  if (current != -1) {
   for (int i = 0; i < 3; i++) { int cmd;
    if (tryTile(board, cmd = getSlotEntry((short)(i + 1)), y = input[1], x = input[0])) { this.tileMap.release(); applyEffect(cmd); return; } 
   } 
  } 
  for (int i = 0; i < 6; i++) { int cmd;
   if (tryTile(board, cmd = data[this.currentUnit * 11 + 5 + i], y = input[1], x = input[0])) { applyEffect(cmd); return; } 
  } 
  if (current == -1) return;
  int direction = 0;
  int rightKeys = 65600;
  int leftKeys = 32784;
  if (this.stateTable[current][2] == 2) { rightKeys = 16640; leftKeys = 8196; } 
  if (board.handleKeys(y = input[1], x = input[0], rightKeys, 0)) { direction = 1; }
  else if (board.handleKeys(y, x, leftKeys, 0)) { direction = -1; }
  if (direction != 0) { GameCanvas.getInstance().playEffect(6); moveCursor(direction, (this.stateTable[current][3] == 1)); }
 }

 public final boolean isBusy() { 
  if (getUnitState(this.currentUnit) != 0) return true;
  return false; 
 }

 public final boolean isDelayed() { 
  if (this.pendingAction == 5) return true;
  return false; 
 }

 public final boolean isIdle() { 
  if (getUnitState(this.currentUnit) == 0 && this.pendingAction == 0) return true;
  return false; 
 }

 public final boolean hasState(short id) { short[] stack = this.stateStack;
  for (int i = 0; i < this.stackSize; i++) { if (stack[i] == id) return true; 
  } 
  return false; 
 }
 
 /**
  * A still-queued action runs before the new one replaces it, so two quick commands both take
  * effect in order. The same holds for the three methods below.
  */
 public final void startMove(int id) { if (this.pendingAction != 0) applyPendingAction(); 
  this.pendingTarget = id;
  this.pendingAction = 1; }

 public final void startAttack(int id) { if (this.pendingAction != 0) applyPendingAction(); 
  this.pendingTarget = id;
  this.pendingAction = 2; }

 public final void startSkill(int id) { if (this.pendingAction != 0) applyPendingAction(); 
  this.pendingTarget = id;
  this.pendingAction = 4; }

 public final void startDelayed(int id, int arg) { if (this.pendingAction != 0) applyPendingAction(); 
  this.pendingAction = 5;
  this.pendingScreenId = id;
  this.pendingTarget = arg;
 }

 public final int getUnitSprite(int id) {
  int idx = id * 11;
  return (idx >= 0 && idx < this.unitData.length) ? this.unitData[idx] : -1;
 }
 
 public final int getUnitAux(int id) {
  int idx = id * 11 + 1;
  return (idx >= 0 && idx < this.unitData.length) ? this.unitData[idx] : -1;
 }
 
 private int getUnitCount(int id) {
  int idx = id * 11 + 2;
  return (idx >= 0 && idx < this.unitData.length) ? this.unitData[idx] : -1;
 }

 private void setUnitCount(int id, int value) {
  int idx = id * 11 + 2;
  if (idx >= 0 && idx < this.unitData.length) this.unitData[idx] = value; 
 }

 private int getUnitState(int id) {
  int idx = id * 11 + 3;
  return (idx >= 0 && idx < this.unitData.length) ? this.unitData[idx] : -1;
 }

 private void setUnitState(int id, int state) {
  int idx = id * 11 + 3;
  if (idx >= 0 && idx < this.unitData.length) this.unitData[idx] = state;
 }

 /**
  * -2 zeroes the count, -3 sets it to full duration so phase -3 can count down, and -4 and -5 arm
  * the 500 ms cooldown.
  */
 private void setUnitTarget(int id, int target) { this.unitData[id * 11 + 4] = target;
  int sprite = getUnitSprite(id);
  switch (target) { case -2: setUnitCount(id, 0); break; case -3: setUnitCount(id, this.animator.getDuration(sprite, 0)); break; case -5: this.cooldown = 500; break; case -4: this.cooldown = 500; break; }
 }

 /**
  * A state row holds the entry count, the cursor, the size byte and the wrap flag, then four ints
  * per entry: a condition and three slot commands. With cursor 2, the offset is 12 and slot 1
  * reads index 13.
  */
 private int getSlotEntry(int index) {
  int state = getCurrentAux();
  int offset = 4 + (this.stateTable[state][1] << 2);
  return this.stateTable[state][offset + index];
 }

 private int getCurrentAux() { return getUnitAux(this.currentUnit); }

 /**
  * Stepping back and then forward re-selects the current entry if its condition still holds,
  * otherwise the first later entry that passes.
  */
 private void advanceCursor() {
  if (getUnitAux(this.currentUnit) != -1) {
   moveCursor(-1, true);
   moveCursor(1, true);
   checkSlots(); }
 }

 /**
  * Entries whose condition fails tileMap.testCondition are skipped. Without wrap, stepping past
  * either end returns with the cursor unchanged.
  */
 private void moveCursor(int step, boolean wrap) {
  int[] states;
  int width = (states = this.stateTable[getCurrentAux()])[0];
  int i = states[1];
  boolean flag = false;
  while (!flag) {
   if ((i += step) >= width) {
    if (step <= 0 || !wrap) return; 
    i = 0;
   } else if (i < 0) {
    if (step >= 0 || !wrap) return; 
    i = width - 1;
   } 
   flag = true;
   if (!this.tileMap.testCondition(states[4 + (i << 2)])) flag = false; 
  } 
  if (flag) {
   this.stateTable[getCurrentAux()][1] = (short)i;
   int id = this.currentUnit;
   int sprite = getUnitSprite(id);
   setUnitCount(id, this.animator.getStepped(sprite, i));
   checkSlots();
  } 
 }

 /**
  * Type-7 slot commands fire automatically whenever the cursor lands on an entry.
  */
 private void checkSlots() {
  for (int i = 0; i < 3; i++) { int cmd;
   if ((byte)(cmd = getSlotEntry((short)(i + 1))) == 7) applyEffect(cmd);
  } 
 }

 /**
  * For example, 0x00050201 decodes to type 1, action 2 and argument 5. The arithmetic shift keeps
  * negative arguments negative, and since && binds tighter than ||, slot 6 plays effect 6 whatever
  * its type.
  */
 private void applyEffect(int value) {
  byte type = (byte)value;
  byte slot = (byte)(value >> 8);
  int param = value >> 16;
  if (type == 5) { if (slot != 5 && slot != 14) GameCanvas.getInstance().playEffect(4); }
  else if (type == 6) { GameCanvas.getInstance().playEffect(5); }
  else if ((type == 2 || type == 1) && slot == 1 || slot == 6) { GameCanvas.getInstance().playEffect(6); }
  // Actions 1, 2 and 4 queue stack changes with param as the unit id, and action 3 queues a pop.
  // Every other action goes to tileMap.
  switch (slot) { case 1: startMove(param); break; case 2: startAttack(param); break; case 3: this.pendingAction = 3; break; case 4: startSkill(param); break; default: this.tileMap.onCommand(slot, (short)param); break; }
 }

 /**
  * The command's type picks the key mask and mode that handleKeys checks. Types outside 1 to 6
  * never match.
  */
 private static boolean tryTile(GameScreen screen, int cmd, int y, int x) {
  switch ((byte)cmd) { case 5: return screen.handleKeys(y, x, 4128, 1);
   case 6: return screen.handleKeys(y, x, 524288, 2);
   case 1: return screen.handleKeys(y, x, 32784, 0);
   case 4: return screen.handleKeys(y, x, 16640, 0);
   case 2: return screen.handleKeys(y, x, 65600, 0);
   case 3: return screen.handleKeys(y, x, 8196, 0); }
  return false;
 }

 /**
  * The unit count byte is followed by, for each unit, a sprite short, an aux short and a command
  * count, then type, action and argument for each command, padded with zero entries to six. The
  * state tables follow in the same style, and an IOException leaves both tables null.
  */
 private void loadData(DataInputStream in) {
  try { int[] unitBuf = new int[11 * in.readByte()];
   for (int i = 0; i < unitBuf.length; i += 11) { int[] unit;
    (unit = unitBuf)[i] = readShortSafe(in);
    unit[i + 1] = readShortSafe(in);
    byte count = in.readByte();
    int j;
    for (j = 0; j < count; j++) unit[i + j + 5] = packEntry(in.readByte(), in.readByte(), readShortSafe(in)); 
    for (j = count; j < 6; j++) unit[i + j + 5] = packEntry((byte)0, (byte)0, (short)0); 
   } 
   this.unitData = unitBuf;
   int[][] stateBuf = new int[in.readByte()][];
   for (int i = 0; i < stateBuf.length; i++) {
    byte size = in.readByte();
    short amt = in.readByte();
    int[] _state = new int[(amt << 2) + 4];
    _state[0] = amt; _state[1] = 0; _state[2] = size; _state[3] = 1;
    for (int j = 4; j < _state.length; j += 4) {
     _state[j] = readShortSafe(in);
     size = in.readByte(); int k;
     for (k = 0; k < size; k++) _state[j + 1 + k] = packEntry(in.readByte(), in.readByte(), readShortSafe(in)); 
     for (k = size; k < 3; k++) _state[j + 1 + k] = packEntry((byte)0, (byte)0, (short)0); 
    } 
    stateBuf[i] = _state;
   } 
   this.stateTable = stateBuf; return;
  } catch (IOException ex) { this.unitData = null; this.stateTable = null; 
   return; }
 }

 /**
  * A failed read yields -1, which the getters and callers already treat as none.
  */
 private static short readShortSafe(DataInputStream dis) { try { return dis.readShort(); } catch (IOException ioe) { return -1; }
 }
 
 // low byte: entry type, second byte: action, upper half: argument
 private static int packEntry(byte a, byte b, short s) { return a & 0xFF | (b) << 8 | s << 16;
 }
}
