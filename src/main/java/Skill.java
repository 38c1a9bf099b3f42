// ================================================================
// Skill.java — 魔法/技能系统数据
// ================================================================
public class Skill {

    /** 技能名称 */
    public String name = "";
    /** 分类 */
    public int category = 0;
    /** 基础伤害 */
    public int damage = 0;
    /**
     * initTable never assigns this field, extraLevel or tier, so they keep their initial value of
     * 0.
     */
    public int rank = 0;
    /**
     * initTable fills this from the upgrades table, which is the same value getUpgrade returns once
     * the level requirement is met.
     */
    public int upgrade = 0;
    public int extraLevel = 0;
    public int tier = 0;
    /** 学习所需等级 */
    public int requiredLevel = 0;
    /** 售价 */
    public int gold = 0;
    /** 魔力消耗 */
    public int mpCost = 0;
    /** 按分类取得的字符串 */
    public String categoryName = "";

    /** 全局技能表 [50] */
    public static final Skill[] skills = new Skill[50];

    // ---- 静态数据表 ----
    private static final String[] skillNames = {
        "无","冰箭","冰箭","冰箭","冰锥","冰锥","冰锥","冰枪","冰枪","冰枪","圣疗",
        "天照","天照","天照","地陷","地陷","地陷","崩裂","崩裂","崩裂","奔雷","奔雷","奔雷",
        "双龙","双龙","双龙","亢龙","火弹","火弹","火弹","火球","火球","火球","炎暴","炎暴","炎暴",
        "洪荒","祈福","乱舞","火焰幅","强壮","厚皮","利爪","机敏","蛮力","冥思","窃取"
    };
    /**
     * The tables below run parallel to skillNames, so entry i belongs to skill i. initTable reads
     * entries 0 to 46, so every table must hold at least 47 values. getUpgrade compares this entry
     * with the caster's level before it hands out an upgrade.
     */
    private static final int[] requiredLevels = {
        0,5,10,999,20,25,999,35,40,999,999,5,10,15,20,25,999,35,40,999,5,10,999,
        20,25,999,999,5,10,999,20,25,999,35,40,999,999,999,999,999,999,999,999,999,999,999,999
    };
    /**
     * initTable copies entry i into damage without changing it.
     */
    private static final int[] damages = {
        999,10,25,35,30,45,80,60,80,100,9999,10,25,30,30,50,85,80,100,120,15,20,35,40,50,
        80,220,10,28,35,35,45,85,80,90,100,150,0,200,1500,0,0,0,0,0,0,0
    };
    /**
     * getUpgrade returns entry i only when the matching requiredLevels entry is met, and initTable
     * copies it unchanged into upgrade.
     */
    private static final int[] upgrades = {
        0,2,3,0,5,6,0,8,9,0,0,12,13,0,15,16,0,18,19,0,21,22,0,24,25,0,0,28,29,0,31,32,0,34,35,0,
        0,0,0,0,0,0,0,0,0,0,0
    };
    /**
     * initTable also uses each value as an index into Monster.categoryNames to set categoryName. The
     * values here run from 0 to 4.
     */
    private static final int[] categories = {
        0,3,3,3,3,3,3,3,3,3,3,3,3,3,3,3,3,3,3,3,0,0,0,0,0,0,0,4,4,4,4,4,4,4,4,4,4,2,1,4,1,1,1,1,1,1,1
    };
    /**
     * Copied into mpCost, and indexed by the same skill number as skillNames.
     */
    private static final int[] mpCosts = {
        0,7,14,20,30,45,50,70,90,110,100,7,14,20,30,45,50,70,90,110,15,20,35,50,60,110,
        500,7,15,24,35,45,55,90,100,110,300,500,200,0,0,0,0,0,0,0,0,0
    };
    /**
     * Copied into gold, and indexed by the same skill number as skillNames.
     */
    private static final int[] prices = {
        0,300,300,300,500,500,500,1100,1100,1100,7000,300,300,300,600,600,600,1200,1200,1200,
        600,600,600,1100,1100,1100,6000,300,300,300,700,700,700,1200,1200,1200,4700,5200,5500,6000,
        1200,1200,1200,1200,1200,1200,1200
    };

    /** 技能描述 [48] */
    public static final String[] descriptions = {
        "",
        "基础伤害10，耗魔7。","基础伤害25，耗魔14。","基础伤害35，耗魔20。",
        "基础伤害30，耗魔30。","基础伤害45，耗魔45。","基础伤害80，耗魔50。",
        "基础伤害60，耗魔70。","基础伤害80，耗魔90。","基础伤害100，耗魔110。",
        "我方全恢复，耗魔100。",
        "基础伤害10，耗魔7。","基础伤害25，耗魔14。","基础伤害30，耗魔20。",
        "基础伤害30，耗魔30。","基础伤害50，耗魔45。","基础伤害85，耗魔50。",
        "基础伤害80，耗魔70。","基础伤害100，耗魔90。","基础伤害120，耗魔120。",
        "基础伤害15，耗魔15。","基础伤害20，耗魔20。","基础伤害35，耗魔35。",
        "基础伤害40，耗魔50。","基础伤害50，耗魔60。","基础伤害80，耗魔110。",
        "基础伤害220，耗魔500。","基础伤害10，耗魔7。","基础伤害28，耗魔15。",
        "基础伤害35，耗魔24。","基础伤害35，耗魔35。","基础伤害45，耗魔45。",
        "基础伤害85，耗魔55。","基础伤害80，耗魔90。","基础伤害90，耗魔100。",
        "基础伤害100，耗魔110。","基础伤害150，耗魔300。",
        "无敌，耗魔500。","基础200伤害，耗魔200。","火魔法伤害加50%。",
        "升级额外+2MHP。","升级额外+2DEF。","升级额外+2ATK。",
        "升级额外+1DEF +1ATK。","升级额外+1MHP +1ATK。","升级额外+2MMP。",
        "战斗结束时获得钱。","战斗结束时获得钱。"
    };

    // ================================================================
    // initTable() — 初始化 47 个技能
    // ================================================================
    public static void initTable() {
        // Every call builds new objects for skills[0] to skills[46], so earlier entries are
        // replaced. skills[47] to skills[49] are never filled and stay null.
        for (int i = 0; i < 47; i++) {
            Skill s = new Skill();
            skills[i] = s;
            s.mpCost = mpCosts[i];
            s.gold = prices[i];
            s.name = skillNames[i];
            s.damage = damages[i];
            s.category = categories[i];
            // categoryName is looked up with the category set on the line before, so that
            // assignment must come first.
            s.categoryName = Monster.categoryNames[s.category];
            s.requiredLevel = requiredLevels[i];
            s.upgrade = upgrades[i];
        }
    }

    // ================================================================
    // getUpgrade(int spellIndex, int casterLevel) — 等级满足要求时返回升级后的技能，否则返回 0
    // ================================================================
    public static int getUpgrade(int spellIndex, int casterLevel) {
        // Returns upgrades[spellIndex] when casterLevel reaches requiredLevels[spellIndex], and 0
        // otherwise. For example, index 2 at level 12 gives 3 because it needs 10, while index 3
        // at level 50 gives 0 because it needs 999. spellIndex must lie in 0 to 46.
        int upgrade = 0;
        if (requiredLevels[spellIndex] <= casterLevel) {
            upgrade = upgrades[spellIndex];
        }
        return upgrade;
    }
}
