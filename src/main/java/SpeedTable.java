/**
 * Speed tables — pure data, no logic.
 */
public interface SpeedTable
{
    /** Positive speed values per level. */
    public static final int[] upSpeeds = { 3, 5, 7, 9, 11, 13 };

    /** Negative speed values per level. */
    public static final int[] downSpeeds = { -5, -8, -11, -14, -17, -20 };
}
