/*
 * Plays the game end to end in the headless emulator and checks what a player would see. A single
 * emulator and game run is started once, and the tests share its static state in name order, so
 * each one resets what it changed. Input goes through press, release and tap helpers with fixed
 * timings. Results are read from the game's static fields, from private GameCanvas fields by
 * reflection, and from screen pixels made opaque. Every wait polls for up to 40 seconds, and a
 * timeout saves the frame buffer as a PNG.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs as a player meets them: GP runs in the headless emulator, keys go to the device, and
 * the tests read the game's state and pixels. Methods run in name order on one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Negative key codes passed to Emulator.tap and press; NamingTest and RulesTest pass the same
     * codes as literals (-7, -5, -2).
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Makes GameCanvas.randomRange return its lowest value plus a fixed step. */
    static class FixedRandom extends Random {
        /**
         * Returned by every no-argument nextInt call, so code drawing from that method gets the
         * same number each time.
         */
        int value;

        FixedRandom(int value) {
            this.value = value;
        }

        /**
         * Only this no-argument method is pinned; nextInt(bound) and the other Random methods keep
         * their seeded behaviour, because java.util.Random does not route them through nextInt().
         */
        public int nextInt() {
            return value;
        }
    }

    @BeforeClass
    public static void startAndKeepSpeciesName() throws Exception {
        // The game stops first at the name form; tapping the left soft key leaves it, so the
        // starter keeps its default name, which test a checks.
        Emulator.start();
        Emulator.waitFor(InputForm.class, 30000);
        Emulator.tap(SOFT_LEFT, 100); // Back
        Emulator.waitFor(GameCanvas.class, 10000);
    }

    @Before
    public void walking() throws Exception {
        // Each test starts on the map with no menu open and the hero in slot 0, because the
        // previous test may leave a dialog or battle closing.
        waitUntil("walking", () -> GameCanvas.drawNormal && !BattleScreen.inMainMenu && NpcList.npcs[0] != null);
        GameCanvas.random = new FixedRandom(50); // no encounters, no wandering
        // Gives the game thread a frame or more to use the new generator before the test moves the
        // hero.
        Thread.sleep(200);
    }

    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        // Polls every 5 ms. On a timeout it saves the current frame as target/WHAT.png before
        // failing, so the failure can be seen.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                dump(what);
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Saves the frame buffer as target/NAME.png, to see what the game showed. */
    static void dump(String name) {
        try {
            // Reads the whole 240 by 320 screen as ARGB and copies it into an RGB image, which
            // drops the alpha channel.
            int[] rgb = new int[240 * 320];
            GameCanvas.buffer.getRGB(rgb, 0, 240, 0, 0, 240, 320);
            java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
            out.setRGB(0, 0, 240, 320, rgb, 0, 240);
            // Spaces become underscores in the file name. Any failure, such as a missing target
            // directory, is swallowed so that it cannot hide the timeout being reported.
            javax.imageio.ImageIO.write(out, "png", new java.io.File("target/" + name.replace(' ', '_') + ".png"));
        } catch (Exception ignored) {
        }
    }

    /** Holds a key until the condition holds, then releases it. */
    static void holdUntil(int key, String what, BooleanSupplier condition) throws InterruptedException {
        Emulator.press(key);
        try {
            waitUntil(what, condition);
        } finally {
            // Releasing in finally lets a timeout fail one test without leaving the key held down
            // for the tests after it.
            Emulator.release(key);
        }
    }

    /** Taps until the condition holds: a prompt that waits for a new press may miss an early one. */
    public static void tapUntil(int key, String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        // The condition is checked before the first tap, so nothing is pressed if it already
        // holds. Each round takes about 200 ms (see tap), and unlike waitUntil a timeout here
        // saves no frame.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            tap(key);
        }
        Thread.sleep(200); // lets the game poll the key up before the next press
    }

    /** Opens the main menu with the given key and moves the cursor down so many times. */
    static void menuRow(int key, int downs) throws InterruptedException {
        tap(key);
        // The key tap both opens the menu and waits for it, so the downs that follow go to the
        // menu and not to the walk.
        waitUntil("main menu", () -> BattleScreen.inMainMenu);
        for (int i = 0; i < downs; i++) {
            tap(DOWN);
        }
    }

    /** Dismisses the message in the bubble, which has no speaker. */
    static void dismiss() throws InterruptedException {
        // A white pixel at (215, 255) is the sign used throughout for an open message bubble.
        tapUntil(FIRE, "message closed", () -> pixel(215, 255) != 0xFFFFFFFF);
    }

    public static void tap(int key) throws InterruptedException {
        // Held for 120 ms and then idle for 80 ms, so one tap reads as one press and one release.
        Emulator.tap(key, 120);
        Thread.sleep(80);
    }

    static NpcList hero() {
        return NpcList.npcs[0];
    }

    /** Puts the hero on a cell once its last step has ended. */
    static void place(int x, int y, int col, int row, int direction) throws InterruptedException {
        // Waits out any step in progress. Otherwise the hero's own movement would overwrite the
        // new screen and cell.
        Thread.sleep(300);
        BattleScreen.board.playerX = x;
        BattleScreen.board.playerY = y;
        hero().setPosition(x, y, col, row, direction);
        // Dropping the follower keeps the pet from standing on or blocking the cell the test
        // wants.
        NpcList.follower = null;
        Thread.sleep(250);
    }

    /** Walks from the cell through the door beside it, and waits until the map's music plays. */
    static void travel(int x, int y, int col, int row, int key, int map) throws InterruptedException {
        place(x, y, col, row, -1);
        // Board map ids are the map number times 11, so map 1 shows as 11, the id encounter checks
        // for the field.
        holdUntil(key, "map " + map, () -> BattleScreen.board.mapId == map * 11);
        int music = BattleScreen.musicFor(map);
        // Arriving is only complete once the sound now playing is the map's own music and its
        // player has started.
        waitUntil("music " + music, () -> currentSound() == music && player(music) != null && player(music).getState() == Player.STARTED);
    }

    static NpcList npc(int type) {
        return NpcList.npcs[NpcList.findByType(type)];
    }

    static int colour(String resource, int x, int y) throws Exception {
        int[] p = new int[1];
        Image.createImage(resource).getRGB(p, 0, 1, x, y, 1, 1);
        // Forcing alpha to opaque makes image colours comparable with pixel(), which does the same
        // to screen pixels.
        return p[0] | 0xFF000000;
    }

    static int pixel(int x, int y) {
        return Emulator.pixel(x, y) | 0xFF000000;
    }

    static Object field(String name) {
        try {
            // Reads a static field of GameCanvas by reflection, since soundPlayers and
            // currentSoundId are read only here. Lookup errors become unchecked exceptions.
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static Player player(int id) {
        return ((Player[]) field("soundPlayers"))[id];
    }

    static int currentSound() {
        return ((Integer) field("currentSoundId")).intValue();
    }

    @Test
    public void a_startShowsTownWithHeroAndPet() throws Exception {
        // The starter still has its default name because the setup backed out of the name form.
        assertEquals("宝宝龙", BattleScreen.party[0].monsterName);
        assertEquals(0, BattleScreen.board.mapId);
        assertEquals(0, hero().type);
        assertTrue(NpcList.followEnabled);
        waitUntil("pet", () -> NpcList.follower != null);
        // With 30-pixel cells, as in the hero check below, (45, 70) is the centre of cell (1, 1),
        // which shows bg1's first tile, and (15, 100) is cell (0, 2), which shows the tile at x =
        // 330.
        assertEquals(colour("/bg1", 0, 0), pixel(45, 70));
        assertEquals(colour("/bg1", 11 * 30, 0), pixel(15, 100));
        waitUntil("hero drawn", () -> pixel(30 * hero().tileCol + 15, 30 * hero().tileRow + 40) == 0xFF285ADC);
        assertEquals(0, currentSound());
        assertEquals(Player.STARTED, player(0).getState());
    }

    @Test
    public void b_wallsAndNpcsStopTheHeroAndEdgesScroll() throws Exception {
        NpcList villager = npc(BattleScreen.VILLAGER);
        // The villager is made still and moved out of the way, so that only the wall and the
        // shopkeeper stop the hero.
        villager.interactive = false;
        villager.setPosition(0, 0, 6, 6, -1);
        place(0, 0, 3, 2, -1);
        // A one-second hold would take several steps if nothing stood in the way, so stopping at
        // column 4 proves the wall.
        Emulator.tap(RIGHT, 1000);
        assertEquals(4, hero().tileCol); // wall at (5, 2)
        place(0, 0, 3, 2, -1);
        Emulator.tap(LEFT, 1000);
        assertEquals(3, hero().tileCol); // shopkeeper at (2, 2)

        place(0, 0, 6, 4, -1);
        // Walking off the right edge of screen (0, 0) lands in column 0 of screen (1, 0) and marks
        // that screen as revealed. Going back left lands in column 7, so a screen has eight
        // columns, and the same holds for rows below.
        holdUntil(RIGHT, "screen right", () -> BattleScreen.board.playerX == 1 && hero().tileX == 1 && hero().tileCol == 0);
        assertTrue(BattleScreen.board.revealed[1]);
        place(1, 0, 1, 4, -1);
        holdUntil(LEFT, "screen left", () -> BattleScreen.board.playerX == 0 && hero().tileX == 0 && hero().tileCol == 7);
        place(0, 0, 3, 6, -1);
        holdUntil(DOWN, "screen below", () -> BattleScreen.board.playerY == 1 && hero().tileY == 1 && hero().tileRow == 0);
        place(0, 1, 3, 1, -1);
        holdUntil(UP, "screen above", () -> BattleScreen.board.playerY == 0 && hero().tileY == 0 && hero().tileRow == 7);
    }

    @Test
    public void c_villagerAnswersWithTwoSpeakers() throws Exception {
        NpcList villager = npc(BattleScreen.VILLAGER);
        villager.interactive = false;
        // Facing right from (3, 3) puts the villager at (4, 3) directly ahead.
        place(0, 0, 3, 3, NpcList.DIR_RIGHT);
        villager.setPosition(0, 0, 4, 3, -1);
        int villagerHead = colour("/head2.png", 0, 0);
        int heroHead = colour("/head0.png", 0, 0);
        tap(FIRE);
        // Speaker heads are told apart by one pixel: the villager's head on the right at (195,
        // 170) and the hero's head on the left at (40, 170). Each next line must also clear the
        // other head.
        waitUntil("villager's head on the right", () -> pixel(195, 170) == villagerHead);
        tapUntil(FIRE, "hero's head on the left", () -> pixel(40, 170) == heroHead && pixel(195, 170) != villagerHead);
        tapUntil(FIRE, "villager again", () -> pixel(195, 170) == villagerHead && pixel(40, 170) != heroHead);
        tapUntil(FIRE, "dialog closed", () -> pixel(195, 170) != villagerHead);
        // In the same cell but facing up there is nothing ahead, so after 600 ms neither head may
        // appear.
        place(0, 0, 3, 3, NpcList.DIR_UP); // facing nothing: no dialog
        tap(FIRE);
        Thread.sleep(600);
        assertFalse(pixel(195, 170) == villagerHead || pixel(40, 170) == heroHead);
    }

    @Test
    public void d_onlyNpcsOnTheHeroScreenWander() throws Exception {
        NpcList villager = npc(BattleScreen.VILLAGER);
        villager.interactive = true;
        villager.setPosition(0, 0, 3, 5, -1);
        // Only this spawned villager is on a screen other than the hero's, and it must stay at row
        // 5.
        int other = NpcList.spawn(BattleScreen.VILLAGER, 1, 0, 5, 5, true);
        place(0, 0, 1, 6, -1);
        // With this value every frame asks for a step up, so the villager on the hero's screen
        // climbs until it reaches row 1.
        GameCanvas.random = new FixedRandom(0); // every frame asks for a step up
        waitUntil("villager walks up to the wall", () -> villager.tileRow == 1);
        // Further waiting shows that row 1 is where the villager stops.
        Thread.sleep(500);
        assertEquals(1, villager.tileRow);
        assertEquals(5, NpcList.npcs[other].tileRow);
        // The extra villager is released and its slot cleared, so later tests see only the NPCs
        // the game made.
        NpcList.npcs[other].release();
        NpcList.npcs[other] = null;
        villager.interactive = false;
    }

    @Test
    public void e_doorsLeadThroughAllFourMaps() throws Exception {
        travel(1, 1, 6, 5, DOWN, 1);
        assertEquals(0, GameMap.mapMode);
        // findByType must return a slot after 0, which is the hero, so the field has at least one
        // NPC of that kind.
        assertTrue(NpcList.findByType(NpcList.KIND_MEN) > 0);
        int square = colour("/bg1s.png", 0, 0); // the field's overview square of template 0
        // In the field the map row is enabled, so four downs from the top reach it.
        menuRow(SOFT_RIGHT, 4);
        tap(FIRE); // 地图
        waitUntil("overview", () -> pixel(12, 12) == square);
        tapUntil(FIRE, "back to the map", () -> pixel(12, 12) != square);
        // Leaving the field through the same door cell leads to map 14. Map 14 and map 15 each use
        // a different mapMode from the field's 0.
        travel(1, 1, 6, 5, DOWN, 14);
        assertEquals(2, GameMap.mapMode);
        travel(1, 0, 6, 5, DOWN, 15);
        assertEquals(1, GameMap.mapMode);
        travel(0, 0, 6, 5, DOWN, 1);
        assertEquals(0, GameMap.mapMode);
        travel(0, 0, 1, 2, UP, 0);
        // The way back from the field lands on screen 1 of the town, in column 5.
        assertEquals(1, hero().tileX);
        assertEquals(5, hero().tileCol);

        GameMap map = new GameMap(240, 320);
        map.loadMap(9); // src/test/resources/o9.m: a screen of template 0 and an empty one
        assertEquals(0, map.tileValue(0, 0, 0, 0));
        // tileValue gives -1 for a cell on a screen with no tiles.
        assertEquals(-1, map.tileValue(1, 0, 0, 0));
    }

    @Test
    public void f_mainMenuRows() throws Exception {
        menuRow(SOFT_RIGHT, 0);
        // A row text starting with "!" is a disabled row. In town the overview row is off.
        assertTrue(BattleScreen.itemMenu.items[4].startsWith("!")); // no overview in town
        tap(FIRE); // 队伍
        waitUntil("party list", () -> BattleScreen.inPartyList);
        // The party panel colour at the right edge shows that the list has been drawn and not only
        // opened.
        waitUntil("party panel", () -> pixel(235, 190) == (DialogRenderer.COLOR_PANEL | 0xFF000000));
        tap(FIRE);

        menuRow(SOFT_RIGHT, 1);
        tap(FIRE); // 仓库, empty
        waitUntil("message", () -> !BattleScreen.inMainMenu && pixel(215, 255) == 0xFFFFFFFF);
        // An empty storage shows a message and no list.
        assertFalse(BattleScreen.inStorageList);
        dismiss();

        BattleScreen.met[1] = true;
        menuRow(SOFT_RIGHT, 3);
        tap(FIRE); // 图鉴
        waitUntil("monster book", () -> BattleScreen.inMonsterBook);
        assertTrue(BattleScreen.itemMenu.items[0].startsWith("!"));
        // Type 0 has not been met, so its row is disabled and the cursor starts on type 1.
        waitUntil("cursor on the first type met", () -> BattleScreen.itemMenu.selectedIndex == 1);
        assertEquals(Monster.monsterNames[1], BattleScreen.itemMenu.items[1]);
        tap(FIRE);
        // Writing at itemCount is outside the list and must do nothing, which includes not
        // throwing.
        BattleScreen.itemMenu.setItemWithValue(BattleScreen.itemMenu.itemCount, "", 0); // past the end: ignored
        BattleScreen.itemMenu.setItem(BattleScreen.itemMenu.itemCount, "");

        menuRow(SOFT_RIGHT, 4);
        tap(FIRE); // 音乐: four downs, as the disabled map row is skipped
        // Muting releases the player, and unmuting below builds and starts it again at full
        // volume.
        waitUntil("muted", () -> GameCanvas.volume == 0 && player(0) == null);
        menuRow(SOFT_RIGHT, 4);
        tap(FIRE);
        waitUntil("music again", () -> GameCanvas.volume == GameCanvas.MAX_VOLUME && player(0) != null && player(0).getState() == Player.STARTED);

        menuRow(SOFT_RIGHT, 5);
        tap(FIRE); // 按键
        waitUntil("swapped keys", () -> GameCanvas.altControls);
        // With the keys swapped, the left soft key opens the menu and also cancels it. The right
        // soft key then confirms the keys row, which swaps the keys back.
        menuRow(SOFT_LEFT, 0);
        tap(SOFT_LEFT); // cancels
        waitUntil("closed", () -> !BattleScreen.inMainMenu);
        menuRow(SOFT_LEFT, 5);
        tap(SOFT_RIGHT); // confirms now
        waitUntil("keys back", () -> !GameCanvas.altControls);
    }

    @Test
    public void g_depositMovesAMonsterAndKeepsTheLast() throws Exception {
        Monster second = new Monster(11, 2, false);
        BattleScreen.party[1] = second;
        menuRow(SOFT_RIGHT, 2);
        tap(FIRE); // 寄存
        waitUntil("deposit list", () -> BattleScreen.inDepositList);
        tap(DOWN);
        // Down and confirm pick party slot 1, which moves out of the party into the first storage
        // slot.
        tap(FIRE); // the second party monster
        waitUntil("moved", () -> BattleScreen.storage[0] == second && BattleScreen.party[1] == null);

        menuRow(SOFT_RIGHT, 1);
        tap(FIRE); // 仓库 now lists it
        waitUntil("storage list", () -> BattleScreen.inStorageList);
        assertEquals(1, BattleScreen.itemMenu.itemCount);
        tap(FIRE);

        menuRow(SOFT_RIGHT, 2);
        tap(FIRE);
        waitUntil("deposit list", () -> BattleScreen.inDepositList);
        // The only party monster cannot be deposited, so a message appears and the lead stays in
        // slot 0.
        tap(FIRE); // the only party monster stays
        waitUntil("message", () -> !BattleScreen.inDepositList && pixel(215, 255) == 0xFFFFFFFF);
        dismiss();
        assertEquals("宝宝龙", BattleScreen.party[0].monsterName);
        BattleScreen.storage[0] = null;
    }

    @Test
    public void h_shopSellsAndRefusesWithoutGold() throws Exception {
        NpcList villager = npc(BattleScreen.VILLAGER);
        // The villager moves away so that it does not block the way to the shop or answer the
        // press.
        villager.setPosition(0, 0, 6, 6, -1);
        Monster lead = BattleScreen.party[0];
        int shopkeeperHead = colour("/head1.png", 0, 0);
        lead.currentMagic = 0;
        BattleScreen.gold = 100;
        // Facing up from (2, 3) faces the shopkeeper at (2, 2). Either head position counts, since
        // which side the shopkeeper is drawn on is not checked.
        place(0, 0, 2, 3, NpcList.DIR_UP);
        tap(FIRE);
        waitUntil("shopkeeper", () -> pixel(40, 170) == shopkeeperHead || pixel(195, 170) == shopkeeperHead);
        tapUntil(FIRE, "goods", () -> BattleScreen.inShop);
        tap(DOWN);
        tap(FIRE); // 魔药
        waitUntil("asked", () -> !BattleScreen.inShop && BattleScreen.infoBox.hasHints);
        // The second item takes 50 of the 100 gold and fills the lead's MP from 0.
        tapUntil(FIRE, "bought", () -> BattleScreen.gold == 50 && lead.currentMagic == lead.maxMagic);
        waitUntil("message", () -> pixel(215, 255) == 0xFFFFFFFF);
        dismiss();

        BattleScreen.gold = 10;
        lead.hp = 1;
        // The hero still faces the shopkeeper, so the same key opens the talk again.
        tapUntil(FIRE, "shopkeeper", () -> pixel(40, 170) == shopkeeperHead || pixel(195, 170) == shopkeeperHead);
        tapUntil(FIRE, "goods", () -> BattleScreen.inShop);
        tap(FIRE); // 伤药 for 30
        waitUntil("asked", () -> BattleScreen.infoBox.hasHints);
        // At 10 gold the first item, priced 30, is refused, and both gold and HP stay as they
        // were.
        tapUntil(FIRE, "refused", () -> !BattleScreen.infoBox.hasHints && pixel(215, 255) == 0xFFFFFFFF);
        dismiss();
        assertEquals(10, BattleScreen.gold);
        assertEquals(1, lead.hp);
        lead.hp = lead.maxHp;
    }

    /** In the field with randomRange pinned to its lowest value, the next step meets a monster. */
    static void encounter() throws Exception {
        // Travel only from town. Map id 11 means the hero is already in the field.
        if (BattleScreen.board.mapId != 11) {
            travel(1, 1, 6, 5, DOWN, 1);
        }
        place(0, 0, 2, 3, -1);
        // With this value the next step in the field starts a battle, and the skill list opening
        // shows it began.
        GameCanvas.random = new FixedRandom(0);
        holdUntil(RIGHT, "battle", () -> BattleScreen.inSkillList);
    }

    @Test
    public void i_battleWinCapturesAndLevelsUp() throws Exception {
        Monster lead = BattleScreen.party[0];
        lead.level = 4;
        lead.skills = new int[] { 1, 0, 0, 0 };
        // The lead is one experience point short of a mark, so the experience from this win brings
        // level 5.
        lead.experience = 1000 + 4 * 8 - 1;
        BattleScreen.gold = 0;
        encounter();
        assertTrue(BattleScreen.met[1]);
        // Sound 3 is the battle music. The first row of the skill list is the plain attack.
        assertEquals(3, currentSound());
        assertEquals("攻击", BattleScreen.itemMenu.items[0]);
        tapUntil(FIRE, "captured", () -> BattleScreen.party[1] != null);
        assertEquals(1, BattleScreen.party[1].typeId);
        // Gold is paid at 20 per enemy level (see RulesTest), so 60 means a level-3 enemy.
        assertEquals(3 * 20, BattleScreen.gold); // the enemy was level 4 - 1
        tapUntil(FIRE, "level 5", () -> lead.level == 5); // past the win message
        // Reaching level 5 puts skill 2 into the first skill slot, in place of skill 1.
        tapUntil(FIRE, "new skill", () -> lead.skills[0] == 2); // past the gains
        tapUntil(FIRE, "field music", () -> currentSound() == 1);
        BattleScreen.party[1] = null;
    }

    @Test
    public void j_fleeAndLose() throws Exception {
        encounter();
        // In battle the right soft key flees, which leaves a message on the map.
        tap(SOFT_RIGHT); // cancel flees
        waitUntil("fled", () -> !BattleScreen.inSkillList && pixel(215, 255) == 0xFFFFFFFF);
        dismiss();
        // The generator goes back to the quiet value so that no new battle starts while the map id
        // is checked.
        GameCanvas.random = new FixedRandom(50);
        Thread.sleep(300);
        assertEquals(11, BattleScreen.board.mapId);

        Monster lead = BattleScreen.party[0];
        // With 1 HP and no defense, the enemy's first answer to the attack beats the lead.
        lead.hp = 1;
        lead.defense = 0;
        encounter();
        tap(FIRE);
        waitUntil("lost", () -> lead.hp <= 0 && pixel(215, 255) == 0xFFFFFFFF);
        dismiss();
        waitUntil("back in town", () -> BattleScreen.board.mapId == 0);
        // A loss takes the party back to town with the lead's HP restored to full.
        assertEquals(lead.maxHp, lead.hp);
    }

    @Test
    public void k_hidingStopsTheMusicAndShowingResumesIt() throws Exception {
        assertEquals(Player.STARTED, player(0).getState());
        GP.display.setCurrent(new Form("x"));
        // Showing another screen pauses the game and releases the music player, and showing the
        // canvas again rebuilds and restarts it.
        waitUntil("hidden", () -> GameCanvas.paused);
        assertEquals(null, player(0));
        GP.display.setCurrent(BattleScreen.renderer);
        waitUntil("shown and playing", () -> !GameCanvas.paused && player(0) != null && player(0).getState() == Player.STARTED);

        GameCanvas.volume = 0;
        GP.display.setCurrent(new Form("x"));
        waitUntil("hidden", () -> GameCanvas.paused);
        GP.display.setCurrent(BattleScreen.renderer);
        waitUntil("shown", () -> !GameCanvas.paused);
        Thread.sleep(300);
        // At volume 0 showing the canvas again builds no player, but sound 0 stays the current one
        // for when the volume returns.
        assertEquals(null, player(0));
        assertEquals(0, currentSound());
        GameCanvas.volume = GameCanvas.MAX_VOLUME;

        // A sound that cannot be played must not stop sound 0 from starting on the next call.
        GameCanvas.playSound(GameCanvas.SOUND_7, -1); // no such sound in /sa.bin
        GameCanvas.playSound(0, -1);
        assertEquals(Player.STARTED, player(0).getState());
    }
}
