package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules under jobs 19 and 20: the save layout round trip (battle slot, pending recruit), a loss
 * and the ending with the unlocked battle maps kept in the record store, score and rating.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordRulesTest extends Play {

    /** Main menu, battle mode against the computer, the first map. */
    static void battle() throws InterruptedException {
        await(6);
        press(DOWN);
        press(OK);
        await(6);
        press(OK);
        CampaignTest.shown(22);
        press(OK);
        await(29);
        await(31);
    }

    /** Campaign level select, the last level of the last chapter. */
    static void lastLevel() throws InterruptedException {
        ScriptTest.level(3, 2);
        assertEquals(15, game.level);
    }

    @Test
    public void a_saveKeepsRecruitSlot() throws Exception {
        toMainMenu();
        battle();
        // the infantry at (1,9) steps onto its factory (2,9) and recruits an infantry
        press(FIRE);
        await(32);
        press(RIGHT);
        press(FIRE);
        await(34);
        press(OK);
        await(37);
        press(OK);
        await(31);
        assertEquals(1, game.board.recruitTimers[0]);
        CampaignTest.menu(3);
        CampaignTest.confirm(55);
        await(31);
        String saved = CampaignTest.board();
        CampaignTest.endTurn();
        assertEquals(0, game.board.recruitTimers[0]);
        assertFalse(saved.equals(CampaignTest.board()));
        CampaignTest.menu(3);
        await(29);
        await(31);
        assertEquals(saved, CampaignTest.board());
    }

    @Test
    public void b_lossAndEnding() throws Exception {
        CampaignTest.menu(6);
        game.unlockedLevel = 15;
        lastLevel();
        // job 16: the last level is wider than the map preview, which scrolls with the arrows
        CampaignTest.menu(1);
        await(52);
        int[] whole = miniMap();
        press(RIGHT);
        assertFalse("right scrolls the preview", Arrays.equals(whole, miniMap()));
        press(LEFT);
        assertArrayEquals(whole, miniMap());
        press(BACK);
        await(31);
        CampaignTest.clear(0);
        CampaignTest.confirm(39);
        assertEquals(-1, game.outcome);
        CampaignTest.confirm(41);
        await(6);
        assertEquals(15, game.unlockedLevel);
        // the other two levels of the last chapter were won well: this win unlocks battle map 4
        game.board.ratings[0][13] = 2;
        game.board.ratings[0][14] = 2;
        lastLevel();
        CampaignTest.clear(1);
        CampaignTest.confirm(39);
        CampaignTest.confirm(41);
        CampaignTest.confirm(50);
        assertEquals(4, game.chapter);
        await(6);
        assertEquals(16, game.unlockedLevel);
        // a restart reads the progress back from the record store
        game.unlocked = new boolean[] {true, false, false, false, false};
        new GameData().initStorage();
        assertEquals("[true, false, false, false, true]", Arrays.toString(game.unlocked));
        press(BACK);
    }

    @Test
    public void c_scoreAndRating() throws Exception {
        // battle map 0 has par 8: a win in turn t scores 5000 + (7 - t) * 100
        int[] turns = {9, 8, 2, 1, 9};
        int[] scores = {4800, 4900, 5500, 5600, 4800};
        int[] ratings = {1, 2, 2, 3, 3};
        for (int i = 0; i < turns.length; i++) {
            battle();
            game.board.turnCount = turns[i];
            CampaignTest.clear(1);
            CampaignTest.confirm(39);
            await(41);
            assertEquals(scores[i], game.board.scores[1][0]);
            assertEquals(ratings[i], game.board.ratings[1][0]);
            CampaignTest.confirm(41);
        }
    }

    /** The map preview as BoardRenderer draws it, at a fixed blink frame. */
    static int[] miniMap() {
        Image img = Image.createImage(game.width, game.height);
        BoardRenderer.getInstance().drawMiniMap(img.getGraphics(), 0);
        int[] px = new int[game.width * game.height];
        img.getRGB(px, 0, game.width, 0, 0, game.width, game.height);
        return px;
    }
}
