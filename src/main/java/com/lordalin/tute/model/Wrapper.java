/*
 * Bundles a profile and a table game with an int posClicked set after construction.
 */
package com.lordalin.tute.model;

public class Wrapper {
    
    public Profile profile;
    
    public TableGame tableGame;
    
    public int posClicked;
    
    public Wrapper(Profile profile, TableGame tableGame) {
        this.profile = profile;
        this.tableGame = tableGame;
    }
    
}
