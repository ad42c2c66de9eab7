// Stand-in for the game-hall program's GameParser, for which org.app was written: that program's game-file step,
// which this project does not have, so it does nothing.
package com.javgame.simplehall.model;

import android.app.Activity;

public class GameParser {

	public static void downloadAndParserGameFile(Activity activity) {
	}
}
