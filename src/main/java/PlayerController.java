/*
 * Runs a player-controlled sprite in a scrolling shooter, one frame at a time. Each update reads
 * held keys into a direction command, runs a five-state machine (blinking idle, blinking moving,
 * idle, moving, dead), moves the sprite within bounds and fires bullets from per-level spawner
 * copies, while render draws the animation for the current state. All player data lives in the
 * stats array that loadLevel copies in, so loadLevel must run before update or render. The value
 * update returns becomes 1 when the lives counter reaches zero.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerController implements Character {
	
	/**
	 * Slots used here: 0 selects the spawner and animation set, 1/2 position, 3 state, 4 facing
	 * code, 5 animation frame, 6 frames since the last setState, 8/9 step sizes, 12 power 0..3, 13
	 * lives, 15/16 health and its maximum, 17/18 charges and their maximum, 19/20 extents halved
	 * for bounds, 22 score, 25 and 26 timers that drive firing.
	 */
	public int[] stats;
	/**
	 * Set by readInput every frame: 0..7 is a direction, and 10 means no direction is held.
	 */
	private int command;
	private int status = 0;
	/**
	 * Per item: [0] animation set, [1]/[2] draw offset, [3] frame delay after death, [4] current
	 * frame, with -1 meaning finished.
	 */
	private int[][] items;
	private int threshold = 50;
	/**
	 * Deep copy of the level's spawner data, so that the shot and tick counters can change without
	 * altering GameData. Each row holds a bullet type, an interval, the remaining shots and a tick
	 * counter.
	 */
	private int[][][] spawners;
	
	public final void loadLevel(int[] s, int diff) {
		stats = new int[s.length];
		for(int a = 0; a < s.length; a++) {
			stats[a] = s[a];
		}
		// Each row gets one extra trailing column, which starts at 0.
		items = new int[GameData.itemData[diff].length][GameData.itemData[diff][0].length + 1];
		for(int a = 0; a < GameData.itemData[diff].length; a++) {
			for(int b = 0; b < GameData.itemData[diff][a].length; b++) {
				items[a][b] = GameData.itemData[diff][a][b];
			}
		}
		spawners = new int[GameData.spawnerData[stats[0]].length][][];
		for(int a = 0; a < spawners.length; a++) {
			spawners[a] = new int[GameData.spawnerData[stats[0]][a].length][];
			for(int b = 0; b < spawners[a].length; b++) {
				spawners[a][b] = new int[GameData.spawnerData[stats[0]][a][b].length];
				for(int c = 0; c < spawners[a][b].length; c++) {
					spawners[a][b][c] = GameData.spawnerData[stats[0]][a][b][c];
				}
			}
		}
	}
	
	public final int update(int keys) {	
		stats[6]++;
		stats[25]++;
		// Keeps the sprite moving with the view on the frames when the view scrolls.
		if(TileMap.viewY != 0 && TileMap.scrollOffset < TileMap.scrollLength - 160 && 
				PlaneGame.frameCounter % PlaneGame.scrollInterval == 0) {
			setPosition(stats[1], stats[2] - PlaneGame.scrollSpeed);
		}
		// Cleared every frame, so a 1 is reported only on the frame in which handleRespawn sets
		// it.
		status = 0;
		readInput();
		switch(stats[3]) {
		case 0: //blinking, idle
			handleBlinkIdleInput();
			// stats[25] counts up from 0 after a hit, or from 20 after a respawn, so blinking ends
			// once it passes 50.
			if(stats[25] > threshold) {
				setState(2);
			}
			fireBullets(stats[1], stats[2]);
			break;
		case 1: //blinking, moving
			handleBlinkMovingInput();
			if(stats[25] > threshold) {
				setState(2);
			}
			fireBullets(stats[1], stats[2]);
			break;
		case 2: //idle
			handleIdleInput();
			fireBullets(stats[1], stats[2]);
			break;
		case 3: //moving
			handleMovingInput();
			fireBullets(stats[1], stats[2]);
			break;
		case 4: //dead
			handleRespawn();
			break;
		}
		return status;
	}
	
	/**
	 * Group 0 (normal fire) is chosen from the power level, or group 5 while stats[26] is
	 * negative. Group 1 (group 4) fires while stats[25] is negative. A positive stats[26] stops
	 * normal fire.
	 */
	private void fireBullets(int x, int y) {
		int[] groups = new int[2];
		groups[0] = -1;
		groups[1] = -1;
		if(stats[26] < 0) {
			groups[0] = 5;
		} else if(stats[26] > 0) {
			groups[0] = -1;
		} else if(stats[25] > 0) {
			groups[0] = stats[12];
		}
		if(stats[25] < 0) {
			groups[1] = 4;
		}
		for(int a = 0; a < groups.length; a++) {
			if(groups[a] < 0) {
				continue;
			}
			for(int b = 0; b < spawners[groups[a]].length; b++) {
				spawners[groups[a]][b][3]++;
				// A shot count of exactly 0 means the spawner is used up, while a negative count
				// never runs out, because decrementing keeps it below -1. With an interval of 3,
				// the counter goes 1, 2, 3, fires, and resets to 0.
				if((spawners[groups[a]][b][2] > -1 && 
						spawners[groups[a]][b][2] <= 0) ||
						spawners[groups[a]][b][3] == 0 || 
						spawners[groups[a]][b][3] % spawners[groups[a]][b][1] != 0) {						
					continue;
				}
				PlaneGame.spawnBullet(x, y, spawners[groups[a]][b][0], 
						0, 100);
				spawners[groups[a]][b][2]--;
				spawners[groups[a]][b][3] = 0;
			}
		}
	}
	
	public final void render(Graphics g, int offsetX, int offsetY) {
		int animID = 0;
		// For sets 0 and 1 the stats[26] overlay is drawn beneath the body. Set 2 draws it on top,
		// on even frames only.
		if((stats[0] == 0 || stats[0] == 1) && stats[26] > 0) {
			animID = GameData.animationId(stats[0], 6, stats[4]);
			stats[5] = GameData.drawAnimation(g, stats[0], animID, offsetX, offsetY, stats[5]);
		}
		// While dead, the item animations are drawn instead of the sprite.
		if(stats[3] == 4) {
			renderItems(g, offsetX, offsetY);
		} else {
			animID = GameData.animationId(stats[0], stats[3], stats[4]);
			if(stats[3] == 0 || stats[3] == 1) {
				// Drawing only on even frames makes the sprite flicker while it blinks.
				if(stats[6] % 2 == 0) {
					stats[5] = GameData.drawAnimation(g, stats[0], animID, offsetX, offsetY, stats[5]);
				}
			} else {
				stats[5] = GameData.drawAnimation(g, stats[0], animID, offsetX, offsetY, stats[5]);
			}
		}
		if(stats[0] == 2 && stats[26] > 0) {
			if(stats[6] % 2 == 0) {
				animID = GameData.animationId(stats[0], 6, stats[4]);
				stats[5] = GameData.drawAnimation(g, stats[0], animID, offsetX, offsetY, stats[5] % 2);
			}
		}
	}
	
	/**
	 * Any direction moves one step and switches to blinking-moving. Blinking continues until
	 * update sees the timer pass the threshold.
	 */
	private void handleBlinkIdleInput() {
		switch(command) {
		case 0: //up
			stats[4] = 0;
			applyMove(stats[4]);
			setState(1);
			break;
		case 1: //down
			stats[4] = 1;
			applyMove(stats[4]);
			setState(1);
			break;
		case 2: //left
			stats[4] = 2;
			applyMove(stats[4]);
			setState(1);
			break;
		case 3: //right
			stats[4] = 3;
			applyMove(stats[4]);
			setState(1);
			break;
		case 4: //leftup
			stats[4] = 4;
			applyMove(stats[4]);
			setState(1);
			break;
		case 5: //leftdown
			stats[4] = 5;
			applyMove(stats[4]);
			setState(1);
			break;
		case 6: //rightup
			stats[4] = 6;
			applyMove(stats[4]);
			setState(1);
			break;
		case 7: //rightdown
			stats[4] = 7;
			applyMove(stats[4]);
			setState(1);
			break;
		case 8:
			setState(2);
			break;
		}
	}
	
	private void handleBlinkMovingInput() {
		switch(command) {
		case 0: //up
			// A change of direction drops back to blinking-idle without moving. The idle handler
			// starts the new direction on the next frame.
			if(stats[4] != 0) {
				setState(0);
			} else {
				stats[4] = 0;
				applyMove(stats[4]);
			}
			break;
		case 1: //down
			if(stats[4] != 1) {
				setState(0);
			} else {
				stats[4] = 1;
				applyMove(stats[4]);
			}
			break;
		case 2: //left
			if(stats[4] != 2) {
				setState(0);
			} else {
				stats[4] = 2;
				applyMove(stats[4]);
			}
			break;
		case 3: //right
			if(stats[4] != 3) {
				setState(0);
			} else {
				stats[4] = 3;
				applyMove(stats[4]);
			}
			break;
		case 4: //leftup
			if(stats[4] != 4) {
				setState(0);
			} else {
				stats[4] = 4;
				applyMove(stats[4]);
			}
			break;
		case 5: //leftdown
			if(stats[4] != 5) {
				setState(0);
			} else {
				stats[4] = 5;
				applyMove(stats[4]);
			}
			break;
		case 6: //rightup
			if(stats[4] != 6) {
				setState(0);
			} else {
				stats[4] = 6;
				applyMove(stats[4]);
			}
			break;
		case 7: //rightdown
			if(stats[4] != 7) {
				setState(0);
			} else {
				stats[4] = 7;
				applyMove(stats[4]);
			}
			break;
		case 8:
			setState(2);
			// falls through
		case 10: //release
			setState(0);
			break;
		}
	}
	
	/**
	 * Same as the blinking-idle handler, but it enters the non-blinking moving state 3.
	 */
	private void handleIdleInput() {
		switch(command) {
		case 0: //up
			stats[4] = 0;
			applyMove(stats[4]);
			setState(3);
			break;
		case 1: //down
			stats[4] = 1;
			applyMove(stats[4]);
			setState(3);
			break;
		case 2: //left
			stats[4] = 2;
			applyMove(stats[4]);
			setState(3);
			break;
		case 3: //right
			stats[4] = 3;
			applyMove(stats[4]);
			setState(3);
			break;
		case 4: //leftup
			stats[4] = 4;
			applyMove(stats[4]);
			setState(3);
			break;
		case 5: //leftdown
			stats[4] = 5;
			applyMove(stats[4]);
			setState(3);
			break;
		case 6: //rightup
			stats[4] = 6;
			applyMove(stats[4]);
			setState(3);
			break;
		case 7: //rightdown
			stats[4] = 7;
			applyMove(stats[4]);
			setState(3);
			break;
		}
	}
	
	private void handleMovingInput() {
		switch(command) {
		case 0: //up
			if(stats[4] != 0) {
				setState(2);
			} else {
				stats[4] = 0;
				applyMove(stats[4]);
			}
			break;
		case 1: //down
			if(stats[4] != 1) {
				setState(2);
			} else {
				stats[4] = 1;
				applyMove(stats[4]);
			}
			break;
		case 2: //left
			if(stats[4] != 2) {
				setState(2);
			} else {
				stats[4] = 2;
				applyMove(stats[4]);
			}
			break;
		case 3: //right
			if(stats[4] != 3) {
				setState(2);
			} else {
				stats[4] = 3;
				applyMove(stats[4]);
			}
			break;
		case 4: //leftup
			if(stats[4] != 4) {
				setState(2);
			} else {
				stats[4] = 4;
				applyMove(stats[4]);
			}
			break;
		case 5: //leftdown
			if(stats[4] != 5) {
				setState(2);
			} else {
				stats[4] = 5;
				applyMove(stats[4]);
			}
			break;
		case 6: //rightup
			if(stats[4] != 6) {
				setState(2);
			} else {
				stats[4] = 6;
				applyMove(stats[4]);
			}
			break;
		case 7: //rightdown
			if(stats[4] != 7) {
				setState(2);
			} else {
				stats[4] = 7;
				applyMove(stats[4]);
			}
			break;
		// Releasing the keys returns the sprite to idle.
		case 8:
		case 10: //release
			setState(2);
			break;
		}
	}
	
	private void handleRespawn() {
		stats[26] = 0;
		// Respawn waits until every item animation has finished, then resets power and charges and
		// takes one life.
		if(allItemsDone()) {
			stats[12] = 0;
			stats[13]--;
			stats[17] = stats[18];
			if(stats[13] == 0) {
				status = 1;
			} else {
				spawnEnemies();
				setState(0);
				// The blink restarts at 20, so it lasts about 30 frames before passing the
				// threshold.
				stats[25] = 20;
				// item reset
				for(int a = 0; a < items.length; a++) {
					// Items are set back to frame 0, so the next death plays them again.
					items[a][4] = 0;
				}
				stats[24] = 0;
			}
		}
	}
	
	private static void spawnEnemies() {
		// Spawns 1 or 2 enemies of type 0..3 into the first empty slots. If fewer slots are free,
		// fewer enemies are spawned. Positions jitter by -9..9 because nextInt() % 10 can be
		// negative.
		int enemyCount = Math.abs(Enemy.random.nextInt()) % 2 + 1;
		int count = 0;
		for(int a = 0; a < PlaneGame.enemies.length; a++) {
			if(PlaneGame.enemies[a] == null) {
				PlaneGame.spawnEnemy(Math.abs(Enemy.random.nextInt()) % 4, a, 
						88 + TileMap.viewX + Enemy.random.nextInt() % 10, 
						160 + TileMap.viewY + Enemy.random.nextInt() % 10);
				count++;
			}
			if(count == enemyCount) {
				break;
			}
		}
	}
	
	private boolean allItemsDone() {
		for(int a = 0; a < items.length; a++) {
			if(items[a][4] != -1) {
				return false;
			}
		}
		return true;
	}
	
	private void renderItems(Graphics g, int offsetX, int offsetY) {
		for(int a = 0; a < items.length; a++) {
			// Because setState(4) clears stats[6], the delay is counted from the moment of death.
			// An item counts as finished once its animation wraps back to frame 0.
			if(items[a][4] != -1 && stats[6] >= items[a][3]) {
				items[a][4] = GameData.drawAnimation(g, 
						items[a][0], 0, 
						offsetX + items[a][1], offsetY + items[a][2], 
						items[a][4]);
				if(items[a][4] == 0) {
					items[a][4] = -1;
				} 
			}
		}
	}
	
	private void moveLeft() {
		// Moves only if the sprite stays more than half its extent inside the left edge. For
		// example, with step 4 and extent 16, x must exceed 12.
		if(stats[1] > stats[8] + stats[19] / 2) {
			stats[1] -= stats[8];
		}
	}
	
	private void moveRight() {
		if(stats[1] < TileMap.mapWidth - stats[8] - stats[19] / 2) {
			stats[1] += stats[8];
		}	
	}
	
	private void moveUp() {
		// The vertical limits are measured from viewY, so the allowed band scrolls with the view.
		if(stats[2] - TileMap.viewY > stats[9] + stats[20] / 2) {
			stats[2] -= stats[9];
		}
	}
	
	private void moveDown() {
		if((TileMap.viewY + 320) - stats[2] > stats[9] + stats[20] / 2) {
			stats[2] += stats[9];
		}
	}
	
	private void moveByCode(int code) {
		switch(code) {
		case 0: //up
			moveUp();
			break;
		case 1: //down
			moveDown();
			break;
		case 2: //left
			moveLeft();
			break;
		case 3: //right
			moveRight();
			break;
		// Each axis is checked on its own, so at a wall a diagonal move still slides along the
		// other axis.
		case 4: //leftup
			moveUp();
			moveLeft();
			break;
		case 5: //leftdown
			moveDown();
			moveLeft();
			break;
		case 6: //rightup
			moveRight();
			moveUp();
			break;
		case 7: //rightdown
			moveRight();
			moveDown();
			break;
		}
	}
	
	public final void applyMove(int code) {
		moveByCode(code);
		setPosition(stats[1], stats[2]);	
	}
	
	private void setPosition(int x, int y) {
		stats[1] = x;
		stats[2] = y;
	}
	
	public final void setState(int state) {
		// Resets the animation frame and the per-state frame counter. Blinking flicker and item
		// delays both depend on this reset.
		stats[5] = 0;
		stats[6] = 0;
		stats[3] = state;
	}
	
	public final void adjustPower(int d) {
		if(d > 0) {
			// Power is clamped to 0..3, which matches the spawner groups used for normal fire.
			if(stats[12] < 3) {
				stats[12]++;
			}
		} else {
			if(stats[12] > 0) {
				stats[12]--;
			}
		}
	}
	
	public final void recharge() {
		if(stats[17] < stats[18]) {
			stats[17]++;
		}
	}
	
	public final void addScore(int a) {
		stats[22] += a;
	}
	
	private boolean consumeCharge() {
		if(stats[17] > 0) {
			stats[17]--;
			return true;
		}
		return false;
	}
	
	public final void takeDamage(int a) {
		if(a > 0) {
			// A hit costs one power level. If health drops to zero or below, the sprite dies and
			// health is refilled for the next life. Otherwise the blink timer restarts.
			adjustPower(-1);
			stats[15] -= a;
			if(stats[15] <= 0) {
				setState(4);
				stats[15] = stats[16];
			} else {
				stats[25] = 0;
				setState(1);
			}
		} else {
			// A non-positive amount heals by its magnitude, capped at the maximum. For example,
			// health 8, maximum 10, amount -5 gives 10.
			if(stats[15] - a < stats[16]) {
				stats[15] -= a;
			} else {
				stats[15] = stats[16];
			}
		}
	}
	
	private void readInput() {
		command = 10;
		if(stats[26] < 0) {
			stats[26]++;
		}
		// Special fire needs a charge and is blocked while dead. The negative stats[25] selects
		// group 4 and counts up each frame, for example 40 frames from -40.
		if(PlaneGame.isKeyPressed(131072) && stats[3] != 4 && consumeCharge()) {
			switch(stats[0]) {
			case 0:
				stats[25] = -40;
				break;
			case 1:
				stats[25] = -80;
				break;
			case 2:
				stats[25] = -40;
				break;
			}
			setState(1);
		}
		// key masks: 513 up, 32770 down, 2052 left, 8200 right
		if(PlaneGame.isKeyHeld(2052) && PlaneGame.isKeyHeld(513) || PlaneGame.isKeyHeld(256)) {
			command = 4; //leftup
		} else if(PlaneGame.isKeyHeld(8200) && PlaneGame.isKeyHeld(513) || PlaneGame.isKeyHeld(1024)) {
			command = 6; //rightup
		} else if(PlaneGame.isKeyHeld(2052) && PlaneGame.isKeyHeld(32770) || PlaneGame.isKeyHeld(16384)) {
			command = 5; //leftdown
		} else if(PlaneGame.isKeyHeld(8200) && PlaneGame.isKeyHeld(32770) || PlaneGame.isKeyHeld(65536)) {
			command = 7; //rightdown
		} else if(PlaneGame.isKeyHeld(513)) {
			command = 0; //up
		} else if(PlaneGame.isKeyHeld(32770)) {
			command = 1; //down
		} else if(PlaneGame.isKeyHeld(2052)) {
			command = 2; //left
		} else if(PlaneGame.isKeyHeld(8200)) {
			command = 3; //right
		}
		
	}
}
