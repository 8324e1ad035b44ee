import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;

public final class GameScreen2 extends GameScreen
		implements Runnable, Resources {

	private String catalogUrl = null;
	public static int langIndex = -1;
	private static final int[] itemMaxLevels
			= { 5, 2, 2, 2, 1, 1, 1, 1 };

	private Thread loopThread;
	private boolean running;
	private boolean newGame = false;

	private int savedState;
	private int resumeState;

	private int loadStep = -1;

	private boolean buyPending;

	private int[] itemCounts = { 0, 0, 0, 0, 0, 0, 0 };
	private int upgradeIndex2 = -1;
	private int pageIndex = -1;

	private int frameTime;
	private int timerActive;
	private int hintY;
	private int whaleOffset;
	private int extraCount;
	private int rank;

	public GameScreen2(Main app, Display d) {
		super(app, d);
		resetStats();

		if (!loadProgress()) {
			if (!saveProgress()) {
				newGame = true;
			}
		}

		changeScreen(92, false);
	}

	public final void layoutWidgets() {
		if (loopThread == null) {
			loopThread = new Thread(this);
			loopThread.start();
		}
	}

	public final void isSlideDone() {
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

				if (SlotPanel.modal) {
					SlotPanel.modal = false;
					releasePlayer();
					if (busy) {
						if (screen < 93) {
							resumeState = screen;
							resetState();
							changeScreen(93, false);
						}
					}
				}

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

					funds = Ship.scaledDistance(400000L);
					if (alternate > 0 && !hasFlagA) {
						if (funds > alternate) {
							Ship.triggerAlarm();
							showMessage(18);
							hasFlagA = true;
						}
					}
					if (bonus > 0 && !hasFlagB) {
						if (lives > bonus) {
							Ship.triggerAlarm();
							showMessage(19);
							hasFlagB = true;
						}
					}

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
						target = (splitY >> 2) + (splitY >> 3) + (splitY >> 4);
						scroller.release(Ship.player.screenY, target);
					}
					if (Ship.warning) {
						target = (splitY >> 1) + (splitY >> 3) - whaleOffset;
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
						switch (blinkPhase) {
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

							if (localePrefix == null && GameScreen2.langIndex == -1
									&& (url = app.getAppProperty("default-lang")) != null) {
								GameScreen2.langIndex = Integer.parseInt(url);
								localePrefix = localeCodes[GameScreen2.langIndex];
							}
							if (GameScreen2.langIndex != -1 && altTexts != null) {
								localePrefix = localeCodes[GameScreen2.langIndex];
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
							if (!showSplash(++loadStep)) {
								blinkPhase++;
							}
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

							hintY = 216 + (viewWidth - SpriteRenderer.siteImage.getWidth() >> 1);
							whaleOffset = splitY - (splitY >> 3);
							extraCount = splitY + 292 - SpriteRenderer.siteImage.getHeight();
							scroller = new Scroller(
									viewWidth, splitY, hintY, whaleOffset);
							break;
						case 7:
							Background.loadZones(this);
							busy = true;
							break;
						default:
							break;
						}
						blinkPhase++;
					} catch (Exception ig) {
					}
					collectGarbage();
					if (busy) {
						openMenu(0);
					}
					break;

				default:
					break;
				}
			}
		} catch (Exception ig) {
		}

		saveProgress();
		app.notifyDestroyed();
	}

	private void resetStats() {
		day = 1;
		points = 0;
		alternate = 0;
		bonus = 0;

		int i = 12;
		while (--i >= 0) {
			upgradeLevels[i] = 0;
		}
	}

	private void startLevel(int type) {
		if (type == 0) {
			canContinue = true;
			inGame = true;
		}

		hasFlagA = false;
		hasFlagB = false;
		hasFlagC = false;

		Ship.start(scroller);
		Ship.setCourse(upgradeLevels);
		if (upgradeIndex2 >= 0) {
			Ship.typeA = upgradeIndex2;
			Ship.typeB = upgradeIndex2;
			Ship.typeC = upgradeIndex2;
			Ship.typeD = upgradeIndex2;
		}
		loadRocketData();

		lives = 0;
		displayLag = 0;
		rank = upgradeLevels[4];
		rating = upgradeLevels[10];
		funds = 0;
		needleAngle = 0;
		scroller.setTarget(extraCount - whaleOffset, true);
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

	private void restoreState() {
		changeScreen(savedState, true);
		if (screen == 2) {
			Ship.requestPause();
		}
	}

	public final void onFinish() {
		canContinue = false;
		inGame = false;
		points += lives;

		if (funds > alternate) {
			alternate = funds;
		}
		if (lives > bonus) {
			bonus = lives;
		}
		day++;

		if (hasFlagC) {
			openHelp();
		} else {
			startChapter(1);
		}
	}

	public final void nextStoryLine() {
		playSound(3);
	}

	public final void onQuit() {
		hasFlagC = true;
		startSlide(1, 0, longSide);
	}

	public final void onResume() {
		startSlide(1, 0, longSide);
	}

	public final int getLevel() {
		int i;
		if ((i = pageIndex) < 0) {
			for (i = 0; i < moneyTiers.length; i++) {
				if (alternate < moneyTiers[i]) {
					break;
				}
			}
		}
		return i;
	}

	public final boolean tryConsumeShot() {
		boolean passed = true;

		if (!(itemCounts[3] > 0)) {
			if (rank > 0) {
				rank--;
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
		scroller.setTarget(splitY - whaleOffset >> 1, false);
	}

	public final void stopMovement() {
		scroller.setTarget(0, false);
	}

	public final boolean tryConsumeBoost() {
		boolean passed = true;

		if (!(itemCounts[3] > 0)) {
			if (rating > 0) {
				rating--;
			} else {
				passed = false;
			}
		}

		if (passed) {
			shake();
		}
		return passed;
	}

	// Returns the amount actually applied; lives never drop below zero.
	public final int addLives(int amount) {
		lives += amount;
		if (lives < 0) {
			amount -= lives;
			lives = 0;
		}
		displayLag += amount;
		return amount;
	}

	public final boolean hasShield() {
		return itemCounts[2] > 0;
	}

	public final void vibrateLong() {
		vibrate(300);
	}

	public final String optionLabel(int index) {
		String text;

		if (loadedStrings != null) {
			text = loadedStrings[index];
		} else {
			text = menuTexts[itemValues[index]];
		}

		if (menuId == 7) {
			int level = itemCounts[index];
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
			Ship.loadDigits();
			closeResource();
		} catch (IOException ig) {
		}
	}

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
				if (--itemCounts[sel] < 0) {
					itemCounts[sel] = 0;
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
				int max = itemMaxLevels[sel] - 1;
				if (++itemCounts[sel] > max) {
					itemCounts[sel] = max;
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
					openOption(2);
					return;
				case 4:
					return;
				case 5:
					openMenu(2);
					return;
				case 6:
					openOption(0);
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
					isSlideDone();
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
				localePrefix = localeCodes[sel];
				langIndex = sel;
				saveProgress();
				if (busy) {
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
				int level = itemCounts[sel];
				switch (id) {
				case 21:
					playSoundLoop(level, 1);
					int max = itemMaxLevels[sel];
					if (++level >= max) {
						level = 0;
					}
					itemCounts[sel] = level;
					break;
				case 25:
					upgradeIndex2 = 0;
					startLevel(3);
					return;
				case 26:
					pageIndex = 0;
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
				openOption(1);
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
					if (selectedSlot == 11) {
						startLevel(0);
					} else {
						int lev;
						if ((lev = upgradeLevels[selectedSlot]) < 5) {
							if (itemCounts[1] == 0) {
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
						isSlideDone();
						return;
					}
				default:
					break;
				}
				break;
			case 2:
				switch (menu) {
				case 10:
					if (hasFlagC) {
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
						openHelp();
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
				if (upgradeIndex2 > 0) {
					upgradeIndex2--;
					flag2 = true;
				}
			} else if (button == 8192) {
				if (upgradeIndex2 + 1 <= 5) {
					upgradeIndex2++;
					flag2 = true;
				}
			}

			switch (selectedSlot) {
			case 0:
				if (pos != 0) {
					upgradeIndex2 = Ship.typeA;
				} else {
					if (flag2) {
						Ship.typeA = upgradeIndex2;
					}
				}
				break;
			case 1:
				if (pos != 0) {
					upgradeIndex2 = Ship.typeB;
				} else {
					if (flag2) {
						Ship.typeB = upgradeIndex2;
					}
				}
				break;
			case 2:
				if (pos != 0) {
					upgradeIndex2 = Ship.typeC;
				} else {
					if (flag2) {
						Ship.typeC = upgradeIndex2;
					}
				}
				break;
			case 3:
				if (pos != 0) {
					upgradeIndex2 = Ship.typeD;
				} else {
					if (flag2) {
						Ship.typeD = upgradeIndex2;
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
				if (pageIndex > 0) {
					pageIndex--;
				} else {
					break;
				}
			} else if (button == 8192) {
				if (pageIndex + 1 < 12) {
					pageIndex++;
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

	private boolean loadProgress() {
		boolean ok = false;

		byte[] buf;
		if ((buf = GameCanvas.loadRecord(0)) != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(buf);
			DataInputStream in = new DataInputStream(bais);

			try {
				day = in.readInt();
				points = in.readInt();
				alternate = in.readInt();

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
			out.writeInt(alternate);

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
