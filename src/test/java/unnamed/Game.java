package unnamed;

import java.util.Random;
import java.util.Vector;

import cc.quark.gamead.FeeClient;

/** Starts the real MIDlet in MicroEmulator without a window and drives it with keys, as a player does. */
final class Game {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = 35;

    static MainCanvas canvas;

    private Game() {
    }

    /** The emulator's start: the MIDlet gets its first startApp, which stops at the fee gate. */
    static void launch() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.CMidlet"});
    }

    /** Launches and begins behind the fee gate, the one way test code may: paid, then startApp again. */
    static void start() throws Exception {
        launch();
        FeeClient.gamerun = true;
        CMidlet.instance.startApp();
        canvas = MainCanvas.instance;
    }

    /** Boots through the logo, loading and music prompt to the title menu, ready for input. */
    static void toTitle() throws Exception {
        waitState(15);
        key(FIRE);
        waitState(30);
        waitTitleReady();
    }

    /** Waits until the title menu's button animation is over and it takes keys again. */
    static void waitTitleReady() throws Exception {
        waitFor("title ready", new Check() { public boolean ok() { return canvas.introPhase == 46; } });
    }

    /** Starts behind the gate, boots to the title and pauses the game loop, for tests of single rules. */
    static void pausedAtTitle() throws Exception {
        start();
        toTitle();
        canvas.hideNotify();
        Thread.sleep(200);
    }

    /** Loads a map of open ground (tile 0) with the given tiles on stage, through BattleMap.loadMap. */
    static void openMap(int stage, int width, int height, int[][] tiles) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeInt(width);
        out.writeInt(height);
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++) {
                int tile = 0;
                for (int i = 0; i < tiles.length; i++)
                    if (tiles[i][0] == col && tiles[i][1] == row)
                        tile = tiles[i][2];
                out.writeInt(tile + 1);
            }
        BattleMap.sheetImages = new javax.microedition.lcdui.Image[2];
        canvas.sceneId = stage;
        map().loadMap(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())), stage);
    }

    static Unit place(int kind, int level, int col, int row) {
        Unit unit = new Unit(kind, 5, 0, col, row, level);
        map().minions.addElement(unit);
        return unit;
    }

    /** From the title: a new game, through the chapter intro and scene 0's opening dialogue to the battle. */
    static void newGameToBattle() throws Exception {
        key(FIRE);
        waitState(17);
        pressThrough(17);
        settle();
    }

    /** Makes the damage spread of every hit and heal zero. */
    static void noSpread() {
        Unit.random = new Random() {
            public int nextInt() {
                return 0;
            }
        };
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " in state " + MainCanvas.screenState);
            Thread.sleep(10);
        }
    }

    static void waitState(final int state) throws Exception {
        waitFor("state " + state, new Check() { public boolean ok() { return MainCanvas.screenState == state; } });
    }

    /** Confirms until the screen leaves the state. */
    static void pressThrough(int state) throws Exception {
        for (int i = 0; MainCanvas.screenState == state; i++) {
            if (i == 300)
                throw new AssertionError("state " + state + " does not end");
            key(FIRE);
        }
    }

    static void key(int code) throws Exception {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        Thread.sleep(80);
    }

    static BattleMap map() {
        return canvas.battleMap;
    }

    static void cursorTo(int col, int row) throws Exception {
        for (int i = 0; canvas.cursorCol != col || canvas.cursorRow != row; i++) {
            if (i == 100)
                throw new AssertionError("the cursor does not reach " + col + "," + row);
            if (canvas.cursorCol != col)
                key(canvas.cursorCol < col ? RIGHT : LEFT);
            else
                key(canvas.cursorRow < row ? DOWN : UP);
        }
    }

    /** Presses through dialogues and messages until the player may act on the map, or a battle ends. */
    static int settle() throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end) {
            int s = MainCanvas.screenState;
            if (s == 106 || s == 107 || s == 108)
                return s;
            if (s == 114 || s == 2 || s == 18 || s == 17)
                key(FIRE);
            else if (s == 0 && BattleMap.playerTurn && canvas.inputEnabled && map().selectedUnit == null
                    && map().targetUnit == null)
                return 0;
            else
                Thread.sleep(10);
        }
        throw new AssertionError("stuck in state " + MainCanvas.screenState);
    }

    static Unit unitOfLevel(int level) {
        Vector units = map().minions;
        for (int i = 0; i < units.size(); i++)
            if (((Unit) units.elementAt(i)).level == level)
                return (Unit) units.elementAt(i);
        return null;
    }

    /** Selects the unit, walks it to the cell and waits for its action menu. */
    static void moveTo(Unit unit, int col, int row) throws Exception {
        cursorTo(unit.col, unit.row);
        key(FIRE);
        cursorTo(col, row);
        key(FIRE);
        waitState(102);
    }

    /** Opens the system menu on an empty cell and picks an entry. */
    static void systemMenu(int entry) throws Exception {
        int col = 0;
        while (map().findUnitAt(col, 0) != null)
            col++;
        cursorTo(col, 0);
        key(FIRE);
        waitState(104);
        for (int i = 0; i < 7 && canvas.selection != entry; i++)
            key(DOWN);
        key(FIRE);
    }

    /** Ends the player's turn from the system menu and waits for the next one. */
    static int endTurn() throws Exception {
        systemMenu(0);
        waitFor("enemy turn", new Check() { public boolean ok() { return !BattleMap.playerTurn; } });
        return settle();
    }
}
