/*
 * A plain data holder for one level, with public fields read and written directly by other
 * classes; the string fields difficulty, loadmessage, theme, background and tiledata start empty,
 * and ad starts false.
 */
package com.cylafen.tilecollapse;

public class ObjectItem {
	
	public String details;
	public int id;
	public int levelnr;
	public String type;
	public int par;
	public int bestsolution; 						// best found solution
	public int threestarscore; 						// three stars score
	public boolean fastround;
	public boolean locked;
	public boolean newSolved;
	public int highscore;
	public String highscorename;
	public String picture;
	public String name;
	public int status;
	public String difficulty = "";
	public String loadmessage = "";
	public String theme = "";
	public String background = "";
	public int width;
	public int height;
	public boolean ad = false;
	/**
	 * Unlike the other fields, packid is package-private.
	 */
	int packid;
	public String hint;
	public int hintnrplays;
	public String tiledata = "";
}
