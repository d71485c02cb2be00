/**
 * Builds and runs a table of scene slots from the static slotData records. The constructor makes
 * one Slot per 8-int record. rebuild then fills each Slot from its record, resolves type-0 slots
 * through a layout chosen by unit count, indexes the slots by id and by type, and attaches engine
 * handlers. runSlots and runChain act on the built slots, and findRoute and collectRoute turn a
 * scene's neighbor list into a Path of slots. rebuild must run before any lookup, since slotsById
 * and type2Slots stay empty until it does; release drops the slots for good.
 */
final class Grid
{
	/**
	 * Records of 8 ints per slot, read through GetDimStep; its length divided by 8 sets the slot
	 * count.
	 */
	static int[] slotData;
	// Triples of (slot id, x, y) read by slotValue.
	static int[] valueTable = new int[0];
	/**
	 * For each scene id, an ordered list of slot ids that collectRoute walks.
	 */
	static int[][] neighbors;
	// Triples of (from slot id, to slot id, scene id) read by findRoute.
	static int[] pairTable = new int[0];
	/**
	 * Rows of 4 ints: slot id, resolved type, then the two values findColumn reads as columns 2
	 * and 3.
	 */
	private static int[] defaultLayout =
		new int[] {
			34, 2, 8, 2,
			35, 2, 2, 2
	};
	private static int[] layoutB =
		new int[]
		{
			29, 2, 9, 3,
			30, 2, 3, 3,
			34, 1, 0, -1,
			35, 1, 0, -1,
			36, 2, 12, 2,
			37, 2, 6, 2
	};
	private static final int[] layoutA =
		new int[]
		{
			34, 2, 8, 2,
			35, 2, 2, 2,
			38, 2, 4, 2
	};
	private static final int[] layoutC =
		new int[]
		{
			29, 2, 9, 3,
			30, 2, 3, 3,
			33, 2, 2, 1,
			34, 1, 0, -1,
			35, 1, 0, -1,
			36, 2, 12, 2,
			37, 2, 6, 2
	};
	private static final int[] layoutD =
		new int[]
		{
			29, 2, 9, 3,
			30, 2, 3, 3,
			32, 2, 8, 0,
			33, 2, 2, 1,
			34, 1, 0, -1,
			35, 1, 0, -1,
			36, 2, 12, 2,
			37, 2, 6, 2
	};
	private static final int[] layoutE =
		new int[]
		{
			34, 28, 28, 31,
			32, 59, 27, 27,
			27, 27, 59
	};
	private static final byte[] defaultRoutes = new byte[]
	{
		-1, -1, -1,
		1, 0, 2,
		1, 0, 2,
		1, 0, 2,
		0, 1, 3,
		0, 1, 3,
		0, 1, 3,
		0, 1, 3
	};
	private static final byte[] layoutRoutes = new byte[] { 3, 0, 1, 2 };
	/**
	 * Three offsets, each packed as a pair by AppTHQDash.packLong.
	 */
	static final long[] bonuses = new long[]
	{
		AppTHQDash.packLong(-5, -13),
		AppTHQDash.packLong(5, -13),
		AppTHQDash.packLong(0, -11)
	};
	static long[] timings;
	private Slot[] slots;
	private Slot[] slotsById;
	private int[] tileParams = new int[4];
	/**
	 * Indexed by each slot's first param, so that param must be below the array length.
	 */
	private Slot[] type11Slots = new Slot[3];
	private Slot[] type9Slots = new Slot[4];
	private Slot[] type2Slots = new Slot[4];
	private Slot[] type10Slots = new Slot[12];
	
	Grid(GameEngine engine)
	{
		AppTHQDash.engine = engine;
		// slotsById holds ids 0 to 61, so every record id must fall in that range.
		this.slots = new Slot[slotData.length / 8];
		this.slotsById = new Slot[62];
		for (int i = 0; i < this.slots.length; i++) {
			this.slots[i] = new Slot();
		}
	}
	
	/**
	 * Clears each slot's arrays and entry list; rebuild cannot run afterwards, because slots is
	 * null.
	 */
	final void release()
	{
		if (this.slots != null)
		{
			for (int i = 0; i < this.slots.length; i++) {
				if (this.slots[i] != null)
				{
					this.slots[i].params = null;
					this.slots[i].order = null;
					if (this.slots[i].entries != null)
					{
						this.slots[i].entries.clear();
						this.slots[i].entries = null;
					}
					this.slots[i] = null;
				}
			}
			this.slots = null;
		}
	}
	
	final void rebuild()
	{
		int slotCount = this.slots.length;
		int[] layout = null;
		// Only counts 4 and 2 choose a layout; any other count leaves it null.
		switch (AppTHQDash.engine.getUnitCount())
		{
		case 4: 
			layout = layoutB;
			break;
		case 2: 
			layout = defaultLayout;
		}
		int[] layoutCount = layout;
		int type2Count;
		int type2X;
		int type2Y;
		for (int i = 0; i < this.slotsById.length; i++) {
			this.slotsById[i] = null;
		}
		for (int i = 0; i < this.type2Slots.length; i++) {
			this.type2Slots[i] = null;
		}
		type2Count = 0;
		type2X = 0;
		type2Y = 0;
		for (int i = 0; i < slotCount; i++)
		{
			int slotId = GetDimStep(i, 0);
			int slotType = GetDimStep(i, 1);
			int slotX = GetDimStep(i, 2);
			int slotY = GetDimStep(i, 3);
			// tileParams is a shared scratch buffer, copied into the slot's own params below.
			for (int ci = 0; ci < 4; ci++) {
				this.tileParams[ci] = GetDimStep(i, 4 + ci);
			}
			// Type 0 lets the layout decide: with 2 units, slot 34 gets type 2, posY 8 and flags
			// 2. type2X and type2Y are not reset per record, so a later type-2 slot keeps the last
			// values looked up.
			if (slotType == 0)
			{
				slotType = findColumn(slotId, layoutCount, 1);
				type2X = findColumn(slotId, layoutCount, 2);
				type2Y = findColumn(slotId, layoutCount, 3);
			}
			Slot s = this.slots[i];
			s.id = slotId;
			s.type = slotType;
			s.x = slotX;
			s.y = slotY;
			for (int p = 0; p < 4; p++) {
				s.params[p] = this.tileParams[p];
			}
			s.entries.clear();
			this.slotsById[slotId] = s;
			GameState h = null;
			switch (slotType)
			{
			case 2: 
			{
				// Units are taken in record order, so posX equals the slot's index in type2Slots,
				// which entrySlot depends on.
				SceneState unit = AppTHQDash.engine.getUnit(type2Count);
				unit.posX = type2Count;
				unit.posY = type2X;
				unit.flags = type2Y;
				h = unit;
				this.type2Slots[type2Count] = s;
				type2Count++;
				break;
			}
			case 9: 
				h = AppTHQDash.engine.getEffects();
				this.type9Slots[this.tileParams[0]] = s;
				break;
			case 11: 
				this.type11Slots[this.tileParams[0]] = s;
				break;
			case 3: 
				h = AppTHQDash.engine.getEffects();
				break;
			case 10: 
				this.type10Slots[this.tileParams[0]] = s;
				break;
			case 4: 
				h = AppTHQDash.engine.getHud();
				break;
			case 5: 
				h = AppTHQDash.engine.getIdleHandler();
				break;
			case 1: 
				// Slot 27 becomes the board's node, and the camera snaps to it.
				if (slotId == 27) {
					AppTHQDash.engine.getBoard().setNode(s, true);
					AppTHQDash.snapCameraTo(s);
				}
				break;
			}
			if (h != null) {
				s.setHandler(h);
			}
		}
	}
	
	// Each slot record in slotData is 8 ints: id, type, x, y and four params.
	private int GetDimStep(int index, int offset)
	{
		return slotData[(index * 8 + offset)];
	}
	
	/**
	 * Scans valueTable triples linearly; the first match wins, and an absent id gives 0.
	 */
	final long slotValue(Slot slot)
	{
		int id = slot.id;
		for (int i = 0; i < valueTable.length; i += 3) {
			if (valueTable[i] == id) {
				return AppTHQDash.packLong(valueTable[(i + 1)], valueTable[(i + 2)]);
			}
		}
		return 0L;
	}
	
	/**
	 * Returns the given column of the first 4-int row whose id matches, or -1 if none does.
	 */
	private static int findColumn(int slotId, int[] layoutCount, int column)
	{
		int i = 0;
		for (int len = layoutCount.length; i < len; i += 4) {
			if (layoutCount[i] == slotId) {
				return layoutCount[(i + column)];
			}
		}
		return -1;
	}
	
	final Slot slotAt(int id)
	{
		return this.slotsById[id];
	}
	
	final Slot entrySlot(SceneState entry)
	{
		return this.type2Slots[entry.posX];
	}
	
	final Slot type10Slot(int idx)
	{
		return this.type10Slots[idx];
	}
	
	final Slot slot47()
	{
		return this.slotsById[47];
	}
	
	final Slot slot27()
	{
		return this.slotsById[27];
	}
	
	final Slot slot31()
	{
		return this.slotsById[31];
	}
	
	final Slot slot28()
	{
		return this.slotsById[28];
	}
	
	final void runSlots()
	{
		int len = this.slots.length;
		for (int i = 0; i < len; i++)
		{
			Slot slot = this.slots[i];
			// Types 0, 3, 4 and 5 are skipped in this pass.
			switch (slot.type)
			{
			case 3: 
			case 4: 
			case 5: 
			case 0: 
				break;
			case 11: 
				AppTHQDash.updateType11Slot(slot);
				break;
			case 8: 
				// Slots 0 and 45 are end slots, told apart by the boolean.
				if (slot.id == 0) {
					AppTHQDash.updateEndSlot(slot, false);
				} else if (slot.id == 45) {
					AppTHQDash.updateEndSlot(slot, true);
				} else {
					AppTHQDash.updateType8Slot(slot);
				}
				break;
			default: 
				ObjectList handlers = slot.entries;
				int size = handlers.size;
				// order holds entry indexes; a bubble sort swaps them by the key orderAt gives
				// each position, so entries draw in ascending key order. With 0 entries, nothing
				// draws.
				if (size < 2)
				{
					slot.order[0] = 0;
				}
				else
				{
					for (int j = 0; j < size; j++) {
						slot.order[j] = j;
					}
					for (int j = 1; j < size; j++) {
						for (int k = 0; k < size - j; k++) {
							if (slot.orderAt(k) > slot.orderAt(k + 1))
							{
								int tmp = slot.order[k];
								slot.order[k] = slot.order[(k + 1)];
								slot.order[(k + 1)] = tmp;
							}
						}
					}
				}
				int n = slot.entries.size;
				for (int j = 0; j < n; j++)
				{
					int k = slot.order[j];
					GameState h = slot.entries.get(k);
					h.draw(slot);
				}
			}
		}
	}
	
	final void runChain()
	{
		int count = AppTHQDash.engine.getUnitCount();
		boolean changed = false;
		// Walks units from last to first; once any badge draw returns true, every later call gets
		// changed set to true.
		for (int i = count - 1; i >= 0; i--)
		{
			Slot slot = this.type2Slots[i];
			SceneState entry = (SceneState)slot.getData(0);
			boolean local = AppTHQDash.drawTableBadge(entry, slot, changed);
			if (local) {
				changed = true;
			}
		}
		AppTHQDash.drawQueueBadge();
	}
	
	static void refreshHost()
	{
		AppTHQDash.engine.getHud().draw(null);
	}
	
	final Path buildRoute(int sceneId)
	{
		return collectRoute(sceneId, null, null);
	}
	
	/**
	 * Uses the scene listed in pairTable for this (from, to) pair and takes all of that scene's
	 * slots; with no matching pair, the Path is built from host alone.
	 */
	final Path findRoute(Slot slot, Slot host)
	{
		int from = slot.id;
		int to = host.id;
		
		Path route = null;
		for (int i = 0; i < pairTable.length; i += 3) {
			if ((pairTable[i] == from) && (pairTable[(i + 1)] == to))
			{
				int sceneId = pairTable[(i + 2)];
				route = buildRoute(sceneId);
				break;
			}
		}
		return route != null ? route : new Path(host);
	}
	
	/**
	 * Collects the slots after from, up to and including to. For neighbors [5,6,7,8] with from 6
	 * and to 8, the result is [7,8]. A null from starts capture at once, and a null to runs to the
	 * end. If nothing was captured, the path holds just to.
	 */
	final Path collectRoute(int sceneId, Slot from, Slot to)
	{
		boolean capturing = from == null;
		Path path = new Path();
		int i = 0;
		for (int len = neighbors[sceneId].length; i < len; i++)
		{
			int slotId = neighbors[sceneId][i];
			Slot slot = this.slotsById[slotId];
			if (capturing) {
				path.add(slot);
			} else if (slot == from) {
				capturing = true;
			}
			if (slot == to) {
				break;
			}
		}
		if ((path.length == 0) && (to != null)) {
			path.add(to);
		}
		return path;
	}
}
