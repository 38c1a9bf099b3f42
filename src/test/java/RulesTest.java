/*
 * Tests BattleScreen's battle rules directly on monsters built here: damage, skill choice, MP
 * costs and bleeding, healing, and the rewards of a win. It also tests the frame steps of
 * AnimationPlayer and SpriteSheet. Steps that wait for keys run on a thread of their own while the
 * test taps the fire key through GameTest's helpers, which shows the menu and messages on the
 * canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle rules through BattleScreen's own methods, and the animation parts its fights run on.
 * The game thread waits at the name form, so the canvas is shown and the tests drive the battle
 * parts from here.
 */
public class RulesTest {
    @BeforeClass
    public static void showCanvas() throws Exception {
        Emulator.start();
        Emulator.waitFor(InputForm.class, 30000);
        // The canvas is put on screen by hand, so the game thread stays at the name form and does
        // not walk or fight alongside these tests.
        GP.display.setCurrent(BattleScreen.renderer);
        Emulator.waitFor(GameCanvas.class, 10000);
        GameTest.waitUntil("shown", () -> !GameCanvas.paused);
    }

    static Monster monster(int type, int category, int attack, int defense) {
        // Every test monster is level 5 with an empty skill set, so stats and rewards depend only
        // on the arguments.
        Monster m = new Monster(type, 5, false);
        m.category = (byte) category;
        m.attack = attack;
        m.defense = defense;
        m.skills = new int[4];
        return m;
    }

    /** Runs a step that waits for keys on a thread of its own, confirming until it ends. */
    static void confirming(Runnable step) throws Exception {
        Thread t = new Thread(step);
        t.start();
        // Taps the fire key (-5) until the step's thread ends, since a message or menu in it would
        // otherwise wait for a key forever.
        GameTest.tapUntil(-5, "step done", () -> !t.isAlive());
    }

    @Test
    public void damageUsesTheCategoryFactorAndIsAtLeastOne() {
        Monster a = monster(1, 1, 20, 0);
        Monster d = monster(2, 0, 0, 10);
        // Different categories: (20 + 10 - 5) × 1500 / 1000 = 25 × 1.5 = 37 after integer
        // division.
        assertEquals((20 + 10 - 5) * 1500 / 1000, BattleScreen.damage(a, d, 1));
        d.category = 1;
        assertEquals(20 - 5, BattleScreen.damage(a, d, 0)); // plain attack, same category
        d.defense = 100;
        // With defense 100 the raw value is below 1, so the damage is clamped up to 1.
        assertEquals(1, BattleScreen.damage(a, d, 0));
    }

    @Test
    public void shortMpAndPassiveSkillsCannotBeChosen() throws Exception {
        Monster lead = monster(21, 2, 20, 10);
        lead.skills = new int[] { 1, 40, 0, 0 }; // 冰箭 costs 7 MP; 强壮 is passive
        lead.currentMagic = 6;
        int[] chosen = new int[1];
        // chooseSkill blocks until a row is confirmed, so it runs on a separate thread while this
        // thread taps keys.
        Thread t = new Thread(() -> chosen[0] = BattleScreen.chooseSkill(lead));
        t.start();
        GameTest.waitUntil("skill list", () -> BattleScreen.inSkillList);
        assertTrue(BattleScreen.itemMenu.items[1].startsWith("!"));
        assertTrue(BattleScreen.itemMenu.items[2].startsWith("!"));
        // From the attack row a single Down skips both disabled rows and wraps back to row 0.
        GameTest.tap(-2); // Down skips both rows and wraps to the attack
        GameTest.tapUntil(-5, "chosen", () -> !t.isAlive());
        assertEquals(0, chosen[0]);
        lead.currentMagic = 0;
        // With no MP, enemySkill falls back to skill 0, the plain attack.
        assertEquals(0, BattleScreen.enemySkill(lead)); // with no usable skill an enemy attacks

        BattleScreen.itemMenu.resetItems(2); // a list with no row enabled still takes keys
        BattleScreen.itemMenu.setItem(0, "!a");
        BattleScreen.itemMenu.setItem(1, "!b");
        // Confirming in a list whose rows are all disabled must still return, or the step's thread
        // would never end.
        confirming(() -> BattleScreen.menu.selectOptionLogged(BattleScreen.itemMenu));
    }

    @Test
    public void fireSkillsSpendMpAndMakeTheTargetBleed() {
        Monster lead = monster(21, 2, 20, 10);
        Monster enemy = monster(1, 0, 10, 10);
        lead.currentMagic = 10;
        enemy.hp = 200;
        int value = BattleScreen.damage(lead, enemy, 27); // 火弹, category 4, 7 MP
        BattleScreen.attack(lead, enemy, 27, false);
        assertEquals(3, lead.currentMagic);
        assertEquals(200 - value, enemy.hp);
        // Bleeding takes a tenth of the hit plus one on each of three ticks and nothing on the
        // fourth; for example, a hit of 25 bleeds 3 per tick, 9 in all.
        int bleed = value / 10 + 1;
        for (int tick = 1; tick <= 4; tick++) {
            enemy.updateEffects();
            assertEquals(200 - value - bleed * Math.min(tick, 3), enemy.hp);
        }
    }

    @Test
    public void skillTenHealsTheWholeParty() {
        Monster second = monster(11, 1, 5, 5);
        BattleScreen.party[1] = second;
        BattleScreen.party[0].hp = 1;
        second.hp = 1;
        Monster enemy = monster(1, 0, 10, 10);
        enemy.hp = 50;
        BattleScreen.party[0].currentMagic = 100;
        // Skill 10 heals everyone in the party to full HP and leaves the enemy's HP untouched.
        // party[0] is the game's own starter.
        BattleScreen.attack(BattleScreen.party[0], enemy, 10, false);
        assertEquals(BattleScreen.party[0].maxHp, BattleScreen.party[0].hp);
        assertEquals(second.maxHp, second.hp);
        assertEquals(50, enemy.hp);
        BattleScreen.party[1] = null;
    }

    @Test
    public void aWinPaysAndCapturesIntoStorageWhenThePartyIsFull() throws Exception {
        for (int i = 1; i < 4; i++) {
            // Filling slots 1 to 3 leaves no room in the party for the captured monster.
            BattleScreen.party[i] = monster(11, 1, 5, 5);
        }
        Monster lead = BattleScreen.party[0];
        lead.experience = 0;
        BattleScreen.gold = 0;
        Monster enemy = monster(12, 1, 5, 5);
        enemy.hp = 0;
        confirming(() -> BattleScreen.win(lead, enemy));
        // A level-5 enemy pays 5 × 20 = 100 gold and 5 × 150 = 750 experience. The capture goes to
        // storage with full HP.
        assertEquals(5 * 20, BattleScreen.gold);
        assertEquals(5 * 150, lead.experience);
        assertEquals(enemy, BattleScreen.storage[0]);
        assertEquals(enemy.maxHp, enemy.hp);
        for (int i = 1; i < 4; i++) {
            BattleScreen.party[i] = null;
        }
        BattleScreen.storage[0] = null;
    }

    @Test
    public void animationsShowTheFramesTheyName() throws Exception {
        AnimationPlayer player = new AnimationPlayer();
        player.data = new SpriteSheet();
        // A frame is read from the low ten bits of each entry, so entry 2, 1 << 10 | 7, shows
        // frame 7.
        player.data.frameIndices = new short[][] { { 1 << 10 | 5, 1 << 10 | 6, 1 << 10 | 7 } };
        player.setFrame(1);
        player.nextTick();
        assertEquals(2, player.getFrameIndex());
        assertEquals(7, player.frame);

        SpriteSheet sheet = new SpriteSheet(); // src/test/resources/sheet130.bin: sequence 0 shows frame 129
        sheet.load("sheet130", "tangshop");
        // The test passes if drawing sequence 0 onto a 10 by 10 image throws nothing.
        sheet.drawFrame(Image.createImage(10, 10).getGraphics(), 0, 0, false, false, 0);
    }
}
