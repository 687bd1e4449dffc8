/*
 * Static helpers shared by the card game's screens: density selection that scales pixel values and
 * the viewport, scene2d builders for headers, backgrounds, back buttons and button styles, name
 * and text helpers, and wrappers around the "PREFS_TUTE" preferences store. setGameDefinition must
 * run before getViewport, getScreenPixels and the layout helpers, because they all read the static
 * usedDensity and baseline sizes it writes. Network helpers send requests through JedisService
 * with callbacks, and the image loaders hand their results back through Gdx.app.postRunnable so
 * actor changes happen on the render thread. Other helpers check signed requests, format
 * durations, and add or remove the local profile's email in the server-side player lists.
 */
package com.lordalin.tute.utils;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.lordalin.tute.enums.ConnectionMode;
import com.lordalin.tute.enums.Emoticon;
import com.lordalin.tute.enums.GameStatus;
import com.lordalin.tute.enums.Gender;
import com.lordalin.tute.enums.LoginMode;
import com.lordalin.tute.enums.MessageType;
import com.lordalin.tute.enums.Mode;
import com.lordalin.tute.enums.Provider;
import com.lordalin.tute.enums.RegionEnum;
import com.lordalin.tute.interfaces.ILanguagesManager;
import com.lordalin.tute.interfaces.IPlatformUtils;
import com.lordalin.tute.model.CPU;
import com.lordalin.tute.model.Content;
import com.lordalin.tute.model.Data;
import com.lordalin.tute.model.GameConfig;
import com.lordalin.tute.model.GameState;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.User;
import com.lordalin.tute.model.WebData;
import com.lordalin.tute.screens.BaseScreen;
import com.lordalin.tute.screens.GameplayScreen;
import com.lordalin.tute.screens.modals.GenericModal;
import com.lordalin.tute.screens.modals.NotificationsBar;
import com.lordalin.tute.services.DatabaseService;
import com.lordalin.tute.services.JedisService;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Tools {

	/**
	 * Height threshold in pixels that separates high density from medium on non-desktop devices;
	 * setGameDefinition also multiplies it by the chosen density to get BASELINE_WIDTH.
	 */
	public static final int BASE_HEIGHT = 900;
	/**
	 * Lower height threshold tested first in setGameDefinition; its branch assigns MEDDEF_DENSITY,
	 * the same density as the branch that follows it.
	 */
	public static final int BASE_LOW_HEIGHT = 450;
	/**
	 * Longest single-word name getShortLastName keeps; getShortName allows one character more.
	 */
	public static final int MAX_NAME_CHARACTERS = 14;
    private static final int SECONDS_IN_A_MINUTE = 60;
    private static final int MINUTES_IN_AN_HOUR = 60;
    /**
     * Round trip in milliseconds of the last JedisService ping, written by updateLatency and read
     * by hasConnection. It starts at 0, so hasConnection reports true until a ping is slow or
     * fails, and a failed ping sets it to Integer.MAX_VALUE.
     */
    public static long latency;
    /**
     * World size at density 1, overwritten by setGameDefinition: 1800 by 1200 at HIDEF and 900 by
     * 600 at MEDDEF. getViewport uses these values as the minimum world size.
     */
    public static float BASELINE_WIDTH = 900;
    public static float BASELINE_HEIGHT = 600;
    /**
     * The density in use.
     */
    public static float usedDensity = 2f;
    /**
     * The low definition density.
     */
    public static float LOWDEF_DENSITY = .5f;
    /**
     * The medium definition density.
     */
    public static float MEDDEF_DENSITY = 1f;
    /**
     * The high definition density.
     */
    public static float HIDEF_DENSITY = 2f;

	/**
	 * Picks usedDensity from the backbuffer height and the platform, then derives the baseline
	 * world size from it. It must run before getViewport and before any getScreenPixels layout,
	 * because both read the values set here.
	 */
	public static void setGameDefinition() {
        if (Gdx.graphics.getHeight() < BASE_LOW_HEIGHT && !isDesktop()) {
            LogUtil.i("Using LOWDEF Density");
            Tools.usedDensity = MEDDEF_DENSITY;
        } else if ((Gdx.graphics.getHeight() < BASE_HEIGHT && !Tools.isDesktop()) || (Tools.isHtml5())) {
            Tools.usedDensity = MEDDEF_DENSITY;
            LogUtil.i("Using MEDIUM Density");
        } else {
            LogUtil.i("Using HIDEF Density");
            Tools.usedDensity = HIDEF_DENSITY;
        }

        // On iOS the height rules above are replaced: iPads and tall phones get HIDEF and every
        // other iOS device gets MEDDEF.
        if (Tools.isIOS()) {
            LogUtil.i("isIphone6: " + isIphone6());

            if (Tools.isIPad() || Tools.isIphone6()) {
                Tools.usedDensity = Tools.HIDEF_DENSITY;
            } else {
                Tools.usedDensity = Tools.MEDDEF_DENSITY;
            }

        }
        // Example: with HIDEF, 900 * 2 gives a world 1800 wide and 600 * 2 gives 1200 high; with
        // MEDDEF the world is 900 by 600.
        Tools.BASELINE_WIDTH = Tools.BASE_HEIGHT * Tools.usedDensity;
        Tools.BASELINE_HEIGHT = 600f * Tools.usedDensity;
    }
	
	/**
	 * Lowercase fragments that isValidLanguage looks for with contains. Because matching is by
	 * substring, each entry also rejects any longer text that holds it. Repeated entries only add
	 * a redundant check.
	 */
	public static final String[] INSULTS = {"culieao",	"culieado",	"culiar","erecto","puta","concha","pija","cojer",
		"coger","trola","trolo","puto","puta","putito","putita","trolita","coger","cojo","pijazo","pijaso","pijita",
		"verga","garcha","vagina","pelotudo","vergazo","forro","conchudo","conchita","idiota","mierda","pene",
		"culear","anal","pij","pendejo","pene","sorete","pajero","paja","lesbiana","homosexual","sexo",
		"gay","chota","lesbi","lesb","sexx","sex","sexxo","caliente","petera","cogedor","cogemos","petero",
		"pij@","pij-@","bisex","bisexual","conch@","pijudo","larga","gruesa","pndja","lesviana","japi","cola",
		"chupas","chupa","lesv","sex","pendja","hot","queres","chupo","chupa","chupar","whatsapp","verg@","verg",
		"peteame","cojemos","chat","verg","tedoy","te.doy","te..doy","culo", "s.e.x", "grande",
		"tengo","paji", "xxx", "tort", "amante", "leche", "veinte", "veintiuno",
		"pendej", "dura", "venosa", "veintidos", "veintitres", "veinticuatro", "veinticinco",
		"veintiseis", "veintisiete", "veintiocho", "veintinueve", "cinco", "cuatro", "seis",
        "diecisiete", "dieciocho", "diecinueve", "tocar", "tocandome", "tocando", "tocamos", "tocás",
        "tocas", "veinti", "venti", "casado", "mujer", "busca", "pajea", "pete", "ponerla", "semen",
        "pito", "pdjas", "pndjas", "pndejas", "pedejas", "tngo"};

    /**
     * Checks if is iphone6.
     *
     * @return true, if is iphone6
     */
    public static boolean isIphone6() {
        // Height over width of the backbuffer. For example 1334 by 750 gives about 1.779, which
        // passes the 1.775 test; a 4:3 screen gives 1.33 and fails. In landscape the ratio is
        // below 1, so the check fails.
        float val = (float) Gdx.graphics.getHeight() / (float) Gdx.graphics.getWidth();
        LogUtil.i("h: " + (float) Gdx.graphics.getHeight());
        LogUtil.i("w: " + (float) Gdx.graphics.getWidth());
        LogUtil.i("VAL: " + val);
        return val > 1.775f;
    }

    /**
     * Ignores utils and returns true, so every isLandscape call in this class takes its landscape
     * branch, including those in addDarkHeader, addBaseBackground and getAdsHeight.
     */
    public static boolean isLandscape(IPlatformUtils utils) {
		return true;
	}

    /**
     * Is the device's width at most 480px?
     * 
     * @return true, if is medium size
     */
    public static boolean isMediumSize() {
        return Gdx.graphics.getWidth() <= 480;
	}

    /**
     * iPad check.
     *
     * @return true, if is i pad
     */
    public static boolean isIPad() {
        // Needs a width of at least 1024 and a long-to-short side ratio under 1.5. For example
        // 1024 by 768 gives 1.33, so it counts as an iPad, while a 16:9 screen at that width does
        // not.
        return isIOS() && Gdx.graphics.getWidth() >= 1024 && !keepAspectRatio();
	}

    /**
     * Checks if the screen width is bigger than 900px.
     *
     * @return true, if is bigger base
     */
    public static boolean isBiggerBase() {
        return (Gdx.graphics.getWidth() > 900);
	}
	
	/**
     * Scales a high density pixel value to the density in use.
	 * 
	 * @param i is the pixel value at high density.
	 * @return the final pixel.
	 */
	public static float getScreenPixels(float i) {
		
		// Pixel values are written for HIDEF. MEDDEF halves them, LOWDEF quarters them, and any
		// other density returns them unchanged, so getScreenPixels(100) gives 100, 50 or 25.
		if (usedDensity == MEDDEF_DENSITY)
			i = i / 2;
		else if (usedDensity == LOWDEF_DENSITY)
			i = i / 4;

		return i;
	}

    /**
     * Check if the device has a high density display
     *
     * @return true, if is a high density display
     */
    public static boolean isHighDensity() {
        return usedDensity == HIDEF_DENSITY;
	}

    /**
     * Check if the device has a medium density display
     *
     * @return true, if is a medium density display
     */
    public static boolean isMedDensity() {
        return usedDensity == MEDDEF_DENSITY;
	}

    /**
     * Check if the device has a low density display
     *
     * @return true, if is a low density display
     */
    public static boolean isLowDensity() {
        return usedDensity == LOWDEF_DENSITY;
	}

    /**
     * Get the definition folder
     *
     * @return the def folder
     */
    public static String getDefFolder() {
        // Maps the density to an asset subfolder with a trailing slash; any density other than
        // HIDEF or MEDDEF falls through to "lowdef/".
        return usedDensity == HIDEF_DENSITY ? "hidef/" : (usedDensity == MEDDEF_DENSITY ? "meddef/" : "lowdef/");
	}

	/**
	 * Returns the first space-separated word of the name. When that word is exactly two characters
	 * long it returns the second word instead, through getLastName: "ab cde fg" gives "cde".
	 */
	public static String getFirstName(String name) {
		try{
			String[] split = name.split(" ");
			if(split[0].length() == 2){
				name = getLastName(name);
			}else{
				name = split[0];
			}
		}catch(Exception e){}
		return name;
	}

	public static boolean isLandscape() {
		return isLandscape(ScreenManager.getPlatformUtils());
	}

	public static boolean isTablet() {
		return ScreenManager.getPlatformUtils().isTablet();
	}

	public static boolean isTablet(IPlatformUtils utils) {
		return utils.isTablet();
	}

	/**
	 * Returns the second word, not the last: "aa bb cc" gives "bb". A single word, or a null that
	 * throws and is swallowed, is returned as given.
	 */
	public static String getLastName(String name) {
		try{
			String[] split = name.split(" ");
			if(split.length > 1)
				name = split[1];
		}catch(Exception e){}
		return name;
		
	}

	public static boolean isAndroid() {
		return Application.ApplicationType.Android.equals(Gdx.app.getType());
	}

	public static String getAppType() {
		return Gdx.app.getType().toString();
	}

	public static boolean isIOS() {
		return Application.ApplicationType.iOS.equals(Gdx.app.getType());
	}

    public static boolean isHtml5() {
        return Application.ApplicationType.WebGL.equals(Gdx.app.getType());
    }

	/**
	 * Shortens a name to its first word plus the uppercase initial of the last word and a period:
	 * "aaa bbb ccc" gives "aaa C.". A single word longer than 14 characters is cut to 14. A null
	 * name throws, because nothing is caught here.
	 */
	public static String getShortLastName(String name) {

		String[] split = name.split(" ");
		String n = split[0];

		if(split.length > 1){
			n = split[0] + " " + split[split.length -1].substring(0, 1).toUpperCase() + ".";
		}else{
			if(split[0].length() > MAX_NAME_CHARACTERS)
				n = split[0].substring(0, MAX_NAME_CHARACTERS);
		}

		return n;
	}

	public static String getEmailPrefix(String email) {
		return email.split("@")[0];
	}

	/**
	 * Truncates to at most 12 characters; shorter names are returned unchanged.
	 */
	public static String cutName(String name) {
		if(name.length() > 12){
			name = name.substring(0, 12);
		}
		return name;
	}

	/**
	 * Treats null, the empty string and the literal words "null" and "error" as empty. Unlike
	 * isValidString it does not trim, and it accepts "[]".
	 */
	public static boolean isEmptyString(String value) {
		return value == null || "null".equals(value) || "".equals(value) || "error".equals(value);
	}

	/**
	 * Swaps every position with a random index drawn from the whole list, using MathUtils.random.
	 * Lists of size 0 or 1 are left as they are.
	 */
	public static void shuffle(List<?> list) {
		for (int index = 0; index < list.size(); index++) {
			Collections.swap(list, index, MathUtils.random.nextInt(list.size()));
		}
	}

	public static boolean isDesktop() {
		return Application.ApplicationType.Desktop.equals(Gdx.app.getType());
	}

	/**
	 * Builds a touch-disabled group from the "header" image with the title label on top of it,
	 * adds it to the stage and returns it. The group is centered horizontally, and its top sits
	 * 100 scaled pixels below the top of the stage.
	 */
	public static Group addHeader(Stage mStage, String header) {

		BitmapFont bmpFontHeader = AssetsHandler.getInstance().findBitmapFont("yanone_b_100");
		Image image = new Image(AssetsHandler.getInstance().findRegion("header"));
		image.setName("header_image");
		
		Label.LabelStyle labelStyleHeader = new Label.LabelStyle(bmpFontHeader, new Color(245f / 255f, 208f / 255, 0, 1));
		
		Label labelHeader = new Label(header, labelStyleHeader);
		labelHeader.setTouchable(Touchable.disabled);
		labelHeader.setFontScale(0.8f);
		labelHeader.setWrap(true);
		labelHeader.setAlignment(Align.center);
		// Giving the label the image's full bounds, with wrap and center alignment, centers the
		// text over the image and wraps long titles within its width.
		labelHeader.setBounds(0, 0, image.getWidth(), image.getHeight());
		
		Group g = new Group();
		g.setName("greoup_header");
		g.setWidth(image.getWidth());
		g.setHeight(image.getHeight());
		
		g.addActor(image);
		g.addActor(labelHeader);
		
		g.setTouchable(Touchable.disabled);
		
		g.setPosition(mStage.getWidth() / 2f - g.getWidth() / 2f, mStage.getHeight() - g.getHeight() - Tools.getScreenPixels(100));
		
		mStage.addActor(g);
		
		return g;
	}

    /**
     * Same layout as addHeader, but with the "rank_header" image, a smaller font scale and
     * left-aligned text offset by 70 and 8 scaled pixels inside the image.
     */
    public static Group addHeaderRanking(Stage mStage, String header) {

        BitmapFont bmpFontHeader = AssetsHandler.getInstance().findBitmapFont("yanone_b_100");
        Image image = new Image(AssetsHandler.getInstance().findRegion("rank_header"));
        image.setName("header_image");

        Label.LabelStyle labelStyleHeader = new Label.LabelStyle(bmpFontHeader, new Color(245f / 255f, 208f / 255, 0, 1));

        Label labelHeader = new Label(header, labelStyleHeader);
        labelHeader.setTouchable(Touchable.disabled);
        labelHeader.setFontScale(0.65f);
        labelHeader.setWrap(true);
        labelHeader.setAlignment(Align.left);
        labelHeader.setBounds(Tools.getScreenPixels(70), Tools.getScreenPixels(8), image.getWidth(), image.getHeight());

        Group g = new Group();
        g.setName("greoup_header");
        g.setWidth(image.getWidth());
        g.setHeight(image.getHeight());

        g.addActor(image);
        g.addActor(labelHeader);

        g.setTouchable(Touchable.disabled);

        g.setPosition(mStage.getWidth() / 2f - g.getWidth() / 2f, mStage.getHeight() - g.getHeight() - Tools.getScreenPixels(100));

        mStage.addActor(g);

        return g;
    }
	
	/**
	 * Adds loose actors directly to the stage: a white title near the top, mirrored ornaments on
	 * each side of it, a top bar and a decorative strip below the bar. All of them are
	 * touch-disabled so input reaches the actors underneath.
	 */
	public static void addDarkHeader(Stage mStage, String header) {
	
		BitmapFont bmpFontHeader = AssetsHandler.getInstance().findBitmapFont("menu_font_large");
	
		Label.LabelStyle labelStyleHeader = new Label.LabelStyle(bmpFontHeader, Color.WHITE);
	
		Label labelHeader = new Label(header, labelStyleHeader);
		// The position uses the label's preferred size at creation, so the title is centered on
		// its text width and sits 30 scaled pixels below the top.
		labelHeader.setPosition(
				mStage.getWidth() / 2f - labelHeader.getWidth() /2f, 
				mStage.getHeight() - labelHeader.getHeight() - Tools.getScreenPixels(30));
		
		Image firulet = new Image(AssetsHandler.getInstance().findRegion("firulet"));
		
		TextureRegion tr = new TextureRegion(AssetsHandler.getInstance().findRegion("firulet"));
		// Flips a copy of the ornament horizontally. The flipped copy, firuletRight, is placed
		// left of the title and the unflipped firulet to its right, so the two mirror each other.
		tr.flip(true, false);
		
		Image firuletRight = new Image(tr);
		firuletRight.setPosition(labelHeader.getX() - firulet.getWidth() - Tools.getScreenPixels(30), labelHeader.getY() + Tools.getScreenPixels(15));
		firulet.setPosition(labelHeader.getX() + labelHeader.getWidth() +  Tools.getScreenPixels(30), labelHeader.getY() + Tools.getScreenPixels(15));
		
		Image bottomBar = new Image(AssetsHandler.getInstance().findRegion("bottom_bar"));
		bottomBar.setName("bottom_bar");
		
		String guardaRegionName = "guarda";
		float scale = 1.0f;
		
		// Landscape swaps in the long strip and stretches the bar to twice its width; since
		// isLandscape returns true, this branch is taken.
		if(Tools.isLandscape()){
			scale = 2.0f;
			guardaRegionName = "guarda_long";
		}
		
		bottomBar.setScaleX(scale);
		
		// The bar is centered using its scaled width, because setScaleX does not change getWidth.
		bottomBar.setPosition(mStage.getWidth() / 2f -  (bottomBar.getWidth() * scale) / 2f, mStage.getHeight() - bottomBar.getHeight());
		
		Image guardaImage = new Image(AssetsHandler.getInstance().findRegion(guardaRegionName));
		// The strip overlaps the bottom of the bar by 35 scaled pixels.
		guardaImage.setPosition(mStage.getWidth() / 2f - guardaImage.getWidth() / 2f, bottomBar.getY() - guardaImage.getHeight() + Tools.getScreenPixels(35));
		guardaImage.setName("guarda");
		
		// At densities other than HIDEF the title is nudged 7.5 scaled pixels down and to the
		// left.
		if(!isHighDensity()){
			labelHeader.setY(labelHeader.getY() - Tools.getScreenPixels(7.5f));
			labelHeader.setX(labelHeader.getX() - Tools.getScreenPixels(7.5f));
		}
		
		guardaImage.setTouchable(Touchable.disabled);
		labelHeader.setTouchable(Touchable.disabled);
		firuletRight.setTouchable(Touchable.disabled);
		firulet.setTouchable(Touchable.disabled);
		bottomBar.setTouchable(Touchable.disabled);
		
		// Stage order is draw order: the bar is drawn first and the strip last, on top of
		// everything else.
		mStage.addActor(bottomBar);
		mStage.addActor(labelHeader);
		mStage.addActor(firulet);
		mStage.addActor(firuletRight);
		mStage.addActor(guardaImage);
	}

	/**
	 * Centers the base background on the stage. In landscape it is instead pinned to the origin,
	 * and a second copy overlaps it by 60 scaled pixels to cover a wider stage.
	 */
	public static void addBaseBackground(Stage mStage) {
		Image bkgImage = new Image(AssetsHandler.getInstance().findRegion("background_base"));
		
		bkgImage.setPosition(
				mStage.getWidth() / 2f - bkgImage.getWidth() /2f, 
				mStage.getHeight() / 2f - bkgImage.getHeight() /2f);
		bkgImage.setTouchable(Touchable.disabled);
        bkgImage.setName("background_base");
		
		// The second copy is added before the first image, so the first image draws on top where
		// the two overlap.
		if(isLandscape()){
			bkgImage.setPosition(0,0);
			
			Image bkgImageTwo = new Image(AssetsHandler.getInstance().findRegion("background_base"));
			bkgImageTwo.setPosition(bkgImage.getWidth() - Tools.getScreenPixels(60), 0);
			bkgImageTwo.setTouchable(Touchable.disabled);
			mStage.addActor(bkgImageTwo);
		}
		
		mStage.addActor(bkgImage);
	}

	/**
	 * Adds a button to the bottom right of the stage, 20 scaled pixels from the right edge and 10
	 * from the bottom. Clicking it plays the menu click and pops the current screen from
	 * ScreenManager.
	 */
	public static ImageButton addBackButton(Stage stage) {
		
		ImageButton backButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_back")), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_back_over")));
		backButton.padBottom(Tools.getScreenPixels(15));
        backButton.setName("back_button");
		backButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playMenuClick();
				ScreenManager.getInstance().popScreen();
			}
		});
		
		backButton.setPosition(stage.getWidth() - backButton.getWidth() - Tools.getScreenPixels(20), Tools.getScreenPixels(10));
		stage.addActor(backButton);
		
		return backButton;
	}

	/**
	 * Same behaviour as addBackButton, using the lobby button regions.
	 */
	public static ImageButton addSimpleBackButton(Stage stage) {
		
		ImageButton backButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_lobby_back")), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_lobby_back_over")));
		backButton.padBottom(Tools.getScreenPixels(15));
        backButton.setName("back_button");
		backButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playMenuClick();
				ScreenManager.getInstance().popScreen();
			}
		});
		
		backButton.setPosition(stage.getWidth() - backButton.getWidth() - Tools.getScreenPixels(20), Tools.getScreenPixels(10));
		stage.addActor(backButton);
		
		return backButton;
	}

	public static boolean isDefaultAvatar(String avatar) {
		return "default_man".equals(avatar) || "default_woman".equals(avatar);
	}

	/**
	 * MathUtils.random(10) is inclusive, so the key ranges from def_name_0 to def_name_10, eleven
	 * localized names in all.
	 */
	public static String getNoName() {
		int rnd = MathUtils.random(10);
		String key = "def_name_"+rnd;
		String value = ScreenManager.getLanguagesManager().getString(key);
		return value;
	}

	public static void playMenuClick() {
		// AssetManager.get throws when the sound has not been loaded, so the click sounds need the
		// assets loaded before they play.
		SoundsPlayer.getInstance().playSound(AssetsHandler.getInstance().assetManager.get("sfx/menu_click.mp3", Sound.class));
	}

	public static void playGenericClick() {
		SoundsPlayer.getInstance().playSound(AssetsHandler.getInstance().assetManager.get("sfx/generic_click.mp3", Sound.class));
	}

	public static void playPopupDilaog() {
		SoundsPlayer.getInstance().playSound(AssetsHandler.getInstance().assetManager.get("sfx/dialog.mp3", Sound.class));
	}

	/**
	 * On Android the platform connectivity check decides, and Bluetooth mode counts as connected.
	 * Every other platform relies on the latency measured by updateLatency.
	 */
	public static boolean hasInternetConnection() {
		if(Tools.isAndroid())
			return ScreenManager.getPlatformUtils().hasInternetConnection() ||  ConnectionMode.BLUETOOTH.equals(LocalCache.connectionMode);
		return hasConnection();
	}
	
	public static boolean hasConnection(){
		// Any round trip under 7000 ms counts as connected, including the initial 0.
		return latency < 7000;
	}

	public static void updateLatency() {
		// The timestamp is taken before the ping so that the callback can measure the full round
		// trip.
		final long timestamp = System.currentTimeMillis();
		JedisService.ping(new Callback<String>() {
			
			@Override
			public void onCallback(String pCallbackValue) {
				if(pCallbackValue == null){
					// A null reply stores Integer.MAX_VALUE, which makes hasConnection false until
					// a later ping succeeds.
					latency = Integer.MAX_VALUE;
				}else{
					long t = System.currentTimeMillis();
					latency = t - timestamp;
				}
			}
		});
	}

	/**
	 * Values above 10000 become thousands rounded to one decimal with a "k" suffix. 12345 gives
	 * 12.345, rint(123.45) is 123, so the result is "12.3k"; 20000 gives "20.0k", and 10000 itself
	 * stays "10000".
	 */
	public static String getSimplifiedPoints(int n) {
		String str = String.valueOf(n);
		double d = n;
		if(d > 10000){
			double f = d / 1000d;
			d = Math.rint(f * 10)/10;
			str = d + "k";
		}
		return str;
	}

	/**
	 * Draws a key from prefix0 to prefix30, with an inclusive bound. A value equal to the key is
	 * treated as missing and a new key is drawn, so the recursion only stops once some key returns
	 * a different string.
	 */
	public static String getLieMessage(String prefix) {
		int rnd = MathUtils.random(30);
		String key = prefix + rnd;
		String value = ScreenManager.getLanguagesManager().getString(key);
		
		if(key.equals(value))
			value = getLieMessage(prefix);
		
		return value;
	}

	/**
	 * Returns the lowercase hex MD5 of the string's ISO-8859-1 bytes, or null if any exception
	 * occurs.
	 */
	public static String MD5(String md5) {
	   try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        // In ISO-8859-1 each character is one byte, so the string length equals the byte count
	        // passed here.
	        md.update(md5.getBytes("iso-8859-1"), 0, md5.length());
	        return convertToHex(md.digest());
	   } catch (Exception e) {}
		return null;
	}
	
	/**
	 * Writes each byte as two lowercase hex digits, high nibble first. The do-while runs exactly
	 * twice per byte, and the second pass switches halfbyte to the low nibble.
	 */
	public static String convertToHex(byte[] data) { 
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // The mask undoes sign extension: the byte 0xA5 is -91, -91 >>> 4 is 0x0FFFFFFA, and &
            // 0x0F leaves 0xA, which is written as 'a'.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do { 
                if ((0 <= halfbyte) && (halfbyte <= 9)) 
                    buf.append((char) ('0' + halfbyte));
                else 
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        } 
        return buf.toString();
    } 
	
	/**
	 * Compares the stored "prefs_purchased" value with the MD5 of a fixed code, or with the code
	 * itself when hashing fails. Configuration.isFullVersion also grants the purchase.
	 */
	public static boolean hasPurchased(){
		try{
			Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
			String hash = Tools.MD5("1912");
			boolean hasPurchased = (hash == null) ? prefs.getString("prefs_purchased", "").equals("1912") : prefs.getString("prefs_purchased", "").equals(hash);
			
			LogUtil.i("Pref boolean value for hasPurchased: " + hasPurchased);
			
			return hasPurchased || Configuration.isFullVersion;
		}catch(Exception e){}
		return false;
	}

	public static void forceLeaveConnectedList() {
	}

	/**
	 * Same as getShortLastName, but it keeps a trailing space after the initial and allows single
	 * words of up to 15 characters.
	 */
	public static String getShortName(String name) {

		String[] split = name.split(" ");
		String n = split[0];

		if(split.length > 1){
			n = split[0] + " " + split[split.length -1].substring(0, 1).toUpperCase() + ". ";
		}else{
			if(split[0].length() > (MAX_NAME_CHARACTERS + 1))
				n = split[0].substring(0, MAX_NAME_CHARACTERS + 1);
		}

		return n;
	}

	/**
	 * Decodes Base64 into a String using the platform default charset, and returns an empty string
	 * when decoding fails.
	 */
	public static String decode(String value){
		String s = "";
		try {
			byte[] g = Base64.decode(value);
			s = new String(g);
		} catch (Base64DecoderException e) {
		}
		return s;
	}

	/**
	 * Encodes the string's platform-default-charset bytes as Base64; any failure, including a null
	 * value, returns an empty string.
	 */
	public static String encode(String value){
		String s = "";
		try {
			s = Base64.encode(value.getBytes());
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Converts density-independent units to pixels with the libGDX display density factor, for
	 * example 50 becomes 100 at density 2.
	 */
	public static float dipToPixel(float dip) {
		return dip * Gdx.graphics.getDensity();
	}

	/**
	 * Chooses a banner height from the screen height, both in pixels. At density 2 the limits are
	 * 800 and 1440, so a 700-pixel screen gets 64 pixels. The landscape or iOS check then adds 15
	 * scaled pixels, giving 79 at HIDEF.
	 */
	public static float getAdsHeight() {
		int screenHeight = Gdx.graphics.getHeight();

		float height;

		if ( screenHeight <= dipToPixel(400) ) {
			height = dipToPixel(32);
		} else if ( screenHeight <= dipToPixel(720) ) {
			height = dipToPixel(50);
		} else {
			height = dipToPixel(90);
		}

		if(Tools.isLandscape() || Tools.isIOS()){
			height += Tools.getScreenPixels(15);
		}
		LogUtil.i("Ad height: " + height);

		return height;
	}

	/**
	 * Divides the long side by the short side, whatever the orientation, and reports true from 1.5
	 * upward. 1920 by 1080 gives 1.78, which is true, while 1024 by 768 gives 1.33, which is
	 * false.
	 */
	public static boolean keepAspectRatio() {
		float val = 0;

		if (Gdx.graphics.getWidth() > Gdx.graphics.getHeight()) {
			val = (float) Gdx.graphics.getWidth() / (float) Gdx.graphics.getHeight();
		} else {
			val = (float) Gdx.graphics.getHeight() / (float) Gdx.graphics.getWidth();
		}

		return val >= 1.5;

	}

	/**
	 * Vertical scrollbar style made of nine-patches with 3-pixel borders for the track and 5-pixel
	 * borders for the knob, so both stretch without distorting their corners.
	 */
	public static ScrollPane.ScrollPaneStyle getScrollPane() {
		ScrollPane.ScrollPaneStyle style = new ScrollPane.ScrollPaneStyle();
		NinePatch nPatch = new NinePatch(new TextureRegion(AssetsHandler.getInstance().findRegion("scroll_y")), 3, 3, 3, 3);
		NinePatch nPatchKnob = new NinePatch(new TextureRegion(AssetsHandler.getInstance().findRegion("scroll_y_knob")), 5, 5, 5, 5);
		style.vScroll = new NinePatchDrawable(nPatch);
		style.vScrollKnob = new NinePatchDrawable(nPatchKnob);
		return style;
	}

	public static String getString(String value){
		return ScreenManager.getLanguagesManager().getString(value);
	}

	public static String getString(String value, Object ... args){
		return ScreenManager.getLanguagesManager().getString(value, args);
	}

	public static int getTodayAsInt() {
		return 0;
	}

	/**
	 * Trims the value first, so whitespace-only text is invalid. The values "null", "[]" and
	 * "error" are rejected as well. A null value returns false instead of throwing.
	 */
	public static boolean isValidString(String value) {
		
		if(value != null){
			
			String s = value.trim();
			if(s != null && !"".equals(s)){
				if(!"null".equals(s) && !"[]".equals(s) && !"error".equals(s))
					return true;
			}
		}
		
		return false;
	}

	public static boolean isValidEmailAddress(String email){
		Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
				Matcher m = p.matcher(email);
				return m.matches();
	}

	public static byte[] base64_url_decode(String input) throws Exception
	{
		return Base64.decode(input);
	}


	/**
	 * Checks the signed request with a one-hour limit, 3600 seconds. It logs any failure and
	 * returns null instead of throwing.
	 */
	public static String parse_signed_request(String input, String secret)
	{
		String s = null;
		try {
			s = parse_signed_request(input, secret, 3600);
		} catch (Exception e) {
			LogUtil.e(e);
		}

		return s; 
	}



	public static String parse_signed_request(String input, String secret,int max_age) throws Exception
	{  
		// The request is split only at the first dot: the part before it is the Base64 signature
		// and the part after it is the Base64 JSON payload. Input without a dot throws
		// ArrayIndexOutOfBoundsException here.
		String[] s = input.split("[.]", 2);
		String encoded_envelope = s[1];
		String decoded = new String(base64_url_decode(encoded_envelope));
		JsonReader reader = new JsonReader();

		JsonValue value = reader.parse(decoded);

		// the signature is the HMAC-SHA256 of the payload with the app secret, and the request is at most max_age seconds old
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
		if (!"HMAC-SHA256".equalsIgnoreCase(value.getString("algorithm", null))
				|| !MessageDigest.isEqual(base64_url_decode(s[0]), mac.doFinal(encoded_envelope.getBytes("UTF-8")))
				|| getCurrentTime() / 1000 - value.getLong("issued_at", 0) > max_age) {
			throw new Exception("Invalid signed request");
		}

		// Reached only after every check has passed; a payload without oauth_token throws at this
		// point.
		String authToken = value.getString("oauth_token").toString();

		return authToken;
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	public static boolean isRegional(Mode mode) {
		return Mode.REGIONAL.equals(mode);	
	}

	public static boolean isExhibition(Mode mode) {
		return Mode.EXHIBITION.equals(mode);
	}

	/**
	 * Both offline modes, REGIONAL and EXHIBITION, count as single player; MULTIPLAYER and null do
	 * not.
	 */
	public static boolean isSinglePlayer(Mode mode) {
		return Mode.EXHIBITION.equals(mode) || Mode.REGIONAL.equals(mode);
	}

	public static boolean isMultiplayer(Mode mode) {
		return Mode.MULTIPLAYER.equals(mode);
	}

	public static Preferences getPreferences() {
		return Gdx.app.getPreferences("PREFS_TUTE");
	}

	public static boolean isLoggedIn(){
		LoginMode m = getLoginMode();
		// Any stored mode other than EMPTY or LOGGED_OUT counts as logged in.
		return m != null && !LoginMode.EMPTY.equals(m) && !LoginMode.LOGGED_OUT.equals(m);
	}
	
	/**
	 * Both checks also require multiplayer mode, so a single-player game is never reported as
	 * Redis or Bluetooth, whatever the cached connection mode is.
	 */
	public static boolean isRedis(Mode mode) {
		return Mode.MULTIPLAYER.equals(mode) && ConnectionMode.REDIS.equals(LocalCache.connectionMode);
	}
	
	public static boolean isBluetooth(Mode mode){
		return Mode.MULTIPLAYER.equals(mode) && ConnectionMode.BLUETOOTH.equals(LocalCache.connectionMode);
	}

	public static LoginMode getLoginMode() {
		String mode = getPreferences().getString("prefs_login_mode", LoginMode.LOGGED_OUT.toString());
		// A missing key gives LOGGED_OUT through the default, and an empty string is mapped to it
		// too. Any other text that is not a LoginMode name throws IllegalArgumentException to the
		// caller.
		return "".equals(mode) ? LoginMode.LOGGED_OUT : LoginMode.valueOf(mode);
	}

	public static void updateLocalInfo(String pJsonData) {
		LogUtil.i("&&&&&&&&&&&&&&** updateLocalInfo called **&&&&&&&&&&&&&&&&&&&");
		LogUtil.i("Data to update is: " + pJsonData);

		try {
			JsonValue jsonValue = new JsonReader().parse(pJsonData);

			Iterator<JsonValue> iterator = jsonValue.iterator();
			while (iterator.hasNext()) {

				final JsonValue v = iterator.next();
				// Every top-level JSON field is passed to Profile.updateField by name, with its
				// value read as a string. A parse or update failure stops the loop and is only
				// logged.
				String value = v.asString();
				String key = v.name();

				Profile.updateField(key, value);

			}
			LogUtil.i("Update success!");
		} catch (Exception e) {
			LogUtil.i("updateLocalInfo failed.");
			LogUtil.e(e);
		}


	}

	/**
	 * Expects a flat JSON object whose "data_type" field ("int", "string" or "boolean") sets the
	 * type of every other field. For example, {"data_type":"int","coins":"5"} stores the integer 5
	 * under "coins".
	 */
	public static void updatePrefs(String pJsonData) {
		LogUtil.i("******* updatePrefs called *******");
		LogUtil.i("Data to update is: " + pJsonData);

		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");

		try{
			JsonValue jsonValue = new JsonReader().parse(pJsonData);
			Iterator<JsonValue> iterator;

			String dataType = "";

			//Get the data type first
			iterator = jsonValue.iterator();
			// The first pass only finds the type, so "data_type" may appear anywhere in the
			// object.
			while (iterator.hasNext()) {

				final JsonValue v = iterator.next();
				String key = v.name();
				String value = v.asString();

				if ("data_type".equals(key)) dataType = value;

			}

			//Then store every other value with that type
			iterator = jsonValue.iterator();
			while (iterator.hasNext()) {

				final JsonValue v = iterator.next();
				String key = v.name();
				String value = v.asString();

				if ("data_type".equals(key)) continue;

				// An unknown or missing type stores nothing, but the flush below still runs.
				if ("int".equals(dataType)) {
					// A non-numeric value throws here, which ends the loop before the flush.
					prefs.putInteger(key, Integer.valueOf(value));
				} else if ("string".equals(dataType)) {
					prefs.putString(key, value);
				} else if ("boolean".equals(dataType)) {
					prefs.putBoolean(key, Boolean.valueOf(value));
				}

			}

			prefs.flush();
		}catch(Exception e){
			LogUtil.e(e);
		}
	}

	public static boolean isUserGuest() {
		Profile prof = Profile.getProfile();
		// Guests are recognised by a substring of the email id; with no profile the answer is
		// false.
		return prof == null ? false : prof.emailId.contains("guest");
	}
	
	/**
	 * Builds and saves a profile with default values and a random localized name, and resets the
	 * login mode to LOGGED_OUT. Returns null when any step throws.
	 */
	public static Profile createNewProfile() {

		Profile profile = null;

		try {

			LogUtil.i("Create a new profile.");

			profile = new Profile();
			profile.creationDate = System.currentTimeMillis();
			profile.lastLogin = System.currentTimeMillis();
			// The list helpers further down skip this placeholder email, so a default profile is
			// never added to the server lists.
			profile.emailId = "default@cardgame.example";
			profile.name = getNoName();
			profile.facebookId = "";
			profile.version = ScreenManager.getPlatformUtils().getVersionCode();
			profile.gender = Gender.MALE.toString();
			profile.lang = ILanguagesManager.DEFAULT_LANGUAGE;
			profile.avatar = "default_man";
			profile.totalRounds = 1;
			profile.tute = true;
			profile.cabrero = false;

			Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
			prefs.putString("prefs_login_mode", LoginMode.LOGGED_OUT.toString());
			prefs.flush();

			profile.saveLocally();

			LogUtil.i("New rofile saved!");

			LogUtil.i("Profile is: " + Profile.getProfile());

		} catch (Exception e) {
			LogUtil.i("Error: createNewProfile");
			LogUtil.e(e);
			profile = null;
		}

		return profile;
	}
	
	/**
	 * Falls back to the default region for the profile's gender when its avatar name has no
	 * region; any gender other than MALE gets the female default.
	 */
	public static TextureRegion getAvatarRegion(Profile pProfile) {
		TextureRegion tr = AssetsHandler.getInstance().findRegion(pProfile.getAvatar());

		if (tr == null) {

			String s = Gender.MALE.toString().equals(pProfile.gender) 
					? "default_man" 
							: "default_woman";

					tr = AssetsHandler.getInstance().findRegion(s);

		}
		return tr;
	}
	
	public static TextureRegion getAvatarRegion(User user) {
		String av = user.profile.getAvatar();
		
		// Bots always use the bot avatar, whatever their profile holds.
		if(user.bot){
			av = "avatar_bot";
		}
		
		TextureRegion tr = AssetsHandler.getInstance().findRegion(av);

		if (tr == null) {

			String s = Gender.MALE.toString().equals(user.profile.gender) 
					? "default_man" 
					: "default_woman";

			tr = AssetsHandler.getInstance().findRegion(s);

		}
		return tr;
	}
	
	/**
	 * Sets a social profile picture on pImage. A cached drawable is used when present; otherwise
	 * the picture is fetched asynchronously, cropped to 65% of the image's current size, and
	 * cached under the id. Invalid ids leave the image untouched.
	 */
	public static void loadFacebookImage(
			final String facebookId, 
			final Image pImage,
			final ObjectMap<String, TextureRegionDrawable> imagesCache){

		if(isValidString(facebookId)){

			TextureRegionDrawable tr = null;

			try{

				if(imagesCache != null)
					tr = imagesCache.get(facebookId);

				if(tr == null){

					String url = Tools.getFacebookUrl(facebookId);

					try{

						ScreenManager.getPlatformUtils().getRemotePixmap(url, new Callback<Pixmap>() {
							@Override
							public void onCallback(final Pixmap pPixmap) {

								LogUtil.i("Got to callback");

								// The pixmap arrives on a callback, so the texture work is posted
								// to the render thread, where creating textures and changing
								// actors is allowed.
								Gdx.app.postRunnable(new Runnable() {
									@Override
									public void run() {

										if(pPixmap != null){

											TextureRegion tr = ImageUtils.getCroppedTextureRegion(pPixmap, (int)(pImage.getWidth() * 0.65f), (int)(pImage.getHeight() * 0.65f));

											if(tr != null){

												// The pixmap is disposed only after a successful
												// crop; when cropping returns null the pixmap is not
												// disposed and the image keeps its old drawable.
												pPixmap.dispose();

												TextureRegionDrawable trd = new TextureRegionDrawable(tr);
												pImage.setDrawable(trd);

												if(imagesCache != null)
													imagesCache.put(facebookId, trd);

											}
										}
									}
								});
							}
						});
						LogUtil.i("loading facebook image.");
					}catch(Exception e){LogUtil.e(e);}

				}else{
					// A cache hit is wrapped in a new drawable, so the same cached region can be
					// shown on several images.
					pImage.setDrawable(new TextureRegionDrawable(tr));
				}
			}catch(Exception e){LogUtil.e(e);}

		}

	}
	
	/**
	 * Works like loadFacebookImage, but crops to the image's full size and skips profiles whose
	 * d_a is above 20, leaving their image unchanged.
	 */
	public static void loadFixedSizeFacebookImage(
			final Profile profile, 
			final Image pImage,
			final ObjectMap<String, TextureRegionDrawable> imagesCache){
		
		
		if(profile.d_a > 20){
	    	
	    	LogUtil.i("Facebook avatar forbidden. More than 20 denounces found for: " + profile.name);
	    	
	    }else{

	    	final String facebookId = profile.facebookId;
	    	
	    if(isValidString(facebookId)){

	        TextureRegionDrawable tr = null;

            try {

                if (imagesCache != null)
                    tr = imagesCache.get(facebookId);

                if (tr == null) {

                    String url = getFacebookUrl(facebookId);

                    try {

                        ScreenManager.getPlatformUtils().getRemotePixmap(url, new Callback<Pixmap>() {
                            @Override
                            public void onCallback(final Pixmap pPixmap) {

                                Gdx.app.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (pPixmap != null) {

                                            TextureRegion tr = ImageUtils.getCroppedTextureRegion(pPixmap, (int) pImage.getWidth(), (int)pImage.getHeight());

                                            if (tr != null) {

                                                pPixmap.dispose();

                                                TextureRegionDrawable trd = new TextureRegionDrawable(tr);
                                                pImage.setDrawable(trd);

                                                if (imagesCache != null)
                                                    imagesCache.put(facebookId, trd);

                                            }
                                        }
                                    }
                                });
                            }
                        });

                    } catch (Exception e) {
                        LogUtil.e(e);
                    }

                } else {
                    pImage.setDrawable(new TextureRegionDrawable(tr));
                }

            } catch (Exception e) {
                LogUtil.e(e);
            }

            }
	    }
	}

	/**
	 * Builds the picture URL by platform: WebGL goes through the JedisService base URL, other
	 * non-iOS, non-desktop platforms use the public Graph endpoint, and iOS and desktop use a
	 * fixed 170 by 170 image service. Every "%s" in the template is replaced by the id.
	 */
	public static String getFacebookUrl(String facebookId) {
		
		String url;

    	if(!isIOS() && !isDesktop()){
    		
    		if(Tools.isHtml5()){
    			url = JedisService.getBaseUrl() + "/fb/%s/picture?type=large".replace("%s", facebookId);
    		}else{
    			url = "http://graph.facebook.com/%s/picture?type=large".replace("%s", facebookId);
    		}

    	}else{
    		url = "http://images.example/image/get?fb_id=%s&w=170&h=170".replace("%s", facebookId);
    	}

		return url;
	}

	public static Viewport getViewport() {

		// Maximum sizes of 0 leave the ExtendViewport unbounded, so the world grows past the
		// baseline on wider or taller screens and never shrinks below it.
		ExtendViewport extendViewport = new ExtendViewport(
				Tools.BASELINE_WIDTH,
				Tools.BASELINE_HEIGHT,
				0,
				0);

		return extendViewport;
	}
	
	/**
	 * Vertical offset that keeps content clear of the ad banner: 155 scaled pixels when ads show,
	 * which is 77.5 at MEDDEF, and 0 otherwise.
	 */
	public static float getBaseY(){
		return showAds() ? Tools.getScreenPixels(155) : 0;
	}
	
	/**
	 * 110 plus 25 scaled pixels, which is 135 at HIDEF and 67.5 at MEDDEF, when ads show, and 0
	 * otherwise.
	 */
	public static float getBaseExtraY(){
		return showAds() ? Tools.getScreenPixels(110) + Tools.getScreenPixels(25) : 0;
	}

	public static boolean isEmoticon(String text) {
		
		boolean found = false;
		
		try{
			
			// The text is uppercased first so any case matches an Emoticon constant name; unknown
			// text, and a null text that throws, give false.
			String t = text.toUpperCase();
			Emoticon.valueOf(t);
			found = true;
		}catch(Exception e){}

		return found;
		      
	}

	public static String getCPUAutomaticChatResponse() {
		int rnd = 0;
		
	    String value = "";
		
	    // MathUtils.random(100) yields 0 to 100 inclusive, so 30 of the 101 outcomes send an
	    // emoticon name and the rest send a localized line from cpu_automatic_response_0 to
	    // cpu_automatic_response_40.
	    if(MathUtils.random(100) < 30){
	    	
	    	Emoticon emoticon = Emoticon.getRandom();
	    	value = emoticon.toString();
	    	
	    } else {
	    	
	    	rnd = MathUtils.random(40);
			String key = "cpu_automatic_response_"+rnd;
			value = ScreenManager.getLanguagesManager().getString(key);
	    }
		return value;
	}
	
	public static String getCPUAutomaticEscobaResponse() {
		int rnd = 0;
		
		rnd = MathUtils.random(15);
		String key = "cpu_escoba_response_"+rnd;
		String value = ScreenManager.getLanguagesManager().getString(key);
		
		return value;
	}

	/**
	 * Picks one of nine localized keys, from prefix_response_0 to prefix_response_8.
	 */
	public static String getCPUAutomaticResponse(String prefix) {
		int rnd = 0;
		
		rnd = MathUtils.random(8);
		String key = prefix+"_response_"+rnd;
		String value = ScreenManager.getLanguagesManager().getString(key);
		
		return value;
	}
	
	/**
	 * Each save writes one key to "PREFS_TUTE" and flushes at once, so the value survives a crash
	 * right after the call.
	 */
	public static void savePreference(String prefName, String prefValue) {
		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		prefs.putString(prefName, prefValue);
		prefs.flush();
	}
	
	public static void savePreference(String prefName, int prefValue) {
		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		prefs.putInteger(prefName, prefValue);
		prefs.flush();
	}
	
	public static void savePreference(String prefName, boolean prefValue) {
		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		prefs.putBoolean(prefName, prefValue);
		prefs.flush();
	}
	
	/**
	 * The getters without a default follow libGDX Preferences: a missing key reads as "", false or
	 * 0.
	 */
	public static String getPreference(String prefName) {
		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		return prefs.getString(prefName);
	}
	
	public static boolean getPreferenceBool(String prefName) {
		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		return prefs.getBoolean(prefName);
	}
	
	public static int getPreferenceInt(String prefName) {
		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		return prefs.getInteger(prefName);
	}
	
	public static int getPreferenceInt(String prefName, int def) {
		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		return prefs.getInteger(prefName, def);
	}
	
	public static boolean getPreferenceBool(String prefName, boolean def) {
		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		return prefs.getBoolean(prefName, def);
	}
	
	public static String getPreference(String prefName, String def) {
		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		return prefs.getString(prefName, def);
	}

	/**
	 * Puts two background halves side by side at 1.2 scale, with bkg1 ending exactly at the
	 * stage's horizontal center and bkg2 starting there. Positions use scaled widths because
	 * setScale does not change getWidth.
	 */
	public static void addMenuBackground(Stage pStage) {
		Image bkg1 = new Image(AssetsHandler.getInstance().findRegion("gameplay_bkg-1"));
		Image bkg2 = new Image(AssetsHandler.getInstance().findRegion("gameplay_bkg-2"));

		float scale = 1.2f;
		
		if(!isIPad()){
		}
		
		bkg1.setScale(scale);
		bkg2.setScale(scale);
		
		bkg1.setPosition(pStage.getWidth() / 2f - bkg1.getWidth() * scale , 0);
		bkg2.setPosition(bkg1.getX() + bkg1.getWidth() * scale , 0);

		pStage.addActor(bkg1);
		pStage.addActor(bkg2);
	}
	
	public static void addRegionsBackground(Stage pStage) {
		Image bkg1 = new Image(AssetsHandler.getInstance().findRegion("reg_bkg-1"));
		Image bkg2 = new Image(AssetsHandler.getInstance().findRegion("reg_bkg-2"));

		// The first half's right edge sits on the stage center and the second half starts at that
		// edge, unscaled.
		bkg1.setPosition(pStage.getWidth() / 2f - bkg1.getWidth(), 0);
		bkg2.setPosition(bkg1.getRight(), 0);

		pStage.addActor(bkg1);
		pStage.addActor(bkg2);
	}
	
	/**
	 * Same pair placed inside group, starting from its origin; pStage is not read.
	 */
	public static void addRegionsBackground(Stage pStage, Group group) {
		Image bkg1 = new Image(AssetsHandler.getInstance().findRegion("reg_bkg-1"));
		Image bkg2 = new Image(AssetsHandler.getInstance().findRegion("reg_bkg-2"));

		bkg1.setPosition(0, 0);
		bkg2.setPosition(bkg1.getRight(), 0);

		group.addActor(bkg1);
		group.addActor(bkg2);
	}
	
	/**
	 * Line overlay halves placed inside group, touch-disabled so input reaches the actors beneath;
	 * pStage is not read.
	 */
	public static void addRegionsLinesBackground(Stage pStage, Group group) {
		Image bkg1 = new Image(AssetsHandler.getInstance().findRegion("lines-1"));
		Image bkg2 = new Image(AssetsHandler.getInstance().findRegion("lines-2"));

		bkg1.setPosition(0, 0);
		bkg2.setPosition(bkg1.getRight(), 0);

		bkg1.setTouchable(Touchable.disabled);
		bkg2.setTouchable(Touchable.disabled);

		group.addActor(bkg1);
		group.addActor(bkg2);
	}
	
	/**
	 * Only iPads get the 1.2 scale; the vertical centering also uses scaleX because the scale is
	 * uniform.
	 */
	public static void addGameplayBackground(Stage pStage) {
		Image bkg1 = new Image(AssetsHandler.getInstance().findRegion("gameplay_bkg-1"));
		Image bkg2 = new Image(AssetsHandler.getInstance().findRegion("gameplay_bkg-2"));

		if(isIPad()){
			bkg1.setScale(1.2f);
			bkg2.setScale(1.2f);
		}
		
		bkg1.setPosition(pStage.getWidth() / 2f - bkg1.getWidth() * bkg1.getScaleX(), pStage.getHeight() / 2f - (bkg1.getHeight() * bkg1.getScaleX()) / 2f);
		bkg2.setPosition(bkg1.getX() + bkg1.getWidth() * bkg1.getScaleX() , bkg1.getY());

		pStage.addActor(bkg1);
		pStage.addActor(bkg2);
	}
	
	public static boolean showAds() {
		// Operator precedence makes this (mobile and not purchased) or admin device, so admin
		// accounts see ads even after a purchase.
		boolean z = (Tools.isAndroid() || Tools.isIOS()) && !hasPurchased() || isAdminDeviceAccount();
		LogUtil.i("SHOWING ADS: " + z);
		return z;
	}
	
	/**
	 * True only on Android when the profile's email is one of a fixed set of addresses; false when
	 * there is no profile.
	 */
	public static boolean isAdminDeviceAccount(){

		boolean found = false;
		
		if(Profile.getProfile() != null){
			if("admin.one@mail.example".equals(Profile.getProfile().emailId) || 
					"admin.one@social.example".equals(Profile.getProfile().emailId) || 
					"admin.two@social.example".equals(Profile.getProfile().emailId) ||
					"admin.two@mail.example".equals(Profile.getProfile().emailId) ||
					"admin.three@mail.example".equals(Profile.getProfile().emailId) ||
					"admin.three@social.example".equals(Profile.getProfile().emailId) ||
					"studio@mail.example".equals(Profile.getProfile().emailId)){
				found = true;
			}else{
				found = false;
			}
		}
		
		return found && Tools.isAndroid();
	}

	public static boolean isValidLanguage(String text) {
		boolean isValid = true;
		for(String insult : INSULTS){
			// The text is lowercased on each iteration and compared by substring; the first match
			// rejects it.
			if(text.toLowerCase().contains(insult)){
				isValid = false;
				break;
			}
		}
		return isValid;
	}
	
	/**
	 * Rejects any text that contains an ASCII digit from 0 to 9.
	 */
	public static boolean isValidNameNumber(String text) {
		return !text.contains("0") && !text.contains("1") && !text.contains("2") && !text.contains("3") && !text.contains("4") && !text.contains("5") && !text.contains("6") && !text.contains("7") && !text.contains("8") && !text.contains("9");
	}

	public static String getStringAvatar(Gender gender) {
		return Gender.FEMALE.equals(gender) ? "default_woman" : "default_man";
	}
	
	public static ArrayList<String> getAvatars(String gender) {
		
		ArrayList<String> avatars = DatabaseService.getEnabledAvatars(Gender.valueOf(gender));
		
		return avatars;
	}

	public static boolean isGooglePlay() {
		return Provider.GOOGLE_PLAY.equals(Configuration.provider);
	}

	public static boolean isAmazon() {
		return Provider.AMAZON_APPSTORE.equals(Configuration.provider);
	}

	/**
	 * Keeps only ASCII letters and the Spanish accented vowels and ñ, in either case, so spaces,
	 * digits and punctuation are all removed: "Jo-é 3" becomes "Joé".
	 */
	public static String removeSymbols(String name) {
		return name.replaceAll("[^A-Za-záéíóúñÁÉÍÓÚÑ]","");
	}

	public static boolean getDefaultJoker() {
		return isJokerAvailable();
	}

	public static boolean isJokerAvailable() {
		return true;
	}

	/**
	 * Keeps only one saved game, because each save overwrites the same key with the game's JSON.
	 */
	public static void addSavedGame(GameState gameState) {
		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		String json = gameState.toJson();

		prefs.putString("prefs_saved_game", json);
		prefs.flush();
	}

	public static void removeSavedGame(){
		Preferences prefs = Gdx.app.getPreferences("PREFS_TUTE");
		prefs.remove("prefs_saved_game");
		prefs.flush();
	}

    public static void processFriendRequest(String prof) {
		try {
			LogUtil.i("Got to process friend request!!!");

			Profile profile = Profile.toProfile(prof);
			// Assumes the top screen is a BaseScreen; any other screen throws ClassCastException,
			// which is logged and drops the request.
			BaseScreen screen = (BaseScreen) ScreenManager.getInstance().peekScreen();
			screen.showFriendRequest(profile);
		}catch (Exception e){
			LogUtil.e(e);
		}
	}

    public static void processFriendCancelled(String prof) {
        try {
            LogUtil.i("Got to process friend cancellation!!!");

            Profile profile = Profile.toProfile(prof);
            BaseScreen screen = (BaseScreen) ScreenManager.getInstance().peekScreen();
            screen.cancelFriendRequest(profile);
        }catch (Exception e){
            LogUtil.e(e);
        }
    }

    /**
     * The modal is only hidden, not removed; showFriendRequestModal removes any actor with this
     * name before adding a new one.
     */
    public static void cancelFriendRequest(Stage stage, Profile profile) {
        Actor requestModal = stage.getRoot().findActor("friend_request_modal");

        if(requestModal != null) {

            requestModal.setVisible(false);

            NotificationsBar bar = new NotificationsBar(stage);
            bar.setName("friends_notif");
            bar.show(Tools.getString("match_canceled", profile.getFirstName()), true);

        }
    }

	/**
	 * Runs on the render thread and first removes any earlier request modal, so at most one actor
	 * named "friend_request_modal" exists at a time. Accepting replies START_GAME and starts the
	 * game as guest; rejecting replies REJECT_GAME.
	 */
	public static void showFriendRequestModal(final BaseScreen baseScreen, final Stage pStage, final Profile oppProfile) {

		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {

				Actor requestModal = pStage.getRoot().findActor("friend_request_modal");

				if(requestModal != null)
					requestModal.remove();

				final GenericModal requestMatchModal = new GenericModal(pStage);
				requestMatchModal.disableClose();
				requestMatchModal.setName("friend_request_modal");

				requestMatchModal.positiveCallback = new Callback<Object>() {
					@Override
					public void onCallback(Object pCallbackValue) {
						requestMatchModal.close();
						Tools.sendMessage(oppProfile, GameStatus.START_GAME);
						// host is false, so startGameplay puts the opponent first and marks the
						// opponent as host.
						Tools.startGameplay(oppProfile, false);
					}
				};

				requestMatchModal.negativeCallback = new Callback<Object>() {
					@Override
					public void onCallback(Object pCallbackValue) {
						requestMatchModal.close();
						sendMessage(oppProfile, GameStatus.REJECT_GAME);
					}
				};

				Tools.playPopupDilaog();

				String withTute = Tools.getString("with_tute");

				if(!oppProfile.tute){
					withTute = Tools.getString("without_tute");
				}

				String body = Tools.getString("modal_request_friend_match_body", oppProfile.getFirstName(), withTute , oppProfile.totalRounds);

				// A one-round match switches to the singular text key.
				if(oppProfile.totalRounds == 1)
					body = Tools.getString("modal_request_friend_match_body_sing", oppProfile.getFirstName(), withTute, oppProfile.totalRounds);

				requestMatchModal.show(Tools.getString("modal_request_friend_match_title"), body , Tools.getString("ok"), Tools.getString("reject"));

			}
		});

	}

	/**
	 * Wraps the local profile's JSON in a FRIENDS message carrying the status, and pushes it onto
	 * the recipient's list, named "queue_" plus their email. Errors, such as having no local
	 * profile, are only logged.
	 */
	public static void sendMessage(final Profile profile, GameStatus status) {
		try {
			WebData data = JSONUtils.getObject(MessageType.FRIENDS, status.toString());

			LogUtil.i("Sending message: " + data);
	        LogUtil.i("TO: " + profile.emailId);

			data.data = Profile.getProfile().getJson();
			JedisService.rpush("queue_" + profile.emailId, data.getJson(), new Callback<String>() {
				@Override
				public void onCallback(String pCallbackValue) {
					LogUtil.i("Message sent response: " + pCallbackValue);
				}
			});
		}catch (Exception e){
			LogUtil.e(e);
		}
	}

	/**
	 * Builds the two-player list for a multiplayer GameplayScreen on the render thread. The host
	 * goes first, the match takes its tute flag and round count from the opponent's profile, and
	 * the connection mode is switched to REDIS before the screen is pushed.
	 */
	public static void startGameplay(Profile oppProfile, boolean host) {

			final Profile op = oppProfile;
			final boolean h = host;

			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {

					LogUtil.i("Starting game!!");

					SoundsPlayer.getInstance().pauseMenuMusic();

					User user = new User();
					user.profile = Profile.getProfile();

					CPU opponent = new CPU();
					opponent.profile = op;

					GameConfig game = new GameConfig();
					game.tute = op.tute;
					game.rounds = op.totalRounds;
					game.cabrero = false;

					ArrayList<User> users = new ArrayList<User>();

					if(h){
						users.add(user);
						users.add(opponent);
					}else{
						users.add(opponent);
						users.add(user);
						opponent.host = true;
					}

					int i = 0;

					// Marks the local user as host only when it is first in the list and host was
					// requested; when host is false, the opponent was already marked above.
					for(User u : users){
						if(i == 0 && user.profile.emailId.equals(u.profile.emailId) && h){
							LogUtil.i("I AM HOST");
							user.host = true;
						}

						i++;
					}

					LocalCache.connectionMode = ConnectionMode.REDIS;
					SoundsPlayer.getInstance().pauseMenuMusic();

					ScreenManager.getInstance().pushScreen(new GameplayScreen(users, Mode.MULTIPLAYER, RegionEnum.ANDALUCIA, h, game));
				}
			});
	}

	/**
	 * Same flow as loadFacebookImage, but it downloads from the given url through
	 * getSingleRemotePixmap and caches under id; a null or empty url does nothing.
	 */
	public static void loadFacebookImageFromURL(
			final String id, 
			final String url,
			final Image pImage,
			final ObjectMap<String, TextureRegionDrawable> imagesCache){

		try{

			if(url != null && !"".equals(url)){

				TextureRegionDrawable tr = null;

				if(imagesCache != null)
					tr = imagesCache.get(id);

				if(tr == null){

					try{

						ScreenManager.getPlatformUtils().getSingleRemotePixmap(url, new Callback<Pixmap>() {
							@Override
							public void onCallback(final Pixmap pixmap) {

								Gdx.app.postRunnable(new Runnable() {
									@Override
									public void run() {

										if(pixmap != null){

											TextureRegion tr = ImageUtils.getCroppedTextureRegion(pixmap, (int)(pImage.getWidth() * 0.65f), (int)(pImage.getHeight() * 0.65f));

											if(tr != null){

												pixmap.dispose();

												TextureRegionDrawable trd = new TextureRegionDrawable(tr);
												pImage.setDrawable(trd);

												if(imagesCache != null)
													imagesCache.put(id, trd);

											}
										}
									}
								});
							}
						});
					}catch(Exception e){ LogUtil.e(e);}

				}else{
					pImage.setDrawable(new TextureRegionDrawable(tr));
				}
			}

		}catch(Exception e){LogUtil.e(e);}


	}

	/**
	 * Chains two asynchronous steps: the platform friend list is loaded first, then passed to
	 * JedisService.getFacebookUsers, which delivers the result to finalCallback.
	 */
	public static void getFacebookFriends(final Callback<Object> finalCallback) {

        Callback<Object> callback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {

				// The callback value must be an ArrayList<User>; anything else throws
				// ClassCastException inside the callback.
				ArrayList<User> allFbFriends =  (ArrayList<User>)pCallbackValue;
				LogUtil.i("Fb Friends: " + allFbFriends);

				JedisService.getFacebookUsers(allFbFriends, finalCallback);

            }
        };

        ScreenManager.getFacebook().loadFriends(callback);
	}

	/**
	 * Returns every Emoticon except four removed at random; with 12 values, 8 remain.
	 */
	public static Array<Emoticon> getEmoticons() {

		Array<Emoticon> emoticons = new Array<Emoticon>();
		emoticons.addAll(Emoticon.values());
		emoticons.removeIndex(MathUtils.random(emoticons.size - 1));
		emoticons.removeIndex(MathUtils.random(emoticons.size - 1));
		emoticons.removeIndex(MathUtils.random(emoticons.size - 1));
		emoticons.removeIndex(MathUtils.random(emoticons.size - 1));

		return emoticons;
	}

	/**
	 * Looks up "btn_" + type for the up state and the same name with "_over" for the pressed
	 * state, so each type needs both regions in the atlas, plus the shared gray disabled region.
	 */
	public static TextButton.TextButtonStyle getMenuButtonStyle(String type) {

		BitmapFont bmpFontBut = AssetsHandler.getInstance().findBitmapFont("yanone");

		TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
		style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_" + type));
		style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_" + type + "_over"));
		style.disabled = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_gray"));
		style.font = bmpFontBut;
		style.fontColor = new Color(239f / 255f, 186f / 255f, 0, 1);
		return style;
	}

	public static TextButton.TextButtonStyle getModalButtonStyle() {

		BitmapFont bmpFontBut = AssetsHandler.getInstance().findBitmapFont("yanone");

		TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
		style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_modal"));
		style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_modal_over"));
		style.font = bmpFontBut;
		style.fontColor = new Color(200f / 255f, 89f / 255f, 16f / 255f, 1);
		style.downFontColor = Color.WHITE;
		return style;
	}

	public static TextButton.TextButtonStyle getGenericModalPositiveButtonStyle() {

		BitmapFont bmpFontBut = AssetsHandler.getInstance().findBitmapFont("yanone");

		TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
		style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_ok"));
		style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));
		style.font = bmpFontBut;
		style.fontColor = Color.WHITE;
		return style;
	}

	public static TextButton.TextButtonStyle getGenericModalNegativeButtonStyle() {

		BitmapFont bmpFontBut = AssetsHandler.getInstance().findBitmapFont("yanone");

		TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
		style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_cancel"));
		style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));
		style.font = bmpFontBut;
		style.fontColor = Color.WHITE;
		return style;
	}

	public static TextButton.TextButtonStyle getUserModalButtonStyle() {

		BitmapFont bmpFontBut = AssetsHandler.getInstance().findBitmapFont("burbank_big_reg_bold");

		TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
		style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("bnt_user_modal"));
		style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("bnt_user_modal_over"));
		style.font = bmpFontBut;
		style.fontColor = new Color(66f / 255f, 33f / 255f, 11f / 255f, 1);
		style.downFontColor = Color.WHITE;
		return style;
	}
	
	/**
	 * Adds the local email to "new_connected" two seconds later through a libGDX Timer task,
	 * scored with the current time in milliseconds. Logged-out users and the placeholder default
	 * profile are skipped.
	 */
	public static void addToConnectedList(){

		final Profile p = Profile.getProfile();
		
		if(p != null && 
				!LoginMode.LOGGED_OUT.equals(getLoginMode()) && 
					!"default@cardgame.example".equals(p.emailId)){

			Timer.schedule(new Timer.Task() {

				@Override
				public void run() {
					JedisService.zadd("new_connected", System.currentTimeMillis(), p.emailId, new Callback<String>() {
						@Override
						public void onCallback(String pCallbackValue) {
							LogUtil.i("addToConnectedList(): " + pCallbackValue);
						}
					});
				}
			}, 2);


		}
	}

	/**
	 * Adds the local email to "waiting_tute" at once, scored by the current time, under the same
	 * guard as the other list helpers.
	 */
	public static void addToWaitingList() {

		Profile p = Profile.getProfile();
		
		if(p != null && 
				!LoginMode.LOGGED_OUT.equals(getLoginMode()) && 
					!"default@cardgame.example".equals(p.emailId)){
			
			JedisService.zadd("waiting_tute", System.currentTimeMillis(), p.emailId, new Callback<String>() {
				
				@Override
				public void onCallback(String pCallbackValue) {
					LogUtil.i("addToWaitingList(): " + pCallbackValue);
				}
			});
		}
	}
	
	/**
	 * Removes the local email from "waiting_tute" and also from "playing", which gets no response
	 * callback.
	 */
	public static void leaveWaitingList() {
		
		Profile p = Profile.getProfile();

		if(p != null && 
				!LoginMode.LOGGED_OUT.equals(getLoginMode()) && 
					!"default@cardgame.example".equals(p.emailId)){
			
			JedisService.zrem("waiting_tute", p.emailId, new Callback<String>() {
				
				@Override
				public void onCallback(String pCallbackValue) {
					LogUtil.i("leaveWaitingList(): " + pCallbackValue);
				}
			});

			JedisService.zrem("playing", p.emailId, null);
		}
	}
	
	/**
	 * Removes the local email from "new_connected" and from "playing", under the same guard.
	 */
	public static void leaveConnectedList(){
		
		Profile p = Profile.getProfile();

		if(p != null && 
				!LoginMode.LOGGED_OUT.equals(getLoginMode()) && 
					!"default@cardgame.example".equals(p.emailId)){

			JedisService.zrem("new_connected", p.emailId, new Callback<String>() {
				
				@Override
				public void onCallback(String pCallbackValue) {
					LogUtil.i("leaveConnectedList(): " + pCallbackValue);
				}
			});

			JedisService.zrem("playing", p.emailId, null);
		}
	}

	/**
	 * Removes the local email from "playing" only; logged-out and default profiles are skipped.
	 */
	public static void leavePlayingList(){
		
		Profile p = Profile.getProfile();

		if(p != null && 
				!LoginMode.LOGGED_OUT.equals(getLoginMode()) && 
					!"default@cardgame.example".equals(p.emailId)){

			JedisService.zrem("playing", p.emailId, null);
		}
	}

	/**
	 * Adds the local email to "playing", scored with the current time in milliseconds.
	 */
	public static void addToPlayingList(){

		Profile p = Profile.getProfile();

		if(p != null && 
				!LoginMode.LOGGED_OUT.equals(getLoginMode()) && 
					!"default@cardgame.example".equals(p.emailId)){

			JedisService.zadd("playing", System.currentTimeMillis(), Profile.getProfile().emailId, new Callback<String>() {
				@Override
				public void onCallback(String pCallbackValue) {
					LogUtil.i("addToPlayingList(): " + pCallbackValue);
				}
			});

		}
	}

    /**
     * Joins up to 48 friend ids with commas and no trailing comma: three users give "a,b,c". A
     * null list gives an empty string.
     */
    public static String getRandomFriendsAsString(ArrayList<User> pUsers) {

		String ids = "";
		
		if(pUsers == null) return ids;

		int limit;

		if(pUsers.size() > 48){
			limit = 48;
		} else {
			limit = pUsers.size();
		}

		int rnd = 0;

		ArrayList<String> values = new ArrayList<String>();

		for(int i = 0; i < limit; i++){

			// Above 48 users, each of the 48 picks is random with replacement, so the result can
			// repeat an id; at 48 or fewer, every user is taken in order.
			if(pUsers.size() > 48){
				rnd = MathUtils.random(pUsers.size() - 1);
			} else {
				rnd = i;
			}

			User user = pUsers.get(rnd);

            ids += user.facebookId + ",";
            values.add(user.facebookId);
		}
		
		if(!"".equals(ids))
			ids = ids.substring(0, ids.lastIndexOf(","));

		return ids;
	}

	/**
	 * Fills the modal with the localized no-connection title and body and a single OK button.
	 */
	public static void showNoConnectionModal(GenericModal modal) {
		modal.show(Tools.getString("modal_no_connection_title"), Tools.getString("modal_no_connection_body"), Tools.getString("ok"));
	}

    /**
     * Plays "sfx/" + sound + ".mp3"; the sound must already be loaded in the asset manager.
     */
    public static void playSound(String sound) {
        SoundsPlayer.getInstance().playSound(AssetsHandler.getInstance().assetManager.get("sfx/"+sound+".mp3", Sound.class));
    }

    /**
     * Describes a duration in its largest whole unit below the next threshold, followed by the
     * localized "left". 90000 ms gives 90 seconds and 1 minute, so the minute branch returns "1"
     * with the singular unit. Thirty days or more give "long_time_left".
     */
    public static String convertMSLeft(long ms){

        String result = "";

        // Each unit is the total truncated in that unit, not a remainder, and abs lets negative
        // durations read like positive ones.
        int seconds = Math.abs((int) TimeUnit.MILLISECONDS.toSeconds(ms));
        int minutes = Math.abs((int) TimeUnit.MILLISECONDS.toMinutes(ms));
        int hours = Math.abs((int) TimeUnit.MILLISECONDS.toHours(ms));
        int days = Math.abs((int) TimeUnit.MILLISECONDS.toDays(ms));

        if(seconds < 60 && minutes == 0){

            String t;

            // Counts of 0 and 1 both use the singular unit, because only counts above 1 take the
            // plural.
            if(seconds > 1)
                t = getString("seconds");
            else
                t = getString("second");

            result = seconds + " " + t + getString("left");

        } else if(minutes < 60 && hours == 0){

            String t;

            if(minutes > 1)
                t = getString("minutes");
            else
                t = getString("minute");

            result = minutes + " " + t + getString("left");

        } else if(hours < 24 && days == 0){

            String t;

            if(hours > 1)
                t = getString("hours");
            else
                t = getString("hour");

            result = hours + " " + t + getString("left");

        } else if(days < 30){
            result = days + " " + (days > 1 ? getString("days" ): getString("day")) + getString("left");
        } else {
            result = getString("long_time_left");
        }

        return result;
    }

    /**
     * Same selection as convertMSLeft, but it appends "ago" and uses "long_time" for 30 days or
     * more.
     */
    public static String convertMS(long ms){

        String result = "";

        int seconds = Math.abs((int) TimeUnit.MILLISECONDS.toSeconds(ms));
        int minutes = Math.abs((int) TimeUnit.MILLISECONDS.toMinutes(ms));
        int hours = Math.abs((int) TimeUnit.MILLISECONDS.toHours(ms));
        int days = Math.abs((int) TimeUnit.MILLISECONDS.toDays(ms));

        if(seconds < 60 && minutes == 0){

            String t;

            if(seconds > 1)
                t = getString("seconds");
            else
                t = getString("second");

            result = seconds + " " + t + getString("ago");

        } else if(minutes < 60 && hours == 0){

            String t;

            if(minutes > 1)
                t = getString("minutes");
            else
                t = getString("minute");

            result = minutes + " " + t + getString("ago");

        } else if(hours < 24 && days == 0){

            String t;

            if(hours > 1)
                t = getString("hours");
            else
                t = getString("hour");

            result = hours + " " + t + getString("ago");

        } else if(days < 30){
            result = days + " " + (days > 1 ? getString("days" ): getString("day")) + getString("ago");
        } else {
            result = getString("long_time");
        }

        return result;
    }

    /**
     * Whole hours in ms, truncated, with the sign dropped.
     */
    public static int convertMSToHours(long ms){

        int hours = Math.abs((int) TimeUnit.MILLISECONDS.toHours(ms));

        return hours;
    }

    /**
     * Formats seconds as mm:ss with both parts zero-padded, dropping whole hours: 3725 seconds
     * gives 1 hour, 2 minutes and 5 seconds, which prints as "02:05".
     */
    public static String timeConversion(int totalSeconds) {

        final int MINUTES_IN_AN_HOUR = 60;
        final int SECONDS_IN_A_MINUTE = 60;

        int hours = totalSeconds / MINUTES_IN_AN_HOUR / SECONDS_IN_A_MINUTE;
        int minutes = (totalSeconds - hoursToSeconds(hours)) / SECONDS_IN_A_MINUTE;
        int seconds = totalSeconds - (hoursToSeconds(hours) + minutesToSeconds(minutes));

        String min = "";
        String result = "";

        if(minutes < 10)
            min = "0" + minutes;
        else
            min = ""+minutes;

        result = min + ":" + (seconds < 10 ? "0" + seconds : ""+seconds);

        return result;
    }

    /**
     * Minutes left after removing whole hours: 3725 seconds gives 2.
     */
    public static int secondsToMinutes(int totalSeconds) {

        int hours = totalSeconds / MINUTES_IN_AN_HOUR / SECONDS_IN_A_MINUTE;
        int minutes = (totalSeconds - hoursToSeconds(hours)) / SECONDS_IN_A_MINUTE;

        return minutes;
    }

    public static int hoursToSeconds(int hours) {
        return hours * MINUTES_IN_AN_HOUR * SECONDS_IN_A_MINUTE;
    }

    public static int minutesToSeconds(int minutes) {
        return minutes * SECONDS_IN_A_MINUTE;
    }

    /**
     * These three helpers truncate a millisecond value to whole minutes, hours or seconds without
     * taking the absolute value.
     */
    public static long getMinsFromTimestamp(long timestamp){
       return TimeUnit.MILLISECONDS.toMinutes(timestamp);
    }

    public static long getHoursFromTimestamp(long timestamp){
        return TimeUnit.MILLISECONDS.toHours(timestamp);
    }

    public static long getSecondsFromTimestamp(long timestamp){
        return TimeUnit.MILLISECONDS.toSeconds(timestamp);
    }

	/**
	 * Forwards to the full overload with no key.
	 */
	public static void sendGcmMessage(String matchId, String regId, String emailId, String oppEmailId, String title, String body) {
		sendGcmMessage(matchId, regId, emailId, oppEmailId, title, body, null);
	}

	/**
	 * Builds a push payload and appends its JSON to the "gcm_messages" list. The callback logs
	 * success only when the reply passes isValidString.
	 */
	public static void sendGcmMessage(final String matchId, final String regId, String emailId, String oppEmailId, String title, String body, String key){

		Content content = new Content();
		content.registrationId = regId;
		content.title = title;
		content.body = body;

		Data data = new Data();
		data.matchId = matchId;
		// The payload's emailId is filled from oppEmailId and its oppEmailId from emailId, so the
		// two players are named crosswise to the parameters.
		data.emailId = oppEmailId;
		data.oppEmailId = emailId;

		if(key != null)
			data.key = key;

		content.data = data;

		JedisService.rpush("gcm_messages", content.toJson(), new Callback<String>() {
			@Override
			public void onCallback(String pCallbackValue) {
				if(Tools.isValidString(pCallbackValue)){
					LogUtil.i("Message added to queue. Reg id: " + regId);
				}else{
					LogUtil.i("Message COULD NOT be added to queue.");
				}
			}
		});
	}

}
