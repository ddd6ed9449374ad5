/*
 * Runs a screen's navigation flow as a stack of node ids over two tables read from one stream: a
 * node table (ref, list index, timer, state, action, four effect words) and a table of selectable
 * child lists. Requests such as enterNode, requestPush, requestReplace, setModeWait and effect
 * subtype 3 only record a mode and target. update carries them out once the top node is idle,
 * playing its exit animation first when one exists. select and playSegment start timed states that
 * update drives through the renderer. advance ends them and moves on to finish, leaveNode or the
 * next child. handleInput turns key presses into effects and list steps, and draw paints the stack
 * bottom to top, optionally caching all but the top node in an image.
 */
package lanleto;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActionTrack {
    // Each node occupies 9 ints: ref, child index, timer, state, action, then 4 packed effect entries.
    private int[] nodes;
    /**
     * Per list: [entry count, selected index, navigation mode, wrap flag], then 4 ints per entry:
     * a condition id for gameScreen.testCondition and three packed effect words.
     */
    private int[][] children;
    public GameScreen gameScreen;
    public Animator renderer;
    public short depth;
    /**
     * Node ids from bottom to top; depth counts the used slots and the array has room for 8.
     */
    private short[] stack;
    /**
     * Pending transition: 0 none, 1 enter (clear and push), 2 push, 3 pop, 4 replace top, 5 hand
     * off to RaceCanvas.
     */
    public int mode;
    private int target;
    private int pendingId;
    private Image cacheImage;
    /**
     * Set on every push and pop; draw rebuilds the cached lower layers only while it is set.
     */
    private boolean dirty;
    public boolean cached;
    /**
     * Countdown in the same units as update's delta, shared by every node; setNodeAction loads 500
     * for actions -4 and -5.
     */
    private int timer;

    public ActionTrack() {
    }

    public ActionTrack(DataInputStream dis, Animator renderer) {
        nodes = null;
        children = null;
        gameScreen = null;
        this.renderer = null;
        depth = 0;
        this.stack = new short[8];
        target = -1;
        pendingId = -1;
        this.renderer = renderer;
        animator = renderer;
        // The stack starts with one -1 entry, so depth is 1 before anything is pushed.
        this.stack[0] = -1;
        depth = 1;
        mode = 0;
        readNodes(dis);
        // flow.bin holds a second table after the first, the race screen's nodes (ids 36-57 as
        // the race numbers them); useTable switches between the two.
        tables[0] = nodes;
        tables[2] = children;
        readNodes(dis);
        tables[1] = nodes;
        tables[3] = children;
        nodes = (int[]) tables[0];
        children = (int[][]) tables[2];
        childLists = children;
    }

    // {front-end nodes, race nodes, front-end lists, race lists}
    private final Object[] tables = new Object[4];

    /** Screen 0 (the front end) or 1 (the race): the node table that the flow runs on. */
    public final void useTable(int screen) {
        // Each table keeps its own lists, so a list's selected index survives a switch and back.
        nodes = (int[]) tables[screen];
        children = (int[][]) tables[2 + screen];
        childLists = children;
    }

    /**
     * gameScreen is told about the new top node before dirty is raised.
     */
    public final void push(int id) {
        stack[depth++] = (short)id;
        currentUnit = id;
        gameScreen.onNodeOnTop(id);
        dirty = true;
    }

    private void pop() {
        depth--;
        // currentUnit becomes -1 when the stack empties, and gameScreen is only notified when a
        // node remains.
        currentUnit = depth > 0 ? stack[depth - 1] : -1;
        if (depth > 0) {
            gameScreen.onNodeOnTop(stack[depth - 1]);
        }
        dirty = true;
    }

    /**
     * Pops every entry, the initial -1 included, so depth ends at 0; enterNode's path pushes
     * straight after this.
     */
    public final void clear() {
        while (depth > 0) {
            pop();
        }
    }

    /**
     * The renderer is advanced first, then the top node: an idle node may start a pending
     * transition, and a busy one (state 1, 2 or 3) advances by its action.
     */
    public final void update(int delta) {
        renderer.update(delta);
        renderer.animate(delta);
        int nodeIdx = currentNode();
        int state = getNodeState(nodeIdx);

        if (state == 0) {
            if (mode != 0) {
                // While the screen reports itself active the node goes to state 4, which the
                // else-if below skips. setCurrentIdle returns it to 0 so the transition is tried
                // again.
                if (gameScreen.isActive()) {
                    setNodeState(nodeIdx, 4);
                    return;
                }
                // A push keeps the current node on the stack, so its exit animation is skipped.
                if (mode == 2) {
                    leaveNode(nodeIdx);
                    return;
                }
                ActionTrack track = this;
                int ref = track.getNodeRef(nodeIdx);
                int action = track.gameScreen.getExitAction(nodeIdx);
                // Actions -4 and -5 are timed and keep running even without an animation. Any
                // other action falls back to an immediate leaveNode when there is no ref or no
                // duration.
                if (action != -4 && action != -5
                        && (ref == -1
                        || track.renderer.getDuration(ref, 0) == -1)) {
                    action = -1;
                }
                if (action == -1) {
                    track.leaveNode(nodeIdx);
                    return;
                } else {
                    // State 2 plus the exit action make later updates run the animation; advance
                    // then calls leaveNode.
                    track.setNodeState(nodeIdx, 2);
                    track.setNodeAction(nodeIdx, action);
                    return;
                }
            }
        } else if (state != 4) {
            int timerval;
            int imgRef;
            int spriteCount;
            // Dispatch on the stored action; -2 and segment numbers fall to default.
            switch (timerval = nodes[nodeIdx * 9 + 4]) {
                default:
                    imgRef = getNodeRef(nodeIdx);
                    spriteCount = getNodeTimer(nodeIdx);
                    int totalFrames;
                    // Counts up to the renderer's duration, for example timer 280, delta 40 and
                    // duration 300: 320 >= 300, so the timer is clamped to 300 and advance runs.
                    if (spriteCount + delta >= (totalFrames = renderer.getDuration(imgRef, spriteCount))) {
                        setNodeTimer(nodeIdx, totalFrames);
                        advance();
                    } else {
                        setNodeTimer(nodeIdx, spriteCount + delta);
                    }
                    break;
                case -5:
                    // Both timed actions end once the 500 loaded by setNodeAction drops below 0,
                    // for example after 11 ticks of delta 50.
                    timer -= delta;
                    if (timer < 0) {
                        advance();
                    }
                    break;
                case -4:
                    timer -= delta;
                    if (timer < 0) {
                        advance();
                    }
                    break;
                case -3:
                    imgRef = getNodeRef(nodeIdx);
                    spriteCount = getNodeTimer(nodeIdx);
                    // Counts down at twice delta from the duration set by setNodeAction: 300 with
                    // delta 50 goes 200, 100, 0, and advance runs on reaching 0.
                    if ((spriteCount -= delta << 1) <= 0) {
                        spriteCount = 0;
                        setNodeTimer(nodeIdx, spriteCount);
                        advance();
                    } else {
                        setNodeTimer(nodeIdx, spriteCount);
                    }
                    break;
                case -1:
                    setNodeState(nodeIdx, 0);
                    break;
            }
        }
    }

    public final void setCurrentIdle() {
        setNodeState(currentNode(), 0);
    }

    /**
     * Starts a node after it is pushed. With no ref it is ready at once. With no enter action or
     * no duration it is also ready, with the timer at the end (duration) or at 0. Otherwise state
     * 1 animates in.
     */
    public final void select(int nodeIdx) {
        int ref = getNodeRef(nodeIdx);
        int action = gameScreen.getEnterAction(nodeIdx);
        int duration = -1;
        if (ref != -1) {
            duration = renderer.getDuration(ref, 0);
        }
        if (ref == -1) {
            finish(nodeIdx);
        } else if (action == -1 || duration == -1) {
            if (duration == -1) {
                setNodeTimer(nodeIdx, 0);
                action = -1;
            } else {
                setNodeTimer(nodeIdx, duration);
            }
            finish(nodeIdx);
        } else {
            setNodeState(nodeIdx, 1);
        }
        // Stored last, after finish has already set state 0, so an immediate finish still records
        // the action.
        setNodeAction(nodeIdx, action);
    }

    /**
     * Plays a layout segment on the top node: state 3 with the timer at the segment's start frame,
     * counted up by update's default branch.
     */
    public final void playSegment(int segment) {
        int nodeIdx = currentNode();
        int ref = getNodeRef(nodeIdx);
        int action = 0;
        // A segment the layout lacks (or -1) stores -1 as the action and leaves the node state
        // as it is; another negative segment is stored as given, with state 3 and time 0.
        if (segment >= 0) {
            action = renderer.getStartFrame(ref, segment);
        }
        if (action == -1) {
            segment = -1;
        }
        setNodeAction(nodeIdx, segment);
        if (segment != -1) {
            setNodeState(nodeIdx, 3);
            setNodeTimer(nodeIdx, action);
        }
    }

    /**
     * Ends the top node's current timed state. Effect words of category 8 fire first, then the
     * state decides the next step.
     */
    private void advance() {
        ActionTrack track = this;
        int[] ns = this.nodes;
        for (int i = 0; i < 4; i++) {
            int val = ns[track.currentNode() * 9 + 5 + i];
            if (((byte) val) == 8) {
                track.applyEffect(val);
            }
        }
        int nodeIdx = currentNode();
        switch (getNodeState(nodeIdx)) {
            case 1:
                // State 1 falls through to return after finish.
                finish(nodeIdx);
            case 0:
            default:
                return;
            case 2:
                leaveNode(nodeIdx);
                return;
            case 3:
                ActionTrack track2 = track;
                int idx = nodeIdx;
                // A finished segment leaves the node idle, re-checks its list selection and tells
                // gameScreen.
                track2.setNodeState(idx, 0);
                track2.advanceChild();
                track2.gameScreen.onNodeAnimationEnd();
                return;
        }
    }

    /**
     * Marks the node idle, notifies gameScreen and re-validates the selection of the top node's
     * list.
     */
    private void finish(int nodeIdx) {
        setNodeState(nodeIdx, 0);
        gameScreen.onNodeReady(nodeIdx);
        advanceChild();
    }

    /**
     * Carries out the recorded mode with the recorded target. Each push is followed by onNodeEnter
     * and select, so the new node starts its own enter animation.
     */
    private void leaveNode(int nodeIdx) {
        gameScreen.onNodeLeave(nodeIdx);
        ActionTrack track = this;
        int target = this.target;
        int savedMode = track.mode;
        // The mode is cleared before it is dispatched, so the pushes and selects below cannot
        // trigger this leaveNode again.
        track.mode = 0;
        switch (savedMode) {
            case 1:
                ActionTrack track2 = track;
                int t = target;
                // Mode 1 empties the stack and restarts the renderer before pushing, so the target
                // becomes the only entry.
                track.clear();
                track2.push(t);
                track2.renderer.reset();
                track2.renderer.restart();
                track.gameScreen.onNodeEnter(target);
                track.select(target);
                return;
            case 2:
                track.push(target);
                track.gameScreen.onNodeEnter(target);
                track.select(target);
                return;
            case 3:
                track.pop();
                return;
            case 4:
                track.pop();
                track.push(target);
                track.gameScreen.onNodeEnter(target);
                track.select(target);
                return;
            case 5:
                // Mode 5 changes nothing on the stack, and isWaiting stays true because mode was
                // set to 0 after savedMode was read.
                RaceCanvas.setPendingScreen(track.pendingId, target);
                return;
        }
    }

    /**
     * A node without a ref (-1) draws nothing. Otherwise the renderer draws it over the whole area
     * at the node's timer.
     */
    private void drawNode(Graphics g, int nodeIdx, int width, int height) {
        int ref = getNodeRef(nodeIdx);
        int timer = getNodeTimer(nodeIdx);
        if (ref != -1) {
            renderer.draw(g, ref, 0, 0, width, height, timer);
        }
    }

    /**
     * Draws the stack bottom to top so the top node paints last and over the others.
     */
    public final void draw(Graphics g, int width, int height) {
        short cachedDepth = depth;
        short[] cachedStack = this.stack;
        if (cached) {
            // Lower stack entries are rendered once into an off-screen image.
            if (dirty && depth > 1) {
                Graphics cg;
                if (cacheImage == null) {
                    // Created once at the first size passed in and reused afterwards.
                    cacheImage = Image.createImage(width, height);
                }
                cg = cacheImage.getGraphics();
                // Text drawing is pointed at the cache image for the lower layers, then back at g.
                CharCodec.setGraphics(cg);
                for (int i = 0; i < cachedDepth - 1; i++) {
                    drawNode(cg, cachedStack[i], width, height);
                }
                CharCodec.setGraphics(g);
                dirty = false;
            }
            if (cachedDepth > 1) {
                g.drawImage(cacheImage, 0, 0, 0);
            }
            drawNode(g, cachedStack[cachedDepth - 1], width, height);
        } else {
            for (int i = 0; i < cachedDepth; i++) {
                drawNode(g, cachedStack[i], width, height);
            }
        }
    }

    /**
     * Ignored while the top node is busy. Key words of the selected list entry fire first
     * (releasing gameScreen), then the node's four words, then list stepping. Effects only record
     * transitions, which update carries out later.
     */
    public final void handleInput(int[] keys) {
        if (isBusy()) {
            return;
        }
        GameScreen level = RaceCanvas.getInstance().getScreen();
        int[] ns = nodes;
        int keyY = keys[1];
        int keyX = keys[0];
        int listIdx = currentChildIndex();
        int i;
        if (listIdx != -1) {
            for (i = 0; i < 3; i++) {
                int val = getSelectedEntryWord((short) (i + 1));
                if (checkCondition(level, val, keyY, keyX)) {
                    this.gameScreen.release();
                    applyEffect(val);
                }
            }
        }
        for (i = 0; i < 4; i++) {
            int val = ns[currentNode() * 9 + 5 + i];
            if (checkCondition(level, val, keyY, keyX)) {
                applyEffect(val);
            }
        }
        if (listIdx != -1) {
            boolean wrap;
            int step = 0;
            int nextKeys = 65600;
            int prevKeys = 32784;
            // Lists with mode 2 step on the key masks of conditions 4 and 3, the others on those
            // of conditions 2 and 1.
            if (children[listIdx][2] == 2) {
                nextKeys = 16640;
                prevKeys = 8196;
            }
            if (level.handleKeys(keyY, keyX, nextKeys, 0)) {
                step = 1;
            } else if (level.handleKeys(keyY, keyX, prevKeys, 0)) {
                step = -1;
            }
            if (step != 0) {
                RaceCanvas.getInstance().playTrack(6);
                // readNodes sets this flag to 1 for every list.
                wrap = children[listIdx][3] == 1;
                stepChild(step, wrap);
            }
        }
    }

    /**
     * True for states 1 to 4, including the held state 4.
     */
    public final boolean isBusy() {
        return getNodeState(currentNode()) != 0;
    }

    public final boolean isWaiting() {
        return mode == 5;
    }

    public final boolean contains(short nodeIdx) {
        int i = 0;
        short[] cachedStack = this.stack;
        while (i < depth) {
            if (cachedStack[i++] == nodeIdx) {
                return true;
            }
        }
        return false;
    }

    public final void enterNode(int target) {
        this.target = target;
        mode = 1;
    }

    public final void requestPush(int target) {
        this.target = target;
        mode = 2;
    }

    public final void requestReplace(int target) {
        this.target = target;
        mode = 4;
    }

    public final void setModeWait(int pendingId, int target) {
        mode = 5;
        this.pendingId = pendingId;
        this.target = target;
    }

    public final int currentNode() {
        return stack[depth - 1];
    }

    public final int getNodeRef(int nodeIdx) {
        return nodes[nodeIdx * 9];
    }

    public final int getListIndex(int nodeIdx) {
        return nodes[nodeIdx * 9 + 1];
    }

    private int getNodeTimer(int nodeIdx) {
        return nodes[nodeIdx * 9 + 2];
    }

    private void setNodeTimer(int nodeIdx, int value) {
        nodes[nodeIdx * 9 + 2] = value;
    }

    private int getNodeState(int nodeIdx) {
        return nodes[nodeIdx * 9 + 3];
    }

    private void setNodeState(int nodeIdx, int state) {
        nodes[nodeIdx * 9 + 3] = state;
    }

    /**
     * Also prepares the timer for the chosen action: -3 starts at the full duration, -2 starts at
     * 0, and -4 and -5 load the shared 500 countdown.
     */
    private void setNodeAction(int nodeIdx, int action) {
        nodes[nodeIdx * 9 + 4] = action;
        int ref = getNodeRef(nodeIdx);
        switch (action) {
            case -5:
                timer = 500;
                break;
            case -4:
                timer = 500;
                break;
            case -3:
                setNodeTimer(nodeIdx, renderer.getDuration(ref, 0));
                break;
            case -2:
                setNodeTimer(nodeIdx, 0);
                break;
            case -1:
                break;
            default:
                break;
        }
    }

    /**
     * Index 1 to 3 picks one of the selected entry's effect words, for example selected entry 2
     * and index 1 read slot 4 + 8 + 1 = 13.
     */
    private int getSelectedEntryWord(int index) {
        int i = index;
        int ci = currentChildIndex();
        return children[ci][4 + (children[ci][1] << 2) + i];
    }

    private int currentChildIndex() {
        return getListIndex(currentNode());
    }

    public final void resetChild(int childIndex) {
        children[childIndex][1] = 0;
    }

    /**
     * Steps back one passing entry and then forward one with wrap, landing on the current entry if
     * its condition still passes, otherwise on the next one that does.
     */
    private void advanceChild() {
        int ci = currentChildIndex();
        if (ci != -1) {
            stepChild(-1, true);
            stepChild(1, true);
            applySelectionEffects();
        }
    }

    /**
     * Moves the selection by direction, skipping entries whose condition fails. At an end it wraps
     * only when allowed and moving that way, for example count 3, index 2, direction 1 gives 0;
     * otherwise it returns with the selection unchanged.
     */
    private void stepChild(int direction, boolean wrapAround) {
        int[] child = children[currentChildIndex()];
        int count = child[0];
        int index = child[1];
        boolean found = false;
        while (!found) {
            index += direction;
            if (index >= count) {
                if (direction <= 0 || !wrapAround) {
                    return;
                }
                index = 0;
            } else if (index < 0) {
                if (direction >= 0 || !wrapAround) {
                    return;
                }
                index = count - 1;
            }
            found = true;
            if (!this.gameScreen.testCondition(child[4 + (index << 2)])) {
                found = false;
            }
        }

        if (found) {
            children[currentChildIndex()][1] = (short)index;
            int nodeIdx = currentNode();
            int ref = getNodeRef(nodeIdx);
            // The node's timer jumps to the renderer's frame for the chosen entry, and category 7
            // words of the new entry fire.
            setNodeTimer(nodeIdx, renderer.getChildFrame(ref, index));
            applySelectionEffects();
        }
    }

    /**
     * Stream layout: byte node count; per node a short ref, a short list index and a byte effect
     * count, each effect as byte, byte, short. Then a byte list count; per list a byte mode and a
     * byte entry count; per entry a short condition, a byte count and effects in the same form.
     * Timer, state and action start at 0.
     */
    private void readNodes(DataInputStream dis) {
        try {
            int[] data = new int[9 * dis.readByte()];
            for (int i = 0; i < data.length; i += 9) {
                data[i] = readShortOrMinus(dis);
                data[i + 1] = readShortOrMinus(dis);
                byte effectCount = dis.readByte();
                for (int k = 0; k < effectCount; k++) {
                    data[i + k + 5] = packEntry(dis.readByte(), dis.readByte(), readShortOrMinus(dis));
                }
                // Unused effect slots get a zero word, whose category 0 never matches a condition
                // or trigger.
                for (int k = effectCount; k < 4; k++) {
                    data[i + k + 5] = packEntry((byte) 0, (byte) 0, (short) 0);
                }
            }
            this.nodes = data;
            int[][] childData = new int[dis.readByte()][];
            for (int c = 0; c < childData.length; c++) {
                int mode = dis.readByte();
                int childCount = dis.readByte();
                int[] ch = new int[4 + (childCount << 2)];
                ch[0] = childCount;
                ch[1] = 0;
                ch[2] = mode;
                ch[3] = 1;
                for (int k = 4; k < ch.length; k += 4) {
                    ch[k] = readShortOrMinus(dis);
                    byte entryCount = dis.readByte();
                    for (int j = 0; j < entryCount; j++) {
                        ch[k + 1 + j] = packEntry(dis.readByte(), dis.readByte(), readShortOrMinus(dis));
                    }
                    for (int j = entryCount; j < 3; j++) {
                        ch[k + 1 + j] = packEntry((byte) 0, (byte) 0, (short) 0);
                    }
                }
                childData[c] = ch;
            }
            this.children = childData;
        } catch (IOException e) {
            this.nodes = null;
            this.children = null;
        }
    }

    /**
     * A short that cannot be read becomes -1, the "none" value for refs and list indexes.
     */
    private static short readShortOrMinus(DataInputStream dis) {
        try {
            return dis.readShort();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Category in the low byte, operand in the next, param in the top half, for example (8, 2, 5)
     * gives 8 | 512 | 327680 = 328200.
     */
    private static int packEntry(byte opCode, byte operand, short param) {
        return (opCode & 255) | (operand << 8) | (param << 16);
    }

    /**
     * Category 7 words of the selected list entry fire whenever the selection is set or
     * re-checked.
     */
    private void applySelectionEffects() {
        for (int i = 0; i < 3; i++) {
            int val = getSelectedEntryWord((short) (i + 1));
            if (((byte) val) == 7) {
                applyEffect(val);
            }
        }
    }

    /**
     * Decodes a packed word: the low byte picks a sound cue, the next byte the action and the top
     * 16 bits, sign kept, the target.
     */
    private void applyEffect(int effectWord) {
        byte category = (byte) effectWord;
        byte subType = (byte) (effectWord >> 8);
        int data = effectWord >> 16;
        if (category == 5) {
            if (subType != 5 && subType != 16) {
                RaceCanvas.getInstance().playTrack(4);
            }
        } else if (category == 6) {
            RaceCanvas.getInstance().playTrack(5);
        } else if ((category == 2 || category == 1) && subType == 1 || subType == 6) {
            RaceCanvas.getInstance().playTrack(6);
        }
        // Subtypes 1 to 4 only record a transition for update. Any other subtype goes to
        // gameScreen.onCommand with the data.
        switch (subType) {
            default:
                gameScreen.onCommand(subType, (short) data);
                return;
            case 1:
                enterNode(data);
                return;
            case 2:
                requestPush(data);
                return;
            case 3:
                mode = 3;
                return;
            case 4:
                requestReplace(data);
                return;
        }
    }

    /**
     * Categories 1 to 6 test one key mask each, with the last argument 0, 1 or 2. Any other
     * category never matches.
     */
    private static boolean checkCondition(GameScreen level, int wordValue, int key, int touch) {
        switch ((byte) wordValue) {
            default:
                return false;
            case 1:
                return level.handleKeys(key, touch, 32784, 0);
            case 2:
                return level.handleKeys(key, touch, 65600, 0);
            case 3:
                return level.handleKeys(key, touch, 8196, 0);
            case 4:
                return level.handleKeys(key, touch, 16640, 0);
            case 5:
                return level.handleKeys(key, touch, 4128, 1);
            case 6:
                return level.handleKeys(key, touch, 524288, 2);
        }
    }

    // RaceScene.returnToMenu and BoardScreen: no node is running.
    public final boolean isIdle() {
        return !isBusy();
    }

    // RaceScene.paint: the flow changed since the last frame.
    public final boolean isDirty() {
        return dirty;
    }

    // The other build's names (UnitController, as BoardScreen calls it) for the members above.
    // currentUnit follows the top of the stack, animator is the renderer and childLists the
    // child lists of the table in use.
    public int currentUnit = -1;
    public Animator animator;
    public int[][] childLists;

    /**
     * Each method below forwards to the matching one above without changing its behaviour.
     */
    public final void startMove(int target) {
        enterNode(target);
    }

    public final void updateUnit(int delta) {
        update(delta);
    }

    public final void refreshCurrent() {
        setCurrentIdle();
    }

    public final int getUnitAux(int nodeIdx) {
        return getListIndex(nodeIdx);
    }

    public final void tickUnit(int segment) {
        playSegment(segment);
    }

    public final boolean isDelayed() {
        return isWaiting();
    }

    public final void render(Graphics g, int width, int height) {
        draw(g, width, height);
    }

    public final boolean hasState(short nodeIdx) {
        return contains(nodeIdx);
    }
}
