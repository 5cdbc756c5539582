/*
 * Loads a battle map from a data stream, draws it each frame, and runs unit selection, path
 * drawing and the enemy turn. loadMap decodes three tile layers and builds the placed-unit list,
 * applyStage gives those units a phase and level for the stage, and spawnMinions copies the units
 * of one phase into the minions list that everything else works on. render clamps and scrolls the
 * camera, draws ground, highlights, depth-sorted minions, the overlay layer and the cursor, and
 * then advances the enemy turn by one step per frame while playerTurn is false. Player moves go
 * through selectUnit, extendMovePath and confirmMoveTo, and enemy moves through findPath and
 * moveUnit.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle map: tile layers, units on the field, camera, movement paths and enemy turns.
 */
public final class BattleMap {

   /**
    * Map size in cells, read with readInt and cast to byte, so only the low 8 bits are kept and
    * values above 127 become negative.
    */
   public byte mapWidth;
   public byte mapHeight;

   /**
    * Set to 24 by loadMap; several draw calls below use the literal 24, so these sizes and that
    * literal must stay equal.
    */
   public static byte tileWidth;
   public static byte tileHeight;
   /**
    * Cut from sheetImages[0] by splitTileSheet; ground layer ids index into it.
    */
   public static Image[] tileImages;
   /**
    * Entry 0 must hold the tile sheet before loadMap, which splits it and then sets the slot to
    * null; entry 1 is the overlay strip that render clips one 24-pixel cell out of.
    */
   public static Image[] sheetImages;

   public byte layerCount;  // ground, overlay and unit placement layers
   public byte[] layerKinds;
   public byte[][][] layers; // tile ids per layer, indexed [layer][row][col]

   /**
    * Units on the field; findUnitAt, drawing, win checks and the enemy turn all iterate this list,
    * and the enemy turn acts in list order.
    */
   public Vector minions; // units taking part in the battle
   /**
    * Filled in row-major scan order by loadMap; applyStage relies on that order to match its
    * per-stage tables.
    */
   public Vector units; // units placed by the map data
   public Unit selectedUnit;  // Currently selected unit
   public Unit targetUnit = null;
   /**
    * One {col, row} row per reachable cell of the selected unit; null hides the walk highlight.
    */
   public int[][] moveRange;       //  Movement-range array
   /**
    * Rows of {col, row, code}, where code is a direction 0 to 3, or that direction times ten plus
    * a corner code once the path turns or continues past the cell.
    */
   public int[][] movePath;          //  movement-path array
   public int pathLength;  //  Movement-path length
   /**
    * Points left while the player extends the path; each added cell subtracts that unit's moveCost
    * for the cell.
    */
   public int moveBudget;          //  Current movement budget (movePoints remaining)
   /**
    * Indexed [stage][placement index]; each row must hold at least as many entries as the stage's
    * map places units.
    */
   public int[][] unitPhasesByStage;
   public int[][] unitLevelsByStage;

   public int tileId; // Tile ID
   public int renderRow; // Row being drawn (loop variable)
   public int renderCol; // Column being drawn (loop variable)

   public int cameraX; // Camera x coordinate (upper-left corner)
   public int cameraY; // Camera y coordinate (upper-left corner)
   public int viewCol; // Column in the upper-left of the viewport
   public int viewRow; // Row in the upper-left of the viewport
   public int scrollTargetCol; // Target column for scrolling
   public int scrollTargetRow; // Target row for scrolling
   public int scrollDirX; //  Scroll direction (-1=left 1=right)
   public int scrollDirY; // Scroll direction (-1=up 1=down)
   /**
    * Values 0 to 4 run the single preparation step; value 5 + i means minion i is acting.
    */
   public int turnStep; // Current step of turn processing
   public static boolean playerTurn; // false while the enemy turn is being run
   public boolean cameraMoving; //  set while the camera is still moving to the acting unit
   public boolean skipTurn; //  Skip-turn flag
   public boolean cursorActive; // cleared when the cursor is confirmed on the map

   // ---- Cached objects/iterators ----
   public Enumeration unitIter;
   /**
    * Reused by every findUnitAt call, so foundUnit is only meaningful until the next lookup.
    */
   public Enumeration searchIter;
   public Enumeration findIter;
   public Unit foundUnit;
   public Unit candidate;
   public Unit nextUnit;
   public Unit currentUnit;
   /**
    * Shared working lists for findPath; they are cleared at the start of each search and again by
    * buildPath.
    */
   public Vector openList = new Vector();
   public Vector closedList = new Vector();
   public Vector neighborList = new Vector();
   public static int focusX; //  Unit to act first in the enemy turn, X
   public static int focusY; //  Unit to act first in the enemy turn, Y
   //  Depth sorting
   public int sortCount;
   /**
    * One packed key per minion per frame, so at most 100 minions fit.
    */
   public int sortKeys[] = new int[100];
   public Unit sortUnit;

   /**
    * Fills the per-stage tables read by applyStage; an array created only with a length is
    * zero-filled, which puts every unit of that stage in phase 0.
    */
   public BattleMap() {
      // phase value of each placed unit, per stage
      unitPhasesByStage = new int[22][];
      unitPhasesByStage[0] = new int[9];
      unitPhasesByStage[1] = new int[7];
      unitPhasesByStage[2] = new int[15];
      unitPhasesByStage[3] = new int[12];
      unitPhasesByStage[4] = new int[13];
      unitPhasesByStage[5] = new int[18];
      unitPhasesByStage[6] = new int[14];
      unitPhasesByStage[7] = new int[14];
      unitPhasesByStage[8] = new int[14];
      unitPhasesByStage[9] = new int[11];
      unitPhasesByStage[10] = new int[15];
      unitPhasesByStage[11] = new int[17];
      unitPhasesByStage[12] = new int[18];
      unitPhasesByStage[13] = new int[16];
      unitPhasesByStage[14] = new int[16];
      unitPhasesByStage[15] = new int[16];
      // 26 entries, matching the 26 level entries of stage 16; the five units marked 3 appear only
      // when spawnMinions is called with phase 3.
      unitPhasesByStage[16] = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 0, 0, 3, 0, 3, 3};
      unitPhasesByStage[17] = new int[17];
      unitPhasesByStage[18] = new int[19];
      unitPhasesByStage[19] = new int[21];
      unitPhasesByStage[20] = new int[19];
      unitPhasesByStage[21] = new int[22];

      // level id of each placed unit, per stage
      unitLevelsByStage = new int[22][];
      // Copied into Unit.level by placement index; centerOnUnit finds units by these values and
      // levelUp uses them to index stageData.
      unitLevelsByStage[0] = new int[]{23, -2, -2, 22, 2, 0, 1, 21, -1};
      unitLevelsByStage[1] = new int[]{24, -4, -4, -1, 1, -1, -1};
      unitLevelsByStage[2] = new int[]{-4, -1, -4, 1, 0, 2, -1, 26, -2, 27, 28, -4, 25, -1, -2};
      unitLevelsByStage[3] = new int[]{-4, -4, -2, -1, -2, -2, -1, -2, 1, 2, -3, -3};
      unitLevelsByStage[4] = new int[]{4, 5, -3, -1, 29, -2, -2, -1, -1, -3, 0, -3, 3};
      unitLevelsByStage[5] = new int[]{5, -3, -2, 31, 7, -2, -3, -1, 32, -2, -3, 6, 1, 0, 4, -1, -1, -2};
      unitLevelsByStage[6] = new int[]{30, 33, -3, -3, -2, -2, -1, 34, -1, -4, 2, 6, -2, -4};
      unitLevelsByStage[7] = new int[]{0, -4, -4, 1, 6, -4, -3, -3, 35, -2, 36, -2, -2, -4};
      unitLevelsByStage[8] = new int[]{-2, -2, -2, -3, 27, -3, -1, 2, 5, -3, -4, 6, -4, 37};
      unitLevelsByStage[9] = new int[]{5, 6, 2, -2, -1, -4, -2, 0, -1, -1, 1};
      unitLevelsByStage[10] = new int[]{-1, 39, -4, -3, 8, 1, -3, -3, -3, -4, -2, -1, 38, -2, -1};
      unitLevelsByStage[11] = new int[]{-4, -1, 1, -1, -2, 41, -3, 8, -1, 42, 40, -2, -4, -3, -1, 0, 2};
      unitLevelsByStage[12] = new int[]{2, -1, -1, 1, 8, 6, -2, -3, -2, -1, -3, -1, -2, -4, -4, -4, 44, -2};
      unitLevelsByStage[13] = new int[]{6, 8, -1, -4, -2, 43, -1, 5, 0, -3, -1, -1, -2, -1, -2, -3};
      unitLevelsByStage[14] = new int[]{-1, -3, -1, -1, -3, -1, -4, 34, 6, -1, -4, -3, -3, -1, -4, -1};
      unitLevelsByStage[15] = new int[]{-3, -3, -3, -2, -2, -2, -2, 2, -3, -3, -3, 32, -3, -2, -2, -3};
      unitLevelsByStage[16] = new int[]{9, -3, -2, 0, -1, -3, -4, 8, -1, 45, 31, -3, -3, -2, 32, -4, -4, -4, -1, -1, -4, -4, 1, -4, -1, -1};
      unitLevelsByStage[17] = new int[]{-2, 47, -4, -2, -1, -2, 48, -3, -1, 6, -1, -1, -3, 46, 5, -1, -1};
      unitLevelsByStage[18] = new int[]{-4, -1, -2, 0, 6, 1, 5, -1, -2, 2, -2, -2, -2, -1, -1, -3, -3, -3, 49};
      unitLevelsByStage[19] = new int[]{-1, -2, 9, 0, 5, -2, -2, -4, -2, -2, -4, -2, -1, -2, -3, 32, -1, -3, -4, 31, -4};
      unitLevelsByStage[20] = new int[]{-3, -3, -4, -4, -4, -3, 6, 50, -3, -1, -3, -4, 51, -3, 2, -1, -3, -4, -4};
      unitLevelsByStage[21] = new int[]{-1, -4, -2, -3, -3, -2, -4, 30, -3, -1, 1, 52, -3, 45, -3, -2, 8, -2, -1, -1, -3, -4};
   }

   //  === Load map ===
   //  Reads the map size and the three tile layers, and collects the units placed on the map.
   public final void loadMap(DataInputStream mapData, int stageIdx) throws Exception {
      // Must be set before splitTileSheet runs, since it divides the sheet by these sizes.
      tileWidth = 24; // Tile width
      tileHeight = 24; // Tile height
      // The stream holds width, then height, then one int per cell in row-major order.
      mapWidth = (byte) mapData.readInt();
      mapHeight = (byte) mapData.readInt();
      System.out.println("mapRow:" + mapWidth);
      System.out.println("mapCol:" + mapHeight);
      layerCount = 3;
      // The first index after the layer runs over mapHeight and the second over mapWidth, so a cell
      // is layers[layer][row][col] with row < mapHeight and col < mapWidth; units are created with
      // col=j and row=i to match.
      layers = new byte[layerCount][mapHeight][mapWidth];
      layerKinds = new byte[layerCount];
      layerKinds[0] = 1;
      layerKinds[1] = 9;
      layerKinds[2] = 14;
      units = new Vector();
      minions = new Vector();
      Vector village = new Vector();
      for (int i = 0; i < mapHeight; ++i) {
         for (int j = 0; j < mapWidth; ++j) {
            // Each int packs three layer ids as decimal digit pairs, each stored minus one so that
            // 00 means empty (-1); for example 30512 gives ground 11, overlay 4 and unit layer 2.
            int tileVal = mapData.readInt();
            layers[0][i][j] = (byte) (tileVal % 100 - 1);
            layers[1][i][j] = (byte) (tileVal / 100 % 100 - 1);
            layers[2][i][j] = (byte) (tileVal / 10000 - 1);
         }
      }

      // No focus unit by default; runAiStep only reorders minions when both values differ from -1.
      focusX = -1;
      focusY = -1;
      for (int i = 0; i < mapHeight; ++i) {
         for (int j = 0; j < mapWidth; ++j) {
            // Overlay ids outside -1..8 are cleared, so render only reads strip offsets 0 to 8.
            if (layers[1][i][j] > 8 || layers[1][i][j] < -1) {
               layers[1][i][j] = -1;
            }

            // Unit-layer ids 0 to 7 and 9 to 17 create a placed unit; id 8 stays in the layer
            // without a unit, and anything outside -1..17 is cleared.
            if (layers[2][i][j] <= 17 && layers[2][i][j] >= -1) {
               if (layers[2][i][j] != -1) {
                  System.out.println("加入部队x = " + j + " y = " + i);
                  if (layers[2][i][j] < 8) {
                     // The unit starts with action 5 and level -5; applyStage later replaces the
                     // phase and level.
                     units.addElement(new Unit(layers[2][i][j], 5, 0, j, i, -5));
                  } else if (layers[2][i][j] != 8 && layers[2][i][j] <= 17) {
                     units.addElement(new Unit(layers[2][i][j], 5, 0, j, i, -5));
                  }
               }
            } else {
               layers[2][i][j] = -1;
            }
         }
      }

      // Cuts the sheet after the tile sizes are set, then drops the sheet reference.
      splitTileSheet(sheetImages[0]);
      sheetImages[0] = null;
      cameraY = 0;
      cameraX = 0;
      // Starts on the player's side with the camera idle at the map's top-left corner.
      playerTurn = true;
      cameraMoving = false;
   }

   /**
    * Splits the sheet row by row into 24x24 images; a 120x72 sheet gives 5 columns, 3 rows and 15
    * tiles, and id 7 is row 1, column 2. A null sheet leaves tileImages unchanged.
    */
   private static void splitTileSheet(Image tileSheet) {
      if (tileSheet == null) {
         return;
      }
      int rows = tileSheet.getHeight() / tileHeight;
      byte cols = (byte) (tileSheet.getWidth() / tileWidth);
      tileImages = new Image[rows * cols];

      for (int i = 0; i < rows; ++i) {
         for (int j = 0; j < cols; ++j) {
            tileImages[i * cols + j] = Image.createImage(tileWidth, tileHeight);
            tileImages[i * cols + j].getGraphics().drawImage(tileSheet, -tileWidth * j, -tileHeight * i, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   // === Assign unit phases & levels for current stage ===
   public final void applyStage(int stageIdx) {
      // Both passes walk units in placement order, so entry j of each stage row belongs to the
      // j-th placed unit.
      int j;
      unitIter = units.elements();
      for (j = 0; unitIter.hasMoreElements(); ++j) {
         ((Unit) unitIter.nextElement()).phase = unitPhasesByStage[stageIdx][j];
      }

      j = 0;
      unitIter = units.elements();
      while (unitIter.hasMoreElements()) {
         ((Unit) unitIter.nextElement()).level = unitLevelsByStage[stageIdx][j];
         j++;
      }
      // Clearing the shared iterator lets the enumeration be collected.
      unitIter = null;
   }

   // === Spawn the placed units of one phase into the 'minions' container ===
   public final void spawnMinions(int phase) {
      // For each placed unit of the given phase, puts a new Unit into minions at a free cell.
      int dir;
      unitIter = units.elements();
      while (unitIter.hasMoreElements()) {
         currentUnit = (Unit) unitIter.nextElement();

         if (currentUnit.phase == phase) {
            // step randomly until the cell is free
            while (findUnitAt(currentUnit.col, currentUnit.row) != null) {
               if ((dir = new Random().nextInt() % 4) == 0 && currentUnit.col < mapWidth - 1) {
                  currentUnit.col++;
                  continue;
               }
               if (dir == 1 && currentUnit.col > 0) {
                  currentUnit.col--;
                  continue;
               }
               if (dir == 2 && currentUnit.row < mapHeight - 1) {
                  currentUnit.row++;
                  continue;
               }
               if (dir == 3 && currentUnit.row > 0) {
                  currentUnit.row--;
               }
            }
            // The placed unit in units keeps its shifted position, so a later spawn of the same
            // phase starts from there.
            minions.addElement(new Unit(currentUnit.kind, currentUnit.action, 0, currentUnit.col, currentUnit.row, currentUnit.level));
            System.out.println("加入小弟");
         }
      }
      unitIter = null;
      currentUnit = null;
   }

   // === Render map (tiles + overlays + units + cursor) ===
   public final void render(Graphics g, int framePhase, Image[] extraSheets) {
      // Keeps the view inside the map; for a 20-column map on a 240-pixel screen, cameraX is held
      // between 0 and 240. The next two lines handle maps smaller than the screen, where the upper
      // bound is negative.
      cameraX = cameraX < 0 ? 0 : (cameraX > mapWidth * tileWidth - MainCanvas.screenWidth ? mapWidth * tileWidth - MainCanvas.screenWidth : cameraX);
      cameraY = cameraY < 0 ? 0 : (cameraY > mapHeight * tileHeight - MainCanvas.screenHeight ? mapHeight * tileHeight - MainCanvas.screenHeight : cameraY);
      cameraX = cameraX < 0 ? 0 : cameraX;
      cameraY = cameraY < 0 ? 0 : cameraY;
      // Top-left visible cell; scrollTowardUnit compares it with the scroll target to pick
      // directions.
      viewCol = cameraX / tileWidth;
      viewRow = cameraY / tileHeight;
      // Stops scrolling within 4 pixels of the target. This runs before the sign test below, so
      // that test never divides by a zero distance.
      if (Math.abs(cameraX - scrollTargetCol * tileWidth) < 4) {
         scrollDirX = 0;
      }

      if (Math.abs(cameraY - scrollTargetRow * tileHeight) < 4) {
         scrollDirY = 0;
      }

      if (scrollDirX != 0) {
         // The distance divided by its absolute value gives its sign; with cameraX 30 and target
         // column 3 (72 pixels) the sign is 1, so the camera moves 6 pixels right. Passing the
         // target flips the sign and stops the scroll.
         if ((scrollTargetCol * tileWidth - cameraX) / Math.abs(scrollTargetCol * tileWidth - cameraX) == scrollDirX) {
            cameraX += scrollDirX * 6;
         } else {
            scrollDirX = 0;
         }
      }

      if (scrollDirY != 0) {
         if ((scrollTargetRow * tileHeight - cameraY) / Math.abs(scrollTargetRow * tileHeight - cameraY) == scrollDirY) {
            cameraY += scrollDirY * 6;
         } else {
            scrollDirY = 0;
         }
      }

      // Clearing cameraMoving here is what lets runAiStep retry the acting unit on a later frame.
      if (scrollDirX == 0 && scrollDirY == 0) {
         cameraMoving = false;
      }
      // ==============  draw terrain (ground) ================
      g.translate(-cameraX, -cameraY);
      g.setClip(0, 0, mapWidth * tileWidth, mapHeight * tileHeight);
      renderRow = 0;
      // Covers one screen of tiles plus two extra rows and columns, so cells partly visible at
      // both edges are drawn.
      while (renderRow < MainCanvas.screenHeight / tileHeight + 2) {
         renderCol = viewCol;
         while (renderCol < viewCol + MainCanvas.screenWidth / tileWidth + 2) {
            // Cells past the map edge and ground ids below 0 are skipped.
            if (viewRow + renderRow < mapHeight && renderCol < mapWidth &&
                    (tileId = layers[0][viewRow + renderRow][renderCol]) > -1) {
               g.drawImage(tileImages[tileId], renderCol * tileWidth, (viewRow + renderRow) * tileHeight, Graphics.LEFT | Graphics.TOP);
            }
            ++renderCol;
         }
         ++renderRow;
      }
      // --------- movement range highlight ----------
      g.setClip(0, 0, mapWidth * tileWidth, mapHeight * tileHeight);
      // Each reachable cell is clipped to 24x24 and gets frame 0 of the strip, then a frame that
      // advances every 3 framePhase values and cycles through 4 frames.
      if (MainCanvas.screenState == 0 && moveRange != null) {
         // walkable zone highlight tiles
         for (int idx = 0; idx < moveRange.length; ++idx) {
            g.setClip(moveRange[idx][0] * 24, moveRange[idx][1] * 24, 24, 24);
            g.drawImage(extraSheets[6], moveRange[idx][0] * 24, moveRange[idx][1] * 24, Graphics.TOP | Graphics.LEFT);
            g.drawImage(extraSheets[6], moveRange[idx][0] * 24 - framePhase / 3 % 4 * 24, moveRange[idx][1] * 24, Graphics.TOP | Graphics.LEFT);
         }
      }

      // In state 8 either attack targets or support targets are highlighted with the same animated
      // strip, chosen by the menu selection and the special flag.
      if (MainCanvas.screenState == 8) {
         // attack/support target highlights
         if (MainCanvas.instance.selection == 0 && MainCanvas.instance.specialEnabled) {
            // attack
            if (MainCanvas.instance.attackTargets != null) {
               for (int i = 0; i < MainCanvas.instance.attackTargets.size(); ++i) {
                  g.setClip(((int[]) MainCanvas.instance.attackTargets.elementAt(i))[0] * 24, ((int[]) MainCanvas.instance.attackTargets.elementAt(i))[1] * 24, 24, 24);
                  g.drawImage(extraSheets[5], ((int[]) MainCanvas.instance.attackTargets.elementAt(i))[0] * 24, ((int[]) MainCanvas.instance.attackTargets.elementAt(i))[1] * 24, Graphics.TOP | Graphics.LEFT);
                  g.drawImage(extraSheets[5], ((int[]) MainCanvas.instance.attackTargets.elementAt(i))[0] * 24 - framePhase / 3 % 4 * 24, ((int[]) MainCanvas.instance.attackTargets.elementAt(i))[1] * 24, Graphics.TOP | Graphics.LEFT);
               }
            }
         } else if ((MainCanvas.instance.selection == 0 && !MainCanvas.instance.specialEnabled || MainCanvas.instance.selection == 1) && MainCanvas.instance.supportTargets != null) {
            // support abilities
            for (int i = 0; i < MainCanvas.instance.supportTargets.size(); ++i) {
               g.setClip(((int[]) MainCanvas.instance.supportTargets.elementAt(i))[0] * 24, ((int[]) MainCanvas.instance.supportTargets.elementAt(i))[1] * 24, 24, 24);
               g.drawImage(extraSheets[5], ((int[]) MainCanvas.instance.supportTargets.elementAt(i))[0] * 24, ((int[]) MainCanvas.instance.supportTargets.elementAt(i))[1] * 24, Graphics.TOP | Graphics.LEFT);
               g.drawImage(extraSheets[5], ((int[]) MainCanvas.instance.supportTargets.elementAt(i))[0] * 24 - framePhase / 3 % 4 * 24, ((int[]) MainCanvas.instance.supportTargets.elementAt(i))[1] * 24, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

      // draw minions (sorted by row, then column, for depth)
      int count = minions.size();
      unitIter = minions.elements();
      while (unitIter.hasMoreElements()) {
         sortUnit = (Unit) unitIter.nextElement();
         // key: row, column and list index packed into one number
         sortKeys[sortCount] = 10000 * sortUnit.row + 100 * sortUnit.col + sortCount;
         ++sortCount;
      }

      // Resetting here makes every frame start filling at slot 0.
      sortCount = 0;

      int i, j, tmp;
      // Exchange sort over the keys, ascending.
      for (i = 0; i < count; ++i) {
         for (j = i + 1; j < count; ++j) {
            if (sortKeys[i] > sortKeys[j]) {
               tmp = sortKeys[i];
               sortKeys[i] = sortKeys[j];
               sortKeys[j] = tmp;
            }
         }
      }

      for (i = 0; i < count; ++i) {
         // Recovers the list index from the last two digits of the key.
         if (sortKeys[i] % 100 < minions.size()) {
            ((Unit) minions.elementAt(sortKeys[i] % 100)).draw(g, framePhase, extraSheets);
         }
      }

      // overlay layer drawn above the units
      renderRow = 0;
      // The overlay is drawn after the units, so its tiles cover them.
      while (renderRow < MainCanvas.screenHeight / tileHeight + 2) {
         renderCol = viewCol;
         while (renderCol < viewCol + MainCanvas.screenWidth / tileWidth + 2) {
            if (viewRow + renderRow < mapHeight && renderCol < mapWidth &&
                    (tileId = layers[1][viewRow + renderRow][renderCol]) != -1) {
               g.setClip(renderCol * tileWidth, (viewRow + renderRow) * tileHeight, 24, 24);
               // The overlay strip is one row of 24-pixel cells; overlay id 4 shifts the strip 96
               // pixels left so that only cell 4 falls inside the clip.
               g.drawImage(sheetImages[1], renderCol * tileWidth - tileId * 24, (viewRow + renderRow) * tileHeight, Graphics.TOP | Graphics.LEFT);
            }
            ++renderCol;
         }
         ++renderRow;
      }

      // Effects of the two fighters are drawn over both tile layers and the other units.
      if (selectedUnit != null) {
         selectedUnit.drawEffects(g);
      }

      if (targetUnit != null) {
         targetUnit.drawEffects(g);
      }

      // Resets the clip to the whole screen before the cursor, which may extend beyond the map.
      g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
      if (MainCanvas.instance.inputEnabled) {
         if (MainCanvas.instance.selectedCol != -1) {
            // A 36x36 marker centred on the selected 24x24 cell uses frame 3 of the 36-pixel
            // cursor strip.
            g.setClip(MainCanvas.instance.selectedCol * 24 - 6, MainCanvas.instance.selectedRow * 24 - 6, 36, 36);
            g.drawImage(extraSheets[1], MainCanvas.instance.selectedCol * 24 - 6 - 108, MainCanvas.instance.selectedRow * 24 - 6, Graphics.TOP | Graphics.LEFT);
         }

         // The cursor is shown only in screen states 0, 102, 114 and 8.
         if (MainCanvas.screenState == 0 || MainCanvas.screenState == 114 || MainCanvas.screenState == 102 || MainCanvas.screenState == 8) {
            if (MainCanvas.instance.selectedCol == -1) {
               g.setClip(MainCanvas.instance.cursorCol * 24 - 6, MainCanvas.instance.cursorRow * 24 - 6, 36, 36);
               // With no selection the cursor blinks between frames 0 and 1 and overlays frame 2
               // or 3, changing every 3 framePhase values.
               g.drawImage(extraSheets[1], MainCanvas.instance.cursorCol * 24 - 6 - framePhase / 3 % 2 * 36, MainCanvas.instance.cursorRow * 24 - 6, Graphics.TOP | Graphics.LEFT);
               g.drawImage(extraSheets[1], MainCanvas.instance.cursorCol * 24 - 6 - (2 + framePhase / 3 % 2) * 36, MainCanvas.instance.cursorRow * 24 - 6, Graphics.TOP | Graphics.LEFT);
            } else {
               g.setClip(MainCanvas.instance.cursorCol * 24 - 6, MainCanvas.instance.cursorRow * 24 - 6, 36, 36);
               g.drawImage(extraSheets[1], MainCanvas.instance.cursorCol * 24 - 6 - 36, MainCanvas.instance.cursorRow * 24 - 6, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

      // Undoes the earlier translate so later drawing uses screen coordinates.
      g.translate(cameraX, cameraY);
      // A unit that finished its player action moves the screen to state 101; done is cleared so
      // the switch happens only once.
      if (selectedUnit != null && selectedUnit.done) {
         MainCanvas.timer = 2;
         MainCanvas.screenState = 101;
         selectedUnit.done = false;   // player action done
      }

      // While playerTurn is false, the enemy turn advances one step per rendered frame.
      if (!playerTurn) {
         runAiStep();
      }
   }

   /**
    * Moves the selected unit onto the chosen cell, puts the cursor there, and marks the selection
    * empty with -1.
    */
   public final void commitMove() {
      if (selectedUnit != null) {
         selectedUnit.col = MainCanvas.instance.selectedCol;
         selectedUnit.row = MainCanvas.instance.selectedRow;
         MainCanvas.instance.cursorCol = MainCanvas.instance.selectedCol;
         MainCanvas.instance.cursorRow = MainCanvas.instance.selectedRow;
         MainCanvas.instance.selectedCol = -1;
      }
   }

   /**
    * Only skill 1 counts as healing; setCombatState uses this to choose the defender's action.
    */
   public static boolean isHealSkill(int skill) {
      if (skill == 1) {
         return true;
      }
      return false;
   }

   // reset the target unit's action after a combat exchange
   public final void resetTargetState() {
      // Must follow setCombatState for the same pair, since savedAction holds the defender's action
      // only in the skill 1 case.
      if (selectedUnit.skill == 1) {
         targetUnit.animTick = 0;
         targetUnit.action = targetUnit.savedAction; // restore the saved action
      } else {
         // Any other skill returns the defender to action 5, the value beginPhase gives every unit
         // at the start of a phase.
         targetUnit.animTick = 0;
         targetUnit.action = 5;
      }
   }

   // start combat animation between attacker and defender
   public final void setCombatState(Unit attacker, Unit defender, boolean bySkill) {
      // Does nothing if either unit is null.
      if (defender != null && attacker != null) {
         // A plain attack puts the attacker in action 1 and a skill in action 3; the defender's
         // animation restarts in both cases.
         if (!bySkill) {
            attacker.animTick = 0;
            attacker.action = 1;
         } else {
            attacker.animTick = 0;
            attacker.action = 3;
         }

         defender.animTick = 0;

         // Action 3 with attacker skill 1 puts the defender in action 8 and parks its action in
         // savedAction. resetTargetState restores it only when selectedUnit.skill is 1, so both calls
         // must concern the same attacker.
         if (bySkill && isHealSkill(attacker.skill)) {
            defender.savedAction = defender.action; // saved for resetTargetState
            defender.action = 8;
         } else {
            // Every case other than a healing skill puts the defender in action 6.
            defender.action = 6;
         }

         // Clearing the selection also stops the selection marker from being drawn.
         MainCanvas.instance.selectedCol = -1; // cursor selected position is invalid
      }
   }

   /**
    * Returns the first minion in list order standing on the cell, or null.
    */
   public final Unit findUnitAt(int col, int row) {
      searchIter = minions.elements();
      do {
         if (!searchIter.hasMoreElements()) {
            return null;
         }

         foundUnit = (Unit) searchIter.nextElement();
      } while (foundUnit.col != col || foundUnit.row != row);

      return foundUnit;
   }

   /**
    * Picks the next unit of kind above 6: the first ready one after the unit on the selected cell,
    * wrapping to the list start. When no unit stands on that cell, it returns the first unit of
    * kind above 6, requiring action 5 only when readyOnly is set.
    */
   private Unit findNextUnit(boolean readyOnly) {
      boolean passed = false;
      // unit on the currently selected cell
      candidate = findUnitAt(MainCanvas.instance.selectedCol, MainCanvas.instance.selectedRow);
      if (candidate == null) {
         // none - get the first unit
         findIter = minions.elements();

         while (findIter.hasMoreElements()) {
            candidate = (Unit) findIter.nextElement();
            // readyOnly limits the choice to units in action 5; with readyOnly false any unit of
            // kind above 6 qualifies.
            if (candidate.kind > 6 && (!readyOnly || readyOnly && candidate.action == 5)) {
               return candidate;
            }
            candidate = null;
         }

         return null;
      } else {
         // skip units up to and including candidate
         findIter = minions.elements();
         Unit p;
         // Units at or before the candidate are skipped; only units after it are tried.
         while (findIter.hasMoreElements()) {
            p = (Unit) findIter.nextElement();

            if (passed) {
               if (p.kind > 6 && p.action == 5) {
                  return p;
               }
            } else if (p == candidate) {
               passed = true;
            }
         }

         // check again from start
         findIter = minions.elements();

         // The wrap-around pass can return the candidate itself when it is the only ready unit.
         while (findIter.hasMoreElements()) {
            candidate = (Unit) findIter.nextElement();
            if (candidate.kind > 6 && candidate.action == 5) {
               return candidate;
            }
            candidate = null;
         }

         return null;
      }
   }

   // Confirms the drawn path when the cursor is on its last cell and the unit is still at its start
   public final void confirmMoveTo(int col, int row, int unitCol, int unitRow) {
      // Runs only for a selected unit that is not in action 4 and still stands at the given start
      // cell, and only when the tapped cell is the last cell of the drawn path.
      if (selectedUnit != null && selectedUnit.action != 4 && selectedUnit.col == unitCol && selectedUnit.row == unitRow) {
         if (movePath[pathLength - 1][0] == col && movePath[pathLength - 1][1] == row) {
            Unit occupant;
            // A path ending on another unit is cut back to its start cell and nothing moves.
            if ((occupant = findUnitAt(col, row)) != null && occupant != selectedUnit) {
               pathLength = 1;
               return;
            }
            moveRange = null;
            // arraycopy copies the row references, so the new array shares its inner arrays with
            // movePath.
            int[][] path = new int[pathLength][3];
            System.arraycopy(movePath, 0, path, 0, path.length);
            MainCanvas.instance.savedSelectedCol = MainCanvas.instance.selectedCol;
            MainCanvas.instance.savedSelectedRow = MainCanvas.instance.selectedRow;
            // Hands the path to the unit and empties the drawn path; moveRange is already null, so
            // the highlight disappears.
            selectedUnit.setPath(path);
            pathLength = 0;
         }
      }
   }

   // Returns 1 when the cell is outside the map or its ground tile blocks movement on the current stage, else 0
   public final int tileBlockFlag(int col, int row) {
      // col is checked against mapWidth and row against mapHeight, matching the layer layout.
      if (col < 0 || col > mapWidth - 1 || row < 0 || row > mapHeight - 1) {
         return 1;
      }
      // Stages fall into four groups. Three groups list blocked ground ids and one lists passable
      // ids, so an id outside the list means the opposite. Empty ground (-1) is passable only in
      // the groups that list blocked ids.
      int stage = MainCanvas.instance.sceneId;
      int tile = layers[0][row][col];
      // For example, stage 0 with tile 5 returns 1, and with tile 7 returns 0.
      if (stage == 0 || stage == 3 || stage == 12 || stage == 13 || stage == 16 || stage == 17 || stage == 20
              || stage == 21) {
         if (tile == 4 || tile == 5 || tile == 6 || tile == 11 || tile == 12 || tile == 13 || tile == 19
                 || tile == 20 || tile == 31 || tile == 32) {
            return 1;
         }
         return 0;
      }
      // In these stages only ground ids 0 and 1 are walkable.
      if (stage == 7 || stage == 9 || stage == 19) {
         if (tile == 0 || tile == 1) {
            return 0;
         }
         return 1;
      }
      if (stage == 6 || stage == 14 || stage == 15 || stage == 18) {
         if (tile == 5 || tile == 6 || tile == 7 || tile == 8 || tile == 14 || tile == 15 || tile == 16
                 || tile == 17 || tile == 25 || tile == 26 || tile == 27 || tile == 28) {
            return 1;
         }
         return 0;
      }
      // Every stage not listed above uses this passable list; stage 5 with tile 5 returns 1.
      if (tile == 0 || tile == 1 || tile == 2 || tile == 3 || tile == 4 || tile == 9 || tile == 10 || tile == 11
              || tile == 12 || tile == 13 || tile == 18 || tile == 19 || tile == 20 || tile == 21 || tile == 22) {
         return 0;
      }
      return 1;
   }

   // select unit and compute movement ranges
   public final void selectUnit(Unit unit) {
      // A null unit clears the selection, the reachable set and the highlight.
      selectedUnit = unit;
      if (selectedUnit != null) {
         moveBudget = unit.movePoints; // movement points of the unit
         int cellCount = 0;
         // Fills Unit.reachableCells, which moveRange then copies.
         selectedUnit.computeReachable();
         moveRange = new int[Unit.reachableCells.size()][2]; // movement range start

         int[] xy;
         // The update clause stores the row after the body stored the column and then advances
         // cellCount, so each cell fills one row.
         for (Enumeration e = Unit.reachableCells.elements(); e.hasMoreElements(); moveRange[cellCount++][1] = xy[1]) {
            xy = (int[]) e.nextElement();
            moveRange[cellCount][0] = xy[0];
         }

         pathLength = 0;
         // The path can hold as many cells as there are reachable cells; the start cell takes the
         // first row with code 0.
         movePath = new int[cellCount][3];
         movePath[pathLength][0] = unit.col;
         movePath[pathLength][1] = unit.row;
         ++pathLength;
      } else {
         // Clears the shared reachable set so a later draw or path step finds no stale cells.
         MainCanvas.instance.selectedCol = -1;
         Unit.reachableCells.removeAllElements();
         moveRange = null;
         pathLength = 0;
      }
   }

   /**
    * Adds one cell to the drawn path of a unit of kind 8 or above that is not in action 4,
    * truncating, extending or re-planning as needed.
    */
   public final void extendMovePath(int col, int row) {
      if (selectedUnit != null && selectedUnit.action != 4 && selectedUnit.kind >= 8) {
         Unit target;
         // cell held by a unit of the other side
         if ((target = findUnitAt(col, row)) != null && target.kind < 8) {
            // Tapping a unit of kind below 8 only spends budget; the path is unchanged.
            moveBudget -= selectedUnit.moveCost(col, row);
            return;
         }

         // is the cell inside the movement range?
         boolean inRange = false;

         // Linear search of the reachable cells.
         for (int i = 0; i < moveRange.length; ++i) {
            if (moveRange[i][0] == col && moveRange[i][1] == row) {
               inRange = true;
               break;
            }
         }

         if (inRange) {
            // going back onto the path truncates it
            for (int i = 0; i < pathLength; ++i) {
               // Moving back onto a path cell cuts the path after it. Dividing its code by ten
               // removes the corner code it got when the path moved on, for example 38 back to 3.
               if (movePath[i][0] == col && movePath[i][1] == row) {
                  if (i + 1 < pathLength) {
                     movePath[i][2] = movePath[i][2] / 10;
                  }

                  pathLength = i;
                  ++pathLength;
                  return;
               }
            }

            // Within budget the cell is appended; pathDirection reads the previous last cell, so
            // it must run before pathLength grows.
            if (moveBudget >= selectedUnit.moveCost(col, row)) {
               // continuing path if within budget
               moveBudget -= selectedUnit.moveCost(col, row);
               movePath[pathLength][0] = col;
               movePath[pathLength][1] = row;
               movePath[pathLength][2] = pathDirection(col, row);
               ++pathLength;
               return;
            }

            // regenerate path with full budget
            moveBudget = selectedUnit.movePoints;
            Vector newPath = findPath(selectedUnit.col, selectedUnit.row, col, row, selectedUnit.kind);
            pathLength = 0;

            for (int i = 0; i < newPath.size(); ++i) {
               Point node = (Point) newPath.elementAt(i);
               moveBudget -= selectedUnit.moveCost(node.col, node.row);
               movePath[pathLength][0] = node.col;
               movePath[pathLength][1] = node.row;
               // The first node is the unit's own cell and keeps code 0; the later nodes get
               // directions, and their predecessors get corner codes.
               if (pathLength != 0) {
                  movePath[pathLength][2] = pathDirection(node.col, node.row);
               }

               ++pathLength;
            }

            return;
         }

         // Cells outside the range still cost budget.
         moveBudget -= selectedUnit.moveCost(col, row); // cell outside the movement range
      }
   }

   private int pathDirection(int col, int row) {
      // Direction from the current last path cell to the new one: 2 left, 3 right, 0 up, 1 down.
      // Horizontal difference wins when both differ.
      int direction;
      // which direction are we on compared to last path tile?
      if (movePath[pathLength - 1][0] > col) {
         direction = 2; // left
      } else if (movePath[pathLength - 1][0] < col) {
         direction = 3; // right
      } else if (movePath[pathLength - 1][1] > row) {
         direction = 0; // above
      } else {
         direction = 1; // below
      }

      // If there are multiple waypoints, apply corner adjustments
      if (pathLength > 1) {
         // The previous last cell still holds a plain direction 0 to 3 here, since it only gets a
         // corner code when the path moves on. The start cell is skipped by the pathLength check.
         int cornerCode = 0;
         // Going straight on gives 5 for vertical and 4 for horizontal; a turn from up or down
         // gives 6 to 9, and those branches override this value.
         if (movePath[pathLength - 1][2] == direction) {
            cornerCode = direction < 2 ? 5 : 4;
         }

         if (movePath[pathLength - 1][2] == 0) {
            if (direction == 2) {
               cornerCode = 7;
            } else if (direction == 3) {
               cornerCode = 6;
            }
         } else if (movePath[pathLength - 1][2] == 1) {
            if (direction == 2) {
               cornerCode = 9;
            } else if (direction == 3) {
               cornerCode = 8;
            }
         } else if (movePath[pathLength - 1][2] == 2) {
            if (direction == 0) {
               cornerCode = 8;
            } else if (direction == 1) {
               cornerCode = 6;
            }
         } else if (movePath[pathLength - 1][2] == 3) {
            if (direction == 0) {
               cornerCode = 9;
            } else if (direction == 1) {
               cornerCode = 7;
            }
         }

         if (cornerCode != 0) {
            // For example, a cell entered moving right (3) and left moving up (0) becomes 39; a
            // straight horizontal run turns 2 into 24.
            movePath[pathLength - 1][2] = movePath[pathLength - 1][2] * 10 + cornerCode;
         }
      }

      return direction;
   }

   // find unit by level ID (linear search)
   private Unit findUnitById(int id) {
      // As a side effect, selectedUnit ends up on the last unit checked, or the match; callers
      // reset it.
      Enumeration enumeration = minions.elements();
      do {
         if (!enumeration.hasMoreElements()) {
            return null;
         }
         selectedUnit = (Unit) enumeration.nextElement();
      } while (selectedUnit.level != id);

      return selectedUnit;
   }

   // scroll the camera to the unit with the given level id; true once it has arrived
   public final boolean centerOnUnit(int level) {
      // Looks a unit up by level, puts the cursor on it, and eases the camera so the unit sits
      // about 4 cells from the left and 5 from the top. Returns true when the camera has arrived
      // or when no unit has that level.
      boolean atTarget;
      if ((selectedUnit = findUnitById(level)) != null) {
         MainCanvas.instance.cursorCol = selectedUnit.col;
         MainCanvas.instance.cursorRow = selectedUnit.row;
         // The view target is clamped to 0 and to the last position that still fills the screen.
         viewCol = selectedUnit.col - 4;
         viewRow = selectedUnit.row - 5;
         viewCol = viewCol < 0 ? 0 : viewCol;
         viewCol = Math.min((mapWidth * tileWidth - MainCanvas.screenWidth) / tileWidth, viewCol);
         viewRow = viewRow < 0 ? 0 : viewRow;
         viewRow = Math.min((mapHeight * tileHeight - MainCanvas.screenHeight) / tileHeight, viewRow);
         MainCanvas.instance.inputEnabled = true;
         MainCanvas.instance.selectedCol = -1;

         // Within 100 pixels on both axes the camera moves 4 pixels per call; from 0 to a target
         // of 96 that takes 24 calls.
         if (Math.abs(cameraX - viewCol * tileWidth) <= 100 && Math.abs(cameraY - viewRow * tileHeight) <= 100) {
            if (Math.abs(cameraX - viewCol * tileWidth) >= 4 || Math.abs(cameraY - viewRow * tileHeight) >= 4) {
               cameraX = cameraX > viewCol * tileWidth ? cameraX - 4 : (cameraX < viewCol * tileWidth ? cameraX + 4 : cameraX);
               cameraY = cameraY > viewRow * tileHeight ? cameraY - 4 : (cameraY < viewRow * tileHeight ? cameraY + 4 : cameraY);
               atTarget = false;
            } else {
               atTarget = true;
            }
         } else {
            // too far away: jump directly
            cameraX = viewCol * tileWidth;
            // Farther than 100 pixels on either axis, the camera jumps in one call.
            cameraY = viewRow * tileHeight;
            atTarget = true;
         }

         // Clears the selection that findUnitById set.
         selectedUnit = null;
         return atTarget;
      }
      selectedUnit = null;
      System.out.println("Error in findHero, or there is no hero in the 'index'!");
      return true;
   }

   /**
    * Starts a turn. For the player, every minion returns to action 5 and the camera snaps to a
    * unit. For the enemy, input is disabled and render takes over through runAiStep.
    */
   public final void beginPhase(boolean playerPhase) {
      if (playerPhase) {
         Unit target;
         // With a unit found the screen goes to state 109; with none it goes to state 107.
         if ((target = findNextUnit(false)) != null) {
            MainCanvas.instance.cursorCol = target.col;
            MainCanvas.instance.cursorRow = target.row;
            viewCol = target.col - 4;
            viewRow = target.row - 5;
            viewCol = viewCol < 0 ? 0 : viewCol;
            viewCol = Math.min((mapWidth * tileWidth - MainCanvas.screenWidth) / tileWidth, viewCol);
            viewRow = viewRow < 0 ? 0 : viewRow;
            viewRow = Math.min((mapHeight * tileHeight - MainCanvas.screenHeight) / tileHeight, viewRow);
            cameraX = viewCol * tileWidth;
            cameraY = viewRow * tileHeight;
            MainCanvas.instance.inputEnabled = true;
            cameraMoving = false;
            // Each minion in turn passes through selectedUnit, so the field is cleared afterward.
            Enumeration enumeration = minions.elements();

            while (enumeration.hasMoreElements()) {
               (selectedUnit = (Unit) enumeration.nextElement()).action = 5; // everyone gets to move
            }

            selectedUnit = null;
            playerTurn = true;
            MainCanvas.timer = 20;
            MainCanvas.screenState = 109;
            return;
         }
         MainCanvas.instance.inputEnabled = true;
         cameraMoving = false;
         Enumeration enumeration = minions.elements();

         while (enumeration.hasMoreElements()) {
            (selectedUnit = (Unit) enumeration.nextElement()).action = 5;
         }

         selectedUnit = null;
         playerTurn = true;
         MainCanvas.timer = 20;
         MainCanvas.screenState = 107;
         return;
      }
      // The enemy phase starts only once, while input is still enabled; turnStep 0 and playerTurn
      // false let render drive runAiStep.
      if (MainCanvas.instance.inputEnabled) {
         // Input is disabled here, which also stops this branch from running again until the
         // player phase re-enables it.
         MainCanvas.timer = 20;
         MainCanvas.instance.inputEnabled = false;
         Enumeration enumeration = minions.elements();

         while (enumeration.hasMoreElements()) {
            (selectedUnit = (Unit) enumeration.nextElement()).action = 5;
         }

         selectedUnit = null;
         turnStep = 0;
         playerTurn = false;
         // Set to -1 when the enemy phase starts.
         MainCanvas.resources[2] = -1;
      }
   }

   // one step of the enemy turn
   private void runAiStep() {
      // Advances the enemy turn by at most one decision per call. A unit that starts a move or
      // attack keeps the same turnStep, and it is re-examined on later frames until its action no
      // longer passes the checks.
      int[] target;
      if (turnStep < 5) {
         // When a focus cell holds a unit, that unit is moved to the front so it acts first;
         // either way the step goes to 5.
         if (focusX != -1 && focusY != -1) {
            nextUnit = findUnitAt(focusX, focusY);
            if (nextUnit != null) {
               // focused unit is moved to the front of the list
               minions.removeElement(nextUnit);
               minions.insertElementAt(nextUnit, 0);
               turnStep = 5;
            } else {
               turnStep = 5;
            }
         } else {
            turnStep = 5;
         }
         return;
      }

      // Steps 5 to 4 + size visit one minion each; a list that changes size mid-turn shifts which
      // unit a step reaches.
      if (turnStep < 5 + minions.size()) {
         selectedUnit = (Unit) minions.elementAt(turnStep - 5);
         // A unit in action 1, 4, 6 or 7, or any unit while the camera is moving or skipTurn is
         // set, makes this call do nothing and keep the same step.
         if (selectedUnit.action != 4 && !cameraMoving && !skipTurn && selectedUnit.action != 1 && selectedUnit.action != 6 && selectedUnit.action != 7) {
            if (selectedUnit.kind <= 8 && selectedUnit.action != 3) {
               // The camera reaches the unit before it decides; cameraMoving blocks further steps
               // until render clears it.
               if (!scrollTowardUnit(selectedUnit)) {
                  cameraMoving = true;
                  return;
               }

               selectedUnit.computeReachable();
               // The result is {col, row, score}; a positive score means attack that cell, and
               // -5000 means no useful target.
               target = selectedUnit.findBestTarget(minions);
               System.out.println("km = " + target[2]);
               if (target[2] > 0) {
                  System.out.println("attack !!!");
                  attackAt(selectedUnit, target[0], target[1]);
                  return;
               }
               // With no target the unit closes on the nearest unit of kind above 8 if within 4
               // cells on both axes; otherwise it is set to action 3 and the turn moves on.
               if (target[2] == -5000) {
                  Unit subNearest;
                  if ((subNearest = nearestEnemy(selectedUnit)) == null) {
                     // No unit of kind above 8 is left, so the battle ends with result 3.
                     endGame(3);
                     return;
                  }

                  if (Math.abs(selectedUnit.col - subNearest.col) <= 4 && Math.abs(selectedUnit.row - subNearest.row) <= 4) {
                     moveUnit(selectedUnit, subNearest.col, subNearest.row, false);
                     return;
                  }
                  selectedUnit.action = 3;
                  ++turnStep;
                  return;
               }
               System.out.println("defeat !!!");
               // Any other score moves the unit to the cell chosen by Unit.findFreeCell.
               int[] freeCell = Unit.findFreeCell();
               moveUnit(selectedUnit, freeCell[0], freeCell[1], false);
               return;
            }
            // Units of kind above 8, and units already in action 3, pass without acting.
            ++turnStep;
            return;
         }
         return;
      }

      // all units have acted
      if (checkBattleEnd()) {
         // The battle has ended; setting playerTurn stops render from calling this again.
         playerTurn = true;
         return;
      }
      // All minions have acted and both sides remain, so the turn counter rises and the player
      // phase begins.
      ++MainCanvas.turnCount;
      beginPhase(true);
   }

   /**
    * With playerTurn false, this eases the camera toward the unit and returns true once it has
    * arrived. Otherwise it sets a scroll target that render reaches at 6 pixels per frame, and it
    * always returns false.
    */
   private boolean scrollTowardUnit(Unit unit) {
      boolean isArrived;
      // enemy turn: move the camera step by step
      if (!playerTurn) {
         // With playerTurn false the camera moves here 4 px per call, as in centerOnUnit, and this
         // returns true once within 4 px on both axes or after a jump. Otherwise it sets the
         // target and direction for render to scroll 6 px a frame and returns false.
         viewCol = unit.col - 4;
         // Same target and clamping as centerOnUnit: the unit about 4 cells from the left and 5
         // from the top.
         viewRow = unit.row - 5;
         viewCol = viewCol < 0 ? 0 : viewCol;
         viewCol = Math.min((mapWidth * tileWidth - MainCanvas.screenWidth) / tileWidth, viewCol);
         viewRow = viewRow < 0 ? 0 : viewRow;
         viewRow = Math.min((mapHeight * tileHeight - MainCanvas.screenHeight) / tileHeight, viewRow);

         // Same 100-pixel jump rule and 4-pixel steps as centerOnUnit; arrival also clears any
         // scroll render was doing.
         if (Math.abs(cameraX - viewCol * tileWidth) <= 100 && Math.abs(cameraY - viewRow * tileHeight) <= 100) {
            if (Math.abs(cameraX - viewCol * tileWidth) >= 4 || Math.abs(cameraY - viewRow * tileHeight) >= 4) {
               cameraX = cameraX > viewCol * tileWidth ? cameraX - 4 : (cameraX < viewCol * tileWidth ? cameraX + 4 : cameraX);
               cameraY = cameraY > viewRow * tileHeight ? cameraY - 4 : (cameraY < viewRow * tileHeight ? cameraY + 4 : cameraY);
               isArrived = false;
            } else {
               scrollDirX = 0;
               scrollDirY = 0;
               isArrived = true;
            }
         } else {
            cameraX = viewCol * tileWidth;
            cameraY = viewRow * tileHeight;
            isArrived = true;
         }

         return isArrived;
      }

      // otherwise set a scroll target that render() moves towards
      MainCanvas.instance.cursorCol = unit.col;
      // The cursor follows the unit on the player side.
      MainCanvas.instance.cursorRow = unit.row;
      // The target cell is clamped like the view so render cannot aim outside the map.
      scrollTargetCol = unit.col - 4;
      scrollTargetRow = unit.row - 5;
      scrollTargetCol = scrollTargetCol < 0 ? 0 : scrollTargetCol;
      scrollTargetCol = Math.min((mapWidth * tileWidth - MainCanvas.screenWidth) / tileWidth, scrollTargetCol);
      scrollTargetRow = scrollTargetRow < 0 ? 0 : scrollTargetRow;
      scrollTargetRow = Math.min((mapHeight * tileHeight - MainCanvas.screenHeight) / tileHeight, scrollTargetRow);
      scrollDirX = 0;
      scrollDirY = 0;
      // Directions come from the current view cell; render clears each one when within 4 pixels of
      // the target or once it passes it.
      if (viewCol > scrollTargetCol) {
         scrollDirX = -1;
      } else if (viewCol < scrollTargetCol) {
         scrollDirX = 1;
      }

      if (viewRow > scrollTargetRow) {
         scrollDirY = -1;
      } else if (viewRow < scrollTargetRow) {
         scrollDirY = 1;
      }

      return false;
   }

   // turn towards the unit at the given cell and attack it
   public final void attackAt(Unit unit, int col, int row) {
      // Does nothing if no minion stands on the cell. The attacker faces the target column, and an
      // equal column keeps the current facing.
      targetUnit = findUnitAt(col, row);
      if (targetUnit != null) {

         // savedFacingLeft keeps the facing from before the turn.
         unit.savedFacingLeft = unit.facingLeft;

         // face the target
         if (targetUnit.col > unit.col) {
            unit.facingLeft = false; // facing right
         } else if (targetUnit.col < unit.col) {
            unit.facingLeft = true; // facing left
         }

         // Turning to face the target sets cooldown to 10.
         if (unit.savedFacingLeft != unit.facingLeft) {
            unit.cooldown = 10;
         }

         // The strike and screen state 9 start only when cooldown is 0, so a call that turned the
         // unit does not attack at once.
         if (unit.cooldown == 0) {
            setCombatState(unit, targetUnit, false);
            MainCanvas.screenState = 9;
         }
      }
   }

   // move a unit along a path towards the given cell, limited by its movement points
   private void moveUnit(Unit unit, int col, int row, boolean isCursor) {
      // Plans a path for an enemy-turn move and hands the unit as much of it as its movement
      // points and free cells allow.
      int i = 0;
      int movesLeft;
      Vector path;
      // No path means the unit gives up its move and the turn moves on.
      if ((path = findPath(unit.col, unit.row, col, row, unit.kind)) == null) {
         ++turnStep;
         return;
      }
      // Without isCursor the goal cell is dropped, since it holds the unit being approached.
      if (!isCursor) {
         path.removeElementAt(path.size() - 1);
      }
      Point pt;
      // drop occupied cells from the end
      while (path.size() > 0) {
         // Occupied cells at the end are removed so the unit stops at the last free cell before
         // them.
         pt = (Point) path.elementAt(path.size() - 1);
         if (findUnitAt(pt.col, pt.row) == null) {
            break;
         }
         path.removeElementAt(path.size() - 1);
      }

      // Each step costs one point here regardless of terrain.
      movesLeft = unit.movePoints;
      int length = path.size();

      // path[0] is the unit's own cell, so steps are counted from index 1. With movePoints 3 and
      // six cells, j=4 takes movesLeft to -1 and length becomes 4: the start plus three steps.
      for (int j = 1; j < path.size(); ++j) {
         if (--movesLeft < 0) {
            length = j;
            break;
         }
      }

      // Backs off further until the last kept cell is free, or length reaches 0.
      for (; length > 0; --length) {
         pt = (Point) path.elementAt(length - 1);
         if (findUnitAt(pt.col, pt.row) == null) {
            break;
         }
      }

      // The direction column stays 0 for paths built here.
      int[][] movePath = new int[length][3];
      Enumeration e = path.elements();

      while (i < length && e.hasMoreElements()) {
         pt = (Point) e.nextElement();
         movePath[i][0] = pt.col;
         movePath[i++][1] = pt.row;
      }

      unit.setPath(movePath);
   }

   // path search over the open and closed lists
   private Vector findPath(int startCol, int startRow, int endCol, int endRow, int kind) {
      // Best-first search over 4-connected cells; it returns the cells from start to end
      // inclusive, or null when the end cannot be reached.
      openList.removeAllElements();
      closedList.removeAllElements();
      Point startNode = new Point();
      Point endNode = new Point(endCol, endRow);
      startNode.col = startCol;
      startNode.row = startRow;
      startNode.cost = 0;
      // The estimate is stored on each node, but the node picked each round is chosen by cost
      // alone.
      startNode.estimate = averageCost(startCol, startRow, endCol, endRow, kind);
      openList.addElement(startNode);

      // Each round removes the cheapest open node and ends when it is the end cell.
      while (openList.size() > 0) {
         Point center = lowestCostNode(openList);
         openList.removeElement(center);
         if (center.sameCell(endNode)) {
            return buildPath(center);
         }

         closedList.addElement(center);
         // neighbors returns the shared neighborList, so it must be read fully before the next
         // neighbors call refills it.
         Vector neighbors = neighbors(center, kind, endCol, endRow);

         for (int i = 0; i < neighbors.size(); ++i) {
            Point nb = (Point) neighbors.elementAt(i);
            boolean openSet = containsNode(openList, nb);
            boolean closedSet = containsNode(closedList, nb);
            if (!closedSet) {
               if (!openSet) {
                  // A node's cost adds the cost of the cell being left, not the cell entered; a
                  // start neighbour costs tileCostFor of the start cell.
                  nb.cost = center.cost + Unit.tileCostFor(center.col, center.row, kind);
                  nb.estimate = averageCost(nb.col, nb.row, endCol, endRow, kind);
                  nb.parent = center;
                  openList.addElement(nb);
               } else if (center.cost + Unit.tileCostFor(center.col, center.row, kind) < nb.cost) {
                  // When a cheaper route reaches an open node, its parent and estimate are
                  // replaced.
                  nb.parent = center;
                  nb.estimate = averageCost(nb.col, nb.row, endCol, endRow, kind);
               }
            }
         }
      }

      return null;
   }

   /**
    * Compares by cell, since neighbors creates new Point objects on every call.
    */
   private static boolean containsNode(Vector list, Point cell) {
      for (int i = 0; i < list.size(); ++i) {
         Point node;
         if ((node = (Point) list.elementAt(i)).sameCell(cell)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Follows parent links back to the start, inserting each at the front so the result runs from
    * start to end.
    */
   private Vector buildPath(Point cursorNode) {
      Vector result = new Vector();
      result.addElement(cursorNode);

      while (cursorNode.parent != null) {
         result.insertElementAt(cursorNode.parent, 0);
         cursorNode = cursorNode.parent;
      }

      // Clears the shared lists once the path is built.
      openList.removeAllElements();
      closedList.removeAllElements();
      return result;
   }

   // average tile cost over the rectangle between two cells
   private static int averageCost(int startCol, int startRow, int endCol, int endRow, int kind) {
      // Sums the tile costs over the rectangle spanned by the two cells and divides by their
      // Manhattan distance. From (0,0) to (2,1) with cost 1 per cell, 6 cells over distance 3
      // gives 2.
      int total = 0;
      int minCol = Math.min(startCol, endCol);
      int minRow = Math.min(startRow, endRow);
      int maxCol = Math.max(startCol, endCol);
      int maxRow = Math.max(startRow, endRow);
      for (int c = minCol; c <= maxCol; c++) {
         for (int r = minRow; r <= maxRow; r++) {
            total += Unit.tileCostFor(c, r, kind);
         }
      }
      // For the same cell the distance is 0, so the single cell's cost is returned undivided.
      if (Math.abs(maxRow - minRow) + Math.abs(maxCol - minCol) != 0) {
         total /= Math.abs(maxRow - minRow) + Math.abs(maxCol - minCol);
      }
      return total;
   }

   private Vector neighbors(Point center, int kind, int endCol, int endRow) {
      neighborList.removeAllElements();
      // north
      if (center.row - 1 >= 0 && (Unit.canMoveTo(center.col, center.row - 1, kind) || center.col == endCol && center.row - 1 == endRow)) {
         // Neighbours are tried north, south, west, east. The end cell is always accepted even
         // when canMoveTo rejects it, so a path can end on an occupied goal.
         neighborList.addElement(new Point(center.col, center.row - 1));
      }

      // south
      if (center.row + 1 < mapHeight && (Unit.canMoveTo(center.col, center.row + 1, kind) || center.col == endCol && center.row + 1 == endRow)) {
         neighborList.addElement(new Point(center.col, center.row + 1));
      }

      // west
      if (center.col - 1 >= 0 && (Unit.canMoveTo(center.col - 1, center.row, kind) || center.col - 1 == endCol && center.row == endRow)) {
         neighborList.addElement(new Point(center.col - 1, center.row));
      }

      // east
      if (center.col + 1 < mapWidth && (Unit.canMoveTo(center.col + 1, center.row, kind) || center.col + 1 == endCol && center.row == endRow)) {
         neighborList.addElement(new Point(center.col + 1, center.row));
      }

      return neighborList;
   }

   // get the node with the lowest cost on the list
   private static Point lowestCostNode(Vector list) {
      // Starts above any expected cost; the strict comparison keeps the earliest node on ties.
      int bestIdx = -1;
      int bestScore = 90000;

      for (int i = 0; i < list.size(); ++i) {
         Point pointAt;
         if ((pointAt = (Point) list.elementAt(i)).cost < bestScore) {
            bestIdx = i;
            bestScore = pointAt.cost;
         }
      }

      return (Point) list.elementAt(bestIdx);
   }

   private Unit nearestEnemy(Unit unit) {
      Unit candidate = null;
      Enumeration minionIter = minions.elements();
      Unit other;

      while (minionIter.hasMoreElements()) {
         // Only units of kind above 8 count; distance is Manhattan, and on a tie the earlier unit
         // in the list wins. Returns null when none exist.
         if ((other = (Unit) minionIter.nextElement()).kind > 8) {
            if (candidate == null) {
               candidate = other;
            } else if (Math.abs(unit.col - other.col) + Math.abs(unit.row - other.row) < Math.abs(candidate.col - unit.col) + Math.abs(candidate.row - unit.row)) {
               candidate = other;
            }
         }
      }

      return candidate;
   }

   // store the unit's experience and raise its rank when it passes the threshold
   public static boolean levelUp(Unit unit) {
      // Slot 0 shares stageData row 1. Entry [level][4] holds experience and [0..3] hold rank,
      // maxHealth, maxSkillPoints and attackPower.
      if (MainCanvas.currentSlot == 0) {
         // Experience is written back before the threshold test, so it is saved even without a
         // rank up.
         GameData.stageData[1][unit.level][4] = unit.experience;
      } else {
         GameData.stageData[MainCanvas.currentSlot][unit.level][4] = unit.experience;
      }

      // The experience must be strictly above the current rank's threshold, and at most one rank is
      // gained per call.
      if (unit.experience > GameData.expThresholds[unit.rank]) {
         // For example, a level 2 unit reaching rank 3 gains 40 health and 4 attack, and since 3 %
         // 3 is 0 it gains one skill point.
         ++unit.rank;
         // Levels 1, 2, 6 and 9 get +40 health and +4 attack, with a skill point every third rank;
         // others get +30 and +3, with a skill point every second rank. Reaching rank 6 adds a
         // skill point on both paths. Health is refilled to the new maximum.
         switch (unit.level) {
            // Levels 1, 2, 6 and 9 take the larger gain.
            case 1:
            case 2:
            case 6:
            case 9:
               unit.maxHealth += 40;
               unit.health = unit.maxHealth;
               unit.attackPower += 4;
               if (unit.rank % 3 == 0) {
                  ++unit.maxSkillPoints;
               }
               break;
            default:
               unit.maxHealth += 30;
               unit.health = unit.maxHealth;
               unit.attackPower += 3;
               // A default unit reaching rank 4 gains a skill point; one reaching rank 3 does not.
               if (unit.rank % 2 == 0) {
                  ++unit.maxSkillPoints;
               }
               break;
         }

         // The new totals are written back to the same row used for experience.
         if (MainCanvas.currentSlot == 0) {
            GameData.stageData[1][unit.level][0] = unit.rank;
            GameData.stageData[1][unit.level][1] = unit.maxHealth;
            GameData.stageData[1][unit.level][2] = unit.maxSkillPoints;
            GameData.stageData[1][unit.level][3] = unit.attackPower;
         } else {
            GameData.stageData[MainCanvas.currentSlot][unit.level][0] = unit.rank;
            GameData.stageData[MainCanvas.currentSlot][unit.level][1] = unit.maxHealth;
            GameData.stageData[MainCanvas.currentSlot][unit.level][2] = unit.maxSkillPoints;
            GameData.stageData[MainCanvas.currentSlot][unit.level][3] = unit.attackPower;
         }
         // True tells the caller that a rank was gained.
         return true;
      }

      return false;
   }

   private boolean checkBattleEnd() {
      // one side without units ends the battle
      byte enemyCount = 0;
      // Kind 8 is counted by neither side.
      byte playerCount = 0;
      Enumeration minionIter = minions.elements();

      while (minionIter.hasMoreElements()) {
         Unit unit;
         // Counts units below kind 8 and units above kind 8 separately.
         if ((unit = (Unit) minionIter.nextElement()).kind < 8) {
            ++enemyCount;
         } else if (unit.kind > 8) {
            ++playerCount;
         }
      }

      // The side below kind 8 is checked first, so when both counts are zero the result is 4.
      if (enemyCount == 0) {
         endGame(4);
         return true;
      } else if (playerCount == 0) {
         endGame(3);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Ends the battle when exactly one unit of the given kind's side is counted.
    */
   public final void checkWinLose(int kind) {
      byte aliveCount = 0;
      // A kind above 8 counts units above kind 8 and reports 3; otherwise it counts units below
      // kind 8 and reports 4. The battle ends only when exactly one is counted.
      int result = kind > 8 ? 3 : 4;
      Enumeration minionIter = minions.elements();

      while (minionIter.hasMoreElements()) {
         Unit unit = (Unit) minionIter.nextElement();
         if (result == 3 && unit.kind > 8) {
            ++aliveCount;
         } else if (result == 4 && unit.kind < 8) {
            ++aliveCount;
         }
      }

      // Zero or several counted units leave the battle running.
      if (aliveCount == 1) {
         endGame(result);
      }
   }

   /**
    * Hands the result code (3 or 4 in this class) to MainCanvas.endBattle.
    */
   private static void endGame(int result) {
      System.out.println("GameOver");
      MainCanvas.instance.endBattle(result);
   }
}
