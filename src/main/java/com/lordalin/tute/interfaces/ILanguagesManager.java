/*
 * Contract for localized text: loading and switching the active language, and checking for or
 * fetching strings by id with optional format arguments.
 */
package com.lordalin.tute.interfaces;

public interface ILanguagesManager {

    String DEFAULT_LANGUAGE = "es";

	boolean isPortuguese();

	void init();
	
	String getLanguage();

    String getLanguageName();
    
    String getString(final String id);

    String getString(String id, final Object... args);

    void update();
    
    boolean loadLanguage(final String language);
    
    boolean exists(final String id);
}
