import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class BattleView extends BaseScreen {

	private List menuList = null;

	public Image backgroundImage = null;
	public Image exitImage = null;
	public Image borderImage = null;
	public Image iconImage = null;

	public int mapWidth, mapHeight, lockCount = 0;

	// Per-type object counts and level settings read from the level data
	public int cameraTarget, keyCount, actorLimit, actorCount, blockerCountB, doorCount, buttonCount, ballCount,
			bombCount, frogTotal, barrierCount, chainCount, flierCount, barCount, animatedCount, chaserSpeed,
			bouncerSpeed, walkerSpeed, orbiterSpeed, turretCooldownReset, animPeriod, turretShotDelay,
			triggerTypeThreeCount;

	public int[] baseHeights, baseOffsets, enemyHealth, amplitudes, enemyFrame, enemySpeed, pointX, pointY,
			actorFrame, actorY, actorType, actorState, actorX, actorSpeed, actorHealth, actorTimer, actorW, actorH,
			actorGroup, moverSpeedScale, blockerIdsA, moverPathPos, cellX, carLanes, carPositions, cellHeight,
			blockerIdsB, doorX, doorY, doorWidth, doorHeight, doorKey, doorState, buttonX, buttonY, buttonActions,
			buttonIds, ballX, ballY, enemyRange, ballTimers, bombX, bombY, bombTimer, crateX, crateY, flagActive,
			flagX, flagSide, flagY, walkerTimer, rectCount, rectFlags, barrierXFixed, markerRank, barrierYFixed,
			orbiterPhase, rectTimer, blockX, birdAlive, blockType, blockState, barrierValue, boxBounds, turretX,
			chainPhase, turretY, boxCount, boxFlags, chainIndex, chainTimer, chainSpeed, flierPos, labelX,
			flierPathLen, flierPathPos, flierRepeatDelay, flierWait, barBounds, barX, barHeight, barY, barPointCount,
			barFill, barColor, barTimer, barSegments, coinCol, coinRow, animPos, triggerX, triggerY, triggerId;

	public boolean[] actorAlive, actorVisible, actorFlip, platformSolid, cellDirty, blockerFlagsB, platformHit,
			coinActive, turretFired;
	public int[][] actorPathX, actorPathY, pathPoints, rectTop, boxLeft, boxTop, flierPathX, flierPathY, barSegX, barSegY;
	private byte[] buildLevelBytes;

	public void load(DataInputStream dis, int difficulty) {
		this.clearState();

		try {
			byte levelOffsetsFileDescriptor = dis.readByte();
			// Each difficulty owns one 4-byte int slot in an offset table after the header byte,
			// so difficulty 2 skips 8 bytes to reach its slot. This depends on difficulty being
			// zero or more.
			dis.skip(difficulty << 2);

			// The int read here is a byte count that is skipped, which moves the stream to the
			// start of the chosen level. Any change to the table layout must keep this read
			// directly after the skip above.
			dis.skip(dis.readInt());
			short w = dis.readShort();
			short h = dis.readShort();
			this.mapWidth = w;
			this.mapHeight = h;
			this.lockCount = levelOffsetsFileDescriptor;
			byte[] tiles = new byte[w * h];
			this.buildLevelBytes = null;
			this.buildLevelBytes = new byte[this.mapWidth * this.mapHeight];

			for (int i = 0; i < w * h; ++i) {
				tiles[i] = dis.readByte();
				this.buildLevelBytes[i] = tiles[i];
			}

			short objectCount;
			// Records are first stored raw so every per-type array can be sized exactly before any
			// of it is filled. That is why the stream is read only once and then parsed in two
			// passes.
			int[][] objects = new int[objectCount = dis.readShort()][];
			this.keyCount = 0;
			this.actorLimit = 0;
			this.cameraTarget = 0;
			this.doorCount = 0;
			this.actorCount = 0;
			this.blockerCountB = 0;
			this.buttonCount = 0;
			this.animatedCount = 0;
			this.frogTotal = 0;
			this.chainCount = 0;
			this.barrierCount = 0;
			this.barCount = 0;
			this.flierCount = 0;
			this.ballCount = 0;
			this.bombCount = 0;
			this.triggerTypeThreeCount = 0;

			// First pass: read the raw object records and count each type
			for (int i = 0; i < objectCount; ++i) {
				// The declared length sizes the raw record array, and that array must hold the
				// type slot and every value read below. A length that is too short throws
				// ArrayIndexOutOfBoundsException, which the catch at the end swallows, leaving the
				// level half loaded.
				short objectLength = dis.readShort();
				byte objectType = dis.readByte();
				objects[i] = new int[objectLength];
				int pos = 0;
				objects[i][pos++] = objectType;
				// The read order in each case is the record's wire format, and the second pass
				// reads the values back in the same order. Changing one case in only one of the
				// two switches shifts every later field of that record.
				switch (objectType) {
					case 0:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						break;
					case 1:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						++this.keyCount;
						break;
					case 2:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readByte();
						++this.actorLimit;
						break;
					case 3:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						++this.triggerTypeThreeCount;
						break;
					case 4:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						++this.barrierCount;
						break;
					case 5:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readByte();
						++this.cameraTarget;
						break;
					case 6: {
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readByte();
						// readByte is signed, so a count byte of 128 or above becomes negative and
						// the loop reads no points. The second pass then allocates a
						// negative-sized array and throws.
						int pointCount = dis.readByte();
						objects[i][pos++] = pointCount;

						for (; pointCount > 0; --pointCount) {
							objects[i][pos++] = dis.readByte();
							objects[i][pos++] = dis.readByte();
						}

						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						++this.actorCount;
						break;
					}
					case 7:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readByte();
						objects[i][pos++] = dis.readInt();
						++this.blockerCountB;
						break;
					case 8:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readByte();
						++this.buttonCount;
						break;
					case 9:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readByte();
						++this.doorCount;
						break;
					case 10:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readByte();
						++this.animatedCount;
						break;
					case 11: {
						int pointCount = dis.readByte();
						objects[i][pos++] = pointCount;

						for (; pointCount > 0; --pointCount) {
							objects[i][pos++] = dis.readByte();
							objects[i][pos++] = dis.readByte();
						}

						++this.chainCount;
						break;
					}
					case 12: {
						int pointCount = dis.readByte();
						objects[i][pos++] = pointCount;

						for (; pointCount > 0; --pointCount) {
							objects[i][pos++] = dis.readByte();
							objects[i][pos++] = dis.readByte();
						}

						++this.barCount;
						break;
					}
					case 13: {
						int pointCount = dis.readByte();
						objects[i][pos++] = pointCount;

						for (; pointCount > 0; --pointCount) {
							objects[i][pos++] = dis.readByte();
							objects[i][pos++] = dis.readByte();
						}

						++this.frogTotal;
						break;
					}
					case 14:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						++this.ballCount;
						break;
					case 15: {
						int pointCount = dis.readByte();
						objects[i][pos++] = pointCount;

						for (; pointCount > 0; --pointCount) {
							objects[i][pos++] = dis.readByte();
							objects[i][pos++] = dis.readByte();
						}

						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						++this.flierCount;
						break;
					}
					case 16:
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						objects[i][pos++] = dis.readShort();
						++this.bombCount;
						break;
					default:
						// An unknown type cannot be skipped, because the byte layout of its record
						// is not known. The exception aborts the whole load through the catch
						// below.
						throw new IllegalArgumentException("objectType == " + objectType + " not supported");
				}
			}

			// The stream is closed here and no longer than here, because every value has already
			// been copied into the raw records.
			dis.close();
			this.actorType = new int[this.actorLimit];
			this.actorState = new int[this.actorLimit];
			this.actorFrame = new int[this.actorLimit];
			this.actorY = new int[this.actorLimit];
			this.actorX = new int[this.actorLimit];
			this.pointX = new int[this.keyCount];
			this.pointY = new int[this.keyCount];
			this.baseHeights = new int[this.cameraTarget];
			this.baseOffsets = new int[this.cameraTarget];
			this.amplitudes = new int[this.cameraTarget];
			this.enemySpeed = new int[this.cameraTarget];
			this.enemyHealth = new int[this.cameraTarget];
			this.enemyFrame = new int[this.cameraTarget];
			this.actorW = new int[this.actorCount];
			this.actorH = new int[this.actorCount];
			this.actorSpeed = new int[this.actorCount];
			this.actorHealth = new int[this.actorCount];
			this.actorTimer = new int[this.actorCount];
			this.actorVisible = new boolean[this.actorCount];
			this.actorAlive = new boolean[this.actorCount];
			this.actorPathX = new int[this.actorCount][];
			this.actorPathY = new int[this.actorCount][];
			this.actorGroup = new int[this.actorCount];
			this.moverSpeedScale = new int[this.actorCount];
			this.blockerIdsA = new int[this.actorCount];
			this.moverPathPos = new int[this.actorCount];
			this.actorFlip = new boolean[this.actorCount];
			this.ballX = new int[this.ballCount];
			this.ballY = new int[this.ballCount];
			this.enemyRange = new int[this.ballCount];
			this.coinActive = new boolean[this.ballCount];
			this.ballTimers = new int[this.ballCount];
			this.bombX = new int[this.bombCount];
			this.bombY = new int[this.bombCount];
			this.bombTimer = new int[this.bombCount];
			this.crateX = new int[this.bombCount];
			this.crateY = new int[this.bombCount];
			this.flagX = new int[this.frogTotal];
			this.flagY = new int[this.frogTotal];
			this.flagSide = new int[this.frogTotal];
			this.walkerTimer = new int[this.frogTotal];
			this.pathPoints = new int[this.frogTotal][];
			this.rectTop = new int[this.frogTotal][];
			this.rectCount = new int[this.frogTotal];
			this.rectFlags = new int[this.frogTotal];
			// Flags, chains and bars each keep five ints per item in one flat array. Slot
			// index*5+4 is set to 1 in the second pass, so item 2 uses indices 10 to 14.
			this.flagActive = new int[this.frogTotal * 5];
			this.barrierXFixed = new int[this.barrierCount];
			this.barrierYFixed = new int[this.barrierCount];
			this.orbiterPhase = new int[this.barrierCount];
			this.rectTimer = new int[this.barrierCount];
			this.markerRank = new int[this.barrierCount];
			this.blockX = new int[this.barrierCount];
			this.birdAlive = new int[this.barrierCount];
			this.blockType = new int[this.barrierCount];
			this.blockState = new int[this.barrierCount];
			this.barrierValue = new int[this.barrierCount];
			this.turretX = new int[this.chainCount];
			this.turretY = new int[this.chainCount];
			this.chainPhase = new int[this.chainCount];
			this.chainTimer = new int[this.chainCount];
			this.boxLeft = new int[this.chainCount][];
			this.boxTop = new int[this.chainCount][];
			this.boxCount = new int[this.chainCount];
			this.boxFlags = new int[this.chainCount];
			this.chainIndex = new int[this.chainCount];
			this.chainSpeed = new int[this.chainCount];
			this.turretFired = new boolean[this.chainCount];
			this.boxBounds = new int[this.chainCount * 5];
			// Flier positions are interleaved in pairs: x is at index*2 and y at index*2+1.
			this.flierPos = new int[this.flierCount << 1];
			this.flierRepeatDelay = new int[this.flierCount];
			this.flierWait = new int[this.flierCount];
			this.flierPathX = new int[this.flierCount][];
			this.flierPathY = new int[this.flierCount][];
			this.flierPathLen = new int[this.flierCount];
			this.flierPathPos = new int[this.flierCount];
			this.labelX = new int[this.flierCount];
			this.barX = new int[this.barCount];
			this.barY = new int[this.barCount];
			this.barHeight = new int[this.barCount];
			this.barSegX = new int[this.barCount][];
			this.barSegY = new int[this.barCount][];
			this.barPointCount = new int[this.barCount];
			this.barFill = new int[this.barCount];
			this.barColor = new int[this.barCount];
			this.barTimer = new int[this.barCount];
			this.barSegments = new int[this.barCount];
			this.barBounds = new int[this.barCount * 5];
			this.doorX = new int[this.doorCount];
			this.doorY = new int[this.doorCount];
			this.doorWidth = new int[this.doorCount];
			this.doorHeight = new int[this.doorCount];
			this.doorKey = new int[this.doorCount];
			this.doorState = new int[this.doorCount];
			this.buttonX = new int[this.buttonCount];
			this.buttonY = new int[this.buttonCount];
			this.buttonActions = new int[this.buttonCount];
			this.buttonIds = new int[this.buttonCount];
			this.carPositions = new int[this.blockerCountB];
			this.cellHeight = new int[this.blockerCountB];
			this.cellX = new int[this.blockerCountB];
			this.carLanes = new int[this.blockerCountB];
			this.platformSolid = new boolean[this.blockerCountB];
			this.blockerFlagsB = new boolean[this.blockerCountB];
			this.platformHit = new boolean[this.blockerCountB];
			this.blockerIdsB = new int[this.blockerCountB];
			this.cellDirty = new boolean[this.blockerCountB];
			this.coinCol = new int[this.animatedCount];
			this.coinRow = new int[this.animatedCount];
			this.animPos = new int[this.animatedCount];
			this.triggerX = new int[this.triggerTypeThreeCount];
			this.triggerY = new int[this.triggerTypeThreeCount];
			this.triggerId = new int[this.triggerTypeThreeCount];
			int enemyIdx = 0;
			int actorIdx = 0;
			int moverIdx = 0;
			int pointIdx = 0;
			int cellIdx = 0;
			int buttonIdx = 0;
			int doorIdx = 0;
			int flierIdx = 0;
			int bombIdx = 0;
			int coinIdx = 0;
			int barrierIdx = 0;
			int chainIdx = 0;
			int barIdx = 0;
			int flagIdx = 0;
			int ballIdx = 0;
			int triggerIdx = 0;

			// Second pass: fill the per-type arrays from the raw records
			for (int i = 0; i < objectCount; ++i) {
				// pos starts at 1 because slot 0 holds the type byte copied in the first pass.
				int pos = 1;
				switch (objects[i][0]) {
					case 0:
						// The level settings record fills fields that later cases read, namely
						// turretCooldownReset for balls and animPeriod for coins. It must appear
						// in the file before those records, or they pick up zero or values left
						// from an earlier load.
						this.chaserSpeed = objects[i][pos++];
						this.bouncerSpeed = objects[i][pos++];
						this.walkerSpeed = objects[i][pos++];
						this.orbiterSpeed = objects[i][pos++];
						// These three settings are stored in whole units and multiplied by 1000
						// here. A stored 3 becomes 3000.
						this.turretCooldownReset = objects[i][pos++] * 1000;
						this.animPeriod = objects[i][pos++] * 1000;
						this.turretShotDelay = objects[i][pos++] * 1000;
						break;
					case 1:
						// Grid values are scaled by 12 to get pixel units. Tile (5, 2) becomes
						// (60, 24). The 0-based, 12-pixel-grid reading is inferred from the
						// constant only.
						this.pointX[pointIdx] = objects[i][pos++] * 12;
						this.pointY[pointIdx] = objects[i][pos++] * 12;
						++pointIdx;
						break;
					case 2:
						this.actorType[actorIdx] = objects[i][pos++] * 12;
						this.actorState[actorIdx] = objects[i][pos++] * 12;
						this.actorFrame[actorIdx] = objects[i][pos++] * 12;
						this.actorY[actorIdx] = objects[i][pos++] * 12;
						// Unlike the four values before it, the last byte of a type 2 record is
						// stored without scaling.
						this.actorX[actorIdx] = objects[i][pos++];
						++actorIdx;
						break;
					case 3:
						this.triggerX[triggerIdx] = objects[i][pos++] * 12;
						this.triggerY[triggerIdx] = objects[i][pos++] * 12;
						this.triggerId[triggerIdx] = objects[i][pos++];
						++triggerIdx;
						break;
					case 4:
						this.blockX[barrierIdx] = 12 * objects[i][pos++];
						this.birdAlive[barrierIdx] = 12 * objects[i][pos++];
						this.blockType[barrierIdx] = 12 * objects[i][pos++];
						this.blockState[barrierIdx] = 12 * objects[i][pos++];
						// Barrier positions are also kept as fixed-point values with 9 fractional
						// bits. A pixel x of 60 is stored as 60 << 9 = 30720.
						this.barrierXFixed[barrierIdx] = this.blockX[barrierIdx] << 9;
						this.barrierYFixed[barrierIdx] = this.birdAlive[barrierIdx] << 9;
						this.orbiterPhase[barrierIdx] = 0;
						this.rectTimer[barrierIdx] = 0;
						this.markerRank[barrierIdx] = 1;
						this.barrierValue[barrierIdx] = 1;
						++barrierIdx;
						break;
					case 5:
						this.baseHeights[enemyIdx] = objects[i][pos++] * 12;
						this.baseOffsets[enemyIdx] = objects[i][pos++] * 12;
						this.amplitudes[enemyIdx] = objects[i][pos++] * 12;
						// The base height is moved down by half the amplitude. With height 24 and
						// amplitude 48 the result is 48.
						this.baseHeights[enemyIdx] += this.amplitudes[enemyIdx] / 2;
						this.enemySpeed[enemyIdx] = objects[i][pos++];
						// Health is taken from the raw speed value times 12, not read from a
						// separate field. A speed of 3 gives 36.
						this.enemyHealth[enemyIdx] = this.enemySpeed[enemyIdx] * 12;
						// Only parity is kept, so the frame is 0 or 1. A negative stored value
						// gives -1, because Java's % keeps the sign of the dividend.
						this.enemyFrame[enemyIdx] = objects[i][pos++] % 2;
						++enemyIdx;
						break;
					case 6:
						// The first two shorts of a type 6 record are skipped and never used.
						pos += 2;
						this.actorW[moverIdx] = 12 * objects[i][pos++];
						this.actorH[moverIdx] = 12 * objects[i][pos++];
						// A stored 0 means the mover starts alive and visible. Any other value
						// means it starts hidden.
						this.actorAlive[moverIdx] = objects[i][pos++] == 0;
						this.actorVisible[moverIdx] = this.actorAlive[moverIdx];
						this.actorGroup[moverIdx] = objects[i][pos++];
						this.actorPathX[moverIdx] = new int[this.actorGroup[moverIdx]];
						this.actorPathY[moverIdx] = new int[this.actorGroup[moverIdx]];

						for (int point = 0; point < this.actorGroup[moverIdx]; ++point) {
							this.actorPathX[moverIdx][point] = 12 * objects[i][pos++];
							this.actorPathY[moverIdx][point] = 12 * objects[i][pos++];
						}

						// The start position is the first path point, so a path with zero points
						// throws ArrayIndexOutOfBoundsException. The same holds for chains, bars,
						// flags and fliers below.
						this.actorSpeed[moverIdx] = this.actorPathX[moverIdx][0];
						this.actorHealth[moverIdx] = this.actorPathY[moverIdx][0];
						this.actorTimer[moverIdx] = this.actorHealth[moverIdx];
						this.moverSpeedScale[moverIdx] = objects[i][pos++];
						this.actorFlip[moverIdx] = false;
						this.blockerIdsA[moverIdx] = objects[i][pos++];
						this.moverPathPos[moverIdx] = 0;
						++moverIdx;
						break;
					case 7:
						this.cellX[cellIdx] = objects[i][pos++];
						this.carLanes[cellIdx] = objects[i][pos++];
						this.carPositions[cellIdx] = objects[i][pos++];
						this.cellHeight[cellIdx] = objects[i][pos++];
						// As with movers, a stored 0 makes the blocker solid, and the second flag
						// starts with the same value.
						this.platformSolid[cellIdx] = objects[i][pos++] == 0;
						this.blockerFlagsB[cellIdx] = this.platformSolid[cellIdx];
						this.blockerIdsB[cellIdx] = objects[i][pos++];
						this.cellDirty[cellIdx] = false;
						++cellIdx;
						break;
					case 8:
						this.buttonX[buttonIdx] = objects[i][pos++] * 12;
						this.buttonY[buttonIdx] = objects[i][pos++] * 12;
						this.buttonIds[buttonIdx] = objects[i][pos++];
						this.buttonActions[buttonIdx] = objects[i][pos++];
						++buttonIdx;
						break;
					case 9:
						this.doorX[doorIdx] = objects[i][pos++] * 12;
						this.doorY[doorIdx] = objects[i][pos++] * 12;
						this.doorWidth[doorIdx] = objects[i][pos++] * 12;
						this.doorHeight[doorIdx] = objects[i][pos++] * 12;
						this.doorState[doorIdx] = objects[i][pos++];
						this.doorKey[doorIdx] = objects[i][pos++];
						++doorIdx;
						break;
					case 10:
						this.coinCol[coinIdx] = objects[i][pos++];
						this.coinRow[coinIdx] = objects[i][pos++];
						// The stored phase is taken in thirds of animPeriod. With a period of
						// 3000, a value of 2 gives 2000. The multiplication runs before the
						// division, so integer truncation happens only once.
						this.animPos[coinIdx] = animPeriod * objects[i][pos++] / 3;
						++coinIdx;
						break;
					case 11:
						this.boxCount[chainIdx] = objects[i][pos++];
						this.boxLeft[chainIdx] = new int[this.boxCount[chainIdx]];
						this.boxTop[chainIdx] = new int[this.boxCount[chainIdx]];

						for (int point = 0; point < this.boxCount[chainIdx]; ++point) {
							this.boxLeft[chainIdx][point] = 12 * objects[i][pos++];
							this.boxTop[chainIdx][point] = 12 * objects[i][pos++];
						}

						this.turretX[chainIdx] = this.boxLeft[chainIdx][0];
						this.turretY[chainIdx] = this.boxTop[chainIdx][0];
						this.chainPhase[chainIdx] = 1;
						this.chainTimer[chainIdx] = 0;
						this.chainIndex[chainIdx] = 0;
						this.chainSpeed[chainIdx] = 1;
						this.boxFlags[chainIdx] = 0;
						this.turretFired[chainIdx] = false;
						++chainIdx;
						break;
					case 12:
						this.barPointCount[barIdx] = objects[i][pos++];
						this.barSegX[barIdx] = new int[this.barPointCount[barIdx]];
						this.barSegY[barIdx] = new int[this.barPointCount[barIdx]];

						for (int point = 0; point < this.barPointCount[barIdx]; ++point) {
							this.barSegX[barIdx][point] = 12 * objects[i][pos++];
							this.barSegY[barIdx][point] = 12 * objects[i][pos++];
						}

						this.barX[barIdx] = this.barSegX[barIdx][0];
						this.barY[barIdx] = this.barSegY[barIdx][0];
						this.barHeight[barIdx] = 1;
						this.barColor[barIdx] = 0;
						this.barFill[barIdx] = 0;
						this.barTimer[barIdx] = 0;
						this.barSegments[barIdx] = 2;
						this.barBounds[barIdx * 5 + 4] = 1;
						++barIdx;
						break;
					case 13:
						this.rectCount[flagIdx] = objects[i][pos++];
						this.pathPoints[flagIdx] = new int[this.rectCount[flagIdx]];
						this.rectTop[flagIdx] = new int[this.rectCount[flagIdx]];

						for (int point = 0; point < this.rectCount[flagIdx]; ++point) {
							this.pathPoints[flagIdx][point] = 12 * objects[i][pos++];
							this.rectTop[flagIdx][point] = 12 * objects[i][pos++];
						}

						this.flagActive[flagIdx * 5 + 4] = 1;
						this.flagX[flagIdx] = this.pathPoints[flagIdx][0];
						this.flagY[flagIdx] = this.rectTop[flagIdx][0];
						this.flagSide[flagIdx] = 1;
						this.walkerTimer[flagIdx] = 0;
						this.rectFlags[flagIdx] = 0;
						++flagIdx;
						break;
					case 14:
						this.ballTimers[ballIdx] = 2;
						// The +6-7 moves the ball to one pixel left of the tile centre. Tile x 5
						// gives 59 and tile y 2 gives 26.
						this.ballX[ballIdx] = objects[i][pos++] * 12 + 6 - 7;
						this.ballY[ballIdx] = objects[i][pos++] * 12 + 2;
						// Each ball starts with the current cooldown setting, which is why the
						// type 0 record has to come first.
						this.enemyRange[ballIdx] = this.turretCooldownReset;
						this.coinActive[ballIdx] = true;
						++ballIdx;
						break;
					case 15:
						this.flierPathLen[flierIdx] = objects[i][pos++];
						this.flierPathX[flierIdx] = new int[this.flierPathLen[flierIdx]];
						this.flierPathY[flierIdx] = new int[this.flierPathLen[flierIdx]];

						for (int point = 0; point < this.flierPathLen[flierIdx]; ++point) {
							this.flierPathX[flierIdx][point] = 12 * objects[i][pos++];
							this.flierPathY[flierIdx][point] = 12 * objects[i][pos++];
						}

						this.flierPos[flierIdx << 1] = this.flierPathX[flierIdx][0];
						this.flierPos[(flierIdx << 1) + 1] = this.flierPathY[flierIdx][0];
						this.labelX[flierIdx] = objects[i][pos++];
						// A path position of -1 marks a flier that has not started its path yet.
						this.flierPathPos[flierIdx] = -1;
						this.flierRepeatDelay[flierIdx] = objects[i][pos++] * 1000;
						this.flierWait[flierIdx] = 0;
						++flierIdx;
						break;
					case 16:
						// The bomb is placed at the tile's horizontal centre and 14 pixels below
						// its top. Tile (5, 2) becomes (66, 38).
						this.bombX[bombIdx] = objects[i][pos++] * 12 + 6;
						this.bombY[bombIdx] = objects[i][pos++] * 12 + 14;
						this.crateX[bombIdx] = objects[i][pos++];
						this.crateY[bombIdx] = this.crateX[bombIdx];
						// Every bomb starts with the same fixed timer of 1700, and crateY starts
						// as a copy of crateX.
						this.bombTimer[bombIdx] = 1700;
						++bombIdx;
						break;
					default:
						break;
				}
			}

		} catch (Exception e) {
			// Any read or format error is only printed and is not rethrown. The caller gets no
			// signal, and fields already assigned keep their partial values.
			e.printStackTrace();
		}
	}

}
