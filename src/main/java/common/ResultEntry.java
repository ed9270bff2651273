/*
 * Mutable holder for one draw, filled through setters and read through getters. Nothing is
 * validated or converted: ints stay 0 and strings stay null until set, and the numbers are kept as
 * the strings the parser supplies.
 */
package common;

/**
 * One draw of one game. type: 1 loto, 2 revancha, 3 powerball, 4 to 6 Pega 2 to 4. Pega draws keep
 * the day number in numbers and the night number in numbers2.
 */
public class ResultEntry {
    private int type;
    private String date;
    private String numbers;
    private String numbers2;
    /**
     * multiplier and winner default to 0 whenever a parser never sets them.
     */
    private int multiplier;
    private int winner;

    public int getType() { return type; }

    public void setType(int type) { this.type = type; }

    public String getDate() { return date; }

    public void setDate(String date) { this.date = date; }

    public String getNumbers() { return numbers; }

    public void setNumbers(String numbers) { this.numbers = numbers; }

    public String getNumbers2() { return numbers2; }

    public void setNumbers2(String numbers2) { this.numbers2 = numbers2; }

    public int getMultiplier() { return multiplier; }

    public void setMultiplier(int multiplier) { this.multiplier = multiplier; }

    public int getWinner() { return winner; }

    public void setWinner(int winner) { this.winner = winner; }
}
