/*
 * Runs the MIDlet's startup on a background worker thread and loads game resources incrementally
 * in time slices. run() finds which slot of the shared threads array holds the current thread.
 * Slot 3 then advances loadCursor through several steps: language selection, table and font setup,
 * panel and sprite setup, then repeated loadStep calls until loading reports done, after which it
 * starts the game. loadStep is a phase machine driven by loadPhase. It turns 4-byte key masks into
 * sets of needed images, sounds and data, drops unneeded ones and loads the rest while updating
 * progressValue and progressTotal. The threads array is the lock for its own slots.
 */
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQDash extends MIDlet implements Runnable {

	// time slice in milliseconds spent per loading step
	private static int sceneCounter = 67;
	static AppTHQDash instance;
	private static byte[] debugData;
	private static int testStartTime;
	private static int[] stateTable = new int[129];
	private static final Stopwatch clock;
	private static int nextState;
	private static boolean needsRedraw;
	private static boolean flagL;
	/**
	 * Worker slots; run() searches only indices 0 to 3, and startWorker stores a thread here
	 * before starting it.
	 */
	private static Thread[] threads;
	private static long timerValue;
	private static Painter graphics;
	private static int loadPhase;
	private static int progressTotal;   // total asset count (set by each loading phase)
	private static int progressValue;
	protected static final byte[] recordBuffer;
	private static DataInputStream audioStream;
	private static byte[] currentMask;
	private static byte[] maskD;
	private static byte[] requestedMask;
	private static int chunkIndex;
	private static int audioIndex;
	private static int[] requiredIds;
	private static int pendingCount;
	private static boolean needsCleanup;
	private static boolean flagP;
	private static boolean flagQ;
	private static boolean imagesLoaded;
	private static boolean flagS;
	private static boolean postloadDone;
	private static boolean preloadDone;
	private static long loadStartTime;
	private static int chunkCount;
	/**
	 * Read position inside the image chunk being loaded; -1 means no chunk is partly read and the
	 * next pass must scan for one.
	 */
	private static int chunkOffset;
	private static Actor[] actors;
	private static int imageCount;
	static Image[] images;
	private static ImageInfo[] imageInfos;
	private static byte[] buffer;       // per-image loaded tracking (1=loaded, 2=needs unload)
	private static final TextCursor codec;
	private static final FontBase[] fonts;
	private static View activeScreen;
	private static int languageCount;
	private static int languageIndex;
	private static String languageList;
	private static boolean languageFallback;    // language fallback flag
	private static final int[] colorTable;
	protected static final Object[] cache;
	private static SoundChannel[] layers2;
	/**
	 * Startup step of the slot-3 worker: 0 to 5 are setup steps, 6 and above are loading steps,
	 * and 23 ends the loop.
	 */
	private static int loadCursor;
	private static boolean flagZ;
	private static volatile boolean startupComplete;
	private static boolean flagB;
	private static int counterQ;
	private static boolean flagF;
	private static boolean flagG;
	private static String textG;
	private static boolean flagJ;
	private static boolean flagK;
	static boolean flagM;
	private static int[] tableS;
	private static int[] tableT;
	private static int[] tableU;
	private static int[] tableV;
	private static String textH;
	private static int[] tableZ;
	private static String textN;
	private static boolean pendingReset;

	public final void run() {
		if (threads == null) {
			return;
		}
		int slot;
		// The lookup runs under the lock so a slot written by startWorker is seen here; a thread
		// found in no slot returns without doing any work.
		synchronized (threads) {
			Thread thread = Thread.currentThread();
			int index = 0;
			int found;
			while (true) {
				if (index >= 4) {
					found = -1;
					break;
				}
				if (threads[index] == thread) {
					found = index;
					break;
				}
				index++;
			}
			slot = found;
			if (found == -1) {
				return;
			}
		}
		try {
			// Only slot 3 has work; any other slot goes straight to clearing its entry.
			switch (slot) {
				case 3:
					{
						try {
							Thread.sleep(500L);
						} catch (Exception e) {
						}
						try {
							// startup sequence, one step per pass
							while (true) {
								switch (loadCursor) {
									case 0:
										{
											String appProperty;
											// The property lists language codes separated by
											// commas. Only codes that indexOfLocale finds in the
											// built-in list are kept, in property order and joined
											// with commas.
											if ((appProperty = instance.getAppProperty("Multi-Language-Options")) == null) {
												languageList = "en,fr,it,de,es";
											} else {
												String options = appProperty.trim();
												int count = countCommas(options);
												StringBuffer accepted = new StringBuffer();
												for (int idx = 0; idx < count; idx++) {
													String code = splitField(options, idx, ',');
													if (indexOfLocale("en,fr,it,de,es", code) != -1) {
														if (accepted.length() != 0) {
															accepted.append(",");
														}
														accepted.append(code);
													}
												}
												languageList = accepted.toString();
											}
											languageCount = countCommas(languageList);
											languageIndex = -1;
											boolean fallback;
											// With a single language no saved choice is read;
											// otherwise a saved index outside 0..languageCount-1
											// falls back to language 0 and sets languageFallback.
											if (languageCount == 1) {
												setLanguage(0, true);
												fallback = false;
											} else {
												loadSettings("la");
												if (languageIndex >= 0 && languageIndex < languageCount) {
													setLanguage(languageIndex, true);
													fallback = false;
												} else {
													languageIndex = -1;
													if (languageIndex == -1) {
														setLanguage(0, true);
													}
													fallback = true;
												}
											}
											languageFallback = fallback;
											loadCursor = 1;
											break;
										}
									case 1:
										initTables();
										loadCursor = 2;
										break;
									case 2:
										{
											readFile("/fnt");
											int fontCount = Resources.count(3);
											fontCount++;
											FontBase.load(fonts, 6, fontCount);
											loadCursor = 3;
											break;
										}
									case 3:
										setEffect(createBlankPanel(), 0, GameData.effectStartA, GameData.effectMidA, GameData.effectEndA, 13);
										setEffect(createBlankPanel(), 1, GameData.effectStartB, GameData.effectMidA, GameData.effectEndB, 13);
										setEffect(createBlankPanel(), 2, GameData.effectStartC, GameData.effectMidC, GameData.effectEndC, 13);
										setEffect(createBlankPanel(), 3, GameData.effectStartD, GameData.effectMidD, GameData.effectEndD, 13);
										setEffect(createBlankPanel(), 4, GameData.effectStartA, GameData.effectMidA, GameData.effectEndA, 13);
										setEffect(createBlankPanel(), 5, GameData.effectStartD, GameData.effectMidD, GameData.effectEndD, 13);
										setEffect(createBlankPanel(), 6, GameData.effectStartE, GameData.effectMidA, GameData.effectEndA, 13);
										setSprite(new ItemList(), 2, GameData.slotStartA, GameData.slotMidA, GameData.slotEndA);
										setSprite(new ItemList(), 5, GameData.slotStartA, GameData.slotMidA, GameData.slotEndA);
										setSprite(new ItemList(), 9, GameData.slotStartB, GameData.slotMidB, GameData.slotEndB);
										setSprite(new ItemList(), 22, GameData.slotStartC, GameData.slotMidC, GameData.slotEndC);
										setSprite(new ItemList(), 28, GameData.slotStartA, GameData.slotMidA, GameData.slotEndA);
										setSprite(new ItemList(), 32, GameData.slotStartA, GameData.slotMidA, GameData.slotEndA);
										setSprite(new ItemList(), 59, GameData.slotStartB, GameData.slotMidB, GameData.slotEndB);
										loadCursor = 4;
										break;
									case 4:
										initObjects();
										loadCursor = 5;
										break;
									case 5:
										initLevels();
										loadCursor = 6;
										break;
									default:
										{
											// Each pass runs one loadStep slice; a true result
											// means loading and the progress bar are finished.
											if (loadStep(readKeyBytes(3), null, true)) {
												loadCursor = 23;
												break;
											}
											int value = progressValue;
											int total;
											if ((total = progressTotal) == 0) {
												value = 0;
												total = 1;
											}
											// map progress onto the loading-screen steps
											loadCursor = 7 + max(0, (value << 4) / total - 1);
											break;
										}
								}
								if (loadCursor == 23) {
									break;
								}
								try {
									// The 10 ms pause between steps lets other threads run, since
									// this worker has minimum priority.
									Thread.sleep(10L);
								} catch (Exception e) {
								}
							}
							// Set before startGame so other threads can see startup has finished;
							// an exception in any step leaves it false and ends the worker.
							startupComplete = true;
							startGame();
							needsRedraw = true;
							break;
						} catch (Exception e) {
							break;
						}
					}
				default:
					break;
			}
		} catch (Exception e) {
		}
		if (threads == null) {
			return;
		}
		synchronized (threads) {
			// The slot is cleared only if it still holds this thread, so a worker that startWorker
			// has put in its place is not erased.
			if (!isThreadReplaced(slot)) {
				synchronized (threads) {
					threads[slot] = null;
				}
			}
		}
	}

	/**
	 * Also returns true when threads is null, so callers treat a missing array as if the slot had
	 * been replaced.
	 */
	private static boolean isThreadReplaced(int slot) {
		if (threads == null) {
			return true;
		}
		boolean replaced;
		synchronized (threads) {
			replaced = threads[slot] != Thread.currentThread();
		}
		return replaced;
	}

	/**
	 * The thread is stored in its slot before start(); if it were stored later, run() could fail
	 * to find itself and exit at once.
	 */
	private static void startWorker(int slot) {
		Thread thread;
		(thread = new Thread(instance)).setPriority(Thread.MIN_PRIORITY);
		synchronized (threads) {
			threads[slot] = thread;
		}

		thread.start();
	}

	/**
	 * The arguments are ignored; the method only clears timerValue and always returns 0.
	 */
	static int resetTimer(long first, long second, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
		timerValue = 0L;
		return 0;
	}

	/**
	 * first and second are cut to 16 bits, but third and fourth are ORed in unmasked, so they must
	 * be in 0..65535 or they overwrite higher fields. For example, (1,-1,2,3) packs to
	 * 0x0001FFFF00020003.
	 */
	static final long packFourShorts(int first, int second, int third, int fourth) {
		return (long) ((short) first & 0xffff) << 48 | (long) ((short) second & 0xffff) << 32 | third << 16 | fourth;
	}

	/**
	 * Sign-extends the top 16 bits, so a field packed as -1 comes back as -1.
	 */
	static final int unpackFirst(long packed) {
		return (short) (int) (packed >> 48);
	}

	static final int unpackSecond(long packed) {
		return (short) (int) (packed >> 32);
	}

	/**
	 * Masks to 16 bits, giving an unsigned result from 0 to 65535.
	 */
	static final int unpackThird(long packed) {
		return (int) (packed >> 16) & 0xffff;
	}

	static final int unpackFourth(long packed) {
		return (int) packed & 0xffff;
	}

	/**
	 * Must be called before drawing; finishPaint clears graphics again afterwards.
	 */
	private static void setGraphics(Painter painter) {
		AppTHQDash.graphics = painter;
		painter.resetState();
		painter.setClip(0, 0, Screen.width, Screen.height);
	}

	/**
	 * While testStartTime is set and no more than 2500 ms have passed since it, draws a white
	 * screen with the test text and requests another frame. After that it clears testStartTime.
	 */
	private static void finishPaint() {
		if (testStartTime > 0) {
			if (testStartTime >= clock.getTime() - 2500) {
				int font = getFont(true);
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, Screen.width, Screen.height);
				graphics.drawText(font, new StringBuffer().append("TST ").append(debugData != null).toString(), Screen.width / 2, Screen.height / 2, 17);
				needsRedraw = true;
			} else {
				testStartTime = 0;
			}
		}
		graphics = null;
	}

	/**
	 * Runs one slice of the incremental loader for the given resource mask.
	 * Returns true once everything is loaded and the progress bar has finished.
	 */
	private static boolean loadStep(byte[] mask, int[] ids, boolean reload) {
		// Phase 0 starts a new load; progressTotal 1 is a placeholder until phases 1 and 2 count
		// the real work.
		if (loadPhase == 0) {
			beginLoading(1000);
			progressTotal = 1;
			progressValue = 0;
			loadPhase = 1;
		}
		// While the wait started by beginLoading is active and under 1000 ms old, the call does
		// nothing.
		if (isWaiting() && timeSinceStart() < 1000) {
			return false;
		}
		// Cleanup left by the previous completed load runs at the start of the next load.
		if (needsCleanup) {
			cleanupLoad();
			needsCleanup = false;
		}
		requestedMask = mask;
		// orMaskWith changes mask in place, so requestedMask and combined are the same array, both
		// with key 2's bits added.
		byte[] combined = orMaskWith(mask, 2);
		boolean done;
		if (!isWaiting()) {
			long now = Stopwatch.currentTime();
			if (loadPhase == 1) {
				loadStartTime = now;
				loadBundle(combined);
				// Counts how many of the 9 resource keys in group 9 overlap the requested mask;
				// these are the units handled by loadPass.
				for (int idx = 0; idx < 9; idx++) {
					switch (idx) {
						case 6:
							if (pendingReset) {
								pendingReset = false;
							}
							break;
						default:
							break;
					}
					if (andMaskWith(resourceId(9, idx, 0), requestedMask)) {
						pendingCount++;
					}
				}
				// When nothing is pending, both the preload and postload passes are marked done
				// and skipped.
				preloadDone = postloadDone = pendingCount == 0;
				if (!postloadDone) {
					progressTotal = pendingCount;
				}
				loadPhase = 2;
				done = false;
			} else if (loadPhase == 2) {
				currentMask = combined;
				if (ids != null) {
					if (requiredIds == null || requiredIds.length != ids.length) {
						requiredIds = new int[ids.length];
					}
					System.arraycopy(ids, 0, requiredIds, 0, ids.length);
				} else {
					requiredIds = null;
				}
				// With no pass work, the phase-1 placeholder total is dropped so only images,
				// sounds and data are counted.
				if (postloadDone) {
					progressTotal = 0;
				}
				// mark the images used by every actor that is needed
				buffer = new byte[imageCount];
				int missing = 0;
				// An actor slot out of 50 counts as needed if its key overlaps currentMask or its
				// index appears in requiredIds; hidden actors are never needed.
				for (int idx = 0; idx < 50; idx++) {
					Actor actor;
					if (!(actor = actors[idx]).isHidden()) {
						boolean needed;
						if (!andMaskWith(resourceId(6, idx, 0), currentMask)) {
							needed = false;
							if (requiredIds != null) {
								for (int k = requiredIds.length - 1; k >= 0; k--) {
									if (requiredIds[k] == idx) {
										needed = true;
										break;
									}
								}
							}
						} else {
							needed = true;
						}
						if (needed) {
							SpritePart[] parts = actor.parts;
							int length = parts.length;
							for (int k = 0; k < length; k++) {
								int imageIndex = parts[k].frame.source.imageIndex;
								buffer[imageIndex] = 1;
							}
						}
					}
				}
				// drop images no longer needed, count the ones still to load
				for (int idx = 0; idx < imageCount; idx++) {
					if (images[idx] != null) {
						if (buffer[idx] != 1) {
							buffer[idx] = 2;
							images[idx] = null;
							continue;
						}
					} else if (buffer[idx] == 1) {
						missing++;
						continue;
					}
					buffer[idx] = 0;
				}
				chunkIndex = 0;
				// Sized by imageCount but indexed by paletteId, so every paletteId of a needed
				// image must be below imageCount.
				byte[] palettes = new byte[imageCount];
				for (int idx = 0; idx < imageCount; idx++) {
					if (buffer[idx] == 1) {
						palettes[imageInfos[idx].paletteId] = 1;
					}
				}
				chunkOffset = -1;
				loadPalettes(palettes);
				imagesLoaded = missing == 0;
				int soundCount = 0;
				// Each of the 46 sound ids without a sample loses its cached object and is stopped
				// on any of the 2 channels playing it.
				for (int idx = 0; idx < 46; idx++) {
					boolean used;
					if (used = hasSample(idx)) {
						soundCount++;
					}
					if (!used) {
						cache[idx] = null;
						for (int ch = 0; ch < 2; ch++) {
							SoundClip clip;
							if (layers2[ch] != null && layers2[ch].getClip() != null && (clip = layers2[ch].getClip()).soundId == idx) {
								layers2[ch].stop();
								layers2[ch].clip = null;
							}
						}
					}
				}
				flagS = soundCount == 0;
				int dataCount;
				flagQ = (dataCount = countLoadedStrings()) == 0;
				// Example: with 3 missing images, 2 sounds, 0 data and no pass work, the total is
				// 5. A total of 0 becomes 100 so the time-driven fill in the last phase still has
				// a target.
				if ((progressTotal += missing + soundCount + dataCount) == 0) {
					progressTotal = 100;
				}
				loadPhase = 3;
				done = false;
			} else if (!flagQ || !imagesLoaded || !flagS || !postloadDone) {
				int timeSlice = sceneCounter;
				boolean more;
				do {
					if (!preloadDone) {
						preloadDone = loadPass(true);
						if (pendingCount == 0) {
							postloadDone = true;
						}
						more = true;
					} else if (!imagesLoaded) {
						boolean finished;
						chunks: {
							// Chunks with no wanted image are handled with the skip flag. The
							// first wanted chunk starts being read, and chunkIndex then points
							// past it, so later parts are read at chunkIndex-1.
							if (chunkOffset == -1) {
								while (chunkIndex < chunkCount) {
									int chunk = chunkIndex;
									boolean wanted = false;
									for (int k = 0; k < imageCount; k++) {
										if (imageInfos[k].chunk == chunk && buffer[k] == 1) {
											wanted = true;
											break;
										}
									}
									if (wanted) {
										loadImageChunk(chunkIndex, false);
										chunkOffset = loadChunkPart(chunkIndex, 0);
										chunkIndex++;
										finished = false;
										break chunks;
									}
									loadImageChunk(chunkIndex, true);
									chunkIndex++;
								}
								finished = true;
							} else {
								chunkOffset = loadChunkPart(chunkIndex - 1, chunkOffset);
								finished = false;
							}
						}
						boolean allDone;
						if (finished) {
							finishImages();
							allDone = true;
						} else {
							allDone = false;
						}
						imagesLoaded = allDone;
						more = true;
					} else if (!flagS) {
						// The audio stream opens on first use; chunkIndex is reused here because
						// image loading has already finished.
						if (audioStream == null) {
							audioStream = new DataInputStream(getResourceStream("/audio"));
							audioIndex = 0;
							chunkIndex = 0;
						}
						flagS = loadNextSound();
						more = true;
					} else if (!flagQ) {
						loadNextData();
						flagQ = isDataLoaded();
						more = true;
					} else if (!postloadDone) {
						postloadDone = loadPass(false);
						more = true;
					} else {
						more = false;
					}
				} while (more && Stopwatch.currentTime() - now < timeSlice);
				done = false;
			} else if (progressValue < progressTotal) {
				// After all loading, each call adds the elapsed ms since loadStartTime divided by
				// 10. For example, 300 ms adds 30 per call, so the bar speeds up over time.
				progressValue = (int) (progressValue + (now - loadStartTime) / 10L);
				done = false;
			} else if (now - loadStartTime >= 1000L) {
				done = true;
			} else {
				done = false;
			}
		} else {
			done = false;
		}
		// Going back to phase 0 lets the next call start a new load, with cleanup deferred to that
		// call.
		if (done) {
			loadPhase = 0;
			needsCleanup = true;
			nextState = 71;
			AppTHQDash.flagP = false;
			return true;
		}
		return false;
	}

	private static boolean isLoading() {
		if (loadPhase != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the count from a single read call, which may be less than the file length, or 0 if
	 * an exception occurs.
	 */
	private static int readFile(String path) {
		int length = 0;
		try {
			DataInputStream stream;
			length = (stream = new DataInputStream(getResourceStream(path))).read(recordBuffer);
			stream.close();
		} catch (Exception e) {
		}
		return length;
	}

	// Read a single record from a multi-record data table file
	private static int readRecord(String path, int index, boolean flag) {
		int length = 0;
		try {
			DataInputStream stream;
			int size;
			length = size = (stream = new DataInputStream(getResourceStream(path))).readUnsignedShort();
			int current = 0;
			while (size > 0) {
				if (current == index) {
					stream.readFully(recordBuffer, 0, size);
					break;
				}
				stream.skipBytes(size);
				length = size = stream.readUnsignedShort();
				current++;
			}
			stream.close();
			return length;
		} catch (Exception e) {
		}
		return length;
	}

	/**
	 * Reads exactly length bytes into the start of bytes; readFully throws if the stream ends
	 * early.
	 */
	private static int readFullyInto(DataInputStream stream, byte[] bytes, int offset, int length) throws IOException {
		stream.readFully(bytes, 0, length);
		return length;
	}

	/**
	 * Returns true as soon as one of the 4 key bytes shares a bit with masks; the AND result is
	 * written back into the array from readKeyBytes.
	 */
	private static boolean andMaskWith(int index, byte[] masks) {
		if (masks == null) {
			return false;
		}
		byte[] bSource = readKeyBytes(index);
		for (int i = 0; i < 4; i++) {
			if ((bSource[i] &= masks[i]) != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * ORs the 4 key bytes into the caller's array and returns that same array rather than a new
	 * one.
	 */
	private static byte[] orMaskWith(byte[] maskArray2, int bitmap_index_from_binaryData) {
		byte[] bSource = readKeyBytes(bitmap_index_from_binaryData);

		for (int i = 0; i < 4; i++) {
			maskArray2[i] |= bSource[i];
		}

		return maskArray2;
	}
}
