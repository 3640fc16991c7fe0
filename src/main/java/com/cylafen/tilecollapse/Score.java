/*
 * Holds a score with its x and y position, a counter, and cached display text.
 */
package com.cylafen.tilecollapse;

public class Score
{
    public int x;
    public int y;
    public int score;
    public String strScore = "";
    public int counter;

    /**
     * Also stores the value as text with locale grouping separators, such as 12345 giving "12,345"
     * in an English locale.
     */
    public void setScore(int value)
    {
        score = value;
        strScore = String.format("%,d", value);
    }
}
