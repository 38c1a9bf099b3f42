/*
 * Draws dialog text, portrait speech boxes and modal selection lists into
 * GameCanvas.bufferGraphics and pushes each frame with the screen's flushFrame. showPortraitBox
 * and the two bubble selectors first copy the current buffer into BattleScreen.board's frame
 * buffer and draw a box or animation. They then hand off to showPages (paged text with a wait) or
 * runMenu (key-driven list), and afterwards paint that copy back so the dialog disappears.
 * drawRichText and showPages share one char buffer and the same markup rules. MenuBox supplies
 * geometry, colours and items and is changed during use (selection, text colour, hints), while
 * portrait side alternation persists in static state across calls.
 */
import javax.microedition.lcdui.Image;

public class DialogRenderer
{
    private GameCanvas screen;
    
    public static final int COLOR_SHADOW = 0;
    
    public static final int COLOR_PANEL = 15589829;
    
    public static final int COLOR_BLACK = 0;
    
    public static final int COLOR_SELECTION = 4477299;
    
    public static final int COLOR_HEADER = 4228866;
    
    public static final int COLOR_DISABLED = 11184810;
    
    /**
     * Scratch copy of the message shared by drawRichText and showPages; getChars throws for a
     * message longer than 200 characters, so messages must fit.
     */
    private char[] textBuffer = new char[200];
    
    // low 16 bits: last portrait id; high bits: which side the portrait enters from
    private static int portraitState;
    
    public DialogRenderer(final GameCanvas screen) {
        this.screen = screen;
    }
    
    private void fillBox(final int x, final int y, final int w, final int h, final int color) {
        GameCanvas.bufferGraphics.setColor(color);
        GameCanvas.bufferGraphics.fillRect(x, y, w, h);
    }
    
    /**
     * Pages through msg with the long per-page wait; returns true when confirm ended the last
     * page's wait.
     */
    public boolean showTextBox(final MenuBox mb, final String msg) {
        return this.showPages(mb, msg, false);
    }
    
    /**
     * Draws one page of msg with no key wait, so text that does not fit the box is dropped.
     */
    public void showTextBlock(final MenuBox mb, final String msg) {
        this.drawRichText(mb, msg, true);
    }
    
    public boolean showPortraitBox(final MenuBox mb, final String msg, final int headId) {
        Image headImg = null;
        try {
            // Only ids 0 to 9 load an image; a failed or skipped load leaves headImg null, so only
            // the bubble is drawn.
            if (headId >= 0 && headId <= 9) {
                headImg = Image.createImage("/head" + headId + ".png");
            }
        }
        catch (final Exception ex) {}
        // When the speaker changes, the side bit (65536) flips and the new id is stored; a
        // repeated speaker keeps its side. Example from state 0: headId 3 gives 65536 | 3
        // (portrait on the right), then headId 5 gives 5 (left again). headId -1 is stored as
        // 0xFFFF.
        if ((DialogRenderer.portraitState & 0xFFFF) != (headId & 0xFFFF)) {
            DialogRenderer.portraitState = (((DialogRenderer.portraitState & 0xFFFF0000) == 0) ? 65536 : 0) | (headId & 0xFFFF);
        }
        final boolean headOnLeft = (DialogRenderer.portraitState & 0xFFFF0000) == 0;
        // Snapshots the current buffer into the frame buffer shifted up 25 pixels; every later
        // drawImage of frameBuffer at y 25 restores that backdrop before the next frame is drawn.
        BattleScreen.board.frameGraphics.drawImage(GameCanvas.buffer, 0, -25, 0);
        if (mb.visible && headId != -1) {
            // With headOnLeft the portrait slides from the right edge to x 20 in five steps; e.g.
            // screenWidth 240 gives step (20 - 240) / 5 = -44, reaching 240 - 220 = 20 at step 5.
            // Otherwise it slides from -50 to screenWidth - 70.
            final int headStartX = headOnLeft ? GameCanvas.screenWidth : -50;
            final int headStepX = (headOnLeft ? (20 - headStartX) : (GameCanvas.screenWidth - 70 - headStartX)) / 5;
            // The bubble enters from the side opposite the portrait's start; e.g. boxWidth 100 and
            // posX 20 start at -110 with step 26, reaching 20 at step 5. Integer division can
            // leave the last step short of posX, which the static draw after the loop covers.
            final int bubbleStartX = headOnLeft ? (-mb.boxWidth - 10) : (GameCanvas.screenWidth + 10);
            final int bubbleEndX = mb.posX;
            final int bubbleStepX = (bubbleEndX - bubbleStartX) / 5;
            for (int step = 1; step <= 5; ++step) {
                GameCanvas.resetFrameTimer();
                GameCanvas.bufferGraphics.drawImage(BattleScreen.board.frameBuffer, 0, 25, 0);
                if (headImg != null) {
                    if (headOnLeft) {
                        // Anchor 36 is Graphics.BOTTOM | LEFT, so the image's bottom-left corner
                        // sits 8 pixels above the box; the other side draws the same image flipped
                        // through GraphicsUtil.
                        GameCanvas.bufferGraphics.drawImage(headImg, headStartX + headStepX * step, mb.posY - 8, 36);
                    }
                    else {
                        GraphicsUtil.drawDirectImage(GameCanvas.bufferGraphics, headImg, headStartX + headStepX * step, mb.posY - 8, 36, GraphicsUtil.toTransform(GraphicsUtil.flipX));
                    }
                }
                GameCanvas.bufferGraphics.setColor(mb.boxColor);
                GameCanvas.bufferGraphics.fillRect(bubbleStartX + bubbleStepX * step - 5, mb.posY - 5, mb.boxWidth + 10, mb.boxHeight + 10);
                BattleScreen.hud.setSequence(12, true);
                BattleScreen.hud.paint(GameCanvas.bufferGraphics, bubbleStartX + bubbleStepX * step + (mb.boxWidth >> 1), mb.posY);
                BattleScreen.renderer.flushFrame();
                GameCanvas.waitForNextFrame();
            }
        }
        // Speaker -1 skips the slide and draws the box at once with a 5-pixel margin and HUD
        // sequence 13. Other ids redraw the backdrop and the portrait at rest 19 pixels from its
        // edge, with a 3-pixel margin.
        if (headId == -1) {
            GameCanvas.bufferGraphics.setColor(mb.boxColor);
            GameCanvas.bufferGraphics.fillRect(mb.posX - 5, mb.posY - 5, mb.boxWidth + 10, mb.boxHeight + 10);
            BattleScreen.hud.setSequence(13, true);
            BattleScreen.hud.paint(GameCanvas.bufferGraphics, mb.posX + (mb.boxWidth >> 1), mb.posY);
        }
        else {
            GameCanvas.bufferGraphics.drawImage(BattleScreen.board.frameBuffer, 0, 25, 0);
            if (headImg != null) {
                if (headOnLeft) {
                    GameCanvas.bufferGraphics.drawImage(headImg, 19, mb.posY - 8, 36);
                }
                else {
                    GraphicsUtil.drawDirectImage(GameCanvas.bufferGraphics, headImg, GameCanvas.screenWidth - 19 - 50, mb.posY - 8, 36, GraphicsUtil.toTransform(GraphicsUtil.flipX));
                }
            }
            GameCanvas.bufferGraphics.setColor(mb.boxColor);
            GameCanvas.bufferGraphics.fillRect(mb.posX - 3, mb.posY - 3, mb.boxWidth + 6, mb.boxHeight + 6);
            BattleScreen.hud.setSequence(12, true);
            BattleScreen.hud.paint(GameCanvas.bufferGraphics, mb.posX + (mb.boxWidth >> 1), mb.posY);
        }
        // The portrait and bubble stay under the pages; repainting the saved backdrop afterwards
        // removes the whole dialog.
        final boolean result = this.showPages(mb, msg, false);
        GameCanvas.bufferGraphics.drawImage(BattleScreen.board.frameBuffer, 0, 25, 0);
        return result;
    }
    
    /**
     * Returns runMenu's result unchanged: the chosen row counted from the first item after any
     * header, or a negative value on cancel.
     */
    public int selectFromBubble(final MenuBox mb) {
        BattleScreen.board.frameGraphics.drawImage(GameCanvas.buffer, 0, -25, 0);
        if (mb.visible) {
            GameCanvas.bufferGraphics.drawImage(BattleScreen.board.frameBuffer, 0, 25, 0);
            GameCanvas.bufferGraphics.setColor(mb.boxColor);
            GameCanvas.bufferGraphics.fillRect(mb.posX - 5, mb.posY - 3, mb.boxWidth + 10, mb.boxHeight + 6);
            BattleScreen.hud.setSequence(14, true);
            BattleScreen.hud.paint(GameCanvas.bufferGraphics, mb.posX + (mb.boxWidth >> 1), mb.posY + (mb.boxHeight >> 1));
        }
        final int result = this.runMenu(mb);
        GameCanvas.bufferGraphics.drawImage(BattleScreen.board.frameBuffer, 0, 25, 0);
        return result;
    }
    
    /**
     * Maps the chosen row to its itemValues entry; e.g. with a header, choosing the second item
     * (result 1) returns itemValues[2]. Any cancel result (-1, or -2 with a header) becomes -1.
     */
    public int selectOptionLogged(final MenuBox mb) {
        BattleScreen.board.frameGraphics.drawImage(GameCanvas.buffer, 0, -25, 0);
        if (mb.visible) {
            GameCanvas.bufferGraphics.drawImage(BattleScreen.board.frameBuffer, 0, 25, 0);
            GameCanvas.bufferGraphics.setColor(mb.boxColor);
            GameCanvas.bufferGraphics.fillRect(mb.posX - 5, mb.posY - 3, mb.boxWidth + 10, mb.boxHeight + 6);
            BattleScreen.hud.setSequence(14, true);
            BattleScreen.hud.paint(GameCanvas.bufferGraphics, mb.posX + (mb.boxWidth >> 1), mb.posY + (mb.boxHeight >> 1));
        }
        final int result = this.runMenu(mb);
        // Both println calls write the raw row and the mapped value to standard output on every
        // call.
        System.out.println("res=" + result);
        GameCanvas.bufferGraphics.drawImage(BattleScreen.board.frameBuffer, 0, 25, 0);
        if (result < 0) {
            return -1;
        }
        System.out.println("ret=" + mb.itemValues[result + (mb.hasHeader ? 1 : 0)]);
        return mb.itemValues[result + (mb.hasHeader ? 1 : 0)];
    }
    
    /**
     * Modal list loop that runs until confirm or action is pressed. Each frame polls keys, moves
     * the selection, redraws the rows inside a clip, draws any context panel chosen by
     * BattleScreen's flags, flushes and sleeps 50 ms.
     */
    private int runMenu(final MenuBox mb) {
        GameCanvas.bufferGraphics.setFont(BattleScreen.font);
        GameCanvas.pollKeys();
        int scrollY = 0;
        // A selection of 0 or below starts on the first selectable row, so a header is never
        // preselected; a positive index carried over from an earlier call is kept.
        if (mb.selectedIndex <= 0) {
            mb.selectedIndex = (mb.hasHeader ? 1 : 0);
        }
        final int lineHeight = GameCanvas.bufferGraphics.getFont().getHeight() + 1;
        while (!GameCanvas.isConfirmPressed() && !GameCanvas.isActionPressed()) {
            GameCanvas.resetFrameTimer();
            GameCanvas.pollKeys();
            this.fillBox(mb.posX, mb.posY, mb.boxWidth, mb.boxHeight, mb.boxColor);
            // These wraps also catch a selectedIndex left out of range by an earlier call or a
            // shrunk item list before items[] is indexed.
            if (mb.selectedIndex < (mb.hasHeader ? 1 : 0)) {
                mb.selectedIndex = mb.itemCount - 1;
            }
            if (mb.selectedIndex > mb.itemCount - 1) {
                mb.selectedIndex = (mb.hasHeader ? 1 : 0);
            }
            // items starting with '!' are disabled and skipped by the cursor, at most once round
            int skipped = 0;
            do {
                // Key 16 moves down and key 1 moves up; with neither, a disabled row is left
                // downward. Both ends wrap around, and the header row is never a target.
                if (GameCanvas.isKeyJustPressed(16) || !GameCanvas.isKeyJustPressed(1) && mb.items[mb.selectedIndex].startsWith("!")) {
                    ++mb.selectedIndex;
                }
                else if (GameCanvas.isKeyJustPressed(1)) {
                    --mb.selectedIndex;
                }
                if (mb.selectedIndex < (mb.hasHeader ? 1 : 0)) {
                    mb.selectedIndex = mb.itemCount - 1;
                }
                if (mb.selectedIndex > mb.itemCount - 1) {
                    mb.selectedIndex = (mb.hasHeader ? 1 : 0);
                }
            } while (mb.items[mb.selectedIndex].startsWith("!") && ++skipped < mb.itemCount - (mb.hasHeader ? 1 : 0));
            // Scrolls at most one row per frame. Example: lineHeight 15, boxHeight 60, scrollY 0
            // and selectedIndex 4 give 60 > 45, so scrollY becomes -15 and row 4 draws at y 45.
            // Wrapping from the last row to the top scrolls back one row per frame.
            if (mb.selectedIndex * lineHeight + scrollY > mb.boxHeight - lineHeight) {
                scrollY -= lineHeight;
            }
            if (mb.selectedIndex * lineHeight + scrollY < 0) {
                scrollY += lineHeight;
            }
            int yOffset = scrollY;
            GameCanvas.bufferGraphics.setClip(mb.posX, mb.posY, mb.boxWidth, mb.boxHeight);
            for (int i = 0; i < mb.itemCount; ++i) {
                if (i != mb.selectedIndex) {
                    GameCanvas.bufferGraphics.setColor(mb.normalColor);
                }
                else {
                    GameCanvas.bufferGraphics.setColor(COLOR_SELECTION);
                    // With a header, item rows and the selection bar sit 2 pixels lower than row
                    // 0, and the selected row's text is indented to x + 4.
                    GameCanvas.bufferGraphics.fillRect(mb.posX, mb.posY + yOffset + (mb.hasHeader ? 2 : 0), mb.boxWidth, lineHeight);
                    GameCanvas.bufferGraphics.setColor(mb.textColor);
                }
                // Anchor 17 is TOP | HCENTER, centring the header on the box.
                if (mb.hasHeader && i == 0) {
                    GameCanvas.bufferGraphics.setColor(COLOR_HEADER);
                    GameCanvas.bufferGraphics.drawString(mb.items[i], mb.posX + (mb.boxWidth >> 1), mb.posY + yOffset + 1, 17);
                }
                else if (mb.items[i].startsWith("!")) {
                    // Disabled rows draw in COLOR_DISABLED without their leading '!'.
                    GameCanvas.bufferGraphics.setColor(COLOR_DISABLED);
                    GameCanvas.bufferGraphics.drawString(mb.items[i].substring(1), mb.posX + ((i != mb.selectedIndex) ? 2 : 4), mb.posY + yOffset + 1 + (mb.hasHeader ? 2 : 0), 0);
                }
                else {
                    GameCanvas.bufferGraphics.drawString(mb.items[i], mb.posX + ((i != mb.selectedIndex) ? 2 : 4), mb.posY + yOffset + 1 + (mb.hasHeader ? 2 : 0), 0);
                }
                yOffset += lineHeight;
            }
            // The clip is restored to the full screen so the info panels below can draw outside
            // the box.
            GameCanvas.bufferGraphics.setClip(0, 0, BattleScreen.screenWidth, BattleScreen.screenHeight);
            if (BattleScreen.debugMode) {
                if (mb == BattleScreen.itemMenu) {
                    // In debug mode the description indexed by the selected item's value goes to
                    // the skill info box for itemMenu and to the general info box otherwise.
                    this.drawRichText(BattleScreen.skillInfoBox, BattleScreen.descriptions[mb.itemValues[mb.selectedIndex]], true);
                }
                else {
                    this.drawRichText(BattleScreen.infoBox, BattleScreen.descriptions[mb.itemValues[mb.selectedIndex]], true);
                }
            }
            final int infoRowHeight = 20;
            // Non-negative values index storage; negative ones encode a party slot as -(slot +
            // 10), e.g. -10 is party[0] and -12 is party[2].
            if (BattleScreen.inDepositList) {
                Monster ms = null;
                final int targetIndex = mb.itemValues[mb.selectedIndex];
                if (targetIndex >= 0) {
                    ms = BattleScreen.storage[targetIndex];
                }
                else {
                    ms = BattleScreen.party[-targetIndex - 10];
                }
                GameCanvas.bufferGraphics.setColor(14671304);
                GameCanvas.bufferGraphics.fillRect(45, 172, 72, 40);
                GameCanvas.bufferGraphics.setColor(COLOR_BLACK);
                GameCanvas.bufferGraphics.drawString("等级 " + ms.level, 47, 172, 0);
                GameCanvas.bufferGraphics.drawString("性别 " + Monster.genderNames[ms.gender], 47, 172 + infoRowHeight, 0);
            }
            if (BattleScreen.inPartyList) {
                GameCanvas.bufferGraphics.setColor(COLOR_BLACK);
                // Shift binds looser than +, so the height is (20 + 1) << 1 = 42. That gives a
                // 42-pixel black band at y 172, with a 40-pixel panel one pixel inside it.
                GameCanvas.bufferGraphics.fillRect(-1, 172, 320, infoRowHeight + 1 << 1);
                GameCanvas.bufferGraphics.setColor(COLOR_PANEL);
                GameCanvas.bufferGraphics.fillRect(-1, 173, 320, infoRowHeight << 1);
                GameCanvas.bufferGraphics.setColor(COLOR_BLACK);
                if (mb.selectedIndex >= 0 && mb.itemValues[mb.selectedIndex] >= 0) {
                    final Monster monster = BattleScreen.party[mb.itemValues[mb.selectedIndex]];
                    if (monster != null) {
                        int skillCount = 0;
                        // Counts filled skill slots among the first four, treating 0 or below as
                        // empty.
                        for (int s = 0; s < 4; ++s) {
                            if (BattleScreen.party[mb.itemValues[mb.selectedIndex]].skills[s] > 0) {
                                ++skillCount;
                            }
                        }
                        GameCanvas.bufferGraphics.drawString(BattleScreen.party[mb.itemValues[mb.selectedIndex]].level + "级 " + "技能:" + skillCount + "个 " + "成长:" + BattleScreen.party[mb.itemValues[mb.selectedIndex]].getTotalGrowth(), 1, 174, 0);
                        // tier % 10 shows only the last digit, e.g. tier 23 prints 3.
                        GameCanvas.bufferGraphics.drawString("性别:" + Monster.genderNames[BattleScreen.party[mb.itemValues[mb.selectedIndex]].gender] + " " + BattleScreen.party[mb.itemValues[mb.selectedIndex]].tier % 10 + "阶", 1, 174 + infoRowHeight, 0);
                    }
                }
            }
            // Same two-line summary as the party panel, read from storage and drawn 60 pixels
            // lower.
            if (BattleScreen.inStorageList) {
                GameCanvas.bufferGraphics.setColor(COLOR_BLACK);
                GameCanvas.bufferGraphics.fillRect(-1, 232, 320, infoRowHeight + 1 << 1);
                GameCanvas.bufferGraphics.setColor(COLOR_PANEL);
                GameCanvas.bufferGraphics.fillRect(-1, 233, 320, infoRowHeight << 1);
                GameCanvas.bufferGraphics.setColor(COLOR_BLACK);
                if (mb.selectedIndex >= 0 && mb.itemValues[mb.selectedIndex] >= 0) {
                    final Monster monster = BattleScreen.storage[mb.itemValues[mb.selectedIndex]];
                    if (monster != null) {
                        int skillCount = 0;
                        for (int s = 0; s < 4; ++s) {
                            if (BattleScreen.storage[mb.itemValues[mb.selectedIndex]].skills[s] > 0) {
                                ++skillCount;
                            }
                        }
                        GameCanvas.bufferGraphics.drawString(BattleScreen.storage[mb.itemValues[mb.selectedIndex]].level + "级 " + "技能:" + skillCount + "个 " + "成长:" + BattleScreen.storage[mb.itemValues[mb.selectedIndex]].getTotalGrowth(), 1, 234, 0);
                        GameCanvas.bufferGraphics.drawString("性别:" + Monster.genderNames[BattleScreen.storage[mb.itemValues[mb.selectedIndex]].gender] + " " + BattleScreen.storage[mb.itemValues[mb.selectedIndex]].tier % 10 + "阶", 1, 234 + infoRowHeight, 0);
                    }
                }
            }
            if (BattleScreen.inMainMenu) {
                GameCanvas.bufferGraphics.setColor(COLOR_BLACK);
                GameCanvas.bufferGraphics.fillRect(12, 230, 170, 30);
                GameCanvas.bufferGraphics.setColor(COLOR_PANEL);
                GameCanvas.bufferGraphics.fillRect(13, 231, 168, 28);
                GameCanvas.bufferGraphics.setColor(COLOR_BLACK);
                // Row i shows descriptions[i + 6], and row 9 shows none; the y works out to 230 +
                // ((31 - 20) >> 1) = 235.
                if (mb.selectedIndex != 9) {
                    GameCanvas.bufferGraphics.drawString(BattleScreen.descriptions[mb.selectedIndex + 6], 14, 230 + (31 - infoRowHeight >> 1), 0);
                }
            }
            // Only one of the shop, skill list and monster book panels is drawn per frame, in that
            // priority; the earlier panels are checked independently and can stack.
            if (BattleScreen.inShop) {
                GameCanvas.bufferGraphics.setColor(COLOR_BLACK);
                GameCanvas.bufferGraphics.fillRect(12, 140, 170, 30);
                GameCanvas.bufferGraphics.setColor(COLOR_PANEL);
                GameCanvas.bufferGraphics.fillRect(13, 141, 168, 28);
                GameCanvas.bufferGraphics.setColor(COLOR_BLACK);
                GameCanvas.bufferGraphics.drawString(BattleScreen.descriptions[mb.itemValues[mb.selectedIndex]], 14, 142, 0);
                GameCanvas.bufferGraphics.drawString("价格：" + BattleScreen.getPrice(mb.itemValues[mb.selectedIndex]), 14, 156, 0);
            }
            else if (BattleScreen.inSkillList) {
                this.drawRichText(BattleScreen.skillInfoBox, Skill.descriptions[mb.itemValues[mb.selectedIndex]], true);
            }
            else if (BattleScreen.inMonsterBook) {
                GameCanvas.bufferGraphics.setColor(COLOR_BLACK);
                GameCanvas.bufferGraphics.fillRect(12, 230, 170, 30);
                GameCanvas.bufferGraphics.setColor(COLOR_PANEL);
                GameCanvas.bufferGraphics.fillRect(13, 231, 168, 28);
                GameCanvas.bufferGraphics.setColor(COLOR_BLACK);
                GameCanvas.bufferGraphics.drawString(Monster.monsterNames[mb.itemValues[mb.selectedIndex]], 14, 232, 0);
            }
            this.screen.flushFrame();
            GameCanvas.sleepFrame(50);
        }
        // Action cancels. selectedIndex becomes -1, so the return is -1, or -2 with a header, and
        // the next call starts again from the first selectable row.
        if (GameCanvas.isActionPressed()) {
            mb.selectedIndex = -1;
        }
        return mb.selectedIndex - (mb.hasHeader ? 1 : 0);
    }
    
    // markup: '|' new line, '<' back to left edge, '>' right-align rest, '_' jump to bottom line,
    // R/G/B/Y/W switch colour, N restore normal colour
    private void drawRichText(final MenuBox mb, final String msg, final boolean backup) {
        // Unlike showPages, colour codes change only a local that starts at normalColor on every
        // call, so mb.textColor is left untouched. The box fill and the single flush happen only
        // when msg is non-empty.
        GameCanvas.bufferGraphics.setFont(BattleScreen.font);
        final int startX = mb.posX;
        final int startY = mb.posY;
        final int boxW = mb.boxWidth;
        final int boxH = mb.boxHeight;
        msg.getChars(0, msg.length(), this.textBuffer, 0);
        final int padX = 0;
        int charPos = 0;
        // Layout example: boxW 100 and a 12-pixel-wide glyph give 96 usable pixels and padW (100 -
        // 96) >> 1 = 2. Text then starts 2 pixels in, with lineWidth 100 - 4 + 4 = 100.
        final int charW = GameCanvas.bufferGraphics.getFont().charWidth('国');
        final int charH = GameCanvas.bufferGraphics.getFont().getHeight();
        int lineWidth = boxW / charW * charW;
        int padW = boxW - lineWidth;
        padW >>= 1;
        int curX = startX + padW;
        lineWidth = boxW - (padW << 1) + 4;
        int textX = 0;
        if (charPos < msg.length()) {
            GameCanvas.resetFrameTimer();
            this.fillBox(mb.posX - 1, mb.posY - 1, mb.boxWidth + 2, mb.boxHeight + 2, mb.boxColor);
            int currentColor = mb.normalColor;
            int height = startY + padX;
            // If the box is shorter than one line, breakHeight is forced just below height so one
            // row is still drawn; e.g. boxH 10 with charH 16.
            int breakHeight = startY + boxH - padX - charH;
            if (height > breakHeight) {
                breakHeight = height + 1;
            }
            for (int textRow = height; textRow < breakHeight; textRow += charH) {
                textX = curX + padX;
                // A row ends when textX reaches lineWidth + curX - charW, leaving room for one
                // more full-width glyph, or when the message runs out.
                while (textX < lineWidth + curX - padX - charW && charPos < msg.length()) {
                    if (this.textBuffer[charPos] == '|') {
                        textX = curX + 2;
                        // '|' moves down one row and keeps filling inside this same inner loop.
                        textRow += charH;
                        charPos++;
                    }
                    else if (this.textBuffer[charPos] == '<') {
                        textX = curX + 2;
                        charPos++;
                    }
                    else if (this.textBuffer[charPos] == '>') {
                        // '>' right-aligns by subtracting the widths of every remaining character
                        // of the message, markup included; e.g. two 6-pixel digits left put textX
                        // at lineWidth - 14.
                        textX = lineWidth - 2;
                        int rest = charPos + 1;
                        while (rest < msg.length()) {
                            textX -= GameCanvas.bufferGraphics.getFont().charWidth(this.textBuffer[rest]);
                            ++rest;
                        }
                        charPos++;
                    }
                    else if (this.textBuffer[charPos] == '_') {
                        textRow = boxH - 2 - charH;
                        charPos++;
                    }
                    else if (this.textBuffer[charPos] == 'R') {
                        // R, G, B, Y and W are always consumed as colour codes, so those capital
                        // letters can never be printed.
                        currentColor = 16711680;
                        ++charPos;
                    }
                    else if (this.textBuffer[charPos] == 'G') {
                        currentColor = 65280;
                        ++charPos;
                    }
                    else if (this.textBuffer[charPos] == 'B') {
                        currentColor = 255;
                        ++charPos;
                    }
                    else if (this.textBuffer[charPos] == 'Y') {
                        currentColor = 16764928;
                        ++charPos;
                    }
                    else if (this.textBuffer[charPos] == 'W') {
                        currentColor = 16777215;
                        ++charPos;
                    }
                    // Only one marker is handled per pass before drawing, so a marker right after
                    // another (other than N) is drawn as a plain character; a marker at the very
                    // end just stops.
                    if (charPos >= msg.length()) {
                        break;
                    }
                    if (this.textBuffer[charPos] == 'N') {
                        currentColor = mb.normalColor;
                        charPos++;
                    }
                    else {
                        GameCanvas.bufferGraphics.setColor(currentColor);
                        GameCanvas.bufferGraphics.drawChar(this.textBuffer[charPos], textX, textRow, 0);
                        textX += GameCanvas.bufferGraphics.getFont().charWidth(this.textBuffer[charPos]);
                        ++charPos;
                    }
                }
            }
            this.screen.flushFrame();
        }
    }
    
    /**
     * Draws msg page by page, each page refilling the box and continuing where the last stopped,
     * then waits for a key or timeout before the next. showTextBox and showPortraitBox pass
     * shortTimeout false.
     */
    private boolean showPages(final MenuBox mb, final String msg, final boolean shortTimeout) {
        GameCanvas.bufferGraphics.setFont(BattleScreen.font);
        final int startX = mb.posX;
        final int startY = mb.posY;
        final int boxW = mb.boxWidth;
        final int boxH = mb.boxHeight;
        msg.getChars(0, msg.length(), this.textBuffer, 0);
        final int padX = 0;
        int charPos = 0;
        final int charW = GameCanvas.bufferGraphics.getFont().charWidth('国');
        final int charH = GameCanvas.bufferGraphics.getFont().getHeight();
        int lineWidth = boxW / charW * charW;
        int padW = boxW - lineWidth;
        padW >>= 1;
        int curX = startX + padW;
        lineWidth = boxW - (padW << 1) + 4;
        int textX = 0;
        if (mb.hasHints) {
            // Hint buttons are two filled boxes in the bottom corners, each 2 * charW + 4 wide.
            // The labels use anchor 17, so x = charW + 3 centres the left label in its box.
            GameCanvas.bufferGraphics.setColor(16777215);
            GameCanvas.bufferGraphics.fillRect(1, BattleScreen.screenHeight - (charH + 2) - 1, (charW << 1) + 4, charH + 2);
            GameCanvas.bufferGraphics.fillRect(BattleScreen.screenWidth - ((charW << 1) + 4) - 1, BattleScreen.screenHeight - (charH + 2) - 1, (charW << 1) + 4, charH + 2);
            GameCanvas.bufferGraphics.setColor(COLOR_BLACK);
            GameCanvas.bufferGraphics.drawRect(0, BattleScreen.screenHeight - (charH + 2) - 2, (charW << 1) + 4, charH + 2);
            GameCanvas.bufferGraphics.drawRect(BattleScreen.screenWidth - ((charW << 1) + 4) - 2, BattleScreen.screenHeight - (charH + 2) - 2, (charW << 1) + 4, charH + 2);
            // altControls swaps which corner each label appears in.
            if (GameCanvas.altControls) {
                GameCanvas.bufferGraphics.drawString(mb.hintLabels[0], BattleScreen.screenWidth - (charW + 3), BattleScreen.screenHeight - (charH + 1), 17);
                GameCanvas.bufferGraphics.drawString(mb.hintLabels[1], charW + 3, BattleScreen.screenHeight - (charH + 1), 17);
            }
            else {
                GameCanvas.bufferGraphics.drawString(mb.hintLabels[0], charW + 3, BattleScreen.screenHeight - (charH + 1), 17);
                GameCanvas.bufferGraphics.drawString(mb.hintLabels[1], BattleScreen.screenWidth - (charW + 3), BattleScreen.screenHeight - (charH + 1), 17);
            }
        }
        // An empty message skips drawing and waiting, clears the hints and returns the current
        // confirm state.
        while (charPos < msg.length()) {
            this.fillBox(mb.posX - 1, mb.posY - 1, mb.boxWidth + 2, mb.boxHeight + 2, mb.boxColor);
            int height = startY + padX;
            int breakHeight = startY + boxH - padX - charH;
            if (height > breakHeight) {
                breakHeight = height + 1;
            }
            for (int textRow = height; textRow < breakHeight; textRow += charH) {
                textX = curX + padX;
                while (textX < lineWidth + curX - padX - charW && charPos < msg.length()) {
                    if (this.textBuffer[charPos] == '|') {
                        textX = curX + 2;
                        textRow += charH;
                        charPos++;
                    }
                    else if (this.textBuffer[charPos] == '<') {
                        textX = curX + 2;
                        charPos++;
                    }
                    else if (this.textBuffer[charPos] == '>') {
                        textX = lineWidth - 2;
                        int rest = charPos + 1;
                        while (rest < msg.length()) {
                            textX -= GameCanvas.bufferGraphics.getFont().charWidth(this.textBuffer[rest]);
                            ++rest;
                        }
                        charPos++;
                    }
                    else if (this.textBuffer[charPos] == '_') {
                        textRow = boxH - 2 - charH;
                        charPos++;
                    }
                    else if (this.textBuffer[charPos] == 'R') {
                        // Colour codes write mb.textColor, so the colour carries over to later
                        // pages and later calls on the same box until N resets it; runMenu also
                        // draws the selected row in textColor.
                        mb.textColor = 16711680;
                        ++charPos;
                    }
                    else if (this.textBuffer[charPos] == 'G') {
                        mb.textColor = 65280;
                        ++charPos;
                    }
                    else if (this.textBuffer[charPos] == 'B') {
                        mb.textColor = 255;
                        ++charPos;
                    }
                    else if (this.textBuffer[charPos] == 'Y') {
                        mb.textColor = 16764928;
                        ++charPos;
                    }
                    else if (this.textBuffer[charPos] == 'W') {
                        mb.textColor = 16777215;
                        ++charPos;
                    }
                    if (charPos >= msg.length()) {
                        break;
                    }
                    if (this.textBuffer[charPos] == 'N') {
                        mb.textColor = mb.normalColor;
                        charPos++;
                    }
                    else {
                        GameCanvas.bufferGraphics.setColor(mb.textColor);
                        GameCanvas.bufferGraphics.drawChar(this.textBuffer[charPos], textX, textRow, 0);
                        textX += GameCanvas.bufferGraphics.getFont().charWidth(this.textBuffer[charPos]);
                        ++charPos;
                    }
                }
            }
            this.screen.flushFrame();
            GameCanvas.pollKeys();
            // The page timeout is 300 ms when shortTimeout is set, and otherwise about 20.3
            // seconds. Hints disable the timeout entirely.
            long nextTick = System.currentTimeMillis() + 300L;
            if (!shortTimeout) {
                nextTick += 20000L;
            }
            // Waits for action or confirm, and also ends at the deadline when there are no hints.
            while ((mb.hasHints || System.currentTimeMillis() < nextTick) && !GameCanvas.isActionPressed() && !GameCanvas.isConfirmPressed()) {
                GameCanvas.resetFrameTimer();
                GameCanvas.pollKeys();
                GameCanvas.waitForNextFrame();
            }
        }
        // Hints last for one call; the return is true when confirm ended the final wait.
        mb.clearHints();
        return GameCanvas.isConfirmPressed();
    }
}
