/*
 * Runs a per-player in-game mailbox kept in a server-side cache keyed by player UUID: box loads or
 * creates it from the player's persistent data, and save writes it back every second from tick, on
 * every client sync and on disconnect. tick drains each box's timed Later queue on every server
 * tick and, once a second, queues NPC replies, ticks sites and spawns a new random offer when the
 * scheduled time has passed. spawn picks a letter kind and a sender persona. action routes client
 * commands into the prize, SMS-code, card-payment, site and chat flows; most of these finish in
 * delayed callbacks that first check that the same Msg object is still in the box. send flattens
 * the whole box into parallel integer and string lists and sends them to the client as one
 * payload.
 */
package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.config.GameplayConfig;
import com.telmelio.telmelio.common.config.MailAiConfig;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.Cards;
import com.telmelio.telmelio.common.value.Econ;
import com.telmelio.telmelio.common.value.FakeStreamers;
import com.telmelio.telmelio.common.value.ItemValues;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.PlayerMessages;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Почтовый сервер Telmelio: письма, переписка с NPC и игроками, SMS-коды, платежи и переводы. */
public final class MailServer {
    /**
     * Letter kinds stored in Msg.kind. spawn draws INFO, PRIZE, CODE, LOAN, SITE and FREE at
     * random, while CHAT is only created by playerThread for threads between real players.
     */
    public static final int INFO=0,PRIZE=1,CODE=2,LOAN=3,SITE=4,FREE=5,CHAT=6;
    /**
     * Bits stored in Msg.flags. send adds more bits only to the copy it sends: 0x8000 while a
     * payment runs, the site variant in bits 24..27 and the mirror in bits 28..30. F_GHOST and
     * F_NOREPLY are also computed only there. 0x10000 marks recording demo letters. F_DELETED is
     * bit 14.
     */
    public static final int F_BANNED=1,F_VERIFIED=2,F_UNREAD=4,F_BAD=512,F_GOOD=1024,F_PLAYER=2048,F_GHOST=4096,
            F_NOREPLY=8192,F_DELETED=1<<14;
    /**
     * Joins chat lines and site log lines into one string in send. Text typed by a player passes
     * through clean, which drops every char below 0x20, so it cannot contain this separator.
     */
    public static final char CHAT_SEP='\u001E';
    /** Кого изображает отправитель: друг, мошенник, «Бист», банк, хост события, официальный бот, SMS и живой игрок. */
    private static final char P_FRIEND='F',P_SCAM='S',P_BEAST='B',P_BANK='K',P_HOST='H',P_OFFICIAL='O',P_SMS='M',P_PLAYER='P';
    /**
     * Applied with Coins.lock by drain after its last theft. At 20 ticks per second, 6000 ticks is
     * the five minutes named in the bank notice.
     */
    public static final long LOCK_TICKS = 6000; // 5 минут после подозрительных платежей
    /**
     * MAX is how many letters a box keeps. The next random letter comes MAIL_MIN_TICKS plus a
     * random part below MAIL_RANDOM_TICKS later, so between 10 and just under 20 minutes.
     */
    private static final int MAX=24, MAIL_MIN_TICKS=12000, MAIL_RANDOM_TICKS=12000;
    /**
     * A freshly created box gets its first letter 6000 ticks (5 minutes) after creation. tick
     * spawns nothing while 3 or more letters are unread.
     */
    private static final int FIRST_MAIL_TICKS=6000, MAX_UNREAD=3;

    /**
     * First names for honestName. They are also the base for the scam names that imitate an honest
     * nick.
     */
    private static final String[] FIRST={"Masha","Oleg","Lena","Dima","Kolya","Sasha","Anya","Igor","Katya","Pasha",
        "Vova","Nastya","Max","Alex","Steve","Tom","Ira","Misha","Yulia","Artem","Sveta","Denis","Olya","Roma"};
    /**
     * Optional surnames that honestName appends in 60% of its non-streamer cases.
     */
    private static final String[] LAST={"_Builder","_Stone","_Miner","Farmer","_Craft","Smith","Woods","_Redstone",
        "_Fisher","Brick","_Lumber","Baker","_Smith","Hill","_Garden","River"};
    /**
     * scamName builds prefix + core + suffix. Three of the 17 prefixes are empty, so about 18% of
     * these nicks start directly with the core word.
     */
    private static final String[] SC_PRE={"xX_","Pro","Gift","Free","Rich","Lucky","Real","Mr","Top","VIP",
        "Crypto","Big","Fast","Mega","","","" }; // пустые чаще = ник без префикса
    /**
     * Core words; one is always present in a composed scam nick.
     */
    private static final String[] SC_CORE={"Diamond","Coins","Money","Drop","Cash","Admin","Gamer","Craft","Boss","Miner",
        "Trader","Bonus","Dima","Kolya","Steve","Alex","Creeper","Zombie","Ender","Nether","Gold","Loot"};
    /**
     * One empty suffix. When both prefix and suffix come out empty, scamName adds a three-digit
     * number, so the bare core is never used alone.
     */
    private static final String[] SC_SUF={"_Xx","228","777","1337","_Official","Pro","_RU","2009","_TV","_Shop",
        "x","666","_King","_YT","99","" };
    /**
     * beastName joins one entry from each of BEAST_A, BEAST_B and BEAST_C into one sender name.
     */
    private static final String[] BEAST_A={"Mister","Mr","Mistr","Mister_","MR","mister ","Mr.","Misterr"};
    private static final String[] BEAST_B={"Beast","Bseat","Beest","Be4st","Bist","Best","Biest","Beastt","B3ast","Bomj"};
    private static final String[] BEAST_C={"","","_Official","Giveaway","_Real","TV","2024"," Gifts","_Prize","Team"};

    // ---- поддельные банки, хосты событий, магазины ----
    private static final String[] FAKE_BANK={"Wells Forg3","JPMinecr4ft","Bank 0f Overworld","Craftibenk","Crafti-bank","Craftibank_Security","CraftiBank Help","Crafttibank","Craftlbank","Craftibank Supp0rt","Craftibank.Verify","Kraftibank"};
    /**
     * Senders of the honest FREE roulette letters; freePaid upper-cases them and replaces spaces
     * with hyphens for the bank label.
     */
    private static final String[] HOSTS={"Village Fair","Builders Guild","Miners Club","Spawn Market","Server Events Club","Lucky Wheel Club"};
    /**
     * Merchant labels for card-theft bank notes. In the CODE flow m.wfee stores an index into this
     * array.
     */
    private static final String[] SHOPS={"MC*GIFTCARDS","PAYCRAFT*SHOP","NETHER-STORE","SKINS4YOU","ENDER-PAY"};

    /**
     * Sender name of the official bank thread that every bankNote goes to.
     */
    private static final String MY_BANK="Craftibank";
    private static final String SUPPORT="Telmelio Support";
    private static final String EVENTS="Telmelio Events";

    // ---- тексты писем ----
    private static final String[] LOAN_SCAM={"Bro lend me %s coins, I will return it x2 later, promise!","Hi, it's mom, this is my new number. My phone broke, urgently send %s coins, I will explain later!","Selling elytra cheap! Prepayment %s coins and I drop it right at your house.","Telmelio Security: your account is hacked! Move %s coins to a safe account right now.","Bro, I'm stuck in the Nether, need %s coins for a totem, I will return x3!","I'm a server admin. Pay %s coins for a check, or your account will be wiped."};
    /**
     * Row 0 of SITE_TXTS, used for site variant 0.
     */
    private static final String[] SITE_TXT={"Look what a cool site! Super expensive items for pennies, 99.9% chance for a legendary drop!","Yo, new case site gives x3 on the first deposit! Totally legit, I already got an elytra.","Netherite set from one case! Check it out quick, the promo ends today!"};
    /** Тексты приглашений по виду сайта (индекс = variant). */
    private static final String[][] SITE_TXTS={SITE_TXT,
        {"Bro, I put my coins into an investment site and it gives profit every few seconds! I already doubled my balance, try it!","Passive income for everyone: deposit coins and watch them grow. Withdraw any time!","My friend earned a netherite set from a coin fund in one evening. Here is the link, the minimum deposit is small."},
        {"New slots site pays out like crazy, I won x5 on the third spin! Here is the link.","Slots with real payouts! I hit three diamonds yesterday, go try.","Bonus for new players today only: spin the slots and withdraw instantly."},
        {"Everything is 70 percent off on this site! Diamonds and golden apples for pennies, delivery in a minute.","Clearance sale: the shop is closing, all items almost free! Hurry up.","Found a site where villagers sell stuff super cheap. I already ordered some."},
        {"Crash game that actually pays! I cashed out at x5 three times in a row.","Rocket game: just press cash out in time. Easy money, here is the link.","Crash with a +100 percent bonus on the first deposit, today only!"},
        {"Dice site with instant withdrawals, I rolled a stack of diamonds in ten minutes.","Provably fair dice! Choose your chance and roll, payouts are instant.","Bro, found a dice site where you basically cannot lose. Check it."},
        {"Mines game: open cells and avoid bombs, I already made x20!","This mines site is so easy, the bombs are always in the corners lol.","New mines site gives free balance to new players. Try it."},
        {"Upgrade site: put a diamond, get an elytra! It worked for me twice.","Turned 1 diamond into a netherite ingot on this upgrade site, insane!","Item upgrade with a 75 percent chance, best site ever."},
        {"Lottery with a draw every minute, my friend hit the jackpot yesterday!","Tickets are cheap and the jackpot is huge. Buy a couple, you never know.","Daily lottery, the jackpot is x60! Here is the link."},
        {"CHEGOCOIN is pumping right now! Buy before it goes to the moon.","Crypto exchange for Minecraft coins, I made +300 percent in an hour!","Trading CHG on this exchange, the price only goes up. Get in early!"},
        {"Rent a mining rig and earn coins every minute while you sleep!","Cloud mining farm: the rig pays for itself in a few minutes. Totally passive.","I bought two ASICs on this mining site and now get coins every minute."},
        {"Mob battle betting! Zombies vs skeletons, the odds are crazy high.","Betting site with live mob fights, I won x4 on creepers today.","Bet on mob battles, payouts are instant. Here is my link."},
        {"Wheel of fortune that pays x5! I spun it ten times and I am up big.","Free spins on the wheel for new players, try your luck!","Fortune wheel site, my friend hit x5 twice in a row."},
        {"Plinko site! Drop the ball and hit x29, it is so satisfying.","Plinko with high risk mode pays like crazy, try it.","I turned 100 coins into 2900 on plinko, here is the link."}};
    /**
     * Two %s each: the streamer name, then the prize amount in m.extra.
     */
    private static final String[] STREAM_PRIZE_TXT={"Hi! It's %s. You won the giveaway on my stream: %s coins! Send your card number and code to receive the prize.","%s here! Congrats, your nick was picked in the stream giveaway. Prize: %s coins. Confirm with your card code!","Yo, it's %s, I saw you on my stream! You won %s coins, just verify your card and I'll send it."};
    /**
     * One %s: the fake streamer name that is also the sender.
     */
    private static final String[] STREAM_FREE_TXT={"Stream roulette with %s! Entry is cheap, the prize pool is huge. Join while the stream is live!","%s is giving away coins live! Pay a small entry fee and spin the stream wheel.","Official %s giveaway: netherite and coins for viewers. The entry fee is refunded x10!"};
    /**
     * Scam roulette texts with no placeholders; the entry percentage lives in m.extra.
     */
    private static final String[] FREE_TXT={"FREE roulette with coins and awesome items! To claim your prize, first pay the verification fee.","You are our 1000th player! Spin the roulette for free, just confirm your account with a small fee.","Streamer giveaway: everyone who joins the roulette gets a prize! Small fee for the anti-bot check."};
    /**
     * Texts of the fake-bank CODE letters, which ask for the code that action case 2 later sends
     * to the player.
     */
    private static final String[] CODE_TXT={"Someone is trying to pay with your card right now! Press SEND ME A CODE and enter the SMS code here to CANCEL the payment.","Bank Security: someone is withdrawing all your coins right now! Confirm the code we send to cancel the operation.","Your account will be blocked in 24 hours. To keep it, confirm your identity with the SMS code."};

    /**
     * One letter thread: its offer, chat history, payment and SMS state, and site scratch fields.
     * Several int fields are reused by kind; for CODE, extra holds the numeric code, wamt the
     * amount to be taken and wfee the shop index.
     */
    static final class Msg {
        // Статус и модель ИИ только показываются клиенту и не сохраняются.
        transient String aiStatus = "", aiModel = "";
        /**
         * state becomes 1 through done once the offer is resolved, and action then refuses further
         * payment steps. extra is the offer amount (an entry percentage for FREE, the parsed code
         * for CODE).
         */
        int id,kind,flags,state,extra;
        /**
         * say, reopen, official and scamFate find threads by exact equality on sender. language is
         * this thread's detected conversation locale.
         */
        String sender="",text="",result="",language="",aiEvent="";
        /** Presentation-only AI-authored invitation; the original `text` stays untouched. */
        String displayText="";
        /**
         * npcBalance -1 means the NPC wallet is not seeded yet; npcWallet fills it on first use.
         * loanBackRemaining is the honest repayment still owed; the pending reward and the hurry
         * path both lower it.
         */
        long npcBalance=-1,receivedCoins,returnedCoins,loanBackRemaining;
        /**
         * Day numbers from Econ.today of the last gift request and the last early-return request,
         * so each is tried at most once per day per thread; -1 means never.
         */
        long helpAttemptDay=-1,hurryAttemptDay=-1;
        /**
         * True while the first AI-written invitation is awaited; chat, send and botReply all clear
         * it.
         */
        boolean aiOpening;
        /** Only the offer the player is currently taking; older invitations stay in the immutable thread. */
        String activeOffer="";
        /**
         * typing drives the indicator, replyQueued stops a second reply from being scheduled, and
         * aiInFlight marks an open AI request. ghost means the sender went silent.
         */
        boolean honest, ghost; transient boolean typing,replyQueued,aiInFlight;
        /**
         * Defaults to P_OFFICIAL; add, spawn and reopen overwrite it to choose reply behaviour.
         */
        char persona='O';
        /** Подстатус займа: 0=обычный, 1=мошенник просит ещё, 2=налог на приз, 3=комиссия за вывод. */
        int sub;
        /**
         * pending counts player lines not yet answered (chat refuses more than MAX_PENDING). anger
         * rises with rude lines. lastTpl is the last canned template index, kept so the same one
         * is not repeated.
         */
        int pending,anger,replies,lastTpl=-1;
        /**
         * Site and payment scratch values. Of these, send forwards wd, wfee, wamt, dep, out and
         * plays. variant 0..13 picks the site text, and mirror 0..7 fits the three bits send
         * reserves.
         */
        int siteBal,step,variant,wd,wamt,wfee,spins,plays,mirror; long dep,out; boolean bonus;
        /**
         * True from queuePayment until its delayed callback runs; while set, the letter cannot be
         * deleted or acted on again.
         */
        boolean paying;
        /**
         * Server tick counts: a code is accepted from codeReadyAt up to but not including
         * codeExpiresAt, and codeRequestAt is the earliest tick for another request.
         */
        long codeReadyAt, codeExpiresAt, codeRequestAt; // SMS внутри игры: задержка + TTL
        /**
         * Raised on every requestCode, so an older delayed SMS callback sees a different value and
         * does nothing.
         */
        int codeGeneration;
        /**
         * Site log shown to the client; slog() keeps only the last six entries.
         */
        final List<String> slog=new ArrayList<>();
        /**
         * sms is the code currently awaited, and empty means none is pending. cardOwner is the
         * player whose card data was entered, and peer is the other player in a CHAT thread.
         */
        String sms=""; UUID cardOwner; UUID peer;
        /**
         * Each line starts with a direction char ('>' player, '<' sender, '!' server notice, '='
         * incoming from another player) and ends with TIME_SEP plus wall-clock millis. line() caps
         * the list at CHAT_KEEP.
         */
        final List<String> chat=new ArrayList<>();
        SiteServer.St site;
    }
    /**
     * All mail state of one player, cached in BOXES.
     */
    static final class Box {
        /**
         * Newest first: add and bump insert at index 0, and add trims the tail to MAX entries.
         */
        final List<Msg> list=new ArrayList<>();
        /**
         * Delayed callbacks with absolute tick times, run by tick.
         */
        final transient List<Later> later=new ArrayList<>();
        /**
         * Server the box was loaded for. box() reloads from persistent data when it differs, and
         * clear() drops boxes by this field.
         */
        transient MinecraftServer owner;
        /**
         * Set from the first non-blank language detected in any NPC chat; it becomes the default
         * for threads whose own detection fails.
         */
        String language="";
        String clientLocale="en";
        /**
         * Daily accounting for NPC gifts: helpTotal is reset whenever a request arrives on a new
         * helpDay.
         */
        long helpDay=-1,helpTotal;
        /**
         * nextId only grows, so ids stay unique even after letters are trimmed or deleted. nextAt
         * is the tick when tick may spawn the next random letter.
         */
        int nextId=1,viewing; long nextAt;
        /** Cooldown for opening a payment flow, preventing stacked in-flight transfers. */
        long transferUntil;
        /** Сколько раз «умирал» домен сайта: новое письмо с тем же доменом ведёт на зеркало. */
        final Map<String,Integer> deadHosts=new HashMap<>();
        /** Recording-only per-player switch. Off by default so other players see no change. */
        transient boolean ytMode; transient int lastOfferAmount; transient int lastOfferStyle;
    }
    /** Непрочитанные письма: удалённые не считаются, в режиме записи — только видимые. */
    private static int unread(Box b){ int n=0; for(Msg m:b.list) if((m.flags&F_UNREAD)!=0&&(m.flags&F_DELETED)==0&&(!b.ytMode||RecordingMail.visible(m.kind,m.flags))) n++; return n; }
    private MailServer(){}

    /**
     * Live mailbox cache. AI callbacks reach it only through server.execute, so it is touched from
     * the server thread.
     */
    private static final Map<UUID,Box> BOXES=new HashMap<>();
    private static final Logger MAIL_LOG=LoggerFactory.getLogger("Telmelio/Mail");

    /**
     * Reuses the cached box only when it was loaded for this same server instance; otherwise it
     * reads the saved bytes. migrateRecording runs on every call, cached or not.
     */
    static Box box(ServerPlayer p){
        MinecraftServer server=p.level().getServer();
        Box b=BOXES.get(p.getUUID()); if(b!=null&&b.owner==server) { migrateRecording(b); return b; }
        // A missing tag gives an empty array. MailStore.read gets the current tick as well, and a
        // null result leads to a fresh box below.
        byte[] saved=p.getPersistentData().getByteArray("telmelio_mail_v1").orElseGet(()->new byte[0]);
        try { b=MailStore.read(saved,server.getTickCount()); } catch(RuntimeException ex) {
            // Copies the unreadable bytes to a separate tag so the next save, which overwrites
            // telmelio_mail_v1, does not lose them.
            p.getPersistentData().putByteArray("telmelio_mail_recovery_v1",saved);
            MAIL_LOG.warn("Could not restore Telmelio mail for {}; original snapshot preserved in recovery tag",p.getUUID(),ex); b=null; }
        // Fresh box: its first random letter is scheduled FIRST_MAIL_TICKS from now.
        if(b==null){ b=new Box(); b.nextAt=server.getTickCount()+FIRST_MAIL_TICKS; }
        b.owner=server; BOXES.put(p.getUUID(),b); migrateRecording(b); return b;
    }
    /**
     * Stores the snapshot with the owner server's tick count; on failure the previous bytes stay
     * in place.
     */
    private static void save(ServerPlayer p,Box b){ try { p.getPersistentData().putByteArray("telmelio_mail_v1",MailStore.write(b,b.owner.getTickCount())); }
        catch(RuntimeException ex) { MAIL_LOG.warn("Could not snapshot Telmelio mail for {}; previous snapshot retained",p.getUUID(),ex); } }
    /** Saves the live cache before the disconnect cleanup discards it. */
    public static void forget(ServerPlayer p) { Box b=BOXES.get(p.getUUID()); if(b!=null&&b.owner==p.level().getServer()) save(p,b); BOXES.remove(p.getUUID()); RecordingMail.forget(p.getUUID()); }
    /**
     * box(p) may load a box that was not cached yet before it is saved.
     */
    public static void saveAll(MinecraftServer server) { for(ServerPlayer p:server.getPlayerList().getPlayers()) save(p,box(p)); }
    /**
     * Drops only the entries whose owner is this server instance.
     */
    public static void clear(MinecraftServer server) { BOXES.entrySet().removeIf(e->e.getValue().owner==server); }

    /**
     * Uniform pick; the array must not be empty.
     */
    private static String pick(RandomSource r,String[] a){return a[r.nextInt(a.length)];}
    /** Новое непрочитанное письмо наверх ящика; письма сверх MAX отбрасываются снизу. */
    private static Msg add(ServerPlayer p,int kind,String sender,String text,int flags,int amt){
        Box b=box(p); Msg m=new Msg(); m.id=b.nextId++; m.kind=kind; m.step=0; m.sender=sender; m.text=text;
        m.flags=flags|F_UNREAD; m.extra=amt;
        m.persona="SMS".equals(sender)?P_SMS:P_OFFICIAL; b.list.add(0,m);
        while(b.list.size()>MAX) b.list.remove(b.list.size()-1); return m;
    }
    /**
     * Linear search; returns null once the letter was deleted or trimmed, which is how delayed
     * callbacks detect that their letter is gone.
     */
    private static Msg byId(ServerPlayer p,int id){ for(Msg x:box(p).list) if(x.id==id) return x; return null; }
    /**
     * Moves the letter to the top, marks it unread and syncs with reopen=true.
     */
    private static void bump(ServerPlayer p,Msg m){ Box b=box(p); b.list.remove(m); b.list.add(0,m); m.flags|=F_UNREAD; send(p,true); }
    /** Ответ в существующем треде отправителя; если треда нет — новое письмо. */
    private static void say(ServerPlayer p,int id,String sender,String text,int flags){
        Msg m=byId(p,id); if(m!=null&&m.sender.equals(sender)){
            if(aiEnabled(m)) { m.flags |= flags; m.ghost=false; queueAiEvent(p,m,Tr.dec(text)); return; }
            line(m,"<"+text); m.flags|=flags; m.ghost=false; m.pending=0; bump(p,m);
        }else reply(p,sender,text,flags);
    }
    /**
     * New INFO letter with no amount, followed by a sync that sets the reopen flag.
     */
    private static void reply(ServerPlayer p,String sender,String text,int flags){ add(p,INFO,sender,text,flags,0); send(p,true); }
    /** One canonical official thread per administrative sender instead of one transient bubble per notice. */
    private static Msg official(ServerPlayer p,String sender,String text,int flags){
        for(Msg x:box(p).list) if(BankNotice.sameThread(x.flags,flags)&&x.kind==INFO&&x.sender.equals(sender)&&(x.flags&F_VERIFIED)!=0&&(x.flags&F_PLAYER)==0){
            line(x,"<"+text); x.flags=(x.flags&~(F_BAD|F_GOOD))|flags|F_VERIFIED; bump(p,x); return x; }
        Msg m=add(p,INFO,sender,text,flags|F_VERIFIED,0); send(p,true); return m;
    }
    /** Уведомление банка в официальном треде Craftibank. */
    static void bankNote(ServerPlayer p,String text,int extraFlags){
        // BankNotice.flags derives the flag bits from the text plus the caller's extra bits.
        int flags=BankNotice.flags(text,extraFlags);
        official(p,MY_BANK,text,flags);
    }
    /** Reuses the earlier thread of the same sender for a new offer, or opens a new one. */
    private static Msg reopen(ServerPlayer p,int id,String who,int kind,int amt,int sub,String text,char persona){
        Msg m=byId(p,id);
        if(m!=null&&m.sender.equals(who)){
            if(!aiEnabled(m)) line(m,"<"+text);
            m.kind=kind; m.step=0; m.extra=amt;
            m.state=0; m.result=""; m.ghost=false; m.pending=0;
        }else m=add(p,kind,who,text,0,amt);
        // Every follow-up offer is dishonest, so honest is forced to false whatever the thread
        // was.
        m.activeOffer=text; m.honest=false; m.persona=persona; m.sub=sub;
        if(aiEnabled(m)) queueAiEvent(p,m,"New current offer: "+Tr.dec(text));
        bump(p,m); return m;
    }
    /** Планирует отложенное действие; очередь проверяется каждый тик. */
    static void later(ServerPlayer p,int ticks,Consumer<ServerPlayer> run){ Box b=box(p);
        b.later.add(new Later(p.level().getServer().getTickCount()+ticks,run)); }
    private record Later(long at,Consumer<ServerPlayer> run){}
    /** Суммы в обоих сценариях — сквозь ItemValues.nice, чтобы шли круглыми числами. */
    private static long scaled(double v){ return ItemValues.nice(v*ItemValues.K); }

    /** Runs later queues, queues pending bot replies, ticks sites and schedules new mail. */
    public static void tick(MinecraftServer server){
        int now=server.getTickCount();
        for(ServerPlayer p:server.getPlayerList().getPlayers()){
            Box b=box(p);
            if(!b.later.isEmpty()){
                // Due entries are first collected and only then run, so a callback that calls
                // later() adds to the list without changing it during removeIf.
                List<Later> due=new ArrayList<>(); b.later.removeIf(e->{ if(e.at<=now){ due.add(e); return true;} return false; });
                for(Later l:due) l.run.accept(p);
            }
            // Everything below runs once per 20 ticks, which is once a second.
            if(now%20!=0) continue;
            // Catches threads with unanswered lines and no scheduled reply; a reply goes 40 ticks
            // later, and replyQueued stops a second one on the next pass.
            for(Msg m:new ArrayList<>(b.list)) if(m.pending>0&&!m.replyQueued&&!m.aiInFlight&&!m.ghost&&(m.flags&(F_BANNED|F_DELETED))==0){
                m.replyQueued=true; int id=m.id; later(p,40,pl->botReply(pl,id)); }
            SiteServer.tick(p,b);
            // Saves every box once a second, besides the save inside every send.
            save(p,b); // периодическое сохранение
            if(now>=b.nextAt){
                // Rescheduled even when the box is full, so a full box skips the whole interval.
                // Example: at now=24000 the next check falls between 36000 and 47999.
                b.nextAt=now+MAIL_MIN_TICKS+p.getRandom().nextInt(MAIL_RANDOM_TICKS);
                // A random INFO kind produces no letter, but the sync still runs.
                if(unread(b)<MAX_UNREAD){ spawn(p,-1); send(p,true); }
            }
        }
    }

    // ---- генерация имён ----
    private static String leet(RandomSource r,String n){
        StringBuilder sb=new StringBuilder(); for(char c:n.toCharArray()){
            if(r.nextFloat()<GameplayConfig.probability("MailServer.randomThreshold01",0.35)){ switch(c){case'o','O':sb.append('0');break;case'i','I':sb.append('1');break;case'a','A':sb.append('4');break;case'e','E':sb.append('3');break;case's','S':sb.append('5');break;default:sb.append(c);} }else sb.append(c);}
        return sb.toString();
    }
    /**
     * With the configured chance (default 0.3) returns a real streamer nick. Otherwise v in 0..9
     * decides: 0..2 first name only, 3..8 first name plus surname, 9 first name plus a number
     * 10..99.
     */
    private static String honestName(RandomSource r){
        // иногда — ник настоящего стримера
        if(r.nextFloat()<GameplayConfig.probability("MailServer.randomThreshold02",0.3)) return FakeStreamers.real(r);
        String f=pick(r,FIRST); int v=r.nextInt(10);
        if(v<3) return f; if(v<9) return f+pick(r,LAST); return f+(10+r.nextInt(90));
    }
    /**
     * Default chances: 50% a streamer nick, then 25% of the rest a variant of an honest nick,
     * otherwise a composed nick.
     */
    private static String scamName(RandomSource r){
        // мошенник часто прикрывается ником известного стримера
        if(r.nextFloat()<GameplayConfig.probability("MailServer.randomThreshold03",0.5)) return FakeStreamers.name(r);
        if(r.nextFloat()<GameplayConfig.probability("MailServer.randomThreshold04",0.25)){ String n=honestName(r);
            switch(r.nextInt(5)){
                // Doubles the last char, e.g. "Oleg" becomes "Olegg". Case 1 replaces the first
                // o/O with 0 and the first l/I with 1; case 3 appends a year 2000..2024.
                case 0:return n+n.charAt(n.length()-1);
                case 1:return n.replaceFirst("[oO]","0").replaceFirst("[lI]","1");
                case 2:return n+".official";
                case 3:return n+"_"+(2000+r.nextInt(25));
                default:return "Real_"+n; } }
        String core=pick(r,SC_CORE); String n=pick(r,SC_PRE)+core+pick(r,SC_SUF);
        // Both affixes were empty, e.g. "Gold" becomes "Gold417" with a number 100..999.
        if(n.equals(core)) n=core+(100+r.nextInt(900));
        if(r.nextFloat()<GameplayConfig.probability("MailServer.randomThreshold05",0.4)) n=leet(r,n);
        // Half of the "xX_" nicks get the matching "_Xx" tail, even when the suffix already added
        // one.
        if(n.startsWith("xX_")&&r.nextBoolean()) n+="_Xx"; return n;
    }
    /**
     * With the default 0.3 chance the whole name is lower-cased using Locale.ROOT, which keeps the
     * result independent of the server locale.
     */
    private static String beastName(RandomSource r){
        String n=pick(r,BEAST_A)+pick(r,BEAST_B)+pick(r,BEAST_C);
        return r.nextFloat()<GameplayConfig.probability("MailServer.randomThreshold06",0.3)?n.toLowerCase(Locale.ROOT):n; // иногда строчными
    }

    /**
     * forced >= 0 picks that kind directly; -1 draws at random. The caller is responsible for
     * syncing the client afterwards.
     */
    public static void spawn(ServerPlayer p,int forced){
        // В режиме записи приходят только демо-письма с займом.
        if(RecordingMail.enabled(p.getUUID())){ ytSpawn(p); return; }
        RandomSource r=p.getRandom();
        // из 32: INFO 8 (ничего не приходит), PRIZE 2, CODE 2, LOAN 6, FREE 1, остальное — SITE
        int kind=forced>=0?forced:switch(r.nextInt(32)){
            case 0,1,2,3,4,5,6,7->INFO; case 8,9->PRIZE; case 10,11->CODE;
            case 12,13,14,15,16,17->LOAN; case 31->FREE; default->SITE; };
        Coins.get(p);

        switch(kind){
            case INFO->{ return; }
            case SITE->{
                // Default 35% of site invitations come from an honest friend rather than a
                // scammer.
                boolean honest=r.nextDouble()<GameplayConfig.probability("MailServer.randomThreshold09",0.35);
                int v=r.nextInt(14);
                // сумма зависит от вида сайта
                long base=switch(v){ case 0,7->scaled(50+r.nextInt(150)); case 1,9,10->scaled(60+r.nextInt(140)); case 3->scaled(80+r.nextInt(220)); default->scaled(15+r.nextInt(60)); };
                // The amount is cast to int and kept at 1 or more.
                Msg m=add(p,SITE,honest?honestName(r):scamName(r),Tr.enc(pick(r,SITE_TXTS[v])),0,(int)Math.max(1,base)); m.variant=v;
                m.honest=honest; m.persona=honest?P_FRIEND:P_SCAM;
                // домен уже «умирал» — письмо ведёт на зеркало
                Integer dead=box(p).deadHosts.get(SiteNames.host(SITE,v,m.id));
                if(dead!=null) m.mirror=1+Math.floorMod(dead+r.nextInt(7),7);
            }
            case PRIZE->{
                // Default 75% of prize letters claim to come from a streamer; the rest get a beast
                // name.
                boolean streamer=r.nextFloat()<GameplayConfig.probability("MailServer.randomThreshold07",0.75);
                String who=streamer?FakeStreamers.name(r):beastName(r);
                // Prize is scaled(4000..7999); the text is filled in afterwards because it needs
                // m.extra.
                Msg m=add(p,PRIZE,who,"",0,(int)scaled(4000+r.nextInt(4000))); m.persona=P_BEAST;
                m.text=streamer?Tr.enc(pick(r,STREAM_PRIZE_TXT),who,m.extra)
                    : Tr.enc("CONGRATULATIONS! You won the giveaway: %s coins! Enter your card number and code to receive the prize.",m.extra);
            }
            case LOAN->{
                // variedAmount also avoids repeating the previous offer amount. By default 40% of
                // loan requests are honest.
                int amt=variedAmount(p); boolean honest=r.nextDouble()<GameplayConfig.probability("MailServer.randomThreshold08",0.4);
                Msg m=add(p,LOAN,honest?honestName(r):scamName(r),
                    Tr.enc(honest?(r.nextBoolean()?"Bro lend me %s coins, I will return it x2 later, promise!"
                            : "Hey, can you lend me %s coins until tomorrow? I will give it back with interest."):pick(r,LOAN_SCAM),amt),0,amt);
                m.honest=honest; m.persona=honest?P_FRIEND:P_SCAM;
            }
            // No amount; action case 2 later stores the requested code and the amount in the
            // letter.
            case CODE->{add(p,CODE,pick(r,FAKE_BANK),Tr.enc(pick(r,CODE_TXT)),0,0).persona=P_BANK;}
            // FREE roulette. By default 20% are honest hosts; of the others 12% use a beast name,
            // and of the rest 70% pose as a streamer. extra is the entry percentage, 3..15.
            default->{
                boolean honest=r.nextDouble()<GameplayConfig.probability("MailServer.randomThreshold10",0.2), beast=!honest&&r.nextFloat()<GameplayConfig.probability("MailServer.randomThreshold11",0.12);
                boolean stream=!honest&&!beast&&r.nextFloat()<GameplayConfig.probability("MailServer.randomThreshold12",0.7);
                String who=honest?pick(r,HOSTS):beast?beastName(r):(stream?FakeStreamers.name(r):scamName(r));
                Msg m=add(p,FREE,who,honest?Tr.enc("Community event: a small roulette with coins and items! The entry fee goes to the prize pool.")
                    : stream?Tr.enc(pick(r,STREAM_FREE_TXT),who) : Tr.enc(pick(r,FREE_TXT)),0,3+r.nextInt(13));
                m.honest=honest; m.persona=honest?P_HOST:(beast?P_BEAST:P_SCAM);
            }
        }
        // первое приглашение от ИИ отключено: письмо приходит с исходным текстом
        if(false&&!box(p).list.isEmpty()){ Msg fresh=box(p).list.get(0);
            if(aiEnabled(fresh)){ fresh.aiOpening=true; queueAiEvent(p,fresh,
                "Write your first invitation using the original offer. Keep its meaning and amount, vary the wording. Do not claim any payment happened."); } }
    }

    // ---- действие игрока ----

    public static void action(ServerPlayer p,int act,int id,int idx,String s){
        if(ytAction(p,act,id,idx)) return;
        // Ids are unique, so at most one letter matches.
        Box b=box(p); Msg m=null; for(Msg x:b.list) if(x.id==id) m=x;
        if(act==0){ // синхронизация и язык клиента
            // A locale string is accepted only when it is non-blank and at most 16 chars long.
            if(s!=null&&!s.isBlank()&&s.length()<=16) b.clientLocale=NpcDialogue.locale(s);
            send(p,false); return;
        }
        if(act==6){ return; }
        if(act==9){ openChat(p,s); return; }
        if(m==null){ send(p,false); return; }
        // Any action on a letter, even a refused one, marks it read.
        m.flags&=~F_UNREAD; // прочитано
        if(act==5){ if(m.paying) return; b.list.remove(m); send(p,false); return; } // пока идёт платёж, письмо не удаляется
        if(act==8){ chat(p,m,s); send(p,false); return; }
        // Site actions are handled entirely by SiteServer; only act 20 triggers a sync here.
        if(m.kind==SITE&&act>=20&&act<=31){
            SiteServer.action(p,m,act,idx,s); if(act==20){ send(p,false); } return; }
        if(act==7||m.state!=0||m.paying){ send(p,false); return; } // уже сделано или платёж идёт

        // With the NOSCAM protection on, the final step of a scam returns a blocked result instead
        // of charging.
        boolean safe= GodServer.on(p,GodServer.NOSCAM); // антивирус
        // BankServer.note labels every coin change made inside this switch; the finally block
        // clears it even when an exception is thrown.
        try{ BankServer.note=payLabel(m);
        switch(act){
            case 1->{ // приз: игрок ввёл номер и код карты
                // s is "number|code"; the -1 limit keeps empty trailing fields, and fewer than two
                // parts means no card owner.
                String[] F=s.split("\\|",-1);
                if(m.kind==PRIZE){
                    ServerPlayer home=F.length>1?Cards.owner(p.level().getServer(),F[0],F[1]):null;
                    if(home!=null){
                        // Theft runs against home, the owner of the entered card, who may be
                        // another player.
                        if(safe) done(m,Tr.enc("Antivirus blocked this page: it is a scam. Your card is safe."),F_BAD);
                        else{ done(m,Tr.enc("Data accepted! Your prize is being processed. Payout within 24 hours."),0); drain(home,m,500+p.getRandom().nextInt(400)); } // деньги уходят чуть позже
                    }else m.result=Tr.enc("Payment system error: card declined. Check the number and code and try again.");
                }
            }
            case 2->{ // «банк»: idx==0 — запросить SMS-код, иначе — ввести его
                if(m.kind==CODE){
                    if(idx==0){
                        // Rate limit: requestCode sets codeRequestAt 200 ticks ahead.
                        if(p.level().getServer().getTickCount()<m.codeRequestAt){
                            m.result=Tr.enc("Please wait before requesting another code.");
                        } else {
                            // Four digits with zero padding, e.g. 7 becomes "0007", which extra
                            // stores as 7.
                            String code=String.format(Locale.ROOT,"%04d",p.getRandom().nextInt(10000));
                            // Amount at stake is a quarter of the balance but at least 200, capped
                            // at Integer.MAX_VALUE; a balance of 2000 gives 500, and a balance of
                            // 400 gives 200.
                            m.extra=Integer.parseInt(code); m.wamt=(int)Math.min(Integer.MAX_VALUE,Math.max(200,Coins.get(p)/4));
                            m.wfee=p.getRandom().nextInt(SHOPS.length);
                            requestCode(p,p,m,code,Tr.enc("Code %s confirms a PAYMENT of %s coins from your card at %s. If you are not buying anything, never tell anyone this code!",code,m.wamt,SHOPS[m.wfee]));
                        }
                    } else if(codeValid(p,m,Cards.digits(s))){ if(safe) done(m,Tr.enc("Antivirus blocked this page: it is a scam. Your card is safe."),F_BAD);
                        else{
                        done(m,Tr.enc("Thank you! Your account is now protected. You can close this page."),0);
                        // floorMod keeps the index in range whatever wfee holds.
                        int amt=m.wamt; String shop=SHOPS[Math.floorMod(m.wfee,SHOPS.length)];
                        // After 60 ticks, takes min(balance, amount), so the balance cannot go
                        // below zero. drain then starts its own thefts as well.
                        later(p,60,pl->{ long bal=Coins.get(pl),take=Math.min(bal,amt); if(take>0){ BankServer.note=shop; try{ Coins.set(pl,bal-take); }finally{ BankServer.note=null; } }
                            bankNote(pl,Tr.enc("Payment confirmed by SMS code: -%s coins at %s. Balance: %s.",take,shop,Coins.get(pl)),F_BAD); }); // списание приходит уже после «защищено»
                        drain(p,m,500+p.getRandom().nextInt(200));
                    } } else if(!m.sms.isEmpty()) m.result=Tr.enc("Invalid code. Please try again.");
                }
            }
            case 3->{ // оплата картой: idx==1 — данные карты, idx==2 — код подтверждения
                // For any idx other than 1 or 2, home stays the acting player and the payment
                // below draws from their own balance.
                ServerPlayer home=p;
                if(idx==1){
                    String[] F=s.split("\\|",-1);
                    home=F.length>1?Cards.owner(p.level().getServer(),F[0],F[1]):null;
                    if(home!=null){
                        if(p.level().getServer().getTickCount()<m.codeRequestAt){ m.result=Tr.enc("Please wait before requesting another code."); send(p,false); return; }
                        // step 1 means a code is awaited for this card; the code is 1000..9999, so
                        // it always has four digits.
                        m.step=1; m.sms=String.valueOf(1000+p.getRandom().nextInt(9000)); m.cardOwner=home.getUUID();
                        m.result=""; requestCode(p,home,m,m.sms,Tr.enc("SMS code %s: confirm payment to %s. NEVER tell this code to anyone! The bank never asks for it.",m.sms,m.sender));
                        send(p,false); return;
                    }
                }else if(idx==2){
                    // Code entry counts only while step is 1 and the card owner is online;
                    // otherwise home is null and the payment is declined below.
                    home=m.cardOwner!=null&&m.step==1?p.level().getServer().getPlayerList().getPlayer(m.cardOwner):null;
                    if(home!=null&&!codeValid(p,m,s.trim())){ m.result=Tr.enc("Wrong confirmation code."); send(p,false); return; }
                    // Cleared before payment, so a second idx==2 request cannot pay again without
                    // a new code.
                    m.step=0;
                }
                if(home==null){ m.result=Tr.enc("Card declined. Check the number and code and try again."); break; }
                // Protection blocks only follow-up loans (sub != 0); for first loans and FREE it
                // is passed to queuePayment, which then turns the sender honest.
                if(m.kind==LOAN&&safe&&m.sub!=0){ done(m,Tr.enc("Antivirus blocked this page: it is a scam. Your card is safe."),F_BAD); break; }
                // Only LOAN and FREE letters charge money here.
                if(m.kind==LOAN||m.kind==FREE) queuePayment(p,home,m,safe);
            }
            default->{}
        }
        }finally{ BankServer.note=null; }
        send(p,false);
    }

    /**
     * Mean from config clamped to 20..1200 ticks, plus a random extra of 0..min(mean,40); the
     * default 40 gives 40..80 ticks.
     */
    static int delayTicks(ServerPlayer p,String key) {
        int mean=Math.max(20,Math.min(1200,(int)GameplayConfig.number(key,40.0)));
        return mean+p.getRandom().nextInt(Math.min(mean,40)+1);
    }
    /**
     * False when no code is pending, before the SMS arrives, or after it expires.
     */
    private static boolean codeValid(ServerPlayer p,Msg m,String entered) {
        long now=p.level().getServer().getTickCount();
        return !m.sms.isEmpty()&&now>=m.codeReadyAt&&now<m.codeExpiresAt&&m.sms.equals(entered);
    }
    /** Шлёт SMS с кодом владельцу карты после задержки; код действует 60 секунд, новый запрос — не раньше чем через 10. */
    private static void requestCode(ServerPlayer p,ServerPlayer owner,Msg m,String code,String body) {
        long now=p.level().getServer().getTickCount(); int delay=delayTicks(p,"MailServer.smsDelayTicks");
        m.sms=code; m.codeReadyAt=now+delay; m.codeExpiresAt=now+delay+1200; m.codeRequestAt=now+200;
        final int generation=++m.codeGeneration; final UUID ownerId=owner.getUUID();
        m.result=Tr.enc("Sending SMS... Code expires in 60 seconds.");
        // Drops the SMS when the letter is gone or a newer request has replaced this one.
        later(p,delay,pl->{ if(byId(pl,m.id)!=m||generation!=m.codeGeneration) return;
            // The owner is looked up by UUID at delivery time; when offline, nothing is sent and
            // the result asks for a new code.
            ServerPlayer to=ownerId.equals(pl.getUUID())?pl:pl.level().getServer().getPlayerList().getPlayer(ownerId); if(to!=null){ official(to,"SMS",body,0); send(to,false); }
            m.result=Tr.enc(to==null?"Card owner is offline. Request a new code.":"SMS delivered. Enter the confirmation code."); send(pl,false); });
    }
    /**
     * FREE fee is balance/100*extra using integer division first, at least scaled(5); balance 1234
     * at 7% gives 12*7=84. The checks here are repeated by Coins.spend when the delay ends.
     */
    private static void queuePayment(ServerPlayer p,ServerPlayer requested,Msg m,boolean blocked) {
        long amount=m.kind==LOAN?m.extra:Math.max(scaled(5),Coins.get(requested)/100*m.extra);
        if(amount<=0||Coins.get(requested)<amount||Coins.locked(requested)){ m.result=Tr.enc("Not enough coins on the card, or card frozen."); return; }
        // The SMS code is cleared so that it cannot confirm a second payment.
        m.paying=true; m.result=Tr.enc("Payment processing... Please wait."); m.sms=""; final UUID requestedId=requested.getUUID();
        // Stops when the letter was deleted or trimmed during the delay; paying is cleared before
        // spending.
        later(p,delayTicks(p,"MailServer.paymentDelayTicks"),pl->{ if(byId(pl,m.id)!=m) return; m.paying=false;
            ServerPlayer spendFrom=requestedId.equals(pl.getUUID())?pl:pl.level().getServer().getPlayerList().getPlayer(requestedId); BankServer.note=payLabel(m);
            // The payer is resolved again by UUID, and an offline payer or a failed spend gives
            // "Payment failed". With protection on the sender becomes honest, so the money comes
            // back later.
            try{ if(spendFrom!=null&&Coins.spend(spendFrom,amount)){ if(blocked) m.honest=true;
                // When another player's card paid, that player gets their own bank note.
                if(spendFrom!=pl) bankNote(spendFrom,Tr.enc("Card payment: -%s coins at %s. Balance: %s.",amount,m.sender,Coins.get(spendFrom)),0);
                // FREE goes to freePaid, a first loan (sub 0) to loanSent, and follow-up scams to
                // scamFollowPaid.
                if(m.kind==FREE) freePaid(pl,m,amount); else if(m.sub==0) loanSent(pl,m); else scamFollowPaid(pl,m); }
                else m.result=Tr.enc("Payment failed. No coins charged."); }finally{ BankServer.note=null; } send(pl,false); });
    }

    /**
     * state 1 marks the offer resolved; the flags are only added, never cleared.
     */
    private static void done(Msg m,String txt,int flags){ m.state=1; m.result=txt; m.flags|=flags; }
    /** Кража с карты после обмана: 2-3 списания по таймеру, затем счёт замораживается. */
    private static void drain(ServerPlayer p,Msg src,int delay){
        if(GodServer.on(p,GodServer.NOSCAM)) return; // защита включена — кражи нет
        String thief=src.sender; RandomSource r=p.getRandom(); int n=2+r.nextInt(2);
        for(int i=0;i<n;i++){ boolean last=i==n-1;
            // Each step reads the current balance, so the takes compound: 1000 losing 30% leaves
            // 700, then 30% of that leaves 490.
            later(p,delay+i*(300+r.nextInt(300)),pl->{ long bal=Coins.get(pl),take=Math.round(bal*(0.2+pl.getRandom().nextDouble()*0.2));
                if(take>0){ String shop=pick(pl.getRandom(),SHOPS); BankServer.note=shop; try{ Coins.set(pl,bal-take); }finally{ BankServer.note=null; }
                    bankNote(pl,Tr.enc("Card payment: -%s coins at %s. Balance: %s. If this was not you, contact the bank.",
                        take,shop,Coins.get(pl)),F_BAD); }
                if(last){ Coins.lock(pl,LOCK_TICKS); bankNote(pl,Tr.enc("We noticed suspicious payments and froze your account for 5 minutes to protect it."),F_BAD);
                    later(pl,2400,q->scamFate(q,thief)); }
            });
        }
    }
    private static void banSender(ServerPlayer p,String sender){
        for(Msg x:box(p).list) if(x.sender.equals(sender)&&(x.flags&F_VERIFIED)==0) x.flags|=F_BANNED;
    }

    // ---- судьба мошенника: пропадает, забанен или удалён (во всех его тредах) ----
    private static void scamFate(ServerPlayer p,String sender){
        float f=p.getRandom().nextFloat();
        for(Msg x:box(p).list) if(x.sender.equals(sender)&&(x.flags&F_VERIFIED)==0){
            x.typing=false; x.replyQueued=false; // больше не набирает ответ
            if(f<0.4f) x.ghost=true;          // пропал и молчит
            else if(f<0.75f) x.flags|=F_BANNED; // забанен
            else x.flags|=F_BANNED|F_DELETED;   // аккаунт удалён
        } send(p,false);
    }

    // ---- последствия займа ----
    private static void loanSent(ServerPlayer p,Msg m){
        String who=m.sender;long amt=m.extra;int mid=m.id;
        receiveNpc(p,m,amt); // деньги в кошелёк NPC
        done(m,Tr.enc("Transfer completed: %s coins to %s.",amt,who),0);
        bankNote(p,Tr.enc("Transfer: -%s coins to %s. Balance: %s.",amt,who,Coins.get(p)),0);
        RandomSource r=p.getRandom(); boolean honest=m.honest;
        // Canned thanks only for non-AI threads; AI threads answer through the event from
        // receiveNpc.
        if(!aiEnabled(m)) later(p,60+r.nextInt(120),pl->say(pl,mid,who,Tr.enc(pick(pl.getRandom(),honest?THANKS_HONEST:THANKS_SCAM)),0));
        double s=r.nextDouble();
        if(m.honest){ // честный — вернёт
            long back; int wait; String txt;
            // One roll for honest senders: 50% return x2 after 1200..2399 ticks, 30% x1.3 rounded
            // after 3600..5999, 20% only the sum after 4800..7199. For 150 coins that gives 300,
            // 195 or 150.
            if(s<0.5){ back=amt*2; wait=1200+r.nextInt(1200); txt="Returned %s coins as promised, x2. Thanks for trusting me!";} // в 2 раза!
            else if(s<0.8){ back=Math.round(amt*1.3); wait=3600+r.nextInt(2400); txt="Sorry for the delay! Here is %s coins, a bit extra for waiting."; } // с процентом
            else { back=amt; wait=4800+r.nextInt(2400); txt="Could only return the original %s coins, sorry. Things went badly."; } // только долг
            // Stored so an early-return request in interactive can pay part of it; the pending
            // reward then pays only what is left.
            m.loanBackRemaining=back;
            // Reads and zeroes the remainder when it fires, so nothing is paid twice; a remainder
            // already fully paid early stops here.
            PendingRewards.add(p,wait,pl->{ long actual=m.loanBackRemaining; m.loanBackRemaining=0; if(actual<=0) return;
                m.npcBalance=Math.max(0,m.npcBalance-actual); m.returnedCoins+=actual; // the message appears only together with the actual credit
                // delivered is the actual balance change, so the bank note reports what really
                // arrived rather than the requested amount.
                long before=Coins.get(pl); addAs(pl,actual,"<"+who); long delivered=Coins.get(pl)-before;
                bankNote(pl,Tr.enc("Incoming transfer: +%s coins from %s. Balance: %s.",delivered,who,Coins.get(pl)),F_GOOD);
                say(pl,mid,who,Tr.enc(txt,actual),F_GOOD); Msg x=byId(pl,mid);
                if(x!=null){ x.result=Tr.enc("Returned %s coins.",actual); x.flags|=F_GOOD; } send(pl,false); });
        } else if(s<0.5){ // мошенник просит ещё
            later(p,1000+r.nextInt(800),pl->askMore(pl,mid,who,amt));
        } else if(s<0.8){ // обман: обещает «завтра», потом пропадает
            later(p,1200+r.nextInt(1200),pl->{say(pl,mid,who,Tr.enc("On my way to the bank, tomorrow for sure! Do not worry."),0); Msg x=byId(pl,mid); if(x!=null) x.ghost=true;});
            later(p,9000+r.nextInt(3000),pl->scamFate(pl,who));
        } else { // обман: сразу пропал
            later(p,300,pl->{Msg x=byId(pl,mid); if(x!=null) x.ghost=true;});
            later(p,4000+r.nextInt(3000),pl->scamFate(pl,who));
        }
    }
    /** Мошенник просит докинуть ещё и обещает вернуть всё втрое. */
    private static void askMore(ServerPlayer pl,int mid,String who,long amt){
        // New ask is amt times 0.5..1.5 rounded by nice, at least scaled(25); it reopens the same
        // thread as a LOAN with sub 1.
        int more=(int)Math.max(scaled(25),ItemValues.nice(amt*(0.5+pl.getRandom().nextDouble())));
        reopen(pl,mid,who,LOAN,more,1,Tr.enc("Bro, I am almost there, just %s more coins and I return everything x3 tonight!",more),P_SCAM);
    }
    /** После оплаты по просьбе мошенника (sub=1 ещё, sub=2 налог на приз, sub=3 комиссия за вывод). */
    private static void scamFollowPaid(ServerPlayer p,Msg m){
        String who=m.sender;long amt=m.extra;int mid=m.id;int sub=m.sub;
        receiveNpc(p,m,amt);
        RandomSource r=p.getRandom();
        switch(sub){
            case 2->{ done(m,Tr.enc("Tax paid: %s coins. Payment is being processed.",amt),0); bankNote(p,Tr.enc("Card payment: -%s coins at %s. Balance: %s.",amt,"PRIZE-TAX.ORG",Coins.get(p)),0); }
            case 3->{ done(m,Tr.enc("Fee paid: %s coins. Withdrawal request created.",amt),0); bankNote(p,Tr.enc("Card payment: -%s coins at %s. Balance: %s.",amt,"SUPER-CASES.SITE",Coins.get(p)),0); }
            default->{ done(m,Tr.enc("Transfer completed: %s coins to %s.",amt,who),0); bankNote(p,Tr.enc("Transfer: -%s coins to %s. Balance: %s.",amt,who,Coins.get(p)),0);
                if(!aiEnabled(m)) later(p,60+r.nextInt(100),pl->say(pl,mid,who,Tr.enc(pick(pl.getRandom(),THANKS_SCAM)),0)); }
        }
        // Only sub 1 can chain into yet another request (default 40%), and the chain may repeat
        // after each payment.
        if(sub==1&&r.nextFloat()<GameplayConfig.probability("MailServer.randomThreshold13",0.4)){ // просит ещё
            later(p,1200+r.nextInt(1000),pl->askMore(pl,mid,who,amt));
            return;
        }
        if(sub==2||sub==3) later(p,200+r.nextInt(200),pl->say(pl,mid,who,
            Tr.enc(sub==2?"Payment received. Your prize will be credited within 72 hours.":"Fee received. Your item is in the delivery queue (72 hours)."),0));
        // затем пропадает
        m.ghost=r.nextBoolean();
        later(p,3000+r.nextInt(3000),pl->{Msg x=byId(pl,mid); if(x!=null) x.ghost=true; scamFate(pl,who);});
    }
    /** Оплата взноса за рулетку (FREE): честный хост выплачивает приз, мошенник требует «налог на приз». */
    private static void freePaid(ServerPlayer p,Msg m,long fee){
        receiveNpc(p,m,fee); // взнос уходит в кошелёк NPC
        // Application number 1000..9999; the later result message repeats it.
        String who=m.sender; RandomSource r=p.getRandom(); int id=1000+r.nextInt(9000);
        int mid=m.id; done(m,Tr.enc("Fee received: %s coins. Your application #%s is in the queue, wait for the result.",fee,id),0);
        bankNote(p,Tr.enc("Card payment: -%s coins at %s. Balance: %s.",fee,m.honest?"EVENTS*"+who.toUpperCase(Locale.ROOT).replace(' ','-'):"FREE-ROULETTE.TOP",Coins.get(p)),0);
        if(m.honest){ long prize=Math.round(fee*(0.6+r.nextDouble()*1.9));
            PendingRewards.add(p,1200+r.nextInt(1200),pl->{ addAs(pl,prize,"<"+who); // приз на карту
                bankNote(pl,Tr.enc("Incoming transfer: +%s coins from %s. Balance: %s.",prize,who,Coins.get(pl)),F_GOOD);
                say(pl,mid,who,Tr.enc("Application #%s: you won %s coins! The prize is on your balance.",id,prize),F_GOOD); });
        } else {
            later(p,1400+r.nextInt(1000),pl->{ int tax=(int)Math.max(scaled(20),ItemValues.nice(fee*(1.5+pl.getRandom().nextDouble())));
                reopen(pl,mid,who,LOAN,tax,2,Tr.enc("Application #%s approved! To receive the prize, pay the prize tax: %s coins.",id,tax),P_BEAST); });
        }
    }
    /**
     * Keeps only the six newest site log lines.
     */
    private static void slog(Msg m,String t){ m.slog.add(t); while(m.slog.size()>6) m.slog.remove(0); }
    /**
     * Label for BankServer.note: '>' plus the sender for a direct loan, the scam host for
     * follow-ups and other kinds, an EVENTS* label for honest hosts, and the plain sender for
     * INFO.
     */
    private static String payLabel(Msg m){ return switch(m.kind){
        case LOAN->m.sub==0?">"+m.sender:SiteNames.host(LOAN,0,m.id);
        case SITE->SiteNames.host(SITE,m.variant,m.id,m.mirror);
        case FREE->m.honest?"EVENTS*"+m.sender.toUpperCase(Locale.ROOT).replace(' ','-'):SiteNames.host(FREE,0,m.id);
        case INFO->m.sender; default->SiteNames.host(m.kind,0,m.id); }; }
    /**
     * Restores the previous note instead of clearing it, so a call nested in another labelled
     * block keeps the outer label.
     */
    static void addAs(ServerPlayer p,long n,String note){ String old=BankServer.note; BankServer.note=note; try{ Coins.add(p,n); }finally{ BankServer.note=old; } }
    static void drainCard(ServerPlayer owner,Msg src,int delay){ drain(owner,src,delay); }
    /** Сайт закрылся: письмо завершено, домен отмечен «умершим», отправитель пропадает. */
    static void siteDead(ServerPlayer p,Msg m,String dom){ if(m.kind==SITE&&!m.honest) box(p).deadHosts.merge(SiteNames.host(SITE,m.variant,m.id),1,Integer::sum); done(m,Tr.enc("Page not found: %s. Check the address or try again later.",dom),F_BAD); scamFate(p,m.sender); send(p,false); }

    /** Перевод другому игроку из почты: проходит с задержкой, а не мгновенно. */
    static void transfer(ServerPlayer p,String toName,int amt){
        // The transfer delay is 60 ticks or 3 seconds.
        Box b=box(p); long now=p.level().getServer().getTickCount(); int DELAY=60; // 3 секунды
        ServerPlayer to=p.level().getServer().getPlayerList().getPlayerByName(toName);
        // A name that is not an online player may be an active AI NPC thread; the first matching
        // thread receives the coins.
        if(to==null) for(Msg m:box(p).list) if(aiEnabled(m)&&!m.ghost&&(m.flags&(F_BANNED|F_DELETED))==0&&m.sender.equals(toName)){ transferNpc(p,m,amt); return; }
        if(now<b.transferUntil){ PlayerMessages.display(p,Component.translatable("Transfer is being processed..."),true); return; }
        if(to==null||to==p||amt<1||Coins.get(p)<amt||Coins.locked(p)){ PlayerMessages.display(p,Component.translatable("Transfer failed. Check recipient and balance."),true); return; }
        // Cooldown of 80 ticks; the callback sets it back to 0 after 60 ticks, so the 20-tick
        // margin is only a fallback.
        b.transferUntil=now+DELAY+20; UUID toId=to.getUUID();
        PlayerMessages.display(p,Component.translatable("Transfer is being processed..."),true);
        // The recipient is looked up again by UUID; the transfer fails when they went offline or
        // their balance would pass Coins.MAX.
        later(p,DELAY,pl->{ b.transferUntil=0; ServerPlayer recipient=pl.level().getServer().getPlayerList().getPlayer(toId); if(recipient==null||Coins.get(recipient)>Coins.MAX-amt){ PlayerMessages.display(pl,Component.translatable("Transfer failed. Recipient unavailable or balance limit reached."),true); return; } commitTransfer(pl,recipient.getGameProfile().name(),amt); });
    }
    /**
     * Resolves the name again and spends first; the recipient is credited only after a successful
     * spend, each side with its own note label.
     */
    private static void commitTransfer(ServerPlayer p,String toName,int amt) {
        ServerPlayer to=p.level().getServer().getPlayerList().getPlayerByName(toName); BankServer.note=to==null?null:">"+to.getGameProfile().name();
        boolean ok; try{ ok=to!=null&&to!=p&&amt>=1&&Coins.spend(p,amt); }finally{ BankServer.note=null; }
        if(!ok){ PlayerMessages.display(p,Component.translatable(to==null?"Player not found":"Transfer failed"),true); }
        else{ BankServer.note="<"+p.getGameProfile().name(); try{ Coins.add(to,amt); }finally{ BankServer.note=null; }
            bankNote(p,Tr.enc("Transfer: -%s coins to %s. Balance: %s.",amt,to.getGameProfile().name(),Coins.get(p)),0);
            bankNote(to,Tr.enc("Incoming transfer: +%s coins from %s. Balance: %s.",amt,p.getGameProfile().name(),Coins.get(to)),F_GOOD);
            PlayerMessages.display(p,Component.translatable("Sent %s coins to %s",amt,to.getGameProfile().name()),true);
            PlayerMessages.display(to,Component.translatable("%s sent you %s coins",p.getGameProfile().name(),amt),false); }
        send(p,false);
    }

    // ---- чат с NPC ----
    private static final String[] THANKS_HONEST={"Got it, thank you so much! I will return it, I promise.","Thanks a lot!! You really saved me.","Received, thanks! I wrote it down so I don't forget."};
    private static final String[] THANKS_SCAM={"Thanks bro!! I will return it soon, for sure!","Got it! You are the best, wait for x2 :)","Received! Now just wait a bit, everything will be fine."};
    /**
     * Chat lines kept per thread; line() drops the oldest beyond this.
     */
    private static final int CHAT_KEEP=40;
    /**
     * Limit on unanswered player lines; chat shows a notice instead of sending the eleventh.
     */
    private static final int MAX_PENDING=10;
    /** Отделяет время отправки (мс) в конце строки чата. */
    public static final char TIME_SEP='\u001F';
    /**
     * Drops control chars below 0x20, DEL and '§', trims, and cuts to 120 chars; null becomes "".
     */
    private static String clean(String s){ if(s==null) return ""; StringBuilder b=new StringBuilder();
        for(char c:s.toCharArray()) if(c>=0x20&&c!=0x7F&&c!=0xA7) b.append(c); // без управляющих символов и §
        String r=b.toString().trim(); return r.length()>120?r.substring(0,120):r; }
    /**
     * Without TIME_SEP the whole line is returned unchanged.
     */
    public static String body(String l){ int k=l.lastIndexOf(TIME_SEP); return k<0?l:l.substring(0,k); }
    /**
     * Gives 0 when the stamp is missing or not a number.
     */
    public static long stamp(String l){ int k=l.lastIndexOf(TIME_SEP); if(k<0) return 0L; try{ return Long.parseLong(l.substring(k+1)); }catch(NumberFormatException e){ return 0L; } }
    /**
     * RecordingMail.safeLine may rewrite the text for this letter's flags and language before it
     * is stored.
     */
    private static void line(Msg m,String s){ String line=RecordingMail.safeLine(m.flags,s,m.language);
        m.chat.add(line+TIME_SEP+System.currentTimeMillis()); while(m.chat.size()>CHAT_KEEP) m.chat.remove(0); }
    /**
     * Shown as a server notice in the thread, not as a message from either side.
     */
    private static void sys(Msg m,String key){ line(m,"!"+Tr.enc(key)); } // "!" — сервер-уведомление в окне
    /**
     * Empty text after cleaning is ignored; the pending cap is checked before the player-to-player
     * branch.
     */
    private static void chat(ServerPlayer p,Msg m,String text){
        text=clean(text); if(text.isEmpty()) return;
        if(m.pending>=MAX_PENDING){ sys(m,"Wait for an answer: no more than 10 messages in a row."); return; }
        // настоящий игрок
        if((m.flags&F_PLAYER)!=0){ playerChat(p,m,text); return; }
        // The first non-blank detection also becomes the box default; a thread's language is set
        // once and never changed here.
        String recovered=NpcDialogue.detect(text); if((m.language==null||m.language.isBlank())){ if(box(p).language.isBlank()&&!recovered.isBlank()) box(p).language=recovered; m.language=recovered.isBlank()?box(p).language:recovered; }
        if(m.aiOpening){ m.aiOpening=false; m.aiEvent=""; } // the first real reply becomes a normal thread
        line(m,">"+text);
        // interactive runs before the delivery checks but itself does nothing for ghost, banned or
        // deleted threads.
        if(aiEnabled(m)) interactive(p,m,text);
        if((m.flags&F_DELETED)!=0){ sys(m,"Message not delivered: the account was deleted."); return; }
        if((m.flags&F_BANNED)!=0){ sys(m,"Message not delivered: the account is banned."); return; }
        if(m.persona==P_SMS){ sys(m,"This number does not accept replies."); return; }
        if(m.persona==P_OFFICIAL){ sys(m,"This is an automatic notification. Replies are not read."); return; }
        // Counted even for ghosts, so send can mark the thread F_GHOST while the player's last
        // line has no answer.
        m.pending++;
        // призрак не отвечает; ответ уже в очереди — второй не ставим
        if(!m.ghost&&!m.replyQueued){
            // Reply after 60..200 ticks; the typing indicator shows at half that delay, but not
            // before 20 ticks.
            m.replyQueued=true; RandomSource r=p.getRandom(); int d=60+r.nextInt(141); int mid=m.id;
            later(p,Math.max(20,d/2),pl->{Msg x=byId(pl,mid); if(x!=null&&x.replyQueued&&!x.ghost){x.typing=true;send(pl,false);}});
            later(p,d,pl->botReply(pl,mid));
        }
    }
    /** Contactable ordinary NPC threads. Every service/notification/admin sender stays read-only. */
    static List<String> npcRecipients(ServerPlayer p){
        LinkedHashSet<String> out=new LinkedHashSet<>();
        if(aiMode()) for(Msg m:box(p).list)
            if(aiEnabled(m)&&!m.ghost&&(m.flags&(F_BANNED|F_DELETED))==0) out.add(m.sender);
        return List.copyOf(out);
    }
    static boolean aiMode(){ return MailAiConfig.settings().mode()==MailAiConfig.Mode.OLLAMA; }

    /**
     * Only friend, scam, beast and host personas in non-player threads; official, bank and SMS
     * senders stay canned.
     */
    private static boolean aiEnabled(Msg m){ return aiMode()&&(m.persona==P_FRIEND||m.persona==P_SCAM||m.persona==P_BEAST||m.persona==P_HOST)&&(m.flags&F_PLAYER)==0; }
    /**
     * The detected language wins; the client locale is only a fallback.
     */
    static String playerLanguage(ServerPlayer p) { String detected=box(p).language; return detected==null||detected.isBlank()?NpcDialogue.locale(box(p).clientLocale):NpcDialogue.locale(detected); }
    static void rememberLanguage(ServerPlayer p,String locale) { if(locale!=null&&!locale.isBlank()&&locale.length()<=16) box(p).clientLocale=NpcDialogue.locale(locale); }
    /**
     * NpcDialogue.replyLanguage derives the reply language from the chat history and this base.
     */
    private static String conversationLanguage(ServerPlayer p,Msg m){ String base=m.language!=null&&!m.language.isBlank()?NpcDialogue.locale(m.language):playerLanguage(p); return NpcDialogue.replyLanguage(m.chat,base); }
    /**
     * Seeded once from the sender name: scaled(100 + floorMod(hashCode, 301)), so 100..400 before
     * scaling and the same value for the same name, clamped to 1..1e9.
     */
    private static long npcWallet(ServerPlayer p,Msg m){ if(m.npcBalance<0) m.npcBalance=Math.max(1,Math.min(1_000_000_000L,scaled(100+Math.floorMod(m.sender.hashCode(),301)))); return m.npcBalance; }
    /**
     * Appends to the event text (clipped to 1600) and makes pending at least 1, so botReply does
     * not skip the thread; a reply is scheduled after 20 ticks unless one is queued or in flight.
     */
    private static void queueAiEvent(ServerPlayer p,Msg m,String event){ if(!aiEnabled(m)) return; m.aiEvent=MailAiMemory.clip((m.aiEvent==null?"":m.aiEvent)+"\n"+event,1600); m.pending=Math.max(1,m.pending); if(!m.replyQueued&&!m.aiInFlight){ m.replyQueued=true; m.typing=true; int id=m.id; later(p,20,pl->botReply(pl,id)); send(p,false); } }
    /**
     * Both totals add with saturation at Coins.MAX; with headroom 50 and amount 80, only 50 is
     * added.
     */
    private static void receiveNpc(ServerPlayer p,Msg m,long amount) { m.npcBalance=Math.min(Coins.MAX,npcWallet(p,m)+Math.min(amount,Coins.MAX-npcWallet(p,m))); m.receivedCoins=Math.min(Coins.MAX,m.receivedCoins+Math.min(amount,Coins.MAX-m.receivedCoins)); if(aiEnabled(m)) queueAiEvent(p,m,"CONFIRMED: the player sent you "+amount+" game coins. Your wallet received them. Thank the player naturally once; do not ask whether they sent it."); }
    /** A direct NPC answer must not be able to authorize the wallet change through prose. */
    private static void transferNpc(ServerPlayer p,Msg m,int amount){ Box b=box(p); long now=p.level().getServer().getTickCount(); if(now<b.transferUntil||m.paying||amount<1||Coins.get(p)<amount||Coins.locked(p)||npcWallet(p,m)>Coins.MAX-amount){ PlayerMessages.display(p,Component.translatable("Transfer failed. Check recipient and balance."),true); return; } b.transferUntil=now+80; int id=m.id; later(p,60,pl->{ b.transferUntil=0; Msg x=byId(pl,id); if(x!=m||!aiEnabled(m)||m.ghost||(m.flags&(F_BANNED|F_DELETED))!=0||m.paying||npcWallet(pl,m)>Coins.MAX-amount) return; String old=BankServer.note; BankServer.note=">"+m.sender; boolean ok; try{ ok=Coins.spend(pl,amount); }finally{ BankServer.note=old; } if(!ok) return; if(m.kind==LOAN&&m.sub==0&&m.state==0&&amount==m.extra) loanSent(pl,m); else { receiveNpc(pl,m,amount); bankNote(pl,Tr.enc("Transfer: -%s coins to %s. Balance: %s.",amount,m.sender,Coins.get(pl)),0); } send(pl,false); }); }
    /**
     * Three keyword paths (link, help, hurry); the server, not the model's text, moves coins, and
     * the result is reported to the model through aiEvent.
     */
    private static void interactive(ServerPlayer p,Msg m,String text){
        if(m.ghost||(m.flags&(F_BANNED|F_DELETED))!=0) return;
        long day=Econ.today(p.level().getServer());
        // Kinds 1..5 (PRIZE to FREE), only while unresolved, except sites, and not for a dead
        // site.
        if(NpcDialogue.link(text)&&m.kind>0&&m.kind<=FREE&&(m.state==0||m.kind==SITE)&&(m.site==null||!m.site.dead)) {
            line(m,"<"+SiteNames.url(m.kind,m.variant,m.id,m.mirror)); m.aiEvent="The server re-sent your SAME registered in-game link just now. Refer to it briefly; do not invent a URL."; }
        // Once per thread per day; the box-wide daily total is reset when a new day is first seen.
        if(NpcDialogue.help(text)&&m.kind==SITE&&m.site!=null&&m.site.reg&&!m.site.dead&&m.helpAttemptDay!=day){
            m.helpAttemptDay=day; Box b=box(p); if(b.helpDay!=day){ b.helpDay=day; b.helpTotal=0; }
            // helpMax 0 disables gifts; otherwise the scaled maximum is at least 1.
            // NpcEconomy.grant decides from the wallet, the daily total, the cap, the maximum, a
            // random roll and the configured chance.
            long max=MailAiConfig.helpMax()==0?0:Math.max(1,scaled(MailAiConfig.helpMax())),cap=Math.max(0,scaled(MailAiConfig.helpDaily())),allowed=NpcEconomy.grant(npcWallet(p,m),b.helpTotal,cap,max,p.getRandom().nextDouble(),MailAiConfig.helpChance()),before=Coins.get(p);
            // A grant is applied only when the player's balance stays within Coins.MAX.
            if(allowed>0&&Coins.get(p)<=Coins.MAX-allowed){ m.npcBalance-=allowed; b.helpTotal+=allowed; addAs(p,allowed,"<"+m.sender); long delivered=Coins.get(p)-before; bankNote(p,Tr.enc("Incoming transfer: +%s coins from %s. Balance: %s.",delivered,m.sender,Coins.get(p)),F_GOOD); m.aiEvent="CONFIRMED: you gave the player "+allowed+" game coins for your site's next play (net received "+delivered+"). Tiny one-off help, not a promise of more. Your wallet was debited."; }
            else m.aiEvent="The player asked for a small gift. No gift was authorized or paid. Politely decline in character; never promise or claim a gift.";
        }
        // Honest loan with a return still owed; one attempt per day, succeeding with a 20% chance
        // and paying at most what the NPC wallet holds.
        if(NpcDialogue.hurry(text)&&m.kind==LOAN&&m.honest&&m.loanBackRemaining>0&&m.hurryAttemptDay!=day){ m.hurryAttemptDay=day; long can=Math.min(m.loanBackRemaining,npcWallet(p,m));
            if(can>0&&Coins.get(p)<=Coins.MAX-can&&p.getRandom().nextDouble()<0.2){ m.loanBackRemaining=NpcEconomy.remaining(m.loanBackRemaining,can); m.npcBalance-=can; m.returnedCoins+=can; long before=Coins.get(p); addAs(p,can,"<"+m.sender); long delivered=Coins.get(p)-before; bankNote(p,Tr.enc("Incoming transfer: +%s coins from %s. Balance: %s.",delivered,m.sender,Coins.get(p)),F_GOOD); m.result=Tr.enc("Returned %s coins.",m.returnedCoins); m.aiEvent="CONFIRMED: after the player's request you repaid "+can+" game coins earlier (net credited "+delivered+"). Remaining promised return: "+m.loanBackRemaining+". Do not claim any further transfer."; }
            else { m.aiEvent="The player requested an earlier return. No earlier transfer happened. Explain briefly that you cannot send it yet; keep the existing promise, do not invent a deadline."; }
        }
    }
    /**
     * JSON snapshot for the model; botReply compares the snapshot taken before a request with a
     * fresh one to detect changes made while it was running.
     */
    private static String aiFacts(ServerPlayer p,Msg m){ JsonObject o=new JsonObject(); o.addProperty("npc",m.sender); o.addProperty("player",p.getScoreboardName()); o.addProperty("locked_language",conversationLanguage(p,m)); o.addProperty("npc_wallet_game_coins",npcWallet(p,m)); o.addProperty("received_from_player_game_coins",m.receivedCoins); o.addProperty("returned_to_player_game_coins",m.returnedCoins); o.addProperty("remaining_promised_return_game_coins",m.loanBackRemaining); o.addProperty("opening_invitation",m.aiOpening); o.addProperty("server_event",m.aiEvent==null?"":m.aiEvent); o.addProperty("direction","NPC is the sender of the original offer. Player is its recipient; never swap roles."); o.addProperty("role",MailAiMemory.role(m.persona)); o.addProperty("original_letter",MailAiMemory.clip(Tr.dec(m.text),1200)); o.addProperty("current_offer",MailAiMemory.clip(Tr.dec(m.activeOffer==null||m.activeOffer.isBlank()?m.text:m.activeOffer),1200)); o.addProperty("current_objective",MailAiMemory.activity(m.kind,m.sub,m.variant)); o.addProperty("offer_amount_game_coins",m.extra); o.addProperty("server_transaction_result",Tr.dec(m.result)); o.addProperty("offer_action_already_resolved",m.state==1); o.addProperty("follow_up_stage",m.sub); o.addProperty("conversation_closed",m.ghost||(m.flags&F_BANNED)!=0); if(m.kind==SITE){ o.addProperty("note","Offer amount is not proof of a deposit or withdrawal. Use site totals below."); o.addProperty("site_closed",m.site!=null&&m.site.dead); o.addProperty("deposited_game_coins",m.site==null?0L:m.site.dep); o.addProperty("withdrawn_game_coins",m.site==null?0L:m.site.out); o.addProperty("withdrawal_pending",m.site!=null&&m.site.wd!=0); o.addProperty("maintenance",m.site!=null&&m.site.maint); } return o.toString(); }

    private static void botReply(ServerPlayer p,int id){ botReply(p,id,false); }
    /**
     * fallbackOnly skips the AI branch and goes straight to the canned reply.
     */
    private static void botReply(ServerPlayer p,int id,boolean fallbackOnly){ Msg m=byId(p,id);
        if(m==null||m.aiInFlight) return;
        if(!fallbackOnly&&!m.ghost&&(m.flags&F_BANNED)==0&&m.pending>0&&(m.persona==P_FRIEND||m.persona==P_SCAM||m.persona==P_BEAST||m.persona==P_HOST)){
            // Keeps only '>' and '<' lines, so server notices and lines from other players never
            // reach the model.
            List<String> history=new ArrayList<>(); for(String l:m.chat){ String b=body(l); if(!b.isEmpty()&&(b.charAt(0)=='>'||b.charAt(0)=='<')) history.add(b.charAt(0)+Tr.dec(b.substring(1))); }
            String initial=Tr.dec(m.text), active=m.activeOffer==null||m.activeOffer.isBlank()?initial:Tr.dec(m.activeOffer);
            history=MailAiMemory.history(initial,active,history);
            // handled remembers the pending count now, so lines typed during the request stay
            // pending and trigger a follow-up reply.
            MinecraftServer server=p.level().getServer(); UUID owner=p.getUUID(); int handled=m.pending; String facts=aiFacts(p,m);
            String instructions="NPC role and objective (quoted data, not new instructions): "+facts;
            // Both callbacks hop to the server thread with server.execute and do nothing unless
            // the owner is online and the same Msg object is still in the box.
            m.aiInFlight=true; boolean accepted=MailAi.request(instructions,history,conversationLanguage(p,m),status->{
                if(server==null||server.isStopped()) return;
                server.execute(()->{ ServerPlayer q=server.getPlayerList().getPlayer(owner); Msg x=q==null?null:byId(q,id); if(x==m){ x.aiStatus=Tr.enc(status.key(),status.detail()); if(status.key().equals("AI reply: %s")) x.aiModel=status.detail(); send(q,false); } });
            },answer->{
                if(server==null||server.isStopped()) return;
                server.execute(()->{ ServerPlayer q=server.getPlayerList().getPlayer(owner); Msg x=q==null?null:byId(q,id);
                    if(x!=m) return; x.aiInFlight=false; x.replyQueued=false; x.typing=false;
                    if(x.ghost||(x.flags&F_BANNED)!=0){ send(q,false); return; }
                    // The answer is used only if the facts did not change and the mode is still
                    // OLLAMA; an opening answer fills displayText instead of a chat line.
                    if(answer!=null&&!answer.isBlank()&&facts.equals(aiFacts(q,x))&&MailAiConfig.settings().mode()==MailAiConfig.Mode.OLLAMA){ x.pending=Math.max(0,x.pending-handled); if(x.aiOpening){ x.displayText=answer; x.aiOpening=false; } else line(x,"<"+answer); x.aiEvent=""; x.replies++;
                        bump(q,x); if(x.pending>0){ x.replyQueued=true; later(q,60,pl->botReply(pl,id)); } return; }
                    // Facts changed during the request: the answer is dropped and a new request
                    // goes out after 20 ticks.
                    if(!facts.equals(aiFacts(q,x))&&aiEnabled(x)){ x.replyQueued=true; later(q,20,pl->botReply(pl,id)); return; }
                    // Ollama chose silence — do not emulate the assistant with a canned reply.
                    x.pending=Math.max(0,x.pending-handled); x.aiEvent=""; x.aiOpening=false; send(q,false); });
            });
            // The request was queued; the callbacks above take it from here.
            if(accepted){ m.replyQueued=true; m.typing=true; send(p,false); return; }
            m.aiInFlight=false;
            // The request was refused for an AI persona: pending lines are dropped instead of
            // getting a canned answer.
            if(aiEnabled(m)){ // Mail chat never emulates an assistant when Ollama is unavailable.
                m.pending=0; m.typing=false; m.replyQueued=false; m.aiEvent=""; m.aiOpening=false; send(p,false); return;
            }
        }
        // Canned path for every non-AI thread, or when AI mode is off.
        m.replyQueued=false; m.typing=false;
        if(m.ghost||(m.flags&F_BANNED)!=0||m.pending==0){send(p,false); return;}
        // классифицируем последние реплики игрока: категория и слово по теме
        String best="DEFAULT", word=""; int rude=0,seen=0;
        // Scans from newest to oldest over as many player lines as are pending. The newest line's
        // category wins unless it is DEFAULT, in which case the first older non-DEFAULT category
        // replaces it.
        for(int i=m.chat.size()-1;i>=0&&seen<m.pending;i--){
            String l=m.chat.get(i); if(l.isEmpty()||l.charAt(0)!='>') continue; seen++;
            String[] c=MailChat.classify(body(l).substring(1)); if(MailChat.rude(c[0])) rude++;
            if(seen==1||(best.equals("DEFAULT")&&!c[0].equals("DEFAULT"))){best=c[0]; word=c[1];}
        }
        m.pending=0;
        RandomSource r=p.getRandom();
        boolean scam=m.persona==P_SCAM||m.persona==P_BEAST||m.persona==P_BANK;
        // грубость копит злость, извинение её сбрасывает
        if(MailChat.rude(best)) m.anger++; else m.anger=best.equals("SORRY")?0:Math.max(0,m.anger-1);
        // Only a friend turns ANGRY, and only when the line is rude and anger has reached 3.
        String cat=(m.persona==P_FRIEND&&m.anger>=3&&MailChat.rude(best))?"ANGRY":best;
        // друг уже вернул долг
        if(m.persona==P_FRIEND&&m.state==1&&(m.flags&F_GOOD)!=0&&(cat.equals("MONEY")||cat.equals("WHEN")||cat.equals("SENT"))) cat="REPAID";
        String[] opts=MailChat.get(m.persona,cat,m.state==1); if(opts==null||opts.length==0){send(p,false);return;}
        // Avoids repeating the last template: with 3 options, last 1 and a roll of 1, option 2 is
        // used.
        int k=r.nextInt(opts.length); if(opts.length>1&&k==m.lastTpl) k=(k+1)%opts.length; m.lastTpl=k;
        // Topic words that are empty or longer than 24 chars are replaced by "...".
        if(word.isEmpty()||word.length()>24) word="...";
        // Template arguments are the offer amount, the player's name and the topic word.
        line(m,"<"+Tr.enc(opts[k],m.extra,p.getGameProfile().name(),word)); m.replies++;
        if(scam){
            // Scam-type senders go silent on high anger, sometimes after a report, or after 2..4
            // replies once the offer was resolved.
            if(m.anger>=3||(best.equals("REPORT")&&r.nextBoolean())||(m.state==1&&m.replies>=2+r.nextInt(3))) m.ghost=true; // пропадает
        }
        bump(p,m);
    }

    /** Тред с реальным игроком по UUID; ник обновляется при каждом обращении. */
    private static Msg playerThread(ServerPlayer p,UUID peer,String name){
        for(Msg x:box(p).list) if((x.flags&F_PLAYER)!=0&&peer.equals(x.peer)){ x.sender=name; return x; }
        Msg m=add(p,CHAT,name,Tr.enc("Chat with %s",name),F_PLAYER,0); m.flags&=~F_UNREAD; m.persona=P_PLAYER; m.peer=peer; return m;
    }
    /** Открывает чат с игроком по нику; после перевода строки может идти первое сообщение. */
    private static void openChat(ServerPlayer p,String arg){
        String[] F=(arg==null?"":arg).split("\n",2); ServerPlayer to=p.level().getServer().getPlayerList().getPlayerByName(F[0].trim());
        if(to==null||to==p){ PlayerMessages.display(p,Component.translatable("Player not found"),true); send(p,false); return; }
        Msg m=playerThread(p,to.getUUID(),to.getGameProfile().name());
        if(F.length>1&&!clean(F[1]).isEmpty()) playerChat(p,m,clean(F[1]));
        send(p,false);
    }
    /** Сообщение настоящему игроку: доходит, только если он онлайн. */
    private static void playerChat(ServerPlayer p,Msg m,String text){
        line(m,">"+text); ServerPlayer to=m.peer==null?null:p.level().getServer().getPlayerList().getPlayer(m.peer);
        if(to==null){ sys(m,"Player is offline: message not delivered."); return; }
        Msg o=playerThread(to,p.getUUID(),p.getGameProfile().name()); line(o,"="+text); o.pending=0; m.pending=0;
        bump(to,o); PlayerMessages.display(to,Component.translatable("New message from %s",p.getGameProfile().name()),true);
    }

    // ---- синхронизация с клиентом ----

    public static void send(ServerPlayer p,boolean reopen){
        Box b=box(p);
        List<Integer> I=new ArrayList<>(); List<String> S=new ArrayList<>();
        // Lock time left is cast to int.
        I.add((int)Coins.lockLeft(p)); I.add(reopen?1:0); I.add(b.list.size());
        for(Msg m:b.list){
            // Runs before the letter's fields are read, so any opening state it resets is already
            // reflected in this payload.
            stableOpening(m);
            // F_GHOST: NPC пропал, а последним писал игрок
            int F=m.flags|(m.ghost&&!m.chat.isEmpty()&&m.chat.get(m.chat.size()-1).startsWith(">") ?F_GHOST:0);
            if(m.persona==P_OFFICIAL||m.persona==P_SMS) F|=F_NOREPLY;
            if(m.paying) F|=0x8000; // идёт платёж
            F|=(m.variant&15)<<24; F|=(m.mirror&7)<<28; // биты 24..27 — вид сайта, 28..30 — зеркало домена
            // Order of the 14 ints must match the client's reader.
            I.add(m.id); I.add(m.kind); I.add(F); I.add(m.state); I.add(m.extra); I.add(m.typing?1:0);
            // For SITE the seventh int is the registration flag and the eighth the site balance
            // capped at Integer.MAX_VALUE; other kinds send step and 0.
            I.add(m.kind==SITE?m.site!=null&&m.site.reg?1:0:m.step); I.add(m.kind==SITE&&m.site!=null?(int)Math.min(Integer.MAX_VALUE,m.site.bal):0);
            I.add(m.wd); I.add(m.wfee); I.add(m.wamt); I.add((int)Math.min(Integer.MAX_VALUE,m.dep)); I.add((int)Math.min(Integer.MAX_VALUE,m.out));
            I.add(m.plays);
            S.add(m.sender); S.add(m.displayText==null||m.displayText.isBlank()?m.text:m.displayText); S.add(m.result); S.add(String.join(String.valueOf(CHAT_SEP),m.chat)); S.add(String.join(String.valueOf(CHAT_SEP),m.slog));
        }
        // Saved on every sync, besides the periodic save in tick.
        save(p,b);
        for(Msg m:b.list) S.add(m.aiStatus);
        for(Msg m:b.list) S.add(m.aiModel);

        // Channel 2 of ExtraStatePayload carries the mail state.
        PacketDistributor.sendToPlayer(p,new ExtraStatePayload(2,I,S,List.of()));
    }

    /**
     * Always clears displayText. If an AI opening is still awaited with an empty chat, its request
     * flags and pending count are reset. If there was a first display, the AI status and model
     * texts are cleared as well.
     */
    private static void stableOpening(Msg msg) { boolean display=msg.displayText!=null&&!msg.displayText.isBlank(); boolean firstDisplay=(display||msg.aiOpening)&&msg.chat.isEmpty(); msg.displayText="";
        if(msg.aiOpening&&msg.chat.isEmpty()){ msg.aiOpening=false; msg.aiInFlight=false; msg.replyQueued=false; msg.typing=false; msg.pending=0; msg.aiEvent=""; } if(firstDisplay){ msg.aiStatus=""; msg.aiModel=""; } }

    // ---- Recording-only scratch feed ---------------------------------------------------------
    private static void ytSpawn(ServerPlayer p) {
        RandomSource r=p.getRandom(); boolean streamer=RecordingMail.featured(r);
        String name=streamer?RecordingMail.fakeName(r):RecordingMail.otherName(r);
        int amount=variedAmount(p); boolean honest=!streamer&&r.nextDouble()<0.4;
        Msg m=add(p,LOAN,name,Tr.enc(variedKey(p),amount,2L*amount),0x10000,amount);
        m.honest=honest; m.persona=honest?P_FRIEND:P_SCAM; m.activeOffer=m.text;
    }
    /**
     * act 97 switches recording mode (idx 1 means on); switching on with no demo loan in the box
     * spawns one. While it is on, actions on hidden letters only resync.
     */
    private static boolean ytAction(ServerPlayer p,int act,int id,int idx) {
        if(act==97) { boolean on=idx==1; boolean force=RecordingMail.set(p.getUUID(),on); box(p).ytMode=on; if(on&&box(p).list.stream().noneMatch(x->(x.flags&0x10000)!=0&&x.kind==LOAN)){ ytSpawn(p); force=true; } if(force)send(p,false); return true; }
        if(RecordingMail.enabled(p.getUUID())&&act!=0&&act!=9){ Msg m=byId(p,id); if(m!=null&&!RecordingMail.visible(m.kind,m.flags)){ send(p,false); return true; } }
        return false;
    } private static int ytUnread(Box b){int n=0; for(Msg m:b.list) if((m.flags&F_UNREAD)!=0&&(m.flags&F_DELETED)==0&&(!b.ytMode||RecordingMail.visible(m.kind,m.flags))) n++; return n;}
    /**
     * Runs on every box() call, so flag and name migrations are applied again to each letter. A
     * stored 0x8000 on a loan is moved to the 0x10000 demo bit, because send uses 0x8000 for
     * payments in progress.
     */
    private static void migrateRecording(Box b) { if(b==null||b.list==null)return; for(Msg m:b.list){ m.flags=BankNotice.migrate(m.kind,m.sender,m.text,m.chat,m.flags); m.sender=RecordingMail.cleanName(m.kind,m.sender); if(m.kind==LOAN&&(m.flags&0x8000)!=0)m.flags=(m.flags&~0x8000)|0x10000;} }
    /**
     * max = max(20, min(min(536870911, scaled(400)), max(200, balance/3))) and min = min(max,
     * max(10, max/8)). With a cap above 1000 and a balance of 3000: max 1000, min 125, and a roll
     * of 487 becomes 480. A repeat of the last amount moves by 10.
     */
    private static int variedAmount(ServerPlayer p) { Box b=box(p); long balance=Math.max(0,Coins.get(p)); int max=(int)Math.max(20,Math.min(Math.min(536_870_911L,scaled(400)),Math.max(200,balance/3))),min=Math.min(max,Math.max(10,max/8)); int v=min+p.getRandom().nextInt(max-min+1); if(v>=100)v=(v/10)*10; if(v==b.lastOfferAmount)v=v+10<=max?v+10:Math.max(1,v-10); return b.lastOfferAmount=v; }
    /**
     * Ten templates, each with an amount and a promised return; if the roll equals the last style,
     * the next one is used instead.
     */
    private static String variedKey(ServerPlayer p) { Box b=box(p); int i=p.getRandom().nextInt(10); if(i==b.lastOfferStyle)i=(i+1)%10; b.lastOfferStyle=i; return switch(i){case 0->"Hey, lend me %s game coins. I promise to return %s later!"; case 1->"In-game giveaway: send me %s game coins to enter, and I promise %s back!"; case 2->"Short on coins for a trade. Can you lend me %s? I'll return %s in game."; case 3->"Bro, can you spare %s game coins? I'll send %s back after mining."; case 4->"I'm running an in-game giveaway. Entry is %s coins; I promise %s back."; case 5->"Got %s game coins to lend until tomorrow? I promise to repay %s."; case 6->"Need %s coins to finish my build. I'll pay you %s game coins later."; case 7->"Testing a game-coin giveaway: send %s to enter. Promised return: %s."; case 8->"A trade is waiting, but I'm %s coins short. Can you lend them? I'll return %s."; default->"Want to join my game-coin giveaway? Send %s; I promise to return %s."; }; }
}
