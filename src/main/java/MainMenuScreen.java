/*
 * Runs a chain of menu screens inside one container, each picked by an integer id. enterScreen
 * swaps in the panel for an id, lays it out, sets the soft keys and fills that screen's state.
 * onTick drives the timed screens: startup splashes, a slider animation and scrolling credits.
 * onKeyDown handles each screen's keys: yes/no overlays, save slots, options, help pages, a shop,
 * a bonus payout, crew points and token conversion. paint draws each screen's boxes and rows under
 * the panel's children and the overlay highlights over them, reading the same fields enterScreen
 * and the key handler set for that id.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

/**
 * A single container whose content panel is replaced on every screen change; the id in
 * currentScreen selects the branch of every switch below, and the id 20 set at construction
 * matches none of the specific cases.
 */
public final class MainMenuScreen extends LayoutContainer {
	/**
	 * Width of the number box on each side of a crew row; paintCrewRow and paintCrewScreen both
	 * derive their positions from it.
	 */
	private static final int NUMBER_WIDTH = 45;
	/**
	 * Gap between a token row's name box and each of its two number boxes.
	 */
	private static final int COLUMN_GAP = 4;
	/**
	 * Width of a save-slot row, of the name box and of the bonus box.
	 */
	private static final int ROW_WIDTH = 130;
	
	/**
	 * Region marked through propagateBounds on every slider paint, covering the slider's leading
	 * 24 pixels.
	 */
	public Rect knobRect = new Rect();
	public Host screenManager;
	public Board gameState;
	public Settings settings;
	
	/**
	 * The panel built for the current screen; every findById lookup below reads from it, and
	 * enterScreen detaches the old one before creating the next.
	 */
	public LayoutContainer currentPanel;
	
	public Sprite headerSprite;
	public Sprite footerSprite;
	/**
	 * Icon strips for the shop detail box; paintItemDetail picks a frame from the item type.
	 */
	public Sprite itemIcons;
	public Sprite tierIcons;
	
	// used on the logo screen
	public Image sliderImage;
	public Image barOverlay;
	
	public Image arrowLeft;
	public Image arrowRight;
	public Image iconImage;
	
	/**
	 * One label used as a stamp: painters set its text, colour and position, paint it, then
	 * repeat, so many drawn texts share this object.
	 */
	public ListItem textLabel;
	
	/**
	 * Highlight box behind the selected main-menu or options entry, computed by selectEntry.
	 */
	public Rect selectionRect = new Rect();
	/**
	 * Highlight box behind the chosen option of an open yes/no overlay, computed by selectOption
	 * and drawn by paintPanel.
	 */
	public Rect optionRect = new Rect();
	/**
	 * Scratch rectangle shared by nearly every painter and by onTick's repaint regions; its value
	 * only holds until the next set.
	 */
	public Rect tempRect = new Rect();
	/**
	 * Area repainted through propagateBounds when custom-drawn content changes; enterScreen starts
	 * it as the panel bounds and some screens narrow it.
	 */
	public Rect contentRect = new Rect();
	
	public TextInput nameField;
	
	/**
	 * Time when enterScreen finished; onTick measures the 2000 and 3000 ms screen delays from it.
	 */
	public int screenStartTime;
	/**
	 * Animation clock for the slider and the credits; -1 means not started, and onTick then
	 * advances it only by the time already turned into whole pixels.
	 */
	public int animTime;
	public int currentScreen;
	/**
	 * Money paid out on screen 13, 50 per point of label 30.
	 */
	public int pendingBonus;
	
	/**
	 * Per-row token counts on screens 16 and 17: spentTokens starts from labels 25 to 28 and
	 * keptTokens from zero, and each move between them keeps a row's sum unchanged.
	 */
	public int[] spentTokens = new int[4];
	public int[] keptTokens = new int[4];
	/**
	 * Shop rows: column 0 is the item type, used as a bit in ownedFlags and an offset into the
	 * piece params; column 1 a level limit; column 2 the buy price; column 3 the refill price.
	 * Only the first itemCount rows are offered.
	 */
	public int[][] itemTable = new int[7][4];
	/**
	 * Per crew row: column 0 is the level shown, column 1 the points added during this visit,
	 * which reach the board only on confirm.
	 */
	public int[][] crewTable = new int[3][2];
	
	/**
	 * Unassigned crew points left; each added point moves one from here into a row.
	 */
	public int freeCrew;
	/**
	 * Current slider x; it moves left until it equals sliderTargetX, the centred x, after which
	 * sliderFillWidth grows.
	 */
	public int sliderX;
	public int sliderTargetX;
	public int sliderFillWidth;
	public int helpPage;
	/**
	 * Bit set of owned item types, read from and written back to param 5 of the active piece.
	 */
	public int ownedFlags;
	/**
	 * Values typed on screen 9, one byte per key; being an int, it keeps only the last four.
	 */
	public int enteredCode;
	/**
	 * Cursor shared by every list screen, with a range set by the screen: 0-4 on the main menu,
	 * 0-2 for slots and crew, 0-3 for tokens, 0 to itemCount-1 in the shop. Screen 6 reads the
	 * slot index screen 5 left here.
	 */
	public int selectedIndex;
	/**
	 * 0 or 1, the chosen option of whichever yes/no overlay is open; toggled with xor.
	 */
	public int selectedOption;
	/**
	 * Top offset of the panel, nonzero only on screen 4, where it equals the header sprite height.
	 */
	public int panelTop;
	/**
	 * Bit i is set when save slot i holds a game.
	 */
	public int filledSlotMask;
	/**
	 * Number of itemTable rows offered; removals and bought or hidden rows lower it.
	 */
	public int itemCount;
	
	// scrolling dialog
	public int scrollStart;
	/**
	 * scrollStart, declared above, is the credits dialog's current y; it falls each tick until it
	 * passes this value, the negated dialog height.
	 */
	public int scrollEnd;
	public int scrollStep;
	
	/**
	 * Player names read from the three slots; entries for empty slots stay null.
	 */
	public String[] slotNames = new String[3];
	/**
	 * Shared string scratch; drawCurrency leaves its result here even when it has no label to set.
	 */
	public String textBuffer;
	
	/**
	 * When set, confirming a filled slot asks to delete it instead of loading it, and the slot
	 * icon rather than the row is highlighted.
	 */
	public boolean deleteMode;
	/**
	 * Set by showItem when the level is outside the selected item's limit; confirm then opens the
	 * info overlay instead of buying.
	 */
	public boolean rejectedPurchase;
	/**
	 * Set by key 2048 on screen 9; while set, keys feed enteredCode and don't fall through to the
	 * help navigation.
	 */
	public boolean codeEntryActive;
	/**
	 * Set on a key press; the next key release quits the game.
	 */
	public boolean exitRequested;
	
	/**
	 * 0 idle, 1 when screen 3 opens or a key leaves it early, 2 after onTick's one-tick step that
	 * disables the screen 3 label; screen 3 only advances on its own in phase 2.
	 */
	public int transitionPhase = 0;
	
	/**
	 * Starts on id 20, which no screen-specific branch handles, with no soft keys, until
	 * enterScreen shows a real screen.
	 */
	public MainMenuScreen(Board gameState, Host screenManager) {
		super(screenManager, 0);
		
		this.screenManager = screenManager;
		this.gameState = gameState;
		// Keeps the host's own settings object, so edits on the options screen change it directly.
		this.settings = this.screenManager.settings;
		
		currentScreen = 20;
		data = 1000;
		
		// reset the soft keys
		this.screenManager.setSoftKeys(-1, -1);
	}
	
	public final void onCreate() throws IOException {
		super.onCreate();
	}
	
	/**
	 * Resets the host display and the board flags before the base class disposes the children.
	 */
	public final void dispose() throws IOException {
		screenManager.resetDisplay();
		gameState.clearFlags();
		
		// relayout all children
		super.dispose();
	}
	
	// loads resources step by step, returns the progress in percent
	public final int loadNext(int step) throws IOException {
		// Steps run in order from 0: step 2 centres headerSprite, created in step 0, and step 4
		// places footerSprite. Step 4 is the first to report 100, which ends enterScreen's loading
		// loop.
		switch (step) {
		case 0:
			headerSprite = screenManager.createSprite(180, 3, -1, -1, -1, -1);
			footerSprite = screenManager.createSprite(180, 4, -1, -1, -1, -1);
			return 20;
		
		case 1:
			arrowLeft = GameCanvas.loadImage(180, 5);
			arrowRight = GameCanvas.loadImage(180, 6);
			iconImage = GameCanvas.loadImage(180, 9);
			return 40;
		
		case 2:
			headerSprite.setPosition(((getInnerWidth() - headerSprite.getWidth()) >> 1), 0);
			itemIcons = screenManager.createSprite(180, 10, -1, -1, 180, 11);
			tierIcons = screenManager.createSprite(180, 12, -1, -1, 180, 13);
			return 50;
		
		case 3:
			textLabel = new ListItem(screenManager, new int[] {0xFF0000, 0, 0, 0, 0, 0, 0});
			textLabel.activate();
			return 80;

		case 4:
			footerSprite.setPosition(0, getHeight() - footerSprite.getHeight());
			enteredCode = 0;
			codeEntryActive = false;
			return 100;
			
		case 5:
			return 100;
		}
		
		return 100;
	}
	
	/**
	 * Replaces the panel with the one for screenId in a fixed order: resize, detach the old panel,
	 * load shared resources, add and place the new panel, activate it, record currentScreen, set
	 * the soft keys, then run that screen's setup, which may read currentScreen and the children's
	 * positions.
	 */
	public final void enterScreen(int screenId) throws IOException {
		// Follows the host's current screen size, which can change between screens.
		if ((getWidth() != screenManager.getWidth()) || (getHeight() != screenManager.screenHeight())) {
			setSize(screenManager.getWidth(), screenManager.screenHeight());
			invalidate();
		}
		
		// The old panel is deactivated and removed before the new one is built, so only one panel
		// is a child at a time.
		if (currentPanel != null) {
			currentPanel.invalidate();
			currentPanel.deactivate();
			this.removeChild(currentPanel);
			currentPanel = null;
		}
		
		// The logo images are held only while on screen 1; its setup below loads them again.
		sliderImage = null;
		barOverlay = null;
		
		// Screens 0 to 2 skip loading; the first screen from 3 on loads every shared resource.
		if (screenId >= 3) {
			if (headerSprite == null) {
				// Empty-body loop: loadNext(0) to loadNext(4) run once each, and the 100 from step
				// 4 stops it.
				for (int i = 0; (loadNext(i) < 100); i++);
			}
		}
		
		// add the panel
		currentPanel = screenManager.createPanel(181, 0 + screenId);
		this.addChild(currentPanel);
		
		// handle spacing for panels
		if (screenId >= 3) {
			// Only the main menu, screen 4, leaves room above the panel for the header sprite.
			if (screenId == 4) {
				panelTop = headerSprite.getHeight();
			} else {
				panelTop = 0;
			}
			
			// Moves the header back to the top row; screen 3 centres it vertically below.
			headerSprite.setPosition(headerSprite.posX, 0);
		}
		
		switch (screenId) {
		case 0:
		case 1:
		case 2:
			currentPanel.setLocation(0, 0);
			currentPanel.setSize(getInnerWidth(), getInnerHeight());
			break;
		
		case 3:
			currentPanel.setLocation(0, 0);
			currentPanel.setSize(getInnerWidth(), getInnerHeight());
			// Centres the header vertically; inner height 200 and header height 60 give y 70.
			headerSprite.setPosition(headerSprite.posX, (getInnerHeight() - headerSprite.getHeight()) >> 1);
			break;
		
		case 6:
			// 10-pixel margins on each side.
			currentPanel.setLocation(10, panelTop);
			currentPanel.setSize(getInnerWidth() - 20, getInnerHeight() - panelTop);
			break;
			
		case 11:
		case 12: {
			// Fixes one sub panel's height at 50 before the shop panel is activated.
			LayoutContainer detailPanel = (LayoutContainer)currentPanel.findById(-1399239866);
			detailPanel.setSize(0, 50);
			
			currentPanel.setLocation(1, panelTop);
			// One-pixel side margins and one extra pixel of height.
			currentPanel.setSize((getInnerWidth() - 2), ((getInnerHeight() - panelTop) + 1));
			break;
		}

		case 18:
			currentPanel.setLocation(0, panelTop);
			currentPanel.setSize(getInnerWidth(), getInnerHeight() - panelTop);
			break;
			
		default:
			currentPanel.setLocation(10, panelTop);
			currentPanel.setSize(getInnerWidth() - 20, getInnerHeight() - panelTop);
			break;
		}
		
		currentPanel.activate();
		// contentRect starts as the panel bounds; screens 5, 15, 16 and 17 narrow it below.
		contentRect.copyFrom(currentPanel.bounds);
		
		// Set before the per-screen setup because the shop setup and showItem branch on
		// currentScreen.
		currentScreen = screenId;
		
		// Screens 0 to 3 pass -1 for both soft keys, as the constructor does; the others get fixed
		// label pairs.
		switch (screenId) {
		case 0:
		case 1:
		case 2:
		case 3:
			screenManager.setSoftKeys(-1, -1);
			break;
			
		case 4:
			screenManager.setSoftKeys(147, 148);
			break;
			
		case 8:
			screenManager.setSoftKeys(179, 146);
			break;
			
		case 9:
		case 10:
		case 14:
			screenManager.setSoftKeys(-1, 146);
			break;
			
		case 18:
			screenManager.setSoftKeys(147, -1);
			break;
			
		default:
			screenManager.setSoftKeys(147, 146);
			break;
		}
		
		// handle any special initialization
		switch (screenId) {
		case 0:
			screenManager.stopSound();
			break;

		case 1:
			// The slider starts at the right edge and slides to the centred target; the bar stays
			// empty until it arrives, and animTime -1 lets the first tick start the clock.
			animTime = -1;
			sliderImage = GameCanvas.loadImage(180, 1);
			barOverlay = GameCanvas.loadImage(180, 2);
			sliderX = getWidth();
			sliderTargetX = (getWidth() - sliderImage.getWidth()) >> 1;
			sliderFillWidth = 0;
			break;
			
		case 2:
			// Screen 2 builds a new board and reloads the settings before the title screen.
			gameState = screenManager.createBoard();
			screenManager.loadSettings();
			break;
			
		case 3: {
			// Phase 1 makes the next tick disable this label before the timed advance can happen.
			transitionPhase = 1;
			
			ListItem label = (ListItem)currentPanel.findById(410066494);
			label.setLabelIndex(165, true);
			break;
		}
		
		case 4:
			selectedIndex = 0;
			selectedOption = 0;
			// selectEntry sets selectedIndex again and computes the highlight box over the five
			// entries.
			selectEntry(selectedIndex, 5);
			
			// Sound is on only when settings.sound is 1.
			screenManager.setSound(settings.sound == 1);
			
			startMusic();
			break;
		
		case 5: {
			ListItem titleLabel = (ListItem)currentPanel.findById(351066823);
			int labelY = titleLabel.getY();
			
			// area covering the save slots and their icons
			contentRect.set((getWidth() - 152) >> 1, labelY,
						   134 + iconImage.getWidth() + 2, 111);
						   
			// The width just set is the 130-pixel row, the 4-pixel gap, the icon and 2 pixels for
			// its border, from the same x paintSlotScreen uses. The mask is then rebuilt from
			// scratch: slots 0 and 2 filled give 5.
			filledSlotMask = 0;
			
			for (int i = 0; i < 3; i++) {
				if (gameState.slotExists(i)) {
					gameState.loadSlot(i, true);
					
					// Takes a copy of the name as loaded for this slot before the next iteration
					// loads another.
					slotNames[i] = new String(gameState.playerName);
					filledSlotMask |= (1 << i);
				}
			}
			
			deleteMode = false;
			selectedIndex = 0;
			break;
		}
			
		case 6:
			// Clears the name each time screen 6 opens.
			nameField = (TextInput)currentPanel.findById(-2146921549);
			nameField.setText("");
			break;
			
		case 8: {
			selectedIndex = 0;
			selectedOption = 0;
			
			ListItem soundLabel = (ListItem)currentPanel.findById(1469927595);
			// Text ids 140 and 141 cover sound 0 and 1; 142 to 144 the three difficulties.
			soundLabel.setLabel(GameCanvas.getText(140 + settings.sound), true);
			
			ListItem difficultyLabel = (ListItem)currentPanel.findById(-829161199);
			difficultyLabel.setLabel(GameCanvas.getText(142 + settings.difficulty), true);
			
			selectEntry(selectedIndex, 2);
			break;
		}
			
		case 9:
		case 10: {
			helpPage = 0;
			
			ListItem titleLabel = (ListItem)currentPanel.findById(351066823);
			int labelY = titleLabel.getY();
			
			Dialog dialog = (Dialog)currentPanel.findById(-1569513538);
			// The dialog is deactivated while its inner height changes and activated again after;
			// the height is the space below the title minus 10 pixels. showHelpPage repeats this.
			dialog.deactivate();
			dialog.setInnerSize(0, getHeight() - (labelY + titleLabel.getHeight()) - 10);
			dialog.activate();
			break;
		}
			
		case 11:
		case 12: {
			ownedFlags = gameState.activePiece.getParam(5);
			
			// Shown as "(n)": label 31 at 12 and label 32 at 4 give "(8)".
			int level = gameState.getLabelIndex(31) - gameState.getLabelIndex(32);
			
			ListItem label = (ListItem)currentPanel.findById(-1719713796);
			
			textBuffer = "("+level+")";
			label.setLabel(textBuffer, true);
			
			LayoutContainer panel = (LayoutContainer)currentPanel.findById(120710066);
			panel.pack();
			
			// Rows 0 and 1 are shared by both shops and rows 2 to 6 differ; on screen 12 the
			// limits in column 1 are negative and act as upper bounds.
			itemTable[0][0] = 7;
			itemTable[0][1] = 0;
			itemTable[0][2] = 250;
			itemTable[0][3] = 0;
			
			itemTable[1][0] = 1;
			itemTable[1][1] = 0;
			itemTable[1][2] = 500;
			itemTable[1][3] = 50;
			
			if (currentScreen == 11) {
				itemTable[2][0] = 2;
				itemTable[2][1] = 10;
				itemTable[2][2] = 1000;
				itemTable[2][3] = 100;
				
				itemTable[3][0] = 4;
				itemTable[3][1] = 50;
				itemTable[3][2] = 2500;
				itemTable[3][3] = 200;
				
				itemTable[4][0] = 8;
				itemTable[4][1] = 100;
				itemTable[4][2] = 250;
				itemTable[4][3] = 250;
				
				itemTable[5][0] = 10;
				itemTable[5][1] = 250;
				itemTable[5][2] = 10000;
				itemTable[5][3] = 200;
				
				itemTable[6][0] = 13;
				itemTable[6][1] = 50;
				itemTable[6][2] = 500;
				itemTable[6][3] = 500;
				
				itemCount = 7;
				
			} else {
				itemTable[2][0] = 6;
				itemTable[2][1] = -50;
				itemTable[2][2] = 250;
				itemTable[2][3] = 0;
				
				itemTable[3][0] = 3;
				itemTable[3][1] = -100;
				itemTable[3][2] = 5000;
				itemTable[3][3] = 250;
				
				itemTable[4][0] = 9;
				itemTable[4][1] = -250;
				itemTable[4][2] = 500;
				itemTable[4][3] = 500;
				
				itemTable[5][0] = 5;
				itemTable[5][1] = -500;
				itemTable[5][2] = 15000;
				itemTable[5][3] = 2500;
				
				itemTable[6][0] = 13;
				itemTable[6][1] = -100;
				itemTable[6][2] = 1000;
				itemTable[6][3] = 1000;
				
				itemCount = 7;
				
				// item 6 is already owned, so it is not offered
				if ((ownedFlags & 0x40) != 0) {
					// Row 2 holds type 6 on this screen, so removing it moves rows 3 to 6 up by
					// one.
					removeItem(2);
				}
			}
			
			// item 7 is not offered on screen 12 or when already owned
			if (currentScreen == 12 || (ownedFlags & 0x80) != 0) {
				// Row 0 holds type 7; removeItem moves the others up.
				removeItem(0);
			}
			
			// the bonus multiplier can only be bought once
			if (gameState.activePiece.getParam(63) == 500) {
				// Type 13 stays in the last offered row through the removals above, so shrinking
				// itemCount hides it.
				itemCount--;
			}
			
			selectedIndex = 0;
			// Fills the detail labels and soft keys for the first offered row.
			showItem(selectedIndex);
			break;
		}
			
		case 13:
			// Label 30 at 7 gives a pending bonus of 350.
			pendingBonus = gameState.getLabelIndex(30) * 50;
			break;
			
		case 14: {
			ListItem label = (ListItem)currentPanel.findById(-989894026);
			textBuffer = Integer.toString(gameState.getLabelIndex(29));
			label.setLabel(textBuffer, true);
			
			label = (ListItem)currentPanel.findById(-1083584727);
			textBuffer = Integer.toString(gameState.getLabelIndex(31));
			label.setLabel(textBuffer, true);
			
			label = (ListItem)currentPanel.findById(-1876010440);
			textBuffer = Integer.toString(gameState.getLabelIndex(32));
			label.setLabel(textBuffer, true);
			
			label = (ListItem)currentPanel.findById(507001047);
			// The fourth figure is label 31 minus label 32, the same level value the shop shows.
			textBuffer = Integer.toString(gameState.getLabelIndex(31)-gameState.getLabelIndex(32));
			label.setLabel(textBuffer, true);
			
			// Label 2 shown as money.
			drawCurrency((ListItem)currentPanel.findById(1285410121), gameState.getLabelIndex(2));
			break;
		}
			
		case 15: {
			ListItem titleLabel = (ListItem)currentPanel.findById(351066823);
			int labelY = titleLabel.getY();
			
			// The content area begins 4 pixels below the title.
			labelY += titleLabel.getHeight() + 5 - 1;
			contentRect.set(0, labelY, getWidth(), getHeight() - labelY);
			
			// Free points come from the board; column 0 takes the current levels from labels 4 to
			// 6.
			freeCrew = gameState.countFreeCrewPoints();
			
			crewTable[0][0] = gameState.getLabelIndex(4);
			crewTable[1][0] = gameState.getLabelIndex(5);
			crewTable[2][0] = gameState.getLabelIndex(6);
			selectedIndex = 0;
			break;
		}
			
		case 16:
		case 17: {
			ListItem titleLabel = (ListItem)currentPanel.findById(351066823);
			int labelY = titleLabel.getY();
			
			// shift it down a bit and set the position of selection area
			labelY += 24;
			contentRect.set(0, labelY, getWidth(), getHeight() - labelY);
			
			selectedIndex = 0;
			// Every token starts on the spent side; the kept side starts at zero.
			spentTokens[0] = gameState.getLabelIndex(25);
			spentTokens[1] = gameState.getLabelIndex(26);
			spentTokens[2] = gameState.getLabelIndex(27);
			spentTokens[3] = gameState.getLabelIndex(28);
			
			keptTokens[0] = 0;
			keptTokens[1] = 0;
			keptTokens[2] = 0;
			keptTokens[3] = 0;
			break;
		}
			
		case 18: {
			startMusic();
			
			Dialog dialog = (Dialog)currentPanel.findById(-1838041901);
			
			// The dialog gets a tall box, is activated, then placed just below the visible panel
			// so it scrolls in from the bottom.
			dialog.setSize(getWidth(), 1000);
			dialog.activate();
			dialog.setLocation(dialog.getX(), currentPanel.getHeight());
			
			animTime = -1;
			// Scrolling runs from the panel height down to minus the dialog height, where the
			// dialog has fully left the top.
			scrollStart = currentPanel.getHeight();
			scrollEnd = 0 - dialog.getHeight();
			scrollStep = (scrollStart - scrollEnd) / 20;
			scrollStep *= 1000;
			break;
		}
		}
		
		// The screen clock starts after the flush, once setup is done.
		screenManager.flushScreen();
		screenStartTime = GameCanvas.currentTime();
		
		invalidate();
	}
	
	/**
	 * Called each frame: restarts the music when needed, follows size changes, then advances the
	 * current screen's timer or animation. Several branches return early after a repaint request
	 * or a screen change.
	 */
	public final void onTick(int currentTime) throws IOException {
		// restart the music if it has to be started again
		if ((currentScreen >= 3) && (settings.sound != 0)) {
			if (screenManager.midiState == 100) {
				startMusic();
			}
		}
		
		// Follows host size changes while a screen is showing, as enterScreen does.
		if ((getWidth() != screenManager.getWidth()) || (getHeight() != screenManager.screenHeight())) {
			setSize(screenManager.getWidth(), screenManager.screenHeight());
			invalidate();
		}
		
		// The tick after phase 1 only moves to phase 2 and disables the screen 3 label; nothing
		// else runs on that tick.
		if (transitionPhase == 1) {
			transitionPhase = 2;
			
			switch (currentScreen) {
			case 3:
				ListItem label = (ListItem)currentPanel.findById(410066494);
				label.enabled = false;
				break;
			}
			
			return;
		}
		
		switch (currentScreen) {
		case 0:
			// Screen 0 quits the game 2000 ms after it appeared.
			if ((currentTime - screenStartTime) > 2000) {
				screenManager.quitGame();
				return;
			}
			
			break;
			
		case 1: {
			// The animation uses GameCanvas time, not the currentTime argument.
			int now = GameCanvas.currentTime();
			
			if (animTime == -1) {
				animTime = now;
			}
			
			int deltaTime = now - animTime;
			
			// once the slide has finished, go to the next screen
			if ((now - screenStartTime) > 3000) {
				// Leaves only after 3000 ms and once both the slide and the fill are complete; a
				// missing overlay counts as filled.
				if ((sliderX == sliderTargetX) && ((barOverlay == null) || (sliderFillWidth == barOverlay.getWidth()))) {
					screenManager.changeScreen(2, true, 2);
					return;
				}
			}
			
			int oldSliderX = sliderX;
			int oldSliderFill = sliderFillWidth;
			
			// slider moves 160 pixels in 1000 ms
			int pixels = (deltaTime * 160) / 1000;
			
			// Advances the clock only by the time the whole pixels used, so the rest carries over:
			// 33 ms gives 5 pixels and 31 ms used, leaving 2 ms for the next tick.
			animTime += (pixels * 1000) / 160;
			
			// The slider moves first; the bar fills only once the slider sits at its target.
			if (sliderX > sliderTargetX) {
				sliderX -= pixels;
				
				if (sliderX < sliderTargetX) {
					sliderX = sliderTargetX;
				}
				
			} else if (barOverlay != null) {
				if (sliderFillWidth < barOverlay.getWidth()) {
					sliderFillWidth += pixels;
					
					if (sliderFillWidth > barOverlay.getWidth()) {
						sliderFillWidth = barOverlay.getWidth();
					}
				}
			}
			
			int sliderY = (getHeight() - sliderImage.getHeight()) >> 1;
			
			// if x offset of slider changed repaint it
			if (oldSliderX != sliderX) {
				// Repaints the 24-pixel knob at its new x and then the body to its right.
				tempRect.set(sliderX, sliderY, 24, sliderImage.getHeight());
				propagateBounds(tempRect);
				
				// Body width from the knob to the target's right edge: image 100, target 70,
				// slider at 100 give 170 - 100 - 24 = 46.
				int width = (sliderTargetX + sliderImage.getWidth()) - sliderX - 24;
				
				if (width > 0) {
					tempRect.x = (sliderX + 24);
					tempRect.y = (sliderY);
					tempRect.width = width;
					tempRect.height = (sliderImage.getHeight());
					propagateBounds(tempRect);
				}
			}

			// if the fill of the bar changed repaint it
			if ((oldSliderFill != sliderFillWidth) && (barOverlay != null)) {
				// The bar sits directly below the slider image.
				sliderY += sliderImage.getHeight();
				
				if (sliderFillWidth > 0) {
					// The repainted part is centred, so the fill grows from the middle outward.
					tempRect.x = ((getWidth() - sliderFillWidth) >> 1);
					tempRect.y = sliderY;
					tempRect.width = sliderFillWidth;
					tempRect.height = barOverlay.getHeight();
					propagateBounds(tempRect);
					return;
				}
			}
			
			break;
		}
			
		case 2:
			// Screen 2 moves on to screen 3 after 2000 ms.
			if ((currentTime - screenStartTime) > 2000) {
				screenManager.changeScreen(3, true, 2);
				return;
			}
			
			break;
			
		case 3:
			if ((currentTime - screenStartTime) > 2000) {
				// Also needs phase 2, so the screen 3 label has already been disabled.
				if (transitionPhase == 2) {
					screenManager.changeScreen(4, true, 2);
					return;
				}
			}
			
			break;
			
		case 6:
			// Screen 6 only forwards ticks to the name field.
			nameField.onTick(currentTime);
			return;
		
		case 18: {
			int now = GameCanvas.currentTime();
			
			if (animTime == -1) {
				animTime = now;
			}
			
			int timeDiff = now - animTime;
			
			// scroll 20 pixels per second
			int movePixels = (timeDiff * 20) / 1000;
			
			// Same carry-over as the slider: 130 ms gives 2 pixels and 100 ms used, keeping 30 ms.
			animTime += (movePixels * 1000) / 20;
			
			// Each tick moves the dialog up and repaints contentRect; once scrollStart reaches
			// scrollEnd the main menu is shown.
			if (scrollStart > scrollEnd) {
				scrollStart -= movePixels;
				
				LayoutNode node = currentPanel.findById(-1838041901);
				node.setLocation(node.getX(), scrollStart);
				propagateBounds(contentRect);
				return;
			}
			
			screenManager.changeScreen(4, true, 2);
			break;
		}
		}
	}
	
	/**
	 * Quits on the release that follows a press that set exitRequested; the key is always
	 * consumed.
	 */
	public final boolean onKeyUp(int keyCode, int gameAction) throws IOException {
		if (exitRequested) {
			screenManager.quitGame();
		}
		
		return true;
	}
	
	/**
	 * Handles a key press for currentScreen and always returns true. Within a screen an enabled
	 * overlay takes the key first and blocks the screen's own handling; "break keys" leaves the
	 * whole dispatch at once, skipping the closing lines that follow an inner switch.
	 */
	public final boolean onKeyDown(int keyCode, int gameAction) throws IOException {
		Host host = screenManager;
		
		keys: switch (currentScreen) {
		case 0:
			// Any key on screen 0 makes the next release quit.
			exitRequested = true;
			break;
			
		case 1:
		case 2:
		case 3:
			// While phase 1 waits for its tick, keys on screens 1 to 3 are ignored.
			if (transitionPhase == 1) {
				return true;
			}
			
			switch (gameAction) {
			// 268435456 asks to quit on release; any other action jumps to the next screen.
			case 268435456:
				exitRequested = true;
				break;
				
			default:
				// Only phase 0 can reach this, since phase 1 returned above.
				if ((currentScreen == 3) && (transitionPhase < 2)) {
					transitionPhase = 1;
				}
				
				host.changeScreen(currentScreen+1, true, 2);
				break;
			}
			break;
			
		case 4: {
			LayoutContainer resumeDialog = (LayoutContainer)currentPanel.findById(-201790059);
			LayoutContainer quitDialog = (LayoutContainer)currentPanel.findById(-604382074);
			
			// check for overlay selection first
			if (resumeDialog.enabled) {
				// Resume overlay: 131072 and 262144 swap its two options; on confirm, option 0
				// resumes and option 1 deletes slot -1 and opens the slot screen.
				switch (gameAction) {
				case 131072:
				case 262144:
					selectedOption ^= 1;
					selectOption(resumeDialog, selectedOption);
					break;
					
				case 524288:
				case 134217728:
					if (selectedOption == 0) {
						// The host gets index -1 and no name, the same -1 slot tested before this
						// overlay opened.
						host.pushScreen(1001, true, 1);
						
						host.resultIndex = -1;
						host.resultData = null;
						break;
					}
					
					gameState.deleteSlot(-1);
					host.changeScreen(5, true, 1);
					break;
				
				// Closes the overlay and restores the main menu's soft keys.
				case 268435456:
					screenManager.setSoftKeys(147, 148);
					resumeDialog.enabled = false;
					invalidate();
					break;
				}
				
				break;
				
			// next check for the quit overlay
			} else if (quitDialog.enabled) {
				// Quit overlay: option 0 goes to screen 0, which quits; option 1 and 268435456
				// close it through the lines below; other actions leave it open.
				switch (gameAction) {
				case 131072:
				case 262144:
					selectedOption ^= 1;
					selectOption(quitDialog, selectedOption);
					break keys;
					
				case 524288:
				case 134217728:
					if (selectedOption == 0) {
						host.changeScreen(0, true, 2);
						return true;
					}
					break;
					
				case 268435456:
					break;
					
				default:
					break keys;
				}
				
				screenManager.setSoftKeys(147, 148);
				quitDialog.enabled = false;
				invalidate();
				break;
			}
			
			// Five entries with wrap-around: stepping back from 0 gives 4.
			switch (gameAction) {
			case 131072:
				selectedIndex--;
				
				if (selectedIndex < 0) {
					selectedIndex = 4;
				}
				
				selectEntry(selectedIndex, 5);
				break;
				
			case 262144:
				selectedIndex++;
				
				if (selectedIndex >= 5) {
					selectedIndex = 0;
				}
				
				selectEntry(selectedIndex, 5);
				break;
				
			case 524288:
			case 134217728:
				switch (selectedIndex) {
				case 0:
					// Entry 0 offers to resume when slot -1 exists, with option 0 preselected;
					// otherwise it goes straight to the slot screen.
					if (gameState.slotExists(-1)) {
						screenManager.setSoftKeys(147, 146);
						resumeDialog.enabled = true;
						selectOption(resumeDialog, 0);
						resumeDialog.invalidate();
						
					} else {
						host.changeScreen(5, true, 1);
					}
					
					break;
					
				case 1:
					host.changeScreen(8, true, 1);
					return true;
					
				case 2:
					host.changeScreen(9, true, 1);
					return true;
					
				case 3:
					host.changeScreen(10, true, 1);
					return true;
					
				// The last entry opens the quit overlay with option 1 preselected, as does
				// 268435456 below.
				case 4:
					screenManager.setSoftKeys(147, 146);
					quitDialog.enabled = true;
					selectOption(quitDialog, 1);
					quitDialog.invalidate();
					
					break;
				}
				
				break;
				
			case 268435456:
				screenManager.setSoftKeys(147, 146);
				quitDialog.enabled = true;
				selectOption(quitDialog, 1);
				quitDialog.invalidate();
				
				break;
			}
			
			break;
		}
			
		case 5: {
			LayoutContainer overwriteDialog = (LayoutContainer)currentPanel.findById(-36056739);
			Board board = gameState;
			
			// did player push yes or no for overwrite box?
			if (overwriteDialog.enabled) {
				switch (gameAction) {
				case 131072:
				case 262144:
					selectedOption ^= 1;
					selectOption(overwriteDialog, selectedOption);
					break keys;
					
				case 524288:
				case 134217728:
					// Option 0 deletes the highlighted slot and clears its bit; option 1 and
					// 268435456 close the overlay through the lines below.
					if (selectedOption == 0) {
						if ((filledSlotMask & (1 << selectedIndex)) != 0) {
							// disable the dialog and update the mask
							overwriteDialog.enabled = false;
							filledSlotMask ^= (1 << selectedIndex);
							
							// delete the slot
							board.deleteSlot(selectedIndex);
						}
						
						invalidate();
						break keys;
					}
					break;
					
				case 268435456:
					break;
					
				default:
					break keys;
				}
				
				overwriteDialog.enabled = false;
				invalidate();
				break;
			}
			
			switch (gameAction) {
			// 32768 and 65536 both toggle delete mode and repaint the slot area.
			case 32768:
			case 65536:
				deleteMode = !deleteMode;
				propagateBounds(contentRect);
				break;
				
			case 131072:
				selectedIndex--;
				
				if (selectedIndex < 0) {
					selectedIndex = 2;
				}
				
				propagateBounds(contentRect);
				break;
				
			case 262144:
				selectedIndex++;
				
				if (selectedIndex >= 3) {
					selectedIndex = 0;
				}
				
				propagateBounds(contentRect);
				break;
				
			case 524288:
			case 134217728:
				int slot = selectedIndex;
				
				// In delete mode a filled slot opens the delete overlay with option 1 preselected;
				// an empty slot does nothing.
				if (deleteMode) {
					if ((filledSlotMask & (1 << selectedIndex)) != 0) {
						// make the player confirm deleting the slot
						overwriteDialog.enabled = true;
						selectOption(overwriteDialog, 1);
						overwriteDialog.invalidate();
					}
					
					break;
				}
				
				// continue saved game if available
				if ((filledSlotMask & (1 << slot)) != 0) {
					board.loadSlot(slot, true);
					
					// Both branches unpause and push the game screen; a fresh board also passes
					// the player name, any other only the slot index.
					if (board.fresh) {
						board.setPaused(false);
						
						host.pushScreen(1001, true, 1);
						
						host.resultIndex = selectedIndex;
						host.resultData = board.playerName;
						
					} else {
						board.setPaused(false);
						
						host.pushScreen(1001, true, 1);
						
						host.resultIndex = slot;
						host.resultData = null;
					}
					
					break;
				}
				
				// empty slot so prompt player to enter their name
				host.changeScreen(6, true, 1);
				return true;
				
			case 268435456:
				host.popScreen();
				return true;
			}
			
			break;
		}
			
		case 6:
			switch (gameAction) {
			// 134217728 starts a game in the slot chosen on screen 5, but only once a name has
			// been typed.
			case 134217728:
				if (nameField.textLength > 0) {
					gameState.setPaused(false);
					
					host.pushScreen(1001, true, 1);
					
					host.resultIndex = selectedIndex;
					host.resultData = nameField.text;
				}
				
				break keys;
				
			case 268435456:
				// 268435456 leaves only while the field is empty; otherwise it goes to the field
				// like any other key.
				if (nameField.textLength == 0) {
					host.popScreen();
					return true;
				}
				break;
			}
			
			nameField.handleKey(keyCode, gameAction);
			break;
			
		case 8: {
			ListItem optionLabel;
			
			// The label for the current row is fetched before the key can move the selection; only
			// the confirm actions use it.
			if (selectedIndex == 0) {
				optionLabel = (ListItem)currentPanel.findById(1469927595);
			} else {
				optionLabel = (ListItem)currentPanel.findById(-829161199);
			}
			
			switch (gameAction) {
			case 131072:
				if (selectedIndex > 0) {
					selectedIndex--;
				} else {
					selectedIndex = 1;
				}
				
				selectEntry(selectedIndex, 2);
				break;
				
			case 262144:
				if (selectedIndex < 1) {
					selectedIndex++;
				} else {
					selectedIndex = 0;
				}
				
				selectEntry(selectedIndex, 2);
				break;
				
			case 524288:
			case 134217728:
				switch (selectedIndex) {
				case 0:
					// xor flips sound between 0 and 1 and applies it to the host at once.
					settings.sound ^= 1;
					optionLabel.setLabel(GameCanvas.getText(140 + settings.sound), true);
					host.setSound(settings.sound == 1);
					selectEntry(selectedIndex, 2);
					break;
					
				case 1:
					// Difficulty cycles 0, 1, 2, 0.
					settings.difficulty++;
					
					if (settings.difficulty >= 3) {
						settings.difficulty = 0;
					}
					
					optionLabel.setLabel(GameCanvas.getText(142 + settings.difficulty), true);
					selectEntry(selectedIndex, 2);
					break;
				}
				
				break;
				
			case 268435456:
				// Settings are saved only on leaving with 268435456.
				host.saveSettings();
				host.popScreen();
				break;
			}
			
			break;
		}
			
		case 9:
			if (gameAction == 268435456) {
				codeEntryActive = false;
				enteredCode = 0;
				
			} else {
				// each key adds one byte to the entered code
				switch (keyCode) {
				// Key codes 1 to 512, one bit each, add values 0 to 9: after 2048 starts entry,
				// keys 2 then 4 give 1, then (1 << 8) + 2 = 258. Values shift in even while entry
				// is off, and 2048 clears them.
				case 1:
					enteredCode = (enteredCode << 8) + 0;
					break;
				case 2:
					enteredCode = (enteredCode << 8) + 1;
					break;
				case 4:
					enteredCode = (enteredCode << 8) + 2;
					break;
				case 8:
					enteredCode = (enteredCode << 8) + 3;
					break;
				case 16:
					enteredCode = (enteredCode << 8) + 4;
					break;
				case 32:
					enteredCode = (enteredCode << 8) + 5;
					break;
				case 64:
					enteredCode = (enteredCode << 8) + 6;
					break;
				case 128:
					enteredCode = (enteredCode << 8) + 7;
					break;
				case 256:
					enteredCode = (enteredCode << 8) + 8;
					break;
				case 512:
					enteredCode = (enteredCode << 8) + 9;
					break;
				case 1024:
					// 1024 hands the code to the board only if entry was started, and ends entry
					// first.
					if (codeEntryActive) {
						codeEntryActive = false;
						gameState.applyCheatCode(enteredCode);
					}
					break;
				case 2048:
					codeEntryActive = true;
					enteredCode = 0;
					break;
				}
			}
			
			// Falls through to the screen 10 handling unless entry is active, so paging, scrolling
			// and 268435456 still work on screen 9.
			if (codeEntryActive) {
				break;
			}
			
		case 10:
			switch (gameAction) {
			// Pages change only on screen 9, ten pages wrapping between 0 and 9.
			case 32768:
				if (currentScreen == 9) {
					helpPage--;
					
					if (helpPage < 0) {
						helpPage = 9;
					}
					
					showHelpPage();
				}
				break;
				
			case 65536:
				if (currentScreen == 9) {
					helpPage++;
					
					if (helpPage == 10) {
						helpPage = 0;
					}
					
					showHelpPage();
				}
				break;
				
			case 131072: {
				// Both help screens scroll the same text dialog.
				Dialog dialog = (Dialog)currentPanel.findById(-1569513538);
				dialog.moveUp();
				break;
			}
				
			case 262144: {
				Dialog dialog = (Dialog)currentPanel.findById(-1569513538);
				dialog.moveDown();
				break;
			}
				
			case 268435456:
				host.popScreen();
				return true;
			}
			break;

		case 11:
		case 12: {
			// Three overlays checked in order: info, not enough money, then purchase confirmation.
			LayoutContainer confirmDialog = (LayoutContainer)currentPanel.findById(894166935);
			LayoutContainer itemDialog = (LayoutContainer)currentPanel.findById(120710066);
			LayoutContainer poorDialog = (LayoutContainer)currentPanel.findById(-1157810077);
			boolean confirmed = false;
			
			// The info and money overlays close on 524288, 134217728 or 268435456 and swallow
			// every key while open.
			if (itemDialog.enabled) {
				switch (gameAction) {
				case 524288:
				case 134217728:
				case 268435456:
					itemDialog.enabled = false;
					invalidate();
					break;
				}
				
				return true;
			}
			
			if (poorDialog.enabled) {
				switch (gameAction) {
				case 524288:
				case 134217728:
				case 268435456:
					poorDialog.enabled = false;
					invalidate();
					break;
				}
				
				return true;
			}
			
			if (confirmDialog.enabled) {
				switch (gameAction) {
				case 131072:
				case 262144:
					selectedOption ^= 1;
					selectOption(confirmDialog, selectedOption);
					return true;
				
				case 524288:
				case 134217728:
					// Option 0 closes the confirmation and sets confirmed, then the same call
					// falls into the handling below with a confirm action, which makes the
					// purchase.
					if (selectedOption == 0) {
						confirmDialog.enabled = false;
						confirmed = true;
						break;
					}
					
					confirmDialog.enabled = false;
					invalidate();
					return true;
				
				case 268435456:
					confirmDialog.enabled = false;
					invalidate();
					return true;
					
				default:
					return true;
				}
			}
			
			switch (gameAction) {
			// Items wrap: from row 0, 32768 goes to row itemCount - 1.
			case 32768:
				selectedIndex--;
				
				if (selectedIndex < 0) {
					selectedIndex = itemCount - 1;
				}
				
				showItem(selectedIndex);
				break;
				
			case 65536:
				selectedIndex++;
				
				if (selectedIndex >= itemCount) {
					selectedIndex = 0;
				}
				
				showItem(selectedIndex);
				break;
				
			case 524288:
			case 134217728:
				// Level outside the limit: the info overlay opens instead of a purchase.
				if (rejectedPurchase) {
					itemDialog.enabled = true;
					itemDialog.invalidate();
					return true;
				}
				
				int money = gameState.getLabelIndex(2);
				
				// Type 13 is bought once at the column 2 price and writes params 63 to 65 instead
				// of an owned bit; its row is then hidden by shrinking itemCount.
				if (itemTable[selectedIndex][0] == 13) {
					if (money >= itemTable[selectedIndex][2]) {
						// The first confirm opens the confirmation with option 0 preselected;
						// choosing option 0 there comes back here with confirmed true.
						if (confirmed) {
							money = money - itemTable[selectedIndex][2];
							
							gameState.setLabel(2, money);
							gameState.activePiece.setParam(63, 500);
							gameState.activePiece.setParam(64, 500);
							gameState.activePiece.setParam(65, 0);
							
							itemCount--;
							
							selectedIndex = 0;
							showItem(selectedIndex);
							break;
						}
						
						confirmDialog.enabled = true;
						selectOption(confirmDialog, 0);
						break;
					}
					
					poorDialog.enabled = true;
					poorDialog.invalidate();
					break;
				}
				
				// An unowned type is bought at the column 2 price.
				if ((ownedFlags & (1 << itemTable[selectedIndex][0])) == 0) {
					if (money >= itemTable[selectedIndex][2]) {
						if (confirmed) {
							// buy the item
							money = money - itemTable[selectedIndex][2];
							gameState.setLabel(2, money);
							
							// reflect in owned flags
							ownedFlags |= (1 << itemTable[selectedIndex][0]);
							gameState.activePiece.setParam(5, ownedFlags);
							
							// Types 8 and 9 start with 0 in param 26+type and 1 in param 38+type;
							// other types start full, getMaxRounds in param 26+type and 0 in param
							// 38+type.
							if ((itemTable[selectedIndex][0] != 8) && (itemTable[selectedIndex][0] != 9)) {
								int maxRange = gameState.getMaxRounds(itemTable[selectedIndex][0]);
								gameState.activePiece.setParam(26+itemTable[selectedIndex][0], maxRange);
								gameState.activePiece.setParam(38+itemTable[selectedIndex][0], 0);
							} else {
								gameState.activePiece.setParam(26+itemTable[selectedIndex][0], 0);
								gameState.activePiece.setParam(38+itemTable[selectedIndex][0], 1);
							}
							
							// these items are removed from the table once bought
							if ((itemTable[selectedIndex][0] == 6) || (itemTable[selectedIndex][0] == 7)) {
								// After removal selectedIndex points at the next row, which
								// showItem then shows.
								removeItem(selectedIndex);
							}
							
							// redraw the modified item description
							showItem(selectedIndex);
							break;
						}
						
						confirmDialog.enabled = true;
						selectOption(confirmDialog, 0);
						break;
					}
					
					poorDialog.enabled = true;
					poorDialog.invalidate();
					break;
				}
				
				// An owned type is refilled at the column 3 price, only while the two counts
				// together are below the maximum; when full the key does nothing.
				if (money >= itemTable[selectedIndex][3]) {
					// check maximum is not reached before allowing purchase
					int range = gameState.activePiece.getParam(26+itemTable[selectedIndex][0]);
					int otherRange = gameState.activePiece.getParam(38+itemTable[selectedIndex][0]);
					int maxRange = gameState.getMaxRounds(itemTable[selectedIndex][0]);
					
					if ((range+otherRange) < (maxRange)) {
						if (confirmed) {
							money = money - itemTable[selectedIndex][3];
							// Adds one clip but keeps the total at or under the maximum: range 3,
							// other 1, max 10, clip 8 give min(11, 9) = 9.
							range = Math.min(range + gameState.getClipSize(itemTable[selectedIndex][0]), maxRange - otherRange);
							
							gameState.setLabel(2, money);
							gameState.activePiece.setParam(26+itemTable[selectedIndex][0], range);
							
							// redraw the modified item description
							showItem(selectedIndex);
							
						} else {
							confirmDialog.enabled = true;
							selectOption(confirmDialog, 0);
						}
					}
					
					break;
				}
				
				poorDialog.enabled = true;
				poorDialog.invalidate();
				break;
				
			case 268435456:
				host.popScreen();
				return true;
			}
			
			break;
		}
			
		case 13:
			// 134217728 adds the pending bonus to money and clears label 30; 268435456 leaves
			// without paying; other actions are ignored.
			switch (gameAction) {
			case 134217728: {
				int money = gameState.getLabelIndex(2) + pendingBonus;
				gameState.setLabel(2, money);
				gameState.setLabel(30, 0);
				break;
			}
				
			case 268435456:
				break;
				
			default:
				break keys;
			}
			
			host.popScreen();
			return true;
			
		case 14:
			switch (gameAction) {
			case 268435456:
				host.popScreen();
				return true;
			}
			
			break;
			
		case 15:
			switch (gameAction) {
			case 32768:
				// Only points added during this visit can be taken back.
				if (crewTable[selectedIndex][1] > 0) {
					crewTable[selectedIndex][1]--;
					crewTable[selectedIndex][0]--;
					freeCrew++;
					
					propagateBounds(contentRect);
				}
				
				break keys;
				
			case 65536:
				// A point can be added while free points remain and the level is below 5.
				if ((freeCrew > 0) && (crewTable[selectedIndex][0] < 5)) {
					crewTable[selectedIndex][1]++;
					crewTable[selectedIndex][0]++;
					freeCrew--;
					
					propagateBounds(contentRect);
				}
				
				break keys;
				
			case 131072:
				selectedIndex = (selectedIndex - 1) >= 0 ? (selectedIndex - 1) : 2;
				propagateBounds(contentRect);
				break keys;
				
			case 262144:
				selectedIndex = (selectedIndex + 1) < 3 ? (selectedIndex + 1) : 0;
				propagateBounds(contentRect);
				break keys;
				
			case 134217728:
				// Confirm applies each added point through raiseCrewLevel; 268435456 leaves
				// without touching the board.
				for (int i = 0; i < 3; i++) {
					while (crewTable[i][1] > 0) {
						crewTable[i][1]--;
						gameState.raiseCrewLevel(i);
					}
				}
				
				break;
				
			case 268435456:
				break;
				
			default:
				break keys;
			}
			
			host.popScreen();
			return true;
			
		case 16:
		case 17:
			switch (gameAction) {
			case 32768:
				// 32768 moves one token of the selected row from spent to kept; 65536 moves it
				// back.
				if (spentTokens[selectedIndex] > 0) {
					spentTokens[selectedIndex]--;
					keptTokens[selectedIndex]++;
					propagateBounds(contentRect);
				}
				
				break keys;
			
			case 65536:
				if (keptTokens[selectedIndex] > 0) {
					keptTokens[selectedIndex]--;
					spentTokens[selectedIndex]++;
					propagateBounds(contentRect);
				}
				
				break keys;
			
			case 131072:
				selectedIndex--;
				
				if (selectedIndex < 0) {
					selectedIndex = 3;
				}
				
				propagateBounds(contentRect);
				break keys;
			
			case 262144:
				selectedIndex++;
				
				if (selectedIndex >= 4) {
					selectedIndex = 0;
				}
				
				propagateBounds(contentRect);
				break keys;
				
			case 134217728:
				// Kept tokens go back to labels 25 to 28; the spent ones are converted below.
				gameState.setLabel(25, keptTokens[0]);
				gameState.setLabel(26, keptTokens[1]);
				gameState.setLabel(27, keptTokens[2]);
				gameState.setLabel(28, keptTokens[3]);
				
				if (currentScreen == 16) {
					// Screen 16 adds the spent total to label 31 and three times it to labels 29
					// and 30: spent 2, 1, 0, 0 give 3 levels and 9 points.
					int levels = (spentTokens[0] + spentTokens[1]) + spentTokens[2] + spentTokens[3];
					
					gameState.addToLabel(levels, 31);
					
					int gained = levels * 3;
					
					int points = gameState.getLabelIndex(29);
					int bonusPoints = gameState.getLabelIndex(30);
					
					gameState.setLabel(29, points+gained);
					gameState.setLabel(30, bonusPoints+gained);
					break;
				}
				
				// Screen 17 adds the spent total to label 32 and 500 per token to money: 3 tokens
				// give 1500.
				int levels = spentTokens[0] + spentTokens[1] + spentTokens[2] + spentTokens[3];
				
				gameState.addToLabel(levels, 32);
				
				int earnings = levels * 500;
				int cash = gameState.getLabelIndex(2);
				
				gameState.setLabel(2, earnings + cash);
				break;
				
			case 268435456:
				break;
				
			default:
				break keys;
			}
			
			host.popScreen();
			return true;
			
		case 18:
			switch (gameAction) {
			case 524288:
			case 134217728:
			case 268435456:
				host.changeScreen(4, true, 2);
				break;
			}
			
			break;
			
		// by default consume all keys
		default:
			break;
		}
		
		return true;
	}
	
	/**
	 * Paints in layers: background, sprites, each screen's boxes and custom rows, the panel's
	 * children through super.paint, then the logo slider or at most one open yes/no overlay on
	 * top.
	 */
	public final void paint(Renderer graphics) {
		graphics.fillBox(null, 0);
		
		switch (currentScreen) {
		case 4:
		case 18:
			footerSprite.paint(graphics);
			break;
		}
		
		if ((currentScreen == 4) || (currentScreen == 3)) {
			headerSprite.paint(graphics);
		}
		
		try {
			switch (currentScreen) {
			case 4:
				// draw the bordered selection box
				tempRect.copyFrom(selectionRect);
				// Border, then a fill inset by 2 pixels on each side, the pattern every box here
				// uses.
				graphics.drawBorder(selectionRect, 16736000);
				
				tempRect.set(selectionRect.x+2, selectionRect.y+2, selectionRect.width-4, selectionRect.height-4);
				graphics.fillBox(tempRect, 6815744);
				
				break;

			case 5:
				paintSlotScreen(graphics);
				break;
				
			case 6:
				paintNameBox(graphics);
				break;
				
			case 8:
				paintHeader(graphics);
				
				tempRect.copyFrom(selectionRect);
				graphics.drawBorder(selectionRect, 16736000);
				
				tempRect.set(selectionRect.x+2, selectionRect.y+2, selectionRect.width-4, selectionRect.height-4);
				graphics.fillBox(tempRect, 6815744);
				
				break;
				
			case 9:
				paintArrowPanel(graphics);
				break;
				
			case 10:
			case 14:
				paintHeader(graphics);
				break;
				
			case 11:
			case 12:
				paintItemDetail(graphics);
				break;
				
			case 13:
				paintBonusScreen(graphics);
				break;

			case 15:
				paintCrewScreen(graphics);
				break;
				
			case 16:
			case 17:
				paintTokenScreen(graphics);
				break;
			}
		} catch (IOException ioe) {
			// A failing custom painter is reported and painting continues with the children.
			ioe.printStackTrace();
		}
			
		super.paint(graphics);
		
		LayoutContainer dialog1 = null, dialog2 = null;
		
		switch (currentScreen) {
		case 1:
			paintSlider(graphics);
			break;
			
		case 4:
			dialog1 = (LayoutContainer)currentPanel.findById(-201790059);
			dialog2 = (LayoutContainer)currentPanel.findById(-604382074);
			break;
			
		case 5:
			dialog1 = (LayoutContainer)currentPanel.findById(-36056739);
			break;
			
		case 11:
		case 12:
			dialog1 = (LayoutContainer)currentPanel.findById(894166935);
			break;
		}
		
		// Only one overlay is drawn; dialog1 wins when both are enabled.
		if ((dialog1 != null) && (dialog1.enabled)) {
			paintPanel(graphics, dialog1);
			
		} else if ((dialog2 != null) && (dialog2.enabled)) {
			paintPanel(graphics, dialog2);
		}
	}
	
	/**
	 * Draws the option highlight box, then the overlay's two option labels over it. The two
	 * translations move the origin to the container's inner area so the labels paint at their own
	 * coordinates, and they are undone in reverse order so later painting is unaffected.
	 */
	private void paintPanel(Renderer graphics, LayoutContainer container) {
		tempRect.copyFrom(optionRect);
		graphics.drawBorder(optionRect, 16736000);
		
		tempRect.set(optionRect.x+2, optionRect.y+2, optionRect.width-4, optionRect.height-4);
		graphics.fillBox(tempRect, 6815744);
		
		ListItem title = (ListItem)container.findById(-1334350608);
		ListItem content = (ListItem)container.findById(1117962113);
		
		graphics.translate(container.getX(), container.getY());
		graphics.translate(container.inner.x, container.inner.y);
		
		title.paint(graphics);
		content.paint(graphics);
		
		graphics.translate(-container.inner.x, -container.inner.y);
		graphics.translate(-container.getX(), -container.getY());
	}
	
	/**
	 * Draws the 24-pixel knob at sliderX, then the body to its right, and below it the revealed
	 * middle of the overlay bar.
	 */
	private void paintSlider(Renderer graphics) {
		int sliderY = (getHeight() - sliderImage.getHeight()) >> 1;
		
		// paint the left part of the slider
		graphics.drawImageAligned(sliderImage, sliderX, sliderY, 24, sliderImage.getHeight(), 0, 0);
		
		knobRect.set(sliderX, sliderY, 24, sliderImage.getHeight());
		propagateBounds(knobRect);
		
		// paint the rest of the slider
		int width = (sliderTargetX + sliderImage.getWidth()) - sliderX - 24;
		
		if (width > 0) {
			// The offset passed is image width minus body width: width 100 and body 46 give 54.
			graphics.drawImageAligned(sliderImage, sliderX + 24, sliderY, width, sliderImage.getHeight(),
					sliderImage.getWidth() - width, 0);
		}
		
		if (barOverlay != null) {
			// paint the second bar
			sliderY += sliderImage.getHeight();
			
			if (sliderFillWidth > 0) {
				// Precedence makes the offset (barWidth - fill) >> 1: a bar 100 wide with fill 40
				// gives (100 - 40) >> 1 = 30, while the destination x centres the fill on screen.
				graphics.drawImageAligned(barOverlay, (getWidth() - sliderFillWidth) >> 1, sliderY,
						sliderFillWidth, barOverlay.getHeight(), barOverlay.getWidth() - sliderFillWidth >> 1, 0);
			}
		}
	}
	
	/**
	 * Picks the title text from the mode and whether the highlighted slot is filled, then draws
	 * three rows 30 pixels apart, starting 22 below the title at the x enterScreen used for
	 * contentRect.
	 */
	private void paintSlotScreen(Renderer graphics) throws IOException {
		ListItem titleLabel = (ListItem)currentPanel.findById(351066823);
		boolean exists = (filledSlotMask & (1 << selectedIndex)) != 0;
		
		if (deleteMode) {
			titleLabel.setLabelIndex(18, true);
		} else {
			if (exists) {
				titleLabel.setLabelIndex(17, true);
			} else {
				titleLabel.setLabelIndex(16, true);
			}
		}
		
		paintHeader(graphics);
		
		int y = titleLabel.getY();
		y += 22;
		
		for (int i = 0; i < 3; i++) {
			paintSlotRow(graphics, (getWidth() - 152) >> 1, y, i, (i == selectedIndex));
			y += 30;
		}
	}
	
	/**
	 * Draws the box behind the screen title, centred, 13 high and at least 102 wide, or the title
	 * width plus 4 when wider.
	 */
	private void paintHeader(Renderer graphics) {
		ListItem titleLabel = (ListItem)currentPanel.findById(351066823);
		int labelY = titleLabel.getY();
		
		// redraw the header border box
		int boxWidth = Math.max(titleLabel.getWidth() + 4, 102);
		
		tempRect.set((getInnerWidth() - boxWidth) >> 1, labelY, boxWidth, 13);
		graphics.drawBorder(tempRect, 4314112);
		tempRect.set(tempRect.x + 2, tempRect.y + 2, tempRect.width - 4, tempRect.height - 4);
		graphics.fillBox(tempRect, 2854400);
	}
	
	/**
	 * Draws one slot: a box with the name top left, the save date bottom left and the time bottom
	 * right, or a fixed text when empty, and the icon to its right. The row border is highlighted
	 * when selected outside delete mode, the icon border when selected in delete mode.
	 */
	private void paintSlotRow(Renderer graphics, int x, int y, int index, boolean highlighted) throws IOException {
		tempRect.set(x, y, ROW_WIDTH, 27);
		
		if (highlighted && !deleteMode) {
			graphics.drawBorder(tempRect, 16670208);
		} else {
			graphics.drawBorder(tempRect, 10223616);
		}
		
		tempRect.set(x + 2, y + 2, ROW_WIDTH - 4, 27 - 4);
		graphics.fillBox(tempRect, 6815744);
		
		boolean exists = (filledSlotMask & (1 << index)) != 0;
		int color = 16711680;
		
		if (highlighted) {
			color = 16777215;
		}
		
		if (exists) {
			// The slot is loaded again here to read its savedAt time.
			gameState.loadSlot(index, true);
			
			textLabel.setFgColorCode(color);
			textLabel.setLabel(slotNames[index], true);
			textLabel.setLocation(tempRect.x + 4, tempRect.y - 2);
			textLabel.paint(graphics);
			
			Calendar calendar = Calendar.getInstance();
			Date saveTime = new Date();
			
			saveTime.setTime(gameState.savedAt);
			calendar.setTime(saveTime);
			
			// Calendar.MONTH is zero-based, hence the + 1; the date reads month/day/year.
			textBuffer = (calendar.get(Calendar.MONTH) + 1) + "/";
			textBuffer += calendar.get(Calendar.DAY_OF_MONTH) + "/";
			textBuffer += calendar.get(Calendar.YEAR);
			
			textLabel.setLabel(textBuffer, true);
			textLabel.setLocation(tempRect.x + 4, tempRect.y + tempRect.height - textLabel.getHeight());
			textLabel.paint(graphics);
			
			// Turns the 0-11 hour into 12-hour form: hour 0 gives (0 + 11) % 12 + 1 = 12, hour 5
			// gives 5.
			textBuffer = (calendar.get(Calendar.HOUR) + 11) % 12 + 1 + ":";
			
			// Minutes below 10 get a leading zero, so 7 reads 07.
			if (calendar.get(Calendar.MINUTE) < 10) {
				textBuffer += "0";
			}
			
			textBuffer += calendar.get(Calendar.MINUTE);
				
			if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
				textBuffer += " AM";
			} else {
				textBuffer += " PM";
			}
			
			textLabel.setLabel(textBuffer, true);
			textLabel.setLocation(tempRect.x + tempRect.width - textLabel.getWidth() - 1,
					tempRect.y + tempRect.height - textLabel.getHeight());
			textLabel.paint(graphics);
			
		} else {
			textLabel.setFgColorCode(color);
			textLabel.setLabelIndex(25, true);
			textLabel.setLocation(tempRect.x + 4, tempRect.y - 2);
			textLabel.paint(graphics);
		}
		
		// paint the icon to the right of the row
		x += (ROW_WIDTH + 4);
		// Centres the icon vertically on the row.
		y = tempRect.y + ((tempRect.height - iconImage.getHeight()) >> 1);
		
		graphics.drawImage(iconImage, x, y);
		
		tempRect.set(x - 2, y - 2, iconImage.getWidth() + 4, iconImage.getHeight() + 4);
		
		if (highlighted && deleteMode) {
			graphics.drawBorder(tempRect, 16670208);
		} else {
			graphics.drawBorder(tempRect, 10223616);
		}
	}
	
	/**
	 * Draws a crew row of three boxes: free points on the left (the same value in every row), the
	 * row's name in the middle and level/5 on the right, with arrows on the right box for the
	 * moves currently allowed.
	 */
	private void paintCrewRow(Renderer graphics, int x, int y, int index, boolean highlighted) throws IOException {
		tempRect.set(x, y, 65, 18);
		graphics.drawBorder(tempRect, 10223616);
		
		tempRect.set(x + 2, y + 2, 65 - 4, 18 - 4);
		graphics.fillBox(tempRect, 6815744);
		
		// now draw name label in this box
		textLabel.setFgColorCode(16777215);
		textLabel.setLabelIndex(27 + index, true); 
		textLabel.setLocation(tempRect.x + 1, tempRect.y + ((tempRect.height - textLabel.getHeight()) >> 1));
		textLabel.paint(graphics);
		
		// lower number
		int leftX = x - NUMBER_WIDTH - 4;
		
		tempRect.set(leftX, y, NUMBER_WIDTH, 18);
		graphics.drawBorder(tempRect, 10223616);
		
		tempRect.set(leftX + 2, y + 2, NUMBER_WIDTH - 4, 18 - 4);
		graphics.fillBox(tempRect, 6815744);
		
		textLabel.setFgColorCode(16777215);
		textBuffer = Integer.toString(freeCrew);
		textLabel.setLabel(textBuffer, true);
		textLabel.setLocation(tempRect.x + ((tempRect.width - textLabel.getWidth()) >> 1),
							   tempRect.y + ((tempRect.height - textLabel.getHeight()) >> 1));
		textLabel.paint(graphics);
		
		// upper number
		int rightX = x + 65 + 4;
		
		tempRect.set(rightX, y, NUMBER_WIDTH, 18);
		graphics.drawBorder(tempRect, 10223616);
		
		tempRect.set(rightX + 2, y + 2, NUMBER_WIDTH - 4, 18 - 4);
		graphics.fillBox(tempRect, 6815744);
		
		textLabel.setFgColorCode(16777215);
		textBuffer = Integer.toString(crewTable[index][0]) + "/5";
		textLabel.setLabel(textBuffer, true);
		textLabel.setLocation(tempRect.x + ((tempRect.width - textLabel.getWidth()) >> 1),
							   tempRect.y + ((tempRect.height - textLabel.getHeight()) >> 1));
		textLabel.paint(graphics);
		
		if (selectedIndex == index) {
			if (crewTable[index][1] > 0) {
				graphics.drawImage(arrowLeft, tempRect.x + 1,
						tempRect.y - (arrowLeft.getHeight() >> 1) + (tempRect.height >> 1));
			}
			
			if ((freeCrew > 0) && (crewTable[index][0] < 5)) {
				graphics.drawImage(arrowRight, tempRect.x + tempRect.width - arrowRight.getWidth() - 1,
						tempRect.y - (arrowLeft.getHeight() >> 1) + (tempRect.height >> 1));
			}
		}
		
		if (highlighted) {
			// The highlight spans 45 + 4 + 65 + 4 + 45 = 163 pixels plus one pixel on each side,
			// so 165.
			tempRect.set(x - NUMBER_WIDTH - 4 - 1, y - 1, 165, 20);
			graphics.drawBorder(tempRect, 16670208);
		}
	}
	
	/**
	 * Draws the two column labels, then three crew rows 21 pixels apart.
	 */
	private void paintCrewScreen(Renderer graphics) throws IOException {
		int x, y;
		ListItem label;
		
		paintHeader(graphics);
		label = (ListItem)currentPanel.findById(351066823);
		
		y = label.getY();
		y += 13;
		
		// The row is 163 wide, so the left box starts at centre - 81 and x, where the name box
		// begins, lies 49 further right: inner width 176 gives x = 56.
		x = (getInnerWidth() >> 1) - 81 + NUMBER_WIDTH + 4;
		
		// label for the left column
		textLabel.setFgColorCode(16777215);
		textLabel.setLabel(GameCanvas.getText(113), true);
		
		// Centres the label near the left box's middle, 26 pixels left of x, and keeps it at least
		// 1 pixel from the left edge.
		int leftX = x - 22 - 4 - (textLabel.getWidth() >> 1);
		
		if (leftX < 1) {
			leftX = 1;
		}
		
		textLabel.setLocation(leftX, y);
		textLabel.paint(graphics);
		
		// label for the right column
		textLabel.setLabel(GameCanvas.getText(112), true);
		
		// Centres the label over the right box's middle, 91 pixels right of x, and keeps it 1
		// pixel inside the right edge.
		int labelX = x + 65 + 4 + 22 - (textLabel.getWidth() >> 1);
		
		if (labelX > getInnerWidth() - textLabel.getWidth() - 1) {
			labelX = getInnerWidth() - textLabel.getWidth() - 1;
		}
		
		textLabel.setLocation(labelX, y);
		textLabel.paint(graphics);
		
		y += (label.getHeight() + 5);
		
		for (int i = 0; i < 3; i++) {
			paintCrewRow(graphics, x, y, i, (i == selectedIndex));
			y += 18 + 3;
		}
	}
	
	/**
	 * Same title box as paintHeader, with an arrow 5 pixels outside each side to show that pages
	 * can be turned.
	 */
	private void paintArrowPanel(Renderer graphics) {
		ListItem titleLabel = (ListItem)currentPanel.findById(351066823);
		
		// redraw the header border box
		int panelWidth = Math.max(titleLabel.getWidth() + 4, 102);
		int labelY = titleLabel.getY();
		
		// move it to the center
		tempRect.set((getInnerWidth() - panelWidth) >> 1, labelY, panelWidth, 13);
		
		// paint the 2 arrows
		graphics.drawImage(arrowLeft, tempRect.x - arrowLeft.getWidth() - 5,
				tempRect.y + (tempRect.height >> 1) - (arrowLeft.getHeight() >> 1));
		graphics.drawImage(arrowRight, tempRect.x + tempRect.width + 5,
				tempRect.y + (tempRect.height >> 1) - (arrowRight.getHeight() >> 1));
		
		graphics.drawBorder(tempRect, 4314112);
		tempRect.set(tempRect.x + 2, tempRect.y + 2, tempRect.width - 4, tempRect.height - 4);
		graphics.fillBox(tempRect, 2854400);
	}
	
	/**
	 * Draws a 40-pixel icon frame centred under the title with arrows 10 pixels to each side, the
	 * item's icon inside, and a strip under the cash label.
	 */
	private void paintItemDetail(Renderer graphics) {
		paintHeader(graphics);
		
		ListItem titleLabel = (ListItem)currentPanel.findById(351066823);
		
		int labelY = titleLabel.getY();
		int y = labelY + (titleLabel.getHeight() + 5);
		
		int x = (getInnerWidth() - 40) >> 1;
		
		// redraw the border and background
		tempRect.set(x, y, 40, 40);
		graphics.drawBorder(tempRect, 16736000);
		graphics.drawImage(arrowLeft, tempRect.x - arrowLeft.getWidth() - 10, tempRect.y - (arrowLeft.getHeight() >> 1) + (tempRect.height >> 1));
		graphics.drawImage(arrowRight, tempRect.x + tempRect.width + 10, tempRect.y - (arrowLeft.getHeight() >> 1) + (tempRect.height >> 1));
		
		tempRect.set(tempRect.x + 2, tempRect.y + 2, tempRect.width - 4, tempRect.height - 4);
		graphics.drawBox(tempRect, 10354688, 3670016);
		
		// now paint the item icon here
		if (((ownedFlags & (1 << itemTable[selectedIndex][0])) != 0) && (itemTable[selectedIndex][0] != 8) && (itemTable[selectedIndex][0] != 9)) {
			// Owned types other than 8 and 9 use tier icons for types up to 5 (frame type - 1) and
			// for type 10 (frame 5); every other case uses the item strip with the type as frame.
			if (itemTable[selectedIndex][0] <= 5) {
				tierIcons.setFrame(itemTable[selectedIndex][0] - 1);
				tierIcons.paintAt(graphics, tempRect.x - 2, tempRect.y - 2);
			} else if (itemTable[selectedIndex][0] == 10) {
				tierIcons.setFrame(5);
				tierIcons.paintAt(graphics, tempRect.x - 2, tempRect.y - 2);
			} else {
				itemIcons.setFrame(itemTable[selectedIndex][0]);
				itemIcons.paintAt(graphics, tempRect.x - 2, tempRect.y - 2);
			}
		} else {
			itemIcons.setFrame(itemTable[selectedIndex][0]);
			itemIcons.paintAt(graphics, tempRect.x - 2, tempRect.y - 2);
		}
		
		ListItem cashLabel = (ListItem)currentPanel.findById(-1623106112);
		
		// now paint the line below the cash label
		labelY = cashLabel.getY();
		
		tempRect.set(0, labelY + 1, getInnerWidth(), 9);
		graphics.drawBox(tempRect, 3186176, 2189312);
	}
	
	/**
	 * Draws a row-sized box centred on the name field both ways.
	 */
	private void paintNameBox(Renderer graphics) {
		// redraw the header border box
		paintHeader(graphics);
		
		int labelY = nameField.getY();
		int x = ((getInnerWidth() - ROW_WIDTH)) >> 1;
		
		// center the box around the name field
		labelY -= (27 - nameField.getHeight()) >> 1;
		
		tempRect.set(x, labelY, ROW_WIDTH, 27);
		graphics.drawBorder(tempRect, 10223616);
		
		tempRect.set(x + 2, labelY + 2, ROW_WIDTH - 4, 27 - 4);
		graphics.fillBox(tempRect, 6815744);
	}
	
	/**
	 * Draws one box with the points from label 29 on top and, on the bottom line, a fixed text at
	 * the left and the pending bonus right-aligned as money.
	 */
	private void paintBonusScreen(Renderer graphics) throws IOException {
		paintHeader(graphics);
		
		int points = gameState.getLabelIndex(29);
		
		ListItem titleLabel = (ListItem)currentPanel.findById(351066823);
		
		int labelY = titleLabel.getY();
		labelY += 22;
		
		final int x = ((getInnerWidth() - ROW_WIDTH)) >> 1;
		
		tempRect.set(x, labelY, ROW_WIDTH, 27);
		graphics.drawBorder(tempRect, 10223616);
		
		tempRect.set(x + 2, labelY + 2, ROW_WIDTH - 4, 27 - 4);
		graphics.fillBox(tempRect, 6815744);
		
		textLabel.setFgColorCode(16777215);
		textBuffer = (Integer.toString(points) + " ") + GameCanvas.getText(91);
		textLabel.setLabel(textBuffer, true);
		textLabel.setLocation(tempRect.x + ((tempRect.width - textLabel.getWidth()) >> 1), tempRect.y - 2);
		textLabel.paint(graphics);
		
		textLabel.setLabel(GameCanvas.getText(99), true);
		textLabel.setLocation(tempRect.x + 4, tempRect.y + tempRect.height - textLabel.getHeight() + 1);
		textLabel.paint(graphics);
		
		drawCurrency(textLabel, pendingBonus);
		textLabel.setLocation(tempRect.x + tempRect.width - textLabel.getWidth() - 1,
		(tempRect.y + tempRect.height) - textLabel.getHeight() + 1);
		
		textLabel.paint(graphics);
	}
	
	/**
	 * Draws the column labels, four token rows 21 pixels apart and a summary line: the spent total
	 * on screen 16, its price at 500 each on screen 17.
	 */
	private void paintTokenScreen(Renderer graphics) throws IOException {
		int x, y;
		ListItem label;
		
		paintHeader(graphics);
		
		label = (ListItem)currentPanel.findById(351066823);
		
		y = label.getY();
		y += 13;
		
		// x is the left edge of the centred 90-wide name box; the left column label sits at the
		// left box's x.
		x = ((getInnerWidth() - 90)) >> 1;
		
		// label for the left column
		textLabel.setFgColorCode(16777215);
		textLabel.setLabel(GameCanvas.getText(110), true);
		textLabel.setLocation(x - 35 - COLUMN_GAP, y);
		textLabel.paint(graphics);
		
		// label for the right column
		textLabel.setLabel(GameCanvas.getText(111), true);
		// The right label is right-aligned with the right box's outer edge, measured with the host
		// font.
		int textWidth = screenManager.fontRenderer.measureText(textLabel.label);
		textLabel.setLocation(x + 90 + COLUMN_GAP + 35 - textWidth, y);
		textLabel.paint(graphics);
		
		y += textLabel.getHeight();
		
		for (int i = 0; i < 4; i++) {
			paintTokenRow(graphics, x, y, i, (i == selectedIndex));
			y += 18 + 3;
		}
		
		textLabel.setFgColorCode(16777215);
		
		if (currentScreen == 16) {
			int levels = ((spentTokens[0] + spentTokens[1]) + spentTokens[2]) + spentTokens[3];
			
			textBuffer = GameCanvas.getText(93) + " " + levels;
			
		} else {
			int levels = ((spentTokens[0] + spentTokens[1]) + spentTokens[2]) + spentTokens[3];
			int cost = levels * 500;
			
			// With no label, drawCurrency leaves the amount in textBuffer, which is then prefixed:
			// 3 tokens show text 97 followed by $1500.
			drawCurrency(null, cost);
			textBuffer = new String(GameCanvas.getText(97) + " " + textBuffer);
		}
		
		textLabel.setLabel(textBuffer, true);
		textLabel.setLocation(x + COLUMN_GAP, y);
		textLabel.paint(graphics);
	}
	
	/**
	 * Draws a token row: the kept count in the left box, the name in the middle, the spent count
	 * in the right box, with arrows on the right box when a token can move that way.
	 */
	private void paintTokenRow(Renderer graphics, int x, int y, int index, boolean highlighted) throws IOException {
		tempRect.set(x, y, 90, 18);
		graphics.drawBorder(tempRect, 10223616);
		
		tempRect.set(x + 2, y + 2, 90 - 4, 18 - 4);
		graphics.fillBox(tempRect, 6815744);
		
		// now draw name label in this box
		textLabel.setFgColorCode(16777215);
		textLabel.setLabel(GameCanvas.getText(106 + index), true); 
		textLabel.setLocation(tempRect.x + 1, tempRect.y + ((tempRect.height - textLabel.getHeight()) >> 1));
		textLabel.paint(graphics);
		
		// lower number
		int leftX = x - 35 - COLUMN_GAP;
		
		tempRect.set(leftX, y, 35, 18);
		graphics.drawBorder(tempRect, 10223616);
		
		tempRect.set(leftX + 2, y + 2, 35 - 4, 18 - 4);
		graphics.fillBox(tempRect, 6815744);
		
		textLabel.setFgColorCode(16777215);
		textBuffer = Integer.toString(keptTokens[index]);
		textLabel.setLabel(textBuffer, true);
		textLabel.setLocation(tempRect.x + ((tempRect.width - textLabel.getWidth()) >> 1), tempRect.y
				+ ((tempRect.height - textLabel.getHeight()) >> 1));
		textLabel.paint(graphics);
		
		// upper number
		int rightX = x + 90 + COLUMN_GAP;
		
		tempRect.set(rightX, y, 35, 18);
		graphics.drawBorder(tempRect, 10223616);
		
		tempRect.set(rightX + 2, y + 2, 35 - 4, 18 - 4);
		graphics.fillBox(tempRect, 6815744);
		
		textLabel.setFgColorCode(16777215);
		textBuffer = Integer.toString(spentTokens[index]);
		textLabel.setLabel(textBuffer, true);
		textLabel.setLocation(tempRect.x + ((tempRect.width - textLabel.getWidth()) >> 1), tempRect.y
				+ ((tempRect.height - textLabel.getHeight()) >> 1));
		textLabel.paint(graphics);
		
		if (selectedIndex == index) {
			if (spentTokens[index] > 0) {
				graphics.drawImage(arrowLeft, tempRect.x + 1, tempRect.y
						- (arrowLeft.getHeight() >> 1) + (tempRect.height >> 1));
			}
			
			if (keptTokens[index] > 0) {
				graphics.drawImage(arrowRight, tempRect.x + tempRect.width - arrowRight.getWidth() - 1,
						tempRect.y - (arrowLeft.getHeight() >> 1) + (tempRect.height >> 1));
			}
		}
		
		if (highlighted) {
			// 35 + 4 + 90 + 4 + 35 = 168, plus one pixel on each side, gives 170.
			tempRect.set(x - 35 - COLUMN_GAP - 1, y - 1, 170, 20);
			graphics.drawBorder(tempRect, 16670208);
		}
	}
	
	/**
	 * Formats an amount as "$" and its digits, taking three at a time from the right and padding
	 * inner groups to three digits, with no separator: 1007 gives chunk 7 padded to "007", then
	 * "1", so "$1007". Zero gives "$0"; a negative amount skips the loop and gives "$". The result
	 * stays in textBuffer and also goes on the label when one is given.
	 */
	private void drawCurrency(ListItem label, int currency) throws IOException {
		textBuffer = "";
		
		if (currency == 0) {
			textBuffer = "0";
		}
		
		while (currency > 0) {
			int chunk = currency % 1000;
			currency = currency / 1000;
			
			String chunkString = Integer.toString(chunk);
			
			if (currency != 0) {
				if (chunk < 10) {
					// pad to 3 digits i.e. "007"
					chunkString = "00" + chunkString;
					
				} else if (chunk < 100) {
					// pad to 3 digits i.e. "071"
					chunkString = "0" + chunkString;
				}
			}
			
			textBuffer = new String(chunkString + textBuffer);
		}
		
		textBuffer = new String("$" + textBuffer);
		
		if (label != null) {
			label.setLabel(textBuffer, true);
		}
	}
	
	/**
	 * Highlights entry selected among the first count labels in ids: the selected one takes the
	 * highlight colour and sets the box's y and height, the others the normal colour. The box's x
	 * and width follow the widest label plus 3 pixels each side, so labels 50 and 70 wide give a
	 * 76-wide box.
	 */
	private void selectEntry(int selected, int count) {
		selectedIndex = selected;
		
		int[] ids = new int[] {1469927595, -829161199, -1181535865, 670540836, 1357943986};
		
		selectionRect.set(0, 0, 0, 0);
		
		for (int i = 0; i < count; i++) {
			ListItem label = (ListItem)currentPanel.findById(ids[i]);
			
			int x = label.getX();
			int y = label.getY();
			
			if (i == selectedIndex) {
				label.setFgColorCode(16777215);
				
				selectionRect.y = y;
				selectionRect.height = label.getHeight();
				
				if (selectionRect.width < label.getWidth() + 6) {
					selectionRect.x = x - 3;
					selectionRect.width = label.getWidth() + 6;
				}
			} else {
				label.setFgColorCode(16711680);
				
				if (selectionRect.width < label.getWidth() + 6) {
					selectionRect.x = x - 3;
					selectionRect.width = label.getWidth() + 6;
				}
			}
		}
		
		invalidate();
	}
	
	/**
	 * The box is as wide as the wider option plus 6, at the y of the chosen one; colours show
	 * which option is chosen.
	 */
	private void selectOption(LayoutContainer dialog, int index) {
		selectedOption = index;
		
		ListItem firstOption = (ListItem)dialog.findById(-1334350608);
		ListItem secondOption = (ListItem)dialog.findById(1117962113);
		
		optionRect.set(0, 0, 0, 0);
		
		// the highlight box is as wide as the wider option
		if (firstOption.getWidth() > secondOption.getWidth()) {
			optionRect.x = firstOption.getX() - 3;
			optionRect.width = firstOption.getWidth() + 6;
			optionRect.height = firstOption.getHeight();
			
		} else {
			optionRect.x = secondOption.getX() - 3;
			optionRect.width = secondOption.getWidth() + 6;
			optionRect.height = secondOption.getHeight();
		}
		
		if (selectedOption == 0) {
			firstOption.setFgColorCode(16777215);
			secondOption.setFgColorCode(16711680);
			
			optionRect.y = firstOption.getY();
			
		} else {
			firstOption.setFgColorCode(16711680);
			secondOption.setFgColorCode(16777215);
			
			optionRect.y = secondOption.getY();
		}
		
		dialog.invalidate();
	}
	
	/**
	 * Fills the shop labels for row selected: name, price, description rows, level check, money
	 * and units, then repacks the sub panels and sets the soft keys. It resets rejectedPurchase,
	 * which the key handler reads.
	 */
	private void showItem(int selected) throws IOException {
		selectedIndex = selected;
		
		int money = gameState.getLabelIndex(2);
		int numRange = gameState.activePiece.getParam(26+itemTable[selectedIndex][0]);
		int otherRange = gameState.activePiece.getParam(38+itemTable[selectedIndex][0]);
		
		int levelDiff = gameState.getLabelIndex(31) - gameState.getLabelIndex(32);
		
		ListItem itemLabel = (ListItem)currentPanel.findById(330159584);
		
		// upgradable items have the format "Item Name ... (x#)"
		if (((ownedFlags & (1 << itemTable[selectedIndex][0])) != 0)
			&& (itemTable[selectedIndex][0] != 8) && (itemTable[selectedIndex][0] != 9)
			&& (itemTable[selectedIndex][0] != 13)) {
			// Text ids run from 51 for type 1, so type t uses 51 + t - 1; owned types show their
			// clip size and the refill price in column 3, others the buy price in column 2.
			textBuffer = GameCanvas.getText(51 + itemTable[selectedIndex][0] - 1) +" "+ GameCanvas.getText(92) +" (x";
			textBuffer += gameState.getClipSize(itemTable[selectedIndex][0]) + ")";
			itemLabel.setLabel(textBuffer, true);
			
			showPrice(3, money);
			
		} else {
			textBuffer = GameCanvas.getText(51 + itemTable[selectedIndex][0] - 1);
			itemLabel.setLabel(textBuffer, true);
			
			showPrice(2, money);
		}
		
		rejectedPurchase = false;
		
		// Description rows use text ids 64 and 77 offset by type the same way, with spacing 5.
		setRowValues(115, 16777215, 64 + itemTable[selectedIndex][0] - 1, 16711680,
					 116, 16777215, 77 + itemTable[selectedIndex][0] - 1, 4325120, 5);
		
		// Type 13 gets fixed rows with spacing 0; other rows with a nonzero limit are checked
		// against the level.
		if (itemTable[selectedIndex][0] == 13) {
			setRowValues(117, 16777215, 177, 0, 118, 16777215, 177, 0, 0);

		} else if (itemTable[selectedIndex][1] != 0) {
			// the current level must be within the item's limit
			if (((levelDiff < itemTable[selectedIndex][1]) && (currentScreen == 11))
				|| ((levelDiff > itemTable[selectedIndex][1]) && (currentScreen == 12))) {
				// Screen 11 rejects a level below the limit, such as 30 against 50; screen 12
				// rejects one above its negative limit, such as 0 against -50.
				rejectedPurchase = true;
				setRowValues(114, 16711680, 177, 0, -1, 16711680, 177, 0, 0);
			}
		}
		
		ListItem label = (ListItem)currentPanel.findById(-1623106112);
		drawCurrency(label, money);
		
		ListItem unitsLabel = (ListItem)currentPanel.findById(914038074);
		
		// The units line shows count/max for owned types and always for types 8 and 9, which read
		// 0 until bought; type 13 and unowned others show nothing.
		if ((itemTable[selectedIndex][0] != 13)
			&& (((ownedFlags & (1 << itemTable[selectedIndex][0])) != 0) || ((itemTable[selectedIndex][0] == 8) || (itemTable[selectedIndex][0] == 9)))) {
			if ((itemTable[selectedIndex][0] == 8) || (itemTable[selectedIndex][0] == 9)) {
				// not bought yet, so show zero units
				if ((ownedFlags & (1 << itemTable[selectedIndex][0])) == 0) {
					textBuffer = GameCanvas.getText(98) + " 0 / ";
					textBuffer += gameState.getMaxRounds(itemTable[selectedIndex][0]);
				} else {
					textBuffer = GameCanvas.getText(98) + " " + (numRange+otherRange)+" / ";
					textBuffer += gameState.getMaxRounds(itemTable[selectedIndex][0]);
				}
			} else {
				textBuffer = GameCanvas.getText(98) + " " + (numRange+otherRange)+" / ";
				textBuffer += gameState.getMaxRounds(itemTable[selectedIndex][0]);
			}
			unitsLabel.setLabel(textBuffer, true);
			
		} else {
			unitsLabel.setLabel("", true);
		}
		
		LayoutContainer upgradePanel = (LayoutContainer)currentPanel.findById(-1058772696);
		// Repacked after the texts change so the panels fit them.
		upgradePanel.pack();
		LayoutContainer itemPanel = (LayoutContainer)currentPanel.findById(1508718738);
		itemPanel.pack();
		
		// owned items that are already at their maximum cannot be bought
		if ((itemTable[selectedIndex][0] != 13)
			&& ((ownedFlags & (1 << itemTable[selectedIndex][0])) != 0)) {
			// A full owned item gets -1 for its first soft key; the key handler also refuses a
			// refill in that case.
			if ((numRange + otherRange) < (gameState.getMaxRounds(itemTable[selectedIndex][0]))) {
				screenManager.setSoftKeys(147, 146);
			} else {
				screenManager.setSoftKeys(-1, 146);
			}
		} else {
			screenManager.setSoftKeys(147, 146);
		}
		
		propagateBounds(contentRect);
	}
	
	/**
	 * Shows the price from the given itemTable column, coloured by whether money covers it.
	 */
	private void showPrice(int column, int money) throws IOException {
		ListItem cost = (ListItem)currentPanel.findById(1285410121);
		
		drawCurrency(cost, itemTable[selectedIndex][column]);
		
		if (money < itemTable[selectedIndex][column]) {
			cost.setFgColorCode(16711680);
		} else {
			cost.setFgColorCode(65280);
		}
	}
	
	/**
	 * Sets text and colour of four labels and the spacing of two sub panels; a text3 of -1 shows
	 * text 95 followed by the item's level limit instead of a text id.
	 */
	private void setRowValues(int text1, int color1, int text2, int color2, int text3, int color3,
							  int text4, int color4, int spacing) throws IOException {
		ListItem level = (ListItem)currentPanel.findById(1469927595);
		
		level.setLabelIndex(text1, true);
		level.setFgColorCode(color1);
		
		ListItem value = (ListItem)currentPanel.findById(-829161199);
		
		value.setLabelIndex(text2, true);
		value.setFgColorCode(color2);
		
		LayoutContainer panelSub = (LayoutContainer)currentPanel.findById(-1058772696);
		panelSub.setSpacing(spacing);
		
		ListItem increase = (ListItem)currentPanel.findById(-1181535865);
		
		// -1 shows the required level instead of a text
		if (text3 == -1) {
			textBuffer = GameCanvas.getText(95) + " " + itemTable[selectedIndex][1];
			increase.setLabel(textBuffer, true);
		} else {
			increase.setLabelIndex(text3, true);
		}
		
		increase.setFgColorCode(color3);
		
		ListItem value2 = (ListItem)currentPanel.findById(670540836);
		value2.setLabelIndex(text4, true);
		value2.setFgColorCode(color4);
		
		LayoutContainer panelSub2 = (LayoutContainer)currentPanel.findById(1508718738);
		panelSub2.setSpacing(spacing);
	}
	
	/**
	 * Loads sound 0 when the host has no MIDI ready and the sound isn't loaded, then plays it
	 * while musicState is 0.
	 */
	private void startMusic() throws IOException {
		if (!screenManager.midiReady) {
			if (!screenManager.isSoundLoaded(0)) {
				screenManager.loadSound(192, 0, 0, "audio/midi");
			}
		}
			
		if (screenManager.musicState == 0) {
			screenManager.playSound(0, -1);
		}
	}
	
	/**
	 * Sets the title to text 6 + helpPage and the dialog to text 151 + helpPage, resizing the
	 * dialog between deactivate and activate as enterScreen does.
	 */
	private void showHelpPage() throws IOException {
		ListItem titleLabel = (ListItem)currentPanel.findById(351066823);
		
		titleLabel.setLabelIndex(6 + helpPage, true);
		
		int labelY = titleLabel.getY();
		Dialog dialog = (Dialog)currentPanel.findById(-1569513538);
		
		dialog.deactivate();
		dialog.setText(151 + helpPage);
		dialog.setInnerSize(0, getHeight() - (labelY + titleLabel.getHeight()) - 10);
		dialog.activate();
		
		invalidate();
	}
	
	/**
	 * Moves every row after index up by one and shrinks itemCount; the old last row stays in the
	 * array past itemCount. With 4 rows, removing 1 moves rows 2 and 3 to 1 and 2.
	 */
	private void removeItem(int index) {
		// remove the item from the item table
		for (int i = index; i < itemCount - 1; i++) {
			itemTable[i][0] = itemTable[i+1][0];
			itemTable[i][1] = itemTable[i+1][1];
			itemTable[i][2] = itemTable[i+1][2];
			itemTable[i][3] = itemTable[i+1][3];
		}
		
		itemCount--;
	}
}
