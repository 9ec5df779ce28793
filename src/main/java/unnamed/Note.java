/*
 * Models one target that rises out of a lane, stays up, sinks back and can be struck, for the
 * GameWorld that creates it with a lane and a type code. The constructor derives timings from the
 * world's config, geometry from lane positions and image sizes, a price for offers and a coin
 * level, and counts the note in Stats. update(delta) drives the phase machine (rise with
 * overshoot, stay, sink, hit flash), while draw and paint render the note clipped so nothing shows
 * below the lane's lip. markHit, tryAdvance, dismiss and the sink timeout only store a pending
 * state; processState later applies it once, grading the hit and calling applyAction, which
 * changes score, hearts, items and dialogs on the shared game objects. release nulls the game
 * reference, so it must come last.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.trzepwleb.HammerGame;

public final class Note {
   /**
    * Shared world holding config, state, stats, spawner, hammer and images; nearly every method
    * reads it, and release sets it to null.
    */
   private GameWorld game;
   public final Slot slot;
   /**
    * Lane index passed to laneCenter, hitYOf and lipY; the constructor's margin limit treats lanes
    * 0–8 as three groups of three and gives any other lane no limit.
    */
   private byte lane;
   /**
    * Horizontal centre of the lane; the body, balloon, bar and overlay are each placed by
    * subtracting half their width from it.
    */
   private int centerX;
   /**
    * Y position from the world that topY, the hit overlay position and the offer balloon offset
    * are measured from.
    */
   private int hitY;
   /**
    * Animation fraction kept within 0..1 by setProgress: it climbs during the rise, is 1 while
    * staying and falls back during the sink; isJudgeable reads it to hold off specials until
    * half-risen.
    */
   private float progress;
   /**
    * Milliseconds left in the current phase; reloaded with 500 for the rise, duration for the
    * stay, sinkTime for the sink and 300 for the hit flash.
    */
   private int timer;
   /**
    * Stay-phase length in milliseconds, fixed by the constructor and at least 1 because
    * non-positive results become 1000.
    */
   private int duration;
   /**
    * Sink-phase length in milliseconds; also the divisor that turns the remaining timer into
    * progress while sinking.
    */
   private int sinkTime;
   /**
    * Hits counted so far; setLevel keeps it within 0..6, and processState compares it with
    * GameWorld.hitsNeeded to tell a partial hit from a finished one.
    */
   private byte hitLevel;
   /**
    * Sprite for the note body, chosen from subtype; basic and special notes rebuild it from pose
    * and hitGrade on every draw.
    */
   private Image image;
   private int height;
   private int width;
   /**
    * Sprite chosen from type; for specials it differs from image and is drawn as a badge over the
    * bar.
    */
   private Image badgeImage;
   /**
    * Rows are indexed by pose and columns by hitGrade. Only the first column differs between rows,
    * so grade 0 shows the pose frame (0, 1 or 2) while grades 1–4 show frames 3–6 whatever the
    * pose.
    */
   private static byte[][] frameTable = new byte[][]{{0, 3, 4, 5, 6}, {1, 3, 4, 5, 6}, {2, 3, 4, 5, 6}};
   /**
    * Number of rows (3) and, below, of columns (5), used to clamp pose and hitGrade before
    * indexing frameTable.
    */
   private static byte poseCount = (byte)frameTable.length;
   private static byte gradeCount = (byte)frameTable[0].length;
   /**
    * Body pose for basic and special notes: 0 at creation, 1 in the last fifth of the rise and
    * while sinking, 2 while staying up.
    */
   private byte pose;
   /**
    * Hit grade 0..4 set by processState from how many hits were still missing; it selects a
    * frameTable column and how much of the bar is filled.
    */
   private byte hitGrade;
   /** Animation phase: 0 not started, 1 rising, 2 staying up, 3 sinking, 4 ended, 5 hit. */
   private byte phase;
   /**
    * Outcome code: 0 undecided, 1 dismissed, 2 finished by a hit, 3 done via markDone; any nonzero
    * value makes isJudgeable return false.
    */
   public byte resultKind;
   /**
    * Type code whose range selects the group: 0–2 basic, 3–23 normal items, 24–29 specials, 30
    * bonus.
    */
   public final byte type;
   /**
    * Kind whose image forms the body: equal to type for basic, normal and bonus notes, a random
    * basic kind for specials, 0 otherwise.
    */
   public final byte subtype;
   /**
    * Read only for type 27, copied from config.specialMode; 1 makes the note ready (missing it
    * costs score), 2 makes it unready (hitting it costs score).
    */
   private byte modifier;
   /**
    * Coin level fed to scoreFor for coin types 3–5, also deciding how many coin copies draw shows;
    * every other type gets 1.
    */
   public final byte damage;
   /**
    * Horizontal space between balloon tips, computed as 13 minus the tip image width.
    */
   private int tipGap;
   private int tipRowWidth;
   /**
    * Cost of an offer in score units: a multiple of 5000 no larger than 50000, or 0 for
    * non-offers.
    */
   private int price;
   private int tipCount;
   /**
    * State requested by input or timeout and not yet applied: 0 done, 1 hit, 2 dismiss. Each
    * request stores a new Byte object, so processState can tell by reference identity whether it
    * has already handled the current one.
    */
   private volatile Byte pendingState;
   /**
    * The pending Byte object most recently taken, by processState or by the merge in
    * setPendingState.
    */
   private Byte lastState;
   /**
    * Set at the end of every applyAction: true only for a finished hit on a ready basic or special
    * note.
    */
   public boolean active;
   /**
    * Frame 0..3 of the hit-flash overlay, derived from the flash timer in update.
    */
   private byte overlayFrame;
   private int overlayX;
   private int overlayY;
   /**
    * Set by pause; while set, update in phases 1–3 spends delay before animating again.
    */
   private boolean paused;
   private int delay;
   /**
    * Overshoot in pixels above topY during the rise, starting at 8 and reduced so the peak does
    * not cross the lane's limit line.
    */
   private int margin;
   /**
    * Y of the rise overshoot; the note passes here before settling on topY.
    */
   private int peakY;
   private int topY;
   /**
    * Lane lip Y from lipY; drawing is clipped to stop at this line, and the rise and sink move
    * between it and topY.
    */
   private int baseY;
   /**
    * Current top of the note body, moved by update and read by draw.
    */
   private int drawY;
   /**
    * Vertical distance from the note top to the hit bar: half the image height plus 12 for basic
    * and special notes, 0 otherwise.
    */
   private int barOffsetY;
   /**
    * Horizontal shift of the extra coin copies, one third of the image width for coin notes.
    */
   private int spread;
   private int shadowOffset;
   /**
    * Capacity of clipStack (two saved rectangles); pushClip and popClip pass clipIndex through
    * HammerGame.clampIndex with this bound before indexing.
    */
   private byte clipStackSize;
   private int[][] clipStack;
   private byte clipIndex;
   /**
    * Distance from the note top down to the balloon top for offers: hitY - topY - balloonHeight.
    */
   private int balloonOffset;

   /**
    * True for the basic kinds 0–2.
    */
   public final boolean isTap() {
      return isBasic(this.type);
   }

   private static boolean isBasic(byte type) {
      return type >= 0 && type <= 2;
   }

   /**
    * Ready notes are the ones meant to be hit: in applyAction a dismissed ready note can cost a
    * heart or score, while an unready special applies its penalty when struck. Basic kinds and
    * types 24 and 25 are ready, type 27 only with modifier 1, and types 26, 28 and 29 never.
    */
   public final boolean isReady() {
      if (isBasic(this.type)) {
         return true;
      } else if (this.isSpecial()) {
         switch(this.type) {
            case 24:
            case 25:
               return true;
            case 26:
            case 28:
            case 29:
               return false;
            case 27:
               // Modifier 2 and any other value both end in false; only 1 makes type 27 a note
               // that must be hit.
               if (this.modifier == 1) {
                  return true;
               }

               if (this.modifier == 2) {
                  return false;
               }

               return false;
            default:
               return false;
         }
      } else {
         return false;
      }
   }

   public final boolean isSpecial() {
      return this.type >= 24 && this.type <= 29;
   }

   public final boolean isNormal() {
      return this.type >= 3 && this.type <= 23;
   }

   /**
    * Type 30 is the bonus note, which gets a near-permanent stay and is never judgeable.
    */
   public final boolean isBonus() {
      return this.type == 30;
   }

   /**
    * Coin types 3, 4 and 5; isCoin exposes the same test publicly.
    */
   private boolean isCoinNote() {
      switch(this.type) {
         case 3:
         case 4:
         case 5:
            return true;
         default:
            return false;
      }
   }

   public final boolean isSkill() {
      return isSkillType(this.type);
   }

   /**
    * Types 7–14 are the skill offers whose level comes from Sprite.toLocalLevel; mapLevel produces
    * these codes from levels 0..7.
    */
   public static boolean isSkillType(byte type) {
      switch(type) {
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
            return true;
         default:
            return false;
      }
   }

   /**
    * The order of steps matters: game and lane must be set before the lane lookups, images must
    * load before width and height are read, topY must exist before the balloon offset, and damage
    * must be rolled before stats add coin values through scoreFor.
    */
   public Note(GameWorld game, byte lane, byte type, Slot slot) {
      // Two saved clip rectangles cover the deepest nesting in draw, an outer clip with one inner
      // clip.
      this.clipStackSize = 2;
      this.clipStack = new int[this.clipStackSize][4];
      this.clipIndex = 0;
      this.game = game;
      this.slot = slot;
      this.lane = lane;
      this.centerX = this.game.laneCenter(this.lane);
      this.hitY = this.game.hitYOf(this.lane);
      this.type = type;
      if (isBasic(this.type) || this.isNormal() || this.isBonus()) {
         this.subtype = type;
      } else if (this.isSpecial()) {
         byte subtype;
         do {
            // pickNote(-127) is drawn repeatedly and results outside 0–2 are discarded, so a
            // special wears a basic body while its own kind appears only as badgeImage.
            subtype = this.game.pickNote((byte)-127);
         } while(!isBasic(subtype));

         this.subtype = subtype;
      } else {
         // Types outside every group use kind 0 for their body image.
         this.subtype = 0;
      }

      // Starts the animation fraction at 0 before any phase runs.
      this.setProgress(0.0F);
      byte typeValue = this.type;
      int timing;
      switch(this.game.worldIndex) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 5:
            // Type 26 gets a random extra sink time added to 700 ms. In world 4 the sink
            // is baseDelay minus 1000.
            timing = 700;
            if (typeValue == 26) {
               timing = ResourceLoader.nextInt(175) + 700;
            }
            break;
         case 4:
            timing = this.game.config.baseDelay - 500 - 500;
            break;
         default:
            timing = 700;
      }

      this.sinkTime = timing;
      byte typeCopy = this.type;
      int durationValue;
      if (isBasic(this.type) || this.isSpecial() || this.isNormal()) {
         // What remains of baseDelay after 500 ms and the sink becomes the time the note stays
         // up. For example, baseDelay 3000 with sink 700 gives 1800.
         durationValue = this.game.config.baseDelay - 500 - this.sinkTime;
         // Under the special configuration a type 2 note at phaseState 4 stays up longer: (d << 2)
         // / 3 scales by 4/3, so 1800 ms becomes 2400 ms.
         if (this.game.config.specialActive && typeCopy == 2) {
            switch(this.game.config.phaseState) {
               case 4:
                  durationValue = (durationValue << 2) / 3;
                  break;
               default:
                  break;
            }
         }

         switch(this.game.worldIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
               // In these worlds type 26 also has its stay shortened by a random amount drawn from
               // half the computed duration.
               if (typeCopy == 26) {
                  durationValue -= ResourceLoader.nextInt(durationValue >> 1);
               }
               break;
            default:
               break;
         }
      } else if (this.isBonus()) {
         // A bonus note stays up for 86,400,000 ms, so in practice it never starts sinking on its
         // own.
         durationValue = 86400000;
      } else {
         // Types outside every group get a 1 ms stay.
         durationValue = 1;
      }

      // A zero or negative result, for example from a small baseDelay, falls back to 1000 ms so
      // the stay phase always has a positive length.
      if (durationValue <= 0) {
         durationValue = 1000;
      }

      this.duration = durationValue;
      // Only notes whose body sprite comes from frameTable use pose and hitGrade, so only they are
      // reset here.
      if (isBasic(this.type) || this.isSpecial()) {
         this.pose = 0;
         this.hitGrade = 0;
      }

      this.loadImages();
      this.height = this.image.getHeight();
      this.width = this.image.getWidth();
      this.margin = 8;
      // baseY comes from lipY of this lane, whatever the note type.
      this.baseY = this.game.lipY(this.lane);
      int top;
      // Bonus notes and unknown types sit exactly height above hitY and keep the full 8-pixel
      // margin, skipping the limit check below.
      if (!isBasic(this.type) && !this.isSpecial() && !this.isNormal()) {
         top = this.hitY - this.height;
      } else {
         if (isBasic(this.type) || this.isSpecial()) {
            top = this.hitY - this.height;
         } else {
            // Normal items rise so their top lies 0.9 times game.height above hitY.
            top = this.hitY - (int)((float)this.game.height * 0.9F);
         }

         // shrink the overshoot margin so the note does not rise past the lane above
         int overflow = top - this.margin;
         // Each lane group has its own limit line; timing is reused to hold how many pixels the
         // would-be peak (overflow) lies above that line.
         switch(this.lane) {
            case 0:
            case 1:
            case 2:
               timing = this.game.width - 9 - overflow;
               break;
            case 3:
            case 4:
            case 5:
               timing = this.game.lipY((byte)0) - overflow;
               break;
            case 6:
            case 7:
            case 8:
               timing = this.game.lipY((byte)3) - overflow;
               break;
            default:
               timing = 0;
         }

         // Example: limit 100, top 95, margin 8 gives overflow 87 and excess 13; margin becomes
         // -5, so top moves down 5 to 100 and margin becomes 0, putting the peak exactly on the
         // limit.
         if (timing > 0) {
            this.margin -= timing;
            if (this.margin < 0) {
               top += Math.abs(this.margin);
               this.margin = 0;
            }
         }
      }

      this.topY = top;
      // peakY lies margin pixels above topY and is the overshoot point of the rise.
      this.peakY = this.topY - this.margin;
      // Offers (types 7–17) get a price and a row of tips drawn on a balloon.
      if (this.isOffer()) {
         int score = this.game.config.evaluateCost(this);
         // Any cost not a multiple of 5000 becomes 5000, then the cap of 50000 applies; for
         // example 12000 becomes 5000 and 60000 becomes 50000.
         if (score % 5000 != 0) {
            score = 5000;
         }

         if (score > 50000) {
            score = 50000;
         }

         this.price = score;
         // tipCount comes from the price through MapUtil.toLevel and sets how many tip positions
         // draw walks.
         this.tipCount = MapUtil.toLevel(score);
         this.tipGap = 13 - this.game.tipWidth;
         this.balloonOffset = this.hitY - this.topY - this.game.balloonHeight;
         // Only every second tip is drawn, so the width uses tipCount >> 1 times the tip spacing.
         this.tipRowWidth = (this.tipCount >> 1) * (this.game.tipWidth + this.tipGap);
      } else {
         this.price = 0;
         this.tipCount = 0;
         this.tipGap = 0;
         this.balloonOffset = 0;
         this.tipRowWidth = 0;
      }

      // Each coin type rolls its level its own way: type 3 from player index and score, type 4
      // from the config's tier average, type 5 from MapUtil.rollSpecial.
      if (this.isCoinNote()) {
         if (this.type == 3) {
            // For coin notes, damage is the level used by scoreFor; other notes always get 1.
            this.damage = MapUtil.rollTier(this.game.playerIndex, this.game.state.score);
         } else if (this.type == 4) {
            this.damage = this.game.config.rollCount(this.game.config.tierAverage);
         } else {
            this.damage = MapUtil.rollSpecial();
         }

         // Extra coin copies are drawn a third of the width to the side and a quarter of the
         // height lower.
         this.spread = this.width / 3;
         this.shadowOffset = this.height >> 2;
      } else {
         this.damage = 1;
         this.spread = 0;
         this.shadowOffset = 0;
      }

      // Only type 27 reads modifier; other types keep 0.
      if (this.type == 27) {
         this.modifier = this.game.config.specialMode;
      }

      if (!isBasic(this.type) && !this.isSpecial()) {
         this.barOffsetY = 0;
      } else {
         this.barOffsetY = (this.height >> 1) + 12;
      }

      // Starts at zero hits.
      this.setLevel(0);
      Stats stats = this.game.stats;
      byte statType = this.type;
      // Marks Stats changed, then counts the note once in notesShown and once in its group: basic
      // and special notes as animals, normal notes as items; a bonus note counts only in
      // notesShown.
      stats.dirty = true;
      if (!isBasic(statType) && !this.isSpecial()) {
         if (this.isNormal()) {
            stats.addItemsOut(1);
         }
      } else {
         stats.addAnimalsOut(1);
      }

      ++stats.notesShown;
      if (!isBasic(statType) && !this.isSpecial()) {
         if (this.isNormal()) {
            ++stats.itemsShown;
         }
      } else {
         ++stats.animalsShown;
      }

      // Coins also add their value and level: a type 4 note at level 2 adds 200 to coinValueShown
      // and 2 to coin100Shown; type 5 adds only its level to goldShown.
      switch(statType) {
         case 3:
            ++stats.coinsShown;
            stats.coinValueShown += scoreFor(statType, this.damage);
            stats.smallCoinsShown += this.damage;
            break;
         case 4:
            ++stats.coinsShown;
            stats.coinValueShown += scoreFor(statType, this.damage);
            stats.coin100Shown += this.damage;
            break;
         case 5:
            stats.goldShown += this.damage;
      }

      ++stats.game.state.counter;
      // Phase 0 makes the first update start the rise, and resultKind 0 leaves the note judgeable.
      this.phase = 0;
      this.resultKind = 0;
   }

   /**
    * For basic notes both images are the same sprite; for specials image is the basic body and
    * badgeImage the special's own picture. Either can be null, which draw answers by calling this
    * again.
    */
   private void loadImages() {
      this.image = this.imageFor(this.subtype);
      this.badgeImage = this.imageFor(this.type);
   }

   /**
    * Drops the clip buffers and the world; after this any method touching game or clipStack throws
    * NullPointerException.
    */
   public final void release() {
      this.clipStack = null;
      this.game = null;
   }

   /**
    * Value of a coin: type 3 is worth its level, type 4 one hundred times it, type 5 ten thousand
    * times it; levels outside 1..3 and every other type give 0. Example: type 5 at level 2 gives
    * 20000.
    */
   public static int scoreFor(byte type, byte level) {
      switch(type) {
         case 3:
            switch(level) {
               case 1:
                  return 1;
               case 2:
                  return 2;
               case 3:
                  return 3;
               default:
                  return 0;
            }
         case 4:
            switch(level) {
               case 1:
                  return 100;
               case 2:
                  return 200;
               case 3:
                  return 300;
               default:
                  return 0;
            }
         // Type 5 leaves this switch by break and uses the level table below.
         case 5:
            break;
         default:
            return 0;
      }

      switch(level) {
         case 1:
            return 10000;
         case 2:
            return 20000;
         case 3:
            return 30000;
         default:
            return 0;
      }
   }

   /**
    * Merges a new request with one that may not have been applied yet, storing a fresh Byte in
    * either branch so processState sees a new object.
    */
   private void setPendingState(byte state) {
      Byte pending = this.pendingState;
      // The pending object is unapplied: it is marked as taken and the smaller code wins, so done
      // (0) beats hit (1) beats dismiss (2). For example, a dismiss arriving after an unapplied
      // hit leaves 1.
      if (this.lastState != pending) {
         this.lastState = pending;
         if (state < pending) {
            this.pendingState = new Byte(state);
         } else {
            this.pendingState = new Byte(pending);
         }
      } else {
         // Nothing is waiting, so the new state is stored as is.
         this.pendingState = new Byte(state);
      }

   }

   /**
    * Applies the pending state once; the reference check skips all work when nothing new was
    * requested since the last call, so it may be called repeatedly.
    */
   public final void processState() {
      Byte state = this.pendingState;
      if (this.lastState != state) {
         this.lastState = state;
         // While pendingState has never been set it equals lastState (both null), so this switch
         // is not reached.
         switch(state) {
            case 0:
               this.markDone();
               break;
            case 1:
               // Number of hits the note needs for this world and spawner level; comparing it with
               // hitLevel decides between a partial hit (pause and grade) and a finished one.
               byte targetPos = GameWorld.hitsNeeded(this.game.worldIndex, this.game.spawner.level, this);
               if ((byte)(targetPos - this.hitLevel) > 0) {
                  if (isBasic(this.type) || this.isSpecial()) {
                     Stats stats = this.game.stats;
                     // A basic or special note struck while still rising counts as a rising hit,
                     // and also as a first-kind hit when its body is kind 0.
                     if (this.phase == 1) {
                        ++stats.risingHits;
                        if (this.subtype == 0) {
                           ++stats.risingFirstKindHits;
                        }
                     }
                  }

                  // Partial hit: applyAction(99) pauses the note for 500 ms and fires an unready
                  // special's penalty.
                  this.applyAction((byte)99);
                  if (isBasic(this.type) || this.isSpecial()) {
                     if (!this.game.config.specialActive || this.type != 2 || this.game.spawner != this.game.config.stage) {
                        byte delta = (byte)(targetPos - this.hitLevel);
                        int grade;
                        // Examples: target 3 with hitLevel 1 gives delta 2 and grade 2; target 5
                        // with delta 1 gives grade 4. Deltas outside the listed cases, and targets
                        // above 5, give 4.
                        if (targetPos < 5) {
                           switch(delta) {
                              case 1:
                                 grade = 3;
                                 break;
                              case 2:
                                 grade = 2;
                                 break;
                              case 3:
                                 grade = 1;
                                 break;
                              default:
                                 grade = 4;
                           }
                        } else if (targetPos == 5) {
                           switch(delta) {
                              case 1:
                                 grade = 4;
                                 break;
                              case 2:
                                 grade = 3;
                                 break;
                              case 3:
                                 grade = 2;
                                 break;
                              case 4:
                                 grade = 1;
                                 break;
                              default:
                                 grade = 4;
                           }
                        } else {
                           grade = 4;
                        }

                        // hitGrade only ever rises here, and imageFor reads it when picking the sprite,
                        // so a weaker later hit never lowers the shown image.
                        if (grade > this.hitGrade) {
                           this.hitGrade = (byte)grade;
                        }
                     }
                  }
               } else {
                  // Finished hit: enough hits have landed.
                  if (isBasic(this.type) || this.isSpecial()) {
                     Stats stats = this.game.stats;
                     // Hits during the sink are counted separately from hits during the rise.
                     if (this.phase == 3) {
                        ++stats.sinkingHits;
                     }

                     if (this.phase == 1) {
                        ++stats.risingHits;
                        if (this.subtype == 0) {
                           ++stats.risingFirstKindHits;
                        }
                     }
                  }

                  this.applyAction((byte)2);
                  this.resultKind = 2;
                  // Normal and bonus notes end at once; basic and special ones enter phase 5 and
                  // show a 300 ms flash overlay centred on the hit point, 5 pixels lower.
                  if (!isBasic(this.type) && !this.isSpecial()) {
                     if (this.isNormal()) {
                        this.markDone();
                     } else if (this.isBonus()) {
                        this.markDone();
                     }
                  } else {
                     this.overlayFrame = 0;
                     this.overlayX = this.centerX - (this.game.overlayWidth >> 1);
                     this.overlayY = this.hitY - (this.game.overlayHeight >> 1) + 5;
                     this.timer = 300;
                     this.phase = 5;
                  }

                  // Only finished hits, not partial ones, make the hammer vibrate.
                  this.game.hammer.vibrate(62);
               }
               break;
            // Dismissal, from dismiss or the sink timeout: while the state is armed, coins are
            // collected as if hit; everything else is applied as a miss.
            case 2:
               if (this.game.state.isArmed()) {
                  if (this.isCoin()) {
                     this.applyAction((byte)2);
                  } else {
                     this.applyAction((byte)1);
                  }
               } else {
                  this.applyAction((byte)1);
               }

               // Dismissal ends the note whichever action was applied.
               this.resultKind = 1;
               this.phase = 4;
         }
      }

   }

   /**
    * Ends the note with result 3; phase 4 makes update, draw and isJudgeable treat it as finished.
    */
   private void markDone() {
      this.resultKind = 3;
      this.phase = 4;
   }

   /**
    * Carries out a note's effects: action 1 is a miss or dismissal, 2 a finished hit, 99 a partial
    * hit.
    */
   private void applyAction(byte action) {
      boolean activeFlag;
      byte kind;
      // With the special configuration on, skill offers also step the config's phase machine: a
      // local level 2 offer at phaseState 1 moves it to 5 on a miss and to 2 on a hit, and a level
      // 1 offer at phaseState 4 skips two turns on a hit.
      if (this.game.config.specialActive && isSkillType(this.type)) {
         kind = Sprite.toLocalLevel(this.type);
         if (kind == 2 && this.game.config.phaseState == 1) {
            switch(action) {
               case 1:
                  this.game.config.setPhaseState((byte)5);
                  break;
               case 2:
                  this.game.config.setPhaseState((byte)2);
            }
         }

         if (kind == 1 && this.game.config.phaseState == 4) {
            switch(action) {
               case 2:
                  this.game.skipTurn();
                  this.game.skipTurn();
            }
         }
      }

      switch(action) {
         case 1:
            activeFlag = false;
            // On a miss, ready basic and special notes call deselectLane; basic notes and ready
            // types 24 and 25 also cost a heart when hearts are at stake and reset sessionTime.
            if ((isBasic(this.type) || this.isSpecial()) && this.isReady()) {
               this.game.deselectLane(this.lane);
            }

            if (isBasic(this.type)) {
               if (this.game.heartsAtStake()) {
                  this.game.loseHeart();
               }

               this.game.state.sessionTime = 0;
            } else if (this.isSpecial()) {
               if (this.isReady()) {
                  switch(this.type) {
                     case 24:
                        if (this.game.heartsAtStake()) {
                           this.game.loseHeart();
                        }

                        this.game.state.sessionTime = 0;
                        break;
                     case 25:
                        if (this.game.heartsAtStake()) {
                           this.game.loseHeart();
                        }

                        this.game.state.sessionTime = 0;
                        break;
                     case 27:
                        if (this.modifier == 1) {
                           // A missed type 27 with modifier 1 takes 10% of the score, at least 1:
                           // score 55 loses 5, score 7 loses 1 because 7 * 10 / 100 is 0.
                           int penalty = this.game.state.score * 10 / 100;
                           if (penalty == 0) {
                              penalty = 1;
                           }

                           this.game.state.addScore(-Math.abs(penalty));
                           this.game.stats.stolenCoins += penalty;
                        }
                  }
               }
            } else if (this.isNormal()) {
               // Missed normal items mostly have no effect; a gold coin stores its value in the
               // hammer before queueing a dialog, and type 22 grants a shield.
               switch(this.type) {
                  case 5:
                     this.game.hammer.coinValue = scoreFor(this.type, this.damage);
                     this.game.queueDialog((short)1045);
                     break;
                  case 22:
                     this.game.state.hasShield = true;
               }
            }

            // Outcome 2 is shown only for ready basic or special notes.
            if ((isBasic(this.type) || this.isSpecial()) && this.isReady()) {
               this.game.showOutcome((byte)2);
            }
            break;
         // Finished hit.
         case 2:
            if (isBasic(this.type) || this.isSpecial()) {
               activeFlag = this.isReady();
            } else {
               activeFlag = false;
            }

            // Here unready notes call deselectLane, the reverse of the miss case.
            if ((isBasic(this.type) || this.isSpecial()) && !this.isReady()) {
               this.game.deselectLane(this.lane);
            }

            // Every finished hit first adds the state's distance to the score, whatever the type.
            this.game.state.addScore(this.game.state.distance);
            if (!isBasic(this.type)) {
               if (this.isSpecial()) {
                  if (!this.isReady()) {
                     switch(this.type) {
                        case 26:
                           // Type 26 takes hearts one at a time until isAlive is false, then flags
                           // the skull kill.
                           do {
                              this.game.loseHeart();
                           } while(this.game.state.isAlive());

                           this.game.killedBySkull = true;
                           break;
                        case 27:
                           if (this.modifier == 2) {
                              // A hit type 27 with modifier 2 takes 20% of the score, at least 1:
                              // score 1000 loses 200.
                              int penalty = this.game.state.score * 20 / 100;
                              if (penalty == 0) {
                                 penalty = 1;
                              }

                              this.game.state.addScore(-Math.abs(penalty));
                              this.game.stats.stolenCoins += penalty;
                           }
                           break;
                        case 28:
                           // Type 28 flushes, removes one maximum heart and one current heart,
                           // then triggers a blast at this lane.
                           this.game.flush();
                           this.game.state.addMaxHealth(-1);
                           this.game.loseHeart();
                           this.game.mineBlastAt(this.lane);
                           break;
                        case 29:
                           // Type 29 glues the hammer for the full baseDelay.
                           this.game.glueHammer(this.game.config.baseDelay);
                     }
                  }
               } else if (this.isNormal()) {
                  // Normal items give their reward: coin types 3 and 4 add their scoreFor value to
                  // the score, while gold starts a cooldown of its scoreFor value and resets the
                  // counter.
                  switch(this.type) {
                     case 3:
                        this.game.state.addScore(scoreFor(this.type, this.damage));
                        break;
                     case 4:
                        this.game.state.addScore(scoreFor(this.type, this.damage));
                        break;
                     case 5:
                        this.game.state.startCooldown(scoreFor(this.type, this.damage));
                        this.game.resetCounter();
                        break;
                     case 6:
                        if (this.game.spawner.isDamaged()) {
                           this.game.queueDialog((short)1075);
                        }
                        break;
                     case 7:
                     case 8:
                     case 9:
                     case 10:
                     case 11:
                     case 12:
                     case 13:
                     case 14: {
                        // Skill offer: if the score covers the price it is paid and the hammer
                        // level requested; otherwise price and level are stored in the hammer and
                        // the same dialog is queued whether the level is above, below or equal to
                        // the spawner's.
                        byte laneKind = this.game.spawner.level;
                        kind = Sprite.toLocalLevel(this.type);
                        if (this.game.state.score >= this.price) {
                           this.game.state.addScore(-Math.abs(this.price));
                           this.game.requestHammerLevel(kind);
                        } else if (kind > laneKind) {
                           this.game.hammer.heartCost = this.price;
                           this.game.hammer.lastCheckpoint = kind;
                           this.game.queueDialog((short)1076);
                        } else if (kind < laneKind) {
                           this.game.hammer.heartCost = this.price;
                           this.game.hammer.lastCheckpoint = kind;
                           this.game.queueDialog((short)1076);
                        } else {
                           this.game.hammer.heartCost = this.price;
                           this.game.hammer.lastCheckpoint = kind;
                           this.game.queueDialog((short)1076);
                        }
                        break;
                     }
                     case 15:
                        // Type 15 requests the world's base level at no cost, looking up
                        // Sprite.baseLevels by worldIndex clamped with bound 6.
                        kind = Sprite.baseLevels[HammerGame.clampIndex(this.game.worldIndex, 6)];
                        this.game.requestHammerLevel(kind);
                        break;
                     case 16:
                        // Heart offer: when healing is possible it costs price; otherwise, if
                        // upgrading is possible, a flat 30000 buys one more maximum heart. A
                        // shortfall sets a hammer field and queues a dialog; when neither is
                        // possible nothing happens.
                        if (this.game.state.canHeal()) {
                           if (this.game.state.score >= this.price) {
                              this.game.state.addScore(-Math.abs(this.price));
                              this.game.state.addHealth(1);
                           } else {
                              this.game.hammer.heartCost = this.price;
                              this.game.queueDialog((short)1073);
                           }
                        } else if (this.game.state.canUpgrade()) {
                           if (this.game.state.score >= 30000) {
                              this.game.state.addScore(-Math.abs(30000));
                              this.game.state.addMaxHealth(1);
                              this.game.stats.maxHealthBought = true;
                           } else {
                              this.game.hammer.soundEnabled = true;
                              this.game.queueDialog((short)1074);
                           }
                        }
                        break;
                     case 17:
                        // Type 17 heals for free, also moving config subState from 1 to 0 when
                        // counterAttack is on; at full health it offers the same 30000 upgrade.
                        if (this.game.state.canHeal()) {
                           this.game.state.addHealth(1);
                           if (this.game.config.counterAttack) {
                              switch(this.game.config.subState) {
                                 case 1:
                                    this.game.config.setSubState((byte)0);
                              }
                           }
                        } else if (this.game.state.canUpgrade()) {
                           if (this.game.state.score >= 30000) {
                              this.game.state.addScore(-Math.abs(30000));
                              this.game.state.addMaxHealth(1);
                              this.game.stats.maxHealthBought = true;
                           } else {
                              this.game.hammer.busy = true;
                              this.game.queueDialog((short)1074);
                           }
                        }
                        break;
                     case 18:
                        // Collectibles add one gem, key or bomb and flash the matching power
                        // button.
                        this.game.state.addGems(1);
                        this.game.flashPowerButton((byte)18);
                        break;
                     case 19:
                        this.game.state.addKeys(1);
                        this.game.flashPowerButton((byte)19);
                        break;
                     case 20:
                        this.game.state.addBombs(1);
                        this.game.flashPowerButton((byte)20);
                        break;
                     case 21:
                        // Types 21–23 each queue a dialog and skip two turns.
                        this.game.queueDialog((short)1042);
                        this.game.skipTurn();
                        this.game.skipTurn();
                        break;
                     case 22:
                        this.game.queueDialog((short)1041);
                        this.game.skipTurn();
                        this.game.skipTurn();
                        break;
                     case 23:
                        this.game.queueDialog((short)1044);
                        this.game.skipTurn();
                        this.game.skipTurn();
                        break;
                  }
               }
            }

            // Outcome codes: 1 for basic and special notes, 5 for coins, 6 for other items; bonus
            // notes show none.
            if (isBasic(this.type) || this.isSpecial()) {
               this.game.showOutcome((byte)1);
            } else if (this.isNormal()) {
               switch(this.type) {
                  case 3:
                  case 4:
                  case 5:
                     this.game.showOutcome((byte)5);
                     break;
                  default:
                     this.game.showOutcome((byte)6);
               }
            }

            // sessionTime counts finished hits and is reset to 0 by missed basic notes and missed
            // ready types 24 and 25.
            ++this.game.state.sessionTime;
            break;
         // Partial hit.
         case 99:
            activeFlag = false;
            if ((isBasic(this.type) || this.isSpecial()) && !this.isReady()) {
               this.game.deselectLane(this.lane);
            }

            // Each partial hit adds 500 ms of delay through pause.
            this.pause();
            // Unready specials apply the same penalties on a partial hit as on a finished one.
            if (this.isSpecial()) {
               if (!this.isReady()) {
                  switch(this.type) {
                     case 26:
                        do {
                           this.game.loseHeart();
                        } while(this.game.state.isAlive());

                        this.game.killedBySkull = true;
                        break;
                     case 27:
                        if (this.modifier == 1) {
                           break;
                        }

                        if (this.modifier != 2) {
                           break;
                        }

                        int penalty = this.game.state.score * 20 / 100;
                        if (penalty == 0) {
                           penalty = 1;
                        }

                        this.game.state.addScore(-Math.abs(penalty));
                        this.game.stats.stolenCoins += penalty;
                        break;
                     case 28:
                        this.game.flush();
                        this.game.state.addMaxHealth(-1);
                        this.game.loseHeart();
                        this.game.mineBlastAt(this.lane);
                        break;
                     case 29:
                        // A timeout restores only 3/4 of baseDelay, compared with the full amount
                        // on a judged hit.
                        this.game.glueHammer(this.game.config.baseDelay * 3 / 4);
                  }
               }
            }

            // Outcome 0 marks a partial hit on a basic or special note; items reuse 5 and 6.
            if (isBasic(this.type) || this.isSpecial()) {
               this.game.showOutcome((byte)0);
            } else if (this.isNormal()) {
               switch(this.type) {
                  case 3:
                  case 4:
                  case 5:
                     this.game.showOutcome((byte)5);
                     break;
                  default:
                     this.game.showOutcome((byte)6);
               }
            }
            break;
         default:
            activeFlag = false;
      }

      // Every action ends by storing activeFlag; unknown actions clear it.
      this.active = activeFlag;
   }

   /**
    * Puts the note fully up at topY with the stay timer loaded.
    */
   private void enterStay() {
      this.setProgress(1.0F);
      this.drawY = this.topY;
      if (isBasic(this.type) || this.isSpecial()) {
         this.pose = 2;
      }

      this.timer = this.duration;
      this.phase = 2;
   }

   /**
    * Advances the animation by delta milliseconds: phase 0 starts the rise, 1 rises, 2 counts down
    * the stay, 3 sinks and requests a dismissal when done, 5 plays the hit flash and then requests
    * completion, and 4 does nothing.
    */
   public final void update(int delta) {
      // spawner.blocked is cleared on every call and set again only during the first part of a hit
      // flash.
      this.game.spawner.blocked = false;
      // While paused, phases 1–3 freeze until the accumulated delay is used up; phases 0 and 5
      // ignore the pause.
      if (this.paused) {
         switch(this.phase) {
            case 1:
            case 2:
            case 3:
               this.delay -= delta;
               if (this.delay > 0) {
                  return;
               }

               this.paused = false;
         }
      }

      switch(this.phase) {
         case 0:
            // Basic, special and normal notes load the 500 ms rise, and break (not return) drops
            // into the rise code below, so the first delta already counts. Bonus notes jump
            // straight to staying. Other types also reach the rise code with timer 0 and so enter
            // the stay in the same call.
            if (!isBasic(this.type) && !this.isSpecial() && !this.isNormal()) {
               if (this.isBonus()) {
                  this.enterStay();
                  return;
               }

               break;
            }

            this.timer = 500;
            this.phase = 1;
            break;
         case 1:
            break;
         // When the stay runs out, the note turns to pose 1 and starts sinking.
         case 2:
            this.timer -= delta;
            if (this.timer <= 0) {
               if (isBasic(this.type) || this.isSpecial()) {
                  this.pose = 1;
               }

               this.timer = this.sinkTime;
               this.phase = 3;
            }

            return;
         case 3:
            this.timer -= delta;
            // Example: sinkTime 700 with 350 ms left gives progress 0.5, so drawY is halfway from
            // topY to baseY.
            if (this.timer > 0) {
               // In the sink phase, progress runs from 1 down to 0, and drawY moves from topY
               // toward baseY by the distance between them.
               this.setProgress((float)this.timer / (float)this.sinkTime);
               float si = 1.0F - this.progress;
               this.drawY = (int)((float)this.topY + (float)Math.abs(this.baseY - this.topY) * si);
               return;
            }

            // When the sink runs out without a hit, a dismiss (2) is requested. A pending hit or
            // completion still wins the merge in setPendingState.
            this.setPendingState((byte)2);
            return;
         // Normal and bonus notes end at once; basic and special notes play the overlay first.
         case 5:
            this.game.spawner.blocked = false;
            if (!isBasic(this.type) && !this.isSpecial()) {
               if (this.isNormal() || this.isBonus()) {
                  this.setPendingState((byte)0);
               }
            } else {
               this.timer -= delta;
               if (this.timer > 0) {
                  // Overlay frame = 4 * elapsed / 300: 0 ms elapsed gives 0, 150 ms gives 2, 299
                  // ms gives 3. The spawner stays blocked while the frame is below 2, the first
                  // half of the flash.
                  this.overlayFrame = (byte)(4 * (300 - this.timer) / 300);
                  if (this.overlayFrame < 2) {
                     this.game.spawner.blocked = true;
                  }
               } else {
                  this.setPendingState((byte)0);
               }
            }
            return;
         default:
            return;
      }

      // rising: overshoot up to peakY, then settle back to topY
      this.timer -= delta;
      // Example: 100 ms left gives progress 0.8 with the note at peakY; 50 ms left gives 0.9,
      // halfway back from peakY to topY.
      if (this.timer > 0) {
         // Rising lasts 500 ms. For the first 80% the note moves from baseY up to peakY (the
         // overshoot), then settles down to topY in the last 20%.
         this.setProgress((float)(500 - this.timer) / 500.0F);
         if (this.progress <= 0.8F) {
            float si = this.progress / 0.8F;
            this.drawY = (int)((float)this.baseY - (float)Math.abs(this.baseY - this.peakY) * si);
         } else {
            float s = (this.progress - 0.8F) / 0.19999999F;
            this.drawY = (int)((float)this.peakY + (float)Math.abs(this.topY - this.peakY) * s);
            if (isBasic(this.type) || this.isSpecial()) {
               this.pose = 1;
            }
         }
      } else {
         // Once the rise time is spent, the note snaps to topY and begins staying.
         this.enterStay();
      }

   }

   /**
    * Maps a kind code to its sprite from the world; unknown codes give null.
    */
   private Image imageFor(byte kind) {
      switch(kind) {
         case 0:
            // Sprite index = frameTable[pose][hitGrade], with both indices and the result clamped. For
            // example, pose 2 and hitGrade 3 give entry 5.
            return this.game.noteImagesA[HammerGame.clampIndex(frameTable[HammerGame.clampIndex(this.pose, poseCount)][HammerGame.clampIndex(this.hitGrade, gradeCount)], 7)];
         case 1:
            return this.game.noteImagesB[HammerGame.clampIndex(frameTable[HammerGame.clampIndex(this.pose, poseCount)][HammerGame.clampIndex(this.hitGrade, gradeCount)], 7)];
         case 2:
            return this.game.noteImagesC[HammerGame.clampIndex(frameTable[HammerGame.clampIndex(this.pose, poseCount)][HammerGame.clampIndex(this.hitGrade, gradeCount)], 7)];
         case 3:
            return this.game.smallCoinImage;
         case 4:
            return this.game.coin100Image;
         case 5:
            return this.game.goldCoinImage;
         case 6:
            return this.game.firstAidImage;
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
            // Skill offers show the spawner's icon for their local level, and type 15 the icon of
            // the world's base level.
            byte level = Sprite.toLocalLevel(kind);
            return this.game.spawner.getIcon(level);
         case 15:
            byte laneKind = Sprite.baseLevels[HammerGame.clampIndex(this.game.worldIndex, 6)];
            return this.game.spawner.getIcon(laneKind);
         case 16:
         case 17:
            return this.game.heartItemImage;
         case 18:
            return this.game.gemImage;
         case 19:
            return this.game.keyItemImage;
         case 20:
            return this.game.bombItemImage;
         case 21:
         case 22:
            return this.game.giftImage;
         case 23:
            return this.game.treasureImage;
         case 24:
            return this.game.pinImage;
         case 25:
            return this.game.pinShadowImage;
         case 26:
            return this.game.skullImage;
         case 27:
            return this.game.thiefImage;
         case 28:
            return this.game.mineImage;
         case 29:
            return this.game.webImage;
         case 30:
            return this.game.bonusImage;
         default:
            return null;
      }
   }

   /**
    * Types 7–17 are sold for a price: the skill offers, the base-level offer and both heart
    * offers.
    */
   private boolean isOffer() {
      switch(this.type) {
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
            return true;
         default:
            return false;
      }
   }

   public final boolean isCoin() {
      return this.isCoinNote();
   }

   /**
    * Whether a hit may count now: only undecided, non-bonus notes that are rising, staying or
    * sinking qualify.
    */
   public final boolean isJudgeable() {
      switch(this.resultKind) {
         case 0:
            if (this.isBonus()) {
               return false;
            }

            switch(this.phase) {
               case 0:
                  return false;
               case 1:
                  // During the rise, basic and normal notes accept hits at once, specials only
                  // past half of the rise, and other types not at all.
                  if (!isBasic(this.type) && !this.isNormal()) {
                     if (this.isSpecial()) {
                        if (this.progress > 0.5F) {
                           return true;
                        }

                        return false;
                     }

                     return false;
                  }

                  return true;
               case 2:
               case 3:
                  return isBasic(this.type) || this.isSpecial() || this.isNormal();
               case 4:
               case 5:
                  return false;
               default:
                  return false;
            }
         case 1:
         case 2:
         case 3:
            return false;
         default:
            return false;
      }
   }

   private void advanceLevel(int delta) {
      this.setLevel(this.hitLevel + delta);
   }

   /**
    * Clamps the count: values above 5 become 6, not 5, and negatives become 0; for example 7
    * stores 6.
    */
   private void setLevel(int level) {
      if (level > 5) {
         this.hitLevel = 6;
      } else if (level < 0) {
         this.hitLevel = 0;
      } else {
         this.hitLevel = (byte)level;
      }

   }

   /**
    * One-based count for display, 1..7.
    */
   public final byte getDisplayLevel() {
      return (byte)(this.hitLevel + 1);
   }

   /**
    * Registers one strike. In the special configuration a type 2 note at config.stage gains no
    * level but still requests a hit state; other notes advance by one.
    */
   public final void markHit() {
      if (this.game.config.specialActive && this.type == 2 && this.game.spawner == this.game.config.stage) {
         this.advanceLevel(0);
         this.setPendingState((byte)1);
      } else {
         this.advanceLevel(1);
         this.setPendingState((byte)1);
      }
   }

   /**
    * Completes a judgeable note at once: hitLevel rises one step at a time until it reaches the
    * needed count, then a hit is requested so processState sees it finished. The do-while adds at
    * least one step; target 3 from 0 takes three steps.
    */
   public final void tryAdvance() {
      if (this.isJudgeable()) {
         byte targetPos = GameWorld.hitsNeeded(this.game.worldIndex, this.game.spawner.level, this);

         do {
            this.advanceLevel(1);
         } while ((byte)(targetPos - this.hitLevel) > 0);

         this.setPendingState((byte)1);
      }
   }

   /**
    * Requests dismissal; a hit or completion already waiting keeps priority in setPendingState.
    */
   public final void dismiss() {
      this.setPendingState((byte)2);
   }

   private void setProgress(float value) {
      if (value > 1.0F) {
         this.progress = 1.0F;
      } else if (value < 0.0F) {
         this.progress = 0.0F;
      } else {
         this.progress = value;
      }

   }

   /**
    * Turns a level 0..7 into skill type codes 7..14; any other level maps to 14.
    */
   public static byte mapLevel(byte level) {
      switch(level) {
         case 0:
            return 7;
         case 1:
            return 8;
         case 2:
            return 9;
         case 3:
            return 10;
         case 4:
            return 11;
         case 5:
            return 12;
         case 6:
            return 13;
         case 7:
            return 14;
         default:
            return 14;
      }
   }

   /**
    * Draws the overlay image chosen by overlayFrame at the position processState set for the
    * flash, clipped from its top to baseY. If the overlay array or that frame is missing, it loads
    * the overlays instead and draws nothing this call.
    */
   public final void paint(Graphics g) {
      Image overlay;
      if (this.game.overlays != null && (overlay = this.game.overlays[HammerGame.clampIndex(this.overlayFrame, 4)]) != null) {
         this.pushClip(g, 0, this.overlayY, this.game.width, this.baseY - this.overlayY);
         g.drawImage(overlay, this.overlayX, this.overlayY, 20);
         this.popClip(g);
      } else {
         this.game.overlays = GameWorld.loadOverlays();
      }

   }

   /**
    * True only during the hit flash (phase 5).
    */
   public final boolean isFading() {
      switch(this.phase) {
         case 0:
            return false;
         case 1:
            return false;
         case 2:
            return false;
         case 3:
            return false;
         case 4:
            return false;
         case 5:
            return true;
         default:
            return false;
      }
   }

   /**
    * Each call adds 500 ms, so two quick pauses freeze the note for about a second.
    */
   public final void pause() {
      this.paused = true;
      this.delay += 500;
   }

   /**
    * Saves the current clip into the slot at clipIndex, then intersects the clip with the given
    * rectangle through Graphics.clipRect; popClip restores the saved one.
    */
   private void pushClip(Graphics g, int x, int y, int w, int h) {
      this.clipStack[HammerGame.clampIndex(this.clipIndex, this.clipStackSize)][0] = g.getClipX();
      this.clipStack[HammerGame.clampIndex(this.clipIndex, this.clipStackSize)][1] = g.getClipY();
      this.clipStack[HammerGame.clampIndex(this.clipIndex, this.clipStackSize)][2] = g.getClipWidth();
      this.clipStack[HammerGame.clampIndex(this.clipIndex, this.clipStackSize)][3] = g.getClipHeight();
      ++this.clipIndex;
      g.clipRect(x, y, w, h);
   }

   /**
    * Steps back one slot and restores the clip saved there; it must follow a matching pushClip.
    */
   private void popClip(Graphics g) {
      --this.clipIndex;
      g.setClip(this.clipStack[HammerGame.clampIndex(this.clipIndex, this.clipStackSize)][0], this.clipStack[HammerGame.clampIndex(this.clipIndex, this.clipStackSize)][1], this.clipStack[HammerGame.clampIndex(this.clipIndex, this.clipStackSize)][2], this.clipStack[HammerGame.clampIndex(this.clipIndex, this.clipStackSize)][3]);
   }

   /**
    * True for the final tip index, tipCount - 1.
    */
   private boolean isLastTip(byte tip) {
      return tip + 1 == this.tipCount;
   }

   /**
    * Renders the note in phases 1–3; phases 0, 4 and 5 draw nothing here, the flash being drawn by
    * paint. Normal items draw an optional price balloon and their image, bonus notes sit on the
    * lip, and basic and special notes draw body, hit bar and any badge.
    */
   public final void draw(Graphics g) {
      switch(this.phase) {
         case 0:
            return;
         case 1:
         case 2:
         case 3: {
            if (!isBasic(this.type) && !this.isSpecial()) {
               if (this.isNormal()) {
                  int noteY = this.drawY;
                  if (this.isOffer()) {
                     int balloonY = noteY + this.balloonOffset;
                     // The balloon and its tip row are drawn only when both images are loaded.
                     if (this.game.balloonImage != null && this.game.balloonTip != null) {
                        this.pushClip(g, 0, balloonY, this.game.width, this.baseY - balloonY);
                        // The balloon is centred horizontally on the note.
                        int cloudX = this.centerX - (this.game.balloonWidth >> 1);
                        if (this.game.balloonImage != null) {
                           g.drawImage(this.game.balloonImage, cloudX, balloonY, 20);
                        }

                        int tipX = this.centerX;
                        if (this.game.balloonTip != null) {
                           // Start the first tip so the row of tips is centred on centerX: half
                           // the row width to the left, nudged right by half a tip gap.
                           tipX = tipX - (this.tipRowWidth >> 1) + (this.tipGap >> 1);
                           // Tips hang from the vertical middle of the balloon.
                           int tipBaseY = balloonY + (this.game.balloonHeight >> 1);
                           // The loop header advances index once and the else branch advances it
                           // again, so every other index is drawn and tipCount tips make about
                           // tipCount/2 drawings, matching tipRowWidth, which is computed from tipCount
                           // >> 1.
                           for (byte index = 0; index < this.tipCount; index++) {
                              // The last tip is clipped to the left half of its width. Since only
                              // even indices are visited, this happens only for an odd tipCount;
                              // for example 5 tips draw indices 0 and 2 in full and a half tip at
                              // 4.
                              if (this.isLastTip(index)) {
                                 this.pushClip(g, tipX, balloonY, this.game.tipWidth >> 1, this.baseY - balloonY);
                              }

                              balloonY = tipBaseY;
                              // tips further from the centre sit slightly higher
                              int distance = Math.abs(this.centerX - (this.game.tipWidth >> 1) - tipX);
                              if (distance >= 11) {
                                 if (distance < 22) {
                                    --balloonY;
                                 } else if (distance < 33) {
                                    balloonY -= 2;
                                 } else {
                                    balloonY -= 3;
                                 }
                              }

                              g.drawImage(this.game.balloonTip, tipX, balloonY, 20);
                              if (this.isLastTip(index)) {
                                 this.popClip(g);
                              } else {
                                 index++;
                                 tipX += this.game.tipWidth + this.tipGap;
                              }
                           }
                        }

                        // Pops the clip pushed before the balloon; each pushClip in draw is
                        // matched by one popClip, because clipStack holds only clipStackSize (2)
                        // entries.
                        this.popClip(g);
                     }
                  }

                  Image noteImage = this.image;
                  if (noteImage != null) {
                     byte gemState;
                     // For coins the state is the number of hits still missing; other items use 1,
                     // which adds no copies.
                     if (this.isCoinNote()) {
                        gemState = (byte)(GameWorld.hitsNeeded(this.game.worldIndex, this.game.spawner.level, this) - this.hitLevel);
                     } else {
                        gemState = 1;
                     }

                     int offsetX;
                     int offsetY;
                     // A coin note with damage 3 and a gap of 3 gets an extra copy shifted left.
                     // Damage 2 or 3 with a gap of 2 or 3 also gets one shifted right, drawn after
                     // the main image.
                     if (this.damage == 3 && this.isCoinNote() && gemState == 3) {
                        // Example: a damage 3 coin needing 3 more hits shows three coins; with 2
                        // missing it shows the main image plus the right copy, and with 1 missing
                        // only the main image.
                        offsetY = noteY + this.shadowOffset;
                        offsetX = this.centerX - (this.width >> 1) - this.spread;
                        this.pushClip(g, 0, offsetY, this.game.width, this.baseY - offsetY);
                        g.drawImage(noteImage, offsetX, offsetY, 20);
                        this.popClip(g);
                     }

                     // Main image, centred on the lane.
                     offsetX = this.centerX - (this.width >> 1);
                     this.pushClip(g, 0, noteY, this.game.width, this.baseY - noteY);
                     g.drawImage(noteImage, offsetX, noteY, 20);
                     this.popClip(g);
                     if ((this.damage == 3 || this.damage == 2) && this.isCoinNote() && (gemState == 3 || gemState == 2)) {
                        offsetY = noteY + this.shadowOffset;
                        offsetX = this.centerX - (this.width >> 1) + this.spread;
                        this.pushClip(g, 0, offsetY, this.game.width, this.baseY - offsetY);
                        g.drawImage(noteImage, offsetX, offsetY, 20);
                        this.popClip(g);
                     }

                     return;
                  }

                  // A missing image is reloaded instead of drawn, so it appears from the next
                  // call.
                  this.loadImages();
                  return;
               }

               // Bonus notes are drawn resting on baseY without clipping, ignoring drawY.
               if (this.isBonus()) {
                  if (this.image != null) {
                     g.drawImage(this.image, this.centerX - (this.width >> 1), this.baseY - this.height, 20);
                  }
               }
               break;
            }

            // Basic and special notes draw the body sprite, then the hit bar at barOffsetY, then a
            // badge for specials.
            int noteY = this.drawY;
            // The image is reloaded every frame because pose and hitGrade change the sprite.
            this.image = this.imageFor(this.subtype);
            if (this.image != null) {
               int drawX = this.centerX - (this.width >> 1);
               this.pushClip(g, 0, noteY, this.game.width, this.baseY - noteY);
               g.drawImage(this.image, drawX, noteY, 20);
               this.popClip(g);
            } else {
               this.loadImages();
            }

            Image trackBg = this.game.barImage;
            Image trackOverlay = this.game.barEmptyImage;
            // At zero hits the full bar image shows; otherwise the empty image is drawn and the
            // full image shows only below fillY.
            if (trackBg != null && trackOverlay != null) {
               int drawY = noteY + this.barOffsetY;
               int drawX = this.centerX - (this.game.barWidth >> 1);
               this.pushClip(g, 0, drawY, this.game.width, this.baseY - drawY);
               if (this.hitLevel == 0) {
                  g.drawImage(trackBg, drawX, drawY, 20);
               } else {
                  g.drawImage(trackOverlay, drawX, drawY, 20);
                  // The filled part starts barHeight*hitGrade/5 below the bar top. For example, barHeight
                  // 20 and hitGrade 3 give 12.
                  int fillY = drawY + this.game.barHeight * this.hitGrade / 5;
                  this.pushClip(g, 0, fillY, this.game.width, this.baseY - fillY);
                  g.drawImage(trackBg, drawX, drawY, 20);
                  this.popClip(g);
               }

               this.popClip(g);
            } else {
               this.loadImages();
            }

            // Specials draw their badge over the bar position.
            if (this.isSpecial()) {
               Image hit = this.badgeImage;
               if (hit != null) {
                  int drawY = noteY + this.barOffsetY;
                  int drawX = this.centerX - (this.game.barWidth >> 1);
                  this.pushClip(g, 0, drawY, this.game.width, this.baseY - drawY);
                  g.drawImage(hit, drawX, drawY, 20);
                  this.popClip(g);
                  return;
               }

               this.loadImages();
            }

            return;
         }
         default:
      }
   }
}
