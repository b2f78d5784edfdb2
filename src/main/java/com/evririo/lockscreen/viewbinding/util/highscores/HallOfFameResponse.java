package com.evririo.lockscreen.viewbinding.util.highscores;

/**
 * The score server's answer for a game: the best scores and the user's own rank.
 */
public class HallOfFameResponse {

    private String gameName;
    private ScoreRecord userRank;
    private ScoreRecord[] scores;

    public String getGameName() {
        return gameName;
    }

    public ScoreRecord getUserRank() {
        return userRank;
    }

    /**
     * Best first.
     */
    public ScoreRecord[] getScores() {
        return scores;
    }

    /**
     * One player's place and score.
     */
    public static class ScoreRecord {
        private String userRank;
        private String userScore;

        public String getUserRank() {
            return userRank;
        }

        public String getUserScore() {
            return userScore;
        }

        @Override
        public String toString() {
            return userRank + ":" + userScore;
        }
    }
}
