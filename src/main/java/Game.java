/*
 * Runs the game: the constructor loads saved progress (or tries to write a first record) and opens
 * loading screen 92, then `run` drives a fixed-rate loop that repaints, times frames, handles
 * interruption flags from `SlotPanel`, reads held keys and updates the current screen. While on
 * screen 92, the loop loads resources one phase per frame until `loaded` is set and menu 0 opens.
 * `runAction` and `onKeyTrigger` are the input entry points; they share `screen`, `menuId`,
 * `specialValues`, `upgradeLevels` and `buyPending` with the loop. When the loop stops, progress
 * is saved and the application is told to end.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;

public final class Game extends GameScreen
		implements Runnable, Resources {

	/**
	 * Set from the application property in load phase 0; any non-null value sets `isUnlocked`.
	 */
	private String catalogUrl = null;
	public static int langIndex = -1;
	/**
	 * Number of settings for each `specialValues` entry; the increment and cycle actions in
	 * `runAction` keep an entry below its count.
	 */
	private static final int[] specialValueCounts
			= { 5, 2, 2, 2, 1, 1, 1, 1 };

	private Thread loopThread;
	private boolean running;
	/**
	 * Set only when the constructor can neither read nor write record 0; `saveProgress` then
	 * returns false without writing anything.
	 */
	private boolean newGame = false;

	/**
	 * Screen remembered by `saveStateAndPause` and restored by `restoreState`.
	 */
	private int savedState;
	/**
	 * Screen to return to after the modal screen 93 is dismissed.
	 */
	private int resumeState;

	/**
	 * Pre-incremented before use, so the first splash shown has index 0.
	 */
	private int splashIndex = -1;

	/**
	 * Set when a chapter is started from menu items 14 or 27; at chapter end (screen 60) or story
	 * end (menu 61) it opens a menu instead of the usual next step, then clears.
	 */
	private boolean buyPending;

	/**
	 * Index 1 non-zero makes upgrades free, index 2 gives a shield, and index 3 makes shots and
	 * charges unlimited.
	 */
	private int[] specialValues = { 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * -1 means unset; from 0 upward it overrides all four ship part levels in `startLevel`.
	 */
	private int partLevel = -1;
	/**
	 * -1 means unset, so `getSiteLevel` derives the level from `bestAltitude`.
	 */
	private int siteLevel = -1;

	/**
	 * Milliseconds since the previous frame, including any sleep; this is passed to `tick` and
	 * used to count down `timerActive`.
	 */
	private int frameTime;
	private int timerActive;
	private int cameraOffsetX;
	private int cameraOffsetY;
	private int launchViewY;
	/**
	 * Refilled from `upgradeLevels[4]` at each level start.
	 */
	private int boostShots;

	public Game(Main app, Display d) {
		super(app, d);
		resetStats();

		if (!loadProgress()) {
			if (!saveProgress()) {
				newGame = true;
			}
		}

		changeScreen(92, false);
	}

	/**
	 * Starts the loop thread at most once while `loopThread` is set.
	 */
	public final void startLoop() {
		if (loopThread == null) {
			loopThread = new Thread(this);
			loopThread.start();
		}
	}

	/**
	 * The loop finishes its current iteration, then saves and ends the application.
	 */
	public final void exit() {
		releasePlayer();
		running = false;
		loopThread = null;
	}

	public final void run() {
		running = true;

		try {
			while (running) {
				repaintNow();

				// Tick
				long now = System.currentTimeMillis();
				// Targets 70 ms per frame. On the first frame `workTime` is 70, so there is no
				// sleep. If the work takes 30 ms, the loop sleeps 40 ms and `frameTime` is
				// measured at about 70. If the work takes 90 ms, there is no sleep and `frameTime`
				// is 90.
				if (lastTime == 0) {
					workTime = 70;
				} else {
					workTime = (int)(now - lastTime);
				}
				int sleepMs = 70 - workTime;
				if (sleepMs > 0) {
					try { Thread.sleep(sleepMs); } catch (Exception ig) { }
					now = System.currentTimeMillis();
					if (lastTime > 0) {
						frameTime = (int) (now - lastTime);
					}
				} else {
					frameTime = workTime;
				}
				lastTime = now;

				// Set by `canResume`. Once loading is done, a screen below 93 is remembered and
				// replaced by modal screen 93.
				if (SlotPanel.modal) {
					SlotPanel.modal = false;
					releasePlayer();
					if (loaded) {
						if (screen < 93) {
							resumeState = screen;
							resetState();
							changeScreen(93, false);
						}
					}
				}

				// Dismissal, either from outside or from key bit 1 on screen 93, returns to the
				// remembered screen.
				if (SlotPanel.modalDismissed) {
					SlotPanel.modalDismissed = false;
					state = 1;
					changeScreen(resumeState, true);
				}

				if (timerActive > 0) {
					timerActive -= frameTime;
				}

				// Interaction
				update();
				if (screen == 2) {
					// Held key bits 0x1000 and 0x2000 steer the ship each frame; `onKeyTrigger`
					// handles one-shot presses.
					if ((heldKeys & 0x1000) > 0) {
						Ship.setInput(0, -1);
					} else if ((heldKeys & 0x2000) > 0) {
						Ship.setInput(0, 1);
					}
				} else if (screen == 93) {
					if ((heldKeys & 1) > 0) {
						SlotPanel.modalDismissed = true;
					}
				}

				updatePointer();

				// Update
				tick(frameTime);
				switch (screen) {
				case 0:
				case 1:
				case 3:
				case 4:
					SpriteRenderer.advanceFrames();
					break;
				case 2:
					Ship.updateWorld();

					altitude = Ship.scaledDistance(400000L);
					// Each record message appears at most once per level, because `startLevel`
					// clears the flags, and only when an earlier best exists.
					if (bestAltitude > 0 && !altitudeRecordShown) {
						if (altitude > bestAltitude) {
							Ship.triggerAlarm();
							showMessage(18);
							altitudeRecordShown = true;
						}
					}
					if (bestMoney > 0 && !moneyRecordShown) {
						if (money > bestMoney) {
							Ship.triggerAlarm();
							showMessage(19);
							moneyRecordShown = true;
						}
					}

					// The needle rises by 2 and falls by 4 per frame, clamped so it never passes
					// the target. For example, needle 10 and target 11 gives 12, which is clamped
					// to 11.
					int target = Ship.powerRatio(64);
					if (target > needleAngle) {
						needleAngle += 2;
						if (target < needleAngle) {
							needleAngle = target;
						}
					}
					if (target < needleAngle) {
						needleAngle -= 4;
						if (target > needleAngle) {
							needleAngle = target;
						}
					}
					if (scroller.frozen) {
						// Equals 7/16 of `splitY`; for example, 160 gives 40+20+10 = 70.
						target = (splitY >> 2) + (splitY >> 3) + (splitY >> 4);
						scroller.release(Ship.player.screenY, target);
					}
					if (Ship.warning) {
						// Equals 5/8 of `splitY` minus `cameraOffsetY`. With `splitY` 160 and
						// `cameraOffsetY` 140, this is 100-140 = -40.
						target = (splitY >> 1) + (splitY >> 3) - cameraOffsetY;
						scroller.setTarget(target, false);
					}
					break;
				case 60:
					if (chapterDone) {
						if (chapterIndex == 1) {
							enterScreen(61);
						} else if (buyPending) {
							openMenu(2);
							buyPending = false;
						} else {
							startLevel(0);
						}
					}
					break;
				case 92:
					// Loads one step per frame
					try {
						String url;
						switch (loadPhase) {
						case 0:
							if ((url = app.getAppProperty(
									"UNITYGAMECATALOGURL")) != null) {
								catalogUrl = url.trim();
							}
							if (catalogUrl != null) {
								isUnlocked = true;
							}

							localeCodes = readStrings("/locales.bin");
							altTexts = readStrings("/langs.bin");

							loadSounds();

							loadCoreResources();

							// Language order: the default-lang property is used only when nothing
							// is chosen and no saved index exists. A saved index then wins.
							// Otherwise the first locale is used, and the language menu opens if
							// there is more than one.
							if (localePrefix == null && Game.langIndex == -1
									&& (url = app.getAppProperty("default-lang")) != null) {
								Game.langIndex = Integer.parseInt(url);
								localePrefix = localeCodes[Game.langIndex];
							}
							if (Game.langIndex != -1 && altTexts != null) {
								localePrefix = localeCodes[Game.langIndex];
							}
							if (localePrefix == null && altTexts != null) {
								localePrefix = localeCodes[0];
								loadTexts();
								if (altTexts.length > 1) {
									openMenu(9);
								}
							}
							break;
						case 1:
							loadTexts();
							break;
						case 2:
							if (!showSplash(++splashIndex)) {
								loadPhase++;
							}
							// `continue` skips the phase increment and garbage collection; each
							// frame shows the next splash until `showSplash` returns false, and
							// the phase has already been advanced to 3 by then.
							continue;
						case 3:
							openMenu(6);
							break;
						case 4:
							loadUiResources();
							break;
						case 5:
							openResource("/res.bin");
							Background.loadSunImage(this);
							Ship.sceneData = readByteArrays(19);
							Ship.bind(this);
							Ship.loadAllFrames();
							closeResource();
							break;
						case 6:
							openResource("/crowd.bin");
							SpriteRenderer.loadSprites(this);
							closeResource();

							// The shift applies to the difference, so `viewWidth` 240 and an image
							// width of 200 give 216+20 = 236. `cameraOffsetY` is 7/8 of `splitY`.
							cameraOffsetX = 216 + (viewWidth - SpriteRenderer.siteImage.getWidth() >> 1);
							cameraOffsetY = splitY - (splitY >> 3);
							launchViewY = splitY + 292 - SpriteRenderer.siteImage.getHeight();
							scroller = new Scroller(
									viewWidth, splitY, cameraOffsetX, cameraOffsetY);
							break;
						case 7:
							Background.loadZones(this);
							loaded = true;
							break;
						default:
							break;
						}
						loadPhase++;
					} catch (Exception ig) {
					}
					collectGarbage();
					// `loaded` is set in phase 7, so menu 0 opens in that same frame.
					if (loaded) {
						openMenu(0);
					}
					break;

				default:
					break;
				}
			}
		} catch (Exception ig) {
		}

		// Reached when `running` becomes false or when any exception escapes the loop.
		saveProgress();
		app.notifyDestroyed();
	}

	/**
	 * Clears progress only; volume, vibration and language are kept. `bestMoney` is also reset
	 * here, but it is never stored in the save record.
	 */
	private void resetStats() {
		day = 1;
		points = 0;
		bestAltitude = 0;
		bestMoney = 0;

		int i = 12;
		while (--i >= 0) {
			upgradeLevels[i] = 0;
		}
	}

	/**
	 * Type 0 is a real run that sets `canContinue` and `inGame`; types 3 and 4 come from menu 7
	 * and open the part and site viewers.
	 */
	private void startLevel(int type) {
		if (type == 0) {
			canContinue = true;
			inGame = true;
		}

		altitudeRecordShown = false;
		moneyRecordShown = false;
		fuelRanOut = false;

		Ship.start(scroller);
		Ship.setCourse(upgradeLevels);
		if (partLevel >= 0) {
			Ship.noseLevel = partLevel;
			Ship.armourLevel = partLevel;
			Ship.engineLevel = partLevel;
			Ship.finsLevel = partLevel;
		}
		loadRocketData();

		money = 0;
		displayLag = 0;
		boostShots = upgradeLevels[4];
		clearCharges = upgradeLevels[10];
		altitude = 0;
		needleAngle = 0;
		// The scroller is aimed at the launch view, snapped there, and frozen; the loop releases
		// it for screen 2 once `scroller.frozen` is seen.
		scroller.setTarget(launchViewY - cameraOffsetY, true);
		scroller.tick(Ship.player.screenX, Ship.player.screenY);
		scroller.resetStep();
		scroller.freeze();

		Background.init(scroller, upgradeLevels[9]);
		SpriteRenderer.initialize(this);
		enterScreen(type);
	}

	private void saveStateAndPause() {
		savedState = screen;
		releasePlayer();
		openMenu(1);
	}

	/**
	 * When returning to flight, the ship is asked to pause rather than resume at once.
	 */
	private void restoreState() {
		changeScreen(savedState, true);
		if (screen == 2) {
			Ship.requestPause();
		}
	}

	/**
	 * Adds the run's money to `points`, updates the bests and advances the day. A run that ended
	 * out of fuel goes to results; otherwise chapter 1 starts.
	 */
	public final void onFinish() {
		canContinue = false;
		inGame = false;
		points += money;

		if (altitude > bestAltitude) {
			bestAltitude = altitude;
		}
		if (money > bestMoney) {
			bestMoney = money;
		}
		day++;

		if (fuelRanOut) {
			openResults();
		} else {
			startChapter(1);
		}
	}

	public final void playFinishSound() {
		playSound(3);
	}

	public final void onFuelOut() {
		fuelRanOut = true;
		startSlide(1, 0, longSide);
	}

	public final void onReachTop() {
		startSlide(1, 0, longSide);
	}

	/**
	 * Without an override, the result is the index of the first tier above `bestAltitude`. For
	 * tiers {100, 500}, an altitude of 300 gives 1, and 500 or more gives 2.
	 */
	public final int getSiteLevel() {
		int i;
		if ((i = siteLevel) < 0) {
			for (i = 0; i < moneyTiers.length; i++) {
				if (bestAltitude < moneyTiers[i]) {
					break;
				}
			}
		}
		return i;
	}

	/**
	 * `specialValues[3]` bypasses the count; when a shot is allowed, the view target is reset as
	 * well.
	 */
	public final boolean tryConsumeShot() {
		boolean passed = true;

		if (!(specialValues[3] > 0)) {
			if (boostShots > 0) {
				boostShots--;
			} else {
				passed = false;
			}
		}

		if (passed) {
			resetPosition();
		}
		return passed;
	}

	public final void resetPosition() {
		scroller.setTarget(splitY - cameraOffsetY >> 1, false);
	}

	public final void stopMovement() {
		scroller.setTarget(0, false);
	}

	public final boolean tryConsumeCharge() {
		boolean passed = true;

		if (!(specialValues[3] > 0)) {
			if (clearCharges > 0) {
				clearCharges--;
			} else {
				passed = false;
			}
		}

		if (passed) {
			flash();
		}
		return passed;
	}

	// Returns the amount actually applied; money never drops below zero.
	public final int addMoney(int amount) {
		money += amount;
		if (money < 0) {
			// For example, money 30 and amount -50 give money -20, so the amount becomes -30,
			// money becomes 0, and -30 is returned and added to `displayLag`.
			amount -= money;
			money = 0;
		}
		displayLag += amount;
		return amount;
	}

	public final boolean hasShield() {
		return specialValues[2] > 0;
	}

	public final void vibrateLong() {
		vibrate(300);
	}

	/**
	 * In menu 7, `%n%` becomes the entry's level; for levels 0 and 1, `%b%` is also replaced by a
	 * text chosen through `sideOrder`.
	 */
	public final String optionLabel(int index) {
		String text;

		if (loadedStrings != null) {
			text = loadedStrings[index];
		} else {
			text = menuTexts[itemValues[index]];
		}

		if (menuId == 7) {
			int level = specialValues[index];
			text = replaceInt(text, "%n%", level);
			if (level <= 1) {
				text = replace(text, "%b%",
						menuTexts[sideOrder[level]]);
			}
		}

		return text;
	}

	private void loadRocketData() {
		try {
			openResource("/rocket.bin");
			Ship.loadParts();
			closeResource();
		} catch (IOException ig) {
		}
	}

	/**
	 * `op` selects the event kind: 2 and 3 step a menu 7 value down or up, 5 picks item
	 * `itemValues[sel]` in `menuId`, and 30 handles panel actions keyed by `menu`.
	 */
	public final void runAction(int menu, int op, int sel) {
		System.out.println("actionEvents("
				+ menu + "," + op + "," + sel + ")");

		int id;
		switch (op) {
		case 0:
		case 1:
			if (menuId == 7) {
				releasePlayer();
				return;
			}
			break;
		case 2:
			if (sel >= 0 && menuId == 7) {
				// Clamped at 0; when the value actually changes, the handler returns, and entry 0
				// also stops the player.
				if (--specialValues[sel] < 0) {
					specialValues[sel] = 0;
				} else {
					if (sel == 0) {
						releasePlayer();
					}
					return;
				}
			}
			break;
		case 3:
			if (sel >= 0 && menuId == 7) {
				int max = specialValueCounts[sel] - 1;
				if (++specialValues[sel] > max) {
					specialValues[sel] = max;
				} else {
					if (sel == 0) {
						releasePlayer();
					}
					return;
				}
			}
			break;
		case 4:
			return;
		case 5:
			resetState();
			id = itemValues[sel];
			// Menus 1 and 2 break out to the shared item switch below; every other menu returns
			// from inside.
			switch (menuId) {
			case 0:
				switch (id) {
				case 2:
					if (day == 1) {
						startChapter(0);
					} else {
						enterScreen(11);
						return;
					}
					break;
				case 3:
					openPage(2);
					return;
				case 4:
					return;
				case 5:
					openMenu(2);
					return;
				case 6:
					openPage(0);
					return;
				case 7:
					releasePlayer();
					openMenu(7);
					return;
				case 8:
					releasePlayer();
					openMenu(4);
					break;
				case 9:
					inGame = true;
					restoreState();
					return;
				default:
					break;
				}
				return;
			case 1:
				switch (id) {
				case 9:
					restoreState();
					break;
				case 10:
					canContinue = false;
					inGame = false;
					openMenu(0);
					break;
				case 11:
					inGame = false;
					openMenu(0);
					break;
				case 12:
					openMenu(3);
					break;
				default:
					break;
				}
				break;
			case 2:
				break;
			case 3:
				switch (id) {
				// Selecting a toggle swaps the item to its opposite id (17 and 18, 19 and 20), so
				// the label shows the other choice next time.
				case 17:
					// Sound = off.
					volume = 0;
					if (!inGame) {
						stopSound();
					}
					setItemValue(sel, 18);
					return;
				case 18:
					// Sound = on.
					volume = 30;
					if (!inGame) {
						resumePlayer();
					} else {
						playSound(4);
					}
					setItemValue(sel, 17);
					return;
				case 19:
					vibrationEnabled = false;
					setItemValue(sel, 20);
					return;
				case 20:
					vibrationEnabled = true;
					vibrate(100);
					setItemValue(sel, 19);
					break;
				default:
					break;
				}
				return;
			case 4:
				switch (id) {
				case 0:
					exit();
					return;
				case 1:
					openMenu(0);
					break;
				default:
					break;
				}
				return;
			case 5:
				switch (id) {
				case 0:
					resetStats();
					openMenu(0);
					return;
				case 1:
					openMenu(2);
					break;
				default:
					break;
				}
				return;
			case 6:
				switch (id) {
				case 17:
					// Sound = on.
					volume = 30;
					break;
				case 18:
					// Sound = off.
					volume = 0;
					break;
				default:
					break;
				}
				changeScreen(92, false);
				return;
			case 8:
			case 9:
				// `sel` indexes `localeCodes` directly, and the choice is saved at once. Before
				// loading has finished, the loading screen is restarted instead of reloading
				// texts.
				localePrefix = localeCodes[sel];
				langIndex = sel;
				saveProgress();
				if (loaded) {
					try {
						loadTexts();
					} catch (Exception ig) {
					}
					openMenu(2);
					return;
				}
				changeScreen(92, false);
				return;
			case 7:
				int level = specialValues[sel];
				switch (id) {
				case 21:
					// The sound plays at the old level, then the entry cycles; for a count of 2,
					// it goes 0, 1, 0.
					playSoundLoop(level, 1);
					int max = specialValueCounts[sel];
					if (++level >= max) {
						level = 0;
					}
					specialValues[sel] = level;
					break;
				case 25:
					partLevel = 0;
					startLevel(3);
					return;
				case 26:
					siteLevel = 0;
					startLevel(4);
					return;
				case 27:
					startChapter(1);
					buyPending = true;
					return;
				default:
					break;
				}
				state = 1;
				return;
			default:
				return;
			}
			switch (id) {
			case 12:
				openMenu(3);
				break;
			case 13:
				openMenu(8);
				break;
			case 14:
				startChapter(0);
				buyPending = true;
				break;
			case 15:
				openMenu(5);
				break;
			case 16:
				openPage(1);
				break;
			default:
				break;
			}
			return;
		case 7:
			if (sel == 3) {
				if (inGame) {
					openMenu(1);
				} else {
					openMenu(2);
				}
			} else {
				openMenu(0);
			}
			return;
		case 12:
			if (sel == 1) {
				openMenu(2);
			} else {
				openMenu(0);
			}
			return;
		case 20:
			hasSpecial = true;
			openMenu(0);
			return;
		case 30:
			switch (sel) {
			case 0:
				switch (menu) {
				case 11:
					// Slot 11 starts the run. Other slots upgrade while below level 5, and free
					// upgrades skip the price check. For example, 100 points and a price of 80
					// leave 20 points and raise the level; with too few points, nothing changes.
					if (selectedSlot == 11) {
						startLevel(0);
					} else {
						int lev;
						if ((lev = upgradeLevels[selectedSlot]) < 5) {
							if (specialValues[1] == 0) {
								int price;
								if ((price = Config.upgradePrices[selectedSlot][lev])
										<= points) {
									points -= price;
								} else {
									break;
								}
							}
							upgradeLevels[selectedSlot]++;
						}
					}
					break;
				default:
					return;
				}
				break;
			case 1:
				switch (menu) {
				case 50:
					if (menuId == 4) {
						exit();
						return;
					}
				default:
					break;
				}
				break;
			case 2:
				switch (menu) {
				case 10:
					if (fuelRanOut) {
						enterScreen(11);
					} else {
						openMenu(0);
					}
					return;
				default:
					break;
				}

				switch (menu) {
				case 61:
					if (buyPending) {
						openMenu(7);
						buyPending = false;
					} else {
						openResults();
					}
					break;
				default:
					return;
				}
				break;
			case 4:
				switch (menu) {
				case 3:
					openMenu(7);
					return;
				case 4:
					openMenu(7);
					return;
				case 11:
					openMenu(0);
					return;
				}
				break;
			case 5:
				saveStateAndPause();
				break;
			case 6:
				skipStory();
				break;
			case 7:
				advanceStory();
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * On screen 3, keys 1024 and 2048 move `selectedSlot` within 0 to 3 and load that part's level
	 * into `partLevel`. Keys 4096 and 8192 change `partLevel` within 0 to 5, write it to the
	 * selected part, and reload the rocket data.
	 */
	public final void onKeyTrigger(int button) {
		switch (screen) {
		case 1:
			if (button == 16384) {
				collectBonus();
			}
			break;
		case 2:
			if (button == 16384) {
				Ship.setInput(1, 1);
			} else if (button == 1) {
				Ship.setInput(2, 1);
			}
			break;
		case 3:
			int pos = 0;
			boolean flag2 = false;
			if (button == 1024) {
				if (selectedSlot > 0) {
					selectedSlot--;
					pos = 1;
				}
			} else if (button == 2048) {
				if (selectedSlot + 1 < 4) {
					selectedSlot++;
					pos = 1;
				}
			} else if (button == 4096) {
				if (partLevel > 0) {
					partLevel--;
					flag2 = true;
				}
			} else if (button == 8192) {
				if (partLevel + 1 <= 5) {
					partLevel++;
					flag2 = true;
				}
			}

			switch (selectedSlot) {
			case 0:
				if (pos != 0) {
					partLevel = Ship.noseLevel;
				} else {
					if (flag2) {
						Ship.noseLevel = partLevel;
					}
				}
				break;
			case 1:
				if (pos != 0) {
					partLevel = Ship.armourLevel;
				} else {
					if (flag2) {
						Ship.armourLevel = partLevel;
					}
				}
				break;
			case 2:
				if (pos != 0) {
					partLevel = Ship.engineLevel;
				} else {
					if (flag2) {
						Ship.engineLevel = partLevel;
					}
				}
				break;
			case 3:
				if (pos != 0) {
					partLevel = Ship.finsLevel;
				} else {
					if (flag2) {
						Ship.finsLevel = partLevel;
					}
				}
				break;
			default:
				break;
			}
			if (flag2) {
				loadRocketData();
			}
			break;
		case 4:
			if (button == 4096) {
				if (siteLevel > 0) {
					siteLevel--;
				} else {
					break;
				}
			} else if (button == 8192) {
				// Site level stays within 0 to 11.
				if (siteLevel + 1 < 12) {
					siteLevel++;
				} else {
					break;
				}
			} else {
				break;
			}
			break;
		case 11:
			if (button == 1024) {
				moveCursor(0, -1);
			} else if (button == 2048) {
				moveCursor(0, 1);
			} else if (button == 4096) {
				moveCursor(-1, 0);
			} else if (button == 8192) {
				moveCursor(1, 0);
			}
			break;
		case 91:
			if (button == 16384) {
				markPending();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Pauses the play screens and always raises `SlotPanel.modal`, so the next loop iteration
	 * moves to screen 93. Returns true only for screens below 90.
	 */
	public final boolean canResume() {
		if (screen == 0 ||
				screen == 1 ||
				screen == 2) {
			releasePlayer();
			saveStateAndPause();
			openMenu(1);
		}
		SlotPanel.modal = true;

		if (screen < 90) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Record 0 holds day, points, `bestAltitude`, the 12 upgrade levels from index 11 down to 0,
	 * volume, vibration and `langIndex`. A short record returns false but keeps the fields read so
	 * far.
	 */
	private boolean loadProgress() {
		boolean ok = false;

		byte[] buf;
		if ((buf = GameCanvas.loadRecord(0)) != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(buf);
			DataInputStream in = new DataInputStream(bais);

			try {
				day = in.readInt();
				points = in.readInt();
				bestAltitude = in.readInt();

				for (int i = 12; --i >= 0;) {
					upgradeLevels[i] = in.readInt();
				}

				volume = in.readInt();
				vibrationEnabled = in.readBoolean();
				langIndex = in.readInt();

				ok = true;
			} catch (Exception ig) {
			}
		}

		return ok;
	}

	/**
	 * Must write the same field order that `loadProgress` reads; if writing throws, `buf` stays
	 * null and is still passed to `saveRecord`.
	 */
	private boolean saveProgress() {
		if (newGame) {
			return false;
		}

		byte[] buf = null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);

		try {
			out.writeInt(day);
			out.writeInt(points);
			out.writeInt(bestAltitude);

			for (int i = 12; --i >= 0;) {
				out.writeInt(upgradeLevels[i]);
			}

			out.writeInt(volume);
			out.writeBoolean(vibrationEnabled);
			out.writeInt(langIndex);

			buf = baos.toByteArray();
			out.close();
		} catch (Exception ig) {
		}

		return GameCanvas.saveRecord(0, buf);
	}
}
