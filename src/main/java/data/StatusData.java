/*
 * Adds named short constants for the level, colour and type codes of a status message on top of
 * the inherited tStatusDescriptor stream layout.
 */
package data;

/**
 * Declares no fields or methods of its own, so read, write and clone all come from
 * tStatusDescriptor.
 */
public class StatusData extends StatusDescriptor.tStatusDescriptor{

	// Message levels //
	public static final short LEVEL_INFO = 0;
	public static final short LEVEL_WARNING = 1;
	public static final short LEVEL_ERROR = 2;
	public static final short LEVEL_FATAL = 3;
	public static final short LEVEL_CONFIG = 4;

	// Message colours //
	public static final short COLOUR_WHITE = 0;
	public static final short COLOUR_RED = 1;
	public static final short COLOUR_ORANGE = 2;
	public static final short COLOUR_YELLOW = 3;
	public static final short COLOUR_GREEN = 4;
	public static final short COLOUR_BLUE = 5;
	public static final short COLOUR_VIOLET = 6;
	public static final short COLOUR_BLACK = 7;

	// Types of utility sources //
	public static final short TYPE_TEXT = 0;
	public static final short TYPE_LIGHT = 1;
	
}
