/*
 * Drives a MIDlet's screens and menus as a state machine built from numbered opcodes, commands and
 * condition codes. runOpcode either switches scene directly or walks a chain of packed table
 * entries, and each entry pairs a condition byte with a command and a follow-on opcode.
 * checkCondition tests that byte against shared static flags and the engine, and runCommand
 * applies the side effects, which mostly means setting static fields such as requestedScreen, the
 * timer state or the text-entry buffer. A slot layer maps the current screen's node bitmask onto
 * action slots: updateLevelSlots looks for a mismatch, then clearAllSlots and assignSlots rebuild
 * every slot. pollInput records which key the scroll text or menu list reports.
 */
import java.io.DataInputStream;
import javax.microedition.midlet.MIDlet;

public class AppTHQDash extends MIDlet implements Runnable {
	static AppTHQDash instance;
	/**
	 * One 8-byte bitmask per screen, one bit per node, so each screen can enable up to 64 nodes.
	 */
	private static byte[][] keyboardMasks;
	private static int screenId;
	private static int requestedScreen;
	/**
	 * Each slot holds a node index, or -128 when empty.
	 */
	private static int[] actionSlots;
	private static boolean needsRedraw;
	private static boolean paused;
	private static ScrollText scrollText;
	private static ItemList menuList;
	private static boolean allowRealTime;
	private static boolean slotsFrozen;
	/**
	 * Key code last seen by pollInput; -128 when no key is held.
	 */
	private static int lastKey;
	private static int[] screenScenes;
	private static DataInputStream dataInputStream;
	private static byte[] inputBuffer;
	private static byte[] data;
	private static boolean ready;
	private static boolean loaded;
	private static boolean started;
	private static long endTime;
	private static byte[] configBuffer;
	private static int languageCount;
	private static int activeLanguage;
	private static boolean sfxStopped;
	private static byte[][] tableData;
	private static byte[][] tableBlocks;
	private static short[] chunkSizes;
	private static boolean[] soundFlags;
	private static int[] soundHandles;
	private static boolean loading;
	private static boolean running;
	private static volatile boolean isPaused;
	private static boolean inForeground;
	private static boolean initialized;
	static StringBuffer textBuffer;
	private static boolean demoMode;
	private static String quitMenuText;
	private static boolean gameCompleted;
	private static int quitChoice;
	private static boolean stateRequested;
	private static int selectedLevel;
	static int tutorialStep;
	private static String pendingHint;
	private static int hintEndTick;
	private static int cueTick;
	private static boolean helpShown;
	private static boolean helpPending;
	private static int selectedEntry;
	private static int selectedStage;
	private static int[] entryScores;
	private static String[] entryNames;
	private static char[] charBuffer;
	private static int charIndex;
	private static boolean autoAdvance;
	private static boolean cheatsEnabled;
	static int cheatIndex;
	static boolean cheatActive;
	private static int timerState;
	private static Stopwatch stopwatch;
	private static int currentTick;
	static GameEngine engine;
	private static int frameCounter;
	private static int[] spriteX;
	private static int[] queueA;
	private static int[] queueB;
	private static String shownHint;
	private static int[] bonusTable;
	private static boolean levelFinished;
	private static int fontStyle;
	private static int menuColumn;
	private static int scrollOffset;
	private static boolean menuDirty;
	static boolean debugMode;
	private static String gameTitle;
	private static String savedGame;
	private static boolean restartPending;
	private static boolean resumeAvailable;
	private static String menuText;
	private static int menuResult;
	private static boolean skipRequested;
	private static boolean moreGamesShown;

	/**
	 * Performs one command's side effects; numbers with no case do nothing, and break leaves the
	 * method just as return does.
	 */
	private static final void runCommand(int command) {
		dispatch: switch (command) {
			case 1: {
				int dx;
				if ((dx = dirX(buildKeyMask(0))) != 0) {
					// Adding 2 keeps the sum non-negative, so with dx of -1 or 1 the column
					// toggles between 0 and 1: (0 - 1 + 2) % 2 = 1.
					menuColumn = (menuColumn + dx + 2) % 2;
					scrollOffset = Integer.MIN_VALUE;
					releaseKeys(0);
					requestedScreen = 63;
					refreshMenu();
				}
				return;
			}
			case 2:
				if (menuDirty) {
					updateLevelSlots();
					updateStateChanged();
				}
				return;
			case 3: {
				// The selected item's attribute picks the action: 32 toggles sound flag 1 and
				// loads sound 1 first if its handle is still 0, 31 pauses, and 33 only sets
				// stateRequested.
				int attribute = menuList.getItemAttribute(menuList.getSelectedIndex());
				if (attribute == 32) {
					stateRequested = true;
					if (soundHandles[1] == 0) {
						loadSound(1);
					}
					setSoundFlag(!soundFlags[1], 1);
					break;
				}
				if (attribute == 31) {
					enterPause();
					break;
				}
				if (attribute == 33) {
					stateRequested = true;
				}
				return;
			}
			case 4:
				enterPause();
				return;
			case 5:
				running = true;
				return;
			case 6:
				running = false;
				return;
			case 7:
				setCurrentTitle(gameTitle);
				return;
			case 8:
				setCurrentTitle(gameTitle);
				skipRequested = true;
				return;
			case 9:
				selectedEntry = 0;
				gameCompleted = false;
				return;
			case 10:
				if (demoMode) {
					gameCompleted = true;
				}
				return;
			case 11:
				quitChoice = showMenu(7, quitMenuText, null, getString(4), getString(63), getString(64));
				return;
			case 12:
				quitChoice = -1;
				return;
			case 13:
				selectedEntry = menuList.getSelectedIndex();
				return;
			case 14:
				helpPending = false;
				return;
			case 15:
				startGame();
				return;
			case 16:
				currentTick = 0;
				stopwatch.start();
				timerState = 1;
				showHint(getString(105), 1, 0);
				return;
			case 17:
				stopwatch.pause();
				timerState = 2;
				vibrate(1000);
				return;
			case 18:
				stopwatch.start();
				timerState = 1;
				updateTiming();
				return;
			case 19:
				updateGame();
				return;
			case 20:
				processFrame();
				// Hints and cues advance only in mode 1 while the engine is in phase 1.
				if (isMode(1) && engine.isPhase(1)) {
					if (isHintIdle()) {
						if (currentTick >= hintEndTick) {
							// Pushing hintEndTick to MAX_VALUE makes the hint expiry fire once.
							hintEndTick = Integer.MAX_VALUE;
							shownHint = null;
							requestedScreen = 73;
						} else if (pendingHint != null && !pendingHint.equals(shownHint)) {
							showHint(pendingHint, 1, 0);
						}
					}
					if (cueTick != -1 && currentTick >= cueTick) {
						// cueTick of -1 means no cue; it is cleared before advanceState so the cue
						// fires once.
						cueTick = -1;
						advanceState(16);
					}
				}
				// The tick advances after the checks, so a cue at tick N fires on the frame where
				// currentTick reads N.
				currentTick++;
				stopwatch.tick();
				engine.update();
				return;
			case 21:
				engine.setPhase(1);
				showHint(getString(105), 2, 0);
				advanceState(0);
				if (isMode(0)) {
					levelFinished = true;
				}
				return;
			case 22:
				engine.markAllSecondary();
				return;
			case 23:
				beginText(getString(109));
				replaceArgument(textBuffer, 0, GameEngine.getStatusText());
				showHint(textBuffer.toString(), 1, 0);
				return;
			case 24:
				processFrame();
				return;
			case 25:
				return;
			case 26:
				processFrame();
				return;
			case 27:
				updateTiming();
				return;
			case 28: {
				int stage;
				// zero unless the stage is positive
				engine.startLevel((stage = selectedStage) & -stage >> 31);
				beginLevel();
				return;
			}
			case 29:
				menuResult = showMenu(6, menuText, getString(68), getString(4), getString(69), getString(70));
				return;
			case 30:
				menuResult = -1;
				return;
			case 31:
				fontStyle = menuList.getSelectedIndex();
				return;
			case 32: {
				loadSettings();
				String cheats;
				// Cheats turn on only when the application property is exactly "TRUE" after
				// trimming; a missing property leaves them off.
				cheatsEnabled = (cheats = getProperty("Enable-Cheats")) != null && "TRUE".equals(cheats.trim());
				cheatIndex = -1;
				cheatActive = false;
				resetInput();
				skipRequested = false;
				return;
			}
			case 33:
				skipRequested = true;
				return;
			case 34:
				menuList.setSelectedIndex(activeLanguage);
				return;
			case 35:
				selectedLevel = menuList.getSelectedIndex();
				return;
			case 36:
				stopAll();
				resetState();
				reloadMenu();
				return;
			case 37: {
				int keyMask;
				int dx = dirX(keyMask = buildKeyMask(0));
				int dy = dirY(keyMask);
				if (dx != 0) {
					charIndex += dx;
					clampCharIndex();
					updateLevelSlots();
					releaseKeys(0);
					break;
				}
				if (dy != 0) {
					// cycle through 'a'..'z' and space
					char current = charBuffer[charIndex];
					int letter = current == ' ' ? -1 : current - 'a';
					// Space enters as -1, and index 26 maps back to space: 'a' with dy 1 gives (0
					// - 1 + 27) % 27 = 26, which is space, and space with dy -1 gives 27 % 27 = 0,
					// which is 'a'.
					int shifted = (letter - dy + 27) % 27;
					charBuffer[charIndex] = shifted == 26 ? ' ' : (char) (shifted + 'a');
					releaseKeys(0);
				}
				return;
			}
			case 38:
				charIndex = 0;
				return;
			case 39:
				charIndex++;
				clampCharIndex();
				updateLevelSlots();
				return;
			case 40: {
				int entry;
				// When selectedEntry is 0 the name is stored at the engine's rank index; any other
				// value writes entry 0.
				if (selectedEntry == 0) {
					entry = 0 + engine.getRankIndex();
				} else {
					entry = 0;
				}
				entryNames[entry] = new String(charBuffer);
				return;
			}
			case 41:
				reloadMenu();
				if (autoAdvance) {
					initTable();
				}
				return;
			case 42:
				menuColumn = 0;
				return;
			case 43:
				return;
			case 44:
				// Moves on to screen 71 after a skip or once elapsedTime exceeds 3000.
				if (skipRequested || elapsedTime() > 3000) {
					requestedScreen = 71;
				}
				return;
			case 45:
				updateGame();
				if (isMode(1)) {
					startGame();
				}
				return;
			case 46:
				moreGamesShown = true;
				return;
			case 47:
				if (engine != null) {
					engine.release();
				}
				releaseResources();
				System.gc();
				return;
			case 48:
				// Keeps frameCounter within 0..999.
				frameCounter = (frameCounter + 1) % 1000;
				return;
			case 49:
				// Steps with no case here stay unchanged; step 31 ends the engine session and
				// parks the tutorial at 9999.
				switch (tutorialStep) {
					case 1:
						tutorialStep = 2;
						break dispatch;
					case 7:
						tutorialStep = 2;
						break dispatch;
					case 9:
						tutorialStep = 10;
						break dispatch;
					case 13: {
						tutorialStep = 14;
						// The text is stored as pendingHint, and case 20 shows it once the hint
						// display is idle.
						String text = getString(138);
						showHelpText();
						pendingHint = text;
						break dispatch;
					}
					case 15:
						tutorialStep = 16;
						shownHint = null;
						pendingHint = null;
						break dispatch;
					case 21:
						tutorialStep = 22;
						break dispatch;
					case 24:
						tutorialStep = 54;
						break dispatch;
					case 25:
						tutorialStep = 55;
						break dispatch;
					case 30:
						tutorialStep = 50;
						break dispatch;
					case 31:
						tutorialStep = 9999;
						engine.endSession();
						break;
					default:
						break;
				}
				return;
			case 50:
				stopwatch.pause();
				timerState = 2;
				return;
			case 51:
				stopwatch.start();
				timerState = 1;
				return;
			case 52:
				helpShown = true;
				return;
			case 53:
				changeMode(3);
				return;
			case 54:
				// Moves on only while paused and after elapsedTime reaches 200.
				if (isPaused && elapsedTime() >= 200) {
					requestedScreen = 74;
				}
				return;
			case 55:
				reloadStrings(activeLanguage);
				return;
			case 56:
				setLanguage(menuList.getSelectedIndex(), false);
				return;
			case 57:
				setSoundFlag(true, 1);
				return;
			case 58:
				setSoundFlag(false, 1);
				return;
			case 59:
				instance.openDebug();
				return;
			case 60:
				instance.closeDebug();
				return;
			case 61: {
				byte[] record = readKeyBytes(4);
				if (checkKeyBytes(record, null, false)) {
					requestedScreen = 71;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Returns false only for opcode 0 and true otherwise; -3 does nothing, and positive opcodes
	 * below 66 switch scene directly.
	 */
	private static final boolean runOpcode(int opcode) {
		if (opcode == 0) {
			return false;
		}
		if (opcode == -3) {
			return true;
		}
		if (opcode == -2) {
			processAction(menuList.getItemAttribute(menuList.getSelectedIndex()));
		} else if (opcode == -1) {
			screenId = 0;
			clearAllSlots();
			quitGame();
		} else if (opcode == -4) {
			setScene(screenScenes[screenId], true);
		} else {
			if (opcode >= 66) {
				// walk the packed entries until one whose condition holds
				int entry = readPackedValue(2, opcode - 66, 0);
				while (true) {
					int packed;
					// Each packed word holds the condition in its low byte, the command in the
					// next byte and the follow-on opcode in the upper 16 bits. The command runs
					// before the recursive follow-on, and the loop stops only at a matching entry,
					// so every chain must end with one whose condition holds.
					if (checkCondition((packed = readPackedValue(3, entry, 0)) & 0xff)) {
						runCommand(packed >> 8 & 0xff);
						runOpcode(packed >>> 16);
						return true;
					}
					entry++;
				}
			}
			setScene(opcode, false);
		}
		return true;
	}

	/**
	 * The low 7 bits pick a test; unlisted codes and the constant cases give true.
	 */
	private static final boolean checkCondition(int cond) {
		boolean result = true;
		switch (cond & 0x7f) {
			case 1:
				result = isActionAvailable(menuList.getItemAttribute(menuList.getSelectedIndex()));
				break;
			case 2:
				result = true;
				break;
			case 3:
				result = true;
				break;
			case 4:
				result = false;
				break;
			case 5:
				result = isReady();
				break;
			case 6:
				result = savedGame != null;
				break;
			case 7:
				result = isMode(1);
				break;
			case 8:
				result = demoMode;
				break;
			case 9:
				result = demoMode;
				break;
			case 10:
				result = isConfirmed(quitChoice);
				break;
			case 11:
				result = gameCompleted;
				break;
			case 12:
				result = !engine.isPhase(0);
				break;
			case 13:
				result = engine.isLoaded() && engine.getBestScore() != null && engine.getBestScore().isValid()
						&& !engine.isBusy();
				break;
			case 14:
				result = !engine.isBusy();
				break;
			case 15:
				result = resumeAvailable;
				break;
			case 16:
				result = isConfirmed(menuResult);
				break;
			case 17:
				result = languageCount > 1;
				break;
			case 18:
				result = getLanguageIndex() != activeLanguage;
				break;
			case 19:
				result = engine.hasBonus();
				break;
			case 20:
				result = charIndex < 4;
				break;
			case 21:
				result = true;
				break;
			case 22:
				result = stateRequested;
				break;
			case 23:
				result = true;
				break;
			case 24:
				result = !isMode(1);
				break;
			case 25:
				result = true;
				break;
			case 26:
				result = !demoMode;
				break;
			case 27:
				result = !moreGamesShown;
				break;
			case 28:
				result = !helpShown && helpPending || demoMode;
				break;
			case 29:
				result = canResume();
				break;
			case 30:
				result = sfxStopped;
				break;
			case 31:
				result = true;
				break;
			case 32:
				result = isPaused && loading;
				break;
			default:
				break;
		}
		// the high bit negates the condition
		if (cond > 127) {
			return !result;
		}
		return result;
	}

	/**
	 * Reads from the scroll text when one exists and falls back to the menu list otherwise.
	 */
	static void pollInput() {
		Scrollable source;
		if ((source = scrollText) == null) {
			source = menuList;
		}
		if (source != null) {
			int key = source.getKeyCode();
			// Acts only when the key changes, so a held key is handled once.
			if (lastKey != key) {
				// Empties whatever slots the nodes held in slots 0 and 4 occupy before recording
				// the new key; clearSlot ignores -128.
				clearSlot(actionSlots[0]);
				clearSlot(actionSlots[4]);
				// -128 means no key
				if (key != -128) {
					lastKey = key;
					// The key serves as a node index: table 1 gives its slot, and the key is
					// stored there.
					actionSlots[readPackedValue(1, key, 0)] = key;
				} else {
					lastKey = -128;
					// On release, slots are recomputed only for the scroll text.
					if (source != menuList) {
						updateLevelSlots();
					}
				}
				needsRedraw = true;
			}
		}
	}

	/**
	 * Scans the current screen's 64 nodes and stops at the first enabled node whose condition
	 * disagrees with whether it is set; only such a mismatch triggers a full rebuild. Frozen slots
	 * are left alone.
	 */
	static final void updateLevelSlots() {
		if (!slotsFrozen) {
			byte[] mask = keyboardMasks[screenId];
			boolean changed = false;
			scan: for (int byteIndex = 0; byteIndex < 8; byteIndex++) {
				byte bits = mask[byteIndex];
				// node is byteIndex * 8 + bit, so byte 2 bit 3 is node 19.
				int node = byteIndex << 3; // 8 nodes per byte
				for (int bit = 0; bit < 8; bit++) {
					if ((bits & 1 << bit) != 0) {
						if (checkCondition(lookupSlotValue(node) & 0xff)) {
							if (!isSlotSet(node)) {
								changed = true;
								break scan;
							}
						} else if (isSlotSet(node)) {
							changed = true;
							break scan;
						}
					}
					node++;
				}
			}
			if (!changed) {
				return;
			}
			clearAllSlots();
			assignSlots();
			needsRedraw = true;
		}
	}

	/**
	 * Does a linear search of table 4, whose row count is the low 16 bits of chunkSizes[4], and
	 * returns column 1 of the first row whose column 0 matches.
	 */
	private static final int lookupSlotValue(int node) {
		// Screen in the low 16 bits and node above them: screen 5 with node 19 gives 5 | 19 << 16
		// = 1245189.
		int key = screenId | node << 16;
		int count = chunkSizes[4] & 0xffff;
		int found = -1;
		for (int i = 0; i < count; i++) {
			if (readPackedValue(4, i, 0) == key) {
				found = i;
				break;
			}
		}
		if (found == -1) {
			// A missing row yields condition 0, which checkCondition treats as true.
			return 0;
		}
		return readPackedValue(4, found, 1);
	}

	/**
	 * Fills slots below 5 with every enabled node whose condition holds; a later node overwrites
	 * an earlier one for the same slot.
	 */
	private static final void assignSlots() {
		byte[] mask = keyboardMasks[screenId];
		for (int byteIndex = 0; byteIndex < 8; byteIndex++) {
			byte bits = mask[byteIndex];
			int node = byteIndex << 3; // 8 nodes per byte
			for (int bit = 0; bit < 8; bit++) {
				int slot;
				if ((bits & 1 << bit) != 0 && (slot = readPackedValue(1, node, 0)) < 5
						&& checkCondition(lookupSlotValue(node) & 0xff)) {
					actionSlots[slot] = node;
					// Slots 0 and 4 also move the menu list's topValue to that node.
					if (menuList != null && (slot == 0 || slot == 4)) {
						menuList.topValue = node;
					}
				}
				node++;
			}
		}
	}

	private static void clearSlot(int node) {
		// -128 marks an empty slot, so there is nothing to clear.
		if (node == -128) {
			return;
		}
		int slot = readPackedValue(1, node, 0);
		actionSlots[slot] = -128;
	}

	private static final boolean isSlotSet(int node) {
		int slot;
		if ((slot = readPackedValue(1, node, 0)) >= 5) {
			// nodes outside the first five slots live in the menu list
			for (ListNode item = menuList.head; item != null; item = item.childs) {
				if ((item.flags & 0xff) == node) {
					return true;
				}
			}
			return false;
		}
		if (actionSlots[slot] == node) {
			return true;
		}
		return false;
	}

	/**
	 * Resets every slot to the -128 empty marker, including any beyond the five that assignSlots
	 * writes.
	 */
	private static final void clearAllSlots() {
		int length = actionSlots.length;
		for (int i = 0; i < length; i++) {
			actionSlots[i] = -128;
		}
	}
}
