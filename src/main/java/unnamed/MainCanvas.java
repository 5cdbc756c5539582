/*
 * Runs the whole game on one full-screen canvas. A thread started by startGame calls update and
 * then forces a repaint on every frame. Both methods switch on the shared screenState byte: update
 * reads input and changes state, and paint draws the matching screen into an off-screen image that
 * is then copied to the display. Key events from the UI thread only set bits; updateKeys folds
 * them into keyStateBits once per frame, and consumeKey reads and clears them. Battles pass
 * battleMap's selected and target units through menu, targeting, animation, experience and
 * dialogue states. Loading is spread over many frames through loadStep or timer, and settings and
 * save slots go to records of the "dgt" record store.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * FullCanvas gives a canvas that covers the whole screen, soft key areas included; Runnable
 * supplies the game loop in run.
 */
public final class MainCanvas extends FullCanvas implements Runnable {

    /**
     * Set by the constructor to the canvas being built, so other classes can reach the running
     * game through this static field.
     */
    public static MainCanvas instance;

    /**
     * Helper whose instance methods draw unit panels and dialogue; the static Painter methods for
     * panels, progress bars and story text are called directly.
     */
    public Painter painter;

    /**
     * Bits from mapKeyCode for keys pressed or auto-repeated since the last updateKeys; written on
     * the UI thread under the canvas lock and cleared every frame.
     */
    public int keyPressedBits = 0;

    /**
     * Bits for keys released since the last updateKeys; a key pressed and released within one
     * frame stays here for one extra frame so its tap is still seen once.
     */
    public int keyReleasedBits = 0;

    /**
     * Keys counted as down by game logic; consumeKey clears bits here, so a held key acts once
     * until keyRepeated or a new press sets it again.
     */
    public int keyStateBits = 0;

    /**
     * True while the canvas is hidden; the game loop then yields instead of updating or drawing.
     */
    public boolean paused;

    /**
     * Loop condition of run; when it becomes false the loop ends and saveAndExit runs.
     */
    public boolean running;

    /**
     * Chooses which phase state 109 starts: true for the enemy phase, false for the player phase;
     * it is cleared once that phase has begun.
     */
    public boolean enemyTurn;

    /**
     * Scene event flags A to H are cleared by resetBattle and saved with each slot; this class
     * reads A, B and D for reinforcements and E, F and G for scene events, and other classes set
     * them.
     */
    public boolean eventFlagA;

    public boolean eventFlagB;

    public boolean eventFlagC;

    public boolean eventFlagD;

    public boolean eventFlagE;

    public boolean eventFlagF;

    public boolean eventFlagG;

    public boolean eventFlagH;

    /**
     * Set when the action menu offers a plain attack; with selection 0 it routes confirm to attack
     * targeting instead of a skill.
     */
    public boolean specialEnabled;

    /**
     * Marks a two-entry action menu whose first entry is the skill entry rather than an attack.
     */
    public boolean supportEnabled;

    /**
     * Time at the end of the previous frame, used by run to size the sleep that keeps a fixed
     * frame period.
     */
    public long lastFrameTime;

    /**
     * Current state of the screen state machine. update and paint both switch on it, so a value
     * handled by only one of them either draws nothing new or ignores input.
     */
    public static byte screenState;

    /**
     * State to go back to from shared screens such as help, sound, slot loading and the experience
     * screen; several of them also use it to put the caller's cursor back on the entry that opened
     * them.
     */
    public static byte returnState;

    /**
     * Counts update calls and wraps to 0 after 10000; drawing code derives animation frames from
     * it with division and modulo.
     */
    public static int frameCounter = 0;

    /**
     * Countdown or step counter whose meaning depends on screenState: logo frames, image load
     * index, banner delay, quote time, or the page shown in state 110.
     */
    public static int timer = 0;

    /**
     * Holds the experience countdown while the level-up text of state 2 borrows timer, so state 16
     * resumes from the same point.
     */
    public static int savedTimer = 0;

    /**
     * Size of the off-screen buffer, fixed at 176 by 208 in the constructor; most drawing uses
     * GameData's screen size instead.
     */
    public static short screenWidth;

    public static short screenHeight;

    /**
     * Off-screen image that paint draws each screen into before copying it to the display in one
     * step.
     */
    public Image backBuffer;

    public Graphics backGraphics;

    /**
     * Stream of the current scene's map resource; loadAssets drops both references at its last
     * stage.
     */
    public static InputStream mapStream;

    public DataInputStream mapReader;

    /**
     * Progress counter for staged loading: 0 to 8 in states 14 and 116, 0 to 100 in state 38. Each
     * caller sets it to 0 before entering those states.
     */
    public int loadStep;

    public BattleMap battleMap = new BattleMap();

    /**
     * Index of the current scene, 0 to 21, used to look up maps, images, dialogue and chapterTable
     * rows; loadStage forces values outside that range to 0.
     */
    public int sceneId;

    /**
     * Title menu images while at the title, 8 entries; loadAssets replaces the array with 21
     * battle images, which are passed to battleMap.render.
     */
    public Image[] startImages;

    /**
     * Images released when state 12 ends.
     */
    public Image[] cachedImages;

    /**
     * Highlighted entry of whichever menu is open. Several screens set it before returning, so the
     * caller's cursor lands on the entry that opened them.
     */
    public int selection;

    /**
     * Number of characters revealed so far in the text of the current screen; reset to 0 whenever
     * a new text starts.
     */
    public int textIndex;

    public int cursorDelay;

    /**
     * Line of the chapter text shown in state 17; reset when the last line is passed.
     */
    public int lineIndex;

    /**
     * Map cell under the cursor. The movement code clamps it to 0 and to the map size minus one.
     */
    public int cursorCol;

    public int cursorRow;

    /**
     * Cell where the current unit was picked; -1 marks that no unit is selected.
     */
    public int selectedCol;

    public int selectedRow;

    public int savedSelectedCol;

    public int savedSelectedRow;

    /**
     * When false, cursor movement and unit selection in state 0 are ignored, while the confirm key
     * is still consumed.
     */
    public boolean inputEnabled;

    /**
     * Two images loaded per scene by loadAssets; the ending screen 108 draws entry 0 as a
     * background and entry 1 as a three-frame strip.
     */
    public static Image[] menuImages = new Image[8];

    /**
     * Turn number of the battle, reset by resetBattle and saved with the slot; spawnReinforcements
     * and state 109 key events to it.
     */
    public static int turnCount = 0;

    /**
     * resetBattle sets only the first two entries, both to 2500.
     */
    public static int[] resources = new int[3];

    /**
     * Cells returned by getAttackCells when attack targeting starts in state 102.
     */
    public Vector attackTargets;

    /**
     * Cells returned by getMoveCells when skill targeting starts in state 102.
     */
    public Vector supportTargets;

    /**
     * Result of drawSkillFlash, written by paint and read by update in state 1 on the next frame
     * to end the skill animation.
     */
    public boolean flashFinished;

    public Font font;

    /**
     * Music setting. The constructor loads it from record 1 and saveAndExit writes it back;
     * playSound does nothing while it is false.
     */
    public static boolean soundOn = true;

    /**
     * Unlock flags that state 5 checks for scenes 3, 5 and 7 in that order; state 25 sets one when
     * sendSms returns true.
     */
    public static boolean purchasedA = false;

    public static boolean purchasedB = false;

    public static boolean purchasedC = false;

    public long frameElapsed;

    public Image logoImage;

    /**
     * True when state 38 is loading for a saved slot, so loading ends by restoring that slot
     * instead of starting the scene fresh.
     */
    public boolean saveMode;

    /**
     * Current dialogue line of the scene in state 114. It is saved with the slot and set forward
     * directly by endBattle and handleSceneEvents.
     */
    private int focusIndex;

    /**
     * Text of the level-up message or skill quote, revealed by textIndex.
     */
    public String dialogText;

    /**
     * Skill animation created at step 5 of state 116 and drawn by drawSkillFlash.
     */
    private FlashAnimation flashAnim;

    /**
     * Scene index saved in each of the four slots, or -1 for an empty slot; saveSlot mirrors it in
     * record 2.
     */
    public int[] savedSlots;

    /**
     * Slot whose stageData row loadSlot and saveSlot use. A new game sets 0, and state 38 raises
     * it to 1 before play starts.
     */
    public static int currentSlot;

    /**
     * Title menu animation phase. 0 to 23 is the logo slide, 46 is idle and accepts input, and 47
     * to 52 is a button press that paint counts down to 46.
     */
    public int introPhase;

    /**
     * Number of entries in the action menu of state 102; it sets the wrap-around there and the
     * number of rows paint draws.
     */
    public int menuCount;

    /**
     * Frames drawn of the current skill animation. drawSkillFlash reports the end after 26 frames,
     * or after 14 for skill 8.
     */
    private int flashFrames;

    /**
     * Background of the skill animation, loaded at step 2 of state 116.
     */
    private Image flashImage;

    /**
     * Labels for the four save slots, indexed like savedSlots.
     */
    public String[] slotLabels;

    /**
     * Text color of the help and credits screens; both screens raise all three values by 51 per
     * frame from 0 until they reach 255.
     */
    public int fadeRed;

    public int fadeGreen;

    public int fadeBlue;

    /**
     * One row per scene index 0 to 21. Columns 1 and 2 are drawn together for slots and banners,
     * and column 0 changes at the rows where a new chapter starts.
     */
    private String[][] chapterTable;

    /**
     * Layout cursor of drawHelp; drawHelp resets these four values to 0 at the end of every call.
     */
    public int helpCharIndex;

    public int helpPage;

    public int helpParagraph;

    public int helpLine;

    public int helpColumn;

    /**
     * Frames the chapter card of state 18 has been shown.
     */
    public int bannerTimer;

    /**
     * Frame of the chapter slideshow, raised by drawSlideshow up to 31; state 17 shows text only
     * at 31.
     */
    public int slideTimer;

    /**
     * Number of music tracks; a track id indexes sounds and names the file /sound/<id>.mid.
     */
    public static int soundSlots = 6;

    /**
     * Players created on demand by loadSound; playSound closes the previous player when it
     * switches tracks.
     */
    public static Player[] sounds = new Player[soundSlots];

    /**
     * Track now playing, or -1. It survives hideNotify, so showNotify can restart the same track.
     */
    public static int currentSound = -1;

    /**
     * Sets up the back buffer, title images and saved settings, and leaves the state machine in
     * state 10 with a 20-frame logo countdown.
     */
    public MainCanvas() {
        flashFinished = false;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // -1 marks a slot with no saved scene until record 2 is read below.
        savedSlots = (new int[]{
                -1, -1, -1, -1
            });
        slotLabels = (new String[]{
                "\u4e0a\u6b21\u9000\u51fa", "\u5b58\u6a94\u4e00", "\u5b58\u6a94\u4e8c", "\u5b58\u6a94\u4e09"
            });
        // The row index is the scene index, so the table needs one row for each scene from 0 to
        // 21.
        chapterTable = (new String[][]{
                {"\u7b2c\u4e00\u7ae0", "\u6dbf\u90e1\u65ac\u9ec3\u5dfe", ""},
                {"\u7b2c\u4e8c\u7ae0", "\u864e\u7262\u95dc\u4e4b\u6230", "\u6eab\u9152\u65ac\u83ef\u96c4"},
                {"\u7b2c\u4e8c\u7ae0", "\u864e\u7262\u95dc\u4e4b\u6230", "\u8463\u5353\u51fa\u73fe"},
                {"\u7b2c\u4e09\u7ae0", "\u5317\u6d77\u4e4b\u570d\u4e00", "\u592a\u53f2\u6148\u6c42\u6551"},
                {"\u7b2c\u4e09\u7ae0", "\u5317\u6d77\u4e4b\u570d\u4e8c", "\u9ec3\u5dfe\u570d\u57ce"},
                {"\u7b2c\u56db\u7ae0", "\u5f90\u5dde\u4e4b\u6230\u4e00", "\u5f90\u5dde\u57ce\u4e0a"},
                {"\u7b2c\u56db\u7ae0", "\u5f90\u5dde\u4e4b\u6230\u4e8c", "\u66f9\u8ecd\u71df\u5be8"},
                {"\u7b2c\u4e94\u7ae0", "\u8a0e\u4f10\u8881\u8853\u4e00", "\u9663\u524d\u5c0d\u5cd9"},
                {"\u7b2c\u4e94\u7ae0", "\u8a0e\u4f10\u8881\u8853\u4e8c", "\u5f90\u5dde\u5931\u5b88"},
                {"\u7b2c\u4e94\u7ae0", "\u8a0e\u4f10\u8881\u8853\u4e09", "\u5144\u5f1f\u4e4b\u60c5"},
                {"\u7b2c\u516d\u7ae0", "\u5343\u91cc\u8d70\u55ae\u9a0e", "\u904e\u95dc\u65ac\u5c07"},
                {"\u7b2c\u516d\u7ae0", "\u5343\u91cc\u8d70\u55ae\u9a0e", "\u901a\u95dc\u6587\u66f8"},
                {"\u7b2c\u4e03\u7ae0", "\u834a\u5dde\u96aa\u5883", "\u5c0b\u627e\u5289\u5099"},
                {"\u7b2c\u4e03\u7ae0", "\u834a\u5dde\u96aa\u5883", "\u5927\u96e3\u4e0d\u6b7b"},
                {"\u7b2c\u516b\u7ae0", "\u706b\u71d2\u535a\u671b\u5761", "\u66f9\u8ecd\u58d3\u5883"},
                {"\u7b2c\u516b\u7ae0", "\u706b\u71d2\u535a\u671b\u5761", "\u5289\u5099\u8ecd\u71df"},
                {"\u7b2c\u516b\u7ae0", "\u706b\u71d2\u535a\u671b\u5761", "\u535a\u671b\u4e4b\u706b"},
                {"\u7b2c\u4e5d\u7ae0", "\u55ae\u9a0e\u6551\u4e3b", "\u9577\u962a\u5761"},
                {"\u7b2c\u4e5d\u7ae0", "\u55ae\u9a0e\u6551\u4e3b", "\u885d\u51fa\u91cd\u570d"},
                {"\u7b2c\u5341\u7ae0", "\u8d64\u58c1\u4e4b\u6230", "\u4e09\u6c5f\u53e3"},
                {"\u7b2c\u5341\u7ae0", "\u8d64\u58c1\u4e4b\u6230", "\u70cf\u6797\u4e4b\u897f"},
                {"\u7b2c\u5341\u7ae0", "\u8d64\u58c1\u4e4b\u6230", "\u83ef\u5bb9\u9053"}
            });
        helpCharIndex = 0;
        helpPage = 0;
        helpParagraph = 0;
        helpLine = 0;
        helpColumn = 0;
        bannerTimer = 0;
        screenWidth = 176;
        screenHeight = 208;
        running = true;
        painter = new Painter();
        // Drawing goes to this buffer's Graphics, which keeps the small system font set just
        // after.
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        backGraphics.setFont(font);
        // loadImages fills startImages, so the 8-entry array must exist before that call.
        startImages = new Image[8];
        loadImages();
        selection = 0;
        cursorDelay = 0;
        screenState = 10;
        frameCounter = 0;
        // -1 in both means no unit is selected.
        selectedRow = -1;
        selectedCol = -1;
        cursorRow = 5;
        cursorCol = 5;
        instance = this;
        inputEnabled = true;
        byte[] save;
        if((save = readRecord("dgt", 0)) != null)
        {
            purchasedA = save[0] == 1;
            purchasedB = save[1] == 1;
            purchasedC = save[2] == 1;
        }
        // Record 1 holds the music setting in its first byte, 1 for on; saveAndExit writes it.
        if((save = readRecord("dgt", 1)) != null)
            soundOn = save[0] == 1;
        // Record 2 holds four ints, the scene index of each slot in slot order, as saveSlot writes
        // them.
        if((save = readRecord("dgt", 2)) != null)
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(save));
            // A short record leaves the remaining slots at -1; each failed read prints a trace and
            // the loop goes on.
            for(int i = 0; i < 4; i++)
                try {
                    savedSlots[i] = in.readInt();
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
        }
        // Countdown for the logo screen of state 10.
        timer = 20;
        logoImage = loadImage("/bbmf.png");
    }

    /**
     * Loads the 8 title images into startImages[0..7] from /startp/1.png to /startp/8.png, and 24
     * panel images from /hBarImg/0.png upward. A missing file leaves a null entry, because
     * loadImage returns null.
     */
    private void loadImages() {
     for(int i = 0; i<8; i++) {
        startImages[i] = loadImage((new StringBuffer("/startp/")).append(i+1).append(".png").toString());
     }
     for(int i=0; i<24; i++) {
        GameData.panelImages[i] = loadImage((new StringBuffer("/hBarImg/")).append(i).append(".png").toString());
     }
    }

    /**
     * Makes this canvas the current display first, then starts the thread that runs the game loop
     * in run.
     */
    public final void startGame() {
        Display.getDisplay(CMidlet.instance).setCurrent(this);
        (new Thread(this)).start();
    }

    /**
     * Called when the canvas leaves the screen. Music stops, but currentSound is kept so
     * showNotify can restart the same track.
     */
    public final void hideNotify() {
        paused = true;
        if(currentSound != -1)
            stopSounds();
    }

    /**
     * Called when the canvas returns to the screen. The loop resumes, and playSound reopens the
     * track that was playing.
     */
    public final void showNotify() {
        paused = false;
        if(currentSound != -1)
            playSound(currentSound);
    }

    // Key masks used below (see mapKeyCode): 65 = up/2, 4098 = down/8, 260 = left/4, 1032 = right/6,
    // 344576 = fire/left soft key/star/5, 163840 = right soft key/pound, 348674 = confirm or down,
    // 32 = key 1, 16 = key 0.
    private void update() throws Exception {
        // Runs one frame of game logic for screenState. Most cases return right after changing
        // state, so one transition happens per frame. Exceptions from image loading leave this
        // method and end the loop in run. frameCounter wraps after 10000 to stay small.
        if (++frameCounter > 10000)
            frameCounter = 0;
        // Key events are folded into keyStateBits before any case reads them.
        updateKeys();
        switch (screenState) {
        // Free cursor mode on the battle map. Each direction returns at once, so only one
        // direction is handled per frame.
        case 0: {
            // Row is clamped at 0, and the camera keeps the cursor near mid-view with 24-pixel
            // cells. If GameData.screenHeight is 208, row 10 gives cameraY 240 - 104 = 136, and
            // rows 0 to 4 give 0.
            if (inputEnabled && consumeKey(65, true)) {
                cursorRow = cursorRow < 1 ? 0 : cursorRow - 1;
                battleMap.cameraY = Math.max(cursorRow * 24 - GameData.screenHeight / 2, 0);
                // When a unit is selected, its move path follows the cursor.
                battleMap.extendMovePath(cursorCol, cursorRow);
                return;
            }
            if (inputEnabled && consumeKey(4098, true)) {
                cursorRow++;
                cursorRow = Math.min(battleMap.mapHeight - 1, cursorRow);
                // The camera is capped so its bottom edge stays at the map's last row: cameraY is
                // at most mapHeight * 24 minus the view height.
                battleMap.cameraY = Math.min(cursorRow * 24 - GameData.screenHeight / 2, battleMap.mapHeight * 24 - GameData.screenHeight);
                battleMap.extendMovePath(cursorCol, cursorRow);
                return;
            }
            if (inputEnabled && consumeKey(260, true)) {
                cursorCol = cursorCol < 1 ? 0 : cursorCol - 1;
                battleMap.cameraX = Math.max(cursorCol * 24 - GameData.screenWidth / 2, 0);
                battleMap.extendMovePath(cursorCol, cursorRow);
                return;
            }
            if (inputEnabled && consumeKey(1032, true)) {
                cursorCol++;
                cursorCol = Math.min(battleMap.mapWidth - 1, cursorCol);
                battleMap.cameraX = Math.min(cursorCol * 24 - GameData.screenWidth / 2, battleMap.mapWidth * 24 - GameData.screenWidth);
                battleMap.extendMovePath(cursorCol, cursorRow);
                return;
            }
            // Confirm: if the selected unit has kind above 8, the press commits its move to the
            // cursor cell. Otherwise the unit under the cursor is inspected.
            if (consumeKey(344576, true)) {
                battleMap.cursorActive = false;
                if (inputEnabled &&
                        battleMap.selectedUnit != null &&
                        battleMap.selectedUnit.kind > 8) {
                    // The facing is stored here so that cancelling in state 8 or 102 can restore
                    // it.
                    battleMap.selectedUnit.savedFacingLeft = battleMap.selectedUnit.facingLeft;
                    battleMap.confirmMoveTo(cursorCol, cursorRow, selectedCol, selectedRow);
                    return;
                }
                Unit hovered = battleMap.findUnitAt(cursorCol, cursorRow);
                // Only a unit of kind above 8 with action 5 can be selected; selectedCol and
                // selectedRow record where it stood.
                if (inputEnabled && hovered != null && hovered.kind > 8 && hovered.action == 5) {
                    selectedCol = cursorCol;
                    selectedRow = cursorRow;
                    battleMap.selectUnit(hovered);
                }
                // Confirm on an empty cell opens the battle menu with its first entry highlighted.
                if (inputEnabled && hovered == null) {
                    // empty cell opens the system menu
                    selection = 0;
                    screenState = 104;
                    return;
                }
                break;
            }
            // Cancel drops the selected unit, except while its action is 4.
            if (inputEnabled && consumeKey(163840, true) && battleMap.selectedUnit != null) {
                if (battleMap.selectedUnit.action == 4)
                    return;
                battleMap.selectUnit(null);
                return;
            }
            break;
        }
        // Skill animation: the special line grows by one character per frame. The state ends once
        // drawSkillFlash has reported the end or confirm is pressed. setCombatState is then called
        // with true, and state 9 plays the attack.
        case 1: {
            if (textIndex < GameData.specialLines[battleMap.selectedUnit.level].length())
                textIndex++;
            if (!flashFinished && !consumeKey(344576, true))
                break;
            battleMap.setCombatState(battleMap.selectedUnit, battleMap.targetUnit, true);
            screenState = 9;
            flashFrames = 0;
            flashAnim = null;
            textIndex = 0;
            return;
        }
        // Level-up message: shown for up to 60 frames or until confirm. timer then gets back the
        // countdown saved by state 16, and that state resumes.
        case 2: {
            if (textIndex < dialogText.length())
                textIndex++;
            if(--timer > 0 && !consumeKey(344576, true))
                break;
            textIndex = 0;
            timer = savedTimer;
            screenState = 16;
            return;
        }
        // Scenes 3, 5 and 7 go to the unlock prompt of state 25 unless their flag is set;
        // otherwise every scene opens the banner of state 110.
        case 5: {
            // scenes 3, 5 and 7 require an unlock first
            switch (sceneId) {
            case 3:
                if (!purchasedA) {
                    screenState = 25;
                    return;
                }
                screenState = 110;
                return;
            case 5:
                if (!purchasedB) {
                    screenState = 25;
                    return;
                }
                screenState = 110;
                return;
            case 7:
                if (!purchasedC) {
                    screenState = 25;
                    return;
                }
                screenState = 110;
                return;
            default:
                screenState = 110;
                return;
            }
        }
        // Waits while the attacker's cooldown is nonzero; states 8 and 6 set it to 10 when the
        // unit turns toward its target. Then the chosen attack or skill starts as state 8 would
        // have started it.
        case 6: {
            if (battleMap.selectedUnit.cooldown == 0) {
                if (selection == 0 && specialEnabled) {
                    battleMap.setCombatState(battleMap.selectedUnit, battleMap.targetUnit, false);
                    screenState = 9;
                    return;
                }
                battleMap.selectedUnit.skillPoints--;
                // Picks a random quote. nextInt can be negative, so Math.abs keeps the index
                // non-negative. Row 1 holds quotes for heal skills and row 0 the rest.
                if (BattleMap.isHealSkill(battleMap.selectedUnit.skill))
                    dialogText = GameData.battleQuotes[1][Math.abs(Unit.random.nextInt() % GameData.battleQuotes[1].length)];
                else
                    dialogText = GameData.battleQuotes[0][Math.abs(Unit.random.nextInt() % GameData.battleQuotes[0].length)];
                // State 113 shows the quote for up to 40 frames; loadStep 0 prepares the loading
                // of state 116 that follows.
                timer = 40;
                screenState = 113;
                loadStep = 0;
                return;
            }
            break;
        }
        // Counterattack: the roles are swapped, so targetUnit strikes selectedUnit.
        case 7: {
            System.out.println("7");
            // Animation frame 11 is the hit. Damage is applied on that frame only, and selection
            // is reset.
            if(battleMap.targetUnit.animTick == 11)
            {
                battleMap.targetUnit.applyAttack(battleMap.selectedUnit, false, selection);
                selection = 0;
                return;
            }
            // Frame 23 ends the strike. The counterattacker goes back to action 5, and the
            // original attacker goes to action 3 unless its action is 7.
            if(battleMap.targetUnit.animTick == 23)
            {
                battleMap.targetUnit.animTick = 0;
                battleMap.targetUnit.action = 5;
                if(battleMap.selectedUnit.action != 7)
                {
                    battleMap.selectedUnit.animTick = 0;
                    battleMap.selectedUnit.action = 3;
                }
                // A counterattacker with kind above 8 and level 0 or more goes to the experience
                // screen with returnState 7. On the enemy turn, skipTurn is set as well.
                if(battleMap.targetUnit.level >= 0 && battleMap.targetUnit.kind > 8)
                {
                    if(BattleMap.playerTurn)
                    {
                        timer = 20;
                        returnState = 7;
                        screenState = 16;
                        return;
                    }
                    battleMap.skipTurn = true;
                    timer = 20;
                    returnState = 7;
                    screenState = 16;
                    return;
                }
                // Otherwise the battle resumes at once. An attacker left with action 7 is passed
                // to checkWinLose and removed from minions.
                screenState = 0;
                if(battleMap.selectedUnit.action == 7)
                {
                    battleMap.checkWinLose(battleMap.selectedUnit.kind);
                    battleMap.minions.removeElement(battleMap.selectedUnit);
                }
                battleMap.selectedUnit = null;
                battleMap.targetUnit = null;
                return;
            }
            break;
        }
        // Target picking: the cursor moves one direction per frame without extending a path.
        // Unlike state 0, confirm and cancel are still checked in the same frame.
        case 8: {
            if(inputEnabled && consumeKey(65, true))
            {
                cursorRow = cursorRow < 1 ? 0 : cursorRow - 1;
                battleMap.cameraY = Math.max(cursorRow * 24 - GameData.screenHeight / 2, 0);
            } else
            if(inputEnabled && consumeKey(4098, true))
            {
                cursorRow++;
                cursorRow = Math.min(battleMap.mapHeight - 1, cursorRow);
                battleMap.cameraY = Math.min(cursorRow * 24 - GameData.screenHeight / 2, battleMap.mapHeight * 24 - GameData.screenHeight);
            } else
            if(inputEnabled && consumeKey(260, true))
            {
                cursorCol = cursorCol < 1 ? 0 : cursorCol - 1;
                battleMap.cameraX = Math.max(cursorCol * 24 - GameData.screenWidth / 2, 0);
            } else
            if(inputEnabled && consumeKey(1032, true))
            {
                cursorCol++;
                cursorCol = Math.min(battleMap.mapWidth - 1, cursorCol);
                battleMap.cameraX = Math.min(cursorCol * 24 - GameData.screenWidth / 2, battleMap.mapWidth * 24 - GameData.screenWidth);
            }
            if(consumeKey(344576, true))
            {
                // Selection 0 with specialEnabled is a plain attack. It needs a cell for which
                // canAttackCell is true, holding a unit of kind below 8.
                if(selection == 0 && specialEnabled)
                {
                    // plain attack
                    if(battleMap.selectedUnit.canAttackCell(cursorCol, cursorRow))
                    {
                        // A unit that must turn toward its target flips facingLeft and gets
                        // cooldown 10, which sends it to state 6 to wait. A unit already facing
                        // the target with cooldown 0 attacks at once through state 9.
                        battleMap.targetUnit = battleMap.findUnitAt(cursorCol, cursorRow);
                        if(battleMap.targetUnit != null && battleMap.targetUnit.kind < 8)
                        {
                            // turn to face the target
                            if(battleMap.targetUnit.col > battleMap.selectedUnit.col)
                            {
                                if(battleMap.selectedUnit.facingLeft)
                                {
                                    battleMap.selectedUnit.facingLeft = false;
                                    battleMap.selectedUnit.cooldown = 10;
                                }
                            } else
                            if(battleMap.targetUnit.col < battleMap.selectedUnit.col && !battleMap.selectedUnit.facingLeft)
                            {
                                battleMap.selectedUnit.facingLeft = true;
                                battleMap.selectedUnit.cooldown = 10;
                            }
                            if(battleMap.selectedUnit.cooldown != 0)
                            {
                                screenState = 6;
                                return;
                            }
                            battleMap.setCombatState(battleMap.selectedUnit, battleMap.targetUnit, false);
                            screenState = 9;
                            return;
                        }
                    }
                    break;
                }
                // special skill
                if(battleMap.selectedUnit.canReachCell(cursorCol, cursorRow))
                {
                    // Skills need a cell for which canReachCell is true. Skills other than 1
                    // target units of kind below 8, and skill 1 targets units of kind above 8.
                    battleMap.targetUnit = battleMap.findUnitAt(cursorCol, cursorRow);
                    if(battleMap.targetUnit != null && battleMap.selectedUnit.skill != 1 && battleMap.targetUnit.kind < 8)
                    {
                        if(battleMap.targetUnit.col > battleMap.selectedUnit.col)
                        {
                            if(battleMap.selectedUnit.facingLeft)
                            {
                                battleMap.selectedUnit.facingLeft = false;
                                battleMap.selectedUnit.cooldown = 10;
                            }
                        } else
                        if(battleMap.targetUnit.col < battleMap.selectedUnit.col && !battleMap.selectedUnit.facingLeft)
                        {
                            battleMap.selectedUnit.facingLeft = true;
                            battleMap.selectedUnit.cooldown = 10;
                        }
                        if(battleMap.selectedUnit.cooldown != 0)
                        {
                            screenState = 6;
                            return;
                        }
                        // Using a skill costs one skill point before its quote is shown in state
                        // 113.
                        battleMap.selectedUnit.skillPoints--;
                        if(BattleMap.isHealSkill(battleMap.selectedUnit.skill))
                            dialogText = GameData.battleQuotes[1][Math.abs(Unit.random.nextInt() % GameData.battleQuotes[1].length)];
                        else
                            dialogText = GameData.battleQuotes[0][Math.abs(Unit.random.nextInt() % GameData.battleQuotes[0].length)];
                        timer = 40;
                        screenState = 113;
                        loadStep = 0;
                        return;
                    }
                    if(battleMap.targetUnit != null && battleMap.selectedUnit.skill == 1 && battleMap.targetUnit.kind > 8)
                    {
                        if(battleMap.targetUnit.col > battleMap.selectedUnit.col)
                        {
                            if(battleMap.selectedUnit.facingLeft)
                            {
                                battleMap.selectedUnit.facingLeft = false;
                                battleMap.selectedUnit.cooldown = 10;
                            }
                        } else
                        if(battleMap.targetUnit.col < battleMap.selectedUnit.col && !battleMap.selectedUnit.facingLeft)
                        {
                            battleMap.selectedUnit.facingLeft = true;
                            battleMap.selectedUnit.cooldown = 10;
                        }
                        if(battleMap.selectedUnit.cooldown != 0)
                        {
                            screenState = 6;
                            return;
                        }
                        battleMap.selectedUnit.skillPoints--;
                        if(BattleMap.isHealSkill(battleMap.selectedUnit.skill))
                            dialogText = GameData.battleQuotes[1][Math.abs(Unit.random.nextInt() % GameData.battleQuotes[1].length)];
                        else
                            dialogText = GameData.battleQuotes[0][Math.abs(Unit.random.nextInt() % GameData.battleQuotes[0].length)];
                        timer = 40;
                        screenState = 113;
                        loadStep = 0;
                        return;
                    }
                }
                break;
            }
            // Cancel puts the unit back on its saved cell and facing, moves the cursor there and
            // returns to free cursor mode with nothing selected.
            if(consumeKey(163840, true))
            {
                battleMap.selectedUnit.col = savedSelectedCol;
                battleMap.selectedUnit.row = savedSelectedRow;
                selectedCol = savedSelectedCol;
                selectedRow = savedSelectedRow;
                cursorCol = savedSelectedCol;
                cursorRow = savedSelectedRow;
                selectedCol = -1;
                battleMap.selectedUnit.facingLeft = battleMap.selectedUnit.savedFacingLeft;
                screenState = 0;
                selection = 0;
                battleMap.selectedUnit = null;
                battleMap.targetUnit = null;
                return;
            }
            break;
        }
        // Attack animation of selectedUnit against targetUnit, timed by the attacker's animTick.
        case 9: {
            System.out.println("9");
            if (battleMap.selectedUnit.animTick == 11) {
                if (BattleMap.playerTurn) {
                    // On the player turn, the heal flag of applyAttack is true only for a heal
                    // skill chosen as the second of three entries, or from a two-entry menu with
                    // supportEnabled.
                    if (((menuCount == 3 && selection == 1) ||
                            (menuCount == 2 && supportEnabled)) &&
                            BattleMap.isHealSkill(battleMap.selectedUnit.skill)) {
                        battleMap.selectedUnit.applyAttack(battleMap.targetUnit, true, selection);
                    } else {
                        battleMap.selectedUnit.applyAttack(battleMap.targetUnit, false, selection);
                    }
                    selection = 0;
                    return;
                }
                battleMap.selectedUnit.applyAttack(battleMap.targetUnit, false, selection);
                return;
            }
            // Frame 23 ends the strike. A target with action 7 is left as it is, one with action 8
            // goes through resetTargetState, and any other target returns to action 5.
            if (battleMap.selectedUnit.animTick == 23) {
                System.out.println("9.1");
                if (battleMap.targetUnit.action != 7) {
                    if (battleMap.targetUnit.action != 8) {
                        battleMap.targetUnit.animTick = 0;
                        battleMap.targetUnit.action = 5;
                    } else {
                        battleMap.resetTargetState();
                    }
                }
                battleMap.selectedUnit.animTick = 0;
                battleMap.selectedUnit.action = 3;
                // the target strikes back if it survived and faces the attacker
                if (battleMap.targetUnit.action != 7 &&
                        battleMap.targetUnit.facingLeft != battleMap.selectedUnit.facingLeft &&
                        battleMap.targetUnit.canAttack(battleMap.selectedUnit)) {
                    System.out.println("9.2");
                    // On the player turn experience comes first. State 16 with returnState 9
                    // repeats this counterattack check when its countdown ends.
                    if (BattleMap.playerTurn && battleMap.selectedUnit.level >= 0) {
                        timer = 20;
                        returnState = 9;
                        screenState = 16;
                        return;
                    }
                    battleMap.setCombatState(battleMap.targetUnit, battleMap.selectedUnit, false);
                    screenState = 7;
                    return;
                }
                if (BattleMap.playerTurn && battleMap.selectedUnit.level >= 0) {
                    timer = 20;
                    returnState = 9;
                    screenState = 16;
                    return;
                }
                // With no counterattack and no experience screen, the exchange ends here; a target
                // left with action 7 is removed after checkWinLose.
                screenState = 0;
                if (battleMap.targetUnit.action == 7) {
                    battleMap.checkWinLose(battleMap.targetUnit.kind);
                    battleMap.minions.removeElement(battleMap.targetUnit);
                }
                battleMap.selectedUnit = null;
                battleMap.targetUnit = null;
                return;
            }
            break;
        }
        // Logo countdown from 20. Then the two login images load and state 13 loads the rest,
        // starting from timer 0. Image.createImage throws if a file is missing, and that exception
        // ends the game loop through run's catch.
        case 10:
            if (--timer > 0)
                return;
            screenState = 13;
            logoImage = null;
            System.gc();
            timer = 0;
            GameData.iconImages[0] = Image.createImage("/login1.png");
            GameData.iconImages[1] = Image.createImage("/login2.png");
            return;
        // Counts on to -20, then frees cachedImages and moves to state 13.
        case 12:
            if (--timer > -20)
                return;
            screenState = 13;
            for (int i = 0; i < cachedImages.length; i++)
                cachedImages[i] = null;
            cachedImages = null;
            return;
        // Loads one image per frame, so paint's progress bar, timer out of 29, moves in between.
        // Timer 0 to 20 fills unitImages from /commp/; 21 to 28 fills storyImages[0..7] from
        // /drama/1.png to /drama/8.png. For example, timer 23 loads /drama/3.png into
        // storyImages[2].
        case 13:
        	if (timer < 21) {
        		GameData.unitImages[timer] = loadImage((new StringBuffer("/commp/")).append(timer).append(".png").toString());
        		timer++;
        		return;
        	}
        	if (timer < 29) {
        		GameData.storyImages[timer - 21] = loadImage((new StringBuffer("/drama/")).append(timer - 20).append(".png").toString());
        		timer++;
        		return;
        	}
            // storyImages[3] is then replaced by the title image of sceneId, and the sound choice
            // screen 15 follows.
            GameData.storyImages[3] = loadImage((new StringBuffer("/title/")).append(sceneId).append(".png").toString());
        	timer = 0;
        	screenState = 15;
        	return;
        // Reloads the 8 title images one per frame after startImages held battle images. Step 0
        // drops the old array and runs a collection before the new one is made. Step 8 opens the
        // title menu 30 after a 5-frame delay.
        case 14:
        	switch (loadStep) {
        	case 0:
        		startImages = null;
        		System.gc();
        		startImages = new Image[8];
        		break;
        	case 1:
        		startImages[0] = loadImage("/startp/1.png");
        		break;
        	case 2:
        		startImages[1] = loadImage("/startp/2.png");
        		break;
        	case 3:
        		startImages[2] = loadImage("/startp/3.png");
        		break;
        	case 4:
        		startImages[3] = loadImage("/startp/4.png");
        		break;
        	case 5:
        		startImages[4] = loadImage("/startp/5.png");
        		break;
        	case 6:
        		startImages[5] = loadImage("/startp/6.png");
        		break;
        	case 7:
        		startImages[6] = loadImage("/startp/7.png");
        		break;
        	case 8:
        		startImages[7] = loadImage("/startp/8.png");
        		selection = 0;
        		timer = 5;
        		cursorDelay = 0;
        		screenState = 30;
        		break;
        	default:
        		break;
        	}
        	loadStep++;
        	return;
        // Sound choice: left or right toggles soundOn. Confirm starts track 0 if music is on and
        // opens the title menu after 10 frames.
        case 15:
        	if (consumeKey(260, true) || consumeKey(1032, true)) {
        		soundOn = !soundOn;
        	}
        	if (consumeKey(344576, true)) {
        		if (soundOn) {
        			playSound(0);
        		}
        		screenState = 30;
        		timer = 10;
        		return;
        	}
        	break;
        // Experience screen. timer starts at 20, and while it is still above 10 after the
        // decrement (values 19 to 11, nine frames), experience is added on every frame.
        case 16:
            if (--timer > 0) {
               // experience is granted while the countdown is still high
               if (timer > 10) {
                 // On the player turn selectedUnit earns experience; on the enemy turn targetUnit
                 // does. A rank of 10 or more earns none. Each frame adds damage / 10, plus 10 if
                 // the other unit has action 7: damage 35 gives 3 per frame, 27 over nine frames,
                 // or 117 with the bonus.
                 if (BattleMap.playerTurn) {
                   if (battleMap.selectedUnit.rank < 10) {
                     battleMap.selectedUnit.experience += battleMap.selectedUnit.damage / 10;
                     if (battleMap.targetUnit.action == 7) {
                       battleMap.selectedUnit.experience += 10;
                     }
                     // A level-up pauses the countdown. savedTimer keeps its value, and state 2
                     // shows the message for 60 frames before returning here.
                     if (BattleMap.levelUp(battleMap.selectedUnit)) {
                       savedTimer = timer;
                       timer = 60;
                       screenState = 2;
                       dialogText = (new StringBuffer(String.valueOf(GameData.characterNames[battleMap.selectedUnit.level])))
                         .append("\u5347\u81f3").append(battleMap.selectedUnit.rank)
                         .append("\u7d1a").toString();
                       return;
                     }
                   }
                   break;
                 }
                 if (battleMap.targetUnit.rank < 10) {
                   battleMap.targetUnit.experience += battleMap.targetUnit.damage / 10;
                   if (battleMap.selectedUnit.action == 7) {
                     battleMap.targetUnit.experience += 10;
                   }
                   if (BattleMap.levelUp(battleMap.targetUnit)) {
                     savedTimer = timer;
                     timer = 60;
                     screenState = 2;
                     dialogText = (new StringBuffer(String.valueOf(GameData.characterNames[battleMap.targetUnit.level])))
                         .append("\u5347\u81f3").append(battleMap.targetUnit.rank)
                         .append("\u7d1a").toString();
                     return;
                   }
                 }
               }
               break;
             }
             // Countdown over. After an attack (returnState 9), the counterattack check that state
             // 9 deferred runs now.
             if (returnState == 9) {
               if (battleMap.targetUnit.action != 7 &&
                       battleMap.targetUnit.facingLeft != battleMap.selectedUnit.facingLeft &&
                       battleMap.targetUnit.canAttack(battleMap.selectedUnit)) {
                 battleMap.setCombatState(battleMap.targetUnit, battleMap.selectedUnit, false);
                 screenState = 7;
                 return;
               }
               screenState = 0;
               if (battleMap.targetUnit.action == 7) {
                 battleMap.checkWinLose(battleMap.targetUnit.kind);
                 battleMap.minions.removeElement(battleMap.targetUnit);
               }
               battleMap.selectedUnit = null;
               battleMap.targetUnit = null;
               return;
             }
             // After a counterattack, skipTurn is cleared and an attacker left with action 7 is
             // removed.
             battleMap.skipTurn = false;
             screenState = 0;
             if (battleMap.selectedUnit.action == 7) {
               battleMap.checkWinLose(battleMap.selectedUnit.kind);
               battleMap.minions.removeElement(battleMap.selectedUnit);
             }
             battleMap.selectedUnit = null;
             battleMap.targetUnit = null;
             return;
           // Chapter text. drawSlideshow raises slideTimer to 31 before any text appears. Then
           // each frame reveals one more character, and confirm or down moves to the next line.
           // Passing the last line opens the loader of state 38.
           case 17:
             if (slideTimer == 31) {
               textIndex++;
               if (consumeKey(348674, true)) {
                 lineIndex++;
                 textIndex = 0;
                 if (lineIndex == GameData.chapterTexts[sceneId].length) {
                   slideTimer = 0;
                   lineIndex = 0;
                   screenState = 38;
                   return;
                 }
               }
             }
             break;
           // Chapter card: bannerTimer counts frames, and confirm jumps it to 48, or to 96 if it
           // is already there. Once it is above 48 the card ends and the scene's dialogue in state
           // 114 starts.
           case 18:
             if (consumeKey(344576, true)) {
               if (bannerTimer < 48) {
                 bannerTimer = 48;
               } else {
                 bannerTimer = 96;
               }
             }
             bannerTimer++;
             if (bannerTimer > 48) {
               // In scene 7, minions with level 3 get health 9 before the dialogue.
               if (sceneId == 7) {
                 for (int i = 0; i < battleMap.minions.size(); i++) {
                   if (((Unit)battleMap.minions.elementAt(i)).level == 3)
                     ((Unit)battleMap.minions.elementAt(i)).health = 9;
                 }
               }
               screenState = 114;
               bannerTimer = 0;
               return;
             }
             break;

           // Unlock prompt. Key 1 calls sendSms, and on true sets the flag for the current scene:
           // scenes other than 3 and 5 set purchasedC. The confirmation screen 26 then shows for
           // up to 250 frames. Key 0 saves settings and exits.
           case 25:
             if (consumeKey(32, true)) {
               if (sendSms("10000", "PRODUCT_CODE")) {
                 if (sceneId == 3) {
                   purchasedA = true;
                 } else if (sceneId == 5) {
                   purchasedB = true;
                 } else {
                   purchasedC = true;
                 }
                 byte[] save = new byte[3];
                 save[0] = (byte)(purchasedA ? 1 : 0);
                 save[1] = (byte)(purchasedB ? 1 : 0);
                 save[2] = (byte)(purchasedC ? 1 : 0);
                 writeRecord("dgt", 0, save, 0, save.length);
                 timer = 250;
                 screenState = 26;
                 return;
               }
               break;
             }
             if (consumeKey(16, true)) {
               saveAndExit();
               return;
             }
             break;

           // Ends on confirm or when timer drops below 0, then opens the scene banner of state
           // 110.
           case 26:
             if (!consumeKey(344576, true) && --timer >= 0)
               break;
             screenState = 110;
             return;

           // Title menu. Input waits for the delay set by the caller. Up, down and confirm act
           // only while introPhase is 46, so presses during an animation are consumed but have no
           // effect.
           case 30:
             if (--timer > 0)
               return;
             if (cursorDelay > 0)
               cursorDelay--;
             if (consumeKey(65, true)) {
               // A move sets introPhase to 52 so paint plays the button animation. The six entries
               // wrap: up from 0 gives 5, and down from 5 gives 0.
               if (introPhase == 46) {
                 introPhase = 52;
                 cursorDelay = 4;
                 selection--;
                 if (selection == -1) {
                   selection = 5;
                   return;
                 }
               }
               break;
             }
             if (consumeKey(4098, true)) {
               if (introPhase == 46) {
                 introPhase = 52;
                 cursorDelay = 4;
                 selection++;
                 if (selection == 6) {
                   selection = 0;
                   return;
                 }
               }
               break;
             }
             if (consumeKey(344576, true) && introPhase == 46) {
               // Entries: 0 new game from scene 0 through the chapter text, 1 the slot list, 2
               // sound, 3 help pages, 4 credits, 5 save settings and exit.
               if (selection == 0) {
                 currentSlot = 0;
                 sceneId = 0;
                 loadStep = 0;
                 saveMode = false;
                 playSound(5);
                 screenState = 17;
                 return;
               }
               if (selection == 1) {
                 selection = 0;
                 returnState = 30;
                 screenState = 34;
                 timer = 10;
                 return;
               }
               if (selection == 2) {
                 returnState = 30;
                 selection = 0;
                 introPhase = 52;
                 screenState = 112;
                 return;
               }
               if (selection == 3) {
                 fadeRed = 0;
                 fadeGreen = 0;
                 fadeBlue = 0;
                 returnState = 30;
                 screenState = 32;
                 return;
               }
               if (selection == 4) {
                 fadeRed = 0;
                 fadeGreen = 0;
                 fadeBlue = 0;
                 returnState = 30;
                 screenState = 33;
                 return;
               }
               if (selection == 5) {
                 saveAndExit();
                 return;
               }
             }
             break;

           // Resumes the scene stored in slot 0 through the loader, in save mode.
           case 31:
             sceneId = savedSlots[0];
             loadStep = 0;
             screenState = 38;
             selection = 0;
             saveMode = true;
             return;

           // Help pages. The text color brightens by 51 per frame, from 0 to 255 in five frames,
           // and goes back to black on every page change.
           case 32:
             if (fadeRed < 255) {
               fadeRed += 51;
               fadeGreen += 51;
               fadeBlue += 51;
             } else {
               fadeRed = 255;
               fadeGreen = 255;
               fadeBlue = 255;
             }
             if (consumeKey(260, true)) {
               fadeRed = 0;
               fadeGreen = 0;
               fadeBlue = 0;
               // Adding length - 1 before the modulo steps back without a negative result: with 3
               // pages, page 0 goes to 2.
               helpPage = (helpPage + GameData.storyTexts.length - 1) % GameData.storyTexts.length;
               return;
             }
             if (consumeKey(1032, true)) {
               fadeRed = 0;
               fadeGreen = 0;
               fadeBlue = 0;
               helpPage = (helpPage + 1) % GameData.storyTexts.length;
               return;
             }
             // Back returns to the caller with the cursor on the help entry: 3 on the title menu,
             // 5 on the battle menu.
             if (consumeKey(163840, true)) {
               screenState = returnState;
               if (returnState == 30) {
                 helpPage = 0;
                 selection = 3;
                 return;
               }
               helpPage = 0;
               selection = 5;
               return;
             }
             break;

           // Credits screen: fades in like the help pages, and back returns with the cursor on the
           // credits entry 4.
           case 33:
             if (fadeRed < 255) {
               fadeRed += 51;
               fadeGreen += 51;
               fadeBlue += 51;
             } else {
               fadeRed = 255;
               fadeGreen = 255;
               fadeBlue = 255;
             }
             if (consumeKey(163840, true)) {
               selection = 4;
               screenState = returnState;
               return;
             }
             break;

           // Slot list. It waits out the 10-frame delay, then up and down cycle through four slots
           // with wrap-around. Back restores the caller's cursor: 1 on the title menu, 2 on the
           // battle menu.
           case 34:
             if (--timer > 0)
               return;
             if (consumeKey(65, true)) {
               selection--;
               if (selection == -1) {
                 selection = 3;
                 return;
               }
               break;
             }
             if (consumeKey(4098, true)) {
               selection++;
               if (selection == 4) {
                 selection = 0;
                 return;
               }
               break;
             }
             if (consumeKey(163840, true)) {
               screenState = returnState;
               if (returnState == 30) {
                 selection = 1;
               } else {
                 selection = 2;
               }
               timer = 10;
               return;
             }
             // Confirm loads the highlighted slot: currentSlot becomes selection + 1, and an empty
             // slot (-1) starts scene 0. selection is left as it is because state 38 passes it to
             // loadSlot.
             if (consumeKey(344576, true)) {
               currentSlot = selection + 1;
               sceneId = savedSlots[selection];
               if (sceneId == -1)
                 sceneId = 0;
               loadStep = 0;
               screenState = 38;
               playSound(1);
               saveMode = true;
               return;
             }
             break;

           // Runs one loading step per frame. At step 100 a saved game is restored from the slot
           // chosen in state 34; otherwise a new scene starts with fresh battle values and its
           // chapter card.
           case 38:
             loadAssets(sceneId);
             if (loadStep == 100) {
               loadStep = 0;
               if (saveMode) {
                 loadSlot(selection);
                 selection = 0;
                 inputEnabled = true;
                 screenState = 0;
                 saveMode = false;
                 return;
               }
               // A new game never plays with currentSlot 0; it is moved to 1.
               if (currentSlot == 0)
                 currentSlot = 1;
               resetBattle();
               focusIndex = 0;
               screenState = 18;
               System.out.println("jaja");
               return;
             }
             break;

           case 87:
             if (consumeKey(344576, true)) {
               screenState = 0;
               return;
             }
             break;

           // Counts down, then opens the battle menu.
           case 88:
             if (--timer > 0)
               return;
             screenState = 104;
             return;

           case 89:
             if (consumeKey(344576, true)) {
               screenState = 0;
               return;
             }
             break;

           // Delay before the action menu. The menu is rebuilt from one entry with both flags off.
           // triggerAttack is then called with true, and again with false only if the unit still
           // has skill points.
           case 101:
             if (--timer > 0) {
               return;
             }
             menuCount = 1;
             specialEnabled = false;
             supportEnabled = false;
             battleMap.selectedUnit.triggerAttack(true);
             if (battleMap.selectedUnit.skillPoints != 0) {
               battleMap.selectedUnit.triggerAttack(false);
             }
             screenState = 102;
             return;

           // Action menu: up and down wrap within menuCount. With 3 entries, up from 0 gives (0 +
           // 2) % 3 = 2.
           case 102:
             if (consumeKey(65, true)) {
               selection = (selection + menuCount - 1) % menuCount;
               return;
             }
             if (consumeKey(4098, true)) {
               selection = (selection + 1) % menuCount;
               return;
             }
             // Confirm on the attack entry lists attack cells and enters targeting, and the skill
             // entry lists skill cells the same way. Any other entry ends the unit's action with
             // action 3 and runs the scene's event checks.
             if (consumeKey(344576, true)) {
               if (specialEnabled && selection == 0) {
                 selectedCol = cursorCol;
                 selectedRow = cursorRow;
                 attackTargets = battleMap.selectedUnit.getAttackCells();
                 screenState = 8;
                 return;
               }
               if ((menuCount == 3 && selection == 1) || (menuCount == 2 && selection == 0 && supportEnabled)) {
                 selectedCol = cursorCol;
                 selectedRow = cursorRow;
                 supportTargets = battleMap.selectedUnit.getMoveCells();
                 screenState = 8;
                 return;
               }
               selectedCol = -1;
               battleMap.selectedUnit.action = 3;
               screenState = 0;
               selection = 0;
               battleMap.selectedUnit = null;
               handleSceneEvents();
               return;
             }
             // Cancel calls commitMove and restores the facing saved when the move was confirmed.
             if (consumeKey(163840, true)) {
               battleMap.commitMove();
               battleMap.selectedUnit.facingLeft = battleMap.selectedUnit.savedFacingLeft;
               screenState = 0;
               selection = 0;
               battleMap.selectedUnit = null;
               return;
             }
             break;

          // Battle menu of 7 entries with wrap-around. Adding 6 modulo 7 steps up, so entry 0 goes
          // to 6.
          case 104:
            if (consumeKey(65, true)) {
              selection = (selection + 6) % 7;
              return;
            }
            if (consumeKey(4098, true)) {
              selection = (selection + 1) % 7;
              return;
            }
            if (consumeKey(344576, true)) {
              // Entries: 0 end turn, 1 save, 2 slot list, 3 scene banner, 4 sound, 5 help, 6 save
              // into slot 0 and return to the title. Entries 0, 1, 4 and 5 respond only on the
              // player turn.
              if (selection == 0 && BattleMap.playerTurn) {
                // end the player's turn
                enemyTurn = true;
                timer = 20;
                screenState = 109;
                return;
              }
              if (selection == 1 && BattleMap.playerTurn) {
                screenState = 115;
                returnState = 104;
                selection = 0;
                return;
              }
              if (selection == 2) {
                selection = 0;
                returnState = 104;
                screenState = 34;
                return;
              }
              if (selection == 3) {
                selection = 0;
                // timer 2 makes state 110 show the scene names first, then its second page after
                // one more confirm.
                timer = 2;
                screenState = 110;
                return;
              }
              if (selection == 4 && BattleMap.playerTurn) {
                selection = 0;
                returnState = 104;
                screenState = 112;
                return;
              }
              if (selection == 5 && BattleMap.playerTurn) {
                fadeRed = 0;
                fadeGreen = 0;
                fadeBlue = 0;
                returnState = 104;
                screenState = 32;
                return;
              }
              if (selection == 6) {
                // Slot 0 receives the current battle, then state 14 reloads the title images and
                // plays track 0.
                saveSlot(0);
                screenState = 14;
                loadStep = 0;
                playSound(0);
                return;
              }
              break;
            }
            if (consumeKey(163840, true)) {
              screenState = 0;
              selection = 0;
              return;
            }
            break;

          // Cancel returns to free cursor mode.
          case 105:
            if (consumeKey(163840, true)) {
              screenState = 0;
              return;
            }
            break;

          // Victory screen. Confirm moves to the next scene and loads its map at once, up to scene
          // 21. After scene 21 the ending screen 108 follows with track 0.
          case 106:
            if (consumeKey(344576, true)) {
              if (sceneId < 21) {
                sceneId++;
                loadStage();
                // These are the scene indexes where chapterTable's column 0 differs from the row
                // before. Those scenes go through the chapter slideshow of state 17; the others go
                // straight to the loader.
                if (sceneId != 1 && sceneId != 3 && sceneId != 5 &&
                     sceneId != 7 && sceneId != 10 &&
                     sceneId != 12 && sceneId != 14 &&
                     sceneId != 17 && sceneId != 19) {
                  screenState = 38;
                } else {
                  // a new chapter starts with its title slideshow
                  screenState = 17;
                  GameData.storyImages[3] = loadImage((new StringBuffer("/title/")).append(sceneId).append(".png").toString());
                }
                playSound(5);
                // slideTimer 0 restarts the slideshow for the new chapter.
                slideTimer = 0;
                return;
              }
              playSound(0);
              screenState = 108;
              return;
            }
            break;

          // Defeat screen. Confirm reloads the current scene's map, then returns to the title
          // through the image reload of state 14.
          case 107:
            if (consumeKey(344576, true)) {
              loadStage();
              screenState = 14;
              playSound(0);
              loadStep = 0;
              return;
            }
            break;

          // Ending screen. Confirm reloads the title images, opens the title menu and stops the
          // music.
          case 108:
            if (consumeKey(344576, true)) {
              loadImages();
              selection = 0;
              screenState = 30;
              stopSounds();
              return;
            }
            break;

          // Turn banner. It lasts 20 frames or until confirm, then starts the phase that enemyTurn
          // selects.
          case 109:
            if (--timer > 0 &&
              !consumeKey(344576, true))
              return;
            if (!enemyTurn) {
              // player's turn begins
              spawnReinforcements(sceneId, turnCount);
              battleMap.beginPhase(true);
              playSound(1);
              // Some scenes open a dialogue at a given turn instead of returning to free cursor
              // mode; scene 16 also spawns group 3 at turn 3.
              switch (sceneId) {
                case 0:
                  if (turnCount != 4 && turnCount != 8) {
                    break;
                  }
                  enemyTurn = false;
                  screenState = 114;
                  return;

                case 9:
                  if (turnCount == 3) {
                    enemyTurn = false;
                    screenState = 114;
                    return;
                  }
                  break;

                case 16:
                  if (turnCount == 3) {
                    battleMap.spawnMinions(3);
                    enemyTurn = false;
                    screenState = 114;
                    return;
                  }
                  break;

                default:
                  break;
              }
            } else {
              // enemy turn begins
              battleMap.beginPhase(false);
              // Enemy phase: beginPhase gets false and music switches to track 2.
              playSound(2);
            }
            enemyTurn = false;
            screenState = 0;
            return;

          // Scene banner paged by timer. Each confirm lowers it, and the battle starts at 0, so
          // timer 2 gives two pages.
          case 110:
            if (consumeKey(344576, true)) {
              timer--;
              if (timer == 0) {
                screenState = 0;
                return;
              }
            }
            break;

          case 111:
            screenState = 114;
            return;

          // Sound menu. From the title (returnState 30) it animates like the title menu, answers
          // only at introPhase 46 and returns to entry 2. From the battle menu it answers at once
          // and returns to entry 4. Entry 0 turns music on and entry 1 off; with two entries, up
          // and down both just toggle.
          case 112:
            if (returnState == 30) {
              if (consumeKey(65, true)) {
                if (introPhase == 46) {
                  selection++;
                  selection %= 2;
                  introPhase = 52;
                  return;
                }
                break;
              }
              if (consumeKey(4098, true)) {
                if (introPhase == 46) {
                  selection++;
                  selection %= 2;
                  introPhase = 52;
                  return;
                }
                break;
              }
              if (consumeKey(344576, true)) {
                if (introPhase == 46) {
                  if (selection == 0) {
                    soundOn = true;
                    playSound(0);
                    selection = 2;
                    screenState = returnState;
                  } else {
                    soundOn = false;
                    stopSounds();
                    selection = 2;
                    screenState = returnState;
                  }
                  introPhase = 52;
                  return;
                }
                break;
              }
              if (consumeKey(163840, true) && introPhase == 46) {
                selection = 2;
                screenState = returnState;
                introPhase = 52;
                return;
              }
              break;
            }
            if (consumeKey(65, true)) {
              selection++;
              selection %= 2;
              return;
            }
            if (consumeKey(4098, true)) {
              selection++;
              selection %= 2;
              return;
            }
            if (consumeKey(344576, true)) {
              if (selection == 0) {
                soundOn = true;
                // The track matches the phase, as state 109 plays them: 1 on the player turn, 2
                // otherwise.
                playSound(BattleMap.playerTurn ? 1 : 2);
                selection = 4;
                screenState = returnState;
                return;
              }
              soundOn = false;
              stopSounds();
              selection = 4;
              screenState = returnState;
              return;
            }
            if (consumeKey(163840, true)) {
              selection = 4;
              screenState = returnState;
            }
            break;

          // Skill quote: one more character per frame, for up to 40 frames or until confirm.
          // Skills other than 1 then load the flash animation in state 116; skill 1 goes straight
          // into combat.
          case 113:
            if (textIndex < dialogText.length())
              textIndex++;
            if (--timer > 0 && !consumeKey(344576, true))
              break;
            textIndex = 0;
            timer = 0;
            if (battleMap.selectedUnit.skill != 1) {
              screenState = 116;
              return;
            }
            battleMap.setCombatState(battleMap.selectedUnit, battleMap.targetUnit, true);
            screenState = 9;
            flashFrames = 0;
            textIndex = 0;
            return;

          // Dialogue. paint reveals characters until position 13 of each 14-character page, so
          // confirm here steps textIndex past a page break. At the last character of a line,
          // confirm moves to the next line.
          case 114:
            if (consumeKey(344576, true)) {
              if (textIndex + 1 < GameData.dialogueLines[sceneId][focusIndex].length()) {
                textIndex++;
                return;
              }
              focusIndex++;
              textIndex = 0;
              // some dialogue lines hand control back to the battle
              switch (sceneId) {
                // Each scene lists the line indexes where the dialogue hands over. 109 starts the
                // player phase banner, 0 returns to the map, and 106 shows victory with track 4.
                // The check runs only when focusIndex advances onto the index.
                case 0:
                  if (focusIndex == 12) {
                    screenState = 109;
                    timer = 20;
                    enemyTurn = false;
                    return;
                  }
                  if (focusIndex == 14 || focusIndex == 18) {
                    screenState = 0;
                    return;
                  }
                  if (focusIndex == 27) {
                    screenState = 106;
                    playSound(4);
                    return;
                  }
                  break;

                case 1:
                  if (focusIndex == 9) {
                    screenState = 109;
                    timer = 20;
                    enemyTurn = false;
                    return;
                  }
                  break;

                case 2:
                  if (focusIndex == 10) {
                    screenState = 109;
                    timer = 20;
                    enemyTurn = false;
                    return;
                  }
                  break;

                case 3:
                  if (focusIndex == 5) {
                    screenState = 109;
                    timer = 20;
                    enemyTurn = false;
                    return;
                  }
                  break;

                case 4:
                  if (focusIndex == 7) {
                    screenState = 109;
                    timer = 20;
                    enemyTurn = false;
                    return;
                  }
                  if (focusIndex == 16) {
                    screenState = 106;
                    playSound(4);
                    return;
                  }
                  break;

                case 5:
                  if (focusIndex == 11) {
                    screenState = 109;
                    timer = 20;
                    enemyTurn = false;
                    return;
                  }
                  break;

                case 6:
                  if (focusIndex == 8) {
                    screenState = 109;
                    timer = 20;
                    enemyTurn = false;
                    return;
                  }
                  break;

                case 7:
                  if (focusIndex == 9) {
                    screenState = 109;
                    timer = 20;
                    enemyTurn = false;
                    return;
                  }
                  if (focusIndex == 14) {
                    screenState = 106;
                    playSound(4);
                    return;
                  }
                  break;

                case 8:
                  if (focusIndex == 8) {
                    screenState = 109;
                    timer = 20;
                    enemyTurn = false;
                    return;
                  }
                  if (focusIndex == 10) {
                    screenState = 106;
                    playSound(4);
                    return;
                  }
                  break;

                case 9:
                  if (focusIndex == 3) {
                    screenState = 109;
                    timer = 20;
                    enemyTurn = false;
                    return;
                  }
                  if (focusIndex == 10) {
                    screenState = 0;
                    return;
                  }
                  break;

                case 10:
                  if (focusIndex == 14) {
                    screenState = 109;
                    timer = 20;
                    enemyTurn = false;
                    return;
                  }
                  if (focusIndex == 16) {
                    screenState = 106;
                    playSound(4);
                    return;
                  }
                  break;

                case 11:
                  if (focusIndex == 9) {
                    screenState = 109;
                    timer = 20;
                    enemyTurn = false;
                    return;
                  }
                  if (focusIndex == 14) {
                    screenState = 106;
                    playSound(4);
                    return;
                  }
                  break;

                case 12:
                  if (focusIndex == 10) {
                    screenState = 109;
                    timer = 20;
                    enemyTurn = false;
                    return;
                  }
                  if (focusIndex == 13) {
                    screenState = 106;
                    playSound(4);
                    return;
                  }
                  break;

                case 13:
                  if (focusIndex == 11) {
                    screenState = 109;
                    timer = 20;
                    enemyTurn = false;
                    return;
                  }
                  break;

                case 14:
                  if (focusIndex == 4) {
                    screenState = 109;
                    timer = 20;
                    enemyTurn = false;
                    return;
                  }
                  break;

                case 15:
                  if (focusIndex == 4) {
                    screenState = 109;
                    timer = 20;
                    enemyTurn = false;
                    return;
                  }
                  break;

                case 16:
                  if (focusIndex == 9) {
                    screenState = 109;
                    timer = 20;
                    enemyTurn = false;
                    return;
                  }
                  if (focusIndex == 15) {
                    screenState = 0;
                    return;
                  }
                  if (focusIndex == 20) {
                    screenState = 106;
                    playSound(4);
                    return;
                  }
                  break;

                case 17:
                  if (focusIndex == 8) {
                    screenState = 109;
                    timer = 20;
                    enemyTurn = false;
                    return;
                  }
                  if (focusIndex == 14) {
                    screenState = 106;
                    playSound(4);
                    return;
                  }
                  break;

                case 18:
                  if (focusIndex == 6) {
                    screenState = 109;
                    timer = 20;
                    enemyTurn = false;
                    return;
                  }
                  if (focusIndex == 12) {
                    screenState = 106;
                    playSound(4);
                    return;
                  }
                  break;

                case 19:
                  if (focusIndex == 9) {
                    screenState = 109;
                    timer = 20;
                    enemyTurn = false;
                    return;
                  }
                  break;

                case 20:
                  if (focusIndex == 14) {
                    screenState = 109;
                    timer = 20;
                    enemyTurn = false;
                    return;
                  }
                  break;

                case 21:
                  if (focusIndex == 6) {
                    screenState = 109;
                    timer = 20;
                    enemyTurn = false;
                    return;
                  }
                  if (focusIndex == 18) {
                    screenState = 106;
                    playSound(4);
                  }
                  break;

                default:
                  break;
              }
              return;
            }
            break;

          // Save slot picker. Four slots wrap. Confirm writes the current battle to the
          // highlighted slot and stays here; back returns to the battle menu on entry 1.
          case 115:
            if (consumeKey(65, true)) {
              selection--;
              if (selection < 0) {
                selection = 3;
                return;
              }
              break;
            }
            if (consumeKey(4098, true)) {
              selection++;
              if (selection > 3) {
                selection = 0;
                return;
              }
              break;
            }
            if (consumeKey(344576, true)) {
              saveSlot(selection);
              return;
            }
            if (consumeKey(163840, true)) {
              screenState = 104;
              selection = 1;
              return;
            }
            break;

          // Loads the skill flash over nine frames so its progress bar, loadStep out of 8, is
          // drawn in between. Step 2 loads the background, step 5 the animation from
          // /flash/<skill>.sprite and .png, and step 8 enters state 1.
          case 116:
            switch (loadStep) {
              case 0:
                flashFinished = false;
                break;
              case 2:
                flashImage = Image.createImage("/0.png");
                break;
              case 5:
                flashAnim = new FlashAnimation((new StringBuffer("/flash/")).append(battleMap.selectedUnit.skill).append(".sprite").toString(), (new StringBuffer("/flash/")).append(battleMap.selectedUnit.skill).append(".png").toString());
                break;
              case 8:
                screenState = 1;
                textIndex = 0;
                break;
              default:
                break;
            }
            loadStep++;
            return;

          default:
            break;
        }
    }

    /**
     * Clears per-battle values before a scene starts: the first two resources go to 2500, and turn
     * count, all eight event flags and the dialogue line go to zero or false.
     */
    private void resetBattle() {
        resources[0] = 2500;
        resources[1] = 2500;
        turnCount = 0;
        eventFlagD = false;
        eventFlagC = false;
        eventFlagB = false;
        eventFlagA = false;
        eventFlagH = false;
        eventFlagG = false;
        eventFlagF = false;
        eventFlagE = false;
        focusIndex = 0;
    }

    /**
     * Called with the battle result: 2 and 4 count as a win, anything else as a loss with the
     * defeat screen and track 4. In every case BattleMap.playerTurn is set back to true.
     */
    public final void endBattle(int result) {
        if(result != 2 && result != 4)
        {
            screenState = 107;
            playSound(4);
        } else
        {
            System.out.println((new StringBuffer("gameSceneID = ")).append(sceneId).toString());
            System.out.println((new StringBuffer("focus = ")).append(focusIndex).toString());
            // some scenes continue with a dialogue after the battle is won
            switch(sceneId)
            {
            // Winning scenes with a closing dialogue set focusIndex straight to its first line.
            // State 114 acts only when advancing onto an index, so the hand-over for that same
            // index is skipped and the dialogue runs on to its victory index: scene 0 goes from 18
            // to 27, scene 4 from 7 to 16.
            case 0:
                focusIndex = 18;
                screenState = 114;
                break;
            case 4:
                focusIndex = 7;
                screenState = 114;
                break;
            case 7:
                focusIndex = 9;
                screenState = 114;
                break;
            case 8:
                focusIndex = 8;
                screenState = 114;
                break;
            case 10:
                focusIndex = 14;
                screenState = 114;
                break;
            case 11:
                focusIndex = 9;
                screenState = 114;
                break;
            case 12:
                focusIndex = 10;
                screenState = 114;
                break;
            case 16:
                focusIndex = 15;
                screenState = 114;
                break;
            case 17:
                focusIndex = 8;
                screenState = 114;
                break;
            case 18:
                focusIndex = 6;
                screenState = 114;
                break;
            case 21:
                focusIndex = 6;
                screenState = 114;
                break;
            // Other scenes show the victory screen at once, with track 3.
            default:
                screenState = 106;
                System.out.println((new StringBuffer("screenState = ")).append(screenState).toString());
                System.out.println("gameOver in maincanvas");
                playSound(3);
                break;
            }
        }
        BattleMap.playerTurn = true;
    }

    /**
     * Draws the screen for screenState into backBuffer, then copies it to g centered; anchor 3 is
     * horizontal plus vertical center. Anchors here follow the MIDP constants: 20 is top-left, 17
     * top-center, 33 bottom-center.
     */
    public final void paint(Graphics g) {
        // The clip is reset first because the previous frame may have left a narrow clip on the
        // shared buffer Graphics.
        backGraphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        switch (screenState) {
        case 0:
        case 8:
        case 101:
        case 111: {
            clearScreen(backGraphics);
            battleMap.render(backGraphics, frameCounter, startImages);
            // On the player turn, the selected unit's panel is drawn, then the panel of the unit
            // under the cursor.
            Unit hovered = battleMap.findUnitAt(cursorCol, cursorRow);
            if (BattleMap.playerTurn) {
                if(battleMap.selectedUnit != null)
                    painter.drawBattlePanel(backGraphics, battleMap.selectedUnit);
                if(hovered != null)
                    painter.drawBattlePanel(backGraphics, hovered);
            }
            break;
        }
        case 1: {
            // The return value ends the animation in update's state 1 on the next frame.
            flashFinished = drawSkillFlash(backGraphics);
            break;
        }
        case 2: {
            clearScreen(backGraphics);
            battleMap.render(backGraphics, frameCounter, startImages);
            drawDialogBar(backGraphics);
            break;
        }
        case 6: {
            clearScreen(backGraphics);
            battleMap.render(backGraphics, frameCounter, startImages);
            break;
        }
        case 7:
        case 9: {
            clearScreen(backGraphics);
            battleMap.render(backGraphics, frameCounter, startImages);
            break;
        }
        case 10: {
            backGraphics.setColor(0xffffff);
            backGraphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            backGraphics.drawImage(logoImage, GameData.screenWidth / 2, GameData.screenHeight / 2, 3);
            break;
        }
        case 11: {
            backGraphics.setColor(0xffffff);
            backGraphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            backGraphics.drawImage(logoImage, GameData.screenWidth / 2, GameData.screenHeight / 2, 3);
            break;
        }
        case 13: {
            // Progress of state 13 is timer out of 29 images.
            Painter.drawProgress(backGraphics, timer, 29);
            break;
        }
        case 14: {
            Painter.drawProgress(backGraphics, loadStep, 8);
            break;
        }
        case 15: {
            backGraphics.setColor(0x000000);
            backGraphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            backGraphics.setColor(0xffffff);
            backGraphics.setFont(font);
            backGraphics.drawString("\u80cc\u666f\u97f3\u6a02", GameData.screenWidth / 2, 80, 17);
            backGraphics.drawString(soundOn ? "\u958b\u555f" : "\u95dc\u9589", GameData.screenWidth / 2, 113, 17);
            // Two clip windows cut 14-pixel slices from startImages[6]. The left window shows the
            // first slice; the right one, with the image drawn 14 pixels left of its clip, shows
            // the next slice.
            backGraphics.setClip(46, 107, 14, 23);
            backGraphics.drawImage(startImages[6], 46, 107, 20);
            backGraphics.setClip(116, 107, 14, 23);
            backGraphics.drawImage(startImages[6], 102, 107, 20);
            backGraphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            break;
        }
        case 16: {
            clearScreen(backGraphics);
            battleMap.render(backGraphics, frameCounter, startImages);
            // While experience is counted, a panel is shown for each fighter of kind above 8.
            if (battleMap.selectedUnit != null &&
            		battleMap.selectedUnit.kind > 8)
                painter.drawBattlePanel(backGraphics, battleMap.selectedUnit);
            if (battleMap.targetUnit != null &&
            		battleMap.targetUnit.kind > 8)
                painter.drawBattlePanel(backGraphics, battleMap.targetUnit);
            break;
        }
        case 17: {
            drawSlideshow(backGraphics);
            // Text appears only once the slideshow has reached its last frame.
            if (slideTimer == 31)
                Painter.drawStoryText(sceneId, backGraphics, lineIndex, textIndex, frameCounter);
            break;
        }
        case 18: {
            drawChapterCard(sceneId, backGraphics);
            break;
        }
        case 25: {
            backGraphics.setColor(0xffffff);
            backGraphics.fillRect(0, 0, 176, 208);
            backGraphics.setColor(0x000000);
            backGraphics.drawString("\u4eb2\u7231\u7684\u73a9\u5bb6:", 0, 0, 20);
            // Lines are placed one default font height plus 2 pixels apart.
            backGraphics.drawString(
            		"\u8bf7\u53d1\u9001\u77ed\u4fe1\u4e0b\u8f7d\u6e38\u620f\u573a\u666f,",
            		0,
            		Font.getDefaultFont().getHeight() + 2,
            		20);
            backGraphics.drawString(
            		"\u4ee5\u7ee7\u7eed\u6e38\u620f.",
            		0,
            		2 * (Font.getDefaultFont().getHeight() + 2),
            		20);
            backGraphics.drawString(
            		"\u6b64\u6761\u77ed\u4fe12\u5143\uff0c\u8c22\u8c22\u652f\u6301\uff01",
            		0,
            		3 * (Font.getDefaultFont().getHeight() + 2),
            		20);
            backGraphics.drawString(
            		"\u6570\u5b571\u4e3a\u53d1\u9001\uff0c0\u4e3a\u7ed3\u675f",
            		0,
            		4 * (Font.getDefaultFont().getHeight() + 2),
            		20);
            break;
        }
        case 26: {
            backGraphics.setColor(0xffffff);
            backGraphics.fillRect(0, 0, 176, 208);
            backGraphics.setColor(0x000000);
            backGraphics.drawString("\u4eb2\u7231\u7684\u73a9\u5bb6:", 0, 0, 20);
            backGraphics.drawString(
            		"\u60a8\u5df2\u7ecf\u4e0b\u8f7d\u6210\u529f\uff0c\u53ef\u4ee5\u7ee7\u7eed\u6e38\u620f\uff0c",
            		0,
            		Font.getDefaultFont().getHeight() + 2,
            		20);
            backGraphics.drawString(
            		"\u795d\u60a8\u6e38\u620f\u6109\u5feb\uff01",
            		0,
            		2 * (Font.getDefaultFont().getHeight() + 2),
            		20);
            break;
        }
        case 30: {
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            // Logo slide: startImages[0] drops from y = H - 115 at phase 0 to (H - 115) / 24 at
            // phase 23, where H is the screen height. For H 208 that is 93 down to 3, the same y
            // the idle menu uses.
            if(introPhase < 24)
            {
                // logo slides in
                backGraphics.drawImage(startImages[1], screenWidth/2, screenHeight/2, 3);
                backGraphics.drawImage(startImages[0], (GameData.screenWidth - 164) / 2, (GameData.screenHeight - 105 - 10) * (24-introPhase) / 24, 0);
                introPhase++;
                // The slide jumps straight to the idle phase 46.
                if(introPhase == 24)
                    introPhase = 46;
                break;
            }
            if(introPhase == 46)
            {
                backGraphics.drawImage(startImages[1], screenWidth/2, screenHeight/2, 3);
                backGraphics.drawImage(startImages[0], (GameData.screenWidth - 164) / 2, (GameData.screenHeight - 105 - 10) / 24, 0);
                // startImages[5] is a 7-frame strip with 22 pixels per frame; shifting it inside
                // the clip window advances it one frame every second update.
                backGraphics.setClip((GameData.screenWidth - 164) / 2 + 110 - 1, (GameData.screenHeight - 105 - 10) / 24 + 83 - 17, 55, 22);
                backGraphics.drawImage(startImages[5], (GameData.screenWidth - 164) / 2 + 110 - 1, (GameData.screenHeight - 105 - 10) / 24 + 83 - 17 - frameCounter / 2 % 7 * 22, 0);
                backGraphics.setClip((GameData.screenWidth - 164) / 2 + 110, (GameData.screenHeight - 105 - 10) / 24 + 83, 54, 17);
                backGraphics.drawImage(startImages[7], (GameData.screenWidth - 164) / 2 + 110, (GameData.screenHeight - 105 - 10) / 24 + 83, 0);

                // The button is 100 pixels wide, built from slices. Each end is a 20-pixel piece
                // of startImages[2]; the right end is drawn 20 pixels left of its clip, so it
                // shows that image's second 20 pixels. Four 15-pixel middle pieces come from
                // startImages[4].
                backGraphics.setClip((screenWidth - 100) / 2, (screenHeight+178)/2 - 25, 20, 25);
                backGraphics.drawImage(startImages[2], (screenWidth - 100) / 2, (screenHeight+178)/2 - 25, 0);
                for(int i = 0; i < 4; i++)
                {
                    backGraphics.setClip((screenWidth - 100) / 2 + 20 + 15*i, (screenHeight+178)/2 - 25, 15, 25);
                    backGraphics.drawImage(startImages[4], (screenWidth - 100) / 2 + 20 + 15*i, (screenHeight+178)/2 - 25, 0);
                }
                backGraphics.setClip((screenWidth - 100) / 2 + 80, (screenHeight+178)/2 - 25, 20, 25);
                backGraphics.drawImage(startImages[2], (screenWidth - 100) / 2 + 60, (screenHeight+178)/2 - 25, 0);

                backGraphics.setClip((screenWidth - 100) / 2 + 26, (screenHeight+178)/2 - 25 + 6, 47, 11);
                // The label strip startImages[3] has one 11-pixel row per entry; shifting it up by
                // selection * 11 shows the highlighted entry's label.
                backGraphics.drawImage(startImages[3], (screenWidth - 100) / 2 + 26, (screenHeight+178)/2 - 25 + 6 - selection * 11, 0);
                break;
            }
            // Press animation, phases 47 to 52. The button pieces are drawn 25 or 50 pixels
            // higher, switching every two phases: 52 gives 25, 50 gives 50 and 48 gives 25. Each
            // paint lowers introPhase until it is back at 46.
            if(introPhase < 53)
            {
                // button press animation
                backGraphics.drawImage(startImages[1], screenWidth/2, screenHeight/2, 3);
                backGraphics.drawImage(startImages[0], (GameData.screenWidth - 164) / 2, (GameData.screenHeight - 105 - 10) / 24, 0);
                backGraphics.setClip((GameData.screenWidth - 164) / 2 + 110 - 1, (GameData.screenHeight - 105 - 10) / 24 + 83 - 17, 55, 22);
                backGraphics.drawImage(startImages[5], (GameData.screenWidth - 164) / 2 + 110 - 1, (GameData.screenHeight - 105 - 10) / 24 + 83 - 17 - frameCounter / 2 % 7 * 22, 0);
                backGraphics.setClip((GameData.screenWidth - 164) / 2 + 110, (GameData.screenHeight - 105 - 10) / 24 + 83, 54, 17);
                backGraphics.drawImage(startImages[7], (GameData.screenWidth - 164) / 2 + 110, (GameData.screenHeight - 105 - 10) / 24 + 83, 0);

                backGraphics.setClip((screenWidth - 100) / 2, (screenHeight+178)/2 - 25, 20, 25);
                backGraphics.drawImage(startImages[2], (screenWidth - 100) / 2, (screenHeight+178)/2 - 25 - 25*((introPhase-47)/2%2 == 0 ? 1 : 2), 0);
                for(int i = 0; i < 4; i++)
                {
                    backGraphics.setClip((screenWidth - 100) / 2 + 20 + 15*i, (screenHeight+178)/2 - 25, 15, 25);
                    backGraphics.drawImage(startImages[4], (screenWidth - 100) / 2 + 20 + 15*i, (screenHeight+178)/2 - 25 - 25*((introPhase-47)/2%2 == 0 ? 1 : 2), 0);
                }
                backGraphics.setClip((screenWidth - 100) / 2 + 80, (screenHeight+178)/2 - 25, 20, 25);
                backGraphics.drawImage(startImages[2], (screenWidth - 100) / 2 + 60, (screenHeight+178)/2 - 25 - 25*((introPhase-47)/2%2 == 0 ? 1 : 2), 0);
                introPhase--;
            }
            break;
        }
        case 32: {
            drawHelp(backGraphics);
            break;
        }
        case 33: {
            drawTitleScreen(backGraphics);
            break;
        }
        case 34: {
            drawSlotMenu(backGraphics);
            break;
        }
        case 38: {
            // Progress of the scene loader is loadStep out of 100.
            Painter.drawProgress(backGraphics, loadStep, 100);
            break;
        }
        case 87: {
            drawObjectiveCard(sceneId, backGraphics);
            break;
        }
        // Battle menu (104) and its lead-in (88). Each of the 7 rows is an 80-pixel button made of
        // four clipped copies of unitImages[0]: two 27-pixel ends and two 13-pixel middle pieces.
        // The selected row is drawn again with unitImages[1].
        case 88:
        case 104: {
            battleMap.render(backGraphics, frameCounter, startImages);
            for (int i = 0; i < 7; i++) {
                backGraphics.setClip(GameData.screenWidth / 2 - 40, GameData.screenHeight / 2 - 77 + i * 22, 27, 22);
                backGraphics.drawImage(GameData.unitImages[0], GameData.screenWidth / 2 - 40, GameData.screenHeight / 2 - 77 + i * 22, 0);
                backGraphics.setClip(GameData.screenWidth / 2 + 13, GameData.screenHeight / 2 - 77 + i * 22, 27, 22);
                backGraphics.drawImage(GameData.unitImages[0], GameData.screenWidth / 2 + 8, GameData.screenHeight / 2 - 77 + i * 22, 0);
                backGraphics.setClip(GameData.screenWidth / 2 - 13, GameData.screenHeight / 2 - 77 + i * 22, 13, 22);
                backGraphics.drawImage(GameData.unitImages[0], GameData.screenWidth / 2 - 18, GameData.screenHeight / 2 - 77 + i * 22, 0);
                backGraphics.setClip(GameData.screenWidth / 2, GameData.screenHeight / 2 - 77 + i * 22, 13, 22);
                backGraphics.drawImage(GameData.unitImages[0], GameData.screenWidth / 2 - 5, GameData.screenHeight / 2 - 77 + i * 22, 0);
            }
            backGraphics.setClip(GameData.screenWidth / 2 - 40, GameData.screenHeight / 2 - 77 + selection * 22, 27, 22);
            backGraphics.drawImage(GameData.unitImages[1], GameData.screenWidth / 2 - 40, GameData.screenHeight / 2 - 77 + selection * 22, 0);
            backGraphics.setClip(GameData.screenWidth / 2 + 13, GameData.screenHeight / 2 - 77 + selection * 22, 27, 22);
            backGraphics.drawImage(GameData.unitImages[1], GameData.screenWidth / 2 + 8, GameData.screenHeight / 2 - 77 + selection * 22, 0);
            backGraphics.setClip(GameData.screenWidth / 2 - 13, GameData.screenHeight / 2 - 77 + selection * 22, 13, 22);
            backGraphics.drawImage(GameData.unitImages[1], GameData.screenWidth / 2 - 18, GameData.screenHeight / 2 - 77 + selection * 22, 0);
            backGraphics.setClip(GameData.screenWidth / 2, GameData.screenHeight / 2 - 77 + selection * 22, 13, 22);
            backGraphics.drawImage(GameData.unitImages[1], GameData.screenWidth / 2 - 5, GameData.screenHeight / 2 - 77 + selection * 22, 0);
            for (int i = 0; i < 7; i++) {
                backGraphics.setClip(GameData.screenWidth / 2 - 24, GameData.screenHeight / 2 - 77 + 5 + 22 * i, 47, 11);
                // Row i shows row i of the label strip unitImages[2], drawn 11 * i pixels higher
                // inside an 11-pixel clip.
                backGraphics.drawImage(GameData.unitImages[2], GameData.screenWidth / 2 - 24, GameData.screenHeight / 2 - 77 + 5 + 22 * i - 11 * i, 0);
            }
            break;
        }
        case 102: {
            clearScreen(backGraphics);
            battleMap.render(backGraphics, frameCounter, startImages);

            // The action menu sits at the top right, with one 22-pixel row per entry built like
            // the battle menu buttons.
            for (int i = 0; i < menuCount; i++) {
                backGraphics.setClip(GameData.screenWidth - 61, i * 22, 27, 22);
                backGraphics.drawImage(GameData.unitImages[0], GameData.screenWidth - 61, i * 22, 0);
                backGraphics.setClip(GameData.screenWidth - 34, i * 22, 7, 22);
                backGraphics.drawImage(GameData.unitImages[0], GameData.screenWidth - 39, i * 22, 0);
                backGraphics.setClip(GameData.screenWidth - 27, i * 22, 27, 22);
                backGraphics.drawImage(GameData.unitImages[0], GameData.screenWidth - 32, i * 22, 0);
            }

            backGraphics.setClip(GameData.screenWidth - 61, selection * 22, 27, 22);
            backGraphics.drawImage(GameData.unitImages[1], GameData.screenWidth - 61, selection * 22, 0);
            backGraphics.setClip(GameData.screenWidth - 34, selection * 22, 7, 22);
            backGraphics.drawImage(GameData.unitImages[1], GameData.screenWidth - 39, selection * 22, 0);
            backGraphics.setClip(GameData.screenWidth - 27, selection * 22, 27, 22);
            backGraphics.drawImage(GameData.unitImages[1], GameData.screenWidth - 32, selection * 22, 0);
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            backGraphics.setColor(0xffffff);

            // Labels: the attack label comes from unitImages[3], and the skill label from
            // unitImages[12], shifted up 11 pixels for each skill number above 1. The last row
            // shows the second label of unitImages[3].
            if (menuCount == 3) {
                backGraphics.setClip(GameData.screenWidth - 48, 5, 35, 11);
                backGraphics.drawImage(GameData.unitImages[3], GameData.screenWidth - 48, 5, 0);
                backGraphics.setClip(GameData.screenWidth - 48, 27, 35, 11);
                backGraphics.drawImage(GameData.unitImages[12], GameData.screenWidth - 48, 27 - (battleMap.selectedUnit.skill - 1) * 11, 0);
            } else if (menuCount == 2) {
                if (specialEnabled) {
                    backGraphics.setClip(GameData.screenWidth - 48, 5, 35, 11);
                    backGraphics.drawImage(GameData.unitImages[3], GameData.screenWidth - 48, 5, 0);
                } else {
                    backGraphics.setClip(GameData.screenWidth - 48, 5, 35, 11);
                    backGraphics.drawImage(GameData.unitImages[12], GameData.screenWidth - 48, 5 - (battleMap.selectedUnit.skill - 1) * 11, 0);
                }
            }

            backGraphics.setClip(GameData.screenWidth - 48, 5 + (menuCount - 1) * 22, 35, 11);
            backGraphics.drawImage(GameData.unitImages[3], GameData.screenWidth - 48, 5 + (menuCount - 1) * 22 - 11, 0);
            break;
        }
        case 106: {
            clearScreen(backGraphics);
            battleMap.render(backGraphics, frameCounter, startImages);
            // Result banner: a 40-pixel panel across the middle, with the text centered on x 88,
            // half of a 176-pixel screen.
            Painter.drawPanel(backGraphics, 0, (GameData.screenHeight - 40) / 2, GameData.screenWidth, 40, 0);
            backGraphics.setColor(0xffffff);
            backGraphics.drawString("\u6211\u65b9\u52dd\u5229", 88, (GameData.screenHeight - GameData.font.getHeight()) / 2, 17);
            break;
        }
        case 107: {
            clearScreen(backGraphics);
            battleMap.render(backGraphics, frameCounter, startImages);
            Painter.drawPanel(backGraphics, 0, (GameData.screenHeight - 40) / 2, GameData.screenWidth, 40, 0);
            backGraphics.setColor(0xffffff);
            backGraphics.drawString("\u6211\u65b9\u5931\u6557", 88, (GameData.screenHeight - GameData.font.getHeight()) / 2, 17);
            break;
        }
        case 108: {
            backGraphics.drawImage(menuImages[0], 0, 0, 20);
            backGraphics.setClip(71, 97, 42, 34);
            // A three-frame strip, 42 pixels per frame, changes frame every third update.
            backGraphics.drawImage(menuImages[1], 71 - frameCounter / 3 % 3 * 42, 97, 20);
            break;
        }
        case 109: {
            battleMap.render(backGraphics, frameCounter, startImages);
            Painter.drawPanel(backGraphics, 0, (GameData.screenHeight - 40) / 2, GameData.screenWidth, 40, 0);
            backGraphics.setColor(0xffffff);
            backGraphics.drawString(enemyTurn ? "\u6575\u65b9\u56de\u5408" : "\u6211\u65b9\u56de\u5408", GameData.screenWidth / 2, (GameData.screenHeight - GameData.font.getHeight()) / 2, 17);
            break;
        }
        case 110: {
            battleMap.render(backGraphics, frameCounter, startImages);
            Painter.drawPanel(backGraphics, 0, (GameData.screenHeight - 50) / 2, GameData.screenWidth, 50, 3);
            backGraphics.setColor(0xffffff);
            // Page 2, shown first: scene 0 draws only column 1 of its chapterTable row, centered;
            // other scenes draw columns 1 and 2 on two lines. Page 1 draws two fixed lines.
            if (timer == 2) {
                if (sceneId == 0) {
                    backGraphics.drawString(
                    		chapterTable[sceneId][1],
                    		GameData.screenWidth / 2,
                    		(GameData.screenHeight - GameData.font.getHeight()) / 2,
                    		17);
                    break;
                }
                backGraphics.drawString(
                		chapterTable[sceneId][1],
                		GameData.screenWidth / 2,
                		(GameData.screenHeight - 2 * GameData.font.getHeight() - 2) / 2,
                		17);
                backGraphics.drawString(
                		chapterTable[sceneId][2],
                		GameData.screenWidth / 2,
                		GameData.screenHeight / 2 + 1,
                		17);
                break;
            }
            if (timer == 1) {
                backGraphics.drawString(
                		"\u52dd\u5229\u689d\u4ef6: \u6d88\u6ec5\u6240\u6709\u6575\u4eba",
                		GameData.screenWidth / 2,
                		(GameData.screenHeight - 2 * GameData.font.getHeight() - 2) / 2,
                		17);
                backGraphics.drawString(
                		"\u5931\u6557\u689d\u4ef6: \u6211\u65b9\u90e8\u968a\u5168\u6ec5",
                		GameData.screenWidth / 2,
                		GameData.screenHeight / 2 + 1,
                		17);
            }
            break;
        }
        case 112: {
            // From the title menu, the sound choice reuses the title layout, with rows 6 and 7 of
            // the label strip as its two entries.
            if (returnState == 30) {
                if(introPhase == 46)
                {
                    backGraphics.drawImage(startImages[1], screenWidth/2, screenHeight/2, 3);
                    backGraphics.drawImage(startImages[0], (GameData.screenWidth - 164) / 2, (GameData.screenHeight - 105 - 10) / 24, 0);
                    backGraphics.setClip((GameData.screenWidth - 164) / 2 + 110 - 1, (GameData.screenHeight - 105 - 10) / 24 + 83 - 17, 55, 22);
                    backGraphics.drawImage(startImages[5], (GameData.screenWidth - 164) / 2 + 110 - 1, (GameData.screenHeight - 105 - 10) / 24 + 83 - 17 - frameCounter / 2 % 7 * 22, 0);
                    backGraphics.setClip((GameData.screenWidth - 164) / 2 + 110, (GameData.screenHeight - 105 - 10) / 24 + 83, 54, 17);
                    backGraphics.drawImage(startImages[7], (GameData.screenWidth - 164) / 2 + 110, (GameData.screenHeight - 105 - 10) / 24 + 83, 0);

                    backGraphics.setClip((screenWidth - 100) / 2, (screenHeight+178)/2 - 25, 20, 25);
                    backGraphics.drawImage(startImages[2], (screenWidth - 100) / 2, (screenHeight+178)/2 - 25, 0);
                    for(int i = 0; i < 4; i++)
                    {
                        backGraphics.setClip((screenWidth - 100) / 2 + 20 + 15*i, (screenHeight+178)/2 - 25, 15, 25);
                        backGraphics.drawImage(startImages[4], (screenWidth - 100) / 2 + 20 + 15*i, (screenHeight+178)/2 - 25, 0);
                    }
                    backGraphics.setClip((screenWidth - 100) / 2 + 80, (screenHeight+178)/2 - 25, 20, 25);
                    backGraphics.drawImage(startImages[2], (screenWidth - 100) / 2 + 60, (screenHeight+178)/2 - 25, 0);

                    backGraphics.setClip((screenWidth - 100) / 2 + 26, (screenHeight+178)/2 - 25 + 6, 47, 11);
                    backGraphics.drawImage(startImages[3], (screenWidth - 100) / 2 + 26, (screenHeight+178)/2 - 25 + 6 - (selection + 6) * 11, 0);
                    break;
                }
                if(introPhase > 46 && introPhase < 53)
                {
                    backGraphics.drawImage(startImages[1], screenWidth/2, screenHeight/2, 3);
                    backGraphics.drawImage(startImages[0], (GameData.screenWidth - 164) / 2, (GameData.screenHeight - 105 - 10) / 24, 0);
                    backGraphics.setClip((GameData.screenWidth - 164) / 2 + 110 - 1, (GameData.screenHeight - 105 - 10) / 24 + 83 - 17, 55, 22);
                    backGraphics.drawImage(startImages[5], (GameData.screenWidth - 164) / 2 + 110 - 1, (GameData.screenHeight - 105 - 10) / 24 + 83 - 17 - frameCounter / 2 % 7 * 22, 0);
                    backGraphics.setClip((GameData.screenWidth - 164) / 2 + 110, (GameData.screenHeight - 105 - 10) / 24 + 83, 54, 17);
                    backGraphics.drawImage(startImages[7], (GameData.screenWidth - 164) / 2 + 110, (GameData.screenHeight - 105 - 10) / 24 + 83, 0);

                    backGraphics.setClip((screenWidth - 100) / 2, (screenHeight+178)/2 - 25, 20, 25);
                    backGraphics.drawImage(startImages[2], (screenWidth - 100) / 2, (screenHeight+178)/2 - 25 - 25*((introPhase-47)/2%2 == 0 ? 1 : 2), 0);
                    for(int i = 0; i < 4; i++)
                    {
                        backGraphics.setClip((screenWidth - 100) / 2 + 20 + 15*i, (screenHeight+178)/2 - 25, 15, 25);
                        backGraphics.drawImage(startImages[4], (screenWidth - 100) / 2 + 20 + 15*i, (screenHeight+178)/2 - 25 - 25*((introPhase-47)/2%2 == 0 ? 1 : 2), 0);
                    }
                    backGraphics.setClip((screenWidth - 100) / 2 + 80, (screenHeight+178)/2 - 25, 20, 25);
                    backGraphics.drawImage(startImages[2], (screenWidth - 100) / 2 + 60, (screenHeight+178)/2 - 25 - 25*((introPhase-47)/2%2 == 0 ? 1 : 2), 0);
                    introPhase--;
                }
                break;
            }
            // From the battle menu, a plain two-row menu is drawn over the map.
            drawTwoOptionMenu();
            break;
        }
        case 113: {
            clearScreen(backGraphics);
            battleMap.render(backGraphics, frameCounter, startImages);
            drawTypedText(backGraphics);
            break;
        }
        case 114: {
            battleMap.render(backGraphics, frameCounter, startImages);
            // Dialogue text waits until centerOnUnit returns true for the portrait of the current
            // line.
            if (!battleMap.centerOnUnit(GameData.dialoguePortraits[sceneId][focusIndex]))
                break;
            painter.drawDialog(backGraphics, focusIndex, sceneId, textIndex);
            // The typewriter reveal stops at position 13 of each 14-character page until confirm
            // in update moves it on.
            if (textIndex % 14 != 13)
                textIndex++;
            break;
        }
        case 115: {
            drawSlotPicker(backGraphics);
            break;
        }
        case 116: {
            Painter.drawProgress(backGraphics, loadStep, 8);
            break;
        }
        default:
            break;
        }
        g.drawImage(backBuffer, GameData.screenWidth / 2, GameData.screenHeight / 2, 3);
        g.setFont(font);
        g.setColor(0xffffff);
    }

    /**
     * Draws the bottom 50-pixel text bar for the level-up message. It shows the portrait of the
     * unit that gained the level: the attacker on the player turn, the target otherwise, as in
     * state 16.
     */
    private void drawDialogBar(Graphics g) {
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        Painter.drawPanel(g, 0, GameData.screenHeight - 50, GameData.screenWidth, 50, 0);
        if (BattleMap.playerTurn)
            g.drawImage(GameData.portraitImages[GameData.portraitTypes[battleMap.selectedUnit.level] - 1], 2, GameData.screenHeight - 45, 0);
        else
            g.drawImage(GameData.portraitImages[GameData.portraitTypes[battleMap.targetUnit.level] - 1], 2, GameData.screenHeight - 45, 0);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.setColor(0xffffff);
        g.setFont(GameData.font);
        // The text is centered vertically in the bar, (50 - fontHeight) / 2 pixels below its top.
        g.drawSubstring(dialogText, textIndex / 24 * 24, textIndex, 39, GameData.screenHeight - 50 + (50 - GameData.fontHeight) / 2, 0);
    }

    // Draws the current page of up to 14 characters, 7 per line.
    private void drawTypedText(Graphics g) {
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        Painter.drawPanel(g, 0, GameData.screenHeight - 50, GameData.screenWidth, 50, 0);
        g.drawImage(GameData.portraitImages[GameData.portraitTypes[battleMap.selectedUnit.level] - 1], 2, GameData.screenHeight - 45, 0);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.setColor(0xffffff);
        g.setFont(GameData.font);

        // q is the text row and p the column. Rows are spaced by fontHeight plus a gap of (50 - 2
        // * fontHeight) / 3, which splits the bar's spare height into three parts. With fontHeight
        // 12 the gap is 8, so rows start 8 and 28 pixels below the bar top.
        int q = 0;
        int p = 0;
        // The page starts at textIndex / 14 * 14 and shows characters up to offset textIndex % 14;
        // for textIndex 17 it draws characters 14 to 17.
        for(int i = 0; textIndex / 14 * 14 + i < dialogText.length(); i++)
        {
            if(i > textIndex % 14)
                return;
            g.drawChar(
            		dialogText.charAt(textIndex / 14 * 14 + i),
            		39 + p * 15,
                    GameData.screenHeight - 50 + (50 - GameData.fontHeight * 2) / 3 + (GameData.fontHeight + (50 - GameData.fontHeight * 2) / 3) * q,
                    20);
            // After 7 characters (columns 0 to 6), the next row starts.
            if(++p > 6)
            {
                q++;
                p = 0;
            }
        }
    }

    /**
     * Draws one frame of the skill animation with its text, and returns true once the animation
     * has run long enough.
     */
    private boolean drawSkillFlash(Graphics g) {
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);

        // The background switches every 4 frames between one copy at x 0 and two copies shifted
        // half a screen to the left and right.
        if (frameCounter / 4 % 2 == 0) {
            g.drawImage(flashImage, 0, 0, 0);
        } else {
            g.drawImage(flashImage, -GameData.screenWidth / 2, 0, 0);
            g.drawImage(flashImage, GameData.screenWidth / 2, 0, 0);
        }

        flashAnim.draw(g);
        Painter.drawPanel(g, 0, GameData.screenHeight - 50, GameData.screenWidth, 50, 0);
        g.drawImage(GameData.portraitImages[GameData.portraitTypes[battleMap.selectedUnit.level] - 1], 2, GameData.screenHeight - 45, 0);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.setColor(0xffffff);
        g.setFont(GameData.font);

        int q = 0;
        int p = 0;
        // Uses the same 14-character pages and 7-character rows as drawTypedText, here for the
        // unit's special line.
        for(int i = 0; textIndex / 14 * 14 + i < GameData.specialLines[battleMap.selectedUnit.level].length() && i <= textIndex % 14; i++)
        {
            g.drawChar(GameData.specialLines[battleMap.selectedUnit.level].charAt(textIndex / 14 * 14 + i), 39 + p * 15, GameData.screenHeight - 50 + (50 - GameData.fontHeight * 2) / 3 + (GameData.fontHeight + (50 - GameData.fontHeight * 2) / 3) * q, 20);
            if(++p > 6)
            {
                q++;
                p = 0;
            }
        }

        // The animation advances one frame per paint; update resets flashFrames to 0 when state 1
        // ends.
        flashAnim.nextFrame();
        flashFrames++;
        if(battleMap.selectedUnit.skill != 8)
        {
            if(flashFrames > 26)
                return true;
        } else
        if(flashFrames > 14)
            return true;
        return false;
    }

    /**
     * Lists the slots in three stacked panels. The highlighted middle panel is the selected slot,
     * with the previous slot above and the next below; selection 0 shows slots 3, 0 and 1 from top
     * to bottom.
     */
    private void drawSlotPicker(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        Painter.drawPanel(g, 0, 0, GameData.screenWidth, GameData.screenHeight / 3, 0);
        Painter.drawPanel(g, 0, GameData.screenHeight / 3, GameData.screenWidth, GameData.screenHeight / 3, 2);
        Painter.drawPanel(g, 0, GameData.screenHeight / 3 * 2, GameData.screenWidth, GameData.screenHeight / 3, 0);

        g.setColor(0xffffff);
        g.drawString(slotLabels[selection], 8, GameData.screenHeight / 3 + 5, 20);
        // A saved slot shows columns 1 and 2 of chapterTable for its scene; -1 shows the
        // empty-slot text.
        if(savedSlots[selection] != -1)
        {
            g.drawString("", 8, GameData.screenHeight / 3 + 5 + (GameData.screenHeight / 3 - 8) / 3, 20);
            g.drawString((new StringBuffer(String.valueOf(chapterTable[savedSlots[selection]][1]))).append(" ").append(chapterTable[savedSlots[selection]][2]).toString(), 8, GameData.screenHeight / 3 + 5 + (GameData.screenHeight / 3 - 8) / 3 * 2, 20);
        } else
        {
            g.drawString("(\u7a7a)", 8, GameData.screenHeight / 3 + 5 + (GameData.screenHeight / 3 - 8) / 3, 20);
        }
        // (selection + 1) % 4 is the next slot, wrapping 3 to 0.
        g.drawString(slotLabels[(selection + 1) % 4], 8, GameData.screenHeight / 3 * 2 + 5, 20);
        if(savedSlots[(selection + 1) % 4] != -1)
        {
            g.drawString("", 8, GameData.screenHeight / 3 * 2 + 5 + (GameData.screenHeight / 3 - 8) / 3, 20);
            g.drawString((new StringBuffer(String.valueOf(chapterTable[savedSlots[(selection + 1) % 4]][1]))).append(" ").append(chapterTable[savedSlots[(selection + 1) % 4]][2]).toString(), 8, GameData.screenHeight / 3 * 2 + 5 + (GameData.screenHeight / 3 - 8) / 3 * 2, 20);
        } else
        {
            g.drawString("(\u7a7a)", 8, GameData.screenHeight / 3 * 2 + 5 + (GameData.screenHeight / 3 - 8) / 3, 20);
        }
        // (selection + 3) % 4 is the previous slot without going negative: 0 gives 3.
        g.drawString(slotLabels[(selection + 3) % 4], 8, 5, 20);
        if(savedSlots[(selection + 3) % 4] != -1)
        {
            g.drawString("", 8, 5 + (GameData.screenHeight / 3 - 8) / 3, 20);
            g.drawString((new StringBuffer(String.valueOf(chapterTable[savedSlots[(selection + 3) % 4]][1]))).append(" ").append(chapterTable[savedSlots[(selection + 3) % 4]][2]).toString(), 8, 5 + (GameData.screenHeight / 3 - 8) / 3 * 2, 20);
            return;
        }
        g.drawString("(\u7a7a)", 8, 5 + (GameData.screenHeight / 3 - 8) / 3, 20);
    }

    /**
     * Same three-panel layout as drawSlotPicker, used by the slot list of state 34.
     */
    private void drawSlotMenu(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        Painter.drawPanel(g, 0, 0, GameData.screenWidth, GameData.screenHeight / 3, 0);
        Painter.drawPanel(g, 0, GameData.screenHeight / 3, GameData.screenWidth, GameData.screenHeight / 3, 2);
        Painter.drawPanel(g, 0, GameData.screenHeight / 3 * 2, GameData.screenWidth, GameData.screenHeight / 3, 0);

        g.setColor(0xffffff);
        g.drawString(slotLabels[selection], 8, GameData.screenHeight / 3 + 5, 20);

        if(savedSlots[selection] != -1)
        {
            g.drawString("", 8, GameData.screenHeight / 3 + 5 + (GameData.screenHeight / 3 - 8) / 3, 20);
            g.drawString((new StringBuffer(String.valueOf(chapterTable[savedSlots[selection]][1]))).append(" ").append(chapterTable[savedSlots[selection]][2]).toString(), 8, GameData.screenHeight / 3 + 5 + (GameData.screenHeight / 3 - 8) / 3 * 2, 20);
        } else
        {
            g.drawString("(\u7a7a)", 8, GameData.screenHeight / 3 + 5 + (GameData.screenHeight / 3 - 8) / 3, 20);
        }
        g.drawString(slotLabels[(selection + 1) % 4], 8, GameData.screenHeight / 3 * 2 + 5, 20);
        if(savedSlots[(selection + 1) % 4] != -1)
        {
            g.drawString("", 8, GameData.screenHeight / 3 * 2 + 5 + (GameData.screenHeight / 3 - 8) / 3, 20);
            g.drawString((new StringBuffer(String.valueOf(chapterTable[savedSlots[(selection + 1) % 4]][1]))).append(" ").append(chapterTable[savedSlots[(selection + 1) % 4]][2]).toString(), 8, GameData.screenHeight / 3 * 2 + 5 + (GameData.screenHeight / 3 - 8) / 3 * 2, 20);
        } else
        {
            g.drawString("(\u7a7a)", 8, GameData.screenHeight / 3 * 2 + 5 + (GameData.screenHeight / 3 - 8) / 3, 20);
        }
        g.drawString(slotLabels[(selection + 3) % 4], 8, 5, 20);
        if(savedSlots[(selection + 3) % 4] != -1)
        {
            g.drawString("", 8, 5 + (GameData.screenHeight / 3 - 8) / 3, 20);
            g.drawString((new StringBuffer(String.valueOf(chapterTable[savedSlots[(selection + 3) % 4]][1]))).append(" ").append(chapterTable[savedSlots[(selection + 3) % 4]][2]).toString(), 8, 5 + (GameData.screenHeight / 3 - 8) / 3 * 2, 20);
            return;
        }
        g.drawString("(\u7a7a)", 8, 5 + (GameData.screenHeight / 3 - 8) / 3, 20);
    }

    /**
     * Credits: the first line's top sits 24 pixels above the middle (anchor 17), and the second
     * line's bottom sits 24 below it (anchor 33).
     */
    private void drawTitleScreen(Graphics g) {
        Painter.drawPanel(g, 0, 0, GameData.screenWidth, GameData.screenHeight, 0);
        g.setColor(0xffffff);
        g.drawString(GameData.credits[0], GameData.screenWidth / 2, GameData.screenHeight / 2 - 24, 17);
        g.drawString(GameData.credits[1], GameData.screenWidth / 2, GameData.screenHeight / 2 + 24, 33);
    }

    // Story events triggered after a unit finishes its action.
    private void handleSceneEvents() {
        switch(sceneId)
        {
        // Each scene checks flags set during play. A set flag is cleared here and opens the
        // dialogue of state 114, in some scenes after spawning a group or moving to a given line.
        case 0:
            if(eventFlagE)
            {
                screenState = 114;
                eventFlagE = false;
                return;
            }
            break;
        case 1:
            return;
        case 2:
            if(eventFlagE)
            {
                battleMap.spawnMinions(3);
                screenState = 114;
                eventFlagE = false;
                return;
            }
            break;
        // In scenes 3, 8 and 9, more than one flag can fire in one call, and the last one to fire
        // decides focusIndex.
        case 3:
            if(eventFlagE)
            {
                screenState = 114;
                eventFlagE = false;
            }
            if(eventFlagF)
            {
                screenState = 114;
                eventFlagF = false;
                return;
            }
            break;
        case 4:
            if(eventFlagE)
            {
                battleMap.spawnMinions(5);
                screenState = 114;
                focusIndex = 15;
                eventFlagE = false;
                return;
            }
            break;
        case 5:
            return;
        case 6:
            if(eventFlagE)
            {
                battleMap.spawnMinions(2);
                screenState = 114;
                focusIndex = 8;
                eventFlagE = false;
                return;
            }
            break;
        case 7:
            return;
        case 8:
            if(eventFlagE)
            {
                screenState = 114;
                focusIndex = 6;
                eventFlagE = false;
            }
            if(eventFlagF)
            {
                battleMap.spawnMinions(2);
                screenState = 114;
                focusIndex = 7;
                eventFlagF = false;
                return;
            }
            break;
        case 9:
            if(eventFlagE)
            {
                battleMap.spawnMinions(3);
                screenState = 114;
                focusIndex = 10;
                eventFlagE = false;
            }
            if(eventFlagF)
            {
                battleMap.spawnMinions(4);
                screenState = 114;
                focusIndex = 11;
                eventFlagF = false;
            }
            if(eventFlagG)
            {
                battleMap.spawnMinions(5);
                screenState = 114;
                focusIndex = 14;
                eventFlagG = false;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Fills the fixed 176 by 208 buffer area with black before a full redraw.
     */
    private static void clearScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Game loop on its own thread: update, then repaint and serviceRepaints, which waits for the
     * pending paint so the new state is drawn before the frame is timed.
     */
    public final void run() {
        try {
            while(running) {
                // While hidden, the loop only yields; it neither updates nor draws.
                if(paused)
                {
                    Thread.yield();
                    continue;
                }
                update();
                repaint();
                serviceRepaints();
                frameElapsed = System.currentTimeMillis() - lastFrameTime;
                // battle screens run at a faster frame rate
                int frameDelay;
                // Battle and dialogue states get a 30 ms frame and other screens 50 ms. A battle
                // frame that took 12 ms sleeps 18 ms more.
                if(screenState != 0 && screenState != 8 && screenState != 101 && screenState != 111
                		&& screenState != 6 && screenState != 7 && screenState != 9 && screenState != 16
                		&& screenState != 2 && screenState != 113 && screenState != 102 && screenState != 104
                		&& screenState != 106 && screenState != 107 && screenState != 114 && screenState != 87)
                    frameDelay = 50;
                else
                    frameDelay = 30;
                if(frameElapsed < frameDelay)
                    Thread.sleep(frameDelay - frameElapsed);
                lastFrameTime = System.currentTimeMillis();
                // Below 10 KB of free memory, a collection runs followed by a short pause; errors
                // there are ignored.
                if(Runtime.getRuntime().freeMemory() < 10240L)
                    try {
                        System.gc();
                        Thread.sleep(10L);
                    }
                    catch(Exception e) { }
            }
            // Reached when running becomes false. An exception from update or sleep skips this
            // call and only prints a trace.
            saveAndExit();
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the music setting in record 1, using only the first of the four bytes, then asks the
     * MIDlet to destroy itself.
     */
    private void saveAndExit() {
        byte[] save = new byte[4];
        save[0] = (byte)(soundOn ? 1 : 0);
        writeRecord("dgt", 1, save, 0, save.length);
        CMidlet.instance.destroyApp(false);
    }

    /**
     * Returns null for a resource that cannot be read, so callers get empty entries instead of an
     * exception.
     */
    private static Image loadImage(String filename) {
        try {
            return Image.createImage(filename);
        }
        catch(IOException e) {
            return null;
        }
    }

    /**
     * Runs on the UI thread. It is synchronized with updateKeys so no bit is lost between reading
     * and clearing.
     */
    public final synchronized void keyPressed(int keyCode) {
        keyPressedBits |= mapKeyCode(keyCode);
    }

    /**
     * A repeat counts as a new press, so a held direction keeps moving the cursor after consumeKey
     * cleared it.
     */
    public final synchronized void keyRepeated(int keyCode) {
        keyPressedBits |= mapKeyCode(keyCode);
    }

    public final synchronized void keyReleased(int keyCode) {
        keyReleasedBits |= mapKeyCode(keyCode);
    }

    /**
     * Called once per frame. Presses are added to keyStateBits and releases removed. A key pressed
     * and released since the last frame stays down for this frame and stays in keyReleasedBits, so
     * the next call releases it and a quick tap counts once.
     */
    private synchronized void updateKeys() {
        int down = keyPressedBits & keyReleasedBits;
        keyStateBits = keyStateBits | keyPressedBits;
        keyStateBits = keyStateBits & ~keyReleasedBits;
        keyStateBits = keyStateBits | down;
        keyPressedBits = 0;
        keyReleasedBits = down;
    }

    /**
     * True if any key in the mask is down. With consume set, all of the mask's bits are cleared,
     * so later checks see the keys up until a new press or repeat.
     */
    private boolean consumeKey(int key, boolean consume) {
        boolean state = (keyStateBits & key) != 0;
        if(state && consume)
            keyStateBits = keyStateBits & ~key;
        return state;
    }

    // Maps a key code to one bit: directions 1/2/4/8, digits 0-9 16..8192, star 16384, pound 32768,
    // soft keys 65536/131072, fire 262144.
    private static int mapKeyCode(int keyCode) {
        switch(keyCode)
        {
        // Negative codes are the platform's soft, fire and direction keys; any key not listed maps
        // to 0 and is ignored.
        case -7:
            return 0x20000;
        case -6:
            return 0x10000;
        case -5:
            return 0x40000;
        case -4:
            return 8;
        case -3:
            return 4;
        case -2:
            return 2;
        case -1:
            return 1;
        case 35:
            return 32768;
        case 42:
            return 16384;
        // Digit keys 48 to 57 are the characters 0 to 9, and digit d maps to 16 << d, so 5 (code
        // 53) gives 512.
        case 48:
            return 16;
        case 49:
            return 32;
        case 50:
            return 64;
        case 51:
            return 128;
        case 52:
            return 256;
        case 53:
            return 512;
        case 54:
            return 1024;
        case 55:
            return 2048;
        case 56:
            return 4096;
        case 57:
            return 8192;
        default:
            return 0;
        }
    }

    // Loads a scene step by step; loadStep reaches 100 when done.
    private void loadAssets(int sceneId) throws Exception {
        // Each call runs one stage and jumps loadStep to that stage's end, so the bar of state 38
        // goes 0, 5, 11, 20, 40, 48, 62, then one per sprite to 98, 99 and 100. This first stage
        // frees the title images, loads 21 battle images from /xxx/0.png to /xxx/20.png and
        // allocates the 10-entry sheet array.
        if(loadStep < 5) {
            // Every loaded scene starts with the cursor at cell 5,5.
            cursorRow = 5;
            cursorCol = 5;
            for(int i = 0; i < startImages.length; i++)
                startImages[i] = null;
            startImages = null;
            System.gc();
            startImages = new Image[21];
            for(int i = 0; i < 21; i++)
                startImages[i] = loadImage((new StringBuffer("/xxx/")).append(i).append(".png").toString());
            BattleMap.sheetImages = new Image[10];
            loadStep = 5;
        } else if(loadStep < 10) {
            // Loads the two menu images, then the first tile sheet chosen by scene; scenes not
            // listed use /mapImage/0.png.
            for(int i = 0; i < 2; i++)
                menuImages[i] = loadImage((new StringBuffer("/menu/")).append(i).append(".png").toString());
            if(sceneId == 0 || sceneId == 12 || sceneId == 13 || sceneId == 17) {
                BattleMap.sheetImages[0] = Image.createImage("/mapImage/2.png");
            } else if(sceneId == 1 || sceneId == 5 || sceneId == 10 || sceneId == 11) {
                BattleMap.sheetImages[0] = Image.createImage("/mapImage/4.png");
            } else if(sceneId == 2 || sceneId == 4 || sceneId == 8) {
                BattleMap.sheetImages[0] = Image.createImage("/mapImage/6.png");
            } else if(sceneId == 14 || sceneId == 15) {
                BattleMap.sheetImages[0] = Image.createImage("/mapImage/8.png");
            } else if(sceneId == 3 || sceneId == 16 || sceneId == 20 || sceneId == 21) {
                BattleMap.sheetImages[0] = Image.createImage("/mapImage/10.png");
            } else if(sceneId == 6 || sceneId == 18) {
                BattleMap.sheetImages[0] = Image.createImage("/mapImage/12.png");
            } else {
                BattleMap.sheetImages[0] = Image.createImage("/mapImage/0.png");
            }
            loadStep = 11;
        } else if(loadStep < 20) {
            // This increment is replaced by loadStep = 20 at the end of the stage.
            loadStep += 1;
            // The second sheet mostly follows the same scene groups as the first, but scenes 6 and
            // 18 use /mapImage/5.png here.
            if(sceneId == 0 || sceneId == 12 || sceneId == 13 || sceneId == 17)
                BattleMap.sheetImages[1] = Image.createImage("/mapImage/3.png");
            else
            if(sceneId == 1 || sceneId == 5 || sceneId == 6 || sceneId == 10 || sceneId == 11 || sceneId == 18)
                BattleMap.sheetImages[1] = Image.createImage("/mapImage/5.png");
            else
            if(sceneId == 2 || sceneId == 4 || sceneId == 8)
                BattleMap.sheetImages[1] = Image.createImage("/mapImage/7.png");
            else
            if(sceneId == 14 || sceneId == 15)
                BattleMap.sheetImages[1] = Image.createImage("/mapImage/9.png");
            else
            if(sceneId == 3 || sceneId == 16 || sceneId == 20 || sceneId == 21)
                BattleMap.sheetImages[1] = Image.createImage("/mapImage/11.png");
            else
                BattleMap.sheetImages[1] = Image.createImage("/mapImage/1.png");
            loadStep = 20;
        } else
        if(loadStep < 40)
            loadStep = 40;
        else
        if(loadStep < 48) {
            // Reads the scene's map from /map/<scene>.map, drops the first sheet once the map is
            // loaded, applies the scene's setup and spawns minion group 0.
            mapStream = getClass().getResourceAsStream((new StringBuffer("/map/")).append(sceneId).append(".map").toString());
            mapReader = new DataInputStream(mapStream);
            battleMap.loadMap(mapReader, sceneId);
            BattleMap.sheetImages[0] = null;
            battleMap.applyStage(sceneId);
            battleMap.spawnMinions(0);
            loadStep = 48;
        } else
        if(loadStep < 62) {
            // Portraits /head/1.png to /head/10.png fill portraitImages[0..9].
            for(int i = 0; i < 10; i++)
                GameData.portraitImages[i] = loadImage((new StringBuffer("/head/")).append(i + 1).append(".png").toString());
            loadStep = 62;
        } else
        if(loadStep < 98) {
            // One unit sprite per call: loadStep 62 to 97 loads /nnn/0.png to /nnn/35.png.
            Unit.sprites[loadStep - 62] = loadImage((new StringBuffer("/nnn/")).append(loadStep - 62).append(".png").toString());
            loadStep += 1;
        } else
        if(loadStep < 99)
            loadStep = 99;
        else
        if(loadStep < 100) {
            // The last stage drops the map stream references and runs a collection.
            mapStream = null;
            mapReader = null;
            System.gc();
            loadStep = 100;
        }
        // The camera centers on the cursor, clamped at 0. Cell 5 gives cameraX 120 - 88 = 32 on a
        // 176-pixel-wide view.
        battleMap.cameraY = Math.max(cursorRow * 24 - GameData.screenHeight / 2, 0);
        battleMap.cameraX = Math.max(cursorCol * 24 - GameData.screenWidth / 2, 0);
    }

    /**
     * Loads the current scene's map in one call, without a progress screen; used for the next
     * scene after a victory and for a retry after defeat. It needs BattleMap.sheetImages already
     * allocated, as loadAssets leaves it, and keeps the sprites and portraits already loaded.
     */
    private void loadStage() throws Exception {
        // The old map data are released and collected first, because the new map and both sheets
        // load in this same call.
        battleMap.layers = null;
        battleMap.units = null;
        battleMap.minions = null;
        System.gc();
        // An out-of-range scene falls back to scene 0 instead of naming a missing resource.
        if(sceneId < 0 || sceneId > 21)
            sceneId = 0;
        mapStream = getClass().getResourceAsStream((new StringBuffer("/map/")).append(sceneId).append(".map").toString());
        mapReader = new DataInputStream(mapStream);
        if(sceneId == 0 || sceneId == 12 || sceneId == 13 || sceneId == 17) {
            BattleMap.sheetImages[0] = Image.createImage("/mapImage/2.png");
        } else if(sceneId == 1 || sceneId == 5 || sceneId == 10 || sceneId == 11) {
            BattleMap.sheetImages[0] = Image.createImage("/mapImage/4.png");
        } else if(sceneId == 2 || sceneId == 4 || sceneId == 8) {
            BattleMap.sheetImages[0] = Image.createImage("/mapImage/6.png");
        } else if(sceneId == 14 || sceneId == 15) {
            BattleMap.sheetImages[0] = Image.createImage("/mapImage/8.png");
        } else if(sceneId == 3 || sceneId == 16 || sceneId == 20 || sceneId == 21) {
            BattleMap.sheetImages[0] = Image.createImage("/mapImage/10.png");
        } else if(sceneId == 6 || sceneId == 18) {
            BattleMap.sheetImages[0] = Image.createImage("/mapImage/12.png");
        } else {
            BattleMap.sheetImages[0] = Image.createImage("/mapImage/0.png");
        }
        if(sceneId == 0 || sceneId == 12 || sceneId == 13 || sceneId == 17)
            BattleMap.sheetImages[1] = Image.createImage("/mapImage/3.png");
        else
        if(sceneId == 1 || sceneId == 5 || sceneId == 6 || sceneId == 10 || sceneId == 11 || sceneId == 18)
            BattleMap.sheetImages[1] = Image.createImage("/mapImage/5.png");
        else
        if(sceneId == 2 || sceneId == 4 || sceneId == 8)
            BattleMap.sheetImages[1] = Image.createImage("/mapImage/7.png");
        else
        if(sceneId == 14 || sceneId == 15)
            BattleMap.sheetImages[1] = Image.createImage("/mapImage/9.png");
        else
        if(sceneId == 3 || sceneId == 16 || sceneId == 20 || sceneId == 21)
            BattleMap.sheetImages[1] = Image.createImage("/mapImage/11.png");
        else
            BattleMap.sheetImages[1] = Image.createImage("/mapImage/1.png");
        battleMap.loadMap(mapReader, sceneId);
        BattleMap.sheetImages[0] = null;
        battleMap.applyStage(sceneId);
        battleMap.spawnMinions(0);
        // Battle counters and flags start over for the loaded scene.
        resetBattle();
    }

    // Enemy reinforcements arriving at given turns of a scene.
    private void spawnReinforcements(int scene, int turn) {
        // Called at the start of each player phase with turnCount; the spawnMinions argument
        // chooses a group within the scene.
        switch(scene)
        {
        case 0:
            return;
        case 1:
            if(turn == 2)
            {
                battleMap.spawnMinions(2);
                return;
            }
            if(turn == 4)
            {
                battleMap.spawnMinions(5);
                return;
            }
            break;
        case 2:
            if(turn == 2)
            {
                battleMap.spawnMinions(2);
                return;
            }
            break;
        case 3:
            return;
        case 4:
            if(turn == 3)
            {
                battleMap.spawnMinions(3);
                return;
            }
            if(turn == 4)
            {
                battleMap.spawnMinions(4);
                return;
            }
            break;
        // Scene 5: group 2 at turn 2 and group 3 at turn 4. At turns 5, 11, 17 and so on (turn % 6
        // == 5), group 4 spawns while flag A is off, or group 5 once A is on and B is still off.
        case 5:
            if(turn == 2)
                battleMap.spawnMinions(2);
            else
            if(turn == 4)
                battleMap.spawnMinions(3);
            if(turn % 6 == 5)
            {
                if(!eventFlagA)
                    battleMap.spawnMinions(4);
                if(eventFlagA && !eventFlagB)
                {
                    battleMap.spawnMinions(5);
                    return;
                }
            }
            break;
        case 6:
            return;
        case 7:
            if(turn == 4)
            {
                battleMap.spawnMinions(2);
                System.out.println("\u7b2c2\u6279\u654c\u4eba\u767b\u573a");
                return;
            }
            if(turn == 8)
            {
                battleMap.spawnMinions(3);
                System.out.println("\u7b2c3\u6279\u654c\u4eba\u767b\u573a");
                return;
            }
            if(turn == 12)
            {
                battleMap.spawnMinions(4);
                System.out.println("\u7b2c4\u6279\u654c\u4eba\u767b\u573a");
                return;
            }
            break;
        case 8:
            return;
        // Scene 9: group 2 at turn 2, and group 6 at turns 3, 7, 11 and so on while flag D is off.
        case 9:
            if(turn == 2)
            {
                battleMap.spawnMinions(2);
                System.out.println("\u6208\u7f57\u59c6\u90e8\u961f\u767b\u573a");
            }
            if(turn % 4 == 3 && !eventFlagD)
            {
                battleMap.spawnMinions(6);
                System.out.println("\u4e0b\u65b9\u589e\u63f4\u90e8\u961f\u767b\u573a");
            }
            break;
        default:
            break;
        }
    }

    /**
     * Lays out the whole current help page on every frame. Characters advance 15 pixels per column
     * and 17 per line, wrapping after 11 columns or at a newline character. Each paragraph starts
     * a new line, and the header gives the page number out of the page count.
     */
    private void drawHelp(Graphics g) {
        Painter.drawPanel(g, 0, 0, GameData.screenWidth, GameData.screenHeight, 0);
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        // The text color comes from the fade values that update raises.
        g.setColor(fadeRed, fadeGreen, fadeBlue);
        g.drawString((new StringBuffer("\u6e38\u6232\u6307\u5357  ")).append(helpPage + 1).append("/").append(GameData.storyTexts.length).toString(), 88, 14, 17);
        while(helpParagraph < GameData.storyTexts[helpPage].length) {
            while(helpCharIndex < GameData.storyTexts[helpPage][helpParagraph].length()) {
                g.drawChar(GameData.storyTexts[helpPage][helpParagraph].charAt(helpCharIndex), 7 + helpColumn * 15, 45 + helpLine * 17, 20);
                if(GameData.storyTexts[helpPage][helpParagraph].charAt(helpCharIndex) == '\n')
                {
                    helpColumn = 0;
                    helpLine++;
                } else {
                    helpColumn++;
                    if(helpColumn > 10) {
                        helpColumn = 0;
                        helpLine++;
                    }
                }
                helpCharIndex++;
            }
            helpColumn = 0;
            helpLine++;
            helpCharIndex = 0;
            helpParagraph++;
        }
        // The layout cursors are reset so the next frame starts again at the top of the page.
        helpParagraph = 0;
        helpLine = 0;
        helpColumn = 0;
        helpCharIndex = 0;
    }

    /**
     * Chapter slideshow driven by slideTimer. Up to 14 the title image slides in from the right,
     * and from 15 to 20 it holds. From 21 to 30 the three story images rise to the top without it,
     * and from 31 on they stay there.
     */
    private void drawSlideshow(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 176, 220);
        g.fillRect(0, 0, 176, 220);
        if(slideTimer <= 14) {
            g.drawImage(GameData.storyImages[0], 0, (GameData.screenHeight - 143) / 2, 0);
            g.drawImage(GameData.storyImages[1], GameData.screenWidth / 2 - 20, (GameData.screenHeight - 143) / 2 + 10, 0);
            g.drawImage(GameData.storyImages[2], GameData.screenWidth / 2 + 15, (GameData.screenHeight - 143) / 2 + 43, 0);
            // With a 176-pixel screen the step is (88 + 52) / 14 = 10, so x goes from 176 at frame
            // 0 to 36 at frame 14, the held position 88 - 52.
            g.drawImage(GameData.storyImages[3], GameData.screenWidth - (GameData.screenWidth / 2 + 52) / 14 * slideTimer, (GameData.screenHeight - 15) / 2, 0);
        } else if(slideTimer <= 20) {
            g.drawImage(GameData.storyImages[0], 0, (GameData.screenHeight - 143) / 2, 0);
            g.drawImage(GameData.storyImages[1], GameData.screenWidth / 2 - 20, (GameData.screenHeight - 143) / 2 + 10, 0);
            g.drawImage(GameData.storyImages[2], GameData.screenWidth / 2 + 15, (GameData.screenHeight - 143) / 2 + 43, 0);
            g.drawImage(GameData.storyImages[3], GameData.screenWidth / 2 - 52, (GameData.screenHeight - 15) / 2, 0);
        } else if(slideTimer <= 30) {
            // The vertical offset shrinks from the centered value at frame 20 to 0 at frame 30.
            g.drawImage(GameData.storyImages[0], 0, (GameData.screenHeight - 143) / 2 * (30 - slideTimer) / 10, 0);
            g.drawImage(GameData.storyImages[1], GameData.screenWidth / 2 - 20, (GameData.screenHeight - 143) / 2 * (30 - slideTimer) / 10 + 10, 0);
            g.drawImage(GameData.storyImages[2], GameData.screenWidth / 2 + 15, (GameData.screenHeight - 143) / 2 * (30 - slideTimer) / 10 + 43, 0);
        } else {
            g.drawImage(GameData.storyImages[0], 0, 0, 0);
            g.drawImage(GameData.storyImages[1], GameData.screenWidth / 2 - 20, 10, 0);
            g.drawImage(GameData.storyImages[2], GameData.screenWidth / 2 + 15, 43, 0);
        }
        // slideTimer stops at 31, the value that update's state 17 waits for.
        if(slideTimer <= 30)
            slideTimer++;
    }

    /**
     * Chapter card for state 18: a black screen with storyImages[6] along the top and bottom
     * edges, and two three-line bands in shades of gray around the text.
     */
    private void drawChapterCard(int sceneID, Graphics g) {
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.drawImage(GameData.storyImages[6], 0, 0, 20);
        g.drawImage(GameData.storyImages[6], 0, GameData.screenHeight - 8, 20);

        g.setColor(0x272727);
        g.fillRect(0, 83, 176, 1);
        g.fillRect(0, 126, 176, 1);
        g.setColor(0x101010);
        g.fillRect(0, 84, 176, 1);
        g.fillRect(0, 125, 176, 1);
        g.setColor(0x151515);
        g.fillRect(0, 85, 176, 1);
        g.fillRect(0, 124, 176, 1);

        g.setColor(0xffffff);
        // Up to frame 48 it shows column 0 of the scene's row ending above y 102, and columns 1
        // and 2 starting at y 106.
        if(bannerTimer <= 48)
        {
            g.drawString(chapterTable[sceneID][0], 88, 102, 33);
            g.drawString((new StringBuffer(String.valueOf(chapterTable[sceneID][1]))).append(" ").append(chapterTable[sceneID][2]).toString(), 88, 106, 17);
            return;
        }
        g.drawString((new StringBuffer("\u80dc\u5229\u6761\u4ef6: ")).append(chapterTable[sceneID][2]).toString(), 88, 102, 33);
        g.drawString((new StringBuffer("\u5931\u8d25\u6761\u4ef6: ")).append(chapterTable[sceneID][3]).toString(), 88, 106, 17);
    }

    /**
     * Banner over the map: three clipped slices of unitImages[1] form a band from y 76 to 127.
     */
    private void drawObjectiveCard(int sceneID, Graphics g) {
        clearScreen(backGraphics);
        battleMap.render(backGraphics, frameCounter, startImages);
        g.setClip(0, 76, 176, 20);
        g.drawImage(GameData.unitImages[1], 0, 76, 20);
        g.setClip(0, 96, 176, 10);
        g.drawImage(GameData.unitImages[1], 0, 92, 20);
        g.setClip(0, 106, 176, 21);
        g.drawImage(GameData.unitImages[1], 0, 102, 20);
        g.setClip(0, 0, 176, 208);

        g.setColor(0xffffff);
        g.drawString((new StringBuffer("\u80dc\u5229\u6761\u4ef6: ")).append(chapterTable[sceneID][2]).toString(), 88, 87, 17);
        g.drawString((new StringBuffer("\u5931\u8d25\u6761\u4ef6: ")).append(chapterTable[sceneID][3]).toString(), 88, 106, 17);
    }

    /**
     * Stops every player that is running. Failures are ignored so that pausing cannot throw.
     */
    private static void stopSounds() {
        try {
            for(int ndx = 0; ndx < soundSlots; ndx++)
                if(sounds[ndx] != null &&
                		sounds[ndx].getState() == Player.STARTED)
                    sounds[ndx].stop();
        }
        catch(Exception e) { }
    }

    /**
     * Switches the music to track id and loops it forever; does nothing while music is off.
     */
    private void playSound(int id) {
        if(!soundOn)
            return;
        stopSounds();
        // The previous track's player is closed and dropped, so at most one player holds audio
        // resources at a time.
        if(currentSound >= 0)
        {
            if(sounds[currentSound] != null)
                sounds[currentSound].close();
            sounds[currentSound] = null;
            currentSound = -1;
        }
        try {
            // Players are created on first use. If creation fails, the null player makes realize
            // throw, the exception is swallowed and currentSound stays -1.
            if(sounds[id] == null)
                loadSound(id);
            sounds[id].realize();
            sounds[id].prefetch();
            currentSound = id;
            if(sounds[id] != null)
            {
                // A loop count of -1 repeats the track until it is stopped.
                sounds[id].setLoopCount(-1);
                sounds[id].start();
            }
        }
        catch(Exception e) { }
    }

    /**
     * Creates a player for a resource stream; on IO or media errors it prints a trace and returns
     * null.
     */
    private Player createPlayer(String name, String type) {
        InputStream in = getClass().getResourceAsStream(name);
        try
        {
            return Manager.createPlayer(in, type);
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        catch(MediaException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Track id maps to the MIDI file /sound/<id>.mid.
     */
    private void loadSound(int id) {
        sounds[id] = createPlayer(
        		(new StringBuffer("/sound/"))
        		.append(id).append(".mid")
        		.toString(), "audio/midi");
    }

    /**
     * Two-entry menu centered vertically, with rows built like the battle menu buttons and labels
     * from rows 0 and 1 of unitImages[11].
     */
    private void drawTwoOptionMenu() {
        battleMap.render(backGraphics, frameCounter, startImages);
        for (int i = 0; i < 2; i++) {
            backGraphics.setClip(GameData.screenWidth / 2 - 40, GameData.screenHeight / 2 - 22 + i * 22, 27, 22);
            backGraphics.drawImage(GameData.unitImages[0], GameData.screenWidth / 2 - 40, GameData.screenHeight / 2 - 22 + i * 22, 0);
            backGraphics.setClip(GameData.screenWidth / 2 + 13, GameData.screenHeight / 2 - 22 + i * 22, 27, 22);
            backGraphics.drawImage(GameData.unitImages[0], GameData.screenWidth / 2 + 8, GameData.screenHeight / 2 - 22 + i * 22, 0);
            backGraphics.setClip(GameData.screenWidth / 2 - 13, GameData.screenHeight / 2 - 22 + i * 22, 13, 22);
            backGraphics.drawImage(GameData.unitImages[0], GameData.screenWidth / 2 - 18, GameData.screenHeight / 2 - 22 + i * 22, 0);
            backGraphics.setClip(GameData.screenWidth / 2, GameData.screenHeight / 2 - 22 + i * 22, 13, 22);
            backGraphics.drawImage(GameData.unitImages[0], GameData.screenWidth / 2 - 5, GameData.screenHeight / 2 - 22 + i * 22, 0);
        }

        backGraphics.setClip(GameData.screenWidth / 2 - 40, GameData.screenHeight / 2 - 22 + selection * 22, 27, 22);
        backGraphics.drawImage(GameData.unitImages[1], GameData.screenWidth / 2 - 40, GameData.screenHeight / 2 - 22 + selection * 22, 0);
        backGraphics.setClip(GameData.screenWidth / 2 + 13, GameData.screenHeight / 2 - 22 + selection * 22, 27, 22);
        backGraphics.drawImage(GameData.unitImages[1], GameData.screenWidth / 2 + 8, GameData.screenHeight / 2 - 22 + selection * 22, 0);
        backGraphics.setClip(GameData.screenWidth / 2 - 13, GameData.screenHeight / 2 - 22 + selection * 22, 13, 22);
        backGraphics.drawImage(GameData.unitImages[1], GameData.screenWidth / 2 - 18, GameData.screenHeight / 2 - 22 + selection * 22, 0);
        backGraphics.setClip(GameData.screenWidth / 2, GameData.screenHeight / 2 - 22 + selection * 22, 13, 22);
        backGraphics.drawImage(GameData.unitImages[1], GameData.screenWidth / 2 - 5, GameData.screenHeight / 2 - 22 + selection * 22, 0);

        for (int i = 0; i < 2; i++) {
            backGraphics.setClip(GameData.screenWidth / 2 - 24, GameData.screenHeight / 2 - 22 + 5 + 22 * i, 47, 11);
            backGraphics.drawImage(GameData.unitImages[11], GameData.screenWidth / 2 - 24, GameData.screenHeight / 2 - 22 + 5 + 22 * i - 11 * i, 0);
        }
    }

    // Save slot n is stored in record 3 + n of "dgt".
    private void loadSlot(int ndx) {
        // Layout, as saveSlot writes it: 50 ints of stageData for currentSlot, a unit count byte,
        // each unit's fields in write order, then turnCount, focusIndex and eight flag bytes of 1
        // or 0.
        try {
            byte[] data = readRecord("dgt", 3 + ndx);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for(int i = 0; i < 10; i++)
            {
                GameData.stageData[currentSlot][i][0] = in.readInt();
                GameData.stageData[currentSlot][i][1] = in.readInt();
                GameData.stageData[currentSlot][i][2] = in.readInt();
                GameData.stageData[currentSlot][i][3] = in.readInt();
                GameData.stageData[currentSlot][i][4] = in.readInt();
            }
            byte len = in.readByte();
            // Minions are replaced, not merged. A missing record throws before this point, when
            // the stream is built from null data, and leaves everything unchanged.
            battleMap.minions.removeAllElements();
            // The count is read as a signed byte, so it matches what saveSlot wrote only up to 127
            // units.
            for(int i = 0; i < len; i++)
            {
                battleMap.minions.addElement(new Unit(in.readByte(), in.readByte(), 0, in.readByte(), in.readByte(), in.readInt()));
                ((Unit)battleMap.minions.elementAt(i)).health = in.readInt();
                ((Unit)battleMap.minions.elementAt(i)).skillPoints = in.readInt();
                ((Unit)battleMap.minions.elementAt(i)).moveType = in.readInt();
                ((Unit)battleMap.minions.elementAt(i)).facingLeft = in.readByte() == 0;
            }
            // Any read failure is swallowed, and values read before it stay applied.
            turnCount = in.readByte();
            focusIndex = in.readByte();
            eventFlagA = in.readByte() == 1;
            eventFlagB = in.readByte() == 1;
            eventFlagC = in.readByte() == 1;
            eventFlagD = in.readByte() == 1;
            eventFlagE = in.readByte() == 1;
            eventFlagF = in.readByte() == 1;
            eventFlagG = in.readByte() == 1;
            eventFlagH = in.readByte() == 1;
        }
        catch(Exception e) { }
    }

    /**
     * Writes the battle to record 3 + ndx, then stores sceneId as that slot's scene in record 2.
     * Record 2 is read again first so the other slots' scenes are kept.
     */
    private void saveSlot(int ndx) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            for(int i = 0; i < 10; i++)
            {
                out.writeInt(GameData.stageData[currentSlot][i][0]);
                out.writeInt(GameData.stageData[currentSlot][i][1]);
                out.writeInt(GameData.stageData[currentSlot][i][2]);
                out.writeInt(GameData.stageData[currentSlot][i][3]);
                out.writeInt(GameData.stageData[currentSlot][i][4]);
            }
            // The unit count and each unit's kind, action, col and row are written as single
            // bytes.
            out.writeByte(battleMap.minions.size());
            for(int i = 0; i < battleMap.minions.size(); i++)
            {
                out.writeByte(((Unit)battleMap.minions.elementAt(i)).kind);
                out.writeByte(((Unit)battleMap.minions.elementAt(i)).action);
                out.writeByte(((Unit)battleMap.minions.elementAt(i)).col);
                out.writeByte(((Unit)battleMap.minions.elementAt(i)).row);
                out.writeInt(((Unit)battleMap.minions.elementAt(i)).level);
                out.writeInt(((Unit)battleMap.minions.elementAt(i)).health);
                out.writeInt(((Unit)battleMap.minions.elementAt(i)).skillPoints);
                out.writeInt(((Unit)battleMap.minions.elementAt(i)).moveType);
                out.writeByte(((Unit)battleMap.minions.elementAt(i)).facingLeft ? 0 : 1);
            }
            out.writeByte(turnCount);
            out.writeByte(focusIndex);
            out.writeByte(eventFlagA ? 1 : 0);
            out.writeByte(eventFlagB ? 1 : 0);
            out.writeByte(eventFlagC ? 1 : 0);
            out.writeByte(eventFlagD ? 1 : 0);
            out.writeByte(eventFlagE ? 1 : 0);
            out.writeByte(eventFlagF ? 1 : 0);
            out.writeByte(eventFlagG ? 1 : 0);
            out.writeByte(eventFlagH ? 1 : 0);
            byte[] data = stream.toByteArray();
            writeRecord("dgt", 3 + ndx, data, 0, data.length);
            // record 2 keeps the scene of every slot
            if((data = readRecord("dgt", 2)) != null)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for(int i = 0; i < 4; i++)
                    savedSlots[i] = in.readInt();
            }
            stream = new ByteArrayOutputStream();
            out = new DataOutputStream(stream);
            // savedSlots is updated in memory as well, so the slot lists show the new scene at
            // once.
            savedSlots[ndx] = sceneId;
            for(int i = 0; i < 4; i++)
                out.writeInt(savedSlots[i]);

            data = stream.toByteArray();
            writeRecord("dgt", 2, data, 0, data.length);
        }
        catch(Exception e) { }
    }

    /**
     * Record ids start at 1, so an id of 0 or below is ignored. The store is created if absent and
     * padded with empty records until id no exists: an empty store with no 3 gets ids 1, 2 and 3.
     * Errors are swallowed.
     */
    private static void writeRecord(String name, int no, byte[] data, int off, int len) {
        if(name != null && no > 0)
        {
            try {
                RecordStore rs = RecordStore.openRecordStore(name, true);
                if(rs.getNumRecords() < no)
                {
                    while(rs.addRecord(null, 0, 0) < no) { }
                }
                rs.setRecord(no, data, off, len);
                rs.closeRecordStore();
            }
            catch(Exception e) { }
        }
    }

    /**
     * Returns the record's bytes, or null if the id is below 1, the store does not exist or
     * reading fails. The store list is checked first, and openRecordStore is called with create
     * set to false.
     */
    private static byte[] readRecord(String name, int no) {
        if(name != null && no > 0)
        {
            String[] rsName = RecordStore.listRecordStores();
            boolean exists = false;
            if(rsName != null)
            {
                for(int i = 0; i < rsName.length; i++)
                {
                    if(rsName[i].compareTo(name) == 0)
                    {
                        exists = true;
                        break;
                    }
                }
            }
            if(!exists)
                return null;
            byte[] data = null;
            try {
                RecordStore rs = RecordStore.openRecordStore(name, false);
                data = rs.getRecord(no);
                rs.closeRecordStore();
            }
            catch(Exception e) { }
            return data;
        }
        return null;
    }

	// Prepares the unlock message; it is never actually sent.
	private boolean sendSms(String address, String text) {
		// Returns isSuccess once the connection has closed. An error caught as Throwable makes it
		// false, and a failed close or a missing connection also gives false.
		MessageConnection conn = null;
		boolean isSuccess = true;
		try {
			String url = (new StringBuffer("sms://")).append(address).toString();
			conn = (MessageConnection) Connector.open(url);
			if (conn.newMessage("text") == null)
				return sendSms(address, text);
			TextMessage message = (TextMessage) conn.newMessage("text");
			message.setAddress(url);
			message.setPayloadText(text);
		} catch (IOException e) {
			return sendSms(address, text);
		} catch (Throwable e) {
			isSuccess = false;
		}
		if (conn != null) {
			try {
				conn.close();
				return isSuccess;
			} catch (Exception inner) {
				return false;
			}
		}
		return false;
	}
}
