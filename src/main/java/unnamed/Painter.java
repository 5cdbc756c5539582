/*
 * Draws the game's interface with MIDP Graphics: framed panels with gradient fills, unit status
 * panels, dialogue and story text revealed a character at a time, numbers from digit strips, and a
 * loading bar. Images, the font and the screen size all come from static GameData fields. Most
 * pictures are strips of equal cells, and one cell is shown by setting a clip rectangle and
 * offsetting the image so that cell falls inside it. drawBattlePanel and drawDialog first call
 * drawPanel for the frame, which leaves the clip at full screen, then draw portraits, icons and
 * text, using digitCount to right-align numbers drawn by drawDigits.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Renders UI panels, dialogue boxes, and unit status panels
public final class Painter {

    /**
     * Shows the rowIdx-th 9-pixel band of unitImages[14] as a bar along the bottom edge: the clip
     * stays in place while the image moves up 9*rowIdx pixels. The fill is
     * (screenWidth-4)*percent/100 pixels wide, drawn after a 2-pixel left cap as 20-pixel segments
     * that each repeat image columns 2 to 21. With screenWidth 176 and percent 40 the fill is 68
     * pixels: three segments and an 8-pixel remainder.
     */
    private static void drawBar(int rowIdx, int percent, Graphics g) {
        // Draw filled segments of progress bar
        g.setClip(0, GameData.screenHeight-9+3, 2, 9);
        g.drawImage(GameData.unitImages[14], 0, GameData.screenHeight-9-9*rowIdx+3, Graphics.TOP|Graphics.LEFT);
        for(int i=0;i<(GameData.screenWidth-4)*percent/100/20;i++) {
            g.setClip(2+i*20, GameData.screenHeight-9+3, 20, 9);
            g.drawImage(GameData.unitImages[14], 2+i*20-2, GameData.screenHeight-9-9*rowIdx+3, Graphics.TOP|Graphics.LEFT);
        }
        // Draw the partial final segment
        g.setClip(2+20*((GameData.screenWidth-4)*percent/100/20), GameData.screenHeight-9+3, (GameData.screenWidth-4)*percent/100%20, 9);
        g.drawImage(GameData.unitImages[14], 2+20*((GameData.screenWidth-4)*percent/100/20)-2, GameData.screenHeight-9-9*rowIdx+3, Graphics.TOP|Graphics.LEFT);
        // Only a full bar gets the right cap, which puts image columns 22 and 23 in the last 2
        // screen pixels.
        if (percent==100) {
            g.setClip(GameData.screenWidth-2, GameData.screenHeight-9+3, 2, 9);
            g.drawImage(GameData.unitImages[14], GameData.screenWidth-24, GameData.screenHeight-9-9*rowIdx+3, Graphics.TOP|Graphics.LEFT);
        }
    }
    
    /**
     * Units with kind above 8 get the bottom panel and the rest get the top one. A negative level
     * means there is no level icon, and portraitTypes and the level strips are skipped.
     */
    public final void drawBattlePanel(Graphics g, Unit unit) {
        if (unit.kind > 8) {
            // Bottom status panel

            if (unit.level >= 0) {
                // With a level, the style-3 frame sits 3 pixels higher than the style-0 frame used
                // without one.
                drawPanel(g, 0, GameData.screenHeight-53, GameData.screenWidth, 50, 3);
                // A portraitTypes value of 0 means no picture; higher values are 1-based indexes into
                // portraitImages.
                if (GameData.portraitTypes[unit.level]>0)
                    g.drawImage(GameData.portraitImages[GameData.portraitTypes[unit.level]-1], 2, GameData.screenHeight-48, Graphics.TOP|Graphics.LEFT);
            }
            else
                drawPanel(g, 0, GameData.screenHeight-50, GameData.screenWidth, 50, 0);
    
            // Draw unit type icons
            if (unit.level>=0) {
                // Two unitImages[10] frames hold the level and moveType icons. Levels 0 to 20 pick
                // a 13-pixel row of unitImages[5] and higher levels a row of unitImages[4], so
                // level 23 shows row 2, drawn 26 pixels higher.
                g.drawImage(GameData.unitImages[10], 39, GameData.screenHeight-48, Graphics.TOP|Graphics.LEFT);
                g.drawImage(GameData.unitImages[10], 39, GameData.screenHeight-27, Graphics.TOP|Graphics.LEFT);
                if (unit.level<21) {
                    g.setClip(40, GameData.screenHeight-45, 37, 13);
                    g.drawImage(GameData.unitImages[5], 40, GameData.screenHeight-45-unit.level*13, Graphics.TOP|Graphics.LEFT);
                }
                else {
                    g.setClip(40, GameData.screenHeight-45, 37, 13);
                    g.drawImage(GameData.unitImages[4], 40, GameData.screenHeight-45-(unit.level-21)*13, Graphics.TOP|Graphics.LEFT);
                }
                g.setClip(41, GameData.screenHeight-24, 37, 13);
                // moveType is 1-based: moveType 1 shows the first row of unitImages[6].
                g.drawImage(GameData.unitImages[6], 41, GameData.screenHeight-24-(unit.moveType-1)*13, Graphics.TOP|Graphics.LEFT);
            }
            else {
                // Without a level, a single frame sits between the two rows and shows only the
                // moveType icon.
                g.drawImage(GameData.unitImages[10], 39, GameData.screenHeight-33, Graphics.TOP|Graphics.LEFT);
                g.setClip(41, GameData.screenHeight-30, 37, 13);
                g.drawImage(GameData.unitImages[6], 41, GameData.screenHeight-30-(unit.moveType-1)*13, Graphics.TOP|Graphics.LEFT);
            }
    
            // Draw stat labels + values
            if (unit.level<0) {
                // The level-less layout moves its three rows 18 pixels down with translate, which
                // also moves the clips. The translate at the end must undo it, or every later
                // drawing on g stays shifted.
                g.translate(0, 18);
                g.setClip(82, GameData.screenHeight-56, 17, 10);
                g.drawImage(GameData.unitImages[8], 82, GameData.screenHeight-56, Graphics.TOP|Graphics.LEFT);
                // Numbers are right-aligned: digitCount*7 is the value's width in 7-pixel cells,
                // so its digits start at 101. Cell 10 of unitImages[7], shown by drawing the strip
                // 70 pixels left of a 7-wide clip, separates value and maximum. With health 35 and
                // maxHealth 120, health fills 101 to 115 and the separator 115 to 122. iCount then
                // becomes 14+4*7=42, so 120 ends at 143.
                int iCount = digitCount(unit.health)*7;
                drawDigits(unit.health, 101+iCount,GameData.screenHeight-56,0,GameData.unitImages[7], g);
                g.setClip(101+iCount, GameData.screenHeight-56, 7,10);
                g.drawImage(GameData.unitImages[7],101+iCount-70,GameData.screenHeight-56,Graphics.TOP|Graphics.LEFT);
                iCount = iCount+(digitCount(unit.maxHealth)+1)*7;
                drawDigits(unit.maxHealth, 101+iCount,GameData.screenHeight-56,0,GameData.unitImages[7], g);
    
        
                g.setClip(82, GameData.screenHeight-45, 17, 10);
                // unitImages[8] holds 10-pixel label rows. Drawing it 0, 10 or 20 pixels higher
                // shows the health, skill point or attack label.
                g.drawImage(GameData.unitImages[8], 82,GameData.screenHeight-55, Graphics.TOP|Graphics.LEFT);
                iCount = digitCount(unit.skillPoints)*7;
                drawDigits(unit.skillPoints, 101+iCount,GameData.screenHeight-45,0,GameData.unitImages[7], g);
                g.setClip(101+iCount, GameData.screenHeight-45, 7,10);
                g.drawImage(GameData.unitImages[7],101+iCount-70,GameData.screenHeight-45,Graphics.TOP|Graphics.LEFT);
                iCount = iCount+(digitCount(unit.maxSkillPoints)+1)*7;
                drawDigits(unit.maxSkillPoints, 101+iCount,GameData.screenHeight-45,0,GameData.unitImages[7], g);
    
                g.setClip(82, GameData.screenHeight-34, 17, 10);
                g.drawImage(GameData.unitImages[8], 82,GameData.screenHeight-54, Graphics.TOP|Graphics.LEFT);
                iCount = digitCount(unit.attackPower)*7;
                drawDigits(unit.attackPower, 101+iCount,GameData.screenHeight-34,0,GameData.unitImages[7], g);
                
                g.translate(0, -18);
            }
            else {
                // Two unitImages[10] frames side by side form one 66-pixel box. The second is
                // drawn 8 pixels left of its clip, so only part of it shows. The next clip limits
                // drawing to one 13-pixel row inside the box.
                g.setClip(82, GameData.screenHeight-48, 33, 19);
                g.drawImage(GameData.unitImages[10],82, GameData.screenHeight-48, Graphics.TOP|Graphics.LEFT);
                g.setClip(115, GameData.screenHeight-48, 33, 19);
                g.drawImage(GameData.unitImages[10],107, GameData.screenHeight-48, Graphics.TOP|Graphics.LEFT);
                g.setClip(82, GameData.screenHeight-46, 66, 13);
                // The level picks the strip (unitImages[15] to [20]) and levelBonuses[rank-1]
                // picks its 13-pixel row, so rank must be at least 1. Levels 3 and 6 use one row
                // less and level 9 two rows less: a levelBonuses value of 5 at level 9 shows row
                // 3, drawn 39 pixels higher. Levels 10 and up draw no icon here.
                switch(unit.level) {
                    case 0:g.drawImage(GameData.unitImages[15], 115, GameData.screenHeight-46-GameData.levelBonuses[unit.rank-1]*13, Graphics.TOP|Graphics.HCENTER);break;
                    case 1:g.drawImage(GameData.unitImages[16], 115, GameData.screenHeight-46-GameData.levelBonuses[unit.rank-1]*13, Graphics.TOP|Graphics.HCENTER);break;
                    case 2:g.drawImage(GameData.unitImages[17], 115, GameData.screenHeight-46-GameData.levelBonuses[unit.rank-1]*13, Graphics.TOP|Graphics.HCENTER);break;
                    case 3:;
                    case 6:g.drawImage(GameData.unitImages[18], 115, GameData.screenHeight-46-(GameData.levelBonuses[unit.rank-1]-1)*13, Graphics.TOP|Graphics.HCENTER);break;
                    case 4:;
                    case 5:;
                    case 7:;
                    case 8:g.drawImage(GameData.unitImages[19], 115, GameData.screenHeight-46-GameData.levelBonuses[unit.rank-1]*13, Graphics.TOP|Graphics.HCENTER);break;
                    case 9:g.drawImage(GameData.unitImages[20], 115, GameData.screenHeight-46-(GameData.levelBonuses[unit.rank-1]-2)*13, Graphics.TOP|Graphics.HCENTER);break;
                }
    
                // Health sits at screenHeight-28 and skill points 11 pixels lower. Attack shares
                // the skill-point row, starting at x 126.
                g.setClip(82, GameData.screenHeight-28, 17, 10);
                g.drawImage(GameData.unitImages[8], 82,GameData.screenHeight-28, Graphics.TOP|Graphics.LEFT);
                int iCount = digitCount(unit.health)*7;
                drawDigits(unit.health, 101+iCount,GameData.screenHeight-28,0,GameData.unitImages[7], g);
                g.setClip(101+iCount, GameData.screenHeight-28, 7,10);
                g.drawImage(GameData.unitImages[7],101+iCount-70,GameData.screenHeight-28,Graphics.TOP|Graphics.LEFT);
                iCount = iCount+(digitCount(unit.maxHealth)+1)*7;
                drawDigits(unit.maxHealth, 101+iCount,GameData.screenHeight-28,0,GameData.unitImages[7], g);
        
                g.setClip(82, GameData.screenHeight-17, 17, 10);
                g.drawImage(GameData.unitImages[8], 82,GameData.screenHeight-27, Graphics.TOP|Graphics.LEFT);
                iCount = digitCount(unit.skillPoints)*7;
                drawDigits(unit.skillPoints, 101+iCount,GameData.screenHeight-17,0,GameData.unitImages[7], g);
                g.setClip(101+iCount, GameData.screenHeight-17, 7,10);
                g.drawImage(GameData.unitImages[7],101+iCount-70,GameData.screenHeight-17,Graphics.TOP|Graphics.LEFT);
                iCount = iCount+(digitCount(unit.maxSkillPoints)+1)*7;
                drawDigits(unit.maxSkillPoints, 101+iCount,GameData.screenHeight-17,0,GameData.unitImages[7], g);

                g.setClip(126, GameData.screenHeight-17, 17, 10);
                g.drawImage(GameData.unitImages[8], 126,GameData.screenHeight-37, Graphics.TOP|Graphics.LEFT);
                iCount = digitCount(unit.attackPower)*7;
                drawDigits(unit.attackPower, 145+iCount,GameData.screenHeight-17,0,GameData.unitImages[7], g);

                // Draw experience and level indicator
                drawBar(1, 100, g);
                // Row 1 is drawn full first, then row 0 over it with the progress inside the
                // current rank. With thresholds 100 and 250 and experience 160, the percent is
                // 60*100/150 = 40. From rank 10 on the bar is full, so expThresholds needs at
                // least 10 entries.
                if (unit.rank<10)
                    drawBar(0, (unit.experience-GameData.expThresholds[unit.rank-1])*100/(GameData.expThresholds[unit.rank]-GameData.expThresholds[unit.rank-1]), g);
                else
                    drawBar(0, 100, g);
                // The rank number goes at the bottom left, labelled by row 3 of unitImages[8],
                // drawn 30 pixels above its clip.
                g.setClip(2, GameData.screenHeight-10, 17, 10);
                g.drawImage(GameData.unitImages[8], 2,GameData.screenHeight-40, Graphics.TOP|Graphics.LEFT);
                iCount = digitCount(unit.rank)*7;
                drawDigits(unit.rank, 21+iCount,GameData.screenHeight-10,0,GameData.unitImages[7], g);
            }
        }
        else {
            // Top status panel
            drawPanel(g, 0, 0, GameData.screenWidth, 50, 1);
            // The top panel draws its picture only when a level is set and its portraitTypes value is
            // nonzero.
            if (unit.level >= 0 && GameData.portraitTypes[unit.level]>0)
                g.drawImage(GameData.portraitImages[GameData.portraitTypes[unit.level]-1], GameData.screenWidth-38, 5, Graphics.TOP|Graphics.LEFT);

            // Draw unit type icons
            if (unit.level>=0) {
                // Same icon layout as the bottom panel, but with the frames at x 12 and the rows
                // measured from the top edge.
                g.drawImage(GameData.unitImages[10], 12, 7, Graphics.TOP|Graphics.LEFT);
                g.drawImage(GameData.unitImages[10], 12, 27, Graphics.TOP|Graphics.LEFT);
                if (unit.level<21) {
                    g.setClip(13, 10, 37, 13);
                    g.drawImage(GameData.unitImages[5], 13, 10-unit.level*13, Graphics.TOP|Graphics.LEFT);
                }
                else {
                    g.setClip(13, 10, 37, 13);
                    g.drawImage(GameData.unitImages[4], 13, 10-(unit.level-21)*13, Graphics.TOP|Graphics.LEFT);
                }
                g.setClip(14, 30, 37, 13);
                g.drawImage(GameData.unitImages[6], 14, 30-(unit.moveType-1)*13, Graphics.TOP|Graphics.LEFT);
            }
            else {
                g.drawImage(GameData.unitImages[10], 12, 17, Graphics.TOP|Graphics.LEFT);
                g.setClip(14, 20, 37, 13);
                g.drawImage(GameData.unitImages[6], 14, 20-(unit.moveType-1)*13, Graphics.TOP|Graphics.LEFT);
            }
            
            // Draw stat labels + values
            g.setClip(55, 12, 17, 10);
            // The top panel shows health with its maximum, and attack, but no skill points. The
            // attack label is row 2 of unitImages[8], drawn 20 pixels above its clip.
            g.drawImage(GameData.unitImages[8], 55, 12, Graphics.TOP|Graphics.LEFT);
            int iCount = digitCount(unit.health)*7;
            drawDigits(unit.health, 74+iCount, 12, 0, GameData.unitImages[7], g);
            g.setClip(74+iCount, 12, 7,10);
            g.drawImage(GameData.unitImages[7], 74+iCount-70, 12, Graphics.TOP|Graphics.LEFT);

            iCount = iCount+(digitCount(unit.maxHealth)+1)*7;
            drawDigits(unit.maxHealth, 74+iCount, 12,0,GameData.unitImages[7], g);
    
            g.setClip(55, 23, 177, 10);
            g.drawImage(GameData.unitImages[8], 55, 3, Graphics.TOP|Graphics.LEFT);
    
            iCount = digitCount(unit.attackPower)*7;
            drawDigits(unit.attackPower, 74+iCount, 23,0,GameData.unitImages[7], g);
        }
    }


    /**
     * Draws n right-aligned to end at x, using the top half of an 11-cell strip: digits 1..9 are
     * in cells 0..8 and 0 is in cell 9. spacing adds room between digits. A negative n draws
     * nothing.
     */
    public static void drawNumber(int n, int x, int y, int spacing, Image image, Graphics g) {
        int width = image.getWidth()/11;
        int height = image.getHeight()/2;
        // The loop draws nothing for 0, so 0 is drawn on its own; x-7 assumes 7-pixel cells.
        if (n==0) {
            g.setClip(x-7, y, width, height);
            g.drawImage(image, x-7-9*width, y, Graphics.TOP|Graphics.LEFT);
            return;
        }
        // Digits are taken from the lowest up. For n 105, x 100, width 7 and spacing 0: 5 is drawn
        // at 93 showing cell 4, 0 at 86 showing cell 9, and 1 at 79 showing cell 0. The clip is
        // half the image tall, so only the top half shows.
        int i = n;
        while (i > 0) {
            int mod = i % 10;
            i = i / 10;
            // Each digit moves left by width+spacing before it is drawn, so the lowest digit ends
            // at x.
            x = x - (width+spacing);
            g.setClip(x, y, width, height);
            if (mod != 0) {
                g.drawImage(image, x-(mod-1)*width, y, Graphics.TOP|Graphics.LEFT);
            }
            else {
                g.drawImage(image, x-9*width, y, Graphics.TOP|Graphics.LEFT);
            }
        }
    }

    // Same as drawNumber, but shows the lower half of the digit strip
    public static void drawNumberLowerHalf(int n, int x, int y, int spacing, Image image, Graphics g) {
        int width = image.getWidth()/11;
        int height = image.getHeight()/2;
        if (n==0) {
            g.setClip(x-7, y, width, height);
            // Drawing the strip height pixels above the clip puts its lower half in view.
            g.drawImage(image, x-7-9*width, y-height, Graphics.TOP|Graphics.LEFT);
            return;
        }
        int i = n;
        while (i > 0) {
            int mod = i % 10;
            i = i / 10;
            x = x - (width+spacing);
            g.setClip(x, y, width, height);
            if (mod != 0) {
                g.drawImage(image, x-(mod-1)*width, y-height, Graphics.TOP|Graphics.LEFT);
            }
            else {
                g.drawImage(image, x-9*width, y-height, Graphics.TOP|Graphics.LEFT);
            }
        }
    }

    // Draws a story line character by character, then a blinking prompt once it is complete
    public static void drawStoryText(int page, Graphics g, int line, int charLimit, int tick) {
        int i = 0;
        int rowOffset = 0;
        int itemIdx = 0;
        g.setFont( GameData.font );
        g.setColor(0xffffff);
        for(;i<GameData.chapterTexts[page][line].length();i++) {
            // Returning here while characters remain also keeps the prompt hidden until the whole
            // line has been drawn.
            if (i>charLimit)
                return;
            // Rows hold 11 characters, 15 pixels apart, and rows are 16 pixels apart.
            g.drawChar(GameData.chapterTexts[page][line].charAt(i), 7+itemIdx*15, 150+rowOffset*16, Graphics.TOP|Graphics.LEFT);
            itemIdx++;
            if (itemIdx>10) {
                rowOffset++;
                itemIdx = 0;
            }
        }
        // The prompt blinks on tick, shown while tick/5 is even: ticks 0 to 4 show it and ticks 5
        // to 9 hide it.
        if (i==GameData.chapterTexts[page][line].length() && tick/5%2==0)
            g.drawImage(GameData.storyImages[4], 157, 198, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * charIdx picks a 14-character page of the line and a position in it. charIdx/14*14 is where
     * the page starts, and characters up to offset charIdx%14 are drawn. With charIdx 20 the page
     * starts at 14 and characters 14 to 20 show. Rows hold 7 characters, so one page fills two
     * rows.
     */
    public final void drawDialog(Graphics g, int line, int scene, int charIdx) {
        int i = 0;
        int rowOffset = 0;
        int itemIdx = 0;
        int speaker;
        // Check if message is for top or bottom dialogue box
        if ((speaker = GameData.dialoguePortraits[scene][line])<21) {
            // Layout values below 21 use the bottom box. The same value also indexes portraitTypes for
            // the picture.
            drawPanel(g, 0, GameData.screenHeight-50, GameData.screenWidth, 50, 3);
            if (GameData.portraitTypes[speaker]>0)
                g.drawImage(GameData.portraitImages[GameData.portraitTypes[speaker]-1], 2, GameData.screenHeight-45, Graphics.TOP|Graphics.LEFT);
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.setColor(0xffffff);
            g.setFont( GameData.font );
            for(;i+charIdx/14*14<GameData.dialogueLines[scene][line].length();i++) {
                if (i>charIdx%14)
                    break;
                // The box has two text rows and three equal gaps of (50-2*fontHeight)/3 pixels.
                // With fontHeight 12 the gap is 8, so the rows start 8 and 28 pixels below the box
                // top.
                g.drawChar(GameData.dialogueLines[scene][line].charAt(i+charIdx/14*14), 39+itemIdx*15, GameData.screenHeight-50+(50-GameData.fontHeight*2)/3+(GameData.fontHeight+(50-GameData.fontHeight*2)/3)*rowOffset, Graphics.TOP|Graphics.LEFT);
                itemIdx++;
                if (itemIdx>6) {
                    rowOffset++;
                    itemIdx = 0;
                }
            }
        }
        else {
            // Layout values of 21 and above use the top box, with the portrait at the right and
            // text from x 16, so portraitTypes must also have entries for them.
            drawPanel(g, 0, 0, GameData.screenWidth, 50, 1);
            if (GameData.portraitTypes[speaker]>0)
                g.drawImage(GameData.portraitImages[GameData.portraitTypes[speaker]-1], GameData.screenWidth-38, 5, Graphics.TOP|Graphics.LEFT);
            g.setClip(0, 0, 176, 208);
            g.setColor(0xffffff);
            g.setFont( GameData.font );
            for(;i+charIdx/14*14<GameData.dialogueLines[scene][line].length();i++) {
                if (i>charIdx%14)
                    break;
                g.drawChar(GameData.dialogueLines[scene][line].charAt(i+charIdx/14*14), 16+itemIdx*15, 0+(50-GameData.fontHeight*2)/3+(GameData.fontHeight+(50-GameData.fontHeight*2)/3)*rowOffset, Graphics.TOP|Graphics.LEFT);
                itemIdx++;
                if (itemIdx>6) {
                    rowOffset++;
                    itemIdx = 0;
                }
            }
        }
    }

    /**
     * Works like drawNumber but clips to the full image height, so the strip is one row of 11
     * cells. Its x-7 and the callers' offsets assume 7-pixel cells. A negative n draws nothing.
     */
    private static void drawDigits(int n, int x, int y, int spacing, Image image, Graphics g) {
        int width = image.getWidth()/11;
        int height = image.getHeight();
        if (n==0) {
            g.setClip(x-7, y, width, height);
            g.drawImage(image, x-7-9*width, y, Graphics.TOP|Graphics.LEFT);
            return;
        }
        int i = n;
        while (i > 0) {
            int mod = i % 10;
            i = i / 10;
            x = x - (width+spacing);
            g.setClip(x, y, width, height);
            if (mod != 0) {
                g.drawImage(image, x-(mod-1)*width, y, Graphics.TOP|Graphics.LEFT);
            }
            else {
                g.drawImage(image, x-9*width, y, Graphics.TOP|Graphics.LEFT);
            }
        }
    }

    /**
     * Counts decimal digits by repeated division but never returns less than 1. 120 gives 3, while
     * 0 and any negative n give 1. Callers multiply the result by 7 to get a number's width.
     */
    public static int digitCount(int n) {
        int i = 0;
        while (n > 0) {
            n = n / 10;
            i++;
        }
        if (i==0)
            ++i;
        return i;
    }

    /**
     * Clears the screen to black and draws a bar 139 pixels wide, centred horizontally just below
     * the middle. The track is 23 six-pixel cells of iconImages[0], and iconImages[1] is clipped
     * to 139*current/total pixels over it, with the percentage below. total must be nonzero. With
     * current 3 and total 4 the fill is 104 pixels and the text reads 75%.
     */
    public static void drawProgress(Graphics g, int current, int total) {
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        for(int i=0;i<23;i++) {
            g.setClip((GameData.screenWidth-139)/2+i*6, GameData.screenHeight/2+20, 6, 10);
            g.drawImage(GameData.iconImages[0], (GameData.screenWidth-139)/2+i*6, GameData.screenHeight/2+20, Graphics.TOP|Graphics.LEFT);
        }
        g.setClip((GameData.screenWidth-139)/2, GameData.screenHeight/2+20, 139*current/total, 10);
        g.drawImage(GameData.iconImages[1], (GameData.screenWidth-139)/2, GameData.screenHeight/2+20, Graphics.TOP|Graphics.LEFT);
        g.setClip(0, 0, 176, 220);
        g.setColor(3,53,254);
        g.drawString(current*100/total+"%", 88, 140, Graphics.TOP|Graphics.HCENTER);
    }

    /**
     * t picks the frame style. 0 and 2 use panelImages 8*t..8*t+7. 1 uses 8..15 with the left
     * corners mirrored (drawRegion with Sprite.TRANS_MIRROR). 3 uses 0..7 with the right
     * corners mirrored. Other values draw no frame.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int t) {
        // Reset first so that a clip left by earlier drawing cannot cut the frame.
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
    
        // The top corners [2+8t] and [0+8t] span the first 36 pixels of height, and the bottom
        // corners [6+8t] and [4+8t] are 16 by 16. Each edge tile repeats every 16 pixels. The
        // loops run one step past the span, and the clip trims the overhang. The side edges start
        // at y+36 and cover h-52 pixels, so they end where the bottom corners begin.
        if (t==0 || t==2) {
            g.drawImage(GameData.panelImages[2+8*t],x,y,Graphics.TOP|Graphics.LEFT);
            g.drawImage(GameData.panelImages[6+8*t],x,y+h-16,Graphics.TOP|Graphics.LEFT);
        
            g.drawImage(GameData.panelImages[0+8*t],x+w-36,y,Graphics.TOP|Graphics.LEFT);
            g.drawImage(GameData.panelImages[4+8*t],x+w-16,y+h-16,Graphics.TOP|Graphics.LEFT);
        
                
            g.setClip(x+10, y, w-46, 36);
            for(int i=0;i<=(w-46)/16;i++) {
                g.drawImage(GameData.panelImages[1+8*t], x+10+i*16,y,Graphics.TOP|Graphics.LEFT);
            }
                        
            g.setClip(x+16, y+h-4, w-32, 4);
            for(int i=0;i<=(w-32)/16;i++) {
                g.drawImage(GameData.panelImages[7+8*t], x+16+i*16,y+h-4,Graphics.TOP|Graphics.LEFT);
            }
        
            g.setClip(x, y+36, 4, h-52);
            for(int i=0;i<=(h-52)/16;i++) {
                g.drawImage(GameData.panelImages[5+8*t], x,y+36+i*16,Graphics.TOP|Graphics.LEFT);
            }

            g.setClip(x+w-5, y+36, 5, h-52);
            for(int i=0;i<=(h-52)/16;i++) {
                g.drawImage(GameData.panelImages[3+8*t], x+w-5,y+36+i*16,Graphics.TOP|Graphics.LEFT);
            }
        
        
        }
        else if (t==1) {
            // Style 1 has a single top-corner image, panelImages[10]. It is mirrored on the left
            // and drawn unchanged 10 pixels from the right. Bottom corner [12] is used the same
            // way.
            g.drawRegion(GameData.panelImages[10], 0, 0, 10, 36, Sprite.TRANS_MIRROR, x, y, Graphics.TOP|Graphics.LEFT);
            g.drawRegion(GameData.panelImages[4+8*t], 0, 0, 16, 16, Sprite.TRANS_MIRROR, x, y+h-16,Graphics.TOP|Graphics.LEFT);
            
            g.drawImage(GameData.panelImages[10],x+w-10,y,Graphics.TOP|Graphics.LEFT);
            g.drawImage(GameData.panelImages[4+8*t],x+w-16,y+h-16,Graphics.TOP|Graphics.LEFT);

            g.setClip(x+10, y, w-20, 36);
            for(int i=0;i<=(w-26)/16;i++) {
                g.drawImage(GameData.panelImages[1+8*t], x+10+i*16,y,Graphics.TOP|Graphics.LEFT);
            }

            g.setClip(x+16, y+h-4, w-32, 4);
            for(int i=0;i<=(w-32)/16;i++) {
                g.drawImage(GameData.panelImages[7+8*t], x+16+i*16,y+h-4,Graphics.TOP|Graphics.LEFT);
            }

            g.setClip(x, y+36, 4, h-52);
            for(int i=0;i<=(h-52)/16;i++) {
                g.drawImage(GameData.panelImages[5+8*t], x,y+36+i*16,Graphics.TOP|Graphics.LEFT);
            }

            g.setClip(x+w-5, y+36, 5, h-52);
            for(int i=0;i<=(h-52)/16;i++) {
                g.drawImage(GameData.panelImages[3+8*t], x+w-5,y+36+i*16,Graphics.TOP|Graphics.LEFT);
            }
            
        }
        else if (t==3) {
            // Style 3 puts the style-0 corners [2] and [6] on the left and mirrored copies of them
            // on the right.
            g.drawImage(GameData.panelImages[2],x,y,Graphics.TOP|Graphics.LEFT);
            g.drawImage(GameData.panelImages[6],x,y+h-16,Graphics.TOP|Graphics.LEFT);

            g.drawRegion(GameData.panelImages[2], 0, 0, 10, 36, Sprite.TRANS_MIRROR, x+w-10, y, Graphics.TOP|Graphics.LEFT);
            g.drawRegion(GameData.panelImages[6], 0, 0, 16, 16, Sprite.TRANS_MIRROR, x+w-16, y+h-16,Graphics.TOP|Graphics.LEFT);

            g.setClip(x+10, y, w-20, 36);
            for(int i=0;i<=(w-20)/16;i++) {
                g.drawImage(GameData.panelImages[1], x+10+i*16,y,Graphics.TOP|Graphics.LEFT);
            }

            g.setClip(x+16, y+h-4, w-32, 4);
            for(int i=0;i<=(w-32)/16;i++) {
                g.drawImage(GameData.panelImages[7], x+16+i*16,y+h-4,Graphics.TOP|Graphics.LEFT);
            }

            g.setClip(x, y+36, 4, h-52);
            for(int i=0;i<=(h-52)/16;i++) {
                g.drawImage(GameData.panelImages[5], x,y+36+i*16,Graphics.TOP|Graphics.LEFT);
            }

            g.setClip(x+w-5, y+36, 5, h-52);
            for(int i=0;i<=(h-52)/16;i++) {
                g.drawImage(GameData.panelImages[3], x+w-5,y+36+i*16,Graphics.TOP|Graphics.LEFT);
            }
            
        }
        
        // The interior starts below the 36-pixel top and stops 4 pixels above the bottom. A
        // gradient is drawn only when h>40, which also keeps the divisions by h-40 from dividing
        // by zero.
        g.setClip(x+4, y+36, w-8, h-40);
        
        if (h>40) {
            if (t==0 || t==3) {
                // Each channel of row i moves from its start value by i*(delta*100/(h-40))/100.
                // For style 0 with h 50 (10 rows), row 5 gets red 46-270*5/100=33, green
                // 114+800*5/100=154 and blue 136+400*5/100=156.
                for(int i=0;i<h-40;i++) {
                    g.setColor(46-(i)*(2700/(h-40))/100,114-(i)*(-8000/(h-40))/100,136-(i)*(-4000/(h-40))/100);
                    g.drawRect(x+4,y+36+i,w-9,1);
                }
            }
            else if (t==1) {
                for(int i=0;i<h-40;i++) {
                    g.setColor(171-(i)*(-2600/(h-40))/100,81-(i)*(-5300/(h-40))/100,21-(i)*(700/(h-40))/100);
                    g.drawRect(x+4,y+36+i,w-8,1);
                }
            }
            else if (t==2) {
                for(int i=0;i<h-40;i++) {
                    g.setColor(7-(i)*(-1300/(h-40))/100,176-(i)*(-3100/(h-40))/100,0-(i)*(0/(h-40))/100);
                    g.drawRect(x+4,y+36+i,w-9,1);
                }
            }
        }

        // Leaves the clip at full screen, because drawBattlePanel and drawDialog draw portraits
        // right after drawPanel without setting a clip.
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
    }
}
