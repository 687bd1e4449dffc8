/*
 * Loads localized UI strings from an XML asset through libGDX and serves them by key. init creates
 * the string map and loads DEFAULT_LANGUAGE from lang/languages_<lang>.xml. update later switches
 * to the language stored in the current Profile. loadLanguage scans the file's language elements
 * for one whose name matches and copies its string key/value attributes into mLanguage. Lookups
 * return the key itself when no entry is loaded, and init must run before loadLanguage or update
 * because they need the map it creates.
 */
package com.lordalin.tute.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.lordalin.tute.interfaces.ILanguagesManager;
import com.lordalin.tute.model.Profile;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AndroidLanguagesManager implements ILanguagesManager {

	private static AndroidLanguagesManager mInstance = null;
	/**
	 * init and update rebuild this into the full asset path; loadLanguage reads whatever it holds
	 * at call time.
	 */
	private String LANGUAGES_FILE = "lang" + "/" + "languages";
	/**
	 * Stays null until init; getString and exists treat null as no strings loaded.
	 */
	private HashMap<String, String> mLanguage = null;
	private String mLanguageName = null;
	
	public AndroidLanguagesManager() {
		
	}
	
	@Override
	public void init() {
		mLanguage = new HashMap<String, String>();
		String region = Locale.getDefault().getLanguage(); // TODO implementar idioma
		Profile prof = Profile.getProfile();
		if (prof != null) {
			String profileLang = prof.lang;
		}
		// The profile language is not applied yet; Spanish is always loaded at startup
		String language = DEFAULT_LANGUAGE;
		// On the first call both branches produce lang/languages_<DEFAULT_LANGUAGE>.xml, because
		// LANGUAGES_FILE still holds lang/languages.
		if ("es".equals(language)) {
			LANGUAGES_FILE = "lang" + "/" + "languages" + "_" + language + ".xml";
			mLanguageName = language;
		} else {
			LANGUAGES_FILE = LANGUAGES_FILE + "_" + DEFAULT_LANGUAGE + ".xml";
			mLanguageName = DEFAULT_LANGUAGE;
		}
		if (loadLanguage(mLanguageName)) {	
				
		} else {
			// Retries once; if that also fails, the map stays empty and getString returns keys.
			loadLanguage(mLanguageName); // if cannot load for some reason (xml issues) try again
		}
	}

	@Override
	public String getLanguageName() {
		return mLanguageName;
	}

	@Override
	public boolean isPortuguese() {
		return "pt".equals(mLanguageName);
	}
	
	public static AndroidLanguagesManager getInstance() {
		if (mInstance == null)
			mInstance = new AndroidLanguagesManager();
		return mInstance;
	}

	@Override
	public String getLanguage() {
		return mLanguageName;
	}
	
	@Override
	public String getString(String key) {
		String value = null;
		if (mLanguage != null) {
			value = mLanguage.get(key);
			// A missing key comes back as itself, so getString("menu.play") returns "menu.play"
			// when it isn't loaded.
			if (value == null) {
				value = key;
			}
		} else {
			value = key;
		}
		return value;
	}

	@Override
	public boolean exists(String key) {
		boolean exists = false;
		if (mLanguage != null) {
			String value = mLanguage.get(key);
			if (value != null) {
				exists = true;
			}
		}
		return exists;
	}
	
	@Override
	public String getString(String key, Object ... args) {
		String value = null;
		// The resolved string is the format pattern, so a missing key formats the key text; a
		// specifier without a matching arg makes String.format throw.
		value = String.format(getString(key), args);
		return value;
	}

	@Override
	public boolean loadLanguage(String lang) {
		boolean loaded = true;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			FileHandle fileHandle = Gdx.files.internal(LANGUAGES_FILE);			
			Document doc;
			// try-with-resources closes the asset stream whether parsing finishes or throws.
			try (InputStream in = fileHandle.read()) {
				doc = db.parse(in);
			}
			
			Element root = doc.getDocumentElement();
			NodeList languages = root.getElementsByTagName("language");
			int numLanguages = languages.getLength();
			for (int i = 0; i < numLanguages; i++) {
			    Node language = languages.item(i);
			    // A language element without a name attribute makes getNamedItem return null, and
			    // the catch below then returns false.
			    String name = language.getAttributes().getNamedItem("name").getTextContent();
			    if (name.equals(lang)) {
			    	// The map is cleared only after a match, so a file without the requested
			    	// language leaves the strings already loaded in place.
			    	mLanguage.clear();
			        Element languageElement = (Element)language;
			        NodeList strings = languageElement.getElementsByTagName("string");
			        int numStrings = strings.getLength();
			        for (int j = 0; j < numStrings; j++) {
			            Node string = strings.item(j);
			            NamedNodeMap attributes = string.getAttributes();
			            String key = attributes.getNamedItem("key").getTextContent();
			            // A literal <br /> becomes a newline, and a later string with the same key
			            // overwrites an earlier one.
			            String value = attributes.getNamedItem("value").getTextContent().replace("<br />", "\n");
			            mLanguage.put(key, value);
			        }
			        // Only the first language element with a matching name is loaded.
			        return true;
			    }
			}
			// Requested language not found in the file
			return false;
		} catch (Exception e) {
			System.out.println(e);
			LogUtil.e(e);
			loaded = false;
			LogUtil.i("Error loading languages file " + LANGUAGES_FILE);
		} 
		return loaded;
	}

	@Override
	public void update() {
		// Load new file
		String newLang = Profile.getProfile().lang;
		// Builds the path from the profile's lang; for example, "pt" gives lang/languages_pt.xml.
		LANGUAGES_FILE = "lang" + "/" + "languages_" + newLang + ".xml";
		mLanguageName = newLang;
		// The map is cleared before loading, so if the new file fails, lookups return keys rather
		// than the old language's strings.
		mLanguage.clear();
		loadLanguage(mLanguageName); 
	}
	
}
