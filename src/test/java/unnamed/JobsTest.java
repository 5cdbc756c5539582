/*
 * Plays one game in order, from boot to exit, mostly by key presses as a player would; the tests
 * run in name order and each starts where the one before left off. A daemon thread records every
 * change of MainCanvas.screenState, and seen() asks whether a state turned up, so a test can check
 * screens that pass too fast to wait for. Helpers find units by level, pick or place an enemy
 * beside a unit, and compute the expected hit damage from the type table. The later tests save,
 * load, win, lose, pause and finally exit, which destroys the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game played in order, a test for each job of the player's; each needs the ones before it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * This is filled by the watcher thread and read by the tests; Vector's methods are
     * synchronized. t11 empties it so that only states after that point count.
     */
    static Vector states = new Vector();

    @BeforeClass
    public static void startBehindTheGate() throws Exception {
        // The thread polls the state without pause and appends a value only when it differs from
        // the last one, so a state that holds for many frames is stored once.
        Thread watcher = new Thread() {
            public void run() {
                int last = -1;
                while (true) {
                    if (MainCanvas.screenState != last)
                        states.addElement(new Integer(last = MainCanvas.screenState));
                    Thread.yield();
                }
            }
        };
        // A daemon thread lets the JVM exit after the last test in spite of the endless loop.
        watcher.setDaemon(true);
        watcher.start();
        // The watcher starts before the game does, so the boot states 10 and 13 that t01 checks
        // are recorded.
        Game.start();
    }

    static boolean seen(int state) {
        return states.contains(new Integer(state));
    }

    static Unit guanYu() {
        // Guan Yu is the unit whose level field is 1.
        return unitOfLevel(1);
    }

    /** An enemy next to the unit, for a plain attack. */
    static Unit adjacentEnemy(Unit unit) {
        // The first pass looks for an enemy (kind below 8) in another column that faces the unit:
        // if it stands to the right, it faces left. Attacking it is then a front hit, which t08
        // relies on.
        for (int i = 0; i < map().minions.size(); i++) {
            Unit u = (Unit) map().minions.elementAt(i);
            if (u.kind < 8 && unit.canAttack(u) && u.col != unit.col
                    && u.facingLeft == (u.col > unit.col))
                return u;
        }
        // If no enemy faces the unit, any enemy the unit can attack will do.
        for (int i = 0; i < map().minions.size(); i++) {
            Unit u = (Unit) map().minions.elementAt(i);
            if (u.kind < 8 && unit.canAttack(u))
                return u;
        }
        return null;
    }

    /** An enemy next to the unit; if none is left there, one is set down beside it. */
    static Unit enemyNextTo(Unit unit) {
        // With no enemy in reach, the first enemy in the list is set down on the free cell to the
        // left of the unit, or else to the right, by writing its col and row directly.
        Unit enemy = adjacentEnemy(unit);
        for (int i = 0; enemy == null; i++) {
            Unit u = (Unit) map().minions.elementAt(i);
            if (u.kind < 8) {
                for (int d = -1; d <= 1 && enemy == null; d += 2)
                    if (map().findUnitAt(unit.col + d, unit.row) == null) {
                        u.col = unit.col + d;
                        u.row = unit.row;
                        enemy = u;
                    }
            }
        }
        return enemy;
    }

    static int hit(Unit attacker, Unit target, boolean backAttack) {
        // Rows are the attacker's moveType and columns the target's, both starting at 1.
        int[][] types = {{100, 100, 80, 140}, {100, 100, 140, 80}, {140, 80, 100, 120}, {80, 140, 120, 100}};
        // This mirrors the game's damage with no spread. For example, attack 65 against factor 140
        // from the front gives 65*140*10*100/100000 = 91. The extra *100 and /100000 give the same
        // integer as /1000.
        return attacker.attackPower * types[attacker.moveType - 1][target.moveType - 1] * (backAttack ? 13 : 10) * 100 / 100000;
    }

    /** Stands the unit where it is and opens its action menu. */
    static void standAndOpenMenu(Unit unit) throws Exception {
        // Moving to its own cell still goes through select and confirm, which opens the action
        // menu (state 102) without moving the unit.
        moveTo(unit, unit.col, unit.row);
    }

    @Test
    public void t01_bootShowsLogoLoadsAndAsksForMusic() throws Exception {
        // State 15 is the music prompt that toTitle answers; states 10 and 13 came before it, and
        // by now images of both kinds are loaded.
        waitState(15);
        assertTrue(seen(10));
        assertTrue(seen(13));
        assertNotNull(GameData.unitImages[20]);
        assertNotNull(GameData.storyImages[7]);
        boolean music = MainCanvas.soundOn;
        // LEFT flips the music setting and RIGHT flips it back.
        key(LEFT);
        assertEquals(!music, MainCanvas.soundOn);
        key(RIGHT);
        assertEquals(music, MainCanvas.soundOn);
        toTitle();
        assertEquals(0, canvas.selection);
    }

    static void menuKey(int code) throws Exception {
        // The title menu takes keys only when its button animation is over, so each key is sent
        // between two waits.
        waitTitleReady();
        key(code);
        waitTitleReady();
    }

    @Test
    public void t02_titleMenuWrapsBothWays() throws Exception {
        // The six entries 0 to 5 wrap: UP from 0 goes to 5, and DOWN from 5 goes back to 0.
        menuKey(UP);
        assertEquals(5, canvas.selection);
        menuKey(DOWN);
        assertEquals(0, canvas.selection);
        for (int i = 0; i < 5; i++)
            menuKey(DOWN);
        assertEquals(5, canvas.selection);
        menuKey(DOWN);
        assertEquals(0, canvas.selection);
    }

    @Test
    public void t03_helpPagesAndCredits() throws Exception {
        for (int i = 0; i < 3; i++)
            menuKey(DOWN);
        // Entry 3 opens help in state 32.
        key(FIRE);
        waitState(32);
        key(RIGHT);
        assertEquals(1, canvas.helpPage);
        // RIGHT from page 0 gives page 1, and two LEFT presses wrap to page 3, so help has four
        // pages, 0 to 3.
        key(LEFT);
        key(LEFT);
        assertEquals(3, canvas.helpPage);
        // BACK returns to the title on the same entry and resets the help page to 0.
        key(BACK);
        waitState(30);
        assertEquals(3, canvas.selection);
        assertEquals(0, canvas.helpPage);
        menuKey(DOWN);
        // Entry 4 opens state 33, and BACK returns to the title on entry 4.
        key(FIRE);
        waitState(33);
        key(BACK);
        waitState(30);
        assertEquals(4, canvas.selection);
    }

    @Test
    public void t04_musicSettingFromTheTitle() throws Exception {
        MainCanvas.soundOn = true;
        // Two UP presses from entry 4 reach entry 2, which opens the music setting, state 112.
        menuKey(UP);
        menuKey(UP);
        key(FIRE);
        waitState(112);
        // Entry 1 of that menu turns music off, and confirming it returns to the title on entry 2.
        menuKey(DOWN);
        assertEquals(1, canvas.selection);
        menuKey(FIRE);
        waitState(30);
        assertFalse(MainCanvas.soundOn);
        assertEquals(2, canvas.selection);
        // Two more UP presses leave entry 0 selected, which t05 asserts.
        menuKey(UP);
        menuKey(UP);
    }

    @Test
    public void t05_newGameRunsIntroDialogueAndBattle() throws Exception {
        assertEquals(0, canvas.selection);
        waitTitleReady();
        // A new game passes the intro (17), then states 38, 18, 114 and 109, before the battle of
        // scene 0 in slot 1, with nine units and Guan Yu on the player's side (kind above 8).
        newGameToBattle();
        assertTrue(seen(17));
        assertTrue(seen(38));
        assertTrue(seen(18));
        assertTrue(seen(114));
        assertTrue(seen(109));
        assertEquals(0, canvas.sceneId);
        assertEquals(1, MainCanvas.currentSlot);
        assertEquals(9, map().minions.size());
        assertTrue(guanYu().kind > 8);
    }

    @Test
    public void t06_moveAUnitThenCancelAndMoveAgain() throws Exception {
        Unit gy = guanYu();
        int col = gy.col, row = gy.row;
        cursorTo(col, row);
        key(FIRE);
        assertTrue(map().selectedUnit == gy);
        boolean fiveAway = false, sixAway = false;
        // The move range reaches the cell five columns to the right and not the one six away.
        for (int i = 0; i < map().moveRange.length; i++) {
            fiveAway |= map().moveRange[i][0] == col + 5 && map().moveRange[i][1] == row;
            sixAway |= map().moveRange[i][0] == col + 6 && map().moveRange[i][1] == row;
        }
        assertTrue(fiveAway);
        assertFalse(sixAway);
        cursorTo(col + 4, row);
        // Four cells to the right gives a path length of 5, because the start cell is counted.
        assertEquals(5, map().pathLength);
        key(FIRE);
        waitState(102);
        assertEquals(col + 4, gy.col);
        // BACK from the action menu undoes the move: the unit is back in its column with action 5.
        key(BACK);
        waitState(0);
        assertEquals(col, gy.col);
        assertEquals(5, gy.action);
        moveTo(gy, col + 4, row);
        // The menu then has one entry, and confirming it ends the unit's move with action 3 on the
        // new cell.
        assertEquals(1, canvas.menuCount);
        key(FIRE);
        waitState(0);
        assertEquals(3, gy.action);
        assertEquals(col + 4, gy.col);
    }

    @Test
    public void t07_enemyTurnMovesAndAttacks() throws Exception {
        Unit gy = guanYu();
        int health = gy.health;
        Unit general = unitOfLevel(23);
        // The cell is packed as col*100+row, which tells cells apart while rows stay below 100.
        int cell = general.col * 100 + general.row;
        // endTurn returns 0 once the player may act again. By then the enemy has moved its
        // level-23 unit, Guan Yu has lost health, the turn count is 1, and Guan Yu's action is
        // back to 5.
        assertEquals(0, endTurn());
        assertTrue(seen(109));
        assertEquals(1, MainCanvas.turnCount);
        assertTrue(general.col * 100 + general.row != cell);
        assertTrue(gy.health < health);
        assertEquals(5, gy.action);
    }

    @Test
    public void t08_attackDealsDamageAndIsCountered() throws Exception {
        // The class does not fix the spread at start-up, so it is fixed here, before the first
        // attack that asserts exact damage.
        noSpread();
        Unit gy = guanYu();
        Unit target = adjacentEnemy(gy);
        int targetHealth = target.health, health = gy.health, experience = gy.experience;
        standAndOpenMenu(gy);
        assertTrue(canvas.specialEnabled);
        key(FIRE);
        // The first menu entry is the plain attack, and state 8 is target picking.
        waitState(8);
        cursorTo(target.col, target.row);
        key(FIRE);
        assertEquals(0, settle());
        // Confirming the target passes states 9, 7 and 16 before the map is idle again.
        assertTrue(seen(9) && seen(7) && seen(16));
        boolean back = gy.facingLeft == target.facingLeft;
        // adjacentEnemy chose an enemy facing Guan Yu, so the attack and the counter are both
        // front hits.
        assertFalse(back);
        assertEquals(hit(gy, target, false), gy.damage);
        assertEquals(targetHealth - gy.damage, target.health);
        assertEquals(hit(target, gy, false), target.damage);
        assertEquals(health - target.damage, gy.health);
        assertTrue(gy.experience > experience);
    }

    @Test
    public void t09_healOfSkillOne() throws Exception {
        Unit liuBei = unitOfLevel(0);
        Unit gy = guanYu();
        assertEquals(1, liuBei.skill);
        assertTrue(gy.health < gy.maxHealth);
        int health = gy.health;
        // Liu Bei (level 0, skill 1) stops three cells left of Guan Yu, within skill 1's reach of
        // four cells in MapRulesTest.
        moveTo(liuBei, gy.col - 3, gy.row);
        assertTrue(canvas.supportEnabled);
        int uses = liuBei.skillPoints;
        key(FIRE);
        waitState(8);
        cursorTo(gy.col, gy.row);
        key(FIRE);
        assertEquals(0, settle());
        // The heal passes state 113, costs one skill point, and restores 285 or the missing health
        // if that is less.
        assertTrue(seen(113));
        assertEquals(uses - 1, liuBei.skillPoints);
        assertEquals(Math.min(285, gy.maxHealth - health), liuBei.damage);
        assertEquals(health + liuBei.damage, gy.health);
        assertEquals(0, endTurn());
    }

    @Test
    public void t10_killGivesExperienceAndLevelUp() throws Exception {
        Unit gy = guanYu();
        Unit target = enemyNextTo(gy);
        // With 1 health the target dies at the first blow, and 999 experience is enough for that
        // kill to bring rank 2.
        target.health = 1;
        gy.experience = 999;
        int attack = gy.attackPower, maxHealth = gy.maxHealth, enemies = map().minions.size();
        standAndOpenMenu(gy);
        key(FIRE);
        waitState(8);
        cursorTo(target.col, target.row);
        key(FIRE);
        // State 2 shows the level-up message, which contains the new rank after its first
        // character.
        waitState(2);
        assertEquals(2, gy.rank);
        assertTrue(canvas.dialogText.indexOf("2") > 0);
        assertEquals(0, settle());
        // Guan Yu grows by +4 attack and +40 health, is refilled to full, and rank 2 is stored in
        // stageData[1][1][0].
        assertEquals(attack + 4, gy.attackPower);
        assertEquals(maxHealth + 40, gy.maxHealth);
        assertEquals(gy.maxHealth, gy.health);
        assertFalse(map().minions.contains(target));
        assertEquals(enemies - 1, map().minions.size());
        assertEquals(2, GameData.stageData[1][1][0]);
    }

    @Test
    public void t11_midBattleDialogueAtTurnFour() throws Exception {
        assertEquals(0, endTurn());
        // Only states after this point count, and setting the count to 3 makes the next end of
        // turn turn 4, which brings the dialogue state 114.
        states.removeAllElements();
        MainCanvas.turnCount = 3;
        assertEquals(0, endTurn());
        assertTrue(seen(114));
        assertEquals(4, MainCanvas.turnCount);
    }

    @Test
    public void t12_specialSkillPlaysItsFlashAndHitsTwice() throws Exception {
        Unit gy = guanYu();
        Unit target = enemyNextTo(gy);
        int targetHealth = target.health, uses = gy.skillPoints;
        standAndOpenMenu(gy);
        // Three menu entries now, and DOWN selects the second, the special skill.
        assertEquals(3, canvas.menuCount);
        key(DOWN);
        key(FIRE);
        waitState(8);
        cursorTo(target.col, target.row);
        key(FIRE);
        // The skill passes states 113, 116 and 1, which include its flash, in this order.
        waitState(113);
        waitState(116);
        waitState(1);
        assertEquals(0, settle());
        assertEquals(uses - 1, gy.skillPoints);
        // The skill hits twice. Equal facing means the attacker strikes from behind, so the factor
        // is 13 when both units face the same way.
        assertEquals(2 * hit(gy, target, gy.facingLeft == target.facingLeft), gy.damage);
        assertEquals(targetHealth - gy.damage, target.health);
        assertTrue(target.health < targetHealth);
    }

    @Test
    public void t13_systemMenuObjectivesMusicAndHelp() throws Exception {
        MainCanvas.soundOn = true;
        // Entry 3 shows the objectives in state 110, and two FIRE presses close it.
        systemMenu(3);
        waitState(110);
        key(FIRE);
        key(FIRE);
        waitState(0);
        // Entry 4 is music. Its entry 1 turns music off and returns to the system menu, state 104,
        // still on entry 4.
        systemMenu(4);
        waitState(112);
        key(DOWN);
        key(FIRE);
        waitState(104);
        assertFalse(MainCanvas.soundOn);
        assertEquals(4, canvas.selection);
        // Entry 5 opens help, and BACK returns to the system menu on entry 5.
        key(DOWN);
        key(FIRE);
        waitState(32);
        key(BACK);
        waitState(104);
        assertEquals(5, canvas.selection);
        // From entry 4, three DOWN presses go 5, 6 and wrap to 0, so the system menu has seven
        // entries.
        key(UP);
        assertEquals(4, canvas.selection);
        for (int i = 0; i < 3; i++)
            key(DOWN);
        assertEquals(0, canvas.selection);
        key(BACK);
        waitState(0);
    }

    @Test
    public void t14_saveAndLoadASlot() throws Exception {
        // Entry 1 opens the save list in state 115, and DOWN then FIRE saves into slot 1.
        systemMenu(1);
        waitState(115);
        key(DOWN);
        key(FIRE);
        Unit gy = guanYu();
        int col = gy.col, row = gy.row, health = gy.health, enemies = map().minions.size();
        // After the save, slot 1 reads 0, the same as the current sceneId.
        assertEquals(0, canvas.savedSlots[1]);
        key(BACK);
        waitState(104);
        key(BACK);
        waitState(0);
        // Guan Yu is taken off the map so that the load below must bring him back.
        map().minions.removeElement(gy);
        // Entry 2 opens the load list (34). Slot 1 loads through state 38 and restores Guan Yu's
        // cell, health and rank, the unit count, turn 4 and scene 0.
        systemMenu(2);
        waitState(34);
        key(DOWN);
        key(FIRE);
        waitState(38);
        waitState(0);
        gy = guanYu();
        assertNotNull(gy);
        assertEquals(col, gy.col);
        assertEquals(row, gy.row);
        assertEquals(health, gy.health);
        assertEquals(2, gy.rank);
        assertEquals(enemies, map().minions.size());
        assertEquals(4, MainCanvas.turnCount);
        assertEquals(0, canvas.sceneId);
    }

    @Test
    public void t15_victoryLeadsToTheNextChapter() throws Exception {
        Unit gy = guanYu();
        Unit last = enemyNextTo(gy);
        // Every enemy except the chosen one is removed, going backwards so that removals do not
        // shift the indexes still to visit.
        for (int i = map().minions.size() - 1; i >= 0; i--) {
            Unit u = (Unit) map().minions.elementAt(i);
            if (u.kind < 8 && u != last)
                map().minions.removeElementAt(i);
        }
        last.health = 1;
        // Action 5, the value a unit has at the start of a player turn, lets Guan Yu act again
        // this turn.
        gy.action = 5;
        standAndOpenMenu(gy);
        key(FIRE);
        waitState(8);
        cursorTo(last.col, last.row);
        key(FIRE);
        // The kill wins the battle (106). FIRE leads to scene 1's intro (17), and its battle
        // starts with seven units.
        assertEquals(106, settle());
        key(FIRE);
        waitState(17);
        assertEquals(1, canvas.sceneId);
        pressThrough(17);
        assertEquals(0, settle());
        assertEquals(7, map().minions.size());
    }

    @Test
    public void t16_backToTheTitleSavesTheLastExitSlot() throws Exception {
        // Entry 6 goes back to the title through state 14. Slot 0 then holds 1, the same as the
        // sceneId reached in t15.
        systemMenu(6);
        waitState(14);
        waitState(30);
        assertEquals(1, canvas.savedSlots[0]);
    }

    /** From the title, loads the "last exit" slot back into its battle. */
    static void loadLastExit() throws Exception {
        // The loop stops at entry 1 or after six presses.
        for (int i = 0; i < 6 && canvas.selection != 1; i++)
            menuKey(DOWN);
        menuKey(FIRE);
        // Entry 1 opens the slot list (34) on slot 0, and the key is sent only once
        // MainCanvas.timer has run down to 0 or below.
        waitState(34);
        assertEquals(0, canvas.selection);
        waitFor("slot list ready", new Check() { public boolean ok() { return MainCanvas.timer <= 0; } });
        key(FIRE);
        waitState(38);
        assertEquals(0, settle());
    }

    /** Leaves one unit on the side of the given kind and lets the game count it out. */
    static void lastOfSideDies(boolean enemySide) {
        // Enemies are the kinds below 8 and the player's side the kinds above 8.
        Vector side = new Vector();
        for (int i = 0; i < map().minions.size(); i++) {
            Unit u = (Unit) map().minions.elementAt(i);
            if (enemySide ? u.kind < 8 : u.kind > 8)
                side.addElement(u);
        }
        // The first unit of the side stays on the map, and checkWinLose is called with its kind.
        // As in CombatRulesTest, one unit left counts as the last one falling.
        for (int i = 1; i < side.size(); i++)
            map().minions.removeElement(side.elementAt(i));
        map().checkWinLose(((Unit) side.elementAt(0)).kind);
    }

    @Test
    public void t17_lastSceneEndsOnTheEndingScreen() throws Exception {
        loadLastExit();
        assertEquals(1, canvas.sceneId);
        assertEquals(7, map().minions.size());
        // With scene 21 set, a victory goes on to the ending screen (108) and then back to the
        // title.
        canvas.sceneId = 21;
        lastOfSideDies(true);
        assertEquals(106, settle());
        key(FIRE);
        waitState(108);
        key(FIRE);
        waitState(30);
    }

    @Test
    public void t18_defeatGoesBackToTheTitle() throws Exception {
        loadLastExit();
        // The player's side is counted out, which gives defeat (107) and then the title through
        // state 14.
        lastOfSideDies(false);
        waitState(107);
        key(FIRE);
        waitState(14);
        waitState(30);
    }

    @Test
    public void t19_pauseStopsTheLoop() throws Exception {
        // After hideNotify the frame counter stops. The first sleep lets any frame still running
        // finish before the counter is read.
        canvas.hideNotify();
        Thread.sleep(100);
        int frame = MainCanvas.frameCounter;
        Thread.sleep(300);
        assertEquals(frame, MainCanvas.frameCounter);
        canvas.showNotify();
        Thread.sleep(300);
        assertTrue(MainCanvas.frameCounter != frame);
        // pauseApp stops the loop in the same way, and startApp starts it again.
        CMidlet.instance.pauseApp();
        Thread.sleep(100);
        frame = MainCanvas.frameCounter;
        Thread.sleep(300);
        assertEquals(frame, MainCanvas.frameCounter);
        CMidlet.instance.startApp();
        Thread.sleep(300);
        assertTrue(MainCanvas.frameCounter != frame);
    }

    @Test
    public void t20_exitSavesMusicAndDestroysTheMidlet() throws Exception {
        waitTitleReady();
        MainCanvas.soundOn = false;
        // UP from entry 0 wraps to entry 5, the exit.
        menuKey(UP);
        assertNotNull(org.microemu.MIDletBridge.getMIDletContext(CMidlet.instance));
        key(FIRE);
        Thread.sleep(300);
        // Exiting writes the music setting (off, 0) to the first byte of record 1 of the "dgt"
        // store, and the MIDlet has no context left in the emulator.
        RecordStore rs = RecordStore.openRecordStore("dgt", false);
        assertEquals(0, rs.getRecord(1)[0]);
        rs.closeRecordStore();
        assertNull(org.microemu.MIDletBridge.getMIDletContext(CMidlet.instance));
    }
}
