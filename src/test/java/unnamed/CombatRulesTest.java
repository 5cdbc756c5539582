/*
 * Checks combat rules by calling the game's own methods on units placed by hand, with no key
 * presses. The game is booted once to the title and its loop paused, and the damage spread is
 * fixed at zero so that every hit and heal can be worked out exactly. Each test starts on a fresh
 * 12 by 12 map of open ground with MainCanvas.currentSlot set to 1. It then compares unit fields
 * and screen states with numbers traced from attack power, type factor, facing and rank.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Damage, heals, level-ups and the ends of a battle. */
public class CombatRulesTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // Booting takes seconds, so it happens once for the whole class, and pausing the loop
        // keeps it from touching the units these tests place.
        pausedAtTitle();
        // With the spread at zero, a hit is attack times type factor times 10 (front) or 13
        // (back), over 1000, as the assertions below spell out.
        noSpread();
    }

    @Before
    public void openGround() throws Exception {
        // This runs before each test, so each one places its units on a new 12 by 12 map, and the
        // slot that the level-up test changes to 0 is reset to 1.
        openMap(0, 12, 12, new int[0][]);
        MainCanvas.currentSlot = 1;
    }

    @Test
    public void damageFollowsTypeFacingAndPhase() throws Exception {
        Unit shield = place(9, -1, 4, 4);
        Unit archer = place(3, -4, 5, 4);
        archer.facingLeft = true;
        BattleMap.playerTurn = false;
        // The archer at column 5 faces left, toward the shield at column 4, so this is a front
        // hit: 65 times 140 times 10, over 1000, is 91, taking the archer from 300 to 209.
        shield.applyAttack(archer, false, 0);
        assertEquals(65 * 140 * 10 / 1000, shield.damage);
        assertEquals(300 - shield.damage, archer.health);
        // The counter in the other direction: attack 80 times type factor 80 times 10, over 1000,
        // is 64.
        archer.applyAttack(shield, false, 0);
        assertEquals(80 * 80 * 10 / 1000, archer.damage);
        archer.facingLeft = false;
        // With the archer turned away, the same blow lands from behind with factor 13: 65 times
        // 140 times 13, over 1000, is 118.
        shield.applyAttack(archer, false, 0);
        assertEquals(65 * 140 * 13 / 1000, shield.damage);
        BattleMap.playerTurn = true;
        canvas.specialEnabled = true;
        shield.applyAttack(archer, false, 0);
        assertEquals(65 * 140 * 13 / 1000, shield.damage);
        // A last argument of 1 doubles the hit to 236. The archer has now taken 91+118+118+236 =
        // 563, more than its 300, so it falls and its action becomes 7.
        shield.applyAttack(archer, false, 1);
        assertEquals(2 * (65 * 140 * 13 / 1000), shield.damage);
        assertTrue(archer.health <= 0);
        assertEquals(7, archer.action);
    }

    @Test
    public void healGrowsWithRankAndStopsAtFullHealth() throws Exception {
        Unit liuBei = place(14, 0, 4, 4);
        Unit friend = place(16, 1, 5, 4);
        liuBei.rank = 3;
        friend.health = 1;
        // The heal is stored in damage: at rank 3 it is 285 + 2*40 = 365, and the target's health
        // rises by exactly that much.
        liuBei.applyAttack(friend, true, 1);
        assertEquals(285 + 2 * 40, liuBei.damage);
        assertEquals(1 + liuBei.damage, friend.health);
        friend.health = friend.maxHealth - 10;
        // A heal is cut to the missing health: 10 short of full gives 10, and health ends at
        // maxHealth.
        liuBei.applyAttack(friend, true, 1);
        assertEquals(10, liuBei.damage);
        assertEquals(friend.maxHealth, friend.health);
        Unit other = place(13, 8, 6, 4);
        other.rank = 1;
        friend.health = 1;
        // This unit heals 220 at rank 1.
        other.applyAttack(friend, true, 1);
        assertEquals(220, other.damage);
    }

    @Test
    public void levelUpNeedsMoreThanTheThresholdAndGrowsByLevel() throws Exception {
        Unit zhangFei = place(15, 2, 4, 4);
        zhangFei.rank = 2;
        zhangFei.experience = 3000;
        // At rank 2, 3000 experience is not enough. The experience is still written to
        // stageData[1][2][4]; the second index there matches the unit's level of 2.
        assertFalse(BattleMap.levelUp(zhangFei));
        assertEquals(3000, GameData.stageData[1][2][4]);
        zhangFei.experience = 3001;
        int health = zhangFei.maxHealth, attack = zhangFei.attackPower, skillPoints = zhangFei.maxSkillPoints;
        // One point more, 3001, levels the unit up. For this unit a level brings +40 health
        // (refilled to the new maximum), +4 attack and +1 skill point, and the new rank and attack
        // are stored under stageData[1][2].
        assertTrue(BattleMap.levelUp(zhangFei));
        assertEquals(3, zhangFei.rank);
        assertEquals(health + 40, zhangFei.maxHealth);
        assertEquals(zhangFei.maxHealth, zhangFei.health);
        assertEquals(attack + 4, zhangFei.attackPower);
        assertEquals(skillPoints + 1, zhangFei.maxSkillPoints);
        assertEquals(3, GameData.stageData[1][2][0]);
        assertEquals(zhangFei.attackPower, GameData.stageData[1][2][3]);

        // Even with slot 0 selected, the record lands in stageData[1][4], which the last assertion
        // checks for this level-4 unit.
        MainCanvas.currentSlot = 0;
        Unit kongRong = place(13, 4, 5, 4);
        kongRong.rank = 2;
        kongRong.experience = 3001;
        health = kongRong.maxHealth;
        attack = kongRong.attackPower;
        skillPoints = kongRong.maxSkillPoints;
        assertTrue(BattleMap.levelUp(kongRong));
        // This unit grows differently: +30 health, +3 attack and no extra skill points.
        assertEquals(health + 30, kongRong.maxHealth);
        assertEquals(attack + 3, kongRong.attackPower);
        assertEquals(skillPoints, kongRong.maxSkillPoints);
        assertEquals(3, GameData.stageData[1][4][0]);
    }

    @Test
    public void lastUnitOfASideEndsTheBattle() throws Exception {
        Unit hero = place(13, 4, 4, 4);
        Unit foe = place(0, -1, 6, 4);
        Unit other = place(1, -2, 8, 4);
        canvas.sceneId = 1;
        MainCanvas.screenState = 0;
        // checkWinLose takes the kind of a unit that is falling while it is still on the map. With
        // two enemies left the state stays 0; once one is left, the battle ends in victory (106).
        map().checkWinLose(foe.kind);
        assertEquals(0, MainCanvas.screenState);
        map().minions.removeElement(other);
        map().checkWinLose(foe.kind);
        assertEquals(106, MainCanvas.screenState);
        MainCanvas.screenState = 0;
        // The hero is the only unit on its side, so the same call with its kind ends the battle in
        // defeat (107).
        map().checkWinLose(hero.kind);
        assertEquals(107, MainCanvas.screenState);

        // checkBattleEnd is private, so it is reached by reflection. It returns whether the battle
        // is over and sets the screen state when it is.
        Method battleEnd = BattleMap.class.getDeclaredMethod("checkBattleEnd");
        battleEnd.setAccessible(true);
        MainCanvas.screenState = 0;
        assertEquals(Boolean.FALSE, battleEnd.invoke(map()));
        map().minions.removeElement(foe);
        assertEquals(Boolean.TRUE, battleEnd.invoke(map()));
        assertEquals(106, MainCanvas.screenState);
        map().minions.removeElement(hero);
        // With the hero gone and one enemy added, only enemies remain, which is a defeat.
        place(2, -3, 3, 3);
        MainCanvas.screenState = 0;
        assertEquals(Boolean.TRUE, battleEnd.invoke(map()));
        assertEquals(107, MainCanvas.screenState);
    }
}
