/*
 * Holds one monster's stats, skills, timed effects and image, plus static per-type tables indexed
 * by typeId across the 50 monsterNames entries. The constructor starts a monster at level 1 from
 * the base tables, can scale its stats down and roll random skills, then calls levelUp repeatedly
 * to reach the requested level and loads its image. During play, levelUpWithMessage grants levels
 * once experience passes a threshold and shows the gains on BattleScreen. updateEffects is the
 * per-tick counterpart of addEffect, working on the same ten parallel effect slots. Both image
 * loaders rebuild a full PNG from the trimmed chunk data stored in a resource file.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class Monster {
    public String monsterName = "";
    public byte level = 0;
    public byte typeId = 0;
    public byte category = 0;
    public byte gender = 0;
    /**
     * Rank of the type in its group of ten, as the party panels show it (tier % 10).
     */
    public int tier = 0;
    /**
     * Counter compared by levelUpWithMessage against 1000 + level * 8; it is reset to 0 on each
     * level gained there.
     */
    public int experience = 0;
    /**
     * Set once by the constructor to randomRange(0, level * 5) while level is still 1, so its
     * range is 0 to 5.
     */
    public int ageOffset = 0;
    public int attack = 0;
    public int defense = 0;
    public int hp = 0;
    public int maxHp = 0;
    public int currentMagic = 0;
    public int maxMagic = 0;
    /**
     * Starts at 80; levelUp takes 2 per level while it is above 10, and levelUpWithMessage adds 2
     * with a cap of 100.
     */
    public byte loyalty = 0;
    public short luck = 0;
    public byte personality = 0;
    /**
     * Codes stored in effectTypes; updateEffects also acts on code 9, which has no constant here.
     */
    public static final byte EFFECT_NONE = 0;
    public static final byte EFFECT_DRAIN = 1;
    public static final byte EFFECT_SKIP = 2;
    public static final byte EFFECT_BLEED = 3;
    public static final byte EFFECT_IDLE = 4;
    public static final byte EFFECT_DEFENSE_DOWN = 5;
    public static final byte EFFECT_SPECIAL = 6;
    public static final byte EFFECT_CHECK = 7;
    public static final byte EFFECT_ATTACK_DOWN = 8;
    public Image image = null;
    /**
     * Cleared at the start of every updateEffects tick.
     */
    public boolean acted = false;
    /**
     * Parallel arrays: slot i holds one effect's type, strength and remaining ticks, and
     * EFFECT_NONE marks a free slot.
     */
    public int[] effectTypes = new int[10];
    public int[] effectValues = new int[10];
    public int[] effectTimers = new int[10];
    /**
     * Up to four skill ids, with 0 meaning an empty slot; clampStats zeroes duplicate ids.
     */
    public int[] skills = new int[4];
    public int[] extraSlots = new int[20];
    /**
     * Prepended to each stored image, with pngFooter appended, so the resource holds only the
     * bytes between them.
     */
    static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};
    static byte[] pngFooter = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    /**
     * typeNames and monsterNames are assigned in the static block at the end of the class.
     */
    public static final String[] typeNames;
    public static final String[] monsterNames;
    public static final String[] classNames = { 
            "\u6218\u58eb", "\u6cd5\u5e08", "\u7267\u5e08", "\u76d7\u8d3c" };
    public static final String[] skillDescriptions = {
    		"拥有野蛮冲撞技能", "拥有传送技能", "拥有圣光闪烁技能", "拥有开锁的技能" };
    public static final String[] skillNames = {
    		"冲撞", "传送", "圣光", "开锁" };
    /**
     * Base stat and per-level growth tables, each with 50 entries indexed by typeId; the
     * constructor reads the base tables and levelUp adds the growth tables.
     */
    public static final byte[] baseHp = {
            100, 45, 50, 55, 60, 65, 70, 75, 80, 85, 
            100, 30, 35, 40, 45, 50, 55, 60, 65, 70, 
            100, 60, 65, 70, 75, 80, 85, 90, 95, 100, 
            100, 35, 40, 45, 50, 55, 60, 65, 70, 75, 
            100, 25, 30, 35, 40, 45, 50, 55, 60, 65 };
    public static final byte[] baseMagic = {
            0, 15, 20, 15, 20, 15, 30, 30, 30, 25, 0, 22, 24, 
            33, 34, 32, 30, 45, 30, 45, 0, 12, 14, 16, 18, 16, 
            15, 13, 26, 28, 0, 15, 15, 20, 20, 25, 25, 30, 30, 
            35, 0, 25, 30, 35, 40, 45, 50, 55, 60, 65 };
    public static final byte[] baseAttack = {
            10, 12, 12, 12, 20, 35, 20, 15, 20, 25, 10, 10, 11, 12, 13, 
            14, 15, 16, 17, 18, 10, 14, 14, 14, 14, 14, 14, 14, 14, 14, 
            10, 12, 13, 14, 15, 16, 17, 18, 19, 20, 10, 10, 11, 12, 13, 
            14, 15, 16, 17, 18 };
    public static final byte[] baseDefense = {0, 11, 11, 20, 20, 11, 15, 15, 20, 
            25, 0, 10, 11, 12, 13, 14, 15, 16, 17, 18, 0, 15, 14, 13, 15, 
            22, 25, 26, 27, 27, 0, 12, 13, 14, 15, 16, 17, 18, 19, 20, 
            0, 10, 11, 12, 13, 14, 15, 16, 17, 18 
            };
    public static final byte[] hpGrowth = {
            40, 1, 6, 4, 10, 14, 18, 21, 20, 23, 
            20, 1, 4, 4, 6, 8, 13, 15, 18, 25, 
            20, 4, 2, 6, 6, 10, 14, 17, 20, 29, 
            25, 3, 3, 8, 8, 11, 12, 15, 18, 23, 
            40, 4, 6, 8, 10, 14, 14, 17, 24, 25 };
    public static final byte[] magicGrowth = {
            10, 4, 5, 7, 4, 4, 12, 17, 12, 22, 
            10, 1, 3, 2, 4, 6, 11, 15, 8, 17, 
            10, 1, 5, 4, 9, 12, 14, 19, 22, 25, 
            25, 2, 2, 7, 6, 8, 6, 7, 17, 13, 
            10, 4, 2, 2, 9, 10, 8, 10, 20, 27 };
    public static final byte[] attackGrowth = {
            30, 1, 2, 4, 10, 14, 10, 12, 22, 23, 
        40, 4, 4, 8, 10, 13, 13, 15, 22, 27, 
        40, 4, 3, 6, 6, 6, 8, 8, 9, 20, 
        25, 3, 5, 3, 8, 11, 16, 19, 18, 27, 
        30, 1, 5, 8, 5, 7, 17, 20, 15, 14 };
    public static final byte[] defenseGrowth = {
            20, 4, 2, 7, 6, 8, 12, 12, 16, 22, 
        30, 4, 4, 8, 10, 13, 13, 15, 22, 21, 
        30, 1, 5, 6, 9, 12, 16, 18, 21, 18, 
        25, 2, 5, 4, 8, 10, 16, 19, 17, 27, 
        20, 1, 2, 4, 6, 9, 11, 13, 13, 26 };
    /**
     * The constructor picks a row from a random group above 0 and then a column; rows 0 and 1 and
     * the trailing zeros yield no skill.
     */
    public static final byte[][] skillTable = {
            { 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0 },
            {  2, 5, 8, 0, 0 },
            { 12,15,18, 0, 0 },
            { 21,24,26, 0, 0 },
            { 28,31,34, 0, 0 },
            { 36,24, 0, 0, 0 },
            { 37,25, 0, 0, 0 },
            { 38,25, 0, 0, 0 } };
    /**
     * One string per skill category 0 to 4, copied into Skill.categoryName.
     */
    public static final String[] categoryNames = { "\u96f7", "\u88ab\u52a8", "\u8f85\u52a9", "\u51b0", "\u706b" };
    public static final String[] genderNames = { "\u6bcd", "\u516c" };
    /**
     * Rows chosen by pickSkill from type and level; the column comes from a random roll.
     */
    public static final byte[][] skillByType = {
            { 1, 21, 2, 41, 21 }, { 41, 32, 2, 21, 41 }, 
            { 11, 12, 31, 41, 12 }, { 32, 42, 22, 21, 24 }, { 42, 32, 42, 22, 21 },
            { 4, 3, 13, 32, 33 }, { 14, 24, 15, 34, 46 }, { 35, 45, 16, 5, 16 }, 
            { 6, 26, 36, 27, 27 }, { 7, 17, 37, 48, 19 }, { 37, 47, 48, 9, 19 }, 
            { 8, 28, 18, 39, 49 }, { 18, 48, 29, 39, 49 }, { 8, 28, 18, 39, 49 }, 
            { 18, 48, 29, 39, 49 }, { 23, 25, 38, 43, 44 }, { 13, 3, 23, 33, 43 } };
    public static final byte[][] skillIds = {
            {  1, 21,  2,  1, 21,  2,  1, 21 }, {  2, 12, 23, 32, 42,  3,  2, 22 }, 
            {  3, 24, 35, 43, 44,  4, 15, 14 }, { 45, 46,  5, 25, 36, 35,  6,  5 }, 
            {  7, 17, 27, 37, 47,  6, 16, 26 }, {  7, 28, 18, 38, 27, 17, 39, 38 },
              
            { 14, 24, 15, 34, 24, 15, 34, 24 }, { 25, 35, 45, 16,  5, 45, 16, 5 }, 
        
            {  6, 26, 36, 46, 27, 36, 46, 27 }, {  7, 17, 27, 37, 47, 57,  7, 17 },
            {  8, 28, 18, 38, 28, 18, 38,  8 }, {  8, 39, 49, 48,  8, 39, 49, 48 }, 
            {  9, 19, 29, 39, 49, 19, 29, 39 } };
    public static final byte[] spawnWeights = { 4, 10, 16, 26, 31, 36, 0, 0, 0, 0, 41, 41, 41 };
    public static final byte[] levelCosts = { 10, 11, 12, 13, 12, 13, 14, 15, 10, 10, 45, 47, 47 };
    public static final byte[] coinCost = {
                    60,  8, 10, 14, 15, 16, 20, 22, 
                     25, 79, 35, 40, 50, 11 };
    public static final byte[] skillCosts = {
                     12, 22, 32, 42,  3, 13, 33, 43, 
                      0,  0,  0,  0, 10 };
    public static final byte[] tierTable = {
                     32, 23,  2,  0, 14, 43, 33, 47, 
                     28, 40, 40, 19,  0, 15 };
    public static final byte[][] mapPositions;
    public static final byte[][] matchupTable;
 
    /**
     * Silent level gain used while building a monster: stops at 99, adds this type's growth row
     * plus skill bonuses, clamps, then refills hp and magic. Example: typeId 1 with no bonus
     * skills gains 1 hp, 4 magic, 1 attack and 4 defense.
     */
    public void levelUp() {
        if (level >= 99) {
            return;
        }
        level++;
        // Loyalty drops only while above 10; a monster built to level 30 runs 29 levelUps and ends
        // at 80 - 58 = 22.
        if (loyalty > 10) {
            loyalty -= 2;
        }
        int[] growths = { hpGrowth[typeId], magicGrowth[typeId], attackGrowth[typeId], defenseGrowth[typeId] };
        // applySkillBonuses edits growths in place, so the gains read below already include skill
        // bonuses.
        applySkillBonuses(this, growths);
        int hpGain = growths[0];
        int magicGain = growths[1];
        int attackGain = growths[2];
        int defenseGain = growths[3];
        this.maxHp += hpGain;
        this.maxMagic += magicGain;
        this.attack += attackGain;
        this.defense += defenseGain;
        // Clamping comes before the refill so hp and magic match the capped maxima.
        clampStats();
        this.hp = this.maxHp;
        this.currentMagic = this.maxMagic;
    }

    /**
     * In-play level gain that fires only once experience reaches 1000 + level * 8 (level 10
     * needs 1080). At level 80 or more experience is pinned one short of that threshold, e.g. 1639
     * against 1640, so no level is ever gained.
     */
    public void levelUpWithMessage(boolean showMessage) {
        if (level >= 80) {
            experience = 999 + level * 8;
            return;
        }
        if (experience < 1000 + level * 8) {
            return;
        }
        experience = 0;
        level++;
        // The gains are computed before the message so the text shows exactly what is added below.
        int[] growths = { hpGrowth[typeId], magicGrowth[typeId], attackGrowth[typeId], defenseGrowth[typeId] };
        applySkillBonuses(this, growths);
        int hpGain = growths[0];
        int magicGain = growths[1];
        int attackGain = growths[2];
        int defenseGain = growths[3];
        // Draws the sprite at the horizontal centre, y 160, into the shared buffer before the text
        // block goes up.
        BattleScreen.fightSprite.setSequence(8, true);
        BattleScreen.fightSprite.paint(GameCanvas.bufferGraphics, GameCanvas.screenWidth >> 1, 160);
        BattleScreen.menu.showTextBlock(BattleScreen.levelUpBox, "R" + monsterName + 
                "N升级|生命+" + hpGain + "|魔法+" +
                magicGain + "|攻击+" + attackGain + "|防御+" + defenseGain + "|亲和+2");
        // Blocks until a key press, so the stats change only after the player dismisses the
        // message.
        GameCanvas.waitForKeyPress();
        // loyalty is a byte, but at most 100 + 2 = 102 before the cap, so it cannot wrap.
        this.loyalty += 2;
        if (this.loyalty > 100) {
            this.loyalty = 100;
        }
        this.maxHp += hpGain;
        this.maxMagic += magicGain;
        this.attack += attackGain;
        this.defense += defenseGain;
        // getUpgrade yields a replacement skill for this level or a non-positive value. A
        // replacement is stored and announced only when showMessage is true, so silent calls keep
        // the old skills.
        for (int slot = 0; slot < 4; slot++) {
            int newSkill = Skill.getUpgrade(this.skills[slot], this.level);
            if (newSkill > 0 && showMessage) {
                this.skills[slot] = newSkill;
                BattleScreen.showDialog(-1, "R" + monsterName + 
                        "N学会了新技能B" + Skill.skills[newSkill].name + "N");
            }
        }
        // Of two equal slots the earlier is zeroed and the later kept: {5, 5, 0, 0} becomes {0, 5,
        // 0, 0}. Empty slots are unaffected because they are already 0.
        for (int slot = 0; slot < 4; slot++) {
            for (int other = 0; other < 4; other++) {
                if (this.skills[other] == this.skills[slot] && other != slot) {
                    this.skills[slot] = 0;
                }
            }
        }
        this.clampStats();
        this.hp = this.maxHp;
        this.currentMagic = this.maxMagic;
    }

    /**
     * Caps maxHp, maxMagic, attack and defense at 999. It also zeroes repeated skill ids, keeping
     * the first slot of each, so {5, 5, 0, 0} becomes {5, 0, 0, 0}.
     */
    public void clampStats() {
        if (this.maxHp > 999) {
            this.maxHp = 999;
        }
        if (this.maxMagic > 999) {
            this.maxMagic = 999;
        }
        if (this.attack > 999) {
            this.attack = 999;
        }
        if (this.defense > 999) {
            this.defense = 999;
        }
        for (int slot1 = 0; slot1 < 4; slot1++) {
            for (int slot2 = 0; slot2 < 4; slot2++) {
                if (this.skills[slot2] == this.skills[slot1] && slot1 != slot2) {
                    this.skills[slot2] = 0;
                }
            }
        }
    }

    /**
     * One tick over the ten effect slots: it counts down each timer that is not yet negative,
     * applies the slot's effect and frees the slot once the timer is below 0. A timer of 2 applies
     * on three ticks (2→1, 1→0, 0→-1) and is freed on the third.
     */
    public void updateEffects() {
    	acted = false;
        for (int slot = 0; slot < 10; ++slot) {
        	if (effectTimers[slot] >= 0) {
        		effectTimers[slot] -= 1;
            }
        	if (effectTypes[slot] == EFFECT_DRAIN) {
                // Drains 2% of maxHp per tick without killing, e.g. maxHp 300 loses 6 and hp never
                // drops below 1.
                hp -= maxHp / 50;
                if (hp < 1) {
                    hp = 1;
                }
                if (effectTimers[slot] < 0) {
                	effectTypes[slot] = EFFECT_NONE;
                }
            } else if (effectTypes[slot] == EFFECT_SKIP) {
                // EFFECT_SKIP changes nothing here; its slot only counts down.
                ;
            } else if (effectTypes[slot] == EFFECT_BLEED) {
            	// Bleed takes the full stored value every tick with no floor, so hp can reach 0 or
            	// below.
            	hp -= effectValues[slot];
            } else if (effectTypes[slot] != EFFECT_IDLE) {
            	// Defense and attack reductions are applied once, on the tick the timer goes
            	// negative, not on every tick.
            	if (effectTypes[slot] == EFFECT_DEFENSE_DOWN) {
                    if (effectTimers[slot] < 0) {
                    	defense -= effectValues[slot];
                    }
                } else if (effectTypes[slot] == EFFECT_CHECK) {
                    // The slot lasts only while hp equals the stored value; any change in hp drops
                    // it.
                    if (hp != effectValues[slot]) {
                    	effectTypes[slot] = EFFECT_NONE;
                    }
                } else if (effectTypes[slot] == EFFECT_ATTACK_DOWN) {
                    if (effectTimers[slot] < 0) {
                    	attack -= effectValues[slot];
                    }
                } else if (effectTypes[slot] == 9 && GameCanvas.randomRange( 0, 100) < 25) {
                    // occasionally spawns a random follow-up effect
                	addEffect(GameCanvas.randomRange( 1, 3), GameCanvas.randomRange( hp / 100, hp / 20),
                            GameCanvas.randomRange( 1, 3));
                }
            }
        	// Shared expiry step that frees the slot for every type, including those handled
        	// above.
        	if (effectTimers[slot] < 0) {
        		effectTypes[slot] = EFFECT_NONE;
            }
        }
    }

    /**
     * The slot is the last free one unless a slot already holds this type, in which case the last
     * such slot is overwritten. Same-type effects therefore refresh value and timer rather than
     * stack, and when all ten slots hold other types, slot 0 is replaced.
     */
    public void addEffect(int effectType, int value, int timer) {
        int slot = 0;
        for (int scan = 0; scan < 10; ++scan) {
            if (effectTypes[scan] == EFFECT_NONE) {
                slot = scan;
            }
        }
        for (int scan = 0; scan < 10; ++scan) {
            if (effectTypes[scan] == effectType) {
                slot = scan;
            }
        }
        effectTypes[slot] = effectType;
        effectValues[slot] = value;
        effectTimers[slot] = timer;
    }

    /**
     * With preset true, stats stay at the full base values and skills stay all zero; otherwise the
     * four stats are scaled to 75–95% and up to two skills are rolled.
     */
    public Monster(int typeId, int targetLevel, boolean preset) {
    	// The loop below runs levelUp targetLevel - 1 times, so a target of 1 or less leaves the
    	// monster at level 1.
    	byte levelLimit = (byte) targetLevel;
        level = 1;
        this.typeId = (byte) typeId;
        tier = typeId;
        monsterName = monsterNames[this.typeId];
        gender = (byte) GameCanvas.randomRange( 0, 1);
        // Only hp gets a flat +10 over its table value, e.g. typeId 1 starts with 45 + 10 = 55.
        maxHp = baseHp[this.typeId] + 10;
        maxMagic = baseMagic[this.typeId];
        hp = maxHp;
        currentMagic = maxMagic;
        loyalty = 80;
        attack = baseAttack[this.typeId];
        defense = baseDefense[this.typeId];
        personality = (byte) GameCanvas.randomRange( 0, 3);
        luck = (short) GameCanvas.randomRange( 0, 30);
        // Multiples of ten give 5 and other ids their tens digit, e.g. typeId 23 gives 2 and 30
        // gives 5.
        category = this.typeId % 10 == 0 ? (byte) 5 : (byte) (this.typeId / 10);
        if (!preset) {
        	// Integer scaling truncates: typeId 0 with maxHp 110 and a roll of 80 gives 110 * 80 /
        	// 100 = 88.
        	maxHp = maxHp * GameCanvas.randomRange( 75, 95) / 100;
        	maxMagic = maxMagic * GameCanvas.randomRange( 75, 95) / 100;
        	attack = attack * GameCanvas.randomRange( 75, 95) / 100;
        	defense = defense * GameCanvas.randomRange( 75, 95) / 100;
            for (int slot = 0; slot < 4; ++slot) {
                skills[slot] = 0;
            }
            int skillGroup = GameCanvas.randomRange( 0, 8);
            if (skillGroup > 0) {
                skills[0] = skillTable[skillGroup][GameCanvas.randomRange( 0, 4)];
            }
            skillGroup = GameCanvas.randomRange( 0, 5);
            // The second skill needs both a nonzero group and a roll under 30, and it is cleared
            // if it repeats the first.
            if (skillGroup > 0 && GameCanvas.randomRange( 1, 100) < 30) {
                skills[1] = skillTable[skillGroup][GameCanvas.randomRange( 0, 4)];
            }
            if (skills[1] == skills[0]) {
                skills[1] = 0;
            }
        }
        ageOffset = GameCanvas.randomRange( 0, level * 5);
        for (int slot = 1; slot < levelLimit; ++slot) {
            levelUp();
        }
        // Loaded after the levels so a null image from a failed load does not affect the stats.
        image = loadMonsterImage(typeId);
    }

    // Rebuilds a PNG from stored chunk data by restoring the signature/IHDR header and IEND footer.
    public static Image loadMonsterImage(int monsterId) {
    	// "/mon.p" starts with a table of two-byte offsets. The entry at monsterId * 2 gives how
    	// far past itself to skip, and then a two-byte length and the data follow. Any failure is
    	// printed and null is returned.
    	Image image = null;
        try {
        	DataInputStream stream = new DataInputStream( 
        			"".getClass().getResourceAsStream(
                            "/mon.p"));
            stream.skip(monsterId << 1);
            stream.skip(stream.readUnsignedShort());
            short length = stream.readShort();
            byte[] data = new byte[length + pngHeader.length + pngFooter.length];
            // The data lands after the 16 header bytes and the 12 footer bytes follow it, so the
            // array is length + 28 bytes long.
            stream.readFully(data, pngHeader.length, length);
            stream.close();
            System.arraycopy(pngHeader, 0, data, 0, pngHeader.length);
            System.arraycopy(pngFooter, 0, data, length + pngHeader.length, pngFooter.length);
            image = Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            System.out.println("MosterID=" + monsterId + "; " + ex);
        }
        return image;
    }

    /**
     * Same offset-table layout as loadMonsterImage, but for any resource path; it returns null if
     * reading or decoding fails.
     */
    public static Image loadImageFromResource(int id, String resourcePath) {
    	Image image = null;
        try {
            DataInputStream stream = new DataInputStream( 
                    resourcePath.getClass().getResourceAsStream(resourcePath));
            stream.skip(id << 1);
            stream.skip(stream.readUnsignedShort());
            short length = stream.readShort();
            byte[] data = new byte[length + pngHeader.length + pngFooter.length];
            stream.readFully(data, pngHeader.length, length);
            stream.close();
            System.arraycopy(pngHeader, 0, data, 0, pngHeader.length);
            System.arraycopy(pngFooter, 0, data, length + pngHeader.length, pngFooter.length);
            image = Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            System.out.println("ID=" + id + "; " + ex);
        }
        return image;
    }

    /**
     * Compares only the four slots, so hasSkill(0) is true whenever any slot is empty.
     */
    public boolean hasSkill(int skillId) {
        for (int slot = 0; slot < 4; ++slot) {
            if (skills[slot] == skillId) {
                return true;
            }
        }
        return false;
    }

    public void clearImage() {
        image = null;
    }

    /**
     * Returns 1500 when typeB is one below typeA in the cycle 0-3-2-1 and 500 for the reverse
     * step. Every other pair, e.g. (0, 2) or equal types, gets 1000.
     */
    public static int getTypeFactor(int typeA, int typeB) {
        int factor = 1000;
        if (typeA == 1 && typeB == 0) {
            factor = 1500;
        } else if (typeA == 0 && typeB == 1) {
            factor = 500;
        } else if (typeA == 0 && typeB == 3) {
            factor = 1500;
        } else if (typeA == 3 && typeB == 0) {
            factor = 500;
        } else if (typeA == 3 && typeB == 2) {
            factor = 1500;
        } else if (typeA == 2 && typeB == 3) {
            factor = 500;
        } else if (typeA == 2 && typeB == 1) {
            factor = 1500;
        } else if (typeA == 1 && typeB == 2) {
            factor = 500;
        }
        return factor;
    }

    /**
     * After this, skills is null, so hasSkill, clampStats, applySkillBonuses and both level-up
     * methods would throw on this monster.
     */
    public void releaseResources() {
    	image = null;
        skills = null;
        extraSlots = null;
    }

    /**
     * Raw table sum without skill bonuses; typeId 1 gives 1 + 4 + 1 + 4 = 10.
     */
    public int getTotalGrowth() {
        int total = 0;
        total += hpGrowth[ typeId];
        total += magicGrowth[ typeId];
        total += attackGrowth[ typeId];
        return total + defenseGrowth[ typeId];
    }
    	
    /**
     * Index 0 is hp, 1 magic, 2 attack and 3 defense, the same order levelUp builds. The array is
     * changed in place and returned; skills 44 and 42 together add 1 hp and 3 attack.
     */
    public static int[] applySkillBonuses(Monster monster, int[] bonuses) {
    	if (monster.hasSkill(44)) {
    		bonuses[0]++;
            bonuses[2]++;
        }
        if (monster.hasSkill(43)) {
        	bonuses[3]++;
            bonuses[2]++;
        }
        if (monster.hasSkill(45)) {
        	bonuses[1] += 2;
        }
        if (monster.hasSkill(40)) {
        	bonuses[0] += 2;
        }
        if (monster.hasSkill(41)) {
        	bonuses[3] += 2;
        }
        if (monster.hasSkill(42)) {
        	bonuses[2] += 2;
        }
        return bonuses;
    }

    /**
     * One roll picks the column for every branch, and the row depends on type and level; types
     * outside 6 to 17 return 0. Type 7 at level 3 or more and type 8 below level 4 share row 4,
     * and extra is not read.
     */
    public static int pickSkill(int type, int level, int extra) {
        byte picked = 0;
        int roll = GameCanvas.randomRange( 0, 4);
        if (type == 6 && level <= 5) {
            picked = skillByType[0][roll];
        } else if (type == 6 && level > 5) {
            picked = skillByType[1][roll];
        } else if (type == 7 && level < 3) {
            picked = skillByType[3][roll];
        } else if (type == 7 && level >= 3) {
            picked = skillByType[4][roll];
        } else if (type == 8 && level < 4) {
            picked = skillByType[4][roll];
        } else if (type == 8) {
            picked = skillByType[5][roll];
        } else if (type == 9) {
            picked = skillByType[6][roll];
        } else if (type == 11) {
            picked = skillByType[2][roll];
        } else if (type == 12) {
            picked = skillByType[7][roll];
        } else if (type == 13) {
            picked = skillByType[8][roll];
        } else if (type == 14 && level < 3) {
            picked = skillByType[9][roll];
        } else if (type == 14 && level >= 3) {
            picked = skillByType[10][roll];
        } else if (type == 15 && level < 4) {
            picked = skillByType[11][roll];
        } else if (type == 15 && level >= 4) {
            picked = skillByType[12][roll];
        } else if (type == 16 && level < 4) {
            picked = skillByType[13][roll];
        } else if (type == 16 && level >= 4) {
            picked = skillByType[14][roll];
        } else if (type == 10) {
            picked = skillByType[15][roll];
        } else if (type == 17) {
            picked = skillByType[16][roll];
        }
        return picked;
    }

    static {
        // Static tables are filled here in declaration-independent order. mapPositions is
        // allocated as 51 two-byte rows and then written entry by entry below, with row 50 set to
        // zero.
        typeNames = new String[] { "\u517d", "\u7269\u8d28", "\u9f99", "\u9e1f", "\u6076\u9b54", "\u9b54\u738b" };   	
        monsterNames = new String[] { "\u771f\u773c\u9b54", "\u9e7f\u89d2\u5154", 
                "\u9006\u9b03\u602a", "\u5251\u9f7f\u864e", "\u7ea2\u66b4\u718a", 
                "\u72fc\u4eba", "\u725b\u5934\u4eba", "\u874e\u98de\u72ee", 
                "\u72ec\u89d2\u517d", "\u82ac\u514b\u65af", "\u7834\u574f\u795e", 
                "\u6d3b\u8336\u58f6", "\u94c1\u5080\u5121", "\u8840\u5080\u5121", 
                "\u76fe\u536b\u8005", "\u571f\u5143\u7d20", "\u6c34\u5143\u7d20", 
                "\u706b\u5143\u7d20", "\u98ce\u5143\u7d20", "\u5de8\u795e\u5175", 
                "\u6697\u5deb\u5996", "\u5b9d\u5b9d\u9f99", "\u5c0f\u706b\u9f99", 
                "\u9f99\u9f9f", "\u9b54\u66b4\u9f99", "\u53cc\u8db3\u9f99", 
                "\u84dd\u9f99", "\u4ed9\u5973\u9f99", "\u591a\u62c9\u514b", 
                "\u9ec4\u91d1\u9f99", "\u5815\u5929\u8005", "\u9646\u884c\u9e1f", 
                "\u56db\u7ffc\u96bc", "\u6050\u9e1f", "\u9e70\u8eab\u4eba",
                "\u767d\u9996\u96d5", "\u9e21\u86c7\u517d", "\u72ee\u9e6b\u517d",
                "\u4e4c\u9e26\u795e", "\u706b\u51e4\u51f0", "\u5927\u5929\u4f7f",
                "\u5357\u74dc\u5934", "\u9b54\u6770\u514b", "\u9b45\u9b54",
                "\u8428\u7279\u9b54", "\u56da\u9b42\u9b54", "\u9b3c\u9a91\u58eb",
                "\u87fe\u738b", "\u51e1\u5854", "\u68a6\u9b47" };
        mapPositions = new byte[51][2];
        matchupTable = new byte[][] {
                { 0, 0, 0, 0, 0, 0 }, { 1, 3, 2, 4, 4, 9 }, 
                { 2, 2, 3, 5, 1, 9 }, { 3, 4, 4, 4, 1, 9 }, 
                { 4, 6, 5, 6, 3, 9 }, { 5, 7, 6, 2, 4, 9 }, 
                { 6, 5, 7, 8, 5, 9 }, { 7, 8, 8, 1, 6, 9 }, 
                { 8, 9, 9, 5, 7, 9 }, { 9, 7, 9, 8, 8, 9 }, 
                { 10, 10, 10, 10, 10, 10 }, { 14, 11, 13, 12, 14, 19 }, 
                { 11, 12, 11, 13, 13, 19 }, { 12, 13, 14, 14, 11, 19 }, 
                { 13, 14, 15, 15, 15, 19 }, { 12, 15, 16, 16, 12, 19 }, 
                { 15, 16, 12, 17, 17, 19 }, { 16, 17, 18, 18, 18, 19 }, 
                { 17, 18, 19, 19, 18, 19 }, { 18, 19, 17, 19, 16, 19 }, 
                { 20, 20, 20, 20, 20, 20 }, { 22, 21, 21, 22, 23, 29 }, 
                { 23, 21, 22, 24, 24, 29 }, { 26, 22, 25, 21, 21, 29 }, 
                { 25, 26, 24, 25, 22, 29 }, { 26, 23, 25, 23, 22, 29 }, 
                { 25, 24, 26, 26, 25, 29 }, { 27, 25, 27, 27, 26, 29 }, 
                { 26, 26, 28, 25, 27, 29 }, { 27, 27, 29, 28, 27, 29 }, 
                { 30, 30, 30, 30, 30, 30 }, { 32, 32, 32, 31, 32, 39 }, 
                { 33, 33, 32, 32, 33, 39 }, { 34, 35, 33, 33, 34, 39 }, 
                { 32, 36, 34, 34, 31, 39 }, { 36, 34, 35, 35, 35, 39 }, 
                { 37, 33, 34, 36, 36, 39 }, { 38, 36, 36, 37, 38, 39 }, 
                { 39, 37, 37, 38, 37, 39 }, { 37, 38, 37, 39, 38, 39 }, 
                { 40, 40, 40, 40, 40, 40 }, { 42, 42, 43, 41, 41, 49 }, 
                { 44, 43, 44, 46, 42, 49 }, { 46, 44, 41, 42, 43, 49 }, 
                { 45, 45, 42, 41, 44, 49 }, { 41, 46, 42, 43, 45, 49 }, 
                { 42, 47, 41, 42, 46, 49 }, { 46, 48, 45, 46, 47, 49 }, 
                { 49, 49, 47, 44, 48, 49 }, { 48, 49, 46, 45, 49, 49 }, 
                { 0, 0, 0, 0, 0, 0 } };
        
        mapPositions[0][0] = 49;
        mapPositions[0][1] = 19;
        mapPositions[1][0] = 3;
        mapPositions[1][1] = -5;
        mapPositions[2][0] = 1;
        mapPositions[2][1] = -2;
        mapPositions[3][0] = 2;
        mapPositions[3][1] = -3;
        mapPositions[4][0] = 3;
        mapPositions[4][1] = -2;
        mapPositions[5][0] = 4;
        mapPositions[5][1] = -3;
        mapPositions[6][0] = 4;
        mapPositions[6][1] = -4;
        mapPositions[7][0] = 6;
        mapPositions[7][1] = 19;
        mapPositions[8][0] = 7;
        mapPositions[8][1] = 38;
        mapPositions[9][0] = 8;
        mapPositions[9][1] = 48;
        mapPositions[10][0] = 20;
        mapPositions[10][1] = 21;
        mapPositions[11][0] = 12;
        mapPositions[11][1] = -3;
        mapPositions[12][0] = 13;
        mapPositions[12][1] = -1;
        mapPositions[13][0] = 11;
        mapPositions[13][1] = -3;
        mapPositions[14][0] = 13;
        mapPositions[14][1] = -3;
        mapPositions[15][0] = 14;
        mapPositions[15][1] = -5;
        mapPositions[16][0] = 15;
        mapPositions[16][1] = -4;
        mapPositions[17][0] = 16;
        mapPositions[17][1] = 32;
        mapPositions[18][0] = 17;
        mapPositions[18][1] = 24;
        mapPositions[19][0] = 18;
        mapPositions[19][1] = 28;
        mapPositions[20][0] = 9;
        mapPositions[20][1] = 11;
        mapPositions[21][0] = 22;
        mapPositions[21][1] = -2;
        mapPositions[22][0] = 25;
        mapPositions[22][1] = -5;
        mapPositions[23][0] = 21;
        mapPositions[23][1] = -5;
        mapPositions[24][0] = 22;
        mapPositions[24][1] = -5;
        mapPositions[25][0] = 23;
        mapPositions[25][1] = -3;
        mapPositions[26][0] = 23;
        mapPositions[26][1] = -1;
        mapPositions[27][0] = 26;
        mapPositions[27][1] = 36;
        mapPositions[28][0] = 27;
        mapPositions[28][1] = 15;
        mapPositions[29][0] = 28;
        mapPositions[29][1] = 39;
        mapPositions[30][0] = 29;
        mapPositions[30][1] = 39;
        mapPositions[31][0] = 0;
        mapPositions[31][1] = -4;
        mapPositions[32][0] = 34;
        mapPositions[32][1] = -1;
        mapPositions[33][0] = 32;
        mapPositions[33][1] = -2;
        mapPositions[34][0] = 33;
        mapPositions[34][1] = -1;
        mapPositions[35][0] = 33;
        mapPositions[35][1] = -2;
        mapPositions[36][0] = 34;
        mapPositions[36][1] = -2;
        mapPositions[37][0] = 36;
        mapPositions[37][1] = 25;
        mapPositions[38][0] = 37;
        mapPositions[38][1] = 3;
        mapPositions[39][0] = 38;
        mapPositions[39][1] = 46;
        mapPositions[40][0] = 30;
        mapPositions[40][1] = 31;
        mapPositions[41][0] = 44;
        mapPositions[41][1] = -4;
        mapPositions[42][0] = 41;
        mapPositions[42][1] = -2;
        mapPositions[43][0] = 42;
        mapPositions[43][1] = -2;
        mapPositions[44][0] = 43;
        mapPositions[44][1] = -2;
        mapPositions[45][0] = 44;
        mapPositions[45][1] = -1;
        mapPositions[46][0] = 43;
        mapPositions[46][1] = -1;
        mapPositions[47][0] = 46;
        mapPositions[47][1] = 29;
        mapPositions[48][0] = 47;
        mapPositions[48][1] = 5;
        mapPositions[49][0] = 48;
        mapPositions[49][1] = 9;
        mapPositions[50][0] = 0;
        mapPositions[50][1] = 0;
    } 
}
