/*
 * Draws and drives a two-column friends screen: a left panel with party rows and either
 * conversations or the address book, and a right panel with the selected friend's chat, photos,
 * world invites and header actions. Each frame, extractRenderState first calls rebuild, which
 * regenerates the cached Row list only when FriendsApi.version, the tab or the search filter has
 * changed; drawList and drawChat then paint from those rows and from per-message layouts. Mouse,
 * key, scroll and character handlers check open state in a fixed order: the import dialog, then
 * the block, report and coins dialogs, the player menu and the full photo view, and only then the
 * panels. Static fields keep typed text, the tab, the blocked-section toggle and the last chat
 * across reopenings, while instance fields hold hover, scroll and dialog state.
 */
package com.fenrelix.client;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.PlayerSkin;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

// Full-screen friends: conversations left, chat right. Searching adds with Enter.
public class FriendsScreen extends Screen {
    /**
     * Screen restored by onClose; the constructor sets it and it is never reassigned.
     */
    private final Screen parent;
    /**
     * Both fields are null until init runs, so helpers such as addMode and updateHint check for
     * null first; search serves the friends tab and input serves the open chat.
     */
    private EditBox search, input;

    // Typed text and tab survive leaving and reopening the screen.
    private static String keepSearch = "", keepInput = "";
    /**
     * Key of the last opened chat, kept static across reopenings; init resolves it through find,
     * and select and rebuild clear it together with sel.
     */
    private static String lastKey;

    // Selected conversation, restored from lastKey on init.
    private FriendsApi.Friend sel;

    /**
     * Tab values double as loop indices in extractRenderState and mouseClicked, which walk 0 and 1
     * through tabX and tabLabel.
     */
    final static int TAB_CHAT = 0, TAB_FRIENDS = 1;
    private static int tab = TAB_CHAT;

    /**
     * Row kinds matched in the drawList and clickRow switches; together with BLOCKED_HEAD,
     * BLOCKED_ROW and the party kinds each value must stay distinct, or one switch case would
     * catch another kind's rows.
     */
    private static final int
        HEAD = 0, REQ_IN = 1, REQ_OUT = 2, FRIEND = 3, EMPTY = 4, CONV = 7, INFO = 8;
    /**
     * ROW_H is the height of entry rows, HEAD_H of section labels and info rows, and ICON is the
     * side of every square header and row button; hit tests reuse these, so drawing and clicking
     * stay aligned.
     */
    private static final int ROW_H = 22, HEAD_H = 14, ICON = 14;
    /**
     * Colours are ARGB ints passed straight to text and fill calls; the three DOT_ colours mark
     * presence as online, away and offline.
     */
    private static final int TEXT = 0xFFF5F5F7, SOFT = 0xFFD4D6DC, DIM = 0x88F5F5F7,
        FAINT = 0x55F5F5F7, DOT_ON = 0xFF3DDC6A, DOT_AWAY = 0xFFF59E0B, DOT_OFF = 0xFFE5484D;

    /**
     * shortTime picks HM for a message sent today and DM for any other day.
     */
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DM = DateTimeFormatter.ofPattern("dd.MM.");
    // Pixel icons, 9 wide: X full, + half alpha, . empty.
    private static final String[] ICON_ADD = {
        "..XX.....", ".XXXX....", ".XXXX..X.", "..XX..XXX", ".......X.",
        "+XXXX+...", "XXXXXX...", "XXXXXX..."
    };
    /**
     * Drawn by icon() at 9 columns by 7 rows for the requests button; the add icon above is 8
     * rows.
     */
    private static final String[] ICON_REQ = {
        "XXXXXXXXX", "XX+...+XX", "X.X+.+X.X", "X..XXX..X", "X.......X",
        "X.......X", "XXXXXXXXX"
    };
    /**
     * Kinds for party invites received, the party header with its leave button, and party members
     * or pending invitees.
     */
    private static final int PARTY_HEAD = 9, PARTY_MEM = 10, PARTY_INV = 11;
    /**
     * One laid-out entry of the left list; y is its offset from the list top before scrolling and
     * h its height, and only the fields that match kind are filled (f for friends and
     * conversations, r for requests and blocked players, pm and pi for party rows).
     */
    private static final class Row {
        int kind, y, h;
        FriendsApi.Friend f;
        FriendsApi.Req r;
        String label; String nameCut;
        /**
         * time and last are computed once in buildChats; sub, subW and subAt are the cache convSub
         * keeps for the cut second line.
         */
        String time = "", last, sub; long subAt; int subW = -1; // convSub cache
        PartyApi.Member pm; PartyApi.Invite pi;
    }

    /**
     * Built top-down with increasing y, which lets drawList stop at the first row below the view
     * and lets mouseClicked take the first row whose band contains the cursor.
     */
    private final ArrayList<Row> rows = new ArrayList<>();
    /**
     * builtFor and builtTab, with builtFilter, record what the rows were built from; setting
     * builtFor to -1 makes the next rebuild run.
     */
    private int builtFor = -1, builtTab = -1;
    /**
     * listH is the total list height in pixels; listScroll counts pixels scrolled down from the
     * top, while chatScroll counts pixels scrolled up from the newest message.
     */
    private int listH, listScroll, chatScroll;
    private String builtFilter = "";

    /**
     * A friend's x button removes only when clicked again with the same key within 3000 ms of
     * confirmAt.
     */
    private String confirmKey; private long confirmAt; // click-again-to-remove
    /**
     * The friend tooltip appears once the same object stays under the cursor for more than 400 ms;
     * any change of hovered object restarts hoverSince.
     */
    private Object hoverObj; private long hoverSince; // friend hovered, for the status tooltip
    /**
     * Cached so input.setHint runs only when the wording really changes.
     */
    private String hint = ""; // last text set

    // Blocked section is collapsed by default.
    private static final int BLOCKED_HEAD = 5, BLOCKED_ROW = 6;
    /**
     * reportReason indexes this array and FriendsApi.REASONS in parallel, so both must keep the
     * same order and length.
     */
    private static final String[] REASON_LABELS = {"spam", "insult", "cheating", "other"};
    /**
     * Static, so the blocked section stays open or closed across reopenings; toggled by clicking
     * its header row.
     */
    private static boolean blockedOpen;
    /**
     * Report note text kept across resizes; openReport empties it for each new report.
     */
    private static String keepNote = "";
    private EditBox note; // report note
    /**
     * Each non-null field names the player the menu, block dialog or report dialog is open for,
     * and a non-null value makes that layer take input.
     */
    private String menuFor, blockFor, reportFor; // whose menu, who blocks, who reports
    private String reportMsg = ""; // shown in the panel

    /**
     * Anchor saved by openMenu; menuRect clamps it to the screen each time it is read.
     */
    private int menuX, menuY;

    /**
     * -1 means no reason picked yet; sendReport refuses to send and asks for one.
     */
    private int reportReason = -1;
    /**
     * Set while a report request is in flight so Enter or a second click cannot send it twice.
     */
    private boolean reportSending;
    /**
     * Plain RGB without alpha; the code adds alpha through SpaceBackground.argb.
     */
    private static final int GOLD = 0xFFD447, RED = 0xFF5C5C;
    /**
     * Preset gift amounts; four chips match the four report reasons, so both dialogs share pillW
     * for their widths.
     */
    private static final int[] CHIPS = {100, 500, 1000, 5000};
    // Upper limit for one coin gift.
    private static final int COINS_MAX = 100000;
    /**
     * Coins amount kept across resizes; openCoins overwrites it with the prefill or an empty
     * string.
     */
    private static String keepAmount = "";
    /**
     * Amount field of the coins dialog, cleaned to digits by its responder in init.
     */
    private EditBox amount; // coins amount
    private FriendsApi.Friend coinsFor; // null = panel closed
    private String coinsMsg = ""; // shown in the panel
    private boolean coinsSending, coinsHover;
    /**
     * balance is -1 until fetched or after a send; balance() refetches once the cached value is
     * older than 1000 ms.
     */
    private int balance = -1; private long balanceAt;

    /**
     * Non-null makes the whole screen modal: clicks anywhere close it, scrolling is swallowed and
     * only the image layer draws on top.
     */
    private FriendsApi.Msg bigView; // fullscreen photo
    private String photoStatus = ""; // error or progress, shown under the input
    /**
     * photoStatus stays visible while photoBusy, or for 4000 ms after photoStatusAt; photoBusy
     * also blocks a second photo send.
     */
    private long photoStatusAt; private boolean photoBusy, photoHover;

    /**
     * Shown centred under ephemeral chats whenever there is no fresh photo status.
     */
    private static final String EPHEM_HINT = "messages disappear after they are seen";

    /**
     * Cleared and found again on each drawChat, then read by mouseClicked to open photos or join
     * world invites.
     */
    private FriendsApi.Msg hoverMsg; // bubble under the cursor
    /**
     * Value of FriendsImport.open on the previous tick, so tick can notice the import closing and
     * restore focus.
     */
    private boolean importWasOpen; // import closing brings focus back to chat
    /**
     * Counts ticks so updateHint runs every tenth one.
     */
    private int ticks;

    /**
     * Only stores the parent; widgets are made in init once the screen has a size.
     */
    public FriendsScreen(Screen parent) {
        super(Component.literal("Friends"));
        this.parent = parent;
    }

    // Static entry point.
    public static void open(Screen parent) { Minecraft.getInstance().setScreen(new FriendsScreen(parent)); }

    // Panel margin. Low screens get less, so the panel cannot eat the whole height.
    private int m() { return height < 300 ? 5 : 8; }

    // Left panel box.
    private int cx() { return m(); }
    private int cy() { return m(); }
    /**
     * Panel height is the screen height minus the margin at top and bottom.
     */
    private int ch() { return height - 2 * m(); }
    // Conversation column. The chat must stay usable, so the column shrinks before it runs over.
    private int cw() {
        // Column width is a third of the screen, clamped to 170..260. For width 300 and margin 8
        // it starts at 170, but 300 - 170 - 24 = 106 leaves under 140 for the chat, so the next
        // line cuts it to max(140, 300 - 24 - 140) = 140.
        int w = Math.min(260, Math.max(170, width / 3));
        if (width - w - 3 * m() < 140) w = Math.max(140, width - 3 * m() - 140);
        return w;
    }
    /**
     * The list and search box sit 6 px inside the column on each side.
     */
    private int lx() { return cx() + 6; } private int lw() { return cw() - 12; }
    /**
     * Top of the tab row and header icons, 7 px below the panel top.
     */
    private int hy() { return cy() + 7; }
    private int contentTop() { return cy() + 31; } // search + header, below the tab row
    /**
     * The friends tab shows the search box at contentTop, so its list starts 21 px lower.
     */
    private int listTop() { return tab == TAB_FRIENDS ? contentTop() + 21 : contentTop(); }
    /**
     * The list ends 6 px above the panel bottom; drawNotice anchors its notice to this edge.
     */
    private int listBottom() { return cy() + ch() - 6; }
    /**
     * i runs 0..2 left to right, each button ICON + 3 = 17 px apart; with cx 8 and cw 200, icon 2
     * sits at 8 + 200 - 8 - 14 = 186 and icon 0 at 186 - 34 = 152.
     */
    private int iconX(int i) { return cx() + cw() - 8 - ICON - (2 - i) * (ICON + 3); } // right edge, status/add/requests

    // Left side of each tab label.
    private int tabX(int i) { return i == TAB_CHAT ? cx() + 10 : cx() + 10 + Modules.smallCapsWidth(font, "chat") + 10; }
    // Daily shot link after the tabs, 0 when off or when there is no room.
    private int todayX() {
        // Off means no link; callers treat a 0 return as absent both for drawing and clicking.
        if (!DailyShot.on()) return 0;
        // Placed 10 px after the friends label and kept only when it ends at least 6 px before the
        // first header icon.
        int x = tabX(TAB_FRIENDS) + Modules.smallCapsWidth(font, tabLabel(TAB_FRIENDS)) + 10;
        return x + Modules.smallCapsWidth(font, "today") <= iconX(0) - 6 ? x : 0;
    }
    /**
     * The chat label is fixed; the friends label carries the online count from
     * FriendsApi.onlineCount.
     */
    private String tabLabel(int i) { if (i == TAB_CHAT) return "chat";
        String l = "friends (" + FriendsApi.onlineCount() + ")";
        // Falls back to the short label when the count would run into the icons.
        return tabX(TAB_FRIENDS) + Modules.smallCapsWidth(font, l) <= iconX(0) - 6 ? l : "friends"; }

    // Chat column.
    private int rx() { return cx() + cw() + m(); }
    /**
     * The chat column fills the rest of the width after its left edge and one margin, up to 460
     * px.
     */
    private int rw() { return Math.min(460, width - m() - rx()); }
    /**
     * Messages start below the header line, plus 20 px when the invite-to-world button occupies a
     * row.
     */
    private int chatTop() { return cy() + 32 + (canInvite(sel) ? 20 : 0); }
    // Ephemeral chats give up a row to a hint line.
    private int chatBottom() { return cy() + ch() - (FriendsApi.ephemeral(sel) ? 39 : 27); }
    // Photo button, right of the input in ephemeral chats.
    private int[] photoBtn() {
        // Returns x, y, width and height; y matches the input box, so the button sits on the same
        // line at the panel's right edge.
        int w = Modules.smallCapsWidth(font, "photo") + 16;
        return new int[]{rx() + rw() - 7 - w, cy() + ch() - 22, w, 16};
    }
    /**
     * The input narrows by the photo button plus a 4 px gap in ephemeral chats; widgets() applies
     * this width on each call.
     */
    private int inputW() { return rw() - 14
        - (FriendsApi.ephemeral(sel) ? photoBtn()[2] + 4 : 0); }

    // Header buttons of the chat panel, right to left.
    private int closeX() { return rx() + rw() - 8 - ICON; }
    /**
     * The more button sits one ICON plus 3 px left of close.
     */
    private int moreX() { return closeX() - ICON - 3; }
    // The coins button shrinks to an icon when its label would crowd the name.
    private boolean coinsSmall() { var f = sel;
        // Room left for the name is what remains between the chat's text start and the coins
        // button, less the badge and paddings; when that is below the name width (capped at 60),
        // the button drops to a 16 px icon.
        int full = Modules.smallCapsWidth(font, "send coins") + 18;
        return f != null && moreX() - 3 - full - 6
            - (rx() + 28) - Modules.smallCapsWidth(font, f.badge()) - 14
            < Math.min(font.width(f.name), 60); }
    /**
     * 16 px matches the coin glyph alone; drawChat draws the label only when the width exceeds 16.
     */
    private int coinsW() { return coinsSmall() ? 16 : Modules.smallCapsWidth(font, "send coins") + 18; }
    /**
     * Coins sits 3 px left of the more button, so header hit tests chain from closeX.
     */
    private int coinsX() { return moreX() - 3 - coinsW(); }
    // Only No Way accounts with a uuid, never in demo mode.
    private static boolean canCoins(FriendsApi.Friend f) { return f != null && !f.local && !f.uuid.isEmpty() && !FriendsApi.demo; }
    // Left edge of the header buttons; local friends only have close.
    private int actionsX(FriendsApi.Friend f) { return f.local ? closeX() : canCoins(f) ? coinsX() : moreX(); }
    // Online No Way friends, and only when this client can host.
    private static boolean canInvite(FriendsApi.Friend f) { return f != null && !f.local && !f.uuid.isEmpty() && f.on()
        && WorldShare.canHost(); }
    // Sized to its label, never wider than the panel.
    private int[] inviteBtn() {
        // Width fits the label plus 24 px, capped to the panel less 16; y = cy + 33 fills the 20
        // px band that chatTop adds.
        int w = Math.min(rw() - 16, Modules.smallCapsWidth(font, inviteLabel()) + 24);
        return new int[]{rx() + (rw() - w) / 2, cy() + 33, w, 15}; }
    private String inviteLabel() {
        // The label includes "open" while this client is hosting.
        String l = WorldShare.hosting() ? "invite to world  -  open" : "invite to world";
        // Too long for the panel falls back to a shorter hosting label; the non-hosting label is
        // kept either way.
        return Modules.smallCapsWidth(font, l) + 24 <= rw() - 16 ? l
            : WorldShare.hosting() ? "invite  -  open" : "invite to world"; }
    // Right of the search box.
    private int[] importBtn() {
        // Width fits "import" or a progress string as wide as "99/99", plus 12 px padding, so the
        // pill does not resize while an import counts up.
        int w = Math.max(Modules.smallCapsWidth(font, "import"), font.width("99/99")) + 12;
        return new int[] {lx() + lw() - w, contentTop(), w, 16}; }
    // With text in the search box the import pill turns into add/open.
    private boolean addMode() {
        // Import progress takes priority, so while sending the pill stays a counter even with text
        // typed.
        return search != null && !FriendsImport.sending && !search.getValue().trim().isEmpty(); }
    private String pillLabel() {
        // "open" when the typed name already belongs to a friend, "add" otherwise, and the import
        // label when the search box is empty.
        return addMode() ? FriendsApi.byName(search.getValue().trim()) != null ? "open" : "add" : importLabel(); }
    private static String importLabel() {
        // Shows the entry being sent as done + 1, capped at total, so the last step reads
        // total/total rather than one past it.
        return FriendsImport.sending ? Math.min(FriendsImport.total(), FriendsImport.done() + 1)
            + "/" + FriendsImport.total() : "import";
    }

    /**
     * Runs on open and on every resize; widgets are recreated from the static keep strings, so
     * typed text survives both.
     */
    @Override protected void init() {
        var ib = importBtn();
        // The search box stops 4 px left of the import pill.
        search = new EditBox(font, lx(), contentTop(), ib[0] - 4 - lx(), 16, Component.literal("search"));
        // Longer input is refused by the box, so nothing over 16 characters reaches the add
        // request.
        search.setMaxLength(16);
        search.setHint(Component.literal(Modules.toSmallCaps("search or add name")));
        search.setValue(keepSearch);
        // Any change of filter scrolls the list back to the top, since the old offset may point
        // past the shorter result.
        search.setResponder(s -> { keepSearch = s; listScroll = 0; });
        addRenderableWidget(search);

        // Created at full panel width; widgets() then narrows it for the photo button.
        input = new EditBox(font, rx() + 7, cy() + ch() - 22, rw() - 14, 16, Component.literal("message"));
        input.setMaxLength(256);
        input.setValue(keepInput);
        input.setResponder(s -> keepInput = s);
        addRenderableWidget(input);

        // Optional note for reports.
        note = new EditBox(font, 0, 0, 200, 16, Component.literal("note"));
        note.setMaxLength(300);
        note.setHint(Component.literal(Modules.toSmallCaps("note (optional)")));
        note.setValue(keepNote);
        note.setResponder(s -> keepNote = s);
        // Stays hidden unless the report dialog was already open when init ran, as on a resize.
        note.visible = note.active = reportFor != null;
        addRenderableWidget(note);

        amount = new EditBox(font, 0, 0, 70, 16, Component.literal("amount"));
        amount.setMaxLength(6);
        amount.setHint(Component.literal(Modules.toSmallCaps("amount")));
        amount.setValue(keepAmount);
        // Strips non-digits, drops leading zeros but keeps a lone "0", and caps at COINS_MAX; e.g.
        // "0a1200" becomes "1200" and "250000" becomes "100000". When the clean text differs,
        // setValue re-enters this responder with it, which then passes unchanged and is stored.
        amount.setResponder(v -> { String d = v.replaceAll("[^0-9]", "");
            if (d.length() > 1) d = d.replaceFirst("^0+", "");
            if (!d.isEmpty() && Integer.parseInt(d) > COINS_MAX) d = Integer.toString(COINS_MAX);
            if (!d.equals(v)) { amount.setValue(d); return; } // setValue re-fires, terminates
            keepAmount = v; coinsMsg = ""; });
        // Shown only when the coins dialog was open before the resize.
        amount.visible = amount.active = coinsFor != null;
        addRenderableWidget(amount);

        // Last chat survives leaving the screen, like the typed text does.
        if (sel == null && lastKey != null) sel = find(lastKey);
        // Marks the restored chat read at once so its unread count is cleared when it is reopened.
        if (sel != null) FriendsApi.read(sel); // no unread once looked at

        // Row names are cut to the list width, so a new width needs new rows.
        builtFor = -1; // force rebuild at the new width
        // Applies tab visibility and the input width to the new widgets.
        widgets();
        // The new input box starts without a hint, so it is set here.
        updateHint();
        // First focus: open dialog, then chat, then search.
        var first = reportFor != null ? note : coinsFor != null ? amount
            : sel != null ? input : tab == TAB_FRIENDS ? search : null;
        // Nothing gets focus in the chat tab with no chat open.
        if (first != null) setInitialFocus(first);
    }

    // Per tab: the search box belongs to the address book, the chat box to the chat.
    private void widgets() {
        // Search is only visible and active in the friends tab.
        if (search != null) search.visible = search.active = tab == TAB_FRIENDS;
        // The chat box exists only while a conversation is open; its width follows inputW.
        if (input != null) { input.visible = input.active = sel != null; input.setWidth(inputW()); }
        // Focus must leave a hidden search box, or typed keys would go to an invisible field.
        if (getFocused() != null && getFocused() == search && !search.visible)
            setFocused(sel != null ? input : null);
    }

    // Switches tab and forces a list rebuild.
    private void setTab(int t) { if (tab == t) return; tab = t; listScroll = 0; builtFor = -1; widgets(); }

    /**
     * Looks in account friends first, then local friends; null when neither list has the key.
     */
    private FriendsApi.Friend find(String key) { for (var f : FriendsApi.FRIENDS) if (key.equals(f.key)) return f;
        for (var f : FriendsApi.LOCAL) if (key.equals(f.key)) return f; return null; }

    /**
     * Switching to another friend drops the seen ephemeral messages of the chat being left.
     */
    private void select(FriendsApi.Friend f) {
        // Seen ephemeral messages are dropped when leaving the chat.
        if (sel != null && sel != f) FriendsApi.dropGone(sel.key);
        // The full view and the photo status belong to the old chat.
        bigView = null; photoStatus = ""; photoBusy = false;
        // lastKey follows the selection, so reopening the screen returns to this chat or to none.
        sel = f; lastKey = f == null ? null : f.key;
        chatScroll = 0;
        // With no chat open, FriendsApi.viewing is cleared.
        if (f != null) FriendsApi.read(f);
        else FriendsApi.viewing = null;
        widgets();
        // Opening a chat focuses its input so the user can type right away.
        if (f != null) setFocused(input);
        updateHint();
    }

    /**
     * Called after selection changes, each rebuild, and every tenth tick.
     */
    private void updateHint() {
        if (input == null) return;
        // Wording depends on whether sending is possible: local friends not on this server and
        // offline account friends each get their own reason.
        String h = sel == null ? "pick a friend"
            : FriendsApi.canSend(sel) ? "message " + sel.name
            : sel.local ? sel.name + " is not on your server" : "offline, can't send now";
        if (!h.equals(hint)) { hint = h; input.setHint(Component.literal(h)); }
        // Without a chat the input cannot be edited.
        input.setEditable(sel != null);
    }

    /**
     * Called at the start of every frame; it returns early unless the data version, tab or filter
     * has moved, so the row work runs only on change.
     */
    private void rebuild() {
        // Rebuilt only when data, tab or filter changed.
        String filter = search != null && tab == TAB_FRIENDS ? search.getValue().trim().toLowerCase(Locale.ROOT) : "";
        // The filter is compared lowercased, so typing a different case of the same text does not
        // rebuild.
        if (builtFor == FriendsApi.version && builtTab == tab && filter.equals(builtFilter)) return;
        builtFor = FriendsApi.version; builtTab = tab; builtFilter = filter;
        // Selected friend vanished, close the chat with it instead of keeping a ghost.
        if (sel != null && find(sel.key) == null) {
            FriendsApi.dropGone(sel.key);
            sel = null; lastKey = null; bigView = null; FriendsApi.viewing = null; widgets();
        }

        // Rows are rebuilt from y = 0; info, party and tab rows stack in that order.
        rows.clear();
        int y = 0;
        // Any net other than 2 adds an info row at the top: 1 reads "connecting...", every other
        // value reads as offline.
        if (FriendsApi.net != 2) {
            var r = new Row(); r.kind = INFO; r.y = 0; r.h = HEAD_H;
            r.label = FriendsApi.net == 1 ? "connecting..." : "offline, server friends via /msg";
            rows.add(r); y = HEAD_H;
        }
        // Party rows come before tab content in both tabs.
        y = buildParty(y);
        if (tab == TAB_CHAT) y = buildChats(y); else y = buildFriends(y, filter);
        listH = y;
        // Clamps the scroll to the new content; e.g. listH 300 with a 200 px view allows at most
        // 100, so a scroll of 150 becomes 100.
        listScroll = Math.min(listScroll, Math.max(0, listH - (listBottom() - listTop())));
        // Also refreshes the hint, since a rebuild can follow a connection or selection change.
        updateHint(); // hint follows connection and selection changes
    }

    // Party rows are fixed height, so the hit detection's y arithmetic keeps working.
    private int buildParty(int y) {
        // Without party support no party rows appear at all.
        if (!PartyApi.supported) return y;
        // Received party invites come first; names are cut to leave 51 px for the accept and
        // decline buttons.
        for (var i : PartyApi.INVITES) { var r = new Row(); r.kind = PARTY_INV; r.y = y; r.h = ROW_H;
            r.pi = i; r.nameCut = cut(i.fromName(), lw() - 24 - 51); rows.add(r); y += ROW_H; }
        // The header and member rows appear only while in a party.
        if (!PartyApi.in()) return y;
        var h = new Row(); h.kind = PARTY_HEAD; h.y = y; h.h = HEAD_H;
        // Shows the member count out of 8 and a reminder of the @p chat prefix.
        h.label = Modules.toSmallCaps("party  " + PartyApi.MEMBERS.size() + "/8   @p in chat");
        rows.add(h); y += HEAD_H;
        // Pass 0 walks members, pass 1 pending invitees, whose label is "invited" rather than
        // leader, online or offline.
        for (int pass = 0; pass < 2; pass++) for (var m : pass == 0 ? PartyApi.MEMBERS : PartyApi.INVITED) {
            var r = new Row(); r.kind = PARTY_MEM; r.y = y; r.h = ROW_H; r.pm = m;
            r.label = pass == 1 ? "invited" : m.leader() ? "leader" : m.online() ? "online" : "offline";
            // 30 px stays free on the right for the kick button.
            r.nameCut = cut(m.name(), lw() - 24 - 30); rows.add(r); y += ROW_H;
        }
        // A 4 px gap separates the party block from what follows.
        return y + 4;
    }
    // Leave button width, shared by draw and click.
    private int leaveW() { return Modules.smallCapsWidth(font, "leave") + 10; }

    // No Way and local together; a local friend who is also a No Way friend shows once.
    private int buildChats(int y) {
        // Local friends join only when no account friend has the same name, so a person reachable
        // both ways appears once.
        ArrayList<FriendsApi.Friend> all = new ArrayList<>(FriendsApi.FRIENDS);
        for (var f : FriendsApi.LOCAL) if (FriendsApi.byNameNoway(f.name) == null) all.add(f);
        // The empty state is a 30 px row plus 2 px above it.
        if (all.isEmpty()) { var r = new Row(); r.kind = EMPTY; r.y = y + 2; r.h = 30;
            r.label = "No friends yet. Add one with +"; rows.add(r); return y + 32; }
        // Newest message first, so a fresh conversation is one scroll away.
        HashMap<FriendsApi.Friend, FriendsApi.Msg> last = new HashMap<>();
        // The newest message per chat is the last element of its list; chats with no messages get
        // no entry.
        for (var f : all) { var c = FriendsApi.CHATS.get(f.key);
            if (c != null && !c.msgs.isEmpty()) last.put(f, c.msgs.get(c.msgs.size() - 1)); }
        // Sort order: unread before read, newer last message first, online before offline, then
        // name ignoring case.
        all.sort((a, b) -> { // unread first, then newest message, then online, then name
            if ((a.unread > 0) != (b.unread > 0)) return a.unread > 0 ? -1 : 1;
            // A friend with no messages counts as time 0, so such chats sink below any chat with
            // history.
            long la = last.containsKey(a) ? last.get(a).at : 0, lb = last.containsKey(b) ? last.get(b).at : 0;
            if (la != lb) return Long.compare(lb, la);
            if (a.on() != b.on()) return a.on() ? -1 : 1;
            return a.name.compareToIgnoreCase(b.name); });
        for (var f : all) {
            var r = new Row(); r.kind = CONV; r.y = y; r.h = ROW_H; r.f = f;
            FriendsApi.Msg m = last.get(f);
            // Time and preview are fixed at build time; rows without a message fall back to a
            // status line in convSub.
            if (m != null) { // time and preview are made once here, not per frame
                r.time = shortTime(m.at);
                // "you: " is prefixed to own messages except state 4 coin notices; photos and
                // world invites get fixed wording instead of their raw text.
                r.last = (m.mine && m.state != 4 ? "you: " : "")
                    + (m.imgId != null ? "photo" : WorldShare.codeOf(m.text) != null
                    ? m.mine ? "world invite" : "invites you to their world" : m.text);
            }
            // The name is cut to leave room for the time string at the row's right edge.
            r.nameCut = cut(f.name, lw() - 24 - 8 - font.width(r.time) - 4);
            rows.add(r); y += ROW_H;
        }
        return y;
    }

    /**
     * Layout of the friends tab: requests, then online and offline groups, then an empty notice if
     * needed, then the blocked section.
     */
    private int buildFriends(int y, String filter) {
        // y0 lets the method tell afterwards whether any request or friend row was added.
        final int y0 = y;
        // The requests header is added once, before whichever matching request comes first,
        // incoming or outgoing.
        if (!FriendsApi.IN.isEmpty() || !FriendsApi.OUT.isEmpty()) {
            boolean head = false;
            for (var q : FriendsApi.IN) if (match(q.name(), filter)) {
                if (!head) { y = head(y, "requests"); head = true; } y = req(y, REQ_IN, q); }
            for (var q : FriendsApi.OUT) if (match(q.name(), filter)) {
                if (!head) { y = head(y, "requests"); head = true; } y = req(y, REQ_OUT, q); }
        }
        ArrayList<FriendsApi.Friend> on = new ArrayList<>(), off = new ArrayList<>();
        // Account friends split by presence; local friends below also skip names already held by
        // an account friend.
        for (var f : FriendsApi.FRIENDS) if (match(f.name, filter)) (f.on() ? on : off).add(f);
        for (var f : FriendsApi.LOCAL) if (match(f.name, filter) && FriendsApi.byNameNoway(f.name) == null)
            (f.on() ? on : off).add(f);
        // Within a group, more unread sorts higher, then name ignoring case.
        Comparator<FriendsApi.Friend> cmp = (a, b) -> a.unread != b.unread
            ? Integer.compare(b.unread, a.unread) : a.name.compareToIgnoreCase(b.name);
        on.sort(cmp); off.sort(cmp); // unread rows float up in both groups
        if (!on.isEmpty()) { y = head(y, "online  " + on.size()); for (var f : on) y = friend(y, f); }
        if (!off.isEmpty()) { y = head(y, "offline  " + off.size()); for (var f : off) y = friend(y, f); }
        // Nothing added since y0 means nothing matched, so an empty notice row replaces the list.
        if (y == y0) { // nothing matched, say so instead of showing an empty list
            var r = new Row(); r.kind = EMPTY; r.y = y + 2; r.h = 30;
            // The notice tells apart having no friends at all from a filter that matched nobody.
            boolean none = FriendsApi.FRIENDS.isEmpty() && FriendsApi.LOCAL.isEmpty()
                && FriendsApi.IN.isEmpty() && FriendsApi.OUT.isEmpty();
            r.label = none ? "No friends yet. Type a name above." : "Nobody called that. Enter adds it.";
            rows.add(r); y += 32;
        }
        // Blocked players in their own collapsible section.
        int nb = 0; for (var b : FriendsApi.BLOCKED) if (match(b.name(), filter)) nb++;
        // The blocked section appears only when a blocked name matches the filter; its header
        // shows the count and a +/- toggle.
        if (nb > 0) {
            // The header sits 4 px below the previous content.
            var hr = new Row(); hr.kind = BLOCKED_HEAD; hr.y = y + 4; hr.h = HEAD_H;
            hr.label = Modules.toSmallCaps("blocked  " + nb + (blockedOpen ? "  -" : "  +"));
            rows.add(hr); y += 4 + HEAD_H;
            // Rows appear only while the section is open; the header stays either way.
            if (blockedOpen) for (var b : FriendsApi.BLOCKED) if (match(b.name(), filter)) {
                var r = new Row(); r.kind = BLOCKED_ROW; r.y = y; r.h = ROW_H; r.r = b;
                // Names leave room for the unblock button plus margins.
                r.nameCut = cut(b.name(), lw() - 35 - unblockW());
                rows.add(r); y += ROW_H; }
        }
        return y;
    }

    // HH:mm for today, day and month otherwise.
    private static String shortTime(long at) {
        // A timestamp of zero or less has no time to show.
        if (at <= 0) return "";
        ZonedDateTime t = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault());
        // Both today's date and the message date use the system default zone, so midnight splits
        // at the local day.
        return (t.toLocalDate().equals(LocalDate.now()) ? HM : DM).format(t);
    }

    /**
     * f is already lowercased by rebuild, so only the name is lowered here; an empty filter
     * matches every name.
     */
    private static boolean match(String name, String f) { return f.isEmpty() || name.toLowerCase(Locale.ROOT).contains(f); }

    /**
     * Adds a section label in small caps and returns y below it.
     */
    private int head(int y, String label) {
        var h = new Row(); h.kind = HEAD; h.y = y; h.h = HEAD_H; h.label = Modules.toSmallCaps(label);
        rows.add(h); return y + HEAD_H;
    }

    /**
     * Incoming requests reserve 51 px for three buttons, outgoing ones 34 px for the cancel
     * button.
     */
    private int req(int y, int kind, FriendsApi.Req q) {
        var r = new Row(); r.kind = kind; r.y = y; r.h = ROW_H; r.r = q;
        r.nameCut = cut(q.name(), lw() - 24 - (kind == REQ_IN ? 51 : 34)); // room for the buttons
        r.label = kind == REQ_IN ? "wants to be friends" : "request sent";
        rows.add(r); return y + ROW_H;
    }

    /**
     * Friend rows keep 30 px clear for the hover buttons.
     */
    private int friend(int y, FriendsApi.Friend f) {
        var r = new Row(); r.kind = FRIEND; r.y = y; r.h = ROW_H; r.f = f;
        r.nameCut = cut(f.name, lw() - 24 - 30); rows.add(r); return y + ROW_H;
    }

    /**
     * Fits s into w pixels: if too wide, keeps as many characters as fit in w minus the width of
     * "..." and appends "..."; a negative remainder keeps no characters.
     */
    private String cut(String s, int w) {
        return font.width(s) <= w ? s : font.plainSubstrByWidth(s, Math.max(0, w - font.width("...")))+"...";
    }

    // Cut once and reuse, these rows are measured per frame otherwise.
    private String convSub(Row r, int w) {
        // Second line of a conversation row, cut to width w.
        long now = System.currentTimeMillis(); var f = r.f;
        // With a message preview the cache lasts until the width changes; status lines are redone
        // after a second because "last online ... ago" ages.
        if (r.sub != null && r.subW == w && (r.last != null || now - r.subAt < 1000)) return r.sub;
        // Preview first, then the live status line for local or online friends, then how long ago
        // an offline friend was seen.
        String s = r.last != null ? r.last
            : f.local || f.on() ? f.line()
            : f.lastSeen > 0 ? "last online " + FriendsApi.ago(now - f.lastSeen) : "offline";
        // subAt marks when this cut was made for the one-second check above.
        r.sub = cut(s, w); r.subW = w; r.subAt = now; return r.sub;
    }

    /**
     * Inside a world a faint fill dims the game; in menus the default screen background draws.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // minecraft.level is non-null only while in a world.
        if (minecraft != null && minecraft.level != null) g.fill(0, 0, width, height, 0x1E000000);
        else super.extractBackground(g, mx, my, dt); // light dim in a world, default background in menus
    }

    /**
     * Frame order: rows, left panel, list, notice, chat, widgets, then at most one overlay layer,
     * then tooltips; each overlay returns early so tooltips never draw above it.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int realMx, int realMy, float dt) {
        // Rows must be current before any drawing or hover reads them.
        rebuild();
        // Import and dialogs cover everything, so the panels behind must not react.
        boolean imp = FriendsImport.open;
        // While a dialog, import or photo view is open, the panels behind get no hover.
        boolean modal = imp || blockFor != null || reportFor != null || coinsFor != null || bigView != null;
        boolean overMenu = false; // panels under the menu must not hover through it either
        // The cursor over the menu also counts as off-panel, so rows under it do not light up.
        if (menuFor != null) { var m = menuRect(); overMenu = in(realMx, realMy, m[0], m[1], m[2], m[3]); }
        // -10000 lies outside every panel rectangle, so all in() checks below come out false.
        int mx = modal || overMenu ? -10000 : realMx, my = modal || overMenu ? -10000 : realMy;

        // One panel for presence and chat together.
        int x = cx(), y = cy(), w = cw(), h = ch();
        // Left column background.
        GlassKit.panel(g, x, y, w, h);
        // Tab labels get active, hover or dim colour; the active tab also gets an underline.
        for (int i = 0; i < 2; i++) {
            String l = tabLabel(i); int tx = tabX(i), tw = Modules.smallCapsWidth(font, l);
            boolean hv = in(mx, my, tx - 3, hy() - 1, tw + 6, 16);
            Modules.smallCaps(g, font, l, tx, hy() + 3, tab == i ? TEXT : hv ? SOFT : DIM, false);
            // Underline spans the label width, one pixel tall, 13 px below the tab row top.
            if (tab == i) g.fill(tx, hy() + 13, tx + tw, hy() + 14, 0xCCF4F5F8); // underline
        }
        // Daily shot link, only when there is room.
        if (todayX() > 0) { int tx = todayX();
            // Hover area extends 3 px beyond the label on each side, matching the click area in
            // mouseClicked.
            boolean hv = in(mx, my, tx - 3, hy() - 1, Modules.smallCapsWidth(font, "today") + 6, 16);
            Modules.smallCaps(g, font, "today", tx, hy() + 3, hv ? SOFT : DIM, false); }
        // Sums unread messages over both friend lists for the chat tab dot.
        int unreadMsgs = 0; // unread across all chats, for the dot on the chat tab
        for (var f : FriendsApi.FRIENDS) unreadMsgs += f.unread;
        for (var f : FriendsApi.LOCAL) unreadMsgs += f.unread;
        // The dot only shows while the friends tab is active, since the chat tab lists the unread
        // chats itself.
        if (unreadMsgs > 0 && tab != TAB_CHAT)
            Glass.tint(g, tabX(TAB_CHAT) + Modules.smallCapsWidth(font, "chat") + 2, hy() + 2, 3, 3, 1.5f, DOT_ON);
        // Hover state of the three header icons, reused below for their tooltips.
        boolean[] ih = new boolean[3];
        for (int i = 0; i < 3; i++) { int bx = iconX(i);
            ih[i] = in(mx, my, bx, hy(), ICON, ICON);
            // Icon 0 is drawn pressed while the server is shown to friends.
            GlassKit.button(g, bx, hy(), ICON, ICON, ih[i], i == 0 && FriendsApi.showServer); }
        // Status toggle: filled dot when shown, ringed dot when hidden.
        int dx = iconX(0) + 4, dy = hy() + 4;
        // Shown state is a filled dot, coloured by connection; hidden state is an away-coloured
        // ring made by a dark inner dot.
        if (FriendsApi.showServer) {
            Glass.tint(g, dx, dy, 6, 6, 3, FriendsApi.net == 2 ? DOT_ON : DOT_AWAY);
        } else {
            Glass.tint(g, dx, dy, 6, 6, 3, DOT_AWAY);
            Glass.tint(g, dx + 1, dy + 1, 4, 4, 2, 0xFF000000 | GlassKit.dark());
        }
        icon(g, ICON_ADD, iconX(1) + 3, hy() + 3, ih[1] ? TEXT : SOFT);
        icon(g, ICON_REQ, iconX(2) + 3, hy() + 4, ih[2] ? TEXT : SOFT);
        // The request count caps at "9+" so the badge stays narrow.
        if (!FriendsApi.IN.isEmpty()) badge(g, iconX(2) + ICON + 2, hy() - 3,
            FriendsApi.IN.size() > 9 ? "9+" : Integer.toString(FriendsApi.IN.size()));
        // Divider under the tab row.
        GlassKit.line(g, x + 8, y + 26, w - 16);

        // Import pill, doubles as add/open while the search box has text.
        boolean iHover = false;
        // The import pill only exists in the friends tab.
        if (tab == TAB_FRIENDS) { var ib = importBtn();
            iHover = in(mx, my, ib[0], ib[1], ib[2], ib[3]);
            GlassKit.button(g, ib[0], ib[1], ib[2], ib[3], iHover, FriendsImport.sending || addMode());
            String il = pillLabel();
            // Progress text draws as plain text, so it is measured with font.width instead of
            // small caps.
            int iw = FriendsImport.sending ? font.width(il) : Modules.smallCapsWidth(font, il);
            // Progress numbers in plain text.
            if (FriendsImport.sending) g.text(font, il, ib[0] + (ib[2] - iw) / 2, ib[1] + 4, TEXT, false);
            else Modules.smallCaps(g, font, il, ib[0] + (ib[2] - iw) / 2, ib[1] + 4, iHover ? TEXT : SOFT, false); }

        // Returns the friend under the cursor, if any, for the delayed tooltip.
        Object hov = drawList(g, mx, my);
        // The notice draws over the list bottom but under the chat panel.
        drawNotice(g);
        boolean cHover = in(mx, my, closeX(), cy() + 7, ICON, ICON);
        // Close hover is measured here so the tooltip chain below can use it.
        drawChat(g, mx, my, cHover);
        // A message under the cursor is the tooltip target when no row is.
        if (hov == null) hov = hoverMsg;

        // The dialogs show their fields again when they draw.
        if (note != null) note.visible = false; if (amount != null) amount.visible = false;
        // note and amount were hidden just before, so the widget pass does not draw them under the
        // dialog; drawReport and drawCoins show and draw them again on the dialog layer.
        super.extractRenderState(g, mx, my, dt);

        // Import draws with the real mouse position, since the masked coordinates were only for
        // the panels behind.
        if (imp) { g.nextStratum(); FriendsImport.draw(g, font, width, height, realMx, realMy); return; }

        // Dialogs draw on their own layer above everything.
        if (blockFor != null || reportFor != null || coinsFor != null) {
            // A new stratum puts the dialog above everything drawn so far.
            g.nextStratum();
            if (blockFor != null) drawBlock(g, realMx, realMy);
            else if (reportFor != null) drawReport(g, realMx, realMy, dt);
            else drawCoins(g, realMx, realMy, dt);
            // Returning skips the tooltip chain, so no panel tooltip appears above a dialog.
            return;
        }
        // The menu draws with real coordinates so its own items can highlight.
        if (menuFor != null) { g.nextStratum(); drawMenu(g, realMx, realMy); return; }
        // Full photo view sits on its own layer above the panels.
        if (bigView != null) { g.nextStratum(); drawBigView(g); return; }
        // Tooltip chain: header icons, import pill, coins, photo and close take precedence;
        // otherwise a change of hovered object restarts the timer, and the friend or message
        // tooltip shows on a later frame once the object stays put.
        if (ih[0]) tip(g, mx, my, FriendsApi.showServer ? "show my server: on" : "show my server: off",
            FriendsApi.showServer ? "friends see where you play" : "friends only see that you are online");
        else if (ih[1]) tip(g, mx, my, "add friend", "No Way player: request, others: server friend");
        else if (ih[2]) tip(g, mx, my, "friend requests", FriendsApi.IN.isEmpty() ? "none right now" : FriendsApi.IN.size() + " waiting");
        else if (iHover) tip(g, mx, my, "import friends", "paste names from your old client");
        else if (coinsHover) tip(g, mx, my, "send coins", "a gift from your No Way balance");
        else if (photoHover) tip(g, mx, my, "send photo", "your latest screenshot (F2), or Ctrl+V");
        else if (cHover) tip(g, mx, my, "close", null);
        else if (hov != hoverObj) { hoverObj = hov; hoverSince = System.currentTimeMillis(); }
        else if (hov instanceof FriendsApi.Friend f && System.currentTimeMillis() - hoverSince > 400) {
            // After 400 ms on the same friend: local friends explain /msg, online ones show their
            // server if any, offline ones their last seen time.
            tip(g, mx, my, f.name, f.local ? "server friend, chat via /msg"
                : f.on() ? f.server.isEmpty() ? "online" : "on " + f.server
                : f.lastSeen > 0 ? "last seen " + FriendsApi.ago(System.currentTimeMillis() - f.lastSeen)
                : "offline");
        } else if (hov instanceof FriendsApi.Msg m) {
            // Message tooltip: send time and delivery state.
            tip(g, mx, my, m.time(), m.state == 0 ? "sending"
                : m.state == 2 ? "not sent"
                : m.state == 3 ? "via /msg on the server"
                : m.gone ? "seen, gone when you leave" : m.imgId != null ? "click to open" : null);
        }
    }

    // Pixel icons from '.'/'X'/'+' strings, one fill per run.
    private static void icon(GuiGraphicsExtractor g, String[] rows, int x, int y, int argb) {
        // Half alpha for '+' pixels.
        int half = (argb >>> 25 << 24) | (argb & 0xFFFFFF);
        // Each row is scanned once; a run of equal non-'.' characters becomes one fill. The half
        // colour shifts the alpha right by 25 then left by 24, halving it, e.g. 0xFF becomes 0x7F.
        for (int r = 0; r < rows.length; r++) {
            String row = rows[r];
            for (int c = 0; c < row.length();) {
                char ch = row.charAt(c); if (ch == '.') { c++; continue; }
                // E.g. "..XX....." gives one fill from column 2 to 4; "+XXXX+..." gives a half
                // fill, a full fill of 4, then another half fill.
                int s = c; while (c < row.length() && row.charAt(c) == ch) c++;
                g.fill(x + s, y + r, x + c, y + r + 1, ch == 'X' ? argb : half);
            }
        }
    }

    /**
     * Small pill right-aligned at right, at least 9 px wide, with the text centred.
     */
    private void badge(GuiGraphicsExtractor g, int right, int y, String s) {
        int bw = Math.max(9, font.width(s) + 4);
        Glass.tint(g, right - bw, y, bw, 9, 4.5f, 0xF0E4E6EC);
        g.text(font, s, right - bw + (bw - font.width(s)) / 2 + 1, y + 1, 0xFF0A0B0F, false);
    }

    // Short-lived notice at the bottom of the list, fades out in its last half second.
    private void drawNotice(GuiGraphicsExtractor g) {
        // Notices live 4000 ms from FriendsApi.noticeAt; an empty notice draws nothing.
        long nAge = System.currentTimeMillis() - FriendsApi.noticeAt;
        if (nAge >= 4000 || FriendsApi.notice.isEmpty()) return;
        // Alpha stays 1 until 3500 ms, then falls linearly: at 3750 ms it is (4000 - 3750) / 500 =
        // 0.5.
        float a = nAge > 3500 ? (4000 - nAge) / 500f : 1f;
        String s = cut(FriendsApi.notice, lw() - 12);
        // Pill width fits the cut text plus 6 px each side, 15 px above the list bottom.
        int w = font.width(s) + 12, x = lx(), y = listBottom() - 15;
        Glass.tint(g, x, y, w, 14, 5, SpaceBackground.argb((int) (230 * a), GlassKit.dark()));
        Glass.draw(g, x, y, w, 14, 5, 0f, -1f, a, 0.8f);
        g.text(font, s, x + 6, y + 3, ((int) (238 * a) << 24) | 0xF5F5F7, false);
    }

    // Scrolls inside the panel instead of stretching it, so the tab row and the input keep their place.
    private Object drawList(GuiGraphicsExtractor g, int mx, int my) {
        // Returns the friend row under the cursor, or null.
        int x = lx(), w = lw(), top = listTop(), bot = listBottom();
        boolean inList = in(mx, my, x, top, w, bot - top);
        Object hov = null;
        // Scissor clips rows to the list box; 2 px slack each side keeps row edges whole.
        g.enableScissor(x - 2, top, x + w + 2, bot);
        for (var r : rows) {
            // Row position on screen is the list top plus its offset minus the scroll.
            int ry = top + r.y - listScroll;
            // Rows fully above the view are skipped; the first row starting below the view ends
            // the loop, since rows ascend by y.
            if (ry + r.h < top) continue;
            if (ry > bot) break;
            // Only the vertical band is checked here because inList already limits x to the list.
            boolean over = inList && my >= ry && my < ry + r.h;
            switch (r.kind) {
                case HEAD -> g.text(font, r.label, x + 2, ry + 4, FAINT, false);
                case REQ_IN, REQ_OUT -> {
                    // Rows are 6 px narrower than the list so the scrollbar at the right edge
                    // stays visible.
                    GlassKit.row(g, x, ry, w - 6, r.h - 2, false, over);
                    face(g, FriendsApi.skin(FriendsApi.uuid(r.r.uuid()), r.r.name()), x + 4, ry + 2, 16);
                    g.text(font, r.nameCut, x + 24, ry + 2, TEXT, false);
                    // Decline or cancel sits at the far right; accept at bx - 17 and the more
                    // button at bx - 34, the same offsets clickRow tests.
                    int bx = x + w - 6 - 16;
                    // The label is cut to stop before the leftmost button of its row.
                    g.text(font, cut(r.label, (r.kind == REQ_IN ? bx - 34 : bx) - 3 - (x + 24)), x + 24, ry + 12, DIM, false);
                    boolean xh = over && in(mx, my, bx, ry + 3, ICON, ICON);
                    GlassKit.button(g, bx, ry + 3, ICON, ICON, xh);
                    g.text(font, "x", bx + 5, ry + 6, xh ? TEXT : DIM, false);
                    if (r.kind == REQ_IN) { int cx = bx - 17;
                        boolean ch = over && in(mx, my, cx, ry + 3, ICON, ICON);
                        GlassKit.button(g, cx, ry + 3, ICON, ICON, ch, true);
                        Glass.check(g, cx + 3, ry + 6, 8, ch ? DOT_ON : 0xFFC8CAD0);
                        // More menu left of accept.
                        int mb = bx - 34;
                        moreBtn(g, mb, ry + 3, over && in(mx, my, mb, ry + 3, ICON, ICON), r.r.name()); }
                }
                case FRIEND -> {
                    FriendsApi.Friend f = r.f;
                    boolean selected = sel == f;
                    GlassKit.row(g, x, ry, w - 6, r.h - 2, selected, over);
                    face(g, FriendsApi.skin(f), x + 4, ry + 2, 16);
                    // Away uses the away colour only while online; offline overrides any status.
                    int dot = f.on() ? (f.status.equals("away") ? DOT_AWAY : DOT_ON) : DOT_OFF;
                    Glass.tint(g, x + 15, ry + 13, 6, 6, 3, 0xFF000000 | GlassKit.dark());
                    Glass.tint(g, x + 16, ry + 14, 4, 4, 2, dot);
                    // A friend whose menu is open keeps its buttons visible, as if hovered.
                    boolean menu = !f.local && f.name.equals(menuFor); // an open menu counts as hover
                    // A pending remove confirmation also keeps the buttons, shown as "?".
                    boolean confirm = f.key.equals(confirmKey) && System.currentTimeMillis() - confirmAt < 3000;
                    boolean btns = over || confirm || menu;
                    // Name, second line and badge stop where the buttons start, nothing draws under them.
                    g.text(font, btns && !f.local ? cut(f.name, w - 24 - 47) : r.nameCut, x + 24, ry + 2, f.on() ? TEXT : SOFT, false);
                    String line = f.line(); // cut once and reuse, it runs per row per frame
                    // Room for the second line leaves at least 28 px for the badge; the cut is
                    // cached on the Friend and redone only when this width changes.
                    int lineMax = w - 24 - 8 - Math.max(28, Modules.smallCapsWidth(font, f.badge())) - 6;
                    if (f.lineW != lineMax || f.lineCache == null) { f.lineW = lineMax; f.lineCache = cut(line, lineMax); }
                    g.text(font, f.lineCache, x + 24, ry + 12, f.on() ? DIM : FAINT, false);
                    int right = x + w - 8;
                    if (btns) {
                        int bx = right - ICON; // far right
                        boolean xh = over && in(mx, my, bx, ry + 3, ICON, ICON);
                        GlassKit.button(g, bx, ry + 3, ICON, ICON, xh, confirm);
                        g.text(font, confirm ? "?" : "x", bx + 5, ry + 6, confirm || xh ? TEXT : DIM, false);
                        if (!f.local) { // server friends have no account to do anything with
                            // The more button sits 17 px left of the x button.
                            moreBtn(g, bx - 17, ry + 3, over && in(mx, my, bx - 17, ry + 3, ICON, ICON), f.name); }
                        // Only hovered rows with buttons count as hovered for the tooltip.
                        if (over) hov = f;
                    } else {
                        // Without buttons, an unread pill sits top right and the badge bottom
                        // right.
                        if (f.unread > 0) {
                            String u = f.unreadText(); int uw = Math.max(11, font.width(u) + 6);
                            Glass.tint(g, right - uw, ry + 2, uw, 10, 5, 0xF0E4E6EC);
                            g.text(font, u, right - uw + (uw - font.width(u)) / 2 + 1, ry + 3, 0xFF0A0B0F, false);
                        }
                        String b = Modules.toSmallCaps(f.badge());
                        g.text(font, b, right - Modules.smallCapsWidth(font, f.badge()), ry + 12, f.local ? FAINT : DIM, false);
                    }
                }
                case CONV -> {
                    FriendsApi.Friend f = r.f;
                    GlassKit.row(g, x, ry, w - 6, r.h - 2, sel == f, over);
                    face(g, FriendsApi.skin(f), x + 4, ry + 2, 16);
                    int dot = f.on() ? (f.status.equals("away") ? DOT_AWAY : DOT_ON) : DOT_OFF;
                    Glass.tint(g, x + 15, ry + 13, 6, 6, 3, 0xFF000000 | GlassKit.dark());
                    Glass.tint(g, x + 16, ry + 14, 4, 4, 2, dot);
                    // Time sits top right; an unread pill takes the space under it.
                    int right = x + w - 9; // time top right, unread pill below it
                    g.text(font, r.nameCut, x + 24, ry + 2, f.on() || f.unread > 0 ? TEXT : SOFT, false);
                    if (!r.time.isEmpty())
                        g.text(font, r.time, right - font.width(r.time), ry + 2, f.unread > 0 ? SOFT : FAINT, false);
                    int uw = 0;
                    if (f.unread > 0) {
                        String u = f.unreadText(); uw = Math.max(11, font.width(u) + 6);
                        Glass.tint(g, right - uw, ry + 11, uw, 10, 5, 0xF0E4E6EC);
                        g.text(font, u, right - uw + (uw - font.width(u)) / 2 + 1, ry + 12, 0xFF0A0B0F, false);
                    }
                    // The preview stops 4 px before the unread pill when one is shown.
                    String sub = convSub(r, right - (uw > 0 ? uw + 4 : 0) - (x + 24));
                    g.text(font, sub, x + 24, ry + 12, f.unread > 0 ? SOFT : f.on() || r.last != null ? DIM : FAINT, false);
                    if (over) hov = f;
                }
                // Info text is cut to the list width and drawn faint.
                case INFO -> Modules.smallCaps(g, font, cut(r.label, w - 4), x + 2, ry + 3, FAINT, false);
                case PARTY_HEAD -> {
                    g.text(font, r.label, x + 2, ry + 4, FAINT, false);
                    // The leave button's position uses leaveW, which clickRow also uses.
                    int lw2 = leaveW(), lbx = x + w - 8 - lw2;
                    boolean lh = over && in(mx, my, lbx, ry + 1, lw2, 12);
                    GlassKit.button(g, lbx, ry + 1, lw2, 12, lh);
                    Modules.smallCaps(g, font, "leave", lbx + 5, ry + 3, lh ? TEXT : DIM, false);
                }
                case PARTY_MEM -> {
                    // self marks the row of the current account so it gets "(you)" and no kick
                    // button.
                    var m = r.pm; boolean invited = "invited".equals(r.label),
                        self = m.uuid().equals(FriendsApi.me());
                    GlassKit.row(g, x, ry, w - 6, r.h - 2, false, over);
                    face(g, FriendsApi.skin(FriendsApi.uuid(m.uuid()), m.name()), x + 4, ry + 2, 16);
                    g.text(font, r.nameCut + (self ? "  (you)" : ""), x + 24, ry + 2, invited ? SOFT : TEXT, false);
                    g.text(font, Modules.toSmallCaps(r.label), x + 24, ry + 12, m.leader() ? SOFT : FAINT, false);
                    // Kick button, leader only.
                    if (over && PartyApi.amLeader() && !self) { int bx = x + w - 8 - ICON;
                        // Drawn only for the party leader hovering another member's row.
                        boolean xh = in(mx, my, bx, ry + 3, ICON, ICON);
                        GlassKit.button(g, bx, ry + 3, ICON, ICON, xh);
                        g.text(font, "x", bx + 5, ry + 6, xh ? TEXT : DIM, false); }
                }
                case PARTY_INV -> {
                    var i = r.pi;
                    GlassKit.row(g, x, ry, w - 6, r.h - 2, true, over);
                    face(g, FriendsApi.skin(FriendsApi.uuid(i.from()), i.fromName()), x + 4, ry + 2, 16);
                    g.text(font, r.nameCut, x + 24, ry + 2, TEXT, false);
                    // Decline at the far right, accept 17 px left of it, matching the PARTY_INV
                    // branch of clickRow.
                    int bx = x + w - 6 - 16, cx2 = bx - 17;
                    g.text(font, cut("invites you to a party", cx2 - 3 - (x + 24)), x + 24, ry + 12, SOFT, false);
                    boolean xh = over && in(mx, my, bx, ry + 3, ICON, ICON),
                        ch = over && in(mx, my, cx2, ry + 3, ICON, ICON);
                    GlassKit.button(g, bx, ry + 3, ICON, ICON, xh);
                    g.text(font, "x", bx + 5, ry + 6, xh ? TEXT : DIM, false);
                    GlassKit.button(g, cx2, ry + 3, ICON, ICON, ch, true);
                    Glass.check(g, cx2 + 3, ry + 6, 8, ch ? TEXT : 0xFFC8CAD0);
                }
                case BLOCKED_HEAD -> g.text(font, r.label, x + 2, ry + 4, over ? SOFT : FAINT, false);
                case BLOCKED_ROW -> {
                    var b = r.r;
                    GlassKit.row(g, x, ry, w - 6, r.h - 2, false, over);
                    face(g, FriendsApi.skin(FriendsApi.uuid(b.uuid()), b.name()), x + 4, ry + 2, 16);
                    g.text(font, r.nameCut, x + 24, ry + 2, SOFT, false);
                    // The unblock button is sized by unblockW, which clickRow also uses.
                    int ubw = unblockW(), ubx = x + w - 8 - ubw;
                    g.text(font, cut("blocked", ubx - 3 - (x + 24)), x + 24, ry + 12, FAINT, false);
                    boolean uh = over && in(mx, my, ubx, ry + 3, ubw, 14);
                    GlassKit.button(g, ubx, ry + 3, ubw, 14, uh);
                    Modules.smallCaps(g, font, "unblock", ubx + 5, ry + 6, uh ? TEXT : DIM, false);
                }
            }
        }
        g.disableScissor();
        // Scrollbar thumb is view²/listH tall, at least 12; e.g. view 200, listH 400 gives 100,
        // and a scroll of 100 of the maximum 200 puts it 50 px down.
        int view = bot - top;
        if (listH > view) {
            int bar = Math.max(12, view * view / listH);
            int max = listH - view;
            GlassKit.scrollbar(g, x + w - 3, top, view, (view - bar) * listScroll / max, bar);
        }
        return hov;
    }

    /**
     * Draws the right panel: header with face, badge and actions, then messages from newest at the
     * bottom upward, then the photo row in ephemeral chats.
     */
    private void drawChat(GuiGraphicsExtractor g, int mx, int my, boolean cHover) {
        // Uses the panel coordinates of the chat column.
        int px = rx(), pw = rw(), py = cy(), ph = ch();
        // With no chat open only a centred hint and the close button draw, and hoverMsg is cleared
        // so a stale bubble cannot be clicked.
        if (sel == null) {
            // Falls back to a shorter hint on narrow panels.
            String s = FriendsApi.FRIENDS.isEmpty() && FriendsApi.LOCAL.isEmpty()
                ? "add a friend to start chatting" : "select a conversation to start chatting";
            // The longer hint is kept only when it fits in the panel less 8 px.
            int sw = Modules.smallCapsWidth(font, s);
            String t = sw <= pw - 8 ? s : "select a chat";
            Modules.smallCaps(g, font, t, px + (pw - Modules.smallCapsWidth(font, t)) / 2, py + ph / 2 - 4, FAINT, false);
            closeBtn(g, cHover, false); hoverMsg = null; return;
        }
        FriendsApi.Friend f = sel;

        // Chat panel background.
        Glass.tint(g, px, py, pw, ph, 8, SpaceBackground.argb(0xA5, GlassKit.dark()));
        Glass.draw(g, px, py, pw, ph, 8, 0f, -1f, 1f, 0.6f);

        face(g, FriendsApi.skin(f), px + 8, py + 7, 16);
        // Cut the name so it stops before the badge and the buttons, the panel can be very narrow.
        int nameMax = actionsX(f) - 6 - (px + 28) - Modules.smallCapsWidth(font, f.badge()) - 14;
        // The name keeps at least 20 px even when the header is crowded.
        String name = cut(f.name, Math.max(20, nameMax));
        g.text(font, name, px + 28, py + 7, TEXT, false);
        // The badge starts 6 px after the drawn name.
        int nx = px + 28 + font.width(name) + 6;
        int bw = Modules.smallCapsWidth(font, f.badge()) + 8;
        // Without chrome the badge is a flat tint.
        if (Theme.chrome()) { Glass.tint(g, nx, py + 6, bw, 10, 5, SpaceBackground.argb(f.local ? 0x96 : 0xC8, GlassKit.dark()));
            Glass.draw(g, nx, py + 6, bw, 10, 5, 0f, -1f, 1f, f.local ? 0.5f : 0.9f); }
        else Glass.tint(g, nx, py + 6, bw, 10, 5, SpaceBackground.argb(f.local ? 0x28 : 0x5A, 0xF4F5F8));
        Modules.smallCaps(g, font, f.badge(), nx + 4, py + 7, f.local ? DIM : SOFT, false);
        // The status line runs up to the first header button.
        g.text(font, cut(f.line(), actionsX(f) - 6 - (px + 28)), px + 28, py + 17, DIM, false);

        // Local friends have no account, so no more menu.
        if (!f.local) moreBtn(g, moreX(), py + 7, in(mx, my, moreX(), py + 7, ICON, ICON), f.name);
        // Reset each frame so a hidden coins button cannot keep its tooltip.
        coinsHover = false;
        if (canCoins(f)) {
            int kx = coinsX(), kw = coinsW();
            coinsHover = in(mx, my, kx, py + 7, kw, ICON);
            GlassKit.button(g, kx, py + 7, kw, ICON, coinsHover, coinsFor != null);
            // The coin glyph draws in both the icon and labelled forms.
            EmoteShopScreen.coin(g, kx + 4, py + 10);
            // Too narrow for a word next to the coin, the button must stay clickable.
            if (kw > 16) Modules.smallCaps(g, font, "send coins", kx + 14, py + 10, coinsHover ? TEXT : SOFT, false);
        }

        // The invite row shows only when canInvite holds.
        if (canInvite(f)) {
            var ib = inviteBtn();
            boolean ih = in(mx, my, ib[0], ib[1], ib[2], ib[3]);
            GlassKit.button(g, ib[0], ib[1], ib[2], ib[3], ih, WorldShare.hosting());
            String il = inviteLabel();
            Modules.smallCaps(g, font, il, ib[0] + (ib[2] - Modules.smallCapsWidth(font, il)) / 2, ib[1] + 4, ih ? TEXT : SOFT, false);
        }
        closeBtn(g, cHover, true);
        GlassKit.line(g, px + 8, py + 28, pw - 16);

        // Message area is inset 6 px on each side of the panel.
        int x = px + 6, w = pw - 12, top = chatTop(), bot = chatBottom();
        // Chat state holds messages and the cached layout totals.
        var c = FriendsApi.chat(f.key);
        // Bubbles may use up to 72% of the message width, never below 60 px.
        int maxW = Math.max(60, (int) (w * 0.72f));
        // Relayout when the width or the message count changes.
        if (c.layoutFor != maxW || c.layoutCount != c.msgs.size()) {
            // Relayout of every message happens when the width or count changes; total sums
            // heights plus a 3 px gap each.
            int total = 0;
            for (var m : c.msgs) { layout(m, maxW); total += m.height + 3; }
            c.total = total; c.layoutFor = maxW; c.layoutCount = c.msgs.size();
        }
        // maxScroll leaves 6 px of slack above the oldest message.
        int view = bot - top, maxScroll = Math.max(0, c.total - view + 6);
        // Clamping here keeps scroll in range after resizes; within 4 px of the top, more history
        // is requested only if more exists, nothing is loading and a first load happened.
        chatScroll = Math.min(chatScroll, maxScroll);
        // Near the top of a No Way chat, fetch older history.
        if (chatScroll >= maxScroll - 4 && c.more && !f.local && !c.loading && c.everLoaded)
            FriendsApi.loadHistory(f); // only after a first load

        // Reset so only a bubble drawn this frame can be hovered.
        hoverMsg = null; // re-found while the bubbles draw below
        // Limits bubble hover to the visible message area.
        boolean inChat = in(mx, my, x, top, w, view);
        g.enableScissor(x, top, x + w, bot);
        // Empty chat shows loading or a greeting hint, the local wording explaining /msg.
        if (c.msgs.isEmpty()) {
            String s = c.loading ? "loading..." : f.local ? "Say hi. Goes out as /msg on your server." : "Say hi.";
            // Local wording is longer, so it is cut to the column too.
            s = cut(s, w - 8); // the local line must fit the column too
            g.text(font, s, x + (w - font.width(s)) / 2, (top + bot) / 2 - 4, DIM, false);
        }
        // Bottom-anchored: newest at the bottom, older history prepends above instead of shoving the view.
        int y = bot - 3 + chatScroll;
        // Walks from newest to oldest, starting at the bottom; chatScroll lowers the start, e.g.
        // scroll 50 starts 50 px below the view, hiding the newest 50 px of content.
        for (int i = c.msgs.size() - 1; i >= 0; i--) {
            var m = c.msgs.get(i);
            // Messages added since the last full pass may lack a layout for this width.
            if (m.linesFor != maxW) layout(m, maxW);
            // y becomes the top of this message.
            y -= m.height;
            // Below the view, only the 3 px gap is applied before moving on.
            if (y > bot) { y -= 3; continue; }
            // Once a message ends above the view, every older one does too.
            if (y + m.height < top) break;
            // Coin transfer notice: centred line with a coin.
            if (m.state == 4) {
                // State 4 messages are centred lines with a coin left of the first line only.
                int ty = y + 4; boolean first = true;
                for (var line : m.lines) {
                    int lw = font.width(line), lx = x + (w - lw) / 2;
                    if (first) EmoteShopScreen.coin(g, lx - 11, ty + 1);
                    first = false;
                    g.text(font, line, lx, ty, DIM, false); ty += 10;
                }
                y -= 3; continue;
            }
            // Own bubbles are right-aligned 4 px from the edge, others start 6 px in.
            int bw2 = m.bubbleW, bx = m.mine ? x + w - 4 - bw2 : x + 6;
            // Own bubbles on the right, theirs on the left.
            boolean over = inChat && in(mx, my, bx, y, bw2, m.height);
            // The last bubble hit in this loop wins as hoverMsg.
            if (over) hoverMsg = m;
            // A "seen" label sits outside the bubble, left of own ones and right of others.
            if (m.gone) { // seen ephemeral message
                int sw = Modules.smallCapsWidth(font, "seen");
                Modules.smallCaps(g, font, "seen",
                    m.mine ? bx - 4 - sw : bx + bw2 + 4, y + m.height - 9, FAINT, false); }
            // Photos and invite cards draw their own bubble and skip the text path below.
            if (m.imgId != null) { photoBubble(g, m, bx, y, bw2, over); y -= 3; continue; }
            // World invites draw as a card.
            if (WorldShare.codeOf(m.text) != null) { inviteCard(g, m, bx, y, bw2, over, f.name); y -= 3; continue; }
            // Seen messages fade, sending ones are dimmer.
            int a = m.gone ? 0x66 : m.state == 0 ? 0x99 : 0xFF;
            // Seen messages draw at 40% strength.
            float fade = m.gone ? 0.4f : 1f;
            // Own bubbles lighter, theirs dark.
            if (m.mine) {
                // Own failed messages (state 2) get a fainter tint; sending ones (state 0) a
                // weaker glass.
                Glass.tint(g, bx, y, bw2, m.height, 6, SpaceBackground.argb((int) ((m.state == 2 ? 0x32 : 0x78) * fade), 0x2A2C33));
                Glass.draw(g, bx, y, bw2, m.height, 6, over ? 0.5f : 0f, -1f, (m.state == 0 ? 0.6f : 1f) * fade, 1.3f);
            } else {
                Glass.tint(g, bx, y, bw2, m.height, 6, SpaceBackground.argb((int) (0xC8 * fade), 0x050608));
                Glass.draw(g, bx, y, bw2, m.height, 6, over ? 0.5f : 0f, -1f, fade, 0.6f);
            }
            // Text alpha comes from a: dimmer for seen or sending messages.
            int ty = y + 4, col = (a << 24) | (m.mine ? 0xF5F5F7 : 0xD4D6DC);
            for (var line : m.lines) { g.text(font, line, bx + 6, ty, col, false); ty += 10; }
            // Unsent: "!" left of the bubble.
            if (m.state == 2) g.text(font, "!", bx - 6, y + 4, TEXT, false);
            // Sent as /msg on the server.
            else if (m.state == 3)
                g.text(font, "/", m.mine ? bx - 6 : bx + bw2 + 3, y + 4, FAINT, false);
            // 3 px gap between messages.
            y -= 3;
        }
        // Older history still loading: a dot line above.
        if (c.loading && !c.msgs.isEmpty())
            g.text(font, "...", x + (w - font.width("...")) / 2, top + 2, DIM, false);
        // Scissor ends before the scrollbar and photo row.
        g.disableScissor();
        if (maxScroll > 0) {
            // The thumb runs bottom-up because chatScroll counts from the newest message: at
            // scroll 0 it sits at view - vh, the bottom.
            int vh = Math.max(12, view * view / Math.max(view, c.total)), vy = view - vh - (view - vh) * chatScroll / maxScroll;
            GlassKit.scrollbar(g, x + w - 2, top, view, vy, vh);
        }

        // Reset each frame so the photo tooltip stops once the button is gone.
        photoHover = false;
        if (FriendsApi.ephemeral(f)) {
            // Photo status replaces the hint while busy or fresh.
            long age = System.currentTimeMillis() - photoStatusAt;
            // Status replaces the hint while busy or for 4000 ms after being set.
            boolean st = photoBusy || !photoStatus.isEmpty() && age < 4000;
            String line = cut(st ? photoStatus : EPHEM_HINT, w - 8);
            int lw = Modules.smallCapsWidth(font, line);
            Modules.smallCaps(g, font, line, x + (w - lw) / 2, bot + 3,
                st ? SOFT : FAINT, false);
            // Photo button drawn pressed while a photo is being sent.
            var pb = photoBtn(); photoHover = in(mx, my, pb[0], pb[1], pb[2], pb[3]);
            GlassKit.button(g, pb[0], pb[1], pb[2], pb[3], photoHover, photoBusy);
            Modules.smallCaps(g, font, "photo", pb[0] + 8, pb[1] + 4, photoHover ? TEXT : SOFT, false);
        }
    }

    // Photo message: thumbnail, or a placeholder while it loads.
    private void photoBubble(GuiGraphicsExtractor g, FriendsApi.Msg m, int bx, int y, int bw, boolean over) {
        // Seen photos fade to 40%, sending ones to 70%.
        float fade = m.gone ? 0.4f : m.state == 0 ? 0.7f : 1f;
        Glass.tint(g, bx, y, bw, m.height, 7, SpaceBackground.argb((int) (0xAA * fade), m.mine ? 0x2A2C33 : 0x050608));
        // Image area is inset 3 px on each side of the bubble.
        int iw = bw - 6, ih = m.height - 6;
        // image returns null while the picture is not available, which draws the placeholder.
        var t = FriendsApi.image(m);
        if (t != null) {
            ClipImage.draw(g, t, bx + 3, y + 3, iw, ih);
            // Faded photos get a dark scrim.
            if (fade < 1f) g.fill(bx + 3, y + 3, bx + 3 + iw, y + 3 + ih,
                SpaceBackground.argb((int) (0xFF * (1f - fade) * 0.85f), 0x07080B));
        } else {
            // Placeholder tint with "photo" or "loading..." centred.
            Glass.tint(g, bx + 3, y + 3, iw, ih, 5, SpaceBackground.argb((int) (0x3C * fade), 0xF4F5F8));
            // Local and dev ids have no download to wait for.
            String l = m.imgId.startsWith("local-") || m.imgId.startsWith("dev-") ? "photo" : "loading...";
            // Ids starting with "local-" or "dev-" show "photo" instead of "loading...".
            int lw = Modules.smallCapsWidth(font, l);
            Modules.smallCaps(g, font, l, bx + (bw - lw) / 2, y + m.height / 2 - 4, DIM, false);
        }
        // Glass frame drawn last so it sits over the image.
        Glass.draw(g, bx, y, bw, m.height, 7, over ? 0.6f : 0f, -1f, fade, 1.2f);
        // Failed photos get the same "!" marker as failed text.
        if (m.state == 2) g.text(font, "!", bx - 6, y + 4, TEXT, false);
    }

    // Ratio kept, or a banner draws stretched.
    private static int[] thumb(FriendsApi.Msg m) {
        // Missing sizes default to 4:3. The thumbnail fits 120x80 keeping its ratio, at least 24
        // px each way: 1920x1080 scales by 0.0625 to 120x68, and the 4:3 default to 107x80.
        int w = m.imgW > 0 ? m.imgW : 4, h = m.imgH > 0 ? m.imgH : 3;
        float s = Math.min(120f / w, 80f / h);
        return new int[] {Math.max(24, Math.round(w * s)), Math.max(24, Math.round(h * s))};
    }

    /**
     * Full view scales the photo to fit the screen minus 40 px across and 50 px down, keeping the
     * ratio, at least 40x30.
     */
    private void drawBigView(GuiGraphicsExtractor g) {
        GlassKit.dim(g, width, height);
        g.fill(0, 0, width, height, 0x88000000);
        var m = bigView;
        int w = m.imgW > 0 ? m.imgW : 4, h = m.imgH > 0 ? m.imgH : 3;
        float s = Math.min((width - 40f) / w, (height - 50f) / h);
        int iw = Math.max(40, Math.round(w * s)), ih = Math.max(30, Math.round(h * s));
        // Centred, then raised 5 px to leave room for the caption.
        int x = (width - iw) / 2, y = (height - ih) / 2 - 5;
        Glass.tint(g, x - 4, y - 4, iw + 8, ih + 8, 10, SpaceBackground.argb(0xEB, 0x07080B));
        var t = FriendsApi.image(m);
        if (t != null) ClipImage.draw(g, t, x, y, iw, ih);
        else { String l = "loading..."; Modules.smallCaps(g, font, l, x + (iw - Modules.smallCapsWidth(font, l)) / 2, y + ih / 2 - 4, DIM, false); }
        Glass.draw(g, x - 4, y - 4, iw + 8, ih + 8, 10, 0f, -1f, 1f, 1.2f);
        String l = "click or esc to close";
        Modules.smallCaps(g, font, l, (width - Modules.smallCapsWidth(font, l)) / 2, y + ih + 10, DIM, false);
    }

    // World invite card: icon, title, and a join button on theirs.
    private void inviteCard(GuiGraphicsExtractor g, FriendsApi.Msg m, int bx, int y, int bw, boolean over, String name) {
        // Own cards get a lighter tint than received ones.
        Glass.tint(g, bx, y, bw, m.height, 8, SpaceBackground.argb(m.mine ? 0x8C : 0xD2, 0x0C0D11));
        Glass.draw(g, bx, y, bw, m.height, 8, over ? 0.6f : 0.15f, -1f, 1f, 1.4f);
        Glass.tint(g, bx + 6, y + 6, 22, 22, 6, SpaceBackground.argb(0x5A, 0xF4F5F8));
        MenuIcons.draw(g, "host", bx + 6 + 5, y + 6 + 5, TEXT);
        Modules.smallCaps(g, font, "world invite", bx + 34, y + 7, FAINT, false);
        g.text(font, cut(m.mine ? "to " + name : name + "'s world", bw - 40), bx + 34, y + 18, TEXT, false);
        // Bottom row sits 15 px above the card's bottom edge.
        int py = y + m.height - 15; // bottom row
        // Own cards show whether the world is open, with a small square as the indicator.
        if (m.mine) {
            boolean open = WorldShare.hosting();
            g.fill(bx + 8, py + 4, bx + 11, py + 7, open ? 0xFFF4F5F8 : 0xFF55575E);
            Modules.smallCaps(g, font, open ? "world open" : "world closed", bx + 15, py + 2, open ? SOFT : DIM, false);
            return;
        }
        // The key hint only shows for invites younger than five minutes.
        boolean fresh = System.currentTimeMillis() - m.at < 5 * 60 * 1000L;
        // Join button width fits its label plus 16 px.
        int jw = Modules.smallCapsWidth(font, "join") + 16;
        // The whole card is the hit area, the button lights up with it.
        GlassKit.button(g, bx + bw - 6 - jw, py - 2, jw, 13, over, over);
        Modules.smallCaps(g, font, "join", bx + bw - 6 - jw + 8, py + 1, over ? TEXT : SOFT, false);
        // The key hint draws only for fresh invites and when it ends 6 px before the join button.
        if (fresh && bx + 8 + Modules.smallCapsWidth(font, "or press j") + 6 < bx + bw - 6 - jw)
            Modules.smallCaps(g, font, "or press j", bx + 8, py + 1, DIM, false);
    }

    // Close button, an X drawn pixel by pixel.
    private void closeBtn(GuiGraphicsExtractor g, boolean hover, boolean inPanel) {
        // Header close button at closeX, the spot mouseClicked tests.
        int bx = closeX(), by = cy() + 7;
        GlassKit.button(g, bx, by, ICON, ICON, hover);
        // Colour: hover text, dim inside an open chat, faint when no chat is open.
        int c = hover ? TEXT : inPanel ? DIM : FAINT, o = 4;
        // Six steps each draw one pixel of both diagonals; offset 4 centres the 6 px cross in the
        // 14 px button.
        for (int i = 0; i < 6; i++) {
            g.fill(bx + o + i, by + o + i, bx + o + i + 1, by + o + i + 1, c); // \
            g.fill(bx + o + 5 - i, by + o + i, bx + o + 6 - i, by + o + i + 1, c); // /
        }
    }

    // Measures a message: photo thumbnail, invite card or wrapped text.
    private void layout(FriendsApi.Msg m, int maxW) {
        // Photos use the thumbnail size plus a 3 px border each side, capped at the column.
        if (m.imgId != null) {
            int[] t = thumb(m);
            m.lines = List.of(); m.bubbleW = Math.min(maxW, t[0] + 6); m.height = t[1] + 6;
            m.linesFor = maxW; return; } // 3px border each side, never wider than the column
        // World invites become fixed-height cards.
        if (WorldShare.codeOf(m.text) != null) {
            m.lines = List.of();
            // The card is at least 150 px or the title width plus 46, and at most maxW / 0.72 -
            // 14: for maxW 180 that is 250 - 14 = 236.
            m.bubbleW = Math.min((int) (maxW / 0.72f) - 14, // lines wrap in 72%, the card must match
                Math.max(150, 46 + Math.max(Modules.smallCapsWidth(font, "world invite"),
                    font.width(sel != null ? sel.name + "'s world" : ""))));
            // Cards are 46 px tall, matching the bottom row offset in inviteCard.
            m.height = 46; m.linesFor = maxW; return; }
        // Text wraps at maxW - 12 for 6 px padding on each side; WorldShare.label rewrites the
        // text, with "friend" when no chat is open.
        m.lines = font.split(Component.literal(WorldShare.label(
            m.text, m.mine, sel != null ? sel.name : "friend")), maxW - 12);
        int lw = 0; for (var l : m.lines) lw = Math.max(lw, font.width(l));
        // Bubble width is the widest line plus padding; height is 10 px per line plus 7, so 3
        // lines give 37.
        m.bubbleW = lw + 12; m.height = m.lines.size() * 10 + 7; m.linesFor = maxW;
    }

    // Skin face via PlayerFaceExtractor; a failing skin must not break the screen.
    private static void face(GuiGraphicsExtractor g, PlayerSkin s, int x, int y, int size) {
        // A failure in face drawing is caught and ignored, leaving the slot blank.
        try { PlayerFaceExtractor.extractRenderState(g, s, x, y, size); }
        catch (Exception ignored) { } // no face beats no chat
    }

    /**
     * Width fits the wider line plus 12 px; height is 16 for one line or 27 for two. The tip
     * starts 10 px right and below the cursor and is pulled back to keep 4 px from the screen
     * edge.
     */
    private void tip(GuiGraphicsExtractor g, int mx, int my, String a, String b) {
        int w = Math.max(font.width(a), b == null ? 0 : font.width(b)) + 12, h = b == null ? 16 : 27;
        int x = Math.min(mx + 10, width - w - 4), y = Math.min(my + 10, height - h - 4);
        GlassKit.tip(g, x, y, w, h);
        g.text(font, a, x + 6, y + 4, TEXT, false);
        if (b != null) g.text(font, b, x + 6, y + 15, DIM, false);
    }

    /**
     * Half-open rectangle test: the left and top edges are inside, the right and bottom edges are
     * not.
     */
    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // "..." button that opens the player menu.
    private void moreBtn(GuiGraphicsExtractor g, int bx, int by, boolean hover, String name) {
        // The button shows pressed while its player's menu is open.
        boolean on = name.equals(menuFor);
        GlassKit.button(g, bx, by, ICON, ICON, hover, on);
        // Dots are centred horizontally and drawn at the button's top.
        g.text(font, "...", bx + (ICON - font.width("...")) / 2, by, hover || on ? TEXT : DIM, false);
    }

    // Unblock button width, shared by draw and click.
    private int unblockW() { return Modules.smallCapsWidth(font, "unblock") + 10; }

    // Anchored at the button, clamped so it cannot leave the screen at the edges.
    private int[] menuRect() {
        // Width fits the longest item plus 20 px, at least 70.
        int mw = Math.max(70, Math.max(Modules.smallCapsWidth(font, "invite to party"),
            Modules.smallCapsWidth(font, "report")) + 20);
        // 14 px per item plus 3 px padding top and bottom.
        int mh = menuItems().length * 14 + 6;
        // Clamped to stay 4 px inside the screen; e.g. menuX 600 on a 640-wide screen with mw 90
        // becomes 546.
        return new int[]{Math.max(4, Math.min(menuX, width - mw - 4)),
            Math.max(4, Math.min(menuY, height - mh - 4)), mw, mh}; }
    /**
     * Items for whoever the menu is open for.
     */
    private String[] menuItems() { return menuItems(menuFor); }
    /**
     * The item list depends on party state, so drawMenu and clickMenu build it on each call.
     */
    private String[] menuItems(String who) {
        // Party invite only for No Way friends not yet in or invited to the party.
        var f = who != null && PartyApi.supported ? FriendsApi.byNameNoway(who) : null;
        // The invite item appears only for account friends with a uuid who are neither members nor
        // invited.
        boolean party = f != null && !f.uuid.isEmpty() && !PartyApi.isMember(f.uuid) && !PartyApi.isInvited(f.uuid);
        return party ? new String[] {"invite to party", "block", "report"}
            : new String[] {"block", "report"}; }
    /**
     * Opening a menu cancels a pending remove confirmation.
     */
    private void openMenu(String name, int x, int y) { menuFor = name; menuX = x; menuY = y; confirmKey = null; }

    /**
     * Items stack 14 px apart from 3 px below the menu's top.
     */
    private void drawMenu(GuiGraphicsExtractor g, int mx, int my) {
        int[] m = menuRect();
        Glass.tint(g, m[0], m[1], m[2], m[3], 6, SpaceBackground.argb(0xEB, 0x07080B));
        GlassKit.tip(g, m[0], m[1], m[2], m[3]);
        var items = menuItems();
        for (int i = 0; i < items.length; i++) {
            int iy = m[1] + 3 + i * 14;
            boolean h = in(mx, my, m[0] + 3, iy, m[2] - 6, 14);
            GlassKit.row(g, m[0] + 3, iy, m[2] - 6, 14, false, h);
            Modules.smallCaps(g, font, items[i], m[0] + 9, iy + 3, h ? TEXT : SOFT, false);
        }
    }

    // Any click closes the menu; a hit runs the item.
    private void clickMenu(double mx, double my) {
        // The item list is taken for the saved name before menuFor is cleared, so the same entries
        // the menu showed are tested.
        int[] m = menuRect();
        String who = menuFor; menuFor = null; // the picked item can open a dialog, which must own the slot
        var items = menuItems(who);
        // Item index from the cursor: my 20 px below the first item's top gives floor(20 / 14) =
        // 1, the second item.
        int i = (int) Math.floor((my - m[1] - 3) / 14.0);
        // A click outside the item area closes the menu without running anything.
        if (!in(mx, my, m[0] + 3, m[1] + 3, m[2] - 6, items.length * 14) || i < 0 || i >= items.length) return;
        switch (items[i]) {
            case "block" -> openBlock(who);
            case "report" -> openReport(who);
            // Only "invite to party" reaches this branch, since the other two items are matched
            // above.
            default -> PartyApi.invite(FriendsApi.byNameNoway(who));
        }
    }

    // One dialog slot, opening one replaces the other.
    private void openBlock(String name) {
        // The block dialog takes over the menu and any report dialog; the coins dialog is left as
        // is.
        menuFor = null; reportFor = null; blockFor = name;
        if (note != null) note.visible = note.active = false;
        // The block dialog has no field, so nothing keeps focus.
        setFocused(null);
    }

    /**
     * Each report starts with no reason, no message and an empty note.
     */
    private void openReport(String name) {
        menuFor = null; blockFor = null; reportFor = name;
        reportReason = -1; reportMsg = ""; reportSending = false;
        keepNote = ""; // a note typed for somebody else is a different report
        // The note is shown and focused for immediate typing.
        if (note != null) { note.setValue(""); note.visible = note.active = true; setFocused(note); }
    }

    /**
     * Clears every dialog and the menu, hides both dialog fields, then restores the default focus.
     */
    private void closePanels() { reportFor = null; blockFor = null; menuFor = null; coinsFor = null;
        if (note != null) note.visible = note.active = false;
        if (amount != null) amount.visible = amount.active = false;
        focusDefault(); }

    /**
     * The name is read before closePanels clears blockFor.
     */
    private void doBlock() { String n = blockFor; closePanels();
        if (n != null) FriendsApi.block(n, null); }

    /**
     * Does nothing without an open report or while one is sending.
     */
    private void sendReport() {
        if (reportFor == null || reportSending) return;
        if (reportReason < 0) { reportMsg = "Pick a reason."; return; }
        reportSending = true; reportMsg = "";
        String who = reportFor; // by name: the panel may have moved on while this is in flight
        FriendsApi.report(who, FriendsApi.REASONS[reportReason],
            note == null ? "" : note.getValue(), (ok, msg) -> {
            reportSending = false;
            // On success the dialog closes only if it still shows the same player; errors go to
            // the dialog when it does, to a notice when it does not.
            if (ok) { if (who.equals(reportFor)) closePanels(); FriendsApi.note(msg); }
            else if (who.equals(reportFor)) reportMsg = msg;
            else FriendsApi.note("report failed: " + msg); });
    }

    // Dimmed modal panel with a title and a close button.
    private void panelBase(GuiGraphicsExtractor g, int x, int y, int w, int h, String title, int mx, int my) {
        // Shared frame of the dialogs: dim backdrop, panel, title and a 14 px close button 22 px
        // in from the right edge.
        GlassKit.dim(g, width, height);
        Glass.tint(g, x, y, w, h, 10, SpaceBackground.argb(0xEB, 0x07080B));
        GlassKit.panel(g, x, y, w, h);
        Modules.smallCaps(g, font, title, x + 12, y + 10, TEXT, false);
        // The close hit area matches the rectangles the click handlers test.
        boolean cHover = in(mx, my, x + w - 22, y + 7, 14, 14);
        GlassKit.button(g, x + w - 22, y + 7, 14, 14, cHover);
        g.text(font, "x", x + w - 17, y + 10, cHover ? TEXT : DIM, false);
    }

    // One rect function serves drawing and clicks.
    private String blockText() { return "Block " + blockFor + "? They can't add or message you."; }

    /**
     * Height is 30 px of title, 10 px per wrapped line of the question, and 30 px for the buttons;
     * at 240 wide with two lines that is 80.
     */
    private int[] blockRect() { // height is measured, the wrapped copy decides it
        int w = Math.min(width - 16, 240);
        int h = 30 + font.split(Component.literal(blockText()), w - 24).size() * 10 + 30;
        return new int[] {(width - w) / 2, (height - h) / 2, w, h};
    }

    /**
     * Returns cancel x, block x, shared y, cancel width and block width; block is right-aligned 12
     * px in, cancel 6 px left of it.
     */
    private int[] blockBtns(int[] r) {
        int bw = Modules.smallCapsWidth(font, "block") + 18, bx = r[0] + r[2] - 12 - bw,
            cw = Modules.smallCapsWidth(font, "cancel") + 18, cx = bx - 6 - cw;
        return new int[] {cx, bx, r[1] + r[3] - 24, cw, bw};
    }

    /**
     * Draws the wrapped question and the two buttons at blockBtns positions.
     */
    private void drawBlock(GuiGraphicsExtractor g, int mx, int my) {
        int[] r = blockRect(); int x = r[0], y = r[1], w = r[2];
        panelBase(g, x, y, w, r[3], "Block player", mx, my);
        int ty = y + 28;
        // Wraps at the same width as blockRect, so the text fits the measured height.
        for (var l : font.split(Component.literal(blockText()), w - 24)) {
            g.text(font, l, x + 12, ty, TEXT, false); ty += 10; }
        var b = blockBtns(r);
        // Hover uses the same rectangles as clickBlock.
        boolean ch = in(mx, my, b[0], b[2], b[3], 15), bh = in(mx, my, b[1], b[2], b[4], 15);
        GlassKit.button(g, b[0], b[2], b[3], 15, ch);
        Modules.smallCaps(g, font, "cancel", b[0] + 9, b[2] + 4, ch ? TEXT : SOFT, false);
        GlassKit.button(g, b[1], b[2], b[4], 15, bh, true);
        Modules.smallCaps(g, font, "block", b[1] + 9, b[2] + 4, bh ? TEXT : SOFT, false);
    }

    /**
     * A click outside, on close or on cancel closes the dialog; on block it blocks; anywhere else
     * nothing happens, and the click is consumed in every case.
     */
    private boolean clickBlock(double mx, double my) {
        int[] r = blockRect(); var b = blockBtns(r);
        if (!in(mx, my, r[0], r[1], r[2], r[3]) || in(mx, my, r[0] + r[2] - 22, r[1] + 7, 14, 14)
            || in(mx, my, b[0], b[2], b[3], 15)) closePanels();
        else if (in(mx, my, b[1], b[2], b[4], 15)) doBlock();
        return true;
    }

    /**
     * Report and coins dialogs share this fixed 124 px height so their layouts line up.
     */
    private int[] reportRect() { int w = Math.min(width - 16, 250), h = 124;
        return new int[] {(width - w) / 2, (height - h) / 2, w, h}; }
    /**
     * Four pills with three 4 px gaps fill the width less 24 px margins: at 250 wide each is (250
     * - 36) / 4 = 53.
     */
    private int pillW(int[] r) { return (r[2] - 24 - 12) / 4; }
    // Send button, sized to its label.
    private int[] sendBtn(int[] r) {
        // Button width follows the current label, so clicks and drawing agree while sending.
        int bw = Modules.smallCapsWidth(font, reportSending ? "sending" : "send") + 18;
        return new int[] {r[0] + r[2] - 12 - bw, r[1] + r[3] - 24, bw};
    }

    /**
     * Layout: question, divider, reason pills, note, counter, then message and send button.
     */
    private void drawReport(GuiGraphicsExtractor g, int mx, int my, float dt) {
        int[] r = reportRect(); int x = r[0], y = r[1], w = r[2];
        panelBase(g, x, y, w, r[3], "Report player", mx, my);
        g.text(font, cut("Why are you reporting " + reportFor + "?", w - 24), x + 12, y + 23, DIM, false);
        GlassKit.line(g, x + 10, y + 35, w - 20);
        int pw = pillW(r);
        for (int i = 0; i < REASON_LABELS.length; i++) {
            int px = x + 12 + i * (pw + 4), py = y + 42;
            boolean on = reportReason == i, h = in(mx, my, px, py, pw, 16);
            GlassKit.button(g, px, py, pw, 16, h, on);
            int lw = Modules.smallCapsWidth(font, REASON_LABELS[i]);
            Modules.smallCaps(g, font, REASON_LABELS[i], px + (pw - lw) / 2, py + 4, on || h ? TEXT : DIM, false);
        }
        // The note is moved and resized every frame so it follows resizes.
        note.visible = true; note.setX(x + 12); note.setY(y + 64); note.setWidth(w - 24);
        note.extractRenderState(g, mx, my, dt);
        // Counter against the note's 300 character limit set in init.
        String cnt = note.getValue().length() + "/300";
        g.text(font, cnt, x + w - 12 - font.width(cnt), y + 84, FAINT, false);
        var s = sendBtn(r);
        // Send is shown disabled while sending or with no reason picked; it can still be clicked
        // without a reason, and sendReport then asks for one.
        boolean off = reportSending || reportReason < 0,
            sh = !reportSending && in(mx, my, s[0], s[1], s[2], 15);
        // The message stops 6 px before the send button.
        if (!reportMsg.isEmpty()) g.text(font, cut(reportMsg, s[0] - 6 - (x + 12)), x + 12, s[1] + 4, SOFT, false);
        GlassKit.button(g, s[0], s[1], s[2], 15, sh, !off);
        Modules.smallCaps(g, font, reportSending ? "sending" : "send", s[0] + 9, s[1] + 4,
            off ? FAINT : sh ? TEXT : SOFT, false);
    }

    /**
     * Outside the dialog or on close closes it; a pill picks a reason and clears the message; the
     * note gets focus and the click; send sends.
     */
    private boolean clickReport(MouseButtonEvent e, boolean dbl) {
        double mx = e.x(), my = e.y();
        int[] r = reportRect(); int x = r[0], y = r[1], w = r[2];
        // Any click off the dialog closes it.
        if (!in(mx, my, x, y, w, r[3]) || in(mx, my, x + w - 22, y + 7, 14, 14)) { closePanels(); return true; }
        int pw = pillW(r);
        // Pill rectangles repeat drawReport's math.
        for (int i = 0; i < REASON_LABELS.length; i++)
            if (in(mx, my, x + 12 + i * (pw + 4), y + 42, pw, 16)) { reportReason = i; reportMsg = ""; return true; }
        // The click reaches the note so its cursor moves.
        if (note != null && in(mx, my, x + 12, y + 64, w - 24, 16)) { setFocused(note); return super.mouseClicked(e, dbl); }
        var s = sendBtn(r);
        // Clicks elsewhere inside the dialog do nothing but are consumed.
        if (in(mx, my, s[0], s[1], s[2], 15)) sendReport();
        return true;
    }

    // Balance cached for a second.
    private int balance() {
        // Negative balances show as 0.
        long now = System.currentTimeMillis();
        if (balance < 0 || now - balanceAt > 1000) { balance = Math.max(0, Emotes.coins()); balanceAt = now; }
        return balance;
    }

    /**
     * Empty or unparsable text reads as 0, and values above COINS_MAX are cut down.
     */
    private int coinsAmount() { if (amount == null || amount.getValue().isEmpty()) return 0;
        // Clamped again, the field is not trusted.
        try { return Math.min(COINS_MAX, Integer.parseInt(amount.getValue())); } catch (NumberFormatException e) { return 0; } }

    // Chip click sets the amount and clears the message.
    private void setAmount(int n) {
        // Focuses the field so typing continues from the chip value.
        if (amount != null) { amount.setValue(Integer.toString(n)); setFocused(amount); }
        coinsMsg = ""; }

    // Opens the coins dialog, optionally prefilled.
    private void openCoins(FriendsApi.Friend f, int pre) {
        // Ignored for friends that cannot receive coins.
        if (!canCoins(f)) return;
        reportFor = null; blockFor = null; menuFor = null;
        if (note != null) note.visible = note.active = false;
        coinsFor = f; coinsMsg = ""; coinsSending = false; balance = -1;
        // Prefill is capped at COINS_MAX; 0 or less leaves the field empty.
        keepAmount = pre > 0 ? Integer.toString(Math.min(pre, COINS_MAX)) : "";
        // The field is shown and focused so the user can type right away.
        if (amount != null) { amount.setValue(keepAmount); amount.visible = amount.active = true; setFocused(amount); }
    }

    /**
     * Same size as the report dialog.
     */
    private int[] coinsRect() { int w = Math.min(width - 16, 250), h = 124;
        return new int[] {(width - w) / 2, (height - h) / 2, w, h}; }
    /**
     * Same button layout as blockBtns: cancel x, send x, y, cancel width, send width.
     */
    private int[] coinsBtns(int[] r) {
        int bw = Modules.smallCapsWidth(font, coinsSending ? "sending" : "send") + 18, bx = r[0] + r[2] - 12 - bw,
            cw = Modules.smallCapsWidth(font, "cancel") + 18, cx = bx - 6 - cw;
        return new int[] {cx, bx, r[1] + r[3] - 24, cw, bw};
    }

    /**
     * Layout: balance line, divider, chips, amount field, a large scaled amount, then message and
     * buttons.
     */
    private void drawCoins(GuiGraphicsExtractor g, int mx, int my, float dt) {
        int[] r = coinsRect(); int x = r[0], y = r[1], w = r[2];
        panelBase(g, x, y, w, r[3], cut("Send coins to " + coinsFor.name, w - 40), mx, my);
        int bal = balance(); String have = "you have", b = EmoteShopScreen.fmt(bal);
        g.text(font, have, x + 12, y + 23, DIM, false);
        // The balance draws gold after the coin glyph.
        int hx = x + 12 + font.width(have) + 5; EmoteShopScreen.coin(g, hx, y + 23); g.text(font, b, hx + 10, y + 23, SpaceBackground.argb(240, GOLD), false);
        GlassKit.line(g, x + 10, y + 35, w - 20);
        // A chip lights when the current amount equals its value.
        int pw = pillW(r), n = coinsAmount();
        for (int i = 0; i < CHIPS.length; i++) {
            int px = x + 12 + i * (pw + 4), py = y + 42; boolean on = n == CHIPS[i], h = in(mx, my, px, py, pw, 16);
            GlassKit.button(g, px, py, pw, 16, h, on); String l = EmoteShopScreen.fmt(CHIPS[i]);
            g.text(font, l, px + (pw - font.width(l)) / 2, py + 4, on || h ? TEXT : DIM, false);
        }
        // The amount field is placed and drawn here on the dialog layer.
        amount.visible = true; amount.setX(x + 12); amount.setY(y + 64); amount.setWidth(70); amount.extractRenderState(g, mx, my, dt);
        String big = n > 0 ? EmoteShopScreen.fmt(n) : "0";
        // Width of the 2x amount plus coin, right-aligned 12 px from the edge.
        int bigW = 2 * font.width(big) + 20, bx = x + w - 12 - bigW;
        // Draws the coin and amount at double size about bx; push and pop keep the scale from
        // reaching later drawing.
        Matrix3x2fStack ps = g.pose(); ps.pushMatrix(); ps.translate(bx, y + 64); ps.scale(2f, 2f);
        EmoteShopScreen.coin(g, 0, 1); g.text(font, big, 10, 0, n == 0 ? FAINT
            : n > bal ? SpaceBackground.argb(230, RED) : SpaceBackground.argb(245, GOLD), false);
        ps.popMatrix();
        var bt = coinsBtns(r);
        // Send is off while sending, at zero, or above the balance.
        boolean sending = coinsSending, off = sending || n <= 0 || n > bal;
        boolean ch = in(mx, my, bt[0], bt[2], bt[3], 15);
        boolean sh = !off && in(mx, my, bt[1], bt[2], bt[4], 15);
        // A server message wins; otherwise an amount above the balance shows a warning.
        String msg = !coinsMsg.isEmpty() ? coinsMsg : n > bal ? "not enough coins" : "";
        if (!msg.isEmpty()) g.text(font, cut(msg, bt[0] - 6 - (x + 12)), x + 12, bt[2] + 4, SpaceBackground.argb(230, RED), false);
        GlassKit.button(g, bt[0], bt[2], bt[3], 15, ch);
        Modules.smallCaps(g, font, "cancel", bt[0] + 9, bt[2] + 4, ch ? TEXT : SOFT, false);
        GlassKit.button(g, bt[1], bt[2], bt[4], 15, sh, !off);
        Modules.smallCaps(g, font, sending ? "sending" : "send", bt[1] + 9, bt[2] + 4, off ? FAINT : sh ? TEXT : SOFT, false);
    }

    /**
     * Same routing as clickReport: outside or close closes, chips set the amount, the field gets
     * focus, cancel closes, send sends.
     */
    private boolean clickCoins(MouseButtonEvent e, boolean dbl) {
        double mx = e.x(), my = e.y();
        int[] r = coinsRect(); int x = r[0], y = r[1], w = r[2];
        if (!in(mx, my, x, y, w, r[3]) || in(mx, my, x + w - 22, y + 7, 14, 14)) { closePanels(); return true; }
        int pw = pillW(r);
        for (int i = 0; i < CHIPS.length; i++)
            if (in(mx, my, x + 12 + i * (pw + 4), y + 42, pw, 16)) { setAmount(CHIPS[i]); return true; }
        // The click reaches the field so its cursor moves.
        if (amount != null && in(mx, my, x + 12, y + 64, 70, 16)) { setFocused(amount); return super.mouseClicked(e, dbl); }
        var bt = coinsBtns(r);
        // Cancel closes without sending.
        if (in(mx, my, bt[0], bt[2], bt[3], 15)) { closePanels(); return true; }
        if (in(mx, my, bt[1], bt[2], bt[4], 15)) sendCoins();
        return true;
    }

    /**
     * Refuses a zero amount or one above the cached balance, with a message in the dialog.
     */
    private void sendCoins() {
        if (coinsFor == null || coinsSending) return;
        int n = coinsAmount();
        if (n <= 0) { coinsMsg = "enter an amount"; return; }
        // Checked against balance(), which may be up to a second old.
        if (n > balance()) { coinsMsg = "not enough coins"; return; }
        coinsSending = true; coinsMsg = "";
        // The friend object is captured so a reply can tell whether the dialog still belongs to
        // this gift.
        var who = coinsFor; // by identity: the panel may have moved on while this is in flight
        FriendsApi.sendCoins(who, n, (ok, msg) -> {
            // The cached balance is dropped so the next read refetches it.
            coinsSending = false; balance = -1; // refetch the balance
            if (ok) { if (who == coinsFor) closePanels(); }
            else if (who == coinsFor) coinsMsg = msg; else FriendsApi.note("sending coins failed: " + msg);
        });
    }

    /**
     * The first open layer in order import, block, report, coins, menu and photo takes the click;
     * only after that do panel buttons and rows get it.
     */
    @Override public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        double mx = e.x(), my = e.y();
        // The import dialog takes all clicks while open.
        if (FriendsImport.open) {
            // Only left clicks reach the import window, but every click is consumed.
            if (e.button() == 0) FriendsImport.click(mx, my, font);
            afterImport(); // a click can close it: don't strand focus
            return true;
        }
        // Non-left buttons return true unhandled; left clicks go to the dialog, which consumes
        // them.
        if (blockFor != null) return e.button() != 0 || clickBlock(mx, my);
        if (reportFor != null) return e.button() != 0 || clickReport(e, dbl);
        if (coinsFor != null) return e.button() != 0 || clickCoins(e, dbl);
        // Any left click runs or dismisses the menu; other buttons just dismiss it.
        if (menuFor != null) { if (e.button() == 0) clickMenu(mx, my); else menuFor = null; return true; }
        // A click on the full view closes it, whatever the button.
        if (bigView != null) { bigView = null; return true; } // anywhere closes the full view
        if (e.button() == 0) {
            // The header close leaves the screen.
            if (in(mx, my, closeX(), cy() + 7, ICON, ICON)) { onClose(); return true; }
            // Tab hit areas use the current label width, which changes with the online count.
            for (int ti = 0; ti < 2; ti++) {
                int tx = tabX(ti); // the label's measured spot, not a fixed rect
                if (in(mx, my, tx - 3, hy() - 1, Modules.smallCapsWidth(font, tabLabel(ti)) + 6, 16)) {
                    // Switching to friends with no chat open focuses search.
                    setTab(ti); if (ti == TAB_FRIENDS && sel == null) setFocused(search); return true; }
            }
            // Opens the daily shot screen with this screen as its parent.
            if (todayX() > 0 && in(mx, my, todayX() - 3, hy() - 1, Modules.smallCapsWidth(font, "today") + 6, 16)) {
                minecraft.setScreen(new DailyShotScreen(this));
                return true;
            }
            // Toggles whether friends see this client's server.
            if (in(mx, my, iconX(0), hy(), ICON, ICON)) {
                FriendsApi.setShowServer(!FriendsApi.showServer);
                return true;
            }
            // With text in the friends tab search, adds it; otherwise switches there and prompts
            // for a name.
            if (in(mx, my, iconX(1), hy(), ICON, ICON)) {
                if (tab == TAB_FRIENDS && !search.getValue().trim().isEmpty()) addFromSearch();
                else { setTab(TAB_FRIENDS); setFocused(search); FriendsApi.note("type a name, Enter adds it"); }
                return true;
            }
            // Opens the friends tab scrolled to the top, where requests are listed.
            if (in(mx, my, iconX(2), hy(), ICON, ICON)) {
                setTab(TAB_FRIENDS); listScroll = 0;
                if (FriendsApi.IN.isEmpty()) FriendsApi.note("no friend requests"); // else the list already is the answer
                return true;
            }
            // The import pill adds the typed name when in add mode, else opens the import window.
            if (tab == TAB_FRIENDS) { var ib = importBtn();
                if (in(mx, my, ib[0], ib[1], ib[2], ib[3])) {
                    // Typed text is added rather than thrown away for the import window.
                    if (addMode()) addFromSearch(); else openImport(); return true; } }

            // Invite button only while canInvite holds, matching drawChat.
            if (sel != null && canInvite(sel) && in(mx, my, inviteBtn()[0], inviteBtn()[1], inviteBtn()[2], inviteBtn()[3])) {
                WorldShare.invite(sel); return true; }
            // Photo button only in ephemeral chats.
            if (sel != null && FriendsApi.ephemeral(sel)
                && in(mx, my, photoBtn()[0], photoBtn()[1], photoBtn()[2], photoBtn()[3])) {
                sendScreenshot(); return true; }
            // hoverMsg comes from the last frame; clicking a photo opens its full view.
            if (hoverMsg != null && hoverMsg.imgId != null) { bigView = hoverMsg; return true; }
            // A click on someone else's world invite joins it.
            if (hoverMsg != null && !hoverMsg.mine && sel != null && WorldShare.codeOf(hoverMsg.text) != null) {
                WorldShare.join(WorldShare.codeOf(hoverMsg.text), sel.name); return true; }

            // The coins button opens the dialog without a prefill.
            if (sel != null && canCoins(sel) && in(mx, my, coinsX(), cy() + 7, coinsW(), ICON)) { openCoins(sel, 0); return true; }
            if (sel != null && !sel.local && in(mx, my, moreX(), cy() + 7, ICON, ICON)) {
                // The menu opens below the more button with its right edge near the button's right
                // edge.
                openMenu(sel.name, moreX() + ICON - 70, cy() + 23); return true; }

            int top = listTop(), bot = listBottom();
            // Any click inside the list box is consumed; the first row whose band contains the
            // cursor is clicked.
            if (in(mx, my, lx(), top, lw(), bot - top)) {
                for (var r : rows) {
                    int ry = top + r.y - listScroll;
                    if (my < ry || my >= ry + r.h) continue;
                    clickRow(r, mx, ry);
                    return true;
                }
                return true;
            }
            // Left clicks outside every area go to the widgets.
            return super.mouseClicked(e, dbl);
        }
        return super.mouseClicked(e, dbl);
    }

    /**
     * Button areas reuse the x offsets drawList uses for the same row kind.
     */
    private void clickRow(Row r, double mx, int ry) {
        int x = lx(), w = lw();
        switch (r.kind) {
            // Any click on a conversation opens it.
            case CONV -> select(r.f);
            // Toggling forces a rebuild so rows appear or vanish.
            case BLOCKED_HEAD -> { blockedOpen = !blockedOpen; builtFor = -1; }
            // Only the unblock button's area acts.
            case BLOCKED_ROW -> { if (mx >= x + w - 8 - unblockW()) FriendsApi.unblock(r.r.name()); }
            case PARTY_HEAD -> { if (mx >= x + w - 8 - leaveW()) PartyApi.leave(); }
            // Kicks only as leader, never oneself, and only on the button area.
            case PARTY_MEM -> { if (PartyApi.amLeader() && !r.pm.uuid().equals(FriendsApi.me())
                && mx >= x + w - 8 - ICON) PartyApi.kick(r.pm); }
            // Decline at the far right, accept 17 px left of it.
            case PARTY_INV -> { int bx = x + w - 6 - 16;
                if (mx >= bx) PartyApi.decline(r.pi); else if (mx >= bx - 17) PartyApi.accept(r.pi); }
            case REQ_IN, REQ_OUT -> {
                int bx = x + w - 6 - 16;
                // The right button declines incoming or cancels outgoing requests; accept and the
                // more menu exist only on incoming ones.
                if (mx >= bx) { if (r.kind == REQ_IN) FriendsApi.decline(r.r); else FriendsApi.cancel(r.r); }
                else if (r.kind == REQ_IN && mx >= bx - 17) FriendsApi.accept(r.r);
                else if (r.kind == REQ_IN && mx >= bx - 34 && mx < bx - 34 + ICON)
                    openMenu(r.r.name(), bx - 34, ry + ICON + 4);
            }
            // Friend row: x at the right edge, more button 17 px left of it for account friends,
            // and anything else selects.
            case FRIEND -> {
                FriendsApi.Friend f = r.f;
                int bx = x + w - 8 - ICON;
                // The first click arms a 3000 ms confirm and posts a notice; a second click within
                // that time removes.
                if (mx >= bx) { // x : two-step remove
                    if (f.key.equals(confirmKey) && System.currentTimeMillis() - confirmAt < 3000) {
                        // An open chat with this friend is closed before the remove request.
                        confirmKey = null; if (sel == f) select(null); FriendsApi.remove(f);
                    } else { confirmKey = f.key; confirmAt = System.currentTimeMillis();
                        FriendsApi.note("click again to remove " + f.name); }
                } else if (!f.local && mx >= bx - 17 && mx < bx - 17 + ICON) {
                    openMenu(f.name, bx - 17, ry + ICON + 4);
                } else select(f);
            }
            default -> {
            }
        }
    }

    /**
     * Opens an existing friend with that name, otherwise sends an add; either way the search
     * clears.
     */
    private void addFromSearch() {
        String s = search.getValue().trim();
        // Empty input only focuses the box.
        if (s.isEmpty()) { setFocused(search); return; }
        FriendsApi.Friend have = FriendsApi.byName(s);
        if (have != null) { select(have); search.setValue(""); return; } // already there, open it
        FriendsApi.add(s);
        search.setValue("");
    }

    /**
     * Key routing mirrors the click order: import, block, report, coins, menu, full view, then
     * paste, Enter, Tab and the widgets.
     */
    @Override public boolean keyPressed(KeyEvent e) {
        if (FriendsImport.open) { FriendsImport.key(e); afterImport(); return true; }
        int k = e.key();
        // Both Enter keys count as Enter.
        boolean enter = k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER; // enter and keypad enter
        // The block dialog eats all keys: Escape cancels and Enter blocks.
        if (blockFor != null) { if (k == GLFW.GLFW_KEY_ESCAPE) closePanels(); else if (enter) doBlock(); return true; }
        // Other keys go to the note after refocusing it; Tab is swallowed.
        if (reportFor != null) { if (k == GLFW.GLFW_KEY_ESCAPE) closePanels(); else if (enter) sendReport();
            else if (k == GLFW.GLFW_KEY_TAB) return true; // one field, Tab must not move focus away
            else { if (getFocused() != note) setFocused(note); return super.keyPressed(e); }
            return true; }
        if (coinsFor != null) { if (k == GLFW.GLFW_KEY_ESCAPE) closePanels(); else if (enter) sendCoins();
            else if (k == GLFW.GLFW_KEY_TAB) return true; // one field, same reason
            else { if (getFocused() != amount) setFocused(amount); return super.keyPressed(e); }
            return true; }
        // Escape closes the menu; other keys go on to the panels.
        if (menuFor != null && k == GLFW.GLFW_KEY_ESCAPE) { menuFor = null; return true; }
        // The full view eats all keys; Escape or Enter closes it.
        if (bigView != null) { if (k == GLFW.GLFW_KEY_ESCAPE || enter) bigView = null; return true; }
        // Ctrl+V with no text on the clipboard sends the clipboard image in ephemeral chats.
        if (e.isPaste() && getFocused() == input && FriendsApi.ephemeral(sel)) {
            // Paste with text on the clipboard falls through to normal paste; only an empty or
            // blank clipboard sends an image.
            String clip = minecraft.keyboardHandler.getClipboard();
            if (clip == null || clip.isBlank()) { pastePhoto(); return true; }
        }
        // Enter in the chat box sends the message.
        if (enter && getFocused() == input && sel != null) { sendInput(); return true; }
        // Enter in search adds or opens the name.
        if (enter && getFocused() == search && tab == TAB_FRIENDS) { addFromSearch(); return true; }
        // Tab moves between chat and search when both are visible, else to whichever is.
        if (k == GLFW.GLFW_KEY_TAB) { // Tab toggles chat/search when there is something to talk to, else search
            if (sel != null && tab == TAB_FRIENDS) setFocused(getFocused() == input ? search : input);
            else if (sel != null) setFocused(input);
            else if (tab == TAB_FRIENDS) setFocused(search);
            return true; }
        return super.keyPressed(e);
    }

    // Sends the clipboard image as a photo.
    private void pastePhoto() {
        // A photo already sending blocks another.
        if (photoBusy) return;
        setPhotoStatus("sending photo...", true);
        // The target is captured so a late clipboard reply goes to the chat it was started in.
        var to = sel; // slow clipboards must not answer into the next conversation
        // A null picture reports the error, or a default message when the error is null or empty.
        ClipImage.fromClipboard((pic, err) -> sendPic(to, pic,
            err != null && !err.isEmpty() ? err : "no image on the clipboard"));
    }

    // Sends the newest screenshot as a photo.
    private void sendScreenshot() {
        // Needs an open chat; the newest screenshot is sent with a default error if none exists.
        if (photoBusy || sel == null) return;
        setPhotoStatus("sending photo...", true);
        var to = sel;
        ClipImage.latestScreenshot((pic, err) -> sendPic(to, pic,
            err != null && !err.isEmpty() ? err : "no screenshot yet, press F2 first"));
    }

    /**
     * A missing picture only shows the error; otherwise the chat jumps to the newest message and
     * the image is sent.
     */
    private void sendPic(FriendsApi.Friend to, ClipImage.Pic pic, String err) {
        if (pic == null) { setPhotoStatus(err, false); return; }
        chatScroll = 0;
        FriendsApi.sendImage(to, pic, (ok, msg) -> {
            // Status updates only if the chat is still open; otherwise failures become a notice.
            if (to == sel) setPhotoStatus(ok ? "" : msg, false);
            else if (!ok) FriendsApi.note(msg);
        });
    }

    /**
     * Setting a status also restarts its 4000 ms display time.
     */
    private void setPhotoStatus(String s, boolean busy) { photoStatus = s; photoBusy = busy; photoStatusAt = System.currentTimeMillis(); }

    /**
     * Blank or whitespace-only text is not sent.
     */
    private void sendInput() {
        if (sel == null) return;
        String t = input.getValue().trim();
        if (t.isEmpty()) return;
        FriendsApi.send(sel, t);
        input.setValue("");
        chatScroll = 0;  // follow the message I just sent
    }

    /**
     * Scrolling is swallowed while a dialog or the full view is open; import handles its own.
     */
    @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (FriendsImport.open) return FriendsImport.scroll(mx, my, sy);
        if (blockFor != null || reportFor != null || coinsFor != null || bigView != null) return true;
        // Any scroll on the panels closes the menu.
        menuFor = null;
        // One wheel notch moves 20 px; positive sy scrolls up.
        int step = (int) Math.round(sy * 20);
        if (in(mx, my, lx(), listTop(), lw(), listBottom() - listTop())) {
            int max = Math.max(0, listH - (listBottom() - listTop()));
            // Up reduces listScroll, clamped to 0..max.
            listScroll = Math.max(0, Math.min(max, listScroll - step));
            return true;
        }
        if (sel != null && in(mx, my, rx(), chatTop(), rw(), chatBottom() - chatTop())) {
            // Up raises chatScroll toward older messages; drawChat clamps the upper bound.
            chatScroll = Math.max(0, chatScroll + step);  // up = older history
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    /**
     * Typing is routed to the open dialog's field before the widgets.
     */
    @Override public boolean charTyped(CharacterEvent e) {
        if (FriendsImport.open) return FriendsImport.chr(e);
        if (blockFor != null) return true; // the block dialog has no field
        // Typing always goes into the report note.
        if (reportFor != null && getFocused() != note) setFocused(note);
        // The coins field gets focus and only single ASCII digits pass; anything else is
        // swallowed.
        if (coinsFor != null) { if (getFocused() != amount) setFocused(amount);
            // digits only
            String c = e.codepointAsString();
            if (c.length() != 1 || c.charAt(0) < '0' || c.charAt(0) > '9') return true; }
        return super.charTyped(e);
    }

    /**
     * Opening import closes dialogs and clears focus so keys go to the import window.
     */
    private void openImport() { closePanels(); setTab(TAB_FRIENDS); FriendsImport.open = true; setFocused(null); }

    /**
     * Focus goes to the chat box, else to search in the friends tab, else nowhere.
     */
    private void focusDefault() { setFocused(sel != null ? input : tab == TAB_FRIENDS ? search : null); }
    /**
     * Runs only once import has closed and nothing has focus.
     */
    private void afterImport() { if (!FriendsImport.open && getFocused() == null) focusDefault(); }

    /**
     * Each tick restores focus after import closes, marks the open chat read, and reports the
     * newest unseen incoming ephemeral message.
     */
    @Override public void tick() {
        // Also catches an import window closed from outside this screen's handlers.
        if (!FriendsImport.open && getFocused() == null && importWasOpen) afterImport();
        importWasOpen = FriendsImport.open;
        // An open chat marks new messages read.
        if (sel != null && sel.unread != 0) FriendsApi.read(sel);
        // An open ephemeral chat reports the newest unseen message as seen.
        if (FriendsApi.ephemeral(sel)) {
            // Walks back from the newest message to the first one from the friend with an id and
            // not yet gone, reports its time as seen, and stops.
            FriendsApi.Chat c = FriendsApi.CHATS.get(sel.key);
            if (c != null) for (int i = c.msgs.size() - 1; i >= 0; i--) { FriendsApi.Msg m = c.msgs.get(i);
                if (!m.mine && m.id != null && !m.gone) { FriendsApi.seen(sel, m.at); break; } }
        }
        // Every 10 ticks the hint is refreshed, since send ability can change without a rebuild.
        if (++ticks % 10 == 0) updateHint(); // the hint can change without a rebuild
    }

    /**
     * HudHide is switched on while this screen is shown and off again in removed.
     */
    @Override public void added() { super.added(); HudHide.on(); }
    /**
     * Closing the screen drops seen ephemeral messages of the open chat.
     */
    @Override public void removed() { HudHide.off();
        // Seen ephemeral messages go when the screen closes.
        if (sel != null) FriendsApi.dropGone(sel.key);
        // No chat counts as viewed once the screen is gone.
        FriendsApi.viewing = null;
        // An import window left open is closed with the screen.
        FriendsImport.open = false; super.removed(); }

    /**
     * Returns to the screen this one was opened from.
     */
    @Override public void onClose() { minecraft.setScreen(parent); }
    /**
     * The game keeps running behind this screen.
     */
    @Override public boolean isPauseScreen() { return false; }

    // Dev hooks.
    /** Selects a friend, like a click on its row */
    void devSelect(String name) { var f = FriendsApi.byName(name); if (f != null) { setTab(TAB_CHAT); select(f); } }
    /**
     * Any value other than 1 picks the chat tab.
     */
    void devTab(int t) { setTab(t == 1 ? TAB_FRIENDS : TAB_CHAT); focusDefault(); }
    /** Sets the input text, like typing into the input box */
    void devType(String text) { if (input != null) { input.setValue(text); setFocused(input); } }
    /** Sends the input, like Enter */
    void devSend() { sendInput(); }
    /** Scrolls the open chat, px above the newest message */
    void devScroll(int px) { chatScroll = Math.max(0, px); }
    /** The import was opened from outside */
    void devImportOpened() { setTab(TAB_FRIENDS); setFocused(null); importWasOpen = true; }
    /**
     * Opens the block dialog as the menu would.
     */
    void devBlock(String name) { openBlock(name); }
    /**
     * Opens a report and picks the reason whose label or API reason matches, ignoring case.
     */
    void devReport(String name, String reason, String text) {
        openReport(name);
        // The last match wins if several reasons match.
        for (int i = 0; i < REASON_LABELS.length; i++)
            if (REASON_LABELS[i].equalsIgnoreCase(reason) || FriendsApi.REASONS[i].equalsIgnoreCase(reason))
                reportReason = i;
        if (!text.isEmpty() && note != null) note.setValue(text);
    }
    void devReportSend() { sendReport(); }
    /**
     * Forces the blocked section open and rebuilt.
     */
    void devBlockedOpen() { setTab(TAB_FRIENDS); blockedOpen = true; builtFor = -1; }
    void devPanelClose() { closePanels(); }
    /**
     * Prefers an account friend with that name, then any friend; unknown names do nothing.
     */
    void devCoins(String name, int pre) {
        // No Way friends first, then any name
        var f = FriendsApi.byNameNoway(name); if (f == null) f = FriendsApi.byName(name);
        if (f == null) return;
        // Opens the chat first so the coins dialog has its friend selected.
        setTab(TAB_CHAT); select(f); openCoins(f, pre); }
    void devCoinsSend() { sendCoins(); }
    void devPhoto() { sendScreenshot(); }
    /** Opens the newest photo's full view */
    void devPhotoView() {
        // Finds the newest photo in the open chat and shows it full size; nothing happens without
        // one.
        var c = sel == null ? null : FriendsApi.CHATS.get(sel.key);
        if (c == null) return;
        for (int i = c.msgs.size() - 1; i >= 0; i--)
            if (c.msgs.get(i).imgId != null) { bigView = c.msgs.get(i); return; }
    }
}
