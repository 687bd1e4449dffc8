/*
 * Queues and looks up the game's libGDX assets (texture atlases, bitmap fonts, sounds and one
 * music track) through a single AssetManager held by a lazily created shared instance. The load
 * methods only enqueue paths built from a gfx/, fnt/, sfx/ or mfx/ prefix plus the folder from
 * Tools.getDefFolder(), and the are...Loaded checks ask the manager whether one marker file from
 * each group has finished. Region lookups scan every loaded atlas. A separate string-keyed map
 * holds objects that are built outside the manager, such as the region atlas created on the render
 * thread.
 */
package com.lordalin.tute.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.BitmapFontLoader;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.utils.Array;
import com.lordalin.tute.enums.RegionEnum;

import java.util.HashMap;
import java.util.Map;

public class AssetsHandler {

	/**
	 * Shared instance, created on the first getInstance() call and reset to null by clear().
	 */
	public static AssetsHandler instance;
	/**
	 * Owns every queued and loaded asset; disposing or clearing it releases them all.
	 */
	public AssetManager assetManager;

	public Map<String, BitmapFont> fontsCache;
	/**
	 * Holds objects built outside the AssetManager; loadGenericAssets replaces it with an empty
	 * map, and putImage creates it on demand.
	 */
	public Map<String, Object> imagesCache;

	/**
	 * Font loading options; they stay null until loadGenericAssets sets them.
	 */
	private BitmapFontLoader.BitmapFontParameter mFontParam;

	/**
	 * Not synchronized, so the first call should come from one thread.
	 */
	public static AssetsHandler getInstance() {
		if (instance == null) instance = new AssetsHandler();
		return instance;
	}

	public AssetsHandler() {
      assetManager = new AssetManager();
	}

	/**
	 * AssetManager.load only enqueues; nothing is usable until the manager's update() or
	 * finishLoading() has processed the queue.
	 */
	public void loadGenericAssets() {
		// Replaces any map made earlier by putImage, so loadRegImages must run after this call or
		// its entry is lost.
		imagesCache = new HashMap<>();

		assetManager.load("gfx/"+ Tools.getDefFolder() +"commons.atlas", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"cards_swords.atlas", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"cards_clubs.atlas", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"cards_golds.atlas", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"cards_cups.atlas", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"gameplay.atlas", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"untrim.atlas", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"levels.atlas", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"generic_modal.atlas", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"backgrounds-1.atlas", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"backgrounds-2.atlas", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"card_flip.atlas", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"loading.atlas", TextureAtlas.class);

		assetManager.load("gfx/"+ Tools.getDefFolder() +"chat.atlas", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"ingame_modal.atlas", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"menu.atlas", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"profile.atlas", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"lobby.atlas", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"ct_modal.atlas", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"modal_user.atlas", TextureAtlas.class);

		assetManager.load("gfx/"+ Tools.getDefFolder() +"regions_bkg-1.atlas", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"regions_bkg-2.atlas", TextureAtlas.class);

		assetManager.load("gfx/"+ Tools.getDefFolder() +"regions.atlas", TextureAtlas.class);

		assetManager.load("gfx/"+ Tools.getDefFolder() +"lines_bkg-1.atlas", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"lines_bkg-2.atlas", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"flags.atlas", TextureAtlas.class);

		// Queues one avatar atlas per enum constant, using its toString() in lower case; a
		// constant named ABC gives "gfx/" + folder + "avatars_abc.atlas".
		for (RegionEnum reg: RegionEnum.values()) {
			assetManager.load("gfx/" + Tools.getDefFolder() + "avatars_" + reg.toString().toLowerCase() + ".atlas", TextureAtlas.class);
		}

		// Linear min and mag filters make glyphs scale smoothly when a font is drawn at a size
		// other than its native one.
		mFontParam = new BitmapFontLoader.BitmapFontParameter();
        mFontParam.minFilter = Texture.TextureFilter.Linear;
        mFontParam.magFilter = Texture.TextureFilter.Linear;

		// Must follow the parameter setup above, because loadFonts passes mFontParam to each font
		// load.
		loadFonts();

		// Short effects load as Sound, which keeps them in memory for instant playback, while the
		// theme below streams as Music.
		assetManager.load("sfx/menu_click.mp3", Sound.class);
		assetManager.load("sfx/generic_click.mp3", Sound.class);

		assetManager.load("sfx/message_sent.mp3", Sound.class);
		assetManager.load("sfx/message_received.mp3", Sound.class);

		assetManager.load("sfx/beep.mp3", Sound.class);

		assetManager.load("sfx/card_regular.mp3", Sound.class);
		assetManager.load("sfx/card_special.mp3", Sound.class);

		assetManager.load("sfx/dialog.mp3", Sound.class);

		assetManager.load("sfx/disconnected.mp3", Sound.class);

		assetManager.load("sfx/end_of_time.mp3", Sound.class);

		assetManager.load("sfx/request_match.mp3", Sound.class);

		assetManager.load("sfx/card_cups.mp3", Sound.class);
		assetManager.load("sfx/card_golds.mp3", Sound.class);
		assetManager.load("sfx/card_clubs.mp3", Sound.class);
		assetManager.load("sfx/card_swords.mp3", Sound.class);

		assetManager.load("sfx/winner.mp3", Sound.class);
		assetManager.load("sfx/loser.mp3", Sound.class);
		assetManager.load("sfx/new_level.mp3", Sound.class);
		assetManager.load("sfx/score.mp3", Sound.class);

		// Voices
		assetManager.load("sfx/female_20_basto.mp3", Sound.class);
		assetManager.load("sfx/female_20_oro.mp3", Sound.class);
		assetManager.load("sfx/female_20_espada.mp3", Sound.class);
		assetManager.load("sfx/female_20_copa.mp3", Sound.class);
		assetManager.load("sfx/female_arrastro.mp3", Sound.class);
		assetManager.load("sfx/female_tute.mp3", Sound.class);
		assetManager.load("sfx/female_las_40.mp3", Sound.class);

		assetManager.load("sfx/male_20_basto.mp3", Sound.class);
		assetManager.load("sfx/male_20_oro.mp3", Sound.class);
		assetManager.load("sfx/male_20_espada.mp3", Sound.class);
		assetManager.load("sfx/male_20_copa.mp3", Sound.class);
		assetManager.load("sfx/male_arrastro.mp3", Sound.class);
		assetManager.load("sfx/male_tute.mp3", Sound.class);
		assetManager.load("sfx/male_las_40.mp3", Sound.class);

		assetManager.load("sfx/male_pinta.mp3", Sound.class);
		assetManager.load("sfx/female_pinta.mp3", Sound.class);

		// The only streamed asset queued here.
		assetManager.load("mfx/menu_theme.mp3", Music.class);
	}

	public void loadRegImages() {

		// The runnable runs on the rendering thread before a later frame, so the entry does not
		// exist when this method returns and areRegLoaded stays false until it has run.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				// Built from a PNG and an atlas file read directly from internal storage, outside
				// the AssetManager, so it is kept in imagesCache instead.
				putImage("region_atlas", new PixmapTextureAtlas(Gdx.files.internal("gfx/"+ Tools.getDefFolder() +"regions.png"), Gdx.files.internal("gfx/"+ Tools.getDefFolder() +"regions.atlas")));
			}
		});

	}

	/**
	 * If called before loadGenericAssets, mFontParam is still null and the loader's default
	 * parameters apply instead of the linear filters.
	 */
	public void loadFonts() {
		assetManager.load("fnt/"+ Tools.getDefFolder() +"yanone.fnt", BitmapFont.class, mFontParam);
		assetManager.load("fnt/"+ Tools.getDefFolder() +"yanone_reg.fnt", BitmapFont.class, mFontParam);
		assetManager.load("fnt/"+ Tools.getDefFolder() +"yanone_b_100.fnt", BitmapFont.class, mFontParam);
		assetManager.load("fnt/"+ Tools.getDefFolder() +"yanone_b_100_stk.fnt", BitmapFont.class, mFontParam);
		assetManager.load("fnt/"+ Tools.getDefFolder() +"burbank.fnt", BitmapFont.class, mFontParam);
	}

	/**
	 * Builds the same path loadFonts used, so "burbank" gives "fnt/" + folder + "burbank.fnt";
	 * AssetManager.get throws if that font is not loaded yet.
	 */
	public BitmapFont findBitmapFont(String name) {
		return assetManager.get("fnt/"+ Tools.getDefFolder() + name +".fnt");
	}

	/**
	 * Only one of the four card suits is checked, so this answers for the whole group queued by
	 * loadCardAssets.
	 */
	public boolean areCardsLoaded() {
		return assetManager.isLoaded("gfx/"+ Tools.getDefFolder() +"cards_swords.txt");
	}

	/**
	 * Checks only the first of the three atlases queued by loadNationalTourAssets.
	 */
	public boolean areNationalTourAssetsLoaded() {
		return assetManager.isLoaded("gfx/"+ Tools.getDefFolder() +"regions.txt");
	}

	public void loadNationalTourAssets() {
		assetManager.load("gfx/"+ Tools.getDefFolder() +"regions.txt", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"regions_bkg.txt", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"region_background_full.txt", TextureAtlas.class);
	}

	public boolean areEndOfGameAssetsLoaded() {
		return assetManager.isLoaded("gfx/"+ Tools.getDefFolder() +"malvinas_end.txt");
	}

	public void loadEndOfGameTourAssets() {
		assetManager.load("gfx/"+ Tools.getDefFolder() +"malvinas_end.txt", TextureAtlas.class);
	}

	public void loadCardAssets() {
		assetManager.load("gfx/"+ Tools.getDefFolder() +"cards_swords.txt", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"cards_clubs.txt", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"cards_golds.txt", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"cards_cups.txt", TextureAtlas.class);
	}

	/**
	 * The gameplay atlas is the marker for everything queued by loadGameplayGenericAssets.
	 */
	public boolean areGameplayAssetsLoaded() {
		return assetManager.isLoaded("gfx/"+ Tools.getDefFolder() +"gameplay.txt");
	}

	public void loadGameplayGenericAssets() {
		assetManager.load("gfx/"+ Tools.getDefFolder() +"gameplay.txt", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"menu_bars.txt", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"hand.txt", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"points.txt", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"points_screen.txt", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"chat.txt", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"drinks.txt", TextureAtlas.class);
		assetManager.load("gfx/"+ Tools.getDefFolder() +"gameplay_backgrounds.txt", TextureAtlas.class);

		// Several of these sounds are also queued by loadGenericAssets; the manager tracks them by
		// file name and type.
		assetManager.load("sfx/card_joker.mp3", Sound.class);
		assetManager.load("sfx/card_regular.mp3", Sound.class);
		assetManager.load("sfx/card_special.mp3", Sound.class);
		assetManager.load("sfx/seven_swords.mp3", Sound.class);
		assetManager.load("sfx/one_swords.mp3", Sound.class);
		assetManager.load("sfx/seven_golds.mp3", Sound.class);
		assetManager.load("sfx/one_clubs.mp3", Sound.class);

		assetManager.load("sfx/message_sent.mp3", Sound.class);
		assetManager.load("sfx/disconnected.mp3", Sound.class);
		assetManager.load("sfx/message_received.mp3", Sound.class);
		assetManager.load("sfx/beep.mp3", Sound.class);

		assetManager.load("sfx/match_lose.mp3", Sound.class);
		assetManager.load("sfx/match_win.mp3", Sound.class);
		assetManager.load("sfx/new_level.mp3", Sound.class);
		assetManager.load("sfx/score.mp3", Sound.class);
	}

	/**
	 * Returns null both for an absent key and for a key stored with a null value; requires
	 * imagesCache to exist already.
	 */
	public Object getImage(String key) {
		if (imagesCache.containsKey(key)) return imagesCache.get(key);
		return null;
	}

	/**
	 * Creates the map lazily, so a put before loadGenericAssets works but is lost when that method
	 * replaces the map.
	 */
	public void putImage(String key, Object object) {
		if (imagesCache == null) imagesCache = new HashMap<>();
		imagesCache.put(key, object);
	}

	/**
	 * Depends on the runnable posted by loadRegImages having run; the key must match the one used
	 * there.
	 */
	public boolean areRegLoaded() {
		return imagesCache.get("region_atlas") != null;
	}

	// Searches every loaded texture atlas for the region
	public TextureAtlas.AtlasRegion findRegion(String pKeyRegion) {
		// Returns the first atlas that has the name; if several loaded atlases share a region
		// name, which one wins depends on the order of the manager's asset names.
		Array<String> assetNames = assetManager.getAssetNames();

		for (String assetName : assetNames) {
			// Skips fonts, sounds and music, which share the same name list.
			if (assetManager.getAssetType(assetName) == TextureAtlas.class) {
				TextureAtlas textureAtlas = assetManager.get(assetName, TextureAtlas.class);
				AtlasRegion region = textureAtlas.findRegion(pKeyRegion);
				if (region != null) return region;
			}
		}
		return null;
	}

	/**
	 * Same scan as findRegion, but returns all indexed regions of one name, such as animation
	 * frames, from the first atlas that has any.
	 */
	public Array<AtlasRegion> findRegions(String pKeyRegion) {
		Array<String> assetNames = assetManager.getAssetNames();

		for (String assetName : assetNames) {
			if (assetManager.getAssetType(assetName) == TextureAtlas.class) {
				TextureAtlas textureAtlas = assetManager.get(assetName, TextureAtlas.class);
				Array<AtlasRegion> regions = textureAtlas.findRegions(pKeyRegion);
				if (regions.size > 0) return regions;
			}
		}
		// Returns null rather than an empty array when no atlas has the name, so callers must
		// check for null.
		return null;
	}

	/**
	 * Unloads every asset; the manager cannot queue or load anything after this call.
	 */
	public void dispose() {
		assetManager.dispose();
	}

	/**
	 * Unloads all assets and drops the queue, then nulls both references so the next getInstance()
	 * builds a fresh handler with a new AssetManager; code still holding the old handler sees a
	 * null assetManager.
	 */
	public void clear() {
		AssetsHandler.getInstance().assetManager.clear();
		assetManager = null;
		instance = null;
	}
}
