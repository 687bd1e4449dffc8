/*
 * Lists ten regions in ascending order of a point limit that unlocks each one. isEnabled also
 * accepts a per-region boolean stored in the "PREFS_TUTE" preferences. The other methods step
 * through, filter or randomly pick regions in declaration order.
 */
package com.lordalin.tute.enums;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.MathUtils;
import com.lordalin.tute.model.Profile;

import java.util.ArrayList;

public enum RegionEnum {

	CASTILLA_NUEVA("Castilla Nueva", 0),
	VALENCIA("Valencia", 4000),
	ARAGON("Aragón", 7000),
	CASTILLA_VIEJA("Castilla Vieja", 12000),
	LEON("León", 15000),
	GALICIA("Galicia", 20000),
	EXTREMADURA("Extremadura", 25000),
	ANDALUCIA("Andalucía", 30000),
	CATALUNA("Cataluña", 35000),
	BALEARES("Baleares", 40000),
	
	;

	public int limit;
	public String text;

	private RegionEnum(String name, int limit){
		this.limit = limit;
		text = name;
	}

	/**
	 * Returns null for any ordinal outside 0 to 9.
	 */
	public static RegionEnum getRegionFromOrdinal(int ordinal){
		for (RegionEnum re : RegionEnum.values()){
			if (ordinal == re.ordinal()){
				return re;
			}
		}
		return null;
	}

	/**
	 * Reads the "prefs_region_" key plus the constant name, with false as the default. For
	 * example, 12000 points unlock CASTILLA_VIEJA, whose limit is 12000, but not LEON at 15000.
	 */
	public boolean isEnabled(int points){
		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		boolean isPrefEnabled = prefs.getBoolean("prefs_region_" + toString(), false);
		return points >= limit || isPrefEnabled;
	}

	/**
	 * Adds all ten regions whatever the point total.
	 */
	public static ArrayList<RegionEnum> getEnabledRegions() {
		
		Profile.getProfile().getTotalLocalPoints();
		
		ArrayList<RegionEnum> regions = new ArrayList<RegionEnum>();
		
		// every region is returned, regardless of points
		for (RegionEnum reg : RegionEnum.values()){
			regions.add(reg);
		}
		
		
		return regions;
	}
	
	public static ArrayList<RegionEnum> getEnabledRegions(int totalPoints) {
		
		ArrayList<RegionEnum> regions = new ArrayList<RegionEnum>();
		
		for (RegionEnum reg : RegionEnum.values()){
			if (reg.isEnabled(totalPoints))
				regions.add(reg);
		}
		
		return regions;
	}
	
	/**
	 * Returns null after BALEARES. pRegion must not be null.
	 */
	public static RegionEnum getNextRegion(RegionEnum pRegion){
		RegionEnum regionEnum = null;
		
		if (BALEARES.equals(pRegion)){
			
		} else {
			regionEnum = RegionEnum.values()[pRegion.ordinal() + 1];
		}
		
		return regionEnum;
	}
	
	/**
	 * Picks from all ten regions and falls back to ARAGON if anything throws.
	 */
	public static RegionEnum getRandomRegion(){
		RegionEnum re = ARAGON;
		
		try {
			ArrayList<RegionEnum> regions = getEnabledRegions();
			int random = MathUtils.random(regions.size()-1);
			re = regions.get(random);
		} catch (Exception e){}
		
		return re;
	}
}
