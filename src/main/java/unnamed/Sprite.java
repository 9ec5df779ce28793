/*
 * Models one game piece that has a level from 0 to 7 and a value whose range splits into three
 * states. It loads two rows of six frames for its level from image files and can tint them red on
 * request. It animates a move to one of nine lane slots and back again, and reports state changes
 * to its parent GameWorld: shade requests, level requests, flags and dialog events. The expected
 * order is: create it, call update(delta) and draw(g) each tick, start moves with moveFast or
 * moveSlow, and call dispose last. Image loading retries after freeing the tint buffer and the
 * world's caches, and falls back to one shared frame per row when memory is short.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.trzepwleb.HammerGame;

/**
 * Instances come only from the two create methods, because the constructor is private.
 */
final public class Sprite {

    /**
     * Set in the constructor and cleared by dispose. It receives shade and level requests, flag
     * changes and dialog events.
     */
    private GameWorld parent;

    final public byte level; // sprite level, 0-7
 
    /**
     * Fixed per level as getThreshold(2, level), for example 11 at level 0 and 31 at level 7.
     * setValue never stores anything above it.
     */
    private int maxValue; // max value for the current level
    /**
     * This field is public, so it can be written without setValue's checks. computeState resets a
     * negative value through setValue.
     */
    public int value; // current sprite value
    
    /**
     * Holds -128 after reset. startMove stores the slot passed to it.
     */
    public byte targetLane; // target slot of the current move
    /**
     * Values used: 0 idle at the origin, 2 moving toward a slot, 3 landed for one update, 4
     * waiting for the pause and block to clear, and 5 swinging back. update steps through them in
     * that order and then returns to 0.
     */
    private byte mode; // animation mode

    /**
     * Only loadFrames and setShade change this. The constructor and update compare computeState()
     * against it.
     */
    private byte shade; // 2 normal, 1 light tint, 0 strong tint (current tint)
    
    /**
     * Set by moveFast or moveSlow. It selects frame limits of 6 and 5 instead of 5 and 4 in
     * update.
     */
    private boolean fast;  // fast animation mode
    
    
    /**
     * setValue caps the initial value at maxValue. Passing Integer.MAX_VALUE here has the same
     * effect as the two-argument form.
     */
    public static Sprite create( GameWorld parentArg, byte levelArg, int initialValueArg ) {
        return new Sprite( parentArg, levelArg, initialValueArg );
    }
    
    // overload: create at max value
    public static Sprite create( GameWorld parentArg, byte levelArg ) {
        return new Sprite( parentArg, levelArg, Integer.MAX_VALUE );
    }

 
    /**
     * The order of steps matters. Frames load first because loadFrames sets shade and reset reads
     * frames[0][1]. parent is stored before anything that calls into it.
     */
    private Sprite( GameWorld parentArg, final byte levelArg, final int initialValueArg ) {

        this.parent = parentArg;
        this.level = levelArg;
  
        this.loadFrames( level );
  
        // Must run before setValue, since setValue caps against maxValue. For level 0 this gives
        // 11.
        this.maxValue = getThreshold( (byte)2, level );

        // Integer.MAX_VALUE is the marker the two-argument create passes, and it starts the sprite
        // full. Any other value larger than maxValue ends up capped anyway.
        if ( initialValueArg == Integer.MAX_VALUE ) {
            this.setValue( maxValue ); 
        } else {
            this.setValue( initialValueArg ); 
        }

        // Reports the starting state to the world only if it differs from the tint just loaded.
        // Both branches make the same call, so any difference leads to requestShade.
        final byte state 
            = this.computeState(); 
        if ( state != shade ) {            
            if ( state < shade ) {
                parent.requestShade( state ); 
            } else if ( state > shade ) {
                parent.requestShade( state ); 
            }
        }

        // Middle-slot orientation, kept until the first startMove sets it.
        direction = 1;
       
        // Example: a world index that selects base level 2, with this sprite at level 3, gives
        // isBelowBase false. canStepUp is true because 4 ≤ 4, and canStepDown is true because 2 ≥
        // 2.
        final byte worldLevel = parent.worldIndex; 
        if ( this.level < baseLevels[ HammerGame.clampIndex( worldLevel, 6 ) ] ) {
            isBelowBase = true; 
        } else {
            isBelowBase = false;              
        }
        
        if ( !this.isMaxLevel()  
            && clampedNext( level )
                <= (byte) ( baseLevels[ HammerGame.clampIndex( worldLevel, 6 ) ] + 2 )
        ) {
            canStepUp = true;        
        } else {
            canStepUp = false;                
        }  
            
        if ( !this.isMinLevel()
            && prevLevel( level ) 
                >= baseLevels[ HammerGame.clampIndex( worldLevel, 6 ) ]
        ) {
            canStepDown = true;                
        } else {
            canStepDown = false;                                        
        }    

        // Sets the idle position from parent's origin. It reads frames[0][1], so it must run after
        // loadFrames.
        this.reset();

        mode = 0;
    }
    
    /**
     * Always sets shade to 2, because the frames loaded here are untinted. If memory runs out,
     * the caches are released and every column of a row reuses frame 1. That means later animation
     * shows a single pose.
     */
    private void loadFrames( final byte level_ ) {
        this.shade = 2;
        try {
            // Row 1 takes framePathsA and row 0 takes framePathsB, with column i holding frame i.
            for ( byte i = 0; i < 6; i++ ) {
                this.frames[ 1 ][ i ]    
                    = loadFrame( level_, i );      
                this.frames[ 0 ][ i ]    
                    = loadAltFrame( level_, i );   
            }      
        } catch ( OutOfMemoryError err ) {
            // Images loaded before the failure are dropped, so the fallback starts from an empty
            // grid and as much free memory as possible.
            if ( frames != null ) {
                HammerGame.clearImageGrid( frames );
                frames = null;
            }
            parent.releaseCaches();

            releaseBuffer();
            HammerGame.collectGarbage();
            
            byte i;

            // low memory: a single frame per row
            frames = 
                new Image[2][6];

            // Frame 1 of each set is loaded once and shared by all six columns. The garbage pass
            // between the two loads frees room for the second. If loadFrame fails on its last
            // attempt here, the OutOfMemoryError leaves this method.
            final Image img0      
                 = loadFrame( level_, (byte) 1 );
            for ( i = 0; i < 6; i++ ) {
                frames[ 1 ][ i ]  
                    = img0;     
            }          
            HammerGame.collectGarbage();
            final Image img1      
                 = loadAltFrame( level_, (byte) 1 );
            for ( i = 0; i < 6; i++ ) {
                frames[ 0 ][ i ]  
                    = img1;           
            }    
        }          
    }
    
    /**
     * Makes up to three attempts. Before the second it frees the tint buffer, and before the third
     * it also releases the world's caches. A third failure lets OutOfMemoryError reach the caller.
     * The row index comes from the level and the column index from the frame number, each passed
     * through clampIndex with the table's size.
     */
    private Image loadFrame( final byte level_, final byte i ) {
        try {
            return HammerGame.loadImage( framePathsA
              [ HammerGame.clampIndex( level_, rowsA ) ]
              [ HammerGame.clampIndex( i, colsA ) ] ); 
        } catch ( OutOfMemoryError err ) {
            releaseBuffer();
            HammerGame.collectGarbage();
            try {
                return HammerGame.loadImage( framePathsA
                  [ HammerGame.clampIndex( level_, rowsA ) ]
                  [ HammerGame.clampIndex( i, colsA ) ] ); 
            } catch ( OutOfMemoryError err2 ) {
                parent.releaseCaches();
                releaseBuffer();
                HammerGame.collectGarbage();
                
                return HammerGame.loadImage( framePathsA
                  [ HammerGame.clampIndex( level_, rowsA ) ]
                  [ HammerGame.clampIndex( i, colsA ) ] ); 
            }
        }
    }
            
    /**
     * Loads the same way as loadFrame, with the same three attempts, but from framePathsB.
     */
    private Image loadAltFrame( final byte level_, final byte i ) {
        try {
            return HammerGame.loadImage( framePathsB
              [ HammerGame.clampIndex( level_, rowsB ) ]
              [ HammerGame.clampIndex( i, colsB ) ] ); 
        } catch ( OutOfMemoryError err ) {
            releaseBuffer();
            HammerGame.collectGarbage();
            try {
                return HammerGame.loadImage( framePathsB
                  [ HammerGame.clampIndex( level_, rowsB ) ]
                  [ HammerGame.clampIndex( i, colsB ) ] ); 
            } catch ( OutOfMemoryError err2 ) {
                parent.releaseCaches();
                releaseBuffer();
                HammerGame.collectGarbage();
                
                return HammerGame.loadImage( framePathsB
                  [ HammerGame.clampIndex( level_, rowsB ) ]
                  [ HammerGame.clampIndex( i, colsB ) ] ); 
            }
        }
    }

      
    /**
     * tintImage allocates a new buffer on its next call after this.
     */
    public final void releaseBuffer() {
        pixelBuffer = null;
    }
    
    /**
     * Call this last. It drops the parent link, which update, advance, retreat and getIcon can
     * dereference, and the frame grid that draw and reset read.
     */
    final public void dispose() {
        if ( frames != null ) {
            HammerGame.clearImageGrid( frames );        
            frames = null;     
        }            
        pixelBuffer = null; 

        parent = null;            

        System.gc();         
    }
    

    /**
     * Row 1 holds the framePathsA images and row 0 the framePathsB images. draw picks the row from
     * direction and the column from frameIndex. After a low-memory load, a row may hold one image
     * shared by every column.
     */
    private Image[][] frames 
            = new Image[ 2 ][ 6 ]; // 2 rows of 6 images
            
    /**
     * Kept between tintImage calls and reused when the next image has the same pixel count.
     */
    private int[] pixelBuffer; // temp tint buffer
            

    /**
     * Type 0 raises red by two thirds of its distance to 255, and type 1 by one third. Type 2
     * reloads the plain frames. Any other type, or a type equal to the current shade, leaves
     * everything unchanged.
     */
    public final void setShade(            
        final byte type // 0 strong tint, 1 light tint, 2 original
    ) {
        if ( type == shade ) {
            return;
        }
        int shift;
        switch ( type )
        {
            case 0:
                shift = 2;
                break;
            case 1:
                shift = 1;
                break;
            case 2:
                // loadFrames sets shade to 2 itself, so this returns before the final assignment
                // below.
                loadFrames( level );
                return;
            default:
                return;
        }
       
        // The frames are untinted only when shade is 2. Tinting frames that are already tinted
        // would stack the red shift, so the else branch reloads them from their files first.
        if ( shade == 2 ) {
            // tint the loaded frames in place
            for ( 
                byte i = 0   ;
                i < 6 ; i++ 
            ) {    
                // Each entry is replaced by a new tinted copy, so the untinted image is no longer
                // held by this grid.
                Image img_ = frames[ 1 ][ i ];
                this.frames[ 1 ][ i ]  = tintImage( img_, shift );               
            }
            for ( 
                byte i = 0   ;
                i < 6 ; i++ 
            ) {    
                Image img_ = frames[ 0 ][ i ];
                this.frames[ 0 ][ i ]  = tintImage( img_, shift );               
            }
        } else {
            // Frame 1 of both sets is tinted first and copied into every column. The grid is
            // therefore complete before the per-column loads, which may run out of memory.
            if ( frames != null ) {
                HammerGame.clearImageGrid( frames ); 
            }                                
            Image fr_0 = loadAltFrame( level, (byte) 1 );
            Image img_0 
                = tintImage( fr_0, shift );
            Image fr_1 = loadFrame( level, (byte) 1 );
            Image img_1 
                = tintImage( fr_1, shift );
            
            for ( 
                byte i = 0   ;
                i < 6 ; i++ 
            ) {    
                this.frames[ 1 ][ i ]  = img_1;               
            }
            for ( 
                byte i = 0   ;
                i < 6 ; i++ 
            ) {    
                this.frames[ 0 ][ i ]  = img_0;               
            }
                          
            // Works column by column. An OutOfMemoryError leaves the columns already done with
            // their own tinted frames and the rest showing frame 1.
            try {
                for ( 
                    byte i = 0   ;
                    i < 6 ; i++ 
                ) {
                    if ( i == 1 ) {
                        continue; // already set
                    }
                    Image fr = loadFrame( level, i );
                    Image img 
                        = tintImage( fr, shift );
                    this.frames[ 1 ][ i ]  = img;               
                }
                for ( 
                    byte i = 0   ;
                    i < 6 ; i++ 
                ) {
                    if ( i == 1 ) {
                        continue; // already set
                    }
                    Image fr = loadAltFrame( level, i );
                    Image img 
                        = tintImage( fr, shift );
                    this.frames[ 0 ][ i ]  = img;               
                }
            } catch ( OutOfMemoryError err ) {
                // keep the duplicated frames
            } 
        }
        // The buffer is only needed while tinting, so it is dropped once every frame is done.
        // shade records the new tint only after the frames have changed.
        releaseBuffer();
        shade = type;
    }
    
    // raises the red channel by shift0 thirds of its distance to 255
    private Image tintImage( 
        final Image img0, 
        final int shift0 
    ) {                
        // Example: red 90 with shift 1 becomes 90 + 165*1/3 = 145, and with shift 2 it becomes 90
        // + 330/3 = 200. Green, blue and alpha are unchanged.
        int width = img0.getWidth();
        int height = img0.getHeight();
        
        final int pixCount = width * height;

        // A buffer of the wrong size is dropped before allocating, so the old array need not fit
        // in memory beside the new one. Each retry frees more memory, and a third failure throws.
        if ( 
            pixelBuffer == null
                || 
            pixelBuffer.length 
                != pixCount
        ) {           
            pixelBuffer = null;
            
            try {
                pixelBuffer     
                    = new int[ pixCount ];
            } catch ( OutOfMemoryError err ) {
                pixelBuffer = null;
                pixelBuffer = null;
        
                HammerGame.collectGarbage(); 
        
                try {
                    pixelBuffer     
                        = new int[ pixCount ];
                } catch ( OutOfMemoryError err2 ) {
                    pixelBuffer = null;
                    parent.releaseCaches(); 
                    pixelBuffer = null;
                    
                    HammerGame.collectGarbage(); 
        
                    pixelBuffer = 
                        new int[ pixCount ];  
                }
            }
        }

        // The scan length equals the width, so pixel (x, y) lands at index y*width + x.
        img0.getRGB(
            pixelBuffer,
            0,
            width, 
            0, 
            0, 
            width, 
            height
        );
        
        final int shift_ = shift0;   
        int[] cols_ = pixelBuffer; 
            
        int r, l;
        
        for (
            int i1 = 0;
            i1 < cols_.length; i1++
        ) {
            r = (cols_[i1] >> 16) & 0xff;
            l = r + (255 - r) * shift_ / 3;
            if ( l > 255 ) l = 255;
            else if ( l < 0 ) l = 0;

            // The mask clears bits 16 to 23 only, so alpha, green and blue stay as read.
            cols_[i1] &= 0xff00ffff;
            cols_[i1] |= l << 16;
        }
        
        // processAlpha is true, so the transparency read by getRGB is kept.
        Image img_ = 
            Image.createRGBImage(
                cols_, width, height,                 
                true);
        return img_;        
    }
    

    /**
     * Eight rows, one for each level from 0 to 7, each with six frame names passed to
     * HammerGame.loadImage.
     */
    private static String[][] framePathsA = { 
        {        
            "h0-c0",
            "h0-c1",
            "h0-c2",
            "h0-c3",
            "h0-c4",
            "h0-c5"
        },
        {                        
            "h0c0",
            "h0c1",
            "h0c2",
            "h0c3",
            "h0c4",
            "h0c5"
        },
        {                        
            "h1c0",
            "h1c1",
            "h1c2",
            "h1c3",
            "h1c4",
            "h1c5"
        },
        {                        
            "h2c0",
            "h2c1",
            "h2c2",
            "h2c3",
            "h2c4",
            "h2c5"
        },
        {                        
            "h3c0",
            "h3c1",
            "h3c2",
            "h3c3",
            "h3c4",
            "h3c5"
        },
        {                        
            "h4c0",
            "h4c1",
            "h4c2",
            "h4c3",
            "h4c4",
            "h4c5"
        },
        {                        
            "h5c0",
            "h5c1",
            "h5c2",
            "h5c3",
            "h5c4",
            "h5c5"
        },
        {                        
            "h5+c0",
            "h5+c1",
            "h5+c2",
            "h5+c3",
            "h5+c4",
            "h5+c5"
        },
    };
           
    /**
     * Here 8 and 6. They are passed to clampIndex as the table bounds.
     */
    private static byte rowsA = (byte)framePathsA.length;
    private static byte colsA = (byte)framePathsA[ 0 ].length;


    /**
     * Same layout as framePathsA. These images go into row 0 of frames.
     */
    private static String[][] framePathsB = { 
        {        
            "h0-l0",
            "h0-l1",
            "h0-l2",
            "h0-l3",
            "h0-l4",
            "h0-l5"
        },
        {                        
            "h0l0",
            "h0l1",
            "h0l2",
            "h0l3",
            "h0l4",
            "h0l5"
        },
        {                        
            "h1l0",
            "h1l1",
            "h1l2",
            "h1l3",
            "h1l4",
            "h1l5"
        },
        {                        
            "h2l0",
            "h2l1",
            "h2l2",
            "h2l3",
            "h2l4",
            "h2l5"
        },
        {                        
            "h3l0",
            "h3l1",
            "h3l2",
            "h3l3",
            "h3l4",
            "h3l5"
        },
        {                        
            "h4l0",
            "h4l1",
            "h4l2",
            "h4l3",
            "h4l4",
            "h4l5"
        },
        {                        
            "h5l0",
            "h5l1",
            "h5l2",
            "h5l3",
            "h5l4",
            "h5l5"
        },        
        {                        
            "h5+l0",
            "h5+l1",
            "h5+l2",
            "h5+l3",
            "h5+l4",
            "h5+l5"
        },        
    };
           
    private static byte rowsB = (byte)framePathsB.length;
    private static byte colsB = (byte)framePathsB[ 0 ].length;


    /**
     * Indexes 0 to 7 return parent.icons at the same index. Any other value falls back to
     * icons[1].
     */
    public final Image getIcon (
        final int i
    ) {
        Image out;
        switch (  i ) {            
            case 0: 
                out = parent.icons[ 0 ];
                break;
            case 1:
                out = parent.icons[ 1 ];
                break;
            case 2:
                out = parent.icons[ 2 ];
                break;
            case 3:
                out = parent.icons[ 3 ];
                break;
            case 4: 
                out = parent.icons[ 4 ];
                break;
            case 5:
                out = parent.icons[ 5 ];
                break;
            case 6:
                out = parent.icons[ 6 ];
                break;
            case 7:
                out = parent.icons[ 7 ];
                break;
            default:
                out = parent.icons[ 1 ];
                break;
        }           
        return out;
    }
    
    /**
     * True in states 0 and 1, that is, whenever value is at most getThreshold(1, level). At level
     * 0 that limit is 7.
     */
    public final boolean isDamaged () {
        if ( computeState()
                == (byte)2 ) {
            return false;
        }
        return true;
    }
    
    public final boolean isMaxLevel () {
        if (level == 7) {
            return true;
        }
        return false;
    }
    private boolean isMinLevel () {
        if (level == 0) {
            return true;
        }
        return false;
    }

    public static boolean isLevelZero ( final byte levelArg ) {
        if (levelArg == 0) {
            return true;
        }
        return false;
    }
    /**
     * Example: 6 gives 7, and 7 stays 7.
     */
    public static byte clampedNext ( final byte levelArg ) {
        return ( byte ) Math.min( 
            (byte)(levelArg + 1),
            7);
    }

    /**
     * Equals clampedNext(level), which is already at most 7.
     */
    public final byte getNextLevel () {
        return ( byte ) Math.min( 
            clampedNext ( level ),
            7);
    }
    
    // next level, kept within the two levels above the world's base level
    public final byte clampNextLevel ( final byte levelArg ) {
        // levelArg only selects the world's base level. The step always starts from this sprite's
        // own level. Example: level 4 with base 1 gives next 5, which is capped to 3.
        final byte next 
            = clampedNext ( level );
        final byte min_ 
            = baseLevels[ HammerGame.clampIndex( levelArg, 6 ) ]; 
        final byte max_
            = (byte) (min_ + 2);
        if ( next > max_ ) {
            return max_;
        }
        if ( next < min_ ) {
            return min_;
        }
        return next;
    }   
    
    /**
     * Example: 3 gives 2, and 0 stays 0.
     */
    public static byte prevLevel ( final byte levelArg ) {
        return ( byte ) Math.max( 
            (byte)(levelArg - 1),
            0);
    }

    /**
     * Mirrors clampNextLevel: prevLevel(level) is held within the base level and base + 2.
     * Example: level 1 with base 3 gives 0, which is raised to 3.
     */
    public final byte clampPrevLevel ( final byte levelArg ) {        
        final byte prev
            = prevLevel ( level );
        final byte min_ 
            = baseLevels[ HammerGame.clampIndex( levelArg, 6 ) ]; 
        final byte max_
            = (byte) (min_ + 2);
        if ( prev > max_ ) {
            return max_;
        }
        if ( prev < min_ ) {
            return min_;
        }
        return prev;
    }   

    
    /**
     * Maps 7 to 14 onto 0 to 7 by subtracting 7. Every other input, including 0 to 6, returns 7.
     */
    public static byte toLocalLevel ( final byte levelArg ) {
        switch ( levelArg ) {
            case 14:
                return 7;
            case 13:
                return 6;
            case 12:
                return 5;
            case 11:
                return 4;
            case 10:
                return 3;
            case 9:
                return 2;
            case 8:
                return 1;
            case 7:
                return 0;
            default:
                return 7;
        } 
    }
        
    /**
     * Also 0, set for slots 0, 3 and 6, which draws row 0 unmirrored.
     */
    private byte direction; // 1 straight, 2 drawn mirrored
    
    // lowest level per world
    public final static byte[] baseLevels 
        = { 0, 1, 2, 3, 4, 5 
        };
            
    /**
     * Fixed at construction from parent.worldIndex. These flags do not follow later changes to
     * that index.
     */
    public final boolean isBelowBase;                
    public final boolean canStepUp;                
    public final boolean canStepDown;                
        
    /**
     * Set by advance once it requests level 7. Nothing in this class clears it.
     */
    public boolean maxedOut;
    
    /**
     * Counts advance calls, so each call requests a level one above the previous request.
     */
    public byte stepCount;


    /**
     * Example: level 5 with stepCount 0 requests 6. The next call requests 7 and sets maxedOut,
     * and any later call requests 7 again.
     */
    public final void advance() {
        final byte nextOne 
            = clampedNext( (byte)( level + stepCount ) );
        if ( nextOne == 7 ) {                            
            maxedOut = true;                            
        }
        stepCount++;
        parent.requestHammerLevel( nextOne );
    }    

    /**
     * Above level 0, this requests the level below and sets dropRequested. At level 0, prevLevel
     * returns 0, so the level is unchanged and the pause and resume flags are both set instead.
     */
    public final void retreat() {
        final byte current = level;
        byte prev = prevLevel( level );
        if ( prev < 0 ) {
            prev = 0;
        }
        if ( prev < current ) {
            parent.requestHammerLevel( prev );
            parent.flags.dropRequested = true;                
            return;
        }
        if ( prev <= current && current == 0 ) {
            parent.flags.pauseRequested = true;                    
            parent.flags.resumeRequested = true;                    
        }
    }    


    // per level: value widths of the three states
    private static byte[][] thresholds
        = 
            {
        /*   0  */ { 2,  6,  4},
        /*   1  */ { 2,  9,  4},
        /*   2  */ { 2,  9,  6},
        /*   3  */ { 3,  12, 6},
        /*   4  */ { 3,  12, 8},
        /*   5  */ { 3,  15, 8},
        /*   6  */ { 3,  15, 10},
        /*   7  */ { 4,  18, 10}
            };

    // upper value of state state, the sum of the widths up to it minus one
    final public static byte getThreshold (
        final byte state, final byte levelArg
    ) {
        // The cases fall through, so state 2 sums all three widths, state 1 the first two and
        // state 0 the first alone, each starting from -1. At level 0, state 0 gives 1, state 1
        // gives 7 and state 2 gives 11. Any other state returns 0.
        byte range_ = -1;    
        switch ( state ) 
            {
        default:
            range_ = 0;
            break;
        case 2:
            range_ += thresholds
                [ HammerGame.clampIndex( levelArg, 8 ) ]
                [ HammerGame.clampIndex( 2, 3 ) ]; 
        case 1 :
            range_ += thresholds
                [ HammerGame.clampIndex( levelArg, 8 ) ]
                [ HammerGame.clampIndex( 1, 3 ) ]; 
        case 0 : 
            range_ += thresholds
                [ HammerGame.clampIndex( levelArg, 8 ) ]
                [ HammerGame.clampIndex( 0, 3 ) ]; 
        }    
        return range_;
    }
    
    
    /**
     * At value 0 this passes -1, so setValue keeps the value at 0 and queues its dialog.
     */
    final public void decrement () {
        setValue ( value - 1 );                                                        
    }


    /**
     * Values above maxValue are capped at maxValue with no event. A value below zero is stored as
     * 0 and sends event 0x437 at level 0 or 0x436 at any other level. That makes decrement() at
     * value 0 send the event every time it is called.
     */
    private void setValue ( final int levelArg ) {
        if ( levelArg > maxValue ) {
            value = maxValue;
            return;            
        }
        if ( levelArg < 0 ) {           
            value = 0;        
            if ( isMinLevel() ) {
                parent.queueDialog( (short)0x437 ); 
            } else {
                parent.queueDialog( (short)0x436 ); 
            }       
            return;
        }
        value = levelArg;            
    }
    
    // three states of the current value
    private byte computeState() {
        // At level 0, values 0 to 1 are state 0, 2 to 7 are state 1, and 8 to 11 are state 2. A
        // negative value can come only from a direct write to value. It is reset to 0 through
        // setValue, which queues a dialog.
        if ( value < 0 ) {
            setValue( -1 );    
            return 0;
        }
        if ( value > maxValue ) {
            return (byte)2;
        }                
        if ( value > getThreshold( (byte)1, level ) ) {            
            return (byte)2;
        }
        if ( value > getThreshold( (byte)0, level ) ) {            
            return (byte)1;
        }            
        return (byte)0;
    }

    // moves the state by steps and sets the value to that state's upper bound
    public final void changeState( final int steps ) {
        // Example at level 0 with value 5 (state 1): steps +1 gives value 11, and steps -1 gives
        // value 1. Any result below state 0 keeps the value at 0 and queues setValue's dialog.
        int target = computeState() + steps;
        if ( target > 2 ) {
            target = 2;
        } else if ( target < 0 ) {
            setValue( -1 );
            return;
        }
        int newValue;
        switch ( target ) {
            case 0:
                newValue = getThreshold( (byte)0, level );
                break;
            case 1:
                newValue = getThreshold( (byte)1, level );
                break;
            case 2:
                newValue = getThreshold( (byte)2, level );
                break;
            default:
                newValue = maxValue;
                break;
        }
        setValue( newValue );
    }
    

    /**
     * Returns the left edge that centres a frame on arg, moved by the lane offset shiftX.
     */
    private int centerX ( final Image frame, final int arg ) {
        return ( ( arg - ( frame.getWidth() >> 1 ) ) + shiftX );
    }

    private static int centerY ( final Image frame, final int arg ) {
        // drawn 90 px above the anchor
        return ( ( arg - ( frame.getHeight() >> 1 ) ) - 90 );
    }


    /**
     * Example with a 60 by 80 frame: currentX becomes originX + 30 and currentY becomes originY +
     * 130. The centring in draw then undoes both, so the idle frame's top-left corner lands
     * exactly at parent's origin.
     */
    private void reset () {
        targetLane = -128;

        frameIndex = -128;
        // shiftX is cleared before centerX runs, because centerX adds it.
        shiftX = 0;                

        final Image img = frames[ 0 ][ 1 ];    
        final int diffX = centerX( img, parent.originX );
        final int diffX1 = parent.originX - diffX;
        currentX
            = parent.originX + Math.abs( diffX1 );

        final int diffY = centerY( img, parent.originY );
        final int diffY1 = parent.originY - diffY;
        currentY
            = parent.originY + Math.abs( diffY1 );
    }


    public final void update( int delta ) {
        switch ( mode ) {
            case 2: {
                // timer starts at 100, so moves and swings each last 100 units of delta, whatever
                // the distance.
                timer -= delta;                            
                float robeDist; 

                if ( timer > 0 ) {
                    // Example: totalDistance 200 and timer 40 gives 200*60/100 = 120 pixels along
                    // the path.
                    robeDist = totalDistance * ( 100 - timer ) / 100;
                } else {
                    robeDist = totalDistance;
                }

                float waveElement;
                float sq;
                // Each axis gets its sign from the side the destination lies on. scaleX and scaleY
                // divide by totalDistance, but they run only when the destination differs from the
                // origin on some axis, so that divisor is never zero.
                if ( destX < originX ) {
                    if ( destY < originY ) {
                        waveElement = -scaleX( robeDist );    
                        sq = -scaleY( robeDist );
                    } else if ( destY > originY ) {
                        waveElement = -scaleX( robeDist );    
                        sq = scaleY( robeDist );
                    } else {
                        waveElement = -robeDist;    
                        sq = 0;
                    }
                } else if ( destX > originX ) {
                    if ( destY < originY ) {
                        waveElement = scaleX( robeDist );    
                        sq = -scaleY( robeDist );
                    } else if ( destY > originY ) {
                        waveElement = scaleX( robeDist );    
                        sq = scaleY( robeDist );
                    } else {
                        waveElement = robeDist;    
                        sq = 0;
                    }
                } else {
                    if ( destY < originY ) {
                        waveElement = 0;    
                        sq = -robeDist;
                    } else if ( destY > originY ) {
                        waveElement = 0;    
                        sq = robeDist;                           
                    } else {
                        waveElement = 0;    
                        sq = 0;
                    } 
                }

                currentX = (int)( originX + waveElement );
                currentY = (int)( originY + sq );

                final int highAnim;
                final int lowAnim;
                if ( !fast ) {
                    highAnim = 5;                    
                    lowAnim = 4;
                } else {
                    highAnim = 6;                    
                    lowAnim = 5;  
                }

                // Example, not fast, timer 60: 5*40/100 = 2. When the move ends, the frame set is
                // 4 (or 5 when fast), and mode 3 begins.
                if ( timer > 0 ) {
                    frameIndex = ( byte ) ( 0 + highAnim * ( 100 - timer ) / 100 );
                } else {
                    frameIndex = (byte)lowAnim;
                    mode = 3;
                }
                break;
            }
                
            // Mode 3 lasts exactly one update, which is the only time isLanding reports true in
            // the modes used.
            case 3:
                mode = 4;
                break;
            case 4:
                // paused is read before this call's pause countdown below, so a pause that ends on
                // this update is seen on the next one.
                if ( !paused && !blocked ) {
                    mode = (byte)5;
                    countdown = 100;
                }
                break;
                
            case 5: {
                countdown -= delta;
                
                final int highAnim;
                final int lowAnim;
                if ( !fast ) {
                    highAnim = 5;                    
                    lowAnim = 4;
                } else {
                    highAnim = 6;                    
                    lowAnim = 5;  
                }
                
                if ( countdown > 0 ) {
                    // Counts frames back toward 0. Example: not fast with countdown 40 gives 4 -
                    // 5*60/100 = 1.
                    frameIndex = ( byte ) ( lowAnim - highAnim * ( 100 - countdown ) / 100 );
                } else {
                    // Returns to the idle position and clears targetLane and frameIndex.
                    reset();
                    mode = 0;
                }   
                break;
            }
                
            default:
                break;
        }

        // pauseTimer keeps any amount below zero, and a later addPauseTime adds to that amount.
        if ( paused ) {
            pauseTimer -= delta;    
            if ( pauseTimer <= 0 ) {
                paused = false;
            }     
        }
            
        // Nothing here changes shade; only setShade does. So while the two differ, this check runs
        // again on every update.
        final byte newState = computeState();
        if ( newState != shade ) {       
            if ( newState < shade ) {
                // The first drop sets alertShown and queues dialog 0x435. Later drops queue it
                // again only when alertReady is set, and otherwise just request the lower shade.
                if ( parent.flags.alertShown ) {
                    if ( !parent.flags.alertReady ) {
                        parent.requestShade( newState ); 
                        return;
                    }
                    parent.hammer.lastStage = newState;
                    parent.queueDialog( (short)0x435 );
                    return;
                }
                parent.flags.alertShown = true;
                parent.hammer.lastStage = newState;
                parent.queueDialog( (short)0x435 );                       
                return;
            }
            // A rise in state only requests the higher shade, with no dialog.
            if ( newState > shade ) {
                parent.requestShade( newState ); 
            }
        }
    }
    
    
    /**
     * True in mode 3 and for any mode value outside 0 and 2 to 5.
     */
    public final boolean isLanding() {
        switch ( mode ) {
            case 0:
            case 2:
            case 4:
            case 5:
                return false;
            case 3:
                return true;
            default:
                return true;
        }        
    }
    /**
     * True when idle, while swinging back, and for any mode value outside 0 and 2 to 5.
     */
    public final boolean canSwing() {
        switch ( mode ) {
            case 0:
            case 5:
                return true;
            case 2:
            case 3:
            case 4:
                return false;
            default:
                return true;
        }        
    }

    /**
     * Counts down by delta while paused is set. It is public, so callers can also write it
     * directly.
     */
    public int pauseTimer;    
    /**
     * Set to 100 when mode 5 begins and reduced by delta.
     */
    private int countdown;    
    
    // moving sprite
    private int timer;
    
    /**
     * Straight-line distance from the origin to the destination, set by startMove. It is zero when
     * the two points coincide.
     */
    private float totalDistance;
    /**
     * Signed offsets to the destination. scaleX and scaleY use them to split a distance along the
     * path.
     */
    private int deltaX;
    private int deltaY;    
    /**
     * Horizontal draw offset of 47, 0 or -47 by slot column, and 0 after reset.
     */
    private int shiftX;
    private int originX, originY, destX, destY; // dest of next move    

    /**
     * Moves that use the higher frame limits in update.
     */
    final public void moveFast( final byte slot ) {
        fast = true;
        startMove( slot );
    }

    final public void moveSlow( final byte slot ) {
        fast = false;
        startMove( slot );
    }

    /**
     * Slots 0 to 8 fall into three columns by slot mod 3, which set direction and shiftX. Any
     * other slot keeps the previous direction and shiftX but still starts a move to parent's
     * position for that slot.
     */
    private void startMove( final byte slot ) {
        mode = 2;
        timer = 100;
        targetLane = slot;
        switch ( slot ) {
            case 0:
            case 3:
            case 6:
                direction = 0;
                shiftX = 47;
                break;
            case 1:
            case 4:
            case 7:
                direction = 1;
                shiftX = 0;
                break;
            case 2:
            case 5:
            case 8:
                direction = 2;
                shiftX = -47;
                break;
            default:
                break;
        }

        // A move starts from the current position, which may be partway through an earlier move.
        originX = currentX;                
        originY = currentY;                
            
        destX = parent.laneCenter( slot );                
        destY = parent.hitYOf( slot );    
        
        // The integer squares are summed before the conversion to float.
        totalDistance = 
                  ( float )
                    Math.sqrt(                         
                         (   float ) ( 
                            ( destX-originX )*( destX-originX )
                          + ( destY-originY )*( destY-originY )
                        )
                    );
        deltaX = destX - originX;                
        deltaY = destY - originY;
    }

   
    /**
     * Size of the x part of a distance along the path; update supplies the sign.
     */
    private float scaleX( float robeDist ) {
        return Math.abs( robeDist * deltaX / totalDistance ); 
    }

    private float scaleY( float robeDist ) {
        return Math.abs( robeDist * deltaY / totalDistance );
    }


    /**
     * Set by addPauseTime and cleared by update once pauseTimer reaches 0 or less.
     */
    public boolean paused;
    
    /**
     * While true, a landed sprite stays in mode 4. Nothing in this class sets it.
     */
    public boolean blocked;        

    /**
     * Top-left corner of the last frame drawn.
     */
    private int drawX;
    private int drawY;
    
    /**
     * Adds delayArg to the remaining pause time, so calls made during a pause extend it.
     */
    final public void addPauseTime( final int delayArg ) {
        paused = true;
        pauseTimer += delayArg;
    }    
    /**
     * Position before centring. reset and each moving update set it, and draw turns it into a
     * top-left corner through centerX and centerY.
     */
    private int currentX, currentY; 
    /**
     * Modes 1 and other unused values draw nothing. Idle draws frames[0][1] unmirrored. Mode 0
     * also draws nothing if frames is null.
     */
    final public void draw( final Graphics g ) {
        switch ( mode ) {
            case 0: {
                Image img;
                if ( frames != null
                        && ( img = frames[ 0 ][ 1 ] ) != null ) {
                    drawX
                        = centerX( img, currentX );
                    drawY
                        = centerY( img, currentY );                  
                    g.drawImage( img, 
                        drawX,
                        drawY,
                        Graphics.TOP | Graphics.LEFT );
                    return;
                }
                break; 
            }
                
            case 2:
            case 3:
            case 4:
            case 5: {
                // direction 0 and 2 give row 0, and direction 1 gives row 1. Direction 2 is also
                // mirrored, so one set of side frames serves both outer columns.
                final byte anim 
                    = (byte) Math.abs( direction % 2 );
                Image img;
                if ( frames != null
                        && ( img = frames
                                [ HammerGame.clampIndex( anim, 2 ) ]
                                [ HammerGame.clampIndex( frameIndex, 6 ) ] ) != null ) {
                    drawX
                        = centerX( img, currentX );
                    drawY
                        = centerY( img, currentY );                  
                    final int transform;
                    if ( direction == 2 ) {
                        // This class is itself named Sprite, so the MIDP game Sprite constants
                        // need the full package name.
                        transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                    } else {
                        transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
                    }
                    g.drawRegion( img,
                        0,
                        0,
                        img.getWidth(),
                        img.getHeight(),                   
                        transform,
                        drawX,
                        drawY,
                        Graphics.TOP | Graphics.LEFT );
                }
                break;
            }

            default:
                break;
        }
    }    

    /**
     * Column of frames drawn while moving. It is -128 after reset, when only idle mode follows,
     * and idle mode does not read it.
     */
    private byte frameIndex;
}
