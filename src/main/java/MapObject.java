/**
 * An object on the 32x16 cell grid of a map: the player (type 1), map objects from map.dat, the
 * spawned effect (27) and the cutscene actor (55). pos is the centre of the cell in world pixels;
 * cell is the cell it stands on or is gliding to, and target where it was last sent.
 * Directions are Game.moveRect's: 1 up, 2 down, 3 left, 4 right (0 none).
 * Grid layers (setCellByte): 0 holds floor objects (gate 6, switch 7, step tiles 8-10, target 11,
 * item 12, NPC groups 17-19, door 22, trigger 29, a sunk block), 1 the solid ones: blocks (2-5,
 * 13), monsters (40-45) and the rest.
 */
public class MapObject
  extends Sprite
{
  /**
   * fire is allowed only while this is 1.
   */
  static int abilityPhase;
  /** The cooldown of the player's ability, in Game.tick calls (about one a second). */
  static int maxCooldown = 5;
  /**
   * At 0 or below, beginUpdate starts the death fade.
   */
  int hp;
  /**
   * While false, beginUpdate reads no keys.
   */
  boolean canMove = true;
  /**
   * Values used here: 0 idle or closed, 1 walking, 13 pushing, 3 pressed, stepped, hit or dead, 7
   * sunk into a hole, and 19 gone, which draw skips.
   */
  int state;
  int direction;
  int mode;
  int type;
  int group;
  /**
   * The byte place writes into the grid. At 0 the object is off the grid: place and unplace do
   * nothing, and setState changes no collision.
   */
  int slot;
  /**
   * Added to 50 + type to pick the animation in draw.
   */
  int animBase;
  int velocityY;
  /**
   * Counted down by Game.tick; fire needs it at 0.
   */
  int cooldown;
  /** Switch (7): nonzero once step() found it pressed. Actor (55): walking to its cell. */
  int progress;
  boolean arrived;
  boolean visible = true;
  TextRect cell = new TextRect();
  TextRect target = new TextRect();
  /**
   * Scratch result of ahead, and the moving cursor of fire's ray.
   */
  TextRect next = new TextRect();
  
  public MapObject(int type, int variant, int mode)
  {
    this(type, variant, mode, 0, 0, 0);
  }
  
  public MapObject(int type, int variant)
  {
    this(type, variant, 0, 0, 0, 0);
  }
  
  public MapObject(int type, int variant, int mode, int group, int cellX, int cellY)
  {
    // The animation is 50 + type % 50, the same value reset restores.
    super(0, 50 + type % 50);
    this.type = type;
    this.mode = mode;
    this.group = group;
    // Cell (3, 2) puts pos at (3 * 32 + 16, 2 * 16 + 8) = (112, 40).
    jump(cellX, cellY);
  }
  
  /**
   * Doors (22) and NPC groups (17-19) close their cell in state 0 and open it otherwise; a gate
   * (6) is open in state 0 and closed otherwise; a block in state 7 has sunk into a hole and
   * fills it.
   */
  void setState(int state)
  {
    this.state = state;
    if (slot == 0) {
      return;
    }
    int code = -1;
    switch (type)
    {
    case 6: 
      // The collision fast path accepts only code 0, so code 2 closes the cell.
      code = state == 0 ? 0 : 2;
      break;
    case 17: 
    case 18: 
    case 19: 
    case 22: 
      code = state == 0 ? 2 : 0;
      break;
    }
    // A sunk block writes 0 whatever its type, so the filled hole can be walked over.
    if (state == 7) {
      code = 0;
    }
    if (code >= 0) {
      Game.game.setCollision(cell.x, cell.y, code);
    }
  }
  
  void setPose(int direction, int state)
  {
    this.direction = direction;
    if (type == 1) {
      // The player's direction is mirrored as the safe direction.
      GameCanvas.safeDirection = direction;
    }
    setState(state);
  }
  
  /**
   * Places the object on the cell at once, except the cutscene actor (55) while it is shown: it
   * walks there in draw() and then sets arrived. The player's cell is a safe one.
   */
  void setCell(int x, int y)
  {
    arrived = false;
    progress = 0;
    // The actor only glides when it is already in objectList; otherwise it jumps like any other
    // object.
    if ((type == 55) && (Game.game.objectList.contains(this)))
    {
      cell.setPosition(x, y);
      target.setPosition(x, y);
      // A nonzero progress makes draw glide the actor and set arrived when it reaches the cell.
      progress = 1;
      return;
    }
    jump(x, y);
    if (type == 1)
    {
      GameCanvas.safeCellX = x;
      GameCanvas.safeCellY = y;
    }
  }
  
  void jump(int x, int y)
  {
    cell.setPosition(x, y);
    target.setPosition(x, y);
    setPosition(x * 32 + 16, y * 16 + 8);
  }
  
  void reset()
  {
    state = 0;
    velocityY = cooldown = progress = 0;
    arrived = false;
    visible = true;
    setAnimation(50 + type % 50);
    if (type == 27) {
      setPlayMode(1);
    }
  }
  
  /**
   * Switches (7) latch when the player or a block stands on them, triggers (29) are held by the
   * player or a block, a target (11) is hit by a block (toggleObject), the effect (27) ends with
   * its animation, and whatever was moved glides on.
   */
  void update()
  {
    GameCanvas c = Game.game;
    switch (type)
    {
    // The player glides in beginUpdate and the actor in draw, so both leave before the glide at
    // the end.
    case 1: 
    case 55: 
      return;
    case 7: 
      // The state 3 test makes the switch latch once: the event flag is set a single time.
      if ((state != 3) && ((c.getCellObject(cell.x, cell.y, 1) != null) || (GameCanvas.playerSprite.cell.matches(cell))))
      {
        setState(3);
        c.setEventFlag(group, 1);
      }
      break;
    case 11: 
      if ((state != 3) && (c.getCellObject(cell.x, cell.y, 1) != null)) {
        c.toggleObject(this);
      }
      break;
    case 27: 
      // State 19 hides the effect, because draw returns for it.
      if (animDone) {
        setState(19);
      }
      return;
    case 29: 
      // States 7 and 19 are excluded, so only an idle or held trigger reacts.
      if (state < 4)
      {
        boolean held = (c.getCellObject(cell.x, cell.y, 1) != null) || (GameCanvas.playerSprite.cell.matches(cell));
        if ((held) && (state == 0))
        {
          setState(3);
          c.doorOpen = true;
          // canTrigger is asked before checkStoryEvents and the triggers are cleared only after,
          // so the story check still sees this trigger pressed.
          boolean done = c.canTrigger(group);
          c.checkStoryEvents();
          if (done) {
            c.clearTriggers();
          }
        }
        else if ((!held) && (state == 3))
        {
          // Releasing returns the trigger to 0 so it can fire again.
          setState(0);
        }
      }
      break;
    }
    glide();
  }
  
  /**
   * The player's turn, once a frame before the update pass: glide to the cell with the camera,
   * arrive, then walk while a direction is held or use the ability on fire.
   */
  void beginUpdate()
  {
    GameCanvas c = Game.game;
    if ((hp <= 0) && (state != 3))
    {
      // Setting state 3 first means the death fade is started only once.
      setState(3);
      Game.startFade(2, false, 2, 0);
      return;
    }
    // Walking (1) and pushing (13) both glide with the camera following; arrive runs only once pos
    // has reached the cell.
    if ((state == 1) || (state == 13))
    {
      glide();
      c.moveCameraTo(pos.x, pos.y);
      if (moving()) {
        return;
      }
      arrive();
    }
    if ((state != 0) || (!canMove) || (Game.inMapTransition) || (c.subState == 6)) {
      return;
    }
    // When several directions are held, up wins over down, down over left and left over right.
    int dir = c.isKeyDown(4100) ? 1 : c.isKeyDown(16400) ? 2 : c.isKeyDown(32770) ? 3 : c.isKeyDown(8224) ? 4 : 0;
    if (dir > 0) {
      walk(dir);
    } else if ((abilityPhase == 1) && (cooldown == 0) && (GameCanvas.isKeyHeld(262144))) {
      fire();
    }
  }
  
  /**
   * One cell towards dir, facing it. A wall or a solid object stops the player; a block moves on
   * when the cell behind it is free.
   */
  void walk(int dir)
  {
    GameCanvas c = Game.game;
    direction = dir;
    // next becomes the cell ahead of the current one; the direction changes even when the step
    // fails, so a blocked walk just turns the player.
    ahead(cell);
    int x = next.x;
    int y = next.y;
    // Collision 99 stops the walk and the ability's ray.
    if (c.getCollision(x, y) == 99) {
      return;
    }
    MapObject obj = c.getCellObject(x, y, 1);
    if (obj != null)
    {
      // Any solid object that is not a block, or a block still gliding, stops the player.
      if ((!obj.isBlock()) || (obj.moving())) {
        return;
      }
      obj.direction = dir;
      obj.ahead(obj.cell);
      if (!obj.canPass(obj.next.x, obj.next.y)) {
        return;
      }
      // The block moves on the grid first, freeing its cell before the player takes it.
      obj.go(obj.next.x, obj.next.y);
      state = 13;
    }
    else
    {
      state = 1;
    }
    // The player's cell changes at once and pos glides after; canPass checks this cell, so nothing
    // else can enter it in the meantime.
    cell.setPosition(x, y);
    target.setPosition(x, y);
  }
  
  /**
   * The player reached its cell: a hole starts the fall; a safe cell is remembered, its item
   * taken, its step tile counted, the tutorial's open exit taken and its event run (kind 2 a warp,
   * kind 3 a script). Step tiles go in the order of their types, 8 before 9 before 10: a first
   * step on one while a tile of a lower type is still untouched spoils the set until the map is
   * loaded again.
   */
  void arrive()
  {
    GameCanvas c = Game.game;
    // The player is idle again before the cell is checked, so a following walk or script starts
    // from state 0.
    state = 0;
    int x = cell.x;
    int y = cell.y;
    // Collision 98 is a hole; the safe cell is not updated, so it stays the last cell the player
    // stood on safely.
    if (c.getCollision(x, y) == 98)
    {
      setState(7);
      velocityY = 0;
      Game.startFade(2, false, 2, 0);
      return;
    }
    GameCanvas.safeCellX = x;
    GameCanvas.safeCellY = y;
    GameCanvas.safeDirection = direction;
    MapObject obj = c.getCellObject(x, y, 0);
    if (obj != null)
    {
      if ((obj.type == 12) && (obj.state == 0))
      {
        // The item's group indexes itemFlagsB.
        c.itemFlagsB[obj.group] = true;
        obj.setState(3);
      }
      else if ((obj.type >= 8) && (obj.type <= 10) && (obj.state == 0))
      {
        // Any untouched tile of a lower type clears stepFlag. Nothing here sets it back.
        for (int i = 0; i < c.objectSlots; i++) {
          if ((c.objects[i] != null) && (c.objects[i].type >= 8) && (c.objects[i].type < obj.type) && (c.objects[i].state == 0)) {
            c.stepFlag = false;
          }
        }
        obj.setState(3);
        c.stepCount += 1;
        if (c.areStepTilesDone())
        {
          c.checkStoryEvents();
          c.activateReadyObjects();
        }
      }
      else if ((obj.type == 17) && (obj.state != 0) && (c.subState == 5))
      {
        Game.nextChapter();
      }
    }
    // The cell's event runs even after an object on the same cell was handled.
    int event = c.getEventAt(x, y);
    switch (c.getEventKind(event))
    {
    case 2: 
      c.setStage(c.getTypeBits(event), c.getFlagBits(event), c.getGroupBits(event), c.getXBits(event), c.getYBits(event), c.getDirBits(event), 0);
      break;
    case 3: 
      c.requestScript(c.getWideBits(event), c.getAltBits(event));
    }
  }
  
  /**
   * The ability: the first monster straight ahead in the viewport, before a wall, is defeated.
   */
  void fire()
  {
    GameCanvas c = Game.game;
    // The cooldown starts even when the ray hits nothing.
    cooldown = maxCooldown;
    next.setPosition(cell.x, cell.y);
    // With direction 0 the loop does not run at all. Otherwise the ray ends at the viewport edge,
    // at a wall or at the first solid object.
    while (direction > 0)
    {
      ahead(next);
      if ((!c.isInViewport(next.x * 32 + 16, next.y * 16 + 8)) || (c.getCollision(next.x, next.y) == 99)) {
        return;
      }
      MapObject obj = c.getCellObject(next.x, next.y, 1);
      if (obj != null)
      {
        // Type 43 and objects below type 40 stop the ray without being defeated.
        if ((obj.type >= 40) && (obj.type != 43))
        {
          // The monster leaves the grid before it is hidden, so its cell is free at once.
          obj.unplace();
          obj.setState(19);
          c.deadMonsterTotal -= 1;
          c.queueSpawn(obj.pos.x, obj.pos.y);
          c.checkStoryEvents();
        }
        return;
      }
    }
  }
  
  /**
   * The tutorial's slow beat: a pressed switch is done; a block moves on by itself one cell in
   * its direction (the way it was last pushed) when that cell is free.
   */
  void step()
  {
    if (type == 7)
    {
      if (state == 3) {
        progress = 1;
      }
    }
    else if ((isBlock()) && (!moving()))
    {
      // A block never pushed has direction 0, so next is its own cell; canPass then finds the
      // block itself there and the block stays put.
      ahead(cell);
      if (canPass(next.x, next.y)) {
        go(next.x, next.y);
      }
    }
  }
  
  /** next becomes the cell beside from in this object's direction. */
  void ahead(TextRect from)
  {
    next.setPosition(from.x, from.y);
    Game.moveRect(next, Game.directionOf(direction), 1);
  }
  
  boolean isBlock()
  {
    // A sunk block is no longer a block, so it cannot be pushed again.
    return (state != 7) && (((type >= 2) && (type <= 5)) || (type == 13));
  }
  
  /** A free cell, or a hole for a block; no solid object and not the player. */
  boolean canPass(int x, int y)
  {
    GameCanvas c = Game.game;
    int code = c.getCollision(x, y);
    // The player is tested through its cell, so nothing is pushed into the cell the player is
    // walking to.
    return ((code == 0) || ((code == 98) && (isBlock()))) && (c.getCellObject(x, y, 1) == null) && (!GameCanvas.playerSprite.cell.isAt(x, y));
  }
  
  /** Moves on the grid at once; pos glides after. A block sinks into a hole and fills it. */
  void go(int x, int y)
  {
    // unplace runs before the cell changes; otherwise the old cell would keep the slot.
    unplace();
    cell.setPosition(x, y);
    target.setPosition(x, y);
    // setState(7) must come before place, because it switches the layer to 0 and writes collision
    // 0 into the hole.
    if (Game.game.getCollision(x, y) == 98) {
      setState(7);
    }
    place();
  }
  
  /** Steps pos towards the cell centre, 8 px across and 4 px down a frame. */
  void glide()
  {
    int dx = cell.x * 32 + 16 - pos.x;
    int dy = cell.y * 16 + 8 - pos.y;
    if ((dx != 0) || (dy != 0)) {
      // A 32 px step across and a 16 px step down both take 4 frames, so every move lasts the same
      // time.
      setPosition(pos.x + Math.max(-8, Math.min(8, dx)), pos.y + Math.max(-4, Math.min(4, dy)));
    }
  }
  
  boolean moving()
  {
    return (pos.x != cell.x * 32 + 16) || (pos.y != cell.y * 16 + 8);
  }
  
  int layer()
  {
    // A sunk block counts as floor, like the floor types.
    return (state == 7) || ((type >= 6) && (type <= 12)) || ((type >= 17) && (type <= 22)) || (type == 29) ? 0 : 1;
  }
  
  void place()
  {
    // Markers (26) never enter the grid.
    if ((slot > 0) && (type != 26)) {
      Game.game.setCellByte(cell.x, cell.y, slot, layer());
    }
  }
  
  void unplace()
  {
    // The cell is cleared only while it still holds this object, so another object that has moved
    // in is not erased.
    if ((slot > 0) && (Game.game.getCellObject(cell.x, cell.y, layer()) == this)) {
      Game.game.setCellByte(cell.x, cell.y, 0, layer());
    }
  }
  
  void setFacing(int direction)
  {
    this.direction = direction;
  }
  
  /** Moves to a free cell; a blocked move leaves target back on the cell. */
  void moveTo(int x, int y)
  {
    if (canPass(x, y)) {
      go(x, y);
    } else {
      // When the move fails, target is set back to the object's own cell.
      target.setPosition(cell.x, cell.y);
    }
  }
  
  void setVisible(int visible)
  {
    this.visible = visible != 0;
  }
  
  /** Floor objects first, then the rest, markers and effects last; lower rows first. */
  boolean isBehind(MapObject other)
  {
    return depth() < other.depth();
  }
  
  int depth()
  {
    // Floor objects get 0 plus pos.y, solid ones 4096 plus pos.y, and effects and markers 8192
    // plus pos.y. A solid object at y 40 (4136) is drawn after a floor object at y 200 (200).
    return ((type == 26) || (type == 27) ? 8192 : layer() << 12) + pos.y;
  }
  
  /**
   * In world coordinates (draw mode 2), animation 50 + type + animBase; map objects show frame 1
   * from state 3 on (pressed, stepped, hit, sunk). Open doors, gates and NPC groups and items
   * not on offer are not drawn. Markers (26) draw through drawMarker, only while no prompt uses
   * messageSprite.
   */
  void draw()
  {
    // The actor moves during drawing, so it keeps gliding while update skips it.
    if ((type == 55) && (progress != 0))
    {
      glide();
      if (!moving())
      {
        progress = 0;
        arrived = true;
      }
    }
    if ((!visible) || (state == 19)) {
      return;
    }
    switch (type)
    {
    case 6: 
      if (state == 0) {
        return;
      }
      break;
    case 12: 
    case 17: 
    case 18: 
    case 19: 
    case 22: 
      if (state != 0) {
        return;
      }
      break;
    case 26: 
      // Only mode 0 draws markers, the state in which no prompt or message is open.
      if (Game.gameMode == 0)
      {
        updateBounds();
        Game.game.drawMarker(animId - 45, drawX, drawY, 0);
      }
      return;
    }
    // The actor keeps whatever animation it has been given; other objects are switched only when
    // the id differs.
    if ((type != 55) && (animId != 50 + type + animBase)) {
      setAnimation(50 + type + animBase);
    }
    if (slot > 0) {
      // Only objects on the grid switch frames by state.
      selectFrame(state >= 3 ? 1 : 0);
    }
    // Objects stand in the world, also when drawn over the overlays (a falling player).
    int mode = Game.drawMode;
    Game.setDrawMode(2);
    super.draw();
    Game.setDrawMode(mode);
  }
}
