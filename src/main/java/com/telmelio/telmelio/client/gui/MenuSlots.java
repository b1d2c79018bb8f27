/*
 * Draws a small translucent three-reel slot-machine cabinet in a menu, placed left of the credits
 * edge and pushed clear of obstacle boxes. click() starts a spin when the motion object accepts it
 * and picks random reel targets; render() then eases each reel toward its target, stops the reels
 * one after another and, once the last stops, bursts confetti if MenuConfetti.isWin accepts the
 * targets. hit() counts strikes, shaking the cabinet with sparks, and after a random 3 to 6
 * strikes marks it broken, so only a smashed half and an explosion are drawn and clicks are
 * swallowed. Input only lands once a render has recorded the cabinet rectangle, and the broken
 * flag and strike count are static, shared by every instance.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.youtube.YouTubeMode;
import com.telmelio.telmelio.compat.GuiCompat;

import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public final class MenuSlots {
    private static final int COUNT = 1;
    // Cabinet sprite size in pixels.
    private static final int BODY_W = 24, BODY_H = 36;
    /**
     * Cap applied by alpha() to every colour drawn here, so nothing is more opaque than this.
     */
    private static final float OPACITY = 0.7f;
    private static final Identifier CABINET = Identifier.fromNamespaceAndPath("telmelio", "textures/gui/menu_slot.png");
    // 5x5 symbol bitmaps: 0 is empty, 1 the symbol colour, 2 the highlight.
    private static final String[][] GLYPHS = {
            {"00100","01210","12221","01210","00100"},
            {"01110","12221","12221","01210","00100"},
            {"12221","00010","00100","01000","01000"},
            {"11011","12221","11111","01110","00100"},
            {"00100","11211","01210","11011","10001"},
            {"01110","12021","10001","12021","01110"}
    };
    private static final int[] SYMBOL = {0x6FE3D6, 0x4BE07A, 0xFFD24A, 0xFF7A8C, 0xE8E8FF, 0xC06BFF};
    private final MenuSlotMotion[] motion = {new MenuSlotMotion()};
    private final boolean[] spinning = new boolean[COUNT];
    /**
     * Per reel, the symbol index the current spin ends on; previous holds where that spin started.
     */
    private final int[][] target = new int[COUNT][3];
    private final int[][] previous = new int[COUNT][3];
    private final boolean[][] stopped = new boolean[COUNT][3];
    private final int[] px = new int[COUNT], py = new int[COUNT], pw = new int[COUNT], ph = new int[COUNT];
    private final boolean[] onScreen = new boolean[COUNT];
    private final Random rng = new Random();
    private final MenuConfetti confetti = new MenuConfetti();
    private int confettiX, confettiY;
    /**
     * Static, so once broken every instance draws the broken cabinet until the class is reloaded.
     */
    private static boolean broken;
    /**
     * breakAfter is drawn once per class load, from 3 to 6 inclusive.
     */
    private static int hits, breakAfter = 3 + new Random().nextInt(4);
    /**
     * System.nanoTime of the last strike; 0 means never struck, which render treats as no shake.
     */
    private long impactAt;
    private long blastAt;

    public boolean hit(double mx, double my) {
        if (YouTubeMode.enabled()) return false;
        // Same box as click(): 3 px margin on each side plus 7 px extra on the right for the
        // lever.
        if (!onScreen[0] || mx < px[0]-3 || mx > px[0]+pw[0]+7 || my < py[0]-3 || my > py[0]+ph[0]+3) return false;
        if (broken) return true;
        long now = System.nanoTime();
        hits++; impactAt = now;
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.ANVIL_HIT, 0.9f + rng.nextFloat()*0.25f, .65f));
        // With breakAfter 4, the fourth strike breaks the cabinet and also ends any spin in
        // progress.
        if (hits >= breakAfter) {
            broken = true; spinning[0] = false; blastAt = now;
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.GENERIC_EXPLODE.value(), .9f, .65f));
        }
        return true;
    }

    private static float clamp01(float v) { return v < 0f ? 0f : v > 1f ? 1f : v; }

    /** Packs a colour with the given alpha, never more opaque than {@link #OPACITY}. */
    private static int alpha(int rgb, float a) {
        // Example: a of 1 gives min(0.7, 1) * 255 = 178.5, truncated to alpha 178; a of 0.2 gives
        // 51.
        return ((int)(Math.min(OPACITY, clamp01(a)) * 255) << 24) | (rgb & 0xFFFFFF);
    }

    private float elapsed(int i) {
        return motion[i].elapsed(System.nanoTime());
    }
    /** Reel durations and spin length for reel r — single source for animation + stop detection. */
    private static float reelDuration(int r) { return 1.0f + r * 0.30f; }
    /**
     * Reel 0 going from symbol 4 to 1: floorMod(-3, 6) = 3, so total = 30 + 3 = 33 and the end
     * position 37 lands on 37 mod 6 = 1, the target.
     */
    private float reelPos(int i, int r) {
        float total = (5 + r) * SYMBOL.length
                + Math.floorMod(target[i][r] - previous[i][r], SYMBOL.length);
        float p = clamp01(elapsed(i) / reelDuration(r));
        // Cubic ease-out, 1 - (1 - p)^3: fast at first, slowing to rest exactly at p = 1.
        return previous[i][r] + total * (1f - (float)Math.pow(1f - p, 3.0));
    }
    /** Plays one of the mod's own UI sounds at a fixed volume. */
    private static void sound(String name, float vol, float pitch) {
        SoundEvent se = SoundEvent.createVariableRangeEvent(
                Identifier.fromNamespaceAndPath("telmelio", name));
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(se, pitch, .65f));
    }

    public boolean click(double mx, double my) {
        if (YouTubeMode.enabled()) return false;
        for (int i=0;i<COUNT;i++) if (onScreen[i] && mx>=px[i]-3 && mx<=px[i]+pw[i]+7 && my>=py[i]-3 && my<=py[i]+ph[i]+3) {
            if (broken) return true;
            // A click while begin() refuses still returns true, so it is consumed without
            // restarting.
            if (motion[i].begin(System.nanoTime())) {
                spinning[i]=true;
                // Each new spin starts from the symbols the last one ended on, keeping the reels
                // continuous.
                for (int r=0;r<3;r++) { previous[i][r]=target[i][r]; target[i][r]=rng.nextInt(SYMBOL.length); stopped[i][r]=false; }
                sound("spin_start", .22f, 1.25f);
            }
            return true;
        }
        return false;
    }

    public void render(GuiGraphicsExtractor g, int w, int h, int creditsLeft, List<int[]> obstacles, int mouseX, int mouseY) {
        if (YouTubeMode.enabled()) return;
        // Right edge sits 10 px left of the credits, but never left of x = 8.
        int right=Math.max(8, creditsLeft-10), bottom=h-10;
        for(int i=0;i<COUNT;i++){ onScreen[i]=false;
            // Shift the cabinet left until it clears every obstacle box; later
            // cabinets chain to the left of the previous one.
            int bw=BODY_W,bh=BODY_H,left=right-bw;boolean shifted;
            // Obstacles are read as x, y, width, height; each overlap moves the right edge to 10
            // px left of that box and the scan repeats until nothing overlaps or the cabinet runs
            // past x = 6.
            do{shifted=false;for(int[]b:obstacles)if(left-3<b[0]+b[2]&&right+8>b[0]&&bottom+3>b[1]&&bottom-bh-3<b[1]+b[3]){right=Math.min(right,b[0]-10);left=right-bw;shifted=true;}}while(shifted&&left>=6);
            // Without room the cabinet is not drawn and onScreen stays false, so hit() and click()
            // miss.
            if (left<6||bottom-bh<6) continue;
            draw(g,i,left+bw/2,bottom,mouseX,mouseY);right=left-10;}
        if (!broken) renderConfetti(g, w, h);
    }

    private void renderConfetti(GuiGraphicsExtractor g, int w, int h) {
        long now = System.nanoTime();
        float age = confetti.age(now);
        for (int i = 0; i < confetti.count(now); i++) {
            int x = Math.round(confettiX + confetti.x(i, age));
            int y = Math.round(confettiY + confetti.y(i, age));
            int cw = 1 + i % 3, ch = 1 + (i + 1) % 2;
            // Pieces within 2 px of an edge or 12 px of the bottom are skipped rather than
            // clipped.
            if (x < 2 || x + cw > w - 2 || y < 2 || y + ch > h - 12) continue;
            g.fill(x, y, x + cw, y + ch, alpha(confetti.color(i), confetti.opacity(age)));
        }
    }

    /**
     * The rectangle is recorded before the shake offset is added, so the hit box stays still.
     */
    private void draw(GuiGraphicsExtractor g,int i,int cx,int cy,int mouseX,int mouseY){int bw=BODY_W,bh=BODY_H,x=cx-bw/2,y=cy-bh;px[i]=x;py[i]=y;pw[i]=bw;ph[i]=bh;onScreen[i]=true;
        if(broken){
            // Broken cabinet: only the dimmed lower half with a jagged edge remains.
            GuiCompat.color(g,.55f,.55f,.55f,.7f);
            // Source row 18 onward: only the lower 18 rows of the 36-row sprite are drawn.
            try{GuiCompat.blit(g,CABINET,x,y+18,0f,18f,BODY_W,18,BODY_W,BODY_H);}finally{GuiCompat.color(g,1f,1f,1f,1f);}
            // n % 3 lifts each 3 px step by 0 to 2 px, making the ragged top edge.
            for(int n=0;n<8;n++)g.fill(x+n*3,y+18-n%3,x+n*3+3,y+20,alpha(0x17121A,.7f));
            // An instance that never saw the blast gets b = 2, past the 1.45 s window, so it skips
            // the explosion.
            float b=blastAt==0L?2f:(System.nanoTime()-blastAt)/1e9f;
            // Explosion: flash, shock ring, smoke and debris for 1.45 seconds.
            if(b<1.45f){int bx=x+bw/2,by=y+bh/2;
                if(b<.18f){float f=1f-b/.18f;g.fill(x-3,y+4,x+bw+4,y+bh-3,alpha(0xFFE8AA,.7f*f));g.fill(x+4,y+10,x+bw-3,y+bh-9,alpha(0xFFFFFF,.7f*f));}
                // Ring radius grows as 3 + 48b, flattened to 0.7 vertically; points below the
                // cabinet base are dropped.
                if(b<.65f)for(int n=0;n<32;n++){double a=n*Math.PI*2/32;float d=3+b*48;int rx=Math.round(bx+(float)Math.cos(a)*d),ry=Math.round(by+(float)Math.sin(a)*d*.7f);if(ry<cy-1)g.fill(rx,ry,rx+2,ry+1,alpha(0xFFB456,.7f*(1-b/.65f)));}
                for(int n=0;n<12;n++){float t=1f-b/1.45f;int fx=Math.round(bx+(float)Math.sin(n*2.7)*b*(7+n%4*3)),fy=Math.round(by-b*(16+n%5*5)),s=2+Math.round(b*2);if(fy+s<cy-1)g.fill(fx,fy,fx+s,fy+s,alpha(n%2==0?0x47424B:0x797079,.6f*t));}
                // Angles step by 2.399 rad to scatter debris; -27b + 27b² makes it rise, then fall
                // back to its start at b = 1.
                for(int n=0;n<28;n++){double a=n*2.399;float r=16+n%7*4;int dx=Math.round((float)Math.cos(a)*r*b),dy=Math.round((float)Math.sin(a)*r*b-27f*b+27f*b*b);int rx=bx+dx,ry=by+dy;if(ry+2<cy-1)g.fill(rx,ry,rx+2,ry+2,alpha(n%3==0?0xFFC068:0x625A67,.7f*(1-b/1.45f)));}
            }
            return;
        }
        // Shake is sin(85t) * 2 px scaled by shock, which falls from 1 to 0 over 0.32 s after a
        // strike.
        float impactAge=impactAt==0?1f:(System.nanoTime()-impactAt)/1e9f,shock=Math.max(0,1f-impactAge/.32f);x+=Math.round((float)Math.sin(impactAge*85f)*2f*shock);
        boolean hover=mouseX>=x-3&&mouseX<=x+bw+7&&mouseY>=y-3&&mouseY<=y+bh+3;
        float a=OPACITY;
        GuiCompat.color(g,1f,1f,1f,a);try{GuiCompat.blit(g,CABINET,x,y,0f,0f,BODY_W,BODY_H,BODY_W,BODY_H);}finally{GuiCompat.color(g,1f,1f,1f,1f);}
        // Three reel windows, each clipped so symbols stay inside.
        int innerY=y+10;
        for(int r=0;r<3;r++){
            // stopped makes the tick play only once per reel per spin.
            if(spinning[i]&&!stopped[i][r]&&elapsed(i)>=reelDuration(r)){stopped[i][r]=true;sound("reel_stop",.16f,1.3f+r*.1f);} // settle tick per reel
            float pos=reelPos(i,r);int idx=Math.floorMod((int)Math.floor(pos),SYMBOL.length);
            boolean moving=spinning[i]&&!stopped[i][r];
            int rx=x+3+r*7,ry=innerY;g.fill(rx,ry,rx+5,ry+7,alpha(0x09101B,a));g.enableScissor(rx,ry,rx+5,ry+7);try{
                // While moving, the next symbol scrolls in below the current one.
                int off=moving?Math.round((pos-(float)Math.floor(pos))*7f):0;
                // The following symbol sits 7 px lower, matching the offset, so it slides in as
                // the current one leaves.
                glyph(g,idx,rx,ry+1-off,a);if(moving)glyph(g,(idx+1)%SYMBOL.length,rx,ry+8-off,a);
            }finally{g.disableScissor();}
        }
        int lx=x+bw,ly=y;drawLever(g,lx,ly,motion[i].leverPull(System.nanoTime()));
        // Impact flash, with sparks fanning upward from the top of the cabinet.
        if(shock>0){g.fill(x+1,y+1,x+bw-1,y+bh-1,alpha(0xFFD18A,.28f*shock));
            // Angles run from just above -π to just below 0, so the sparks fan over the upper
            // half.
            for(int n=0;n<12;n++){double ang=-Math.PI+(n+.5)*Math.PI/12;float d=3+impactAge*(22+n%4*9);
                int rx=Math.round(x+bw/2f+(float)Math.cos(ang)*d),ry=Math.round(y+bh*.18f+(float)Math.sin(ang)*d);
                g.fill(rx,ry,rx+1+n%2,ry+1,alpha(n%3==0?0xFFFFFF:0xFFBB55,.8f*shock));}
        }
        // The spin ends with the slowest reel, so the win check and confetti happen once per spin.
        if(spinning[i] && elapsed(i)>=reelDuration(2)){
            spinning[i]=false;
            if (MenuConfetti.isWin(target[i])) {
                confettiX = cx;
                confettiY = innerY;
                confetti.burst(System.nanoTime(), rng);
                sound("coin_up", .18f, 1.35f);
            }
        }
        if(hover){int c=alpha(0xFFD98A,.5f);g.fill(x-2,y-2,x+bw+2,y-1,c);g.fill(x-2,y+bh-1,x+bw+2,y+bh,c);g.fill(x-2,y-2,x-1,y+bh,c);g.fill(x+bw+1,y-2,x+bw+2,y+bh,c);}}

    /**
     * '1' pixels take the symbol colour and '2' pixels a pale highlight.
     */
    private static void glyph(GuiGraphicsExtractor g,int s,int x,int y,float a){String[] p=GLYPHS[s];for(int r=0;r<5;r++)for(int c=0;c<5;c++){char ch=p[r].charAt(c);if(ch!='0')g.fill(x+c,y+r,x+c+1,y+r+1,alpha(ch=='2'?0xFFF0C8:SYMBOL[s],a));}}

    private static void drawLever(GuiGraphicsExtractor g,int x,int y,float pull){
        // Pulling moves the knob left by pull and down by 14 * pull px; the stick runs from the
        // cabinet edge 18 px down to the knob.
        int bx=x+4-Math.round(pull),by=y+7+Math.round(pull*14);int sx=x,sy=y+18,dx=Math.abs(bx-sx),dy=-Math.abs(by-sy),ex=sx<bx?1:-1,ey=sy<by?1:-1,er=dx+dy;
        // Bresenham steps: er tracks the error, and each step moves in x, y or both until the knob
        // point is reached.
        for(;;){g.fill(sx,sy,sx+2,sy+2,alpha(0x201E28,.8f));g.fill(sx,sy,sx+1,sy+1,alpha(0xC5C1BB,.8f));if(sx==bx&&sy==by)break;int e2=er*2;if(e2>=dy){er+=dy;sx+=ex;}if(e2<=dx){er+=dx;sy+=ey;}}
        g.fill(bx-2,by-2,bx+3,by+3,alpha(0x341926,.8f));g.fill(bx-1,by-1,bx+2,by+2,alpha(0xD35E63,.8f));g.fill(bx-1,by-1,bx,by,alpha(0xFFD9B6,.8f));
    }
}
