/*
 * Holds one table's id, seat count, mode flags, rounds, and the emails of joined and rejected
 * players with their profiles. Entries in playersEmails may be null, so counting skips them while
 * index lookups keep their positions.
 */
package com.lordalin.tute.model;

import com.badlogic.gdx.utils.Array;

public class TableGame {
    
    public long id;
    
    public int totalPlayers;
    
    public boolean tute;
    
    public boolean cabron;
    
    public int rounds;
    
    public Array<String> playersEmails;
    
    public Array<String> rejectedPlayersEmails;
    
    public Array<Profile> players;
    
    public TableGame() {
        playersEmails = new Array<String>();
        rejectedPlayersEmails = new Array<String>();
        players = new Array<Profile>();
    }
    
    public TableGame(boolean tute, Array<Profile> players, int rounds, int total, Array<String> emails) {
        this.tute = tute;
        this.players = players;
        this.rounds = rounds;
        this.totalPlayers = total;
        this.playersEmails = emails;
    }
    
    @Override
    public String toString() {
        return "Table #" + id + " - " + playersEmails;
    }

    /**
     * Builds a key from the id, e.g. id 42 gives "table_game_42".
     */
    public String getKey() {
        return "table_game_" + id;
    }

    public int getPlayersSize() {
        int ct = 0;
        for (String email : playersEmails) {
            if(email != null) {
                ct++;   
            }
        }
        return ct;
    }

    /**
     * Returns the position of emailId, with null entries counted in the index, or -1 when it is
     * absent; emailId must be non-null because equals is called on it.
     */
    public int getIndexEmail(String emailId) {
        int i = 0;
        for (String email : this.playersEmails) {
            if(email != null && emailId.equals(email)) {
                return i;
            }
            i++;
        }
        return -1;
    }
    
}
