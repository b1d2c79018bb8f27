/*
 * Runs the mail tab of the roulette screen. It decodes the mail state that ClientExtra holds under
 * channel 2 into Msg records and draws a scrolling message list, a detail pane with the letter,
 * chat thread and link, and a player picker. It sends user actions back as ExtraActionPayload on
 * the same channel. A link message opens either a floating, draggable page window drawn by
 * renderWeb, whose page widgets are laid out anew every frame, or, for the SITE kind, a
 * SiteBrowser window. The list, detail and window code share state: selId and webId pick the
 * messages, webWant, webK and pageK drive the window animation, and a link hit box is rebuilt
 * during render and then read by click and tooltip. init must run before any drawing or input, and
 * while a window is open the modal* methods take over input routing.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.client.data.ClientExtra;
import com.telmelio.telmelio.client.data.GodClient;
import com.telmelio.telmelio.common.data.MailServer;
import com.telmelio.telmelio.common.data.SiteNames;
import com.telmelio.telmelio.common.network.ExtraActionPayload;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.FilteredEditBox;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

final class MailTab extends GuiTab {

  // geometry
  private static final int LIST_X = 16, LIST_Y = 40, ROW_H = 24, ROWS = 6, LIST_W = 160;


  /**
   * One decoded message. The first fourteen int fields are filled in order from that message's
   * fourteen-int block in the payload, and the strings come from its five-string block plus the
   * trailing AI status and model lists.
   */
  private record Msg(int id, int kind, int flags, int state, int extra, boolean typing, String sender, String text,
      String result, List<String> chat, int stage, int siteBal, int wd, int wfee, int wamt, int dep, int out, int plays,
      List<String> slog, String aiStatus, String aiModel) {
    /**
     * Bits 24–27 of flags; for example, flags 0x03000000 gives variant 3.
     */
    int variant() { return (flags >> 24) & 0xF; }
    /**
     * A message is a link when its kind is from 1 up to URL.length - 1, and only while its state
     * is 0. A SITE message stays a link in any state, as long as its kind is also in that range.
     */
    boolean link() { return kind > 0 && kind < URL.length && (state == 0 || kind == MailServer.SITE); }
    boolean bad() { return (flags & MailServer.F_BAD) != 0; }
    boolean good() { return (flags & MailServer.F_GOOD) != 0; }
  }

  // "web-site" animation: smooth draggable window for link messages
  private static final int WW = 232, WH = 152, BAR = 16;
  private static final String[] URL = {"", "mrbeast-giveaw4y.win/claim", "secure-bank-verify.net/login",
      "quick-pay.cc/send", "super-cases.site/legend", "free-roulette.top/fee"};
  private static final String[] PAGE_TITLE = {"", "MISTER BEAST GIVEAWAY", "SECURE BANK VERIFY",
      "QUICK PAY", "SUPER-CASES.SITE", "FREE ROULETTE"};
  /**
   * Banner colour for each page kind; renderWeb clamps the kind to 0..5 before indexing.
   */
  private static final int[] PAGE_RGB = {0, 0xE0A000, 0x1A55D0, 0x1FA060, 0x8A35E0, 0xE0306A};
  private static final int PAGE_BG = 0xFF1C1E29;
  private static final String[][] URLS = {{""},
      {"mrbeast-giveaw4y.win/claim", "beast-prize.click/get", "giveaway-mrb.ru/win"},
      {"secure-bank-verify.net/login", "telmelio-bank.secure-id.top", "bank-protect.help/code"},
      {"quick-pay.cc/send", "pay-safe-transfer.biz", "fast-pay.su/p2p"},
      {"super-cases.site/legend", "drop-x3.fun/cases", "netherite-case.pro"},
      {"free-roulette.top/fee", "lucky-1000.win/spin", "stream-drop.live/join"}};
  private static final String[][] TITLES = {{""},
      {"MISTER BEAST GIVEAWAY", "BEAST PRIZE CENTER", "MEGA GIVEAWAY"},
      {"SECURE BANK VERIFY", "TELMELIO BANK ID", "ACCOUNT PROTECTION"},
      {"QUICK PAY", "SAFE TRANSFER", "P2P EXPRESS"},
      {"SUPER-CASES.SITE", "DROP X3", "NETHERITE CASES"},
      {"FREE ROULETTE", "LUCKY 1000", "STREAM DROP"}};
  private static final net.minecraft.resources.Identifier UNI = net.minecraft.resources.Identifier.withDefaultNamespace("uniform");
  /**
   * VAR and MIR are filled by msgs(), so a message id that has not been decoded yet falls back to
   * variant 0 and mirror 0.
   */
  private static String urlOf(int kind, int id) { return SiteNames.url(kind, VAR.getOrDefault(id, 0), id, MIR.getOrDefault(id, 0)); }
  private static String titleOf(int kind, int id) { return SiteNames.title(kind, VAR.getOrDefault(id, 0), id); }
  private static Component uf(String s) { return Component.literal(s); }

  /**
   * Centres text on x by moving left by half its width; text 40 pixels wide at x = 116 starts at
   * 96.
   */
  private static void ctr(GuiGraphicsExtractor g, net.minecraft.client.gui.Font f, Component c, int x, int y, int col) {
    g.text(f, c, x - f.width(c) / 2, y, col, false);
  }
  /**
   * webId is the message shown in the page window. payStage is the last payment stage the page has
   * shown, and its start at -1 makes the first pay page clear the code box.
   */
  private int webId, payStage = -1;
  /**
   * Keyed by message id and static, so values outlive this tab instance. msgs() writes them for
   * every decoded message, including ones that ytAdd later drops.
   */
  private static final java.util.Map<Integer, Integer> VAR = new java.util.HashMap<>();
  private static final java.util.Map<Integer, Integer> MIR = new java.util.HashMap<>();

  private final RouletteScreen s;
  private final Minecraft mc = Minecraft.getInstance();
  /**
   * widgets holds everything this tab toggles, site widgets included. pageWidgets live in the
   * floating page window; baseWidgets belong to the list and detail pane and are hidden and
   * re-shown each frame.
   */
  private final List<AbstractWidget> widgets = new ArrayList<>(), pageWidgets = new ArrayList<>(), baseWidgets = new ArrayList<>();
  /**
   * Per-message animation values keyed by id: hot is the row highlight and appear is the slide-in
   * progress, both in 0..1.
   */
  private final java.util.Map<Integer, Float> hot = new java.util.HashMap<>(), appear = new java.util.HashMap<>();
  private FilteredEditBox cardBox, codeBox, chatBox;
  private Button act, act2, del, prev, next, openBtn, chatSend, write;
  private String openName;
  /**
   * convT is the target scroll of the conversation in pixels, and convF is its smoothed value.
   * convSel and convH remember the message and content height the scroll was last set for; setting
   * convH to -1 forces a reset to the bottom on the next frame.
   */
  private float convT, convF; private int convMax, convSel = -1, convH = -1;
  /**
   * Both are compared by identity with the payload object. cacheSt is the payload that cache was
   * built from; readReq is the payload for which a mark-read request was last sent.
   */
  private ExtraStatePayload cacheSt, readReq;
  private List<Msg> cache = List.of();
  /**
   * selId is -1 when nothing is selected. nameIdx is stepped freely by the arrow buttons, can go
   * negative, and is wrapped with floorMod wherever it is used.
   */
  private int selId = -1, poll, nameIdx;
  /**
   * detK fades and slides the detail pane in; it is reset to 0 when the selection changes.
   */
  private float scrollT, scrollF, detK = 1f;
  private boolean loaded;
  /**
   * Screen rectangle of the clickable link row from the last render. linkY1 = -1 means no link row
   * is on screen.
   */
  private int linkX0, linkY0, linkX1, linkY1 = -1;
  private boolean webWant, dragging;
  /**
   * webK animates the window open or closed and pageK is the page load progress, both in 0..1. wx
   * stays NaN until the first open places the window. tx/ty are the drag target that wx/wy ease
   * toward, and dgx/dgy hold the grab offset.
   */
  private float webK, pageK, wx = Float.NaN, wy, tx, ty, dgx, dgy, closeHot;
  /**
   * curX/curY is the window corner drawn in the last frame; the hit tests for clicks, wheel and
   * tooltips use it.
   */
  private int webKind, webState = -1, curX, curY;
  private final SiteBrowser site;

  MailTab(RouletteScreen screen) { s = screen; site = new SiteBrowser(screen); }

  /**
   * Rebuilds only when ClientExtra hands out a different payload object; otherwise it returns the
   * cached list.
   */
  private List<Msg> msgs() {
    ExtraStatePayload st = ClientExtra.get(2);
    if (st != cacheSt) {
      cacheSt = st;
      List<Msg> l = new ArrayList<>();
      // The fresh list is cached before any check, so a malformed payload stays cached as an empty
      // list until the payload changes.
      cache = l;
      // Layout: ints[2] is the message count n, and each message has 14 ints starting at 3 + i *
      // 14. strs holds five entries per message (sender, text, result, chat, log), then n AI
      // statuses from index n * 5, then n model names from n * 6.
      if (st == null || st.ints().size() < 3) return l;
      int n = st.ints().get(2);
      // For n = 2 this needs at least 31 ints and 10 strings. The status and model lists are
      // optional, and missing entries become "".
      if (st.ints().size() < 3 + n * 14 || st.strs().size() < n * 5) return l;
      for (int i = 0; i < n; i++) {
        int o = 3 + i * 14;
        String raw = st.strs().get(i * 5 + 3);
        // The -1 limit keeps trailing empty pieces, so an empty last chat line survives the split.
        List<String> chat = raw.isEmpty() ? List.of() : List.of(raw.split(String.valueOf(MailServer.CHAT_SEP), -1));
        String rawLog = st.strs().get(i * 5 + 4);
        List<String> slog = rawLog.isEmpty() ? List.of() : List.of(rawLog.split(String.valueOf(MailServer.CHAT_SEP), -1));
        // Variant comes from flag bits 24–27 and mirror from bits 28–30; both feed urlOf and
        // titleOf.
        VAR.put(st.ints().get(o), (st.ints().get(o + 2) >> 24) & 0xF);
        MIR.put(st.ints().get(o), (st.ints().get(o + 2) >> 28) & 7);
      // Sender, text and result are decoded with Tr.dec; the raw chat and log lines are decoded
      // later, line by line.
      ytAdd(l, new Msg(st.ints().get(o), st.ints().get(o + 1), st.ints().get(o + 2),
            st.ints().get(o + 3), st.ints().get(o + 4), st.ints().get(o + 5) != 0,
            Tr.dec(st.strs().get(i * 5)), Tr.dec(st.strs().get(i * 5 + 1)), Tr.dec(st.strs().get(i * 5 + 2)),
            chat, st.ints().get(o + 6), st.ints().get(o + 7), st.ints().get(o + 8),
            st.ints().get(o + 9), st.ints().get(o + 10), st.ints().get(o + 11),
            st.ints().get(o + 12), st.ints().get(o + 13), slog,
            st.strs().size() > n * 5 + i ? Tr.dec(st.strs().get(n * 5 + i)) : "",
            st.strs().size() > n * 6 + i ? st.strs().get(n * 6 + i) : ""));
      }
    }
    return cache;
  }

  /**
   * The deleted flag takes precedence, so a deleted account is never reported as banned.
   */
  private static boolean deleted(Msg m) { return (m.flags() & MailServer.F_DELETED) != 0; }
  private static boolean banned(Msg m) { return (m.flags() & MailServer.F_BANNED) != 0 && !deleted(m); }
  private static String shown(Msg m) { return deleted(m) ? Tr.t("Deleted Account") : MailAiDisplay.name(m.sender(), m.aiModel()); }

  /** Splits a chat line into speaker and text: '<' and '=' are the sender, '>' is you, anything else is a system line. */
  private static String[] chatLine(Msg m, String l) {
    // The line goes through MailServer.body first. An empty result gives two empty strings, which
    // callers draw as an empty speaker and text.
    l = MailServer.body(l);
    if (l.isEmpty()) return new String[]{"", ""};
    String rest = l.substring(1);
    return switch (l.charAt(0)) {
      // A '<' line has its text decoded with Tr.dec, while '=' and '>' text is used as is. The
      // default branch returns a null speaker, which preview and render treat as a system line.
      case '<' -> new String[]{shown(m), Tr.dec(rest)};
      case '=' -> new String[]{shown(m), rest};
      case '>' -> new String[]{Tr.t("You"), rest};
      default -> new String[]{null, Tr.dec(rest)};
    };
  }

  private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm"),
      DHM = DateTimeFormatter.ofPattern("dd.MM HH:mm");

  /** Smart chat date/time label: HH:mm for today, dd.MM HH:mm otherwise (real system time). */
  private static String timeLabel(long ms) {
    // Uses the system time zone both for the stamp and for "today", so the date comparison is done
    // in local calendar days.
    java.time.ZoneId z = java.time.ZoneId.systemDefault();
    java.time.ZonedDateTime dt = Instant.ofEpochMilli(ms).atZone(z);
    boolean today = dt.toLocalDate().equals(java.time.LocalDate.now(z));
    // The ten leading spaces indent the label inside the chat column.
    return "          " + (today ? HM : DHM).format(dt);
  }

  /**
   * Shows the last chat line as "speaker: text", or only its text for a system line; a message
   * with no chat shows its letter text.
   */
  private static String preview(Msg m) {
    if (m.chat().isEmpty()) return m.text();
    String[] c = chatLine(m, m.chat().get(m.chat().size() - 1));
    return c[0] == null ? c[1] : c[0] + ": " + c[1];
  }

  /** Ticks left until the account block ends. */
  private int lockLeft() {
    // Taken from ints[0] of the mail state, and 0 when there is no state yet. render divides by 20
    // to get seconds, so 2500 gives 125 s, shown as "2:05".
    ExtraStatePayload st = ClientExtra.get(2);
    return st != null && !st.ints().isEmpty() ? st.ints().get(0) : 0;
  }

  /**
   * Linear search by id; it returns null when the selected message is no longer in the list.
   */
  private Msg selected(List<Msg> l) {
    for (Msg m : l) if (m.id() == selId) return m;
    return null;
  }

  /**
   * Sends an action on channel 2 aimed at the selected message. The tab uses code 5 to delete, 7
   * to mark read and 8 to post a chat line.
   */
  private void act(int action, int arg, String str) {
    ClientPacketDistributor.sendToServer(
        new ExtraActionPayload(2, action, arg, selId, str));
  }

  private Msg webMsg(List<Msg> l) {
    for (Msg m : l) if (m.id() == webId) return m;
    return null;
  }

  /**
   * Aims the action at the message shown in the page window instead of the selection, so a page
   * action still reaches its message after the user selects another one.
   */
  private void actW(int action, int arg, String str) {
    ClientPacketDistributor.sendToServer(
        new ExtraActionPayload(2, action, arg, webId, str));
  }

  /**
   * Names of online players other than the local player, in connection order; empty when there is
   * no connection.
   */
  private List<String> others() {
    List<String> n = new ArrayList<>();
    if (mc.getConnection() == null) return n;
    for (var pi : mc.getConnection().getOnlinePlayers()) {
      if (mc.player != null && pi.getProfile().id().equals(mc.player.getUUID())) continue;
      n.add(pi.getProfile().name());
    }
    return n;
  }

  /** Puts alpha k (at least 8/255) onto an RGB colour. */
  private static int alpha(float k, int rgb) {
    // The alpha is clamped to at least 8, so even k = 0 leaves a faint trace. For example, k = 0.5
    // gives 127, so alpha(0.5, 0xFFD84A) is 0x7FFFD84A.
    return Mth.clamp((int) (255 * k), 8, 255) << 24 | rgb & 0x00FFFFFF;
  }

  @Override
  void init(Consumer<AbstractWidget> add) {
    widgets.clear(); pageWidgets.clear(); baseWidgets.clear();
    int rx = s.px + 188;
    cardBox = new FilteredEditBox(mc.font, rx, s.py + 132, 110, 14, Component.literal(Tr.t("Card")));
    cardBox.setMaxLength(11);
    cardBox.setHint(Component.literal("123 456 789"));
    codeBox = new FilteredEditBox(mc.font, rx + 114, s.py + 132, 40, 14, Component.literal(Tr.t("Code")));
    codeBox.setMaxLength(4);
    codeBox.setHint(Component.literal("code"));
    act = new RouletteScreen.FancyButton(rx, s.py + 152, 212, 18, Component.literal(Tr.t("SEND")), 0xDD3344, b -> doAct());
    act2 = new RouletteScreen.FancyButton(rx, s.py + 112, 212, 16, Component.literal(Tr.t("SEND ME A CODE")), 0x5577DD, b -> act2Press());
    openBtn = new RouletteScreen.FancyButton(rx, s.py + 163, 100, 16, Component.literal(Tr.t("OPEN LINK")), 0x3366FF, b -> openWeb());
    // act reads selId, so the delete is sent before selId is cleared. Any window showing the
    // deleted message is closed instantly.
    del = new RouletteScreen.FancyButton(s.px + 346, s.py + 37, 38, 12, Component.literal(Tr.t("DEL")), 0x8899BB, b -> {
      act(5, 0, "");
      if (selId == webId) closeWeb(true);
      if (selId == site.msgId()) site.close(true);
      selId = -1;
    });
    chatBox = new FilteredEditBox(mc.font, rx, s.py + 182, 130, 14, Component.literal(Tr.t("Write a message...")));
    chatBox.setMaxLength(120);
    chatBox.setHint(Component.literal(Tr.t("Write a message...")));
    chatSend = new RouletteScreen.FancyButton(rx + 134, s.py + 181, 62, 16, Component.literal(Tr.t("SEND")), 0x22AA88, b -> sendChat());
    write = new RouletteScreen.FancyButton(s.px + 312, s.py + 204, 72, 18, Component.literal(Tr.t("WRITE")), 0x5577DD, b -> openChat());
    // The arrows only change nameIdx; the shown name wraps through others() with floorMod.
    prev = new RouletteScreen.FancyButton(s.px + 16, s.py + 204, 16, 18, Component.literal("<"), 0x5577DD, b -> nameIdx--);
    next = new RouletteScreen.FancyButton(s.px + 120, s.py + 204, 16, 18, Component.literal(">"), 0x5577DD, b -> nameIdx++);
    // page widgets belong to the floating tab page (hidden until it opens)
    for (AbstractWidget w : new AbstractWidget[]{cardBox, codeBox, act, act2}) pageWidgets.add(w);
    for (AbstractWidget w : new AbstractWidget[]{openBtn, del, prev, next, chatBox, chatSend, write}) baseWidgets.add(w);
    widgets.addAll(pageWidgets); widgets.addAll(baseWidgets);
    for (AbstractWidget w : widgets) add.accept(w);
    // site.init registers its own widgets through add. Adding them to widgets afterwards lets
    // setVisible toggle them too.
    site.init(add);
    widgets.addAll(site.widgets);
    // Hides everything and closes both windows until the tab is shown.
    setVisible(false);
  }

  private int stateOf() { Msg m = webMsg(msgs()); return m == null ? 0 : m.state(); }
  private boolean bankOpen;

  /** Second page button: toggles the bank app on pay pages, otherwise asks for a code. */
  private void act2Press() {
    // On pay pages (kinds 3 and 5) this button switches between the card form and the bank view.
    // Resetting pageK replays the loading animation.
    if (webKind == 3 || webKind == 5) {
      bankOpen = !bankOpen;
      pageK = 0f;
      s.sfx("ui_pop", 0.7f, bankOpen ? 1.2f : 0.9f);
    } else actW(2, 0, "");
  }

  private void drawBank(net.minecraft.client.gui.GuiGraphicsExtractor gfx, Msg m, int bx, int c0, int ex) {
    net.minecraft.client.gui.Font font = net.minecraft.client.Minecraft.getInstance().font;
    gfx.fill(ex + 1, c0 - 6, ex + WW - 1, c0 + 6, 0xFF1F3FA8);
    ctr(gfx, font, uf("TELMELIO BANK"), ex + 116, c0 - 4, 0xFFFFD84A);
    // Kind 3 charges extra as a fixed sum; other kinds treat extra as a percentage of the client's
    // coins, with at least 1. For example, 2000 coins at 5 gives 100, and 10 coins at 5 gives 0,
    // raised to 1.
    long amt = m.kind() == 3 ? m.extra()
        : Math.max(1L, ClientCoins.get() * m.extra() / 100L);
    gfx.text(font, uf(Tr.t("Fast payment")), bx, c0 + 10, 0xFF9496AE, false);
    gfx.text(font, uf(Tr.t("Recipient: %s", m.sender())), bx, c0 + 22, 0xFFE6E7F0, false);
    gfx.pose().pushMatrix();
    com.telmelio.telmelio.compat.GuiCompat.translate(gfx, bx, c0 + 34, 0);
    gfx.pose().scale(1.5f, 1.5f);
    gfx.text(font, uf("-" + ClientCoins.fmt(amt) + Tr.t(" coins")), 0, 0, 0xFFFF6B6B, false);
    gfx.pose().popMatrix();
    // Shows only the last three digits of the card number; a shorter number is shown whole.
    String n = GodClient.cardNum;
    gfx.text(font, uf(Tr.t("From card: *** %s", n.length() >= 3 ? n.substring(n.length() - 3) : n)), bx, c0 + 50, 0xFF9496AE, false);
  }

  /** SMS code page (second payment step). */
  private void drawSms(net.minecraft.client.gui.GuiGraphicsExtractor gfx, Msg m, int bx, int c0, int ex) {
    net.minecraft.client.gui.Font font = net.minecraft.client.Minecraft.getInstance().font;
    ctr(gfx, font, uf(Tr.t("Payment confirmation")), ex + 116, c0, 0xFFFFD84A);
    ctr(gfx, font, uf(Tr.t("Enter the code from the bank SMS")), ex + 116, c0 + 12, 0xFFE6E7F0);
    ctr(gfx, font, uf(Tr.t("to receive your prize faster!")), ex + 116, c0 + 22, 0xFF9496AE);
    gfx.text(font, uf(Tr.t("SMS code:")), bx, c0 + 42, 0xFF9496AE, false);
    // The SMS step draws its own result under the input, which is why renderWeb skips its generic
    // result line on stage 1.
    if (!m.result().isEmpty())
      gfx.textWithWordWrap(font, uf(m.result()), bx, c0 + 80, 212, 0xFFD0B0FF);
  }

  /** Active page action button (depends on kind/phase/state). */
  private void doAct() {
    Msg m = webMsg(msgs());
    if (m == null) return;
    // Once the message has a result (state 1), the button only closes the page.
    if (m.state() == 1) { closeWeb(false); return; }
    switch (m.kind()) {
      // The card number and code are sent as one string joined by '|'. Kinds without a case here
      // send nothing and only play the sound.
      case 1 -> actW(1, 0, cardBox.getValue() + "|" + codeBox.getValue());
      case 2 -> actW(2, 1, codeBox.getValue());
      case 3, 5 -> {
        // Kinds 3 and 5 share action 3. The argument picks the step: 2 for the SMS code, 0 for
        // paying from the bank view, and 1 for paying by card.
        if (m.stage() == 1) actW(3, 2, codeBox.getValue()); // sms code
        else if (bankOpen) actW(3, 0, ""); // payment from the bank app
        else actW(3, 1, cardBox.getValue() + "|" + codeBox.getValue()); // card payment
      }
    }
    s.sfx("ui_pop", 0.7f, 0.9f);
  }

  private void sendChat() {
    Msg m = selected(msgs());
    // Whitespace-only input is ignored.
    String v = chatBox.getValue().trim();
    if (m == null || v.isEmpty()) return;
    act(8, 0, v);
    // convH = -1 makes the next render scroll the conversation to its end.
    chatBox.setValue(""); convH = -1;
    s.sfx("ui_pop", 0.5f, 1.3f);
  }

  private void openChat() {
    List<String> o = others();
    if (o.isEmpty()) return;
    // The name comes from the same wrapped index the picker shows.
    openName = o.get(Math.floorMod(nameIdx, o.size()));
    // Action 9 carries the player name instead of a message id. render then watches openName until
    // a CHAT message from that sender appears and selects it.
    ClientPacketDistributor.sendToServer(
        new ExtraActionPayload(2, 9, 0, 0, openName));
    s.sfx("ui_pop", 0.6f, 1.1f);
  }

  /** Enter sends the chat message while the chat box is focused. */
  @Override
  boolean onEnter() {
    if (chatBox != null && chatBox.visible && chatBox.isFocused()) { sendChat(); return true; }
    return false;
  }

  private void openWeb() {
    Msg m = selected(msgs());
    if (m == null || !m.link()) return;
    // A SITE message opens the site browser instead, after the page window closes at once.
    if (m.kind() == MailServer.SITE) { // a LIVE browser site
      closeWeb(true);
      site.open(m.id());
      return;
    }
    // Only one window is open at a time, so the site browser is closed before the page opens.
    site.close(true);
    webWant = true;
    webKind = m.kind(); webId = m.id(); bankOpen = false; webState = m.state();
    pageK = 0f;
    // The first open places the window at a fixed offset; later opens reuse wherever it was last
    // dragged.
    if (Float.isNaN(wx)) { wx = tx = s.px + 84; wy = ty = s.py + 56; }
    cardBox.setValue(""); codeBox.setValue("");
    s.sfx("ui_pop", 0.7f, 1.25f);
  }

  private void closeWeb(boolean instant) {
    // The closing sound plays only if the window was actually open.
    if (webWant) s.sfx("ui_tab", 0.5f, 0.9f);
    webWant = false; dragging = false;
    for (AbstractWidget w : pageWidgets) w.visible = false;
    // Focus is dropped if it sat on a now-hidden page widget, so keys stop reaching it.
    if (s.getFocused() != null && pageWidgets.contains(s.getFocused())) s.focusWidget(null);
    // With instant set, the window vanishes at once; otherwise renderWeb eases webK down to 0.
    if (instant) webK = 0f;
  }

  /**
   * The window accepts input only once it is more than 55% open.
   */
  private boolean webLive() { return webWant && webK > 0.55f; }

  private boolean inWindow(double mx, double my) {
    // Uses the corner from the last drawn frame, so the hit area follows the slide-in.
    return webK > 0.02f && mx >= curX && mx < curX + WW && my >= curY && my < curY + WH;
  }

  private void clampWindow() {
    // Keeps a 4-pixel margin. Math.max guards narrow screens: if the width is below WW + 8, the
    // upper bound becomes 4 and tx is pinned to 4.
    tx = Mth.clamp(tx, 4, Math.max(4, s.width - WW - 4));
    ty = Mth.clamp(ty, 4, Math.max(4, s.height - WH - 4));
  }

  @Override
  boolean escape() {
    // The site browser is closed before the page window, one window per ESC press.
    if (site.isOpen()) { site.close(false); return true; }
    if (!webWant) return false;
    closeWeb(false); return true;
  }

  @Override
  void setVisible(boolean v) {
    for (AbstractWidget w : widgets) w.visible = v;
    // Hiding the tab closes both windows instantly.
    if (!v) { closeWeb(true); site.close(true); }
    site.hideUnusedFields();
  }

  @Override
  void enter() {
    // Action 0 carries the client language code and no target.
    ClientPacketDistributor.sendToServer(
        new ExtraActionPayload(2, 0, 0, 0, mc.options.languageCode)); }

  @Override
  void tick() {
    // Repeats that request every 60 ticks while the tab ticks.
    if (++poll % 60 == 0) enter();
  }

  @Override
  boolean scroll(double mx, double my, double dy) {
    // The wheel is checked in order: page window, site window, conversation area, then message
    // list. Each check that matches consumes it.
    if (webLive() && inWindow(mx, my)) return true; // the open site eats the wheel
    if (site.inside(mx, my)) return true;
    // conversation wheel first
    if (mx >= s.px + 188 && mx < s.px + 388 && my >= s.py + 50 && my < s.py + 180) {
      // 18 pixels per unit of wheel delta, clamped to the content's overflow.
      convT = Mth.clamp(convT - (float) dy * 18f, 0, convMax);
      return true;
    }
    if (mx < s.px + LIST_X || mx > s.px + LIST_X + LIST_W + 6) return false;
    // With 10 messages the list can scroll up to 4 rows. Only the sign of the delta counts, so
    // each notch moves 1.5 rows.
    int max = Math.max(0, msgs().size() - ROWS);
    scrollT = Mth.clamp(scrollT - (float) Math.signum(dy) * 1.5f, 0, max);
    return true;
  }

  /**
   * Maps a point to a list index while accounting for the fractional scroll. For example, with
   * scrollF = 1.5 and my = ly + 30: 30/24 + 1.5 = 2.75 gives row 2, whose top is ly + 12, and ly +
   * 30 lies within its 22 pixels. The 2-pixel gap under each row returns -1.
   */
  private int rowAt(double mx, double my, int count) {
    int ly = s.py + LIST_Y;
    if (mx < s.px + LIST_X || mx >= s.px + LIST_X + LIST_W || my < ly || my >= ly + ROWS * ROW_H - 2) return -1;
    int i = (int) Math.floor((my - ly) / (double) ROW_H + scrollF);
    double rowTop = ly + (i - scrollF) * ROW_H;
    return (i < 0 || i >= count || my >= rowTop + ROW_H - 2) ? -1 : i;
  }

  @Override
  boolean click(double mx, double my) {
    // A click inside the site window is swallowed while it is still opening, and passed to it once
    // it is live.
    if (site.inside(mx, my)) return !site.live() || site.click(mx, my);
    // open site window
    if (webLive() && inWindow(mx, my)) {
      int cl = curX + WW - 14;
      // Close button in the top-right corner of the title bar.
      if (mx >= cl && mx < cl + 12 && my >= curY + 2 && my < curY + 14) { closeWeb(false); return true; }
      // The grab offset includes the same slide offset that renderWeb adds to the window's y, so
      // the window does not jump when dragging starts.
      if (my < curY + BAR) { dragging = true; dgx = (float) mx - wx; dgy = (float) my - (wy + (1f - webK) * 12f); return true; }
      // Clicks on a page that is still loading are swallowed.
      if (pageK < 0.6f) return true; // page still loading
      for (AbstractWidget w : pageWidgets) // page buttons
        if (w.visible && w.isMouseOver(mx, my)) return false;
      s.focusWidget(null);
      return true;
    }
    // The link row opens the page only when no window is open and the account is not blocked.
    if (linkY1 > 0 && mx >= linkX0 && mx < linkX1 && my >= linkY0 && my < linkY1 && !webWant && !site.isOpen()
        && lockLeft() <= 0) {
      openWeb();
      return true;
    }
    List<Msg> l = msgs();
    int i = rowAt(mx, my, l.size());
    if (i < 0) return false;
    Msg m = l.get(i);
    // Selecting a different message restarts the detail fade-in.
    if (m.id() != selId) { selId = m.id(); detK = 0f; }
    // An unread message asks the server to mark it read on every click.
    if ((m.flags() & MailServer.F_UNREAD) != 0) act(7, 0, "");
    s.sfx("ui_pop", 0.5f, 1.1f);
    return true;
  }

  @Override
  boolean dragAt(double mx, double my, int button) {
    // A site drag takes precedence over the page window drag.
    if (site.drag(mx, my)) return true;
    if (!dragging) return false;
    // Keeps the original grab offset, then keeps the window on screen.
    tx = (float) mx - dgx; ty = (float) my - dgy;
    clampWindow();
    return true;
  }

  @Override
  void release() { dragging = false; site.release(); }

  /** Tooltips for the link row and the sender avatars. */
  @Override
  List<Component> tooltip(int mx, int my) {
    // No tooltips over an open window.
    if (webK > 0.02f && inWindow(mx, my)) return null;
    if (site.inside(mx, my)) return null;
    List<Msg> l = msgs();
    if (linkY1 > 0 && mx >= linkX0 && mx < linkX1 && my >= linkY0 && my < linkY1) {
      Msg m = selected(l);
      if (m != null && m.link()) {
        List<Component> t = new ArrayList<>();
        t.add(Component.literal(Tr.t("Link: %s", urlOf(m.kind(), m.id())))
            .withStyle(st -> st.withColor(0x88AAFF)));
        t.add(Component.literal(Tr.t("Look at the sender icon before you click."))
            .withStyle(st -> st.withColor(0xAAAAAA)));
        return t;
      }
    }
    int i = rowAt(mx, my, l.size());
    // Sender tooltips appear only over the avatar column, the first 22 pixels of a row.
    if (i < 0 || mx > s.px + LIST_X + 22) return null;
    Msg m = l.get(i);
    List<Component> t = new ArrayList<>();
    t.add(Component.literal(shown(m)).withStyle(st -> st.withColor(0xFFFFFF)));
    if (deleted(m))
      t.add(Component.literal(Tr.t("Account deleted")).withStyle(st -> st.withColor(0x8A8A99)));
    else if (banned(m))
      t.add(Component.literal(Tr.t("Account blocked")).withStyle(st -> st.withColor(0xFF4444)));
    else if ((m.flags() & MailServer.F_VERIFIED) != 0)
      t.add(Component.literal(Tr.t("Verified sender")).withStyle(st -> st.withColor(0x55FF88)));
    else
      t.add(Component.literal(Tr.t("Unknown sender")).withStyle(st -> st.withColor(0xAAAAAA)));
    return t;
  }

  @Override
  void render(GuiGraphicsExtractor gfx, int mx, int my, float t, float f) {
    site.hideUnusedFields(); // own-branch site field must not tick offscreen
    net.minecraft.client.gui.Font font = mc.font;
    s.dt();

    List<Msg> l = msgs();
    Msg m = selected(l);
    // Drops a selection whose message is gone from the list.
    if (m == null && selId != -1) selId = -1;

    webMsg(l);
    int maxScroll = Math.max(0, l.size() - ROWS);
    // Re-clamps the scroll because the list can shrink between frames.
    scrollT = Mth.clamp(scrollT, 0, maxScroll);
    scrollF = s.smooth(scrollF, scrollT, 16f);
    // Snaps the last tiny difference so the scroll settles exactly on a row.
    if (Math.abs(scrollF - scrollT) < 0.002f) scrollF = scrollT;
    boolean init = ClientExtra.get(2) != null;
    // Messages present in the first loaded state start fully shown. Later arrivals start at 0 and
    // slide in from the right.
    for (Msg x : l) appear.putIfAbsent(x.id(), loaded ? 0f : 1f);
    if (init) loaded = true;
    detK = s.smooth(detK, 1f, 14f);
    int lock = lockLeft();
    // Hover effects under a floating window are suppressed.
    boolean covered = webK > 0.02f && inWindow(mx, my) || site.inside(mx, my);

    // ---------- message list ----------
    gfx.text(font, Tr.t("Messages (%s)", l.size()), s.px + LIST_X, s.py + 30, 0xFFCCCCEE, false);
    if (lock > 0) {
      float pulse = 0.65f + 0.35f * Mth.sin(t * 0.3f);
      // Ticks to m:ss, with seconds padded to two digits.
      String lk = Tr.t("ACCOUNT BLOCKED %s:%s", lock / 20 / 60, String.format("%02d", lock / 20 % 60));
      gfx.text(font, lk, s.px + 384 - font.width(lk), s.py + 30, alpha(pulse, 0xFF4455), true);
    }
    int lx = s.px + LIST_X, ly = s.py + LIST_Y;
    gfx.enableScissor(lx, ly, lx + LIST_W, ly + ROWS * ROW_H - 2);
    // Draws two rows past the visible count so partly scrolled rows at both edges are filled.
    int first = Math.max(0, (int) Math.floor(scrollF));
    for (int i = first; i < Math.min(l.size(), first + ROWS + 2); i++) {
      Msg x = l.get(i);
      float ap = s.smooth(appear.getOrDefault(x.id(), 1f), 1f, 11f);
      appear.put(x.id(), ap);
      int y = ly + Math.round((i - scrollF) * ROW_H);
      // A new row starts 30 pixels to the right and slides into place as ap reaches 1.
      int xx = lx + (int) ((1f - ap) * 30);
      boolean hov = !covered && mx >= lx && mx < lx + LIST_W && my >= Math.max(y, ly) && my < Math.min(y + ROW_H - 2, ly + ROWS * ROW_H - 2);
      // The highlight eases toward 1 for the selected row, 0.55 when hovered and 0 otherwise.
      float h = s.smooth(hot.getOrDefault(x.id(), 0f), x.id() == selId ? 1f : hov ? 0.55f : 0f, 16f);
      hot.put(x.id(), h);
      gfx.fill(xx, y, xx + LIST_W, y + ROW_H - 2, RouletteScreen.lerp(0xFF161638, 0xFF2E2E66, h));
      if (h > 0.04f) gfx.fill(xx, y, xx + 2, y + ROW_H - 2, alpha(h, 0xFFD84A));
      // avatar
      boolean xDel = deleted(x), xBan = banned(x);
      // The avatar colour comes from the sender name's hash. Masking with 0x3F3F3F adds at most 63
      // per channel to 0x404080, so blue tops out at 0xBF without carrying into green.
      int rgb = xDel ? 0xFF4A4A55 : 0xFF000000 | 0x404080 + (x.sender().hashCode() & 0x3F3F3F);
      gfx.fill(xx + 4, y + 2, xx + 22, y + ROW_H - 4, rgb);
      String ini = xDel ? "?" : x.sender().isEmpty() ? "?" : x.sender().substring(0, 1).toUpperCase();
      gfx.centeredText(font, ini, xx + 13, y + 7, xDel ? 0xFF9A9AA5 : 0xFFFFFFFF);
      // Small red badge on the avatar corner for a blocked sender.
      if (xBan) {
        gfx.fill(xx + 15, y + ROW_H - 11, xx + 22, y + ROW_H - 4, 0xFF161638);
        gfx.fill(xx + 16, y + ROW_H - 10, xx + 21, y + ROW_H - 5, 0xFFE04040);
        gfx.fill(xx + 17, y + ROW_H - 8, xx + 20, y + ROW_H - 7, 0xFFFFFFFF);
      }
      boolean unread = (x.flags() & MailServer.F_UNREAD) != 0;
      int nameCol = xDel ? 0xFF77778A : xBan ? 0xFFB06060 : unread ? 0xFFFFFFFF : 0xFFAAAAAA;
      String nm = ell(font, shown(x), 120);
      gfx.text(font, nm, xx + 27, y + 3, nameCol, false);
      // Strikes through a blocked sender's name.
      if (xBan) gfx.fill(xx + 27, y + 7, xx + 27 + font.width(nm), y + 8, 0xFFB06060);
      gfx.text(font, ell(font, preview(x), 120), xx + 27, y + 13, 0xFF8888AA, false);
      if (unread) gfx.fill(xx + LIST_W - 8, y + 3, xx + LIST_W - 4, y + 7, 0xFFFF5555);
      if (x.state() == 1) gfx.text(font, "✔", xx + LIST_W - 12, y + 12, 0xFF888899, false);
    }
    gfx.disableScissor();
    if (maxScroll > 0) {
      // The thumb height is proportional to the visible share, with a minimum of 10; 12 messages
      // give 142 * 6 / 12 = 71.
      int th = Math.max(10, (ROWS * ROW_H - 2) * ROWS / l.size()),
          ty0 = ly + (int) ((ROWS * ROW_H - 2 - th) * (scrollF / (float) maxScroll));
      gfx.fill(lx + LIST_W + 3, ly, lx + LIST_W + 5, ly + ROWS * ROW_H - 2, 0x40FFFFFF);
      gfx.fill(lx + LIST_W + 3, ty0, lx + LIST_W + 5, ty0 + th, 0xCCAABBFF);
    }

    // ---------- detail ----------
    int rx = s.px + 188;
    // The detail pane starts 10 pixels to the right and moves into place as detK reaches 1.
    int ox = (int) ((1f - detK) * 10);
    // The link hit box is rebuilt every frame, so click and tooltip only react to a link row drawn
    // in the last frame.
    linkY1 = -1;
    for (AbstractWidget w : baseWidgets) w.visible = false;
    // Completes openChat: once a CHAT message from the chosen player exists, it is selected and
    // the request is cleared; until then it stays pending.
    if (openName != null) {
      for (Msg x : l) if (x.kind() == MailServer.CHAT && x.sender().equals(openName)) { selId = x.id(); detK = 0f; openName = null; m = x; convH = -1; break; }
    }
    boolean hasMsg = m != null;
    // Sends at most one mark-read per payload object, so redrawing the same state does not resend
    // it.
    if (hasMsg && (m.flags() & MailServer.F_UNREAD) != 0 && readReq != cacheSt) {
      readReq = cacheSt;
      act(7, 0, "");
    }
    if (hasMsg) {
      fit(gfx, font, shown(m), rx + ox, s.py + 40, 150,
          alpha(detK, deleted(m) ? 0x8A8A99 : banned(m) ? 0xE06060 : 0xFFFFFF), true);
      del.visible = true;
      boolean link = m.link();
      int top = s.py + 51;
      // Without a link there is no open button, so the conversation runs 19 pixels lower.
      int bot = link ? s.py + 160 : s.py + 179;
      // chat thread, wrapped, with time labels
      java.util.List<net.minecraft.util.FormattedCharSequence> rows = new java.util.ArrayList<>();
      java.util.List<Integer> cols = new java.util.ArrayList<>();
      int linkRow = -1;
      if (m.kind() != MailServer.CHAT) { // player chats have no letter text
        // The letter text wraps to WW - 38 = 194 pixels.
        for (var q : font.split(Component.literal(m.text()), WW - 38)) {
          rows.add(q); cols.add(0xCCCCEE);
        }
        if (link) { linkRow = rows.size(); // address under the text, clicking it opens the page
          rows.add(Component.literal(urlOf(m.kind(), m.id())).getVisualOrderText()); cols.add(0x6699FF); }
        // blank row between the letter and the chat
        if (!m.chat().isEmpty()) { rows.add(FormattedCharSequence.EMPTY); cols.add(0); }
      }
      long prevT = 0; char prevW = 0;
      // When flag bit 0x2000 is set, every chat line gets its own blank row and time label.
      boolean sepAll = (m.flags() & 0x2000) != 0;
      for (String cl : m.chat()) {
        // Lines with no positive stamp get no time label and leave the pause timer unchanged.
        long ts = MailServer.stamp(cl);
        char who = cl.isEmpty() ? 0 : cl.charAt(0);
        // blank row between speakers, or between every line when sepAll is set
        if (prevW != 0 && (who != prevW || sepAll)) { rows.add(FormattedCharSequence.EMPTY); cols.add(0); }
        // time label after a speaker change or a pause of 5 minutes
        if (ts > 0 && (sepAll || who != prevW || ts - prevT >= 300000L)) {
          rows.add(Component.literal(timeLabel(ts)).getVisualOrderText()); cols.add(0x6E6E88);
        }
        if (ts > 0) prevT = ts;
        prevW = who;
        String[] c = chatLine(m, cl);
        Component comp; int col;
        if (c[0] == null) {
          comp = Component.literal(c[1]).withStyle(st -> st.withItalic(true)); col = 0x8888A0;
        } else {
          boolean mine = who == '>';
          comp = Component.literal(c[0] + ": ").withStyle(st -> st.withColor(mine ? 0xFFD84A : 0x88CCFF))
              .append(Component.literal(c[1]));
          col = mine ? 0xEEEEEE : 0xCCCCEE;
        }
        // A chat line whose text equals the message's address becomes the link row, replacing the
        // one under the letter.
        if (link && c[1].equals(urlOf(m.kind(), m.id()))) linkRow = rows.size(); // its address = its link
        for (var q : font.split(comp, WW - 38)) { rows.add(q); cols.add(col); }
      }
      // a link must be clickable even if no chat line carries the URL
      if (link && linkRow < 0) {
        linkRow = rows.size();
        rows.add(Component.literal(urlOf(m.kind(), m.id())).getVisualOrderText());
        cols.add(0x6699FF);
      }
      boolean ghost = (m.flags() & MailServer.F_GHOST) != 0;
      if (m.typing()) { // sender is typing
        // One to three dots, cycling as t advances by 6 per step.
        String dots = ".".repeat(1 + (int) (t / 6f) % 3);
        rows.add(Component.literal(Tr.t("%s is typing", m.sender()) + dots).getVisualOrderText());
        cols.add(0x7777AA);
      } else if (ghost) { rows.add(Component.literal("✔✔ " + Tr.t("Read")).getVisualOrderText()); cols.add(0x7777AA); }
      if (deleted(m)) {
        rows.add(Component.literal(Tr.t("This account has been deleted.")).withStyle(st -> st.withItalic(true))
            .getVisualOrderText());
        cols.add(0x8A8A99);
      } else if (banned(m)) {
        rows.add(Component.literal(Tr.t("This account has been blocked for violating the rules."))
            .withStyle(st -> st.withItalic(true)).getVisualOrderText());
        cols.add(0xE06060);
      }
      String shownAi = MailAiDisplay.status(m.aiStatus(), m.aiModel());
      if (!shownAi.isEmpty()) {
        for (var q : font.split(Component.literal(shownAi), WW - 38)) {
          rows.add(q);
          cols.add(0x88BBAA);
        }
      }
      // Each row is 10 pixels high, and convMax is how far the content overflows the viewport.
      int total = rows.size() * 10;
      convMax = Math.max(0, total - (bot - top));
      // A new message or a change in content height resets the scroll. A fresh message with no
      // chat starts at the top, everything else goes to the end, and only a fresh selection snaps
      // convF instead of animating.
      if (m.id() != convSel || total != convH) { // changed body jumps to the end
        boolean fresh = m.id() != convSel;
        convSel = m.id(); convH = total; convT = fresh && m.chat().isEmpty() ? 0 : convMax;
        if (fresh) convF = convT;
      }
      convT = Mth.clamp(convT, 0, convMax);
      convF = s.smooth(convF, convT, 16f);
      if (Math.abs(convF - convT) < 0.5f) convF = convT;
      gfx.enableScissor(rx - 2, top, rx + WW - 32, bot);
      for (int i = 0; i < rows.size(); i++) {
        int y = top + 1 + i * 10 - Math.round(convF);
        // Rows fully outside the viewport are skipped; the scissor clips the rest.
        if (y < top - 10 || y > bot) continue;
        int c = cols.get(i);
        if (i == linkRow) {
          String lt = urlOf(m.kind(), m.id());
          int lw = font.width(lt);
          boolean lh = !covered && mx >= rx && mx < rx + lw && my >= Math.max(y, top) && my < Math.min(y + 10, bot);
          c = lh ? 0xAACCFF : 0x6699FF; // underlined link, brighter on hover
          gfx.fill(rx + ox, y + 9, rx + ox + lw, y + 10, alpha(detK, c));
          // The hit box covers only the visible part of the link row.
          if (y + 10 > top && y < bot) { linkX0 = rx; linkX1 = rx + lw;
            linkY0 = Math.max(y, top); linkY1 = Math.min(y + 10, bot); }
        }
        gfx.text(font, rows.get(i), rx + ox, y, alpha(detK, c), false);
      }
      gfx.disableScissor();
      if (convMax > 0) { // thin scroll indicator
        // Thumb height is vh² / total with a minimum of 8; a 128-pixel view over 300 pixels of
        // content gives 54.
        int vh = bot - top, th = Math.max(8, vh * vh / total),
            ty0 = top + (int) ((vh - th) * (convF / (float) convMax));
        gfx.fill(rx + 197, top, rx + 198, bot, 0x30FFFFFF);
        gfx.fill(rx + 197, ty0, rx + 198, ty0 + th, 0xAAAABBFF);
      }
      // The open button shows for links but stays disabled while the account is blocked.
      if (link) { openBtn.visible = true; openBtn.active = lock <= 0; }
      // With the no-reply flag set, both the chat input and its button stay hidden.
      chatBox.visible = chatSend.visible = (m.flags() & MailServer.F_NOREPLY) == 0; // broadcast has no input
      chatSend.active = !chatBox.getValue().isBlank();
    } else {
      gfx.text(font, Tr.t("Select a message"), rx, s.py + 40, 0xFF666688, false);
      // Without a selection the chat box is hidden, so it loses focus.
      if (s.getFocused() == chatBox) s.focusWidget(null);
    }

    // ---------- write to a player ----------
    fit(gfx, font, Tr.t("Write to a player:"), s.px + LIST_X, s.py + 194, 166, 0xFF8888AA, false);
    List<String> o = others();
    String nm = o.isEmpty() ? Tr.t("(nobody online)") : o.get(Math.floorMod(nameIdx, o.size()));
    fitC(gfx, font, nm, s.px + 76, s.py + 209, 84, 0xFFFFFFFF);
    // Arrows are only useful with more than one other player online.
    write.active = !o.isEmpty(); prev.active = next.active = o.size() > 1;

    prev.visible = next.visible = write.visible = true;
  }

  private void renderWeb(GuiGraphicsExtractor gfx, Font font, Msg m, int lock, int mx, int my,
      float t, float dt) {
    // Each frame the page widgets start hidden and are shown again below only when the page is
    // ready for input.
    gfx.nextStratum();
    for (AbstractWidget w : pageWidgets) w.visible = false;
    // Closes the window when its message is gone or its kind no longer matches the opened page.
    if (webWant && (m == null || m.kind() != webKind)) closeWeb(true); // message vanished

    // Closing eases faster than opening, with a rate of 22 against 15.
    webK = s.smooth(webK, webWant ? 1f : 0f, webWant ? 15f : 22f);
    if (!webWant && webK < 0.02f) webK = 0;
    // Nothing is drawn once the window has fully closed.
    if (webK <= 0.001f) return;

    // page load progress + reload on state change
    if (webWant) {
      // pageK reaches 1 after dt adds up to 0.7. A state change reloads the page from 0.15 instead
      // of from 0.
      pageK = Math.min(1f, pageK + dt / 0.7f);
      if (m != null && m.state() != webState) { webState = m.state(); pageK = 0.15f; }
    }

    clampWindow();
    wx = s.smooth(wx, tx, 30f); wy = s.smooth(wy, ty, 30f);
    // The window keeps animating even when the message is missing, but nothing is drawn for it.
    if (m == null) return;

    // Smoothstep of webK: 0.25 gives 0.156 and 0.5 gives 0.5.
    float e = webK * webK * (3f - 2f * webK);
    int ex = Math.round(wx), ey = Math.round(wy + (1f - webK) * 12f); // slides in from below
    // Stored for the hit tests and for the loading veil drawn later in renderTop.
    curX = ex; curY = ey;
    int rgb = PAGE_RGB[Mth.clamp(webKind, 0, 5)];
    int by = ey + BAR + 1, c0 = by + 28;
    gfx.pose().pushMatrix();
    // Grows from 90% to full size about the window centre as it opens.
    float sc = 0.9f + 0.1f * e;
    com.telmelio.telmelio.compat.GuiCompat.translate(gfx, ex + WW / 2f, ey + WH / 2f, 0);
    gfx.pose().scale(sc, sc);
    com.telmelio.telmelio.compat.GuiCompat.translate(gfx, -(ex + WW / 2f), -(ey + WH / 2f), 0);

    // window
    gfx.fill(ex + 3, ey + 4, ex + WW + 3, ey + WH + 4, 0x66000000);
    gfx.fill(ex + 5, ey + 6, ex + WW + 5, ey + WH + 6, 0x33000000);
    gfx.fillGradient(ex, ey, ex + WW, ey + BAR, 0xFF30313B, 0xFF1E1F27);
    gfx.fill(ex, ey + BAR, ex + WW, ey + WH, PAGE_BG);
    RouletteScreen.border(gfx, ex, ey, WW, WH, 1, 0xFF55566A);

    // title bar + URL bar
    gfx.fill(ex + 1, ey + BAR, ex + WW - 1, ey + BAR + 1, 0xFF14151B);
    gfx.fill(ex + 6, ey + 3, ex + WW - 20, ey + 13, 0xFF3C3D49);
    gfx.text(font, uf("!"), ex + 9, ey + 4, 0xFFFFAA33, false);
    gfx.text(font, uf(font.plainSubstrByWidth("https://" + urlOf(webKind, webId), 188)), ex + 17, ey + 4,
        0xFFC8C9D6, false);
    // close button
    int cl = ex + WW - 14;
    boolean ch = webLive() && mx >= cl && mx < cl + 12 && my >= ey + 2 && my < ey + 14;
    closeHot = s.smooth(closeHot, ch ? 1f : 0f, 18f);
    gfx.fill(cl, ey + 2, cl + 12, ey + 14, RouletteScreen.lerp(0xFF3C3D49, 0xFFD03A48, closeHot));
    ctr(gfx, font, uf("x"), cl + 6, ey + 4, 0xFFFFFFFF);

    // loading bar + page body
    float bar = 1f - (1f - pageK) * (1f - pageK);
    if (pageK < 1f) gfx.fill(ex + 1, ey + BAR, ex + 1 + (int) ((WW - 2) * bar), ey + BAR + 1, 0xFF4D90FE);
    gfx.fillGradient(ex + 1, by, ex + WW - 1, by + 22,
        0xFF000000 | RouletteScreen.mixRgb(rgb, 1.15f), 0xFF000000 | RouletteScreen.mixRgb(rgb, 0.7f));
    // moving shine across the banner
    int sx = ex + 1 + (int) (((t * 0.02f) % 1f) * (WW + 40)) - 40;
    gfx.enableScissor(ex + 1, by, ex + WW - 1, by + 22);
    RouletteScreen.hGradient(gfx, sx, by, sx + 14, by + 22, 0x00FFFFFF, 0x30FFFFFF);
    RouletteScreen.hGradient(gfx, sx + 14, by, sx + 28, by + 22, 0x30FFFFFF, 0x00FFFFFF);
    gfx.disableScissor();
    // While the bank view is open on a pay page, the banner shows a fixed bank address instead of
    // the page title.
    ctr(gfx, font, uf(bankOpen && (webKind == 3 || webKind == 5) ? "telmelio-bank.ru/pay"
        : Tr.t(titleOf(webKind, webId))), ex + WW / 2, by + 7, 0xFFFFFFFF);

    int bx = ex + 10;
    // State 1 means the server has sent a result; it replaces the page body.
    boolean result = m.state() == 1;
    int white = 0xFFE6E7F0, grey = 0xFF9496AE;
    if (result) {
      int ry = c0 + 4;
      boolean bad = m.bad();
      ctr(gfx, font, uf(bad ? Tr.t("Error") : m.good() ? Tr.t("Success") : Tr.t("Done")), ex + WW / 2,
          c0 - 2, bad ? 0xFFFF5C6C : 0xFF4FD08A);
      gfx.textWithWordWrap(font, uf(m.result()), bx, ry + 12, WW - 20,
          bad ? 0xFFFF5C6C : m.good() ? 0xFF4FD08A : 0xFFFFB050);
    } else switch (webKind) {
      case 1 -> {
        ctr(gfx, font, uf(Tr.t("CONGRATULATIONS!")), ex + WW / 2, c0, 0xFFFF6B6B);
        ctr(gfx, font, uf(Tr.t("You won %s coins!", m.extra())), ex + WW / 2, c0 + 11, white);
        gfx.text(font, uf(Tr.t("Card number")), bx, c0 + 25, grey, false);
        gfx.text(font, uf(Tr.t("Code")), bx + 114, c0 + 25, grey, false);
        // urgency timer
        int left = (int) Math.max(0, 299 - (t / 20f) % 300);
        gfx.text(font, uf(Tr.t("Offer ends in %s:%s", left / 60, String.format("%02d", left % 60))), bx, c0 + 80,
            0xFFFF8A80, false);
      }
      case 2 -> {
        ctr(gfx, font, uf(Tr.t("Suspicious login detected!")), ex + WW / 2, c0, 0xFFFF6B6B);
        ctr(gfx, font, uf(Tr.t("Press the button, we text you a code.")), ex + WW / 2, c0 + 11, white);
        gfx.text(font, uf(Tr.t("Code:")), bx, c0 + 51, grey, false);
      }
      case 3 -> { // QUICK PAY
        if (m.stage() == 1) { // sms code
          drawSms(gfx, m, bx, c0, ex);
        } else if (bankOpen) { // bank app opened over the page
          drawBank(gfx, m, bx, c0, ex);
        } else {
          gfx.text(font, uf(Tr.t("Transfer to:")), bx, c0, grey, false);
          gfx.text(font, uf(m.sender()), bx, c0 + 11, white, false);
          gfx.pose().pushMatrix();
          com.telmelio.telmelio.compat.GuiCompat.translate(gfx, bx, c0 + 24, 0);
          gfx.pose().scale(1.6f, 1.6f);
          gfx.text(font, uf(m.extra() + Tr.t(" coins")), 0, 0, 0xFF4FD08A, false);
          gfx.pose().popMatrix();
          gfx.text(font, uf(Tr.t("Fee: 0 coins. Secure transfer.")), bx, c0 + 44, grey, false);
        }
      }
      case 5 -> { // free roulette
        if (m.stage() == 1) { drawSms(gfx, m, bx, c0, ex); break; }
        if (bankOpen) { drawBank(gfx, m, bx, c0, ex); break; }
        ctr(gfx, font, uf(Tr.t("WIN UP TO 1 000 000 COINS")), ex + WW / 2, c0, 0xFFFF6FA8);
        for (int i = 0; i < 12; i++) { // roulette strip
          // Hue steps by about 1/12 per cell and drifts with t, so the strip cycles through
          // colours.
          int hue = (int) ((i * 0.083f + t * 0.01f) % 1f * 360);
          gfx.fill(bx + i * 18 + 1, c0 + 13, bx + i * 18 + 17, c0 + 21,
              0xFF000000 | Mth.hsvToRgb(hue / 360f, 0.7f, 0.95f));
        }
        gfx.text(font, uf(Tr.t("Verification fee: %s%% of balance", m.extra())), bx, c0 + 26, white, false);
        gfx.text(font, uf(Tr.t("(returned together with the prize!)")), bx, c0 + 37, grey, false);
      }
      default -> { }
    }
    // A result that arrives before the final state is shown under the form, except on the SMS
    // step.
    if (!result && m.stage() != 1 && !m.result().isEmpty()) // the sms page draws its result itself
      gfx.textWithWordWrap(font, uf(m.result()), bx, c0 + 90, WW - 20, 0xFFD0B0FF);
    if (lock > 0 && !result) {
      String lk = Tr.t("ACCOUNT BLOCKED %s:%s", lock / 20 / 60, String.format("%02d", lock / 20 % 60));
      ctr(gfx, font, uf(lk), ex + WW / 2, ey + WH - 12, 0xFFFF5C6C);
    }
    gfx.pose().popMatrix();

    // page widgets only once page is on screen
    boolean on = webWant && webK > 0.88f && pageK > 0.6f;
    if (on) {
      // Actions need the account not to be blocked and flag bit 0x8000 to be clear.
      boolean can = lock <= 0 && (m.flags() & 0x8000) == 0;
      if (result) {
        act.visible = true; // single close button
        act.setMessage(Component.literal(Tr.t("CLOSE TAB"))); act.active = true;
        act.setX(bx); act.setY(c0 + 62); act.setWidth(212);
      } else if (!result) {
        act.visible = true;
        act.setX(bx); act.setWidth(212);
        switch (webKind) {
          case 1 -> {
            cardBox.visible = true;
            codeBox.visible = true;
            cardBox.setX(bx); cardBox.setY(c0 + 35);
            codeBox.setX(bx + 114); codeBox.setY(c0 + 35); codeBox.setWidth(40);
            act.setMessage(Component.literal(Tr.t("CLAIM PRIZE")));
            act.active = can && !cardBox.getValue().isEmpty() && !codeBox.getValue().isEmpty();
            act.setY(c0 + 56);
          }
          case 2 -> {
            act2.visible = true;
            codeBox.visible = true;
            act2.setMessage(Component.literal(Tr.t("SEND ME A CODE")));
            act2.setWidth(212); act2.setX(bx); act2.setY(c0 + 26); act2.active = can;
            codeBox.setX(bx + 34); codeBox.setY(c0 + 47); codeBox.setWidth(50);
            act.setMessage(Component.literal(Tr.t("CONFIRM CODE")));
            act.active = can && !codeBox.getValue().isEmpty(); act.setY(c0 + 66);
          }
          case 3 -> {
            // A change of payment step clears the code box.
            if (m.stage() != payStage) { payStage = m.stage(); codeBox.setValue(""); } // new step -> empty code
            if (m.stage() == 1) { // sms code
              codeBox.visible = true;
              codeBox.setX(bx + 92); codeBox.setY(c0 + 38); codeBox.setWidth(50);
              act.setMessage(Component.literal(Tr.t("CONFIRM CODE")));
              act.active = can && !codeBox.getValue().isEmpty();
              act.setWidth(212); act.setY(c0 + 60);
            } else if (bankOpen) { // payment inside the bank app
              act.setMessage(Component.literal(Tr.t("CONFIRM PAYMENT"))); act.active = can;
              act.setWidth(140); act.setY(c0 + 64);
              act2.visible = true; act2.active = true;
              act2.setMessage(Component.literal(Tr.t("BACK")));
              act2.setX(bx + 144); act2.setY(c0 + 64); act2.setWidth(68);
            } else { // card payment or the bank app
              cardBox.visible = true; codeBox.visible = true;
              cardBox.setHint(Component.literal("000 000 000"));
              cardBox.setX(bx); cardBox.setY(c0 + 56); cardBox.setWidth(110);
              codeBox.setX(bx + 114); codeBox.setY(c0 + 56); codeBox.setWidth(40);
              act.setMessage(Component.literal(Tr.t("PAY BY CARD")));
              act.active = can && !cardBox.getValue().isEmpty() && !codeBox.getValue().isEmpty();
              act.setWidth(104); act.setY(c0 + 56 + 17);
              act2.visible = true; act2.active = can; // opens the bank app
              act2.setMessage(Component.literal(Tr.t("FAST PAYMENT")));
              act2.setX(bx + 108); act2.setY(c0 + 56 + 17); act2.setWidth(104);
            }
          }
          case 5 -> { // free roulette
            // Same layout as kind 3, with the card row 6 pixels higher to leave room for the
            // roulette strip.
            if (m.stage() != payStage) { payStage = m.stage(); codeBox.setValue(""); } // new step -> empty code
            if (m.stage() == 1) { // sms code
              codeBox.visible = true;
              codeBox.setX(bx + 92); codeBox.setY(c0 + 38); codeBox.setWidth(50);
              act.setMessage(Component.literal(Tr.t("CONFIRM CODE")));
              act.active = can && !codeBox.getValue().isEmpty(); act.setWidth(212); act.setY(c0 + 60);
            } else if (bankOpen) { // payment inside the bank app
              act.setMessage(Component.literal(Tr.t("CONFIRM PAYMENT"))); act.active = can;
              act.setWidth(140); act.setY(c0 + 64);
              act2.visible = true; act2.active = true;
              act2.setMessage(Component.literal(Tr.t("BACK")));
              act2.setX(bx + 144); act2.setY(c0 + 64); act2.setWidth(68);
            } else { // card payment or the bank app
              cardBox.visible = true; codeBox.visible = true;
              cardBox.setHint(Component.literal("000 000 000"));
              cardBox.setX(bx); cardBox.setY(c0 + 50); cardBox.setWidth(110);
              codeBox.setX(bx + 114); codeBox.setY(c0 + 50); codeBox.setWidth(40);
              act.setMessage(Component.literal(Tr.t("PAY BY CARD")));
              act.active = can && !cardBox.getValue().isEmpty() && !codeBox.getValue().isEmpty();
              act.setWidth(104); act.setY(c0 + 50 + 17);
              act2.visible = true; act2.active = can;
              act2.setMessage(Component.literal(Tr.t("FAST PAYMENT")));
              act2.setX(bx + 108); act2.setY(c0 + 50 + 17); act2.setWidth(104);
            }
          }
          default -> act.visible = false;
        }
      }
    }
  }

  // --- the web page draws last, above everything else ---

  /** Draws the floating windows, their widgets and the loading veil, each in its own stratum. */
  @Override
  void renderTop(GuiGraphicsExtractor gfx, int mx, int my, float t, float pt) {
    // Page widgets are drawn after the windows, so they sit above the page body, and the loading
    // veil comes after both.
    drawWindows(gfx, mx, my, t, pt);
    gfx.nextStratum();
    gfx.pose().pushMatrix();
    com.telmelio.telmelio.compat.GuiCompat.translate(gfx, 0, 0, 650);
    for (AbstractWidget w : pageWidgets)
      if (w.visible) w.extractRenderState(gfx, mx, my, pt);
    site.renderTop(gfx, mx, my, pt);
    gfx.nextStratum();
    com.telmelio.telmelio.compat.GuiCompat.translate(gfx, 0, 0, 260);
    renderVeil(gfx, mx, my, t, pt);
    gfx.nextStratum();
    gfx.pose().popMatrix();
  }

  /** Loading placeholder over the page body. */
  private void renderVeil(GuiGraphicsExtractor gfx, int mx, int my, float t, float pt) {
    // Skips drawing while the window is closed and before the window has ever been placed.
    if (webK <= 0.02f || Float.isNaN(wx)) return;
    // The veil stays fully opaque until pageK reaches 0.5, then fades out with smoothstep; pageK
    // 0.75 gives an alpha of 0.5.
    float k = Mth.clamp((pageK - 0.5f) / 0.5f, 0f, 1f);
    float a = 1f - k * k * (3f - 2f * k); // fades out as the page lands
    if (a <= 0.02f) return;
    int ex = curX, ey = curY;
    int by = ey + BAR + 1, x0 = ex + 1, x1 = ex + WW - 1, y0 = by + 22, y1 = ey + WH - 1;
    gfx.fill(x0, y0, x1, y1, (int) (255 * a) << 24 | 0x1C1E29);
    int shine = ex + (int) (((t * 0.04f) % 1f) * (WW + 60)) - 30;
    int[] w = {150, 110, 180, 90};
    for (int i = 0; i < w.length; i++) { // skeleton bars
      int yy = y0 + 12 + i * 16;
      int c = (int) (255 * a) << 24 | 0xDADCE6;
      gfx.fill(ex + 10, yy, ex + 10 + w[i], yy + 8, c);
      int sa = (int) (120 * a);
      if (sa > 8) { // moving shine on each bar
        gfx.enableScissor(ex + 10, yy, ex + 10 + w[i], yy + 8);
        RouletteScreen.hGradient(gfx, shine, yy, shine + 14, yy + 8, 0xFFFFFF, sa << 24 | 0xFFFFFF);
        RouletteScreen.hGradient(gfx, shine + 14, yy, shine + 28, yy + 8, sa << 24 | 0xFFFFFF, 0xFFFFFF);
        gfx.disableScissor();
      }
    }
  }

  /** Corner toast for a new message: slides in, stays, slides out. */
  static void renderToast(GuiGraphicsExtractor gfx) {
    // toastTicks counts down. The toast slides in while tt falls from 140 to 130 and slides out
    // over its last 10 ticks.
    if (ClientExtra.ytHideToast()) return;
    if (ClientExtra.toastTicks <= 0) return;
    Minecraft mc = Minecraft.getInstance();
    // Subtracting the partial tick makes the slide smooth between ticks.
    float tt = Math.max(0, ClientExtra.toastTicks - mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
    float in = Mth.clamp((140f - tt) / 10f, 0f, 1f);  // slide in
    float out = Mth.clamp(tt / 10f, 0f, 1f);           // slide out at the end
    float k = Math.min(in, out); k = k * k * (3f - 2f * k);
    // At tt = 135 the slide-in is at 0.5 and smoothstep keeps it there, so the toast shows 81 of
    // its 162 pixels including the margin.
    int w = 156, h = 28, x = mc.getWindow().getGuiScaledWidth() - Math.round((w + 6) * k), y = 6;
    gfx.fill(x, y, x + w, y + h, 0xE01A1A3C);
    RouletteScreen.border(gfx, x, y, w, h, 1, 0xFFFFD84A);
    gfx.text(mc.font, Tr.t("✉ New message"), x + 6, y + 5, 0xFFFFD84A, false);
    gfx.text(mc.font, mc.font.plainSubstrByWidth(Tr.dec(ClientExtra.toastText), w - 12), x + 6, y + 16, 0xFFFFFFFF, false);
  }

  // --- modal windows: the web page and the live site ---

  boolean modalOpen() { return webWant || webK > 0.02f || site.isOpen(); }

  /**
   * When the site browser is open, input goes to its widgets; otherwise it goes to the page
   * widgets.
   */
  private List<AbstractWidget> modalWidgets() {
    return site.isOpen() ? site.widgets : pageWidgets;
  }

  private void modalWidgetClick(List<AbstractWidget> list, double mx, double my, int button) {
    s.focusWidget(null);
    // Widgets are walked from last to first, so later-added ones win on overlap. Focus is dropped
    // first and only given to a widget that handles the click.
    for (int j = list.size() - 1; j >= 0; j--) {
      AbstractWidget widget = list.get(j);
      if (!widget.visible || !widget.isMouseOver(mx, my)) continue;
      if (widget.mouseClicked(com.telmelio.telmelio.compat.InputCompat.mouse(mx, my, button), false)) {
        s.focusWidget(widget);
        return;
      }
    }
  }

  /** Draws the web page and then the live site window, each in its own stratum. */
  private void drawWindows(GuiGraphicsExtractor gfx, int mx, int my, float t, float pt) {
    List<Msg> l = msgs();
    Msg wm = webMsg(l);
    boolean init = ClientExtra.get(2) != null;

    // mail page
    gfx.nextStratum();
    gfx.pose().pushMatrix();
    com.telmelio.telmelio.compat.GuiCompat.translate(gfx, 0, 0, 450);
    renderWeb(gfx, mc.font, wm, lockLeft(), mx, my, t, s.dt());

    // the live site window on top
    if (site.isOpen()) {
      boolean exists = false;
      // The site window closes when its SITE message is gone, but only once mail state exists, so
      // an empty client state does not close it.
      for (Msg x : l) if (x.id() == site.msgId() && x.kind() == MailServer.SITE) exists = true;
      if (!exists && init) site.close(true); // message vanished (or mail filter hides it)
    }
    // The site's address and title always use kind 4.
    site.render(gfx, mx, my, t, s.dt(), urlOf(4, site.msgId()),
        Tr.t(titleOf(4, site.msgId())));
    gfx.nextStratum();
    gfx.pose().popMatrix();
  }

  boolean modalInside(double mx, double my) {
    return site.inside(mx, my) || inWindow(mx, my);
  }

  @Override boolean hideQuit() { return false; }

  private boolean modalHeld;

  boolean modalClick(double mx, double my, int button) {
    // Outside the windows, button 1 ends any hold and clears focus from a window widget; the click
    // is then not consumed.
    if (!modalInside(mx, my)) {
      if (button == 1) {
        modalHeld = false;
        if (modalWidgets().contains(s.getFocused())) s.focusWidget(null);
      }
      return false;
    }
    // Inside a window every click is swallowed, but only button 1 acts.
    if (button != 1) return true;
    modalHeld = true;
    if (site.inside(mx, my)) {
      // A click the site or page does not handle goes to the widget under the cursor.
      if (site.live() && !site.click(mx, my))
        modalWidgetClick(site.widgets, mx, my, button);
    } else if (webLive() && !click(mx, my))
      modalWidgetClick(pageWidgets, mx, my, button);
    return true;
  }

  /** Routes drags that started in or over a modal window. */
  boolean modalDrag(double mx, double my, int button) {
    if (!modalHeld && !modalInside(mx, my)) return false;
    // Only button 1 moves a window. Once a press started inside, drags stay consumed even when
    // they leave the window.
    if (button == 1) dragAt(mx, my, button);
    return true;
  }

  boolean modalRelease() {
    boolean held = modalHeld;
    modalHeld = false;
    // release() runs only when the press began inside a window.
    if (held) release();
    return held;
  }

  /** Swallows the wheel over a modal window. */
  boolean modalScroll(double mx, double my) {
    return modalInside(mx, my);
  }

  /** Routes keys to the focused widget of the open modal window. */
  boolean modalKey(int keyCode, int scanCode, int modifiers) {
    if (!modalOpen()) return false;
    // ESC closes the topmost window
    if (keyCode == 41) { escape(); return true; }
    List<AbstractWidget> list = modalWidgets();
    // Other keys reach a window only while one of its widgets has focus.
    if (!list.contains(s.getFocused())) return false;
    // Tab/Shift+Tab cycle the focused window's widget list
    if (keyCode == 43) {
      int i = list.indexOf(s.getFocused());
      int d = (modifiers & 1) != 0 ? -1 : 1; // Shift
      // Steps through the list in the chosen direction with wraparound and focuses the first
      // visible widget; if none is visible, focus does not change.
      for (int k = 1; k <= list.size(); k++) {
        AbstractWidget next = list.get(Math.floorMod(i + d * k, list.size()));
        if (next.visible) { s.focusWidget(next); break; }
      }
      return true;
    }
    for (AbstractWidget w : list)
      if (w.visible && s.getFocused() == w) {
        w.keyPressed(new net.minecraft.client.input.KeyEvent(keyCode, scanCode, modifiers));
        return true;
      }
    return false;
  }

  /** Routes typed characters into the focused textbox of a modal window. */
  boolean modalChar(char c, int modifiers) {
    if (!modalOpen()) return false;
    // Only the focused, visible widget of the current window gets the character.
    for (AbstractWidget w : modalWidgets())
      if (w.visible && s.getFocused() == w) {
        w.charTyped(new net.minecraft.client.input.CharacterEvent(c));
        return true;
      }
    return false;
  }

  /** Drops the cached mail state and closes the windows. */
  void ytReset() {
    // Clearing cacheSt makes the next msgs() call rebuild the list from the current payload.
    cacheSt = null;
    selId = -1;
    modalHeld = false;
    closeWeb(true);
    site.close(true);
  }

  private static boolean ytAdd(java.util.List<Msg> list, Msg msg) {
    // When recording mode is on, only messages that RecordingMail marks visible are added to the
    // list.
    return (!com.telmelio.telmelio.client.youtube.YouTubeMode.enabled()
            || com.telmelio.telmelio.common.data.RecordingMail.visible(msg.kind(), msg.flags()))
        && list.add(msg);
  }

}
