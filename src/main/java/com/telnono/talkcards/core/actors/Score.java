package com.telnono.talkcards.core.actors;

/**
 * A result saved for a set: the player's name, the moves and the seconds it took. The best
 * comes first: fewer moves, then fewer seconds.
 */
public class Score implements Comparable<Score> {

	private int id;

	private String bundle;

	private int movements;

	private String time;

	private String playerName;

	public Score() {
		super();
	}

	public Score(String playerName, int movements, int seconds) {
		this.playerName = playerName;
		this.movements = movements;
		// The seconds are kept as decimal text, and compareTo reads them back as an integer, so
		// setTime must keep a whole number.
		this.time = "" + seconds;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getBundle() {
		return bundle;
	}

	public void setBundle(String bundle) {
		this.bundle = bundle;
	}

	public int getMovements() {
		return movements;
	}

	public void setMovements(int movements) {
		this.movements = movements;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getPlayerName() {
		return playerName;
	}

	public void setPlayerName(String playerName) {
		this.playerName = playerName;
	}

	@Override
	public int compareTo(Score another) {
		if (movements != another.getMovements()) {
			return movements < another.getMovements() ? -1 : 1;
		}
		// The seconds are compared as numbers, not as text, so "9" comes before "30".
		return Integer.valueOf(time).compareTo(Integer.valueOf(another.getTime()));
	}
}
