/*
 * Lazily created singleton that plays two looping MIDI tracks, 0 and 1, each with its own player.
 * playTrack builds the player on first use and only restarts it afterwards, while stopTrack stops,
 * closes and clears it so the next play reloads the resource. Any other track number is ignored,
 * and media errors are swallowed, leaving a player null if creation failed.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundManager {

	private static SoundManager instance = null;
	private Player player0 = null;
	private Player player1 = null;

	public static SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}

		return instance;
	}

	public final void playTrack(int soundConstant) {
		InputStream is = null;

		switch (soundConstant) {
		case 0:
			if (player0 == null) {
				is = "xie".getClass().getResourceAsStream(
						"/0.mid");
				try {
					player0 = Manager.createPlayer(is, "audio/midi");

					if (player0 != null) {
						// Loop count -1 repeats the track without end.
						player0.setLoopCount(-1);
						player0.realize();
						player0.prefetch();
					}
					is.close();
					player0.start();
				} catch (Exception ex) {

				}
			} else {
				try {
					player0.start();
				} catch (MediaException ex1) {

				}
			}
			break;

		case 1:
			if (player1 == null) {
				is = "xie".getClass().getResourceAsStream(
						"/1.mid");
				try {
					player1 = Manager.createPlayer(is, "audio/midi");

					if (player1 != null) {
						player1.setLoopCount(-1);
						player1.realize();
						player1.prefetch();
					}
					is.close();
					player1.start();
				} catch (Exception ex) {

				}
			} else {
				try {
					player1.start();
				} catch (MediaException ex1) {

				}
			}
			break;
		}
	}

	public final void stopTrack(int soundConstant) {
		Player localPlayer0 = null;
		Player localPlayer1 = null;

		switch (soundConstant) {
		case 0:
			localPlayer0 = player0;

			if (localPlayer0 != null) {
				try {
					localPlayer0.stop();
					localPlayer0.close();
					// Cleared only after a successful close, so a failed stop keeps the old
					// player.
					player0 = null;
				} catch (MediaException ex) {

				}
			}
			break;

		case 1:
			localPlayer1 = player1;

			if (localPlayer1 != null) {
				try {
					localPlayer1.stop();
					localPlayer1.close();
					player1 = null;
				} catch (MediaException ex) {

				}
			}
			break;
		}
	}
}
