package com.telmelio.telmelio.common.data;

import java.util.List;

/** Recognizes bank transfer notices and keeps them in their own mail thread. */
public final class BankNotice {
    /** Thread flag marking transfer notices. */
    public static final int FLAG = 131_072;

    /** Whether the text is an outgoing or incoming transfer notice. */
    public static boolean transaction(String text) {
        if (text == null) return false;
        return text.startsWith("\u0001Transfer: -%s coins to %s. Balance: %s.\u001f")
                || text.startsWith("\u0001Incoming transfer: +%s coins from %s. Balance: %s.\u001f");
    }

    public static int flags(String text, int existing) {
        return transaction(text) ? existing | FLAG : existing;
    }

    public static boolean sameThread(int first, int second) {
        return (first & FLAG) == (second & FLAG);
    }

    /** Visibility of a mail thread by its kind and flags. */
    public static boolean visible(int kind, int flags) {
        return (kind == 3 && (flags & 65_536) != 0)
            || (kind == 6 && (flags & 2_048) != 0)
            || bankVisible(kind, flags);
    }

    /** Kind 0 thread flagged as a transfer notice, with bit 2 set and bit 0x800 clear. */
    public static boolean bankVisible(int kind, int flags) {
        return kind == 0 && (flags & 133_122) == 131_074;
    }

    /** Flags an older Craftibank thread whose history holds only transfer notices. */
    public static int migrate(int kind, String from, String say, List<String> history, int flags) {
        if (kind == 0 && "Craftibank".equals(from) && (flags & 2) != 0 && (flags & 2_048) == 0
                && transaction(say) && history != null) {
            for (String line : history) {
                if (line == null || line.length() < 2 || line.charAt(0) != '<'
                        || !transaction(line.substring(1))) return flags;
            }
            return flags | FLAG;
        }
        return flags;
    }
}
