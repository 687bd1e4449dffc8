/*
 * Awards points after a finished match and works out a player's place in a region's standings.
 * updateRankings picks the path from the match mode. The regional path adds points to the local
 * profile's per-region field, or sends half of them to the remote winner through DatabaseService.
 * The multiplayer path adds them to the profile totals and to the Redis "ranking" sorted set. The
 * rank helpers add the local profile as a CPU entry to the region's players, sort by points and
 * take its 1-based place.
 */
package com.lordalin.tute.utils;

import com.lordalin.tute.enums.RegionEnum;
import com.lordalin.tute.model.CPU;
import com.lordalin.tute.model.Match;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.User;
import com.lordalin.tute.services.DatabaseService;
import com.lordalin.tute.services.JedisService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RankingUtils {
	public static final int BASE_WIN_POINTS = 50, BASE_ROUND_POINTS = 20, BASE_ABANDONED_POINTS = 25, EXTRA_HIGH_RANK_POINTS = 15;
	/**
	 * Last total computed by either ranking path. It is written only when points were actually
	 * computed, so short, exhibition and bluetooth matches leave the previous value in place.
	 */
	public static int POINTS_SUM = 0;
	
	/*****************************************************************************
	 * ************************** REGIONAL RANKING STUFF *************************
	 ****************************************************************************/
	public static void updateRankings(Match pMatch) {
		LogUtil.remark("updateRankings");
		// Modes other than REGIONAL and MULTIPLAYER fall through and change no stats or points.
		switch (pMatch.mode) {
			case REGIONAL: 
				doRegionalRankings(pMatch); 
				break;
			case MULTIPLAYER:
				doMultiplayerRankings(pMatch); 
				break;
			case EXHIBITION:
				LogUtil.i("Exhibition mode. Ignore points and rankings.");
				break;
			default: break;
		}
	}
	
	/**
	 * Short matches change nothing, not even the played counter. Otherwise the winner's total is
	 * 50, doubled for threesome, plus 20 per round. For example, 3 rounds in a two-player match
	 * gives 50 + 60 = 110. A threesome with 3 rounds gives 100 + 60 = 160.
	 */
	private static void doRegionalRankings(Match pMatch) {
		User user = pMatch.getUser();
		boolean tooShort = pMatch.isShortMatch();
		if (tooShort) {
			LogUtil.i("Match was too short. Avoid rankings.");
		} else {
			boolean iWon = pMatch.isUserMatchWinner();
			User winner = pMatch.getMatchWinner();
			
			int extraPoints = pMatch.totalRounds * BASE_ROUND_POINTS;
			int totalWinner = BASE_WIN_POINTS;
			
			// Double the points for threesome modes
			if (pMatch.isThreesome()) totalWinner = totalWinner * 2;
			
			totalWinner+= extraPoints;
			
			// Rank highbonus
			if (pMatch.isSingle()) {
				// We rank only here because single matches are only between us and 1 opp
				ArrayList<CPU> players = DatabaseService.getPlayersByRegion(pMatch.region);
				CPU u = new CPU();
				u.profile = Profile.getProfile();
				u.tourPoints = getRegionPoints(u.profile, pMatch.region);
				players.add(u);
				
				Collections.sort(players, User.getComparator(User.SortParameter.POINTS));
				
				int userRank = getUserRank(players, user.profile.emailId);
				int oppRank = getUserRank(players, pMatch.getOpponent().profile.emailId);
				
				// Ranks are 1-based and a smaller number is a better place. For example, user rank
				// 5 against opponent rank 2 gives diff 3, and a win then adds 3 × 15 = 45.
				int diff = userRank - oppRank;
				if (diff > 0 && iWon) {
					LogUtil.i("Opp rank is higher, add extra points");
					totalWinner+= (diff * EXTRA_HIGH_RANK_POINTS);
				}
			}
			
			LogUtil.i("**Total winner points: "+totalWinner);
			POINTS_SUM = totalWinner;
			
			user.profile.singleTotalPlayed++;
			if (iWon) {
				user.profile.singleTotalWon++;
				
				addLocalPointsToRegion(pMatch, totalWinner);
				
			} else {
				// When the local user lost, the remote winner, and in pairs the winner's partner
				// too, each get half the total by integer division. For example, 110 gives 55
				// each. A null winner gets nothing.
				if (winner != null) {
					// Add points to remote winner
					DatabaseService.updatePlayer(winner.id, (totalWinner/2));
					
					if (pMatch.isPairs()) {
						DatabaseService.updatePlayer(pMatch.getPartner(winner).id, (totalWinner/2));
					}
				}
			}
			
			// Saved once after the played and won counters and the region points have all changed.
			user.profile.saveInRedisAndLocal();
		}
	}

	/**
	 * Adds pts to the region's r_N field and floors the result at 0. The region-to-field mapping
	 * must match getRegionPoints, or ranks would read a different field from the one written.
	 */
	private static void addLocalPointsToRegion(Match pMatch, int pts) {
		User user = pMatch.getUser();
		switch (pMatch.region) {
			case ANDALUCIA: 
				user.profile.r_7+= pts; 
				if (user.profile.r_7 < 0) user.profile.r_7 = 0;
				break;
			case ARAGON: 
				user.profile.r_2+= pts; 
				if (user.profile.r_2 < 0) user.profile.r_2 = 0;
				break;
			case BALEARES: 
				user.profile.r_9+= pts; 
				if (user.profile.r_9 < 0) user.profile.r_9 = 0;
				break;
			case CASTILLA_NUEVA: 
				user.profile.r_0+= pts; 
				if (user.profile.r_0 < 0) user.profile.r_0 = 0;
				break;
			case CASTILLA_VIEJA: 
				user.profile.r_3+= pts; 
				if (user.profile.r_3 < 0) user.profile.r_3 = 0;
				break;
			case CATALUNA: 
				user.profile.r_8+= pts; 
				if (user.profile.r_8 < 0) user.profile.r_8 = 0;
				break;
			case EXTREMADURA: 
				user.profile.r_6+= pts; 
				if (user.profile.r_6 < 0) user.profile.r_6 = 0;
				break;
			case GALICIA: 
				user.profile.r_5+= pts; 
				if (user.profile.r_5 < 0) user.profile.r_5 = 0;
				break;
			case LEON: 
				user.profile.r_4+= pts; 
				if (user.profile.r_4 < 0) user.profile.r_4 = 0;
				break;
			case VALENCIA: 
				user.profile.r_1+= pts; 
				if (user.profile.r_1 < 0) user.profile.r_1 = 0;
				break;
			default: break;
		}
	}
	
	/**
	 * Bluetooth and short matches leave every stat untouched. The total is computed as in the
	 * regional path, with no rank bonus, and only a win adds it to the local totals.
	 */
	private static void doMultiplayerRankings(Match pMatch) {
		if (Tools.isBluetooth(pMatch.mode)) {
			LogUtil.i("Match is bluetooth. Exit.");
		} else {
			User user = pMatch.getUser();
			boolean tooShort = pMatch.isShortMatch();
			
			if (tooShort) {
				LogUtil.i("Match was too short. Avoid rankings.");
			} else {
				boolean iWon = pMatch.isUserMatchWinner();
				
				user.profile.multiplayerTotalPlayed++;
				
				int extraPoints = pMatch.totalRounds * BASE_ROUND_POINTS;
				int totalWinner = BASE_WIN_POINTS;
				
				if (pMatch.isThreesome()) totalWinner = totalWinner * 2;
				
				totalWinner+= extraPoints;
				
				LogUtil.i("**Total winner points: "+totalWinner);
				POINTS_SUM = totalWinner;
				
				if (iWon) {
					user.profile.multiplayerTotalWon++;
					user.profile.multiplayerTotalPts+= totalWinner;

					// We have updated our score. Save it to rankings.
					JedisService.zincrby("ranking", totalWinner, user.profile.emailId, new Callback<String>() {
						@Override
						public void onCallback(String pCallbackValue) { LogUtil.i("Rank updated for user: "+pCallbackValue); }
					});
				}
				
				user.profile.saveLocally();
				user.profile.saveInRedis();
			}
		}
	}
	
	/**
	 * Returns the 1-based position of the first entry whose profile email equals pEmailId, so
	 * duplicates resolve to the earliest. If none matches, it returns users.size(). Every entry
	 * must have a non-null profile.
	 */
	public static int getUserRank(ArrayList<CPU> users, String pEmailId) {
		int i = 0;
		for (CPU user : users) {
			if (user.profile.emailId.equals(pEmailId)) { i++; return i; }
			i++;
		}
		
		// Not found: rank after everyone
		i = users.size();
		
		return i;
	}
	
	// Get the "me" position in regional rankings, given the regional enum
	public static int getUserRank(RegionEnum pRegion) {
		ArrayList<CPU> users = DatabaseService.getPlayersByRegionWithMe(pRegion);
		int i = 0;
		for (CPU user : users) {
			if (user == null) continue;
			if (user.isRealUser()) { i++; return i; }
			i++;
		}
		
		// Not found: rank after everyone
		i = users.size();
		
		return i;
	}
	
	// Gets the local profile's rank in a region
	public static int getRegionRank(RegionEnum pRegionEnum) {
		ArrayList<CPU> users = DatabaseService.getPlayersByRegion(pRegionEnum);
		CPU u = new CPU();
		u.profile = Profile.getProfile();
		u.tourPoints = getRegionPoints(u.profile, pRegionEnum);
		users.add(u);
		Comparator<User> cp = User.getComparator(User.SortParameter.POINTS);
		Collections.sort(users, cp);
		
		return getUserRank(users, u.profile.emailId);
	}
	
	// Get the rank spot for a given profile in a region
	public static int getRegionRank(RegionEnum pRegionEnum, Profile profile) {
		ArrayList<CPU> users = DatabaseService.getPlayersByRegion(pRegionEnum);
		CPU u = new CPU();
		u.profile = profile;
		u.tourPoints = getRegionPoints(u.profile, pRegionEnum);
		users.add(u);
		Comparator<User> cp = User.getComparator(User.SortParameter.POINTS);
		Collections.sort(users, cp);
		
		return getUserRank(users, profile.emailId);
	}
	
	// Get the profile's points for a region
	public static int getRegionPoints(Profile profile, RegionEnum pRegion) {
		int i = 0;
		if (profile != null) {
			switch (pRegion) {
				case ANDALUCIA: i = profile.r_7; break;
				case ARAGON: i = profile.r_2; break;
				case BALEARES: i = profile.r_9; break;
				case CASTILLA_NUEVA: i = profile.r_0; break;
				case CASTILLA_VIEJA: i = profile.r_3; break;
				case CATALUNA: i = profile.r_8; break;
				case EXTREMADURA: i = profile.r_6; break;
				case GALICIA: i = profile.r_5; break;
				case LEON: i = profile.r_4; break;
				case VALENCIA: i = profile.r_1; break;
				default: break;
			}
		}
		
		return i;
	}
}
