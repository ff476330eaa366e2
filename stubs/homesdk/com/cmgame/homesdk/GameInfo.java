/* Stand-in for HomeSDK (not the SDK itself): the game's description. */
package com.cmgame.homesdk;

/**
 * Setters only; toString, which getInstance logs, is the sole reader of every field.
 */
public class GameInfo {
	private int gameCtrlId;
	private String gameName;
	private int minPlayers;
	private int maxPlayers;
	private int gameMakerRes;

	public void setGameCtrlId(int gameCtrlId) {
		this.gameCtrlId = gameCtrlId;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public void setMinPlayers(int minPlayers) {
		this.minPlayers = minPlayers;
	}

	public void setMaxPlayers(int maxPlayers) {
		this.maxPlayers = maxPlayers;
	}

	public void setGameMakerRes(int gameMakerRes) {
		this.gameMakerRes = gameMakerRes;
	}

	@Override
	public String toString() {
		return String.format("game %s (controller %d), %d-%d players, maker art %#x", gameName, gameCtrlId,
				minPlayers, maxPlayers, gameMakerRes);
	}
}
