package com.mivolia.sleep;

/**
 * A snoring sample: score holds average_amplitude, rank number_events.
 */
public class ScoredRecording extends RecordingBase {
    private double score;
    private int rank;

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
