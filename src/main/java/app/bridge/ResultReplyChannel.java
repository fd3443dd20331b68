/*
 * Receives the outcome of a method call through success, error and notImplemented, and routes it
 * according to the kind chosen at construction. Kind 0 ends a RoomVpnService session on anything
 * but a true result. Kind 1 reposts each outcome of a wrapped channel onto the main looper. Kind 2
 * stores restoration data. Any other kind encodes the outcome with the channel codec and replies
 * through a ReplyHandler.
 */
package app.bridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import channel.CallChannel;

import com.ralrafen.roomvpn.RoomVpnService;

import dispatch.ErrorReplyTask;

import handlers.CallHandler;

import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;

import messenger.ReplyHandler;

import posting.PostedTask;

import restoration.RestorationState;

// Reply callbacks for method calls; the kind selects how each reply is handled.
public final class ResultReplyChannel {
    public final int kind;
    /**
     * The service for kind 0, the wrapped channel for 1, the bytes to store for 2, and otherwise
     * the ReplyHandler.
     */
    public final Object owner;
    /**
     * The timeout task for kind 0, the main-thread Handler for 1, the RestorationState for 2, and
     * otherwise the CallHandler whose codec encodes replies.
     */
    public final Object reply;

    private final void clearState() {
    }

    public ResultReplyChannel(Object reply, int kind, Object owner) {
        this.kind = kind;
        this.reply = reply;
        this.owner = owner;
    }

    public final void error(String code, String message, Object details) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(code, "code");
                RoomVpnService roomVpnService = (RoomVpnService) this.owner;
                // Removing the pending timeout before teardown keeps SessionTimeoutTask from
                // firing later for a session already ended here.
                roomVpnService.mainHandler.removeCallbacks((SessionTimeoutTask) this.reply);
                roomVpnService.teardown();
                return;
            case 1:
                ((Handler) this.reply).post(new ErrorReplyTask(this, code, message, details, 0));
                return;
            case 2:
                Log.e("RestorationChannel", "Error " + code + " while sending restoration data to framework: " + message);
                return;
            default:
                ((ReplyHandler) this.owner).reply(((CallChannel) ((CallHandler) this.reply).channel).codec.encodeError(code, message, details));
                return;
        }
    }

    public final void notImplemented() {
        switch (this.kind) {
            case 0:
                RoomVpnService roomVpnService = (RoomVpnService) this.owner;
                roomVpnService.mainHandler.removeCallbacks((SessionTimeoutTask) this.reply);
                roomVpnService.teardown();
                return;
            case 1:
                Handler handler = (Handler) this.reply;
                ResultReplyChannel target = (ResultReplyChannel) this.owner;
                // Throws NullPointerException before anything is posted if no wrapped channel is
                // set.
                Objects.requireNonNull(target);
                // TaskRunner kind 4 calls notImplemented on the wrapped channel once the main
                // looper runs it.
                handler.post(new TaskRunner(4, target));
                return;
            case 2:
                return;
            default:
                ((ReplyHandler) this.owner).reply(null);
                return;
        }
    }

    public final void success(Object result) {
        switch (this.kind) {
            case 0:
                RoomVpnService roomVpnService = (RoomVpnService) this.owner;
                // Only Boolean.TRUE keeps the session; false, null or any other value ends it the
                // same way an error does.
                if (!Intrinsics.areEqual(result, Boolean.TRUE)) {
                    roomVpnService.mainHandler.removeCallbacks((SessionTimeoutTask) this.reply);
                    roomVpnService.teardown();
                    return;
                }
                return;
            case 1:
                ((Handler) this.reply).post(new PostedTask(this, 12, result));
                return;
            case 2:
                ((RestorationState) this.reply).pendingData = (byte[]) this.owner;
                return;
            default:
                ((ReplyHandler) this.owner).reply(((CallChannel) ((CallHandler) this.reply).channel).codec.encodeSuccess(result));
                return;
        }
    }

    /**
     * Builds kind 0, pairing the service with the timeout task this reply must cancel if it ends
     * the session.
     */
    public ResultReplyChannel(RoomVpnService roomVpnService, SessionTimeoutTask sessionTimeoutTask) {
        this.kind = 0;
        this.owner = roomVpnService;
        this.reply = sessionTimeoutTask;
    }

    /**
     * Builds kind 1; the Handler is bound to the main looper here, so every reposted outcome runs
     * there.
     */
    public ResultReplyChannel(ResultReplyChannel resultReplyChannel) {
        this.kind = 1;
        Looper mainLooper = Looper.getMainLooper();
        this.reply = new Handler(mainLooper);
        this.owner = resultReplyChannel;
    }
}
