/*
 * Display strings for the two spinners. Each SYNTH_NAMES entry lines up by index with the synth
 * keys that MainActivity builds.
 */
package by.rendanor.piano;

public class Local {
	/**
	 * The order here must match the SynthData list in MainActivity.fillInstruments, because the
	 * selected index picks the synth.
	 */
	public static final String[] SYNTH_NAMES = { "Piano (base)", "Piano (concert)", "Piano (grand)", "Piano (realistic)", "Piano (electric)" };
	/**
	 * The selected index is passed unchanged to the Piano constructor as its layout type, so
	 * reordering entries changes which layout each label builds.
	 */
	public static final String[] PIANO_TYPES = { "[1][2][3]", "[1][2]", "[2][3]", "[1][3]", "[1]", "[2]", "[3]", "[1][2]  [2][3]", "[2][3]  [1][2]", "[1]  [2]", "[2]  [1]", "[2]  [3]", "[3]  [2]", "[1]  [3]",
			"[3]  [1]", "[1]  [2]  [3]", "[3]  [2]  [1]" };
}
