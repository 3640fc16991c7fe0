/*
 * A plain data holder for a pack, which starts locked with completion 100 and zero stars and
 * levels.
 */
package com.cylafen.tilecollapse;

public class Pack {

	public int id;
	public String name;
	public String description;
	public String message;
	public boolean locked = true;
	public String picture;
	public int completion = 100;
	public int nrStars = 0;
	public int nrLevels = 0;
	
}
