/*
 * Holds one battle unit's stats, cell and animation state, along with its movement, attack and
 * skill ranges, its own target choice and the damage or healing it deals. loadStats takes stats
 * from a level index: fixed values, a GameData.stageData row, or base values raised with the scene
 * number. Each draw call paints the unit and also advances the state chosen by action, so setPath
 * walks and the hit and dying sequences progress only while the unit is drawn. computeReachable,
 * getMoveCells and getAttackCells fill static Vectors shared by all units, so each call replaces
 * the previous results of any unit.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * All positions are in cells of 24 pixels. board, sprites, random, both cell lists, occupant,
 * hitBonus and variance are static and shared by every instance. The remaining fields are public,
 * per-unit and read directly by the drawing and rule methods below.
 */
public final class Unit {

    /**
     * Only indices kind and kind + 18 are ever read: kind for the body sheet and kind + 18 for the
     * action 1 pose. Cases 4 to 7 and 13 to 17 in draw write out that same sum. So the 36 slots
     * hold body sheets for kinds 0 to 17 followed by their pose sheets.
     */
    public static Image[] sprites = new Image[36];
    /**
     * One generator serves the attack and heal rolls of every unit. Random.nextInt() can return
     * negative values, so the remainders taken in applyAttack range below zero as well as above.
     */
    public static Random random = new Random();
    /**
     * setPath clears it. draw sets it when a unit of kind above 8 reaches the end of its path and
     * switches to action 5. Kinds 8 and below take the target search at that point instead and
     * leave it false.
     */
    public boolean done = false;
    /**
     * Read once, when the Unit class is first initialized, so MainCanvas.instance and its
     * battleMap must already exist by then. Assigning a new battleMap afterwards does not change
     * this reference.
     */
    public static BattleMap board = MainCanvas.instance.battleMap;
    /**
     * Indexed by moveType - 1, so moveType 1 to 4 gives 4, 4, 5 and 3 steps. Only the constructor
     * reads it, so changing moveType later leaves movePoints as it was.
     */
    public byte[] movePointsByType = new byte[]{4, 4, 5, 3};
    /**
     * Any nonzero value makes draw skip every drawing step and every state change except the
     * cooldown countdown.
     */
    public int phase;
    /**
     * Selects the sprite sheets and the side. moveCost puts kinds 0 to 8 on one side and 9 upwards
     * on the other. canAttack only pairs a kind below 8 with one above 8, so kind 8 neither
     * attacks nor is attacked there.
     */
    public int kind;
    /**
     * Drives draw. 1 plays the kind + 18 pose, 3 stands, 4 walks the path, 5 loops two frames, 6
     * and 8 show a hit followed by a number, and 7 plays the dying effect. 0, 2 and values below 1
     * draw the standing frame, and values above 8 draw nothing.
     */
    public int action;
    public int savedAction;
    /**
     * Cell coordinates. draw places the unit at pixel col * 24 + offsetX, and the sprite's top
     * edge at row * 24 + offsetY - 24.
     */
    public int col;
    public int row;
    /**
     * The index passed to loadStats. applyAttack's heal uses the 285 base when it is 0 and the 220
     * base for any other value.
     */
    public int level;
    /**
     * Pixel offsets during a walk. They move in steps of 4 and are reset to 0 on reaching ±24, so
     * they stay within -24 to 24 and fit a byte. Actions above 2 other than walking zero them on
     * every draw call.
     */
    public byte offsetX;
    public byte offsetY;
    /**
     * Frame within the current sheet. draw recomputes it before each use, so a stored value
     * carries no meaning between calls.
     */
    public int frameIndex;
    /**
     * Number of steps computeReachable allows. It stays 0 when moveType is 0, and then only the
     * unit's own cell is recorded.
     */
    public byte movePoints;
    /**
     * applyAttack can push it below 0. Only the heal branch clamps it, at maxHealth.
     */
    public int health;
    public int skillPoints;
    public int maxHealth;
    public int maxSkillPoints;
    /**
     * Base of the damage formula in applyAttack. For indices below 0 and above 20, loadStats
     * raises it with the scene number.
     */
    public int attackPower;
    /**
     * Expected to be 1 to 4. It picks movePoints, the attack pattern in canAttack and
     * canAttackCell, and a row and column of typeMultiplier. At 0 the unit reaches no cell to
     * attack, and applyAttack needs both units inside 1 to 4.
     */
    public int moveType;
    /**
     * Picks the pattern in canReachCell. 0, and any value above 8, accepts no cell.
     */
    public int skill;
    /**
     * Changed by horizontal walk steps. True draws every sheet mirrored, and applyAttack compares
     * it between attacker and target to choose hitBonus.
     */
    public boolean facingLeft;
    public boolean savedFacingLeft;
    /**
     * loadStats reads it from stageData only for indices 0 to 9, and other indices leave it at 0.
     * The heal amount in applyAttack grows with it.
     */
    public int rank;
    public int experience;
    /**
     * Decremented by one on each draw call while above 0, including calls where phase stops the
     * drawing.
     */
    public int cooldown;
    /**
     * Each row begins {col, row}. Row 0 is taken as the cell the unit already stands on, because
     * setPath starts pathIndex at 1.
     */
    public int[][] path;
    /**
     * Next path row the walk moves toward. Once it equals path.length, the walk has ended and draw
     * takes the end-of-path step.
     */
    public int pathIndex;
    /**
     * Entries are {col, row, budget on arrival} from the most recent computeReachable of any unit.
     * findFreeCell reads it, and every constructor call replaces it with a new empty Vector.
     */
    public static Vector reachableCells;
    /**
     * Entries are {col, row, 0} from the most recent getMoveCells or getAttackCells of any unit.
     * Both methods return this same object, so a returned list changes when either is called
     * again.
     */
    public static Vector candidateCells;
    /**
     * Working array shared by the list builders. Each new entry is built here before being stored,
     * so after a call it usually refers to an array still held in a list. findBestTarget then
     * writes into its slot 2.
     */
    public int[] scratch;
    /**
     * Tick counter raised once per draw call in actions 1, 3, 6, 7 and 8. applyAttack resets it to
     * 0 when it switches a unit to action 7. It is a byte.
     */
    public byte animTick;
    /**
     * Overwritten by every moveCost and tileCostFor call with the unit found on the tested cell,
     * or whatever findUnitAt returns for an empty one.
     */
    public static Unit occupant;
    /**
     * Percent factor indexed [attacker moveType - 1][defender moveType - 1]. For example, moveType
     * 1 against moveType 4 gives 140 and against moveType 3 gives 80.
     */
    private int[][] typeMultiplier;
    /**
     * Factor in tenths inside the damage formula: 13 (×1.3) when both units face the same way, 10
     * (×1.0) otherwise.
     */
    public static int hitBonus;
    /**
     * Random percent added to 100: -20 to 20 for attacks and -10 to 10 for heals.
     */
    public static int variance;
    /**
     * Last amount this unit dealt, or restored after the heal cap. drawEffects shows the value
     * held by the board's selectedUnit or targetUnit, not that of the unit being drawn.
     */
    public int damage;

    /**
     * Stats are loaded before col and row are set, and moveType from loadStats decides movePoints.
     * Because the cell lists are static, building any unit discards the cells every other unit
     * computed before.
     */
    public Unit(int kind, int action, int timer, int col, int row, int level) {
        // Rows are the attacker and columns the defender, both in moveType order 1 to 4. The table
        // is not symmetric: moveType 1 hitting moveType 3 uses 80, while 3 hitting 1 uses 140.
        this.typeMultiplier = new int[][]{{100, 100, 80, 140}, {100, 100, 140, 80}, {140, 80, 100, 120}, {80, 140, 120, 100}};
        this.kind = kind;
        this.action = action;
        this.level = level;
        // loadStats reads MainCanvas.currentSlot, and MainCanvas.instance.sceneId for scaling, so
        // both must already describe the current battle.
        this.loadStats(this.level);
        this.col = col;
        this.row = row;
        // movePointsByType maps moveType 1 to 4 onto 4, 4, 5 and 3 steps. An index with no case
        // leaves moveType 0 and movePoints 0.
        if (this.moveType > 0) {
            this.movePoints = this.movePointsByType[this.moveType - 1];
        }
        // New objects, not cleared ones. A Vector obtained earlier from getMoveCells or
        // getAttackCells keeps its old contents after this.
        reachableCells = new Vector();
        candidateCells = new Vector();
    }

    /**
     * Negative indices give generated units with 300 health and no skill points. Indices 0 to 9
     * read a stageData row. 10 to 13 and 21 to 52 use fixed stats. 14 to 20 set nothing, leaving
     * every stat 0, and values below -4 or above 52 set nothing before the scene scaling. Every
     * path leaves health equal to maxHealth and skillPoints equal to maxSkillPoints.
     */
    private void loadStats(final int statIndex) {
        switch (statIndex) {
            // Indices -4 to -1 map to moveType 4 to 1 with attack 80, 75, 70 and 65. skill stays
            // 0, so canReachCell accepts no cell for these units.
            case -4: {
                this.health = (this.maxHealth = 300);
                this.skillPoints = (this.maxSkillPoints = 0);
                this.attackPower = 80;
                this.moveType = 4;
                break;
            }
            case -3: {
                this.health = (this.maxHealth = 300);
                this.skillPoints = (this.maxSkillPoints = 0);
                this.attackPower = 75;
                this.moveType = 3;
                break;
            }
            case -2: {
                this.health = (this.maxHealth = 300);
                this.skillPoints = (this.maxSkillPoints = 0);
                this.attackPower = 70;
                this.moveType = 2;
                break;
            }
            case -1: {
                this.health = (this.maxHealth = 300);
                this.skillPoints = (this.maxSkillPoints = 0);
                this.attackPower = 65;
                this.moveType = 1;
                break;
            }
            case 0: {
                // The row layout is {rank, max health, max skill points, attack power,
                // experience}, indexed by MainCanvas.currentSlot and then by statIndex. Cases 0 to
                // 9 differ only in the moveType and skill fixed after these reads, and none of
                // them is scaled by scene.
                this.rank = GameData.stageData[MainCanvas.currentSlot][statIndex][0];
                this.health = (this.maxHealth = GameData.stageData[MainCanvas.currentSlot][statIndex][1]);
                this.skillPoints = (this.maxSkillPoints = GameData.stageData[MainCanvas.currentSlot][statIndex][2]);
                this.attackPower = GameData.stageData[MainCanvas.currentSlot][statIndex][3];
                this.experience = GameData.stageData[MainCanvas.currentSlot][statIndex][4];
                this.moveType = 1;
                this.skill = 1;
                break;
            }
            case 1: {
                this.rank = GameData.stageData[MainCanvas.currentSlot][statIndex][0];
                this.health = (this.maxHealth = GameData.stageData[MainCanvas.currentSlot][statIndex][1]);
                this.skillPoints = (this.maxSkillPoints = GameData.stageData[MainCanvas.currentSlot][statIndex][2]);
                this.attackPower = GameData.stageData[MainCanvas.currentSlot][statIndex][3];
                this.experience = GameData.stageData[MainCanvas.currentSlot][statIndex][4];
                this.moveType = 3;
                this.skill = 2;
                break;
            }
            case 2: {
                this.rank = GameData.stageData[MainCanvas.currentSlot][statIndex][0];
                this.health = (this.maxHealth = GameData.stageData[MainCanvas.currentSlot][statIndex][1]);
                this.skillPoints = (this.maxSkillPoints = GameData.stageData[MainCanvas.currentSlot][statIndex][2]);
                this.attackPower = GameData.stageData[MainCanvas.currentSlot][statIndex][3];
                this.experience = GameData.stageData[MainCanvas.currentSlot][statIndex][4];
                this.moveType = 2;
                this.skill = 3;
                break;
            }
            case 3: {
                this.rank = GameData.stageData[MainCanvas.currentSlot][statIndex][0];
                this.health = (this.maxHealth = GameData.stageData[MainCanvas.currentSlot][statIndex][1]);
                this.skillPoints = (this.maxSkillPoints = GameData.stageData[MainCanvas.currentSlot][statIndex][2]);
                this.attackPower = GameData.stageData[MainCanvas.currentSlot][statIndex][3];
                this.experience = GameData.stageData[MainCanvas.currentSlot][statIndex][4];
                this.moveType = 3;
                this.skill = 5;
                break;
            }
            case 4: {
                this.rank = GameData.stageData[MainCanvas.currentSlot][statIndex][0];
                this.health = (this.maxHealth = GameData.stageData[MainCanvas.currentSlot][statIndex][1]);
                this.skillPoints = (this.maxSkillPoints = GameData.stageData[MainCanvas.currentSlot][statIndex][2]);
                this.attackPower = GameData.stageData[MainCanvas.currentSlot][statIndex][3];
                this.experience = GameData.stageData[MainCanvas.currentSlot][statIndex][4];
                this.moveType = 4;
                this.skill = 6;
                break;
            }
            case 5: {
                this.rank = GameData.stageData[MainCanvas.currentSlot][statIndex][0];
                this.health = (this.maxHealth = GameData.stageData[MainCanvas.currentSlot][statIndex][1]);
                this.skillPoints = (this.maxSkillPoints = GameData.stageData[MainCanvas.currentSlot][statIndex][2]);
                this.attackPower = GameData.stageData[MainCanvas.currentSlot][statIndex][3];
                this.experience = GameData.stageData[MainCanvas.currentSlot][statIndex][4];
                this.moveType = 4;
                this.skill = 1;
                break;
            }
            case 6: {
                this.rank = GameData.stageData[MainCanvas.currentSlot][statIndex][0];
                this.health = (this.maxHealth = GameData.stageData[MainCanvas.currentSlot][statIndex][1]);
                this.skillPoints = (this.maxSkillPoints = GameData.stageData[MainCanvas.currentSlot][statIndex][2]);
                this.attackPower = GameData.stageData[MainCanvas.currentSlot][statIndex][3];
                this.experience = GameData.stageData[MainCanvas.currentSlot][statIndex][4];
                this.moveType = 3;
                this.skill = 5;
                break;
            }
            case 7: {
                this.rank = GameData.stageData[MainCanvas.currentSlot][statIndex][0];
                this.health = (this.maxHealth = GameData.stageData[MainCanvas.currentSlot][statIndex][1]);
                this.skillPoints = (this.maxSkillPoints = GameData.stageData[MainCanvas.currentSlot][statIndex][2]);
                this.attackPower = GameData.stageData[MainCanvas.currentSlot][statIndex][3];
                this.experience = GameData.stageData[MainCanvas.currentSlot][statIndex][4];
                this.moveType = 4;
                this.skill = 4;
                break;
            }
            case 8: {
                this.rank = GameData.stageData[MainCanvas.currentSlot][statIndex][0];
                this.health = (this.maxHealth = GameData.stageData[MainCanvas.currentSlot][statIndex][1]);
                this.skillPoints = (this.maxSkillPoints = GameData.stageData[MainCanvas.currentSlot][statIndex][2]);
                this.attackPower = GameData.stageData[MainCanvas.currentSlot][statIndex][3];
                this.experience = GameData.stageData[MainCanvas.currentSlot][statIndex][4];
                this.moveType = 4;
                this.skill = 1;
                break;
            }
            case 9: {
                this.rank = GameData.stageData[MainCanvas.currentSlot][statIndex][0];
                this.health = (this.maxHealth = GameData.stageData[MainCanvas.currentSlot][statIndex][1]);
                this.skillPoints = (this.maxSkillPoints = GameData.stageData[MainCanvas.currentSlot][statIndex][2]);
                this.attackPower = GameData.stageData[MainCanvas.currentSlot][statIndex][3];
                this.experience = GameData.stageData[MainCanvas.currentSlot][statIndex][4];
                this.moveType = 4;
                this.skill = 7;
                break;
            }
            // Indices 10 to 13 keep these values unchanged, because the scene scaling below covers
            // only negative indices and those above 20.
            case 10: {
                this.health = (this.maxHealth = 875);
                this.skillPoints = (this.maxSkillPoints = 5);
                this.attackPower = 108;
                this.moveType = 2;
                this.skill = 3;
                break;
            }
            case 11: {
                this.health = (this.maxHealth = 800);
                this.skillPoints = (this.maxSkillPoints = 7);
                this.attackPower = 115;
                this.moveType = 4;
                this.skill = 8;
                break;
            }
            case 12: {
                this.health = (this.maxHealth = 600);
                this.skillPoints = (this.maxSkillPoints = 7);
                this.attackPower = 96;
                this.moveType = 4;
                this.skill = 7;
                break;
            }
            case 13: {
                this.health = (this.maxHealth = 900);
                this.skillPoints = (this.maxSkillPoints = 3);
                this.attackPower = 110;
                this.moveType = 1;
                this.skill = 2;
                break;
            }
            // Index 21 assigns no skill, so it keeps the default 0 and canReachCell gives it no
            // range.
            case 21: {
                this.health = (this.maxHealth = 600);
                this.skillPoints = (this.maxSkillPoints = 0);
                this.attackPower = 80;
                this.moveType = 1;
                break;
            }
            case 22: {
                this.health = (this.maxHealth = 750);
                this.skillPoints = (this.maxSkillPoints = 3);
                this.attackPower = 85;
                this.moveType = 3;
                this.skill = 5;
                break;
            }
            case 23: {
                this.health = (this.maxHealth = 999);
                this.skillPoints = (this.maxSkillPoints = 3);
                this.attackPower = 120;
                this.moveType = 3;
                this.skill = 1;
                break;
            }
            case 24: {
                this.health = (this.maxHealth = 750);
                this.skillPoints = (this.maxSkillPoints = 3);
                this.attackPower = 95;
                this.moveType = 2;
                this.skill = 3;
                break;
            }
            case 25: {
                this.health = (this.maxHealth = 600);
                this.skillPoints = (this.maxSkillPoints = 3);
                this.attackPower = 85;
                this.moveType = 4;
                this.skill = 7;
                break;
            }
            case 26: {
                this.health = (this.maxHealth = 600);
                this.skillPoints = (this.maxSkillPoints = 3);
                this.attackPower = 85;
                this.moveType = 1;
                this.skill = 8;
                break;
            }
            case 27: {
                this.health = (this.maxHealth = 1500);
                this.skillPoints = (this.maxSkillPoints = 2);
                this.attackPower = 138;
                this.moveType = 3;
                this.skill = 5;
                break;
            }
            // skill 0 here and in the other cases that set it means canReachCell accepts nothing.
            // triggerAttack with special false therefore never enables support for such a unit.
            case 28: {
                this.health = (this.maxHealth = 1000);
                this.skillPoints = (this.maxSkillPoints = 0);
                this.attackPower = 98;
                this.moveType = 3;
                this.skill = 0;
                break;
            }
            case 29: {
                this.health = (this.maxHealth = 900);
                this.skillPoints = (this.maxSkillPoints = 4);
                this.attackPower = 91;
                this.moveType = 2;
                this.skill = 3;
                break;
            }
            case 30: {
                this.health = (this.maxHealth = 1100);
                this.skillPoints = (this.maxSkillPoints = 7);
                this.attackPower = 90;
                this.moveType = 3;
                this.skill = 6;
                break;
            }
            case 31: {
                this.health = (this.maxHealth = 1250);
                this.skillPoints = (this.maxSkillPoints = 5);
                this.attackPower = 110;
                this.moveType = 3;
                this.skill = 5;
                break;
            }
            case 32: {
                this.health = (this.maxHealth = 1000);
                this.skillPoints = (this.maxSkillPoints = 5);
                this.attackPower = 116;
                this.moveType = 3;
                this.skill = 5;
                break;
            }
            case 33: {
                this.health = (this.maxHealth = 1100);
                this.skillPoints = (this.maxSkillPoints = 0);
                this.attackPower = 120;
                this.moveType = 1;
                this.skill = 0;
                break;
            }
            case 34: {
                this.health = (this.maxHealth = 800);
                this.skillPoints = (this.maxSkillPoints = 4);
                this.attackPower = 100;
                this.moveType = 1;
                this.skill = 2;
                break;
            }
            case 35: {
                this.health = (this.maxHealth = 750);
                this.skillPoints = (this.maxSkillPoints = 4);
                this.attackPower = 90;
                this.moveType = 3;
                this.skill = 5;
                break;
            }
            case 36: {
                this.health = (this.maxHealth = 1250);
                this.skillPoints = (this.maxSkillPoints = 0);
                this.attackPower = 98;
                this.moveType = 1;
                this.skill = 0;
                break;
            }
            case 37: {
                this.health = (this.maxHealth = 600);
                this.skillPoints = (this.maxSkillPoints = 4);
                this.attackPower = 117;
                this.moveType = 4;
                this.skill = 4;
                break;
            }
            case 38: {
                this.health = (this.maxHealth = 500);
                this.skillPoints = (this.maxSkillPoints = 0);
                this.attackPower = 80;
                this.moveType = 1;
                this.skill = 0;
                break;
            }
            case 39: {
                this.health = (this.maxHealth = 600);
                this.skillPoints = (this.maxSkillPoints = 0);
                this.attackPower = 85;
                this.moveType = 2;
                this.skill = 0;
                break;
            }
            case 40: {
                this.health = (this.maxHealth = 700);
                this.skillPoints = (this.maxSkillPoints = 0);
                this.attackPower = 91;
                this.moveType = 1;
                this.skill = 0;
                break;
            }
            case 41: {
                this.health = (this.maxHealth = 800);
                this.skillPoints = (this.maxSkillPoints = 3);
                this.attackPower = 96;
                this.moveType = 4;
                this.skill = 4;
                break;
            }
            case 42: {
                this.health = (this.maxHealth = 900);
                this.skillPoints = (this.maxSkillPoints = 3);
                this.attackPower = 97;
                this.moveType = 2;
                this.skill = 3;
                break;
            }
            case 43: {
                this.health = (this.maxHealth = 700);
                this.skillPoints = (this.maxSkillPoints = 5);
                this.attackPower = 90;
                this.moveType = 3;
                this.skill = 6;
                break;
            }
            case 44: {
                this.health = (this.maxHealth = 500);
                this.skillPoints = (this.maxSkillPoints = 3);
                this.attackPower = 82;
                this.moveType = 1;
                this.skill = 2;
                break;
            }
            case 45: {
                this.health = (this.maxHealth = 750);
                this.skillPoints = (this.maxSkillPoints = 4);
                this.attackPower = 102;
                this.moveType = 2;
                this.skill = 3;
                break;
            }
            case 46: {
                this.health = (this.maxHealth = 500);
                this.skillPoints = (this.maxSkillPoints = 0);
                this.attackPower = 88;
                this.moveType = 3;
                this.skill = 0;
                break;
            }
            case 47: {
                this.health = (this.maxHealth = 550);
                this.skillPoints = (this.maxSkillPoints = 0);
                this.attackPower = 92;
                this.moveType = 1;
                this.skill = 0;
                break;
            }
            case 48: {
                this.health = (this.maxHealth = 750);
                this.skillPoints = (this.maxSkillPoints = 4);
                this.attackPower = 95;
                this.moveType = 3;
                this.skill = 8;
                break;
            }
            case 49: {
                this.health = (this.maxHealth = 800);
                this.skillPoints = (this.maxSkillPoints = 0);
                this.attackPower = 107;
                this.moveType = 1;
                this.skill = 0;
                break;
            }
            case 50: {
                this.health = (this.maxHealth = 900);
                this.skillPoints = (this.maxSkillPoints = 5);
                this.attackPower = 115;
                this.moveType = 3;
                this.skill = 5;
                break;
            }
            case 51: {
                this.health = (this.maxHealth = 900);
                this.skillPoints = (this.maxSkillPoints = 4);
                this.attackPower = 99;
                this.moveType = 1;
                this.skill = 2;
                break;
            }
            case 52: {
                this.health = (this.maxHealth = 600);
                this.skillPoints = (this.maxSkillPoints = 6);
                this.attackPower = 85;
                this.moveType = 4;
                this.skill = 4;
                break;
            }
        }
        // Generated units grow stronger with the scene number
        if (statIndex < 0) {
            // Scaling steps every two scenes because of integer division; skill points are not
            // scaled. Example: sceneId 5 gives 5/2 = 2 steps, so index -1 ends at 300 + 50 = 350
            // health and 65 + 4 = 69 attack.
            this.health += MainCanvas.instance.sceneId / 2 * 25;
            // maxHealth is copied after the addition so the scaled unit still starts at full
            // health.
            this.maxHealth = this.health;
            this.attackPower += MainCanvas.instance.sceneId / 2 * 2;
        } else if (statIndex > 20) {
            // Indices above 20 grow faster. With sceneId 6 there are 3 steps, so index 21 goes
            // from 600 health and 80 attack to 735 and 98. skillPoints are left as loaded.
            this.health += MainCanvas.instance.sceneId / 2 * 45;
            this.maxHealth = this.health;
            this.attackPower += MainCanvas.instance.sceneId / 2 * 6;
        }
    }

    /**
     * Draws one frame of this unit and also advances its state. Cooldown, walk offsets and tick
     * counters all change on every call, so calling it more than once per frame speeds them up.
     * framePhase is a frame counter used by looping animations, and extraSheets holds effect
     * images. Sprites are two cells tall and drawn from one cell above the unit's cell. Sheets hold
     * frames side by side; a clip one frame wide shows the wanted frame by shifting the whole sheet
     * left.
     */
    public final void draw(final Graphics graphics, final int framePhase, final Image[] extraSheets) {
        // Counted down before the phase check, so it keeps running even on calls that draw
        // nothing.
        if (this.cooldown > 0) {
            --this.cooldown;
        }
        // A nonzero phase skips both the drawing and every state change below.
        if (this.phase == 0) {
            // Actions above 2 go through the state branches here. Action 1 plays the kind + 18
            // pose. 0, 2 and lower values fall through to the standing frame at the end of the
            // method.
            if (this.action > 2) {
                if (this.action == 4) {
                    // Each call moves 4 pixels toward path[pathIndex], so crossing one 24-pixel
                    // cell takes six calls. That cell must differ from the current one: otherwise
                    // the offsets stay 0 and pathIndex does not advance.
                    if (this.pathIndex < this.path.length) {
                        // Only horizontal steps change facingLeft. A purely vertical step keeps
                        // the last facing.
                        if (this.path[this.pathIndex][0] > this.col) {
                            this.facingLeft = false;
                            this.offsetX += 4;
                        } else if (this.path[this.pathIndex][0] < this.col) {
                            this.facingLeft = true;
                            this.offsetX -= 4;
                        }
                        // Column and row are compared separately, so a diagonal step moves both
                        // offsets and both reach ±24 on the same call.
                        if (this.path[this.pathIndex][1] > this.row) {
                            this.offsetY += 4;
                        } else if (this.path[this.pathIndex][1] < this.row) {
                            this.offsetY -= 4;
                        }
                        // Walking from col 3 to col 4, offsetX reads 4, 8, 12, 16, 20, then 24 on
                        // the sixth call. col then becomes 4, both offsets return to 0, and the
                        // next call aims at the following path row.
                        if (this.offsetX == -24 || this.offsetX == 24 || this.offsetY == -24 || this.offsetY == 24) {
                            this.offsetY = 0;
                            this.offsetX = 0;
                            this.col = this.path[this.pathIndex][0];
                            this.row = this.path[this.pathIndex][1];
                            ++this.pathIndex;
                        }
                    } else if (this.kind > 8) {
                        // At the end of the path, kinds above 8 stop in action 5 and raise done.
                        // Kinds 8 and below search for a target from the cell they reached.
                        this.action = 5;
                        this.done = true;
                    } else {
                        // findBestTarget writes into scratch, so a list method must already have
                        // given scratch an array. Any target it finds scores 30000 - 100 ×
                        // distance, at least 29600 inside the largest range of 4, so a score above
                        // 0 means a hit.
                        final int[] bestTarget = this.findBestTarget(Unit.board.minions);
                        if (bestTarget[2] > 0) {
                            // action is left at 4 here, so this branch runs again on the next call
                            // unless attackAt changes the state.
                            Unit.board.attackAt(this, bestTarget[0], bestTarget[1]);
                        } else {
                            // With nothing in range the unit switches to standing, and its next
                            // draw shows frame 0.
                            this.action = 3;
                        }
                    }
                } else {
                    // States other than walking draw exactly on their cell, so a walk cut short
                    // does not leave a shifted sprite.
                    this.offsetX = 0;
                    this.offsetY = 0;
                }
                if (this.action == 3) {
                    // The counter keeps rising while the unit stands. Only applyAttack's switch to
                    // action 7 resets it in this class.
                    ++this.animTick;
                    // Kinds 2, 5, 6, 11 and 16 have 36-pixel frames placed 6 pixels left of the
                    // cell, so the cell stays centred. At col 3 the clip spans x 66 to 102 around
                    // the cell's 72 to 96.
                    if (this.kind != 2 && this.kind != 11 && this.kind != 5 && this.kind != 6 && this.kind != 16) {
                        // The clip is one frame wide and two cells tall, so only frame 0 of the
                        // sheet is visible.
                        graphics.setClip(this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 24, 48);
                        if (!this.facingLeft) {
                            // Facing left uses drawRegion with TRANS_MIRROR on the current frame
                            // only, because mirroring the whole sheet would also reverse the order
                            // of its frames.
                            graphics.drawImage(Unit.sprites[this.kind], this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawRegion(Unit.sprites[this.kind], 0, 0, 24, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 0);
                        }
                    } else {
                        graphics.setClip(this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, 36, 48);
                        if (!this.facingLeft) {
                            graphics.drawImage(Unit.sprites[this.kind], this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawRegion(Unit.sprites[this.kind], 0, 0, 36, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, 0);
                        }
                    }
                } else if (this.action == 4) {
                    // Walking alternates frames 1 and 2, switching every five values of framePhase.
                    this.frameIndex = framePhase / 5 % 2 + 1;
                    if (this.kind != 2 && this.kind != 11 && this.kind != 5 && this.kind != 6 && this.kind != 16) {
                        graphics.setClip(this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 24, 48);
                        if (!this.facingLeft) {
                            // Shifting the whole sheet left by frameIndex × 24 brings frame 1 or 2
                            // under the one-frame clip.
                            graphics.drawImage(Unit.sprites[this.kind], this.col * 24 - this.frameIndex * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                        } else {
                            // The mirrored call cuts frame 2 from x 48 to 72. drawRegion rejects
                            // regions outside the image, so narrow sheets must hold at least three
                            // frames.
                            graphics.drawRegion(Unit.sprites[this.kind], this.frameIndex * 24, 0, 24, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 0);
                        }
                    } else {
                        graphics.setClip(this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, 36, 48);
                        if (!this.facingLeft) {
                            // Wide kinds shift by 36 per frame. The mirrored call below reads up
                            // to x 108, so their sheets hold at least three 36-pixel frames.
                            graphics.drawImage(Unit.sprites[this.kind], this.col * 24 - this.frameIndex * 36 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawRegion(Unit.sprites[this.kind], this.frameIndex * 36, 0, 36, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, 0);
                        }
                    }
                } else if (this.action == 5) {
                    // Action 5 alternates frames 0 and 1 on framePhase.
                    this.frameIndex = framePhase / 5 % 2;
                    if (this.kind != 2 && this.kind != 11 && this.kind != 5 && this.kind != 6 && this.kind != 16) {
                        graphics.setClip(this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 24, 48);
                        if (!this.facingLeft) {
                            graphics.drawImage(Unit.sprites[this.kind], this.col * 24 - this.frameIndex * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawRegion(Unit.sprites[this.kind], this.frameIndex * 24, 0, 24, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 0);
                        }
                    } else {
                        graphics.setClip(this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, 36, 48);
                        if (!this.facingLeft) {
                            graphics.drawImage(Unit.sprites[this.kind], this.col * 24 - this.frameIndex * 36 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawRegion(Unit.sprites[this.kind], this.frameIndex * 36, 0, 36, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, 0);
                        }
                    }
                } else if (this.action == 6) {
                    // For ticks 1 to 11 the body shows frames 0 and 1 while extraSheets[3] plays a
                    // three-frame overlay, each overlay frame held three ticks. From tick 12 the
                    // body alternates frames 0 and 3, and drawEffects starts showing the number.
                    ++this.animTick;
                    if (this.animTick < 12) {
                        // Ticks 1 to 4 give frame 0, ticks 5 to 9 frame 1, and ticks 10 and 11
                        // frame 0 again.
                        this.frameIndex = this.animTick / 5 % 2;
                        if (this.kind != 2 && this.kind != 11 && this.kind != 5 && this.kind != 6 && this.kind != 16) {
                            graphics.setClip(this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 24, 48);
                            if (!this.facingLeft) {
                                graphics.drawImage(Unit.sprites[this.kind], this.col * 24 - this.frameIndex * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawRegion(Unit.sprites[this.kind], this.frameIndex * 24, 0, 24, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 0);
                            }
                        } else {
                            graphics.setClip(this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, 36, 48);
                            if (!this.facingLeft) {
                                graphics.drawImage(Unit.sprites[this.kind], this.col * 24 - this.frameIndex * 36 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawRegion(Unit.sprites[this.kind], this.frameIndex * 36, 0, 36, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, 0);
                            }
                        }
                        // The overlay clip starts 13 pixels above the cell top, 24 wide and 27
                        // tall. animTick / 3 % 3 gives frame 0 for ticks 1 and 2, frame 1 for 3 to
                        // 5, frame 2 for 6 to 8 and frame 0 again for 9 to 11.
                        graphics.setClip(this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 13, 24, 27);
                        graphics.drawImage(extraSheets[3], this.col * 24 + this.offsetX - this.animTick / 3 % 3 * 24, this.row * 24 + this.offsetY - 13, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // From tick 12 the loop follows framePhase instead of animTick, and
                        // multiplying by 3 selects frames 0 and 3. The mirrored calls then read x
                        // 72 to 96 on narrow sheets and 108 to 144 on wide ones, so those sheets
                        // need a fourth frame.
                        this.frameIndex = framePhase / 5 % 2;
                        if (this.kind != 2 && this.kind != 11 && this.kind != 5 && this.kind != 6 && this.kind != 16) {
                            graphics.setClip(this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 24, 48);
                            if (!this.facingLeft) {
                                graphics.drawImage(Unit.sprites[this.kind], this.col * 24 - this.frameIndex * 3 * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawRegion(Unit.sprites[this.kind], this.frameIndex * 3 * 24, 0, 24, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 0);
                            }
                        } else {
                            graphics.setClip(this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, 36, 48);
                            if (!this.facingLeft) {
                                graphics.drawImage(Unit.sprites[this.kind], this.col * 24 - this.frameIndex * 3 * 36 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawRegion(Unit.sprites[this.kind], this.frameIndex * 3 * 36, 0, 36, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, 0);
                            }
                        }
                    }
                } else if (this.action == 8) {
                    // Same body timing as action 6 but without the overlay. From tick 12,
                    // drawEffects adds the number in its lower-half style.
                    ++this.animTick;
                    if (this.animTick < 12) {
                        this.frameIndex = this.animTick / 5 % 2;
                        if (this.kind != 2 && this.kind != 11 && this.kind != 5 && this.kind != 6 && this.kind != 16) {
                            graphics.setClip(this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 24, 48);
                            if (!this.facingLeft) {
                                graphics.drawImage(Unit.sprites[this.kind], this.col * 24 - this.frameIndex * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawRegion(Unit.sprites[this.kind], this.frameIndex * 24, 0, 24, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 0);
                            }
                        } else {
                            graphics.setClip(this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, 36, 48);
                            if (!this.facingLeft) {
                                graphics.drawImage(Unit.sprites[this.kind], this.col * 24 - this.frameIndex * 36 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawRegion(Unit.sprites[this.kind], this.frameIndex * 36, 0, 36, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, 0);
                            }
                        }
                    } else {
                        this.frameIndex = framePhase / 5 % 2;
                        if (this.kind != 2 && this.kind != 11 && this.kind != 5 && this.kind != 6 && this.kind != 16) {
                            graphics.setClip(this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 24, 48);
                            if (!this.facingLeft) {
                                graphics.drawImage(Unit.sprites[this.kind], this.col * 24 - this.frameIndex * 3 * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawRegion(Unit.sprites[this.kind], this.frameIndex * 3 * 24, 0, 24, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 0);
                            }
                        } else {
                            graphics.setClip(this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, 36, 48);
                            if (!this.facingLeft) {
                                graphics.drawImage(Unit.sprites[this.kind], this.col * 24 - this.frameIndex * 3 * 36 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawRegion(Unit.sprites[this.kind], this.frameIndex * 3 * 36, 0, 36, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, 0);
                            }
                        }
                    }
                } else if (this.action == 7) {
                    // The tick advances even after the effect ends, so the unit stays undrawn for
                    // as long as action remains 7.
                    ++this.animTick;
                    // applyAttack sets action 7 when health reaches 0 and resets the tick counter.
                    // Ticks 1 to 4 show frame 0 of extraSheets[2] and ticks 5 to 8 show frame 1.
                    // After tick 8 nothing is drawn for this unit, not even the body.
                    if (this.animTick <= 8) {
                        // Subtracting 1 makes tick 1 the first tick of frame 0 and tick 5 the
                        // first of frame 1.
                        this.frameIndex = (this.animTick - 1) / 4 % 2;
                        graphics.setClip(this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 24, 48);
                        // The effect replaces the body and sits 17 pixels above the cell top,
                        // inside the same two-cell clip used for bodies.
                        graphics.drawImage(extraSheets[2], this.col * 24 - this.frameIndex * 24 + this.offsetX, this.row * 24 + this.offsetY - 17, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else if (this.action == 1) {
                // Ticks below 12 draw the pose. From tick 12 until action changes, nothing at all
                // is drawn for this unit.
                ++this.animTick;
                if (this.animTick < 12) {
                    // Each kind has its own pose geometry. Apart from 0, 9 and 8, each case splits
                    // ticks into three stages: 1 to 3, 4 to 7 and 8 to 11, with an effect sheet in
                    // some stages. Kinds 18 and above have no case and draw nothing here.
                    switch (this.kind) {
                        case 0:
                        case 9: {
                            // Kinds 0 and 9 loop two 48-px frames on framePhase instead of staging
                            // by tick.
                            this.frameIndex = framePhase / 5 % 2;
                            // Frames are 48 wide, two cells, so the loop shifts by 48 per frame on
                            // framePhase, like walking does with 24.
                            graphics.setClip(this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 48, 48);
                            if (!this.facingLeft) {
                                // Anchor TOP | LEFT places the sheet's top-left at the given
                                // point. The effect calls below pass anchor 0, which MIDP Graphics
                                // treats the same way.
                                graphics.drawImage(Unit.sprites[this.kind + 18], this.col * 24 - this.frameIndex * 48 + this.offsetX, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                break;
                            }
                            // The mirrored copy is placed one cell further left than the
                            // unmirrored one, while the clip still starts at the cell's left edge.
                            graphics.drawRegion(Unit.sprites[this.kind + 18], this.frameIndex * 48, 0, 48, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 24, 0);
                            break;
                        }
                        case 1:
                        case 10: {
                            if (this.animTick < 4) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, 48, 48);
                                    // Facing right, the pose starts 1 pixel into the cell and
                                    // extends to the right. Facing left, it starts 24 pixels left
                                    // of the cell, with the clip moved to match.
                                    graphics.drawImage(Unit.sprites[this.kind + 18], this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    // drawRegion rejects regions larger than the image. The
                                    // mirrored branches therefore need extraSheets[13] to be at
                                    // least 33 by 5 and extraSheets[14] at least 16 by 3.
                                    graphics.drawImage(extraSheets[13], this.col * 24 + this.offsetX + 13, this.row * 24 + this.offsetY - 3, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 24, 48, 48);
                                // The 47-pixel region means the kind + 18 sheet for kinds 1 and 10
                                // must be at least 47 by 48 for the mirrored calls.
                                graphics.drawRegion(Unit.sprites[this.kind + 18], 0, 0, 47, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 24, 0);
                                graphics.drawRegion(extraSheets[13], 0, 0, 33, 5, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 22, this.row * 24 + this.offsetY - 3, 0);
                                break;
                            } else if (this.animTick < 8) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[this.kind + 18], this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(extraSheets[14], this.col * 24 + this.offsetX + 32, this.row * 24 + this.offsetY - 2, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 24, 48, 48);
                                graphics.drawRegion(Unit.sprites[this.kind + 18], 0, 0, 47, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 24, 0);
                                graphics.drawRegion(extraSheets[14], 0, 0, 16, 3, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 2, 0);
                                break;
                            } else {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[this.kind + 18], this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 24, 48, 48);
                                graphics.drawRegion(Unit.sprites[this.kind + 18], 0, 0, 47, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 24, 0);
                                break;
                            }
                        }
                        // Kinds 2 and 11 place the pose 6 pixels left of the cell facing right and
                        // 9 facing left. The clip starts 12 pixels left in both cases.
                        case 2:
                        case 11: {
                            if (this.animTick < 4) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 12, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[this.kind + 18], this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(extraSheets[15], this.col * 24 + this.offsetX + 14, this.row * 24 + this.offsetY - 22, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 12, this.row * 24 + this.offsetY - 24, 48, 48);
                                // These mirrored regions need the kind + 18 sheet to be at least
                                // 39 by 48 and extraSheets[15] at least 22 by 33.
                                graphics.drawRegion(Unit.sprites[this.kind + 18], 0, 0, 39, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 24, 0);
                                graphics.drawRegion(extraSheets[15], 0, 0, 22, 33, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 12, this.row * 24 + this.offsetY - 22, 0);
                                break;
                            } else if (this.animTick < 8) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 12, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[this.kind + 18], this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(extraSheets[16], this.col * 24 + this.offsetX + 25, this.row * 24 + this.offsetY - 4, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 12, this.row * 24 + this.offsetY - 24, 48, 48);
                                graphics.drawRegion(Unit.sprites[this.kind + 18], 0, 0, 39, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 24, 0);
                                // extraSheets[16] must be at least 8 by 15 for this mirrored
                                // region.
                                graphics.drawRegion(extraSheets[16], 0, 0, 8, 15, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 4, 0);
                                break;
                            } else {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 12, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[this.kind + 18], this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 12, this.row * 24 + this.offsetY - 24, 48, 48);
                                graphics.drawRegion(Unit.sprites[this.kind + 18], 0, 0, 39, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 24, 0);
                                break;
                            }
                        }
                        // Kinds 3 and 12 start the pose 4 pixels left of the cell facing right.
                        // Facing left, the 28-pixel region starts at the cell edge and the clip
                        // moves 20 pixels left.
                        case 3:
                        case 12: {
                            if (this.animTick < 4) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 4, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[this.kind + 18], this.col * 24 + this.offsetX - 4, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(extraSheets[13], this.col * 24 + this.offsetX - 4, this.row * 24 + this.offsetY - 6, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 20, this.row * 24 + this.offsetY - 24, 48, 48);
                                // The kind + 18 sheet for kinds 3 and 12 must be at least 28 by
                                // 48. The effects reuse extraSheets[13] and [14] at their sizes
                                // noted above.
                                graphics.drawRegion(Unit.sprites[this.kind + 18], 0, 0, 28, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 0);
                                graphics.drawRegion(extraSheets[13], 0, 0, 33, 5, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 5, this.row * 24 + this.offsetY - 6, 0);
                                break;
                            } else if (this.animTick < 8) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 4, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[this.kind + 18], this.col * 24 + this.offsetX - 4, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(extraSheets[14], this.col * 24 + this.offsetX + 13, this.row * 24 + this.offsetY - 6, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 20, this.row * 24 + this.offsetY - 24, 48, 48);
                                graphics.drawRegion(Unit.sprites[this.kind + 18], 0, 0, 28, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 0);
                                graphics.drawRegion(extraSheets[14], 0, 0, 16, 3, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 5, this.row * 24 + this.offsetY - 6, 0);
                                break;
                            } else {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 4, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[this.kind + 18], this.col * 24 + this.offsetX - 4, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 20, this.row * 24 + this.offsetY - 24, 48, 48);
                                graphics.drawRegion(Unit.sprites[this.kind + 18], 0, 0, 28, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 0);
                                break;
                            }
                        }
                        // sprites[22] holds two poses side by side. The first 37 pixels serve
                        // ticks 1 to 3, and the part from x 37 serves ticks 4 to 11. The mirrored
                        // calls cut x 37 to 64, so the sheet is at least 64 wide. Effects appear
                        // in stages two and three.
                        case 4: {
                            if (this.animTick < 4) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 10, this.row * 24 + this.offsetY - 24, 37, 48);
                                    graphics.drawImage(Unit.sprites[22], this.col * 24 + this.offsetX - 10, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 3, this.row * 24 + this.offsetY - 24, 37, 48);
                                graphics.drawRegion(Unit.sprites[22], 0, 0, 37, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 3, this.row * 24 + this.offsetY - 24, 0);
                                break;
                            } else if (this.animTick < 8) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 48, 48);
                                    // Drawing the sheet 37 pixels left under a clip starting at
                                    // the cell edge exposes it from x 37, which is the second pose
                                    // that the mirrored branch cuts directly.
                                    graphics.drawImage(Unit.sprites[22], this.col * 24 + this.offsetX - 37, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(extraSheets[17], this.col * 24 + this.offsetX + 9, this.row * 24 + this.offsetY - 20, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 3, this.row * 24 + this.offsetY - 24, 27, 48);
                                // The second pose is 27 wide, so the body clip narrows to 27 as
                                // well.
                                graphics.drawRegion(Unit.sprites[22], 37, 0, 27, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 3, this.row * 24 + this.offsetY - 24, 0);
                                // The effect gets its own 27-pixel clip starting one cell left.
                                // extraSheets[17] must be at least 26 by 36 for the region cut
                                // here.
                                graphics.setClip(this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 24, 27, 48);
                                graphics.drawRegion(extraSheets[17], 0, 0, 26, 36, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 11, this.row * 24 + this.offsetY - 20, 0);
                                break;
                            } else {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[22], this.col * 24 + this.offsetX - 37, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(extraSheets[18], this.col * 24 + this.offsetX + 9, this.row * 24 + this.offsetY - 1, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 3, this.row * 24 + this.offsetY - 24, 27, 48);
                                graphics.drawRegion(Unit.sprites[22], 37, 0, 27, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 3, this.row * 24 + this.offsetY - 24, 0);
                                graphics.setClip(this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 24, 27, 48);
                                // extraSheets[18] must be at least 20 by 17 for this region.
                                graphics.drawRegion(extraSheets[18], 0, 0, 20, 17, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 5, this.row * 24 + this.offsetY - 1, 0);
                                break;
                            }
                        }
                        // Kind 5 uses a single 40-pixel pose from sprites[23], with
                        // extraSheets[17] in the first stage and [18] in the second.
                        case 5: {
                            if (this.animTick < 4) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 7, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[23], this.col * 24 + this.offsetX - 7, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(extraSheets[17], this.col * 24 + this.offsetX + 14, this.row * 24 + this.offsetY - 22, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 17, this.row * 24 + this.offsetY - 24, 48, 48);
                                // Facing left, the pose moves from 7 to 9 pixels left of the cell
                                // and the clip from 7 to 17 pixels left.
                                graphics.drawRegion(Unit.sprites[23], 0, 0, 40, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 24, 0);
                                graphics.drawRegion(extraSheets[17], 0, 0, 26, 36, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 16, this.row * 24 + this.offsetY - 22, 0);
                                break;
                            } else if (this.animTick < 8) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 7, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[23], this.col * 24 + this.offsetX - 7, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(extraSheets[18], this.col * 24 + this.offsetX + 16, this.row * 24 + this.offsetY - 4, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 17, this.row * 24 + this.offsetY - 24, 48, 48);
                                graphics.drawRegion(Unit.sprites[23], 0, 0, 40, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 24, 0);
                                graphics.drawRegion(extraSheets[18], 0, 0, 20, 17, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 12, this.row * 24 + this.offsetY - 4, 0);
                                break;
                            } else {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 7, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[23], this.col * 24 + this.offsetX - 7, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 17, this.row * 24 + this.offsetY - 24, 48, 48);
                                graphics.drawRegion(Unit.sprites[23], 0, 0, 40, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 24, 0);
                                break;
                            }
                        }
                        // sprites[24] holds a 42-pixel pose followed by a 38-pixel one, so it is
                        // at least 80 wide. The first stage shows the body alone, and effects join
                        // in stages two and three.
                        case 6: {
                            if (this.animTick < 4) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 24, 42, 48);
                                    graphics.drawImage(Unit.sprites[24], this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 24, 42, 48);
                                graphics.drawRegion(Unit.sprites[24], 0, 0, 42, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 24, 0);
                                break;
                            } else if (this.animTick < 8) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 5, this.row * 24 + this.offsetY - 24, 38, 48);
                                    // The sheet drawn 47 pixels left under a clip starting 5
                                    // pixels left is visible from x 42, where the second pose
                                    // begins. That is the same spot the mirrored call cuts from.
                                    graphics.drawImage(Unit.sprites[24], this.col * 24 + this.offsetX - 47, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(extraSheets[17], this.col * 24 + this.offsetX + 4, this.row * 24 + this.offsetY - 20, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 24, 38, 48);
                                graphics.drawRegion(Unit.sprites[24], 42, 0, 38, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 24, 0);
                                graphics.drawRegion(extraSheets[17], 0, 0, 26, 36, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 20, 0);
                                break;
                            } else {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 5, this.row * 24 + this.offsetY - 24, 38, 48);
                                    graphics.drawImage(Unit.sprites[24], this.col * 24 + this.offsetX - 47, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(extraSheets[18], this.col * 24 + this.offsetX + 4, this.row * 24 + this.offsetY - 1, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 24, 38, 48);
                                graphics.drawRegion(Unit.sprites[24], 42, 0, 38, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 24, 0);
                                graphics.drawRegion(extraSheets[18], 0, 0, 20, 17, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 1, 0);
                                break;
                            }
                        }
                        // Kind 7 follows the layout of kinds 1 and 10, with a 46-pixel pose from
                        // sprites[25] and effects 1 pixel lower.
                        case 7: {
                            if (this.animTick < 4) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[25], this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(extraSheets[13], this.col * 24 + this.offsetX + 13, this.row * 24 + this.offsetY - 4, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 24, 48, 48);
                                // sprites[25] must be at least 46 by 48 for this region.
                                graphics.drawRegion(Unit.sprites[25], 0, 0, 46, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 24, 0);
                                graphics.drawRegion(extraSheets[13], 0, 0, 33, 5, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 22, this.row * 24 + this.offsetY - 4, 0);
                                break;
                            } else if (this.animTick < 8) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[25], this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(extraSheets[14], this.col * 24 + this.offsetX + 32, this.row * 24 + this.offsetY - 3, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 24, 48, 48);
                                graphics.drawRegion(Unit.sprites[25], 0, 0, 46, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 24, 0);
                                graphics.drawRegion(extraSheets[14], 0, 0, 16, 3, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 3, 0);
                                break;
                            } else {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[25], this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 24, 48, 48);
                                graphics.drawRegion(Unit.sprites[25], 0, 0, 46, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 24, 0);
                                break;
                            }
                        }
                        // Kind 8 draws nothing while action is 1, so the unit is not visible
                        // during that state.
                        case 8: {
                            break;
                        }
                        // Kind 13 uses sprites[31] with extraSheets[9] in the first stage and [10]
                        // in the second, both laid across the body 2 pixels above the cell top.
                        case 13: {
                            if (this.animTick < 4) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 3, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[31], this.col * 24 + this.offsetX - 3, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(extraSheets[9], this.col * 24 + this.offsetX - 3, this.row * 24 + this.offsetY - 2, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 8, this.row * 24 + this.offsetY - 24, 35, 48);
                                // Facing left, the clip narrows to the 35-pixel region, so
                                // extraSheets[9] and [10] must each be at least 35 by 7.
                                graphics.drawRegion(Unit.sprites[31], 0, 0, 35, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 8, this.row * 24 + this.offsetY - 24, 0);
                                graphics.drawRegion(extraSheets[9], 0, 0, 35, 7, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 8, this.row * 24 + this.offsetY - 2, 0);
                                break;
                            } else if (this.animTick < 8) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 3, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[31], this.col * 24 + this.offsetX - 3, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(extraSheets[10], this.col * 24 + this.offsetX - 3, this.row * 24 + this.offsetY - 2, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 8, this.row * 24 + this.offsetY - 24, 35, 48);
                                graphics.drawRegion(Unit.sprites[31], 0, 0, 35, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 8, this.row * 24 + this.offsetY - 24, 0);
                                graphics.drawRegion(extraSheets[10], 0, 0, 35, 7, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 8, this.row * 24 + this.offsetY - 2, 0);
                                break;
                            } else {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 3, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[31], this.col * 24 + this.offsetX - 3, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 8, this.row * 24 + this.offsetY - 24, 35, 48);
                                graphics.drawRegion(Unit.sprites[31], 0, 0, 35, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 8, this.row * 24 + this.offsetY - 24, 0);
                                break;
                            }
                        }
                        // Kind 14 uses sprites[32] with extraSheets[11] in the first stage and
                        // [12] in the second.
                        case 14: {
                            if (this.animTick < 4) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 3, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[32], this.col * 24 + this.offsetX - 3, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(extraSheets[11], this.col * 24 + this.offsetX + 10, this.row * 24 + this.offsetY - 23, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 12, this.row * 24 + this.offsetY - 24, 48, 48);
                                // Mirrored sizes needed: sprites[32] at least 33 by 48,
                                // extraSheets[11] 26 by 44 and extraSheets[12] 23 by 31.
                                graphics.drawRegion(Unit.sprites[32], 0, 0, 33, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, 0);
                                graphics.drawRegion(extraSheets[11], 0, 0, 26, 44, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 12, this.row * 24 + this.offsetY - 23, 0);
                                break;
                            } else if (this.animTick < 8) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 3, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[32], this.col * 24 + this.offsetX - 3, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(extraSheets[12], this.col * 24 + this.offsetX + 11, this.row * 24 + this.offsetY - 10, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 12, this.row * 24 + this.offsetY - 24, 48, 48);
                                graphics.drawRegion(Unit.sprites[32], 0, 0, 33, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, 0);
                                graphics.drawRegion(extraSheets[12], 0, 0, 23, 31, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 10, this.row * 24 + this.offsetY - 10, 0);
                                break;
                            } else {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 3, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[32], this.col * 24 + this.offsetX - 3, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 12, this.row * 24 + this.offsetY - 24, 48, 48);
                                graphics.drawRegion(Unit.sprites[32], 0, 0, 33, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, 0);
                                break;
                            }
                        }
                        // Kind 15 repeats the kind 7 layout with sprites[33], except that its
                        // first-stage effect sits 1 pixel higher.
                        case 15: {
                            if (this.animTick < 4) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[33], this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(extraSheets[13], this.col * 24 + this.offsetX + 13, this.row * 24 + this.offsetY - 3, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 24, 48, 48);
                                // sprites[33] must be at least 46 by 48 for the mirrored region.
                                graphics.drawRegion(Unit.sprites[33], 0, 0, 46, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 24, 0);
                                graphics.drawRegion(extraSheets[13], 0, 0, 33, 5, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 22, this.row * 24 + this.offsetY - 3, 0);
                                break;
                            } else if (this.animTick < 8) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[33], this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(extraSheets[14], this.col * 24 + this.offsetX + 32, this.row * 24 + this.offsetY - 2, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 24, 48, 48);
                                graphics.drawRegion(Unit.sprites[33], 0, 0, 46, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 24, 0);
                                graphics.drawRegion(extraSheets[14], 0, 0, 16, 3, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 2, 0);
                                break;
                            } else {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[33], this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 24, 48, 48);
                                graphics.drawRegion(Unit.sprites[33], 0, 0, 46, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 24, this.row * 24 + this.offsetY - 24, 0);
                                break;
                            }
                        }
                        // sprites[34] holds two 42-pixel poses, so it is at least 84 wide. Stage
                        // one shows the first pose alone, and stages two and three show the second
                        // with an effect.
                        case 16: {
                            if (this.animTick < 4) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 10, this.row * 24 + this.offsetY - 24, 42, 48);
                                    graphics.drawImage(Unit.sprites[34], this.col * 24 + this.offsetX - 10, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 8, this.row * 24 + this.offsetY - 24, 42, 48);
                                graphics.drawRegion(Unit.sprites[34], 0, 0, 42, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 8, this.row * 24 + this.offsetY - 24, 0);
                                break;
                            } else if (this.animTick < 8) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 5, this.row * 24 + this.offsetY - 24, 42, 48);
                                    // Drawing the sheet 47 pixels left under a clip starting 5
                                    // pixels left exposes it from x 42, the second pose.
                                    graphics.drawImage(Unit.sprites[34], this.col * 24 + this.offsetX - 47, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    // Each effect gets a clip of exactly its own size, 33 by 5
                                    // here and 16 by 3 in the last stage, so the body clip does
                                    // not cut it.
                                    graphics.setClip(this.col * 24 + this.offsetX + 5, this.row * 24 + this.offsetY - 4, 33, 5);
                                    graphics.drawImage(extraSheets[13], this.col * 24 + this.offsetX + 5, this.row * 24 + this.offsetY - 4, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 13, this.row * 24 + this.offsetY - 24, 42, 48);
                                // Facing left, the second pose is cut from x 42 and placed 13
                                // pixels left of the cell.
                                graphics.drawRegion(Unit.sprites[34], 42, 0, 42, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 13, this.row * 24 + this.offsetY - 24, 0);
                                graphics.setClip(this.col * 24 + this.offsetX - 14, this.row * 24 + this.offsetY - 4, 33, 5);
                                graphics.drawRegion(extraSheets[13], 0, 0, 33, 5, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 14, this.row * 24 + this.offsetY - 4, 0);
                                break;
                            } else {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 5, this.row * 24 + this.offsetY - 24, 42, 48);
                                    graphics.drawImage(Unit.sprites[34], this.col * 24 + this.offsetX - 47, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    graphics.setClip(this.col * 24 + this.offsetX + 22, this.row * 24 + this.offsetY - 3, 16, 3);
                                    graphics.drawImage(extraSheets[14], this.col * 24 + this.offsetX + 22, this.row * 24 + this.offsetY - 3, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX - 13, this.row * 24 + this.offsetY - 24, 42, 48);
                                graphics.drawRegion(Unit.sprites[34], 42, 0, 42, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 13, this.row * 24 + this.offsetY - 24, 0);
                                graphics.setClip(this.col * 24 + this.offsetX - 14, this.row * 24 + this.offsetY - 3, 16, 3);
                                graphics.drawRegion(extraSheets[14], 0, 0, 16, 3, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 14, this.row * 24 + this.offsetY - 3, 0);
                                break;
                            }
                        }
                        // Kind 17 uses sprites[35] with extraSheets[19] in the first stage and
                        // [20] in the second.
                        case 17: {
                            if (this.animTick < 4) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[35], this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(extraSheets[19], this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 20, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, 48, 48);
                                // Facing left, the clip moves to 1 pixel right of the cell edge.
                                // The mirrored regions need sprites[35] at least 32 by 48,
                                // extraSheets[19] 41 by 29 and extraSheets[20] 30 by 24.
                                graphics.drawRegion(Unit.sprites[35], 0, 0, 32, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, 0);
                                graphics.drawRegion(extraSheets[19], 0, 0, 41, 29, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 8, this.row * 24 + this.offsetY - 20, 0);
                                break;
                            } else if (this.animTick < 8) {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[35], this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(extraSheets[20], this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 20, 0);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, 48, 48);
                                graphics.drawRegion(Unit.sprites[35], 0, 0, 32, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, 0);
                                graphics.drawRegion(extraSheets[20], 0, 0, 30, 24, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX + 3, this.row * 24 + this.offsetY - 20, 0);
                                break;
                            } else {
                                if (!this.facingLeft) {
                                    graphics.setClip(this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 24, 48, 48);
                                    graphics.drawImage(Unit.sprites[35], this.col * 24 + this.offsetX - 9, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                                    break;
                                }
                                graphics.setClip(this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, 48, 48);
                                graphics.drawRegion(Unit.sprites[35], 0, 0, 32, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX + 1, this.row * 24 + this.offsetY - 24, 0);
                                break;
                            }
                        }
                    }
                } else if (this.kind != 2 && this.kind != 11 && this.kind != 5 && this.kind != 6 && this.kind != 16) {
                    // Standing frame for actions 0, 2 and lower. This path does not zero the
                    // offsets, so any offset left from a walk stays visible.
                    graphics.setClip(this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 24, 48);
                    if (!this.facingLeft) {
                        graphics.drawImage(Unit.sprites[this.kind], this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawRegion(Unit.sprites[this.kind], 0, 0, 24, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX, this.row * 24 + this.offsetY - 24, 0);
                    }
                } else {
                    graphics.setClip(this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, 36, 48);
                    if (!this.facingLeft) {
                        graphics.drawImage(Unit.sprites[this.kind], this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawRegion(Unit.sprites[this.kind], 0, 0, 36, 48, Sprite.TRANS_MIRROR, this.col * 24 + this.offsetX - 6, this.row * 24 + this.offsetY - 24, 0);
                    }
                }
            }
        }
    }

    /**
     * Draws the number above a unit in action 6 or 8 once animTick has reached 12. The first 11
     * ticks belong to draw, which owns the counter. This method only reads animTick and never
     * changes it, and it draws into whatever clip the last call left.
     */
    public final void drawEffects(final Graphics graphics) {
        if (this.action == 6) {
            if (this.animTick >= 12) {
                // screenState 9 shows the board's selectedUnit damage and 7 its targetUnit damage.
                // Any other state shows nothing.
                if (MainCanvas.screenState == 9) {
                    // Only values whose digitCount is 2 or 3 are drawn. x is 19 or 22 pixels into
                    // the cell, and y is 11 pixels above the 48-pixel sprite's top edge.
                    if (Painter.digitCount(Unit.board.selectedUnit.damage) == 2) {
                        Painter.drawNumber(Unit.board.selectedUnit.damage, this.col * 24 + this.offsetX + 19, this.row * 24 + this.offsetY - 24 - 11, 0, GameData.unitImages[13], graphics);
                    } else if (Painter.digitCount(Unit.board.selectedUnit.damage) == 3) {
                        Painter.drawNumber(Unit.board.selectedUnit.damage, this.col * 24 + this.offsetX + 22, this.row * 24 + this.offsetY - 24 - 11, 0, GameData.unitImages[13], graphics);
                    }
                } else if (MainCanvas.screenState == 7) {
                    if (Painter.digitCount(Unit.board.targetUnit.damage) == 2) {
                        Painter.drawNumber(Unit.board.targetUnit.damage, this.col * 24 + this.offsetX + 19, this.row * 24 + this.offsetY - 24 - 11, 0, GameData.unitImages[13], graphics);
                    } else if (Painter.digitCount(Unit.board.targetUnit.damage) == 3) {
                        Painter.drawNumber(Unit.board.targetUnit.damage, this.col * 24 + this.offsetX + 22, this.row * 24 + this.offsetY - 24 - 11, 0, GameData.unitImages[13], graphics);
                    }
                }
            }
        } else if (this.action == 8 && this.animTick >= 12) {
            // Action 8 always reads selectedUnit, whatever the screenState, and uses
            // drawNumberLowerHalf at the same positions.
            if (Painter.digitCount(Unit.board.selectedUnit.damage) == 2) {
                Painter.drawNumberLowerHalf(Unit.board.selectedUnit.damage, this.col * 24 + this.offsetX + 19, this.row * 24 + this.offsetY - 24 - 11, 0, GameData.unitImages[13], graphics);
            } else if (Painter.digitCount(Unit.board.selectedUnit.damage) == 3) {
                Painter.drawNumberLowerHalf(Unit.board.selectedUnit.damage, this.col * 24 + this.offsetX + 22, this.row * 24 + this.offsetY - 24 - 11, 0, GameData.unitImages[13], graphics);
            }
            // A damage of 0 gets its own call, placed at x + 16.
            if (Unit.board.selectedUnit.damage == 0) {
                Painter.drawNumberLowerHalf(Unit.board.selectedUnit.damage, this.col * 24 + this.offsetX + 16, this.row * 24 + this.offsetY - 24 - 11, 0, GameData.unitImages[13], graphics);
            }
        }
    }

    /**
     * With special true, enables the special entry if some board unit of kind below 8 passes
     * canAttack. With special false, enables the support entry if some unit within canReachCell is
     * of kind below 8, or of kind above 8 when skill is 1. Kind 8 never qualifies. The loop stops
     * at the first match, so one call raises menuCount by at most one, but every further call can
     * raise it again.
     */
    public final void triggerAttack(final boolean special) {
        // Units are tested in the Vector order of board.minions, and the first match ends the
        // search.
        final Enumeration elements = Unit.board.minions.elements();
        while (elements.hasMoreElements()) {
            final Unit unit = (Unit) elements.nextElement();
            // With special true, a unit of kind 8 or above skips this test and also fails the next
            // one, because that one needs special false.
            if (special && unit.kind < 8) {
                if (this.canAttack(unit)) {
                    // The shared count is incremented, not set. Nothing in this method lowers it
                    // or clears the enabled flags.
                    ++MainCanvas.instance.menuCount;
                    MainCanvas.instance.specialEnabled = true;
                    break;
                }
                continue;
            } else if (!special && ((this.skill != 1 && unit.kind < 8) || (this.skill == 1 && unit.kind > 8)) && this.canReachCell(unit.col, unit.row)) {
                // Range comes from canReachCell, so it depends on skill. A skill with no pattern
                // there, such as 0, never matches.
                ++MainCanvas.instance.menuCount;
                MainCanvas.instance.supportEnabled = true;
                break;
            }
        }
    }

    /**
     * Equals 30000 minus 100 times the Manhattan distance. An adjacent target scores 29900 and a
     * target two cells away 29800, so nearer targets win.
     */
    private int attackScore(final Unit unit) {
        return 10000 + 100 * (100 - Math.abs(this.col - unit.col)) + 100 * (100 - Math.abs(this.row - unit.row));
    }

    /**
     * Returns {col, row, score} for the attackable unit of kind above 8 with the highest score, or
     * {0, 0, -5000} when there is none. A tie keeps the earlier unit in the Vector, since only a
     * strictly higher score replaces the best. A caller of kind above 8 always gets none, because
     * canAttack needs opposite sides.
     */
    public final int[] findBestTarget(final Vector units) {
        final int[] best = {0, 0, -5000};
        final Enumeration elements = units.elements();
        while (elements.hasMoreElements()) {
            final Unit candidate = (Unit) elements.nextElement();
            // Only kinds above 8 are considered, and canAttack then requires this unit to be of
            // kind below 8 and the target within its moveType range.
            if (candidate.kind > 8 && this.canAttack(candidate)) {
                // Writes a line to standard output for every qualifying candidate.
                System.out.println("shit");
                // The score is kept in scratch[2], so scratch must already be an array of at least
                // three ints. Whichever array it points to has its third value replaced.
                this.scratch[2] = this.attackScore(candidate);
                if (this.scratch[2] > best[2]) {
                    best[0] = candidate.col;
                    best[1] = candidate.row;
                    best[2] = this.scratch[2];
                }
            }
        }
        return best;
    }

    /**
     * Starts a walk along cells, whose rows begin with {col, row}. Only the outer array is copied;
     * the rows stay shared with the caller and must not change during the walk.
     */
    public final void setPath(final int[][] cells) {
        this.done = false;
        // The new rows of three are replaced at once by the caller's rows through arraycopy, so
        // each path row keeps the caller's length.
        this.path = new int[cells.length][3];
        System.arraycopy(cells, 0, this.path, 0, cells.length);
        this.offsetY = 0;
        this.offsetX = 0;
        // Row 0 is taken as the current cell, so movement begins toward cells[1]. A one-row path
        // reaches its end on the next draw call.
        this.pathIndex = 1;
        // From here draw moves the unit one step per call until pathIndex reaches the end.
        this.action = 4;
    }

    /**
     * Fills reachableCells with every cell within movePoints steps that avoids blocked tiles and
     * cells held by the other side. Each cell is tagged with the largest budget left on arrival.
     */
    public final void computeReachable() {
        // Cleared first because floodFill merges into existing entries. Cells left over from an
        // earlier call with higher budgets would otherwise stop the new search early.
        Unit.reachableCells.removeAllElements();
        // The unit's own cell cost is added because floodFill charges each cell when leaving it.
        // Example: movePoints 4 on open ground gives a budget of 4 + 1 = 5. The start is stored
        // with 5, and cells 1 to 4 steps away are stored with 4 down to 1. A fifth step arrives
        // with 0 and fails the 0 - 1 check. So movePoints is the number of steps, and with
        // movePoints 0 only the unit's own cell is recorded.
        this.floodFill(this.col, this.row, this.movePoints + this.moveCost(this.col, this.row));
    }

    // Records each reachable cell with the movement points left on arrival
    private void floodFill(final int col, final int row, final int budget) {
        // The cell must be affordable. Arriving with budget 1 on an open cell passes, since 1 - 1
        // = 0, while a cost of 1000 fails for any budget this class builds.
        if (budget - this.moveCost(col, row) < 0) {
            return;
        }
        // A cell already stored with the same or a larger budget has been explored at least as
        // well, so this branch stops. A smaller stored budget is removed and the cell is explored
        // again. The list therefore keeps one entry per cell, holding the best budget found along
        // any route.
        for (int i = 0; i < Unit.reachableCells.size(); ++i) {
            this.scratch = (int[]) Unit.reachableCells.elementAt(i);
            if (this.scratch[0] == col && this.scratch[1] == row) {
                if (this.scratch[2] >= budget) {
                    return;
                }
                // After the removal the loop still advances i and skips the element that slid into
                // place. That element cannot be the same cell, because each cell has one entry.
                Unit.reachableCells.removeElementAt(i);
            }
        }
        (this.scratch = new int[3])[0] = col;
        this.scratch[1] = row;
        // The stored budget is the one on arrival, before this cell's cost is paid.
        this.scratch[2] = budget;
        Unit.reachableCells.addElement(this.scratch);
        // Depth-first in the order up, down, left, right, offering each neighbour the budget minus
        // this cell's cost. Neighbours are checked against 0 and mapWidth or mapHeight. The
        // recursion ends because every step that continues pays at least 1.
        if (row - 1 >= 0) {
            this.floodFill(col, row - 1, budget - this.moveCost(col, row));
        }
        if (row + 1 < Unit.board.mapHeight) {
            this.floodFill(col, row + 1, budget - this.moveCost(col, row));
        }
        if (col - 1 >= 0) {
            this.floodFill(col - 1, row, budget - this.moveCost(col, row));
        }
        if (col + 1 < Unit.board.mapWidth) {
            this.floodFill(col + 1, row, budget - this.moveCost(col, row));
        }
    }

    /**
     * Cost 1 for an open tile, including one held by a unit of the same side, and 1000 for a
     * blocked tile or one held by the other side. Here the sides split at 9. 1000 exceeds any
     * budget computeReachable can build, so such cells are never entered or crossed.
     */
    public final int moveCost(final int col, final int row) {
        if (Unit.board.tileBlockFlag(col, row) == 1) {
            return 1000;
        }
        // Leaves the shared occupant field set to the result of this lookup.
        Unit.occupant = Unit.board.findUnitAt(col, row);
        if (Unit.occupant != null && ((Unit.occupant.kind < 9 && this.kind > 8) || (Unit.occupant.kind > 8 && this.kind < 9))) {
            return 1000;
        }
        return 1;
    }

    /**
     * Same rule as moveCost, applied to a given kind instead of this unit's.
     */
    public static int tileCostFor(final int col, final int row, final int kind) {
        if (Unit.board.tileBlockFlag(col, row) == 1) {
            return 1000;
        }
        Unit.occupant = Unit.board.findUnitAt(col, row);
        if (Unit.occupant != null && ((Unit.occupant.kind < 9 && kind > 8) || (Unit.occupant.kind > 8 && kind < 9))) {
            return 1000;
        }
        return 1;
    }

    /**
     * True only for cost 1: a tile not blocked and not held by a unit of the other side from kind.
     */
    public static boolean canMoveTo(final int col, final int row, final int kind) {
        return tileCostFor(col, row, kind) != 1000;
    }

    /**
     * The first test lets only a kind below 8 attack one above 8, or the reverse. Distance 0 is
     * never accepted. moveType 1 and 3 reach the 8 surrounding cells. moveType 2 reaches the 4
     * adjacent cells plus a cell 2 away in a straight line when the tile between has flag 0.
     * moveType 4 reaches Manhattan distance 1 to 4, and any other moveType reaches nothing.
     */
    public final boolean canAttack(final Unit unit) {
        if ((this.kind <= 8 || unit.kind >= 8) && (this.kind >= 8 || unit.kind <= 8)) {
            return false;
        }
        if (this.moveType == 1) {
            return Math.abs(this.col - unit.col) + Math.abs(this.row - unit.row) == 1 || (Math.abs(this.col - unit.col) == 1 && Math.abs(this.row - unit.row) == 1);
        }
        if (this.moveType == 2) {
            // Attacker at (5,5) and target at (3,5): the column difference is 2 and the row
            // difference 0, so tileBlockFlag(4,5) must be 0. A diagonal target at (4,4) is refused
            // for this moveType.
            return Math.abs(this.col - unit.col) + Math.abs(this.row - unit.row) == 1 || (this.col - unit.col == 2 && this.row - unit.row == 0 && Unit.board.tileBlockFlag(this.col - 1, this.row) == 0) || (this.col - unit.col == -2 && this.row - unit.row == 0 && Unit.board.tileBlockFlag(this.col + 1, this.row) == 0) || (this.row - unit.row == -2 && this.col - unit.col == 0 && Unit.board.tileBlockFlag(this.col, this.row + 1) == 0) || (this.row - unit.row == 2 && this.col - unit.col == 0 && Unit.board.tileBlockFlag(this.col, this.row - 1) == 0);
        }
        if (this.moveType == 3) {
            return Math.abs(this.col - unit.col) + Math.abs(this.row - unit.row) == 1 || (Math.abs(this.col - unit.col) == 1 && Math.abs(this.row - unit.row) == 1);
        }
        // moveType 4 has no check on the tiles in between. A target 2 columns and 2 rows away,
        // distance 4, is accepted.
        return this.moveType == 4 && Math.abs(this.col - unit.col) + Math.abs(this.row - unit.row) >= 1 && Math.abs(this.col - unit.col) + Math.abs(this.row - unit.row) <= 4;
    }

    /**
     * Same patterns as canAttack but for a bare cell: there is no side check, and a blocked target
     * tile is refused first.
     */
    public final boolean canAttackCell(final int col, final int row) {
        if (Unit.board.tileBlockFlag(col, row) == 1) {
            return false;
        }
        if (this.moveType == 1) {
            return Math.abs(this.col - col) + Math.abs(this.row - row) == 1 || (Math.abs(this.col - col) == 1 && Math.abs(this.row - row) == 1);
        }
        if (this.moveType == 2) {
            return Math.abs(this.col - col) + Math.abs(this.row - row) == 1 || (this.col - col == 2 && this.row - row == 0 && Unit.board.tileBlockFlag(this.col - 1, this.row) == 0) || (this.col - col == -2 && this.row - row == 0 && Unit.board.tileBlockFlag(this.col + 1, this.row) == 0) || (this.row - row == -2 && this.col - col == 0 && Unit.board.tileBlockFlag(this.col, this.row + 1) == 0) || (this.row - row == 2 && this.col - col == 0 && Unit.board.tileBlockFlag(this.col, this.row - 1) == 0);
        }
        if (this.moveType == 3) {
            return Math.abs(this.col - col) + Math.abs(this.row - row) == 1 || (Math.abs(this.col - col) == 1 && Math.abs(this.row - row) == 1);
        }
        return this.moveType == 4 && Math.abs(this.col - col) + Math.abs(this.row - row) >= 1 && Math.abs(this.col - col) + Math.abs(this.row - row) <= 4;
    }

    /**
     * After refusing blocked tiles, skill chooses the range. 1, 6 and 8 accept Manhattan distance
     * up to 4, 2 and 5 the 8 surrounding cells, 3 up to 2, 4 from 2 to 5, and 7 up to 5. Only
     * skills 2, 4 and 5 exclude the unit's own cell, and any other skill accepts nothing.
     */
    public final boolean canReachCell(final int col, final int row) {
        if (Unit.board.tileBlockFlag(col, row) == 1) {
            return false;
        }
        if (this.skill == 1) {
            return Math.abs(this.col - col) + Math.abs(this.row - row) <= 4;
        }
        if (this.skill == 2) {
            return Math.abs(this.col - col) + Math.abs(this.row - row) == 1 || (Math.abs(this.col - col) == 1 && Math.abs(this.row - row) == 1);
        }
        if (this.skill == 3) {
            return Math.abs(this.col - col) + Math.abs(this.row - row) <= 2;
        }
        if (this.skill == 4) {
            // A cell at distance 1 fails. The diagonal (1,1), at distance 2, passes, as does
            // anything up to 5.
            return Math.abs(this.col - col) + Math.abs(this.row - row) > 1 && Math.abs(this.col - col) + Math.abs(this.row - row) <= 5;
        }
        if (this.skill == 5) {
            return Math.abs(this.col - col) + Math.abs(this.row - row) == 1 || (Math.abs(this.col - col) == 1 && Math.abs(this.row - row) == 1);
        }
        if (this.skill == 6) {
            return Math.abs(this.col - col) + Math.abs(this.row - row) <= 4;
        }
        if (this.skill == 7) {
            return Math.abs(this.col - col) + Math.abs(this.row - row) <= 5;
        }
        return this.skill == 8 && Math.abs(this.col - col) + Math.abs(this.row - row) <= 4;
    }

    /**
     * Lists the cells that canReachCell accepts, as {col, row, 0}, in the shared candidateCells;
     * the next call on any unit empties that list. The scan covers offsets -5 through +5 on each
     * axis and can pass negative coordinates to the board.
     */
    public final Vector getMoveCells() {
        Unit.candidateCells.removeAllElements();
        // The 11 by 11 box is wide enough for the largest reach of 5 on any axis.
        for (int i = this.col - 5; i <= this.col + 5; ++i) {
            for (int j = this.row - 5; j <= this.row + 5; ++j) {
                if (this.canReachCell(i, j)) {
                    (this.scratch = new int[3])[0] = i;
                    this.scratch[1] = j;
                    Unit.candidateCells.addElement(this.scratch);
                }
            }
        }
        return Unit.candidateCells;
    }

    /**
     * Fills the shared candidateCells with {col, row, 0} cells that canAttackCell accepts,
     * replacing its previous contents. Coordinates off the map can be passed to the board, as in
     * getMoveCells.
     */
    public final Vector getAttackCells() {
        Unit.candidateCells.removeAllElements();
        // Every moveType except 2 scans offsets -5 to +4. That covers the largest reach, 4, in
        // every direction.
        if (this.moveType != 2) {
            for (int i = this.col - 5; i < this.col + 5; ++i) {
                for (int j = this.row - 5; j < this.row + 5; ++j) {
                    if (this.canAttackCell(i, j)) {
                        (this.scratch = new int[3])[0] = i;
                        this.scratch[1] = j;
                        Unit.candidateCells.addElement(this.scratch);
                    }
                }
            }
        } else {
            // moveType 2 walks outward along each axis for up to 2 cells and stops at the first
            // refused cell, so a blocked adjacent tile also hides the one behind it. At (5,5),
            // (4,5) is tested and then (3,5); if (4,5) is blocked, neither is listed.
            for (int col = this.col - 1; col > this.col - 3 && this.canAttackCell(col, this.row); --col) {
                (this.scratch = new int[3])[0] = col;
                this.scratch[1] = this.row;
                Unit.candidateCells.addElement(this.scratch);
            }
            // The order is left, right, up, then down, from nearest to farthest within each
            // direction.
            for (int col = this.col + 1; col < this.col + 3 && this.canAttackCell(col, this.row); ++col) {
                (this.scratch = new int[3])[0] = col;
                this.scratch[1] = this.row;
                Unit.candidateCells.addElement(this.scratch);
            }
            for (int row = this.row - 1; row > this.row - 3 && this.canAttackCell(this.col, row); --row) {
                (this.scratch = new int[3])[0] = this.col;
                this.scratch[1] = row;
                Unit.candidateCells.addElement(this.scratch);
            }
            for (int row = this.row + 1; row < this.row + 3 && this.canAttackCell(this.col, row); ++row) {
                (this.scratch = new int[3])[0] = this.col;
                this.scratch[1] = row;
                Unit.candidateCells.addElement(this.scratch);
            }
        }
        return Unit.candidateCells;
    }

    /**
     * Returns the last entry of reachableCells with no unit on it, copying all three values, so
     * cell[2] is that entry's budget. {-1, 0, 0} means the list is empty or every cell in it is
     * occupied. Call computeReachable first.
     */
    public static int[] findFreeCell() {
        final int[] cell = {-1, 0, 0};
        final Enumeration elements = Unit.reachableCells.elements();
        while (elements.hasMoreElements()) {
            final int[] entry = (int[]) elements.nextElement();
            // Occupancy is checked now, through findUnitAt, not when the list was built.
            if (Unit.board.findUnitAt(entry[0], entry[1]) == null) {
                System.arraycopy(entry, 0, cell, 0, 3);
            }
        }
        return cell;
    }

    // heal selects healing instead of an attack
    public final void applyAttack(final Unit unit, final boolean heal, final int menuEntry) {
        // In the attack branch, damage = attackPower × multiplier / 100 × hitBonus / 10 × (100 +
        // variance) / 100, computed as one product divided once by 100000.
        if (!heal) {
            // Only the two facings are compared; positions play no part in the bonus.
            if (this.facingLeft == unit.facingLeft) {
                Unit.hitBonus = 13;
            } else {
                Unit.hitBonus = 10;
            }
            // nextInt() can be negative, so % 21 yields -20 to 20 and scales damage from 80% to
            // 120%.
            Unit.variance = Unit.random.nextInt() % 21;
            // Damage is single when menuEntry is 0 with specialEnabled set, or when
            // BattleMap.playerTurn is false. Every other case doubles it.
            if ((menuEntry == 0 && MainCanvas.instance.specialEnabled) || !BattleMap.playerTurn) {
                // attackPower 100, multiplier 140, hitBonus 13, variance 0: 100 × 140 × 13 × 100 =
                // 18,200,000, divided by 100000 gives 182.
                this.damage = this.attackPower * this.typeMultiplier[this.moveType - 1][unit.moveType - 1] * Unit.hitBonus * (100 + Unit.variance) / 100000;
            } else {
                // The single amount is truncated first and then doubled, so a doubled hit is
                // always even: 182 becomes 364.
                this.damage = 2 * (this.attackPower * this.typeMultiplier[this.moveType - 1][unit.moveType - 1] * Unit.hitBonus * (100 + Unit.variance) / 100000);
            }
            // Health is not clamped here and can go below 0.
            unit.health -= this.damage;
            // Reaching 0 or less restarts animTick so the dying sequence in draw counts from tick
            // 1.
            if (unit.health <= 0) {
                unit.animTick = 0;
                unit.action = 7;
            }
            // Writes the dealt amount to standard output.
            System.out.println(new StringBuffer().append("real ap:").append(this.damage).toString());
        } else {
            // The heal grows with rank. At level 0, rank 3 gives 285 + 80 = 365. At any other
            // level, rank 3 gives 220 + 70 = 290, and rank 0 gives 185.
            if (this.level == 0) {
                this.damage = 285 + (this.rank - 1) * 40;
            } else {
                this.damage = 220 + (this.rank - 1) * 35;
            }
            // -10 to 10, so the heal varies from 90% to 110%: 365 with variance 5 becomes 365 ×
            // 105 / 100 = 383.
            Unit.variance = Unit.random.nextInt() % 11;
            this.damage = this.damage * (100 + Unit.variance) / 100;
            // Capping at the missing health makes damage the amount actually restored. At full
            // health it becomes 0, and when health is above maxHealth it turns negative and lowers
            // health to maxHealth.
            if (this.damage > unit.maxHealth - unit.health) {
                this.damage = unit.maxHealth - unit.health;
            }
            unit.health += this.damage;
            if (unit.health > unit.maxHealth) {
                unit.health = unit.maxHealth;
            }
        }
    }
}
