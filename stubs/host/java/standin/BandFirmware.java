package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * STAND-IN for the band's firmware (a device): the band's side of the protocol that the app's
 * ble.stack.BlueTooth writes down at its top, implemented here on its own (it is the other end of
 * the wire and shares no code with the app). FakeBand, the band's radio, hands it each frame the
 * phone writes ({@link #onFrame}) and notifies each frame it emits through the sink set with
 * {@link #setNotifier}. Tests may also wire it straight to BlueTooth.
 *
 * What the band keeps is in the public fields below (tests read and preset them). What a user does
 * on the band, and what its sensors record, are the public methods:
 * <ul>
 * <li>{@link #doubleClick()}: confirms a pending bind, else sends the double-click button event;
 * {@link #singleClick()}, {@link #cameraClick()}: button events;</li>
 * <li>{@link #pressModeButton()}: the band switches between sport and sleep mode by itself;</li>
 * <li>{@link #addSport}, {@link #addSleep}: records the band made; they are held and uploaded
 * on REQUEST_DATA, or at once in live sync mode (a mode switch is always sent at once when a user
 * is logged in);</li>
 * <li>{@link #linkDown()}: the link was lost; the logged-in session ends.</li>
 * </ul>
 * Settings and uploads need a user logged in (LOGIN with the bound id, or a confirmed BIND) on the
 * current link; otherwise the band answers status 2. ENTER_OTA is refused (status 1) while
 * {@link #batteryLevel} is below {@link #OTA_MIN_BATTERY}; when accepted the band answers OTA_READY
 * and sets {@link #otaMode}.
 */
public class BandFirmware {
    public static final int OTA_MIN_BATTERY = 20;

    /** The user id the band is bound to, null when it is bound to none. */
    public String boundUserId;
    /** A user logged in (or bound) on the current link. */
    public boolean loggedIn;
    /** The user id of a bind waiting for the double click, else null. */
    public String bindingUserId;
    /** The time the phone set (s since 1970, UTC) and its zone offset in minutes; -1: never set. */
    public long timeSetS = -1;
    public int zoneMinutes;
    /** 1 live, 0 stored until requested. */
    public int syncMode;
    /** Profile: gender 0 male, 1 female, 2 unknown, -1 never set; month 1-12. */
    public int gender = -1;
    public int birthYear;
    public int birthMonth;
    public int birthDay;
    public int heightCm;
    public int weightKg;
    public long targetSteps = -1;
    public boolean antiLost;
    /** The alarm clocks: {id, year, month, day, hour, minute, days (bit 0 Monday)} each. */
    public final List<int[]> clocks = new ArrayList<int[]>();
    /** Last call event: 0 none, 1 incoming (vibrating), 2 answered, 3 ended. */
    public int callState;
    /** 0 sport, 1 sleep. */
    public int mode;
    public int batteryLevel = 100;
    public boolean otaMode;

    /** Records not uploaded yet, each the payload of its message. */
    private final List<byte[]> mRecords = new ArrayList<byte[]>();
    private final List<Integer> mRecordTypes = new ArrayList<Integer>();

    private Consumer<byte[]> mNotifier;
    private long mTimeSetAtMs;
    private int mSeq;
    private ByteArrayOutputStream mJoin;
    private int mJoinOp = -1;
    private int mJoinSeq;
    private int mJoinNext;

    public synchronized void setNotifier(Consumer<byte[]> sink) {
        mNotifier = sink;
    }

    /** The band's clock, in seconds since 1970 (UTC). */
    public synchronized long nowS() {
        if (timeSetS < 0) {
            return System.currentTimeMillis() / 1000;
        }
        return timeSetS + (System.currentTimeMillis() - mTimeSetAtMs) / 1000;
    }

    /** One frame the phone wrote. A frame that is not well formed is ignored. */
    public synchronized void onFrame(byte[] f) {
        if (f.length < 5 || f.length > 20 || (f[3] & 0xFF) != f.length - 5) {
            return;
        }
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++) {
            sum = (sum + (f[i] & 0xFF)) & 0xFF;
        }
        if (sum != (f[f.length - 1] & 0xFF)) {
            return;
        }
        int op = f[0] & 0xFF;
        int seq = f[1] & 0xFF;
        int index = (f[2] >> 4) & 0x0F;
        int last = f[2] & 0x0F;
        if (index == 0) {
            mJoin = new ByteArrayOutputStream();
            mJoinOp = op;
            mJoinSeq = seq;
        } else if (mJoin == null || op != mJoinOp || seq != mJoinSeq || index != mJoinNext) {
            mJoin = null;
            return;
        }
        mJoin.write(f, 4, f.length - 5);
        mJoinNext = index + 1;
        if (index == last) {
            byte[] payload = mJoin.toByteArray();
            mJoin = null;
            command(op, seq, payload);
        }
    }

    private void command(int op, int seq, byte[] p) {
        int status = 0;
        switch (op) {
            case 0x01: // LOGIN
                loggedIn = boundUserId != null && boundUserId.equals(text(p));
                status = loggedIn ? 0 : 1;
                break;
            case 0x02: // BIND: answered now, confirmed by the double click
                bindingUserId = text(p);
                break;
            default:
                if (!loggedIn) {
                    status = 2;
                } else {
                    status = setting(op, p);
                }
                break;
        }
        send(0x80 | op, seq, new byte[] { (byte) status });
        if (status != 0) {
            return;
        }
        if (op == 0x05 || (op == 0x04 && syncMode == 1)) {
            upload();
        } else if (op == 0x07) {
            modeChanged();
        } else if (op == 0x08) {
            send(0x43, nextSeq(), new byte[] { 0, 0 });
            otaMode = true;
        }
    }

    /** Applies one command of a logged-in user; returns the ack status. */
    private int setting(int op, byte[] p) {
        switch (op) {
            case 0x03: // SET_TIME
                if (p.length != 6) {
                    return 3;
                }
                timeSetS = u32(p, 0);
                zoneMinutes = (short) u16(p, 4);
                mTimeSetAtMs = System.currentTimeMillis();
                return 0;
            case 0x04: // SET_SYNC
                if (p.length != 1 || p[0] > 1) {
                    return 3;
                }
                syncMode = p[0];
                return 0;
            case 0x05: // REQUEST_DATA
            case 0x07: // SWITCH_MODE
                return p.length == 0 ? 0 : 3;
            case 0x06: // CALL
                if (p.length != 1 || p[0] < 1 || p[0] > 3) {
                    return 3;
                }
                callState = p[0];
                return 0;
            case 0x08: // ENTER_OTA
                return batteryLevel < OTA_MIN_BATTERY ? 1 : 0;
            case 0x09: // SET_PROFILE
                if (p.length != 7) {
                    return 3;
                }
                gender = p[0];
                birthYear = u16(p, 1);
                birthMonth = p[3];
                birthDay = p[4];
                heightCm = p[5] & 0xFF;
                weightKg = p[6] & 0xFF;
                return 0;
            case 0x0A: // SET_TARGET
                if (p.length != 4) {
                    return 3;
                }
                targetSteps = u32(p, 0);
                return 0;
            case 0x0B: // SET_ANTI_LOST
                if (p.length != 1) {
                    return 3;
                }
                antiLost = p[0] != 0;
                return 0;
            case 0x0C: // SET_CLOCKS
                if (p.length < 1 || p.length != 1 + 9 * p[0]) {
                    return 3;
                }
                clocks.clear();
                for (int at = 1; at < p.length; at += 9) {
                    clocks.add(new int[] { u16(p, at), u16(p, at + 2), p[at + 4], p[at + 5], p[at + 6],
                            p[at + 7], p[at + 8] });
                }
                return 0;
            default:
                return 3;
        }
    }

    /** Confirms a pending bind, or sends the double-click event. */
    public synchronized void doubleClick() {
        if (bindingUserId != null) {
            boundUserId = bindingUserId;
            bindingUserId = null;
            loggedIn = true;
            send(0x41, nextSeq(), new byte[] { 0 });
        } else {
            send(0x42, nextSeq(), new byte[] { 2 });
        }
    }

    public synchronized void singleClick() {
        send(0x42, nextSeq(), new byte[] { 1 });
    }

    public synchronized void cameraClick() {
        send(0x42, nextSeq(), new byte[] { 3 });
    }

    /** The user switches the band's mode on the band. */
    public synchronized void pressModeButton() {
        modeChanged();
    }

    /** A sport record: calories in kcal (kept in tenths), distance in metres. */
    public synchronized void addSport(long timeS, int steps, float calories, int distanceM) {
        byte[] p = new byte[10];
        put(p, 0, timeS, 4);
        put(p, 4, steps, 2);
        put(p, 6, Math.round(calories * 10), 2);
        put(p, 8, distanceM, 2);
        record(0x44, p);
    }

    /** A sleep record: from startS, sections of minutes[i] minutes in state states[i]. */
    public synchronized void addSleep(long startS, int[] minutes, int[] states) {
        byte[] p = new byte[4 + 3 * minutes.length];
        put(p, 0, startS, 4);
        for (int i = 0; i < minutes.length; i++) {
            put(p, 4 + 3 * i, minutes[i], 2);
            p[6 + 3 * i] = (byte) states[i];
        }
        record(0x45, p);
    }

    /** The records not uploaded yet. */
    public synchronized int heldRecords() {
        return mRecords.size();
    }

    public synchronized void linkDown() {
        loggedIn = false;
        bindingUserId = null;
        mJoin = null;
    }

    private void modeChanged() {
        mode = 1 - mode;
        byte[] p = new byte[5];
        put(p, 0, nowS(), 4);
        p[4] = (byte) mode;
        record(0x46, p);
    }

    /** Held for upload; sent at once in live mode, and a mode switch always at once. */
    private void record(int type, byte[] payload) {
        if (loggedIn && mNotifier != null && (syncMode == 1 || type == 0x46)) {
            send(type, nextSeq(), payload);
            send(0x47, nextSeq(), new byte[0]);
        } else {
            mRecords.add(payload);
            mRecordTypes.add(type);
        }
    }

    /** Sends every held record, then UPLOAD_END; sent records are no longer held. */
    private void upload() {
        if (mNotifier == null) {
            return;
        }
        for (int i = 0; i < mRecords.size(); i++) {
            send(mRecordTypes.get(i), nextSeq(), mRecords.get(i));
        }
        mRecords.clear();
        mRecordTypes.clear();
        send(0x47, nextSeq(), new byte[0]);
    }

    private int nextSeq() {
        mSeq = (mSeq + 1) & 0xFF;
        return mSeq;
    }

    /** Emits one message, cut into frames of at most 15 payload bytes. */
    private void send(int op, int seq, byte[] payload) {
        if (mNotifier == null) {
            return;
        }
        int frames = Math.max(1, (payload.length + 14) / 15);
        for (int i = 0; i < frames; i++) {
            int n = Math.min(15, payload.length - 15 * i);
            byte[] f = new byte[n + 5];
            f[0] = (byte) op;
            f[1] = (byte) seq;
            f[2] = (byte) ((i << 4) | (frames - 1));
            f[3] = (byte) n;
            System.arraycopy(payload, 15 * i, f, 4, n);
            int sum = 0;
            for (int k = 0; k < n + 4; k++) {
                sum += f[k] & 0xFF;
            }
            f[n + 4] = (byte) sum;
            mNotifier.accept(f);
        }
    }

    private static String text(byte[] p) {
        return new String(p, StandardCharsets.UTF_8);
    }

    private static long u32(byte[] p, int at) {
        return ((long) u16(p, at) << 16) | u16(p, at + 2);
    }

    private static int u16(byte[] p, int at) {
        return ((p[at] & 0xFF) << 8) | (p[at + 1] & 0xFF);
    }

    private static void put(byte[] p, int at, long v, int size) {
        for (int i = 0; i < size; i++) {
            p[at + i] = (byte) (v >> (8 * (size - 1 - i)));
        }
    }
}
