/*
 * The game thread that GP starts. It builds the canvas, the map, the boxes and the party, then
 * runs the walking loop: keys set the hero's pending step, NpcList.drawAll moves it, a step off a
 * screen edge scrolls, a door changes the map, and a step outside town may start a battle. FIRE
 * talks to the NPC in front of the hero and the action key opens the main menu.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen implements Runnable {
    public static final int screenWidth = 240;
    public static final int screenHeight = 320;
    /**
     * One map screen: 8 × 8 cells of 30 pixels.
     */
    public static final int canvasWidth = 240;
    public static final int canvasHeight = 240;

    public static GameCanvas renderer;
    public static GameMap board;
    public static DialogRenderer menu;
    public static Font font;
    /**
     * Sequences 12 to 14 are the speech-bubble tails.
     */
    public static AnimationPlayer hud;
    /**
     * Sequence 8 is the level-up effect; sequence k < 5 is the effect of a skill of category k,
     * and 5 the plain attack.
     */
    public static AnimationPlayer fightSprite;
    public static MenuBox infoBox;
    public static MenuBox itemMenu;
    public static MenuBox skillInfoBox;
    public static MenuBox levelUpBox;
    /**
     * DigitPopup's small, medium and large digit strips.
     */
    public static Image smallDigits;
    public static Image mediumDigits;
    public static Image largeDigits;
    public static Monster[] party = new Monster[4];
    public static Monster[] storage = new Monster[10];
    /**
     * 0 to 5 describe the shop's goods; main-menu row r shows entry r + 6.
     */
    public static String[] descriptions = {
            "恢复首位怪物全部生命", "恢复首位怪物全部魔法", "", "", "", "",
            "查看队伍中的怪物", "查看仓库中的怪物", "在队伍和仓库间移动", "查看遇到过的怪物",
            "查看走过的地方", "打开或关闭音乐", "交换左右软键", "回到游戏" };
    private static final String[] GOODS = { "伤药", "魔药" };
    private static final int[] PRICES = { 30, 50 };
    private static final String[] MENU = { "队伍", "仓库", "寄存", "图鉴", "地图", "音乐", "按键", "返回" };
    /**
     * Each door: map, screen x, screen y, cell column, cell row, then the map it leads to and the
     * screen and cell where the hero arrives, one that touches no door.
     */
    static final int[][] DOORS = {
            { 0, 1, 1, 6, 6, 1, 0, 0, 2, 3 },
            { 1, 0, 0, 1, 1, 0, 1, 1, 5, 4 },
            { 1, 1, 1, 6, 6, 14, 0, 0, 2, 3 },
            { 14, 0, 0, 1, 1, 1, 1, 1, 5, 4 },
            { 14, 1, 0, 6, 6, 15, 0, 0, 2, 3 },
            { 15, 0, 0, 6, 6, 1, 1, 1, 5, 4 } };
    static final int SHOPKEEPER = 2;
    static final int VILLAGER = 5;

    /**
     * List flags: each is set only while its list is open, and tells DialogRenderer which panel
     * to draw.
     */
    public static boolean inMainMenu;
    public static boolean inPartyList;
    public static boolean inStorageList;
    public static boolean inDepositList;
    public static boolean inShop;
    public static boolean inSkillList;
    public static boolean inMonsterBook;
    public static boolean debugMode = false;

    static int gold = 100;
    /**
     * Types met in battle, for the monster book.
     */
    static boolean[] met = new boolean[50];
    private Display display;

    public BattleScreen(Display display) {
        this.display = display;
        renderer = GameCanvas.getInstance(screenWidth, screenHeight, 0, 0);
        display.setCurrent(renderer);
        board = new GameMap(canvasWidth, canvasHeight);
        menu = new DialogRenderer(renderer);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        hud = new AnimationPlayer("hud");
        fightSprite = new AnimationPlayer("fight");
        infoBox = new MenuBox(20, 200, 200, 60, 0, 0, 0xFFFFFF, MenuBox.MODE_NONE, 0, true);
        itemMenu = new MenuBox(12, 30, 120, 108, 0xFFFFFF, 0, DialogRenderer.COLOR_PANEL, MenuBox.MODE_LIST, 1, true);
        skillInfoBox = new MenuBox(12, 268, 216, 36, 0, 0, DialogRenderer.COLOR_PANEL, MenuBox.MODE_NONE, 0, true);
        levelUpBox = new MenuBox(40, 195, 160, 110, 0, 0, DialogRenderer.COLOR_PANEL, MenuBox.MODE_NONE, 0, true);
        try {
            smallDigits = Image.createImage("/num0.png");
            mediumDigits = Image.createImage("/num1.png");
            largeDigits = Image.createImage("/num2.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Skill.initTable();
        party[0] = new Monster(21, 3, false);
    }

    public void run() {
        NpcList.followEnabled = true;
        enterMap(0, 0, 0, 3, 4);
        // A new game names the starter; Back or an empty name keeps the species name.
        String name = new InputForm("宠物命名", "给你的宠物起个名字：", party[0].monsterName, 6,
                InputForm.TYPE_CHINESE_ALNUM, display, renderer).waitForInput();
        if (name.length() > 0) {
            party[0].monsterName = name;
        }
        while (true) {
            GameCanvas.resetFrameTimer();
            GameCanvas.pollKeys();
            NpcList hero = NpcList.npcs[0];
            if (GameCanvas.isActionPressed()) {
                mainMenu();
            } else if (GameCanvas.isConfirmPressed()) {
                talk(hero);
            } else if (GameCanvas.isKeyHeld(GameCanvas.KEY_UP)) {
                hero.pendingUp = true;
            } else if (GameCanvas.isKeyHeld(GameCanvas.KEY_DOWN)) {
                hero.pendingDown = true;
            } else if (GameCanvas.isKeyHeld(GameCanvas.KEY_LEFT)) {
                hero.pendingLeft = true;
            } else if (GameCanvas.isKeyHeld(GameCanvas.KEY_RIGHT)) {
                hero.pendingRight = true;
            }
            GameCanvas.clearReleasedKeys();
            int col = hero.tileCol;
            int row = hero.tileRow;
            drawMap();
            renderer.flushFrame();
            GameCanvas.waitForNextFrame();
            if (hero.tileCol != col || hero.tileRow != row) {
                stepDone(hero);
            }
        }
    }

    static void drawMap() {
        renderer.fillBuffer(0);
        board.paint(GameCanvas.bufferGraphics);
        NpcList.drawAll(GameCanvas.bufferGraphics);
        drawHud();
    }

    /**
     * The 25-pixel bar above the map: the lead monster's name, level and HP, and the gold.
     */
    public static void drawHud() {
        Graphics g = GameCanvas.bufferGraphics;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, GameMap.HUD_Y);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(party[0].monsterName + " " + party[0].level + "级 HP" + party[0].hp + "/" + party[0].maxHp + " 金" + gold, 2, 4, 0);
    }

    public static void showDialog(int head, String text) {
        menu.showPortraitBox(infoBox, text, head);
    }

    public static int getPrice(int good) {
        return PRICES[good];
    }

    public static void sleepBriefly() {
        System.gc();
        try {
            Thread.sleep(50);
        } catch (Exception ignored) {
        }
    }

    static int musicFor(int map) {
        return map == 0 ? GameCanvas.SOUND_0 : (map == 1 ? GameCanvas.SOUND_1 : GameCanvas.SOUND_2);
    }

    /**
     * mapId is the map index × 11.
     */
    static int currentMap() {
        return board.mapId / 11;
    }

    /**
     * Loads map n and puts the hero, with the pet behind, on cell (col, row) of screen (x, y).
     */
    static void enterMap(int n, int x, int y, int col, int row) {
        NpcList.clearAll();
        board.loadMap(n);
        GameMap.mapMode = n == 14 ? 2 : (n == 15 ? 1 : 0);
        board.playerX = x;
        board.playerY = y;
        board.markRevealed();
        NpcList.spawn(0, x, y, col, row, false);
        NpcList.follower = null;
        if (n == 0) {
            NpcList.spawn(SHOPKEEPER, 0, 0, 2, 2, false);
            NpcList.spawn(VILLAGER, 0, 0, 5, 5, true);
        }
        for (int i = 0; i < DOORS.length; i++) {
            if (DOORS[i][0] == n) {
                NpcList.spawn(NpcList.KIND_MEN, DOORS[i][1], DOORS[i][2], DOORS[i][3], DOORS[i][4], false);
            }
        }
        GameCanvas.playSound(musicFor(n), -1);
    }

    /**
     * Runs after the hero has entered a new cell: a cell off the screen scrolls to the neighbour,
     * a door changes the map, and outside town a step may meet a monster.
     */
    static void stepDone(NpcList hero) {
        if (hero.tileRow < 0) {
            board.scrollUp(renderer);
            board.playerY--;
            hero.tileRow = 7;
        } else if (hero.tileRow > 7) {
            board.scrollDown(renderer);
            board.playerY++;
            hero.tileRow = 0;
        } else if (hero.tileCol < 0) {
            board.scrollRight(renderer);
            board.playerX--;
            hero.tileCol = 7;
        } else if (hero.tileCol > 7) {
            board.scrollLeft(renderer);
            board.playerX++;
            hero.tileCol = 0;
        }
        if (hero.tileX != board.playerX || hero.tileY != board.playerY) {
            hero.tileX = (byte) board.playerX;
            hero.tileY = (byte) board.playerY;
            board.markRevealed();
            NpcList.follower = null;
        }
        int map = currentMap();
        for (int i = 0; i < DOORS.length; i++) {
            int[] d = DOORS[i];
            if (d[0] == map && d[1] == hero.tileX && d[2] == hero.tileY && d[3] == hero.tileCol && d[4] == hero.tileRow) {
                enterMap(d[5], d[6], d[7], d[8], d[9]);
                return;
            }
        }
        if (map != 0 && GameCanvas.randomRange(0, 99) < 8) {
            int type;
            do {
                type = GameCanvas.randomRange(1, 49);
            } while (type % 10 == 0);
            battle(new Monster(type, Math.max(1, party[0].level + GameCanvas.randomRange(-1, 1)), false));
        }
    }

    /**
     * Talks to the NPC on the cell the hero faces.
     */
    static void talk(NpcList hero) {
        int col = hero.tileCol + (hero.direction == NpcList.DIR_LEFT ? -1 : (hero.direction == NpcList.DIR_RIGHT ? 1 : 0));
        int row = hero.tileRow + (hero.direction == NpcList.DIR_UP ? -1 : (hero.direction == NpcList.DIR_DOWN ? 1 : 0));
        for (int i = 1; i < NpcList.npcs.length; i++) {
            NpcList npc = NpcList.npcs[i];
            if (npc != null && npc.visible && npc.tileX == hero.tileX && npc.tileY == hero.tileY && npc.tileCol == col && npc.tileRow == row) {
                if (npc.type == SHOPKEEPER) {
                    showDialog(1, "欢迎光临！药品都在这里，看看吧。");
                    shop();
                } else if (npc.type == VILLAGER) {
                    showDialog(2, "听说野外和洞穴里有很多怪物。");
                    showDialog(0, "我的宠物会保护我的。");
                    showDialog(2, "洞穴深处一片漆黑，小心啊！");
                }
                return;
            }
        }
    }

    static void shop() {
        itemMenu.resetItems(GOODS.length);
        for (int i = 0; i < GOODS.length; i++) {
            itemMenu.setItemWithValue(i, GOODS[i], i);
        }
        inShop = true;
        int good = menu.selectOptionLogged(itemMenu);
        inShop = false;
        if (good < 0) {
            return;
        }
        infoBox.setHints("是", "否");
        if (!menu.showTextBox(infoBox, "买" + GOODS[good] + "要" + PRICES[good] + "金，确定吗？")) {
            return;
        }
        if (gold < PRICES[good]) {
            showDialog(-1, "金钱不够！");
            return;
        }
        gold -= PRICES[good];
        if (good == 0) {
            party[0].hp = party[0].maxHp;
        } else {
            party[0].currentMagic = party[0].maxMagic;
        }
        showDialog(-1, party[0].monsterName + "用了" + GOODS[good] + "。");
    }

    static void mainMenu() {
        itemMenu.resetItems(MENU.length);
        for (int i = 0; i < MENU.length; i++) {
            // The town has no overview overlay, so its map row is disabled.
            itemMenu.setItemWithValue(i, (i == 4 && currentMap() == 0 ? "!" : "") + MENU[i], i);
        }
        inMainMenu = true;
        int row = menu.selectOptionLogged(itemMenu);
        inMainMenu = false;
        if (row == 0) {
            itemMenu.resetItems(count(party));
            fill(party, 0, 1);
            inPartyList = true;
            menu.selectOptionLogged(itemMenu);
            inPartyList = false;
        } else if (row == 1) {
            if (count(storage) == 0) {
                showDialog(-1, "仓库里还没有怪物。");
                return;
            }
            itemMenu.resetItems(count(storage));
            fill(storage, 0, 1);
            inStorageList = true;
            menu.selectOptionLogged(itemMenu);
            inStorageList = false;
        } else if (row == 2) {
            itemMenu.resetItems(count(party) + count(storage));
            fill(storage, fill(party, 0, -1), 1);
            inDepositList = true;
            int value = menu.selectOptionLogged(itemMenu);
            inDepositList = false;
            move(value);
        } else if (row == 3) {
            monsterBook();
        } else if (row == 4) {
            renderer.fillBuffer(0);
            do {
                GameCanvas.resetFrameTimer();
                board.drawTiles(GameCanvas.bufferGraphics);
                board.drawCursor(GameCanvas.bufferGraphics);
                renderer.flushFrame();
                GameCanvas.waitForNextFrame();
                GameCanvas.pollKeys();
            } while (!GameCanvas.isAnyKeyPressed() && !GameCanvas.isActionPressed() && !GameCanvas.isConfirmPressed());
        } else if (row == 5) {
            GameCanvas.volume = (byte) (GameCanvas.volume > 0 ? 0 : GameCanvas.MAX_VOLUME);
            GameCanvas.playSound(musicFor(currentMap()), -1);
        } else if (row == 6) {
            GameCanvas.setAltControls(!GameCanvas.altControls);
        }
    }

    static void monsterBook() {
        itemMenu.resetItems(met.length);
        boolean anyMet = false;
        for (int i = 0; i < met.length; i++) {
            itemMenu.setItemWithValue(i, met[i] ? Monster.monsterNames[i] : "!？？？", i);
            anyMet |= met[i];
        }
        if (!anyMet) {
            showDialog(-1, "还没有遇到过怪物。");
            return;
        }
        inMonsterBook = true;
        menu.selectOptionLogged(itemMenu);
        inMonsterBook = false;
    }

    /**
     * Lists the monsters of one array from the given row on; a positive sign gives each row its
     * index, a negative one -10 - index. Returns the next free row.
     */
    static int fill(Monster[] list, int row, int sign) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null) {
                itemMenu.setItemWithValue(row++, list[i].monsterName + " " + list[i].level + "级", sign > 0 ? i : -10 - i);
            }
        }
        return row;
    }

    /**
     * Moves the monster chosen in the 寄存 list across: a storage index into the party, or a
     * party slot (-10 - slot) into storage. The last party monster stays.
     */
    static void move(int value) {
        if (value >= 0) {
            if (add(party, storage[value])) {
                remove(storage, value);
            } else {
                showDialog(-1, "队伍已满。");
            }
        } else if (value <= -10) {
            if (count(party) == 1) {
                showDialog(-1, "队伍里至少要留一只怪物。");
            } else if (add(storage, party[-value - 10])) {
                remove(party, -value - 10);
            } else {
                showDialog(-1, "仓库已满。");
            }
        }
    }

    static int count(Monster[] list) {
        int n = 0;
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null) {
                n++;
            }
        }
        return n;
    }

    static boolean add(Monster[] list, Monster monster) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == null) {
                list[i] = monster;
                return true;
            }
        }
        return false;
    }

    static void remove(Monster[] list, int index) {
        for (int i = index; i < list.length - 1; i++) {
            list[i] = list[i + 1];
        }
        list[list.length - 1] = null;
    }

    /**
     * A fight between the lead monster and the enemy, turn by turn until one falls or the player
     * cancels the skill list to flee.
     */
    static void battle(Monster enemy) {
        met[enemy.typeId] = true;
        Monster lead = party[0];
        GameCanvas.playSound(GameCanvas.SOUND_3, -1);
        drawBattle(lead, enemy);
        GameCanvas.drawNormal = false;
        GameCanvas.transitioning = true;
        GameCanvas.transitionType = GameCanvas.randomRange(0, 4);
        for (GameCanvas.transitionStep = 1; GameCanvas.transitionStep <= 8; GameCanvas.transitionStep++) {
            GameCanvas.resetFrameTimer();
            renderer.flushFrame();
            GameCanvas.waitForNextFrame();
        }
        GameCanvas.transitioning = false;
        GameCanvas.drawNormal = true;
        while (true) {
            drawBattle(lead, enemy);
            int skill = chooseSkill(lead);
            if (skill < 0) {
                showDialog(-1, "逃跑了。");
                break;
            }
            attack(lead, enemy, skill, false);
            if (enemy.hp > 0) {
                attack(enemy, lead, enemySkill(enemy), true);
            }
            lead.updateEffects();
            enemy.updateEffects();
            if (lead.hp <= 0) {
                lose();
                return;
            }
            if (enemy.hp <= 0) {
                win(lead, enemy);
                break;
            }
        }
        GameCanvas.playSound(musicFor(currentMap()), -1);
    }

    static void drawBattle(Monster lead, Monster enemy) {
        Graphics g = GameCanvas.bufferGraphics;
        renderer.fillBuffer(0x305030);
        g.drawImage(enemy.image, 180, 80, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(lead.image, 60, 200, Graphics.HCENTER | Graphics.VCENTER);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(status(enemy), screenWidth - 4, 4, Graphics.TOP | Graphics.RIGHT);
        g.drawString(status(lead), 4, 246, 0);
    }

    static String status(Monster m) {
        return m.monsterName + " " + m.level + "级 HP" + m.hp + "/" + m.maxHp + " MP" + m.currentMagic + "/" + m.maxMagic;
    }

    /**
     * Passive skills (category 1) and skills costing more MP than the monster has are unusable.
     */
    static boolean usable(Monster m, int skill) {
        return Skill.skills[skill].category != 1 && Skill.skills[skill].mpCost <= m.currentMagic;
    }

    /**
     * The plain attack and the lead's skills, unusable ones as "!" rows. Returns the skill id, 0
     * for the plain attack, or -1 when cancelled.
     */
    static int chooseSkill(Monster lead) {
        itemMenu.resetItems(1 + count(lead.skills));
        itemMenu.setItemWithValue(0, "攻击", 0);
        int row = 1;
        for (int i = 0; i < 4; i++) {
            int s = lead.skills[i];
            if (s > 0) {
                itemMenu.setItemWithValue(row++, (usable(lead, s) ? "" : "!") + Skill.skills[s].name + " " + Skill.skills[s].mpCost, s);
            }
        }
        inSkillList = true;
        int skill = menu.selectOptionLogged(itemMenu);
        inSkillList = false;
        return skill;
    }

    static int count(int[] skills) {
        int n = 0;
        for (int i = 0; i < skills.length; i++) {
            if (skills[i] > 0) {
                n++;
            }
        }
        return n;
    }

    static int enemySkill(Monster enemy) {
        int[] choices = new int[5];
        int n = 1;
        for (int i = 0; i < 4; i++) {
            if (enemy.skills[i] > 0 && usable(enemy, enemy.skills[i])) {
                choices[n++] = enemy.skills[i];
            }
        }
        return choices[GameCanvas.randomRange(0, n - 1)];
    }

    /**
     * (attack + skill damage - defence / 2) scaled by the category factor, at least 1. The plain
     * attack (skill 0) adds no skill damage.
     */
    static int damage(Monster attacker, Monster defender, int skill) {
        int power = skill == 0 ? 0 : Skill.skills[skill].damage;
        int value = (attacker.attack + power - defender.defense / 2) * Monster.getTypeFactor(attacker.category, defender.category) / 1000;
        return value < 1 ? 1 : value;
    }

    /**
     * One move: MP is spent, the effect plays on the target, then the damage (or for skill 10 the
     * party's healing) rises as numbers while the screen shakes. Fire skills also make the target
     * bleed.
     */
    static void attack(Monster attacker, Monster defender, int skill, boolean enemyTurn) {
        Monster lead = enemyTurn ? defender : attacker;
        Monster enemy = enemyTurn ? attacker : defender;
        Skill k = Skill.skills[skill];
        attacker.currentMagic -= k.mpCost;
        int x = enemyTurn ? 60 : 180;
        int y = enemyTurn ? 200 : 80;
        fightSprite.setSequence(skill == 0 ? 5 : k.category, true);
        do {
            GameCanvas.resetFrameTimer();
            drawBattle(lead, enemy);
            fightSprite.paint(GameCanvas.bufferGraphics, x, y);
            renderer.flushFrame();
            GameCanvas.waitForNextFrame();
        } while (fightSprite.advance());
        if (skill == 10) {
            Monster[] side = enemyTurn ? new Monster[] { attacker } : party;
            for (int i = 0; i < side.length; i++) {
                if (side[i] != null) {
                    side[i].hp = side[i].maxHp;
                }
            }
            // The healer stands opposite the target: (60, 200) against (180, 80).
            DigitPopup.spawn(attacker.maxHp, 240 - x, 280 - y, 0, 0, 8);
        } else {
            int value = damage(attacker, defender, skill);
            defender.hp -= value;
            if (k.category == 4) {
                defender.addEffect(Monster.EFFECT_BLEED, value / 10 + 1, 2);
            }
            DigitPopup.spawn(-value, x, y - 40, 0, 0, 8);
            renderer.setShake(6, 3);
        }
        while (!DigitPopup.isEmpty()) {
            GameCanvas.resetFrameTimer();
            drawBattle(lead, enemy);
            DigitPopup.updateAndDraw(GameCanvas.bufferGraphics);
            renderer.flushFrame();
            GameCanvas.waitForNextFrame();
        }
    }

    static void win(Monster lead, Monster enemy) {
        gold += enemy.level * 20;
        lead.experience += enemy.level * 150;
        enemy.hp = enemy.maxHp;
        enemy.currentMagic = enemy.maxMagic;
        String joined = add(party, enemy) ? "加入了队伍。" : (add(storage, enemy) ? "进了仓库。" : "");
        showDialog(-1, "胜利！得到" + enemy.level * 20 + "金。" + (joined.length() > 0 ? enemy.monsterName + joined : ""));
        lead.levelUpWithMessage(true);
    }

    static void lose() {
        showDialog(-1, party[0].monsterName + "倒下了……回到城镇。");
        for (int i = 0; i < party.length; i++) {
            if (party[i] != null) {
                party[i].hp = party[i].maxHp;
                party[i].currentMagic = party[i].maxMagic;
            }
        }
        enterMap(0, 0, 0, 3, 4);
    }
}
