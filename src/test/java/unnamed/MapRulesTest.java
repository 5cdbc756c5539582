/*
 * Checks terrain, movement, path drawing, attack and skill reach, and reinforcements by calling
 * map and unit methods on hand-built maps from openMap. The game is booted once to the title and
 * its loop paused, so nothing moves the placed units. reachable and listed scan the move range and
 * cell lists that the code under test fills. The last test loads the packaged map of stage 16
 * instead.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Terrain, move range, path drawing, attack and skill areas, and placed reinforcements. */
public class MapRulesTest {

    @BeforeClass
    public static void setUp() throws Exception {
        pausedAtTitle();
    }

    static boolean reachable(int col, int row) {
        for (int i = 0; i < map().moveRange.length; i++)
            if (map().moveRange[i][0] == col && map().moveRange[i][1] == row)
                return true;
        return false;
    }

    @Test
    public void blockedTilesFollowTheStageGroups() throws Exception {
        // On stage 0, tile 4 blocks and tile 9 does not. Cells off the map, such as column 10 of a
        // 10-wide map or row -1, count as blocked.
        openMap(0, 10, 10, new int[][] {{1, 1, 4}, {2, 1, 9}});
        assertEquals(1, map().tileBlockFlag(1, 1));
        assertEquals(0, map().tileBlockFlag(2, 1));
        assertEquals(0, map().tileBlockFlag(0, 0));
        assertEquals(1, map().tileBlockFlag(10, 0));
        assertEquals(1, map().tileBlockFlag(0, -1));
        // Which tiles block depends on the stage: on stage 7 tile 2 blocks and tile 1 does not,
        // and on stages 6 and 1 tile 5 blocks.
        openMap(7, 10, 10, new int[][] {{1, 1, 1}, {2, 1, 2}});
        assertEquals(0, map().tileBlockFlag(1, 1));
        assertEquals(1, map().tileBlockFlag(2, 1));
        openMap(6, 10, 10, new int[][] {{1, 1, 5}, {2, 1, 4}});
        assertEquals(1, map().tileBlockFlag(1, 1));
        assertEquals(0, map().tileBlockFlag(2, 1));
        openMap(1, 10, 10, new int[][] {{1, 1, 5}, {2, 1, 9}});
        assertEquals(1, map().tileBlockFlag(1, 1));
        assertEquals(0, map().tileBlockFlag(2, 1));
    }

    @Test
    public void moveRangeStopsAtWallsAndEnemiesButCrossesFriends() throws Exception {
        openMap(0, 12, 12, new int[][] {{6, 5, 4}});
        // The unit has 4 move points at (5,5), with an enemy on its left at (4,5), a friend above
        // at (5,4) and a wall on its right at (6,5).
        Unit unit = place(9, -1, 5, 5);
        place(0, -1, 4, 5);
        place(10, -1, 5, 4);
        map().selectUnit(unit);
        assertEquals(4, unit.movePoints);
        // Four cells up passes through the friend's cell, which is itself reachable, and the fifth
        // cell up is out of reach.
        assertTrue(reachable(5, 1));
        assertFalse(reachable(5, 0));
        assertFalse(reachable(6, 5));
        // (7,5) is reached around the wall in four steps, through (5,4), (6,4) and (7,4).
        assertTrue(reachable(7, 5));
        assertFalse(reachable(9, 5));
        // The enemy's cell is never in the range.
        assertFalse(reachable(4, 5));
        assertTrue(reachable(5, 4));
        assertTrue(reachable(5, 3));
        assertTrue(reachable(3, 4));
        assertFalse(reachable(1, 5));
    }

    @Test
    public void drawnPathIsCutWhenRetracedAndRebuiltWhenOverBudget() throws Exception {
        openMap(0, 12, 12, new int[0][]);
        Unit unit = place(9, -1, 5, 5);
        map().selectUnit(unit);
        MainCanvas.instance.selectedCol = 5;
        MainCanvas.instance.selectedRow = 5;
        // Each step adds a cell to the path; three steps give length 4, start included.
        map().extendMovePath(6, 5);
        map().extendMovePath(7, 5);
        map().extendMovePath(7, 6);
        assertEquals(4, map().pathLength);
        // Stepping back onto a cell already on the path cuts the path back to it, here from length
        // 4 to 3.
        map().extendMovePath(7, 5);
        assertEquals(3, map().pathLength);
        map().extendMovePath(7, 4);
        assertEquals(4, map().pathLength);
        // At (7,4) the path has used the whole budget.
        assertEquals(0, map().moveBudget);
        // A further step would exceed the budget, so the path is rebuilt as a three-cell path
        // ending at (6,4).
        map().extendMovePath(6, 4);
        assertEquals(3, map().pathLength);
        assertEquals(6, map().movePath[2][0]);
        assertEquals(4, map().movePath[2][1]);
        // (7,4) is no longer on the path, and confirming it leaves the action at 5. Confirming
        // (6,4), the path's end, sets action 4 and gives the unit the three-cell path.
        map().confirmMoveTo(7, 4, 5, 5);
        assertEquals(5, unit.action);
        map().confirmMoveTo(6, 4, 5, 5);
        assertEquals(4, unit.action);
        assertEquals(3, unit.path.length);
        assertEquals(5, MainCanvas.instance.savedSelectedCol);
    }

    @Test
    public void attackAreasByMoveType() throws Exception {
        openMap(0, 12, 12, new int[][] {{4, 5, 4}});
        Unit foe = place(0, -1, 5, 5);
        Unit shield = place(9, -1, 6, 6);
        // The shield, diagonal to the foe, can attack it, but it cannot attack a unit of its own
        // side beside it.
        assertTrue(shield.canAttack(foe));
        assertFalse(shield.canAttack(place(10, -1, 6, 5)));
        Unit spear = place(10, -2, 5, 3);
        // The spear reaches two cells straight up, but not across the wall at (4,5) or from the
        // diagonal (4,4).
        assertTrue(spear.canAttack(foe));
        spear.col = 3;
        spear.row = 5;
        assertFalse(spear.canAttack(foe));
        spear.col = 4;
        spear.row = 4;
        assertFalse(spear.canAttack(foe));
        Unit archer = place(12, -4, 5, 9);
        // The archer reaches four cells down and not five.
        assertTrue(archer.canAttack(foe));
        archer.row = 10;
        assertFalse(archer.canAttack(foe));
        assertFalse(archer.canAttackCell(4, 5));
        // Kinds 0 and 1 are on the same side, so the foe cannot attack that unit.
        assertFalse(foe.canAttack(place(1, -2, 5, 6)));
    }

    @Test
    public void skillAreasBySkill() throws Exception {
        openMap(0, 16, 16, new int[][] {{8, 12, 4}});
        Unit hero = place(13, 4, 8, 8);
        // Pairs of skill and straight reach: each skill reaches its distance to the right and not
        // one cell more.
        int[][] area = {{1, 4}, {3, 2}, {6, 4}, {7, 5}, {8, 4}};
        for (int i = 0; i < area.length; i++) {
            hero.skill = area[i][0];
            assertTrue(hero.canReachCell(8 + area[i][1], 8));
            assertFalse(hero.canReachCell(8 + area[i][1] + 1, 8));
        }
        hero.skill = 2;
        // Skill 2 reaches the diagonal (9,9) but not two cells straight.
        assertTrue(hero.canReachCell(9, 9));
        assertFalse(hero.canReachCell(10, 8));
        hero.skill = 4;
        // Skill 4 misses the cell beside the hero yet reaches five cells away.
        assertFalse(hero.canReachCell(9, 8));
        assertTrue(hero.canReachCell(13, 8));
        hero.skill = 1;
        // The wall at (8,12) is out of skill 1's reach although it is only four cells down.
        assertFalse(hero.canReachCell(8, 12));
        hero.skill = 7;
        // Skill 7's cells include points five cells away to the right, below and to the left.
        assertTrue(listed(hero.getMoveCells(), 13, 8));
        assertTrue(listed(hero.getMoveCells(), 8, 13));
        assertTrue(listed(hero.getMoveCells(), 3, 8));
    }

    static boolean listed(java.util.Vector cells, int col, int row) {
        for (int i = 0; i < cells.size(); i++)
            if (((int[]) cells.elementAt(i))[0] == col && ((int[]) cells.elementAt(i))[1] == row)
                return true;
        return false;
    }

    @Test
    public void placedReinforcementsArriveWithTheirPhase() throws Exception {
        BattleMap.sheetImages = new javax.microedition.lcdui.Image[2];
        canvas.sceneId = 16;
        // Stage 16 uses its packaged map instead of open ground.
        map().loadMap(new DataInputStream(getClass().getResourceAsStream("/map/16.map")), 16);
        map().applyStage(16);
        // Phase 0 puts 21 units on the map, and phase 3 adds five more.
        map().spawnMinions(0);
        assertEquals(21, map().minions.size());
        map().spawnMinions(3);
        assertEquals(26, map().minions.size());
        Unit guanYu = unitOfLevel(1);
        assertTrue(guanYu.kind > 8);
        // Guan Yu, on the player's side, is among the units that arrive in phase 3.
        assertTrue(map().minions.indexOf(guanYu) >= 21);
    }
}
