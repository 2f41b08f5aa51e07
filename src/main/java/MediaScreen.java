/*
 * Drives a game screen built on a Board: loadNext advances stage loading step by step, and onTick
 * applies pending host results, advances the board, marks dirty regions and runs a scrolling
 * ticker label. paint draws the board and then a HUD in inner-area coordinates before painting
 * child nodes. The HUD covers edge markers, gauges, rising popups, the action column, a progress
 * bar and timed messages. Keys are ignored for 500 ms after the screen or a list is shown;
 * otherwise they go to the board and may scroll the menu dialog. showList, clearList and
 * refreshSelection build, remove and highlight the choice list inside the menu container.
 */
import java.io.IOException;

public final class MediaScreen extends LayoutContainer {
  // Reused rect for the message box background.
  public Rect boxRect = new Rect();
  public Host host;
  private Board board;
  private Sprite sprite;
  private TextRenderer font;
  /**
   * Three parallel six-slot arrays, one popup per index; a type of 0 marks a free slot.
   */
  private int[] popupTimes = new int[6];
  private int[] popupTypes = new int[6];
  private int[] popupValues = new int[6];
  // Off-screen indicator positions queued for the next paint.
  private int[][] markers = new int[8][2];
  /**
   * Number of queued markers; paint draws them and resets it to zero, so each addMarker shows for
   * one paint.
   */
  private int markerCount;
  /**
   * Time of onCreate or the last showList; onKeyDown ignores keys for 500 ms after it.
   */
  private int shownAt;
  /**
   * Last value from board.initStage; onCommand acts on commands 3 and 4 only once it is 100.
   */
  private int loadProgress = 0;
  private Rect dirtyRect = new Rect();
  private Rect frameRect = new Rect();
  private Rect barRect = new Rect();
  private Rect fillRect = new Rect();
  private Rect progressRect = new Rect();
  /**
   * Scratch string rebuilt for each formatted line in paint, drawAction and drawPopups.
   */
  private String text = new String();

  public MediaScreen(Board board, Host host) {
    super(host, 0);
    this.host = host;
    this.board = board;
    this.typeId = 1001;
    // Also sets the screen typeId, clears the board's ready flag and hides both soft keys.
    this.board.levelReady = false;
    this.host.setSoftKeys(-1, -1);
  }

  public final void onCreate() throws IOException {
    super.onCreate();
    this.sprite = this.host.createSprite(180, 10, -1, -1, 180, 11);
    this.host.loadSound(192, 1, 1, "audio/mpeg");
    this.host.playSound(1);
    // Starts the key guard window checked in onKeyDown.
    this.shownAt = GameCanvas.currentTime();
    this.font = this.host.defaultRenderer;
  }

  /**
   * Stops audio and releases the board before the superclass disposes the node tree.
   */
  public final void dispose() throws IOException {
    this.host.stopSound();
    this.board.release();
    super.dispose();
  }

  /**
   * Called repeatedly with increasing steps; a result of 100 is treated as loading finished. That
   * sizes the board viewport to the inner area and clears stale markers and the action menu. If
   * the board reports finished, it also shows the pending sequence list and pushes screen 1003
   * unless it is already present.
   */
  public final int loadNext(int step) throws IOException {
    int result = this.board.initStage(step);
    this.loadProgress = result;
    if (result == 100) {
      this.board.setViewport(new Rect(0, 0, this.getInnerWidth(), this.getInnerHeight()));
      if (this.board.finished) {
        if (this.board.currentSequence != null) {
          this.showList(this.board.currentSequence);
        }
        if (this.host.findNode(1003) == null) {
          this.host.pushScreen(1003, false, 0);
        }
      }
      this.markerCount = 0;
      this.board.closeActionMenu();
    }
    return result;
  }

  public final void onTick(int now) throws IOException {
    // A resultIndex of 3 means nothing is pending; it is reset before acting so each host result
    // is handled once. With no resultData, the index selects a slot to load, and -1 also deletes
    // slot -1.
    int slot = this.host.resultIndex;
    if (this.host.resultIndex != 3) {
      this.host.resultIndex = 3;
      if (this.host.resultData == null) {
        this.board.loadSlot(slot, false);
        if (slot == -1) {
          this.board.deleteSlot(-1);
        }
      } else {
        this.board.startNamedGame(slot, this.host.resultData);
      }
    }

    // Zero width before updateFrame means a positive width afterwards signals the board reported
    // an area to repaint.
    this.dirtyRect.width = 0;
    this.board.updateFrame(now, this.dirtyRect);
    // While the board requests dropped keys or the screen is detached, the rest of the tick,
    // including the ticker, is skipped.
    if (this.board.dropKeysRequested || !this.attached) {
      return;
    }

    if (this.dirtyRect.width > 0) {
      this.propagateBounds(this.dirtyRect);
    }

    // While an action is selected, the whole left column is repainted: sprite width plus 72
    // pixels, full inner height.
    if (this.board.actionCode != -1) {
      this.dirtyRect.set(0, 0, this.sprite.getWidth() + 72, this.getInnerHeight());
      this.propagateBounds(this.dirtyRect);
    }

    if (this.board.resetPopups) {
      for (int index = 0; index < 6; ++index) {
        this.popupTypes[index] = 0;
        this.popupValues[index] = 0;
        this.popupTimes[index] = 0;
      }
      this.board.resetPopups = false;
    }

    // Ticker state machine: tickerShownAt -1 is idle. Mode 0 holds the label at x 0 for 1000 ms,
    // mode 1 scrolls it one pixel left per tick of at least 40 ms, and mode 2 leaves it still for
    // 2000 ms before the text is dropped.
    LayoutContainer ticker = (LayoutContainer)this.findById(1327597844);
    // A queued text while idle starts the ticker. The container is packed around the label, then
    // stretched to screen width, and only labels wider than the screen scroll (mode 0).
    if (this.board.peekTickerText() != -1 && this.board.tickerShownAt == -1) {
      this.board.tickerShownAt = now;
      ticker.setSize(this.getWidth(), this.getHeight());
      ListItem label = (ListItem)this.findById(-1510518473);
      label.setLabelIndex(this.board.peekTickerText(), true);
      ticker.pack();
      ticker.setSize(this.getWidth(), ticker.getHeight());
      label.setLocation(0, label.getY());
      if (label.getWidth() > this.getWidth()) {
        this.board.tickerMode = 0;
      } else {
        this.board.tickerMode = 2;
      }

      ticker.enabled = true;
      ticker.invalidate();
    } else if (this.board.tickerShownAt != -1 && (now - this.board.tickerShownAt < 2000 || this.board.tickerMode != 2)) {
      int elapsed = now - this.board.tickerShownAt;
      LayoutNode label = this.findById(-1510518473);
      if (this.board.tickerMode != 2) {
        int x = label.getX();
        int y = label.getY();
        if (this.board.tickerMode == 0) {
          label.setLocation(0, y);
          if (elapsed >= 1000) {
            this.board.tickerShownAt = now;
            this.board.tickerMode = 1;
          }
        } else if (this.board.tickerMode == 1) {
          if (elapsed >= 40) {
            x--;
            label.setLocation(x, y);
            this.board.tickerShownAt = now;
          }

          // Example: a 300-pixel label on a 240-pixel screen scrolls until x reaches -61, then
          // switches to mode 2.
          if (x + label.getWidth() < this.getWidth()) {
            this.board.tickerMode = 2;
            this.board.tickerShownAt = now;
          }
        }
      }

      ticker.invalidate();
    } else if (this.board.tickerShownAt != -1 && now - this.board.tickerShownAt >= 2000) {
      this.board.dropTickerText();
      this.board.tickerShownAt = -1;
      if (this.board.peekTickerText() == -1) {
        ticker.enabled = false;
      }
    }

    if (this.board.hideTicker) {
      ticker.enabled = false;
      this.board.hideTicker = false;
    }

  }

  public final void paint(Renderer graphics) {
    // All HUD drawing below uses inner-area coordinates; the translations are undone before
    // super.paint so child nodes paint in their own coordinates.
    graphics.translate(this.getLeft(), this.getTop());
    graphics.translate(this.getPadLeft(), this.getPadTop());

    try {
      this.board.paintLevel(graphics);
    } catch (IOException e) {
      e.printStackTrace();
    }

    int width = this.getInnerWidth();
    int height = this.getInnerHeight();

    for (int index = 0; index < this.markerCount; ++index) {
      // A marker at exactly (0,0) is treated as empty. Others are clamped to the inner area, and
      // the frame shows which edge was crossed, checked left, right, top, bottom. Example: (-30,
      // 50) on a 240-wide area draws frame 21 at (0, 50).
      if (this.markers[index][0] != 0 || this.markers[index][1] != 0) {
        int x = Math.min(Math.max(this.markers[index][0], 0), width);
        int y = Math.min(Math.max(this.markers[index][1], 0), height);
        if (this.markers[index][0] < 0) {
          this.sprite.paintFrame(graphics, x, y, 21);
        } else if (this.markers[index][0] > width) {
          this.sprite.paintFrame(graphics, x, y, 20);
        } else if (this.markers[index][1] < 0) {
          this.sprite.paintFrame(graphics, x, y, 18);
        } else if (this.markers[index][1] > height) {
          this.sprite.paintFrame(graphics, x, y, 19);
        }
      }

      // Cleared after drawing so markers must be re-added before each paint.
      this.markers[index][1] = 0;
      this.markers[index][0] = 0;
    }

    this.markerCount = 0;

    Entity piece;
    if ((piece = this.board.activePiece) != null) {
      int frameWidth = this.sprite.getFrameWidth(14);
      int frameHeight = this.sprite.getFrameHeight(14);
      int gaugeValue = piece.getParam(3);
      int gaugeMax = piece.getParam(4);
      // Gauge icon sits at the bottom-right corner with a two-pixel margin.
      int iconX = this.getWidth() - frameWidth - 2;
      int iconY = this.getHeight() - frameHeight - 2;
      this.sprite.paintFrame(graphics, iconX, iconY, 14);
      if (gaugeValue > 0) {
        if (gaugeValue == gaugeMax) {
          this.sprite.paintFrame(graphics, iconX, iconY, 15);
        } else {
          this.frameRect.x = iconX;
          this.frameRect.y = iconY;
          this.frameRect.width = this.sprite.getFrameWidth(15);
          this.frameRect.height = this.sprite.getFrameHeight(15);
          // A partial gauge clips frame 15 to its bottom part: value 3 of 4 with a 20-pixel frame
          // gives 15 filled pixels starting 5 pixels down.
          int filled = gaugeValue * this.frameRect.height / gaugeMax;
          this.frameRect.y += this.frameRect.height - filled;
          this.frameRect.height = filled;
          graphics.pushClip();
          if (graphics.intersectClip(this.frameRect)) {
            this.sprite.paintFrame(graphics, iconX, iconY, 15);
          }

          graphics.popClip();
        }
      }

      int secondValue;
      // Second gauge uses parameters 63 and 64 with frame 16 and the same clipping; frame 17 is
      // overlaid whenever its value is positive.
      if ((secondValue = piece.getParam(63)) > 0) {
        int secondMax = piece.getParam(64);
        if (secondValue == secondMax) {
          this.sprite.paintFrame(graphics, iconX, iconY, 16);
        } else {
          this.frameRect.x = iconX;
          this.frameRect.y = iconY;
          this.frameRect.width = this.sprite.getFrameWidth(16);
          this.frameRect.height = this.sprite.getFrameHeight(16);
          int filled = secondValue * this.frameRect.height / secondMax;
          this.frameRect.y += this.frameRect.height - filled;
          this.frameRect.height = filled;
          graphics.pushClip();
          if (graphics.intersectClip(this.frameRect)) {
            this.sprite.paintFrame(graphics, iconX, iconY, 16);
          }

          graphics.popClip();
        }

        this.sprite.paintFrame(graphics, iconX, iconY, 17);
      }

      this.drawPopups(graphics, iconY);
      this.paintActions(graphics);

      // Bar fills over 3000 ms from the time in parameter 9. Example: box width 60 and 1500 ms
      // elapsed give done = 1500 * 58 / 3000 = 29 and remaining 29.
      if (piece.getParam(6) == 11 && piece.getParam(8) == 3) {
        int elapsed = this.board.time - piece.getParam(9);
        String label = GameCanvas.getText(36);
        int lineHeight = this.font.getLineHeight();
        int textWidth = this.font.measureText(label);
        int boxWidth = textWidth + 6;
        this.progressRect.set(this.getInnerWidth() - boxWidth >> 1, this.getInnerHeight() - 56, boxWidth, 14);
        graphics.drawBorder(this.progressRect, 16758818);
        // Inset by one pixel so the fills stay inside the outline.
        this.progressRect.x++;
        this.progressRect.y++;
        this.progressRect.width -= 2;
        this.progressRect.height -= 2;
        int done = elapsed * (boxWidth - 2) / 3000;
        int remaining = boxWidth - 2 - done;
        this.fillRect.copyFrom(this.progressRect);
        this.fillRect.width = done;
        graphics.fillBox(this.fillRect, 13500424);
        this.fillRect.x += done;
        this.fillRect.width = remaining;
        graphics.fillBox(this.fillRect, 0);
        graphics.drawText(label, this.host.defaultRenderer, this.progressRect.x + (this.progressRect.width - textWidth >> 1), this.progressRect.y + (this.progressRect.height - lineHeight >> 1));
      }

      int time = this.board.time;
      if (time < this.board.messageUntil) {
        String message = GameCanvas.getText(45);
        int lineHeight = this.font.getLineHeight();
        int textWidth = this.font.measureText(message);
        int textX = this.getInnerWidth() - textWidth >> 1;
        int textY = this.getInnerHeight() - lineHeight * 5 >> 1;
        graphics.drawText(message, this.host.greenRenderer, textX, textY);
      }

      int limitB = this.board.wonBannerUntil;
      int limitC = this.board.lostBannerUntil;
      // When both timers are running, the wonBannerUntil text and renderer take precedence.
      if (time < limitB || time < limitC) {
        String message;
        TextRenderer textFont;
        if (time < limitB) {
          message = GameCanvas.getText(46);
          textFont = this.host.greenRenderer;
        } else {
          message = GameCanvas.getText(47);
          textFont = this.host.redRenderer;
        }

        int lineHeight = this.font.getLineHeight();
        int textWidth = this.font.measureText(message);
        this.boxRect.width = textWidth + 8;
        if (time < limitB) {
          // This box is five lines tall to hold the title and the three stat lines drawn at textY
          // plus 2, 3 and 4 line heights; the other case holds one line.
          this.boxRect.height = lineHeight * 5 + 8;
        } else {
          this.boxRect.height = lineHeight + 8;
        }

        int textX = this.getInnerWidth() - textWidth >> 1;
        int textY = this.getInnerHeight() - lineHeight * 5 >> 1;
        this.boxRect.x = textX - 4;
        this.boxRect.y = textY - 4;
        graphics.fillBox(this.boxRect, 0);
        graphics.drawText(message, textFont, textX, textY);
        int lineY = textY + lineHeight;
        if (time < limitB) {
          int first = this.board.getLabelIndex(22);
          int second = this.board.getLabelIndex(23);
          int third = this.board.getLabelIndex(24);
          this.text = (new StringBuffer()).append(GameCanvas.getText(48)).append(" ").append(first).toString();
          lineY += lineHeight;
          int lineWidth = this.font.measureText(this.text);
          graphics.drawText(this.text, textFont, this.getInnerWidth() - lineWidth >> 1, lineY);
          this.text = (new StringBuffer()).append(GameCanvas.getText(49)).append(" ").append(second).toString();
          lineY += lineHeight;
          lineWidth = this.font.measureText(this.text);
          graphics.drawText(this.text, textFont, this.getInnerWidth() - lineWidth >> 1, lineY);
          this.text = (new StringBuffer()).append(GameCanvas.getText(50)).append(" ").append(third).toString();
          lineY += lineHeight;
          lineWidth = this.font.measureText(this.text);
          graphics.drawText(this.text, textFont, this.getInnerWidth() - lineWidth >> 1, lineY);
        }
      }

      // Parameter 16 takes precedence over 70 for both the text and the renderer; the line sits
      // three line heights above the bottom.
      int firstFlag = piece.getParam(16) != 0 ? 1 : 0;
      int secondFlag = piece.getParam(70) != 0 ? 1 : 0;
      if (firstFlag != 0 || secondFlag != 0) {
        String message = GameCanvas.getText(firstFlag != 0 ? 34 : 35);
        TextRenderer textFont = firstFlag != 0 ? this.host.redRenderer : this.host.greenRenderer;
        int lineHeight = this.font.getLineHeight();
        int textWidth = this.font.measureText(message);
        graphics.drawText(message, textFont, this.getInnerWidth() - textWidth >> 1, this.getInnerHeight() - lineHeight * 3);
      }
    }

    graphics.translate(-this.getPadLeft(), -this.getPadTop());
    graphics.translate(-this.getLeft(), -this.getTop());
    super.paint(graphics);

  }

  public final boolean onKeyDown(int keyMask, int action) throws IOException {
    // Returning true swallows keys in the guard window without passing them to the board.
    if (GameCanvas.currentTime() - this.shownAt < 500) {
      return true;
    } else {
      if (action == 268435456 && !this.board.isActionMenuOpen()) {
        this.showPause();
      }

      if (this == this.host.currentScreen) {
        LayoutContainer menu = (LayoutContainer)this.findById(963736325);
        // With the menu hidden, this key combination is consumed here and never reaches the board.
        if (keyMask == 16384 && action == 134217728 && !menu.enabled) {
          return true;
        }

        if (menu.enabled) {
          if (action == 131072) {
            ((Dialog)menu.findById(-585047408)).moveUp();
          } else if (action == 262144) {
            ((Dialog)menu.findById(-585047408)).moveDown();
          }
        }
      }

      // Keys not consumed above reach the board even after scrolling the menu dialog.
      this.board.handleKeyAction(action);
      return true;
    }
  }

  public final boolean onKeyUp(int keyMask, int action) throws IOException {
    if (this == this.host.currentScreen) {
      LayoutNode menu = this.findById(963736325);
      if (keyMask == 16384 && action == 134217728 && !menu.enabled) {
        return true;
      }
    }

    this.board.releaseKeyAction(action);
    return true;
  }

  /**
   * Every command is reported as handled. 3 and 4 only act once loading reached 100 and a phase is
   * set; 4 also needs this to be the current screen with no sequence shown.
   */
  public final boolean onCommand(int command) throws IOException {
    switch(command) {
      case 1:
        this.board.setPaused(true);
        break;
      case 3:
        if (this.loadProgress == 100 && this.board.currentPhase != -1) {
          this.board.closeActionMenu();
          this.showPause();
        }
        break;
      case 4:
        if (this.loadProgress == 100 && this.board.currentPhase != -1 && this == this.host.currentScreen && this.board.currentSequence == null) {
          this.board.activePiece.setParam(15, 0);
          this.board.active = false;
        }
        break;
      default:
        break;
    }

    return true;
  }

  public final void showList(ItemList list) throws IOException {
    // Resetting shownAt restarts the 500 ms key guard so a held key does not pick an entry
    // straight away.
    this.host.setSoftKeys(147, 145);
    this.shownAt = GameCanvas.currentTime();
    this.host.resetKeys();
    LayoutContainer menu;
    (menu = (LayoutContainer)this.findById(963736325)).setSize(this.getInnerWidth(), this.getInnerHeight());
    LayoutContainer items = (LayoutContainer)menu.findById(573643703);
    ListItem title = (ListItem)menu.findById(1226127143);
    int templateId = list.value;
    ItemInfo info;
    // Without a matching template, the selected item's definition supplies the title.
    if ((info = this.board.findTemplate(templateId)) == null) {
      info = this.board.selected.definition;
    }

    int nameId;
    if ((nameId = info.nameId) != -1) {
      title.setLabel(this.board.getLabel(nameId), true);
    } else {
      title.setLabel("<NoFriendlyName>", true);
    }

    int[] style;
    (style = new int[7])[0] = 16777215;
    style[1] = 0;
    style[2] = 0;
    style[3] = 1;
    style[4] = -1;
    style[5] = 0;
    style[6] = 1;
    items.removeAll();

    for(int index = 0; index < list.getChildCount(); ++index) {
      byte group;
      // Entries with a condition other than -1 are shown only when the board allows that group.
      // tag keeps the index in the full list, not in the filtered one, so refreshSelection can
      // compare it to the board's index.
      if ((group = list.getChild(index).condition) == -1 || this.board.checkPassable(group)) {
        ListItem item;
        (item = new ListItem(this.host, style)).setStyle(2);
        item.tag = index;
        item.setLabel(list.getChild(index).getText(), true);
        items.addChild(item);
        item.activate();
      }
    }

    this.refreshSelection();
    items.pack();
    Dialog scroller = (Dialog)menu.findById(-585047408);
    // The dialog gets the height left after the title and items, less four pixels.
    scroller.setInnerSize(0, this.getHeight() - title.getHeight() - items.getHeight() - 4);
    scroller.setText(list.getText());
    scroller.activate();
    menu.pack();
    menu.setSize(this.getInnerWidth(), menu.getHeight());
    menu.enabled = true;
    menu.invalidate();
  }

  public final void clearList() throws IOException {
    this.host.setSoftKeys(-1, 145);
    LayoutContainer menu;
    (menu = (LayoutContainer)this.findById(963736325)).findById(-585047408).deactivate();
    LayoutContainer items = (LayoutContainer)menu.findById(573643703);

    LayoutNode child;
    while((child = items.getChild(0)) != null) {
      items.removeChild(child);
      child.deactivate();
    }

    menu.enabled = false;
    menu.invalidate();
  }

  /**
   * Entries use style 2 (border), so the outline colour set here is drawn by LayoutNode.paint; the
   * entry whose tag equals currentIndex gets the distinct colour.
   */
  public final void refreshSelection() {
    LayoutContainer menu = (LayoutContainer)this.findById(963736325);
    LayoutContainer items = (LayoutContainer)menu.findById(573643703);
    byte selected = this.board.currentIndex;

    for(int index = 0; index < items.childCount; ++index) {
      LayoutNode item;
      if ((item = items.getChild(index)).tag == selected) {
        item.outlineColor = 16777215;
      } else {
        item.outlineColor = 0;
      }
    }

  }

  public final void showPause() throws IOException {
    this.board.setPaused(true);
    // Checking findNode keeps repeated calls from stacking more than one 1003 screen.
    if (this.host.findNode(1003) == null) {
      this.host.pushScreen(1003, false, 0);
    }

  }

  public final void addPopup(int type, int value, int time) {
    int oldest = 0;
    int minTime = Integer.MAX_VALUE;

    int slot;
    // Stops at the first free slot; oldest is taken only among the busy slots scanned before it.
    // Example: types {1, 2, 0, ...} gives slot 2.
    for(slot = 0; slot < 6 && this.popupTypes[slot] != 0; ++slot) {
      if (this.popupTimes[slot] < minTime) {
        minTime = this.popupTimes[slot];
        oldest = slot;
      }
    }

    int randomValue = this.host.random.nextInt();
    this.font.measureText("T");
    int shift = GameCanvas.mulFixed(GameCanvas.toFixed(randomValue), 655) >> 16;

    // The same random-derived shift is applied to every slot's time, including slots that are
    // about to be overwritten.
    for(int index = 0; index < 6; ++index) {
      this.popupTimes[index] -= shift;
    }

    // All slots busy: reuse the oldest one.
    if (slot >= 6) {
      slot = oldest;
    }

    this.popupTypes[slot] = type;
    this.popupValues[slot] = value;
    this.popupTimes[slot] = time;
  }

  public final void addMarker(int x, int y) {
    // At most eight markers per paint; further calls are dropped.
    if (this.markerCount < 8) {
      this.markers[this.markerCount][0] = x;
      this.markers[this.markerCount][1] = y;
      this.markerCount++;
    }
  }

  private void paintActions(Renderer graphics) {
    Entity piece = this.board.activePiece;
    // With no action selected, only the frame from parameter 6 is drawn at the bottom-left.
    if (this.board.actionCode == -1) {
      int frame = piece.getParam(6);
      this.sprite.setFrame(frame);
      this.drawAction(graphics, frame, 0, this.getInnerHeight() - Math.max(this.sprite.getHeight(), (3 * this.sprite.getHeight() >> 2) + 9), false);
    } else {
      int mask = this.board.actionMask;
      int y = this.getInnerHeight();

      int action;
      // Walks all 12 actions backwards from the selected one with wraparound, for example 2, 1, 0,
      // 11, 10 and so on. Each enabled bit stacks one row upward, and drawing stops once a row
      // reaches the top sprite height.
      for(int step = 0; step < 12; ++step) {
        if ((action = this.board.actionCode - step) < 0) {
          action += 12;
        }

        if ((mask & 1 << action) != 0) {
          y -= Math.max(this.sprite.getHeight(), (3 * this.sprite.getHeight() >> 2) + 9);
          this.drawAction(graphics, action, 0, y, true);
          if (y < this.sprite.getHeight()) {
            return;
          }
        }
      }
    }

  }

  private void drawAction(Renderer graphics, int action, int x, int y, boolean highlight) {
    Entity piece = this.board.activePiece;
    this.sprite.setFrame(action);
    this.sprite.setPosition(x, y);
    this.frameRect.copyFrom(this.sprite.frameBox);
    // Rows are at least 48 wide, and their height is max(h, 3h/4 + 9): a 16-pixel frame gives 21,
    // a 40-pixel frame stays 40.
    this.frameRect.width = Math.max(this.frameRect.width, 48);
    this.frameRect.height = Math.max(this.frameRect.height, (3 * this.frameRect.height >> 2) + 9);
    if (highlight) {
      if (action != this.board.actionCode) {
        graphics.fillBox(this.frameRect, 0);
      } else {
        graphics.fillBox(this.frameRect, 3357005);
        graphics.drawBorder(this.frameRect, 16758562);
      }
    }

    this.sprite.paint(graphics);
    if (Board.attackKind(action) == 1) {
      int capacity = piece.getParam(26 + action);
      int count = piece.getParam(38 + action);
      int total;
      int progress;
      // Three states: no charges left (capacity -1) gives an empty bar; zero count with a capacity
      // gives progress as the time left until parameter 50 + action, or full once ready; anything
      // else gives a full bar.
      if (capacity == -1 && count <= 0) {
        progress = 0;
        total = 1;
      } else if (count == 0 && capacity != 0) {
        total = this.board.getCooldown(action);
        int time = this.board.time;
        int readyAt = piece.getParam(50 + action);
        if (time < readyAt) {
          progress = readyAt - time;
        } else {
          progress = total;
        }
      } else {
        progress = 1;
        total = 1;
      }

      if (progress != -1) {
        // A capacity of -2 prints the count with a dash instead of a limit.
        if (capacity != -2) {
          this.text = (new StringBuffer()).append(Integer.toString(count)).append("/").append(capacity).toString();
        } else {
          this.text = (new StringBuffer()).append(Integer.toString(count)).append("/-").toString();
        }

        int lineHeight = this.font.getLineHeight();
        int textWidth = this.font.measureText(this.text);
        // 44 by 9 bar centred on the row, one pixel above its bottom edge.
        this.barRect.set(this.frameRect.x + (this.frameRect.width - 44 >> 1), this.frameRect.y + this.frameRect.height - 9 - 1, 44, 9);
        if (progress < total) {
          graphics.drawBox(this.barRect, 0, 6815744);
          if (progress > 0) {
            // Fill covers the part right of the offset, inset by one pixel: total 1000 with 250 ms
            // left gives offset 11 and a fill width of 31, which widens as the time left shrinks.
            int offset = progress * 44 / total;
            this.fillRect.copyFrom(this.barRect);
            this.fillRect.x += offset;
            this.fillRect.width -= offset;
            this.fillRect.x += 1;
            this.fillRect.y += 1;
            this.fillRect.width -= 2;
            this.fillRect.height -= 2;
            graphics.fillBox(this.fillRect, 16646144);
          }
        } else {
          graphics.drawBox(this.barRect, 0, 2919680);
        }

        graphics.drawText(this.text, this.host.defaultRenderer, this.barRect.x + (this.barRect.width - textWidth >> 1), this.barRect.y + (this.barRect.height - lineHeight >> 1) - 1);
      }
    }

  }

  private void drawPopups(Renderer graphics, int baseY) {
    int time = this.board.time;
    int textId = 0;
    TextRenderer textFont = this.host.defaultRenderer;

    for(int slot = 0; slot < 6; ++slot) {
      if (this.popupTypes[slot] != 0) {
        int age;
        // Popups expire 3000 ms after their time; expired slots are freed here during paint.
        if ((age = time - this.popupTimes[slot]) >= 3000) {
          this.popupTypes[slot] = 0;
        } else {
          int rise = GameCanvas.mulFixed(age << 16, 655) >> 16;
          switch(this.popupTypes[slot]) {
            case 1:
              textFont = this.host.redRenderer;
              textId = 14;
              break;
            case 2:
              textFont = this.host.greenRenderer;
              textId = 13;
              break;
            case 3:
              textFont = this.host.defaultRenderer;
              textId = 15;
              break;
            default:
              break;
          }

          // Each popup shows '+', its value and a label chosen by type. It is right-aligned with a
          // two-pixel margin and rises from baseY as it ages.
          this.text = (new StringBuffer()).append("+").append(this.popupValues[slot]).append(" ").append(this.board.getLabel(textId)).toString();
          int textWidth = this.font.measureText(this.text) + 1;
          int textX = this.getWidth() - textWidth - 2;
          graphics.drawText(this.text, textFont, textX, baseY - rise);
        }
      }
    }
  }
}
