/**
 * The handset the game runs on. showSplash picks another splash image for
 * models 3 and 5; every other handset, this one included, is model 0.
 */
public final class Platform
{
	public static int model;
}
