import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
	public Settings settings;
	private Graphics graphics;
	public int[] rowCounts;
	public int[] backBuffer;
	public boolean keyLocked;
	static boolean exitRequested;
	public Image drawBuffer;
	public String message = "";
	public boolean pointerPressed;
	int potionFlags;
	int oldMenu;
	Command okCommand;
	Command backCommand;
	int oldItem = -1;
	int selectedIndex = -1;
	String[] choice;
	private List choiceGroup;
	private Vector items;
	private Display display;
	public boolean isPaused = false;
	public boolean hidden = false;
	public Image bufferImage = null;
	public int[] bufferPixels = null;
	public boolean commandReceived;
	public long dirtyFlags;
	int idleTicks;
	public boolean exiting = false;
	static final String[] SOUND_FORMATS = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
	int[] fieldRows;
	boolean loaded;
	String statusText;
	public Command helpCommand;
	public final int screenWidth = getWidth();
	public final int screenHeight = getHeight();
	public int score;
	public Panel pControl;
	public Image logoImage;
	public Image bgImage;
	public Image arrowImage;
	public Vector menuItems;
	public Vector effects2;
	public String caption;
	public byte localStages;
	public byte modeFlags;
	public int lives;
	public int maxLives;
	public int bonusCount;
	public int playerType;
	public int previousState;
	public int state;
	public int stageCount;
	public int level;
	public int bType;
	public int[] menuItems2;
	public int menuType;
	public int lastPosition;
	public int menuItem;
	public int xClip;
	public int screenCenterX;
	public int menuClip;
	public int currentLayout;
	public int menuOff;
	public int hideItem;
	public int stepCount;
	public int stageTimer;
	public int animFrame;
	public int savedAnimFrame;
	public int transitionY;
	public int transitionState;
	public int enterMode;
	public int frameCount;
	public int loadStep = 19;
	public int scrollX;
	public int scrollY;
	public int menuPosY;
	public static int difficulty;
	public static int savedDifficulty;
	public long lastFrameTime;
	public boolean t_pause;
	public boolean busy2;
	public boolean inMenu;
	public boolean focusLost;
	public boolean autoRepeat;
	public boolean menuPositionX;
	public boolean cl;
	public boolean initialized;
	public boolean inTraining;
	public boolean inputEnabled;
	public boolean resourcesLoaded;
	public boolean t_pause2;
	public boolean autoDell;
	public int flags2 = 0;
	public boolean debugMode = false;

	public void setMenu(int menu)
	{
		// drop the cached wrapped text of the stage menu
		this.flags2 &= 0xf0ffffff;
		// Clearing bit 28 as well forces paintMenu2 to re-wrap the stage text, since effects2 may
		// now hold lines of another entry.
		this.flags2 &= 0xefffffff;
		// wait until no other menu rebuild is running
		while((this.flags2 & 4) != 0) { try { Thread.sleep(5L); } catch(Exception e) { } }
		// Bit 4 marks a rebuild in progress and is cleared at the end of this method; an exception
		// in between would leave it set and stall the next call.
		this.flags2 |= 4;
		// State 7 is left alone so that a menu change does not go through setState2 from that
		// state.
		if(state != 7)
		{
			setState2(0);
		}
		// The previous menu type is kept before menuType is overwritten.
		this.lastPosition = menuType;
		menuType = menu; menuItems2 = null; menuItem = 0;
		if(menuType == 0 || menuType == 1)
		{
			caption = loadText(394);
			layoutMenu(1);
			// The resume entry 228 only exists in menu 1, so every later index is shifted by one;
			// menu 0 has 10 entries and menu 1 has 11.
			int additional = menu == 1 ? 1 : 0;
			menuItems2 = new int[10 + additional];
			if(menu == 1){ menuItems2[0] = 228; }
			try
			{
				menuItems2[additional + 0] = 222;
				menuItems2[additional + 1] = 223;
				menuItems2[additional + 2] = 221;
				menuItems2[additional + 3] = 229;
				menuItems2[additional + 4] = 225;
				menuItems2[additional + 5] = 224;
				menuItems2[additional + 6] = 230;
				menuItems2[additional + 7] = 226;
				menuItems2[additional + 8] = 10;
				menuItems2[additional + 9] = 227;
			}
			catch(RuntimeException re)
			{
				re.printStackTrace();
			}
		}
		else if(menuType == 2)
		{
			caption = loadText(395);
			layoutMenu(2);
			boolean platform = true;
			// With platform fixed true the array holds sound, music, the entry 393 and the back
			// entry 12: four slots, indices 0 to 3.
			menuItems2 = new int[(platform ? 1 : 0) * 2 + 1 + 1];
			int y = 0;
			if(platform) { menuItems2[y++] = 3;
			menuItems2[y++] = 4; }
			menuItems2[y] = 393;
			// Entry 393 is pre-wrapped into effects2 when it is wider than the screen less 20
			// pixels; paintMenu2 then draws its first two lines from that vector.
			if(measureText(loadText(393)) > screenWidth - 20) { wrapText(loadText(393), screenWidth - 20, effects2); }
			menuItems2[y + 1] = 12;
		}
		else if(menuType == 3)
		{
			caption = loadText(396);
            
			layoutMenu(3);
            
			// One slot per unlocked stage from 0 to localStages, plus a trailing back entry 12;
			// with localStages 2 the array is {365, 366, 367, 12}.
			menuItems2 = new int[localStages + 2];
			for(int j = 0; j < localStages + 1; j++)
			{
				menuItems2[j] = j + 365;
			}
			menuItems2[localStages + 1] = 12;
		}
		else if(menuType == 4)
		{
			caption = loadText(397);
			layoutMenu(4);
			menuItems2 = new int[5];
 			menuItems2[0] = 382;
			menuItems2[1] = 383;
			menuItems2[2] = 384;
			menuItems2[3] = 385;
			menuItems2[4] = 12;
		}
		else if(menuType == 5)
		{
			caption = null;
			cl = false;
			layoutMenu(5);
            
			menuItems2 = new int[1];
			menuItems2[0] = 41;
		}
		menuPositionX = false;
		this.flags2 &= ~4;
	}

	public void paintMenu2(Graphics g)
	{
		if(menuItems2 == null)
		{
			// A null item array rebuilds the main menu lazily, menu 1 once play has started and
			// menu 0 before.
			setMenu(initialized ? 1 : 0);
		}
		pControl.paint(g);
		g.setColor(0xffffff);
		int yOff = 0;
		if(caption != null)
		{
			drawText(g, caption, xClip + (menuClip >> 1), 186, 1);
			yOff = 24;
		}
        
		// The clip is narrowed to a 12-pixel strip so only one frame of the arrow strip image is
		// drawn, offset 24 pixels to the left.
		g.setClip(xClip + (menuClip >> 1) - 6, 187 + yOff, 12, 12);
		g.drawImage(arrowImage, xClip + (menuClip >> 1) - 6 - 24, 187 + yOff, 0);
		if(menuItems2[menuItem] == 3)
		{
			drawText(g, (new StringBuffer()).append(loadText(3)).append(": ").append(loadText(settings.soundEnabled ? 7 : 8)).toString(), xClip + (menuClip >> 1), 202 + yOff, 1);
		}
		else
		if(menuItems2[menuItem] == 4)
		{
			drawText(g, (new StringBuffer()).append(loadText(4)).append(": ").append(loadText(settings.musicEnabled ? 7 : 8)).toString(), xClip + (menuClip >> 1), 202 + yOff, 1);
		}
		else
		if(menuItems2[menuItem] == 5)
		{
			drawText(g, (new StringBuffer()).append(loadText(5)).append(": ").append(loadText(settings.vibrationEnabled ? 7 : 8)).toString(), xClip + (menuClip >> 1), 202 + yOff, 1);
		}
		else
		if(menuItems2[menuItem] == 41)
		{
			// Option line and value are drawn on one row when they fit within the screen width
			// less 32; otherwise they are split over two rows 24 pixels apart.
			if(measureText((new StringBuffer()).append(loadText(41)).append(" ").append(loadText(cl ? 388 : 389)).toString()) < screenWidth - 32) { drawText(g, (new StringBuffer()).append(loadText(41)).append(" ").append(loadText(cl ? 388 : 389)).toString(), xClip + menuClip / 2, 202 + yOff, 1); }
			else
			{
				yOff += 6;
				drawText(g, loadText(41), xClip + (menuClip >> 1), 190 + yOff, 1);
				yOff += 24;
				drawText(g, loadText(cl ? 388 : 389), xClip + (menuClip >> 1), 190 + yOff, 1);
				yOff -= 6;
			}
		}
		else if(menuType == 3)
		{
			// The last stage entry is the back item and is drawn unwrapped and without a number.
			if(menuItem == menuItems2.length - 1)
			{
				drawText(g, loadText(menuItems2[menuItem]), xClip + (menuClip >> 1), 202 + yOff, 1);
			}
			else
			{
				g.setColor(0xffffff);
				// bits 24-27 remember which entry the wrapped lines belong to, bit 28 marks them valid
				if((flags2 & 0x10000000) == 0 || (flags2 & 0xf000000) >> 24 != menuItem)
				{
					// Entries are shown numbered from 1, so menuItem 0 is displayed as "1 ".
					wrapText((new StringBuffer()).append(menuItem + 1).append(" ").append(loadText(menuItems2[menuItem])).toString(), screenWidth, effects2);
					flags2 |= 0x10000000;
					flags2 &= 0xf0ffffff;
					flags2 |= menuItem << 24 & 0xf000000;
				}
				int nl = effects2.size();
				for(int i = 0; i < nl; i++)
				{
					drawText(g, (String)effects2.elementAt(i), xClip + (menuClip >> 1), 202 + yOff, 1);
					// yOff is advanced only between lines, so the lower arrow sits just below the
					// last wrapped line.
					if(i < nl - 1) { yOff += 24; }
				}
			}
		}
		else
		if(menuItems2[menuItem] == 393 && measureText(loadText(menuItems2[menuItem])) > screenWidth - 20)
		{
			yOff += 12;
			drawText(g, (String)effects2.elementAt(0), xClip + (menuClip >> 1), 190 + yOff, 1);
			yOff += 24;
			drawText(g, (String)effects2.elementAt(1), xClip + (menuClip >> 1), 190 + yOff, 1);
			yOff -= 12;
		}
		else
		{
			drawText(g, loadText(menuItems2[menuItem]), xClip + (menuClip >> 1), 202 + yOff, 1);
		}
		// The second arrow frame is drawn below the text; yOff carries any extra height of wrapped
		// lines.
		g.setClip(xClip + (menuClip >> 1) - 6, 229 + yOff, 12, 12);
		g.drawImage(arrowImage, xClip + (menuClip >> 1) - 6 - 36, 229 + yOff, 0);
		if(menuType == 3 || menuType == 2
				|| menuType == 5 || menuType == 4)
		{
			drawScrollArrow(g);
		}
	}

	public void resume()
	{
		stopThread();
		t_pause2 = false;
	}

    public void finishTransition()
    {
		if(transitionState == 0)
		{
			message += " BC ";
			transitionY = screenHeight / 2 - 8;
			animateMenu2();
		}
		transitionState = -1;
    }

	public void hideNotify()
	{
        // Bit 8 of flags2 makes the notification a no-op.
        if((flags2 & 0x100) != 0) { return; }
		hidden = true;
		// With autoRepeat set only the hidden flag is recorded; sounds and the game keep running.
		if(autoRepeat) 
		{ 
			return; 
		}
		message += " HN ";
		exiting = true;
		message += String.valueOf(state);
		if (getState2() != 7 && (flags2 & 0x80) == 0) 
		{
			message += " HN ";
			finishTransition();
		}
		// Each state group releases the sounds it owns before the current sound is released and
		// the game paused.
		if ( settings.musicEnabled )
		{
			switch (state)
			{
				case 0:
				case 5:
				case 6:
				case 9:
					onStageEnd();
					break;
				case 1:
				case 2:
				case 8:
					onMenuClose();
					break;
				case 3:
					onRender();
					break;
				case 7:
					releaseSound(160);
                    break;
			}
		}
		if(settings.musicEnabled)
		{
			if(getCurrentSound() != -1)
			{
				releaseSound(getCurrentSound());
			}
		}
		pauseGame();
		t_pause2 = false;
	}

	public void showNotify()
	{
        if((flags2 & 0x100) != 0) { return; }
		if(autoRepeat) { return; }
		resumeView();
	}

	//general menu buttons pressed handling
	public void processInput()
	{
        // Bit 3 records that menu input has been processed at least once.
        flags2 |= 8;
		long keys = getKeyState();
		loadStep = -1;
		frameCount = -1;
		if(busy2) { return; }
		inMenu = true;
		// The menu loop sound 161 is restarted unless it is already playing, or when 160 plays in
		// debug mode while not exiting.
		if((getCurrentSound() == 160 && debugMode && !exiting ) || (getCurrentSound() != 161))
		{
            playSound(0, 161, -1, true);
		}
		debugMode = false;
		focusLost = false;

		// Navigation needs the panel in place, no transition running and t_pause set; t_pause is
		// cleared here so one press moves only one step.
		if(transitionState == -1 && menuPositionX && ((keys & 0x80000) != 0 || (keys & 0x20000) != 0 || (keys & 0x100) != 0 || (keys & 0x40) != 0) && t_pause)
		{
			t_pause = false;
			menuItem++;
			if(menuType == 5)
			{
				// Menu 5 has one entry, so moving up or down flips the yes or no choice held in
				// cl.
				cl = !cl;
			}
			if(state != 7 && getCurrentSound() != 161 && getCurrentSound() != 166 && getCurrentSound() != 167 && getCurrentSound() != 168 && !exiting)
			{
				playSound(0, 161, -1, true);
			}
			if(!exiting)
			{
				playSound(1, 181, 1, true);
			}
		}
		if(transitionState == -1 && menuPositionX && ((keys & 0x40000) != 0 || (keys & 0x10000) != 0 || (keys & 0x4) != 0 || (keys & 0x10) != 0) && t_pause)
		{
			t_pause = false;
			menuItem--;
			if(menuType == 5)
			{
				cl = !cl;
			}
			if(!exiting && state != 7 && getCurrentSound() != 161 && getCurrentSound() != 166 && getCurrentSound() != 167 && getCurrentSound() != 168)
			{
				playSound(0, 161, -1, true);
				autoDell = true;
			}
			if(!exiting)
			{
				playSound(1, 181, 1, true);
			}
		}
		// The index wraps around in both directions; the byte cast is only correct while the menu
		// has at most 128 entries.
		if(menuItem < 0)
		{
			menuItem = (byte)(menuItems2.length - 1);
		}
		else
		if(menuItem >= menuItems2.length)
		{
			menuItem = 0;
		}
		// slide the menu panel into place before it accepts input
		if(!menuPositionX)
		{
			// The panel slides 15 pixels per frame and is clamped to the center; input is taken
			// only after both the x slide and the y slide to 220 finish.
			if(xClip < screenCenterX)
			{
				xClip += 15;
				if(xClip > screenCenterX) { xClip = screenCenterX; }
				pControl.moveTo(xClip, 170);
			}
			menuPositionX = xClip == screenCenterX;
			if(menuPosY < 220)
			{
				menuPosY += 8;
				if(menuPosY < 220) { menuPositionX = false; }
			}
		}
		// The first key test is not gated by t_pause, so that key confirms on every frame it is
		// reported.
		if(transitionState == -1 && ((keys & 0x100000) != 0 || (keys & 0x20) != 0 && t_pause))
		{
			t_pause = false;
			if(!exiting)
			{
				playSound(1, 182, 1, true);
			}
			if(menuPositionX)
			{
				if(menuType == 0 || menuType == 1)
				{
					switch(menuItems2[menuItem])
					{
						case 221:
							if(menuType == 1)
							{
								menuOff = menuItems2[menuItem];
								// Selections that need confirming store their entry in menuOff and
								// open the yes or no menu 5, which acts on menuOff.
								setMenu(5);
							}
							else
							{
								difficulty = 0;
								savedDifficulty = difficulty;
								transitionY = -8;
								transitionState = 0;
								enterMode = 3;
								initialized = true;
							}
							break;

						case 222:
							menuOff = menuItems2[menuItem];
							setMenu(3);
							break;

						case 223:
							if(menuType == 1)
							{
								menuOff = menuItems2[menuItem];
								setMenu(5);
							}
							else
							{
								difficulty = 2;
								savedDifficulty = difficulty;
								transitionY = -8;
								transitionState = 0;
								enterMode = 3;
								initialized = true;
							}
							break;

						case 224:
							enterMode = 0;
							setMenu(4);
							break;

						case 225:
							showRecords();
							break;

						case 226:
							layoutMenu(0);
							wrapText((new StringBuffer()).append(loadText(200)).append("\\").append(loadText(199)).toString(), 185, menuItems);
							setState2(5);
							hideItem = 0;
							break;

						case 227:
							menuOff = menuItems2[menuItem];
							setMenu(5);
							break;
						case 228:
							//Resume
							if(difficulty == 3 && previousState == 1)
							{
								difficulty = savedDifficulty;
								animFrame = savedAnimFrame;
								transitionY = screenHeight / 2 - 32 - 8;
								transitionState = 2;
							}
							else if(difficulty == 3) { difficulty = savedDifficulty; }
							difficulty = savedDifficulty;
							setState2(previousState);
							break;
						case 229:
							setMenu(2);
							break;
						case 230:
							showRules(0);
							setState2(9);
							break;
						case 10:
							layoutMenu(0);
							wrapText((new StringBuffer()).append(loadText(201)).append("\\").append(loadText(42)).toString(), 185, menuItems);
							setState2(5);
							hideItem = 0;
							break;
					}
				}
				else if(menuType == 2)
				{
					switch(menuItems2[menuItem])
					{
						case 3:
							// Sound is stopped and released before the option is toggled, then
							// reloaded through onMenuOpen, onStageStart and onTick.
							if(settings.soundEnabled || settings.musicEnabled)
							{
								stopAllSounds();
								onRender();
								onMenuClose();
								onStageEnd();
							}
							setOptionChecked(menuItem, !settings.soundEnabled);
							onMenuOpen();
							onStageStart();
							onTick();
							saveOptions();
							break;

						case 4:
							if(settings.soundEnabled || settings.musicEnabled)
							{
								stopAllSounds();
								onRender();
								onMenuClose();
								onStageEnd();
							}

							setOptionChecked(menuItem, !settings.musicEnabled);
							onMenuOpen();
							onTick();
							onStageStart();
							if(settings.musicEnabled)
							{
								playSound(0, 161, -1, true);
								autoDell = true;
							}
							saveOptions();
							break;

						case 5:
							setOptionChecked(menuItem, !settings.vibrationEnabled);
							saveOptions();
							break;

						case 12:
							setMenu(initialized ? 1 : 0);
							break;
						case 393:
							menuOff = menuItems2[menuItem];
							setMenu(5);
							break;
					}
				}
				else if(menuType == 4)
				{
					if(menuItems2[menuItem] >= 382 && menuItems2[menuItem] <= 385)
					{
						transitionY = -8;
						transitionState = 0;
						savedAnimFrame = animFrame;
						difficulty = 3;
						// Training entries 382 to 385 map to animFrame 11 to 14; the previous
						// frame and difficulty are kept so resume can restore them.
						animFrame = menuItems2[menuItem] - 382 + 11;
						// Bit 5 marks that training was entered from the menu; handleCommand
						// clears it and restores animFrame.
						flags2 |= 0x20;
					}
					else
					if(menuItems2[menuItem] == 12)
					{
						setMenu(initialized ? 1 : 0);
					}
				}
				else
				if(menuType == 3)
				{
					if(menuItems2[menuItem] != 12)
					{
						// The chosen row index becomes the stage; row 0 is the first stage.
						bType = menuItem;
						if(initialized)
						{
							setMenu(5);
						}
						else
						{
							transitionY = -8;
							transitionState = 0;
							difficulty = 1;
							savedDifficulty = difficulty;
							enterMode = 2;
							level = bType;
							initialized = true;
						}
					}
					else
					if(menuItems2[menuItem] == 12)
					{
						setMenu(initialized ? 1 : 0);
					}
				}
				else if(menuType == 5)
				{
					if(cl)
					{
						switch(menuOff)
						{
							case 221:
								difficulty = 0;
								savedDifficulty = difficulty;
								transitionY = -8;
								transitionState = 0;
								enterMode = 3;
								initialized = true;
							break;
							case 223:
								difficulty = 2;
								savedDifficulty = difficulty;
								transitionY = -8;
								transitionState = 0;
								enterMode = 3;
								initialized = true;
							break;
							case 222:
								transitionY = -8;
								transitionState = 0;
								difficulty = 1;
								savedDifficulty = difficulty;
								enterMode = 2;
								level = bType;
								initialized = true;
							break;
							case 393:
								clearRecords();
								saveOptions();
								setMenu(0);
							break;
							case 227:
								score = 0;
								if(getCurrentSound() != -1) { stopAllSounds(); }
								stopGame();
							break;
						}
					}
					else
					{
						setMenu(initialized ? 1 : 0);
					}
				}
			}
			else
			{
				// Confirming before the slide has finished snaps the panel into its final place
				// instead of acting on the selection.
				menuPositionX = true;
				xClip = screenCenterX;
				pControl.moveTo(xClip, 170);
				menuPosY = 220;
			}
		}
		else
		if(transitionState == -1 && (keys & 0x4000) != 0 && (menuType == 3 || menuType == 2
				|| menuType == 4 || menuType == 5))
		{
			setMenu(initialized ? 1 : 0);
		}
		// Every menu frame marks its regions for repaint.
		dirtyFlags |= 0x100000L;
		dirtyFlags |= 0x70054L;
	}

	public void setState2(int newState)
	{
		if((flags2 & 0x100) != 0) { return; }
		// wait until no other state change is running
		while((flags2 & 2) != 0) { try { Thread.sleep(5L); } catch(Exception e) { } }
		flags2 |= 2;
		busy2 = true;
		// The && binds tighter than ||, so any change to state 1 starts transition 1, while state
		// 2 does so only from state 0 with no transition running.
		if(transitionState == -1 && state == 0 && newState == 2 || newState == 1)
		{
			transitionState = 1;
		}
		state = newState;
		if(state == 0)
		{
			menuItem = 0;
		}
		// Resources are loaded once, on the first entry into states 1, 2 or 3; t_pause2 is held
		// true while they load.
		if((state == 1 || state == 2 || state == 3) && !resourcesLoaded)
		{
			frameCount = 0;
			loadStep = 19;
			t_pause2 = true;
			loadGraphics();
			loadData();
			initEntities();
			t_pause2 = false;
			resourcesLoaded = true;
		}
		if(state == 1 || state == 2)
		{
			onMenuOpen();
		}
		if(state == 3)
		{
			onTick();
		}
		if(state == 0 || state == 6)
		{
			onStageStart();
		}
		if(state == 0)
		{
			if(menuType != 0 && menuType != 1 || currentLayout == 1)
			{
				if(menuType == 2 && currentLayout != 2)
				{
					layoutMenu(2);
				}
				else if(menuType == 3 && currentLayout != 3)
				{
					layoutMenu(3);
				}
			}
			else
			{
				layoutMenu(1);
			}
		}
		if(state == 2)
		{
			transitionState = 2;
			stageTimer = 0;
			// Stages are chosen from 1 upward in level, so the index passed is level minus 1.
			startLevel(false, level - 1);
		}
		if(state == 1)
		{
			transitionState = 2;
			stageTimer = 0;
			startLevel(false, animFrame);
		}
		if((state == 6 || state == 5 || state == 8 || state == 9) && currentLayout != 0)
		{
			layoutMenu(0);
		}
		if(state == 9 && autoRepeat)
		{
			autoRepeat = false;
		}
		busy2 = false;
		flags2 &= ~2;
	}

	public void handleKeys(long keys)
	{
		if(state != 7 && state != 5 && state != 8 && state != 6 && getState2() != 7)
		{
			if(((keys & 0x4000L) != 0L || (keys & 0x2000L) != 0L) && !exiting)
			{
				message += "rk ";
				finishTransition();
			}
			if(state != 8 && state != 6 && difficulty == 1 && level >= 11 && ((keys & 0x4000L) != 0L || (keys & 0x2000L) != 0L) && state == 2)
			{
				handleGameKeys(keys);
				return;
			}
			if(getState2() == 2 && inputEnabled && state != 7 && state != 3 && !inMenu
					&& (playerType == 2 && (modeFlags & 1) == 0 || playerType == 1 && (modeFlags & 2) == 0)
					&& ((keys & 0x4000L) != 0L || (keys & 0x2000L) != 0L))
			{
				menuItem = 0;
				handleCommand(8);
			}
			else if(inputEnabled && state != 7)
			{
				handleGameKeys(keys);
			}
		}
	}

	public void handleCommand(int command)
	{
		if((flags2 & 0x100) != 0) { return; }
		int mode = getState2();
		commandReceived = true;
		// Ignored in state 0 while key bit 14 is still held, so a menu key press does not also act
		// as a command.
		if(state == 0 && (getPressedKeys() & 0x4000L) != 0L)
		{
			return;
		}
		if(state != 3 && state != 2 && state != 6 && state != 9 && state != 1 && state != 5 && state != 8 && command == 8)
		{
			dispatchCommand(2);
			return;
		}
		if(command == 1 || command == 8 || command == 3)
		{
			if(mode != command)
			{
				if(command == 1)
				{
					setMenu(0);
					if(mode == 7)
					{
						setState2(7);
					}
					difficulty = -1;
				}
				else if(command == 8)
				{
					// previousState is kept only for states resume can return to; state 1 entered
					// from training instead restores its saved frame.
					if(state != 0 && state != 6 && state != 5 && state != 1 && state != 8 && state != 9)
					{
						previousState = state;
					}
					else if(initialized && state == 1)
					{
						if(inTraining)
						{
							previousState = state;
						}
						else if((flags2 & 0x20) == 0)
						{
							previousState = state;
						}
						else
						{
							flags2 &= ~0x20;
							animFrame = savedAnimFrame;
						}
					}
					setMenu(initialized ? 1 : 0);
				}
				else if(command == 3)
				{
					showRules(difficulty);
					setState2(9);
				}
			}
			// Commands 1, 3 and 8 are always passed on as command 2 once handled here.
			command = 2;
		}
		dispatchCommand(command);
	}

	public void applyCheat(int code)
	{
		if(code == 0)
		{
			completeLevel();
		}
		if(code == 1 && difficulty == 1 && state == 3)
		{
			transitionState = 0;
		}
		if(code == 2)
		{
			localStages = 10;
			stageCount = 10;
			saveProgress();
		}
		if(code == 3)
		{
			giveItem(1, 1);
		}
		if(code == 4)
		{
			lives = 99;
			maxLives = 99;
		}
	}

	public void tick()
	{
		frameCount++;
		// now stays 0 outside state 7, so lastFrameTime is only updated while that state is active
		// and the elapsed time stays correct.
		long now = 0L;
		if(state == 7)
		{
			now = System.currentTimeMillis();
			updateGame(now - lastFrameTime, false);
		}
		updateFrame();
		if(state == 7)
		{
			lastFrameTime = now;
		}
	}
}
