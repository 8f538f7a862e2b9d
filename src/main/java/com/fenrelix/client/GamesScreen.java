/*
 * Runs two tick-driven mini-games inside one screen, switching between a card list and a playing
 * field through the shared `game` field. `play` resets the shared state (score, over, ticks, held,
 * tickAt) and sets up the chosen game. `tick` then advances `snakeTick` or `paddleTick` once per
 * client tick until `over` is set. Input handlers only record intent (turnX/turnY, held, padX) or
 * restart or leave, and the tick applies it. Drawing reads the same fields each frame, using
 * tickAt and the last* positions to move Paddle smoothly between ticks.
 */
package com.fenrelix.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Two small games for a break: Snake, and Paddle, which keeps a ball in the air. A game starts
 * from its card in the list or from {@link #play}, runs on the screen's ticks (20 a second, so the
 * speed does not follow the frame rate) and shows its score. Esc leaves the game for the list, and
 * the list for the screen that opened this one.
 */
public class GamesScreen extends Screen {
    /**
     * NAMES and DESCS are parallel arrays indexed by game number. Their length decides how many
     * cards the list shows and can hit, and NAMES[game] titles the panel.
     */
    private static final String[] NAMES = {"Snake", "Paddle"};
    private static final String[] DESCS = {"Eat, grow, and keep off the walls and your own tail",
            "Keep the ball up with the paddle: every hit is a point"};

    /** The playing field in GUI pixels; the panel is the field plus its margins. */
    static final int FW = 240, FH = 150;
    /**
     * PW adds 12 px of margin on each side of the field. PH adds 30 px above it for the title row
     * and 22 px below for the hint line, matching fieldY() and the hint drawn at PH - 16.
     */
    private static final int PW = FW + 24, PH = FH + 52, CARD_H = 40;
    /**
     * Colours are ARGB ints; DIM is the text colour at partial alpha.
     */
    private static final int TEXT = 0xFFF5F5F7, DIM = 0x88F5F5F7, GREEN = 0xFF3DDC6E;

    private final Screen parent;
    private final Random rnd = new Random();

    /** -1 while the list shows, otherwise the game being played (0 Snake, 1 Paddle). */
    int game = -1;
    /**
     * Points of the current game: food eaten in Snake, paddle hits in Paddle; only play resets it.
     */
    int score;
    /** The game has ended; its last frame and the score stay until it is started again or left. */
    boolean over;
    /** When the last tick ran, so drawing can move smoothly between two ticks. */
    private long tickAt = System.nanoTime();

    // ---- Snake: a 40 x 25 grid of 6 px cells ----
    private static final int CELL = 6, COLS = FW / CELL, ROWS = FH / CELL;
    /** Every third tick the snake moves one cell, about 7 cells a second. */
    private static final int SNAKE_EVERY = 3;
    /** Cells {x, y}, head first. */
    private final ArrayDeque<int[]> snake = new ArrayDeque<>();
    /**
     * dirX/dirY is the direction of the last step and turnX/turnY the one queued by a key; each
     * step copies turn into dir. ticks counts ticks since play so SNAKE_EVERY can thin them out.
     */
    private int dirX, dirY, turnX, turnY, foodX, foodY, ticks;

    // ---- Paddle: field pixels, y down ----
    static final int PAD_W = 40, PAD_Y = FH - 10, BALL = 4;
    /** Paddle centre, ball centre and ball speed in pixels a tick. */
    float padX, ballX, ballY, vx, vy;
    /**
     * Positions before the latest paddleTick; drawField blends from these to the current ones.
     */
    private float lastPadX, lastBallX, lastBallY;
    /** The arrow key held: -1 left, 1 right, 0 none. */
    private int held;

    /**
     * parent is kept so onClose can return to it.
     */
    public GamesScreen(Screen parent) {
        super(Component.literal("Games"));
        this.parent = parent;
    }

    /**
     * Panel's left edge, centred horizontally; with width 480 it is (480 - 264) / 2 = 108.
     */
    private int px() { return (width - PW) / 2; }
    /** Centred, but kept at least 8 px from the top on short windows. */
    private int py() { return Math.max(8, (height - PH) / 2); }
    /**
     * The field starts 12 px inside the panel and 30 px below its top, and the list's cards share
     * this origin, so hit tests and drawing agree.
     */
    int fieldX() { return px() + 12; }
    int fieldY() { return py() + 30; }

    /** Starts a game: 1 Paddle, anything else Snake. Also starts it again after it ended. */
    public void play(int which) {
        // Only 1 selects Paddle, so any other index, such as 5, falls back to Snake instead of
        // reading past NAMES.
        game = which == 1 ? 1 : 0;
        // held is cleared so a key still down from the last game does not move the new paddle
        // until it is pressed again.
        score = 0; over = false; ticks = 0; held = 0;
        // Restarted so the first frame's blend fraction is measured from the start of the game.
        tickAt = System.nanoTime();
        if (game == 0) {
            // Three cells long in the middle, heading right.
            snake.clear();
            // With COLS 40 and ROWS 25 the cells are (20,12), (19,12), (18,12), with the head at
            // the front of the deque.
            for (int i = 0; i < 3; i++) snake.addLast(new int[]{COLS / 2 - i, ROWS / 2});
            // turn equals dir, so the first step continues right until a key queues something
            // else.
            dirX = turnX = 1; dirY = turnY = 0;
            // Must follow the snake's placement, because food skips the cells the snake occupies.
            food();
        } else {
            // The ball starts above the paddle's middle, going up, left or right by chance.
            padX = lastPadX = FW / 2f;
            ballX = lastBallX = padX; ballY = lastBallY = PAD_Y - 30;
            vx = rnd.nextBoolean() ? 1.5f : -1.5f; vy = -2.5f;
        }
    }

    @Override
    public void tick() {
        // Nothing moves in the list or after a game ends, so the final frame stays frozen.
        if (game < 0 || over) return;
        // Stamped before the step so drawField measures how far it is past this tick.
        tickAt = System.nanoTime();
        if (game == 0) snakeTick(); else paddleTick();
    }

    private void snakeTick() {
        // Only ticks 3, 6, 9 and so on go on to a step; the rest return at once.
        if (++ticks % SNAKE_EVERY != 0) return;
        // The queued turn is applied only here, so several key presses between steps leave just
        // the last accepted one.
        dirX = turnX; dirY = turnY;
        int[] head = snake.peekFirst();
        int nx = head[0] + dirX, ny = head[1] + dirY;
        // Eating is decided on the new head cell before any collision test, because it changes
        // which body cells count.
        boolean eats = nx == foodX && ny == foodY;
        // The tail moves on in the same step unless the snake grows, so the head may take its
        // cell.
        int n = 0, last = eats ? snake.size() : snake.size() - 1;
        // Body cells are counted from the head. For a 5-cell snake that is not eating, last is 4,
        // so only the first four cells can bite and the tail's cell (index 4) is free to enter.
        boolean bites = false;
        for (int[] c : snake) if (n++ < last && c[0] == nx && c[1] == ny) bites = true;
        // Leaving the 0..COLS-1 by 0..ROWS-1 grid or biting ends the game before the snake
        // changes, so the last frame shows it intact.
        if (nx < 0 || ny < 0 || nx >= COLS || ny >= ROWS || bites) { over = true; return; }
        snake.addFirst(new int[]{nx, ny});
        // Growing keeps the tail. food runs after the new head is in place so the food cannot land
        // under it, and it may itself set over when no cell is left.
        if (eats) { score++; food(); } else snake.removeLast();
    }

    /** Puts the food on a free cell; a snake that fills the whole field has won, and the game ends. */
    private void food() {
        // Scans all 1000 cells against every snake cell, so the cost grows with the snake's
        // length; it runs only at the start and after each meal.
        List<int[]> free = new ArrayList<>();
        for (int x = 0; x < COLS; x++)
            for (int y = 0; y < ROWS; y++) {
                boolean taken = false;
                for (int[] c : snake) if (c[0] == x && c[1] == y) { taken = true; break; }
                if (!taken) free.add(new int[]{x, y});
            }
        if (free.isEmpty()) { over = true; return; }
        // Each free cell is equally likely.
        int[] f = free.get(rnd.nextInt(free.size()));
        foodX = f[0]; foodY = f[1];
    }

    private void paddleTick() {
        // Saved before anything moves so drawField can blend from the previous tick's positions.
        lastPadX = padX; lastBallX = ballX; lastBallY = ballY;
        // Keys move the paddle 6 px a tick, while mouseMoved sets padX directly; both go through
        // clampPad.
        padX = clampPad(padX + held * 6);
        // The ball's bottom before this move, needed for the crossing test below.
        float lastBottom = ballY + BALL / 2f;
        ballX += vx; ballY += vy;
        // Side walls and the top wall bounce the ball back into the field.
        if (ballX < BALL / 2f) { ballX = BALL / 2f; vx = Math.abs(vx); }
        if (ballX > FW - BALL / 2f) { ballX = FW - BALL / 2f; vx = -Math.abs(vx); }
        if (ballY < BALL / 2f) { ballY = BALL / 2f; vy = Math.abs(vy); }
        // The paddle counts when the ball's bottom crosses its top edge during this tick, so a fast
        // ball cannot pass through it between two ticks.
        float bottom = ballY + BALL / 2f;
        // Example: with vy 2.5, a bottom at 138 moving to 140.5 crosses PAD_Y 140. It counts if
        // the centre is within 22 px of padX, which is 20 for half the paddle plus 2 for half the
        // ball.
        if (vy > 0 && lastBottom <= PAD_Y && bottom >= PAD_Y
                && Math.abs(ballX - padX) <= PAD_W / 2f + BALL / 2f) {
            // Putting the ball on the paddle's top keeps it from starting the next tick below the
            // edge.
            ballY = PAD_Y - BALL / 2f;
            // Each hit is 5 % faster, up to 6 px a tick; hitting off-centre turns the ball that way.
            vy = -Math.min(6f, Math.abs(vy) * 1.05f);
            // off runs from -1.1 at the left edge to 1.1 at the right, because the ball may
            // overhang by half its size. A hit at off 0.5 adds 1 px a tick to vx, which is then
            // held within plus or minus 4.
            float off = (ballX - padX) / (PAD_W / 2f);
            vx = Math.max(-4f, Math.min(4f, vx + off * 2f));
            score++;
        }
        // Gone below the field: missed.
        if (ballY - BALL / 2f > FH) over = true;
    }

    /**
     * Keeps the paddle's centre between 20 and 220, so the whole 40 px paddle stays inside the 240
     * px field.
     */
    private static float clampPad(float x) { return Math.max(PAD_W / 2f, Math.min(FW - PAD_W / 2f, x)); }

    // ---- input ----

    @Override
    public void mouseMoved(double mx, double my) {
        // The paddle follows the mouse across the field.
        if (game == 1 && !over) padX = clampPad((float) (mx - fieldX()));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        // Only the left button acts; other buttons and clicks outside the cards go to the default
        // Screen handling.
        if (e.button() == 0) {
            if (game < 0) {
                // The card index is passed straight to play as the game number, so cards must stay
                // in NAMES order.
                for (int i = 0; i < NAMES.length; i++)
                    if (inCard(i, e.x(), e.y())) { play(i); return true; }
            } else if (over) { play(game); return true; }
        }
        return super.mouseClicked(e, dbl);
    }

    /**
     * A card spans the field's width and CARD_H in height, with exclusive right and bottom edges.
     */
    private boolean inCard(int i, double mx, double my) {
        int x = fieldX(), y = cardY(i);
        return mx >= x && mx < x + FW && my >= y && my < y + CARD_H;
    }

    /**
     * Cards stack down from the field's top with a 6 px gap, giving y offsets 0 and 46.
     */
    private int cardY(int i) { return fieldY() + i * (CARD_H + 6); }

    @Override
    public boolean keyPressed(KeyEvent e) {
        int k = e.key();
        // Esc leaves the game first; from the list it closes the screen.
        if (e.isEscape() && game >= 0) { game = -1; held = 0; return true; }
        // After a game ends, a confirm key restarts the same game, matching the hint drawn under
        // the panel.
        if (game >= 0 && over && e.isConfirmation()) { play(game); return true; }
        if (game == 0 && !over) {
            // A turn waits for the next step; turning back into the neck is ignored.
            int tx = k == GLFW.GLFW_KEY_LEFT || k == GLFW.GLFW_KEY_A ? -1 : k == GLFW.GLFW_KEY_RIGHT || k == GLFW.GLFW_KEY_D ? 1 : 0;
            int ty = k == GLFW.GLFW_KEY_UP || k == GLFW.GLFW_KEY_W ? -1 : k == GLFW.GLFW_KEY_DOWN || k == GLFW.GLFW_KEY_S ? 1 : 0;
            if (tx != 0 || ty != 0) {
                // The check compares against the last step, not the queued turn. While moving
                // right, pressing up then left leaves up queued, because left reverses the current
                // step.
                if (tx != -dirX || ty != -dirY) { turnX = tx; turnY = ty; }
                // Direction keys are consumed even when refused, so they never reach the default
                // handling.
                return true;
            }
        }
        if (game == 1 && !over) {
            // Only the press sets held; paddleTick reads it every tick, so a held key keeps the
            // paddle moving without key repeats.
            if (k == GLFW.GLFW_KEY_LEFT || k == GLFW.GLFW_KEY_A) { held = -1; return true; }
            if (k == GLFW.GLFW_KEY_RIGHT || k == GLFW.GLFW_KEY_D) { held = 1; return true; }
        }
        return super.keyPressed(e);
    }

    @Override
    public boolean keyReleased(KeyEvent e) {
        int k = e.key();
        // Only the key that moves the paddle now stops it, so a quick switch of keys keeps it going.
        if (held == -1 && (k == GLFW.GLFW_KEY_LEFT || k == GLFW.GLFW_KEY_A)) held = 0;
        if (held == 1 && (k == GLFW.GLFW_KEY_RIGHT || k == GLFW.GLFW_KEY_D)) held = 0;
        return super.keyReleased(e);
    }

    // ---- drawing ----

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // Out of a world the space backdrop; in a world the usual background.
        if (minecraft.level == null) SpaceBackground.draw(g, width, height, mx, my);
        else super.extractBackground(g, mx, my, dt);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // Layout is computed from px/py on every frame, so resizing the window moves the panel at
        // once.
        int x = px(), y = py();
        GlassKit.panel(g, x, y, PW, PH);
        Modules.smallCaps(g, font, game < 0 ? "Games" : NAMES[game], x + 12, y + 11, TEXT, false);
        String hint = game < 0 ? "esc: back" : over ? "click or space: again   esc: games" : "esc: games";
        Modules.smallCaps(g, font, hint, x + 12, y + PH - 16, DIM, false);
        if (game < 0) {
            for (int i = 0; i < NAMES.length; i++) {
                int cy = cardY(i);
                // Hover uses the same test as clicks, so the highlighted card is the one a click
                // would start.
                boolean hov = inCard(i, mx, my);
                GlassKit.card(g, fieldX(), cy, FW, CARD_H, hov, false);
                Modules.smallCaps(g, font, NAMES[i], fieldX() + 10, cy + 9, TEXT, false);
                // Descriptions are cut to the card's inner width instead of wrapped.
                g.text(font, font.plainSubstrByWidth(DESCS[i], FW - 20), fieldX() + 10, cy + 23, DIM, false);
            }
        } else {
            String s = Modules.toSmallCaps("score ") + score;
            // Right-aligned against the panel's inner edge by subtracting the text width.
            g.text(font, s, x + PW - 12 - font.width(s), y + 11, TEXT, false);
            drawField(g);
        }
        super.extractRenderState(g, mx, my, dt);
    }

    private void drawField(GuiGraphicsExtractor g) {
        int fx = fieldX(), fy = fieldY();
        // A translucent black backing under the field, drawn before the game contents.
        g.fill(fx, fy, fx + FW, fy + FH, 0x66000000);
        GlassKit.badge(g, fx - 1, fy - 1, FW + 2, FH + 2);
        // How far the clock is into the next tick, 0..1, so the ball and paddle glide.
        float a = over ? 1f : Math.min(1f, (System.nanoTime() - tickAt) / 50_000_000f);
        if (game == 0) {
            // Food is inset 1 px on each side of its cell, making a 4 px square.
            g.fill(fx + foodX * CELL + 1, fy + foodY * CELL + 1, fx + foodX * CELL + CELL - 1,
                    fy + foodY * CELL + CELL - 1, TEXT);
            // Snake cells fill 5 of 6 px, leaving a 1 px gap between cells. They are not blended
            // between ticks, because the snake moves in whole cells.
            for (int[] c : snake)
                g.fill(fx + c[0] * CELL, fy + c[1] * CELL, fx + c[0] * CELL + CELL - 1,
                        fy + c[1] * CELL + CELL - 1, GREEN);
        } else {
            // The paddle's left edge: the blended centre minus half its width, rounded to whole
            // pixels.
            int p = fx + Math.round(lastPadX + (padX - lastPadX) * a - PAD_W / 2f);
            g.fill(p, fy + PAD_Y, p + PAD_W, fy + PAD_Y + 3, TEXT);
            float bx = lastBallX + (ballX - lastBallX) * a, by = lastBallY + (ballY - lastBallY) * a;
            // Below the field the ball is left out, so it does not draw over the panel.
            if (by - BALL / 2f < FH) {
                int b0 = fx + Math.round(bx - BALL / 2f), b1 = fy + Math.round(by - BALL / 2f);
                g.fill(b0, b1, b0 + BALL, b1 + BALL, GREEN);
            }
        }
        if (over) {
            // A darker overlay dims the frozen last frame, with the result centred on top.
            g.fill(fx, fy, fx + FW, fy + FH, 0x99000000);
            String t = Modules.toSmallCaps("game over");
            g.text(font, t, fx + (FW - font.width(t)) / 2, fy + FH / 2 - 10, TEXT, false);
            String s = Modules.toSmallCaps("score ") + score;
            g.text(font, s, fx + (FW - font.width(s)) / 2, fy + FH / 2 + 2, DIM, false);
        }
    }

    @Override
    public void onClose() {
        // Hands control back to the screen passed to the constructor.
        minecraft.setScreen(parent);
    }
}
