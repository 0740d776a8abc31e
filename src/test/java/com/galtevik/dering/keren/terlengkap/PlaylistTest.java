/*
 * Unit tests for Playlist that pin down how the current index moves under each repeat and shuffle
 * mode, and how playlists compare by identity, contents and order. Every list comes from the list
 * helper, so position i always holds file ti.wav.
 */
package com.galtevik.dering.keren.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaylistTest {
	/**
	 * Passes id for both builder arguments and the same file array twice, so a size of 3 gives
	 * tracks t0.wav to t2.wav.
	 */
	private static Playlist list(String id, int size) {
		String[] files = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "t" + i + ".wav";
		}
		return new Playlist.PlaylistBuilder(id, id).addTracks(files, files, null, null).build();
	}

	@Test
	public void advanceAtTheEndFollowsTheRepeatMode() {
		Playlist playlist = list("a", 3);
		playlist.setCurrentIndex(2);
		assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		assertFalse("the user's next leaves the repeated track", playlist.advance(Playlist.AdvanceReason.MANUAL));

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void previousAtTheStartStaysOrWraps() {
		Playlist playlist = list("a", 3);
		playlist.setCurrentIndex(0);
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndVisitsEveryTrackOnce() {
		Playlist playlist = list("a", 8);
		// Index 5 of 8 is marked seen first, so the seven manual advances must reach the other
		// seven indices once each before the eighth advance returns false.
		playlist.setCurrentIndex(5);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		assertEquals(5, playlist.getCurrentIndex());
		boolean[] seen = new boolean[8];
		seen[5] = true;
		for (int i = 0; i < 7; i++) {
			assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
			assertFalse(seen[playlist.getCurrentIndex()]);
			seen[playlist.getCurrentIndex()] = true;
		}
		assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void identityEqualityAndOrder() {
		Playlist playlist = list("a", 3);
		Playlist copy = list("a", 3);
		Playlist shorter = list("a", 2);
		// The shorter list with the same id passes isSameAs but fails isEqualTo, so identity
		// follows the id while equality also needs the same tracks.
		assertTrue(playlist.isSameAs(shorter));
		assertFalse(playlist.isSameAs(list("b", 3)));
		assertFalse(playlist.isSameAs(null));
		assertTrue(playlist.isEqualTo(copy));
		assertFalse(playlist.isEqualTo(shorter));
		assertFalse(playlist.hasSameOrder(list("b", 2)));
		assertEquals(1, playlist.indexOf("t1.wav"));
		// An item from copy is not found here, although copy holds the same file names.
		assertEquals(-1, playlist.indexOf(copy.getItem(1)));
		assertTrue(playlist.isPlayable(-1) == false);
	}
}
