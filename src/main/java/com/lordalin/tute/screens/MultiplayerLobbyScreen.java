/*
 * Runs a two-second poll from render: each tick pops one message from this player's lobby queue,
 * refreshes a presence key, and, when no earlier request is pending, either reloads the table list
 * or tries to pair with a waiting player. Server replies are handed to the render thread with
 * Gdx.app.postRunnable before they touch the UI. The modals' callbacks drive the table protocol
 * through askToSit, accept, reject and removePlayer, which share mMyTable, mAskedTable and
 * mRequestProfile. startMatch sets mStarted, which stops the polling and turns leave and any
 * further startMatch into no-ops; show resets it.
 */
package com.lordalin.tute.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.lordalin.tute.enums.ConnectionMode;
import com.lordalin.tute.enums.DenounceEnum;
import com.lordalin.tute.enums.GameStatus;
import com.lordalin.tute.enums.MessageType;
import com.lordalin.tute.enums.Mode;
import com.lordalin.tute.enums.RegionEnum;
import com.lordalin.tute.model.CPU;
import com.lordalin.tute.model.GameConfig;
import com.lordalin.tute.model.Profile;
import com.lordalin.tute.model.TableGame;
import com.lordalin.tute.model.User;
import com.lordalin.tute.model.WebData;
import com.lordalin.tute.model.Wrapper;
import com.lordalin.tute.screens.modals.CreateTableGameModal;
import com.lordalin.tute.screens.modals.DenounceInfoModal;
import com.lordalin.tute.screens.modals.DenounceModal;
import com.lordalin.tute.screens.modals.LoadingModal;
import com.lordalin.tute.screens.modals.NotificationsBar;
import com.lordalin.tute.screens.modals.RequestMatchModal;
import com.lordalin.tute.screens.modals.WaitingModal;
import com.lordalin.tute.services.JedisService;
import com.lordalin.tute.ui.GridTableList;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.JSONUtils;
import com.lordalin.tute.utils.LocalCache;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.ScreenManager;
import com.lordalin.tute.utils.SoundsPlayer;
import com.lordalin.tute.utils.Tools;

import java.util.ArrayList;

/**
 * LOBBY: the open tables (table_game_<id>); a player creates one or asks its owner (seat 0) to sit, the owner accepts,
 * rejects or denounces, and the match starts when the table is full. FAST MATCH: the player waits in waiting_tute
 * and is paired with the longest waiting player. Messages go through queue_lobby_<email>: LOBBY (to the owner, with
 * the sender's profile) and ACK_LOBBY (from the owner, with the table).
 */
public class MultiplayerLobbyScreen extends BaseScreen implements InputProcessor {

	/**
	 * In fast match the constructor builds neither the create button nor mGridTableList, so render
	 * must never call loadTables in that mode.
	 */
	private boolean mFastMatch;
	private Profile mProfile;
	private Stage mStage;
	private GridTableList mGridTableList;
	private ImageButton mBackButton;
	private NotificationsBar mNotificationsBar;
	private LoadingModal mLoadingModal;
	private WaitingModal mWaitingModal;
	private CreateTableGameModal mCreateTableModal;
	private CreateTableGameModal mTableInfoModal;
	private RequestMatchModal mRequestMatchModal;
	private DenounceModal mDenounceModal;
	private DenounceInfoModal mDenounceInfoModal;

	private TableGame mMyTable;			// the table I sit at
	private TableGame mAskedTable;		// the table I asked to sit at
	private TableGame mShownTable;		// the table shown in mTableInfoModal
	private Profile mRequestProfile;	// the player asking to sit at my table
	/**
	 * String form of the last table list received; the grid is rebuilt only when it differs.
	 */
	private String mLastTables = "";
	/**
	 * mUpdating allows only one loadTables or findOpponent request at a time and is cleared by its
	 * reply.
	 */
	private boolean mUpdating, mStarted;
	/**
	 * Starts at 2 so the first rendered frame polls at once.
	 */
	private float deltaSum = 2;

	public MultiplayerLobbyScreen(boolean pFastMatch) {
		mFastMatch = pFastMatch;
		mScreen = MULTIPLAYER_LOBBY;
		mProfile = Profile.getProfile();
		mStage = new Stage(Tools.getViewport());

		Tools.addMenuBackground(mStage);

		Image header = new Image(AssetsHandler.getInstance().findRegion("rank_header"));
		header.setName("lobby_header");
		header.setPosition(mStage.getWidth() / 2 - header.getWidth() / 2, mStage.getHeight() - header.getHeight() - Tools.getScreenPixels(70));
		mStage.addActor(header);

		Label label = new Label(Tools.getString(pFastMatch ? "fast_match" : "lobby"), new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone"), new Color(1.0F, 0.8F, 0.0F, 1.0F)));
		label.setFontScale(1.2f);
		label.setPosition(header.getX() + Tools.getScreenPixels(50), header.getY() + header.getHeight() / 2 - label.getHeight() / 2 + Tools.getScreenPixels(8));
		mStage.addActor(label);

		if (!mFastMatch) {
			TextButton createButton = new TextButton(Tools.getString("create_table").toUpperCase(), Tools.getMenuButtonStyle("green"));
			createButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					Tools.playGenericClick();
					// A player has at most one table, so create is ignored while seated.
					if (mMyTable == null)
						mCreateTableModal.show();
				}
			});
			createButton.setPosition(header.getX() + header.getWidth() - createButton.getWidth() - Tools.getScreenPixels(40), header.getY() + header.getHeight() / 2 - createButton.getHeight() / 2);
			mStage.addActor(createButton);

			mGridTableList = new GridTableList(mStage);
			mGridTableList.callbackTable = new Callback<Object>() {
				@Override
				public void onCallback(Object pCallbackValue) {
					mShownTable = (TableGame) pCallbackValue;
					mTableInfoModal.showStatic(mShownTable);
				}
			};
			mGridTableList.callbackUser = new Callback<Object>() {
				@Override
				public void onCallback(Object pCallbackValue) {
					Wrapper wrapper = (Wrapper) pCallbackValue;
					// A click that carries no profile asks to sit at that table; one with a
					// profile shows that player's denounce info.
					if (wrapper.profile == null)
						askToSit(wrapper.tableGame);
					else
						mDenounceInfoModal.show(wrapper.profile);
				}
			};
		}

		mBackButton = Tools.addSimpleBackButton(mStage);
		mLoadingModal = new LoadingModal(mStage);
		mDenounceInfoModal = new DenounceInfoModal(mStage);

		mCreateTableModal = new CreateTableGameModal(mStage);
		mCreateTableModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mCreateTableModal.close();
				createTable((CreateTableGameModal.ModalData) pCallbackValue);
			}
		};

		mTableInfoModal = new CreateTableGameModal(mStage);
		mTableInfoModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mTableInfoModal.close();
				askToSit(mShownTable);
			}
		};

		mWaitingModal = new WaitingModal(mStage);
		mWaitingModal.closeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mWaitingModal.close();
				cancelAsk();
			}
		};
		mWaitingModal.completeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mWaitingModal.close();
				// The owner's name is read from mAskedTable before cancelAsk clears it, so this
				// order must stay.
				mNotificationsBar.show(Tools.getString("opponent_no_answer_in_time", mAskedTable.players.get(0).getFirstName()));
				cancelAsk();
			}
		};

		mRequestMatchModal = new RequestMatchModal(mStage);
		mRequestMatchModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mRequestMatchModal.close();
				accept(mRequestProfile);
			}
		};
		mRequestMatchModal.negativeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mRequestMatchModal.close();
				reject(mRequestProfile);
			}
		};
		mRequestMatchModal.getAvatarImage().addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				mDenounceModal.show(mRequestProfile);
			}
		});

		mDenounceModal = new DenounceModal(mStage);
		mDenounceModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				// The denounced requester is also rejected, so they land in the table's rejected
				// list as well.
				mDenounceModal.close();
				mRequestMatchModal.close();
				denounce(mRequestProfile, (DenounceEnum) pCallbackValue);
				reject(mRequestProfile);
			}
		};
		mNotificationsBar = new NotificationsBar(mStage);

		// Only loadTables replies close this modal, so in fast match it stays up for the whole
		// search.
		mLoadingModal.show(Tools.getString(mFastMatch ? "searching" : "loading"));
		// Keeps the back button above the loading modal so the player can still leave.
		mBackButton.toFront();
	}

	/** A table with me at seat 0 and the other seats free */
	private TableGame newTable(int pPlayers, int pRounds, boolean pTute, boolean pCabron) {
		TableGame table = new TableGame();
		table.totalPlayers = pPlayers;
		table.rounds = pRounds;
		table.tute = pTute;
		table.cabron = pCabron;
		// Both seat lists get totalPlayers entries, with null marking a free seat; accept and
		// removePlayer rely on these nulls.
		for (int i = 0; i < pPlayers; i++) {
			table.playersEmails.add(i == 0 ? mProfile.emailId : null);
			table.players.add(i == 0 ? mProfile : null);
		}
		return table;
	}

	private void createTable(CreateTableGameModal.ModalData pData) {
		// The modal gives option indexes, and index 0 turns the option on: tute == 0 gives true.
		final TableGame table = newTable(pData.cantPlayers, pData.cantRounds, pData.tute == 0, pData.cabrero == 0);
		mMyTable = table;
		// The id comes from the server counter table_incr; the table is stored only if it is still
		// mine when the id arrives, so leaving before then stores nothing.
		JedisService.incr("table_incr", new Callback<String>() {
			@Override
			public void onCallback(String pCallbackValue) {
				table.id = Long.parseLong(pCallbackValue);
				if (mMyTable == table)
					JedisService.saveTableGame(table, null);
			}
		});
	}

	private boolean isOwner() {
		// Seated players who joined also hold mMyTable, but only the seat-0 player counts as
		// owner.
		return mMyTable != null && mProfile.emailId.equals(mMyTable.playersEmails.get(0));
	}

	private void askToSit(TableGame pTable) {
		// Only one table or one pending request at a time.
		if (mMyTable != null || mAskedTable != null)
			return;

		// Uses equals rather than identity, and refuses locally without sending anything to the
		// owner.
		if (pTable.rejectedPlayersEmails.contains(mProfile.emailId, false)) {
			mNotificationsBar.show(Tools.getString("match_rejected", pTable.players.get(0).getFirstName()));
			return;
		}
		mAskedTable = pTable;
		mWaitingModal.show(pTable.players.get(0));
		// The request goes to the seat-0 player's lobby queue and carries my profile.
		send(pTable.playersEmails.get(0), MessageType.LOBBY, GameStatus.REQUEST_GAME);
	}

	private void cancelAsk() {
		if (mAskedTable != null)
			send(mAskedTable.playersEmails.get(0), MessageType.LOBBY, GameStatus.CANCEL_GAME);
		mAskedTable = null;
	}

	private void accept(Profile pProfile) {
		// Takes the first null seat. Example: seats me, A, null, null; accepting B fills seat 2.
		int seat = mMyTable.playersEmails.indexOf(null, false);
		mMyTable.playersEmails.set(seat, pProfile.emailId);
		mMyTable.players.set(seat, pProfile);

		// With the seats now me, A, B, null and getPlayersSize below 4, the table is saved and
		// only B gets JOINED. Once the table is full it is deleted from the server, every other
		// seat gets START_GAME, and the owner starts.
		if (mMyTable.getPlayersSize() < mMyTable.totalPlayers) {
			JedisService.saveTableGame(mMyTable, null);
			send(pProfile.emailId, MessageType.ACK_LOBBY, GameStatus.JOINED);
		} else {
			JedisService.pipe("q[]=del/" + mMyTable.getKey(), null);
			for (String email : mMyTable.playersEmails) {
				if (!email.equals(mProfile.emailId))
					send(email, MessageType.ACK_LOBBY, GameStatus.START_GAME);
			}
			startMatch(mMyTable);
		}
	}

	private void reject(Profile pProfile) {
		// The rejection is saved with the table, so anyone who lists it sees it too.
		mMyTable.rejectedPlayersEmails.add(pProfile.emailId);
		JedisService.saveTableGame(mMyTable, null);
		send(pProfile.emailId, MessageType.ACK_LOBBY, GameStatus.REJECT_GAME);
	}

	/** Adds the denounce to the player's stored profile; Profile.updateDenouncesFromRedis makes it count */
	private void denounce(Profile pProfile, final DenounceEnum pDenounce) {
		// Read-modify-write: loads the stored profile, raises one counter and saves it back. If no
		// profile is stored, nothing changes.
		JedisService.getProfile(pProfile.emailId, new Callback<Profile>() {
			@Override
			public void onCallback(Profile pCallbackValue) {
				if (pCallbackValue == null)
					return;

				switch (pDenounce) {
				case LANGUAGE: pCallbackValue.d_l++; break;
				case AVATAR: pCallbackValue.d_a++; break;
				case NAME: pCallbackValue.d_n++; break;
				case CHEAT: pCallbackValue.d_c++; break;
				}
				JedisService.saveProfile(pCallbackValue, null);
			}
		});
	}

	/** Frees the seat of a player who left the table or withdrew the request */
	private void removePlayer(Profile pProfile) {
		// Closes the request on screen if it is from the player who withdrew.
		if (mRequestMatchModal.isShowing() && pProfile.emailId.equals(mRequestProfile.emailId)) {
			mRequestMatchModal.close();
			mDenounceModal.close();
			mNotificationsBar.show(Tools.getString("match_canceled", pProfile.getFirstName()));
		}

		int seat = mMyTable.playersEmails.indexOf(pProfile.emailId, false);
		// Seat 0 and -1 leave the table untouched; -1 covers a request withdrawn before it was
		// accepted.
		if (seat > 0) {
			mMyTable.playersEmails.set(seat, null);
			mMyTable.players.set(seat, null);
			JedisService.saveTableGame(mMyTable, null);
		}
	}

	/** LOBBY messages carry my profile, ACK_LOBBY messages my table */
	private void send(String pEmail, MessageType pType, GameStatus pStatus) {
		WebData web = JSONUtils.getObject(pType, pStatus.toString());
		// ACK_LOBBY sends the current mMyTable, so any seat change must be made before the send.
		web.data = MessageType.LOBBY.equals(pType) ? mProfile.getJson() : toJson(mMyTable);
		// rpush appends and checkMessages lpops, so each queue is read in sending order.
		JedisService.rpush("queue_lobby_" + pEmail, web.getJson(), null);
	}

	private static String toJson(TableGame pTable) {
		Json json = new Json();
		// Standard JSON output, which processMessage reads back with new Json().fromJson.
		json.setOutputType(JsonWriter.OutputType.json);
		return json.toJson(pTable);
	}

	/** Leaves the waiting list, the asked table and my table */
	private void leave() {
		// Once a match has started the table is already gone, so nothing is undone.
		if (mStarted)
			return;

		if (mFastMatch)
			Tools.leaveWaitingList();

		cancelAsk();
		mWaitingModal.close();

		// The owner deletes the table and sends CANCEL_GAME to every other seated player. A seated
		// non-owner instead tells the owner, whose removePlayer frees the seat.
		if (isOwner()) {
			JedisService.pipe("q[]=del/" + mMyTable.getKey(), null);
			for (String email : mMyTable.playersEmails) {
				if (email != null && !email.equals(mProfile.emailId))
					send(email, MessageType.ACK_LOBBY, GameStatus.CANCEL_GAME);
			}
		} else if (mMyTable != null) {
			send(mMyTable.playersEmails.get(0), MessageType.LOBBY, GameStatus.CANCEL_GAME);
		}
		mMyTable = null;
	}

	/** Starts the table's match over the server; seat 0 hosts */
	private void startMatch(TableGame pTable) {
		// A second START_GAME or a repeated call does nothing.
		if (mStarted)
			return;

		mStarted = true;
		mMyTable = null;
		mAskedTable = null;
		mWaitingModal.close();
		Tools.addToPlayingList();

		// The seat-0 player hosts, and seat order is kept in users.
		boolean host = mProfile.emailId.equals(pTable.playersEmails.get(0));
		ArrayList<User> users = new ArrayList<User>();

		for (Profile profile : pTable.players) {
			// The local player is a User carrying the local profile; every other seat becomes a
			// CPU carrying the remote profile. Every seat must be filled here.
			User user = mProfile.emailId.equals(profile.emailId) ? new User() : new CPU();
			user.profile = user instanceof CPU ? profile : Profile.getProfile();
			users.add(user);
		}
		users.get(0).host = true;

		GameConfig game = new GameConfig();
		game.tute = pTable.tute;
		game.rounds = pTable.rounds;
		game.cabrero = pTable.cabron;

		LogUtil.i("Starting lobby match: " + pTable);
		SoundsPlayer.getInstance().pauseMenuMusic();
		// Set before GameplayScreen is built; a Match reads LocalCache.connectionMode in its field
		// initializer.
		LocalCache.connectionMode = ConnectionMode.REDIS;
		ScreenManager.getInstance().pushScreen(new GameplayScreen(users, Mode.MULTIPLAYER, RegionEnum.ANDALUCIA, host, game));
	}

	private void loadTables() {
		JedisService.getTableGames(new Callback<Object>() {
			@Override
			public void onCallback(final Object pCallbackValue) {
				Gdx.app.postRunnable(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						// Cleared so the next tick can request again.
						mUpdating = false;
						mLoadingModal.close();
						if (!mLastTables.equals(pCallbackValue.toString())) {
							mLastTables = pCallbackValue.toString();
							mGridTableList.update((Array<TableGame>) pCallbackValue);
						}
					}
				});
			}
		});
	}

	/** Pairs with the longest waiting player: who takes him out of waiting_tute first hosts the match */
	private void findOpponent() {
		// zrange 0/0 returns the first member of waiting_tute. The pipe reply is an array of
		// command results, and get(0) is the zrange result.
		JedisService.pipe("q[]=zrange/waiting_tute/0/0", new Callback<String>() {
			@Override
			public void onCallback(String pCallbackValue) {
				JsonValue first = new JsonReader().parse(pCallbackValue).get(0);
				// An empty list, or only me waiting, ends this try; the next tick retries.
				if (!first.isArray() || first.size == 0 || mProfile.emailId.equals(first.getString(0))) {
					mUpdating = false;
					return;
				}

				final String email = first.getString(0);
				JedisService.zrem("waiting_tute", email, new Callback<String>() {
					@Override
					public void onCallback(String pCallbackValue) {
						// zrem returns 1 only to the client that actually removed the player. When
						// two players race for the same one, only the winner hosts, and the other
						// retries on a later tick.
						if ("1".equals(pCallbackValue)) {
							// The winner also leaves the list so no one else pairs with them.
							JedisService.zrem("waiting_tute", mProfile.emailId, null);
							JedisService.getProfile(email, new Callback<Profile>() {
								@Override
								public void onCallback(final Profile pProfile) {
									Gdx.app.postRunnable(new Runnable() {
										@Override
										public void run() {
											mUpdating = false;
											if (pProfile == null)
												return;

											// Two seats, with rounds and tute taken from my own
											// profile and Cabrón off; the opponent sits at seat 1
											// and gets START_GAME with the table.
											mMyTable = newTable(2, mProfile.totalRounds, mProfile.tute, false);
											mMyTable.playersEmails.set(1, email);
											mMyTable.players.set(1, pProfile);
											send(email, MessageType.ACK_LOBBY, GameStatus.START_GAME);
											startMatch(mMyTable);
										}
									});
								}
							});
						} else {
							mUpdating = false;
						}
					}
				});
			}
		});
	}

	private void processMessage(String pValue) {
		LogUtil.i("GOT MESSAGE IN LOBBY SCREEN: " + pValue);
		WebData wData = WebData.toWebData(pValue);
		// An unknown status throws here, before any state changes.
		GameStatus status = GameStatus.valueOf(wData.value);

		if (MessageType.LOBBY.toString().equals(wData.type)) {
			Profile profile = Profile.toProfile(wData.data);
			// LOBBY messages matter only to a table owner; anyone else drops them.
			if (!isOwner())
				return;

			if (GameStatus.REQUEST_GAME.equals(status)) {
				mRequestProfile = profile;
				Tools.playPopupDilaog();
				mRequestMatchModal.show(profile);
			} else if (GameStatus.CANCEL_GAME.equals(status)) {
				removePlayer(profile);
			}
		} else if (MessageType.ACK_LOBBY.toString().equals(wData.type)) {
			TableGame table = new Json().fromJson(TableGame.class, wData.data);
			String owner = table.players.get(0).getFirstName();

			switch (status) {
			case JOINED:
				if (mAskedTable != null) {
					mWaitingModal.close();
					mAskedTable = null;
					mMyTable = table;
				}
				break;
			case REJECT_GAME:
				mWaitingModal.close();
				if (mAskedTable != null)
					mAskedTable.rejectedPlayersEmails.add(mProfile.emailId);
				mAskedTable = null;
				mNotificationsBar.show(Tools.getString("match_rejected", owner));
				break;
			case CANCEL_GAME:
				mMyTable = null;
				mNotificationsBar.show(Tools.getString("match_canceled", owner));
				break;
			case START_GAME:
				startMatch(table);
				break;
			default:
				break;
			}
		}
	}

	private void checkMessages() {
		// Each tick pops at most one message. The 5-second presence key, renewed every 2 seconds,
		// expires about 5 seconds after polling stops.
		String pipe = "q[]=lpop/queue_lobby_" + mProfile.emailId + "&";
		pipe += "q[]=setex/new_connected_" + mProfile.emailId + "/5/1";

		JedisService.pipe(pipe, new Callback<String>() {
			@Override
			public void onCallback(String pCallbackValue) {
				// Index 0 is the lpop result; empty means no message.
				final String string = new JsonReader().parse(pCallbackValue).getString(0);

				if (Tools.isValidString(string)) {
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							processMessage(string);
						}
					});
				}
			}
		});
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		mStage.act(delta);
		mStage.draw();

		// Poll the lobby queue and the tables (or the waiting players) every two seconds
		if (deltaSum >= 2 && !mStarted) {
			// The timer restarts on each poll, which brings the interval back to two seconds.
			deltaSum = 0;
			checkMessages();

			if (!mUpdating) {
				mUpdating = true;
				if (mFastMatch)
					findOpponent();
				else
					loadTables();
			}
		} else {
			deltaSum += delta;
		}
	}

	@Override
	public void show() {
		// The stage gets events first; this screen then receives keyUp for BACK.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
		super.show();
		// The profile is reread and mStarted cleared, so returning to this screen allows a new
		// match; fast match rejoins the waiting list.
		mProfile = Profile.getProfile();
		mStarted = false;
		if (mFastMatch)
			Tools.addToWaitingList();
	}

	@Override
	public void hide() {
		// Both hide and pause leave. resume only rejoins the waiting list and does not restore a
		// table.
		leave();
	}

	@Override
	public void pause() {
		super.pause();
		leave();
	}

	@Override
	public void resume() {
		super.resume();
		if (mFastMatch)
			Tools.addToWaitingList();
	}

	@Override
	public boolean keyUp(int keycode) {
		boolean handled = false;
		if (keycode == Keys.BACK) {
			ScreenManager.getInstance().popScreen();
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean keyDown(int keycode) { return false; }

	@Override
	public boolean keyTyped(char character) { return false; }

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) { return false; }

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) { return false; }

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) { return false; }

	@Override
	public boolean mouseMoved(int screenX, int screenY) { return false; }

	@Override
	public boolean touchCancelled(int screenX, int screenY, int pointer, int button) { return false; }

	@Override
	public boolean scrolled(float amountX, float amountY) { return false; }

	@Override
	public void showFriendRequest(Profile oppProfile) {
		Tools.showFriendRequestModal(this, mStage, oppProfile);
	}

	@Override
	public void cancelFriendRequest(Profile profile) {
		Tools.cancelFriendRequest(mStage, profile);
	}

	@Override
	public void dispose() {
		// The grid is null in fast match.
		if (mGridTableList != null)
			mGridTableList.release();
		mLoadingModal.dispose();
		mStage.dispose();
	}
}
