import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas
implements PlayerListener, Runnable, CommandListener {
    private Graphics            graphics;
    public int[] buffer;
    public int currentState;
    protected boolean active        = true;
    public byte[] noiseTable;
    public Image backgroundImage;
    public String message        = "";
    private int[] colorPalette2     = { 0x800000, 0x050000, 0x040000,
                                         0x060000, 0x010000, 0x100000,
                                         0x020000, 0x090000, 0x080000,
                                         0x0A0000, 0x400000, 0x1000000 };
    Command okCommand;
    Command backCommand;
    private int[] cache;
    private List                menuList;
    private Display             display;
    public boolean muted          = false;
    public Image spriteSheet = null;
    public long startTime;
    public long lastUpdateTime;
    public boolean exiting        = false;
    short[] levelTable;
    short[] timeTable;
    boolean[] flags;
    int selectedIndex;
    String backLabel;
    public Command cancelCommand;
    Image[] images;
    public final int screenWidth   = getWidth();
    public final int screenHeight = getHeight();
    public Panel board;
    public Panel[] sprites;
    public Panel bonusSprite;
    public Panel[] columnSprites;
    public Image coinImage;
    public Image overlayImage;
    public Sprite bulletSprite;
    public Sprite cursorSprite;
    public Sprite particleSprite;
    public Sprite dropTimer2;
    public Sprite gateSprite;
    public Sprite coinSprite;
    public Sprite dropAnimator;
    public Sprite dialSprite;
    public Sprite bonusWidget;
    public Sprite blinkSprite;
    public Vector enemies;
    public Vector bullets;
    public Vector shapeList;
    public Vector effects;
    public String languageCode;
    public byte[][] board2;
    public byte[][] diceFaces;
    public byte[] musicBytes;
    public byte achievementFlags;
    public byte[] cardIds;
    public byte[] cardValues;
    public byte queueStep;
    public byte hoverCard;
    public byte dragCard;
    public byte currentIndex;
    public short[] cardCosts;
    public int progress;
    public int cameraY;
    public int score;
    public int pieceY;
    public int garbageCount;
    public int pendingCount;
    public int activeCount;
    public int columnCount2;
    public int[] cardPositions;
    public int dragTarget;
    public int dragSlot;
    public int boardX;
    public int[] colorIndices;
    public int[] offsetY;
    public int[] cardFaces;
    public int blinkStep;
    public int cursorIndex;
    public int animTicks;
    public int gravity;
    public int[] amplitudes;
    public int pendingAction2  = -1;
    public int maxStack;
    public int difficulty;
    public int bulletCount;
    public int level;
    public int rowOffset;
    public int bonus2;
    public int bonusTimer2;
    public int eventType2;
    public int messageId;
    public int animFrame;
    public int fallSpeed;
    public int cooldown;
    public int bonusTimer;
    public int bannerY;
    public int bannerSpeed;
    public int[] angleOffsets;
    public int bannerColor;
    public int moveDir;
    public int jumpDir;
    public static int gameMode;
    public long dropInterval;
    public long comboStart;
    public long flashStart;
    public long lastMoveTime;
    public long idleTimeMs;
    public long bonusDuration;
    public long clockMs;
    public long delayMs;
    public long eventStart2;
    public long eventStep;
    public long elapsedMs2;
    public boolean allowOverlap;
    public boolean actionDone;
    public boolean busy;
    public boolean autoDrop;
    public boolean ended2;
    public boolean fastMode;
    public boolean bonusRound;
    public boolean hintShown;
    public boolean dirty;
    public boolean dropRequested;
    public boolean canRestart;
    protected static final int[] bounceFrames = { 0, 1, 2, 3, 4, 3, 2, 1, 0};
    long lastKeyMs = 0L;

    /**
     * Queues a card (shape index and value) in a 20-slot ring: queueStep is the write slot,
     * hoverCard the read slot and dragCard the count.
     */
    public void enqueueKey( int type, int index )
    {
    	if ( getCurrentSound() == 184 || exiting )
      ;
        else
      playSound( 1 , 184, 1, true );

        // An empty queue rewinds both ends to slot 0.
        if ( dragCard == 0 )
        {
            queueStep   = 0;
            hoverCard = 0;
        }

        cardIds[queueStep        ] = (byte)type;
        cardValues[ queueStep ] = (byte)index;
        dragCard++;

        // The count is capped at 20 but the write slot still wraps, so a 21st entry overwrites the
        // oldest unread slot.
        if ( dragCard > 20 )
        dragCard = 20;

        queueStep++;
        if ( queueStep >= 20 )
            queueStep = 0;
    }
    
    /**
     * Shows the card at the read slot: sets its label and, if the shape has a grid, builds
     * bonusSprite from its row masks centred on 93, 99. It also resets the banner to slide from y
     * 33.
     */
    public void showPreview() {

       coinSprite.setVisible(true);

       Shape q = (Shape)shapeList.elementAt( cardIds[ hoverCard ] );

       currentIndex = cardIds[ hoverCard ];

        
        // Shapes with textId 214 take their label from the text at 214 plus the card value, so
        // each value has its own text.
        if ( q.textId == 214 )
            languageCode = loadText( q.textId + cardValues[ hoverCard ] );
        else
            languageCode = ( (Shape)shapeList.elementAt( currentIndex  ) ).label;
       
        if ( q.columns != 0 )
        {
            bonusSprite = new Panel( q.columns, q.rows, coinImage , 8, 8 );

            // each row mask is read from bit 0x80 downwards, one bit per column
            for ( int i = 0; i < q.rows; i++ )
            {
        short bits = q.rowMasks[ i ];
                for ( int j = 0; j < q.columns; j++ )
                {
                    // Each row mask is a short, so only the low 8 bits are columns; a shape wider
                    // than 8 columns reads zero bits past the eighth.
                    if ( ( bits & 0x80 ) > 0 )
            bonusSprite.setCell( j, i, cardValues[ hoverCard ] + 1 );

                    bits <<= 1;
                }
            }
            
            bonusSprite.setOrigin(93-(bonusSprite.getWidth() / 2),99-(bonusSprite.getHeight() / 2));
        }

        bannerY = 33;
 bannerSpeed = 1;
         for(int i=0;i<3;i++){
                 angleOffsets[i]=i*33;
        }
        bannerColor = 0xFFFF00;
    }
    
    
    /**
     * Runs the card at the read slot, then takes it off the queue. An unknown action returns
     * before dequeuing, so that card stays at the head.
     */
    public void processQueuedAction()
    {
       
        Shape     q     = (Shape)shapeList.elementAt( cardIds[ hoverCard ] );
       

        // In state 2, set from update3, adding weight is switched off for every action.
        if ( bulletCount != 2 )
       addWeight( 5 );
        
        switch( q.action )
        {
            case 1:
                actionDone = collectCells( cardValues[ hoverCard ] + 1 );
                break;
            
            case 2:
            { 
                int dropRow     = 0;
                
                int columnCount = 0;
                
                // pick the fullest row
                for ( int i = 14; i >= 0; i-- )
                {
                    int count = 0;
                    
                    for ( int j = 0; j < 7; j++ )
                    {
                        if ( board2[ i ][ j ] != 0 )
                            count++;
                    }
                    
                    if ( count > columnCount )
                    {
                        columnCount    = count;
                        dropRow = i;
                    }
                }
                
                if ( columnCount > 0 )
                {
                    // A negative dragTarget means no removal is running; a running one is appended
                    // to rather than restarted.
                    if ( dragTarget < 0 )
                    {
                        dragTarget = 0;
                        dragSlot   = 0;
                    }

                    fastMode = true;
                    
                    for ( int j = 0; j < 7; j++ )
                    {
                        if ( board2[ dropRow ][ j ] != 0 )
                        {
                            cardPositions[ dragTarget ] = j + dropRow * 7;
                            dragTarget++;
                        }
                    }

                    actionDone = true;
                    
                    // Reached only if nothing was appended, which puts the markers back to idle.
                    if ( dragTarget == 0 )
                    {
                        dragTarget = -1;
                        dragSlot   = -1;
                    }
                }
            }
            break;
            
            case 3:
            {
                int pieceMask = 0;
                int columnCount = 0;
                
                // pick the fullest column, preferring the one nearest the centre
                for ( int i = 6; i >= 0; i-- )
                {
                    int count = 0;
                    
                    for ( int j = 0; j < 15; j++ )
                    {
                        if ( board2[ j ][ i ] != 0 )
                            count++;
                    }
                    
                    // On equal counts the column closer to the centre column 3 wins.
                    if ( count > pieceMask || ( count == pieceMask 
                        && Math.abs( 3 - i ) < Math.abs( 3 - columnCount ) ) )
                    {
                        pieceMask    = count;
                        columnCount = i;
                    }
                }
                
                if ( pieceMask > 0 )
                {
                    if ( dragTarget < 0 )
                    {
                        dragTarget = 0;
                        dragSlot   = 0;
                    }
                    
                    fastMode = true;
                    
                    for ( int i = 0; i < 15; i++ )
                    {
                        if ( board2[ i ][ columnCount ] != 0 )
                        {
                            cardPositions[ dragTarget ] = columnCount + i * 7;
                            dragTarget++;
                        }
                    }
                    
                    actionDone        = true;
                    
                    if ( dragTarget == 0 )
                    {
                        dragTarget = -1;
                        dragSlot   = -1;
                    }
                }
            }
            break;
            
            case 4:
            {
                int columnPieces = 0;
                int columnCount = 0;
                
                for ( int i = 6; i >= 0; i-- )
                {
                    int count = 0;
                    
                    for ( int j = 0; j < 15; j++ )
                    {
                        if ( board2[ j ][ i ] != 0 )
                            count++;
                    }
                    
                    if ( count > columnPieces || ( count == columnPieces 
                        && Math.abs( 3 - i ) < Math.abs( 3 - columnCount ) ) )
                    {
                        columnPieces = count;
                        columnCount = i;
                    }
                }
                
                if ( columnPieces > 0 )
                {
                    fastMode = true;
                    
                    if ( dragTarget < 0 )
                    {
                        dragTarget = 0;
                        dragSlot   = 0;
                    }
                    
                    // Position 98 is row 14, column 0 (98 = 14 * 7), so this targets the bottom
                    // cell of the chosen column only.
                    cardPositions[ dragTarget ] = columnCount + 98;
                    dragTarget++;
                    
                    actionDone = true;
                }
            }
            break;
            
            case 5:
                shuffleBoard();
                actionDone = findMatches( false );
                break;
                
            case 6:
            	 if ( bulletCount != 2 )
                addWeight( 15 );
                break;
                
            case 7:
            	 if ( bulletCount != 2 )
                addWeight( 10 );
                break;
                
            case 8:
                lastMoveTime = System.currentTimeMillis();
                
                updateDropDelay();
                break;
                
            case 9:
                collectFilledCells();
                break;
            case 11:
                clearCells( cardValues[ hoverCard ] + 1 );
                actionDone = findMatches( false );
                break;
            default:
                return;
            }
            
        animFrame  = 5;
        dropRequested  = true;
        
        
        // The read slot is advanced without a wrap at 20; the empty-queue check below is what
        // brings it back to 0.
        dragCard--;
        hoverCard++;
        
        if ( dragCard == 0 )
        {
            queueStep   = 0;
            hoverCard = 0;
        }
    }

    /**
     * Per-frame update. elapsed is in milliseconds, and a jump over 1000 ms after the first frame
     * is replaced by the previous frame's value so a pause doesn't skip animations.
     */
    public void update3( long elapsed )
    {
    	if(lastKeyMs > 0 && elapsed > 1000)
    		elapsed = lastKeyMs;
    	
    	lastKeyMs = elapsed;
    	
        // Vertical bob of 6 plus 0 to 4 steps of 7 pixels, advancing every second tick.
        board.setPosition( boardX, 6 + animTicks/2 % 5 * 7 ); 
        
        for ( int i = 0; i < 7; i++ )
            columnSprites[ i ].setPosition( offsetY[ i ], 6 + (animTicks/2 % 5) * 7 );
        
        for ( int i = 0; i < sprites.length; i++ )
            sprites[ i ].setPosition( colorIndices[ i ], 6 + (animTicks/2 % 5) * 7 );
        
        
        
        if ( bonusTimer > 0 )
        	bonusTimer -= elapsed;
        
        if ( jumpDir < 0 )
        {
        	placeCursor();
            jumpDir = 2500 + Settings.randomInt( 2500 );
        }
        else
        	jumpDir -= elapsed;
        
        if ( bonusWidget.isAnimating() )
        {
        	bonusWidget.update( elapsed );
            
        	if ( bonusWidget.isFinished() )
        		bonusWidget.setVisible( false );
        }
        
        // On even ticks blinkStep goes through 0 to 5 then resets; on finishing it redraws every
        // board2 piece except empty and type 6.
        if ( blinkStep >= 0 && animTicks % 2 == 0 )
        {
            if ( blinkStep < 6 )
            {
                for ( int i = 0; i < 5; i++ )
            	    board.setPosition( cardFaces[ i ], ( blinkStep * 7 ) + i + 1 );
            }
            else
            {
                blinkStep = -1;
                
                for ( int i = 0; i < 15; i++ )
                {
                    for ( int j = 0; j < 7; j++ )
                    {
                byte piece;
                        
                        if ( ( piece = board2[ i ][ j ] ) > 0 && piece != 6 )
            		board.setCell( j, i, piece );
                    }
                }
            }
            
            blinkStep++;
        }
        
        int prevSpeed = fallSpeed;
        
        // An active event forces frame 12; otherwise progress picks frame 7, 0 or 10. The middle
        // band also has about a 3% chance each for frames 2 and 3.
        if ( eventType2!=0)
            fallSpeed = 12;
        else if ( progress < 33 )
            fallSpeed = 7;
        else if ( progress < 66 )
        {
            fallSpeed = 0;
            
            int randomSpin = Settings.randomInt(100);
            
            if ( randomSpin < 3 )
            {
                animFrame       = 2;
                dropRequested        = true;
            }
            else if ( randomSpin < 6 )
            {
                animFrame       = 3;
                dropRequested        = true;
            }
        }
        else
            fallSpeed = 10;
        
        
        dropTimer2.update( elapsed );
        
        // A requested frame is shown once the current one finishes, or at once if the idle frame
        // is still showing (dirty); the idle frame then returns when it ends or when the speed
        // band changes.
        if ( dropRequested && (dirty || dropTimer2.isFinished() ) )
        {
            dropTimer2.setFrame( animFrame );
            dirty = false;
            dropRequested     = false;
        }
        
        if ( !dirty && dropTimer2.isFinished() || (prevSpeed != fallSpeed && dirty ) )
        {
            dropTimer2.setFrame( fallSpeed );
            dirty         = true;
        }
        
        // Removes one queued cell every second tick: cardPositions holds row * 7 + column, so 23
        // is row 3, column 2.
        if ( animTicks % 2 == 0 && dragSlot >= 0 )
        { 
                Sprite particle = new Sprite( particleSprite );
                
                particle.setFrame( fastMode ? 1 : 0 );
                
                int pieceX = cardPositions[ dragSlot ] % 7;
                int columnCount = cardPositions[ dragSlot ] / 7;
                
                // Screen position uses 24-pixel cells with row 3 at y 16, so rows above 3 lie off
                // the top.
                particle.setPosition(( 9 + 2 ) + pieceX * 24,
                                       16 + (columnCount - 3 ) * 24 );
                
                if ( !fastMode )
                {
                    for ( int i = 0; i < 3; i++ )
                    {
                        int[] particle2 = createParticle((9 + 2 ) + pieceX * 24 + Settings.randomInt( 24 / 2 ), 
                                                          16 + (columnCount - 3 ) * 24 + Settings.randomInt( 24 / 2 ), 
                                                          board2[ columnCount ][ pieceX ] - 1, 0 );                        

                    
                        // At most 20 enemy particles exist at once.
                        if ( enemies.size() >= 20 )
                            break;
                        
                        enemies.addElement( particle2 );
                    }
                }
                
                vibrate2(200L);
                
                board2[ columnCount ][ pieceX ] = 0;
                
    	    board.setCell( pieceX, columnCount, 0 );
            
            addToLayer( activeCount, particle );
              
                dragSlot++;
                
                // Once the last queued cell is taken, the removal returns to idle and fastMode
                // clears.
                if ( dragSlot == dragTarget )
                {
                    dragSlot = -1;
                    dragTarget   = -1;
                    fastMode        = false;
                }
        }
        

        if ( layerSize( activeCount ) > 0 )
        {
        	int sound = getCurrentSound();
        	
        	if ( sound != 177 && sound != 184 && sound != 186 && !exiting )
        		playSound( 1, 177, -1, true );
        	
            for ( int i = 0; i < layerSize( activeCount ); i++ )
            {
                Sprite particle = getLayerItem( activeCount, i );
                
                particle.update( elapsed );
                
                if ( particle.isFinished() ) {
                	
                    removeFromLayer( activeCount, i-- );
                    
                    // bonusRound starts the cooldown only after the last particle is gone and no
                    // removal is pending.
                    if ( layerSize( activeCount ) == 0 && dragSlot < 0 )
                    	bonusRound = true;
                }
            }
        }
        
        int garbageSize = layerSize( garbageCount );
        
        if ( garbageSize > 0 && layerSize( activeCount ) <= 0 && dragSlot < 0 
            )
        {
            gravity++;
            
            if ( bulletSprite == null )
            ;
   
            if ( cursorSprite == null )
            ;
            cursorSprite.update( elapsed );
            vibrate2(200L);
            int spriteX = cursorSprite.getX();
            int spriteY = cursorSprite.getY();
            
            // pieces fly outwards along a circle; the table holds sine values scaled to 127
            for ( int i = 0; i < garbageSize; i++ )
            {
                Sprite sprite = getLayerItem( garbageCount, i );
                
                // Positions follow a spread pattern: index i's phase is 256 * i / columnCount2 and
                // grows by 10 per gravity step; +64 adds a quarter turn for x.
                sprite.setPosition( spriteX + 
                                      (gravity * amplitudes[ i ]
                                      * noiseTable[ ( ( 256 * i ) / columnCount2 + 64 
                                      + (gravity * 10) ) % 256 ]) / 127,
                                    spriteY - 
                                      (gravity * amplitudes[ i  ]
                                      * noiseTable[ ( ( 256 * i ) / columnCount2 
                                      + (gravity * 10) ) % 256 ]) / 127 );
                
                sprite.update( elapsed );
                
                if ( sprite.isFinished() )
                {
                    removeFromLayer( garbageCount, i-- );
                    garbageSize--;
                }
            }
        }
            // The cooldown only runs down once every removal and fly-out is finished, so
            // dropBlocks never runs under live animations.
            if ( cooldown > 0 && bonusRound && layerSize( activeCount ) <= 0 
            && dragSlot < 0 && layerSize( garbageCount ) <= 0 )
                cooldown -= elapsed;
        
        if ( bonusRound && cooldown <= 0  )
        {
            bonusRound = false;
            
            if ( getCurrentSound() == 177 )
              stopAllSounds();
            
            dropBlocks();
            actionDone = findMatches( false );
        }
        
        if ( flashStart != -1 && bullets.size() < 20 )
        {
            int[] bullet = createParticle( 95, screenHeight / 3, 
                                  Settings.randomInt( 5 ), 1 );
            
            bullets.addElement( bullet );
        }
        
        for ( int i = 0; i < enemies.size(); i++ )
        {
            if ( updateParticle( (int[])enemies.elementAt( i ) ) )
                enemies.removeElementAt( i-- );
        }
        
        for ( int i = 0; i < bullets.size(); i++ )
        {
            if ( updateParticle( (int[])bullets.elementAt( i ) ) )
                bullets.removeElementAt( i-- );
        }
        
        if ( gameMode != 0 )
        {
            for ( int i = 0; i < layerSize( pendingCount ); i++ )
            {
                Sprite effect2 = getLayerItem( pendingCount, i );
                
                effect2.update( elapsed );
                
                if ( effect2.isFinished() )
                    removeFromLayer( pendingCount, i-- );
            }
        }
        
        // The next queued card is previewed only while no removal runs, and it is applied 3000 ms
        // later.
        if ( dragSlot < 0 && dragCard > 0 && comboStart == -1 )
        {
            comboStart = System.currentTimeMillis();
            showPreview();
        }
        
        if ( lastMoveTime != -1 && 
            System.currentTimeMillis() - lastMoveTime > 20000 )
            lastMoveTime = -1;
        
        if ( comboStart != -1 )
        {
            if ( System.currentTimeMillis() - comboStart > 3000 )
            {
                processQueuedAction();

                comboStart = -1;

                coinSprite.setVisible( false );

                dialSprite.setVisible( true );
                dialSprite.setSequence( 0 );

                blinkSprite.setVisible( true );
                blinkSprite.setFrame( 0 );

                moveDir = 30;
            }
            else
            {
                coinSprite.update( elapsed );
                
                if ( bannerSpeed != 0 )
                {
                    for ( int i = 0; i < 3; i++ )
                    {
                        if ( i == 0 )
                    angleOffsets[ i ] -= 5;
                        else if ( i == 1 )
                    angleOffsets[ i ] -= 11;
                        else if ( i >= 2 )
                    angleOffsets[ i ] -= 17;
                    }
                    
                    // Banner moves bannerSpeed * elapsed / 4 pixels: it slides down to 160,
                    // bounces, and stops back at 33.
                    bannerY += bannerSpeed * elapsed / 4;
                    
                    if ( bannerY <= 33 )
                    {
                        bannerSpeed = 0;
                        bannerY         = 33;
                    }
                    
                    if ( bannerY >= 20  + 140 )
                    {
                        bannerSpeed *= -1;
                        bannerY         = 20  + 140;
                    }
                }
                
                bannerColor += elapsed;
                
                if ( bannerColor > 0xFFFFFF )
                    bannerColor = 0xFFFF00;
            }
        }
        else
        {
            dialSprite.update( elapsed );
            
            if ( dialSprite.isFinished() )
                dialSprite.setVisible( false );

                blinkSprite.update( elapsed );

                if ( blinkSprite.isFinished() )
                    blinkSprite.setVisible( false );
            else
                moveDir++;
        }
        
        
        // move the shown progress one step towards its target
        if ( cameraY != progress )
            progress += ( cameraY - progress ) 
                         / Math.abs( ( cameraY - progress ) );
        
        if ( cursorIndex >= 0 )
        {
            cursorIndex++;
            
            if ( cursorIndex >= bounceFrames.length )
                cursorIndex = -1;
        }
        else
            cursorIndex = -1;
        
        if ( bulletCount == 1 || bulletCount == 2 )
            gateSprite.update( elapsed );
        
        // When progress reaches 99 with pieces left, mode switches to state 2: sounds restart, a 3
        // s message shows, and bit 1 of achievementFlags makes the hint show once.
        if ( gameMode != 0 && progress >= 99 && bulletCount == 0 && !isBoardEmpty()
                && !autoDrop )
        {
        	if ( getCurrentSound() != 165 && !exiting )
        		playSound( 0, 165, -1, true );
        	
        	if ( getCurrentSound() != 184 && !exiting )
        		playSound( 1, 184, 1, true );

        
        bulletCount       = 2;
        idleTimeMs         = 3000;
        bonusDuration  = 30000;

    // Interval is cut by 200 ms only while still above 500, so outside mode 1 it goes no lower
    // than 301.
    if ( bonus2 > 500 && gameMode != 1 )
        bonus2 -= 200;

        messageId   = 249;
        effects.removeAllElements();
        elapsedMs2 = 3000;

        gateSprite.setVisible( true );

        dropAnimator.setVisible( true );
        dropAnimator.setSpeed( 0 );

        if (  (achievementFlags & 1) == 0 )
        {
            achievementFlags |= 1;

            hintShown = true;
        }
        }

        if (  gameMode != 0 && bulletCount == 2 )
        {

            tick(elapsed);
        }


        if ( !actionDone )
            busy = false;
        
        if ( messageId > 0 || elapsedMs2 >= 0 )
        {
            elapsedMs2 -= elapsed;
            
            if ( elapsedMs2 <= 0 )
                messageId = -1;
        }
        
        // A cleared board in state 0 or 1 builds a new level and enters state 1; bit 2 makes that
        // hint show once.
        if ( gameMode != 0 
            && ( bulletCount == 0 || bulletCount == 1 ) && actionDone && 
            !busy && isBoardEmpty() )
        {
        	if ( getCurrentSound() != 164 && !exiting )
        		playSound( 0, 164, -1, true );
        	
        	if ( getCurrentSound() != 184 && !exiting )
        		playSound( 1, 184, 1, true );

            
            generateLevel();
            messageId = 209;
            effects.removeAllElements();
            elapsedMs2       = 3000;
            gateSprite.setVisible( true );
            
            bulletCount = 1;
            
 if (  (achievementFlags & 2) == 0 )
            {
                achievementFlags |= 2;
                hintShown = true;
            }
        }
        
        // Leaving state 1 rolls new dice and writes the three faces into column 0 of sprites[0].
        if ( gameMode != 0 && bulletCount == 1 
            && !actionDone && allowOverlap )
        {
        	if ( getCurrentSound() != 163 && !exiting )
        		playSound( 0, 163, -1, true );
        	
        bulletCount = 0;
        diceFaces[ 0 ] = rollDice();

       for ( int i = 0; i < 3; i++ )
                sprites[ 0 ].setCell( 0, i, diceFaces[ 0 ][ i ] );
            
       gateSprite.setVisible( false );
            messageId = -1;
        }
        
        if ( pieceY == 3 && !ended2 )
        {
            pendingAction2 = 0;
            ended2   = true;
        }
        
        if ( clockMs >= 0 )
            animateColumns();
        
       
        
        // Once per bonus2 ms, weight goes down by one outside state 2.
        if ( System.currentTimeMillis() - delayMs >= bonus2 )
        {
            delayMs = System.currentTimeMillis();
            
            if ( bulletCount != 2 )
           addWeight( -1 );
        }
        
        if ( ( gameMode == 1 || gameMode == 2 ) && bulletCount != 1 && bulletCount != 2 
            && dragCard == 0 && flashStart == -1 && !actionDone &&
            !autoDrop )
            maybeTriggerEvent();
    }
    
    /**
     * Only starts a timed garbage event (eventType2 2) at most once every 10 s and only while
     * progress is below 30. Lower progress makes the event both likelier and longer.
     */
    public void maybeTriggerEvent() {

        if ( eventType2 == 0 && (System.currentTimeMillis() - eventStart2
            >= 10000) )
        {
            int typeChance = 0;

            if (  progress < 10 )
                typeChance = 75;
            else if (  progress < 20 )
                typeChance = 50;
            else if (  progress < 30 )
                typeChance = 30;

            if ( typeChance > 0 )
            {
                // The timestamp is reset whenever a roll is made, even if the roll fails, so a
                // failed roll also waits another 10 s.
                eventStart2 = System.currentTimeMillis();

                if ( Settings.randomInt( 100 ) < typeChance )
                {
                    // Duration in ms: progress 10 gives (30 - 10) * 500 / 2 = 5000.
                    bonusTimer2 =  (30 - progress) *500 / 2;
                    eventType2   = 2;


                    // -1 makes the first garbage row come on the next call instead of after 500
                    // ms.
                    eventStep = -1;
                }
            }
        }
        else if ( eventType2 == 2)
        {
            if ( System.currentTimeMillis() - eventStart2 >= bonusTimer2 )
            {
                bonusTimer2 = 0;
                eventType2  = 0;

                eventStart2 = System.currentTimeMillis();
            }
            else if ( eventStep == -1 || System.currentTimeMillis() - 
                eventStep >= 500 )  
            {
                eventStep = System.currentTimeMillis();

                // While the event lasts, one garbage row is added every 500 ms.
                addGarbageRow();
            }
        }
    }
    
    /**
     * Derives dropInterval in milliseconds from difficulty, or from level in mode 1. A recent move
     * from action 8 (lastMoveTime set) lowers the mode 1 score by 3 and then doubles the result.
     */
    public void updateDropDelay()
    {
        int score = ( gameMode == 1 ? level : difficulty );
        
        if ( lastMoveTime != -1 )
            score -= 3;
            
        if ( gameMode != 1 )
        {
            // Outside mode 1, each difficulty step above 1 takes 10% off 2000 ms, with a floor of
            // 150; difficulty 3 gives 2000, 1800, then 1620.
            dropInterval = 2000;
            
            for ( int i = 0; i < difficulty - 1; i++ )
            {
                dropInterval = ( dropInterval * 90 ) / 100;
                
                if ( dropInterval < 150 )
                {
                    dropInterval = 150;
                    break;
                }
            }
        }
        else
        {
            if ( score <= 1 )
                dropInterval = 2000;
            else
                dropInterval = Math.max( 2000 - score * 200, 200 );
        }
        
        if ( lastMoveTime != -1 )
            dropInterval *= 2;
    }
    
    /**
     * Drops a type 7 piece onto the lowest free cell of a random column. The scan never goes above
     * row 3; if a column is full down to there, the loop tries another random column.
     */
    public void addGarbageRow()
    {
        int row, column;
        
        // find the lowest free cell of a random column, retrying while the column is full
        do
        {
      column = Settings.randomInt( 7 );

            for ( row = 14; row > 3 && board2[ row ][ column ] != 0; row-- )
            {
            }
        }
        while ( board2[ row ][ column ] != 0 );
        
        // Type 7 is written to both board2 and the drawn board so they stay in step.
        board2[ row ][ column ] = 7;
        
        board.setCell( column, row, 7 );
        vibrate2(200L);
    }

    /**
     * Empties board2 and the board panel and sets up musicBytes, the order in which animateColumns
     * drops the seven columns. With animate set, only row 14 is cleared and its columns are sorted
     * by whether that cell held a piece.
     */
    public void resetBoard( boolean animate )
    {
        // Start time for animateColumns; it must be set before the columns are cleared so the fall
        // offsets begin at zero.
        clockMs = System.currentTimeMillis();
        
        maxStack     = 0;
        
        int columnCount = 0;
        int count          = 0;
        // With animate set, occupied columns fill musicBytes from the front and empty ones from
        // index 6 backwards, so the two groups never overlap in the seven slots.
        int count2        = 6;
        
        for ( int i = 6; i >= 0; i-- )
        {
            int stackSize = 0;
            
            for ( int j = 14; j >= 0; j-- )
            {
                if ( board2[ j ][ i ] != 0 )
                    stackSize++;
                
                // Type 6 cells are shown with the column's offsetY value rather than the stored
                // byte; with animate set only row 14 is drawn.
                columnSprites[ i ].setCell( 0, j, animate && j != 14 ?
                                               0 : ( board2[ j ][ i ] == 6 ? 
                                                     offsetY[ i ] : 
                                                     (int) board2[ j ][ i ] ) );

                // The clear and the musicBytes sorting happen per cell in the same inner loop, so
                // row 14 is read before it is zeroed.
                if ( !animate || j == 14 )
                {
                              if ( animate )
                {
                    if ( board2[ j ][ i ] != 0 )
                    {
                        musicBytes[ count ] = (byte)i;
                        count++;
                    }
                    else
                    {
                        musicBytes[ count2 ] = (byte)i;
                        count2--;
                    }
                }
               
                    board2[ j ][ i ] = 0;
                    
        		board.setCell( i, j, 0 );
                }
            }
            
            // Strict greater-than keeps the rightmost tallest column on ties, since columns are
            // scanned from 6 down to 0.
            if ( stackSize > maxStack )
            {
                maxStack      = stackSize;
                columnCount = i;
            }
            
            cardCosts[ i ] = 0;
        }
        
        // order the columns outwards from the tallest one
        if ( !animate )
        {
            // Example: tallest column 2 gives r 4 and l 2, so the order is 2, 3, 1, 4, 0, 5, 6;
            // after the nearer side runs out only the far side adds entries.
            int r = 6 - columnCount, l  = columnCount;
            
            // On equal distances the right-hand neighbour goes first.
            boolean rightDir = ( r >= l );

            int dir  = ( rightDir ? r : l );

            musicBytes[ 0 ] = (byte)columnCount;

            for ( int k = 1, i = 1; i <= dir; i++ )
            {
                if ( rightDir  && columnCount + i < 7 )
                {
                    musicBytes[ k ] = (byte)( columnCount + i );
                    k++;
                }

                if ( columnCount - i >= 0 )
                {
                       musicBytes[ k ] = (byte)( columnCount - i );
                    k++;
                }
                
                if ( !rightDir && columnCount + i < 7 )
                {
                    musicBytes[ k] = (byte)( columnCount + i );
                    k++;
                }
            }
        }
    }
    
   
    /**
     * Advances the column drop animation started by resetBoard: each column's offset grows with
     * the square of its own elapsed time, so columns fall with acceleration.
     */
    public void animateColumns()
    {
        long elapsed = System.currentTimeMillis() - clockMs;
        
        for ( int i = 6; i >= 0; i-- )
        {
            // Columns start one after another in musicBytes order, 100 ms apart, or 200 ms apart
            // when autoDrop is set; a column whose start is still ahead gets offset 0.
            long duration = elapsed - i * ( autoDrop ? 200 : 100 );
            // Offset is elapsed squared shifted right by 10, roughly ms squared over 1024; 320 ms
            // gives 102400 >> 10 = 100.
            cardCosts[ musicBytes[ i ] ] = (short)(int)( duration > 0L ? 
                ( duration * duration ) >> 10 : 0L );
        }
        
        // The animation ends once the last column in the order has fallen past the tallest stack's
        // height, (maxStack + 1) * 24 + 15; with maxStack 4 that is 135.
        if ( (maxStack + 1) * 24 + 15 < cardCosts[ musicBytes[ 6 ] ] )
        {
            // Setting clockMs below zero stops update3 from calling animateColumns again.
            clockMs = -2;
            
            if ( autoDrop )
                canRestart = true;
        }
    }

}
