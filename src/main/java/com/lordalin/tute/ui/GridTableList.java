/*
 * Builds the scrollable lobby grid of game tables from a list of `TableGame` values, two boxes per
 * row. The constructor places a vertical-only scroll pane below the stage's "lobby_header" image.
 * Each `update` clears the table and rebuilds every box: a clickable background, the table name,
 * round and rule icons, and one seat per player. Clicking a box sends the `TableGame` to
 * `callbackTable`. Clicking a seat sends a `Wrapper` to `callbackUser`. Avatar images loaded for
 * players go into `LocalCache.imagesCache`, which the constructor replaces and `release` clears.
 */
package com.lordalin.tute.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.lordalin.tute.model.Level;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.Rank;
import com.lordalin.tute.model.TableGame;
import com.lordalin.tute.model.Wrapper;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.LocalCache;
import com.lordalin.tute.utils.RankUtils;
import com.lordalin.tute.utils.Tools;

public class GridTableList
{
	// Callbacks
	public Callback<Object> callbackTable;
	/**
	 * Receives a `Wrapper`: for an empty seat it has a null profile and the clicked seat index,
	 * for an occupied seat it has the player's profile.
	 */
	public Callback<Object> callbackUser;
	
	// Members 
	private Stage mStage;
	private ScrollPane mPanel;
	private Table mTable;
	private Label.LabelStyle mLblStyleName;
	/**
	 * Bottom and height of the scroll pane; the pane spans from y = 0 up to 80 scaled pixels below
	 * the header's y.
	 */
	private float mInitPaneY, mFinalPaneY;
	
	public GridTableList(Stage pStage)
	{
		LocalCache.imagesCache = new ObjectMap<>();
		
		this.mStage = pStage;
		
		BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("yanone");
		
		this.mLblStyleName = new Label.LabelStyle(bmpFont, Color.WHITE);
		
		Image lobbyHeader = (Image)mStage.getRoot().findActor("lobby_header");

		mInitPaneY = 0;
		mFinalPaneY = lobbyHeader.getY() - mInitPaneY - Tools.getScreenPixels(80);
		
		mTable = new Table();
		mTable.align(Align.center | Align.top);
		
		mPanel = new ScrollPane(mTable, Tools.getScrollPane());
		mStage.addActor(mPanel);
		mPanel.setScrollingDisabled(true, false);
		mPanel.setFadeScrollBars(true);
		mPanel.setBounds(0, mInitPaneY, mStage.getWidth(),
				mFinalPaneY);
	}
	/**
	 * Rebuilds the grid from scratch on each call. `callbackTable` and `callbackUser` must be
	 * assigned before the user clicks anything built here.
	 */
	public void update(Array<TableGame> pTableGames)
	{
		mTable.reset();
		mTable.align(Align.center | Align.top);
		
		// Counts tables from 1. Odd counts keep the box in the current row with right padding, and
		// even counts end the row. So table 1 sits on the left, table 2 on the right, and table 3
		// starts a new row.
		int rows = 1;
		
		float padding = Tools.getScreenPixels(80);
		
		for (final TableGame tableGame : pTableGames)
		{	
			ImageButton imageBox = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("table_box")), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("table_box_over")));
			imageBox.setTransform(true);
			imageBox.addListener(new ClickListener()
			{
				@Override
				public void clicked(InputEvent event, float x, float y)
				{	
					callbackTable.onCallback(tableGame);
				}
			});
			
			Image options = new Image(AssetsHandler.getInstance().findRegion("table_options"));
			options.setPosition(Tools.getScreenPixels(6), imageBox.getHeight() - options.getHeight() - Tools.getScreenPixels(6));
			
			Group g = new Group();
			g.setBounds(0, 0, imageBox.getWidth(), imageBox.getHeight());
			g.addActor(imageBox);
			g.addActor(options);
			
			Label labelTable = new Label(Tools.getString("table_name", tableGame.id), mLblStyleName);
			labelTable.setTouchable(Touchable.disabled);
			labelTable.setWrap(true);
			labelTable.setAlignment(Align.top | Align.right);
			// The name label covers the whole box but is shifted 40 scaled pixels left, so its
			// top-right alignment keeps the text off the right edge.
			labelTable.setBounds(-Tools.getScreenPixels(40), Tools.getScreenPixels(2), g.getWidth(), g.getHeight());
			g.addActor(labelTable);
			
			if (Tools.isMedDensity())
				labelTable.setY(labelTable.getY() + Tools.getScreenPixels(7));
		
			Image roundIcon = new Image(AssetsHandler.getInstance().findRegion("table_round_icon"));
			roundIcon.setPosition(options.getX() + options.getWidth() + Tools.getScreenPixels(20), options.getY());
			g.addActor(roundIcon);
			
			Label labelRound = new Label(tableGame.rounds + "", mLblStyleName);
			labelRound.setTouchable(Touchable.disabled);
			labelRound.setWrap(true);
			labelRound.setFontScale(0.75f);
			labelRound.setAlignment(Align.center);
			labelRound.setBounds(roundIcon.getX(), roundIcon.getY() + Tools.getScreenPixels(3), roundIcon.getWidth(), roundIcon.getHeight());
			g.addActor(labelRound);
			
			String reg;
			
			if (tableGame.tute)
				reg = "table_tute_icon_on";
			else
				reg = "table_tute_icon_off";

			Image tuteIcon = new Image(AssetsHandler.getInstance().findRegion(reg));
			tuteIcon.setPosition(roundIcon.getX() + roundIcon.getWidth() + Tools.getScreenPixels(20), roundIcon.getY());
			g.addActor(tuteIcon);
			
			String regCabrero;
			
			if (tableGame.cabron)
				regCabrero = "table_cabron_icon_on";
			else
				regCabrero = "table_cabron_icon_off";

			Image cabreroIcon = new Image(AssetsHandler.getInstance().findRegion(regCabrero));
			cabreroIcon.setPosition(tuteIcon.getX() + tuteIcon.getWidth() + Tools.getScreenPixels(20), tuteIcon.getY());
			// The cabron icon is shown only at three-player tables, but it is still added so the
			// layout stays the same.
			cabreroIcon.setVisible(tableGame.totalPlayers == 3);
			g.addActor(cabreroIcon);
		
			float posAvX = 0;
			
			// The first seat's x depends on the seat count: 180 scaled pixels for 2, 40 for 3 and
			// 20 for 4. Any other count starts at 0.
			if (tableGame.totalPlayers == 2)
				posAvX = Tools.getScreenPixels(180);
			else if (tableGame.totalPlayers == 3)
				posAvX = Tools.getScreenPixels(40);
			else if (tableGame.totalPlayers == 4)
				posAvX = Tools.getScreenPixels(20);
			
			float posAvY = Tools.getScreenPixels(70);
			
			// One seat is built per player slot. Slots past the joined players (`players.size`)
			// are drawn as empty seats.
			for (int i=0; i<tableGame.totalPlayers; i++)
			{
				Group contentGroup = new Group();
				Actor imageAvatar;
				
				Profile profile = null;
				
				if (i<tableGame.players.size)
					profile = tableGame.players.get(i);
				
				final Profile prof = profile;
				
				ImageButton imageFrame = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("table_user_frame")), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("table_user_frame_over")));
				imageFrame.setPosition(posAvX, posAvY);
				
				Level level = null;
				String name;
				final int pos = i;
				
				// An empty seat disables the frame and makes the placeholder avatar the click
				// target, which reports the seat index.
				if (prof == null)
				{
					imageFrame.setTouchable(Touchable.disabled);
					
					imageAvatar = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("table_user_unknown")), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("table_user_unknown_over")));
					name = Tools.getString("register");
					
					imageAvatar.addListener(new ClickListener()
					{
						@Override
						public void clicked(InputEvent event, float x, float y)
						{
							Wrapper r = new Wrapper(null, tableGame);
							r.posClicked = pos;
							
							callbackUser.onCallback(r);
						}
					});
				}
				else
				{
					// On an occupied seat the avatar ignores touches, so a click reaches the frame
					// listener instead.
					name = prof.getFirstName();
					imageAvatar = new Image(Tools.getAvatarRegion(prof));
					imageAvatar.setSize(Tools.getScreenPixels(185), Tools.getScreenPixels(185));
					
					imageAvatar.setTouchable(Touchable.disabled);
					
					imageFrame.addListener(new ClickListener()
					{
						@Override
						public void clicked(InputEvent event, float x, float y)
						{
							Wrapper r = new Wrapper(prof, tableGame);
							callbackUser.onCallback(r);
						}
					});
					
					if (profile.hasFacebook())
						Tools.loadFixedSizeFacebookImage(profile, (Image)imageAvatar, LocalCache.imagesCache);
					
					Rank actualRank = RankUtils.getRankByPoints(prof.getTotalPoints());
					level = new Level(contentGroup, actualRank);
					level.setScale(0.6f);
					// Places the level badge, scaled to 0.6, at the frame's bottom-right corner.
					level.setPosition(imageFrame.getX() + imageFrame.getWidth() - (level.getWidth() * 0.6f), imageFrame.getY());					
				}
				
				// Centres the avatar inside the frame; the frame is added after it so the frame
				// draws on top.
				imageAvatar.setPosition(imageFrame.getX() + (imageFrame.getWidth() / 2) - (imageAvatar.getWidth() / 2), imageFrame.getY() + (imageFrame.getHeight() / 2) - (imageAvatar.getHeight() / 2));
				contentGroup.addActor(imageAvatar);

				contentGroup.addActor(imageFrame);
				
				// Brings the level badge back in front, because the frame was added to the group
				// after it.
				if (level != null)
					level.toFront();
				
				Label labelName = new Label(name, mLblStyleName);
				labelName.setTouchable(Touchable.disabled);
				labelName.setWrap(true);
				labelName.setAlignment(Align.bottom);
				labelName.setBounds(imageFrame.getX(), imageFrame.getY() - Tools.getScreenPixels(50), imageFrame.getWidth(), imageFrame.getHeight());
				contentGroup.addActor(labelName);
				
				if (Tools.isMedDensity())
					labelName.setY(labelName.getY() - Tools.getScreenPixels(10));
			
				// Advances x by the frame width plus a 20-pixel gap for the next seat.
				posAvX += imageFrame.getWidth() + Tools.getScreenPixels(20);
				
				// Inserts a "vs" label after every seat but the last when there are 2 or 3
				// players. At 4 players it goes only after seat index 1, so the seats read as two
				// against two.
				if ((tableGame.totalPlayers == 2 || tableGame.totalPlayers == 3 || (tableGame.totalPlayers == 4 && i == 1)) && i < tableGame.totalPlayers-1)
				{
					Label label = new Label(Tools.getString("vs"), mLblStyleName);	
					label.setTouchable(Touchable.disabled);
					label.setPosition(posAvX, imageFrame.getY() + (imageFrame.getHeight() / 2) - (label.getHeight() / 2));
					contentGroup.addActor(label);
					
					posAvX += label.getWidth() + Tools.getScreenPixels(20);
				}
				
				// At four-player tables each seat group is shrunk to 0.82 and offset so all four
				// fit in the box.
				if (tableGame.totalPlayers == 4)
				{
					contentGroup.setScale(0.82f);
					contentGroup.setPosition(Tools.getScreenPixels(20), Tools.getScreenPixels(30));
				}
				
				g.addActor(contentGroup);
			}
						
			if(rows % 2 == 0)
			{
				Cell c = mTable.add(g);
				c.padBottom(padding);
				mTable.row();
			}
			else
			{
				Cell c = mTable.add(g);
				c.padRight(Tools.getScreenPixels(80));
				c.padBottom(padding);
			}
						
			rows++;
		}
	}
	
	/**
	 * Clears the shared avatar cache that `update` filled.
	 */
	public void release()
	{
		LocalCache.imagesCache.clear();
	}
}
