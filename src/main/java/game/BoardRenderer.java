/*
 * Draws the game's map overlays, info panels, menus and scrolling text through one shared
 * instance, reading screen state from the canvas and drawing from the TileMap sprite sheets. Map
 * positions are tile indices scaled by 24 pixels and shifted by cameraBounds[6] and [7], and most
 * sprites are placed at the tile centre, 12 pixels in. The text panels share one scroll state:
 * setText fills lines and the text rectangle and calls scroll, scroll keeps scrollStart and
 * scrollEnd inside lines, and each text method draws only lines[scrollStart..scrollEnd) plus
 * arrows when lines lie outside that window. Numbers are built from digit sprites by drawDigits,
 * and the minimap keeps its own tile offset, which only scrollMap changes.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BoardRenderer {
   /**
    * Single shared instance, created on the first getInstance call.
    */
   private static BoardRenderer instance;
   private GameScreen canvas;
   /**
    * Text rows drawn by the scrolling panels; setText rebuilds it, and because it is public it can
    * also be replaced directly.
    */
   public String[] lines;
   /**
    * Number of rows that fit in the text rectangle; scroll uses it to size the window. It stays 8
    * until setText or setListRange changes it.
    */
   private int visibleRows = 8;
   /**
    * Highlighted row in the chapter, level and campaign menus, compared against absolute line
    * indices rather than positions in the window.
    */
   public int selected;
   /**
    * The drawn window runs from scrollStart inclusive to scrollEnd exclusive.
    */
   private int scrollStart;
   private int scrollEnd;
   /**
    * Outer panel rectangle filled by the info, result, options, note and minimap screens, and used
    * to restore the clip after a health bar.
    */
   private int panelX;
   private int panelY;
   private int panelWidth;
   private int panelHeight;
   /**
    * Inner text rectangle; rows are placed from textX and textY, and the minimap uses its width
    * and height as the view size.
    */
   private int textX;
   private int textY;
   private int textWidth;
   private int textHeight;
   private TileMap sprites = null;
   /**
    * Main menu icons, indexed by level and then by item. Level 0 has five entries and levels 1 and
    * 2 have three, so the itemCount passed to drawMainMenu must not exceed those.
    */
   private static final int[][] iconIndexTable = new int[][]{{2, 3, 4, 5, 6}, {7, 8, 9}, {10, 11, 8}};
   /**
    * Pixel step between digits in drawDigits, indexed by the same style value (0 to 3).
    */
   private static final int[] digitSpacing = new int[]{8, 6, 5, 7};
   /**
    * Only index 2 is read here: drawLevelResult places values 16 * 6 = 96 pixels right of their
    * labels.
    */
   private static final int[] columnWidths = new int[]{6, 6, 6, 5, 12, 12, 4};
   /**
    * Minimap view origin in tiles. Only scrollMap changes it, and it is kept between draws.
    */
   private int mapOffsetX = 0;
   private int mapOffsetY = 0;

   /**
    * Passing -1 for x centres the text horizontally with the canvas font; -1 for y gives (height -
    * fontHeight) >> 1, since minus binds tighter than the shift. Example: width 176 and a 40-pixel
    * string give x = 68.
    */
   private void drawText(Graphics graphics, String text, int x, int y, int color) {
      graphics.setColor(color);
      if(x == -1) {
         x = (this.canvas.width - this.canvas.font.stringWidth(text)) >> 1;
      }

      if(y == -1) {
         y = this.canvas.height - this.canvas.fontHeight >> 1;
      }

      graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * drawRect covers width + 1 by height + 1 pixels, so the outline spans w - 1 by h + 1 over the
    * filled box.
    */
   private static void drawPanelBox(Graphics graphics, int x, int y, int w, int h) {
      graphics.setColor(7957318);
      graphics.fillRect(x, y, w, h);
      graphics.setColor(14013649);
      graphics.drawRect(x, y, w - 2, h);
   }

   /**
    * Caches the canvas and sprite-sheet singletons, so both must be ready before the first
    * getInstance call.
    */
   private BoardRenderer() {
      this.canvas = GameCanvas.getInstance();
      this.sprites = TileMap.getInstance();
   }

   public static BoardRenderer getInstance() {
      if(instance == null) {
         instance = new BoardRenderer();
      }

      return instance;
   }

   public final void setPanelBounds(int x, int y, int w, int h) {
      this.panelX = x;
      this.panelY = y;
      this.panelWidth = w;
      this.panelHeight = h;
   }

   /**
    * Unlike setText, this leaves lines and the scroll window unchanged.
    */
   public final void setTextBounds(int x, int y, int w, int h) {
      this.textX = x;
      this.textY = y;
      this.textWidth = w;
      this.textHeight = h;
   }

   /**
    * Shows the stats of the tile at grid (x, y). Panels go on the side away from the tile: when
    * its left edge x * 24 lies in the right half of the screen they sit at the left edge,
    * otherwise at the right. Example: width 176 and x = 4 give 96 >= 88, so the left side.
    */
   public final void drawTileInfo(Graphics graphics, int x, int y) {
      Piece unit;
      String label;
      // Unit stats take two rows near the bottom, fontHeight * 4 and * 3 above the screen bottom;
      // both rows use the left x computed from the attack label's width.
      if((unit = this.canvas.board.unitGrid[x][y]) != null) {
         label = "攻 " + unit.getAttack();
         String text2 = "防 " + unit.getDefense();
         int text2X;
         if(x * 24 >= this.canvas.width / 2) {
            drawPanelBox(graphics, 0, this.canvas.getHeight() - this.canvas.fontHeight * 4 - 2, this.canvas.font.stringWidth(label) + 10, this.canvas.fontHeight * 2 + 2);
            this.drawText(graphics, label, 2, this.canvas.getHeight() - this.canvas.fontHeight * 4, 13805612);
            text2X = 2;
         } else {
            drawPanelBox(graphics, this.canvas.width - this.canvas.font.stringWidth(label) - 10, this.canvas.getHeight() - this.canvas.fontHeight * 4 - 2, this.canvas.font.stringWidth(label) + 12, this.canvas.fontHeight * 2 + 2);
            this.drawText(graphics, label, this.canvas.width - this.canvas.font.stringWidth(label) - 3, this.canvas.getHeight() - this.canvas.fontHeight * 4, 13805612);
            text2X = this.canvas.width - this.canvas.font.stringWidth(label) - 3;
         }

         this.drawText(graphics, text2, text2X, this.canvas.getHeight() - this.canvas.fontHeight * 3, 13805612);
      }

      Unit building;
      // Without a building the top panel shows TileData.getTile for the terrain kind under the
      // tile; with one it shows building stats 0 and 4 and a health bar.
      if((building = this.canvas.board.buildingGrid[x][y]) == null) {
         label = "地 " + TileData.getTile(((TileData)this.canvas.board.layers[0][x][y]).kind, 0);
         int labelX;
         if(x * 24 >= this.canvas.width / 2) {
            drawPanelBox(graphics, 0, 1, this.canvas.font.stringWidth(label) + 4, this.canvas.fontHeight + 2);
            labelX = 2;
         } else {
            drawPanelBox(graphics, this.canvas.width - this.canvas.font.stringWidth(label) - 2, 1, this.canvas.font.stringWidth(label) + 3, this.canvas.fontHeight + 2);
            labelX = this.canvas.width - this.canvas.font.stringWidth(label) - 1;
         }

         this.drawText(graphics, label, labelX, 3, 13805612);
      } else {
         label = "地 " + building.getStat(0);
         String labelDefense = "防 " + building.getStat(4);
         // Panel width comes from the second label plus 25 pixels, which leaves room beside the
         // text.
         int labelDefenseWidth = this.canvas.font.stringWidth(labelDefense) + 25;
         int x2;
         if(x * 24 >= this.canvas.width / 2) {
            drawPanelBox(graphics, 0, 1, labelDefenseWidth + 2, this.canvas.fontHeight * 3 + 3);
            this.drawText(graphics, label, 1, 3, 13805612);
            this.drawText(graphics, labelDefense, 1, 2 + this.canvas.fontHeight + 1, 13805612);
            graphics.setColor(16777215);
            graphics.fillRoundRect(2, 2 + this.canvas.fontHeight * 2 + 2, 35, 7, 3, 4);
            graphics.setColor(16711680);
            x2 = 3;
         } else {
            drawPanelBox(graphics, this.canvas.width - labelDefenseWidth - 2 - 1, 1, labelDefenseWidth + 4, this.canvas.fontHeight * 3 + 2);
            this.drawText(graphics, label, this.canvas.width - labelDefenseWidth - 2, 3, 13805612);
            this.drawText(graphics, labelDefense, this.canvas.width - labelDefenseWidth - 2, 2 + this.canvas.fontHeight + 1, 13805612);
            graphics.setColor(16777215);
            graphics.fillRoundRect(this.canvas.width - labelDefenseWidth - 3, 2 + this.canvas.fontHeight * 2 + 2, 35, 7, 3, 4);
            graphics.setColor(16711680);
            x2 = this.canvas.width - labelDefenseWidth - 2;
         }

         // The bar length is health / 3 over a 35-pixel backing, so health 90 gives 30 pixels and
         // 105 fills it.
         graphics.fillRoundRect(x2, 2 + this.canvas.fontHeight * 2 + 3, building.health / 3, 5, 2, 2);
      }
   }

   /**
    * Converts tile (x, y) to the tile centre in screen pixels and raises it 2 pixels per lift
    * step. The value is then drawn both as a string and as style-2 digits.
    */
   public final void drawEffect(Graphics graphics, int x, int y, int value, int lift) {
      x = x * 24 + 12 + this.canvas.board.cameraBounds[6];
      y = y * 24 + 12 - lift * 2 + this.canvas.board.cameraBounds[7];
      graphics.drawString("" + value, x, y, Graphics.TOP | Graphics.LEFT);
      this.drawDigits(graphics, value, x, y, 2);
   }

   /**
    * level is the animation step. Steps 0 to 7 draw frame level of the hit sprite; from step 3 the
    * damage numbers are drawn and rise 2 pixels per step, so steps 3 to 7 show both.
    */
   public final void drawAttackEffect(Graphics graphics, int sprite, int col, int row, int level) {
      graphics.setColor(1044480);
      if(level < 8) {
         int unitInfoX = col * 24 + 12 + this.canvas.board.cameraBounds[6];
         int unitInfoY = row * 24 + 12 + this.canvas.board.cameraBounds[7];
         this.sprites.drawCell(graphics, 29, sprite, level, unitInfoX, unitInfoY);
      }

      if(level > 2) {
         int unitInfoX = col * 24 + 12 + this.canvas.board.cameraBounds[6];
         int unitInfoY = row * 24 - level * 2 + this.canvas.board.cameraBounds[7];
         int terrainInfoY = row * 24 + 12 - level * 2 + this.canvas.board.cameraBounds[7];
         // combatResult[0] goes over a unit in style 2. combatResult[1] goes over a building 12
         // pixels lower in style 3, except for buildings whose row is 0 or 2.
         if(this.canvas.board.unitGrid[col][row] != null) {
            this.drawDigits(graphics, this.canvas.combatResult[0], unitInfoX, unitInfoY, 2);
         }

         if(this.canvas.board.buildingGrid[col][row] != null && this.canvas.board.buildingGrid[col][row].row != 0 && this.canvas.board.buildingGrid[col][row].row != 2) {
            this.drawDigits(graphics, this.canvas.combatResult[1], unitInfoX, terrainInfoY, 3);
         }
      }

   }

   /**
    * For side 0 the banner names the player as currentPlayer + 1. For side 1 it shows the round,
    * turnCount / 2 + 1, so turnCount 5 shows round 3. Any other side still draws the bar, but with
    * empty text.
    */
   public final void drawTurnBanner(Graphics graphics) {
      fillBlackRect(graphics, 0, this.canvas.height / 2 - 20, this.canvas.width, 40);
      String text = "";
      StringBuffer stringBuffer;
      if(this.canvas.side == 0) {
         stringBuffer = new StringBuffer();
         stringBuffer.append("玩家").append(this.canvas.board.currentPlayer + 1);
         stringBuffer.append(" ").append("回合");
         text = stringBuffer.toString();
      } else if(this.canvas.side == 1) {
         stringBuffer = new StringBuffer();
         stringBuffer.append("回合").append(1 + this.canvas.board.turnCount / 2);
         text = stringBuffer.toString();
      }

      graphics.drawString(text, this.canvas.width / 2, this.canvas.height / 2 - this.canvas.fontHeight / 2 + 10, Graphics.HCENTER | Graphics.BASELINE);
   }

   /**
    * texts is indexed by unit.typeId, so it needs an entry for every type that can be shown.
    */
   public final void drawPieceInfo(Graphics graphics, Piece unit, String[] texts) {
      fillBlackRect(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
      this.sprites.drawObjectAt(graphics, -1, unit, 0, this.canvas.width / 2, 15);
      this.sprites.drawCell(graphics, 32, 2, 0, 20, 10);
      // The clip limits the filled bar frame to life * 40 / 100 pixels, so life 50 shows 20 of 40.
      // flag > 0 picks frame 2 over frame 1, and the clip is reset to the panel before the stats
      // are drawn.
      graphics.setClip(22, 10 + 2, unit.life * 40 / 100, 8);
      if(unit.flag > 0) {
         this.sprites.drawCell(graphics, 32, 2, 2, 20, 10);
      } else {
         this.sprites.drawCell(graphics, 32, 2, 1, 20, 10);
      }

      graphics.setClip(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
      drawLabel(graphics, "攻击", 23, 24);
      drawDigits(graphics, unit.getAttack(), 84, 30, 0);
      drawLabel(graphics, "防御", 23, 42);
      drawDigits(graphics, unit.getDefense(), 84, 48, 0);
      drawLabel(graphics, "功效", 22, 58);
      drawDigits(graphics, unit.bonus, 84, 64, 0);
      // The background starts 9 pixels above textY to make room for the title, which is centred by
      // its baseline.
      int textLineY = this.textY - 5;
      graphics.setColor(6045696);
      graphics.fillRect(this.textX, this.textY - 9, this.textWidth, this.textHeight + 7);
      graphics.setColor(16777215);
      graphics.drawString(texts[unit.typeId], this.canvas.width / 2, textLineY + 2 + 10, Graphics.HCENTER | Graphics.BASELINE);

      // Only the window set by scroll is drawn. The arrows below appear only when lines are
      // hidden above or below that window.
      for(int idx = this.scrollStart; idx < this.scrollEnd; ++idx) {
         // Each row sits 18 pixels below the previous one, and the first sits one row below the
         // title.
         drawLabel(graphics, this.lines[idx], this.textX + 2, textLineY + 18);
         textLineY += 18;
      }

      if(this.scrollStart > 0) {
         this.sprites.drawCell(graphics, 43, 1, 2, this.canvas.width / 2, this.textY + this.textHeight);
      }

      if(this.scrollEnd < this.lines.length) {
         this.sprites.drawCell(graphics, 43, 1, 3, this.canvas.width / 2, this.textY + this.textHeight);
      }

   }

   /**
    * Uses the same layout as drawPieceInfo for a building: a health bar clipped to health * 40 /
    * 100 pixels, stats 0 and 4 as digits, then the title and one 18-pixel row per line.
    */
   public final void drawBuildingInfo(Graphics graphics, Unit building, String title) {
      fillBlackRect(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
      this.sprites.drawObjectAt(graphics, -1, building, 0, this.canvas.width / 2, 20);
      // The small system font stays set on graphics for whatever is drawn next.
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      this.sprites.drawCell(graphics, 32, 3, 0, 20, 40);
      graphics.setClip(22, 30 + 12, building.health * 40 / 100, 8);
      this.sprites.drawCell(graphics, 32, 3, 1, 20, 40);
      graphics.setClip(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
      graphics.setColor(16777215);
      graphics.drawString("地势", 20, 52, Graphics.TOP | Graphics.LEFT);
      drawDigits(graphics, building.getStat(0), 62, 54, 0);
      graphics.drawString("防御", 100, 52, Graphics.TOP | Graphics.LEFT);
      drawDigits(graphics, building.getStat(4), 142, 54, 0);
      int textLineY = this.textY;
      graphics.setColor(6045696);
      graphics.fillRect(this.textX, this.textY, this.textWidth, this.textHeight);
      graphics.setColor(16777215);
      graphics.drawString(title, this.canvas.width / 2, 16 + textLineY, Graphics.HCENTER | Graphics.BASELINE);

      for(int idx = this.scrollStart; idx < this.scrollEnd; ++idx) {
         drawLabel(graphics, this.lines[idx], this.textX + 2, 18 + textLineY + 2);
         textLineY += 18;
      }

      if(this.scrollStart > 0) {
         this.sprites.drawCell(graphics, 43, 1, 2, this.canvas.width / 2, this.textY + this.textHeight);
      }

      if(this.scrollEnd < this.lines.length) {
         this.sprites.drawCell(graphics, 43, 1, 3, this.canvas.width / 2, this.textY + this.textHeight);
      }

   }

   /**
    * The digits are centred horizontally on the tile and start at its top edge.
    */
   public final void drawCountdown(Graphics graphics, int value, int col, int row) {
      this.drawDigits(graphics, value, col * 24 + 12 + this.canvas.board.cameraBounds[6], row * 24 + this.canvas.board.cameraBounds[7], 2);
   }

   /**
    * Bottom panel 44 pixels tall. Its arrows sit at the right of the text rectangle, the up arrow
    * near the top and the down arrow near the bottom, unlike the centred arrows of the other
    * panels.
    */
   public final void drawTextPanel(Graphics graphics) {
      drawPanelBox(graphics, 1, this.canvas.height - 45, this.canvas.width - 2, 44);
      int textLineY = this.textY;

      for(int idx = this.scrollStart; idx < this.scrollEnd; ++idx) {
         drawLabel(graphics, this.lines[idx], this.textX + 2, textLineY + 2);
         textLineY += 18;
      }

      if(this.scrollStart > 0) {
         this.sprites.drawCell(graphics, 43, 1, 2, this.textX + this.textWidth - 2, this.textY + 6);
      }

      if(this.scrollEnd < this.lines.length) {
         this.sprites.drawCell(graphics, 43, 1, 3, this.textX + this.textWidth - 16, this.textY + this.textHeight - 10);
      }

   }

   /**
    * x and y are already map pixels, not tile indices; only the camera offset and half a tile are
    * added here.
    */
   public final void drawCursor(Graphics graphics, int sprite, int x, int y, int frame) {
      this.sprites.drawCell(graphics, 30, sprite, frame, x + this.canvas.board.cameraBounds[6] + 12, y + this.canvas.board.cameraBounds[7] + 12);
   }

   /**
    * An 80-pixel menu at the right edge. The box is 18 pixels per action plus 12 of margin, so 3
    * actions give 66.
    */
   public final void drawCommandMenu(Graphics graphics) {
      int offsetY = 6;
      int itemHeight = this.canvas.actionCount * 18 + 8 + 4;
      int menuX = this.canvas.width - 80;
      fillBlackRect(graphics, menuX, 0, 80, itemHeight);
      int menuY = 0;

      // All 8 actions are scanned, but only enabled ones take a row. actionCursor therefore counts
      // visible rows, not action indices. The box height comes from actionCount, which has to
      // match the number of enabled actions.
      for(int count1 = 0; count1 < 8; ++count1) {
         graphics.setColor(16777215);
         if(this.canvas.actionEnabled[count1]) {
            if(menuY == this.canvas.actionCursor) {
               graphics.setColor(16711680);
            }

            graphics.drawString(this.canvas.commandLabels[count1], menuX + 40 - 30, offsetY, Graphics.TOP | Graphics.LEFT);
            ++menuY;
            offsetY += 18;
         }
      }

   }

   /**
    * Marks every tile whose attackRange[x][y][0] is set, then outlines targetPos. A 23 by 23
    * drawRect covers exactly one 24-pixel tile.
    */
   public final void drawTargetArea(Graphics graphics) {
      for(int x = 0; x < this.canvas.mapWidth(); ++x) {
         for(int y = 0; y < this.canvas.mapHeight(); ++y) {
            if(this.canvas.attackRange[x][y][0]) {
               int oX = x * 24 + this.canvas.board.cameraBounds[6];
               int oY = y * 24 + this.canvas.board.cameraBounds[7];
               this.sprites.drawCell(graphics, 30, 6, 0, oX + 12, oY + 12);
            }
         }
      }

      graphics.setColor(16711680);
      int beginX = this.canvas.targetPos[0] * 24 + this.canvas.board.cameraBounds[6];
      int beginY = this.canvas.targetPos[1] * 24 + this.canvas.board.cameraBounds[7];
      graphics.drawRect(beginX, beginY, 23, 23);
   }

   /**
    * Same marker as drawTargetArea, but it reads the second flag, attackRange[x][y][1], and draws
    * no target box.
    */
   public final void drawAttackArea(Graphics graphics) {
      for(int x = 0; x < this.canvas.mapWidth(); ++x) {
         for(int y = 0; y < this.canvas.mapHeight(); ++y) {
            if(this.canvas.attackRange[x][y][1]) {
               int oX = x * 24 + this.canvas.board.cameraBounds[6];
               int oY = y * 24 + this.canvas.board.cameraBounds[7];
               this.sprites.drawCell(graphics, 30, 6, 0, oX + 12, oY + 12);
            }
         }
      }

   }

   /**
    * menuCursor indexes texts directly, so every entry takes a row, unlike drawCommandMenu.
    */
   public final void drawGameMenu(Graphics graphics, String[] texts) {
      int offsetY = 6;
      int offsetX = 10;
      int itemHeight = texts.length * 18 + 8 + 4;
      fillBlackRect(graphics, offsetX, 0, 80, itemHeight);

      for(int i = 0; i < texts.length; ++i, offsetY += 18) {
         graphics.setColor(16777215);
         if(i == this.canvas.menuCursor) {
            graphics.setColor(16711680);
         }

         graphics.drawString(texts[i], offsetX + 10, offsetY, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * As in drawCommandMenu, only entries enabled in menuEnabled[menuState] take a row, and
    * menuIndex counts those rows. j picks the icon from iconIndexTable[level]; frame 1 marks the
    * selected icon and frame 0 the others.
    */
   public final void drawMainMenu(Graphics graphics, int level, int itemCount) {
      int offsetX = this.textX;
      int offsetY = this.textY;
      offsetY += 4;
      int menuX = 0;

      for(int j = 0; j < itemCount; ++j) {
         if(this.canvas.menuEnabled[this.canvas.menuState][j]) {
            if(menuX == this.canvas.menuIndex) {
               this.sprites.drawCell(graphics, 37, iconIndexTable[level][j], 1, offsetX, offsetY + 18 * menuX);
            } else {
               this.sprites.drawCell(graphics, 37, iconIndexTable[level][j], 0, offsetX, offsetY + 18 * menuX);
            }

            ++menuX;
         }
      }

   }

   /**
    * Draws the rows at x with no background, and arrows decides whether the scroll arrows appear.
    * The color is left at 0 afterwards for later drawing.
    */
   public final void drawBriefing(Graphics graphics, int x, boolean arrows) {
      int curY = this.textY;
      graphics.setColor(16777215);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

      int i;
      for(i = this.scrollStart; i < this.scrollEnd; ++i) {
         graphics.drawString(this.lines[i], x, curY, Graphics.TOP | Graphics.LEFT);
         curY += 18;
      }

      graphics.setColor(0);
      if(arrows) {
         if(this.scrollStart > 0) {
            this.sprites.drawCell(graphics, 43, 1, 2, this.canvas.width / 2, this.textY + this.textHeight);
         }

         if(this.scrollEnd < this.lines.length) {
            this.sprites.drawCell(graphics, 43, 1, 3, this.canvas.width / 2, this.textY + this.textHeight);
         }
      }

   }

   /**
    * A non-negative moveCosts entry marks a reachable tile; tiles with negative entries get no
    * marker.
    */
   public final void drawMoveArea(Graphics graphics) {
      for(int x = 0; x < this.canvas.mapWidth(); ++x) {
         for(int y = 0; y < this.canvas.mapHeight(); ++y) {
            if(this.canvas.moveCosts[x][y] >= 0) {
               int oX = x * 24 + this.canvas.board.cameraBounds[6];
               int oY = y * 24 + this.canvas.board.cameraBounds[7];
               this.sprites.drawCell(graphics, 30, 5, 0, oX + 12, oY + 12);
            }
         }
      }

   }

   /**
    * path holds tile pairs, and the first (-1, -1) pair ends it, so entries after it are ignored.
    * Every step uses the same direction frame.
    */
   public final void drawPath(Graphics graphics, int direction) {
      for(int i = 0; i < this.canvas.path.length; ++i) {
         if(this.canvas.path[i][0] == -1 && this.canvas.path[i][1] == -1) {
            return;
         }

         int x = this.canvas.path[i][0] * 24 + this.canvas.board.cameraBounds[6] + 12;
         int y = this.canvas.path[i][1] * 24 + this.canvas.board.cameraBounds[7] + 12;
         this.sprites.drawCell(graphics, 30, 7, direction, x, y);
      }

   }

   /**
    * Only damaged units show their life, as style-1 digits placed 6 pixels left of and 5 pixels
    * below (x, y).
    */
   public final void drawPieceStatus(Graphics graphics, Piece unit, int x, int y) {
      if(unit.life < 100) {
         this.drawDigits(graphics, unit.life, x - 6, y + 5, 1);
      }

   }

   /**
    * iconWidth is the left margin of the icon row, (width - 92) / 2, so width 176 gives 42. Icons
    * are 34 pixels apart and the highlight goes at slot col - row, so col 2 and row 1 put it at 42
    * + 34 = 76. row also shifts the first sheet index to 15 + row.
    */
   public final void drawRecruitList(Graphics graphics, int col, int row) {
      drawPanelBox(graphics, 0, 0, this.canvas.width + 2, this.canvas.height);
      int iconWidth = (this.canvas.width - 72 - 20) / 2;
      graphics.setColor(7232299);
      graphics.fillRect(iconWidth + (col - row) * 34 - 2, 8, 28, 28);
      graphics.setColor(11555840);
      graphics.drawRect(iconWidth + (col - row) * 34, 10, 24, 24);

      // At most 3 icons are drawn, whatever recruitTypeCount is.
      for(int i = 0; i < this.canvas.board.recruitTypeCount && i < 3; ++i) {
         this.sprites.drawCell(graphics, 15 + i + row, 0, 0, iconWidth + 12 + i * 34, 22);
      }

   }

   /**
    * The color is left set for the text drawn after the fill; drawTurnBanner draws its string
    * without setting a color of its own.
    */
   public static void fillBlackRect(Graphics graphics, int x, int y, int w, int h) {
      graphics.setColor(0);
      graphics.fillRect(x, y, w, h);
      graphics.setColor(16777215);
   }

   /**
    * Draws 0 to 999 from digit sprites, one digit per recursive call; values of 1000 or more draw
    * nothing. Styles 0 and 1 use sheet 32 rows 7 and 8, and styles 2 and 3 use sheet 29 rows 8 and
    * 9, with the digit as the frame. Example: 125 in style 0 draws 1, 2 and 5 at x, x + 8 and x +
    * 16.
    */
   private void drawDigits(Graphics graphics, int value, int x, int y, int color) {
      if(value < 10) {
         if(color <= 1) {
            this.sprites.drawCell(graphics, 32, 7 + color, value, x, y);
         } else {
            this.sprites.drawCell(graphics, 29, 8 + color - 2, value, x, y);
         }
      } else if(value < 100) {
         this.drawDigits(graphics, value / 10, x, y, color);
         this.drawDigits(graphics, value % 10, x + digitSpacing[color], y, color);
      } else if(value < 1000) {
         this.drawDigits(graphics, value / 100, x, y, color);
         this.drawDigits(graphics, value / 10 % 10, x + digitSpacing[color], y, color);
         this.drawDigits(graphics, value % 10, x + digitSpacing[color] * 2, y, color);
      }

   }

   /**
    * Color and small font are reset on every call, so labels look the same whatever was drawn
    * before them.
    */
   private static void drawLabel(Graphics graphics, String text, int x, int y) {
      graphics.setColor(16777215);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public final void drawResult(Graphics graphics) {
      fillBlackRect(graphics, 0, this.canvas.height / 2 - 20, this.canvas.width, 40);
      graphics.setColor(16777215);
      String text2;
      // When gameMode is 1, outcome selects which player's win text is shown. Otherwise
      // outcome selects between the win text and the loss text.
      if(this.canvas.gameMode == 1) {
         if(this.canvas.outcome == 1) {
            text2 = "玩家1获胜";
         } else {
            text2 = "玩家2获胜";
         }
      } else if(this.canvas.outcome == 1) {
         text2 = "胜利";
      } else {
         text2 = "失败";
      }

      graphics.drawString(text2, this.canvas.width / 2, this.canvas.height / 2 - this.canvas.fontHeight / 2 + 15, Graphics.HCENTER | Graphics.BASELINE);
   }

   /**
    * Each map tile becomes an 8-pixel cell. The view shows textWidth / 8 by textHeight / 8 tiles
    * starting at the minimap offsets, and terrain, building and unit markers from sheet 34 are
    * stacked in that order at each cell centre.
    */
   public final void drawMiniMap(Graphics graphics, int frame) {
      fillBlackRect(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight);

      for(int x = this.mapOffsetX; x < this.mapOffsetX + this.textWidth / 8; ++x) {
         for(int y = this.mapOffsetY; y < this.mapOffsetY + this.textHeight / 8; ++y) {
            if(this.canvas.board.layers[0][x][y] != null) {
               int drawX = this.textX + (x - this.mapOffsetX) * 8 + 4;
               int drawY = this.textY + (y - this.mapOffsetY) * 8 + 4;
               TileData terrain = (TileData)this.canvas.board.layers[0][x][y];
               int row = 0;
               // Only these terrain kinds draw the tile's own frame; every other terrain kind
               // uses frame 0.
               if(terrain.kind == 2 || terrain.kind == 1 || terrain.kind == 7) {
                  row = terrain.frame;
               }

               this.sprites.drawCell(graphics, 34, terrain.kind, row, drawX, drawY);
               Unit building;
               if((building = this.canvas.board.buildingGrid[x][y]) != null) {
                  // Row 0 buildings use their state as the frame. Row 5 uses frame 0 for states 2
                  // and 3 and frame 1 otherwise, and other rows keep the terrain frame. The unit
                  // marker below reuses this same frame.
                  if(building.row == 0) {
                     row = building.state;
                  } else if(building.row == 5) {
                     row = building.state == 3 || building.state == 2?0:1;
                  }

                  this.sprites.drawCell(graphics, 34, building.row + 9, row, drawX, drawY);
               }

               Piece unit;
               if((unit = this.canvas.board.unitGrid[x][y]) != null) {
                  // Each owner is hidden on one frame out of five, at a different phase (frame %
                  // 5 of 4 for owner 0, 0 for owner 1), so the two sides blink alternately.
                  if(unit.owner == 0 && (frame % 5 == 0 || frame % 5 == 1 || frame % 5 == 2 || frame % 5 == 3)) {
                     this.sprites.drawCell(graphics, 34, 15, row, drawX, drawY);
                  } else if(unit.owner == 1 && (frame % 5 == 1 || frame % 5 == 2 || frame % 5 == 3 || frame % 5 == 4)) {
                     this.sprites.drawCell(graphics, 34, 16, row, drawX, drawY);
                  }
               }
            }
         }
      }

      // The arrows test the same limits as scrollMap. Example: mapHeight 20 and textHeight 96 (12
      // rows) show the down arrow while mapOffsetY is below 8.
      if(this.mapOffsetY > 0) {
         this.sprites.drawCell(graphics, 43, 1, 2, this.canvas.width / 2 + 6, this.textY - 8);
      }

      if((this.canvas.mapHeight() - this.mapOffsetY) * 8 > this.textHeight) {
         this.sprites.drawCell(graphics, 43, 1, 3, this.canvas.width / 2 - 6, this.textY + this.textHeight + 8);
      }

      if(this.mapOffsetX > 0) {
         this.sprites.drawCell(graphics, 43, 1, 0, this.textX - 2, this.canvas.height / 2);
      }

      if((this.canvas.mapWidth() - this.mapOffsetX) * 8 > this.textWidth) {
         this.sprites.drawCell(graphics, 43, 1, 1, this.textX + this.textWidth + 2, this.canvas.height / 2);
      }

   }

   /**
    * Moves the minimap view by one tile. Cases 3 and 4 move up and down and cases 5 and 6 move
    * left and right, using the same limits that decide whether drawMiniMap shows the scroll arrows.
    */
   public final void scrollMap(int direction) {
      switch(direction) {
      case 3:
         if(this.mapOffsetY > 0) {
            --this.mapOffsetY;
         }
         break;
      case 4:
         if((this.canvas.mapHeight() - this.mapOffsetY) * 8 > this.textHeight) {
            ++this.mapOffsetY;
         }
         break;
      case 5:
         if(this.mapOffsetX > 0) {
            --this.mapOffsetX;
         }
         break;
      case 6:
         if((this.canvas.mapWidth() - this.mapOffsetX) * 8 > this.textWidth) {
            ++this.mapOffsetX;
         }
      }

   }

   /**
    * The first row is the current round, turnCount / 2 + 1, and the scroll window follows one row
    * lower.
    */
   public final void drawMission(Graphics graphics) {
      fillBlackRect(graphics, this.textX, this.textY, this.textWidth, this.textHeight);
      int textLineX = this.textX + 2;
      int textLineY = this.textY + 4;
      StringBuffer text;
      text = new StringBuffer();
      text.append("当前回合").append((this.canvas.board.turnCount / 2 + 1));
      String text2 = text.toString();
      drawLabel(graphics, text2, textLineX, textLineY);
      textLineY += 18;

      for(int idx = this.scrollStart; idx < this.scrollEnd; ++idx) {
         drawLabel(graphics, this.lines[idx], this.textX + 2, textLineY);
         textLineY += 18;
      }

      if(this.scrollStart > 0) {
         this.sprites.drawCell(graphics, 43, 1, 2, this.canvas.width / 2, this.textY + this.textHeight);
      }

      if(this.scrollEnd < this.lines.length) {
         this.sprites.drawCell(graphics, 43, 1, 3, this.canvas.width / 2, this.textY + this.textHeight);
      }

   }

   /**
    * Sets the window directly with no clamping. The draw loops index lines with these values, so
    * they need 0 <= start <= end <= lines.length.
    */
   public final void setListRange(int start, int end, int rows) {
      this.scrollStart = start;
      this.scrollEnd = end;
      this.visibleRows = rows;
   }

   /**
    * Stores the text rectangle, rebuilds lines and resets the window to the top.
    */
   public final void setText(String text, int x, int y, int w, int h) {
      this.textX = x;
      this.textY = y;
      this.textWidth = w;
      this.textHeight = h;
      if(text == null || text == "") {
         // Without text, list the 16 level entries with their scores
         this.lines = new String[16];

         for(int i = 0; i < 16; ++i) {
            this.lines[i] = this.canvas.levelNames[i] + "    " + this.canvas.board.scores[0][i];
         }

         this.scrollStart = 0;
         // The list form fits (h - 4) / 18 rows and wrapped text fits h / 18; h = 100 gives 5 in
         // both cases.
         this.visibleRows = (this.textHeight - 4) / 18;
         this.scroll(0);
      } else {
         // Wraps to w - 4, which matches the 2-pixel inset the draw methods use on each side.
         this.lines = this.wrapText(text, w - 4);
         this.scrollStart = 0;
         this.visibleRows = this.textHeight / 18;
         this.scroll(0);
      }

   }

   /**
    * Moves the window by delta and clamps its start to [0, length - visibleRows]. Example: 10
    * lines, 4 rows, start 5 and delta +2 give 7, which is clamped to 6 with end 10. When all lines
    * fit, only scrollEnd changes, so scrollStart must already be 0, as setText ensures.
    */
   public final void scroll(int delta) {
      if(this.lines.length > this.visibleRows) {
         this.scrollStart += delta;
         if(this.scrollStart < 0) {
            this.scrollStart = 0;
         } else if(this.scrollStart > this.lines.length - this.visibleRows) {
            this.scrollStart = this.lines.length - this.visibleRows;
         }

         this.scrollEnd = this.scrollStart + this.visibleRows;
      } else {
         this.scrollEnd = this.lines.length;
      }

   }

   /**
    * Rows are placed by the absolute index i, not i - scrollStart, and drawn up to count rather
    * than scrollEnd. The cursor sprite marks the row equal to selected.
    */
   public final void drawChapterMenu(Graphics graphics, int count) {
      graphics.setColor(16777215);
      graphics.drawString("选择战役", this.canvas.width / 2, this.textY - 18, Graphics.HCENTER | Graphics.BASELINE);

      for(int i = this.scrollStart; i < count; ++i) {
         if(i == this.selected) {
            this.sprites.drawCell(graphics, 40, 1, 0, this.canvas.width / 2, this.textY + 8 + 18 * i);
         }

         drawLabel(graphics, this.lines[i], this.textX + 10, this.textY + 8 + 18 * i);
      }

   }

   public final void drawLevelMenu(Graphics graphics) {
      graphics.setColor(16777215);
      graphics.drawString("选择战役", this.canvas.width / 2, this.textY - 18, Graphics.HCENTER | Graphics.BASELINE);
      int y = 0;

      // The faction list is one chapter's slice of ratings[0]; y becomes the index of that
      // chapter's first entry by summing the sizes of all earlier chapters.
      for(int i = 0; i < this.canvas.chapter; ++i) {
         // Example: chapterSizes starting 4, 5 with chapter 2 gives y = 9.
         y += GameScreen.chapterSizes[i];
      }

      for(int i = this.scrollStart; i < this.scrollEnd; ++i) {
         if(i == this.selected) {
            this.sprites.drawCell(graphics, 40, 1, 0, this.canvas.width / 2, this.textY + 8 + 18 * i);
         }

         // A rating above 0 draws icon rating - 1 from sheet 44 to the left of the name.
         if(this.canvas.board.ratings[0][y + i] > 0) {
            this.sprites.drawCell(graphics, 44, this.canvas.board.ratings[0][y + i] - 1, 0, this.textX, this.textY + 8 + 18 * i);
         }

         drawLabel(graphics, this.lines[i], this.textX + 12, this.textY + 8 + 18 * i);
      }

   }

   /**
    * Ratings come from ratings[1], indexed by line, and are shown only for unlocked entries.
    */
   public final void drawCampaignMenu(Graphics graphics) {
      graphics.setColor(16777215);
      graphics.drawString("选择战役", this.canvas.width / 2, this.textY - 18, Graphics.HCENTER | Graphics.BASELINE);

      for(int i = this.scrollStart; i < this.scrollEnd; ++i) {
         if(i == this.selected) {
            this.sprites.drawCell(graphics, 40, 1, 0, this.canvas.width / 2, this.textY + 8 + 18 * i);
         }

         if(this.canvas.unlocked[i] && this.canvas.board.ratings[1][i] > 0) {
            this.sprites.drawCell(graphics, 44, this.canvas.board.ratings[1][i] - 1, 0, this.textX, this.textY + 8 + 18 * i);
         }

         drawLabel(graphics, this.lines[i], this.textX + 12, this.textY + 8 + 18 * i);
      }

   }

   /**
    * A 20-pixel strip centred vertically, showing taskTexts[0].
    */
   public final void drawTask(Graphics graphics) {
      drawPanelBox(graphics, 1, (this.canvas.height - 20) / 2, this.canvas.width - 1, 20);
      graphics.setColor(16777215);
      graphics.drawString(this.canvas.taskTexts[0], this.canvas.width / 2, this.canvas.height / 2 + 8, Graphics.HCENTER | Graphics.BASELINE);
   }

   /**
    * The rating for the current gameMode and level picks the icon at the top. Three stat rows
    * follow 20 pixels apart, then a divider 36 pixels lower and the total score.
    */
   public final void drawLevelResult(Graphics graphics) {
      fillBlackRect(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
      int textLineY = this.textY;
      int x = this.canvas.width / 2 - 4;
      if(this.canvas.board.ratings[this.canvas.gameMode][this.canvas.level] > 0) {
         this.sprites.drawCell(graphics, 44, this.canvas.board.ratings[this.canvas.gameMode][this.canvas.level] - 1, 0, x, textLineY);
      }

      int textLineX = this.textX;
      textLineY += 20;
      drawLabel(graphics, "杀敌数", textLineX, textLineY);
      textLineX += 16 * columnWidths[2];
      drawLabel(graphics, "" + this.canvas.board.kills0, textLineX, textLineY);
      textLineY += 20;
      textLineX = this.textX;
      drawLabel(graphics, "死亡数", textLineX, textLineY);
      textLineX += 16 * columnWidths[2];
      drawLabel(graphics, "" + this.canvas.board.kills1, textLineX, textLineY);
      textLineY += 20;
      textLineX = this.textX;
      drawLabel(graphics, "总回合数", textLineX, textLineY);
      textLineX += 16 * columnWidths[2];
      drawLabel(graphics, "" + (this.canvas.board.turnCount / 2 + 1), textLineX, textLineY);
      textLineX = this.textX;
      textLineY += 36;
      graphics.setColor(0);
      // The divider runs from textX to panelWidth - textX, which is symmetric when the panel
      // starts at x 0.
      graphics.drawLine(textLineX, textLineY, this.panelWidth - this.textX, textLineY);
      textLineY += 2;
      textLineX = this.textX;
      drawLabel(graphics, "总分数", textLineX, textLineY);
      textLineX += 16 * columnWidths[2];
      drawLabel(graphics, "" + this.canvas.board.scores[this.canvas.gameMode][this.canvas.level], textLineX, textLineY);
   }

   /**
    * soundOn picks row 0 or 1 of sheet 42, drawn at the panel centre.
    */
   public final void drawOptions(Graphics graphics) {
      getInstance();
      fillBlackRect(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
      if(this.canvas.soundOn) {
         this.sprites.drawCell(graphics, 42, 0, 0, this.panelX + this.panelWidth / 2, this.panelY + this.panelHeight / 2);
      } else {
         this.sprites.drawCell(graphics, 42, 1, 0, this.panelX + this.panelWidth / 2, this.panelY + this.panelHeight / 2);
      }

   }

   /**
    * The arrows go 16 pixels below the last drawn row rather than at the rectangle bottom, so
    * their position follows the window length.
    */
   public final void drawNote(Graphics graphics) {
      fillBlackRect(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
      graphics.setColor(16777215);
      graphics.drawString("帮助", this.panelX + this.panelWidth / 2, this.panelY + 17, Graphics.HCENTER | Graphics.BASELINE);
      int helpLineY = this.textY;
      graphics.setColor(6045696);
      graphics.fillRect(this.textX, this.textY, this.textWidth, this.textHeight);
      graphics.setColor(16777215);

      for(int idx = this.scrollStart; idx < this.scrollEnd; ++idx) {
         graphics.drawString(this.lines[idx], this.textX + 2, helpLineY, Graphics.TOP | Graphics.LEFT);
         helpLineY += 18;
      }

      if(this.scrollStart > 0) {
         this.sprites.drawCell(graphics, 43, 1, 2, this.canvas.width / 2, helpLineY + 16);
      }

      if(this.scrollEnd < this.lines.length) {
         this.sprites.drawCell(graphics, 43, 1, 3, this.canvas.width / 2, helpLineY + 16);
      }

   }

   /**
    * Splits text into lines that fit maxWidth, with '/' as a forced break. Each line first skips
    * leading spaces and any '/' right after a skipped space, then runs to findLineBreak's result;
    * a '/' at that point is consumed so it never shows. Example: "ab/cd" gives "ab" and "cd".
    */
   private String[] wrapText(String text, int maxWidth) {
      Vector lines = new Vector();
      int start = 0;

      while(start < text.length()) {
         int lineStart = start;
         while(text.charAt(lineStart) == ' ') {
            ++lineStart;
            if(text.charAt(lineStart) == '/') {
               ++lineStart;
            }
         }

         start = findLineBreak(text, lineStart, maxWidth);
         String line = text.substring(lineStart, start);
         lines.addElement(line);
         if(start < text.length() && text.charAt(start) == '/') {
            ++start;
         }
      }

      String[] result = new String[lines.size()];

      for(int idx = 0; idx < lines.size(); ++idx) {
         result[idx] = (String)lines.elementAt(idx);
      }

      return result;
   }

   // Ends the line at a '/' or at the last space that keeps it narrower than maxWidth.
   private static int findLineBreak(String text, int start, int maxWidth) {
      // 47 and 32 are the char codes of '/' and space. A '/' before the first space wins outright,
      // and when neither is present the rest of the text is one line whatever its width.
      int slashPos = text.indexOf(47, start);
      int lineEnd = text.indexOf(32, start);
      int breakPos;
      if(slashPos != -1 && (slashPos < lineEnd || lineEnd == -1)) {
         breakPos = slashPos;
      } else if(lineEnd != -1) {
         breakPos = lineEnd;
         // Grows the line one word at a time, measuring from start to the candidate end, and
         // returns the previous end at the first width at or over maxWidth. Because breakPos
         // starts at the first space, an over-wide first word is still kept whole. Example: for
         // "one two three" where only "one two" fits, the ends tried are 3, 7 and 13, and 7 is
         // returned.
         while(true) {
            String substring = text.substring(start, lineEnd);
            int width = Font.getDefaultFont().stringWidth(substring);
            if(width >= maxWidth) {
               return breakPos;
            }

            breakPos = lineEnd;
            // Once the text up to a slash or the end of the text fits, that position is returned.
            if(lineEnd == slashPos || lineEnd == text.length()) {
               break;
            }

            lineEnd = text.indexOf(32, lineEnd + 1);
            if(slashPos != -1 && (slashPos < lineEnd || lineEnd == -1)) {
               lineEnd = slashPos;
            } else if(lineEnd == -1) {
               lineEnd = text.length();
            }
         }
      } else {
         breakPos = text.length();
      }

      return breakPos;
   }
}
