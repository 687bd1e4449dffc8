/*
 * Builds a score modal over a dimmed stage and fills it from a Match at the end of a round or
 * match. The constructor creates the whole actor tree once, names the actors, and adds it to the
 * stage hidden. show then looks those actors up by name and refreshes title, buttons, row layout,
 * names, scores, avatars and loser data in a fixed order, and may start a countdown. The buttons
 * and the countdown both call the public callback fields, or close() when a field is null. close()
 * stops the timer and hides the group, but the actors stay on the stage so the same instance can
 * be shown again.
 */
package com.lordalin.tute.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.tute.model.Match;
import com.lordalin.tute.model.User;
import com.lordalin.tute.ui.OverlayerActor;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.LocalCache;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.Tools;

import java.util.ArrayList;

public class IngameModal {

	/**
	 * True from the start of show until close; the countdown task checks it so that it does
	 * nothing once the modal has been closed.
	 */
	private boolean mIsShowing;
	private Stage mStage;
	/**
	 * Panel sized to the background image. Every row, button, label and the message bar are
	 * children of it, so moving it moves them all.
	 */
	private Group mModal;
	private Image mBkgImage;
	private Image mHeaderImage;
	private Label mLabelTitle;
	private TextButton mPositiveButton;
	private TextButton mNegativeButton;
	/**
	 * Called by the positive button and by the countdown. When null, both just call close(). When
	 * set, the modal does not close itself, so the callback must call close() if it wants the
	 * modal hidden.
	 */
	public Callback<Object> positiveCallback;
	/**
	 * Cached in the constructor so accomodateRows can restack the rows without looking up the row
	 * images again.
	 */
	private float rowOneHeight;
	private float rowTwoHeight;
	/**
	 * Wraps the three row groups so showMessageBar can move all rows with a single setY.
	 */
	private Group mGroupRows;
	/**
	 * Called by the negative button. When null, that button just calls close().
	 */
	public Callback<Object> negativeCallback;
	/**
	 * Top-level group that is added to the stage: the full-stage overlay with the panel on top of
	 * it. Hiding or showing this group hides or shows the whole modal.
	 */
	private Group mModalGroup;
	/**
	 * Holds the Timer from the most recent startTimer. close() stops only this one.
	 */
	private Timer mTimer;
	/**
	 * Countdown value in one-second ticks. The task fires when it reads 0.
	 */
	private int mRemainingTime;
	/**
	 * Base countdown length in ticks. startTimer adds 4 more for cabron matches.
	 */
	private final static int END_OF_ROUND_MODAL_TIME = 6;

	public IngameModal(Stage pStage) {
		mStage = pStage;

		/** Modal background image. **/
		mBkgImage = new Image(AssetsHandler.getInstance().findRegion("modal_ingame_bkg"));
		// Centers the panel on the stage. Example: a 1280x720 stage with a 1000x600 background
		// gives modalX = 640 - 500 = 140 and modalY = 360 - 300 = 60.
		float modalX = (mStage.getWidth() / 2f) - (mBkgImage.getWidth() / 2f);
		float modalY = (mStage.getHeight() / 2f) - (mBkgImage.getHeight() / 2f);
		mModal = new Group();
		mModal.setPosition(modalX, modalY);
		mModal.setWidth(mBkgImage.getWidth());
		mModal.setHeight(mBkgImage.getHeight());
		mModal.addActor(mBkgImage);

		/** Header image. **/
		mHeaderImage = new Image(AssetsHandler.getInstance().findRegion("header_round"));
		// Centers the header horizontally and sets its bottom at the panel height minus half the
		// header height, so half of the header sticks out above the panel.
		mHeaderImage.setPosition((mModal.getWidth() / 2f) - (mHeaderImage.getWidth() / 2f),
				(mModal.getHeight() - (mHeaderImage.getHeight() / 2f)));
		mModal.addActor(mHeaderImage);

		/** Label style. **/
		LabelStyle lblStyleTitle = new LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone_b_100"),
				Color.WHITE);
		mLabelTitle = new Label("", lblStyleTitle);
		mLabelTitle.setAlignment(Align.center);
		// The title label takes the header's bounds, so the text sits centered on the header
		// image.
		mLabelTitle.setBounds(mHeaderImage.getX(), mHeaderImage.getY(), mHeaderImage.getWidth(),
				mHeaderImage.getHeight());
		mLabelTitle.setWrap(true);
		// Touch is disabled so the label never takes input meant for actors below it.
		mLabelTitle.setTouchable(Touchable.disabled);
		mModal.addActor(mLabelTitle);

		/** Positive and Negative buttons. **/
		TextButtonStyle style = Tools.getModalButtonStyle();
		mPositiveButton = new TextButton(Tools.getString("ok"), style);
		// Same rule as the countdown: with no positiveCallback the click only closes the modal;
		// otherwise it only forwards to the callback.
		mPositiveButton.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				if (positiveCallback == null) {
					close();
				} else
					positiveCallback.onCallback(null);
			}
		});
		mModal.addActor(mPositiveButton);

		mNegativeButton = new TextButton(Tools.getString("cancel"), style);
		mNegativeButton.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				if (negativeCallback == null)
					close();
				else
					negativeCallback.onCallback(null);
			}
		});
		// Starts centered just below the panel edge and hidden. updateButtons sets its real
		// position and visibility on every show.
		mNegativeButton.setPosition((mModal.getWidth() / 2f) - (mNegativeButton.getWidth() / 2f),
				-Tools.getScreenPixels(20));
		mNegativeButton.setVisible(false);
		mModal.addActor(mNegativeButton);

		/** Header labels style. **/
		LabelStyle lblStyleHeaders = new LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone"), new Color(
				1f, 223f / 255f, 90f / 255f, 1f));

		/** Cabron label style. **/
		LabelStyle lblStyleCabron = new LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone"), Color.WHITE);

		/** Rows. **/
		Group groupOne = new Group(); // First row.
		// Actors are named so that show and the update methods can find them with findActor. A
		// renamed actor makes those lookups return null, and the next cast-and-call fails.
		groupOne.setName("groupOne");
		Image rowOne = new Image(AssetsHandler.getInstance().findRegion("modal_row"));
		// Row one uses the "modal_row" image while rows two and three use "modal_row_middle". This
		// height is cached for accomodateRows.
		rowOneHeight = rowOne.getHeight();
		// Places row one 120 screen pixels below the panel top. accomodateRows moves it to 200
		// when the match is not a threesome.
		groupOne.setPosition((mModal.getWidth() / 2f) - (rowOne.getWidth() / 2f), (mModal.getHeight()
				- rowOne.getHeight() - Tools.getScreenPixels(120)));
		groupOne.addActor(rowOne);

		// Win and lose masks share one position, inset 3 and 3.5 screen pixels, and both start
		// hidden. updateTitle and updateCabronData switch them on.
		Image rowOneWin = new Image(AssetsHandler.getInstance().findRegion("modal_row_middle_win")); // Winner mask.
		rowOneWin.setName("rowOneWin");
		Image rowOneLose = new Image(AssetsHandler.getInstance().findRegion("modal_row_middle_lose")); // Loser mask.
		rowOneLose.setName("rowOneLose");
		rowOneWin.setPosition(rowOne.getX() + Tools.getScreenPixels(3), rowOne.getY() + Tools.getScreenPixels(3.5f));
		rowOneLose.setPosition(rowOneWin.getX(), rowOneWin.getY());
		rowOneLose.setVisible(false);
		rowOneWin.setVisible(false);
		// The lose mask is added before the win mask, so the win mask draws on top if both are
		// visible.
		groupOne.addActor(rowOneLose);
		groupOne.addActor(rowOneWin);

		// Scale for every avatar image inside its frame.
		float sc = 0.49f;
		Image frameAvatarOne = new Image(AssetsHandler.getInstance().findRegion("modal_user_frame_one"));
		frameAvatarOne.setName("frameAvatarOne");
		frameAvatarOne.setPosition(groupOne.getX() - Tools.getScreenPixels(50),
				(rowOne.getHeight() / 2f) - (frameAvatarOne.getHeight() / 2f) - Tools.getScreenPixels(35));
		Image avatarOne = new Image(AssetsHandler.getInstance().findRegion("default_man"));
		avatarOne.setName("avatarOne");
		avatarOne.setScale(sc);
		// Centers the scaled avatar inside the frame using the scaled size. Example: with a
		// 200-wide frame at x = 0 and a 200-wide avatar, x = 100 - (200 × 0.49) / 2 = 51.
		avatarOne.setPosition(frameAvatarOne.getX() + (frameAvatarOne.getWidth() / 2f) - (avatarOne.getWidth() * sc)
				/ 2f,
				(frameAvatarOne.getY() + (frameAvatarOne.getHeight() / 2f) - (avatarOne.getHeight() / 2f) * sc));
		// The avatar is added before its frame, so the frame draws over the avatar's edges.
		groupOne.addActor(avatarOne);
		groupOne.addActor(frameAvatarOne);

		Image frameAvatarTwo = new Image(AssetsHandler.getInstance().findRegion("modal_user_frame_two"));
		frameAvatarTwo.setName("frameAvatarTwo");
		// The second frame sits one frame-width to the right of the first. accomodateRows hides it
		// for matches that are not pairs.
		frameAvatarTwo.setPosition(groupOne.getX() + frameAvatarTwo.getWidth() - Tools.getScreenPixels(20),
				(rowOne.getHeight() / 2f) - (frameAvatarTwo.getHeight() / 2f) - Tools.getScreenPixels(35));
		Image avatarTwo = new Image(AssetsHandler.getInstance().findRegion("default_man"));
		avatarTwo.setName("avatarTwo");
		avatarTwo.setScale(sc);
		avatarTwo.setPosition(frameAvatarTwo.getX() + (frameAvatarTwo.getWidth() / 2f) - (avatarTwo.getWidth() * sc)
				/ 2f,
				(frameAvatarTwo.getY() + (frameAvatarTwo.getHeight() / 2f) - (avatarTwo.getHeight() / 2f) * sc));
		groupOne.addActor(avatarTwo);
		groupOne.addActor(frameAvatarTwo);

		// The column headers run left to right with offsets of 132, 129, 169 and 132 screen
		// pixels. The value labels of each row use offsets of 132, 130, 170 and 130, so values
		// line up under their headers.
		Label bazas = new Label(Tools.getString("bazas"), lblStyleHeaders);
		bazas.setTouchable(Touchable.disabled);
		bazas.setEllipsis(true);
		bazas.setAlignment(Align.center);
		bazas.setBounds(Tools.getScreenPixels(45), (rowOne.getHeight() - Tools.getScreenPixels(138)), rowOne.getWidth(),
				rowOne.getHeight());
		groupOne.addActor(bazas);

		Label cantes = new Label(Tools.getString("cantes"), lblStyleHeaders);
		cantes.setTouchable(Touchable.disabled);
		cantes.setEllipsis(true);
		cantes.setAlignment(Align.center);
		cantes.setBounds(bazas.getX() + Tools.getScreenPixels(132), bazas.getY(), bazas.getWidth(), bazas.getHeight());
		groupOne.addActor(cantes);

		Label label10 = new Label(Tools.getString("10"), lblStyleHeaders);
		label10.setTouchable(Touchable.disabled);
		label10.setEllipsis(true);
		label10.setAlignment(Align.center);
		label10.setBounds(cantes.getX() + Tools.getScreenPixels(129), cantes.getY(), cantes.getWidth(),
				cantes.getHeight());
		groupOne.addActor(label10);

		Label round = new Label(Tools.getString("round"), lblStyleHeaders);
		round.setTouchable(Touchable.disabled);
		round.setEllipsis(true);
		round.setAlignment(Align.center);
		round.setBounds(label10.getX() + Tools.getScreenPixels(169), label10.getY(), label10.getWidth(),
				label10.getHeight());
		groupOne.addActor(round);

		Label games = new Label(Tools.getString("games"), lblStyleHeaders);
		games.setTouchable(Touchable.disabled);
		games.setEllipsis(true);
		games.setAlignment(Align.center);
		games.setBounds(round.getX() + Tools.getScreenPixels(132), round.getY(), round.getWidth(), round.getHeight());
		groupOne.addActor(games);

		LabelStyle lblStyleNameOne = new LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone"), new Color(
				254f / 255f, 212f / 255f, 43f / 255f, 1f));
		LabelStyle lblStyleNameTwo = new LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone"), new Color(
				214f / 255f, 109f / 255f, 18f / 255f, 1f));
		// updateNames replaces this text on every show.
		Label nameOneRowOne = new Label("Alex", lblStyleNameOne);
		nameOneRowOne.setName("nameOneRowOne");
		nameOneRowOne.setTouchable(Touchable.disabled);
		nameOneRowOne.setEllipsis(true);
		nameOneRowOne.setAlignment(Align.left);
		// Name labels sit to the right of both avatar frames, starting two frame-widths plus 90
		// screen pixels in. The second name is 53 screen pixels lower.
		nameOneRowOne.setBounds(frameAvatarTwo.getWidth() * 2f + Tools.getScreenPixels(90), -Tools.getScreenPixels(10),
				rowOne.getWidth(), rowOne.getHeight());
		groupOne.addActor(nameOneRowOne);

		Label nameTwoRowOne = new Label("Sam", lblStyleNameTwo);
		nameTwoRowOne.setName("nameTwoRowOne");
		nameTwoRowOne.setTouchable(Touchable.disabled);
		nameTwoRowOne.setEllipsis(true);
		nameTwoRowOne.setAlignment(Align.left);
		nameTwoRowOne.setBounds(nameOneRowOne.getX(), -Tools.getScreenPixels(63), nameOneRowOne.getWidth(),
				nameOneRowOne.getHeight());
		groupOne.addActor(nameTwoRowOne);

		// updateData replaces this value and the other value labels in this row on every show.
		Label bazasR1 = new Label("89", lblStyleHeaders);
		bazasR1.setName("bazasR1");
		bazasR1.setTouchable(Touchable.disabled);
		bazasR1.setEllipsis(true);
		bazasR1.setAlignment(Align.center);
		bazasR1.setBounds(Tools.getScreenPixels(45), -Tools.getScreenPixels(37), rowOne.getWidth(), rowOne.getHeight());
		groupOne.addActor(bazasR1);

		Label cantesR1 = new Label("40", lblStyleHeaders);
		cantesR1.setName("cantesR1");
		cantesR1.setTouchable(Touchable.disabled);
		cantesR1.setEllipsis(true);
		cantesR1.setAlignment(Align.center);
		cantesR1.setBounds(bazasR1.getX() + Tools.getScreenPixels(132), bazasR1.getY(), rowOne.getWidth(),
				rowOne.getHeight());
		groupOne.addActor(cantesR1);

		Label tenR1 = new Label("10", lblStyleHeaders);
		tenR1.setName("tenR1");
		tenR1.setTouchable(Touchable.disabled);
		tenR1.setEllipsis(true);
		tenR1.setAlignment(Align.center);
		tenR1.setBounds(cantesR1.getX() + Tools.getScreenPixels(130), bazasR1.getY(), rowOne.getWidth(),
				rowOne.getHeight());
		groupOne.addActor(tenR1);

		Label roundR1 = new Label("139", lblStyleHeaders);
		roundR1.setName("roundR1");
		roundR1.setTouchable(Touchable.disabled);
		roundR1.setEllipsis(true);
		roundR1.setAlignment(Align.center);
		roundR1.setBounds(tenR1.getX() + Tools.getScreenPixels(170), bazasR1.getY(), rowOne.getWidth(),
				rowOne.getHeight());
		groupOne.addActor(roundR1);

		Label gamesR1 = new Label("1/2", lblStyleHeaders);
		gamesR1.setName("gamesR1");
		gamesR1.setTouchable(Touchable.disabled);
		gamesR1.setEllipsis(true);
		gamesR1.setAlignment(Align.center);
		gamesR1.setBounds(roundR1.getX() + Tools.getScreenPixels(130), bazasR1.getY(), rowOne.getWidth(),
				rowOne.getHeight());
		groupOne.addActor(gamesR1);

		// Shares its x and y with roundR1 but is limited to 155 screen pixels wide and wraps, so
		// loser text from updateCabronData appears over the round column.
		Label lblCabronOne = new Label("", lblStyleCabron);
		lblCabronOne.setName("lblCabronOne");
		lblCabronOne.setTouchable(Touchable.disabled);
		lblCabronOne.setWrap(true);
		lblCabronOne.setAlignment(Align.center);
		lblCabronOne.setBounds(roundR1.getX(), roundR1.getY(), Tools.getScreenPixels(155), rowOne.getHeight());
		groupOne.addActor(lblCabronOne);

		Group groupTwo = new Group();
		groupTwo.setName("groupTwo");
		Image rowTwo = new Image(AssetsHandler.getInstance().findRegion("modal_row_middle"));
		rowTwoHeight = rowTwo.getHeight();
		// Row two goes 30 screen pixels below row one. Its position is computed from groupOne's
		// position as set here, so later calls to accomodateRows restack both rows explicitly.
		groupTwo.setPosition(groupOne.getX(),
				(groupOne.getY() - rowTwo.getHeight() - Tools.getScreenPixels(30)));
		groupTwo.addActor(rowTwo);

		Image rowTwoWin = new Image(AssetsHandler.getInstance().findRegion("modal_row_middle_win"));
		rowTwoWin.setName("rowTwoWin");
		Image rowTwoLose = new Image(AssetsHandler.getInstance().findRegion("modal_row_middle_lose"));
		rowTwoLose.setName("rowTwoLose");
		rowTwoWin.setPosition(rowTwo.getX() + Tools.getScreenPixels(3), rowTwo.getY() + Tools.getScreenPixels(3.5f));
		rowTwoLose.setPosition(rowTwoWin.getX(), rowTwoWin.getY());
		rowTwoLose.setVisible(false);
		rowTwoWin.setVisible(false);
		groupTwo.addActor(rowTwoLose);
		groupTwo.addActor(rowTwoWin);

		Image frameOneRowTwo = new Image(AssetsHandler.getInstance().findRegion("modal_user_frame_one"));
		// Reuses row one's frame names. Lookups are made on groupTwo, so they resolve to these
		// frames and not to row one's. A lookup from mModal would reach row one's first.
		frameOneRowTwo.setName("frameAvatarOne");
		frameOneRowTwo.setPosition(groupOne.getX() - Tools.getScreenPixels(50),
				(rowTwo.getHeight() / 2f) - (frameOneRowTwo.getHeight() / 2f));
		Image avatarOneRowTwo = new Image(AssetsHandler.getInstance().findRegion("default_man"));
		avatarOneRowTwo.setName("avatarOneRowTwo");
		avatarOneRowTwo.setScale(sc);
		avatarOneRowTwo.setPosition(
				frameOneRowTwo.getX() + (frameOneRowTwo.getWidth() / 2f) - (avatarOneRowTwo.getWidth() * sc) / 2f,
				(frameOneRowTwo.getY() + (frameOneRowTwo.getHeight() / 2f) - (avatarOneRowTwo.getHeight() / 2f) * sc));
		groupTwo.addActor(avatarOneRowTwo);
		groupTwo.addActor(frameOneRowTwo);

		Image frameTwoRowTwo = new Image(AssetsHandler.getInstance().findRegion("modal_user_frame_two"));
		frameTwoRowTwo.setName("frameAvatarTwo");
		frameTwoRowTwo.setPosition(groupTwo.getX() + frameTwoRowTwo.getWidth() - Tools.getScreenPixels(20),
				(rowTwo.getHeight() / 2f) - (frameTwoRowTwo.getHeight() / 2f));
		Image avatarTwoRowTwo = new Image(AssetsHandler.getInstance().findRegion("default_man"));
		avatarTwoRowTwo.setName("avatarTwoRowTwo");
		avatarTwoRowTwo.setScale(sc);
		avatarTwoRowTwo.setPosition(
				frameTwoRowTwo.getX() + (frameTwoRowTwo.getWidth() / 2f) - (avatarTwoRowTwo.getWidth() * sc) / 2f,
				(frameTwoRowTwo.getY() + (frameTwoRowTwo.getHeight() / 2f) - (avatarTwoRowTwo.getHeight() / 2f) * sc));
		groupTwo.addActor(avatarTwoRowTwo);
		groupTwo.addActor(frameTwoRowTwo);

		Label nameOneRowTwo = new Label("Alex", lblStyleNameOne);
		nameOneRowTwo.setName("nameOneRowTwo");
		nameOneRowTwo.setTouchable(Touchable.disabled);
		nameOneRowTwo.setEllipsis(true);
		nameOneRowTwo.setAlignment(Align.left);
		// Row two's names sit 25 screen pixels higher than row one's, which use -10, because row
		// two's frames are not shifted down by 35 screen pixels as row one's are.
		nameOneRowTwo.setBounds(frameAvatarTwo.getWidth() * 2f + Tools.getScreenPixels(90),
				Tools.getScreenPixels(25), rowTwo.getWidth(), rowTwo.getHeight());
		groupTwo.addActor(nameOneRowTwo);

		Label nameTwoRowTwo = new Label("Sam", lblStyleNameTwo);
		nameTwoRowTwo.setName("nameTwoRowTwo");
		nameTwoRowTwo.setTouchable(Touchable.disabled);
		nameTwoRowTwo.setEllipsis(true);
		nameTwoRowTwo.setAlignment(Align.left);
		nameTwoRowTwo.setBounds(nameOneRowTwo.getX(), (nameOneRowTwo.getY() - Tools.getScreenPixels(53)),
				nameOneRowTwo.getWidth(), nameOneRowTwo.getHeight());
		groupTwo.addActor(nameTwoRowTwo);

		Label bazasR2 = new Label("89", lblStyleHeaders);
		bazasR2.setName("bazasR2");
		bazasR2.setTouchable(Touchable.disabled);
		bazasR2.setEllipsis(true);
		bazasR2.setAlignment(Align.center);
		bazasR2.setBounds(Tools.getScreenPixels(45), 0, rowTwo.getWidth(), rowTwo.getHeight());
		groupTwo.addActor(bazasR2);

		Label cantesR2 = new Label("40", lblStyleHeaders);
		cantesR2.setName("cantesR2");
		cantesR2.setTouchable(Touchable.disabled);
		cantesR2.setEllipsis(true);
		cantesR2.setAlignment(Align.center);
		cantesR2.setBounds(bazasR2.getX() + Tools.getScreenPixels(132), bazasR2.getY(), rowTwo.getWidth(),
				rowTwo.getHeight());
		groupTwo.addActor(cantesR2);

		Label tenR2 = new Label("10", lblStyleHeaders);
		tenR2.setName("tenR2");
		tenR2.setTouchable(Touchable.disabled);
		tenR2.setEllipsis(true);
		tenR2.setAlignment(Align.center);
		tenR2.setBounds(cantesR2.getX() + Tools.getScreenPixels(130), bazasR2.getY(), rowTwo.getWidth(),
				rowTwo.getHeight());
		groupTwo.addActor(tenR2);

		Label roundR2 = new Label("139", lblStyleHeaders);
		roundR2.setName("roundR2");
		roundR2.setTouchable(Touchable.disabled);
		roundR2.setEllipsis(true);
		roundR2.setAlignment(Align.center);
		roundR2.setBounds(tenR2.getX() + Tools.getScreenPixels(170), bazasR2.getY(), rowTwo.getWidth(),
				rowTwo.getHeight());
		groupTwo.addActor(roundR2);

		Label gamesR2 = new Label("1/2", lblStyleHeaders);
		gamesR2.setName("gamesR2");
		gamesR2.setTouchable(Touchable.disabled);
		gamesR2.setEllipsis(true);
		gamesR2.setAlignment(Align.center);
		gamesR2.setBounds(roundR2.getX() + Tools.getScreenPixels(130), bazasR2.getY(), rowTwo.getWidth(),
				rowTwo.getHeight());
		groupTwo.addActor(gamesR2);

		Label lblCabronTwo = new Label("", lblStyleCabron);
		lblCabronTwo.setName("lblCabronTwo");
		lblCabronTwo.setTouchable(Touchable.disabled);
		lblCabronTwo.setWrap(true);
		lblCabronTwo.setAlignment(Align.center);
		lblCabronTwo.setBounds(roundR2.getX(), roundR2.getY(), lblCabronOne.getWidth(), rowTwo.getHeight());
		groupTwo.addActor(lblCabronTwo);

		// Row three has a single player slot and is used only in threesome matches. accomodateRows
		// hides it in every other mode.
		Group groupThree = new Group();
		groupThree.setName("groupThree");
		Image rowThree = new Image(AssetsHandler.getInstance().findRegion("modal_row_middle"));
		groupThree.setPosition(groupTwo.getX(), (groupTwo.getY() - rowThree.getHeight() - Tools.getScreenPixels(30)));
		groupThree.addActor(rowThree);

		Image rowThreeWin = new Image(AssetsHandler.getInstance().findRegion("modal_row_middle_win"));
		rowThreeWin.setName("rowThreeWin");
		Image rowThreeLose = new Image(AssetsHandler.getInstance().findRegion("modal_row_middle_lose"));
		rowThreeLose.setName("rowThreeLose");
		rowThreeWin.setPosition(rowThree.getX() + Tools.getScreenPixels(3), rowThree.getY()
				+ Tools.getScreenPixels(3.5f));
		rowThreeLose.setPosition(rowThreeWin.getX(), rowThreeWin.getY());
		rowThreeLose.setVisible(false);
		rowThreeWin.setVisible(false);
		groupThree.addActor(rowThreeLose);
		groupThree.addActor(rowThreeWin);

		Image frameOneRowThree = new Image(AssetsHandler.getInstance().findRegion("modal_user_frame_one"));
		frameOneRowThree.setName("frameAvatarOne");
		frameOneRowThree.setPosition(groupThree.getX() - Tools.getScreenPixels(50),
				(rowThree.getHeight() / 2f) - (frameOneRowThree.getHeight() / 2f));
		Image avatarOneRowThree = new Image(AssetsHandler.getInstance().findRegion("default_man"));
		avatarOneRowThree.setName("avatarOneRowThree");
		avatarOneRowThree.setScale(sc);
		avatarOneRowThree.setPosition(
				frameOneRowThree.getX() + (frameOneRowThree.getWidth() / 2f) - (avatarOneRowThree.getWidth() * sc)
						/ 2f,
				(frameOneRowThree.getY() + (frameOneRowThree.getHeight() / 2f) - (avatarOneRowThree.getHeight() / 2f)
						* sc));
		groupThree.addActor(avatarOneRowThree);
		groupThree.addActor(frameOneRowThree);

		Label nameOneRowThree = new Label("Alex", lblStyleNameOne);
		nameOneRowThree.setName("nameOneRowThree");
		nameOneRowThree.setTouchable(Touchable.disabled);
		nameOneRowThree.setEllipsis(true);
		nameOneRowThree.setAlignment(Align.left);
		// Row three's single name is placed one frame-width plus 60 screen pixels in.
		// accomodateRows moves the first names of rows one and two to this x when the match is not
		// pairs.
		nameOneRowThree.setBounds(frameAvatarTwo.getWidth() + Tools.getScreenPixels(60), Tools.getScreenPixels(0),
				rowTwo.getWidth(), rowTwo.getHeight());
		groupThree.addActor(nameOneRowThree);

		Label bazasR3 = new Label("89", lblStyleHeaders);
		bazasR3.setName("bazasR3");
		bazasR3.setTouchable(Touchable.disabled);
		bazasR3.setEllipsis(true);
		bazasR3.setAlignment(Align.center);
		bazasR3.setBounds(Tools.getScreenPixels(45), 0, rowThree.getWidth(), rowThree.getHeight());
		groupThree.addActor(bazasR3);

		Label cantesR3 = new Label("40", lblStyleHeaders);
		cantesR3.setName("cantesR3");
		cantesR3.setTouchable(Touchable.disabled);
		cantesR3.setEllipsis(true);
		cantesR3.setAlignment(Align.center);
		cantesR3.setBounds(bazasR3.getX() + Tools.getScreenPixels(132), bazasR3.getY(), rowThree.getWidth(),
				rowThree.getHeight());
		groupThree.addActor(cantesR3);

		Label tenR3 = new Label("10", lblStyleHeaders);
		tenR3.setName("tenR3");
		tenR3.setTouchable(Touchable.disabled);
		tenR3.setEllipsis(true);
		tenR3.setAlignment(Align.center);
		tenR3.setBounds(cantesR3.getX() + Tools.getScreenPixels(130), bazasR3.getY(), rowThree.getWidth(),
				rowThree.getHeight());
		groupThree.addActor(tenR3);

		Label roundR3 = new Label("139", lblStyleHeaders);
		roundR3.setName("roundR3");
		roundR3.setTouchable(Touchable.disabled);
		roundR3.setEllipsis(true);
		roundR3.setAlignment(Align.center);
		roundR3.setBounds(tenR3.getX() + Tools.getScreenPixels(170), bazasR3.getY(), rowThree.getWidth(),
				rowThree.getHeight());
		groupThree.addActor(roundR3);

		Label gamesR3 = new Label("1/2", lblStyleHeaders);
		gamesR3.setName("gamesR3");
		gamesR3.setTouchable(Touchable.disabled);
		gamesR3.setEllipsis(true);
		gamesR3.setAlignment(Align.center);
		gamesR3.setBounds(roundR3.getX() + Tools.getScreenPixels(130), bazasR3.getY(), rowThree.getWidth(),
				rowThree.getHeight());
		groupThree.addActor(gamesR3);

		Label lblCabronThree = new Label("", lblStyleCabron);
		lblCabronThree.setName("lblCabronThree");
		lblCabronThree.setTouchable(Touchable.disabled);
		lblCabronThree.setWrap(true);
		lblCabronThree.setAlignment(Align.center);
		lblCabronThree.setBounds(roundR3.getX(), roundR3.getY(), lblCabronOne.getWidth(), rowThree.getHeight());
		groupThree.addActor(lblCabronThree);

		Image messageBar = new Image(AssetsHandler.getInstance().findRegion("message_bar"));
		Label lblMessageBar = new Label("", lblStyleCabron);
		lblMessageBar.setName("lblMessageBar");
		lblMessageBar.setTouchable(Touchable.disabled);
		lblMessageBar.setWrap(true);
		lblMessageBar.setAlignment(Align.center);
		// The text area is inset 20 screen pixels on each side and 10 from the bottom of the bar
		// image.
		lblMessageBar.setBounds(messageBar.getX() + Tools.getScreenPixels(20), messageBar.getY()
				+ Tools.getScreenPixels(10), messageBar.getWidth() - Tools.getScreenPixels(40), messageBar.getHeight());
		Group messageBarGroup = new Group();
		messageBarGroup.setName("messageBarGroup");
		messageBarGroup.addActor(messageBar);
		messageBarGroup.addActor(lblMessageBar);
		// The bar is centered horizontally, 35 screen pixels above the panel bottom, and starts
		// hidden. showMessageBar may raise it by 150.
		messageBarGroup.setPosition((mModal.getWidth() / 2f) - (messageBar.getWidth() / 2f),
				Tools.getScreenPixels(35));
		messageBarGroup.setVisible(false);

		mGroupRows = new Group();
		mGroupRows.addActor(groupOne);
		mGroupRows.addActor(groupTwo);
		mGroupRows.addActor(groupThree);
		mModal.addActor(mGroupRows);

		// Added after the rows, so the bar draws above any row it overlaps.
		mModal.addActor(messageBarGroup);

		// Covers the whole stage with 50% black behind the panel. It is added to mModalGroup
		// before mModal, so it draws underneath the panel.
		OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0,
				0, 0.5f));

		mModalGroup = new Group();
		mModalGroup.addActor(overlayerActor);
		mModalGroup.addActor(mModal);
		mModalGroup.setVisible(false);
		mModalGroup.setName("ingame_modal");
		// The modal is attached to the stage once, here. show and close only toggle visibility and
		// z-order.
		mStage.addActor(mModalGroup);
	}

	/**
	 * Show a message bar under the rows of data. Position of the modal and
	 * buttons depend on the mode.
	 * 
	 * @param pMatch
	 * @param text
	 */
	public void showMessageBar(Match pMatch, String text) {
		// Recursive name lookup from the panel. The bar group is a direct child, and the label is
		// found inside it.
		Group group = (Group) mModal.findActor("messageBarGroup");
		Label lbl = (Label) group.findActor("lblMessageBar");
		lbl.setText(text);

		// In a threesome the third row takes the space, so the buttons drop to below the panel
		// bottom (y = -buttonHeight + 20 screen pixels) instead. In other modes the rows are
		// raised to 70 and the bar is lifted to make room.
		if (pMatch.isThreesome()) { // Threesome.
			mPositiveButton.setY(-mPositiveButton.getHeight() + Tools.getScreenPixels(20));
			mNegativeButton.setY(mPositiveButton.getY());
		} else {
			mGroupRows.setY(Tools.getScreenPixels(70));
			// This is relative to the bar's current y, so each call on this path lifts it a
			// further 150 screen pixels. Nothing in this class moves it back down.
			group.setY(group.getY() + Tools.getScreenPixels(150));
		}
		group.setVisible(true);

		// Re-center the modal vertically, slightly raised.
		float modalY = (mStage.getHeight() / 2f) - (mBkgImage.getHeight() / 2f) + Tools.getScreenPixels(20);
		mModal.setY(modalY);
	}

	/**
	 * Hides the message bar and repositions the buttons.
	 * 
	 * @param pMatch
	 */
	public void hideMessageBar(Match pMatch) {
		Group group = (Group) mModal.findActor("messageBarGroup");
		group.setVisible(false);

		// Resets only the button height to the default 40 used by updateButtons. The rows and the
		// bar keep any offset set earlier by showMessageBar.
		mPositiveButton.setY(Tools.getScreenPixels(40));
		mNegativeButton.setY(mPositiveButton.getY());
	}

	/**
	 * Shows the modal with data and a single positive button.
	 * 
	 * @param pMatch
	 * @param posText
	 */
	public void show(Match pMatch, String posText) {
		// Passing null as the negative text makes updateButtons hide the negative button and
		// center the positive one.
		show(pMatch, posText, null);
	}

	/**
	 * Show the modal. The negative button is shown only when negText is not
	 * null.
	 * 
	 * @param pMatch
	 * @param posText
	 * @param negText
	 */
	public void show(Match pMatch, String posText, String negText) {
		// Set first so that a countdown started below sees the modal as showing.
		mIsShowing = true;

		/** Update the title. **/
		updateTitle(pMatch);

		/** Update buttons. **/
		updateButtons(pMatch, posText, negText);

		/** Accomodate rows accordingly to the mode. **/
		accomodateRows(pMatch);

		/** Update user's names. **/
		updateNames(pMatch);

		/** Update Baza/RoundPoints etc data. **/
		updateData(pMatch);

		/** Update avatars. **/
		updateAvatars(pMatch);

		// Loser data is skipped when the match could not start, so the "couldn't start" message
		// bar below is not replaced or hidden by updateCabronData.
		if (pMatch.isCabron() && !pMatch.matchCoulntStart) {
			/** Update cabron data. **/
			updateCabronData(pMatch);
		}

		/** If match couldn't start. **/
		if (pMatch.matchCoulntStart) {
			showMessageBar(pMatch, Tools.getString("modal_end_of_match_body_13"));
		}

		// toFront puts the modal above any stage actors added after the constructor ran.
		mModalGroup.setVisible(true);
		mModalGroup.toFront();

		/** No timer once the match has ended. **/
		boolean matchEnded = pMatch.checkEndOfMatch();

		/** Start timer, only if Multiplayer. **/
		if (Tools.isMultiplayer(pMatch.mode) && !matchEnded) {
			startTimer(pMatch);
		}
	}

	private void startTimer(Match pMatch) {
		// Cabron matches get 6 + 4 = 10 ticks, all others 6.
		mRemainingTime = END_OF_ROUND_MODAL_TIME;
		if (pMatch.isCabron()) {
			mRemainingTime += 4;
		}
		// A new Timer is created on every call. close() stops whichever one this field currently
		// holds.
		mTimer = new Timer();
		mTimer.scheduleTask(new Timer.Task() {

			@Override
			public void run() {
				// The task is scheduled with delay 0 and interval 1, so it first runs at once,
				// reading 6, and reads 0 on its seventh run, about 6 seconds later (10 for
				// cabron). After firing it keeps decrementing past 0 and never fires again.
				if (mRemainingTime == 0) {
					LogUtil.i("TIMER EXECUTED!!");
					// If the modal was closed without this timer being stopped, reaching zero does
					// nothing.
					if (!mIsShowing) {
						// Modal is no longer showing, no-op.
						LogUtil.i("INGAME MODAL BUTTON CLICKED BUT IGNORED. MODAL MAS NOT SHOWING.");
						return;
					}
					// Same rule as the positive button. When a callback is set it runs, and the
					// timer keeps ticking until close() stops it.
					if (positiveCallback == null) {
						close();
						return;
					} else {
						positiveCallback.onCallback(null);
					}
				}
				mRemainingTime--;
			}
		}, 0, 1); // Every 1 secs
	}

	private void updateCabronData(Match pMatch) {
		ArrayList<User> losers = pMatch.getCabronLosers();
		Group groupOne = (Group) mModal.findActor("groupOne");
		Group groupTwo = (Group) mModal.findActor("groupTwo");
		Group groupThree = (Group) mModal.findActor("groupThree");

		Label cabronOne = (Label) groupOne.findActor("lblCabronOne");
		Label cabronTwo = (Label) groupTwo.findActor("lblCabronTwo");
		Label cabronThree = (Label) groupThree.findActor("lblCabronThree");
		// Clears the loser text and lose masks for all three rows first, so data from an earlier
		// show does not remain when the loser list changes.
		cabronOne.setText("");
		cabronTwo.setText("");
		cabronThree.setText("");

		Image loserOne = (Image) groupOne.findActor("rowOneLose");
		Image loserTwo = (Image) groupTwo.findActor("rowTwoLose");
		Image loserThree = (Image) groupThree.findActor("rowThreeLose");
		loserOne.setVisible(false);
		loserTwo.setVisible(false);
		loserThree.setVisible(false);

		// Each loser is matched against users 0, 1 and 2, which map to rows one, two and three. A
		// loser equal to none of them changes nothing.
		for (User loser : losers) {
			String lostText = pMatch.getCabronStringLost(loser);
			if (loser.equals(pMatch.getUser())) {
				cabronOne.setText(lostText);
				loserOne.setVisible(true);
			} else if (loser.equals(pMatch.getUser(1))) {
				cabronTwo.setText(lostText);
				loserTwo.setVisible(true);
			} else if (loser.equals(pMatch.getUser(2))) {
				cabronThree.setText(lostText);
				loserThree.setVisible(true);
			}
		}

		/** Check for incomplete data: One user lost and the other two still need to play. **/

		boolean userOne = pMatch.getUser().roundsLost >= pMatch.totalRounds ? true : false;
		boolean userTwo = pMatch.getUser(1).roundsLost >= pMatch.totalRounds ? true : false;
		boolean userThree = pMatch.getUser(2).roundsLost >= pMatch.totalRounds ? true : false;
		// Applies only while the match is still running. The first user found to be out decides
		// which two names appear, checked in the order user 0, 1, 2.
		if ((userOne || userTwo || userThree) && !pMatch.checkEndOfMatch()) {
			String nameOne = "";
			String nameTwo = "";
			if (userOne) { // User one has lost.
				nameOne = pMatch.getUser(1).profile.getFirstName();
				nameTwo = pMatch.getUser(2).profile.getFirstName();
			} else if (userTwo) { // User two lost.
				nameOne = pMatch.getUser(0).profile.getFirstName();
				nameTwo = pMatch.getUser(2).profile.getFirstName();
			} else if (userThree) { // User three lost.
				nameOne = pMatch.getUser(0).profile.getFirstName();
				nameTwo = pMatch.getUser(1).profile.getFirstName();
			}
			String msg = Tools.getString("cabron_incumplete_data", nameOne, nameTwo);
			// This can move the rows, the bar or the buttons, because it runs after updateButtons
			// in show.
			showMessageBar(pMatch, msg);
		}

		/** Check for end of match. **/
		if (pMatch.checkEndOfMatch())
			hideMessageBar(pMatch);
	}

	private void updateButtons(Match pMatch, String posText, String negText) {
		mPositiveButton.setText(posText);
		// Two buttons: the positive one ends 20 screen pixels left of center and the negative one
		// starts 50 right of it. Example, reading screen pixels 1:1 with a 1000-wide panel and
		// 200-wide buttons: positive x = 500 - 200 - 20 = 280, negative x = 550.
		if (negText != null) { // Both positive and negative buttons.
			mNegativeButton.setText(negText);
			mNegativeButton.setVisible(true);
			mPositiveButton.setPosition((mModal.getWidth() / 2f) - mPositiveButton.getWidth()
					- Tools.getScreenPixels(20), Tools.getScreenPixels(40));
			mNegativeButton.setPosition((mModal.getWidth() / 2f) + Tools.getScreenPixels(50),
					Tools.getScreenPixels(40));
		} else { // Positive button only.
			mNegativeButton.setVisible(false);
			// Single button: centered and then shifted 20 screen pixels right. With the same
			// numbers, x = 500 - 100 + 20 = 420.
			mPositiveButton.setPosition((mModal.getWidth() / 2f) - mPositiveButton.getWidth() / 2f
					+ Tools.getScreenPixels(20), Tools.getScreenPixels(40));
		}
	}

	private void updateTitle(Match pMatch) {

		/** If match couldn't start. **/
		if (pMatch.matchCoulntStart) {
			mLabelTitle.setText(Tools.getString("no_start"));
		} else

		/** End of match. **/
		if (pMatch.checkEndOfMatch()) {
			Group groupOne = (Group) mModal.findActor("groupOne");
			Group groupTwo = (Group) mModal.findActor("groupTwo");
			Group groupThree = (Group) mModal.findActor("groupThree");
			Image winnerOne = (Image) groupOne.findActor("rowOneWin");
			Image winnerTwo = (Image) groupTwo.findActor("rowTwoWin");
			Image winnerThree = (Image) groupThree.findActor("rowThreeWin");
			// All win masks are reset before one is chosen, so only the current winner's row is
			// highlighted.
			winnerOne.setVisible(false);
			winnerTwo.setVisible(false);
			winnerThree.setVisible(false);

			if (pMatch.isUserMatchWinner()) { // User is winner.
				mHeaderImage.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(
						"header_win")));
				Tools.playSound("winner");
				// A winning user always has row one highlighted. The title text depends only on
				// whether the match is pairs.
				if (pMatch.isPairs()) { // Pairs.
					mLabelTitle.setText(Tools.getString("you_won_22"));
				} else { // Singles or threesome.
					mLabelTitle.setText(Tools.getString("you_won"));
				}
				winnerOne.setVisible(true);
			} else { // Some other player was winner.
				mHeaderImage.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(
						"header_lose")));
				Tools.playSound("loser");
				// In pairs, a loss highlights row two, which is the opposing side.
				if (pMatch.isPairs()) { // Pairs.
					mLabelTitle.setText(Tools.getString("you_lost_22"));
					winnerTwo.setVisible(true);
				} else { // Singles or threesome.
					// If getMatchWinner returns null, or a user other than 1 or 2, no win mask is
					// shown and only the title changes.
					User winner = pMatch.getMatchWinner();
					if (winner != null && winner.equals(pMatch.getUser(1))) { // User two is winner.
						winnerTwo.setVisible(true);
					} else if (winner != null && winner.equals(pMatch.getUser(2))) { // User three is winner.
						winnerThree.setVisible(true);
					}
					mLabelTitle.setText(Tools.getString("you_lost"));
				}
			}
		} else { // End of round.
			// Not the end of the match: the header is reset to the round header, because an
			// earlier end-of-match show may have changed it.
			mHeaderImage.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(
					"header_round")));
			mLabelTitle.setText(Tools.getString("end_of_round"));
		}
	}

	private void updateData(Match pMatch) {
		Group groupOne = (Group) mModal.findActor("groupOne");
		Group groupTwo = (Group) mModal.findActor("groupTwo");
		Group groupThree = (Group) mModal.findActor("groupThree");

		Label bazasR1 = (Label) groupOne.findActor("bazasR1");
		Label cantesR1 = (Label) groupOne.findActor("cantesR1");
		Label tenR1 = (Label) groupOne.findActor("tenR1");
		Label roundR1 = (Label) groupOne.findActor("roundR1");
		Label gamesR1 = (Label) groupOne.findActor("gamesR1");

		// Rows one and two show the aggregate user and opponent totals from Match. Row three reads
		// user 2's fields directly.
		bazasR1.setText("" + pMatch.getTotalUserBazaPoints());
		cantesR1.setText("" + pMatch.getTotalUserCantesPoints());
		tenR1.setText("" + pMatch.getTotalUserLastBazaPoints());
		roundR1.setText("" + pMatch.getTotalUserPoints());
		// The games column shows rounds lost for cabron and rounds won otherwise, over
		// totalRounds. Example: 1 win of 3 shows "1 / 3".
		if (pMatch.isCabron()) { // Cabron game.
			gamesR1.setText(pMatch.getUser().roundsLost + " / " + pMatch.totalRounds);
		} else { // Any other game.
			gamesR1.setText(pMatch.getUser().roundsWon + " / " + pMatch.totalRounds);
		}

		Label bazasR2 = (Label) groupTwo.findActor("bazasR2");
		Label cantesR2 = (Label) groupTwo.findActor("cantesR2");
		Label tenR2 = (Label) groupTwo.findActor("tenR2");
		Label roundR2 = (Label) groupTwo.findActor("roundR2");
		Label gamesR2 = (Label) groupTwo.findActor("gamesR2");

		bazasR2.setText("" + pMatch.getTotalOpponentBazaPoints());
		cantesR2.setText("" + pMatch.getTotalOpponentCantesPoints());
		tenR2.setText("" + pMatch.getTotalOpponentLastBazaPoints());
		roundR2.setText("" + pMatch.getTotalOpponentPoints());
		if (pMatch.isCabron()) {
			gamesR2.setText(pMatch.getUser(1).roundsLost + " / " + pMatch.totalRounds);
		} else {
			gamesR2.setText(pMatch.getUser(1).roundsWon + " / " + pMatch.totalRounds);
		}

		// Row three's labels are written only in a threesome. In other modes accomodateRows hides
		// the row, so its text is left as it was.
		if (pMatch.isThreesome()) {

			Label bazasR3 = (Label) groupThree.findActor("bazasR3");
			Label cantesR3 = (Label) groupThree.findActor("cantesR3");
			Label tenR3 = (Label) groupThree.findActor("tenR3");
			Label roundR3 = (Label) groupThree.findActor("roundR3");
			Label gamesR3 = (Label) groupThree.findActor("gamesR3");

			bazasR3.setText("" + pMatch.getUser(2).bazaPoints);
			cantesR3.setText("" + pMatch.getUser(2).cantesPoints);
			tenR3.setText("" + pMatch.getUser(2).lastBazaPoints);
			roundR3.setText("" + pMatch.getUser(2).getTotalPoints());
			if (pMatch.isCabron()) {
				gamesR3.setText(pMatch.getUser(2).roundsLost + " / " + pMatch.totalRounds);
			} else {
				gamesR3.setText(pMatch.getUser(2).roundsWon + " / " + pMatch.totalRounds);
			}

		}
	}

	/**
	 * Accommodate rows according to the match mode.
	 * 
	 * @param pMatch
	 */
	private void accomodateRows(Match pMatch) {
		Group groupOne = (Group) mModal.findActor("groupOne");
		Group groupTwo = (Group) mModal.findActor("groupTwo");
		Group groupThree = (Group) mModal.findActor("groupThree");

		// Without a third row, rows one and two are moved to 200 screen pixels below the top
		// instead of 120, with the same 30 gap, which centers two rows in the space meant for
		// three.
		if (!pMatch.isThreesome()) { // No threesome, hide row 3.
			groupOne.setY(mModal.getHeight() - rowOneHeight - Tools.getScreenPixels(200));
			groupTwo.setY(groupOne.getY() - rowTwoHeight - Tools.getScreenPixels(30));
			groupThree.setVisible(false);
		}

		// For singles and threesome, each of rows one and two shows one player. Each row's second
		// avatar, frame and name are hidden, and the first name is moved to row three's name x so
		// all names share a column.
		if (!pMatch.isPairs()) { // No pairs, hide the second player of rows 1 and 2 and align their names with row 3.
			Label nameGroupThree = (Label) groupThree.findActor("nameOneRowThree");

			// Avatars.
			Image avatar = (Image) groupOne.findActor("avatarTwo");
			avatar.setVisible(false);
			// Frames.
			Image frame = (Image) groupOne.findActor("frameAvatarTwo");
			frame.setVisible(false);
			// Names.
			Label n = (Label) groupOne.findActor("nameTwoRowOne");
			n.setVisible(false);

			// Frames.
			frame = (Image) groupTwo.findActor("frameAvatarTwo");
			frame.setVisible(false);
			// Names.
			n = (Label) groupTwo.findActor("nameTwoRowTwo");
			n.setVisible(false);
			// Avatar.
			avatar = (Image) groupTwo.findActor("avatarTwoRowTwo");
			avatar.setVisible(false);

			/**
			 * Replace label of the first Group to align with label of the Third
			 * one.
			 **/
			Label nameOne = (Label) groupOne.findActor("nameOneRowOne");
			// Row one's name is lowered to -35, which matches row one's frames being 35 screen
			// pixels lower than those of the other rows.
			nameOne.setPosition(nameGroupThree.getX(), -Tools.getScreenPixels(35));

			/**
			 * Replace label of the second Group to align with label of the Third
			 * one.
			 **/
			Label nameTwo = (Label) groupTwo.findActor("nameOneRowTwo");
			nameTwo.setPosition(nameGroupThree.getX(), 0);
		}
	}

	private void updateNames(Match pMatch) {
		Group groupOne = (Group) mModal.findActor("groupOne");
		Group groupTwo = (Group) mModal.findActor("groupTwo");
		Group groupThree = (Group) mModal.findActor("groupThree");
		Label nameOneRowOne = (Label) groupOne.findActor("nameOneRowOne");
		Label nameTwoRowOne = (Label) groupOne.findActor("nameTwoRowOne");
		Label nameOneRowTwo = (Label) groupTwo.findActor("nameOneRowTwo");
		Label nameTwoRowTwo = (Label) groupTwo.findActor("nameTwoRowTwo");
		Label nameOneRowThree = (Label) groupThree.findActor("nameOneRowThree");
		// Row one always holds user 0 and row two user 1. The second slots only get text in pairs,
		// and row three only in a threesome.
		nameOneRowOne.setText(pMatch.getUser().profile.getFirstName());
		nameOneRowTwo.setText(pMatch.getUser(1).profile.getFirstName());
		if (pMatch.isPairs()) { // Pairs.
			// In pairs, row one's second name is user 0's partner from getPartner, while row two's
			// second name is user 3.
			nameTwoRowOne.setText(pMatch.getPartner(pMatch.getUser()).profile.getFirstName());
			nameTwoRowTwo.setText(pMatch.getUser(3).profile.getFirstName());
		} else if (pMatch.isThreesome()) { // Threesome.
			nameOneRowThree.setText(pMatch.getUser(2).profile.getFirstName());
		}
	}

	private void updateAvatars(Match pMatch) {
		Group groupOne = (Group) mModal.findActor("groupOne");
		Group groupTwo = (Group) mModal.findActor("groupTwo");
		Group groupThree = (Group) mModal.findActor("groupThree");
		Image avatarTwoRowOne = (Image) groupOne.findActor("avatarTwo");
		Image avatarOneRowTwo = (Image) groupTwo.findActor("avatarOneRowTwo");
		Image avatarTwoRowTwo = (Image) groupTwo.findActor("avatarTwoRowTwo");
		Image avatarOneRowThree = (Image) groupThree.findActor("avatarOneRowThree");
		Image userAvatar = (Image) groupOne.findActor("avatarOne");

		/** Update User's avatar. **/
		userAvatar.setDrawable(new TextureRegionDrawable(new TextureRegion(Tools.getAvatarRegion(pMatch.getUser().profile))));
		if (pMatch.getUser().profile.hasFacebook() && !pMatch.getUser().bot) {
			Tools.loadFixedSizeFacebookImage(pMatch.getUser().profile, userAvatar, LocalCache.imagesCache);
		}

		// Pairs: row one's second slot shows user 2 and row two shows users 1 and 3. Each goes
		// through the same bundled-then-Facebook sequence as user 0.
		if (pMatch.isPairs()) { // Pairs.
			avatarTwoRowOne.setDrawable(new TextureRegionDrawable(new TextureRegion(Tools.getAvatarRegion(pMatch
					.getUser(2)))));
			avatarOneRowTwo.setDrawable(new TextureRegionDrawable(new TextureRegion(Tools.getAvatarRegion(pMatch
					.getUser(1)))));
			avatarTwoRowTwo.setDrawable(new TextureRegionDrawable(new TextureRegion(Tools.getAvatarRegion(pMatch
					.getUser(3)))));

			/** Override with FB profile images if available. **/
			if (pMatch.getUser(2).profile.hasFacebook() && !pMatch.getUser(2).bot) {
				Tools.loadFixedSizeFacebookImage(pMatch.getUser(2).profile, avatarTwoRowOne, LocalCache.imagesCache);
			}
			if (pMatch.getUser(1).profile.hasFacebook() && !pMatch.getUser(1).bot) {
				Tools.loadFixedSizeFacebookImage(pMatch.getUser(1).profile, avatarOneRowTwo, LocalCache.imagesCache);
			}
			if (pMatch.getUser(3).profile.hasFacebook() && !pMatch.getUser(3).bot) {
				Tools.loadFixedSizeFacebookImage(pMatch.getUser(3).profile, avatarTwoRowTwo, LocalCache.imagesCache);
			}
		} else if (pMatch.isThreesome()) { // Threesome.
			avatarOneRowTwo.setDrawable(new TextureRegionDrawable(new TextureRegion(Tools.getAvatarRegion(pMatch
					.getUser(1)))));

			/** Override with FB profile images if available. **/
			if (pMatch.getUser(1).profile.hasFacebook() && !pMatch.getUser(1).bot) {
				Tools.loadFixedSizeFacebookImage(pMatch.getUser(1).profile, avatarOneRowTwo, LocalCache.imagesCache);
			}

			avatarOneRowThree.setDrawable(new TextureRegionDrawable(new TextureRegion(Tools.getAvatarRegion(pMatch
					.getUser(2)))));
			/** Override with FB profile images if available. **/
			if (pMatch.getUser(2).profile.hasFacebook() && !pMatch.getUser(2).bot) {
				Tools.loadFixedSizeFacebookImage(pMatch.getUser(2).profile, avatarOneRowThree, LocalCache.imagesCache);
			}
		} else { // No pairs, no threesome.
			avatarOneRowTwo.setDrawable(new TextureRegionDrawable(new TextureRegion(Tools.getAvatarRegion(pMatch
					.getUser(1)))));
			/** Override with FB profile images if available. **/
			if (pMatch.getUser(1).profile.hasFacebook() && !pMatch.getUser(1).bot) {
				Tools.loadFixedSizeFacebookImage(pMatch.getUser(1).profile, avatarOneRowTwo, LocalCache.imagesCache);
			}
		}

	}

	public void close() {
		// Clears pending actions on the modal group, stops the current countdown if one was
		// started, and hides the modal without removing it from the stage.
		mModalGroup.clearActions();
		if (mTimer != null)
			mTimer.stop();
		mIsShowing = false;
		mModalGroup.setVisible(false);

	}

	public void dispose() {
	}

	public boolean isShowing() {
		return mIsShowing;
	}

	public void toFront() {
		// Brings the overlay and panel back above any stage actors added since show.
		mModalGroup.toFront();
	}

}
