package com.galtevik.dering.keren.terlengkap;

/**
 * How the audio service plays its items.
 */
public enum PlayerType {
	STREAM
}
