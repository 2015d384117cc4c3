/*
 * MakeData writes the game's data files into src/main/resources/:
 *   d.x       sprite groups, tiles, parts, rects, cell flags and the index of r.x
 *   r.x       the 21 maps, the 3 stat tables and the 56 text groups
 *   10.png    one atlas of flat colour swatches (every sprite is a plain rectangle)
 *   logo.png  a flat splash placeholder
 *   menu.mid  a valid MIDI file with no notes
 * The layout is the one game.TileMap reads (see DATA.md). All maps, numbers, texts and colours
 * are placeholders written for this project.
 *
 * Run from the repository root (JDK 11+, no dependencies):  java tools/MakeData.java
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

public class MakeData {
    static final String OUT = "src/main/resources/";
    static final int SW = 24, COLS = 10;  // swatch size in the atlas, swatches per atlas row

    // ---------------------------------------------------------------- colours
    // terrain kinds 0..8: plain, forest, hill, road, marsh, sand, rubble, water, landing pad
    static final int[] KIND = {0x8BC34A, 0x2E7D32, 0xA1887F, 0xD7C29E, 0x5F8A78, 0xF0DC82, 0x6B6B47, 0x2A9DB5, 0xCFD8DC};
    static final int[] OWNER = {0x2050F0, 0xE03030, 0xB0B0B0};     // owner 0, owner 1, neutral
    static final int[] DONE = {0x102870, 0x701818};                  // a piece that has acted
    // building rows 0..5: cover, fort, house, post, factory, bridge
    static final int[] ROW = {0x795548, 0x37474F, 0xFF7043, 0xFAFAFA, 0xFFC107, 0xBCAAA4};
    // piece types 0..6: infantry, sniper, machine gun, tank, artillery, mortar, bomber
    static final int[] TYPE = {0xFFFFFF, 0x00E5FF, 0xFFEB3B, 0x000000, 0xFF9800, 0xAB47BC, 0x76FF03};
    static final int WHITE = 0xFFFFFF, DARK = 0x212121, WRECK = 0x5A5A5A, YELLOW = 0xFFFF00,
            RED = 0xFF1744, GREEN = 0x00E676, ORANGE = 0xFF9100, CYAN = 0x18FFFF, PINK = 0xFF4081,
            TRACK = 0x424242, LIFE = 0x4CAF50, BURN = 0xFF5722, HEALTH = 0x42A5F5, MENU_BG = 0x1C2A3A,
            TITLE_BG = 0x2B3F55, GOLD = 0xD4A017, STEEL = 0x90A4AE, EMBLEM = 0xC62828,
            ENTRY = 0x3A4A5A, SELECT = 0xF0C040, HILITE = 0x8D5524, GREY = 0x616161;
    static final int[] SOFT = {0x43A047, 0xE53935, 0xFDD835};        // soft key labels 0, 1, 2

    // ---------------------------------------------------------------- sprite tables
    static List<Integer> swatches = new ArrayList<>();   // colour of each atlas swatch
    static List<int[]> rects = new ArrayList<>();        // image, sx, sy, w, h
    static List<List<int[]>> tiles = new ArrayList<>();  // per tile its parts: rect, dx, dy
    static List<int[]> cur = new ArrayList<>();          // parts of the tile being built
    static List<List<int[]>> groups = new ArrayList<>(); // per group its cells, per cell its frames (tile numbers)

    static int rect(int rgb, int w, int h) {
        int s = swatches.indexOf(rgb);
        if (s < 0) { s = swatches.size(); swatches.add(rgb); }
        int[] r = {0, s % COLS * SW, s / COLS * SW, w, h};
        for (int i = 0; i < rects.size(); i++) if (Arrays.equals(rects.get(i), r)) return i;
        rects.add(r);
        return rects.size() - 1;
    }

    /** A filled box relative to the draw point, cut into swatch-sized parts. */
    static void box(int rgb, int x, int y, int w, int h) {
        for (int j = 0; j < h; j += SW)
            for (int i = 0; i < w; i += SW)
                cur.add(new int[] {rect(rgb, Math.min(SW, w - i), Math.min(SW, h - j)), x + i, y + j});
    }

    static void outline(int rgb, int x, int y, int w, int h, int t) {
        box(rgb, x, y, w, t);
        box(rgb, x, y + h - t, w, t);
        box(rgb, x, y + t, t, h - 2 * t);
        box(rgb, x + w - t, y + t, t, h - 2 * t);
    }

    static int tile() { tiles.add(cur); cur = new ArrayList<>(); return tiles.size() - 1; }

    static void cell(int g, int... frames) { groups.get(g).add(frames); }

    /** Ten frames for the digits 0..9: a bar as high as the digit plus one, standing on y 10. */
    static int[] digits(int rgb) {
        int[] f = new int[10];
        for (int d = 0; d < 10; d++) { box(rgb, 0, 10 - d, 3, d + 1); f[d] = tile(); }
        return f;
    }

    static void buildSprites() {
        for (int g = 0; g < 45; g++) groups.add(new ArrayList<>());
        int blank = tile();  // a tile with no parts, for cells nothing draws
        // group 0: terrain kinds, full tiles; cells 9..17 the same with a flag for a target (marker 12)
        for (int k = 0; k < 9; k++) { box(KIND[k], -12, -12, 24, 24); cell(0, tile()); }
        for (int k = 0; k < 9; k++) { box(KIND[k], -12, -12, 24, 24); box(RED, -10, -10, 6, 6); cell(0, tile()); }
        // group 1: buildings, body in the row colour with a band in the owner colour; cell 18 a wreck
        for (int r = 0; r < 6; r++)
            for (int o = 0; o < 3; o++) {
                box(ROW[r], -10, -10, 20, 20);
                box(OWNER[o], -10, -10, 20, 5);
                cell(1, tile());
            }
        box(WRECK, -10, -10, 20, 20); cell(1, tile());
        // group 2: pieces, owner colour with a type-coloured core; darker once acted; 28 hit, 29 destroyed
        for (int t = 0; t < 7; t++)
            for (int o = 0; o < 2; o++)
                for (int d = 0; d < 2; d++) {
                    box(d == 0 ? OWNER[o] : DONE[o], -7, -7, 14, 14);
                    box(TYPE[t], -3, -3, 6, 6);
                    cell(2, tile());
                }
        box(WHITE, -7, -7, 14, 14); cell(2, tile());
        box(DARK, -7, -7, 14, 14); cell(2, tile());
        // groups 15..20: recruit icons for piece types 0..5
        for (int t = 0; t < 6; t++) {
            box(OWNER[2], -10, -10, 20, 20);
            box(TYPE[t], -5, -5, 10, 10);
            cell(15 + t, tile());
        }
        // group 29: attack effect by attacker type (frames by tick), 7 unused, 8 and 9 digits
        box(YELLOW, -4, -4, 8, 8); int e0 = tile();
        box(ORANGE, -8, -8, 16, 16); int e1 = tile();
        box(WHITE, -6, -6, 12, 12); int e2 = tile();
        for (int t = 0; t < 7; t++) cell(29, e0, e1, e2, e1);
        cell(29, blank);
        cell(29, digits(YELLOW));
        cell(29, digits(ORANGE));
        // group 30: cursor by mode (none, move, attack, merge, capture), move area, attack area, path
        for (int c : new int[] {WHITE, YELLOW, RED, GREEN, ORANGE}) {
            outline(c, -12, -12, 24, 24, 2); int a = tile();
            outline(c, -10, -10, 20, 20, 2);
            cell(30, a, tile());
        }
        outline(CYAN, -12, -12, 24, 24, 2); cell(30, tile());
        outline(PINK, -9, -9, 18, 18, 2); cell(30, tile());
        box(WHITE, -3, -3, 6, 6); int p0 = tile();
        box(WHITE, -2, -2, 4, 4);
        cell(30, p0, tile());
        // group 32: 2 life bar (track, fill, burning fill), 3 health bar (track, fill), 7 and 8 digits
        box(TRACK, 0, 0, 44, 12); int track = tile();
        box(LIFE, 2, 2, 40, 8); int life = tile();
        box(BURN, 2, 2, 40, 8); int burn = tile();
        box(HEALTH, 2, 2, 40, 8); int health = tile();
        cell(32, blank); cell(32, blank);
        cell(32, track, life, burn);
        cell(32, track, health);
        cell(32, blank); cell(32, blank); cell(32, blank);
        cell(32, digits(WHITE));
        cell(32, digits(LIFE));
        // group 33: ruined building overlays 0 and 1, destroyed piece 2
        box(DARK, -6, -6, 12, 12); int ruin = tile();
        cell(33, ruin); cell(33, ruin);
        box(DARK, -5, -5, 10, 10); cell(33, tile());
        // group 34: minimap, terrain kinds 0..8, buildings by row 9..14, pieces by owner 15, 16
        for (int k = 0; k < 9; k++) { box(KIND[k], -4, -4, 8, 8); cell(34, tile()); }
        for (int r = 0; r < 6; r++) { box(ROW[r], -3, -3, 6, 6); cell(34, tile()); }
        for (int o = 0; o < 2; o++) { box(OWNER[o], -2, -2, 4, 4); cell(34, tile()); }
        // group 36: title: background, logo, a bar growing over 4 frames, emblem
        box(TITLE_BG, -120, -160, 240, 320); cell(36, tile());
        box(GOLD, -60, -16, 120, 32); int bigLogo = tile();
        cell(36, bigLogo);
        int[] bars = new int[4];
        for (int k = 0; k < 4; k++) { box(STEEL, -20 * (k + 1), -24, 40 * (k + 1), 48); bars[k] = tile(); }
        cell(36, bars);
        box(EMBLEM, -16, -16, 32, 32); cell(36, tile());
        // group 37: menu background, logo (large, small), menu entries 2..11 (plain, selected)
        box(MENU_BG, -120, -160, 240, 320); cell(37, tile());
        box(GOLD, -48, -12, 96, 24);
        cell(37, bigLogo, tile());
        int[] mark = {TYPE[1], TYPE[2], TYPE[4], TYPE[5], TYPE[6], ROW[0], ROW[2], ROW[4], KIND[0], KIND[7]};
        for (int i = 0; i < 10; i++) {
            box(ENTRY, 0, 0, 144, 14); box(mark[i], 0, 0, 14, 14); int a = tile();
            box(SELECT, 0, 0, 144, 14); box(mark[i], 0, 0, 14, 14);
            cell(37, a, tile());
        }
        cell(38, blank);
        // group 39: chapter pictures, a sky band over a ground band, drawn from the top left
        for (int c = 0; c < 5; c++) {
            box(c == 4 ? GOLD : STEEL, 0, 0, 240, 40);
            box(new int[] {KIND[0], KIND[4], KIND[2], KIND[6], KIND[1]}[c], 0, 40, 240, 20);
            cell(39, tile());
        }
        // group 40: 1 list highlight
        cell(40, blank);
        box(HILITE, -80, -1, 160, 17); cell(40, tile());
        // group 41: soft key labels (frame 0 bottom left, frame 1 bottom right)
        for (int c : SOFT) {
            box(c, 0, -10, 28, 10); int a = tile();
            box(c, -28, -10, 28, 10);
            cell(41, a, tile());
        }
        // group 42: sound on, off
        box(GREEN, -24, -24, 48, 48); cell(42, tile());
        box(GREY, -24, -24, 48, 48); cell(42, tile());
        // group 43: 1 arrows (left, right, up, down)
        cell(43, blank);
        box(WHITE, -2, -5, 4, 10); int l = tile();
        box(WHITE, -2, -5, 4, 10); int r = tile();
        box(WHITE, -5, -2, 10, 4); int u = tile();
        box(WHITE, -5, -2, 10, 4);
        cell(43, l, r, u, tile());
        // group 44: ratings 1..3, as many small bars
        for (int n = 1; n <= 3; n++) {
            for (int i = 0; i < n; i++) box(GOLD, i * 4, 2, 3, 10);
            cell(44, tile());
        }
        // every other group gets one empty cell
        for (List<int[]> g : groups) if (g.isEmpty()) g.add(new int[] {blank});
    }

    /** The (group, cell) pair for every ObjectPool.score value of terrain, buildings and pieces. */
    static int[][] cellFlags() {
        int[] t = new int[252 * 2], b = new int[720 * 2], p = new int[644 * 2];
        for (int i = 0; i < 252; i++) { t[2 * i] = 0; t[2 * i + 1] = i / 28 + (i % 28 == 1 ? 9 : 0); }  // kind * 28 + frame
        for (int i = 0; i < 720; i++) {  // row * 120 + range * 24 + owner * 8 + state
            b[2 * i] = 1;
            b[2 * i + 1] = i % 8 == 4 ? 18 : i / 120 * 3 + i % 24 / 8;
        }
        for (int i = 0; i < 644; i++) {  // type * 92 + facing * 46 + owner * 23 + stage
            int pose = i % 23 % 6;
            p[2 * i] = 2;
            p[2 * i + 1] = pose == 3 ? 28 : pose == 4 ? 29 : (i / 92 * 2 + i % 46 / 23) * 2 + (pose == 1 ? 1 : 0);
        }
        return new int[][] {t, b, p};
    }

    // ---------------------------------------------------------------- tables
    // Every attack pattern covers 4 tiles (range 1: the neighbours; range 3: two tiles straight
    // away), since TacticsPlanner.planTurn holds at most 30 candidates and adds one per reachable
    // tile and target in range.
    static final int[][] PIECES = {
        // attack, defence, move, accuracy, scatter, attacks, min range, max range, full on buildings, armour, wheels, recruit turns
        {45, 15, 6, 0, 0, 1, 1, 1, 0, 0, 0, 1},    // infantry
        {50, 10, 6, 0, 0, 1, 3, 3, 0, 0, 0, 2},    // sniper
        {35, 20, 5, 0, 0, 2, 1, 1, 0, 0, 0, 2},    // machine gun
        {60, 30, 8, 0, 0, 1, 1, 1, 1, 1, 1, 3},    // tank
        {45, 10, 4, 70, 1, 2, 3, 3, 1, 0, 1, 3},   // artillery
        {30, 10, 5, 60, 2, 2, 3, 3, 0, 0, 0, 2},   // mortar
        {55, 20, 12, 100, 0, 1, 1, 1, 1, 1, 0, 9}, // bomber (level 9 script; hits twice, see map 9)
    };
    static final int[][] BUILDINGS = {
        // defence given, foot cost, wheel cost, fort attack, defence, -, -, -, fort min range, fort max range
        {15, 2, 3, 0, 0, 0, 0, 0, 0, 0},   // cover
        {20, 2, 4, 55, 30, 0, 0, 0, 1, 3}, // fort
        {10, 3, 4, 0, 0, 0, 0, 0, 0, 0},   // house
        {10, 2, 2, 0, 20, 0, 0, 0, 0, 0},  // post
        {10, 2, 2, 0, 25, 0, 0, 0, 0, 0},  // factory
        {0, 1, 1, 0, 10, 0, 0, 0, 0, 0},   // bridge
    };
    static final int[][] TERRAIN = {  // defence, foot cost, wheel cost (kinds as KIND)
        {0, 2, 2}, {15, 3, 5}, {10, 3, 5}, {0, 1, 1}, {5, 4, 6}, {0, 3, 3}, {5, 3, 4}, {0, 99, 99}, {0, 2, 2}};

    // ---------------------------------------------------------------- maps
    // Terrain rows use the characters of KINDS; objects are tokens:
    //   b<row>.<owner>[.<id>]@x,y  building (id: Unit.id; factories 10..19)
    //   u<type>.<owner>[.<id>]@x,y piece (id: Piece.id; negative: a reinforcement card)
    //   m<marker>@x,y              terrain marker (11 retreat, 12 target)
    static final String KINDS = ".fh=msr~p";
    static final String[][] CAMPAIGN = {
        {"b3.0.14@1,8 u0.0.11@2,8 u0.0@1,7 u0.0@3,7 u2.0@2,9 u0.1@8,2 u0.1@10,2 u0.1@9,4"
            + " u0.1.-2@11,1 u0.1.-2@11,3 u2.1.-3@11,5 u0.1.-3@11,6 m11@11,1",
         "~~~~~~~~~~~~", "...ff....f..", "..f...===...", "....===..hh.", ".f.==....h..",
         "...=...f....", "..==..ff..f.", "..=.........", "..=..h..f...", "..=........."},
        {"b1.1.1@9,2 u0.1@9,2 u0.1@8,3 u0.1@10,3 u3.0.1@2,8 u4.0.2@1,8 u0.0@3,8 u0.0@2,7",
         "............", "..f....hh...", ".....f.h....", "...=====....", "..=.....=...",
         "..=..ff.=...", "..=.....=.f.", ".==..h..==..", "..........f.", "ff.........."},
        {"b4.0.10@3,10 b1.0.1@6,8 b1.0.2@10,8 b0.2.3@8,9 u0.0@5,10 u0.0@7,10 u2.0@6,9 u4.0@4,11"
            + " u0.0@9,10 u0.1@3,2 u0.1@8,2 u2.1@11,3 u3.1@6,1 u0.1.-1@1,0 u0.1.-1@12,0"
            + " u3.0.-2@6,12 u0.0.-2@8,12 u2.1.-3@5,0 u0.1.-3@9,0 u3.1.-4@13,1 u0.1.-4@0,1"
            + " u4.1.-5@7,0 u3.1.-5@13,3",
         "..f.......f...", ".....hh.......", "..f......ff...", "......==......", "...f..=...h...",
         "......=.......", ".ff...=....ff.", "......=.......", "..............", "...f..===.....",
         "....p.=.......", ".....==...f...", ".............."},
        {"m12@11,2 m11@13,1 b1.1.1@8,3 b1.1.2@11,5 u0.1@8,3 u0.1@11,5 u0.1@10,2 u2.1@12,3"
            + " u0.1.-1980@13,0 u0.1.-1980@12,0 u0.0@1,9 u0.0@2,9 u0.0@2,10 u3.0@3,9 u4.0@1,10",
         ".....ff.......", "..f.......hhh.", "......f..hhhh.", "...=====......", "...=....f.....",
         ".f.=..........", "...=...hh....f", "...=..........", ".===...f...f..", ".=............",
         ".=..ff........", "~~~~~~~~~~~~~~"},
        {"b4.0.10@2,9 b4.1.11@11,2 b3.2@6,5 b3.2@8,8 b0.2@5,7 u0.1@11,3 u0.1@12,2 u2.1@9,3 u3.1@12,4"
            + " u0.0@2,8 u0.0@3,10 u0.0@1,9 u3.0@4,10 u4.0@1,10",
         "......f.......", "..ff.....=....", "..........p...", "....h....=..f.", ".....=====....",
         "..f..=........", "....==..ff....", "....=.........", "....=....h....", "...p=....h....",
         "..........f...", "..f..........."},
        {"b4.0.10@2,9 u4.1.99@11,1 u0.1@10,2 u0.1@12,2 u2.1@11,3 u3.0.-1@0,11 u0.0.-1@1,11"
            + " u0.1.-2@13,0 u0.1.-2@13,1 u2.1.-3@13,3 u3.1.-3@13,4 u0.1.-4@12,5 u4.1.-4@13,6"
            + " u0.0@2,8 u0.0@4,9 u0.0@1,9 u3.0@3,10 u2.0@2,10",
         "..........hhh.", "...f.....hhhh.", ".........hh...", "....f.........", "..=====...f...",
         "..=...=.......", "..=...====....", ".ff......=....", ".........=.f..", "...p.....=....",
         "..............", ".............."},
        {"b0.2.12@7,6 u3.0.2@2,9 u0.0@3,10 u0.0@1,10 u2.0@4,10 u0.0@2,11 u1.1.1@11,3 u0.1@10,2"
            + " u0.1@12,4 u2.1@9,1 u3.1@12,1 u0.1.-1980@13,0 u0.1.-1980@13,2",
         ".....f........", "..f......hh...", "......=.......", "....f.=...f...", "..====.=......",
         "......f.=.....", "..ff.......f..", "......=.......", ".....=.=..f...", "..===...===...",
         "..=........f..", ".............."},
        {"b5.2@2,6 b5.2@10,6 b4.0.10@2,9 b4.1.11@11,2 b3.2@6,3 b3.2@6,9 u0.0@1,9 u0.0@2,10"
            + " u3.0@4,10 u4.0@1,10 u2.0@3,8 u0.1@11,3 u0.1@12,2 u3.1@9,1 u2.1@12,4"
            + " u0.1.-1@13,0 u0.1.-1@13,1 u3.1.-2@13,3 u2.1.-2@13,4",
         "......f.......", "..f.......f...", "..........p...", ".....f...=....", "..=======.....",
         "..=......h....", "mmmmmmmmmmmmmm", "..=......=....", "..=..f...=..f.", "...p.....=....",
         "..........f...", ".............."},
        {"m12@2,10 b1.0@4,8 b1.0@7,9 u0.0@4,8 u0.0@7,9 u2.0@3,10 u4.0@1,11 u0.0@5,10"
            + " u3.1.1@6,1 u0.1@5,0 u0.1@8,1 u0.1@10,2 u2.1@9,0 u4.1@11,1",
         ".....hh.......", "..f......f....", "......=.......", "..f...=...h...", "......=.......",
         "...f..====....", ".........=..f.", "..f......=....", ".....=====....", "...=.....f....",
         "..==..f.......", ".............."},
        // the bomber flies from 14 straight up to 11 at the right edge, so its flight on to the
        // edge is empty (it strikes on both arrivals); over zero costs its path comes from a
        // depth-first search and must stay short
        {"b3.2.1@2,3 b3.1.14@14,8 b1.1.11@14,3 b3.1.15@12,2 u0.1@13,8 u0.1@14,3 u2.1@11,3 u3.1@12,5"
            + " u0.1@13,2 u0.0.-1@0,11 u3.0.-1@1,11 u0.1.-2@14,0 u2.1.-2@14,1"
            + " u0.0@2,8 u0.0@3,9 u0.0@1,8 u3.0@2,10 u4.0@1,10",
         "...............", "..f.....hh.....", "..........=....", "...f......=.f..", "......=====....",
         ".....=....=....", "..=.=.....=.f..", "..==......=....", "...==========..", ".ff=...........",
         "...=......f....", "..............."},
        {"b3.1.14@12,2 u0.1.1@8,5 u0.1@12,2 u0.1@11,3 u2.1@13,3 u0.1.-1@13,0 u3.1.-1@13,1"
            + " u0.0.-2@0,10 u0.0.-2@1,10 u0.1.-1980@9,1 u2.1.-1980@11,7"
            + " u0.0@2,8 u0.0@1,8 u3.0@3,9 u2.0@2,9 u4.0@1,9",
         "..............", "..f......f....", "...........=..", "..f....h...=..", "......f....=..",
         "..=========...", "..=...........", "..=...f..h....", "..=...........", "..=......f....",
         ".............."},
        {"b0.2.12@11,1 b3.0.2@2,10 b3.0.3@4,11 b3.0.4@0,8 u1.0.1@1,10 u0.0@2,9 u0.0@3,10 u3.0@5,10"
            + " u2.0@1,9 u0.1@10,2 u0.1@11,3 u2.1@9,1 u3.1@12,4 u0.1.-1@9,6 u2.1.-1@4,4",
         ".............", "..f.......f..", "......=......", "..f...=..h...", "......=......",
         "...====..f...", "......=......", "..f...=......", "......=...f..", ".====.=......",
         ".=....=......", "............."},
        {"b4.0.10@2,10 b4.1.11@12,2 b4.2.12@7,6 b3.2@5,3 b3.2@10,9 u0.0@1,10 u0.0@2,11 u0.0@4,11"
            + " u3.0@3,11 u4.0@1,11 u0.1@13,2 u0.1@12,1 u0.1@11,3 u3.1@10,1 u2.1@13,3 u4.1@13,1",
         "...............", "..f.......f....", "...........p...", "..f...=........", "......=....h...",
         "..=====........", "..=.....p===...", "..=.....=......", "...f....=..f...", "........=......",
         "...p...........", "..........f....", "..............."},
        {"m11@13,0 b4.0.10@2,10 b4.1.11@12,2 b3.2@7,8 b3.2@8,4 u0.0@1,10 u0.0@2,11 u3.0@4,11"
            + " u2.0@3,11 u4.0@1,11 u0.0@4,9 u0.1@13,2 u0.1@12,1 u2.1@11,3 u3.1@13,3 u4.1@13,1 u0.1@10,4",
         "....hh.........", "..f.......f....", "...........p...", "..f...====.....", "......=...=....",
         "..f...=...=..f.", "......=====....", "..hh......=....", "..........=.f..", "...f......=....",
         "...p.......f...", "...............", "~~~~~~~~~~~~~~~"},
        {"b1.0@3,8 b1.0@6,9 b0.2@2,9 b0.2@5,10 u0.0@3,8 u0.0@6,9 u0.0@2,9 u0.0@5,10 u3.0@4,10"
            + " u2.0@3,10 u4.0@1,11 u0.1@10,2 u0.1@12,3 u2.1@11,1"
            + " u0.1.-1980@13,0 u2.1.-1980@13,6",
         "..............", "..f.....f.....", "......=.......", "..f...=...f...", "......=.......",
         "..=====.......", "..=.....h.....", ".hh....f......", "..............", "..f.......f...",
         "..............", ".............."},
        {"b4.0.10@2,10 b4.1.11@12,2 b1.1@8,4 b1.1@13,6 u0.0@1,10 u0.0@2,11 u0.0@4,11 u3.0@3,11"
            + " u3.0@5,11 u4.0@1,11 u2.0@4,9 u0.1@8,4 u0.1@13,6 u0.1@13,2 u3.1@12,1 u2.1@14,3"
            + " u4.1@14,1 u5.1@13,1 u0.1.-2@21,0 u3.1.-2@21,1 u2.1.-1@21,4 u0.1.-1@21,5"
            + " u3.1.-3@21,8 u4.1.-3@21,9",
         "......................", "..f.....hh....f.......", "...........p..........", "..f...=====...........",
         "......=...=...........", "..ff..=...=..f........", "......=====...........", "...=......=...........",
         "...=..ff..=..f........", "...=......=...........", "...p..=====...........", "......f...............",
         "......................"},
    };
    // Battle maps: the top half (owner 1 and neutral); the bottom half is the same turned by 180
    // degrees, with owner 0 and each factory id one lower.
    static final String[][] BATTLE = {
        {"b4.1.11@11,2 b3.2@4,4 u0.1@12,2 u0.1@11,3 u3.1@10,1 u2.1@12,1 u4.1@11,0",
         "..............", "..f........f..", "..........p...", "....f.........", "......=.......", "......=====..."},
        {"b4.1.11@11,2 b3.2@7,3 b5.2@3,5 b5.2@10,5 m11@13,1 u0.1@12,2 u0.1@11,3 u3.1@12,1 u2.1@9,2 u4.1@12,3",
         "~~~~~~~~~~~~~~", "..f.......f...", "..........p...", "...=======....", "...=.....=....", "mmmmmmmmmmmmmm"},
        {"b4.1.11@11,2 b3.2@6,3 u0.1@12,2 u0.1@11,3 u2.1@12,1 u3.1@9,2 u1.1@10,1",
         "..ff....ff....", ".ff..ff...f...", "....f.....p.f.", "..f...ff......", "...ff....ff...", ".f....=f....f."},
        {"b4.1.11@11,2 b4.2.13@5,5 u0.1@12,2 u0.1@11,3 u3.1@12,4 u3.1@9,1 u4.1@13,3",
         "ssssssssssssss", "sss..sss..ssss", "s...s.....p.ss", "ss..hh..s...ss", "s....ss...h..s", "ss....p.....ss"},
        {"b4.1.11@11,2 b2.2@1,1 b2.2@3,1 b2.2@8,1 b2.2@4,3 b2.2@8,3 b3.2@6,4 u0.1@12,2 u0.1@11,3"
            + " u2.1@12,1 u3.1@12,3 u4.1@13,2",
         "......=.......", "......=.......", "..========p...", "......=.......", "..=...=...=...", "..==========.."},
    };

    /** Turns a battle half into a full map: rows mirrored below, objects turned and handed to owner 0. */
    static String[] mirror(String[] half) {
        String[] rows = new String[half.length * 2 - 1];
        int h = (half.length - 1) * 2, w = half[1].length();
        StringBuilder objs = new StringBuilder(half[0]);
        for (int i = 1; i < half.length; i++) {
            rows[i] = half[i];
            rows[h + 1 - i] = new StringBuilder(half[i]).reverse().toString();
        }
        for (String t : half[0].split(" ")) {
            String[] a = t.substring(1).split("@"), n = a[0].split("\\."), xy = a[1].split(",");
            if (n.length > 1) {
                if (!n[1].equals("2")) n[1] = n[1].equals("1") ? "0" : "1";
                if (t.startsWith("b4")) n[2] = "" + (Integer.parseInt(n[2]) - 1);
            }
            objs.append(' ').append(t.charAt(0)).append(String.join(".", n)).append('@')
                .append(w - 1 - Integer.parseInt(xy[0])).append(',').append(h - 1 - Integer.parseInt(xy[1]));
        }
        rows[0] = objs.toString();
        return rows;
    }

    static void writeMap(DataOutputStream o, String[] m) throws IOException {
        int w = m[1].length(), h = m.length - 1;
        int[][] marker = new int[w][h];
        int[][][] b = new int[w][h][], p = new int[w][h][];
        for (String t : m[0].trim().split("\\s+")) {
            String[] a = t.substring(1).split("@"), xy = a[1].split(",");
            int x = Integer.parseInt(xy[0]), y = Integer.parseInt(xy[1]);
            int[] n = Arrays.stream(a[0].split("\\.")).mapToInt(Integer::parseInt).toArray();
            if (t.charAt(0) == 'm') marker[x][y] = n[0];
            else if (t.charAt(0) == 'b') b[x][y] = new int[] {n[0], 0, n[1], 0, 100, n.length > 2 ? n[2] : 0};
            else p[x][y] = new int[] {n[0], n[1], n[1], 0, 100, n.length > 2 ? n[2] : 0};  // facing: owner 1 faces left
        }
        v(o, 3); v(o, w); v(o, h);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++) {
                v(o, 1);
                if (marker[x][y] != 0) {  // frame 1 shows the flag on a target tile
                    v(o, 3); v(o, KINDS.indexOf(m[y + 1].charAt(x))); v(o, marker[x][y] == 12 ? 1 : 0); v(o, marker[x][y]);
                }
                else { v(o, 1); v(o, KINDS.indexOf(m[y + 1].charAt(x))); }
            }
        for (int[][][] layer : new int[][][][] {b, p})
            for (int x = 0; x < w; x++)
                for (int y = 0; y < h; y++) {
                    int[] f = layer[x][y];
                    if (f == null) { v(o, 0); continue; }
                    if (layer == p && f[0] < 2 && b[x][y] != null && b[x][y][0] < 2)
                        f[3] = b[x][y][0] == 0 ? 6 : 18;  // foot soldiers start in cover or manning a fort
                    v(o, layer == b ? 2 : 3);
                    v(o, f.length);
                    for (int k : f) v(o, k);
                }
    }

    // ---------------------------------------------------------------- texts
    static final String[][] TEXTS = {
        {"掩体", "堡垒", "民房", "哨所", "兵工厂", "桥梁"},
        {"步兵躲在掩体里，/受到的伤害减半。", "坚固的据点。/步兵进驻后/可以借助堡垒/远距离开火。",
         "普通的房屋，/能提供一点掩护。/坦克开上去/会把它压塌。", "可以占领的哨所。/守住它就能/控制这片地区。",
         "占领后，步兵/可以在这里/招募新部队。", "部队可以快速/通过桥梁。/桥被炸毁时，/桥上的部队/也会被消灭。"},
        {"步兵", "狙击手", "机枪兵", "坦克", "火炮", "迫击炮", "轰炸机"},
        {"最基本的部队。/能占领哨所/和兵工厂。", "从远处射击，/不会近身作战。/也能占领建筑。",
         "一次行动/可以射击两次。", "装甲厚，跑得快，/对建筑造成/全额伤害。", "远程炮击，/每次开火两发，/落点可能偏移。",
         "发射燃烧弹，/被击中的部队/会持续受损。", "由指挥部派出的/支援飞机。"},
        {"第一章：边境/敌军越过了边境。/指挥官，请带领/我们的小队/守住阵地，/把敌人赶回去。",
         "第二章：河谷/敌人在河谷里/修筑了堡垒。/摧毁它们，/打开前进的道路。",
         "第三章：山地/战线推进到山区。/敌军的兵工厂/不断送来新部队，/必须尽快夺取。",
         "第四章：决战/最后的战斗/就要开始了。/集中全部力量，/一举击败敌军！",
         "尾声/战争结束了，/士兵们终于/可以回家了。/感谢你的指挥！"},
        {"方向键移动光标。/确定键选择部队，/再选择目的地。/移动后可以攻击、/占领、招募/或者待命。"
            + "/星号键查看信息，/井号键切换部队。/返回键打开菜单，/在菜单里/结束回合。"},
        {"第一章：边境", "第二章：河谷", "第三章：山地", "第四章：决战"},
        {"战役", "对战", "选项", "帮助", "退出"},
        {"备用"},
        {"新战役", "继续", "选择关卡"},
        {"对电脑", "双人对战", "继续"},
        // 11..26: task line per level
        {"消灭全部敌人"}, {"摧毁敌军堡垒"}, {"坚守十二回合"}, {"攻占山顶"}, {"夺取敌军兵工厂"}, {"击毁敌军重炮"},
        {"控制中央掩体"}, {"夺取敌军兵工厂"}, {"守住阵地"}, {"夺取哨所，呼叫空袭"}, {"夺取敌军哨所"},
        {"护送狙击手"}, {"夺取敌军兵工厂"}, {"全歼敌军"}, {"坚守十回合"}, {"最后的决战"},
        // 27..42: mission per level, the second once the script marks progress
        {"消灭所有敌军，/守住我方哨所。/指挥官不能阵亡。", "敌军援兵来了，/消灭他们！"},
        {"摧毁敌军的堡垒，/或者消灭/全部敌人。", "继续进攻！"},
        {"守住兵工厂，/坚持到/第十三回合。", "援军就要到了，/坚持住！"},
        {"先摧毁一座/敌军堡垒。", "派部队登上/标记的山顶。"},
        {"夺取或摧毁/敌军兵工厂，/保护我方兵工厂。", "继续进攻！"},
        {"十五回合内/击毁敌军重炮，/守住兵工厂。", "坚守兵工厂/八个回合。"},
        {"消灭敌军狙击手，/保护中央掩体。", "派部队进入/中央掩体。"},
        {"夺取或摧毁/敌军兵工厂，/保护我方兵工厂。", "敌军援兵正在赶来。"},
        {"消灭全部敌人，/不要让敌军到达/我方阵地后方。", "守住防线！"},
        {"十回合内/占领右侧的哨所，/呼叫轰炸机。", "摧毁敌军后方/哨所，或消灭/全部敌人。"},
        {"夺取或摧毁/敌军哨所。", "小心埋伏！"},
        {"护送狙击手/到达右上方掩体，/保护三座哨所。", "小心埋伏！"},
        {"夺取或摧毁/敌军兵工厂，/保护我方兵工厂。", "继续进攻！"},
        {"消灭全部敌人，/保护我方兵工厂。", "继续进攻！"},
        {"坚守阵地，/直到第十回合。", "敌军还在增援！"},
        {"消灭全部敌人。", "敌军援兵来了！"},
        {"初战", "堡垒", "坚守", "高地", "工厂", "重炮", "掩体", "反击", "防线", "空袭", "哨所", "护送",
         "夺厂", "围歼", "死守", "决战"},
        {"平原", "河流", "森林", "沙漠", "城镇"},
        // 45..53: level tips for levels 0, 1, 2, 3, 5, 6, 8, 9, 11
        {"欢迎，指挥官！/先选择一支部队。", "青色方框是/可以移动的范围。", "移动后选择命令，/比如攻击或待命。",
         "敌军援兵出现了，/小心！", "又有敌人赶来，/守住哨所！"},
        {"这是敌军堡垒，/把它摧毁！", "坦克装甲很厚，/适合冲锋。", "火炮可以远程攻击，/但落点会偏。"},
        {"这是我们的/兵工厂，/一定要守住。", "这座堡垒可以/让步兵开火。", "这座堡垒/守护着右翼。",
         "这里的掩体/能保护步兵。"},
        {"先摧毁一座堡垒，/再登上山顶。"},
        {"敌军重炮被击毁，/援兵已到达！/坚守八回合。"},
        {"这是我们的/主力坦克。", "派部队进入/这个掩体！"},
        {"敌军坦克/正冲向我方阵地！"},
        {"轰炸机出击！/敌军援兵/也赶到了。"},
        {"保护狙击手，/把他送到/右上方的掩体。"},
        {"我军援兵到达！", "敌军援兵出现了！"},
        {"消灭对方的/全部部队。"},
    };

    // ---------------------------------------------------------------- writing
    /** TileMap's variable-length short. */
    static void v(DataOutputStream o, int v) throws IOException {
        if (v >= 0 && v < 128) o.writeByte(v);
        else if (v >= 128 && v < 16384) { o.writeByte(0x80 | v >> 8); o.writeByte(v & 255); }
        else if (v < 0 && v >= -16384) { o.writeByte(v >> 8 & 255); o.writeByte(v & 255); }
        else throw new IllegalArgumentException("value out of range: " + v);
    }

    static void table(DataOutputStream o, int[][] t) throws IOException {
        v(o, t.length); v(o, t[0].length);
        for (int[] row : t) for (int x : row) v(o, x);
    }

    public static void main(String[] args) throws IOException {
        new File(OUT).mkdirs();
        buildSprites();

        // r.x body: maps, tables, texts back to back; their offsets go into d.x
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(body);
        List<Integer> offsets = new ArrayList<>();
        List<String[]> maps = new ArrayList<>(Arrays.asList(CAMPAIGN));
        for (String[] half : BATTLE) maps.add(mirror(half));
        for (String[] m : maps) { offsets.add(r.size()); writeMap(r, m); }
        int[][] pieces = new int[14][];
        for (int i = 0; i < 14; i++) pieces[i] = PIECES[i % 7];  // both owners alike
        for (int[][] t : new int[][][] {pieces, BUILDINGS, TERRAIN}) { offsets.add(r.size()); table(r, t); }
        for (String[] group : TEXTS) {
            offsets.add(r.size());
            v(r, group.length);
            for (String s : group) r.writeUTF(s);
        }
        try (DataOutputStream f = new DataOutputStream(new FileOutputStream(OUT + "r.x"))) {
            f.writeInt(body.size());
            body.writeTo(f);
        }

        try (DataOutputStream d = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(OUT + "d.x")))) {
            d.writeInt(0);
            v(d, groups.size());
            int start = 0;
            for (List<int[]> g : groups) {
                v(d, 0); v(d, 0); v(d, g.size());  // no flip, no alias
                for (int[] frames : g) { v(d, start); start += frames.length; }
            }
            v(d, start);
            for (List<int[]> g : groups) for (int[] frames : g) for (int t : frames) v(d, t);
            v(d, tiles.size());
            int part = 0;
            for (int i = 0; i < tiles.size(); i++) {
                if (i > 0) v(d, part);
                part += tiles.get(i).size();
            }
            v(d, part);
            for (List<int[]> t : tiles) for (int[] p : t) { v(d, p[0]); v(d, p[1] + 64); v(d, p[2] + 64); }
            v(d, rects.size());
            for (int[] q : rects) for (int x : q) v(d, x);
            for (int[] flags : cellFlags()) for (int x : flags) v(d, x);
            v(d, 1); v(d, maps.size()); v(d, 3); v(d, TEXTS.length);
            d.writeInt(0);  // the one image is a file of its own
            for (int off : offsets) d.writeInt(off);
        }

        BufferedImage atlas = new BufferedImage(COLS * SW, (swatches.size() + COLS - 1) / COLS * SW, BufferedImage.TYPE_INT_RGB);
        for (int s = 0; s < swatches.size(); s++)
            for (int y = 0; y < SW; y++)
                for (int x = 0; x < SW; x++) atlas.setRGB(s % COLS * SW + x, s / COLS * SW + y, swatches.get(s));
        ImageIO.write(atlas, "png", new File(OUT + "10.png"));
        BufferedImage logo = new BufferedImage(96, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 96; x++) logo.setRGB(x, y, TITLE_BG);
        ImageIO.write(logo, "png", new File(OUT + "logo.png"));

        // MIDI format 0, one track: a two-second rest, then end of track
        try (FileOutputStream m = new FileOutputStream(OUT + "menu.mid")) {
            m.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                    'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0});
        }
        System.out.println("wrote " + OUT + ": " + maps.size() + " maps, " + TEXTS.length + " text groups, "
                + tiles.size() + " tiles, " + rects.size() + " rects, " + swatches.size() + " colours");
    }
}
