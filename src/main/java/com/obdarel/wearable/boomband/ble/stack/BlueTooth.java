/*
 * Public calls only post work onto mHandler. send enqueues a Command, and next numbers it and
 * writes its frames. The ack, the ack timeout or a send failure then reaches finish, which posts
 * the listener and starts the next command. Incoming frames go through handleFrame, which checks
 * and joins fragments, and then through dispatch, which matches acks to mInFlight and hands
 * records to SportBlueTooth and SleepBlueTooth until UPLOAD_END. reset empties all of this when a
 * session starts or ends. A bind adds a second wait, mBondPending, which bondResult resolves.
 */
package com.obdarel.wearable.boomband.ble.stack;

import android.os.Handler;
import android.os.Looper;

import com.obdarel.wearable.boomband.ble.model.Clock;
import com.obdarel.wearable.boomband.ble.model.SleepBlueTooth;
import com.obdarel.wearable.boomband.ble.model.SportBlueTooth;
import com.obdarel.wearable.boomband.profile.Gender;
import com.obdarel.wearable.boomband.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * The band's protocol stack: frames each command, sends it through the link ({@link IBlueToothSend})
 * one at a time, and parses each reply and record the band notifies ({@link #onReceive(byte[])}).
 *
 * <h3>Frame format (the project's own)</h3>
 * Every write to the band's write characteristic and every notification from its notify
 * characteristic is one frame of at most 20 bytes (BLE's default ATT payload):
 * <pre>
 *   byte 0      opcode
 *   byte 1      sequence number: the phone numbers its commands 0..255 in turn and an ack echoes
 *               the number of the command it answers; the band numbers its own messages in turn
 *   byte 2      fragment: high nibble = index of this frame in its message, low nibble = index of
 *               the message's last frame (0x00 for a message of one frame)
 *   byte 3      n = payload bytes in this frame, 0..15
 *   byte 4..    payload
 *   byte 4+n    checksum: sum of bytes 0 .. 3+n, modulo 256
 * </pre>
 * A payload longer than 15 bytes is cut into frames of 15 (at most 16 frames, 240 bytes) sent back
 * to back with the same opcode and sequence number; the receiver joins them in index order. A frame
 * with a bad checksum or length, or one out of order, means the two ends are out of step: the
 * phone drops the message and asks for a link reset.
 * Numbers are unsigned big-endian; times are seconds since 1970-01-01 UTC.
 *
 * <h3>Phone to band: commands (payload)</h3>
 * <pre>
 *   0x01 LOGIN         user id, UTF-8
 *   0x02 BIND          user id, UTF-8; the band then waits for a double click on it
 *   0x03 SET_TIME      time u32, zone offset in minutes s16
 *   0x04 SET_SYNC      mode u8: 1 live (records sent as they are made), 0 stored (sent on request)
 *   0x05 REQUEST_DATA  -: the band uploads the records it holds
 *   0x06 CALL          event u8: 1 incoming call, 2 answered, 3 ended
 *   0x07 SWITCH_MODE   -: toggles the band between sport and sleep mode
 *   0x08 ENTER_OTA     -
 *   0x09 SET_PROFILE   gender u8 (0 male, 1 female, 2 unknown), birth year u16, month u8 (1-12),
 *                      day u8, height cm u8, weight kg u8
 *   0x0A SET_TARGET    steps u32
 *   0x0B SET_ANTI_LOST on u8 (1 on, 0 off)
 *   0x0C SET_CLOCKS    count u8, then per clock 9 bytes: id u16, year u16, month u8 (1-12),
 *                      day u8, hour u8, minute u8, days u8 (bit 0 Monday .. bit 6 Sunday;
 *                      0 = once, on the date)
 * </pre>
 * <h3>Band to phone</h3>
 * <pre>
 *   0x80|op ACK         status u8: 0 done; 1 refused (LOGIN: the id is not the bound one;
 *                       ENTER_OTA: battery too low); 2 no user logged in on this link; 3 bad command
 *   0x41 BOND_RESULT    status u8: 0 bound (the user double-clicked), else refused
 *   0x42 BUTTON         u8: 1 single click, 2 double click, 3 take a picture
 *   0x43 OTA_READY      status u8, error u8: sent after an accepted ENTER_OTA, before the reset
 *   0x44 SPORT          time u32, steps u16, calories u16 (0.1 kcal), distance u16 (m)
 *   0x45 SLEEP          start time u32, then per section: minutes u16, state u8
 *                       (0 awake, 1 light sleep, 2 deep sleep)
 *   0x46 MODE           time u32, mode u8 (0 sport, 1 sleep): the band changed mode
 *   0x47 UPLOAD_END     -: the records sent since the last UPLOAD_END are complete
 * </pre>
 * Each command's listener hears onSuccess on the band's ack with status 0, and onFailure when the
 * frame could not be sent, the band answered another status, or no ack came within
 * {@link #ACK_TIMEOUT_MS}. LOGIN is the exception: its ack is the band's login answer, so the
 * command succeeds on any ack and the login listener hears the answer. A bind also fails, for the
 * bond listener, when no BOND_RESULT comes within {@link #BOND_TIMEOUT_MS}.
 * The transport is handed each frame by {@link IBlueToothSend#sendData}, back to back, and queues the
 * writes. All protocol work (the actions, the commands, the frames received) runs one step at a time
 * on the stack's handler, on the main looper, as the link does: nothing in it blocks. The listeners
 * are called there too, each after the step that caused it.
 */
public class BlueTooth {
    private static final String TAG = "BlueTooth";

    /**
     * finish calls one of the two methods exactly once for each queued command, unless reset drops
     * the command first.
     */
    public interface BlueToothCommonListener {
        void onSuccess();

        void onFailure();
    }

    public interface BlueToothConnectResetListener {
        void onReset();
    }

    public interface BlueToothRemoteControlReceiverListener {
        void onSingleClick();

        void onDoubleClick();

        void onCameraTakePicture();
    }

    public interface BlueToothBondReceiverListener {
        void onSuccess();

        void onFailure();
    }

    public interface BlueToothLoginReceiverListener {
        void onSuccess();

        void onFailure();
    }

    public interface BlueToothOTAEnterOtaModeReceiverListener {
        void onEnterOtaModeResponse(byte statusCode, byte errorCode);
    }

    static final int FRAME_SIZE = 20;
    /**
     * 15: the 20-byte frame less the four header bytes and the checksum.
     */
    static final int FRAME_PAYLOAD = FRAME_SIZE - 5;

    static final int OP_LOGIN = 0x01;
    static final int OP_BIND = 0x02;
    static final int OP_SET_TIME = 0x03;
    static final int OP_SET_SYNC = 0x04;
    static final int OP_REQUEST_DATA = 0x05;
    static final int OP_CALL = 0x06;
    static final int OP_SWITCH_MODE = 0x07;
    static final int OP_ENTER_OTA = 0x08;
    static final int OP_SET_PROFILE = 0x09;
    static final int OP_SET_TARGET = 0x0A;
    static final int OP_SET_ANTI_LOST = 0x0B;
    static final int OP_SET_CLOCKS = 0x0C;
    /**
     * Also a bit flag: an ack carries 0x80 ORed with the command's opcode, e.g. 0x81 answers LOGIN
     * and 0x8C answers SET_CLOCKS.
     */
    static final int OP_ACK = 0x80;
    static final int OP_BOND_RESULT = 0x41;
    static final int OP_BUTTON = 0x42;
    static final int OP_OTA_READY = 0x43;
    static final int OP_SPORT = 0x44;
    static final int OP_SLEEP = 0x45;
    static final int OP_MODE = 0x46;
    static final int OP_UPLOAD_END = 0x47;

    static final int CALL_INCOMING = 1;
    static final int CALL_ANSWERED = 2;
    static final int CALL_ENDED = 3;

    static final long ACK_TIMEOUT_MS = 5000;
    static final long BOND_TIMEOUT_MS = 30000;

    /**
     * The single instance; all protocol state lives in it and is touched only on mHandler.
     */
    private static final BlueTooth sInstance = new BlueTooth();

    public static BlueTooth getInstance() {
        return sInstance;
    }

    /** One command waiting for its turn or for its ack. */
    private static class Command {
        int opcode;
        /**
         * Assigned by next when the command is sent, not when it is queued, so the numbers go out
         * in send order.
         */
        int seq;
        byte[] payload;
        BlueToothCommonListener listener;
    }

    /**
     * Every step is posted here, so this is the only thread that touches the queue and frame
     * state, and they need no locks.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * These are set from any thread and read when a step or callback runs, hence volatile.
     */
    private volatile IBlueToothSend mSend;
    private volatile BlueToothConnectResetListener mResetListener;
    private volatile BlueToothRemoteControlReceiverListener mRemoteControlListener;
    private volatile BlueToothBondReceiverListener mBondListener;
    private volatile BlueToothLoginReceiverListener mLoginListener;
    private volatile BlueToothOTAEnterOtaModeReceiverListener mOtaListener;

    // protocol state, used on mHandler only
    private final LinkedList<Command> mQueue = new LinkedList<Command>();
    /**
     * At most one command waits for its ack; while this is non-null, next sends nothing.
     */
    private Command mInFlight;
    /**
     * Wraps from 255 to 0 to fit the one-byte sequence field; reset does not restart it.
     */
    private int mNextSeq;
    /**
     * True from the moment a BIND is sent until bondResult reports, so each bind yields at most
     * one bond callback.
     */
    private boolean mBondPending;
    /**
     * Non-null only while a multi-frame message is being joined; the three ints below hold its
     * opcode, its sequence and the index the next frame must carry.
     */
    private ByteArrayOutputStream mPartial;
    private int mPartialOpcode;
    private int mPartialSeq;
    private int mPartialNext;

    /**
     * One runnable serves every command because only mInFlight can be waiting; when it fires it
     * fails whatever is in flight, and finish ignores a null.
     */
    private final Runnable mAckTimeout = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "no ack for opcode " + (mInFlight == null ? -1 : mInFlight.opcode));
            finish(mInFlight, false);
        }
    };

    /**
     * Posted only when the band accepts BIND; reports a bond failure if no BOND_RESULT arrives in
     * time.
     */
    private final Runnable mBondTimeout = new Runnable() {
        @Override
        public void run() {
            bondResult(false);
        }
    };

    /** The link that carries the frames to the band (the state machine sets itself). */
    public void setBlueToothSend(IBlueToothSend send) {
        mSend = send;
    }

    /** One frame notified by the band; any thread. */
    public void onReceive(byte[] frame) {
        // Copied before posting because the caller may reuse its buffer before handleFrame runs.
        final byte[] copy = frame.clone();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleFrame(copy);
            }
        });
    }

    public void addAction(Runnable action) {
        // Runs the action on the stack thread after everything posted before it, so it sees the
        // state those steps leave.
        mHandler.post(action);
    }

    /** Starts a session on a new link: what was queued or half received before is dropped. */
    public void initBleStackNative() {
        // Posted, not run directly, so it takes its turn after work already posted and touches
        // state only on mHandler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                reset();
            }
        });
    }

    /** Ends the session: queued commands are dropped without a callback. */
    public void finalizeBleStackNative() {
        initBleStackNative();
    }

    /**
     * Removing both timeouts keeps a wait from the old session from failing a command or bind of
     * the new one; clearing the record buffers keeps a half-finished upload out of the next one.
     */
    private void reset() {
        mHandler.removeCallbacks(mAckTimeout);
        mHandler.removeCallbacks(mBondTimeout);
        mQueue.clear();
        mInFlight = null;
        mBondPending = false;
        mPartial = null;
        SportBlueTooth.clear();
        SleepBlueTooth.clear();
    }

    public void registerResetBleConnect(BlueToothConnectResetListener listener) {
        mResetListener = listener;
    }

    public void registerRemoteControlReceiverListener(BlueToothRemoteControlReceiverListener listener) {
        mRemoteControlListener = listener;
    }

    public void registerBondReceiverListener(BlueToothBondReceiverListener listener) {
        mBondListener = listener;
    }

    public void registerLoginReceiverListener(BlueToothLoginReceiverListener listener) {
        mLoginListener = listener;
    }

    public void registerOTAEnterOtaModeResponseReceiverListener(BlueToothOTAEnterOtaModeReceiverListener listener) {
        mOtaListener = listener;
    }

    public void login(String userId, BlueToothCommonListener listener) {
        // A user id longer than 240 UTF-8 bytes cannot be framed and fails in next.
        send(OP_LOGIN, userId.getBytes(StandardCharsets.UTF_8), listener);
    }

    public void bind(String userId, BlueToothCommonListener listener) {
        send(OP_BIND, userId.getBytes(StandardCharsets.UTF_8), listener);
    }

    /** Sends the phone's current time. */
    public void setTime(BlueToothCommonListener listener) {
        long now = System.currentTimeMillis();
        // getOffset is in milliseconds and includes daylight saving at now; e.g. UTC+8 gives
        // 28800000 / 60000 = 480 minutes.
        int zoneMinutes = TimeZone.getDefault().getOffset(now) / 60000;
        // u16 sends a negative offset in two's complement: -300 minutes goes as 0xFE 0xD4.
        send(OP_SET_TIME, concat(u32(now / 1000), u16(zoneMinutes)), listener);
    }

    /** mode 1: the app is in front, the band sends records as it makes them; 0: on request. */
    public void setDataSync(BlueToothCommonListener listener, int mode) {
        send(OP_SET_SYNC, new byte[] { (byte) mode }, listener);
    }

    public void requestData(BlueToothCommonListener listener) {
        send(OP_REQUEST_DATA, new byte[0], listener);
    }

    public void phoneComming(BlueToothCommonListener listener) {
        send(OP_CALL, new byte[] { CALL_INCOMING }, listener);
    }

    public void phoneAnswer(BlueToothCommonListener listener) {
        send(OP_CALL, new byte[] { CALL_ANSWERED }, listener);
    }

    public void phoneDeny(BlueToothCommonListener listener) {
        send(OP_CALL, new byte[] { CALL_ENDED }, listener);
    }

    public void setSwitchMode(BlueToothCommonListener listener) {
        send(OP_SWITCH_MODE, new byte[0], listener);
    }

    public void otaEnterOTAMode(BlueToothCommonListener listener) {
        send(OP_ENTER_OTA, new byte[0], listener);
    }

    /** birthMonth is 0-based, as Calendar and ProfilePreference keep it. */
    public void setProfile(BlueToothCommonListener listener, Gender gender, int birthYear, int birthMonth,
            int birthDay, int heightCm, int weightKg) {
        // Compared by identity, so any other value, null included, goes as 2.
        int genderCode = gender == Gender.male ? 0 : gender == Gender.female ? 1 : 2;
        // birthMonth + 1 turns the 0-based month into 1-12, so 2 (March) goes as 3; the other
        // fields go as single bytes.
        send(OP_SET_PROFILE, concat(new byte[] { (byte) genderCode }, u16(birthYear), new byte[] {
                (byte) (birthMonth + 1), (byte) birthDay, (byte) heightCm, (byte) weightKg }), listener);
    }

    public void setTargetStep(BlueToothCommonListener listener, long steps) {
        send(OP_SET_TARGET, u32(steps), listener);
    }

    public void setAntiLost(BlueToothCommonListener listener, boolean on) {
        send(OP_SET_ANTI_LOST, new byte[] { (byte) (on ? 1 : 0) }, listener);
    }

    /** Replaces the band's alarm clocks with these; clock months are 1-12. */
    public void setClocks(BlueToothCommonListener listener, List<Clock> clocks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write(int) keeps the low 8 bits, so the count is one byte; at 9 bytes per clock, the
        // 240-byte limit fits at most 26 clocks (1 + 26 * 9 = 235).
        out.write(clocks.size());
        for (Clock c : clocks) {
            // Monday is bit 0 and Sunday bit 6; e.g. Monday and Friday give 1 | 16 = 17, and no
            // day gives 0, a one-shot alarm on its date.
            int days = (c.isMon() ? 1 : 0) | (c.isTue() ? 2 : 0) | (c.isWed() ? 4 : 0) | (c.isThu() ? 8 : 0)
                    | (c.isFri() ? 16 : 0) | (c.isSat() ? 32 : 0) | (c.isSun() ? 64 : 0);
            out.write(u16(c.getAlarmId()), 0, 2);
            out.write(u16(c.getYear()), 0, 2);
            // The clock's month goes as stored, so it must already be 1-12, unlike the birth month
            // in setProfile.
            out.write(c.getMonth());
            out.write(c.getDay());
            out.write(c.getHour());
            out.write(c.getMinute());
            out.write(days);
        }
        send(OP_SET_CLOCKS, out.toByteArray(), listener);
    }

    private void send(int opcode, byte[] payload, BlueToothCommonListener listener) {
        // The command is built on the caller's thread but queued on mHandler, so mQueue is only
        // ever touched there and commands go out in the order their posts run.
        final Command command = new Command();
        command.opcode = opcode;
        command.payload = payload;
        command.listener = listener;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mQueue.add(command);
                next();
            }
        });
    }

    /** Sends the next queued command when none waits for its ack. */
    private void next() {
        // Loops until a command is waiting for its ack or the queue is empty; a command that
        // cannot be sent is finished at once and the next one is tried.
        while (mInFlight == null && !mQueue.isEmpty()) {
            Command command = mQueue.removeFirst();
            command.seq = mNextSeq;
            mNextSeq = (mNextSeq + 1) & 0xFF;
            mInFlight = command;
            // Marked before the ack, so a BIND that fails to send or is refused also reports to
            // the bond listener through finish.
            if (command.opcode == OP_BIND) {
                mBondPending = true;
            }
            // With no link, or with a payload over 16 frames of 15 bytes (240), the command fails
            // and nothing is sent.
            boolean sent = mSend != null && command.payload.length <= 16 * FRAME_PAYLOAD;
            // Ceiling division: 31 bytes need 3 frames (15, 15, 1); an empty payload gives 0, and
            // Math.max still sends one frame with n = 0.
            int count = (command.payload.length + FRAME_PAYLOAD - 1) / FRAME_PAYLOAD;
            for (int i = 0; sent && i < Math.max(count, 1); i++) {
                // A non-zero return from sendData counts as a failure and stops the remaining
                // fragments.
                sent = mSend.sendData(frame(command, i, Math.max(count, 1))) == 0;
            }
            if (sent) {
                // The ack wait starts only after every fragment has been handed over.
                mHandler.postDelayed(mAckTimeout, ACK_TIMEOUT_MS);
            } else {
                finish(command, false);
            }
        }
    }

    private static byte[] frame(Command command, int index, int count) {
        int start = index * FRAME_PAYLOAD;
        // The last frame takes the remainder: for 31 bytes, index 2 starts at 30 and carries 1.
        int n = Math.min(FRAME_PAYLOAD, command.payload.length - start);
        byte[] frame = new byte[5 + n];
        frame[0] = (byte) command.opcode;
        frame[1] = (byte) command.seq;
        // High nibble is this index, low nibble the last index: frame 2 of 3 gives (2 << 4) | 2 =
        // 0x22, and a one-frame message gives 0x00.
        frame[2] = (byte) ((index << 4) | (count - 1));
        frame[3] = (byte) n;
        System.arraycopy(command.payload, start, frame, 4, n);
        // Covers the header and payload, bytes 0 .. 3+n, and is stored right after them.
        frame[4 + n] = checksum(frame, 4 + n);
        return frame;
    }

    private static byte checksum(byte[] bytes, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i] & 0xFF;
        }
        // The byte cast keeps the sum modulo 256, e.g. a sum of 0x1F3 gives 0xF3.
        return (byte) sum;
    }

    /** Ends the in-flight command and starts the next one. */
    private void finish(Command command, final boolean ok) {
        // Ignores a timeout or ack for a command that is no longer in flight, so each command ends
        // only once.
        if (command == null || command != mInFlight) {
            return;
        }
        // Cancelled before next can post a new ack timeout for the following command.
        mHandler.removeCallbacks(mAckTimeout);
        mInFlight = null;
        // A BIND that fails to send, is refused or gets no ack also ends the bond wait with a
        // failure.
        if (command.opcode == OP_BIND && !ok) {
            bondResult(false);
        }
        final BlueToothCommonListener listener = command.listener;
        if (listener != null) {
            // Posted, so the listener runs after this step; by then the next call below has
            // already sent the following command.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (ok) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure();
                    }
                }
            });
        }
        next();
    }

    private void bondResult(final boolean ok) {
        // Reports once per bind: a BOND_RESULT that arrives after the timeout, or without a BIND,
        // is ignored.
        if (!mBondPending) {
            return;
        }
        mBondPending = false;
        mHandler.removeCallbacks(mBondTimeout);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BlueToothBondReceiverListener listener = mBondListener;
                if (listener != null) {
                    if (ok) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure();
                    }
                }
            }
        });
    }

    private void handleFrame(byte[] frame) {
        // A frame shorter than 5 bytes gets -1 for both values, which fails the checks below.
        int n = frame.length >= 5 ? frame[3] & 0xFF : -1;
        int index = frame.length >= 5 ? (frame[2] & 0xF0) >> 4 : -1;
        // Valid only when the stated length matches the frame exactly and the checksum agrees;
        // e.g. n = 3 needs an 8-byte frame.
        boolean good = n >= 0 && n <= FRAME_PAYLOAD && frame.length == 5 + n
                && frame[4 + n] == checksum(frame, 4 + n);
        if (good && index > 0) {
            // a later frame must continue the message being joined
            good = mPartial != null && mPartialOpcode == (frame[0] & 0xFF)
                    && mPartialSeq == (frame[1] & 0xFF) && mPartialNext == index;
        } else if (good) {
            // A first frame while another message is still half joined means a frame was lost.
            good = mPartial == null;
        }
        if (!good) {
            // The half-joined message is dropped and the reset is posted, which leaves recovery to
            // the reset listener.
            mPartial = null;
            LogUtil.d(TAG, "bad frame, asking for a link reset");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BlueToothConnectResetListener listener = mResetListener;
                    if (listener != null) {
                        listener.onReset();
                    }
                }
            });
            return;
        }
        if (index == 0) {
            // Index 0 opens a fresh buffer and records the opcode and sequence that the later
            // frames must match.
            mPartial = new ByteArrayOutputStream();
            mPartialOpcode = frame[0] & 0xFF;
            mPartialSeq = frame[1] & 0xFF;
        }
        mPartial.write(frame, 4, n);
        mPartialNext = index + 1;
        // The message is complete when this index equals the low nibble, so a one-frame message
        // (0x00) is dispatched at once.
        if (index == (frame[2] & 0x0F)) {
            byte[] payload = mPartial.toByteArray();
            // Cleared before dispatch so the next message must begin with a first frame;
            // mPartialOpcode and mPartialSeq still hold this message's values.
            mPartial = null;
            dispatch(mPartialOpcode, mPartialSeq, payload);
        }
    }

    private void dispatch(int opcode, int seq, byte[] payload) {
        // Any opcode with bit 7 set is an ack; bits 0..6 name the command it answers.
        if ((opcode & OP_ACK) != 0) {
            Command command = mInFlight;
            if (command == null || command.opcode != (opcode & ~OP_ACK) || command.seq != seq
                    || payload.length < 1) {
                return; // a late ack of a command that has already failed
            }
            // The byte is widened with its sign, so only 0 counts as done; the other statuses are
            // only told apart from 0.
            int status = payload[0];
            if (command.opcode == OP_LOGIN) {
                // loginResult is posted before finish posts the command's listener, so the login
                // listener hears the answer first.
                loginResult(status == 0);
                finish(command, true);
                return;
            }
            if (command.opcode == OP_BIND && status == 0) {
                // The bond wait starts only once the band accepts BIND; a refused bind fails in
                // finish instead.
                mHandler.postDelayed(mBondTimeout, BOND_TIMEOUT_MS);
            }
            finish(command, status == 0);
            return;
        }
        switch (opcode) {
            case OP_BOND_RESULT:
                // Messages of the wrong length are ignored here without a reset.
                if (payload.length == 1) {
                    bondResult(payload[0] == 0);
                }
                break;
            case OP_BUTTON:
                if (payload.length == 1) {
                    button(payload[0]);
                }
                break;
            case OP_OTA_READY:
                if (payload.length == 2) {
                    final byte status = payload[0];
                    final byte error = payload[1];
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            BlueToothOTAEnterOtaModeReceiverListener listener = mOtaListener;
                            if (listener != null) {
                                listener.onEnterOtaModeResponse(status, error);
                            }
                        }
                    });
                }
                break;
            case OP_SPORT:
                // Records are only buffered here; nothing reaches the listeners before UPLOAD_END.
                SportBlueTooth.addRecord(payload);
                break;
            case OP_SLEEP:
                SleepBlueTooth.addSleepRecord(payload);
                break;
            case OP_MODE:
                SleepBlueTooth.addModeRecord(payload);
                break;
            case OP_UPLOAD_END:
                // Sleep goes first, so its delivery is posted, and runs, before the sport
                // delivery.
                SleepBlueTooth.uploadEnd(mHandler);
                SportBlueTooth.uploadEnd(mHandler);
                break;
            default:
                // Unknown opcodes are ignored.
                break;
        }
    }

    private void loginResult(final boolean ok) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BlueToothLoginReceiverListener listener = mLoginListener;
                if (listener != null) {
                    if (ok) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure();
                    }
                }
            }
        });
    }

    private void button(final int code) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BlueToothRemoteControlReceiverListener listener = mRemoteControlListener;
                if (listener == null) {
                    return;
                }
                // Codes other than 1, 2 and 3 are ignored.
                if (code == 1) {
                    listener.onSingleClick();
                } else if (code == 2) {
                    listener.onDoubleClick();
                } else if (code == 3) {
                    listener.onCameraTakePicture();
                }
            }
        });
    }

    private static byte[] u16(long v) {
        // Keeps the low 16 bits, so negative values go in two's complement.
        return new byte[] { (byte) (v >> 8), (byte) v };
    }

    private static byte[] u32(long v) {
        // Keeps the low 32 bits; e.g. a step target of 10000 goes as 00 00 27 10.
        return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
