package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 9's script: holding post 14 sends the bomber from it to fort 11, under level 9's tip; with
 * the fort down, it stays.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AircraftTest extends Play {

    static Unit building(int id) {
        for (int i = 0; i < game.board.buildings.size(); i++) {
            Unit u = (Unit) game.board.buildings.elementAt(i);
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    @Test
    public void holdingPost14SendsTheBomber() throws Exception {
        toMainMenu();
        game.unlockedLevel = 9; // winning levels 0..8 first would take too long
        ScriptTest.level(2, 1);
        assertEquals(9, game.level);
        GameData b = game.board;
        Unit fort = building(11);
        // Post 14 stands at the far edge of the map: it is handed to the player as if taken.
        building(14).owner = 0;
        press(FIRE);
        await(32);
        press(BACK);
        await(40);
        assertEquals("the tip shows over the bomber's flight", 33, game.returnState);
        assertEquals(0, game.tipIndex);
        assertEquals(6, b.pendingUnit.typeId);
        assertEquals(14, b.pendingUnit.tileX);
        assertEquals(8, b.pendingUnit.tileY);
        assertEquals("enemy cards id -2 came in", 2, ScriptTest.onBoard(-2));
        press(OK);
        await(33);
        await(36);
        await(31);
        assertTrue("fort 11 was hit", fort.health < 100);
        assertEquals(b.turn, b.marks[3]);
        Thread.sleep(1000);
        assertEquals("one run only", 31, game.state);
    }

    @Test
    public void noRunOnceFort11IsDown() throws Exception {
        CampaignTest.menu(5);
        await(6);
        ScriptTest.level(2, 1);
        GameData b = game.board;
        // a destroyed fort leaves the board
        Unit fort = building(11);
        b.buildings.removeElement(fort);
        b.buildingGrid[fort.posX][fort.posY] = null;
        building(14).owner = 0;
        press(FIRE);
        await(32);
        press(BACK);
        await(31);
        assertEquals(-1, b.marks[3]);
    }
}
