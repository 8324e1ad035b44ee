/**
 * Play tables — pure data, no logic. Indexes by upgrade level run 0 to 5.
 */
public interface Config
{
    /** Hazard scene kinds (state 3) met in each of the 5 zones. */
    public static final int[][] zoneTrackIds = { { 9, 10 }, { 11, 12 }, { 13, 14 }, { 15, 16 }, { 17, 18 } };

    /** World height where each zone starts; the last one is the top. */
    public static final int[] zoneDistances = { 0, 10000, 30000, 60000, 120000, 200000 };

    /** Per zone: the larger, the rarer a fuel can is among the pickups. */
    public static final int[] fuelCanRarity = { 2, 2, 3, 3, 4 };

    /** Side offsets (world / 4) of a fuel can, and their weights. */
    public static final int[] fuelCanOffsets = { 40, 100, 160 };

    public static final int[] fuelCanWeights = { 3, 2, 1 };

    /** Side offsets (world / 4) of a money pickup, and their weights. */
    public static final int[] moneyOffsets = { 60, 120, 200 };

    public static final int[] moneyWeights = { 2, 2, 1 };

    /** Per zone: base distance between two pickups. */
    public static final int[] pickupGap = { 500, 600, 700, 800, 900 };

    /** Per radar level (upgrade slot 9): pickup distance scale, 32 = 1. */
    public static final int[] radarScale = { 32, 29, 26, 23, 20, 17 };

    /** Money in the bonus bag of each zone. */
    public static final int[] bagMoney = { 100, 200, 300, 400, 500 };

    /** Per zone: one hazard in this many is the big booster ring. */
    public static final int[] ringChance = { 8, 7, 6, 5, 4 };

    /** Side offsets (world / 4) of the booster ring, and their weights. */
    public static final int[] ringOffsets = { 50, 100 };

    public static final int[] ringWeights = { 1, 1 };

    /** Per zone: weights of the hazard kinds in zoneTrackIds. */
    public static final int[][] kindWeights = { { 3, 2 }, { 3, 2 }, { 3, 2 }, { 3, 2 }, { 3, 2 } };

    /** Side offsets (world / 4) of a hazard, and their weights. */
    public static final int[] hazardOffsets = { 40, 100, 180 };

    public static final int[] hazardWeights = { 2, 2, 1 };

    /** Per zone: base distance between two hazards. */
    public static final int[] hazardGap = { 700, 650, 600, 550, 500 };

    /** Per launch pad level (slot 5): the top of a power bar. */
    public static final int[] barTops = { 100, 110, 120, 130, 140, 150 };

    /** Fuel of each power bar in turn, per point of the bar. */
    public static final int[] barFuel = { 90, 70, 60, 50, 45, 40 };

    /** Per magnet level (slot 8): reach of the money pull, 0 = none. */
    public static final int[] magnetRange = { 0, 200, 300, 400, 500, 600 };

    /** Per armour level (slot 1): fuel lost when hit. */
    public static final int[] hitFuelLoss = { 600, 520, 440, 360, 280, 200 };

    /** Per armour level: speed kept after a hit, in sixteenths. */
    public static final int[] hitSpeedKept = { 4, 5, 6, 7, 8, 9 };

    /** Per armour level: ticks without thrust after a hit. */
    public static final int[] shakeDuration = { 20, 17, 14, 11, 8, 5 };

    /** Per armour level: money lost per point of a hazard's hurt. */
    public static final int[] hitMoneyLoss = { 10, 8, 6, 5, 4, 3 };

    /** Per armour level: most coins that fly off when hit. */
    public static final int[] hitCoinLimit = { 5, 4, 4, 3, 3, 2 };

    /** Per fuel tank level (slot 6): change of the fuel use. */
    public static final int[] tankFuelUse = { 0, -4, -8, -12, -16, -20 };

    /** Per fuel pump level (slot 7): change of the fuel use. */
    public static final int[] pumpFuelUse = { 0, -4, -8, -12, -16, -20 };

    /** Per nose level (slot 0): extra speed regained a tick. */
    public static final int[] noseRecharge = { 0, 4, 8, 12, 16, 20 };

    /** Per engine level (slot 2): extra speed regained a tick. */
    public static final int[] engineRecharge = { 0, 4, 8, 12, 16, 20 };

    /** Per nose level: extra top speed. */
    public static final int[] noseTopSpeed = { 0, 30, 60, 90, 120, 150 };

    /** Per engine level: extra top speed. */
    public static final int[] engineTopSpeed = { 0, 20, 40, 60, 80, 100 };

    /** Per fins level (slot 3): extra steering, turning back and reversing. */
    public static final int[] finsSteer = { 0, 10, 20, 30, 40, 50 };

    public static final int[] finsTurnBack = { 0, 2, 4, 6, 8, 10 };

    public static final int[] finsReverse = { 0, 4, 8, 12, 16, 20 };

    /** Per nose level: ticks a boost lasts. */
    public static final int[] boostDuration = { 20, 24, 28, 32, 36, 40 };

    /** Price of the next level of each of the 11 upgrades, by current level. */
    public static final int[][] upgradePrices = {
        { 100, 250, 500, 1000, 2000 },
        { 80, 200, 450, 900, 1800 },
        { 120, 300, 600, 1200, 2400 },
        { 60, 150, 350, 700, 1400 },
        { 50, 120, 250, 500, 1000 },
        { 70, 180, 400, 800, 1600 },
        { 90, 220, 480, 950, 1900 },
        { 90, 220, 480, 950, 1900 },
        { 110, 260, 550, 1100, 2200 },
        { 80, 200, 420, 850, 1700 },
        { 60, 150, 300, 600, 1200 }
    };
}
