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
        waitFor("title ready", new Check() { public boolean ok() { return canvas.introPhase == 46; } });
    }

    /** From the title: a new game, through the chapter intro and scene 0's opening dialogue to the battle. */
    static void newGameToBattle() throws Exception {
        key(FIRE);
        waitState(17);
        while (MainCanvas.screenState == 17)
            key(FIRE);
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

    static void key(int code) throws Exception {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        Thread.sleep(80);
    }

    static BattleMap map() {
        return canvas.battleMap;
    }

    static void cursorTo(int col, int row) throws Exception {
        while (canvas.cursorCol != col || canvas.cursorRow != row) {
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
            else if (s == 0 && BattleMap.scrolling && canvas.inputEnabled && map().selectedUnit == null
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
        while (canvas.selection != entry)
            key(DOWN);
        key(FIRE);
    }

    /** Ends the player's turn from the system menu and waits for the next one. */
    static int endTurn() throws Exception {
        systemMenu(0);
        waitFor("enemy turn", new Check() { public boolean ok() { return !BattleMap.scrolling; } });
        return settle();
    }
}
